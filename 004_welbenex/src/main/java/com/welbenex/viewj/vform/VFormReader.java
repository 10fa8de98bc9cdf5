package com.welbenex.viewj.vform;

import java.io.EOFException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/** 
 * Class responsible for reading a VForm file, providing access to B-Trees.
 */
public class VFormReader {
	private final static Logger LOGGER = Logger.getLogger(VFormReader.class.getName());
	private RAFInputStream file;
	private int numberOfActualRecords;
	private int numberOfKKARecords;
	private int recordSize;
	private int bTreeDepth;
	private int rootBlock;
	private int numberOfKeyBlocks;
	private int keyLength;
	private BTree rootBTree;
	private boolean lastResult;
	private boolean savedLastResult;
	private long seekOffset;
	private static char charArray[] = new char[1024]; // used for String
																		// conversion

	/** Creates a new VFormReader, opening the V-Form file with name
	 * The file details (e.g. number of records, etc.) are read and the B-Tree structure
	 * internalized, paving the way for retrieval by key (in sequence).
	 * @param name The name of the V-Form file
	 * @throws IOException If an error occurs while trying to open the file.
	 */
	public VFormReader(String name) throws IOException {
		file = null;
		recordSize = -1;
		rootBTree = null;
		lastResult = true;
		savedLastResult = false;
		seekOffset = 0;
		try {
			file = new RAFInputStream(name);
		} catch (Exception e) {
			// The original exception is kept only as message text.
			throw new IOException(e.toString());
		}
		init();
	}

	/**
	 * Getter method for the number of KKA records for this file
	 */
	public int getNumberOfKKARecords() {
		return numberOfKKARecords;
	}

	/**
	 * Getter method for the number of actual records for this file
	 */
	public int getNumberOfActualRecords() {
		return numberOfActualRecords;
	}
	
	/**
	 * Getter method for the number of key blocks for this file
	 */
	public int getNumberOfKeyBlocks() {
		return numberOfKeyBlocks;
	}
	
	/**
	 * Getter method for the B-Tree depth for this file
	 */
	public int getBTreeDepth() {
		return bTreeDepth;
	}

	/** 
	 * Read file detail and implied B-Tree structure.
	 * @throws IOException Upon error reading from file (or unreadability)
	 */
	private void init() throws IOException {
		seekOffset = 0;
		file.seek(0);
		// recordSize is still -1 here, so getRecordBytes skips its alignment check, and its
		// padding works out to -1, so nothing is skipped after this first record.
		byte keyRecord[] = getRecordBytes(true);
		if (keyRecord == null || keyRecord.length == 0)
			throw new IOException("Unrecognized file format.");
		// The header record must start with "KA" in either case; otherwise the file may have a
		// prefix header before it.
		if (!(""
				+ Character.toUpperCase((char) keyRecord[0])
				+ Character.toUpperCase((char) keyRecord[1])).equals("KA")) {
			file.seek(0);
			// Possible preVForm header
			int aByte = 0;
			int numBytes = 0;
			try {
				// The prefix header ends with a 0xFF byte and may be at most 255 bytes long;
				// running out of bytes first also counts as an unrecognized format.
				while (aByte != 0xFF) {
					numBytes++;
					if (numBytes > 255)
						throw new IOException("Unrecognized file format.");
					aByte = file.readByte();
					aByte &= 0xFF;
				}
			} catch (Exception e) {
				throw new IOException("Unrecognized file format.");
			}
			// Every later seek adds this offset, so block positions stay relative to the end of
			// the prefix header.
			seekOffset = file.getFilePointer();
			keyRecord = getRecordBytes(true);
			if (keyRecord == null || keyRecord.length == 0)
				throw new IOException("Unrecognized file format.");
			if (!(""
					+ Character.toUpperCase((char) keyRecord[0])
					+ Character.toUpperCase((char) keyRecord[1])).equals("KA"))
				throw new IOException("Unrecognized file format.");
		}
		// Header fields are big-endian signed 16-bit words at fixed byte offsets in the header
		// record.
		numberOfActualRecords = getInteger(keyRecord, 32);
		numberOfKKARecords = getInteger(keyRecord, 22);
		recordSize = getInteger(keyRecord, 30);
		// The size is stored in 16-bit words; doubling gives bytes, e.g. 256 words becomes 512
		// bytes.
		recordSize = recordSize * 2;
		bTreeDepth = getInteger(keyRecord, 24);
		numberOfKeyBlocks = getInteger(keyRecord, 36);
		rootBlock = getInteger(keyRecord, 38);
		keyLength = getInteger(keyRecord, 44);
		// keyLength sizes the per-key byte array in initBTree, so a negative value cannot be used.
		if (keyLength < 0)
			throw new IOException("Unrecognized file format.");
		
		// Root block number times record size gives the byte position, e.g. block 3 with 512-byte
		// records starts at byte 1536; initBTree adds seekOffset on top of it.
		rootBTree = initBTree((long) rootBlock * recordSize);
		if (rootBTree != null)
			seekToBeginning();
		else
			throw new IOException("Unrecognized file format.");
	}

