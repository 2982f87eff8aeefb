package monitor.architecture.generic.debugger.trace;

import java.math.BigInteger;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import monitor.Logger;
import monitor.misc.NodeLinkedList;
import monitor.misc.NodeLinkedList.Node;
import monitor.misc.OffsetVector;

/**
 * The trace sequence, to which trace blocks are appended and are compressed into smaller repetitive sequences.
 */
public abstract class Sequence {
  
  /**
   * A mapping from the key of an instruction block to the instruction block with that key.
   * This is all the instruction blocks currently in the trace. 
   */
  protected HashMap<BigInteger, InstructionBlock> instrBlockMap;
  
  /**
   * A mapping from a block group to the shared instance that is equal to it, used to detect when there is
   * already a block group equal to another, in which case they can be shared.
   */
  protected HashMap<BlockGroup, BlockGroup> blockGroups;
  
  /** 
   * The branch destination addresses seen in previously processed traces.
   */
  protected HashSet<BigInteger> pastBranchDestAddresses;

  /** 
   * The list of blocks representing the trace, grouped and compressed into a smaller sequence of instructions.
   */
  protected NodeLinkedList<Block> traceSeq;
  
  /** 
   * The id that is assigned to the next created block.
   */
  protected int nextBlockId;
  
  /** 
   * The value of a program counter at the last point in the recorded trace, if known. 
   */
  protected BigInteger lastPC;
  
  /** The name of this sequence, for debugging purposes. */
  protected final String debugName;
  
  /** The id for the first block in a trace sequence. */
  protected static final int FIRST_BLOCK_ID = 0;
  
  /**
   * Constructs an empty trace sequence object.
   */
  public Sequence(String name) {
    debugName = name;
    instrBlockMap = new HashMap<BigInteger, InstructionBlock>();
    blockGroups = new HashMap<BlockGroup, BlockGroup>();
    traceSeq = new NodeLinkedList<Block>();
    pastBranchDestAddresses = new HashSet<BigInteger>();
    // clear resets every structure and sets the id counter to FIRST_BLOCK_ID, so all fields must
    // exist before this call.
    clear();
  }
  
  /**
   * Gets the list containing the compressed sequense of blocks in the trace as they occur.
   * @return the list of blocks in the trace
   */
  public NodeLinkedList<Block> getList() {
    return traceSeq;
  }
  
  /**
   * Adds a block to the compressed trace sequence. Note Node object returned is invalid after
   * trace sequence is compressed. 
   * @param block is the block to add to the trace
   */
  public Node<Block> addBlock(Block block) {
    return traceSeq.addToTail(block);
  }
  
  /**
   * Resets trace sequence and all the structures that reference it. 
   */
  public void clear() {
    instrBlockMap.clear();
    blockGroups.clear();
    traceSeq.clear();
    pastBranchDestAddresses.clear();
    lastPC = null;
    nextBlockId = FIRST_BLOCK_ID;
  }
  
  /**
   * Removes an instruction block from those in sequence.
   * @param block is the block returned by when calling <code>commitInstrBlock</code>
   */
  protected void checkoutInstrBlock(InstructionBlock block) {
    // Checkout is allowed only when this is the block's last reference. Otherwise it throws after
    // the count has already been lowered.
    if (block.decrRefCount() != 0) {
      throw new RuntimeException("Checking out InstructionBlock with more than one reference!");
    }

    instrBlockMap.remove(block.getKey());
  }
  
  /**
   * Adds an instruction block to those in sequence.
   * @param block is the block to add
   * @return the block that has actually been added -- might not be the same as the parameter
   * since that block might already exist
   */
  protected InstructionBlock commitInstrBlock(InstructionBlock block) {
    InstructionBlock committedBlock = instrBlockMap.get(block.getKey());
    if (committedBlock == null) {
      instrBlockMap.put(block.getKey(), block);
      committedBlock = block;
      if (committedBlock.getId() < 0) {
        committedBlock.setId(nextBlockId++);
      }
    }
    
    // A block found under an existing key is not stored, but it may already have taken the newest
    // id (for example from an earlier call). Taking that id back keeps committed ids contiguous.
    // Callers rely on this, because an id at or above a limit means the block is new.
    if ((block.getId() != committedBlock.getId()) && (block.getId() == (nextBlockId - 1))) {
      // The block wasn't really committed, so don't allocate the block id for it so keeps all that
      // are committed as sortable by that field.
      nextBlockId--;
    }
    
    committedBlock.incrRefCount();
    return committedBlock;
  }
  
  /**
   * Add an instruction block to the trace sequence and check if it is a split block.
   * @param block the instruction block to add
   * @param newblockIdLimit the block id that when block id is greater or equal to it,
   * then block has not been in the sequence (was split from another block)
   * @param splitBlocks the set of blocks that were split from other blocks
   * @return the block that was actually added to the trace (may be a block that already
   * was in the trace if "block" is identical to it)
   */
  protected InstructionBlock addInstrBlock(InstructionBlock block, int newblockIdLimit, Set<Block> splitBlocks) {
    InstructionBlock committedBlock = commitInstrBlock(block);
    addBlock(committedBlock);
    // An id below the limit means the committed block existed before this batch, so it is added to
    // the set the caller passes for later expansion.
    if (committedBlock.getId() < newblockIdLimit) {
      splitBlocks.add(committedBlock);
    }
    return committedBlock;
  }
  
  /**
   * Processes the trace sequence to group it into larger blocks and then compresses it to
   * make it as small as possible.
   * @param newblockIdLimit if a block with this id or greater is found in the trace,
   * then that block needs processing
   * @param branchDestAddrs the set of addresses in the processed trace where branches
   * have been seen; indicates where apparent block breaks occurred and so makes sure 
   * blocks are broken at those points.
   * @param splitBlocks the set of blocks that have been split from others, so will need
   * to be split in the blocks list if they are present
   */
  protected void doPostProcessing(int newblockIdLimit, Set<BigInteger> branchDestAddrs, Set<Block> splitBlocks) {
    processBranchDestAddresses(branchDestAddrs, splitBlocks);
    // The addresses are recorded only after they have been applied to the current blocks.
    pastBranchDestAddresses.addAll(branchDestAddrs);
    
    // Find out where recompression has to start
    RecompressInfo recompressInfo = getRecompressInfo(traceSeq, splitBlocks, newblockIdLimit);
    
    Node<Block> startNode;
    int startIndex;
    if (recompressInfo.firstNode != null) {
      // Only groups holding split blocks are expanded, so compression can rebuild them from the
      // new pieces. Without split blocks, compression restarts at the head.
      startNode = expand(traceSeq, recompressInfo.firstNode, recompressInfo.lastNode, splitBlocks);
      startIndex = recompressInfo.firstNodeIndex;
    } else {
      startNode = traceSeq.getHead();
      startIndex = 0;
    }

    compress(startNode, startIndex);
  }
  
