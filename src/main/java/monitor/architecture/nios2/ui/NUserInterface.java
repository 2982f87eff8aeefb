/*
 * Adapts the generic debugger user interface to the Nios II target. It registers the windows with
 * the component factory under the string names below, sends logger message types to the info and
 * errors window, registers the windows as dockables and arranges their first layout. It also fills
 * in menus, toolbar buttons and event actions. The names are the shared keys between these steps:
 * a window looked up by `getComponent`, `getDockable` or a menu builder must first have been
 * registered under that name in `registerComponents`. Event handlers are bound by method name,
 * change the shared `Nios2` object, and `postEventUpdateUI` then recomputes which actions are
 * enabled.
 */
package monitor.architecture.nios2.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import monitor.Logger;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.architecture.generic.ui.UserInterface;
import monitor.architecture.generic.ui.instruction.InstructionDisplay;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;
import monitor.architecture.generic.ui.memory.MemoryDisplay;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.debugger.NDebugger;
import monitor.architecture.nios2.ui.instruction.NInstructionDisplayManager;
import monitor.architecture.nios2.ui.register.NRegisterWindow;
import monitor.misc.FileExtensionFilter;
import monitor.ui.BreakpointWindow;
import monitor.ui.ComponentFactory;
import monitor.ui.DisassemblyWindow;
import monitor.ui.ErrorLogWindow;
import monitor.ui.MainWindow;
import monitor.ui.MemoryWindow;
import monitor.ui.MenuBuilder;
import monitor.ui.MessageWindow;
import monitor.ui.TerminalWindow;
import monitor.ui.ToolBarBuilder;
import monitor.ui.TraceWindow;
import monitor.ui.WatchWindow;
import monitor.ui.docking.DockableWindow;
import monitor.ui.view.disassembly.DisassemblyView;
import monitor.ui.view.memory.MemoryView;

import org.flexdock.docking.Dockable;
import org.flexdock.docking.DockingConstants;
import org.flexdock.docking.DockingManager;
import org.flexdock.docking.DockingPort;
import org.flexdock.docking.activation.ActiveDockableTracker;

/**
 * This class handles Nios II-specific UI elements.
 */
public class NUserInterface extends UserInterface
{

    /**
     * Same object that is passed to the superclass, kept with its `Nios2` type so that
     * configuration, install-directory and reset calls need no cast.
     */
    private Nios2 arch;

    
    //====================================================================
    // Component names

    // Windows
    public static final String COMP_BREAKPOINTS_NAME    = "breakpoints";
    /**
     * These names are used as lookup keys in registration, docking, menus and the session hooks,
     * so renaming one in a single place breaks the lookups elsewhere.
     */
    public static final String COMP_DISASSEMBLY_NAME    = "disassembly";
    public static final String COMP_INFO_ERRORS_NAME    = "info_and_errors";
    public static final String COMP_MEMORY_NAME         = "memory";
    public static final String COMP_REGISTERS_NAME      = "registers";
    public static final String COMP_TERMINAL_NAME       = "terminal";
    public static final String COMP_TRACE_NAME          = "trace";
    public static final String COMP_WATCHES_NAME        = "watches";

    // Additional windows
    public static final String COMP_GDB                 = "gdb";
    
    //====================================================================
    // Event IDs
    
    public static final Object EVENT_CONFIG_SYSTEM  = new Object();
    /**
     * Event IDs are bare objects compared by reference (`==`) in the handlers, so each one must
     * stay a distinct instance.
     */
    public static final Object EVENT_CONFIG_PROGRAM = new Object();
    public static final Object EVENT_TUTORIAL       = new Object();

    
    //====================================================================
    public NUserInterface(Nios2 arch)
    {
        // The field is assigned after the superclass constructor has run, so it is still null
        // during that constructor.
        super(arch);
        this.arch = arch;
    }
    
    @Override
    public void onSessionPreStart(Architecture arch)
    {
        // The superclass hook runs first. The casts then require the debugger to be an `NDebugger`
        // and the component registered as `COMP_GDB` to implement `Logger.Output`; otherwise a
        // `ClassCastException` is thrown.
        super.onSessionPreStart(arch);
 
        // Route the debugger's direct output to the GDB server window.
        ((NDebugger) arch.getDebugger()).registerLoggerOutput
            ((Logger.Output) uiManager.getComponentFactory().getComponent(
                    NUserInterface.COMP_GDB));
    }
    
