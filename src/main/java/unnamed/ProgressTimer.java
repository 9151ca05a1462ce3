package unnamed;

import retail.com.geodesic.controller.HttpTask;

/**
 * HttpTask's request timer: while armed, calls owner.onTimeout(mode) on the timer's thread once
 * no tick has come for TIMEOUT ms.
 */
public final class ProgressTimer extends Thread {
    private static final long TIMEOUT = 30000;

    private final HttpTask owner;

    private final byte mode;

    private boolean armed;

    private boolean loading;

    private long deadline;

    public ProgressTimer(HttpTask owner, byte mode) {
        this.owner = owner;
        this.mode = mode;
    }

    /** on arms the countdown afresh; off ends it without a callback. */
    public final synchronized void setState(byte id, boolean on) {
        armed = on;
        deadline = System.currentTimeMillis() + TIMEOUT;
        notifyAll();
    }

    /** Set once the server has answered and the body is being read. */
    public final synchronized void setLoading(boolean loading) {
        this.loading = loading;
    }

    /** Data arrived: the countdown starts again. */
    public final synchronized void tick() {
        deadline = System.currentTimeMillis() + TIMEOUT;
    }

    /** Counts down and fires at most once; onTimeout may re-arm and call run() again for a fresh countdown. */
    public final void run() {
        synchronized (this) {
            long left;
            while (armed && (left = deadline - System.currentTimeMillis()) > 0) {
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    return;
                }
            }
            if (!armed) {
                return;
            }
            armed = false;
        }
        owner.onTimeout(mode);
    }
}
