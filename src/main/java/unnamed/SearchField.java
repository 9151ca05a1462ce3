/*
 * A list view with a one-line keypad editor drawn in a strip under the list. Key presses go to one
 * of three places: up and down move through the list, fire and select keys go to the parent's
 * handling, and other keys go to the editor. When the editor text changes and filtering is on, the
 * shown items are replaced by matches from allItems. In every case onChange is then called so
 * subclasses can react. height and bottom reserve fontHeight + 3 pixels for the editor strip.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list view with a one-line text editor under it; while filtering is on, each edit narrows
 * allItems to labels starting with the typed text.
 */
public class SearchField extends ItemListView
{
    /**
     * Holds the typed text, cursor and input mode that paint draws; the constructor caps it at 13
     * characters.
     */
    private KeypadTextField editor = new KeypadTextField("", (byte) 1);

    /**
     * The caller's full list, stored by rebuildVisibleItems; filtering copies from it and never
     * changes it.
     */
    public Vector allItems;

    public Vector filtered;

    private boolean filtering = true;

    /**
     * Drawn in grey in place of the cursor while the view is active and the editor is empty.
     */
    private String hint;

    /**
     * Editor text before the latest key press that reached the editor; null until the first one.
     */
    private String lastText;

    public SearchField(FormCanvas parent, boolean filtering)
    {
        super(parent);
        // Fills the screen from y down, with the editor strip at the screen bottom.
        computeBounds();
        this.filtering = filtering;
        type = 11;
        editor.setMaxLength(13);
    }

    public final void handleKeyPressed(int code)
    {
        int action = 0;

        try
        {
            // Any exception leaves action at 0, so the key falls through to the editor.
            action = FormCanvas.instance.getGameAction(code);
        }
        catch (java.lang.Exception e)
        {
        }

        keyConsumed = false;

        // Only negative codes count as navigation, so a positive key code that maps to UP or DOWN
        // still types into the editor.
        boolean upPressed = (action == FormCanvas.UP) && (code < 0);
        boolean downPressed = (action == FormCanvas.DOWN) && (code < 0);

        if (upPressed)
        {
            moveUp();

            FormCanvas.instance.dispatchKey(code);

            return;
        }

        if (downPressed)
        {
            moveDown();

            FormCanvas.instance.dispatchKey(code);

            return;
        }

        boolean firePressed = action == FormCanvas.FIRE && code < 0;
        boolean isReturnCode = code == 13;
        boolean isMinus20Code = -20 == code;

        // Selection keys are handled by ItemListView and never reach the editor.
        if (firePressed || isReturnCode || isMinus20Code || code == VContainer.selectKey)
        {
            super.handleKeyPressed(code);

            return;
        }

        // Taken before handleKey so the comparison below can tell whether this key edited the
        // text.
        lastText = editor.getText();
        editor.handleKey(code);

        String str = editor.getText().trim();

        // Left and right stop here after the editor has handled them, with no filtering and no
        // onChange.
        if ((action == FormCanvas.RIGHT && code < 0) ||
                (action == FormCanvas.LEFT && code < 0))
        {
            return;
        }

        // Compares untrimmed text, so a typed trailing space counts as a change even though the
        // trimmed str filters the same as before.
        boolean equals = lastText.equals(editor.getText());

        if (equals)
        {
            return;
        }

        if (filtering)
        {
            Vector matches = filterItems(str);

            setItems(matches);
            onChange(str);
            resetScroll();
        }
        else
        {
            onChange(str);
        }
    }

    public final String getLastText()
    {
        return lastText;
    }

    /**
     * Re-runs the filter on the current editor text, untrimmed unlike the key handlers, and calls
     * onChange.
     */
    public final void clearItems()
    {
        String str = editor.getText();

        if (filtering)
        {
            Vector matches = filterItems(str);

            setItems(matches);
            onChange(str);
            resetScroll();
        }
        else
        {
            onChange(str);
        }
    }

