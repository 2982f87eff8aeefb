/*
 * Decodes a 32-bit Nios II I-type instruction word into its register A field, its register B field
 * and its 16-bit immediate, and builds the values a debugger view shows for it. Two static tables
 * drive the decoding. One maps each display field kind to a type code. The other maps each opcode
 * to a mnemonic and an ordered field list, and its initialiser then derives each opcode's field
 * type array from the first table. getDisplayInfo walks the current opcode's field list and turns
 * each entry into a value, packing some into one int. isType sorts opcodes into load, store and
 * branch groups.
 */
package monitor.architecture.nios2.debugger.instruction;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import monitor.Globals;
import monitor.architecture.generic.debugger.instruction.DisplayInfo;
import monitor.misc.UniqueArrayCollection;

/*
 * An instruction of the I Instruction Type, which has the following format:
 * |31                 27|26                 22|21                                                   6|5            0|
 * +---------------------+---------------------+---------------------------------------------------------+--------+
 * |                Reg A|                Reg B|                                              Immediate |Op Code |
 * +---------------------+---------------------+---------------------------------------------------------+--------+
 * 	        5 bits	             5 bits                             16 bits                          6 bits
 * 
 * -Immediate
 * 			This value is specific to what instruction is being executed. It is shown
 * 			as a signed or unsigned number, a branch offset or an address offset.
 * 
 */
public class IType extends NInstruction 
{

	// --------------------------------------------------------------------------------------------//
	//                                   I instruction masks                                       //
	// --------------------------------------------------------------------------------------------//
	
	/*** OFFSETS ***/
	
	// offset for immediate value 
	public static final int IMM_OFFSET = 6;
	
	// offset for register A value 
	public static final int REG_A_OFFSET = 27;
	
	// offset for register B value 
	public static final int REG_B_OFFSET = 22;
	
	
	/*** MASKS ***/
	
	// mask for immediate value 
	public static final int IMM_MASK = 0b1111111111111111;
	
	// mask for register A value 
	public static final int REG_A_MASK = 0b11111;
	
	// mask for register B value 
	public static final int REG_B_MASK = 0b11111;
	
	
	
	// --------------------------------------------------------------------------------------------//
	//                                    I instruction op codes                                   //
	// --------------------------------------------------------------------------------------------//
	
	/*** OP_CODES ***/
	
	public static final int OP_LDBU                    =  3;
	/**
	 * Opcode keys for both the display table and the switch in isType; per the format comment the
	 * opcode sits in bits 5..0, and every value here falls in 0..63.
	 */
	public static final int OP_ADDI                    =  4;
	public static final int OP_STB                     =  5;
	public static final int OP_BR                      =  6;
	public static final int OP_LDB                     =  7;
	public static final int OP_CMPGEI                  =  8;
	public static final int OP_LDHU                    = 11;
	public static final int OP_ANDI                    = 12;
	public static final int OP_STH                     = 13;
	public static final int OP_BGE                     = 14;
	public static final int OP_LDH                     = 15;
	public static final int OP_CMPLTI                  = 16;
	public static final int OP_ORI                     = 20;
	public static final int OP_STW                     = 21;
	public static final int OP_BLT                     = 22;
	public static final int OP_LDW                     = 23;
	public static final int OP_CMPNEI                  = 24;
	public static final int OP_FLUSHDA                 = 27;
	public static final int OP_XORI                    = 28;
	public static final int OP_BNE                     = 30;
	public static final int OP_CMPEQI                  = 32;
	public static final int OP_LDBUIO                  = 35;
	public static final int OP_MULI                    = 36;
	public static final int OP_STBIO                   = 37;
	public static final int OP_BEQ                     = 38;
	public static final int OP_LDBIO                   = 39;
	public static final int OP_CMPGEUI                 = 40;
	public static final int OP_LDHUIO                  = 43;
	public static final int OP_ANDHI                   = 44;
	public static final int OP_STHIO                   = 45;
	public static final int OP_BGEU                    = 46;
	public static final int OP_LDHIO                   = 47;
	public static final int OP_CMPLTUI                 = 48;
	public static final int OP_INITD                   = 51;
	public static final int OP_ORHI                    = 52;
	public static final int OP_STWIO                   = 53;
	public static final int OP_BLTU                    = 54;
	public static final int OP_LDWIO                   = 55;
	public static final int OP_FLUSHD                  = 59;
	public static final int OP_XORHI                   = 60;
	
	

