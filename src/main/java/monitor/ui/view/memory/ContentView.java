/*
 * Draws a memory dump panel with an address column, a grid of values formatted by a number format
 * and grouped into words and elements, an optional character column, and an in-place text field
 * for editing one element. Callers supply every layout input through setRenderParameters, which
 * derives character counts, words per line and render width while holding the render lock. paint
 * only tries that lock, so a paint during an update shows an "Updating..." message. Painting
 * resets and advances a shared content iterator and diff iterator in step, so each drawn element
 * is paired with its changed flag. A click goes through beginEdit, which finds the element's
 * address, places the field and loads its value; Enter, Escape or focus loss then hand the text to
 * the EditingNotification.
 */
package monitor.ui.view.memory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.math.BigInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.text.PlainDocument;

import monitor.Globals;
import monitor.Util;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.misc.NumberFormat;
import monitor.ui.components.NumericalTextField;

/**
 * Horizontal layout is counted in character cells and multiplied by charWidth. Right-to-left mode
 * mirrors positions from the larger of the panel width and renderWidth.
 */
public class ContentView extends JPanel {

    public static final Color ADDRESS_COLOR = new Color(0, 0, 128);
    public static final Color ADDRESS_COL_LINE_COLOR = new Color(225, 225, 255);
    public static final Color CHAR_DISP_LINE_COLOR = Color.BLACK;
    public static final Color HEADER_COLOR = new Color(160, 160, 160);
    /**
     * Background fill behind the element at the address the MemoryView reports as highlighted,
     * used in both the value grid and the character column.
     */
    public static final Color VALUE_HIGHLIGHT_COLOR = new Color(255, 225, 255);
    public static final Color VALUE_COLOR = Color.BLACK;
    /**
     * Colour for an element whose diff iterator flag is set; other elements use VALUE_COLOR.
     */
    public static final Color DIFF_VALUE_COLOR = Color.RED;

    /**
     * Gaps are measured in character cells. The address gap is already part of numAddressChars.
     */
    public static final int ADDRESS_COL_GAP = 3; // num chars
    public static final int CHAR_DISP_COL_GAP = 3; // num chars
    public static final int WORD_COL_GAP = 3; // num chars
    public static final int ELEM_COL_GAP = 1; // num chars

    /**
     * initComponents must run first, because the font metrics below are read from the Monospaced
     * font it sets. With a monospaced font the width of a space equals the width of every glyph.
     */
    public ContentView(MemoryView memoryView, EditingNotification editNotify) {
        initComponents();
        this.memoryView = memoryView;
        this.editNotify = editNotify;

        // create lock
        renderLock = new ReentrantLock();

        // create initial parameters
        numWordsPerLine = 0;
        // AUTO_NUM_WORDS_PER_LINE (-1) means the word count follows the panel width; any other
        // value overrides it in getNumWordsPerLine.
        userNumWordsPerLine = AUTO_NUM_WORDS_PER_LINE;
        numberFormat = NumberFormat.UNSIGNED_HEXADECIMAL;
        showEquivChars = false;
        leftToRight = true;

        // get character parameters
        FontMetrics fontMetrics = getFontMetrics(getFont());
        this.charWidth = fontMetrics.charWidth(' ');
        this.charHeight = fontMetrics.getHeight();
        this.charAscent = fontMetrics.getMaxAscent();

        // initialize editing text field
        editingTextField = new EditingTextField();
        editingTextField.setHorizontalAlignment(JTextField.RIGHT);
        editingTextField.setBorder(new LineBorder(Color.BLACK));
        editingTextField.setFont(getFont());
        // The field starts hidden and is added as a child, so setBounds in the edit methods places
        // it in this panel's coordinates.
        editingTextField.setVisible(false);
        add(editingTextField);

        // become focusable
        setFocusable(true);
        setRequestFocusEnabled(true);

        // calculate address parameters
        this.wordSize = Globals.gArch.getMemoryWordSize();
        // Address column width in characters is two hex digits per address byte, plus the hex
        // prefix, plus the gap. For example, a 4-byte address with a 2-character prefix gives 8 +
        // 2 + 3 = 13.
        this.numAddressChars = Globals.gArch.getMemoryAddressSize() * 2 + NumberFormat.UNSIGNED_HEXADECIMAL.getPrefix().length() + ADDRESS_COL_GAP;
    }

    /**
     * Pixel width the full grid needs, set by calculateRenderingParameters. It can exceed the
     * panel width, and right-to-left drawing anchors on whichever of the two is larger.
     */
    public int getRenderWidth() {
        return renderWidth;
    }

    public Lock getRenderLock() {
        return renderLock;
    }

    public int getMemoryElementSize() {
        return memElemSize;
    }

    public BigInteger getTopAddress() {
        return topAddress;
    }

    /**
     * Returns the user's count unless it equals the automatic marker. In that case it returns the
     * width-derived count from the last calculateRenderingParameters call.
     */
    public int getNumWordsPerLine() {
        return userNumWordsPerLine == AUTO_NUM_WORDS_PER_LINE ? numWordsPerLine : userNumWordsPerLine;
    }

    public int getNumLinesToShow() {
        return numLinesToShow;
    }

    public int getNumCompleteLinesToShow() {
        return numCompleteLinesToShow;
    }

    public NumberFormat getNumberFormat() {
        return numberFormat;
    }

    public boolean isShowEquivChars() {
        return showEquivChars;
    }

    public boolean isLeftToRight() {
        return leftToRight;
    }

    public Memory.ContentIterator getContentIterator() {
        return contentIter;
    }

    public Memory.DiffIterator getDiffIterator() {
        return diffIter;
    }

    public int getHorzOffset() {
        return horzOffset;
    }

