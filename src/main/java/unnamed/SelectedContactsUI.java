/*
 * Screen for choosing SMS recipients. start lists two action rows, Select Contact and Enter
 * Number, and picked contacts or typed numbers are appended below them. selectedContacts maps each
 * contact name or typed number to a Vector of ContactEntry, and rows holds the matching display
 * rows; addContacts, the editor's Done, Remove and removeContacts each change both. updateCommands
 * rebuilds the soft commands from the highlighted row and whether anything is selected.
 * commandAction runs those commands and, on Send or Schedule, hands the table to AppController
 * through postEvent.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import retail.com.geodesic.controller.AppController;
import retail.com.geodesic.controller.MunduSMS;

public final class SelectedContactsUI extends VContainer implements CommandHandler {
    /**
     * Shows rows; its highlighted item decides the offered commands and which row Remove or Select
     * acts on.
     */
    private ItemListView contactList;
    private OrderedHashtable selectedContacts;  // contact name or entered number -> contact entries
    /**
     * Both action rows use ENTER_TYPE, which updateCommands uses to tell them apart from
     * CONTACT_TYPE recipient rows.
     */
    private ContactItem enterNumberItem;
    private ContactItem selectContactItem;
    /**
     * Display rows in order: the two action items first after start, then recipient rows. Rows
     * picked from contacts carry a label "name\nnumber", and addContacts uses that newline to tell
     * them from the other rows.
     */
    private Vector rows;
    /**
     * Message text passed along as a postEvent parameter when leaving for the contact picker,
     * sending or scheduling.
     */
    private String message;
    /**
     * Back goes to the compose screen for 0 or 3 and to the message screen for 2; 3 also renames
     * the send command to Schedule.
     */
    private int mode;

    public SelectedContactsUI() {
        rows = new Vector();
        selectedContacts = new OrderedHashtable();

        // The list fills the canvas below its content top, one pixel narrower than the canvas.
        contactList = new ItemListView(AppController.mainCanvas);
        contactList.setHeight(FormCanvas.height - AppController.mainCanvas.getContentTop());
        contactList.setWidth(FormCanvas.width - 1);
        contactList.setCompactMode(true);

        enterNumberItem = new ContactItem("Enter Number", ContactItem.ENTER_TYPE);
        enterNumberItem.setBorderColor(16777215);

        selectContactItem = new ContactItem("Select Contact", ContactItem.ENTER_TYPE);
        selectContactItem.setBorderColor(16777215);
        // Created once here; updateCommands and showNumberEntry empty and refill this same vector.
        commands = new Vector();
    }

    public void start(int mode, String message) {
        this.mode = mode;  // 3 = schedule
        this.message = message;

        // Any exception while rebuilding is swallowed, so repaint and command update still run.
        try {
            clearItems();

            setTitleAndIcon("Send To", AppResources.iconLogo, defaultAlignment);
            addItem(contactList);

            // Rows from an earlier session are dropped, but selectedContacts is left as it is.
            rows.removeAllElements();
            rows.addElement(selectContactItem);
            rows.addElement(enterNumberItem);
            contactList.setItems(rows);
            contactList.setPosition(0, AppController.mainCanvas.getContentTop() - 1);
            contactList.resetScroll();
        } catch (Exception e) {
        }

        repaintScreen();
        updateCommands();
    }

    public void updateCommands() {
        // Leaves the Done, Clear and Back commands set by showNumberEntry in place while the
        // number editor is open.
        if (AppController.mainCanvas.isEditing()) return;

        removePageCommands();
        commands.removeAllElements();

        ContactItem selectedItem = contactList.getSelectedItem();

        // Select is offered on an action row, or when the list holds only the two action rows.
        boolean inSelection = selectedItem.alignment == ContactItem.ENTER_TYPE
                || contactList.getItems().size() == 2;

        if (inSelection) {
            commands.addElement(new Command("Select", Command.OK, 0));
        }

        // With at least one recipient, Send (or Schedule in mode 3) is added; Remove only when a
        // recipient row is highlighted. Example: one contact picked and highlighted gives Send,
        // Remove, Back; nothing picked gives Select and Back.
        if (selectedContacts != null && selectedContacts.size() != 0) {
            boolean isContact = selectedItem != null &&
                    selectedItem.alignment == ContactItem.CONTACT_TYPE;

            if (isContact) {
                commands.addElement(new Command(
                        (mode == 3) ? "Schedule" : "Send", Command.OK, 1));
                commands.addElement(new Command("Remove", Command.OK, 2));
                commands.addElement(new Command("Back", Command.BACK, 3));
                setCommands(commands, this);
                return;
            }

            commands.addElement(new Command(
                    (mode == 3) ? "Schedule" : "Send", Command.OK, 1));
            commands.addElement(new Command("Back", Command.BACK, 2));
        } else {
            commands.addElement(new Command("Back", Command.BACK, 2));
        }

        setCommands(commands, this);
    }

    /**
     * incoming maps a contact name to a Vector of ContactEntry. The selection is rebuilt from
     * scratch: typed numbers that still have rows are kept, contact rows are dropped and then
     * recreated from incoming.
     */
    public void addContacts(Hashtable incoming) {
        if (incoming == null) return;

        if (selectedContacts == null) {
            selectedContacts = new OrderedHashtable();
        }
        // Cleared rather than merged, so contacts missing from incoming are dropped from the table
        // here and from rows by the loop below.
        selectedContacts.clear();

        // Remove contact rows; the two action items and entered numbers stay
        for (int i = rows.size() - 1; i >= 0; i--) {
            ContactItem item = (ContactItem) rows.elementAt(i);
            if (item.label.indexOf("\n") != -1) {
                rows.removeElementAt(i);
            }
        }

        // Put the remaining entered numbers back into the selection
        for (int i = rows.size() - 1; i >= 0; i--) {
            ContactItem item = (ContactItem) rows.elementAt(i);
            if (!item.label.equals("Select Contact") && !item.label.equals("Enter Number")) {
                addNumber(item.sortKey);
            }
        }

        // Add or update contacts from incoming hashtable
        for (Enumeration keys = incoming.keys(); keys.hasMoreElements();) {
            Object key = keys.nextElement();
            Vector entries = (Vector) incoming.get(key);

            // After the clear, the table holds only typed numbers, and incoming keys are unique,
            // so the else branch runs only when a contact name equals a typed number.
            if (!selectedContacts.containsKey(key)) {
                // Entries are copied into a new Vector, so Remove and removeContacts later edit
                // this copy and not the caller's vector.
                Vector entryList = new Vector();
                for (int j = 0; j < entries.size(); j++) {
                    entryList.addElement(entries.elementAt(j));
                }
                selectedContacts.put(key, entryList);

                // Either way one row is added per number, labeled "name\nnumber", tagged with the
                // number and marked selected.
                if (entries.size() == 1) {
                    ContactItem item = new ContactItem((String) key, ContactItem.CONTACT_TYPE);
                    String number = ((ContactEntry) entries.elementAt(0)).getNumber();
                    item.setLabel(key + "\n" + number);
                    item.setBorderColor(16777215);
                    item.setTag(number);
                    item.selected = true;
                    rows.addElement(item);
                } else {
                    for (int j = 0; j < entries.size(); j++) {
                        ContactItem item = new ContactItem((String) key, ContactItem.CONTACT_TYPE);
                        item.setBorderColor(16777215);
                        String number = ((ContactEntry) entries.elementAt(j)).getNumber();
                        item.setLabel(key + "\n" + number);
                        item.selected = true;
                        item.setTag(number);
                        rows.addElement(item);
                    }
                }
            } else {
                // Key already exists -- add any new entries not already present
                Vector existing = (Vector) selectedContacts.get(key);
                for (int j = 0; j < entries.size(); j++) {
                    ContactEntry entry = (ContactEntry) entries.elementAt(j);
                    String number = entry.getNumber();
                    // An entry counts as present only if both its number and its number type match
                    // an existing one; new ones get a row and are appended to the existing vector.
                    if (!containsContact(existing, entry)) {
                        ContactItem item = new ContactItem((String) key, ContactItem.CONTACT_TYPE);
                        item.setBorderColor(16777215);
                        item.setLabel(key + "\n" + number);
                        item.selected = true;
                        item.setTag(number);
                        rows.addElement(item);
                        existing.addElement(entry);
                    }
                }
            }
        }

        // Empties the caller's table once merged, so the caller cannot reuse its contents.
        incoming.clear();
        repaintScreen();
        updateCommands();
    }

    /**
     * Scans from the end and stops at the first entry equal in both number string and number type;
     * the same number with another type is not a match. An empty vector gives false.
     */
    private static boolean containsContact(Vector contacts, ContactEntry entry) {
        boolean found = false;
        for (int i = contacts.size() - 1; i >= 0; i--) {
            ContactEntry existing = (ContactEntry) contacts.elementAt(i);
            if (existing.getNumber().equals(entry.getNumber())
                    && existing.getNoType() == entry.getNoType()) {
                found = true;
                break;
            }
        }
        return found;
    }

    public void onInput(int keyCode) {
        int gameAction = 0;
        try {
            // If this throws, gameAction stays 0 and only the raw key-code checks below can match.
            gameAction = AppController.mainCanvas.getGameAction(keyCode);
        } catch (Exception e) {
            System.out.println("Exception in keyPressEvents of SelectedContactsUI : " + e);
        }

        // Game action FIRE, or key code 10.
        if (gameAction == Canvas.FIRE || keyCode == 10) {
            ContactItem item = contactList.getSelectedItem();
            if (item != null) {
                if (item.sortKey.equals("Enter Number")) {
                    showNumberEntry(null, "Done", "Back", this);
                    return;
                }
                if (item.sortKey.equals("Select Contact")) {
                    // The editor is closed before posting, so the picker screen does not open over
                    // it.
                    if (AppController.mainCanvas.isEditing()) {
                        AppController.mainCanvas.closeEditor();
                    }
                    Object[] params = new Object[2];
                    params[0] = message;
                    // Event 4 carries the message and Integer 2, the same as the Select command's
                    // path.
                    params[1] = new Integer(2);
                    AppController.instance.postEvent((byte) 4, params);
                }
            }
        } else if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
            // The commands depend on which row is highlighted, so they are rebuilt on every move.
            updateCommands();
        } else if (keyCode == -11) {
            // These keys reuse commandAction with event type 1; if the editor is open, the editor
            // branch takes them instead, where Back closes the editor and Remove only triggers a
            // repaint.
            commandAction((byte) 1, "Back", (byte) 0, null);
        } else if (keyCode == -8 || keyCode == 8) {
            commandAction((byte) 1, "Remove", (byte) 0, null);
        }
    }

    public void commandAction(byte eventType, String label, byte itemType, Vector data) {
        // Event type 4, or any command while the editor is open, is handled as an editor command:
        // Done, Back or Clear.
        if (eventType == 4 || AppController.mainCanvas.isEditing()) {
            if (label.equals("Done")) {
                // Done trims and normalizes the text first; an invalid number shows an alert and
                // keeps the editor open.
                String raw = AppController.mainCanvas.getEditorText().trim();
                String normalized = StringUtil.normalize(raw);

                if (!StringUtil.isValidNumber(normalized)) {
                    AppController.instance.showAlert("Invalid number");
                    return;
                }
                // 22 matches the editor limit set in showNumberEntry. Empty input, or a number
                // already listed, just closes the editor.
                if (normalized.length() != 0 && normalized.length() <= 22 && (selectedContacts == null || !selectedContacts.containsKey(normalized))) {
                    // The row is keyed by the normalized number itself and added before addNumber
                    // records it.
                    ContactItem newItem = new ContactItem(normalized, ContactItem.CONTACT_TYPE);
                    newItem.setBorderColor(16777215);
                    newItem.selected = true;
                    rows.addElement(newItem);

                    // resetContacts sets the table to null, so a number typed after Back or Send
                    // needs a new one.
                    if (selectedContacts == null) {
                        selectedContacts = new OrderedHashtable();
                    }
                    addNumber(normalized);
                }
                AppController.mainCanvas.closeEditor();
            } else if (label.equals("Back")) {
                AppController.mainCanvas.closeEditor();
            } else if (label.equals("Clear")) {
                AppController.mainCanvas.keyPressed(-8);
                return;  // note: returns without repaintScreen
            }
            repaintScreen();
            updateCommands();
            return;
        }

        // Any other mode leaves the screen unchanged, but the selection is reset in every case.
        if (label.equals("Back")) {
            if (mode == 0 || mode == 3) {
                AppController.instance.showComposeScreen();
            } else if (mode == 2) {
                AppController.instance.showMessageScreen();
            }
            resetContacts();
        } else if (label.equals("Send")) {
            OrderedHashtable contacts = getSelectedContacts();
            // More than 100 recipients shows an alert and keeps the selection, so the user can
            // remove some.
            if (StringUtil.countRecipients(contacts) > 100) {
                String msg = "You can send sms to " + 100 + " contacts at a time.";
                AppController.instance.showAlert(msg);
                return;
            }
            Object[] params = new Object[3];
            params[0] = contacts;
            params[1] = message;
            params[2] = "";
            AppController.instance.postEvent((byte) 11, params);
            // The posted table keeps its contents because resetContacts nulls this field rather
            // than clearing the table.
            resetContacts();
        } else if (label.equals("Schedule")) {
            // Same limit and parameters as Send but posts event 29 and does not reset, so the
            // selection stays after scheduling.
            OrderedHashtable contacts = getSelectedContacts();
            if (StringUtil.countRecipients(contacts) > 100) {
                String msg = "You can send sms to " + 100 + " contacts at a time.";
                AppController.instance.showAlert(msg);
                return;
            }
            Object[] params = new Object[3];
            params[0] = contacts;
            params[1] = message;
            params[2] = "";
            AppController.instance.postEvent((byte) 29, params);
        } else if (label.equals("Remove")) {
            ContactItem selected = contactList.getSelectedItem();
            // The two action rows cannot be removed.
            if (selected.sortKey.equals("Enter Number") || selected.toString().equals("Select Contact")) {
                return;
            }

            // A key with one entry is dropped whole; otherwise only the first entry whose number
            // equals the row's phone number goes, so the name stays with its other numbers.
            Vector entries = (Vector) selectedContacts.get(selected.sortKey);
            if (entries.size() <= 1) {
                entries.elementAt(0);
                selectedContacts.remove(selected.sortKey);
            } else {
                int count = entries.size();
                for (int i = 0; i < count; i++) {
                    ContactEntry entry = (ContactEntry) entries.elementAt(i);
                    if (entry.getNumber().equals(selected.getPhoneNumber())) {
                        entries.removeElementAt(i);
                        break;
                    }
                }
            }

            // The controller is told to drop the same name and number as well.
            AppController.instance.removePickerContact(selected.sortKey, selected.getPhoneNumber());
            rows.removeElement(selected);
            repaintScreen();
            // serviceRepaints makes the pending repaint finish before the commands are rebuilt.
            AppController.mainCanvas.serviceRepaints();
            updateCommands();
        } else if (label.equals("Select")) {
            ContactItem selected = contactList.getSelectedItem();
            if (selected != null) {
                if (selected.sortKey.equals("Enter Number")) {
                    showNumberEntry(null, "Done", "Back", this);
                    return;
                }
                if (selected.sortKey.equals("Select Contact")) {
                    Object[] params = new Object[2];
                    params[0] = message;
                    params[1] = new Integer(2);
                    AppController.instance.postEvent((byte) 4, params);
                    return;
                }
            }
        }
    }

    /**
     * Wraps the number as a single Mobile-type ContactEntry. An existing key is left untouched, so
     * a typed number never replaces entries already stored under it. selectedContacts must not be
     * null here.
     */
    private void addNumber(String number) {
        Vector entries = new Vector();
        entries.addElement(new ContactEntry(MunduSMS.getIntForNoType("Mobile"), number));
        if (!selectedContacts.containsKey(number)) {
            selectedContacts.put(number, entries);
        }
    }

    /**
     * The table is dropped, not cleared, so any table already handed out keeps its entries.
     */
    public void resetContacts() {
        selectedContacts = null;
        AppController.instance.reloadContacts();
    }

    /**
     * Shows the number editor with OK, Clear and Back commands, handled by commandAction's editor
     * branch, and sets an empty editor limited to 22 characters to match Done's length check.
     */
    private void showNumberEntry(String title, String okLabel, String cancelLabel, CommandHandler handler) {
        removePageCommands();
        Command cmdOk = new Command(okLabel, Command.OK, 0);
        Command cmdClear = new Command("Clear", Command.BACK, 1);
        Command cmdBack = new Command(cancelLabel, Command.BACK, 2);

        commands.removeAllElements();
        commands.addElement(cmdOk);
        commands.addElement(cmdClear);
        commands.addElement(cmdBack);

        setCommands(commands, handler);

        AppController.mainCanvas.setEditorText(null);
        AppController.mainCanvas.setEditorTitle("Mobile Number");
        AppController.mainCanvas.setEditorMode((byte) 3);
        AppController.mainCanvas.setMaxLength(22);
    }

    /**
     * Returns the live table, not a copy; it is null after resetContacts until a number or
     * contacts are added again.
     */
    public OrderedHashtable getSelectedContacts() {
        return selectedContacts;
    }

    /**
     * Joins every name that has an entry with exactly this number, each followed by the separator,
     * and then deletes one trailing character. Example: a number held by Ann and Bob gives "Ann",
     * separator, "Bob", in the order keys() yields.
     */
    public String formatContactNames(String number) {
        StringBuffer sb = new StringBuffer();
        Enumeration keys = selectedContacts.keys();
        while (keys.hasMoreElements()) {
            String name = (String) keys.nextElement();
            Vector entries = (Vector) selectedContacts.get(name);
            for (int i = entries.size() - 1; i >= 0; i--) {
                ContactEntry entry = (ContactEntry) entries.elementAt(i);
                if (entry.getNumber().equals(number)) {
                    sb.append(name);
                    sb.append(Separators.separator);
                    break;
                }
            }
        }
        if (sb.length() != 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Each string is "name", separator, "number". An empty vector resets the whole selection and
     * tells the controller through setRecipientItem instead.
     */
    public void removeContacts(Vector entries) {
        if (entries.isEmpty()) {
            resetContacts();
            AppController.instance.setRecipientItem(3, message);
            return;
        }

        for (int i = entries.size() - 1; i >= 0; i--) {
            String entry = (String) entries.elementAt(i);
            String[] parts = StringUtil.split(entry, Separators.separator);
            String name = parts[0];

            if (rows != null && rows.size() > 0) {
                for (int j = rows.size() - 1; j >= 0; j--) {
                    ContactItem item = (ContactItem) rows.elementAt(j);
                    // A row is removed when its sortKey is the name and its label contains the
                    // number text.
                    if (item.sortKey.equals(name) && item.label.indexOf(parts[1]) != -1) {
                        rows.removeElementAt(j);
                    }
                }
            }

            if (selectedContacts != null && selectedContacts.size() > 0 && selectedContacts.containsKey(name)) {
                Vector numbers = (Vector) selectedContacts.get(name);
                // Only the first matching entry is removed; the name is dropped once it has no
                // numbers left.
                for (int j = 0; j < numbers.size(); j++) {
                    ContactEntry num = (ContactEntry) numbers.elementAt(j);
                    if (num.getNumber().equals(parts[1])) {
                        numbers.removeElementAt(j);
                        break;
                    }
                }
                if (numbers.size() == 0) {
                    selectedContacts.remove(name);
                }
            }
        }

        // Refresh recipient list in controller
        OrderedHashtable copy = new OrderedHashtable();
        // The controller gets its own table (empty once resetContacts nulled the map); the entry
        // vectors are still shared.
        if (selectedContacts != null) {
            for (Enumeration k = selectedContacts.keys(); k.hasMoreElements();) {
                String key = (String) k.nextElement();
                copy.put(key, selectedContacts.get(key));
            }
        }
        AppController.instance.setRecipients(copy);
    }
}
