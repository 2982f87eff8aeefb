package monitor.architecture.generic.ui.instruction;

import monitor.architecture.generic.debugger.instruction.Instruction;

/**
 * Contains line renderers for each of the line types in the instruction lines
 * returned by the instruction stream.  New line types should have a line type
 * constant defined pointing to a unique value and a LineRenderer decoder
 * instance should be created for it in the constructor.  Line types defined in
 * base classes should start at zero, and those defined in derived classes
 * should start at the highest allowable line type number defined in their
 * direct ancestral lineage.
 */
public abstract class InstructionDisplayManager
{

	//
	// Protected instance variables
	//
	protected LineRenderer<String> labelLineRenderer;
	protected LineRenderer<String> sourceCodeLineRenderer;
	protected LineRenderer<? extends Instruction> instructionLineRenderer;


	//
	// Public constants
	//
	public static final int LINE_TYPE_LABEL = 0;
	public static final int LINE_TYPE_SOURCE_CODE = 1;
	public static final int LINE_TYPE_INSTRUCTION = 2;


	/**
	 * The factory methods run from this constructor, so an override runs before the subclass's own
	 * fields are set and must not depend on them.
	 */
	public InstructionDisplayManager()
	{
		this.labelLineRenderer = createLabelLineRenderer();
		this.sourceCodeLineRenderer = createSourceCodeLineRenderer();
		this.instructionLineRenderer = createInstructionLineRenderer();
	}


	public LineRenderer<?> getLineRenderer(int lineType)
	{
		switch (lineType) {
		case LINE_TYPE_LABEL:			return labelLineRenderer;
		case LINE_TYPE_SOURCE_CODE:		return sourceCodeLineRenderer;
		case LINE_TYPE_INSTRUCTION:		return instructionLineRenderer;
		// Unknown line types return null, including types a derived class adds without overriding
		// this method.
		default: return null;
		}
	}


	protected LineRenderer<String> createLabelLineRenderer()
	{
		return new LabelLineRenderer();
	}


	protected LineRenderer<String> createSourceCodeLineRenderer()
	{
		return new SourceCodeLineRenderer();
	}


	protected abstract LineRenderer<? extends Instruction> createInstructionLineRenderer();

}
