/*
 * Loads the contents of a user-chosen file into the debugger's target memory, in one of three
 * formats chosen by the file chooser's active filter: delimited hexadecimal values, Intel HEX
 * records or raw binary. The Browse handler records the file path and shows the delimiter and
 * value-size fields only for the delimited format. The Load handler validates the path, the start
 * address and those fields, then hands them to a daemon FileLoadThread. That thread brackets the
 * work with startDebugAction and endDebugAction and calls one loader. Each loader batches parsed
 * values, writes them through setMemoryValues, and logs and stops at the first error. The panel
 * listens for sessions so that, while one runs, debug-action events can re-evaluate whether the
 * Load button is enabled.
 */
package monitor.ui.view.memory;

import java.awt.Component;
import java.awt.Cursor;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import monitor.Globals;
import monitor.Logger;
import monitor.Util;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.architecture.generic.event.SessionListener;
import monitor.architecture.generic.ui.UserInterface;
import monitor.misc.FileExtensionFilter;
import monitor.misc.NumberFormat;
import monitor.ui.MainWindow;
import monitor.ui.components.FileChooser;
import monitor.ui.components.NumericalTextField;

public class LoadFilePanel extends JPanel implements SessionListener, DebugEventListener {
	protected final MemoryView memoryView;
	protected final FileChooser fileChooser;
	/**
	 * The three filter fields are compared by reference, in FileLoadThread.run and in the Browse
	 * handler, to decide the format, so they must stay the very objects registered with the
	 * chooser.
	 */
	protected final javax.swing.filechooser.FileFilter hexFileFilter;
	protected final javax.swing.filechooser.FileFilter binaryFileFilter;
	protected final javax.swing.filechooser.FileFilter delimHexFileFilter;

	/**
	 * initComponents has to run first, because every later step configures widgets it creates.
	 */
	public LoadFilePanel(final MemoryView memoryView) {
		initComponents();

		this.memoryView = memoryView;

		// The replacement document accepts an insertion only while it is empty, and keeps just the
		// first character. Pasting ";x" into an empty field stores ";", and typing while a
		// character is present is ignored until that character is deleted.
		txtDelimChar.setDocument(new PlainDocument() {
			public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
				if (getLength() == 0 && str.length() > 0)
					super.insertString(offs, str.substring(0, 1), a);
			}
		});
		// The text must be set again because the comma set in initComponents went into the
		// document that was just replaced, and the new one starts empty.
		txtDelimChar.setText(",");

		fileChooser = new FileChooser();
		fileChooser.setDialogTitle("Select file to load");
		fileChooser.setApproveButtonText("Select");
		fileChooser.setAcceptAllFileFilterUsed(false);
		// Accepts every file, so the delimited and binary choices differ only in description and
		// identity; this is also the filter selected by default below.
		fileChooser.addChoosableFileFilter(delimHexFileFilter = new javax.swing.filechooser.FileFilter() {
			public boolean accept(File f) {
				return true;
			}

			public String getDescription() {
				return "Delimited hexadecimal value file (*.*)";
			}
		});
		fileChooser.addChoosableFileFilter(hexFileFilter = new FileExtensionFilter("Intel HEX-format file (*.hex)", "hex"));
		fileChooser.addChoosableFileFilter(binaryFileFilter = new javax.swing.filechooser.FileFilter() {
			public boolean accept(File f) {
				return true;
			}

			public String getDescription() {
				return "Binary files (*.*)";
			}
		});
		fileChooser.setFileFilter(delimHexFileFilter);

		// Registering with the global architecture lets onSessionPreStart attach the debug
		// listener at the start of each session.
		Globals.gArch.addSessionListener(this);

