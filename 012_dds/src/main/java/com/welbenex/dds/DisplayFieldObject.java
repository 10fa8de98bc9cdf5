/*
 * Holds one display-file field's keyword settings and moves the field's value between strings and
 * record byte buffers. Keywords that take a single value live in plain fields with getters and
 * setters. Keywords that can repeat under different indicator conditions go into the properties
 * table, keyed by keyword name, as lists of ConditionedProperty entries; getConditionedProperties
 * filters them by the current indicator values and response format, and some lookups also merge
 * the matching entries of the owning record and file. A few getters fall back to the record object
 * when this field never set its own value. The buffer methods locate the field at the caller's
 * offset plus the stored input or output offset, then convert by data type: 'F' goes to 4- or
 * 8-byte floating point, a non-negative scale goes to zoned-decimal digits, and anything else is
 * copied as one byte per character.
 */
package com.welbenex.dds;

import java.util.Hashtable;
import java.util.Vector;

public class DisplayFieldObject implements DisplayObject
{
    /**
     * While this constant is false, every debug branch below is skipped, so the buffer methods
     * print nothing.
     */
    public static final boolean debugMode = false;

    /**
     * Writes one tagged line to standard output; it is reached only through checks of debugMode.
     */
    private static void debug(String s)
    {
        System.out.println("DisplayFieldObject: " + s);
    }

    //
    // These types are mutually exclusive
    public static final int DEFAULT_TYPE    = 0;
    public static final int MLTCHC_TYPE     = 1;
    public static final int SNGCHC_TYPE     = 2;
    public static final int PSHBTN_TYPE     = 3;

    //
    // These are the types of checks
    public static final int CHECK_NONE      = 0x0000;
    /**
     * Each check constant is a distinct single bit, so convertCheckParams can OR any mix of them
     * into one int and callers can test a keyword with a mask, e.g. (value & CHECK_ME) != 0.
     */
    public static final int CHECK_AB        = 0x0001;
    public static final int CHECK_ME        = 0x0002;
    public static final int CHECK_MF        = 0x0004;
    public static final int CHECK_M10       = 0x0008;
    public static final int CHECK_M10F      = 0x0010;
    public static final int CHECK_M11       = 0x0020;
    public static final int CHECK_M11F      = 0x0040;
    public static final int CHECK_VN        = 0x0080;
    public static final int CHECK_VNE       = 0x0100;
    public static final int CHECK_ER        = 0x0200;
    public static final int CHECK_FE        = 0x0400;
    public static final int CHECK_LC        = 0x0800;
    public static final int CHECK_RB        = 0x1000;
    public static final int CHECK_RZ        = 0x2000;
    public static final int CHECK_RL        = 0x4000;
    public static final int CHECK_RLTB      = 0x8000;

    //
    // These are the types of display attributes
    public static final int DSPATR_NONE     = 0x0000;
    /**
     * Most of these are single bits that combine with OR; DSPATR_ND is the exception, since it
     * sets the same three bits as RI, HI and UL together.
     */
    public static final int DSPATR_RI       = 0x0001;
    public static final int DSPATR_HI       = 0x0002;
    public static final int DSPATR_UL       = 0x0004;
    public static final int DSPATR_BL       = 0x0008;
    public static final int DSPATR_CS       = 0x0010;
    public static final int DSPATR_ND       = 0x0007;  // includes RI, HI, and UL
    public static final int DSPATR_PR       = 0x0080;
    public static final int DSPATR_MDT      = 0x0100;
    public static final int DSPATR_OID      = 0x0200;
    public static final int DSPATR_SP       = 0x0400;
    public static final int DSPATR_PC       = 0x0800;

    //
    // These are the types of color fields
    public static final int COLOR_NONE      = 0x0000;
    /**
     * COLOR_GREEN has the same value as COLOR_NONE, so a field coloured green cannot be told apart
     * from one with no colour by this value alone.
     */
    public static final int COLOR_GREEN     = 0x0000;
    public static final int COLOR_WHITE     = 0x0002;
    public static final int COLOR_RED       = 0x0008;
    public static final int COLOR_TURQUOISE = 0x0010;
    /**
     * The colour values share bits (blue 0x1A contains red 0x08 and white 0x02), so an OR of
     * several colours can equal a single colour: BLU plus RED still gives 0x1A.
     */
    public static final int COLOR_BLUE      = 0x001A;
    public static final int COLOR_PINK      = 0x0018;
    public static final int COLOR_YELLOW    = 0x0012;

    //
    // These are the comparison operators for the COMP keyword
    public static final int COMP_EQ         = 1;
    public static final int COMP_NE         = 2;
    public static final int COMP_LT         = 3;
    public static final int COMP_GT         = 4;
    public static final int COMP_LE         = 5;
    public static final int COMP_GE         = 6;
    /**
     * NL and NG are aliases, so after conversion "NL" is stored as 6 like "GE", and "NG" as 5 like
     * "LE".
     */
    public static final int COMP_NL         = COMP_GE;
    public static final int COMP_NG         = COMP_LE;

    /**
     * The owning file and record; getConditionedProperties reads their properties tables, and the
     * fallback getters further down call methods on the record.
     */
    protected DisplayFileObject displayFileObject   = null;
    protected DisplayRecordObject displayRecordObject   = null;
    protected DDSField field = null;

    protected String alias = null;
    /**
     * Defaults to -1 until setBlanks stores a value; the other int fields set to -1 below
     * (compareOp, continuedEntryField, helpID, subfileProgramMessageQueue, change) follow the same
     * convention.
     */
    protected int blanks = -1;
    protected String blanksText = null;
    protected boolean blankFold = false;
    /**
     * These four arrays are indexed directly by the option number passed to the CHCACCTXT and
     * CHCCTL setters, so valid options are 0 through 99; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    protected String choiceAcceleratorText[] = new String[100];
    protected String choiceControlField[] = new String[100];
    protected String choiceControlMsgID[] = new String[100];
    protected String choiceControlMessageFile[] = new String[100];
    protected String checkMessageID = null;
    protected String checkMessageIDMsgFile = null;
    protected String checkMessageIDMsgDataField = null;
    protected boolean translateOnMismatchedCharacterID = false;
    /**
     * Holds one of the COMP_ constants, 0 when setCompare received an unknown or null operator, or
     * -1 when never set.
     */
    protected int compareOp = -1;
    protected String compareValue = null;
    protected int continuedEntryField = -1;   // field number for the CNTFLD keyword
    protected boolean dateKeywordSet = false; // might have the DATE keyword w/o parameters
    protected boolean dateIsJob = false;
    protected boolean dateIs4Digits = false;
    protected String dateFormat = null;
    protected String dateSeparator = null;
    protected String defaultConstantValue = null;
    protected boolean deleteReferenceCheckKeywords = false;
    protected boolean deleteReferenceEditKeywords = false;
    protected String editCode = null;
    protected String editCodeOption = null;
    protected String editMask = null;
    protected String editWord = null;
    protected String cursorProgressionField = null;
    protected boolean floatingPointToFixedDecimal = false;
    protected boolean floatingPointIsDoublePrecision = false;
    protected int helpID = -1;
    protected String html = null;
    protected String mapValues[] = null;
    protected String multipleChoiceField[] = null;
    protected boolean noCCSID = false;
    protected String pushButtonField[] = null;
    protected String rangeLo = null;
    protected String rangeHi = null;
    protected String subfileChoiceControl = null;
    protected String subfileChoiceControlMessageFile = null;
    protected boolean subfileCursorProgression = false;
    protected boolean subfileMessageKey = false;
    protected int subfileProgramMessageQueue = -1;
    protected boolean isSubfileRecordNumberField = false;
    protected boolean subfileRecordNumberIsCursor = false;
    protected boolean subfileRecordNumberIsTop = false;
    protected boolean subfileRollValue = false;
    protected boolean subfileScroll = false;
    protected String singleChoiceSelectionField[] = null;
    protected boolean systemName = false;
    protected boolean time = false;
    protected String timeFormat = null;
    protected String timeSeparator = null;
    protected boolean user = false;
    protected String values[] = null;

    protected String helpArea[] = null;
    protected boolean changeInputDefaultsSet = false;
    protected String changeInputDefaults[] = null;
    /**
     * Paired per index with descriptiveText: a true flag means this field supplies the text for
     * that indicator, while false sends the lookup to the record.
     */
    protected boolean descriptiveTextSet[] = new boolean[100];
    protected String descriptiveText[] = new String[100];
    /**
     * Each set* flag here records whether the matching value was given on this field; without it,
     * a stored false could not be told apart from "not set", and the getter could not decide when
     * to defer to the record.
     */
    protected boolean setValidateNumeric = false;
    protected boolean validateNumeric = false;
    protected boolean setWordWrap = false;
    protected boolean wordWrap = false;

    // 
    // These three are for RM-only keywords
    protected boolean changeSet = false;
    /**
     * changeSet is switched on only by setChange(int), yet it gates both getChange and
     * getChangeText.
     */
    protected int change = -1;
    protected String changeText = null;
    protected boolean textDescriptionSet = false;
    protected String textDescription = null;

    /**
     * Position of this field inside a record's input and output buffers; the buffer methods add it
     * to the caller's bufferOffset to find the first byte.
     */
    private int inputBufferOffset = 0;
    private int outputBufferOffset = 0;

    /**
     * Created on first use, so getResponseIndicators returns null until at least one indicator has
     * been added.
     */
    private Vector<Integer> responseIndicators = null;

    //
    // A vector for each type of field level keyword which may
    // have the same name, but with different conditions, e.g.
    // two displayAttributes or two checkValidations, etc.
    //
    protected Hashtable<String, Vector<ConditionedProperty>> properties = null;

    //
    // Create a new DisplayFieldObject
    //
    public DisplayFieldObject(DisplayFileObject fileObject,
	DisplayRecordObject recordObject, DDSField field)
    {
	// Only stores the three references; every keyword field keeps its default until a setter runs,
	// and a null record is accepted here but makes the fallback getters throw later.
	this.displayFileObject = fileObject;
	this.displayRecordObject = recordObject;
	this.field = field;
    } // DisplayFieldObject

