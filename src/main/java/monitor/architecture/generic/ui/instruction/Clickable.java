package monitor.architecture.generic.ui.instruction;

/**
 * A Hoverable that can be clicked on and launches an action via the clicked()
 * function.
 *
 * @see Hoverable
 */
public abstract class Clickable extends Hoverable
{

	/**
	 * To be implemented as needed for the on-click event handler.
	 */
	public abstract void clicked();

}
