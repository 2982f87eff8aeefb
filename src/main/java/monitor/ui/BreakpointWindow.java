/*
 * A dockable window titled "Breakpoints" that holds a breakpoint view, or any panel passed in.
 */
package monitor.ui;

import javax.swing.JPanel;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.breakpoint.BreakpointView;

public class BreakpointWindow extends DockableWindow {
    public BreakpointWindow(String id) {
        this(id, new BreakpointView());
    }

    public BreakpointWindow(String id, JPanel contentPanel) {
        super(id, "Breakpoints", contentPanel);
    }

    public String getTabText() {
        return "Breakpoints";
    }
}
