/*
 * Draws a scrollable execution trace, held as a tree of SequenceRenderInfo nodes, inside a
 * JScrollPane. When the viewport scrolls or resizes, or new render info is set, sizeComponent
 * measures the right sidebar from the nodes in view and resizes the panel to at least the
 * viewport. paint then finds the first top-level node that touches the top of the view and walks
 * the nodes in order. For each node it draws a coloured left-sidebar column per nesting depth and
 * a labelled right-sidebar bar, and for leaves it draws instruction lines, debugger event bars or
 * a hatched gap. It stops once a node reaches the bottom of the view.
 */
package monitor.ui.view.trace;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Collections;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import monitor.Globals;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.debugger.trace.MarkerBlock;
import monitor.architecture.generic.ui.instruction.BasicLineRendererContext;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;
import monitor.architecture.generic.ui.instruction.InstructionLineRenderer;
import monitor.architecture.generic.ui.instruction.LineRenderer;
import monitor.architecture.generic.ui.instruction.LineRendererContext;
import monitor.misc.NodeLinkedList;
import monitor.misc.NumberFormat;
import monitor.misc.Tree;

public class TraceRenderPanel extends JPanel implements Scrollable {
	/*---------------------------------------------------------------------------
	 * Member objects
	 *---------------------------------------------------------------------------*/
	protected SequenceRenderInfo seqRenderInfo;
	
	/**
	 * Metrics of the fixed Monospaced font set in initComponents; every centring calculation
	 * multiplies string length by charWidth, which is exact only because all glyphs share this
	 * width.
	 */
	protected final int charWidth;
	protected final int charHeight;
	protected final int charAscent;
	/**
	 * Pixel width of one left-sidebar column per depth; with charWidth 7 it is 21 / 2 = 10 after
	 * integer division.
	 */
	protected final int leftBarWidth;
	/**
	 * Counted in characters, not pixels, since every use multiplies it by charWidth; an address
	 * size of 4 with a two-character prefix gives 4 * 2 + 2 + 3 = 13 characters.
	 */
	protected final int addressColWidth;
	
	protected Rectangle rightSidebarLastClipRect;
	/**
	 * Widest right-sidebar label per depth, indexed by depth and rebuilt by
	 * computeRightSidebarLayout from only the nodes reached from the first visible one.
	 */
	protected int[] rightSidebarDepthWidth;
	/**
	 * Sum of rightSidebarDepthWidth, so it changes as different nodes scroll into view.
	 */
	protected int rightSidebarWidth;
	protected int lastPaintFullWidth;
	
	protected JViewport viewport;
	protected JScrollPane scrollPane;
	
	/**
	 * Only stored here; the banner appears or disappears at the next paint.
	 */
	protected boolean updateInProgress;
	
	/*---------------------------------------------------------------------------
	 * Static members
	 *---------------------------------------------------------------------------*/
	public static final Color DIVIDING_LINE_COLOR = new Color(225, 225, 225);
	/**
	 * Debugger command events get blue bars and halts get red bars, both with white text.
	 */
	public static final Color DEBUG_CMD_BACKGROUND_COLOR = new Color(0, 64, 192);
	public static final Color DEBUG_CMD_FOREGROUND_COLOR = Color.WHITE;
	public static final Color HALT_BACKGROUND_COLOR = new Color(192, 0, 0);
	public static final Color HALT_FOREGROUND_COLOR = Color.WHITE;
	public static final Color UPDATE_IN_PROGRESS_BACKGROUND_COLOR = new Color(64, 64, 64);
	public static final Color UPDATE_IN_PROGRESS_FOREGROUND_COLOR = Color.WHITE;
	
	public static final Color GAP_COLOR = new Color(225, 225, 225);
	
	public static final int GAP_AFTER_LEFT_SIDEBAR = 2;
	public static final int GAP_BEFORE_RIGHT_SIDEBAR = 2;
	/**
	 * Unlike the two pixel gaps above, this gap is in characters: it is added into addressColWidth
	 * and scaled by charWidth when the address separator line is placed.
	 */
	public static final int GAP_AFTER_ADDRESS_COL = 3;
	
	public static final Color ADDRESS_COLOR = new Color(0, 0, 128);
	public static final Color ADDRESS_COL_LINE_COLOR = new Color(225, 225, 255);
	