    //
    // Return the field definition from the DDS
    //
    public DDSField getDDSField() { return field; }

    public void setInputBufferOffset(int offset) { inputBufferOffset = offset; }

    public int getInputBufferOffset() { return inputBufferOffset; }

    public void setOutputBufferOffset(int offset) { outputBufferOffset = offset; }

    public int getOutputBufferOffset() { return outputBufferOffset; }

    //
    // This is the set of all response indicators for this field.
    //
    public Vector<Integer> getResponseIndicators() { return responseIndicators; }
    /**
     * Records an indicator number once, keeping first-insertion order; adding 5, 3, 5 leaves the
     * list [5, 3].
     */
    public void addResponseIndicator(int num)
    {
	if (responseIndicators == null)
	    responseIndicators = new Vector();
	// Boxing lets Vector.contains compare by value, so a repeated number is detected and skipped.
	Integer integer = Integer.valueOf(num);
	if (responseIndicators.contains(integer))
	    return;
	responseIndicators.addElement(integer);
    } // addResponseIndicator

    /**
     * Appends a property under the keyword name without replacing earlier entries, so the same
     * keyword can hold several entries with different conditions, kept in the order they were
     * added.
     */
    public void addConditionedProperty(String key, ConditionedProperty property)
    {
	Vector vector = null;
	// When the table has just been created it cannot contain the key, so the lookup is skipped and
	// a new list is made below.
	if (properties == null)
	    properties = new Hashtable();
	else
	    vector = properties.get(key);
	if (vector == null)
	{
	    vector = new Vector();
	    properties.put(key, vector);
	}
	vector.addElement(property);
	return;
    } // addConditionedProperty

    /**
     * Looks at this field's own entries only, without merging record or file entries.
     */
    public ConditionedProperty[] getConditionedProperties(String key, 
	boolean indicatorValues[], String responseFormat)
    {
	return getConditionedProperties(key, indicatorValues, responseFormat,
	    false, false);
    } // getConditionedProperties

    /**
     * Builds the list of properties for a keyword whose conditions hold: first this field's
     * matches, then the record's, then the file's, each in stored order. Record and file entries
     * equal to one already collected are skipped, while duplicates inside this field's own list
     * are kept. Returns null rather than an empty array when nothing matches, so callers must
     * null-check.
     */
    public ConditionedProperty[] getConditionedProperties(String key, 
	boolean indicatorValues[], String responseFormat, boolean includeFile, 
	boolean includeRecord)
    {
	Vector vector = null;
	Vector fileVector = null;
	Vector recordVector = null;

	if (properties != null)
	    vector = properties.get(key);
	// Reads the record's and file's tables directly; a null owner or table simply contributes
	// nothing.
	if (includeRecord && this.displayRecordObject != null &&
	    displayRecordObject.properties != null)
	    recordVector = displayRecordObject.properties.get(key);
	if (includeFile && this.displayFileObject != null &&
	    displayFileObject.properties != null)
	    fileVector = displayFileObject.properties.get(key);
	// Quick exit when no level has the keyword at all.
	if (vector == null && recordVector == null && fileVector == null)
	    return null;
	Vector newVector = new Vector();
	if (vector != null)
	    for (int ii=0; ii<vector.size(); ii++)
	    {
		ConditionedProperty conditionedProperty = 
		    (ConditionedProperty) vector.elementAt(ii);
		// The same indicator array and response format name are passed to every candidate, at all
		// three levels.
		if (conditionedProperty.meetsCondition(indicatorValues, 
		    responseFormat))
		    newVector.addElement(conditionedProperty);
	    }
	// contains uses equals, so a record entry equal to a field entry is not returned twice.
	if (includeRecord && recordVector != null)
	    for (int ii=0; ii<recordVector.size(); ii++)
	    {
		ConditionedProperty conditionedProperty = 
		    (ConditionedProperty) recordVector.elementAt(ii);
		if (conditionedProperty.meetsCondition(indicatorValues, 
		    responseFormat) && !newVector.contains(conditionedProperty))
		    newVector.addElement(conditionedProperty);
	    }
	if (includeFile && fileVector != null)
	    for (int ii=0; ii<fileVector.size(); ii++)
	    {
		ConditionedProperty conditionedProperty = 
		    (ConditionedProperty) fileVector.elementAt(ii);
		if (conditionedProperty.meetsCondition(indicatorValues, 
		    responseFormat) && !newVector.contains(conditionedProperty))
		    newVector.addElement(conditionedProperty);
	    }
	// A keyword can be present yet have no entry whose condition holds; this also comes back as
	// null.
	if (newVector.size() == 0)
	    return null;
	ConditionedProperty results[] = new ConditionedProperty[
	    newVector.size()];
	newVector.copyInto(results);
	return results;
    } // getConditionedProperties

    //=========================================================================
    //================ Getters and Setters for the Keywords ===================
    //=========================================================================

    //
    // ALIAS
    //
    public void setAlias(String alias) { this.alias = alias; }
    public String getAlias() { return alias; }

    //
    // BLANKS and BLNKSTR
    //
    public void setBlanks(int blanks, String blanksStr)
    {
	setBlanks(blanks);
	setBlanksText(blanksStr);
    } // setBlanks

    public void setBlanks(int blanks) { this.blanks = blanks; }
    public int getBlanks() { return blanks; }

    public void setBlanksText(String blanksStr) { this.blanksText = blanksStr; }
    public String getBlanksText() { return blanksText; }

    //
    // BLKFOLD
    //
    public void setBlankFold(boolean fold) { this.blankFold = fold; }
    public boolean getBlankFold() { return blankFold; }

    //
    // CHCACCTXT and CHCACCTXT-variants
    //
    public void setChoiceAcceleratorText(int option, String text)
    {
	choiceAcceleratorText[option] = text;
    } // setChoiceAcceleratorText

    public String getChoiceAcceleratorText(int option)
    {
	return choiceAcceleratorText[option];
    } // getChoiceAcceleratorText

    //
    // CHCAVAIL
    //
    public void setChoiceAttributesWhenAvailable(int scanList[], String attrs[])
    {
	// The scan list and attribute strings go into a ConditionedProperty stored under "CHCAVAIL";
	// the CHCSLT and CHCUNAVAIL setters below do the same under their own keys.
	addConditionedProperty("CHCAVAIL", new ConditionedProperty(scanList, attrs));
    } // setChoiceAttributesWhenAvailable

    public ConditionedProperty[] getChoiceAttributesWhenAvailable(boolean[] 
	indicatorValues, String responseFormatName)
    {
	return getConditionedProperties("CHCAVAIL", indicatorValues, 
	    responseFormatName);
    } // getChoiceAttributesWhenAvailable

    //
    // CHCCTL and CHCCTL-variants (Choice Control)
    //
    public void setChoiceControl(int option, String fieldName, String msgID, String msgFile)
    {
	// Sets the field name, message ID and message file for one option; each part can also be
	// changed on its own through the setters below.
	setChoiceControl(option, fieldName);
	setChoiceControlMsgID(option, msgID);
	setChoiceControlMessageFile(option, msgFile);
    } // setChoiceControl

    public void setChoiceControl(int option, String fieldName)
    {
	choiceControlField[option] = fieldName;
    } // setChoiceControl

    public String getChoiceControl(int option)
    {
	return choiceControlField[option];
    } // getChoiceControl

    public void setChoiceControlMsgID(int option, String msgID)
    {
	choiceControlMsgID[option] = msgID;
    } // setChoiceControlMsgID

    public String getChoiceControlMsgID(int option)
    {
	return choiceControlMsgID[option];
    } // getChoiceControlMsgID

    public void setChoiceControlMessageFile(int option, String msgFile)
    {
	choiceControlMessageFile[option] = msgFile;
    } // setChoiceControlMessageFile

    public String getChoiceControlMessageFile(int option)
    {
	return choiceControlMessageFile[option];
    } // getChoiceControlMessageFile

    //
    // CHCSLT
    //
    public void setChoiceAttributesWhenSelected(int scanList[], String data[])
    {
	addConditionedProperty("CHCSLT", new ConditionedProperty(scanList, data));
    } // setChoiceAttributesWhenSelected

    public ConditionedProperty[] getChoiceAttributesWhenSelected(boolean[] 
	indicatorValues, String responseFormatName)
    {
	return getConditionedProperties("CHCSLT", indicatorValues, 
	    responseFormatName);
    } // getChoiceAttributesWhenSelected

    //
    // CHCUNAVAIL
    //
    public void setChoiceAttributesWhenUnavailable(int scanList[], String data[])
    {
	addConditionedProperty("CHCUNAVAIL", new ConditionedProperty(scanList, data));
    } // setChoiceAttributesWhenUnavailable

    public ConditionedProperty[] getChoiceAttributesWhenUnavailable(boolean[] 
	indicatorValues, String responseFormatName)
    {
	return getConditionedProperties("CHCUNAVAIL", indicatorValues, 
	    responseFormatName);
    } // getChoiceAttributesWhenUnavailable

    //
    // CHECK
    //
    public void setCheckMessageID(String msgID, String msgFile, 
	String msgDataField)
    {
	// Sets the three CHECK message parts together; passing null for one part clears it.
	setCheckMessageID(msgID);
	setCheckMessageIDMsgFile(msgFile);
	setCheckMessageIDMsgDataField(msgDataField);
    } // setCheckMessageID

    public void setCheckMessageID(String msgID) { checkMessageID = msgID; }

    public String getCheckMessageID() { return checkMessageID; }

    public void setCheckMessageIDMsgFile(String msgFile) 
    {
	checkMessageIDMsgFile = msgFile;
    } // setCheckMessageIDMsgFile

    public String getCheckMessageIDMsgFile() { return checkMessageIDMsgFile; }

