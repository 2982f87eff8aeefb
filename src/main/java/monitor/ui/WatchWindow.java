package monitor.ui;

import javax.swing.JPanel;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.watch.WatchView;

/**
 * Dockable window titled "Watches"; getTabText returns the same text, so change both together.
 */
public class WatchWindow extends DockableWindow {

    /**
     * Class constructor
     * @param name A unique name to identify the window
     */
    public WatchWindow(String name) {
        // Uses a new WatchView as the content panel.
        this(name, new WatchView());
    }

    /**
     * Class constructor
     * @param name A unique name to identify the window
     * @param content The content panel of the dockable window.
     */
    public WatchWindow(String name, JPanel content) {
        super(name, "Watches", content);
    }

    public String getTabText() {
        return "Watches";
    }

}
