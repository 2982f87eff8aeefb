package monitor.architecture.generic.debugger.event;

import monitor.architecture.generic.debugger.terminal.Command;
import monitor.architecture.generic.debugger.terminal.Terminal;

/**
 * TerminalListener defines terminal listener interface.
 */
public interface TerminalListener
{    
    /**
     * Called when a character is sent by terminal to the system.
     * @param terminal Terminal.
     * @param ch Character.
     */
    public void onTerminalChar(Terminal terminal, char ch);  
    
    /**
     * Called when a command is sent from the terminal.
     * @param terminal Terminal.
     * @param command Command.
     */
    public void onTerminalCommand(Terminal terminal, Command command);    
}
