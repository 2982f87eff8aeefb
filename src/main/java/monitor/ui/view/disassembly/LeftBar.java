package monitor.ui.view.disassembly;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.math.BigInteger;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.BreakpointAddressException;
import monitor.architecture.generic.debugger.breakpoint.BreakpointTypes;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.event.BreakpointListener;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.event.SessionListener;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;
import monitor.misc.NodeLinkedList;
import monitor.misc.NumberFormat;
import monitor.ui.MenuBuilder;

import org.jdesktop.layout.GroupLayout;

/**
 * Component that is shown to the left of code views.
 * Only instruction lines get a breakpoint icon.
 *
 */
class LeftBar extends JPanel implements MouseListener, BreakpointListener, SessionListener,
		DebugEventListener {

	/** Diameter of the red circle in the breakpoint icon. */
	protected int circleDiameter;

	/** Height of a line in the code view. */
	protected int lineHeight;

	/** When drawng the breakpoint circle, this is the vertical offset of the circle relative to the top of the line. */
	protected int vertOffset;
	
	/** Top line of the code view that is synced with the current instance (vertical scroll position). */
	protected NodeLinkedList.Node<CodeView.LineInformation> topLineNode;

	/** If a menu is opened by a click, this might be set to the address of the instruction by the clicked line. */
	protected BigInteger mouseAtInstrAddress;

	/** Breakpoint function popup (right click in margin). */
	protected JPopupMenu breakpointPopupMenu;
	/** Breakpoint add menu item.       Only visible if there is no breakpoint for this instruction. */
	protected JMenuItem menuItemAdd;
	/** Breakpoint remove menu item.    Only visible if there is a breakpoint for this instruction. */
	protected JMenuItem menuItemRemove;
	/** Breakpoint enable menu item.    Only visible if there is a disabled breakpoint for this instruction. */
	protected JMenuItem menuItemEnable;
	/** Breakpoint disable menu item.   Only visible if there is an enabled breakpoint for this instruction. */
	protected JMenuItem menuItemDisable;

	/** Color used to draw breakpoint icons. */
	public static final Color BREAKPOINT_CIRCLE_COLOR = new Color(192, 0, 0);

	// - Variables declaration - do not modify//GEN-BEGIN:variables

	JPopupMenu mnuBreakpoint;
	JMenuItem mnuBreakpoint_Add;
	JMenuItem mnuBreakpoint_Disable;
	JMenuItem mnuBreakpoint_Enable;
	JMenuItem mnuBreakpoint_Remove;
	// - End of variables declaration//GEN-END:variables

	/**
	 * Constructor. Does GUI initialization and adds event listener registrations.
	 *
	 */
	public LeftBar() {
		initComponents();

		addMouseListener(this);

		// Session events drive the debugger and breakpoint listener registration below. This is
		// the only listener added directly in the constructor.
		Globals.gArch.addSessionListener(this);

		breakpointPopupMenu = createBreakpointPopupMenu();
		
		// The items start disabled so that neither the menu nor left clicks act before
		// onSessionStart enables them.
		menuItemAdd.setEnabled(false);
		menuItemEnable.setEnabled(false);
		menuItemDisable.setEnabled(false);
		menuItemRemove.setEnabled(false);
	}

	/**
	 * Overridden method which determines the size of the meaningful part of the breakpoint icon and
	 * calculates the preferred with of this component accordingly.
	 *
	 * @return Preferred width and height of this component.
	 */
	@Override
	public Dimension getPreferredSize()  {
		// Besides the size, this call sets lineHeight, circleDiameter and vertOffset, which the
		// click handler and paint depend on.
		FontMetrics fm;
		Dimension size;

		// Take metrics of current font
		fm = getFontMetrics(getFont());

		// Get height of a single line of text
		lineHeight = fm.getHeight();

		// Decide on breakpoint circle size (the smaller of the font ascent and the line height minus 2)
		circleDiameter = Math.min(fm.getAscent(), lineHeight - 2);

		// The offset centres the circle in the line. For a 15 pixel line and a 12 pixel circle it
		// is (15 - 12) / 2 = 1.
		vertOffset = (lineHeight - circleDiameter) / 2;

		// Take base size
		size = super.getPreferredSize();
		// Adjust its width to the diameter of the breakpoint icon
		size.width = circleDiameter + 2;

		// Return the resulting size
		return size;
	}
	
	/**
	 * Handles mouse clicks on the margin. A left click toggles the breakpoint of the clicked
	 * instruction, a right click opens the breakpoint popup menu. The property keeps an
	 * instruction address, if any, for the clicked line.
	 *
	 * @param e Information about the event and its source.
	 */
	public void mouseClicked(MouseEvent e) {
		NodeLinkedList.Node<CodeView.LineInformation> node;
		int lineNum;

		if (topLineNode == null) {
			return;
		}

		// The address is cleared first so that a click on a non-instruction line leaves nothing
		// behind for the popup actions to use.
		mouseAtInstrAddress = null;

		// Find line clicked on
		lineNum = e.getY() / lineHeight;

		// Run to the node in the line list
		node = topLineNode;
		// The walk stops early if the list is shorter than the clicked row, leaving node null. A
		// click below the last line then does nothing.
		for (int i = 0; node != null && i < lineNum; i++) {
			node = node.getNext();
		}

		// If clicked on an instruction (line type 2)
		if (node != null && node.value.type == InstructionDisplayManager.LINE_TYPE_INSTRUCTION) {
			// Keep the instruction's address
			mouseAtInstrAddress = ((Instruction) node.value.obj).getAddress();
		}

		// If the click was on an instruction, process it
		if (mouseAtInstrAddress != null) {
			boolean needRepaint;
			
			needRepaint = false;

			// If there was a left button click
			if (e.getButton() == MouseEvent.BUTTON1 && menuItemAdd.isEnabled()) {
				Breakpoints breakpoints;
				Breakpoint breakpoint;

				// Get the collection of breakpoints
				breakpoints = Globals.gArch.getDebugger().getBreakpoints();

				// Get execution breakpoint (type 0) for the clicked instruction
				breakpoint = breakpoints.getBreakpoint(BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT, mouseAtInstrAddress);

				// A left click cycles the breakpoint through three states. With no breakpoint, one
				// is added. An enabled one is removed. A disabled one is re-enabled, not removed,
				// so removal takes two clicks.
				try {
					// If there is a breakpoint
					if (breakpoint != null) {
						// If it's enabled
						if (breakpoint.isEnabled()) {
							// Remove breakpoint
							breakpoints.removeBreakpoint(breakpoint);

							needRepaint = true;
						} else {
							// Enable breakpoint
							breakpoint.setEnabled(true);

							needRepaint = true;
						}
					// Otherwise there's no breakpoint
					} else {
						try {
							// Add breakpoint on clicked instruction
							breakpoints.addBreakpoint(BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT, mouseAtInstrAddress);

							needRepaint = true;
						} catch (BreakpointAddressException bae) {
							// Notify user of unexpected exception
							// TODO: Warn user when breakpoint address is not on an instruction
							throw new RuntimeException(bae);
						}
					}
				} catch (DebuggerException e2) {
					// The method returns before the repaint check. A failed change leaves the
					// margin as drawn.
					Logger.error("ERROR: Could not set breakpoint state. (" + e2 + ")");
					return;
				}
			} else if (e.getButton() == MouseEvent.BUTTON3) {
				Breakpoint breakpoint;

				// Get breakpoint for the clicked instruction
				breakpoint = Globals.gArch.getDebugger().getBreakpoints().getBreakpoint(BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT, mouseAtInstrAddress);
								
				// Only the items that fit the breakpoint's current state are shown. The actions
				// below rely on that: Enable, Disable and Remove assume a breakpoint exists at the
				// address.
				if (breakpoint == null) {
					menuItemAdd.setVisible(true);
					menuItemEnable.setVisible(false);
					menuItemDisable.setVisible(false);
					menuItemRemove.setVisible(false);
				} else {
					menuItemAdd.setVisible(false);
					menuItemRemove.setVisible(true);

					menuItemEnable.setVisible(!breakpoint.isEnabled());
					menuItemDisable.setVisible(breakpoint.isEnabled());					
				}

				// The popup's actions read mouseAtInstrAddress when chosen. A later click on a
				// non-instruction line clears it before the menu item can be picked.
				breakpointPopupMenu.show(this, e.getX(), e.getY());
			}

			if (needRepaint) {
				repaint();
			}
		}
	}

	/**
	 * Required abstract method for javax.swing.event.MouseListener.
	 * @param e Information about the event.
	 */
	public void mouseEntered(MouseEvent e) {
	}

	/**
	 * Required abstract method for javax.swing.event.MouseListener.
	 * @param e Information about the event.
	 */
	public void mouseExited(MouseEvent e) {
	}

	/**
	 * Required abstract method for javax.swing.event.MouseListener.
	 * @param e Information about the event.
	 */
	public void mousePressed(MouseEvent e) {
	}

	/**
	 * Required abstract method for javax.swing.event.MouseListener.
	 * @param e Information about the event.
	 */
	public void mouseReleased(MouseEvent e) {
	}

	/**
	 * Event handler run before session start.
	 * Does nothing.
	 *
	 * @param arch The architecture instance that is starting a new debugging session.
	 */
	public void onSessionPreStart(Architecture arch) {
	}

	/**
	 * Event handler for session start.
	 * Registers for debugger and breakpoint events and enables the breakpoint menu items.
	 *
	 * @param arch The architecture instance that has started a new debugging session.
	 */
	public void onSessionStart(Architecture arch) {
		// The debug event listener and breakpoint listener are added per session, because each
		// session's debugger may be a new object. onSessionEnd removes both.
		arch.getDebugger().addDebugEventListener(this);
		arch.getDebugger().getBreakpoints().addBreakpointListener(this);

		menuItemAdd.setEnabled(true);
		menuItemEnable.setEnabled(true);
		menuItemDisable.setEnabled(true);
		menuItemRemove.setEnabled(true);
	}

	/**
	 * Event handler run before session end.
	 * Does nothing.
	 *
	 * @param arch The architecture instance that is ending a debugging session.
	 */
	public void onSessionPreEnd(Architecture arch) {
	}

	/**
	 * Event handler for session end.
	 * Unregisters from debugger and breakpoint events and disables the breakpoint menu items.
	 *
	 * @param arch The architecture instance that has ended a debugging session.
	 */
	public void onSessionEnd(Architecture arch) {
		// These removals undo the registrations from onSessionStart on the same debugger.
		arch.getDebugger().removeDebugEventListener(this);
		arch.getDebugger().getBreakpoints().removeBreakpointListener(this);

		menuItemAdd.setEnabled(false);
		menuItemEnable.setEnabled(false);
		menuItemDisable.setEnabled(false);
		menuItemRemove.setEnabled(false);
	}

	/**
	 * Event handler for session being cleared.
	 * Drops the synced line list and repaints the margin.
	 *
	 * @param arch The architecture instance that has had its session cleared.
	 */
	public void onSessionClear(Architecture arch) {
		// With no line list, the click handler returns at once and paint draws only the
		// background.
		topLineNode = null;

		repaint();
	}

	/**
	 * Event handler for new breakpoints.
	 * In this class, we are interested in repaining the margin each time a new execution breakpoint is added.
	 *
	 * @param collection The object which has fired the event.
	 * @param breakpoint Information about the new breakpoint.
	 */
	public void onBreakpointAdded(Breakpoints collection, Breakpoint breakpoint) {
		// Only execution breakpoints are drawn, so changes to other types need no repaint.
		if (breakpoint.getType() == BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT) {
			repaint();
		}
	}

	/**
	 * Event handler for removed breakpoints.
	 * In this class, we are interested in repaining the margin each time an execution breakpoint is removed.
	 *
	 * @param collection The object which has fired the event.
	 * @param breakpoint Information about the removed breakpoint.
	 */
	public void onBreakpointRemoved(Breakpoints collection, Breakpoint breakpoint) {
		if (breakpoint.getType() == BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT) {
			repaint();
		}
	}

	/**
	 * Event handler for breakpoint enable/disable.
	 * In this class, we are interested in repaining the margin each time the enable property
	 * of an execution breakpoint is changed.
	 *
	 * @param collection The object which has fired the event.
	 * @param breakpoint Information about the changed breakpoint.
	 */
	public void onBreakpointEnableChanged(Breakpoints collection, Breakpoint breakpoint) {
		if (breakpoint.getType() == BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT) {
			repaint();
		}
	}

	/**
	 * Present because of our implementation of the {@link monitor.architecture.generic.debugger.event.DebugEventListener} interface.
	 * Disables the breakpoint menu items while a debug action runs.
	 *
	 * @param debugger The debugger that has fired the event.
	 */
	public void onDebugActionStart(Debugger debugger) {
		// The items are disabled while a debug action runs. This also blocks left-click toggling,
		// which tests menuItemAdd.
		menuItemAdd.setEnabled(false);
		menuItemEnable.setEnabled(false);
		menuItemDisable.setEnabled(false);
		menuItemRemove.setEnabled(false);
	}

	/**
	 * Present because of our implementation of the {@link monitor.architecture.generic.debugger.event.DebugEventListener} interface.
	 * Enables the breakpoint menu items again.
	 *
	 * @param debugger The debugger that has fired the event.
	 */
	public void onDebugActionEnd(Debugger debugger) {
		menuItemAdd.setEnabled(true);
		menuItemEnable.setEnabled(true);
		menuItemDisable.setEnabled(true);
		menuItemRemove.setEnabled(true);
	}

	/**
	 * Present because of our implementation of the {@link monitor.architecture.generic.debugger.event.DebugEventListener} interface.
	 * Does nothing.
	 *
	 * @param debugger The debugger that has fired the event.
	 */
	public void onSingleStepStart(Debugger debugger) {
	}

	/**
	 * Present because of our implementation of the {@link monitor.architecture.generic.debugger.event.DebugEventListener} interface.
	 * Does nothing.
	 *
	 * @param debugger The debugger that has fired the event.
	 */
	public void onSingleStepEnd(Debugger debugger) {
	}

	/**
	 * Present because of our implementation of the {@link monitor.architecture.generic.debugger.event.DebugEventListener} interface.
	 * Does nothing.
	 *
	 * @param debugger The debugger that has fired the event.
	 */
	public void onContinueStart(Debugger debugger) {
	}

	/**
	 * Present because of our implementation of the {@link monitor.architecture.generic.debugger.event.DebugEventListener} interface.
	 * Does nothing.
	 *
	 * @param debugger The debugger that has fired the event.
	 * @param paramIsStopping Flag passed along with the event.
	 */
	public void onContinueEnd(Debugger debugger, boolean paramIsStopping) {
	}

	/**
	 * Present because of our implementation of the {@link monitor.architecture.generic.debugger.event.DebugEventListener} interface.
	 * Does nothing.
	 *
	 * @param debugger The debugger that has fired the event.
	 */
	public void onSystemReset(Debugger debugger) {
	}

	/**
	 * Synchronizes the margin with a part of source code lines.
	 *
	 * @param top The top visible node of the linked list of source code lines.
	 */
	public void syncWithLineList(NodeLinkedList.Node<CodeView.LineInformation> top) {
		// The node is kept by reference. The margin shows whatever list follows it at paint time.
		this.topLineNode = top;

		repaint();
	}

	/**
	 * Overridden method to draw breakpoint information for each line in the code it is synced with.
	 * @param g	The {@link java.awt.Graphics} object onto which to draw.
	 */
	@Override
	public void paint(Graphics g) {
		NodeLinkedList.Node<CodeView.LineInformation> node;
		Instruction instruction;
		Dimension size;
		Breakpoint breakpoint;
		int vertPos;

		  // The whole background is cleared first so that icons from a previous scroll position do
		  // not remain.
		  size = getSize();

		  // Clear background
		  g.setColor(getBackground());
		  g.fillRect(0, 0, size.width, size.height);

		// Make sure there's material to draw breakpoint information from
		if (topLineNode != null) {
		  // Rows are drawn one lineHeight apart from the top line. The loop stops at the end of
		  // the list or past the visible height, whichever comes first.
		  vertPos = 0;
			// For each visible line
			for (node = topLineNode; node != null && vertPos < size.height; node = node.getNext(), vertPos += lineHeight) {
				// If the line contains an instruction
				if (node.value.type == InstructionDisplayManager.LINE_TYPE_INSTRUCTION) {
					// Get instruction for easy access
					instruction = (Instruction) node.value.obj;

					// Get execution breakpoint for current instruction, if any
					breakpoint = Globals.gArch.getDebugger().getBreakpoints().getBreakpoint(BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT, instruction.getAddress());

					// If there's a breakpoint
					if (breakpoint != null) {
						// If it's enabled
						if (breakpoint.isEnabled()) {
							// An enabled breakpoint is drawn as a filled circle and a disabled one
							// as an outline, in the same colour.
							g.setColor(BREAKPOINT_CIRCLE_COLOR);
							g.fillOval(1, vertPos + (lineHeight - circleDiameter) / 2, circleDiameter, circleDiameter);
						// Otherwise it's disabled
						} else {
							g.setColor(BREAKPOINT_CIRCLE_COLOR);
							g.drawOval(1, vertPos + (lineHeight- circleDiameter) / 2, circleDiameter, circleDiameter);
						}
					}
				}
			}
		}
	}

	/**
	 * Creates the popup menu for breakpoint operations. Breakpoint items only appear if breakpoint
	 * is valid for currently clicked instruction.
	 * @return	A JPopupMenu component that implements a breakpoint add/remove breakpoint popup menu.
	 */
	protected JPopupMenu createBreakpointPopupMenu() {
		JPopupMenu menu;
		MenuBuilder builder;

		// These items are created here and are the ones actually shown. The mnuBreakpoint items
		// built in initComponents are separate.
		menu = new JPopupMenu();
		builder = new MenuBuilder(menu);

		// Prepare breakpoint add item
		menuItemAdd = new JMenuItem("Add");
		menuItemAdd.addActionListener(
			new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					// Add is shown only when no breakpoint exists at the address, so an address
					// error here is treated as unexpected and rethrown unchecked.
					try {
						// Add breakpoint on right click address
						Globals.gArch.getDebugger().getBreakpoints().addBreakpoint(BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT, mouseAtInstrAddress);
					} catch (BreakpointAddressException e) {
						// This shouldn't happen
						// TODO: Notify user of weirdness here.
						throw new RuntimeException(e);
					} catch (DebuggerException e) {
						Logger.error("ERROR: Could not add breakpoint @ " +
								Globals.gArch.convertMemoryAddressValueToString(
									mouseAtInstrAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true
								) +
								". (" + e + ")"
						);
					}
				}
			}
		);
		builder.addMenuItem(menuItemAdd);

		// Prepare breakpoint enable item
		menuItemEnable = new JMenuItem("Enable");
		menuItemEnable.addActionListener(
			new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					Breakpoint breakpoint;

					// Get breakpoint at right click address
					breakpoint = Globals.gArch.getDebugger().getBreakpoints().getBreakpoint(BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT, mouseAtInstrAddress);
					try {
						// Enable breakpoint
						breakpoint.setEnabled(true);
					} catch (DebuggerException de) {
						Logger.error("ERROR: Could not enable breakpoint @ " +
								Globals.gArch.convertMemoryAddressValueToString(
									mouseAtInstrAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true
								) +
								". (" + de + ")"
						);
					}
				}
			}
		);
		builder.addMenuItem(menuItemEnable);

		// Prepare breakpoint disable item
		menuItemDisable = new JMenuItem("Disable");
		menuItemDisable.addActionListener(
			new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					Breakpoint breakpoint;

					// Get breakpoint at right click address
					breakpoint = Globals.gArch.getDebugger().getBreakpoints().getBreakpoint(BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT, mouseAtInstrAddress);
					try {
						// Disable breakpoint
						breakpoint.setEnabled(false);
					} catch (DebuggerException de) {
						Logger.error("ERROR: Could not djsable breakpoint @ " +
								Globals.gArch.convertMemoryAddressValueToString(
									mouseAtInstrAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true
								) +
								". (" + de + ")"
						);
					}
				}
			}
		);
		builder.addMenuItem(menuItemDisable);

		// Prepare breakpoint remove item
		menuItemRemove = new JMenuItem("Remove");
		menuItemRemove.addActionListener(
			new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					Breakpoint breakpoint;

					// Get breakpoint at right click address
					breakpoint = Globals.gArch.getDebugger().getBreakpoints().getBreakpoint(BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT, mouseAtInstrAddress);
					try {
						// Remove breakpoint
						Globals.gArch.getDebugger().getBreakpoints().removeBreakpoint(breakpoint);
					} catch (DebuggerException de) {
						Logger.error("ERROR: Could not remove breakpoint @ " +
								Globals.gArch.convertMemoryAddressValueToString(
									mouseAtInstrAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true
								) +
								". (" + de + ")"
						);
					}
				}
			}
		);
		builder.addMenuItem(menuItemRemove);

		return menu;
	}

	/**
	 * This method is called from within the constructor to
	 * initialize the form.
	 * WARNING: Do NOT modify this code. The content of this method is
	 * always regenerated by the FormEditor.
	 */
	private void initComponents() {//GEN-BEGIN:initComponents
		mnuBreakpoint = new JPopupMenu();
		mnuBreakpoint_Add = new JMenuItem();
		mnuBreakpoint_Enable = new JMenuItem();
		mnuBreakpoint_Disable = new JMenuItem();
		mnuBreakpoint_Remove = new JMenuItem();

		mnuBreakpoint_Add.setMnemonic('A');
		mnuBreakpoint_Add.setText("Add breakpoint");
		mnuBreakpoint_Add.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				mnuBreakpoint_AddActionPerformed(evt);
			}
		});

		mnuBreakpoint.add(mnuBreakpoint_Add);

		mnuBreakpoint_Enable.setMnemonic('E');
		mnuBreakpoint_Enable.setText("Enable breakpoint");
		mnuBreakpoint_Enable.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				mnuBreakpoint_EnableActionPerformed(evt);
			}
		});

		mnuBreakpoint.add(mnuBreakpoint_Enable);

		mnuBreakpoint_Disable.setMnemonic('D');
		mnuBreakpoint_Disable.setText("Disable breakpoint");
		mnuBreakpoint_Disable.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				mnuBreakpoint_DisableActionPerformed(evt);
			}
		});

		mnuBreakpoint.add(mnuBreakpoint_Disable);

		mnuBreakpoint_Remove.setMnemonic('R');
		mnuBreakpoint_Remove.setText("Remove breakpoint");
		mnuBreakpoint_Remove.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				mnuBreakpoint_RemoveActionPerformed(evt);
			}
		});

		mnuBreakpoint.add(mnuBreakpoint_Remove);

		setBackground(new Color(225, 225, 225));
		setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		// A fixed monospaced font sets the line metrics that getPreferredSize takes. It is meant
		// to line up with the code view's rows.
		setFont(new Font("Monospaced", Font.PLAIN, 12));
		GroupLayout leftBarLayout = new GroupLayout(this);
		this.setLayout(leftBarLayout);
		leftBarLayout.setHorizontalGroup(
			leftBarLayout.createParallelGroup(GroupLayout.LEADING)
			.add(0, 26, Short.MAX_VALUE)
		);
		leftBarLayout.setVerticalGroup(
			leftBarLayout.createParallelGroup(GroupLayout.LEADING)
			.add(0, 298, Short.MAX_VALUE)
		);
	}//GEN-END:initComponents

	private void mnuBreakpoint_DisableActionPerformed(ActionEvent evt) {//GEN-FIRST:event_mnuBreakpoint_DisableActionPerformed
	}//GEN-LAST:event_mnuBreakpoint_DisableActionPerformed

	private void mnuBreakpoint_EnableActionPerformed(ActionEvent evt) {//GEN-FIRST:event_mnuBreakpoint_EnableActionPerformed
	}//GEN-LAST:event_mnuBreakpoint_EnableActionPerformed

	private void mnuBreakpoint_RemoveActionPerformed(ActionEvent evt) {//GEN-FIRST:event_mnuBreakpoint_RemoveActionPerformed
	}//GEN-LAST:event_mnuBreakpoint_RemoveActionPerformed

	private void mnuBreakpoint_AddActionPerformed(ActionEvent evt) {//GEN-FIRST:event_mnuBreakpoint_AddActionPerformed
	}//GEN-LAST:event_mnuBreakpoint_AddActionPerformed

}
