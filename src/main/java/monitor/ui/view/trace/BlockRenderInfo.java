/*
 * Holds what is drawn for one trace block: the block itself, its id string, its height and width
 * in pixels, its instructions, and a colour. Every field but the colour is final and set once by
 * the constructor, and the getters hand the values back as they are, so callers of getInstructions
 * share the same array. The colour is the only state that changes after construction, through
 * setColor. toString joins id, size and colour into one line.
 */
package monitor.ui.view.trace;

import java.awt.Color;

import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.debugger.trace.Block;

//------------------------------------------------------------------------------
class BlockRenderInfo
{
    /**
     * What is drawn for one trace block wherever it occurs: its id string, its size in pixels,
     * its colour (null until coloured) and, for an instruction block, its instructions.
     */
    protected final Block block;
    protected final String id;
    protected final int height;
    protected final int width;
    protected final Instruction[] instructions;
    /**
     * The only mutable field, so code reading the colour must allow for null on a block that
     * setColor has not yet reached.
     */
    protected Color color;

//------------------------------------------------------------------------------
    public BlockRenderInfo(Block block,
                           String id,
                           int height,
                           int width,
                           Instruction[] instructions)
    {
        this.block = block;
        this.id = id;
        this.height = height;
        this.width = width;
        this.instructions = instructions;
        // Spelled out to mark that a new block starts uncoloured; StringBuilder.append then prints
        // it as "null" in toString.
        color = null;
    }

//------------------------------------------------------------------------------
    public Block getBlock()
    {
        return block;
    }

//------------------------------------------------------------------------------
    public String getId()
    {
        return id;
    }

//------------------------------------------------------------------------------
    public int getHeight()
    {
        return height;
    }

//------------------------------------------------------------------------------
    public int getWidth()
    {
        return width;
    }

//------------------------------------------------------------------------------
    public Instruction[] getInstructions()
    {
        // The stored array itself, not a copy, so changes made through it show in every holder of
        // this object.
        return instructions;
    }

//------------------------------------------------------------------------------
    public Color getColor()
    {
        return color;
    }

//------------------------------------------------------------------------------
    public void setColor(Color color)
    {
        this.color = color;
    }

//------------------------------------------------------------------------------
    @Override
    public String toString()
    {
        // Leaves out the block and the instructions, e.g. "id=b1,height=40,width=120,color=null"
        // for an uncoloured block.
        StringBuilder builder = new StringBuilder();
        builder.append("id=");
        builder.append(id);
        builder.append(",height=");
        builder.append(height);
        builder.append(",width=");
        builder.append(width);
        builder.append(",color=");
        builder.append(color);
        return builder.toString();
    }
}
