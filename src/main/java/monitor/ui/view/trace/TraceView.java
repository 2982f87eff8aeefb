/*
 * Displays the debugger's trace as a scrollable rendering of one of two sequences, debug or pure,
 * and offers a popup menu to switch between them, turn tracing on or off and clear the trace. It
 * registers for session events on construction. On session start it subscribes to the debugger's
 * debug events and the trace's update events, and it drops those subscriptions on session end.
 * Each completed trace update builds render info for both sequences, and the check box picks which
 * one the render panel shows. Debug actions and trace updates disable the trace menu items until
 * the matching end event enables them again.
 */
package monitor.ui.view.trace;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import monitor.Globals;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.event.TraceListener;
import monitor.architecture.generic.debugger.trace.Sequence;
import monitor.architecture.generic.debugger.trace.Trace;
import monitor.architecture.generic.event.SessionListener;
import monitor.ui.MenuBuilder;
import monitor.ui.components.ScrollPane;
import monitor.ui.components.Viewport;

import org.jdesktop.layout.GroupLayout;

public class TraceView extends JPanel
		implements	SessionListener, DebugEventListener, TraceListener,
					KeyListener, MouseListener {

	/**
	 * Pixel metrics of a space in the panel's monospaced font, passed to every SequenceRenderInfo
	 * so text layout uses one cell size; they are final and fixed at construction.
	 */
	protected final int charWidth;
	protected final int charHeight;
	protected final int charAscent;

	/**
	 * Both are rebuilt on each completed trace update and are null before the first update, after
	 * a clear and at session start; the one not shown is kept so toggling the check box needs no
	 * rebuild.
	 */
	protected SequenceRenderInfo debugSeqRenderInfo;
	protected SequenceRenderInfo pureSeqRenderInfo;
	protected TraceRenderPanel traceRenderPanel;
	protected JScrollBar horzScrollBar;
	protected JScrollBar vertScrollBar;

	/**
	 * Selects which of the two render infos is handed to the panel; it starts true and afterwards
	 * follows the check box.
	 */
	protected boolean showDebugSeq;

	protected JCheckBoxMenuItem menuItemShowDebugEvents;
	protected JMenuItem menuItemEnableTrace;
	protected JMenuItem menuItemDisableTrace;
	protected JMenuItem menuItemClearSequences;

	/**
	 * Order matters here: initComponents creates the scroll pane and sets the font, both used by
	 * the next steps, and createPopupMenu creates the menu items whose state is set at the end.
	 */
	public TraceView() {
		initComponents();

		traceRenderPanel = new TraceRenderPanel();
		scrollPane.setViewportView(traceRenderPanel);
		// The viewport gets the render panel's background so any area the panel does not cover
		// shows the same color.
		scrollPane.getViewport().setBackground(traceRenderPanel.getBackground());
		// SIMPLE_SCROLL_MODE repaints the whole visible view on each scroll instead of copying
		// pixels.
		scrollPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);

		horzScrollBar = scrollPane.getHorizontalScrollBar();
		vertScrollBar = scrollPane.getVerticalScrollBar();

		//calculate character rendering info
		FontMetrics fontMetrics = getFontMetrics(getFont());
		// The metrics come from the Monospaced 12-point font set in initComponents, so the width
		// of a space equals the width of every character.
		charWidth = fontMetrics.charWidth(' ');
		charHeight = fontMetrics.getHeight();
		charAscent = fontMetrics.getMaxAscent();

		// Only session events are subscribed here; the debugger and trace listeners are added per
		// session, through the Architecture passed to onSessionStart.
		Globals.gArch.addSessionListener(this);
		addKeyListener(this);
		addMouseListener(this);
		// Mouse presses on this panel, the render panel and the scroll pane all request focus for
		// this view, so the key scrolling in keyPressed works wherever the user clicks.
		traceRenderPanel.addMouseListener(this);
		scrollPane.addMouseListener(this);

		JPopupMenu menu = createPopupMenu();
		traceRenderPanel.setComponentPopupMenu(menu);

		// Before any session, every menu item is disabled, and Enable is shown while Disable is
		// hidden so only one of the pair is visible.
		showDebugSeq = true;
		menuItemShowDebugEvents.setSelected(showDebugSeq);
		menuItemShowDebugEvents.setEnabled(false);
		menuItemEnableTrace.setEnabled(false);
		menuItemEnableTrace.setVisible(true);
		menuItemDisableTrace.setEnabled(false);
		menuItemDisableTrace.setVisible(false);
		menuItemClearSequences.setEnabled(false);
	}

	/* (non-Javadoc)
	 * @see monitor.architecture.generic.event.SessionListener#onSessionPreStart(monitor.architecture.generic.Architecture)
	 */
	@Override
	public void onSessionPreStart(Architecture arch) {
	}

	/* (non-Javadoc)
	 * @see monitor.architecture.generic.event.SessionListener#onSessionStart(monitor.architecture.generic.Architecture)
	 */
	@Override
	public void onSessionStart(Architecture arch) {
		// These listeners are removed again in onSessionEnd through the same debugger.
		arch.getDebugger().addDebugEventListener(this);
		Trace trace = arch.getDebugger().getTrace();
		trace.addTraceListener(this);

		menuItemShowDebugEvents.setEnabled(true);

		menuItemEnableTrace.setEnabled(true);
		// Visibility mirrors the trace's current state: when tracing is already on, only Disable
		// is shown, and when it is off, only Enable.
		menuItemEnableTrace.setVisible(!trace.isEnabled());
		menuItemDisableTrace.setEnabled(true);
		menuItemDisableTrace.setVisible(trace.isEnabled());

		menuItemClearSequences.setEnabled(true);

		// A new session starts with no render info until the first trace update completes, and the
		// panel is handed null.
		debugSeqRenderInfo = null;
		pureSeqRenderInfo = null;
		setSequenceRenderingInfo(null);
	}

	/* (non-Javadoc)
	 * @see monitor.architecture.generic.event.SessionListener#onSessionPreEnd(monitor.architecture.generic.Architecture)
	 */
	@Override
	public void onSessionPreEnd(Architecture arch) {
	}

	/* (non-Javadoc)
	 * @see monitor.architecture.generic.event.SessionListener#onSessionEnd(monitor.architecture.generic.Architecture)
	 */
	@Override
	public void onSessionEnd(Architecture arch) {
		arch.getDebugger().removeDebugEventListener(this);
		arch.getDebugger().getTrace().removeTraceListener(this);

		menuItemShowDebugEvents.setEnabled(false);
		menuItemEnableTrace.setEnabled(false);
		menuItemDisableTrace.setEnabled(false);
		menuItemClearSequences.setEnabled(false);
	}

	/* (non-Javadoc)
	 * @see monitor.architecture.generic.event.SessionListener#onSessionClear(monitor.architecture.generic.Architecture)
	 */
	@Override
	public void onSessionClear(Architecture arch) {
		// The same reset as at session start; listeners and menu state are left as they are.
		debugSeqRenderInfo = null;
		pureSeqRenderInfo = null;
		setSequenceRenderingInfo(null);
	}

	/* (non-Javadoc)
	 * @see monitor.architecture.generic.debugger.event.TraceListener#onTraceUpdateStart(monitor.architecture.generic.debugger.trace.Trace)
	 */
	@Override
	public void onTraceUpdateStart(Trace trace) {
		// The panel is flagged and repainted at once so the update state shows while the trace is
		// being rebuilt; onTraceUpdateComplete clears the flag.
		traceRenderPanel.setUpdateInProgress(true);
		traceRenderPanel.repaint();

		// Items that act on the trace stay disabled until the update completes.
		menuItemEnableTrace.setEnabled(false);
		menuItemDisableTrace.setEnabled(false);
		menuItemClearSequences.setEnabled(false);
	}

	/* (non-Javadoc)
	 * @see monitor.architecture.generic.debugger.event.TraceListener#onTraceUpdateComplete(monitor.architecture.generic.debugger.trace.Trace)
	 */
	@Override
	public void onTraceUpdateComplete(Trace trace) {
		// Both sequences are converted on every update, and their dimensions are calculated before
		// either is handed to the panel in setSequenceRenderingInfo, which revalidates it.
		debugSeqRenderInfo = generateRenderInfo(trace.getSequence(Trace.SequenceType.DEBUG));
		debugSeqRenderInfo.calculateRenderDimensions();

		pureSeqRenderInfo = generateRenderInfo(trace.getSequence(Trace.SequenceType.PURE));
		pureSeqRenderInfo.calculateRenderDimensions();

		// The in-progress flag is cleared before the new info is set, so the repaint triggered
		// there draws the new sequence.
		traceRenderPanel.setUpdateInProgress(false);
		setSequenceRenderingInfo((showDebugSeq)? debugSeqRenderInfo : pureSeqRenderInfo);

		menuItemEnableTrace.setEnabled(true);
		menuItemDisableTrace.setEnabled(true);
		menuItemClearSequences.setEnabled(true);
	}

	/* (non-Javadoc)
	 * @see monitor.architecture.generic.debugger.event.DebugEventListener#onDebugActionStart(monitor.architecture.generic.debugger.Debugger)
	 */
	@Override
	public void onDebugActionStart(Debugger debugger) {
	}

	/* (non-Javadoc)
	 * @see monitor.architecture.generic.debugger.event.DebugEventListener#onDebugActionEnd(monitor.architecture.generic.debugger.Debugger)
	 */
	@Override
	public void onDebugActionEnd(Debugger debugger) {
	}

	/* (non-Javadoc)
	 * @see monitor.architecture.generic.debugger.event.DebugEventListener#onSingleStepStart(monitor.architecture.generic.debugger.Debugger)
	 */
	@Override
	public void onSingleStepStart(Debugger debugger) {
		//disable all UI elements here that may cause
		//a premature update of the trace information
		menuItemEnableTrace.setEnabled(false);
		menuItemDisableTrace.setEnabled(false);
		menuItemClearSequences.setEnabled(false);
	}

	/* (non-Javadoc)
	 * @see monitor.architecture.generic.debugger.event.DebugEventListener#onSingleStepEnd(monitor.architecture.generic.debugger.Debugger)
	 */
	@Override
	public void onSingleStepEnd(Debugger debugger) {
		//re-enable all UI elements disabled in
		//onSingleStepStart()
		menuItemEnableTrace.setEnabled(true);
		menuItemDisableTrace.setEnabled(true);
		menuItemClearSequences.setEnabled(true);
	}

	/* (non-Javadoc)
	 * @see monitor.architecture.generic.debugger.event.DebugEventListener#onContinueStart(monitor.architecture.generic.debugger.Debugger)
	 */
	@Override
	public void onContinueStart(Debugger debugger) {
		//disable all UI elements here that may cause
		//a premature update of the trace information
		menuItemEnableTrace.setEnabled(false);
		menuItemDisableTrace.setEnabled(false);
		menuItemClearSequences.setEnabled(false);
	}

	/* (non-Javadoc)
	 * @see monitor.architecture.generic.debugger.event.DebugEventListener#onContinueEnd(monitor.architecture.generic.debugger.Debugger, boolean)
	 */
	@Override
	public void onContinueEnd(Debugger debugger, boolean breakPointReached) {
		//re-enable all UI elements disabled in
		//onContinueStart()
		menuItemEnableTrace.setEnabled(true);
		menuItemDisableTrace.setEnabled(true);
		menuItemClearSequences.setEnabled(true);
	}

	/* (non-Javadoc)
	 * @see monitor.architecture.generic.debugger.event.DebugEventListener#onSystemReset(monitor.architecture.generic.debugger.Debugger)
	 */
	@Override
	public void onSystemReset(Debugger debugger) {
	}

	/* (non-Javadoc)
	 * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
	 */
	@Override
	public void keyPressed(KeyEvent evt) {
		// Each press moves the view by one unit or one block of a scroll bar; other keys leave the
		// position unchanged, and scrollTo is still called with it.
		Point viewPos = scrollPane.getViewport().getViewPosition();

		switch(evt.getKeyCode()) {
			case KeyEvent.VK_PAGE_UP:
				// The argument gives the scroll direction, -1 for up and 1 for down, since a
				// scroll bar's increment may differ by direction.
				viewPos.y -= vertScrollBar.getBlockIncrement(-1);
				break;
			case KeyEvent.VK_PAGE_DOWN:
				viewPos.y += vertScrollBar.getBlockIncrement(1);
				break;
			case KeyEvent.VK_UP:
				viewPos.y -= vertScrollBar.getUnitIncrement(-1);
				break;
			case KeyEvent.VK_DOWN:
				viewPos.y += vertScrollBar.getUnitIncrement(1);
				break;
			case KeyEvent.VK_LEFT:
				viewPos.x -= vertScrollBar.getUnitIncrement(-1);
				break;
			case KeyEvent.VK_RIGHT:
				viewPos.x += vertScrollBar.getUnitIncrement(1);
				break;
		}

		//move view position
		((Viewport)scrollPane.getViewport()).scrollTo(viewPos.x, viewPos.y);
	}

	/* (non-Javadoc)
	 * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
	 */
	@Override
	public void keyReleased(KeyEvent evt) {
	}

	/* (non-Javadoc)
	 * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
	 */
	@Override
	public void keyTyped(KeyEvent evt) {
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseClicked(MouseEvent evt) {
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseEntered(MouseEvent evt) {
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseExited(MouseEvent evt) {
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	@Override
	public void mousePressed(MouseEvent evt) {
		//request input focus to enable scrolling by key
		//events (see keyPressed() above).
		requestFocusInWindow();
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseReleased(MouseEvent evt) {
	}

	/**
	 * Builds the four menu items and stores them in fields that other methods enable, disable and
	 * show or hide; the separator sets Clear apart from the other items.
	 */
	protected JPopupMenu createPopupMenu() {
		JPopupMenu menu = new JPopupMenu();
		MenuBuilder menuBuilder = new MenuBuilder(menu);

		menuItemShowDebugEvents = new JCheckBoxMenuItem("Show debug events");
		menuItemShowDebugEvents.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// The switch takes effect at once with the already built info for the chosen
				// sequence, or null if no update has completed yet.
				showDebugSeq = menuItemShowDebugEvents.isSelected();
				setSequenceRenderingInfo((showDebugSeq)? debugSeqRenderInfo : pureSeqRenderInfo);
			}
		});
		menuBuilder.addMenuItem(menuItemShowDebugEvents);

		menuItemEnableTrace = new JMenuItem("Enable trace");
		menuItemEnableTrace.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// The trace is looked up through Globals.gArch at click time instead of being kept
				// in a field.
				Trace trace = Globals.gArch.getDebugger().getTrace();
				if(trace != null) {
					trace.setEnabled(true);
					// The state is read back before the items are swapped, so if the trace stays
					// off, the Enable item remains shown.
					if(trace.isEnabled()) {
						menuItemEnableTrace.setVisible(false);
						menuItemDisableTrace.setVisible(true);
					}
				}
			}
		});
		menuBuilder.addMenuItem(menuItemEnableTrace);

		menuItemDisableTrace = new JMenuItem("Disable trace");
		menuItemDisableTrace.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				Trace trace = Globals.gArch.getDebugger().getTrace();
				if(trace != null) {
					trace.setEnabled(false);
					if(!trace.isEnabled()) {
						menuItemEnableTrace.setVisible(true);
						menuItemDisableTrace.setVisible(false);
					}
				}
			}
		});
		menuBuilder.addMenuItem(menuItemDisableTrace);

		menuItemClearSequences = new JMenuItem("Clear trace sequences");
		menuItemClearSequences.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				Trace trace = Globals.gArch.getDebugger().getTrace();
				if(trace != null) {
					// Both render infos are dropped together so the check box cannot switch back
					// to a sequence from before the clear.
					trace.clear();
					debugSeqRenderInfo = null;
					pureSeqRenderInfo = null;
					setSequenceRenderingInfo(null);
				}
			}
		});
		menuBuilder.addSeparator();
		menuBuilder.addMenuItem(menuItemClearSequences);

		return menu;
	}

	/**
	 * Each SequenceRenderInfo gets the current debugger and this view's character metrics.
	 */
	protected SequenceRenderInfo generateRenderInfo(Sequence seq) {
		return new SequenceRenderInfo(Globals.gArch.getDebugger(), seq, charWidth, charHeight, charAscent);
	}

	/**
	 * Keeps the user's scroll position across a content change: the position is read before the
	 * new info is set and applied again afterwards.
	 */
	protected void setSequenceRenderingInfo(SequenceRenderInfo seqRI) {
		//store view position
		final Point orgViewPos = scrollPane.getViewport().getViewPosition();

		//set sequence rendering info
		//revalidate and repaint view
		traceRenderPanel.setSequenceRenderingInfo(seqRI);
		// revalidate only queues a layout pass that may change the view size, so the restore is
		// posted with invokeLater to run after that pass.
		traceRenderPanel.revalidate();
		traceRenderPanel.repaint();

		//restore previous view position
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				((Viewport)scrollPane.getViewport()).scrollTo(orgViewPos.x, orgViewPos.y);
			}
		});
	}

	/**
	 * Creates the scroll pane and sets the white background and Monospaced font that the
	 * constructor relies on; the layout lets the scroll pane fill the panel, starting at 428 by
	 * 307 pixels and growing without limit.
	 */
	private void initComponents() {
		scrollPane = new ScrollPane();

		setBackground(new Color(255, 255, 255));
		setFont(new Font("Monospaced", Font.PLAIN, 12));

		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
				.add(scrollPane, GroupLayout.DEFAULT_SIZE, 428, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
				.add(scrollPane, GroupLayout.DEFAULT_SIZE, 307, Short.MAX_VALUE)
		);
	}

	/**
	 * Package-private; it is assigned only in initComponents.
	 */
	JScrollPane scrollPane;
}
