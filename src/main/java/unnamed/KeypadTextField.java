/*
 * Implements a single-line text entry item for a keypad form. handleKey turns each key code into
 * an edit of a StringBuffer, either by multi-tap cycling through a per-digit character table or by
 * inserting a typed character directly, then updateScroll recomputes the drawn window. cursor,
 * viewStart and selectEnd are indices into the same text and are adjusted together by every
 * editing method; paint draws the label, the field box, a mode icon, the visible slice split at
 * the caret, and an optional hint box above the field. The platform property decides what '#', '*'
 * and '0' do. For password fields, restartCaret starts or wakes a RefreshThread, and the
 * package-level static helpers at the end expose the private flags that other classes in the
 * package can flip.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Position, size, font, colours and the disabled, hidden and focus state used below come from
 * BaseItem or its supertypes, since they are not declared here.
 */
public class KeypadTextField extends BaseItem {
	// input modes: lower case letters, upper case letters, digits
	private static final short MODE_LOWERCASE = 1, MODE_UPPERCASE = 2, MODE_NUMERIC = 3;
	// edit states: multi-tap entry on the keypad, direct typing
	private static final short EDIT_CARET = 1, EDIT_TYPING = 2;
	// input types
	private static final byte TYPE_TEXT = 1, TYPE_PASSWORD = 2, TYPE_NUMBER = 3;

	/**
	 * lastKeyCode, lastKeyTime and repeatCount drive multi-tap: the same digit pressed again
	 * within 1000 ms advances repeatCount and replaces the last character instead of inserting a
	 * new one. lastTapTime separately times repeated keys in password fields.
	 */
	private short lastKeyCode = 0, repeatCount = 0;
	private long lastKeyTime = 0, lastTapTime = 0;

	private short inputMode = MODE_LOWERCASE;
	private boolean plusAllowed = false;

	/**
	 * Static, so when any one field switches to EDIT_TYPING (newline, backspace or any other
	 * printable code), multi-tap, '#' and '*' handling change for every instance. Nothing in this
	 * class sets it back to EDIT_CARET.
	 */
	private static short editState = EDIT_CARET;

	/**
	 * Holds the character chosen by the last key; it is inserted at cursor when handleKey ends
	 * with action 2.
	 */
	private char pendingChar;
	private StringBuffer text = new StringBuffer();
	/**
	 * cursor is the insertion index, and viewStart..selectEnd is the exclusive slice of text that
	 * paint draws. paint's substring calls need 0 <= viewStart <= cursor <= selectEnd <=
	 * text.length().
	 */
	private short cursor = 0, viewStart = 0, selectEnd = 0;

	/**
	 * When lastCharMasked is false, a password field shows the character before the cursor in
	 * clear. threadWaiting and notified are only reached from outside through the static helpers
	 * at the end.
	 */
	private boolean lastCharMasked = false, threadWaiting = false, notified = false;
	private Thread blinkThread;

	/**
	 * Read once when the class loads. Prefix tests against "nokia", "jbed", "sony", "samsung" and
	 * "j2me" select the key layout in handleKey and keyRepeated.
	 */
	public static final String platform = System.getProperty("microedition.platform").toLowerCase();

	/**
	 * Key code of the last handled key. It lets a multi-tap repeat pass at maxLength and times
	 * password reveals.
	 */
	private int previousKey;

	private boolean showHint;
	private boolean showIcon = true;
	private boolean forwardKeys;
	/**
	 * Cursor value before the last LEFT/RIGHT move, compared by isCursorUnchanged.
	 */
	private short savedCursor;

	/**
	 * Each table lists the characters a digit key cycles through, in order. The last entry of
	 * every table is the digit itself, which numeric mode picks by setting repeatCount to
	 * keys.length - 1.
	 */
	private final static char[] spaceKeys = { ' ', '0' };
	private final static char[] plusKeys = { '+', '0' };

	private final static char[] symbolKeys = { '.', '@', '-', '_', ',', '\'', '?', '!', '"', '(', ')', '/', ':', ';',
			'+', '&', '%', '*', '=', '<', '>', '?', '$', '?', '[', ']', '{', '}', '\\', '~', '^', '#', '|', '1' };
	private final static char[] abcKeys = { 'a', 'b', 'c', '2' };
	private final static char[] defKeys = { 'd', 'e', 'f', '3' };
	private final static char[] ghiKeys = { 'g', 'h', 'i', '4' };
	private final static char[] jklKeys = { 'j', 'k', 'l', '5' };
	private final static char[] mnoKeys = { 'm', 'n', 'o', '6' };
	private final static char[] pqrsKeys = { 'p', 'q', 'r', 's', '7' };
	private final static char[] tuvKeys = { 't', 'u', 'v', '8' };
	private final static char[] wxyzKeys = { 'w', 'x', 'y', 'z', '9' };