    public void setCheckMessageIDMsgDataField(String msgDataField) 
    { 
	checkMessageIDMsgDataField = msgDataField;
    } // setCheckMessageIDMsgDataField

    public String getCheckMessageIDMsgDataField()
    {
	return checkMessageIDMsgDataField;
    } // getCheckMessageIDMsgDataField

    //
    // CHOICE
    //
    public void setSelectionFieldChoice(int scanList[], int option, String text,
	boolean selected)
    {
	// The option number and selected flag are boxed so they can ride in the ConditionedProperty
	// with the choice text.
	addConditionedProperty("CHOICE", new ConditionedProperty(scanList, 
	    Integer.valueOf(option), text, Boolean.valueOf(selected)));
    } // setSelectionFieldChoice

    public ConditionedProperty[] getSelectionFieldChoice(boolean[] 
	indicatorValues, String responseFormatName)
    {
	return getConditionedProperties("CHOICE", indicatorValues, 
	    responseFormatName);
    } // getSelectionFieldChoice

    //
    // CHRID
    //
    public void setTranslateOnMismatchedCharacterID(boolean translateOnMismatchedID)
    {
	this.translateOnMismatchedCharacterID = translateOnMismatchedID;
    } // setTranslateOnMismatchedCharacterID

    public boolean getTranslateOnMismatchedCharacterID()
    {
	return translateOnMismatchedCharacterID;
    } // getTranslateOnMismatchedCharacterID

    //
    // COMP
    //
    public void setCompare(String compOp, String compValue)
    {
	// The operator text is converted first, so an unrecognised operator is stored as 0, not left
	// at -1.
	setCompareOp(convertCompOperator(compOp));
	setCompareValue(compValue);
    } // setCompare

    public void setCompareOp(int compareOp) { this.compareOp = compareOp; }

    public int getCompareOp() { return compareOp; }

    public void setCompareValue(String compValue) { this.compareValue = compValue; }

    public String getCompareValue() { return compareValue; }

    //
    // CNTFLD
    //
    public void setContinuedEntryField(int fieldNum)
    {
	continuedEntryField = fieldNum;
    } // setContinuedEntryField

    public int getContinuedEntryField() { return continuedEntryField; }

    //
    // COLOR
    //
    public void setFieldColor(int scanList[], String color)
    {
	// Wraps the one colour token in an array so convertColorParams can be reused; "RED" stores
	// 0x08, while "GRN" or an unknown token stores 0.
	String args[] = new String[1];
	args[0] = color;
	int variant = convertColorParams(args);
	setFieldColor(scanList, variant);
    } // setFieldColor

    public void setFieldColor(int scanList[], int variant)
    {
	// Stored under "COLOR" and looked up only at field level by getFieldColor.
	addConditionedProperty("COLOR", new ConditionedProperty(scanList, Integer.valueOf(variant)));
    } // setFieldColor

    public ConditionedProperty[] getFieldColor(boolean[] indicatorValues, 
	String responseFormatName)
    {
	return getConditionedProperties("COLOR", indicatorValues, 
	    responseFormatName);
    } // getFieldColor

    //
    // DATE
    //
    public void setDate(boolean isJob, boolean is4Digits)
    {
	// Marks the keyword as present as well as storing its two options, so a DATE given with no
	// options still shows through getDateKeywordSet.
	setDateKeywordSet(true);
	setDateIsJob(isJob);
	setDateIs4Digits(is4Digits);
    } // setDate

    public void setDateKeywordSet(boolean keywordSet)
    {
	dateKeywordSet = keywordSet;
    } // setDateKeywordSet

    public boolean getDateKeywordSet() { return dateKeywordSet; }

    public void setDateIsJob(boolean isJob) { this.dateIsJob = isJob; }

    public boolean getDateIsJob() { return dateIsJob; }

    public void setDateIs4Digits(boolean is4Digits) { this.dateIs4Digits = is4Digits; }

    public boolean getDateIs4Digits() { return dateIs4Digits; }

    //
    // DATFMT and DATFMT-variants (DATE FORMAT)
    //
    public void setDateFormat(String format) { this.dateFormat = format; }

    public String getDateFormat() { return dateFormat; }

    //
    // DATSEP and DATSEP-variants (DATE SEPARATOR)
    //
    public void setDateSeparator(String separator) { this.dateSeparator = separator; }

    public String getDateSeparator() { return dateSeparator; }

    //
    // DFT
    //
    public void setDefault(String defaultValue) 
    {
	defaultConstantValue = defaultValue;
    } // setDefault

    public String getDefault() { return defaultConstantValue; }

    public void setInitialDefaultValue(int scanList[], String defaultValue)
    {
	// DFTVAL is kept as conditioned entries, separate from the single unconditioned DFT value
	// stored by setDefault.
	addConditionedProperty("DFTVAL", new ConditionedProperty(scanList, defaultValue));
    } // setInitialDefaultValue

    public ConditionedProperty[] getInitialDefaultValue(boolean[] indicatorValues, 
	String responseFormatName)
    {
	return getConditionedProperties("DFTVAL", indicatorValues, 
	    responseFormatName);
    } // getInitialDefaultValue

    //
    // DLTCHKK
    //
    public void setDeleteReferenceCheckKeywords(boolean delete)
    {
	deleteReferenceCheckKeywords = delete;
    } // setDeleteReferenceCheckKeywords

    public boolean getDeleteReferenceCheckKeywords()
    {
	return deleteReferenceCheckKeywords;
    } // getDeleteReferenceCheckKeywords

    //
    // DLTEDTK
    //
    public void setDeleteReferenceEditKeywords(boolean delete)
    {
	deleteReferenceEditKeywords = delete;
    } // setDeleteReferenceEditKeywords

    public boolean getDeleteReferenceEditKeywords()
    {
	return deleteReferenceEditKeywords;
    } // getDeleteReferenceEditKeywords

    //
    // DSPATR and such
    //
    public void setDisplayAttributes(int scanList[], String data[])
    {
	// When the first token starts with '&', the whole token is stored as a string and any further
	// tokens are ignored; otherwise all tokens are OR'ed into one bitmask, e.g. {"HI","PR"} gives
	// 0x02 | 0x80 = 0x82. A null first token throws here.
	if (data != null && data.length > 0)
	{
	    String s0 = data[0];
	    if (s0.length() > 0 && s0.charAt(0) == '&')
	    {
		setDisplayAttributes(scanList, s0);
		return;
	    }
	}
	// A null or empty array skips the check above and stores DSPATR_NONE.
	int variant = convertDisplayAttributes(data);
	setDisplayAttributes(scanList, variant);
    }

    public void setDisplayAttributes(int scanList[], String variant)
    {
	addConditionedProperty("DSPATR", new ConditionedProperty(scanList, variant));
    } // setDisplayAttributes

    public void setDisplayAttributes(int scanList[], int variant)
    {
	// The same "DSPATR" list can thus hold a mix of string entries and Integer entries, so readers
	// must check the payload type.
	addConditionedProperty("DSPATR", new ConditionedProperty(scanList, 
	    Integer.valueOf(variant)));
    } // setDisplayAttributes

    public ConditionedProperty[] getDisplayAttributes(boolean[] indicatorValues, 
	String responseFormatName)
    {
	return getConditionedProperties("DSPATR", indicatorValues, 
	    responseFormatName);
    } // getDisplayAttributes

    //
    // DUP
    //
    public void setActivateDupKey(int scanList[], int option, String defaultValue)
    {
	// The option is boxed alongside the default value in one DUP entry.
	addConditionedProperty("DUP", new ConditionedProperty(scanList, 
	    Integer.valueOf(option), defaultValue));
    } // setActivateDupKey

    public ConditionedProperty[] getActivateDupKey(boolean[] indicatorValues, 
	String responseFormatName)
    {
	return getConditionedProperties("DUP", indicatorValues, 
	    responseFormatName);
    } // getActivateDupKey

    //
    // EDTCDE and such
    //
    public void setEditCode(String editCode, String editCodeOption)
    {
	setEditCode(editCode);
	setEditCodeOption(editCodeOption);
    } // setEditCode

    public void setEditCode(String editCode) { this.editCode = editCode; }

    public String getEditCode() { return editCode; }

    public void setEditCodeOption(String editCodeOption)
    {
	this.editCodeOption = editCodeOption;
    } // setEditCodeOption

    public String getEditCodeOption() { return editCodeOption; }

    public void setEditMask(String editMask) { this.editMask = editMask; }

    public String getEditMask() { return editMask; }

    //
    // EDTWRD
    //
    public void setEditWord(String editWord) { this.editWord = editWord; }

    public String getEditWord() { return editWord; }

    //
    // ERRMSG
    //
    public void setErrorMessage(int scanList[], int msgID, String text)
    {
	addConditionedProperty("ERRMSG", new ConditionedProperty(scanList, 
	    Integer.valueOf(msgID), text));
    } // setErrorMessage

    public ConditionedProperty[] getErrorMessage(boolean[] indicatorValues, 
	String responseFormatName)
    {
	return getConditionedProperties("ERRMSG", indicatorValues, 
	    responseFormatName);
    } // getErrorMessage

    //
    // ERRMSGID
    //
    public void setErrorMessageID(int scanList[], int msgID, String fileName,
	String libName, String text)
    {
	// Stores the numeric ID with file, library and text in one ERRMSGID entry.
	addConditionedProperty("ERRMSGID", new ConditionedProperty(scanList, 
	    Integer.valueOf(msgID), fileName, libName, text));
    } // setErrorMessageID

    public ConditionedProperty[] getErrorMessageID(boolean[] indicatorValues, 
	String responseFormatName)
    {
	return getConditionedProperties("ERRMSGID", indicatorValues, 
	    responseFormatName);
    } // getErrorMessageID

    //
    // FLDCSRPRG
    //
    public void setCursorProgressionField(String fieldName)
    {
	cursorProgressionField = fieldName;
    } // setCursorProgressionField

