package monitor.architecture.generic.debugger.event;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Registers;

/**
 * RegisterListener defines register listener interface.
 */
public interface RegisterListener
{    
    /**
     * Called when a register value has changed.
     * @param registers Registers.
     * @param regId Identifier of the register that has changed.
     * @param oldValue Previous register value.
     * @param newValue New register value.
     */
    public void onRegisterValueChanged(Registers registers, int regId, BigInteger oldValue, BigInteger newValue);
}
