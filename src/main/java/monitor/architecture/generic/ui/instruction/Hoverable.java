package monitor.architecture.generic.ui.instruction;

/**
 * An object that returns tooltip text to be displayed when the mouse hovers
 * over the specified text.  Derived classes supply the text by overriding the
 * getToolTipText() function.
 */
public abstract class Hoverable
{

	//
	// Protected Instance Variables
	//
	protected int left, right;


	//
	// Public Enumerated Types
	//
	public static enum SpanTestResult { IN, LEFT, RIGHT };


	/**
	 * Determines if <i>pos</i> is located inside or to the left or right of
	 * the span defined by this object.
	 *
	 * @param pos the position to test
	 * @return IN if <i>pos</i> is at least left and less than right, LEFT if
	 *         <i>pos</i> is to the left of the span, or RIGHT if <i>pos</i> is
	 *         to the right of the span
	 */
	public SpanTestResult testInSpan(int pos)
	{
		// The span is half-open. With left 3 and right 7, positions 3 to 6 are IN and 7 is RIGHT;
		// when left equals right, nothing is IN.
		if (pos < left) return SpanTestResult.LEFT;
		else if (pos < right) return SpanTestResult.IN;
		else return SpanTestResult.RIGHT;
	}


	/**
	 * Returns the Hoverable's tooltip text.  This function is meant to be
	 * overridden.
	 *
	 * @return the tooltip text to display when the mouse hovers over the text
	 *         associated with this Hoverable or null to prevent a tooltip from
	 *         being displayed
	 */
	public String getToolTipText()
	{
		return null;
	}


	/**
	 * Sets the bounds for the Hoverable object.
	 *
	 * @param left the starting column position of the hoverable
	 * @param right one more than the last column position of the hoverable
	 */
	public void setBounds(int left, int right)
	{
		// The bounds are not checked. If right is at or below left, the span never reports IN.
		this.left = left;
		this.right = right;
	}

}