    public String getCursorProgressionField() { return cursorProgressionField; }

    //
    // FLTFIXDEC
    //
    public void setFloatingPointToFixedDecimal(boolean fixDecimal)
    {
	floatingPointToFixedDecimal = fixDecimal;
    } // setFloatingPointToFixedDecimal

    public boolean getFloatingPointToFixedDecimal()
    {
	return floatingPointToFixedDecimal;
    } // getFloatingPointToFixedDecimal

    //
    // FLTPCN and FLTPCN-variants (FLOATING POINT PRECISION)
    //
    public void setFloatingPointIsDoublePrecision(boolean doublePrecision)
    {
	floatingPointIsDoublePrecision = doublePrecision;
    } // setFloatingPointIsDoublePrecision

    public boolean getFloatingPointIsDoublePrecision()
    {
	return floatingPointIsDoublePrecision;
    } // getFloatingPointIsDoublePrecision

    //
    // HELP
    //
    public void setHelpID(int helpID) { this.helpID = helpID; }

    public int getHelpID() { return helpID; }

    //
    // HTML
    //
    public void setHTML(String html) { this.html = html; }

    public String getHTML() { return html; }

    //
    // MAPVAL
    //
    public void setMapValues(String values[]) { this.mapValues = values; }

    public String[] getMapValues() { return mapValues; }

    //
    // MLTCHCFLD
    //
    public void setMultipleChoiceField(String fieldNames[]) 
    {
	multipleChoiceField = fieldNames;
    } // setMultipleChoiceField

    public String[] getMultipleChoiceField() { return multipleChoiceField; }

    //
    // MNUBARCHC
    //
    public void setMenuBarChoice(int scanList[], int action,
	String nlsNumber, String nlsText, String menuBarItem)
    {
	// The action code is boxed and kept with the three text parts of the menu-bar choice.
	addConditionedProperty("MNUBARCHC", new ConditionedProperty(scanList,
	    Integer.valueOf(action), nlsNumber, nlsText, menuBarItem));
    } // setMenuBarChoice

    public ConditionedProperty[] getMenuBarChoice(boolean[] indicatorValues, 
	String responseFormatName)
    {
	return getConditionedProperties("MNUBARCHC", indicatorValues, 
	    responseFormatName);
    } // getMenuBarChoice

    //
    // MNUBARSEP
    //
    public void setMenuBarSeparator(int scanList[], String data[])
    {
	addConditionedProperty("MNUBARSEP", new ConditionedProperty(scanList, data));
    } // setMenuBarSeparator

    public ConditionedProperty[] getMenuBarSeparator(boolean[] indicatorValues, 
	String responseFormatName)
    {
	return getConditionedProperties("MNUBARSEP", indicatorValues, 
	    responseFormatName);
    } // getMenuBarSeparator

    //
    // MSGCON
    //
    public void setMessageConstant(int scanList[], int msgIDIndex, String msgID,
	String msgFile)
    {
	addConditionedProperty("MSGCON", new ConditionedProperty(scanList, 
	    Integer.valueOf(msgIDIndex), msgID, msgFile));
    } // setMessageConstant

    public ConditionedProperty[] getMessageConstant(boolean[] indicatorValues, 
	String responseFormatName)
    {
	return getConditionedProperties("MSGCON", indicatorValues, 
	    responseFormatName);
    } // getMessageConstant

    //
    // MSGID
    //
    public void setMessageID(int scanList[], String msgID, String msgFile,
	String msgDataField)
    {
	addConditionedProperty("MSGID", new ConditionedProperty(scanList, msgID, 
	    msgFile, msgDataField));
    } // setMessageID

    public ConditionedProperty[] getMessageID(boolean[] indicatorValues, 
	String responseFormatName)
    {
	return getConditionedProperties("MSGID", indicatorValues, 
	    responseFormatName);
    } // getMessageID

    //
    // NOCCSID
    //
    public void setNoCCSID(boolean noCCSID)
    {
	this.noCCSID = noCCSID;
    } // setNoCCSID

    public boolean getNoCCSID() { return noCCSID; }

    //
    // PSHBTNCHC
    //
    public void setPushButtonFieldChoice(int scanList[], int fieldNum, String text,
	String code, boolean pressed)
    {
	addConditionedProperty("PSHBTNCHC", new ConditionedProperty(scanList, 
	    Integer.valueOf(fieldNum), text, code, Boolean.valueOf(pressed)));
    } // setPushButtonFieldChoice

    public ConditionedProperty[] getPushButtonFieldChoice(boolean[] 
	indicatorValues, String responseFormatName)
    {
	return getConditionedProperties("PSHBTNCHC", indicatorValues, 
	    responseFormatName);
    } // getPushButtonFieldChoice

    //
    // PSHBTNFLD
    //
    public void setPushButtonField(String fieldNames[])
    {
	pushButtonField = fieldNames;
    } // setPushButtonField

    public String[] getPushButtonField() { return pushButtonField; }

    //
    // RANGE
    //
    public void setRange(String lo, String hi)
    {
	setRangeLowValue(lo);
	setRangeHighValue(hi);
    } // setRange

    public void setRangeLowValue(String rangeLo) { this.rangeLo = rangeLo; }

    public String getRangeLowValue() { return rangeLo; }

    public void setRangeHighValue(String rangeHi) { this.rangeHi = rangeHi; }

    public String getRangeHighValue() { return rangeHi; }

    //
    // SFLCHCCTL
    //
    public void setSubfileChoiceControl(String fieldName, String msgFile)
    {
	setSubfileChoiceControl(fieldName);
	setSubfileChoiceControlMessageFile(msgFile);
    } // setSubfileChoiceControl

    public void setSubfileChoiceControl(String fieldName)
    {
	subfileChoiceControl = fieldName;
    } // setSubfileChoiceControl

    public String getSubfileChoiceControl() { return subfileChoiceControl; }

    public void setSubfileChoiceControlMessageFile(String msgFile)
    {
	subfileChoiceControlMessageFile = msgFile;
    } // setSubfileChoiceControlMessageFile

    public String getSubfileChoiceControlMessageFile()
    {
	return subfileChoiceControlMessageFile;
    } // getSubfileChoiceControlMessageFile

    //
    // SFLCSRPRG
    //
    public void setSubfileCursorProgression(boolean progression)
    {
	subfileCursorProgression = progression;
    } // setSubfileCursorProgression

    public boolean getSubfileCursorProgression() { return subfileCursorProgression; }

    //
    // SFLMSGKEY
    //
    public void setSubfileMessageKey(boolean msgKey)
    {
	subfileMessageKey = msgKey;
    } // setSubfileMessageKey

    public boolean getSubfileMessageKey() { return subfileMessageKey; }

    //
    // SFLPGMQ
    //
    public void setSubfileProgramMessageQueue(int msgNum)
    {
	subfileProgramMessageQueue = msgNum;
    } // setSubfileProgramMessageQueue

    public int getSubfileProgramMessageQueue() { return subfileProgramMessageQueue; }

    //
    // SFLRCDNBR
    //
    public void setSubfileRecordNumber(boolean isCursor, boolean isTop)
    {
	setIsSubfileRecordNumberField(true);
	setSubfileRecordNumberIsCursor(isCursor);
	setSubfileRecordNumberIsTop(isTop);
    } // setSubfileRecordNumber

    public boolean getIsSubfileRecordNumberField() { return isSubfileRecordNumberField; }

    public void setIsSubfileRecordNumberField(boolean isSubfileRecordNumberField)
    {
	this.isSubfileRecordNumberField = isSubfileRecordNumberField;
    } // setIsSubfileRecordNumberField

    public void setSubfileRecordNumberIsCursor(boolean isCursor)
    {
	subfileRecordNumberIsCursor = isCursor;
    } // setSubfileRecordNumberIsCursor

    public boolean getSubfileRecordNumberIsCursor() { return subfileRecordNumberIsCursor; }

    public void setSubfileRecordNumberIsTop(boolean isTop)
    {
	subfileRecordNumberIsTop = isTop;
    } // setSubfileRecordNumberIsTop

    public boolean getSubfileRecordNumberIsTop() { return subfileRecordNumberIsTop; }

    //
    // SFLROLVAL
    //
    public void setSubfileRollValue(boolean rollValue)
    {
	subfileRollValue = rollValue;
    } // setSubfileRollValue

    public boolean getSubfileRollValue() { return subfileRollValue; }

    //
    // SFLSCROLL
    //
    public void setSubfileScroll(boolean subfileScroll)
    {
	this.subfileScroll = subfileScroll;
    } // setSubfileScroll

    public boolean getSubfileScroll() { return subfileScroll; }

    //
    // SNGCHCFLD
    //
    public void setSingleChoiceSelectionField(String fieldNames[])
    {
	singleChoiceSelectionField = fieldNames;
    } // setSingleChoiceSelectionField

    public String[] getSingleChoiceSelectionField() 
    {
	return singleChoiceSelectionField;
    } // getSingleChoiceSelectionField

    //
    // SYSNAME
    //
    public void setSystemName(boolean systemName)
    {
	this.systemName = systemName;
    } // setSystemName

    public boolean getSystemName() { return systemName; }

    //
    // TIME
    //
    public void setTime(boolean time)
    {
	this.time = time;
    } // setTime

    public boolean getTime() { return time; }

    //
    // TIMFMT
    //
    public void setTimeFormat(String timeFormat)
    {
	this.timeFormat = timeFormat;
    } // setTimeFormat

    public String getTimeFormat() { return timeFormat; }

    //
    // TIMSEP
    //
    public void setTimeSeparator(String timeSeparator)
    {
	this.timeSeparator = timeSeparator;
    } // setTimeSeparator

    public String getTimeSeparator() { return timeSeparator; }

    //
    // USER
    //
    public void setUser(boolean user)
    {
	this.user = user;
    } // setUser

    public boolean getUser() { return user; }

    //
    // VALUES
    //
    public void setValues(String values[])
    {
	this.values = values;
    } // setValues

