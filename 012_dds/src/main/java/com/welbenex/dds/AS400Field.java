/*
 * Models one field of a display-file record: its screen position, length, data type, usage code,
 * display attributes and the keyword options that govern editing and checking, plus the text the
 * user sees or types. The constructors derive the on-screen width and the allowed input characters
 * from the data type, usage and edit settings. getDisplayValue turns the stored value into screen
 * text through edit codes, edit words, zero blanking or MAPVAL mapping. validate runs the reverse
 * path: it strips editing, parses date, time and timestamp input into a normal form and applies
 * the CHECK, COMP, RANGE and VALUES rules; on success it replaces the current value, and on
 * failure it records a message file, message ID and replacement text that callers read back
 * through the error getters. Separator, zero and currency characters are static, so every field
 * and every static edit routine shares them.
 */
package com.welbenex.dds;

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An instance keeps both the value it was built with (val) and a working value (currentValue);
 * editing, validation and mapping all work on the working value, and the original stays available
 * through getDefaultValue.
 */
public class AS400Field {
    /**
     * Used only by getEditedValue, which logs any exception thrown while editing as a warning
     * before returning null.
     */
    private static final Logger LOGGER = Logger.getLogger(AS400Field.class.getName());
    private static final boolean debugMode = false;

    /**
     * Set only by the constant-field constructor, which the two Date constructors also reach; no
     * method clears it.
     */
    private boolean isConstantField = false;

    /**
     * Flag kept for callers: setChanged writes it and handleERRMSG sets it when it raises an
     * error; hasChanged is the only reader.
     */
    private boolean changed = false;
    private boolean blankOnDisplay = false;

    private String name = null;
    /**
     * Screen row and column of the field's first position, -1 until given; contains() tests
     * against these.
     */
    private int line = -1;
    private int column = -1;
    /**
     * Stored length in characters or digits; displayLength may end up wider once signs, decimal
     * points or editing are counted.
     */
    private int len = 0;
    /**
     * The constructor's value, kept unchanged for getDefaultValue; the value that changes lives in
     * currentValue.
     */
    private String val = null;
    private char usage = ' '; //I, M, O, B, H or blank
    /**
     * Single-letter data type code; the constructor, validate and getDisplayValue branch on it,
     * with L, T and Z taking the date, time and timestamp paths and F the floating-point one.
     */
    private char datatype = ' ';
    /**
     * A negative value, the -1 default, marks the field as character in isCharacterField; zero or
     * more makes the same data type numeric.
     */
    private int decimalPositions = -1;

    /**
     * Bit set of display attributes; isDisplayAttributeSet needs every bit of a mask, and
     * setUseEntryFieldAttributes can swap this value with entfldatr.
     */
    private int dspatr = 0;
    private int entfldatr = 0; // entry field attributes
    /**
     * fltfixdec and fltpcn are handed to getEditedFloatingPointValue for F fields.
     */
    private boolean fltfixdec = false;
    private boolean fltpcn = false;
    private String editCode = null;   // EDTCDE keyword
    private String editCodeOption = null;   // EDTCDE keyword option
    /**
     * Kept as given and handed out by getEditMask.
     */
    private String editMask = null;

    private String editWord = null;   // EDTWRD keyword
    /**
     * When set, validate rejects numeric input that has a blank or a sign before its last
     * character, using message CPF520B.
     */
    private boolean valnum = false;
    /**
     * Entries in the form read by getMappingValues; consulted for date, time and timestamp values
     * only, both when shown and after validation.
     */
    private String[] mapvals = null;  // MAPVAL keyword
    private String[] values = null;          // VALUES keyword
    /**
     * Bit set of CHECK options: 0x0001 lets blank or zero input pass, 0x0008 or 0x0020 make
     * validate run checkModulus (modulus 10 when 0x0008 or 0x0010 is set, modulus 11 otherwise),
     * 0x0080 and 0x0100 turn on the name rules, 0x0800 keeps lowercase, 0x1000 and 0x2000
     * right-justify with blanks or zeros, and the other bits are read only by the isCheck getters.
     */
    private int check = 0;                   // CHECK keyword
    /**
     * COMP operator code; validate accepts an equal result for 1, 5 and 6, a greater one for 2, 4
     * and 6 and a smaller one for 2, 3 and 5, while 0 turns the check off.
     */
    private int compOp = 0;                   // COMP keyword
    private String compValue = null;                   // COMP keyword
    /**
     * RANGE bounds; the check runs only when both are non-null, and both ends count as inside.
     */
    private String rangeLow = null;                   // RANGE keyword
    private String rangeHigh = null;                   // RANGE keyword
    private String fldcsrprg = null;                   // FLDCSRPRG keyword
    private boolean msgalarm = false;
    private String datfmt = null;                   // DATFMT keyword
    private String datsep = null;                   // DATSEP keyword
    private String timfmt = null;                   // TIMFMT keyword
    private String timsep = null;                   // TIMSEP keyword

    /**
     * Passed in by the constructor; only when true does getDefaultValue return val instead of
     * null.
     */
    private boolean hasDefaultValue = false;

    /**
     * ERRMSG text; handleERRMSG prefers it over errmsgID.
     */
    private String errmsg = null;
    private String errmsgID = null;
    private String errmsgIDFile = null;
    private String errmsgIDReplacementText = null;
    /**
     * When set, setCheckError reports failed COMP, RANGE and VALUES checks with this message, its
     * file and its text instead of the QCPFMSG one.
     */
    private String chkmsgID = null;                   // CHKMSGID keyword
    private String chkmsgIDFile = null;
    private String chkmsgIDReplacementText = null;

    /**
     * Screen width: it starts at len and is adjusted for signs, decimal points, date, time or
     * timestamp forms and edited text; contains() and format() rely on it.
     */
    private int displayLength = 0;
    /**
     * Working value, first the constructor value, replaced by setValue and by each successful
     * validate call for date, time, timestamp and numeric fields.
     */
    private String currentValue = null;
    /**
     * Characters accepted as input, chosen by data type in the constructor: empty for I, null for
     * types with no list.
     */
    private String allowChars = null;
    /**
     * Shared by every field and by the static edit routines; the static block fills them from the
     * default locale, and the setters below change them for everyone at run time.
     */
    private static char decimalSeparator = '.';
    private static char groupingSeparator = ',';
    private static char zeroChar = '0';
    private static char currencyChar = '$';
    /**
     * No setter changes it, so it stays '/'; W and Y edit codes always insert it, and date parsing
     * starts from it before DATSEP or the format picks another.
     */
    private static char dateSeparatorChar = '/';

    // errorID and errorReplacementText are used to hold the error msg ID and
    // replacement text when validate() fails
    private String errorID = null;
    /**
     * Message file for the current error, or the ERRMSG text itself when the ID is
     * CUSTOM_ERROR_ID.
     */
    private String errorFile = null;
    private String errorReplacementText = null;

    private String recordName = null;
    /**
     * Only setPreviousField writes it; nothing here derives it.
     */
    private String previousField = null;

    //used with entry field attributes to save the display attribute
    private int saveAttr = 0;

    //error ID used for custom error messages (ERRMSG)
    public static final String CUSTOM_ERROR_ID = "CUSID";

    /**
     * Set by isValidName when a quoted host name is valid once its quotes are stripped; validate
     * reads it straight after that call, since the next call resets it.
     */
    private boolean shouldRemoveQuotes = false;

    /**
     * Kept for callers; only isActiveField reads it.
     */
    private boolean isActive = false;

    private static final void debug(final String s) {
        System.out.println("AS400Field: " + s);
    }

    static {
        // Runs once at class load: decimal, grouping and zero characters come from the default
        // locale, and the currency character is set to a fixed code rather than the locale symbol.
        // Any failure leaves the defaults from the declarations above in place.
        try {
            final DecimalFormatSymbols dfs = new DecimalFormatSymbols();
            decimalSeparator = dfs.getDecimalSeparator();
            groupingSeparator = dfs.getGroupingSeparator();
            zeroChar = dfs.getZeroDigit();
            currencyChar = 0x1A;
        } catch (Throwable t) {
        }
    }

    /**
     * Constant field from a time: getTimeConstant formats the Date as HH:mm:ss in 8 characters and
     * applies the edit code or edit word, then the 10-argument constructor marks the field
     * constant. The edit settings shape only this value and are not stored, so getDisplayValue
     * shows it unedited; a failing edit leaves the value null.
     */
    public AS400Field(final String name, final int line, final int column,
                      final int len, final Date value, final char usage, final char datatype,
                      final int decimalPositions, final int dspatr,
                      final String editCode, final String editCodeOption,
                      final String editWord, final String recordName) {
        this(name, line, column, len,
                getTimeConstant(value, editCode, editCodeOption, editWord),
                usage, datatype, decimalPositions, dspatr, recordName);
    }

    /**
     * Constant field from a date: the Date is formatted as MMddyyyy (8 digits) or MMddyy (6),
     * edited with zero decimals when an edit setting is given, and passed on like the time
     * variant.
     */
    public AS400Field(final String name, final int line, final int column,
                      final int len, final Date value, final boolean useFourDigitYear, final char usage,
                      final char datatype, final int decimalPositions, final int dspatr,
                      final String editCode, final String editCodeOption,
                      final String editWord, final String recordName) {
        this(name, line, column, len,
                getDateConstant(value, useFourDigitYear, editCode, editCodeOption,
                        editWord),
                usage, datatype, decimalPositions, dspatr, recordName);
    }

    /**
     * Constant field with every keyword option off: no editing, checks, mapping or default-value
     * flag. isConstantField is set after the full constructor returns, since that constructor does
     * not touch it.
     */
    public AS400Field(final String name, final int line, final int column,
                      final int len, final String value, final char usage, final char datatype,
                      final int decimalPositions, final int dspatr, final String recordName) {
        this(name, line, column, len, value,
                usage, datatype, decimalPositions, dspatr,
                -1, // moreDspAttributes
                0, // entfldatr
                false,
                false, false, // fltfixdec, fltpcn
                null, null, null, null, // editCode, editCodeOption, editMask, editWord
                false, // valnum
                null, null, // mapvals, values
                0, // check
                0, // compOp
                null, // compValue
                null, null, // rangeLow, rangeHigh
                null, false, // fldcsrprg, msgalarm
                null, null,  // datfmt, datsep
                null, null, // timfmt, timsep
                null, null, null,  // chkmsgID, chkmsgIDFile, chkmsgIDReplacementText
                false, // using default value
                null, -1, null, null,
                null, -1,
                recordName);
        this.isConstantField = true;
    }

    /**
     * Stores each keyword option as given (the arrays are kept by reference), then derives
     * displayLength and allowChars from data type and usage, and finally widens displayLength to
     * the edited text when an edit code or edit word exists.
     */
    public AS400Field(final String name, final int line, final int column,
                      final int len, final String value, final char usage, final char datatype,
                      final int decimalPositions, final int dspatr,
                      final int moreDspAttributes,
                      final int entfldatr,
                      final boolean extraFlag,
                      final boolean fltfixdec, final boolean fltpcn,
                      final String editCode,
                      final String editCodeOption,
                      final String editMask,
                      final String editWord,
                      final boolean valnum,
                      final String[] mapvals, final String[] values,
                      final int check,
                      final int compOp,
                      final String compValue,
                      final String rangeLow, final String rangeHigh,
                      final String fldcsrprg, final boolean msgalarm,
                      final String datfmt, final String datsep, final String timfmt,
                      final String timsep,
                      final String chkmsgID,
                      final String chkmsgIDFile,
                      final String chkmsgIDReplacementText,
                      final boolean usingDefaultValue,
                      final String errmsg, final int errmsgLength,
                      final String errmsgID, final String errmsgIDFile,
                      final String errmsgIDReplacementText,
                      final int errmsgIDLength, final String recordName) {

        this.name = name;
        this.line = line;
        this.column = column;
        this.len = len;
        this.val = value;

        this.usage = usage;
        this.datatype = datatype;
        this.decimalPositions = decimalPositions;

        this.dspatr = dspatr;
        this.entfldatr = entfldatr;
        this.fltfixdec = fltfixdec;
        this.fltpcn = fltpcn;
        this.editCode = editCode;
        this.editCodeOption = editCodeOption;
        this.editMask = editMask;

        this.editWord = editWord;
        this.valnum = valnum;
        this.mapvals = mapvals;
        this.values = values;
        this.check = check;
        this.compOp = compOp;
        this.compValue = compValue;
        this.rangeLow = rangeLow;
        this.rangeHigh = rangeHigh;
        this.fldcsrprg = fldcsrprg;
        this.msgalarm = msgalarm;
        this.datfmt = datfmt;
        this.datsep = datsep;
        this.timfmt = timfmt;
        this.timsep = timsep;
        this.hasDefaultValue = usingDefaultValue;

        this.errmsg = errmsg;
        this.errmsgID = errmsgID;
        this.errmsgIDFile = errmsgIDFile;
        this.errmsgIDReplacementText = errmsgIDReplacementText;
        this.chkmsgID = chkmsgID;
        this.chkmsgIDFile = chkmsgIDFile;
        this.chkmsgIDReplacementText = chkmsgIDReplacementText;
        this.recordName = recordName;

        displayLength = len;

        // Fixed widths by type: Z gets 26, the size of the YYYY-MM-DD-hh.mm.ss.ffffff form
        // (4+2+2+2+2+2+6 digits plus 6 separators); L gets 6, 8 or 10 from DATFMT; T gets 8 for
        // hh.mm.ss; F gets 7 positions more than its length.
        if (datatype == 'Z')
            displayLength = 26;
        else if (datatype == 'L')
            displayLength = getDisplayLengthOfDateField();
        else if (datatype == 'T')
            displayLength = 8;
        else if (datatype == 'F')
            displayLength += 7;
        else if (isInputCapableField()) {
            if (datatype == 'S')
                displayLength++; // Allow for leading or trailing sign char
            else if (decimalPositions > 0)
                if (datatype == 'N' || datatype == 'Y' || datatype == 'I')
                    displayLength++; // Allow for the decimal point
        }

        if (datatype == 'I')
            allowChars = "";
        else if (datatype == 'X') {
            allowChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ,.- ";
            // isForceUpperCase reads check and datatype, both assigned above, so this must stay
            // after those assignments; X fields get lowercase letters added only when CHECK bit
            // 0x800 is set.
            if (!isForceUpperCase())
                allowChars = "abcdefghijklmnopqrstuvwxyz" + allowChars;
        } else if (datatype == 'N') {
            // An N field gets numeric input characters only when displayLength grew past len, that
            // is an input-capable field with decimals; otherwise allowChars stays null.
            if (displayLength > len)
                allowChars = "0123456789+-., ";
        } else if (datatype == 'S')
            allowChars = "0123456789";
        else if (datatype == 'Y')
            allowChars = "0123456789+-., ";
        else if (datatype == 'D')
            allowChars = "0123456789";
        else if (datatype == 'M')
            allowChars = "0123456789+-., ";
        else if (datatype == 'F')
            allowChars = "0123456789+-., Ee";

        // currentValue must be set before the block below, because getDisplayValue edits the
        // current value.
        currentValue = value;

        // if this field is formatted using EDTWRD or EDTCDE, the edited value
        // may be longer than len; if so, use its length as the display length
        if (this.editWord != null || this.editCode != null) {
            // getDisplayValue sets error CPF5208 when the edit fails and returns the raw value, so
            // a new field can start out in error and its raw text is what gets measured.
            final String o = getDisplayValue();
            int dLen = displayLength;
            if (o != null)
                dLen = o.length();
            // The edited length replaces displayLength whenever it is at least len, even if it is
            // shorter than the width set above. Example: len 5 on an input N field with 2 decimals
            // starts at 6; an edited text of 5 characters sets it to 5, one of 4 characters leaves
            // it at 6.
            if (dLen >= len)
                displayLength = dLen;
        }
    }

    /**
     * Applies to every field and every static edit routine from now on; values already derived,
     * such as a field's displayLength, are not recomputed.
     */
    public static void setDecimalSeparator(final char decimalSep) {
        decimalSeparator = decimalSep;
    }

    public static char getDecimalSeparator() {
        return decimalSeparator;
    }

    public static void setGroupingSeparator(final char groupingSep) {
        groupingSeparator = groupingSep;
    }

    public static char getGroupingSeparator() {
        return groupingSeparator;
    }

    /**
     * Sets the character the edit routines treat as zero, both for finding zero-suppression
     * positions in edit words and for blanking leading zeros.
     */
    public static void setZeroCharacter(final char zero) {
        zeroChar = zero;
    }

    public static char getZeroCharacter() {
        return zeroChar;
    }

    /**
     * Sets the character that edit words treat as a leading or floating currency symbol and that
     * edit codes 7 and 8, or an edit code option other than '*', insert.
     */
    public static void setCurrencySymbol(final char currency) {
        currencyChar = currency;
    }

    public static char getCurrencySymbol() {
        return currencyChar;
    }

    /**
     * Always '/' because no setter changes the field.
     */
    public static char getDateSeparatorChar() {
        return dateSeparatorChar;
    }

