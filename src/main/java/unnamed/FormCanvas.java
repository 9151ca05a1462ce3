/*
 * Draws one VContainer page at a time on a MIDP canvas and routes key presses and soft-key
 * commands to whichever layer is on top: the busy notice, an open menu, an alert with its popup
 * menu, the bottom text-entry box, the character popup, or the page's focused item. In mode 0 a
 * page holds TabPage objects, and page.items is refilled from the selected tab; in mode 1 items
 * are stacked top to bottom with itemGap spacing. page.scrollY, scrollOffset and viewBottom
 * describe one scroll position and are changed together. Soft-key labels come from setMenu, become
 * Command objects there and are installed by updateCommands, and user choices go back through
 * CommandHandler.commandAction with a byte event code. loadStrings must run before initialize, and
 * initialize before setPage, because the commands, the title bar image and inputItem are built
 * there.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Primary screen/canvas class for J2ME application.
 * Handles rendering, input, screen content management.
 */
public final class FormCanvas extends Canvas implements CommandListener
{
    /**
     * emptyText marks a missing label: setMenu, setLabels and updateClearCommand test labels
     * against it with equals, and the soft-key label fields start out holding it.
     */
    public static String emptyText;
    public static String spaceText;
    public static String ellipsisText;
    public static Font defaultFont;
    public static Font boldFont;
    public static int fontHeight;
    private static String platformName;
    /**
     * Static, so every FormCanvas shares one size. updateSize and sizeChanged set height to the
     * canvas height minus titleOffset.
     */
    public static int width;
    public static int height;
    /**
     * scrollOffset is how far the view has moved down in page coordinates, and viewBottom is the
     * lowest page row in view. ensureBottomVisible and ensureTopVisible change both by the same
     * delta together with page.scrollY, and resetScroll, reset, selectTab and sizeChanged set them
     * back to 0 and height.
     */
    private int scrollOffset;
    private int viewBottom;
    /**
     * These initialisers read the static fonts before the constructor body replaces them, so the
     * constructor assigns itemFont, titleFont and lineHeight again.
     */
    private Font itemFont = defaultFont;
    private Font titleFont = boldFont;
    private int lineHeight = itemFont.getHeight();
    public static Image pointerImage;
    public static Image scrollMarkerImage;
    private static Image scrollUpImage;
    private static Image scrollDownImage;
    /**
     * Starts one line plus 2 pixels down. initialize and setTitleText replace it with the title
     * bar height, and setPage sets it to 0 for pages without a title. addItem, relayoutItems and
     * ensureTopVisible use it as the top of the content area under a title.
     */
    private int contentTop = lineHeight + 2;
    private Menu popupMenu;
    /**
     * True while a menu list is open over the page. paint and keyPressed check it before the alert
     * flag, so a menu opened from an alert is drawn and driven through popupMenu rather than
     * page.menu.
     */
    private boolean showingMenu;
    private Command primaryCommand;
    private Command secondaryCommand;
    private Command cancelCommand;
    public Command selectCommand;
    private Command doneCommand;
    private Command tertiaryCommand;
    private Command quaternaryCommand;
    /**
     * Only one alert shows at a time; showAlert queues the rest. alertScrollable and
     * alertScrollIndex are set by paintAlert when the wrapped text is taller than the box, and
     * closeAlert resets both.
     */
    private boolean showingAlert;
    private boolean alertScrollable = false;
    private int alertScrollIndex = 0;
    private String alertText;
    /**
     * Labels for the alert's two soft keys, taken from the last two entries of popupMenu in
     * setMenu.
     */
    private String tertiaryLabel = emptyText;
    private String quaternaryLabel = emptyText;
    /**
     * Labels for the page's two soft keys. setLabels copies the old values into the previous
     * fields first, and setMenu rebuilds a Command only when a label differs from its previous
     * value.
     */
    private String primaryLabel = emptyText;
    private String secondaryLabel = emptyText;
    private String previousPrimaryLabel = emptyText;
    private String previousSecondaryLabel = emptyText;
    private int tabFocusColor;
    /**
     * 1 in normal use and 2 while an alert is shown; selectMenuItem uses 2 to send a menu choice
     * to the alert's listener instead of the page's.
     */
    private byte screenMode;
    private int itemGap;
    /**
     * True when focus is on the tab strip of a mode 0 page instead of an item. While it is set,
     * LEFT and RIGHT switch tabs even when a text field holds focus.
     */
    private boolean tabBarFocused;
    /**
     * FIFO of PendingAlert objects for alerts requested while another alert was showing or alerts
     * were suppressed. showNextAlert takes from the front. The vector is created when the first
     * alert is queued.
     */
    private Vector pendingAlerts;
    private CommandHandler formListener;
    /**
     * The code and data passed to showAlert for the current alert, handed back to the listener
     * with the user's choice. commandAction resets resultCode to 0 once the alert is answered.
     */
    private byte resultCode;
    private Vector resultData;
    private int tabSelectedColor;
    private int tabBorderColor;
    private int tabBackgroundColor;
    /**
     * savedPrimaryLabel and savedSecondaryLabel keep the labels that updateClearCommand moved
     * aside for the Clear command, so it can put them back.
     */
    private String savedPrimaryLabel;
    /**
     * Must be true for updateClearCommand to add a Clear command and for the primary soft key to
     * act as Clear in commandAction.
     */
    public boolean commandsEnabled;
    private PendingAlert currentAlert;
    private TextInput textInput;
    private boolean textInputActive;
    public char[] specialChars;
    /**
     * Static switch read by setMenu. showAlert sets it to 2 so the alert's menu goes to popupMenu,
     * the alert branch of setMenu sets it back to 1, and setEditorText sets it to 4.
     */
    private static byte modeState;
    /**
     * When set, paintAlert draws alerts full screen instead of as a bottom box. showNotify clears
     * it when the canvas comes back with no alert up.
     */
    private boolean paintSuppressed;
    /**
     * True after updateClearCommand has swapped a Clear entry into the soft keys and has not yet
     * restored them. Many key paths clear it just before calling updateClearCommand, which
     * re-derives it from whether the menu holds the Clear label.
     */
    private boolean commandsDirty;
    private String savedSecondaryLabel;
    /**
     * When set, items with fixed positions are placed lineHeight plus 2 pixels higher. layoutTab
     * and relayoutItems clear it after one layout pass.
     */
    private boolean headerInset;
    private boolean busy;
    /**
     * Height of the tab strip. For styles 0 and 2 it only grows, keeping the tallest tab seen;
     * style 1 sets it to half the tab height on each paint.
     */
    private int tabPageHeight;
    private int tabItemWidth;
    private Image backgroundImage;
    private boolean backgroundDisabled;
    /**
     * Set to the most recently constructed canvas.
     */
    protected static FormCanvas instance;
    private VContainer page;
    /**
     * Buffer that paintBackground fills with the page, and any alert, before the overlays are
     * drawn. The plain page branch of paint drops it, so the next overlay allocates one at the
     * current size.
     */
    private Image offscreenImage;
    private KeypadTextField inputItem;
    /**
     * True while the bottom input box edits inputItem, from setEditorText to closeEditor. Keys
     * then go to inputItem or the character popup, and page listeners receive event 4 instead of
     * 1.
     */
    private boolean textEntryMode;
    private static String langEnglish;
    private static String langGerman;
    private static String langFrench;
    private static String langSwedish;
    private static String langSlovak;
    private static String language;
    private String selectLabel;
    private String cancelLabel;
    private String pleaseWaitText;
    private String inputBoxLabel;
    private String clearLabel;
    private String menuLabel;
    private String doneLabel;
    private String okLabel;
    /**
     * A platform whose name starts with touchPlatformId counts as a touch device; on such a device
     * isFlipOpen reports open only when height exceeds touchMinHeight.
     */
    private int touchMinHeight;
    private String touchPlatformId;
    private boolean touchPlatform;
    private boolean alertsSuppressed;
    private Image titleBarImage;
    public static Image primaryIcon;
    public static Image secondaryIcon;
    public static Image tertiaryIcon;
    /**
     * Set by enableExtendedCommands. It makes initialize and setMenu build OK and BACK commands
     * instead of the ITEM or CANCEL types chosen by platform.
     */
    private boolean extendedCommands;
    private String helpText;
    private String hintText;
    /**
     * Pixels taken off the canvas height when updateSize and sizeChanged compute height; paintPage
     * adds it back so it clears the whole canvas.
     */
    private int titleOffset;
    private KeypadTextField previewItem;
    /**
     * Set by resetView so paint draws the page once before the other branches; paint clears it.
     */
    private boolean scrollResetPending;
    private boolean needsLayout;

    static {
        emptyText = "";
        spaceText = " ";
        ellipsisText = "...";
        // Provisional values: the constructor replaces defaultFont, boldFont and fontHeight with
        // fonts built from the device default font. Field initialisers of each instance read these
        // before the constructor body runs.
        defaultFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont = Font.getFont(FormCanvas.defaultFont.getFace(), Font.STYLE_BOLD, FormCanvas.defaultFont.getSize());
        FormCanvas.fontHeight = FormCanvas.defaultFont.getHeight();
        FormCanvas.platformName = emptyText;
        FormCanvas.langEnglish = "en";
        FormCanvas.langGerman = "de";
        FormCanvas.langFrench = "fr";
        FormCanvas.langSwedish = "sv";
        FormCanvas.langSlovak = "sk";
        FormCanvas.language = FormCanvas.langEnglish;
        // Icons are loaded once, when the class loads, and shared by all instances.
        FormCanvas.primaryIcon = ImageLoader.getImage(1);
        FormCanvas.secondaryIcon = ImageLoader.getImage(0);
        FormCanvas.tertiaryIcon = ImageLoader.getImage(12);
    }

    public FormCanvas() {
        Integer.parseInt("005BB1", 16);
        tabFocusColor = 9474192;
        screenMode = 1;
        itemGap = 5;
        tabSelectedColor = 14013902;
        tabBorderColor = 2302755;
        tabBackgroundColor = 526086;
        savedPrimaryLabel = emptyText;
        // Default character set held in a public field; setSpecialChars replaces the whole array.
        specialChars = new char[]{'.', '@', '-', '_', ',', '\'', '?', '!', '"', '(', ')', '/', ':', ';', '+', '&', '%', '*',
                '=', '<', '>', '\u00a3', '$', '\u00a5', '[', ']', '{', '}', '\\', '~', '^', '#', '|', '\u20ac'};
        paintSuppressed = false;
        commandsDirty = false;
        savedSecondaryLabel = emptyText;
        headerInset = false;
        backgroundDisabled = false;
        touchMinHeight = 156;
        touchPlatformId = "sonyericssonp990";
        needsLayout = true;
        scrollResetPending = false;
        helpText = null;
        hintText = null;
        titleOffset = 0;
        // The size read here may change once the canvas is shown; sizeChanged and updateSize read
        // it again.
        instance = this;
        width = getWidth();
        height = getHeight();
        // The fonts are rebuilt from the device default, then itemFont, titleFont and lineHeight
        // are set again, because their initialisers saw the values from the static block.
        // contentTop keeps the value from its initialiser until initialize or setPage sets it.
        defaultFont = Font.getDefaultFont();
        boldFont = Font.getFont(defaultFont.getFace(), Font.STYLE_BOLD, defaultFont.getSize());
        fontHeight = defaultFont.getHeight();
        itemFont = defaultFont;
        titleFont = boldFont;
        lineHeight = itemFont.getHeight();
    }

    /**
     * Refreshes the shared size without resetting scrolling or laying the page out again;
     * sizeChanged does both.
     */
    public final void updateSize() {
        width = getWidth();
        height = getHeight() - titleOffset;
    }

    /**
     * Read when commands are built, so it must be called before initialize to affect the select,
     * cancel and done commands.
     */
    public final void enableExtendedCommands() {
        extendedCommands = true;
    }

    /**
     * inputItem is created in initialize, so this setter and the two below need initialize to have
     * run first.
     */
    public final void setEditorTitle(String title) {
        inputItem.setLabel(title);
    }

    public final void setEditorMode(byte mode) {
        inputItem.setInputType(mode);
    }

    public final void setMaxLength(int maxLength) {
        inputItem.setMaxLength(maxLength);
    }