	/** 
	 * Recursively read B-Tree for this file, starting from the 
	 * block initially placed on the root block. 
	 * @param fileStartByte Byte in the file on which rootBTree is stored
	 * @throws IOException Upon error reading from file (or unreadability)
	 */
	private BTree initBTree(long fileStartByte) throws IOException {
		return initBTree(fileStartByte, new HashSet<Long>());
	}

	/** 
	 * Recursively read B-Tree for this file, reading each block at most once.
	 * @param fileStartByte Byte in the file on which the B-Tree block is stored
	 * @param visitedBlocks Start bytes of the blocks already read
	 * @throws IOException Upon error reading from file (or unreadability)
	 */
	private BTree initBTree(long fileStartByte, Set<Long> visitedBlocks) throws IOException {
		// Each block may be read only once, so a child pointer that loops back to an already-read
		// block fails the load instead of recursing without end.
		if (!visitedBlocks.add(fileStartByte))
			throw new IOException("Unrecognized file format.");
		BTree key = null;
		int numKeys = 0;
		int rightSibling = 0;
		int keyBlock = 0;
		int keyNumber = 0;
		file.seek(fileStartByte + seekOffset);

		// A nonzero first word means this is not a usable key block, so no subtree is built from
		// it.
		int salvage = readInteger();
		if (salvage != 0)
			return key;
		numKeys = readInteger();
		// A block with no keys yields null, and the caller stores a null child.
		if (numKeys <= 0)
			return key;

		salvage = readInteger();
		// The fourth header word is read only to advance the file position.
		readInteger();
		key = new BTree();
		for (int i = 0; i < numKeys; i++) {
			// Each key entry is laid out as a left child block, keyLength key bytes, then the
			// record block and record number.
			int leftSibling = readInteger();
			byte keyChars[] = new byte[keyLength];
			if (file.read(keyChars) < 0)
				return null;
			String keyValue = getStringFromByteArray(keyChars);
			keyBlock = readInteger();
			keyNumber = readInteger();
			if (leftSibling != 0) {
				// The recursive read moves the file pointer, so it is saved and restored to
				// continue with the next key in this block.
				long filePointer = file.getFilePointer();
				BTree temp = initBTree(((long) leftSibling * recordSize), visitedBlocks);
				file.seek(filePointer);
				key.addKey(temp, keyValue, keyBlock, keyNumber);
			} else
				key.addKey(null, keyValue, keyBlock, keyNumber);
		}
		// The right child pointer follows the keys
		rightSibling = readInteger();
		if (rightSibling != 0) {
			long filePointer = file.getFilePointer();
			BTree temp = initBTree(((long) rightSibling *recordSize), visitedBlocks);
			file.seek(filePointer);
			key.setRightChild(temp);
		}
		return key;
	}

	/** 
	 * Seek to the beginning of the file, at root block
	 */
	public void seekToBeginning() {
		lastResult = true;
		rootBTree.seekToBeginning();
	}

	/** 
	 * Seek to the next block in sequence.
	 */
	public boolean seekNext() {
		lastResult = true;
		return rootBTree.seekNext();
	}

	/** 
	 * Seek to the previous block in sequence.
	 */
	public boolean seekPrevious() {
		lastResult = true;
		return rootBTree.seekPrevious();
	}

	/**
	 *Seek to the given key 
	 *@param key The key to find
	 */
	public boolean seek(String key) {
		lastResult = true;
		return rootBTree.seek(key);
	}

