/*
 * Tracks the column a line renderer would reach without drawing anything: renderText and
 * skipCharacters advance the count exactly as in the drawing context, while colour and style calls
 * are ignored.
 */
package monitor.architecture.generic.ui.instruction;

import java.awt.Color;

public class CharacterCountRenderingContext extends LineRendererContext
{

	protected int pos = 0;


	@Override
	public InstructionDisplay getInstructionDisplay()
	{
		// Returns null, as this context has no display attached.
		return null;
	}


	@Override
	public void setColor(Color color)
	{
		// Do nothing
	}


	@Override
	public void setFontStyle(int style)
	{
		// Do nothing
	}


	@Override
	public int getPosition()
	{
		return pos;
	}


	@Override
	public void renderText(String text)
	{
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
	}

}
