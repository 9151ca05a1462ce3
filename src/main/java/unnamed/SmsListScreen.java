/*
 * Shows SMS history or drafts in one filterable tree and rebuilds the soft-key menu after each
 * change of state. load picks one of three modes. Sent and search modes build items from the SMS
 * cache, either as a flat list of message items or as contact groups whose children are messages.
 * Drafts mode builds one item per cached draft string. Keys and menu commands reach onInput and
 * commandAction, which flip each item's selected flag; collectMarked then gathers the marked items
 * for the controller's delete calls. updateCommands has to run after any such change, because the
 * menu depends on mode, sortOrder, markMode and the selection flags.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import retail.com.geodesic.controller.AppController;
import retail.com.geodesic.controller.MunduSMS;

/**
 * The container's only child is the tree, which resetTree clears and adds again; group items are
 * those with modified set, and every other item is a single message or draft.
 */
public final class SmsListScreen extends VContainer implements CommandHandler {

	// 1 = flat list by date, 2 = grouped by contact, 3 = drafts
	private byte sortOrder;

	/**
	 * The controller's drafts cache; loadDrafts reads each element as a String.
	 */
	private DraftList drafts;

	/**
	 * Maps sender + delimiter + number to a Vector of marked Message objects, filled by
	 * collectItem; in sent or search mode a non-empty map hides Open, Forward and Resend.
	 */
	private Hashtable messagesByContact;

	/**
	 * Items gathered by collectMarked; removeMarked takes them out of messageItems and then
	 * empties this vector.
	 */
	private Vector selectedItems;

	/**
	 * Sort preference set by the two sort commands; load reads it only when no flat or grouped
	 * list is built yet (sortOrder not 1 or 2), and in search mode.
	 */
	private boolean sortByContact;

	/**
	 * Header "To: sender(number)" that Open builds and sends with the message text.
	 */
	private String toLabel;

	/**
	 * Handed to tree.setFiltering at the end of load, which clears it on entry; isListEnabled
	 * exposes it.
	 */
	private boolean listEnabled;

	/**
	 * Longest run of message text that formatLabel keeps before cutting it off, worked out once
	 * from the font in the constructor.
	 */
	private int previewLength;

	/**
	 * While set, the select key toggles an item's mark instead of opening it; updateCommands
	 * clears it once nothing is marked and the search text is empty.
	 */
	private boolean markMode;

	/**
	 * Written only through setSearchText; a null or empty value lets updateCommands leave mark
	 * mode.
	 */
	private String searchText;

	/**
	 * Root items of the tree in sent or search mode: single message items when sortOrder is 1,
	 * contact groups with message children when it is 2.
	 */
	private Vector messageItems;

	// 0 = sent, 1 = drafts, 2 = search
	private int mode;

	/**
	 * One item per draft, labelled with the draft text itself; sendSelectedDrafts goes back to the
	 * main menu when it ends up empty.
	 */
	private Vector draftItems;

	/**
	 * Draft texts collected for deletion; created on the first load of drafts mode and emptied by
	 * load(1) and resetSelection.
	 */
	private Vector markedDrafts;

	/**
	 * Cleared by resetSelection; otherwise read and written only through isBusy and setBusy.
	 */
	private boolean busy;

	/**
	 * Filterable tree view, built as a SearchFilter that gets this screen as its owner.
	 */
	private SearchField tree;

	/**
	 * mode and sortOrder start at -1, so the first load in sent mode takes the branch that builds
	 * a fresh list.
	 */
	public SmsListScreen() {
		mode = -1;
		sortOrder = -1;
		selectedItems = new Vector(1, 1);
		listEnabled = true;
		markMode = false;
		busy = false;

		// The tree sits just below the canvas content top and fills the rest of the height, one
		// pixel narrower than the canvas.
		tree = new SearchFilter(this, AppController.mainCanvas, true);

		tree.setPosition(0, AppController.mainCanvas.getContentTop());
		tree.setHeight(FormCanvas.height - AppController.mainCanvas.getContentTop());
		tree.setWidth(FormCanvas.width - 1);
		int maxWidth = getWidth();
		int charWidth = FormCanvas.defaultFont.stringWidth("a");
		// Example: a width of 240, an icon 16 wide and 'a' 6 wide give (240 - 16 - 4) / 6 - 13 =
		// 36 - 13 = 23 characters.
		previewLength = (maxWidth - AppResources.iconPending.getWidth() - 4) / charWidth - 13;
		commands = new Vector();
	}

