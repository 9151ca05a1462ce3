package unnamed;

import java.util.Vector;

/**
 * Interface for handling input commands.
 */

public interface CommandHandler {
    /**
     * Executes a command.
     * 
     * @param eventType The type of event: 1 a page command or menu choice, 2 an answer to an
     *        alert, 3 a tab change, 4 a choice in text entry mode.
     * @param label The label of the corresponding command.
     * @param code The result code the alert was shown with.
     * @param data The data the alert was shown with.
     */
    void commandAction(byte eventType, String label, byte code,
            Vector data);
    
} //-- end CommandHandler{}
