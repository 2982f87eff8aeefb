package monitor.ui.view.disassembly;

import java.awt.Color;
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

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.event.RegisterListener;
import monitor.architecture.generic.debugger.instruction.Disassembler;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.debugger.instruction.InstructionAddressException;
import monitor.architecture.generic.debugger.instruction.InvalidInstruction;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.architecture.generic.event.SessionListener;
import monitor.architecture.generic.ui.instruction.InstructionDisplay;
import monitor.misc.NodeLinkedList;
import monitor.misc.NumberFormat;
import monitor.ui.MenuBuilder;
import monitor.ui.UIManager;
import monitor.ui.docking.DockableWindow;

import org.jdesktop.layout.GroupLayout;

/**
 * A disassembly view that displays disassembly.
 */
@SuppressWarnings("serial")
public class DisassemblyView
  extends JPanel
  implements DebugEventListener, SessionListener, RegisterListener,
           AdjustmentListener, MouseWheelListener, MouseListener, KeyListener, InstructionDisplay
{
    /** Line type of a symbol (label) line. */
    private static final int LT_SYMBOL = 0;

    /** Line type of a source code line. */
    private static final int LT_SOURCECODE = 1;

    /** Line type of an instruction line. */
    private static final int LT_INSTRUCTION = 2;

    /**
     * The code view used to display instructions/annotations, and to accept key/mouse events.
     */
    protected CodeView codeView;
    
    /** The scrollbar used to control which line lines the {@link #codeView} displays. */
    protected JScrollBar vertScrollBar;
    
    /**
     * The scrollbar used to adjust the horizontal offset at which the {@link #codeView} displays
     * lines.
     */
    protected JScrollBar horzScrollBar;

    /**
     * The left bar between the scrollbars and the {@link #codeView} that displays
     * line annotations.
     */
    protected LeftBar leftBar;
    
    /**
     * Flag indicating whether the source code display should be enabled/disabled. If this flag is
     * disabled, only disassembly code will be shown. Configurable at the user level.
     */
    protected boolean showSourceCode;
    
    /** The width of a character, as computed for the current font. Used for scrolling. */
    protected int charWidth;
    
    /** The height of a character, as computed for the current font. Used for scrolling. */
    protected int charHeight;
    
    /** The last vertical scroll bar value that was used. */
    protected int lastVertScrollValue;
    
    /**
     * The context menu option to toggle the "show instruction words" option. This is used only
     * when a session is defined.
     */
    protected JCheckBoxMenuItem menuItemShowInstrWords;

    /**
     * The context menu option to toggle the "show source code" option. This is used only
     * when a session is defined.
     */
    protected JCheckBoxMenuItem menuItemShowSourceCode;
    
    /** The address of the instruction displayed at the top of the visible area. */
    protected BigInteger topVisibleInstructionAddress;
    
    /**
     * The address of the current instruction, or <code>null</code> if it is not known.
     */
    protected BigInteger currentInstructionAddress;
    
    /**
     * The list of instruction addresses the disassembly view has been asked to display. Used to
     *  allow the user to go back and forth between the instructions visited. When a new
     *  instruction is displayed, the entries after the current one are chopped off and the new
     *  instruction address is added to the list tail. Each element in this list is an
     *  instruction address.
     */
    protected NodeLinkedList<BigInteger> visitedAddresses;
    
    /**
     * The current position in the {@link #visitedAddresses} list.
     */
    protected NodeLinkedList.Node<BigInteger> currentVisitedAddressNode;
    
    /**
     * The "goto instruction" panel that sits just above the {@link #codeView}. It contains
     *  the edit field and button to "goto instructions".
     */
    protected GotoInstructionPanel gotoInstrPnl;

    // UIManager magic events 
    
    /** Triggered when the user chooses to go to a line on the disassembly view. */
    public final Object EVENT_GOTO_INSTRUCTION;

    /**
     * Constructs a new disassembly view.
     */
    public DisassemblyView()
    {
        // initComponents must run before the metrics are read below, because it sets the
        // monospaced font they are taken from; initLayout must run before any listener is
        // attached, because it creates the components.
        initComponents();
        initLayout();

        Globals.gArch.addSessionListener(this);
        
        // add listeners for the code view, left bar and scroll bars
        // (everything really...)
        codeView.addComponentListener(new ComponentAdapter() {

            /*
             * (non-Javadoc)
             * 
             * @see java.awt.event.ComponentAdapter#componentResized(java.awt.event.ComponentEvent)
             */
            @SuppressWarnings("synthetic-access")
            @Override
            public void componentResized(ComponentEvent e)
            {
                codeViewResized(e);
            }
        });
        codeView.addMouseWheelListener(this);
        leftBar.addMouseWheelListener(this);
        vertScrollBar.addMouseWheelListener(this);
        
        horzScrollBar.addAdjustmentListener(this);
        vertScrollBar.addAdjustmentListener(this);
        
        addMouseListener(this);
        codeView.addMouseListener(this);
        leftBar.addMouseListener(this);
        vertScrollBar.addMouseListener(this);
        horzScrollBar.addMouseListener(this);
        
        codeView.addKeyListener(this);
        horzScrollBar.addKeyListener(this);
        vertScrollBar.addKeyListener(this);

        // setup the scroll bars
        FontMetrics fm = getFontMetrics(getFont());
        // The width of a space is the column width only because the font set in initComponents is
        // monospaced; it is also the horizontal unit increment.
        charWidth = fm.charWidth(' ');
        charHeight = fm.getHeight();
        horzScrollBar.setUnitIncrement(charWidth);
        // Range -4096..4096 with 0 in the middle lets the vertical bar act as a relative scroller
        // in both directions; a single scroll can move at most 4096 lines.
        vertScrollBar.setValues(0, 1, -4096, 4096);

        // setup the "show source code" option
        showSourceCode = true;
        
        // set the default for the component's state (active/disabled--when disabled, no edits are
        //  made by the user)
        leftBar.setEnabled(false);
        
        // create and register the UI events
        EVENT_GOTO_INSTRUCTION = new Object();
        // The event object must exist before registration; the action it creates is looked up
        // again just below and when the popup menu is built.
        registerAndInitEvents();
        
        // create the context menu for the code view and assign it
        JPopupMenu menu = createCodeViewPopupMenu();
        codeView.setComponentPopupMenu(menu);
        menuItemShowInstrWords.setEnabled(false);
        menuItemShowSourceCode.setEnabled(false);
        
        // disable the goto instruction panel until a session is defined
        gotoInstrPnl.setEnabled(false);
        Globals.gUIManager.getEventAction(EVENT_GOTO_INSTRUCTION).setEnabled(false);
        
        // create the list holding the visited addresses
        visitedAddresses = new NodeLinkedList<BigInteger>();
        // A null node means no address has been visited yet; the back and forward keys and
        // getHighlightedInstructionAddress test for it.
        currentVisitedAddressNode = null;
    }

    
    // InstructionDisplay methods

    /* (non-Javadoc)
     * @see monitor.architecture.generic.ui.instruction.InstructionDisplay#displayInstruction(java.math.BigInteger)
     */
    public void displayInstruction(BigInteger address)
    {
        try {
            // show the requested instruction @ the top of the code view
            showInstructionAtTop(address, true);
            
            // make sure the disassembly view gets focus
            codeView.requestFocusInWindow();
    
            // keep track of the jumps the user is taking as he browses the instructions
            // chop off any remaining jumps we may have taken (if any)
            if (currentVisitedAddressNode != null && currentVisitedAddressNode.getNext() != null) {
                visitedAddresses.unlink(currentVisitedAddressNode.getNext(), visitedAddresses.getTail());
            }
            // The new node becomes the current position, so Alt+Left returns to the previous
            // address.
            currentVisitedAddressNode = visitedAddresses.addToTail(address);
            
            // update the display
            updateDisplay();
            
            // make the docking window visible, if it's not already, and select this view
            DockableWindow dkwnd = UIManager.getDockableWindow(this);
            if (dkwnd != null) {
                dkwnd.display();
            }
            
        } catch (InstructionAddressException e) {
            // Checked exceptions cannot leave this interface method, so they are rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }
    
    // SessionListener methods

    /*
     * (non-Javadoc)
     * 
     * @see monitor.architecture.generic.event.SessionListener#onSessionPreStart(monitor.architecture.generic.Architecture)
     */
    public void onSessionPreStart(Architecture arch)
    {
        // nothing to do
    }

    /* (non-Javadoc)
     * @see monitor.architecture.generic.event.SessionListener#onSessionStart(monitor.architecture.generic.Architecture)
     */
    public void onSessionStart(Architecture arch)
    {
        Debugger debugger = arch.getDebugger();
        Registers registers = debugger.getRegisters();
        
        // register for debug events and register events
        debugger.addDebugEventListener(this);
        registers.addRegisterListener(this);

        // enable the left bar
        leftBar.setEnabled(true);
        
        // enable the goto instruction panel
        gotoInstrPnl.setEnabled(true);
        Globals.gUIManager.getEventAction(EVENT_GOTO_INSTRUCTION).setEnabled(true);
        
        // enable the two checkbox menu options for the disassembly view
        menuItemShowInstrWords.setEnabled(true);
        menuItemShowSourceCode.setEnabled(true);
        
        // empty out the line list
        codeView.getLineList().clear();

        // display the address currently pointed at by the PC register
        currentInstructionAddress = registers.getValue(registers.getProgramCounter());
        try {
            showInstructionAtTop(currentInstructionAddress, true);
        } catch (InstructionAddressException e) {
            throw new RuntimeException(e);
        }
    }

    /* (non-Javadoc)
     * @see monitor.architecture.generic.event.SessionListener#onSessionPreEnd(monitor.architecture.generic.Architecture)
     */
    public void onSessionPreEnd(Architecture arch)
    {
        // nothing to do
    }

    /* (non-Javadoc)
     * @see monitor.architecture.generic.event.SessionListener#onSessionEnd(monitor.architecture.generic.Architecture)
     */
    public void onSessionEnd(Architecture arch)
    {
        Debugger debugger = arch.getDebugger();
        Registers registers = debugger.getRegisters();
        
        // unregister for debug and register events
        debugger.removeDebugEventListener(this);
        registers.removeRegisterListener(this);

        // reset the various visual representations of the disassembly view
        leftBar.setEnabled(false);
    }
    
    /* (non-Javadoc)
     * @see monitor.architecture.generic.event.SessionListener#onSessionClear(monitor.architecture.generic.Architecture)
     */
    public void onSessionClear(Architecture arch)
    {
        // reset the list of visited instructions
        visitedAddresses.clear();
        currentVisitedAddressNode = null;
        
        // disable the two checkbox menu options for the disassembly view
        menuItemShowInstrWords.setEnabled(false);
        menuItemShowSourceCode.setEnabled(false);
        
        // disable the goto instruction panel
        gotoInstrPnl.setEnabled(false);
        Globals.gUIManager.getEventAction(EVENT_GOTO_INSTRUCTION).setEnabled(false);

        // empty out the line list
        codeView.getLineList().clear();
        
        // update the display
        updateDisplay();
    }
    
    // RegisterListener methods

    public void onRegisterValueChanged(Registers regs, int register,
                                       BigInteger oldValue, BigInteger newValue)
    {
        // when the registers are updated, if it's the PC that's updated, we need to:
        //  * refresh the disassembly view (repainting will redraw the new location for the
        //    highlighted line)
        if (register == regs.getProgramCounter()) {
            // we got a new current instruction address: store it
            currentInstructionAddress = newValue;
            
            // now refresh the disassembly view
            codeView.repaint();
        }
    }
    
    // AdjustmentListener methods

    public void adjustmentValueChanged(AdjustmentEvent e)
    {
        Object src = e.getSource();
        if (src == horzScrollBar) {
            // horizontal scroll bar updated: scroll the view horizontally as well
            codeView.setHorizontalOffset(-e.getValue());
            updateDisplay();
            
        } else if (src == vertScrollBar) {
            // vertical scroll bar updated
            
            // get the current value of the scroll bar
            int scrollBarValue = e.getValue();
            
            // scroll the code view by the amount changed since the last time
            scrollCodeViewByLines(scrollBarValue - lastVertScrollValue);
            
            // did we modify the current view via buttons, or by dragging the mouse?
            if (! e.getValueIsAdjusting()) {
                // not being dragged: reset the last scroll value to 0 and recenter the
                //  vertical scroll bar
                lastVertScrollValue = 0;
                // Resetting to 0 re-enters this listener with value 0; lastVertScrollValue is
                // already 0 there, so the nested call scrolls by 0 lines and returns at once. The
                // bar therefore always rests at 0 and each setValue(n) elsewhere means "scroll by
                // n lines".
                vertScrollBar.setValue(0);
                
                // once we're done scrolling, we need to trim the line list
                trimLineList();
                
            } else {
                // mouse is being dragged: keep track of the last value
                lastVertScrollValue = scrollBarValue;
            }
        }
    }

    // MouseWheelListener methods

    public void mouseWheelMoved(MouseWheelEvent e)
    {
        Object src = e.getSource();
        if (src == codeView || src == leftBar || src == vertScrollBar) {
            // for the mouse wheel, simply redirect the event to the vertical scrollbar
            vertScrollBar.setValue(e.getUnitsToScroll());
        }
    }

    // MouseListener methods
    
    public void mouseClicked(MouseEvent e)
    {
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }

    public void mousePressed(MouseEvent e)
    {
        // if the user simply clicks on the view, automatically give it the focus
        if (e.getButton() == MouseEvent.BUTTON1) {
            codeView.requestFocusInWindow();
        }
    }

    public void mouseReleased(MouseEvent e)
    {
    }
    
    // KeyListener methods

    public void keyPressed(KeyEvent e)
    {
        // we can react to the following keys: arrows (up, down, left, right), page down and page
        //  up
        switch (e.getKeyCode()) {
          // scroll down & up
          case KeyEvent.VK_DOWN:
            // Setting the value (not adding to it) scrolls by that many lines, because the bar is
            // recentred to 0 after every non-dragging change.
            vertScrollBar.setValue(vertScrollBar.getUnitIncrement());
            break;
            
          case KeyEvent.VK_UP:
            vertScrollBar.setValue(-vertScrollBar.getUnitIncrement());
            break;
            
          // scroll right & left
          case KeyEvent.VK_RIGHT:
            // Alt+Right moves forward in the visited-address history without adding to it; a plain
            // Right scrolls by one column.
            if ((e.getModifiersEx() & KeyEvent.ALT_DOWN_MASK) != 0) {
                // ALT is pressed: want to go forward to the instruction we previously jumped to?
                if (currentVisitedAddressNode != null &&
                    currentVisitedAddressNode.getNext() != null) {
                    // there's a next instruction: move the current position
                    currentVisitedAddressNode = currentVisitedAddressNode.getNext();
                    try {
                        // ensureInstructionIsVisible is used instead of displayInstruction,
                        // because displayInstruction would append to the history and cut off the
                        // forward entries.
                        ensureInstructionIsVisible(currentVisitedAddressNode.value);
                    } catch (InstructionAddressException e1) {
                        throw new RuntimeException(e1);
                    }
                }
            } else {
                // scroll right
                horzScrollBar.setValue(horzScrollBar.getValue() + horzScrollBar.getUnitIncrement());
            }
            break;
            
          case KeyEvent.VK_LEFT:
            // Alt+Left moves back in history; there is nothing to do at the oldest entry.
            if ((e.getModifiersEx() & KeyEvent.ALT_DOWN_MASK) != 0) {
                // ALT is pressed: want to go back to the instruction we previously jumped to?
                if (currentVisitedAddressNode != null &&
                    currentVisitedAddressNode.getPrev() != null) {
                    // there's a previous instruction: move the current position
                    currentVisitedAddressNode = currentVisitedAddressNode.getPrev();
                    try {
                        ensureInstructionIsVisible(currentVisitedAddressNode.value);
                    } catch (InstructionAddressException e1) {
                        throw new RuntimeException(e1);
                    }
                }
            } else {
                // scroll left
                horzScrollBar.setValue(horzScrollBar.getValue() - horzScrollBar.getUnitIncrement());
            }
            break;
            
          // page down & page up
          case KeyEvent.VK_PAGE_DOWN:
            // The block increment is the number of complete text lines that fit the view height
            // (see updateScrollBarExtents), so this scrolls one page.
            vertScrollBar.setValue(vertScrollBar.getBlockIncrement());
            break;

          case KeyEvent.VK_PAGE_UP:
            vertScrollBar.setValue(-vertScrollBar.getBlockIncrement());
            break;
        }
    }

    public void keyReleased(KeyEvent e)
    {
        // not handled
    }

    public void keyTyped(KeyEvent e)
    {
        // not handled
    }

    
    // DebugEventListener methods
    
    /* (non-Javadoc)
     * @see monitor.architecture.generic.debugger.event.DebugEventListener#onDebugActionStart(monitor.architecture.generic.debugger.Debugger)
     */
    public void onDebugActionStart(final Debugger debugger)
    {
        // when starting a debug event, disable the left bar to prevent any editing
        leftBar.setEnabled(false);
    }
    
    /* (non-Javadoc)
     * @see monitor.architecture.generic.debugger.event.DebugEventListener#onDebugActionEnd(monitor.architecture.generic.debugger.Debugger)
     */
    public void onDebugActionEnd(final Debugger debugger)
    {
        Registers registers = debugger.getRegisters();
        
        // when ending a debug event, display the current instruction address, which is taken from
        //  the PC, if it's not currently visible
        currentInstructionAddress = registers.getValue(registers.getProgramCounter());
        boolean needUpdate = false;
        try {
            // ensureInstructionIsVisible returns true when it has already rebuilt or scrolled the
            // view, and that path updates the display; only the case where nothing moved needs a
            // repaint for the new highlight.
            needUpdate = ! ensureInstructionIsVisible(currentInstructionAddress);
        } catch (InstructionAddressException e) {
            throw new RuntimeException(e);
        }
        if (needUpdate) {
            // the view was not scrolled: update the display explicitly
            updateDisplay();
        }
        
        // enable the left bar again
        leftBar.setEnabled(true);
    }

    /* (non-Javadoc)
     * @see monitor.architecture.generic.debugger.event.DebugEventListener#onSingleStepStart(monitor.architecture.generic.debugger.Debugger)
     */
    public void onSingleStepStart(final Debugger debugger)
    {
        // nothing to do
    }

    /* (non-Javadoc)
     * @see monitor.architecture.generic.debugger.event.DebugEventListener#onSingleStepEnd(monitor.architecture.generic.debugger.Debugger)
     */
    public void onSingleStepEnd(final Debugger debugger)
    {
        // nothing to do
    }

    /* (non-Javadoc)
     * @see monitor.architecture.generic.debugger.event.DebugEventListener#onContinueStart(monitor.architecture.generic.debugger.Debugger)
     */
    public void onContinueStart(final Debugger debugger)
    {
        // forget the current instruction address while running and update the display
        currentInstructionAddress = null;
        updateDisplay();
    }
    
    /* (non-Javadoc)
     * @see monitor.architecture.generic.debugger.event.DebugEventListener#onContinueEnd(monitor.architecture.generic.debugger.Debugger, boolean)
     */
    public void onContinueEnd(final Debugger debugger, final boolean breakpointEncountered)
    {
        // nothing to do
    }

    /* (non-Javadoc)
     * @see monitor.architecture.generic.debugger.event.DebugEventListener#onSystemReset(monitor.architecture.generic.debugger.Debugger)
     */
    public void onSystemReset(final Debugger debugger)
    {
        // nothing to do specifically in the disassembly view
    }

    // Custom methods (excluding helpers and those used to provide additional/complimentary
    //  functionality to the ones above):

    /**
     * Shows the {@link #gotoInstrPnl} and focuses the text field on it.
     */
    public void showGotoInstructionPanel()
    {
        // display the goto instruction panel
        gotoInstrPnl.activate();
    }
    
    /**
     * Event handler used to catch the {@link #EVENT_GOTO_INSTRUCTION} event. This handler just
     *  calls {@link #showGotoInstructionPanel()} to show the goto instruction panel.
     * @param sender the object that fired the event
     * @param evtArgs the event arguments.
     */
    public void handleGotoInstrEvent(Object sender, ActionEvent evtArgs)
    {
        // The handler is invoked by name through the UIManager; the sender check ignores other
        // events routed to it.
        if (sender == EVENT_GOTO_INSTRUCTION) {
            // make the docking window visible, if need be
            DockableWindow dkwnd = UIManager.getDockableWindow(this);
            if (dkwnd != null) {
                dkwnd.display();
            }
            
            // display the panel
            showGotoInstructionPanel();
        }
    }

    /**
     * Method for other components to call when the width of the code view may of may not have
     * changed.  This method forwards the information the horizontal scroll bar so that
     * it can adjust it's max value.
     * @param newMaxCodeViewWidth the new maximum width of the code view
     */
    @SuppressWarnings("synthetic-access")
    protected void setMaxCodeViewWidth(final int newMaxCodeViewWidth)
    {
        // The maximum is set first because updateScrollBarExtents clamps the current value against
        // it.
        horzScrollBar.setMaximum(newMaxCodeViewWidth);
        updateScrollBarExtents();
    }

    /**
     * Returns the address of the current instruction (i.e. the instruction the program counter
     * points to on the processor).
     * @return the address of of the current instruction (i.e. the instruction the program counter
     *  points to on the processor), or <code>null</code> if that instruction is not known.
     */
    protected BigInteger getCurrentInstructionAddress()
    {
        return currentInstructionAddress;
    }

    /**
     * Returns the address of the instruction displayed at the top of the {@link #codeView}.
     * @return the address of the instruction displayed at the top of the {@link #codeView}, or
     *  <code>null</code> if this information is not available.
     */
    protected BigInteger getTopVisibleInstructionAddress()
    {
        return topVisibleInstructionAddress;
    }

    /**
     * Returns the address of the currently highlighted instruction.
     * @return the address of the currently highlighted instruction in the {@link #codeView}, or
     *  <code>null</code> if no instruction is currently highlighted.
     */
    protected BigInteger getHighlightedInstructionAddress()
    {
        // The highlighted instruction is the current history entry, not the PC; it is null until
        // something has been visited.
        return currentVisitedAddressNode != null ? currentVisitedAddressNode.value : null;
    }

    /**
     * Shows a given instruction at the very top of the {@link #codeView}. The line list is
     * rebuilt starting at the given address. This method also updates the display.
     * <p>
     * Instructions shown on the screen (from a top to bottom view) are always sorted in the
     * ascending order.
     * @param startAddr the address of the instruction to display at the top of the display.
     *  The count of instructions loaded depends on the screen size.
     * @param exactTop <code>true</code> to show the first line of the rebuilt list (which may
     *  be a source code or symbol line) at the top of the {@link #codeView view},
     *  <code>false</code> to show the line of the instruction itself at the top.
     * @throws InstructionAddressException
     */
    public void showInstructionAtTop(final BigInteger startAddr, boolean exactTop)
        throws InstructionAddressException
    {
        // empty out the line list
        NodeLinkedList<CodeView.LineInformation> lineList = codeView.getLineList();
        lineList.clear();
        
        // load enough instructions to fill the view, within the memory range
        BigInteger firstAddr = startAddr;
        // The view is filled with roughly one instruction per visible line, and at least one even
        // when no lines are visible yet. With 30 lines and 4-byte instructions, startAddr 0x1000
        // loads up to 0x1078.
        BigInteger lastAddr = startAddr.add(BigInteger.valueOf(
                                Math.max(1, codeView.getLinesToShow()) * Globals.gArch.getInstructionSize()));
        // The end is capped at the highest memory address, so the range never runs past memory.
        lastAddr = lastAddr.min(Globals.gArch.getMaxMemoryAddress());
            
        // add the lines to the code view
        addLines(lineList, firstAddr, lastAddr, Where.HEAD);

        // save the address displayed at the top of the screen
        topVisibleInstructionAddress = startAddr;
        
        if (! exactTop) {
            // move to the line representing the requested instruction
            NodeLinkedList.Node<CodeView.LineInformation> node = lineList.getHead();
            // addAdditionalInstructionLines puts label and source lines before their instruction,
            // so the head may not be an instruction. The loop assumes at least one instruction
            // line was added.
            while ((node.value).type != LT_INSTRUCTION) {
                node = node.getNext();
            }
            
            // and set this node to be the first one in the code view
            codeView.setTopLineNode(node);
        } else {
            // just use the top node in the line list
            codeView.setTopLineNode(lineList.getHead());
        }

        // update the display
        updateDisplay();
    }

    //
    // Custom methods used internally by this class that can be overridden in subclasses
    //

    
    /**
     * Scroll the code view vertically by the specified number of lines. Lines are loaded into
     * the line list as needed.
     * <p>
     * Scrolling the code view this way implies that the the top node is set in the {@link
     * #codeView} and the display gets updated. Note that because this method may cause
     * instructions to be kept but otherwise hidden deep in the scroll history, {@link
     * #trimLineList} is not called; the method must be called explicitly after this call.
     * @param numLines The number of lines scroll. If positive, lines below
     * the current view will be scrolled into view.  If negative, lines above
     * the current view will be scrolled into view.  If 0, nothing is done.
     */
    @SuppressWarnings("synthetic-access")
    void scrollCodeViewByLines(int numLines)
    {
        // quit if the request is unnecessary
        if (numLines == 0)
            return;
        
        // get the list of lines
        NodeLinkedList<CodeView.LineInformation> lineList = codeView.getLineList();
        
        // retrieve the current line (i.e.: the top one currently visible in the display)
        NodeLinkedList.Node<CodeView.LineInformation> firstNode = codeView.getTopLineNode();

        // if no top line
        if (firstNode == null)
            return;
        
        // Scrolling up may need to disassemble backwards. The lines already above the top are
        // counted first so that only the missing ones are fetched.
        if (numLines < 0) {
            // numLines is negative: want to scroll up
            // count how many lines available above the current viewport
            numLines = -numLines;
            int linesAvailable = 0;
            NodeLinkedList.Node<CodeView.LineInformation> node = lineList.getHead();
            while (node != firstNode) {
                ++linesAvailable;
                node = node.getNext();
            }

            // retrieve the first instruction in the line list
            node = lineList.getHead();
            while ((node.value).type != LT_INSTRUCTION) {
                node = node.getNext();
            }

            // get the address of the first instruction
            BigInteger firstInstructionAddr =
                ((Instruction)(node.value).obj).getAddress();

            // do we have enough lines above the display?
            if (linesAvailable < numLines && firstInstructionAddr.signum() > 0) {
                // no: need to add more lines to the beginning
                // add as many instructions as we need to be able to scroll up at least that far
                BigInteger addrStart =
                        BigInteger.ZERO.max(firstInstructionAddr.subtract(
                        		BigInteger.valueOf((numLines - linesAvailable) * Globals.gArch.getInstructionSize())));
                
                // add these lines
                try {
                    // The end is the current first instruction, which addLines is expected to
                    // exclude so it is not duplicated; _DBG_VERIFY_LINE_LIST checks for gaps in
                    // the addresses.
                    addLines(lineList, addrStart, firstInstructionAddr, Where.HEAD);
                } catch (InstructionAddressException e) {
                    throw new RuntimeException(e);
                }
            }

            // scroll past as many lines as we requested
            // firstNode gets advanced, and if it is an instruction line, we
            // remember its address
            while (numLines-- > 0 && firstNode.getPrev() != null) {
                firstNode = firstNode.getPrev();
                if ((firstNode.value).type == LT_INSTRUCTION) {
                    topVisibleInstructionAddress = ((Instruction)(firstNode.value).obj).getAddress();
                }
            }
        } else {
            // numLines is positive: want to scroll down
            // count how many lines available below the current viewport
            int linesAvailable = -codeView.getLinesToShow();
            NodeLinkedList.Node<CodeView.LineInformation> node = lineList.getTail();
            while (node != firstNode) {
                ++linesAvailable;
                node = node.getPrev();
            }

            // retrieve the last instruction in the line list
            node = lineList.getTail();
            while ((node.value).type != LT_INSTRUCTION) {
                node = node.getPrev();
            }

            // get the address of the last instruction
            BigInteger bottomInstructionAddr = ((Instruction)(node.value).obj).getAddress();

            // do we have enough lines below the display?
            if (linesAvailable < numLines &&
                bottomInstructionAddr.compareTo(Globals.gArch.getMaxMemoryAddress()) < 0) {
                // no: add more lines to the end

                // add as many instructions as we need to be able to scroll down at least that far
                // (make sure we don't go past the end of memory)
                BigInteger addrStart = bottomInstructionAddr.add(BigInteger.valueOf(Globals.gArch.getInstructionSize()));
                BigInteger addrEnd = Globals.gArch.getMaxMemoryAddress().min(
                                addrStart.add(BigInteger.valueOf((numLines - linesAvailable) * Globals.gArch.getInstructionSize())));
                
                // add these lines
                try {
                    addLines(lineList, addrStart, addrEnd, Where.TAIL);
                } catch (InstructionAddressException e) {
                    throw new RuntimeException(e);
                }
            }

            // scroll past as many lines as we requested
            // firstNode gets advanced, and if it is an instruction line, we
            // remember its address
            while (numLines-- > 0 && firstNode.getNext() != null) {
                firstNode = firstNode.getNext();
                if ((firstNode.value).type == LT_INSTRUCTION) {
                    topVisibleInstructionAddress = ((Instruction)(firstNode.value).obj).getAddress();
                }
            }

            // when the top node is not an instruction line, remember the address of the next
            // instruction line instead
            if ((firstNode.value).type != LT_INSTRUCTION) {
                NodeLinkedList.Node<CodeView.LineInformation> nextNode = firstNode.getNext();
                while ((nextNode.value).type != LT_INSTRUCTION) {
                    nextNode = nextNode.getNext();
                }
                topVisibleInstructionAddress = ((Instruction)(nextNode.value).obj).getAddress();
            }
        }

        // set first visible line node to the view
        codeView.setTopLineNode(firstNode);

        // update the display
        updateDisplay();
    }

    /**
     * Ensures that a given instruction is visible in the code view display. If the instruction
     * is above the visible area, it is displayed at the top of the view. If it is below the
     * visible area, the view is scrolled down to it when it is already loaded in the
     * {@link #codeView}; otherwise a new disassembly is done and the instruction is shown at
     * the bottom of the view.
     * @param addr the address of the instruction to make visible
     * @return <code>false</code> if no display update was needed, <code>true</code> if display
     *  update was necessary.
     * @throws InstructionAddressException if the instruction address is invalid.
     */
    @SuppressWarnings("synthetic-access")
    protected boolean ensureInstructionIsVisible(final BigInteger addr)
        throws InstructionAddressException
    {
        // A target above the recorded top address is reached by rebuilding the view with the
        // instruction itself as the top line, dropping any label lines above it.
        if (addr.compareTo(topVisibleInstructionAddress) < 0) {
            // it was before the area we have disassembled: redo the disassembly
            showInstructionAtTop(addr, false);
            return true;
        }

        // retrieve the last address seen by iterating through all the lines
        BigInteger lastSeenAddr = topVisibleInstructionAddress;
        NodeLinkedList.Node<CodeView.LineInformation> node = codeView.getTopLineNode();
        
        // advance node and lastSeenAddr to the last fully visible instruction in the viewport
        int linesVisible = 0;
        // Only complete lines count, so an instruction on the partly visible bottom line is
        // treated as not visible.
        while (node != null && linesVisible < codeView.getCompleteLinesToShow()) {
            if ((node.value).type == LT_INSTRUCTION) {
                lastSeenAddr = ((Instruction)(node.value).obj).getAddress();
            }
            node = node.getNext();
            ++linesVisible;
        }
        
        // compare the last seen instruction's address with the one we're looking for and do
        //  whatever it takes to display it in the viewport
        if (addr.compareTo(lastSeenAddr) > 0) {
            // it is after the viewport: look for it among the lines loaded below the viewport
            int lineOffset = 1;
			while (node != null) {
				if ((node.value).type == LT_INSTRUCTION) {
					BigInteger lineAddr = ((Instruction) (node.value).obj)
							.getAddress();
					if (lineAddr.equals(addr)) {
						// this is: scroll to that line, and we're done
						scrollCodeViewByLines(lineOffset);
						trimLineList();
						return true;
					}
				}
				node = node.getNext();
				++lineOffset;
			}
            
            // not loaded: disassemble again and show the instruction at the bottom of the view
            showInstructionAtTop(addr, false);
            scrollCodeViewByLines(- (codeView.getCompleteLinesToShow() - 1));
            trimLineList();
            return true;
        }

        // nothing to do
        return false;
    }
    
    /**
     * A convenience method that updates the extents of various scrollbars by taking into
     * account the size of the {@link #codeView}.
     */
    private void updateScrollBarExtents()
    {
        // update the horizontal scroll bar info
        int editorWidth = codeView.getSize().width;
        
        // obtain the maximum scroll value
        int maxVal = horzScrollBar.getMaximum();
        
        // if we're already to the far right and we're adjusting the code view, adjust the
        //  scroll bar accordingly (so it still stays at the far right)
        if (horzScrollBar.getValue() + editorWidth > maxVal) {
            horzScrollBar.setValue(maxVal - editorWidth);
        }
        
        // adjust
        horzScrollBar.setVisibleAmount(editorWidth);
        // A horizontal page is a whole number of columns, at least 1, e.g. a width of 605 with
        // 7-pixel columns gives 602.
        horzScrollBar.setBlockIncrement(Math.max(1, (editorWidth / charWidth) * charWidth));
        
        // update the vertical scroll bar info
        int editorHeight = codeView.getSize().height;
        // A vertical page is the number of whole text lines, at least 1, because the vertical bar
        // counts in lines.
        vertScrollBar.setBlockIncrement(Math.max(1, editorHeight / charHeight));
    }
    
    /**
     * A convenience method called whenever the {@link #codeView} is resized. The scroll bars are
     * updated and, if needed, more lines are loaded to fill the view.
     * @param event the resize event, forwarded to the code view
     */
    private void codeViewResized(ComponentEvent event)
    {
        // update the scrollbar info
        updateScrollBarExtents();
        
        // forward the event to the code view so it can recompute its information, then make
        //  sure we're filling all lines
        codeView.componentResized(event);
        NodeLinkedList<CodeView.LineInformation> lineList = codeView.getLineList();
        NodeLinkedList.Node<CodeView.LineInformation> firstNode = codeView.getTopLineNode();
        int lineCount = codeView.getLinesToShow();
        // The count includes the top node itself, so with the top at the tail it is 1.
        int count = 1;
        NodeLinkedList.Node<CodeView.LineInformation> node = lineList.getTail();
        while (node != firstNode) {
            ++count;
            node = node.getPrev();
        }
        // Only growing the view loads more lines; shrinking it leaves the extra lines in the list.
        if (count < lineCount) {
            // not enough lines to fill the code view. Need to fetch more instructions
            // add as many instructions as we need to be able to scroll down at least that far
            // (make sure we don't go past the end of memory)
            node = lineList.getTail();
            if (node != null) {
                while ((node.value).type != LT_INSTRUCTION) {
                    node = node.getPrev();
                }
                BigInteger lastInstructionAddr = ((Instruction)(node.value).obj).getAddress();
                // Loading stops one instruction before the end of memory so the fetch range is
                // never empty or inverted.
                if (lastInstructionAddr.compareTo(Globals.gArch.getMaxMemoryAddress().subtract(
                                BigInteger.valueOf(Globals.gArch.getInstructionSize()))) < 0) {
                    BigInteger addrStart = lastInstructionAddr.add(BigInteger.valueOf(Globals.gArch.getInstructionSize()));
                    BigInteger addrEnd = Globals.gArch.getMaxMemoryAddress().min(
                                    addrStart.add(BigInteger.valueOf((lineCount - count) * Globals.gArch.getInstructionSize())));
                    
                    // add more lines at the end 
                    try {
                        addLines(lineList, addrStart, addrEnd, Where.TAIL);
                    } catch (InstructionAddressException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        
        // display everything again to make sure we don't display bogus data
        updateDisplay();
    }
    
    /**
     * A convenience method that registers event handlers with the global {@link UIManager}.
     */
    protected void registerAndInitEvents()
    {
        try {
            Globals.gUIManager.registerEventHandler(EVENT_GOTO_INSTRUCTION, this, "handleGotoInstrEvent");
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
        Action gotoInstrAction = Globals.gUIManager.getEventAction(EVENT_GOTO_INSTRUCTION);
        gotoInstrAction.putValue(Action.NAME, "Goto instruction...");
        gotoInstrAction.putValue(Action.SHORT_DESCRIPTION, "Specify an instruction address or label to display in the disassembly view.");
        // The action stays disabled until onSessionStart enables it.
        gotoInstrAction.setEnabled(false);
    }
    
    /**
     * Creates the context menu items that affect disassembly display.
     * @return the context menu for the {@link #codeView}.
     */
    protected JPopupMenu createCodeViewPopupMenu()
    {
        // build a menu
        JPopupMenu menu = new JPopupMenu();
        
        // create a menu builder which helps us construct menu items
        MenuBuilder mb = new MenuBuilder(menu);
        
        // create the "show instruction words" option
        menuItemShowInstrWords = new JCheckBoxMenuItem("Show instruction words", true);
        menuItemShowInstrWords.addActionListener(new ActionListener() {
            @SuppressWarnings("synthetic-access")
            public void actionPerformed(ActionEvent e)
            {
                codeView.setShowInstructionWords(menuItemShowInstrWords.isSelected());
                updateDisplay();
            }
        });
        mb.addMenuItem(menuItemShowInstrWords);
        
        // create the "show source code" option
        menuItemShowSourceCode = new JCheckBoxMenuItem("Show source code", true);
        menuItemShowSourceCode.addActionListener(new ActionListener() {
            @SuppressWarnings("synthetic-access")
            public void actionPerformed(ActionEvent e)
            {
                // Changing this flag changes which lines addAdditionalInstructionLines builds, so
                // the list has to be rebuilt.
                showSourceCode = menuItemShowSourceCode.isSelected();
                
                // disasm the code again, including (if enabled) or not the source code lines
                // find the first instruction in the code view
                NodeLinkedList.Node<CodeView.LineInformation> node = codeView.getTopLineNode();
                if (node == null)
                    return;
                // This counts the label and source lines above the top instruction so the view can
                // be scrolled back by that many lines and keep its position after the rebuild.
                int linesAboveTopInstr = 0;
                while ((node.value).type != LT_INSTRUCTION) {
                    node = node.getNext();
                    ++linesAboveTopInstr;
                }
                final BigInteger instrAddr = ((Instruction)(node.value).obj).getAddress();
                try {
                    showInstructionAtTop(instrAddr, false);
                } catch (InstructionAddressException e1) {
                    throw new RuntimeException(e1);
                }
                // When source lines are turned off there are fewer lines above the instruction,
                // and scrolling up stops at the list head.
                scrollCodeViewByLines(- linesAboveTopInstr);
            }
        });
        mb.addMenuItem(menuItemShowSourceCode);
        
        mb.addSeparator();
        mb.addMenuItem(Globals.gUIManager.getEventAction(EVENT_GOTO_INSTRUCTION));
        
        return menu;
    }
    
    /**
     * Updates the display by repainting the {@link #codeView} and synchronizing the
     * {@link #leftBar} with the line list.
     */
    protected void updateDisplay()
    {
        codeView.repaint();
        // The left bar is drawn from the same top node, so it must be resynchronised on every
        // repaint to stay aligned.
        leftBar.syncWithLineList(codeView.getTopLineNode());
    }

    /** specifies where the lines are to be added to the line list */
    protected enum Where { HEAD, TAIL };

    /**
     * Adds lines to a provided line list. This can be used for initializing a list of line
     * informations (in which case, the line list must be empty) or for expanding the already
     * defined line list above or below the current line list. Instructions that could not be
     * disassembled are replaced with {@link InvalidInstruction}s.
     * @param lineList The line list for which to add lines.
     * @param startAddr the starting address to disassemble
     * @param endAddr The ending address to disassemble.
     * @param where If <code>Where.TAIL</code>, then the disassembled instructions will be added
     *  to the end of the list. If <code>Where.HEAD</code>, they will be added to the head of
     *  the list.
     * @return The linked list node returned by {@link #addLinesToHead} or {@link #addLinesToTail}.
     * @throws InstructionAddressException if the instruction address is invalid.
     */
    protected NodeLinkedList.Node<CodeView.LineInformation> addLines(NodeLinkedList<CodeView.LineInformation> lineList,
               BigInteger startAddr, BigInteger endAddr, Where where)
            throws InstructionAddressException
    {
        Disassembler dasm = Globals.gArch.getDebugger().getDisassembler();
        
        // execute the disassembly
        Instruction[] instructions = null;
        try {
            // Judging by the fallback array size below, the range is read as start inclusive, end
            // exclusive, one slot per instruction size.
            instructions = dasm.disassemble(startAddr, endAddr);
        } catch (DebuggerException e) {
            // we'll create an array full of nulls below, so we'll simply
            // continue processing here
        } catch (MemoryAddressException e) {
            throw new RuntimeException(e);
        }
        
        if (instructions == null) {
            // there was an error; to keep going (and at the very least show something), create
            //  an array of empty slots, which are filled with invalid instructions below
            instructions = new Instruction[(endAddr.subtract(startAddr)).intValue() / Globals.gArch.getInstructionSize()];
        }

        // loop over each instruction and create an invalid instruction for any missing one
        BigInteger curAddr = startAddr;
        BigInteger instrSizeAsBI = BigInteger.valueOf(Globals.gArch.getInstructionSize());
        for (int count = 0; count < instructions.length; ++ count) {
            if (instructions[count] == null) {
                // Null slots are filled in either case, so no instruction line ever holds a null
                // object and later casts and getAddress calls are safe from nulls.
                instructions[count] = new InvalidInstruction(curAddr);
            }
            curAddr = curAddr.add(instrSizeAsBI);
        }
        
        // add the lines to the list
        switch (where) {
          case HEAD:
            return addLinesToHead(lineList, instructions);
            
          case TAIL:
            return addLinesToTail(lineList, instructions);
        }
        
        // never reached
        return null;
    }

    /**
     * Add the list of {@link Instruction}s passed in to the head of the line list passed in.
     * @param lineList The line list
     * @param instructions The array of instructions to add to the line list
     * @return The head node of the line list.
     */
    protected NodeLinkedList.Node<CodeView.LineInformation> addLinesToHead(NodeLinkedList<CodeView.LineInformation> lineList,
                                    Instruction instructions[])
    {
        // A null anchor puts the first instruction at the head, and each next one goes after the
        // previous, so the added block stays in ascending order ahead of the existing lines.
        NodeLinkedList.Node<CodeView.LineInformation> insertAfterNode = null;
        for (int count = 0; count < instructions.length; ++ count) {
            // create a line from this instruction and a node to insert into the linked list
            CodeView.LineInformation line = new CodeView.LineInformation(LT_INSTRUCTION, instructions[count]);
            NodeLinkedList.Node<CodeView.LineInformation> newNode = new NodeLinkedList.Node<CodeView.LineInformation>(line);

            // insert new line after the previously inserted one
            lineList.addAfter(insertAfterNode, newNode);
            
            // add additional lines for this instruction such as label names or source code lines
            addAdditionalInstructionLines(lineList, instructions[count], newNode);
            
            // save the new node for the next time around
            insertAfterNode = newNode;
        }
        
        return lineList.getHead();
    }

    /**
     * Add a list of {@link Instruction}s passed in to the tail of the line list passed in.
     * @param lineList The line list
     * @param instructions The array of instructions to add to the line list
     * @return The linked list node of the first added instruction line or null if no lines were
     *  added.
     */
    protected NodeLinkedList.Node<CodeView.LineInformation> addLinesToTail(NodeLinkedList<CodeView.LineInformation> lineList,
                                    Instruction instructions[])
    {
        // The first added instruction node
        NodeLinkedList.Node<CodeView.LineInformation> firstAddedNode = null;
        
        for (int count = 0; count < instructions.length; ++ count) {
            // create a line from this instruction and a node to insert into the linked list
            CodeView.LineInformation line = new CodeView.LineInformation(LT_INSTRUCTION, instructions[count]);
            NodeLinkedList.Node<CodeView.LineInformation> newNode = new NodeLinkedList.Node<CodeView.LineInformation>(line);

            // insert new line at the end of the linked list
            lineList.addToTail(newNode);
            // The instruction node is appended first; its label and source lines are then placed
            // in front of it.
            addAdditionalInstructionLines(lineList, instructions[count], newNode);
            
            if (firstAddedNode == null)
                firstAddedNode = newNode;
        }
        
        // This points to the first added instruction node, which may have label or source lines
        // before it.
        return firstAddedNode;
    }

    // END add lines methods
    
    /**
     * Add additional lines for a given instruction. This method adds lines such as labels
     * present at the given instruction address and, if enabled, source code lines that correspond
     * to the given instruction. The new lines are added before the instruction specified.
     * @param lineList the line list to which the additional lines are to be added. This linked list
     *  is typically the one pointed at by {@link CodeView#getLineList()}.
     * @param instruction The instruction object for which to display additional information,
     *  or <code>null</code> to make the method exit immediately.
     * @param insertNode the node representing the instruction before which the additional
     *  lines are to be added.
     */
    @SuppressWarnings("synthetic-access")
    protected void addAdditionalInstructionLines(final NodeLinkedList<CodeView.LineInformation> lineList,
            final Instruction instruction, final NodeLinkedList.Node<CodeView.LineInformation> insertNode)
    {
        if (instruction == null) {
            // nothing to process
            return;
        }
        
        // where we add the next line
        NodeLinkedList.Node<CodeView.LineInformation> insertBeforeNode = insertNode;
        NodeLinkedList.Node<CodeView.LineInformation> newNode;

        // Add a symbol if the instruction is at a symbol address
        String symbol = Globals.gArch.getDebugger().getSymbols().lookupSymbol(instruction.getAddress());
        if (symbol != null) {
            // add a new line -- a brand new one
            CodeView.LineInformation lineinfo =
                new CodeView.LineInformation(LT_SYMBOL, symbol);
            newNode = new NodeLinkedList.Node<CodeView.LineInformation>(lineinfo);
            // The label goes directly before the instruction, and any source lines are added
            // before the label.
            lineList.addBefore(insertBeforeNode, newNode);
            
            // update the list pointer
            insertBeforeNode = newNode;
        }
        
        if (showSourceCode) {
            // add the souce code at the current instruction address
            String sourceCode[] = Globals.gArch.getDebugger().getSourceCode().getSourceCodeLines(instruction.getAddress());
            if (sourceCode != null) {
                // add source code lines in reverse order
                for (int count = sourceCode.length - 1; count >= 0; -- count) {
                    CodeView.LineInformation lineinfo =
                        new CodeView.LineInformation(LT_SOURCECODE, sourceCode[count]);
                    newNode = new NodeLinkedList.Node<CodeView.LineInformation>(lineinfo);
                    lineList.addBefore(insertBeforeNode, newNode);
                    
                    // update the list pointer
                    insertBeforeNode = newNode;
                }
            }
        }
    }
    
    /**
     * Removes extraneous lines from the line list. Extraneous lines are those before the lines
     * belonging to the instruction just above the top line, and those after the first instruction
     * following the last visible line.
     */
    protected void trimLineList()
    {
        NodeLinkedList<CodeView.LineInformation> lineList = codeView.getLineList();
        
        // the top line of the view
        NodeLinkedList.Node<CodeView.LineInformation> firstNode = codeView.getTopLineNode();
        if (firstNode == null)
            return;

        // go backwards from top node to the first instruction before top line
        {
            NodeLinkedList.Node<CodeView.LineInformation> n = firstNode;
            
            // This walks up past the top line's label and source lines to the previous
            // instruction. That instruction and everything below it are kept, so one line of
            // context stays above the view.
            while (true) {
                // previous node
                NodeLinkedList.Node<CodeView.LineInformation> p = n.getPrev();
                
                // are we at the first line?
                if (p != null) {
                    // nope: check if it's an instruction or not
                    if ((p.value).type == LT_INSTRUCTION) {
                        // done: we've reached the last line we want
                        break;
                    }
                    
                    // advance
                    n = p;
                    
                } else {
                    // we've reached the head of the list: nothing to remove
                    n = null;
                    break;
                }
            }
            
            // unlink all lines from the beginning of our line list up to the instruction found
            if (n != null && n.getPrev() != null) {
                // Lines are removed only when something lies before the kept instruction; if the
                // walk reached the head, nothing is removed.
                lineList.unlink(lineList.getHead(), n.getPrev());
            }
        }

        // go forward from top node to the first full instruction after the
        // last line we show
        {
            int linesToShow = codeView.getLinesToShow();
            NodeLinkedList.Node<CodeView.LineInformation> n = codeView.getTopLineNode();
            
            int linesBelow = 0;
            // This moves one line past the visible count, to just below the viewport.
            while (n != null && linesBelow < linesToShow) {
                // go to the next node
                n = n.getNext();
                
                // increment its location
                ++linesBelow;
            }
            
            // find the next instruction (we may already be on one)
            while (n != null && (n.value).type != LT_INSTRUCTION) {
                n = n.getNext();
            }
            
            // now we should be on the instruction right after the last one we want
            if (n != null && n.getNext() != null) {
                // more lines remain, so we remove the extraneous ones at the end
                lineList.unlink(n.getNext(), lineList.getTail());
            }
        }
    }
    
    /** A convenience method that sets up the GUI components. */
    protected void initLayout()
    {
        // create the components
        horzScrollBar = new JScrollBar(JScrollBar.HORIZONTAL, 0, 0, 0, 0);
        vertScrollBar = new JScrollBar(JScrollBar.VERTICAL, 0, 0, 0, 0);
        codeView = new CodeView(this);
        leftBar = new LeftBar();
        gotoInstrPnl = new GotoInstructionPanel(this);
        
        // configure a layout manager for us
        GroupLayout gl = new GroupLayout(this);        
        this.setLayout(gl);

        // compute scrollbar size
        int leftHorizScrollSize = leftBar.getPreferredSize().width;
        int rightHorizScrollSize = vertScrollBar.getPreferredSize().width;
        int bottomVertScrollSize = horzScrollBar.getPreferredSize().height;

        // set up the horizontal group
        GroupLayout.SequentialGroup hGrp = gl.createSequentialGroup();
        hGrp.add(gotoInstrPnl, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
        GroupLayout.SequentialGroup hsGrp = gl.createSequentialGroup();
        hsGrp.add(leftBar, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
        hsGrp.add(codeView, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
        hsGrp.add(vertScrollBar, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
        GroupLayout.SequentialGroup hsGrp1 = gl.createSequentialGroup();
        // Fixed gaps matching the left bar and vertical bar widths line the horizontal bar up
        // under the code view.
        hsGrp1.add(leftHorizScrollSize, leftHorizScrollSize, leftHorizScrollSize);
        hsGrp1.add(horzScrollBar, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
        hsGrp1.add(rightHorizScrollSize, rightHorizScrollSize, rightHorizScrollSize);
        gl.setHorizontalGroup(
                gl.createParallelGroup().add(hGrp).add(hsGrp).add(hsGrp1));

        // set up the vertical group
        GroupLayout.SequentialGroup vGrp = gl.createSequentialGroup();
        vGrp.add(gotoInstrPnl, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
        GroupLayout.ParallelGroup vpGrp = gl.createParallelGroup();
        vpGrp.add(leftBar, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
        vpGrp.add(codeView, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
        vpGrp.add(vertScrollBar, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
        GroupLayout.ParallelGroup vpGrp1 = gl.createParallelGroup();
        vpGrp1.add(bottomVertScrollSize, bottomVertScrollSize, bottomVertScrollSize);
        vpGrp1.add(horzScrollBar, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
        vpGrp1.add(bottomVertScrollSize, bottomVertScrollSize, bottomVertScrollSize);
        gl.setVerticalGroup(
                gl.createSequentialGroup().add(vGrp).add(vpGrp).add(vpGrp1));
    }
    
    /**
     * Debugging helper that checks the line list for gaps between consecutive instruction
     * addresses and logs any gap found.
     */
    private void _DBG_VERIFY_LINE_LIST()
    {
        // start at the first instruction line
        NodeLinkedList.Node<CodeView.LineInformation> node = codeView.getLineList().getHead();
        // This assumes the list holds at least one instruction line.
        while ((node.value).type != LT_INSTRUCTION) {
            node = node.getNext();
        }
        
        // parse the list and log any gap between instruction addresses
        BigInteger instrAddr = ((Instruction)(node.value).obj).getAddress();
        node = node.getNext();
        BigInteger nextAddr = instrAddr.add(BigInteger.valueOf(Globals.gArch.getInstructionSize()));
        while (node != null) {
            if ((node.value).type == LT_INSTRUCTION) {
                BigInteger addr = ((Instruction)(node.value).obj).getAddress();
                if (! addr.equals(nextAddr)) {
                    Logger.error("DEBUG ERROR: missing instruction address @ " +
                                        Globals.gArch.convertMemoryAddressValueToString(nextAddr, NumberFormat.UNSIGNED_HEXADECIMAL, true, true) +
                                        "; found " + Globals.gArch.convertMemoryAddressValueToString(addr, NumberFormat.UNSIGNED_HEXADECIMAL, true, true) + "instead.");
                }
                
                // update the next address
                nextAddr = nextAddr.add(BigInteger.valueOf(Globals.gArch.getInstructionSize()));
            }
            
            // go to the next node
            node = node.getNext();
        }
    }

    /**
     * A convenience method used at construction time to initialize this class' 
     * {@link java.awt.Component} attributes.
     * @see #initLayout()
     */
    private void initComponents()
    {
        // The null layout is replaced by initLayout with a GroupLayout.
        setLayout(null);

        setBackground(new Color(255, 255, 255));
        setFont(new Font("Monospaced", 0, 12));
    }
}
