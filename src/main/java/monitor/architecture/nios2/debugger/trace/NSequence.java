package monitor.architecture.nios2.debugger.trace;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.debugger.trace.Block;
import monitor.architecture.generic.debugger.trace.BlockGroup;
import monitor.architecture.generic.debugger.trace.BlockType;
import monitor.architecture.generic.debugger.trace.InstructionBlock;
import monitor.architecture.generic.debugger.trace.MarkerBlock;
import monitor.architecture.generic.debugger.trace.Sequence;
import monitor.architecture.nios2.debugger.instruction.IType;
import monitor.architecture.nios2.debugger.instruction.JType;
import monitor.misc.NodeLinkedList;
import monitor.misc.NumberFormat;

/**
 * Rebuilds the executed instruction blocks from Nios II trace messages. It disassembles forward
 * from a known PC to each flow control instruction the messages report.
 */
public class NSequence extends Sequence
{
  // Instruction size in bytes
  protected final BigInteger instrSize;

  // Branch types
  protected static final int BRANCH_NOP = 0;
  protected static final int BRANCH_UNCONDITIONAL_JUMP = 1;
  protected static final int BRANCH_CONDITIONAL_NOT_TAKEN = 2;
  protected static final int BRANCH_CONDITIONAL_TAKEN = 3;

  /**
   * The instruction size is taken from the architecture once. Every address step below moves by
   * this amount.
   */
  public NSequence(Debugger debugger, String name)
  {
    super(name);
    instrSize = BigInteger.valueOf(debugger.getArchitecture().getInstructionSize());
  }

