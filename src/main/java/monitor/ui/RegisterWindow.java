package monitor.ui;

import javax.swing.JPanel;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.register.RegisterView;

/**
 * Dockable window titled "Registers"; getTabText returns the same text, so change both together.
 */
public class RegisterWindow extends DockableWindow {

    /**
     * Class constructor
     * @param name A unique name to identify the window
     */
    public RegisterWindow(String name) {
        // Uses a new RegisterView as the content panel.
        this(name, new RegisterView());
    }

    /**
     * Class constructor
     * @param name A unique name to identify the window
     * @param content The content panel of the dockable window.
     */
    public RegisterWindow(String name, JPanel content) {
        super(name, "Registers", content);
    }

    public String getTabText() {
        return "Registers";
    }

}
