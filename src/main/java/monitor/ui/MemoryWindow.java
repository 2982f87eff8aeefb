/*
 * A dockable window titled "Memory" that holds a memory view, or a panel passed in.
 */
package monitor.ui;

import javax.swing.JPanel;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.memory.MemoryView;

public class MemoryWindow extends DockableWindow {
    public MemoryWindow(String id) {
        this(id, new MemoryView());
    }

    public MemoryWindow(String id, JPanel contentPanel) {
        super(id, "Memory", contentPanel);
    }

    public String getTabText() {
        return "Memory";
    }

    public MemoryView getMemoryView() {
        // Throws ClassCastException if the window was built with a content panel that is not a
        // MemoryView.
        return (MemoryView) getContentPanel();
    }
}
