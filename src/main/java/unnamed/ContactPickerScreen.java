/*
 * Shows a searchable list of contacts, with a group item per name and a child item per number, so
 * the user can pick SMS recipients (modes 0 and 2) or manage saved contacts (mode 1). setMode has
 * to run before the screen is used: it creates the selection table, makes the list the only item,
 * loads the controller's contact cache through fillList and builds the menu. Select keys reach
 * onInput, which toggles names or numbers in the selection table (name mapped to a Vector of
 * ContactEntry), and menu labels reach commandAction, which hands the selection to the controller
 * or dispatches add, delete, edit, compose and expand actions. updateCommands is rerun after most
 * changes so the menu matches the focused item, the mode and whether anything is selected.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import retail.com.geodesic.controller.AppController;
import retail.com.geodesic.controller.MunduSMS;

/**
 * Screen for selecting and managing contacts.
 */

public final class ContactPickerScreen extends VContainer
        implements CommandHandler {

    /** Titles */
    private String message; 
    
    /** The current mode of this screen: 0 and 2 select recipients, 1 manages contacts. */
    private byte mode = 0;
	
    /** Flag set to true if the search results is empty. */
    private boolean noMatch;
	
    /** A list of the selected contacts */
    private OrderedHashtable selection;

    /** A list of contacts */
    private Vector contacts;

    /** The searchable contact list. */
    private SearchField list;

    /**
     * Places the list just under the canvas content top, spanning the rest of the canvas height
     * and one pixel less than its width; contacts and selection are left for setMode to create.
     */
    public ContactPickerScreen () {
        try {
            list = new ContactListView(this, AppController.mainCanvas, true);
            list.setPosition(0, AppController.mainCanvas.getContentTop());
            list.setHeight(FormCanvas.height
                    - AppController.mainCanvas.getContentTop());
            list.setWidth(FormCanvas.width - 1);
            list.limitLength(500);
            commands = new Vector();
        } catch (Exception e) {
            // ignored
        }
    } //-- end ContactPickerScreen()

    /**
     * Sets the mode.
     * 
     * @param mode The mode to set.
     */
    public void setMode(byte mode) {
        this.mode = mode;

        // The table is created once and kept across mode changes; only discardSelection sets it
        // back to null, so the next setMode after that starts an empty one.
        if (selection == null) {
            selection = new OrderedHashtable();
        }

        // Modes 0 and 2 share the picker title; a mode value other than 0, 1 or 2 leaves the
        // previous title in place.
        if ((mode == 0) || (mode == 2)) {
            setTitleAndIcon("Select Contact", AppResources.iconLogo, defaultAlignment);
            list.setHint("Search Contacts");
        } else if (mode == 1) {
            setTitleAndIcon("Manage Contacts", AppResources.iconLogo, defaultAlignment);
            list.setHint("Search Contacts");
        }

        // Clearing and re-adding makes the list the screen's only item, and its position is set
        // again after it is attached.
        try {
            clearItems();
            addItem(list);
            list.setPosition(0, AppController.mainCanvas.getContentTop());
        } catch (Exception e) {
            // ignore
        }
        
        // Contacts are loaded before the search text is cleared and the menu rebuilt, so the
        // commands reflect the fresh list.
        loadContacts();
        list.clearEditor();
        updateCommands();
    }	


    /**
     * Removes a number from the selection. If the name has only one entry,
     * the name is removed.
     * 
     */
    public void removeContact(String pName, String pNumber) {
        // With more than one entry, only the first entry whose number matches is removed; with one
        // entry the whole name goes regardless of the number, e.g. Bob with [333] is dropped even
        // when asked to remove 999, while Ann with [111, 222] keeps [111] after removing 222.
        int i;
        int size;
        Vector entries;
        ContactEntry tempEntry;
        if (selection == null) {
            return;
        }
        if (!selection.containsKey(pName)) {
            return;
        }
        entries = (Vector) selection.get(pName);
        if ((size = entries.size()) > 1) {
            for (i = 0; i < size; i++) {
                tempEntry = (ContactEntry) entries.elementAt(i);
                if (pNumber.equals(tempEntry.getNumber())) {
                    entries.removeElementAt(i);
                    selection.remove(pName);
                    selection.put(pName, entries);
                    break;
                }
            }
        } else {
            selection.remove(pName);
        }        
    } //-- end removeContact()
    
    /**
     * Updates the commands for the current screen.
     */
    public void updateCommands () {
	    // Menu priorities (0 to 9) set the order of the commands. A group item whose children are
	    // not loaded gets Expand when isExpanded is true and Collapse otherwise; any other focused
	    // item gets Select or Unselect, but only in the selecting modes.
	    Command command;
	    ContactItem item;
        // The rebuild holds the lock of the shared canvas instance, so it does not interleave with
        // other code synchronizing on that canvas.
        synchronized (FormCanvas.instance) {
            removePageCommands();
            commands.removeAllElements();
            if (list.getSelectedItem() != null) {
                if (list.getSelectedItem().modified
                        && !list.areChildrenLoaded(list.getSelectedItem())) {
                    if (list.getSelectedItem().isExpanded()) {
                        command = new Command("Expand", Command.OK, 0);
                        commands.addElement(command);
                    } else {
                        command = new Command("Collapse", Command.OK, 0);
                        commands.addElement(command);
                    }
                } else {
                    if ((mode == 0 || mode == 2)) {
                        if (list.getSelectedItem().selected) {
                            command = new Command("Unselect", Command.OK, 0);
                            commands.addElement(command);
                        } else {
                            command = new Command("Select", Command.OK, 0);
                            commands.addElement(command);
                        }
                    }
                }
            }
            // Done is offered only while at least one name is in the selection, since
            // commandAction needs a non-empty table to hand over.
            if ((mode == 0 || mode == 2)
                    && (selection != null && selection.size() > 0)) {
                command = new Command("Done", Command.OK, 0);
                commands.addElement(command);
            }
            item = list.getSelectedItem();
            command = new Command("Add Contact", Command.OK, 2);
            // Add Contact and Refresh Contacts exclude each other: Add Contact appears only when
            // contactsEnabled is false, Refresh only when it is true.
            if(!AppResources.contactsEnabled)
            commands.addElement(command);
            command = new Command("Add Symbol", Command.OK, 4);
            commands.addElement(command);
            if(AppResources.contactsEnabled){
            command = new Command("Refresh Contacts", Command.OK,5);
            commands.addElement(command);
            }

            // In manage mode, Delete, Delete All and Edit need a focused item and locally kept
            // contacts (contactsEnabled false); Compose New needs a number item or a group with
            // its children loaded.
            if (mode == 1) {
                Vector items = list.getItems();
                if (items != null && !items.isEmpty()) {
                    if (item != null&& !AppResources.contactsEnabled) {
                        command = new Command("Delete", Command.OK, 6);
                        commands.addElement(command);
                        command = new Command("Delete All Saved Contacts",
                                Command.OK, 7);
                        commands.addElement(command);
                        command = new Command("Edit Contact", Command.OK, 8);
                        commands.addElement(command);
                    }
                    if (!item.modified || list.areChildrenLoaded(item)) {
                        command = new Command("Compose New",
                                Command.OK, 1);
                        commands.addElement(command);
                    }
                }
            }
            // Clear appears only while AppResources.updating is set and the search field holds
            // text.
            if (AppResources.updating && list.getText().length() != 0) {
            command = new Command("Clear", Command.BACK, 8);
            commands.addElement(command);
            }
            command = new Command("Back", Command.BACK, 9);
            commands.addElement(command);

            // Registering this screen as handler routes every chosen label back into
            // commandAction.
            setCommands(commands, this);
        }
    } //-- end updateCommands()


    /**
     * Sets the message being composed, handed on to the account screen when a contact is added.
     * 
     * @param message The message text.
     */
    public void setMessage(String message) {
        // The stored text is passed to setAccountReturnScreen when Add Contact is chosen in a
        // selecting mode, and reset() sets it back to null.
        this.message = message;
    }


    /**
     * Loads the contacts.
     */    
    public void loadContacts() {
        // A fresh vector is built on every load, starting at 50 slots and growing by 10.
        contacts = new Vector(50, 10);
        OrderedHashtable cache;
        cache = AppController.getContactsCache();
        if (!cache.isEmpty()) {
            fillList(cache, true);
        }
        // With contacts present, the empty message only shows when a search hides them all, hence
        // "found"; with none, "added".
        if (contacts.size() > 0) {
            list.setEmptyMessage("No contacts found.");
        } else {
            list.setEmptyMessage("No contacts added.");
        }
        list.rebuildVisibleItems(contacts);
        repaintScreen();
    } //-- end loadContacts()

    
    /**
     * Adds a contact to the list.
     */
    public void addContact(String pName, String pNumber, String pNoType) {
        // Returns without effect while contacts is null, that is before setMode has loaded the
        // list or after reset().
        if (contacts == null) {
            return;
        }
        
        ContactEntry entry;
        ContactItem item = null;
        ContactItem temp;
        ContactItem node;
        Vector children;
        int size;
        ContactItem child;
        int i;
        
        // The group is found by exact, case-sensitive name match; without one, a new expanded
        // group is appended at the end rather than in sorted position.
        for (i = 0, size = contacts.size(); i < size; i++) {
            temp = (ContactItem) contacts.elementAt(i);
            if (temp.sortKey.equals(pName)) {
                item = temp;
                break;
            }
        }
        if (item == null) {
            item = new ContactItem(pName,
                    ContactItem.groupType);
            item.markModified(true);
            item.expand();
            item.setBorderColor(0xffffff);
            contacts.addElement(item);
        }
        // The number type string is converted to the int type that drives the child's icon and
        // tag.
        entry = new ContactEntry(
                MunduSMS.getIntForNoType(pNoType), pNumber);
        AppController.getNoTypeString(entry.getNoType());

        child = new ContactItem(pNumber,
                ContactItem.childType);
        child.icon = MunduSMS.getImageForNoType(entry.getNoType());
        child.setTag(entry.getNoType());
        child.setBorderColor(0xffffff);
        item.addSorted(child);
        children = item.children;
        // A lone number is shown inside the group label, e.g. adding Ann with 111 gives the label
        // "Ann\n111"; adding 222 later turns the label back to "Ann" and clears dirty on both
        // children.
        if ((size = children.size()) == 1) {
            child.dirty = true;
            item.setLabel(pName + "\n" + pNumber);
        } else {
            item.setLabel(pName);
            for (i = 0; i < size; i++) {
                node = (ContactItem) children.elementAt(i);
                node.dirty = false;
            }
        }
        child.setGroup(item);        
        // The visible items are rebuilt from the full contact vector and the search text cleared,
        // so the new entry is not hidden by an earlier filter.
        list.rebuildVisibleItems(contacts);
        list.clearEditor();
        if (contacts.size() > 0) {
            list.setEmptyMessage("No contacts found.");
        } else {
            list.setEmptyMessage("No contacts added.");
        }
        updateCommands();
        // Brings this screen forward after adding, so the new contact is shown.
        AppController.instance.showScreen(this);
    }    
    
    /**
     * Fills the list with the contacts from the cache.
     * 
     * @param pCache The ordered hashtable.
     * @param pShowSelection Not used.
     */
    private void fillList(OrderedHashtable pCache, boolean pShowSelection) {
        // Walks the cache in its key order, building a group per name and a child per entry, and
        // restores check marks from the controller's saved recipients. Any exception stops the
        // walk and keeps the groups added so far.
        try {
            String name;
            String number;
            Enumeration e;
            ContactItem item;
            ContactItem child;
            Vector entries;
            ContactEntry entry;
            int i;
            int size;
            Image icon;
            boolean selected;
            
            e = pCache.keys();
            while (e.hasMoreElements()) {
                name = (String) e.nextElement();
                item = new ContactItem(name,
                        ContactItem.groupType);
                item.markModified(true);
                item.expand();
                item.setBorderColor(0xffffff);
                contacts.addElement(item);
                entries = (Vector) pCache.get(name);
                if ((size = entries.size()) > 0) {
                    for (i = 0; i < size; i++) {
                        entry = (ContactEntry) entries.elementAt(i);
                        AppController.getNoTypeString(entry.getNoType());
                        number = entry.getNumber();
                        icon = MunduSMS.getImageForNoType(entry.getNoType());
                        child = new ContactItem(number,
                                  ContactItem.childType);
                        child.setTag(entry.getNoType());
                        child.icon = icon;
                        item.addSorted(child);
                        child.setGroup(item);
                        // A number counts as selected when it is itself a key of the saved
                        // recipients, which is how selections of unnamed contacts are keyed in
                        // onInput.
                        selected = isSavedName(child.sortKey);
                        child.selected = selected;
                        child.setBorderColor(0xffffff);
                        // For a single-number contact, the group carries the check mark and its
                        // label shows the number; with several numbers, each child is checked only
                        // when that number is saved under this name.
                        if (size == 1) {
                            // set the parent as checked
                            if (isSavedName(item.sortKey)) {
                                item.selected = true;
                                addToSelection(item.sortKey, entry);
                            }
                            item.setLabel(name + "\n" + number);
                            child.dirty = true;
                        } else {
                            // check the number only if it is saved for this name
                            if (isSavedNumber(item.sortKey,
                                    child.sortKey)) {
                                child.selected = true;
                                addToSelection(item.sortKey, entry);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            
        }
    } //-- end fillList()
    
    /**
     * Adds the entry under the name unless an entry with the same number and type is already
     * there. Example: Ann holding [111/type 1] plus 111/type 2 gives two entries, while adding
     * 111/type 1 again changes nothing. A new name gets a one-entry vector.
     */
    private void addToSelection(String pName, ContactEntry pEntry) {
        Vector entries;
        ContactEntry tempEntry;
        int size;
        if (selection.containsKey(pName)) {
            entries = (Vector) selection.get(pName);
            boolean found = false;
            for (int i = (size = entries.size()) - 1; i >= 0; i--) {
                tempEntry = (ContactEntry) entries.elementAt(i);
                if (tempEntry.getNumber().equals(pEntry.getNumber())
                        && tempEntry.getNoType() == pEntry.getNoType()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                entries.addElement(pEntry);
            }
        } else {
            entries = new Vector(1, 1);
            entries.addElement(pEntry);
        }
        // The vector is put back in every case, which also registers a newly created one.
        selection.put(pName, entries);
    }

    /**
     * Returns true if the name of the contact is saved as a recipient.
     * @param pName The node name.
     * @return True if the name is found in the saved list.
     */
    private static boolean isSavedName(String pName) {
        // True only when the controller holds a saved recipient table that has this name as a key.
        if (AppController.instance.getSelectedRecipient() != null
                && AppController.instance.getSelectedRecipient().containsKey(pName)) {
            return true;
        }
        return false;
    } //-- end isSavedName()
    
    /**
     * Returns true if the number is saved as a recipient under the given name.
     * @param pName The node name.
     * @param pNumber The number to check.
     * @return True if the number is found in the saved list.
     */
    private static boolean isSavedNumber(String pName, String pNumber) {
        // Compares numbers only, ignoring the number type that addToSelection and onInput also
        // check.
        String number;
        Vector saved;
        int i, size;
        if (AppController.instance.getSelectedRecipient() != null
                && AppController.instance.getSelectedRecipient().containsKey(pName)) {
            saved = (Vector) AppController.instance.getSelectedRecipient().get(pName);
            size = saved.size();
            for (i = 0; i < size; i++) {
                number = ((ContactEntry) saved.elementAt(i)).getNumber();
                if (pNumber.equals(number)) {
                    return true;
                }                
            }
        }
        return false;
    } //-- end isSavedNumber()

    /**
     * Arrow keys refresh the menu for the newly focused item. In a selecting mode with the list
     * focused, the select key codes toggle the focused name or number in the selection; other keys
     * handle Back and Delete.
     */
    public void onInput (int key) {
        int action;
        Vector entries;
        ContactItem item;
        String name;
        ContactEntry entry;
        ContactEntry savedEntry;
        ContactItem parent;
        Vector children;
        ContactItem child;
        String selectedName;
        int i;
        
        action = AppController.mainCanvas.getGameAction(key);
        // Only negative key codes count as arrows here; the selection is not touched, only the
        // focus-dependent commands.
        if (((action == Canvas.UP) && (key < 0))
                || ((action == Canvas.DOWN) && (key < 0))) {
            updateCommands();
            return;
        }
        // anything other than a select key in a selecting mode
        if (((mode != 0) && (mode != 2)) || !list.isFocused()
                || ((key != -5) && (key != 13) && (key != selectKey) && (key != -20))) {
            if (key == -11) {
                commandAction((byte) 1, "Back", (byte) 0, null);
                return;
            }
            // Delete by key requires that no update is running, that canvas commands are off, that
            // contacts are kept locally and that the search field is empty, so the key still edits
            // the search text while typing.
            if ((key == -8 || key == 8) && !AppResources.updating
                    && !AppController.mainCanvas.commandsEnabled
                    && !AppResources.contactsEnabled && list.getText().length() == 0) { // delete
                commandAction((byte) 1, "Delete", (byte) 0, null);
            }
            return;
        }
        if (list.getSelectedItem() == null) {
            return;
        }
        item = list.getSelectedItem();
        // Only number items and groups with loaded children toggle; a collapsed group falls
        // through to refresh the menu.
        if (!item.modified || list.areChildrenLoaded(item)) {
            // Unselecting: the flag is cleared on the focused item, and for a group the first
            // child supplies the entry to remove.
            if (item.selected){ // name
                item.selected = false;
                if (!item.modified) {
                    parent = item.getGroup();
                    name = parent.sortKey;
                }// Single Entry Node
                else {
                    name = item.sortKey;
                    children = item.children;
                    child = (ContactItem) children.elementAt(0);
                    item = child;// Use the child to calculate the entry
                }// Multi-Entry Node
                entry = toEntry(item);
                // Unnamed contacts are keyed in the selection by their number, so the lookup uses
                // the number as name.
                if (name.equals("(Unnamed)")) {
                    name = entry.getNumber();
                }
                // Removes the first saved entry matching both type and number, and drops the name
                // once its vector is empty, so Done only sees names that still have numbers.
                for (Enumeration e = selection.keys(); e.hasMoreElements();) {
                    selectedName = (String) e.nextElement();
                    if (selectedName.equals(name)) {
                        entries = (Vector) selection.get(selectedName); // remove from selected names
                        for (i = 0; i < entries.size(); i++) {
                            savedEntry = (ContactEntry) entries.elementAt(i);
                            if (savedEntry.getNoType() == entry.getNoType() //Compare both numbers and types
                                    && savedEntry.getNumber().equals(entry.getNumber())) {// remove from selected numbers
                                entries.removeElementAt(i);
                                if (entries.isEmpty()) { // no numbers left, remove the name too
                                    selection.remove(selectedName);
                                }
                                break;
                            }
                        }
                    }
                }
            } else { //item selected isn't selected
                String number;
                // Selecting: a number item takes its group's name; a group item uses its first
                // child as the number and entry.
                if (!item.modified) { //Selecting a single Entry Node
                    number = item.sortKey;
                    parent = item.getGroup();
                    name = parent.sortKey;
                    entry = toEntry(item);
                } else {
                    name = item.sortKey;
                    children = item.children;
                    child = (ContactItem) children.elementAt(0);
                    number = child.sortKey;
                    entry = toEntry(child);
                }// Selecting a Multi-Entry Node
                // Only digits, with an optional leading '+', are accepted: "+919812345678" becomes
                // "919812345678" and parses, while "12-34" fails parsing, shows an alert and
                // leaves the item unselected.
                String digits = number;
                if (number.charAt(0)=='+'){//First char
                    digits = digits.substring(1);
                }
                try {Long.parseLong(digits);} catch(Exception ex){
                    AppController.instance.showAlert("Invalid number : "+number);
                    return;}
                item.selected = true;
                if (name.equals("(Unnamed)")) {
                    name = entry.getNumber();
                }
                // The entry is appended without the duplicate check that addToSelection performs.
                if (selection.containsKey(name)) { //Name has already been chosen.. add number to selection list
                    entries = (Vector) selection.get(name);
                } else {
                    entries = new Vector(1, 1);
                }
                entries.addElement(entry);
                selection.put(name, entries);
            }
        }
        // Refreshing the menu updates Select or Unselect and shows or hides Done for the changed
        // selection.
        updateCommands();
    } //-- end onInput()
    
    /**
     * Builds an entry from the item's number type and its trimmed sort key, which for a child item
     * is the number text.
     */
    private static ContactEntry toEntry(ContactItem pItem) {
        return new ContactEntry(pItem.getNoType(),
                pItem.sortKey.trim());
    } //-- end toEntry()

    /**
     * Only group names are tested, so a matching contact keeps all its numbers. A name matches
     * when it starts with the filter or has a word starting with it, case-insensitively: "jo"
     * matches "John Smith" and "Mary Jones" but not "Bjorn". An empty filter matches every name.
     */
    public void filterContacts(String pFilter) {        
        pFilter = pFilter.toLowerCase();
        int filterLength = pFilter.length();
        int size;
        Vector results = new Vector(1, 1);
        String name;
        ContactItem group;
        int i;
        for (i = 0, size = contacts.size(); i < size; i++) {
            group = (ContactItem) contacts.elementAt(i);
            name = group.sortKey;//Always check parent
            if ((filterLength <= name.length()) && ((name = name.toLowerCase())
                    .startsWith(pFilter) || (name.indexOf(" " + pFilter) != -1))) {
                results.addElement(group);
            }
        }
        // Any match replaces the list items and clears noMatch; the empty case rebuilds the menu
        // only on the first miss in a row, so it is not rebuilt for every key typed while nothing
        // matches.
        if(!results.isEmpty()){
            list.setItems(results);
            noMatch = false;
            list.resetScroll();
        }else{
            list.setItems(new Vector(1,1));
            list.resetScroll();
            if (!noMatch) {
                updateCommands();
                noMatch = true;
            }
        }
    }

    /**
     * Only the label is read; the other parameters are not used here.
     */
    public void commandAction(byte input, String label, byte index, Vector selectedKeys) {
        String name;
        int i;
        int size2;
        Vector data;
        ContactItem item;
        ContactItem parent;
        Vector children;
        ContactEntry entry;
        
        if (label.equals("Done")) {
            if ((mode == 0) || (mode == 2)) {
                // More than 100 entries, counted over every name's numbers by
                // StringUtil.countEntries, are refused with an alert, as is an empty selection.
                if (selection.isEmpty()) {
                    AppController.instance.showAlert("Please select contact to send SMS.");
                } else if (StringUtil.countEntries(selection) > 100) {
                    AppController.instance.showAlert("You can send sms to 100 contacts at a time.");
                } else {
                    AppController.instance.setRecipients(selection);
                    discardSelection();
                    // The picker is left only here, so contacts is null until setMode reloads it;
                    // on both alert paths it stays open with its contacts.
                    reset();
                }
            }
            return;
        }
        if (label.equals("Add Contact")) {
        	// Each mode opens its own account screen variant; the selecting modes also register
        	// the message and this screen for the return.
        	if (mode == 0) {
        	    AppController.instance.showAccountScreen(5, (Vector) null);
        	    AppController.instance.setAccountReturnScreen(message, this);
        	} else if (mode == 2) {
        	    AppController.instance.showAccountScreen(6, (Vector) null);
        	    AppController.instance.setAccountReturnScreen(message, this);
            } else if (mode == 1) {
        	    AppController.instance.showAccountScreen(4, (Vector) null);
        	}
        } else if (label.equals("Back")) {
            // Picker modes return to the recipients and drop the selection table, while manage
            // mode goes to the main menu and only empties it; reset() then runs in all modes.
            if (mode == 0) {
                AppController.instance.showRecipients();
                discardSelection();
            } else if (mode == 1) {
                AppController.instance.showMainMenu();
                clearSelected();
            } else if (mode == 2) {
                AppController.instance.showRecipients();
                discardSelection();
            }
            reset();
        }
        else if(label.equals("Refresh Contacts")) {
            // Clears the search text and the selection before asking the controller to reload
            // contacts through event 13.
            list.setText("");
            selection.clear();
            AppController.instance.postEvent((byte) 13,
                    (Object[]) null);
            updateCommands();
        } else if (label.equals("Add Symbol")) {
            // Add Symbol
            AppController.mainCanvas.showTextInput(
                    AppController.mainCanvas.specialChars, 1);
        } else if (label.equals("Delete")) {
            if ((item = list.getSelectedItem()) != null) {
                // When nothing is selected, the focused contact is queued: a group queues all its
                // numbers, a number queues just itself under its group name. An existing selection
                // is kept as it is, and the dialog is shown either way.
                if (selection.isEmpty()) {
                    // Add the selected item and all children to the selection
                    if (item.modified) {
                        name = item.sortKey;
                        children = item.children;
                        size2 = children.size();
                        data = new Vector(1, 1);
                        for (i = 0; i < size2; i++) {
                            entry = toEntry((ContactItem) children.elementAt(i));
                            data.addElement(entry);
                        }
                        selection.put(name, data);
                    } else {
                        name = item.getGroup().sortKey;
                        entry = toEntry(item);
                        data = new Vector(1, 1);
                        data.addElement(entry);
                        selection.put(name, data);
                    }
                }
                AppController.instance.showDialog((byte) 15,
                        (Object) null, (Vector) null);
            }
            repaintScreen();
        } else if (label.equals("Delete All Saved Contacts")) {
            AppController.instance.showDialog((byte) 9,
                    (Object) null, (Vector) null);
        } else if (label.equals("Edit Contact")) {
            // The edit payload is the contact name followed by every number of its group, whether
            // a group or one of its numbers has focus.
            ContactItem c = list.getSelectedItem();
            Vector selectedContact;
            selectedContact = new Vector();
            if (c.modified) {
                children = c.children;
                selectedContact.addElement(c.sortKey);
            } else {
                parent = c.getGroup();
                children = parent.children;
                selectedContact.addElement(c.getGroup().sortKey);
            }
            for (int j = 0; j < children.size(); j++) {
                ContactItem child = (ContactItem) children.elementAt(j);
                selectedContact.addElement(child.sortKey);
            }
            AppController.instance.postEvent((byte) 9, 
                new Object[]{
                    new Integer(9), selectedContact, null
                });
        } else if (label.equals("Compose New")) {
            // compose is selected
            final String separator = Separators.separator;
            // The recipient string joins name, number type and number with the separator, e.g.
            // Ann, type 2 and 111 give "Ann" + separator + "2" + separator + "111"; a group uses
            // its first number.
            item = list.getSelectedItem();
            if (!item.modified) {
                name = item.getGroup().sortKey;
                entry = toEntry(item);
            } else {
                name = item.sortKey;
                children = item.children;
                entry = toEntry((ContactItem) children
                        .elementAt(0));
            }
            AppController.instance.postEvent((byte) 5, new Object[] {
                    new Integer(6), "",
                    name + separator + entry.getNoType() + separator + entry.getNumber(),
                    "", new Integer(0) });
            clearSelected();
        } else if (label.equals("Expand")) {
            // Expand and Collapse both toggle the focused group, then refresh the menu since the
            // label depends on its state.
            SearchField.toggleExpanded(list.getSelectedItem());
            repaintScreen();
            updateCommands();
        } else if (label.equals("Collapse")) {
            SearchField.toggleExpanded(list.getSelectedItem());
            repaintScreen();
            updateCommands();
        } else if (label.equals("Clear")) {
            // Clear sends key -8 to the list; Select and Unselect both send -5, so the outcome
            // depends on the item's current selected flag.
            list.handleKeyPressed(-8);
            repaintScreen();
        } else if (label.equals("Select")) {
            list.handleKeyPressed(-5);
            repaintScreen();
        } else if (label.equals("Unselect")) {
            list.handleKeyPressed(-5);
            repaintScreen();
        }
    } //-- end commandAction()
    
    /**
     * Passes the selected entries to the controller for deletion.
     */
    public void persistSelection() {
        // Hands the whole selection table to the controller, so it should hold exactly what Delete
        // queued.
        AppController.instance.deleteContacts(selection);
    } //-- end persistSelection()
    
    /**
     * Returns the current mode.
     * 
     * @return The mode.
     */
    public byte getMode() {
        return mode;
    } //-- end getMode()
    
    /**
     * Releases the contact list and the title.
     */
    public void reset() {
    	// The selection is left untouched; with contacts null, addContact ignores calls until
    	// setMode reloads the list.
    	contacts = null;
    	message = null;
    	noMatch = false;
    } //-- end reset()
    
    /**
     * Clears and drops the selection list.
     */
    public void discardSelection() {
        // Setting the table to null makes the next setMode create a new one; updateCommands and
        // removeContact check for null.
        if (selection != null) {
            selection.clear();
            selection = null;
        }
    } //-- end discardSelection()
    
    /**
     * Clears the selection list.
     */
    public void clearSelected() {
        // Empties the table but keeps the object, so onInput and Delete can go on adding to it
        // without a new setMode.
        if (selection != null) {
            selection.clear();
        }
    } //-- end clearSelected()

} //-- end ContactPickerScreen{}