  /**
   * The lastPC argument is the PC after the break to the agent. The copy kept in this.lastPC from
   * the previous call is what a resumed trace must sync against.
   */
  public void processTraceMessages(Debugger debugger, List<Message> messages, BigInteger lastPC, BigInteger exceptionAddress)
    throws ProcessingException
  {
    // Used for processing
    Iterator<Message> messageIt = messages.iterator();
    Message message;
    BigInteger pc;
    BigInteger addr;
    BigInteger prevAddress;
    int branches;
    int branchType;
    int instrType;
    Instruction instr;

    Set<BigInteger> branchDestAddresses;

    // Current instruction block
    InstructionBlock instrBlock;

    // Get first message
    if (!messageIt.hasNext()) {
      return;
    }
    message = messageIt.next();

    // Sometimes a gap or sync marker is needed to be put, which will be used to glue together
    // recent messages from the trace with previous ones
    boolean useOldBlockToGlue = true;

    // Check for validity of the new trace
    if (traceSeq.size() > 0) {
      // When resuming the trace must start with a sync message of the previous last PC
      if (!message.isSyncPoint() || !BigInteger.valueOf(message.getData()).equals(this.lastPC)) {
        // If trace does not contain a valid sync point,
        // a gap marker is added to signify the break between the two traces
        addBlock(MarkerBlock.GAP_MARKER);
        // Don't glue to the old instruction block
        useOldBlockToGlue = false;
      }
    } else {
      // An empty sequence has no old block to glue onto.
      useOldBlockToGlue = false;
    }

    // Look for the first valid sync marker in the trace
    while (!message.isSyncPoint() && messageIt.hasNext()) {
      message = messageIt.next();
    }
    // Check if a valid sync mark was found, if not abort processing
    if (!message.isSyncPoint()) {
      processingError("Could not find a synchronization point.");
      return;
    }

    // Update the last PC inside the sequence object, used to check validity of new segment
    this.lastPC = lastPC;

    // Store new address and initialize instruction block starting at sync address
    pc = BigInteger.valueOf(message.getData());
    // Sync marker is also used to glue to the previous trace
    if (useOldBlockToGlue && traceSeq.getTail().value.getType() == BlockType.INSTRUCTION) {
      // Store reference to last instruction block and try to checkout from the pureSeq
      instrBlock = ((InstructionBlock)traceSeq.getTail().value);
      // The tail block is reused only if this sequence held its last reference. A block still
      // shared elsewhere is left untouched and a fresh one starts at the sync address.
      if (instrBlock.decrRefCount() == 0) {
        // If the instruction block got completely unreferenced remove it from the sequence
        // and keep using it as the current instruction block
        instrBlock.incrRefCount();
        traceSeq.removeTail();
        // Recycle the instruction block object
        checkoutInstrBlock(instrBlock);
      } else {
        instrBlock.incrRefCount();
        instrBlock = new InstructionBlock(pc, pc.add(instrSize));
      }
    } else {
      instrBlock = new InstructionBlock(pc, pc.add(instrSize));
    }

    // Set of branch destination addresses
    branchDestAddresses = new HashSet<BigInteger>();

    // Group ID for instruction blocks
    int groupId = nextBlockId;
    // Set with block objects added to the latest group
    // Although it's a set it may contain only one block
    Set<Block> groupBlockSet = new HashSet<Block>();
    // Try to check if tail object is part of the fresh group
    NodeLinkedList.Node tailNode = traceSeq.getTail();
    // Blocks already in the tail group are collected so the new blocks can be grouped and
    // recompressed together with them.
    if (tailNode != null) {
      Block tailBlock = (Block)tailNode.value;
      // If last block is a group, get all unexpanded blocks, if not add the block itself to the set
      if (tailBlock instanceof BlockGroup) {
        Iterator<Block> it = ((BlockGroup)tailBlock).expandIterator();
        while (it.hasNext()) {         
          groupBlockSet.add(it.next());
        }
      } else if (!(tailBlock instanceof MarkerBlock)) {
        groupBlockSet.add(tailBlock);
      }
    }

    // Process remaining trace messages
    while (messageIt.hasNext()) {
      message = messageIt.next();

      // Each of these messages causes the program to leave the current basic block
      // and might cause the program to jump to an earlier part of the current basic block
      switch (message.getType()) {
        case Message.TYPE_BR:
          // Get the branch data word
          branches = (int)message.getData();
          // While there are still bits to process
          while (branches != 0) {
            // Check branch type
            branchType = branches & 3;
            // Process branch only if a conditional or unconditional branch was found
            if (branchType != BRANCH_NOP) {
              // Map the branch type to the expected flow control instruction type
              switch (branchType) {
              case BRANCH_UNCONDITIONAL_JUMP:
                instrType = Instruction.TYPE_UNCONDITIONAL_BRANCH;
                break;
              case BRANCH_CONDITIONAL_TAKEN:
              case BRANCH_CONDITIONAL_NOT_TAKEN:
                instrType = Instruction.TYPE_CONDITIONAL_BRANCH;
                break;
              default:
                throw new RuntimeException("Unknown branch type.");
              } 

              // Advance to next branch or jump instruction
              instr = advanceToFlowControlInstr(debugger, pc, instrType);

              // Store new PC from branch instruction
              pc = instr.getAddress();

              // Add instruction block to the sequence, note that the instruction block
              // is only processed if it has at least one instruction. So it's safe to just call
              // this addInstrBlock method without further checks.
              addInstrBlock(extendInstrBlock(instrBlock, pc.add(instrSize), groupId, groupBlockSet), groupId, groupBlockSet);

              // Update PC with the destination address of the branch instruction
              switch (branchType) {
              case BRANCH_UNCONDITIONAL_JUMP:
              case BRANCH_CONDITIONAL_TAKEN:
                pc = resolveBranchTakenAddress(instr);
                // Remember branch destination address when branch was taken
                branchDestAddresses.add(pc);
                break;
              case BRANCH_CONDITIONAL_NOT_TAKEN:
                // Continue after the branch instruction
                pc = pc.add(instrSize);
                break;
              }

              // Create new instruction block starting at updated PC
              instrBlock = new InstructionBlock(pc, pc);
            }

            // Shift branch word two bits to right
            branches >>>= 2;
          }
          break;

        case Message.TYPE_JUMP: 
          // Advance to the next jump instruction, add instruction block to the sequence
          addInstrBlock(extendInstrBlock(instrBlock, advanceToFlowControlInstr(debugger, pc, Instruction.TYPE_INDIRECT_BRANCH).getAddress().add(instrSize), groupId, groupBlockSet), groupId, groupBlockSet);
          // Update PC with the jump destination address
          pc = BigInteger.valueOf(message.getData());
          // Create new instruction block starting at new PC
          instrBlock = new InstructionBlock(pc, pc);
          break;  

        case Message.TYPE_INTERRUPT:
          // Exception occurs in the NEXT instruction, recover previous PC
          pc = BigInteger.valueOf(message.getData()).subtract(instrSize);
          // Add instruction block to the sequence and update PC
          addInstrBlock(extendInstrBlock(instrBlock, pc.add(instrSize), groupId, groupBlockSet), groupId, groupBlockSet);
          // Continue at the exception address with a new instruction block
          pc = exceptionAddress;
          instrBlock = new InstructionBlock(pc, pc);
          break;

        case Message.TYPE_SYNC: 
          // Get sync address and the next flow control instruction from the current PC
          addr = BigInteger.valueOf(message.getData());
          // TYPE_FLOW_CONTROL accepts any flow control instruction, since a sync can follow any kind.
          instr = advanceToFlowControlInstr(debugger, pc, Instruction.TYPE_FLOW_CONTROL);
          prevAddress = instr.getAddress();

          // The sync address must follow the flow control instruction or be its branch target
          if (!(addr.equals(prevAddress.add(instrSize))
              || ((instr.isType(Instruction.TYPE_CONDITIONAL_BRANCH) || instr.isType(Instruction.TYPE_UNCONDITIONAL_BRANCH))
                  && addr.equals(resolveBranchTakenAddress(instr))))) {
            processingError("Unable to synchronize with synchronization point. (" + message + ")");
            // Aborts processing
            return;
          }

          // Add instruction block to the sequence and update PC
          addInstrBlock(extendInstrBlock(instrBlock, prevAddress.add(instrSize), groupId, groupBlockSet), groupId, groupBlockSet);
          pc = addr;
          // Create new instruction block starting at new PC
          instrBlock = new InstructionBlock(pc, pc);
          break;

        // Skip gap message if the new PC equals the one after the current PC
        case Message.TYPE_GAP:
          addr = BigInteger.valueOf(message.getData());
          // Check if gap address is the one after the current PC
          if (addr.equals(pc.add(instrSize))) {
            // Just update the instruction block object end address
            pc = addr;
            instrBlock = extendInstrBlock(instrBlock, pc.add(instrSize), groupId, groupBlockSet);
          } else if (!addr.equals(pc)) {
            // Add current instruction block and gap signaling marker
            addInstrBlock(instrBlock, groupId, groupBlockSet);
            addBlock(MarkerBlock.GAP_MARKER);

            // Store gap address
            pc = addr;
            // Create new instruction block containing the instruction at the gap address
            instrBlock = new InstructionBlock(pc, pc.add(instrSize));
          }
          break;
      }
    }

    // If the final PC isn't the same as the program counter after the break to agent
    // then probably there's a sync or gap message missing in the end, so try to add one
    if (!pc.equals(this.lastPC)) {
      // If the break PC lies ahead, the block is extended up to it (exclusive). Otherwise the
      // block is closed and an empty one is started at the current PC.
      if (this.lastPC.compareTo(pc) > 0) {
        // Gap message
        instrBlock = extendInstrBlock(instrBlock, this.lastPC, groupId, groupBlockSet);
      } else {
        // Sync message
        addInstrBlock(instrBlock, groupId, groupBlockSet);
        // Create new instruction block at the current PC
        instrBlock = new InstructionBlock(pc, pc);
      }
    }

    // Add the instruction block if it isn't empty
    if (!instrBlock.getStartAddress().equals(instrBlock.getEndAddress())) {
      addInstrBlock(instrBlock, groupId, groupBlockSet);
    }

    // Process branch destination addresses, creating new blocks when necessary
    processBranchDestAddresses(branchDestAddresses, groupBlockSet);

    // Remember branch destination addresses as past addresses
    pastBranchDestAddresses.addAll(branchDestAddresses);

    // Get the information needed to recompress the sequence
    RecompressInfo recompressInfo = getRecompressInfo(traceSeq, groupBlockSet, groupId);

    // Node and index where compression starts
    NodeLinkedList.Node startNode;
    int startIndex;

    // Only expand several nodes if first node to be expanded isn't null
    if (recompressInfo.firstNode != null) {
      startNode = expand(traceSeq, recompressInfo.firstNode, recompressInfo.lastNode, groupBlockSet);
      startIndex = recompressInfo.firstNodeIndex;
    } else {
      startNode = traceSeq.getHead();
      startIndex = 0;
    }

    // Compress all blocks starting with startNode
    compress(startNode, startIndex);

    // Add instruction block glue to new sequence
    if (instrBlock.getStartAddress().equals(instrBlock.getEndAddress())) {
      addInstrBlock(instrBlock, groupId, groupBlockSet);
    }
  }

