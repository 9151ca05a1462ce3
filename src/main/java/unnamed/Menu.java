package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The labels of a page's or an alert's commands, as MenuItems. The canvas puts the last two on the
 * soft keys; with more than two, the last one opens this menu over the page, listing the others.
 * UP and DOWN move the highlight, FIRE picks it like the Select command.
 */
public final class Menu {
    private Vector items;
    private VContainer owner;
    private int selected, first, rows = 1;
    private boolean submenuOpen;

    /** items: the initial MenuItems, or null for none. */
    public Menu(Vector items) {
        this.items = items;
    }

    public final void addItem(String label) {
        if (items == null) {
            items = new Vector();
        }
        items.addElement(new MenuItem(label));
    }

    public final void insertItem(String label, int index) {
        items.insertElementAt(new MenuItem(label), index);
    }

    public final void replaceItem(String label, String newLabel) {
        int index = indexOf(label);
        if (index >= 0) {
            ((MenuItem) items.elementAt(index)).setLabel(newLabel);
        }
    }

    public final void removeItem(String label) {
        int index = indexOf(label);
        if (index >= 0) {
            items.removeElementAt(index);
        }
    }

    public final void clear() {
        if (items != null) {
            items.removeAllElements();
        }
    }

    public final boolean contains(String label) {
        return indexOf(label) >= 0;
    }

    public final Vector getItems() {
        return items;
    }

    public final String getLastLabel() {
        return label(size() - 1);
    }

    /** Label for the left soft key: the second-to-last entry, empty if there is none. */
    public final String getLeftLabel() {
        return label(size() - 2);
    }

    /** Label for the right soft key: the last entry, empty if there is none. */
    public final String getRightLabel() {
        return label(size() - 1);
    }

    /** The highlighted entry while the menu is open, or null. */
    public final String getSelectedLabel() {
        return selected < shown() ? label(selected) : null;
    }

    final void setOwner(VContainer owner) {
        this.owner = owner;
    }

    public final boolean isSubmenuOpen() {
        return submenuOpen;
    }

    public final void setSubmenuOpen(boolean open) {
        submenuOpen = open;
    }

    /** Called when the menu opens: highlight the first entry and fit the rows to the screen. */
    public final void open() {
        reset();
        invalidate();
    }

    public final void reset() {
        selected = 0;
        first = 0;
    }

    /** Recomputes how many rows fit between the title bar and the bottom of the canvas. */
    public final void invalidate() {
        rows = Math.max(1, (FormCanvas.height - FormCanvas.instance.getContentTop() - 4) / rowHeight());
    }

    public final void keyPressed(int keyCode) {
        if (FormCanvas.instance.getGameAction(keyCode) == Canvas.FIRE) {
            FormCanvas.instance.commandAction(FormCanvas.instance.selectCommand, FormCanvas.instance);
            return;
        }
        keyRepeated(keyCode);
    }

    public final void keyReleased(int keyCode) {}

    public final void keyRepeated(int keyCode) {
        int action = FormCanvas.instance.getGameAction(keyCode);
        int count = shown();
        if (count == 0 || (action != Canvas.UP && action != Canvas.DOWN)) {
            return;
        }
        // Wraps around at both ends.
        selected = (selected + (action == Canvas.UP ? count - 1 : 1)) % count;
        if (selected < first) {
            first = selected;
        } else if (selected >= first + rows) {
            first = selected - rows + 1;
        }
        FormCanvas.instance.repaint();
    }

    /** Draws the open menu as a box at the bottom of the canvas, the highlighted row filled. */
    public final void paint(Graphics g) {
        int rowHeight = rowHeight();
        int count = Math.min(rows, shown() - first);
        int boxHeight = count * rowHeight + 4;
        int top = FormCanvas.height - boxHeight;
        g.setColor(BaseItem.backgroundColor);
        g.fillRect(0, top, FormCanvas.width, boxHeight);
        g.setColor(0);
        g.drawRect(0, top, FormCanvas.width - 1, boxHeight - 1);
        g.setFont(FormCanvas.defaultFont);
        for (int i = 0; i < count; i++) {
            int rowY = top + 2 + i * rowHeight;
            if (first + i == selected) {
                g.setColor(BaseItem.focusColor);
                g.fillRect(2, rowY, FormCanvas.width - 4, rowHeight);
            }
            g.setColor(0);
            g.drawString(BaseItem.truncate(label(first + i), FormCanvas.width - 12, FormCanvas.defaultFont), 6, rowY + 2,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    private int size() {
        return items == null ? 0 : items.size();
    }

    /** Entries listed when open: all but the last, which is the one that opens the menu. */
    private int shown() {
        return Math.max(0, size() - 1);
    }

    private String label(int index) {
        return index < 0 ? FormCanvas.emptyText : ((MenuItem) items.elementAt(index)).getLabel();
    }

    private int indexOf(String label) {
        for (int i = 0; i < size(); i++) {
            if (((MenuItem) items.elementAt(i)).getLabel().equals(label)) {
                return i;
            }
        }
        return -1;
    }

    private static int rowHeight() {
        return FormCanvas.fontHeight + 4;
    }
}
