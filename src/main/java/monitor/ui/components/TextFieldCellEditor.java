/*
 * Cell editor backed by a text field that listens to its own field's keys and cancels editing on
 * Escape, discarding the typed value.
 */
package monitor.ui.components;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

public class TextFieldCellEditor extends DefaultCellEditor
    implements KeyListener {
    public TextFieldCellEditor(JTextField field) {
        super(field);
        // The listener is attached to this field only.
        field.addKeyListener(this); 
    } 

    // cancel editing when Escape is pressed
    public void keyPressed(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.VK_ESCAPE)
            this.cancelCellEditing(); 
    } 

    public void keyReleased(KeyEvent event) { 
    } 

    public void keyTyped(KeyEvent event) { 
    }
}
