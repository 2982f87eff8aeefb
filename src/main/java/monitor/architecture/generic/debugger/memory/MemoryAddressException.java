/*
 * Checked exception for an address or span the memory cache rejects.
 */
package monitor.architecture.generic.debugger.memory;

public class MemoryAddressException extends Exception {
	public MemoryAddressException() {
		super();
	}
	
	public MemoryAddressException(String msg) {
		super(msg);
	}
}
