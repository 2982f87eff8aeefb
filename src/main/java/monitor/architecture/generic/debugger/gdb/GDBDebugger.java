package monitor.architecture.generic.debugger.gdb;

import java.math.BigInteger;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import monitor.Logger;
import monitor.Util;
import monitor.architecture.Endianess;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.BreakpointTypes;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.misc.NumberFormat;

public abstract class GDBDebugger extends Debugger
{
  protected Connection gdbConn;
  protected boolean forcedHalt;
  protected boolean forcedDisconnect;

  /**
   * Matches either "E" followed by exactly two hex digits or the empty string, so an empty reply is
   * also treated as a failed command. "OK" and data replies do not match.
   */
  public static final Pattern GDB_RESPONSE_ERROR_PATTERN = Pattern.compile("(?:E\\p{XDigit}{2})|");

  /**
   * Finds the watchpoint that a stop reply names, as "watch:", "rwatch:" or "awatch:" with its
   * address, in the first pair after the signal number or after any ';'.
   */
  public static final Pattern WATCHPOINT_STOP_PATTERN = Pattern.compile("(?:^T\\p{XDigit}{2}|;)[ra]?watch:");

  /**
   * Each entry of BREAKPOINT_TYPES is the index of its name in BREAKPOINT_TYPE_NAMES, so both
   * arrays must keep the same order and length.
   */
  public static final int[] BREAKPOINT_TYPES = new int[]{
          BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT,
          BreakpointTypes.TYPE_READ_WATCHPOINT,
          BreakpointTypes.TYPE_WRITE_WATCHPOINT,
          BreakpointTypes.TYPE_ACCESS_WATCHPOINT
  };
  public static final String[] BREAKPOINT_TYPE_NAMES = new String[]{
          "instruction breakpoint",
          "read watchpoint",
          "write watchpoint",
          "access watchpoint"
  };

  protected enum StopReplyPacketType
  {
    STOP, EXITED, TERMINATED, UNKNOWN
  }

  public GDBDebugger(Architecture arch)
  {
    super(arch);
  }

  public Connection getConnection()
  {
    return gdbConn;
  }

  public void registerLoggerOutput(Logger.Output output)
  {
    Logger.registerMessageType(DebuggerOutput.COMMAND, output, DebuggerOutput.DEFAULT_COMMAND_COLOR);
    Logger.registerMessageType(DebuggerOutput.RESPONSE, output, DebuggerOutput.DEFAULT_RESPONSE_COLOR);
  }

  public void unregisterLoggerOutput(Logger.Output output)
  {
    Logger.unregisterMessageType(DebuggerOutput.COMMAND, output);
    Logger.unregisterMessageType(DebuggerOutput.RESPONSE, output);
  }

  /**
   * Ends the session only once no step or continue is running. Otherwise it asks the running
   * action to stop and returns false, leaving the running action to finish the shutdown.
   */
  @Override
  public boolean endSession()
  {
    if (areDebugActionsInProgress())
    {
      // The stepping loops check this flag after their pending "s" reply arrives. They then end
      // the debug action without further processing, so the session can be ended on a later call.
      forcedDisconnect = true;

      // stop program execution
      try
      {
        stopExec();
      }
      catch (DebuggerException e)
      {
        Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Could not stop program execution. (" + e + ")");
      }
      // The connection is kept open here because the running loop is still waiting on its reply.
      return false;
    }
    else
    {
      // The connection is closed before the base class ends the session. A run stopped by an
      // earlier call may leave its flags set; they are cleared for a later session.
      forcedHalt = forcedDisconnect = false;
      disconnectConnection();
      return super.endSession();
    }
  }