	/**
	 * single means msgs holds only new messages to put on top of an existing flat list; msgs is
	 * read only when single is true and sortOrder is already 1. When single is false and a flat or
	 * grouped list exists, that list is kept as it is.
	 */
	public final void load(int mode, boolean single, Vector msgs) {
		this.mode = mode;
		listEnabled = false;
		tree.setFiltering(false);
		markMode = false;
		tree.setEmptyMessage("No Messages");
		// Only drafts mode is handled here; a mode other than 0, 1 or 2 skips every step up to the
		// shared tail.
		if (this.mode != 0 && this.mode != 2) {
			if (this.mode == 1) {
				//load the Drafts
				if (markedDrafts == null)
					markedDrafts = new Vector(1, 1);
				else
					markedDrafts.removeAllElements();
				// A sortOrder of 3 makes the flat and grouped branches of refreshIcons, renameItem
				// and removeMarked do nothing.
				sortOrder = 3;
				setTitleAndIcon("Drafts", AppResources.iconLogo, defaultAlignment);
				tree.setHint("Search Messages");
				loadDrafts();
				resetTree();
				refresh2();
			}
		} else {
			// Search mode always rebuilds from the cache, and the builders set sortOrder to 1 or
			// 2, so the not-single branch below never rebuilds the list again.
			if (this.mode == 2) {
				setTitleAndIcon("Search", AppResources.iconLogo, defaultAlignment);
				if (sortByContact)
					buildContactGroups();
				else
					buildFlatItems();
				tree.setHint("Search");
			} else {
				setTitleAndIcon("Sent SMS", AppResources.iconLogo, defaultAlignment);
				tree.setHint("Search");
			}
			// Cleared so that marks collected on an earlier visit cannot carry into this one.
			if (messagesByContact == null)
				messagesByContact = new Hashtable();
			else
				messagesByContact.clear();
			if (single) {
				// When the current list is not flat, a whole flat list is rebuilt and the contact
				// preference is dropped instead of merging the new messages.
				if (sortOrder != 1) {
					buildFlatItems();
					sortByContact = false;
				} else {
					// addMessageItems puts each message at index 0, so new messages show at the
					// top without a re-sort; messageItems must already exist here.
					addMessageItems(msgs);
					tree.setItems(messageItems);
				}
			} else if (sortOrder != 2 && sortOrder != 1) {
				if (sortByContact) {
					sortOrder = 2;
					if (messageItems == null)
						buildContactGroups();
					else
						tree.setItems(messageItems);
				} else {
					sortOrder = 1;
					if (messageItems == null)
						buildFlatItems();
					else
						tree.setItems(messageItems);
				}
			}
			// Order matters: the visible rows are rebuilt from messageItems before the search
			// editor is cleared and the tree is added back to the container.
			tree.setFiltering(listEnabled);
			tree.rebuildVisibleItems(messageItems);
			tree.clearEditor();
			resetTree();
			refresh2();
		}
		// Runs for every mode, so each load starts with no item marked.
		tree.setFiltering(listEnabled);
		setAllMarked(false);
	}

	public final int currentMode() {
		return mode;
	}

	/**
	 * The menu is rebuilt before the repaint so the soft keys drawn match the current state.
	 */
	public final void refresh2() {
		updateCommands();
		repaintScreen();
	}

	/**
	 * Any exception from clearing or adding is swallowed, and the container stays as it was at
	 * that point.
	 */
	private void resetTree() {
		try {
			clearItems();
			tree.setPosition(0, AppController.mainCanvas.getContentTop());
			addItem(tree);
		} catch (Exception ex) {
		}
	}

