package monitor.ui.components;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * This class extends the basic <code>javax.swing.JScrollPane</code> to 
 * use a custom <code>javax.swing.JViewport</code> object.
 */
public class ScrollPane extends JScrollPane {

    /** Creates an empty (no viewport view) JScrollPane where 
     * both horizontal and vertical scrollbars appear when needed.
     */
    public ScrollPane() {
        super();
    }

    /** Creates a JScrollPane that displays the view component in a 
     * viewport whose view position can be controlled with a pair of 
     * scrollbars. The scrollbar policies specify when the scrollbars 
     * are displayed. If a scrollbar policy is specified as AS_NEEDED, 
     * it will be added if the view's corresponding preferred dimension 
     * is greater than the viewports respective dimension, and removed otherwise.
     * @param view The component to display in the scrollpane's viewport.
     * @param vertPolicy An integer that specifies the vertical scrollbar policy
     * @param horizPolicy An integer that specifies the horizontal scrollbar policy
     */
    public ScrollPane(Component view, int vertPolicy, int horizPolicy) {
        super(view, vertPolicy, horizPolicy);
    }

    /** Creates a JScrollPane that displays the view component in a 
     * viewport whose view position can be controlled with a pair of 
     * scrollbars.
     * @param view The component to display in the scrollpane's viewport
     */
    public ScrollPane(Component view) {
        super(view);
    }

    /** Creates an empty (no viewport view) JScrollPane with specified 
     * scrollbar policies. The available policy settings are listed at 
     * setVerticalScrollBarPolicy and setHorizontalScrollBarPolicy.
     * @param vertPolicy An integer that specifies the vertical scrollbar policy
     * @param horizPolicy An integer that specifies the horizontal scrollbar policy
     */
    public ScrollPane(int vertPolicy, int horizPolicy) {
        super(vertPolicy, horizPolicy);
    }

    /**
     * JScrollPane's constructors call createViewport, so every constructor above ends up using
     * Viewport.
     */
    protected JViewport createViewport() {
        return new Viewport();
    }

}
