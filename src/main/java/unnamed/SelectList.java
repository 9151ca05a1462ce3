package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This implementation of the BaseItem represents a SelectList input form 
 * element.
 */
public class SelectList extends BaseItem {
  /** String[] contains a list of options supplied with the SelectList. 
      The size of this list is represented by optionCount. */
  private String[] options;
  /** Title of the SelectList. */
  private String title;
  /** Number of options visible in the SelectList popup.
      It depends upon how many options are displayed in the popup
      at once when the list is opened in windowed navigation mode */
  private byte visibleRows = 3;
  /** Index of the highlighted item in the options array. */
  private byte cursor;
  /** Start of the options list window + cursor range of list */
  private byte windowStart;
  /** End of the options list window */
  private byte windowEnd;
  /** Total number of items in options array */
  private byte optionCount;
  /** Integer representing the currently selected option from options array.
   The value of this int can range from 0 to optionCount - 1. */
  private byte selectedIndex;
  /** A vector containing the wrapped title string if the title string font 
      width exceeds the width of the SelectList. */
  private Vector wrappedTitle;
  /** A boolean which gets set to true when this SelectList has only one option */
  private boolean singleOption;
  /** An array of images that can be shown in the SelectList */
  private Image[] images = null; 
  private boolean highlighted = false;
  
