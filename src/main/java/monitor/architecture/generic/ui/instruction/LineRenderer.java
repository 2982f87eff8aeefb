package monitor.architecture.generic.ui.instruction;

/**
 * An interface for an object that knows how to render an instruction line
 * type.
 */
public interface LineRenderer<L>
{

	/**
	 * Renders a line of type <i>L</i> where <i>L</i> may be an Instruction, a
	 * Label, or some other display string object depending on the architecture.
	 *
	 * @param c the context for the current line, which stores all information
	 *        relevant to rendering the line, such as the current column
	 *        position and the rendering object
	 * @param line the line to render
	 */
	void render(LineRendererContext c, L line);

}
