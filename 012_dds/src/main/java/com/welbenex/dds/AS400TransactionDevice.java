package com.welbenex.dds;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.MessageFile;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

/**
*  AS/400TransactionDevice provides the interface and common functionality for
*  transaction-oriented character (display or printer) devices.
*/
public abstract class AS400TransactionDevice {

	private static final Logger LOGGER = Logger.getLogger(AS400TransactionDevice.class.getName());

/**
 * Debug.  TRUE = do debugging
 */
	public static final boolean debugMode = false;

    /**
     *  Print debug output
     */
    public static void debug(String s)
    {
        System.out.println("AS400TransactionDevice: " + s);
    }



/**
*  A status indicating no errors or warnings exist
*/
	public static final int
		ERROR_OK =													0;

/**
*  A warning status indicating that a write to a subfile
*  has reached the maximum number of subfile records
*/
	public static final int
		WARNING_WRITE_SUBFILE_MAX_RECORDS_REACHED =					1;
/**
*  A warning status indicating that a write to a subfile
*  has gone past the maximum number of subfile records
*/
	public static final int
		WARNING_WRITE_SUBFILE_MAX_RECORDS_OVERFLOW =					2;

/**
*  An error status indicating no associated error description exists.
*/
	public static final int
		ERROR_MISC =							Integer.MIN_VALUE;
/**
*  An error status indicating there is no subfile record from which
*  to read
*/
	public static final int
		ERROR_READ_SUBFILE_RECORD_DOES_NOT_EXIST = ERROR_MISC + 1;
/**
*  An error status indicating there are no more modified subfile 
*  records from which to read
*/
	public static final int
		ERROR_READ_NEXT_SUBFILE_RECORD_DOES_NOT_EXIST = ERROR_MISC + 2;
/**
*  An error status indicating the subfile record already exists
*  (cannot write the same record twice)
*/
	public static final int
		ERROR_WRITE_SUBFILE_RECORD_ALREADY_EXISTS = ERROR_MISC + 3;
/**
*  An error status indicating the subfile record does not exist
*  (you must write a record before you can rewrite it)
*/
	public static final int
		ERROR_REWRITE_SUBFILE_RECORD_DOES_NOT_EXIST = ERROR_MISC + 4;

	private static final String errorDescription[] =
	{ "An error occurred (no description)."
	, "Subfile read error:  Record does not exist."
	, "Subfile read next modified error:  Record does not exist."
	, "Subfile write error:  Record already exists."
	, "Subfile rewrite error:  Record does not exist."
	};
	private static final String infoDescription[] = 
	{ "No errors or warnings exist."
	, "Subfile write warning:  Maximum subfile records reached."
	, "Subfile write warning:  Maximum subfile records overflow."
	};

/**
*  Function key (CF and CA) return value indicating no key holds that value
*/
	public static final int
		TERMINATOR_NONE =												0;
	/**
	 * Shares the value 0 with TERMINATOR_NONE, so the two cannot be told apart.
	 */
	public static final int
		TERMINATOR_OTHER =												0;
/**
*  Function key return values (TERMINATOR_FK_BEGIN to TERMINATOR_FK_END,
*  inclusive) and the special keys.
*  Indicates which function key (and terminator) was pressed
*/

	public static final int
		TERMINATOR_FK_BEGIN =											1,
		TERMINATOR_FK_END =												24,
		TERMINATOR_CLEAR =												25,
		TERMINATOR_HELP =												26,
		TERMINATOR_HOME =												27,
		TERMINATOR_PAGEUP =												28,
		TERMINATOR_PAGEDOWN =											29,
		TERMINATOR_PRINT =												30,
		TERMINATOR_MNUCNL =												31,
		TERMINATOR_ENTER =												32;

/**
*  Colors, exclusive of reverse image
*/

	public static final int
		BLACK =															0,
		BLUE =															1,
		GREEN =															2,
		CYAN =															3,
		RED =															4,
		MAGENTA =														5,
		YELLOW =														6,
/**
*  A synonym for yellow
*/
		BROWN =															YELLOW,
		WHITE =															7,

		BRIGHT_BLACK =													8,
		BRIGHT_BLUE =													9,
		BRIGHT_GREEN =													10,
		BRIGHT_CYAN =													11,
		BRIGHT_RED =													12,
		BRIGHT_MAGENTA =												13,
		BRIGHT_YELLOW =													14,
/**
*  A synonym for bright yellow
*/
		BRIGHT_BROWN =													BRIGHT_YELLOW,
		BRIGHT_WHITE =													15;


/**
*  Default foreground and background colors
*/
	public static final int
		DEFAULT_FG =													GREEN,
		DEFAULT_BG =													BLACK;

	/**
	 * Each entry holds the fields of one 0-based line, up to 27 lines. An entry is created on the
	 * first field added to that line.
	 */
	protected Vector<AS400Field>[ ] fieldsByLine = new Vector[27];
	protected Hashtable<String,AS400Field> fieldsByName = new Hashtable<String,AS400Field>();
	protected Vector<AS400Field> fields = new Vector<AS400Field>();
	protected Vector<AS400Field> fieldsByIndex = new Vector<AS400Field>();
	protected AS400Field currentField = null;
	protected boolean isOpen = false;
	protected boolean initializedWindow = false;
	protected String name = null;
	protected boolean initialized = false;

	protected boolean formIsDirty = false;
	protected int lastReadResult = 0;
	protected boolean lastWasARead = false;

	protected RecordTable table = null;
	protected Vector<SubfileRecordTable> subfileTableVector = null;

	protected String keyPressedString = "";
	protected int lastTerminatorPressed = 0;

	protected Date jobDate = null;
	protected boolean returnOnHelp = false;

	protected boolean lastRecordReadChanged = false;
	protected boolean lastRecordReadActive = false;
	protected String controlRecordToScroll = null;
	protected long lastSubfileRecordRead = -1;

	protected Object system = null;
	
	/**
	* The number of lines the screen has, e.g., 24 or 27
	*/
	protected int displayLines = 24;
	/**
	* The number of columns the screen has, e.g., 80 or 132
	*/
	protected int displayColumns = 80;
	protected int altHelpKey =						-1;
	protected int altPageUpKey =					-1;
	protected int altPageDownKey =					-1;
	protected boolean displayRightToLeft = false;
	protected String displaySizeConditionName = "*DS3";
	protected int messageLineLocation = -1;
	protected boolean invite = false;
	protected boolean alarmOnWrite = false;
	protected boolean cursorBlink = false;
	protected boolean keepLockedAfterWrite = false;

	protected int fkTerminators = 0;
	protected int caTerminators = 0;
	protected int cfTerminators = 0;
	protected boolean clearKeyIsTerminator = false;
	protected boolean helpKeyIsTerminator = false;
	protected boolean homeKeyIsTerminator = false;
	protected boolean pageUpKeyIsTerminator = false;
	protected boolean pageDownKeyIsTerminator = false;
	protected boolean printKeyIsTerminator = false;
	protected String printKeyFilename = null;
	protected int switchToMenuBarKey = -1;
	protected int menuCancelKey = -1;

	protected boolean checkedForSystem = false;

	protected int helpLastResult = 0;
	protected String helpCurrentGroupDisplayed = null;

/**
*  Abstract (overridden in child class)
*/
	protected abstract boolean device_write();
/**
*  Abstract (overridden in child class)
*/
	protected abstract int device_read(boolean retainLockStatus);
/**
*  Abstract (overridden in child class)
*/
	protected abstract boolean initializeWindow();
/**
*  Abstract (overridden in child class)
*/
	protected abstract void clearWindow();
/**
*  Abstract (overridden in child class)
*/
	protected abstract int getCursorX();
/**
*  Abstract (overridden in child class)
*/
	protected abstract int getCursorY();
/**
*  Abstract (overridden in child class)
*/
	protected abstract void unlockKeyboard();
/**
*  Abstract (overridden in child class)
*/
	protected abstract void setCursorLocation(int line, int col);
/**
*  Abstract (overridden in child class)
*/
	protected abstract void putErrorMessage(String id, String text);
/**
*  Abstract (overridden in child class)
*/
	protected abstract AS400TransactionDevice newInstance(String name);

/**
*  Creates a new AS400TransactionDevice whose name is null
*/
	public AS400TransactionDevice() {
		// The casts pick the (String, Object) constructor.
		this((String)null, (Object)null);
	}
/**
*  Creates a new AS400TransactionDevice whose name is the input string
*/
	public AS400TransactionDevice(String name) {
		this(name, (Object)null);
	}
/**
*  Creates a new AS400TransactionDevice whose name is the first input string
*  and whose associated AS400 system object is the second input object
*/
	public AS400TransactionDevice(String name, Object system) {
		this.name = name;
		this.system = system;
		table = new RecordTable();
		try {
			// A failure to set the job date is ignored, leaving it null.
			setJobDate(new Date());
		}
		catch (Exception e) {}
	}

/**
*  Sets the key to be used as the help key;  set to -1 for no alternative help key
*/
	protected void setAltHelpKey(int i) {
		altHelpKey = i;
	}
/**
*  Returns the key to be used as the help key;  -1 = no alternative help key
*/
	protected int getAltHelpKey() {
		return altHelpKey;
	}
/**
*  Sets the key to be used as the page up key;  set to -1 for no alternative page up key
*/
	protected void setAltPageUpKey(int i) {
		altPageUpKey = i;
	}
/**
*  Returns the key to be used as the page up key;  -1 = no alternative page up key
*/
	protected int getAltPageUpKey() {
		return altPageUpKey;
	}
/**
*  Sets the key to be used as the page down key;  set to -1 for no alternative page down key
*/
	protected void setAltPageDownKey(int i) {
		altPageDownKey = i;
	}
/**
*  Returns the key to be used as the page down key;  -1 = no alternative page down key
*/
	protected int getAltPageDownKey() {
		return altPageDownKey;
	}
/**
*  Sets whether to position the cursor right-to-left or left-to-right
*/
	protected void setDisplayRightToLeft(boolean b) {
		displayRightToLeft = b;
	}
/**
*  Returns whether to position the cursor right-to-left or left-to-right
*/
	protected boolean getDisplayRightToLeft() {
		return displayRightToLeft;
	}
/**
*  Sets the "display condition name" to be used with subsequent calls
*  to display records and fields, e.g., "*DS3"
*/
	protected void setDisplaySizeConditionName(String s) {
		displaySizeConditionName = s;
	}
/**
*  Returns the "display condition name" 
*  to be used with subsequent calls
*  to display records and fields, e.g., "*DS3"
*/
	protected String getDisplaySizeConditionName() {
		return displaySizeConditionName;
	}
/**
*  Sets the size of the display device to use for display calculations
*/
	protected void setDisplaySize(int lines, int columns) {
		displayLines = lines;
		displayColumns = columns;
	}
/**
*  Returns the number of lines of the display
*/
	protected int getDisplayLines() {
		return displayLines;
	}
/**
*  Returns the number of columns of the display
*/
	protected int getDisplayColumns() {
		return displayColumns;
	}
/**
*  Sets the line on which the message line will
*  appear, or -1 for no message line
*/
	protected void setMessageLineLocation(int i) {
		messageLineLocation = i;
	}
/**
*  Returns the line on which the message line will
*  appear, or -1 for no message line
*/
	protected int getMessageLineLocation() {
		return messageLineLocation;
	}
/**
*  Sets whether the workstation alarm is to be sounded in response
*  to writing a record with the alarm indicator on
*/
	protected void setAlarmOnWrite(boolean b) {
		alarmOnWrite = b;
	}
/**
*  Returns whether the workstation alarm is to be sounded in response
*  to writing a record with the alarm indicator on
*/
	protected boolean getAlarmOnWrite() {
		return alarmOnWrite;
	}
/**
*  Sets whether the cursor is to be blinking
*/
	protected void setCursorBlink(boolean b) {
		cursorBlink = b;
	}
/**
*  Returns whether the cursor is to be blinking
*/
	protected boolean getCursorBlink() {
		return cursorBlink;
	}
/**
*  Sets the CA and CF function keys that are to respond in a read operation
*  and regards them together as a single CA/CF bit set
*/
	protected void setFunctionKeyTerminators(int ca, int cf) {
		caTerminators = ca;
		cfTerminators = cf;
		fkTerminators = caTerminators | cfTerminators;
	}
/**
*  Returns the CA/CF terminator bit set indicating which function keys
*  terminate a read operation
*/
	protected int getFunctionKeyTerminators() {
		return fkTerminators;
	}
/**
*  Returns the CA terminator bit set indicating which function keys
*  terminate a read operation
*/
	protected int getCommandAttentionTerminators() {
		return caTerminators;
	}
/**
*  Returns the CF terminator bit set indicating which function keys
*  terminate a read operation
*/
	protected int getCommandFunctionTerminators() {
		return cfTerminators;
	}
/**
*  Returns whether the given function key is a CA terminator
*/
	protected boolean isCommandAttentionTerminator(int terminator) {
		return ((caTerminators & terminator) == terminator);
	}
/**
*  Returns whether the given function key is a CF terminator
*/
	protected boolean isCommandFunctionTerminator(int terminator) {
		return ((cfTerminators & terminator) == terminator);
	}
/**
*  Sets TRUE/FALSE whether the CLEAR key will terminate a read operation
*/
	protected void setEnableClearKeyAsTerminator(boolean b) {
		clearKeyIsTerminator = b;
	}
/**
*  Gets TRUE/FALSE whether the CLEAR key will terminate a read operation
*/
	protected boolean getEnableClearKeyAsTerminator() {
		return clearKeyIsTerminator;
	}
/**
*  Sets whether the help key is to be treated as a terminator
*/
	protected void setEnableHelpKeyAsTerminator(boolean b) {
		helpKeyIsTerminator = b;
	}
/**
*  Returns whether the help key is to be treated as a terminator
*/
	protected boolean getEnableHelpKeyAsTerminator() {
		return helpKeyIsTerminator;
	}
/**
*  Sets whether the home key is to be treated as a terminator
*/
	protected void setEnableHomeKeyAsTerminator(boolean b) {
		homeKeyIsTerminator = b;
	}
/**
*  Returns whether the home key is to be treated as a terminator
*/
	protected boolean getEnableHomeKeyAsTerminator() {
		return homeKeyIsTerminator;
	}
/**
*  Sets whether the page up key is to be treated as a terminator
*/
	protected void setEnablePageUpKeyAsTerminator(boolean b) {
		pageUpKeyIsTerminator = b;
	}
/**
*  Returns whether the page up key is to be treated as a terminator
*/
	protected boolean getEnablePageUpKeyAsTerminator() {
		return pageUpKeyIsTerminator;
	}
/**
*  Sets whether the page down key is to be treated as a terminator
*/
	protected void setEnablePageDownKeyAsTerminator(boolean b) {
		pageDownKeyIsTerminator = b;
	}
/**
*  Returns whether the page down key is to be treated as a terminator
*/
	protected boolean getEnablePageDownKeyAsTerminator() {
		return pageDownKeyIsTerminator;
	}
/**
*  Sets whether the print key is to be treated as a terminator
*/
	protected void setEnablePrintKeyAsTerminator(boolean b) {
		printKeyIsTerminator = b;
	}
/**
*  Returns whether the print key is to be treated as a terminator
*/
	protected boolean getEnablePrintKeyAsTerminator() {
		return printKeyIsTerminator;
	}
/**
*  Sets the name of the output print file (or null for default name)
*/
	protected void setPrintKeyFilename(String s) {
		printKeyFilename = s;
	}
/**
*  Returns the name of the output print file (or null for default name)
*/
	protected String getPrintKeyFilename() {
		return printKeyFilename;
	}
/**
*  Sets the key to be used for switch to menu bar function
*/
	protected void setSwitchToMenuBarKey(int i) {
		switchToMenuBarKey = i;
	}
/**
*  Returns the key to be used for switch to menu bar function
*/
	protected int getSwitchToMenuBarKey() {
		return switchToMenuBarKey;
	}
/**
*  Sets the key to be used for menu cancel function
*/
	protected void setMenuCancelKey(int i) {
		menuCancelKey = i;
	}
/**
*  Returns the key to be used for menu cancel function
*/
	protected int getMenuCancelKey() {
		return menuCancelKey;
	}
/**
*  Sets whether to keep the transaction device locked after the record 
*  is written
*/
	protected void setKeepLockedAfterWrite(boolean b) {
		keepLockedAfterWrite = b;
	}
/**
*  Returns whether to keep the transaction device locked after
*  the record is written
*/
	protected boolean getKeepLockedAfterWrite() {
		return keepLockedAfterWrite;
	}
/**
*  Sets the key most recently depressed
*/
	protected void setKeyPressedString(String s) {
		keyPressedString = s;
	}
	
/**
*  Reset all the file-level variables
*/
	protected void resetFileLevelVariables() {
		displayLines = 24;
		displayColumns = 80;
		altHelpKey =						-1;
		altPageUpKey =						-1;
		altPageDownKey =					-1;
		displayRightToLeft = false;
		displaySizeConditionName = "*DS3";
		messageLineLocation = -1;
		printKeyFilename = null;
	}
/**
*  Reset the record-level variables
*/
	protected void resetRecordLevelVariables() {
		invite = false;
		alarmOnWrite = false;
		cursorBlink = false;
		keepLockedAfterWrite = false;
		fkTerminators = 0;
		clearKeyIsTerminator = false;
		helpKeyIsTerminator = false;
		homeKeyIsTerminator = false;
		pageUpKeyIsTerminator = false;
		pageDownKeyIsTerminator = false;
		printKeyIsTerminator = false;
		switchToMenuBarKey = -1;
		menuCancelKey = -1;
	}
/**
*  Reset all variables at the beginning of reuse of this object
*/
	protected void resetAllVariables() {
		clearFields();
		resetFileLevelVariables();
		resetRecordLevelVariables();
	}

