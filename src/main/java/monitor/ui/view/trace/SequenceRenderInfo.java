/*
 * Turns a trace Sequence into a tree of render nodes, lays the tree out and picks a color for each
 * block. The constructor runs buildRenderTree. It walks the sequence's blocks, folds RepeatBlocks
 * into repeat counts, flattens sequence blocks with fewer than two children, and shares one
 * BlockRenderInfo per Block through blockRenderInfoMap. colorRenderTree then colors the finished
 * tree. calculateRenderDimensions must be called afterwards to set each node's top, height and
 * width; getRenderTreeSize returns null until then.
 */
package monitor.ui.view.trace;

import java.awt.Color;
import java.awt.Dimension;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import monitor.Globals;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.debugger.instruction.InstructionAddressException;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.architecture.generic.debugger.trace.Block;
import monitor.architecture.generic.debugger.trace.BlockGroup;
import monitor.architecture.generic.debugger.trace.BlockType;
import monitor.architecture.generic.debugger.trace.InstructionBlock;
import monitor.architecture.generic.debugger.trace.MarkerBlock;
import monitor.architecture.generic.debugger.trace.RepeatBlock;
import monitor.architecture.generic.debugger.trace.Sequence;
import monitor.architecture.generic.debugger.trace.SequenceBlock;
import monitor.architecture.generic.ui.instruction.CharacterCountRenderingContext;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;
import monitor.architecture.generic.ui.instruction.InstructionLineRenderer;
import monitor.architecture.generic.ui.instruction.LineRenderer;
import monitor.architecture.generic.ui.instruction.LineRendererContext;
import monitor.misc.NodeLinkedList;
import monitor.misc.NumberFormat;
import monitor.misc.Tree;
import monitor.misc.Tree.Node;

//------------------------------------------------------------------------------
class SequenceRenderInfo
{
    /**
     * Supplies the disassembler, symbols and tab size that getBlockRenderInfo uses to size
     * instruction blocks.
     */
    protected Debugger debugger;
    protected Sequence seq;
    /**
     * The root node has no BlockRenderInfo and depth 0. Every other node is one rendered
     * occurrence of a block, so a block can appear under several nodes.
     */
    protected Tree<NodeRenderInfo> renderTree;
    /**
     * The largest node depth seen while building; top-level nodes have depth 1.
     */
    protected int maxDepth;
    /**
     * One BlockRenderInfo per Block, so every occurrence of a block shares its id, size and color.
     */
    protected HashMap<Block, BlockRenderInfo> blockRenderInfoMap;
    /**
     * Counter passed to convertToIdString. Only instruction and group blocks take an id, so ids
     * run A, B, C... in creation order.
     */
    protected int idStringsAssigned;
    /**
     * Pixel size of one character cell; all block widths and heights are character counts
     * multiplied by these.
     */
    protected final int charWidth;
    protected final int charHeight;
    protected final int charAscent;

    // The overall dimensions of the render tree
    protected Dimension renderTreeSize;

