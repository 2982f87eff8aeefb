/*
 * Holds the program-wide architecture instance and UI manager as static fields.
 */
package monitor;

import monitor.architecture.generic.Architecture;
import monitor.ui.UIManager;

public class Globals {
    public static Architecture gArch = null;
    
    public static final UIManager gUIManager = new UIManager();
    
    private Globals() { }
}
