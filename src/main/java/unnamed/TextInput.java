package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The special-character picker that FormCanvas.showTextInput opens next to a text field: a grid of
 * the given characters. The arrow keys move the highlight; FIRE, like the Select command, puts the
 * highlighted character into the field. It is always a popup, never the canvas's full editor.
 */
final class TextInput {
    private static char[] chars;
    private int selected, x, y, state, columns;
    // Square cells, one font height plus a margin.
    private final int cell = FormCanvas.fontHeight + 4;

    TextInput(char[] chars) {
        TextInput.chars = chars;
        columns = Math.max(1, Math.min(chars.length, (FormCanvas.width - 4) / cell));
    }

    final boolean isFullEditor() {
        return false;
    }

    /** One character is committed per pick. */
    final int getMaxLength() {
        return 1;
    }

    static int getCharCount() {
        return chars.length;
    }

    final int getHeight() {
        return (chars.length + columns - 1) / columns * cell + 2;
    }

    private int getWidth() {
        return columns * cell + 2;
    }

    /** Places the popup; it is moved left if it would run past the right edge. */
    final void setPosition(int x, int y) {
        this.x = Math.max(0, Math.min(x, FormCanvas.width - getWidth()));
        this.y = y;
    }

    final int getX() {
        return x;
    }

    final int getY() {
        return y;
    }

    /** 1 shows the popup; dispose sets 0. */
    final void setState(int state) {
        this.state = state;
    }

    final char getSelectedChar() {
        return chars[selected];
    }

    final int getSelectedIndex() {
        return selected;
    }

    final void keyPressed(int keyCode) {
        if (FormCanvas.instance.getGameAction(keyCode) == Canvas.FIRE) {
            FormCanvas.instance.commandAction(FormCanvas.instance.selectCommand, FormCanvas.instance);
            return;
        }
        keyRepeated(keyCode);
    }

    final void keyReleased(int keyCode) {}

    /** Moves the highlight one cell; left and right wrap around the whole grid. */
    final void keyRepeated(int keyCode) {
        int count = chars.length;
        switch (FormCanvas.instance.getGameAction(keyCode)) {
        case Canvas.LEFT:
            selected = (selected + count - 1) % count;
            break;
        case Canvas.RIGHT:
            selected = (selected + 1) % count;
            break;
        case Canvas.UP:
            if (selected >= columns) {
                selected -= columns;
            }
            break;
        case Canvas.DOWN:
            if (selected + columns < count) {
                selected += columns;
            }
            break;
        }
    }

    final void paint(Graphics g) {
        if (state == 0) {
            return;
        }
        g.setColor(BaseItem.backgroundColor);
        g.fillRect(x, y, getWidth(), getHeight());
        g.setColor(0);
        g.drawRect(x, y, getWidth() - 1, getHeight() - 1);
        g.setFont(FormCanvas.defaultFont);
        for (int i = 0; i < chars.length; i++) {
            int cellX = x + 1 + i % columns * cell;
            int cellY = y + 1 + i / columns * cell;
            if (i == selected) {
                g.setColor(BaseItem.focusColor);
                g.fillRect(cellX, cellY, cell, cell);
            }
            g.setColor(0);
            g.drawChar(chars[i], cellX + cell / 2, cellY + 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    final void dispose() {
        state = 0;
    }
}
