package monitor.ui.view.breakpoint;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.UIManager;

import monitor.ui.components.PaintableButton;

/**
 * Button that looks like a plus sign when collapsed, and a minus sign
 * when expanded.
 *
 */
public class ExpandCollapseButton extends PaintableButton {
	/*
	 * When this value is true, we paint an expand button,
	 * otherwise, we paint a collapse button.
	 */
	private boolean drawExpand = false;
	/**
	 * Inset in pixels that keeps the drawn lines clear of the button's edges.
	 */
	private static final int OFFSET = 2;
	
	@Override
	public void paint(Graphics g) {
		super.paint(g);
	
		Rectangle rect = getInteriorRectangle();
		g.translate(rect.x, rect.y);
		// The max values subtract 1 because pixel coordinates run from 0 to size-1; e.g. width 13
		// gives x from 2 to 10, with the middle at 6.
		int minX = OFFSET, 
			midX = rect.width/2,
			maxX = rect.width - OFFSET - 1;
		int minY = OFFSET, 
			midY = rect.height/2,
			maxY = rect.height - OFFSET - 1;
		
		g.setColor(UIManager.getColor("activeCaptionText"));
		
		// Draw the "minus" portion of the button.
		g.drawLine(minX, midY, maxX, midY);
		
		// If we want to draw the "plus" portion...
		if(drawExpand) {
			g.drawLine(midX, minY, midX, maxY);
		}
	}
	
	/**
	 * Set whether the button should draw the "expand" (plus) look
	 * instead of the default "collapse" (minus) look.
	 * @param b
	 */
	public void setDrawExpand(boolean b) {
		// Skips the repaint when the state is already the requested one.
		if(b != drawExpand) {
			drawExpand = b;
			repaint();
		}
	}
}
