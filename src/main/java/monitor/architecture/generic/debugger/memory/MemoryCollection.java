package monitor.architecture.generic.debugger.memory;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

import monitor.Util;
import monitor.architecture.Endianess;
import monitor.architecture.generic.debugger.Debugger;
import monitor.misc.NumberFormat;

/**
This class maintains a collection of arbitrary memory cells,
organized in fixed-size memory blocks.
It handles the tasks for storing and retrieving memory
data for a memory region. Also tracks which bytes
differ between the current memory data and a prior
version of that data. 
*/
public class MemoryCollection
{
  /**
  * The debugger that instantiated and owns this memory
  * collection data.
  */
  protected Debugger debugger;
  
  /**
  * Map of memory blocks in use by this memory collection.
  * The BigInteger key values correspond to the rounded
  * base addresses of the memory locations covered by
  * each memory block (MemoryBlock instance). The Java HashMap
  * implementation is used to provide extremely efficient
  * direct association from memory block address to MemoryBlock
  * instance.
  */
  protected Map<BigInteger, MemoryBlock> memBlockMap;
  
  /**
  * Linked list that maintains an ordered collection of
  * base address keys for each memory block. The purpose
  * of maintaining this data structure apart from the
  * memory block HashMap is to provide organized queue-like
  * access to the memory blocks so we can manage the
  * memory block data with freshness. This is for
  * performance, so that the memory management does not require
  * heuristic decisions about the status (i.e. last time
  * used) of each memory block.
  */
  protected LinkedList<BigInteger> memBlockQueue;
  
  /**
  * Size of individual memory elements managed
  * by this collections (in bytes).
  */
  protected final int wordSize;
  
  /**
  * Provides instance of wordSize object as a BigInteger
  * object.  This is useful for calculations that avoid
  * the range problems inherent in calculations using the
  * wordSize integer data.
  */
  protected final BigInteger wordSizeBI;
  
  /**
  * The maximum number of memory blocks that may be allocated
  * at any given time to manage the memory locations.
  */
  protected final int maxBlocks;
  
  /**
  * Number of bytes in one memory block.
  */
  protected final int bytesPerBlock;
  
  /**
  * Provides access to a BigInteger object equal to bytesPerBlock.
  * This is provided to eliminate the need to re-construct this
  * object many different times through out the class.
  */
  protected final BigInteger bytesPerBlockBI;
  
  /**
  * Mask value for base address of memory. The base address is
  * the address of the first memory location covered by a MemoryBlock
  * object within the memory collection. Addresses are "rounded
  * down" to the base address location so that fast mapping can
  * be done to a particular MemoryBlock.
  */
  protected final BigInteger baseAddressMask;
  
  /**
   * Current mode for setting memory difference mode.
   */
  protected Memory.DiffMode diffMode;

  public final static int BYTES_PER_BLOCK = 512;

  public final static int DEFAULT_MAX_BLOCKS = 65536;

  /**
  * Constructor. Constructs a MemoryCollection.
  */
  public MemoryCollection(Debugger debugger, int bytesPerBlock, int maxBlocks)
  {
    this.debugger = debugger;
    this.bytesPerBlock = bytesPerBlock;
    wordSize = debugger.getArchitecture().getMemoryWordSize();

    if (bytesPerBlock <= 32)
    {
      throw new IllegalArgumentException(
        "Bytes per memory bloc must be greater than 32 bytes.");
    }

    // This test assumes the word size is a power of two; with wordSize 4 any block size whose two
    // low bits are set is rejected.
    if (((bytesPerBlock & (wordSize - 1)) != 0))
    {
      throw new IllegalArgumentException(
        "Bytes per memory block must be a multiple of the " +
        "architecture memory word size.");
    }

    if (!Util.isPowerOf2(bytesPerBlock))
    {
      throw new IllegalArgumentException(
        "Bytes per memory block is not a power of two.");
    }

    this.maxBlocks = maxBlocks;

    diffMode = Memory.DiffMode.NO_DIFF;
    
    wordSizeBI = BigInteger.valueOf(wordSize);
    bytesPerBlockBI = BigInteger.valueOf(bytesPerBlock);
    
    memBlockMap = new HashMap<BigInteger, MemoryBlock>();
    memBlockQueue = new LinkedList<BigInteger>();
    
    //
    // Compute mask value for base address, which is the rounded down
    // location for the address for each memory block.
    //
    baseAddressMask = BigInteger.valueOf(~(bytesPerBlock - 1));
  }