  /**
   * Processes the blocks in the execution trace in order to divide trace into blocks by aligning
   * block boundaries to branch instruction boundaries.
   * @param branchDestAddrs the set of addresses where a branch destination was determined
   * @param splitBlocks the set of split blocks; blocks that are split again are removed from it
   */
  protected void processBranchDestAddresses(Set<BigInteger> branchDestAddrs, Set<Block> splitBlocks) {
    Vector<InstructionBlock> splitList = new Vector<InstructionBlock>();
    for (BigInteger destAddr : branchDestAddrs) {
      splitList.clear();
      
      // Go through all the recorded instruction blocks searching for the containing block.
      for (InstructionBlock block : instrBlockMap.values()) {
        // Only an address strictly inside a block splits it. An address equal to the block's start
        // needs no split.
        if ((destAddr.compareTo(block.getStartAddress()) > 0)
            && (destAddr.compareTo(block.getEndAddress()) < 0)) {
          // Must break this block into 2
          InstructionBlock lowerBlock =
              new InstructionBlock(block.getStartAddress(), destAddr);
          InstructionBlock upperBlock =
              new InstructionBlock(destAddr, block.getEndAddress());
          
          // Entries are stored as triples of original, lower and upper block, and the loop below
          // reads them back three at a time.
          splitList.add(block);
          splitList.add(lowerBlock);
          splitList.add(upperBlock);
        }
      }
      
      // Add the blocks in splitList in the trace.
      Iterator<InstructionBlock> splitIter = splitList.iterator();
      while (splitIter.hasNext()) {
        InstructionBlock origBlock = splitIter.next();
        InstructionBlock lowerBlock = splitIter.next();
        InstructionBlock upperBlock = splitIter.next();

        // Split out the original block
        instrBlockMap.remove(origBlock.getKey());

        // Preserve the id of the original block in this one
        lowerBlock.setId(origBlock.getId());
          
        // Commit the lower and upper blocks to the sequence
        InstructionBlock committedLowBlock = commitInstrBlock(lowerBlock);
        InstructionBlock committedUpBlock = commitInstrBlock(upperBlock);

        // Go through blocks looking for ones to split.
        Node<Block> node = traceSeq.getHead();
        // Every occurrence of the original block in the trace is replaced by the lower block
        // followed by the upper block.
        while (node != null) {
          if (origBlock == node.value) {
            Node<Block> origNode = node;
            Node<Block> lowerNode = traceSeq.addAfter(node, committedLowBlock);
            Node<Block> upperNode = traceSeq.addAfter(lowerNode, committedUpBlock);
            node = upperNode.getNext();
            
            traceSeq.unlink(origNode);
          } else {
            node = node.getNext();
          }
        }
        
        splitBlocks.remove(origBlock);
        instrBlockMap.remove(origBlock);
      }
    }
  }
  
  /**
   * Processes an error that can affect the processing of the rest of the trace, so processing should stop.
   * @param msg is the error message string describing the error that occured
   * @throws ProcessingException always
   */
  protected void processingError(String msg) throws ProcessingException {
    throw new ProcessingException(msg);
  }

  /**
   * Gets the trace blocks that make up the minimal sequence or blocks in the trace that need
   * recompression because they may include blocks that are new or have been changed, so may
   * contain new repeating sequences.
   * @param traceSeq is the list of grouped blocks in the trace
   * @param splitBlocks are the blocks that have been split from other blocks
   * @param blockIdLimit if a block's id equals or exceeds this limit, then that block
   * and the block group it is contained in is new or has been changed
   * @return an object containing the first node in the minimal sequence of blocks to recompress,
   * as well as the block index it is at in the expanded trace.
   */
  protected RecompressInfo getRecompressInfo(NodeLinkedList<Block> traceSeq, Set<Block> splitBlocks,
      int blockIdLimit) {
    Node<Block> startNode = null, endNode = null;
    Node<Block> node = traceSeq.getHead();
    int blockIndex = 0;
    boolean foundStart = false;
    while (node != null) {
      Block block = node.value;
      
      // If reached end, then stop
      if (block.getId() >= blockIdLimit) {
        break;
      }
    
      // If we haven't found the start yet, then
      if (!foundStart) {
        if (block instanceof BlockGroup) {
          if (((BlockGroup)block).containsOneOf(splitBlocks)) {
            startNode = node;
            foundStart = true;
          }
        } else {
          if (splitBlocks.contains(block)) {
            startNode = node;
            foundStart = true;
          }
        }
      }
      endNode = node;

      // Get the total number of block ids
      if (!foundStart) {
        if (block instanceof BlockGroup) {
          blockIndex += ((BlockGroup)block).getExpandedLength();
        } else {
          blockIndex++;
        }
      }
      node = node.getNext();
    }
    
    if (!foundStart) {
      startNode = null;
    }

    return new RecompressInfo(startNode, endNode, blockIndex);
  }

  /**
   * Compresses sequences of blocks starting at a given node into the smallest sequence of blocks possible.
   * @param firstNode is the node to start compression at
   * @param firstBlockIndex is the block index of the first node
   */
  protected void compress(Node<Block> firstNode, int firstBlockIndex) {
    Node<Block> lastBlock = traceSeq.getTail();
    // The part of the trace from firstNode to the tail is detached and compressed on its own, then
    // appended back in place. Blocks before firstNode are not touched.
    traceSeq.unlink(firstNode, lastBlock);
    NodeLinkedList<Block> uncompressedSeq = 
        new NodeLinkedList<Block>(firstNode, lastBlock);
    boolean compressed;
    // Each pass can expose new runs or repeats for the other method to find, so passes continue
    // until neither method reports a change.
    do {
      compressed = false;
      compressed |= compressRepeatingBlocks(uncompressedSeq);
      compressed |= compressRepeatingSequences(uncompressedSeq, firstBlockIndex);
    } while (compressed);
    traceSeq.addToTail(uncompressedSeq);
  }
  
  /**
   * Expands a block, and all nested blocks.
   * @param targetList is the list of blocks to expand
   * @param firstNode is the first node in a list of blocks that need expansion
   * @param lastNode is the last node in a list of blocks that need expansion
   * @param expandedBlocks is the set of blocks that have been split from other blocks and need expansion
   * @return the first node in the newly expanded blocks
   */
  protected Node<Block> expand(NodeLinkedList<Block> targetList, Node<Block> firstNode, Node<Block> lastNode, Set<Block> expandedBlocks) {
    Node<Block> node = firstNode;
    Node<Block> startNode = firstNode;
    boolean first = true;
    boolean lastNodeProcessed = false;
    do {
      // The last-node test is made before expansion, because a group at lastNode is unlinked and
      // the loop would otherwise run past it.
      lastNodeProcessed = (node == lastNode);
      Block block = node.value;
      if (block instanceof BlockGroup) {
        BlockGroup blockGroup = (BlockGroup)block;
        if (blockGroup.containsOneOf(expandedBlocks)) {
          Iterator<Block> iter = blockGroup.expandIterator();
          while (iter.hasNext()) {
            Block expandedBlock = iter.next();
            Node<Block> expandedNode = targetList.addBefore(node, expandedBlock);
            // If the first node is itself expanded, the result starts at its first expanded block
            // rather than at the unlinked group.
            if (first) {
              startNode = expandedNode;
              first = false;
            }
          }
          node = targetList.unlink(node);
          first = false;
          continue;
        }
      }
      first = false;
      node = node.getNext();
    } while (!lastNodeProcessed);
    return startNode;
  }

  /**
   * Finds repeating sequences in a list of blocks and changes the list to compress these repeating sequences.
   * @param traceSeq is the list of blocks to find and compress
   * @param firstIndex the block id for the first block at the head of the list
   * @return whether any sequences were actually compressed
   */
  protected boolean compressRepeatingSequences(NodeLinkedList<Block> traceSeq, int firstIndex) {
    // Step 1: record, for every block position, the repeating sequences passing through it
    // Step 2: resolve overlapping sequences and prune redundant ones
    // Step 3: replace each remaining sequence instance in the trace with a composed block group
    
    if (traceSeq.size() == 0) {
      return false;
    }

    // Make it so can calculate indexes only relative to the beginning of the new trace
    traceSeq.setIndexOffset(-firstIndex);

    RepeatingSequencesInfo repInfo = enumerateRepeatingSequences(traceSeq, firstIndex);

    int i = firstIndex;
    // The loop only ends once no index before the end is handed back for more work.
    while (i < repInfo.allBlockInfo.size()) {
      i = processRepeatingSequenceBlock(repInfo, i);
    }
    
    pruneRedundantRepeatSequences(repInfo);
    
    // A change is reported only when some repeating sequence remains after splitting and pruning.
    boolean modified = repInfo.seqMap.size() > 0;
    
    // Now go through the remaining sequences and replace them with block groups
    doRepeatingSequencesCompression(repInfo);
    
    return modified;
  }
  