  /**
   * Sends the "P" packet as "P<regnum hex>=<value hex>". Values are held big endian, so on
   * little-endian targets they are flipped back to target byte order before sending.
   */
  @Override
  public void writeRegisterValue(int registerIndex, BigInteger value) throws DebuggerException
  {
    if (arch.getEndianess() == Endianess.LITTLE)  // check register endianness
      value = arch.flipRegisterValueBytes(value);  // flip bytes

    // parse the register number and register value to strings of the proper format
    String registerHex = Util.intToHex(registerIndex, 0);
    String valueString = arch.convertRegisterValueToString(
            value, NumberFormat.UNSIGNED_HEXADECIMAL, true, false);

    // send the command
    String response = gdbConn.sendCommand("P" + registerHex + "=" + valueString);

    // parse the response string (return value)
    // verify if register write command was successful
    if (response == null || GDB_RESPONSE_ERROR_PATTERN.matcher(response).matches())
      throw new DebuggerException("Could not write register value. See GDB log for more details.");

    // register write was successfuly
  }

  /**
   * Reads one register with the "p" packet. The reply is in target byte order and is flipped to
   * big endian on little-endian targets, so callers always see big endian.
   */
  @Override
  public BigInteger readRegisterValue(int registerIndex) throws DebuggerException
  {
    // parse the register number to the proper format
    String registerHex = Util.intToHex(registerIndex, 0);

    // send the command
    String response = gdbConn.sendCommand("p" + registerHex);

    // parse the response string (return value)
    // verify if register read command was successful
    if (response == null || GDB_RESPONSE_ERROR_PATTERN.matcher(response).matches())
      throw new DebuggerException("Could not read register value. See GDB log for more details.");

    // register value was read successfully
    // get the register value from its string form
    BigInteger value = arch.convertStringToRegisterValue(response, NumberFormat.UNSIGNED_HEXADECIMAL);

    if (arch.getEndianess() == Endianess.LITTLE)  // check register endianness
      value = arch.flipRegisterValueBytes(value);  // flip bytes
                                                   // registers must always be represented in Big Endian format
    return value;
  }

  /**
   * Reads every register with the "g" packet. The reply is all register values concatenated in
   * register order, each in target byte order.
   */
  public BigInteger[] readAllRegisterValues() throws DebuggerException
  {
    // send the command
    String response = gdbConn.sendCommand("g");

    // parse the response string (return value)
    // verify if read all register values command was successful
    if (response == null || GDB_RESPONSE_ERROR_PATTERN.matcher(response).matches())
      throw new DebuggerException("Could not read register values. See GDB log for more details.");

    // read all register values was successful
    // get the register values from their string form

    // set up variables
    int registerCount = registers.getCount();
    // For example, 4-byte registers take 8 hex characters each, so 16 registers need at least 128
    // characters.
    int registerValueHexLength = arch.getRegisterSize()*2;  // register size is in bytes, hexadecimal strings take up
                                                            // two characters per byte
    boolean flipRegisterValueBytes = (arch.getEndianess() == Endianess.LITTLE);

    // sanity check
    if (response.length() < registerValueHexLength*registerCount)  // invalid response format
      throw new DebuggerException("Read register values response string is too short. See GDB log for more details.");

    // Characters beyond registerCount entries are ignored. A shorter reply has already been
    // rejected above.
    BigInteger[] values = new BigInteger[registerCount];
    for (int i = 0, offset = 0; i < registerCount; i++, offset += registerValueHexLength)  // each register entry consists
                                                                                           // registerValueHexLength
                                                                                           // characters in the string
    {
      // get the register value string
      String valueHex = response.substring(offset, offset + registerValueHexLength);

      // convert the register value string to a BigInteger representation;
      // the returned byte order of the string representation is the target byte order (!)
      try
      {
        values[i] = arch.convertStringToRegisterValue(valueHex, NumberFormat.UNSIGNED_HEXADECIMAL);

        if (flipRegisterValueBytes)  // check if register value endianness needs to be flipped
          values[i] = arch.flipRegisterValueBytes(values[i]);  // flip bytes
                                                               // registers must always be represented in
                                                               // Big Endian format
      }
      catch (NumberFormatException e)
      {
        throw new DebuggerException("Register value is not a valid hexadecimal number. See GDB log for more details.", e);
      }
    }

    return values;  // return the array of register values
  }

