package monitor.architecture.generic.debugger.gdb;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.Registers;

/**
 * Register set whose full refresh goes through the owning GDB debugger's "g" read.
 */
public abstract class GDBRegisters extends Registers
{
  private GDBDebugger debugger;  // reference to the GDB debugger instance

  public GDBRegisters(GDBDebugger debugger, int registerCount)
  {
    super(debugger, registerCount);

    // set the GDB debugger reference
    this.debugger = debugger;
  }

  @Override
  public void refreshAllValues() throws DebuggerException
  {
    // update the register values received from GDB
    updateAllValues(debugger.readAllRegisterValues());
  }

  /**
   * Writes positions 0 to values.length-1, including any null entries left by a stop reply.
   */
  public void updateAllValues(BigInteger[] values)
  {
    // update register values
    for (int i = 0; i < values.length; i++)
    {
      setValueInternal(i, values[i]);
    }
  }
}
