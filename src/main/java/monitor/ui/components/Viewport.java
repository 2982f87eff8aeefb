/*
 * Viewport whose scrollTo clamps the requested position to the scrollable range: a 1000-wide view
 * in a 400-wide extent limits x to 0..600, and a view smaller than the extent stays at 0.
 */
package monitor.ui.components;

import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JViewport;

public class Viewport extends JViewport {
    public void scrollTo(int x, int y) {
        Dimension size = this.getView().getPreferredSize();
        Dimension visible = this.getExtentSize();

        int maxX = Math.max(0, size.width - visible.width);
        int maxY = Math.max(0, size.height - visible.height);

        int newX = Math.max(0, Math.min(maxX, x));
        int newY = Math.max(0, Math.min(maxY, y));

        this.setViewPosition(new Point(newX, newY));
    }
}
