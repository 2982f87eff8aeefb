/*
 * Message holds one trace entry from the trace buffer: a data word kept as a long and a small type
 * code. Instances are immutable and can only be built inside this package. isSyncPoint picks out
 * the entry kinds that trace decoding can start from, and toString pairs a readable type name with
 * the data as hexadecimal.
 */
package monitor.architecture.nios2.debugger.trace;

import monitor.Util;

public class Message
{
  // Message codes
  public static final byte TYPE_NOP = 0;
  public static final byte TYPE_BR = 1;
  public static final byte TYPE_JUMP = 9;
  public static final byte TYPE_INTERRUPT = 2;
  public static final byte TYPE_SYNC = 8;
  public static final byte TYPE_GAP = 10;
  public static final byte TYPE_DEBUG = 11;

  /**
   * Each address or data code has a "missing" variant exactly 8 higher, for example load address 4
   * and its missing form 12.
   */
  public static final byte TYPE_LOAD_ADDR = 4;
  public static final byte TYPE_LOAD_ADDR_MISSING = 12;
  public static final byte TYPE_STORE_ADDR = 5;
  public static final byte TYPE_STORE_ADDR_MISSING = 13;
  public static final byte TYPE_LOAD_DATA = 6;
  public static final byte TYPE_LOAD_DATA_MISSING = 14;
  public static final byte TYPE_STORE_DATA = 7;
  public static final byte TYPE_STORE_DATA_MISSING = 15;

  // Message data
  private final long data;
  // Message type
  private final byte type;


  // Constructor
  Message(long data, byte type)
  {
    this.data = data;
    this.type = type;  
  }

  /**
   * Only sync (8), jump (9) and gap (10) return true; every other code, including unknown ones,
   * returns false.
   */
  public boolean isSyncPoint() {
    boolean syncPoint = false;

    switch (type) {
      case TYPE_SYNC:
      case TYPE_JUMP:
      case TYPE_GAP:
        syncPoint = true;
        break;
    }

    return syncPoint;
  }

  public String toString()
  {
    String description = null;

    // A type code not listed here leaves description null, so the text starts with "null = ".
    switch (type) {
    case TYPE_NOP:
      description = "nop";
      break;

    case TYPE_BR:
      description = "branch";
      break;

    case TYPE_INTERRUPT:
      description = "interrupt";
      break;

    case TYPE_LOAD_ADDR:
      description = "load address";
      break;

    case TYPE_STORE_ADDR:
      description = "store address";
      break;

    case TYPE_LOAD_DATA:
      description = "load data";
      break;

    case TYPE_STORE_DATA:
      description = "store data";
      break;

    case TYPE_SYNC:
      description = "sync";
      break;

    case TYPE_JUMP:
      description = "jump"; 
      break;

    case TYPE_GAP:
      description = "gap";
      break;

    case TYPE_DEBUG:
      description = "debug";
      break;

    case TYPE_LOAD_ADDR_MISSING:
      description = "load address - missing";
      break;
    case TYPE_STORE_ADDR_MISSING:
      description = "store address - missing";
      break;
    case TYPE_LOAD_DATA_MISSING:
      description = "load data - missing";
      break;
    case TYPE_STORE_DATA_MISSING:
      description = "store data - missing";
      break;
    }

    // The data is printed as eight hexadecimal digits, enough for a 32-bit word.
    return description + " = " + Util.longToHex(data, 8);
  }

  // Get data
  long getData()
  {
    return data;
  }

  // Get type
  byte getType()
  {
    return type;
  }
}