    /**
     * Pause between disassembly attempts after a DebuggerException.
     */
    public static final long TIME_BETWEEN_QUERY_ATTEMPTS = 10;   // ms
    /**
     * Pixels placed between consecutive sibling nodes, but not after the last one.
     */
    public static final int GAP_BETWEEN_BLOCKS = 1;

//------------------------------------------------------------------------------
    public SequenceRenderInfo(Debugger debugger,
                              Sequence seq,
                              int charWidth,
                              int charHeight,
                              int charAscent)
    {
        this.debugger = debugger;
        this.seq = seq;
        this.charWidth = charWidth;
        this.charHeight = charHeight;
        this.charAscent = charAscent;
        idStringsAssigned = 0;
        maxDepth = 0;
        renderTreeSize = null;
        // The tree is built and colored immediately, but layout waits for
        // calculateRenderDimensions.
        buildRenderTree();
    }

//------------------------------------------------------------------------------
    public Sequence getSequence()
    {
        return seq;
    }

//------------------------------------------------------------------------------
    public Tree<NodeRenderInfo> getRenderTree()
    {
        return renderTree;
    }

//------------------------------------------------------------------------------
    public Dimension getRenderTreeSize()
    {
        return renderTreeSize;
    }

//------------------------------------------------------------------------------
    public int getMaxDepth()
    {
        return maxDepth;
    }

//------------------------------------------------------------------------------
    public void calculateRenderDimensions()
    {
        // Lays out the whole tree from y = 0, and the root's size becomes the tree's size. For an
        // empty sequence the root is a leaf with no block info, so no sizing branch runs and the
        // size stays at -1 by -1.
        Node rootNode = renderTree.getRootNode();
        NodeRenderInfo rootNodeRenderInfo = (NodeRenderInfo)rootNode.value;
        calculateRenderDimensions(rootNode, 0);
        renderTreeSize = new Dimension(rootNodeRenderInfo.getRenderWidth(),
                                       rootNodeRenderInfo.getRenderHeight());
    }

//------------------------------------------------------------------------------
    protected void calculateRenderDimensions(Node<NodeRenderInfo> node, int top)
    {
        int childRenderHeight;

        NodeRenderInfo nodeRenderInfo = node.value;
        BlockRenderInfo blockRenderInfo = nodeRenderInfo.getBlockRenderInfo();
        nodeRenderInfo.setTopY(top);

        // If node is collapsed then the render height is just the height of a
        // single text line
        if (nodeRenderInfo.isCollapsed())
        {
            // A collapsed node shows only its id on one line; for example, id "AB" with charWidth
            // 8 is 16 pixels wide.
            nodeRenderInfo.setRenderHeight(charHeight);
            nodeRenderInfo.setRenderWidth(
                    blockRenderInfo.getId().length() * charWidth);
        }
        // Otherwise is it has children then the rendering height is the sum of
        // all children plus the gaps between them
        else if (!node.isLeaf())
        {
            int renderWidth = 0;
            // Children are stacked downward. For example, children 30, 45 and 12 high with top 100
            // start at 100, 131 and 177, and the parent's height is 189 - 100 = 89.
            int nodeTop = top;
            NodeLinkedList.Node<Node<NodeRenderInfo>> child =
                    node.getChildList().getHead();
            while (true)
            {
                Node<NodeRenderInfo> childNode = child.value;
                NodeRenderInfo childRenderInfo = childNode.value;
                calculateRenderDimensions(childNode, nodeTop);
                childRenderHeight = childRenderInfo.getRenderHeight();
                nodeTop += childRenderHeight;
                // A parent is as wide as its widest child.
                if (childRenderInfo.getRenderWidth() > renderWidth)
                    renderWidth = childRenderInfo.getRenderWidth();
                child = child.getNext();
                if (child == null)
                    break;
                nodeTop += GAP_BETWEEN_BLOCKS;
            }
            nodeRenderInfo.setRenderHeight(nodeTop - nodeRenderInfo.getTopY());
            nodeRenderInfo.setRenderWidth(renderWidth);
        }
        // Otherwise if it is an instruction block then the render height is the list of instruction lines
        else if (blockRenderInfo != null)
        {
            // A leaf uses the size computed once for its block in getBlockRenderInfo, so every
            // occurrence of that block has the same size.
            int renderHeight = blockRenderInfo.getHeight();
            nodeRenderInfo.setRenderHeight(renderHeight);
            top += renderHeight;
            nodeRenderInfo.setRenderWidth(blockRenderInfo.getWidth());
        }
    }

//------------------------------------------------------------------------------
    protected void buildRenderTree()
    {
        // The map is rebuilt here, so ids and cached sizes start fresh on every build.
        renderTree = new Tree<NodeRenderInfo>(new NodeRenderInfo(null, 0, 1));
        blockRenderInfoMap = new HashMap<Block, BlockRenderInfo>();
        NodeLinkedList.Node<Block> n = seq.getList().getHead();
        Node<NodeRenderInfo> root = renderTree.getRootNode();
        while (n != null)
        {
            // Each top-level block starts with a repeat count of 1.
            buildRenderTree(n.value, root, 1);
            n = n.getNext();
        }
        // Coloring runs only after the whole tree exists, because colorTopLevelNode scans a node's
        // descendants for colors already in use.
        colorRenderTree();
    }

//------------------------------------------------------------------------------
    protected void buildRenderTree(Block block,
                                   Node<NodeRenderInfo> root,
                                   int repeatCount)
    {
        Node<NodeRenderInfo> newRoot;
        Block children[];
        NodeRenderInfo nodeRenderInfo;
        NodeRenderInfo childRenderInfo;
        NodeLinkedList childNodes;

        // A RepeatBlock gets no node of its own; see the else branch.
        if (!(block instanceof RepeatBlock))
        {
            BlockRenderInfo blockRenderInfo = getBlockRenderInfo(block);
            // Blocks without render info are skipped together with everything beneath them. This
            // covers empty instruction ranges, addresses that cannot be disassembled, and block
            // types getBlockRenderInfo does not handle.
            if (blockRenderInfo != null)
            {
                nodeRenderInfo = new NodeRenderInfo(
                        blockRenderInfo,
                        root.value.getDepth() + 1,
                        repeatCount);
                if (nodeRenderInfo.getDepth() > maxDepth)
                    maxDepth = nodeRenderInfo.getDepth();
                // The new node is appended, so it becomes the parent's tail; the flattening below
                // relies on that.
                newRoot = root.addChild(nodeRenderInfo);
                if (block instanceof SequenceBlock)
                {
                    children = ((SequenceBlock)block).getBlocks();
                    for (int child = 0; child < children.length; ++child)
                        buildRenderTree(children[child], newRoot, 1);
                    childNodes = newRoot.getChildList();
                    // A sequence block with zero or one child is not kept as a level: its node,
                    // just added as the parent's tail, is removed and the single child is rebuilt
                    // straight under the parent with that child's repeat count times this block's.
                    // With no children it simply disappears.
                    if (childNodes.size() <= 1)
                    {
                        root.getChildList().removeTail();
                        NodeLinkedList.Node<Node<NodeRenderInfo>> hd =
                                childNodes.getHead();
                        if (hd != null)
                        {
                            childRenderInfo = hd.value.value;
                            // The child node holds the block beneath any RepeatBlock, so only the
                            // product carries the repeat. For example, a block repeated 3 times
                            // inside a sequence with count 2 is rebuilt directly under the parent
                            // with count 6, and its subtree is built again.
                            block = childRenderInfo.getBlockRenderInfo()
                                    .getBlock();
                            buildRenderTree(
                                    block, root, repeatCount * childRenderInfo.getRepeatCount());
                        }
                    }
                }
            }
        }
        else
        {
            // The inner block is built under the same parent, with the RepeatBlock's own count as
            // its repeat count.
            RepeatBlock repeatBlock = (RepeatBlock)block;
            buildRenderTree(
                    repeatBlock.getBlock(),
                    root,
                    repeatBlock.getRepeatCount());
        }
    }

//------------------------------------------------------------------------------
    protected void colorRenderTree()
    {
        // Only top-level nodes whose block is an instruction or instruction group are colored,
        // each with its whole subtree. Other top-level nodes, such as markers, keep a null color.
        Color[] colorsToUse = BlockColors.BLOCK_COLORS;
        // For all top level nodes
        NodeLinkedList childNodes;
        Block topLevelBlock;
        childNodes = renderTree.getRootNode().getChildList();
        if (childNodes != null)
        {
            NodeLinkedList.Node<Node<NodeRenderInfo>> child;
            NodeRenderInfo nri;
            BlockType blockType;
            Set<Color> reservedColors;
            child = childNodes.getHead();
            // The palette index carries over from one top-level node to the next, so successive
            // subtrees continue through the palette instead of restarting at 0.
            int colorStartIndex = 0;
            // Gathers the colors of top-level blocks that were already colored when reached.
            reservedColors = new HashSet<Color>();
            while (child != null)
            {
                nri = child.value.value;
                // Never null here, because buildRenderTree only adds nodes that have a
                // BlockRenderInfo.
                topLevelBlock = nri.getBlockRenderInfo().getBlock();
                blockType = topLevelBlock.getType();
                if (blockType == BlockType.INSTRUCTION ||
                        blockType == BlockType.INSTRUCTION_GROUP)
                    colorStartIndex = colorTopLevelNode(
                            child.value,
                            colorsToUse,
                            colorStartIndex,
                            reservedColors);
                child = child.getNext();
            }
        }
    }

//------------------------------------------------------------------------------
    protected int colorTopLevelNode(Node<NodeRenderInfo> node,
                                    final Color[] colorsToUse,
                                    int colorStartIndex,
                                    final Set<Color> doNotUseColors)
    {
        // A top-level block that already has a color was colored as part of an earlier subtree.
        // Its color is recorded and the index returned unchanged, and its subtree is not visited
        // again.
        BlockRenderInfo blockRenderInfo = node.value.getBlockRenderInfo();
        if (blockRenderInfo.getColor() == null)
        {
            // First pass over the subtree. It collects colors already given to shared blocks in
            // earlier subtrees, so new colors in this subtree differ from them.
            final HashSet<Color> doNotUseTheseColors = new HashSet<Color>();
            node.depthTraversal(
                    new Tree.Visitor<NodeRenderInfo>()
                    {
                        public void visit(Node<NodeRenderInfo> node)
                        {
                            BlockRenderInfo blockRenderInfo = node.value.getBlockRenderInfo();
                            if (blockRenderInfo.getColor() != null)
                                doNotUseTheseColors.add(blockRenderInfo.getColor());
                        }
                    });
            // Second pass: color every uncolored node and return the palette index for the next
            // top-level node.
            ColorNodeVisitor visitor = new ColorNodeVisitor(colorsToUse,
                                                            colorStartIndex,
                                                            doNotUseTheseColors);
            node.depthTraversal(visitor);
            return visitor.getColorStartIndex();
        }
        else
        {
            doNotUseColors.add(blockRenderInfo.getColor());
            return colorStartIndex;
        }
    }

//------------------------------------------------------------------------------
    protected int colorBlock(BlockRenderInfo blockRenderInfo,
                             Color[] colorsToUse,
                             int colorStartIndex,
                             Set<Color> doNotUseTheseColors)
    {
        // Only blocks referenced more than once get a palette color, so repeated code stands out.
        // Every other block is white and leaves the index unchanged.
        if (blockRenderInfo.getBlock().getRefCount() > 1)
        {
            // Checking for a free color first is what lets the search loop below end.
            if (hasFreeColor(colorsToUse, doNotUseTheseColors))
            {
                // The search starts at the given index and wraps around. For example, starting at
                // 178 of 180 with 178 and 179 excluded, it returns 0. A start of -1 means the
                // palette ran out earlier, so it begins at 0.
                int colorIndex = (colorStartIndex < 0) ? 0 : colorStartIndex;
                while (doNotUseTheseColors.contains(colorsToUse[colorIndex]))
                {
                    ++colorIndex;
                    if (colorIndex == colorsToUse.length)
                        colorIndex = 0;
                }
                blockRenderInfo.setColor(colorsToUse[colorIndex]);
                // Returns the index it used, not the next one; ColorNodeVisitor advances past it.
                return colorIndex;
            }
            else
            {
                blockRenderInfo.setColor(Color.WHITE);
                // With every palette color excluded the block falls back to white, and -1 tells
                // the caller no palette slot was taken.
                return -1;
            }
        }
        else
        {
            blockRenderInfo.setColor(Color.WHITE);
            return colorStartIndex;
        }
    }

//------------------------------------------------------------------------------
    private static boolean hasFreeColor(Color[] colors, Set<Color> excluded)
    {
        // True as soon as one palette color is not excluded; an empty palette gives false.
        for (Color c : colors)
            if (!excluded.contains(c))
                return true;
        return false;
    }

//------------------------------------------------------------------------------
    protected BlockRenderInfo getBlockRenderInfo(Block block)
    {
        // Created on first request and cached. A null result for an instruction block is returned
        // without caching, so it is worked out again on the next lookup.
        BlockRenderInfo blockRenderInfo = blockRenderInfoMap.get(block);
        if (blockRenderInfo == null)
        {
            if (block instanceof InstructionBlock)
            {
                InstructionBlock ib = (InstructionBlock)block;
                // An instruction block whose start equals its end has nothing to show, so it gets
                // no info.
                if (ib.getStartAddress().equals(ib.getEndAddress()))
                    return null;
                Instruction[] instructions = null;
                // DebuggerException causes a retry every TIME_BETWEEN_QUERY_ATTEMPTS ms, with no
                // limit. Address exceptions give up with null instead.
                while (instructions == null)
                {
                    try
                    {
                        instructions =
                                debugger.getDisassembler().disassemble(
                                        ib.getStartAddress(),
                                        ib.getEndAddress());
                    }
                    catch (DebuggerException e)
                    {
                        try
                        {
                            Thread.sleep(TIME_BETWEEN_QUERY_ATTEMPTS);
                        }
                        catch (InterruptedException e1) { }
                    }
                    catch (InstructionAddressException e)
                    {
                        return null;
                    }
                    catch (MemoryAddressException e)
                    {
                        return null;
                    }
                }
                // A character-count context measures each rendered line's length in characters
                // rather than drawing it.
                LineRendererContext lrContext = new CharacterCountRenderingContext();
                lrContext.setParameterValue(
                        InstructionLineRenderer.PARAMETER_TAB_SIZE,
                        debugger.getArchitecture().getUserInterface().getTabSize());
                LineRenderer lineRenderer = Globals.gArch.getUserInterface()
                        .getInstructionDisplayManager()
                        .getLineRenderer(InstructionDisplayManager.LINE_TYPE_INSTRUCTION);

                int maxLineLength = 0;
                int lineLength;
                for (int ins = 0; ins < instructions.length; ++ins)
                {
                    // Resetting before each instruction makes the position that single line's
                    // length.
                    lrContext.reset();
                    lineRenderer.render(lrContext, instructions[ins]);
                    lineLength = lrContext.getPosition() * charWidth;
                    if (lineLength > maxLineLength)
                        maxLineLength = lineLength;
                }
                // Width is the longest line plus an address column. For example, a 30-character
                // longest line at charWidth 8 gives 240 pixels, plus 8 pixels for each column
                // character. The column holds twice getMemoryAddressSize() digits, the hex prefix
                // and GAP_AFTER_ADDRESS_COL.
                int renderWidth = maxLineLength + (
                        (Globals.gArch.getMemoryAddressSize() * 2) +
                                NumberFormat.UNSIGNED_HEXADECIMAL.getPrefix().length() + TraceRenderPanel.GAP_AFTER_ADDRESS_COL) *
                        charWidth;
                // One line per instruction, plus one more when a symbol sits at the start address.
                // For example, 5 instructions at charHeight 14 with a symbol give 84.
                int renderHeight = instructions.length * charHeight;
                if (debugger.getSymbols().lookupSymbol(ib.getStartAddress()) != null)
                    renderHeight += charHeight;
                blockRenderInfo = new BlockRenderInfo(
                        block,
                        convertToIdString(idStringsAssigned++),
                        renderHeight,
                        renderWidth,
                        instructions);
            }
            else if (block instanceof BlockGroup)
            {
                // A group's size is zero here, because layout sizes it from its children.
                blockRenderInfo = new BlockRenderInfo(
                        block,
                        convertToIdString(idStringsAssigned++),
                        0,
                        0,
                        null);
            }
            else if (block instanceof MarkerBlock)
            {
                // A marker is one line high and 20 characters wide, with an empty id, and it does
                // not use the id counter.
                blockRenderInfo = new BlockRenderInfo(
                        block,
                        "",
                        charHeight,
                        20 * charWidth,
                        null);
            }
            blockRenderInfoMap.put(block, blockRenderInfo);
        }
        return blockRenderInfo;
    }

//------------------------------------------------------------------------------
    // Covert an integer to a string where:
    //   0  ->  'A'
    //   1  ->  'B'    ...
    //   25 ->  'Z'
    //   26 -> 'AA'    ...
    //   moves up like this to...
    //   701 -> 'ZZ'
    //   702 -> 'AAA'... continues this way infinitely.  The number of characters
    // in the string denotes where the value 'index' sits within these digits.
    protected String convertToIdString(int index)
    {
        // This is base 26 with no zero digit. For example, 27 gives 'B' (27 % 26 = 1), then index
        // 27 / 26 - 1 = 0 gives 'A', so the result is "AB". A negative index gives an empty
        // string.
        StringBuilder builder = new StringBuilder();
        while (index >= 0)
        {
            builder.insert(0, (char)('A' + index % 26));
            index = index / 26 - 1;
        }
        return builder.toString();
    }

//------------------------------------------------------------------------------
    protected class ColorNodeVisitor implements Tree.Visitor<NodeRenderInfo>
    {
        protected final Color[] colors;
        protected int colorStartIndex;
        /**
         * The same set colorTopLevelNode filled, so colors chosen here also become off-limits for
         * the rest of this subtree.
         */
        protected final Set<Color> doNotUseColors;