    /**
     * Call this after loadStrings, because the commands are built from the labels. The canvas
     * should already have its size, since viewBottom starts at height. An exception is printed and
     * ends setup at that point.
     */
    public final void initialize() {
        try {
            // Only platform names that start with touchPlatformId, compared in lower case, mark a
            // touch device.
            if (System.getProperty("microedition.platform").toLowerCase().startsWith(touchPlatformId)) {
                touchPlatform = true;
            }
            scrollOffset = 0;
            // viewBottom starts at height, so the view covers page rows 0 to height.
            viewBottom = height;
            scrollUpImage = ImageLoader.getImage(17);
            scrollDownImage = ImageLoader.getImage(16);
            pointerImage = ImageLoader.getImage(10);
            scrollMarkerImage = ImageLoader.getImage(11);
            // In each branch select and done share one type and priority. updateCommands never
            // adds both, picking done when the character popup is a full editor. The type and
            // priority pairs decide where the device places the soft keys.
            if (extendedCommands) {
                selectCommand = new Command(selectLabel, Command.OK, 0);
                cancelCommand = new Command(cancelLabel, Command.BACK, 1);
                doneCommand = new Command(doneLabel, Command.OK, 0);
            } else if (KeypadTextField.platform.startsWith("jbed")) {
                selectCommand = new Command(selectLabel, Command.ITEM, 1);
                cancelCommand = new Command(cancelLabel, Command.ITEM, 2);
                doneCommand = new Command(doneLabel, Command.ITEM, 1);
            } else if (KeypadTextField.platform.startsWith("j2me")) {
                selectCommand = new Command(selectLabel, Command.CANCEL, 2);
                cancelCommand = new Command(cancelLabel, Command.CANCEL, 1);
                doneCommand = new Command(doneLabel, Command.CANCEL, 2);
            } else {
                selectCommand = new Command(selectLabel, Command.CANCEL, 1);
                cancelCommand = new Command(cancelLabel, Command.CANCEL, 2);
                doneCommand = new Command(doneLabel, Command.CANCEL, 1);
            }
            titleBarImage = ImageLoader.getImage(2);
            // Resizes the title bar to the bold font height plus 4, so titles drawn 2 pixels above
            // its bottom fit; for a 14 pixel font the bar becomes 18 high. Only the height
            // changes.
            if (titleBarImage.getHeight() != boldFont.getHeight() + 4) {
                titleBarImage = scaleImageTrans(titleBarImage, titleBarImage.getWidth(), boldFont.getHeight() + 4);
            }
            // Content under a title starts at the bar's bottom edge.
            contentTop = titleBarImage.getHeight();
            // Created here, after loadStrings has set inputBoxLabel.
            inputItem = new KeypadTextField(inputBoxLabel, (byte) 1);
            setCommandListener(this);
            if (touchPlatform && isFlipOpen() || !touchPlatform) {
                return;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /** Nearest-neighbour scaling that keeps the alpha channel. */
    private static Image scaleImageTrans(Image image, int newWidth, int newHeight) {
        try {
            // Reads all ARGB pixels, then copies each target pixel from the source pixel at the
            // scaled-down position. Integer division floors, so indexes stay inside the source:
            // scaling 10 rows to 18, target row 17 reads source row 17 * 10 / 18 = 9. On any
            // exception the original image is returned unscaled.
            int[] source = new int[image.getWidth() * image.getHeight()];
            image.getRGB(source, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
            int sourceWidth = image.getWidth();
            int sourceHeight = image.getHeight();
            int[] scaled = new int[newWidth * newHeight];
            for (int y = 0; y < newHeight; y++) {
                int sourceY = y * sourceHeight / newHeight;
                for (int x = 0; x < newWidth; x++) {
                    scaled[newWidth * y + x] = source[sourceWidth * sourceY + x * sourceWidth / newWidth];
                }
            }
            // The true flag keeps the alpha channel, so transparent parts of the image stay
            // transparent.
            return Image.createRGBImage(scaled, newWidth, newHeight, true);
        } catch (Exception e) {
            System.out.println("exception in scaleImageTrans");
            return image;
        }
    }

    public final void setSpecialChars(char[] specialChars) {
        this.specialChars = specialChars;
    }

    public final void loadStrings() {
        // language is private and only assigned in the static initialiser, so the English branch
        // is the one taken. Each branch returns so the later comparisons are skipped.
        if (language.toLowerCase().equals(langEnglish)) {
            selectLabel = "Select";
            cancelLabel = "Cancel";
            pleaseWaitText = "Please wait...";
            inputBoxLabel = "Input text box";
            clearLabel = "Clear";
            menuLabel = "Menu";
            doneLabel = "Done";
            okLabel = "OK";
            return;
        }
        if (language.toLowerCase().equals(langGerman)) {
            selectLabel = "Ausw\u00e4hlen";
            cancelLabel = "Abbrechen";
            pleaseWaitText = "Bitte Warten...";
            inputBoxLabel = "Texteingabebereich";
            clearLabel = "L\u00f6schen";
            menuLabel = "Men\u00fc";
            doneLabel = "Done";
            okLabel = "OK";
            return;
        }
        if (language.toLowerCase().equals(langFrench)) {
            selectLabel = "S\u00e9lectionner";
            cancelLabel = "Abandonner";
            pleaseWaitText = "Veuillez patienter...";
            inputBoxLabel = "Zone de saisie de texte";
            clearLabel = "Effacer";
            menuLabel = "Menu";
            doneLabel = "Done";
            okLabel = "OK";
            return;
        }
        if (language.toLowerCase().equals(langSwedish)) {
            selectLabel = "Select";
            cancelLabel = "Cancel";
            pleaseWaitText = "Please wait...";
            inputBoxLabel = "Input text box";
            clearLabel = "Delete";
            menuLabel = "Menu";
            doneLabel = "Done";
            okLabel = "OK";
            return;
        }
        if (language.toLowerCase().equals(langSlovak)) {
            selectLabel = "Vybra\u0165";
            cancelLabel = "Zru\u0161i\u0165";
            pleaseWaitText = "Pros\u00edm \u010dakaj...";
            inputBoxLabel = "Vstupn\u00e9 textov\u00e9 pole";
            clearLabel = "Vy\u010disti\u0165";
            menuLabel = "Menu";
            doneLabel = "Hotovo";
            okLabel = "OK";
        }
    }

    /** Scales an image by drawing it pixel by pixel; a height of -1 keeps the aspect ratio. */
    private static Image scaleImage(Image image, int newWidth, int newHeight) {
        try {
            int sourceWidth = image.getWidth();
            int sourceHeight = image.getHeight();
            int targetHeight = newHeight;
            if (newHeight == -1) {
                // -1 derives the height from the aspect ratio: a 160 by 80 image scaled to 120
                // wide gets 120 * 80 / 160 = 60 rows.
                targetHeight = newWidth * sourceHeight / sourceWidth;
            }
            Image scaled = Image.createImage(newWidth, targetHeight);
            Graphics graphics = scaled.getGraphics();
            for (int y = 0; y < targetHeight; y++) {
                for (int x = 0; x < newWidth; x++) {
                    // Each target pixel gets its own 1 by 1 clip, and the source is drawn offset
                    // so that source pixel (x * sourceWidth / newWidth, likewise for y) lands on
                    // it. For x = 3, sourceWidth 10 and newWidth 20 the offset is 3 - 1 = 2,
                    // putting source column 1 at column 3. This costs one drawImage per target
                    // pixel.
                    graphics.setClip(x, y, 1, 1);
                    graphics.drawImage(image, x - x * sourceWidth / newWidth, y - y * sourceHeight / targetHeight, 20);
                }
            }
            // Returns an immutable copy. On failure the caller gets null, and paintBackground then
            // keeps the unscaled image.
            return Image.createImage(scaled);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    protected final void showNotify() {
        // A suppressed alert layout survives hiding and showing; otherwise coming back to the
        // canvas restores normal painting.
        if (!showingAlert && paintSuppressed) {
            paintSuppressed = false;
        }
    }

    protected final void hideNotify() {}

    public final void setPaintSuppressed(boolean suppressed) {
        paintSuppressed = suppressed;
    }

    public final boolean isPaintSuppressed() {
        return paintSuppressed;
    }

    /**
     * Branches are tried in priority order, and each draws the page first: busy notice, open menu,
     * text-entry box, character popup, alert, then the bare page. Overlays call paintBackground
     * after paintPage so they sit on the snapshot. Any exception is printed and the frame stays as
     * far as it was drawn.
     */
    public final void paint(Graphics graphics) {
        try {
            if (page == null) {
                return;
            }
            // resetView sets this after zeroing page.scrollY, so one frame draws the page at the
            // top before any overlay.
            if (scrollResetPending) {
                paintPage(graphics);
                scrollResetPending = false;
            }
            if (busy) {
                paintPage(graphics);
                paintBackground(graphics);
                String text = pleaseWaitText;
                graphics.setColor(10329501);
                graphics.setFont(defaultFont);
                // The box is 2 pixels larger than the text on each side: with width 176 and text
                // 80 wide it starts at x = 46 and is 84 wide.
                graphics.fillRect((width - graphics.getFont().stringWidth(text)) / 2 - 2,
                        (height - graphics.getFont().getHeight()) / 2 - 2, graphics.getFont().stringWidth(text) + 4,
                        graphics.getFont().getHeight() + 4);
                graphics.setColor(0);
                graphics.drawString(text, (width - graphics.getFont().stringWidth(text)) / 2,
                        (height - graphics.getFont().getHeight()) / 2, 20);
                return;
            }
            // While an alert is showing, the open menu is the alert's popupMenu; otherwise it is
            // the page's menu. The input box stays visible under a menu opened during text entry.
            if (showingMenu) {
                paintPage(graphics);
                paintBackground(graphics);
                if (textEntryMode) {
                    paintInputBox(graphics);
                }
                if (showingAlert) {
                    popupMenu.paint(graphics);
                    return;
                }
                page.menu.paint(graphics);
                return;
            }
            // The character popup is drawn over the input box, and an alert over both.
            if (textEntryMode) {
                paintPage(graphics);
                paintBackground(graphics);
                paintInputBox(graphics);
                if (textInputActive && textInput != null) {
                    textInput.paint(graphics);
                }
                if (showingAlert) {
                    paintAlert(graphics);
                    return;
                }
                return;
            }
            // A full-screen editor shows previewItem with the edited text above it; a compact
            // popup sits next to the field itself.
            if (textInputActive && textInput != null) {
                paintPage(graphics);
                paintBackground(graphics);
                if (previewItem != null && textInput.isFullEditor()) {
                    previewItem.paint(graphics);
                }
                textInput.paint(graphics);
                return;
            }
            if (showingAlert) {
                paintPage(graphics);
                paintAlert(graphics);
                return;
            }
            // No overlay is up, so the snapshot buffer is dropped and the next overlay allocates
            // one at the current size.
            offscreenImage = null;
            if (!scrollResetPending) {
                paintPage(graphics);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(new StringBuffer().append("Exception in paint of VFORM : ").append(e.getMessage())
                    .toString());
            return;
        }
    }

    private void paintPage(Graphics graphics) {
        // The background is cleared over height plus titleOffset, so the whole canvas is covered.
        // A page without an item vector draws nothing, not even its title.
        if (page.items != null) {
            graphics.setColor(526086);
            graphics.fillRect(0, 0, FormCanvas.width, height + titleOffset);
        }
        if (page.items == null) {
            return;
        }
        int maxBottom = 0;
        if (page.items.size() != 0) {
            // Items keep page coordinates. page.scrollY goes negative as ensureBottomVisible
            // scrolls down, so translating by it moves the content up. maxBottom keeps the lowest
            // item edge for the scroll marker below.
            graphics.translate(0, page.scrollY);
            for (int i = 0; i < page.items.size(); i++) {
                BaseItem item = (BaseItem) page.items.elementAt(i);
                item.paint(graphics);
                if (maxBottom < item.bottom) {
                    maxBottom = item.bottom;
                }
            }
            // A focused type 2 list is drawn a second time, after all items, so its expanded rows
            // cover the items below it.
            if (page.focusedItem.type == 2) {
                page.focusedItem.paint(graphics);
            }
            // Translating back lets the title, markers and tab strip draw in screen coordinates.
            graphics.translate(0, -page.scrollY);
        }
        if (page.title != null) {
            String title = page.title;
            Font font = boldFont;
            int barWidth = FormCanvas.width;
            int y = 0;
            // Tiles the title bar image across the width. The step is the image width minus 1 (x +
            // width - 2, then x++), so tiles overlap by one pixel: a 20 pixel image is drawn at 0,
            // 19, 38 and so on.
            for (int x = 0; x < FormCanvas.width; x = x + titleBarImage.getWidth() - 2, x++) {
                graphics.drawImage(titleBarImage, x, y, 20);
            }
            graphics.setColor(0);
            graphics.drawRect(0, 0, FormCanvas.width - 1, titleBarImage.getHeight() - 1);
            graphics.setFont(font);
            graphics.setColor(16777215);
            if (page.icon != null) {
                byte iconAlign = page.iconAlignment;
                int iconX;
                if (iconAlign == 1) {
                    graphics.drawString(title, (barWidth - font.stringWidth(title)) / 2, y + titleBarImage.getHeight() - 2, 36);
                    iconX = 0;
                } else if (iconAlign == 2) {
                    graphics.drawString(title, (barWidth - font.stringWidth(title)) / 2, y + titleBarImage.getHeight() - 2, 36);
                    iconX = barWidth - page.icon.getWidth();
                } else {
                    int textX = (barWidth - page.icon.getWidth() - font.stringWidth(title)) / 2;
                    graphics.drawString(title, textX, y + titleBarImage.getHeight() - 2, 36);
                    iconX = textX + font.stringWidth(title) + 2;
                }
                graphics.drawImage(page.icon, iconX, y + titleBarImage.getHeight() - 2, 36);
            } else {
                graphics.drawString(title, (barWidth - font.stringWidth(title)) / 2, y + titleBarImage.getHeight() - 2, 36);
            }
        }
        // The up marker appears once the view has scrolled down. Anchor 24 is TOP | RIGHT; it goes
        // under the title bar in mode 1 or below the tab strip in mode 0.
        if (this.scrollOffset > 0) {
            if (page.mode == 1) {
                graphics.drawImage(pointerImage, FormCanvas.width - 2, contentTop, 24);
            } else if (page.mode == 0) {
                graphics.drawImage(pointerImage, FormCanvas.width - 2,
                        ((TabPage) page.tabPages.elementAt(page.selectedTab)).getTabHeight() + 5, 24);
            }
        }
        // The down marker, anchored BOTTOM | RIGHT, shows while some item reaches below viewBottom
        // and the page has more than one item.
        if (!page.items.isEmpty() && this.viewBottom < maxBottom && page.items.size() > 1) {
            graphics.drawImage(scrollMarkerImage, FormCanvas.width - 2, height - 2, 40);
        }
        // Tab strip for mode 0 pages, drawn after the items so it covers content scrolled beneath
        // it. Style 1 uses half the tab height for the strip plus a label row one line high;
        // styles 0 and 2 use a 3 pixel row.
        if (page.mode == 0) {
            int style = page.tabStyle;
            try {
                TabPage tab = (TabPage) page.tabPages.elementAt(page.selectedTab);
                int labelHeight = 0;
                if (style == 1) {
                    tabPageHeight = tab.getTabHeight() / 2;
                    labelHeight = lineHeight;
                } else if (style == 2 || style == 0) {
                    if (tab.getTabHeight() > tabPageHeight) {
                        tabPageHeight = tab.getTabHeight();
                    }
                    labelHeight = 3;
                }
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, FormCanvas.width, labelHeight + tabPageHeight);
                int barWidth = FormCanvas.width;
                int tabCount = page.tabPages.size();
                // For styles 1 and 2, the tabs share the width less 16 pixels, divided by at least
                // 4: on a 176 wide screen, 1 to 4 tabs are 40 wide and 5 tabs are 32.
                tabItemWidth = 32;
                if (style != 1 && style != 2) {
                    if (style == 0) {
                        for (int i = 0; i < tabCount; i++) {
                            if (i == 0) {
                                tabItemWidth = itemFont.stringWidth(null) + 4;
                            } else if (tabItemWidth < itemFont.stringWidth(null) + 4) {
                                tabItemWidth = itemFont.stringWidth(null) + 4;
                            }
                        }
                    }
                } else if (tabCount < 4) {
                    tabItemWidth = (barWidth - 16) / 4;
                } else {
                    tabItemWidth = (barWidth - 16) / tabCount;
                }
                graphics.setColor(tabSelectedColor);
                graphics.fillRect(0, 0, tabCount * tabItemWidth, tabPageHeight);
                graphics.setColor(tabBorderColor);
                graphics.drawRect(0, 0, tabCount * tabItemWidth, tabPageHeight);
                graphics.drawLine(0, labelHeight + tabPageHeight + 2, FormCanvas.width, labelHeight + tabPageHeight + 2);
                String label = emptyText;
                for (int i = 0; i < tabCount; i++) {
                    int x = i * tabItemWidth;
                    if (style == 0) {
                        label = null;
                    }
                    graphics.setColor(tabBorderColor);
                    graphics.drawRect(x, 0, tabItemWidth, labelHeight + tabPageHeight);
                    Image icon = null;
                    // The selected tab is filled with tabBackgroundColor, the same colour as the
                    // row filled beneath the strip, so it reads as joined to the content.
                    if (i == page.selectedTab) {
                        graphics.setColor(tabBackgroundColor);
                        graphics.fillRect(x + 1, 1, tabItemWidth - 1, labelHeight + tabPageHeight);
                        if (style != 1 && style != 2) {
                            if (style == 0) {
                                graphics.setFont(itemFont);
                                if (tabBarFocused) {
                                    graphics.setColor(tabFocusColor);
                                } else {
                                    graphics.setColor(0);
                                }
                                graphics.drawString(label, x + (tabItemWidth - graphics.getFont().stringWidth(label)) / 2 + 1,
                                        tabPageHeight + 1, 36);
                            }
                        } else {
                            graphics.drawImage(icon, x + (tabItemWidth - icon.getWidth()) / 2, tabPageHeight / 2 + 1, 6);
                            label = null;
                            if (tabBarFocused) {
                                graphics.setColor(16777215);
                                // The stroke is set back to SOLID because later drawing shares
                                // the same Graphics.
                                graphics.setStrokeStyle(Graphics.DOTTED);
                                graphics.drawRect(x + 2, 2, tabItemWidth - 4, tabPageHeight - 2);
                                graphics.setStrokeStyle(Graphics.SOLID);
                            }
                        }
                    } else if (style != 1 && style != 2) {
                        if (style == 0) {
                            graphics.setFont(itemFont);
                            graphics.setColor(0);
                            graphics.drawString(label, x + (tabItemWidth - graphics.getFont().stringWidth(label)) / 2 + 1,
                                    tabPageHeight - 1, 36);
                        }
                    } else {
                        graphics.drawImage(icon, x + (tabItemWidth - icon.getWidth()) / 2, tabPageHeight / 2, 6);
                    }
                }
                graphics.setColor(tabBackgroundColor);
                // Inner edge lines run at the tabCount + 1 tab edges, except the two that bound
                // the selected tab; with 3 tabs and tab 1 selected, only edges 0 and 3 are drawn.
                for (int i = 0; i < tabCount + 1; i++) {
                    if (i != page.selectedTab && i != page.selectedTab + 1) {
                        if (i == 0) {
                            graphics.drawLine(1, 1, 1, tabPageHeight - 1);
                        } else if (i == tabCount) {
                            graphics.drawLine(i * tabItemWidth - 1, 1, i * tabItemWidth - 1, tabPageHeight - 1);
                        } else {
                            graphics.drawLine(i * tabItemWidth, 1, i * tabItemWidth, tabPageHeight - 1);
                        }
                    }
                }
                graphics.setColor(tabBorderColor);
                graphics.drawLine(tabCount * tabItemWidth + 1, tabPageHeight, barWidth, tabPageHeight);
                graphics.drawLine(0, tabPageHeight + 1, 0, labelHeight + tabPageHeight + 2);
                graphics.drawLine(FormCanvas.width - 1, tabPageHeight, FormCanvas.width - 1, labelHeight + tabPageHeight + 1);
                graphics.setColor(tabBackgroundColor);
                graphics.fillRect(1, tabPageHeight + 1, FormCanvas.width - 2, labelHeight + 1);
                // Style 1 puts a strip of the title bar image under the tabs; the text drawn on it
                // is whatever the loop above left in label.
                if (style == 1) {
                    if (tabBarFocused) {
                        graphics.setColor(tabFocusColor);
                    } else {
                        graphics.setColor(16777215);
                    }
                    for (int x = 0; x < FormCanvas.width - 1; x = x + titleBarImage.getWidth() - 2, x++) {
                        graphics.drawImage(titleBarImage, x - 2, tabPageHeight, 20);
                    }
                    graphics.setColor(0);
                    graphics.drawRect(0, tabPageHeight, FormCanvas.width, titleBarImage.getHeight() - 1);
                    if (tabBarFocused) {
                        graphics.setColor(tabFocusColor);
                    } else {
                        graphics.setColor(16777215);
                    }
                    graphics.setFont(titleFont);
                    if (label != null) {
                        graphics.drawString(label, (FormCanvas.width - graphics.getFont().stringWidth(label)) / 2,
                                labelHeight + tabPageHeight + 2, 36);
                    }
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Routes a key to the first layer that is up: open menu, alert, text-entry box, character
     * popup, then the page items. While busy, keys are dropped.
     */
    public final void keyPressed(int keyCode) {
        if (busy) {
            return;
        }
        // getGameAction throws IllegalArgumentException for codes that are not valid keys; action
        // then stays 0 and matches no direction.
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (showingMenu) {
            // On platforms whose name starts with sony, key code -11 closes the menu through the
            // cancel command.
            if (platformName.toLowerCase().startsWith("sony") && keyCode == -11) {
                commandAction(cancelCommand, this);
                return;
            }
            // On jbed with -204 or j2me with -8 the menu is cancelled, unless the focused text or
            // search field holds text; then the key goes to the menu like any other.
            if (platformName.toLowerCase().startsWith("jbed") && keyCode == -204
                    || platformName.toLowerCase().startsWith("j2me") && keyCode == -8) {
                if (page.focusedItem.type == 8) {
                    if (((KeypadTextField) page.focusedItem).getText().length() == 0) {
                        commandAction(cancelCommand, this);
                        return;
                    }
                } else {
                    if (page.focusedItem.type != 11) {
                        commandAction(cancelCommand, this);
                        return;
                    }
                    if (((SearchField) page.focusedItem).getText().length() == 0) {
                        commandAction(cancelCommand, this);
                        return;
                    }
                }
            }
            if (showingAlert) {
                if (popupMenu != null) {
                    popupMenu.keyPressed(keyCode);
                }
                return;
            }
            page.menu.keyPressed(keyCode);
            return;
        }
        if (showingAlert) {
            if (popupMenu != null) {
                popupMenu.keyPressed(keyCode);
            }
            // Up and down scroll a long alert. KEY_NUM codes are positive, so the keyCode < 0 test
            // keeps keys 2 and 8 from scrolling. The index has no upper bound here; paintAlert
            // pulls it back by one when it runs past the last page.
            if (alertScrollable) {
                if (action == Canvas.UP && keyCode < 0) {
                    if (alertScrollIndex > 0) {
                        alertScrollIndex--;
                        return;
                    }
                } else if (action == Canvas.DOWN && keyCode < 0) {
                    alertScrollIndex++;
                }
            }
            return;
        }
        // In text-entry mode the popup, if open, gets every key. Otherwise inputItem gets all but
        // up and down, and the Clear soft key is checked again because the text may have become
        // empty or non-empty.
        if (textEntryMode) {
            if (textInputActive) {
                textInput.keyPressed(keyCode);
                repaint();
                return;
            }
            if ((action != Canvas.UP || keyCode >= 0) && (action != Canvas.DOWN || keyCode >= 0)) {
                inputItem.keyPressed(keyCode);
                commandsDirty = false;
                updateClearCommand();
            }
            repaint();
            return;
        }
        if (textInputActive && textInput != null) {
            if (platformName.toLowerCase().startsWith("sony") && keyCode == -11) {
                commandAction(cancelCommand, this);
                return;
            }
            textInput.keyPressed(keyCode);
            repaint();
            return;
        }
        // Page keys. On sony platforms -11 is handed to page.onInput instead of an item.
        if (page != null && page.items != null && page.items.size() != 0) {
            if (platformName.toLowerCase().startsWith("sony") && keyCode == -11) {
                dispatchKey(keyCode);
                return;
            }
            // In mode 0, LEFT and RIGHT switch tabs unless a text field holds focus while the tab
            // bar does not. RIGHT from the 4 key and LEFT from the 6 key are excluded.
            // Switching wraps from the last tab to the first and back.
            if ((page.mode == 0 && page.focusedItem.type != 8 || page.mode == 0 && tabBarFocused)
                    && (action == Canvas.RIGHT && keyCode != Canvas.KEY_NUM4 || action == Canvas.LEFT && keyCode != Canvas.KEY_NUM6)) {
                int tab = page.selectedTab;
                if (action == Canvas.RIGHT && keyCode != Canvas.KEY_NUM4) {
                    if (tab < page.tabPages.size() - 1) {
                        tab++;
                    } else {
                        tab = 0;
                    }
                } else if (tab > 0) {
                    tab--;
                } else {
                    tab = page.tabPages.size() - 1;
                }
                // An empty list of type 10 or 11 cannot hold focus after the switch, so focus
                // moves back and the page receives -1 through onInput.
                selectTab(tab);
                BaseItem focused = page.focusedItem;
                if ((focused.type == 10 || focused.type == 11) && ((ItemListView) focused).isEmpty()) {
                    focusPrevious();
                    dispatchKey(-1);
                }
                commandsDirty = false;
                updateClearCommand();
                return;
            }
            // Only negative codes count as up and down, so number keys reach the focused item.
            boolean up = false;
            boolean down = false;
            boolean expandedChoice = false;
            if (action == Canvas.UP && keyCode < 0) {
                up = true;
            }
            if (action == Canvas.DOWN && keyCode < 0) {
                down = true;
            }
            BaseItem focused = page.focusedItem;
            // In mode 0 a list gives up focus at its top or bottom, when it is empty, or while the
            // tab bar is focused; otherwise it scrolls itself. In mode 1, below, only the edges
            // count.
            if (page.mode == 0 && focused.type == 10) {
                ItemListView list = (ItemListView) focused;
                if (up && (list.isAtTop() || list.isEmpty() || (list.isAtBottom() || list.isEmpty()) && tabBarFocused)) {
                    focusPrevious();
                    dispatchKey(keyCode);
                    commandsDirty = false;
                    updateClearCommand();
                } else if (down && (list.isAtBottom() || list.isEmpty() || (list.isAtTop() || list.isEmpty()) && tabBarFocused)) {
                    focusNext();
                    dispatchKey(keyCode);
                    commandsDirty = false;
                    updateClearCommand();
                } else {
                    page.focusedItem.keyPressed(keyCode);
                }
                repaint();
                return;
            }
            if (page.mode == 1 && focused.type == 10) {
                ItemListView list = (ItemListView) focused;
                if (up && list.isAtTop()) {
                    focusPrevious();
                    dispatchKey(keyCode);
                    commandsDirty = false;
                    updateClearCommand();
                } else if (down && list.isAtBottom()) {
                    focusNext();
                    dispatchKey(keyCode);
                    commandsDirty = false;
                    updateClearCommand();
                } else {
                    page.focusedItem.keyPressed(keyCode);
                    commandsDirty = false;
                    updateClearCommand();
                }
                repaint();
                return;
            }
            if (page.mode == 1 && focused.type == 11) {
                SearchField filterList = (SearchField) focused;
                if (up && filterList.isAtTop()) {
                    focusPrevious();
                    dispatchKey(keyCode);
                    commandsDirty = false;
                    updateClearCommand();
                } else if (down && filterList.isAtBottom()) {
                    focusNext();
                    dispatchKey(keyCode);
                    commandsDirty = false;
                    updateClearCommand();
                } else {
                    page.focusedItem.keyPressed(keyCode);
                }
                repaint();
                return;
            }
            // Keys for an expanded choice list, and keys other than up and down for a text field,
            // fall through to the end of the method, which activates the item and checks Clear
            // again.
            if (focused.type == 2 && focused.isExpanded()) {
                expandedChoice = true;
            }
            if (!expandedChoice && (focused.type != 8 || up || down)) {
                boolean popupOpen = false;
                // An expanded type 5 item keeps all keys, including up and down, until it
                // collapses.
                if (focused.type == 5 && ((ChatView) focused).isExpanded()) {
                    popupOpen = true;
                }
                if (popupOpen) {
                    focused.keyPressed(keyCode);
                    commandsDirty = false;
                    updateClearCommand();
                    repaint();
                    return;
                }
                // A lone type 6 item has nowhere to pass focus, so its keys go to page.onInput.
                if (focused.type == 6 && page.items.size() == 1) {
                    dispatchKey(keyCode);
                    return;
                }
                if (up) {
                    focusPrevious();
                    dispatchKey(keyCode);
                    commandsDirty = false;
                    updateClearCommand();
                    return;
                }
                if (down) {
                    focusNext();
                    dispatchKey(keyCode);
                    commandsDirty = false;
                    updateClearCommand();
                    return;
                }
                // While the tab bar holds focus, only tab switching and up or down have an effect.
                if (page.mode == 0 && tabBarFocused) {
                    return;
                }
                // Before FIRE expands a collapsed choice list, the view scrolls so the list's
                // visible rows fit; ensureBottomVisible counts them for type 2 items.
                if (page.focusedItem.type == 2 && action == Canvas.FIRE && !page.focusedItem.isExpanded()) {
                    ensureBottomVisible();
                }
                page.focusedItem.keyPressed(keyCode);
                repaint();
                return;
            }
            focused.setActive(true);
            focused.keyPressed(keyCode);
            commandsDirty = false;
            updateClearCommand();
            repaint();
            return;
        }
    }

    /**
     * Switches the visible tab: resets scrolling and focus to the top, unfocuses the old tab's
     * items, refills page.items from the new tab and reports event 3 to the page listener with the
     * current result code and data. An index outside the tab vector throws, which is caught and
     * printed.
     */
    private void selectTab(int index) {
        if (page == null) {
            return;
        }
        try {
            if (page.tabPages == null || page.tabPages.size() == 0) {
                return;
            }
            BaseItem focused = page.focusedItem;
            if (focused.type == 2 && focused.isExpanded()) {
                // Collapses an open choice list directly, so it does not stay expanded on the
                // hidden tab.
                focused.expanded = false;
            }
            TabPage newTab = (TabPage) page.tabPages.elementAt(index);
            newTab.setFocused(true);
            TabPage oldTab = (TabPage) page.tabPages.elementAt(page.selectedTab);
            oldTab.setFocused(false);
            scrollOffset = 0;
            this.viewBottom = height;
            page.scrollY = 0;
            page.focusIndex = 0;
            tabBarFocused = false;
            for (int i = 0; i < oldTab.items.size(); i++) {
                BaseItem item = (BaseItem) oldTab.items.elementAt(i);
                item.setFocused(false);
                item.setActive(false);
            }
            page.selectedTab = index;
            layoutTab(newTab);
            page.listener.commandAction((byte) 3, null, resultCode, resultData);
            repaint();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Moves focus back to the previous focusable item and scrolls it into view. At the first item
     * a mode 0 page focuses the tab bar, and a second press wraps to the last item; mode 1 wraps
     * straight to the last item. If no item can take focus, focus stays put.
     */
    private void focusPrevious() {
        if (page.items == null) {
            return;
        }
        if (page.focusIndex > 0) {
            // Leaving the tab bar upwards lands on the last item of the tab.
            if (page.mode == 0 && tabBarFocused) {
                tabBarFocused = false;
                page.focusIndex = page.items.size() - 1;
                setFocus((BaseItem) page.items.elementAt(page.focusIndex), true);
                if (page.focusedItem.type != 10 && page.focusedItem.type != 11) {
                    setFocus(page.focusedItem, false);
                    setFocus((BaseItem) page.items.elementAt(page.focusIndex), true);
                } else {
                    ((ItemListView) page.focusedItem).updateScrollState();
                }
                repaint();
                return;
            }
            // Each index is tested for focus before the lower bound is checked, so a focusable
            // item at index 0 still ends the walk. Otherwise reaching index 0 wraps, and the wrap
            // skips at most one non-focusable item at the end.
            while (true) {
                page.focusIndex--;
                if (((BaseItem) page.items.elementAt(page.focusIndex)).isFocusable()) {
                    break;
                }
                if (page.focusIndex <= 0) {
                    if (page.mode == 0) {
                        tabBarFocused = true;
                        setFocus(page.focusedItem, false);
                        repaint();
                        return;
                    }
                    page.focusIndex = page.items.size() - 1;
                    if (!((BaseItem) page.items.elementAt(page.focusIndex)).isFocusable()) {
                        page.focusIndex--;
                    }
                    ensureBottomVisible();
                    setFocus(page.focusedItem, false);
                    setFocus((BaseItem) page.items.elementAt(page.focusIndex), true);
                    if (page.focusedItem.type == 10 || page.focusedItem.type == 11) {
                        ((ItemListView) page.focusedItem).updateScrollState();
                    }
                    repaint();
                    return;
                }
            }
            ensureTopVisible();
        } else {
            if (page.mode == 0) {
                if (!tabBarFocused) {
                    tabBarFocused = true;
                    scrollOffset = 0;
                    setFocus(page.focusedItem, false);
                    repaint();
                    return;
                }
                tabBarFocused = false;
                if (page.focusedItem.type == 10 || page.focusedItem.type == 11) {
                    ((ItemListView) page.focusedItem).updateScrollState();
                }
            }
            // Wrapping to the last item; a list of type 10 or 11 there gets updateScrollState
            // before it takes focus.
            page.focusIndex = page.items.size() - 1;
            if (page.mode == 1) {
                if (((BaseItem) page.items.elementAt(page.focusIndex)).type == 10) {
                    ((ItemListView) page.items.elementAt(page.focusIndex)).updateScrollState();
                    setFocus(page.focusedItem, false);
                    setFocus((BaseItem) page.items.elementAt(page.focusIndex), true);
                    repaint();
                    return;
                }
                if (((BaseItem) page.items.elementAt(page.focusIndex)).type == 11) {
                    ((ItemListView) page.items.elementAt(page.focusIndex)).updateScrollState();
                    setFocus(page.focusedItem, false);
                    setFocus((BaseItem) page.items.elementAt(page.focusIndex), true);
                    repaint();
                    return;
                }
            }
            while (!((BaseItem) page.items.elementAt(page.focusIndex)).isFocusable()) {
                if (page.focusIndex > 0) {
                    page.focusIndex--;
                    continue;
                }
                // No item is focusable, so focus stays where it was.
                return;
            }
            ensureBottomVisible();
        }
        // The old item is unfocused before the new one is focused; setFocus also stores the item
        // in page.focusedItem, so this order leaves it pointing at the new one.
        setFocus(page.focusedItem, false);
        setFocus((BaseItem) page.items.elementAt(page.focusIndex), true);
        repaint();
    }

    /**
     * Mirror of focusPrevious moving forwards. Past the last item a mode 0 page focuses the tab
     * bar and a second press returns to the first item, while mode 1 wraps to the first item and
     * scrolls back to the top. Lists entered from above get resetScroll.
     */
    private void focusNext() {
        if (page.items == null) {
            return;
        }
        if (page.focusIndex < page.items.size() - 1) {
            if (page.mode == 0 && tabBarFocused) {
                tabBarFocused = false;
                page.focusIndex = 0;
                setFocus((BaseItem) page.items.elementAt(page.focusIndex), true);
                if (page.focusedItem.type != 10 && page.focusedItem.type != 11) {
                    setFocus(page.focusedItem, false);
                    setFocus((BaseItem) page.items.elementAt(page.focusIndex), true);
                } else {
                    ((ItemListView) page.focusedItem).resetScroll();
                }
                repaint();
                return;
            }
            page.focusIndex++;
            if (page.mode == 1) {
                if (((BaseItem) page.items.elementAt(page.focusIndex)).type == 10) {
                    ((ItemListView) page.items.elementAt(page.focusIndex)).resetScroll();
                } else if (((BaseItem) page.items.elementAt(page.focusIndex)).type == 11) {
                    ((ItemListView) page.items.elementAt(page.focusIndex)).resetScroll();
                }
            }
            while (!((BaseItem) page.items.elementAt(page.focusIndex)).isFocusable()) {
                if (page.focusIndex < page.items.size() - 1) {
                    page.focusIndex++;
                    continue;
                }
                // Ran past the end without a focusable item: mode 0 hands focus to the tab bar,
                // mode 1 wraps to the top, skipping at most one non-focusable first item.
                if (page.mode == 0) {
                    tabBarFocused = true;
                    setFocus(page.focusedItem, false);
                    repaint();
                    return;
                }
                page.focusIndex = 0;
                if (!((BaseItem) page.items.elementAt(page.focusIndex)).isFocusable()) {
                    page.focusIndex++;
                }
                ensureTopVisible();
                setFocus(page.focusedItem, false);
                setFocus((BaseItem) page.items.elementAt(page.focusIndex), true);
                repaint();
                return;
            }
            ensureBottomVisible();
        } else {
            if (page.mode == 0) {
                if (!tabBarFocused) {
                    tabBarFocused = true;
                    setFocus(page.focusedItem, false);
                    repaint();
                    return;
                }
                tabBarFocused = false;
                if (page.focusedItem.type == 10 || page.focusedItem.type == 11) {
                    ((ItemListView) page.focusedItem).resetScroll();
                }
            }
            page.focusIndex = 0;
            if (page.mode == 1) {
                if (((BaseItem) page.items.elementAt(page.focusIndex)).type == 10) {
                    ((ItemListView) page.items.elementAt(page.focusIndex)).resetScroll();
                } else if (((BaseItem) page.items.elementAt(page.focusIndex)).type == 11) {
                    ((ItemListView) page.items.elementAt(page.focusIndex)).resetScroll();
                }
            }
            while (!((BaseItem) page.items.elementAt(page.focusIndex)).isFocusable()) {
                if (page.focusIndex < page.items.size() - 1) {
                    page.focusIndex++;
                    continue;
                }
                // No item is focusable, so focus stays where it was.
                return;
            }
            ensureTopVisible();
        }
        setFocus(page.focusedItem, false);
        setFocus((BaseItem) page.items.elementAt(page.focusIndex), true);
        if (((BaseItem) page.items.elementAt(page.focusIndex)).type == 10) {
            ((ItemListView) page.items.elementAt(page.focusIndex)).resetScroll();
        }
        repaint();
    }

    /**
     * Release routing checks text-entry mode before the alert and the menu, unlike keyPressed, so
     * during text entry releases go to the editor even while a menu is open.
     */
    protected final void keyReleased(int keyCode) {
        if (busy) {
            return;
        }
        if (page == null) {
            return;
        }
        if (textEntryMode) {
            if (textInputActive) {
                textInput.keyReleased(keyCode);
                repaint();
                return;
            }
            inputItem.keyReleased(keyCode);
            repaint();
            return;
        }
        if (showingAlert) {
            if (popupMenu != null) {
                popupMenu.keyReleased(keyCode);
            }
            return;
        }
        if (showingMenu) {
            if (page.menu != null) {
                page.menu.keyReleased(keyCode);
            }
            return;
        }
        if (textInputActive && textInput != null) {
            textInput.keyReleased(keyCode);
            return;
        }
        if (page != null && page.items != null && page.items.size() != 0) {
            // Type 7 items get the release without the Clear check that other items trigger.
            if (page.focusedItem.type == 7) {
                page.focusedItem.keyReleased(keyCode);
                return;
            }
            page.focusedItem.keyReleased(keyCode);
            commandsDirty = false;
            updateClearCommand();
            return;
        }
    }

    /**
     * Repeats follow the release order: editor, alert, menu, popup, then the focused item.
     */
    protected final void keyRepeated(int keyCode) {
        if (busy) {
            return;
        }
        if (textEntryMode) {
            if (textInputActive) {
                textInput.keyRepeated(keyCode);
                repaint();
                return;
            }
            inputItem.keyRepeated(keyCode);
            repaint();
            return;
        }
        if (showingAlert) {
            if (popupMenu != null) {
                popupMenu.keyRepeated(keyCode);
            }
            return;
        }
        if (showingMenu) {
            page.menu.keyRepeated(keyCode);
            repaint();
            return;
        }
        if (textInputActive) {
            textInput.keyRepeated(keyCode);
            repaint();
            return;
        }
        if (page != null && page.items != null && page.items.size() != 0) {
            if (page.focusedItem.type == 7) {
                page.focusedItem.keyRepeated(keyCode);
                repaint();
                return;
            }
            page.focusedItem.keyRepeated(keyCode);
            commandsDirty = false;
            updateClearCommand();
            repaint();
            return;
        }
    }

    public final void addItem(BaseItem item) {
        try {
            // A mode 0 page accepts only TabPage items (type 7), and only the first one added is
            // laid out and focused at once; a mode 1 page takes any other item and stacks it. The
            // wrong kind throws an Exception, which is rethrown unchecked.
            if (page.mode == 0) {
                if (item.type == 7) {
                    TabPage tab = (TabPage) item;
                    if (page.tabPages.size() == 0) {
                        layoutTab(tab);
                        tab.setFocused(true);
                    }
                    page.tabPages.addElement(item);
                    return;
                }
                throw new Exception("Cannot add VItem: VTabPage expected. Change mode to add VItems");
            }
            if (item.type == 7) {
                throw new Exception("Cannot add VTabPage: VItem expected. Change mode to add Tab page");
            }
            addItem(item, itemGap);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The tab's items are the objects placed into page.items, so their positions are rewritten on
     * every switch. The first goes at the tab height plus itemGap: with a 20 pixel tab and a gap
     * of 5 it starts at y = 25, plus contentTop under a title.
     */
    private void layoutTab(TabPage tab) {
        Vector tabItems = tab.items;
        page.items.removeAllElements();
        int top = tab.getTabHeight();
        int count = tabItems.size();
        for (int i = 0; i < count; i++) {
            addItem((BaseItem) tabItems.elementAt(i), top + itemGap);
        }
        headerInset = false;
    }

    private void addItem(BaseItem item, int top) {
        // The first item added to an empty page takes focus and becomes active.
        if (page.items.isEmpty()) {
            page.focusedItem = item;
            page.focusedItem.setFocused(true);
            page.focusedItem.setActive(true);
        }
        int count = page.items.size();
        if (count > 0) {
            BaseItem previous = (BaseItem) page.items.elementAt(count - 1);
            // Fixed items keep their own coordinates; others stack below the previous one: a
            // previous bottom of 40 and itemGap 5 give y = 45.
            if (item.fixedPosition) {
                if (headerInset) {
                    item.setPosition(item.x, item.y - (lineHeight + 2));
                } else {
                    item.setPosition(item.x, item.y);
                }
            } else {
                item.setPosition(itemGap, previous.bottom + itemGap);
            }
        } else if (page.title != null) {
            if (item.fixedPosition) {
                if (headerInset) {
                    item.setPosition(item.x, item.y - (lineHeight + 2));
                } else {
                    item.setPosition(item.x, item.y);
                }
            } else {
                item.setPosition(itemGap, contentTop + top);
            }
        } else if (item.fixedPosition) {
            if (headerInset) {
                item.setPosition(item.x, item.y - (lineHeight + 2));
            } else {
                item.setPosition(item.x, item.y);
            }
        } else {
            item.setPosition(itemGap, top);
        }
        page.items.addElement(item);
        // While focus is still on index 0, focus skips leading items that cannot take focus,
        // looking only at items added before this one: for [label, field] with an unfocusable
        // label, adding the field moves focus to index 1.
        if (page.focusIndex == 0 && page.items.size() - 1 > 0) {
            for (int i = 0; i < page.items.size() - 1 && !((BaseItem) page.items.elementAt(i)).isFocusable(); i++) {
                page.focusIndex++;
            }
            setFocus(page.focusedItem, false);
            setFocus((BaseItem) page.items.elementAt(page.focusIndex), true);
        }
    }

    /**
     * Opens the character popup for a text field. Outside text-entry mode the target is the
     * focused search field's editor or the focused text field; if another item has focus, focus
     * first jumps to the first enabled text field and the view scrolls toward it. In text-entry
     * mode the target is inputItem.
     */
    public final void showTextInput(char[] chars, int mode) {
        try {
            KeypadTextField field;
            if (!textEntryMode) {
                if (page.focusedItem.type == 11) {
                    field = ((SearchField) page.focusedItem).getEditor();
                } else {
                    if (page.focusedItem.type != 8) {
                        for (int i = 0; i < page.items.size(); i++) {
                            if (((BaseItem) page.items.elementAt(i)).type == 8 && !((KeypadTextField) page.items.elementAt(i)).isDisabled()) {
                                int previous = page.focusIndex;
                                page.focusIndex = i;
                                if (previous < i) {
                                    ensureBottomVisible();
                                } else if (previous > i) {
                                    ensureTopVisible();
                                }
                                setFocus(page.focusedItem, false);
                                setFocus((KeypadTextField) page.items.elementAt(i), true);
                                break;
                            }
                        }
                    }
                    field = (KeypadTextField) page.focusedItem;
                }
            } else {
                field = inputItem;
            }
            // A disabled target opens nothing and clears the popup flag.
            if (field.isDisabled()) {
                textInputActive = false;
                return;
            }
            // An existing popup is reused as it is, so chars matter only when a new one is built;
            // closeTextInput drops it after each use.
            if (textInput == null) {
                textInput = new TextInput(chars);
                // A full editor edits a copy: previewItem takes the field's input type, text,
                // scroll start and cursor, and commandAction copies it back on done.
                if (textInput.isFullEditor()) {
                    previewItem = new KeypadTextField(null, field.getInputType());
                    previewItem.setParent(page);
                    previewItem.setMaxLength(textInput.getMaxLength());
                    previewItem.setMaxLength(field.getMaxLength());
                    previewItem.setActive(true);
                    previewItem.setTextScrolled(field.getText(), field.getScrollStart());
                    previewItem.setCursor(field.getCursor());
                }
                if (!textInput.isFullEditor()) {
                    // A compact popup goes below the field when it fits on the canvas, else above
                    // it when more than 4 pixels remain there; otherwise it keeps its own
                    // position. Field bottom 100, popup 60 high and scrollY -20 on a 208 high
                    // canvas give 140 < 208, so it opens at y = 80.
                    if (field.bottom + textInput.getHeight() + page.scrollY < getHeight()) {
                        textInput.setPosition(field.x, field.bottom + page.scrollY);
                    } else if (field.y + page.scrollY - textInput.getHeight() > 4) {
                        textInput.setPosition(field.x, field.y - textInput.getHeight() + page.scrollY);
                    }
                } else {
                    // The preview sits directly above the full editor.
                    previewItem.setPosition(textInput.getX(), textInput.getY() - previewItem.getHeight());
                }
                textInput.setState(1);
            }
            textInputActive = true;
            updateCommands();
            repaint();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Unlike reset, this leaves page.scrollY as it is.
     */
    public final void resetScroll() {
        scrollOffset = 0;
        viewBottom = height;
        commandsDirty = false;
        savedPrimaryLabel = emptyText;
    }

    /**
     * Sets page.focusedItem as well as the flags, so callers unfocus the old item before focusing
     * the new one.
     */
    private void setFocus(BaseItem item, boolean focused) {
        page.focusedItem = item;
        page.focusedItem.setFocused(focused);
        page.focusedItem.setActive(focused);
    }

    /** Scrolls down so that the bottom of the focused item is visible. */
    private void ensureBottomVisible() {
        BaseItem item = (BaseItem) page.items.elementAt(page.focusIndex);
        int bottom;
        // A type 2 list with more than one option counts its visible rows below the item, so an
        // expanded list does not run off the screen.
        if (item.type == 2 && !((SelectList) item).isSingleOption()) {
            bottom = item.bottom + ((SelectList) item).getVisibleRows() * item.lineHeight;
        } else {
            bottom = item.bottom;
        }
        // Scrolls by the overshoot plus 2 pixels, moving all three scroll values: viewBottom 208
        // and bottom 230 give delta 24, so viewBottom becomes 232, scrollOffset grows by 24 and
        // page.scrollY drops by 24.
        if (bottom > viewBottom) {
            int delta = bottom - viewBottom + 2;
            page.scrollY = page.scrollY - delta;
            scrollOffset += delta;
            viewBottom += delta;
        }
    }

    /** Scrolls up so that the top of the focused item is visible below the header. */
    private void ensureTopVisible() {
        BaseItem item = (BaseItem) page.items.elementAt(page.focusIndex);
        int top = item.y;
        int limit;
        // limit is the first page row visible under the header: scrollOffset plus the title bar or
        // tab strip height.
        if (page.title != null) {
            limit = scrollOffset + contentTop;
        } else if (page.mode == 0) {
            limit = scrollOffset + ((TabPage) page.tabPages.elementAt(page.selectedTab)).getTabHeight();
        } else {
            limit = scrollOffset;
        }
        // Scrolls up by the shortfall plus 3: scrollOffset 50 and contentTop 18 give limit 68, so
        // an item at y = 60 moves the view up 11, to scrollOffset 39.
        if (top < limit) {
            int delta = limit - top + 3;
            page.scrollY = page.scrollY + delta;
            scrollOffset -= delta;
            viewBottom -= delta;
        }
        int bottom;
        // For a type 2 list, its bottom including the visible rows is then brought into view,
        // which can undo part of the upward move.
        if (item.type == 2 && (bottom = item.bottom + ((SelectList) item).getVisibleRows() * item.lineHeight) > viewBottom) {
            int delta = bottom - viewBottom;
            page.scrollY = page.scrollY - delta;
            scrollOffset += delta;
            viewBottom += delta;
        }
        // Focus on the first item snaps the view back to the very top.
        if (page.focusIndex == 0) {
            page.scrollY = 0;
            scrollOffset = 0;
            viewBottom = height;
        }
    }

    public final void setTitleText(String title) {
        if (page == null) {
            return;
        }
        page.title = title;
        // Items are not moved here; relayoutItems places them under the new contentTop.
        contentTop = titleBarImage.getHeight();
    }

    /**
     * Recomputes positions with the same rules as addItem: fixed items keep their coordinates and
     * others stack below the previous item. The first item goes below the title, below the tab
     * strip in mode 0, or at 5, 5.
     */
    public final void relayoutItems() {
        if (page == null) {
            return;
        }
        if (page.items != null && !page.items.isEmpty()) {
            int count = page.items.size();
            for (int i = 0; i < count; i++) {
                BaseItem item = (BaseItem) page.items.elementAt(i);
                if (item.type == 7) {
                    layoutTab((TabPage) item);
                } else if (i > 0) {
                    BaseItem previous = (BaseItem) page.items.elementAt(i - 1);
                    if (item.fixedPosition) {
                        if (headerInset) {
                            item.setPosition(item.x, item.y - (lineHeight + 2));
                        } else {
                            item.setPosition(item.x, item.y);
                        }
                    } else {
                        item.setPosition(itemGap, previous.bottom + itemGap);
                    }
                } else if (page.title != null) {
                    if (item.fixedPosition) {
                        if (headerInset) {
                            item.setPosition(item.x, item.y - (lineHeight + 2));
                        } else {
                            item.setPosition(item.x, item.y);
                        }
                    } else {
                        item.setPosition(itemGap, contentTop + itemGap);
                    }
                } else if (page.mode == 0) {
                    if (item.fixedPosition) {
                        if (headerInset) {
                            item.setPosition(item.x, item.y - (lineHeight + 2));
                        } else {
                            item.setPosition(item.x, item.y);
                        }
                    } else {
                        item.setPosition(itemGap, ((TabPage) page.tabPages.elementAt(page.selectedTab)).getTabHeight() + itemGap);
                    }
                } else if (item.fixedPosition) {
                    if (headerInset) {
                        item.setPosition(item.x, item.y - (lineHeight + 2));
                    } else {
                        item.setPosition(item.x, item.y);
                    }
                } else {
                    item.setPosition(5, 5);
                }
            }
            if (headerInset) {
                headerInset = false;
            }
        }
        repaint();
    }

    /**
     * Installs a page's own command vector: the select, cancel and label commands are removed and
     * the labels reset, then updateCommands adds page.commands when the page is in its active
     * state. A null or empty vector leaves everything as it was, the listener included.
     */
    public final synchronized void showCommands(Vector commands, CommandHandler listener) {
        if (commands != null && commands.size() > 0) {
            page.listener = listener;
            try {
                removeCommand(cancelCommand);
                removeCommand(selectCommand);
                removeCommand(primaryCommand);
                removeCommand(secondaryCommand);
                removeCommand(tertiaryCommand);
                removeCommand(quaternaryCommand);
                primaryLabel = emptyText;
                secondaryLabel = emptyText;
                previousPrimaryLabel = emptyText;
                previousSecondaryLabel = emptyText;
            } catch (Exception e) {}
            updateCommands();
        }
    }

    public final synchronized void setMenu(Menu menu, CommandHandler listener) {
        // Unless showAlert has just set modeState to 2, the menu belongs to the page and drives
        // the primary and secondary soft keys; otherwise it becomes the alert's popupMenu and
        // drives the tertiary and quaternary keys.
        if (modeState != 2) {
            page.listener = listener;
            page.menu = menu;
            if (page.menu != null && page.menu.getItems() != null) {
                // A menu with more than two items gets menuLabel appended once, and its last two
                // entries become the soft keys: [Open, Delete, Help] becomes [Open, Delete, Help,
                // Menu], primary shows Help and secondary shows Menu, and the secondary command
                // then opens the list.
                if (page.menu != null && page.menu.getItems().size() > 2 && !page.menu.getLastLabel().equals(menuLabel)) {
                    page.menu.addItem(menuLabel);
                }
                if (page.menu != null && page.menu.getItems().size() > 0) {
                    if (page.menu.getItems().size() > 1) {
                        MenuItem left = (MenuItem) page.menu.getItems().elementAt(page.menu.getItems().size() - 2);
                        MenuItem right = (MenuItem) page.menu.getItems().elementAt(page.menu.getItems().size() - 1);
                        setLabels(left.getLabel(), right.getLabel());
                    } else if (page.menu.getItems().size() > 0) {
                        setLabel(((MenuItem) page.menu.getItems().elementAt(page.menu.getItems().size() - 1)).getLabel());
                    }
                }
            } else if (page.menu != null) {
                // A menu without an item vector supplies its labels through getLeftLabel and
                // getRightLabel.
                if (page.menu.getLeftLabel() != null && page.menu.getRightLabel() != null) {
                    setLabels(page.menu.getLeftLabel(), page.menu.getRightLabel());
                } else if (page.menu.getLeftLabel() != null) {
                    setLabel(page.menu.getLeftLabel());
                } else {
                    setLabel(page.menu.getRightLabel());
                }
            }
            // A Command is rebuilt only when its label changed, and the secondary one also
            // whenever an alert is up. An empty secondary label leaves no secondary command.
            if (!previousSecondaryLabel.equals(secondaryLabel) || showingAlert) {
                removeCommand(secondaryCommand);
                secondaryCommand = null;
                if (!secondaryLabel.equals(emptyText)) {
                    // A lower priority number ranks higher. Each platform branch uses its own type
                    // and priority pair; keep these pairs in step with the matching branches in init.
                    if (extendedCommands) {
                        secondaryCommand = new Command(secondaryLabel, Command.BACK, 1);
                    } else if (KeypadTextField.platform.startsWith("jbed")) {
                        secondaryCommand = new Command(secondaryLabel, Command.ITEM, 2);
                    } else if (KeypadTextField.platform.startsWith("j2me")) {
                        secondaryCommand = new Command(secondaryLabel, Command.CANCEL, 0);
                    } else {
                        secondaryCommand = new Command(secondaryLabel, Command.CANCEL, 2);
                    }
                    commandsDirty = false;
                }
            }
            if (!previousPrimaryLabel.equals(primaryLabel)) {
                removeCommand(primaryCommand);
                primaryCommand = null;
                if (extendedCommands) {
                    primaryCommand = new Command(primaryLabel, Command.OK, 0);
                } else if (KeypadTextField.platform.startsWith("jbed")) {
                    primaryCommand = new Command(primaryLabel, Command.ITEM, 0);
                } else if (KeypadTextField.platform.startsWith("j2me")) {
                    primaryCommand = new Command(primaryLabel, Command.CANCEL, 2);
                } else {
                    primaryCommand = new Command(primaryLabel, Command.CANCEL, 0);
                }
                commandsDirty = false;
            }
            // Commands are reinstalled when either label changed, unless commandsDirty is still
            // set.
            if ((!previousSecondaryLabel.equals(secondaryLabel) || !previousPrimaryLabel.equals(primaryLabel)) && !commandsDirty) {
                updateCommands();
            }
            if (showingMenu) {
                repaint();
                return;
            }
        } else {
            // Alert branch: modeState goes back to 1 so the next setMenu call serves the page
            // again.
            modeState = 1;
            formListener = listener;
            popupMenu = menu;
            if (popupMenu != null && popupMenu.getItems() != null) {
                if (popupMenu.getItems().size() > 2 && !popupMenu.getLastLabel().equals(menuLabel)) {
                    popupMenu.addItem(menuLabel);
                }
                if (popupMenu.getItems().size() > 0) {
                    if (popupMenu.getItems().size() > 1) {
                        MenuItem left = (MenuItem) popupMenu.getItems().elementAt(popupMenu.getItems().size() - 2);
                        MenuItem right = (MenuItem) popupMenu.getItems().elementAt(popupMenu.getItems().size() - 1);
                        setAlertLabels(left.getLabel(), right.getLabel());
                    } else if (popupMenu.getItems().size() > 0) {
                        setAlertLabel(((MenuItem) popupMenu.getItems().elementAt(popupMenu.getItems().size() - 1)).getLabel());
                    }
                }
            } else if (popupMenu != null) {
                if (popupMenu.getLeftLabel() != null && popupMenu.getRightLabel() != null) {
                    setAlertLabels(popupMenu.getLeftLabel(), popupMenu.getRightLabel());
                } else if (popupMenu.getLeftLabel() != null) {
                    setAlertLabel(popupMenu.getLeftLabel());
                } else {
                    setAlertLabel(popupMenu.getRightLabel());
                }
            }
            // The quaternary command is built only for a non-empty label; the tertiary one is
            // built for any label.
            removeCommand(quaternaryCommand);
            quaternaryCommand = null;
            if (!quaternaryLabel.equals(emptyText)) {
                if (extendedCommands) {
                    quaternaryCommand = new Command(quaternaryLabel, Command.BACK, 1);
                } else if (KeypadTextField.platform.startsWith("jbed")) {
                    quaternaryCommand = new Command(quaternaryLabel, Command.ITEM, 2);
                } else if (KeypadTextField.platform.startsWith("j2me")) {
                    quaternaryCommand = new Command(quaternaryLabel, Command.CANCEL, 0);
                } else {
                    quaternaryCommand = new Command(quaternaryLabel, Command.CANCEL, 2);
                }
            }
            removeCommand(tertiaryCommand);
            tertiaryCommand = null;
            if (extendedCommands) {
                tertiaryCommand = new Command(tertiaryLabel, Command.OK, 0);
            } else if (KeypadTextField.platform.startsWith("jbed")) {
                tertiaryCommand = new Command(tertiaryLabel, Command.ITEM, 0);
            } else if (KeypadTextField.platform.startsWith("j2me")) {
                tertiaryCommand = new Command(tertiaryLabel, Command.CANCEL, 2);
            } else {
                tertiaryCommand = new Command(tertiaryLabel, Command.CANCEL, 0);
            }
            updateCommands();
        }
    }

    /**
     * Checks the command against select or done, cancel, quaternary, secondary, tertiary, then
     * primary. Commands from page.commands match none of these and are only reported by the first
     * listener call. While busy, commands are ignored, and any exception is printed.
     */
    public final void commandAction(Command command, Displayable displayable) {
        try {
            if (busy) {
                return;
            }
            // In the page's active state with no alert or popup up, the label of any command is
            // reported to the page listener as event 1 before the handling below.
            if (page.state == page.activeState && !showingAlert && !textInputActive) {
                page.listener.commandAction((byte) 1, command.getLabel(), (byte) 0, null);
            }
            if (command == selectCommand || command == doneCommand) {
                if (showingMenu) {
                    selectMenuItem();
                    return;
                }
                if (textInputActive) {
                    // In text-entry mode the popup edits inputItem: a compact popup inserts its
                    // selected character, and a full editor replaces the text and cursor with the
                    // preview's. Input type 2 then gets maskLastChar.
                    if (textEntryMode && textInput != null) {
                        char selected = textInput.getSelectedChar();
                        if (!textInput.isFullEditor()) {
                            inputItem.insertChar(selected);
                        } else {
                            inputItem.reset();
                            inputItem.setText(previewItem.getText());
                            inputItem.setCursor(previewItem.getCursor());
                        }
                        if (inputItem.getInputType() == 2) {
                            inputItem.maskLastChar();
                        }
                        textInputActive = false;
                        updateCommands();
                        closeTextInput();
                        refreshTextEntry();
                        return;
                    }
                    BaseItem focused = page.focusedItem;
                    if (focused.type == 8) {
                        KeypadTextField field = (KeypadTextField) focused;
                        if (textInput != null) {
                            if (!textInput.isFullEditor()) {
                                // An index at or past TextInput.getCharCount selects no character,
                                // so nothing is inserted and the popup stays open.
                                if (textInput.getSelectedIndex() >= TextInput.getCharCount()) {
                                    return;
                                }
                                field.insertChar(textInput.getSelectedChar());
                            } else {
                                field.reset();
                                field.setTextScrolled(previewItem.getText(), previewItem.getScrollStart());
                                field.setCursor(previewItem.getCursor());
                            }
                            if (field.getInputType() == 2) {
                                field.maskLastChar();
                            }
                            textInputActive = false;
                            updateCommands();
                            closeTextInput();
                        }
                    } else if (focused.type == 11) {
                        KeypadTextField field = ((SearchField) focused).getEditor();
                        if (textInput != null) {
                            if (!textInput.isFullEditor()) {
                                if (textInput.getSelectedIndex() >= TextInput.getCharCount()) {
                                    return;
                                }
                                field.insertChar(textInput.getSelectedChar());
                                ((SearchField) focused).clearItems();
                            } else {
                                field.reset();
                                field.setTextScrolled(previewItem.getText(), previewItem.getScrollStart());
                                field.setCursor(previewItem.getCursor());
                            }
                            if (field.getInputType() == 2) {
                                field.maskLastChar();
                            }
                            textInputActive = false;
                            updateCommands();
                            closeTextInput();
                        }
                    }
                    repaint();
                    return;
                }
                return;
            }
            // Cancel closes an open submenu first and the menu itself on the next press; with the
            // character popup up, it closes the popup without changing the text.
            if (command == cancelCommand) {
                if (showingMenu) {
                    if (!showingAlert) {
                        if (!page.menu.isSubmenuOpen()) {
                            showingMenu = false;
                            updateCommands();
                        } else {
                            page.menu.setSubmenuOpen(false);
                        }
                    } else if (!popupMenu.isSubmenuOpen()) {
                        showingMenu = false;
                        updateCommands();
                    } else {
                        popupMenu.setSubmenuOpen(false);
                    }
                } else if (textInputActive) {
                    textInputActive = false;
                    updateCommands();
                    closeTextInput();
                    if (textEntryMode) {
                        refreshTextEntry();
                        return;
                    }
                }
                repaint();
                return;
            }
            // With more than two popup entries this key opens the alert's menu. Otherwise it
            // answers the alert: label, code, data and listener are read first because
            // showNextAlert may show the next alert and overwrite them, and the listener hears
            // event 2 only after that.
            if (command == quaternaryCommand) {
                if (popupMenu != null && popupMenu.getItems() != null && popupMenu.getItems().size() > 2) {
                    showingMenu = true;
                    if (popupMenu != null) {
                        popupMenu.open();
                    }
                } else {
                    closeAlert();
                    String label = this.quaternaryLabel;
                    byte code = this.resultCode;
                    Vector data = this.resultData;
                    CommandHandler listener = this.formListener;
                    this.resultCode = 0;
                    if (currentAlert != null) {
                        currentAlert.dismiss();
                    }
                    currentAlert = null;
                    showNextAlert();
                    if (listener != null) {
                        listener.commandAction((byte) 2, label, code, data);
                    }
                }
                updateCommands();
                repaint();
                return;
            }
            // With a menu of more than two items the secondary key opens it; otherwise its label
            // is reported as event 4 in text entry or 1 elsewhere.
            if (command == secondaryCommand) {
                if (hasMenu()) {
                    showingMenu = true;
                    page.menu.open();
                    updateCommands();
                    repaint();
                    return;
                }
                if (textEntryMode) {
                    page.listener.commandAction((byte) 4, secondaryLabel, this.resultCode, this.resultData);
                } else {
                    page.listener.commandAction((byte) 1, secondaryLabel, this.resultCode, this.resultData);
                }
                repaint();
                return;
            }
            // Any command other than the primary ends here; the tertiary one answers the alert the
            // same way as the quaternary path.
            if (command != primaryCommand) {
                if (command == tertiaryCommand) {
                    closeAlert();
                    updateCommands();
                    String label = this.tertiaryLabel;
                    byte code = this.resultCode;
                    Vector data = this.resultData;
                    CommandHandler listener = this.formListener;
                    this.resultCode = 0;
                    if (currentAlert != null) {
                        currentAlert.dismiss();
                    }
                    currentAlert = null;
                    showNextAlert();
                    if (listener != null) {
                        listener.commandAction((byte) 2, label, code, data);
                    }
                    repaint();
                }
                return;
            }
            // The primary key clears only when commands are enabled, its label equals clearLabel
            // and the target is the entry box or a focused text or search field; otherwise its
            // label is reported like the secondary key's.
            if (!commandsEnabled || (textEntryMode || page.focusedItem.type != 8 && page.focusedItem.type != 11) && !textEntryMode
                    || !command.getLabel().equals(clearLabel)) {
                if (textEntryMode) {
                    page.listener.commandAction((byte) 4, primaryLabel, this.resultCode, this.resultData);
                } else {
                    page.listener.commandAction((byte) 1, primaryLabel, this.resultCode, this.resultData);
                }
                repaint();
                return;
            }
            // Clearing sends key code -8 to the field, the same code the j2me branch of keyPressed
            // checks.
            if (textEntryMode) {
                inputItem.keyPressed(-8);
                commandsDirty = false;
                updateClearCommand();
            } else {
                page.focusedItem.keyPressed(-8);
            }
            repaint();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Every command is removed first; MIDP's removeCommand ignores null and commands not present.
     * Then exactly one set is added, by priority: open menu, character popup, alert, then the
     * page's command mode. Pages rebuild their command vector under the same lock, so no update
     * adds a command that a rebuild has already dropped.
     */
    private synchronized void updateCommands() {
        removePageCommands();
        removeCommand(cancelCommand);
        removeCommand(selectCommand);
        removeCommand(primaryCommand);
        removeCommand(secondaryCommand);
        removeCommand(tertiaryCommand);
        removeCommand(quaternaryCommand);
        removeCommand(doneCommand);
        if (showingMenu) {
            addCommand(selectCommand);
            addCommand(cancelCommand);
        } else if (textInputActive) {
            if (textInput != null && !textInput.isFullEditor()) {
                addCommand(selectCommand);
            } else {
                addCommand(doneCommand);
            }
            addCommand(cancelCommand);
        } else if (showingAlert) {
            if (tertiaryCommand != null) {
                addCommand(tertiaryCommand);
            }
            if (quaternaryCommand != null) {
                addCommand(quaternaryCommand);
            }
        } else if (page.state == 0) {
            if (primaryCommand != null) {
                addCommand(primaryCommand);
            }
            if (secondaryCommand != null) {
                addCommand(secondaryCommand);
            }
        } else if (page.state == page.activeState) {
            int count = page.commands.size();
            for (int i = 0; i < count; i++) {
                try {
                    Command command = (Command) page.commands.elementAt(i);
                    if (command != null) {
                        addCommand(command);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The Clear swap is checked again for the new set.
        updateClearCommand();
        commandsDirty = false;
    }

    /** Ignores null, as MIDP specifies; MicroEmulator's Displayable would throw. */
    public final void removeCommand(Command command) {
        if (command != null) {
            super.removeCommand(command);
        }
    }

    /**
     * Reports the highlighted menu entry. A menu with no selection does nothing and stays open.
     */
    public final void selectMenuItem() {
        Menu menu = null;
        if (showingAlert) {
            if (popupMenu != null) {
                menu = popupMenu;
            }
        } else {
            menu = page.menu;
        }
        String label;
        if (menu != null && (label = menu.getSelectedLabel()) != null) {
            showingMenu = false;
            // screenMode 2 means the menu belongs to an alert: the alert closes, its listener gets
            // event 2 with the alert's code and data, and the next queued alert is shown.
            if (screenMode == 2) {
                closeAlert();
                formListener.commandAction((byte) 2, label, resultCode, resultData);
                resultCode = 0;
                if (currentAlert != null) {
                    currentAlert.dismiss();
                }
                currentAlert = null;
                showNextAlert();
                repaint();
                updateCommands();
                return;
            }
            // serviceRepaints waits until the closed menu has been painted away, so the page is on
            // screen before the listener runs.
            repaint();
            serviceRepaints();
            updateCommands();
            if (textEntryMode) {
                page.listener.commandAction((byte) 4, label, resultCode, resultData);
                return;
            }
            page.listener.commandAction((byte) 1, label, resultCode, resultData);
        }
    }

    /**
     * previousPrimaryLabel is never overwritten with an empty label: after primary goes from Open
     * to empty and back to Open, previous still reads Open, so setMenu builds no new primary
     * command.
     */
    private void setLabels(String primaryLabel, String secondaryLabel) {
        if (!this.primaryLabel.equals(emptyText)) {
            previousPrimaryLabel = this.primaryLabel;
        }
        previousSecondaryLabel = this.secondaryLabel;
        this.primaryLabel = primaryLabel;
        this.secondaryLabel = secondaryLabel;
    }

    private void setLabel(String label) {
        setLabels(label, emptyText);
    }

    private void setAlertLabels(String tertiaryLabel, String quaternaryLabel) {
        this.tertiaryLabel = tertiaryLabel;
        this.quaternaryLabel = quaternaryLabel;
    }

    private void setAlertLabel(String label) {
        setAlertLabels(label, emptyText);
    }

    /**
     * True only for menus with more than two items, the size at which setMenu adds the Menu entry
     * and the secondary key opens the list.
     */
    private boolean hasMenu() {
        if (page.menu != null && page.menu.getItems() != null && page.menu.getItems().size() > 2) {
            return true;
        }
        return false;
    }

    public final void setAlertsSuppressed(boolean alertsSuppressed) {
        this.alertsSuppressed = alertsSuppressed;
    }

    /**
     * Shows the oldest queued alert. Nothing happens while alerts are suppressed, and the queue
     * keeps its entries.
     */
    public final void showNextAlert() {
        if (pendingAlerts == null) {
            return;
        }
        if (pendingAlerts.size() != 0 && !alertsSuppressed) {
            try {
                currentAlert = (PendingAlert) pendingAlerts.elementAt(0);
                pendingAlerts.removeElementAt(0);
                showAlert(currentAlert.code, currentAlert.text, currentAlert.menu, currentAlert.listener,
                        currentAlert.leftLabel, currentAlert.rightLabel, currentAlert.data);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * An empty or null text shows the next queued alert and then throws, rethrown unchecked. A
     * second alert while one is up, or any alert while suppressed, is queued. Otherwise the alert
     * takes over: an open menu closes, the result is stored, and modeState 2 routes the alert's
     * menu to popupMenu through setMenu.
     */
    public final synchronized void showAlert(byte resultCode, String alertText, Menu menu, CommandHandler listener, String leftLabel,
            String rightLabel, Vector resultData) {
        try {
            if (page == null) {
                return;
            }
            if (alertText != null && !alertText.equals(emptyText)) {
                if (!showingAlert && !alertsSuppressed) {
                    if (showingMenu) {
                        if (page.menu != null) {
                            page.menu.setSubmenuOpen(false);
                        }
                        showingMenu = false;
                    }
                    this.resultCode = resultCode;
                    this.resultData = resultData;
                    screenMode = 2;
                    showingAlert = true;
                    this.alertText = alertText;
                    modeState = 2;
                    if (menu != null) {
                        setMenu(menu, listener);
                    }
                    repaint();
                    return;
                }
                if (pendingAlerts == null) {
                    pendingAlerts = new Vector();
                }
                PendingAlert alert = new PendingAlert(this, resultCode, alertText, menu, listener, leftLabel, rightLabel, resultData);
                pendingAlerts.addElement(alert);
                return;
            }
            showNextAlert();
            throw new Exception("Alert message cannot be null or empty");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Opens the bottom input box over the page; a null text keeps the current contents. inputItem
     * must exist, so initialize has to have run.
     */
    public final void setEditorText(String text) {
        if (text != null) {
            inputItem.setText(text);
        }
        inputItem.setFocused(true);
        inputItem.setActive(true);
        textEntryMode = true;
        modeState = 4;
        repaint();
    }

    public final boolean isEditing() {
        return textEntryMode;
    }

    /**
     * Leaves text entry, empties inputItem and shows the next queued alert.
     */
    public final void closeEditor() {
        textEntryMode = false;
        inputItem.reset();
        inputItem.setFocused(false);
        inputItem.setActive(false);
        repaint();
        screenMode = 1;
        showNextAlert();
    }

    public final String getEditorText() {
        return inputItem.getText();
    }

    /**
     * The box is the input height plus 10, flush with the bottom, and the field is inset 5 pixels:
     * with height 208 and a 20 pixel field the box starts at 178 and the field at 183. The field
     * is repositioned on every paint, so it follows size changes.
     */
    private void paintInputBox(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, height - (inputItem.getHeight() + 10), width, inputItem.getHeight() + 10);
        graphics.setColor(16777215);
        graphics.drawRect(0, height - (inputItem.getHeight() + 10), width - 1, inputItem.getHeight() + 10 - 1);
        inputItem.setPosition(5, height - (inputItem.getHeight() + 5));
        inputItem.paint(graphics);
    }

    private void closeAlert() {
        if (showingAlert) {
            showingAlert = false;
        }
        alertScrollable = false;
        alertScrollIndex = 0;
        screenMode = 1;
    }

    /**
     * Wraps the text to the width less 10 and sizes the box at lines times lineHeight plus 15, at
     * least a quarter of height. A normal alert taller than four fifths of height is capped there
     * and made scrollable: on a 200 high screen with 12 pixel lines, 20 lines give 255, capped to
     * 160, showing (160 - 15) / 12 = 12 lines.
     */
    private void paintAlert(Graphics graphics) {
        try {
            Vector lines = BaseItem.wrapText(alertText, width - 10, 0, FormCanvas.defaultFont);
            int boxHeight = lines.size() * lineHeight + 15;
            int visibleLines = 0;
            int lineCount = lines.size();
            if (boxHeight < height >> 2) {
                boxHeight = height >> 2;
            } else if (boxHeight > height - height / 5 && !paintSuppressed) {
                alertScrollable = true;
                boxHeight = height - height / 5;
                visibleLines = (boxHeight - 15) / lineHeight;
                // An index that would show past the last line is pulled back by one per paint;
                // with 20 lines and 12 visible, index 9 becomes 8.
                if (alertScrollIndex + visibleLines > lineCount) {
                    alertScrollIndex--;
                }
                lines = tail(alertScrollIndex, lines);
            }
            int textTop;
            if (!paintSuppressed) {
                graphics.setColor(BaseItem.backgroundColor);
                graphics.fillRect(1, height - boxHeight - 2, width - 3, boxHeight);
                textTop = height - boxHeight;
                graphics.setColor(0);
                graphics.setStrokeStyle(Graphics.SOLID);
                graphics.drawRect(1, height - boxHeight - 2, width - 3, boxHeight);
            } else {
                // A suppressed alert fills the canvas and scrolls when the text does not fit in
                // height less 2.
                boxHeight = height - 2;
                if (lineCount * lineHeight + 15 > boxHeight) {
                    visibleLines = (boxHeight - 15) / lineHeight;
                    alertScrollable = true;
                    if (alertScrollIndex + visibleLines > lineCount) {
                        alertScrollIndex--;
                    }
                    lines = tail(alertScrollIndex, lines);
                }
                graphics.setColor(BaseItem.backgroundColor);
                graphics.fillRect(1, 1, width - 2, height - 2);
                graphics.setColor(0);
                graphics.drawRect(0, 0, width - 1, height - 1);
                textTop = 5;
            }
            if (alertText != null && !alertText.equals(emptyText)) {
                graphics.setColor(0);
                Font font = FormCanvas.defaultFont;
                int y = textTop + 2;
                int lineStep = font.getHeight() + 2;
                graphics.setFont(font);
                for (int i = 0; i < lines.size(); i++) {
                    String line = (String) lines.elementAt(i);
                    graphics.drawString(line, 6, y, 20);
                    y += lineStep;
                }
                lines.removeAllElements();
            }
            // Arrows show when lines lie above or below the visible window.
            if (alertScrollable) {
                if (alertScrollIndex > 0) {
                    graphics.drawImage(scrollUpImage, width - 3, height - boxHeight, 24);
                }
                if (alertScrollIndex + visibleLines < lineCount) {
                    graphics.drawImage(scrollDownImage, width - 3, height - 3, 40);
                }
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /** Returns the elements of the vector from the given index on. */
    private Vector tail(int start, Vector vector) {
        Vector result = new Vector(1);
        int count = vector.size();
        for (int i = 0; i < count; i++) {
            if (i >= start) {
                result.addElement(vector.elementAt(i));
            }
        }
        return result;
    }

    /**
     * Closes the menu, forces the page to be painted without it, then reopens it if the page menu
     * still has more than two items, or reinstalls the soft commands otherwise.
     */
    public final void refreshMenu() {
        showingMenu = false;
        repaint();
        serviceRepaints();
        if (hasMenu()) {
            showingMenu = true;
            repaint();
            return;
        }
        updateCommands();
    }

    /**
     * Draws one frame without the entry box and then one with it, so the area under a closed popup
     * is painted over.
     */
    private void refreshTextEntry() {
        textEntryMode = false;
        repaint();
        serviceRepaints();
        textEntryMode = true;
        repaint();
    }

    /**
     * Moves focus to the given index, ignoring indexes outside the item vector. A type 5 item that
     * was expanded collapses as it loses focus when the page has more than one item. The view
     * scrolls down or up depending on whether the new index is after or before the old one.
     */
    public final void selectItem(int index) {
        if (page.items == null) {
            return;
        }
        int previous = page.focusIndex;
        if (index >= 0 && index < page.items.size()) {
            page.focusIndex = index;
            setFocus(page.focusedItem, false);
            if (page.focusedItem.type == 5 && page.items.size() > 1 && ((ChatView) page.focusedItem).isExpanded()) {
                ((ChatView) page.focusedItem).setExpanded(false);
            }
            setFocus((BaseItem) page.items.elementAt(page.focusIndex), true);
            if (page.focusedItem.type == 5) {
                updateClearCommand();
            }
            if (previous < index) {
                ensureBottomVisible();
                return;
            }
            if (previous > index) {
                ensureTopVisible();
            }
        }
    }

    /** Swaps a "Clear" command in while a text field holds text, and restores the labels afterwards. */
    private void updateClearCommand() {
        // Adds a Clear soft key while the focused text or search field, or inputItem during text
        // entry, holds text, and restores the old keys once the text is empty. Nothing changes
        // while an alert, menu or popup is up, or when commands are disabled.
        if (page.focusedItem == null) {
            return;
        }
        if (!showingAlert && commandsEnabled && !showingMenu && !textInputActive) {
            if ((!textEntryMode && (page.focusedItem.type == 8 || page.focusedItem.type == 11) || textEntryMode)
                    && (!textEntryMode && page.focusedItem.getText().length() != 0
                            || textEntryMode && inputItem.getText().length() != 0)) {
                // commandsDirty marks that the swap has happened. savedPrimaryLabel keeps the original
                // primary label and savedSecondaryLabel the original secondary, so the reverse branch
                // below can rebuild the same soft keys.
                if (!commandsDirty && !primaryLabel.equals(clearLabel)) {
                    savedPrimaryLabel = primaryLabel;
                    // With a full menu, replaceItem, insertItem at 0 and removeItem rearrange the
                    // list, and setMenu then appends menuLabel again when more than two items
                    // remain.
                    if (hasMenu()) {
                        page.menu.replaceItem(primaryLabel, clearLabel);
                        page.menu.insertItem(primaryLabel, 0);
                        page.menu.removeItem(menuLabel);
                        setMenu(page.menu, page.listener);
                    } else if (!secondaryLabel.equals(emptyText)) {
                        savedSecondaryLabel = secondaryLabel;
                        if (page.menu == null) {
                            page.menu = new Menu(null);
                        } else {
                            page.menu.clear();
                        }
                        page.menu.addItem(primaryLabel);
                        page.menu.addItem(secondaryLabel);
                        page.menu.addItem(clearLabel);
                        setMenu(page.menu, page.listener);
                    } else {
                        if (page.menu == null) {
                            page.menu = new Menu(null);
                        } else {
                            page.menu.clear();
                        }
                        page.menu.addItem(clearLabel);
                        page.menu.addItem(primaryLabel);
                        setMenu(page.menu, page.listener);
                    }
                    commandsDirty = true;
                    return;
                }
            } else {
                // A menu still holding Clear means a swap is in place even if commandsDirty was
                // cleared, so the restore below runs.
                if (page.menu != null && page.menu.contains(clearLabel)) {
                    commandsDirty = true;
                }
                if (commandsDirty) {
                    if (hasMenu()) {
                        if (page.menu.contains(savedPrimaryLabel)) {
                            page.menu.removeItem(savedPrimaryLabel);
                        }
                        if (page.menu.contains(clearLabel)) {
                            page.menu.replaceItem(clearLabel, savedPrimaryLabel);
                        }
                        page.menu.removeItem(menuLabel);
                        // When only two entries remain, the original primary and secondary pair is
                        // restored from savedPrimaryLabel and savedSecondaryLabel.
                        if (!page.menu.getLastLabel().equals(menuLabel) && page.menu.getItems().size() == 2) {
                            page.menu.clear();
                            page.menu.addItem(savedPrimaryLabel);
                            page.menu.addItem(savedSecondaryLabel);
                        }
                        setMenu(page.menu, page.listener);
                    } else {
                        if (!secondaryLabel.equals(emptyText)) {
                            if (page.menu == null) {
                                page.menu = new Menu(null);
                            } else {
                                page.menu.clear();
                            }
                            page.menu.addItem(savedSecondaryLabel);
                            page.menu.addItem(savedPrimaryLabel);
                            savedSecondaryLabel = emptyText;
                        } else {
                            page.menu.clear();
                            page.menu.addItem(savedPrimaryLabel);
                        }
                        setMenu(page.menu, page.listener);
                    }
                    commandsDirty = false;
                }
            }
        }
    }

    /**
     * Null is ignored. platformName only selects the special key codes in keyPressed; command
     * types follow KeypadTextField.platform instead.
     */
    public static void setPlatformName(String platformName) {
        if (platformName != null) {
            FormCanvas.platformName = platformName;
        }
    }

    /**
     * Only page.scrollY is zeroed here. Commands are reinstalled only when the page has no menu of
     * more than two items.
     */
    public final void resetView() {
        scrollResetPending = true;
        page.scrollY = 0;
        repaint();
        if (!hasMenu()) {
            updateCommands();
        }
    }

    /**
     * serviceRepaints makes the wait notice appear before the caller goes on with its work; while
     * busy, keys and commands are ignored.
     */
    public final void setBusy(boolean busy) {
        this.busy = busy;
        repaint();
        serviceRepaints();
    }

    /**
     * Removes each Command in page.commands from the canvas; a failing removal is printed and the
     * rest still run.
     */
    public final synchronized void removePageCommands() {
        int count;
        if (page != null && page.commands != null && (count = page.commands.size()) > 0) {
            for (int i = 0; i < count; i++) {
                try {
                    removeCommand((Command) page.commands.elementAt(i));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Passes a key code to the page's onInput; a missing page is ignored and exceptions are
     * printed.
     */
    public final void dispatchKey(int keyCode) {
        try {
            if (page == null) {
                return;
            }
            page.onInput(keyCode);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Adopts the new size, resets scrolling and cancels an open character popup, whose position
     * was computed for the old size. The page is detached and set again because setPage returns at
     * once when given the page it already shows; setPage can then resize it and reinstall its
     * commands.
     */
    protected final void sizeChanged(int newWidth, int newHeight) {
        FormCanvas.width = newWidth;
        height = newHeight - titleOffset;
        scrollOffset = 0;
        viewBottom = height;
        if (textInputActive && textInput != null) {
            commandAction(cancelCommand, this);
        }
        VContainer current = this.page;
        if (current == null) {
            return;
        }
        deactivatePage();
        this.page = null;
        setPage(current);
        current.refresh();
        resetView();
    }

    public final void setBackgroundDisabled(boolean disabled) {
        backgroundDisabled = disabled;
    }

    /**
     * Draws the page, and any alert, into offscreenImage and copies it to the screen, then draws
     * the background image over it; overlays drawn after this call appear on top. Does nothing
     * while backgroundDisabled is set.
     */
    private void paintBackground(Graphics graphics) {
        if (!backgroundDisabled) {
            try {
                if (offscreenImage == null) {
                    offscreenImage = Image.createImage(width, height);
                }
                paintPage(offscreenImage.getGraphics());
                if (showingAlert) {
                    paintAlert(offscreenImage.getGraphics());
                }
                graphics.drawImage(offscreenImage, 0, 0, 20);
                // The background image is loaded once and scaled to the canvas only when it is
                // smaller in both width and height; a failed scale keeps the original.
                if (backgroundImage == null) {
                    backgroundImage = ImageLoader.getImage(14);
                    if (backgroundImage.getHeight() < height && backgroundImage.getWidth() < width) {
                        Image scaled = scaleImage(backgroundImage, width, height);
                        if (scaled != null) {
                            backgroundImage = scaled;
                        }
                    }
                }
                graphics.drawImage(backgroundImage, 0, 0, 20);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * The same page again is ignored, and null just detaches the current one. Otherwise the old
     * page is deactivated, the new one is resized and laid out if needed, focus is set, and its
     * menu or command vector is installed according to its state.
     */
    public final synchronized void setPage(VContainer page) {
        if (this.page == page) {
            return;
        }
        scrollOffset = 0;
        tabBarFocused = false;
        deactivatePage();
        this.page = page;
        if (this.page == null) {
            return;
        }
        // A size mismatch makes the page resize itself; a mode 0 page then selects its tab again
        // so page.items is rebuilt.
        if (this.page.width != width || this.page.height != height) {
            this.page.setSize(width, height);
            if (this.page.mode == 0) {
                selectTab(this.page.selectedTab);
            }
        }
        // A page with items but no focus gets its first item focused, unless layout is still
        // pending; the pending branch below selects focusIndex instead.
        if (!this.page.layoutPending && this.page.focusedItem == null && this.page.items != null && this.page.items.size() > 0) {
            setFocus((BaseItem) this.page.items.elementAt(0), true);
        }
        scrollOffset = 0;
        viewBottom = height;
        if (this.page.title != null) {
            contentTop = 0 + titleBarImage.getHeight();
        } else {
            contentTop = 0;
        }
        if (this.page.layoutPending) {
            this.page.layoutPending = false;
            relayoutItems();
            selectItem(this.page.focusIndex);
        }
        this.page.displayed = true;
        // State 0 uses setMenu labels and needs both a menu and a listener; the active state uses
        // the page's Command vector.
        if (this.page.state == 0) {
            if (this.page.getMenu() != null && this.page.getListener() != null) {
                setMenu(this.page.getMenu(), this.page.getListener());
            }
        } else if (this.page.state == this.page.activeState && this.page.commands != null
                && this.page.getListener() != null) {
            showCommands(this.page.commands, this.page.getListener());
        }
        repaint();
    }

    /**
     * Removes page commands through VContainer only while the page is in its active state, then
     * marks it as not displayed.
     */
    private void deactivatePage() {
        if (page != null) {
            if (page.state == page.activeState) {
                VContainer.removePageCommands();
            }
            page.displayed = false;
        }
    }

    public final VContainer getPage() {
        return page;
    }

    /**
     * A one-entry menu makes OK the alert's only soft key; with no listener, answering just closes
     * the alert and shows the next one.
     */
    public final void showOkAlert(String text) {
        try {
            Menu menu = new Menu(null);
            menu.addItem(okLabel);
            showAlert((byte) 0, text, menu, null, null, null, null);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Non-touch platforms report open; touch platforms report open only when height exceeds
     * touchMinHeight, 156 pixels.
     */
    public final boolean isFlipOpen() {
        if (!touchPlatform) {
            return true;
        }
        if (touchPlatform && height > touchMinHeight) {
            return true;
        }
        return false;
    }

    public final boolean hasFlip() {
        return touchPlatform;
    }

    /**
     * The popup and preview are disposed and dropped, so the next showTextInput builds new ones.
     */
    private void closeTextInput() {
        if (textInput != null) {
            textInput.dispose();
            textInput = null;
        }
        if (previewItem != null) {
            previewItem.dispose();
            previewItem = null;
        }
    }

    public final int getContentTop() {
        return contentTop;
    }

    /**
     * Unlike resetScroll, this also returns page.scrollY to 0 and leaves the commands and labels
     * alone.
     */
    public final void reset() {
        page.scrollY = 0;
        scrollOffset = 0;
        viewBottom = height;
    }

    /**
     * Static helper that drops the canvas's alert listener; it returns null.
     */
    static CommandHandler clearFormListener(FormCanvas canvas) {
        canvas.formListener = null;
        return null;
    }

    /** Rethrows a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call sites, so callers need no throws clause,
        // and erasure makes the cast do nothing at run time, so the original throwable, checked or
        // not, propagates. Callers write throw sneakyThrow(t) so control visibly ends there.
        throw (T) thrown;
    }
}