		// These stay hidden until the Browse handler sees a file chosen under the delimited
		// filter, even though that filter is the default.
		lblDelimChar.setVisible(false);
		txtDelimChar.setVisible(false);
		lblValueByteSize.setVisible(false);
		txtValueByteSize.setVisible(false);
	}

	/**
	 * Paired with the removal in onSessionEnd, so the panel receives debug events from the
	 * session's debugger only while the session runs.
	 */
	public void onSessionPreStart(Architecture arch) {
		arch.getDebugger().addDebugEventListener(this);
	}

	public void onSessionStart(Architecture arch) {
	}

	public void onSessionPreEnd(Architecture arch) {
	}

	public void onSessionEnd(Architecture arch) {
		arch.getDebugger().removeDebugEventListener(this);
	}

	public void onSessionClear(Architecture arch) {
	}

	/**
	 * Re-applies the current enabled state so that btnLoad picks up the new result of
	 * areDebugActionsInProgress; the end of an action does the same.
	 */
	public void onDebugActionStart(Debugger source) {
		setEnabled(isEnabled());
	}

	public void onDebugActionEnd(Debugger source) {
		setEnabled(isEnabled());
	}

	public void onSingleStepStart(Debugger source) {
	}

	public void onSingleStepEnd(Debugger source) {
	}

	public void onContinueStart(Debugger source) {
	}

	public void onContinueEnd(Debugger source, boolean wasBreakpointHit) {
	}

	public void onSystemReset(Debugger source) {
	}

	/**
	 * Every child follows the flag except btnHide, which stays enabled so Hide still works on a
	 * disabled panel. btnLoad is set again after the loop, so it is also off while the debugger
	 * reports actions in progress: setEnabled(true) during a load still leaves Load disabled.
	 */
	public void setEnabled(boolean enabled) {
		Component[] components = getComponents();
		for (int i = 0; i < components.length; i++)
			components[i].setEnabled(components[i] == btnHide || enabled);
		btnLoad.setEnabled(enabled && !Globals.gArch.getDebugger().areDebugActionsInProgress());
		super.setEnabled(enabled);
	}

	public void activate() {
		setVisible(true);
		focusBrowseButton();
	}

	/**
	 * invokeLater queues the focus request on the event dispatch thread, so it runs after the
	 * current event finishes and may be called from any thread. The three methods below use the
	 * same pattern and also select the field's text so it can be typed over.
	 */
	public void focusBrowseButton() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				btnBrowse.requestFocusInWindow();
			}
		});
	}

	public void focusAndSelectStartAddress() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				txtStartAddress.requestFocusInWindow();
				txtStartAddress.selectAll();
			}
		});
	}

	public void focusAndSelectDelimChar() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				txtDelimChar.requestFocusInWindow();
				txtDelimChar.selectAll();
			}
		});
	}

	public void focusAndSelectValueByteSize() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				txtValueByteSize.requestFocusInWindow();
				txtValueByteSize.selectAll();
			}
		});
	}

	/**
	 * Carries the values gathered on the event thread to the background load. params is used only
	 * for the delimited format, as {delimiter String, Integer value byte size}. For the other
	 * formats the Load handler passes a null array, which varargs forwards unchanged, so params is
	 * null.
	 */
	protected class FileLoadThread extends Thread {
		protected final File fileToLoad;
		protected final BigInteger startAddress;
		protected final javax.swing.filechooser.FileFilter selectedFileFilter;
		protected final Object[] params;

		public FileLoadThread(File fileToLoad, BigInteger startAddress, javax.swing.filechooser.FileFilter selectedFileFilter, Object... params) {
			this.fileToLoad = fileToLoad;
			this.startAddress = startAddress;
			this.selectedFileFilter = selectedFileFilter;
			this.params = params;
		}

		public void run() {
			MainWindow mainWindow = Globals.gUIManager.getMainWindow();
			Cursor origCursor = mainWindow.getCursor();
			mainWindow.setCursor(Globals.gUIManager.getWaitCursor());
			
			Debugger debugger = Globals.gArch.getDebugger();
			// The finally block below ends this debug action even when a loader throws
			// IOException, so the two calls stay paired.
			debugger.startDebugAction(false);
			
			try {
				if (selectedFileFilter == binaryFileFilter) {
					loadBinaryFile(fileToLoad, startAddress);
				}
				else if (selectedFileFilter == hexFileFilter) {
					loadHexFile(fileToLoad, startAddress);
				}
				else if (selectedFileFilter == delimHexFileFilter) {
					// Only the first character of the delimiter string is used, and the Integer is
					// unboxed to the value size in bytes.
					loadDelimHexFile(fileToLoad, startAddress, ((String) params[0]).charAt(0), (Integer) params[1]);
				}
				else {
					Logger.error("ERROR: Unrecognized file type.");
				}
			}
			catch (IOException e) {
				// Loaders report parse and write failures through the log and return normally, so
				// only read errors reach this handler.
				Logger.error("ERROR: Could not load file data into memory. (" + e + ")");
			}
			finally {
				debugger.endDebugAction();
			}
			
			mainWindow.setCursor(origCursor);
		}
	}
	
	/**
	 * Reads the file in chunks of at most bytesPerBlock bytes and writes each chunk as one-byte
	 * values at consecutive addresses. It stops at end of file, on overflow of the address space,
	 * or on the first failed write.
	 */
	protected void loadBinaryFile(File fileToLoad, BigInteger startAddress) throws IOException {
		Memory memory = Globals.gArch.getDebugger().getMemory();
		int bytesPerBlock = memory.getBytesPerBlock();
		FileInputStream is = new FileInputStream(fileToLoad);
		try {
			BigInteger maxAddressPlusOne = Globals.gArch.getMaxMemoryAddress().add(BigInteger.ONE);
			BigInteger currentAddress = startAddress;
			int bytesRead;
			byte[] bytesReadBuffer = new byte[bytesPerBlock];
			// read may return fewer bytes than the buffer holds, so bytesRead, not the buffer
			// length, sizes both the address step and the values array.
			while ((bytesRead = is.read(bytesReadBuffer)) != -1) {
				BigInteger nextAddress = currentAddress.add(BigInteger.valueOf(bytesRead));
				// The whole chunk is checked before any of it is written, so a chunk that would
				// run past the end is dropped entirely. With a maximum address of 0xFFFF, start
				// 0xFFFE and 4-byte chunks, nextAddress is 0x10002, above 0x10000, and nothing is
				// written. A chunk ending exactly at 0x10000 is accepted.
				if (nextAddress.compareTo(maxAddressPlusOne) > 0) {
					Logger.error("ERROR: File data exceeds address space; file loading halted.");
					break;
				}
				BigInteger[] values = new BigInteger[bytesRead];
				for (int i = 0; i < bytesRead; i++) {
					// BigInteger.valueOf widens the Java byte with its sign, so file bytes 0x80 to
					// 0xFF arrive as -128 to -1.
					values[i] = BigInteger.valueOf(bytesReadBuffer[i]);
				}
				if (setMemoryValues(memory, currentAddress, Arrays.asList(values), 1)) {
					// currentAddress advances only after a successful write; a failure ends the
					// loop, and setMemoryValues has already logged the error.
					currentAddress = nextAddress;
				}
				else {
					break;
				}
			}
		}
		finally {
			is.close();
		}
	}

	/**
	 * Parses values separated by the delimiter character and by line breaks, and writes them
	 * packed at valueByteSize bytes each from startAddress. Values are cached until at least one
	 * memory block's worth of bytes has built up.
	 */
	protected void loadDelimHexFile(File fileToLoad, BigInteger startAddress, char delimChar, int valueByteSize) throws IOException {
		Memory memory = Globals.gArch.getDebugger().getMemory();
		int bytesPerBlock = memory.getBytesPerBlock();
		String delimCharStr = String.valueOf(delimChar);
		// 2 to the power of the value's bit width, e.g. 65536 for 2-byte values, used to wrap
		// negative inputs into two's complement.
		BigInteger bigValueRange = BigInteger.ONE.shiftLeft(valueByteSize * 8);
		// The address advances by valueByteSize for each value, as the values are written packed.
		BigInteger bigIncrBytes = BigInteger.valueOf(valueByteSize);
		
		BufferedReader br = new BufferedReader(new FileReader(fileToLoad));
		try {
			BigInteger currentAddress = startAddress;
			List<BigInteger> cachedDataValues = new LinkedList<BigInteger>();
			int numCachedBytes = 0;
			BigInteger cachedStartAddress = currentAddress;
			String line;
			while ((line = br.readLine()) != null) {
				// Each line is tokenized on its own, and StringTokenizer skips empty tokens, so
				// ",,", leading or trailing delimiters and blank lines yield no values.
				StringTokenizer st = new StringTokenizer(line, delimCharStr);
				while (st.hasMoreTokens()) {
					// The check runs before each value, against the address that value would start
					// at. Returning here also skips the final flush, so values still cached are
					// not written.
					if (currentAddress.compareTo(Globals.gArch.getMaxMemoryAddress()) > 0) {
						Logger.error("ERROR: File data exceeds address space; file loading halted.");
						return;
					}
					
					String valueStr = st.nextToken();
					BigInteger value;
					try {
						// A leading minus sign selects signed parsing, and a negative result is
						// shifted into the unsigned range. With a 2-byte size, "-1" becomes -1 +
						// 65536 = 65535, stored as 0xFFFF.
						if (valueStr.length() > 0 && valueStr.charAt(0) == '-') {
							value = Util.convertFromString(valueStr, valueByteSize, NumberFormat.SIGNED_HEXADECIMAL);
							if (value.signum() < 0)
								value = value.add(bigValueRange);
						}
						else {
							value = Util.convertFromString(valueStr, valueByteSize, NumberFormat.UNSIGNED_HEXADECIMAL);
						}
					}
					catch (NumberFormatException e) {
						// A bad token stops the load; values parsed earlier but still in the cache
						// are not written.
						Logger.error("ERROR: Value element '" + valueStr + "' is not a valid hexadecimal value.");
						return;
					}
					cachedDataValues.add(value);
					numCachedBytes += valueByteSize;
					currentAddress = currentAddress.add(bigIncrBytes);
					
					// With 4-byte blocks and 1-byte values the cache is written every four values.
					// With 8-byte values it is written after every value, since one value already
					// reaches the block size.
					if (numCachedBytes >= bytesPerBlock) {
						if (setMemoryValues(memory, cachedStartAddress, cachedDataValues, valueByteSize)) {
							cachedDataValues.clear();
							numCachedBytes = 0;
							// currentAddress already points past the last cached value, so the
							// next batch starts right after this one.
							cachedStartAddress = currentAddress;
						}
						else {
							return;
						}
					}
				}
			}
			// Writes the final partial batch, e.g. the last two values of a file of six 1-byte
			// values with 4-byte blocks.
			if (numCachedBytes > 0) {
				if (!setMemoryValues(memory, cachedStartAddress, cachedDataValues, valueByteSize))
					return;
			}
		}
		finally {
			br.close();
		}
	}

	/**
	 * Data record, type 00: the groups capture the byte count, the 16-bit address offset, the data
	 * bytes and the checksum. Only lowercase hex digits match, which works because each line is
	 * lowercased before matching.
	 */
	public static final Pattern HEX_DATA_RECORD = Pattern.compile(":([0-9a-f]{2})([0-9a-f]{4})00((?:[0-9a-f]{2})*)([0-9a-f]{2})");
	/**
	 * Extended linear address record: type 04 with exactly two data bytes; the captured value gives
	 * the upper 16 bits of the address of every later data record.
	 */
	public static final Pattern HEX_EXT_LINEAR_ADDR_RECORD = Pattern.compile(":02000004([0-9a-f]{4})([0-9a-f]{2})");
	/**
	 * End-of-file record, type 01, with zero data bytes; the 4-digit address field is accepted but
	 * not used.
	 */
	public static final Pattern HEX_EOF_RECORD = Pattern.compile(":00([0-9a-f]{4})01([0-9a-f]{2})");
	
	/**
	 * Reads Intel HEX records until the end-of-file record and places each data record at
	 * startAddress plus the current extended linear address plus the record's offset. The start
	 * address therefore acts as a base offset: start 0x1000, an extended record of 0001 and a data
	 * offset of 0x0020 give 0x1000 + 0x10000 + 0x20 = 0x11020.
	 */
	protected void loadHexFile(File fileToLoad, BigInteger startAddress) throws IOException {
		Memory memory = Globals.gArch.getDebugger().getMemory();
		BufferedReader br = new BufferedReader(new FileReader(fileToLoad));
		try {
			Globals.gArch.getMaxMemoryAddress().add(BigInteger.ONE);
			BigInteger extLinearAddress = BigInteger.ZERO;
			// Keyed by absolute address, this holds the bytes of each data record until enough
			// have been gathered for writeHexCachedData.
			Map<BigInteger, BigInteger[]> cachedData = new HashMap<BigInteger, BigInteger[]>();
			int numCachedBytes = 0;
			for (;;) {
				String line = br.readLine();

				if (line == null) {
					// A file without an end-of-file record ends here, and data cached since the
					// last flush is not written.
					Logger.error("ERROR: Premature end-of-file encountered in Intel HEX-format file.");
					return;
				}

				//Remove trailing whitespace
				int ctr;
				// Only trailing spaces and tabs are removed. readLine already drops the line
				// terminator, and leading whitespace makes the ':' test below fail.
				for (ctr = line.length() - 1; ctr >= 0; ctr--) {
					char c = line.charAt(ctr);
					if (c != ' ' && c != '\t')
						break;
				}
				// Lowercasing lets files written with uppercase hex digits match the
				// lowercase-only patterns.
				String lineTrim = line.substring(0, ctr + 1).toLowerCase();

				//Parse record
				if (lineTrim.length() > 0 && lineTrim.charAt(0) == ':') {				
					Matcher m;
					if ((m = HEX_DATA_RECORD.matcher(lineTrim)).matches()) {
						// The checksum covers everything between the ':' and the last two
						// characters: byte count, address, record type and data.
						if (!checkHexChecksum(lineTrim.substring(1, lineTrim.length() - 2), lineTrim.substring(lineTrim.length() - 2))) {
							Logger.error("ERROR: Checksum error in data record in HEX file.");
							return;
						}
	
						short byteCount = Short.valueOf(m.group(1), 16);
						int address = Integer.parseInt(m.group(2), 16);
						String data = m.group(3);
	
						// The data group in the pattern can be any even length, so this check ties
						// it to the declared count; a count of 0x10 requires 32 hex digits.
						if (data.length() != byteCount * 2) {
							Logger.error("ERROR: Number of actual data bytes differs from record length in data record in HEX file.");
							return;
						}
						
						BigInteger currentAddress = startAddress.add(extLinearAddress.add(BigInteger.valueOf(address)));
						
						BigInteger[] bytesToCache = new BigInteger[byteCount];
						for (int i = 0; i < byteCount; i++) {
							bytesToCache[i] = new BigInteger(data.substring(i * 2, (i + 1) * 2), 16);
						}
						// Records with no data bytes add nothing to the cache. A second record
						// with the same absolute address, arriving before a flush, replaces the
						// first in the map.
						if (byteCount > 0)
							cachedData.put(currentAddress, bytesToCache);
						numCachedBytes += byteCount;
						// Flushes once at least eight memory blocks' worth of bytes is cached,
						// e.g. 64 bytes with 8-byte blocks.
						if (numCachedBytes >= 8 * memory.getBytesPerBlock()) {
							if (writeHexCachedData(memory, cachedData)) {
								cachedData.clear();
								numCachedBytes = 0;
							}
							else {
								return;
							}
						}
					}
					else if ((m = HEX_EXT_LINEAR_ADDR_RECORD.matcher(lineTrim)).matches()) {
						if (!checkHexChecksum(lineTrim.substring(1, lineTrim.length() - 2), lineTrim.substring(lineTrim.length() - 2))) {
							Logger.error("ERROR: Checksum error in extended linear address record in HEX file.");
							return;
						}
	
						// The four hex digits become bits 16 to 31 (0800 gives 0x08000000) and
						// apply to every later data record until the next such record. No flush is
						// needed, because the cache is keyed by absolute address.
						extLinearAddress = new BigInteger(m.group(1), 16).shiftLeft(16);
					}
					else if ((m = HEX_EOF_RECORD.matcher(lineTrim)).matches()) {
						if (!checkHexChecksum(lineTrim.substring(1, lineTrim.length() - 2), lineTrim.substring(lineTrim.length() - 2))) {
							Logger.error("ERROR: Checksum error in EOF record in HEX file.");
							return;
						}

						// The end-of-file record flushes whatever remains and ends the loop; any
						// lines after it are not read.
						if (!writeHexCachedData(memory, cachedData)) {
							return;
						}
						else {
							break;
						}
					}
					else {
						Logger.error("ERROR: Unrecognized record format in HEX file.");
						return;
					}
				}
				else {
					// Blank lines also end up here, since they have no ':'.
					Logger.error("ERROR: Line in Intel HEX-format file does not start with ':'.");
					return;
				}
			}
		}
		finally {
			br.close();
		}
	}

	/**
	 * Returns whether checksum equals the two's complement of the low byte of the sum of the bytes
	 * in data, which must be an even-length hex string. For ":00000001FF" the data "00000001" sums
	 * to 1, and -1 masked to 0xFF matches "ff". The short sum may wrap on long records, but
	 * wrapping keeps the low 8 bits, which are all that is compared.
	 */
	protected boolean checkHexChecksum(String data, String checksum) {
		short sum = 0;
		for (int i = 0; i < data.length(); i+=2) {
			String byteStr = data.substring(i, i + 2);
			sum += Short.valueOf(byteStr, 16);
		}
		sum &= 0xFF;
		sum = (short) ((~sum) + 1);
		sum &= 0xFF;
		return sum == Short.valueOf(checksum, 16);
	}

	/**
	 * Writes cached chunks in ascending address order, joining chunks that abut exactly into one
	 * write of one-byte values. For example, 16 bytes at 0x100, 16 at 0x110 and 4 at 0x200 become
	 * a 32-byte write at 0x100 and a 4-byte write at 0x200. On success the map is emptied; on the
	 * first failed write it returns false with the unwritten chunks still in the map.
	 */
	protected boolean writeHexCachedData(Memory memory, Map<BigInteger, BigInteger[]> cachedData) {
		Vector<BigInteger> sortedAddresses = new Vector<BigInteger>(cachedData.keySet());
		Collections.sort(sortedAddresses);
		while (sortedAddresses.size() > 0) {
			BigInteger startAddress = sortedAddresses.firstElement();
			Vector<BigInteger> bytes = new Vector<BigInteger>();
			Vector<BigInteger> addressesToRemove = new Vector<BigInteger>();
			BigInteger currentAddress = startAddress;
			BigInteger[] currentChunk;
			// The run ends at the first address where no chunk starts exactly, so overlapping or
			// gapped chunks begin a new write.
			while ((currentChunk = cachedData.get(currentAddress)) != null) {
				bytes.ensureCapacity(bytes.size() + currentChunk.length);
				for (int j = 0; j < currentChunk.length; j++) {
					bytes.add(currentChunk[j]);
				}
				addressesToRemove.add(currentAddress);
				currentAddress = currentAddress.add(BigInteger.valueOf(currentChunk.length));
			}
			if (setMemoryValues(memory, startAddress, bytes, 1)) {
				for (BigInteger address : addressesToRemove) {
					// Vector removal uses equals, which for BigInteger compares values, so the
					// matching sorted entries are dropped.
					sortedAddresses.remove(address);
					cachedData.remove(address);
				}
			}
			else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Turns both memory exceptions into a logged error and false, letting each loader stop at the
	 * first failed write without handling exceptions itself. valueSize is the width of each value
	 * in bytes.
	 */
	protected boolean setMemoryValues(Memory memory, BigInteger memoryAddress, List<BigInteger> values, int valueSize) {
		try {
			memory.setValues(memoryAddress, values, valueSize);
			return true;
		}
		catch (MemoryAddressException e) {
			Logger.error("ERROR: Could not set memory values due to memory address exception. (" + e + ")");
			return false;
		}
		catch (DebuggerException e) {
			Logger.error("ERROR: Could not set memory values. (" + e + ")");
			return false;
		}
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		jTextField2 = new javax.swing.JTextField();
		btnHide = new javax.swing.JButton();
		jLabel1 =
			new javax.swing.JLabel();
		jSeparator1 =
			new javax.swing.JSeparator();
		jLabel2 =
			new javax.swing.JLabel();
		txtFileName =
			new javax.swing.JTextField();
		btnBrowse =
			new javax.swing.JButton();
		jLabel3 =
			new javax.swing.JLabel();
		lblFileType =
			new javax.swing.JLabel();
		jSeparator2 =
			new javax.swing.JSeparator();
		jLabel5 =
			new javax.swing.JLabel();
		txtStartAddress =
			new NumericalTextField(16, false);
		btnLoad =
			new javax.swing.JButton();
		lblDelimChar =
			new javax.swing.JLabel();
		txtDelimChar =
			new javax.swing.JTextField();
		lblValueByteSize =
			new javax.swing.JLabel();
		txtValueByteSize =
			new NumericalTextField(10, false);
		jTextField2.setText("jTextField2");
		setBorder(BorderFactory.createEtchedBorder());
		btnHide.setText("Hide");
		btnHide.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.
										 event.ActionEvent evt) {
				btnHideActionPerformed(evt);
			}
		}

		);
		jLabel1.setFont(new java.awt.Font("Tahoma", 1, 11));
		jLabel1.setText("Load file");
		jLabel2.setText("Select a file:");
		txtFileName.setEditable(false);
		btnBrowse.setMnemonic('B');
		btnBrowse.setText("Browse...");
		btnBrowse.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.
										 event.ActionEvent evt) {
				btnBrowseActionPerformed(evt);
			}
		}

		);
		jLabel3.setText("File type:");
		lblFileType.setText(" ");
		jLabel5.setText("Start address (hex):");
		txtStartAddress.setFont(new java.awt.Font("Monospaced", 0, 12));
		btnLoad.setMnemonic('L');
		btnLoad.setText("Load");
		btnLoad.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.
										 event.ActionEvent evt) {
				btnLoadActionPerformed(evt);
			}
		}

		);
		lblDelimChar.setText("Delimiter character:");
		txtDelimChar.setFont(new java.awt.Font("Monospaced", 0, 12));
		txtDelimChar.setHorizontalAlignment(JTextField.RIGHT);
		// This comma lands in the document that the constructor replaces, which is why the
		// constructor sets it again.
		txtDelimChar.setText(",");
		lblValueByteSize.setText("Value size (bytes):");
		txtValueByteSize.setFont(new java.awt.Font("Monospaced", 0, 12));
		txtValueByteSize.setHorizontalAlignment(JTextField.RIGHT);
		txtValueByteSize.setText("1");
		// Stacks the rows from top to bottom: title with Hide, separator, Browse, file name, file
		// type, delimiter, value size, separator, start address and Load.
		org.jdesktop.layout.GroupLayout layout =

			new org.jdesktop.layout.GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(layout.createSequentialGroup()
				 .addContainerGap()
				 .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
					  .add(jSeparator2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 169, Short.MAX_VALUE)
					  .add(txtFileName, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 169, Short.MAX_VALUE)
					  .add(jSeparator1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 169, Short.MAX_VALUE)
					  .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
						   .add(jLabel1)
						   .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 69, Short.MAX_VALUE)
						   .add(btnHide))
					  .add(layout.createSequentialGroup()
						   .add(jLabel2)
						   .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 31, Short.MAX_VALUE)
						   .add(btnBrowse))
					  .add(layout.createSequentialGroup()
						   .add(jLabel3)
						   .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						   .add(lblFileType, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 118, Short.MAX_VALUE))
					  .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
						   .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
								.add(lblDelimChar)
								.add(lblValueByteSize))
						   .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						   .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
								.add(txtValueByteSize, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 71, Short.MAX_VALUE)
								.add(txtDelimChar, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 71, Short.MAX_VALUE)))
					  .add(org.jdesktop.layout.GroupLayout.TRAILING, btnLoad)
					  .add(layout.createSequentialGroup()
						   .add(jLabel5)
						   .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						   .add(txtStartAddress, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 67, Short.MAX_VALUE)))
				 .addContainerGap()));
		layout.setVerticalGroup(
			layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(layout.createSequentialGroup()
				 .addContainerGap()
				 .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
					  .add(jLabel1)
					  .add(btnHide))
				 .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
				 .add(jSeparator1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
				 .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
				 .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
					  .add(jLabel2)
					  .add(btnBrowse))
				 .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
				 .add(txtFileName, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
				 .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
				 .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
					  .add(jLabel3)
					  .add(lblFileType))
				 .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
				 .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
					  .add(lblDelimChar)
					  .add(txtDelimChar, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
				 .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
				 .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
					  .add(lblValueByteSize)
					  .add(txtValueByteSize, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
				 .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
				 .add(jSeparator2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
				 .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
				 .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
					  .add(jLabel5)
					  .add(txtStartAddress, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
				 .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
				 .add(btnLoad)
				 .addContainerGap(164, Short.MAX_VALUE)));
	}

	/**
	 * Validates, in order, the file name, the file's existence, the start address and its upper
	 * bound, then for the delimited format the delimiter and the value size. Each failure shows an
	 * error dialog, moves focus to the field to correct and returns without starting a load.
	 */
	private void btnLoadActionPerformed(java.awt.event.ActionEvent
										evt) {
		if (txtFileName.getText().length() == 0) {
			JOptionPane.showMessageDialog(
				this, "Please select a file to load.", Globals.gArch.getUserInterface().getString(
				UserInterface.STR_PROGRAM_BASE_NAME) +
				" - Load file",
				JOptionPane.ERROR_MESSAGE);
			focusBrowseButton();
			return;
		}

		File fileToLoad = new File(txtFileName.getText());
		if (!fileToLoad.exists()) {
			JOptionPane.showMessageDialog(
				this, "The specified file '" + txtFileName.getText() + "' does not exist.",
				Globals.gArch.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) +
				" - Load file",
				JOptionPane.ERROR_MESSAGE);
			focusBrowseButton();
			return;
		}

		BigInteger startAddress;
		try {
			startAddress = Globals.gArch.convertStringToMemoryAddressValue(
				txtStartAddress.getText(), NumberFormat.UNSIGNED_HEXADECIMAL);
		}
		catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(
				this, "Please enter a valid start address.",
				Globals.gArch.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) +
				" - Load file",
				JOptionPane.ERROR_MESSAGE);
			focusAndSelectStartAddress();
			return;
		}

		// An address equal to the maximum passes; overflow further on is caught by the loaders
		// while writing.
		if (startAddress.compareTo(Globals.gArch.getMaxMemoryAddress()) > 0) {
			JOptionPane.showMessageDialog(
				this, "Starting address exceeds maximum address value.",
				Globals.gArch.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) +
				" - Load file",
				JOptionPane.ERROR_MESSAGE);
			focusAndSelectStartAddress();
			return;
		}

		// The format is read from the chooser's filter at the time of Load, the same object the
		// loaders compare against.
		FileFilter selectedFileFilter = fileChooser.getFileFilter();

		Object[] params = null;
		if (selectedFileFilter == delimHexFileFilter) {
			params =	new Object[2];
			// The one-character document rules out longer text, so this check in effect catches an
			// empty field.
			if (txtDelimChar.getText().length() != 1) {
				JOptionPane.showMessageDialog(
					this, "Please enter a delimiter character.",
					Globals.gArch.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) +
					" - Load file",
					JOptionPane.ERROR_MESSAGE);
				focusAndSelectDelimChar();
				return;
			}
			params[0] = txtDelimChar.getText();

			int tmpValueByteSize;
			try {
				tmpValueByteSize = Integer.parseInt(txtValueByteSize.getText());
			}
			catch (NumberFormatException e) {
				JOptionPane.showMessageDialog(
					this, "Please enter a size of one value element, in bytes.",
					Globals.gArch.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) +
					" - Load file",
					JOptionPane.ERROR_MESSAGE);
				focusAndSelectValueByteSize();
				return;
			}
			boolean valueByteSizeValid = false;
			int[] memoryElementSizes = Globals.gArch.getMemoryElementSizes();
			// The size must equal one of the architecture's memory element sizes.
			for (int i = 0; i < memoryElementSizes.length && !valueByteSizeValid; i++) {
				valueByteSizeValid = memoryElementSizes[i] == tmpValueByteSize;
			}
			if (!valueByteSizeValid) {
				// Builds the list for the message: sizes {1, 2, 4} give "1, 2, or 4", while a
				// single size {4} gives just "4".
				StringBuffer buf = new StringBuffer();
				for (int i = 0; i < memoryElementSizes.length - 1; i++) {
					buf.append(memoryElementSizes[i]).append(", ");
				}
				if (memoryElementSizes.length > 1)
					buf.append("or ");
				buf.append(memoryElementSizes[memoryElementSizes.length - 1]);
				JOptionPane.showMessageDialog(
					this, 
					"Please enter a valid value byte size supported by the " + Globals.gArch.getName()
						+ " architecture. (" + buf + " byte(s))",
					Globals.gArch.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) +
					" - Load file",
					JOptionPane.ERROR_MESSAGE);
				focusAndSelectValueByteSize();
				return;
			}
			params[1] = tmpValueByteSize;
		}
		
		Thread loadThread = new FileLoadThread(fileToLoad, startAddress, selectedFileFilter, params);
		// As a daemon thread, a load still running does not keep the JVM from exiting.
		loadThread.setDaemon(true);
		loadThread.start();
	}

	/**
	 * Stores the canonical path of the chosen file, shows the format name, and shows the delimiter
	 * and value-size fields only for the delimited filter. Cancelling, or any other dialog result,
	 * leaves the panel unchanged.
	 */
	private void btnBrowseActionPerformed(java.awt.event.ActionEvent
										  evt) {
		switch (fileChooser.showOpenDialog(this)) {
			case JFileChooser.APPROVE_OPTION:
				String canonicalFileName;
				try {
					// Resolving the canonical path can throw IOException; the error is logged and
					// the previous selection remains.
					canonicalFileName = fileChooser.getSelectedFile().getCanonicalPath();
				}
				catch (IOException e) {
					Logger.error("ERROR: Could not resolve file path. (" + e + ")");
					return;
				}
				txtFileName.setText(canonicalFileName);
				txtFileName.setCaretPosition(canonicalFileName.length());
				txtFileName.setToolTipText(canonicalFileName);
				focusAndSelectStartAddress();

				FileFilter fileFilter = fileChooser.getFileFilter();
				if (fileFilter == hexFileFilter) {
					lblFileType.setText("Intel HEX-format");
				}
				else if (fileFilter == binaryFileFilter) {
					lblFileType.setText("Binary format");
				}
				else if (fileFilter == delimHexFileFilter) {
					lblFileType.setText("Delimited hex value format");
				}
				boolean setVisFlag = fileFilter == delimHexFileFilter;
				lblDelimChar.setVisible(setVisFlag);
				txtDelimChar.setVisible(setVisFlag);
				lblValueByteSize.setVisible(setVisFlag);
				txtValueByteSize.setVisible(setVisFlag);

				break;
			case JFileChooser.CANCEL_OPTION:
				break;
		}
	}

	private void btnHideActionPerformed(java.awt.event.ActionEvent
										evt) {
		setVisible(false);
	}

	// Variables declaration
	javax.swing.JButton btnBrowse;
	javax.swing.JButton btnHide;
	javax.swing.JButton btnLoad;
	javax.swing.JLabel jLabel1;
	javax.swing.JLabel jLabel2;
	javax.swing.JLabel jLabel3;
	javax.swing.JLabel jLabel5;
	javax.swing.JSeparator jSeparator1;
	javax.swing.JSeparator jSeparator2;
	javax.swing.JTextField jTextField2;
	javax.swing.JLabel lblDelimChar;
	javax.swing.JLabel lblFileType;
	javax.swing.JLabel lblValueByteSize;
	javax.swing.JTextField txtDelimChar;
	javax.swing.JTextField txtFileName;
	javax.swing.JTextField txtStartAddress;
	javax.swing.JTextField txtValueByteSize;
	// End of variables declaration
}
