package monitor.architecture.generic.ui.memory;

import java.math.BigInteger;

/** Represents an object that can display a specified memory contents. */
public interface MemoryDisplay
{
	/**
	 * Display the memory view starting with the specified address.
	 * @param address the address to display
	 */
	void displayAddress(BigInteger address);
}
