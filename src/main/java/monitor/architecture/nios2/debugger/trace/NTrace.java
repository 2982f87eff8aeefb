package monitor.architecture.nios2.debugger.trace;

import java.math.BigInteger;
import java.util.LinkedList;
import java.util.List;

import monitor.Logger;
import monitor.Util;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.gdb.Connection;
import monitor.architecture.generic.debugger.gdb.GDBDebugger;
import monitor.architecture.generic.debugger.trace.Block;
import monitor.architecture.generic.debugger.trace.BlockType;
import monitor.architecture.generic.debugger.trace.Sequence;
import monitor.architecture.generic.debugger.trace.Trace;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.config.PTFFile;
import monitor.misc.NodeLinkedList;
import monitor.misc.Tree;

/**
 * The Nios II trace reads its raw buffer through GDB "qPart:trace" commands. It feeds the same
 * messages to both the debug and the pure sequences.
 */
public class NTrace extends Trace
{
  // Exception address
  protected BigInteger exceptionAddress;

  // Constants necessary for trace setup
  protected static final String SETUP_CMD_PREFIX = "qPart:trace:setup::";
  protected static final String RESET_FLAGS = "o";
  protected static final String SETUP_FLAGS = "OXflsd";
  /**
   * A 9-byte read holds two entries and a 5-byte reply holds one. Read as a little-endian bit
   * stream, each entry is 32 data bits followed by 4 type bits, 36 bits in all.
   */
  protected static final int MESSAGE_PAIR_SIZE = 9;
  protected static final int MESSAGE_ONE_SIZE = 5;

  /**
   * Constructor.
   *
   * @param debugger The debugger associated with the trace.
   */
  public NTrace(Debugger debugger)
  {
    super(debugger);
  }

  // Launch the trace
  public void launch()
  {
    // Call parent method
    super.launch();
    if (enabled) {
      // Extract additional information needed to perform processing
      // Currently only the exception address field is extracted from the system PTF file
      exceptionAddress = extractExceptionAddress();
      // Without an exception address, interrupt messages cannot be decoded, so the trace stays
      // disabled.
      enabled = exceptionAddress != null;
    }
  }

  public void setEnabled(boolean enable)
  {
    // If enabling/disabling the trace is necessary
    if (enabled != enable) {
      // Call parent method
      super.setEnabled(enable);

      // When enabling, the parent is enabled first and then set again to the result of
      // resetTraceBuffer. A failed setup therefore leaves the trace disabled.
      if (!enable) {
        // Get GDB debugger to use later
        Connection connection = ((GDBDebugger)debugger).getConnection();

        try {
          // Reset the trace buffer
          if (!connection.sendCommand(SETUP_CMD_PREFIX + RESET_FLAGS).equals("OK")) {
            Logger.warning("WARNING: Could not disable trace.");
            return;
          }
        } catch (DebuggerException ex) {
          Logger.warning("Could not disable trace. (" + ex + ")");
          return;
        }
      } else {
        // Try to reset the trace and set it up
        super.setEnabled(resetTraceBuffer());
      }
    }
  }

  // Reset trace to initial state
  protected boolean resetTraceBuffer()
  {
    // Get GDB debugger to use later
    Connection connection = ((GDBDebugger)debugger).getConnection();

    try {
      // Reset the trace buffer
      if (!connection.sendCommand(SETUP_CMD_PREFIX + RESET_FLAGS).equals("OK")) {
        Logger.warning("WARNING: Could not reset trace. Trace is disabled.");
        return false;
      }
      // Set up the trace
      if (!connection.sendCommand(SETUP_CMD_PREFIX + SETUP_FLAGS).equals("OK")) {
        Logger.warning("WARNING: Could not set up trace. Trace is disabled.");
        return false;
      }
      return true;
    } catch (DebuggerException ex) {
      Logger.warning("Could not reset trace buffer. (" + ex + ")");
      return false;
    }
  }

