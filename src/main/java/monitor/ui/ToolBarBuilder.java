package monitor.ui;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 * This class simplifies the construction of the application's toolbar.
 */
public class ToolBarBuilder {

    // Toolbar being built.
    private JToolBar toolBar;

    /**
     * Class constructor
     * @param toolBar The toolbar to build.
     */
    public ToolBarBuilder(JToolBar toolBar) {
        // A fresh toolbar ends with glue followed by a separator, and these two always stay last.
        this.toolBar = toolBar;

        // Right align a trailing separator; buttons are inserted before it.
        toolBar.add(Box.createHorizontalGlue());
        JToolBar.Separator sep = new JToolBar.Separator();
        // Alignment 1 is the right edge.
        sep.setAlignmentX(1);
        toolBar.add(sep);
    }

    /**
     * Inserts a separator before the right-aligned items.
     */
    public void addSeparator() {
        addSeparator(-1);
    }

    /**
     * Inserts a separator at the specified index.
     */
    public void addSeparator(int index) {
        // An index of -1 means count-2, just before the glue. On a fresh toolbar that is index 0;
        // after one insert it is 1.
        toolBar.add(new JToolBar.Separator(), (index == -1) ? (toolBar.getComponentCount()-2) : index);
    }

    /**
     * Adds a button to the toolbar that performs the specified action. Button is added 
     * before the right-aligned items.
     */
    public void addButton(Action action) {
        addButton(action, -1);
    }

    /**
     * Adds a button to the toolbar at the specified index that performs the 
     * specified action.
     */
    public void addButton(Action action, int index) {
        JButton btn = new JButton(action);
        // Clears the text taken from the action, so only its icon shows, if it has one.
        btn.setText("");
        btn.setFocusPainted(false);
        toolBar.add(btn, (index == -1) ? (toolBar.getComponentCount()-2) : index);
    }

}
