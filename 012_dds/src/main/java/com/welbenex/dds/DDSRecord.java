package com.welbenex.dds;

import java.util.logging.Logger;

/**
 * Represents a DDS record. It gives access to the record-level entries
 * and statements and to the record name, and allows iteration through
 * the fields via <code>read()</code> and <code>readNext()</code>.
 */
public class DDSRecord {

    /** The logging facility. */
    private static final Logger LOGGER = Logger.getLogger(DDSRecord.class.getName());

    /** Indicates whether or not this commponent is in debug mode. */
    public static final boolean debugMode = false;

    private String name = null;
    private DDSStatement[] statements = null;
    private String recordData = null;
    private String recordLevelEntries = null;
    /**
     * The record is parsed lazily; most public accessors call init first, and close resets this so
     * the next access parses again.
     */
    private boolean initialized = false;

    // variables used for field scanning
    private int filePointer = -1; // starts from 0
    /**
     * -1 means not yet positioned; seekToNext treats that as a request for the first field.
     */
    private int currentFieldIndex = -1;  // starts from 0
    private String lineSep = "\n";
    private boolean verbose = false;

    private static final void debug(String s) { // for debugging only
        System.out.println("DDSRecord: " + s);
    }

    /** 
     * Creates a <code>DDSRecord</code> object from the given record data;
     * the data is not parsed until it is first needed. 
     */
    public DDSRecord(String rec) {
        try {
            lineSep = System.getProperty("line.separator");
        } catch(Exception e) {
            lineSep = "\n";
        }
        recordData = rec;
        verbose = DDSFile.getVerbose();
    }

    /**
     * Returns the name of the current record.
     */
    public String getName() {
        if (!initialized) {
            init();
        }
        return name;
    }

    private boolean init() {
        if (initialized) return true;
        try {
            filePointer = 0;
            if (!readRecordLevelEntries()) {
                // init leaves initialized false on failure, so each later call tries the whole
                // parse again.
                if (verbose) DDSFile.output("Unable to read record level entries");
                return false;
            }
            // Set before seekToBeginning because that method calls init, which would otherwise
            // recurse.
            initialized = true;
            // currentFieldIndex is still -1 here, so seekToBeginning scans from offset 0 instead
            // of taking its early return.
            if (!seekToBeginning()) {
                if (verbose) DDSFile.output("Could not seeked to beginning field");
                close();
                return false;
            }
            currentFieldIndex = 0;
            return true;
        } catch(Exception exc) {
            return false;
        }
    }

    /**
     * Returns the next line that is not a comment and is longer than 6
     * characters, skipping empty lines, or null if none is left.
     */
    private String readLine() {
        if (filePointer < 0) return null;
        if (recordData == null) return null;
        if (filePointer >= recordData.length()) return null;
        String line = null;
        try {
            int x = 0;
            int len = 0;
            String data = null;    
            // Empty lines (separator right at the pointer) are skipped; a non-empty line of 6
            // characters or fewer, or one with '*' in column 7, is also skipped. Note the
            // last-line branch returns null instead of skipping.
            while(filePointer < recordData.length()) { // trailing line(s) eliminated
                data = recordData.substring(filePointer);
                x = data.indexOf(lineSep);
                len = lineSep.length();
                if (x < 0) {
                    filePointer = recordData.length();
                    line = data;
                    // filter out comments
                    if (line.length() > 6 && line.charAt(6) != '*') return line;
                    return null; // none left
                } else if (x == 0) {
                    filePointer = filePointer + len;
                } else { // line found
                    filePointer = filePointer + x + len;
                    line = data.substring(0, x);
                    // filter out comments
                    if (line.length() > 6 && line.charAt(6) != '*') return line;
                }
            }
            return null; // none left
        } catch(Exception exc) {
            return null;
        }
    }

