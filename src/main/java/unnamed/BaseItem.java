package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base of every item painted on the FormCanvas: position and size, state flags, the shared theme
 * colours and the static text helpers. The key and layout methods do nothing unless overridden.
 */
public abstract class BaseItem {
    // 2 choice, 5 popup, 6 text, 7 tab page, 8 text field, 10 list, 11 filter list
    protected byte type;
    protected int x, y, width = FormCanvas.width - VContainer.margin, height, bottom;
    protected int padding = 2;
    public static Font defaultFont = FormCanvas.defaultFont;
    protected Font font = defaultFont;
    protected int fontHeight = font.getHeight();
    protected int lineHeight = fontHeight + 4;
    protected VContainer parent;
    /** Set by InputField.setBounds: the canvas then keeps x and y during layout. */
    protected boolean fixedPosition;
    protected boolean hidden, disabled, invalidated, expanded, selected;
    private boolean focused, active, focusable = true, transparent;

    // Theme colours (dark page background).
    public static int focusColor = 0xFFCC00, selectedColor = 0xFFCC00, normalColor = 0xFFFFFF,
            disabledColor = 0x808080, borderColor = 0xC0C0C0, selectionFill = 0xFFFFFF,
            backgroundColor = 0xFFFFFF, colorCursor = 0, highlightTextColor = 0, headerColor = 0x005BB1,
            textColor = 0xFFFFFF, senderColor = 0x005BB1, highlightColor = 0xB10000,
            emptyColor = 0xFFFFFF, scrollColor = 0x404040, scrollBorderColor = 0xC0C0C0;

    /** Sets the focus colour (labels, borders) and the colour of the selected list row. */
    public static void setColors(int focus, int selected) {
        focusColor = focus;
        selectedColor = selected;
    }

    public void paint(Graphics g) {}

    protected void keyPressed(int keyCode) {}

    protected void keyReleased(int keyCode) {}

    protected void keyRepeated(int keyCode) {}

    /** Recomputes the size, e.g. after the canvas size changed. */
    void updateLayout() {}

    final void invalidate() {
        updateLayout();
    }

    protected void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        bottom = y + height;
    }

    public final void setParent(VContainer parent) {
        this.parent = parent;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public final boolean isFocused() {
        return focused;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final boolean isActive() {
        return active;
    }

    public final void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public final boolean isFocusable() {
        return focusable;
    }

    /** True when the item draws no box fill of its own. */
    public final boolean isTransparent() {
        return transparent;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /** The typed text of a text field or filter list; null for other items. */
    public String getText() {
        return null;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final int getBottom() {
        return bottom;
    }

    /**
     * Word-wraps text to lines no wider than width; the first line is indent narrower. Newlines
     * start a new line, and a word wider than a line is split.
     */
    public static Vector wrapText(String text, int width, int indent, Font font) {
        Vector lines = new Vector();
        if (text == null) {
            return lines;
        }
        int end = text.length();
        int start = 0;
        int avail = width - indent;
        while (start < end) {
            int paraEnd = text.indexOf('\n', start);
            if (paraEnd < 0) {
                paraEnd = end;
            }
            int cut = paraEnd;
            if (font.substringWidth(text, start, paraEnd - start) > avail) {
                cut = start + 1;
                while (cut < paraEnd && font.substringWidth(text, start, cut + 1 - start) <= avail) {
                    cut++;
                }
                int space = text.lastIndexOf(' ', cut);
                if (space > start) {
                    cut = space;
                }
            }
            lines.addElement(text.substring(start, cut));
            start = cut;
            if (start < end && (text.charAt(start) == ' ' || text.charAt(start) == '\n')) {
                start++;
            }
            avail = width;
        }
        return lines;
    }

    /** Splits text at every delimiter; empty parts are kept. */
    public static String[] splitText(String text, String delimiter) {
        Vector parts = new Vector();
        int start = 0;
        int found;
        while ((found = text.indexOf(delimiter, start)) >= 0) {
            parts.addElement(text.substring(start, found));
            start = found + delimiter.length();
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Draws the lines top-down from y, step pixels apart, the first one indent to the right. A
     * negative x centres each line in the clip. Returns the y below the last line.
     */
    public static int drawWrapped(Graphics g, Vector lines, int indent, int x, int y, Font font, int color,
            int step) {
        g.setFont(font);
        g.setColor(color);
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int lineX = x < 0 ? g.getClipX() + (g.getClipWidth() - font.stringWidth(line)) / 2 : x;
            g.drawString(line, i == 0 ? lineX + indent : lineX, y, Graphics.TOP | Graphics.LEFT);
            y += step;
        }
        return y;
    }

    /** As drawWrapped, with each line's text bottom fontHeight below its row top. */
    static void drawLines(Graphics g, Vector lines, int indent, int x, int y, Font font, int color, int fontHeight,
            int step) {
        drawWrapped(g, lines, indent, x, y + fontHeight - font.getHeight(), font, color, step);
    }

    /** Cuts text to maxWidth, ending it with the ellipsis; text that fits is returned as it is. */
    public static String truncate(String text, int maxWidth, Font font) {
        if (font.stringWidth(text) <= maxWidth) {
            return text;
        }
        int room = maxWidth - font.stringWidth(FormCanvas.ellipsisText);
        int end = text.length();
        while (end > 0 && font.substringWidth(text, 0, end) > room) {
            end--;
        }
        return text.substring(0, end) + FormCanvas.ellipsisText;
    }
}
