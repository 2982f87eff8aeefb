/*
 * Shows a table of watch expressions that are refreshed whenever the debugger reports a change,
 * and lets the user add, delete and reformat them. The panel subscribes to session events from the
 * global architecture. When a session starts it also listens to the debugger, its memory and its
 * registers. The memory, register, reset and action-end callbacks all lead to updateWatches, which
 * updates every Watch and then refreshes the table model. The view owns the watches list and
 * passes it to WatchTableModel, so each add or remove here is followed by the matching row event
 * on the model. Context-menu actions find their row from popupMenuPoint, which is recorded when
 * the body popup opens.
 */
package monitor.ui.view.watch;

import java.awt.Color;
import java.awt.Font;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigInteger;
import java.util.List;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import monitor.Globals;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.event.MemoryListener;
import monitor.architecture.generic.debugger.event.RegisterListener;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.generic.event.SessionListener;
import monitor.misc.NumberFormat;
import monitor.ui.MenuBuilder;
import monitor.ui.components.ExpressionCellEditor;
import monitor.ui.components.ExpressionCellRenderer;
import monitor.ui.components.NumberFormatPopupMenu;
import monitor.ui.components.Table;

import org.jdesktop.layout.GroupLayout;

public class WatchView extends JPanel implements TableModelListener, SessionListener, DebugEventListener, MemoryListener, RegisterListener {

    protected JPanel pnlContent;
    protected Table tblWatches;
    protected WatchTableModel tblModel;
    /**
     * Backing list for the table rows; row index n in the table is watches.get(n).
     */
    protected List<Watch> watches;
    protected ExpressionCellEditor exprCellEditor;

    protected JMenuItem menuItemHeaderAdd;
    protected JMenuItem menuItemBodyAdd;
    protected JMenuItem menuItemRemove;
    protected JMenu menuNumberFormat;
    protected NumberFormatPopupMenu numberFormatPopupMenu;

    /**
     * Mouse position in tblWatches coordinates, captured when the body popup becomes visible; it
     * stays null until that popup has been shown once.
     */
    protected Point popupMenuPoint;

