/*
 * A dockable window showing log messages: each message passed to log is added, with its color, to
 * a message view, and the tab shows the window title.
 */
package monitor.ui;

import java.awt.Color;

import javax.swing.JPanel;

import monitor.Logger;
import monitor.ui.docking.DockableWindow;
import monitor.ui.view.MessageView;

public class MessageWindow extends DockableWindow implements Logger.Output {

    public MessageWindow(String id, String title) {
        this(id, title, new MessageView());
    }

    public MessageWindow(String id, String title, JPanel contentPanel) {
        super(id, title, contentPanel);

        // The content panel must be a MessageView, or this cast throws ClassCastException.
        msgView = (MessageView) contentPanel;
    }

    public void log(Object type, String msg, Color color) {
        msgView.addMessage(msg, color);
    }

    public String getTabText() {
        return getTitle();
    }

    public void scrollToBottom() {
        msgView.scrollToBottom();
    }

    private MessageView msgView;
}