  public void clear()
  {
    memBlockMap.clear();
    memBlockQueue.clear();
  }

  public void checkAlignment(BigInteger address, int alignment)
    throws MemoryAddressException
  {
    // Only the low 32 bits are tested, which is enough because alignment is a small power of two.
    if ((address.intValue() & (alignment - 1)) != 0)
    {
      throw new MemoryAddressException("Address value " +
        debugger.getArchitecture().convertMemoryAddressValueToString(
          address, NumberFormat.UNSIGNED_HEXADECIMAL, true, true) +
        " is not aligned to " + alignment + "-byte boundary.");
    }
  }

  public void checkSpan(BigInteger startAddress, BigInteger endAddress,
                        int alignment)
    throws MemoryAddressException
  {
    checkAlignment(startAddress, alignment);
    checkAlignment(endAddress, alignment);

    if (endAddress.compareTo(startAddress) < 0)
    {
     throw new MemoryAddressException("End address " +
       debugger.getArchitecture().convertMemoryAddressValueToString(
       endAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true) +
       " occurs before the start address " +
       debugger.getArchitecture().convertMemoryAddressValueToString(
       startAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true) + ".");
     }
  }

  public void addWord(BigInteger address, BigInteger value)
    throws MemoryAddressException
  {
    checkAlignment(address, wordSize);

    // Compute and locate the memory block associated with this address.
    BigInteger baseAddress = address.and(baseAddressMask);
    // Index into the word array for within the memory block.
    int wordIndex = address.subtract(baseAddress).intValue() / wordSize;
    
    MemoryBlock memoryBlockFromBaseAddress = getMemoryBlockFromBaseAddress(baseAddress);

    // Do not consider unmapped locations.
    if (value.signum() >= 0)
    {
      // A difference is only recorded against a word that already held a value; the first value
      // written into an unmapped slot is not reported as a change.
      if (diffMode == Memory.DiffMode.DO_DIFF &&
          memoryBlockFromBaseAddress.values[wordIndex] != Memory.UNMAPPED_VALUE &&
          !memoryBlockFromBaseAddress.values[wordIndex].equals(value))
      {
        doDiff(memoryBlockFromBaseAddress, wordIndex,
               memoryBlockFromBaseAddress.values[wordIndex], value);
      }
      
      memoryBlockFromBaseAddress.values[wordIndex] = value;
      // Storing a value clears the word's requery flag, so findBlocksWithUnmappedAddresses no
      // longer reports the block because of this word.
      memoryBlockFromBaseAddress.clearRequery(wordIndex);
    }
  }

  public void addWords(BigInteger startAddress, BigInteger endAddress,
                       BigInteger[] words)
    throws MemoryAddressException
  {
    checkSpan(startAddress, endAddress, wordSize);
    
    // The span is end-exclusive, so the array must hold exactly (end - start) / wordSize words.
    if (words.length != (endAddress.subtract(startAddress).intValue() / wordSize))
    {
      throw new IllegalArgumentException(
        "Number of memory words provided does not match memory region size.");
    }
    
    BigInteger address = startAddress;
    BigInteger lastBase = null;
    MemoryBlock block = null;

    for (int i = 0; i < words.length; i++)
    {
      BigInteger blockBase = address.and(baseAddressMask);
      
      // The block is only looked up again when the address crosses a block boundary, which keeps
      // the LRU queue update to once per block rather than once per word.
      if (!blockBase.equals(lastBase))
      {
        lastBase = blockBase;
        block = getMemoryBlockFromBaseAddress(lastBase);
      }

      // Do not consider unmapped locations.
      if (words[i].signum() >= 0)
      {
        int wordIndex = address.subtract(lastBase).intValue() / wordSize;
  
        if (diffMode == Memory.DiffMode.DO_DIFF)
        {
          if (block.values[wordIndex] != Memory.UNMAPPED_VALUE &&
              !block.values[wordIndex].equals(words[i]))
          {
            doDiff(block, wordIndex, block.values[wordIndex], words[i]);
          }
        }
        
        block.values[wordIndex] = words[i];
        block.clearRequery(wordIndex);
      }
      
      address = address.add(wordSizeBI);
    }
  }

