/*
 * Looks up symbol names by address and addresses by symbol name, using two hash maps that a
 * subclass fills in importSymbols. Either lookup returns null when no entry exists.
 */
package monitor.architecture.generic.debugger;

public abstract class Symbols {
	
	///////////////////////////////////////////////////////////////////////////
    // Instance data.
    ///////////////////////////////////////////////////////////////////////////
    
    protected Debugger debugger;
    
    /**
     * Filled separately from symToAddrMap; a lookup in one direction never consults the other.
     * Each map holds at most one entry per key, so a repeated key keeps only the last value
     * stored.
     */
    protected java.util.Map<java.math.BigInteger, String> addrToSymMap;
    protected java.util.Map<String, java.math.BigInteger> symToAddrMap;
    
    ///////////////////////////////////////////////////////////////////////////
    // Construction.
    ///////////////////////////////////////////////////////////////////////////
    
    public Symbols(Debugger debugger) {
        this.debugger = debugger;
        addrToSymMap = new java.util.HashMap<java.math.BigInteger, String>();
        symToAddrMap = new java.util.HashMap<String, java.math.BigInteger>();
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Symbols.
    ///////////////////////////////////////////////////////////////////////////

    public abstract boolean importSymbols();
    
    public Debugger getDebugger() {
    	return debugger;
    }

    public String lookupSymbol(java.math.BigInteger address) {
        return addrToSymMap.get(address);
    }

    public java.math.BigInteger lookupAddress(String symbol) {
        return symToAddrMap.get(symbol);
    }
}
