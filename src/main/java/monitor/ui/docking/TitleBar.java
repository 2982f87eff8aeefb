/*
 * Title bar for a dockable window: a label that stretches across the width, followed by minimize
 * and close buttons drawn as square, odd-sized icons in the look and feel's caption colors. Both
 * buttons are painted by hand on top of PaintableButton's own painting, and setMinimized switches
 * the minimize button between a bar and a window outline.
 */
package monitor.ui.docking;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import monitor.ui.components.PaintableButton;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * The title bar used for docking windows
 */
public class TitleBar extends JPanel {
    private JLabel lblTitle;
    private MinimizeButton btnMinimize;
    private CloseButton btnClose;

    public TitleBar() {
        this(" ");
    }
    
    public TitleBar(String title) {
        // Only installs a null layout, which the GroupLayout set below replaces.
        initComponents();
        
        setBackground(UIManager.getColor("activeCaption"));
        lblTitle = new javax.swing.JLabel();
        lblTitle.setForeground(UIManager.getColor("activeCaptionText"));
        lblTitle.setFont(UIManager.getFont("InternalFrame.titleFont"));
        lblTitle.setText(title);
        btnMinimize = new MinimizeButton();
        btnClose = new CloseButton();

        // size the buttons based on the height of lblTitle
        int size = lblTitle.getFontMetrics(lblTitle.getFont()).getHeight() | 0x1;

        // size, computed above as the label font's height with its lowest bit set, is always odd,
        // e.g. 16 becomes 17 and 15 stays 15; it fixes both the square button sizes and the row
        // height.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The label can shrink to zero or grow without bound, so it absorbs all spare width while
        // the buttons stay size pixels wide.
        layout.setHorizontalGroup(
            layout.createSequentialGroup().addContainerGap()
                .add(lblTitle, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(btnMinimize, size, size, size)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(btnClose, size, size, size).addContainerGap());
        layout.setVerticalGroup(
            layout.createSequentialGroup().addContainerGap().add(
                layout.createParallelGroup()
                    .add(lblTitle, size, size, size)
                    .add(btnMinimize, size, size, size)
                    .add(btnClose, size, size, size)).addContainerGap());
    }

    public void setTitle(String title) {
        lblTitle.setText(title);
    }

    public String getTitle() {
        return lblTitle.getText();
    }

    public PaintableButton getMinimizeButton() {
        return btnMinimize;
    }

    public PaintableButton getCloseButton() {
        return btnClose;
    }

    /**
     * minimized true shows the window-outline icon, false the minimize bar.
     */
    public void setMinimized(boolean minimized) {
        btnMinimize.setDrawMinimize(!minimized);
    }

    public void setMinimizeVisible(boolean visible) {
        btnMinimize.setVisible(visible);
    }

    private void initComponents() {
        this.setLayout(null);
    }

    // class for the minimize button
    private static class MinimizeButton extends PaintableButton {
        private boolean drawMinimize = true;
        private final static int OFFSET = 2;

        public MinimizeButton() {
        }

        /**
         * Draws inside the rectangle returned by getInteriorRectangle, translated to its origin,
         * with a two-pixel margin. In a 13-by-13 interior the minimize bar is two lines from x 2
         * to 10 at y 10 and 9; the other icon is an outline from (2,2) to (10,10) with a doubled
         * top edge.
         */
        @Override
        public void paint(Graphics g) {
            super.paint(g);
            Rectangle intRect = this.getInteriorRectangle();

            g.translate(intRect.x, intRect.y);
            g.setColor(UIManager.getColor("activeCaptionText"));

            if (drawMinimize) {
                int x1 = OFFSET;
                int x2 = intRect.width - OFFSET - 1;
                int y = intRect.height - OFFSET - 1;

                g.drawLine(x1, y, x2, y);
                g.drawLine(x1, y - 1, x2, y - 1);
            }
            else {
                int x1 = OFFSET;
                int x2 = intRect.width - OFFSET - 1;
                int y1 = OFFSET;

                g.drawRect(x1, y1, x2 - x1, intRect.height - OFFSET - 1 - y1);
                g.drawLine(x1, y1 + 1, x2, y1 + 1);
            }
        }

        public void setDrawMinimize(boolean drawMinimize) {
            // Repaints only when the value actually changes.
            if (drawMinimize != this.drawMinimize) {
                this.drawMinimize = drawMinimize;
                this.repaint();
            }
        }
    }

    // class for the close button
    private static class CloseButton extends PaintableButton {
        private final static int OFFSET = 2;
        public CloseButton() {
        }

        /**
         * Two diagonals across the inset interior form the X: in a 13-by-13 interior, (2,2) to
         * (10,10) and (10,2) to (2,10).
         */
        @Override
        public void paint(Graphics g) {
            super.paint(g);
            Rectangle intRect = getInteriorRectangle();

            g.translate(intRect.x, intRect.y);
            int x1 = OFFSET;
            int x2 = intRect.width - OFFSET - 1;
            int y1 = OFFSET;
            int y2 = intRect.height - OFFSET - 1;
            
            g.setColor(UIManager.getColor("activeCaptionText"));
            g.drawLine(x1, y1, x2, y2);
            g.drawLine(x2, y1, x1, y2);
        }
    }
}
