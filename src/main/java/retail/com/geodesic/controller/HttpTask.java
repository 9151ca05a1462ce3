/*
 * Performs one HTTP GET on a worker thread and reports the outcome to a Logger callback. fetch
 * stores the URL and arguments and starts a thread on run. run creates a ProgressTimer bound to
 * this task, calls download, then passes a 200 body to handleResponse or logs any other status.
 * onTimeout and run share retrying, retryCount, notified and connection: a timeout closes the open
 * connection so the blocked download throws, and the two threads hand off through wait and notify
 * before run is entered again. reset, called in run's finally block, clears url, callback, timer
 * and counters after each attempt.
 */
package retail.com.geodesic.controller;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.ProgressTimer;
import unnamed.StringUtil;

public final class HttpTask implements Runnable {
    private Logger callback;
    private byte requestType;
    private String url;
    private Object[] args;
    private int responseCode;
    private byte[] body;
    private String responseMessage;
    /**
     * Set by onTimeout, so run's exception handler treats the failure as a timeout-forced close
     * and retries instead of reporting it through cleanup.
     */
    private boolean retrying;
    private HttpConnection connection;
    private int retryCount;
    private ProgressTimer progressTimer;
    /**
     * True once run has called notify, so onTimeout skips wait when the run thread has already
     * signalled and does not block forever.
     */
    private boolean notified;

    public HttpTask(Logger callback, byte requestType) {
        this.callback = callback;
        this.requestType = requestType;
    }

    public final void run() {
        try {
            retrying = false;
            if (progressTimer == null) {
                progressTimer = new ProgressTimer(this, (byte) 1);
                progressTimer.setState((byte) 1, true);
                progressTimer.start();
            }
            byte[] result = download();
            // Only 200 hands the body to handleResponse. Any other code is logged as "code: message",
            // e.g. "404: Not Found".
            if (responseCode == 200) {
                callback.handleResponse(result, args, requestType);
            } else {
                StringBuffer error = new StringBuffer();
                error.append(responseCode);
                error.append(":");
                error.append(" ");
                error.append(responseMessage);
                callback.logError(error.toString(), null, requestType, args);
                error.delete(0, error.length());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // With url already cleared there is nothing to retry or report; the finally block
            // still runs reset.
            if (url == null) {
                return;
            }
            if (retrying) {
                // onTimeout's first call raises retryCount to 1, so the test 1 < 2 allows one more
                // pass through run.
                if (retryCount < 2) {
                    // Wakes the onTimeout thread that is waiting after closing the connection,
                    // then repeats the request on this thread.
                    synchronized (this) {
                        notified = false;
                        notify();
                        notified = true;
                    }
                    run();
                }
            } else {
                cleanup(ex);
            }
        } finally {
            reset();
        }
    }

    public final void fetch(String url, Object[] args) {
        this.url = url;
        this.args = args;
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Repeats the request on the caller's thread, not a new one, after normalizing the URL and
     * clearing the retry count.
     */
    final void retry() {
        url = StringUtil.normalizeUrl(url);
        retryCount = 0;
        run();
    }

    public final void onTimeout(byte mode) {
        if (callback != null && progressTimer != null) {
            retrying = true;
            // Post-increment: the first call compares 0 < 1 and leaves retryCount at 1, and any
            // later call fails the test. responseCode 0 means download has not yet received a
            // status.
            if (retryCount++ < 1 && responseCode == 0) {
                try {
                    // Closing the connection makes the blocked getResponseCode or read in download
                    // throw, which sends run into its retry branch.
                    connection.close();
                    if (!notified) {
                        synchronized (this) {
                            wait();
                            notified = false;
                        }
                    }
                } catch (InterruptedException ie) {
                } catch (IOException ieox) {
                }
                progressTimer.setLoading(false);
                progressTimer.setState((byte) 1, true);
                progressTimer.run();
            } else if (responseCode != 200) {
                callback.logError("The requested operation failed as connection timed out.", null, requestType, args);
                reset();
            }
        }
    }

    private byte[] download() throws IOException {
        byte[] responseData = null;
        DataInputStream dis = null;
        try {
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(HttpConnection.GET);
            // Cleared before the blocking call so that onTimeout sees 0 while the request is still
            // waiting for a status.
            responseCode = 0;
            responseCode = connection.getResponseCode();
            progressTimer.setLoading(true);
            if (responseCode == 200) {
                dis = connection.openDataInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                progressTimer.tick();
                int c = dis.read();
                while (c != -1) {
                    baos.write(c);
                    progressTimer.tick();
                    c = dis.read();
                }
                responseData = baos.toByteArray();
                baos.close();
                dis.close();
                dis = null;
            } else {
                responseMessage = connection.getResponseMessage();
            }
            progressTimer.setState((byte) 1, false);
            // Dropping the timer here makes later onTimeout calls do nothing, because they require
            // a non-null progressTimer.
            progressTimer = null;
            connection.close();
            connection = null;
        } finally {
            // The connection is still non-null here only when an exception skipped the normal
            // close above.
            if (connection != null) {
                connection.close();
                connection = null;
            }
            if (dis != null) {
                dis.close();
            }
        }
        return responseData;
    }

    private void cleanup(Exception t) {
        if (progressTimer != null) {
            progressTimer.setState((byte) 1, false);
            progressTimer = null;
        }
        // ConnectionNotFoundException is a subclass of IOException, so it must be tested first or
        // the generic network message would hide it.
        if (t instanceof ConnectionNotFoundException) {
            callback.logError("Connection failed. Please check your network settings or try again later.", t, requestType, args);
        } else if (t instanceof SecurityException) {
            callback.logError("Permission to access network denied. Please click on Yes when network access alert is shown.", t, requestType, args);
        } else if (t instanceof IOException) {
            callback.logError("The requested operation failed due to network error. Please check your connection settings and try again.", t, requestType, args);
        } else if (t instanceof IllegalArgumentException) {
            callback.logError("URL contains invalid characters.", t, requestType, args);
        } else {
            String msg = t.getMessage();
            if (msg != null) {
                callback.logError(msg, t, requestType, args);
            } else {
                callback.logError("The requested operation failed due to some error.", t, requestType, args);
            }
        }
    }

    /**
     * Clears callback as well as url, so once an attempt finishes this instance no longer reports
     * to any Logger.
     */
    private void reset() {
        url = null;
        callback = null;
        if (progressTimer != null) {
            progressTimer.setState((byte) 1, false);
            progressTimer = null;
        }
        if (connection != null) {
            try {
                connection.close();
                connection = null;
            } catch (IOException e0) {
                e0.printStackTrace();
            }
        }
        body = null;
        connection = null;
        responseCode = 0;
        retryCount = 0;
        retrying = false;
    }
}