    /**
     * Stores all inputs and recomputes the derived layout under the render lock, so paint never
     * sees a half-updated set. Both line counts subtract one for the header row. For example, a
     * height of 100 with charHeight 15 gives ceil(6.67) - 1 = 6 lines, counting one partial line,
     * and floor(6.67) - 1 = 5 complete lines.
     */
    public void setRenderParameters(Memory.ContentIterator contentIter, Memory.DiffIterator diffIter, int memElemSize, int userNumWordsPerLine, NumberFormat numberFormat, boolean showEquivChars, boolean leftToRight, int horzOffset, BigInteger topAddress) {
        renderLock.lock();
        try {
            int horzDelta = horzOffset - this.horzOffset;
            // The top-address shift is measured before the field is overwritten. On the first call
            // there is no previous top address, so the shift is zero.
            BigInteger topAddressDelta = this.topAddress != null ? topAddress.subtract(this.topAddress) : BigInteger.ZERO;

            this.numLinesToShow = Math.max(0, (int)Math.ceil((float)getSize().height / charHeight) - 1);
            this.numCompleteLinesToShow = Math.max(0, (int)Math.floor((float)getSize().height / charHeight) - 1);

            this.contentIter = contentIter;
            this.diffIter = diffIter;
            this.memElemSize = memElemSize;
            this.userNumWordsPerLine = userNumWordsPerLine;
            this.numberFormat = numberFormat;
            this.showEquivChars = showEquivChars;
            this.leftToRight = leftToRight;
            this.horzOffset = horzOffset;
            this.topAddress = topAddress;
            // Recording the size used here lets paint skip drawing when the panel has been resized
            // since the last update.
            this.renderDimensions = getSize();
            calculateRenderingParameters();

            // adjust text field location
            if (editingTextField.isVisible() && editingValue) {
                Point location = editingTextField.getLocation();
                int lineDelta = topAddressDelta.divide(BigInteger.valueOf(getNumWordsPerLine() * Globals.gArch.getMemoryWordSize())).intValue();
                editingTextField.setLocation(location.x + horzDelta, location.y += -lineDelta * charHeight);
            }
        }
        finally {
            renderLock.unlock();
        }
    }

    /**
     * Changes only topAddress and horzOffset, reusing the layout numbers from the last
     * setRenderParameters call. If the address is above the view, its line becomes the first line;
     * if it is at or past the last complete line, its line becomes the last complete line.
     */
    public void ensureAddressIsVisible(BigInteger address) {
        BigInteger bytesPerLine = BigInteger.valueOf(getNumWordsPerLine() * wordSize);

        // adjust top address to include the given address
        if (address.compareTo(topAddress) < 0) {
            // above current range
            topAddress = address.subtract(address.remainder(bytesPerLine));
        }
        else if (address.compareTo(topAddress.add(bytesPerLine.multiply(BigInteger.valueOf(numCompleteLinesToShow)))) >= 0) {
            // below current range
            topAddress = address.subtract(address.remainder(bytesPerLine));
            // Example with 16 bytes per line and 5 complete lines: address 0x1234 starts the line
            // at 0x1230, and backing up 4 lines gives a top address of 0x11F0.
            topAddress = topAddress.subtract(bytesPerLine.multiply(BigInteger.valueOf(numCompleteLinesToShow - 1)));
        }

        Rectangle valueRegionClipRect = getValueRegionClipRect();
        int clipRight = valueRegionClipRect.x + valueRegionClipRect.width;

        // adjust horizontal offset to include the given location
        int remainder = address.remainder(bytesPerLine).intValue();

        // For example, offset 6 with 4-byte words and 2-byte elements gives word column 1 and
        // element 1.
        int wordColNum = remainder / wordSize;
        int elemColNum = (remainder % wordSize) / memElemSize;

        int left, right;
        // left and right bound the element in unscrolled grid pixels. With the character column
        // shown, right extends to cover the whole word column.
        if (leftToRight) {
            int wordColStart =
                    (numAddressChars + wordColNum * (numCharsPerWordCol + ContentView.WORD_COL_GAP) +
                    elemColNum * (numCharsPerMemElem + ContentView.ELEM_COL_GAP)) * charWidth;
            left = wordColStart;

            int wordColEnd = wordColStart + (showEquivChars ? numCharsPerWordCol : numCharsPerMemElem) * charWidth;
            right = wordColEnd;
        }
        else {
            // Right to left mirrors the same character count from the wider of the panel and the
            // grid.
            int wordColEnd = Math.max(renderDimensions.width, renderWidth) -
                             (numAddressChars +
                             wordColNum * (numCharsPerWordCol + ContentView.WORD_COL_GAP) +
                             elemColNum * (numCharsPerMemElem + ContentView.ELEM_COL_GAP)) * charWidth;
            right = wordColEnd;

            int wordColStart = wordColEnd - (showEquivChars ? numCharsPerWordCol : numCharsPerMemElem) * charWidth;
            left = wordColStart;
        }

        int leftEdge = left + horzOffset;
        int rightEdge = right + horzOffset;

        int horzDelta = 0;
        // When the column sticks out past both clip edges, nothing is shifted. Otherwise it moves
        // just far enough to bring the overhanging edge inside the clip.
        if (leftEdge >= valueRegionClipRect.x || rightEdge <= clipRight) {
            // adjust offset unless the column overhangs both edges
            if (leftEdge < valueRegionClipRect.x) {
                // off left edge
                horzDelta = valueRegionClipRect.x - leftEdge;
            }
            else if (rightEdge > clipRight) {
                // off right edge
                horzDelta = clipRight - rightEdge;
            }
        }
        horzOffset += horzDelta;
    }

    /**
     * Returns true only when an edit box was opened. The first text row is the header, so clicks
     * there or in the address column are rejected before the value grid and character column are
     * tried.
     */
    public boolean beginEdit(int x, int y) {
        // check if value is editable
        if (y / charHeight < 1) {
            // header region
            return false;
        }
        // Right to left, the address column sits at the right edge of the panel.
        if ((leftToRight && x < numAddressChars*charWidth) || // address region
            (!leftToRight && x > renderDimensions.width - numAddressChars*charWidth)) {
            return false;
        }

        // Points inside the value clip go to the value grid. Other points go to the character
        // column only when it is shown.
        Rectangle valueClip = getValueRegionClipRect();
        if (x >= valueClip.x && x < valueClip.x + valueClip.width) {
            // value region
            return beginEditValueRegion(x, y, valueClip);
        }
        else if (showEquivChars) {
            // character display region
            return beginEditCharDisplayRegion(x, y, valueClip, getCharDisplayClipRect(valueClip));
        }
        else {
            return false;
        }
    }