  /**
   * Finds and enumerates all the repeating sequences in a list of blocks.
   * @param traceSeq is the list of blocks whose repeating sequences are to be enumerated
   * @param firstIndex the block id for the first block at the head of the list
   * @return the newly built repeat sequence information object
   */
  protected RepeatingSequencesInfo enumerateRepeatingSequences(NodeLinkedList<Block> traceSeq, int firstIndex) {
    // Step 1: Populate block info vector
    Node<Block>[] nodes = new Node[3];
    nodes[0] = traceSeq.getTail();
    for (int i = 1; i < nodes.length; i++) {
      Node<Block> node = nodes[i-1].getPrev();
      if (node == null) {
        node = nodes[i-1];
      }
      nodes[i] = node;
    }
    OffsetVector<NodeLinkedList<RepeatSequenceBlockInfo>> blockInfo =
        new OffsetVector<NodeLinkedList<RepeatSequenceBlockInfo>>(-firstIndex, traceSeq.size());
    for (int i = 0; i < traceSeq.size(); i++) {
      blockInfo.add(null);
    }
      
    // Map, storing a set of unique RepeatSequenceInfo objects
    HashMap<SequenceBlock, RepeatSequenceInfo> seqMap = new HashMap<SequenceBlock, RepeatSequenceInfo>();
    
    Node<Block> firstNode = traceSeq.getHead();
    int index = firstIndex;
    Vector<Node<Block>> blockSequences = new Vector<Node<Block>>();
    // nodes[2] is two nodes before the tail, so the outer loop never starts a search where fewer
    // than two later blocks are left. A repeat needs a gap of at least two blocks and a length of
    // at least two. In a list of one or two nodes, nodes[1] and nodes[2] fall back to an earlier
    // node so the stop point still exists.
    while (firstNode != nodes[2]) {
      if (firstNode.value.getType() == BlockType.INSTRUCTION ||
          firstNode.value.getType() == BlockType.INSTRUCTION_GROUP) {
        // Look for blocks repeating beyond this block, starting at index + 2.
        blockSequences.clear();
        // Searching starts two blocks ahead. A sequence of two or more blocks cannot repeat one
        // position later without overlapping itself, and a block repeated back to back is left to
        // compressRepeatingBlocks.
        Node<Block> node = firstNode.getNext().getNext();
        int startIndex = index + 2;
        // Entries are indexed by sequence length minus 2
        Vector<RepeatSequenceInfo> seqInfo = new Vector<RepeatSequenceInfo>();
        Node<Block> firstFoundNode = null;
        while ((node != null) && (node != nodes[0])) {
          if (firstNode.value == node.value) {
            // Passing firstFoundNode stops later matches from extending the first instance into
            // the earliest repeat already found for this start.
            int seqlen = matchMaximalRepeatingSequence(firstNode, node, firstFoundNode);
            if (seqlen > 1) {
              // Only sequences of at least two blocks are recorded
              if (firstFoundNode == null) {
                firstFoundNode = node;
              }
              // Slot seqlen - 2 holds the sequence of that length. For example, length 2 uses slot
              // 0 and length 5 uses slot 3, so the vector grows to seqlen - 1 entries.
              seqInfo.ensureCapacity(seqlen - 2 + 1);
              while ((seqlen - 2) >= seqInfo.size()) {
                seqInfo.add(null);
              }
              
              RepeatSequenceInfo sequence = seqInfo.elementAt(seqlen - 2);
              if (sequence == null) {
                // First matching sequence of this length, so add it now
                Block[] seqBlocks = new Block[seqlen];
                Node<Block> seqNode = firstNode;
                for (int i = 0; i < seqlen; i++) {
                  seqBlocks[i] = seqNode.value;
                  seqNode = seqNode.getNext();
                }

                SequenceBlock seqBlock = new SequenceBlock(seqBlocks);
                sequence = seqMap.get(seqBlock);
                // A sequence with the same blocks may already have been recorded from an earlier
                // start block. Reusing it gathers all instances under one RepeatSequenceInfo, and
                // the current start is added to it.
                if (sequence == null) {
                  sequence = new RepeatSequenceInfo(seqBlock, seqlen, index); 
                  seqMap.put(seqBlock, sequence);
                } else {
                  sequence.addStartPosition(index);
                }
              }
              seqInfo.set(seqlen - 2, sequence);
              sequence.addStartPosition(startIndex);
            }
          }
          
          node = node.getNext();
          startIndex++;
        }

        // Add all the matching sequences.
        for (int i = 0; i < seqInfo.size(); i++) {
          RepeatSequenceInfo firstRepSeq = seqInfo.elementAt(i);
          if (firstRepSeq == null) {
            continue;
          }
          // Every instance of the longest match also holds each shorter prefix found from this
          // start. Those prefixes get the same start positions, so nested candidates are known
          // everywhere the longer one occurs.
          for (int startPos : firstRepSeq.getStartPositions()) {
            if (findRepeatingSequence(blockInfo, startPos, firstRepSeq.getLength()) == null) {
              fillInRepeatingSequenceBlockInfo(blockInfo, startPos, firstRepSeq);
            }
            
            // For every shorter sequence, also add it to sequence info, if not already there
            for (int j = 0; j < i; j++) {
              RepeatSequenceInfo repSeq = seqInfo.elementAt(j);
              if (repSeq == null) {
                continue;
              }
              
              if (findRepeatingSequence(blockInfo, startPos, repSeq.getLength()) == null) {
                fillInRepeatingSequenceBlockInfo(blockInfo, startPos, repSeq);
              }
              repSeq.addStartPosition(startPos);
            }
          }
        }
      }
      index++;
      firstNode = firstNode.getNext();
    }
    
    return new RepeatingSequencesInfo(blockInfo, seqMap, traceSeq, firstIndex);
  }

  /**
   * Finds the longest repeating sequence of blocks beyond two block positions.
   * @param blockA is the first position in the new block list
   * @param blockB is the second position in the new block list
   * @param endNodeB a node the first sequence must not reach, or null
   * @return the length of the maximal common repeating sequence
   */
  protected int matchMaximalRepeatingSequence(Node<Block> blockA, Node<Block> blockB, Node<Block> endNodeB) {
    int length = 1;
    Node<Block> nodeA = blockA.getNext();
    Node<Block> nodeB = blockB.getNext();
    Block currentBlock = blockA.value;
    // Matching stops when the first run reaches the second run's start, so the instances never
    // overlap. It also stops at a run end, at a change of block, at a block that repeats the
    // previous one (runs belong to repeat blocks), and at any block that is not an instruction or
    // instruction-group block. The result is always at least 1.
    while ((nodeA != blockB) && (nodeA != endNodeB) &&
           (nodeB != null) && (nodeA.value == nodeB.value) &&
           (nodeA.value != currentBlock) &&
          ((nodeA.value.getType() == BlockType.INSTRUCTION) ||
           (nodeA.value.getType() == BlockType.INSTRUCTION_GROUP)))
 {
      length++;
      currentBlock = nodeA.value;
      nodeA = nodeA.getNext();
      nodeB = nodeB.getNext();
    }
    return length;
  }