        public ColorNodeVisitor(
                Color[] colorsToUse,
                int colorStartIndex,
                Set<Color> doNotUseColors)
        {
            this.colors = colorsToUse;
            this.colorStartIndex = colorStartIndex;
            this.doNotUseColors = doNotUseColors;
        }

        public void visit(Node<NodeRenderInfo> node)
        {
            BlockRenderInfo blockRenderInfo = node.value.getBlockRenderInfo();
            // Nodes whose block was already colored keep that color, which is what makes every
            // occurrence of a block match.
            if (blockRenderInfo.getColor() == null)
            {
                colorStartIndex = colorBlock(blockRenderInfo,
                                             colors,
                                             colorStartIndex,
                                             doNotUseColors);
                // After a shared block takes palette slot k, that color is excluded and the search
                // moves on to k + 1, wrapping at the end. After -1 (palette exhausted) nothing is
                // added, and the next shared block starts again at 0.
                if (colorStartIndex >= 0 && blockRenderInfo.getBlock().getRefCount() > 1)
                {
                    doNotUseColors.add(colors[colorStartIndex]);
                    // Adjust the start of the color index
                    ++colorStartIndex;
                    if (colorStartIndex == colors.length)
                        colorStartIndex = 0;
                }
            }
        }

        public int getColorStartIndex()
        {
            return colorStartIndex;
        }
    }

//------------------------------------------------------------------------------
    public static class NodeRenderInfo
    {
        // What this node renders
        protected final BlockRenderInfo blockRenderInfo;
        // The depth of the node in the render tree
        protected final int depth;
        // How many times to show this node recurring
        protected final int repeatCount;
        // The top Y position of the render area for this node
        protected int topY;
        // The height to render in pixels
        protected int renderHeight;
        // The width to render in pixels
        protected int renderWidth;