	/** 
	 * Save current file location
	 */
	public void saveLocation() {
		if (rootBTree != null)
			rootBTree.saveLocation();
		// The end-of-sequence flag is saved with the tree position, so restoring both resumes
		// reading exactly where it stopped.
		savedLastResult = lastResult;
	}
	
	/** 
	 * Restore to the previously-saved file location
	 */
	public void restoreLocation() {
		if (rootBTree != null)
			rootBTree.restoreLocation();
		lastResult = savedLastResult;
	}

	/** 
	 * Close the file.
	 */
	public void close() {
		try {
			if (file != null)
				file.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Retrieve two bytes of given array of bytes, starting at the given position, as an integer
	 * @param bytes Array of bytes from which to retrieve an integer.
	 * @param start The starting byte position in the array.
	 */
	public static int getInteger(byte[] bytes, int start) {
		// Big-endian and sign-extended, e.g. bytes 0x01 0x00 give 256 and 0xFF 0xFE give -2.
		return (short) (((bytes[start] & 0xFF) << 8) | (bytes[start + 1] & 0xFF));
	}

	/**
	 * Convert byte array to string, mapping each byte to one character.
	 * @param bytes Array of bytes from which to create a String
	 */
	public static String getStringFromByteArray(byte[] bytes) {
		if (bytes == null)
			return null;
		return getStringFromByteArray(bytes, 0, bytes.length);
	}
	
	/**
	 * Convert a subset of an array of bytes to a String
	 * @param bytes Array of bytes from which to create a String
	 * @param offset Starting offset of characters in byte array to use
	 * @param length Number of characters to place in the new String
	 */
	public static String getStringFromByteArray(byte[] bytes, int offset, int length) {
		if (bytes == null)
			return null;
		if (length > charArray.length)
			charArray = new char[length];
		// Each byte becomes one char without any charset decoding. The static buffer is shared
		// between calls and only ever grows.
		for (int i=offset; i < offset + length; i++)
			charArray[i - offset] = (char) bytes[i];
		return new String(charArray, 0, length);
	}


	/** 
	 * Read the next two bytes of the file as a signed 16-bit integer.
	 * @throws EOFException If end of file encountered while reading.
	 * @throws IOException If there was an error reading this two bytes
	 */
	private int readInteger()  throws IOException, EOFException{
		if (file == null)
			throw new IOException("No file specified");
		// The high byte is read first; the cast to short sign-extends, matching getInteger.
		return (short) (((file.readByte() & 0xFF) << 8) | (file.readByte() & 0xFF));
	}

	/**
	 * Retrieve bytes for record at current file location
	 * @throws IOException Upon error reading from file
	 */
	private byte[] getRecordBytes() throws IOException {
		return getRecordBytes(false);
	}

	/**
	 * Retrieve bytes for record at current file location
	 * @param forceReadAsNonMacFile Treat the record count as a word count, defaulting to 128
	 * @throws IOException Upon error reading from file
	 */
	private byte[] getRecordBytes(boolean forceReadAsNonMacFile)
			throws IOException {
		if (file == null)
			throw new IOException("No file specified");
		long filePosition = file.getFilePointer();
		// Once the record size is known, a record read must start on a record boundary measured
		// from seekOffset.
		if (recordSize >= 0
				&& ((filePosition -seekOffset) % recordSize) != 0)
			throw new IOException("Unrecognized file format");

		long wcount = 0;
		try {
			wcount = readInteger();
		} catch (EOFException e) {
			return null;
		}
		// A negative word count means there is no record to read.
		if (wcount < 0)
			return null;
		int Wcount = (int) wcount;
		// A zero count stands for the default record length.
		if (Wcount == 0) {
			if (forceReadAsNonMacFile)
				// would correspond to a count of 128
				Wcount = 128;
			else
				// would correspond to a count of 256
				Wcount = 256;
		}
		// The count includes the count word itself, so two are removed. For a forced read, the
		// remaining words are doubled into bytes, e.g. 0 becomes 128, then 126, then 252 bytes.
		// Otherwise 0 becomes 256, then 254 bytes.
		Wcount = Wcount - 2;
		if (forceReadAsNonMacFile)
			Wcount = Wcount * 2;
		byte theBytes[] = new byte[Wcount];

		try {
			file.read(theBytes);
		} catch (Exception e) {
			// A short read at end of file still returns the whole array, so its tail bytes may be
			// zero.
			if (e instanceof EOFException)
				return theBytes;
			else
				return null;
		}
		// This skips to the next record boundary, e.g. with 512-byte records and Wcount 254: 512 -
		// 256 = 256 bytes skipped.
		int sizeOfEndOfRecordPadding = recordSize - ((Wcount + 2) % recordSize);
		if (sizeOfEndOfRecordPadding > 0) {
			try {
				file.skipBytes(sizeOfEndOfRecordPadding);
			} catch (Exception e) {
			}
		}
		return theBytes;
	}

	/**
	 * Retrieve the next record block of this V-Form file
	 * @return The byte array representation of the next record in the file
	 * @throws IOException  Upon error reading from file			
	 */
	private byte[] getNextRecordBlock() throws IOException {
		if (rootBTree == null)
			return null;
		// After the B-Tree runs past its last key, every later call returns null until a seek
		// resets lastResult.
		if (!lastResult)
			return null;
		int recordBlockNumber = rootBTree.getCurrentRecordNumber();
		if (recordBlockNumber < 0)
			return null;
		byte result[] = null;
		file.seek(seekOffset + ((long) recordBlockNumber * recordSize));
		result = getRecordBytes();
		// This advances the B-Tree cursor so the next call reads the following record.
		lastResult = seekNext();
		return result;
	}

	/**
	 * Retrieve the next v-form record block of this V-Form file
	 * @return The V-Form record (derivative) representation of the next record in the file
	 */
	public VFormRecord getNextVFormRecordBlock() {
		VFormRecord result = null;
		try {
			result = innerGetNextVFormRecordBlock();
		} catch (Exception e) {
			// Error parsing
			return null;
		}
		return result;
	}

	/**
	 * Provide implementation to retrieve the next v-form record block of this V-Form file
	 * @return The V-Form record (derivative) representation of the next record in the file
	 */
	protected VFormRecord innerGetNextVFormRecordBlock() {
		VFormRecord result = null;
		if (file == null)
			return null;
		byte bytes[] = null;
		try {
			bytes = getNextRecordBlock();
		} catch (Exception e) {
			return null;
		}
		if (bytes == null || bytes.length == 0)
			return null;
		byte firstByte = 00;
		try {
			firstByte = bytes[0];
		} catch (Exception e) {
			;
		}
		// The first byte of the record selects the record subclass; unknown letters get the plain
		// VFormRecord.
		char keyByte = Character.toUpperCase((char) firstByte);
		switch (keyByte) {
		case '0': result = new ZeroVFormRecord(bytes);break;
		case 'B': result = new BVFormRecord(bytes);break;
		case 'D': result = new DVFormRecord(bytes);break;
		case 'E': result = new EVFormRecord(bytes);break;
		case 'F': result = new FVFormRecord(bytes);break;
		case 'G': result = new GVFormRecord(bytes);break;
		case 'H': result = new HVFormRecord(bytes);break;
		case 'I': result = new IVFormRecord(bytes);break;
		case 'J': result = new JVFormRecord(bytes);break;
		case 'K': result = new KVFormRecord(bytes);break;
		case 'L': result = new LVFormRecord(bytes);break;
		case 'M': result = new MVFormRecord(bytes);break;
		case 'N': result = new NVFormRecord(bytes);break;
		case 'O': result = new OVFormRecord(bytes);break;
		case 'P': result = new PVFormRecord(bytes);break;
		case 'Q': result = new QVFormRecord(bytes);break;
		case 'R': result = new RVFormRecord(bytes);break;
		case 'S': result = new SVFormRecord(bytes);break;
		case 'T': result = new TVFormRecord(bytes);break;
		case 'V': result = new VVFormRecord(bytes);break;
		case 'W': result = new WVFormRecord(bytes);break;
		case '1': result = new OneVFormRecord(bytes); break;
		case '2': result = new TwoVFormRecord(bytes); break;
		case '3': result = new ThreeVFormRecord(bytes); break;
		default:
			result = new VFormRecord(bytes);
			break;
		}
		return result;
	}

	/**
	 * Main program - prints the records of a V-Form file
	 */
	public static void main(String[] argv) {
		if (argv == null || (argv.length != 1 && argv.length != 2)) {
			System.out.println("Usage:");
			System.out.println("    VFormReader <filename>");
			System.out
					.println("or  VFormReader <filename> code           ; for code records only");
			System.exit(0);
		}
		String filename = argv[0];
		boolean codeRecordsOnly = false;
		if (argv.length == 2 && argv[1].trim().toLowerCase().equals("code"))
			codeRecordsOnly = true;

		VFormReader reader = null;
		try {
			reader = new VFormReader(filename);
		} catch (Exception e) {
			System.out.println("An exception occurred while opening file '"
					+ filename + "': ");
			LOGGER.log(Level.WARNING, e.getMessage(), e);
			System.exit(0);
		}
		System.out.println("=====================");
		System.out.println("Number of actual records: "
				+ reader.getNumberOfActualRecords());
		System.out.println("Number of KKA records: "
					+ reader.getNumberOfKKARecords());
		System.out.println("BTree depth: "
					+ reader.getBTreeDepth());
		System.out.println("Number of key blocks: "
				+ reader.getNumberOfKeyBlocks());

		VFormRecord record = null;
		int count = 0;

		while (true) {
			record = reader.getNextVFormRecordBlock();
			if (record == null)
				break;
			// "code" mode prints only the K through Q record types.
			if (codeRecordsOnly == false
					|| ((record instanceof KVFormRecord)
							|| (record instanceof LVFormRecord)
							|| (record instanceof MVFormRecord)
							|| (record instanceof NVFormRecord)
							|| (record instanceof OVFormRecord)
							|| (record instanceof PVFormRecord) || (record instanceof QVFormRecord))) {
				System.out.println("=====================");
				System.out.println(record.toString());
				count++;
			}
		}
		System.out.println("=====================");
		System.out.println("Number of blocks displayed: " + count);
		reader.close();
	}

	/**
	 * Finalizer.
	 */
	public void finalize() {
		close();
	}

	/**
	 * Load the K Record if it exists and return
	 * a parsed view of it.
	 * @return Parsed K Record from file or null
	 */
	public KVFormRecord loadKRecord() {
		// The seek positions the cursor by the type letter; only the first record read from there
		// is checked.
		this.seekToStartOfRecordType("K");
		KVFormRecord kRecord = null;
		VFormRecord aRecord = retrieveNextRecord();
		if (aRecord == null)
			return null;
		if (aRecord instanceof KVFormRecord)
			kRecord = (KVFormRecord) aRecord;
		return kRecord;
	}
	
	/**
	 * Load the N Record if it exists and return 
	 * a parsed view of it.
	 * @return Parsed N Record from file or null
	 */
	public NVFormRecord loadNRecord() {
		this.seekToStartOfRecordType("N");
		NVFormRecord nRecord = null;
		VFormRecord aRecord = retrieveNextRecord();
		if (aRecord == null)
			return null;
		if (aRecord instanceof NVFormRecord)
			nRecord = (NVFormRecord) aRecord;
		return nRecord;
	}
	
	/**
	 * Load the P Record for the given form name and return a parsed 
	 * representation of it.
	 * @param formName Name of form to locate
	 * @return Parsed P Record for the given form name or null 
	 */
	public PVFormRecord loadPRecord(String formName) {
		if (formName == null)
			return null;
		formName = formName.trim();
		// The scan ends at the first record that is not a P record, so it only searches the
		// contiguous run that follows the seek.
		this.seekToStartOfRecordType("P");
		PVFormRecord pRecord = null;
		do {
			VFormRecord aRecord = retrieveNextRecord();
			if (aRecord == null || !(aRecord instanceof PVFormRecord))
				return null;
			pRecord = (PVFormRecord) aRecord;
			String formNameFromRecord = pRecord.getFormName();
			if (formNameFromRecord != null
					&& formNameFromRecord.trim().equals(formName))
				return pRecord;
		} while (true);
	}

	/**
	 * Load the M Record for the given form name and return a parsed 
	 * representation of it.
	 * @param formName Name of form to locate
	 * @return Parsed M Record for the given form name or null 
	 */
	public MVFormRecord loadMRecord(String formName) {
		if (formName == null)
			return null;
		formName = formName.trim();
		this.seekToStartOfRecordType("M");
		MVFormRecord mRecord = null;
		do {
			VFormRecord aRecord = retrieveNextRecord();
			if (aRecord == null || !(aRecord instanceof MVFormRecord))
				return null;
			mRecord = (MVFormRecord) aRecord;
			String formNameFromRecord = mRecord.getFormName();
			if (formNameFromRecord != null
					&& formNameFromRecord.trim().equals(formName))
				return mRecord;
		} while (true);
	}

	/**
	 * Load the O Record for the given form name and return a parsed 
	 * representation of it.
	 * @param formName Name of form to locate
	 * @return First instance O Record for the given form name or null 
	 */
	public OVFormRecord loadORecord(String formName) {
		if (formName == null)
			return null;
		formName = formName.trim();
		this.seekToStartOfRecordType("O");
		OVFormRecord oRecord = null;
		do {
			VFormRecord aRecord = retrieveNextRecord();
			if (aRecord == null || !(aRecord instanceof OVFormRecord))
				return null;
			oRecord = (OVFormRecord) aRecord;
			String formNameFromRecord = oRecord.getFormName();
			if (formNameFromRecord != null
					&& formNameFromRecord.trim().equals(formName))
				return oRecord;
		} while (true);
	}

	/**
	 * Load the O Record(s) for the given form name and return a parsed 
	 * representation of it.
	 * @param formName Name of form to locate
	 * @return A list of parsed O Records for the given form name or null 
	 */
	public OVFormRecord[] loadORecords(String formName) {
		Vector<OVFormRecord> vectorOfRecords = new Vector<OVFormRecord>();
		// This collects the matching O records that directly follow the first match, stopping at
		// the first record with another name or type.
		OVFormRecord oRecord = loadORecord(formName);
		if (oRecord != null) {
			do {
				String formNameFromRecord = oRecord.getFormName();
				if (formNameFromRecord != null
						&& formNameFromRecord.trim().equals(formName.trim())) {
					vectorOfRecords.addElement(oRecord);
					VFormRecord aRecord = retrieveNextRecord();
					if (aRecord == null || !(aRecord instanceof OVFormRecord))
						break;
					oRecord = (OVFormRecord) aRecord;
				} else
					break;
			} while (true);
		}
		int size = vectorOfRecords.size();
		if (size == 0)
			return null;
		OVFormRecord allORecords[] = new OVFormRecord[size];
		vectorOfRecords.copyInto(allORecords);
		return allORecords;
	}

	/**
	 * Load the L Record for the given terminal name and return a parsed 
	 * representation of it.
	 * @param terminalName Name (terminal) for which to search
	 * @return Parsed L Record for the given terminal name or null 
	 * if one does not exist
	 */
	public LVFormRecord loadLRecord(String terminalName) {
		this.seekToStartOfRecordType("L");
		LVFormRecord lRecord = null;
		do {
			VFormRecord aRecord = retrieveNextRecord();
			// A null record also fails this instanceof test, so end of data returns null.
			if (!(aRecord instanceof LVFormRecord))
				return null;
			lRecord = (LVFormRecord) aRecord;
			// With no terminal name given, the first L record is returned.
			if (terminalName != null && terminalName.trim().length() != 0) {
				String myTerminalName = lRecord.getTerminalName();
				if (myTerminalName == null)
					myTerminalName = "";
				else
					myTerminalName = myTerminalName.trim();
				// The stored name is trimmed but the requested name is not; the comparison ignores
				// case.
				if (terminalName.equalsIgnoreCase(myTerminalName))
					return lRecord;
			} else {
				String myTerminalName = lRecord.getTerminalName();
				if (myTerminalName == null)
					myTerminalName = "";
				else
					myTerminalName = myTerminalName.trim();
				return lRecord;
			}
		} while (true);
	}

	/**
	 * Seek to the first record of a particular type
	 * @param recordType The record type
	 */
	private boolean seekToStartOfRecordType(String recordType) {
		boolean result = false;
		try {
			// Any failure during the seek is treated as not found and ignored.
			result = seek(recordType);
		} catch (Exception e) {
			;// do nothing
		}
		return result;
	}

	/**
	 * Retrieve the next V-Form record from the file
	 * @return A parsed V-Form record 
	 */
	private VFormRecord retrieveNextRecord() {
		return getNextVFormRecordBlock();
	}
}