  public BigInteger getWord(BigInteger address)
    throws MemoryAddressException
  {
    checkAlignment(address, wordSize);
    
    BigInteger baseAddress = address.and(baseAddressMask);
    // Reads use the map directly and never create a block or change its position in the queue, so
    // a lookup does not affect eviction.
    MemoryBlock block = memBlockMap.get(baseAddress);

    if (block == null)
    {
      return Memory.UNMAPPED_VALUE;
    }
    else
    {
      int wordIndex = address.subtract(baseAddress).intValue() / wordSize;
      return block.values[wordIndex];
    }
  }

  public BigInteger[] getWords(BigInteger startAddress, BigInteger endAddress)
    throws MemoryAddressException
  {
    checkSpan(startAddress, endAddress, wordSize);
    
    // Allocate buffer for words to be read.
    //
    int count = endAddress.subtract(startAddress).intValue() / wordSize;
    BigInteger[] words = new BigInteger[count];

    BigInteger address = startAddress;
    BigInteger lastBase = null;
    MemoryBlock block = null;
    
    // Transfer words from memory blocks into contiguous word buffer.
    //
    for (int i = 0; i < count; i++)
    {
      BigInteger blockBase = address.and(baseAddressMask);

      if (!blockBase.equals(lastBase))
      {
        lastBase = blockBase;
        block = memBlockMap.get(lastBase);
      }
      
      if (block != null)
      {
        int wordIndex = address.subtract(lastBase).intValue() / wordSize;
        words[i] = block.values[wordIndex];
      }
      else
      {
        words[i] = Memory.UNMAPPED_VALUE;
      }

      address = address.add(wordSizeBI);
    }

    return words;
  }

  public void setRequeryFlags(BigInteger startAddress, BigInteger endAddress,
                              boolean requery)
    throws MemoryAddressException
  {
    checkSpan(startAddress, endAddress, wordSize);

    BigInteger address = startAddress;
    BigInteger lastBase = null;
    MemoryBlock block = null;
    
    int count = endAddress.subtract(startAddress).intValue() / wordSize;

    for (int i = 0; i < count; i++)
    {
      BigInteger blockBase = address.and(baseAddressMask);

      if (!blockBase.equals(lastBase))
      {
       lastBase = blockBase;
        // Setting flags creates missing blocks, so a range can be marked before any data for it
        // arrives.
        block = getMemoryBlockFromBaseAddress(lastBase);
      }

      int wordIndex = ((address.subtract(lastBase).intValue()) / wordSize);
            
      if (requery)
      {
        block.setRequery(wordIndex);
      }
      else
      {
        block.clearRequery(wordIndex);
      }

      address = address.add(wordSizeBI);
    }
  }

