package unnamed;

/**
 * The contact picker's search list: each change of the search text narrows the picker's contacts
 * through ContactPickerScreen.filterContacts.
 */
final class ContactListView extends SearchField {
    private final ContactPickerScreen screen;

    ContactListView(ContactPickerScreen picker, FormCanvas canvas, boolean filtering) {
        super(canvas, filtering);
        this.screen = picker;
    }

    public final void onChange(String searchText) {
        this.screen.filterContacts(searchText);
    }
}