	// --------------------------------------------------------------------------------------------//
	//                                    Display info mapping                                     //
	// --------------------------------------------------------------------------------------------//
	
	private static enum Fields 
	{OP_CODE_STRING,
	 UNSIGNED_IMM, 
	 SIGNED_IMM, 
	 REGISTER_A,
	 /**
	  * In every table entry that uses an _AS_ADDRESS field, one MEM_SIZE_* entry follows it,
	  * because getDisplayInfo reads fields[i+1] to learn the access width.
	  */
	 REGISTER_A_WITH_OFFSET, REGISTER_A_WITH_OFFSET_AS_ADDRESS,
	 REGISTER_B, 
	 REGISTER_B_WITH_OFFSET, REGISTER_B_WITH_OFFSET_AS_ADDRESS,
	 OFFSET, 
	 ADDRESS_LINK,
	 /**
	  * The MEM_SIZE_* kinds carry no encoded bits; they map to TYPE_NON_FIELD and always get a
	  * null value.
	  */
	 MEM_SIZE_BYTE, MEM_SIZE_HALF_WORD, MEM_SIZE_WORD};
	 
	/**
	 * Every Fields constant has exactly one entry (14 puts for 14 constants), so the lookup in the
	 * loop below never yields null. Both immediate kinds share TYPE_IMMEDIATE; signedness shows
	 * only in the value getDisplayInfo computes.
	 */
	private static final Map<Fields, Integer> fieldTypesMap = new HashMap<Fields, Integer>();
	/**
	 * Java runs static initialisers in textual order, so this block must stay above the one that
	 * builds opCodeDispInfoMap, whose loop reads fieldTypesMap.
	 */
	static
	{
		fieldTypesMap.put(Fields.OP_CODE_STRING, TYPE_OP_CODE_STRING);
		
		fieldTypesMap.put(Fields.UNSIGNED_IMM, TYPE_IMMEDIATE);
		fieldTypesMap.put(Fields.SIGNED_IMM, TYPE_IMMEDIATE);
		
		fieldTypesMap.put(Fields.REGISTER_A, TYPE_REGISTER);
		fieldTypesMap.put(Fields.REGISTER_A_WITH_OFFSET, TYPE_REGISTER_WITH_OFFSET);
		fieldTypesMap.put(Fields.REGISTER_A_WITH_OFFSET_AS_ADDRESS, TYPE_REGISTER_WITH_OFFSET_AS_ADDRESS);
		
		fieldTypesMap.put(Fields.REGISTER_B, TYPE_REGISTER);
		fieldTypesMap.put(Fields.REGISTER_B_WITH_OFFSET, TYPE_REGISTER_WITH_OFFSET);
		fieldTypesMap.put(Fields.REGISTER_B_WITH_OFFSET_AS_ADDRESS, TYPE_REGISTER_WITH_OFFSET_AS_ADDRESS);
		
		fieldTypesMap.put(Fields.OFFSET, TYPE_OFFSET);
		fieldTypesMap.put(Fields.ADDRESS_LINK, TYPE_ADDRESS_LINK);
		
		fieldTypesMap.put(Fields.MEM_SIZE_BYTE, TYPE_NON_FIELD);
		fieldTypesMap.put(Fields.MEM_SIZE_HALF_WORD, TYPE_NON_FIELD);
		fieldTypesMap.put(Fields.MEM_SIZE_WORD, TYPE_NON_FIELD);
	}
	
