package javax.microedition.pim;

import java.util.Enumeration;

/** Stand-in of the phone's JSR-75 PIM API, for running in the emulator: a list of PIM items. */
public interface PIMList {
    Enumeration items() throws PIMException;

    boolean isSupportedField(int field);

    int[] getSupportedAttributes(int field);

    String getAttributeLabel(int attribute);

    void close() throws PIMException;
}