	protected void clearFields() {
		fieldsByIndex.removeAllElements();
		currentField = null;
		fields.removeAllElements();
		fieldsByName.clear();
		for (int i = 0; i < 27; i++) {
			Vector v = fieldsByLine[i];
			if (v != null) v.removeAllElements();
		}
	}
	protected void device_clear() {
		setLastWasARead(false);
		clearFields();
		clearWindow();
		resetRecordLevelVariables();
		setCursorLocation(0, 0);
	}

	protected boolean getLastWasARead() {
		return lastWasARead;
	}
	protected void setLastWasARead(boolean b) {
		lastWasARead = b;
	}

	protected int getNumberOfInputCapableFields() {
		if (fieldsByIndex.size() == 0) {
			initInputCapableFieldsByIndex();
		}
		return fieldsByIndex.size();
	}
	protected int getIndexOfInputCapableFieldUsingName(String name) {
		if (name == null) return -1;
		if (fieldsByIndex.size() == 0) {
			initInputCapableFieldsByIndex();
		}
		for (int i = 0; i < fieldsByIndex.size(); i++) {
			AS400Field f = fieldsByIndex.elementAt(i);
			String fieldName = f.getName();
			if (name.equalsIgnoreCase(fieldName)) {
				return i; //match
			}
		}
		return -1; //no match
	}
	protected AS400Field getInputCapableFieldUsingIndex(int index) {
		if (fieldsByIndex.size() == 0) {
			initInputCapableFieldsByIndex();
		}
		if (index < 0 || index >= fieldsByIndex.size()) {
			return null;
		}
		return fieldsByIndex.elementAt(index);
	}
	/**
	 * Lines are scanned top to bottom in column order, so the index follows reading order on the
	 * screen. The index is only built while it is empty.
	 */
	protected void initInputCapableFieldsByIndex() {
		for (int i = 0; i < 27; i++) {
			Vector v = fieldsByLine[i];
			if (null != v) {
				int n = v.size();
				for (int j = 0; j < n; j++) {
					AS400Field f = (AS400Field)v.elementAt(j);
					if (f.isUserInputCapableField()) {
						fieldsByIndex.addElement(f);
					}
				}
			}
		}
	}

	/**
	 * Line and column here are 0-based, unlike putField and the getField* wrappers, which take
	 * 1-based values.
	 */
	protected AS400Field getField(int line, int col) {
		//try recent field
		if (currentField != null && currentField.contains(col, line)) {
			return currentField;
		}
		currentField = null;
		Vector v = fieldsByLine[line];
		if (v == null) return null;
		int n = v.size();
		for (int i = 0; i < n; i++) {
			AS400Field f = (AS400Field)v.elementAt(i);
			if (f.contains(col, line)) {
				currentField = f;
				return f;
			}
			else if (f.getColumn() > col) {
				return null;
			}
		}
		return null;
	}
	
	/**
	* Adds the field to the tables, replacing any field at the same line and column
	* @return true
	*/
	protected boolean addField(AS400Field f, int line, int col)
	{
		// Adding a field invalidates the input-capable index, which is rebuilt lazily the next
		// time it is read.
		fieldsByIndex.removeAllElements();
		currentField = null;

		if (null == fieldsByLine[line])
			fieldsByLine[line] = new Vector<AS400Field>();

		// keep the fields of a line sorted by column
		Vector v = fieldsByLine[line];
		// The fields of a line stay sorted by column, and a field at an existing column replaces
		// the old one. getField depends on this order to stop early.
		int index = 0;
		int n = v.size();
		while (index < n) {
			AS400Field field = (AS400Field)v.elementAt(index);
			int column = field.getColumn();
			if (column < col) {
				index++;
			} else {
				if (column == col) {
					v.setElementAt(f, index);
				} else {
					v.insertElementAt(f, index);
				}
				break;
			}
		}
		if (index == n) {
			v.addElement(f);
		}

		fields.removeElement(f); // removes the first occurence only
		fields.addElement(f);
		// The key combines name, line and column, so two fields with the same name stay apart. For
		// "QTY" on line 4, column 10 the key is "QTY_410". A null name gives the key "null_410",
		// so the key itself is never null.
		String fieldName = f.getName() + "_" + f.getLine() + f.getColumn();
		if (fieldName != null) {
			fieldsByName.remove(fieldName);
			fieldsByName.put(fieldName, f);
		}

		currentField = f;
		return true;
	}
	
/**
*  Puts the information into our tables.
*  Line and column start with 1.
*/
	protected boolean putField(String fieldName, int line, int col, int length, String value,
		char fieldType, char usage, int numberOfDecimalPositions,
		int rounding, int assumeDPField, int sequenceNumber, boolean useColor, boolean useProtect,
		boolean codeInsteadOfKeyword, String keyword1, String keyword2, String valuePlusSpacing,
		String picture, boolean mdt, String[] validValues, String[] validValueTexts,
		int color, int protect, String errorIndicator,
		String keyword1Start, String keyword1Cont, String editWord, boolean useHex,
		String rangeMin, String rangeMax, String comparison, String validity,
		String comparisonValue, String comparisonErrorMessageID, 
		String comparisonErrorMessageFile,
		boolean messageIdField, String cfgKeyword, int cfgHighlight, 
		String cfgProgram, String cfgCode, String cfgColor, int sfl,
		String condName) {
		// Callers pass 1-based positions, and they are stored 0-based. The limits allow at most 27
		// lines by 132 columns.
		line--;
		col--;

		if (line < 0 || line >= 27 || col < 0 || col >= 132) {
			//line number out of range
			return false;
		}
		// A blank name is stored as no name.
		if (fieldName != null && fieldName.trim().length() == 0) fieldName = null;
		AS400Field f = new AS400Field(fieldName, line, col,
			length, value,
			fieldType, usage, numberOfDecimalPositions, rounding,
			assumeDPField, sequenceNumber, useColor, useProtect,
			codeInsteadOfKeyword, keyword1, keyword2,
			valuePlusSpacing, picture, mdt, validValues, validValueTexts,
			color, protect, errorIndicator,
			keyword1Start, keyword1Cont, editWord, useHex,
			rangeMin, rangeMax, comparison, validity, comparisonValue, 
			comparisonErrorMessageID, comparisonErrorMessageFile,
			messageIdField, cfgKeyword, cfgHighlight, 
			cfgProgram, cfgCode, cfgColor, sfl,
			condName);
		return addField(f, line, col);
	}
/**
	*  Overloaded for a date field; line and column start with 1.
	*/
	protected boolean putField(String fieldName, int line, int col, int length,
		Date value,
		char fieldType, char usage, int numberOfDecimalPositions,
		int rounding, String keyword1, String keyword2,
		String picture, String condName) {
		line--;
		col--;

		if (line < 0 || line >= 27 || col < 0 || col >= 132) {
			//line number out of range
			return false;
		}
		if (fieldName != null && fieldName.trim().length() == 0) fieldName = null;
		AS400Field f = new AS400Field(fieldName, line, col,
			length, value,
			fieldType, usage, numberOfDecimalPositions, rounding,
			keyword1, keyword2, picture, condName);
		return addField(f, line, col);

	}
	protected boolean putField(String fieldName, int line, int col, int length,
		Date value, boolean displayMMDDYY,
		char fieldType, char usage, int numberOfDecimalPositions,
		int rounding, String keyword1, String keyword2,
		String picture, String condName) {
		line--;
		col--;

		if (line < 0 || line >= 27 || col < 0 || col >= 132) {
			//line number out of range
			return false;
		}
		if (fieldName != null && fieldName.trim().length() == 0) fieldName = null;
		AS400Field f = new AS400Field(fieldName, line, col,
			length, value, displayMMDDYY,
			fieldType, usage, numberOfDecimalPositions, rounding,
			keyword1, keyword2, picture, condName);
		return addField(f, line, col);


	}

