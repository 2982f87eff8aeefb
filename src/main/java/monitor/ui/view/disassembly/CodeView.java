package monitor.ui.view.disassembly;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.ToolTipManager;

import monitor.Globals;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.ui.instruction.BasicLineRendererContext;
import monitor.architecture.generic.ui.instruction.Clickable;
import monitor.architecture.generic.ui.instruction.Hoverable;
import monitor.architecture.generic.ui.instruction.InstructionDisplay;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;
import monitor.architecture.generic.ui.instruction.InstructionLineRenderer;
import monitor.architecture.generic.ui.instruction.LineRenderer;
import monitor.misc.NodeLinkedList;
import monitor.misc.NumberFormat;

/**
 * The part of the {@link DisassemblyView} that draws the lines of its line list, starting at the
 * top line node, one text line per list node. Each line is drawn by the line renderer that the
 * architecture's instruction display manager has for the line's type; instruction lines are
 * preceded by the instruction address and, optionally, the instruction word. Operands that the
 * renderers mark as hoverable show a tooltip, and clickable ones act when clicked.
 */
@SuppressWarnings("serial")
public class CodeView extends JPanel
{
    /** Color of the instruction addresses. */
    public static final Color ADDRESS_COLOR = new Color(0, 0, 128);
    
    /** Color of the instruction words. */
    public static final Color INSTRUCTION_WORD_COLOR = new Color(128, 128, 128);
    
    /** Background color of the line of the current instruction (the one the PC points to). */
    public static final Color CURRENT_INSTRUCTION_COLOR = new Color(255, 255, 160);
    
    /** Background color of the line of the highlighted (last visited) instruction. */
    public static final Color HIGHLIGHT_COLOR = new Color(255, 225, 255);
    
    /** Number of characters between the address, the instruction word and the instruction. */
    public static final int COL_GAP = 3;

    /**
     * A line of the line list: its type, one of the line types of the
     * {@link InstructionDisplayManager}, and the object the line shows (the label or source code
     * text, or the {@link Instruction}).
     */
    public static class LineInformation
    {
        /** The line type. */
        public final int type;
        
        /** The object the line shows, as passed to the line type's renderer. */
        public final Object obj;
        
        /**
         * Constructs a line.
         * @param type the line type
         * @param obj the object the line shows
         */
        public LineInformation(int type, Object obj)
        {
            this.type = type;
            this.obj = obj;
        }
    }
    
    /** The disassembly view this code view belongs to. */
    protected final DisassemblyView disassemblyView;
    
    /** The lines to display. */
    protected final NodeLinkedList<LineInformation> lineList;
    
    /** The node of the line shown at the top of the view, or <code>null</code> if none. */
    protected NodeLinkedList.Node<LineInformation> topLineNode;
    
    /** The number of lines the view shows, the partly visible bottom line included. */
    protected int linesToShow;
    
    /** The number of lines the view shows completely. */
    protected int completeLinesToShow;
    
    /** The horizontal offset, in pixels, at which the lines are drawn (0 or negative). */
    protected int horizontalOffset;
    
    /** Whether instruction lines show the instruction word. */
    protected boolean showInstructionWords;
    
    /** The hoverables of each line drawn by the last paint, from the top line down. */
    protected final List<List<Hoverable>> hoverables;
    
    /** The width of a character. */
    protected final int charWidth;
    
    /** The height of a line. */
    protected final int charHeight;
    