  protected void doTraceProcessing(Block gapMarker, Block newGapBlock)
  {
    LinkedList<Message> traceMessages;

    // Stores recent trace messages
    traceMessages = new LinkedList<Message>();

    // Read and store recent trace messages, waiting until they can be read
    while (!readTraceData(traceMessages)) {
      // Wait some time before trying to capture trace data
      try {
        Thread.sleep(50);
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        return;
      }
    }

    // Get current value of the program counter
    BigInteger pc = debugger.getRegisters().getValue(debugger.getRegisters().getProgramCounter());

    // Add the marker block before the new trace and move it after a following gap block
    try {
      NodeLinkedList.Node gapNode = null;
      if (gapMarker != null) {
        // The marker's node is kept so it can be moved after a gap block that processing places
        // right behind it.
        gapNode = debugSeq.addBlock(gapMarker);
      }
      // Process the trace messages for the debugger sequence
      ((NSequence)debugSeq).processTraceMessages(debugger, traceMessages, pc, exceptionAddress);

      if (newGapBlock != null) {
        debugSeq.addBlock(newGapBlock);
      }

      NodeLinkedList.Node nextNode = (gapNode != null) ? gapNode.getNext() : null;
      if (nextNode != null) {
        if (((Block)nextNode.value).getType() == BlockType.GAP) {
          NodeLinkedList debugList = debugSeq.getList();
          debugList.unlink(gapNode);
          debugList.addAfter(nextNode, gapMarker);
        }
      }
    } catch (Sequence.ProcessingException ex) {
      // Prints error message
      Logger.error("TRACE ERROR: (" + ex + ")");
    }

    // Process the same trace messages for the pure sequence
    try {
      ((NSequence)pureSeq).processTraceMessages(debugger, traceMessages, pc, exceptionAddress);
    } catch (Sequence.ProcessingException ex) {
      // Prints error message
      Logger.error("TRACE ERROR: (" + ex + ")");
    }
  }

  // Stores new trace data available into the messages queue
  protected boolean readTraceData(LinkedList<Message> messages)
  {
    // Get GDB debugger to read trace commands
    Connection connection = ((GDBDebugger)debugger).getConnection();
    // Temporary values
    String result;
    long part1, part2;
    long data1, data2;
    byte type1, type2;
    int index = 0;

    // Reads continue until the reply is "OK" or null. The offset advances by 9 each time (hex "0",
    // "9", "12", ...), even when the reply has an unexpected length and is skipped.
    while (true) {
      try {
        // Read trace from the correct position in order to always read packets whose size is in the form 9N
        result = connection.sendCommand("qPart:trace:read::" + Util.intToHex(index, 0) + "," + MESSAGE_PAIR_SIZE);
      } catch (DebuggerException ex) {
        return false;
      }

      // Verify command status
      if (result == null) {
        // Command failed, abort processing
        Logger.error("ERROR: No trace data available.");
        return true;
      } else if (result.equals("OK")) {
        // No more trace data available
        return true;
      } else {
        // Parse data from trace. Each trace entry has 4 bytes of data and a type
        // If the type is 0 or 11, then it is not used:
        //  0 means nothing to deliver
        // 11 means debug message
        if (result.length()==MESSAGE_PAIR_SIZE*2) {
          // First trace entry
          part1 = Util.hexToLong(result.substring(0, 10));
          // The first entry's data is bytes 0 to 3 read little-endian. Its type is the low nibble
          // of byte 4.
          data1 = (part1>>8)&0xFFFFFFFFL;
          data1 = Util.swapEndianess32(data1);
          type1 = (byte)(part1&0xF);
          // Second trace entry
          part2 = Util.hexToLong(result.substring(8));
          // The second entry's data is the high nibble of byte 4 as its low 4 bits, with bytes 5
          // to 8 above it. Its type is the high nibble of byte 8.
          data2 = Util.swapEndianess32(part2&0xFFFFFFFFL)<<4&0xFFFFFFFFL | part2>>36&0xF;
          type2 = (byte)((part2&0xF0)>>4);

          // Add entries to the trace list if they're valid
          if (type1!=Message.TYPE_NOP && type1!=Message.TYPE_DEBUG) {
            // Prepending reverses the order: the final list runs opposite to the read order, and
            // each pair's second entry comes before its first.
            messages.add(0, new Message(data1, type1));
          }

          if (type2!=Message.TYPE_NOP && type2!=Message.TYPE_DEBUG) {
            messages.add(0, new Message(data2, type2));
          }
        } else if (result.length()==MESSAGE_ONE_SIZE*2) {
          // First trace entry
          part1 = Util.hexToLong(result);
          data1 = (part1>>8)&0xFFFFFFFFL;
          data1 = Util.swapEndianess32(data1);
          type1 = (byte)(part1&0xF);

          // Add entries to the trace list if they're valid
          if (type1!=Message.TYPE_NOP && type1!=Message.TYPE_DEBUG) {
            messages.add(0, new Message(data1, type1));
          }
        }
      }

      // Update index
      index += MESSAGE_PAIR_SIZE;
    }
  }