	protected boolean putField(String fieldName, int line, int col, int length,
		String value,
		char fieldType, char usage, int numberOfDecimalPositions,
		int rounding, String keyword1) {
		line--;
		col--;

		if (line < 0 || line >= 27 || col < 0 || col >= 132) {
			//line number out of range
			return false;
		}
		if (fieldName != null && fieldName.trim().length() == 0) fieldName = null;
		AS400Field f = new AS400Field(fieldName, line, col,
			length, value, fieldType, usage, numberOfDecimalPositions, rounding,
			keyword1);
		return addField(f, line, col);

	}
/**
*  Removes the field at the given line and column, if it is a field,
*  otherwise simply returns true.
*  @return  true  No errors occurred.
*           false  An error occurred.
*/
	protected boolean removeField(int line, int col) {
		fieldsByIndex.removeAllElements();
		line--;
		col--;
		if (line < 0 || line >= 27 || col < 0 || col >= 132) return false;
		Vector v = fieldsByLine[line];
		if (v == null) return true;
		for (int i = 0; i < v.size(); i++) {
			AS400Field f = (AS400Field)v.elementAt(i);
			int fieldCol = f.getColumn();
			// The line is sorted by column, so the search can stop once it passes col.
			if (fieldCol > col) break;
			if (fieldCol == col) {
				if (currentField != null) {
					if (currentField.getLine() == line &&
						currentField.getColumn() == col) {
						currentField = null;
					}
				}
				v.removeElementAt(i);
				String fieldName = f.getName() + "_" + f.getLine() + f.getColumn();
				if (fieldName != null) {
					fieldsByName.remove(fieldName);
				}
				fields.removeElement(f);
				break;
			}
		}
		return true;
	}

	protected boolean getFieldHasDefaultValue(int line, int col) {
		line--;
		col--;
		if (line < 0 || line >= 27 || col < 0 || col >= 132) return false;
		AS400Field f = getField(line, col);
		if (f == null) return false;
		return f.hasDefaultValue();
	}
	protected boolean getFieldChanged(int line, int col) {
		line--;
		col--;
		if (line < 0 || line >= 27 || col < 0 || col >= 132) return false;
		AS400Field f = getField(line, col);
		if (f == null) return false;
		return f.hasChanged();
	}
	protected boolean getFieldIsBlanks(int line, int col) {
		line--;
		col--;
		if (line < 0 || line >= 27 || col < 0 || col >= 132) return false;
		AS400Field f = getField(line, col);
		if (f == null) return false;
		return f.isBlankOnDisplay();
	}
	protected String getFieldName(int line, int col) {
		line--;
		col--;
		if (line < 0 || line >= 27 || col < 0 || col >= 132) return null;
		AS400Field f = getField(line, col);
		if (f == null) return null;
		return f.getName();
	}
	protected String getDefaultFieldValue(int line, int col) {
		line--;
		col--;
		if (line < 0 || line >= 27 || col < 0 || col >= 132) return null;
		AS400Field f = getField(line, col);
		if (f == null) return null;
		if (!f.hasDefaultValue()) return null;
		return f.getDefaultValue();
	}
	protected String getFieldValue(int line, int col) {
		line--;
		col--;
		if (line < 0 || line >= 27 || col < 0 || col >= 132) return null;
		AS400Field f = getField(line, col);
		if (f == null) return null;
		return f.getValue();
	}
	protected boolean isFormDirty() {
		return formIsDirty;
	}
	protected void setFormDirty(boolean b) {
		formIsDirty = b;
	}


	/**
	*  Opens the named file in upper case, then lower case, then as a
	*  class path resource in upper and lower case; null if none is found
	*/
	protected BufferedReader getBufferedReader(String fileName)
	{
		if (null == fileName)
		{
			return null;
		}
		fileName = fileName.trim();

		try {
			return new BufferedReader(
				new InputStreamReader(
				new FileInputStream(fileName.toUpperCase())));
		}
		catch (Exception e) {
		}

		try {
			return new BufferedReader(
				new InputStreamReader(
				new FileInputStream(fileName.toLowerCase())));
		}
		catch (Exception e) {
		}

		try {
			InputStream is = this.getClass().getClassLoader().getResourceAsStream(fileName.toUpperCase());
			return new BufferedReader(new InputStreamReader(is));
		}
		catch (Exception e) {
		}
		try {
			InputStream is = this.getClass().getClassLoader().getResourceAsStream(fileName.toLowerCase());
			return new BufferedReader(new InputStreamReader(is));
		}
		catch (Exception e2) {
		}

		return null;
	}

	/**
	*  Replaces &1, &2, ... in the message with the blank-separated words
	*  of the substitution text; leftover substitution text is appended
	*/
	protected String doSubstitution(String msg, String subst)
	{
		if (subst == null) {
			return msg;
		}
		subst = subst.trim();


		StringBuffer newmsg = new StringBuffer();
		int count = 1;
		int index = 0;
		int tempindex;
		for (;;)
		{
			tempindex = index;
			index = msg.indexOf("&"+count, tempindex);
			if (index < 0)
			{
				break;
			}
			count ++;

			String temp = msg.substring(tempindex, index);
			String value = null;

			// Each marker takes one blank-separated word. When the words run out, later markers
			// are replaced with the empty string. A substitution text that starts with a blank
			// cannot happen here because it was trimmed above.
			int space = subst.indexOf(' ');
			if (space > 0) {
				value = subst.substring(0, space);
				if (space + 1 < subst.length()) {
					subst = subst.substring(space + 1).trim();
				} else {
					subst = "";
				}
			} else {
				value = subst;
				subst = "";
			}
			newmsg.append(temp);
			if (value != null) {
				newmsg.append(value);
			}
			// Skips the two characters of "&n". For markers &10 and above the second digit is left
			// in place, and the next search looks for "&" followed by the next count.
			index = index + 2;
		}

		if (subst != null && subst.trim().length() > 0)
		{
			if (count > 1)
			{
				newmsg.append(" "+subst);
			} else
			{
				newmsg.append(subst);
			}
		}

		// tempindex holds the start of the last search, which is the text after the last
		// substituted marker. This tail is appended after any leftover substitution words, so
		// leftover words go before the message's final text, not at its very end.
		newmsg.append(msg.substring(tempindex));
		return newmsg.toString();
	}


	protected String getMessageText(String messageID, String messageFile, String subst)
	{
		//custom IDs return the message file argument as the text
		if ("CUSID".equals(messageID))
		{
			return messageFile;
		}

		if (subst != null)
		{
			subst = subst.trim();
		}

		if (messageFile == null) {
			messageFile = "QCPFMSG";
		}

		//build the IFS path of the message file
		String messageFileFile = messageFile.toUpperCase();
		// Names without a library are looked up through the library list, and a "LIB/FILE" name
		// becomes "/LIB.LIB/FILE.MSGF".
		if ("QCPFMSG".equalsIgnoreCase(messageFileFile))
		{
			messageFileFile = "/QSYS.LIB/QCPFMSG.MSGF";
		} else
		{
			if (!messageFileFile.endsWith(".MSGF")) {
				messageFileFile = messageFileFile + ".MSGF";
			}
			int x = messageFileFile.indexOf('/');
			if (x < 0) {
				messageFileFile = "/QSYS.LIB/%LIBL%.LIB/" + messageFileFile;
			}
			else {
				String fileLibrary = messageFileFile.substring(0, x).trim();
				if (!fileLibrary.endsWith(".LIB")) {
					messageFileFile = "/" + fileLibrary + ".LIB"
						+ messageFileFile.substring(x);
				}
			}
		}

		try
		{
			// The connection attempt is made at most once per device. If it fails, or the host is
			// not OS/400, message text comes only from the text file fallback.
			if (!checkedForSystem && system == null)
			{
				checkedForSystem = true;

				//connect to the local system only when running on OS/400
				try {
					boolean noAS400 = false;
					String osName = System.getProperty("os.name").toUpperCase().trim();
					if (osName.indexOf("OS/400") >= 0
						|| osName.indexOf("OS400") >= 0
						|| osName.indexOf("ISERIES") >= 0)
					{
						try {
							// Setting the DDS_NO_AS400 system property to any value skips the
							// connection even on OS/400.
							noAS400 = System.getProperty("DDS_NO_AS400") != null;
						}
						catch (Exception e) {}
						if (!noAS400) {
							AS400 as400 = new AS400("localhost", "*CURRENT", "*CURRENT");
							// Connects service 7 of the AS400 class before the message file lookup
							// below.
							as400.connectService(7);
							system = as400;
						}
					}
				} catch (Throwable e) {
					system = null;
				}
			}
			if (system != null)
			{
				MessageFile msgf = new MessageFile((AS400)system);
				msgf.setPath(messageFileFile);

				AS400Message msg;
				if (subst != null) {
					msg = msgf.getMessage(messageID, subst);
				}
				else {
					msg = msgf.getMessage(messageID);
				}
				if (msg != null) {
					return msg.getText();
				}
			}
		} catch (Throwable t) {}

		//fall back to a text file of ID=text lines; turn path into a file name
		int sx = messageFile.indexOf("/");
		if (sx >= 0) {
			try
			{
				// Only the first slash is replaced, so "LIB/FILE" is looked up as the file
				// "LIB_FILE", and QSYS/QCPFMSG maps back to QCPFMSG.
				messageFile = messageFile.substring(0, sx)
					+ "_" + messageFile.substring(sx + 1);
			} catch (Exception e) {}
			if ("QSYS_QCPFMSG".equalsIgnoreCase(messageFile)) {
				messageFile = "QCPFMSG";
			}
		}

		BufferedReader breader = getBufferedReader(messageFile);
		// Returned when no text is found, so the missing message is still shown.
		String backup = "<MSG: FILE="+messageFile+" ID="+messageID+" SUBST="+subst+">";
		if (breader == null)
		{
			return backup;
		}
		while (true)
		{
			String str;
			try {
				str = breader.readLine();
			}
			catch (Exception e) { break; }
			if (str == null)
			{
				//we fell off the end without finding a message
				break;
			}
			int index = str.indexOf('=');
			// Lines without '=', with another ID, or with nothing after '=' are skipped. The first
			// matching line wins.
			if (index < 0
				|| !str.substring(0, index).trim().equalsIgnoreCase(messageID)
				|| index + 1 >= str.length()) {
				continue;
			}
			String text = str.substring(index + 1).trim();
			if (subst != null)
			{
				text = doSubstitution(text, subst);
			}
			try {
				breader.close();
			}
			catch (Exception e) {}
			return text;
		}
		try {
			breader.close();
		}
		catch (Exception e) {}
		return backup;
	}

	protected void putErrorMessage(String messageID, String messageFile, String subst)
	{
		putErrorMessage(messageID, getMessageText(messageID, messageFile, subst));
	}
	protected void clearActiveRecordTable()
	{
		table.clear();
	}

	protected void initialize(DDSFile file)
	{
		DisplayFileObject obj = file.getDisplayFileObject();
		int temp = obj.getAltHelp();
		if (temp > 0) {
			setAltHelpKey(temp);
		}
		temp = obj.getAltPageDown();
		if (temp > 0) {
			setAltPageDownKey(temp);
		}
		temp = obj.getAltPageUp();
		if (temp > 0) {
			setAltPageUpKey(temp);
		}
		setDisplayRightToLeft(obj.getDisplayRightToLeft());

		DisplaySize dsize = obj.getDisplaySizeAttributes();
		if (dsize == null)
		{
			setDisplaySizeConditionName(null);
		} else {
			setDisplaySizeConditionName(dsize.getPrimaryConditionName());
			if (dsize.isPrimaryDisplaySize24x80()) {
				setDisplaySize(24, 80);
			} else
			{
				setDisplaySize(27, 132);
			}
		}

		setMessageLineLocation(obj.getMessageLineLocation());

		initialized = true;
	}

