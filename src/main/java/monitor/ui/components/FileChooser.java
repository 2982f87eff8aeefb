/*
 * Makes open and save dialogs start in the directory kept in the UI manager's persistent
 * properties. The chosen directory is written back only when the user approves.
 */
package monitor.ui.components;

import java.awt.Component;

import javax.swing.JFileChooser;

import monitor.Globals;

/**
 * This class overrides the standard <code>JFileChooser</code> class 
 * to remember the last directory used across dialogs.
 */
public class FileChooser extends JFileChooser {

    @Override
    public int showOpenDialog(Component parent) {
        // With no stored directory this is null, which starts the chooser in its default
        // directory.
        setCurrentDirectory(Globals.gUIManager.getFileChooserCurrentDirectory());
        int res = super.showOpenDialog(parent);
        // Cancel or error leaves the stored directory unchanged.
        if(res == JFileChooser.APPROVE_OPTION)
            Globals.gUIManager.setFileChooserCurrentDirectory(getCurrentDirectory());
        return res;
    }

    @Override
    public int showSaveDialog(Component parent) {
        setCurrentDirectory(Globals.gUIManager.getFileChooserCurrentDirectory());
        int res = super.showSaveDialog(parent);
        if(res == JFileChooser.APPROVE_OPTION)
            Globals.gUIManager.setFileChooserCurrentDirectory(getCurrentDirectory());
        return res;
    }

}