  // Try to expand the instruction block until the 'end' address, dealing with
  // blocks that begin with past branch destination addresses
  protected InstructionBlock extendInstrBlock(InstructionBlock block, BigInteger end, int groupId, Set<Block> groupBlockSet)
  {
    // Gets end address when block can't be extended
    BigInteger last = end.subtract(instrSize);

    // Loop through the instructions, adding the current block when the next instruction starts a basic block
    BigInteger addr = block.getStartAddress().add(instrSize).max(block.getEndAddress());
    // Scanning starts past both the block start and its current end, because those addresses are
    // already covered. The last instruction before end is checked as well.
    while (addr.compareTo(last) <= 0) {
      if (pastBranchDestAddresses.contains(addr)) {
        // Extends current block until previously added block
        block.extendBlock(addr);
        // Add newly expanded block to the list
        addInstrBlock(block, groupId, groupBlockSet);
        // Create new block with the branch destination address and try again
        return extendInstrBlock(new InstructionBlock(addr, addr), end, groupId, groupBlockSet);
      }
      addr = addr.add(instrSize);
    }

    // Extend the instruction block up to the end address
    block.extendBlock(end);
    return block;
  }

  // Advance address to the next flow control instruction with given branch type
  protected Instruction advanceToFlowControlInstr(Debugger debugger, BigInteger address, int expectedType)
    throws ProcessingException
  {
    // Holds disassembled instruction
    Instruction instr;
    
    try {
      // Disassemble instruction
      instr = debugger.getDisassembler().disassemble(address);
      // Advance to next flow control instruction
      while (!instr.isType(Instruction.TYPE_FLOW_CONTROL)) {
        // Update address and disassemble instruction at new address
        address = address.add(instrSize);
        instr = debugger.getDisassembler().disassemble(address);
      }
    } catch (Exception ex) {
      processingError("Error disassembling instruction (at "
          + debugger.getArchitecture().convertMemoryAddressValueToString(address, NumberFormat.UNSIGNED_HEXADECIMAL, true, true) + ".");
      return null;
    }

    // Verify if flow control instruction has the expected branch type
    if (instr.isType(expectedType)) {
      return instr;
    } else {
      processingError("Unexpected flow control instruction (at "
          + debugger.getArchitecture().convertMemoryAddressValueToString(instr.getAddress(), NumberFormat.UNSIGNED_HEXADECIMAL, true, true)
          + "); expecting type " + expectedType);
      return null;
    }
  }

  // Architecture specific method to resolve the branch taken address
  protected BigInteger resolveBranchTakenAddress(Instruction instr)
  {
    // An IType immediate is a signed 16-bit offset from the next instruction. For example, at
    // 0x1000 an immediate of 0xFFF8 gives 0x1004 - 8 = 0x0FFC.
    if (instr instanceof IType) {
      return instr.getAddress().add(instrSize).add(BigInteger.valueOf((short)((IType)instr).getImmValue()));
    } else if (instr instanceof JType) {
      // A JType immediate is a word index in the call's 256 MB region, so 0x400 at 0xC8000000
      // gives address 0xC0001000.
      return instr.getAddress().and(BigInteger.valueOf(0xF0000000L)).or(BigInteger.valueOf(((JType)instr).getImmValue()*4));
    } else {
      throw new IllegalArgumentException("Cannot resolve branch taken address!");
    }
  }
}
