package monitor.ui.view.terminal;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;

/**
 * Extension to the styled document to perform
 * additional operations for the terminal.
 */
class TerminalDocument extends DefaultStyledDocument {

    /**
     * Constructor
     */
    public TerminalDocument() {
        super();
    }

    /**
     * Used for replacing character. A line break at the offset is kept
     * and the character is inserted before it instead.
     *
     * @param offset the offset into the document.
     * @param ch the character to write.
     *
     * @return the character that was previously in the document
     * at offset <code>offset</code> or 0x00 if previously there
     * was no character.
     *
     * @throws BadLocationException thrown when requested offset is out of bounds.
     */
    char replaceCharAt(int offset, char ch) throws BadLocationException {

        int replaceLength = 0;
        char replacedChar = 0x00;

        // At or past the end there is nothing to replace, so the character is appended by
        // insertion.
        if (offset < getLength()) {
            replacedChar = getText(offset, 1).charAt(0);

            // A newline is never overwritten; the character goes in before it, so the line
            // structure stays intact.
            if (replacedChar != '\n') {
                replaceLength = 1;
            } else {
                // A newline counts as no character, so the caller gets 0x00 just as it does at the
                // end of the document.
                replacedChar = 0x00;
            }
        }

        if (replaceLength > 0) {
            // Passing no attributes leaves styling to the document's default handling.
            super.replace(offset, replaceLength, String.valueOf(ch), null);
        } else {
            super.insertString(offset, String.valueOf(ch), null);
        }

        return replacedChar;
    }

}