  public BigInteger[] findBlocksWithUnmappedAddresses(BigInteger startAddress,
                                                      BigInteger endAddress)
    throws MemoryAddressException
  {
    // Ensure address bounds and alignment are correct.
    checkSpan(startAddress, endAddress, wordSize);

    // We store the results in a vector and know sooner or later we will
    // need to convert it to an array to return, so we use it initially.
    //
    Vector unmapped = new Vector();

    BigInteger address = startAddress;
    BigInteger lastBase = null;
    MemoryBlock block = null;

    // Go through memory words between start and end address to determine
    // where in memory there are missing values and where we potentially
    // can do a re-query because some addresses within the block have
    // invalid data.
    //
    while (address.compareTo(endAddress) < 0)
    {
      BigInteger blockBase = address.and(baseAddressMask);

      // check if we're in a new memory block, if so, get it.
      if (!blockBase.equals(lastBase))
      {
        lastBase = blockBase;
        block = memBlockMap.get(lastBase);
      }

      // If the block isn't already in the map then consider it a missing
      // block and advance past it to save time.
      if (block == null)
      {
        unmapped.add(lastBase);
        // Rounds the next address down to the following block base, so the scan continues at the
        // first word of the next block even if it started mid-block.
        address = address.add(bytesPerBlockBI).and(baseAddressMask);
        continue;
      }

      int wordIndex = (address.subtract(lastBase).intValue() / wordSize);

      // Check if the word for this address in unmapped or requires
      // additional requery.  If so, then consider this a block missing
      // or requiring requery and advance past it.
      if (block.values[wordIndex] == Memory.UNMAPPED_VALUE ||
          block.needRequery(wordIndex))
      {
        unmapped.add(lastBase);
        address = address.add(bytesPerBlockBI).and(baseAddressMask);
      }
      else
      {
        address = address.add(wordSizeBI);
      }
    }

    // Convert vector of missing address block bases to easier array
    // for return value handling.
    //
    if (unmapped.size() > 0)
    {
      BigInteger[] result = new BigInteger[unmapped.size()];
      for (int i = 0; i < result.length; i++)
      {
        result[i] = (BigInteger) unmapped.elementAt(i);
      }
      
      return result;
    }
    else
    {
      // An empty result is returned as null, not as an empty array.
      return null;
    }
  }

  public void setOperationMode(boolean requery, Memory.DiffMode diffMode)
  {
    // Blocks only need updating when a requery is requested or when the
    // current mode is DO_DIFF and the new mode is not a freeze of diffs.
    if (requery || 
        (this.diffMode == Memory.DiffMode.DO_DIFF && diffMode != Memory.DiffMode.FREEZE_DIFF))
    {
      for (MemoryBlock block: memBlockMap.values())
      {
        if (requery)
        {
	  block.setRequery();
        }

        // Staying in DIFF mode clears the diff indicators of the block,
	// leaving DIFF mode for NO_DIFF drops them altogether.
	
        if (this.diffMode == Memory.DiffMode.DO_DIFF && diffMode == Memory.DiffMode.DO_DIFF)
        {
          block.resetDiff();
        }
        else if (this.diffMode == Memory.DiffMode.DO_DIFF && diffMode == Memory.DiffMode.NO_DIFF)
        {
          block.destroyDiff();
        }
      }
    }

    this.diffMode = diffMode;
  }

  public void updateWith(MemoryCollection collection)
  {
    if (bytesPerBlock != collection.bytesPerBlock)
    {
      throw new IllegalArgumentException("Memory collection bytes per block mismatch.");
    }

    // the map/queue contain equivalent data so we just use the map when possible
    for (Map.Entry<BigInteger, MemoryBlock> entry : collection.memBlockMap.entrySet()) {
      BigInteger key = entry.getKey();
      MemoryBlock value = entry.getValue();
      if (memBlockMap.containsKey(key))
      {
        try
        {
          // When both collections hold the block, its words are merged through addWords so diffs
          // and requery flags follow the usual rules; unmapped words in the source do not
          // overwrite values already held here.
          addWords(key, key.add(bytesPerBlockBI), value.values);
        }
        catch(MemoryAddressException e) { throw new RuntimeException(e); } // all addresses in a memory collection are aligned
      }
      else
      {
        // A block missing here is adopted by reference and appended at the newest end of the
        // queue, so it is shared with the other collection.
        memBlockMap.put(key, value);
        memBlockQueue.addLast(key);
        
        // Diff bits carried in from the other collection are dropped when this collection is not
        // diffing.
        if (diffMode == Memory.DiffMode.NO_DIFF)
        {
	  value.destroyDiff();
        }
      }
    }
    
    // The adopted blocks may exceed maxBlocks; trimming evicts the oldest ones until the limit is
    // met.
    trimMemoryBlocks();
  }

