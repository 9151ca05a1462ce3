/*
 * Background timer for a KeypadTextField: it waits in two-second steps until one passes with the
 * shared notified flag still set, then masks the field's last character, repaints, and blocks
 * until woken again.
 */
package unnamed;

final class RefreshThread extends Thread {
	private final KeypadTextField owner;

	RefreshThread(KeypadTextField owner) {
		this.owner = owner;
	}

	@Override
	public final synchronized void run() {
		KeypadTextField.markWaiting(this.owner);
		while (KeypadTextField.isWaiting(this.owner)) {
			while (!KeypadTextField.isNotified(this.owner)) {
				try {
					KeypadTextField.setNotified(this.owner, true);
					this.wait(2000L);
					if (!KeypadTextField.isNotified(this.owner)) continue;
				}
				catch (InterruptedException interruptedException) {
					continue;
				}
				break;
			}
			KeypadTextField.forceMaskLastChar(this.owner);
			this.owner.parent.repaintScreen();
			try {
				this.wait();
				KeypadTextField.setNotified(this.owner, false);
			}
			catch (Exception exception) {
			}
		}
	}
}
