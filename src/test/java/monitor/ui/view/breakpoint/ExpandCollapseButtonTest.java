/*
 * Checks that clicking the expand/collapse button of a breakpoint set panel hides and shows its
 * table and switches the painted symbol. The button is painted into an off-screen image, and one
 * pixel on the plus sign's vertical line is compared with the UI manager's caption colours.
 */
package monitor.ui.view.breakpoint;

import static org.junit.Assert.*;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.UIManager;

import monitor.Globals;
import monitor.architecture.nios2.Nios2;

import org.junit.Test;

public class ExpandCollapseButtonTest {
    @Test
    public void clickCollapsesAndExpandsTheBreakpointPanel() {
        Globals.gArch = new Nios2();
        BreakpointSetPanel panel = new BreakpointSetPanel(0);
        int faceColor = UIManager.getColor("activeCaption").getRGB();
        int symbolColor = UIManager.getColor("activeCaptionText").getRGB();
        // When expanded, the pixel has the face colour, so no vertical line is drawn there.
        assertEquals(faceColor, plusPixel(panel.btnExpandCollapse));

        panel.btnExpandCollapse.doClick();
        assertFalse(panel.table.isVisible());
        assertFalse(panel.table.getTableHeader().isVisible());
        // When collapsed, the pixel takes the symbol colour, so the vertical line of a plus is
        // drawn.
        assertEquals(symbolColor, plusPixel(panel.btnExpandCollapse));

        panel.btnExpandCollapse.doClick();
        assertTrue(panel.table.isVisible());
        assertEquals(faceColor, plusPixel(panel.btnExpandCollapse));
    }

    /** A pixel of the plus sign's vertical line, inside the frame of a 15x15 button. */
    private static int plusPixel(ExpandCollapseButton button) {
        BufferedImage image = new BufferedImage(15, 15, BufferedImage.TYPE_INT_RGB);
        // The button has no layout here, so it is given its size by hand before painting.
        button.setSize(15, 15);
        Graphics g = image.getGraphics();
        button.paint(g);
        g.dispose();
        // Column 7 is the centre of columns 0 to 14, and row 4 lies above centre row 7, so the
        // pixel is on the vertical line and misses the horizontal one.
        return image.getRGB(7, 4);
    }
}