  public Memory.DiffIterator getDiffIterator(BigInteger startAddress,
                                      BigInteger endAddress,
                                      int memElemSize)
    throws MemoryAddressException
  {
    return new DiffIterator(startAddress, endAddress, memElemSize);
  }

  public Memory.ContentIterator getContentIterator(BigInteger startAddress,
                                            BigInteger endAddress,
                                            int memElemSize)
    throws MemoryAddressException
  {
    return new ContentIterator(startAddress, endAddress, memElemSize);
  }

  protected MemoryBlock getMemoryBlockFromBaseAddress(BigInteger baseAddress)
  {
    MemoryBlock block = memBlockMap.get(baseAddress);

    if (block == null)
    {
      // Trimming runs before the new block is added, so after the add the queue holds at most
      // maxBlocks entries.
      trimMemoryBlocks();

      block = new MemoryBlock();
      memBlockMap.put(baseAddress, block);
    }
    else
    {
      // An existing block is moved to the newest end of the queue; the list removal is linear in
      // the number of blocks.
      memBlockQueue.remove(baseAddress);
    }
    
    memBlockQueue.addLast(baseAddress);
    
    return block;
  }

  // Note: this method will flush a requested memory block if too many exist.
  //
  private void trimMemoryBlocks()
  {
    // The queue head holds the least recently fetched base, so it is evicted first along with its
    // block.
    while (memBlockQueue.size() >= maxBlocks)
    {
      memBlockMap.remove(memBlockQueue.removeFirst());
    }
  }
  
  protected void doDiff(MemoryBlock block, int wordIndex, BigInteger oldValue, BigInteger newValue)
  {
    // Diff bits are kept per byte, so the first byte of word wordIndex sits at bit wordIndex *
    // wordSize; for example word 3 with a 4-byte word starts at bit 12 and covers bits 12 to 15.
    int bitIndex = wordIndex * wordSize;
    BigInteger diffBits = oldValue.xor(newValue);
    
    for (int byteIndex = 0; byteIndex < wordSize; byteIndex++)
    {
      // Only the low eight bits of the xor are tested on each pass; after the shift below, pass n
      // tests the n-th least significant byte of the word value.
      if ((diffBits.intValue() & 0xff) != 0)
      {
        block.markDiff(bitIndex);
      }

      bitIndex++;
      diffBits = diffBits.shiftRight(8);
    }
  }

  /**
  * Content Operation
  * <p>
  * This iterator provides the ability to iterate through sequential blocks of
  * memory, contents values at each memory location.
  */
  private class ContentIterator implements Memory.ContentIterator
  {
    private final boolean bigEndian;

    private final int wordSize;
    
    /**
    * True start address of memory range we will iterate.
    */
    private BigInteger startAddress;

    /**
    * True end address of memory range we will iterate.
    */
    private BigInteger endAddress;

    /**
    * Address of current memory location being processed in iterator.
    */
    private BigInteger curAddress;

    /**
    * Memory block values data within which the current iterator location lies.
    */
    private BigInteger[] values;

    /**
    * Integer offset into values to locate current iterator memory value.
    */
    private int valueOffset;

    /**
    * Shift operator count into value to locate current iterator value location.
    */
    private int valueShift;

    /**
    * Memory element size currently being iterated in bytes.
    */
    private int memElemSize;

    /**
    * Based on memory element size, this value is used to mask only the bits
    * that are actually involved in building the iterated word.
    */
    private BigInteger baseValueMask;

    /**
    * Constructor allocating a value iterator and initializing it for
    * the specified memory span with a particular memory element size.
    */
    protected ContentIterator(BigInteger startAddress, BigInteger endAddress, int memElemSize)
      throws MemoryAddressException
    {
      this.memElemSize = memElemSize;
      this.bigEndian = debugger.getArchitecture().getEndianess() == Endianess.BIG;
      this.wordSize = debugger.getArchitecture().getMemoryWordSize();
  
      // Masks the low memElemSize bytes of a shifted word; memElemSize 2 gives 0xFFFF. The long
      // shift only works for element sizes below 8 bytes.
      this.baseValueMask = BigInteger.valueOf((1L << (memElemSize * 8)) - 1);
      
      reset(startAddress, endAddress);
    }

