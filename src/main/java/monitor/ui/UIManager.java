package monitor.ui;

import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JWindow;

import monitor.Globals;
import monitor.ui.docking.DockableFactory;
import monitor.ui.docking.DockableWindow;

import org.flexdock.docking.Dockable;
import org.flexdock.docking.DockingManager;
import org.flexdock.docking.floating.policy.DefaultFloatPolicy;
import org.flexdock.docking.floating.policy.FloatPolicyManager;
import org.flexdock.perspective.Perspective;
import org.flexdock.perspective.PerspectiveFactory;
import org.flexdock.perspective.PerspectiveManager;

/**
 * This class manages application's UI.
 */
public class UIManager {

    /**
     * Components registered by default.
     */
    public static final String
        COMP_MAIN_WINDOW = "debug_client_main_window",
        COMP_SPLASH_WINDOW = "debug_client_splash_window";

    // Components manager.
    private ComponentFactory compFactory;

    // Cursors used by the application.
    private Cursor waitCursor;

    // All dockable windows registered so far.
    private Vector<DockableWindow> dockableWindows;

    // The main window. Reference kept here to preserve the real
    // type of the actual main window.
    private MainWindow mainWndI;

    // Map event IDs to EventIdInfo objects.
    private Map<Object,EventIdInfo> eventMap;

    /**
     * Application's docking port persistence key.
     */
    private static final String DOCKING_PERSISTENCE_KEY = "altera-nios-monitor";

    /**
     * Application's current perspective name. The name is irrelevant for the application
     * since it only uses one single perspective.
     */
    private static final String CURRENT_PERSPECTIVE_NAME = "monitor";

    // Base key to store info in the persistent properties.
    private static final String PROPERTY_FILE_CHOOSER_DIRECTORY = "file-chooser-directory";

    /** Class constructor */
    public UIManager() {}

    /**
     * Null until init() has run.
     */
    public ComponentFactory getComponentFactory() {
        return compFactory;
    }

    /**
     * Null until run() has fetched the main window.
     */
    public MainWindow getMainWindow() {
        return mainWndI;
    }

    public File getFileChooserCurrentDirectory() {
        String str = Globals.gArch.getUserInterface().getPersistentProperty(PROPERTY_FILE_CHOOSER_DIRECTORY);
        // Null when no directory has been stored yet.
        return str != null ? new File(str) : null;
    }

    /**
     * dir must not be null. If its canonical path cannot be resolved, the stored value stays as it
     * was.
     */
    public void setFileChooserCurrentDirectory(File dir) {
        try {
            Globals.gArch.getUserInterface().addPersistentProperty(PROPERTY_FILE_CHOOSER_DIRECTORY, dir.getCanonicalPath());
        } catch(IOException e) {}
    }

    public Cursor getWaitCursor() {
        return waitCursor;
    }

    /**
     * Initializes the UI manager and establishes the basis of the application's UI.
     * @return Returns true in case of success, false otherwise, which will cause 
     * the debug client to be shut down.
     */
    public boolean init(String[] args) {

        // Create component factory.
        compFactory = new ComponentFactory();
        
        // Register components
        try {
            // Constructor lookups fail only if a window class loses the signature given here,
            // which aborts startup with a RuntimeException.
            compFactory.registerComponent(
                    COMP_MAIN_WINDOW, 
                    MonitorWindow.class.getConstructor(String.class));
            compFactory.registerComponent(
                    COMP_SPLASH_WINDOW, 
                    SplashWindow.class.getConstructor(String.class, String.class),
                    "Starting the Altera Debug Client...");
        } catch(NoSuchMethodException e) {
            throw new RuntimeException("Error registering default components.", e);
        }

        // Set Plastic 3D look and feel.
        try {
            javax.swing.UIManager.setLookAndFeel(new Plastic3DLookAndFeel());
        } catch(Exception e) {
            JOptionPane.showMessageDialog(null, "Error setting look & feel (" + e + ")", "", JOptionPane.ERROR_MESSAGE);
            // Returning false here shuts the debug client down.
            return false;
        }

        // Register new docking styles.
        CustomLayoutStyle.register();

        // Initialize docking.
        initDocking();

        waitCursor = new Cursor(Cursor.WAIT_CURSOR);

        // Initialize the dockable windows list.
        dockableWindows = new Vector<DockableWindow>();

        // Initialize the actions map.
        eventMap = new HashMap<Object, EventIdInfo>();

        // Call the architecture specific init.
        if(!Globals.gArch.getUserInterface().preInit(args, this))
            return false;

        return true;
    }