	/*---------------------------------------------------------------------------
	 * Constructors
	 *---------------------------------------------------------------------------*/
	public TraceRenderPanel() {
		// Must run before the metrics below, because it sets the font they are measured from.
		initComponents();
		
		setSize(0, 0);
		
		FontMetrics fontMetrics = getFontMetrics(getFont());
		charWidth = fontMetrics.charWidth(' ');
		charHeight = fontMetrics.getHeight();
		charAscent = fontMetrics.getMaxAscent();
		
		// Width is one and a half characters.
		leftBarWidth = charWidth * 3 / 2;
		
		addressColWidth = Globals.gArch.getMemoryAddressSize() * 2 + NumberFormat.UNSIGNED_HEXADECIMAL.getPrefix().length() + GAP_AFTER_ADDRESS_COL;
	}

	/*---------------------------------------------------------------------------
	 * Getters and setters.
	 *---------------------------------------------------------------------------*/
	public void addNotify() {
		super.addNotify();
		// These casts throw unless the panel is the direct view of a JViewport inside a
		// JScrollPane, and sizeComponent later relies on scrollPane being set here.
		viewport = (JViewport)getParent();
		scrollPane = (JScrollPane)viewport.getParent();
		
		// Each scroll or resize of the viewport re-sizes the panel, because the right sidebar
		// width depends on which nodes are currently visible.
		viewport.addChangeListener(
				new ChangeListener() {
					public void stateChanged(ChangeEvent e) {
						sizeComponent();
					}
				}
		);
	}
	
	public Dimension getPreferredScrollableViewportSize() {
		return super.getPreferredSize();
	}

	/**
	 * Rounds a page down to whole characters or lines; a visible height of 305 with charHeight 17
	 * scrolls 17 * 17 = 289 pixels.
	 */
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		switch (orientation) {
			case JScrollBar.HORIZONTAL:
				return (visibleRect.width / charWidth) * charWidth;
			case JScrollBar.VERTICAL:
				return (visibleRect.height / charHeight) * charHeight;
		}
		