	/**
	 * Locks FormCanvas.instance so the menu is not rebuilt while other code holding the same lock
	 * is running. Two passes over the roots set noneSelected and allSelected. A group is judged by
	 * its children and a leaf by its own flag; a break inside a group's children loop leaves only
	 * that inner loop. Example: one group whose children are [marked, unmarked] gives noneSelected
	 * false and allSelected false.
	 */
	public final void updateCommands() {
		synchronized (FormCanvas.instance) {
			removePageCommands();
			commands.removeAllElements();
			boolean noneSelected = true;
			boolean allSelected = true;
			Vector roots = tree.getItems();
			ContactItem item = null;
			int count = roots.size();
			for (int n = 0; n < count; n++) {
				item = (ContactItem) roots.elementAt(n);
				if (item.modified) {
					Vector children = item.children;
					int size2 = children.size();
					for (int n2 = 0; n2 < size2; n2++) {
						ContactItem child = (ContactItem) children.elementAt(n2);
						if (child.selected) {
							noneSelected = false;
							break;
						}
					}
				} else
				if (item.selected) {
					noneSelected = false;
					break;
				}
			}
			// Mark mode ends by itself once the last mark is removed, unless a search is active.
			if (noneSelected && (searchText == null || searchText.equals("")))
				markMode = false;
			roots = tree.getItems();
			count = roots.size();
			for (int n = 0; n < count; n++) {
				item = (ContactItem) roots.elementAt(n);
				if (item.modified) {
					Vector children = item.children;
					int size2 = children.size();
					for (int n2 = 0; n2 < size2; n2++) {
						ContactItem child = (ContactItem) children.elementAt(n2);
						if (!child.selected) {
							allSelected = false;
							break;
						}
					}
				} else
				if (!item.selected) {
					allSelected = false;
					break;
				}
			}
			// Drafts menu.
			if (mode == 1) {
				if (tree.getItems() != null && !tree.getItems().isEmpty()) {
					ContactItem selectedItem = tree.getSelectedItem();
					Command open = new Command("Open", Command.OK, 0);
					Command forward = new Command("Forward", Command.OK, 1);
					Command addSymbol = new Command("Add Symbol", Command.OK, 2);
					Command delete = new Command("Delete", Command.OK, 3);
					Command deleteAll = new Command("Delete All", Command.OK, 4);
					// Expand or Collapse is offered only when the focused row is a group.
					if (tree.getSelectedItem() != null) {
						if (tree.getSelectedItem().modified) {
							if (tree.getSelectedItem().isCollapsed()) {
								Command expand = new Command("Expand", Command.OK, 0);
								commands.addElement(expand);
							} else {
								Command collapse = new Command("Collapse", Command.OK, 0);
								commands.addElement(collapse);
							}
						}
					}
					// Open and Forward act on the focused draft, so they appear only when nothing
					// is marked and no drafts are collected.
					if (noneSelected && markedDrafts.size() == 0) {
						commands.addElement(open);
						commands.addElement(forward);
					}
					commands.addElement(addSymbol);
					commands.addElement(delete);
					commands.addElement(deleteAll);
					if (markMode) {
						if (selectedItem.selected) {
							Command unmark = new Command("Unmark Item", Command.OK, 5);
							commands.addElement(unmark);
						} else {
							Command mark = new Command("Mark Item", Command.OK, 5);
							commands.addElement(mark);
						}
						if (!allSelected) {
							Command markAll = new Command("Mark All", Command.OK, 6);
							commands.addElement(markAll);
						}
						if (!noneSelected) {
							Command unmarkAll = new Command("Unmark All", Command.OK, 7);
							commands.addElement(unmarkAll);
						}
					} else {
						Command mark = new Command("Mark Item", Command.OK, 5);
						commands.addElement(mark);
						Command markAll = new Command("Mark All", Command.OK, 6);
						commands.addElement(markAll);
					}
					// Clear appears only while AppResources.updating is set and the editor holds
					// text.
					if (AppResources.updating && tree.getText().length() != 0) {
						Command clear = new Command("Clear", Command.BACK, 7);
						commands.addElement(clear);
					}
					Command back = new Command("Back", Command.BACK, 8);
					commands.addElement(back);
				} else {
					Command addSymbol = new Command("Add Symbol", Command.OK, 0);
					Command back = new Command("Back", Command.BACK, 1);
					commands.addElement(addSymbol);
					if (AppResources.updating && tree.getText().length() != 0) {
						Command clear = new Command("Clear", Command.BACK, 1);
						commands.addElement(clear);
					}
					commands.addElement(back);
				}
			} else if (mode == 0 || mode == 2) {
				if (tree.getItems() != null && !tree.getItems().isEmpty()) {
					ContactItem focused = tree.getSelectedItem();
					if (focused != null && focused.modified) {
						if (focused.isCollapsed()) {
							Command expand = new Command("Expand", Command.OK, 0);
							commands.addElement(expand);
						} else {
							Command collapse = new Command("Collapse", Command.OK, 0);
							commands.addElement(collapse);
						}
					}
					// Open, Forward and Resend need a focused message item and no marks; Resend is
					// added only for type 1, the type that gets iconFailed.
					if (focused != null && !focused.modified) {
						Command open = new Command("Open", Command.OK, 0);
						Command forward = new Command("Forward", Command.OK, 1);
						if (noneSelected && messagesByContact.size() == 0) {
							commands.addElement(open);
							commands.addElement(forward);
						}
						Message msg = (Message) focused.tag;
						if (noneSelected && messagesByContact.size() == 0 && msg.getType() == 1) {
							Command resend = new Command("Resend", Command.OK, 1);
							commands.addElement(resend);
						}
					}
					// The sort command offers the other order: a grouped list offers date, a flat
					// list offers contact name.
					Command sort = null;
					if (sortOrder == 2)
						sort = new Command("Sort by Date and Time", Command.OK, 2);
					else
					if (sortOrder == 1)
						sort = new Command("Sort by Contact Name", Command.OK, 2);
					Command addSymbol = new Command("Add Symbol", Command.OK, 3);
					Command delete = new Command("Delete", Command.OK, 4);
					Command deleteAll = new Command("Delete All", Command.OK, 5);
					Command back = new Command("Back", Command.BACK, 9);
					commands.addElement(sort);
					commands.addElement(addSymbol);
					commands.addElement(delete);
					commands.addElement(deleteAll);
					// A focused message gets single-item and all-items marking; a focused group
					// gets only Mark All and Unmark All.
					if (focused != null && !focused.modified) {
						if (markMode) {
							if (focused.selected) {
								Command unmark = new Command("Unmark Item", Command.OK, 6);
								commands.addElement(unmark);
							} else {
								Command mark = new Command("Mark Item", Command.OK, 6);
								commands.addElement(mark);
							}
							if (!allSelected) {
								Command markAll = new Command("Mark All", Command.OK, 6);
								commands.addElement(markAll);
							}
							if (!noneSelected) {
								Command unmarkAll = new Command("Unmark All", Command.OK, 7);
								commands.addElement(unmarkAll);
							}
						} else {
							Command mark = new Command("Mark Item", Command.OK, 6);
							commands.addElement(mark);
							Command markAll = new Command("Mark All", Command.OK, 6);
							commands.addElement(markAll);
						}
					} else if (focused != null && focused.modified) {
						if (!allSelected) {
							Command markAll = new Command("Mark All", Command.OK, 6);
							commands.addElement(markAll);
						}
						if (markMode) {
							Command unmarkAll = new Command("Unmark All", Command.OK, 7);
							commands.addElement(unmarkAll);
						}
					}
					if (AppResources.updating && tree.getText().length() != 0) {
						Command clear = new Command("Clear", Command.BACK, 8);
						commands.addElement(clear);
					}
					commands.addElement(back);
				} else {
					Command addSymbol = new Command("Add Symbol", Command.OK, 0);
					Command back = new Command("Back", Command.BACK, 1);
					commands.addElement(addSymbol);
					if (AppResources.updating && tree.getText().length() != 0) {
						Command clear = new Command("Clear", Command.BACK, 1);
						commands.addElement(clear);
					}
					commands.addElement(back);
				}
			}
			// This screen is registered as the handler for every command in the list.
			setCommands(commands, this);
		}
	}