    public WatchView() {
        // initComponents creates scrollPane and initLayout creates tblWatches and pnlContent, so
        // both must run before the lines below use those fields.
        initComponents();
        watches = new Vector<>();
        initLayout();

        scrollPane.setViewportView(pnlContent);
        scrollPane.getViewport().setBackground(getBackground());

        // Table model
        tblModel = new WatchTableModel(watches);
        tblModel.setAllowEdits(true);
        // Listening to our own model lets every row insert, delete or update trigger a column
        // resize in tableChanged.
        tblModel.addTableModelListener(this);

        tblWatches.setAutoResizeMode(Table.AUTO_RESIZE_OFF);
        tblWatches.setFont(getFont());
        tblWatches.getTableHeader().setReorderingAllowed(false);
        tblWatches.setModel(tblModel);

        // Set a custom cell editor and renderer for the Expression column
        exprCellEditor = new ExpressionCellEditor("Edit watch expression");
        tblWatches.getColumnModel().getColumn(WatchTableModel.COL_ID_EXPRESSION).setCellEditor(exprCellEditor);
        tblWatches.getColumnModel().getColumn(WatchTableModel.COL_ID_EXPRESSION).setCellRenderer(new ExpressionCellRenderer());

        // Set custom cell renderer for value column
        tblWatches.getColumnModel().getColumn(WatchTableModel.COL_ID_VALUE).setCellRenderer(new WatchValueRenderer());

        tblWatches.sizeColumnToFit(WatchTableModel.COL_ID_EXPRESSION);
        tblWatches.sizeColumnToFit(WatchTableModel.COL_ID_VALUE);

        // This will delete a watch on row x if DELETE key was pressed while the table had focus
        // at row x
        tblWatches.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                // getSelectedRow returns -1 with no selection, which deleteWatchOnRow treats as a
                // no-op.
                if(e.getKeyCode() == KeyEvent.VK_DELETE)
                    deleteWatchOnRow(tblWatches.getSelectedRow());
            }
        });

        // Session events are the only subscription made at construction; debugger, memory and
        // register listeners are added per session in onSessionStart.
        Globals.gArch.addSessionListener(this);

        createMenuItems();

        // Context menus
        JPopupMenu menu = createTableHeaderPopupMenu();
        tblWatches.getTableHeader().setComponentPopupMenu(menu);

        JPopupMenu bodyMenu = createTableBodyPopupMenu();
        tblWatches.setComponentPopupMenu(bodyMenu);

        // Disable some menu items until a session starts
        menuItemHeaderAdd.setEnabled(false);
        menuItemBodyAdd.setEnabled(false);
        menuItemRemove.setEnabled(false);
        menuNumberFormat.setEnabled(false);
    }

    /**
     * Refits both columns after any model event, so a long new expression or value widens its
     * column.
     */
    public void tableChanged(TableModelEvent e) {
        tblWatches.sizeColumnToFit(WatchTableModel.COL_ID_EXPRESSION, false);
        tblWatches.sizeColumnToFit(WatchTableModel.COL_ID_VALUE, false);
    }

    public void onSessionPreStart(Architecture arch) {
    }

    /**
     * Each new session's debugger gets this view as a listener, and the forced update fills in
     * values for watches that already exist.
     */
    public void onSessionStart(Architecture arch) {
        Debugger debugger = arch.getDebugger();
        debugger.addDebugEventListener(this);
        debugger.getMemory().addMemoryListener(this);
        debugger.getRegisters().addRegisterListener(this);

        // Enable menu items
        menuItemHeaderAdd.setEnabled(true);
        menuItemBodyAdd.setEnabled(true);
        menuItemRemove.setEnabled(true);
        menuNumberFormat.setEnabled(true);

        // Get the current watch values
        updateWatches(true);
    }

    public void onSessionPreEnd(Architecture arch) {
    }

    /**
     * Only detaches the listeners; the menu items stay enabled until onSessionClear disables them
     * and empties the list.
     */
    public void onSessionEnd(Architecture arch) {
        Debugger debugger = arch.getDebugger();
        debugger.removeDebugEventListener(this);
        debugger.getMemory().removeMemoryListener(this);
        debugger.getRegisters().removeRegisterListener(this);
    }

    public void onSessionClear(Architecture arch) {
        // Disable some menu items now that a session is no longer active
        menuItemHeaderAdd.setEnabled(false);
        menuItemBodyAdd.setEnabled(false);
        menuItemRemove.setEnabled(false);
        menuNumberFormat.setEnabled(false);

        // On an empty list the update loop does nothing, but the data-changed event still makes
        // the table drop its old rows.
        watches.clear();
        updateWatches(true);
    }

    /**
     * While a debug action runs, adding and editing are blocked; Remove and Format stay enabled.
     */
    public void onDebugActionStart(Debugger debugger) {
        menuItemHeaderAdd.setEnabled(false);
        menuItemBodyAdd.setEnabled(false);
        tblModel.setAllowEdits(false);
    }

    /**
     * Re-enables what onDebugActionStart turned off and forces a refresh, since the action may
     * have changed memory or registers.
     */
    public void onDebugActionEnd(Debugger debugger) {
        menuItemHeaderAdd.setEnabled(true);
        menuItemBodyAdd.setEnabled(true);
        tblModel.setAllowEdits(true);

        // Get the current watch values
        updateWatches(true);
    }

    public void onSingleStepStart(Debugger debugger) {
    }

    public void onSingleStepEnd(Debugger debugger) {
    }

    public void onContinueStart(Debugger debugger) {
    }

    public void onContinueEnd(Debugger debugger, boolean breakByExternalSignal) {
    }

    public void onSystemReset(Debugger debugger) {
        updateWatches(true);
    }

    /**
     * Memory and register changes pass force=false to each watch, unlike the session, reset and
     * action-end paths, which pass true.
     */
    public void onMemoryValueChanged(Memory memory, BigInteger fromAddress, BigInteger toAddress) {
        updateWatches(false);
    }

    public void onRegisterValueChanged(Registers registers, int index, BigInteger oldValue, BigInteger newValue) {
        updateWatches(false);
    }

    /**
     * One fireTableDataChanged covers the whole list after all watches update, rather than one
     * event per row.
     */
    protected void updateWatches(boolean force) {
        for(Watch watch : watches)
            watch.update(force);

        tblModel.fireTableDataChanged();
    }

    protected void createMenuItems() {
        /*
         * Menu items for the column headers
         */
        menuItemHeaderAdd = new JMenuItem("Add");
        menuItemHeaderAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addWatch();
            }
        });

        /*
         * Menu items for the table body
         */
        // "Add" entry
        menuItemBodyAdd = new JMenuItem("Add");
        menuItemBodyAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addWatch();
            }
        });

        // "Remove" entry
        menuItemRemove = new JMenuItem("Remove");
        menuItemRemove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // rowAtPoint returns -1 when the click was below the last row, and
                // deleteWatchOnRow then returns without change.
                int row = tblWatches.rowAtPoint(popupMenuPoint);
                deleteWatchOnRow(row);
            }
        });

        // "Number format" entry
        menuNumberFormat = new JMenu("Format");
        numberFormatPopupMenu = new WatchFormatPopupMenu(menuNumberFormat.getPopupMenu()) {
            protected void numberFormatSelected(int radix, boolean signed) {
                int row = tblWatches.rowAtPoint(popupMenuPoint);
                // A radix of 0 comes from the Auto item and is stored as a null format; any other
                // radix is turned into a NumberFormat with the chosen sign.
                NumberFormat numFormat = null;

                if(radix != 0)
                    numFormat = NumberFormat.fromParameters(radix, signed);

                watches.get(row).setNumberFormat(numFormat);
                // Only the affected row is repainted, and tableChanged refits the columns
                // afterwards.
                tblModel.fireTableRowsUpdated(row, row);
            }
        };
    }

    protected JPopupMenu createTableHeaderPopupMenu() {
        JPopupMenu menu = new JPopupMenu();
        MenuBuilder menuBuilder = new MenuBuilder(menu);
        menuBuilder.addMenuItem(menuItemHeaderAdd);

        return menu;
    }

    protected JPopupMenu createTableBodyPopupMenu() {
        JPopupMenu menu = new JPopupMenu();
        MenuBuilder menuBuilder = new MenuBuilder(menu);
        menuBuilder.addMenuItem(menuItemBodyAdd);
        menuBuilder.addMenuItem(menuItemRemove);
        menuBuilder.addSeparator();
        menuBuilder.addMenuItem(menuNumberFormat);

        menu.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuCanceled(PopupMenuEvent e) { }
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) { }

            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // The pointer's screen position is converted into table coordinates so rowAtPoint
                // can map it to a row.
                popupMenuPoint = MouseInfo.getPointerInfo().getLocation();
                SwingUtilities.convertPointFromScreen(popupMenuPoint, tblWatches);

                int row = tblWatches.rowAtPoint(popupMenuPoint);
                // The format submenu's radio buttons are synced to the clicked watch before the
                // menu shows; a null format selects Auto.
                if(row >= 0)
                    numberFormatPopupMenu.selectNumberFormat(watches.get(row).getNumberFormat());
            }
        });

        return menu;
    }

    protected void addWatch() {
        watches.add(new Watch());
        // The new watch is always appended, so its row is the last index; with 3 watches already
        // present, size becomes 4 and row is 3.
        int row = watches.size() - 1;
        tblModel.fireTableRowsInserted(row, row);

        // Open up a cell editor for the new watch expression
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                tblWatches.requestFocusInWindow();
                tblWatches.editCellAt(row, WatchTableModel.COL_ID_EXPRESSION);
                tblWatches.invalidate();
                tblWatches.repaint();
                exprCellEditor.startEdit();
            }
        });
    }

    /**
     * Removes a watch and tells the model about the single deleted row; any negative index, such
     * as -1 from an empty selection, is ignored.
     */
    protected void deleteWatchOnRow(int row) {
        // No row selected or under the mouse
        if(row < 0)
            return;

        // The list removal must come before fireTableRowsDeleted so the model reports the shorter
        // row count.
        watches.remove(row);
        tblModel.fireTableRowsDeleted(row, row);
    }

    protected void initLayout() {
        pnlContent = new JPanel();
        pnlContent.setOpaque(false);;
        tblWatches = new Table();

        GroupLayout panelLayout = new GroupLayout(pnlContent);
        pnlContent.setLayout(panelLayout);

        // The header is laid out by hand above the table because pnlContent, not the table, is the
        // scroll pane's viewport view. Both stretch to the panel width.
        panelLayout.setHorizontalGroup(
            panelLayout.createSequentialGroup()
                .addContainerGap()
                .add(
                    panelLayout.createParallelGroup()
                        .add(tblWatches.getTableHeader(), 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
                        .add(tblWatches, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
                )
                .addContainerGap()
        );

        // Header and table are kept at their preferred heights, so the table never stretches
        // vertically and the scroll pane scrolls once the rows exceed the viewport.
        panelLayout.setVerticalGroup(
            panelLayout.createSequentialGroup()
                .addContainerGap()

                .add(tblWatches.getTableHeader(), GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(tblWatches, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap()
        );
    }

    private void initComponents() {
        scrollPane = new JScrollPane();

        setBackground(new Color(255, 255, 255));
        setFont(new Font("Monospaced", 0, 12));

        scrollPane.setBackground(new Color(255, 255, 255));

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // The scroll pane fills the whole panel, with a preferred size of 395 by 300 and no upper
        // limit.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
                .add(scrollPane, GroupLayout.DEFAULT_SIZE, 395, Short.MAX_VALUE)
            );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
                .add(scrollPane, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
            );
    }

    // Variables declaration - do not modify
    JScrollPane scrollPane;
    // End of variables declaration

    protected static abstract class WatchFormatPopupMenu extends NumberFormatPopupMenu {

        /**
         * Extra radio item meaning "no explicit format", represented elsewhere by a null
         * NumberFormat on the watch.
         */
        protected JRadioButtonMenuItem menuItemAuto;

        public WatchFormatPopupMenu(JPopupMenu popupMenu) {
            super(popupMenu);

            menuBuilder.addSeparator();
            menuItemAuto = new JRadioButtonMenuItem("Auto");
            menuItemAuto.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    autoFormatActionPerformed(e);
                }
            });
            menuBuilder.addMenuItem(menuItemAuto);
        }

        @Override
        public void selectNumberFormat(NumberFormat numFormat) {
            // A non-null format goes to the base class; null clears every radix button and checks
            // Auto instead.
            if(numFormat != null)
                super.selectNumberFormat(numFormat);
            else {
                // Deselect all radix items
                for(int i = 0; i < menuItemsRadix.length; i++)
                    menuItemsRadix[i].setSelected(false);

                // "Auto" wins
                menuItemAuto.setSelected(true);
            }
        }

        @Override
        protected void radixActionPerformed(int index, ActionEvent e) {
            // Choosing an explicit radix takes the watch out of Auto mode, so the Auto button is
            // cleared after the base class handles the choice.
            super.radixActionPerformed(index, e);
            menuItemAuto.setSelected(false);
        }

        @Override
        protected void signedActionPerformed(ActionEvent e) {
            // An IllegalStateException from the base implementation is ignored
            try {
                super.signedActionPerformed(e);
            }
            catch(IllegalStateException ex) { }
        }

        protected void autoFormatActionPerformed(ActionEvent e) {
            // Deselect all radix items
            for(int i = 0; i < menuItemsRadix.length; i++)
                menuItemsRadix[i].setSelected(false);

            // "Auto" wins
            menuItemAuto.setSelected(true);

            // Radix 0 with signed=false is the signal that numberFormatSelected turns into a null
            // format for the watch.
            numberFormatSelected(0, false);
        }
    }
}
