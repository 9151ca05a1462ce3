package unnamed;

import java.util.Vector;

/**
 * An alert that waits in the canvas queue while another one is showing: the arguments of one
 * FormCanvas.showAlert call.
 */
final class PendingAlert {
    private FormCanvas owner;
    byte code;
    String text;
    Menu menu;
    CommandHandler listener;
    String leftLabel, rightLabel;
    Vector data;

    PendingAlert(FormCanvas owner, byte code, String text, Menu menu, CommandHandler listener, String leftLabel,
            String rightLabel, Vector data) {
        this.owner = owner;
        this.code = code;
        this.text = text;
        this.menu = menu;
        this.listener = listener;
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
        this.data = data;
    }

    /** Called once the alert was answered: the canvas forgets its listener and this lets go. */
    final void dismiss() {
        FormCanvas.clearFormListener(owner);
        owner = null;
        menu = null;
        listener = null;
        data = null;
    }
}