	protected Vector<String[]> getListOfCurrentHelpRecords()
	{
		return table.getListOfCurrentHelpRecords();
	}

/**
*  Returns whether the given function key value indicates a terminating key
*  for a read command
*/
	protected boolean isFunctionKeyTerminator(int keyCode)
	{
		// Bit n-1 of the CA/CF set stands for function key n, so F3 tests mask 4. A keyCode of 0
		// or below, or above 32, gives a shift count that Java wraps modulo 32 instead of an empty
		// mask, and with bit 31 set the result is negative and fails the > 0 test.
		if ( (fkTerminators & (1 << (keyCode - 1))) > 0) {
			return true;
		}
		if (keyCode == altHelpKey && helpKeyIsTerminator
			|| keyCode == altPageUpKey && pageUpKeyIsTerminator
			|| keyCode == altPageDownKey && pageDownKeyIsTerminator)
		{
			return true;
		}
		return false;
	}

/**
*  Returns the job date
*/
	public Date getJobDate()
	{
		return jobDate;
	}
/**
*  Sets the job date
*/
	public void setJobDate(Date date)
	{
		jobDate = date;
	}

	public static void setDecimalSeparator(char decimalSeparator)
	{
		AS400Field.setDecimalSeparator(decimalSeparator);
	}

	public static char getDecimalSeparator()
	{
		return AS400Field.getDecimalSeparator();
	}

	public static void setGroupingSeparator(char groupingSeparator)
	{
		AS400Field.setGroupingSeparator(groupingSeparator);
	}

	public static char getGroupingSeparator()
	{
		return AS400Field.getGroupingSeparator();
	}

	public static void setZeroCharacter(char zero)
	{
		AS400Field.setZeroCharacter(zero);
	}

	public static char getZeroCharacter()
	{
		return AS400Field.getZeroCharacter();
	}

	public static void setCurrencySymbol(char symbol)
	{
		AS400Field.setCurrencySymbol(symbol);
	}

	public static char getCurrencySymbol()
	{
		return AS400Field.getCurrencySymbol();
	}

	public static char getDateSeparatorChar()
	{
		return AS400Field.getDateSeparatorChar();
	}


/**
*  Returns the name of this device (no name if null)
*/
	public String getName() {
		return name;
	}

/**
*  Returns the Key Pressed String, which is initially ""
*/
	public String getKeyPressedString() {
		return keyPressedString;
	}

/**
*  Returns the last terminator key returned, which is initially 0 (TERMINATOR_NONE)
*/
	public int getLastTerminatorPressed() {
		return lastTerminatorPressed;
	}

/**
*  Sets whether to allow keyboard input without having to press Enter
*/
	public void setInvite(boolean b) {
		invite = b;
	}

/**
*  Returns whether to allow keyboard input without having to press Enter
*/
	public boolean getInvite() {
		return invite;
	}

/**
*  Returns whether to terminate the READ operation when a HELP key is pressed
*/
	public boolean getReturnOnHelp() {
		return returnOnHelp;
	}

/**
*  Sets whether to terminate the READ operation when a HELP key is pressed
*/
	public void setReturnOnHelp(boolean b) {returnOnHelp = b;}


	/**
	*  Reinitializes the window and writes the screen again.
	*/
	public void reset() {
		// This is a forced write, so the screen is redrawn even when nothing has changed.
		initializeWindow();
		write(true);
	}

	/**
	*  Open the device for reading in the future. TRUE if no errors occur,
	*  FALSE otherwise.
	*/
	public boolean open() {
		if (!initializedWindow) {
			if (!initializeWindow()) {
				return false;
			} else
			{
				initializedWindow = true;
			}
		}
		isOpen = true;
		return true;
	}

/**
*  Close the device after reading. TRUE if no errors occur,
*  FALSE otherwise.
*/
	public boolean close()
	{
		if (!isOpen) {
			//already closed
			return true;
		}
		// Subfile tables are deleted before the variables are reset, and the window is set up
		// again on the next open.
		deleteAllSubfileTablesAndRecords();
		resetAllVariables();
		initializedWindow = false;
		isOpen = false;
		return true;
	}


	public DisplayRecordObject getActiveRecord(String recordName) {
		return table.getActiveRecordDisplayRecordObject(recordName);
	}


	public String getNameOfLastRecordWritten() {
		return table.getNameOfLastRecordWritten();
	}

	protected String findSubfileControlRecordToScroll()
	{
		DisplayRecordObject activeRecord = getRecordAtCursor();
		if (activeRecord != null) {
			String temp = activeRecord.getSubfileControlRecord();
			if (temp != null) { 
				return activeRecord.getName(); //control record
			}
		}
		return table.findSubfileControlRecordToScroll();
	}
	protected void setControlRecordToScroll(String s)
	{
		controlRecordToScroll = s;
	}
	protected String getControlRecordToScroll() {
		return controlRecordToScroll;
	}
	protected String getRecordAtCursorName() {
		AS400Field field = getField(getCursorY(), getCursorX());
		if (field == null) {
			return null;
		}
		return field.getRecordName();
	}
	protected DisplayRecordObject getRecordAtCursor() {
		return getActiveRecord(getRecordAtCursorName());
	}

	public int readRecord(DDSFile file, String recordName, boolean[] indicatorsOn, byte[] buf, int bufRecordOffset, int bufRecordLength)
	{
		int cursorRelativeRecordNumber = -1;
		String returnCursorToFieldName = null;

		setControlRecordToScroll(null);

		write(); //we must first write all of the records
		ActiveRecord activeRecord = table.getActiveRecord(recordName);
		if (activeRecord == null) {
			return Integer.MIN_VALUE; //error
		}
		boolean retainLockStatus = activeRecord.getRetainLockStatus();
		int result;
		// After a read, readRecord calls without a write in between reuse the saved terminator
		// instead of waiting for the device again. Any dirty write resets this flag through
		// write().
		if (!getLastWasARead()) {
			while (true)
			{
				result = device_read(retainLockStatus);
				// Help is handled here only when the record neither returns on help nor has a help
				// indicator. The key that ends the help is returned as the result only if it is a
				// function key from 1 to 24 enabled as a terminator and the record allows help
				// command keys; otherwise the read reprompts.
				if (result == TERMINATOR_HELP && !activeRecord.getReturnOnHelp()
					&& activeRecord.getHelpKeyIndicator() < 0)
				{
					result = performHelpFunction(file);
					if (result < 1 || result > 24
						|| !activeRecord.getHelpCommandKey()
						|| !isFunctionKeyTerminator(result))
					{
						continue; //reprompt
					}
				}
				else
				{
					boolean pageUp = (result == TERMINATOR_PAGEUP
						&& !pageUpKeyIsTerminator);
					boolean pageDown = (result == TERMINATOR_PAGEDOWN
						&& !pageDownKeyIsTerminator);
					// Page keys that are not terminators scroll the subfile and reprompt. They do
					// so only when the visible subfile records could be read back without error.
					if (pageUp || pageDown)
					{
						String recName = getControlRecordToScroll();
						DisplayRecordObject recObj = null;
						if (null != recName) {
							recObj = getActiveRecord(recName);
						}
						if (recObj != null) {
							SubfileRecordTable subfile =
								getSubfileRecordTable(recObj.getSubfileControlRecord());
							if (subfile != null && subfile.readVisibleSubfileRecords() == 0) {
								if (pageUp) {
									subfile.pageUpAndDisplay(-1);
									continue;
								}
								subfile.pageDownAndDisplay(-1);
								continue;
							}
						}
					}
				}
				break;
			}
			
			String subfileControlRecordName = activeRecord.getDisplayRecordObject().getSubfileControlRecord();
			if (null != subfileControlRecordName) {
				SubfileRecordTable subfile =
					getSubfileRecordTable(subfileControlRecordName);
				if (subfile != null) {
					subfile.readVisibleSubfileRecords();
					returnCursorToFieldName = activeRecord.getDisplayRecordObject().getSubfileReturnCursorRelativeRecordNumber();
					if (null != returnCursorToFieldName) {
						//accommodate field name pass-by-reference
						if (returnCursorToFieldName.length() > 1
							&& returnCursorToFieldName.charAt(0) == '&')
						{
							returnCursorToFieldName =
								returnCursorToFieldName.substring(1);
							cursorRelativeRecordNumber =
								subfile.getRecordNumberOfCursor();
						} else {
							returnCursorToFieldName = null;
						}
					}
				}
			}
			lastReadResult = result;
			setLastWasARead(true);
		} else {
			result = lastReadResult;
		}
		lastTerminatorPressed =
			activeRecord.read(result, this, indicatorsOn,
				buf, bufRecordOffset, bufRecordLength);

		// Record numbers start at 1, so 0 from getRecordNumberOfCursor means the cursor is not on
		// a subfile record.
		if (cursorRelativeRecordNumber > 0 && returnCursorToFieldName != null)
		{
			activeRecord.setSubfileRelativeRecordNumberInField(
				returnCursorToFieldName, cursorRelativeRecordNumber);
		}
		setLastRecordReadChanged(activeRecord.getRecordChanged());
		setLastRecordReadActive(true);
		return 0;
	}


/**
*  Store up the important data about the record to be written:
*  1)  The actual fields to write and their line, col numbers, along with attributes
*  2)  The function keys associated with indicators and the output record and relevant fields
*/
	public int writeRecord(DDSFile file, DisplayRecordObject recordFormat, boolean[] indicatorsOn, int currentLineNumber, byte[] buf, int bufRecordOffset, int bufRecordLength)
	{
		if (!initialized)
		{
			initialize(file);
		}
		//set display size
		String s = getDisplaySizeConditionName();
		ConditionedProperty[] dsProperty = recordFormat.getDisplayMode(indicatorsOn, s);
		if (dsProperty != null)
		{
			String str = (String)dsProperty[0].getFirstProperty();
			if (str != null && !str.equalsIgnoreCase(s))
			{
				s = str;
				setDisplaySizeConditionName(s);
				// A change of display size invalidates every record on screen.
				table.clear(); //a new display size
			}
		}


		String subfileControlRecord = recordFormat.getSubfileControlRecord();
		if (null != subfileControlRecord)
		{
			boolean b = false;
			SubfileRecordTable subfileTable = getSubfileRecordTable(subfileControlRecord, recordFormat);
			if (null == subfileTable)
			{
				return Integer.MIN_VALUE;
			}
			// Initialize, delete and clear are exclusive, checked in that order.
			if (null != recordFormat.getSubfileInitialize(indicatorsOn, s))
			{
				int flag = subfileTable.initializeSubfile(file, recordFormat.getSubfileRecordsNotActive());
				// Reaching the maximum number of records while initializing is a normal end. Any
				// other nonzero status is returned to the caller.
				if (flag != ERROR_OK && flag != WARNING_WRITE_SUBFILE_MAX_RECORDS_REACHED) {
					return flag; //an error occurred on a subfile record
				}
				b = true;
			}
			else if (null != recordFormat.getSubfileDelete(indicatorsOn, s))
			{
				subfileTable.deleteSubfile();
			}
			else if (null != recordFormat.getSubfileClear(indicatorsOn, s))
			{
				subfileTable.clearSubfile();
			}
			else
			{
				b = true;
			}

			int flag = 0;
			boolean globalSFLDSPCTL = null != recordFormat.getSubfileDisplayControl(indicatorsOn, s);
			// The subfile records are shown only when the subfile was initialized or left as it
			// is. A delete or clear in this same write does not show them.
			boolean globalSFLDSP = b && null != recordFormat.getSubfileDisplay(indicatorsOn, s);

			if (globalSFLDSP || globalSFLDSPCTL)
			{
				int sflline = recordFormat.getStartingLineNumber();
				// A starting line of -2 means the record starts on the caller's current line, with
				// values of 0 or less raised to line 1.
				if (sflline == -2)	 //SFLLIN
				{
					sflline = currentLineNumber;
					if (sflline <= 0) {
						sflline = 1;
					}
				}

				int lines[] =
					recordFormat.getLinesOccupied(indicatorsOn, s, getDisplayColumns());
				int linesOccupied = 0;
				if (null != lines)
				{
					if (0 >= sflline) {
						sflline = lines[0];
					}
					// lines holds the first and last occupied lines, inclusive, so lines 5 to 7
					// give 3.
					linesOccupied = lines[1] - lines[0] + 1;
				}
				int oldLinesOccupied = subfileTable.getLinesOccupied();
				// The area is never made smaller than what the subfile already occupies, so old
				// subfile lines fall inside the region that the control record write clears or
				// overlaps.
				if (oldLinesOccupied > linesOccupied) {
					linesOccupied = oldLinesOccupied;
				}

				if (0 == linesOccupied) {
					sflline = 0;
				}
				if (sflline < 0) {
					sflline = 0;
				}

				if (globalSFLDSPCTL)
				{
					flag = table.writeRecord(recordFormat, indicatorsOn, s, sflline, linesOccupied, buf, bufRecordOffset, bufRecordLength);
				}

				//gather info:  subfile record offset, cursor and top flags
				if (globalSFLDSP)
				{
					int offset = 1;
					boolean subfileRecordNumberIsCursor = false;
					boolean subfileRecordNumberIsTop = false;
					DisplayFieldObject fields[] = recordFormat.getFields();
					if (fields != null)
					{
						for (int i = 0; i < fields.length; i ++)
						{
							DisplayFieldObject field = fields[i];
							if (field.getIsSubfileRecordNumberField())
							{
								subfileRecordNumberIsCursor = field.getSubfileRecordNumberIsCursor();
								subfileRecordNumberIsTop = field.getSubfileRecordNumberIsTop();
								offset = field.getIntegerFieldValue(buf, bufRecordOffset, bufRecordLength);
								break;
							}
						}
					}
					subfileTable.displaySubfile(offset, subfileRecordNumberIsCursor, subfileRecordNumberIsTop);
				}
			}
			return flag;
		}

		int sflline = recordFormat.getStartingLineNumber();
		// Same line rules as the subfile branch, without keeping the old subfile area.
		if (sflline == -2) { //SFLLIN
			sflline = currentLineNumber;
			if (sflline <= 0) {
				sflline = 1;
			}
		}

		int lines[] =
			recordFormat.getLinesOccupied(indicatorsOn, s, getDisplayColumns());
		int linesOccupied = 0;
		if (null != lines)
		{
			if (0 >= sflline) {
				sflline = lines[0];
			}
			linesOccupied = lines[1] - lines[0] + 1;
		}
		if (0 == linesOccupied) {
			sflline = 0;
		}
		if (sflline < 0) { //out of range
			sflline = 0;
		}
		return table.writeRecord(recordFormat, indicatorsOn, s, sflline, linesOccupied, buf, bufRecordOffset, bufRecordLength);
	}

