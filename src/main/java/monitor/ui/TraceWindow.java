package monitor.ui;

import javax.swing.JPanel;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.trace.TraceView;

/**
 * Dockable window titled "Trace"; getTabText returns the same text, so change both together.
 */
public class TraceWindow extends DockableWindow {

    /**
     * Class constructor
     * @param name A unique name to identify the window
     */
    public TraceWindow(String name) {
        // Uses a new TraceView as the content panel.
        this(name, new TraceView());
    }

    /**
     * Class constructor
     * @param name A unique name to identify the window
     * @param content The content panel of the dockable window.
     */
    public TraceWindow(String name, JPanel content) {
        super(name, "Trace", content);
    }

    public String getTabText() {
        return "Trace";
    }

}