    /**
     * Maps a click to an element in several steps: undo the scroll offset, mirror for
     * right-to-left, remove the address column, then divide by the word span and the element span.
     * A point that falls in the gap after a word or an element returns false. On success it
     * records the address, positions the field, and fills it with the element's formatted value.
     */
    protected boolean beginEditValueRegion(int x, int y, Rectangle rectangle) {
        // Grid row 0 starts at y = charHeight, so the header row is subtracted.
        int lineNum = (y / charHeight) - 1;
        int horzOffX = x - horzOffset;
        if (!leftToRight) {
            horzOffX = Math.max(renderDimensions.width, renderWidth) - horzOffX;
        }
        int remMiddleGapX = horzOffX - numAddressChars * charWidth;
        int wordSpan = (numCharsPerWordCol + WORD_COL_GAP) * charWidth;
        // Example: charWidth 7, 4-byte words and 1-byte hex elements of 2 characters give an
        // 11-character word column and a 98-pixel word span. An x of 120 past the address column
        // falls in word 1, 22 pixels in, which is element 1 of the 21-pixel element span.
        int wordColNum = remMiddleGapX / wordSpan;
        int remWordColX = remMiddleGapX % wordSpan;
        if (wordColNum >= getNumWordsPerLine()) {
            return false; // past end of line
        }
        if (remWordColX >= wordSpan - WORD_COL_GAP * charWidth) {
            return false; // in word col gap
        }
        int elemSpan = (numCharsPerMemElem + ELEM_COL_GAP) * charWidth;
        int elemColNum = remWordColX / elemSpan;
        int remElemColX = remWordColX % elemSpan;
        if (remElemColX >= elemSpan - ELEM_COL_GAP * charWidth) {
            return false; // in elem col gap
        }
        BigInteger bytesPerLine = BigInteger.valueOf(getNumWordsPerLine() * wordSize);
        BigInteger address = topAddress.add(bytesPerLine.multiply(BigInteger.valueOf(lineNum)))
                             .add(BigInteger.valueOf(wordColNum * wordSize + elemColNum * memElemSize));
        // Elements whose address lies past the architecture's maximum memory address cannot be
        // edited.
        if (address.compareTo(Globals.gArch.getMaxMemoryAddress()) > 0) {
            return false;
        }
        // editingValue set to true marks a value-grid edit. setRenderParameters moves this kind of
        // box when scrolling, and the flag is passed to the notification.
        editingAddress = address;
        editingValue = true;

        // position edit box
        int visHorzStartOffset, visHorzEndOffset;
        // Box start and end in panel pixels, including the current scroll offset.
        if (leftToRight) {
            visHorzStartOffset = wordColNum * wordSpan + elemColNum * elemSpan +
                                 numAddressChars * charWidth + horzOffset;
            visHorzEndOffset = visHorzStartOffset + numCharsPerMemElem * charWidth;
        }
        else {
            visHorzEndOffset = Math.max(renderDimensions.width, renderWidth) -
                               wordColNum * wordSpan - elemColNum * elemSpan - numAddressChars * charWidth + horzOffset;
            visHorzStartOffset = visHorzEndOffset - numCharsPerMemElem * charWidth;
        }
        int horzOffsetAdj = 0;
        // The box is scrolled into view only when the clip can hold a whole element. The
        // adjustment is added to horzOffset itself, so later drawing uses the same offset as the
        // box.
        if (rectangle.width >= numCharsPerMemElem*charWidth) {
            // clip rectangle is wide enough to contain all possible characters
            if (visHorzStartOffset < rectangle.x) {
                horzOffsetAdj = rectangle.x - visHorzStartOffset;
            }
            else if (visHorzEndOffset > rectangle.x + rectangle.width) {
                horzOffsetAdj = -(visHorzEndOffset - (rectangle.x + rectangle.width));
            }
        }
        horzOffset += horzOffsetAdj;
        int horzStart = visHorzStartOffset + horzOffsetAdj;
        int horzEnd = visHorzEndOffset + horzOffsetAdj;
        int vertStart = (lineNum + 1) * charHeight;
        int vertEnd = vertStart + charHeight;
        // When the clip shows at least two lines and the chosen line is cut off at the bottom, the
        // view scrolls down one line and the box moves up one line so it stays on the same
        // element.
        if (rectangle.height - charHeight >= charHeight) {
            // grid includes at least two lines
            if (vertEnd > rectangle.y + rectangle.height) {
                // vertical end range lies below clip rectangle - scroll next line
                topAddress = topAddress.add(bytesPerLine);
                vertStart -= charHeight;
                vertEnd -= charHeight;
            }
        }
        // The bounds add a small pixel margin around the element's text for the field's line
        // border.
        editingTextField.setBounds(horzStart-1, vertStart-1, horzEnd-horzStart+3, vertEnd-vertStart+2);

        // initialize text field
        editingTextField.setNumberFormat(numberFormat.getRadix(), numberFormat.isSigned());

        // initialize value
        contentIter.reset();
        contentIter.advance(lineNum * (getNumWordsPerLine() * (wordSize / memElemSize)) +
                            wordColNum * (wordSize / memElemSize) + elemColNum);
        BigInteger value = contentIter.nextValue();
        // paintValues draws a negative value as "?". Here a negative value stops the edit, and
        // editingAddress and the field bounds have already been set by this point.
        if (value.signum() < 0) {
            return false;
        }
        // Formatted with the same call and arguments that paintValues uses, so the field starts
        // with the text shown in the grid.
        String valueString = Util.convertToString(value, memElemSize, numberFormat, numberFormat.getRadix() != 10, false);
        editingTextField.setText(valueString);
        editingTextField.setVisible(true);
        editingTextField.requestFocusInWindow(); // must be called after setVisible()
        editingTextField.selectAll();
        return true;
    }

