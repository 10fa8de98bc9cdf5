package com.welbenex.viewj.vform;

import java.io.EOFException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Vector;

/**
 * Class to read a VForm file and process the contents.
 */
public class VFormReader {

	private RAFInputStream file = null;

	private int numberOfActualRecords;
	private int numberOfKKARecords;
	private int recordSize = -1;
	private int bTreeDepth;
	private int rootBlock;
	private int numberOfKeyBlocks;
	private int keyLength;
	
	private BTree rootBTree = null;
	
	private HashSet visitedBlocks = null;  // offsets of the key blocks read so far
	
	private boolean lastResult = true;
	private boolean savedLastResult = false;

	/**
	 * Every record offset in the file is taken relative to this value, so all seeks add it back.
	 */
	private long seekOffset = 0;  // if file has a header before the KA record, then this will be the length of the header

	/**
	 * Shared by every call and by every reader instance, so getStringFromByteArray is not safe to
	 * call from several threads at once.
	 */
	private static char[] charArray = new char[1024];
	
	
	/**
	 * Open the specified file for read access.
	 * 
	 * @param filename Name of the file to be read from.
	 * 
	 * @throws IOException Thrown if there is a problem accessing the specified file or it is not a VForm file.
	 */
	public VFormReader(String filename)
	throws IOException
	{
		try {
			this.file = new RAFInputStream(filename);
		}
		catch (Exception e) {
			throw new IOException(e.toString());
		}
		
		this.init();
	}

	
	/**
	 * Returns the number of KKA records in this VForm file.
	 */
	public int getNumberOfKKARecords()
	{
		return this.numberOfKKARecords;
	}

	
	/**
	 * Returns the number of actual records in this VForm file.
	 */
	public int getNumberOfActualRecords()
	{
		return this.numberOfActualRecords;
	}

	
	/**
	 * Returns the number of key blocks in this VForm file.
	 */
	public int getNumberOfKeyBlocks()
	{
		return this.numberOfKeyBlocks;
	}

	
	/**
	 * Returns the depth of the key tree in this VForm file.
	 */
	public int getBTreeDepth()
	{
		return this.bTreeDepth;
	}
	