    public void reset()
    {
      curAddress = startAddress;
      BigInteger baseAddress = curAddress.and(baseAddressMask);
      
      // Get the memory block containing our current address.
      // We do it this way, instead of using the getMemoryBlockFromBaseAddress
      // method because we don't want to disturb a block if its being iterated
      // over and because we're often iterating over a memory span it
      // doesn't make sense to increase the use/age of a block here.
      //
      MemoryBlock block = memBlockMap.get(baseAddress);
      values = (block != null ? block.values : null);
      
      int offset = startAddress.subtract(baseAddress).intValue();

      // Current index into values array where our value lies.
      valueOffset = offset / wordSize;
      
      // Remove that offset portion and then we have shift value to iterated value.
      valueShift = (offset & (wordSize - 1)) * 8;
    }

    public void reset(BigInteger startAddress, BigInteger endAddress)
      throws MemoryAddressException
    {
      checkSpan(startAddress, endAddress, memElemSize);
      this.startAddress = startAddress;
      this.endAddress = endAddress;

      reset();
    }

    public boolean hasNext()
    {
      return (curAddress.compareTo(endAddress) < 0);
    }

    public BigInteger nextValue()
    {
      if (!hasNext())
      {
        throw new NoSuchElementException("End address reached in ContentIterator.");
      }

      BigInteger value;

      if (values != null)
      {
        // Negative values mark unmapped words and are returned unchanged.
        //
        if (values[valueOffset].signum() < 0)
        {
          // A negative word stands for an unmapped location and is passed through without shifting
          // or masking, so callers still see the marker.
          value = values[valueOffset];
        }
        else if (values != null)
        {
          if (bigEndian)
          {
            // In big-endian order the lowest address sits in the most significant bytes, so the
            // shift is measured from the top of the word; with a 4-byte word, 1-byte elements and
            // valueShift 8, the shift is 16 bits.
            value = values[valueOffset].shiftRight((wordSize - memElemSize) * 8
                                                  - valueShift);
          }
          else
          {
            value = values[valueOffset].shiftRight(valueShift);
          }
          
          value = value.and(baseValueMask);
        }
        else
        {
          value = Memory.UNMAPPED_VALUE;
        }
      }
      else
      {
        value = Memory.UNMAPPED_VALUE;
      }

      advance(1);

      return value;
    }

    public void advance(int count)
    {
      curAddress = curAddress.add(BigInteger.valueOf(memElemSize * count));

      valueShift += (memElemSize * 8) * count;
      // The bit shift carries into whole words; with a 4-byte word and 2-byte elements, two steps
      // take valueShift from 0 to 32, giving valueOffset + 1 and shift 0.
      valueOffset += valueShift / (wordSize * 8);
      valueShift %= (wordSize * 8);

      // Crossing the end of the values array means the next block is needed; the offset is wrapped
      // so it indexes into the new block.
      if (valueOffset >= (bytesPerBlock / wordSize))
      {
        BigInteger baseAddress = curAddress.and(baseAddressMask);
        
        // Get the memory block containing our current address.
        // We do it this way, instead of using the getMemoryBlockFromBaseAddress
        // method because we don't want to disturb a block if its being iterated
        // over and because we're often iterating over a memory span it
        // doesn't make sense to increase the use/age of a block here.
        //
        MemoryBlock block = memBlockMap.get(baseAddress);
        
        values = (block != null ? block.values : null);
        valueOffset = valueOffset % (bytesPerBlock / wordSize);
      }
    }
  }

