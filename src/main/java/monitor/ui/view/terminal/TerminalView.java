/*
 * Shows a debugger session's terminal in a Swing text pane and sends the user's keystrokes back to
 * that terminal. Characters and parsed control commands arrive through onTerminalChar and
 * onTerminalCommand. These edit a TerminalDocument, while a Vector of LineInfo records, one per
 * row, tracks each row's document offset, its length and how much of it was really written rather
 * than padded with spaces. Edits go through moveCaretTo, ensureLineHasMinCols and
 * updateLinesBeginPos, which keep cursorRow/cursorCol, the caret dot and the row offsets in step.
 * Session callbacks clear the view, attach it to the session's terminal and allow input only while
 * a terminal exists; the key listeners then forward typed characters and arrow-key escape
 * sequences.
 */
package monitor.ui.view.terminal;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.plaf.basic.BasicTextUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.event.TerminalListener;
import monitor.architecture.generic.debugger.terminal.Command;
import monitor.architecture.generic.debugger.terminal.Terminal;
import monitor.architecture.generic.event.SessionListener;
import monitor.ui.components.TextPane;

import org.jdesktop.layout.GroupLayout;

public class TerminalView extends JPanel implements TerminalListener, SessionListener, KeyListener, FocusListener {

    /**
     * The document shown by terminalText; rows in it are separated by single '\n' characters,
     * which lineInfo offsets rely on.
     */
    protected TerminalDocument doc;
    /**
     * Caret installed on terminalText; it ignores mouse clicks, so the visible cursor only moves
     * when this class sets its dot.
     */
    protected Caret nullCaret;
    /**
     * One entry per terminal row, never empty. Row i+1 begins at row i's begin offset plus its
     * length plus 1 for the newline between them.
     */
    protected Vector<LineInfo> lineInfo;
    /**
     * Zero-based cursor row and column; moveCaretTo clamps both to 0 or more and creates rows or
     * padding as needed.
     */
    protected int cursorRow;
    protected int cursorCol;
    /**
     * Position stored by SAVE_CURSOR_POS and restored by UNSAVE_CURSOR_POS; both start at 0,0 and
     * are not reset by clear().
     */
    protected int savedCursorRow;
    protected int savedCursorCol;
    /**
     * When true, typed characters are also drawn locally through onTerminalChar; it follows the
     * "Echo input" menu item.
     */
    protected boolean echoInput;
    /**
     * True only between a session start and end whose debugger has a terminal; the key handlers
     * swallow all keys while it is false.
     */
    protected boolean allowInput;
    /**
     * Maps arrow key codes to the ANSI cursor sequences sent to the terminal; it is filled by the
     * static block at the end of the class.
     */
    protected static final HashMap<Integer, String> KEY_ESCAPE_SEQS = new HashMap<Integer, String>();
    JMenuItem mnuOpt_Clear;
    JMenuItem mnuOpt_CopyAll;
    JCheckBoxMenuItem mnuOpt_EchoInput;
    JCheckBoxMenuItem mnuOpt_LineWrap;
    JSeparator mnuOpt_Sep1;
    JSeparator mnuOpt_Sep2;
    JPopupMenu mnuPopup;

    /** Creates new form TerminalView */
    public TerminalView() {
        // Must run first because it creates terminalText, scrollPane and the menu items used
        // below.
        initComponents();
        this.scrollPane.getViewport().setBackground(this.getBackground());
        this.terminalText.setLineWrap(true);
        // Line wrap and echo are set on both the pane and their check boxes so the menu starts in
        // agreement with the real state.
        this.mnuOpt_LineWrap.setSelected(true);
        this.echoInput = false;
        this.mnuOpt_EchoInput.setSelected(false);
        this.nullCaret = new TerminalCaret();
        // The new caret copies the default caret's blink rate before the default caret is
        // replaced.
        this.nullCaret.setBlinkRate(this.terminalText.getCaret().getBlinkRate());
        this.doc = new TerminalDocument();
        this.terminalText.setDocument(this.doc);
        this.terminalText.setCaret(this.nullCaret);
        this.cursorRow = 0;
        this.cursorCol = 0;
        this.lineInfo = new Vector<LineInfo>();
        // Row 0 starts at offset 0 in the empty document; every later lookup assumes this first
        // row exists.
        this.lineInfo.add(new LineInfo(0));
        this.terminalText.addKeyListener(this);
        this.addFocusListener(this);
        Globals.gArch.addSessionListener(this);
        this.allowInput = false;
    }