	private SubfileRecordTable getSubfileRecordTable(String subfileControlRecordName)
	{
		return getSubfileRecordTable(subfileControlRecordName, null, false);
	}
	private SubfileRecordTable getSubfileRecordTable(String subfileControlRecordName, DisplayRecordObject controlRecordObject)
	{
		return getSubfileRecordTable(subfileControlRecordName, controlRecordObject, true);
	}
	private SubfileRecordTable getSubfileRecordTable(String subfileControlRecordName,
													DisplayRecordObject controlRecordObject,
													boolean recordSubfileTable)
	{
		if (null == subfileControlRecordName)
		{
			return null;
		}
		if (subfileTableVector == null) {
			if (recordSubfileTable) {
				subfileTableVector = new Vector<SubfileRecordTable>();
			} else {
				return null;
			}
		}
		for (int i = 0; i < subfileTableVector.size(); i++) {
			SubfileRecordTable val = subfileTableVector.elementAt(i);
			// Subfile tables are matched by name without regard to case.
			if (subfileControlRecordName.equalsIgnoreCase(val.getName())) {
				return val;
			}
		}
		// Lookups that do not record a table never create one, so they return null until
		// writeSubfileRecord or a control record write adds the table.
		if (!recordSubfileTable) {
			return null;
		}
		//create a table for this subfile
		SubfileRecordTable val = new SubfileRecordTable(subfileControlRecordName, controlRecordObject);
		subfileTableVector.addElement(val);
		return val;
	}
/**
*  Remove the given subfile record table from the list of subfile record tables,
*  but don't actually delete the contents of it (null operation if none found).
*/
	private void removeSubfileRecordTable(String subfileControlRecordName)
	{
		if (null == subfileControlRecordName ||
			subfileTableVector == null)
		{
			return;
		}
		for (int i = 0; i < subfileTableVector.size(); i++) {
			SubfileRecordTable val = subfileTableVector.elementAt(i);
			if (subfileControlRecordName.equalsIgnoreCase(val.getName())) {
				subfileTableVector.removeElementAt(i);
				return;
			}
		}
	}
	private void deleteAllSubfileTablesAndRecords()
	{
		if (subfileTableVector == null) {
			return;
		}
		while (subfileTableVector.size() > 0) {
			SubfileRecordTable val = subfileTableVector.elementAt(0);
			val.deleteSubfile(false);
			subfileTableVector.removeElementAt(0);
		}
	}

	public boolean isRecordSubfileAndPageable(String recordName)
	{
		SubfileRecordTable subfileTable = getSubfileRecordTable(recordName);
		if (subfileTable == null) {
			return false;
		}
		return subfileTable.getPageable();
	}

	public boolean getLastRecordReadChanged() {
		return lastRecordReadChanged;
	}
	public void setLastRecordReadChanged(boolean b) {
		lastRecordReadChanged = b;
	}
	public boolean getLastRecordReadActive() {
		return lastRecordReadActive;
	}
	public void setLastRecordReadActive(boolean b) {
		lastRecordReadActive = b;
	}

	public int readNextModifiedSubfileRecord(DDSFile file, String recordName, boolean[] indicatorsOn, long recordNumber, byte[] buf, int bufRecordOffset, int bufRecordLength)
	{
		SubfileRecordTable subfileTable = getSubfileRecordTable(recordName);
		if (subfileTable == null) {
			return Integer.MIN_VALUE;
		}
		long result = subfileTable.readNextModifiedSubfileRecord(indicatorsOn, recordNumber, buf, bufRecordOffset, bufRecordLength);
		if (result < 0) {
			return (int)result;
		}
		setLastSubfileRecordRead(result);
		return 0;
	}

	public long getLastSubfileRecordRead() {
		return lastSubfileRecordRead;
	}
	public void setLastSubfileRecordRead(long recordNumber) {
		lastSubfileRecordRead = recordNumber;
	}

	public int readSubfileRecord(DDSFile file, String recordName, boolean[] indicatorsOn, long recordNumber, byte[] buf, int bufRecordOffset, int bufRecordLength, boolean nextModified)
	{
		if (nextModified) {
			return readNextModifiedSubfileRecord(file, recordName, indicatorsOn, recordNumber, buf, bufRecordOffset, bufRecordLength);
		}
		SubfileRecordTable subfileTable = getSubfileRecordTable(recordName);
		if (subfileTable == null) {
			return Integer.MIN_VALUE;
		}
		int result = subfileTable.readSubfileRecord(indicatorsOn, recordNumber, buf, bufRecordOffset, bufRecordLength);
		if (result == 0) {
			setLastSubfileRecordRead(recordNumber);
		}
		return result;
	}

	public int writeSubfileRecord(DDSFile file, DisplayRecordObject subfileRecordObject, DisplayRecordObject controlRecordObject, boolean[] indicatorsOn, long recordNumber, byte[] buf, int bufRecordOffset, int bufRecordLength)
	{
		return writeSubfileRecord(file, subfileRecordObject, controlRecordObject, indicatorsOn, recordNumber, buf, bufRecordOffset, bufRecordLength, false);
	}

	public int writeSubfileRecord(DDSFile file, DisplayRecordObject subfileRecordObject, DisplayRecordObject controlRecordObject, boolean[] indicatorsOn, long recordNumber, byte[] buf, int bufRecordOffset, int bufRecordLength, boolean subfileRecordsNotActive)
	{
		if (!subfileRecordObject.getSubfileRecord()) {
			return Integer.MIN_VALUE;
		}
		if (!initialized) {
			initialize(file);
		}
		SubfileRecordTable subfileTable = getSubfileRecordTable(subfileRecordObject.getName(), controlRecordObject);
		if (subfileTable == null) {
			return Integer.MIN_VALUE;
		}
		return subfileTable.writeSubfileRecord(subfileRecordObject, indicatorsOn, recordNumber, buf, bufRecordOffset, bufRecordLength, subfileRecordsNotActive);
	}

	public int rewriteSubfileRecord(DDSFile file, DisplayRecordObject subfileRecordObject, boolean[] indicatorsOn, long recordNumber, byte[] buf, int bufRecordOffset, int bufRecordLength)
	{
		if (!subfileRecordObject.getSubfileRecord()) {
			return Integer.MIN_VALUE;
		}
		SubfileRecordTable subfileTable = getSubfileRecordTable(subfileRecordObject.getName());
		if (subfileTable == null) {
			return Integer.MIN_VALUE;
		}
		return subfileTable.rewriteSubfileRecord(subfileRecordObject, indicatorsOn, recordNumber, buf, bufRecordOffset, bufRecordLength);
	}

	public boolean write()
	{
		return write(false);
	}

/**
*  Writes the screen if the record table is dirty, or always if forced
*/
	public boolean write(boolean force)
	{
		// A dirty write clears the flags before drawing, so the next readRecord waits for new
		// input from the device.
		if (!table.isDirty()) {
			if (!force) {
				return true;
			}
		} else {
			table.setDirty(false);
			setLastWasARead(false);
		}
		return device_write();
	}

	class SubfileRecordTable
	{
		private String
			name = null;
		private boolean
			isDirty = false;
		private Vector<ActiveRecord>
			records = null;
		private DisplayRecordObject
			controlRecordObject = null;

		private int
			subfilePage = -1, //records per page
			subfileSize = -1;
		private int
			currentStartLine = -1;
		private int
			currentVisibleTopRecord = -1; //first visible record index

		public SubfileRecordTable(String name, DisplayRecordObject controlRecordObject)
		{
			this.name = name;
			this.controlRecordObject = controlRecordObject;
			this.subfilePage = controlRecordObject.getSubfilePage();
			this.subfileSize = controlRecordObject.getSubfileSize();
			if (subfileSize == -1) {
				String fldname = controlRecordObject.getSubfileSizeField();
				if (fldname != null && fldname.length() > 1 && fldname.charAt(0) == '&') {
					fldname = fldname.substring(1);
				}
			}
			// The size must exceed the page for paging to work. A size smaller than the page
			// becomes page + 1, which makes the subfile pageable. A size equal to the page is left
			// as it is, which leaves a single page that is not pageable.
			if (this.subfileSize < this.subfilePage) {
				this.subfileSize = subfilePage + 1;
			}
		}

