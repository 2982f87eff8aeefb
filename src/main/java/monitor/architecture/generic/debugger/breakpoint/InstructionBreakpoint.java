package monitor.architecture.generic.debugger.breakpoint;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.instruction.Instruction;

/**
 * InstructionBreakpoint is an instruction breakpoint which is triggered when the corresponding instruction is to be executed.
 */
public class InstructionBreakpoint extends Breakpoint
{
    protected Instruction instr;
    
    /**
     * Initializes an instruction breakpoint.
     * @param breakpoints Breakpoints.
     * @param address Instruction address associated with an breakpoint.
     * @param instr Instruction associated with an breakpoint.
     * @throws BreakpointAddressException Thrown if the address is not a valid instruction address.
     */
    public InstructionBreakpoint(Breakpoints breakpoints, BigInteger address, Instruction instr) throws BreakpointAddressException
    {
        super(breakpoints, address);
        
        // Requires the address to be a multiple of the instruction size, which works only when
        // that size is a power of two; with size 4, address 0x1006 masks to 2 and is rejected.
        if (!address.and(BigInteger.valueOf(breakpoints.getDebugger().getArchitecture().getInstructionSize() - 1)).equals(BigInteger.ZERO))
            throw new BreakpointAddressException();
        
        this.instr = instr;
    } 
    
    /**
     * Returns the instruction associated with the breakpoint.
     * @return Instruction.
     */
    public Instruction getInstruction()
    {
        return instr;
    }
    
    /**
     * Returns the type of the breakpoint.
     * @return Breakpoint type.
     */
    @Override
    public int getType()
    {
        return BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT;
    }  

    /**
     * Tests whether the breakpoint is hit or not.
     * @param d Debugger.
     * @return {@code true} if the breakpoint is hit; {@code false} otherwise.
     */
    @Override
    protected boolean internalTest(Debugger d)
    {    
        Registers registers = d.getRegisters();                       
        // Hits when the program counter holds exactly this address, so an address inside an
        // instruction never matches.
        return (registers.getValue(registers.getProgramCounter()).equals(address)); 
    }
}
