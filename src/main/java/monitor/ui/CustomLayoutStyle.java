/*
 * A GroupLayout style that makes every preferred gap and container gap 3 pixels, whatever the gap
 * type or components. Calling register installs it as the shared style that GroupLayouts use.
 */
package monitor.ui;

import java.awt.Container;

import javax.swing.JComponent;

import org.jdesktop.layout.LayoutStyle;

public class CustomLayoutStyle extends LayoutStyle {
    public int getPreferredGap(JComponent source, JComponent target, int type, int position, Container parent) {
        switch (type) {
        case LayoutStyle.INDENT:
            return 3;
        case LayoutStyle.UNRELATED:
            return 3;
        case LayoutStyle.RELATED:
            return 3;
        default:
            return 3;
        }
    }

    public int getContainerGap(JComponent component, int type, Container parent) {
        return 3;
    }

    /**
     * Must run before layouts are built to affect their gaps; the private constructor makes this
     * the only way to create an instance.
     */
    public static void register() {
        setSharedInstance(new CustomLayoutStyle());
    }

    private CustomLayoutStyle() {
    }
}
