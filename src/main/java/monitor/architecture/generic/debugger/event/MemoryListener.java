package monitor.architecture.generic.debugger.event;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.memory.Memory;

/**
 * MemoryListener defines memory listener interface.
 */
public interface MemoryListener
{    
    /**
     * Called when memory values have changed.
     * @param memory Memory.
     * @param fromAddress First address of the range that has changed.
     * @param toAddress Address just past the range that has changed.
     */
    public void onMemoryValueChanged(Memory memory, BigInteger fromAddress, BigInteger toAddress);
}