  /**
   * Records an instance of a repeating sequence at each block position it covers.
   * @param blockInfo is the vector of block information lists, indexed by block position
   * @param startPos is the position at which the sequence instance starts
   * @param sequenceInfo is the information about the repeating sequence
   */
  protected void fillInRepeatingSequenceBlockInfo(
      Vector<NodeLinkedList<RepeatSequenceBlockInfo>> blockInfo,
      int startPos,
      RepeatSequenceInfo sequenceInfo) {
    // Each covered position gets one entry that records where this instance starts and the
    // position's offset within it. For example, startPos 4 with length 3 adds entries at 4, 5 and
    // 6 with offsets 0, 1 and 2.
    int endPos = startPos + sequenceInfo.getLength();
    int i = startPos;
    int posInSequence = 0;
    while (i < endPos) {
      NodeLinkedList<RepeatSequenceBlockInfo> info = blockInfo.elementAt(i);
      
      if (info == null) {
        info = new NodeLinkedList<RepeatSequenceBlockInfo>();
        blockInfo.set(i, info);
      }
      
      info.addToTail(new RepeatSequenceBlockInfo(startPos, posInSequence, sequenceInfo));
      i++;
      posInSequence++;
    }
  }

  /**
   * Resolves structures relating to a single block in a repeat sequence.
   * @param repInfo is the repeating sequences information structure
   * @param startIndex is the index to start looking at
   * @return the next index to process; lower than startIndex + 1 when resolving overlaps
   * removed sequence instances that need processing again
   */
  protected int processRepeatingSequenceBlock(RepeatingSequencesInfo repInfo, int startIndex) {
    // The next index to process, lowered to the earliest position of a removed instance
    int nextIndex = startIndex + 1;
    

    NodeLinkedList<RepeatSequenceBlockInfo> info;
    try {
      info = repInfo.allBlockInfo.elementAt(startIndex);
    } catch (ArrayIndexOutOfBoundsException e) {
      Logger.debug("startIndex=" + startIndex + " offset=" + ((OffsetVector) repInfo.allBlockInfo).getIndexOffset());
      throw e;
    }
    if (info != null) {
      Node<RepeatSequenceBlockInfo> node = info.getHead();
      while (node != null) {
        RepeatSequenceBlockInfo seqInfo = node.value;
        if (seqInfo.getPosInSequence() == 0) {
          // Find the sequence overlaps for this sequence and update next index
          Vector<Integer> seqOverlaps = checkRepeatingSequenceOverlaps(repInfo, seqInfo);
          for (int seqIndex : seqOverlaps) {
            if (seqIndex < nextIndex) {
              nextIndex = seqIndex;
            }
          }
        }
        node = node.getNext();
      }
    }

    return nextIndex;
  }
  
  /**
   * Processes a sequence instance in the repeat sequence info, resolving overlapping
   * sequences with other repeating sequences, and returns a list of indexes should be marked
   * for processing later.
   * @param repInfo is the repeating sequences information structure
   * @param blockInfo is the first block of the sequence instance that needs overlap checking
   * @return the start positions of the sequence instances removed while resolving overlaps
   */
  protected Vector<Integer> checkRepeatingSequenceOverlaps(
      RepeatingSequencesInfo repInfo,
      RepeatSequenceBlockInfo blockInfo) {
    // Find the sequence overlaps for this sequence
    RepeatSequenceInfo seqInfo = blockInfo.getSequenceInfo();
    Vector<Integer> seqOverlaps = new Vector<Integer>();
    
    // Step 1: resolve sequences that start before this one and end inside it
    NodeLinkedList<RepeatSequenceBlockInfo> firstInfo = repInfo.allBlockInfo.elementAt(blockInfo.getStartPosition());
    Node<RepeatSequenceBlockInfo> node = firstInfo.getHead();
    while (node != null) {
      RepeatSequenceBlockInfo overlapInfo = node.value;
      RepeatSequenceInfo overlapSeqInfo = overlapInfo.getSequenceInfo();
      
      if (overlapSeqInfo == seqInfo) {
        node = node.getNext();
        continue;
      }

      // At this block's start position, an earlier instance that ends inside the current one is
      // split where the current one starts. Its offset here is the split point. For example, an
      // earlier instance at 3 with length 4 and a current one at 5 gives offset 2, which leaves
      // two subsequences of 2 blocks.
      if (overlapInfo.getStartPosition() < blockInfo.getStartPosition() &&
          (overlapInfo.getStartPosition() + overlapSeqInfo.getLength()) <
            (blockInfo.getStartPosition() + seqInfo.getLength())) {
        // Earlier sequence ends inside the current sequence, so split it where the current one starts
        Node<RepeatSequenceBlockInfo> nextNode = node.getNext();
        Vector<Integer> indexes = splitRepeatingSequence(
            repInfo, seqInfo, overlapInfo, overlapInfo.getPosInSequence());

        seqOverlaps.addAll(indexes);
        // Splitting may have appended new entries to this same list. If there was no next node but
        // something was generated, scanning resumes at the tail so the new entries are checked
        // too.
        if (nextNode == null) {
          if (indexes.size() > 0) {
            node = firstInfo.getTail();
          } else {
            node = null;
          }
        } else {
          node = nextNode;
        }
      } else {
        node = node.getNext();
      }
    }

    // Step 2: resolve sequences that start inside this one and extend past its end
    NodeLinkedList<RepeatSequenceBlockInfo> lastInfo =
      repInfo.allBlockInfo.elementAt(blockInfo.getStartPosition() + blockInfo.getSequenceInfo().getLength() - 1);
    node = lastInfo.getHead();
    while (node != null) {
      RepeatSequenceBlockInfo overlapInfo = node.value;
      RepeatSequenceInfo overlapSeqInfo = overlapInfo.getSequenceInfo();
      
      if (overlapSeqInfo == seqInfo) {
        node = node.getNext();
        continue;
      }

      int overlapSeqLength = overlapSeqInfo.getLength();
      // At the current instance's last position, a later instance that runs past its end is
      // handled here. For example, current 5..7 and later 6..9: the later one has offset 1 at
      // position 7, and splitting at 2 gives 6..7 and 8..9.
      if (overlapInfo.getStartPosition() > blockInfo.getStartPosition() &&
          (overlapInfo.getStartPosition() + overlapSeqLength) >
            (blockInfo.getStartPosition() + seqInfo.getLength())) {
        // A later sequence with more instances, or as many and a greater length, is kept as it is
        int seqInstanceCount = seqInfo.getInstanceCount();
        // The sequence with more instances is kept. If both have the same number of instances, the
        // longer one is kept.
        if ((overlapSeqInfo.getInstanceCount() > seqInstanceCount) ||
            ((overlapSeqInfo.getInstanceCount() == seqInstanceCount) &&
             (overlapSeqLength > seqInfo.getLength()))) {
          node = node.getNext();
          continue;
        }

        // Otherwise split the later sequence just after the end of the current one
        Node<RepeatSequenceBlockInfo> nextNode = node.getNext();
        Vector<Integer> indexes = splitRepeatingSequence(
            repInfo, seqInfo, overlapInfo, overlapInfo.getPosInSequence() + 1);

        seqOverlaps.addAll(indexes);
        // As in step 1, a split may have appended entries to this list, so the tail is revisited
        // rather than stopping.
        if (nextNode == null) {
          if (indexes.size() > 0) {
            node = lastInfo.getTail();
          } else {
            node = null;
          }
        } else {
          node = nextNode;
        }
      } else {
        node = node.getNext();
      }
    }
    
    return seqOverlaps;
  }
  