    public final void handleKeyReleased(int code)
    {
        try
        {
            FormCanvas.instance.getGameAction(code);
        }
        catch (java.lang.Exception e)
        {
        }

        // On key repeat, up and down are matched by the raw codes -1 and -2.
        boolean upKey = code == -1;
        // Down on repeat is handled in the non-digit branch below; up returns at once.
        boolean downKey = code == -2;

        if (upKey)
        {
            moveUp();

            return;
        }

        // Only digit keys reach the editor on repeat.
        boolean isDigit = code >= FormCanvas.KEY_NUM0 && code <= FormCanvas.KEY_NUM9;

        if (!isDigit)
        {
            if (downKey)
            {
                moveDown();
            }

            return;
        }

        // Taken before keyRepeated so a repeat that leaves the text unchanged skips filtering.
        String text = editor.getText();

        editor.keyRepeated(code);

        String str = editor.getText().trim();

        boolean equals = text.equals(editor.getText());

        if (equals)
        {
            return;
        }

        if (filtering)
        {
            Vector matches = filterItems(str);

            setItems(matches);
            onChange(str);
            resetScroll();
        }
        else
        {
            onChange(str);
        }
    }

    /**
     * Returns the items whose label starts with the given text, ignoring case.
     */
    private Vector filterItems(String s)
    {
        int i;
        // Lower-casing both sides makes the prefix match ignore case. Example: "jo" matches "John"
        // and "JOE" but not "Bjorn".
        s = s.toLowerCase();
        // filtered is rebuilt from allItems on every call, so allItems must be set through
        // rebuildVisibleItems first. Empty text returns every item.
        filtered = copyVector(allItems);

        if (s.equals(""))
        {
            // Returns the copy itself, while the non-empty case returns a new Vector.
            return filtered;
        }

        i = filtered.size();

        Vector vector = new Vector();

        if (i == 0)
        {
            return vector;
        }

        int j = 0;

        while (j < i)
        {
            ContactItem item = (ContactItem) filtered.elementAt(j);

            boolean startsWith = item.label.toLowerCase().startsWith(s);

            if (!startsWith)
            {
                j++;

                continue;
            }

            vector.addElement(item);

            j++;
        }

        i = vector.size();

        return vector;
    }

