/*
 * A scrolling list of ContactItem rows drawn on a FormCanvas. setItems keeps the caller's vector
 * and flattens it into visibleItems, skipping dirty items unless showAll is set, descending into
 * the children of modified, collapsed items, and growing rowHeight to fit every font and icon.
 * paint rebuilds that flat list on each call, draws every other row on one line through drawItem,
 * and draws the selected row across weight lines with wrapped label and subtitle. The scroll
 * position is the pair topIndex and cursorOffset, moved by the key handlers through moveSelection
 * and pulled back into range by getSelectedItem.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ItemListView extends BaseItem {
	/**
	 * Cleared by setHeight and setWidth so that setPosition stops recomputing bounds from the
	 * canvas size.
	 */
	protected boolean autoLayout = true;
	// This is the master item list that we got from the caller
	private Vector items;
	//  A separate local vector for display purposes
	private Vector visibleItems;
	/**
	 * Index in visibleItems of the first row drawn; the selected index is topIndex + cursorOffset.
	 */
	private int topIndex;
	/**
	 * Index of the last row drawn by the latest paint; moveSelection compares cursorOffset with
	 * lastIndex - topIndex to decide between moving the cursor and scrolling.
	 */
	private int lastIndex;
	/**
	 * Cap on wrapped lines for the selected row; paint lowers it by 2 while it exceeds
	 * maxVisibleRows or is negative.
	 */
	private int maxLines;
	private int maxVisibleRows;
	int padding;
	/**
	 * Starts at fontHeight + padding and is only ever raised by updateRowHeight, never lowered.
	 */
	private int rowHeight;
	private int cursorOffset;
	boolean scrollBarVisible;
	protected int scrollBarWidth;
	private int textWidth;
	/**
	 * Row count the scroll bar is scaled against; paint sets it to the visible rows plus the extra
	 * lines of the selected item.
	 */
	private int itemCount;
	private boolean atEnd;
	private boolean atStart;
	private boolean showAll = false;
	private String continuationPrefix;
	private boolean centerIcons = true;
	private boolean pinned = false;
	private int pageScale = 1;
	public boolean keyConsumed;
	private String emptyMessage = " List is Empty ";
	private int unitScale;
	Font font = defaultFont;
	/**
	 * Fixed-point scale used by drawScrollBar, so 1000 stands for one pixel of thumb step.
	 */
	private int scrollUnit;
	/**
	 * Fractional thumb step carried between paints until it reaches scrollUnit.
	 */
	private int scrollRemainder;
	/**
	 * Last nonzero pixel step, reused while the accumulated step is still below one pixel.
	 */
	private int scrollOffset;
	private String separator = "-";
	private boolean compactMode;
	private boolean stripNewlines;

	public ItemListView(FormCanvas canvas) {
		this.itemCount = 1000;
		this.unitScale = 1;
		this.scrollUnit = 1000;
		this.scrollRemainder = 0;
		this.type = 10;
		this.visibleItems = new Vector();
		this.showAll = false;
		this.centerIcons = true;
		this.padding = 1;
		// padding must be set before this line, because the starting row height includes it.
		this.rowHeight = this.fontHeight + this.padding;
		// Bounds come first because scrollBarWidth and updateLayout below both read width and
		// height.
		this.computeBounds();
		this.maxLines = 4;
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(FormCanvas.spaceText);
		stringBuffer.append(this.separator);
		stringBuffer.append(FormCanvas.spaceText);
		// Gives space + separator + space, the text placed between a label and its subtitle.
		this.continuationPrefix = stringBuffer.toString();
		// For example, a width of 240 gives a 6-pixel bar.
		this.scrollBarWidth = this.width / 35;
		this.updateLayout();
		this.cursorOffset = 0;
	}

	/**
	 * Also moves bottom so that it stays y + height; autoLayout is turned off so a later
	 * setPosition keeps this height.
	 */
	public void setHeight(int height) {
		autoLayout = false;
		this.height = height;
		this.bottom = this.height + this.y;
	}

	public void setWidth(int width) {
		autoLayout = false;
		this.width = width;
	}

	/**
	 * Fills the canvas from y down to its bottom edge, with an x margin on both sides; a 240-wide
	 * canvas at x = 5 gives width 230.
	 */
	void computeBounds() {
		this.height = FormCanvas.height - this.y;
		this.width = FormCanvas.width - 2 * this.x;
		this.bottom = this.height + this.y;
	}

	public final void enableShowAll(boolean enabled) {
		this.showAll = enabled;
	}

	/**
	 * Must run again whenever width, height, rowHeight or scrollBarVisible change. maxVisibleRows
	 * is a floored division, so a height of 200 with rowHeight 17 gives 11 rows.
	 */
	final void updateLayout() {
		if (this.scrollBarVisible) {
			this.textWidth = this.width - this.scrollBarWidth - 2;
		} else {
			this.textWidth = this.width - 2;
		}
		this.maxVisibleRows = this.height / this.rowHeight;
	}

	/**
	 * A null or empty vector clears both lists; otherwise the caller's vector itself is kept as
	 * the master list and flattened at once.
	 */
	public final void setItems(Vector vector) {
		if (vector == null) {
			this.clearItems();
			return;
		}
		if (vector.size() <= 0) {
			this.clearItems();
			return;
		}
		this.items = vector;
		this.rebuildVisibleItems(this.items);
	}

	public final Vector getItems() {
		return this.items;
	}

	/**
	 * Checks the master list, so a list whose entries are all dirty counts as non-empty yet draws
	 * no rows.
	 */
	public final boolean isEmpty() {
		if (this.items == null || this.items.size() <= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Depth-first flatten: each expanded item's children follow it directly, in order, and every
	 * added item can raise rowHeight.
	 */
	private void rebuildVisibleItems(Vector vector) {
		this.visibleItems = null;
		this.visibleItems = new Vector();
		if (vector == null) {
			return;
		}
		ContactItem item;
		for (int i = 0; i < vector.size(); ++i) {
			item = (ContactItem) vector.elementAt(i);
			if (item.dirty && !this.showAll) continue;
			this.visibleItems.addElement(item);
			this.updateRowHeight(item);
			if (item.modified) {
				if (item.collapsed) {
					this.addVisibleItems(item.children);
				}
			}
		}
		this.visibleItems.size();
	}

	/**
	 * Jumps the selection to the last visible item and marks the list as at its end. With 20
	 * items, 8 rows and a last item of weight 2, lastIndex becomes 19, cursorOffset 6 and topIndex
	 * 13, so 13 + 6 selects item 19; a list that fits just sets cursorOffset to size - 1.
	 */
	final void updateScrollState() {
		try {
			int rows = this.height / (this.rowHeight * this.pageScale);
			if (this.visibleItems.size() > rows) {
				this.lastIndex = this.visibleItems.size() - 1;
				ContactItem contactItem = (ContactItem) this.visibleItems.elementAt(this.lastIndex);
				this.cursorOffset = rows - contactItem.weight;
				this.topIndex = this.lastIndex - (rows - contactItem.weight);
			} else {
				this.cursorOffset = this.visibleItems.size() - 1;
			}
			this.atEnd = true;
			this.atStart = false;
			return;
		}
		catch (Exception exception) {
			exception.printStackTrace();
			return;
		}
	}

	/**
	 * Same filter and recursion as rebuildVisibleItems, applied to one child vector.
	 */
	private void addVisibleItems(Vector vector) {
		if (vector == null) {
			return;
		}
		if (vector.size() == 0) {
			return;
		}
		int i = 0;
		while (i < vector.size()) {
			ContactItem item = (ContactItem) vector.elementAt(i);
			if (!item.dirty || this.showAll) {
				this.visibleItems.addElement(item);
				this.updateRowHeight(item);
				if (item.modified && item.collapsed) {
					this.addVisibleItems(item.children);
				}
			}
			++i;
		}
	}

	public void paint(Graphics graphics) {
		if (this.hidden) {
			return;
		}
		// An empty list shows only the wrapped empty message and skips the background and border.
		if (this.isEmpty()) {
			graphics.setFont(this.font);

			graphics.setColor(BaseItem.emptyColor);
			Vector vector = this.wrapText(this.emptyMessage, this.width - 10, 0, graphics.getFont());
			this.drawWrapped(graphics, vector, 0, this.x + 2, this.y, graphics.getFont(), graphics.getColor(), graphics.getFont().getHeight());
			return;
		}
		graphics.setColor(0);
		if (!this.isTransparent()) {
			graphics.fillRect(this.x, this.y, this.width, this.height);
		}
		graphics.setColor(0);
		graphics.drawRect(this.x, this.y, this.width, this.height);
		try {
			this.updateLayout();
			if (this.maxLines > this.maxVisibleRows || this.maxLines < 0) {
				this.maxLines -= 2;
			}
			if (this.isEmpty()) {
				return;
			}
			// Rebuilt on every paint so that expanding or collapsing an item shows up at once.
			this.rebuildVisibleItems(this.items);
			graphics.setGrayScale(0);
			boolean wasScrollBarVisible = this.scrollBarVisible;
			int rows = this.maxVisibleRows;
			if (this.getSelectedItem() != null) {
				// The selected row spans weight lines, so 10 items with a selected weight of 3
				// count as 12 rows.
				this.itemCount = this.visibleItems.size() - 1 + this.getSelectedItem().weight;
			} else {
				this.itemCount = this.visibleItems.size();
			}
			this.scrollBarVisible = this.itemCount > rows;
			if (this.topIndex > 0) {
				// Once scrolled away from the top, the bar stays visible even if the rest now
				// fits.
				this.scrollBarVisible = true;
			}
			// textWidth depends on the bar, so layout is recomputed only when its visibility
			// flips.
			if (wasScrollBarVisible != this.scrollBarVisible) {
				this.updateLayout();
			}
			if (this.scrollBarVisible) {
				this.drawScrollBar(graphics, this.x + this.textWidth + 2, this.y, this.scrollBarWidth, this.height, this.topIndex, this.cursorOffset);
			}
			int rowY = this.y + 1;
			if (this.visibleItems.size() != 0) {
				ContactItem selected = this.getSelectedItem();
				// Index of the selected row, one less when cursorOffset has run past the list
				// size; it keeps a duplicate item elsewhere in the list from being drawn as
				// selected.
				int selectedIndex = this.visibleItems.size() == 0 ? -1 : (this.cursorOffset < this.visibleItems.size() ? this.topIndex + this.cursorOffset : this.topIndex + this.cursorOffset - 1);
				for (int i = this.topIndex; i < this.visibleItems.size(); i++) {
					ContactItem item = (ContactItem) this.visibleItems.elementAt(i);
					// Stops at the first row that would cross the bottom edge, so lastIndex is the
					// last row fully drawn.
					if (rowY + this.rowHeight > this.height + this.y) break;
					this.lastIndex = i;
					if (selected != null) {
						if (item.equals(selected) && i == selectedIndex) {
							if (rowY + selected.weight * this.rowHeight > this.height + this.y + 2) {
								// The expanded selection does not fit: scroll it into view and repaint
								int fitRows = this.height / this.rowHeight - selected.weight;
								// Rows the cursor lies below the last spot where the whole block
								// fits. With 10 rows and weight 3, fitRows is 7; cursorOffset 9
								// gives shift 2, topIndex moves down 2 and cursorOffset becomes 7.
								int shift = this.cursorOffset - fitRows;
								if (shift > 0) {
									this.topIndex += shift;
									int lineY = this.y;
									// Walks the new window only to recompute lastIndex; nothing is
									// drawn here.
									for (int j = this.topIndex; j < this.visibleItems.size(); j++) {
										ContactItem other = (ContactItem) this.visibleItems.elementAt(j);
										if (lineY + this.rowHeight > this.height + this.y + 2) break;
										this.lastIndex = j;
										if (other.equals(selected) && j == selectedIndex) {
											if (lineY + selected.weight * this.rowHeight > this.height + this.y + 2) break;
											lineY += selected.weight * this.rowHeight;
										} else {
											lineY += this.rowHeight;
										}
									}
									this.cursorOffset = fitRows;
									// Repaints the whole canvas with the new scroll position; the
									// break after it ends this pass, which is now out of date.
									FormCanvas.instance.paint(graphics);
								}
								break;
							}
							int left = this.x;
							Vector subtitleLines = null;
							boolean hasSubtitle = false;
							if (this.visibleItems.size() != 0) {
								ContactItem current = this.getSelectedItem();
								// Text starts 4 pixels past the item's alignment, plus the icon
								// width when the icon is shown, which it is unless compactMode
								// hides it for a modified item that is not collapsed.
								int textX = 4 + current.alignment + left;
								if ((!this.compactMode && current.modified || !current.modified || current.modified && current.collapsed) && current.icon != null) {
									textX += current.icon.getWidth();
								}
								Vector labelLines = this.wrapText(current.label, this.textWidth - textX, 0, current.focusFont);
								if (labelLines.size() > this.maxLines) {
									labelLines = truncateLines(labelLines, this.maxLines);
								}
								int lineCount = labelLines.size();
								// An empty wrap result falls back to the whole label as one line,
								// so the last-line lookup below stays in range.
								if (labelLines.size() == 0) {
									labelLines.addElement(current.label);
									lineCount = labelLines.size();
								}
								// x where a subtitle could continue on the last label line: that
								// line's width plus 2.
								int subtitleOffset = current.focusFont.stringWidth((String) labelLines.elementAt(lineCount - 1)) + 2;
								if (current.subtitle != null && !current.subtitle.equals(FormCanvas.emptyText)) {
									// The subtitle continues on the last label line when it fits there
									if (subtitleOffset < this.textWidth - textX - 10 && subtitleOffset > 0) {
										// The subtitle shares the last label line, so that line is
										// not counted twice.
										--lineCount;
									} else {
										// An offset of 2 means the subtitle starts on its own
										// line; the drawing code below uses this to choose its y.
										subtitleOffset = 2;
									}
									// Lines left for the subtitle under the cap, counted before
									// the subtitle lines are added.
									int remainingLines = this.maxLines - lineCount;
									hasSubtitle = true;
									current.subtitle.indexOf(FormCanvas.spaceText);
									String subtitleText = new StringBuffer().append(this.continuationPrefix).append(current.subtitle).toString();
									subtitleLines = this.wrapText(subtitleText, this.textWidth - textX, subtitleOffset, current.font);
									if (subtitleLines != null) {
										if (subtitleLines.size() != 0) {
											lineCount += subtitleLines.size();
											if (lineCount > this.maxLines) {
												lineCount = this.maxLines;
												// truncateLines changes the vector in place, so the
												// unused return value loses nothing.
												truncateLines(subtitleLines, remainingLines);
											}
										} else {
											lineCount++;
											subtitleLines.addElement(subtitleText);
										}
									} else {
										lineCount++;
										subtitleLines = new Vector();
										subtitleLines.addElement(subtitleText);
									}
								}
								// The row's weight must equal its line count before anything is
								// drawn; when it differs, the new weight is stored and the whole
								// canvas repainted, so rows below move and only the following pass
								// draws this block.
								if (current.weight != lineCount) {
									current.weight = lineCount;
									FormCanvas.instance.paint(graphics);
								} else {
									if (this.isFocused()) {
										graphics.setColor(selectedColor);
									} else {
										graphics.setColor(current.textColor);
									}
									// The highlight covers all weight lines of the row plus one
									// pixel.
									graphics.fillRect(left, rowY, this.textWidth, current.weight * this.rowHeight + 1);
									if (this.isFocused()) {
										graphics.setColor(0);
										graphics.drawRect(left, rowY, this.textWidth, current.weight * this.rowHeight + 1);
									}
									if ((!this.compactMode && current.modified || !current.modified || current.modified && current.collapsed) && current.icon != null) {
										// Centers the icon in the first line: rowHeight 17 and an
										// icon 12 high give an offset of 2, plus 1 pixel below.
										int iconSpace = this.rowHeight - current.icon.getHeight();
										int iconOffset;
										if (iconSpace > 0) {
											iconOffset = iconSpace / 2;
										} else {
											iconOffset = 0;
										}
										// Anchor 20 is Graphics.TOP | Graphics.LEFT.
										graphics.drawImage(current.icon, left + current.alignment, rowY + iconOffset + 1, 20);
									}
									if (current.selected) {
										int arrowOffset;
										if (this.centerIcons) {
											int arrowSpace = this.rowHeight - VContainer.arrowIcon.getHeight();
											if (arrowSpace > 0) {
												arrowOffset = arrowSpace / 2;
											} else {
												arrowOffset = 0;
											}
										} else {
											arrowOffset = 2;
										}
										// The selection arrow sits left of the item's alignment
										// with a 2-pixel gap.
										graphics.drawImage(VContainer.arrowIcon, left + current.alignment - VContainer.arrowIcon.getWidth() - 2, rowY + arrowOffset, 20);
									}
									int textY = rowY + this.padding;
									if (this.isFocused()) {
										this.drawLines(graphics, labelLines, 0, textX, textY, current.focusFont, 0, current.focusFont.getHeight(), this.rowHeight);
									} else {
										this.drawLines(graphics, labelLines, 0, textX, textY, current.focusFont, current.borderColor, current.focusFont.getHeight(), this.rowHeight);
									}
									// Subtitle lines start below the label lines, or one row
									// higher when the subtitle continues on the last label line
									// (offset above 2).
									int subtitleY = textY + this.rowHeight * labelLines.size();
									if (current.subtitle != null && hasSubtitle) {
										if (subtitleOffset > 2) {
											subtitleY -= this.rowHeight;
										}
										if (this.isFocused()) {
											this.drawLines(graphics, subtitleLines, subtitleOffset, textX, subtitleY, current.font, 0, current.font.getHeight(), this.rowHeight);
										} else {
											this.drawLines(graphics, subtitleLines, subtitleOffset, textX, subtitleY, current.font, current.borderColor, current.font.getHeight(), this.rowHeight);
										}
									}
								}
							}
							// The selected block takes weight rows, so the next row starts below
							// all of them.
							rowY += selected.weight * this.rowHeight;
						} else {
							this.drawItem(graphics, item, rowY);
							rowY += this.rowHeight;
						}
					} else {
						this.drawItem(graphics, item, rowY);
						rowY += this.rowHeight;
					}
				}
				if (this.isFocused()) {
					this.atStart = false;
					this.atEnd = false;
					// The edge flags are refreshed only while focused: at the start when the first
					// item is selected, at the end when the cursor is on the last drawn row and
					// that row is the last item.
					if (this.cursorOffset == 0 && this.topIndex == 0) {
						this.atStart = true;
					}
					if (this.cursorOffset == this.lastIndex - this.topIndex && this.lastIndex == this.visibleItems.size() - 1) {
						this.atEnd = true;
					}
				}
			}
			return;
		}
		catch (Exception exception) {
			exception.printStackTrace();
			return;
		}
	}

	/**
	 * Raises rowHeight to the tallest of the item's font, focus font and icon, each plus padding;
	 * with padding 1 and heights 14, 16 and 20 it becomes 21.
	 */
	private void updateRowHeight(ContactItem contactItem) {
		int n = 0;
		if ((n += contactItem.font.getHeight() + this.padding) > this.rowHeight) {
			this.rowHeight = n;
		}
		if ((n = contactItem.focusFont.getHeight() + this.padding) > this.rowHeight) {
			this.rowHeight = n;
		}
		if (contactItem.icon != null && (n = contactItem.icon.getHeight() + this.padding) > this.rowHeight) {
			this.rowHeight = n;
		}
	}

	/**
	 * Draws one unselected row on a single line: icon, arrow if selected, truncated label, then
	 * the subtitle after the label only when the label fit whole. compactMode hides the icon of
	 * every modified item here, collapsed or not.
	 */
	private void drawItem(Graphics graphics, ContactItem contactItem, int rowY) {
		try {
			int iconOffset;
			int left = this.x;
			if ((!this.compactMode && contactItem.modified || !contactItem.modified) && contactItem.icon != null) {
				iconOffset = 0;
				int iconSpace = this.rowHeight - contactItem.icon.getHeight();
				if (iconSpace > 0) {
					iconOffset = iconSpace / 2;
				}
				graphics.drawImage(contactItem.icon, left + contactItem.alignment, rowY + iconOffset + 1, 20);
			}
			// Vertical arrow offset: centered in the row when centerIcons is set, else a fixed 2
			// pixels.
			iconOffset = contactItem.selected ? (this.centerIcons ? this.rowHeight - VContainer.arrowIcon.getHeight() > 0 ? (this.rowHeight - VContainer.arrowIcon.getHeight()) / 2 : 0 : 2) : 0;
			if (contactItem.selected) {
				graphics.drawImage(VContainer.arrowIcon, left + contactItem.alignment - VContainer.arrowIcon.getWidth() - 2, rowY + iconOffset, 20);
			}
			graphics.setFont(contactItem.focusFont);
			int textTop = this.padding;
			int textX = 4 + contactItem.alignment + left;
			if (!this.compactMode && contactItem.modified || !contactItem.modified) {
				if (contactItem.icon != null) {
					textX += contactItem.icon.getWidth();
				}
			}
			String label = contactItem.label;
			if (this.compactMode) {
				// compactMode shows sortKey in place of label.
				label = contactItem.sortKey;
			}
			int labelWidth = contactItem.focusFont.stringWidth(label);
			String shownLabel = labelWidth > this.textWidth - textX ? truncate(label, this.textWidth - textX, contactItem.focusFont) : label;
			graphics.setColor(contactItem.borderColor);
			if (this.stripNewlines) {
				shownLabel = ItemListView.replaceAllText(shownLabel, "\n", "");
			}
			// Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so y is the text's bottom edge: row
			// top + padding + font height.
			graphics.drawString(shownLabel, textX, rowY + textTop + contactItem.focusFont.getHeight(), 36);
			// A truncated label leaves no room for a subtitle on this line.
			if (labelWidth > this.textWidth - textX) {
				return;
			}
			if (contactItem.subtitle == null) {
				return;
			}
			if (contactItem.subtitle.equals(FormCanvas.emptyText)) {
				return;
			}
			StringBuffer subtitleText = new StringBuffer();
			subtitleText.append(this.continuationPrefix);
			subtitleText.append(contactItem.subtitle);
			graphics.setFont(contactItem.font);
			graphics.setColor(contactItem.textColor);
			// The subtitle gets only the width left after the full label and is cut to fit with an
			// ellipsis.
			if (contactItem.font.stringWidth(subtitleText.toString()) > this.textWidth - textX - labelWidth) {
				subtitleText = ItemListView.truncateToWidth(subtitleText, this.textWidth - textX - labelWidth, contactItem.font);
			}
			if (this.stripNewlines) {
				graphics.drawString(ItemListView.replaceAllText(subtitleText.toString(), "\n", ""), textX + contactItem.focusFont.stringWidth(label), rowY + textTop + contactItem.font.getHeight(), 36);
				return;
			}
			graphics.drawString(subtitleText.toString(), textX + contactItem.focusFont.stringWidth(label), rowY + textTop + contactItem.font.getHeight(), 36);
			return;
		}
		catch (Exception exception) {
			exception.printStackTrace();
			return;
		}
	}

	public final void setCompactMode(boolean enabled) {
		this.compactMode = enabled;
	}

	/**
	 * Replaces every literal occurrence of target. The search resumes after the inserted
	 * replacement, so a replacement containing target is not scanned again.
	 */
	private static String replaceAllText(String text, String target, String replacement) {
		if (text.indexOf(target) == -1) {
			return text;
		}
		int index = 0;
		StringBuffer buffer = new StringBuffer(text);
		int replacementLength = replacement.length();
		int targetLength = target.length();
		while (0 <= (index = buffer.toString().indexOf(target, index))) {
			buffer.delete(index, index + targetLength);
			buffer.insert(index, replacement);
			index += replacementLength;
		}
		text = buffer.toString();
		return text;
	}

	/**
	 * Shortens the vector in place to n lines and marks the cut on the new last line by dropping
	 * up to 3 characters and adding ellipsisText: "abcdef" becomes "abc" plus the ellipsis, while
	 * "gh" keeps all its characters.
	 */
	private static Vector truncateLines(Vector vector, int n) {
		if (vector.size() <= n) {
			return vector;
		}
		vector.setSize(n);
		// No line left (a label filling maxLines): the subtitle gets none.
		if (n == 0) {
			return vector;
		}
		StringBuffer stringBuffer = new StringBuffer().append((String) vector.elementAt(n - 1));
		if (stringBuffer.length() > 3) {
			stringBuffer.setLength(stringBuffer.length() - 3);
		}
		stringBuffer.append(FormCanvas.ellipsisText);
		vector.removeElementAt(n - 1);
		vector.insertElementAt(stringBuffer.toString(), n - 1);
		return vector;
	}

	/**
	 * Uses the mean width of "W" and "i" as a character estimate and keeps one such width for the
	 * ellipsis. With maxWidth 60 and widths 10 and 4, the mean is 7, available is 53 and the text
	 * is first cut to 7 characters, then shortened one at a time until it fits. Text that already
	 * fits is returned unchanged; a maxWidth below the mean gives the ellipsis alone.
	 */
	private static StringBuffer truncateToWidth(StringBuffer stringBuffer, int maxWidth, Font font) {
		try {
			int textWidth = font.stringWidth(stringBuffer.toString());
			int averageCharWidth = (font.stringWidth("W") + font.stringWidth("i")) / 2;
			if (maxWidth < averageCharWidth) {
				return new StringBuffer(FormCanvas.ellipsisText);
			}
			int available = maxWidth - averageCharWidth;
			int length = available / averageCharWidth;
			if (textWidth > available) {
				while (textWidth > available) {
					try {
						stringBuffer.setLength(length);
					}
					catch (StringIndexOutOfBoundsException stringIndexOutOfBoundsException) {
						stringIndexOutOfBoundsException.printStackTrace();
						break;
					}
					--length;
					textWidth = font.stringWidth(stringBuffer.toString());
				}
				stringBuffer.append(FormCanvas.ellipsisText);
				return stringBuffer;
			}
		}
		catch (Exception exception) {
			exception.printStackTrace();
		}
		return stringBuffer;
	}

	/**
	 * Returns true when nothing is selected; otherwise returns atStart, which is refreshed only by
	 * the next focused paint, so it reflects the position before this move.
	 */
	public final boolean moveUp() {
		if (this.getSelectedItem() == null) {
			return true;
		}
		this.moveSelection(true);
		return this.atStart;
	}

	public final boolean moveDown() {
		if (this.getSelectedItem() == null) {
			return true;
		}
		this.moveSelection(false);
		return this.atEnd;
	}

	/**
	 * Besides FIRE, selection also accepts key codes 13, -20 and selectKey.
	 */
	public void handleKeyPressed(int keyCode) {
		// Cleared on each key press; this class does not set it to true.
		this.keyConsumed = false;
		int gameAction = FormCanvas.instance.getGameAction(keyCode);
		if (gameAction == FormCanvas.UP) {
			this.moveUp();
		} else if (gameAction == FormCanvas.DOWN) {
			this.moveDown();
		} else if (gameAction == FormCanvas.FIRE || keyCode == 13 || -20 == keyCode || keyCode == VContainer.selectKey) {
			if (this.getSelectedItem() == null) {
				return;
			}
			// For a modified item whose children include one that is not dirty, the expanded state
			// is flipped before the key is forwarded.
			ContactItem contactItem = (ContactItem) this.visibleItems.elementAt(this.topIndex + this.cursorOffset);
			if (contactItem.modified) {
				if (!this.areChildrenLoaded(contactItem)) {
					ItemListView.toggleExpanded(contactItem);
				}
			}
			FormCanvas.instance.dispatchKey(keyCode);
			return;
		} else if (keyCode != -8 && keyCode != 8) return;
		FormCanvas.instance.dispatchKey(keyCode);
	}

	/**
	 * True when children is null, empty, or holds only dirty items; false at the first child that
	 * is not dirty.
	 */
	public final boolean areChildrenLoaded(ContactItem contactItem) {
		Vector children = contactItem.children;
		if (children == null) return true;
		int n = 0;
		while (n < children.size()) {
			ContactItem child = (ContactItem) children.elementAt(n);
			if (!child.dirty) {
				return false;
			}
			++n;
		}
		return true;
	}

	/**
	 * Called on key repeat (see keyRepeated): up or down moves the selection and forwards the key.
	 */
	public void handleKeyReleased(int keyCode) {
		int gameAction = FormCanvas.instance.getGameAction(keyCode);
		// Up and down move the selection first, then forward the key to the canvas.
		if (gameAction == FormCanvas.UP) {
			this.moveUp();
			FormCanvas.instance.dispatchKey(keyCode);
			return;
		} else {
			if (gameAction != FormCanvas.DOWN) return;
			this.moveDown();
			FormCanvas.instance.dispatchKey(keyCode);
		}
	}

	protected void keyPressed(int keyCode) {
		handleKeyPressed(keyCode);
	}

	protected void keyRepeated(int keyCode) {
		handleKeyReleased(keyCode);
	}

	/**
	 * Only for expandable, modified items: flips collapsed and refreshes the icon; the next
	 * paint's rebuild then shows or hides the children.
	 */
	public static void toggleExpanded(ContactItem contactItem) {
		if (contactItem.expandable) {
			if (contactItem.modified) {
				contactItem.collapsed = !contactItem.collapsed;
				contactItem.updateIcon();
			}
		}
	}

	/**
	 * Selects the first item at the top with no scroll.
	 */
	public final void resetScroll() {
		this.topIndex = 0;
		this.cursorOffset = 0;
		this.atEnd = false;
		this.atStart = true;
	}

	/**
	 * Returns null when unfocused or the list is empty. When the list has shrunk below topIndex +
	 * cursorOffset, it steps the position back by one row and returns the last item, so it can
	 * change scroll state. Index or null-pointer errors reset the scroll and repaint the parent.
	 */
	public final ContactItem getSelectedItem() {
		if (!this.isFocused()) {
			return null;
		}
		if (this.visibleItems != null && this.visibleItems.size() == 0) {
			return null;
		}
		ContactItem contactItem = null;
		try {
			if (this.topIndex + this.cursorOffset < this.visibleItems.size()) {
				contactItem = (ContactItem) this.visibleItems.elementAt(this.topIndex + this.cursorOffset);
			} else {
				if (this.cursorOffset == 0) {
					if (this.topIndex > 0) {
						--this.topIndex;
						--this.lastIndex;
					}
				} else {
					--this.cursorOffset;
				}
				contactItem = (ContactItem) this.visibleItems.elementAt(this.visibleItems.size() - 1);
			}
		}
		catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
			arrayIndexOutOfBoundsException.printStackTrace();
			this.resetScroll();
			this.parent.repaintScreen();
		}
		catch (NullPointerException nullPointerException) {
			this.resetScroll();
			this.parent.repaintScreen();
		}
		catch (Exception exception) {
		}
		return contactItem;
	}

	/**
	 * Up at the top row scrolls the window up one item, otherwise moves the cursor up. Down on the
	 * last drawn row scrolls only while items remain below lastIndex, otherwise moves the cursor.
	 * lastIndex comes from the latest paint.
	 */
	private void moveSelection(boolean up) {
		try {
			if (up) {
				if (this.cursorOffset == 0) {
					if (this.topIndex > 0) {
						--this.topIndex;
						--this.lastIndex;
					}
				} else {
					if (this.topIndex + (this.cursorOffset - 1) < 0) {
						// Set to 1 so the decrement below leaves the cursor at 0, never negative.
						this.cursorOffset = 1;
					}
					--this.cursorOffset;
				}
			} else if (this.cursorOffset == this.lastIndex - this.topIndex) {
				if (this.lastIndex < this.visibleItems.size() - 1 && this.lastIndex < this.visibleItems.size()) {
					++this.topIndex;
					++this.lastIndex;
				}
			} else {
				++this.cursorOffset;
			}
		}
		catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Both lists become empty vectors rather than null, so isEmpty and the size checks in paint
	 * keep working.
	 */
	private void clearItems() {
		this.items = null;
		this.items = new Vector();
		this.visibleItems = null;
		this.visibleItems = new Vector();
	}

	/**
	 * Bounds are recomputed from the canvas only while autoLayout holds; layout is always
	 * refreshed and the item marked invalidated.
	 */
	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
		if (this.autoLayout) {
			this.computeBounds();
		}
		this.updateLayout();
		this.invalidated = true;
	}

	protected final void onSelectionChanged(int index) {
	}

	private void drawScrollBar(Graphics graphics, int barX, int barY, int barWidth, int barHeight, int top, int offset) {
		try {
			if (this.scrollBarVisible) {
				// Thumb height scales inversely with the row count: 50 rows give 20 pixels, while
				// 400 rows give 2, which is raised to 7.
				int thumbHeight = 1000 / this.itemCount;
				if (thumbHeight > barHeight) {
					thumbHeight = barHeight - 10;
				} else if (thumbHeight < 7) {
					thumbHeight = 7;
				}
				// Step per item in scrollUnit fixed-point; fractions accumulate in scrollRemainder
				int scaledStep = (barHeight * this.scrollUnit - thumbHeight * this.scrollUnit) / this.itemCount;
				int step;
				if (scaledStep < this.scrollUnit) {
					this.scrollRemainder += scaledStep;
					if (this.scrollRemainder < this.scrollUnit) {
						step = 0;
					} else {
						scaledStep = this.scrollRemainder;
						this.scrollRemainder = 0;
						step = scaledStep / this.scrollUnit;
					}
				} else {
					step = scaledStep / this.scrollUnit;
				}
				int pixelStep = step;
				if (step <= 0) {
					// While no whole pixel has built up, the previous nonzero step is reused;
					// scrollOffset starts at 0, so the thumb stays at the top until then.
					pixelStep = this.scrollOffset;
				} else {
					this.scrollOffset = pixelStep;
				}
				int thumbY;
				// The last row pins the thumb to the bottom, whatever the step size.
				if (top + offset == this.itemCount - 1) {
					thumbY = barY + barHeight - thumbHeight;
				} else {
					thumbY = barY + (top + offset) * pixelStep;
				}
				graphics.setColor(BaseItem.scrollColor);
				graphics.fillRect(barX, barY, barWidth, barHeight);
				graphics.setColor(BaseItem.scrollBorderColor);
				graphics.drawRect(barX, barY, barWidth, barHeight);
				// A thumb that would run past the bottom is drawn flush with the bottom instead.
				if (thumbY < barHeight + barY - thumbHeight) {
					graphics.fillRect(barX, thumbY, barWidth, thumbHeight);
				} else {
					thumbY = barY + barHeight - thumbHeight;
					graphics.fillRect(barX, thumbY, barWidth, thumbHeight);
				}
				graphics.setColor(BaseItem.scrollColor);
				// The inner outline is drawn only when the bar is wide enough to hold it.
				if (barWidth > 3) {
					graphics.drawRect(barX + 1, thumbY + 1, barWidth - 2, thumbHeight - 3);
				}
			}
			return;
		}
		catch (Exception exception) {
			exception.printStackTrace();
			return;
		}
	}

	/**
	 * Returns to full-canvas bounds, a top scroll position and the default font.
	 */
	public final void reset() {
		this.computeBounds();
		this.resetScroll();
		this.updateLayout();
		this.font = defaultFont;
	}

	/**
	 * Both edge flags come from the latest focused paint or scroll reset, not from the current key
	 * press.
	 */
	public final boolean isAtBottom() {
		return this.atEnd;
	}

	public final boolean isAtTop() {
		return this.atStart;
	}

	public final void setEmptyMessage(String string) {
		this.emptyMessage = string;
	}

	public final void setStripNewlines(boolean enabled) {
		this.stripNewlines = enabled;
	}
}