    @Override
    public void onSessionEnd(Architecture arch)
    {
        // Mirrors `onSessionPreStart` and looks up the GDB window by the same name, so the output
        // registered for the session is the one that is unregistered.
        super.onSessionEnd(arch);
        ((NDebugger) arch.getDebugger()).unregisterLoggerOutput
            ((Logger.Output) uiManager.getComponentFactory().getComponent(
                    NUserInterface.COMP_GDB));
    }
    
    /**
     * Left empty; nothing Nios II-specific is released here.
     */
    @Override
    public void cleanup()
    {
    }

    @Override
    public InstructionDisplay getInstructionDisplay()
    {
        // Requires the component under `COMP_DISASSEMBLY_NAME` to be a `DisassemblyWindow`, which
        // `registerComponents` ensures.
        return ((DisassemblyWindow) uiManager.getComponentFactory().
                getComponent(NUserInterface.COMP_DISASSEMBLY_NAME)).getDisassemblyView();
    }
    
    @Override
    public MemoryDisplay getMemoryDisplay()
    {
        // Requires the component under `COMP_MEMORY_NAME` to be a `MemoryWindow`, which
        // `registerComponents` ensures.
        return ((MemoryWindow) uiManager.getComponentFactory().
                getComponent(NUserInterface.COMP_MEMORY_NAME)).getMemoryView();
    }
    
