package monitor;

import monitor.architecture.nios2.Nios2;

public class Main {
    /**
     * Main program function, launches the program.
     * @param args Arguments passed to the program.
     */
    public static void main(String[] args) {
        Globals.gArch = new Nios2();
        
        // Each stage runs only if the previous one returned true. A false return ends the program
        // without running the later stages.
        if (!Globals.gArch.init(args)) {
            return;
        }
        
        if (!Globals.gUIManager.init(args)) {
            return;
        }
        
        if (!Globals.gUIManager.run()) {
            return;
        }
    }
    
    private Main() { }
}