    public String[] getValues() { return values; }

    //=========================================================================
    // Getters and Setters for the Keywords found at the Response Format Level
    //=========================================================================

    //
    // HLPARA
    //
    public void setHelpArea(String helpArea[])
    {
	this.helpArea = helpArea;
    } // setHelpArea

    public String[] getHelpArea() { return helpArea; }

    //
    // HLPBDY
    //
    public void setHelpBoundary(int scanList[], boolean helpBoundary)
    {
	addConditionedProperty("HLPBDY", 
	    new ConditionedProperty(scanList, Boolean.valueOf(helpBoundary)));
    } // setHelpBoundary

    public ConditionedProperty[] getHelpBoundary(boolean[] indicatorValues, 
	String responseFormatName)
    {
	return getConditionedProperties("HLPBDY", indicatorValues, 
	    responseFormatName);
    } // getHelpBoundary

    //
    // HLPEXCLD
    //
    public void setHelpExcluded(int scanList[], boolean helpExcluded)
    {
	addConditionedProperty("HLPEXCLD", 
	    new ConditionedProperty(scanList, Boolean.valueOf(helpExcluded)));
    } // setHelpExcluded

    public ConditionedProperty[] getHelpExcluded(boolean[] indicatorValues, 
	String responseFormatName)
    {
	return getConditionedProperties("HLPEXCLD", indicatorValues, 
	    responseFormatName);
    } // getHelpExcluded

    //
    // HLPDOC
    //
    public void setHelpDocument(int scanList[], String docName, 
	String docTitle, String docSection)
    {
	addConditionedProperty("HLPDOC", 
	    new ConditionedProperty(scanList, docName, docTitle, docSection));
    } // setHelpDocument

    public ConditionedProperty[] getHelpDocument(boolean[] indicatorValues, 
	String responseFormatName)
    {
	// Includes the file's HLPDOC entries after the field's own, but not the record's;
	// getHelpRecord below does the same.
	return getConditionedProperties("HLPDOC", indicatorValues, 
	    responseFormatName, true, false);
    } // getHelpDocument

    //
    // HLPRCD
    //
    public void setHelpRecord(int scanList[], String formatName, String memberName)
    {
	addConditionedProperty("HLPRCD", 
	    new ConditionedProperty(scanList, formatName, memberName));
    } // setHelpRecord

    public ConditionedProperty[] getHelpRecord(boolean[] indicatorValues, 
	String responseFormatName)
    {
	return getConditionedProperties("HLPRCD", indicatorValues, 
	    responseFormatName, true, false);
    } // getHelpRecord

    //
    // CHECK
    //
    public void setCheckValidation(int scanList[], String data[])
    {
	// Tokens are turned into a CHECK_ bitmask before storing; e.g. {"ME","rz"} gives 0x0002 |
	// 0x2000 = 0x2002.
	int variant = convertCheckParams(data);
	setCheckValidation(scanList, variant);
    } // setCheckValidation

    public void setCheckValidation(int scanList[], int checkValidation)
    {
	addConditionedProperty("CHECK", new ConditionedProperty(scanList, 
	    Integer.valueOf(checkValidation)));
    } // setCheckValidation

    public ConditionedProperty[] getCheckValidation(boolean[] indicatorValues, 
	String responseFormatName)
    {
	// CHECK merges entries from all three levels, field first, then record, then file.
	return getConditionedProperties("CHECK", indicatorValues, 
	    responseFormatName, true, true);
    } // getCheckValidation

    //*************************************************************************
    //*** Values not set on this field fall back to the record's values.
    //*************************************************************************

    //
    // CHGINPDFT
    //
    public void setChangeInputDefaults(String values[])
    {
	// Setting null still counts as set, so the getter then returns null instead of the record's
	// value.
	changeInputDefaultsSet = true;
	changeInputDefaults = values;
    } // setChangeInputDefaults

    public String[] getChangeInputDefaults()
    {
	if (changeInputDefaultsSet)
	    return changeInputDefaults;
	// Falls back to the record; with no record this throws NullPointerException.
	return displayRecordObject.getChangeInputDefaults();
    } // getChangeInputDefaults

    //
    // ENTFLDATR
    //
    public void setEntryFieldAttributes(int scanList[], String attr[])
    {
	addConditionedProperty("ENTFLDATR", 
	    new ConditionedProperty(scanList, attr));
    } // setEntryFieldAttributes

    public ConditionedProperty[] getEntryFieldAttributes(boolean[] 
	indicatorValues, String responseFormatName)
    {
	// Like CHECK, ENTFLDATR merges field, record and file entries.
	return getConditionedProperties("ENTFLDATR", indicatorValues, 
	    responseFormatName, true, true);
    } // getEntryFieldAttributes

    //
    // Descriptive text for an indicator
    //
    public void setDescriptiveTextForIndicator(int index, String text)
    {
	// An index outside 0 to 99 makes the assignment throw, and the catch drops the call without
	// storing anything.
	try
	{
	    descriptiveTextSet[index] = true;
	    descriptiveText[index] = text;
	}
	catch (Exception exc) { }
    } // setDescriptiveTextForIndicator

    public String getDescriptiveTextForIndicator(int index)
    {
	try
	{
	    // A set slot wins even when its text is null; an unset slot asks the record, and any
	    // exception on the way, including a null record or bad index, yields null.
	    if (descriptiveTextSet[index])
		return descriptiveText[index];
	    return displayRecordObject.getDescriptiveTextForIndicator(index);
	}
	catch (Exception exc) { return null;}
    } // getDescriptiveTextForIndicator

    public void setValidateNumeric(boolean validate)
    {
	// Marks the value as given here so that a stored false still overrides the record.
	setValidateNumeric = true;
	validateNumeric = validate;
    } // setValidateNumeric

    public boolean getValidateNumeric()
    {
	if (setValidateNumeric)
	    return validateNumeric;
	// Same fallback pattern as getChangeInputDefaults; the record must be non-null when this field
	// never set the value.
	return displayRecordObject.getValidateNumeric();
    } // getValidateNumeric

    public void setWordWrap(boolean wrap)
    {
	setWordWrap = true;
	wordWrap = wrap;
    } // setWordWrap

    public boolean getWordWrap()
    {
	if (setWordWrap)
	    return wordWrap;
	return displayRecordObject.getWordWrap();
    } // getWordWrap

    // 
    // These three are for RM-only keywords
    //
    public void setChange(int change, String changeText)
    {
	// Storing both parts through setChange(int) is what marks them as set; setChangeText alone
	// leaves getChangeText returning the record's text.
	setChange(change);
	setChangeText(changeText);
    } // setChange

    public void setChange(int change)
    {
	changeSet = true;
	this.change = change;
    } // setChange

    public int getChange() 
    {
	if (changeSet)
	    return change;
	// Falls back to the record's change value when setChange was never called.
	return displayRecordObject.getChange();
    } // getChange

    public void setChangeText(String text) 
    {
	changeText = text;
    } // setChangeText

    public String getChangeText()
    {
	// Tested against changeSet, the flag set only by setChange(int).
	if (changeSet)
	    return changeText;
	return displayRecordObject.getChangeText();
    } // getChangeText

    //
    // OVRATR
    //
    public void setOverrideAttribute(int scanList[], boolean overrideAttributes)
    {
	addConditionedProperty("OVRATR", new ConditionedProperty(scanList,
	    Boolean.valueOf(overrideAttributes)));
    } // setOverrideAttribute

    public ConditionedProperty[] getOverrideAttribute(boolean[] indicatorValues, 
	String responseFormatName)
    {
	// OVRATR, OVRDTA and PUTRETAIN merge the record's entries but not the file's.
	return getConditionedProperties("OVRATR", indicatorValues, 
	    responseFormatName, false, true);
    } // getOverrideAttribute

    //
    // OVRDTA
    //
    public void setOverrideData(int scanList[], boolean overrideData)
    {
	addConditionedProperty("OVRDTA", new ConditionedProperty(scanList,
	    Boolean.valueOf(overrideData)));
    } // setOverrideData

    public ConditionedProperty[] getOverrideData(boolean[] indicatorValues, 
	String responseFormatName)
    {
	return getConditionedProperties("OVRDTA", indicatorValues, 
	    responseFormatName, false, true);
    } // getOverrideData

    //
    // PUTRETAIN
    //
    public void setPutRetain(int scanList[], boolean putRetain)
    {
	addConditionedProperty("PUTRETAIN", new ConditionedProperty(scanList,
	    Boolean.valueOf(putRetain)));
    } // setPutRetain

    public ConditionedProperty[] getPutRetain(boolean[] indicatorValues, 
	String responseFormatName)
    {
	return getConditionedProperties("PUTRETAIN", indicatorValues, 
	    responseFormatName, false, true);
    } // getPutRetain

    public void setTextDescription(String text) 
    {
	textDescriptionSet = true;
	textDescription = text;
    } // setTextDescription
 
    public String getTextDescription()
    {
	// A text set to null here still overrides the record's description.
	if (textDescriptionSet)
	    return textDescription;
	return displayRecordObject.getTextDescription();
    } // getTextDescription

    //=========================================================================
    //==================== Conversion Methods =================================
    //=========================================================================

    //
    // Convert the supplied field-level check keywords into a bitmapped integer
    //
    public static int convertCheckParams(String data[])
    {
	// Parses the whole array from index 0.
	return convertCheckParams(data, 0);
    } // convertCheckParams