	/**
	 * Initialization. Checks for "KA" in the first two char-encoded bytes.
	 * 
	 * @throws IOException
	 */
	private void init()
	throws IOException
	{
		this.seekOffset = 0;
		this.file.seek(0);
		
		byte[] bytes = this.getRecordBytes(true);
		if (bytes == null || bytes.length == 0)
		{
			throw new IOException("Unrecognized file format.");
		}
		// Reads bytes[1] without checking the length; a record of one byte makes this throw.
		String s = "" + Character.toUpperCase((char)bytes[0]) + Character.toUpperCase((char)bytes[1]);
		if (s.equals("KA") == false)
		{
			// The file may start with a header of up to 255 bytes ending in a 0xff byte;
			// skip it and expect the KA record right after it.
			
			this.file.seek(0);
			int n = 0;
			int i = 0;
			try
			{
				// Reads at most 255 bytes looking for 0xff; the KA record must start on the next
				// byte.
				while (n != 255)
				{
					i++;
					if (i > 255)
					{
						throw new IOException("Unrecognized file format.");
					}
					n = this.file.readByte() & 0xff;
				}
			}
			catch (Exception e)
			{
				throw new IOException("Unrecognized file format.");
			}

			// From here on the header length is added to every seek so block and record numbers
			// stay relative to the KA record.
			this.seekOffset = this.file.getFilePointer();
			bytes = this.getRecordBytes(true);
			if (bytes == null || bytes.length == 0)
			{
				throw new IOException("Unrecognized file format.");
			}
			s = "" + Character.toUpperCase((char)bytes[0]) + Character.toUpperCase((char)bytes[1]);
			if (s.equals("KA") == false)
			{
				throw new IOException("Unrecognized file format.");
			}
		}
		
		this.numberOfActualRecords = getInteger(bytes, 32);
		this.numberOfKKARecords = getInteger(bytes, 22);
		// The stored size counts 2-byte units, so a stored 128 means records of 256 bytes.
		this.recordSize = (this.getInteger(bytes, 30) * 2);
		this.bTreeDepth = this.getInteger(bytes, 24);
		this.numberOfKeyBlocks = getInteger(bytes, 36);
		this.rootBlock = getInteger(bytes, 38);
		this.keyLength = getInteger(bytes, 44);
		
		// The visited set exists only while the tree is built; afterwards it is dropped and
		// initBTree no longer checks for repeats.
		this.visitedBlocks = new HashSet();
		// The root block number times the record size gives the offset; longs keep large block
		// numbers from overflowing int.
		this.rootBTree = this.initBTree((long)this.rootBlock * (long)this.recordSize);
		this.visitedBlocks = null;
		if (this.rootBTree == null)
		{
			throw new IOException("Unrecognized file format.");
		}
		else
		{
			this.seekToBeginning();
		}
	}
	
	
	/**
	 * Read the key block at the given offset and, recursively, its child blocks.
	 * 
	 * @param blockOffset Offset of the key block, not counting any header.
	 * @return The key tree, or null if the block is not a valid key block.
	 * @throws IOException
	 */
	private BTree initBTree(long blockOffset)
	throws IOException
	{
		if (this.keyLength < 0)
		{
			return null;
		}
		// Rejects a block met a second time, which stops a cyclic or shared child pointer from
		// recursing forever.
		if (this.visitedBlocks != null && this.visitedBlocks.add(new Long(blockOffset)) == false)
		{
			// each key block may appear only once in the tree
			return null;
		}
		this.file.seek(blockOffset + this.seekOffset);
		int type = this.readInteger();
		if (type != 0)
		{
			// skip record types other than type 0
			return null;
		}
		int numKeys = this.readInteger();
		// An empty or negative key count makes the block invalid, so the whole tree below it is
		// dropped.
		if (numKeys <= 0)
		{
			return null;
		}
		this.readInteger(); // value not used
		this.readInteger(); // value not used
		
		BTree btree = new BTree();
		
		int leftBlockOffset;
		byte[] bytes;
		int nextRecordNumber;
		int recordCount;
		String key;
		BTree nextBTree;
		
		for (int i = 0; i < numKeys; i++)
		{
			// Each entry is laid out as left-child block, keyLength key bytes, record number,
			// record count.
			leftBlockOffset = this.readInteger();
			
			bytes = new byte[keyLength];
			int charsRead = this.file.read(bytes);
			if (charsRead < 0)
			{
				// abort
				return null;
			}
			key = VFormReader.getStringFromByteArray(bytes);
			
			nextRecordNumber = this.readInteger();
			recordCount = this.readInteger();

			if (leftBlockOffset != 0)
			{
				// Recursion moves the file pointer, so the position is saved and restored before
				// reading the next entry.
				long tempOffset = this.file.getFilePointer();
				nextBTree = this.initBTree((long)leftBlockOffset * (long)this.recordSize);
				this.file.seek(tempOffset);
		
				btree.addKey(nextBTree, key, nextRecordNumber, recordCount);
			}
			else
			{
				btree.addKey(null, key, nextRecordNumber, recordCount);
			}
		}
		
		// After the last entry comes the block number of the rightmost child; 0 means none.
		leftBlockOffset = this.readInteger();
		if (leftBlockOffset != 0)
		{
			long tempOffset = this.file.getFilePointer();
			nextBTree = this.initBTree((long)leftBlockOffset * (long)this.recordSize);
			this.file.seek(tempOffset);
			
			btree.setRightChild(nextBTree);
		}
		
		return btree;
	}
	
	
	/**
	 * Seek to first key, position prior to this key.
	 */
	public void seekToBeginning()
	{
		this.lastResult = true;
		
		this.rootBTree.seekToBeginning();
	}


	/**
	 * Seek to the next key.
	 * 
	 * @return False if the current location is already the last key, true if it is possible to move to the next key.
	 */
	public boolean seekNext()
	{
		this.lastResult = true;
		
		return this.rootBTree.seekNext();
	}
	
	
	/**
	 * Seek to the prior key.
	 * 
	 * @return False if the current location is already the first key, true if it is possible to move to the prior key.
	 */
	public boolean seekPrevious()
	{
		this.lastResult = true;
		
		return this.rootBTree.seekPrevious();
	}
	
	
	/**
	 * @param key Key in desired location.
	 * 
	 * @return True if the desired location was successfully found.
	 */
	public boolean seek(String key)
	{
		this.lastResult = true;
		
		return this.rootBTree.seek(key);
	}
	
	
	/**
	 * Save the current location.
	 */
	public void saveLocation()
	{
		if (this.rootBTree != null)
		{
			this.rootBTree.saveLocation();
		}
		this.savedLastResult = this.lastResult;
	}
	
	
	/**
	 * Seek to the previous saved location.
	 */ 
	public void restoreLocation()
	{
		if (this.rootBTree != null)
		{
			this.rootBTree.restoreLocation();
		}
		this.lastResult = this.savedLastResult;
	}
	
	
	/**
	 * Closes the specified file. You should always call this method when you are done accessing the file.
	 * Automatically called upon garbage collection.
	 */
	public void close()
	{
		try
		{
			if (this.file != null)
			{
				this.file.close();
			}
		}
		catch (Exception e) {}		
	}
	

