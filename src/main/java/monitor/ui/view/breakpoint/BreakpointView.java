package monitor.ui.view.breakpoint;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

import monitor.Globals;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.breakpoint.BreakpointTypes;
import monitor.architecture.generic.event.SessionListener;
import monitor.ui.components.ScrollPane;
import monitor.ui.components.Viewport;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * This component provides a way to view the breakpoints in the system.
 *
 */
public class BreakpointView extends JPanel implements SessionListener, KeyListener,
		MouseListener {
	/**
	 * Cached in the constructor so keyPressed can ask the scroll pane's own bars for unit and
	 * block increments.
	 */
	private JScrollBar horzScrollBar;
	private JScrollBar vertScrollBar;
	private ContentPanel pnlContent;
	JScrollPane scrollPane;

	/**
	 * Registers with the global architecture for session events, so a session must exist on
	 * Globals.gArch before this view is built.
	 */
	public BreakpointView() {
		initComponents();

		// The content panel takes its scroll step sizes from this view's font, so initComponents
		// must run first to set the monospaced font.
		pnlContent = new ContentPanel(getFont());
		pnlContent.setOpaque(false);
		scrollPane.setViewportView(pnlContent);
		scrollPane.getViewport().setBackground(getBackground());
		horzScrollBar = scrollPane.getHorizontalScrollBar();
		vertScrollBar = scrollPane.getVerticalScrollBar();
		Globals.gArch.addSessionListener(this);

		// Add keyboard listener to handle window scrolling.
		addKeyListener(this);
		addMouseListener(this);
		// Listening on the content panel as well as this view means a click anywhere inside the
		// scroll area brings keyboard focus here.
		pnlContent.addMouseListener(this);
	}

	/*
	 * SessionListener methods.
	 */
	@Override
	public void onSessionPreStart(Architecture architecture) {
		// Old panels are dropped and the layout cleared before a new GroupLayout is installed;
		// each session start rebuilds the whole list from the debugger's breakpoint types.
		pnlContent.removeAll();
		pnlContent.setLayout(null);
		pnlContent.revalidate();
		initContentPanel(architecture);
	}
	
	@Override
	public void onSessionStart(Architecture architecture) { }

	@Override
	public void onSessionPreEnd(Architecture architecture) { }

	@Override
	public void onSessionEnd(Architecture architecture) { }

	@Override
	public void onSessionClear(Architecture architecture) {
		// Only the layout is cleared; the panels stay as children until the next session start
		// removes them.
		pnlContent.setLayout(null);
		pnlContent.revalidate();
	}

	/**
	 * Used to initialize all that's actually in the content panel.
	 * Because of the declarative and extensible nature of the
	 * GroupLayout, this code is super freaking ugly.
	 * @param architecture
	 */
	protected void initContentPanel(Architecture architecture) {
		GroupLayout layout = new GroupLayout(pnlContent);
		pnlContent.setLayout(layout);

		int breakpointTypes[] = architecture.getDebugger().getBreakpointTypes();

		/*
		 * Initialize each of the breakpoint panels, which are all
		 * similar but contain perturbations due to instructions.
		 */
		BreakpointSetPanel pnlSets[] = new BreakpointSetPanel[breakpointTypes.length];
		for(int i=0; i<breakpointTypes.length; i++) {
			int type = breakpointTypes[i];
			// Type 0 holds instruction breakpoints.
			if(type == BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT) {
				// Type 0 gets the instruction variant, which adds an instruction column and a goto
				// menu item.
				pnlSets[i] = new InstructionBreakpointSetPanel(type);
			} else {
				pnlSets[i] = new BreakpointSetPanel(type);
			}
			String typeName = architecture.getDebugger().getBreakpointTypeName(type);
			// Capitalizes the first letter, e.g. "instruction" becomes "Instruction". An empty
			// type name would throw here.
			String description = typeName.substring(0, 1).toUpperCase() + typeName.substring(1);
			pnlSets[i].setDescription(description+":");
		}
		RunUntilPanel pnlRunUntil = new RunUntilPanel();
		pnlRunUntil.setDescription("Run until:");


		/*
		 * Add in each of the panels, followed by the run until panel,
		 * stacked vertically.
		 */
		GroupLayout.ParallelGroup horizontalGroup = layout.createParallelGroup();
		// Every panel keeps its preferred width; nothing stretches to fill the viewport.
		for (int i = 0; i < pnlSets.length; i++) {
			horizontalGroup.add(pnlSets[i], GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
		}
		horizontalGroup.add(pnlRunUntil, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
		layout.setHorizontalGroup(horizontalGroup);

		GroupLayout.SequentialGroup verticalGroup = layout.createSequentialGroup();
		for (int i = 0; i < pnlSets.length; i++) {
			verticalGroup.add(pnlSets[i], GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
			// A related gap follows every set panel, including the last one, so the run until
			// panel gets the same spacing.
			verticalGroup.addPreferredGap(LayoutStyle.RELATED);
		}
		verticalGroup.add(pnlRunUntil, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
		layout.setVerticalGroup(verticalGroup);

		pnlContent.revalidate();
	}

	/*
	 * KeyListener methods.
	 */
	/** Scroll the window as necessary based on the key pressed. */
	public void keyPressed(KeyEvent evt) {
		// A key with no case leaves location unchanged, so the scrollTo below just scrolls to
		// where the view already is.
		Point location = scrollPane.getViewport().getViewPosition();
		switch (evt.getKeyCode()) {
		case KeyEvent.VK_DOWN:
			location.y += vertScrollBar.getUnitIncrement(1);
			break;
		case KeyEvent.VK_UP:
			location.y -= vertScrollBar.getUnitIncrement(-1);
			break;
		case KeyEvent.VK_LEFT:
			location.x -= horzScrollBar.getUnitIncrement(-1);
			break;
		case KeyEvent.VK_RIGHT:
			location.x += horzScrollBar.getUnitIncrement(1);
			break;
		case KeyEvent.VK_PAGE_DOWN:
			location.y += vertScrollBar.getBlockIncrement(1);
			break;
		case KeyEvent.VK_PAGE_UP:
			location.y -= vertScrollBar.getBlockIncrement(-1);
			break;
		}
		((Viewport)scrollPane.getViewport()).scrollTo((int)location.getX(), (int)location.getY());
	}
	public void keyReleased(KeyEvent evt) { }
	public void keyTyped(KeyEvent evt) { }

	@Override
	public void mouseClicked(MouseEvent e) { }
	@Override
	public void mouseEntered(MouseEvent e) { }
	@Override
	public void mouseExited(MouseEvent e) { }
	@Override
	public void mousePressed(MouseEvent e) {
		/* When the user clicks on the panel, we want to request
		 * that the panel gets the key strokes, therefore allowing
		 * for easier scrolling of the window through keyboard arrows
		 * and page up/down keys.
		 */
		requestFocusInWindow();
	}
	@Override
	public void mouseReleased(MouseEvent e) { }

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		// Created here because the constructor reads scrollPane straight after this method
		// returns.
		scrollPane = new ScrollPane();

		setBackground(new java.awt.Color(255, 255, 255));
		setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 12));
		scrollPane.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 12));

		org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(scrollPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 440, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(scrollPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 197, Short.MAX_VALUE)
		);
	}

	/* Content panel that scrolls by whole characters and by visible pages. */
	private static class ContentPanel extends JPanel implements Scrollable {
		private int charWidth;
		private int charHeight;

		public ContentPanel(Font anchorFont) {
			FontMetrics metrics = getFontMetrics(anchorFont);
			// Horizontal steps use the width of a space, which matches every glyph only in a
			// monospaced font.
			charWidth = metrics.charWidth(' ');
			charHeight = metrics.getHeight();
		}

		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		public int getScrollableBlockIncrement(Rectangle visible, int orientation,
				int direction) {
			switch (orientation) {
			case SwingConstants.HORIZONTAL:
				return visible.width;
			case SwingConstants.VERTICAL:
				return visible.height;
			}
			// An orientation other than horizontal or vertical yields -1.
			return -1;
		}

		public boolean getScrollableTracksViewportHeight() {
			return false;
		}

		public boolean getScrollableTracksViewportWidth() {
			return false;
		}

		public int getScrollableUnitIncrement(Rectangle visible, int orientation,
				int direction) {
			switch (orientation) {
			case SwingConstants.HORIZONTAL:
				return charWidth;
			case SwingConstants.VERTICAL:
				return charHeight;
			}
			return -1;
		}
	}
}