  /**
   * Splits a repeating sequence in two, generating the subsequences before and after the split
   * position, and removes the instances of the sequence that only partly overlap the splitting sequence.
   * @param repInfo is the repeating sequences information structure
   * @param splitSeqInfo is the sequence that causes the split
   * @param blockInfo is a block of the sequence that needs splitting
   * @param splitIndex the position in the sequence at which it should be split
   * @return the start positions of the removed instances of the split sequence
   */
  protected Vector<Integer> splitRepeatingSequence(
      RepeatingSequencesInfo repInfo,
      RepeatSequenceInfo splitSeqInfo,
      RepeatSequenceBlockInfo blockInfo,
      int splitIndex) {
    // Subsequences are only generated if they are at least 2 blocks long
    
    RepeatSequenceInfo curSeqInfo = blockInfo.getSequenceInfo();
    int curSeqLength = blockInfo.getSequenceInfo().getLength();
    
    // Last subsequence beyond splitIndex extends to end of the sequence.
    int firstSeqLength = splitIndex;
    int lastSeqLength = curSeqLength - splitIndex;
    // A piece shorter than two blocks is not a repeating sequence, so it is never generated. For
    // example, length 3 split at 1 gives only the last piece of 2 blocks.
    boolean generateFirstSeq = (firstSeqLength >= 2);
    boolean generateLastSeq = (lastSeqLength >= 2);
    Vector<Integer> curSeqStartPositions = curSeqInfo.getStartPositions();
    int curInstanceCount = curSeqStartPositions.size();
    
    Vector<Integer> seqToRemove = new Vector<Integer>();
    
    Iterator<Integer> startPositionsIter = curSeqStartPositions.iterator();
    // Removals go through the iterator, because this loop iterates the same start-position vector
    // it shrinks.
    while (startPositionsIter.hasNext()) {
      int startPos = startPositionsIter.next();

      if (generateFirstSeq) {
        if (findRepeatingSequence(repInfo.allBlockInfo, startPos, firstSeqLength) == null) {
          // If a repeating sequence does not hold between startPos and startPos + firstSeqLength
          // - 1, then generate it
          RepeatSequenceInfo sequenceInfo = getRepeatSequenceInfo(repInfo, startPos, firstSeqLength);
          fillInRepeatingSequenceBlockInfo(repInfo.allBlockInfo, startPos, sequenceInfo);
        }
      }
      
      if (generateLastSeq) {
        if (findRepeatingSequence(repInfo.allBlockInfo, startPos + splitIndex, lastSeqLength) == null) {
          RepeatSequenceInfo sequenceInfo = getRepeatSequenceInfo(repInfo, startPos + splitIndex, lastSeqLength);
          fillInRepeatingSequenceBlockInfo(repInfo.allBlockInfo, startPos + splitIndex, sequenceInfo);
        }
      }
      
      // Remove this instance if an instance of the splitting sequence covers only one of its ends
      boolean removed = false;
      Node<RepeatSequenceBlockInfo> removeNode = repInfo.allBlockInfo.elementAt(startPos).getHead();
      while ((removeNode != null) && !removed) {
        RepeatSequenceInfo seqInfo = removeNode.value.getSequenceInfo();
        if (seqInfo == splitSeqInfo) {
          RepeatSequenceBlockInfo seqBlockInfo = removeNode.value;
          boolean startInside = (startPos >= seqBlockInfo.getStartPosition()) &&
                                (startPos < seqBlockInfo.getStartPosition() + splitSeqInfo.getLength());
          int curSeqEnd = startPos + curSeqInfo.getLength() - 1;
          boolean endInside = (curSeqEnd >= seqBlockInfo.getStartPosition()) &&
                              (curSeqEnd < seqBlockInfo.getStartPosition() + splitSeqInfo.getLength());
            // An instance is dropped only when exactly one of its ends lies inside an instance of
            // the splitting sequence. Instances fully inside or fully outside are kept.
            if (startInside != endInside) {
              removeRepeatingSequenceInstance(repInfo.allBlockInfo, curSeqInfo, startPos);
              startPositionsIter.remove();
              seqToRemove.add(startPos);
              removed = true;
            }
        }
        removeNode = removeNode.getNext();
      }

      // The check is repeated at the instance's last position, because a splitting instance that
      // covers only the end is not listed at the start position.
      removeNode = repInfo.allBlockInfo.elementAt(startPos + curSeqInfo.getLength() - 1).getHead();
      while ((removeNode != null) && !removed) {
        RepeatSequenceInfo seqInfo = removeNode.value.getSequenceInfo();
        if (seqInfo == splitSeqInfo) {
          RepeatSequenceBlockInfo seqBlockInfo = removeNode.value;
          boolean startInside = (startPos >= seqBlockInfo.getStartPosition()) &&
                                (startPos < seqBlockInfo.getStartPosition() + splitSeqInfo.getLength());
            int curSeqEnd = startPos + curSeqInfo.getLength() - 1;
            boolean endInside = (curSeqEnd >= seqBlockInfo.getStartPosition()) &&
                                (curSeqEnd < seqBlockInfo.getStartPosition() + splitSeqInfo.getLength());
            if (startInside != endInside) {
              removeRepeatingSequenceInstance(repInfo.allBlockInfo, curSeqInfo, startPos);
              startPositionsIter.remove();
              seqToRemove.add(startPos);
              removed = true;
            }
        }
        removeNode = removeNode.getNext();
      }
    }
    
    // A sequence left with a single instance no longer repeats, so remove that instance too
    if (curSeqStartPositions.size() == 1) {
      int startPos = curSeqStartPositions.get(0);
      removeRepeatingSequenceInstance(repInfo.allBlockInfo, curSeqInfo, startPos);
      curSeqStartPositions.removeElementAt(0);
      seqToRemove.add(startPos);
    }
    
    return seqToRemove;
  }
  
  /**
   * Removes the entries of a repeat sequence instance from the blockInfo vector at every block position
   * it covers.
   */
  protected void removeRepeatingSequenceInstance(Vector<NodeLinkedList<RepeatSequenceBlockInfo>> blockInfo,
      RepeatSequenceInfo info, int startPos) {
    // The start must still be recorded for this sequence. Callers remove it from the start
    // positions themselves, after this call.
    if (!info.getStartPositions().contains(startPos)) {
      throw new IllegalStateException("Start position of sequence not found in the sequence information vector. (" + info + ")");
    }
    
    // Unlink the entry of this instance at each of its block positions
    for (int i = 0; i < info.getLength(); i++) {
      NodeLinkedList<RepeatSequenceBlockInfo> removeInfo = blockInfo.elementAt(startPos + i);
      Node<RepeatSequenceBlockInfo> removeNode = removeInfo.getHead();
      while (removeNode != null) {
        // Matching both the sequence and the offset picks this instance's own entry. This matters
        // when another instance of the same sequence also passes through the position.
        if ((removeNode.value.getSequenceInfo() == info) &&
            (removeNode.value.getPosInSequence() == i)) {
          removeInfo.unlink(removeNode);
          break;
        }
        removeNode = removeNode.getNext();
      }
    }
  }