	/**
	 * 	Convert two consecutive bytes within a block to an int.
	 * 
	 * @param bytes Byte array passed in its entirety.
	 * @param startPosition Starting position in byte array.
	 * 
	 * @return Integer representation.
	 */
	static public int getInteger(byte[] bytes, int startPosition)
	{
		// Big-endian: bytes 0x01 0x02 give 258.
		int n = ((int)((bytes[startPosition] & (int)0xff) << (int)8) |
				 (int)(bytes[startPosition + 1] & (int)0xff));

		// The cast through short sign-extends, so 0xFF 0xFE gives -2, not 65534.
		return (int)( (short)n );
	}

	
	/**
	 * @param bytes
	 * @return String with one char per byte, or null if bytes is null.
	 */
	static public String getStringFromByteArray(byte[] bytes)
	{
		if (bytes == null)
		{
			return null;
		}
		
		return getStringFromByteArray(bytes, 0, bytes.length);
	}
	

	/**
	 * @param bytes
	 * @param startPosition
	 * @param length
	 * @return String with one char per byte of the given range, or null if bytes is null.
	 */
	static public String getStringFromByteArray(byte[] bytes, int startPosition, int length)
	{
		if (bytes == null)
		{
			return null;
		}
		
		// The buffer only grows, never shrinks.
		if (length > charArray.length)
		{
			// expand capacity:
			charArray = new char[length];
		}
		
		for (int i = startPosition; i < startPosition + length; i++)
		{
			// Each byte maps straight to a char of the same signed value, so bytes of 0x80 and
			// above become chars in the U+FF80..U+FFFF range.
			charArray[i - startPosition] = (char)bytes[i];
		}
		
		return new String(charArray, 0, length);
	}
		

