package monitor.architecture.generic.ui.instruction;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

public abstract class LineRendererContext
{

	//
	// Private instance variables
	//
	private Map<Object, Object> paramMap;


	public abstract InstructionDisplay getInstructionDisplay();
	public abstract void setColor(Color color);
	public abstract void setFontStyle(int style);
	public abstract int getPosition();
	/**
	 * The parameter map is private to this class, so a subclass's reset() leaves stored parameters
	 * in place.
	 */
	public abstract void reset();


	public Object getParameterValue(Object key)
	{
		// The map is created on the first set, so a lookup before that returns null, just as for
		// an absent key.
		return paramMap != null ? paramMap.get(key) : null;
	}


	public void setParameterValue(Object key, Object value)
	{
		// Keys are compared with equals() and hashCode(), and a null key is accepted.
		if (paramMap == null) paramMap = new HashMap<Object, Object>();
		paramMap.put(key, value);
	}


	public abstract void renderText(String text);
	public abstract void skipCharacters(int count);


	/**
	 * Adds a hoverable for a range of character positions in the current
	 * context.  If the current context doesn't support hoverables, then calling
	 * this function throws an UnsupportedOperationException.
	 *
	 * @param left the position starting from zero where the hoverable starts
	 * @param right one more than the position of the last column covered by the
	 *        hoverable
	 * @throws UnsupportedOperationException if the context doesn't support
	 *         hoverables
	 */
	public abstract void addHoverable(int left, int right, Hoverable hoverable);


	/**
	 * Indicates whether hoverables are currently supported.
	 *
	 * @return true if starting at the current location, rendering text will
	 *         produce a position where the mouse location will be checked
	 *         against hoverable locations to display a hoverable's tooltip
	 *         text
	 */
	public abstract boolean hasHoverableSupport();

}
