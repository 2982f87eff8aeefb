package monitor.ui.components;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.UIManager;

/**
 * A small button that paints its own face: the caption colour in a one-pixel 3D frame, raised, or
 * lowered while pressed. Subclasses call paint of this class first and then draw their symbol
 * inside getInteriorRectangle, in the caption text colour.
 */
public class PaintableButton extends JButton {

    /**
     * The face looks lowered only while the button is both armed and pressed, so dragging the
     * pressed mouse off the button raises it again.
     */
    @Override
    public void paint(Graphics g) {
        ButtonModel model = getModel();
        g.setColor(UIManager.getColor("activeCaption"));
        g.fill3DRect(0, 0, getWidth(), getHeight(), !(model.isArmed() && model.isPressed()));
    }

    /**
     * Returns the area inside the frame; an odd button size gives an odd interior size, with a
     * middle pixel.
     */
    public Rectangle getInteriorRectangle() {
        // A 15 by 15 button gives a 13 by 13 interior with its middle pixel at (7, 7).
        return new Rectangle(1, 1, getWidth() - 2, getHeight() - 2);
    }
}