    //
    // Convert the supplied field-level check keywords into a bitmapped integer
    // Parse starting from the supplied index
    //
    public static int convertCheckParams(String data[], int start)
    {
	// Starts at CHECK_NONE and ORs in one bit per recognised token; a null array gives 0 and a
	// start past the end gives 0.
	int result = CHECK_NONE;
	if (data == null)
	    return result;
	for (int ii=start; ii<data.length; ii++)
	{
	    String data1 = data[ii];
	    // Matching ignores case, unknown tokens and null entries are skipped, and repeating a
	    // token sets the same bit again, so order and duplicates do not change the result.
	    if ("AB".equalsIgnoreCase(data1))
		result |= CHECK_AB;
	    else if ("ME".equalsIgnoreCase(data1))
		result |= CHECK_ME;
	    else if ("MF".equalsIgnoreCase(data1))
		result |= CHECK_MF;
	    else if ("M10".equalsIgnoreCase(data1))
		result |= CHECK_M10;
	    else if ("M10F".equalsIgnoreCase(data1))
		result |= CHECK_M10F;
	    else if ("M11".equalsIgnoreCase(data1))
		result |= CHECK_M11;
	    else if ("M11F".equalsIgnoreCase(data1))
		result |= CHECK_M11F;
	    else if ("VN".equalsIgnoreCase(data1))
		result |= CHECK_VN;
	    else if ("VNE".equalsIgnoreCase(data1))
		result |= CHECK_VNE;
	    else if ("ER".equalsIgnoreCase(data1))
		result |= CHECK_ER;
	    else if ("FE".equalsIgnoreCase(data1))
		result |= CHECK_FE;
	    else if ("LC".equalsIgnoreCase(data1))
		result |= CHECK_LC;
	    else if ("RB".equalsIgnoreCase(data1))
		result |= CHECK_RB;
	    else if ("RZ".equalsIgnoreCase(data1))
		result |= CHECK_RZ;
	    else if ("RL".equalsIgnoreCase(data1))
		result |= CHECK_RL;
	    else if ("RLTB".equalsIgnoreCase(data1))
		result |= CHECK_RLTB;
	}
	return result;
    } // convertCheckParams

    //
    // Convert the supplied field-level display attribute keywords into a
    // bitmapped integer
    //
    public int convertDisplayAttributes(String data[])
    {
	// Instance method, unlike convertCheckParams, though it reads no instance state.
	return convertDisplayAttributes(data, 0);
    } // convertDisplayAttributes

    public int convertDisplayAttributes(String data[], int start)
    {
	// Same pattern as convertCheckParams: 0 for a null array, unknown tokens ignored, case
	// ignored.
	int result = DSPATR_NONE;
	if (data == null)
	    return result;
	for (int ii=start; ii<data.length; ii++)
	{
	    String data1 = data[ii];
	    if ("BL".equalsIgnoreCase(data1))
		result |= DSPATR_BL;
	    else if ("CS".equalsIgnoreCase(data1))
		result |= DSPATR_CS;
	    else if ("HI".equalsIgnoreCase(data1))
		result |= DSPATR_HI;
	    else if ("ND".equalsIgnoreCase(data1))
		result |= DSPATR_ND;
	    else if ("PC".equalsIgnoreCase(data1))
		result |= DSPATR_PC;
	    else if ("RI".equalsIgnoreCase(data1))
		result |= DSPATR_RI;
	    else if ("UL".equalsIgnoreCase(data1))
		result |= DSPATR_UL;
	    else if ("MDT".equalsIgnoreCase(data1))
		result |= DSPATR_MDT;
	    else if ("OID".equalsIgnoreCase(data1))
		result |= DSPATR_OID;
	    else if ("PR".equalsIgnoreCase(data1))
		result |= DSPATR_PR;
	    else if ("SP".equalsIgnoreCase(data1))
		result |= DSPATR_SP;
	}
	return result;
    } // convertDisplayAttributes

    //
    // Convert the supplied field-level color keywords into a bitmapped integer
    //
    public int convertColorParams(String data[])
    {
	return convertColorParams(data, 0);
    } // convertColorParams

    //
    // Convert the supplied field-level color keywords into a bitmapped integer
    // Parse the data starting at the supplied "start"
    //
    public int convertColorParams(String data[], int start)
    {
	// Colour tokens are OR'ed like the other bitmasks, so several colours merge their bits instead
	// of the last one winning.
	int result = COLOR_NONE;
	if (data == null)
	    return result;
	for (int ii=start; ii<data.length; ii++)
	{
	    String data1 = data[ii];
	    // "GRN" ORs in 0, so a green-only token list gives the same 0 as no colour.
	    if ("BLU".equalsIgnoreCase(data1))
		result |= COLOR_BLUE;
	    else if ("GRN".equalsIgnoreCase(data1))
		result |= COLOR_GREEN;
	    else if ("PNK".equalsIgnoreCase(data1))
		result |= COLOR_PINK;
	    else if ("RED".equalsIgnoreCase(data1))
		result |= COLOR_RED;
	    else if ("TRQ".equalsIgnoreCase(data1))
		result |= COLOR_TURQUOISE;
	    else if ("YLW".equalsIgnoreCase(data1))
		result |= COLOR_YELLOW;
	    else if ("WHT".equalsIgnoreCase(data1))
		result |= COLOR_WHITE;
	}
	return result;
    } // convertColorParams

    public int convertCompOperator(String op)
    {
	// 0 is returned for null or any unrecognised operator; it matches no COMP_ constant.
	int result = 0;
	if (op == null)
	    return result;
	if ("EQ".equalsIgnoreCase(op))
	    result = COMP_EQ;
	else if ("NE".equalsIgnoreCase(op))
	    result = COMP_NE;
	else if ("LT".equalsIgnoreCase(op))
	    result = COMP_LT;
	else if ("NL".equalsIgnoreCase(op))
	    result = COMP_NL;
	else if ("GT".equalsIgnoreCase(op))
	    result = COMP_GT;
	else if ("NG".equalsIgnoreCase(op))
	    result = COMP_NG;
	else if ("LE".equalsIgnoreCase(op))
	    result = COMP_LE;
	else if ("GE".equalsIgnoreCase(op))
	    result = COMP_GE;
	return result;
    } // convertCompOperator

    //=========================================================================
    //===================== BUFFER METHODS ====================================
    //=========================================================================

    public boolean setOutputBufferUsingValue(String value, byte buffer[],
	int bufferOffset, int bytesToWrite)
    {
	// Writes the value at the caller's offset plus this field's output-buffer offset; the input
	// variant below differs only in which stored offset it adds.
	return setBufferUsingValue(value, buffer, bufferOffset, bytesToWrite, 
	    getOutputBufferOffset());
    } // setOutputBufferUsingValue

    public boolean setInputBufferUsingValue(String value, byte buffer[],
	int bufferOffset, int bytesToWrite)
    {
	return setBufferUsingValue(value, buffer, bufferOffset, bytesToWrite, 
	    getInputBufferOffset());
    } // setInputBufferUsingValue

    /**
     * Returns false only for a null buffer, a missing field definition, or a zoned conversion that
     * refuses the value; the float, double and character writers always return true.
     */
    private boolean setBufferUsingValue(String value, byte buffer[], 
	int bufferOffset, int bytesToWrite, int bufferOffset2)
    {
	if (debugMode && buffer == null)
	    debug("setBufferUsingValue: buffer[] is null");
	if (buffer == null)
	    return false;
	DDSField field = getDDSField();
	if (field == null)
	    return false;
	int fieldLen = field.getLength();
	int scale = field.getDecimalPositions();
	char type = field.getDatatype();
	// Example: caller offset 100 plus stored offset 20 gives loc 120; with field length 5,
	// endingLoc is 125 unless bytesToWrite is smaller, in which case it is cut to bytesToWrite.
	int loc = bufferOffset + bufferOffset2;
	int endingLoc = loc + fieldLen;
	// bytesToWrite acts as an absolute end index in the buffer, not a count from loc, so the write
	// stops there.
	if (endingLoc > bytesToWrite)
	    endingLoc = bytesToWrite;

	if (debugMode)
	    debug("setBufferUsingValue: loc=" + loc + " endingLoc=" + endingLoc +
		" fieldLen=" + fieldLen + " scale=" + scale + " type=" + type);
    
	// Floating-point fields ignore endingLoc and always write 4 bytes, or 8 when FLTPCN set double
	// precision.
	if (type == 'F')
	{
	    if (!getFloatingPointIsDoublePrecision())
		return setFloatBytesFromString(value, buffer, loc);
	    else
		return setDoubleBytesFromString(value, buffer, loc);
	}
	// A non-negative scale selects zoned-decimal output; a negative one falls through to plain
	// characters.
	if (scale >= 0)
	{
	    // Type 'D' is written with scale 0 whatever decimal positions the field declares.
	    if (type == 'D')
		return setZonedDecimalBytesFromString(value, fieldLen,
		    0, false, buffer, loc, endingLoc);
	    else
		return setZonedDecimalBytesFromString(value, fieldLen,
		    scale, type == 'S', buffer, loc, endingLoc);
	}
	// Character fields: one byte per character, padded or cut to the field.
	return setBytesFromString(value, buffer, loc, endingLoc);
    } // setBufferUsingValue

    /**
     * Copies the low 8 bits of each character from startingLoc up to endingLoc, padding with
     * spaces once the value runs out and dropping characters beyond endingLoc. Example: "AB" into
     * positions 10 to 14 writes 'A','B',' ',' '. A null value fills the range with spaces; always
     * returns true.
     */
    public static boolean setBytesFromString(String value, byte buffer[], int startingLoc,  
	int endingLoc)
    {
	int loc = startingLoc;
	int len = 0;
	int vLoc = 0;

	if (value != null)
	    len = value.length();

	while(loc < endingLoc)
	{
	    char c = ' ';

	    if (vLoc < len)
		c = value.charAt(vLoc);

	    // Characters above 0xFF keep only their low byte.
	    buffer[loc] = (byte)(0x00ff & c);

	    if (debugMode)
		debug("setBytesFromString: value=(" + value + ") c=" + 
		    Integer.toHexString(c&0xff));

	    loc++;
	    vLoc++;
	}
	return true;
    } // setBytesFromString