	/**
	 * Read the next two bytes in the file.
	 * 
	 * @return The next two bytes in the file, converted to an int.
	 * 
	 * @throws IOException If file is not initialized.
	 * @throws EOFException If we read to the end of the file without finding two bytes to read.
	 */
	private int readInteger()
	throws IOException, EOFException
	{
		if (this.file == null)
		{
			throw new IOException("No file specified");
		}
		
		int n = (int)(
				( (int)(this.file.readByte() & (int)0xff ) << (int)8) |
                ( (int)(this.file.readByte() & (int)0xff ) ) );

		return (int)( (short)n );
	}
	
	
	/**
	 * Returns the record specified. The file must be initialized and not at EOF.
	 * 
	 * @return An array of bytes comprising the next record in the file.
	 * 
	 * @throws IOException If file is not initialized.
	 */
	private byte[] getRecordBytes()
	throws IOException
	{
		return this.getRecordBytes(false);
	}
	
	
	/**
	 * Returns the record specified. The file must be initialized and not at EOF.
	 * 
	 * @return An array of bytes comprising the next record in the file.
	 * 
	 * @throws IOException If file is not initialized.
	 */
	private byte[] getRecordBytes(boolean ignoreRecordSize)
	throws IOException
	{
		if (this.file == null)
		{
			throw new IOException("No file specified");
		}

		long fp = this.file.getFilePointer();
		// While recordSize is still -1, during the first KA read, the alignment check is skipped.
		if (this.recordSize < 0 == false)
		{
			long adjFP = fp - this.seekOffset;
			// Reads must start on a record boundary relative to the KA record.
			if ((adjFP % (long)this.recordSize) != 0)
			{
				throw new IOException("Unrecognized file format");
			}
		}
		
		int requestedRecordSize = 0;
		try {
			requestedRecordSize = this.readInteger();
		}
		catch (EOFException e) {
			// ok, file pointer is probably at the end of the file
			return null;
		}
		if (requestedRecordSize < 0)
		{
			return null;
		}
		// A zero length prefix falls back to a default size; 128 on the first KA read, 256
		// otherwise.
		if (requestedRecordSize == 0) {
			if (ignoreRecordSize) {
				requestedRecordSize = 128;
			}
			else {
				requestedRecordSize = 256;
			}
		}

		requestedRecordSize -= 2; // Subtract the length of "recordSize" which precedes the data.
		if (requestedRecordSize < 0)
		{
			return null;
		}
		// When reading the KA record the length is taken in 2-byte units; 128 becomes (128-2)*2 =
		// 252 data bytes.
		if (ignoreRecordSize) {
			requestedRecordSize *= 2;
		}
		
		byte[] bytes = new byte[requestedRecordSize];
		try
		{
			// The read count is not checked, so a short read leaves trailing zero bytes in the
			// result.
			this.file.read(bytes);
		}
		catch (Exception e)
		{
			if (e instanceof EOFException == false)
			{
				return null;
			}
			else
			{
				return bytes;
			}
		}

		int toBeSkipped = 0;
		if (this.recordSize >= 0)
		{
			// Pads to the next record boundary; for recordSize 256 and 254 data bytes, (254+2)%256
			// = 0 gives a skip of the full 256.
			toBeSkipped = this.recordSize - ((requestedRecordSize + (int)2) % this.recordSize);
		}
		if (toBeSkipped > 0)
		{
			try
			{
				this.file.skipBytes(toBeSkipped);
			}
			catch (Exception e) {}
		}
		
		return bytes;
	}

	
	/**
	 * @return byte[] of the record at the current key, or null if there is none.
	 * @throws IOException
	 */
	private byte[] getNextRecordBlock()
	throws IOException
	{
		if (this.rootBTree == null)
		{
			return null;
		}

		// lastResult is false once seekNext has passed the last key, so reading then stops instead
		// of repeating a record.
		if (this.lastResult == false)
		{
			return null;
		}

		int recordNumber = this.rootBTree.getCurrentRecordNumber();
		
		if (recordNumber < 0)
		{
			return null;
		}
		
		byte[] bytes = null;

		this.file.seek(this.seekOffset + (long)recordNumber * (long)recordSize);
		bytes = this.getRecordBytes();
		
		// Advances after every read so repeated calls walk keys in order.
		this.lastResult = this.seekNext();
		
		return bytes;
	}
	
	
	/**
	 * @return the next VFormRecord, or null if there is none or an error occurred.
	 */
	public VFormRecord getNextVFormRecordBlock()
	{
		VFormRecord bvfr = null;

		try
		{
			bvfr = this.innerGetNextVFormRecordBlock();
		}
		catch (Exception e) {}
		
		return bvfr;
	}


