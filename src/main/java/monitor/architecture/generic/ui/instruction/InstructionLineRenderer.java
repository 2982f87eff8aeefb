/*
 * Base for instruction line renderers; names the context parameter key holding the tab size.
 */
package monitor.architecture.generic.ui.instruction;

import monitor.architecture.generic.debugger.instruction.Instruction;

public abstract class InstructionLineRenderer implements LineRenderer<Instruction>
{

	public static final String PARAMETER_TAB_SIZE = "tab size";

}