    /**
     * Mirrors beginEditValueRegion for the character column. Positions are measured from the
     * column's clip edge, and each element takes memElemSize characters. The column can begin
     * partway into the line, so word numbers are shifted by
     * calculateCharacterDisplayFirstWordIndex.
     */
    protected boolean beginEditCharDisplayRegion(int x, int y, Rectangle valueClip, Rectangle charDispClip) {
        int horzOffX = x - charDispClip.x;
        // y is measured below the header row inside the character clip.
        int vertOffY = y - charDispClip.y - charHeight;
        int lineNum = vertOffY / charHeight;
        if (!leftToRight) {
            horzOffX = charDispClip.width - horzOffX;
        }
        // The column opens with a gap of CHAR_DISP_COL_GAP characters before its first word.
        int remEdgeGapX = horzOffX - CHAR_DISP_COL_GAP * charWidth;
        int wordOffset = calculateCharacterDisplayFirstWordIndex(valueClip.width);
        int wordSpan = (numCharsPerCharCol + CHAR_DISP_COL_GAP) * charWidth;
        int wordColNum = remEdgeGapX / wordSpan;
        int remWordColX = remEdgeGapX % wordSpan;
        // This checks the word count in use, so a user-set count is honoured here.
        if (wordColNum + wordOffset >= getNumWordsPerLine()) {
            return false; // past end of line
        }
        if (remWordColX >= wordSpan - CHAR_DISP_COL_GAP * charWidth) {
            return false; // in word col gap
        }
        // One character is drawn per byte, so an element spans memElemSize characters plus the
        // element gap.
        int elemSpan = (memElemSize + ELEM_COL_GAP) * charWidth;
        int elemColNum = remWordColX / elemSpan;
        int remElemColX = remWordColX % elemSpan;
        if (remElemColX >= elemSpan - ELEM_COL_GAP * charWidth) {
            return false; // in elem col gap
        }
        BigInteger bytesPerLine = BigInteger.valueOf(getNumWordsPerLine() * wordSize);
        BigInteger address = topAddress.add(bytesPerLine.multiply(BigInteger.valueOf(lineNum)))
                             .add(BigInteger.valueOf((wordColNum+wordOffset) * wordSize + elemColNum * memElemSize));
        if (address.compareTo(Globals.gArch.getMaxMemoryAddress()) > 0) {
            return false;
        }
        editingAddress = address;
        // editingValue set to false marks a character edit. setRenderParameters does not move this
        // box when scrolling.
        editingValue = false;

        // position edit box
        int horzStart, horzEnd;
        if (leftToRight) {
            horzStart = charDispClip.x + CHAR_DISP_COL_GAP*charWidth +
                        (wordColNum * (numCharsPerCharCol + CHAR_DISP_COL_GAP) +
                        elemColNum * (memElemSize + ELEM_COL_GAP)) * charWidth;
            horzEnd = horzStart + memElemSize * charWidth;
        }
        else {
            horzEnd = charDispClip.x + charDispClip.width - CHAR_DISP_COL_GAP * charWidth -
                        (wordColNum * (numCharsPerCharCol + CHAR_DISP_COL_GAP) +
                        elemColNum * (memElemSize + ELEM_COL_GAP)) * charWidth;
            horzStart = horzEnd - memElemSize * charWidth;
        }
        int vertStart = (lineNum + 1) * charHeight;
        int vertEnd = vertStart + charHeight;
        if (charDispClip.height - charHeight >= charHeight) {
            // grid includes at least two lines
            if (vertEnd > charDispClip.y + charDispClip.height) {
                // vertical end range lies below clip rectangle - scroll next line
                topAddress = topAddress.add(bytesPerLine);
                vertStart -= charHeight;
                vertEnd -= charHeight;
            }
        }
        editingTextField.setBounds(horzStart-1, vertStart-1, horzEnd-horzStart+3, vertEnd-vertStart+2);

        // enable character mode
        editingTextField.setCharacterMode();

        // initialize value
        contentIter.reset();
        contentIter.advance(lineNum * (getNumWordsPerLine() * (wordSize / memElemSize)) +
                            (wordColNum+wordOffset) * (wordSize / memElemSize) + elemColNum);
        BigInteger value = contentIter.nextValue();
        if (value.signum() < 0) {
            return false;
        }
        // The value is shown one character per byte, the same way paintCharacterDisplay draws it.
        String valueString = convertToCharacters(value, memElemSize);
        editingTextField.setText(valueString);
        editingTextField.setVisible(true);
        editingTextField.requestFocusInWindow(); // must be called after setVisible()
        editingTextField.selectAll();
        return true;
    }

    /**
     * Clearing editingAddress makes any later focus loss skip the commit.
     */
    protected void stopEditing() {
        editingAddress = null;
        editingTextField.setVisible(false);
    }

    @Override
    public void paint(Graphics g) {
        g.setFont(getFont());
        Dimension size = getSize();

        // clear background
        g.setColor(getBackground());
        g.fillRect(0, 0, size.width, size.height);
        g.setColor(getForeground());

        // make sure that we have render parameters
        if (contentIter == null || diffIter == null || !size.equals(renderDimensions)) {
            return;
        }

        // lock rendering
        if (!renderLock.tryLock()) {
            // in the process of updating!  just display "Updating..."
            g.drawString(UPDATING_CONTENT, (size.width - UPDATING_CONTENT.length()*charWidth)/2, (size.height - charHeight)/2 + charAscent);
            return;
        }

        try {
            paintAddressBar(g);

            // paint values
            Graphics gValueRegion = g.create();
            Rectangle valueRegionClipRect = getValueRegionClipRect();
            gValueRegion.setClip(valueRegionClipRect);
            gValueRegion.translate(horzOffset, 0);
            paintHeader(gValueRegion);
            paintValues(gValueRegion);

            // paint character display
            if (showEquivChars) {
                // The character column is not translated. Its scrolling is handled through the
                // first word index instead.
                Graphics gCharDispRegion = g.create();
                gCharDispRegion.setClip(getCharDisplayClipRect(valueRegionClipRect));
                paintCharacterDisplay(gCharDispRegion, valueRegionClipRect.width);
            }

            // The field is a child component, so it is repainted to keep it on top of the freshly
            // drawn grid.
            if (editingTextField.isVisible()) {
                editingTextField.repaint();
            }
        }
        finally {
            renderLock.unlock();
        }
    }

    /**
     * With the character column hidden, the value region runs from the address column to the far
     * panel edge. With it shown, the region ends at whichever comes first: the space left after
     * reserving the visible character words, or the end of the value words. Example left to right,
     * charWidth 7, width 700, 13 address characters, 2 character words of 4 characters and 4 value
     * words of 11 characters: min(700 - 98, 91 + 371) = 462.
     */
    protected Rectangle getValueRegionClipRect() {
        Dimension size = getSize();
        int left, right;
        if (leftToRight) {
            left = numAddressChars * charWidth;
            if (showEquivChars) {
                // endpoint is wherever the smaller of the two is - wordsShown or visibleWords
                right = Math.min(size.width
                            - (numVisibleCharWordsPerLine*(numCharsPerCharCol+CHAR_DISP_COL_GAP)
                            - ContentView.CHAR_DISP_COL_GAP + ContentView.CHAR_DISP_COL_GAP) * charWidth, // char display
                            left + (getNumWordsPerLine()*(numCharsPerWordCol+ContentView.WORD_COL_GAP)
                            - ContentView.WORD_COL_GAP)*charWidth); // value region

            }
            else {
                right = size.width;
            }
        }
        else {
            right = size.width - numAddressChars * charWidth;
            if (showEquivChars) {
                // endpoint is wherever the smaller of the two is - wordsShown or visibleWords
                left = Math.max((numVisibleCharWordsPerLine*(numCharsPerCharCol+CHAR_DISP_COL_GAP)
                            - ContentView.CHAR_DISP_COL_GAP + ContentView.CHAR_DISP_COL_GAP) * charWidth, // char display
                            right - (getNumWordsPerLine()*(numCharsPerWordCol+ContentView.WORD_COL_GAP)
                            - ContentView.WORD_COL_GAP)*charWidth); // value region

            }
            else {
                left = 0;
            }
        }

        // Height comes from the size recorded at the last parameter update.
        return new Rectangle(left, 0, right - left, renderDimensions.height);
    }

    /**
     * Left to right, the column starts where the value region ends. Right to left, it runs from x
     * = 0 to the value region's left edge.
     */
    protected Rectangle getCharDisplayClipRect(Rectangle valueClip) {
        if (leftToRight) {
            return new Rectangle(valueClip.x + valueClip.width, 0, renderDimensions.width, renderDimensions.height);
        }
        else {
            return new Rectangle(0, 0, valueClip.x, renderDimensions.height);
        }
    }

