package com.welbenex.dds;

import java.util.Date;

/**
 * Runtime instance of a record format field, including any current value.
 */
public class ActiveField {
    public static final boolean debugMode = false;
    public static final void debug(String where) {
        System.out.println("ActiveField: " + where);
    }

    private boolean initialized = false;
    private boolean hasBeenWrittenOnce = false;
    private String name = null;
    private ActiveRecord activeRecord = null;

    private DisplayFieldObject displayFieldObject = null;

    private char specification = ' ';
    private char datatype = ' ';
    private char usage = ' '; // I=input only, B=both, O=output only, H=hidden, P=message function area
    private int outputOffset = -1; // offset in record data
    private int inputOffset = -1; // offset in record data
    private int length = -1;
    private int location_x = -1; // zero based
    private int location_y = -1; // zero based
    private int decimalPositions = -1; // for numeric fields
    private int check = 0; // CHECK keyword flags
    private int dspatr = 0; // *UL, *HI, *RI, *PC, *BL, *ND, *CS, *PR, *ERROR, *MDT, *COLOR
    private String dspatrField = null; // for dspatr field (variable display attribute)
    private int entfldatr = 0; // *HI, *CS
    private boolean entfldCursorVisible = true;
    private boolean valnum = false;
    private int change = -1; // only if isInputCapable
    private int blanks = -1; // only if isInputCapable
    private String chkmsgid_ID = null;
    private String chkmsgid_file = null;
    private String chkmsgid_field = null; // runtime field name
    private int cntentfldcols = -1; // for CONTINUED ENTRY FIELDS
    private int color = -1; // only if isOutputCapable
    private int compOp = -1; // only if isInputCapable
    private String compValue = null; // compare constant value
    private boolean dateField = false;
    private boolean dateIsJob = false; // else system
    private boolean dateIs4Digits = false;
    private String datfmt = null;
    private String datsep = null;
    private String dft = null;
    private String dftval = null;
    private String editCode = null;
    private String editCodeOption = null;
    private String editMask = null;
    private String editWord = null;
    private int errmsgResponse = -1; // *JOB, *LIST, *SYSOPR
    private String errmsg = null;
    private int errmsgIDResponse = -1; // *JOB, *LIST, *SYSOPR
    private String errmsgID = null; // message ID name
    private String errmsgIDFile = null; // file name
    private String errmsgIDDataField = null; // run-time field name to be passed as first message data
    private String fldcsrprg = null;
    private boolean fltfixdec = false;
    private boolean fltpcn = false;
    private int hlparaTop = -1;
    private int hlparaLeft = -1;
    private int hlparaBottom = -1;
    private int hlparaRight = -1;
    private String hlparaField = null;
    private boolean hlpbdy = false;
    private String hlprcdFormatName = null;
    private String hlprcdFilename = null;

    private String[] mapvals = null;
    private int msgconlen = -1; // for messages from a given file and ID; -1 indicates length has not been set
    private String msgconMsgID = null; // for messages from a given file and ID
    private String msgconMsgFilename = null; // for messages from a given file and ID
    private String msgidPrefix = null; // for *GETMSG
    private String msgid = null; // for *GETMSG
    private String msgidFile = null; // for *GETMSG

    private String rangeLow = null;
    private String rangeHigh = null;
    private boolean systemNameField = false;
    private boolean timeField = false;
    private boolean userField = false;
    private String timfmt = null;
    private String timsep = null;
    private String[] values = null;

    private String fieldVariable = "";

    /**
     * Constructor of an ActiveField.
     */
    public ActiveField(String name, ActiveRecord activeRecord, DisplayFieldObject displayFieldObject) {
        this.name = name;
        this.activeRecord = activeRecord;
        this.displayFieldObject = displayFieldObject;
    }

    public DisplayFieldObject getDisplayFieldObject() {
        return displayFieldObject;
    }

    /**
     * A field with no usage and a blank or null name is a constant; named or usage-bearing fields
     * are not.
     */
    public boolean isConstantField() {
        // !usage && !name => constant
        return (usage == ' ' && (name == null || name.trim().length() == 0));
    }

    /**
     * Set initialized flag.
     */
    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * Is this field initialized?
     * @return initialized flag
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Get field name.
     *
     * @return get field name
     */
    public String getName() {
        return name;
    }

    public void setSpecification(char specification) {
        this.specification = specification;
    }

