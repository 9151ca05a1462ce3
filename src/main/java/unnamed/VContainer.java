/*
 * Base screen container that holds either plain items (mode 1) or tab pages (mode 0) and tracks
 * focus, scroll, title, menu and commands. Each change goes to the shared FormCanvas.instance only
 * while displayed is true; otherwise it is stored here and layoutPending is set. Static images are
 * loaded once from ImageArchive when the class loads and are public for other classes to use.
 * Subclasses override onInput and onShow and build their screen through addItem, setTitleAndIcon
 * and setCommands.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public class VContainer {
    static {
        // Tree node icons for ContactItem.
        collapsedIcon = ImageArchive.loadImage(3);
        expandedIcon = ImageArchive.loadImage(4);
    }

    /**
     * Declared after the static block that assigns them; Java allows that assignment, and since
     * these fields have no initializer the block's values stay.
     */
    public static Image collapsedIcon, expandedIcon;

    public static Image arrowIcon = ImageArchive.loadImage(15);
    public static Image sharedImage4 = ImageArchive.loadImage(13);
    public static Image arrowImage = ImageArchive.loadImage(16);
    public static Image sharedImage6 = ImageArchive.loadImage(17);

    public static int margin = 10;
    public static int selectKey = -10;

    /**
     * Used by SelectedContactsUI as the icon alignment passed to setTitleAndIcon.
     */
    public final byte defaultAlignment = 1;
    public final byte secondaryAlignment = 3;

    public byte initialState = 0b00;
    public byte activeState = 0b01;
    /**
     * Set to 0 by setMenu and to activeState by setCommands, so it records which of the two was
     * set last.
     */
    public byte state = 0b00;

    protected byte iconAlignment;
    protected Image icon;
    protected Image backgroundImage = null;
    protected String title;
    protected int width;
    protected int height;

    // 0 = tab pages, 1 = plain items
    protected byte mode = 1;

    public Vector commands;
    protected CommandHandler listener;

    /**
     * Stays null until the first addItem call creates it.
     */
    protected Vector items = null;
    protected int focusIndex;
    /**
     * The first item added, or the first child of the first tab page; it is focused and made
     * active.
     */
    protected BaseItem focusedItem;

    protected Vector tabPages = null;
    protected int selectedTab = 0;
    protected int tabStyle = 1;
    protected int scrollY;

    /**
     * Decides whether changes go straight to FormCanvas or are stored here.
     */
    boolean displayed = false;
    private VContainer parent = null;
    public Menu menu;

    public VContainer() {
        width = FormCanvas.width;
        height = FormCanvas.height;
        layoutPending = true;
    }

    public void onInput(int keyCode) {}

    /**
     * A null item is ignored. Mode 0 accepts only type 7 pages, and mode 1 rejects them. While
     * displayed, the item goes to FormCanvas and is not stored in items.
     */
    public final void addItem(BaseItem item) {
        try {
            if (item == null) return;
            if (items == null) items = new Vector();

            // The parent is set before the mode checks, so an item rejected below still has this
            // container as its parent.
            item.setParent(this);

            if (mode == 0) {
                if (item.type != 7)
                    throw new Exception("Cannot add VItem: VTabPage expected. Change mode to add VItems");
                if (tabPages == null) tabPages = new Vector();

                TabPage page = (TabPage) item;
                // While displayed, the page goes only to FormCanvas and is kept in neither items
                // nor tabPages.
                if (displayed) {
                    FormCanvas.instance.addItem(item);
                    return;
                }
                // Only the first page's children are copied into items. The very first child gets
                // focus and is made active.
                if (tabPages.isEmpty()) {
                    int count = page.size();
                    for (int i = 0; i < count; i++) {
                        BaseItem child = (BaseItem) page.elementAt(i);
                        if (items.isEmpty()) {
                            focusedItem = child;
                            focusedItem.setFocused(true);
                            focusedItem.setActive(true);
                        }
                        items.addElement(child);
                    }
                }
                tabPages.addElement(item);
                layoutPending = true;
                return;
            }

            if (item.type == 7)
                throw new Exception("Cannot add VTabPage: VItem expected. Change mode to add Tab page");
            // Adding a plain item discards any tab pages held from mode 0.
            if (tabPages != null) {
                tabPages.removeAllElements();
                tabPages = null;
            }
            if (displayed) {
                FormCanvas.instance.addItem(item);
                return;
            }
            // The first item added gets focus and is made active.
            if (items.isEmpty()) {
                focusedItem = item;
                focusedItem.setFocused(true);
                focusedItem.setActive(true);
            }
            items.addElement(item);
            layoutPending = true;
        } catch (Throwable t) {
            // rethrowUnchecked throws the original throwable itself; the throw keyword only makes
            // this statement end the method.
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Unfocuses and deactivates every item and resets scroll and page. The items vector is
     * emptied but kept, so addItem's isEmpty check still works.
     */
    public final void clearItems() {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                BaseItem item = (BaseItem) items.elementAt(i);
                item.setFocused(false);
                item.setActive(false);
                // Items are also left not invalidated.
                item.invalidated = false;
            }
            items.removeAllElements();
        }
        if (tabPages != null) {
            tabPages.removeAllElements();
        }
        focusIndex = 0;
        selectedTab = 0;
        scrollY = 0;
        if (displayed) {
            FormCanvas.instance.reset();
        }
    }

    public static void removePageCommands() {
        FormCanvas.instance.removePageCommands();
    }

    public final void clearTitle(String title) {
        if (displayed) {
            FormCanvas.instance.setTitleText(null);
        }
        this.title = null;
    }

    /**
     * Icon and alignment are only stored here; the canvas gets just the title text.
     */
    public final void setTitleAndIcon(String title, Image icon, byte iconAlignment) {
        if (displayed) {
            FormCanvas.instance.setTitleText(title);
        }
        this.icon = icon;
        this.title = title;
        this.iconAlignment = iconAlignment;
    }

    /**
     * Applies only in mode 1. The index is stored in focusIndex, which getFocusIndex
     * returns.
     */
    public final void setFocusIndex(int itemIndex) {
        if (mode == 1) {
            if (displayed) {
                FormCanvas.instance.selectItem(itemIndex);
            } else {
                layoutPending = true;
            }
            focusIndex = itemIndex;
        }
    }

    public final int getFocusIndex() {
        return focusIndex;
    }

    protected final Menu getMenu() {
        return menu;
    }

    protected final CommandHandler getListener() {
        return listener;
    }

    /**
     * A null menu or handler is ignored. Otherwise the menu is owned by this container and state
     * returns to 0.
     */
    public final void setMenu(Menu menu, CommandHandler handler) {
        if (menu == null || handler == null) return;
        this.menu = menu;
        this.listener = handler;
        this.menu.setOwner(this);
        state = 0;
        if (displayed) {
            FormCanvas.instance.setMenu(this.menu, this.listener);
        }
    }

    public final void setCommands(Vector commandList, CommandHandler handler) {
        if (commandList == null || handler == null) return;
        // The page commands are removed first; a null list or handler leaves everything unchanged.
        removePageCommands();
        this.commands = commandList;
        this.listener = handler;
        state = activeState;
        if (displayed) {
            FormCanvas.instance.showCommands(this.commands, handler);
        }
    }

    public final void setParent(VContainer parent) {
        this.parent = parent;
    }

    public final VContainer getParent() {
        return parent;
    }

    public final void repaintScreen() {
        if (displayed) {
            FormCanvas.instance.repaint();
        }
    }

    public final int getWidth() {
        return width;
    }

    public final void setSize(int w, int h) {
        try {
            width = w;
            height = h;
            // Focus and scroll go back to the top, and the menu and every child are invalidated so
            // they are measured again for the new size.
            focusIndex = 0;
            scrollY = 0;
            if (menu != null) {
                menu.reset();
                menu.invalidate();
            }
            // In tab mode only the pages' children are invalidated, not the items vector.
            if (mode == 0) {
                int pageCount = tabPages == null ? 0 : tabPages.size();
                for (int i = 0; i < pageCount; i++) {
                    TabPage page = (TabPage) tabPages.elementAt(i);
                    int childCount = page.size();
                    for (int j = 0; j < childCount; j++) {
                        BaseItem item = (BaseItem) page.elementAt(j);
                        item.invalidate();
                    }
                }
            } else if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    BaseItem item = (BaseItem) items.elementAt(i);
                    item.invalidate();
                }
            }
            layoutPending = true;
        } catch (Exception e) {
            // Exceptions are printed and swallowed, so a failed resize leaves whatever fields were
            // already set.
            e.printStackTrace();
            System.out.println("Exception in side size changed method    :::: " + e);
        }
    }

    /**
     * Relayouts now if displayed; otherwise marks the container to be laid out when it is shown.
     */
    protected final void refresh() {
        if (displayed) {
            FormCanvas.instance.relayoutItems();
        } else {
            layoutPending = true;
        }
    }

    public void onShow() {}

    /**
     * Field initializers run before the constructor body wherever they are declared, so this is
     * already true when the constructor sets it again.
     */
    boolean layoutPending = true;

    // Lets addItem throw its checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