    /**
     * Draws one address per line, starting at topAddress and stepping by one line's bytes. It
     * stops after numLinesToShow lines or once the address passes the architecture maximum, so no
     * address beyond the end of memory is listed.
     */
    protected void paintAddressBar(Graphics g) {
        Dimension size = getSize();

        // draw addresses
        g.setColor(ADDRESS_COLOR);
        BigInteger address = topAddress;
        BigInteger maxAddress = Globals.gArch.getMaxMemoryAddress();
        BigInteger addressGap = BigInteger.valueOf(getNumWordsPerLine() * Globals.gArch.getMemoryWordSize());
        // Right to left, the address text sits against the right edge and the gap lies on its
        // left.
        int horizontal = leftToRight ? 0 : size.width - (numAddressChars - ADDRESS_COL_GAP) * charWidth;
        for (int line = 0, vertical = charHeight; line < numLinesToShow && address.compareTo(maxAddress) <= 0; line++) {
            g.drawString(Globals.gArch.convertMemoryAddressValueToString(address, NumberFormat.UNSIGNED_HEXADECIMAL, true, true),
                         horizontal, vertical + charAscent);
            address = address.add(addressGap);
            vertical += charHeight;
        }

        // draw address column dividing line
        g.setColor(ADDRESS_COL_LINE_COLOR);
        // The divider is placed in the middle of the gap after the address text. (2n - gap)/2
        // equals n - gap/2 characters; for example, 13 address characters at width 7 put it at (26
        // - 3)*7/2 = 80 pixels.
        int vertical = leftToRight ? (numAddressChars * 2 - ADDRESS_COL_GAP) * charWidth / 2 :
                                     size.width - (numAddressChars * 2 - ADDRESS_COL_GAP) * charWidth / 2;
        g.drawLine(vertical, 0, vertical, getSize().height);

        // draw address header column dividing line
        g.setColor(HEADER_COLOR);
        horizontal = leftToRight ? 0 : size.width - numAddressChars * charWidth;
        // Underlines the header row at y = charHeight - 1, spanning the address column plus three
        // characters.
        g.drawLine(horizontal, charHeight - 1, horizontal + (numAddressChars+3) * charWidth, charHeight - 1);
    }

    /**
     * Labels each word column with its byte offset in hex (0, wordSize, 2*wordSize, and so on)
     * through the translated value-region Graphics. It then underlines the header from the first
     * word to the far edge of the last word.
     */
    protected void paintHeader(Graphics g) {
        g.setColor(HEADER_COLOR);

        // draw top line
        int numWords = getNumWordsPerLine();
        int firstEdge, horizontal, offset, deltaEdge;
        if (leftToRight) {
            firstEdge = horizontal = numAddressChars * charWidth;
            deltaEdge = (numCharsPerWordCol + WORD_COL_GAP) * charWidth;
        }
        else {
            firstEdge = horizontal = Math.max(getSize().width, renderWidth) - numAddressChars * charWidth;
            deltaEdge = -(numCharsPerWordCol + WORD_COL_GAP) * charWidth;
        }
        offset = 0;
        for (int i = 0; i < numWords; i++) {
            String text = "+0x" + Util.intToHex(offset, 0);
            int textStart; // align text to right
            if (leftToRight) {
                textStart = horizontal;
            }
            else {
                // Right to left, horizontal is each column's right edge, so the label is placed to
                // end there.
                textStart = horizontal - text.length() * charWidth;
            }
            g.drawString(text, textStart, charAscent);
            offset += wordSize;
            horizontal += deltaEdge;
        }

        // separator line
        int lastEdge = horizontal + (deltaEdge > 0 ? -1 : 1) * WORD_COL_GAP * charWidth;
        g.drawLine(firstEdge, charHeight - 1, lastEdge, charHeight - 1);
    }