    @Override
    public void focusGained(FocusEvent e) {
        // Forwards focus given to the panel to the text pane, whose key listener does the input
        // handling.
        terminalText.requestFocusInWindow();
    }

    @Override
    public void focusLost(FocusEvent e) {
    }

    @Override
    public void onSessionPreStart(Architecture arch) {
        clear();
    }

    @Override
    public void onSessionStart(Architecture arch) {
        // Only a debugger that exposes a terminal gets this view as a listener; otherwise input
        // stays disabled.
        Terminal term = arch.getDebugger().getTerminal();
        if (term != null) {
            term.addTerminalListener(this);
            this.allowInput = true;
        }
    }

    @Override
    public void onSessionPreEnd(Architecture arch) {
    }

    @Override
    public void onSessionEnd(Architecture arch) {
        // Detaches from the terminal and blocks input; a session without a terminal was never
        // attached.
        Terminal term = arch.getDebugger().getTerminal();
        if (term != null) {
            term.removeTerminalListener(this);
            this.allowInput = false;
        }
    }

    @Override
    public void onSessionClear(Architecture arch) {
        clear();
    }

    @Override
    public void onTerminalChar(Terminal terminal, char chr) {
        // Re-applies the stored cursor before editing, so the caret dot and any needed space
        // padding match cursorRow/cursorCol even if something else moved the dot.
        moveCaretTo(cursorRow, cursorCol);
        // Backspace inside a row removes the character left of the cursor; at column 0 it joins
        // the row onto the previous one.
        if (chr == 8) { // BS
            if (cursorCol > 0) {
                // This updates cursorCol, so the remove below deletes the character now under the
                // cursor. Example: "abc" with the cursor at 3 becomes "ab" with the cursor at 2.
                moveCaretTo(cursorRow, cursorCol - 1);
                LineInfo info = this.lineInfo.get(cursorRow);
                info.changeLength(-1);
                // realLength drops only when the removed character was within the really written
                // text, not in trailing padding.
                if (this.cursorCol < info.getRealLength()) {
                    info.changeRealLength(-1);
                }
                updateLinesBeginPos(cursorRow);
                try {
                    this.doc.remove(info.getBeginPos() + this.cursorCol, 1);
                } catch (BadLocationException ex) {
                    Logger.error("ERROR: onTerminalChar - backspace character (" + ex + ")");
                }
            } else if (cursorRow > 0) { // join with previous line
                LineInfo prev_info = this.lineInfo.get(cursorRow - 1);
                LineInfo cur_info = this.lineInfo.get(cursorRow);
                try {
                    // Removes the newline that separates the previous row from this one; beginPos
                    // - 1 is that newline's offset.
                    this.doc.remove(cur_info.getBeginPos() - 1, 1);
                    this.lineInfo.removeElementAt(cursorRow);
                    // Trims the previous row's trailing padding so the joined text follows its
                    // written characters directly.
                    while (prev_info.getLength() > prev_info.getRealLength()) {
                        doc.remove(prev_info.getBeginPos() + prev_info.getLength() - 1, 1);
                        prev_info.changeLength(-1);
                    }
                    // This sets cursorRow to the previous row, so the updateLinesBeginPos call
                    // below recomputes offsets after the merged row.
                    moveCaretTo(cursorRow - 1, prev_info.getLength());
                    prev_info.changeLength(cur_info.getLength());
                    prev_info.changeRealLength(cur_info.getRealLength());
                    updateLinesBeginPos(cursorRow);
                } catch (BadLocationException ex) {
                    Logger.error("ERROR: onTerminalChar - backspace newline (" + ex + ")");
                }
            }
        } else if (chr == 127) { // DEL
            LineInfo info = this.lineInfo.get(cursorRow);
            if (this.cursorCol < info.getRealLength()) {
                try {
                    this.doc.remove(info.getBeginPos() + this.cursorCol, 1);
                    info.changeLength(-1);
                    info.changeRealLength(-1);
                    updateLinesBeginPos(cursorRow);
                } catch (BadLocationException ex) {
                    Logger.error("ERROR: onTerminalChar - delete key (" + ex + ")");
                }
            } else if (cursorRow < this.lineInfo.size() - 1) {
                LineInfo next_info = this.lineInfo.get(cursorRow + 1);
                try {
                    // Treats everything from the cursor on as padding, so the loop trims the row
                    // to cursorCol before the join.
                    info.setRealLength(cursorCol);
                    while (info.getLength() > info.getRealLength()) {
                        doc.remove(info.getBeginPos() + info.getLength() - 1, 1);
                        info.changeLength(-1);
                    }
                    // After trimming, next_info's offset is stale, but beginPos - 1 still points
                    // at the separating newline because only this row's text before it shrank.
                    this.doc.remove(next_info.getBeginPos() - 1, 1);
                    this.lineInfo.removeElementAt(cursorRow + 1);
                    info.changeLength(next_info.getLength());
                    info.changeRealLength(next_info.getRealLength());
                    updateLinesBeginPos(cursorRow);
                } catch (BadLocationException ex) {
                    Logger.error("ERROR: onTerminalChar - delete key (" + ex + ")");
                }
            }
        } else if (chr == '\n') { // LF
            // Moves to column 0 of the next row and creates it if it does not exist yet; CR is
            // ignored, so LF alone both advances and returns to column 0.
            moveCaretTo(cursorRow + 1, 0);
        } else if (chr == '\r') { // CR
            //do nothing...
        } else {
            try {
                int caret_pos = this.lineInfo.get(cursorRow).getBeginPos() + cursorCol;
                // A returned 0 is treated as a character added to the row rather than an
                // overwritten one, so only that case grows the row's lengths.
                char oldChar = doc.replaceCharAt(caret_pos, chr);
                this.nullCaret.setDot(caret_pos + 1);
                this.terminalText.repaint();
                if (oldChar == 0) {
                    LineInfo info = this.lineInfo.get(cursorRow);
                    info.changeLength(1);
                    // The written length reaches at least the cursor column. Example: a row padded
                    // to 5 spaces (length 5, real 0) plus a char typed at column 5 gives length 6
                    // and real max(1, 6) = 6.
                    info.setRealLength(Math.max(info.getRealLength() + 1, cursorCol + 1));
                    updateLinesBeginPos(cursorRow);
                }
                cursorCol++;
            } catch (BadLocationException ex) {
                Logger.error("ERROR: onTerminalChar - character replacement (" + ex + ")");
            }
        }
    }