        // If true, this is drawn collapsed (not showing children)
        protected boolean collapsed;

//------------------------------------------------------------------------------
        public NodeRenderInfo(BlockRenderInfo blocksRenderInfo, int depth, int repeatCount)
        {
            this.blockRenderInfo = blocksRenderInfo;
            this.depth = depth;
            // -1 marks position and size as not yet laid out until calculateRenderDimensions runs.
            renderHeight = -1;
            renderWidth = -1;
            topY = -1;
            collapsed = false;
            this.repeatCount = repeatCount;
        }

//------------------------------------------------------------------------------
        public BlockRenderInfo getBlockRenderInfo()
        {
            return blockRenderInfo;
        }

//------------------------------------------------------------------------------
        public int getDepth()
        {
            return depth;
        }

//------------------------------------------------------------------------------
        public int getRepeatCount()
        {
            return repeatCount;
        }

//------------------------------------------------------------------------------
        public int getRenderHeight()
        {
            return renderHeight;
        }

//------------------------------------------------------------------------------
        public void setRenderHeight(int renderHeight)
        {
            this.renderHeight = renderHeight;
        }

//------------------------------------------------------------------------------
        public int getRenderWidth()
        {
            return renderWidth;
        }

//------------------------------------------------------------------------------
        public void setRenderWidth(int renderWidth)
        {
            this.renderWidth = renderWidth;
        }

//------------------------------------------------------------------------------
        public int getTopY()
        {
            return topY;
        }

//------------------------------------------------------------------------------
        public void setTopY(int topY)
        {
            this.topY = topY;
        }

//------------------------------------------------------------------------------
        public boolean isCollapsed()
        {
            return collapsed;
        }

//------------------------------------------------------------------------------
        public void setCollapsed(boolean collapsed)
        {
            // Takes effect the next time calculateRenderDimensions runs.
            this.collapsed = collapsed;
        }

//------------------------------------------------------------------------------
        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            builder.append("blockRenderInfo={");
            builder.append((blockRenderInfo != null) ?
                           blockRenderInfo.toString() :
                           null);
            builder.append("},topY=");
            builder.append(topY);
            builder.append(",renderHeight=");
            builder.append(renderHeight);
            builder.append(",renderWidth=");
            builder.append(renderWidth);
            builder.append(",collapsed=");
            builder.append(collapsed);
            builder.append(",repeatCount=");
            builder.append(repeatCount);
            return builder.toString();
        }
    }
}