    /**
     * Draws only the word columns that meet the clip. firstWord and lastWord come from the clip
     * bounds, and both iterators are advanced to firstWord. After each line they skip the words
     * outside that range, so the next line starts in step. Example left to right, base 91, span
     * 98, word width 77, clip x 200 and width 300: firstWord = ceil((200 - 168)/98) = 1, and
     * lastWord = min(n - 1, 409/98 = 4).
     */
    protected void paintValues(Graphics g) {
        Rectangle clip = g.getClipBounds();
        int wordsToShow = getNumWordsPerLine(); // number of words to show per line
        int itersPerWord = wordSize / memElemSize; // number of mem elems per word

        // calculate first word to print
        int firstWord, lastWord;
        contentIter.reset();
        diffIter.reset();
        int baseOffset, wordWidth, elemWidth;
        if (leftToRight) {
            baseOffset = numAddressChars * charWidth;
            wordWidth = (numCharsPerWordCol + ContentView.WORD_COL_GAP)*charWidth;
            elemWidth = (numCharsPerMemElem + ContentView.ELEM_COL_GAP)*charWidth;
            firstWord = (int)Math.ceil((clip.x - (baseOffset + numCharsPerWordCol*charWidth))/((double)(numCharsPerWordCol+ContentView.WORD_COL_GAP)*charWidth));
            lastWord = Math.min(getNumWordsPerLine()-1, (clip.x + clip.width - baseOffset)/((numCharsPerWordCol+ContentView.WORD_COL_GAP)*charWidth));
        }
        else {
            baseOffset = Math.max(getSize().width, renderWidth) - numAddressChars * charWidth;
            wordWidth = -(numCharsPerWordCol + ContentView.WORD_COL_GAP)*charWidth;
            elemWidth = -(numCharsPerMemElem + ContentView.ELEM_COL_GAP)*charWidth;
            firstWord = (int)Math.ceil((clip.x + clip.width - baseOffset + numCharsPerWordCol*charWidth)/((double)-(numCharsPerWordCol+ContentView.WORD_COL_GAP)*charWidth));
            lastWord = Math.min(getNumWordsPerLine()-1, (clip.x - baseOffset)/-((numCharsPerWordCol+ContentView.WORD_COL_GAP)*charWidth));
        }
        // Both iterators must move by the same count so that each nextValue pairs with its
        // nextDiff.
        contentIter.advance(firstWord*itersPerWord);
        diffIter.advance(firstWord*itersPerWord);

        // paint value highlight, if it lies within our current range
        int baseVertical = charHeight;
        // The highlight is painted before the text so the values draw over it. Its row is the byte
        // distance from topAddress divided by the bytes per line.
        BigInteger highlightAddress = memoryView.getHighlightedAddress(memElemSize);
        if (highlightAddress != null && highlightAddress.compareTo(topAddress) >= 0) {
            BigInteger bytesPerLine = BigInteger.valueOf(wordsToShow*wordSize);
            int line = highlightAddress.subtract(topAddress).divide(bytesPerLine).intValue();
            if (line < numLinesToShow) {
                g.setColor(VALUE_HIGHLIGHT_COLOR);
                int lineOffset = highlightAddress.remainder(bytesPerLine).intValue();
                int wordOffset = lineOffset / wordSize;
                if (wordOffset >= firstWord && wordOffset <= lastWord) {
                    int horizontalStartEdge, horizontalEndEdge;
                    horizontalStartEdge = baseOffset + wordOffset*wordWidth + (lineOffset%wordSize)/memElemSize*elemWidth;
                    // The end edge drops the trailing element gap. Right to left the spans are
                    // negative and the sign flips, so min and abs turn either direction into a
                    // rectangle with positive width.
                    horizontalEndEdge = horizontalStartEdge + elemWidth + (elemWidth<0?ELEM_COL_GAP:-ELEM_COL_GAP)*charWidth;
                    g.fillRect(Math.min(horizontalStartEdge, horizontalEndEdge),
                               baseVertical + line*charHeight, Math.abs(horizontalEndEdge - horizontalStartEdge), charHeight);
                }
            }
        }

        // print values
        int vertical = charHeight;
        // Drawing also stops early when the content iterator runs out.
        for (int line = 0; line < numLinesToShow && contentIter.hasNext(); line++) {
            // print value line
            int horizontal = baseOffset + firstWord*wordWidth;
            for (int word = firstWord; word <= lastWord; word++) {
                int horIter = horizontal;
                for (int elem = 0; elem < itersPerWord; elem++) {
                    // break value into elements
                    BigInteger data = contentIter.nextValue();
                    String text = data.signum() >= 0 ? Util.convertToString(data, memElemSize, numberFormat, numberFormat.getRadix() != 10, false) : "?";
                    int textStart; // align text to right
                    if (leftToRight) {
                        // Left to right, text is right-aligned inside the element's fixed width.
                        // Right to left, horIter is the element's right edge.
                        textStart = horIter + (numCharsPerMemElem - text.length()) * charWidth;
                    }
                    else {
                        textStart = horIter - text.length() * charWidth;
                    }

                    // set text color if changed
                    g.setColor(diffIter.nextDiff() ? DIFF_VALUE_COLOR : VALUE_COLOR);

                    g.drawString(text, textStart, vertical + charAscent);

                    horIter += elemWidth;
                }

                horizontal += wordWidth;
            }
            // Example: with 8 words per line, words 2 to 5 drawn and 4 elements per word, (8 -
            // 4)*4 = 16 elements are skipped. That covers the trailing words of this line and the
            // leading words of the next.
            int itersToSkip = (wordsToShow - (lastWord-firstWord+1))*itersPerWord;
            contentIter.advance(itersToSkip);
            diffIter.advance(itersToSkip);

            vertical += charHeight;
        }
    }

    /**
     * Picks the first word the character column shows from the scroll offset. Left to right, it is
     * the scrolled distance rounded up to whole spans; for example, horzOffset -150 with a span of
     * 98 gives (150 + 97)/98 = 2. Right to left, it counts back from the far end of all the words.
     */
    protected int calculateCharacterDisplayFirstWordIndex(int charDispColWidth) {
        int horzOffset = -this.horzOffset;
        int wordSpan = (numCharsPerWordCol + ContentView.CHAR_DISP_COL_GAP) * charWidth;
        return leftToRight ? (horzOffset + wordSpan - 1)/wordSpan :
                             (getNumWordsPerLine()*wordSpan - ContentView.CHAR_DISP_COL_GAP*charWidth - (horzOffset + charDispColWidth) + wordSpan - 1)/wordSpan;
    }

    /**
     * valueRegionWidth is the width of the value region; the character width is the field
     * charWidth.
     */
    protected void paintCharacterDisplay(Graphics g, int valueRegionWidth) {
        Rectangle clip = g.getClipBounds();

        // calculate first value to print
        int firstIndex = calculateCharacterDisplayFirstWordIndex(valueRegionWidth);
        // gChars gets a clip that excludes the leading gap, while the highlight, header and
        // divider are drawn through g.
        Graphics gChars = g.create();

        // paint characters
        int horizontal, vertical, wordWidth, elemWidth;
        contentIter.reset();
        diffIter.reset();
        int wordsToShow = getNumWordsPerLine(); // number of words to show per line
        int itersPerWord = wordSize / memElemSize; // number of mem elems per word
        // Draws only as many words as fit in the column, capped at the line's last word.
        int lastWordIndex = Math.min(wordsToShow-1, firstIndex + numVisibleCharWordsPerLine-1);
        if (leftToRight) {
            horizontal = clip.x + CHAR_DISP_COL_GAP*this.charWidth;
            wordWidth = (numCharsPerCharCol + CHAR_DISP_COL_GAP)*this.charWidth;
            elemWidth = (memElemSize + ELEM_COL_GAP)*this.charWidth;
            gChars.setClip(horizontal, clip.y, clip.x + clip.width - horizontal, clip.height);
        }
        else {
            horizontal = clip.x + clip.width - CHAR_DISP_COL_GAP*this.charWidth;
            wordWidth = -(numCharsPerCharCol + CHAR_DISP_COL_GAP)*this.charWidth;
            elemWidth = -(memElemSize + ELEM_COL_GAP)*this.charWidth;
            gChars.setClip(clip.x, clip.y, horizontal - clip.x, clip.height);
        }

        // paint value highlight, if it lies within our current range
        vertical = charHeight;
        BigInteger highlightAddress = memoryView.getHighlightedAddress(memElemSize);
        if (highlightAddress != null && highlightAddress.compareTo(topAddress) >= 0) {
            BigInteger bytesPerLine = BigInteger.valueOf(wordsToShow*wordSize);
            int line = highlightAddress.subtract(topAddress).divide(bytesPerLine).intValue();
            if (line < numLinesToShow) {
                g.setColor(VALUE_HIGHLIGHT_COLOR);
                int lineOffset = highlightAddress.remainder(bytesPerLine).intValue();
                int wordOffset = lineOffset / wordSize;
                if (wordOffset >= firstIndex && wordOffset < firstIndex + wordsToShow) {
                    int horizontalStartEdge, horizontalEndEdge;
                    horizontalStartEdge = horizontal + (wordOffset-firstIndex)*wordWidth + (lineOffset%wordSize)/memElemSize*elemWidth;
                    horizontalEndEdge = horizontalStartEdge + elemWidth + (elemWidth<0?ELEM_COL_GAP:-ELEM_COL_GAP)*this.charWidth;
                    g.fillRect(Math.min(horizontalStartEdge, horizontalEndEdge),
                               vertical + line*charHeight, Math.abs(horizontalEndEdge - horizontalStartEdge), charHeight);
                }
            }
        }

        // Advancing to firstIndex lines the iterators up with the first word shown.
        contentIter.advance(firstIndex*itersPerWord);
        diffIter.advance(firstIndex*itersPerWord);

        // paint value column
        vertical = charHeight;
        for (int line = 0; line < numLinesToShow && contentIter.hasNext(); line++) {
            // print value line
            int horizon = horizontal;
            for (int word = firstIndex; word <= lastWordIndex; word++) {
                int horIter = horizon;
                for (int elem = 0; elem < itersPerWord; elem++) {
                    // Each element becomes memElemSize characters, one per byte.
                    String text = convertToCharacters(contentIter.nextValue(), memElemSize);
                    int textStart;
                    if (leftToRight) {
                        textStart = horIter;
                    }
                    else {
                        textStart = horIter - text.length() * this.charWidth;
                    }

                    // set text color if changed
                    gChars.setColor(diffIter.nextDiff() ? DIFF_VALUE_COLOR : VALUE_COLOR);

                    gChars.drawString(text, textStart, vertical + charAscent);
                    
                    horIter += elemWidth;
                }

                horizon += wordWidth;
            }
            // Skips the words outside the shown range so the next line starts at firstIndex again.
            int itersToSkip = (wordsToShow - (lastWordIndex-firstIndex+1))*itersPerWord;
            contentIter.advance(itersToSkip);
            diffIter.advance(itersToSkip);

            vertical += charHeight;
        }

        // draw top line
        g.setColor(HEADER_COLOR);
        g.drawLine(clip.x, charHeight - 1, clip.x + clip.width, charHeight - 1);

        // print top line
        String text = "+0x" + Util.intToHex(firstIndex * this.wordSize, 0);
        if (leftToRight) {
            g.drawString(text, clip.x + CHAR_DISP_COL_GAP * this.charWidth, charAscent);
        }
        else {
            g.drawString(text, clip.x + clip.width - (CHAR_DISP_COL_GAP + text.length()) * this.charWidth, charAscent);
        }

        // draw dividing line
        int horizon = leftToRight ? clip.x + ContentView.CHAR_DISP_COL_GAP * this.charWidth/2 :
                                    clip.x + clip.width - ContentView.CHAR_DISP_COL_GAP * this.charWidth/2;
        g.setColor(CHAR_DISP_LINE_COLOR);
        g.drawLine(horizon, 0, horizon, getSize().height);
    }