	/**
	 * Makes one expanded group per cache key, labelled "name (number)" from the two parts of the
	 * key split on the delimiter, so each key must contain the delimiter. Children show a text
	 * preview with the date and an icon for message type 0, 1 or 2. Children are sorted with
	 * NameSortComparator. Groups keep the order in which the keys are enumerated, and groups with
	 * no children are left out.
	 */
	private void buildContactGroups() {
		OrderedHashtable messages = AppController.getSMSCache();
		Enumeration keys = messages.keys();
		messageItems = new Vector(messages.size());
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String parts[] = StringUtil.split(key, Separators.delimiter);
			ContactItem group = new ContactItem(parts[0] + " " + "(" + parts[1] + ")");
			group.markModified(true);
			group.expand();
			group.setBorderColor(0xffffff);
			Vector msgs = (Vector) messages.get(key);
			int count = msgs.size();
			for (int i = 0; i < count; i++) {
				Message msg = (Message) msgs.elementAt(i);
				ContactItem child = new ContactItem(formatLabel(msg.getText(), msg.getDate()), ContactItem.itemAlignment);
				child.setTag(msg);
				child.invalidated = true;
				child.setBorderColor(0xffffff);
				if (msg.getType() == 0)
					child.icon = AppResources.iconDelivered;
				else if (msg.getType() == 1)
					child.icon = AppResources.iconFailed;
				else if (msg.getType() == 2)
					child.icon = AppResources.iconPending;
				// The parent link is set before addSorted adds the child to the group.
				child.setParent(group);
				group.addSorted(child);
			}
			applyAscending(group.children);
			if (group.children.size() != 0)
				messageItems.addElement(group);
		}
		sortOrder = 2;
		tree.setItems(messageItems);
	}

	/**
	 * Adds every cached message as a single item, then sorts the whole list once with
	 * ValueSortComparator before setting sortOrder to 1.
	 */
	private void buildFlatItems() {
		OrderedHashtable messages = AppController.getSMSCache();
		Enumeration keys = messages.keys();
		messageItems = new Vector(messages.size());
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			Vector msgs = (Vector) messages.get(key);
			addMessageItems(msgs);
		}
		applyDescending(messageItems);
		sortOrder = 1;
		tree.setItems(messageItems);
	}

	/**
	 * Each item is first built from a combined string, then its label is set to the sender and its
	 * subtitle to the preview. Inserting at index 0 reverses the input: msgs [a, b, c] leaves c,
	 * b, a at the front of messageItems.
	 */
	private void addMessageItems(Vector msgs) {
		int count = msgs.size();
		for (int i = 0; i < count; i++) {
			Message msg = (Message) msgs.elementAt(i);
			ContactItem item = new ContactItem(msg.getSender() +
					" \n" + msg.getText() +
					" " + StringUtil.currentTime() );
			item.setTag(msg);
			item.setLabel(msg.getSender());
			item.setSubtitle(formatLabel(msg.getText(), msg.getDate()));
			item.invalidated = true;
			item.setBorderColor(0xffffff);
			item.alignment = ContactItem.itemAlignment;
			if (msg.getType() == 0)
				item.icon = AppResources.iconDelivered;
			else if (msg.getType() == 1)
				item.icon = AppResources.iconFailed;
			else if (msg.getType() == 2)
				item.icon = AppResources.iconPending;
			messageItems.insertElementAt(item, 0);
		}
	}

	/**
	 * Finds each message by reference (==), not by content, and sets the icon again from its
	 * current type. In grouped order it searches every group's children. Once the menu is
	 * refreshed, the caller's vector is emptied. With sortOrder 3 only the menu and screen are
	 * refreshed.
	 */
	public final void refreshIcons(Vector msgs) {
		if (sortOrder == 1) {
			int count = messageItems.size();
			for (int i = 0, size2 = msgs.size(); i < size2; i++) {
				Message msg = (Message) msgs.elementAt(i);
				for (int n = 0; n < count; n++) {
					ContactItem item = (ContactItem) messageItems.elementAt(n);
					Message tagged = (Message) item.tag;
					if (tagged == msg) {
						if (tagged.getType() == 0)
							item.icon = AppResources.iconDelivered;
						else if (tagged.getType() == 1)
							item.icon = AppResources.iconFailed;
						else if (tagged.getType() == 2)
							item.icon = AppResources.iconPending;
						break;
					}
				}
			}
		} else if (sortOrder == 2) {
			int count = messageItems.size();
			for (int i = 0, size2 = msgs.size(); i < size2; i++) {
				Message msg = (Message) msgs.elementAt(i);
				for (int n = 0; n < count; n++) {
					ContactItem group = (ContactItem) messageItems.elementAt(n);
					Vector children = group.children;
					for (int j = 0, chsize = children.size(); j < chsize; j++) {
						ContactItem child = (ContactItem) children.elementAt(j);
						Message tagged = (Message) child.tag;
						if (tagged == msg) {
							if (tagged.getType() == 0)
								child.icon = AppResources.iconDelivered;
							else if (tagged.getType() == 1)
								child.icon = AppResources.iconFailed;
							else if (tagged.getType() == 2)
								child.icon = AppResources.iconPending;
							break;
						}
					}
				}
			}
		}
		updateCommands();
		repaintScreen();
		msgs.removeAllElements();
	}

	/**
	 * The draft text is the item label, which is why Open, Forward and collectItem read item.label
	 * in drafts mode.
	 */
	private void loadDrafts() {
		drafts = AppController.getDraftsCache();
		int count = drafts.size();
		draftItems = new Vector(1, 1);
		for (int i = 0; i < count; i++) {
			String draft = (String) drafts.elementAt(i);
			ContactItem item = new ContactItem(draft);
			item.setBorderColor(0xffffff);
			item.icon = AppResources.iconDraft;
			item.alignment = ContactItem.itemAlignment;
			draftItems.addElement(item);
		}
		// Visible rows are rebuilt from draftItems; the tree's root vector itself is not replaced
		// here.
		tree.rebuildVisibleItems(draftItems);
		tree.clearEditor();
	}

	public final void onInput(final int keyCode) {
		AppController.mainCanvas.getGameAction(keyCode);
		// Codes -1 and -2 reach only the menu refresh at the end; every other code returns early
		// and refreshes the menu only inside the select branch.
		if (keyCode != -1 && keyCode != -2) {
			// Select-type keys on a focused tree: a group row is ignored, and a message row is
			// toggled in mark mode or opened otherwise.
			if (tree.isFocused() && (keyCode == -5 ||
					keyCode == 13 ||
					keyCode == selectKey ||
					keyCode == -20)) {
				if (tree.getSelectedItem() == null) {
					return;
				}
				ContactItem item = tree.getSelectedItem();
				if (!item.modified) {
					if (markMode) {
						if (item.selected)
							item.selected = false;
						else
							item.selected = true;
					} else
						commandAction((byte) 1, "Open", (byte) 0, null);
				}
				updateCommands();
				return;
			}
			// Code -11 acts like the Back command.
			if (keyCode == -11) {
				commandAction((byte) 1, "Back", (byte) 0, null);
				return;
			}
			// Codes 8 and -8 send Delete only when not updating, when canvas commands are disabled
			// and when the editor's last text is empty.
			if ((keyCode == -8 || keyCode == 8)
					&& !AppResources.updating && !AppController.mainCanvas.commandsEnabled
					&& tree.getLastText().length() == 0) {
				commandAction((byte) 1, "Delete", (byte) 0, null);
			}
			return;
		}
		updateCommands();
	}

	/**
	 * Dispatches on the command label, so labels must match the strings that updateCommands
	 * creates.
	 */
	public final void commandAction(byte id, String command, byte type, final Vector selection) {
		int i = 0;
		// Back clears the flags of collected items, the editor text and every mark, resets the
		// collections, then posts event 3.
		if (command.equals("Back")) {
			for (i = 0; i < selectedItems.size(); i++) {
				ContactItem item = (ContactItem) selectedItems.elementAt(i);
				item.selected = false;
			}
			tree.setText("");
			setAllMarked(false);
			resetSelection();
			AppController.instance.postEvent((byte) 3, (Object[]) null);
			return;
		}
		if (command.equals("Forward")) {
			String sms = null;
			if (mode == 0 || mode == 2) {
				ContactItem item = tree.getSelectedItem();
				Message msg = (Message) item.tag;
				sms = msg.getText();
			} else if (mode == 1) {
				ContactItem item = tree.getSelectedItem();
				sms = item.label;
			}
			// The limit is in bytes as counted by StringUtil.byteLength, not in characters: 300 is
			// accepted and 301 shows the alert.
			int length = StringUtil.byteLength(sms);
			if (length <= 300) {
				AppController.instance.setRecipientItem(2, sms);
			} else {
				AppController.instance.showAlert("Message size is greater than 300");
			}
		} else if (command.equals("Open")) {
			if (mode == 0 || mode == 2) {
				ContactItem item = tree.getSelectedItem();
				Message msg = (Message) item.tag;
				String sms = msg.getText();
				// The Open event carries {kind, text, "", header, 0}, with kind 3 for sent, 2 for
				// search and 4 for drafts.
				toLabel = "To: " + msg.getSender() + "(" + msg.getNumber() + ")";
				if (mode != 0) {
					AppController.instance.postEvent((byte) 5,
							new Object[] {new Integer(2), sms, "", toLabel, new Integer(0)});
				} else {
					AppController.instance.postEvent((byte) 5,
							new Object[] {new Integer(3), sms, "", toLabel, new Integer(0)});
				}
			} else if (mode == 1) {
				ContactItem item = tree.getSelectedItem();
				String draft = item.label;
				AppController.instance.postEvent((byte) 5,
						new Object[] {new Integer(4), draft, "", "Compose New", new Integer(0)});
			}
		} else if (command.equals("Delete")) {
			// Outside mark mode, the focused message, or every child of a focused group, is marked
			// first so that confirmation dialog 3 has something to act on.
			if (mode == 0 || mode == 2) {
				if (!markMode) {
					ContactItem item = tree.getSelectedItem();
					if (item.modified) {
						Vector children = item.children;
						int count = children.size();
						for (i = 0; i < count; i++)
							((ContactItem) children.elementAt(i)).selected = true;
					} else if (!item.modified) {
						item.selected = true;
					}
				}
				AppController.mainCanvas.resetScroll();
				AppController.instance.showDialog((byte) 3, (Object) null, (Vector) null);
				return;
			} else if (mode == 1) {
				// In drafts mode a focused group is accepted only when drafts are already
				// collected; otherwise an alert is shown and no dialog opens.
				if (!markMode) {
					ContactItem item = tree.getSelectedItem();
					if (item.modified) {
						if (markedDrafts.isEmpty()) {
							AppController.instance.showAlert("Please select Draft to delete.");
							return;
						}
					} else if (!item.modified) {
						item.selected = true;
					}
				}
				AppController.mainCanvas.resetScroll();
				AppController.instance.showDialog((byte) 3, (Object) null, (Vector) null);
				return;
			}
		} else if (command.equals("Delete All")) {
			AppController.instance.showDialog((byte) 4, (Object) null, (Vector) null);
			return;
		
		} else if (command.equals("Add Symbol")) {
			AppController.mainCanvas.showTextInput(AppController.mainCanvas.specialChars, 1);
			return;
		
		} else if (command.equals("Sort by Date and Time")) {
			sortOrder = 1;
			sortByContact = false;
			sortByDate();
			refresh2();
			return;
		
		} else if (command.equals("Sort by Contact Name")) {
			sortByContact = true;
			sortOrder = 2;
			sortByContact();
			refresh2();
			return;
			
		} else if (command.equals("Exit")) {
			AppController.instance.showDialog((byte) 2, (Object) null, (Vector) null);
			return;
		
		} else if (command.equals("Resend")) {
			// The message is marked alone and removed through removeMarked before it is sent
			// again. If that empties the list, removeMarked shows the main menu before event 11 is
			// posted.
			ContactItem item = tree.getSelectedItem();
			this.setAllMarked(false);
			item.selected = true;
			removeMarked();
			Message msg = (Message) item.tag;
			ContactEntry contact = AppController.instance.getContactInfo(msg.getSender(), msg.getNumber());
			// An unknown sender falls back to a single Mobile entry holding the message number.
			if (contact == null) {
				contact = new ContactEntry(MunduSMS.getIntForNoType("Mobile"), msg.getNumber());
			}
			OrderedHashtable contacts = new OrderedHashtable();
			Vector phones = new Vector(1, 1);
			phones.addElement(contact);
			// Event 11 gets a one-entry map from sender to its phone list, plus the text and an
			// empty string.
			contacts.put(msg.getSender(), phones);
			AppController.instance.postEvent((byte) 11, new Object[] {contacts, msg.getText(), ""});
			return;
		
		} else if (command.equals("Mark Item")) {
			markMode = true;
			ContactItem item = tree.getSelectedItem();
			item.selected = true;
			repaintScreen();
			updateCommands();
			return;
		
		} else if (command.equals("Mark All")) {
			markMode = true;
			setAllMarked(true);
			repaintScreen();
			updateCommands();
			return;
		
		} else if (command.equals("Unmark Item")) {
			ContactItem item = tree.getSelectedItem();
			item.selected = false;
			repaintScreen();
			updateCommands();
			return;
		
		} else if (command.equals("Unmark All")) {
			setAllMarked(false);
			repaintScreen();
			updateCommands();
			return;
		
		} else if (command.equals("Expand")) {
			SearchField.toggleExpanded(tree.getSelectedItem());
			repaintScreen();
			updateCommands();
			return;
		
		} else if (command.equals("Collapse")) {
			SearchField.toggleExpanded(tree.getSelectedItem());
			repaintScreen();
			updateCommands();
			return;
		
		} else if (command.equals("Clear")) {
			// Sends key code -8 to the tree, the code onInput treats like 8.
			tree.handleKeyPressed(-8);
			repaintScreen();
		}
	}

	/**
	 * Rebuilds selectedItems and messagesByContact from the marks, looking at group children and
	 * at leaf roots; markedDrafts is not emptied here, only by load(1) and resetSelection.
	 */
	private void collectMarked() {
		if (messagesByContact != null)
			messagesByContact.clear();
		selectedItems.removeAllElements();
		Vector roots = tree.getItems();
		ContactItem item = null;
		int count = roots.size();
		for (int n = 0; n < count; n++) {
			item = (ContactItem) roots.elementAt(n);
			if (item.modified) {
				Vector children = item.children;
				for (int i = 0, size2 = children.size(); i < size2; i++) {
					ContactItem child = (ContactItem) children.elementAt(i);
					if (child.selected)
						collectItem(child);
				}
			} else {
				if (item.selected)
					collectItem(item);
			}
		}
	}

	/**
	 * A group's own selected flag is left alone; only its children and the leaf roots change.
	 */
	public final void setAllMarked(boolean mark) {
		Vector roots = tree.getItems();
		ContactItem item = null;
		int count = roots.size();
		for (int n = 0; n < count; n++) {
			item = (ContactItem) roots.elementAt(n);
			if (item.modified) {
				Vector children = item.children;
				for (int i = 0, size2 = children.size(); i < size2; i++) {
					ContactItem child = (ContactItem) children.elementAt(i);
					child.selected = mark;
				}
			} else {
				item.selected = mark;
			}
		}
	}

	/**
	 * In sent and search modes it groups messages under the same sender + delimiter + number key
	 * that the history delete expects; in drafts mode it records the draft text.
	 */
	private void collectItem(ContactItem item) {
		if (mode == 0 || mode == 2) {
			Message msg = (Message) item.tag;
			String key = msg.getSender() + Separators.delimiter + msg.getNumber();
			if (messagesByContact.containsKey(key)) {
				Vector msgs = (Vector) messagesByContact.get(key);
				msgs.addElement(msg);
				messagesByContact.put(key, msgs);
			} else {
				Vector msgs = new Vector(1, 1);
				msgs.addElement(msg);
				messagesByContact.put(key, msgs);
			}
		} else if (mode == 1) {
			markedDrafts.addElement(item.label);
		}
		selectedItems.addElement(item);
	}

	/**
	 * The focused item must be a group labelled "name (number)". Example: "Ann (555)" gives "Ann"
	 * + delimiter + "555", with the last character removed as the closing bracket.
	 */
	public final void deleteSelected() {
		ContactItem item = tree.getSelectedItem();
		AppController.instance.deleteSmsHistoryForBuddy(
				item.label.substring(0, item.label.indexOf("(")).trim() +
				Separators.delimiter +
				item.label.substring(item.label.indexOf("(") + 1, item.label.length() - 1).trim());
		messageItems.removeElement(item);
		tree.clearItems();
		refresh2();
	}

	/**
	 * Order: collect the marks, delete them from the stored history, then remove them from the
	 * list shown. In grouped order each child is removed from its group, and a group left empty is
	 * removed too.
	 */
	public final void removeMarked() {
		collectMarked();
		AppController.instance.deleteSmsFromHistory(messagesByContact);
		if (sortOrder == 1) {
			for (int i = 0; i < selectedItems.size(); i++) {
				messageItems.removeElement(selectedItems.elementAt(i));
			}
		} else if (sortOrder == 2) {
			for (int i = 0, count = selectedItems.size(), size2 = messageItems.size(); i < count; i++) {
				ContactItem child = (ContactItem) selectedItems.elementAt(i);
				for (int j = 0; j < size2; j++) {
					ContactItem group = (ContactItem) messageItems.elementAt(j);
					Vector children = group.children;
					if (children.contains(child)) {
						children.removeElement(child);
						if (children.size() == 0)
							messageItems.removeElement(group);
						break;
					}
				}
			}
		}
		selectedItems.removeAllElements();
		// Once the deletion leaves no message, the info screen is shown instead of an empty list.
		if (messageItems.isEmpty()) {
			resetSelection();
			AppController.instance.showMainMenu();
			return;
		}
		tree.clearItems();
		refresh2();
		resetSelection();
	}

	/**
	 * Deletes the whole SMS cache, empties the list and returns to the main menu.
	 */
	public final void clearAll() {
		AppController.instance.deleteAllFromSmsCache();
		messageItems.removeAllElements();
		resetSelection();
		AppController.instance.showMainMenu();
	}

	/**
	 * Passes the collected drafts to deleteDrafts before load(1) empties markedDrafts, then
	 * rebuilds the drafts list and leaves when none remain.
	 */
	public final void sendSelectedDrafts() {
		collectMarked();
		AppController.instance.deleteDrafts(markedDrafts);
		load(1, false, null);
		resetSelection();
		if (draftItems.size() == 0)
			AppController.instance.showMainMenu();
	}

	/**
	 * Depends on load having created messagesByContact in modes 0 and 2, and markedDrafts in mode
	 * 1.
	 */
	public final void resetSelection() {
		if (mode == 0 || mode == 2) {
			messagesByContact.clear();
			updateCommands();
		}
		if (mode == 1) {
			markedDrafts.removeAllElements();
		}
		selectedItems.removeAllElements();
		busy = false;
	}

	public final void clearLists() {
		if (messageItems != null)
			messageItems.removeAllElements();
		if (draftItems != null)
			draftItems.removeAllElements();
	}

	/**
	 * Example with previewLength 23: a 30-character text becomes its first 23 characters + "..
	 * (date)"; a 10-character text becomes the text + " (date)". Text exactly previewLength long
	 * is also cut and gets "..".
	 */
	private String formatLabel(String text, String date) {
		StringBuffer buffer = new StringBuffer(previewLength);
		if (text.length() >= previewLength) {
			buffer.append(text.substring(0, previewLength));
			buffer.append(".. ");
		} else {
			buffer.append(text + " ");
		}
		buffer.append("(" + date + ")");
		return buffer.toString();
	}

	/**
	 * Expects messageItems to hold single message items, as with sortOrder 1. Each item's label
	 * becomes its preview and its subtitle is cleared, and it is added to the group for its sender
	 * + delimiter + number key. The groups then replace the roots and are sorted with
	 * NameSortComparator.
	 */
	public final void sortByContact() {
		OrderedHashtable messages = new OrderedHashtable();
		for (int i = 0, count = messageItems.size(); i < count; i++) {
			ContactItem item = (ContactItem) messageItems.elementAt(i);
			Message msg = (Message) item.tag;
			String label = msg.getSender();
			String phone = msg.getNumber();
			String key = msg.getSender() + Separators.delimiter + msg.getNumber();
			item.setLabel(formatLabel(msg.getText(), msg.getDate()));
			item.setSubtitle("");
			item.alignment = ContactItem.itemAlignment;
			item.focusFont = AppResources.smallFont;
			if (messages.containsKey(key)) {
				ContactItem group = (ContactItem) messages.get(key);
				group.addSorted(item);
			} else {
				ContactItem group = new ContactItem(label + " " + "(" + phone + ")");
				group.markModified(true);
				group.disableSorting(false);
				group.expand();
				group.addSorted(item);
				group.setBorderColor(0xffffff);
				messages.put(key, group);
			}
		}
		Enumeration enumer = messages.elements();
		// The roots are replaced in place, so messageItems keeps the same Vector object.
		messageItems.removeAllElements();
		while (enumer.hasMoreElements())
			messageItems.addElement(enumer.nextElement());
		applyAscending(messageItems);
		tree.clearEditor();
		tree.setItems(messageItems);
	}

	/**
	 * The reverse of sortByContact: expects every root to be a group, flattens all children back
	 * into single items labelled with the sender and the preview as subtitle, sorts them with
	 * ValueSortComparator, and uses a new Vector as messageItems.
	 */
	private void sortByDate() {
		Vector items = new Vector();
		for (int i = 0, count = messageItems.size(); i < count; i++) {
			ContactItem group = (ContactItem) messageItems.elementAt(i);
			Vector children = group.children;
			for (int n = 0, size2 = children.size(); n < size2; n++) {
				ContactItem child = (ContactItem) children.elementAt(n);
				child.dirty = false;
				Message msg = (Message) child.tag;
				child.setLabel(msg.getSender());
				child.setSubtitle(formatLabel(msg.getText(), msg.getDate()));
				child.invalidated = true;
				child.alignment = ContactItem.itemAlignment;
				child.focusFont = AppResources.boldFont;
				items.addElement(child);
			}
		}
		applyDescending(items);
		messageItems = items;
		tree.clearEditor();
		tree.rebuildVisibleItems(messageItems);
	}

	/**
	 * Sorts in place with NameSortComparator, passing true.
	 */
	private void applyAscending(Vector items) {
		NameSortComparator comparator = new NameSortComparator(this);
		comparator.sort(items, true);

	}

	/**
	 * Sorts in place with ValueSortComparator, passing false.
	 */
	private void applyDescending(Vector items) {
		ValueSortComparator comparator = new ValueSortComparator(this);
		comparator.sort(items, false);
	}

	/**
	 * In flat order it matches single items labelled with the old sender name. In grouped order it
	 * matches only group labels "old (number)" and keeps the number; children are not searched,
	 * since their labels are previews.
	 */
	public final void renameItem(String oldLabel, String newLabel, String number) {
		if (sortOrder == 1) {
			for (int i = 0, count = messageItems.size(); i < count; i++) {
				ContactItem item = (ContactItem) messageItems.elementAt(i);
				if (item.label.equals(oldLabel))
					item.setLabel(newLabel);
			}
		} else if (sortOrder == 2) {
			for (int i = 0, count = messageItems.size(); i < count; i++) {
				ContactItem item = (ContactItem) messageItems.elementAt(i);
				if (item.label.equals(oldLabel + " " + "(" + number + ")"))
					item.setLabel(newLabel + " " + "(" + number + ")");
			}
		}
	}

	/**
	 * Package-level static accessors for private state; searchText is written only here, and busy
	 * here and in resetSelection.
	 */
	static void setSearchText(SmsListScreen s, String text) {
		s.searchText = text;
	}

	static String getSearchText(SmsListScreen s) {
		return s.searchText;
	}

	static boolean isListEnabled(SmsListScreen s) {
		return s.listEnabled;
	}

	static int getMode(SmsListScreen s) {
		return s.mode;
	}

	static byte getSortOrder(SmsListScreen s) {
		return s.sortOrder;
	}

	static boolean isBusy(SmsListScreen s) {
		return s.busy;
	}

	static void setBusy(SmsListScreen s, boolean busy) {
		s.busy = busy;
	}

}