	/**
	 * Keyed by opcode; the field array order is the order in which getDisplayInfo produces values
	 * and the display shows them.
	 */
	private static final Map<Integer, InternalDisplayInfo<Fields>> opCodeDispInfoMap = new HashMap<Integer, InternalDisplayInfo<Fields>>();
	static
	{
		// Each table entry keeps the array that getArray returns, not the literal array passed to
		// it.
		UniqueArrayCollection<Fields> uniqueFieldsArrayCollection = new UniqueArrayCollection<Fields>();
		
		
		// Memory loads and stores list register B, then register A with the immediate as an
		// address, then a width marker consumed only by getDisplayInfo.
		opCodeDispInfoMap.put(OP_LDBU,         new InternalDisplayInfo<Fields>("ldbu",         uniqueFieldsArrayCollection.getArray(new Fields[]{Fields.OP_CODE_STRING, Fields.REGISTER_B,                Fields.REGISTER_A_WITH_OFFSET_AS_ADDRESS, Fields.MEM_SIZE_BYTE})));
		// Immediate arithmetic and compare forms list B, then A, then the immediate; SIGNED_IMM
		// makes getDisplayInfo sign-extend it, while UNSIGNED_IMM shows the raw 0..65535 value.
		opCodeDispInfoMap.put(OP_ADDI,         new InternalDisplayInfo<Fields>("addi",         uniqueFieldsArrayCollection.getArray(new Fields[]{Fields.OP_CODE_STRING, Fields.REGISTER_B, Fields.REGISTER_A,                 Fields.SIGNED_IMM})));              
		opCodeDispInfoMap.put(OP_STB,          new InternalDisplayInfo<Fields>("stb",          uniqueFieldsArrayCollection.getArray(new Fields[]{Fields.OP_CODE_STRING,  Fields.REGISTER_B,                Fields.REGISTER_A_WITH_OFFSET_AS_ADDRESS, Fields.MEM_SIZE_BYTE})));
		// br has no register fields; OFFSET must come before ADDRESS_LINK so that foundOffset is
		// already set when the target address is computed.
		opCodeDispInfoMap.put(OP_BR,           new InternalDisplayInfo<Fields>("br",           uniqueFieldsArrayCollection.getArray(new Fields[]{Fields.OP_CODE_STRING, Fields.OFFSET, Fields.ADDRESS_LINK})));
		opCodeDispInfoMap.put(OP_LDB,          new InternalDisplayInfo<Fields>("ldb",          uniqueFieldsArrayCollection.getArray(new Fields[]{Fields.OP_CODE_STRING, Fields.REGISTER_B,                Fields.REGISTER_A_WITH_OFFSET_AS_ADDRESS, Fields.MEM_SIZE_BYTE})));
		opCodeDispInfoMap.put(OP_CMPGEI,       new InternalDisplayInfo<Fields>("cmpgei",       uniqueFieldsArrayCollection.getArray(new Fields[]{Fields.OP_CODE_STRING, Fields.REGISTER_B, Fields.REGISTER_A,                 Fields.SIGNED_IMM})));              
		opCodeDispInfoMap.put(OP_LDHU,         new InternalDisplayInfo<Fields>("ldhu",         uniqueFieldsArrayCollection.getArray(new Fields[]{Fields.OP_CODE_STRING, Fields.REGISTER_B,                Fields.REGISTER_A_WITH_OFFSET_AS_ADDRESS, Fields.MEM_SIZE_HALF_WORD})));
		opCodeDispInfoMap.put(OP_ANDI,         new InternalDisplayInfo<Fields>("andi",         uniqueFieldsArrayCollection.getArray(new Fields[]{Fields.OP_CODE_STRING, Fields.REGISTER_B, Fields.REGISTER_A,                 Fields.UNSIGNED_IMM})));            
		opCodeDispInfoMap.put(OP_STH,          new InternalDisplayInfo<Fields>("sth",          uniqueFieldsArrayCollection.getArray(new Fields[]{Fields.OP_CODE_STRING, Fields.REGISTER_B,                Fields.REGISTER_A_WITH_OFFSET_AS_ADDRESS, Fields.MEM_SIZE_HALF_WORD})));
		// Conditional branches list register A before register B, the reverse of the load and
		// arithmetic forms.
		opCodeDispInfoMap.put(OP_BGE,          new InternalDisplayInfo<Fields>("bge",          uniqueFieldsArrayCollection.getArray(new Fields[]{Fields.OP_CODE_STRING, Fields.REGISTER_A, Fields.REGISTER_B, Fields.OFFSET, Fields.ADDRESS_LINK})));           
		opCodeDispInfoMap.put(OP_LDH,          new InternalDisplayInfo<Fields>("ldh",          uniqueFieldsArrayCollection.getArray(new Fields[]{Fields.OP_CODE_STRING, Fields.REGISTER_B,                Fields.REGISTER_A_WITH_OFFSET_AS_ADDRESS, Fields.MEM_SIZE_HALF_WORD})));
		opCodeDispInfoMap.put(OP_CMPLTI,       new InternalDisplayInfo<Fields>("cmplti",       uniqueFieldsArrayCollection.getArray(new Fields[]{Fields.OP_CODE_STRING, Fields.REGISTER_B, Fields.REGISTER_A,                 Fields.SIGNED_IMM})));              
		opCodeDispInfoMap.put(OP_ORI,          new InternalDisplayInfo<Fields>("ori",          uniqueFieldsArrayCollection.getArray(new Fields[]{Fields.OP_CODE_STRING, Fields.REGISTER_B, Fields.REGISTER_A,                 Fields.UNSIGNED_IMM})));            
		opCodeDispInfoMap.put(OP_STW,          new InternalDisplayInfo<Fields>("stw",          uniqueFieldsArrayCollection.getArray(new Fields[]{Fields.OP_CODE_STRING, Fields.REGISTER_B,                Fields.REGISTER_A_WITH_OFFSET_AS_ADDRESS, Fields.MEM_SIZE_WORD})));
		opCodeDispInfoMap.put(OP_BLT,          new InternalDisplayInfo<Fields>("blt",          uniqueFieldsArrayCollection.getArray(new Fields[]{Fields.OP_CODE_STRING, Fields.REGISTER_A, Fields.REGISTER_B,  Fields.OFFSET, Fields.ADDRESS_LINK})));          
		opCodeDispInfoMap.put(OP_LDW,          new InternalDisplayInfo<Fields>("ldw",          uniqueFieldsArrayCollection.getArray(new Fields[]{Fields.OP_CODE_STRING, Fields.REGISTER_B,                Fields.REGISTER_A_WITH_OFFSET_AS_ADDRESS, Fields.MEM_SIZE_WORD})));
		opCodeDispInfoMap.put(OP_CMPNEI,       new InternalDisplayInfo<Fields>("cmpnei",       uniqueFieldsArrayCollection.getArray(new Fields[]{Fields.OP_CODE_STRING, Fields.REGISTER_B, Fields.REGISTER_A,                 Fields.SIGNED_IMM})));             
		// flushda shows only A with the immediate and has no width marker, so bits 8..15 of its
		// packed value stay zero.
		opCodeDispInfoMap.put(OP_FLUSHDA,      new InternalDisplayInfo<Fields>("flushda",      uniqueFieldsArrayCollection.getArray(new Fields[]{Fields.OP_CODE_STRING, Fields.REGISTER_A_WITH_OFFSET                                     })));
		opCodeDispInfoMap.put(OP_XORI,         new InternalDisplayInfo<Fields>("xori",         uniqueFieldsArrayCollection.getArray(new Fields[]{Fields.OP_CODE_STRING, Fields.REGISTER_B, Fields.REGISTER_A,                 Fields.UNSIGNED_IMM})));           
		opCodeDispInfoMap.put(OP_BNE,          new InternalDisplayInfo<Fields>("bne",          uniqueFieldsArrayCollection.getArray(new Fields[]{Fields.OP_CODE_STRING, Fields.REGISTER_A, Fields.REGISTER_B,  Fields.OFFSET, Fields.ADDRESS_LINK})));          
		opCodeDispInfoMap.put(OP_CMPEQI,       new InternalDisplayInfo<Fields>("cmpeqi",       uniqueFieldsArrayCollection.getArray(new Fields[]{Fields.OP_CODE_STRING, Fields.REGISTER_B, Fields.REGISTER_A,                 Fields.SIGNED_IMM})));              
		// The I/O load and store forms use REGISTER_A_WITH_OFFSET without a MEM_SIZE entry, so no
		// width is packed for them, unlike their plain counterparts.
		opCodeDispInfoMap.put(OP_LDBUIO,       new InternalDisplayInfo<Fields>("ldbuio",       uniqueFieldsArrayCollection.getArray(new Fields[]{Fields.OP_CODE_STRING, Fields.REGISTER_B,                Fields.REGISTER_A_WITH_OFFSET})));                   
		opCodeDispInfoMap.put(OP_MULI,         new InternalDisplayInfo<Fields>("muli",         uniqueFieldsArrayCollection.getArray(new Fields[]{Fields.OP_CODE_STRING, Fields.REGISTER_B, Fields.REGISTER_A,                 Fields.SIGNED_IMM})));              
		opCodeDispInfoMap.put(OP_STBIO,        new InternalDisplayInfo<Fields>("stbio",        uniqueFieldsArrayCollection.getArray(new Fields[]{Fields.OP_CODE_STRING, Fields.REGISTER_B,                Fields.REGISTER_A_WITH_OFFSET})));                   
		opCodeDispInfoMap.put(OP_BEQ,          new InternalDisplayInfo<Fields>("beq",          uniqueFieldsArrayCollection.getArray(new Fields[]{Fields.OP_CODE_STRING, Fields.REGISTER_A, Fields.REGISTER_B,  Fields.OFFSET, Fields.ADDRESS_LINK})));          
		opCodeDispInfoMap.put(OP_LDBIO,        new InternalDisplayInfo<Fields>("ldbio",        uniqueFieldsArrayCollection.getArray(new Fields[]{Fields.OP_CODE_STRING, Fields.REGISTER_B,                Fields.REGISTER_A_WITH_OFFSET})));                   
		opCodeDispInfoMap.put(OP_CMPGEUI,      new InternalDisplayInfo<Fields>("cmpgeui",      uniqueFieldsArrayCollection.getArray(new Fields[]{Fields.OP_CODE_STRING, Fields.REGISTER_B, Fields.REGISTER_A,                 Fields.UNSIGNED_IMM})));            
		opCodeDispInfoMap.put(OP_LDHUIO,       new InternalDisplayInfo<Fields>("ldhuio",       uniqueFieldsArrayCollection.getArray(new Fields[]{Fields.OP_CODE_STRING, Fields.REGISTER_B,                Fields.REGISTER_A_WITH_OFFSET})));                   
		opCodeDispInfoMap.put(OP_ANDHI,        new InternalDisplayInfo<Fields>("andhi",        uniqueFieldsArrayCollection.getArray(new Fields[]{Fields.OP_CODE_STRING, Fields.REGISTER_B, Fields.REGISTER_A,                 Fields.UNSIGNED_IMM})));            
		opCodeDispInfoMap.put(OP_STHIO,        new InternalDisplayInfo<Fields>("sthio",        uniqueFieldsArrayCollection.getArray(new Fields[]{Fields.OP_CODE_STRING, Fields.REGISTER_B,                Fields.REGISTER_A_WITH_OFFSET})));                   
		opCodeDispInfoMap.put(OP_BGEU,         new InternalDisplayInfo<Fields>("bgeu",         uniqueFieldsArrayCollection.getArray(new Fields[]{Fields.OP_CODE_STRING, Fields.REGISTER_A, Fields.REGISTER_B,  Fields.OFFSET, Fields.ADDRESS_LINK})));          
		opCodeDispInfoMap.put(OP_LDHIO,        new InternalDisplayInfo<Fields>("ldhio",        uniqueFieldsArrayCollection.getArray(new Fields[]{Fields.OP_CODE_STRING, Fields.REGISTER_B,                Fields.REGISTER_A_WITH_OFFSET})));                   
		opCodeDispInfoMap.put(OP_CMPLTUI,      new InternalDisplayInfo<Fields>("cmpltui",      uniqueFieldsArrayCollection.getArray(new Fields[]{Fields.OP_CODE_STRING, Fields.REGISTER_B, Fields.REGISTER_A,                 Fields.UNSIGNED_IMM})));            
		// initd and flushd, like flushda, take only register A with the immediate.
		opCodeDispInfoMap.put(OP_INITD,        new InternalDisplayInfo<Fields>("initd",        uniqueFieldsArrayCollection.getArray(new Fields[]{Fields.OP_CODE_STRING, Fields.REGISTER_A_WITH_OFFSET})));                                                 
		opCodeDispInfoMap.put(OP_ORHI,         new InternalDisplayInfo<Fields>("orhi",         uniqueFieldsArrayCollection.getArray(new Fields[]{Fields.OP_CODE_STRING, Fields.REGISTER_B, Fields.REGISTER_A,                 Fields.UNSIGNED_IMM})));           
		opCodeDispInfoMap.put(OP_STWIO,        new InternalDisplayInfo<Fields>("stwio",        uniqueFieldsArrayCollection.getArray(new Fields[]{Fields.OP_CODE_STRING, Fields.REGISTER_B,                Fields.REGISTER_A_WITH_OFFSET})));                   
		opCodeDispInfoMap.put(OP_BLTU,         new InternalDisplayInfo<Fields>("bltu",         uniqueFieldsArrayCollection.getArray(new Fields[]{Fields.OP_CODE_STRING, Fields.REGISTER_A, Fields.REGISTER_B,  Fields.OFFSET, Fields.ADDRESS_LINK})));          
		opCodeDispInfoMap.put(OP_LDWIO,        new InternalDisplayInfo<Fields>("ldwio",        uniqueFieldsArrayCollection.getArray(new Fields[]{Fields.OP_CODE_STRING, Fields.REGISTER_B,                Fields.REGISTER_A_WITH_OFFSET})));                   
		opCodeDispInfoMap.put(OP_FLUSHD,       new InternalDisplayInfo<Fields>("flushd",       uniqueFieldsArrayCollection.getArray(new Fields[]{Fields.OP_CODE_STRING, Fields.REGISTER_A_WITH_OFFSET})));                                                 
		opCodeDispInfoMap.put(OP_XORHI,        new InternalDisplayInfo<Fields>("xorhi",        uniqueFieldsArrayCollection.getArray(new Fields[]{Fields.OP_CODE_STRING, Fields.REGISTER_B, Fields.REGISTER_A,                 Fields.UNSIGNED_IMM})));          
		
		
		// Second pass: turns each opcode's field list into a parallel array of type codes, so the
		// types need not be recomputed on each display.
		UniqueArrayCollection<Integer> uniqueFieldTypesArrayCollection = new UniqueArrayCollection<Integer>();
		
		// The HashMap iteration order does not matter, because each entry is handled independently
		// and only its own field types are set.
		for (InternalDisplayInfo<Fields> internalDisplayInfo : opCodeDispInfoMap.values())
		{
			Fields[] fields = internalDisplayInfo.getFields();
			Integer[] fieldTypes = new Integer[fields.length];
			
			// Map fields to types
			for (int i = 0; i < fields.length; i++)
			{
				// Position i of the type array describes position i of the field list;
				// getDisplayInfo relies on this alignment when it pairs types with values.
				fieldTypes[i] = fieldTypesMap.get(fields[i]);
			}
			
			// The array that getArray returns replaces the freshly built one before it is copied.
			fieldTypes = uniqueFieldTypesArrayCollection.getArray(fieldTypes);
			
			// Unboxed into an int[] for setFieldTypes; no element is null, because fieldTypesMap
			// covers every constant.
			int[] primFieldTypes = new int[fieldTypes.length];
			
			for (int i = 0; i < primFieldTypes.length; i++)
			{
				primFieldTypes[i] = fieldTypes[i]; 
			}
			
			internalDisplayInfo.setFieldTypes(primFieldTypes);
		}
	}
	