		private void setDirty(boolean b) {
			isDirty = b;
		}
		private boolean isDirty() {
			return isDirty;
		}
		public String getName() {
			return name;
		}
		public boolean isPageable() {
			return  (subfilePage < subfileSize);
		}
		public boolean getPageable() {
			return isPageable();
		}
		public int getLinesOccupied() {
			int linesOccupied = 0;
			if (records != null && records.size() > 0)
			{
				int columns = AS400TransactionDevice.this.getDisplayColumns();
				// A single-page subfile totals each record's own height. A pageable one assumes
				// every record is as tall as the first, multiplied by records per page.
				if (subfilePage == subfileSize ) {
					for (int sflIndex = 0; sflIndex < records.size(); sflIndex++) {
						linesOccupied += records.elementAt(sflIndex).getSubfileLinesOccupied(columns);
					}
				} else {
					ActiveRecord record = records.elementAt(0);
					linesOccupied = record.getSubfileLinesOccupied(columns) *
						subfilePage;
				}
			}
			return linesOccupied;
		}
		public void deleteSubfile()
		{
			deleteSubfile(true);
		}
		public void deleteSubfile(boolean removeSubfileFromInternalTables)
		{
			clearSubfile();
			if (removeSubfileFromInternalTables) {
				removeSubfileRecordTable(name);
			}
		}
		public void clearSubfile()
		{
			if (records != null)
			{
				records.removeAllElements();
				records = null;
			}
		}
		public int initializeSubfile(DDSFile file, boolean subfileRecordsNotActive)
		{
			if (name == null || file == null) {
				return Integer.MIN_VALUE;
			}
			DisplayRecordObject subfileObject =
				file.allocateDisplayRecordObject(name);
			clearSubfile();
			int error = 0;
			for (int i = 1; i <= subfileSize; ++i) {
				// Writes every slot from 1 to the subfile size with no indicators and no buffer,
				// so each record exists before the program fills it. The loop stops early on an
				// error other than the max-records warning.
				error = AS400TransactionDevice.this.writeSubfileRecord(file, subfileObject, controlRecordObject, new boolean[100], i, null, 0, 0, subfileRecordsNotActive);
				if (error != 0 && error != WARNING_WRITE_SUBFILE_MAX_RECORDS_REACHED) {
					break;
				}
			}
			file.deallocateDisplayRecordObject(subfileObject);
			return error;
		}
		private int getCurrentVisibleTopRecord() {
			return currentVisibleTopRecord;
		}
		private void setCurrentVisibleTopRecord(int val) {
			currentVisibleTopRecord = val;
		}
		private int getCurrentStartLine() {
			return currentStartLine;
		}
		private void setCurrentStartLine(int val) {
			currentStartLine = val;
		}
		public int getRecordNumberOfCursor() {
			//knows where on the page the cursor resides
			int line = AS400TransactionDevice.this.getCursorY() + 1;
			if (records != null && records.size() > 0)
			{
				if (subfilePage == subfileSize)
				{
					for (int i = 0; i < records.size(); i++) {
						ActiveRecord record = records.elementAt(i);
						if (record != null && record.getSubfileActive()) {
							if (line >= record.getStartLine() && line <= record.getEndLine()) {
								return i + 1;
							}
						}
					}
				} else {
					int topRecord = getCurrentVisibleTopRecord();
					if (topRecord < 0) return 0; //error
					if (records == null) {
						return 0;
					}
					int size = records.size();
					int page = subfilePage;
					// Shortens the last page. With top index 8, a page of 5 and 10 records, the
					// page becomes 10 - 8 = 2.
					if (topRecord + page - 1 >= size)
						page = size - 1 - topRecord + 1; //from last record back to top record, inclusive

					for (int i = 0; i < page; i++) {
						ActiveRecord record = records.elementAt(topRecord++);
						if (record != null && record.getSubfileActive()) {
							if (line >= record.getStartLine() && line <= record.getEndLine()) {
								//cursor is physically located on this record on the page
								return topRecord;
							}
						}
					}
				}
			}
			return 0;
		}
		public boolean pageUpAndDisplay(int page)
		{
			return pageAndDisplay(true, page);
		}
		public boolean pageDownAndDisplay(int page)
		{
			return pageAndDisplay(false, page);
		}
		protected boolean pageAndDisplay(boolean pageUp, int nRecords)
		{
			if (records == null)
			{
				return false;
			}
			if (!isPageable())
			{
				return false;
			}
			if (nRecords < 0) {
				nRecords = subfilePage;
			}
			int newTopRecord = getCurrentVisibleTopRecord();
			if (pageUp)
			{
				// An index already at 0 means no earlier page exists. A page down that would start
				// past the last record is refused and leaves the display unchanged.
				if (newTopRecord == 0) {
					return false;
				}
				newTopRecord -= nRecords;
				if (newTopRecord < 0) {
					newTopRecord = 0;
				}
			} else {
				newTopRecord += nRecords;
				if (newTopRecord >= records.size()) {
					return false;
				}
			}

			clearSubfileDisplay();
			// The index is 0-based and displaySubfile expects a 1-based record number.
			boolean val = displaySubfile(newTopRecord + 1); //first record number parameter
			AS400TransactionDevice.this.write(true);
			return val;
		}
		protected void clearSubfileDisplay()
		{
			int topRecord = getCurrentVisibleTopRecord();
			if (topRecord < 0) return;
			if (records == null) {
				return;
			}
			int size = records.size();

			int page = subfilePage;
			if (topRecord + page - 1 >= size)
				page = size - 1 - topRecord + 1; //from last record back to top record, inclusive

			for (int i = 0; i < page; i++) {
				ActiveRecord record =
					records.elementAt(topRecord++);
				record.clearSubfile(AS400TransactionDevice.this);
			}
		}
		protected void setSubfileCursor(int cursor)
		{
			--cursor;
			int topRecord = getCurrentVisibleTopRecord();
			if (topRecord < 0) return;
			if (records == null) {
				return;
			}
			int size = records.size();

			int page = subfilePage;
			int bottomRecord = topRecord + page - 1;
			if (bottomRecord >= size) {
				bottomRecord = size - 1;
				page = bottomRecord - topRecord + 1;
			}

			if (cursor >= topRecord && cursor <= bottomRecord) {
				ActiveRecord record = records.elementAt(cursor);
				if (record != null) {
					record.setSubfileCursor(AS400TransactionDevice.this);
				}
			}
		}
		public boolean displaySubfile(int subfileRecordNumber, boolean cursor, boolean top)
		{
			int topRecordNumber = subfileRecordNumber;
			if (!top && subfilePage != 0) {
				// Rounds the record number down to the first record of its page. With 10 records
				// per page, record 23 gives 10 * (22 / 10) + 1 = 21. When top is set, the given
				// record itself becomes the top record.
				topRecordNumber = subfilePage * ((subfileRecordNumber - 1) / subfilePage) + 1;
			}
			boolean val = displaySubfile(topRecordNumber);
			if (cursor) {
				setSubfileCursor(subfileRecordNumber);
			}
			return val;
		}
		public boolean displaySubfile(int firstRecordNumber)
		{
			if (records == null || records.size() == 0) {
				return false;
			}
			int topIndex = firstRecordNumber - 1;
			if (topIndex < 0) topIndex = 0;
			int size = records.size();

			int page = subfilePage;
			if (topIndex + page - 1 >= size) {
				page = size - 1 - topIndex + 1;
			}

			int line = 1;
			int i = topIndex;

			setCurrentVisibleTopRecord(i);
			setCurrentStartLine(line);
			for (int x = 0; x < page; x++) {
				ActiveRecord record = records.elementAt(i++);
				record.writeSubfile(AS400TransactionDevice.this, line);
				line += record.getSubfileLinesOccupied(AS400TransactionDevice.this.getDisplayColumns());
			}
			return true;
		}
		// records are kept in record number order
		private ActiveRecord getRecordFromSubfileTable(long recordNumber)
		{
			if (records == null)
			{
				return null;
			}
			for (int i = 0; i < records.size(); i ++)
			{
				ActiveRecord record = records.elementAt(i);
				long recNo = record.getSubfileRecordNumber();
				// The search stops as soon as it passes the wanted number, which is correct only
				// because records stay sorted by record number.
				if (recordNumber > recNo)
				{
					continue;
				} else if (recordNumber == recNo)
				{//found!
					return record;
				} else {
					//we went past it
					return null;
				}
			}
			return null;
		}
		private int addRecordToSubfileTable(ActiveRecord table, boolean subfileRecordsNotActive)
		{
			if (records == null)
			{
				records = new Vector<ActiveRecord>();
			}
			int size = records.size();
			ActiveRecord testRecord = null;
			long newRecNo = table.getSubfileRecordNumber();
			long testRecNo;
			for (int i = 0; i < size; i ++)
			{
				testRecord = records.elementAt(i);
				testRecNo = testRecord.getSubfileRecordNumber();
				if (newRecNo > testRecNo)
				{
					continue;
				} else if (newRecNo < testRecNo)
				{
					records.insertElementAt(table, i);
					return 0;
				} else {
					// An equal record number replaces the existing entry, unless that entry is
					// active and records are written as active. In that case the write fails with
					// already-exists.
					if (!subfileRecordsNotActive) {
						if (testRecord.getSubfileActive()) {
							//already active
							return ERROR_WRITE_SUBFILE_RECORD_ALREADY_EXISTS;
						}
					}
					records.removeElementAt(i);
					records.insertElementAt(table, i);
					return 0;
				}
			}
			records.addElement(table);
			size = records.size(); //# of records in the subfile
			// The max-records warnings apply only to single-page subfiles and only when a record
			// is appended at the end.
			if (size == subfileSize)
			{
				if (subfileSize == subfilePage)
				{
					return WARNING_WRITE_SUBFILE_MAX_RECORDS_REACHED;
				}
			} else if (size > subfileSize)
			{
				if (subfileSize == subfilePage)
				{
					return WARNING_WRITE_SUBFILE_MAX_RECORDS_OVERFLOW;
				}
			}
			return ERROR_OK;
		}

		public long readNextModifiedSubfileRecord(boolean[] indicatorsOn, long recordNumber, byte[] buf, int bufRecordOffset, int bufRecordLength)
		{
			ActiveRecord record = null;
			if (records == null)
			{
				return ERROR_READ_NEXT_SUBFILE_RECORD_DOES_NOT_EXIST;
			}

			//procedure scans forward only
			while (true)
			{
				record = getRecordFromSubfileTable(recordNumber);
				if (record == null)
				{
					//no more records to read
					return ERROR_READ_NEXT_SUBFILE_RECORD_DOES_NOT_EXIST;
				}

				int flag = record.readSubfile(indicatorsOn, buf, bufRecordOffset, bufRecordLength);
				if (flag < 0)
				{
					// A read error returns the record number as though the read succeeded, so the
					// caller sets it as the last record read.
					return recordNumber;
				}
				boolean active = record.getSubfileActive();
				boolean changed = record.getRecordChanged();
				setLastRecordReadActive(active);
				setLastRecordReadChanged(changed);
				if (changed)
				{
					break;
				}

				recordNumber ++;
			}
			return recordNumber;

		}
		public int readSubfileRecord(boolean[] indicatorsOn, long recordNumber, byte[] buf, int bufRecordOffset, int bufRecordLength)
		{
			ActiveRecord record = getRecordFromSubfileTable(recordNumber);
			if (record == null)
			{
				return ERROR_READ_SUBFILE_RECORD_DOES_NOT_EXIST;
			}
			int ret = record.readSubfile(indicatorsOn, buf, bufRecordOffset, bufRecordLength);
			boolean active = record.getSubfileActive();
			boolean changed = record.getRecordChanged();
			setLastRecordReadActive(active);
			setLastRecordReadChanged(changed);
			return ret;
		}
		public int readVisibleSubfileRecords()
		{
			int topRecord = getCurrentVisibleTopRecord();
			if (topRecord < 0) {
				return 0; //no error
			}

			// records may be null here when a top record was set and the subfile was later
			// cleared; there is nothing to read then.
			if (records == null) {
				return 0;
			}
			int size = records.size();
			int page = subfilePage;
			if (topRecord + page - 1 >= size)
				page = size - 1 - topRecord + 1; //from last record back to top record, inclusive

			ActiveRecord record = null;
			for (int i = 0; i < page; i++) {
				record = records.elementAt(topRecord++);
				if (record == null) {
					return Integer.MIN_VALUE;
				}
				if (record.readSubfile(AS400TransactionDevice.this) < 0) {
					return Integer.MIN_VALUE;
				}
			}
			return 0; //no error
		}


		public int writeSubfileRecord(DisplayRecordObject subfileRecordObject, boolean[] indicatorsOn, long recordNumber, byte[] buf, int bufRecordOffset, int bufRecordLength, boolean subfileRecordsNotActive)
		{
			String s = AS400TransactionDevice.this.getDisplaySizeConditionName();
			int sflline = subfileRecordObject.getStartingLineNumber();
			if (sflline == -2)	 //SFLLIN
			{
				// Subfile record lines are relative to the page: SFLLIN and unset starting lines
				// become 1.
				sflline = 1;
			}

			int lines[] =
				subfileRecordObject.getLinesOccupied(indicatorsOn, s, getDisplayColumns());
			int linesOccupied = 0;
			int bottomLine = sflline;
			if (null != lines)
			{
				if (0 >= sflline) {
					sflline = 1;
				}
				bottomLine = lines[1];
				linesOccupied = lines[1] - lines[0] + 1;
			}
			if (0 == linesOccupied) {
				sflline = 0;
			}
			if (sflline < 0) { //out of range
				sflline = 0;
			}
			if (bottomLine < 0) {
				bottomLine = sflline;
			}

			ActiveRecord record = new ActiveRecord(subfileRecordObject, indicatorsOn, sflline, bottomLine);
			record.setSubfile(recordNumber, indicatorsOn, s, buf, bufRecordOffset, bufRecordLength, subfileRecordsNotActive);
			// Records are always added as active, so an active record with the same number makes
			// the write fail with already-exists.
			int val =  addRecordToSubfileTable(record, false);
			if (val == ERROR_WRITE_SUBFILE_RECORD_ALREADY_EXISTS) {
				return val;
			}
			else
			{
				setDirty(true);
				return val;
			}
		}


		public int rewriteSubfileRecord(DisplayRecordObject subfileRecordObject, boolean[] indicatorsOn, long recordNumber, byte[] buf, int bufRecordOffset, int bufRecordLength)
		{
			ActiveRecord record = getRecordFromSubfileTable(recordNumber);
			if (record == null) {
				return ERROR_REWRITE_SUBFILE_RECORD_DOES_NOT_EXIST;
			}
			// Only active records can be rewritten.
			if (!record.getSubfileActive())
			{//old is not active
				return ERROR_REWRITE_SUBFILE_RECORD_DOES_NOT_EXIST;
			}
			record.setSubfile(recordNumber, indicatorsOn, AS400TransactionDevice.this.getDisplaySizeConditionName(), buf, bufRecordOffset, bufRecordLength, false);
			setDirty(true);
			return 0;
		}
	}

