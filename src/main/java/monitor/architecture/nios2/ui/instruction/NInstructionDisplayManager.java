/*
 * Plugs the Nios II line renderer into the generic instruction display, so that
 * NInstructionLineRenderer draws each instruction line.
 */
package monitor.architecture.nios2.ui.instruction;

import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;
import monitor.architecture.generic.ui.instruction.LineRenderer;

public class NInstructionDisplayManager extends InstructionDisplayManager {

	@Override
	protected LineRenderer<? extends Instruction> createInstructionLineRenderer() {
		return new NInstructionLineRenderer();
	}
}