	/**
	 * Create a new instruction of this type.  
	 * @param address The address of this instruction.
	 * @param word The binary instruction word.
	 */
	public IType(BigInteger address, BigInteger word) 
	{
		// Nothing is decoded here; each getter below re-extracts its bits from the stored word on
		// every call.
		super(address, word);
	}
	
	@Override
	public String getOpCodeAsString()
	{
		// Looks up the mnemonic by opcode. An opcode with no table entry makes get return null,
		// and this call then throws NullPointerException.
		return opCodeDispInfoMap.get(getOpCode()).getOpCodeString();
	}
	
	@Override
	public boolean isType(int type) 
	{
		// Answers whether this instruction belongs to the asked category. Loads and stores match
		// only their own type. Conditional branches match both TYPE_FLOW_CONTROL and
		// TYPE_CONDITIONAL_BRANCH, and br matches TYPE_FLOW_CONTROL and TYPE_UNCONDITIONAL_BRANCH.
		// For example, bne asked about TYPE_FLOW_CONTROL gives true, and about TYPE_LOAD gives
		// false. Immediate arithmetic, compare and cache opcodes fall to the default and match
		// nothing.
		switch (getOpCode())
		{
			case OP_LDBU:
			case OP_LDB:
			case OP_LDHU:
			case OP_LDH:
			case OP_LDW:
			case OP_LDBUIO:
			case OP_LDBIO:
			case OP_LDHUIO:
			case OP_LDHIO:
			case OP_LDWIO:
				return type == TYPE_LOAD;
				
			case OP_STB:
			case OP_STH:
			case OP_STW:
			case OP_STBIO:
			case OP_STHIO:
			case OP_STWIO:
				return type == TYPE_STORE;
				
			case OP_BEQ:
			case OP_BNE:
			case OP_BLT:
			case OP_BGE:
			case OP_BLTU:
			case OP_BGEU:
				return type == TYPE_FLOW_CONTROL || type == TYPE_CONDITIONAL_BRANCH;
				
			case OP_BR:
				return type == TYPE_FLOW_CONTROL || type == TYPE_UNCONDITIONAL_BRANCH;
				
			default:
				return false;
		}
	}

