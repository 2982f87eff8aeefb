/*
 * Caches target memory read through a Debugger in word-sized units held by a MemoryCollection, and
 * writes values back through the debugger. Reads first widen the request to whole blocks and fetch
 * any block the collection reports as unmapped, then extract the requested bytes from cached
 * words. Writes go to the debugger in chunks of at most one block, then the touched words are
 * flagged for requery, passed back through the fetch path, and reported to registered
 * MemoryListeners by reflection. The word size is taken from the debugger's architecture at
 * construction, so the debugger must already report one.
 */
package monitor.architecture.generic.debugger.memory;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import monitor.architecture.Endianess;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.event.MemoryListener;
import monitor.ui.EventListenerList;

public class Memory {
	public static interface DiffIterator {
		public void reset();
		public void reset(BigInteger fromAddress, BigInteger toAddress)
			throws MemoryAddressException;
		public boolean hasNext();
		public boolean nextDiff();
		public void advance(int bytes);
	}
	
	public static interface ContentIterator {
		public void reset();
		public void reset(BigInteger fromAddress, BigInteger toAddress)
			throws MemoryAddressException;
		public boolean hasNext();
		public BigInteger nextValue();
		public void advance(int bytes);
	}
	
	public static enum DiffMode {
		DO_DIFF, NO_DIFF, FREEZE_DIFF
	}
	
	/**
	 * Negative sentinels; getValue passes any negative cached word through unchanged instead of
	 * extracting bytes from it.
	 */
	public static final BigInteger UNMAPPED_VALUE = BigInteger.valueOf(-1);
	public static final BigInteger INVALID_VALUE = BigInteger.valueOf(-2);
	
	protected final int maxMemoryBlocks;
	protected final int bytesPerBlock;
	protected Debugger debugger;
	
	protected MemoryCollection memory;
	protected final int wordSize;
	/**
	 * Rounding masks: andNot rounds down to a boundary, and adding the mask first rounds up, which
	 * only works when wordSize and bytesPerBlock are powers of two. With 4-byte words the mask is
	 * 3, so 0x1007 rounds down to 0x1004 and up to 0x1008.
	 */
	protected final BigInteger wordMinusOne;
	protected final BigInteger bytesPerBlockMinusOne;
	
	private EventListenerList<MemoryListener> memoryListeners;

	public Memory(Debugger debugger) {
		// Defaults to 1024-byte blocks and at most 32768 blocks.
		this(debugger, 1024, 32768);
	}
	
	public Memory(Debugger debugger, int bytesPerBlock, int maxAddressBlocks) {
		this.debugger = debugger;
		this.memory = new MemoryCollection(debugger, bytesPerBlock, maxAddressBlocks);
		this.memoryListeners = new EventListenerList<MemoryListener>();
		
		this.bytesPerBlock = bytesPerBlock;
		this.maxMemoryBlocks = maxAddressBlocks;
		this.wordSize = debugger.getArchitecture().getMemoryWordSize();
		this.wordMinusOne = BigInteger.valueOf(wordSize - 1);
		this.bytesPerBlockMinusOne = BigInteger.valueOf(getBytesPerBlock() - 1);
	}
	
	public Debugger getDebugger() {
		return debugger;
	}
	
	public void addMemoryListener(MemoryListener listener) {
		memoryListeners.addListener(listener);
	}
	
	public boolean removeMemoryListener(MemoryListener listener) {
		return memoryListeners.removeListener(listener);
	}
	
	public void clear() {
		memory.clear();
	}
	
	public BigInteger getValue(BigInteger address, int size)
		throws MemoryAddressException, DebuggerException {
		memory.checkAlignment(address, size);
		try {
			// A DebuggerException without a cause is swallowed and the read goes on from the
			// cache; one carrying a cause is rethrown.
			mapAddressRange(address, address.add(BigInteger.valueOf(size)));
		} catch (DebuggerException ex) {
			if (ex.getCause() != null) {
				throw ex;
			}
		}
		
		BigInteger startAddress = address.andNot(wordMinusOne); // & ~wordMinusOne
		BigInteger ret = memory.getWord(startAddress);
		// Negative words are the unmapped/invalid markers and are returned unchanged
		if (ret.signum() >= 0) {
			// Byte offset inside the word, e.g. address 0x1006 with 4-byte words gives start
			// 0x1004 and offset 2.
			int startOffset = address.subtract(startAddress).intValue();
			// Extraction within the word in the architecture's byte order, as MemoryCollection's
			// iterator does: 4-byte word, offset 0, size 1 gives shift 3 on a big-endian
			// architecture and 0 on a little-endian one, then the value is masked with 0xFF.
			int shift = (debugger.getArchitecture().getEndianess() == Endianess.BIG) ? wordSize - (startOffset + size) : startOffset;
			
			// size*8 one bits, e.g. size 2 gives 0xFFFF.
			BigInteger mask = BigInteger.ONE.shiftLeft(size * 8).subtract(BigInteger.ONE);
			ret = ret.shiftRight(shift * 8).and(mask);
		}
		
		return ret;
	}
	