    /**
     * Constructs a code view.
     * @param disassemblyView the disassembly view the code view belongs to
     */
    public CodeView(DisassemblyView disassemblyView)
    {
        // This runs first so that getFont() already returns the monospaced font when the character
        // metrics are measured below.
        initComponents();
        this.disassemblyView = disassemblyView;
        lineList = new NodeLinkedList<LineInformation>();
        hoverables = new ArrayList<List<Hoverable>>();
        showInstructionWords = true;
        
        FontMetrics fm = getFontMetrics(getFont());
        // The font is monospaced, so every character has this width, and character positions
        // convert to pixels by multiplying by it.
        charWidth = fm.charWidth(' ');
        // One line of text takes this height, leading included, and the lines are stacked at this
        // pitch.
        charHeight = fm.getHeight();
        
        // become focusable, for the key listener of the disassembly view
        setFocusable(true);
        setRequestFocusEnabled(true);
        
        // the tooltips come from getToolTipText(MouseEvent)
        ToolTipManager.sharedInstance().registerComponent(this);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                Hoverable hoverable = getHoverableAt(e.getX(), e.getY());
                // Only a left click acts, and only on a clickable hoverable found in the lines
                // drawn by the last paint.
                if (e.getButton() == MouseEvent.BUTTON1 && hoverable instanceof Clickable) {
                    ((Clickable)hoverable).clicked();
                }
            }
        });
    }
    
    /**
     * Returns the list of lines the view displays.
     * @return the line list
     */
    public NodeLinkedList<LineInformation> getLineList()
    {
        return lineList;
    }
    
    /**
     * Returns the node of the line shown at the top of the view.
     * @return the top line node, or <code>null</code> if none
     */
    public NodeLinkedList.Node<LineInformation> getTopLineNode()
    {
        // a cleared line list leaves no top line
        return lineList.size() > 0 ? topLineNode : null;
    }
    
    /**
     * Sets the node of the line shown at the top of the view.
     * @param topLineNode a node of the line list
     */
    public void setTopLineNode(NodeLinkedList.Node<LineInformation> topLineNode)
    {
        this.topLineNode = topLineNode;
    }
    
    /**
     * Returns the number of lines the view shows, the partly visible bottom line included.
     * @return the number of lines to show
     */
    public int getLinesToShow()
    {
        return linesToShow;
    }
    
    /**
     * Returns the number of lines the view shows completely.
     * @return the number of complete lines to show
     */
    public int getCompleteLinesToShow()
    {
        return completeLinesToShow;
    }
    
    /**
     * Sets the horizontal offset at which the lines are drawn.
     * @param horizontalOffset the offset in pixels; negative values move the lines to the left
     */
    public void setHorizontalOffset(int horizontalOffset)
    {
        this.horizontalOffset = horizontalOffset;
    }
    
    /**
     * Sets whether instruction lines show the instruction word.
     * @param showInstructionWords <code>true</code> to show the instruction words
     */
    public void setShowInstructionWords(boolean showInstructionWords)
    {
        this.showInstructionWords = showInstructionWords;
    }
    
    /**
     * Recomputes the number of lines shown after the view was resized.
     * @param e the resize event
     */
    public void componentResized(ComponentEvent e)
    {
        int height = getSize().height;
        // For a height of 100 and a line height of 15 this is 7 lines, 6 of them complete; a
        // height of 0 gives 0 for both.
        linesToShow = (height + charHeight - 1) / charHeight;
        completeLinesToShow = height / charHeight;
    }
    
    /* (non-Javadoc)
     * @see javax.swing.JComponent#getToolTipText(java.awt.event.MouseEvent)
     */
    @Override
    public String getToolTipText(MouseEvent e)
    {
        Hoverable hoverable = getHoverableAt(e.getX(), e.getY());
        return hoverable != null ? hoverable.getToolTipText() : null;
    }
    
    /* (non-Javadoc)
     * @see javax.swing.JComponent#paint(java.awt.Graphics)
     */
    @Override
    public void paint(Graphics g)
    {
        // The text must be drawn in the font that charWidth and charHeight were measured with, or
        // positions and hover spans would not match the pixels.
        g.setFont(getFont());
        Dimension size = getSize();
        
        // clear background
        g.setColor(getBackground());
        // The whole view is cleared, so no old line stays visible below a shorter list.
        g.fillRect(0, 0, size.width, size.height);
        
        InstructionDisplayManager displayManager =
            Globals.gArch.getUserInterface().getInstructionDisplayManager();
        BigInteger currentAddr = disassemblyView.getCurrentInstructionAddress();
        BigInteger highlightedAddr = disassemblyView.getHighlightedInstructionAddress();
        
        // the lines are drawn on a graphics moved down by one line after each line
        Graphics gLine = g.create();
        // The offset is applied once to the copy; later translations only move it down, and the
        // background fills use g, so they always span the full width.
        gLine.translate(horizontalOffset, 0);
        RenderingContext context = new RenderingContext(gLine);
        context.setParameterValue(InstructionLineRenderer.PARAMETER_TAB_SIZE,
                                  Globals.gArch.getUserInterface().getTabSize());
        
        // The hoverables are rebuilt on every paint, one list per drawn line in drawing order, so
        // getHoverableAt can find a line's list by y / charHeight.
        hoverables.clear();
        int maxWidth = 0;
        NodeLinkedList.Node<LineInformation> node = getTopLineNode();
        // Drawing stops at the end of the list or after linesToShow lines, whichever comes first;
        // the partly visible bottom line is drawn as well.
        for (int line = 0; node != null && line < linesToShow; ++line, node = node.getNext()) {
            LineInformation lineInfo = node.value;
            // This line's list must exist before rendering, because addHoverable appends to the
            // last list.
            hoverables.add(new ArrayList<Hoverable>());
            
            if (lineInfo.type == InstructionDisplayManager.LINE_TYPE_INSTRUCTION) {
                Instruction instruction = (Instruction)lineInfo.obj;
                
                // highlight the current instruction, else the highlighted one
                Color background = instruction.getAddress().equals(currentAddr) ? CURRENT_INSTRUCTION_COLOR :
                                   instruction.getAddress().equals(highlightedAddr) ? HIGHLIGHT_COLOR : null;
                if (background != null) {
                    g.setColor(background);
                    // The fill goes on the untranslated g at the line's top, line * charHeight, so
                    // a scrolled view still highlights the whole row.
                    g.fillRect(0, line * charHeight, size.width, charHeight);
                }
                
                context.setColor(ADDRESS_COLOR);
                context.renderText(Globals.gArch.convertMemoryAddressValueToString(instruction.getAddress(),
                                                                NumberFormat.UNSIGNED_HEXADECIMAL, true, true));
                context.skipCharacters(COL_GAP);
                
                if (showInstructionWords) {
                    // instructions that could not be read have no word: leave its place empty
                    if (instruction.getWord() != null) {
                        context.setColor(INSTRUCTION_WORD_COLOR);
                        context.renderText(Globals.gArch.convertInstructionValueToString(instruction.getWord(),
                                                                NumberFormat.UNSIGNED_HEXADECIMAL, true, false));
                    } else {
                        // This keeps the instruction column aligned with the lines that do have a
                        // word; an instruction size of 4 leaves 8 character places empty.
                        context.skipCharacters(Globals.gArch.getInstructionSize() * 2);
                    }
                    context.skipCharacters(COL_GAP);
                }
            }
            
            // render the line itself
            LineRenderer renderer = displayManager.getLineRenderer(lineInfo.type);
            // The renderer continues at the context's current position, after the address and word
            // columns.
            renderer.render(context, lineInfo.obj);
            
            // The position is counted in characters; 40 characters at 7 pixels give a width of 280
            // pixels, whatever the horizontal offset.
            maxWidth = Math.max(maxWidth, context.getPosition() * charWidth);
            // The next line is rendered with a reset context.
            context.reset();
            // After n lines the origin of gLine is n * charHeight pixels down, which is the top of
            // line n.
            gLine.translate(0, charHeight);
        }
        // Only the copy made by create() is disposed; g belongs to the caller.
        gLine.dispose();
        
        // let the horizontal scroll bar cover the widest line
        disassemblyView.setMaxCodeViewWidth(maxWidth);
    }
    
    /**
     * Returns the hoverable drawn at a given point of the view by the last paint.
     * @param x the horizontal coordinate of the point
     * @param y the vertical coordinate of the point
     * @return the hoverable, or <code>null</code> if there is none at that point
     */
    protected Hoverable getHoverableAt(int x, int y)
    {
        int line = y / charHeight;
        if (line >= hoverables.size()) {
            return null;
        }
        
        // Removing the offset gives the character column: x 50 with offset -70 and charWidth 7 is
        // column 17.
        int pos = (x - horizontalOffset) / charWidth;
        for (Hoverable hoverable : hoverables.get(line)) {
            if (hoverable.testInSpan(pos) == Hoverable.SpanTestResult.IN) {
                return hoverable;
            }
        }
        return null;
    }
    
    /**
     * A convenience method used at construction time to initialize this class' 
     * {@link java.awt.Component} attributes.
     */
    private void initComponents()
    {
        setLayout(null);
        setBackground(new Color(255, 255, 255));
        // Style 0 is plain; the font must be monospaced for the character grid to hold.
        setFont(new Font("Monospaced", 0, 12));
    }
    
    /**
     * The context the lines are rendered with: it collects the hoverables of the line being
     * rendered, and clicked instructions are displayed in the {@link #disassemblyView}.
     */
    protected class RenderingContext extends BasicLineRendererContext
    {
        /**
         * Constructs a rendering context.
         * @param g the graphics to draw on, with its origin at the top of the line to render
         */
        public RenderingContext(Graphics g)
        {
            super(CodeView.this, g);
        }
        
        /* (non-Javadoc)
         * @see monitor.architecture.generic.ui.instruction.BasicLineRendererContext#getInstructionDisplay()
         */
        @Override
        public InstructionDisplay getInstructionDisplay()
        {
            return disassemblyView;
        }
        
        /* (non-Javadoc)
         * @see monitor.architecture.generic.ui.instruction.BasicLineRendererContext#addHoverable(int, int, monitor.architecture.generic.ui.instruction.Hoverable)
         */
        @Override
        public void addHoverable(int left, int right, Hoverable hoverable)
        {
            hoverable.setBounds(left, right);
            // The hoverable belongs to the line being painted, whose list paint added last; its
            // bounds are in character positions.
            hoverables.get(hoverables.size() - 1).add(hoverable);
        }
        
        /* (non-Javadoc)
         * @see monitor.architecture.generic.ui.instruction.BasicLineRendererContext#hasHoverableSupport()
         */
        @Override
        public boolean hasHoverableSupport()
        {
            // Renderers only report hoverables to a context that supports them.
            return true;
        }
    }
}