    /**
     * Counts the whole word columns that fit after the address column. Adding one gap to the
     * available characters allows for the last column needing no trailing gap. For example, 609
     * pixels / 7 = 87 characters, and (87 + 3)/(11 + 3) = 6 words. With the character column
     * shown, each word also costs its character column and gap. The result is never less than 1.
     */
    protected int calculateNumWordsPerLineToShow() {
        int horizontalText = getSize().width - numAddressChars * charWidth;
        int wordsShown;
        if (!showEquivChars) {
            wordsShown = (horizontalText/charWidth + WORD_COL_GAP)/(numCharsPerWordCol+WORD_COL_GAP);
        }
        else {
            wordsShown = ((horizontalText/charWidth + WORD_COL_GAP + CHAR_DISP_COL_GAP - CHAR_DISP_COL_GAP) /
                          (numCharsPerWordCol + numCharsPerCharCol + WORD_COL_GAP + CHAR_DISP_COL_GAP));
        }
        return Math.max(1, wordsShown);
    }

    /**
     * Subtracts the pixels reserved for one character column per width-derived word from the text
     * width. It then counts value word columns in what remains, capped at the word count in use.
     */
    protected int calculateNumCharWordsPerLineToShow() {
        int visibleWords = 0;
        int horizontalText = getSize().width - numAddressChars * charWidth;
        visibleWords = ((horizontalText - (numWordsPerLine*(numCharsPerCharCol+CHAR_DISP_COL_GAP)-WORD_COL_GAP+WORD_COL_GAP)*charWidth)/charWidth + WORD_COL_GAP)/(numCharsPerWordCol+WORD_COL_GAP);
        return Math.min(getNumWordsPerLine(), visibleWords);
    }

    /**
     * Must run after the format, element size and character flag are stored, because every width
     * here derives from them. The column widths are computed before the word counts, which depend
     * on them.
     */
    protected void calculateRenderingParameters() {
        // number of characters per mem elem
        this.numCharsPerMemElem = (int)Math.ceil(Math.log(BigInteger.ONE.shiftLeft(memElemSize*8).subtract(BigInteger.ONE).doubleValue()) / Math.log(numberFormat.getRadix()));
        if (numberFormat.isSigned()) {
            this.numCharsPerMemElem++;
        }

        // number of characters per word col
        this.numCharsPerWordCol = (wordSize/memElemSize)*(numCharsPerMemElem+ContentView.ELEM_COL_GAP) - ContentView.ELEM_COL_GAP;

        // number of characters per char col
        this.numCharsPerCharCol = (wordSize/memElemSize - 1)*ContentView.ELEM_COL_GAP + wordSize;

        // The character-column count reads numWordsPerLine, so it is computed second.
        this.numWordsPerLine = calculateNumWordsPerLineToShow();
        this.numVisibleCharWordsPerLine = calculateNumCharWordsPerLineToShow();

        // calculate render width
        int wordsPerLine = getNumWordsPerLine();
        int memWordSize = Globals.gArch.getMemoryWordSize();
        // The local word width works out to n*c + n - 1 for n elements of c characters, the same
        // as the field computed above.
        int numCharsPerWordValue = memWordSize / memElemSize * numCharsPerMemElem;
        int numCharsPerWordCol = memWordSize / memElemSize - 1 + numCharsPerWordValue;
        if (!showEquivChars) {
            // Address column plus word columns, without the last trailing gap. With the character
            // column shown, its visible words and their gaps are added as well.
            this.renderWidth = (numAddressChars + wordsPerLine*(numCharsPerWordCol + ContentView.WORD_COL_GAP) - ContentView.WORD_COL_GAP) * charWidth;
        }
        else {
            this.renderWidth = (numAddressChars + wordsPerLine*(numCharsPerWordCol + ContentView.WORD_COL_GAP) +
                                numVisibleCharWordsPerLine*(numCharsPerCharCol + ContentView.CHAR_DISP_COL_GAP) -
                                ContentView.WORD_COL_GAP - ContentView.CHAR_DISP_COL_GAP + ContentView.CHAR_DISP_COL_GAP) * charWidth;
        }
    }

