/*
 * Abstract panel that FlexDock docks and undocks: a title bar stacked above a content panel, with
 * the title bar as the drag handle. Its minimize and close buttons, the window-menu check item and
 * the FlexDock docking events all act on the Dockable found for this panel, and the code keeps the
 * check item and the title bar's minimize button in step with that Dockable's state. The panel
 * subscribes to docking events only in initDocking, which also stores the menu item that the
 * docking callbacks update.
 */
package monitor.ui.docking;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

import org.flexdock.docking.Dockable;
import org.flexdock.docking.DockingManager;
import org.flexdock.docking.DockingStub;
import org.flexdock.docking.event.DockingEvent;
import org.flexdock.docking.event.DockingListener;
import org.flexdock.util.DockingUtility;
import org.jdesktop.layout.GroupLayout;

/**
 * A basic floatable window implementation. This is the panel that gets
 * docked/undocked
 */
public abstract class DockableWindow extends JPanel
    implements DockingStub, DockingListener, FocusListener {
    /**
     * Returned as the persistent id through the DockingStub interface.
     */
    protected final String id;
    protected JPanel pnlContent;
    private TitleBar titleBar;
    private JCheckBoxMenuItem wndMenuItem;

    public DockableWindow(String id, String title, JPanel pnlContent) {
        this.id = id;
        this.pnlContent = pnlContent;
        
        // initComponents sets a raised bevel border; the null layout it installs is replaced by
        // the GroupLayout below.
        initComponents();
        titleBar = new TitleBar(title);
        titleBar.getMinimizeButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                minimizeActionPerformed(event);
            }
        });
        titleBar.getCloseButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                closeActionPerformed(event);
            }
        });

        // Horizontally the title bar and content both stretch to full width; vertically the title
        // bar keeps its preferred height and the content takes the remaining space.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
                .add(titleBar, GroupLayout.DEFAULT_SIZE,
                     GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(GroupLayout.TRAILING, pnlContent,
                     GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
                     Short.MAX_VALUE));
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
                .add(layout.createSequentialGroup()
                    .add(titleBar, GroupLayout.PREFERRED_SIZE,
                         GroupLayout.PREFERRED_SIZE,
                         GroupLayout.PREFERRED_SIZE)
                    .add(pnlContent, GroupLayout.DEFAULT_SIZE,
                         GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        // Focus given to the panel itself is passed on to the content panel in focusGained.
        this.addFocusListener(this);
    }

    /**
     * Both this and getFrameDragSource hand FlexDock the title bar as the component to drag from.
     */
    public Component getDragSource() {
        return titleBar;
    }

    public JCheckBoxMenuItem getMenuItem() {
        return wndMenuItem;
    }

    public Component getFrameDragSource() {
        return titleBar;
    }

    public String getTitle() {
        return titleBar.getTitle();
    }

    public void setTitle(String title) {
        titleBar.setTitle(title);
    }

    public JPanel getContentPanel() {
        return pnlContent;
    }

    public void focusLost(FocusEvent event) {
    }

    public void focusGained(FocusEvent event) {
        pnlContent.requestFocusInWindow();
    }

    /**
     * Call once, since each call adds another action listener: it looks up the Dockable for this
     * panel, selects the check item when that Dockable is docked or minimized, matches the
     * minimize icon to the current state, and only then subscribes to docking events.
     */
    public void initDocking(JCheckBoxMenuItem wndMenuItem) {
        // initialize the window menu item
        this.wndMenuItem = wndMenuItem;
        this.wndMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent event) {
                wndMenuItemActionPerformed(event);
            }
        });

        Dockable dockable = DockingManager.getDockable(this);

        if (DockingManager.isDocked(dockable) ||
            DockingUtility.isMinimized(dockable))
            wndMenuItem.setSelected(true);
        else
            wndMenuItem.setSelected(false);

        titleBar.setMinimized(DockingUtility.isMinimized(dockable));
        dockable.addDockingListener(this);
    }

    /**
     * The null checks let close and display work before initDocking has supplied a menu item.
     */
    public void close() {
        DockingManager.close(DockingManager.getDockable(this));

        if (wndMenuItem != null)
            wndMenuItem.setSelected(false);
    }

    public void display() {
        DockingManager.display(DockingManager.getDockable(this));

        if (wndMenuItem != null)
            wndMenuItem.setSelected(true);
    }

    /**
     * Flips the minimized state and updates the title bar icon to match: the window outline while
     * minimized, the bar otherwise.
     */
    public void toggleMinimize() {
        Dockable dockable = DockingManager.getDockable(this);

        if (DockingUtility.isMinimized(dockable)) {
            DockingManager.setMinimized(dockable, false);
            titleBar.setMinimized(false);
        }
        else {
            DockingManager.setMinimized(dockable, true);
            titleBar.setMinimized(true);
        }
    }
    // DockingStub
    public String getPersistentId() {
        return id;
    }

    // DockingListener
    public void dockingCanceled(DockingEvent event) {
    }

    public void dockingComplete(DockingEvent event) {
        // window has been docked - select its menu item and show the
        // minimize button
        wndMenuItem.setSelected(true);
        titleBar.setMinimizeVisible(true);
    }

    public void dragStarted(DockingEvent event) {
    }

    public void dropStarted(DockingEvent event) {
    }

    public void undockingComplete(DockingEvent event) {
        // defer the check until pending events have been processed, so the
        // Dockable's floating state is settled before deciding whether the
        // minimize button should be visible
        Thread thread = new Thread(new PostUndockingThread(this));
        SwingUtilities.invokeLater(thread);
    }

    public void undockingStarted(DockingEvent event) {
    }

    // Listener handlers
    private void wndMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // The check item's new state drives the window: checked displays the Dockable, unchecked
        // closes it.
        Dockable dockable = DockingManager.getDockable(this);

        if (wndMenuItem.isSelected())
            DockingManager.display(dockable);
        else
            DockingManager.close(dockable);
    }

    private void minimizeActionPerformed(java.awt.event.ActionEvent evt) {
        toggleMinimize();
    }

    private void closeActionPerformed(java.awt.event.ActionEvent evt) {
        close();
    }

    private void initComponents() {
        this.setLayout(null);
        this.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
    }

    // hides the minimize button if the window ended up floating after
    // undocking, shows it otherwise
    private static class PostUndockingThread implements Runnable {
        /**
         * Holds the window so run can reach its private title bar, which a nested class may
         * access.
         */
        private DockableWindow wnd;
        
        public PostUndockingThread(DockableWindow wnd) {
            this.wnd = wnd;
        }

        public void run() {
            if (DockingUtility.isFloating(DockingManager.getDockable(wnd)))
                wnd.titleBar.setMinimizeVisible(false);
            else
                wnd.titleBar.setMinimizeVisible(true);
        }
    }
}