    /**
     * Date width from DATFMT: null gives 10, any format containing M (such as *MDY or *YMD) gives
     * 8 (2+1+2+1+2), *JUL gives 6 (2+1+3), and the rest, such as *ISO or *USA, give 10
     * (4+1+2+1+2). The M test comes first.
     */
    private int getDisplayLengthOfDateField() {
        if (datfmt == null)
            return 10;

        else if (datfmt.indexOf('M') >= 0)
            return 8;

        else if ("*JUL".equalsIgnoreCase(datfmt))
            return 6;

        else
            return 10;
    }

    /*
     * Return the # of bytes _and_ digits for numeric fields.
     * For example "AB12" reports 4 and PIC 99 reports 2
     */
    public int getLength() {
        return len;
    }

    /*
     * Return the number of visible chars on the screen that the user can see.
     * Most of the time this will be the same as getLength(). Edit codes, edit
     * words and date, time and timestamp fields can make it differ.
     */
    public int getDisplayLength() {
        return displayLength;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the FLDCSRPRG value as stored; nothing here resolves it to a field.
     */
    public String getNextField() {
        return fldcsrprg;
    }

    public String getPreviousField() { return previousField; }

    public void setPreviousField(String previousField) { this.previousField = previousField; }

    public boolean isConstantField() {
        return this.isConstantField;
    }

    //returns true if this is a field capable of accepting user input
    public boolean isInputCapableField() {
        // H counts as input-capable here, but isUserInputCapableField leaves it out.
        return usage == 'I' || usage == 'B' || usage == 'H';
    }

    public boolean isHiddenField() {
        return usage == 'H';
    }

    public boolean isInputOnlyField() {
        return usage == 'I';
    }

    public boolean isOutputOnlyField() {
        return usage == 'M' || usage == ' ' || usage == 'O';
    }

    public boolean isUserInputCapableField() {
        // Also needs the protect bit 0x0080 clear in the current attributes.
        return (usage == 'I' || usage == 'B') && !isProtected();
    }

    public boolean hasEntryFieldAttributes() {
        // True only for a positive value; entfldatr 0 means the field has no entry attributes.
        return entfldatr > 0;
    }

    public boolean getMessageAlarm() {
        return msgalarm;
    }

    public String getRecordName() {
        return recordName;
    }

    /**
     * Calls need to alternate: true saves dspatr in saveAttr and installs entfldatr, false
     * restores saveAttr. Two true calls in a row would save the entry attributes themselves, so
     * the later false would not bring back the first value.
     */
    public void setUseEntryFieldAttributes(final boolean b) {
        if (b) {
            saveAttr = dspatr;
            dspatr = entfldatr;
        } else
            dspatr = saveAttr;
    }

    /**
     * Every bit of the mask must be set, not just one; a mask of 0x0007 therefore needs bits
     * 0x0001, 0x0002 and 0x0004 together.
     */
    private boolean isDisplayAttributeSet(final int attr) {
        return (dspatr & attr) == attr;
    }

    /**
     * Colours are bit masks on the same dspatr value, and a mask must match in full. So dspatr 26
     * (bits 2, 8 and 16) makes isBlueColor, isWhiteColor, isRedColor, isTurquoiseColor,
     * isPinkColor (24) and isYellowColor (18) all return true.
     */
    private boolean isColorSet(final int color) {
        return isDisplayAttributeSet(color);
    }

    public int getDisplayAttribute() {
        return dspatr;
    }

    public boolean isDisplayAttributeMDTSet() {
        return isDisplayAttributeSet(0x0100);
    }

    public boolean isDisplayAttributePositionCursor() {
        return isDisplayAttributeSet(0x0800);
    }

    /**
     * The isCheck getters each test one bit of the CHECK mask; validate and checkModulus read
     * other bits of the same mask directly.
     */
    public boolean isCheckMandatoryEnter() {
        return (check & 0x0002) == 0x0002;
    }

    public boolean isCheckMandatoryFill() {
        return (check & 0x0004) == 0x0004;
    }

    public boolean isCheckModulus10F() {
        return (check & 0x0010) == 0x0010;
    }

    public boolean isCheckModulus11F() {
        return (check & 0x0040) == 0x0040;
    }

    public boolean isCheckEndOfRecord() {
        return (check & 0x0200) == 0x0200;
    }

    public boolean isCheckFieldExit() {
        return (check & 0x0400) == 0x0400;
    }

    public boolean isCheckRightJustifyBlankFill() {
        return (check & 0x1000) == 0x1000;
    }

    public boolean isCheckRightJustifyZeroFill() {
        return (check & 0x2000) == 0x2000;
    }

    public boolean isUnderlined() {
        // When all three bits of 0x0007 are set the field counts as non-display, and underline,
        // reverse image, high intensity and blink all report false even though their bits are set.
        if (isNonDisplay())
            return false;
        return isDisplayAttributeSet(0x0004);
    }

    public boolean isReversedImage() {
        if (isNonDisplay())
            return false;
        return isDisplayAttributeSet(0x0001);
    }

    public boolean isHighIntensity() {
        if (isNonDisplay())
            return false;
        return isDisplayAttributeSet(0x0002);
    }

    public boolean isBlink() {
        if (isNonDisplay())
            return false;
        return isDisplayAttributeSet(0x0008);
    }

    public boolean isProtected() {
        return isDisplayAttributeSet(0x0080);
    }

    public boolean isColumnSeparator() {
        return isDisplayAttributeSet(0x0010);
    }

    public boolean isNonDisplay() {
        return isDisplayAttributeSet(0x0007);
    }

    public boolean isGreenColor() {
        // Green is the fallback: true when none of the six other colour masks matches in full, for
        // example with dspatr 0.
        return (!isWhiteColor() &&
                !isRedColor() && !isTurquoiseColor() && !isBlueColor() &&
                !isPinkColor() &&
                !isYellowColor());
    }

    public boolean isWhiteColor() {
        return isColorSet(2);
    }

    public boolean isRedColor() {
        return isColorSet(8);
    }

    public boolean isTurquoiseColor() {
        return isColorSet(16);
    }

    public boolean isBlueColor() {
        return isColorSet(26);
    }

    public boolean isPinkColor() {
        return isColorSet(24);
    }

    public boolean isYellowColor() {
        return isColorSet(18);
    }

    public boolean isForceUpperCase() {
        if ((check & 0x800) != 0)  //  CHECK(LC)
            return false;
        // A blank data type with negative decimal positions is treated as character and
        // upper-cased; otherwise only A and X fields are.
        if (datatype == ' ' && decimalPositions < 0)
            return true;

        return (datatype == 'A' || datatype == 'X');
    }

    public String getAllowChars() {
        return allowChars;
    }

    public void setChanged(final boolean b) {
        changed = b;
    }

    public boolean hasChanged() {
        return changed;
    }

    public void setBlankOnDisplay(final boolean b) {
        blankOnDisplay = b;
    }

    public boolean isBlankOnDisplay() {
        return blankOnDisplay;
    }

    public boolean hasDefaultValue() {
        return hasDefaultValue;
    }

    public String getDefaultValue() {
        // Returns the constructor value, not currentValue, so setValue and validate never change
        // it; null unless the default-value flag was passed in.
        if (!hasDefaultValue)
            return null;
        return val;
    }

    public String getValue() {
        return currentValue;
    }

    public void setValue(final String s) {
        currentValue = s;
    }

    /**
     * Raises the field's ERRMSG or ERRMSGID error when one is defined, marks the field changed and
     * returns true; with neither it changes nothing and returns false. ERRMSG text wins when both
     * exist.
     */
    public boolean handleERRMSG() {
        if (errmsg != null) {
            // The custom text goes into the error-file slot with ID CUSTOM_ERROR_ID, so readers
            // must check the ID before treating getErrorFile as a file name.
            setError(errmsg, CUSTOM_ERROR_ID, null);
            setChanged(true);
            return true;
        } else if (errmsgID != null) {
            setError(errmsgIDFile, errmsgID, errmsgIDReplacementText);
            setChanged(true);
            return true;
        }
        return false;
    }

    /** A failed CMP, RANGE or VALUES check: its CHKMSGID message when given, else the system one. */
    private void setCheckError(final String errorID, final String errorRT) {
        if (chkmsgID != null)
            setError(chkmsgIDFile, chkmsgID, chkmsgIDReplacementText);
        else
            setError("QCPFMSG", errorID, errorRT);
    }

    /**
     * Only errorID decides; a stored file or replacement text without an ID does not count as an
     * error.
     */
    public boolean isError() {
        return errorID != null;
    }

    public void clearError() {
        errorID = null;
        errorFile = null;
        errorReplacementText = null;
    }

    /**
     * Overwrites all three parts at once; a null errorID makes isError false again.
     */
    public void setError(final String errorFile, final String errorID, final String errorRT) {
        this.errorFile = errorFile;
        this.errorID = errorID;
        errorReplacementText = errorRT;
    }

    public String getErrorID() {
        return errorID;
    }

    public String getErrorFile() {
        return errorFile;
    }

    public String getErrorReplacementText() {
        return errorReplacementText;
    }

    public String getEditMask() {
        return editMask;
    }

    /**
     * Picks one of three paths: edit code or edit word; F fields through the floating-point
     * routine; otherwise sign or zero-blank handling for numeric fields, then MAPVAL mapping for
     * date, time and timestamp fields. It reads currentValue and may set an error, but never
     * changes the value.
     */
    public String getDisplayValue() {
        String rtn;

        if (editCode != null || editWord != null) {
            final String value = getValue();
            // A field already in error shows its raw text, so what the user typed stays on screen
            // instead of being reformatted.
            if (isError())
                return value;

            String editedValue =
                    getEditedValue(
                            value,
                            len,
                            decimalPositions,
                            editCode,
                            editCodeOption,
                            editWord);

            // A null result, which also covers an exception caught in getEditedValue, shows the
            // raw value and records CPF5208 on the field.
            if (editedValue == null) {
                editedValue = value;
                setError("QCPFMSG", "CPF5208", null);
            }
            rtn = editedValue;

        } else if (datatype == 'F')
            rtn = getEditedFloatingPointValue(getValue(), len, decimalPositions, fltpcn, fltfixdec);

        else {
            // Y fields and character fields skip this; S fields move a leading sign to the end and
            // are formatted, other numeric types show blanks when the value is all zeros. A type
            // listed in isCharacterField counts as numeric here when its decimal positions are
            // zero or more.
            if (datatype != 'Y' && isNumericOnlyAndNotFloat()) {
                String value;
                if (isSignedNumeric())
                    value = format(convertToSignTrailingAndRemoveDecimal(getValue()));
                else
                    value =
                        convertToBlanksIfZero(getValue());

                rtn = value;
            } else
                rtn = getValue();

            // Mapping runs on the screen text chosen above, with the current date, time or
            // timestamp passed in for entries whose system-side item refers to it.
            if (mapvals != null && (datatype == 'L' || datatype == 'T' ||
                    datatype == 'Z'))
                rtn = mapToSystemValue(rtn, getCurrentDateTimeOrTimestampValue());
        }

        return rtn;
    }

    public boolean isSignedNumeric() {
        return datatype == 'S';
    }

    public boolean isCharacterField() {
        if (decimalPositions >= 0)
            return false;
        else
            return (datatype == 'X' || datatype == 'A' || datatype == 'W' || datatype == 'M' ||
                    datatype == 'N' || datatype == 'I' || datatype == 'D');
    }

    /**
     * True for everything that is neither character nor one of L, T, Z and F, which includes S, Y
     * and a blank type.
     */
    private boolean isNumericOnlyAndNotFloat() {
        if (isCharacterField() || datatype == 'L' || datatype == 'T' || datatype == 'Z' || datatype == 'F')
            return false;
        else
            return true;
    }

    /**
     * Moves a leading sign to the end and formats the result: -123 becomes format of 123- and +123
     * becomes format of 123 followed by a blank. A lone sign returns one blank; text with no
     * leading sign comes back untrimmed and unformatted.
     */
    private String convertToSignTrailingAndRemoveDecimal(final String s) {
        final String noBlanks = s.trim();
        final int len = noBlanks.length();

        if (len > 0) {
            char firstChar = noBlanks.charAt(0);
            if (firstChar == '-') {
                if (len == 1)
                    return " ";

                return format(noBlanks.substring(1) + "-");

            }
            else if (firstChar == '+') {
                if (len == 1)
                    return " ";

                return format(noBlanks.substring(1) + " ");

            }
        }

        return s;
    }

    /**
     * Returns blanks of the same length when s holds only zeros plus an optional sign as first or
     * last character; anything else, blanks included, comes back unchanged. Examples: 000- gives
     * four blanks, 0-0 and a blank followed by 00 stay as they are, and an empty string stays
     * empty.
     */
    public String convertToBlanksIfZero(final String s) {
        // s may contain leading or trailing -
        final int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c != '0') {
                if (c != '-' && c != '+')
                    return s;
                else if ((i != 0) && (i != len - 1))
                    return s;
            }
        }

        // The blanks are built by doubling 32 spaces until long enough and then cut: for length 70
        // that is 32, 64, 128, cut to 70.
        String blanks = "                                ";
        while (blanks.length() < len) blanks += blanks;
        if (blanks.length() > len)
            blanks = blanks.substring(0, len);

