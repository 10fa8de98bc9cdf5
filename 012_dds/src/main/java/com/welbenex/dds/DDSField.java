package com.welbenex.dds;

import java.util.logging.Logger;

/** 
 * Represents a field from a DDS. This is used to contain information
 * from a field text, as well as to contain other field-level entries
 * such as keywords and constants. The field-level entry text and the
 * parsed statements can be obtained separately.
 */
public class DDSField {

    /** The logging facility. */
    private static final Logger LOGGER = Logger.getLogger(DDSField.class.getName());

    /** Indicates whether or not this commponent is in debug mode. */
    public static final boolean debugMode = false;

    /**
     * Every field-level line is parsed into statements, including the leading conditioning lines
     * and the field line itself.
     */
    private DDSStatement[] statements = null;

    /**
     * Derived in the constructor from the collected conditioning text; see ConditionedProperty for
     * the token meanings.
     */
    private int[] conditioningArray = null;
    private String conditioning = null;

    private char specification = ' ';
    private String name = null;
    private boolean isReference = false;

    private boolean isLengthAbsolute = true;
    private int length = -1;

    private char datatype = ' ';
    
    private boolean isDecimalPositionsAbsolute = true;
    /**
     * The -1 "not specified" default is ambiguous with a parsed "-1" relative value;
     * isDecimalPositionsAbsolute tells them apart.
     */
    private int decimalPositions = -1;  // -1 means not specified

    private char usage = ' ';

    private boolean isLineAbsolute = true;
    private int location_y = -1;
    
    private boolean isColumnAbsolute = true;
    private int location_x = -1;

    private String fieldLevelEntries = null;

    /**
     * Must match the separator the field text was built with, because lines are split on this
     * exact string.
     */
    private String lineSep = "\n";
    
    private static final void debug(String s) { // for debugging only
        System.out.println("DDSField: " + s);
    }

    /** 
     * Parses a Field-level entries and creates a <code>DDSField</code>
     * object out of them. The Field-level entries must be a field text 
     * followed by any field-level
     * DDS statements. 
     */
    public DDSField(String feLine) {
        try {
            // Uses the platform line separator because DDSRecord joins the field lines with the
            // same property.
            lineSep = System.getProperty("line.separator");
        } catch(Exception e) {
            lineSep = "\n";
        }
        fieldLevelEntries = feLine;
        statements = DDSStatement.parseDDSLinesIntoDDSStatements(fieldLevelEntries);
        // The boolean result only says whether parsing reached the end; fields not reached keep
        // their defaults.
        initFieldProperties(fieldLevelEntries); // ignore its return value
        // Runs after initFieldProperties because conditioning is only filled in there;
        // DDSStatement accepts the conditioning text plus a null second argument.
        conditioningArray = (new DDSStatement(conditioning, (String) null)).getConditioningAsIntTokens();
    }