  /**
  * Diff Operation
  * <p>
  * This iterator provides the ability to iterate through sequential blocks of
  * memory indication the differences at each location.
  */
  protected
  class DiffIterator
    implements Memory.DiffIterator
  {
    /**
    * True start address of memory range we will iterate.
    */
    private BigInteger startAddress;

    /**
    * True end address of memory range we will iterate.
    */
    private BigInteger endAddress;

    /**
    * Address of current memory location being processed in iterator.
    */
    private BigInteger curAddress;

    /**
    * Memory block diff data within which the current iterator location lies.
    */
    private int[] diffBlock;

    /**
    * Integer offset into diffBlock to locate current iterator element count.
    */
    private int diffOffset;

    /**
    * Shift operator count into diffBlock to get current iterator element count.
    */
    private int diffShift;

    /**
    * Memory element size currently being iterated in bytes.
    */
    private int memElemSize;

    /**
    * Based on memory element size, this value is used to mask only the bits
    * that are actually involved in building the iterated diff mask.
    */
    private int baseDiffMask;

    /**
    * Constructor allocating a diff iterator and initializing it for
    * the specified memory span with a particular memory element size.
    */
    protected DiffIterator(BigInteger startAddress, BigInteger endAddress,
                           int memElemSize)
      throws MemoryAddressException
    {
      this.memElemSize = memElemSize;
      // One diff bit exists per byte, so an element of memElemSize bytes spans memElemSize bits;
      // for memElemSize 4 the mask is 0xF. Sizes of 32 or more do not fit in this int mask.
      baseDiffMask = (( 1 << memElemSize) - 1);
      reset(startAddress, endAddress);
    }

    public void reset()
    {
      curAddress = startAddress;
      BigInteger baseAddress = curAddress.and(baseAddressMask);
      
      // Get the memory block containing our current address.
      // We do it this way, instead of using the getMemoryBlockFromBaseAddress
      // method because we don't want to disturb a block if its being iterated
      // over and because we're often iterating over a memory span it
      // doesn't make sense to increase the use/age of a block here.
      //
      MemoryBlock block = memBlockMap.get(baseAddress);
      
      diffBlock = (block != null ? block.getDiff() : null);
      
      int offset = startAddress.subtract(baseAddress).intValue();

      // Current index into diffs array where our diffedness lies.
      diffOffset = offset >> 5;

      // Remove that offset portion and then we have shift value to iterated value.
      diffShift = offset & 31;
    }

    public void reset(BigInteger startAddress, BigInteger endAddress)
      throws MemoryAddressException
    {
      checkSpan(startAddress, endAddress, memElemSize);
      this.startAddress = startAddress;
      this.endAddress = endAddress;

      reset();
    }

    public boolean hasNext()
    {
      return (curAddress.compareTo(endAddress) < 0);
    }

    public boolean nextDiff()
    {
      if (!hasNext())
      {
        throw new NoSuchElementException("End address reached in DiffIterator.");
      }

      boolean diff;

      if (diffBlock != null)
      {
        diff = (((diffBlock[diffOffset] >> diffShift) & baseDiffMask) != 0);
      }
      else
      {
        diff = false;
      }

      advance(1);

      return diff;
    }

    public void advance(int count)
    {
      curAddress = curAddress.add(BigInteger.valueOf(memElemSize * count));

      diffShift += memElemSize * count;
      diffOffset += diffShift / 32;
      diffShift %= 32;

      // The diff array has bytesPerBlock / 32 ints, so reaching that index means the iterator
      // crossed into the next block, and the block is looked up again from curAddress.
      if (diffOffset >= (bytesPerBlock / 32))
      {
        BigInteger baseAddress = curAddress.and(baseAddressMask);
        
        // Get the memory block containing our current address.
        // We do it this way, instead of using the getMemoryBlockFromBaseAddress
        // method because we don't want to disturb a block if its being iterated
        // over and because we're often iterating over a memory span it
        // doesn't make sense to increase the use/age of a block here.
        //
        MemoryBlock block = memBlockMap.get(baseAddress);

        diffBlock = (block != null ? block.getDiff() : null);
        diffOffset = diffOffset % (bytesPerBlock / 32);
      }
    }
  }

  /**
  * This containter allows us to maintain memory data for an individual memory
  * block.  This block holds all the data and provides efficient access.
  */
  protected class MemoryBlock
  {
    /**
    * All memory word data for this memory block.
    */
    public BigInteger[] values;

