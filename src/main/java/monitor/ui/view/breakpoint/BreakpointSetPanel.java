/*
 * A collapsible panel that shows one type of breakpoint in a table, with a header row made of an
 * expand/collapse button and a description label. Editing and the Add and Remove menu items follow
 * the session and debug lifecycle: off at construction, on when a session starts or a debug action
 * ends, and off when a debug action starts or the session ends. Adding asks the model for a new
 * row and then opens its address editor on a later event-thread pass, while removing goes through
 * the global debugger's breakpoint set and then notifies the model. Column widths are refitted
 * whenever the model fires a change.
 */
package monitor.ui.view.breakpoint;

import java.awt.Color;
import java.awt.Font;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.event.SessionListener;
import monitor.architecture.generic.ui.breakpoint.BreakpointTableModel;
import monitor.ui.MenuBuilder;
import monitor.ui.components.ExpressionCellEditor;
import monitor.ui.components.ExpressionCellRenderer;
import monitor.ui.components.NumericalTextField;
import monitor.ui.components.Table;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * A panel that shows a breakpoint set in a table.
 */
public class BreakpointSetPanel extends JPanel implements TableModelListener, CellEditorListener, SessionListener, DebugEventListener {
    /**
     * Selects which breakpoints the table model lists; it is passed unchanged to the model in
     * createTableModel.
     */
    protected final int type;
    protected BreakpointTableModel tableModel;
    protected JMenuItem menuItemRemove;
    protected JMenuItem menuItemHeaderAdd;
    protected JMenuItem menuItemBodyAdd;
    /**
     * The table-relative point where the body popup was opened; Remove reads it to find the target
     * row.
     */
    protected Point popupMenuPoint;
    protected NumericalTextField addressField;
    protected JLabel lblDescription;
    protected ExpandCollapseButton btnExpandCollapse;
    /**
     * Mirrors the edit flag last given to the table model, and is read when the model is first
     * created.
     */
    protected boolean allowEdits;
    protected Table table;