    @Override
    public boolean initDockingLayout(DockingPort port)
    {
        // Disassembly goes in the port's centre, and breakpoints, memory, watches and trace are
        // docked into its centre region as tabs beside it. The terminal sits south of that group,
        // info and errors east of the terminal with GDB as a tab, and registers east of the
        // disassembly.
        Dockable disassembly = uiManager.getDockable(NUserInterface.COMP_DISASSEMBLY_NAME);
        DockingManager.dock(disassembly, port, DockingConstants.CENTER_REGION);
        disassembly.dock(uiManager.getDockable(NUserInterface.COMP_BREAKPOINTS_NAME),
                DockingConstants.CENTER_REGION);
        disassembly.dock(uiManager.getDockable(NUserInterface.COMP_MEMORY_NAME),
                DockingConstants.CENTER_REGION);
        disassembly.dock(uiManager.getDockable(NUserInterface.COMP_WATCHES_NAME),
                DockingConstants.CENTER_REGION);
        disassembly.dock(uiManager.getDockable(NUserInterface.COMP_TRACE_NAME),
                DockingConstants.CENTER_REGION);
        
        Dockable terminal = uiManager.getDockable(NUserInterface.COMP_TERMINAL_NAME);
        disassembly.dock(terminal, DockingConstants.SOUTH_REGION);
        // The terminal's split is first set to 0.7. It is then set again to 0.5 after the info and
        // errors window is docked beside it, and that second value is the one left in place.
        DockingManager.setSplitProportion(terminal, 0.7f);

        // Info and errors
        Dockable generalMsgs = uiManager.getDockable(NUserInterface.COMP_INFO_ERRORS_NAME);
        terminal.dock(generalMsgs, DockingConstants.EAST_REGION);
        // Both the new east neighbour and the terminal get 0.5, so the bottom strip is divided
        // evenly between the terminal and the message windows.
        DockingManager.setSplitProportion(generalMsgs, 0.5f);
        DockingManager.setSplitProportion(terminal, 0.5f);
        
        // GDB
        generalMsgs.dock(uiManager.getDockable(NUserInterface.COMP_GDB),
                DockingConstants.CENTER_REGION);

        Dockable registers = uiManager.getDockable(NUserInterface.COMP_REGISTERS_NAME);
        disassembly.dock(registers, DockingConstants.EAST_REGION);
        // Registers get a 0.8 split relative to the disassembly group on their west.
        DockingManager.setSplitProportion(registers, 0.8f);
        
        // Bring the disassembly and info & errors dockables to the front
        // once the layout is in place.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // Runs later on the event-dispatch thread, after the docking calls above have
                // returned. Activating disassembly and then info and errors brings each to the
                // front of its own tab group instead of the last tab docked there.
                ActiveDockableTracker.requestDockableActivation
                    (disassembly.getComponent(), disassembly, true);
                ActiveDockableTracker.requestDockableActivation
                    (generalMsgs.getComponent(), generalMsgs, true);
            }
        });
        
        // Always reports success; no docking result is checked.
        return true;
    }

    /**
     * The `&&` short-circuits, so the actions toolbar is built only if the configuration toolbar
     * succeeds; `buildConfigToolBar` always returns true.
     */
    @Override
    public boolean buildToolBar(ToolBarBuilder builder)
    {
        // Configuration, then debug session and execution buttons
        return buildConfigToolBar(builder) && buildActionsToolBar(builder);
    }
    
    @Override
    public void handleConfigEvent(Object eventId, ActionEvent event)
    {
        // The main window is looked up by name and cast to `Frame` so that it can own the modal
        // dialogs.
        Component appWindow = uiManager.getComponentFactory().
                getComponent("debug_client_main_window");
        
        // Compared by reference against the shared event objects, since both configuration events
        // are bound to this one method.
        if (eventId == EVENT_CONFIG_SYSTEM)
        {
            SystemConfigDlg dlg = new SystemConfigDlg((Frame) appWindow, true,
                    arch, arch.getSystemConfig());
            // Only OK applies the result; cancelling leaves the stored system configuration
            // untouched.
            if (dlg.showDialog() == SystemConfigDlg.DlgAction.OK)
            {
                // The new configuration is stored first, because `hasConfigChanged` is queried
                // only after it has been set; a change clears the current session.
                arch.setSystemConfig(dlg.getSystemConfig());

                // Clear session if necessary
                if (arch.hasConfigChanged())
                    arch.clearSession();
            }
        }
        else if (eventId == EVENT_CONFIG_PROGRAM)
        {
            // The program dialog also receives the current system configuration along with the
            // program configuration it edits.
            ProgramConfigDlg dlg = new ProgramConfigDlg((Frame) appWindow, true,
                    arch, arch.getProgramConfig(), arch.getSystemConfig());
            if (dlg.showDialog() == ProgramConfigDlg.DlgAction.OK)
            {
                arch.setProgramConfig(dlg.getProgramConfig());

                // Clear session if necessary
                if (arch.hasConfigChanged())
                    arch.clearSession();
            }
        }
        // Runs for every event ID, including the two handled above, so the base class still sees
        // the configuration events it handles itself.
        super.handleConfigEvent(eventId, event);
    }
 
    /**
     * Public because `registerEventHandlers` binds it by the name "handleTutorialEvent"; renaming
     * it makes that registration throw. The PDF path is `<Nios install
     * dir>/bin/monitor/help/tutorial.pdf`.
     */
    public void handleTutorialEvent(Object eventId, ActionEvent event)
    {
        if (eventId == EVENT_TUTORIAL)
        {
            String tutorialPath = arch.getNiosInstallDir() + File.separator + "bin" + File.separator +
                    "monitor" + File.separator + "help" + File.separator + "tutorial.pdf";
            try
            {
                // Runs `rundll32` with the file-protocol handler, a Windows command that opens the
                // file in its associated viewer. `exec` returns without waiting, so only a failure
                // to start the process reaches the catch block.
                Runtime.getRuntime().exec(new String[] {"rundll32", "url.dll,FileProtocolHandler",
                        tutorialPath});
            }
            catch (IOException e)
            {
                // The error dialog is parented to the main window, found by the same name
                // `handleConfigEvent` uses, and its title comes from the string table.
                JOptionPane.showMessageDialog(uiManager.getComponentFactory().
                        getComponent("debug_client_main_window"),
                        "Error launching PDF reader. (" + e + ")", getString(STR_PROGRAM_BASE_NAME),
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    /**
     * Resets the system on a background thread, calling onCompileLoadStart
     * before the reset and onCompileLoadEnd afterwards.
     */
    @Override
    protected boolean handleDbgResetSystemEvent(final Object eventId, final ActionEvent event)
    {
        // Any other ID does nothing but still returns true.
        if (eventId == EVENT_DBG_RESET_SYSTEM)
        {
            // The reset runs off the event-dispatch thread so that the window keeps repainting
            // while `resetSystem` blocks.
            Thread thread = new Thread()
            {
                @Override
                public void run()
                {
                    // Called from the background thread, before the cursor change, so listeners
                    // can mark a compile or load as in progress.
                    onCompileLoadStart(eventId, event);
        
                    // Set the mouse pointer to busy
                    MainWindow mainWindow = uiManager.getMainWindow();
                    // The current cursor is saved so that it can be put back after the reset.
                    Cursor cursor = mainWindow.getCursor();
                    mainWindow.setCursor(uiManager.getWaitCursor());        

                    // Blocks this thread until the reset finishes; its result is passed on to
                    // `onCompileLoadEnd`.
                    boolean success = arch.resetSystem();
                    
                    // Reset mouse pointer
                    mainWindow.setCursor(cursor);

                    // Called after the cursor has been restored, with the same event that
                    // `onCompileLoadStart` received.
                    onCompileLoadEnd(eventId, event, success);
                }
            };
            // A daemon thread does not keep the JVM running if the application exits during a
            // reset.
            thread.setDaemon(true);
            thread.start();
        }
        return true;
    }

    @Override
    protected boolean registerComponents()
    {
        // Base components are registered first, and a false result stops registration here.
        if (!super.registerComponents())
            return false;
        ComponentFactory componentFactory = uiManager.getComponentFactory();
        
        // `getConstructor` needs each class to declare a public constructor with exactly the
        // listed parameter types; if one is missing, the resulting `NoSuchMethodException` is
        // rethrown unchecked.
        try
        {
            // Use the Nios II-specific classes where applicable
            
            componentFactory.registerComponent(NUserInterface.COMP_BREAKPOINTS_NAME,
                    BreakpointWindow.class.getConstructor(String.class));
            componentFactory.registerComponent(NUserInterface.COMP_DISASSEMBLY_NAME,
                    DisassemblyWindow.class.getConstructor(String.class));
            componentFactory.registerComponent(NUserInterface.COMP_MEMORY_NAME,
                    MemoryWindow.class.getConstructor(String.class));
            
            // Registers is the one window here backed by a Nios II-specific class.
            componentFactory.registerComponent(NUserInterface.COMP_REGISTERS_NAME,
                    NRegisterWindow.class.getConstructor(String.class));
            componentFactory.registerComponent(NUserInterface.COMP_TERMINAL_NAME,
                    TerminalWindow.class.getConstructor(String.class));
            componentFactory.registerComponent(NUserInterface.COMP_TRACE_NAME,
                    TraceWindow.class.getConstructor(String.class));
            componentFactory.registerComponent(NUserInterface.COMP_WATCHES_NAME,
                    WatchWindow.class.getConstructor(String.class));

            // Message windows
            componentFactory.registerComponent(NUserInterface.COMP_INFO_ERRORS_NAME,
                    ErrorLogWindow.class.getConstructor(String.class, String.class), "Info & Errors");
            // Message windows use a two-string constructor. The trailing argument, such as "GDB
            // server", is passed to the factory along with the constructor.
            componentFactory.registerComponent(NUserInterface.COMP_GDB,
                    MessageWindow.class.getConstructor(String.class, String.class), "GDB server");
            
            return true;
        }
        catch (NoSuchMethodException e)
        {
            throw new RuntimeException("Error registering component.", e);
        }
    }

    @Override
    protected boolean registerLoggerInterfaces()
    {
        if (!super.registerLoggerInterfaces())
            return false;
        ComponentFactory componentFactory = uiManager.getComponentFactory();

        // The info and errors component must implement `Logger.Output` to be cast here. All nine
        // message types below are routed to it, each with its own colour.
        Logger.Output errorLogAdapter = (Logger.Output) componentFactory.
                getComponent(NUserInterface.COMP_INFO_ERRORS_NAME);

        // Register messages to go to the info and errors panel
        Logger.registerMessageType(Logger.MSG_INFO, errorLogAdapter, Logger.MSG_INFO_COLOR);
        // Warnings and errors share the same window as info; only their colours distinguish them.
        Logger.registerMessageType(Logger.MSG_WARNING, errorLogAdapter, Logger.MSG_WARNING_COLOR);
        Logger.registerMessageType(Logger.MSG_ERROR, errorLogAdapter, Logger.MSG_ERROR_COLOR);
        // Debugger message types, including forced halts and breakpoints, also go to this window.
        Logger.registerMessageType(DebuggerOutput.INFO, errorLogAdapter,
                DebuggerOutput.DEFAULT_INFO_COLOR);
        Logger.registerMessageType(DebuggerOutput.WARNING, errorLogAdapter,
                DebuggerOutput.DEFAULT_WARNING_COLOR);
        Logger.registerMessageType(DebuggerOutput.ERROR, errorLogAdapter,
                DebuggerOutput.DEFAULT_ERROR_COLOR);
        Logger.registerMessageType(DebuggerOutput.FORCED_HALT, errorLogAdapter,
                DebuggerOutput.DEFAULT_FORCED_HALT_COLOR);
        Logger.registerMessageType(DebuggerOutput.BREAKPOINT, errorLogAdapter,
                DebuggerOutput.DEFAULT_BREAKPOINT_COLOR);       
        
        return true;
    }

    @Override
    protected boolean registerDockableWindows()
    {
        // Does not call the superclass; only the nine windows listed here become dockables. Each
        // must be a `DockableWindow`, and this must happen before `initDockingLayout` fetches them
        // with `getDockable`.
        ComponentFactory componentFactory = uiManager.getComponentFactory();

        uiManager.registerDockable((DockableWindow) componentFactory.
                getComponent(NUserInterface.COMP_DISASSEMBLY_NAME));
        uiManager.registerDockable((DockableWindow) componentFactory.
                getComponent(NUserInterface.COMP_BREAKPOINTS_NAME));        
        uiManager.registerDockable((DockableWindow) componentFactory.
                getComponent(NUserInterface.COMP_MEMORY_NAME));
        uiManager.registerDockable((DockableWindow) componentFactory.
                getComponent(NUserInterface.COMP_WATCHES_NAME));
        uiManager.registerDockable((DockableWindow) componentFactory.
                getComponent(NUserInterface.COMP_TRACE_NAME));
        uiManager.registerDockable((DockableWindow) componentFactory.
                getComponent(NUserInterface.COMP_REGISTERS_NAME));
        uiManager.registerDockable((DockableWindow) componentFactory.
                getComponent(NUserInterface.COMP_INFO_ERRORS_NAME));
        uiManager.registerDockable((DockableWindow) componentFactory.
                getComponent(NUserInterface.COMP_GDB));
        uiManager.registerDockable((DockableWindow) componentFactory.
                getComponent(NUserInterface.COMP_TERMINAL_NAME));
        
        return true;
    }

    @Override
    protected boolean registerEventHandlers()
    {
        if (!super.registerEventHandlers())
            return false;
        
        try
        {
            // Handlers are bound by method name. Both configuration events share
            // `handleConfigEvent`, which is why it compares `eventId` itself.
            uiManager.registerEventHandler(EVENT_CONFIG_SYSTEM, this, "handleConfigEvent");
            uiManager.registerEventHandler(EVENT_CONFIG_PROGRAM, this, "handleConfigEvent");
            uiManager.registerEventHandler(EVENT_TUTORIAL, this, "handleTutorialEvent");
        }
        catch (NoSuchMethodException e)
        {
            throw new RuntimeException(e);
        }
        return true;
    }

    @Override
    protected boolean initEventActions()
    {
        // Base actions are set up first, so the label changes further down override base values
        // for the session actions.
        if (!super.initEventActions())
            return false;
        
        // System and program configuration
        
        Action configSystemAction = uiManager.getEventAction(EVENT_CONFIG_SYSTEM);
        // Each action gets a label, tooltip, mnemonic and an icon loaded from the classpath.
        configSystemAction.putValue(Action.NAME, "Configure system...");
        configSystemAction.putValue(Action.SHORT_DESCRIPTION, "Configure the Nios II system.");
        configSystemAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
        configSystemAction.putValue(Action.SMALL_ICON,
                new ImageIcon(getClass().getResource("/monitor/architecture/nios2/icons/config_system.gif")));

        Action configProgramAction = uiManager.getEventAction(EVENT_CONFIG_PROGRAM);
        configProgramAction.putValue(Action.NAME, "Configure program...");
        configProgramAction.putValue(Action.SHORT_DESCRIPTION, "Configure the Nios II program.");
        configProgramAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_P);
        configProgramAction.putValue(Action.SMALL_ICON,
                new ImageIcon(getClass().getResource("/monitor/architecture/nios2/icons/config_program.gif")));
        // Starts disabled; `postEventUpdateUI` enables it once a valid system configuration
        // exists.
        configProgramAction.setEnabled(false);
        
        // Tutorial
        Action tutorialAction = uiManager.getEventAction(EVENT_TUTORIAL);
        // No icon is set for the tutorial action.
        tutorialAction.putValue(Action.NAME, "Tutorial");
        tutorialAction.putValue(Action.SHORT_DESCRIPTION, "Display the tutorial for the Altera Debug Client [Nios II].");

        // Disable the save options
        uiManager.getEventAction(UserInterface.EVENT_CONFIG_SAVE).setEnabled(false);
        // Disabled at start-up; `postEventUpdateUI` later enables both save actions whenever the
        // system configuration is valid.
        uiManager.getEventAction(UserInterface.EVENT_CONFIG_SAVE_AS).setEnabled(false);
        
        // "End session" and "Restart session" for Nios II means "Disconnect" and "Reconnect".
        Action endSession = uiManager.getEventAction(EVENT_DBG_END_SESSION);
        // Only the displayed text and tooltip change; the event keeps whatever handler the base
        // class bound.
        endSession.putValue(Action.NAME, "Disconnect");
        endSession.putValue(Action.SHORT_DESCRIPTION, "Disconnect from current GDB session.");

        Action restartSession = uiManager.getEventAction(EVENT_DBG_RESTART_SESSION);    
        restartSession.putValue(Action.NAME, "Reconnect");
        restartSession.putValue(Action.SHORT_DESCRIPTION, "Start a GDB session using settings "
                + "from last session.");
        
        return true;
    }

    @Override
    protected boolean initStringTable()
    {
        if (!super.initStringTable())
            return false;
        
        // The message includes the architecture name from `arch.getName()`.
        setString(UserInterface.STR_ACTIVE_SESSION_ASK_BEFORE_LOAD_PROG,
                "There is currently an active " + arch.getName() + " debugging session.\n" +
                "Click Yes to disconnect from the current session and proceed with the load operation or No to cancel the load operation.");
        setString(UserInterface.STR_ACTIVE_SESSION_ASK_BEFORE_LOAD_PROG_TITLE,
                getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Disconnect current debugging session?");

        // Both error strings point the user to the window registered as `COMP_INFO_ERRORS_NAME`.
        setString(UserInterface.STR_PROG_COMPILE_ERRORS,
                "Errors were encountered during the compilation process. " +
                "Please see the Info & Errors window for more details.");
        setString(UserInterface.STR_PROG_LOAD_ERRORS,
                "Errors were encountered during the loading process. " +
                "Please see the Info & Errors window for more details.");

        return true;
    }

    @Override
    protected InstructionDisplayManager createInstructionDisplayManager()
    {
        // Provides the Nios II implementation of the instruction display manager to the base
        // class.
        return new NInstructionDisplayManager();
    }
    
    /**
     * Build the application menus.
     * 
     * @param builder the menu builder used to create the menus
     */
    @Override
    protected boolean buildAppMenus(MenuBuilder builder)
    {
        // Menus appear in the order Monitor, Nios II, Actions, and the `&&` stops at the first
        // builder that returns false.
        return buildMonitorMenu(builder) && buildNiosMenu(builder) && buildActionsMenu(builder);
    }
    
    @Override
    protected boolean buildActionsMenu(MenuBuilder builder)
    {
        if (!super.buildActionsMenu(builder))
            return false;

        // Reopens the menu the superclass just built so that the items below are appended to it,
        // then closes it with `endMenu`.
        builder.reopenMenu();

        // Add the Nios II-only items.
        builder.addSeparator();
        
        DisassemblyView instDisplay = ((DisassemblyWindow) uiManager.getComponentFactory().
                getComponent(COMP_DISASSEMBLY_NAME)).getDisassemblyView();
        // The goto-instruction event is taken from the disassembly window's view, so that window
        // must already be registered.
        builder.addMenuItem(uiManager.getEventAction(instDisplay.EVENT_GOTO_INSTRUCTION));
        
        builder.addSeparator();
        MemoryView memDisplay = ((MemoryWindow) uiManager.getComponentFactory().
                getComponent(COMP_MEMORY_NAME)).getMemoryView();
        // The goto-address, fill and load-file actions come from the memory view's events.
        builder.addMenuItem(uiManager.getEventAction(memDisplay.EVENT_GOTO_ADDRESS));
        builder.addMenuItem(uiManager.getEventAction(memDisplay.EVENT_FILL));
        builder.addMenuItem(uiManager.getEventAction(memDisplay.EVENT_LOAD_FILE));
        
        builder.endMenu();
        
        return true;
    }
    
    @Override
    protected boolean buildWindowsMenu(MenuBuilder builder)
    {
        // `beginMenu` and `endMenu` calls must balance: the inner "Message windows" submenu is
        // closed first, then the outer "Windows" menu.
        builder.beginMenu("Windows");
        
        ComponentFactory componentFactory = uiManager.getComponentFactory();
        
        builder.addMenuItem(((DockableWindow) componentFactory.
                getComponent(NUserInterface.COMP_DISASSEMBLY_NAME)).getMenuItem());
        builder.addMenuItem(((DockableWindow) componentFactory.
                getComponent(NUserInterface.COMP_BREAKPOINTS_NAME)).getMenuItem());    
        builder.addMenuItem(((DockableWindow) componentFactory.
                getComponent(NUserInterface.COMP_MEMORY_NAME)).getMenuItem());
        builder.addMenuItem(((DockableWindow) componentFactory.
                getComponent(NUserInterface.COMP_WATCHES_NAME)).getMenuItem());
        builder.addMenuItem(((DockableWindow) componentFactory.
                getComponent(NUserInterface.COMP_TRACE_NAME)).getMenuItem());
        builder.addMenuItem(((DockableWindow) componentFactory.
                getComponent(NUserInterface.COMP_REGISTERS_NAME)).getMenuItem());
        builder.addMenuItem(((DockableWindow) componentFactory.
                getComponent(NUserInterface.COMP_TERMINAL_NAME)).getMenuItem());
        
        // The two message windows sit in their own submenu, matching their separate registration
        // group.
        builder.beginMenu("Message windows");
        builder.addMenuItem(((DockableWindow) componentFactory.
                getComponent(NUserInterface.COMP_INFO_ERRORS_NAME)).getMenuItem());
        builder.addMenuItem(((DockableWindow) componentFactory.
                getComponent(NUserInterface.COMP_GDB)).getMenuItem());
        builder.endMenu();
        
        builder.endMenu();
        
        return true;
    }
    
    @Override
    protected boolean buildHelpMenu(MenuBuilder builder)
    {
        if (!super.buildHelpMenu(builder))
            return false;

        // The tutorial is inserted at index 0 and a separator at index 1, placing both above the
        // items the base help menu added.
        builder.reopenMenu();
        
        // Tutorial
        builder.addMenuItem(uiManager.getEventAction(EVENT_TUTORIAL), 0);
        builder.addSeparator(1);
        
        builder.endMenu();

        return true;
    }
    
    /**
     * Both installation directories are checked before `super.init`. If either is null, a message
     * is shown and false is returned without initialising the base interface.
     */
    @Override
    public boolean init(JFrame mainWindow)
    {
        // Verify that the appropriate environment variables are set
        if (arch.getQuartusInstallDir() == null)
        {
            JOptionPane.showMessageDialog(mainWindow,
                    "Environment variable QUARTUS_ROOTDIR not found. Ensure that " +
                    "Quartus II is installed and has been run at least once.");
            return false;
        }
        if (arch.getNiosInstallDir() == null)
        {
            JOptionPane.showMessageDialog(mainWindow,
                    "Environment varilable SOPC_KIT_NIOS2 not found. Ensure that " +
            "Nios II is installed.");
            return false;
        }
        
        return super.init(mainWindow);
    }
 
    /**
     * This needs to return the configuration file extension filters for use in the file chooser.
     */
    @Override
    protected FileExtensionFilter[] getConfigFileExtFilters()
    {
        // Only one filter is offered, for `.ncf` files.
        return new FileExtensionFilter[] {
            new FileExtensionFilter("Nios II Configuration File (*.ncf)", "ncf")
        };
    }
    
    @Override
    protected void postEventUpdateUI(Object eventId, ActionEvent event)
    {
        super.postEventUpdateUI(eventId, event);
        
        // Every flag is guarded against a null configuration or debugger. For example, with a
        // valid system configuration, no program configuration, no session and no compile in
        // progress, the new, load, save and configure actions are enabled, while compile, load and
        // compile-and-load are disabled because `getProgramConfig()` is null.
        boolean systemConfigured = (arch.getSystemConfig() != null) &&
            arch.getSystemConfig().isValid();
        boolean compilable = (arch.getProgramConfig() != null) &&
            (arch.getProgramConfig().isCompilable());
        boolean loadable = (arch.getProgramConfig() != null) &&
            (arch.getProgramConfig().isLoadable());
        
        // While a compile or load is running, or a session is active, the configuration-changing
        // actions are disabled.
        boolean isCompileAndLoad = isCompilingLoading();
        boolean inSession = (arch.getDebugger() != null) && arch.getDebugger().isInSession();
        // True only when debug actions are running and cannot be stopped; it blocks compile and
        // load but not configuration.
        boolean unstoppableActionsInProgress = (arch.getDebugger() != null) &&
            arch.getDebugger().areDebugActionsInProgress() && !arch.getDebugger().areDebugActionsStoppable();
        
        uiManager.getEventAction(UserInterface.EVENT_CONFIG_NEW).setEnabled(!isCompileAndLoad && !inSession);
        uiManager.getEventAction(UserInterface.EVENT_CONFIG_LOAD).setEnabled(!isCompileAndLoad && !inSession);
        // The save actions depend only on a valid system configuration, which overrides the
        // start-up disabling in `initEventActions`.
        uiManager.getEventAction(UserInterface.EVENT_CONFIG_SAVE).setEnabled(systemConfigured);
        uiManager.getEventAction(UserInterface.EVENT_CONFIG_SAVE_AS).setEnabled(systemConfigured);
        uiManager.getEventAction(EVENT_CONFIG_SYSTEM).setEnabled(!isCompileAndLoad && !inSession);
        // Program configuration additionally requires a valid system configuration.
        uiManager.getEventAction(EVENT_CONFIG_PROGRAM).setEnabled(systemConfigured && !isCompileAndLoad && !inSession);
        uiManager.getEventAction(UserInterface.EVENT_PROG_COMPILE).setEnabled(compilable && !isCompileAndLoad &&
                !unstoppableActionsInProgress);
        uiManager.getEventAction(UserInterface.EVENT_PROG_LOAD).setEnabled(loadable && !isCompileAndLoad &&
                !unstoppableActionsInProgress);
        uiManager.getEventAction(UserInterface.EVENT_PROG_COMPILE_LOAD).setEnabled(compilable && !isCompileAndLoad &&
                !unstoppableActionsInProgress);
    }

    /**
     * Menu holding the two configuration actions, the same ones the toolbar shows.
     */
    private boolean buildNiosMenu(MenuBuilder builder)
    {
        
        builder.beginMenu("Nios II");
        
        Action configSystemAction = uiManager.getEventAction(EVENT_CONFIG_SYSTEM);
        Action configProgramAction = uiManager.getEventAction(EVENT_CONFIG_PROGRAM);
        
        builder.addMenuItem(configSystemAction);
        builder.addMenuItem(configProgramAction);
        
        builder.endMenu();

        return true;
    }
    
    private boolean buildConfigToolBar(ToolBarBuilder builder)
    {
        // Configuration buttons
        builder.addButton(uiManager.getEventAction(EVENT_CONFIG_SYSTEM));
        builder.addButton(uiManager.getEventAction(EVENT_CONFIG_PROGRAM));
        
        // The separator divides the configuration buttons from the session buttons that
        // `buildActionsToolBar` adds next.
        builder.addSeparator();

        return true;
    }
}
