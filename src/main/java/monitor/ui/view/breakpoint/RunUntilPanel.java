/*
 * Shows a collapsible one-row table where the user enters a run-until condition and presses a Run
 * button. The Run cell is editable only while a session is running and no debug action is in
 * progress. Session start and debug-action end enable it; session end and debug-action start
 * disable it, always through setAllowRun into the table model. Pressing Run reads the condition
 * from the model and, if it parsed, passes it to the debugger's runUntilExec on a daemon thread,
 * which keeps the event thread free.
 */
package monitor.ui.view.breakpoint;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.event.SessionListener;
import monitor.ui.components.ExpressionCellEditor;
import monitor.ui.components.ExpressionCellRenderer;
import monitor.ui.components.Table;

import org.jdesktop.layout.GroupLayout;

public class RunUntilPanel extends JPanel implements TableModelListener, SessionListener, DebugEventListener {
    protected JLabel lblDescription;
    protected ExpandCollapseButton btnExpandCollapse;
    protected Table table;
    protected RunUntilTableModel tableModel;
    
    protected boolean allowRun;
    
    public RunUntilPanel() {
        // The order matters: initComponents sets the font that initLayout copies into the table,
        // and initLayout creates the table that initTableModel configures.
        initComponents();
        initLayout();
        
        // Setup listeners.
        btnExpandCollapse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Toggle table visibility, and set the button looks accordingly.
                RunUntilPanel.this.toggleTableVisibility();
            }
        });
        // Run starts disabled until onSessionStart enables it.
        allowRun = false;
        initTableModel();
		Globals.gArch.addSessionListener(this);
		// onSessionPreStart only adds the debug listener for sessions that start later, so a
		// debugger that already exists gets the listener here.
		if(Globals.gArch.getDebugger() != null) {
			Globals.gArch.getDebugger().addDebugEventListener(this);
		}
    }
    
    public void setDescription(String description) {
        lblDescription.setText(description);
    }
    
    protected void initTableModel() {
        tableModel = new RunUntilTableModel();
        
        table.setModel(tableModel);
        
        tableModel.addTableModelListener(this);
        // Pushes the current run state into the new model so the Run cell's editability matches
        // allowRun from the start.
        tableModel.setEnableRun(allowRun);

        table.getColumnModel().getColumn(RunUntilTableModel.COL_ID_CONDITION).setCellRenderer(new ExpressionCellRenderer());
        
        // This one ButtonCell is both renderer and editor for the Run column, so clicking the
        // drawn button fires run() through its listener.
        ButtonCell btnRun = new ButtonCell();
        btnRun.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                run();
            }
        });
        table.getColumnModel().getColumn(RunUntilTableModel.COL_ID_RUN).setCellRenderer(btnRun);
        table.getColumnModel().getColumn(RunUntilTableModel.COL_ID_CONDITION).setCellEditor(new ExpressionCellEditor("Run Until Expression"));
        table.getColumnModel().getColumn(RunUntilTableModel.COL_ID_RUN).setCellEditor(btnRun);
        
        // With auto-resize off, each column keeps the width from sizeColumnToFit instead of
        // stretching to fill the panel.
        table.setAutoResizeMode(Table.AUTO_RESIZE_OFF);
        table.sizeColumnToFit(RunUntilTableModel.COL_ID_CONDITION);
        table.sizeColumnToFit(RunUntilTableModel.COL_ID_RUN);
    }

	/**
	 * Editing the condition can change its width, so both columns are refit on every model event,
	 * including the cell update from setEnableRun.
	 */
	public void tableChanged(TableModelEvent e) {
		table.sizeColumnToFit(RunUntilTableModel.COL_ID_CONDITION, false);
		table.sizeColumnToFit(RunUntilTableModel.COL_ID_RUN, false);
	}

	@Override
	public void onSessionPreStart(Architecture architecture) {
		// The debug events from this session's debugger drive allowRun, so the listener is added
		// before the session starts and removed when it ends.
		architecture.getDebugger().addDebugEventListener(this);
	}
	
	@Override
	public void onSessionStart(Architecture architecture) {
		setAllowRun(true);
	}

	@Override
	public void onSessionPreEnd(Architecture architecture) { }
	@Override
	public void onSessionEnd(Architecture architecture) {
		architecture.getDebugger().removeDebugEventListener(this);
		setAllowRun(false);
	}
	@Override
	public void onSessionClear(Architecture architecture) { }

	@Override
	public void onDebugActionStart(Debugger debugger) {
		// While the debugger is busy, the Run cell is not editable, so the button cannot be
		// pressed again.
		setAllowRun(false);
	}
	@Override
	public void onDebugActionEnd(Debugger debugger) {
		setAllowRun(true);
	}
	
	@Override
	public void onSingleStepStart(Debugger debugger) { }
	@Override
	public void onSingleStepEnd(Debugger debugger) { }
	@Override
	public void onContinueStart(Debugger debugger) { }
	@Override
	public void onContinueEnd(Debugger debugger, boolean breakpointOccurred) { }
	@Override
	public void onSystemReset(Debugger debugger) { }
	
	/**
	 * Keeps the field and the model's enableRun in step; the model uses enableRun to decide
	 * whether the Run cell is editable.
	 */
	private void setAllowRun(boolean allowRun) {
		this.allowRun = allowRun;
		tableModel.setEnableRun(allowRun);
	}
    
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initLayout() {
        lblDescription = new javax.swing.JLabel();
        btnExpandCollapse = new ExpandCollapseButton();
        table = new Table();
        
        org.jdesktop.layout.GroupLayout layout;
        org.jdesktop.layout.GroupLayout.ParallelGroup parallelGroup;
        org.jdesktop.layout.GroupLayout.SequentialGroup sequentialGroup;
        org.jdesktop.layout.GroupLayout.ParallelGroup parallelGroup2;
        org.jdesktop.layout.GroupLayout.SequentialGroup sequentialGroup2;

        JTableHeader tableHeader = table.getTableHeader();
        table.setFont(getFont());
        tableHeader.setReorderingAllowed(false);
        
        layout = new org.jdesktop.layout.GroupLayout(this);
        setLayout(layout);

        // The button is a square the label's line height, forced odd by OR-ing the low bit: a
        // height of 16 becomes 17, while 15 stays 15.
        final int DIM = lblDescription.getFontMetrics(lblDescription.getFont()).getHeight() | 0x01;
        
        sequentialGroup = layout.createSequentialGroup();
        sequentialGroup.add(btnExpandCollapse, DIM, DIM, DIM)
                       .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                       .add(lblDescription, 0, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);

        parallelGroup2 = layout.createParallelGroup();
        parallelGroup2.add(tableHeader, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                      .add(table, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE);

        sequentialGroup2 = layout.createSequentialGroup();
        // An empty gap of width DIM indents the header and table so they line up under the label,
        // past the button.
        sequentialGroup2.add(DIM, DIM, DIM)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(parallelGroup2);

        parallelGroup = layout.createParallelGroup();
        parallelGroup.add(sequentialGroup);
        parallelGroup.add(sequentialGroup2);

        layout.setHorizontalGroup(
            layout.createSequentialGroup()
            .addContainerGap()
            .add(parallelGroup)
            .addContainerGap()
        );

        // Vertically the button sits in its own group beside the stacked label, header and table,
        // so its top lines up with the label.
        sequentialGroup = layout.createSequentialGroup();
        sequentialGroup.add(btnExpandCollapse, DIM, DIM, DIM);
        
        sequentialGroup2 = layout.createSequentialGroup();
        sequentialGroup2.add(lblDescription, 0, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                        .add(tableHeader, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
                        .add(table, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);

        parallelGroup = layout.createParallelGroup();
        parallelGroup.add(sequentialGroup);
        parallelGroup.add(sequentialGroup2);

        layout.setVerticalGroup(
            layout.createSequentialGroup()
            .addContainerGap()
            .add(parallelGroup)
            .addContainerGap()
        );
        
    }
    
    /**
     * The header follows the table's visibility, and the button draws the plus sign only while the
     * table is hidden.
     */
    protected void toggleTableVisibility() {
        table.setVisible(!table.isVisible());
        table.getTableHeader().setVisible(table.isVisible());
        btnExpandCollapse.setDrawExpand(!table.isVisible());
    }
    
    protected void run() {
    	// Row 0 is the model's only row, and the model returns the same Expression object that
    	// edits update.
    	final Expression condition = (Expression)tableModel.getValueAt(0, RunUntilTableModel.COL_ID_CONDITION);
    	// An unparsed condition does nothing and shows no message.
    	if(condition.isParsed()) {
	    	Thread execThread = new Thread() {
	    		@Override
	    		public void run() {
	    			try {
						Globals.gArch.getDebugger().runUntilExec(condition);
					} catch (DebuggerException ex) {
						Logger.error("ERROR: Could not execute run until command. ("+ex+")");
					}
	    		}
	    	};
	    	// A daemon thread does not keep the JVM alive; a DebuggerException is only logged.
	    	execThread.setDaemon(true);
	    	execThread.start();
    	}
    }
    
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        // initLayout later replaces this null layout; the monospaced font set here is the one
        // initLayout copies into the table.
        setLayout(null);

        setBackground(new java.awt.Color(255, 255, 255));
        setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 12));
    }
}
