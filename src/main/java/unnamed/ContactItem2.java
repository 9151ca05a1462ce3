package unnamed;

/**
 * The list entry the screens build: a ContactItem made from a label (also its sortKey) and an
 * alignment (its x offset), with the group it sits in.
 */
public class ContactItem2 extends ContactItem {
    /** Alignments: action rows (no check mark), contact and group rows, a group's number rows, message rows. */
    public static final int ENTER_TYPE = 2;
    public static final int CONTACT_TYPE = 12;
    public static final int groupType = 12;
    public static final int childType = 24;
    public static final int itemAlignment = 12;

    private ContactItem2 group;

    public ContactItem2(String s) {
        label = s;
        sortKey = s;
    }

    public ContactItem2(String s, int alignment) {
        this(s);
        this.alignment = alignment;
    }

    public final ContactItem2 getGroup() {
        return group;
    }

    public final void setGroup(ContactItem2 group) {
        this.group = group;
    }

    public final void setParent(ContactItem2 group) {
        this.group = group;
    }

    /** The number tagged on a contact row; an entered-number row is its own label. */
    public final String getPhoneNumber() {
        return (tag instanceof String) ? (String) tag : sortKey;
    }

    /** The number type tagged on a child row. */
    public final int getNoType() {
        return ((Integer) tag).intValue();
    }

    public String toString() {
        return label;
    }
}