	class RecordTable
	{
		private boolean
			isDirty = false;
		private Vector<ActiveRecord>
			screenRecords = null,  //active records in screen order
			records = null;  //active records in write order

		public RecordTable() {
		}
/**
		*  Returns the active records written since the last one that clears
		*  the help specifications, in screen order, or null if none
		*/
		private Vector<ActiveRecord> getHelpRecordsInScreenOrder() {
			if (records == null) {
				return null;
			}
			int i = -1;
			int size = records.size();
			ActiveRecord record = null;
			// Searches for the newest record that clears the active help specifications. Only
			// records written from that one onward are offered for help.
			for (i = size - 1; i >= 0; i--) {
				record = records.elementAt(i);
				if (record.getClearActiveHelpSpecifications()) {
					break;
				}
			}

			if (i < 0) {
				return screenRecords;
			}
			Vector<ActiveRecord> helpRecordsInScreenOrder = null;
			for (int j = 0; j < screenRecords.size(); j++) {
				record = screenRecords.elementAt(j);
				if (records.indexOf(record) >= i) {
					if (helpRecordsInScreenOrder == null) {
						helpRecordsInScreenOrder = new Vector<ActiveRecord>();
					}
					helpRecordsInScreenOrder.addElement(record);
				}
			}
			return helpRecordsInScreenOrder;
		}
		public Vector<String[]> getListOfCurrentHelpRecords()
		{
			//get the current record containing the help area
			ActiveRecord currentActiveRecord = getActiveRecordContainingHelpAreaAtCursor();
			if (currentActiveRecord == null) {
				return null;
			}
			Vector<ActiveRecord> helpRecordsInScreenOrder = getHelpRecordsInScreenOrder();
			if (helpRecordsInScreenOrder == null) {
				return null;
			}

			int activeRecordContainer;
			int n = helpRecordsInScreenOrder.size();
			//first do the current record
			for (activeRecordContainer = 0; activeRecordContainer < n; activeRecordContainer++) {
				if (currentActiveRecord == helpRecordsInScreenOrder.elementAt(activeRecordContainer)) {
					break;
				}
			}
			if (activeRecordContainer == n) { //not found
				return null;
			}
			Vector<String[]> currentHelpRecords = new Vector<String[]>();
			int line = AS400TransactionDevice.this.getCursorY() + 1; //one-based
			int col = AS400TransactionDevice.this.getCursorX() + 1; //one-based
			// Help lists start at the cursor in the current record. Then they continue through the
			// other records in screen order, wrapping, and end with the current record's areas
			// before the cursor. The first record that reports a match ends the search.
			if (currentActiveRecord.getListOfCurrentHelpRecordsStartingAt(currentHelpRecords, line, col)) {
				if (currentHelpRecords.size() == 0) {
					return null;
				} else {
					return currentHelpRecords;
				}
			}
			++activeRecordContainer;
			if (activeRecordContainer == n) {
				activeRecordContainer = 0;
			}
			//go through the following records in screen order until we come
			//back to the current record
			for (int i = 0; i < n; i++) {
				ActiveRecord nextRecord = helpRecordsInScreenOrder.elementAt(activeRecordContainer);
				if (currentActiveRecord == nextRecord) {
					//we've come full circle
					break;
				}
				if (nextRecord.getListOfCurrentHelpRecords(currentHelpRecords)) {
					if (currentHelpRecords.size() == 0) {
						return null;
					} else {
						return currentHelpRecords;
					}
				}
				++activeRecordContainer;
				if (activeRecordContainer == n) {
					activeRecordContainer = 0;
				}
			}
			currentActiveRecord.getListOfCurrentHelpRecordsEndingBefore(currentHelpRecords, line, col);
			if (currentHelpRecords.size() == 0) {
				return null;
			} else {
				return currentHelpRecords;
			}
		}
/**
*  Returns the Active Record whose help area contains the cursor
*  (the last one written of potentially many overlapping areas),
*  or null if no help area contains the cursor.
*/
		private ActiveRecord getActiveRecordContainingHelpAreaAtCursor() {
			if (records == null) {
				return null;
			}
			int line = AS400TransactionDevice.this.getCursorY();
			int col = AS400TransactionDevice.this.getCursorX();

			ActiveRecord r = null;
			for (int i = records.size() - 1; i >= 0; i--) {
				r = records.elementAt(i);
				// Walks newest first, so the most recent overlapping help area wins. A newer
				// record on the cursor line that clears help, and whose help area does not hold
				// the cursor, hides older ones.
				if (r.getStartLine() <= line && r.getEndLine() >= line) {
					if (r.isCursorInActiveHelpArea(line + 1, col + 1)) {
						return r;
					} else if (r.getClearActiveHelpSpecifications()) {
						return null;
					}
				}
			}
			return null; //not in a help area
		}

		public DisplayRecordObject getActiveRecordDisplayRecordObject(String recordName) {
			ActiveRecord activeRecord = getActiveRecord(recordName);
			if (activeRecord == null) {
				return null;
			} else {
				return activeRecord.getDisplayRecordObject();
			}
		}
		private ActiveRecord getActiveRecord(String recordName) {
			if (records == null) {
				return null;
			}
			ActiveRecord record = null;
			for (int i = records.size() - 1; i >= 0; i--) {
				record = records.elementAt(i);
				String recordNameOnScreen = record.getName();
				if (recordNameOnScreen != null &&
					recordNameOnScreen.equalsIgnoreCase(recordName)) {
					//the last record with that name written onto the screen
					return record;
				}
			}
			return null;
		}

/**
*  Returns the name of the last written record that has input-capable fields,
*  or of the last written record if none has
*/
		public String getNameOfLastRecordWritten() {
			if (records == null) {
				return null;
			}
			int i = records.size() - 1;
			if (i < 0) {
				return null;
			}
			ActiveRecord record = records.elementAt(i--);
			if (record.getRecordContainsInputCapableFields()) {
				return record.getName();
			}
			while (i >= 0) {
				ActiveRecord previous = records.elementAt(i--);
				if (previous.getRecordContainsInputCapableFields()) {
					return previous.getName();
				}
			}
			return record.getName();
		}
		public boolean isDirty() {
			return isDirty;
		}