    /** 
     * Returns true if this line starts a new field: the specification
     * character is K, O, S, J or H, or it is blank and the line has a
     * name or a location.
     */
    public static boolean isFieldLine(String line) {
        if (line == null) return false;
        // Column 17 (index 16) holds the specification; a line that short cannot start a field.
        if (line.length() <= 16) return false;
        char spec = Character.toUpperCase(line.charAt(16));
        // A specification letter alone is enough to start a field, even with no name.
        if ((spec =='K') || (spec == 'O') || (spec == 'S') || (spec == 'J') || (spec == 'H')) {
            return true;
        } else if (spec == ' ') {
            // if there's a name or location, there's a field there
            String name = DDSFile.getName(line);
            if (name != null) {
                if (name.trim().length() > 0) return true;
            }
            String loc = DDSFile.getLocation(line);
            if (loc != null) {
                if (loc.trim().length() > 0) return true;
            }
            return false;
        } else return false;
    }

    /** 
     * Returns true if this line is an empty conditioning line, i.e. it has
     * conditioning (positions 7 to 16) but nothing from position 17 on.
     */
    public static boolean isEmptyConditionLine(String line) {
        if (line == null) return false;
        try {
            if (line.length() > 16) {
                // Conditioning occupies columns 7 to 16 (indexes 6 to 15); a line qualifies only
                // if those hold text and nothing from column 17 on does.
                String conditions = line.substring(6, 16);
                if (conditions != null) {
                    if (conditions.trim().length() > 0) {
                        if (line.substring(16).trim().length() == 0) return true;
                    }
                }
                return false;
            } else {
                // A line of 16 characters or fewer has nothing past the conditioning area, so any
                // text from column 7 on qualifies; a line under 6 characters throws and the catch
                // returns false.
                String conditions = line.substring(6);
                if (conditions != null) if (conditions.trim().length() > 0) return true;
                return false;
            }
        } catch(Exception e) {
            // if any failure, not expected line
            return false;
        }
    }

    /** 
     * Checks for, and if there are, removes all last lines that are just empty field-missing
     * conditioning lines. These trailing empty condition lines are ignored.
     */
    private String removeLastLinesIfEmptyConditionLines(String data) {
        int posCond = -1;
        String line = null;
        String dataBeforeLine = null;
        String dataTilNow = data;
        int len = lineSep.length();
        if (data == null) return "";
        // Data no longer than one separator is treated as empty.
        if ((data.length() - len) <= 0) return "";
        
        // get "last line", i.e. until the next to the last line seperator
        posCond = data.substring(0, data.length() - len).lastIndexOf(lineSep);
        if (posCond < 0) {
            line = data;
            dataBeforeLine = "";
        } else {
            line = data.substring(posCond + len);
            dataBeforeLine = data.substring(0, posCond + len);
        }

        if (isEmptyConditionLine(line)) { // found one! but could be more than 1!
            // Recurses until the last line is not an empty conditioning line; the kept text keeps
            // its trailing separator.
            return removeLastLinesIfEmptyConditionLines(dataBeforeLine);
        } else return dataTilNow;
    }

    /** 
     * Returns the DDS record name, given a line which is the 1st line of a
     * DDS record
     */
    private String getRecordNameFromLine(String line) {
        // Record name is columns 19 to 28 (indexes 18 to 27) of the first line; a shorter line
        // gives null.
        if (line.length() <= 18) {
            return null;
        } else if (line.length() <= 28) {
            return line.substring(18).trim();
        } else {
            return line.substring(18, 28).trim();
        }
    }

    /** 
     * Searches for, and records, "everything before the first field line". 
     * Dev note: it assumes the file pointer is set correctly before this
     * function is used.
     */
    private boolean readRecordLevelEntries() {

        // get first line
        String line = readLine();
        if (line == null) {
            if (verbose) DDSFile.output("Could not read first line");
            return false;    
        }

        // loop up to the beginning of field entries
        recordLevelEntries = "";
        // Record-level entries are the lines before the first field line; each is stored with a
        // separator so later splitting works.
        do {
            if (isFieldLine(line)) {
                break; // beginning of field entries
            }
            recordLevelEntries = recordLevelEntries + line + lineSep;
            line = readLine();
        } while (line != null);

        // clean out any empty trailing conditioning lines
        recordLevelEntries = removeLastLinesIfEmptyConditionLines(recordLevelEntries);

        // get record name and parse statements
        int x = recordLevelEntries.indexOf(lineSep);
        if (x < 0) {
            name = getRecordNameFromLine(recordLevelEntries);
        } else {
            name = getRecordNameFromLine(recordLevelEntries.substring(0, x));
        }
        // Parsed after trimming so the record statements never include the first field's
        // conditioning.
        statements = DDSStatement.parseDDSLinesIntoDDSStatements(recordLevelEntries);

        return true;
    }