	private byte inputType = TYPE_TEXT;
	private String label;
	private Vector wrappedLines;
	/**
	 * Package-visible, with a default of 64. handleKey, keyRepeated and insertChar compare it with
	 * text.length() before adding characters.
	 */
	int maxLength = 64;
	/**
	 * Set when an insert is refused for length. While it is set, even a repeat of previousKey is
	 * blocked at the limit; delete keys and reset clear it.
	 */
	private boolean overflow;
	private String hint;

	/**
	 * Number fields start in numeric mode. Password fields start with lastCharMasked true, so
	 * nothing shows in clear until a key is typed. updateLayout then sizes the item.
	 */
	public KeypadTextField(String label, byte inputType) {
		type = 8;
		this.label = label;
		this.inputType = inputType;
		if (this.inputType == TYPE_NUMBER) {
			inputMode = MODE_NUMERIC;
		}
		if (this.inputType == TYPE_PASSWORD) {
			lastCharMasked = true;
		}
		updateLayout();
	}

	/**
	 * Height is one row per label line, plus one for the field, plus 2. For example, with
	 * lineHeight 20: a 3-line label gives 82, an unwrapped label 42, and no label 22.
	 */
	public final void updateLayout() {
		width = FormCanvas.width - VContainer.margin;
		if (label != null) {
			int labelWidth = font.stringWidth(label);
			// The label wraps only when it is wider than the room left after x, padding and the
			// secondaryIcon width; wrapText splits it at that width.
			if (labelWidth > FormCanvas.width - (x + padding + FormCanvas.secondaryIcon.getWidth())) {
				int wrapWidth = FormCanvas.width - (x + padding + FormCanvas.secondaryIcon.getWidth());
				wrappedLines = wrapText(label, wrapWidth, 0, font);
				height = (lineHeight * (wrappedLines.size() + 1)) + 2;
			} else {
				height = ((lineHeight) << 1) + 2;
			}
		} else {
			height = lineHeight + 2;
		}
		bottom = y + height;
	}