    /**
     * Stores the value as a 4-byte big-endian float; null or unparseable text is written as 0.0,
     * and always returns true.
     */
    public static boolean setFloatBytesFromString(String value, byte buffer[], int startingLoc)
    {
	float f = 0.0f;
	try
	{
	    // Parsed as a double, then narrowed to float, so precision beyond float is lost;
	    // Double.valueOf(null) throws and is caught, leaving 0.0f.
	    f = (float) Double.valueOf(value).doubleValue();
	}
	catch (Exception exc) { }

	// Example: "1.5" has bits 0x3FC00000, written as 3F C0 00 00, highest byte first.
	int c = Float.floatToIntBits(f);
	// If the buffer is too short, the bytes that fit stay written and the index exception is
	// swallowed.
	try
	{
	    buffer[startingLoc]     = (byte)((c >> 24) & 0xff);
	    buffer[startingLoc + 1] = (byte)((c >> 16) & 0xff);
	    buffer[startingLoc + 2] = (byte)((c >>  8) & 0xff);
	    buffer[startingLoc + 3] = (byte)( c        & 0xff);
	}
	catch (Exception exc) { }
	return true;
    } // setFloatBytesFromString

    public static boolean setDoubleBytesFromString(String value, byte buffer[], int startingLoc)
    {
	double d = 0.0;
	try
	{
	    // Unparseable or null text leaves d at 0.0, like the float version.
	    d = Double.valueOf(value).doubleValue();
	}
	catch (Exception exc) { }

	// Example: "1.5" has bits 0x3FF8000000000000, written as 3F F8 00 00 00 00 00 00.
	long c = Double.doubleToLongBits(d);
	// Splits the long into a high and a low 32-bit half, each then written most significant byte
	// first.
	int c1 = (int)(c >> 32);
	int c2 = (int)(c & 0xffffffff);
	try
	{
	    buffer[startingLoc]     = (byte)((c1 >> 24) & 0xff);
	    buffer[startingLoc + 1] = (byte)((c1 >> 16) & 0xff);
	    buffer[startingLoc + 2] = (byte)((c1 >>  8) & 0xff);
	    buffer[startingLoc + 3] = (byte)( c1        & 0xff);
	    buffer[startingLoc + 4] = (byte)((c2 >> 24) & 0xff);
	    buffer[startingLoc + 5] = (byte)((c2 >> 16) & 0xff);
	    buffer[startingLoc + 6] = (byte)((c2 >>  8) & 0xff);
	    buffer[startingLoc + 7] = (byte)( c2        & 0xff);
	}
	catch (Exception exc) { }
	return true;
    } // setDoubleBytesFromString

    //
    // Remove all non-numeric characters from the given numeric string
    //
    //    @param str
    //	  @param length The field length
    //	  @param scale The number of decimals digits
    //	  @param blankIfZero Set to blanks (true) or leave unchanged (false)?
    //	  @param cutDecimal Ignore non-digit decimal characters?
    //	  @param leadingToBlank Are leading zeros convert to blanks?
    //    @return new StringBuffer and negative indicator array[StringBuffer, Boolean]
    //
    public static Object[] removeNonNumerics(String str, int length, int scale, 
	boolean blankIfZero, boolean cutDecimal, boolean leadingToBlank)
    {
	// Normalises a numeric string into a zero-padded digit string at least length characters long,
	// with exactly scale implied decimals, and reports the sign separately. Returns {StringBuffer,
	// Boolean negative}, or null when decimals beyond scale are not all the zero character. Spaces
	// count as zeros; a '-' counts only when it comes first among the kept characters or is the
	// last character; other non-digits are dropped.
	if (str == null)
	    str = "";
	str = str.trim();

	boolean foundOnlyZeros = true;
	int decPos = -1;
	boolean negative = false;
	StringBuffer buffer = new StringBuffer();

	// Padding and space replacement use these two device characters, while the digit test below
	// uses '0' to '9'.
	char EBCDIC_ZERO_DIGIT = AS400TransactionDevice.getZeroCharacter();
	char decimalSeparator = AS400TransactionDevice.getDecimalSeparator();

	for (int ii=0; ii<str.length(); ii++)
	{
	    char c = str.charAt(ii);
	    if (c == ' ')
	    {
		// An embedded space stands for a zero digit, so "1 2" keeps three digits.
		buffer.append(EBCDIC_ZERO_DIGIT);
	    }
	    // 0-9 and reset foundOnlyZeros
	    else if (c >= '0' && c <= '9')
	    {
		buffer.append(c);
		if (foundOnlyZeros && c != '0')
		    foundOnlyZeros = false;
	    }
	    //
	    // A leading or trailing minus sign makes the value negative
	    //
	    else if (c == '-')
	    {
		// "-12" and "12-" are negative; in "1-2" the minus is ignored.
		if (buffer.length() == 0 || ii == str.length() - 1)
		    negative = true;
	    }
	    else if (c == decimalSeparator && !cutDecimal)
		decPos = buffer.length();
	    //
	    // The last character may carry the negative sign in its zone bits
	    //
	    else if (ii == str.length() - 1 && ((c & 0xff) & 0x40) == 0x40)
	    {
		negative = true;
		buffer.append((char)((c & 0xff) & ~0x40));
		if (foundOnlyZeros && c != '0')
		    foundOnlyZeros = false;
	    }
	}
	//
	// if the decimal pos is not set, then set it
	//
	if (decPos < 0)
	{
	    // Without a separator, a non-cut value is taken as a whole number; a cut value has its
	    // last scale digits treated as decimals, e.g. "125" with scale 2 gives decPos 1, that is
	    // 1.25.
	    if (!cutDecimal)
		decPos = buffer.length(); 
	    else
		decPos = buffer.length() - scale;
	}
	//
	// Granted that we have a decimal position, then convert the 
	// value using it.
	//
	if (decPos >= 0)
	{
	    // decLen counts the digits after the decimal position.
	    int decLen = buffer.length() - decPos;
	    //
	    // Append zeros if the decimal length is not long enough
	    //
	    if (scale > decLen)
	    {
		// Example with '.' as separator: "12.5", scale 2 gives digits "125", decPos 2, decLen 1,
		// so one zero character is appended to make "125" plus zero.
		int newZeros = scale - decLen;
		for (int ii=0; ii<newZeros; ii++)
		    buffer.append(EBCDIC_ZERO_DIGIT);
	    }
	    //
	    // If the decimal length is too long, then remove zeros only
	    //
	    else if (scale < decLen)
	    {
		// Only trailing zero characters may be dropped; "1.2300" with scale 2 is cut to "123",
		// while a non-zero digit past the scale makes the method return null.
		for (int ii=decPos+scale; ii<decPos+decLen; ii++)
		{
		    char c = buffer.charAt(ii);
		    if (c != EBCDIC_ZERO_DIGIT)
			return null;
		}
		buffer.setLength(decPos+scale);
	    }
	}
	//
	// No decimal pos and we don't cut the decimal point
	//
	else if (!cutDecimal)
	{
	    if (scale > 0)
	    {
		for (int ii=0; ii<scale; ii++)
		    buffer.append(EBCDIC_ZERO_DIGIT);
	    }
	}
	//
	// No decimal pos and we cut the decimals and there are not enough
	// total digits.
	//
	else if (scale > 0 && buffer.length() < scale)
	{
	    // Reached only when cutDecimal made decPos negative, i.e. fewer digits than scale.
	    // Example: "5" with scale 2 gives one zero inserted in front; an empty value with scale 2
	    // ends up as two zero characters.
	    int newZeros = scale - buffer.length();
	    //
	    // An empty value gets one zero appended before padding on the left
	    //
	    if (newZeros > 0 && buffer.length() == 0)
	    {
		buffer.append(EBCDIC_ZERO_DIGIT);
		newZeros--;
	    }
	    for (int ii=0; ii<newZeros; ii++)
		buffer.insert(0, EBCDIC_ZERO_DIGIT);
	}
	//
	// Pad on the left with zeros up to the full length
	//
	if (buffer.length() < length)
	{
	    // Left padding makes the result at least length characters; a longer result is returned
	    // unchanged for the caller to judge. Example: four digits and length 5 gives one zero in
	    // front.
	    int newZeros = length - buffer.length();
	    //
	    // An empty value gets one zero appended before padding on the left
	    //
	    if (newZeros > 0 && newZeros == length)
	    {
		// Only an empty buffer has newZeros equal to length; it becomes all zero characters, as
		// left padding alone would give.
		buffer.append(EBCDIC_ZERO_DIGIT);
		newZeros--;
	    }
	    for (int ii=0; ii<newZeros; ii++)
		buffer.insert(0, EBCDIC_ZERO_DIGIT);
	}
	// An all-zero value with blankIfZero becomes length spaces and is never reported negative.
	if (foundOnlyZeros && blankIfZero)
	{
	    negative = false;
	    try
	    {
		// A length longer than this constant makes substring throw, and the catch keeps the
		// zero-filled buffer.
		final String BLANKS = "                                                       ";
		buffer = new StringBuffer(BLANKS.substring(0, length));
	    }
	    catch (Exception exc) { }
	}
	else if (leadingToBlank)
	{
	    // Blanks leading zero characters only in the integer part, stopping at the first other
	    // character. Example: zero,'1','2','5',zero with scale 2 becomes ' ','1','2','5',zero.
	    int blankLimit = buffer.length() - scale;
	    //
	    // Keep the last digit of a zero value without decimals
	    //
	    if (scale == 0 && foundOnlyZeros)
		blankLimit = blankLimit - 1;
	    // With scale 0 and an all-zero value the limit is lowered by one, so "000" becomes "  0"
	    // and not all spaces.
	    for (int ii=0; ii<blankLimit; ii++)
	    {
		char c = buffer.charAt(ii);
		if (c != EBCDIC_ZERO_DIGIT)
		    break;
		buffer.setCharAt(ii, ' ');
	    }
	}
	// The caller reads element 0 as the digits and element 1 as the sign flag.
	return new Object[]{buffer, Boolean.valueOf(negative)};
    } // removeNonNumerics

