/*
 * Operations the rest of the user interface needs from the main application window: its docking
 * area, menu bar, toolbar, underlying frame, title and cursor.
 */
package monitor.ui;

import java.awt.Cursor;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;

import org.flexdock.docking.DockingPort;

public interface MainWindow {
    public DockingPort getDockingPort();
    public JMenuBar getMainMenuBar();
    public JToolBar getMainToolBar();
    public JFrame getFrame();
    public void setTitleText(String title);
    public Cursor getCursor();
    public void setCursor(Cursor cursor);
}