    /** Enables or disables verbose error messages. */
    public void setVerbose(boolean b) { verbose = b; }
    
    /** Returns true if verbose is on, otyherwise retruns false if off. */
    public boolean getVerbose() { return verbose; }

    /**
     * Returns the record-level statements (i.e. everything up to the first
     * field-starting DDS statement) as
     * a <code>DDSStatement</code> array.
     */
    public DDSStatement[] getStatements() {
        if (!initialized) {
            init();
        }
        return statements;
    }

    /** 
     * Closes the current source of this record emulator, and prevents further
     * access to fields.
     */
    public boolean close() {
        // Closing an unparsed record does nothing; only the parsed state is reset, recordData is
        // kept.
        if (!initialized) return true;
        initialized = false;
        recordLevelEntries = null;
        filePointer = -1;
        currentFieldIndex = -1;
        return true;
    }

    /**
     * Returns the record-level entries, i.e. everything up to the first
     * field-starting DDS statement.
     */
    public String getRecordLevelEntries() {
        if (!init()) return null;
        return recordLevelEntries;
    }

    // field scanning functions

    private boolean seek(int pos) {
        // An offset at or past the end is refused and the pointer stays where it was; callers here
        // ignore the result.
        if ((pos < 0) || (pos >= recordData.length())) {
            return false;
        } else {
            filePointer = pos;
            return true;
        }
    }

    private int getFilePointer() {
        return filePointer;
    }

    /** 
     * Move to the first field of the base DDS record, including any empty
     * conditioning lines before it. Returns false if there is no field line.
     */
    public boolean seekToBeginning() { 

        if (!init()) return false;
        // Already at the first field; also true after init has just positioned it.
        if (currentFieldIndex == 0) return true;
        try {
            seek(0);
            int start = 0;
            String line = readLine();
            if (line == null) return false; // base DDS record is corrupted
            String conditionLine = null; // contains data OR null if no condition present
            int posConditionLine = -1;
            do { 
                if (isFieldLine(line)) {
                    // Positions at the first of any run of empty conditioning lines just before
                    // the field, so read() includes them.
                    if (conditionLine != null) {
                        seek(posConditionLine);
                    } else {
                        seek(start);
                    }
                    currentFieldIndex = 0;
                    return true;
                } else if (isEmptyConditionLine(line)) {
                    if (conditionLine == null) {
                        conditionLine = line;
                        posConditionLine = start;
                    }
                } else {
                    // A non-field, non-conditioning line breaks the run, so earlier conditioning
                    // lines are not attached.
                    conditionLine = null;
                    posConditionLine = -1;
                }
                start = getFilePointer();
                line = readLine();
            } while (line != null);
            return false; // no field line found
        } catch (Exception exc) {
            return false;
        }
    }