    @Override
    public void onTerminalCommand(Terminal terminal, Command cmd) {
        String[] params = cmd.getParams();

        try {
            int a, b;
            switch (cmd.getType()) {
                case ERASE_SCREEN:
                    // Empties the document and restarts with a single row at offset 0; the saved
                    // cursor position is kept.
                    this.doc.remove(0, this.doc.getLength());
                    this.nullCaret.setDot(0);
                    this.lineInfo.clear();
                    this.lineInfo.add(new LineInfo(0));
                    this.cursorRow = 0;
                    this.cursorCol = 0;
                    break;

                case ENABLE_LINE_WRAP:
                    this.terminalText.setLineWrap(true);
                    break;

                case DISABLE_LINE_WRAP:
                    this.terminalText.setLineWrap(false);
                    break;

                case CURSOR_UP:
                    // The count defaults to 1 when no parameter or an empty one is given. A
                    // non-numeric count logs an error and leaves the cursor where it is, and
                    // moveCaretTo clamps a count past the top row to row 0.
                    if (cursorRow > 0) {
                        a = 1;
                        if ((params.length > 0) && (params[0].length() > 0)) {
                            try {
                                a = Integer.parseInt(params[0]);
                            } catch (NumberFormatException nfe) {
                                Logger.error("ERROR: Terminal: received invalid Cursor Up command.");
                                break;
                            }
                        }
                        moveCaretTo(cursorRow - a, cursorCol);
                    }
                    break;

                case CURSOR_DOWN:
                    a = 1;
                    if ((params.length > 0) && (params[0].length() > 0)) {
                        try {
                            a = Integer.parseInt(params[0]);
                        } catch (NumberFormatException nfe) {
                            Logger.error("ERROR: Terminal: received invalid Cursor Down command.");
                            break;
                        }
                    }
                    // No lower bound is checked, so moving down past the last row appends empty
                    // rows through moveCaretTo.
                    moveCaretTo(cursorRow + a, cursorCol);
                    break;

                case CURSOR_LEFT:
                    if (cursorCol > 0) {
                        a = 1;
                        if ((params.length > 0) && (params[0].length() > 0)) {
                            try {
                                a = Integer.parseInt(params[0]);
                            } catch (NumberFormatException nfe) {
                                Logger.error("ERROR: Terminal: received invalid Cursor Left command.");
                                break;
                            }
                        }
                        // A count larger than the column is clamped by moveCaretTo to column 0.
                        moveCaretTo(cursorRow, cursorCol - a);
                    }
                    break;

                case CURSOR_RIGHT:
                    a = 1;
                    if ((params.length > 0) && (params[0].length() > 0)) {
                        try {
                            a = Integer.parseInt(params[0]);
                        } catch (NumberFormatException nfe) {
                            Logger.error("ERROR: Terminal: received invalid Cursor Right command.");
                            break;
                        }
                    }
                    // Moving past the end of the row pads it with spaces up to the new column.
                    moveCaretTo(cursorRow, cursorCol + a);
                    break;

                case CURSOR_POSITION:
                    try {
                        // Both parameters go to moveCaretTo unchanged, so they are taken as
                        // zero-based row and column.
                        moveCaretTo(
                                Integer.parseInt(cmd.getParam(0)),
                                Integer.parseInt(cmd.getParam(1)));
                    } catch (NumberFormatException nfe) {
                        Logger.error("ERROR: Terminal: received invalid Cursor Position command.");
                    }
                    break;

                case CURSOR_HOME:
                    // With no parameters the cursor goes to row 0, column 0.
                    a = b = 0;
                    if (cmd.getParams().length > 0) {
                        try {
                            a = Integer.parseInt(cmd.getParam(0));
                            b = Integer.parseInt(cmd.getParam(1));
                        } catch (NumberFormatException nfe) {
                            Logger.error("ERROR: Terminal: received invalid Cursor Home command.");
                            break;
                        }
                    }
                    moveCaretTo(a, b);
                    break;

                case SAVE_CURSOR_POS:
                    this.savedCursorRow = this.cursorRow;
                    this.savedCursorCol = this.cursorCol;
                    break;

                case UNSAVE_CURSOR_POS:
                    moveCaretTo(this.savedCursorRow, this.savedCursorCol);
                    break;

                case ERASE_TO_LINE_END:
                    LineInfo info = this.lineInfo.get(cursorRow);
                    // Removes from the cursor to the row end. Example: length 8 with the cursor at
                    // 3 removes 5 chars, leaving length 3 and the written length capped at 3.
                    int range = info.getLength() - cursorCol;
                    this.doc.replace(
                            info.getBeginPos() + this.cursorCol,
                            range,
                            "",
                            null);
                    info.setLength(cursorCol);
                    info.setRealLength(Math.min(info.getRealLength(), cursorCol));
                    updateLinesBeginPos(cursorRow);
                    break;

                case ERASE_TO_LINE_START:
                    info = this.lineInfo.get(cursorRow);
                    // Overwrites the first cursorCol characters with the same number of spaces, so
                    // the row length and later offsets stay unchanged.
                    StringBuilder spaces = new StringBuilder(this.cursorCol);
                    for (int i = 0; i < this.cursorCol; i++) {
                        spaces.append(' ');
                    }
                    this.doc.replace(
                            info.getBeginPos(),
                            this.cursorCol,
                            spaces.toString(),
                            null);
                    break;

                case ERASE_LINE:
                    info = this.lineInfo.get(cursorRow);
                    // The whole row is replaced by cursorCol spaces, which keeps the cursor column
                    // inside the row; realLength 0 marks them all as padding.
                    spaces = new StringBuilder(this.cursorCol);
                    for (int i = 0; i < this.cursorCol; i++) {
                        spaces.append(' ');
                    }
                    this.doc.replace(
                            info.getBeginPos(),
                            info.getLength(),
                            spaces.toString(),
                            null);
                    info.setLength(cursorCol);
                    info.setRealLength(0);
                    updateLinesBeginPos(cursorRow);
                    moveCaretTo(cursorRow, cursorCol);
                    break;

                case ERASE_TO_SCREEN_BOTTOM:
                    // Replaces everything from this row's start to the document end; the later
                    // rows are dropped, so no offsets need updating.
                    info = this.lineInfo.get(cursorRow);
                    spaces = new StringBuilder(this.cursorCol);
                    for (int i = 0; i < this.cursorCol; i++) {
                        spaces.append(' ');
                    }
                    this.doc.replace(
                            info.getBeginPos(),
                            this.doc.getLength() - info.getBeginPos(),
                            spaces.toString(),
                            null);
                    info.setLength(cursorCol);
                    info.setRealLength(0);
                    while (this.lineInfo.size() > this.cursorRow + 1) {
                        this.lineInfo.remove(this.cursorRow + 1);
                    }
                    moveCaretTo(cursorRow, cursorCol);
                    break;

                case ERASE_TO_SCREEN_TOP:
                    info = this.lineInfo.get(cursorRow);
                    // Builds cursorRow newlines plus cursorCol spaces to replace all text up to
                    // the end of this row. Example: row 2, column 3 gives "\n\n   ", leaving two
                    // empty rows and three spaces.
                    spaces = new StringBuilder(this.cursorRow + this.cursorCol);
                    for (int i = 0; i < this.cursorRow; i++) {
                        spaces.append('\n');
                        this.lineInfo.get(i).setLength(0);
                    }
                    for (int i = 0; i < this.cursorCol; i++) {
                        spaces.append(' ');
                    }
                    this.doc.replace(
                            0,
                            info.getBeginPos() + info.getLength(),
                            spaces.toString(),
                            null);
                    info.setLength(cursorCol);
                    info.setRealLength(0);
                    // Every row from 0 on has a new offset, so they are all recomputed starting
                    // from row 0.
                    updateLinesBeginPos(0);
                    moveCaretTo(cursorRow, cursorCol);
                    break;

                case QUERY_CURSOR_POSITION:
                    // Replies in the ANSI cursor-report form ESC [ row ; col R, using the
                    // zero-based values held here.
                    StringBuilder seq = new StringBuilder();
                    seq.append("\033[");
                    seq.append(this.cursorRow);
                    seq.append(';');
                    seq.append(this.cursorCol);
                    seq.append('R');
                    terminal.sendText(seq.toString());
                    break;
            }
        } catch (BadLocationException ex) {
            Logger.error("ERROR: onTerminalCommand - BadLocationException (" + ex + ")");
        }
    }