    /** 
     * Starts the UI.
     */
    public boolean run() {

        // Obtain the splash window, if registered.
        JWindow splashWnd = (JWindow)compFactory.getComponent(COMP_SPLASH_WINDOW);
        if(splashWnd != null)
            splashWnd.setVisible(true);

        // The component registered under COMP_MAIN_WINDOW must be both a JFrame and a MainWindow.
        JFrame mainFrame = (JFrame)compFactory.getComponent(COMP_MAIN_WINDOW);
        mainWndI = (MainWindow)mainFrame;

        // Perform second stage of initialization.
        if(!Globals.gArch.getUserInterface().init(mainFrame)) {
            // Every failed stage disposes the main frame and returns false.
            mainFrame.dispose();
            return false;
        }

        // Add windows to the docking port.
        initDockables();

        // Call initDockingLayout() to init the docking port layout.
        if(!Globals.gArch.getUserInterface().initDockingLayout(mainWndI.getDockingPort())) {
            mainFrame.dispose();
            return false;
        }

        // Call buildMenus() to init the application's menus.
        if(!Globals.gArch.getUserInterface().buildMenus(new MenuBuilder(mainWndI.getMainMenuBar()))) {
            mainFrame.dispose();
            return false;
        }

        // Call buildToolBar to init the application's toolbar.
        if(!Globals.gArch.getUserInterface().buildToolBar(new ToolBarBuilder(mainWndI.getMainToolBar()))) {
            mainFrame.dispose();
            return false;
        }

        // The splash is disposed only after the main frame is visible, so the screen never shows
        // neither window.
        mainFrame.setVisible(true);

        // Dispose splash window
        if(splashWnd != null)
            splashWnd.dispose();

        return true;
    }

    /**
     * Registers a new dockable windows with the UI. Windows added to the UI through 
     * this method will be managed by the UI, including adding their corresponding 
     * menu items, perform docking and undocking, persistent storage of docking 
     * layout settings, etc.
     * @param wnd The UI dockable window to register.
     */
    public void registerDockable(DockableWindow wnd) {
        // Obtaining the dockable window also registers it.
        DockingManager.getDockable(wnd.getPersistentId());

        // Add the UI dockable window to the array.
        dockableWindows.add(wnd);
    }

    /**
     * Gets a list with all dockable windows registered so far. The list cannot be modified.
     */
    public List<DockableWindow> getRegisteredDockableWindows() {
        // A read-only view, so windows registered later still appear in it.
        return Collections.unmodifiableList(dockableWindows);
    }

    /**
     * Obtains the <code>Dockable</code> associated with the specified component.
     * @param componentName Name of the component to search. If the component is not registered
     * in the component factory, the function returns null.
     * @return The component's <code>Dockable</code> associated with the specified component
     * or null if the component is not registered in the component factory. 
     * NOTE: This means that if the component is registered but it's not associated 
     * with a <code>Dockable</code> then the result is also null.
     */
    public Dockable getDockable(String componentName) {
        return DockingManager.getDockable(compFactory.getComponent(componentName));
    }

    /**
     * Returns the <code>Action</code> that will be associated with a specific 
     * action menu item or toolbar button.
     * @param eventId An object used to uniquely identify an event.
     * @return The <code>Action</code> associated with the event ID, which can 
     * be passed to a menu builder to create an action menu item or to a toolbar 
     * builder to create an action toolbar button.
     */
    public Action getEventAction(Object eventId) {
        // Creates the entry on first request, so an Action can be bound to menus before any
        // handler exists. The same Action is returned for equal IDs.
        return getEventInfo(eventId).action;
    }

    /**
     * Registers an event handler for a specific event ID.
     * @param eventId An object used to uniquely identify an event.
     * @param handler An object containing the event handling code.
     * @param methodName The name of the method within the event handler object 
     * that handles the event. The method's signature MUST be:
     * <BR><BR>public void <i>methodName</i>(Object eventId, ActionEvent event)
     */
    public void registerEventHandler(Object eventId, Object handler, String methodName) throws NoSuchMethodException {
        // The entry is created before the method lookup, so a failed lookup still leaves an Action
        // in the map.
        EventIdInfo info = getEventInfo(eventId);
        // Looked up on the handler's runtime class, so the method must be public. Several handlers
        // per ID are allowed.
        Method method = handler.getClass().getMethod(methodName, Object.class, ActionEvent.class);
        info.eventHandlers.add(new EventHandler(handler, method));
    }