	public ContentIterator getValues(BigInteger fromAddress, BigInteger toAddress, int size)
		throws MemoryAddressException, DebuggerException {
		// The span is validated against the unit size before anything is fetched; mapping failures
		// follow the same cause rule as getValue.
		memory.checkSpan(fromAddress, toAddress, size);
		try {
			mapAddressRange(fromAddress, toAddress);
		} catch (DebuggerException ex) {
			if (ex.getCause() != null) {
				throw ex;
			}
		}
		
		return memory.getContentIterator(fromAddress, toAddress, size);
	}
	
	public ContentIterator getValues(BigInteger fromAddress, int rows, int rowBytes)
		throws MemoryAddressException, DebuggerException {
		// One value per row, so 16 rows of 4 bytes span 64 bytes from fromAddress.
		return getValues(fromAddress, fromAddress.add(BigInteger.valueOf(rows * rowBytes)), rowBytes);
	}
	
	public void setValue(BigInteger address, BigInteger value, int size)
		throws MemoryAddressException, DebuggerException {
		memory.checkAlignment(address, size);
		// The write goes to the target first; only then is the containing word flagged for
		// requery, re-read through mapAddressRangeQuick and reported, so listeners see the
		// refreshed range.
		debugger.writeMemoryValues(address, new BigInteger[] { value }, size);
		
		BigInteger alignedAddress = address.andNot(wordMinusOne);
		BigInteger toAddress = alignedAddress.add(memory.wordSizeBI);
		memory.setRequeryFlags(alignedAddress, toAddress, true);
		mapAddressRangeQuick(alignedAddress, toAddress);
		onMemoryValueChanged(alignedAddress, toAddress);
	}
	
	public void setValues(BigInteger atAddress, BigInteger[] values, int size) 
		throws MemoryAddressException, DebuggerException {
		setValues(atAddress, Arrays.asList(values), size);
	}
	
	public void setValues(BigInteger atAddress, List<BigInteger> values, int size)
		throws MemoryAddressException, DebuggerException {
		memory.checkAlignment(atAddress, size);
		
		BigInteger toAddress = atAddress;
		int remaining = values.size();
		BigInteger[] current = null;
		
		try {
			int bytesPerWrite;
			int valuesPerWrite;
			Iterator<BigInteger> iterator = values.iterator();
			// Chunks of at most one block: 300 four-byte values with 1024-byte blocks give a write
			// of 256 values, then one of 44. The array is reallocated only when the chunk length
			// changes.
			while (remaining > 0) {
				bytesPerWrite = Math.min(memory.bytesPerBlock, remaining * size);
				valuesPerWrite = bytesPerWrite / size;
				if (current == null || valuesPerWrite != current.length) {
					current = new BigInteger[valuesPerWrite];
				}
				
				for (int i = 0; i < valuesPerWrite; i++) {
					current[i] = iterator.next();
				}
				
				debugger.writeMemoryValues(toAddress, current, size);
				toAddress = toAddress.add(BigInteger.valueOf(valuesPerWrite * size));
				remaining -= valuesPerWrite;
			}
		} finally {
			// Runs even when a write throws, so the whole requested range, rounded out to word
			// boundaries, is refreshed and reported. Address 0x1002 with 3 two-byte values on
			// 4-byte words covers 0x1000 to 0x1008.
			BigInteger fromAddress = atAddress.andNot(wordMinusOne);
			toAddress = atAddress.add(BigInteger.valueOf(size * values.size())).add(wordMinusOne).andNot(wordMinusOne);
			memory.setRequeryFlags(fromAddress, toAddress, true);
			
			mapAddressRangeQuick(fromAddress, toAddress);
			onMemoryValueChanged(fromAddress, toAddress);
		}
	}
	
	public void setValues(BigInteger fromAddress, BigInteger toAddress, BigInteger[] values)
		throws MemoryAddressException, DebuggerException {
		setValues(fromAddress, toAddress, Arrays.asList(values));
	}
	
	public void setValues(BigInteger fromAddress, BigInteger toAddress, List<BigInteger> values)
		throws MemoryAddressException, DebuggerException {
		// The value size comes from span and count, e.g. 16 bytes and 4 values give size 4; an
		// uneven split is rejected, and an empty list makes the modulo throw ArithmeticException.
		int span = toAddress.subtract(fromAddress).intValue();
		if (span % values.size() != 0) {
			throw new MemoryAddressException("Parameters result in incomplete values in address span.");
		}
		setValues(fromAddress, values, span / values.size());
	}
	
