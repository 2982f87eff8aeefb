package monitor.architecture.generic.ui;

import java.awt.Cursor;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;

import monitor.Logger;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.event.StatusListener;
import monitor.architecture.generic.event.SessionListener;
import monitor.architecture.generic.ui.instruction.InstructionDisplay;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;
import monitor.architecture.generic.ui.memory.MemoryDisplay;
import monitor.misc.FileExtensionFilter;
import monitor.ui.AboutDialog;
import monitor.ui.MainWindow;
import monitor.ui.MenuBuilder;
import monitor.ui.MessageWindow;
import monitor.ui.ToolBarBuilder;
import monitor.ui.UIManager;
import monitor.ui.components.FileChooser;
import monitor.ui.docking.DockableWindow;

import org.flexdock.docking.DockingPort;

/**
 * The base class for all architecture-specific user interfaces.
 */
public abstract class UserInterface implements SessionListener, StatusListener, DebugEventListener
	{
	/**
	 * The file containing the persistent properties.
	 */
	protected File persistentPropertiesFile;

	/**
	 * The persistent properties.
	 * @see UserInterface#getPersistentProperty(String)
	 * @see UserInterface#addPersistentProperty(String, String)
	 */
	private Properties persistentProperties;

	/**
	 * The architecture handler for this architecture user interface.
	 */
	protected Architecture arch;

	/**
	 * The UI manager that created this user interface.
	 */
	protected UIManager uiManager;

	/**
	 * The main program frame.
	 */
	protected JFrame mainFrame;

	/**
	 * The name of the active configuration file, or <code>null</code> if none.
	 */
	protected String configFileName;

	/**
	 * The file chooser used to select a configuration file.
	 */
	protected FileChooser configFileChooser;

	/**
	 * Flag specifying whether a compile/load operation is in progress.
	 * Set to <code>true</code> at the beginning of the compile/load operation and cleared to <code>false</code> at the end of it.
	 */
	protected boolean isCompilingLoading;

	/**
	 * Flag specifying whether a debugging session is being started/restarted at this moment.
	 * Set to <code>true</code> before a session start/restart operation and cleared to <code>false</code> after a session start/restart operation is performed.
	 */
	private boolean isStartingSession;

	/**
	 * Flag specifying whether a single step execution is in progress.
	 * Set to <code>true</code> before a single step execution and cleared to <code>false</code> after a single step execution is performed.
	 */
	protected boolean isSingleStep;

	/**
	 * Flag specifying whether a continuous execution is in progress.
	 * Set to <code>true</code> before a continuous execution and cleared to <code>false</code> after a continuous execution is performed.
	 */
	protected boolean isContinue;

	/**
	 * The general map of all application strings.
	 * A string key may be of any object type.
	 * @see UserInterface#setString(Object, String)
	 * @see UserInterface#getString(Object)
	 */
	private Map<Object, String> stringMap;

	/**
	 * The general map of all user interface properties.
	 * A property may be of any object type.
	 * @see UserInterface#setProperty(String, Object)
	 * @see UserInterface#getProperty(String)
	 */
	private Map<String, Object> properties;

	/**
	 * The instruction display manager for this architecture.
	 * It is responsible with the management of architecture-specific instruction displays.
	 */
	protected InstructionDisplayManager instructionDisplayManager;

	/**
	 * <code>show_debug_window</code> - the Logger debugging window will be visible when <code>true</code>.
	 * Used with {@link UserInterface#setProperty(String, Object)} and {@link UserInterface#getProperty(String)}.
	 * @see UserInterface#setProperty(String, Object)
	 * @see UserInterface#getProperty(String)
	 */
	public static final String PROPERTY_SHOW_DEBUG_WINDOW = "show_debug_window";

	/**
	 * The component key name for the Logger debugging messages window.
	 * To be used primarily for initializing the unified Logger interface.
	 * @see UserInterface#registerLoggerInterfaces()
	 */
	public static final String COMP_DEBUG_MSGS_NAME = "debug_msgs";

	/**
	 * Exit event - occurs when the MONITOR application is asked to close (by clicking the Exit menu item or the window close button).
	 */
	public static final Object EVENT_EXIT = new Object();

	/**
	 * About event - occurs when a About MONITOR command is requested.
	 */
	public static final Object EVENT_ABOUT = new Object();

	/**
	 * New configuration event - occurs when a new configuration is requested.
	 */
	public static final Object EVENT_CONFIG_NEW = new Object();

	/**
	 * Load configuration event - occurs when a configuration load operation has been initiated.
	 */
	public static final Object EVENT_CONFIG_LOAD = new Object();

	/**
	 * Save configuration event - occurs when an active configuration save operation has been initiated.
	 * Should attempt to use the name of the last saved file prior to prompting for a new one.
	 */
	public static final Object EVENT_CONFIG_SAVE = new Object();

	/**
	 * Save configuration as event - occurs when a configuration save operation has been initiated.
	 * The user must select the file name of the configuration to save before the operation is performed.
	 */
	public static final Object EVENT_CONFIG_SAVE_AS = new Object();

	/**
	 * Compile event - occurs when the current program configuration is requested to be compiled.
	 */
	public static final Object EVENT_PROG_COMPILE = new Object();

	/**
	 * Load event - occurs when the current program configuration is requested to be loaded for debugging.
	 */
	public static final Object EVENT_PROG_LOAD = new Object();

	/**
	 * Compile and load event - occurs when the current program configuration is requested to be compiled and loaded for debugging.
	 */
	public static final Object EVENT_PROG_COMPILE_LOAD = new Object();

	/**
	 * Single step event - occurs when a single-step of the current program is requested to be executed.
	 */
	public static final Object EVENT_DBG_SINGLE_STEP = new Object();

	/**
	 * Continue event - occurs when a continuation of the current program execution is requested.
	 */
	public static final Object EVENT_DBG_CONTINUE = new Object();

	/**
	 * Restart event - occurs when a restart of the program execution is requested.
	 */
	public static final Object EVENT_DBG_RESTART = new Object();

	/**
	 * Stop event - occurs when a stop of the program execution is requested.
	 */
	public static final Object EVENT_DBG_STOP = new Object();

	/**
	 * Reset system event - occurs when a reset of the simulated/remote system is requested.
	 */
	public static final Object EVENT_DBG_RESET_SYSTEM = new Object();

	/**
	 * End session event - occurs when an active debugging session end is requested.
	 */
	public static final Object EVENT_DBG_END_SESSION = new Object();

	/**
	 * Restart session event - occurs when a debugging session restart is requested.
	 */
	public static final Object EVENT_DBG_RESTART_SESSION = new Object();

	/**
	 * String key - a message requesting the user action (Yes/No/Cancel) when a configuration is about to be loaded and the current configuration has unsaved changes.
	 */
	public static final Object STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG = new Object();

	/**
	 * String key - the title of the message dialog corresponding to {@link UserInterface#STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG}.
	 */
	public static final Object STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG_TITLE = new Object();

	/**
	 * String key - a message requesting the user action (Yes/No/Cancel) whenever the application is about to close and the current configuration has unsaved changes.
	 */
	public static final Object STR_CONFIG_CHANGED_ASK_BEFORE_EXIT = new Object();

	/**
	 * String key - the title of the message dialog corresponding to {@link UserInterface#STR_CONFIG_CHANGED_ASK_BEFORE_EXIT}.
	 */
	public static final Object STR_CONFIG_CHANGED_ASK_BEFORE_EXIT_TITLE = new Object();

	/**
	 * String key - a message requesting the user action (Yes/No) whenever a load/compile+load operation is requested and an active debugging session is in progress.
	 */
	public static final Object STR_ACTIVE_SESSION_ASK_BEFORE_LOAD_PROG = new Object();

	/**
	 * String key - the title of the message dialog corresponding to {@link UserInterface#STR_ACTIVE_SESSION_ASK_BEFORE_LOAD_PROG}.
	 */
	public static final Object STR_ACTIVE_SESSION_ASK_BEFORE_LOAD_PROG_TITLE = new Object();

	/**
	 * String key - an error message to be displayed when compile errors occur.
	 */
	public static final Object STR_PROG_COMPILE_ERRORS = new Object();

	/**
	 * String key - the title of the message dialog corresponding to {@link UserInterface#STR_PROG_COMPILE_ERRORS}.
	 */
	public static final Object STR_PROG_COMPILE_ERRORS_TITLE = new Object();

	/**
	 * String key - an error message to be displayed when loading errors occur.
	 */
	public static final Object STR_PROG_LOAD_ERRORS = new Object();

	/**
	 * String key - the title of the message dialog corresponding to {@link UserInterface#STR_PROG_LOAD_ERRORS}.
	 */
	public static final Object STR_PROG_LOAD_ERRORS_TITLE = new Object();

	/**
	 * String key - the base name of the program, essentially the program title.
	 */
	public static final Object STR_PROGRAM_BASE_NAME = new Object();


	/**
	 * Creates a new user interface handler.
	 * @param arch The architecture handler this UI will use.
	 * @see UserInterface
	 */
	public UserInterface(Architecture arch)
		{
		// uiManager is assigned only in preInit and mainFrame only in init, so methods that use
		// them need both phases to have run first.
		this.arch = arch;

		// Create the maps
		this.properties = new HashMap<String, Object>();
		// Keys of stringMap are the plain Object constants below, so lookups match by identity and
		// a key must be the very same instance.
		this.stringMap = new HashMap<Object, String>();

		// Create the persistent properties map
		this.persistentProperties = new Properties();

		// Set no compile/load operation in progress
		this.isCompilingLoading = false;

		// Set the Logger window default properties
		setProperty(PROPERTY_SHOW_DEBUG_WINDOW, false); 

		// Register as a session listener
		arch.addSessionListener(this);
		}


	/**
	 * Returns the architecture handler.
	 * @return The architecture handler associated with this architecture-specific user interface.
	 * @see UserInterface#arch
	 */
	public Architecture getArchitecture()
		{
		return this.arch;
		}


	/**
	 * Performs any cleanup operations required when the application closes.
	 */
	public abstract void cleanup();


	/**
	 * Performs the pre-initialization phase.
	 * @param args The command-line arguments.
	 * @param uiManager The UI manager that creates this UI.
	 * @return <code>true</code> if the pre-main window initialization phase succeeded, or <code>false</code> otherwise.
	 * @see UserInterface#init(JFrame)
	 * @see UserInterface#initStringTable()
	 * @see UserInterface#registerComponents()
	 * @see UserInterface#registerLoggerInterfaces()
	 * @see UserInterface#setProperty(String, Object)
	 */
	public boolean preInit(String[] args, UIManager uiManager)
		{
		// Store the UI manager
		this.uiManager = uiManager;

		// Update the general properties according to the command line arguments
		for (int i = 0; i < args.length; i++)
			{
			if (args[i].equalsIgnoreCase("-debug"))
				{
				// Must be set before the chain below runs, because registerComponents reads it to
				// decide whether the debug window is registered. && stops at the first step that
				// returns false, so later steps are skipped.
				setProperty(PROPERTY_SHOW_DEBUG_WINDOW, true);
				}
			}

		// Invoke the internal operations and return whichever status is returned
		return (initPersistentProperties() && initStringTable() && registerComponents() && registerLoggerInterfaces());
		}


	/**
	 * Performs the main initialization phase.
	 * @param mainFrame The MONITOR main frame.
	 * @return <code>true</code> if the initialization succeeded, or <code>false</code> otherwise.
	 * @see UserInterface#updateMainTitle()
	 * @see UserInterface#initEventActions()
	 * @see UserInterface#registerDockableWindows()
	 * @see UserInterface#registerEventHandlers()
	 */
	public boolean init(JFrame mainFrame)
		{
		// Store the frame
		this.mainFrame = mainFrame;

		// Set the main title
		updateMainTitle();

		// Add a listener to the main window to handle the application exit requests (e.g. close button)
		mainFrame.addWindowListener(new WindowAdapter()
			{
			public void windowClosing(WindowEvent e)
				{
				// Handle the exit request
				handleExitEvent(UserInterface.EVENT_EXIT, null);

				// Perform the cleanup process only if the main window was actually disposed
				if (!UserInterface.this.mainFrame.isDisplayable())
					{
					cleanup();
					}
				}
			});

		// Create the instruction display manager
		instructionDisplayManager = createInstructionDisplayManager();

		// Invoke the internal operations and return whichever status is returned
		return (registerDockableWindows() && registerEventHandlers() && initEventActions());
		}


	/**
	 * Builds the UI menus.
	 * @param builder The menu builder to use.
	 * @return <code>true</code> if the menu construction succeeded, or <code>false</code> otherwise.
	 * @see MenuBuilder
	 */
	public boolean buildMenus(MenuBuilder builder)
		{
		// Invoke the internal operations and return whichever status is returned
		return (buildAppMenus(builder) && buildWindowsMenu(builder) && buildHelpMenu(builder));
		}


	/**
	 * Builds the UI toolbar.
	 * @param builder The toolbar builder to use.
	 * @return <code>true</code> if the toolbar construction succeeded, or <code>false</code> otherwise.
	 * @see ToolBarBuilder
	 */
	public boolean buildToolBar(ToolBarBuilder builder)
		{
		// Invoke the internal operations and return whichever status is returned
		return buildActionsToolBar(builder);
		}


	/**
	 * Initializes the docking layout.
	 * @param dockingPort The default docking port of the main frame.
	 * @return <code>true</code> if the docking layout initialization succeeded or <code>false</code> otherwise.
	 * @see UserInterface#init(JFrame)
	 */
	public boolean initDockingLayout(DockingPort dockingPort)
		{
		// Do nothing for now
		return true;
		}


	/**
	 * Sets the named property value.
	 * @param name The property name.
	 * @param value The property value or <code>null</code> for null value.
	 * @see UserInterface#getProperty(String)
	 * @see UserInterface#properties
	 */
	public void setProperty(String name, Object value)
		{
		// Null values are allowed, so getProperty cannot tell a missing name from one set to null.
		this.properties.put(name, value);
		}


	/**
	 * Returns the value of the named property.
	 * @param name The property name.
	 * @return The property value or <code>null</code> for null value.
	 * @see UserInterface#setProperty(String, Object)
	 * @see UserInterface#properties
	 */
	public Object getProperty(String name)
		{
		return this.properties.get(name);
		}


	/**
	 * Associates a key with a string.
	 * @param key The key for the string.
	 * @param value The string to associate with the key or <code>null</code> for null value.
	 * @see UserInterface#stringMap
	 * @see UserInterface#getString(Object)
	 */
	public void setString(Object key, String value)
		{
		// The key must be the same instance later given to getString.
		this.stringMap.put(key, value);
		}


	/**
	 * Returns the string value associated with the key.
	 * @param key The key for the string.
	 * @return The string value associated with the key or <code>null</code> for null value.
	 * @see UserInterface#stringMap
	 * @see UserInterface#setString(Object, String)
	 */
	public String getString(Object key)
		{
		return this.stringMap.get(key);
		}


	/**
	 * Returns whether a compile load operation is in place.
	 * @return <code>true</code> if a compile/load operation is in place or <code>false</code> otherwise.
	 * @see UserInterface#handleProgEvent(Object, ActionEvent)
	 */
	public boolean isCompilingLoading()
		{
		return this.isCompilingLoading;
		}


	/**
	 * Returns the appropriate tab size for use in the assembler text editor/display.
	 * Override to change the default tab size (4).
	 * @return The desired tab size in number of characters.
	 */
	public int getTabSize()
		{
		return 4;
		}


	/**
	 * Returns the instruction display for this architecture.
	 * @return The instruction display for this architecture.
	 */
	public abstract InstructionDisplay getInstructionDisplay();


	/**
	 * Returns a complete memory display for the architecture of this system.
	 * @return A complete memory display for the architecture of this system.
	 */
	public abstract MemoryDisplay getMemoryDisplay();


	/**
	 * Handles the exit event.
	 * @param eventId The exit event ID (should be {@link UserInterface#EVENT_EXIT}).
	 * @param event The action event.
	 */
	public void handleExitEvent(Object eventId, ActionEvent event)
		{
		// Handle the application exit
		if (eventId == EVENT_EXIT)
			{
			// Check if the configuration changed
			if (arch.hasConfigChanged())
				{
				// Request user action for the saving process
				switch (JOptionPane.showConfirmDialog(uiManager.getMainWindow().getFrame(), getString(STR_CONFIG_CHANGED_ASK_BEFORE_EXIT), getString(STR_CONFIG_CHANGED_ASK_BEFORE_EXIT_TITLE), JOptionPane.YES_NO_CANCEL_OPTION))
					{
					// We're saving the configuration before closing the application
					case JOptionPane.YES_OPTION:
						// The save handler accepts EVENT_EXIT and falls back to Save As when no
						// file name is known. No, and closing the dialog (CLOSED_OPTION), both
						// fall through and exit without saving.
						if (!handleConfigSaveEvent(eventId, event))
							{
							return;
							}
						break;

					// We're cancelling the application close
					case JOptionPane.CANCEL_OPTION:
						// Cancel returns before the session is ended, properties are stored or the
						// frame is disposed, so the application keeps running unchanged.
						return;
					}
				}

			// End the debugging session, if present
			if (arch.getDebugger() != null && arch.getDebugger().isInSession())
				{
				// The session is ended before properties are stored and the frame is disposed.
				arch.endSession();
				}

			// Store the persistent properties
			storePersistentProperties();

			// Dispose of the main window
			mainFrame.dispose();
			}
		}


	/**
	 * Handles the about event.
	 * @param eventId The about event ID (should be {@link UserInterface#EVENT_ABOUT}).
	 * @param event The action event.
	 */
	public void handleAboutEvent(Object eventId, ActionEvent event)
		{
		// Handle the display of the MONITOR about dialog box
		if (eventId == EVENT_ABOUT)
			{
			// Create an about dialog
			AboutDialog aboutDialog = new AboutDialog(mainFrame, true);

			// Show it
			aboutDialog.setVisible(true);
			}
		}


	/**
	 * Handles the configuration file events - new, load, save or save as.
	 * @param eventId The configuration event ID (should be {@link UserInterface#EVENT_CONFIG_NEW}, {@link UserInterface#EVENT_CONFIG_LOAD}, {@link UserInterface#EVENT_CONFIG_SAVE} or {@link UserInterface#EVENT_CONFIG_SAVE_AS}).
	 * @param event The action event.
	 */
	public void handleConfigEvent(Object eventId, ActionEvent event)
		{
		// Handle the creation of a new configuration
		if (eventId == EVENT_CONFIG_NEW)
			{
			// Create a new configuration
			arch.newConfig();
			// configFileName is reset after the new configuration, so the next Save falls back to
			// Save As.
			arch.clearSession();

			// Reset the configuration file name
			configFileName = null;
			}

		// Handle the loading of a configuration
		else if (eventId == EVENT_CONFIG_LOAD)
			{
			// Perform the load operation, if possible
			if (handleConfigLoadEvent(eventId, event))
				{
				// Only a successful load clears the session. A cancelled or failed load leaves the
				// current session as it was.
				arch.clearSession();
				}
			}

		// Handle the saving of a configuration
		else if (eventId == EVENT_CONFIG_SAVE)
			{
			handleConfigSaveEvent(eventId, event);
			}

		// Handle the saving of a configuration under a new name
		else if (eventId == EVENT_CONFIG_SAVE_AS)
			{
			handleConfigSaveAsEvent(eventId, event);
			}

		// Update the user interface
		postEventUpdateUI(eventId, event);
		}


	/**
	 * Handles the loading of a configuration file.
	 * @param eventId The load configuration event ID (should be {@link UserInterface#EVENT_CONFIG_LOAD}).
	 * @param event The action event.
	 * @return <code>true</code> if the operation took place successfully, or <code>false</code> otherwise.
	 */
	protected boolean handleConfigLoadEvent(Object eventId, ActionEvent event)
		{
		// Handle the load of configuration
		if (eventId == EVENT_CONFIG_LOAD)
			{
			// Get the main window
			MainWindow mainWindow = uiManager.getMainWindow();

			// Get the main frame
			JFrame frame = mainWindow.getFrame();

			// Check if the configuration changed
			if (arch.hasConfigChanged())
				{
				// Request user action for the saving process
				switch (JOptionPane.showConfirmDialog(frame, getString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG), getString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG_TITLE), JOptionPane.YES_NO_CANCEL_OPTION))
					{
					// We're saving the configuration before loading the new configuration
					case JOptionPane.YES_OPTION:
						// postEventUpdateUI runs after the save, so the
						// title reflects the save before the open dialog appears.
						boolean saved = handleConfigSaveEvent(EVENT_CONFIG_SAVE, event);
						postEventUpdateUI(EVENT_CONFIG_SAVE, event);
						if (!saved)
							{
							return false;
							}
						break;

					// We're cancelling the loading of a new configuration
					case JOptionPane.CANCEL_OPTION:
						// Returning false makes handleConfigEvent skip clearSession.
						return false;
					}
				}

			// Get the file chooser
			FileChooser fileChooser = getConfigFileChooser();

			// Show the dialog
			if (fileChooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION)
				{
				// Create a new configuration (to clear the old one)
				arch.newConfig();
				// The old configuration is discarded as soon as a file is approved. If path
				// resolution or loading fails below, the fresh empty configuration stays and
				// configFileName remains null, so the title shows no file.
				configFileName = null;

				// Get the selected file name
				String selectedFileName;
				try
					{
					selectedFileName = fileChooser.getSelectedFile().getCanonicalPath();
					}
				catch (IOException e)
					{
					// Show an error message
					JOptionPane.showMessageDialog(frame, "Could not resolve configuration file path. (" + e + ")", getString(STR_PROGRAM_BASE_NAME) + " - Load configuration", JOptionPane.ERROR_MESSAGE);

					return false;
					}

				// The file must exist, so if it doesn't test it with all the possible extensions for this file filter
				File file = new File(selectedFileName);
				// A name typed without its extension does not exist as given, so each extension of
				// the selected filter is tried in order and the first existing regular file wins.
				// For 'prog' with extensions {a, b}, 'prog.a' is tried before 'prog.b'. If none
				// exists, the typed path is passed on and loadConfig reports the failure.
				if (!file.exists() || !file.isFile())
					{
					// Get the selected file filter
					FileFilter fileFilter = fileChooser.getFileFilter();
					// The all-files filter is not a FileExtensionFilter, so no extensions are
					// tried with it.
					if (fileFilter instanceof FileExtensionFilter)
						{
						// Get the possible file extensions in this file filter
						String[] fileExtensions = ((FileExtensionFilter)fileFilter).getFileExtensions();

						// Check each extension
						for (int i = 0; i < fileExtensions.length; i++)
							{
							// Build a new file name
							String tmpFileName = selectedFileName + '.' + fileExtensions[i];

							// Check it
							file = new File(tmpFileName);
							if (file.exists() && file.isFile())
								{
								// Use the new file name
								selectedFileName = tmpFileName;

								// Update the selected file in the file chooser
								fileChooser.setSelectedFile(file);

								// Stops at the first match, so earlier extensions in the filter
								// take precedence.
								break;
								}
							}
						}
					}

				// Store the current main cursor
				Cursor mainCursor = mainWindow.getCursor();

				// Set a wait cursor while the configuration is being loaded
				mainWindow.setCursor(uiManager.getWaitCursor());

				// Load the configuration
				try
					{
					arch.loadConfig(selectedFileName);
					}
				catch (Exception e)
					{
					// Show an error message
					JOptionPane.showMessageDialog(frame, "Error loading configuration file. (" + e + ")", getString(STR_PROGRAM_BASE_NAME) + " - Load configuration", JOptionPane.ERROR_MESSAGE);

					// The finally block still restores the cursor on this early return.
					return false;
					}
				finally
					{
					// Restore the cursor
					mainWindow.setCursor(mainCursor);
					}

				// Store the configuration file name
				configFileName = selectedFileName;

				// Signal a successful operation
				return true;
				}
			}

		// Reached for a foreign event ID or when the open dialog is not approved.
		return false;
		}


	/**
	 * Handles the saving of a configuration file using the same file name as the last saved/open file.
	 * @param eventId The save configuration event ID (should be {@link UserInterface#EVENT_CONFIG_SAVE} or {@link UserInterface#EVENT_EXIT}).
	 * @param event The action event.
	 * @return <code>true</code> if the operation took place successfully, or <code>false</code> otherwise.
	 * @see UserInterface#EVENT_EXIT
	 */
	protected boolean handleConfigSaveEvent(Object eventId, ActionEvent event)
		{
		// Make sure only we're responding to the button save event or the exit event (asking to save before exit)
		if ((eventId != EVENT_CONFIG_SAVE) && (eventId != EVENT_EXIT))
			{
			return false;
			}

		// If there is no configuration file defined, invoke the save as event - the user must select a configuration file name
		if (configFileName == null)
			{
			// Passes the same event ID on, which handleConfigSaveAsEvent also accepts.
			return handleConfigSaveAsEvent(eventId, event);
			}

		// Or else save the current configuration
		MainWindow mainWindow = uiManager.getMainWindow();

		// Store the current main cursor
		Cursor mainCursor = mainWindow.getCursor();

		// Set a wait cursor while the configuration is being saved
		mainWindow.setCursor(uiManager.getWaitCursor());

		// Save the configuration
		try
			{
			arch.saveConfig(configFileName);
			}
		catch (Exception e)
			{
			// Show an error message
			JOptionPane.showMessageDialog(uiManager.getMainWindow().getFrame(), "Error saving configuration file. (" + e + ")", getString(STR_PROGRAM_BASE_NAME) + " - Save configuration", JOptionPane.ERROR_MESSAGE);

			return false;
			}
		finally
			{
			// Restore the cursor
			mainWindow.setCursor(mainCursor);
			}

		// Signal a successful operation
		return true;

		}


	/**
	 * Handles the saving of a configuration file by also prompting the user for the save file name.
	 * @param eventId The save as configuration event ID (should be {@link UserInterface#EVENT_CONFIG_SAVE_AS}, {@link UserInterface#EVENT_CONFIG_SAVE} or {@link UserInterface#EVENT_EXIT}).
	 * @param event The action event.
	 * @return <code>true</code> if the operation took place successfully, or <code>false</code> otherwise.
	 */
	protected boolean handleConfigSaveAsEvent(Object eventId, ActionEvent event)
		{
		// Make sure only we're responding to the button save as event or the exit event (asking to save before exit)
		// Also save as is called from the save event when no file name has been selected
		if ((eventId != EVENT_CONFIG_SAVE_AS) && (eventId != EVENT_CONFIG_SAVE) && (eventId != EVENT_EXIT))
			{
			return false;
			}

		// Otherwise, use the configuration saving file chooser and perform the save operation
		// Get the main window
		MainWindow mainWindow = uiManager.getMainWindow();

		// Get the main frame
		JFrame frame = mainWindow.getFrame();

		// Get the file chooser
		FileChooser fileChooser = getConfigFileChooser();

		// Show the dialog
		if (fileChooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION)
			{
			// Get the selected file name
			String selectedFileName;
			try
				{
				selectedFileName = fileChooser.getSelectedFile().getCanonicalPath();
				}
			catch (IOException e)
				{
				// Show an error message
				JOptionPane.showMessageDialog(frame, "Could not resolve configuration file path. (" + e + ")", getString(STR_PROGRAM_BASE_NAME) + " - Save configuration", JOptionPane.ERROR_MESSAGE);

				return false;
				}

			// Use the current file filter extension if the file name is missing an extension
			int lastFilePathSlashOffset = selectedFileName.lastIndexOf(File.separatorChar);

			// See if we have at least an extension in the file name
			if (selectedFileName.lastIndexOf('.') < lastFilePathSlashOffset)
				{
				// Get the selected file filter
				FileFilter fileFilter = fileChooser.getFileFilter();
				// Reached when the last '.' comes before the last separator, which includes the
				// no-dot case of -1. With '/' as separator, '/home/u/cfg' has '.' at -1 and '/' at
				// 7, so the first extension of the filter is appended. '/home/u/cfg.x' is left
				// alone. '/a.b/cfg' ('.' at 2, '/' at 4) also counts as having no extension. With
				// the all-files filter nothing is appended.
				if (fileFilter instanceof FileExtensionFilter)
					{
					// Get the first possible file extension for this file filter
					String[] fileExtensions = ((FileExtensionFilter)fileFilter).getFileExtensions();

					// Append it to the file name
					selectedFileName += "." + fileExtensions[0];
					}
				}

			// Store the current main cursor
			Cursor mainCursor = mainWindow.getCursor();

			// Set a wait cursor while the configuration is being saved
			mainWindow.setCursor(uiManager.getWaitCursor());

			// Save the configuration
			try
				{
				// configFileName changes only after the save succeeds, so a failed Save As keeps
				// the previous target for plain Save.
				arch.saveConfig(selectedFileName);
				}
			catch (Exception e)
				{
				// Show an error message
				JOptionPane.showMessageDialog(frame, "Error saving configuration file. (" + e + ")", getString(STR_PROGRAM_BASE_NAME) + " - Save configuration", JOptionPane.ERROR_MESSAGE);

				return false;
				}
			finally
				{
				// Restore the cursor
				mainWindow.setCursor(mainCursor);
				}

			// Store the configuration file name
			configFileName = selectedFileName;

			// Signal a successful operation
			return true;
			}

		return false;
		}


	/**
	 * Handles the program events - compile, load and compile + load.
	 * @param eventId The program event ID (should be {@link UserInterface#EVENT_PROG_COMPILE}, {@link UserInterface#EVENT_PROG_LOAD} or {@link UserInterface#EVENT_PROG_COMPILE_LOAD}).
	 * @param event The action event.
	 */
	public void handleProgEvent(Object eventId, ActionEvent event)
		{
		// Respond to a compile/load/compile+load programs events
		if ((eventId == EVENT_PROG_COMPILE) || (eventId == EVENT_PROG_LOAD) || (eventId == EVENT_PROG_COMPILE_LOAD))
			{
			// See if we're supposed to either compile, load or both
			final boolean compile = (eventId == EVENT_PROG_COMPILE) || (eventId == EVENT_PROG_COMPILE_LOAD);
			// EVENT_PROG_COMPILE_LOAD sets both flags.
			final boolean load = (eventId == EVENT_PROG_LOAD) || (eventId == EVENT_PROG_COMPILE_LOAD);

			// Check if there's an active session only in the case of load
			if (load && (arch.getDebugger() != null && arch.getDebugger().isInSession()))
				{
				// Ask whether the active session should be ended
				switch (JOptionPane.showConfirmDialog(uiManager.getMainWindow().getFrame(), getString(STR_ACTIVE_SESSION_ASK_BEFORE_LOAD_PROG), getString(STR_ACTIVE_SESSION_ASK_BEFORE_LOAD_PROG_TITLE), JOptionPane.YES_NO_OPTION))
					{
					// We are ending the current session before loading the program
					case JOptionPane.YES_OPTION:
						// Simply invoke the end session event handler
						handleDbgEndSessionEvent(EVENT_DBG_END_SESSION, null);
						// Ends the session before the worker starts.
						// handleDbgEndSessionEvent returns only once endSession succeeds.
						break;

					// We're cancelling the loading of the program
					case JOptionPane.NO_OPTION:
						// Only No cancels. Closing the dialog returns CLOSED_OPTION, which matches
						// neither case, so the load proceeds without ending the session.
						return;
					}
				}

			// Notify the compiling loading process is in place
			onCompileLoadStart(eventId, event);

			// Create a worker thread
			Thread compileLoadThread = new Thread()
				{
				// Runs on the worker thread, not the event dispatch thread. The cursor, dialogs
				// and onCompileLoadEnd are all driven from here.
				public void run()
					{
					// Store the current main cursor
					Cursor mainCursor = uiManager.getMainWindow().getCursor();

					// Set a wait cursor while the program is being compiled/loaded
					uiManager.getMainWindow().setCursor(uiManager.getWaitCursor());

					// Result flag
					boolean result = true;

					// See if we're compiling the program
					if (compile)
						{
						// Compile the program
						result &= arch.compileProgram();

						// Display errors
						if (!result)
							{
							// A failed compile leaves result false, which also skips the load
							// below.
							JOptionPane.showMessageDialog(uiManager.getMainWindow().getFrame(), getString(STR_PROG_COMPILE_ERRORS), getString(STR_PROG_COMPILE_ERRORS_TITLE), JOptionPane.ERROR_MESSAGE);
							}
						}

					// See if we're loading the program
					if (load && result)
						{
						// Start a new debugging session
						result &= arch.startSession();

						// Display errors
						if (!result)
							{
							JOptionPane.showMessageDialog(uiManager.getMainWindow().getFrame(), getString(STR_PROG_LOAD_ERRORS), getString(STR_PROG_LOAD_ERRORS_TITLE), JOptionPane.ERROR_MESSAGE);
							}
						}

					// Restore the main window cursor
					uiManager.getMainWindow().setCursor(mainCursor);

					// Notify the end of the compiling/loading process
					onCompileLoadEnd(eventId, event, result);
					}
				};

			// Configure the thread as daemon and start it
			compileLoadThread.setDaemon(true);
			// Daemon so a running compile/load never keeps the JVM alive after the frame is
			// disposed. isCompilingLoading was set by onCompileLoadStart before the start, so the
			// debug actions are already disabled when this method returns. onCompileLoadEnd clears
			// the flag from the worker thread.
			compileLoadThread.start();
			}

		// Otherwise update the user interface
		else
			{
			// Compile/load events refresh the UI through onCompileLoadStart and onCompileLoadEnd
			// instead.
			postEventUpdateUI(eventId, event);
			}
		}


	/**
	 * Handles the debug events - single step, continue, stop, restart, reset system, end session and restart session.
	 * @param eventId The program event ID (should be {@link UserInterface#EVENT_DBG_SINGLE_STEP}, {@link UserInterface#EVENT_DBG_CONTINUE}, {@link UserInterface#EVENT_DBG_STOP}, {@link UserInterface#EVENT_DBG_RESTART}, {@link UserInterface#EVENT_DBG_RESET_SYSTEM}, {@link UserInterface#EVENT_DBG_END_SESSION} or {@link UserInterface#EVENT_DBG_RESTART_SESSION}).
	 * @param event The action event.
	 */
	public void handleDbgEvent(Object eventId, ActionEvent event)
		{
		// Handle the debugger end session event
		if (eventId == EVENT_DBG_END_SESSION)
			{
			handleDbgEndSessionEvent(eventId, event);
			}

		// Handle the debugger restart session event
		else if (eventId == EVENT_DBG_RESTART_SESSION)
			{
			handleDbgRestartSessionEvent(eventId, event);
			}

		// Handle the debugger single-step event
		else if (eventId == EVENT_DBG_SINGLE_STEP)
			{
			handleDbgSingleStepEvent(eventId, event);
			}

		// Handle the debugger continue event
		else if (eventId == EVENT_DBG_CONTINUE)
			{
			handleDbgContinueEvent(eventId, event);
			}

		// Handle stop event
		else if (eventId == EVENT_DBG_STOP)
			{
			try
				{
				// Runs synchronously on the calling thread, unlike single step and continue.
				// getDebugger() is used without a null check; postEventUpdateUI enables this
				// action only when a debugger exists.
				arch.getDebugger().stopExec();
				}
			catch (DebuggerException e)
				{
				// Errors are only logged, not shown in a dialog.
				monitor.Logger.log(DebuggerOutput.ERROR, "ERROR: Could not perform stop operation. (" + e + ")");
				}
			}

		// Handle restart event
		else if (eventId == EVENT_DBG_RESTART)
			{
			try
				{
				arch.getDebugger().restartExec();
				}
			catch (DebuggerException e)
				{
				monitor.Logger.log(DebuggerOutput.ERROR, "ERROR: Could not perform restart operation. (" + e + ")");
				}
			}

		// Handle the system reset event
		else if (eventId == EVENT_DBG_RESET_SYSTEM)
			{
			handleDbgResetSystemEvent(eventId, event);
			}

		// Update the user interface
		postEventUpdateUI(eventId, event);
		}


	/**
	 * Handles the end of a debugging session.
	 * @param eventId The program event ID (should be {@link UserInterface#EVENT_DBG_END_SESSION}).
	 * @param event The action event.
	 * @return Always <code>true</code>.
	 * @see UserInterface#EVENT_DBG_END_SESSION
	 */
	protected boolean handleDbgEndSessionEvent(Object eventId, ActionEvent event)
		{
		// Handle the debugger end session event
		if (eventId == EVENT_DBG_END_SESSION)
			{
			// Store the current main cursor
			MainWindow mainWindow = uiManager.getMainWindow();
			Cursor mainCursor = mainWindow.getCursor();

			// Set a wait cursor while the operation is done
			mainWindow.setCursor(uiManager.getWaitCursor());

			// Keep the actions off while the session ends
			onCompileLoadStart(eventId, event);

			// Keep trying to end the session on a worker thread: a running step or continue needs
			// the event dispatch thread to finish, and a secondary loop keeps dispatching its
			// events until the worker is done
			final SecondaryLoop endSessionLoop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
			Thread endSessionThread = new Thread()
				{
				public void run()
					{
					while (!arch.endSession())
						{
						try
							{
							// Polls every 100 ms until endSession reports success. An interrupt
							// only cuts one sleep short.
							Thread.sleep(100);
							}
						catch (InterruptedException e)
							{
							// Do nothing
							}
						}
					endSessionLoop.exit();
					}
				};
			endSessionThread.setDaemon(true);
			endSessionThread.start();
			endSessionLoop.enter();
			onCompileLoadEnd(eventId, event, true);

			// Reset the cursor
			mainWindow.setCursor(mainCursor);
			}

		return true;
		}


	/**
	 * Handles the debugging session system reset event.
	 * @param eventId The program event ID (should be {@link UserInterface#EVENT_DBG_RESET_SYSTEM}).
	 * @param event The action event.
	 * @return Always <code>true</code>.
	 * @see UserInterface#EVENT_DBG_RESET_SYSTEM
	 */
	protected boolean handleDbgResetSystemEvent(Object eventId, ActionEvent event)
		{
		// Handle the debugger system reset event
		if (eventId == EVENT_DBG_RESET_SYSTEM)
			{
			// Create a worker thread
			Thread resetSystemThread = new Thread()
				{
				// No onCompileLoadStart here, so the actions stay enabled during the reset.
				// handleDbgEvent refreshes the UI right after this thread starts, usually before
				// the reset completes.
				public void run()
					{
					// Store the current main cursor
					MainWindow mainWindow = uiManager.getMainWindow();
					Cursor mainCursor = mainWindow.getCursor();

					// Set a wait cursor while the operation is done
					mainWindow.setCursor(uiManager.getWaitCursor());

					// Attempt to reset the system
					arch.resetSystem();

					// Restore the main window cursor
					mainWindow.setCursor(mainCursor);
					}
				};

			// Set the thread to daemon
			resetSystemThread.setDaemon(true);

			// Start the thread
			resetSystemThread.start();
			}

		return true;
		}


	/**
	 * Handles the restart of the debugging session using the same settings as the last session.
	 * @param eventId The program event ID (should be {@link UserInterface#EVENT_DBG_RESTART_SESSION}).
	 * @param event The action event.
	 * @return Always <code>true</code>.
	 * @see UserInterface#EVENT_DBG_RESTART_SESSION
	 */
	protected boolean handleDbgRestartSessionEvent(Object eventId, ActionEvent event)
		{
		// Handle the debugger restart session event
		if (eventId == EVENT_DBG_RESTART_SESSION)
			{
			// Notify the compiling loading process is in place
			onCompileLoadStart(eventId, event);

			// Create a worker thread
			Thread compileLoadThread = new Thread()
				{
				// Same locking as a compile/load. isCompilingLoading stays set until
				// onCompileLoadEnd runs on this thread.
				public void run()
					{
					// Store the current main cursor
					Cursor mainCursor = uiManager.getMainWindow().getCursor();

					// Set a wait cursor while the session is being restarted
					uiManager.getMainWindow().setCursor(uiManager.getWaitCursor());

					// Restart the debugging session
					boolean result = arch.restartSession();

					// Display errors
					if (!result)
						{
						// A failed restart reuses the load error message.
						JOptionPane.showMessageDialog(uiManager.getMainWindow().getFrame(), getString(STR_PROG_LOAD_ERRORS), getString(STR_PROG_LOAD_ERRORS_TITLE), JOptionPane.ERROR_MESSAGE);
						}

					// Restore the main window cursor
					uiManager.getMainWindow().setCursor(mainCursor);

					// Notify the end of the compiling/loading process
					onCompileLoadEnd(eventId, event, result);
					}
				};

			// Configure the thread as daemon and start it
			compileLoadThread.setDaemon(true);
			compileLoadThread.start();
			}

		return true;
		}


	/**
	 * Single-steps the execution on the current debugged processor.
	 * @param eventId The debug event ID (should be {@link UserInterface#EVENT_DBG_SINGLE_STEP}).
	 * @param event The action event.
	 * @return Always <code>true</code>.
	 * @see UserInterface#EVENT_DBG_SINGLE_STEP
	 */
	protected boolean handleDbgSingleStepEvent(Object eventId, ActionEvent event)
		{
		// Handle the debugger single step event
		if (eventId == EVENT_DBG_SINGLE_STEP)
			{
			// Create a worker thread
			Thread singleStepThread = new Thread()
				{
				// isSingleStep is not set here. The debugger's onSingleStepStart callback sets it.
				public void run()
					{
					try
						{
						// Issue the single step command
						arch.getDebugger().singleStepExec();
						}
					catch (DebuggerException e)
						{
						monitor.Logger.log(DebuggerOutput.ERROR, "ERROR: Could not perform single step operation. (" + e + ")");
						}
					}
				};

			// Configure the thread as daemon and start it
			singleStepThread.setDaemon(true);
			singleStepThread.start();
			}

		return true;
		}


	/**
	 * Continues the execution on the current debugged processor.
	 * @param eventId The debug event ID (should be {@link UserInterface#EVENT_DBG_CONTINUE}).
	 * @param event The action event.
	 * @return Always <code>true</code>.
	 * @see UserInterface#EVENT_DBG_CONTINUE
	 */
	protected boolean handleDbgContinueEvent(Object eventId, ActionEvent event)
		{
		// Handle the debugger continue execution event
		if (eventId == EVENT_DBG_CONTINUE)
			{
			// Create a worker thread
			Thread continueThread = new Thread()
				{
				public void run()
					{
					// isContinue is set by the onContinueStart callback, not here.
					try
						{
						// Issue the continue command
						arch.getDebugger().continueExec();
						}
					catch (DebuggerException e)
						{
						monitor.Logger.log(DebuggerOutput.ERROR, "ERROR: Could not perform continue operation. (" + e + ")");
						}
					}
				};

			// Configure the thread as daemon and start it
			continueThread.setDaemon(true);
			continueThread.start();
			}

		return true;
		}


	/**
	 * Updates the main title to represent the currently loaded configuration and the debugger status.
	 * @see UserInterface#getString(Object)
	 * @see UserInterface#STR_PROGRAM_BASE_NAME
	 */
	public void updateMainTitle()
		{
		// Get the debugger
		Debugger debugger = arch.getDebugger();

		// Initialize the title
		StringBuilder title = new StringBuilder(getString(STR_PROGRAM_BASE_NAME));

		// Build a title on the basis of the data file, if present, and the debugger status
		if (configFileName != null || debugger != null)
			{
			// The separator appears only when something follows the base name. Examples: no file
			// and no debugger gives 'Base'. A changed '/x/a.cfg' with a debugger gives 'Base -
			// a.cfg* : ' followed by the debugger title string.
			title.append(" - ");
			}

		// Only the part after the last separator is shown. With no separator, lastIndexOf gives -1
		// and +1 gives 0, so the whole name is used.
		if (configFileName != null)
			{
			// Add the configuration file base name
			title.append(configFileName.substring(configFileName.lastIndexOf(File.separatorChar) + 1));

			// Append an asterisk if the configuration has changed but has not been saved
			if (arch.hasConfigChanged())
				{
				title.append("*");
				}

			if (debugger != null)
				{
				title.append(" : ");
				}
			}

		// Add the debugger status, if present
		if (debugger != null)
			{
			title.append(debugger.getTitleString());
			}

		// Set the title into the main frame
		((MainWindow)uiManager.getComponentFactory().getComponent("debug_client_main_window")).setTitleText(title.toString());
		}


	/**
	 * Initializes the string table and returns with <code>true</code> to signal a successful operation.
	 * This should be an abstract method but performs the default string initialization.
	 * @return Always <code>true</code>.
	 * @see UserInterface#preInit(String[], UIManager)
	 * @see UserInterface#setString(Object, String)
	 */
	protected boolean initStringTable()
		{
		// Create the base program name
		setString(STR_PROGRAM_BASE_NAME, "Altera Debug Client [" + arch.getName() + "]");

		// Create the messages displayed in case of question regarding configuration changes
		setString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG, "The current " + arch.getName() + " configuration has been modified.\n" +
			"Click Yes to save changes and then load a new configuration, No to continue without saving, or Cancel to not load a new configuration.");
		// The base name must be set before these titles, since they read it back through
		// getString. Reordering would put the text "null" into every dialog title.
		setString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG_TITLE, getString(STR_PROGRAM_BASE_NAME) + " - Save configuration changes before load?");
		setString(STR_CONFIG_CHANGED_ASK_BEFORE_EXIT, "The current " + arch.getName() + " configuration has been modified.\n" +
			"Click Yes to save changes and exit, No to exit without saving, or Cancel to not exit.");
		setString(STR_CONFIG_CHANGED_ASK_BEFORE_EXIT_TITLE, getString(STR_PROGRAM_BASE_NAME) + " - Save configuration changes before exit?");

		// Create the active session message displayed for all architectures
		setString(STR_ACTIVE_SESSION_ASK_BEFORE_LOAD_PROG, "There is currently an active " + arch.getName() + " debugging session.\n" +
			"Click Yes to end the current session and proceed with the load operation or No to cancel the load operation.");
		setString(STR_ACTIVE_SESSION_ASK_BEFORE_LOAD_PROG_TITLE, getString(STR_PROGRAM_BASE_NAME) + " - End current debugging session?");

		// Create the program compilation/loading error messages
		setString(STR_PROG_COMPILE_ERRORS, "Errors were encountered during the compilation process.");
		setString(STR_PROG_COMPILE_ERRORS_TITLE, getString(STR_PROGRAM_BASE_NAME) + " - Compilation errors");
		setString(STR_PROG_LOAD_ERRORS, "Errors were encountered during the loading process.");
		setString(STR_PROG_LOAD_ERRORS_TITLE, getString(STR_PROGRAM_BASE_NAME) + " - Loading errors");

		// All done, return success
		return true;
		}


	/**
	 * Registers the UI components with the UI factory.
	 * This should be an abstract method but performs the default components registration.
	 * @return Always <code>true</code>.
	 * @see UIManager#getComponentFactory()
	 * @see UserInterface#preInit(String[], UIManager)
	 * @see UserInterface#PROPERTY_SHOW_DEBUG_WINDOW
	 */
	protected boolean registerComponents()
		{
		// Perform the checks using the general properties
		if ((Boolean)getProperty(PROPERTY_SHOW_DEBUG_WINDOW))
			{
			// Reached only when the property is true. The unboxing cast above needs the property
			// to be non-null, which the constructor's default of false guarantees. MessageWindow
			// must keep a public (String, String) constructor, because getConstructor sees only
			// public ones.
			try
				{
				// Register the debug messages window
				uiManager.getComponentFactory().registerComponent(COMP_DEBUG_MSGS_NAME, MessageWindow.class.getConstructor(String.class, String.class), "Debug");
				}
			catch (NoSuchMethodException e)
				{
				// This should NOT be thrown
				throw new RuntimeException("Error registering Debug messages component.", e);
				}
			}

		// All done, return success
		return true;
		}


	/**
	 * Registers the output windows with the unified Logger interface.
	 * This should be an abstract method but performs the default interfaces registration.
	 * @return Always <code>true</code>.
	 * @see UIManager#getComponentFactory()
	 * @see Logger
	 * @see UserInterface#preInit(String[], UIManager)
	 * @see UserInterface#PROPERTY_SHOW_DEBUG_WINDOW
	 */
	protected boolean registerLoggerInterfaces()
		{
		// Get the Debug messages component
		Logger.Output output = (Logger.Output)uiManager.getComponentFactory().getComponent(COMP_DEBUG_MSGS_NAME);
		// Debug messages are routed only when the factory returns a component here.
		if (output != null)
			{
			Logger.registerMessageType(Logger.MSG_DEBUG, output, Logger.MSG_DEBUG_COLOR);
			}

		// All done, return success
		return true;
		}


	/**
	 * Registers the dockable windows with the unified dockable windows interface.
	 * This should be an abstract method but performs the default interfaces registration.
	 * @return <code>true</code> if the dockable windows were registered successfully or <code>false</code> otherwise.
	 * @see UserInterface#init(JFrame)
	 */
	protected boolean registerDockableWindows()
		{
		// Nothing for now
		return true;
		}


	/**
	 * Registers the internally handled events with the unified event interface.
	 * This should be an abstract method but performs the default interfaces registration.
	 * @return <code>true</code> if the events were registered successfully or <code>false</code> otherwise.
	 * @see UIManager#registerEventHandler(Object, Object, String)
	 * @see UserInterface#init(JFrame)
	 */
	protected boolean registerEventHandlers()
		{
		// Handlers are bound by method name, so renaming any handle...Event method, or changing
		// its (Object, ActionEvent) signature, breaks this at startup. The NoSuchMethodException
		// becomes a RuntimeException instead of a false return.
		try
			{
			// Register the UI action events
			uiManager.registerEventHandler(EVENT_EXIT, this, "handleExitEvent");

			// Register the about event
			uiManager.registerEventHandler(EVENT_ABOUT, this, "handleAboutEvent");

			// Register the configuration events
			uiManager.registerEventHandler(EVENT_CONFIG_NEW, this, "handleConfigEvent");
			// All four configuration events share one handler, which tells them apart by identity.
			uiManager.registerEventHandler(EVENT_CONFIG_LOAD, this, "handleConfigEvent");
			uiManager.registerEventHandler(EVENT_CONFIG_SAVE, this, "handleConfigEvent");
			uiManager.registerEventHandler(EVENT_CONFIG_SAVE_AS, this, "handleConfigEvent");

			// Register the program events
			uiManager.registerEventHandler(EVENT_PROG_COMPILE, this, "handleProgEvent");
			uiManager.registerEventHandler(EVENT_PROG_LOAD, this, "handleProgEvent");
			uiManager.registerEventHandler(EVENT_PROG_COMPILE_LOAD, this, "handleProgEvent");

			// Register the debugger events
			uiManager.registerEventHandler(EVENT_DBG_SINGLE_STEP, this, "handleDbgEvent");
			// Every debug event goes through handleDbgEvent, which always ends with
			// postEventUpdateUI.
			uiManager.registerEventHandler(EVENT_DBG_CONTINUE, this, "handleDbgEvent");
			uiManager.registerEventHandler(EVENT_DBG_RESTART, this, "handleDbgEvent");
			uiManager.registerEventHandler(EVENT_DBG_STOP, this, "handleDbgEvent");
			uiManager.registerEventHandler(EVENT_DBG_RESET_SYSTEM, this, "handleDbgEvent");
			uiManager.registerEventHandler(EVENT_DBG_END_SESSION, this, "handleDbgEvent");
			uiManager.registerEventHandler(EVENT_DBG_RESTART_SESSION, this, "handleDbgEvent");

			// The events have been registered for this generic architecture
			return true;
			}
		catch (NoSuchMethodException e)
			{
			// This should NOT be thrown
			throw new RuntimeException(e);
			}
		}


	/**
	 * Initializes the event actions.
	 * This should be an abstract method but performs the default interfaces initialization.
	 * @return Always <code>true</code>.
	 * @see UIManager#getEventAction(Object)
	 * @see UserInterface#init(JFrame)
	 */
	protected boolean initEventActions()
		{
		// System wide actions
		Action action = uiManager.getEventAction(EVENT_EXIT);
		// init runs this after registerEventHandlers, and every action fetched here is used
		// without a null check.
		action.putValue(Action.NAME, "Exit");
		// MNEMONIC_KEY takes an Integer key code. (int)'X' is 88, the same value as KeyEvent.VK_X.
		action.putValue(Action.MNEMONIC_KEY, (int)'X');
		action.putValue(Action.SHORT_DESCRIPTION, "Exit the Altera Debug Client.");

		action = uiManager.getEventAction(EVENT_ABOUT);
		action.putValue(Action.NAME, "About");
		action.putValue(Action.SHORT_DESCRIPTION, "Display information about the Altera Debug Client.");

		// Configuration actions
		action = uiManager.getEventAction(EVENT_CONFIG_NEW);
		action.putValue(Action.NAME, "New configuration");
		action.putValue(Action.SHORT_DESCRIPTION, "Start from a fresh configuration.");

		action = uiManager.getEventAction(EVENT_CONFIG_LOAD);
		action.putValue(Action.NAME, "Load configuration...");
		action.putValue(Action.SHORT_DESCRIPTION, "Load a configuration file.");

		action = uiManager.getEventAction(EVENT_CONFIG_SAVE);
		action.putValue(Action.NAME, "Save configuration");
		action.putValue(Action.SHORT_DESCRIPTION, "Save the current configuration to the last saved configuration file.");

		action = uiManager.getEventAction(EVENT_CONFIG_SAVE_AS);
		action.putValue(Action.NAME, "Save configuration as...");
		action.putValue(Action.SHORT_DESCRIPTION, "Select configuration file name and save configuration.");

		// Program actions
		action = uiManager.getEventAction(EVENT_PROG_COMPILE);
		action.putValue(Action.NAME, "Compile");
		action.putValue(Action.SHORT_DESCRIPTION, "Compile the current program configuration.");
		action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
		action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/architecture/generic/icons/compile.gif")));
		// All program and debug actions start disabled. postEventUpdateUI recomputes only the
		// seven debug actions.
		action.setEnabled(false);

		action = uiManager.getEventAction(EVENT_PROG_LOAD);
		action.putValue(Action.NAME, "Load");
		action.putValue(Action.SHORT_DESCRIPTION, "Load the current program configuration and start the debugging session.");
		action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
		action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/architecture/generic/icons/load.gif")));
		action.setEnabled(false);

		action = uiManager.getEventAction(EVENT_PROG_COMPILE_LOAD);
		action.putValue(Action.NAME, "Compile & Load");
		action.putValue(Action.SHORT_DESCRIPTION, "Compile & load the current program configuration and start the debugging session.");
		// F5 takes no modifier, unlike the Ctrl+Shift compile and load keys.
		action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
		action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/architecture/generic/icons/compile_load.gif")));
		action.setEnabled(false);

		// Debug actions
		action = uiManager.getEventAction(EVENT_DBG_SINGLE_STEP);
		action.putValue(Action.NAME, "Single step");
		action.putValue(Action.SHORT_DESCRIPTION, "Single step one instruction.");
		action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
		action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/architecture/generic/icons/single_step.gif")));
		action.setEnabled(false);

		action = uiManager.getEventAction(EVENT_DBG_CONTINUE);
		action.putValue(Action.NAME, "Continue");
		action.putValue(Action.SHORT_DESCRIPTION, "Continue program execution from current instruction.");
		action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
		action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/architecture/generic/icons/continue.gif")));
		action.setEnabled(false);

		action = uiManager.getEventAction(EVENT_DBG_STOP);
		action.putValue(Action.NAME, "Stop");
		action.putValue(Action.SHORT_DESCRIPTION, "Stop program execution at current point.");
		action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
		action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/architecture/generic/icons/stop.gif")));
		action.setEnabled(false);

		action = uiManager.getEventAction(EVENT_DBG_RESTART);
		action.putValue(Action.NAME, "Restart");
		action.putValue(Action.SHORT_DESCRIPTION, "Restart program execution at initial address.");
		action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK));
		action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/architecture/generic/icons/restart.gif")));
		action.setEnabled(false);

		// Reset system has no accelerator or icon, and it appears in the Actions menu but not on
		// the toolbar.
		action = uiManager.getEventAction(EVENT_DBG_RESET_SYSTEM);
		action.putValue(Action.NAME, "Reset system");
		action.putValue(Action.SHORT_DESCRIPTION, "Reset the entire system/processor.");
		action.setEnabled(false);

		action = uiManager.getEventAction(EVENT_DBG_END_SESSION);
		action.putValue(Action.NAME, "End session");
		action.putValue(Action.SHORT_DESCRIPTION, "End current debugging session.");
		action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/architecture/generic/icons/end_session.gif")));
		action.setEnabled(false);

		action = uiManager.getEventAction(EVENT_DBG_RESTART_SESSION);
		action.putValue(Action.NAME, "Restart session");
		action.putValue(Action.SHORT_DESCRIPTION, "Restart debugging using the same settings as last session.");
		action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/architecture/generic/icons/restart_session.gif")));
		action.setEnabled(false);

		// The actions have been created
		return true;
		}


	/**
	 * Builds the UI applications menu(s).
	 * This should be an abstract method but performs the default menu building process.
	 * @param builder The MONITOR UI menu builder.
	 * @return <code>true</code> if all the menus were built successfully, or <code>false</code> otherwise.
	 * @see MenuBuilder
	 * @see UserInterface#buildMenus(MenuBuilder)
	 * @see UserInterface#buildMonitorMenu(MenuBuilder)
	 * @see UserInterface#buildActionsMenu(MenuBuilder)
	 */
	protected boolean buildAppMenus(MenuBuilder builder)
		{
		// Monitor menu, then Actions menu
		return (buildMonitorMenu(builder) && buildActionsMenu(builder));
		}


	/**
	 * Builds the general MONITOR menu.
	 * @param builder The MONITOR UI menu builder.
	 * @return Always <code>true</code>.
	 * @see MenuBuilder
	 * @see UserInterface#buildAppMenus(MenuBuilder)
	 */
	protected boolean buildMonitorMenu(MenuBuilder builder)
		{
		// Begin Monitor menu
		builder.beginMenu("Monitor");

		builder.addMenuItem(uiManager.getEventAction(EVENT_CONFIG_NEW));

		builder.addMenuItem(uiManager.getEventAction(EVENT_CONFIG_LOAD));

		builder.addMenuItem(uiManager.getEventAction(EVENT_CONFIG_SAVE));

		builder.addMenuItem(uiManager.getEventAction(EVENT_CONFIG_SAVE_AS));

		builder.addSeparator();

		// Same handler as the window close button, so both paths prompt before exiting.
		builder.addMenuItem(uiManager.getEventAction(EVENT_EXIT));

		// End Monitor menu
		builder.endMenu();

		return true;
		}


	/**
	 * Builds the general actions menu.
	 * @param builder The MONITOR UI menu builder.
	 * @return Always <code>true</code>.
	 * @see MenuBuilder
	 * @see UserInterface#buildAppMenus(MenuBuilder)
	 */
	protected boolean buildActionsMenu(MenuBuilder builder)
		{
		// Begin Actions menu
		builder.beginMenu("Actions");

		builder.addMenuItem(uiManager.getEventAction(EVENT_PROG_COMPILE));

		builder.addMenuItem(uiManager.getEventAction(EVENT_PROG_LOAD));

		builder.addMenuItem(uiManager.getEventAction(EVENT_PROG_COMPILE_LOAD));

		builder.addSeparator();

		builder.addMenuItem(uiManager.getEventAction(EVENT_DBG_SINGLE_STEP));

		builder.addMenuItem(uiManager.getEventAction(EVENT_DBG_CONTINUE));

		builder.addMenuItem(uiManager.getEventAction(EVENT_DBG_STOP));

		builder.addMenuItem(uiManager.getEventAction(EVENT_DBG_RESTART));

		builder.addMenuItem(uiManager.getEventAction(EVENT_DBG_RESET_SYSTEM));

		builder.addSeparator();

		builder.addMenuItem(uiManager.getEventAction(EVENT_DBG_END_SESSION));

		builder.addMenuItem(uiManager.getEventAction(EVENT_DBG_RESTART_SESSION));

		// End Actions menu
		builder.endMenu();

		return true;
		}


	/**
	 * Builds the UI windows menu for showing all the registered docking windows.
	 * May be overriden to modify the window menu.
	 * @param builder The MONITOR UI menu builder.
	 * @return Always <code>true</code>.
	 * @see MenuBuilder
	 * @see UserInterface#buildMenus(MenuBuilder)
	 */
	protected boolean buildWindowsMenu(MenuBuilder builder)
		{
		// Begin Windows menu
		builder.beginMenu("Windows");

		// Cycle through each registered dockable window
		for (DockableWindow window : uiManager.getRegisteredDockableWindows())
			{
			// Lists only windows already registered when the menus are built. Windows registered
			// later do not appear here.
			builder.addMenuItem(window.getMenuItem());
			}

		// End Windows menu
		builder.endMenu();

		return true;
		}


	/**
	 * Builds the UI Help menu.
	 * This should be an abstract method but performs the default menu building process.
	 * @param builder The MONITOR UI menu builder.
	 * @return Always <code>true</code>.
	 * @see MenuBuilder
	 * @see UserInterface#buildMenus(MenuBuilder)
	 */
	protected boolean buildHelpMenu(MenuBuilder builder)
		{
		// Begin Help menu
		builder.beginMenu("Help");

		// Add the About call in the Help menu
		builder.addMenuItem(uiManager.getEventAction(EVENT_ABOUT));

		// End Help menu
		builder.endMenu();

		return true;
		}


	/**
	 * Builds the actions toolbar and returns with <code>true</code>.
	 * May be overriden to use a different buttons layout.
	 * @param builder The MONITOR UI toolbar builder.
	 * @return Always <code>true</code>.
	 * @see ToolBarBuilder
	 */
	protected boolean buildActionsToolBar(ToolBarBuilder builder)
		{
		// Program buttons and separator
		builder.addButton(uiManager.getEventAction(EVENT_PROG_COMPILE));
		builder.addButton(uiManager.getEventAction(EVENT_PROG_LOAD));
		builder.addButton(uiManager.getEventAction(EVENT_PROG_COMPILE_LOAD));

		builder.addSeparator();

		// Debug buttons and separator
		builder.addButton(uiManager.getEventAction(EVENT_DBG_SINGLE_STEP));
		builder.addButton(uiManager.getEventAction(EVENT_DBG_CONTINUE));
		builder.addButton(uiManager.getEventAction(EVENT_DBG_STOP));
		builder.addButton(uiManager.getEventAction(EVENT_DBG_RESTART));

		builder.addSeparator();

		// Debug session buttons
		builder.addButton(uiManager.getEventAction(EVENT_DBG_END_SESSION));
		builder.addButton(uiManager.getEventAction(EVENT_DBG_RESTART_SESSION));

		return true;
		}


	/**
	 * Returns the appropriate file extension filters for the configuration file.
	 * @return The appropriate file extension filters for the configuration file.
	 */
	protected abstract FileExtensionFilter[] getConfigFileExtFilters();


	/**
	 * Returns the file chooser for use with the configuration file.
	 * If there's no file chooser created so far, will create a new one modeled to the MONITOR configuration
	 * file browsing.
	 * @return The file chooser for use with the configuration file.
	 */
	protected FileChooser getConfigFileChooser()
		{
		// The configuration file chooser should only be created once and then it should be reused
		if (configFileChooser == null)
			{
			// Create the file chooser
			configFileChooser = new FileChooser();

			// Add the file filters
			FileExtensionFilter[] fileExtensionFilters = getConfigFileExtFilters();
			// The chooser is created once and reused, so the directory, selection and filter carry
			// over between load and save dialogs.
			for (int i = 0; i < fileExtensionFilters.length; i++)
				{
				configFileChooser.addChoosableFileFilter(fileExtensionFilters[i]);
				}

			// Add the support for all files as well
			configFileChooser.setAcceptAllFileFilterUsed(true);

			// The first filter should be the default file filter
			configFileChooser.setFileFilter(configFileChooser.getChoosableFileFilters()[0]);

			// Only single file selection is acceptable
			configFileChooser.setMultiSelectionEnabled(false);
			}

		return configFileChooser;
		}


	/**
	 * Updates the UI in accordance with the specified event.
	 * @param eventId The event ID.
	 * @param event The event.
	 * @see UserInterface#updateMainTitle()
	 */
	protected void postEventUpdateUI(Object eventId, ActionEvent event)
		{
		// Update the main title
		updateMainTitle();

		// Check the end session action status
		Debugger debugger = arch.getDebugger();
		// Each debug action is recomputed from the debugger state and the local flags on every
		// call, so callers only need to change a flag and call this. End session is allowed while
		// a debug action runs only if the debugger reports it stoppable. Restart session needs a
		// debugger that is not in session and not being started. Stop needs a running action that
		// began as a single step or continue, which is what isSingleStep and isContinue track.
		// Every action is off while a compile/load or session restart holds isCompilingLoading.
		uiManager.getEventAction(EVENT_DBG_END_SESSION).setEnabled(debugger != null && debugger.isInSession() && !isCompilingLoading() && (!debugger.areDebugActionsInProgress() || debugger.areDebugActionsStoppable()));

		// Check the restart session action status
		uiManager.getEventAction(EVENT_DBG_RESTART_SESSION).setEnabled((debugger != null && !debugger.isInSession() && !isStartingSession && !isCompilingLoading()));

		// Check the single step action status
		uiManager.getEventAction(EVENT_DBG_SINGLE_STEP).setEnabled((debugger != null && debugger.isInSession() && !debugger.areDebugActionsInProgress() && !isCompilingLoading()));

		// Check the continue action status
		uiManager.getEventAction(EVENT_DBG_CONTINUE).setEnabled((debugger != null && debugger.isInSession() && !debugger.areDebugActionsInProgress() && !isCompilingLoading()));

		// Check the stop action status
		uiManager.getEventAction(EVENT_DBG_STOP).setEnabled((debugger != null && debugger.isInSession() && debugger.areDebugActionsInProgress() && !isCompilingLoading() && (isSingleStep || isContinue)));

		// Check the reset system action status
		uiManager.getEventAction(EVENT_DBG_RESET_SYSTEM).setEnabled((debugger != null && debugger.isInSession() && !isCompilingLoading()));

		// Check the restart action status
		uiManager.getEventAction(EVENT_DBG_RESTART).setEnabled((debugger != null && debugger.isInSession() && !debugger.areDebugActionsInProgress() && !isCompilingLoading()));
		}


	/**
	 * Notifies the start of a compiling/loading operation and updates the UI accordingly.
	 * The User Interface is updated to disable all inappropriate controls while the operation is in progress.
	 * @param eventId The event ID.
	 * @param event The event.
	 * @see UserInterface#EVENT_PROG_COMPILE
	 * @see UserInterface#EVENT_PROG_LOAD
	 * @see UserInterface#EVENT_PROG_COMPILE_LOAD
	 */
	protected void onCompileLoadStart(Object eventId, ActionEvent event)
		{
		// Mark that an operation is in progress
		isCompilingLoading = true;

		// Update the user interface
		postEventUpdateUI(eventId, event);
		}


	/**
	 * Notifies the end of a compiling/loading operation and updates the UI accordingly.
	 * @param eventId The event ID.
	 * @param event The event.
	 * @param success The success status of the operation.
	 * @see UserInterface#EVENT_PROG_COMPILE
	 * @see UserInterface#EVENT_PROG_LOAD
	 * @see UserInterface#EVENT_PROG_COMPILE_LOAD
	 */
	protected void onCompileLoadEnd(Object eventId, ActionEvent event, boolean success)
		{
		// Mark that no operation is in progress any more
		isCompilingLoading = false;

		// Update the user interface
		postEventUpdateUI(eventId, event);
		}


	/**
	 * Performs the pre-start session UI updates.
	 * @param architecture The session architecture handler.
	 * @see UserInterface#postEventUpdateUI(Object, ActionEvent)
	 */
	public void onSessionPreStart(Architecture architecture)
		{
		// Register as both a status and a debug event listener
		architecture.getDebugger().addStatusListener(this);
		// Paired with the removal in onSessionEnd, so each session starts and ends with one
		// registration.
		architecture.getDebugger().addDebugEventListener(this);

		// Set the start session flag
		isStartingSession = true;

		// Update the user interface
		postEventUpdateUI(null, null);
		}


	/**
	 * Performs the start session UI updates.
	 * @param architecture The session architecture handler.
	 * @see UserInterface#postEventUpdateUI(Object, ActionEvent)
	 */
	public void onSessionStart(Architecture architecture)
		{
		// Reset the start session flag
		isStartingSession = false;

		// Update the user interface
		postEventUpdateUI(null, null);
		}


	/**
	 * Performs the pre-end session UI updates.
	 * @param architecture The session architecture handler.
	 */
	public void onSessionPreEnd(Architecture architecture)
		{
		}


	/**
	 * Performs the end session UI updates.
	 * @param architecture The session architecture handler.
	 */
	public void onSessionEnd(Architecture architecture)
		{
		// Remove from the status and debug event listeners, since there is no session opened
		architecture.getDebugger().removeStatusListener(this);
		// getDebugger() is assumed non-null here, as it was when the listeners were added.
		architecture.getDebugger().removeDebugEventListener(this);
		}


	/**
	 * Performs the clear session UI updates.
	 * @param architecture The session architecture handler.
	 */
	public void onSessionClear(Architecture architecture)
		{
		}


	/**
	 * Updates the UI to reflect the new debugger action.
	 * @param debugger The debugger handler.
	 * @see UserInterface#postEventUpdateUI(Object, ActionEvent)
	 */
	public void onDebugActionStart(Debugger debugger)
		{
		// Update the user interface
		postEventUpdateUI(null, null);
		}


	/**
	 * Updates the UI to reflect the finished debugger action.
	 * @param debugger The debugger handler.
	 * @see UserInterface#postEventUpdateUI(Object, ActionEvent)
	 */
	public void onDebugActionEnd(Debugger debugger)
		{
		// Update the user interface
		postEventUpdateUI(null, null);
		}


	/**
	 * Updates the UI to reflect the new single step debugger action.
	 * @param debugger The debugger handler.
	 * @see UserInterface#postEventUpdateUI(Object, ActionEvent)
	 */
	public void onSingleStepStart(Debugger debugger)
		{
		// Set the single step flag
		isSingleStep = true;

		// Update the user interface
		postEventUpdateUI(EVENT_DBG_SINGLE_STEP, null);
		}


	/**
	 * Updates the UI to reflect the finished single step debugger action.
	 * @param debugger The debugger handler.
	 * @see UserInterface#postEventUpdateUI(Object, ActionEvent)
	 */
	public void onSingleStepEnd(Debugger debugger)
		{
		// Reset the single step flag
		isSingleStep = false;

		// Update the user interface
		postEventUpdateUI(EVENT_DBG_SINGLE_STEP, null);
		}


	/**
	 * Updates the UI to reflect the new debugger continue action.
	 * @param debugger The debugger handler.
	 * @see UserInterface#postEventUpdateUI(Object, ActionEvent)
	 */
	public void onContinueStart(Debugger debugger)
		{
		// Set the continue flag
		isContinue = true;

		// Update the user interface
		postEventUpdateUI(EVENT_DBG_CONTINUE, null);
		}


	/**
	 * Updates the UI to reflect the finished debugger continue action.
	 * @param debugger The debugger handler.
	 * @param wasHalted Whether the continue action was halted by the user.
	 * @see UserInterface#postEventUpdateUI(Object, ActionEvent)
	 */
	public void onContinueEnd(Debugger debugger, boolean wasHalted)
		{
		// Reset the continue flag
		isContinue = false;

		// Update the user interface
		postEventUpdateUI(EVENT_DBG_CONTINUE, null);
		}


	/**
	 * Updates the UI to reflect a system reset.
	 * @param debugger The debugger handler.
	 * @see UserInterface#postEventUpdateUI(Object, ActionEvent)
	 */
	public void onSystemReset(Debugger debugger)
		{
		// Update the user interface
		postEventUpdateUI(EVENT_DBG_RESET_SYSTEM, null);
		}


	/**
	 * Updates the main window title to reflect the current debugger status.
	 * @param debugger The debugger handler.
	 * @param status The current debugger status.
	 * @see UserInterface#updateMainTitle()
	 */
	public void onStatusChanged(Debugger debugger, String status)
		{
		// Simply update the main title
		updateMainTitle();
		}


	/**
	 * Returns the instruction display manager for this architecture.
	 * It is responsible with the management of architecture-specific instruction displays.
	 * @return The instruction display manager for this architecture.
	 */
	public InstructionDisplayManager getInstructionDisplayManager()
		{
		// Null until init has run.
		return this.instructionDisplayManager;
		}


	/**
	 * Creates the architecture-specific instruction display manager.
	 * It is responsible with the management of architecture-specific instruction displays.
	 * @return The instruction display manager for this architecture.
	 */
	protected abstract InstructionDisplayManager createInstructionDisplayManager();


	/**
	 * Initializes the persistent properties from a persistent data file and returns with <code>true</code> to signal a successful operation.
	 * @return Always <code>true</code>.
	 * @see UserInterface#preInit(String[], UIManager)
	 * @see UserInterface#addPersistentProperty(String, String)
	 */
	protected boolean initPersistentProperties()
		{
		// Find where the jar file is located
		URI jarUri;
		try
			{
			// The location is the jar or class directory the code was loaded from. If it is not a
			// valid URI, persistentPropertiesFile stays null and storing is skipped.
			jarUri = UserInterface.class.getProtectionDomain().getCodeSource().getLocation().toURI();
			}
		catch (URISyntaxException e)
			{
			// Couldn't resolve the URL - exit with no errors
			return true;
			}

		// Create the temporary file that points to the location of the code source
		persistentPropertiesFile = new File(jarUri);

		// Resolve the canonical path
		String canonPath;
		try
			{
			// Setting the file to null makes storePersistentProperties skip writing.
			canonPath = persistentPropertiesFile.getCanonicalPath();
			}
		catch (IOException e)
			{
			persistentPropertiesFile = null;

			// Failing to find the canonical path is also no reason to return error
			return true;
			}

		// See if we have a jar file, and resolve to the containing location
		if (canonPath.endsWith(".jar"))
			{
			// Remove the jar file name from the path
			canonPath = canonPath.substring(0, canonPath.lastIndexOf(File.separatorChar) + 1);
			}

		// Re-resolve the persistent properties file
		persistentPropertiesFile = new File(canonPath + File.separator + "monitor.properties");

		// If it doesn't exist, then it's not an error since it will be created when properties are saved
		FileInputStream is;
		// Examples: code at '/opt/app/monitor.jar' gives '/opt/app//monitor.properties', since the
		// jar branch keeps the trailing separator; File collapses the doubled separator. Code in
		// '/opt/app/classes' gives '/opt/app/classes/monitor.properties'. A missing file is not an
		// error, because storePersistentProperties creates it on exit.
		try
			{
			is = new FileInputStream(persistentPropertiesFile);
			}
		catch (FileNotFoundException e)
			{
			return true;
			}

		try
			{
			// The file must be in the XML properties format that storeToXML writes. Read failures
			// are swallowed, so startup continues.
			this.persistentProperties.loadFromXML(is);

			is.close();
			}
		catch (IOException e)
			{
			// Do nothing for now
			}

		return true;
		}


	/**
	 * Store the persistent properties to the persistent data file.
	 */
	protected void storePersistentProperties()
		{
		// Perform the write operation only if the persistent properties file is available
		if (persistentPropertiesFile != null)
			{
			FileOutputStream os;

			try
				{
				// Opening truncates any existing file. FileNotFoundException covers an unwritable
				// location.
				os = new FileOutputStream(persistentPropertiesFile);
				}
			catch (FileNotFoundException e)
				{
				// The file can't be written, skip saving
				return;
				}

			// Save the properties
			try
				{
				// A null comment writes no comment element. The output is the same XML format that
				// loadFromXML reads back.
				this.persistentProperties.storeToXML(os, null);

				os.close();
				}
			catch (IOException e)
				{
				// Do nothing for now
				}
			}
		}


	/**
	 * Adds a new persistent property to the persistent properties list.
	 * @param property The new persistent property.
	 * @param value The property value.
	 * @see UserInterface#persistentProperties
	 * @see UserInterface#initPersistentProperties()
	 */
	public void addPersistentProperty(String property, String value)
		{
		// Properties is a Hashtable, so a null property or value throws NullPointerException.
		this.persistentProperties.put(property, value);
		}


	/**
	 * Returns the value for the given persistent property.
	 * @param property The property whose value is sought.
	 * @return The desired property value or <code>null</code> if no value exists for the specified property.
	 * @see UserInterface#persistentProperties
	 * @see UserInterface#initPersistentProperties()
	 */
	public String getPersistentProperty(String property)
		{
		// Uses get rather than getProperty, so no default list is consulted. Values are Strings
		// because they come only from addPersistentProperty or loadFromXML.
		return (String)this.persistentProperties.get(property);
		}
	}