  // Nios II trace specific method to create trace sequence object
  protected Sequence createSequence(String name)
  {
    return new NSequence(debugger, name);
  }

  // Retrieves the exception address from the system PTF file, necessary for trace decompression
  protected BigInteger extractExceptionAddress()
  {
    // Get parser object
    PTFFile systemPTF = ((Nios2)debugger.getArchitecture()).getSystemConfig().getSystemPTF();
    // Holds found nodes
    List<Tree.Node> validNodes;
    // Holds data extracted
    String excSlave, excOffset, baseAddress;
    // Position of forward-slash character
    int pos;
    // Final address, i.e. base address + offset
    BigInteger addr;

    // Search for the exception in the SYSTEM section
    validNodes = (List)systemPTF.getNodeAt("SYSTEM\\MODULE");
    // Initialize values
    excSlave = null;
    excOffset = null;
    addr = null;

    // Look into each node found for the correct class
    for (Tree.Node node : validNodes) {
      // Each node contains a NodeInfo object
      PTFFile.NodeInfo nodeInfo = ((PTFFile.NodeInfo)node.value);
      // Get class property
      String className = nodeInfo.getPropertyValue("class");
      // Check if property exists and if it has the correct value, if so perform data extraction
      if (className != null && className.equals("altera_nios2")) {
        // Try to get data from tree, if any exception occurs, leave
        try {
          // Get name of module containing exception slave
          excSlave = nodeInfo.getPropertyAt("WIZARD_SCRIPT_ARGUMENTS\\exc_slave");
          // Get exception offset
          excOffset = nodeInfo.getPropertyAt("WIZARD_SCRIPT_ARGUMENTS\\exc_offset");
        } catch (IllegalArgumentException exc) {
          Logger.error("TRACE ERROR: Could not extract exception information from system PTF.");
          return null;
        }

        // Stop looking
        break;
      }
    }

    // Check if exception slave contains valid information
    pos = excSlave.indexOf('/');
    if (pos == -1) {
      Logger.error("TRACE ERROR: Exception slave string is not in the expected format.");
      return null;
    }
    // Find the base address for the exception addresses
    String exceptionModuleName = excSlave.substring(0, pos);
    String exceptionSlaveName  = excSlave.substring(pos+1);
    try {
      baseAddress = systemPTF.getPropertyAt("SYSTEM\\MODULE " + exceptionModuleName + "\\"
          + "SLAVE " + exceptionSlaveName + "\\SYSTEM_BUILDER_INFO\\Base_Address");
    } catch (IllegalArgumentException exc) {
      Logger.error("TRACE ERROR: Could not extract base address of exception memory device.");
      return null;
    }

    // Remove the two-character prefix and parse the values as hexadecimal
    try {
      // Generate base address as raw BigInteger object
      addr = new BigInteger(baseAddress.substring(2), 16);
      // Add exception offset
      addr = addr.add(new BigInteger(excOffset.substring(2), 16));
    } catch (NumberFormatException exc) {
      Logger.error("TRACE ERROR: Could not parse base address and exception offset strings.");
      return null;
    }

    // Return computed address
    return addr;
  }
}
