package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// class that represents a chat view
public final class ChatView extends BaseItem {
    /**
     * 1 stores lines as given; 0 means each stored line begins with a mode digit and six colour
     * characters.
     */
    private byte format = 1;
    private String text = FormCanvas.emptyText;
    // lines vector
    private Vector lines = new Vector( 1 );
    // first visible line
    private int topLine;
    // number of lines
    private int lineCount;
    private int visibleLines;
    private int wrapWidth;
    // prefix sms
    private String ownPrefix;
    // prefix other sms
    private String otherPrefix;
    // can scroll up
    private boolean canScrollUp;
    // can scroll down
    private boolean canScrollDown;

    private int areaHeight;

    private int rowHeight;

    // icon for header
    private Image icon = null;

    private static Image[] smileyImages;
    private String[] smileyCodes;
    private static boolean smileysLoaded = false;

    // is scroll fix has been applied
    private boolean needsScrollFix = false;
    // expanding of item
    private boolean expanded = false;
  // icon for toggle item
    private static Image toggleIcon;    
    // icon for right arrow
    private static Image rightArrowIcon;
    
    //icon for left arrow
    private static Image leftArrowIcon;

    private boolean spare = false;

    private byte spareByte = 0;
    private static String separator = new String(new StringBuffer().append('·'));
    private static final String senderMarkerA = new String(new StringBuffer().append('·').append('¼').append(" "));
    private static final String senderMarkerB = new String(new StringBuffer().append('·').append('½').append(" "));
    private static char highlightChar = '½';
    private boolean expansionLocked;


