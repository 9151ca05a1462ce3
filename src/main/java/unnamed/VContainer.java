package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Base screen holding either tab pages (mode 0) or plain items (mode 1). While displayed, changes
 * go straight to FormCanvas.
 */
public class VContainer {
    static {
        // Loaded when the class initialises; the results are not kept here.
        ImageArchive.loadImage(3);
        ImageArchive.loadImage(4);
    }

    public static Image sharedImage3 = ImageArchive.loadImage(15);
    public static Image sharedImage4 = ImageArchive.loadImage(13);
    public static Image sharedImage5 = ImageArchive.loadImage(16);
    public static Image sharedImage6 = ImageArchive.loadImage(17);

    public static int maxOffset = 10;
    public static int minOffset = -10;

    public final byte defaultAlignment = 1;
    public final byte secondaryAlignment = 3;

    /**
     * setCommands sets state to activeState, and setMenu sets it back to 0.
     */
    public byte initialState = 0b00;
    public byte activeState = 0b01;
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

    protected Vector items = null;
    protected int scrollOffset;
    protected BaseItem focusedItem;

    protected Vector tabPages = null;
    protected int pageIndex = 0;
    protected int tabCount = 1;
    protected int scrollStep;

    boolean displayed = false;
    private VContainer parent = null;
    public Menu menu;

    public VContainer() {
        width = FormCanvas.width;
        height = FormCanvas.height;
        needsRepaint = true;
    }

    public void onInput(int keyCode) {}

    /**
     * A null item is ignored. Mode 0 accepts only itemType 7 pages, and mode 1 rejects them. While
     * displayed, the item goes to FormCanvas and is not stored in items.
     */
    public final void addItem(BaseItem item) {
        try {
            if (item == null) return;
            if (items == null) items = new Vector();

            item.setParent(this);

            if (mode == 0) {
                if (item.itemType != 7)
                    throw new Exception("Cannot add VItem: VTabPage expected. Change mode to add VItems");
                if (tabPages == null) tabPages = new Vector();

                VTabPage page = (VTabPage) item;
                if (displayed) {
                    FormCanvas.instance.addItem(item);
                    return;
                }
                // Only the first page's children are copied into items. The very first child gets
                // focus and lock.
                if (tabPages.isEmpty()) {
                    int count = page.size();
                    for (int i = 0; i < count; i++) {
                        BaseItem child = (BaseItem) page.elementAt(i);
                        if (items.isEmpty()) {
                            focusedItem = child;
                            focusedItem.setFocused(true);
                            focusedItem.setLocked(true);
                        }
                        items.addElement(child);
                    }
                }
                tabPages.addElement(item);
                tabPages.size();
                needsRepaint = true;
                return;
            }

            if (item.itemType == 7)
                throw new Exception("Cannot add VTabPage: VItem expected. Change mode to add Tab page");
            // Adding a plain item discards any tab pages.
            if (tabPages != null) {
                tabPages.removeAllElements();
                tabPages = null;
            }
            if (displayed) {
                FormCanvas.instance.addItem(item);
                return;
            }
            // The first item added gets focus and lock.
            if (items.isEmpty()) {
                focusedItem = item;
                focusedItem.setFocused(true);
                focusedItem.setLocked(true);
            }
            items.addElement(item);
            needsRepaint = true;
        } catch (Throwable t) {
            // Lets the checked Exception from the mode checks escape unchanged.
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Unfocuses and unlocks every item and resets scroll and page. The items vector is emptied but
     * kept, so addItem's isEmpty check still works.
     */
    public final void clearItems() {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                BaseItem item = (BaseItem) items.elementAt(i);
                item.setFocused(false);
                item.setLocked(false);
                item.invalidated = false;
            }
            items.removeAllElements();
        }
        if (tabPages != null) {
            tabPages.removeAllElements();
        }
        scrollOffset = 0;
        pageIndex = 0;
        scrollStep = 0;
        if (displayed) {
            FormCanvas.instance.reset();
        }
    }

    public static void clearDisplay() {
        FormCanvas.instance.removePageCommands();
    }

    public final void clearTitle(String title) {
        if (displayed) {
            FormCanvas.instance.setTitleText(null);
        }
        this.title = null;
    }

    public final void setTitleAndIcon(String title, Image icon, byte iconAlignment) {
        if (displayed) {
            FormCanvas.instance.setTitleText(title);
        }
        this.icon = icon;
        this.title = title;
        this.iconAlignment = iconAlignment;
    }

    /**
     * Applies only in mode 1. The index is stored in scrollOffset, which getPreferredHeight
     * returns.
     */
    public final void setPreferredHeight(int itemIndex) {
        if (mode == 1) {
            if (displayed) {
                FormCanvas.instance.selectItem(itemIndex);
            } else {
                needsRepaint = true;
            }
            scrollOffset = itemIndex;
        }
    }

    public final int getPreferredHeight() {
        return scrollOffset;
    }

    protected final Menu getMenu() {
        return menu;
    }

    protected final CommandHandler getListener() {
        return listener;
    }

    /**
     * Either argument being null leaves the menu unchanged.
     */
    public final void setMenu(Menu menu, CommandHandler handler) {
        if (menu == null || handler == null) return;
        this.menu = menu;
        this.listener = handler;
        this.menu.setOwner(this);
        state = 0;
        if (displayed) {
            FormCanvas.instance.showMenu(this.menu, this.listener);
        }
    }

    /**
     * The list is kept by reference, so a caller reusing its Vector, as SelectedContactsUI does,
     * changes what is stored here.
     */
    public final void setCommands(Vector commandList, CommandHandler handler) {
        if (commandList == null || handler == null) return;
        clearDisplay();
        this.commands = commandList;
        this.listener = handler;
        state = activeState;
        if (displayed) {
            FormCanvas.instance.showList(this.commands, handler);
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

    /**
     * Resets scrolling and invalidates the menu and every item so they lay out again at the new
     * size.
     */
    public final void setSize(int w, int h) {
        try {
            width = w;
            height = h;
            scrollOffset = 0;
            scrollStep = 0;
            if (menu != null) {
                menu.reset();
                menu.invalidate();
            }
            if (mode == 0) {
                Vector allItems = new Vector();
                int pageCount = tabPages.size();
                for (int i = 0; i < pageCount; i++) {
                    VTabPage page = (VTabPage) tabPages.elementAt(i);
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
            needsRepaint = true;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Exception in side size changed method    :::: " + e);
        }
    }

    /**
     * Relayouts now if displayed; otherwise marks the container for repaint.
     */
    protected final void refresh() {
        if (displayed) {
            FormCanvas.instance.relayoutItems();
        } else {
            needsRepaint = true;
        }
    }

    public void onShow() {}

    boolean needsRepaint = true;

    // Lets addItem throw its checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased, so thrown is rethrown as its original type.
        throw (T) thrown;
    }
}