    public void keyPressed(KeyEvent event) {
        // While no terminal is attached, every key is swallowed so the text pane cannot be edited.
        if (!this.allowInput) {
            event.consume();
            return;
        }
        int key = event.getKeyCode();
        String seq = KEY_ESCAPE_SEQS.get(key);
        if (seq != null) {
            // Arrow keys send their escape sequence to the terminal and are consumed so the pane's
            // caret does not move.
            Globals.gArch.getDebugger().getTerminal().sendText(seq);
            event.consume();
        } else {
            switch (key) {
                case KeyEvent.VK_ENTER:
                case KeyEvent.VK_BACK_SPACE:
                case KeyEvent.VK_TAB:
                case KeyEvent.VK_INSERT:// INSERT key
                case KeyEvent.VK_PAGE_UP:
                case KeyEvent.VK_PAGE_DOWN:
                case KeyEvent.VK_END:
                case KeyEvent.VK_HOME:
                case KeyEvent.VK_DELETE:
                    // Consuming these keys stops the text pane's own key bindings from editing the
                    // document or moving the caret.
                    event.consume();
            }
        }
    }

    public void keyTyped(KeyEvent event) {
        if (!this.allowInput) {
            event.consume();
            return;
        }
        char character = event.getKeyChar();
        // Each typed character, control characters included, is sent as a one-character string;
        // the terminal's echo, if any, comes back through onTerminalChar.
        Globals.gArch.getDebugger().getTerminal().sendText(String.valueOf(character));

        // if input echo is enabled, show the typed characters
        if (this.echoInput) {
            onTerminalChar(Globals.gArch.getDebugger().getTerminal(), character);
        }
        // Consumed so the text pane does not insert the character itself; only onTerminalChar
        // changes the document.
        event.consume();
    }