    public char getSpecification() {
        return specification;
    }

    public void setOutputBufferOffset(int outputOffset) {
        this.outputOffset = outputOffset;
    }

    public int getOutputBufferOffset() {
        return outputOffset;
    }

    public void setInputBufferOffset(int inputOffset) {
        this.inputOffset = inputOffset;
    }

    public int getInputBufferOffset() {
        return inputOffset;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getLength() {
        return length;
    }

    public void setDatatype(char datatype) {
        this.datatype = datatype;
    }

    public char getDatatype() {
        return datatype;
    }

    public void setDecimalPositions(int decimalPositions) {
        this.decimalPositions = decimalPositions;
    }

    public int getDecimalPositions() {
        return decimalPositions;
    }

    public void setUsage(char usage) {
        this.usage = usage;
    }

    public char getUsage() {
        return usage;
    }

    public void setLine(int location_y) {
        this.location_y = location_y;
    }

    public int getLine() {
        return location_y;
    }

    public void setColumn(int location_x) {
        this.location_x = location_x;
    }

    public int getColumn() {
        return location_x;
    }

    public int getPosition() {
        // Note: start of field mapped to location_x value which is zero based
        return this.getColumn();
    }

    public void setCheck(int check) {
        this.check = check;
    }

    public void setDisplayAttributes(int dspatr, String dspatrField) {
        this.dspatr = dspatr;
        this.dspatrField = dspatrField;
    }

    public void setEntryFieldAttributes(int entfldatr, boolean entfldCursorVisible) {
        this.entfldatr = entfldatr;
        this.entfldCursorVisible = entfldCursorVisible;
    }

    public void setValidateNumeric(boolean valnum) {
        this.valnum = valnum;
    }

    public void setChangeIndicator(int change) {
        this.change = change;
    }

    public void setBlanksIndicator(int blanks) {
        this.blanks = blanks;
    }

    public void setCheckMessageID(String chkmsgid_ID, String chkmsgid_file, String chkmsgid_field) {
        this.chkmsgid_ID = chkmsgid_ID;
        this.chkmsgid_file = chkmsgid_file;
        this.chkmsgid_field = chkmsgid_field;
    }

    public void setContinuedEntryField(int cntentfldcols) {
        this.cntentfldcols = cntentfldcols;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setCompare(int compOp, String compValue) {
        this.compOp = compOp;
        this.compValue = compValue;
    }

    public void setDate(boolean dateIsJob, boolean dateIs4Digits) {
        this.dateField = true;
        this.dateIsJob = dateIsJob;
        this.dateIs4Digits = dateIs4Digits;
    }

    public void setDateFormat(String datfmt) {
        this.datfmt = datfmt;
    }

    public void setDateSeparator(String datsep) {
        this.datsep = datsep;
    }

    public void setDefault(String dft) {
        this.dft = dft;
    }

    public void setInitialDefaultValue(String dftval) {
        this.dftval = dftval;
    }

    public void setEdit(String editCode, String editCodeOption, String editMask, String editWord) {
        this.editCode = editCode;
        this.editCodeOption = editCodeOption;
        this.editMask = editMask;
        this.editWord = editWord;
    }

    public void setErrorMessage(int errmsgResponse, String errmsg) {
        this.errmsgResponse = errmsgResponse;
        this.errmsg = errmsg;
    }

    public void setErrorMessageID(int errmsgIDResponse, String errmsgID, String errmsgIDFile, String errmsgIDDataField) {
        this.errmsgIDResponse = errmsgIDResponse;
        this.errmsgID = errmsgID;
        this.errmsgIDFile = errmsgIDFile;
        this.errmsgIDDataField = errmsgIDDataField;
    }

    public void setCursorProgressionField(String fldcsrprg) {
        this.fldcsrprg = fldcsrprg;
    }

    public void setFloatingPointToFixedDecimal(boolean fltfixdec) {
        this.fltfixdec = fltfixdec;
    }

    public void setFloatingPointIsDoublePrecision(boolean fltpcn) {
        this.fltpcn = fltpcn;
    }

    /**
     * Sets the bounds of the help area.
     */
    public void setHelpArea(int hlparaTop, int hlparaLeft, int hlparaBottom, int hlparaRight) {
        this.hlparaTop = hlparaTop;
        this.hlparaLeft = hlparaLeft;
        this.hlparaBottom = hlparaBottom;
        this.hlparaRight = hlparaRight;
    }

    /**
     * Sets the field whose line defines the help area.
     */
    public void setHelpAreaField(String hlparaField, int length) {
        // The length argument is not stored.
        this.hlparaField = hlparaField;
    }

    /**
     * Sets the help boundary flag.
     */
    public void setHelpBoundary(boolean hlpbdy) {
        this.hlpbdy = hlpbdy;
    }

    /**
     * Returns the help boundary flag.
     */
    public boolean getHelpBoundary() {
        return this.hlpbdy;
    }

    public void setHelpRecord(String hlprcdFormatName, String hlprcdFilename) {
        this.hlprcdFormatName = hlprcdFormatName;
        this.hlprcdFilename = hlprcdFilename;
    }

    /**
     * Returns the help record format name.
     */
    public String getHelpRecord() {
        return this.hlprcdFormatName;
    }

    /**
     * Returns the help record file name.
     */
    public String getHelpRecordFilename() {
        return this.hlprcdFilename;
    }

    /**
     * Help ID; not used.
     */
    public void setHelpID(int id) {
    }

    /**
     * HTML help text; not used.
     */
    public void setHTML(String html) {
    }

    public void setMapValues(String[] mapvals) {
        this.mapvals = mapvals;
    }

    public void setMessageConstant(int msgconlen, String msgconMsgID, String msgconMsgFilename) {
        this.msgconlen = msgconlen;
        this.msgconMsgID = msgconMsgID;
        this.msgconMsgFilename = msgconMsgFilename;
    }

    public void setMessageID(String msgidPrefix, String msgid, String msgidFile) {
        this.msgidPrefix = msgidPrefix;
        this.msgid = msgid;
        this.msgidFile = msgidFile;
    }

    public void setNoCCSID(boolean CCSID) {
        // not used
    }

    public void setRange(String rangeLow, String rangeHigh) {
        this.rangeLow = rangeLow;
        this.rangeHigh = rangeHigh;
    }

    public void setSystemName(boolean systemNameField) {
        this.systemNameField = systemNameField;
    }

    public void setTime(boolean timeField) {
        this.timeField = timeField;
    }

    public void setTimeFormat(String timfmt) {
        this.timfmt = timfmt;
    }

    public void setTimeSeparator(String timsep) {
        this.timsep = timsep;
    }

    public void setUser(boolean userField) {
        this.userField = userField;
    }

    public void setValues(String[] values) {
        this.values = values;
    }

    /**
     * Returns whether DDS USAGE of field is I, B, or H.
     */
    public boolean isInputCapable() {
        return (usage == 'I' || usage == 'B' || usage == 'H');
    }

    /**
     * Returns whether DDS USAGE of field is *not* I.
     */
    public boolean isOutputCapable() {
        // Everything but input-only counts as output capable, including hidden, message function
        // area and unset usage.
        return (usage != 'I');
    }

    /**
     * Returns whether DDS USAGE of field is I.
     */
    public boolean isInputOnly() {
        return (usage == 'I');
    }

    /**
     * Returns whether the field has a message ID.
     */
    public boolean isMessageIDField() {
        return (msgid != null);
    }

    /**
     * Returns whether the field is neither input only, constant, nor a message ID field.
     */
    public boolean hasOutputBufferAllocation() {
        // Only these fields occupy space in the output buffer; offsets computed elsewhere depend
        // on this test.
        return (!isInputOnly() && !isConstantField() && !isMessageIDField());
    }

    /**
     * Update the value of field from the current client display inputs.
     * If it is a changed field, set the corresponding change indicator.
     * If it is a blank field, set the corresponding blanks indicator.
     */
    public boolean readActiveField(AS400TransactionDevice device, boolean[] changedIndicators, boolean useDefault) {
        boolean changed = false;
        int line = getLine();
        int column = getColumn();
        // The change indicator is set only when a positive indicator number was configured; -1
        // means none, and index 0 is never set. The index must lie within changedIndicators.
        if (device.getFieldChanged(line, column)) {
            changed = true;
            if (change > 0) {
                changedIndicators[change] = true;
            }
        }
        // The blanks indicator is independent of the change test and shares the same indicator
        // array.
        if (blanks > 0 && device.getFieldIsBlanks(line, column)) {
            changedIndicators[blanks] = true;
        }

        // useDefault reads the field's default value from the device instead of what the user
        // typed; a null from the device leaves the current value unchanged.
        if (!useDefault) {
            String fieldValue = device.getFieldValue(line, column);
            if (fieldValue != null) {
                setValue(fieldValue);
            }
        } else {
            String defaultFieldValue = device.getDefaultFieldValue(line, column);
            if (defaultFieldValue != null) {
                setValue(defaultFieldValue);
            }
        }
        // Reports a change even when no change indicator is configured.
        return changed;
    }

    /**
     * Substitutes values for field names -- currently only for MSGID file names.
     *
     * @param fileName the name, with '/'-separated parts starting with '&amp;' naming fields
     * @return the name with field values substituted
     */
    private String replaceFieldNamesWithFieldStringValues(String fileName) {
        // Each '/'-separated part is handled on its own, so "&LIB/&FILE" becomes the two field
        // values joined with '/'. A part naming a missing field makes the whole result null, since
        // any exception, including the null concatenation path, returns null.
        if (fileName == null) {
            return null;
        }
        try {
            int slashPos = fileName.indexOf('/');
            if (slashPos < 0) {
                if (fileName.length() > 0 && fileName.charAt(0) == '&') {
                    ActiveField activeFieldNamed = activeRecord.getActiveFieldNamed(fileName.substring(1));
                    if (activeFieldNamed != null) {
                        return activeFieldNamed.getStringValue();
                    } else {
                        return null;
                    }
                } else {
                    return fileName;
                }
            }
            String prefix = fileName.substring(0, slashPos);
            String suffix = fileName.substring(slashPos + 1);
            // Splitting at the first slash and recursing on the rest handles any number of parts.
            return replaceFieldNamesWithFieldStringValues(prefix) + "/" + replaceFieldNamesWithFieldStringValues(suffix);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes field to the workstation.
     *
     * @param device the client device
     * @param data the record data byte array
     * @param offset the offset of the data within the byte array
     * @param bufferLen the length of the data within the byte array
     * @return whether the field was written
     */
    public boolean write(AS400TransactionDevice device, byte[] data, int offset, int bufferLen) {
        String recordName = null;
        if (activeRecord != null) {
            recordName = activeRecord.getName();
        }
        // Hidden fields are never sent to the display; returning false tells the caller nothing
        // was written.
        if (specification == 'H') {
            return false; // not an output field; hidden (no output)
        }
        if (usage == 'P') {
            // Message function area field -- not implemented
            return false; // not an output field; message function area
        }
        // A local copy is taken so a variable attribute read from another field affects only this
        // write and never changes the stored attribute flags.
        int dspatr = this.dspatr;
        if (dspatrField != null) {
            ActiveField activeFieldNamed = activeRecord.getActiveFieldNamed(dspatrField);
            if (activeFieldNamed != null) {
                // The attribute comes from the first character of the named field's value, masked
                // to one byte; an empty value leaves 0.
                dspatr = activeFieldNamed.getByteValue();
            }
        }
        String chkmsgid_value = null;
        if (chkmsgid_ID != null && chkmsgid_field != null) {
            ActiveField activeFieldNamed = activeRecord.getActiveFieldNamed(chkmsgid_field);
            if (activeFieldNamed != null) {
                chkmsgid_value = activeFieldNamed.getStringValue();
            }
        }
        String errmsgIDDataFieldValue = null;
        if (errmsgID != null && errmsgIDDataField != null) {
            ActiveField activeFieldNamed = activeRecord.getActiveFieldNamed(errmsgIDDataField);
            if (activeFieldNamed != null) {
                errmsgIDDataFieldValue = activeFieldNamed.getStringValue();
            }
        }
        int adjustedColor = dspatr; // default color
        if (color >= 0) {
            // combine the color with the display attributes, clearing bits 0x1A first
            adjustedColor = dspatr & ~0x1A | color;
            // If the result has all of bits 0x07 set but the original attributes did not, bit 0x04
            // is cleared so that combining a color cannot by itself produce that full 0x07
            // pattern.
            if ((adjustedColor & 0x07) == 0x07) {
                if ((dspatr & 0x07) != 7) {
                    adjustedColor &= ~0x04;
                }
            } else if (color == 0x08) {
                int thisMask = 0x0D;
                if ((dspatr & thisMask) == thisMask) {
                    adjustedColor &= ~0x04;
                }
            }
        }
        if (isConstantField()) {
            if (dateField) {
                Date date;
                if (dateIsJob) {
                    date = device.getJobDate();
                } else {
                    date = new Date();
                }
                device.putField(getName(),
                        getLine(),
                        getColumn(),
                        getLength(),
                        date,
                        dateIs4Digits,
                        usage,
                        datatype,
                        decimalPositions,
                        adjustedColor,
                        editCode,
                        editCodeOption,
                        editWord,
                        recordName);
            } else if (timeField) {
                Date date = new Date();
                device.putField(getName(),
                        getLine(),
                        getColumn(),
                        getLength(),
                        date,
                        usage,
                        datatype,
                        decimalPositions,
                        adjustedColor,
                        editCode,
                        editCodeOption,
                        editWord,
                        recordName);
            } else if (systemNameField) {
                device.putField(getName(),
                        getLine(),
                        getColumn(),
                        getLength(),
                        getSystemNameValue(),
                        usage,
                        datatype,
                        decimalPositions,
                        adjustedColor,
                        recordName);
            } else if (userField) {
                device.putField(getName(),
                        getLine(),
                        getColumn(),
                        getLength(),
                        getUserProfileNameValue(),
                        usage,
                        datatype,
                        decimalPositions,
                        adjustedColor,
                        recordName);
            } else if (msgconMsgID != null) {
                String message = device.getMessageText(msgconMsgID, msgconMsgFilename, null);
                // A negative length means not set, so the message passes through unpadded. Padding
                // adds 20 blanks at a time, then truncates; e.g. a 5-character message with length
                // 12 grows to 25 and is cut to 12.
                if (message != null && msgconlen >= 0) {
                    // pad with blanks or truncate to msgconlen
                    while (message.length() < msgconlen) {
                        message += "                    ";
                    }
                    if (message.length() > msgconlen) {
                        message = message.substring(0, msgconlen);
                    }
                }
                device.putField(getName(),
                        getLine(),
                        getColumn(),
                        getLength(),
                        message,
                        usage,
                        datatype,
                        decimalPositions,
                        adjustedColor,
                        recordName);
            } else if (msgid != null) {
                String message = getMessageText(device, msgid, msgidPrefix, msgidFile);
                device.putField(getName(),
                        getLine(),
                        getColumn(),
                        getLength(),
                        message,
                        usage,
                        datatype,
                        decimalPositions,
                        adjustedColor,
                        recordName);
            } else {
                device.putField(getName(),
                        getLine(),
                        getColumn(),
                        getLength(),
                        dft,
                        usage,
                        datatype,
                        decimalPositions,
                        adjustedColor,
                        recordName);
            }
        } else if (isInputOnly()) {
            // Input-only fields have no output buffer value, so they always show DFT, or blanks
            // when there is none.
            String value = dft;
            if (value == null) {
                value = "";
            }
            device.putField(getName(),
                    getLine(),
                    getColumn(),
                    getLength(),
                    value,
                    usage,
                    datatype,
                    decimalPositions,
                    adjustedColor,
                    cntentfldcols,
                    entfldatr,
                    entfldCursorVisible,
                    fltfixdec,
                    fltpcn,
                    editCode,
                    editCodeOption,
                    editMask,
                    editWord,
                    valnum,
                    mapvals,
                    values,
                    check,
                    compOp,
                    compValue,
                    rangeLow,
                    rangeHigh,
                    fldcsrprg,
                    false,
                    datfmt,
                    datsep,
                    timfmt,
                    timsep,
                    chkmsgid_ID,
                    chkmsgid_file,
                    chkmsgid_value,
                    this.dft != null,
                    errmsg,
                    errmsgResponse,
                    errmsgID,
                    errmsgIDFile,
                    errmsgIDDataFieldValue,
                    errmsgIDResponse,
                    recordName);
        } else {
            String value = "";
            int valueLength = 0;
            boolean isDFTVAL = false; // for DFTVAL; else DFT
            String thisDftVal = dftval;
            String thisDft = dft;
            // A *GETMSG message takes the place of DFTVAL and suppresses DFT, so the message wins
            // over both defaults.
            if (msgid != null) { // execute *GETMSG directive as if it were DFTVALUE directive
                thisDftVal = getMessageText(device, msgid, msgidPrefix, msgidFile);
                thisDft = null;
            }
            // DFTVAL, or a *GETMSG message standing in for it, is used only on the first write;
            // later writes show the current field value, so user input is not overwritten by the
            // default.
            if (!hasBeenWrittenOnce && thisDftVal != null) {
                value = thisDftVal;
                isDFTVAL = (thisDftVal != null); // DFTVAL
            } else if (thisDft != null && !hasBeenWrittenOnce) {
                value = thisDft;
                isDFTVAL = (thisDft != null); // DFT (from DDS)
            } else if (data == null) {
                value = null;
            } else {
                // Any failure reading the current value leaves the empty string in place.
                try {
                    value = getStringValue();
                } catch (Exception e) {
                }
            }
            boolean messageAlarm = activeRecord.getMessageAlarm();
            if (value == null) {
                value = "";
            }
            device.putField(getName(),
                    getLine(),
                    getColumn(),
                    getLength(),
                    value,
                    usage,
                    datatype,
                    decimalPositions,
                    adjustedColor,
                    cntentfldcols,
                    entfldatr,
                    entfldCursorVisible,
                    fltfixdec,
                    fltpcn,
                    editCode,
                    editCodeOption,
                    editMask,
                    editWord,
                    valnum,
                    mapvals,
                    values,
                    check,
                    compOp,
                    compValue,
                    rangeLow,
                    rangeHigh,
                    fldcsrprg,
                    messageAlarm,
                    datfmt,
                    datsep,
                    timfmt,
                    timsep,
                    chkmsgid_ID,
                    chkmsgid_file,
                    chkmsgid_value,
                    isDFTVAL,
                    errmsg,
                    errmsgResponse,
                    errmsgID,
                    errmsgIDFile,
                    errmsgIDDataFieldValue,
                    errmsgIDResponse,
                    recordName);
        }
        // Set only after a successful output call; the early returns for hidden and message
        // function area fields leave it unset, so their defaults stay pending.
        if (!hasBeenWrittenOnce) {
            hasBeenWrittenOnce = true;
        }
        return true;
    }

    private String getMessageText(AS400TransactionDevice device, String msgid, String msgidPrefix, String msgidFile) {
        if (msgid == null) {
            return null;
        }
        String fullyQualifiedMsgID = "";
        if (msgidPrefix != null) {
            fullyQualifiedMsgID += msgidPrefix;
        }
        // A leading '&' means the message ID is read from the named field; if that field is
        // missing only the prefix remains.
        if (msgid.length() > 0 && msgid.charAt(0) == '&') { // replace name with field value
            ActiveField activeFieldNamed = activeRecord.getActiveFieldNamed(msgid.substring(1));
            if (activeFieldNamed != null) {
                fullyQualifiedMsgID += activeFieldNamed.getStringValue();
            }
        } else {
            fullyQualifiedMsgID += msgid;
        }
        String thisMsgidFile = replaceFieldNamesWithFieldStringValues(msgidFile);
        // A negative field length leaves the message unpadded and untruncated.
        int length = this.getLength(); // if negative, the message is left as is
        String message = device.getMessageText(fullyQualifiedMsgID, thisMsgidFile, null);
        if (message != null && length >= 0) {
            // pad with blanks or truncate to length
            while (message.length() < length) {
                message += "                    ";
            }
            if (message.length() > length) {
                message = message.substring(0, length);
            }
        }
        return message;
    }

    /**
     * Clear the value of field on the client display.
     */
    public void clear(AS400TransactionDevice device)
    {
        device.removeField(getLine(), getColumn());
    }

    /**
     * Check whether cursor location is before Active Help Area.
     *
     * @param cursorLine the line
     * @param cursorColumn the column
     * @return whether cursor is before Active Help Area
     */
    public boolean isCursorBeforeActiveHelpArea(int cursorLine, int cursorColumn) {
        boolean result = false;
        // A non-negative top means explicit bounds were given; otherwise a help area field defines
        // the area as that field's whole line. With neither, the cursor counts as both before and
        // after the area.
        if (hlparaTop >= 0) {
            if (cursorLine < hlparaTop) {
                result = true;
            } else if (cursorLine <= hlparaBottom && cursorColumn < hlparaLeft) {
                result = true;
            }
        } else if (hlparaField != null) {
            ActiveField activeFieldNamed = activeRecord.getActiveFieldNamed(hlparaField);
            if (activeFieldNamed == null) {
                // A help area field that cannot be found counts as before the area, so the cursor
                // is never treated as inside it.
                return true;
            }
            if (cursorLine < activeFieldNamed.getLine()) {
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Check whether cursor location is after Active Help Area.
     *
     * @param cursorLine the line
     * @param cursorColumn the column
     * @return whether cursor is after Active Help Area
     */
    public boolean isCursorAfterActiveHelpArea(int cursorLine, int cursorColumn) {
        boolean result = false;
        if (hlparaTop >= 0) {
            if (cursorLine > hlparaBottom) {
                result = true;
            } else if (cursorLine >= hlparaTop && cursorColumn > hlparaRight) {
                result = true;
            }
        } else if (hlparaField != null) {
            ActiveField activeFieldNamed = activeRecord.getActiveFieldNamed(hlparaField);
            if (activeFieldNamed == null) {
                // A missing help area field counts as after the area as well.
                return true;
            }
            if (cursorLine > activeFieldNamed.getLine()) {
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Return whether cursor is within the Active Help Area.
     *
     * @param cursorLine the line
     * @param cursorColumn the column
     * @return whether cursor is in Active Help Area
     */
    public boolean isCursorInActiveHelpArea(int cursorLine, int cursorColumn) {
        if (hlparaTop >= 0) {
            if (cursorLine >= hlparaTop &&
                    cursorLine <= hlparaBottom &&
                    cursorColumn >= hlparaLeft &&
                    cursorColumn <= hlparaRight) {
                return true;
            }
        } else if (hlparaField != null) {
            ActiveField activeFieldNamed = activeRecord.getActiveFieldNamed(hlparaField);
            if (activeFieldNamed == null) {
                return false;
            }
            // For a field-based area, any column on that field's line is inside it.
            if (cursorLine == activeFieldNamed.getLine()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return a reference to the system name.
     *
     * @return the value of the field
     */
    private String getSystemNameValue() {
        // Returns a fixed placeholder rather than a resolved system name.
        return "*SYSNAME";
    }

    /**
     * Return a reference to the user profile name.
     *
     * @return the value of the field
     */
    private String getUserProfileNameValue() {
        // The trailing blanks pad the placeholder to ten characters.
        return "*USER     ";
    }

    /**
     * Return the integer value of the field.
     *
     * @return the value of the field
     */
    public int getIntValue() {
        // A value that is not a valid integer, including an empty string, yields 0.
        if (fieldVariable == null) {
            return 0;
        }
        int value = 0;
        try {
            value = Integer.valueOf(fieldVariable);
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Return a DDS display attribute byte value for field.
     */
    private int getByteValue() {
        // An empty value makes charAt throw, which is caught, yielding 0.
        if (fieldVariable == null) {
            return 0;
        }
        int value = 0;
        try {
            value = fieldVariable.charAt(0) & 0xFF;
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Returns a reference to the value of the field.
     * @return the value of the field
     */
    private String getStringValue() {
        return fieldVariable;
    }

    /**
     * Sets the value of the field.
     * @param value the value
     */
    public boolean setValue(String value) {
        byte[] bArray = null;
        int offset = 0;
        int length = 0;
        if (activeRecord != null) {
            bArray = activeRecord.getData();
            offset = activeRecord.getDataOffset();
            length = activeRecord.getDataLength();
        }
        // Without an active record the buffer is null with offset and length 0; the display object
        // gets those values as they are.
        return updateBytesFromValue(value, bArray, offset, length);
    }

    private boolean updateBytesFromValue(String value, byte[] bArray, int offset, int length) {
        // The value is stored before the display object check, so getStringValue reflects it even
        // when no buffer can be updated and false is returned.
        fieldVariable = value;
        DisplayFieldObject displayFieldObject = getDisplayFieldObject();
        if (displayFieldObject == null) {
            return false;
        }
        return displayFieldObject.setInputBufferUsingValue(value, bArray, offset, length);
    }

    /**
     * Updates the field given a byte array with field data.
     */
    boolean updateValueFromBytes(byte[] bArray, int offset, int length) {
        DisplayFieldObject displayFieldObject = getDisplayFieldObject();
        if (displayFieldObject == null) {
            return false;
        }
        // Returns false without touching the current value when there is no display object.
        fieldVariable = displayFieldObject.getValueFromOutputBuffer(bArray, offset, length);
        return true;
    }
}
