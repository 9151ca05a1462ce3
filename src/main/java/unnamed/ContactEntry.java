package unnamed;

/**
 * One phone number of a contact with its number type (a PIM TEL attribute or an attribute-map key).
 */
public final class ContactEntry {
    private final int type;

    private String number;

    public ContactEntry(int type, String number) {
        this.type = type;
        this.number = number;
    }

    public final String getNumber() {
        return number;
    }

    public final void setNumber(String number) {
        this.number = number;
    }

    public final int getNoType() {
        return type;
    }
}
