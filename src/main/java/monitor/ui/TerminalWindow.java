package monitor.ui;

import javax.swing.JPanel;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.terminal.TerminalView;

/**
 * Dockable window titled "Terminal"; getTabText returns the same text, so change both together.
 */
public class TerminalWindow extends DockableWindow {

    /**
     * Class constructor
     * @param name A unique name to identify the window
     */
    public TerminalWindow(String name) {
        // Uses a new TerminalView as the content panel.
        this(name, new TerminalView());
    }

    /**
     * Class constructor
     * @param name A unique name to identify the window
     * @param content The content panel of the dockable window.
     */
    public TerminalWindow(String name, JPanel content) {
        super(name, "Terminal", content);
    }

    public String getTabText() {
        return "Terminal";
    }

}