    // constructor
    public ChatView (final String eventName, final String labelText, final String chatText, final javax.microedition.lcdui.Image headerIcon, final byte fmt) {
        try {
            type = 5;
            text = labelText;
            ownPrefix = null;
            otherPrefix = null;
            icon = headerIcon;
            format = fmt;
            // The image array and loaded flag are static, so constructing any ChatView discards
            // the shared smiley images and forces updateLayout to cut them again.
            smileyImages = new Image[ 8 ];
            // Codes are matched ignoring case, and a code's index selects its smiley image;
            // entries 6 and 7 are shorter spellings that reuse images 3 and 4.
            smileyCodes = new String[] { ":)", ":(", ";)", ":-p", ":-o", ":-*", ":p", ":o" };
            smileysLoaded = false;
            updateLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // recalculates the layout and loads and cuts smiles images from sprite once
    // sizes them to image height
    public final void updateLayout()
    {
        // Wrapping leaves room on the right for the scroll marker image.
        wrapWidth = width - FormCanvas.scrollMarkerImage.getWidth();
        // The text area is the screen height less two font rows.
        areaHeight = ( ( FormCanvas.height ) - ( 2 * fontHeight ) );
        // The header row is tall enough for the larger of the font and the icon, plus 2 pixels.
        if( ( icon != null ) && ( ( fontHeight + 2 ) <= ( icon.getHeight() + 2 ) ) ) {
            rowHeight = icon.getHeight() + 2;
        }
        else {
            rowHeight = fontHeight + 2;
        }
        // Rounded up to an even height so that rowHeight / 2, used for vertical centering, has no
        // remainder; 15 becomes 16.
        if( ( rowHeight % 2 ) != 0 ) {
            rowHeight = rowHeight + 1;
        }
        height = areaHeight + 2;
        bottom = y + height;
        // if no smiles were already initiated
        try {
            if( !smileysLoaded ) {
                //sprite for iamge
                Image smileys = ImageArchive.loadImage( 5 );
                // images are width/height constrained
                int side = smileys.getHeight();
                // numbering in sprite starts from 0:)
                for( int offset = 0; offset < 8; ++offset ) {
                    // Only sprite cells 0 to 5 are cut. Slots 6 and 7 alias earlier images, which
                    // relies on slots 3 and 4 being filled first in this loop.
                    if( ( offset !=6 ) && ( offset !=7 ) ) {
                    // Sprite cells are square, with a side equal to the sprite height and a
                    // 1-pixel gap between them; with side 12, cell 3 starts at x = 39.
                    Image smiley = Image.createImage( smileys, offset * ( side + 1 ), 0, side, side, 0 );
                    if( smiley != null ) {
                        smileyImages[ offset ] = smiley;
                    }
                    }
                    else {
                        if(offset==6) {
                            smileyImages[ offset ] = smileyImages[3];
                        }
                        if (offset==7) {
                            smileyImages[ offset ] = smileyImages[4];
                        }
                    }
                }
                // Set only after the whole loop succeeds; an exception leaves it false, so the
                // next layout pass loads the sprite again.
                smileysLoaded = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // visible lines
        visibleLines = ( ( areaHeight - 4 ) - rowHeight ) / rowHeight;
    }

    // set messages
    public final void setMessages( final String[] messages) {
        try {
            // Clearing first also resets topLine and the scroll flags, which the autoscroll below
            // builds on.
            clearMessages();
            if( messages != null ) {
                // number of messages
                final int items = messages.length;
                lines.removeAllElements();
                lineCount = 0;
                // if there are no items to display
                if( items <= 0) {
                    return;
                }
                // loop through all items
                for( int count = 0; count < items; ++count ) {
                    // if line is not empty
                    final String line = messages[ count ];
                    if( line != null ) {
                        int mode = 0;
                        String color = null;
                        // if lines carry mode and color
                        String sourceList;
                        // In format 0 each message starts with a one-digit style mode and six
                        // colour characters, and the text begins at index 7. A message shorter
                        // than 7 characters throws an exception that is not a
                        // NumberFormatException; the outer catch then ends the method and the
                        // remaining messages are dropped.
                        if( format == 0 ) {
                            try {
                                // retrieve mode from line
                                mode = Character.digit( line.charAt( 0 ), 10 );
                                // retrive color from line
                                color = line.substring( 1, 7 );
                                // cut mode and color
                                sourceList = line.substring( 7 );
                            } catch (NumberFormatException e) {
                                sourceList = line;
                            } 
                        }
                        else {
                            sourceList = line;
                            
                      }
                    if (format == 0){
                            // Null prefixes become empty text so the startsWith and length checks
                            // below cannot fail on null.
                            if (ownPrefix == null) {
                                ownPrefix = FormCanvas.emptyText;
                            }
                            if (otherPrefix == null) {
                                otherPrefix = FormCanvas.emptyText;
                            }
                            StringBuffer tmp = new StringBuffer();
                            String cutMarks = FormCanvas.ellipsisText;
                            boolean cutValue = false;
                            // A sender part longer than 13 characters is shortened to its first 5
                            // characters, the ellipsis text, and everything from the separator on.
                            // For example, "abcdefghijklmnop", the separator and "hi" become
                            // "abcde", the ellipsis, the separator and "hi". Lines without the
                            // separator are left unchanged.
                            if (sourceList.startsWith(ownPrefix)&ownPrefix.length()>13) {
                                cutValue = true;
                                if (sourceList.indexOf(separator)!=-1) {
                                    tmp.delete(0, tmp.length());
                                    tmp.append(sourceList.substring(0, 5)).append(cutMarks).toString();
                                    tmp.append(sourceList.substring(sourceList.indexOf(separator)));
                                    sourceList=tmp.toString();
                                }
                            }
                            else if (sourceList.startsWith(otherPrefix)&otherPrefix.length()>13)  {
                                cutValue = true;
                                if (sourceList.indexOf(separator)!=-1) {
                                    tmp.delete(0, tmp.length());
                                    tmp.append(sourceList.substring(0, 5)).append(cutMarks).toString();
                                    tmp.append(sourceList.substring(sourceList.indexOf(separator))).toString();
                                    sourceList=tmp.toString();
                                }
                            }
                            // Applies the same 13-character rule when no prefix matched, measuring
                            // only the text before the first separator.
                            if (!cutValue) {
                                if (sourceList.indexOf(separator)!=-1 &&
                                sourceList.substring(0, sourceList.indexOf(separator)).length()>13) {
                                    if (sourceList.indexOf(separator)!=-1) {
                                        tmp.delete(0, tmp.length());
                                        tmp.append(sourceList.substring(0, 5)).append(cutMarks).toString();
                                        tmp.append(sourceList.substring(sourceList.indexOf(separator))).toString();
                                        sourceList=tmp.toString();
                                    }
                                }
                            }
                          }
                        // Wrapping uses the font of the line's own style so that wrapped widths
                        // match what paint draws.
                        final Vector sourceLines = wrapChatText( sourceList, wrapWidth, 0, createFont( mode ) );
                        // fill with items
                        for( int cycle = 0; cycle < sourceLines.size(); ++cycle ) {
                            // add them all to the list
                            if( format == 0 ) {
                                // add mode anc color information to the line
                                lines.addElement( new StringBuffer().append( mode ).append( color ).append( sourceLines.elementAt( cycle ) ).toString() );
                            }
                            // or add as it is to the list
                            else {
                                lines.addElement( sourceLines.elementAt( cycle ) );
                            }
                            lineCount++;
                        }
                        // Keeps the newest line in view: with lineCount 15, visibleLines 11 and
                        // topLine 0, delta is 4 and topLine becomes 4. canScrollDown is left as
                        // clearMessages set it.
                        final int delta = lineCount - ( topLine + visibleLines );
                        if( delta > 0 ) {
                            topLine += delta;
                            if( !canScrollUp ) {
                                canScrollUp = true;
                            }
                        }

                    }
                }
            }
            else {
                clearMessages();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // resets scroll positions
    public final void resetScroll() {
        topLine = 0;
        canScrollUp = false;
        // Only raises canScrollDown; it is never cleared here.
        if( lineCount > visibleLines ) {
            canScrollDown = true;
        }
    }

    // scrolls top
    private void scrollUp() {
        if( topLine > 0 ) {
            --topLine;
            if( topLine == 0 ) {
                canScrollUp = false;
            }
            if( !canScrollDown ) {
                canScrollDown = true;
            }
            parent.repaintScreen();
        }
    }

    // scroll down
    private void scrollDown() {
        // topLine may advance up to the last line, even after the remaining lines already fit.
        if( topLine < ( lineCount - 1 ) ) {
            ++topLine;
            // Scrolling down stops being offered once the remaining lines fit; with 15 lines and
            // 11 visible, this happens at topLine 4.
            if( visibleLines >= ( lineCount - topLine ) ) {
                canScrollDown = false;
            }
            if( !canScrollUp ) {
                canScrollUp = true;
            }
            parent.repaintScreen();
        }
    }

    // set position
    public final void setPosition( final int xPos, final int yPos ) {
        x = xPos;
        y = yPos;
        // Height is always derived from areaHeight so that bottom stays consistent with what
        // paint draws.
        height = areaHeight + 2;
        bottom = y + height;
        invalidated = true;
    }

    // set the size
    public final void setSize( final int xSize, final int ySize ) {
        width = xSize;
        height = ySize;
        bottom = y + height;
        // The whole item height becomes the text area. Existing lines are not rewrapped to the new
        // wrapWidth, so only later setMessages calls use it.
        areaHeight = height;
        visibleLines = ( ( areaHeight - 4 ) - rowHeight ) / rowHeight;
        // This margin differs from updateLayout, which reserves the scroll marker width
        // instead.
        wrapWidth = width - 10;
    }

    // paint itself
    public final void paint(Graphics g) {
        int wid, hei;
        // dont paint if hidden
        if( hidden ) {
            return;
        }
        // paint background color
        g.setColor( backgroundColor );
        g.fillRect( x, y, width, height );

        // paint header area
        g.setColor( headerColor );
        // fill with header color
        g.fillRect( x, y, width, rowHeight );
              // draw or fill area according to select state
        final ChatView view = this;
        // if not selected - then draw a border
        if( !view.selected ) {
            // if we are in focus
            if( view.isFocused() ) {
                // draw with focus color
                g.setColor( view.focusColor );
                g.drawRect( view.x + 1, view.y + 1, view.width - 2, view.areaHeight - 2 );
            }
            else {
                // draw with bg color
                g.setColor( view.backgroundColor );
            }
        }
        // or fill
        else {
            // select color
            g.setColor( view.selectedColor );
        }

        // draw area if need to
        g.drawRect( view.x, view.y, view.width, view.areaHeight );

        // rows
        if( view.expanded ) {
            g.drawRect( view.x - 1, view.y - 1, view.width + 2, view.areaHeight + 2 );
        }
        g.drawRect( view.x, view.y, view.width, view.rowHeight );

        //set font
        g.setFont( font );

        int iconOffset = view.x + 5;
        String text = view.text;
        // draw left/right arrows for text
         if( view.isFocused() && view.format == 0 && view.expanded ) {
           g.drawImage( leftArrowIcon, iconOffset, view.y + ( view.rowHeight / 2 ), Graphics.LEFT | Graphics.VCENTER );
           g.drawImage( rightArrowIcon, view.width, view.y + ( view.rowHeight / 2 ), Graphics.RIGHT | Graphics.VCENTER );
        }
        // draw text and image
        if( icon != null && text != null ) {
            wid = view.width - 10;
            if( view.format == 0 && view.expanded ) {
                // Leaves room for the two arrow icons drawn when expanded, each as wide as
                // toggleIcon plus 2 pixels.
                wid -= icon.getWidth() + ( 2 * ( toggleIcon.getWidth() + 2 ) );
            }
            else {
                wid -= icon.getWidth();
            }
            // truncate
            text = truncate( text, wid, font );
            // align the image center
            hei = ( view.width - ( font.stringWidth( text ) + icon.getWidth() ) ) / 2;
            // draw icon
            g.drawImage( icon, hei, view.y + ( view.rowHeight / 2 ), Graphics.LEFT | Graphics.VCENTER );
            // position text
            iconOffset = hei + icon.getWidth() + 2;
        }
        // draw just text
        else if( text != null ) {
            // truncate
            text = truncate( text, view.width - 5, font );
            iconOffset = ( view.width - font.stringWidth( text ) ) / 2;
        }
        // draw just the image
        else if( icon != null ) {
            iconOffset = ( view.width - icon.getWidth() ) / 2;
            // draw icon
            g.drawImage( icon, iconOffset, view.y + ( view.rowHeight / 2 ), Graphics.LEFT | Graphics.VCENTER );
        }
        // get graphics color
        hei = g.getColor();
        if( text != null ) {
            // draw text
            g.setColor( view.textColor );
            g.setFont( view.font );
            g.drawString( text, iconOffset, view.y + ( ( view.rowHeight - view.fontHeight ) / 2 ) + 2, Graphics.LEFT | Graphics.TOP );
            g.setColor( hei );
        }

        // recalculate line height - for scrolling
         view.visibleLines = ( ( view.areaHeight - 4 ) - view.rowHeight ) / view.rowHeight;
        // get the first line
        iconOffset = view.y + view.rowHeight + 3;
        // get the last line
         if( view.needsScrollFix ) {
            --view.topLine;
            // fix done
            view.needsScrollFix = false;
        }
            // Any failure while drawing the scroll markers is ignored, so the lines below are
            // still painted.
            try {
                // if it is possible to scroll up
                if( view.canScrollUp || view.canScrollDown ) {
                    // if we can scroll up - display arrow
                    if( view.canScrollUp ) {
                        // draw top marker
                        g.drawImage( FormCanvas.pointerImage, ( view.x + view.width ) - FormCanvas.pointerImage.getWidth(), view.y + view.rowHeight, Graphics.LEFT | Graphics.TOP );
                   
                    }
                     if( view.canScrollDown ) {
                        // draw bottom marker
                        g.drawImage( FormCanvas.scrollMarkerImage, ( view.x + view.width ) - FormCanvas.scrollMarkerImage.getWidth(), ( view.y + view.areaHeight ) - FormCanvas.scrollMarkerImage.getHeight(), Graphics.LEFT | Graphics.TOP );
                    }
                }
         }
         catch( Throwable t ) {
         }

        // draw lines
        hei = iconOffset;
        // get the last line index
        final int lastLine = view.topLine + view.visibleLines;
        // get the index of the last line to display
        final int endLine = view.lineCount < lastLine ? view.lineCount : lastLine;
        iconOffset = view.x + 5;
        int mode = 0;
        String sourceList;
        // font for the line text
        Font smileyFont= null;
        final byte smiles = 8;
        // index of the nearest smiley
        int indexOfParserToken = 0;
        // color of the line
        int lineColor = 0, parsePos=0;
        boolean isMod=false;
        int[] smilesIndex ={-1,-1,-1,-1,-1,-1,-1,-1};
        if( endLine > 0 ) {
             for( int count = view.topLine; count < endLine; ++count ) {
                 iconOffset = view.x + 5;
        // if line is out of range - stop painting
            if( count >= view.lines.size() ) {
                // Stops if lines holds fewer entries than lineCount claims.
                return;
            }

            final String retrieved = view.lines.elementAt( count ).toString();
            if( retrieved != null ) {
                sourceList = retrieved;
                // if lines carry mode and color
                if( view.format == 0 ) {
                    // Strips the same 7-character header that setMessages added. If the colour
                    // does not parse, the header stays in the text, and mode and lineColor keep
                    // the values of the previous line.
                    try {
                        // retrieve mode from line
                        mode = Character.digit( sourceList.charAt( 0 ), 10 );
                        // retrive color from line
                        lineColor =  Integer.parseInt( sourceList.substring( 1, 7 ), 16 );
                          // cut mode and color
                        sourceList = sourceList.substring( 7 );
                    } catch( NumberFormatException e ) {
                    }

                    g.setFont( view.font );
                    // find names in line
                    if( ( ( sourceList.indexOf( senderMarkerA ) != -1 ) || ( sourceList.indexOf( senderMarkerB ) != -1 ) ) && ( sourceList.indexOf( separator ) != -1 ) ) {
                        // get tevator index
                        parsePos = sourceList.indexOf( separator );
                        // set color to sender name
                        g.setColor( senderColor );
                        if( sourceList.charAt( parsePos + 1 ) == highlightChar ) {
                            // set color to highlight name
                            g.setColor( highlightColor );
                        }
                        // draw text
                        g.drawSubstring( sourceList, 0, parsePos, iconOffset, hei, Graphics.LEFT | Graphics.TOP );
                        // set x at the next position
                        iconOffset += view.font.substringWidth( sourceList, 0, parsePos );
                        // draw tevator
                        g.drawString( ": ", iconOffset, hei, Graphics.LEFT | Graphics.TOP );
                        // set x to the next position
                        iconOffset += view.font.stringWidth( new StringBuffer().append( ":" ).append( FormCanvas.spaceText ).toString() );
                        // cut sender name from the line
                        sourceList = sourceList.substring( parsePos + 3 );
                    }
                    // set graphics color
                    g.setColor( lineColor );
                }
                else {
                    // set black color
                    g.setColor( 0 );
                }
                     // Outside format 0, mode stays 0, so the plain style is used.
                     smileyFont = createFont(mode);
                     g.setFont(smileyFont);
                     // Each pass draws the text up to the earliest smiley code, then the image,
                     // then continues after the code; "hi :) x" draws "hi ", the image, then " x".
                     // When two codes start at the same position, the lower code index wins.
                     while( sourceList.length() > 0 ) {
                         int smileIndx =-1;
                         int nearestIndex = -1;
                         isMod = false;
                         for( int chkIndx = 0; chkIndx <= smiles-1; ++chkIndx) {
                             // Lowercasing lets upper-case spellings of the codes match as well.
                             indexOfParserToken = sourceList.toLowerCase().indexOf( view.smileyCodes[chkIndx] );
                             smilesIndex[chkIndx] = indexOfParserToken;
                             if (indexOfParserToken != -1) {
                                 if (!isMod) {
                                     nearestIndex=indexOfParserToken;
                                     smileIndx = chkIndx;
                                     isMod=true;
                                 }
                                 else {
                                     if (indexOfParserToken<nearestIndex) {
                                         nearestIndex=indexOfParserToken;
                                         smileIndx = chkIndx;
                                     }
                                 }
                             }
                         }
                         indexOfParserToken=nearestIndex;
                         if(indexOfParserToken>=0) {
                             g.drawSubstring( sourceList, 0, indexOfParserToken, iconOffset, hei, Graphics.LEFT | Graphics.TOP );
                             iconOffset += smileyFont.substringWidth( sourceList, 0, indexOfParserToken );
                             g.drawImage( smileyImages[ smileIndx ], iconOffset, hei, Graphics.LEFT | Graphics.TOP );
                             // Advances by the width of image 0; all cells are cut at the same
                             // size.
                             iconOffset += smileyImages[0].getWidth();
                             sourceList = sourceList.substring(indexOfParserToken+smileyCodes[smileIndx].length());
                         }
                         // or not
                         else {
                             // so if line has no tokens - we get full line leeght
                             indexOfParserToken = sourceList.length();
                             // draw the line
                             g.drawSubstring( sourceList, 0, indexOfParserToken, iconOffset, hei, Graphics.LEFT | Graphics.TOP );
                             // cut line
                             sourceList = FormCanvas.emptyText;
                         }
                     }
            // next line
            hei += view.rowHeight;
            }
            }
        }
    }

    // handle key repeat
    protected final void keyRepeated( final int keyCode ) {
        // get platfrom action for the key
        final int action = FormCanvas.instance.getGameAction( keyCode );
        // if it is a UP key
        if( action == Canvas.UP && canScrollUp ) {
            // scroll up
            scrollUp();
            return;
        }
        // or if it is a DOWN key
        else if( action == Canvas.DOWN && canScrollDown ) {
            // scroll down
            scrollDown();
        }
    }

    // handle key release
    protected final void handleKeyReleased( final int keyCode ) {
    }

    // handle key press
    protected final void keyPressed( final int keyCode ) {
        // get game action
        final int action = FormCanvas.instance.getGameAction( keyCode );
        // left and right game keys are passed to the canvas
        if( ( action == Canvas.LEFT || action == Canvas.RIGHT ) && ( keyCode < 0 ) ) {
            FormCanvas.instance.dispatchKey(keyCode);
            return;
        }
        // if we pressed UP button while in the edit view
        else if( action == Canvas.UP && keyCode < 0 && canScrollUp ) {
            // scroll up
            scrollUp();
            return;
        }
        // or if we pressed DOWN button while in edit view
        else if( action == Canvas.DOWN && keyCode < 0 && canScrollDown ) {
            // scroll down
            scrollDown();
            return;
        }
        // Key code 10, FIRE, or the back key toggles the expanded state unless expansionLocked is
        // set; any other key not consumed above goes to the canvas.
        if( ( keyCode == 10 ) || ( action == Canvas.FIRE && keyCode < 0 ) || ( keyCode == VContainer.selectKey ) ) {
            if( !expansionLocked ) {
                if( expanded ) {
                    expanded = false;
                }
                else {
                    expanded = true;
                }
            }
        }
        else {
            FormCanvas.instance.dispatchKey(keyCode);
        }
    }
    // wrap a given text to the multiline text
    private Vector wrapChatText( final String s, final int width, final int size,  final Font f) {
        Vector lines = new Vector( 1 );
        String src = s;
        boolean containsSmilies = false;
        containsSmilies = containsSmiley( src );
        if( s == null ) {
            return lines;
        }
        try {
            // parse if there are is token
            String[] newLines = new String[ 0 ];
            // Text is split on newlines only when one is present; otherwise the single-line branch
            // below does the same greedy wrap.
            if( src.indexOf( "\n" ) != -1 ) {
                // split string with new line delimiter
                newLines =BaseItem.splitText( src, "\n" );
            }
            if( newLines != null && newLines.length > 0 ) {
                // loop through all lines
                for( int counter = 0; counter < newLines.length; ++counter ) {
                    // split line by spaces
                    String[] words = BaseItem.splitText( newLines[ counter ], FormCanvas.spaceText );
                    src = FormCanvas.emptyText;
                    for( int next = 0; next < words.length; ++next ) {
                        String element;
                        if( next < ( words.length - 1 ) ) {
                            // Every word except the last keeps its trailing space so that spaces
                            // count toward the width.
                            element = new StringBuffer().append( words[ next ] ).append( FormCanvas.spaceText ).toString();
                        }
                        else {
                            element = words[ next ];
                        }
                        // measure width of element string
                        int measuredWidth;
                        if( containsSmilies ) {
                            measuredWidth = measureWidth(element,f);
                        }
                        else {
                            measuredWidth = f.stringWidth( element );
                        }
                        // if it will fit width
                        if( ( f.stringWidth( src ) + measuredWidth ) <= width ) {
                            // add the word to the line
                            src = new StringBuffer().append( src ).append( element ).toString();
                        }
                        // if not break and add element to the next line
                        else {
                            // if line has some words inside - add them
                            if( src.length() > 0 ) {
                                // because it is full
                                lines.addElement( src );
                                // set element to be the beggining of the next line
                                src = element;
                            }
                            // so word is too large for itself
                            if( measuredWidth > width ) {
                                // break word
                                breakWord( element, width, 0, f, lines );
                                src =lines.lastElement().toString();
                                lines.removeElementAt(lines.size()-1);
                            }
                        }
                    }
                    // we have no enters while big text is truncated - just add this line as another
                    if( src.length() > 0 ) {
                        lines.addElement( src );
                    }
                }
            }
            // if no '\n' items
            else {
                // split line by spaces
                String[] words = BaseItem.splitText( src, FormCanvas.spaceText);
                // new empty line
                src = FormCanvas.emptyText;
                // loop trough all words in the line
                for( int next = 0; next < words.length; ++next ) {
                    // check width of the word - including spaces
                    String element;
                    if( next < ( words.length - 1 ) ) {
                        element = new StringBuffer().append( words[ next ] ).append( FormCanvas.spaceText ).toString();
                    }
                    else {
                        element = words[ next ];
                    }
                    // measure width of element string
                    int measuredWidth;
                    if( containsSmilies ) {
                        measuredWidth = measureWidth(element,f);
                    }
                    else {
                        measuredWidth = f.stringWidth( element );
                    }
                    // if it will fit width
                    if( ( f.stringWidth( src ) + measuredWidth ) <= width ) {
                        // add the word to the line
                        src = new StringBuffer().append( src ).append( element ).toString();
                    }
                    // if not break and add element to the next line
                    else {
                        // if line has some words inside - add them
                        if( src.length() > 0 ) {
                            // because it is full
                            lines.addElement( src );
                            // set element to be the beggining of the next line
                            src = element;
                        }
                        // so word is too large for itself
                        if( measuredWidth > width ) {
                            // break word
                            breakWord( element, width, 0, f, lines );
                            src =lines.lastElement().toString();
                            lines.removeElementAt(lines.size()-1);
                        }
                    }
                }
                // we have no enters while big text is truncated - just add this line as another
                if( src.length() > 0 ) {
                    lines.addElement( src );
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lines;
    }
    // splits words
    private Vector breakWord( final String word, final int width, final int index, final Font f, final Vector lines ) {
        int fraction;
        String cut = word;
        boolean containsSmiley = containsSmiley( word );
        // estimated number of chars that fit the width
        final int fraqStart = width / f.stringWidth("WM");
        // current element width
        int cutterWidth = 0;
        // for showing progess
        int position = 0;
        // loop untill we reach the end of a string
        String lineContainer = FormCanvas.emptyText;
        // Pieces are cut while more than fraqStart characters remain; the rest is added as the
        // last piece.
        while( position < cut.length() ) {
            // count local cycles to reach for the fraction which exceed's line width
            for( fraction = fraqStart; !( ( ( ( cutterWidth + 4 ) >= width ) || ( fraction > cut.length() ) ) ); ++fraction ) {
                // measure width of element string
                if( !containsSmiley ) {
                    cutterWidth = f.substringWidth( cut, 0, fraction );
                }
                else {
                    cutterWidth = measureWidth(cut.substring( 0, fraction ),font);
                }
                // if the cut line is shorter than the line length - we can display it
                if( cutterWidth <= width ) {
                    // put the substring to the our cutter line
                    lineContainer = cut.substring( 0, fraction );
                }
                // it is longer anyway
                else {
                    break;
                }
            }
            // re-initialize method  variables
            // set width to zero
            cutterWidth = 0;
            // reset position
            position = fraqStart;
            // if if thefraction exceond the whole string size
            if( fraction > cut.length() ) {
                // skip loop
                break;
            }
            else {
                // step back to the last fitting character
                --fraction;
                // cut the string for next operation
                cut = cut.substring( fraction );
                // add to the lines
                lines.addElement( lineContainer );
            }
        }
        // if leefth some string
        if( cut.length() > 0 ) {
            // Adds whatever is left after the last full-width piece.
            lines.addElement( cut );
        }
        return lines;
    }

    private int measureWidth( final String source, final Font font){
        int value;
        String startLine = source;
        value   = font.stringWidth(source);
        // Text holding both the separator and a semicolon is measured as plain text, without
        // smiley widths.
        if (source.indexOf(separator)!=-1) {
            if (startLine.indexOf(";")!=-1){
                return value;
            }
        }
        value =0;
        StringBuffer sb = new StringBuffer(startLine);
        int smiles = smileyImages.length-1;
        // Each smiley code found is removed from the measured text and replaced by its image
        // width: "ok :)" with 12-pixel images measures as width("ok ") + 12.
        for(int counter = 0; counter <=smiles; ++counter) {
            // Each code is looked for in the whole text.
            startLine = source;
            while ( (startLine.toLowerCase().indexOf(smileyCodes[counter]))!=-1) {
                // find index of smiley
                int index =sb.toString().toLowerCase().indexOf(smileyCodes[counter]);
                // cut line
                sb.delete(index, index+smileyCodes[counter].length());
                // add width of the smiley
                value=value+smileyImages[counter].getWidth();
                // Moves one character past the found code so each occurrence is counted once.
                startLine = startLine.substring(startLine.toLowerCase().indexOf(smileyCodes[counter])+1);
            }
        }
        if (sb.length()>0) {
            value= value+font.stringWidth(sb.toString());
        }
        return value;
    }

    /**
     * True when any of the 8 codes appears, ignoring case.
     */
    private boolean containsSmiley(final String source){
            if (( (source.toLowerCase().indexOf(smileyCodes[0]))!=-1) ||
                    ( (source.toLowerCase().indexOf(smileyCodes[1]))!=-1) ||
                    ( (source.toLowerCase().indexOf(smileyCodes[2]))!=-1) ||
                    ( (source.toLowerCase().indexOf(smileyCodes[3]))!=-1) ||
                    ( (source.toLowerCase().indexOf(smileyCodes[4]))!=-1)||
                    ( (source.toLowerCase().indexOf(smileyCodes[5]))!=-1) ||
                    ( (source.toLowerCase().indexOf(smileyCodes[6]))!=-1) ||
                    ( (source.toLowerCase().indexOf(smileyCodes[7]))!=-1)){
               return true;
        }
       else {
            return false;
        }
    }
    // returns true if item is opened (expanded)
    public final boolean isExpanded() {
        return expanded;
    }

    // removes messages
    private void clearMessages() {
        // if collection created
        if( lines != null ) {
            lines.removeAllElements();
        }
        // Resets scrolling along with the contents so a new message list starts at the top.
        lineCount = 0;
        topLine = 0;
        canScrollUp = false;
        canScrollDown = false;
        needsScrollFix = false;
    }
    // sets the header text
    public final void setTitle( final String text ) {
        this.text = text;
    }

    // set expanded state
    public final void setExpanded( final boolean newExpanded ) {
        this.expanded = newExpanded;
    }

    // disables expading
    public final void disableExpansion( final boolean disable ) {
        expansionLocked = disable;
    }


    // create a font depending on the mode
     private Font createFont( final int mode ) {
        // mode is a 3-bit style set: 1 underline, 2 italic, 4 bold, so 5 is bold underlined. Face
        // and size come from the item font, and values outside 0 to 7 give null.
        switch( mode ) {
            //just return the font as it is, with plain mode
            case 0:
                return Font.getFont( font.getFace(), Font.STYLE_PLAIN, font.getSize() );
            // need underline
            case 1:
                return Font.getFont( font.getFace(), Font.STYLE_UNDERLINED, font.getSize() );
            // need italic style
            case 2:
                return Font.getFont( font.getFace(), Font.STYLE_ITALIC, font.getSize() );
            // need italic and underline
            case 3:
                return Font.getFont( font.getFace(), Font.STYLE_ITALIC | Font.STYLE_UNDERLINED, font.getSize() );
            // we need a bold font
            case 4:
                return Font.getFont( font.getFace(), Font.STYLE_BOLD, font.getSize() );
            // need bold and underline
            case 5:
                return Font.getFont( font.getFace(), Font.STYLE_BOLD | Font.STYLE_UNDERLINED, font.getSize() );
            // need both bold and italic
            case 6:
                return Font.getFont( font.getFace(), Font.STYLE_BOLD | Font.STYLE_ITALIC, font.getSize() );
            // need all styles combined
            case 7:
                return Font.getFont( font.getFace(), Font.STYLE_BOLD | Font.STYLE_ITALIC | Font.STYLE_UNDERLINED, font.getSize() );
            default:
                return null;
             }
          }
    }
// end of ChatView
