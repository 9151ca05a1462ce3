package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Stand-in of the phone's JSR-75 PIM API, for running in the emulator: the contact list read from
 * a UTF-8 text file, one contact a line, "name;type:number;type:number", type being a TEL label
 * below in any case (none or unknown: ATTR_NONE). Empty lines and lines starting with '#' are
 * skipped; an empty name gives a contact without name fields.
 */
final class ContactFile implements PIMList {
    static final String NAME = "Contacts";
    /** Labels of the TEL attributes, label i for attribute 1 << i (ATTR_ASST ... ATTR_WORK). */
    private static final String[] LABELS = { "Assistant", "Car", "Fax", "Home", "Mobile", "Other", "Pager", "Preferred",
            "SMS", "Work" };
    private final Vector contacts = new Vector();

    ContactFile(String file) throws PIMException {
        if (file == null)
            throw new PIMException("pim.contacts is not set");
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            for (String line; (line = in.readLine()) != null;)
                if (line.trim().length() > 0 && !line.startsWith("#"))
                    contacts.addElement(new Entry(line.split(";")));
            in.close();
        } catch (IOException e) {
            throw new PIMException(e.toString());
        }
    }

    public Enumeration items() {
        return contacts.elements();
    }

    public boolean isSupportedField(int field) {
        return field == Contact.FORMATTED_NAME || field == Contact.NAME || field == Contact.TEL;
    }

    public int[] getSupportedAttributes(int field) {
        int[] attributes = new int[field == Contact.TEL ? LABELS.length : 0];
        for (int i = 0; i < attributes.length; i++)
            attributes[i] = 1 << i;
        return attributes;
    }

    public String getAttributeLabel(int attribute) {
        for (int i = 0; i < LABELS.length; i++)
            if (attribute == 1 << i)
                return LABELS[i];
        throw new IllegalArgumentException("attribute " + attribute);
    }

    public void close() {
    }

    /** One line: its name as FORMATTED_NAME and as NAME {family, given, ...}, its numbers as TEL. */
    private static final class Entry implements Contact {
        private final Vector formattedName = new Vector(), name = new Vector();
        private final Vector tel = new Vector(), telAttributes = new Vector();

        Entry(String[] parts) {
            String full = parts[0].trim();
            if (full.length() > 0) {
                int space = full.lastIndexOf(' ');
                formattedName.addElement(full);
                String given = space < 0 ? null : full.substring(0, space);
                name.addElement(new String[] { full.substring(space + 1), given, null, null, null });
            }
            for (int i = 1; i < parts.length; i++) {
                int colon = parts[i].indexOf(':');
                String type = colon < 0 ? "" : parts[i].substring(0, colon).trim();
                int attribute = 0;
                for (int k = 0; k < LABELS.length; k++)
                    if (LABELS[k].equalsIgnoreCase(type))
                        attribute = 1 << k;
                tel.addElement(parts[i].substring(colon + 1).trim());
                telAttributes.addElement(new Integer(attribute));
            }
        }

        private Vector values(int field) {
            return field == FORMATTED_NAME ? formattedName : field == NAME ? name : field == TEL ? tel : new Vector();
        }

        public int countValues(int field) {
            return values(field).size();
        }

        /** Like JSR-75, an index without a value throws IndexOutOfBoundsException. */
        public String getString(int field, int index) {
            return (String) values(field).elementAt(index);
        }

        public String[] getStringArray(int field, int index) {
            return (String[]) values(field).elementAt(index);
        }

        public int getAttributes(int field, int index) {
            return field == TEL ? ((Integer) telAttributes.elementAt(index)).intValue() : 0;
        }
    }
}