	public void fillValues(BigInteger atAddress, long rows, BigInteger value, int rowBytes)
		throws MemoryAddressException, DebuggerException {
		memory.checkAlignment(atAddress, rowBytes);
		BigInteger toAddress = atAddress;
		long remaining = rows;
		BigInteger[] current = null;
		
		try {
			int rowsPerWrite;
			// Each write holds at most bytesPerBlock / rowBytes copies of the value, e.g.
			// 1024-byte blocks and 8-byte rows give 128 rows per write.
			while (remaining > 0) {
				rowsPerWrite = (int)Math.min(memory.bytesPerBlock / rowBytes, remaining);
				if (current == null || rowsPerWrite != current.length) {
					current = new BigInteger[rowsPerWrite];
				}
				
				for (int i = 0; i < rowsPerWrite; i++) {
					current[i] = value;
				}
				
				debugger.writeMemoryValues(toAddress, current, rowBytes);
				toAddress = toAddress.add(BigInteger.valueOf(rowsPerWrite * rowBytes));
				remaining -= rowsPerWrite;
			}
		} finally {
			// Same refresh as in setValues, covering rows*rowBytes bytes from atAddress, and also
			// reached when a write fails.
			BigInteger fromAddress = atAddress.andNot(wordMinusOne);
			toAddress = atAddress.add(BigInteger.valueOf(rowBytes * rows)).add(wordMinusOne).andNot(wordMinusOne);
			memory.setRequeryFlags(fromAddress, toAddress, true);
			
			mapAddressRangeQuick(fromAddress, toAddress);
			onMemoryValueChanged(fromAddress, toAddress);
		}
	}
	
	public void fillValues(BigInteger fromAddress, BigInteger toAddress, BigInteger value, int rowBytes)
		throws MemoryAddressException, DebuggerException {
		memory.checkSpan(fromAddress, toAddress, rowBytes);
		// Row count is the validated span divided by rowBytes.
		fillValues(fromAddress, ((toAddress.subtract(fromAddress)).longValue() / rowBytes), value, rowBytes);
	}
	
	public void setOperationMode(boolean isFetching, DiffMode diffMode) {
		memory.setOperationMode(isFetching, diffMode);
	}
	
	public void updateWith(Memory memory) {
		// Copies from the other instance's collection; no listener is notified.
		this.memory.updateWith(memory.memory);
	}
	
	public DiffIterator getDiffIterator(BigInteger fromAddress, BigInteger toAddress, int unitSize)
		throws MemoryAddressException {
		// Works on the cache only; unlike getValues, nothing is fetched from the debugger first.
		return memory.getDiffIterator(fromAddress, toAddress, unitSize);
	}
	
	public ContentIterator getContentIterator(BigInteger fromAddress, BigInteger toAddress, int unitSize)
		throws MemoryAddressException {
		return memory.getContentIterator(fromAddress, toAddress, unitSize);
	}
	
	public int getBytesPerBlock() {
		return bytesPerBlock;
	}
	
	public int getMaxMemoryBlocks() {
		return maxMemoryBlocks;
	}
	
	public void mapAddressRange(BigInteger fromAddress, BigInteger toAddress)
		throws MemoryAddressException, DebuggerException {
		// Widens to whole blocks: 0x1234 to 0x1240 with 1024-byte blocks becomes 0x1000 to 0x1400.
		mapAddressRangeQuick(fromAddress.andNot(bytesPerBlockMinusOne), toAddress.add(bytesPerBlockMinusOne).andNot(bytesPerBlockMinusOne));
	}
	
	protected void mapAddressRangeQuick(BigInteger fromAddress, BigInteger toAddress)
		throws MemoryAddressException, DebuggerException {
		fromAddress = fromAddress.andNot(wordMinusOne);
		toAddress = toAddress.add(wordMinusOne).andNot(wordMinusOne);
		
		// Each entry is treated as a block start, and the read for it is clipped to the requested
		// range, so a call coming from a write fetches only the affected words. A null result
		// means nothing is read.
		BigInteger[] unmappedRanges = memory.findBlocksWithUnmappedAddresses(fromAddress, toAddress);
		if (unmappedRanges != null) {
			for (int i = 0; i < unmappedRanges.length; i++) {
				BigInteger newFromAddress = fromAddress.max(unmappedRanges[i]);
				BigInteger newToAddress = toAddress.min(unmappedRanges[i].add(memory.bytesPerBlockBI));
				
				BigInteger[] words = debugger.readMemoryValues(newFromAddress, newToAddress, debugger.getArchitecture().getMemoryWordSize());
				memory.addWords(newFromAddress, newToAddress, words);
			}
		}
	}
	
	protected void onMemoryValueChanged(final BigInteger fromAddress, final BigInteger toAddress) {
		try {
			// The listener method is looked up by name at runtime; if MemoryListener has no
			// matching method, the lookup fails and a RuntimeException is thrown.
			memoryListeners.invoke(MemoryListener.class.getMethod("onMemoryValueChanged", new Class[] { Memory.class, BigInteger.class, BigInteger.class }), 
					this, fromAddress, toAddress);
		} catch (NoSuchMethodException ex) {
			throw new RuntimeException(ex);
		}
	}
}