  /**
   * Finds the node containing the repeat sequence block information at a given position in a list of blocks
   * that represents the start of a repeating sequence of a given length.
   * @param info is a vector of block information
   * @param seqStart is a block position to look for the sequence
   * @param seqLength is the length of the sequence to look for
   * @return null if no sequence of that length starts at that position, otherwise
   * returns the node corresponding to position 0 of the repeat sequence.
   */
  protected Node<RepeatSequenceBlockInfo> findRepeatingSequence(Vector<NodeLinkedList<RepeatSequenceBlockInfo>> info,
                                         int seqStart, int seqLength) {
    NodeLinkedList<RepeatSequenceBlockInfo> blockList = info.elementAt(seqStart);
    if (blockList == null) {
      return null;
    }
    Node<RepeatSequenceBlockInfo> node = blockList.getHead();
    while (node != null) {
      // Only an offset-0 entry of the given length counts, so a sequence that merely passes
      // through seqStart is not found.
      if ((node.value.getPosInSequence() == 0) &&
          (node.value.getSequenceInfo().getLength() == seqLength)) {
        return node;
      }
      node = node.getNext();
    }
    return null;
  }

  /**
   * In a list of blocks, pick a set of blocks occurring adjacently in the list and return this sequence's repeat
   * sequence information, whether or not this sequence has previously been processed, returning a new instance
   * if it has not been processed.
   * @param repInfo is the structure containing all the repeating sequence information for the entire list of blocks
   * @param seqStart is the starting position in the list to search for
   * @param seqLength the length of subsequence represented by the repeat sequence
   * @return the repeat sequence information, either newly created or a previously
   * created instance that refers to a sequence in the list of blocks.
   */
  protected RepeatSequenceInfo getRepeatSequenceInfo(RepeatingSequencesInfo repInfo,
                                            int seqStart, int seqLength) {
    Block[] lastBlockGroup = new Block[seqLength];
    // Positions are trace indexes. getNodeAt relies on the index offset set in
    // compressRepeatingSequences.
    Node<Block> seqNode = repInfo.traceSeq.getNodeAt(seqStart);
    for (int i = 0; i < lastBlockGroup.length; i++) {
      lastBlockGroup[i] = seqNode.value;
      seqNode = seqNode.getNext();
    }
    SequenceBlock lastSeqBlock = new SequenceBlock(lastBlockGroup);
    RepeatSequenceInfo sequenceInfo = repInfo.seqMap.get(lastSeqBlock);
    
    if (sequenceInfo == null) {
      sequenceInfo = new RepeatSequenceInfo(lastSeqBlock, seqLength, seqStart);
      repInfo.seqMap.put(lastSeqBlock, sequenceInfo);
    } else {
      sequenceInfo.addStartPosition(seqStart);
    }
    
    return sequenceInfo;
  }

  /**
   * A sequence is redundant when each of its instances lies at the same offset inside an instance
   * of one other sequence that covers it. Redundant sequences lose their offset-0 entries and
   * their map entry, so they are never composed. A sequence with no start positions left is always
   * removed.
   */
  protected void pruneRedundantRepeatSequences(RepeatingSequencesInfo repInfo) {
    for (Iterator<RepeatSequenceInfo> seqInfoIter = repInfo.seqMap.values().iterator();
        seqInfoIter.hasNext();) {
      RepeatSequenceInfo seqInfo = seqInfoIter.next();
      Vector<Integer> startPositions = seqInfo.getStartPositions();
      boolean seqIsRedundant = true;
      if (startPositions.size() > 0) {
        seqIsRedundant = false;
        int startIndex = startPositions.elementAt(0);
        Node<RepeatSequenceBlockInfo> node = repInfo.allBlockInfo.elementAt(startIndex).getHead();
        while (!seqIsRedundant && (node != null)) {
          RepeatSequenceBlockInfo blockInfo = node.value;
          RepeatSequenceInfo nodeSeqInfo = blockInfo.getSequenceInfo();
          if (blockInfo.getSequenceInfo() != seqInfo) {
            // The offset is zero or negative, since the covering instance starts at or before
            // startIndex. For example, a covering instance at 10 and this one at 12 give -2.
            int offset = blockInfo.getStartPosition() - startIndex;
            // The other instance must reach at least as far as this one ends, otherwise it does
            // not cover it.
            if ((startIndex + seqInfo.getLength()) <= (blockInfo.getStartPosition() + nodeSeqInfo.getLength())) {
              if (isRepeatSequenceRedundantWith(repInfo, seqInfo, nodeSeqInfo, offset)) {
                seqIsRedundant = true;
              }
            }
          }
          node = node.getNext();
        }
      }
      if (seqIsRedundant) {
        for (int seqIndex : startPositions) {
          Node<RepeatSequenceBlockInfo> seqNode = findRepeatingSequence(repInfo.allBlockInfo, seqIndex, seqInfo.getLength());
          repInfo.allBlockInfo.elementAt(seqIndex).unlink(seqNode);
        }

        seqInfoIter.remove();
      }
    }

  }
  
  /**
   * Returns true when, for every start position after the first, the other sequence has an
   * instance starting at that position plus offset.
   */
  protected boolean isRepeatSequenceRedundantWith(RepeatingSequencesInfo repInfo,
      RepeatSequenceInfo seqInfo, RepeatSequenceInfo otherSeqInfo, int offset) {
    // The offset was measured from the first start position, so that position is skipped.
    Iterator<Integer> startPosIter = seqInfo.getStartPositions().iterator();
    // The first start position is the one the offset was taken from
    startPosIter.next();
    while (startPosIter.hasNext()) {
      int startPos = startPosIter.next();
      if (!otherSeqInfo.hasStartPosition(startPos + offset)) {
        return false;
      }
    }

    // All starting positions of the candidate sequence are also in the other
    // sequence. so it's OK to remove candidate sequence.
    return true;
  }

  /**
   * Builds instruction block groups for all the compressed sequences and replaces the corresponding uncompressed
   * sequence blocks with the block group in the trace's list of blocks.
   * @param repInfo is the repeating sequences information object giving information about all the repeat sequences in the trace
   */
  protected void doRepeatingSequencesCompression(RepeatingSequencesInfo repInfo) {
    // Sort by length so that the shorter blocks can be reused in the building of longer blocks.
    Vector<SequenceBlock> seqsToCompress = new Vector<SequenceBlock>(repInfo.seqMap.keySet());
    // Shorter sequences are composed first, so longer ones can be built from groups already placed
    // in replacementBlocks. A longer sequence at the same start overwrites the shorter entry.
    Collections.sort(
        seqsToCompress,
        new Comparator<SequenceBlock>() {
          public int compare(SequenceBlock seqA, SequenceBlock seqB) {
            // Sort so shorter sequences come first
            return seqA.getLength() - seqB.getLength();
          }
        });
    
    // Both arrays are indexed by trace position minus firstIndex, with one slot for each block in
    // the list being compressed.
    BlockGroup[] replacementBlocks = new BlockGroup[repInfo.traceSeq.size()];
    int[] replacementBlockSizes = new int[repInfo.traceSeq.size()];
    for (SequenceBlock seqBlock : seqsToCompress) {
      // Compose this repeating sequence into a block group from blocks that together are equal to this block
      RepeatSequenceInfo seqInfo = repInfo.seqMap.get(seqBlock);
      BlockGroup blockGroup = composeSequenceBlock(
          repInfo, replacementBlocks, replacementBlockSizes,
          seqInfo.getStartPositions().elementAt(0),
          seqBlock.getLength());
      
      // getBlockGroup already counted one reference for the composed group, so that count is
      // dropped here; the replacement loop below adds one reference for each occurrence it
      // actually puts into the trace.
      if (blockGroup != null) {
        blockGroup.decrRefCount();
        for (int startPos : seqInfo.getStartPositions()) {
          replacementBlocks[startPos - repInfo.firstIndex] = blockGroup;
          replacementBlockSizes[startPos - repInfo.firstIndex] = seqBlock.getLength();
        }
      }
    }

    // Now go through compressed sequences and replace each occurrance with the corresponding repeating block
    Node<Block> traceSeqNode = repInfo.traceSeq.getHead();
    int replaceIndex = 0;
    while (replaceIndex < replacementBlocks.length) {
      if (replacementBlocks[replaceIndex] == null) {
        traceSeqNode = traceSeqNode.getNext();
        replaceIndex++;
      } else {
        replacementBlocks[replaceIndex].incrRefCount();
        // The group is inserted before the run it replaces, and then the run's blocks are
        // unlinked. Scanning continues at the node unlink returns.
        repInfo.traceSeq.addBefore(traceSeqNode, replacementBlocks[replaceIndex]);
        int replaceBlockLen = replacementBlockSizes[replaceIndex];
        traceSeqNode = repInfo.traceSeq.unlink(traceSeqNode, replaceBlockLen);

        // Don't process multiple times for same position
        replaceIndex += replaceBlockLen;
      }
    }
  }
  
