/*
 * A dockable window titled "Disassembly" that holds a disassembly view, or a panel passed in.
 */
package monitor.ui;

import javax.swing.JPanel;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.disassembly.DisassemblyView;

public class DisassemblyWindow extends DockableWindow {
    public DisassemblyWindow(String id) {
        this(id, new DisassemblyView());
    }

    public DisassemblyWindow(String id, JPanel contentPanel) {
        super(id, "Disassembly", contentPanel);
    }

    public DisassemblyView getDisassemblyView() {
        // Throws ClassCastException if the window was built with a content panel that is not a
        // DisassemblyView.
        return (DisassemblyView) getContentPanel();
    }

    public String getTabText() {
        return "Disassembly";
    }
}
