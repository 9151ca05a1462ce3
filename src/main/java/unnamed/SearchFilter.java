/*
 * Filters the SMS list screen each time the search text changes. It keeps entries whose text
 * matches the trimmed query at the start of a word and hands them to setItems, then resets
 * scrolling and repaints. Which fields are tested depends on the screen's mode and sort order,
 * read through static SmsListScreen accessors. In grouped views each child message is also
 * flagged. When isListEnabled reports true, no filtering happens and only the commands are
 * refreshed.
 */
package unnamed;

import java.util.Vector;

/**
 * Narrows the SMS list as the user types. Each change filters again from allItems, so a new query is
 * never applied on top of the previous result.
 */
final class SearchFilter extends SearchField {
    /**
     * Screen whose search text, mode, sort order and busy flag both drive and receive each
     * filtering pass.
     */
    private final SmsListScreen screen;

    /**
     * A match means the text starts with the query or contains a space followed by it; e.g. query
     * "an" matches "hi anna" through " an" but not "banana". An empty query matches every entry,
     * since every string starts with "".
     */
    @Override
    public final void onChange(String searchText) {
        // The text is stored trimmed, so surrounding spaces never affect matching; the query is
        // read back from the screen below.
        SmsListScreen.setSearchText(this.screen, searchText.trim());
        if (!SmsListScreen.isListEnabled(this.screen)) {
            String search = SmsListScreen.getSearchText(this.screen);
            // Both the query and every tested text are lowercased, so the match ignores case.
            String searchLower = search.toLowerCase();
            filtered = this.copyVector(allItems);

            int count = filtered.size();
            Vector<ContactItem> tempResults = new Vector<ContactItem>();
            if (count != 0) {
                for (int i = 0; i < count; i++) {
                    ContactItem item = (ContactItem) filtered.elementAt(i);

                    // по входящим
                    if (SmsListScreen.getMode(this.screen) == 0) {

                        // группировка по сообщении
                        if (SmsListScreen.getSortOrder(this.screen) == 1) {
                            // Each entry's tag here is a single Message, matched on either its
                            // sender or its text.
                            Message message = (Message) item.tag;
                            String sender = message.getSender();
                            sender = sender.toLowerCase();
                            String label2 = message.getText();
                            label2 = label2.toLowerCase();
                            if (sender.startsWith(searchLower)
                                || sender.indexOf(" " + searchLower) != -1
                                || label2.startsWith(searchLower)
                                || label2.indexOf(" " + searchLower) != -1) {
                                tempResults.addElement(item);
                            }
                        } else if (SmsListScreen.getSortOrder(this.screen) == 2) {
                            // Entries here are groups. If the group label matches, the whole group
                            // is kept. Otherwise each child message is tested, and the group is
                            // kept, collapsed, when at least one child matches.
                            boolean found = false;
                            String label;
                            label = item.label.toLowerCase();
                            if (label.startsWith(searchLower)
                                || label.indexOf(" " + searchLower) != -1) {
                                found = true;
                            } else {
                                Vector children;
                                int size = (children = item.children).size();
                                boolean isAdded = false;
                                for (int i2 = 0; i2 < size; i2++) {
                                    ContactItem child = (ContactItem) children.elementAt(i2);
                                    Message message = (Message) child.tag;
                                    String label2 = message.getText();
                                    label2 = label2.toLowerCase();
                                    // Non-matching children get dirty set and matching ones have
                                    // it cleared; an empty query clears it on every child.
                                    if ((!searchLower.equals("")
                                        && !label2.startsWith(searchLower))
                                        && label2.indexOf(" " + searchLower) == -1) {
                                        child.dirty = true;
                                    } else {
                                        child.dirty = false;
                                        isAdded = true;
                                    }
                                }
                                if (isAdded) {
                                    item.collapsed = true;
                                    item.icon = VContainer.collapsedIcon;
                                    tempResults.addElement(item);
                                }
                            }
                            // A label match clears dirty on every child, so no flag set by an
                            // earlier query stays.
                            if (found) {
                                int size = item.children.size();
                                for (int j = 0; j < size; j++) {
                                    ContactItem contactItem = (ContactItem)item.children.elementAt(j);
                                    contactItem.dirty = false;
                                }
                                tempResults.addElement(item);
                            }
                        }
                        // по исходящим
                    } else if (SmsListScreen.getMode(this.screen) == 2) {
                        // Outgoing entries in this order are matched on message text only, never
                        // on the sender.
                        if (SmsListScreen.getSortOrder(this.screen) == 1) {
                            Message message = (Message) item.tag;
                            String label2 = message.getText();
                            label2 = label2.toLowerCase();
                            if ((label2.startsWith(searchLower)
                                || label2.indexOf(" " + searchLower) != -1) ) {
                                tempResults.addElement(item);
                            }
                        } else if (SmsListScreen.getSortOrder(this.screen) == 2) {
                            // Same child test as the incoming grouped view, but the group label is
                            // never checked, so a group is kept only through its messages.
                            boolean isAdded = false;
                            Vector children;
                            int size = (children = item.children).size();
                            for (int i2 = 0; i2 < size; i2++) {
                                ContactItem child = (ContactItem) children.elementAt(i2);
                                Message message = (Message) child.tag;
                                String label2 = message.getText();
                                label2 = label2.toLowerCase();
                                if ((!searchLower.equals("")
                                    && !label2.startsWith(searchLower))
                                    && label2.indexOf(" " + searchLower) == -1) {
                                    child.dirty = true;
                                } else {
                                    child.dirty = false;
                                    isAdded = true;
                                }
                            }
                            if (isAdded) {
                                item.collapsed = true;
                                tempResults.addElement(item);
                            }
                        }
                        //по группам
                    } else if (SmsListScreen.getMode(this.screen) == 1) {
                        // In group mode only the entry's own label is tested.
                        boolean isMatch;
                        String label = item.label;
                        label = label.toLowerCase();
                        if (label.startsWith(searchLower) || label.toLowerCase().indexOf(" " + searchLower) != -1) {
                            isMatch = true;
                        } else {
                            isMatch = false;
                        }
                        if (isMatch) {
                            tempResults.addElement(item);
                        }
                    }
                }
            }

            count = tempResults.size();
            setItems(tempResults);
            resetScroll();
            this.screen.repaintScreen();
            // An empty result sets busy and a non-empty one clears it. Commands are refreshed
            // after every pass except when the result is empty and busy was already set.
            if (tempResults.size() == 0 && !SmsListScreen.isBusy(this.screen)) {
                SmsListScreen.setBusy(this.screen, true);
                this.screen.updateCommands();
            } else if (tempResults.size() != 0) {
                SmsListScreen.setBusy(this.screen, false);
                if (!SmsListScreen.isBusy(this.screen)) {
                    this.screen.updateCommands();
                }
            } else if (!SmsListScreen.isBusy(this.screen)) {
                this.screen.updateCommands();
            }
        } else {
            this.screen.updateCommands();
        }

    }

    /**
     * Keeps the screen for the accessor calls in onChange.
     */
    SearchFilter(SmsListScreen smsListScreen, FormCanvas formCanvas, boolean filtering) {
        super(formCanvas, true);
        this.screen = smsListScreen;
    }
}