	/**
	 * @return the next VFormRecord, wrapped according to its record type, or null if there is none.
	 */
	protected VFormRecord innerGetNextVFormRecordBlock()
	{
		VFormRecord bvfr = null;

		if (this.file == null)
		{
			return null;
		}
		
		byte[] bytes = null;
		try
		{
			bytes = this.getNextRecordBlock();
		}
		catch (Exception e)
		{
			return null;
		}
		
		if (bytes == null || bytes.length == 0)
		{
			return null;
		}
		
		char type = 0;
		try
		{
			// Record type is the first byte, taken case-insensitively; unknown types get the base
			// VFormRecord wrapper.
			type = (char)bytes[0];
		}
		catch (Exception e) {}
		type = Character.toUpperCase(type);
		
		switch (type)
		{
		case '0':
			bvfr = new ZeroVFormRecord(bytes);
			break;
		case '1':
			bvfr = new OneVFormRecord(bytes);
			break;
		case '2':
			bvfr = new TwoVFormRecord(bytes);
			break;
		case '3':
			bvfr = new ThreeVFormRecord(bytes);
			break;
		case 'B':
			bvfr = new BVFormRecord(bytes);
			break;
		case 'D':
			bvfr = new DVFormRecord(bytes);
			break;
		case 'E':
			bvfr = new EVFormRecord(bytes);
			break;
		case 'F':
			bvfr = new FVFormRecord(bytes);
			break;
		case 'G':
			bvfr = new GVFormRecord(bytes);
			break;
		case 'H':
			bvfr = new HVFormRecord(bytes);
			break;
		case 'I':
			bvfr = new IVFormRecord(bytes);
			break;
		case 'J':
			bvfr = new JVFormRecord(bytes);
			break;
		case 'K':
			bvfr = new KVFormRecord(bytes);
			break;
		case 'L':
			bvfr = new LVFormRecord(bytes);
			break;
		case 'M':
			bvfr = new MVFormRecord(bytes);
			break;
		case 'N':
			bvfr = new NVFormRecord(bytes);
			break;
		case 'O':
			bvfr = new OVFormRecord(bytes);
			break;
		case 'P':
			bvfr = new PVFormRecord(bytes);
			break;
		case 'Q':
			bvfr = new QVFormRecord(bytes);
			break;
		case 'R':
			bvfr = new RVFormRecord(bytes);
			break;
		case 'S':
			bvfr = new SVFormRecord(bytes);
			break;
		case 'T':
			bvfr = new TVFormRecord(bytes);
			break;
		case 'V':
			bvfr = new VVFormRecord(bytes);
			break;
		case 'W':
			bvfr = new WVFormRecord(bytes);
			break;
		default:
			bvfr = new VFormRecord(bytes);
		}
		
		return bvfr;
	}
	
	
	/**
	 * Read the specified file and display its contents. 
	 * 
	 * @param args Specifies the name of the file to be read.
	 */
	static public void main(String[] args)
	{
		if (args == null || (args.length != 1 && args.length != 2))
		{
			System.out.println("Usage:");
			System.out.println("    VFormReader <filename>");
			System.out.println("or  VFormReader <filename> code           ; for code records only");
			System.exit(0);
		}
	
		String filename = args[0];
		
		boolean codeRecordsOnly = false;
		
		if (args.length == 2)
		{
			String s = args[1].trim().toLowerCase();
			if (s.equals("code"))
			{
				codeRecordsOnly = true;
			}
		}
		
		VFormReader tlf = null;
		try
		{
			tlf = new VFormReader(filename);
		}
		catch (Exception e)
		{
			System.out.println("An exception occurred while opening file '" + filename + "': ");
			e.printStackTrace(System.out);
			System.exit(0);
		}
	
		System.out.println("=====================");
		System.out.println("Number of actual records: " + tlf.getNumberOfActualRecords());
		System.out.println("Number of KKA records: " + tlf.getNumberOfKKARecords());
		System.out.println("BTree depth: " + tlf.getBTreeDepth());
		System.out.println("Number of key blocks: " + tlf.getNumberOfKeyBlocks());
		
		VFormRecord vfr = null;
		int n = 0;
		while ((vfr = tlf.getNextVFormRecordBlock()) != null)
		{
			if (	(codeRecordsOnly == true && 
					(	vfr instanceof KVFormRecord ||
						vfr instanceof LVFormRecord ||
						vfr instanceof MVFormRecord ||
						vfr instanceof NVFormRecord ||
						vfr instanceof OVFormRecord ||
						vfr instanceof PVFormRecord ||
						vfr instanceof QVFormRecord
					))
				||
				 (codeRecordsOnly == false))
			{
				n++;
				System.out.println("=====================");
				System.out.println(vfr.toString());
			}
		}
	
		System.out.println("=====================");
		System.out.println("Number of blocks displayed: " + n);
		tlf.close();
	}


	/**
	 * Garbage collection.
	 */
	public void finalize()
	{
		this.close();
	}
	

	/**
	 * Load the first K record.
	 */
	public KVFormRecord loadKRecord()
	{
		KVFormRecord result = null;
		
		this.seekToStartOfRecordType("K");
		VFormRecord vfr = this.retrieveNextRecord();
		if (vfr == null)
		{
			return null;
		}
		else if (vfr instanceof KVFormRecord)
		{
			result = (KVFormRecord)vfr;
		}
		
		return result;
	}