    /**
     * Obtains a <code>DockableWindow</code> object instance given a component.
     * @param comp The component.
     * @return The component's dockable window if the component is really contained 
     * in a dockable window, null if the component is not contained in a dockable 
     * window. 
     */
    public static DockableWindow getDockableWindow(Component comp) {
        // The search starts at the parent, so comp itself is never returned.
        Component parent = comp.getParent();
        // Stops at the first DockableWindow ancestor, or at null at the top of the hierarchy.
        while(parent != null && !(parent instanceof DockableWindow))
            parent = parent.getParent();
        return (DockableWindow)parent;
    }

    /**
     * Initializes docking.
     */
    private void initDocking() {

        // Enable floating dockables at the docking manager level
        DockingManager.setFloatingEnabled(true);

        // Register the default float policy
        FloatPolicyManager.getInstance().addPolicy(DefaultFloatPolicy.getInstance());

        // Set the custom DockableFactory for controlling exactly how fields
        // of persisted dockables are explicitly stored when auto-persistence is turned on.
        DockingManager.setDockableFactory(new DockableFactory());

        // Set default docking port persistence key.
        DockingManager.setDefaultPersistenceKey(DOCKING_PERSISTENCE_KEY);

        // Turn on auto-persistence of the docking layout.
        DockingManager.setAutoPersist(true);

        // Set up default docking scheme.
        PerspectiveManager pspManager = PerspectiveManager.getInstance();
        PerspectiveManager.setRestoreFloatingOnLoad(true);
        // Every requested key produces a fresh perspective, whose name and ID are both the key.
        PerspectiveManager.setFactory(new PerspectiveFactory() {
            public Perspective getPerspective(String key) {
                Perspective p = new Perspective(key, key);
                p.getInitialSequence(true);
                return p;
            }
        });
        // Only this one perspective is ever loaded.
        pspManager.loadPerspective(CURRENT_PERSPECTIVE_NAME, true);
    }

    /** 
     * Adds registered windows to the docking port.
     */
    private void initDockables() {
        for(DockableWindow wnd: dockableWindows) {

            // Create a check box menu item for the window.
            JCheckBoxMenuItem menuItem = 
                new JCheckBoxMenuItem(wnd.getTitle());
            // The menu item is created here and passed to the window, which sets up its own
            // docking.
            wnd.initDocking(menuItem);
        }
    }

    /**
     * Obtains the EventIdInfo object associated with the specified event ID. If no 
     * EventIdInfo is found for the event ID, then a new one is created, added to 
     * the map and returned.
     */
    private EventIdInfo getEventInfo(Object eventId) {
        // Event IDs are matched by equals and hashCode.
        EventIdInfo info = eventMap.get(eventId);
        if(info == null) {
            AbstractAction action = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    // The action routes through handleEvent, so handlers added later still run for
                    // the same Action.
                    UIManager.this.handleEvent(eventId, e);
                }
            };
            info = new EventIdInfo(action);
            eventMap.put(eventId, info);
        }
        return info;
    }

    /**
     * Invoked through the common application's UI event trap.
     * @param eventId Uniquely identifies the event.
     * @param e Information about the event that triggered the handling.
     */
    private void handleEvent(Object eventId, ActionEvent e) {
        EventIdInfo info = eventMap.get(eventId);
        if(info != null) {
            // Handlers run in registration order.
            for(EventHandler handler: info.eventHandlers) {
                try {
                    handler.method.invoke(handler.instance, eventId, e);
                } catch(Exception ex) {
                    // Any handler exception is wrapped and rethrown, and the remaining handlers
                    // for this event do not run.
                    throw new RuntimeException(ex);
                }
            }
        }
    }

    /**
     * Holds the Action and the event handlers associated with an event ID.
     */
    private static class EventIdInfo {
        /**
         * Initial capacity 1 suits the usual single handler per event.
         */
        public final List<EventHandler> eventHandlers = new Vector<EventHandler>(1);
        public final Action action;

        public EventIdInfo(Action a) {
            this.action = a;
        }
    }

    /**
     * Holds an event handler entry.
     */
    private static class EventHandler {
        public final Object instance;
        public final Method method;

        public EventHandler(Object i, Method m) {
            this.instance = i;
            this.method = m;
        }
    }

}
