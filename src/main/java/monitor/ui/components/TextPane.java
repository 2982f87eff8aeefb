/*
 * Text pane whose scrolling steps follow its font: one space character horizontally and one line
 * height vertically, recomputed whenever the font property changes; a line-wrap flag decides
 * whether the text tracks the viewport width.
 */
package monitor.ui.components;

import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTextPane;
import javax.swing.SwingConstants;

public class TextPane extends JTextPane
    implements PropertyChangeListener {
    private int vertScrollIncrement;
    private int horzScrollIncrement;
    private boolean lineWrap = false;

    public TextPane() {
        super();

        // listen for property changes to recalculate the scroll increment
        // values
        addPropertyChangeListener("font", this);
        // Computed once here because the font listener only fires on later changes.
        calculateScrollIncrements();
    }

    public void setLineWrap(boolean lineWrap) {
        this.lineWrap = lineWrap;
        // revalidate makes the enclosing scroll pane lay out again so the new wrap setting is
        // used.
        revalidate();
    }

    // Scrollable implementation
    @Override
    public boolean getScrollableTracksViewportWidth() {
        // Returning true makes the pane as wide as the viewport, so lines wrap instead of
        // scrolling horizontally.
        return lineWrap;
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect,
                                          int orientation, int direction) {
        // get the horizontal/vertical char widths and return those
        switch (orientation) {
            case SwingConstants.HORIZONTAL:
                return horzScrollIncrement;
            case SwingConstants.VERTICAL:
                return vertScrollIncrement;
            default:
                return -1;
        }
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect,
                                           int orientation, int direction) {
        switch (orientation) {
            case SwingConstants.HORIZONTAL:
                // The visible extent is rounded down to whole units, e.g. a height of 205 with
                // 16-pixel lines scrolls 192, twelve lines.
                return (visibleRect.width / horzScrollIncrement) *
                    horzScrollIncrement;
            case SwingConstants.VERTICAL:
                return (visibleRect.height / vertScrollIncrement) *
                    vertScrollIncrement;
            default:
                return -1;
        }
    }

    // PropertyChangeListener implementation
    public void propertyChange(PropertyChangeEvent event) {
        // the font property has changed, recalculate the scroll increments
        calculateScrollIncrements();
    }

    private void calculateScrollIncrements() {
        FontMetrics fm = this.getFontMetrics(this.getFont());

        vertScrollIncrement = fm.getHeight();
        horzScrollIncrement = fm.charWidth(' ');
    }
}