    public void keyReleased(KeyEvent event) {
        event.consume();
    }

    /**
     * Resets the screen to one empty row at offset 0; the text pane's document is doc, so
     * setText("") empties it too.
     */
    public void clear() {
        this.cursorRow = 0;
        this.cursorCol = 0;
        this.lineInfo = new Vector<LineInfo>();
        this.lineInfo.add(new LineInfo(0));
        this.terminalText.setText("");
    }

    /**
     * Clamps the target to 0 or more, appends rows and pads the target row as needed, then places
     * the caret dot and stores the new cursor.
     */
    private void moveCaretTo(int row, int col) {
        row = Math.max(0, row);
        col = Math.max(0, col);
        if (row >= this.lineInfo.size()) {
            // Each missing row is appended as '\n' at the document end and starts just after it.
            // Example: with 1 row and a target row of 3, three rows are added.
            int new_lines = row - this.lineInfo.size() + 1;
            for (int i = 0; i < new_lines; i++) {
                int pos = this.doc.getLength();
                try {
                    this.doc.insertString(pos, "\n", null);
                    this.lineInfo.add(new LineInfo(pos + 1));
                } catch (BadLocationException ex) {
                    Logger.error("ERROR: BadLocationException - moveCaretTo (" + ex + ")");
                }
            }
        }

        // Padding comes before the dot is set, so the computed offset always lies inside the row.
        ensureLineHasMinCols(row, col);
        int caret_pos = this.lineInfo.get(row).getBeginPos() + col;
        this.nullCaret.setDot(caret_pos);
        this.terminalText.repaint();
        this.cursorRow = row;
        this.cursorCol = col;
    }