  /**
   * One "s" round trip. Register values come from the stop reply when it carries them, and
   * otherwise from a separate "g" read.
   */
  @Override
  public void singleStepExec() throws DebuggerException
  {
    // initialization stage
    onSingleStepStart();

    // send single step command to GDB server and wait for response
    String response = gdbConn.sendCommand("s");

    // Set by endSession while this step was pending. Returns before onSingleStepEnd and before any
    // register refresh, and leaves forcedHalt as it was.
    if (forcedDisconnect)  // check if the session is ending
    {
      // set flags & state
      forcedDisconnect = false;  // reset
      endDebugAction();  // allow for the session to end since execution has stopped

      return;
    }
    else if (forcedHalt)  // if the stepping was halted, show a message
      Logger.log(DebuggerOutput.FORCED_HALT, "Single step forced halt.");

    // check the response packet
    // stop step execution and handle the results
    StopReplyPacketType responseType = parseStopReplyPacketType(response);
    switch (responseType)
    {
      case STOP:  // a stop reply packet containing register values has been received
        // get the register values from the stop reply response string
        BigInteger[] values = extractStopReplyRegisterValues(response);

        // update the values in the current Registers instance (in case the register values were received)
        if (values != null)
          ((GDBRegisters)registers).updateAllValues(values);
        else  // could not update register values
          Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Could not extract register values from stop reply packet. See GDB log for more details.");
        break;
      case EXITED:
        Logger.log(DebuggerOutput.WARNING, "WARNING: Program has exited.");
        break;
      case TERMINATED:
        Logger.log(DebuggerOutput.WARNING, "WARNING: Program has terminated.");
        break;
      case UNKNOWN:
        // A Ctrl+C halt can leave a reply that is not a stop packet, so it is not reported as an
        // error in that case.
        if (!forcedHalt)  // if the stepping was halted, an unknown message type is to be expected
          Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Unknown stop reply packet type. See GDB log for more details.");
        break;
    }

    // if no register values or an unknown response packet has been received, refresh the register values manually
    if (responseType != StopReplyPacketType.STOP)
      registers.refreshAllValues();  // update the values via the dedicated register value read command

    // reset execution flags
    forcedHalt = false;

    // stop step finalization stage
    onSingleStepEnd();
  }

