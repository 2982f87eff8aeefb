package monitor.ui.view.memory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.math.BigInteger;
import java.util.concurrent.locks.Lock;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

import monitor.Globals;
import monitor.Logger;
import monitor.Util;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.event.MemoryListener;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.architecture.generic.event.SessionListener;
import monitor.architecture.generic.ui.UserInterface;
import monitor.architecture.generic.ui.memory.MemoryDisplay;
import monitor.misc.NodeLinkedList;
import monitor.misc.NumberFormat;
import monitor.ui.MenuBuilder;
import monitor.ui.UIManager;
import monitor.ui.components.NumberFormatPopupMenu;
import monitor.ui.docking.DockableWindow;

import org.jdesktop.layout.GroupLayout;

/**
 * The &quot;Memory&quot; user interface window rendering view.
 */
public class MemoryView extends JPanel implements AdjustmentListener, DebugEventListener, SessionListener,
		MemoryListener, MouseListener, MouseWheelListener, KeyListener, EditingNotification, MemoryDisplay
{
	/** The &quot;content&quot; view of the memory window. */
	protected ContentView contentView;

	/** Memory row at the top of the memory window. */
	protected BigInteger topAddress;

	/** Word size of the memory window. */
	protected int memElemSize;

	/** Number of words per line. */
	protected int numWordsPerLine;

	/** Numeric format of the memory window. */
	protected NumberFormat numberFormat;

	/** Shows dumped characters on the right side of each memory line. */
	protected boolean showEquivChars;

	/** Number of memory lines to show. */
	private int numLinesToShow;

	/** Horizontal pixel offset. */
	protected int horzOffset;

	/** Memory order is left to right. */
	protected boolean leftToRight;

	/** Content iterator. */
	protected Memory.ContentIterator contentIter;

	/** Difference iterator. */
	protected Memory.DiffIterator diffIter;

	/** Vertical scroll bar. */
	protected JScrollBar vertScrollBar;

	/** Horizontal scroll bar. */
	protected JScrollBar horzScrollBar;

	/** Menu used to set the memory element size of the view. */
	protected JMenu menuViewAs;

	/**
	 * Menu items used to set the size of memory elements for views. The menu
	 * items are ordered as the architecture's memory element sizes.
	 */
	protected JRadioButtonMenuItem[] menuItemsViewAs;

	/** Menu used to set the number of words in a row. */
	protected JMenu menuNumWordsPerLine;

	/**
	 * Menu items used to set the number of words in a row. The menu items are
	 * ordered such that 2<sup>n</sup> words are at index <i>n</i>; the last item
	 * is &quot;Auto&quot;.
	 */
	protected JRadioButtonMenuItem[] menuItemsNumWordsPerLine;

	/** Menu used to set the numeric format. */
	protected JMenu menuNumberFormat;

	/** The contextual menu for the memory number format. */
	protected NumberFormatPopupMenu numberFormatPopupMenu;

	/** Menu used to set the display ordering of values in a row. */
	protected JMenu menuDisplayOrder;

	/**
	 * Menu items used to set the display ordering of values in a row. Index 0
	 * is left-to-right, index 1 is right-to-left.
	 */
	protected JRadioButtonMenuItem[] menuItemsDisplayOrder;

	/** Menu item used to set the display of equivalent ASCII characters. */
	protected JCheckBoxMenuItem menuItemShowEquivChars;

	/** Menu item used to toggle between character mode and the previous mode. */
	protected JMenuItem menuItemCharMode;

	/** Whether the view is in character mode. */
	protected boolean inCharMode;

	/**
	 * Cached memory element size used when reverting character mode back to the
	 * previous mode.
	 */
	protected int charModeCache_memElemSize;

	/**
	 * Cached left-to-right display order flag used when reverting character mode
	 * back to the previous mode.
	 */
	protected boolean charModeCache_leftToRight;

	/**
	 * Cached equivalents ASCII characters flag used when reverting character mode
	 * back to the previous mode.
	 */
	protected boolean charModeCache_showEquivChars;

	/** The &quot;Goto address&quot; panel. */
	protected GotoAddressPanel gotoAddressPnl;

	/** The &quot;Memory fill&quot; panel. */
	protected MemoryFillPanel memFillPnl;

	/** The &quot;Load file into memory&quot; panel. */
	protected LoadFilePanel loadFilePnl;

	/** Whether GUI editing is allowed within the memory view. */
	protected boolean allowEdits;

	/**
	 * List of visited memory addresses. Used to navigate the memory view.
	 */
	protected NodeLinkedList<BigInteger> visitedAddresses;

	/**
	 * The list node in the visit registry that corresponds to the currently
	 * displayed address.
	 */
	protected NodeLinkedList.Node<BigInteger> currentVisitedAddressNode;

	/** Width of a character in pixels. */
	protected final int charWidth;

	/** Height of a character in pixels. */
	protected final int charHeight;

	/** User-specified top address to display on the first memory row. */
	protected BigInteger userTopAddress;

	/**
	 * Last scroll value used for the vertical scroll bar. Used to determine the
	 * difference on each adjusted value.
	 */
	protected int lastVertScrollValue;

	/** Background thread that maps the visible memory range. */
	protected MemMapThread memMapThread;

	/**
	 * Object used as a unique ID for the goto address event. Can be accessed by
	 * other classes for use as an event handle.
	 */
	public final Object EVENT_GOTO_ADDRESS;

	/**
	 * Object used as a unique ID for the memory fill event. Can be accessed by
	 * other classes for use as an event handle.
	 */
	public final Object EVENT_FILL;

	/**
	 * Object used as a unique ID for the &quot;Load file into memory&quot; event.
	 * Can be accessed by other classes for use as an event handle.
	 */
	public final Object EVENT_LOAD_FILE;

	/**
	 * Creates a new <code>MemoryView</code> instance for the current
	 * architecture.
	 */
	public MemoryView()
	{
		initComponents();
		allowEdits = false;
		initLayout();

		gotoAddressPnl.setEnabled(false);
		memFillPnl.setEnabled(false);
		memFillPnl.setVisible(false);
		loadFilePnl.setEnabled(false);
		loadFilePnl.setVisible(false);

		contentView.addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentResized(ComponentEvent e)
			{
				contentViewResized(e);
			}
		});
		addMouseListener(this);
		contentView.addMouseListener(this);
		horzScrollBar.addMouseListener(this);
		vertScrollBar.addMouseListener(this);
		contentView.addKeyListener(this);
		horzScrollBar.addKeyListener(this);
		vertScrollBar.addKeyListener(this);
		contentView.addMouseWheelListener(this);
		vertScrollBar.addMouseWheelListener(this);
		horzScrollBar.addAdjustmentListener(this);
		vertScrollBar.addAdjustmentListener(this);

		// The font must already be set by initComponents, because the character cell size is
		// measured from it here. Both measurements are final and do not follow later font changes.
		FontMetrics fm = getFontMetrics(getFont());
		charWidth = fm.charWidth(' ');
		charHeight = fm.getHeight();
		horzScrollBar.setUnitIncrement(charWidth);
		// Add and subtract 4096 from the center value to get ~4096 values on each side.
		vertScrollBar.setValues(0, 1, -4096, 4096);

		EVENT_GOTO_ADDRESS = new Object();
		EVENT_FILL = new Object();
		EVENT_LOAD_FILE = new Object();
		registerAndInitEvents();

		JPopupMenu menu = createPopupMenu();
		contentView.setComponentPopupMenu(menu);

		// Initially set the memory element size to the word size.
		memElemSize = Globals.gArch.getMemoryWordSize();
		// The last View-as item is selected as the initial, word-sized choice.
		menuItemsViewAs[menuItemsViewAs.length - 1].setSelected(true);

		// Initially set the number of words per line to 4.
		numWordsPerLine = 4;
		// Index 2 is the 4-words item, because index n holds 2 to the power n words.
		menuItemsNumWordsPerLine[2].setSelected(true);

		// Initially set to unsigned hexadecimal.
		numberFormat = NumberFormat.UNSIGNED_HEXADECIMAL;
		numberFormatPopupMenu.selectNumberFormat(NumberFormat.UNSIGNED_HEXADECIMAL);

		// Initially set to left-to-right value display order.
		leftToRight = true;
		menuItemsDisplayOrder[0].setSelected(true);

		// Initially set to not displaying equivalent ASCII characters.
		showEquivChars = false;
		menuItemShowEquivChars.setSelected(false);

		contentIter = null;
		diffIter = null;
		horzOffset = 0;
		topAddress = BigInteger.ZERO;

		Globals.gArch.addSessionListener(this);

		memMapThread = new MemMapThread();
		memMapThread.setDaemon(true);
		memMapThread.start();

		menuViewAs.setEnabled(false);
		menuNumWordsPerLine.setEnabled(false);
		menuNumberFormat.setEnabled(false);
		menuDisplayOrder.setEnabled(false);
		menuItemCharMode.setEnabled(false);
		menuItemShowEquivChars.setEnabled(false);

		setContentViewRenderParameters();

		visitedAddresses = new NodeLinkedList<BigInteger>();
		currentVisitedAddressNode = null;
	}

	public void displayAddress(BigInteger address)
	{
		showAddressAtTop(address);

		// Transfer focus from the "goto address" panel back to us (MemoryView).
		contentView.requestFocusInWindow();

		// If we had navigated the address "history" then removed any "forward"
		// navigations.
		if (currentVisitedAddressNode != null && currentVisitedAddressNode.getNext() != null)
		{
			// Navigating to a new address after going back discards the entries that were ahead of
			// the current node, as a browser history does.
			visitedAddresses.unlink(currentVisitedAddressNode.getNext(), visitedAddresses.getTail());
		}

		// Add the address to the list of visited addresses.
		currentVisitedAddressNode = visitedAddresses.addToTail(address);

		updateDisplay();
	}

	public ContentView getContentView()
	{
		return contentView;
	}

	public void showAddressAtTop(BigInteger userTopAddress)
	{
		int numWordsPerLine = contentView.getNumWordsPerLine();
		contentView.getMemoryElementSize();
		contentView.getNumLinesToShow();

		// The line size uses the architecture word size, not the selected element size. Rows
		// therefore cover the same byte span in every View-as choice.
		BigInteger bytesPerLine = BigInteger.valueOf(numWordsPerLine * Globals.gArch.getMemoryWordSize());
		this.userTopAddress = userTopAddress;
		// The top row is rounded down to a line boundary. For example, with 4 words of 4 bytes, a
		// line is 16 bytes and 0x1234 becomes 0x1230. The exact requested address is kept in
		// userTopAddress.
		topAddress = this.userTopAddress.subtract(this.userTopAddress.remainder(bytesPerLine));

		// Update ContentView so calculations are correct.
		setContentViewRenderParameters();

		// Make sure the desired address is visible.
		ensureAddressIsVisible(this.userTopAddress);

		// This blocks until the mapping worker finishes a pass.
		queryVisibleMemoryRegion(false);
	}

	public void ensureAddressIsVisible(BigInteger address)
	{
		contentView.ensureAddressIsVisible(address);
		// The content view may have moved its top row or horizontal offset to bring the address
		// into view, so both are copied back here.
		topAddress = contentView.getTopAddress();
		horzOffset = contentView.getHorzOffset();
		horzScrollBar.setValue(-horzOffset);
	}

	/**
	 * Used to make changes to memory based on the user's inputs. Calls
	 * {@link #valueEditingComplete(BigInteger, String)} or
	 * {@link #charEditingComplete(BigInteger, String)}.
	 * 
	 * @param address
	 *          Memory location that was changed.
	 * @param text
	 *          The new memory value.
	 * @param valueMode
	 *          Whether or not the view is in value mode.
	 * 
	 * @return <code>true</code> if the user's changes were successfully applied;
	 *         <code>false</code> otherwise.
	 */
	public boolean editingComplete(BigInteger address, String text, boolean valueMode)
	{
		if (valueMode)
		{
			return valueEditingComplete(address, text);
		}
		else
		{
			return charEditingComplete(address, text);
		}
	}

	protected boolean valueEditingComplete(BigInteger address, String text)
	{
		BigInteger value;

		try
		{
			// Parsing uses the current element size and number format. A value typed under one
			// format is read in that format.
			value = Util.convertFromString(text, memElemSize, numberFormat);
		}
		catch (NumberFormatException e)
		{
			JOptionPane.showMessageDialog(this, "Invalid memory value.", Globals.gArch.getUserInterface().getString(
					UserInterface.STR_PROGRAM_BASE_NAME)
					+ " - Memory", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// Check if the value is in range of the data type.
		if (numberFormat.isSigned())
		{
			// Two's-complement range of an element of memElemSize bytes. For 2 bytes, min is
			// -32768 and max is 32767. For unsigned 2 bytes, max is 65535.
			BigInteger min = BigInteger.ONE.shiftLeft(memElemSize * 8 - 1).negate();
			if (value.compareTo(min) < 0)
			{
				String minStr = Util.convertToString(min, memElemSize, numberFormat, numberFormat.getRadix() != 10, true);
				JOptionPane.showMessageDialog(this, "The memory value '" + numberFormat.getPrefix() + text
						+ "' exceeds the lowest possible value (" + minStr + ").", Globals.gArch.getUserInterface()
						.getString(UserInterface.STR_PROGRAM_BASE_NAME)
						+ " - Memory", JOptionPane.ERROR_MESSAGE);
				return false;
			}

			BigInteger max = min.negate().subtract(BigInteger.ONE);
			if (value.compareTo(max) > 0)
			{
				String maxStr = Util.convertToString(max, memElemSize, numberFormat, numberFormat.getRadix() != 10, true);
				JOptionPane.showMessageDialog(this, "The memory value '" + numberFormat.getPrefix() + text
						+ "' exceeds the highest possible value (" + maxStr + ").", Globals.gArch.getUserInterface()
						.getString(UserInterface.STR_PROGRAM_BASE_NAME)
						+ " - Memory", JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		else
		{
			BigInteger max = BigInteger.ONE.shiftLeft(memElemSize * 8).subtract(BigInteger.ONE);
			if (value.compareTo(max) > 0)
			{
				String maxStr = Util.convertToString(max, memElemSize, numberFormat, numberFormat.getRadix() != 10, true);
				JOptionPane.showMessageDialog(this, "The memory value '" + numberFormat.getPrefix() + text
						+ "' exceeds the highest possible value (" + maxStr + ").", Globals.gArch.getUserInterface()
						.getString(UserInterface.STR_PROGRAM_BASE_NAME)
						+ " - Memory", JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}

		try
		{
			// A failure to write is only logged and returns false. No dialog is shown, unlike
			// parse and range errors.
			Globals.gArch.getDebugger().getMemory().setValue(address, value, memElemSize);
		}
		catch (Exception e)
		{
			Logger.error("ERROR: Could not set memory value @ "
					+ Globals.gArch.convertMemoryAddressValueToString(address, NumberFormat.UNSIGNED_HEXADECIMAL, true, true)
					+ ". (" + e + ")");
			return false;
		}

		return true;
	}

	protected boolean charEditingComplete(BigInteger address, String text)
	{
		// Character edits need exactly one character per byte of the element. For example, a
		// 4-byte element needs 4 characters.
		if (text.length() != memElemSize)
		{
			JOptionPane.showMessageDialog(this, "The string '" + text + "' must have exactly " + memElemSize + " character"
					+ (memElemSize == 1 ? "" : "s") + ".", Globals.gArch.getUserInterface().getString(
					UserInterface.STR_PROGRAM_BASE_NAME)
					+ " - Memory", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		BigInteger value = ContentView.convertFromCharacters(text);

		try
		{
			Globals.gArch.getDebugger().getMemory().setValue(address, value, memElemSize);
		}
		catch (Exception e)
		{
			Logger.error("ERROR: Could not set memory value @ "
					+ Globals.gArch.convertMemoryAddressValueToString(address, NumberFormat.UNSIGNED_HEXADECIMAL, true, true)
					+ ". (" + e + ")");
			return false;
		}

		return true;
	}

	/**
	 * Called when the user's edits to memory are canceled or invalid and the
	 * original value should be restored. In this implementation, the value rendered at the location is
	 * simply the original value before the edit was performed.
	 * 
	 * @param address
	 *          Memory location whose value should be restored.
	 * @param valueMode Whether or not the edit is in value mode.
	 * 
	 * @return <code>true</code> if the restore action was successful or does not
	 *         require any action.
	 */
	public boolean editingCancelled(BigInteger address, boolean valueMode)
	{
		// Nothing needs restoring, because the rendered value is never changed until an edit is
		// committed, so this always reports success.
		return true;
	}

	public void onSessionPreStart(Architecture arch)
	{
	}

	public void onSessionStart(Architecture arch)
	{
		gotoAddressPnl.setEnabled(true);
		Globals.gUIManager.getEventAction(EVENT_GOTO_ADDRESS).setEnabled(true);
		memFillPnl.setEnabled(true);
		Globals.gUIManager.getEventAction(EVENT_FILL).setEnabled(true);
		loadFilePnl.setEnabled(true);
		Globals.gUIManager.getEventAction(EVENT_LOAD_FILE).setEnabled(true);

		arch.getDebugger().addDebugEventListener(this);
		arch.getDebugger().getMemory().addMemoryListener(this);
		menuViewAs.setEnabled(true);
		menuNumWordsPerLine.setEnabled(true);
		menuNumberFormat.setEnabled(true);
		menuDisplayOrder.setEnabled(true);
		menuItemCharMode.setEnabled(true);
		menuItemShowEquivChars.setEnabled(true);

		// Every new session starts at address 0.
		userTopAddress = BigInteger.ZERO;
		topAddress = BigInteger.ZERO;
		setContentViewRenderParameters();
		createContentIterators();
		showAddressAtTop(userTopAddress);

		// Start out with edits allowed.
		allowEdits = true;
	}

	public void onSessionPreEnd(Architecture arch)
	{
	}

	public void onSessionEnd(Architecture arch)
	{
		// The Goto panel and action stay enabled after a session ends. They are only disabled when
		// the session is cleared.
		memFillPnl.setEnabled(false);
		Globals.gUIManager.getEventAction(EVENT_FILL).setEnabled(false);
		loadFilePnl.setEnabled(false);
		Globals.gUIManager.getEventAction(EVENT_LOAD_FILE).setEnabled(false);

		arch.getDebugger().removeDebugEventListener(this);
		arch.getDebugger().getMemory().removeMemoryListener(this);
		allowEdits = false;
		stopEditing();
	}

	public void onSessionClear(Architecture arch)
	{
		visitedAddresses.clear();
		currentVisitedAddressNode = null;

		gotoAddressPnl.setEnabled(false);
		Globals.gUIManager.getEventAction(EVENT_GOTO_ADDRESS).setEnabled(false);
		// With the iterators gone, updateDisplay skips the range reset and the view shows no
		// memory.
		contentIter = null;
		diffIter = null;
		updateDisplay();

		menuViewAs.setEnabled(false);
		menuNumWordsPerLine.setEnabled(false);
		menuNumberFormat.setEnabled(false);
		menuDisplayOrder.setEnabled(false);
		menuItemCharMode.setEnabled(false);
		menuItemShowEquivChars.setEnabled(false);
	}

	public void onDebugActionStart(Debugger debugger)
	{
		// Don't allow edits while the debugger is performing an action.
		allowEdits = false;
		stopEditing();
	}

	public void onDebugActionEnd(Debugger debugger)
	{
		// Query memory again, just in case any changes were made.
		queryVisibleMemoryRegion(true);
		allowEdits = true;
	}

	public void onSingleStepStart(Debugger debugger)
	{
	}

	public void onSingleStepEnd(Debugger debugger)
	{
	}

	public void onContinueStart(Debugger debugger)
	{
	}

	public void onContinueEnd(Debugger debugger, boolean breakpointHit)
	{
	}

	public void onSystemReset(Debugger debugger)
	{
		queryVisibleMemoryRegion(true);
	}

	public void onMemoryValueChanged(Memory memory, BigInteger fromAddress, BigInteger toAddress)
	{
		updateDisplay();
	}

	public void adjustmentValueChanged(AdjustmentEvent e)
	{
		if (e.getSource() == horzScrollBar)
		{
			// The scroll bar value is a positive pixel position, while horzOffset is stored
			// negated. Every write to the bar uses -horzOffset to keep the two consistent.
			horzOffset = -e.getValue();
			updateDisplay();
		}
		else if (e.getSource() == vertScrollBar)
		{
			// The value counts lines moved since the gesture began. Only the change since the last
			// event is scrolled. For example, drag events at 3 and then 5 scroll 3 lines and then
			// 2.
			int totalDiff = e.getValue();

			// Rows are scrolled in real-time as the user drags around the scroll indicator.
			scrollContentViewByLines(totalDiff - lastVertScrollValue);

			if (!e.getValueIsAdjusting())
			{
				// Since this is the end of the adjustment event, "reset" to zero to mark the
				// next series of scrolls.
				lastVertScrollValue = 0;
				// Resetting to 0 fires another adjustment event. Because lastVertScrollValue is
				// already 0, that event gives a delta of 0 and scrolls nothing.
				vertScrollBar.setValue(0);
			}
			else
			{
				// The user is still dragging, store the most recent value.
				lastVertScrollValue = totalDiff;
			}
		}
	}

	public void mouseClicked(MouseEvent e)
	{
		if (e.getSource() == contentView)
		{
			if (e.getButton() == MouseEvent.BUTTON1 && allowEdits && e.getClickCount() == 2)
			{
				// The content view may scroll to show the cell being edited. The top address and
				// horizontal position are then synced from it.
				if (contentView.beginEdit(e.getX(), e.getY()))
				{
					// The top address for the content view may differ from the top address
					// of "us" (MemoryView).
					topAddress = contentView.getTopAddress();
					horzScrollBar.setValue(-contentView.getHorzOffset());

					updateDisplay();
					queryVisibleMemoryRegion(false);
				}
			}
		}
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	public void mousePressed(MouseEvent e)
	{
		if (e.getButton() == MouseEvent.BUTTON1)
		{
			// Request focus to enable scrolling without requiring user to first click
			// the scroll bar.
			contentView.requestFocusInWindow();
		}
	}

	public void mouseReleased(MouseEvent e)
	{
	}

	public void mouseWheelMoved(MouseWheelEvent e)
	{
		Object src = e.getSource();
		if (src == contentView || src == vertScrollBar)
		{
			// Setting the value drives adjustmentValueChanged. A wheel step of +3 units scrolls 3
			// lines down, measured from the resting value 0.
			vertScrollBar.setValue(e.getUnitsToScroll());
		}
	}

	public void keyPressed(KeyEvent e)
	{
		if (e.getSource() == contentView)
		{
			switch (e.getKeyCode())
			{
				case KeyEvent.VK_LEFT:
					if ((e.getModifiersEx() & KeyEvent.ALT_DOWN_MASK) != 0)
					{
						// Alt+Left and Alt+Right step through the visit history without adding
						// entries. Without Alt, the same keys scroll horizontally by one
						// character.
						if (currentVisitedAddressNode != null && currentVisitedAddressNode.getPrev() != null)
						{
							currentVisitedAddressNode = currentVisitedAddressNode.getPrev();
							ensureAddressIsVisible(currentVisitedAddressNode.value);
							updateDisplay();
						}
					}
					else
					{
						horzScrollBar.setValue(horzScrollBar.getValue() - horzScrollBar.getUnitIncrement());
					}
					break;
				case KeyEvent.VK_UP:
					// Like the wheel, keys set a relative line delta rather than an absolute
					// position. Down moves one unit, and Page Up and Page Down move by the block
					// increment, which is the number of visible lines.
					vertScrollBar.setValue(-vertScrollBar.getUnitIncrement());
					break;
				case KeyEvent.VK_RIGHT:
					if ((e.getModifiersEx() & KeyEvent.ALT_DOWN_MASK) != 0)
					{
						if (currentVisitedAddressNode != null && currentVisitedAddressNode.getNext() != null)
						{
							currentVisitedAddressNode = currentVisitedAddressNode.getNext();
							ensureAddressIsVisible(currentVisitedAddressNode.value);
							updateDisplay();
						}
					}
					else
					{
						horzScrollBar.setValue(horzScrollBar.getValue() + horzScrollBar.getUnitIncrement());
					}
					break;
				case KeyEvent.VK_DOWN:
					vertScrollBar.setValue(vertScrollBar.getUnitIncrement());
					break;
				case KeyEvent.VK_PAGE_UP:
					vertScrollBar.setValue(-vertScrollBar.getBlockIncrement());
					break;
				case KeyEvent.VK_PAGE_DOWN:
					vertScrollBar.setValue(vertScrollBar.getBlockIncrement());
					break;
			}
		}
	}

	public void keyReleased(KeyEvent e)
	{
	}

	public void keyTyped(KeyEvent e)
	{
	}

	/**
	 * Handles any actions that the user has performed that indicate they would
	 * like to target a specific memory address.
	 * 
	 * @param eventId
	 *          ID of the fired event.
	 * @param e
	 *          Event fired to indicate an address navigation event.
	 */
	public void handleGotoAddressEvent(Object eventId, ActionEvent e)
	{
		if (eventId == EVENT_GOTO_ADDRESS)
		{
			// Show the associated dockable window and set focus for the next user action.
			DockableWindow win = UIManager.getDockableWindow(this);
			if (win != null)
			{
				win.display();
			}

			showGotoAddress();
		}
	}

	/**
	 * Immediately shows the &quot;Goto address&quot; panel.
	 */
	public void showGotoAddress()
	{
		gotoAddressPnl.activate();
	}

	/**
	 * Handles the memory fill event.
	 * 
	 * @param eventId
	 *          ID of the fired event.
	 * @param e
	 *          Event fired to indicate a memory fill event.
	 */
	public void handleFillEvent(Object eventId, ActionEvent e)
	{
		if (eventId == EVENT_FILL)
		{
			// Show the associated dockable window and set focus for the next user action.
			DockableWindow win = UIManager.getDockableWindow(this);
			if (win != null)
			{
				win.display();
			}

			showMemoryFill();
		}
	}

	/**
	 * Immediately shows the &quot;Memory fill&quot; panel.
	 */
	public void showMemoryFill()
	{
		memFillPnl.activate();
	}

	/**
	 * Handles the &quot;Load file into memory&quot; event.
	 * 
	 * @param eventId
	 *          ID of the fired event.
	 * @param e
	 *          Event fired to indicate a &quot;Load file into memory&quot; event.
	 */
	public void handleLoadFileEvent(Object eventId, ActionEvent e)
	{
		if (eventId == EVENT_LOAD_FILE)
		{
			// Show the associated dockable window and set focus for the next user action.
			DockableWindow win = UIManager.getDockableWindow(this);
			if (win != null)
			{
				win.display();
			}

			showLoadFile();
		}
	}

	/**
	 * Immediately shows the &quot;Load file into memory&quot; panel.
	 */
	public void showLoadFile()
	{
		loadFilePnl.activate();
	}

	/**
	 * Returns the address in the memory display that should be highlighted.
	 * 
	 * @param align
	 *          Memory alignment of the returned address. E.g., to align an
	 *          address on a word element, pass a value equal to the memory word
	 *          size.
	 * @return The highlighted address or <code>null</code> if no address is being
	 *         highlighted.
	 */
	protected BigInteger getHighlightedAddress(int align)
	{
		// Clear the low bits to align the address.
		if (currentVisitedAddressNode != null)
		{
			// Clears the low bits, so align must be a power of two. For example, 0x1237 with align
			// 4 gives 0x1234.
			return currentVisitedAddressNode.value.andNot(BigInteger.valueOf(align - 1));
		}
		else
		{
			return null;
		}
	}

	/**
	 * Creates a new contextual menu for this view.
	 */
	protected JPopupMenu createPopupMenu()
	{
		JPopupMenu menu = new JPopupMenu();
		MenuBuilder mb = new MenuBuilder(menu);

		// Add the "view as" submenu.
		menuViewAs = createViewAsMenu(mb);

		// Add the "Words per line" submenu.
		menuNumWordsPerLine = createNumWordsPerLineMenu(mb);

		// Add the "Number format" submenu.
		menuNumberFormat = createNumberFormatMenu(mb);

		// Add the "Display order" submenu.
		menuDisplayOrder = createDisplayOrderMenu(mb);

		// Add the "Switch to character mode" menu item.
		menuItemCharMode = new JMenuItem();
		if (Globals.gArch.getMemoryElementSizes()[0] == 1)
		{
			mb.addSeparator();
			menuItemCharMode.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					toggleCharMode();
				}
			});
			mb.addMenuItem(menuItemCharMode);
			updateToggleCharModeMenuItem();
		}

		// Add the "Show equivalent ASCII characters" menu item.
		mb.addSeparator();
		menuItemShowEquivChars = new JCheckBoxMenuItem("Show equivalent ASCII characters");
		menuItemShowEquivChars.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				showEquivChars = menuItemShowEquivChars.isSelected();
				updateDisplay();

				// If in character mode, switch out.
				inCharMode = false;
				updateToggleCharModeMenuItem();
			}
		});
		mb.addMenuItem(menuItemShowEquivChars);

		// Add the Goto/Fill/Load File Into Memory menu items.
		mb.addSeparator();
		mb.addMenuItem(Globals.gUIManager.getEventAction(EVENT_GOTO_ADDRESS));
		mb.addMenuItem(Globals.gUIManager.getEventAction(EVENT_FILL));
		mb.addMenuItem(Globals.gUIManager.getEventAction(EVENT_LOAD_FILE));

		return menu;
	}

	/**
	 * Creates the &quot;View as&quot; menu.
	 * 
	 * @param mb
	 *          Menu builder used to facilitate the creation of the menu.
	 * @return The new menu.
	 */
	protected JMenu createViewAsMenu(MenuBuilder mb)
	{
		JMenu menuViewAs = mb.beginMenu("View as");

		// Create a menu item for each possible memory size.
		final int[] memElemSizes = Globals.gArch.getMemoryElementSizes();
		menuItemsViewAs = new JRadioButtonMenuItem[memElemSizes.length];
		for (int i = 0; i < memElemSizes.length; i++)
		{
			final MemoryView memView = this;
			final int memElemSize = memElemSizes[i];
			final int index = i;

			String elemSizeName = Globals.gArch.getMemoryElementSizeName(memElemSize);
			elemSizeName = elemSizeName.substring(0, 1).toUpperCase() + elemSizeName.substring(1);
			menuItemsViewAs[i] = new JRadioButtonMenuItem(elemSizeName + " (" + memElemSize + "-byte"
					+ (memElemSize != 1 ? "s" : "") + ")");
			menuItemsViewAs[i].addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Uncheck all menu items except for the one that was selected.
					for (int i = 0; i < menuItemsViewAs.length; i++)
					{
						menuItemsViewAs[i].setSelected(i == index);
					}

					// Changing the element size drops the old iterators and builds new ones,
					// because they were created for the previous size.
					memView.memElemSize = memElemSize;
					memView.contentIter = null;
					memView.diffIter = null;
					setContentViewRenderParameters();
					createContentIterators();
					queryVisibleMemoryRegion(true);

					// If in character mode, switch out.
					inCharMode = false;
					updateToggleCharModeMenuItem();
				}
			});
			mb.addMenuItem(menuItemsViewAs[i]);
		}

		mb.endMenu();

		return menuViewAs;
	}

	/**
	 * Creates the &quot;Number of words per line&quot; menu.
	 * 
	 * @param mb
	 *          Menu builder used to facilitate the creation of the menu.
	 * @return The new menu.
	 */
	protected JMenu createNumWordsPerLineMenu(MenuBuilder mb)
	{
		JMenu menuNumWordsPerLine = mb.beginMenu("Number of words per line");

		// Create a menu item for each possible number of words.
		menuItemsNumWordsPerLine = new JRadioButtonMenuItem[8];
		// Items 0 to 6 hold 1, 2, 4, up to 64 words, so index n means 2 to the power n. Index 7 is
		// Auto.
		for (int i = 0; i <= 6; i++)
		{
			final MemoryView memView = this;
			final int numWords = 1 << i;
			final int index = i;

			menuItemsNumWordsPerLine[i] = new JRadioButtonMenuItem(String.valueOf(numWords));
			menuItemsNumWordsPerLine[i].addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Uncheck all menu items except for the one that was selected.
					for (int i = 0; i < menuItemsNumWordsPerLine.length; i++)
					{
						menuItemsNumWordsPerLine[i].setSelected(i == index);
					}

					memView.numWordsPerLine = numWords;
					setContentViewRenderParameters();
					queryVisibleMemoryRegion(true);
				}
			});
			mb.addMenuItem(menuItemsNumWordsPerLine[i]);
		}

		// Create the "Auto" menu item.
		mb.addSeparator();
		final MemoryView memView = this;
		menuItemsNumWordsPerLine[7] = new JRadioButtonMenuItem("Auto");
		menuItemsNumWordsPerLine[7].addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Uncheck all of the menu items except for "Auto".
				for (int i = 0; i < menuItemsNumWordsPerLine.length; i++)
				{
					menuItemsNumWordsPerLine[i].setSelected(i == 7);
				}

				// -1 is the value that selects Auto.
				memView.numWordsPerLine = ContentView.AUTO_NUM_WORDS_PER_LINE;
				updateDisplay();
			}
		});
		mb.addMenuItem(menuItemsNumWordsPerLine[7]);

		mb.endMenu();

		return menuNumWordsPerLine;
	}

	/**
	 * Creates the &quot;Number format&quot; menu.
	 * 
	 * @param mb
	 *          Menu builder used to facilitate the creation of the menu.
	 * @return The new menu.
	 */
	protected JMenu createNumberFormatMenu(MenuBuilder mb)
	{
		final MemoryView memView = this;
		JMenu menuNumberFormat = mb.beginMenu("Number format");

		numberFormatPopupMenu = new NumberFormatPopupMenu(menuNumberFormat.getPopupMenu())
		{
			@Override
			protected void numberFormatSelected(int radix, boolean isSigned)
			{
				memView.numberFormat = NumberFormat.fromParameters(radix, isSigned);
				setContentViewRenderParameters();
				queryVisibleMemoryRegion(true);
			}
		};
		mb.endMenu();

		return menuNumberFormat;
	}

	/**
	 * Creates the &quot;Display order&quot; menu.
	 * 
	 * @param mb
	 *          Menu builder used to facilitate the creation of the menu.
	 * @return The new menu.
	 */
	protected JMenu createDisplayOrderMenu(MenuBuilder mb)
	{
		JMenu displayOrder = mb.beginMenu("Display order");

		// Create the menu items.
		String[] displayOrderStrings = { "Left-to-right", "Right-to-left", };
		menuItemsDisplayOrder = new JRadioButtonMenuItem[displayOrderStrings.length];
		for (int i = 0; i < menuItemsDisplayOrder.length; i++)
		{
			final MemoryView memView = this;
			final int index = i;

			menuItemsDisplayOrder[index] = new JRadioButtonMenuItem(displayOrderStrings[index]);
			menuItemsDisplayOrder[index].addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Uncheck all menu items except for the one that was selected.
					for (int i = 0; i < menuItemsDisplayOrder.length; i++)
					{
						menuItemsDisplayOrder[i].setSelected(i == index);
					}

					memView.leftToRight = (index == 0);
					updateDisplay();

					// If in character mode, switch out.
					inCharMode = false;
					updateToggleCharModeMenuItem();
				}
			});
			mb.addMenuItem(menuItemsDisplayOrder[index]);
		}

		mb.endMenu();

		return displayOrder;
	}

	protected void queryVisibleMemoryRegion(boolean noWait)
	{
		// Before a session starts, or after it is cleared, there are no iterators. No mapping is
		// requested, and only the display is refreshed.
		if (contentIter != null && diffIter != null)
		{
			BigInteger startAddr = contentView.getTopAddress();
			BigInteger endAddr = startAddr.add(BigInteger.valueOf(contentView.getNumLinesToShow()
					* contentView.getNumWordsPerLine() * Globals.gArch.getMemoryWordSize()));
			BigInteger maxAddr = Globals.gArch.getMaxMemoryAddress();
			// endAddr is exclusive, so it is clamped to one past the highest address. For example,
			// with a maximum of 0xFFFF, the end becomes 0x10000.
			if (endAddr.compareTo(maxAddr) > 0)
			{
				endAddr = maxAddr.add(BigInteger.ONE);
			}

			// startMapping is called while holding memMapThread's monitor, and wait() releases
			// that monitor. The worker can only reach its notifyAll after the wait has begun, so
			// the wake-up cannot be missed. With noWait false, the caller blocks until some
			// mapping pass completes.
			synchronized (memMapThread)
			{
				memMapThread.startMapping(startAddr, endAddr);
				if (!noWait)
				{
					try
					{
						// Any finished pass wakes this wait, not necessarily the pass for this
						// range. An interrupt also ends the wait early, without signalling.
						memMapThread.wait();
					}
					catch (InterruptedException e)
					{
						/* Ignored. */
					}
				}
			}
		}

		updateDisplay();
	}

	protected void updateDisplay()
	{
		Lock renderLock = contentView.getRenderLock();

		// Parameters and iterator ranges change together under the render lock, so a paint never
		// pairs new parameters with old ranges.
		renderLock.lock();
		try
		{
			setContentViewRenderParameters();
			updateScrollBarExtents();

			// Reset the iterators and difference tracker.
			if (contentIter != null && diffIter != null)
			{
				BigInteger startAddr = contentView.getTopAddress();
				BigInteger endAddr = startAddr.add(BigInteger.valueOf(contentView.getNumLinesToShow()
						* contentView.getNumWordsPerLine() * Globals.gArch.getMemoryWordSize()));
				BigInteger maxAddr = Globals.gArch.getMaxMemoryAddress();
				if (endAddr.compareTo(maxAddr) > 0)
				{
					endAddr = maxAddr.add(BigInteger.ONE);
				}

				try
				{
					contentIter.reset(startAddr, endAddr);
					diffIter.reset(startAddr, endAddr);
				}
				catch (MemoryAddressException e)
				{
					// An out-of-range iterator reset is not recoverable here, so it is rethrown as
					// a RuntimeException.
					throw new RuntimeException(e);
				}
			}
		}
		finally
		{
			renderLock.unlock();
		}

		// The repaint happens after the lock is released.
		contentView.repaint();
	}

	/**
	 * Updates {@link #contentView}'s rendering parameters.
	 * 
	 * @see ContentView#setRenderParameters
	 */
	protected void setContentViewRenderParameters()
	{
		contentView.setRenderParameters(contentIter, diffIter, memElemSize, numWordsPerLine, numberFormat,
				showEquivChars, leftToRight, horzOffset, topAddress);
	}

	/**
	 * Init components and layout for the widget.
	 */
	protected void initLayout()
	{
		vertScrollBar = new JScrollBar(JScrollBar.VERTICAL, 0, 0, 0, 0);
		horzScrollBar = new JScrollBar(JScrollBar.HORIZONTAL, 0, 0, 0, 0);
		contentView = new ContentView(this, this);
		gotoAddressPnl = new GotoAddressPanel(this);
		memFillPnl = new MemoryFillPanel(this);
		loadFilePnl = new LoadFilePanel(this);

		GroupLayout gl = new GroupLayout(this);
		setLayout(gl);

		int vertWidth = vertScrollBar.getPreferredSize().width;
		int horzHeight = horzScrollBar.getPreferredSize().height;

		GroupLayout.SequentialGroup hrow1 = gl.createSequentialGroup();
		hrow1.add(gotoAddressPnl, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);

		GroupLayout.SequentialGroup hrow2 = gl.createSequentialGroup();
		hrow2.add(memFillPnl, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
		hrow2.add(loadFilePnl, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
		hrow2.add(contentView, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
		hrow2.add(vertScrollBar, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);

		GroupLayout.SequentialGroup hrow3 = gl.createSequentialGroup();
		hrow3.add(horzScrollBar, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
		// A fixed gap the width of the vertical bar leaves the bottom-right corner empty.
		hrow3.add(vertWidth, vertWidth, vertWidth);

		gl.setHorizontalGroup(gl.createParallelGroup().add(hrow1).add(hrow2).add(hrow3));

		GroupLayout.SequentialGroup vrow1 = gl.createSequentialGroup();
		vrow1.add(gotoAddressPnl, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);

		GroupLayout.ParallelGroup vrow2 = gl.createParallelGroup();
		vrow2.add(memFillPnl, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
		vrow2.add(loadFilePnl, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
		vrow2.add(contentView, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
		vrow2.add(vertScrollBar, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);

		GroupLayout.ParallelGroup vrow3 = gl.createParallelGroup();
		vrow3.add(horzScrollBar, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
		vrow3.add(horzHeight, horzHeight, horzHeight);

		gl.setVerticalGroup(gl.createSequentialGroup().add(vrow1).add(vrow2).add(vrow3));
	}

	/**
	 * Register and init actions and events.
	 */
	protected void registerAndInitEvents()
	{
		// Register event action handlers.
		try
		{
			Globals.gUIManager.registerEventHandler(EVENT_GOTO_ADDRESS, this, "handleGotoAddressEvent");
			Globals.gUIManager.registerEventHandler(EVENT_FILL, this, "handleFillEvent");
			Globals.gUIManager.registerEventHandler(EVENT_LOAD_FILE, this, "handleLoadFileEvent");
		}
		catch (NoSuchMethodException e)
		{
			// A missing handler method is a programming error, so it is rethrown as a
			// RuntimeException.
			throw new RuntimeException(e);
		}

		// Initialize the actions.
		Action a = Globals.gUIManager.getEventAction(EVENT_GOTO_ADDRESS);
		a.putValue(Action.NAME, "Goto memory address...");
		a.putValue(Action.SHORT_DESCRIPTION, "Specify a memory address to display in the memory view.");
		a.setEnabled(false);

		a = Globals.gUIManager.getEventAction(EVENT_FILL);
		a.putValue(Action.NAME, "Memory fill...");
		a.putValue(Action.SHORT_DESCRIPTION, "Specify a memory region to fill with a value.");
		a.setEnabled(false);

		a = Globals.gUIManager.getEventAction(EVENT_LOAD_FILE);
		a.putValue(Action.NAME, "Load file into memory...");
		a.putValue(Action.SHORT_DESCRIPTION, "Specify a file containing data to load into memory.");
		a.setEnabled(false);
	}

	/**
	 * Toggles between character mode and whatever mode was previously specified.
	 */
	protected void toggleCharMode()
	{
		//
		// Modes:
		// - byte
		// - left-to-right
		// - display ASCII characters
		//

		if (!inCharMode)
		{
			// Switch to character mode.
			inCharMode = true;

			// Cache our current modes.
			charModeCache_memElemSize = memElemSize;
			charModeCache_leftToRight = leftToRight;
			charModeCache_showEquivChars = showEquivChars;

			memElemSize = 1;
			for (int i = 0; i < menuItemsViewAs.length; i++)
			{
				menuItemsViewAs[i].setSelected(i == 0);
			}
			leftToRight = true;
			menuItemsDisplayOrder[0].setSelected(true);
			menuItemsDisplayOrder[1].setSelected(false);
			showEquivChars = true;
			menuItemShowEquivChars.setSelected(true);
		}
		else
		{
			int[] memElemSizes = Globals.gArch.getMemoryElementSizes();

			// Revert to previous mode.
			inCharMode = false;
			memElemSize = charModeCache_memElemSize;
			for (int i = 0; i < menuItemsViewAs.length; i++)
			{
				// The size item is reselected by matching the cached size against the
				// architecture's size list, which has the same order as the menu items.
				menuItemsViewAs[i].setSelected(memElemSizes[i] == memElemSize);
			}
			leftToRight = charModeCache_leftToRight;
			menuItemsDisplayOrder[0].setSelected(leftToRight);
			menuItemsDisplayOrder[1].setSelected(!leftToRight);
			showEquivChars = charModeCache_showEquivChars;
			menuItemShowEquivChars.setSelected(showEquivChars);
		}

		updateToggleCharModeMenuItem();
		setContentViewRenderParameters();
		// The iterators are rebuilt because the element size may have changed.
		createContentIterators();
		updateDisplay();
	}

	/**
	 * Updates the contextual menu's &quot;Toggle character mode&quot; menu item's
	 * text based on the current display mode.
	 */
	protected void updateToggleCharModeMenuItem()
	{
		menuItemCharMode.setText(inCharMode ? "Revert to previous mode" : "Switch to character mode");
	}

	/**
	 * Stops any active edits in the memory view.
	 */
	protected void stopEditing()
	{
		contentView.stopEditing();
	}

	/**
	 * Event handler for <code>contentView</code>'s
	 * {@link java.awt.event.ComponentListener}.
	 */
	protected void contentViewResized(ComponentEvent e)
	{
		updateDisplay();
		// After a resize, the display is refreshed first so the line count is current, and then
		// the new visible range is mapped.
		queryVisibleMemoryRegion(true);
	}

	/**
	 * Creates the content and difference iterators based on the current address
	 * range and word size.
	 */
	protected void createContentIterators()
	{
		// Uses the content view's current top address and element size.
		// setContentViewRenderParameters must run first, or the iterators cover stale values.
		BigInteger startAddress = contentView.getTopAddress();
		BigInteger endAddress = startAddress.add(BigInteger.valueOf(contentView.getNumLinesToShow()
				* contentView.getNumWordsPerLine() * Globals.gArch.getMemoryWordSize()));

		Memory mem = Globals.gArch.getDebugger().getMemory();
		try
		{
			contentIter = mem.getContentIterator(startAddress, endAddress, contentView.getMemoryElementSize());
			diffIter = mem.getDiffIterator(startAddress, endAddress, contentView.getMemoryElementSize());
		}
		catch (MemoryAddressException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Updates both scroll bars' extents and block increments based on the
	 * content view's size and render width.
	 * 
	 * @see JScrollBar#setMaximum(int)
	 */
	protected void updateScrollBarExtents()
	{
		Dimension size = contentView.getSize();
		int newWidth = size.width;
		int offset = horzScrollBar.getValue();
		int renderWidth = contentView.getRenderWidth();

		// Keep the horizontal scroll position within the render width.
		if (offset + newWidth > renderWidth)
		{
			// If widening the window would show space beyond the rendered width, the position is
			// pulled back so the right edge aligns with it.
			horzScrollBar.setValue(renderWidth - newWidth);
		}

		horzScrollBar.setMaximum(renderWidth);
		horzScrollBar.setVisibleAmount(newWidth);

		// The horizontal page step is the width rounded down to whole characters. For example, 205
		// pixels with 7-pixel characters gives 203. The vertical page step is counted in lines.
		horzScrollBar.setBlockIncrement(size.width / charWidth * charWidth);
		vertScrollBar.setBlockIncrement(size.height / charHeight);
	}

	/**
	 * Scroll the content view by the given number of lines.
	 * 
	 * @param lines
	 *          The number of lines to scroll the view.
	 */
	private void scrollContentViewByLines(int lines)
	{
		if (lines == 0)
		{
			return;
		}

		// Nothing to scroll without memory iterators.
		if (contentIter == null)
		{
			return;
		}

		Lock renderLock = contentView.getRenderLock();
		renderLock.lock();
		try
		{
			int numWordsPerLine = contentView.getNumWordsPerLine();

			// Move the top address by the given number of lines, clamped to the valid range.
			BigInteger bytesPerLine = BigInteger.valueOf(numWordsPerLine * Globals.gArch.getMemoryWordSize());
			// The highest top row is the maximum address rounded down to a line. For example,
			// 0xFFFF with 16-byte lines gives 0xFFF0.
			BigInteger maxTop = Globals.gArch.getMaxMemoryAddress().divide(bytesPerLine).multiply(bytesPerLine);
			topAddress = topAddress.add(bytesPerLine.multiply(BigInteger.valueOf(lines)));
			// The new top is clamped to the range [0, maxTop] instead of wrapping.
			if (topAddress.signum() < 0)
			{
				// Passed the very top.
				topAddress = BigInteger.ZERO;
			}
			else if (topAddress.compareTo(maxTop) > 0)
			{
				// Passed the very bottom.
				topAddress = maxTop;
			}

			// Reset the user-specified top address so we UPDATE and not RESTORE
			// to the last observed address.
			userTopAddress = topAddress;
		}
		finally
		{
			renderLock.unlock();
		}

		updateDisplay();
		// Called outside the render lock, because the mapping worker takes that lock too.
		queryVisibleMemoryRegion(false);
	}

	/**
	 * Background worker that maps the visible memory range off the caller's thread. Requests
	 * coalesce: if several startMapping calls arrive before the worker wakes, only the most recent
	 * range is mapped. After each pass it wakes every thread waiting on this object's monitor.
	 */
	private class MemMapThread extends Thread
	{
		private volatile BigInteger startAddress;
		private volatile BigInteger endAddress;
		private volatile boolean memMapStart;
		private final Object memMapStartObj = new Object();

		public MemMapThread()
		{
			super("MemoryView.MemMapThread");
		}

		@Override
		public void run()
		{
			while (true)
			{
				BigInteger startAddr, endAddr;
				synchronized (memMapStartObj)
				{
					while (!memMapStart)
					{
						try
						{
							memMapStartObj.wait();
						}
						catch (InterruptedException e)
						{
							/* Ignored. */
						}
					}

					// Only map one range at a time.
					memMapStart = false;
					startAddr = startAddress;
					endAddr = endAddress;
				}

				// Mapping runs under the content view's render lock, so painting and iterator
				// resets never see a half-mapped range.
				Lock renderLock = contentView.getRenderLock();
				renderLock.lock();
				try
				{
					Globals.gArch.getDebugger().getMemory().mapAddressRange(startAddr, endAddr);
				}
				catch (DebuggerException e)
				{
					// Ignored.
				}

				catch (MemoryAddressException e)
				{
					throw new RuntimeException(e);
				}
				finally
				{
					renderLock.unlock();
				}

				// Wake up any thread waiting for this mapping to finish.
				synchronized (this)
				{
					notifyAll();
				}

				// The display, with its scroll bars, is updated on the event thread.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						updateDisplay();
					}
				});

				try
				{
					// Short pause between passes before checking for the next request.
					Thread.sleep(1);
				}
				catch (InterruptedException e)
				{
					/* Ignored. */
				}
			}
		}

		/**
		 * Only records the latest range and wakes the worker. It returns without waiting for the
		 * mapping.
		 */
		public void startMapping(BigInteger startAddr, BigInteger endAddr)
		{
			synchronized (memMapStartObj)
			{
				this.startAddress = startAddr;
				this.endAddress = endAddr;
				memMapStart = true;
				memMapStartObj.notifyAll();
			}
		}
	}

	/**
	 * Sets the panel's initial layout, background and font.
	 */
	private void initComponents()
	{
		setLayout(null);

		setBackground(new Color(255, 255, 255));
		setFont(new Font("Monospaced", 0, 12));
	}
}
