/*
 * Maps code addresses to the source text lines for that address; the subclass's importSourceCode
 * fills the map.
 */
package monitor.architecture.generic.debugger;

public abstract class SourceCode {
	
	///////////////////////////////////////////////////////////////////////////
    // Instance data.
    ///////////////////////////////////////////////////////////////////////////
    
    protected Debugger debugger;
    
    /**
     * Keys are matched by BigInteger equality, so a lookup needs the same numeric address, not the
     * same object.
     */
    protected java.util.Map<java.math.BigInteger, String[]> sourceCodeMap;
    
    ///////////////////////////////////////////////////////////////////////////
    // Construction.
    ///////////////////////////////////////////////////////////////////////////
    
    public SourceCode(Debugger debugger) {
        this.debugger = debugger;
        sourceCodeMap = new java.util.HashMap<java.math.BigInteger, String[]>();
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Attributes.
    ///////////////////////////////////////////////////////////////////////////
    
    public Debugger getDebugger() {
    	return debugger;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Source code.
    ///////////////////////////////////////////////////////////////////////////
    
    public abstract boolean importSourceCode();
    
    public String[] getSourceCodeLines(java.math.BigInteger address) {
        // Returns null for an address with no entry. Otherwise it returns the stored array itself,
        // so changes to it change the map's contents.
        return sourceCodeMap.get(address);
    }
}