    /**
     * Pads the row with spaces to at least col characters; the padding counts toward length but
     * not realLength. Example: length 2, col 5 inserts 3 spaces at the row end.
     */
    private void ensureLineHasMinCols(int row, int col) {
        LineInfo info = this.lineInfo.get(row);
        if (info.getLength() < col) {
            int range = col - info.getLength();
            StringBuilder spaces = new StringBuilder(range);
            for (int i = 0; i < range; i++) {
                spaces.append(' ');
            }
            try {
                this.doc.insertString(info.getBeginPos() + info.getLength(), spaces.toString(), null);
            } catch (BadLocationException ex) {
                Logger.error("ERROR: BadLocationException - ensureLineHasMinCols (" + ex + ")");
            }
            info.changeLength(range);
            updateLinesBeginPos(row);
        }
    }

    /**
     * Recomputes the begin offsets of every row after the given one from that row's offset and
     * length. Example: row 0 at offset 0 with length 3 puts row 1 at 4.
     */
    private void updateLinesBeginPos(int row) {
        LineInfo info = this.lineInfo.get(row);
        int pos = info.getBeginPos() + info.getLength() + 1;
        for (int i = row + 1; i < this.lineInfo.size(); i++) {
            info = this.lineInfo.get(i);
            info.setBeginPos(pos);
            pos += info.getLength() + 1;
        }
    }

    /**
     * Logs every row's offsets and lengths and the cursor, for debugging.
     */
    protected void _DBG_LINE_INFO() {
        Logger.debug("DBG_LINE_INFO:");
        for (LineInfo line : this.lineInfo) {
            Logger.debug("\t" + line.toString());
        }
        Logger.debug("row=" + cursorRow + ";col=" + cursorCol);
    }

    /**
     * Bookkeeping for one row: its document offset, its length without the newline, and
     * realLength, the part really written before any trailing padding.
     */
    protected static class LineInfo {

        private int beginPos;
        private int length;
        private int realLength;

        /**
         * realLength starts at 0 through the default int value.
         */
        public LineInfo(int beginPos) {
            this.beginPos = beginPos;
            this.length = 0;
        }

        public void setBeginPos(int pos) {
            this.beginPos = pos;
        }

        public int getBeginPos() {
            return this.beginPos;
        }

        public int getLength() {
            return this.length;
        }

        public void changeLength(int chars) {
            this.length += chars;
        }

        public void setLength(int len) {
            this.length = len;
        }

        public int getRealLength() {
            return this.realLength;
        }

        public void changeRealLength(int chars) {
            this.realLength += chars;
        }

        public void setRealLength(int len) {
            this.realLength = len;
        }

        @Override
        public String toString() {
            return "begin-offset=" + this.getBeginPos() + ";"
                    + "length=" + this.getLength() + ";"
                    + "real-length=" + this.getRealLength();
        }
    }

    /**
     * Caret whose positionCaret does nothing, so mouse clicks do not move the dot away from the
     * terminal cursor.
     */
    protected static class TerminalCaret extends BasicTextUI.BasicCaret {