  /**
   * Creates a component using the specified label and the list of options.
   * @param label String representing the title of the SelectList.
   * @param options String[] representing an array of strings which contain 
   *                the SelectList options.
   */
  public SelectList(String label, String[] options) {
    // A null options array makes setOptions throw. The exception is only printed, so updateLayout
    // is skipped.
    try {
      type = 2;
      title = label;
      width = FormCanvas.width - VContainer.margin;
      setOptions(options);
      updateLayout();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Height covers the title lines, one row for the selection box, and 2 px. The popup is not
   * included and draws below bottom. With lineHeight 16: no title gives 18, a one-line title 34, a
   * title wrapped to 3 lines 66.
   */
  public final void updateLayout() {
    if (title != null) {
      if (font.stringWidth(title) > FormCanvas.width - (x + padding)) {
        wrappedTitle = wrapText(title, FormCanvas.width - (x + padding), 0, font);
        height = lineHeight * (wrappedTitle.size() + 1) + 2;
      } else {
        height = (lineHeight << 1) + 2;
      }
    } else {
      height = lineHeight + 2;
    }
    bottom = y + height;
  }
  
  /**
   * Gets the number of visible rows (options) when List is focused
   * (i.e. component is awake to be used).  
   * @return byte representing number of visible options.
   */
  public final byte getVisibleRows() {
    return visibleRows;
  }
  
  /**
   * Draws the contents of the List component to the specified graphics 
   * context.  
   * @param g The graphics instance to draw to.
   */
  public final void paint(Graphics g) { try {
    if (hidden) return;
    g.setColor(0);    // Black
    g.setFont(font);
    int offsetY = y;  // store current Y for making a selection box
    if (title != null) {
      // Draw the title
      if (!disabled) {
        if (isFocused()) g.setColor(focusColor);
        else g.setColor(normalColor);
      } else g.setColor(disabledColor);
      
      // If title text overflows, adjust drawing positions accordingly
      if (wrappedTitle != null) {
        // Each wrapped title line pushes the box down one row.
        drawWrapped(g, wrappedTitle, 0, x + padding, y, font, g.getColor(), fontHeight);
        offsetY += lineHeight * wrappedTitle.size(); // draw options below title
      } else {
        g.setFont(font);
        g.drawString(title, x + padding, y + fontHeight + 2, 
            Graphics.BOTTOM|Graphics.LEFT);
        offsetY += lineHeight; // draw options below title
      }
    }
    
    // Draw a box in a select unit color if required, else do nothing
    if(!isTransparent()) {
      g.setColor(selectionFill);
      g.fillRect(x, offsetY, width, lineHeight);
    }
    
    // Draw rectangular border
    if (!disabled) {
      if (isFocused()) {
        g.setColor(focusColor);
        // Focus adds this inner rectangle inside the outer border drawn below.
        g.drawRect(x + 1, offsetY + 1, width - 2, lineHeight - 2);
      } else {
        g.setColor(borderColor);
      }
    } else {
      g.setColor(disabledColor);      
    }
    g.drawRect(x, offsetY, width, lineHeight);
    
    // Write the current selection from the list in the rectangular box
    if (!disabled) {
      g.setColor(0); // Black
    } else {
      g.setColor(disabledColor);
    }
    g.setFont(font);
    
    // Text width budget; the closed box also leaves room for the arrow image plus 4 px.
    int maxTextWidth = width - padding - 5;
    int textX = x + padding;
    
    String temp = options.length > 0 ? options[selectedIndex] : FormCanvas.emptyText;
    if (font.stringWidth(temp) > maxTextWidth - (VContainer.arrowImage.getWidth() + 4))
      temp = truncate(temp, maxTextWidth - (VContainer.arrowImage.getWidth() + 4), font);    
    g.drawString(temp, textX, offsetY + lineHeight - 1, 
        Graphics.BOTTOM|Graphics.LEFT);

     // Draw arrow if list has > 1 item
    if (options.length > 1) {
      g.drawImage(
          VContainer.arrowImage, x + width - 2 /* leave some place from right */, 
          offsetY + lineHeight / 2, 
          Graphics.VCENTER|Graphics.RIGHT);
    }
    
    // Draw the option popup when the list is expanded
    offsetY += lineHeight;
    if (expanded) {
        if(!isTransparent()) {
          g.setColor(selectionFill);
          g.fillRect(x, offsetY, width, lineHeight * visibleRows);
        }
        if (isFocused()) g.setColor(focusColor);
        else g.setColor(borderColor);
        // Draw the border of the popup
        g.drawRect(x, offsetY, width, lineHeight * visibleRows);
        // Detect long strings in the options if any
        
        byte tStart = windowStart;
        byte tEnd = windowEnd;
        
        // A cursor option too wide for one row takes two rows, so one fewer option fits. The last
        // row is dropped, or the first when the cursor is on the final option.
        if (font.stringWidth(options[cursor]) >= maxTextWidth) {
          if (cursor != optionCount - 1) windowEnd--;
          else windowStart++;
        }
        
        // Display options according to visible rows and from the window start
        for (int i= windowStart; i < windowEnd; i++ ) {
          temp = options[i];
          if (i == cursor) {
            if (font.stringWidth(temp) < maxTextWidth) {
              g.setColor(165, 190, 215); // Highlight color
              g.fillRect(x + 1, offsetY, width - 1, lineHeight);
              g.setColor(highlightTextColor);
              g.drawString(temp, textX, offsetY + fontHeight + 1, Graphics.LEFT|Graphics.BOTTOM);
            } else {
              // wrap available text onto 2 lines
              Vector linesVector = wrapText(temp, maxTextWidth, 0, font);
              // if text doesn't fit, add ellipses
              if (linesVector.size() > 2) {
                String s = (String) linesVector.elementAt(1);
                // only 2 lines fit, so remove the others
                linesVector.setSize(1); 
                linesVector.addElement(truncate(s, maxTextWidth, font));
              }
              g.setColor(165, 190, 215); // Highlight color
              g.fillRect(x, offsetY, width, linesVector.size() * lineHeight);
              drawWrapped(g, linesVector, 0, textX, offsetY, font, highlightTextColor, fontHeight);
              // Adds the second row; with the step at the end of the loop, the entry uses two
              // rows.
              offsetY += lineHeight;
            }
          } else {
            g.setColor(0);
            if (font.stringWidth(temp) <= maxTextWidth) {
              g.drawString(temp, textX, offsetY + fontHeight + 1, Graphics.LEFT|Graphics.BOTTOM);
            } else {
              // truncate string
              temp = truncate(temp, maxTextWidth, font);
              g.drawString(temp, textX, offsetY + lineHeight, Graphics.LEFT|Graphics.BOTTOM);
            }
          }
          offsetY += lineHeight;
        } // for loop ends
        // Set back the window start
        this.windowStart = tStart;
        this.windowEnd = tEnd;
    }
  } catch (Exception e) { e.printStackTrace(); }
}
  
  /**
   * Moves the popup cursor for the UP/DOWN game action of a key.
   * @param keyCode Integer key code that is mapped to a game action.
   */
  protected final void keyRepeated(int keyCode) { 
    // Do nothing if list has only 1 option
    if (singleOption) return;
    // UP at the top wraps to the last option and DOWN at the bottom to the first. With 7 options
    // and 3 rows, UP from 0 gives window 4..7 and cursor 6.
    int action = FormCanvas.instance.getGameAction(keyCode);
    switch(action) {
      // Traverse up
      case Canvas.UP: {
        if (cursor > 0) {
          // Move window position up if cursor (selection) moves up
          if ((cursor < windowStart + 2) && (windowStart > 0)) {
            windowStart--;
            windowEnd--;
          }
          cursor--;
          return;
        } else {// Move to the last element
          windowEnd = optionCount;
          windowStart = (byte)(optionCount - visibleRows);
          cursor = (byte)(optionCount - 1);
        }
        break;
      }
      case Canvas.DOWN: {
        // Move selection down until consumed all elements
        if (cursor < optionCount - 1) {
          cursor++; 
        } else {// Bring the first element into view
          windowStart = 0;
          windowEnd = visibleRows;
          cursor = 0;
        }
        // Move view down one position if selection moves down - except if
        // whole list fits into visibleRows number of items
        if (visibleRows < optionCount && cursor >= (windowEnd - 1)
                                      && cursor < optionCount - 1) {
          windowStart++;
          windowEnd++;
        }
        break;
      }
    }
  }

  /* This method does nothing within SelectList. */
  protected final void onKeyRepeat(int gameAction) {}

  /**
   * Handles a key press: the select key opens or closes the popup,
   * UP/DOWN move the popup cursor.
   * @param keyCode Integer representing the pressed key.
   */
  protected final void keyPressed(int keyCode) {
    // Do nothing if list has only 1 option or is disabled
    if (singleOption || disabled) return;

    // The cursor moves even while collapsed; selectedIndex changes only when the popup is closed
    // by a select key.
    int gameAction = FormCanvas.instance.getGameAction(keyCode);
    
    // Toggles the popup. Closing commits the cursor; opening moves the cursor and window to the
    // current selection.
    if (keyCode == 10 || gameAction == Canvas.FIRE || keyCode == VContainer.selectKey) {
      if (expanded) {
        setSelection(cursor);
        expanded = false;
      } else {
        expanded = true;
        setSelection(selectedIndex);
      }
      // The key is passed on to the canvas on every path, after this list has handled it.
      FormCanvas.instance.dispatchKey(keyCode);
      parent.repaintScreen();
      return;
    }
    
    switch(gameAction) {
      case Canvas.UP: {
        if (cursor > 0) {
          // Move window position up if cursor (selection) moves up
          if ((cursor < windowStart + 2) && (windowStart > 0)) {
            windowStart--;
            windowEnd--;
          }
          cursor--;
        } else {// Move to the last element
          windowEnd = optionCount;
          windowStart = (byte)(optionCount - visibleRows);
          cursor = (byte)(optionCount - 1);
        }
        parent.repaintScreen();
        break;
      }
      case Canvas.DOWN: {
        // Move selection down until consumed all elements
        if (cursor < optionCount - 1) {
          cursor++; 
        } else {// Bring the first element into view
          windowStart = 0;
          windowEnd = visibleRows;
          cursor = 0;
        }
        // Move view down one position if selection moves down - except if
        // whole list fits into visibleRows number of items
        if (visibleRows < optionCount && cursor >= (windowEnd - 1)
                                      && cursor < optionCount - 1) {
          windowStart++;
          windowEnd++;
        }
        parent.repaintScreen();
        break;
      }
    }
    FormCanvas.instance.dispatchKey(keyCode);
  }
  
  /**
   * Checks whether the List component is awake to be used.
   * @return Returns state as boolean value.
   */ 
  public final boolean isExpanded() {
    return expanded;
  }
  
  /**
   * Sets the status of list to closed (auto-sleep).
   */
  public final void collapse() {
    // Closes without committing the cursor; selectedIndex keeps its value.
    expanded = false;
  }
  
  /**
   * Sets the status of list to open with the specified item selected/focused.
   * @param index (Zero-based) index of the item to select.
   */
  public final void setSelection(byte index) {
    // Keeps a full window when possible. With 7 options and 3 rows, index 5 gives window 4..7 and
    // index 2 gives 2..5. No range check is made on index.
    selectedIndex = index;
    // Maintain the window position according to the
    // selected item - so window stays at end if
    // we chose an item at the end - makes sense
    if (selectedIndex > optionCount - visibleRows) {
      windowEnd = optionCount;
      windowStart = (byte) (optionCount - visibleRows);
    } else {
      windowStart = selectedIndex;
      windowEnd = (byte) (selectedIndex + visibleRows);
    }
    //when options overflow focus item should be marked
    cursor = selectedIndex;
  }
  
  /**
   * Sets the options of the List dynamically.
   * @param options String[] containing the options of the List.
   */
  public final void setOptions(String[] options) {
    // options must not be null. An empty or one-item array marks the list single-option, and key
    // presses are then ignored.
    this.options = options;
    if (this.options.length < 2) 
      singleOption = true;
    else 
      singleOption = false;
    
    // Rows shown are the option count capped at 3.
    if (this.options.length < visibleRows) 
      visibleRows = (byte) this.options.length;
    else 
      visibleRows = 3;
    windowStart = 0;
    windowEnd = visibleRows;
    // Counts and indices are bytes, so more than 127 options do not fit.
    optionCount = (byte) this.options.length;
    this.cursor = 0;
    this.selectedIndex = 0;
  }
  
  /**
   * Returns true if this List has only one option.
   * @return boolean True if List contains only one option.
   */
  public final boolean isSingleOption() {
    return singleOption;
  }

  /**
   * Gets the (zero-based) index of the currently selected item.
   * @return byte representing the chosen index.
   */
  public final byte getSelectedIndex() {
    return selectedIndex;
  }
  
  /**
   * Gets the currently selected item.
   * @return String representing the current selection.
   */
  public final String getSelectedOption() {
    return options.length > 0 ? options[selectedIndex] : null;
  }
  
  protected void setPosition(int newX, int newY) {
    this.x = newX;
    this.y = newY;
    if (wrappedTitle != null) {
      // Reuses the existing title wrap rather than re-wrapping for the new x; otherwise the height
      // matches updateLayout.
      height = lineHeight * (wrappedTitle.size() + 1) + 2;
    } else {
      if (title != null) height = (lineHeight << 1) + 2;
      else height = lineHeight + 2;
    }
    bottom = y + height;
    invalidated = true;
  }
}