    public static boolean setZonedDecimalBytesFromString(String value, 
	int fieldLen, int scale, boolean isSigned, byte buffer[], int startingLoc,
	int endingLoc)
    {
	// No blanking, no decimal cutting, no leading blanks: the value is always zero-filled, and a
	// separator, if present, fixes the decimal point.
	Object results[] = removeNonNumerics(value, fieldLen, scale, 
	    false, false, false);
	if (results == null)
	    return false;
	// results[0] is a StringBuffer; toString gives the digit string to copy.
	String newValue = results[0].toString();
	boolean negative = ((Boolean)results[1]).booleanValue();
	// A value too wide for the field is refused. The screen hands back its own value with the
	// decimals implied and no separator; the zeros appended to it for the scale are cut below.
	if (newValue.length() > fieldLen && (scale == 0
	    || (value != null && value.indexOf(AS400TransactionDevice.getDecimalSeparator()) >= 0)))
	    return false;
	//
	// Copy all but the last byte from newValue to buffer;
	// the last byte also holds the sign in its zone.
	//
	int w = 0;
	// Example: "-12" with fieldLen 4, scale 0 normalises to zero,zero,'1','2' with negative true;
	// the loop writes the first three and the last byte becomes '2' (0x32) | 0x40 = 0x72.
	int loc = startingLoc;
	// Writes from the left of the normalized string and stops one byte before endingLoc; of a
	// string longer than the field only the screen's appended zeros are left out, and if it is
	// shorter, charAt throws.
	while(( loc < endingLoc -1 ))
	    buffer[loc++] = (byte)(newValue.charAt(w++) & 0x00ff);
	if ( loc < endingLoc )
	{
	    // The last digit carries the sign: bit 0x40 is set for negative values and left clear
	    // otherwise.
	    int lastDigit = newValue.charAt(w) & 0x00ff;
	    if (negative)
		lastDigit |= 0x40;
	    buffer[loc] = (byte)lastDigit;
	}
	return true;
    } // setZonedDecimalBytesFromString

    //=========================================================================
    //====================== VALUES METHODS ===================================
    //=========================================================================

    //
    // Read the field value using the input buffer offset
    //
    public String getValueFromInputBuffer(byte buffer[], int bufferOffset,
	int bytesToRead)
    {
	// Reads at the caller's offset plus this field's input-buffer offset; the output variant below
	// uses the output offset.
	return getValueFromBuffer(buffer, bufferOffset, bytesToRead, 
	    getInputBufferOffset());
    } // getValueFromInputBuffer

    //
    // Read the field value using the output buffer offset
    //
    public String getValueFromOutputBuffer(byte buffer[], int bufferOffset,
	int bytesToRead)
    {
	return getValueFromBuffer(buffer, bufferOffset, bytesToRead,
	    getOutputBufferOffset());
    } // getValueFromOutputBuffer

    /**
     * Mirrors setBufferUsingValue's offset and type rules; returns null for a null buffer or
     * missing field definition.
     */
    private String getValueFromBuffer(byte buffer[], int bufferOffset, 
	int bytesToRead, int bufferOffset2)
    {
	if (debugMode && buffer == null)
	    debug("getValueFromBuffer: buffer[] is null");
	if (buffer == null)
	    return null;
	DDSField field = getDDSField();
	if (field == null)
	    return null;
	int fieldLen = field.getLength();
	int scale = field.getDecimalPositions();
	char type = field.getDatatype();
	int loc = bufferOffset + bufferOffset2;
	int endingLoc = loc + fieldLen;
	if (endingLoc > bytesToRead)
	    endingLoc = bytesToRead;

	if (debugMode)
	    debug("getValueFromBuffer: loc=" + loc + " endingLoc=" + endingLoc +
		" fieldLen=" + fieldLen + " scale=" + scale + " type=" + type);
    
	// Floating-point fields read 4 or 8 bytes from loc, chosen by the double-precision flag,
	// ignoring endingLoc.
	if (type == 'F')
	{
	    if (!getFloatingPointIsDoublePrecision())
		return getStringFromFloatBytes(buffer, loc);
	    else
		return getStringFromDoubleBytes(buffer, loc);
	}
	// Zoned fields come back as raw digit characters with spaces turned into zeros; the sign stays
	// in the last character's 0x40 bit and no decimal point is inserted.
	if (scale >= 0)
	{
	    if (type == 'D')
		return getStringFromZonedDecimalBytes(fieldLen, 0, buffer,
		    loc, endingLoc);
	    else
		return getStringFromZonedDecimalBytes(fieldLen, scale, buffer,
		    loc, endingLoc);
	}
	// Character fields come back byte for byte, trailing spaces included.
	return getStringFromBytes(buffer, loc, endingLoc);
    } // getValueFromBuffer

    /**
     * Turns each byte into the char with the same 0 to 255 code; an empty range gives an empty
     * string.
     */
    public static String getStringFromBytes(byte buffer[], int startingLoc,
	int endingLoc)
    {
	StringBuffer sb = new StringBuffer();
	for (int ii=startingLoc; ii<endingLoc; ii++)
	{
	    char c = (char)(buffer[ii] & 0xff);
	    sb.append(c);
	}
	return sb.toString();
    } // getStringFromBytes

    /**
     * Assembles 4 bytes, highest first, into float bits; a short buffer leaves the missing low
     * bytes as zero.
     */
    public static String getStringFromFloatBytes(byte buffer[], int startingLoc)
    {
	int c = 0;
	try
	{
	    c |= (buffer[startingLoc]     & 0xff) << 24;
	    c |= (buffer[startingLoc + 1] & 0xff) << 16;
	    c |= (buffer[startingLoc + 2] & 0xff) << 8;
	    c |= (buffer[startingLoc + 3] & 0xff);
	}
	catch (Exception exc) { }
	// "" + f uses Float.toString, e.g. bits 0x3FC00000 give "1.5".
	float f = Float.intBitsToFloat(c);

	// FIXME: Need to deal with precision instead of relying
	//        on Float.toString
	return "" + f;
    } // getStringFromFloatBytes

    /**
     * Builds the first four bytes as the upper word, shifts it left 32 bits, then ORs in the next
     * four as the lower word before converting with Double.toString.
     */
    public static String getStringFromDoubleBytes(byte buffer[], int startingLoc)
    {
	long c = 0;
	try
	{
	    c |= (buffer[startingLoc] & 0xff) << 24;
	    c |= (buffer[startingLoc      + 1] & 0xff) << 16;
	    c |= (buffer[startingLoc      + 2] & 0xff) <<  8;
	    c = (c | (buffer[startingLoc  + 3] & 0xff)) << 32;
	    c |= (long)(buffer[startingLoc + 4] & 0xff) << 24;
	    c |= (buffer[startingLoc + 5]     & 0xff) << 16;
	    c |= (buffer[startingLoc + 6]     & 0xff) <<  8;
	    c |= (buffer[startingLoc + 7]     & 0xff);
	}
	catch (Exception exc) { }
	double d = Double.longBitsToDouble(c);

	// FIXME: Need to deal with precision instead of relying
	//        on Double.toString
	return Double.toString(d);
    } // getStringFromDoubleBytes

    /**
     * Copies each byte from startingLoc to endingLoc as a character, turning spaces into
     * AS400Field's zero character; the last byte is copied unchanged apart from that, so a sign
     * held in its 0x40 bit is passed through to the caller.
     */
    public static String getStringFromZonedDecimalBytes(int fieldLen,
	int scale, byte buffer[], int startingLoc, int endingLoc)
    {
	StringBuffer sb = new StringBuffer();
	int loc = startingLoc;
	// This zero character comes from AS400Field, whereas removeNonNumerics takes its zero from
	// AS400TransactionDevice.
	char zeroDigit = AS400Field.getZeroCharacter();
	while(loc < endingLoc - 1)
	{
	    char c = (char)(buffer[loc] & 0xff);
	    if (c == ' ')
		c = zeroDigit;
	    sb.append(c);
	    loc++;
	}
	if (loc < endingLoc)
	{
	    char c = (char)(buffer[loc] & 0xff);
	    if (c == ' ')
		c = zeroDigit;
	    sb.append(c);
	}
	return sb.toString();
    } // getStringFromZonedDecimalBytes

    /**
     * Reads the field at bufferOffset plus the output-buffer offset and returns it as an int;
     * there is no null check, so a field without a DDS definition throws NullPointerException.
     */
    public int getIntegerFieldValue(byte buffer[], int bufferOffset, 
	int bufferLength)
    {
	int fieldLen = getDDSField().getLength();
	int scale = getDDSField().getDecimalPositions();
	// Always uses the output offset, even though values can also be read through the input offset.
	int loc = bufferOffset + getOutputBufferOffset();
	int endingLoc = loc + fieldLen;
	if (endingLoc > bufferLength)
	    endingLoc = bufferLength;
	int result = 0;
	// scale is passed on, but the digits are parsed below as a whole number, so decimal positions
	// are not divided out: stored "125" with scale 2 returns 125.
	String strValue = getStringFromZonedDecimalBytes(fieldLen, scale, 
	    buffer, loc, endingLoc);
	if (strValue != null)
	{
	    // A last digit holding the sign bit is cleared and the value made negative; text that
	    // does not parse gives 0.
	    int last = strValue.length() - 1;
	    // Example: '0','1' then 0x72 gives "-" + "01" + '2' = "-012", which Integer.valueOf parses
	    // as -12; plain digits 0x30 to 0x39 never have bit 0x40 set.
	    if (last >= 0 && (strValue.charAt(last) & 0x40) == 0x40)
		strValue = "-" + strValue.substring(0, last) + (char)(strValue.charAt(last) & ~0x40);
	    try { result = Integer.valueOf(strValue).intValue(); }
	    catch (Exception exc) { }
	}
	// 0 also results when the text is empty or does not parse, so a zero return does not prove the
	// field holds zero.
	return result;
    } // getIntegerFieldValue

} // class DisplayFieldObject
