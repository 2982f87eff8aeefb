/*
 * A read-only console panel that appends text lines to a styled document and follows the newest
 * line only while the user is already scrolled to the end. addMessage can be called from any
 * thread because it posts the insert to the Swing event thread with invokeLater, where the scroll
 * position is checked, the colored line is appended, and, if needed, the layout is refreshed and
 * scrollToBottom queues a further scroll. Arrow and page keys typed in the text pane are turned
 * into viewport moves by scrollViewport, which clamps the view position to the content size. A
 * popup menu on the pane offers copying the selection, copying all text, and clearing.
 */
package monitor.ui.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import monitor.Logger;
import monitor.ui.components.TextPane;

import org.jdesktop.layout.GroupLayout;

/**
 * Console view type that shows text messages.
 */
public class MessageView extends JPanel implements KeyListener {
    /**
     * Cached by the constructor from the components that initComponents builds, so initComponents
     * must run first; both are read by the event-thread tasks that addMessage posts.
     */
    private JScrollBar vertScrollBar;
    private Document docMessages;
    JMenuItem mnuClear;
    JMenuItem mnuCopy;
    JMenuItem mnuCopyAll;
    JSeparator mnuSep;
    JPopupMenu popupMenu;
    JScrollPane scrollPane;
    TextPane txtMessages;