	@Override
	public DisplayInfo getDisplayInfo() 
	{
		// As in getOpCodeAsString, an opcode missing from the table gives a null dispInfo and a
		// NullPointerException on the next line.
		InternalDisplayInfo<Fields> dispInfo = opCodeDispInfoMap.get(getOpCode());
		Fields[] fields = dispInfo.getFields();
		// Records whether an OFFSET field has already been processed; ADDRESS_LINK chooses its
		// formula by this flag, so field order in the table matters.
		boolean foundOffset = false;
		
		
		// Kept the same length and order as the field type array, so that DisplayInfo can pair
		// them index by index.
		Object[] fieldValues = new Object[fields.length];
		
		//Setup field values (parse each field independently using specific mapping)
		for (int i = 0; i < fieldValues.length; i++)
		{
			switch (fields[i])
			{
				case OP_CODE_STRING:
					fieldValues[i] = dispInfo.getOpCodeString();
					break;

				case SIGNED_IMM:
					// The cast to short sign-extends bit 15 of the immediate. For example, 0xFFFF
					// becomes -1 and 0x0010 stays 16.
					fieldValues[i] = BigInteger.valueOf(((short)getImmValue()));
					break;
				
				case UNSIGNED_IMM:
					// No sign extension is applied, so 0xFFFF is shown as 65535.
					fieldValues[i] = BigInteger.valueOf((getImmValue()));
					break;
					
				case REGISTER_A:
					fieldValues[i] = getRegisterA();
					break;
					
				case REGISTER_B:
					fieldValues[i] = getRegisterB();
					break;
					
				case REGISTER_A_WITH_OFFSET_AS_ADDRESS:
					// Needs a following field, so an _AS_ADDRESS entry must not be last in its
					// list. If the next field is not a size marker, memSize stays 0. The half word
					// size is the word size divided by two, for example 2 when getMemoryWordSize()
					// returns 4.
					int memSize = 0;
					switch (fields[i+1])
					{
						case MEM_SIZE_BYTE:   memSize = 1;                                 break;
						case MEM_SIZE_HALF_WORD: memSize = Globals.gArch.getMemoryWordSize()/2; break;
						case MEM_SIZE_WORD:   memSize = Globals.gArch.getMemoryWordSize();   break;
					} 
					// Packs the register index into bits 0..7 (indexes reach at most 31, so 0xff
					// never cuts them), the width into bits 8..15 and the raw immediate into bits
					// 16..31. For example, with register A = 3, width 4 and immediate 0xFFFC, this
					// gives 3 | 0x400 | 0xFFFC0000 = 0xFFFC0403, a negative int, because bit 15 of
					// the immediate lands in the sign bit.
					fieldValues[i] = (0xff & getRegisterA()) | (memSize << 8) | (getImmValue()<<16);
					break;
					
				case REGISTER_B_WITH_OFFSET_AS_ADDRESS:
					memSize = 0;
					switch (fields[i+1])
					{
						case MEM_SIZE_BYTE:   memSize = 1;                                 break;
						case MEM_SIZE_HALF_WORD: memSize = Globals.gArch.getMemoryWordSize()/2; break;
						case MEM_SIZE_WORD:   memSize = Globals.gArch.getMemoryWordSize();   break;
					} 
					// Same packing as the register A form, taking the register index from register
					// B instead.
					fieldValues[i] = (0xff & getRegisterB()) | (memSize << 8) | (getImmValue()<<16);
					break;
				
				case REGISTER_A_WITH_OFFSET:
					// Same layout without a width, so bits 8..15 are zero. For example, register A
					// = 3 with immediate 8 gives 0x00080003.
					fieldValues[i] = (0xff & getRegisterA()) | (getImmValue()<<16);
					break;
			
				case REGISTER_B_WITH_OFFSET:
					fieldValues[i] = (0xff & getRegisterB()) | (getImmValue()<<16);
					break;
					
				case ADDRESS_LINK:
					// Once OFFSET has been seen, the target is address + instruction size +
					// sign-extended immediate, summed as int before widening. For example, address
					// 0x1000, size 4 and immediate 0xFFF8 (-8) give 0x1000 + (4 - 8) = 0xFFC.
					// Every table entry with ADDRESS_LINK lists OFFSET first; otherwise the raw
					// unsigned immediate is used.
					if (foundOffset)
					{
						fieldValues[i] = this.getAddress().add(BigInteger.valueOf(Globals.gArch.getInstructionSize() + ((short) getImmValue())));
					}
					else
					{
						fieldValues[i] = BigInteger.valueOf(getImmValue());
					}
					break;
					
				case OFFSET:
					// Sign-extended like SIGNED_IMM but boxed as an Integer rather than a
					// BigInteger; setting the flag here is what enables the branch target
					// computation in ADDRESS_LINK.
					fieldValues[i] = (int) ((short) getImmValue()); 
					foundOffset = true;
					break;
				
				// The null keeps fieldValues aligned with the type array, where these entries are
				// TYPE_NON_FIELD.
				case MEM_SIZE_BYTE:
				case MEM_SIZE_HALF_WORD:
				case MEM_SIZE_WORD:
					fieldValues[i] = null; // This field in particular should be mapped above to provide the size, but never displayed. The field is therefore set to null.
					break;
				
				default:
					// Each of the 14 Fields constants has a case above, so this is reached only if
					// a constant is added without a matching case.
					throw new RuntimeException("Invalid I-type field.");
			}
		}
		
		// Combines the precomputed type array shared through the opcode's table entry with the
		// value array computed on this call.
		return new DisplayInfo(dispInfo.getFieldTypes(), fieldValues);
	}
	
	/** @return The value of the 16 bit immediate data field of the instruction.*/
	public int getImmValue()
	{
		// Bits 21..6 of the word. The mask drops everything that the arithmetic shift brings in
		// above bit 15, so the result is always 0..65535. intValue keeps the low 32 bits, so a
		// word above 2^31 still decodes.
		return (IMM_MASK & (getWord().intValue() >> IMM_OFFSET));
	}

	/** @return The register index in the A register field.*/
	public int getRegisterA()
	{
		// Bits 31..27 of the word. For a word with bit 31 set, the shift fills in sign bits, but
		// the 5-bit mask keeps the result in 0..31.
		return (REG_A_MASK & (getWord().intValue() >> REG_A_OFFSET));
	}

	/** @return The register index in the B register field.*/
	public int getRegisterB()
	{
		// Bits 26..22 of the word, masked to a register index in 0..31.
		return (REG_B_MASK & (getWord().intValue() >> REG_B_OFFSET));
	}
}
