/*
 * Draws instruction text into a Graphics object on a fixed character grid, where each column is as
 * wide as a space in the plain form of its font. Renderers set colour and style, then renderText
 * and skipCharacters advance the column; reset returns to column zero and the plain font.
 */
package monitor.architecture.generic.ui.instruction;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import monitor.Globals;

public class BasicLineRendererContext extends LineRendererContext
{

	//
	// Protected instance variables
	//
	protected final Graphics g;
	protected final Font baseFont;
	protected int pos;


	//
	// Public instance variables
	//
	public final int charWidth;
	public final int charAscent;
	public final int charHeight;


	public BasicLineRendererContext(Component component, Graphics g)
	{
		super();
		this.g = g;
		// Styles are always derived from this plain font, so each setFontStyle call replaces the
		// previous style rather than adding to it.
		this.baseFont = g.getFont().deriveFont(Font.PLAIN);
		this.pos = 0;
		g.setFont(baseFont);
		FontMetrics fm = component.getFontMetrics(baseFont);
		charWidth = fm.charWidth(' ');
		charAscent = fm.getMaxAscent();
		charHeight = fm.getHeight();
	}


	@Override
	public InstructionDisplay getInstructionDisplay()
	{
		return Globals.gArch.getUserInterface().getInstructionDisplay();
	}


	@Override
	public void setColor(Color color)
	{
		g.setColor(color);
	}


	@Override
	public void setFontStyle(int style)
	{
		g.setFont(baseFont.deriveFont(style));
	}


	@Override
	public int getPosition()
	{
		return pos;
	}


	@Override
	public void renderText(String text)
	{
		// Column 5 with a 7-pixel space draws at x=35, with the baseline at the font's maximum
		// ascent.
		g.drawString(text, pos*charWidth, charAscent);
		pos += text.length();
	}


	@Override
	public void skipCharacters(int count)
	{
		pos += count;
	}


	@Override
	public void addHoverable(int left, int right, Hoverable hoverable)
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public boolean hasHoverableSupport()
	{
		return false;
	}


	@Override
	public void reset()
	{
		pos = 0;
		g.setFont(baseFont);
	}

}
