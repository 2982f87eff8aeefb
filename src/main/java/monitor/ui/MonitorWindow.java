/*
 * The application's main frame: a menu bar, a fixed toolbar at the top and a docking area filling
 * the rest, centered on the screen when created. initComponents runs first to set up the frame and
 * menu bar, initLayout then replaces the content pane layout and packs, and centering uses the
 * packed size, so this order is needed. Disposing the frame ends the whole program.
 */
package monitor.ui;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;

import org.flexdock.docking.DockingPort;
import org.flexdock.docking.defaults.DefaultDockingPort;
import org.jdesktop.layout.GroupLayout;

public class MonitorWindow
    extends JFrame
    implements MainWindow {
    public MonitorWindow(String title) {
        // Set icon
        ImageIcon icon = new ImageIcon(MonitorWindow.class.getResource("/monitor/chip.gif"));
        setIconImage(icon.getImage());

        initComponents();
        initLayout();

        // Must follow initLayout, since only the packed frame has its real size.
        centerOnScreen();
    }

    public DockingPort getDockingPort() {
        return dockingPort;
    }

    public JMenuBar getMainMenuBar() {
        return menuBar;
    }

    public JToolBar getMainToolBar() {
        return toolBar;
    }

    public JFrame getFrame() {
        return this;
    }

    public void setTitleText(String title) {
        setTitle(title);
    }

    /**
     * Disposing exits the JVM, so this frame's lifetime is the program's lifetime.
     */
    public void dispose() {
        super.dispose();
        System.exit(0);
    }

    private void centerOnScreen() {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Rectangle frameBounds = getBounds();

        // E.g. a 1920x1080 screen and an 800x600 frame give x = (1920-800)/2 = 560 and y =
        // (1080-600)/2 = 240.
        frameBounds.x = (screenSize.width - frameBounds.width) / 2;
        frameBounds.y = (screenSize.height - frameBounds.height) / 2;

        setBounds(frameBounds);
    }

    private void initLayout() {
        DefaultDockingPort mainDockingPort = new DefaultDockingPort();
        dockingPort = mainDockingPort;

        toolBar = new JToolBar();
        toolBar.setRollover(true);
        toolBar.setFloatable(false);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The zero-minimum gaps with preferred sizes 800 and 600 give the packed frame a default
        // size of at least 800 by 600.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
                .add(toolBar).add(mainDockingPort)
                .add(0, 800, Short.MAX_VALUE));
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
                .add(layout.createSequentialGroup()
                    .add(toolBar, GroupLayout.PREFERRED_SIZE, 
                        GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(mainDockingPort))
                .add(0, 600, Short.MAX_VALUE));

        pack();
    }

    private void initComponents() {
        menuBar = new JMenuBar();
        
        // This null layout only lasts until initLayout installs the GroupLayout.
        getContentPane().setLayout(null);

        // Closing the window through its title bar does not dispose it on its own.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Altera Debug Client");
        setJMenuBar(menuBar);
        pack();
    }

    private DockingPort dockingPort;
    private JToolBar toolBar;
    private String status;
    private JMenuBar menuBar;
}