    /** 
     * Move to the next field in the base DDS record. returns true
     * if successful, otherwise false if it can't move, such as there are no more lines;
     * otherwise, we return true and we are at the next fieldline.
     */
    public boolean seekToNext() {

        // Not yet positioned, so this is the same as moving to the first field.
        if (currentFieldIndex < 0) return seekToBeginning();
        if (!init()) return false;
        try {
            int start = -1;
            String conditionLine = null; // contains data OR null if no condition present
            int posConditionLine = -1;
            int positionOfRecord = getFilePointer();
            String line = readLine();
            if (line == null) return false; // no more lines
            do { 
                // The current field's line is found; the inner loop skips its continuation lines
                // to the next field line.
                if (isFieldLine(line)) {

                    // go to next field in order to mark the next field
                    conditionLine = null;
                    posConditionLine = -1;
                    while(true) {
                        start = getFilePointer();
                        line = readLine(); // when line is not field line (nor
                                                  // empty) status is not altered
                        if (line == null) { // end
                            // No next field; the pointer is at end of data, so a later read()
                            // returns null.
                            currentFieldIndex++;
                            return true; 
                        } else if (isFieldLine(line)) {
                            // done scanning for next field
                            break;
                        } else if (isEmptyConditionLine(line)) {
                            if (conditionLine == null) {
                                conditionLine = line;
                                posConditionLine = start;
                            }
                        } else {
                            conditionLine = null;
                            posConditionLine = -1;
                        }
                    }

                    // mark start value and return
                    if (conditionLine != null) {
                        // Backs up to the first empty conditioning line of the run so the next
                        // field includes its conditioning.
                        start = posConditionLine;
                    }
                    seek(start);
                    currentFieldIndex++;
                    return true;

                } else if (isEmptyConditionLine(line)) {
                    if (conditionLine == null) {
                        conditionLine = line;
                        posConditionLine = positionOfRecord;
                    }
                } else {
                    // A line that is neither a field nor an empty conditioning line means the
                    // pointer is not on a field.
                    return false;
                }

                positionOfRecord = getFilePointer();
                line = readLine();

            } while (line != null);
            return false; // no field line found
        } catch(Exception exc) {
            return false;
        }
    }
    
    /** 
     * Returns the (base) DDS field at the location that the last 
     * <code>seekToBeginning()</code> or <code>seekToNext()</code> positioned the
     * file pointer, as a single string
     * which represents the complete field. Includes any empty conditioning lines;
     * ignores empty trailing lines. The file pointer is not moved.
     */
    private String getField() {

        if (!init()) return null;
        try {

            int start = getFilePointer();
            String line = readLine();
            if (line == null) return null; // base DDS record has no more visible lines due to EOF
            String field = "";
            do { 

                if (isFieldLine(line)) {

                    // start collecting all lines until next field
                    do {
                        field = field + line + lineSep;
                        line = readLine();
                    } while ((line != null) && !isFieldLine(line));
                    // Restores the pointer to where this field starts so read() does not move it;
                    // readNext advances with seekToNext.
                    seek(start); // set file pointer to current field
                    // Trailing empty conditioning lines belong to the next field, so they are
                    // removed here.
                    return removeLastLinesIfEmptyConditionLines(field);

                } else if (isEmptyConditionLine(line)) {
                    field = field + line + lineSep;
                } else {
                    // The pointer must be at a field or its leading conditioning; any other line
                    // gives null.
                    return null; // base DDS record doesn't start with a field line
                }

                line = readLine();
            } while (line != null);
            return null; // no field line found
        } catch(Exception exc) {
            return null;
        }
    }

    /** 
     * Returns the current (base) DDS field at the location that the last 
     * <code>seekToBeginning()</code> or <code>seekToNext()</code> positioned the
     * file pointer, as a <code>DDSField</code>. 
     * The pointer does not move forward. Includes any empty conditioning lines 
     * pertinent to this field; ignores empty trailing lines.
     */
    public DDSField read() {
        String field = getField();
        if (field == null) return null;
        else return new DDSField(field);
    }

    /** 
     * Returns the current field as a <code>DDSField</code> and advances to the
     * next field. 
     * Includes any empty conditioning lines pertinent to this field; ignores 
     * empty trailing lines.
     */
    public DDSField readNext() {
        DDSField field = read();
        if (field == null) return null;
        else {
            // The result of seekToNext is ignored; at the last field the next read() returns null.
            seekToNext();
            return field;
        }
    }

    /** 
     * Returns a <code>String</code> representation of this 
     * <code>DDSRecord</code>. 
     */
    @Override
    public String toString() { return super.toString(); }
}