    public final void paint(Graphics g)
    {
        super.paint(g);
        g.setFont(FormCanvas.defaultFont);
        g.setColor(selectionFill);
        // Editor strip, fontHeight + 3 high with its top fontHeight + 4 above bottom. Example:
        // bottom 300 and fontHeight 12 give a strip from 284 that is 15 high.
        g.fillRect(x, bottom - (FormCanvas.fontHeight + 4), width,
            FormCanvas.fontHeight + 3);

        if (isFocused())
        {
            g.setColor(focusColor);
        }
        else
        {
            g.setColor(borderColor);
        }

        g.drawRect(x, bottom - (FormCanvas.fontHeight + 4), width,
            FormCanvas.fontHeight + 3);

        int cursorIndex = editor.getCursor();
        int viewStart = editor.getScrollOffset();
        int selectEnd = editor.getSelectEnd();

        g.setColor(0);

        StringBuffer buffer = new StringBuffer(editor.getText());

        // Draws the visible text left of the cursor, starting at the editor's scroll offset.
        g.drawString(buffer.toString().substring(viewStart, cursorIndex),
            x + padding, bottom - 2, Graphics.BOTTOM | Graphics.LEFT);

        // The cursor bar or the hint is drawn here, right after that text.
        int cursorX = x + padding +
            font.stringWidth(buffer.toString().substring(viewStart, cursorIndex));

        if (isActive())
        {
            boolean hintVisible = (hint != null) && buffer.length() == 0;

            if (hintVisible)
            {
                g.setColor(6908265);
                g.drawString(hint, cursorX + 1, bottom - 2,
                    Graphics.BOTTOM | Graphics.LEFT);
            }
            else
            {
                g.setColor(colorCursor);
                g.drawString("|", cursorX + 1, bottom - 2,
                    Graphics.BOTTOM | Graphics.LEFT);
                // Moves the text after the cursor 3 pixels right so it clears the cursor bar.
                cursorX += 3;
            }
        }

        g.setColor(0);

        // Keeps the substring start from passing its end. Example: cursor 5 and selectEnd 3 draw
        // substring(3, 3), which is empty.
        if (cursorIndex > selectEnd)
        {
            cursorIndex = selectEnd;
        }

        String selectedText = buffer.toString().substring(cursorIndex,
                selectEnd);

        g.drawString(selectedText, cursorX, bottom - 2,
            Graphics.BOTTOM | Graphics.LEFT);

        // Picks one of three indicator images by the editor's input mode; modes other than 3 and 2
        // use tertiaryIcon.
        short inputMode = editor.getInputMode();
        Image image = FormCanvas.tertiaryIcon;

        if (inputMode == 3)
        {
            image = FormCanvas.primaryIcon;
        }
        else if (inputMode == 2)
        {
            image = FormCanvas.secondaryIcon;
        }

        int sbWidth = image.getWidth();
        int offset = 0;

        // Moves the indicator left by the scroll bar width when a scroll bar is drawn beside a
        // non-empty list.
        if (scrollBarVisible && !isEmpty())
        {
            offset = scrollBarWidth;
        }

        g.drawImage(image, FormCanvas.width - offset,
            bottom - (FormCanvas.fontHeight + 5),
            Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Shallow copy: a new Vector holding the same element objects, so filtering never reorders or
     * shrinks the caller's list.
     */
    public final Vector copyVector(Vector vector)
    {
        int i = vector.size();
        Vector vector1 = new Vector(i);

        for (int j = 0; j < i; j++)
        {
            vector1.addElement(vector.elementAt(j));
        }

        return vector1;
    }

    /**
     * Keeps the caller's Vector itself as allItems, so later changes to it show at the next
     * filter; the list starts as a full copy.
     */
    public final void rebuildVisibleItems(Vector itemlist)
    {
        allItems = itemlist;
        filtered = copyVector(allItems);
        setItems(filtered);
        resetScroll();
    }

    public final void setText(String s)
    {
        // Filters on s untrimmed. onChange and resetScroll run whether or not filtering is on.
        editor.setText(s);

        if (filtering)
        {
            Vector matches = filterItems(s);

            setItems(matches);
        }

        onChange(s);
        resetScroll();
    }

    public final String getText()
    {
        return editor.getText();
    }

    public final String getCurrentText()
    {
        return this.editor.getText();
    }

    /**
     * totalHeight is the height of list and editor together; turns off auto layout. Example:
     * totalHeight = 200, y = 100, fontHeight = 12 gives a list height of 185 and bottom 300.
     */
    public final void setHeight(int totalHeight)
    {
        autoLayout = false;
        height = totalHeight - (FormCanvas.fontHeight + 3);
        // Works out to y + totalHeight; the list gets the part above the strip.
        bottom = height + y + (FormCanvas.fontHeight + 3);
    }

    public final void setWidth(int newWidth)
    {
        autoLayout = false;

        width = newWidth;
        // The editor gets the same width as the strip it is drawn in.
        editor.setWidth(width);
    }

    /**
     * Pins the view to the screen bottom. Example: screen height 320, y 50, fontHeight 14 gives
     * a list height of 253 and bottom 320.
     */
    final void computeBounds()
    {
        height = FormCanvas.height - y - (FormCanvas.fontHeight + 3);
        // Leaves a margin of x on each side. Example: screen width 240 and x 5 give 230.
        width = FormCanvas.width - (2 * x);
        bottom = height + y + (FormCanvas.fontHeight + 3);
    }

    public final void setPosition(int newX, int newY)
    {
        x = newX;
        y = newY;

        // After setHeight or setWidth has turned auto layout off, only the position changes and
        // the manual size is kept.
        if (autoLayout)
        {
            computeBounds();
        }

        updateLayout();
        invalidated = true;
    }

    public final KeypadTextField getEditor()
    {
        return editor;
    }

    /**
     * Called with the new editor text after each change; empty here, for subclasses to override.
     */
    public void onChange(String s)
    {
    }

    public final void limitLength(int length)
    {
        editor.setMaxLength(500);
    }

    public final void setFiltering(boolean status)
    {
        filtering = status;
    }

    public final void clearEditor()
    {
        // Resets the editor only; the shown items stay filtered until the next change.
        editor.reset();
    }

    public final void setHint(String hint)
    {
        this.hint = hint;
    }
}