        return blanks;
    }

    //it is enough to right justify without adding separators
    public String format(final String userInputValue) {
        // Same as the three-argument form with both flags false, so any sign comes only from the
        // value itself.
        return format(userInputValue, false, false);
    }

    /**
     * Normalises a value for storage or comparison. S fields are cleaned by removeNonNumerics to
     * getLength digits with the decimal positions, then get a trailing '-' or blank; null when
     * cleaning fails. Other fields with CHECK bit 0x2000 or 0x1000 are right-justified to
     * displayLength with zeros or blanks, keeping the rightmost characters when too long; without
     * either bit the input is returned untrimmed, with null turned into an empty string.
     */
    public String format(final String userInputValue, final boolean explicitlySuppliedSign,
                         final boolean explicitlySuppliedSuppressModulus) {
        String value = userInputValue;
        if (value == null)
            value = "";

        final boolean rightJustifyZeroFill = isCheckRightJustifyZeroFill();
        final boolean rightJustifyBlankFill = isCheckRightJustifyBlankFill();
        // This len is the display width, not the stored length, so padding matches what the screen
        // shows.
        final int len = getDisplayLength();

        String noBlanks = value.trim();
        if (isSignedNumeric()) {
            // Slot 0 holds the cleaned characters and slot 1 a Boolean negative flag; null means
            // unreadable input. The last flag depends on zero fill, since zero-filled values keep
            // their sign handling different.
            final Object[] ret_value = removeNonNumerics(
                    noBlanks,
                    getLength(),
                    decimalPositions,
                    true,
                    true,
                    !rightJustifyZeroFill);

            if (ret_value == null)
                return null;

            final String cleanValue = ((StringBuffer) ret_value[0]).toString();
            boolean negative = (Boolean) ret_value[1];
            // explicitlySuppliedSign forces a minus and explicitlySuppliedSuppressModulus drops
            // the minus the value carried; either way an all-blank cleaned value gets a blank,
            // never a '-'.
            boolean addingNeg = explicitlySuppliedSign || (negative && !explicitlySuppliedSuppressModulus);

            if (addingNeg && (cleanValue.trim().length() != 0))
                value = cleanValue + "-";
            else
                value = cleanValue + " ";

        } else {
            if (rightJustifyZeroFill) {
                // Example: displayLength 5 and input 42 give 00042, while 1234567 gives 34567
                // because only the rightmost five are kept.
                while (noBlanks.length() < len)
                    noBlanks = "00000000000000000000" + noBlanks;
                if (noBlanks.length() > len)
                    noBlanks = noBlanks.substring(noBlanks.length() - len);
                return noBlanks;
            } else if (rightJustifyBlankFill) {
                while (noBlanks.length() < len)
                    noBlanks = "                    " + noBlanks;
                if (noBlanks.length() > len)
                    noBlanks = noBlanks.substring(noBlanks.length() - len);
                return noBlanks;
            }

        }

        return value;
    }

    /**
     * Name rules used by validate. With hostName true lowercase letters and dots are allowed, the
     * length is capped at 255 and a quoted form is accepted; with false only A-Z, digits, $, # and
     * @ pass, plus _ after the first character. Examples: A1_B passes both ways, 1AB and _A fail
     * both ways, abc passes only as a host name.
     */
    private boolean isValidName(final String name, final boolean hostName) {
        // Reset first; the recursive call below resets it again, and only the outer call sets it,
        // when the unquoted body is itself a valid name.
        shouldRemoveQuotes = false;
        if ((name == null) || (name.length() <= 0))
            return false;

        else if (hostName && (name.length() > 255))
            return false;

        else if (hostName &&
                (name.length() > 1) &&
                (name.charAt(0) == '"') &&
                (name.charAt(name.length() - 1) == '"')) {

            // An empty pair of quotes is rejected.
            if (name.length() == 2)
                return false;

            else if (isValidName(name.substring(1, name.length() - 1), hostName)) {
                shouldRemoveQuotes = true;
                return true;
            }

            else {
                // Otherwise a quoted body passes if it has no control characters or spaces and
                // none of * ? ' or a double quote; the quotes are then kept.
                for (int i = 1; i < (name.length() - 1); i++) {
                    final char c = name.charAt(i);

                    if (c <= ' ')
                        return false;

                    else if (c == '*' ||
                            c == '?' ||
                            c == '\'' ||
                            c == '"')
                        return false;
                }
                return true;
            }

        } else {
            for (int i = 0; i < name.length(); i++) {
                final char c = name.charAt(i);

                // $, # and @ are allowed at any position, except that a host name allows @ only as
                // its first character.
                if (c == '$' ||
                        c == '#' ||
                        c == '@') {

                    if (hostName &&
                            c == '@' &&
                            i > 0)
                        return false;
                } else if (c == '_') {
                    if (i == 0)
                        return false;
                } else if (hostName &&
                        c == '.') {
                    if (i == 0)
                        return false;
                } else if (c < 'A' || c > 'Z') {
                    // Remaining characters: A-Z anywhere, digits after the first position,
                    // lowercase a-z only in host names, anything else fails.
                    if (i == 0) {
                        if (hostName) {
                            if (c < 'a' || c > 'z')
                                return false;
                        } else
                            return false;

                    } else if (c < '0' || c > '9') {
                        if (hostName) {
                            if (c < 'a' || c > 'z')
                                return false;
                        } else
                            return false;
                    }
                }
            }

            return true;
        }
    }

    /**
     * Checks the trailing check digit of a value against the digits before it, after cleaning with
     * removeNonNumerics; null and blank pass, unreadable input fails. Modulus 10 is used when
     * CHECK bit 0x0010 or 0x0008 is set, modulus 11 otherwise.
     */
    public boolean checkModulus(final String value) {
        if (value == null)
            return true; // nothing to check
        boolean useMod10 = ((check & 0x0010) == 0x0010 || (check & 0x0008) == 0x0008);

        boolean signedField = isSignedNumeric();
        final Object[] ret_value = removeNonNumerics(
                value.trim(),
                getLength(),
                decimalPositions,
                false,
                signedField,
                signedField);

        if (ret_value == null) {
            return false; // invalid number in the field
        }

        final String cleanValue = ((StringBuffer) ret_value[0]).toString().trim();
        final int len = cleanValue.length();

        if (len == 0)
            return true; //blank field

        int multiplier, result;
        // The last cleaned character is the check digit; the loop below weighs the rest from right
        // to left.
        int modDigit = Character.getNumericValue(cleanValue.charAt(len - 1));
        if (modDigit < 0) {
            return false; // the check digit is not a digit
        }
        // the digit next to the check digit is weighted with 2
        multiplier = 2;
        result = 0;

        for (int i = len - 2; i >= 0; i--) {
            int digit = Character.getNumericValue(cleanValue.charAt(i));
            if (digit < 0 || digit > 9)
                return false; // something is wrong!

            // Modulus 10 alternates weights 2 and 1 from the right and adds the digit sum of each
            // doubled digit, which is 2*d-9 for d of 5 or more. Example 1230: body 123 gives
            // 3*2=6, 2*1=2, 1*2=2, total 10, so the check digit must be (10-0)%10 = 0 and 1230
            // passes.
            if (useMod10) {
                if (multiplier == 2) {
                    // add the digits of 2 * digit
                    if (digit <= 4) {
                        digit *= 2;
                        result += digit;
                    } else { // 2*digit - 10 + 1 <=> 2*digit - 9
                        digit *= 2;
                        result += 1;
                        result += (digit - 10);
                    }
                } else
                    result += digit;

                multiplier = (multiplier == 2) ? 1 : 2;
            } else {
                // Modulus 11 weights run 2, 3, up to 7 from the right and then start again at 2.
                result += (digit * multiplier);

                if (++multiplier == 8)
                    multiplier = 2;
            }
        }

        // A zero sum with check digit 0, as in 0000, is accepted without the remainder step.
        if (result == 0 && modDigit == 0)
            return true;

        int expectedModDigit;
        if (useMod10) {
            int Mod10 = result % 10;
            expectedModDigit = (10 - Mod10) % 10;

            if ((expectedModDigit > 9) || (expectedModDigit != modDigit)) {
                return false;
            }
        } else {
            // 11-modulus
            int Mod11 = result % 11;
            // A remainder of 0 gives an expected digit of 0; a remainder of 1 gives 10, which
            // cannot match a single check digit. Example body "19": 9*2 + 1*3 = 21, 21 % 11 = 10,
            // expected 1.
            expectedModDigit = (11 - Mod11) % 11;

            if ((expectedModDigit > 9) || (expectedModDigit != modDigit)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Three-way comparison used by validate and the MAPVAL lookups. For numeric non-float fields
     * both strings are read as decimals: blank means 0 and a trailing '-' moves to the front; for
     * S fields the first argument is unscaled digits with decimalPositions implied. Example: S
     * with 2 decimals, 12345 against 123.45 is equal. If either parse fails, the untrimmed strings
     * are compared character by character, and when one is a prefix of the other the shorter sorts
     * first.
     */
    private int compare(String s1, String s2) {
        if (s1 == null) {
            s1 = "";
        }
        if (s2 == null) {
            s2 = "";
        }

        if (isNumericOnlyAndNotFloat()) {
            try {
                String trimedS1 = s1.trim();
                String trimedS2 = s2.trim();
                int length1 = trimedS1.length();
                int length2 = trimedS2.length();
                if (length1 == 0) {
                    trimedS1 = "0";
                    length1++;
                } else if (trimedS1.charAt(length1 - 1) == '-') {
                    trimedS1 = "-" + trimedS1.substring(0, length1 - 1);
                }
                if (length2 == 0) {
                    trimedS2 = "0";
                    length2++;
                } else if (trimedS2.charAt(length2 - 1) == '-') {
                    trimedS2 = "-" + trimedS2.substring(0, length2 - 1);
                }
                BigDecimal d1;
                if (isSignedNumeric()) {
                    // Long.valueOf rejects a decimal point or any stray character, which sends
                    // such input to the string comparison below.
                    d1 = BigDecimal.valueOf(Long.valueOf(trimedS1).longValue(), decimalPositions);
                } else {
                    d1 = new BigDecimal(trimedS1);
                }
                BigDecimal d2 = new BigDecimal(trimedS2);
                return d1.compareTo(d2);
            }
            catch(Exception ex) {
                // fall back to comparing the strings
            }
        }
        final int len1 = s1.length();
        final int len2 = s2.length();
        final int len = len1 < len2 ? len1 : len2;
        for (int i = 0; i < len; i++) {
            final char c1 = s1.charAt(i);
            final char c2 = s2.charAt(i);
            if (c1 != c2) {
                if (c1 > c2) {
                    return 1;
                } else {
                    return -1;
                }
            }
        }
        if (len1 != len2) {
            if (len1 > len2) {
                return 1;
            } else {
                return -1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Checks currentValue against the field's rules, clearing any earlier error first. Character
     * fields are only checked and keep their text; date, time, timestamp and numeric fields are
     * replaced by their normalised form on success. Failures record an error through setError
     * except where noted below.
     */
    public boolean validate() {
        String dataToValidate = getValue();
        if (dataToValidate == null)
            return false;

        // Cleared only after the null check, so a null value returns false and keeps whatever
        // error was already there.
        clearError();

        final boolean minLength = (check & 0x0001) == 0x0001;
        final boolean airlineSizeCheck = (check & 0x0080) == 0x0080;
        final boolean hostSizeCheck = (check & 0x0100) == 0x0100;
        final boolean mod10 = (check & 0x0008) == 0x0008;
        final boolean mod11 = (check & 0x0020) == 0x0020;

        // Character fields: the trimmed text is checked, but the stored value is never rewritten
        // on this path.
        if (isCharacterField()) {
            final String trimedValue1 = dataToValidate.trim();
            // With bit 0x0001 an all-blank value passes before any other check.
            if (minLength && (trimedValue1.length() == 0)) {
                return true;
            }

            // naming rule checks
            if (airlineSizeCheck || hostSizeCheck) {
                // When either name bit is set, the modulus, COMP, RANGE and VALUES checks are all
                // skipped: a valid name returns true here or at the end, an invalid one fails with
                // CPF0197. Bit 0x0100 applies host-name rules, 0x0080 alone the stricter ones;
                // modulus checks run only when neither is set.
                if (isValidName(trimedValue1, hostSizeCheck)) {
                    if (hostSizeCheck) {
                        String temp = trimedValue1;
                        if (shouldRemoveQuotes)
                            temp = trimedValue1.substring(1, trimedValue1.length() - 1);
                        else
                            temp = temp.toUpperCase();
                        return true;
                    }
                } else {
                    setError("QCPFMSG", "CPF0197", dataToValidate);
                    return false;
                }
            }

            // check moduli
            else if ((mod10 || mod11) && !checkModulus(trimedValue1)) {
                setError("QCPFMSG", "CPF5226", dataToValidate);
                return false;
            }

            if (!airlineSizeCheck && !hostSizeCheck) {
                // comparison, range and values
                if (compOp > 0 && compValue != null) {
                    String errorID;
                    if (compOp == 1)
                        errorID = "CPF522A";

                    else if (compOp == 2)
                        errorID = "CPF522B";

                    else if (compOp == 3)
                        errorID = "CPF522C";

                    else if (compOp == 6)
                        errorID = "CPF522D";

                    else if (compOp == 4)
                        errorID = "CPF522E";

                    else
                        errorID = "CPF522F";

                    String replacementText = compValue.trim();
                    // The COMP value goes through format first, so right-justify fill shapes it
                    // before comparison, while the entered text is compared trimmed.
                    replacementText = format(replacementText);

                    // Accept table by operator: equal passes for 1, 5 and 6; greater for 2, 4 and
                    // 6; less for 2, 3 and 5. Example: operator 3, input B against COMP value A
                    // compares greater, 3 is not among 2, 4 and 6, so it fails with CPF522C.
                    final int compareResult = compare(trimedValue1, replacementText);
                    if (compareResult == 0) {
                        if (!(compOp == 1 ||
                                compOp == 5 ||
                                compOp == 6)) {

                            setCheckError(errorID, replacementText);
                            return false;
                        }
                    } else if (compareResult > 0) {
                        if (!(compOp == 2 ||
                                compOp == 4 ||
                                compOp == 6)) {

                            setCheckError(errorID, replacementText);
                            return false;
                        }
                    } else if (compareResult < 0) {
                        if (!(compOp == 2 ||
                                compOp == 3 ||
                                compOp == 5)) {

                            setCheckError(errorID, replacementText);
                            return false;
                        }
                    }
                }

                // Bounds are inclusive: below the low bound fails, equal to it passes without
                // testing the high bound, above the high bound fails; the replacement text is the
                // input as typed.
                if (rangeLow != null && rangeHigh != null) {
                    final int comparToLow = compare(trimedValue1, format(rangeLow.trim()));
                    if (comparToLow < 0) {
                        setCheckError("CPF5224", dataToValidate);
                        return false;
                    }
                    if (comparToLow != 0 && compare(trimedValue1, format(rangeHigh.trim())) > 0) {
                        setCheckError("CPF5224", dataToValidate);
                        return false;
                    }
                }

                // The loop index reaches values.length only when no entry matched, which is the
                // failure case.
                if (values != null) {
                    int i;
                    for (i = 0; i < values.length; i++) {
                        int compareResult = compare(trimedValue1, format(values[i].trim()));
                        if (compareResult == 0) {
                            break;
                        }
                    }
                    if (i == values.length) {
                        setCheckError("CPF5223", dataToValidate);
                        return false;
                    }
                }
            }

            return true;
        } else if (datatype == 'L') {
            // A null result means the date parser already set a CPD406A error; success stores the
            // normalised date, MAPVAL applied.
            final String localValue = getUneditedDateFieldValue(getValue(), displayLength, datfmt, datsep, true);
            if (localValue == null) {
                return false;
            } else {
                setValue(localValue);
                return true;
            }
        } else if (datatype == 'T') {
            final String localValue = getUneditedTimeFieldValue(getValue(), displayLength, timfmt, timsep, true);
            if (localValue == null) {
                return false;
            } else {
                setValue(localValue);
                return true;
            }
        } else if (datatype == 'Z') {
            final String localValue = getUneditedTimestampFieldValue(getValue(), displayLength, true);
            if (localValue == null) {
                return false;
            } else {
                setValue(localValue);
                return true;
            }
        } else if (datatype == 'F') {
            // F fields are not checked at all.
            return true;
        } else {
            // VALNUM: no blanks or signs inside the value
            if (valnum && dataToValidate != null) {
                // Every character but the last is tested, so 12- passes while -12 and 1 2 fail
                // with CPF520B.
                final String trimed = dataToValidate.trim();
                for (int i = 0; i < (trimed.length() - 1); i++) {
                    char c = trimed.charAt(i);
                    if (c == ' ' || c == '+' || c == '-') {
                        setError("QCPFMSG", "CPF520B", null);
                        return false;
                    }
                }
            }

            String localValue;
            if (isNumericOnlyAndNotFloat() && (editWord != null || editCode != null)) {
                // Edited numeric input is un-edited first; the result may carry a decimal
                // separator and a leading '-'.
                localValue = getUneditedValue(dataToValidate, len, decimalPositions,
                        editCode, editCodeOption, editWord);
                if (localValue == null) {
                    setError("QCPFMSG", "CPF5208", null);
                    return false;
                }
                int length = localValue.length();
                // Allows len+1 characters for a decimal separator, or len+2 when a '-' leads.
                // Example len 5: 123.45 (6) and -123.45 (7) pass, 1234567 fails with CPF5208.
                if (length > len + 1 && !(length == len + 2 && localValue.charAt(0) == '-')) {
                    setError("QCPFMSG", "CPF5208", null);
                    return false;
                }
            } else {
                // Unedited fields are normalised by format; a null result, from unreadable S
                // input, fails without this method setting an error.
                localValue = format(dataToValidate.trim());
                if (localValue == null) {
                    return false;
                }
            }

            // With bit 0x0001 an empty or all-zero result (zeros, decimal points and a sign at
            // either end) is stored and accepted without modulus, COMP, RANGE or VALUES checks.
            // Example: 000.00 and 00- pass; 0-0 does not count as zero.
            if (minLength) {
                if (localValue.length() == 0) {
                    setValue(localValue);
                    return true;
                } else {
                    boolean isZero = true;
                    for (int i = 0; i < localValue.length(); i++) {
                        char c = localValue.charAt(i);
                        if (c != '0') {
                            if (c == '-' || c == '+') {
                                if (i != 0 && i != (localValue.length() - 1)) {
                                    isZero = false;
                                    break;
                                }
                            } else if (c != '.') {
                                isZero = false;
                                break;
                            }
                        }
                    }
                    if (isZero) {
                        setValue(localValue);
                        return true;
                    }
                }
            }

            if (mod10 || mod11) {

                // Checked on the normalised value, while the error text shows the input as typed.
                if (!checkModulus(localValue)) {

                    setError("QCPFMSG", "CPF5226", dataToValidate);
                    return false;
                }
            }

            // comparison, range and values
            if (compOp > 0 && compValue != null) {
                String errorID;

                if (compOp == 1)
                    errorID = "CPF522A";

                else if (compOp == 2)
                    errorID = "CPF522B";

                else if (compOp == 3)
                    errorID = "CPF522C";

                else if (compOp == 6)
                    errorID = "CPF522D";

                else if (compOp == 4)
                    errorID = "CPF522E";

                else
                    errorID = "CPF522F";

                String replacementText = compValue.trim();
                // Unlike the character path, the COMP value is trimmed but not formatted, and
                // compare reads both sides as numbers.
                final int compareResult = compare(localValue, replacementText);
                if (compareResult == 0) {
                    if (!(compOp == 1 ||
                            compOp == 5 ||
                            compOp == 6)) {

                        setCheckError(errorID, replacementText);
                        return false;
                    }
                } else if (compareResult > 0) {
                    if (!(compOp == 2 ||
                            compOp == 4 ||
                            compOp == 6)) {

                        setCheckError(errorID, replacementText);
                        return false;
                    }
                } else if (compareResult < 0) {
                    if (!(compOp == 2 ||
                            compOp == 3 ||
                            compOp == 5)) {

                        setCheckError(errorID, replacementText);
                        return false;
                    }
                }
            }

            if (rangeLow != null && rangeHigh != null) {
                // Range bounds here are trimmed but not formatted; the rules match the character
                // path.
                final int comparToLow = compare(localValue, rangeLow.trim());
                if (comparToLow < 0) {
                    setCheckError("CPF5224", dataToValidate);
                    return false;
                }
                if (comparToLow != 0 && compare(localValue, rangeHigh.trim()) > 0) {
                    setCheckError("CPF5224", dataToValidate);
                    return false;
                }
            }

            if (values != null) {
                int i;
                for (i = 0; i < values.length; i++) {
                    if (compare(localValue, values[i].trim()) == 0) {
                        break;
                    }
                }
                if (i == values.length) {
                    setCheckError("CPF5223", dataToValidate);
                    return false;
                }
            }

            // Reached only when every check passed; from now on getValue returns the normalised
            // form.
            setValue(localValue);
            return true;
        }

    }

    /**
     * True when the point lies on this field: same line, and col between column and
     * column+displayLength-1. Example: column 10 with displayLength 5 covers 10 to 14. The column
     * argument comes first, then the row.
     */
    public boolean contains(final int col, final int row) {
        if (line != row)
            return false;

        if (col >= column && col <= column + (getDisplayLength() - 1))
            return true;
        else
            return false;
    }

    public void setActiveField(final boolean f) {
        isActive = f;
    }

    public boolean isActiveField() {
        return isActive;
    }

    /**
     * Delegates to DisplayFieldObject; callers here read slot 0 as a StringBuffer of cleaned
     * characters and slot 1 as a Boolean negative flag, and treat null as unreadable input.
     */
    public static Object[] removeNonNumerics(
            final String value,
            final int len,
            final int decimalPos,
            final boolean removePlusAndMinus,
            final boolean shouldRemovePlusAndMinusIfLow,
            final boolean shouldRemovePlusAndMinusIfHigh) {

        return DisplayFieldObject.removeNonNumerics(value, len, decimalPos, removePlusAndMinus,
                shouldRemovePlusAndMinusIfLow, shouldRemovePlusAndMinusIfHigh);
    }

    /**
     * Applies edit codes W and Y by blanking some zero characters and inserting the date separator
     * at fixed places. Returns null for null or unreadable input, a cleaned value longer than len,
     * or a len outside the code's range: W takes 5 to 8, Y takes 3 to 8.
     */
    private static String performEditWY(
            final String dateString,
            final int len,
            final int decPos,
            final char editSymbol) {

        if (dateString == null) {
            return null;
        }

        // a value of exactly len chars without a decimal separator
        // has an implied decimal point
        final boolean plusAndMinusRemoved = false;
        final boolean removeDecimal = (dateString != null && decPos > 0 &&
                dateString.trim().length() == len &&
                dateString.indexOf(decimalSeparator) < 0);

        final Object[] ret_value = removeNonNumerics(
                dateString,
                len,
                decPos,
                plusAndMinusRemoved,
                removeDecimal,
                false
        );

        if (ret_value != null) {
            final StringBuffer cleanValue = (StringBuffer) ret_value[0];
            if (cleanValue.length() <= len) {
                final char sep = dateSeparatorChar;
                if (editSymbol == 'W') {
                    if (len < 5 || len > 8)
                        return null;

                    // W with len 5: index 0 blanked if it is the zero character, separator after
                    // two characters, so a cleaned 12345 gives 12/345.
                    if (len == 5) {
                        if (cleanValue.charAt(0) == zeroChar)
                            cleanValue.setCharAt(0, ' ');
                        cleanValue.insert(2, sep);
                    } else {
                        // W with len 6 to 8: each of the first three characters is blanked on its
                        // own if it is the zero character; separators go after four characters
                        // and, for len 8, after seven, so 12345678 gives 1234/56/78.
                        if (cleanValue.charAt(0) == zeroChar)
                            cleanValue.setCharAt(0, ' ');
                        if (cleanValue.charAt(1) == zeroChar)
                            cleanValue.setCharAt(1, ' ');
                        if (cleanValue.charAt(2) == zeroChar)
                            cleanValue.setCharAt(2, ' ');
                        if (len == 8) {
                            cleanValue.insert(4, sep);
                            cleanValue.insert(7, sep);
                        } else {
                            cleanValue.insert(4, sep);
                        }
                    }
                } else if (editSymbol == 'Y') {
                    if (len < 3 || len > 8)
                        return null;

                    // Y with len 7: first two characters blanked if zero, separators inserted at 3
                    // and 6, so 1234567 gives 123/45/67.
                    if (len == 7) {
                        if (cleanValue.charAt(0) == zeroChar)
                            cleanValue.setCharAt(0, ' ');
                        if (cleanValue.charAt(1) == zeroChar)
                            cleanValue.setCharAt(1, ' ');
                        cleanValue.insert(3, sep);
                        cleanValue.insert(6, sep);
                    } else {
                        // Other Y lengths: first character blanked if zero, separator after two
                        // characters and, past len 4, another after five: 123456 gives 12/34/56
                        // and 1234 gives 12/34.
                        if (cleanValue.charAt(0) == zeroChar)
                            cleanValue.setCharAt(0, ' ');
                        cleanValue.insert(2, sep);
                        if (len > 4)
                            cleanValue.insert(5, sep);
                    }
                } else
                    return null;

                return cleanValue.toString();
            }
        }
        return null;
    }

    /**
     * Reverses W and Y editing by cleaning the text to digits and, with decimals, putting the
     * decimal separator back decPos places from the right: 12345 with decPos 2 gives 123.45. Null
     * or unreadable input, or more than len cleaned characters, give null.
     */
    private static String performUneditWY(
            final String dateString,
            final int len,
            final int decPos,
            final char editSymbol) {

        if (dateString == null) {
            return null;
        }

        final boolean plusAndMinusRemoved = false;
        final boolean removeDecimal = false;

        final Object[] ret_value = removeNonNumerics(
                dateString,
                len,
                decPos,
                plusAndMinusRemoved,
                removeDecimal,
                false
        );

        if (ret_value != null) {
            String cleanValue = ((StringBuffer) ret_value[0]).toString();
            if (cleanValue.length() <= len) {
                if (decPos > 0 && decimalSeparator != '\0') {
                    int index = cleanValue.length() - decPos;
                    if (index == cleanValue.length())
                        cleanValue = zeroChar + decimalSeparator + cleanValue.substring(index);
                    else
                        cleanValue = cleanValue.substring(0, index) + decimalSeparator +
                                cleanValue.substring(index);
                }

                return cleanValue.trim();
            }
        }
        return null;
    }

    /**
     * Counts spaces in the edit word but stops once len are seen, so the result never exceeds len.
     * Example: a zero followed by three blanks, with len 4, gives 3.
     */
    private static int countBlanks(final String symbolString, final int len) {
        int count = 0;
        for (int i = 0; i < symbolString.length(); i++) {
            if (count == len) {
                break;
            }
            if (symbolString.charAt(i) == ' ') {
                count++;
            }
        }
        return count;
    }

    // splits an edit word into its parts and edits or unedits the value with them
    private static String performEdit(
            final String dateString,
            final int len,
            final int decPos,
            final String editSymbols,
            final boolean undoingEdit) {

        // An empty edit word cannot be parsed.
        if (editSymbols.length() == 0)
            return null;

        // Parts collected from the edit word: money (integer positions and their literals), cents,
        // the decimal separator, prefix text, a floating currency symbol, trailing sign text and
        // postfix text. fillChar becomes '*' when the zero-suppression position holds an asterisk.
        String cents = null;
        char decSeparator = '\0';
        int fillChar = ' ';
        String floatingPlus = null;
        boolean inCentsSymbols = false;
        String trailingNeg = null;
        final String trailingPos = null;
        String prefixPlus = null;
        String postfixString = null;
        boolean zeroFill = true;
        int zeroPos = -1;

        // A leading zero or asterisk keeps zero fill on only when the word has fewer than len
        // blanks, so that character can itself serve as a digit position; any other first
        // character leaves zeroFill true.
        int lastSymbol = -1;
        char symbol = editSymbols.charAt(0);
        if (symbol == zeroChar || symbol == '*') {
            zeroFill = (countBlanks(editSymbols, len) < len);
            zeroPos = 0;
        }

        int actualDecimalPos = -1;
        int postDecimalSymbolPos = -1;
        if (decPos >= 0)
            postDecimalSymbolPos = len - decPos;

        // Counts digit positions left to right until len are found: blanks always count, zero
        // characters and asterisks count while zeroFill is on. lastSymbol ends at the final digit
        // position and actualDecimalPos at the position holding digit number len-decPos. Example:
        // two blanks, 0, '.', two blanks with len 5 and decPos 2 gives positions 0, 1, 2, 4, 5, so
        // actualDecimalPos is 2 and lastSymbol 5.
        int numLen = 0;
        for (int i = 0; i < editSymbols.length() && numLen != len; i++) {
            symbol = editSymbols.charAt(i);
            if (symbol == ' ') {
                lastSymbol = i;
                numLen++;
                if (actualDecimalPos < 0 && numLen == postDecimalSymbolPos) {
                    actualDecimalPos = i;
                }
            } else if (zeroFill) {
                if (symbol == zeroChar || symbol == '*') {
                    zeroPos = i;
                    lastSymbol = i;
                    numLen++;
                    if (actualDecimalPos < 0 && numLen == postDecimalSymbolPos) {
                        actualDecimalPos = i;
                    }
                }
            }
        }

        // Fewer digit positions than the field length make the edit word unusable.
        if (numLen < len)
            return null;

        // Text up to the last digit position is the body; anything after it is the suffix holding
        // sign text and trailing literals.
        String nonSuppressedSubSet = editSymbols.substring(0, lastSymbol + 1);
        String suppressedSubSet = null;

        if (lastSymbol + 1 < editSymbols.length()) {
            suppressedSubSet = editSymbols.substring(lastSymbol + 1);
        }

        if (zeroPos >= 0) {
            // An asterisk at the zero position is replaced by the zero character in the body and
            // makes '*' the fill character for suppressed positions.
            if (editSymbols.charAt(zeroPos) == '*') {

                if (zeroPos == 0) {
                    if (nonSuppressedSubSet.length() > 1)
                        nonSuppressedSubSet = zeroChar + nonSuppressedSubSet.substring(1);
                    else
                        nonSuppressedSubSet = "" + zeroChar;
                } else {
                    if (zeroPos + 1 < nonSuppressedSubSet.length()) {
                        nonSuppressedSubSet = nonSuppressedSubSet.substring(0, zeroPos) + zeroChar +
                                nonSuppressedSubSet.substring(zeroPos + 1);
                    } else {
                        nonSuppressedSubSet = nonSuppressedSubSet.substring(0, zeroPos) + zeroChar;
                    }
                }

                fillChar = '*';
            }

            // a currency symbol right before the zero position floats
            final int currencyPos = zeroPos - 1;
            // The currency character is removed from the body and added back later beside the
            // first significant digit; positions after it shift left by one, so actualDecimalPos
            // and zeroPos are adjusted. It needs currencyPos above 0, so a currency character at
            // index 0 is left for the prefix rule.
            if (currencyPos > 0 && nonSuppressedSubSet.charAt(currencyPos) == currencyChar) {
                floatingPlus = "" + currencyChar;
                nonSuppressedSubSet = nonSuppressedSubSet.substring(0, currencyPos) +
                        nonSuppressedSubSet.substring(currencyPos + 1);
                if (currencyPos < actualDecimalPos) {
                    actualDecimalPos--;
                }
                zeroPos--;
            }
        }

        String money;
        // With decimals the body splits just after actualDecimalPos: a '.' or ',' there becomes
        // the decimal separator and is skipped, any other character starts the cents with no
        // separator. Example: the word above gives money as two blanks and 0, separator '.', cents
        // as two blanks.
        if (decPos <= 0) {
            money = nonSuppressedSubSet;
        } else {
            int decPtPos = actualDecimalPos + 1;
            if (decPtPos == nonSuppressedSubSet.length()) {
                money = nonSuppressedSubSet;
            } else {
                final char sym = nonSuppressedSubSet.charAt(decPtPos);
                if (sym != '.' && sym != ',') {  // no decimal pt
                    money = nonSuppressedSubSet.substring(0, decPtPos);
                } else {
                    decSeparator = sym;
                    if (decPtPos == 0) {
                        money = "";
                    } else {
                        money = nonSuppressedSubSet.substring(0, decPtPos);
                    }
                    decPtPos++;
                }
                cents = nonSuppressedSubSet.substring(decPtPos);
            }
        }

        if (money != null) {

            // A currency character at the start of a longer money part becomes a fixed prefix.
            if (money.length() > 1 && money.charAt(0) == currencyChar) {
                prefixPlus = "" + currencyChar;
                money = money.substring(1);
            }

            int prefixNumPos;
            // Text before the first blank, zero character or asterisk is literal prefix text,
            // appended after any currency prefix.
            for (prefixNumPos = 0; prefixNumPos < money.length(); prefixNumPos++) {
                final char c = money.charAt(prefixNumPos);
                if (c == ' ' || c == zeroChar || c == '*') {
                    break;
                }
            }

            // text in front of the first digit position is a prefix
            if (prefixNumPos > 0) {
                if (prefixPlus == null) {
                    prefixPlus = money.substring(0, prefixNumPos);
                } else {
                    prefixPlus += money.substring(0, prefixNumPos);
                }

                money = money.substring(prefixNumPos);
            }

            // '&' marks a literal blank in edit words and becomes a space in every part.
            money = money.replace('&', ' ');
            if (prefixPlus != null)
                prefixPlus = prefixPlus.replace('&', ' ');
        }

        if (cents != null) {
            cents = cents.replace('&', ' ');
        }

        if (suppressedSubSet != null) {
            suppressedSubSet = suppressedSubSet.replace('&', ' ');
            // Sign text is recognised only near the start of the suffix: a '-' within its first
            // three characters or CR within its first two. The sign part runs to the end of
            // whichever ends later and the rest is postfix: a suffix of '-', blank, '*' gives sign
            // '-' and postfix blank-'*'; a suffix CR gives sign CR and no postfix. inCentsSymbols
            // then puts the sign after the number.
            final int negPos = suppressedSubSet.indexOf('-');
            final int CRPos = suppressedSubSet.indexOf("CR");
            if (!((negPos >= 0 && negPos < 3) || (CRPos >= 0 && CRPos < 2))) {
                postfixString = suppressedSubSet;
            } else {
                inCentsSymbols = true;
                int endOfNeg = CRPos + 2;
                if (((negPos + 1) > endOfNeg)) {
                    endOfNeg = (negPos + 1);
                }

                if (suppressedSubSet.length() > endOfNeg) {
                    trailingNeg = suppressedSubSet.substring(0, endOfNeg);
                    postfixString = suppressedSubSet.substring(endOfNeg);
                } else {
                    trailingNeg = suppressedSubSet;
                }
            }
        }

        // Unediting defaults the separator to '.' when the word had none; both directions pass
        // zeroFill true and no positive sign text.
        if (undoingEdit) {
            if (decSeparator == '\0')
                decSeparator = '.';
            return performUnedit(dateString, len, decPos, inCentsSymbols,
                    money, decSeparator,
                    cents, (char) fillChar, floatingPlus, true,
                    trailingNeg, trailingPos, prefixPlus, postfixString);
        } else
            return performEdit(dateString, len, decPos, inCentsSymbols,
                    money, decSeparator,
                    cents, (char) fillChar, floatingPlus, true,
                    trailingNeg, trailingPos, prefixPlus, postfixString);
    }

    private static String performEdit(
            final String dateString,
            final int len,
            final int decPos,
            final String editSymbols) {

        return performEdit(dateString, len, decPos, editSymbols, false);
    }

    private static String performUnedit(
            final String dateString,
            final int len,
            final int decPos,
            final String editSymbols) {

        return performEdit(dateString, len, decPos, editSymbols, true);
    }

    /**
     * Lays cleaned digits into a pattern made of money, separator and cents joined together, where
     * blanks and the first zero character past index 0 are digit positions. Before the zero
     * character leading zeros become fillChar and literals stay fill until a significant digit
     * appears; from the zero character on, every position prints. Floating currency, sign text,
     * padding, prefix and postfix are added afterwards.
     */
    private static String performEdit(
            final String dateString,
            final int len,
            final int decPos,
            final boolean inCentsSymbols,
            final String money,
            final char decSeparator,
            final String cents,
            final char fillChar,
            final String floatingPlus,
            final boolean zeroFill,
            final String trailingNeg,
            final String trailingPos,
            final String prefixPlus,
            final String postfixString) {

        // a value of exactly len chars without a decimal separator
        // has an implied decimal point
        final boolean plusAndMinusRemoved = !zeroFill;
        final boolean removeDecimal = (dateString != null && decPos > 0 &&
                dateString.trim().length() == len &&
                dateString.indexOf(decSeparator) < 0);

        final Object[] ret_value = removeNonNumerics(
                dateString,
                len,
                decPos,
                plusAndMinusRemoved,
                removeDecimal,
                true);

        if (ret_value == null)
            return null;

        final StringBuffer cleanValue = (StringBuffer) ret_value[0];
        final boolean negative = (Boolean) ret_value[1];
        int cleanLen = cleanValue.length();

        // decimalPos indexes the first decimal digit in cleanValue and moves right each time a
        // literal is inserted before it. Example: 5 cleaned digits with decPos 2 give 3.
        int decimalPos = cleanLen - decPos;

        // a blank value without zero fill is shown as fill chars only
        boolean blankValue = false;
        if (!zeroFill && cleanValue.toString().trim().length() == 0) {
            blankValue = true;
        }

        // first tracks where the first significant character sits; it starts at the decimal
        // position for the case where every integer digit is suppressed.
        int first = decimalPos;
        boolean reverseCount = true;
        boolean numberSignificant = false;
        int pos = 0;
        int moneyPositions = 0;
        int centsPositions = 0;
        int zeroStart = -1;
        int symbolStringLen = 0;

        String symbolString = money;

        if (symbolString != null)
            symbolStringLen = symbolString.length();

        // The separator joins money and cents only when one was found; edit codes X and Z pass
        // '\0' for editing, so no point is printed.
        if (cents != null) {
            if (symbolString == null)
                symbolString = "";

            if (decSeparator != '\0')
                symbolString += decSeparator + cents;
            else
                symbolString += cents;
        }

        if (symbolString != null) {

            // Counts digit positions on each side: blanks, plus the first zero character past
            // index 0; positions before the end of the money part count as money.
            for (int i = 0; i < symbolString.length(); i++) {
                final char c = symbolString.charAt(i);

                if (c == zeroChar && i > 0 && zeroStart < 0) {
                    zeroStart = i;

                    if (i < symbolStringLen)
                        moneyPositions++;
                    else
                        centsPositions++;
                }

                if (c == ' ') {
                    if (i < symbolStringLen)
                        moneyPositions++;
                    else
                        centsPositions++;
                }
            }

            // The pattern needs at least decimalPos-1 integer and decPos decimal positions, else
            // null. Example: 5 digits with 2 decimals need 2 money and 2 cents positions.
            if (moneyPositions < (decimalPos - 1))
                return null;

            if (centsPositions < decPos)
                return null;

            for (int i = 0; i < symbolString.length(); i++) {

                char c = symbolString.charAt(i);

                // Before the zero character positions are in suppression: zeros and blank digits
                // become fillChar until a significant digit arrives.
                if (reverseCount) {
                    if (c == zeroChar) {
                        if (pos >= cleanLen)
                            break;

                        reverseCount = false;

                        if (moneyPositions > 0)
                            moneyPositions--;
                        else
                            centsPositions--;

                        if (numberSignificant) {
                            final char cleanValueChar = cleanValue.charAt(pos);
                            if (blankValue)
                                cleanValue.setCharAt(pos, fillChar);
                            else
                                cleanValue.setCharAt(pos, cleanValueChar);
                            pos++;
                        } else if (moneyPositions < (decimalPos - 1)) {
                            final char cleanValueChar = cleanValue.charAt(pos);
                            if ((cleanValueChar != zeroChar) &&
                                    (cleanValueChar != ' ')) {
                                first = pos;
                                numberSignificant = true;
                            } else {
                                cleanValue.setCharAt(pos, fillChar);
                            }
                            pos++;
                        }

                    } else if (moneyPositions <= decimalPos) {

                        // A blank is a digit position: a zero or blank digit before significance
                        // turns into fillChar, and the first other digit sets first and marks the
                        // number significant.
                        if (c == ' ') {
                            if (pos >= cleanLen)
                                break;

                            if (moneyPositions > 0)
                                moneyPositions--;
                            else
                                centsPositions--;

                            final char cleanValueChar = cleanValue.charAt(pos);
                            if (!numberSignificant &&
                                    (cleanValueChar == zeroChar || cleanValueChar == ' ')) {
                                cleanValue.setCharAt(pos, fillChar);
                            } else {
                                if (!numberSignificant) {
                                    first = pos;
                                    numberSignificant = true;
                                }
                                if (blankValue)
                                    cleanValue.setCharAt(pos, fillChar);
                                else
                                    cleanValue.setCharAt(pos, cleanValueChar);
                            }
                            pos++;

                        } else {
                            if (c == '&') {
                                if (!numberSignificant)
                                    continue;

                                if (blankValue)
                                    cleanValue.insert(pos, fillChar);
                                else
                                    cleanValue.insert(pos, ' ');
                                cleanLen++;
                                if (pos < decimalPos)
                                    decimalPos++;
                            } else { // could be part of the #, $, or CR
                                // A literal seen before significance prints as fillChar and pushes
                                // first right; the decimal separator at the decimal position, or a
                                // digit literal, starts significance instead.
                                if (!numberSignificant) {
                                    if (pos == decimalPos &&
                                            c == decSeparator ||
                                            (c >= '0' && c <= '9')) {

                                        first = pos;
                                        numberSignificant = true;
                                    } else {
                                        c = fillChar;
                                        first++;
                                    }
                                }

                                if (blankValue)
                                    cleanValue.insert(pos, fillChar);
                                else
                                    cleanValue.insert(pos, c);
                                cleanLen++;
                                // Each insert lengthens the buffer, so decimalPos shifts when the
                                // insert lies before the decimals.
                                if (pos < decimalPos)
                                    decimalPos++;
                            }
                            pos++;
                        }
                    } else if (c == ' ') {
                        if (moneyPositions > 0)
                            moneyPositions--;
                        else
                            centsPositions--;
                    }

                } else {
                    // Past the zero character every blank prints a digit, and a blank digit prints
                    // as the zero character, since suppression has ended.
                    if (c == ' ') {
                        if (pos >= cleanLen)
                            break;

                        if (!numberSignificant) {
                            first = pos;
                            numberSignificant = true;
                        }

                        char cleanValueChar = cleanValue.charAt(pos);
                        if (cleanValueChar == ' ')
                            cleanValueChar = zeroChar;

                        if (blankValue)
                            cleanValue.setCharAt(pos, fillChar);
                        else
                            cleanValue.setCharAt(pos, cleanValueChar);
                    } else if (c == '&') {
                        if (!numberSignificant) {
                            continue;
                        }

                        if (blankValue)
                            cleanValue.insert(pos, fillChar);
                        else
                            cleanValue.insert(pos, ' ');
                        cleanLen++;

                        if (pos < decimalPos)
                            decimalPos++;
                    } else {
                        // After suppression a literal prints once the number is significant;
                        // before that only the separator at the decimal position or a digit
                        // character starts it, and other literals are skipped.
                        if (!numberSignificant) {
                            if ((pos != decimalPos || c != decSeparator) &&
                                    (c < '0' || c > '9')) {
                                continue;
                            }
                            first = pos;
                            numberSignificant = true;
                        }

                        if (blankValue)
                            cleanValue.insert(pos, fillChar);
                        else
                            cleanValue.insert(pos, c);
                        cleanLen++;

                        if (pos < decimalPos)
                            decimalPos++;
                    }
                    pos++;
                }

            }
        }

        if (floatingPlus != null && numberSignificant) {
            // the floating currency symbol goes right before the first significant char
            final int floatingPlusLen = floatingPlus.length();
            // For a one-character symbol insertPos equals first, so the symbol lands directly
            // before the first significant character: with first 3 the currency goes to index 3
            // and the digit moves to 4.
            int insertPos = first - floatingPlusLen + 1;

            if (insertPos >= 0) {
                for (int i = 0; i < floatingPlusLen; i++) {
                    if (blankValue) {
                        cleanValue.insert(insertPos++, fillChar);
                    } else {
                        cleanValue.insert(insertPos++, floatingPlus.charAt(i));
                    }
                }
                cleanLen += floatingPlusLen;
            }
        }

        int lenOfNeg = 0, lenOfPos = 0;
        // Lengths are recorded as a side effect of these tests; sign text of length 0 counts as
        // absent.
        boolean notFloatingNegs = (trailingNeg != null &&
                (lenOfNeg = trailingNeg.length()) > 0);
        boolean notFloatingPos = (trailingPos != null &&
                (lenOfPos = trailingPos.length()) > 0);
        // The widest sign text sets the sign area. Example: edit code A has CR for negatives and
        // empty text for positives, so a positive value gets two blanks appended by the loop
        // below, matching a negative value's width.
        int maxLenOfNegAndPos = Math.max(lenOfNeg, lenOfPos);
        // Length before any sign text, so the padding loop can tell how much the sign added.
        int precedingLen = cleanLen;

        if (negative) {

            if (notFloatingNegs) {

                // With inCentsSymbols (trailingSign for edit codes) the sign is appended after the
                // number; otherwise it is inserted before the first significant character, one
                // character at a time from the end so it keeps its order.
                if (inCentsSymbols) {
                    if (blankValue) {
                        for (int i = 0; i < lenOfNeg; i++) {
                            cleanValue.append(fillChar);
                        }
                    } else {
                        cleanValue.append(trailingNeg);
                    }
                    cleanLen += lenOfNeg;
                } else {
                    for (int i = lenOfNeg - 1; i >= 0; i--) {
                        if (blankValue) {
                            cleanValue.insert(first, fillChar);
                        } else {
                            cleanValue.insert(first, trailingNeg.charAt(i));
                        }
                    }
                    cleanLen += lenOfNeg;
                }
            }

        } else if (notFloatingPos) {
            if (inCentsSymbols) {
                if (blankValue) {
                    for (int i = 0; i < lenOfPos; i++) {
                        cleanValue.append(fillChar);
                    }
                } else {
                    cleanValue.append(trailingPos);
                }
                cleanLen += lenOfPos;
            } else {
                for (int i = lenOfPos - 1; i >= 0; i--) {
                    if (blankValue)
                        cleanValue.insert(first, fillChar);
                    else
                        cleanValue.insert(first, trailingPos.charAt(i));
                }
                cleanLen += lenOfPos;
            }
        }

        // pad so that the sign area always has the same width
        for (int i = maxLenOfNegAndPos - (cleanLen - precedingLen); i > 0; i--) {
            if (inCentsSymbols) {
                if (blankValue)
                    cleanValue.append(fillChar);
                else
                    cleanValue.append(' ');
            } else {
                // Without trailing signs the padding goes before the first significant character,
                // and first moves with it.
                cleanValue.insert(first, fillChar);
                first++;
            }

            cleanLen += 1;
        }

        // A blank value with zero fill off gets fill characters even for prefix and postfix,
        // keeping the width while showing nothing.
        if (prefixPlus != null && prefixPlus.length() > 0) {
            if (blankValue) {
                for (int j = 0; j < prefixPlus.length(); j++) {
                    cleanValue.insert(0, fillChar);
                }
            } else {
                cleanValue.insert(0, prefixPlus);
            }
        }

        if (postfixString != null && postfixString.length() > 0) {
            if (blankValue) {
                for (int i = 0; i < postfixString.length(); i++) {
                    cleanValue.append(fillChar);
                }
            } else {
                cleanValue.append(postfixString);
            }
        }

        return cleanValue.toString();

    }

    /**
     * Reverses performEdit: drops postfix text, looks for sign text at the end, cleans the rest
     * with removeNonNumerics and puts the decimal separator back. The result gets a leading '-'
     * when sign text was found or the cleaner reported a negative.
     */
    private static String performUnedit(
            final String dateString,
            final int len,
            final int decPos,
            final boolean inCentsSymbols,
            final String money,
            final char decSeparator,
            final String cents,
            final char fillChar,
            final String floatingPlus,
            final boolean zeroFill,
            final String trailingNeg,
            final String trailingPos,
            final String prefixPlus,
            final String postfixString) {

        // With zero fill off, blank input comes back as is and input made only of fill characters
        // becomes an empty string, so five asterisks with fill '*' give an empty string.
        if (!zeroFill) {
            if (dateString.trim().length() == 0)
                return dateString;

            int i;
            for (i = 0; i < dateString.length(); i++) {
                final char c = dateString.charAt(i);
                if (c != fillChar)
                    break;
            }
            if (i == dateString.length())
                return "";
        }

        final StringBuffer stringBuffer = new StringBuffer(dateString.trim());
        int newLen = stringBuffer.length();

        // remove the trailing text first
        if (postfixString != null && postfixString.length() > 0) {
            // Postfix characters are matched right to left; its trailing spaces are skipped until
            // the first match, and any mismatch stops without cutting. After a full match the
            // buffer is cut one character past the match start: 1.23 blank * with postfix blank *
            // becomes 1.23 followed by a blank.
            int mismatch = 0;
            char c = 0;
            int i = postfixString.length() - 1;
            for (; i >= 0; i--) {
                c = postfixString.charAt(i);
                if (c == ' ' && mismatch == 0) {
                    continue;
                }
                if (newLen != 0 && stringBuffer.charAt(newLen - 1) == c) {
                    if (mismatch == 0) {
                        mismatch = 1;
                    }
                    newLen--;
                } else {
                    break;
                }
            }
            if (i < 0) {
                stringBuffer.setLength(newLen + 1);
                newLen = stringBuffer.length();
            }
        }

        boolean inNegativeSymbols = false;

        // Only trailing sign text is looked for, in the last lenOfNeg characters. Example: 12.34CR
        // with CR gives indexOfNeg 5, and the buffer is cut to 12.34C. An exception, as from input
        // shorter than the sign, is ignored and sign detection is left to removeNonNumerics.
        if (inCentsSymbols) {

            final int lenOfNeg = (trailingNeg == null) ? 0 : trailingNeg.length();
            final int indexOfNeg = newLen - lenOfNeg;

            // check for negative!
            if (trailingNeg != null && lenOfNeg > 0) {
                try {
                    final String endStr = stringBuffer.toString().substring(indexOfNeg).trim();
                    final String negStr = trailingNeg.trim();
                    if (endStr.endsWith(negStr)) {

                        inNegativeSymbols = true;
                        final int index = endStr.lastIndexOf(negStr);
                        stringBuffer.setLength(
                                indexOfNeg + index + 1);
                    }
                } catch (Exception exc) {
                }
            }

        }

        Object[] ret_value = removeNonNumerics(
                stringBuffer.toString(),
                len,
                decPos,
                !zeroFill,
                false,
                true);

        if (ret_value == null)
            return null;

        String cleanValue = ((StringBuffer) ret_value[0]).toString();

        if (!inNegativeSymbols)
            inNegativeSymbols = (Boolean) ret_value[1];

        // Decimals come back as separator plus decPos digits: cleaned 12345 with decPos 2 gives
        // 123.45.
        if (decPos > 0 && decSeparator != '\0') {
            final int index = cleanValue.length() - decPos;
            if (index == cleanValue.length())
                cleanValue = zeroChar + decSeparator + cleanValue.substring(index);
            else
                cleanValue = cleanValue.substring(0, index) + decSeparator +
                        cleanValue.substring(index);
        }

        final String rtn = cleanValue.trim();
        return (inNegativeSymbols) ? "-" + rtn : rtn;
    }

    /**
     * Un-editing path used by validate; it runs the same dispatch as editing and ends in the
     * performUnedit variants.
     */
    static String getUneditedValue(String value, int len,
                                   int decPos,
                                   String editCode,
                                   String editCodeOption,
                                   String editWord) {
        return getEditedValue(value, len, decPos, editCode, editCodeOption, editWord, true);
    }

    /**
     * Editing path used by getDisplayValue and the Date constructors.
     */
    static String getEditedValue(String value, int len,
                                 int decPos,
                                 String editCode,
                                 String editCodeOption,
                                 String editWord) {
        return getEditedValue(value, len, decPos, editCode, editCodeOption, editWord, false);
    }

    /**
     * Dispatches editing and un-editing. A one-character edit code picks a built-in pattern: codes
     * below W use the table, X and Z have their own patterns, W and Y insert date separators,
     * anything else returns the value unchanged. Without an edit code the edit word is used; with
     * neither the value comes back. Any exception is logged and gives null, which callers treat as
     * an edit failure.
     */
    static String getEditedValue(String value, int len,
                                 int decPos,
                                 String editCode,
                                 String editCodeOption,
                                 String editWord, final boolean undoingEdit) {

        try {
            if (editCode != null) {
                // An edit code that is not exactly one character after trimming leaves the value
                // unedited.
                if (editCode.trim().length() == 1) {
                    // Local fill character, not the static zero character; 32 is a space. An
                    // option of '*' makes it an asterisk, and any other one-character option makes
                    // the currency character float before the number.
                    int zeroChar = 32;// (space)
                    String currencySymbol = null;

                    if (editCodeOption != null) {
                        final String option = editCodeOption.trim();
                        if (option.length() == 1) {
                            if (option.charAt(0) == '*')
                                zeroChar = '*';
                            else
                                currencySymbol = "" + currencyChar;
                        }
                    }

                    final char symbol = editCode.charAt(0);
                    // Digits and uppercase letters below W take the table; W to Z and lowercase
                    // letters compare higher and skip it.
                    if (symbol < 'W') {
                        // Defaults: a money pattern of blanks ending in '0', a cents pattern of
                        // blanks, sign after the number, zeros kept. Codes that set the comma
                        // pattern group the integer digits in threes.
                        String moneySymbols = "              0";
                        String centsSymbols = "                                ";
                        boolean blankZero = false;
                        boolean trailingSign = true;
                        String trailingNeg = "";
                        String trailingPos = "";
                        String prefixPlus = "";
                        String postfixString = "";

                        // Letter cases without a break fall into the next case: A, B and D add CR
                        // to the digit codes 1, 2 and 4, while N, O, P and Q clear trailingSign
                        // and continue into J, K, L and M.
                        switch (symbol) {
                            case 'A':
                                trailingNeg = "CR";
                            case '1':
                                moneySymbols = "   ,   ,   ,   ,  0";
                                break;

                            case 'B':
                                trailingNeg = "CR";
                            case '2':
                                moneySymbols = "   ,   ,   ,   ,  0";
                                blankZero = true;
                                break;

                            // Code 3 keeps every default: no grouping, no sign text, zeros not
                            // blanked.
                            case '3':
                                break;

                            case 'D':
                                trailingNeg = "CR";
                            case '4':
                                blankZero = true;
                                break;

                            // Code 5 is the only table code with text for positive values, DR,
                            // next to CR for negatives.
                            case '5':
                                trailingPos = "DR";
                                trailingNeg = "CR";
                                moneySymbols = "   ,   ,   ,   ,  0";
                                blankZero = true;
                                break;

                            // Code 6 adds a blank and '*' after the '-' sign text.
                            case '6':
                                postfixString = " *";
                                trailingNeg = "-";
                                moneySymbols = "   ,   ,   ,   ,  0";
                                blankZero = true;
                                break;

                            // Codes 7 and 8 move the '0' one place left, so suppression stops one
                            // position earlier; 7 puts the currency character as a fixed prefix, 8
                            // lets it float.
                            case '7':
                                prefixPlus = "" + currencyChar;
                                trailingNeg = "-";
                                moneySymbols = "   ,   ,   ,   , 0 ";
                                break;

                            case '8':
                                currencySymbol = "" + currencyChar;
                                trailingNeg = "-";
                                moneySymbols = "   ,   ,   ,   , 0 ";
                                break;

                            // Code 9 uses a dash-separated money pattern led by '0' and no cents,
                            // with no sign text.
                            case '9':
                                moneySymbols = "0  -  -  ";
                                centsSymbols = null;
                                trailingNeg = null;
                                trailingPos = null;
                                currencySymbol = null;
                                trailingSign = false;
                                blankZero = false;
                                break;

                            case 'C':
                                trailingNeg = "CR";
                                break;

                            case 'N':
                                trailingSign = false;
                            case 'J':
                                trailingNeg = "-";
                                moneySymbols = "   ,   ,   ,   ,  0";
                                break;

                            case 'O':
                                trailingSign = false;
                            case 'K':
                                trailingNeg = "-";
                                moneySymbols = "   ,   ,   ,   ,  0";
                                blankZero = true;
                                break;

                            case 'P':
                                trailingSign = false;
                            case 'L':
                                trailingNeg = "-";
                                break;

                            case 'Q':
                                trailingSign = false;
                            case 'M':
                                trailingNeg = "-";
                                blankZero = true;
                                break;

                            // Other codes below W, such as E or 0, return the value unedited.
                            default:
                                return value;
                        }

                        // trailingSign travels as inCentsSymbols and the negation of blankZero as
                        // zeroFill, so blank-zero codes turn zero fill off in the pattern
                        // routines.
                        if (undoingEdit)
                            return performUnedit(value, len, decPos, trailingSign, moneySymbols, decimalSeparator,
                                    centsSymbols, (char) zeroChar, currencySymbol, !blankZero, trailingNeg,
                                    trailingPos, prefixPlus, postfixString);
                        return performEdit(value, len, decPos, trailingSign, moneySymbols, decimalSeparator,
                                centsSymbols, (char) zeroChar, currencySymbol, !blankZero, trailingNeg,
                                trailingPos, prefixPlus, postfixString);
                    }

                    // X uses a '0'-led pattern of blanks with no decimal point when editing, and a
                    // single blank as sign text for both signs; un-editing passes the separator so
                    // decimals come back.
                    if (symbol == 'X') {
                        if (undoingEdit)
                            return performUnedit(value, len, decPos, true, "0                                ",
                                    decimalSeparator, "                                ",
                                    ' ', null,
                                    true,
                                    " ", " ", null, null);
                        return performEdit(value, len, decPos, true, "0                                ",
                                '\0', "                                ",
                                ' ', null,
                                true,
                                " ", " ", null, null);
                    }

                    // Z uses blanks ending in '0' with no sign text, no decimal point when
                    // editing, and zero fill off.
                    if (symbol == 'Z') {
                        if (undoingEdit)
                            return performUnedit(value, len, decPos, false, "                               0",
                                    decimalSeparator, "                                ",
                                    ' ', null,
                                    false,
                                    null, null, null, null);
                        return performEdit(value, len, decPos, false, "                               0",
                                '\0', "                                ",
                                ' ', null,
                                false,
                                null, null, null, null);
                    }

                    // Only W and Y remain; any other code reaching here is returned unedited.
                    if (symbol != 'W' && symbol != 'Y')
                        return value;

                    if (undoingEdit)
                        return performUneditWY(value, len, decPos, symbol);
                    return performEditWY(value, len, decPos, symbol);
                }
                return value;
            }

            if (editWord == null)
                return value;

            if (undoingEdit)
                return performUnedit(value, len, decPos, editWord);
            else
                return performEdit(value, len, decPos, editWord);
        } catch (Exception exc) {
            LOGGER.log(Level.WARNING, exc.getMessage(), exc);
            return null;
        }
    }

    /**
     * Returns the value as given.
     */
    private static String getEditedFloatingPointValue(String value, final int len,
                                                      final int decPos,
                                                      final boolean pcn,
                                                      final boolean fixdec) {
        return value;
    }

    /**
     * Formats the Date through a GregorianCalendar in the default time zone as MMddyyyy (len 8) or
     * MMddyy (len 6), then edits it with zero decimals when an edit code or edit word is given.
     */
    private static String getDateConstant(final Date date, final boolean useFourDigitYear,
                                          String editCode, String editCodeOption, String editWord) {

        final GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(date);

        final SimpleDateFormat dateFormat = new SimpleDateFormat();
        dateFormat.setCalendar(cal);

        int len = 6;
        if (useFourDigitYear) {
            dateFormat.applyPattern("MMddyyyy");
            len = 8;
        } else {
            dateFormat.applyPattern("MMddyy");
        }
        final String val = dateFormat.format(date);

        if (editCode != null || editWord != null)
            return getEditedValue(val, len, 0, editCode, editCodeOption, editWord);
        else
            return val;
    }

    /**
     * Formats the Date as 24-hour HH:mm:ss and, when an edit setting exists, edits it as an
     * 8-character value with no decimals.
     */
    private static String getTimeConstant(final Date date,
                                          String editCode, String editCodeOption, String editWord) {

        final GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(date);

        final SimpleDateFormat dateFormat = new SimpleDateFormat();
        dateFormat.setCalendar(cal);

        dateFormat.applyPattern("HH:mm:ss");
        final String val = dateFormat.format(date);
        if (editCode != null || editWord != null)
            return getEditedValue(val, 8, 0, editCode, editCodeOption, editWord);
        else
            return val;
    }

    //returns null when error occurs and setError has been called with the
    //correct error msg id
    private String getUneditedDateFieldValue(final String dateString, final int len,
                                             String dateFormat, String dateSeparator,
                                             boolean setMsg) {
        // A blank DATFMT means *JOB, and *JOB is then read as *ISO.
        if (dateFormat == null || dateFormat.trim().length() == 0)
            dateFormat = "*JOB";
        // The separator starts as the shared '/' and is replaced by DATSEP, for formats with M or
        // *JUL, or by the fixed separator of the other formats.
        char separator = getDateSeparatorChar();
        if ("*JOB".equalsIgnoreCase(dateFormat))
            dateFormat = "*ISO";

        boolean altDateFormat = false;   // four digit year
        boolean yearLast = false;
        boolean monthFirst = false;
        boolean dayMonth = false;
        final boolean julian = "*JUL".equalsIgnoreCase(dateFormat);
        // Formats containing M, and *JUL, take their separator from DATSEP; only / - . , and space
        // are accepted, else CPD406A with text 2.
        if (dateFormat.indexOf('M') >= 0 || julian) {
            if (dateSeparator == null || dateSeparator.trim().length() == 0) {
                dateSeparator = "*JOB";
            } else if (!"*JOB".equalsIgnoreCase(dateSeparator)) {
                separator = dateSeparator.trim().charAt(0);

                if (separator != '/' && separator != '-' && separator != '.' && separator != ',' && separator != ' ') {
                    if (setMsg) {
                        setError("QCPFMSG", "CPD406A", "2");
                    }
                    return null;
                }
            }

            // Field order comes from fixed positions in the format string: Y at index 3 means year
            // last, M or D at index 1 means month or day first. *MDY gives month first with year
            // last; *YMD sets neither flag, so the year comes first.
            if (!julian && dateFormat.length() > 3) {
                if (dateFormat.charAt(3) == 'Y') {
                    yearLast = true;
                }
                if (dateFormat.charAt(1) == 'M') {
                    monthFirst = true;
                } else if (dateFormat.charAt(1) == 'D') {
                    dayMonth = true;
                }
            }

        } else if ("*ISO".equalsIgnoreCase(dateFormat) || "*JIS".equalsIgnoreCase(dateFormat)) {
            altDateFormat = true;
            separator = '-';
        } else if ("*EUR".equalsIgnoreCase(dateFormat)) {
            altDateFormat = true;
            yearLast = true;
            dayMonth = true;
            separator = '.';
        } else {
            altDateFormat = true;
            yearLast = true;
            monthFirst = true;
            separator = '/';
        }

        // dateString can be one of:
        // #, ##, ###, ####, #-#, ##-#, ###-#, ####-#, #-##, ##-##, ###-##, ####-##
        // #-#-#, ##-#-#, ###-#-#, ####-#-#, #-#-##, ##-#-##, ###-#-##, ####-#-##
        // #-##-#, ##-##-#, ###-##-#, ####-##-#, #-##-##, ##-##-##, ###-##-##, ####-##-##
        // #-#-###,##-#-###,###-#-###,####-#-###          ,#-##-###,##-##-###,###-##-###,####-##-###

        int day = -1;
        int month = -1;
        int year = -1;
        boolean isDefault = false;

        // Blank input becomes year 1 for four-digit formats or 40 for two-digit ones (read later
        // as 1940), month 1, day 1; Julian dates keep no month. isDefault later skips MAPVAL
        // mapping.
        if (dateString == null || dateString.trim().length() == 0) {
            isDefault = true;

            if (altDateFormat) {
                year = 1;
            } else {
                year = 40;
            }

            month = 1;
            day = 1;

            if (julian) // Julian has no month
                month = -1;
        } else {
            String striped = dateString.trim();
            int strLen = striped.length();
            int firstDateSeparator = -1;
            int secondDateSeparator = -1;

            firstDateSeparator = striped.indexOf(separator);

            // without separators a julian date has at most 5 chars,
            // other dates need the exact number of digits of the format
            if (firstDateSeparator < 0) {
                if (!julian) {
                    // Exact lengths without separators: four-digit year first needs 8, four-digit
                    // year last 7 or 8, two-digit year first 6, two-digit year last 5 or 6; too
                    // long gives text 3, too short text 4. Julian input needs at most 5
                    // characters.
                    if ((altDateFormat && !yearLast && strLen != 8) ||
                            (altDateFormat && yearLast && strLen != 7 && strLen != 8) ||
                            (!altDateFormat && !yearLast && strLen != 6) ||
                            (!altDateFormat && yearLast && strLen != 5 && strLen != 6)) {

                        if (setMsg) {
                            if ((altDateFormat && strLen > 8) || (!altDateFormat && strLen > 6)) {
                                setError("QCPFMSG", "CPD406A", "3");
                            } else {
                                setError("QCPFMSG", "CPD406A", "4");
                            }
                        }
                        return null;
                    }
                } else if (strLen > 5) {
                    if (setMsg) {
                        setError("QCPFMSG", "CPD406A", "3");
                    }
                    return null;
                }

                try {
                    // Lengths 5 and 7 mean a one-digit leading day or month. Example: *DMY input
                    // 10203 gives day 1, month 2, year 3, later windowed to 2003.
                    if (dayMonth) {
                        if (strLen != 5 && strLen != 7) {
                            day = Integer.valueOf(striped.substring(0, 2));
                            month = Integer.valueOf(striped.substring(2, 4));
                            year = Integer.valueOf(striped.substring(4));
                        } else {
                            day = Integer.valueOf(striped.substring(0, 1));
                            month = Integer.valueOf(striped.substring(1, 3));
                            year = Integer.valueOf(striped.substring(3));
                        }
                    } else if (monthFirst) {
                        if (strLen != 5 && strLen != 7) {
                            month = Integer.valueOf(striped.substring(0, 2));
                            day = Integer.valueOf(striped.substring(2, 4));
                            year = Integer.valueOf(striped.substring(4));
                        } else {
                            month = Integer.valueOf(striped.substring(0, 1));
                            day = Integer.valueOf(striped.substring(1, 3));
                            year = Integer.valueOf(striped.substring(3));
                        }
                    } else if (altDateFormat) {
                        year = Integer.valueOf(striped.substring(0, 4));
                        month = Integer.valueOf(striped.substring(4, 6));
                        day = Integer.valueOf(striped.substring(6));

                    } else if (!julian) {
                        year = Integer.valueOf(striped.substring(0, 2));
                        month = Integer.valueOf(striped.substring(2, 4));
                        day = Integer.valueOf(striped.substring(4));
                    } else if (striped.length() > 3) {
                        year = Integer.valueOf(striped.substring(0, 2));
                        month = -1;
                        day = Integer.valueOf(striped.substring(2));

                    } else {
                        year = 0;
                        month = -1;
                        day = Integer.valueOf(striped);
                    }

                } catch (Exception exc) {
                    // A piece that does not parse as a number fails with CPD406A text 1.
                    if (setMsg) {
                        setError("QCPFMSG", "CPD406A", "1");
                    }
                    return null;
                }
            } else {
                // now we know where the first separator is
                if (firstDateSeparator == 0 ||
                        (firstDateSeparator > 2 && (dayMonth || monthFirst)) ||
                        (((altDateFormat && firstDateSeparator != 4) ||
                                (!altDateFormat && firstDateSeparator != 2)) && !dayMonth && !monthFirst)) {
                    // Reached when the first separator is misplaced: at index 0, past index 2 for
                    // day- or month-first formats, or not at index 4 (four-digit year) or 2
                    // (two-digit year, Julian included) for year-first formats.
                    if (setMsg) {
                        // Error text: 6 when no second separator follows, 3 when the first part is
                        // too long, 4 otherwise.
                        if (!julian && (firstDateSeparator + 1 == strLen ||
                                striped.indexOf(separator, firstDateSeparator + 1) < 0)) {
                            setError("QCPFMSG", "CPD406A", "6");
                        } else if (firstDateSeparator != 0 &&
                                ((altDateFormat && firstDateSeparator >= 4) ||
                                        (!altDateFormat && firstDateSeparator >= 2) || dayMonth || monthFirst)) {

                            setError("QCPFMSG", "CPD406A", "3");
                        } else {

                            setError("QCPFMSG", "CPD406A", "4");
                        }
                    }
                    return null;
                } else {
                    try {
                        // The first part is the day, month or year, following the format's order.
                        if (dayMonth) {
                            day = Integer.valueOf(striped.substring(0, firstDateSeparator));
                        } else if (monthFirst) {
                            month = Integer.valueOf(striped.substring(0, firstDateSeparator));
                        } else {
                            year = Integer.valueOf(striped.substring(0, firstDateSeparator));
                        }
                    } catch (Exception exc) {
                        if (setMsg) {
                            setError("QCPFMSG", "CPD406A", "1");
                        }
                        return null;
                    }

                    int nextValueIndex = firstDateSeparator + 1;
                    if (nextValueIndex == strLen) {
                        secondDateSeparator = -1;
                    } else {
                        secondDateSeparator = striped.indexOf(separator, nextValueIndex);
                    }

                    // With one separator only Julian dates are complete, with the day of year
                    // after it in at most 3 digits; other formats fail with text 6.
                    if (secondDateSeparator < 0) { //#, ##-#, ##-##, ###-##
                        if (!julian) {
                            if (setMsg) {

                                setError("QCPFMSG", "CPD406A", "6");
                            }

                            return null;
                        } else if ((strLen - nextValueIndex) > 3) {
                            if (setMsg) {

                                setError("QCPFMSG", "CPD406A", "3");
                            }
                            return null;
                        } else {
                            try {
                                day = Integer.valueOf(striped.substring(nextValueIndex));
                                month = -1;
                            } catch (Exception exc) {
                                if (setMsg) {
                                    setError("QCPFMSG", "CPD406A", "1");
                                }
                                return null;
                            }
                        }

                    } else {
                        // The middle part needs 1 or 2 digits: empty gives text 4, longer gives
                        // text 3. It is the day for month-first formats and the month otherwise.
                        if (secondDateSeparator - nextValueIndex == 0 ||
                                secondDateSeparator - nextValueIndex > 2) {

                            if (setMsg) {
                                if (secondDateSeparator - nextValueIndex == 0) {
                                    setError("QCPFMSG", "CPD406A", "4");
                                } else {
                                    setError("QCPFMSG", "CPD406A", "3");
                                }
                            }
                            return null;
                        }

                        try {
                            if (!monthFirst)
                                month = Integer.valueOf(striped.substring(nextValueIndex, secondDateSeparator));
                            else
                                day = Integer.valueOf(striped.substring(nextValueIndex, secondDateSeparator));
                        } catch (Exception exc) {
                            if (setMsg) {

                                setError("QCPFMSG", "CPD406A", "1");
                            }
                            return null;
                        }

                        nextValueIndex = secondDateSeparator + 1;
                        if (nextValueIndex == strLen) {
                            secondDateSeparator = -1;
                        } else {
                            secondDateSeparator = striped.indexOf(separator, nextValueIndex);
                        }

                        // A third separator fails with text 5.
                        if (secondDateSeparator >= 0) {
                            if (setMsg)
                                setError("QCPFMSG", "CPD406A", "5");
                            return null;
                        }

                        // last part: year if it comes last, otherwise day
                        if (((!yearLast || !altDateFormat) && (strLen - nextValueIndex) > 2) ||
                                (yearLast && altDateFormat &&
                                        (strLen - nextValueIndex) > 4)) {

                            // Reached when the last part is too long: over 4 digits for a trailing
                            // four-digit year, over 2 otherwise.
                            if (setMsg) {

                                setError("QCPFMSG", "CPD406A", "3");
                            }
                            return null;
                        }

                        try {
                            if (yearLast)
                                year = Integer.valueOf(striped.substring(nextValueIndex));
                            else
                                day = Integer.valueOf(striped.substring(nextValueIndex));
                        } catch (Exception exc) {
                            if (setMsg) {

                                setError("QCPFMSG", "CPD406A", "1");
                            }
                            return null;
                        }
                    }
                }
            }
        }

        // year
        boolean invalidYear = (year < 0 || year > 9999);

        // Two-digit years must be 0 to 99 and are windowed: above 39 means 19xx, otherwise 20xx,
        // so 39 becomes 2039 and 40 becomes 1940.
        if (!invalidYear && !altDateFormat) {
            if (year > 99) {
                invalidYear = true;
            }
            if (year > 39) {
                year = 1900 + year;
            } else {
                year = 2000 + year;
            }
        }

        // month
        boolean invalidMonth = (month < 1 || month > 12);
        // Julian dates have no month, so the month test is waived.
        if (invalidMonth && julian) {
            invalidMonth = false;
        }

        // day
        boolean invalidDay = (day < 1 || day > 31);
        // Julian days may run from 1 to 366 as a day of the year.
        if (invalidDay && julian && day >= 1 && day <= 366) { // day of the year
            invalidDay = false;
        }

        // GregorianCalendar is lenient by default, so an impossible date rolls over, and comparing
        // the day back catches it: month 2 day 30 rolls into March and the day no longer matches.
        // For Julian input, day 366 of a non-leap year rolls into the next year.
        if (!invalidDay && !invalidYear && !invalidMonth) {
            if (!julian) {
                final GregorianCalendar gCal = new GregorianCalendar(year, month - 1, day);
                if (gCal.get(Calendar.DAY_OF_MONTH) != day) {
                    invalidDay = true;
                }
            } else {
                final GregorianCalendar gCal = new GregorianCalendar();
                gCal.set(Calendar.YEAR, year);
                gCal.set(Calendar.DAY_OF_YEAR, day);
                if (gCal.get(Calendar.DAY_OF_YEAR) != day) {
                    invalidDay = true;
                }
            }
        }

        // The replacement text depends on which parts failed: year, month and day 13; year and
        // month 12; year and day 11; year alone 10; month and day 9; month 8; day 7.
        if (invalidYear) {
            if (setMsg) {
                if (invalidMonth) {
                    if (invalidDay) {
                        setError("QCPFMSG", "CPD406A", "13");
                    } else {
                        setError("QCPFMSG", "CPD406A", "12");
                    }
                } else {
                    if (invalidDay) {
                        setError("QCPFMSG", "CPD406A", "11");
                    } else {
                        setError("QCPFMSG", "CPD406A", "10");
                    }
                }
            }
            return null;
        }

        if (invalidMonth) {
            if (setMsg) {
                if (invalidDay) {
                    setError("QCPFMSG", "CPD406A", "9");
                } else {
                    setError("QCPFMSG", "CPD406A", "8");
                }
            }
            return null;
        }

        if (invalidDay) {
            if (setMsg) {
                setError("QCPFMSG", "CPD406A", "7");
            }
            return null;
        }

        //  year
        String yearValue;
        // Two-digit formats print year % 100 in two digits; four-digit formats pad the year to
        // four digits.
        if (!altDateFormat) {
            final int shortYear = year % 100;
            if (shortYear < 10)
                yearValue = "0" + shortYear;
            else
                yearValue = "" + shortYear;
        } else {
            if (year < 1000) {
                if (year < 100) {
                    if (year < 10) {
                        yearValue = "000" + year;
                    } else {
                        yearValue = "00" + year;
                    }
                } else {
                    yearValue = "0" + year;
                }
            } else {
                yearValue = "" + year;
            }
        }

        //  month
        String monthValue;
        if (month < 10)
            monthValue = "0" + month;
        else
            monthValue = "" + month;

        //  day
        String dayValue;
        if (day < 10)
            dayValue = "0" + day;
        else
            dayValue = "" + day;

        String dateValue;
        // Julian days get three digits, so day 5 becomes 005, and the result is year, separator,
        // day.
        if (julian) {
            if (dayValue.length() == 2)
                dayValue = "0" + dayValue;
            dateValue = yearValue + separator + dayValue;
        } else if (monthFirst) {
            dateValue = monthValue + separator + dayValue + separator + yearValue;
        } else if (dayMonth) {
            dateValue = dayValue + separator + monthValue + separator + yearValue;
        } else {
            dateValue = yearValue + separator + monthValue + separator + dayValue;
        }

        //default is passed through since it is already normal form
        if (!isDefault && mapvals != null)
            dateValue = mapToProgramValue(dateValue, getCurrentDateTimeOrTimestampValue());

        return dateValue;
    }

    //returns null when error occurs and setError has been called with the
    //correct error msg id
    private String getUneditedTimeFieldValue(final String timeString, final int len,
                                             String timeFormat, String timeSeparator,
                                             boolean setMsg) {
        // A blank TIMFMT means *ISO, whose separator is '.'.
        if (timeFormat == null || timeFormat.trim().length() == 0)
            timeFormat = "*ISO";

        // ':' is the default separator; *HMS may replace it from TIMSEP (. : , or space, else
        // CPD406B text 2), *ISO and *EUR use '.', and *USA keeps ':' and turns on AM/PM handling.
        char separator = ':';
        boolean usFormat = false;
        boolean inMorning = false;
        boolean inAfternoon = false;

        if ("*HMS".equalsIgnoreCase(timeFormat)) {

            if (timeSeparator == null || timeSeparator.trim().length() == 0) {
                timeSeparator = "*JOB";
            } else if (!"*JOB".equalsIgnoreCase(timeSeparator)) {
                separator = timeSeparator.trim().charAt(0);

                if (separator != '.' && separator != ':' && separator != ',' && separator != ' ') {
                    if (setMsg) {
                        setError("QCPFMSG", "CPD406B", "2");
                    }
                    return null;
                }
            }
        } else if ("*ISO".equalsIgnoreCase(timeFormat) || "*EUR".equalsIgnoreCase(timeFormat)) {

            separator = '.';
        } else if ("*USA".equalsIgnoreCase(timeFormat)) {
            usFormat = true;
        }

        // timeString can be one of:
        // #, ##, ###, ####, #:#, ##:#, ###:#, ####:#, #:##, ##:##, ###:##, ####:##
        // #:#:#, ##:#:#, ###:#:#, ####:#:#, #:#:##, ##:#:##, ###:#:##, ####:#:##
        // #:##:#, ##:##:#, ###:##:#, ####:##:#, #:##:##, ##:##:##, ###:##:##, ####:##:##

        if (timeString == null || timeString.trim().length() == 0) {

            // Blank input becomes midnight in the format's form: 00:00 AM for *USA, otherwise
            // three zero pairs joined by the separator.
            if (usFormat) {
                return "00:00 AM";
            } else if (separator == '.') {
                return "00.00.00";
            } else if (separator == ':') {
                return "00:00:00";
            } else if (separator == ',') {
                return "00,00,00";
            } else {
                return "00 00 00";
            }
        }

        String striped = timeString.trim();
        final int strLen = striped.length();

        // A trailing AM or PM in any case, with or without a blank before it, is replaced by :00
        // as a seconds part and remembered. Example: 2:30 PM becomes 2:30:00 with inAfternoon set.
        if (usFormat) {
            String tmpString = striped.toUpperCase();
            if (tmpString.endsWith("AM")) {
                // handle trailing space separator
                if (strLen > 2 && striped.charAt(strLen - 3) == ' ') {
                    striped = striped.substring(0, strLen - 3) + ":00";
                } else {
                    striped = striped.substring(0, strLen - 2) + ":00";
                }

                inMorning = true;
            } else if (tmpString.endsWith("PM")) {
                // handle trailing space separator
                if (strLen > 2 && striped.charAt(strLen - 3) == ' ') {
                    striped = striped.substring(0, strLen - 3) + ":00";
                } else {
                    striped = striped.substring(0, strLen - 2) + ":00";
                }

                inAfternoon = true;
            }
        }

        int hours = -1;
        int minutes = -1;
        int seconds = -1;

        final int firstTimeSeparator = striped.indexOf(separator);

        // without separators the input must be hh, hhmm or hhmmss
        if (firstTimeSeparator < 0) {
            // Lengths 2, 4 and 6 mean hh, hhmm and hhmmss; 1, 3, 5 or more than 6 fail with text 4
            // (too short) or 3 (too long). Example: 0930 gives 9:30:00.
            if (strLen == 1 || strLen == 3 || strLen == 5 || strLen > 6) {

                if (setMsg) {
                    if (strLen > 6) {
                        setError("QCPFMSG", "CPD406B", "3");
                    } else {
                        setError("QCPFMSG", "CPD406B", "4");
                    }
                }
                return null;
            }

            try {

                if (strLen == 2) {
                    hours = Integer.valueOf(striped);
                    minutes = 0;
                    seconds = 0;

                } else {
                    hours = Integer.valueOf(striped.substring(0, 2));
                    if (strLen == 4) {
                        minutes = Integer.valueOf(striped.substring(2));
                        seconds = 0;
                    } else {
                        minutes = Integer.valueOf(striped.substring(2, 4));
                        seconds = Integer.valueOf(striped.substring(4));
                    }
                }
            } catch (Exception exc) {
                if (setMsg) {
                    setError("QCPFMSG", "CPD406B", "1");
                }

                return null;
            }
        } else {
            // now we know where the first separator is
            if ((firstTimeSeparator == 0) || (firstTimeSeparator > 2)) {
                if (setMsg) {

                    if (firstTimeSeparator == 0) {
                        setError("QCPFMSG", "CPD406B", "4");
                    } else {
                        setError("QCPFMSG", "CPD406B", "3");
                    }
                }
                return null;
            }

            try {
                hours = Integer.valueOf(striped.substring(0, firstTimeSeparator));
            } catch (Exception exc) {
                if (setMsg) {
                    setError("QCPFMSG", "CPD406B", "1");
                }
                return null;
            }

            int nextValueIndex = firstTimeSeparator + 1;
            int secondTimeSeparator;
            if (nextValueIndex == strLen) {
                secondTimeSeparator = -1;
            } else {
                secondTimeSeparator = striped.indexOf(separator, nextValueIndex);
            }

            // With one separator the rest is minutes, at most 2 digits, and seconds are 0.
            if (secondTimeSeparator < 0) {
                if ((strLen - nextValueIndex) > 2) {
                    if (setMsg)
                        setError("QCPFMSG", "CPD406B", "3");

                    return null;
                }

                try {
                    minutes = Integer.valueOf(striped.substring(nextValueIndex));
                    seconds = 0;
                } catch (Exception exc) {
                    if (setMsg) {

                        setError("QCPFMSG", "CPD406B", "1");
                    }
                    return null;
                }
            } else {
                if (secondTimeSeparator - nextValueIndex == 0 ||
                        secondTimeSeparator - nextValueIndex > 2) {

                    if (setMsg) {

                        if (secondTimeSeparator - nextValueIndex == 0) {
                            setError("QCPFMSG", "CPD406B", "4");
                        } else {
                            setError("QCPFMSG", "CPD406B", "3");
                        }
                    }
                    return null;
                }

                try {
                    minutes = Integer.valueOf(striped.substring(nextValueIndex,
                            secondTimeSeparator));
                } catch (Exception exc) {
                    if (setMsg) {

                        setError("QCPFMSG", "CPD406B", "1");
                    }
                    return null;
                }

                nextValueIndex = secondTimeSeparator + 1;
                if (nextValueIndex == strLen) {
                    secondTimeSeparator = -1;
                } else {
                    secondTimeSeparator = striped.indexOf(separator, nextValueIndex);
                }

                if (secondTimeSeparator >= 0) {

                    if (setMsg)
                        setError("QCPFMSG", "CPD406B", "5");
                    return null;
                }

                // seconds
                if ((strLen - nextValueIndex) > 2) {
                    if (setMsg) {

                        setError("QCPFMSG", "CPD406B", "3");
                    }
                    return null;
                }

                try {
                    seconds = Integer.valueOf(striped.substring(nextValueIndex));
                } catch (Exception exc) {
                    if (setMsg) {

                        setError("QCPFMSG", "CPD406B", "1");
                    }
                    return null;
                }
            }
        }

        // Hours 0 to 23, minutes and seconds 0 to 59; the replacement texts 7 to 13 follow the
        // date scheme with hours in the year's place.
        final boolean invalidHours = (hours < 0 || hours > 23);
        final boolean invalidMinutes = (minutes < 0 || minutes > 59);
        final boolean invalidSeconds = (seconds < 0 || seconds > 59);

        if (invalidHours) {
            if (setMsg) {
                if (invalidMinutes) {
                    if (invalidSeconds) {
                        setError("QCPFMSG", "CPD406B", "13");
                    } else {
                        setError("QCPFMSG", "CPD406B", "12");
                    }
                } else {
                    if (invalidSeconds) {
                        setError("QCPFMSG", "CPD406B", "11");
                    } else {
                        setError("QCPFMSG", "CPD406B", "10");
                    }
                }
            }
            return null;
        }

        if (invalidMinutes) {
            if (setMsg) {
                if (invalidSeconds) {
                    setError("QCPFMSG", "CPD406B", "9");
                } else {
                    setError("QCPFMSG", "CPD406B", "8");
                }
            }
            return null;
        }

        if (invalidSeconds) {
            if (setMsg) {
                setError("QCPFMSG", "CPD406B", "7");
            }
            return null;
        }

        //  minutes
        String minutesValue;
        if (minutes < 10)
            minutesValue = "0" + minutes;
        else
            minutesValue = "" + minutes;

        //  seconds
        String secondsValue;
        if (seconds < 10)
            secondsValue = "0" + seconds;
        else
            secondsValue = "" + seconds;

        String dateValue;
        // *USA output: hours above 12 with an AM or PM marker fail; without one they are read as
        // 24-hour and shown as PM after subtracting 12. A PM marker prints PM, anything else AM,
        // and hour 0 with PM fails. These two errors are set even when setMsg is false. Example:
        // 13:15 gives 01:15 PM.
        if (usFormat) {
            if (hours > 12) {
                if (inMorning || inAfternoon) {

                    setError("QCPFMSG", "CPD406B", "10");
                    return null;
                }

                inMorning = false;
                hours = hours - 12;
            } else if (inAfternoon) {
                inMorning = false;
            } else {
                inMorning = true;
            }

            if (!inMorning && (hours == 0)) {
                setError("QCPFMSG", "CPD406B", "10");
                return null;
            }

            if (hours < 10)
                dateValue = "0" + hours;
            else
                dateValue = "" + hours;
            if (inMorning) {
                dateValue += separator + minutesValue + " AM";
            } else {
                dateValue += separator + minutesValue + " PM";
            }
        } else {
            // Other formats print hours, minutes and seconds joined by the separator, such as
            // 09.30.00 for *ISO.
            if (hours < 10)
                dateValue = "0" + hours;
            else
                dateValue = "" + hours;

            dateValue += separator + minutesValue + separator + secondsValue;
        }

        // Blank input returned earlier, so only parsed times are mapped.
        if (mapvals != null)
            dateValue = mapToProgramValue(dateValue, getCurrentDateTimeOrTimestampValue());

        return dateValue;
    }

    // input must be:
    //    YYYY-MM-DD-HH.MM.SS.######
    // returns null when error occurs and setError has been called with the
    // correct error msg id
    private String getUneditedTimestampFieldValue(final String value, final int len,
                                                  boolean setMsg) {
        String dataValue;

        // Blank input becomes the lowest timestamp and is not mapped.
        if (value == null || value.trim().length() == 0) {
            dataValue = "0001-01-01-00.00.00.000000";
        } else {
            final String striped = value.trim();
            final int strLen = striped.length();
            final StringBuffer digits = new StringBuffer();
            int dateDigitCount = 0;
            int digitCount = 0;
            int loopCount = 0;
            int dashCount = 0;
            int periodCount = 0;
            char c;

            // Collects digits and counts separators; any other character fails, with a date
            // message within the first 11 characters and a time message after. dateDigitCount
            // holds the digits seen before the third dash, or 8 once eight digits appear before
            // any dash.
            while (loopCount < strLen) {
                c = striped.charAt(loopCount);
                if (c == '-') {
                    if (++dashCount == 3) {
                        dateDigitCount = digitCount;
                    }
                } else if (c == '.') {
                    ++periodCount;
                } else if (c < '0' || c > '9') {
                    if (setMsg) {
                        if (loopCount <= 10) {
                            setError("QCPFMSG", "CPD406A", "1");
                        } else {
                            setError("QCPFMSG", "CPD406B", "1");
                        }
                    }
                    return null;
                } else {
                    digits.append(c);
                    digitCount++;
                    if (digitCount == 8 && dashCount == 0) {
                        dateDigitCount = 8;
                    }
                }
                loopCount++;
            }

            // Separators are optional, but if any appear there must be exactly three dashes and
            // three periods; only their counts are checked, not their places.
            if (dashCount + periodCount > 0) {
                if (dashCount != 3) {
                    if (setMsg) {
                        if (dashCount > 3) {
                            setError("QCPFMSG", "CPD406A", "5");
                        } else {
                            setError("QCPFMSG", "CPD406A", "6");
                        }
                    }
                    return null;
                } else if (periodCount != 3) {
                    if (setMsg) {
                        if (periodCount > 3) {
                            setError("QCPFMSG", "CPD406B", "5");
                        } else {
                            setError("QCPFMSG", "CPD406B", "6");
                        }
                    }
                    return null;
                }
            }

            // Expected digits are len minus six separators: with the displayLength of 26 set by
            // the constructor that is 20, i.e. 8 date, 6 time and 6 fraction digits. The error
            // text points at the date part when its digit count is off, otherwise at the time
            // part.
            final int totalDigitsExpected = len - 6;
            if (digitCount != totalDigitsExpected) {
                if (setMsg) {
                    if (dateDigitCount < 8) {
                        setError("QCPFMSG", "CPD406A", "4");
                    } else if (dateDigitCount > 8) {
                        setError("QCPFMSG", "CPD406A", "3");
                    } else if (digitCount > totalDigitsExpected) {
                        setError("QCPFMSG", "CPD406B", "3");
                    } else {
                        setError("QCPFMSG", "CPD406B", "4");
                    }
                }
                return null;
            }

            // Separators go back at fixed offsets, so the 20 digits become the 26-character form
            // wherever the user put them.
            digits.insert(4, '-');
            digits.insert(7, '-');
            digits.insert(10, '-');
            digits.insert(13, '.');
            digits.insert(16, '.');
            digits.insert(19, '.');

            dataValue = digits.toString();

            String value2 = dataValue.substring(0, 4);
            String value3 = dataValue.substring(5, 7);
            String value4 = dataValue.substring(8, 10);

            int year = -1;
            int month = -1;
            int day = -1;

            // Each parse failure leaves -1, which the range tests below treat as invalid.
            try {
                year = Integer.valueOf(value2).intValue();
            } catch (Exception exc) {
            }
            try {
                month = Integer.valueOf(value3).intValue();
            } catch (Exception exc) {
            }
            try {
                day = Integer.valueOf(value4).intValue();
            } catch (Exception exc) {
            }

            boolean invalidDate = false;
            // The year must be 1 to 9999 here; 0 is rejected.
            boolean invalidYear = (year <= 0 || year > 9999);
            if (invalidYear) {
                invalidDate = true;
            }

            boolean invalidMonth = (month < 1 || month > 12);
            if (invalidMonth) {
                invalidDate = true;
            }

            boolean invalidDay = (day < 1 || day > 31);
            if (invalidDay) {
                invalidDate = true;
            }

            // Same rollover test as for dates: a lenient calendar moves an impossible day, and the
            // mismatch marks it invalid.
            if (!invalidDay && !invalidYear && !invalidMonth) {
                final GregorianCalendar gCal = new GregorianCalendar(year, month - 1, day);
                if (gCal.get(Calendar.DAY_OF_MONTH) != day) {
                    invalidDate = true;
                    invalidDay = true;
                }
            }

            if (invalidDate) {
                if (setMsg) {
                    if (invalidYear) {
                        if (invalidMonth) {
                            if (invalidDay) {
                                setError("QCPFMSG", "CPD406A", "13");
                            } else {
                                setError("QCPFMSG", "CPD406A", "12");
                            }
                        } else {
                            if (invalidDay) {
                                setError("QCPFMSG", "CPD406A", "11");
                            } else {
                                setError("QCPFMSG", "CPD406A", "10");
                            }
                        }
                    } else if (invalidMonth) {
                        if (invalidDay) {
                            setError("QCPFMSG", "CPD406A", "9");
                        } else {
                            setError("QCPFMSG", "CPD406A", "8");
                        }
                    } else if (invalidDay) {
                        setError("QCPFMSG", "CPD406A", "7");
                    }
                }
                return null;
            }

            value2 = dataValue.substring(11, 13);
            value3 = dataValue.substring(14, 16);
            value4 = dataValue.substring(17, 19);

            int hours = -1;
            int minutes = -1;
            int seconds = -1;

            try {
                hours = Integer.valueOf(value2).intValue();
            } catch (Exception exc) {
            }
            try {
                minutes = Integer.valueOf(value3).intValue();
            } catch (Exception exc) {
            }
            try {
                seconds = Integer.valueOf(value4).intValue();
            } catch (Exception exc) {
            }

            boolean invalidHours = (hours < 0 || hours > 23);
            boolean invalidMinutes = (minutes < 0 || minutes > 59);
            boolean invalidSeconds = (seconds < 0 || seconds > 59);
            if (invalidHours) {
                if (setMsg) {
                    if (invalidMinutes) {
                        if (invalidSeconds) {
                            setError("QCPFMSG", "CPD406B", "13");
                        } else {
                            setError("QCPFMSG", "CPD406B", "12");
                        }
                    } else {
                        if (invalidSeconds) {
                            setError("QCPFMSG", "CPD406B", "11");
                        } else {
                            setError("QCPFMSG", "CPD406B", "10");
                        }
                    }
                }
                return null;

            } else if (invalidMinutes) {
                if (setMsg) {

                    if (invalidSeconds) {
                        setError("QCPFMSG", "CPD406B", "9");
                    } else {
                        setError("QCPFMSG", "CPD406B", "8");
                    }
                }
                return null;

            } else if (invalidSeconds) {
                if (setMsg) {
                    setError("QCPFMSG", "CPD406B", "7");
                }

                return null;
            }

            // Only validated, non-blank timestamps are mapped.
            if (mapvals != null) {
                dataValue = mapToProgramValue(dataValue, getCurrentDateTimeOrTimestampValue());
            }
        }

        return dataValue;
    }

    /**
     * Left-pads i with zeros to the digit count of j: one '0' for each power of ten above i,
     * stopping once j is below 10. Examples: (7, 10) gives 07, (5, 1000) gives 0005, (123, 10)
     * gives 123.
     */
    private String prependZeroes(final int i, final int j) {
        if (j < 10) {
            return "" + i;
        } else if (i < j) {

            return "0" + prependZeroes(i, (j / 10));
        } else {
            return "" + i;
        }
    }

    /**
     * Builds the current date, time or timestamp in the form the un-edit routines produce for this
     * field, for MAPVAL entries that refer to the current value. For L and T it writes defaults
     * back into datfmt and datsep or timfmt and timsep when they are blank, and returns null for
     * an unsupported separator.
     */
    private String getCurrentDateTimeOrTimestampValue() {
        GregorianCalendar cal = new GregorianCalendar();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hours = cal.get(Calendar.HOUR_OF_DAY);
        int minutes = cal.get(Calendar.MINUTE);
        int seconds = cal.get(Calendar.SECOND);
        int milliSeconds = cal.get(Calendar.MILLISECOND) / 1000;

        if (datatype == 'L') {
            if (datfmt == null || datfmt.trim().length() == 0) {
                datfmt = "*ISO";
            }

            boolean altDateFormat = false;
            boolean monthFirst = false;
            boolean dayMonth = false;
            final boolean julian = "*JUL".equalsIgnoreCase(datfmt);

            char separator = getDateSeparatorChar();
            // dateFormat can be:  *USA *EUR *JIS *ISO *YMD *MDY *DMY *JUL
            if (datfmt.indexOf('M') >= 0 || julian) {
                if (datsep == null || datsep.trim().length() == 0) {
                    datsep = "*JOB";
                } else if (!"*JOB".equalsIgnoreCase(datsep)) {
                    separator = datsep.trim().charAt(0);
                    if (separator != '/' && separator != '-' && separator != '.' && separator != ',' &&
                            separator != ' ') {
                        return null;
                    }
                }

                if (!julian) {
                    if (datfmt.length() > 3) {
                        if (datfmt.charAt(3) == 'Y') {
                        }
                        if (datfmt.charAt(1) == 'M') {
                            monthFirst = true;
                        } else if (datfmt.charAt(1) == 'D') {
                            dayMonth = true;
                        }
                    }
                }
            } else if ("*ISO".equalsIgnoreCase(datfmt) || "*JIS".equalsIgnoreCase(datfmt)) {
                altDateFormat = true;
                separator = '-';
            } else if ("*EUR".equalsIgnoreCase(datfmt)) {
                altDateFormat = true;
                dayMonth = true;
                separator = '.';
            } else {
                altDateFormat = true;
                monthFirst = true;
                separator = '/';
            }

            //  year
            String yearValue;
            // The formatting below repeats the end of getUneditedDateFieldValue, so mapped
            // comparisons see the same layout.
            if (!altDateFormat) {
                final int shortYear = year % 100;
                if (shortYear < 10)
                    yearValue = "0" + shortYear;
                else
                    yearValue = "" + shortYear;
            } else {
                if (year < 1000) {
                    if (year < 100) {
                        if (year < 10) {
                            yearValue = "000" + year;
                        } else {
                            yearValue = "00" + year;
                        }
                    } else {
                        yearValue = "0" + year;
                    }
                } else {
                    yearValue = "" + year;
                }
            }

            //  month
            String monthValue;
            if (month < 10)
                monthValue = "0" + month;
            else
                monthValue = "" + month;

            //  day
            String dayValue;
            if (day < 10)
                dayValue = "0" + day;
            else
                dayValue = "" + day;

            String dateValue;
            if (julian) {
                if (dayValue.length() == 2)
                    dayValue = "0" + dayValue;
                dateValue = yearValue + separator + dayValue;
            } else if (monthFirst) {
                dateValue = monthValue + separator + dayValue + separator + yearValue;
            } else if (dayMonth) {
                dateValue = dayValue + separator + monthValue + separator + yearValue;
            } else {
                dateValue = yearValue + separator + monthValue + separator + dayValue;
            }

            return dateValue;
        } else if (datatype == 'T') {
            if (timfmt == null || timfmt.trim().length() == 0) {
                timfmt = "*ISO";
            }

            boolean usFormat = false;
            char separator = ':';

            // timeFormat can be:  *USA *ISO *EUR *HMS
            if ("*HMS".equalsIgnoreCase(timfmt)) {
                if (timsep == null || timsep.trim().length() == 0) {
                    timsep = "*JOB";
                } else if (!"*JOB".equalsIgnoreCase(timsep)) {
                    separator = timsep.trim().charAt(0);
                    if (separator != '.' && separator != ':' && separator != ',' && separator != ' ') {
                        return null;
                    }
                }
            } else if ("*ISO".equalsIgnoreCase(timfmt) || "*EUR".equalsIgnoreCase(timfmt)) {
                separator = '.';
            } else if ("*USA".equalsIgnoreCase(timfmt)) {
                usFormat = true;
            }

            //  minutes
            String minutesValue;
            if (minutes < 10)
                minutesValue = "0" + minutes;
            else
                minutesValue = "" + minutes;

            //  seconds
            String secondsValue;
            if (seconds < 10)
                secondsValue = "0" + seconds;
            else
                secondsValue = "" + seconds;

            String dateValue;
            // *USA: hours over 12 become PM after subtracting 12; all other hours print AM.
            if (usFormat) {
                boolean inMorning = true;
                if (hours > 12) {
                    hours = hours - 12;
                    inMorning = false;
                }

                if (!inMorning && (hours == 0)) {
                    return null;
                }

                if (hours < 10) {
                    dateValue = "0" + hours;
                } else {
                    dateValue = "" + hours;
                }
                if (inMorning) {
                    dateValue += separator + minutesValue + " AM";
                } else {
                    dateValue += separator + minutesValue + " PM";
                }
            } else {
                if (hours < 10) {
                    dateValue = "0" + hours;
                } else {
                    dateValue = "" + hours;
                }
                dateValue += separator + minutesValue + separator + secondsValue;
            }

            return dateValue;
        } else {
            // Timestamp form: four-digit year, two-digit date and time parts and a six-digit
            // fraction, each padded by prependZeroes.
            return prependZeroes(year, 1000) + '-' + prependZeroes(month, 10) +
                    '-' + prependZeroes(day, 10) + '-' + prependZeroes(hours, 10) +
                    '.' + prependZeroes(minutes, 10) + '.' + prependZeroes(seconds, 10) +
                    '.' + prependZeroes(milliSeconds, 100000);
        }
    }

    /**
     * Splits one MAPVAL entry into a program-side value in slot 0 and a system-side value in slot
     * 1. The entry's first and last characters are dropped; each item is then a quoted string or a
     * token starting with '*'. A *C token in slot 1, or in slot 0 when mapping toward the program,
     * becomes the current value passed in; otherwise a *C token in slot 0 keeps the whole inner
     * text, and other tokens give an empty string. Example: ('A' 'B') gives A and B. Any parse
     * error returns null.
     */
    private String[] getMappingValues(final String mapval, final String currentDateOrTimestampValue, final boolean mapToProgramValue) {
        try {
            final String[] mapvals = new String[2];
            final String substring = mapval.substring(1, mapval.length() - 1);
            int quoteEndPos = 0;
            int valuePos = 0;
            final char quotedString = substring.charAt(0);
            if (quotedString == '*') {
                if (substring.charAt(1) == 'C') {
                    if (mapToProgramValue)
                        mapvals[0] = currentDateOrTimestampValue;
                    else
                        mapvals[0] = substring;

                    valuePos = 5;
                } else {
                    mapvals[0] = "";

                    valuePos = 7;
                }
            } else if (quotedString == '\'') {
                quoteEndPos = substring.indexOf('\'', 1);
                mapvals[0] = substring.substring(1, quoteEndPos);

                // quoteEndPos + 2 skips the closing quote and one separator character.
                valuePos = quoteEndPos + 2;
            } else {
                return null;
            }

            if (valuePos > 0) {
                final char quotedValue = substring.charAt(valuePos);
                if (quotedValue == '*') {
                    if (substring.charAt(valuePos + 1) == 'C') {
                        mapvals[1] = currentDateOrTimestampValue;
                    } else {
                        mapvals[1] = "";
                    }
                } else if (quotedValue == '\'') {
                    quoteEndPos = substring.indexOf('\'', valuePos + 1);
                    final int lowerBound = valuePos + 1;
                    mapvals[1] = substring.substring(lowerBound, quoteEndPos);

                } else {
                    return null;
                }

                return mapvals;
            }
        } catch (final Exception exc) {
        }

        return null;
    }

    /**
     * Returns the program-side value of the first entry whose system-side value compares equal to
     * the input; with no match the trimmed input comes back.
     */
    private String mapToProgramValue(
            final String value,
            final String currentDateOrTimestampValue) {

        // on entry, value is in System's form and we map from system's form to program's form
        if (mapvals == null)
            return value;

        final String value2 = value.trim();
        for (int i = 0; i < mapvals.length; i++) {
            final String mapval = mapvals[i];
            if (mapval == null)
                continue;

            final String[] mapvalToTest = getMappingValues(mapval, currentDateOrTimestampValue, true);
            if (mapvalToTest != null) {
                if (compare(value2, mapvalToTest[1]) == 0) {
                    return mapvalToTest[0];
                }
            }
        }

        return value2;
    }

    /**
     * Reverse of mapToProgramValue: matches the program-side value and returns the system-side
     * one, or the trimmed input.
     */
    private String mapToSystemValue(final String value,
                                    final String currentDateOrTimestampValue) {
        // on entry, value is in program's form and we map from program's form to System's form
        if (mapvals == null)
            return value;

        final String value2 = value.trim();
        for (int i = 0; i < mapvals.length; i++) {
            final String mapval = mapvals[i];
            if (mapval == null)
                continue;

            final String[] mapvalToTest = getMappingValues(mapval, currentDateOrTimestampValue, false);
            if (mapvalToTest != null) {
                if (compare(value2, mapvalToTest[0]) == 0) {
                    return mapvalToTest[1];
                }
            }
        }

        return value2;
    }
}
