/*
 * A non-focusable form item that shows text with an optional label above it, or an image.
 * updateLayout wraps the label and text to the width inside the container margin, then sums their
 * heights into height and bottom. setPosition later recomputes height from those stored lines
 * without wrapping again, and paint draws from them. setText rebuilds the layout and refreshes the
 * parent, whereas setFont changes only the font.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextItem extends BaseItem {
    private String text;
    private Image image;
    /**
     * Wrapped text lines built by updateLayout; paint draws exactly these, so they must be rebuilt
     * whenever the text or width changes.
     */
    private Vector lines = new Vector(1);
    private int textColor = 0x0;
   
    private byte layoutMode = 0;
    private String label;
    /**
     * Null when the label fits on one line; set only when the label is wider than width.
     */
    private Vector labelLines;
    private boolean focused = false;
    private boolean useTextColor = true;
    private boolean enabled = false;
    private boolean wrapped;
    /**
     * fontHeight is captured from this initial font and is kept in step only by setFont.
     */
    private Font font = defaultFont;
    private int fontHeight = this.font.getHeight();

    /**
     * Width is the canvas width minus the container margin. updateLayout runs last, so height and
     * lines are valid straight after construction.
     */
    private TextItem(String text, Image image, String label) {
        this.type = 6;
        this.width = FormCanvas.width - VContainer.margin;
        this.text = text;
        this.image = image;
        this.setFocusable(false);
        this.label = label;
        this.updateLayout();
    }

    public TextItem(String text, String label, FormCanvas mainCanvas) {
        this(text, (Image)null, label);
    }

    public TextItem(String text, FormCanvas mainCanvas) {
        this(text, (Image)null, (String)null);
    }

    public TextItem(Image image, FormCanvas mainCanvas) {
        this((String)null, image, (String)null);
    }

    /**
     * Height is a label part plus a body part. The label part is one lineHeight, one lineHeight
     * per wrapped line, or 0 with no label. The body part is one lineHeight per wrapped text line,
     * the image height plus 5, or a single line. For example, with lineHeight 15, a one-line label
     * and text that wraps to 3 lines give 15 + 45 = 60.
     */
    public final void updateLayout() {
        this.width = FormCanvas.width - VContainer.margin;
        
        if(this.label != null) {
           if(this.font.stringWidth(this.label)  > this.width) {
             this.labelLines = wrapText(this.label, this.width, 0, this.font);
               this.height = this.labelLines.size() * this.lineHeight;
           } else {
               this.labelLines = null;
               this.height = this.lineHeight;
           }
        } else {
            this.height = 0;
        }
       
        this.lines.removeAllElements();

        if (this.text != null && this.layoutMode == 0) {
            this.lines = wrapText(this.text, this.width, 0, this.font);
            this.height += this.lines.size() * this.lineHeight;
        } else if (this.image != null) {
              this.height += this.image.getHeight() + 5;
        } else {
            // Text too wide for one line is truncated to width minus 10; a width of 230 cuts it to
            // 220 pixels.
            if(this.text != null && this.font.stringWidth(this.text)  > this.width) {
                this.lines.addElement(truncate(this.text, this.width - 10, this.font));
            } else {
               this.lines.addElement(this.text);
            }
              this.height += this.lineHeight;
        }

       // bottom follows the y the item has now; setPosition recomputes it when the item moves.
       this.bottom = this.y + this.height;
    }
 
    /**
     * Reuses labelLines and lines from the last updateLayout instead of wrapping again, so a new
     * width shows only after updateLayout. It also sets invalidated.
     */
    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;

         if(this.labelLines != null) {
           this.height = this.labelLines.size() * this.lineHeight;
        }else if(this.label != null) {
           this.height = this.lineHeight;
        } else {
           this.height = 0;
        }

        if (this.text != null && this.layoutMode == 0) {
           this.height += this.lines.size() * this.lineHeight;
        } else if (this.image != null) {
            this.height += this.image.getHeight() + 5;
        } else {
           this.height += this.lineHeight;
        }

        this.bottom = this.y + this.height;
        this.invalidated = true;
    }

    public final void paint(Graphics graphics) {
        // The font is set even for a hidden item, before the early return.
        graphics.setFont(this.font);
        if (this.hidden) return;
        if (this.text != null){
             // Tracks the y where the text starts, below any label. For example, y 20,
             // lineHeight 15 and 2 label lines put the text at 50.
             int textY = this.y;
            if(this.label != null) {
                if (this.isFocused()) {
                   graphics.setColor(focusColor);
                } else {
                     graphics.setColor(normalColor);
                }

                if(this.labelLines != null) {
                    this.drawWrapped(graphics,
                            this.labelLines,
                            0, this.x, textY,
                            this.font, graphics.getColor(), this.fontHeight);
                    textY = this.y + this.lineHeight * this.labelLines.size();
                } else {
                    // The BOTTOM anchor at y + fontHeight puts the top of the glyphs at textY.
                    graphics.drawString(this.text, this.x,
                                       textY + this.fontHeight,
                                       Graphics.LEFT | Graphics.BOTTOM);
                    textY = this.y + this.lineHeight;
                }
            }

            // After any label, the body colour is textColor, or black when useTextColor is off.
            int startX = this.x;
            if (!useTextColor) {
                graphics.setColor(0);
            } else {
                graphics.setColor(textColor);
            }
            // With enableWrap, the body uses focusColor or white, overriding the colour set just
            // above; otherwise that colour is passed through.
            if (this.wrapped) {
                if (this.isFocused()) {
                    this.drawWrapped(graphics, this.lines, 0,
                            startX, textY, this.font, focusColor, this.fontHeight);
                } else {
                    this.drawWrapped(graphics, this.lines, 0,
                            startX,textY, this.font, 0xffffff, this.fontHeight);
                }
            } else {
                this.drawWrapped(graphics, this.lines, 0, startX, textY,
                        this.font, graphics.getColor(), this.fontHeight);
            }
        }
        if (this.image != null) {
            // The VCENTER anchor at y + half the height puts the image's top edge at y. A
            // 40-pixel image is centred at y + 20.
            graphics.drawImage(this.image, this.x, this.y + this.image.getHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
        }

    }
 
    /**
     * Switches only the paint colours: focusColor when focused, otherwise white. Layout and
     * height are unchanged.
     */
    public final void enableWrap() {
        this.wrapped = true;
    }

    protected final void onFocusGained(int direction) {}

    protected final void onFocusLost(int direction) {}

    /**
     * Keys that reach this item are handed straight to the shared canvas instance.
     */
    protected final void keyPressed(int keyCode) {
        FormCanvas.instance.dispatchKey(keyCode);
    }

    public final void setLayoutMode(byte mode) {
        this.layoutMode = 0;
        this.updateLayout();
    }

    public final void setText(String text) {
        this.text = text;
        // The relayout runs before the parent refresh, so the parent sees the new height.
        this.updateLayout();
        if(this.parent != null) {
             this.parent.refresh();
        }
    }
    /**
     * Only font and fontHeight change; lines and height stay as last computed until updateLayout
     * runs.
     */
    public final void setFont(Font font) {
        this.font = font;
        this.fontHeight = this.font.getHeight();
    }
   
}