  /**
   * Emulates continue by sending single steps until a stop condition holds. The breakpoint and
   * expression checks are done locally after every instruction.
   */
  @Override
  public void continueExec() throws DebuggerException
  {
    boolean done;

    // initialization stage
    onContinueStart();

    // create a secondary registers instance to hold the registers' data during fake single step execution
    GDBRegisters mainRegisters = (GDBRegisters)registers;
    // Every step updates this temporary instance, not the main one. The main registers stay
    // unchanged during the run and are restored by the finally block whatever the outcome,
    // including exceptions.
    registers = (GDBRegisters)createRegisters();
    try
    {
      // start continue execution
      do  // the debugger continues execution by performing multiple single step executions
      {
        // send single step instruction to GDB server
        // this is achieved by repeating the single step execution, resulting in a fake continue execution
        // and wait for response
        String response = gdbConn.sendCommand("s");

        // Session is ending. onContinueEnd is called with true, as for a halt, and the final "g"
        // refresh is skipped. The finally block still restores the main registers.
        if (forcedDisconnect)  // check if the session is ending
        {
          // set flags & state
          forcedDisconnect = false;  // reset
          onContinueEnd(true);  // allow for the session to end since execution has stopped
          return;
        }

        // check the response packet
        // stop continue execution and handle the results
        StopReplyPacketType responseType = parseStopReplyPacketType(response);
        switch (responseType)
        {
          case STOP:  // a stop reply packet containing register values has been received
            // get the register values from the stop reply response string
            BigInteger[] values = extractStopReplyRegisterValues(response);

            // update the values in the current Registers instance (in case the register values were received)
            if (values != null)
            {
              ((GDBRegisters)registers).updateAllValues(values);

              // notify the expression evaluator of the new register values
              expressionEvaluator.updateRegisterValues(registers);
              // refresh the values in the expression evaluator
              // the evaluated expressions also use the registers
              expressionEvaluator.refreshValues();

              // get the PC value for later use in the breakpoint handling
              BigInteger pc = registers.getValue(registers.getProgramCounter());

              // convert to string format for logging purposes
              String pcText = arch.convertMemoryAddressValueToString(
                      pc, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);

              // A halt is checked before breakpoints, so a stop request wins even if a breakpoint
              // would also hit.
              if (forcedHalt)  // execution has been halted by a break command
              {
                Logger.log(DebuggerOutput.FORCED_HALT, "Program stopped @ " + pcText);
                done = true;  // the fake continue execution must stop
              }
              else if (WATCHPOINT_STOP_PATTERN.matcher(response).find())  // the target stopped at a watchpoint
              {
                Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: Program break @ " + pcText + " (possible watchpoint)");
                done = true;  // the fake continue execution must stop
              }
              else  // check breakpoints
              {
                // test all breakpoints
                Breakpoints.BreakpointTestResult testResult = breakpoints.testBreakpoints();

                if (testResult.testResult == Breakpoint.TestResult.HIT_AND_HALT)  // breakpoint hit & halt
                {
                  // get the condition string for the breakpoint
                  String condition = testResult.breakpoint.getCondition().getSingleLineExpressionString();

                  // The condition is only appended when it is non-empty.
                  Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: Program break @ " + pcText +
                          ((condition.length() > 0) ? " (Condition '" + condition + "' met.)" : ""));

                  done = true;  // the fake continue execution must stop
                }
                else  // continue execution
                  done = false;
              }
            }
            else  // could not update register values
            {
              Logger.log(DebuggerOutput.ERROR,
                      "GDB ERROR: Could not extract register values from stop reply packet. See GDB log for more details.");
              done = true;  // the fake continue execution must stop
            }
            break;
          case EXITED:
            Logger.log(DebuggerOutput.WARNING, "WARNING: Program has exited.");
            done = true;  // the fake continue execution must stop
            break;
          case TERMINATED:
            Logger.log(DebuggerOutput.WARNING, "WARNING: Program has terminated.");
            done = true;  // the fake continue execution must stop
            break;
          case UNKNOWN:
            if (!forcedHalt)  // if the stepping was halted, an unknown message type is to be expected
              Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Unknown stop reply packet type. See GDB log for more details.");
            done = true;  // the fake continue execution must stop
            break;
          // Unreachable with the four enum values. Stepping would simply go on.
          default:  // should never occur
            done = false;  // continue execution
            break;
        }
      } while (!done);
    }
    finally  // restore the main registers instance
    {
      // Restored even if sendCommand or an evaluation throws.
      registers = mainRegisters;
    }

    // update all register values via the dedicated register value read command
    registers.refreshAllValues();

    // reset execution flags
    boolean haltFlag = forcedHalt;
    // The halt state is captured before clearing, so onContinueEnd still learns whether the run
    // was stopped by request.
    forcedHalt = false;

