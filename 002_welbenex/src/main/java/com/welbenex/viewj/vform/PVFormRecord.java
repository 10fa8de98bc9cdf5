package com.welbenex.viewj.vform;

/**
 * Wrapper for record type P (form function key labels and color pair selections).
 */
public class PVFormRecord
extends VFormRecord
{
	public static final int RECORD_LENGTH = 152;
	
	static final int REC_ID_START                = 0;
	static final int FORM_NAME_START             = 1;
	/**
	 * Labels occupy bytes 16..143: label f starts at 16 + 16*f, its first part there and its
	 * second part 8 bytes later.
	 */
	static final int FK_LABELS_START             = 16;  // 8 function key labels, each made of two 8-byte parts
	/**
	 * Selections occupy bytes 144..151, so a full record is RECORD_LENGTH = 152 bytes.
	 */
	static final int COLOR_PAIR_SELECTIONS_START = 144; // 8 bytes, one for each color pair

	static final int REC_ID_LEN                = 1;  
	static final int FORM_NAME_LEN             = 15; 
	static final int FK_LABELS_LEN             = 128; // 8 function key labels of 16 bytes each
	static final int COLOR_PAIR_SELECTIONS_LEN = 8;   // 8 bytes, one for each color pair
	
	
	// member variables
	String recID;
	String formName;
	String[][] fkLabels;
	int[] colorPairSelections;
	
	
	/**
	 * Constructor.
	 */
	public PVFormRecord()
	{
		super();
		
		// initialize instance variables:
		recID = "P";
		formName = "";
		fkLabels = null;
		colorPairSelections = null;

		// init only fills fields when record bytes exist, so a record built without bytes keeps
		// recID "P" and null arrays.
		init();
	}


	/**
	 * Constructor.
	 * 
	 * @param recordBytes Array of bytes comprising the record to be wrapped.
	 */
	public PVFormRecord(byte[] recordBytes)
	{
		super(recordBytes);
		
		// initialize instance variables:
		recID = "P";
		formName = "";
		fkLabels = null;
		colorPairSelections = null;

		init();
	}


	/* (non-Javadoc)
	 * @see com.welbenex.viewj.vform.VFormRecord#setRecordBytes(byte[])
	 */
	public void setRecordBytes(byte[] recordBytes)
	{
		super.setRecordBytes(recordBytes);

		// Re-parses so the fields always match the bytes last set.
		init();
	}


	/**
	 * Initialize member variables from the record bytes.
	 */
	public void init()
	{
		// Without bytes the fields keep their constructor values, so fkLabels and
		// colorPairSelections stay null and toString skips them.
		if (bytes == null)
		{
			return;
		}
		
		// Indexed [part][key], not [key][part]: fkLabels[1][3] is the second half of key 3's
		// label.
		fkLabels = new String[2][8];  // two 8-byte parts for each of the 8 function key labels
		colorPairSelections = new int[8]; // 8 bytes, one for each color pair

		recID = VFormReader.getStringFromByteArray(bytes, REC_ID_START, REC_ID_LEN);
		formName = VFormReader.getStringFromByteArray(bytes, FORM_NAME_START, FORM_NAME_LEN);
		    
		// function key labels:
		int s = 0;
		for (int f = 0; f < 8; f++) // 8 function key labels 
		{
			// The label loop does not check bytes.length; a record shorter than 144 bytes makes
			// the copy run past the array.
			fkLabels[0][f] = VFormReader.getStringFromByteArray(bytes, FK_LABELS_START + s, 8);
			fkLabels[1][f] = VFormReader.getStringFromByteArray(bytes, FK_LABELS_START + s + 8, 8);
			s += 16;
		}

		// color pair selections:
		s = 0;
		for (int c = 0; c < 8; c++) // 8 color pair selections 
		{
			// The length check covers the whole record, so a record of 151 bytes yields all zeros,
			// not just a zero for the last selection.
			if (bytes.length < RECORD_LENGTH)
			{
				// record too short to hold the selections, just set selection = 0 ...
				colorPairSelections[c] = 0;
			}
			else
			{
				// Each selection is one character read as a decimal digit, so values run 0..9; for
				// example a byte '5' gives 5.
				String cSel = VFormReader.getStringFromByteArray(bytes, COLOR_PAIR_SELECTIONS_START + s, 1);
				try
				{
					// A blank, a sign or any non-digit character makes valueOf throw, and the
					// selection falls back to 0.
					colorPairSelections[c] = Integer.valueOf(cSel).intValue();
				}
				catch (Exception e)
				{
					colorPairSelections[c] = 0;
				}
				// The offset only advances when a byte was read, which keeps selection c at byte
				// 144 + c.
				s += 1;
			}
		}
		    
	}

	
	/**
	 * Return record id.
	 *
	 * @return String containing record id.
	 */
	public String getRecordID()
	{
		return this.recID;
	}
	
	
	/**
	 * Return form name.
	 *
	 * @return String containing form name.
	 */
	public String getFormName()
	{
		return this.formName;
	}
	
	
	/**
	 * Return function key labels for this form.
	 * 
	 * @return Two-dimensional array [2][8] of strings: for each of the 8 function keys,
	 * the first and the second 8-byte part of its label.
	 */
	public String[][] getFunctionKeyLabels()
	{
		return this.fkLabels;
	}
	

	/**
	 * Return color pair selection values.
	 * 
	 * @return int[] of 8 color pair selections, one per color pair; 0 where the
	 * record is too short or the value is not numeric.
	 */
	public int[] getColorPairSelections()
	{
		return this.colorPairSelections;
	}
	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		String result = "";
		String cr = System.getProperty("line.separator");
		
		result += "Record ID: " + this.recID + cr;
		result += "Form name: " + this.formName + cr;

		// function key labels:
		for (int f = 0; this.fkLabels != null && f < 8; f++)
		{
			result += "Function Key Label " + f + " = [" + this.fkLabels[0][f] + "] [" + this.fkLabels[1][f] + "]" + cr;
		}

		// color pair selections:
		for (int c = 0; this.colorPairSelections != null && c < 8; c++)
		{
			result += "Color pair selection " + c + " = [" + this.colorPairSelections[c] + "]" + cr;
		}

		return result;
	}

}
