package unnamed;

import java.util.Vector;

/**
 * Interface for handling input commands.
 */

public interface CommandHandler {
    /**
     * Executes a command.
     * 
     * @param eventType The type of event.
     * @param label The label of the corresponding command.
     * @param incomingIndex Incoming Index.
     * @param selectedKeys Vector of keys.
     */
    void commandAction(byte eventType, String label, byte incomingIndex,
            Vector selectedKeys);
    
} //-- end CommandHandler{}
