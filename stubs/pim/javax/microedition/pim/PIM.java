package javax.microedition.pim;

/**
 * Stand-in of the phone's JSR-75 PIM API, for running in the emulator: one contact list, read
 * from the file named by the system property "pim.contacts" (see ContactFile).
 */
public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    public static PIM getInstance() {
        return new PIM();
    }

    public String[] listPIMLists(int pimListType) {
        return pimListType == CONTACT_LIST ? new String[] { ContactFile.NAME } : new String[0];
    }

    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        return openPIMList(pimListType, mode, ContactFile.NAME);
    }

    /** Reads the file anew, so edits show on the next open. */
    public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
        if (pimListType != CONTACT_LIST || !ContactFile.NAME.equals(name))
            throw new PIMException("no such list: " + name);
        return new ContactFile(System.getProperty("pim.contacts"));
    }
}