	/**
	 * Draws top-down from y: the label lines, then a box one lineHeight tall, then the caret and
	 * text inside it. A hidden item draws nothing.
	 */
	public final void paint(Graphics graphics) {
		if (hidden) {
			return;
		}
		graphics.setColor(0);
		graphics.setFont(this.font);
		int fieldY;
		if (label != null) {
			if (!this.disabled) {
				if (this.isFocused()) {
					graphics.setColor(focusColor);
				} else {
					graphics.setColor(normalColor);
				}
			} else {
				graphics.setColor(disabledColor);
			}
			if (wrappedLines != null) {
				fieldY = y;
				drawWrapped(graphics, wrappedLines, 0, x + padding, fieldY, this.font, graphics.getColor(), fontHeight);
				fieldY += this.lineHeight * wrappedLines.size();
			} else {
				graphics.setFont(this.font);
				fieldY = y;
				graphics.drawString(label, x + padding, fieldY + fontHeight + 2, 36);
				fieldY += this.lineHeight;
			}
		} else {
			fieldY = y;
		}
		if (!this.isTransparent()) {
			graphics.setColor(selectionFill);
			graphics.fillRect(x, fieldY, this.width, this.lineHeight);
		}
		if (!this.disabled) {
			if (this.isFocused()) {
				graphics.setColor(focusColor);
				graphics.drawRect(x + 1, fieldY + 1, this.width - 2, this.lineHeight - 2);
			} else {
				graphics.setColor(borderColor);
			}
		} else {
			graphics.setColor(disabledColor);
		}
		graphics.drawRect(x, fieldY, this.width, this.lineHeight);
		if (!this.disabled) {
			graphics.setColor(0);
		} else {
			graphics.setColor(disabledColor);
		}
		graphics.setFont(this.font);
		// The mode icon shows only while the field is focused, enabled, in caret state and
		// showIcon is set: primaryIcon for numeric, secondaryIcon for upper case, tertiaryIcon
		// otherwise. Anchor 40 is MIDP RIGHT|BOTTOM; 36 elsewhere is LEFT|BOTTOM.
		if (this.isFocused() && !this.disabled && editState != EDIT_TYPING && showIcon) {
			Image icon = FormCanvas.tertiaryIcon;
			if (inputMode == MODE_NUMERIC) {
				icon = FormCanvas.primaryIcon;
			} else if (inputMode == MODE_UPPERCASE) {
				icon = FormCanvas.secondaryIcon;
			}
			graphics.drawImage(icon, x + this.width, bottom - (FormCanvas.fontHeight + 4), 40);
		}
		graphics.setColor(0);
		int drawY = this.lineHeight;

		// The text is drawn in two parts around the caret. For example, with "hello", viewStart 0,
		// cursor 3 and selectEnd 5, it draws "hel", then a 1 px caret bar when active, then "lo"
		// shifted 2 px right past the bar.
		if (text.length() > 0) {
			try {
				String currentText = text.toString();
				StringBuffer displayText = new StringBuffer(currentText);
				// Password text is measured and drawn as asterisks of the same length, so the
				// caret position matches the masked string.
				if (inputType == TYPE_PASSWORD) {
					int length = displayText.length();
					for (int i = 0; i < length; i++) {
						displayText.setCharAt(i, '*');
					}
					// With lastCharMasked false the character before the cursor shows in clear; true
					// masks every character.
					if (!lastCharMasked && cursor > 0) {
						displayText.setCharAt(cursor - 1, text.charAt(cursor - 1));
					}
				}

				graphics.setColor(0);
				graphics.drawString(displayText.toString().substring(viewStart, cursor), x + padding, fieldY + drawY, 36);

				String leftPart = displayText.toString().substring(viewStart, cursor);
				int leftWidth = this.font.stringWidth(leftPart);
				int cursorX = x + padding + leftWidth;

				if (isActive()) {
					graphics.setColor(colorCursor);
					graphics.fillRect(cursorX, fieldY + 2, 1, this.font.getHeight() + 1);
					cursorX += 2;
				}

				graphics.setColor(0);
				// Pulling cursor back to selectEnd here keeps substring(cursor, selectEnd) valid,
				// and it changes the field's state as a side effect of painting. Any exception
				// from these substrings is caught, so the rest of the text draw is skipped.
				if (cursor > selectEnd) {
					cursor = selectEnd;
				}
				String rightPart = displayText.toString().substring(cursor, selectEnd);
				graphics.drawString(rightPart, cursorX, fieldY + drawY, 36);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			int cursorX = x + padding + 1;
			if (isActive()) {
				graphics.setColor(colorCursor);
				graphics.fillRect(cursorX, fieldY + 2, 1, this.font.getHeight() + 1);
			}
		}

		// The hint appears only in typing state after setFocused has set showHint; any key clears
		// showHint again. Font.getFont(32, 0, 8) is proportional, plain, small. The box grows
		// upward from the field top by one line per wrapped line.
		if (showHint && hint != null && isFocused() && editState == EDIT_TYPING) {
			Vector wrapped = null;
			final Font hintFont;
			hintFont = Font.getFont(32, 0, 8);
			int hintWidth = hintFont.stringWidth(hint);
			if (hintWidth > this.width - padding) {
				wrapped = wrapText(hint, this.width - padding, 0, hintFont);
			}
			int lineSpacing = 2;
			int lineHeight = hintFont.getHeight() + lineSpacing;
			int boxHeight;
			int boxY;
			if (wrapped != null) {
				boxHeight = lineHeight * wrapped.size();
				boxY = fieldY - boxHeight;
			} else {
				boxHeight = lineHeight;
				boxY = fieldY - boxHeight;
			}
			graphics.setColor(0xFFFFE1);
			graphics.fillRect(x, boxY, this.width, boxHeight);
			graphics.setColor(0);
			graphics.drawRect(x, boxY, this.width, boxHeight);
			if (wrapped != null) {
				int lineY = boxY;
				drawWrapped(graphics, wrapped, 0, x + padding, lineY, hintFont, 0, lineHeight);
			} else {
				graphics.setFont(hintFont);
				graphics.drawString(hint, x + padding, fieldY, 0x24);
			}
		}
	}

	/**
	 * Steps in order: LEFT, RIGHT and FIRE game actions on negative codes, then the maxLength
	 * gate, then classification into action 0 (no edit), 1 (delete) or 2 (insert). The edit is
	 * applied at the end, followed by a scroll update, dispatch to FormCanvas and the password
	 * reveal timer.
	 */
	public final void handleKey(int keyCode) {
		showHint = false;
		if (disabled) {
			return;
		}
		// 0 = nothing to edit, 1 = delete before the cursor, 2 = insert pendingChar
		int action = 0;
		try {
			int gameAction = 0;
			try {
				// If getGameAction throws, gameAction stays 0 and no game-action case matches.
				gameAction = FormCanvas.instance.getGameAction(keyCode);
			} catch (Exception ignored) {
				ignored.printStackTrace();
			}
			if (keyCode < 0) {
				switch (gameAction) {
				case FormCanvas.LEFT:
					savedCursor = cursor;
					// LEFT moves only while cursor is right of viewStart. At the window edge,
					// updateScroll(false) shifts the window back instead. For example, with
					// viewStart 6, selectEnd 15 and cursor 6, the shift is 9 / 3 = 3, so viewStart
					// becomes 3 and the next LEFT can move.
					if (cursor > 0 && cursor - viewStart != 0) {
						cursor--;
					}
					updateScroll(false);
					if (!lastCharMasked) {
						lastCharMasked = true;
					}
					lastKeyCode = (short) keyCode;
					previousKey = keyCode;
					if (forwardKeys) {
						FormCanvas.instance.dispatchKey(keyCode);
					}
					return;
				case FormCanvas.RIGHT:
					savedCursor = cursor;
					// RIGHT stops at selectEnd. There, updateScroll(false) advances viewStart by
					// half the window and extends selectEnd to fit.
					if (cursor < text.length() && cursor - selectEnd != 0) {
						cursor++;
					}
					updateScroll(false);
					if (!lastCharMasked) {
						lastCharMasked = true;
					}
					lastKeyCode = (short) keyCode;
					previousKey = keyCode;
					if (forwardKeys) {
						FormCanvas.instance.dispatchKey(keyCode);
					}
					return;
				case FormCanvas.FIRE:
					FormCanvas.instance.dispatchKey(keyCode);
					previousKey = keyCode;
					return;
				}
			}

			// At the limit, only the delete codes pass (8 and 127 are handled as backspace below). A
			// repeat of the previous key also passes while overflow is clear, so multi-tap can still
			// replace the last character instead of inserting.
			if (maxLength == text.length() && keyCode != -8 && keyCode != -204 && keyCode != 8 && keyCode != 127) {
				if (keyCode == previousKey && !overflow) {
					// allow
				} else {
					previousKey = keyCode;
					return;
				}
			}

			// Of the negative codes, only -8 and -204 edit (as delete); any other negative code
			// ends here with no change.
			if (keyCode < 0) {
				if (keyCode != -8 && keyCode != -204) {
					previousKey = keyCode;
					return;
				}
				action = 1;
				overflow = false;
				if (!lastCharMasked) {
					lastCharMasked = true;
				}
			} else if (keyCode == '\n') {
				editState = EDIT_TYPING;
				FormCanvas.instance.dispatchKey(keyCode);
				previousKey = keyCode;
				return;
			} else if (keyCode == 8 || keyCode == 127) {
				action = 1;
				overflow = false;
				editState = EDIT_TYPING;
			} else if (keyCode == FormCanvas.KEY_POUND && editState == EDIT_CARET) {
				if (inputType == TYPE_NUMBER) {
					previousKey = keyCode;
					return;
				}
				if (platform.startsWith("nokia") || platform.startsWith("jbed")) {
					inputMode++;
					if (inputMode > MODE_NUMERIC) {
						inputMode = MODE_LOWERCASE;
					}
					return;
				} else if (platform.startsWith("sony") || platform.startsWith("samsung")) {
					pendingChar = ' ';
					action = 2;
					lastKeyCode = (short) keyCode;
					if (text.length() >= maxLength) {
						overflow = true;
						return;
					}
				} else if (platform.startsWith("j2me")) {
					if (inputMode != MODE_NUMERIC) {
						inputMode = MODE_NUMERIC;
					} else {
						inputMode = MODE_LOWERCASE;
					}
					return;
				}
			} else if (keyCode == FormCanvas.KEY_STAR && editState == EDIT_CARET) {
				if (platform.startsWith("nokia") || platform.startsWith("jbed")) {
					FormCanvas.instance.showTextInput(FormCanvas.instance.specialChars, 1);
				}
				if (inputType == TYPE_NUMBER) {
					previousKey = keyCode;
					return;
				}
				if (platform.startsWith("sony") || platform.startsWith("samsung")) {
					inputMode++;
					if (inputMode > MODE_NUMERIC) {
						inputMode = MODE_LOWERCASE;
					}
					return;
				} else if (platform.startsWith("j2me")) {
					pendingChar = ' ';
					action = 2;
					lastKeyCode = (short) keyCode;
					if (text.length() >= maxLength) {
						overflow = true;
						return;
					}
				}
			} else if ((keyCode == '0' || keyCode == '1' || keyCode == '2' || keyCode == '3' || keyCode == '4'
					|| keyCode == '5' || keyCode == '6' || keyCode == '7' || keyCode == '8' || keyCode == '9')
					&& editState == EDIT_CARET) {
				// Example in lowercase: pressing '2' quickly five times gives repeatCount 0, 1, 2,
				// 3, 4. That shows 'a', 'b', 'c', '2', and then the keys.length check wraps it
				// back to 0 for 'a'. A pause of 1000 ms or more starts a new character.
				int repeat = 0;
				if (inputMode != MODE_NUMERIC) {
					long currentTime = System.currentTimeMillis();
					if (lastKeyCode == keyCode && currentTime - lastKeyTime < 1000) {
						repeat = 1;
						repeatCount++;
					} else {
						repeat = 0;
						repeatCount = 0;
					}
					lastKeyTime = currentTime;
					lastKeyCode = (short) keyCode;
				}
				// On j2me, '0' in a letter mode toggles lower and upper case instead of inserting
				// anything.
				if (platform.startsWith("j2me") && keyCode == '0' && inputMode != MODE_NUMERIC) {
					inputMode++;
					if (inputMode > MODE_UPPERCASE) {
						inputMode = MODE_LOWERCASE;
					}
					previousKey = keyCode;
					return;
				}
				char[] keys = new char[1];
				switch (keyCode) {
				case '0':
					if (platform.startsWith("nokia") || platform.startsWith("jbed")) {
						keys = spaceKeys;
					} else {
						keys = plusKeys;
					}
					break;
				case '1':
					keys = symbolKeys;
					break;
				case '2':
					keys = abcKeys;
					break;
				case '3':
					keys = defKeys;
					break;
				case '4':
					keys = ghiKeys;
					break;
				case '5':
					keys = jklKeys;
					break;
				case '6':
					keys = mnoKeys;
					break;
				case '7':
					keys = pqrsKeys;
					break;
				case '8':
					keys = tuvKeys;
					break;
				case '9':
					keys = wxyzKeys;
					break;
				}
				if (repeatCount >= keys.length) {
					repeatCount = 0;
				}
				char pressed;
				// Upper case comes from String.toUpperCase on the single character; digits and
				// symbols pass through unchanged.
				if (inputMode == MODE_UPPERCASE && (inputType == TYPE_TEXT || inputType == TYPE_PASSWORD)) {
					pressed = String.valueOf(keys[repeatCount]).toUpperCase().charAt(0);
				} else {
					if (inputMode == MODE_NUMERIC || inputType == TYPE_NUMBER) {
						repeatCount = (short) (keys.length - 1);
					}
					pressed = keys[repeatCount];
				}
				pendingChar = pressed;
				// A fresh press at the limit is refused and sets overflow, but a repeat still
				// replaces the last character in place.
				if (repeat == 0 && text.length() >= maxLength) {
					overflow = true;
					return;
				}
				// The first character is appended here, and action stays 0, so the insert at the
				// end does not add it twice. A repeat replaces the character before the cursor.
				if (text.length() == 0) {
					text.append(pendingChar);
					cursor = 1;
					selectEnd = 1;
				} else {
					if (repeat != 0) {
						text.setCharAt(cursor - 1, pendingChar);
						if (inputType == TYPE_PASSWORD) {
							restartCaret();
						}
					} else {
						action = 2;
					}
				}
			} else if (keyCode != 63499) {
				pendingChar = (char) keyCode;
				editState = EDIT_TYPING;
				action = 2;
				if (text.length() >= maxLength) {
					overflow = true;
					return;
				}
			} else {
				// ignore
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The delete path returns right after dispatching, so it skips the reveal and scroll-reset
		// steps below. With empty text or cursor 0, it falls through as if nothing was edited.
		if (action == 1) {
			if (text.length() != 0 && cursor > 0) {
				selectEnd--;
				if (cursor - viewStart != 0) {
					cursor--;
					if (viewStart > 0 && cursor == selectEnd && selectEnd - viewStart < 1) {
						viewStart--;
					}
				}
				text.deleteCharAt(cursor);
				updateScroll(false);
				previousKey = keyCode;
				FormCanvas.instance.dispatchKey(keyCode);
				return;
			}
		} else if (action == 2) {
			text.insert(cursor, pendingChar);
			cursor++;
			selectEnd++;
		}
		// After an insert, clearing lastCharMasked reveals the new character in a password field,
		// and updateScroll(true) keeps the cursor in view.
		lastCharMasked = false;
		updateScroll(true);

		FormCanvas.instance.dispatchKey(keyCode);
		// In password fields, the reveal timer restarts when the key differs from the previous
		// one, or when the same key comes 1000 ms or more after its last press.
		if (inputType == TYPE_PASSWORD) {
			boolean shouldReset = false;
			if (keyCode != previousKey) {
				shouldReset = true;
			} else {
				long currentTime = System.currentTimeMillis();
				if (currentTime - lastTapTime >= 1000) {
					shouldReset = true;
				}
				lastTapTime = currentTime;
			}
			if (shouldReset) {
				restartCaret();
			}
		}
		previousKey = keyCode;
	}

	protected final void keyPressed(int keyCode) {
		handleKey(keyCode);
	}

	/**
	 * With resetScroll true (after typing), the window is trimmed until it fits. If the cursor is
	 * at or next to selectEnd, characters are dropped from the left by advancing viewStart;
	 * otherwise selectEnd moves back. With false (after LEFT/RIGHT), the window pages by half
	 * forward or a third back.
	 */
	protected final void updateScroll(boolean resetScroll) {
		short textLength = (short) text.length();
		if (cursor < 0) {
			cursor = 0;
		} else if (selectEnd < 0) {
			selectEnd = 0;
		} else if (viewStart < 0) {
			viewStart = 0;
		}

		String displayStr = text.toString().substring(viewStart, selectEnd) + "|";
		int displayWidth = font.stringWidth(displayStr);

		// With empty text the indices are left as they are.
		if (textLength <= 0) {
			return;
		}
		if (resetScroll) {
			// Cursor 1 in a longer text puts the window back at the start.
			if (cursor == 1 && textLength > 1) {
				viewStart = 0;
			}
			boolean lastCharFlag = false;
			if (cursor + 1 != selectEnd) {
				if (cursor == selectEnd && text.length() > 1) {
					lastCharFlag = true;
				}
			} else {
				lastCharFlag = true;
			}
			StringBuffer displayText = new StringBuffer();
			if (inputType == TYPE_PASSWORD) {
				displayText.append(text.toString());

				if (inputType == TYPE_PASSWORD) {
					int length = displayText.length();
					for (int i = 0; i < length; i++) {
						displayText.setCharAt(i, '*');
					}
					if (!lastCharMasked && cursor > 0) {
						displayText.setCharAt(cursor - 1, text.charAt(cursor - 1));
					}
				}
			} else {
				displayText = text;
			}

			while (font.stringWidth(displayText.toString().substring(viewStart, selectEnd) + "|") > width
					- (padding << 1)) {
				if (viewStart != selectEnd) {
					if (cursor != textLength && !lastCharFlag) {
						selectEnd--;
					} else {
						viewStart++;
					}
				} else {
					break;
				}
			}
			return;
		}
		if (cursor == selectEnd && cursor < textLength) {
			// Example: viewStart 0, selectEnd 10, cursor 10 and length 20 give a shift of 5, so
			// viewStart becomes 5; extendSelectionToFit then grows selectEnd while the slice fits.
			short shiftAmount = (short) ((selectEnd - viewStart) / 2);
			if (viewStart + shiftAmount < textLength) {
				viewStart += shiftAmount;
				extendSelectionToFit();
			}
			return;
		}
		if (cursor == viewStart && cursor > 0) {
			// A third of the window is too small when it is 0 or 1, so the window steps back 3
			// instead, clamped at 0. The loop then trims selectEnd until the slice, minus its last
			// character and plus "||", fits.
			short shiftAmount = (short) ((selectEnd - viewStart) / 3);
			if (viewStart - shiftAmount > 0) {
				if (shiftAmount != 0 && shiftAmount != 1) {
					viewStart -= shiftAmount;
				} else {
					viewStart -= 3;
					if (viewStart < 0) {
						viewStart = 0;
					}
				}
			} else {
				viewStart = 0;
			}
			while (font.stringWidth(text.toString().substring(viewStart, selectEnd - 1) + "||") > width
					- (padding << 1)) {
				if (selectEnd > 0) {
					if (viewStart != 0 || selectEnd != 0) {
						selectEnd--;
					} else {
						break;
					}
				} else {
					break;
				}
			}
			return;
		}
		extendSelectionToFit();
	}

	/**
	 * Grows selectEnd one character at a time while the slice plus "||" stays narrower than width
	 * minus both paddings, stopping at the end of the text. The "||" reserves room for the caret.
	 */
	private void extendSelectionToFit() {
		int textLength = text.length();
		String testStr = text.toString().substring(viewStart, selectEnd) + "||";
		while (font.stringWidth(testStr) < width - (padding << 1)) {
			if (selectEnd == textLength) {
				break;
			}
			selectEnd++;
			testStr = text.toString().substring(viewStart, selectEnd) + "||";
		}
	}

	protected final void onKeyReleased(int keyCode) {
	}

	/**
	 * A held digit overwrites the character before the cursor with the digit itself, or with '+'
	 * for '0' in numeric mode off nokia. The cursor does not move. Non-digits go through
	 * handleKey; nothing happens at maxLength.
	 */
	protected final void keyRepeated(int keyCode) {
		if (disabled || maxLength == text.length()) {
			return;
		}
		if (keyCode < '0' || keyCode > '9') {
			handleKey(keyCode);
			return;
		}
		if (keyCode == '0' && inputMode == MODE_NUMERIC && !platform.startsWith("nokia")) {
			pendingChar = '+';
		} else {
			pendingChar = (char) keyCode;
		}
		if (cursor > 0) {
			text.setCharAt(cursor - 1, pendingChar);
		}
		FormCanvas.instance.dispatchKey(keyCode);
	}

	/**
	 * Clears the text, the window, overflow and the multi-tap timer. inputMode and editState keep
	 * their values.
	 */
	public final void reset() {
		try {
			if (text != null) {
				text.delete(0, text.length());
			}
			cursor = 0;
			viewStart = 0;
			selectEnd = 0;
			overflow = false;
			lastKeyTime = 0;
			if (parent != null) {
				parent.repaintScreen();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			return;
		}
	}

	/**
	 * Acts only for password fields. An existing thread gets notified cleared and is woken under
	 * its own monitor; otherwise a new RefreshThread bound to this field is started.
	 */
	public final void restartCaret() {
		if (inputType == TYPE_PASSWORD) {
			if (blinkThread != null) {
				try {
					synchronized (blinkThread) {
						notified = false;
						blinkThread.notify();
						return;
					}
				} catch (Exception ignored) {
					return;
				}
			}
			blinkThread = new RefreshThread(this);
			blinkThread.start();
		}
	}

	/**
	 * Uses the same height rule as updateLayout, but reuses the existing wrappedLines instead of
	 * measuring the label again.
	 */
	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
		if (wrappedLines != null) {
			height = (lineHeight * (wrappedLines.size() + 1)) + 2;
		} else if (label != null) {
			height = ((lineHeight) << 1) + 2;
		} else {
			height = lineHeight + 2;
		}
		bottom = this.y + height;
		invalidated = true;
	}

	public final void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public final int getMaxLength() {
		return maxLength;
	}

	/**
	 * Text equal to FormCanvas.emptyText is treated as a clear. The cursor and window end go to
	 * the end of the text, and viewStart advances until the tail fits with an extra 8 px margin.
	 */
	public final void setText(String text) {
		if (text.equals(FormCanvas.emptyText)) {
			reset();
			return;
		}
		viewStart = 0;
		this.text = null;
		this.text = new StringBuffer(text);
		viewStart = 0;
		cursor = selectEnd = (short) text.length();
		while (font.stringWidth(this.text.toString().substring(viewStart, selectEnd - 1) + "||") > width
				- (padding << 1) - 8) {
			if (selectEnd > 0) {
				viewStart++;
			} else {
				break;
			}
		}
	}

	/**
	 * Keeps the given offset as viewStart and grows the window from it until the slice plus "||"
	 * reaches width minus paddings minus 8, or the end of the text. Text that fits whole is shown
	 * entirely. cursor is left unchanged.
	 */
	public final void setTextScrolled(String text, short offset) {
		if (text.equals(FormCanvas.emptyText)) {
			reset();
			return;
		}
		viewStart = offset;
		this.text = new StringBuffer(text);
		int textWidth = font.stringWidth(this.text.toString());
		if (textWidth > width - (padding << 1) - 8) {
			short charCount = 0;
			int lineWidth = font.stringWidth(this.text.toString().substring(viewStart, viewStart + charCount) + "||");

			while (lineWidth < width - (padding << 1) - 8 && viewStart + charCount < this.text.length()) {
				charCount++;
				lineWidth = font.stringWidth(this.text.toString().substring(viewStart, viewStart + charCount) + "||");
			}
			selectEnd = (short) (viewStart + charCount);
		} else {
			selectEnd = (short) this.text.length();
		}
	}

	/**
	 * Always wraps the label, so wrappedLines is set afterwards. A one-line label gives lineHeight
	 * * 2 + 2, the same as updateLayout's unwrapped case. The parent is refreshed to lay out the
	 * new height.
	 */
	public final void setLabel(String label) {
		this.label = label;
		int wrapWidth = FormCanvas.width - (x + padding + FormCanvas.secondaryIcon.getWidth());
		wrappedLines = wrapText(label, wrapWidth, 0, font);
		height = (lineHeight * (wrappedLines.size() + 1)) + 2;
		bottom = y + height;
		if (parent != null) {
			parent.refresh();
		}
	}

	public final String getLabel() {
		return label;
	}

	public final String getText() {
		return text.toString();
	}

	/**
	 * Disabling the field also makes it unfocusable.
	 */
	public final void setDisabled(boolean disabled) {
		this.disabled = disabled;
		setFocusable(!disabled);
	}

	public final boolean isDisabled() {
		return disabled;
	}

	public final void setWidth(int width) {
		this.width = width;
	}

	/**
	 * In numeric mode only '+' is accepted, unless allowPlusInput(true) was called. Input past
	 * maxLength is silently dropped.
	 */
	public final void insertChar(char ch) {
		if (inputMode == MODE_NUMERIC && text.length() < maxLength) {
			if (ch == '+' || plusAllowed) {
				text.insert(cursor, ch);
				cursor++;
				selectEnd++;
				updateScroll(true);
				return;
			}
			return;
		}
		if (text.length() < maxLength) {
			text.insert(cursor, ch);
			cursor++;
			selectEnd++;
			updateScroll(true);
		}
	}

	public final void maskLastChar() {
		lastCharMasked = true;
	}

	/**
	 * Resets the mode to match the type; lastCharMasked is not changed.
	 */
	public final void setInputType(byte type) {
		inputType = type;
		if (inputType == TYPE_NUMBER) {
			inputMode = MODE_NUMERIC;
		} else {
			inputMode = MODE_LOWERCASE;
		}
	}

	public final byte getInputType() {
		return inputType;
	}

	/**
	 * Hides the item and drops the text. For a password field with a running thread, it clears
	 * threadWaiting and notifies the thread's monitor before dropping the reference.
	 */
	public final void dispose() {
		hidden = true;
		text = null;
		if (blinkThread != null) {
			if (inputType == TYPE_PASSWORD) {
				threadWaiting = false;
				if (blinkThread != null) {
					try {
						synchronized (blinkThread) {
							blinkThread.notify();
						}
					} catch (Exception ignored) {
						ignored.printStackTrace();
					}
				}
				blinkThread = null;
			}
			blinkThread = null;
		}
		if (wrappedLines != null) {
			wrappedLines.removeAllElements();
		}
		wrappedLines = null;
	}

	public final void resetInputMode() {
		inputMode = MODE_LOWERCASE;
	}

	public final short getCursor() {
		return cursor;
	}

	/**
	 * paint's substrings need pos within viewStart..selectEnd of the current text.
	 */
	public final void setCursor(short pos) {
		cursor = pos;
	}

	public final short getScrollStart() {
		return viewStart;
	}

	public final short getInputMode() {
		return inputMode;
	}

	public final int getScrollOffset() {
		return viewStart;
	}

	public final int getSelectEnd() {
		return selectEnd;
	}

	public final void clearHint(String hintText) {
		hint = null;
	}

	/**
	 * The hint is re-armed on every focus change; handleKey clears it on the next key.
	 */
	public final void setFocused(boolean focus) {
		super.setFocused(focus);
		showHint = true;
	}

	public final void allowPlusInput(boolean allow) {
		plusAllowed = allow;
	}

	public final void hideIcon(boolean hide) {
		showIcon = false;
	}

	/**
	 * Tells whether the last LEFT/RIGHT left the cursor where it was, for example at an edge of
	 * the text.
	 */
	public final boolean isCursorUnchanged() {
		if (savedCursor == cursor) {
			return true;
		}
		return false;
	}

	/**
	 * With forwarding on, LEFT and RIGHT are also dispatched to FormCanvas after moving the
	 * cursor.
	 */
	public final void enableKeyForwarding() {
		forwardKeys = true;
	}

	/**
	 * These package-level static helpers let other classes in the package reach the private flags.
	 * setNotified returns the value it stores, and forceMaskLastChar hides the character shown in
	 * clear.
	 */
	static boolean markWaiting(KeypadTextField field) {
		field.threadWaiting = true;
		return true;
	}

	static boolean isWaiting(KeypadTextField field) {
		return field.threadWaiting;
	}

	static boolean isNotified(KeypadTextField field) {
		return field.notified;
	}

	static boolean setNotified(KeypadTextField field, boolean value) {
		field.notified = value;
		return value;
	}

	static boolean forceMaskLastChar(KeypadTextField field) {
		field.lastCharMasked = true;
		return true;
	}
}