    /**
     * Produces exactly size characters, one per byte in big-endian order, from the value's
     * two's-complement bytes. A shorter array is padded on the left with 0x00, or 0xFF for a
     * negative value; a longer one loses its leading bytes, so 0xFF at size 1 keeps FF from 00 FF.
     * Each byte is sign-extended, so bytes from 0x80 up become U+FF80 to U+FFFF.
     */
    public static String convertToCharacters(BigInteger bigValue, int size) {
        byte[] byteArray = bigValue.toByteArray();
        byte expand = byteArray.length > 0 && (byteArray[0] & 0x80) != 0 ? (byte)0xff : 0;
        StringBuffer buffer = new StringBuffer(size);
        for (int i = 0; i < size; i++) {
            int aIndex = i - (size - byteArray.length);
            byte b = aIndex >= 0 ? byteArray[aIndex] : expand;
            buffer.append((char)b);
        }
        return buffer.toString();
    }

    /**
     * Each char is cut to its low byte, which undoes the sign extension from convertToCharacters.
     * The leading zero byte keeps the result non-negative. For example, "AB" gives the bytes 00 41
     * 42, which is 0x4142, and an empty string gives zero.
     */
    public static BigInteger convertFromCharacters(String text) {
        byte[] byteArray = new byte[text.length() + 1]; // convert to positive number
        byteArray[0] = 0;
        for (int i = 0; i < text.length(); i++) {
            byteArray[i+1] = (byte)text.charAt(i);
        }
        return new BigInteger(byteArray);
    }

    /**
     * A null layout lets setBounds alone place the edit field. The fixed-width arithmetic
     * throughout the class depends on the Monospaced font set here.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        setLayout(null);
        setBackground(new Color(255, 255, 255));
        setFont(new Font("Monospaced", 0, 12));
    }//GEN-END:initComponents
    /**
     * One instance is reused for every edit. It commits on Enter or focus loss and cancels on
     * Escape, passing the outer view's editingAddress and editingValue to the EditingNotification.
     */
    protected class EditingTextField extends NumericalTextField implements FocusListener, KeyListener {
        /**
         * Set by Enter and Escape, so that the next focus loss is ignored once instead of
         * committing a second time.
         */
        protected boolean discardNextFocusLost;

        public EditingTextField() {
            super(0, false);
            addFocusListener(this);
            addKeyListener(this);
        }

        public void setCharacterMode() {
            setDocument(new PlainDocument());
        }

        // <editor-fold defaultstate="collapsed" desc="FocusListener">
        public void focusGained(FocusEvent e) {
        }

        /**
         * Commits only while an edit is active, because stopEditing clears editingAddress.
         */
        public void focusLost(FocusEvent e) {
            if (discardNextFocusLost) {
                discardNextFocusLost = false;
                return;
            }

            if (editingAddress != null) {
                commitEdit();
            }
        }
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="KeyListener">
        public void keyPressed(KeyEvent e) {
            switch (e.getKeyCode()) {
                // consume() marks the event as handled so the text component does not act on it
                // further.
                case KeyEvent.VK_ENTER:
                    discardNextFocusLost = true;
                    commitEdit();
                    e.consume();
                    break;

                case KeyEvent.VK_ESCAPE:
                    discardNextFocusLost = true;
                    cancelEdit();
                    e.consume();
                    break;
            }
        }

        public void keyReleased(KeyEvent e) {
        }

        public void keyTyped(KeyEvent e) {
        }
        // </editor-fold>

        protected void commitEdit() {
            if (editNotify.editingComplete(editingAddress, getText(), editingValue)) {
                // if edit permitted, stop editing
                stopEditing();
            }
            else {
                // edit denied - select all text and try again
                SwingUtilities.invokeLater(new Runnable() { public void run() {
                    requestFocusInWindow();
                    selectAll();
                } });
            }
        }

        /**
         * Cancelling also needs the notification's approval. If it refuses, the field stays open
         * and its text is selected again.
         */
        protected void cancelEdit() {
            if (editNotify.editingCancelled(editingAddress, editingValue)) {
                // if edit permitted, stop editing
                stopEditing();
            }
            else {
                // edit denied - select all text and try again
                SwingUtilities.invokeLater(new Runnable() { public void run() {
                    requestFocusInWindow();
                    selectAll();
                } });
            }
        }
    }

    /**
     * Held by setRenderParameters and tried by paint; getRenderLock also hands it out to other
     * code.
     */
    protected Lock renderLock;
    protected final MemoryView memoryView;
    /**
     * Panel size when the parameters were last set. paint draws nothing while the current size
     * differs.
     */
    protected Dimension renderDimensions;
    /**
     * Address of the first byte on the first grid line. The edit methods and
     * ensureAddressIsVisible both move it.
     */
    protected BigInteger topAddress;
    protected int renderWidth;

    // <editor-fold defaultstate="collapsed" desc="Render Parameters">
    protected int memElemSize;

    /**
     * Widths in characters: the digits of one element, one word of elements with gaps, and one
     * word in the character column.
     */
    protected int numCharsPerMemElem;
    protected int numCharsPerWordCol;
    protected int numCharsPerCharCol;

    /**
     * Word count derived from the panel width. It is used only while userNumWordsPerLine holds the
     * automatic marker.
     */
    protected int numWordsPerLine;
    /**
     * Number of words the character column shows at once.
     */
    protected int numVisibleCharWordsPerLine;
    protected int userNumWordsPerLine;

    protected NumberFormat numberFormat;
    protected boolean showEquivChars;
    protected int numLinesToShow; // maximum number of lines to show - visible plus partially visible
    /**
     * Lines that lie fully inside the panel below the header. ensureAddressIsVisible keeps the
     * target address within these.
     */
    protected int numCompleteLinesToShow;

    /**
     * Pixel scroll of the grid, applied through translate in paint; a negative value shifts the
     * content left.
     */
    protected int horzOffset;
    protected boolean leftToRight;
    protected Memory.ContentIterator contentIter;
    protected Memory.DiffIterator diffIter;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Editing Parameters">
    protected BigInteger editingAddress;
    /**
     * True for a value-grid edit and false for a character edit; it is passed to the notification.
     */
    protected boolean editingValue;
    protected EditingTextField editingTextField;
    protected EditingNotification editNotify;

    protected final int charWidth;
    protected final int charHeight;
    protected final int charAscent;
    protected final int numAddressChars;
    protected final int wordSize;
    // </editor-fold>

    protected static final String UPDATING_CONTENT = "Updating...";
    /**
     * Marker meaning the words per line follow the panel width.
     */
    protected static final int AUTO_NUM_WORDS_PER_LINE = -1;
}