  /**
   * Gets the block group for the block sequence starting at a trace position, reusing the block groups
   * already composed for shorter sequences within it.
   * @param repInfo is the entire structure that contains all the repeating sequences and map with them as keys
   * @param blocks is the block group already composed at each trace position, or null
   * @param blockSizes is the number of trace blocks covered by each entry of <code>blocks</code>
   * @param blockStartPos is the starting position in the trace to start the block construction
   * @param blockLength is the number of trace blocks in the sequence
   * @return the block group representing the block sequence
   */
  protected BlockGroup composeSequenceBlock(
      RepeatingSequencesInfo repInfo,
      BlockGroup[] blocks,
      int[] blockSizes,
      int blockStartPos,
      int blockLength) {
    NodeLinkedList<Block> terminalBlocks = new NodeLinkedList<Block>();
    Node<Block> node = repInfo.traceSeq.getNodeAt(blockStartPos);
    int seqStartPos = blockStartPos;
    int index = blockStartPos;
    int seqEndPos = seqStartPos + blockLength;
    Block lastBlock = null;
    while (index < seqEndPos) {
      Block curBlock;

      // If repeating sequence at this block part of a lower level repeating sequence?
      int blockIndex = index - repInfo.firstIndex;
      int curGroupSize = 1;
      // A group already composed at this position stands for blockSizes trace blocks. It is used
      // as one element, and that many nodes are skipped.
      if (blocks[blockIndex] != null) {
        curBlock = blocks[blockIndex];
        curGroupSize = blockSizes[blockIndex];

        // Skip over the curGroupSize nodes covered by the group
        for (int i = 0; i < curGroupSize; i++) {
          node = node.getNext();
        }
        index += curGroupSize;
      } else {
        // Not part of a lower level sequence, so process it as a normal non-compressed sequence
        curBlock = node.value;
        node = node.getNext();
        index++;
      }
      terminalBlocks.addToTail(curBlock);
      lastBlock = curBlock;
    }
    
    // Back-to-back copies inside the sequence are folded into repeat blocks before the group is
    // looked up. This lets equal groups made from runs be shared.
    compressRepeatingBlocks(terminalBlocks);
    if (terminalBlocks.size() != 1) {
      Block[] subBlockGroup = new Block[terminalBlocks.size()];
      node = terminalBlocks.getHead();
      for (int i = 0; i < subBlockGroup.length; i++) {
        subBlockGroup[i] = node.value;
        node = node.getNext();
      }
      return getBlockGroup(new SequenceBlock(subBlockGroup));
    } else {
      return getBlockGroup((BlockGroup)terminalBlocks.getHead().value);
    }
  }
  
  /**
   * For a given block group, see if there is already an equal block group
   * and return it if there is, otherwise favor the method parameter block group and store it as a
   * new unique block.
   * @param blockGroup is the new instance to use (if it doesn't exist)
   * @return the block group that should be used (either the instance passed in or a preexisting instance
   * equal to it)
   */
  protected BlockGroup getBlockGroup(BlockGroup blockGroup) {
    // Equal groups are shared through the map. Only a group newly stored there takes the next id.
    // Every call adds one reference to the returned instance.
    BlockGroup curBlock = blockGroups.get(blockGroup);
    if (curBlock != null) {
      blockGroup = curBlock;
    } else {
      blockGroups.put(blockGroup, blockGroup);
      if (blockGroup.getId() < 0) {
        blockGroup.setId(nextBlockId++);
      }
    }
    blockGroup.incrRefCount();
    return blockGroup;
  }

  /**
   * Replaces runs of the same block in a list with repeat blocks, merging them with adjacent
   * repeat blocks of the same block.
   * @param blocks is the list of blocks to compress
   * @return whether any new repeat blocks were created
   */
  protected boolean compressRepeatingBlocks(NodeLinkedList<Block> blocks) {
    boolean changed = false;
    Node<Block> node = blocks.getHead();
    Block lastBlock = null;
    while (node != null) {
      // An existing repeat block absorbs copies of its block directly before it, and any copies or
      // matching repeat blocks directly after it. For example, A, Repeat(A,3), A, Repeat(A,2)
      // becomes Repeat(A,7).
      if (node.value instanceof RepeatBlock) {
        Block repBlock = ((RepeatBlock)node.value).getBlock();
        int repCount = ((RepeatBlock)node.value).getRepeatCount();
        
        // Count copies of the repeated block just before this repeat block
        Node<Block> startNode = node.getPrev();
        while ((startNode != null) && (startNode.value == repBlock)) {
          startNode = startNode.getPrev();
          repCount++;
        }
        if (startNode != null) {
          startNode = startNode.getNext();
        } else {
          startNode = blocks.getHead();
        }
        
        // Count copies and repeat blocks of the repeated block just after this repeat block
        Node<Block> endNode = node.getNext();
        while (endNode != null) {
          if (endNode.value == repBlock) {
            repCount++;
          } else if (endNode.value instanceof RepeatBlock) {
            // Check if mergable with the following repeat block
            if (((RepeatBlock)endNode.value).getBlock() == repBlock) {
              repCount += ((RepeatBlock)endNode.value).getRepeatCount();
            } else {
              break;
            }
          } else {
            break;
          }
          endNode = endNode.getNext();
        }
        if (endNode != null) {
          endNode = endNode.getPrev();
        } else {
          endNode = blocks.getTail();
        }

        node = endNode.getNext();
        
        // A repeat block with no neighbours to merge is left as it is.
        if (startNode != endNode) {
          RepeatBlock replaceBlock = new RepeatBlock(repBlock, repCount);
          blocks.unlink(startNode, endNode);
          blocks.addBefore(node, replaceBlock);
        }
      } else if (node.value == lastBlock) {
        // The same block occurs again, so replace the run with a repeat block
        changed = true;
        Node<Block> firstRepBlock = node.getPrev();
        int repCount = 2;
        node = node.getNext();
        while ((node != null) && (node.value == lastBlock)) {
          repCount++;
          node = node.getNext();
        }
        RepeatBlock repBlock = new RepeatBlock(lastBlock, repCount);
        repBlock = (RepeatBlock)getBlockGroup(repBlock);
        
        blocks.addBefore(firstRepBlock, repBlock);
        // The run ends just before the first different node, or at the tail when the run reaches
        // the end of the list.
        blocks.unlink(firstRepBlock, (node != null) ? node.getPrev() : blocks.getTail());
      } else {
        lastBlock = node.value;
        node = node.getNext();
      }
    }
    
    return changed;
  }
  /**
   * Compressed trace information about an overall block sequence used in get recompression information. 
   */
  protected static class RecompressInfo {