    // continue execution finalization stage
    onContinueEnd(haltFlag);
  }

  /**
   * Same stepping loop as continueExec, but also stops when the given expression becomes true.
   */
  @Override
  public void runUntilExec(Expression expression) throws DebuggerException
  {
    boolean done;

    // initialization steps
    onContinueStart();

    // create a secondary registers instance to hold the registers' data during fake single step execution
    GDBRegisters mainRegisters = (GDBRegisters)registers;
    registers = (GDBRegisters)createRegisters();

    try
    {
      // start continue execution
      do  // the debugger continues execution by performing multiple single step executions
      {
        // send single step instruction to GDB server
        // this is achieved by repeating the single step execution, resulting in a fake continue execution
        // and wait for response
        String response = gdbConn.sendCommand("s");

        if (forcedDisconnect)  // check if the session is ending
        {
          // set flags & state
          forcedDisconnect = false;  // reset
          onContinueEnd(true);  // allow for the session to end since execution has stopped
          return;
        }

        // check the response packet
        // stop continue execution and handle the results
        StopReplyPacketType responseType = parseStopReplyPacketType(response);
        switch (responseType)
        {
          case STOP:  // a stop reply packet containing register values has been received
            // get the register values from the stop reply response string
            BigInteger[] values = extractStopReplyRegisterValues(response);

            // update the values in the current Registers instance (in case the register values were received)
            if (values != null)
            {
              ((GDBRegisters)registers).updateAllValues(values);

              // notify the expression evaluator of the new register values
              expressionEvaluator.updateRegisterValues(registers);
              // refresh the values in the expression evaluator
              // the evaluated expressions also use the registers
              expressionEvaluator.refreshValues();

              // get the PC value for later use in the breakpoint handling
              BigInteger pc = registers.getValue(registers.getProgramCounter());

              // convert to string format for logging purposes
              String pcText = arch.convertMemoryAddressValueToString(
                      pc, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);

              // Order of checks: forced halt first, then the run-until expression, then
              // breakpoints.
              if (forcedHalt)  // execution has been halted by a break command
              {
                Logger.log(DebuggerOutput.FORCED_HALT, "Program stopped @ " + pcText);
                done = true;  // the fake continue execution must stop
              }
              else if (expression.evaluateCondition())  // check the expression as a one-time condition
              {
                Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: Program break @ " + pcText +
                        " (Run until condition '" + expression.getSingleLineExpressionString() + "' met.)");

                done = true;  // the fake continue execution must stop
              }
              else if (WATCHPOINT_STOP_PATTERN.matcher(response).find())  // the target stopped at a watchpoint
              {
                Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: Program break @ " + pcText + " (possible watchpoint)");
                done = true;  // the fake continue execution must stop
              }
              else  // check breakpoints
              {
                // test all breakpoints
                Breakpoints.BreakpointTestResult testResult = breakpoints.testBreakpoints();

                // As in continueExec, a NO_HIT result keeps stepping. Only HIT_AND_HALT stops the
                // run.
                if (testResult.testResult == Breakpoint.TestResult.HIT_AND_HALT)  // breakpoint hit & halt
                {
                  // get the condition string of the breakpoint
                  String condition = testResult.breakpoint.getCondition().getSingleLineExpressionString();

                  Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: Program break @ " + pcText +
                          ((condition.length() > 0) ? " (Condition '" + condition + "' met.)" : ""));

                  done = true;  // the fake continue execution must stop
                }
                else  // continue execution
                  done = false;
              }

            }
            else  // could not update register values
            {
              Logger.log(DebuggerOutput.ERROR,
                      "GDB ERROR: Could not extract register values from stop reply packet. See GDB log for more details.");
              done = true;  // the fake continue execution must stop
            }
            break;
          case EXITED:
            Logger.log(DebuggerOutput.WARNING, "WARNING: Program has exited.");
            done = true;  // the fake continue execution must stop
            break;
          case TERMINATED:
            Logger.log(DebuggerOutput.WARNING, "WARNING: Program has terminated.");
            done = true;  // the fake continue execution must stop
            break;
          case UNKNOWN:
            if (!forcedHalt)  // if the stepping was halted, an unknown message type is to be expected
              Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Unknown stop reply packet type. See GDB log for more details.");
            done = true;  // the fake continue execution must stop
            break;
          default:  // should never occur
            done = false;  // continue execution
            break;
        }
      } while (!done);
    }
    finally  // restore the main registers instance
    {
      registers = mainRegisters;
    }

    // update all register values via the dedicated register value read command
    registers.refreshAllValues();

    // reset execution flags
    boolean haltFlag = forcedHalt;
    forcedHalt = false;

    // continue execution finalization stage
    onContinueEnd(haltFlag);
  }

  /**
   * Ctrl+C is sent out of band, with no packet. The pending "s" in the stepping loop then returns,
   * and forcedHalt tells the loop to stop.
   */
  @Override
  public void stopExec() throws DebuggerException
  {
    forcedHalt = true;  // set the forced halt flag
    gdbConn.sendCtrlC();  // send the interrupt signal (Ctrl+C) without sending any commands
  }

  /**
   * At most one connection at a time; calling again while one exists throws.
   */
  protected boolean createConnection(int port)
  {
    if (gdbConn == null)
    {
      gdbConn = new Connection();
      return gdbConn.connect(port);
    }
    else
      throw new IllegalStateException("GDB connection already exists.");
  }

  protected boolean createConnection(String host, int port)
  {
    if (gdbConn == null)
    {
      gdbConn = new Connection();
      return gdbConn.connect(host, port);
    }
    else
      throw new IllegalStateException("GDB connection already exists.");
  }

  protected void disconnectConnection()
  {
    // disconnect the GDB connection
    gdbConn.disconnect();
    gdbConn = null;
  }

  /**
   * Classifies by the first character only: 'T' is a stop with register data, 'W' is exited, and
   * 'X' is terminated. Null, empty or anything else is UNKNOWN.
   */
  protected StopReplyPacketType parseStopReplyPacketType(String response)
  {
    if (response != null && response.length() > 0)
    {
      switch (response.charAt(0))
      {
        case 'T':
          return StopReplyPacketType.STOP;
        case 'W':
          return StopReplyPacketType.EXITED;
        case 'X':
          return StopReplyPacketType.TERMINATED;
      }
    }

    return StopReplyPacketType.UNKNOWN;
  }

  /**
   * Parses a "T" stop reply of the form T<two signal hex digits>n:v;n:v;... into an array indexed
   * by register number. Returns null on any structural error.
   */
  protected BigInteger[] extractStopReplyRegisterValues(String response)
  {
    StringTokenizer nameValueTokenizer;

    // sanity check
    // check packet response header (stop reply packet responses always begin with the 'T' character)
    if (response.length() < 3)
    {
      Logger.log(DebuggerOutput.ERROR,
              "GDB ERROR: Invalid stop reply response string - insufficient length (check GDB log).");
      return null;
    }
    else if (response.substring(0, 3).charAt(0) != 'T')
    {
      Logger.log(DebuggerOutput.ERROR,
              "GDB ERROR: Invalid stop reply register response string - unrecognized header (check GDB log).");
      return null;
    }

    // allocate an array for storing the register values
    BigInteger[] values = new BigInteger[registers.getCount()];  // registers missing from the packet stay null

    // check if register values need to be flipped (register values are represented in Big Endian format)
    boolean flipRegisterValueBytes = (arch.getEndianess() == Endianess.LITTLE);

    // parse register number - value sequence
    // each register is represented as a register number (in hexadecimal format) followed
    // by a ':' character, followed by the register value (in hexadecimal format), followed
    // by a ';' character
    nameValueTokenizer = new StringTokenizer(response.substring(3), ":;");  // remove the 3-character header and
                                                                            // split by ':' and ';' characters
    while (nameValueTokenizer.hasMoreTokens())
    {
      // get the next register number & value pair
      String registerNumberHex, valueHex;
      // Tokens are consumed in pairs, so an odd token count fails the whole packet.
      try
      {
        registerNumberHex = nameValueTokenizer.nextToken();  // register number in hex format
        valueHex = nameValueTokenizer.nextToken();  // register value in hex format
      }
      catch (NoSuchElementException e)
      {
        // uneven amount of convertion groups (either register number or register value is missing)
        Logger.log(DebuggerOutput.ERROR,
                "GDB ERROR: Mismatched name-value pairs in stop reply register response string. " +
                        "See GDB log for more details. (" + e + ")");
        return null;
      }

      // convert the register number value from hex format to integer format
      int registerNumber;
      // Pairs whose name is not a hex number are skipped together with their value.
      try
      {
        registerNumber = Util.hexToInt(registerNumberHex);
      }
      catch (NumberFormatException e)
      {
        // the register number part of the name-value pair is not in a valid format - skip to the next pair
        continue;
      }

      // check that the register number is valid
      if (registerNumber >= registers.getCount())
        continue;  // not valid - invalid register, skip to the next pair

      // try to convert the register value string to a BigInteger representation;
      // note that the returned byte order of the string representation is the target byte order (!)
      try
      {
        values[registerNumber] = arch.convertStringToRegisterValue(valueHex, NumberFormat.UNSIGNED_HEXADECIMAL);

        if (flipRegisterValueBytes)  // check if register value endianness needs to be flipped
          values[registerNumber] = arch.flipRegisterValueBytes(values[registerNumber]);
                                                                       // flip bytes
                                                                       // registers must always be represented in
                                                                       // Big Endian format

      }
      catch (NumberFormatException e)
      {
        Logger.log(DebuggerOutput.ERROR,
                "GDB ERROR: Stop reply packet has malformed register value. " +
                        "See GDB log for more details. (" + e + ")");
        return null;
      }

    }

    return values;  // return the register value array
  }

  /**
   * Builds "M<addr>,<byte count hex>:<data hex>". For example, 3 values of size 2 give a length of
   * "6" and 12 data characters.
   */
  @Override
  public void writeMemoryValues(BigInteger address, BigInteger[] values, int valueSize) throws DebuggerException
  {
    StringBuilder commandBuilder = new StringBuilder("M");  // command character

    // append the address
    String addressString = arch.convertMemoryAddressValueToString(
            address, NumberFormat.UNSIGNED_HEXADECIMAL, true, false);
    commandBuilder.append(addressString);

    commandBuilder.append(',');  // command delimiter

    // append the amount of bytes to write
    commandBuilder.append(Util.intToHex(values.length*valueSize, 0));

    commandBuilder.append(':');  // command delimiter

    // append the payload data (values encoded in hexadecimal format
    boolean flipBytes = (arch.getEndianess() == Endianess.LITTLE);  // check if bytes have to be flipped (don't flip for
                                                                    // Big Endian)
    for (int i = 0; i < values.length; i++)
    {
      BigInteger value = values[i];

      // flip bytes if the conversion endianness is Little
      if (flipBytes)
        value = Util.flipBytes(value, valueSize);

      // Each value is padded to exactly valueSize bytes, so the data length matches the declared
      // count.
      commandBuilder.append(Util.convertToString(value, valueSize, NumberFormat.UNSIGNED_HEXADECIMAL, true, false));
    }

    // send the command
    String response = gdbConn.sendCommand(commandBuilder.toString());

    // parse the response string (return value)
    // verify if memory write command was successful
    if (response == null || !response.equals("OK"))  // if the memory write command was successful, the response is the string "OK"
      throw new DebuggerException("Could not write memory values starting @ " + addressString +
              ". See GDB log for more details.");
  }

  /**
   * Reads count*valueSize bytes with "m". For example, count 4 and size 2 request 8 bytes, which
   * is 16 hex characters.
   */
  @Override
  public BigInteger[] readMemoryValues(BigInteger address, int count, int valueSize) throws DebuggerException
  {
    StringBuilder commandBuilder = new StringBuilder("m");  // command character

    // append the address
    String addressString = arch.convertMemoryAddressValueToString(
            address, NumberFormat.UNSIGNED_HEXADECIMAL, true, false);
    commandBuilder.append(addressString);

    commandBuilder.append(',');  // command delimiter

    // append the amount of bytes to read
    commandBuilder.append(Util.intToHex(count*valueSize, 0));

    // create an array for storing the read values
    BigInteger[] values = new BigInteger[count];

    // Without a connection, nothing is sent and every value is reported as Memory.UNMAPPED_VALUE.
    if (gdbConn != null)  // check if GDB is active
    {
      // send the command
      String response = gdbConn.sendCommand(commandBuilder.toString());

      // parse the response string (return value)
      // verify if command was successful
      if (response == null || GDB_RESPONSE_ERROR_PATTERN.matcher(response).matches())
        throw new DebuggerException("Could not read memory values starting @ " + addressString +
              ". See GDB log for more details.");

      // memory values were read successfuly
      // get the memory values from their string form
      int responseOffset = 0;  // tracks the current memory value in the response string
      int responseValueHexLength = valueSize*2;  // every part of data is encoded by two digits
      boolean flipBytes = (arch.getEndianess() == Endianess.LITTLE);  // check if bytes have to be flipped (don't flip for
                                                                      // Big Endian)
      for (int i = 0; i < values.length; i++, responseOffset += responseValueHexLength)
      {
        // check if the entire address region for the current value is mapped
        // if not, set the current value to INVALID
        if ((responseOffset + responseValueHexLength) <= response.length())
        {
          // get the value hex string
          String valueHex = response.substring(responseOffset, responseOffset + responseValueHexLength);

          // convert to BigInteger representation
          values[i] = Util.convertFromString(valueHex, valueSize, NumberFormat.UNSIGNED_HEXADECIMAL);

          if (flipBytes)  // check if the value byte order needs to be flipped
          {
            // flip bytes
            values[i] = Util.flipBytes(values[i], valueSize);
          }
        }
        else
          values[i] = Memory.INVALID_VALUE;
      }
    }
    else  // GDB is not active - all memory locations are considered unmapped
    {
      for (int i = 0; i < values.length; i++)
        values[i] = Memory.UNMAPPED_VALUE;
    }

    // return the memory values
    return values;
  }

  /**
   * Maps local types to the remote Z/z kinds: 0 becomes Z1 (hardware breakpoint), 1 becomes Z3
   * (read), 2 becomes Z2 (write) and 3 becomes Z4 (access). Breakpoints cover one instruction and
   * watchpoints one memory word.
   */
  @Override
  public boolean setBreakpointEnabledState(Breakpoint breakpoint, boolean enableState)
          throws DebuggerException
  {
    String command;

    // create the breakpoint address string
    String breakpointAddress = arch.convertMemoryAddressValueToString(
            breakpoint.getAddress(), NumberFormat.UNSIGNED_HEXADECIMAL, true, false);

    switch (breakpoint.getType())  // test the breakpoint type
    {
      case BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT:
        command = (enableState ? "Z" : "z") + "1," + breakpointAddress + "," + arch.getInstructionSize();
        break;
      case BreakpointTypes.TYPE_READ_WATCHPOINT:
        command = (enableState ? "Z" : "z") + "3," + breakpointAddress + "," + arch.getMemoryWordSize();
        break;
      case BreakpointTypes.TYPE_WRITE_WATCHPOINT:
        command = (enableState ? "Z" : "z") + "2," + breakpointAddress + "," + arch.getMemoryWordSize();
        break;
      case BreakpointTypes.TYPE_ACCESS_WATCHPOINT:
        command = (enableState ? "Z" : "z") + "4," + breakpointAddress + "," + arch.getMemoryWordSize();
        break;
      default:  // unsupported breakpoint type
        throw new UnsupportedOperationException("Unrecognized breakpoint type.");
    }

    // send the command
    String response = gdbConn.sendCommand(command);

    // return whether the breakpoint state was successfully set
    return (response != null && response.equals("OK"));
  }

  @Override
  public int[] getBreakpointTypes()
  {
    return BREAKPOINT_TYPES;
  }

  /**
   * Linear search for the position in BREAKPOINT_TYPES; that position indexes
   * BREAKPOINT_TYPE_NAMES.
   */
  @Override
  public String getBreakpointTypeName(int breakpointType)
  {
    // test if breakpoint type is valid
    int typeIndex = 0;
    while (typeIndex < BREAKPOINT_TYPES.length &&
            BREAKPOINT_TYPES[typeIndex] != breakpointType)
    {
      ++typeIndex;
    }

    if (typeIndex < BREAKPOINT_TYPES.length)  // the breakpoint type is valid
      return BREAKPOINT_TYPE_NAMES[typeIndex];
    else  // the breakpoint type is invalid
      throw new IllegalArgumentException("Invalid breakpoint type.");
  }
}