    /**
     * Constructor.
     *
     * @param type the type of breakpoints to display.
     */
    public BreakpointSetPanel(int type) {
        // Set up in a fixed order: initComponents sets the base font that initLayout gives the
        // table, initLayout creates the table that the popups and model are attached to, and
        // createMenuItems must run before the popup builders that add its items.
        this.type = type;

        initComponents();
        initLayout();

        // Setup the table-header popup menu.
        createMenuItems();
        MenuBuilder menu = createTableHeaderPopupMenu();
        table.getTableHeader().setComponentPopupMenu((JPopupMenu)menu.getTopLevelComponent());

        // Setup the breakpoint table popup menu.
        menu = createTableBodyPopupMenu();
        table.setComponentPopupMenu((JPopupMenu)menu.getTopLevelComponent());

        // Register listeners for the breakpoint table.
        table.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Delete removes the breakpoint on the selected row; getSelectedRow returns -1
                // when nothing is selected, in which case nothing happens.
                if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                    int row = table.getSelectedRow();
                    if (row != -1) {
                        deleteBreakpointOnRow(row);
                    }
                }
            }
        });
        btnExpandCollapse.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                toggleTableVisibility();
            }
        });

        // Other components.
        allowEdits = false;
        // Registers for session start and end so that editing and the menu items can follow the
        // session state.
        Globals.gArch.addSessionListener(this);

        // Setup table and table model.
        initTableModel();
        initTable();

        // We just assume that no session is active on initialisation.
        menuItemHeaderAdd.setEnabled(false);
        menuItemBodyAdd.setEnabled(false);
        menuItemRemove.setEnabled(false);
    }

    public void setDescription(String description) {
        lblDescription.setText(description);
    }

    protected void initTableModel() {
        // Setup a table model to be used for managing the breakpoints.
        tableModel = createTableModel();
        // The model gets the current edit flag before it is attached to the table, and the panel
        // listens to it so that tableChanged can refit the columns.
        tableModel.setAllowEdits(allowEdits);
        tableModel.addTableModelListener(this);

        // Now setup the table.
        table.setModel(tableModel);
    }

    protected BreakpointTableModel createTableModel() {
        // The default model shows only the enabled and address columns; createTableModel is
        // protected, so a subclass can return a model that also includes the condition column.
        return new BreakpointTableModel(type, new int[] { BreakpointTableModel.COL_ENABLED, BreakpointTableModel.COL_ADDRESS, });
    }

    protected void initTable() {
        // Column ids: -1 enabled state, -2 address, -3 condition.
        int column = tableModel.getColumnIndex(BreakpointTableModel.COL_ENABLED);
        // Default renderers and editors are looked up by column class, so each one is set only
        // when its column is present in this model, as shown by an index other than -1.
        if (column != -1) {
            table.setDefaultRenderer(tableModel.getColumnClass(column), new EnabledCellRenderer());
        }
        column = tableModel.getColumnIndex(BreakpointTableModel.COL_ADDRESS);
        if (column != -1) {
            table.setDefaultRenderer(tableModel.getColumnClass(column), new AddressCellRenderer());
        }
        column = tableModel.getColumnIndex(BreakpointTableModel.COL_CONDITION);
        if (column != -1) {
            table.setDefaultRenderer(tableModel.getColumnClass(column), new ExpressionCellRenderer());
        }

        // Setup editors.
        LineBorder border = new LineBorder(Color.BLACK);
        // The address editor uses a bordered field with the panel's font so that it lines up with
        // the rendered cells.
        addressField = new NumericalTextField(16, false);
        addressField.setFont(this.getFont());
        addressField.setBorder(border);
        final AddressCellEditor addressEditor = new AddressCellEditor(addressField);
        addressEditor.addCellEditorListener(this);

        // Cancel editing when the address field loses the focus.
        addressField.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                // Cancelling makes the editor notify editingCanceled on this panel, which forwards
                // the cancel to the model.
                addressEditor.cancelCellEditing();
            }
        });

        column = tableModel.getColumnIndex(BreakpointTableModel.COL_ADDRESS);
        if (column != -1) {
            table.setDefaultEditor(tableModel.getColumnClass(column), addressEditor);
        }
        column = tableModel.getColumnIndex(BreakpointTableModel.COL_CONDITION);
        if (column != -1) {
            table.setDefaultEditor(tableModel.getColumnClass(column), new ExpressionCellEditor("Edit breakpoint condition"));
        }

        // Turn off automatic column resizing and fit the first two columns.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.sizeColumnToFit(tableModel.getColumnIndex(BreakpointTableModel.COL_ENABLED));
        table.sizeColumnToFit(tableModel.getColumnIndex(BreakpointTableModel.COL_ADDRESS));
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        // Every model change refits each column that is present, so the widths follow the current
        // contents.
        int column = tableModel.getColumnIndex(BreakpointTableModel.COL_ENABLED);
        if (column != -1) {
            table.sizeColumnToFit(column, true);
        }
        column = tableModel.getColumnIndex(BreakpointTableModel.COL_ADDRESS);
        if (column != -1) {
            table.sizeColumnToFit(column, false);
        }
        column = tableModel.getColumnIndex(BreakpointTableModel.COL_CONDITION);
        if (column != -1) {
            table.sizeColumnToFit(column, false);
        }
    }

    @Override
    public void editingCanceled(ChangeEvent e) {
        // Only the address editor has this panel as its listener, so this forwards address edit
        // cancels to the model.
        tableModel.editingCanceled();
    }

    @Override
    public void editingStopped(ChangeEvent e) {
    }

    @Override
    public void onSessionPreStart(Architecture arch) {
    }

    @Override
    public void onSessionStart(Architecture arch) {
        // Listen for debug events while the session is active.
        arch.getDebugger().addDebugEventListener(this);

        // Editing and the three menu items are turned on together and turned off together in
        // onSessionEnd and onDebugActionStart.
        setAllowEdits(true);
        menuItemHeaderAdd.setEnabled(true);
        menuItemBodyAdd.setEnabled(true);
        menuItemRemove.setEnabled(true);
    }

    @Override
    public void onSessionPreEnd(Architecture arch) {
    }

    @Override
    public void onSessionEnd(Architecture arch) {
        menuItemHeaderAdd.setEnabled(false);
        menuItemBodyAdd.setEnabled(false);
        menuItemRemove.setEnabled(false);
        arch.getDebugger().removeDebugEventListener(this);

        // When a session ends, we revert back to no editing mode.
        setAllowEdits(false);
    }

    @Override
    public void onSessionClear(Architecture arch) {
    }

    @Override
    public void onDebugActionStart(Debugger debugger) {
        // While a debug action runs, breakpoints can't be edited, added or removed;
        // onDebugActionEnd turns all of these back on.
        setAllowEdits(false);
        menuItemHeaderAdd.setEnabled(false);
        menuItemBodyAdd.setEnabled(false);
        menuItemRemove.setEnabled(false);
    }

    @Override
    public void onDebugActionEnd(Debugger debugger) {
        setAllowEdits(true);
        menuItemHeaderAdd.setEnabled(true);
        menuItemBodyAdd.setEnabled(true);
        menuItemRemove.setEnabled(true);
    }

    @Override
    public void onSingleStepStart(Debugger debugger) {
    }

    @Override
    public void onSingleStepEnd(Debugger debugger) {
    }

    @Override
    public void onContinueStart(Debugger debugger) {
    }

    @Override
    public void onContinueEnd(Debugger debugger, boolean userInterrupt) {
    }

    @Override
    public void onSystemReset(Debugger debugger) {
    }

    /**
     * Enables or disables editing of breakpoints. When there is no session
     * started, all editing is disabled; while a session is open, breakpoint
     * editing is enabled.
     */
    public void setAllowEdits(boolean allowEdits) {
        // Any open address edit is cancelled first, so an edit started while editing was allowed
        // is not carried into the new state.
        int column = tableModel.getColumnIndex(BreakpointTableModel.COL_ADDRESS);
        if (column != -1) {
            table.getDefaultEditor(tableModel.getColumnClass(column)).cancelCellEditing();
        }

        // Now finally inform the table model itself about the edits.
        this.allowEdits = allowEdits;
        tableModel.setAllowEdits(allowEdits);
    }

    private void initLayout() {
        // Setup the components that are part of this panel.
        lblDescription = new JLabel();
        btnExpandCollapse = new ExpandCollapseButton();
        table = new Table();
        // The table has no scroll pane here, so its header is laid out by hand as a separate
        // component, and reordering is turned off so the column order stays as the model defines
        // it.
        JTableHeader section = table.getTableHeader();
        table.setFont(getFont());
        section.setReorderingAllowed(false);

        // Setup the general layout manager for this panel.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);

        // The expand/collapse button is square, sized to the label's font height (odd).
        int ExpandBtnSize = lblDescription.getFontMetrics(lblDescription.getFont()).getHeight() | 1;
        GroupLayout.SequentialGroup headerGroup = layout.createSequentialGroup()
                .add(btnExpandCollapse, ExpandBtnSize, ExpandBtnSize, ExpandBtnSize)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(lblDescription, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
        GroupLayout.ParallelGroup tableGroup = layout.createParallelGroup()
                .add(section, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(table, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
        // The body row starts with an empty gap as wide as the button, so the table header and
        // table line up under the description label instead of under the button.
        GroupLayout.SequentialGroup bodyGroup = layout.createSequentialGroup()
                .add(ExpandBtnSize, ExpandBtnSize, ExpandBtnSize)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(tableGroup);
        layout.setHorizontalGroup(
                layout.createSequentialGroup().addContainerGap()
                        .add(layout.createParallelGroup()
                                .add(headerGroup)
                                .add(bodyGroup))
                        .addContainerGap());
        // On the vertical axis the button sits beside a column made of the label, an unrelated
        // gap, the table header and the table.
        headerGroup = layout.createSequentialGroup()
                .add(btnExpandCollapse, ExpandBtnSize, ExpandBtnSize, ExpandBtnSize);
        GroupLayout.SequentialGroup contentGroup = layout.createSequentialGroup()
                .add(lblDescription, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(section, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
                .add(table, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
        layout.setVerticalGroup(
                layout.createSequentialGroup().addContainerGap()
                        .add(layout.createParallelGroup()
                                .add(headerGroup)
                                .add(contentGroup))
                        .addContainerGap());
    }

    private void toggleTableVisibility() {
        // The header is hidden and shown together with the table, and the button then shows expand
        // while the table is hidden and collapse while it is shown.
        table.setVisible(!table.isVisible());
        table.getTableHeader().setVisible(table.isVisible());
        // The button shows 'expand' while the table is hidden.
        btnExpandCollapse.setDrawExpand(!table.isVisible());
    }

    protected void createMenuItems() {
        // Now setup a seperate menu item that we add to the table header menu.
        menuItemHeaderAdd = new JMenuItem("Add");
        menuItemHeaderAdd.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                addBreakpoint();
            }
        });

        // Now setup the 2 menu items that are available when you right-click on the table itself.
        menuItemBodyAdd = new JMenuItem("Add");
        menuItemBodyAdd.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                addBreakpoint();
            }
        });
        menuItemRemove = new JMenuItem("Remove");
        menuItemRemove.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The row is taken from the point stored when the popup opened; rowAtPoint returns
                // -1 when that point is below the last row.
                int row = table.rowAtPoint(popupMenuPoint);
                deleteBreakpointOnRow(row);
            }
        });
    }

    protected MenuBuilder createTableHeaderPopupMenu() {
        final JPopupMenu popupMenu = new JPopupMenu();
        MenuBuilder menu = new MenuBuilder(popupMenu);
        menu.addMenuItem(menuItemHeaderAdd);
        return menu;
    }

    protected MenuBuilder createTableBodyPopupMenu() {
        final JPopupMenu popupMenu = new JPopupMenu();
        MenuBuilder menu = new MenuBuilder(popupMenu);

        menu.addMenuItem(menuItemRemove);
        menu.addMenuItem(menuItemBodyAdd);

        popupMenu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // Remember where the user clicked on the table. So we know where to
                // delete the breakpoint etc.
                popupMenuPoint = MouseInfo.getPointerInfo().getLocation();
                SwingUtilities.convertPointFromScreen(popupMenuPoint, table);
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });

        return menu;
    }

    protected void addBreakpoint() {
        // addNewBreakpoint returns the new row's index, and firing a data change makes the table
        // show that row before editing starts.
        final int row = tableModel.addNewBreakpoint();
        tableModel.fireTableDataChanged();
        // Deferring the work lets the table handle the model change first; the address cell of the
        // new row is then opened for editing, and the focus moves into the address field so typing
        // goes straight into the editor.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                table.requestFocusInWindow();
                table.editCellAt(row, tableModel.getColumnIndex(BreakpointTableModel.COL_ADDRESS));
                table.revalidate();
                addressField.requestFocusInWindow();
            }
        });
    }

    protected final void deleteBreakpointOnRow(int row) {
        Breakpoint bp = tableModel.getBreakpoint(row);
        // A row with no breakpoint is ignored. If the debugger refuses the removal, the error is
        // logged but the table is still told the row was deleted.
        if (bp != null) {
            try {
                Globals.gArch.getDebugger().getBreakpoints().removeBreakpoint(bp);
            } catch (DebuggerException e) {
                Logger.error("ERROR: Could not remove breakpoint. (" + e + ")");
            }
            table.revalidate();
            tableModel.fireTableRowsDeleted(row, row);
        }
    }

    /**
     * Sets up the base properties of the panel.
     */
    private void initComponents() {
        // No layout manager is set yet; initLayout installs the GroupLayout right after this. The
        // monospaced font set here is the one initLayout and initTable later copy into the table
        // and the address field.
        setLayout(null);

        setBackground(new Color(255, 255, 255));
        setFont(new Font("Monospaced", 0, 12)); // NOI18N
    }
}
