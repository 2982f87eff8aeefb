/*
 * A message window that also brings itself forward on errors: every message is logged as usual,
 * and error messages additionally display the window and scroll to the newest line.
 */
package monitor.ui;

import java.awt.Color;

import javax.swing.JPanel;

import monitor.Logger;

public class ErrorLogWindow extends MessageWindow {
    public ErrorLogWindow(String id, String title) {
        super(id, title);
    }

    public ErrorLogWindow(String id, String title, JPanel contentPanel) {
        super(id, title, contentPanel);
    }
    
    public void log(Object type, String msg, Color color) {
        super.log(type, msg, color);
        
        // Compared by identity with the Logger error constant, so only that exact object triggers
        // the display.
        if (type == Logger.MSG_ERROR) {
            display();
            scrollToBottom();
        }
    }
}