    /**
    * Indicates which words need a requery for more data.
    *
    * The following describes the organization for this array.
    *
    * The wordRequery bit array uses one bit to indicate if the corresponding
    * word needs to be requeried.  The low order integer is indexed first.
    * Then bits are assigned starting with the low order bit and increase to
    * the high order bit.  Some examples:
    *
    * wordRequery[0], bit 0 corresponds to values[0] in the block.
    * wordRequery[0], bit 4 corresponds to values[4] in the block
    * wordRequery[1], bit 0 corresponds to values[32] in the block
    * wordRequery[1], bit 2 corresponds to values[34] in the block
    * wordRequery[2], bit 0 corresponds to values[64] in the block
    *
    * This means that given a word index, you can use the following algorithm
    * to find its requery bit.
    *
    * wordIndex = ?
    * integerIndex = wordIndex >> 5
    * bitOffset = wordIndex & 31
    */
    protected int[] wordRequery;

    /**
    * Each bit represents a byte within this memory block.  This bitmask
    * is null until the first difference is marked, then it holds one bit
    * per byte of the block.
    */
    protected int[] byteDiff;

    /**
    * Constructor does basic initialization of data.
    */
    public MemoryBlock()
    {
      int wordCount = bytesPerBlock /  wordSize;

      values = new BigInteger[wordCount];

      for (int index = 0; index < wordCount; index++)
      {
        values[index] = Memory.UNMAPPED_VALUE;
      }

      // One requery bit per word, rounded up to whole ints; 128 words need four ints.
      wordRequery = new int[(wordCount + 31) / 32];

      // A new block starts with every word marked for requery, matching its all-unmapped values.
      setRequery();
    }

    /**
    * Returns true if the specified word needs it's data requeried.
    *
    * @param wordIndex Index of word to query for requery.
    */
    boolean needRequery(int wordIndex)
    {
      return ((wordRequery[wordIndex >> 5] & (1 << (wordIndex & 0x1f))) != 0);
    }

    /**
    * Clears a word requery flag to indicate that word does not
    * need to be requeried for data from external source.
    *
    * @param wordIndex Index of word to setup for no requery status.
    */
    void clearRequery(int wordIndex)
    {
      wordRequery[wordIndex >> 5] &= ~(1 << (wordIndex & 0x1f));
    }

    /**
    * Sets a word requery flag to indicate that word needs
    * a requery of data from external source.
    *
    * @param wordIndex Index of word to setup for requery.
    */
    void setRequery(int wordIndex)
    {
      wordRequery[wordIndex >> 5] |= (1 << (wordIndex & 0x1f));
    }

    /**
    * Sets all requey flags to indicate that all words within
    * block need requery from external source.
    */
    void setRequery()
    {
      for (int index = 0; index < wordRequery.length; index++)
      {
        // Setting every bit also sets bits beyond the last word when the word count is not a
        // multiple of 32; those bits are never read.
        wordRequery[index] = -1;
      }
    }

    void destroyDiff()
    {
      byteDiff = null;
    }

    void resetDiff()
    {
      if (byteDiff != null)
      {
        for (int i = 0; i < byteDiff.length; i++)
        {
          byteDiff[i] = 0;
        }
      }
    }

    void clearDiff(int bitIndex)
    {
      if (byteDiff != null)
      {
        byteDiff[bitIndex >> 5] &= ~(1 << (bitIndex & 0x1f));
      }
    }
    /**
     * Records a difference for the byte at bitIndex; the bitmask is allocated lazily on the first
     * mark, one bit per byte of the block, so a block with no differences keeps byteDiff null.
     */
    void markDiff(int bitIndex)
    {
      if (byteDiff == null)
      {
        byteDiff = new int[((values.length * wordSize) + 31) / 32];
      }
      byteDiff[bitIndex >> 5] |= (1 << (bitIndex & 0x1f));
    }

    int[] getDiff()
    {
      // Returns null while no differences have been collected.
      return byteDiff;
    }
  }
}
