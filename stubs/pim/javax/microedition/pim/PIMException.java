package javax.microedition.pim;

/** Stand-in of the phone's JSR-75 PIM API, for running in the emulator: a phone book failure. */
public class PIMException extends Exception {
    public PIMException(String message) {
        super(message);
    }
}