        @Override
        protected void positionCaret(MouseEvent event) {
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        // Builds the popup menu with Line wrap, Echo input, Copy all and Clear items, attaches it
        // to both the scroll pane and the text pane, and lays the scroll pane out to fill the
        // panel.
        mnuPopup = new JPopupMenu();
        mnuOpt_LineWrap = new JCheckBoxMenuItem();
        mnuOpt_EchoInput = new JCheckBoxMenuItem();
        mnuOpt_Sep1 = new JSeparator();
        mnuOpt_CopyAll = new JMenuItem();
        mnuOpt_Sep2 = new JSeparator();
        mnuOpt_Clear = new JMenuItem();
        scrollPane = new JScrollPane();
        terminalText = new TextPane();

        mnuOpt_LineWrap.setMnemonic('W');
        mnuOpt_LineWrap.setText("Line wrap");
        mnuOpt_LineWrap.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                mnuOpt_LineWrapActionPerformed(evt);
            }
        });

        mnuPopup.add(mnuOpt_LineWrap);

        mnuOpt_EchoInput.setMnemonic('E');
        mnuOpt_EchoInput.setText("Echo input");
        mnuOpt_EchoInput.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                mnuOpt_EchoInputActionPerformed(evt);
            }
        });

        mnuPopup.add(mnuOpt_EchoInput);
        mnuPopup.add(mnuOpt_Sep1);

        mnuOpt_CopyAll.setMnemonic('a');
        mnuOpt_CopyAll.setText("Copy all");
        mnuOpt_CopyAll.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                mnuOpt_CopyAllActionPerformed(evt);
            }
        });

        mnuPopup.add(mnuOpt_CopyAll);
        mnuPopup.add(mnuOpt_Sep2);

        mnuOpt_Clear.setMnemonic('C');
        mnuOpt_Clear.setText("Clear");
        mnuOpt_Clear.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                mnuOpt_ClearActionPerformed(evt);
            }
        });

        mnuPopup.add(mnuOpt_Clear);

        setBackground(new Color(255, 255, 255));
        setFont(new Font("Monospaced", 0, 12));

        scrollPane.setComponentPopupMenu(mnuPopup);

        terminalText.setComponentPopupMenu(mnuPopup);
        terminalText.setFont(new Font("Monospaced", 0, 12));
        scrollPane.setViewportView(terminalText);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.LEADING).add(scrollPane, GroupLayout.DEFAULT_SIZE, 428, Short.MAX_VALUE));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.LEADING).add(scrollPane, GroupLayout.DEFAULT_SIZE, 262, Short.MAX_VALUE));
    }//GEN-END:initComponents

    private void mnuOpt_CopyAllActionPerformed(ActionEvent evt) {//GEN-FIRST:event_mnuOpt_CopyAllActionPerformed
        // selectAll moves the caret dot, so the terminal cursor is put back afterwards.
        this.terminalText.selectAll();
        this.terminalText.copy();
        moveCaretTo(this.cursorRow, this.cursorCol);
}//GEN-LAST:event_mnuOpt_CopyAllActionPerformed

    private void mnuOpt_EchoInputActionPerformed(ActionEvent evt) {//GEN-FIRST:event_mnuOpt_EchoInputActionPerformed
        // Copies the check box state into echoInput, which keyTyped reads.
        this.echoInput = this.mnuOpt_EchoInput.isSelected();
}//GEN-LAST:event_mnuOpt_EchoInputActionPerformed

    private void mnuOpt_ClearActionPerformed(ActionEvent evt) {//GEN-FIRST:event_mnuOpt_ClearActionPerformed
        // Clears only the local view; nothing is sent to the terminal.
        clear();
    }//GEN-LAST:event_mnuOpt_ClearActionPerformed

    private void mnuOpt_LineWrapActionPerformed(ActionEvent evt) {//GEN-FIRST:event_mnuOpt_LineWrapActionPerformed
        // Applies the check box state to the pane; ENABLE_LINE_WRAP and DISABLE_LINE_WRAP change
        // the pane without updating this check box.
        this.terminalText.setLineWrap(this.mnuOpt_LineWrap.isSelected());
}//GEN-LAST:event_mnuOpt_LineWrapActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    JScrollPane scrollPane;
    TextPane terminalText;
    // End of variables declaration//GEN-END:variables
    static {
        // Up, down, right and left send the ANSI cursor sequences ESC [ A, B, C and D.
        KEY_ESCAPE_SEQS.put(KeyEvent.VK_UP, "\033[A");
        KEY_ESCAPE_SEQS.put(KeyEvent.VK_DOWN, "\033[B");
        KEY_ESCAPE_SEQS.put(KeyEvent.VK_RIGHT, "\033[C");
        KEY_ESCAPE_SEQS.put(KeyEvent.VK_LEFT, "\033[D");
    }
}