    /**
     * Reference to first node in the minimum list of blocks to recompress. 
     */
    public final NodeLinkedList.Node<Block> firstNode;
    
    /**
     * Reference to last node in the minimum list of blocks to recompress. 
     */
    public final NodeLinkedList.Node<Block> lastNode;

    /**
     * Block index for the first block in <code>firstNode</code>. 
     */
    public final int firstNodeIndex;
    
    /**
     * Constructs a new recompress information object.
     * @param firstNode the starting block at which to start recompressing
     * @param lastNode the last block to examine in recompressing
     * @param firstNodeIndex the block index for the first block in <code>firstNode</code>
     */
    public RecompressInfo(final NodeLinkedList.Node<Block> firstNode,
        final NodeLinkedList.Node<Block> lastNode, final int firstNodeIndex) {
      this.firstNode = firstNode;
      this.lastNode = lastNode;
      this.firstNodeIndex = firstNodeIndex;
    }
  }

  /**
   * Information about a repetitive block sequence within a trace sequence.
   * Holds the sequence block itself and a list of positions of all the blocks that
   * are the start of a repetition of this block.
   */
  protected static class RepeatSequenceInfo {

    /**
     * A list of starting block positions in an ordered trace sequence at which this particular
     * repeating sequence begins.
     */
    private final Vector<Integer> startPos;

    /**
     * The length of this sequence (measured in number of basic blocks occurring adjacently).
     */
    private final int length;
    
    /**
     * The sequence block holding the blocks of this sequence.
     */
    private final SequenceBlock seqBlock;
    
    /**
     * Constructs a new repeating sequence information object with a single start position.
     * @param startPos the first starting position for this sequence
     */
    public RepeatSequenceInfo(SequenceBlock seqBlock, int length, int startPos) {
      this.seqBlock = seqBlock;
      this.length = length;
      this.startPos = new Vector<Integer>();
      addStartPosition(startPos);
    }
    
    public SequenceBlock getSequenceBlock() {
      return seqBlock;
    }
    
    /**
     * Adds another starting position to this repeat sequence information object.
     * @param startPosition is another position in the trace that represents the
     * same sequence
     */
    public void addStartPosition(int startPosition) {
      // The start positions stay sorted and free of duplicates. A missing value returns
      // -(insertion point) - 1; for example, -3 means insert at 2.
      int index = Collections.binarySearch(startPos, startPosition);
      if (index < 0) {
        // Not found, but index of insertion point in complement form
        startPos.add(-index - 1, startPosition);
      }
    }
    
    /**
     * Removes an existing start position in this information object if present.
     * @param startPosition is a position in the trace for a sequence to remove
     */
    public void removeStartPosition(int startPosition) {
      int index = Collections.binarySearch(startPos, startPosition);
      if (index >= 0) {
        startPos.removeElementAt(index);
      }
    }
    
    /**
     * Gets whether the sequence represented by this repeat sequence information has a starting
     * position at a particular place in the trace.
     * @param startPosition is the position to look for a start position with
     * @return whether a start is present there
     */
    public boolean hasStartPosition(int startPosition) {
      return Collections.binarySearch(startPos, startPosition) >= 0;
    }
    
    /**
     * Gets the list of starting positions for this sequence in the block trace.
     * @return a list of starting block positions where this sequence occurrs.
     */
    public Vector<Integer> getStartPositions() {
      return startPos;
    }
    
    /**
     * Gets the number of instances of this sequence are found in the trace.
     * @return the number of instances of the sequence
     */
    public int getInstanceCount() {
      return startPos.size();
    }
    
    /**
     * Gets the number of blocks in the sequence.
     * @return the length of the sequence
     */
    public int getLength() {
      return length;
    }

    //--------------------------------------------------------------------
    // Basic java.lang.Object method overrides
    //--------------------------------------------------------------------
    
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("length=");
      sb.append(length);
      sb.append(",starting positions=[");
      for (Iterator<Integer> iter = startPos.iterator(); iter.hasNext();) {
        sb.append(iter.next());
        if (iter.hasNext()) {
          sb.append(", ");
        }
      }
      sb.append("]");
      return sb.toString();
    }
  }
  
  /**
   * Information about a position that a sequence starts at in a trace and where this occurrance
   * lies in the sequence. 
   */
  protected static class RepeatSequenceBlockInfo {
    
    /**
     * Starting position in an ordered trace sequence where this sequence begins.
     */
    private final int startPos;
    
    /**
     * Position in sequence (relative to start of sequence) where this block lies.
     */
    private final int posInSeq;
    
    /**
     * Information about the entire sequence that this Block is a part of and all it's starting other positions.
     */
    private final RepeatSequenceInfo seqInfo;
    
    /**
     * Constructs a new object representing a block's place in an instance of a repeating sequence.
     * @param startPos is the starting point in the trace of this sequence
     * @param posInSeq is the position inside the sequence that this item represents
     * @param seqInfo is the entire sequence information object
     */
    public RepeatSequenceBlockInfo(int startPos, int posInSeq, RepeatSequenceInfo seqInfo) {
      this.startPos = startPos;
      this.posInSeq = posInSeq;
      this.seqInfo = seqInfo;
    }

    public int getStartPosition() {
      return startPos;
    }
    
    public int getPosInSequence() {
      return posInSeq;
    }
    
    public RepeatSequenceInfo getSequenceInfo() {
      return seqInfo;
    }
    
    //--------------------------------------------------------------------
    // Basic java.lang.Object method overrides
    //--------------------------------------------------------------------
    
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("startPos=");
      sb.append(startPos);
      sb.append(",posInSeq=");
      sb.append(posInSeq);
      sb.append(",");
      sb.append(seqInfo.toString());
      return sb.toString();
    }
  }
  
  protected static final class RepeatingSequencesInfo {

    /** Vector of lists of the repeating sequences passing through each trace position. */
    public final Vector<NodeLinkedList<RepeatSequenceBlockInfo>> allBlockInfo;
    /** Map of sequence blocks to the information about them. */
    public final HashMap<SequenceBlock, RepeatSequenceInfo> seqMap;
    /** Trace sequence of all blocks being compressed. */
    public final NodeLinkedList<Block> traceSeq;
    /** Trace index of the first block in <code>traceSeq</code>. */
    public final int firstIndex;
    
    /**
     * Constructs a new repeating sequences information object by initializing all the fields.
     * @param allBlockInfo vector of lists of the repeating sequences passing through each trace position
     * @param seqMap map of sequence blocks to the information about them
     * @param traceSeq compressed (or uncompressed) trace sequence
     * @param firstIndex trace index of the first block
     */
    public RepeatingSequencesInfo(
        final Vector<NodeLinkedList<RepeatSequenceBlockInfo>> allBlockInfo,
        final HashMap<SequenceBlock, RepeatSequenceInfo> seqMap,
        final NodeLinkedList<Block> traceSeq,
        final int firstIndex) {
      this.allBlockInfo = allBlockInfo;
      this.seqMap = seqMap;
      this.traceSeq = traceSeq;
      this.firstIndex = firstIndex;
    }
  }
  
  /**
   * Represents an exception that is unrecoverable and prevents the processing from continuing. 
   */
  public static class ProcessingException extends Exception {
    /** Public constructor specifying textual exception string. */
    public ProcessingException(String msg) {
      super(msg);
    }
  }
}