    /** 
     * Collects the conditioning of the leading lines and parses the
     * first field line into the field properties (specification, name,
     * reference, length, datatype, decimal positions, usage and location).
     */
    private boolean initFieldProperties(String feLine) {

        // START by getting 1st line out
        int x = feLine.indexOf(lineSep);
        String line = null;
        if (x >= 0) {
            line = feLine.substring(0, x);
        } else {
            line = feLine;
        }
        // Conditioning from every leading empty conditioning line is concatenated, then the field
        // line's own conditioning is appended.
        conditioning = "";
        int len = lineSep.length();
        while (DDSRecord.isEmptyConditionLine(line)) {
            conditioning = conditioning + DDSStatement.getConditioningFromLine(line);
            // advance to next line
            try {
                // If x is -1 the last line is still an empty conditioning line and no line
                // follows, so the parse stops with false; any exception here also makes the
                // parse stop with false.
                if (x < 0) {
                    return false;
                }
                feLine = feLine.substring(x + len);
                x = feLine.indexOf(lineSep);
                if (x >= 0) {
                    line = feLine.substring(0, x);
                } else {
                    line = feLine;
                }
            } catch(Exception ex) {
                return false;
            }
        }
        conditioning = conditioning + DDSStatement.getConditioningFromLine(line);
        // END Conditioning

        // START getting 1st field properties back
        if (line.length() <= 16) {
            return true;
        }
        specification = line.charAt(16);

        if (line.length() <= 18) {
            return true;
        }
        // Name is columns 19 to 28 (indexes 18 to 27) and may be cut short by the end of the line.
        if (line.length() <= 28) {
            name = line.substring(18).trim();
        } else {
            name = line.substring(18, 28).trim();
        }

        if (line.length() <= 28) {
            return true;
        }
        isReference = (line. charAt(28) == 'R');

        // START Length
        if (line.length() <= 29) {
            return true;
        }
        String tmp = null;
        // Length is columns 30 to 34 (indexes 29 to 33); a sign makes it relative, e.g. "+3" gives
        // length 3, not absolute, and "-3" gives -3, not absolute.
        if (line.length() <= 34) {
            tmp = line.substring(29).trim();
        } else {
            tmp = line.substring(29, 34).trim();
        }
        if (tmp.length() > 0) {
            boolean negative = false;
            // Only the first sign found is used; text before it is dropped by the substring.
            x = tmp.indexOf('-');
            if (x < 0) {
                x = tmp.indexOf('+');
            } else {
                negative = true;
            }
            if (x >= 0) {
                isLengthAbsolute = false;
                try {
                    tmp = tmp.substring(x+1).trim();
                } catch(Exception ee) {
                }
            }
            try {
                // An unparsable value leaves the previous value in place, -1 if none was set.
                length = Integer.parseInt(tmp);
            } catch(Exception xyz) {
            }
            if (negative) {
                length = -length;
            }
        }
        // END LENGTH

        if (line.length() <= 34) {
            return true;
        }
        datatype = line.charAt(34);
        // Only a length below zero is defaulted: a blank length or a negative relative one; Z
        // becomes 26 and T becomes 8, overwriting a negative relative value.
        if (length < 0) {
            if (datatype == 'Z') {
                length = 26;
            } else if (datatype == 'T') {
                length = 8;
            }
        }

        // START DECIMAL POSITIONS
        if (line.length() <= 35) {
            return true;
        }
        tmp = null;
        // Decimal positions are columns 36 and 37 (indexes 35 and 36) with the same sign handling
        // as the length.
        if (line.length() <= 37) {
            tmp = line.substring(35).trim();
        } else {
            tmp = line.substring(35, 37).trim();
        }
        if (tmp.length() > 0) {
            boolean negative = false;
            x = tmp.indexOf('-');
            if (x < 0) {
                x = tmp.indexOf('+');
            } else {
                negative = true;
            }
            if (x >= 0) {
                isDecimalPositionsAbsolute = false;
                try {
                    tmp = tmp.substring(x+1).trim();
                } catch(Exception ee) {
                }
            }
            try {
                decimalPositions = Integer.parseInt(tmp);
            } catch(Exception xyz) {
            }
            if (negative) {
                decimalPositions = -decimalPositions;
            }
        }
        // END DECIMAL POSITIONS

        if (line.length() <= 37) {
            return true;
        }
        // Usage is column 38 (index 37); isInputCapable checks it for I, B or H.
        usage = line.charAt(37);

        // START location
        if (line.length() <= 38) return true; // line location
        tmp = null;
        // Line location is columns 39 to 41 (indexes 38 to 40), with the same sign handling.
        if (line.length() <= 41) tmp = line.substring(38).trim();
        else tmp = line.substring(38, 41).trim();
        if (tmp.length() > 0) {
            boolean negative = false;
            x = tmp.indexOf('-');
            if (x < 0) {
                x = tmp.indexOf('+');
            } else {
                negative = true;
            }
            if (x >= 0) {
                isLineAbsolute = false;
                try {
                    tmp = tmp.substring(x+1).trim();
                } catch(Exception ee) {}
            }
            try {
                location_y = Integer.parseInt(tmp);
            } catch(Exception xyz) {}
            if (negative) {
                location_y = -location_y;
            }
        }
        if (line.length() <= 41) return true; // column
        tmp = null;
        // Column location is columns 42 to 44 (indexes 41 to 43), with the same sign handling.
        if (line.length() <= 44) {
            tmp = line.substring(41).trim();
        } else {
            tmp = line.substring(41, 44).trim();
        }
        if (tmp.length() > 0) {
            boolean negative = false;
            x = tmp.indexOf('-');
            if (x < 0) {
                x = tmp.indexOf('+');
            } else {
                negative = true;
            }
            if (x >= 0) {
                isColumnAbsolute = false;
                try {
                    tmp = tmp.substring(x+1).trim();
                } catch(Exception ee) {}
            }
            try {
                location_x = Integer.parseInt(tmp);
            } catch(Exception xyz) {}
            if (negative) {
                location_x = -location_x;
            }
        }
        // END location

        // END getting 1st field properties back

        return true;    
    }

