package monitor.architecture.generic.debugger.event;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.memory.Memory;

/**
 * MemoryListener defines memory listener interface.
 */
public interface MemoryListener
{    
    /**
     * Called when a memory value has changed.
     * @param memory Memory.
     * @param address Memory address of the memory value that has changed.
     * @param newValue New memory value.
     */
    public void onMemoryValueChanged(Memory memory, BigInteger address, BigInteger newValue);
}