		return 0;
	}

	/**
	 * Neither dimension follows the viewport; sizeComponent sets the size itself to the larger of
	 * the viewport and the content.
	 */
	public boolean getScrollableTracksViewportHeight() {
		return false;
	}

	public boolean getScrollableTracksViewportWidth() {
		return false;
	}

	/**
	 * One line height is used for both orientations.
	 */
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		return charHeight;
	}
	
	public void setSequenceRenderingInfo(SequenceRenderInfo seqRenderInfo) {
		this.seqRenderInfo = seqRenderInfo;
		// Needs the panel to already have a parent, since sizeComponent reads the parent's size.
		sizeComponent();
	}
	
	public void setUpdateInProgress(boolean updateInProgress) {
		this.updateInProgress = updateInProgress;
	}
	
	/*---------------------------------------------------------------------------
	 * Methods that override java.awt.Component.
	 *---------------------------------------------------------------------------*/
	public void paint(Graphics g) {
		Graphics2D g2d = (Graphics2D)g;
		
		g2d.setFont(getFont());
		
		Rectangle visRect = getVisibleRect();
		
		g2d.setColor(getBackground());
		// Only the visible rectangle is cleared and drawn, so all coordinates below are absolute
		// panel coordinates tested against visRect.
		g2d.fillRect(visRect.x, visRect.y, visRect.width, visRect.height);
		
		if (seqRenderInfo != null) {
			Tree<SequenceRenderInfo.NodeRenderInfo> renderTree = seqRenderInfo.getRenderTree();
			
			new BasicLineRendererContext(this, g);
			
			InstructionDisplayManager im = Globals.gArch.getUserInterface().getInstructionDisplayManager();
			LineRenderer instrRenderer = im.getLineRenderer(InstructionDisplayManager.LINE_TYPE_INSTRUCTION);
			LineRenderer labelRenderer = im.getLineRenderer(InstructionDisplayManager.LINE_TYPE_LABEL);
			
			// Null when the tree is empty or the view's top lies below the last node; then nothing
			// but the background is drawn.
			NodeLinkedList.Node<Tree.Node<SequenceRenderInfo.NodeRenderInfo>> startRenderNode = findFirstNodeToRender(renderTree, visRect.y);
			
			if (startRenderNode != null) {
				boolean continueRendering = true;
				// Each top-level node draws its whole subtree; the walk ends when a node reports
				// that it reached the visible bottom.
				do {
					continueRendering = renderNode(g2d, startRenderNode.value, visRect, instrRenderer, labelRenderer);
					startRenderNode = startRenderNode.getNext();
				} while (startRenderNode != null && continueRendering);
			}
		}
		
		// Drawn last so the banner overlays the trace on the bottom line of the view.
		if (updateInProgress) {
			drawUpdateInProgress(g2d, visRect);
		}
	}
	
	protected void drawUpdateInProgress(Graphics2D g2d, Rectangle visRect) {
		int x1 = visRect.x;
		int y2 = visRect.y + visRect.height;
		int y1 = y2 - charHeight;
		int x2 = x1 + visRect.width;
		g2d.setColor(UPDATE_IN_PROGRESS_BACKGROUND_COLOR);
		g2d.fillRect(x1, y1, x2 - x1, y2 - y1);
		
		String message = "Update in progress...";
		// Centres by character count; with width 400 and charWidth 7 the 21-character message
		// starts (400 - 147) / 2 = 126 pixels in.
		x1 += (visRect.width - message.length() * charWidth) / 2;
		
		g2d.setColor(UPDATE_IN_PROGRESS_FOREGROUND_COLOR);
		g2d.drawString(message, x1, y1 + charAscent);
	}

	protected NodeLinkedList.Node<Tree.Node<SequenceRenderInfo.NodeRenderInfo>> findFirstNodeToRender(Tree<SequenceRenderInfo.NodeRenderInfo> renderTree, int visibleYTop) {
		NodeLinkedList<Tree.Node<SequenceRenderInfo.NodeRenderInfo>> childList = renderTree.getRootNode().getChildList();
		
		if (childList != null) {
			NodeLinkedList.Node<Tree.Node<SequenceRenderInfo.NodeRenderInfo>> childNode = childList.getHead();
			
			// Holds the bottom of the previous node, so the gaps between nodes count as part of
			// the following node.
			int lastNodeTopY = 0;
			while (childNode != null) {
				Tree.Node<SequenceRenderInfo.NodeRenderInfo> node = childNode.value;
				SequenceRenderInfo.NodeRenderInfo nodeInfo = node.value;
				
				// With nodes at topY 0 height 30 and topY 30 height 45, a view top of 40 fails the
				// first test (40 < 30 is false) and matches the second.
				if (visibleYTop >= lastNodeTopY && visibleYTop < (nodeInfo.getTopY() + nodeInfo.getRenderHeight()))
					return childNode;
				
				lastNodeTopY = nodeInfo.getTopY() + nodeInfo.getRenderHeight();
				
				childNode = childNode.getNext();
			}
		}
		
		return null;
	}
	
	protected boolean renderNode(Graphics2D g2d, Tree.Node<SequenceRenderInfo.NodeRenderInfo> renderNode, Rectangle visRect, LineRenderer instrRenderer, LineRenderer labelRenderer) {
		SequenceRenderInfo.NodeRenderInfo nodeInfo = renderNode.value;
		
		int nodeY = nodeInfo.getTopY();
		int visBottomY = visRect.y + visRect.height;
		// Returning false tells every enclosing loop to stop, because all later nodes lie further
		// down.
		if (nodeY >= visBottomY)
			return false;
		
		// Sidebars are drawn before the children, so the children's own sidebar bars paint over
		// the deeper part of the parent's bar.
		renderNodeLeftSidebar(g2d, renderNode, visRect);
		
		renderNodeRightSidebar(g2d, renderNode, visRect);
		
		if (!renderNode.isLeaf()) {
			boolean continueRendering = true;
			
			// A non-leaf node is assumed to have at least one child; the head is dereferenced
			// without a check.
			NodeLinkedList.Node<Tree.Node<SequenceRenderInfo.NodeRenderInfo>> childNode = renderNode.getChildList().getHead();
			do {
				continueRendering = renderNode(g2d, childNode.value, visRect, instrRenderer, labelRenderer);
				childNode = childNode.getNext();
			} while (childNode != null && continueRendering);
			
			// After the children, lines are drawn one pixel above and one pixel below the whole
			// group, ending just left of the right sidebar.
			int visibleX1 = (nodeInfo.getDepth() - 1) * charHeight;
			int visibleX2 = (visRect.x + visRect.width) - getRightSidebarWidth() - 1;
			int visibleY = nodeInfo.getTopY() - 1;
			int visibleY2 = visibleY + 1 + nodeInfo.getRenderHeight();
			
			g2d.setColor(DIVIDING_LINE_COLOR);
			g2d.drawLine(visibleX1, visibleY, visibleX2, visibleY);
			g2d.drawLine(visibleX1, visibleY2, visibleX2, visibleY2);
			
			return continueRendering;
		} else {
			renderLeafNode(g2d, nodeInfo, instrRenderer, labelRenderer);
			
			// A leaf whose bottom reaches the visible bottom ends the walk.
			if ((nodeInfo.getTopY() + nodeInfo.getRenderHeight()) >= (visRect.y + visRect.height))
				return false;
			return true;
		}
	}

	protected void renderNodeLeftSidebar(Graphics2D g2d, Tree.Node<SequenceRenderInfo.NodeRenderInfo> node, Rectangle visRect) {
		SequenceRenderInfo.NodeRenderInfo nodeInfo = node.value;
		BlockRenderInfo blockRenderInfo = nodeInfo.getBlockRenderInfo();
		
		// Marker blocks get no sidebar in either column.
		if ((blockRenderInfo.getBlock() instanceof MarkerBlock))
			return;
		
		// Offset from visRect.x, so each depth's column stays fixed on screen while the content
		// scrolls horizontally.
		int leftSidebarX = visRect.x + (nodeInfo.getDepth() - 1) * leftBarWidth;
		int visibleY1 = nodeInfo.getTopY();
		int visibleY2 = visibleY1 + nodeInfo.getRenderHeight();
		int visibleWidth = getLeftSidebarWidth() + 2;
		
		g2d.setColor(blockRenderInfo.getColor());
		g2d.fillRect(leftSidebarX, visibleY1, leftBarWidth, nodeInfo.getRenderHeight());
		
		g2d.setColor(DIVIDING_LINE_COLOR);
		g2d.drawLine(leftSidebarX, visibleY1 - 1, leftSidebarX + visibleWidth - 1, visibleY1 - 1);
		g2d.drawLine(leftSidebarX, visibleY2, leftSidebarX + visibleWidth - 1, visibleY2);
	}
	
	protected void renderNodeRightSidebar(Graphics2D g2d, Tree.Node<SequenceRenderInfo.NodeRenderInfo> node, Rectangle visRect) {
		SequenceRenderInfo.NodeRenderInfo nodeInfo = node.value;
		
		if ((nodeInfo.getBlockRenderInfo().getBlock() instanceof MarkerBlock))
			return;
		
		int widthBeforeSelf = 0;
		// Deeper depths sit to the left; with widths [0, 40, 30, 20], a depth-1 node spans 30 + 20
		// + 40 = 90 pixels and centres its label in its own 40-pixel slice.
		for (int depth = nodeInfo.getDepth() + 1; depth < rightSidebarDepthWidth.length; depth++)
			widthBeforeSelf += rightSidebarDepthWidth[depth];
		
		int widthOfSelf = rightSidebarDepthWidth[nodeInfo.getDepth()];
		int sidebarStretchWidth = widthBeforeSelf + widthOfSelf;
		
		// Clamped to the visible part of the node, so labels are placed within what is on screen
		// rather than within the whole block.
		int visibleY1 = Math.max(visRect.y, nodeInfo.getTopY());
		int visibleY2 = Math.min(visRect.y + visRect.height, nodeInfo.getTopY() + nodeInfo.getRenderHeight());
		int visibleHeight = visibleY2 - visibleY1;
		
		// Anchored to the right edge of the view, so the sidebar stays visible while scrolling
		// horizontally.
		int rightSidebarX = visRect.x + visRect.width - rightSidebarWidth;
		
		g2d.setColor(nodeInfo.getBlockRenderInfo().getColor());
		g2d.fillRect(rightSidebarX, visibleY1, sidebarStretchWidth, visibleHeight);
		
		g2d.setColor(DIVIDING_LINE_COLOR);
		g2d.drawRect(rightSidebarX, visibleY1 - 1, sidebarStretchWidth, visibleHeight + 1);
		
		g2d.setColor(Color.BLACK);
		if (nodeInfo.getRepeatCount() == 1) {
			String text = nodeInfo.getBlockRenderInfo().getId();

			int stringX = rightSidebarX + widthBeforeSelf + (widthOfSelf - text.length() * charWidth) / 2;
			int stringY;
		
			// If a full line fits, the label is centred vertically; otherwise it sticks to
			// whichever block edge is on screen.
			if (visibleHeight >= charHeight) {
				stringY = visibleY1 + (visibleY2 - visibleY1 - charHeight) / 2 + charAscent;
			} else {
				// Need to figure out where the string should be, since it
				// appears the block only partially is on the screen
				if (visRect.y <= nodeInfo.getTopY()) 	// Scrolled to "beginning" of block
					stringY = nodeInfo.getTopY() + charAscent;
				else if ((visRect.y + visRect.height) >= (nodeInfo.getTopY() + nodeInfo.getRenderHeight()))
					stringY = (nodeInfo.getTopY() + nodeInfo.getRenderHeight()) - charHeight + charAscent;
				else
					stringY = visibleY1 + (visibleY2 - visibleY1 - charHeight) / 2 + charAscent;
			}
			
			g2d.drawString(text, stringX, stringY);
		} else {
			String id = nodeInfo.getBlockRenderInfo().getId();
			String repeatCount = "x" + String.valueOf(nodeInfo.getRepeatCount());

			int idStringX;
			int idStringY;
			int repeatStringX;
			int repeatStringY;
			
			// Given two lines of room, the id and the "x" count are stacked; otherwise they share
			// one line, separated by one character, which matches the width that
			// computeRightSidebarNodeWidth reserved.
			if (visibleHeight >= charHeight * 2) {
				int top = visibleY1 + (visibleY2 - visibleY1 - charHeight * 2) / 2;
				idStringY = top + charAscent;
				repeatStringY = top + charHeight + charAscent;
				idStringX = rightSidebarX + widthBeforeSelf + (widthOfSelf - id.length() * charWidth) / 2;
				repeatStringX = rightSidebarX + widthBeforeSelf + (widthOfSelf - repeatCount.length() * charWidth) / 2;
			} else {
				idStringX = rightSidebarX + widthBeforeSelf + (widthOfSelf - (id.length() + repeatCount.length() + 1) * charWidth) / 2;
				repeatStringX = idStringX + ((id.length() + 1) * charWidth);

				if (visibleHeight >= charHeight) {
					idStringY = repeatStringY = visibleY1 + (visibleY2 - visibleY1 - charHeight) / 2 + charAscent;
				} else {
					// Need to figure out where the string should be, since it
					// appears the block only partially is on the screen
					if (visRect.y <= nodeInfo.getTopY()) { 	// Scrolled to "beginning" of block
						idStringY = repeatStringY = nodeInfo.getTopY() + charAscent;
					} else if ((visRect.y + visRect.height) >= (nodeInfo.getTopY() + nodeInfo.getRenderHeight())) {
						idStringY = repeatStringY = (nodeInfo.getTopY() + nodeInfo.getRenderHeight()) - charHeight + charAscent;
					} else {
						idStringY = repeatStringY = visibleY1 + (visibleY2 - visibleY1 - charHeight) / 2 + charAscent;
					}
				}
			}
			
			g2d.drawString(id, idStringX, idStringY);
			g2d.drawString(repeatCount, repeatStringX, repeatStringY);			
		}
	}

	protected void renderLeafNode(Graphics2D g2d, SequenceRenderInfo.NodeRenderInfo nodeInfo, LineRenderer instrRenderer, LineRenderer labelRenderer) {
		BlockRenderInfo blockRenderInfo = nodeInfo.getBlockRenderInfo();
		
		// The clip is saved before the switch and restored when the instruction case ends.
		Rectangle oldClip = g2d.getClipBounds();
		Rectangle visRect = getVisibleRect();
		
		if (blockRenderInfo != null) {
			int visibleX1;
			int visibleX2;
			int visibleY1;
			int visibleY2;
			
			// Pixel offsets of the instruction area from the left and right edges of the view,
			// each including its gap.
			int leftSidebarStart = getLeftSidebarWidth() + GAP_AFTER_LEFT_SIDEBAR;
			int rightSidebarStart = getRightSidebarWidth() + GAP_BEFORE_RIGHT_SIDEBAR;
			
			switch (blockRenderInfo.getBlock().getType()) {
				case INSTRUCTION:
					// Clamped at zero so a view narrower than both sidebars gives no negative
					// width.
					int visibleInstrWidth = Math.max(0, visRect.width - leftSidebarStart - rightSidebarStart);
					
					// Draw dividing lines
					visibleX1 = visRect.x + leftSidebarStart;
					visibleY1 = nodeInfo.getTopY();
					visibleY2 = visibleY1 + nodeInfo.getRenderHeight();
					int visibleWidth = visibleInstrWidth + 2;
					
					g2d.setColor(DIVIDING_LINE_COLOR);
					g2d.drawLine(visibleX1, visibleY1 - 1, visibleX1 + visibleWidth - 1, visibleY1 - 1);
					g2d.drawLine(visibleX1, visibleY2, visibleX1 + visibleWidth - 1, visibleY2);
					
					// Instruction text is rendered on a separate graphics clipped to the area right of the address column
					Rectangle newClip = oldClip.intersection(new Rectangle(visibleX1 + addressColWidth * charWidth, visRect.y, visibleInstrWidth - addressColWidth * charWidth, visRect.height));
					Graphics instrGraphics = g2d.create();
					instrGraphics.setClip(newClip.x, newClip.y, newClip.width, newClip.height);
					// Unlike the addresses, this translation omits visRect.x, so instruction text
					// scrolls horizontally while addresses stay in a fixed column.
					instrGraphics.translate(getLeftSidebarWidth() + GAP_AFTER_LEFT_SIDEBAR, nodeInfo.getTopY());
					instrGraphics.translate(addressColWidth * charWidth, 0);
					
					LineRendererContext lineRendererContext = new BasicLineRendererContext(this, instrGraphics);
					// The context is given the user's tab size before any instruction line is
					// rendered.
					lineRendererContext.setParameterValue(InstructionLineRenderer.PARAMETER_TAB_SIZE, Globals.gArch.getUserInterface().getTabSize());
					
					Instruction[] instructions = blockRenderInfo.getInstructions();
					
					Collections.emptyMap();
					// Assumes the block holds at least one instruction; a symbol at the first
					// address is rendered as a label line above the instructions.
					String symbol = Globals.gArch.getDebugger().getSymbols().lookupSymbol(instructions[0].getAddress());
					if (symbol != null) {
						labelRenderer.render(lineRendererContext, symbol);
						lineRendererContext.reset();
						visibleY1 += charHeight;
						
						g2d.setColor(ADDRESS_COL_LINE_COLOR);
						visibleX2 = (visRect.x + leftSidebarStart + addressColWidth * charWidth) - GAP_AFTER_ADDRESS_COL * charWidth / 2;
						// visibleY2 minus the render height is the node's topY, so this separator
						// covers only the label line.
						g2d.drawLine(visibleX2, visibleY2 - nodeInfo.getRenderHeight(), visibleX2, visibleY2 - nodeInfo.getRenderHeight() + charHeight);
						
						instrGraphics.translate(0, charHeight);
					}
					
					for (int i = 0; i < instructions.length; i++) {
						// Draw instruction addresses
						g2d.setColor(ADDRESS_COLOR);
						visibleX1 = visRect.x + leftSidebarStart;
						// Drawn through g2d at a view-relative x, outside the instruction clip, so
						// the address column stays fixed.
						String address = Globals.gArch.convertMemoryAddressValueToString(instructions[i].getAddress(), NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
						g2d.drawString(address, visibleX1, visibleY1 + charAscent);
						
						g2d.setColor(ADDRESS_COL_LINE_COLOR);
						visibleX2 = (visRect.x + leftSidebarStart + addressColWidth * charWidth) - GAP_AFTER_ADDRESS_COL * charWidth / 2;
						g2d.drawLine(visibleX2, visibleY1, visibleX2, visibleY1 + charHeight);
						
						// Render the instruction
						instrRenderer.render(lineRendererContext, instructions[i]);
						// The context is reset after each line, so state set while rendering one
						// line is not carried into the next.
						lineRendererContext.reset();
						visibleY1 += charHeight;
						
						instrGraphics.translate(0, charHeight);
					}
					
					// Only g2d's clip is restored here; the instruction text was drawn through the
					// separate instrGraphics copy.
					g2d.setClip(oldClip);
					break;
				case SINGLE_STEP_COMMAND:
					// Any block type not listed in this switch draws nothing here.
					drawVisibleRectNodeBar(g2d, nodeInfo, visRect, DEBUG_CMD_BACKGROUND_COLOR, DEBUG_CMD_FOREGROUND_COLOR, "SINGLE-STEP");
					break;
				case CONTINUE_COMMAND:
					drawVisibleRectNodeBar(g2d, nodeInfo, visRect, DEBUG_CMD_BACKGROUND_COLOR, DEBUG_CMD_FOREGROUND_COLOR, "CONTINUE");
					break;
				case BREAKPOINT:
					drawVisibleRectNodeBar(g2d, nodeInfo, visRect, HALT_BACKGROUND_COLOR, HALT_FOREGROUND_COLOR, "BREAKPOINT");
					break;
				case USER_HALT:
					drawVisibleRectNodeBar(g2d, nodeInfo, visRect, HALT_BACKGROUND_COLOR, HALT_FOREGROUND_COLOR, "FORCED HALT");
					break;
				case GAP:
					visibleY1 = nodeInfo.getTopY();
					visibleY2 = visibleY1 + nodeInfo.getRenderHeight();
					
					int stripeHeight = nodeInfo.getRenderHeight();
					int halfStripeHeight = stripeHeight / 2;
					int visibleXEnd = visRect.x + visRect.width;
					
					g2d.setColor(GAP_COLOR);
					visibleX1 = visRect.x;
					// Lines are spaced by the node height, with a second set offset by half of it;
					// with height 20 and visRect.x 0, the bottom end starts at -20 so the first
					// stripe already reaches the left edge.
					visibleX2 = visibleX1 - stripeHeight;
					
					while (visibleX2 < visibleXEnd) {
						g2d.drawLine(visibleX1, visibleY1, visibleX2, visibleY2);
						g2d.drawLine(visibleX1 + halfStripeHeight, visibleY1, visibleX2 + halfStripeHeight, visibleY2);
						
						visibleX1 += stripeHeight;
						visibleX2 += stripeHeight;
					}
					
					visibleX1 = visRect.x;
					visibleX2 = visibleX1 - stripeHeight;
					
					// This pass repeats the stripes mirrored, giving a cross-hatch.
					while (visibleX2 < visibleXEnd) {
						g2d.drawLine(visibleX2, visibleY1, visibleX1, visibleY2);
						g2d.drawLine(visibleX2 + halfStripeHeight, visibleY1, visibleX1 + halfStripeHeight, visibleY2);
						
						visibleX2 += stripeHeight;
						visibleX1 += stripeHeight;
					}
					
					drawVisibleRectDividingLines(g2d, nodeInfo, visRect);
					break;
			}
		}
	}
	
	protected void drawVisibleRectDividingLines(Graphics2D g2d, SequenceRenderInfo.NodeRenderInfo nodeInfo, Rectangle visRect) {
		// The lines sit one pixel above the node and directly below it, across the full visible
		// width.
		int visibleY1 = nodeInfo.getTopY() - 1;
		int visibleY2 = visibleY1 + 1 + nodeInfo.getRenderHeight();
		int visibleX2 = visRect.x + visRect.width - 1;
		
		g2d.setColor(DIVIDING_LINE_COLOR);
		g2d.drawLine(visRect.x, visibleY1, visibleX2, visibleY1);
		g2d.drawLine(visRect.x, visibleY2, visibleX2, visibleY2);	
	}
	
	protected void drawVisibleRectNodeBar(Graphics2D g2d, SequenceRenderInfo.NodeRenderInfo nodeInfo, Rectangle visRect, Color bkColor, Color fgColor, String message) {
		// Draw background
		g2d.setColor(bkColor);
		// Fills the node's full height across the view, with the message on its first line,
		// centred by character count.
		g2d.fillRect(visRect.x, nodeInfo.getTopY(), visRect.width, nodeInfo.getRenderHeight());

		// Draw message
		g2d.setColor(fgColor);
		g2d.drawString(message, visRect.x + (visRect.width - message.length() * charWidth) / 2, nodeInfo.getTopY() + charAscent);
		
		drawVisibleRectDividingLines(g2d, nodeInfo, visRect);
	}
	
	protected void computeRightSidebarLayout(NodeLinkedList.Node<Tree.Node<SequenceRenderInfo.NodeRenderInfo>> renderNode, Rectangle visRect) {
		boolean continueComputing = true;
		
		// Sized maxDepth + 1 so that each depth can index it directly; it is rebuilt on each call,
		// so old widths are dropped.
		rightSidebarDepthWidth = new int[seqRenderInfo.getMaxDepth() + 1];
		
		do {
			continueComputing = computeRightSidebarNodeWidth(renderNode.value, visRect, rightSidebarDepthWidth);
			renderNode = renderNode.getNext();
		} while (renderNode != null && continueComputing);
		
		rightSidebarWidth = 0;
		for (int depth = 0; depth < rightSidebarDepthWidth.length; depth++) {
			// Total right sidebar width, read by getRightSidebarWidth and getFullWidth.
			rightSidebarWidth += rightSidebarDepthWidth[depth];
		}
	}
	
	protected boolean computeRightSidebarNodeWidth(Tree.Node<SequenceRenderInfo.NodeRenderInfo> node, Rectangle visRect, int[] sizes) {
		SequenceRenderInfo.NodeRenderInfo nodeInfo = node.value;
		
		int width;
		
		if (nodeInfo.getRepeatCount() == 1) {
			// Label widths mirror the layout in renderNodeRightSidebar.
			width = nodeInfo.getBlockRenderInfo().getId().length() * charWidth;
		} else {
			int width1 = nodeInfo.getBlockRenderInfo().getId().length() * charWidth;
			int width2 = (String.valueOf(nodeInfo.getRepeatCount()).length() + 1) * charWidth;
			
			int visibleY1 = Math.max(visRect.y, nodeInfo.getTopY());
			int visibleY2 = Math.min(visRect.y + visRect.height, nodeInfo.getTopY() + nodeInfo.getRenderHeight());
			int visibleHeight = visibleY2 - visibleY1;
		
			// With id "B12", repeat 15 and charWidth 7, both parts are 21 pixels; under two
			// visible lines they need 21 + 7 + 21 = 49, plus 7 of padding gives 56.
			if (visibleHeight < charHeight * 2) {
				width = width1 + charWidth + width2;
			} else {
				width = Math.max(width1, width2);
			}
		}
		
		// One character of padding per column.
		width += charWidth;
		
		// Each depth keeps the widest label seen among the visited nodes.
		if (width > sizes[nodeInfo.getDepth()])
			sizes[nodeInfo.getDepth()] = width;
		
		// If this node has children, add them if they lie in the visible region
		NodeLinkedList<Tree.Node<SequenceRenderInfo.NodeRenderInfo>> childList = node.getChildList();
		if (childList != null && childList.size() > 0) {
			NodeLinkedList.Node<Tree.Node<SequenceRenderInfo.NodeRenderInfo>> child = childList.getHead();
			
			boolean continueComputing = true;
			do {
				continueComputing = computeRightSidebarNodeWidth(child.value, visRect, sizes);
				child = child.getNext();
			} while (child != null && continueComputing);
			
			return continueComputing;
		} else {
			// A leaf ending below the visible bottom stops the scan, so only nodes down to the
			// bottom of the view affect the widths.
			if ((nodeInfo.getTopY() + nodeInfo.getRenderHeight()) <= (visRect.y + visRect.height))
				return true;
			return false;
		}
	}
	
	protected int getLeftSidebarWidth() {
		// One column per depth level, whether or not any node at that depth is visible.
		return seqRenderInfo.getMaxDepth() * leftBarWidth;
	}

	protected int getRightSidebarWidth() {
		return rightSidebarWidth;
	}
	
	protected int getFullWidth() {
		// The content width plus both sidebars and gaps; for example, maxDepth 3 with 10-pixel
		// bars, a 500-pixel tree and a 90-pixel right sidebar give 30 + 2 + 500 + 2 + 90 = 624.
		return getLeftSidebarWidth() + GAP_AFTER_LEFT_SIDEBAR + seqRenderInfo.getRenderTreeSize().width + GAP_BEFORE_RIGHT_SIDEBAR + getRightSidebarWidth();
	}
	
	protected void sizeComponent() {
		Dimension oldSize = getSize();
		// Requires a parent, so this runs only after the panel has been added to its viewport.
		Dimension parentSize = getParent().getSize();
		
		if (seqRenderInfo != null) {
			Dimension prefSize = seqRenderInfo.getRenderTreeSize();
			
			Rectangle visRect = getVisibleRect();
		
			// The view height is extended by the horizontal scroll bar's height, so the sidebar
			// layout also covers nodes in the strip that the bar occupies.
			if (scrollPane.getHorizontalScrollBar().isVisible()) {
				visRect.height += scrollPane.getHorizontalScrollBar().getHeight();
			}
		
			NodeLinkedList.Node<Tree.Node<SequenceRenderInfo.NodeRenderInfo>> startRenderNode = findFirstNodeToRender(seqRenderInfo.getRenderTree(), visRect.y);
			if (startRenderNode != null) {
				computeRightSidebarLayout(startRenderNode, visRect);
			}

			// Never smaller than the viewport, so the background always fills it.
			setSize(Math.max(parentSize.width, getFullWidth()), Math.max(parentSize.height, prefSize.height));
		} else {
			setSize(parentSize);
		}
			
		// The preferred size is set to match, because the viewport uses the preferred size to size
		// its scroll range.
		setPreferredSize(getSize());
		
		// Revalidating only on a real size change means scrolls that leave the size unchanged
		// cause no relayout.
		if (!getSize().equals(oldSize)) {
			revalidate();
		}
	}
	
	/*---------------------------------------------------------------------------
	 * Initialize components.
	 *---------------------------------------------------------------------------*/
	private void initComponents() {
		// No layout manager; the panel has no children and draws everything itself.
		setLayout(null);
		
		setBackground(new Color(255, 255, 255));
		// A monospaced font is required by the character-count arithmetic used for all text
		// placement.
		setFont(new Font("Monospaced", 0, 12));
	}
}