    /** Returns the field-level entries. */
    public String getFieldLevelEntries() {
        return fieldLevelEntries;
    }

    /** Returns the conditioning used for this field */
    public String getConditioning() {
        return conditioning;
    }
    
    /** 
     * Returns the conditioning used for this field as an int array with tokens. 
     * @see com.welbenex.dds.ConditionedProperty
     */
    public int[] getConditioningAsIntTokens() {
        return conditioningArray;
    }

    /**
     * Returns the field specification character (position 17 of the field line).
     */
    public char getSpecification() {
        return specification;
    }

    /**
     * Returns the field name (positions 19 to 28 of the field line).
     */
    public String getName() {
        return name;
    }

    /**
     * Returns true if the field is a reference field (position 29 contains "R").
     */
    public boolean isReference() {
        return isReference;
    }
    
    /** 
     * Returns true if the length is absolute. 
     * If true, the length given is the field length.
     * If false, that value plus or minus a reference field length is the field length;
     * it depends upon what "getLength()" returns. If a "-" precedes the length, then 
     * this length is subtracted; otherwise, it is added.
     */
    public boolean isLengthAbsolute() {
        return isLengthAbsolute;
    }
    
    /** 
     * Returns the length of the field (-1 if not found). If no length is
     * given, a timestamp ('Z') field has length 26 and a time ('T') field
     * has length 8.
     */
    public int getLength() {
        return length;
    }
    
    /**
     * Sets the length of the field.
     */
    public void setLength(int len) {
        length = len;
    }

    /** 
     * Returns the field's datatype (position 35 of the field line).
     */
    public char getDatatype() {
        return datatype;
    }

    /** 
     * Returns true if the decimal positions are absolute.
     * If false, a "+" or "-" preceded the decimal positions.
     */
    public boolean isDecimalPositionsAbsolute() {
        return isDecimalPositionsAbsolute;
    }

    /** 
     * Returns the decimal positions of the field, or -1 if not found or not
     * applicable.
     */
    public int getDecimalPositions() {
        return decimalPositions;
    }

    /** 
     * Returns the usage of the field (position 38 of the field line),
     * e.g. 'I', 'B', 'O' or 'H'.
     */
    public char getUsage() {
        return usage;
    }

    /** 
     * Returns true if the line location is absolute.
     * If true, the line location given is the field position.
     * If false, that value plus a reference line location is the field location;
     * it depends upon what "getLine()" returns. If a "-" precedes the location, then 
     * this location is subtracted; otherwise, it is added.
     */
    public boolean isLineAbsolute() {
        return isLineAbsolute;
    }

    /** Returns the line location of the field. */
    public int getLine() {
        return location_y;
    }
    
    /** 
     * Returns true if the column location is absolute.
     * If true, the column location given is the field position.
     * If false, that value plus a reference column location is the field location;
     * it depends upon what "getColumn()" returns. If a "-" precedes the location, then 
     * this position is subtracted; otherwise, it is added.
     */
    public boolean isColumnAbsolute() {
        return isColumnAbsolute;
    }

    /**
     * Returns the column location of the field. If a field defines
     * (goes across) more than one line, it returns the first column position.
     */
    public int getColumn() {
        return location_x;
    }

    /** 
     * Returns true if the column position is absolute.
     * Same as <code>isColumnAbsolute()</code>.
     */
    public boolean isPositionAbsolute() {
        return isColumnAbsolute();
    }

    /**
     * Returns the column location of the field. If a field defines
     * (goes across) more than one line, it returns the first column position.
     */
    public int getPosition() {
        return getColumn();
    }

    /** 
     * Returns true if the field is capable of receiving input, i.e. its
     * usage is input, both or hidden. Otherwise it returns false.
     */
    public boolean isInputCapable() {
        // Only upper-case codes are recognised; usage is compared exactly as read from the line.
        return ((usage == 'I') || (usage == 'B') || (usage == 'H'));
    }

    /**
     * Returns the <code>DDSStatement</code> components associated with this field.
     */
    public DDSStatement[] getStatements() { return statements; }

    /**
     * Returns the default <code>Object</code> string representation.
     */
    @Override
    public String toString() {
        // No DDS content is shown; this is the default Object identity string.
        return super.toString();
    }
}