    /** Creates the message view. */
    public MessageView() {
        initComponents();

        vertScrollBar = scrollPane.getVerticalScrollBar();
        docMessages = txtMessages.getDocument();
        // With the panel as key listener, the pane's navigation keys go through keyPressed, which
        // moves the viewport directly instead of the caret.
        txtMessages.addKeyListener(this);
        // Giving the viewport the pane's background keeps any area below short content the same
        // color as the text area.
        scrollPane.getViewport().setBackground(txtMessages.getBackground());
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // Only events from the text pane are handled, and other keys pass through untouched; each
        // handled key is consumed so the pane's own key bindings do not act on it as well.
        if (e.getSource() == txtMessages) {
            switch (e.getKeyCode()) {
            case KeyEvent.VK_PAGE_UP:
                // Page keys move by the pane's block increment for the current viewport bounds,
                // and arrow keys by the smaller unit increment on the matching axis; the value is
                // negated for up and left.
                scrollViewport(0, -txtMessages.getScrollableBlockIncrement(scrollPane.getViewport().getBounds(), SwingConstants.VERTICAL, 0));
                e.consume();
                break;

            case KeyEvent.VK_PAGE_DOWN:
                scrollViewport(0, txtMessages.getScrollableBlockIncrement(scrollPane.getViewport().getBounds(), SwingConstants.VERTICAL, 0));
                e.consume();
                break;

            case KeyEvent.VK_RIGHT:
                scrollViewport(txtMessages.getScrollableUnitIncrement(scrollPane.getViewport().getBounds(), SwingConstants.HORIZONTAL, 0), 0);
                e.consume();
                break;

            case KeyEvent.VK_DOWN:
                scrollViewport(0, txtMessages.getScrollableUnitIncrement(scrollPane.getViewport().getBounds(), SwingConstants.VERTICAL, 0));
                e.consume();
                break;

            case KeyEvent.VK_LEFT:
                scrollViewport(-txtMessages.getScrollableUnitIncrement(scrollPane.getViewport().getBounds(), SwingConstants.HORIZONTAL, 0), 0);
                e.consume();
                break;

            case KeyEvent.VK_UP:
                scrollViewport(0, -txtMessages.getScrollableUnitIncrement(scrollPane.getViewport().getBounds(), SwingConstants.VERTICAL, 0));
                e.consume();
                break;
            }
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }

    public void scrollToBottom() {
        // Scroll on the event thread, after pending events have been handled.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JViewport viewport = scrollPane.getViewport();
                // The delta is the view height minus the viewport height, which is maxY in
                // scrollViewport and at least the distance still left to the bottom. Example: view
                // 1000, viewport 300, current y 200 gives a delta of 700 and a y of 900, which is
                // clamped to 700, the last page.
                scrollViewport(0, viewport.getView().getHeight() - viewport.getHeight());
            }
        });
    }

    private void scrollViewport(int x, int y) {
        JViewport viewport = scrollPane.getViewport();

        Point point = viewport.getViewPosition();
        // The upper bound is the view size minus the viewport size, floored at 0.
        // Example: a 1000 px view in a 300 px viewport gives maxY 700. A view smaller than the
        // viewport gives 0, so no scrolling is possible.
        int maxX = Math.max(0, viewport.getView().getWidth() - viewport.getWidth());
        int maxY = Math.max(0, viewport.getView().getHeight() - viewport.getHeight());
        // The delta is added and the result clamped to the range [0, max] on each axis. Example:
        // at y 650 with maxY 700, a +100 step lands on 700 and a -1000 step lands on 0.
        point.x = Math.max(0, Math.min(maxX, point.x + x));
        point.y = Math.max(0, Math.min(maxY, point.y + y));

        viewport.setViewPosition(point);
    }

    public void addMessage(String msg) {
        // Messages without an explicit color use the panel's foreground color.
        addMessage(msg, getForeground());
    }

    public void addMessage(final String msg, final Color color) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // This is checked before the insert, so only a user who was already at the bottom
                // is carried along; someone reading older lines keeps their place. Example: value
                // 700 plus visible amount 300 equals maximum 1000, so the view is at the end.
                boolean bScrollAtEnd = (vertScrollBar.getValue() + vertScrollBar.getVisibleAmount()) == vertScrollBar.getMaximum();

                try {
                    SimpleAttributeSet as = new SimpleAttributeSet();
                    StyleConstants.setForeground(as, color);
                    // Inserting at the current length appends, and the trailing newline puts each
                    // message on its own line with its own foreground color.
                    docMessages.insertString(docMessages.getLength(), msg + "\n", as);
                } catch (BadLocationException ex) {
                    // If the insert fails, the message is lost and only logged, but the scroll
                    // step below still runs.
                    Logger.error("ERROR: BadLocationException in MessageView. (" + ex + ")");
                }

                if (bScrollAtEnd) {
                    // Due to text being added, the text pane will possibly have
                    // changed dimensions so we need to relayout it & try to
                    // scroll again.
                    txtMessages.invalidate();
                    txtMessages.validate();
                    txtMessages.doLayout();
                    vertScrollBar.invalidate();
                    vertScrollBar.validate();
                    vertScrollBar.doLayout();
                    invalidate();
                    validate();
                    doLayout();
                    // This queues another event-thread task, so the scroll reads the view height
                    // after the relayout above.
                    scrollToBottom();
                }
            }
        });
    }

    private void initComponents() {
        popupMenu = new JPopupMenu();
        mnuCopy = new JMenuItem();
        mnuCopyAll = new JMenuItem();
        mnuSep = new JSeparator();
        mnuClear = new JMenuItem();
        scrollPane = new JScrollPane();
        txtMessages = new TextPane();

        // Each item's listener forwards to a private handler; the separator keeps Clear apart from
        // the two copy actions.
        mnuCopy.setMnemonic('C');
        mnuCopy.setText("Copy selection");
        mnuCopy.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                mnuCopyActionPerformed(evt);
            }
        });
        popupMenu.add(mnuCopy);

        mnuCopyAll.setMnemonic('a');
        mnuCopyAll.setText("Copy all");
        mnuCopyAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                mnuCopyAllActionPerformed(evt);
            }
        });
        popupMenu.add(mnuCopyAll);
        popupMenu.add(mnuSep);

        mnuClear.setMnemonic('l');
        mnuClear.setText("Clear");
        mnuClear.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                mnuClearActionPerformed(evt);
            }
        });
        popupMenu.add(mnuClear);

        setBackground(new Color(255, 255, 255));

        // The popup menu is set on both the scroll pane and the text pane, so a right-click over
        // the text or over the empty viewport area opens it.
        scrollPane.setComponentPopupMenu(popupMenu);

        txtMessages.setComponentPopupMenu(popupMenu);
        txtMessages.setEditable(false);
        // Style 0 is Font.PLAIN; a monospaced font keeps columns in the messages aligned.
        txtMessages.setFont(new Font("Monospaced", 0, 12)); // NOI18N
        scrollPane.setViewportView(txtMessages);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The scroll pane is the only child; 519 by 245 is its preferred size, and the maximum of
        // Short.MAX_VALUE lets it grow to fill the panel on both axes.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                .add(scrollPane, GroupLayout.DEFAULT_SIZE, 519, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                .add(scrollPane, GroupLayout.DEFAULT_SIZE, 245, Short.MAX_VALUE)
        );
    }

    private void mnuCopyActionPerformed(ActionEvent evt) {
        txtMessages.copy();
    }

    private void mnuClearActionPerformed(ActionEvent evt) {
        // Removes every message; later calls to addMessage start from an empty text.
        txtMessages.setText("");
    }

    private void mnuCopyAllActionPerformed(ActionEvent evt) {
        // Remember current caret values.
        int caret = txtMessages.getSelectionStart();
        int mark = txtMessages.getSelectionEnd();

        // Select all text.
        txtMessages.selectAll();

        // Copy it to the clipboard.
        txtMessages.copy();

        // Restore original selection.
        txtMessages.select(caret, mark);
    }

    /**
     * Runnable that scrolls the text pane to its bottom.
     */
    private class ScrollToBottom implements Runnable {
        private JScrollBar vertScrollBar;

        /**
         * Stores the given vertical scroll bar.
         */
        public ScrollToBottom(JScrollBar vertScrollBar) {
            this.vertScrollBar = vertScrollBar;
        }

        @Override
        public void run() {
            scrollViewport(0, Integer.MAX_VALUE);
        }
    }
}