	/**
	 * Load the first N record.
	 */
	public NVFormRecord loadNRecord()
	{
		NVFormRecord result = null;
		
		this.seekToStartOfRecordType("N");
		VFormRecord vfr = this.retrieveNextRecord();
		if (vfr == null)
		{
			return null;
		}
		else if (vfr instanceof NVFormRecord)
		{
			result = (NVFormRecord)vfr;
		}
		
		return result;
	}

	
	/**
	 * Load the P record for the given form name, or null if there is none.
	 */
	public PVFormRecord loadPRecord(String formName)
	{
		if (formName == null)
		{
			return null;
		}
		formName = formName.trim();
		
		PVFormRecord result = null;
		
		this.seekToStartOfRecordType("P");
		VFormRecord vfr = null;

		// Stops at the first record that is not type P, since records of one type are read in key
		// order after the seek.
		while ((vfr = this.retrieveNextRecord()) != null)
		{
			if (vfr instanceof PVFormRecord)
			{
				PVFormRecord pvfr = (PVFormRecord)vfr;
				String s = pvfr.getFormName();
				if (s != null)
				{
					s = s.trim();
					if (s.equals(formName))
					{
						return pvfr;
					}
				}
			}
			else
			{
				return null;
			}
		}
		
		return result;
	}

	
	/**
	 * Load the M record for the given form name, or null if there is none.
	 */
	public MVFormRecord loadMRecord(String formName)
	{
		if (formName == null)
		{
			return null;
		}
		formName = formName.trim();
		
		MVFormRecord result = null;
		
		this.seekToStartOfRecordType("M");
		VFormRecord vfr = null;
		
		while ((vfr = this.retrieveNextRecord()) != null)
		{
			if (vfr instanceof MVFormRecord)
			{
				result = (MVFormRecord)vfr;
				String s = result.getFormName();
				if (s != null)
				{
					s = s.trim();
					if (s.equals(formName))
					{
						return result;
					}
				}
			}
			else
			{
				return null;
			}
		}
		
		return null;
	}

	
	/**
	 * Load the first O record for the given form name, or null if there is none.
	 */
	public OVFormRecord loadORecord(String formName)
	{
		if (formName == null)
		{
			return null;
		}
		formName = formName.trim();
		
		OVFormRecord result = null;
		
		this.seekToStartOfRecordType("O");
		VFormRecord vfr = null;

		while ((vfr = this.retrieveNextRecord()) != null)
		{
			if (vfr instanceof OVFormRecord)
			{
				OVFormRecord ovfr = (OVFormRecord)vfr;
				String s = ovfr.getFormName();
				if (s != null)
				{
					s = s.trim();
					if (s.equals(formName))
					{
						return ovfr;
					}
				}
			}
			else
			{
				return null;
			}
		}
		
		return result;
	}


	/**
	 * Load all consecutive O records for the given form name, or null if there are none.
	 */
	public OVFormRecord[] loadORecords(String formName)
	{
		Vector oVector = new Vector();
		
		OVFormRecord ovfr = this.loadORecord(formName);
		
		if (ovfr != null)
		{
			String s = null;
			// Gathers the matching O record and every directly following O record with the same
			// trimmed name; formName must not be null here.
			while ((s = ovfr.getFormName()) != null && s.trim().equals(formName.trim()))
			{
				oVector.addElement(ovfr);

				VFormRecord vfr = this.retrieveNextRecord();
				if (vfr == null)
				{
					break;
				}
				else if (vfr instanceof OVFormRecord)
				{
					ovfr = (OVFormRecord)vfr;
				}
				else
				{
					break;
				}
			}
		}
		
		int n = oVector.size();
		if (n == 0)
		{
			return null;
		}
		
		OVFormRecord[] result = new OVFormRecord[n];
		oVector.copyInto(result);
		
		return result;
	}
	
	
	/**
	 * Load the L record for the given terminal name, or the first L record if no name is given.
	 */
	public LVFormRecord loadLRecord(String terminalName)
	{
		LVFormRecord result = null;
		
		this.seekToStartOfRecordType("L");

		VFormRecord vfr = null;
		// Reading stops at the first record that is not an L record, including the end of records.
		while ((vfr = this.retrieveNextRecord()) instanceof LVFormRecord)
	    {
			LVFormRecord lvfr = (LVFormRecord)vfr;
		    if (terminalName != null && terminalName.trim().length() != 0)
		    {
		    	String s = lvfr.getTerminalName();
		    	if (s == null)
		    	{
		    		s = "";
		    	}
		    	else
		    	{
		    		s = s.trim();
		    	}
		    	// Terminal names match without regard to case; the given name is not trimmed, so
		    	// surrounding blanks in it prevent a match.
		    	if (terminalName.equalsIgnoreCase(s))
		    	{
		        	return lvfr;
		    	}
		    }
		    else
		    {
		    	String s = lvfr.getTerminalName();
		    	if (s == null)
		    	{
		    		s = "";
		    	}
		    	else
		    	{
		    		s = s.trim();
		    	}
		    	return lvfr;
		    }
		}
				
		return result;
	}
	

	/**
	 * @param type
	 * @return boolean True if the seek to the given record type succeeded.
	 */
	private boolean seekToStartOfRecordType(String type)
	{
		boolean result = false;
		
		try
		{
			// Seeking to a one-letter key places the reader at the first key at or after that
			// letter; the success flag is ignored by every caller.
			result = this.seek(type);
		}
		catch (Exception e) {}
		
		return result;
	}
	
	
	/**
	 * @return VFormRecord
	 */
	private VFormRecord retrieveNextRecord()
	{
		return this.getNextVFormRecordBlock();
	}
}