		public void setDirty(boolean status) {
			isDirty = status;
		}
		public boolean clear() {
			// The subfile of each control record is deleted before the record itself is cleared,
			// so no subfile table outlives its control record.
			if (screenRecords != null && screenRecords.size() > 0)
			{
				ActiveRecord record = null;
				for (int i = 0; i < screenRecords.size(); i++) {
					record = screenRecords.elementAt(i);
					DisplayRecordObject recordDo = record.getDisplayRecordObject();
					String subfileRecordName = recordDo.getSubfileControlRecord();
					if (subfileRecordName != null) {
						SubfileRecordTable subfileTable =
							getSubfileRecordTable(subfileRecordName);
						if (subfileTable != null) {
							subfileTable.deleteSubfile();
						}
					}
					record.clear(AS400TransactionDevice.this);
				}
				screenRecords.removeAllElements();
				records.removeAllElements();
				setDirty(true);
			}

			AS400TransactionDevice.this.device_clear();
			return true;
		}
/**
		*  Clear the given lines
		*/
		public boolean clear(int startLine, int endLine) {
			if (
				screenRecords == null
				|| screenRecords.size() <= 0
				)
			{
				return true;
			}
			// The index advances only when nothing is removed, because removing an element shifts
			// the next one into index i.
			for (int i = 0; i < screenRecords.size(); ) {
				ActiveRecord screenRecord = screenRecords.elementAt(i);
				if (screenRecord.occupies(startLine, endLine)) {
					DisplayRecordObject recordDo = screenRecord.getDisplayRecordObject();
					String subfileRecordName = recordDo.getSubfileControlRecord();
					if (subfileRecordName != null) {
						SubfileRecordTable subfileTable =
							getSubfileRecordTable(subfileRecordName);
						if (subfileTable != null) {
							subfileTable.deleteSubfile();
						}
					}
					screenRecord.clear(AS400TransactionDevice.this, startLine, endLine);
					screenRecords.removeElementAt(i);
					records.removeElement(screenRecord);
					setDirty(true);
				} else {
					++i;
				}
			}
			return true;
		}
/**
		*  Clear from the given line to the end of the screen
		*/
		public boolean clearToEnd(int startLine) {
			if (
				screenRecords == null
				|| screenRecords.size() <= 0
				)
			{
				return true;
			}
			boolean inToEndArea = false;
			for (int i = 0; i < screenRecords.size(); ) {
				ActiveRecord screenRecord = screenRecords.elementAt(i);

				if (!inToEndArea) {
					// Once a record reaches startLine, it and every record after it in screen
					// order are cleared.
					if (screenRecord.getEndLine() >= startLine) {
						inToEndArea = true;
					}
				}

				if (inToEndArea) {
					DisplayRecordObject recordDo = screenRecord.getDisplayRecordObject();
					String subfileRecordName = recordDo.getSubfileControlRecord();
					if (subfileRecordName != null) {
						SubfileRecordTable subfileTable =
							getSubfileRecordTable(subfileRecordName);
						if (subfileTable != null) {
							subfileTable.deleteSubfile();
						}
					}
					screenRecord.clearToEnd(AS400TransactionDevice.this, startLine);
					screenRecords.removeElementAt(i);
					records.removeElement(screenRecord);
					setDirty(true);
				} else {
					++i;
				}
			}
			return true;
		}
		private void addRecordToTable(ActiveRecord record, int insertion)
		{
			if (screenRecords == null)
			{
				screenRecords = new Vector<ActiveRecord>();
				records = new Vector<ActiveRecord>();
			}
			if (0 <= insertion && insertion < screenRecords.size())  //0-based
			{
				screenRecords.insertElementAt(record, insertion);
			} else
			{
				screenRecords.addElement(record);
			}

			records.addElement(record);
		}
		public String findSubfileControlRecordToScroll()
		{
			//scan screen records to find the first control record
			if (screenRecords == null) {
				return null;
			}

			for (int i = 0; i < screenRecords.size(); i++)
			{
				ActiveRecord screenRecord = screenRecords.elementAt(i);
				DisplayRecordObject recordDo = screenRecord.getDisplayRecordObject();
				if (recordDo.getSubfileControlRecord() != null) {
					return screenRecord.getName();
				}
			}
			return null;
		}
		public int writeRecord(DisplayRecordObject r, boolean[] indicatorsOn, String s, int startLine, int nLines, byte[] buf, int bufRecordOffset, int bufRecordLength)
		{
			boolean forceFlush = (null != r.getForceFlushAfterWrite(indicatorsOn, s));
			// This local hides the outer field of the same name. The outer field is set through
			// setInvite.
			boolean invite = (null != r.getInvite(indicatorsOn, s));
			AS400TransactionDevice.this.setInvite(invite);

			int insertion = -1;
			boolean eraseOperation = false;
			boolean clearBegin = false;
			boolean clearEnd = false;
			boolean clearAll = false;
			int clearNumberOfLines = -1;

			if (null != r.getOverlay(indicatorsOn, s)) {
				eraseOperation = true;
			}
			boolean putCalled = (null != r.getPutWithExplicitOverride(indicatorsOn, s));

			//a format may specify either a clear lines attribute or a number of lines
			String clearLinesAttribute = r.getClearLinesAttribute();
			boolean clearLines;
			if (clearLinesAttribute != null)
			{
				clearLines = true;
				if ("*NO".equalsIgnoreCase(clearLinesAttribute))
				{
					clearBegin = true;
				} else if ("*END".equalsIgnoreCase(clearLinesAttribute))
				{
					clearEnd = true;
				} else if ("*ALL".equalsIgnoreCase(clearLinesAttribute))
				{
					clearAll = true;
				}
			} else
			{
				clearNumberOfLines = r.getClearLinesNumber();
				clearLines = clearNumberOfLines > 0;
			}
			if (!eraseOperation) {
				eraseOperation = putCalled || clearLines;
			}

			int existingIndex = -1;
			ActiveRecord activeRecord = null;
			int screenRecordIndex = 0;
			int endLine = startLine + nLines - 1;
			String rn = r.getName();
			if (!eraseOperation && null != records)
			{
				//rewriting the last record written may keep the screen
				int lastRecordIndex = records.size() - 1;
				if (lastRecordIndex >= 0)
				{
					ActiveRecord lastRecord = records.elementAt(lastRecordIndex);
					if (rn.equalsIgnoreCase(lastRecord.getName()))
					{
						// Rewriting the record that was written last counts as an erase, keeping
						// the screen, only when checkForERRMSG reports so. Otherwise the rewrite
						// clears the screen like any plain write.
						eraseOperation = lastRecord.checkForERRMSG(indicatorsOn, s);
					}
				}
			}

			Vector<String> rnlist = null;
			if (eraseOperation)
			{
				ConditionedProperty prop[] = r.getEraseRecordsFromDisplay(indicatorsOn, s);
				if (null != prop)
				{
					String[] names = (String[])prop[0].getProperty(0);
					if (names != null) {
						rnlist = new Vector<String>();
						for (int k = 0; k < names.length; k++) {
							rnlist.addElement(names[k]);
						}
					}
				}
			}

			boolean inToEndArea = false;
			while (screenRecords != null && screenRecordIndex < screenRecords.size())
			{
				ActiveRecord screenRecord = screenRecords.elementAt(screenRecordIndex);
				String sttr = screenRecord.getName();
				int recEndLine = screenRecord.getEndLine();
				int recStartLine = screenRecord.getStartLine();

				// Without an erase operation every record on screen is removed. With clear lines,
				// other than *NO, records are removed by the *ALL, line-count or *END rule before
				// the overlap tests below run.
				if (clearLines && !clearBegin || !eraseOperation)
				{
					if (clearAll || !eraseOperation)
					{
						String subfileControlRecordName =
							screenRecord.getDisplayRecordObject().getSubfileControlRecord();
						if (subfileControlRecordName != null)
						{
							SubfileRecordTable subfileTable =
								getSubfileRecordTable(subfileControlRecordName);
							if (subfileTable != null) {
								subfileTable.deleteSubfile();
							}
						}
						screenRecord.clear(AS400TransactionDevice.this);
						screenRecords.removeElementAt(screenRecordIndex);
						records.removeElement(screenRecord);
						continue;
					}
					if (clearNumberOfLines > 0)
					{
						int clearEndLine = startLine + clearNumberOfLines - 1;
						if (screenRecord.occupies(startLine, clearEndLine))
						{
							String subfileControlRecordName =
								screenRecord.getDisplayRecordObject().getSubfileControlRecord();
							if (subfileControlRecordName != null)
							{
								SubfileRecordTable subfileTable =
									getSubfileRecordTable(subfileControlRecordName);
								if (subfileTable != null) {
									subfileTable.deleteSubfile();
								}
							}
							screenRecord.clear(AS400TransactionDevice.this, startLine, clearEndLine);
							screenRecords.removeElementAt(screenRecordIndex);
							records.removeElement(screenRecord);
							continue;
						}
					} else if (clearEnd)
					{
						if (!inToEndArea && screenRecord.getEndLine() >= startLine)
						{
							inToEndArea = true;
						}
						if (inToEndArea)
						{
							String subfileControlRecordName =
								screenRecord.getDisplayRecordObject().getSubfileControlRecord();
							if (subfileControlRecordName != null)
							{
								SubfileRecordTable subfileTable =
									getSubfileRecordTable(subfileControlRecordName);
								if (subfileTable != null) {
									subfileTable.deleteSubfile();
								}
							}
							screenRecord.clearToEnd(AS400TransactionDevice.this, startLine);
							screenRecords.removeElementAt(screenRecordIndex);
							records.removeElement(screenRecord);
							continue;
						}
					}
				}
				if (rnlist != null && rnlist.contains(sttr)) {
					String subfileControlRecordName = screenRecord.getDisplayRecordObject().getSubfileControlRecord();
					if (subfileControlRecordName != null)
					{
						SubfileRecordTable subfileTable =
							getSubfileRecordTable(subfileControlRecordName);
						if (subfileTable != null) {
							subfileTable.deleteSubfile();
						}
					}
					screenRecord.clear(AS400TransactionDevice.this);
					screenRecords.removeElementAt(screenRecordIndex);
					records.removeElement(screenRecord);
					continue;
				}

				// The screen list is kept ordered by line. Records that end above the new one move
				// the insertion point past themselves, and records that start below it leave the
				// insertion point unchanged.
				if (startLine > recEndLine)
				{
					screenRecordIndex ++;
					insertion = screenRecordIndex;
					continue;
				}
				if (endLine < recStartLine)
				{
					screenRecordIndex ++;
					continue;
				}

				insertion = screenRecordIndex;

				//rewriting the existing record in place
				if (rn.equalsIgnoreCase(sttr)
					&& eraseOperation
					&& startLine == recStartLine)
				{
					activeRecord = screenRecord;
					existingIndex = insertion;
					screenRecordIndex ++;
					continue;
				}

				//overlapping record:  remove it from the screen
				if (!clearBegin)
				{
					String subfileControlRecordName =
						screenRecord.getDisplayRecordObject().getSubfileControlRecord();
					if (screenRecord.getHasCLRLAndNoInputCapableFields()) {
						if (subfileControlRecordName != null)
						{
							SubfileRecordTable subfileTable =
								getSubfileRecordTable(subfileControlRecordName);
							if (subfileTable != null) {
								subfileTable.deleteSubfile();
							}
						}
						screenRecord.clear(AS400TransactionDevice.this, startLine, endLine);
					} else {
						if (subfileControlRecordName != null)
						{
							SubfileRecordTable subfileTable =
								getSubfileRecordTable(subfileControlRecordName);
							if (subfileTable != null) {
								subfileTable.deleteSubfile();
							}
						}
						screenRecord.clear(AS400TransactionDevice.this);
					}
					AS400TransactionDevice.this.setCursorLocation(0, 0);
				}
				screenRecords.removeElementAt(screenRecordIndex);
				records.removeElement(screenRecord);
			}

			// A new ActiveRecord is built unless an existing record with the same name and start
			// line was found for rewriting in place. An insertion of -1 appends it to the end of
			// the screen order.
			if (0 > insertion || 0 > existingIndex)
			{
				// A plain write with no overlay, put or clear-lines option clears the whole
				// display first. So does a clear-lines *ALL write.
				if (!eraseOperation || clearLines && clearAll)
				{
					AS400TransactionDevice.this.device_clear();
				}
				activeRecord = new ActiveRecord(r, indicatorsOn, startLine, endLine);
				addRecordToTable(activeRecord, insertion);
			}
			if (activeRecord != null)
			{
				boolean removeWindows = null != r.getRemoveExistingWindowsBeforeDisplay(indicatorsOn, s);
				if (eraseOperation) {
					boolean eraseMDT = false;
					String erase = null;
					boolean reset = false;
					String resetMDT = null;
					ConditionedProperty prop[] = r.getEraseInputFieldsFromDisplay(indicatorsOn, s);
					if (prop != null) {
						try {
							erase = (String)prop[0].getProperty(0);
						} catch (Exception e) {}
						if (erase == null ||
							"*MDTON".equalsIgnoreCase(erase)) {
							eraseMDT = true;
						}
					}
					prop = r.getModifiedDataTagsOffForInputFieldsOnDisplay(indicatorsOn, s);
					if (prop != null) {
						try {
							resetMDT = (String)prop[0].getProperty(0);
						} catch (Exception e) {}
						if (resetMDT == null ||
							"*UNPR".equalsIgnoreCase(resetMDT)) {
							reset = true;
						}
					}
					if (erase != null || resetMDT != null || removeWindows)
					{
						for (int x = 0; x < records.size(); x ++)
						{
							ActiveRecord d = records.elementAt(x);
							if (d == activeRecord) {
								continue;
							}
							if (erase != null) {
								d.eraseUnprotectedInputCapableFields(eraseMDT);
							}
							if (resetMDT != null) {
								d.turnOffMDTForInputCapableFields(reset);
							}
						}
					}
				}

				activeRecord.write(AS400TransactionDevice.this, indicatorsOn, s, existingIndex >= 0, putCalled, buf, bufRecordOffset, bufRecordLength);

				if (clearLines &&
					!activeRecord.getRecordContainsInputCapableFields())
				{
					activeRecord.setHasCLRLAndNoInputCapableFields(true);
				}
			}
			setDirty(true);
			// Force-flush and invite writes reach the device at once instead of waiting for the
			// next read.
			if (forceFlush || invite)
			{
				AS400TransactionDevice.this.write();
			}
			return 0;
		}
	}


	public boolean scroll(int startLine, int startCol, boolean direction, int amount)
	{
		return false;
	}


	public static boolean isOK(int status) {
		return !isError(status);
	}
	public static boolean isError(int status) {
		return (status < 0);
	}
	public static String getStatusDescription(int status) {
		try {
			if (status < 0) {
				// Error codes count up from Integer.MIN_VALUE, so clearing the sign bit leaves the
				// table index: ERROR_MISC maps to 0 and ERROR_MISC + 3 maps to 3. A code past the
				// end of the table raises an exception, and the catch turns it into null.
				return errorDescription[status & Integer.MAX_VALUE];
			} else {
				return infoDescription[status];
			}
		} catch (Exception e) {
			return null;
		}
	}


	/**
	*  Displays one help record on the given device and returns the key
	*  that ended it (0 if the help could not be displayed or read)
	*/
	protected int performHelpFunction(DDSFile mainFile, AS400TransactionDevice parent, String helpRecordName, String fileName) {
		DDSFile helpFile;
		if (fileName == null
			|| fileName.equalsIgnoreCase(mainFile.getFilename())) {
			helpFile = mainFile;
		} else {
			// A help record from another file opens that file, and this method closes it on every
			// exit path.
			helpFile = new DDSFile(fileName);
			if (!helpFile.exists()) {
				helpFile.close();
				return 0; //file not found - cannot display help
			}
		}
		DisplayRecordObject drobj =
			helpFile.allocateDisplayRecordObject(helpRecordName);
		if (drobj == null) {
			if (helpFile != mainFile) {
				helpFile.close();
			}
			return 0; //record not found - cannot display help
		}

		boolean i[] = new boolean[100];

		int key = TERMINATOR_ENTER;
		if (null != drobj.getHelpSequencingGroupName()) // is group
		{
			// Page up and page down are enabled as terminators so the caller can step between help
			// records.
			parent.writeRecord(mainFile, drobj, i, 0, null, -1, -1);
			parent.setEnablePageUpKeyAsTerminator(true);
			parent.setEnablePageDownKeyAsTerminator(true);
			if (parent.readRecord(mainFile, helpRecordName, i,
				null, -1, -1) == 0) {
				key = parent.getLastTerminatorPressed();
			} else {
				key = 0;
			}
		} else { // simple
			parent.writeRecord(mainFile, drobj, i, 0, null, -1, -1);
			parent.setEnablePageUpKeyAsTerminator(true);
			parent.setEnablePageDownKeyAsTerminator(true);
			if (parent.readRecord(mainFile, helpRecordName, i,
				null, -1, -1) == 0) {
				key = parent.getLastTerminatorPressed();
			} else {
				key = 0;
			}
		}
		mainFile.deallocateDisplayRecordObject(drobj);
		if (helpFile != mainFile) {
			helpFile.close();
		}
		return key;

	}

	/**
	*  Shows the current help records one after another (page up and page down
	*  cycle through them) and returns the key that ended the help
	*/
	protected int performHelpFunction(DDSFile file) {
		Vector<String[]> listOfCurrentHelpRecords =
			getListOfCurrentHelpRecords(); //two elements each: name, file of record
		if (listOfCurrentHelpRecords == null) {
			return TERMINATOR_ENTER; //no help to display
		}
		int i = 0;
		int key;
		// size holds the last index, not the count. Page keys wrap around both ends of the list.
		int size = listOfCurrentHelpRecords.size() - 1;
		if (size < 0) {
			return TERMINATOR_ENTER; //no help to display
		}

		AS400TransactionDevice rr =
			newInstance("Help");
		// Help runs on a separate device named "Help". This device's screen is redrawn afterward.
		if (!rr.open())
		{
			return 0;
		}
		for (; ; ) {
			String[] helpRecordNameNfile = listOfCurrentHelpRecords.elementAt(i);
			// An empty entry ends the help with key 0 and skips the close and redraw below.
			if (helpRecordNameNfile == null) {
				return 0;
			}
			key = performHelpFunction(file, rr, helpRecordNameNfile[0], helpRecordNameNfile[1]);
			if (key == TERMINATOR_PAGEUP) {
				--i;
				if (i < 0) {
					i = size;
				}
			} else if (key == TERMINATOR_PAGEDOWN) {
				++i;
				if (i > size) {
					i = 0;
				}
			} else break;
		}
		rr.close();
		reset(); //restore this device's screen
		return key;
	}
}
