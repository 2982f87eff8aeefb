/*
 * Builds a borderless startup window that shows one centered line of text. GroupLayout frames the
 * label with container gaps plus fixed padding, and the packed window is then placed in the middle
 * of the screen.
 */
package monitor.ui;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JLabel;
import javax.swing.JWindow;

import org.jdesktop.layout.GroupLayout;

public class SplashWindow extends JWindow {

    /**
     * Class constructor
     * @param id The window hierarchy unique ID.
     * @param txt The text to display
     */
    public SplashWindow(String id, String txt) {
        super();
        JLabel msg = new JLabel(txt, JLabel.CENTER);
        Dimension msgSize = msg.getPreferredSize();
        GroupLayout layout = new GroupLayout(getContentPane());
        setLayout(layout);
        // The padding on each side is half the label's preferred size, in integer arithmetic. A
        // 200x16 label gets 100 pixels left and right and 8 pixels above and below.
        int xGap = 2*msgSize.width/4;
        int yGap = 2*msgSize.height/4;
        layout.setHorizontalGroup(
                layout.createSequentialGroup()
                .addContainerGap()
                .add(xGap, xGap, xGap) // Fixed gap
                .add(msg, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(xGap, xGap, xGap) // Fixed gap
                .addContainerGap()
                );
        layout.setVerticalGroup(
                layout.createSequentialGroup()
                .addContainerGap()
                .add(yGap, yGap, yGap) // Fixed gap
                .add(msg, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(yGap, yGap, yGap) // Fixed gap
                .addContainerGap()
                );
        pack();

        // Center window on screen.
        Dimension wndSize = getPreferredSize();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        setSize(wndSize.width, wndSize.height);
        // Centering uses the preferred size computed by pack, so pack must run first. On a
        // 1920x1080 screen, a 400x60 window lands at (760, 510).
        setLocation((screenSize.width-wndSize.width)/2, (screenSize.height-wndSize.height)/2);
    }

}
