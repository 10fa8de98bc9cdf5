/*
 * Loads a fixed-column DDS source member into one in-memory string, then lets callers walk it
 * record by record and turn its keyword statements into calls on display file, record and field
 * objects. The first init notes the character offset of every line whose type column holds R,
 * splits off the lines before the first record as file-level entries, and positions at record 0.
 * The seek, read and readNext methods share one character pointer and currentRecordIndex, so a
 * read that does not advance leaves the next call on the same record. The inner RecordCache reuses
 * built record objects and evicts by reference count and priority.
 */
package com.welbenex.dds;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * The DDSFile class represents a DDS source file. It is able to open the DDS source file, read the contents
 * of the file and construct a representation of that source. It constructs DDSRecord objects which represent
 * the various DDS record source descriptions. There is also the option of converting
 * those records into the DisplayRecordObject and DisplayFieldObject objects.<br><br>
 * The following methods can be used to set the type of file to open (printer or display):
 *
 * <blockquote><pre>
 *  setType(PRINTER_TYPE);
 *  setType(DISPLAY_TYPE);
 * </pre></blockquote>
 *
 * The following is an example of how to load or check a DDS source file using the DDSFile object.
 *<blockquote><pre>
 * DDSFile dds = new DDSFile(name, true);
 * try
 * {
 *    if(dds.exists() == false)
 *    {
 *       throw new Exception("Unable to locate DDS file");
 *    }
 *    DisplayFileObject dfo = dds.getDisplayFileObject();
 *    System.out.println("Display file object = " + dfo);
 *    dds.close();
 * }
 * catch(Exception e)
 * {
 *    System.out.println("Exception caught = " + e);
 * }
 * </pre></blockquote>
 */
@SuppressWarnings("unused")
public class DDSFile
{
    private static final Logger LOGGER = Logger.getLogger(DDSFile.class.getName());

    /**
     * Constant false; debug below does not consult it, so any check against it has to happen at
     * the call site.
     */
    public final static boolean debugMode = false;
    /**
     * Capacity handed to each RecordCache created lazily by the allocate methods; once 12 names
     * are cached, a new name is stored only if an unreferenced entry can be evicted first.
     */
    private static int RECORD_CACHE_SIZE = 12;
    /**
     * Prints to standard output with a class prefix every time it is called, ignoring both
     * debugMode and the verbose flag.
     */
    public final static void debug(String s)
    {
        System.out.println("DDSFile: " + s);
    }
    /**
     * File kind codes accepted by setType and returned by getType; within this class the stored
     * kind is only read back through getType and does not change how lines are parsed.
     */
    public final static int PHYSICAL_FILE_TYPE = 1;
    public final static int LOGICAL_FILE_TYPE = 2;
    public final static int DISPLAY_TYPE = 3;
    public final static int PRINTER_TYPE = 4;
    public final static int ICF_TYPE = 5;
    public final static int DEFAULT_TYPE = DISPLAY_TYPE;
    public final static int OFFSET = -1;
    /**
     * Zero-based character index tested by readLine: a line whose character at this index is '*'
     * counts as a comment and is skipped. The column constants below use the same zero-based
     * indexing with inclusive _END values, as getName and getLocation show by cutting each span at
     * the next START value.
     */
    public final static int COMMENT_COLUMN = 6;

    /**
     * Conditioning spans indexes 6 through 15, ten characters; it begins at the same index as the
     * comment marker, so a '*' there turns the whole line into a comment rather than a conditioned
     * entry.
     */
    public final static int CONDITIONING_COLUMN_START = 6;
    public final static int CONDITIONING_COLUMN_END = 15;
    /**
     * Index 16 holds the name type; isRecordLine and file_init both test it for 'R' or 'r' to find
     * the first line of each record format.
     */
    public final static int NAME_TYPE_COLUMN = 16;
    /**
     * The name spans indexes 18 through 27; getName returns substring(18, 28), exactly these ten
     * characters without trimming.
     */
    public final static int NAME_COLUMN_START = 18;
    public final static int NAME_COLUMN_END = 27;
    public final static int REFERENCE_COLUMN = 28;
    public final static int LENGTH_COLUMN_START = 29;
    public final static int LENGTH_COLUMN_END = 33;
    public final static int DATATYPE_COLUMN = 34;
    public final static int DECIMAL_POSITIONS_COLUMN_START = 35;
    public final static int DECIMAL_POSITIONS_COLUMN_END = 36;
    public final static int USAGE_COLUMN = 37;
    /**
     * The location covers indexes 38 through 43 and is split below into a three-character line
     * part and a three-character position part; getLocation returns the whole six-character span.
     */
    public final static int LOCATION_COLUMN_START = 38;
    public final static int LOCATION_COLUMN_END = 43;
        public final static int LINE_COLUMN_START = LOCATION_COLUMN_START;
        public final static int LINE_COLUMN_END = 40;
        public final static int POSITION_COLUMN_START = 41;
        public final static int POSITION_COLUMN_END = 43;
    /**
     * Keyword text runs from index 44 to 79; getLocation stops before 44, so keyword text never
     * becomes part of a location.
     */
    public final static int KEYWORD_ENTRIES_COLUMN_START = 44;
    public final static int KEYWORD_ENTRIES_COLUMN_END = 79;

    /**
     * Static, so one flag is shared by every DDSFile in the process; each constructor overwrites
     * it, which means building a quiet instance also silences the messages of any other instance
     * already in use.
     */
    private static boolean verbose = false;
    /**
     * Created on the first allocate call rather than at construction, so an instance that never
     * allocates record objects never builds the table.
     */
    private RecordCache recordCache = null;
    private int type = DEFAULT_TYPE;
    private String filename = null;
    /**
     * Filled by getFirstRecordsFormatName after its first successful lookup and kept afterwards;
     * close does not clear it.
     */
    private String firstRecordsFormatName = null;
    /**
     * Raw text of the non-comment lines before the first record line, each followed by lineSep;
     * null until init succeeds and set back to null by close.
     */
    private String fileLevelEntries = null;
    /**
     * Set by init once the file is loaded, the file-level entries parsed and the pointer placed on
     * the first record; init, getStatements and close test it so the file is read only once per
     * open.
     */
    private boolean initialized = false;
    /**
     * Statements parsed from the file-level entries; close leaves them in place, and the next
     * getStatements reopens the file and replaces them with a fresh parse.
     */
    private DDSStatement[] statements = null;
    /**
     * Index of the record the pointer sits at, with -1 meaning not yet positioned; seekToBeginning
     * sets 0, seekToNext and readNext add one, and both seek methods assign it directly.
     */
    private int currentRecordIndex = -1;
    /**
     * Separator appended after every line when the file is rebuilt in memory and searched for
     * again when splitting it; the stored offsets are computed with its length, so it must stay
     * the same between file_init and later reads.
     */
    private String lineSep = "\n";
    /**
     * Whole source held as one string; file_init fills it only while it is null and file_close
     * clears it, which forces the next init to reload from disk.
     */
    private String          actualFile            = null;
    /**
     * Count of valid entries at the front of recordOffsets; file_init restarts it at zero before
     * scanning and file_close resets it.
     */
    private int numberOfRecordOffsets = 0;
    /**
     * Character offsets into actualFile of the record lines in file order, with room for 1024 of
     * them; seek(String) visits them by position, so entry i belongs to record index i.
     */
    private int[] recordOffsets = new int[1024];
    /**
     * Character index into actualFile where the next file_readLine starts; held as a long, though
     * every read casts it back to int.
     */
    private long filePointer = 0;
    /**
     * Built lazily by getDisplayFileObject and shared as the parent of every record and field
     * object this instance creates.
     */
    protected DisplayFileObject displayFileObject = null;

    /**
     * The static method setVerbose is used to set the verbose flag for the source package
     */
    public static void setVerbose(boolean how)
    {
        verbose = how;
    }

    /**
     * The static method getVerbose is used to get the verbose flag for the source package
     */
    public static boolean getVerbose()
    {
        return verbose;
    }

    /**
     * The static method output prints the passed message to standard output
     */
    public static void output(String message)
    {
        // Used for every verbose progress message; it prints unconditionally, so callers test the
        // verbose flag before calling it.
        System.out.println(message);
    }

    /**
     * Create a DDSFile object but do not open the underlying DDS file
     */
    public DDSFile()
    {
        // Every constructor funnels into the three-argument form, and none of them touches the
        // disk, so a bad name first shows up as a false or null result at the first call that
        // triggers init.
        this(null, false, DEFAULT_TYPE);
    }

    /**
     * Create a DDSFile object but does not open the underlying file. This method will define the type as DISPLAY_TYPE
     * @param filename the name of the file to eventually open
     */
    public DDSFile(String filename)
    {
        this(filename, false, DEFAULT_TYPE);
    }

    /**
     * Create a DDSFile object but does not open the underlying file. This method will define the type as DISPLAY_TYPE
     * @param filename the name of the file to eventually open
     * @param verbose the state of the verbose flag
     */
    public DDSFile(String filename, boolean verbose)
    {
        this(filename, verbose, DEFAULT_TYPE);
    }

    /**
     * Create a DDSFile object but does not open the underlying file. This method will set the type
     * @param filename the nameof the file to eventually open
     * @param verbose the state of the verbose flag
     * @param type the new type. See <i>TYPE<i> descriptions.
     */
    public DDSFile(String filename, boolean verbose, int type)
    {
        // The line.separator property is read so the in-memory copy uses the platform separator;
        // if reading it throws, a single newline is used instead.
        try
        {
            lineSep = System.getProperty("line.separator");
        }
        catch(Exception e)
        {
            lineSep = "\n";
        }
        // setVerbose is static, so this call changes the flag for every instance, not only the one
        // being built.
        this.setVerbose(verbose);
        this.setFilename(filename);
        this.setType(type);
    }

    /**
     * Opens the source on demand: returns true at once when already loaded, otherwise loads the
     * file, reads the file-level entries and positions at the first record. Any failure after
     * loading drops the in-memory copy so a later call starts over, and an unexpected exception is
     * reported as false. Callers such as exists and the seek and read methods call this first, so
     * whichever runs first does the whole load.
     */
    private boolean init()
    {
        if(initialized == true)
        {
            return true;
        }

        try
        {
            if(verbose == true)
            {
                output("Attempting to open DDS file '" + this.filename + "'");
            }

            // Fails only when none of the four reader attempts opens; an existing but empty file
            // passes here and then fails in readFileLevelEntries.
            if(file_init(filename) == false)
            {
                if(verbose == true)
                {
                    output("File does not exist");
                }

                return false;
            }

            // The pointer is at zero after a fresh load, so the entries are always taken from the
            // top of the file.
            if(readFileLevelEntries() == false)
            {
                if(verbose == true)
                {
                    output("Unable to read file level entries");
                }

                // Dropping the loaded text here means a retry rereads the file instead of reusing
                // text whose first line could not be read.
                this.file_close();
                return false;
            }

            // Must be set before seekToBeginning, because seekToBeginning calls init itself; with
            // the flag still false that inner call would run readFileLevelEntries again from
            // wherever the pointer stands.
            initialized = true;
            // Fails when the text has no record line at all; the flag is cleared again so the
            // object reports itself unopened.
            if(seekToBeginning() == false)
            {
                if(verbose == true)
                {
                    output("Could not seeked to beginning record");
                }

                initialized = false;
                this.file_close();
                return false;
            }

            if(verbose == true)
            {
                output("DDS file successfully opened");
            }

            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * Tries four sources in a fixed order and returns the first that opens: the trimmed name
     * upper-cased, then lower-cased, as a file path, then the same two spellings as class-path
     * resources. The name in its original mixed case is not tried unless it is already all one
     * case, so "Menu.dds" is looked up only as "MENU.DDS" and "menu.dds". Returns null for a null
     * name or when all four attempts fail.
     */
    private BufferedReader getBufferedReader(String name)
    {
        if(name == null)
        {
            return null;
        }

        name = name.trim();
        BufferedReader r = null;
        InputStream is;
        try
        {
            // A FileNotFoundException from FileInputStream is swallowed by the catch below and
            // simply moves on to the next spelling.
            r = new BufferedReader(new InputStreamReader(new FileInputStream(name.toUpperCase())));
            return r;
        }
        catch(Exception e)
        {
            ;
        }

        try
        {
            r = new BufferedReader(new InputStreamReader(new FileInputStream(name.toLowerCase())));
            return r;
        }
        catch(Exception e)
        {
            ;
        }

        // getResourceAsStream yields null for a missing resource; wrapping null in an
        // InputStreamReader throws NullPointerException, which the catch turns into falling
        // through to the next attempt.
        try
        {
            is = this.getClass().getClassLoader().getResourceAsStream(name.toUpperCase());
            r = new BufferedReader(new InputStreamReader(is));
            return r;
        }
        catch(Exception e)
        {
            ;
        }

        try
        {
            is = this.getClass().getClassLoader().getResourceAsStream(name.toLowerCase());
            r = new BufferedReader(new InputStreamReader(is));
            return r;
        }
        catch(Exception e)
        {
            ;
        }

        return null;
    }

    /**
     * Collects every non-comment line before the first record line into fileLevelEntries and
     * parses them into statements. Returns false only when not one non-comment line exists. The
     * record line that stops the loop has already been consumed, so the pointer ends past it and
     * init repositions with seekToBeginning afterwards. A text with no record line ends the loop
     * at end of input and keeps every line as file-level text.
     */
    private boolean readFileLevelEntries()
    {
        String nextLine = this.readLine();
        if(nextLine == null)
        {
            if(verbose == true)
            {
                output("Could not read first line");
            }

            return false;
        }

        // Starts empty rather than null so that a file whose first non-comment line is already a
        // record line hands an empty string to the parser.
        fileLevelEntries = "";
        while( isRecordLine(nextLine) == false )
        {
            fileLevelEntries += nextLine + lineSep;
            nextLine = this.readLine();
            if(nextLine == null)
            {
                break;
            }
        }
        // Parsed even when the text is empty; getDisplayFileObject later feeds the result to
        // convertStatementsToMethods.
        statements = DDSStatement.parseDDSLinesIntoDDSStatements(fileLevelEntries);
        return true;
    }

    /**
     * Set the new filename for subsequent open operation but does not open the file
     */
    public void setFilename(String filename)
    {
        // Only stores the name; a file already held in memory stays there until close, because
        // file_init skips loading while text is held.
        this.filename = filename;
    }

    /**
     * Get the current filename
     * @return filename
     */
    public String getFilename()
    {
        return filename;
    }

    /**
     * Set the new type of file to open
     * @param type
     */
    public void setType(int type)
    {
        this.type = type;
    }

    /**
     * Gets the current file type
     * @return type
     */
    public int getType()
    {
        return type;
    }

    /**
     * Gets all of the statements as interpreted by the parsing task of the DDS source code
     * @see com.welbenex.dds.DDSStatement
     */
    public DDSStatement[] getStatements()
    {
        // Opens the file on demand; if that fails, whatever statements were last parsed are
        // returned, which is null on a fresh object.
        if(initialized == false)
        {
            init();
        }    
        return statements;
    }

    /**
     * Closes the DDS source file
     * @return true = file closed, false = file not closed but same state
     */
    public boolean close()
    {
        // Closing an unopened object counts as success. Only the in-memory text, position, offsets
        // and entries are reset; statements, the display file object and the first record name
        // stay cached across close.
        if(initialized == false)
        {
            return true;
        }
        // reset some key fields
        try
        {
            this.file_close();
        }
        catch(Exception e)
        {
            return false;
        }
        currentRecordIndex = -1;
        initialized = false;
        fileLevelEntries = null;
        return true;
    }

    /**
     * Determines if underlying file exists
     * @return true = dds source code exists, false - does not
     */
    public boolean exists()
    {
        // Checking existence actually loads the whole file and positions at the first record, so
        // false comes back both for a missing file and for one without any record line.
        return init();
    }

    /**
     * Returns the file level entries
     * @return the file level entries
     */
    public String getFileLevelEntries()
    {
        // Triggers a load when needed; null means the file could not be opened or holds no record
        // line.
        if(init() == false)
        {
            return null;
        }
        return fileLevelEntries;
    }

    /**
     * Loads the entire DDS source into memory and records the offsets of the record lines
     */
    private boolean file_init(String fn)
    {
        // Loads only while nothing is held, so an init retried after a failure reuses text that
        // was not dropped. Each line from BufferedReader has its terminator stripped and lineSep
        // appended, and c keeps the running character count so each stored offset points at the
        // first character of its line in actualFile. Example with a one-character lineSep: lines
        // of 80, 80 and 17 characters start at offsets 0, 81 and 162.
        if(actualFile == null)
        {
            BufferedReader r = getBufferedReader(fn);
            if (r == null)
            {
                return false;
            }

            int c = 0;
            int lineSepLen = lineSep.length();
            numberOfRecordOffsets = 0;
            StringBuffer sb = new StringBuffer(1024);
            String record = null;
            while(true)
            {
                // A read error is treated as end of input, keeping whatever was read before it.
                try
                {
                    record = r.readLine();
                }
                catch(Exception e)
                {
                    break;
                }
                if (record == null)
                {
                    break;
                }

                // Lines shorter than 17 characters make charAt throw and are treated as non-record
                // lines by the empty catch. Unlike readLine, this test does not exclude comment
                // lines.
                try
                {
                    char ch = record.charAt(16);
                    if(ch == 'R' || ch == 'r')
                    {
                        recordOffsets[numberOfRecordOffsets++] = c;
                    }
                }
                catch(Exception e1)
                {
                    ;
                }
                sb.append(record);
                sb.append(lineSep);
                // Adding the separator length keeps c in step with the text built in sb, whatever
                // terminators the file itself used.
                c += record.length() + lineSepLen;
            }
            actualFile = sb.toString();
            try
            {
                r.close();
            }
            catch(Exception e)
            {
                ;
            }
            if(actualFile == null)
            {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * The pointer is plain state over the in-memory string, so seeking always succeeds for any
     * value; file_readLine returns null for positions outside the text.
     */
    private boolean file_seek(long position)
    {
        filePointer = position;
        return true;
    }

    private long file_getFilePointer()
    {
        return filePointer;
    }

    /**
     * Drops the in-memory text and offsets and rewinds the pointer; the next init must read the
     * file from disk again.
     */
    private void file_close()
    {
        actualFile = null;
        filePointer = 0;
        numberOfRecordOffsets = 0;
    }

    /**
     * Returns the text from the pointer up to the next lineSep and moves the pointer past the
     * separator; a last piece without a trailing separator runs to the end. Returns null when
     * nothing is loaded or the pointer is at or past the end. With "AB\nCD\n" and a newline
     * separator, reads give "AB", then "CD" with the pointer at 6, the text length, and then null.
     */
    private String file_readLine()
    {
        if(actualFile == null)
        {
            return null;
        }
        String rv = null;
        if(filePointer >= 0 && filePointer < actualFile.length())
        {
            int i = actualFile.indexOf(lineSep, (int)filePointer);
            if(i >= 0)
            {
                rv = actualFile.substring((int)filePointer, i);
                filePointer = i + lineSep.length();
            }
            else
            {
                rv = actualFile.substring((int)filePointer);
                filePointer = actualFile.length();
            }
        }
        return rv;
    }

    /**
     * Reads the next line, skipping short lines and comment lines
     */
    private String readLine()
    {
        // Skips lines of six characters or fewer and lines with '*' at index 6, returning the
        // first other line or null at the end. For example a blank line or "     A*note" is passed
        // over, while "     A          R REC1" is returned. The pointer still moves past every
        // skipped line, so callers that save the pointer before calling this may land on comment
        // lines when they seek back.
        try
        {
            String record = null;
            while((record = file_readLine()) != null)
            {
                if(record.length() > 6)
                {
                    char ch = record.charAt(6);
                    if(ch != '*')
                    {
                        break;
                    }
                }
            }
            return record;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * True only when index 16 holds 'R' or 'r'; a null line or one under 17 characters makes
     * charAt throw, and the catch reports that as false.
     */
    private boolean isRecordLine(String s)
    {
        try
        {
            char ch = s.charAt(16);
            if(ch == 'R' || ch == 'r')
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * Returns the record or field name for the passed in line of DDS source
     * @param line the line of DDS source code
     * @return the record or field name
     */
    public static String getName(String line)
    {
        // Returns the name columns untrimmed: the ten characters from index 18 to 27, or
        // everything from 18 on when the line ends sooner. Null for a null line or one of 18
        // characters or fewer; a 22-character line yields its last four characters.
        String s;
        if (line == null)
        {
            return null;
        }
        if(line.length() > NAME_COLUMN_START)
        {
            if(line.length() <= REFERENCE_COLUMN)
            {
                s = line.substring(NAME_COLUMN_START);
            }
            else
            {
                s = line.substring(NAME_COLUMN_START, REFERENCE_COLUMN);
            }
        }
        else
        {
            return null;
        }
        return s;
    }

    /**
     * Returns the field location (line/position) for the passed in line of DDS source
     * @param line the line of DDS source code
     * @return the field location
     */
    public static String getLocation(String line)
    {
        // Returns indexes 38 to 43 untrimmed, or from 38 to the end when the line is 44 characters
        // or shorter. Null for a null line or one of 38 characters or fewer, while a 39-character
        // line yields the single character at index 38.
        String s;
        if (line == null)
        {
            return null;
        }
        if(line.length() > LOCATION_COLUMN_START)
        {
            if(line.length() <= KEYWORD_ENTRIES_COLUMN_START)
            {
                s = line.substring(LOCATION_COLUMN_START);
            }
            else
            {
                s = line.substring(LOCATION_COLUMN_START, KEYWORD_ENTRIES_COLUMN_START);
            }
        }
        else
        {
            return null;
        }
        return s;
    }

    /**
     * Returns true if passed in name is same as the record or field name for the passed in line of DDS source
     * @return true = name matches, false = name does not match
     */
    public static boolean isNamed(String findName, String line)
    {
        // Comparison trims both sides and ignores case, so " rec1 " matches a line whose name
        // columns hold "REC1      ". Null search names and lines too short to hold a name never
        // match.
        if(findName == null)
        {
            return false;
        }

        String name = getName(line);
        if(name == null)
        {
            return false;
        }

        return (findName.trim()).equalsIgnoreCase(name.trim());
    }

    /**
     * Positions the next record read operation to the first record of the DDS source file
     * @return true = positioned, false = unable to position
     */
    public boolean seekToBeginning()
    {
        // Opens the file if needed, then returns at once when the index already says 0, trusting
        // that the pointer was left at the first record. Otherwise it scans from offset zero,
        // keeping pos at the pointer value from just before each read, and rewinds to that value
        // when a record line appears.
        if( init() == false )
        {
            return false;
        }
        if( currentRecordIndex == 0 )
        {
            return true;
        }

        try
        {
            // pos may point at comment or short lines that sit just before the record line; the
            // next readLine passes over them again, so reads still begin with the record line.
            long pos = 0;
            file_seek(0);
            String line = readLine();
            // A text that is empty or holds only comment and short lines cannot be positioned.
            if(line == null)
                return false;

            while(true)
            {
                if( isRecordLine(line) == true )
                {
                    file_seek(pos);
                    break;
                }
                pos = file_getFilePointer();
                line = readLine();
                // Reaching the end without a record line leaves the index unchanged and the
                // pointer at the end of the text.
                if(line == null) {
                    return false;
                }
            }
        }
        catch(Exception e)
        {
            return false;
        }
        currentRecordIndex = 0;
        return true;
    }

    /**
     * Positions the next record read operation to the next record of the DDS source file
     * @return true = positioned, false = unable to position
     */
    public boolean seekToNext()
    {
        // An unpositioned file is sent to its first record, which counts as the step. Otherwise
        // the pointer must sit on a record line: that line is consumed, the lines after it are
        // read until the next record line, and the pointer is rewound to where that line starts.
        // Returns false, with the index unchanged, when the pointer is not on a record line or no
        // later record exists; in those cases the pointer has still moved forward.
        if( currentRecordIndex < 0 )
        {
            return seekToBeginning();
        }
        else
        {
            if( init() == false )
            {
                return false;
            }

            try
            {
                String line = readLine();
                if(line == null) {
                    return false;
                }
                if( isRecordLine(line) == false )
                {
                    return false;
                }

                // filePosition always holds the pointer from before the latest readLine, so after
                // the loop it marks the start of the record line just found, or of the comment
                // lines skipped ahead of it.
                long filePosition = file_getFilePointer();
                do
                {
                    filePosition = file_getFilePointer();
                    line = readLine();
                    if(line == null) {
                        return false;
                    }
                }
                while( isRecordLine(line) == false );

                file_seek(filePosition);
                ++currentRecordIndex;
                return true;
            }
            catch(Exception e)
            {
                return false;
            }
        }
    }


    /**
     * Positions the next record read operation to the record of the DDS source file for that passed in index
     *
     * @return true = positioned, false = unable to position
     * @see DDSFile#read()
     */
    public boolean seek(int recordIndex)
    {
        // Moves to a zero-based record index by starting from the first record and stepping
        // forward. Example: seek(2) runs seekToBeginning and then seekToNext twice, passing
        // indexes 0, 1 and 2. For zero or a negative value the loop does nothing and the pointer
        // stays on the first record, but currentRecordIndex takes the value passed in.
        if( init() == false )
        {
            return false;
        }
        // Trusts currentRecordIndex, which seek(String) and readNext() keep up to date.
        if( currentRecordIndex == recordIndex )
        {
            return true;
        }
        // Always restarts from the top, so moving from record 5 to record 6 costs six steps rather
        // than one.
        if( this.seekToBeginning() == false )
        {
            return false;
        }
        for(int i=0; i < recordIndex; ++i)
        {
            if( this.seekToNext() == false )
            {
                return false;
            }
        }
        // For positive indexes the steps above already counted up to this value; this assignment
        // is what sets the index for zero or negative requests.
        currentRecordIndex = recordIndex;
        return true;
    }

    /**
     * Positions the next record read operation to the record of the DDS source file for that passed in record name
     *
     * @return true = positioned, false = unable to position
     * @see DDSFile#read()
     */
    public boolean seek(String name)
    {
        // Looks a record up by name through the offsets gathered at load time, reading only the
        // first line at each offset instead of scanning the text. The first match in file order
        // wins; the pointer is left at its start and the index set to its position in the offset
        // list. Returns false for an unknown or null name, leaving the pointer just past the last
        // record line checked.
        if( init() == false )
        {
            return false;
        }

        for(int i=0; i<numberOfRecordOffsets; ++i)
        {
            file_seek(recordOffsets[i]);
            String line = readLine();
            if(line == null) {
                return false;
            }
            if(isNamed(name, line) == true)
            {
                // Rewinding to the stored offset undoes the readLine above, so the following read
                // starts with the record line itself.
                file_seek(recordOffsets[i]);
                currentRecordIndex = i;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the DDS source code for the current record being pointed to
     * @return the DDS source code
     */
    private String getRecord()
    {
        // Peeks at the current record without moving the pointer or the index.
        return getRecord(false);
    }

    /**
     * Returns the DDS source code for the current record being pointed to
     * @param incrementIndex set to true leaves the position at the start of the following record
     * @return the DDS source code
     */
    private String getRecord(boolean incrementIndex)
    {
        // Gathers the record line at the pointer and every following non-comment line up to, but
        // not including, the next record line, each followed by lineSep. Returns null when the
        // pointer is not on a record line or is at the end. With incrementIndex false the pointer
        // returns to where it started, so repeated calls give the same record; with true it ends
        // at the start of the next record and the index goes up by one.
        if( init() == false )
        {
            return null;
        }
        try
        {
            long filePosition = file_getFilePointer();
            String line = readLine();
            if(line == null) {
                return null;
            }
            if( isRecordLine(line) == false )
            {
                return null;
            }
            StringBuffer recordSource = new StringBuffer(1024);
            do
            {
                recordSource.append(line);
                recordSource.append(lineSep);
                if(incrementIndex == true)
                {
                    // Saving the pointer before each read means that when the loop stops on the
                    // next record line, the seek below lands on that line and not after it; at the
                    // end of the text it lands on the end, so a further read returns null.
                    filePosition = file_getFilePointer();
                }
                line = readLine();
                if(line == null) {
                    break;
                }
            }
            while( isRecordLine(line) == false );
            // With incrementIndex false filePosition still holds its starting value, which undoes
            // all the reading done above.
            file_seek(filePosition);
            if(incrementIndex == true)
            {
                ++currentRecordIndex;
            }
        
            return recordSource.toString();
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Wraps the gathered text in a DDSRecord; a null from getRecord passes straight through.
     */
    private DDSRecord read(boolean incrementIndex)
    {
        String recordSource = getRecord(incrementIndex);
        if(recordSource == null)
        {
            return null;
        }
        return new DDSRecord(recordSource);
    }

    /**
     * Returns the current record being pointed at
     */
    public DDSRecord read()
    {
        String recordSource = getRecord();
        if(recordSource == null)
        {
            return null;
        }
        return new DDSRecord(recordSource);
    }

    /**
     * Positions and returns the current record being pointed at
     */
    public DDSRecord read(int recordIndex)
    {
        // Positions by index and then peeks, so the pointer is left at the start of the returned
        // record and a following readNext returns the same record again.
        if( seek(recordIndex) == false )
        {
            return null;
        }
        else
        {
            return read();
        }
    }

    /**
     * Positions and returns the current record being pointed at
     */
    public DDSRecord read(String name)
    {
        // Positions by name and then peeks; as with the index form, the pointer stays on the
        // returned record.
        if( seek(name) == false )
        {
            return null;
        }
        else
        {
            return read();
        }
    }

    /**
     * Returns the current record and moves to the next record in the DDS file
     */
    public DDSRecord readNext()
    {
        // The only public read that advances; a caller walking the file loops on it until it
        // returns null, which happens once the last record has been returned.
        DDSRecord rv = read(true);
        if(rv == null)
        {
            return null;
        }
        return rv;
    }

    /**
     * The toString method returns the default object description
     */
    public String toString()
    {
        return super.toString();
    }

    /**
     * Converts statements found in the file level entries to methods in the DisplayFileObject
     */
    public DisplayFileObject getDisplayFileObject()
    {
        // Builds the file-level object once from the file-level statements and hands out the same
        // instance afterwards. The field is assigned before conversion and reset on failure, so a
        // later call rebuilds from scratch. getStatements may load the file as a side effect.
        if( displayFileObject != null )
        {
            return displayFileObject;
        }
        displayFileObject = new DisplayFileObject();
        if( convertStatementsToMethods(getStatements(), displayFileObject) == false )
        {
            displayFileObject = null;
            return null;
        }
        return displayFileObject;
    }

    /**
     * Returns the name of the first record format in the file
     * @see DDSFile#allocateDisplayRecordObjectAfter(String) for usage of returned value of the method
     */
    public String getFirstRecordsFormatName()
    {
        // read(0) moves the shared pointer to the first record, so the first call here disturbs
        // any sequential walk in progress; later calls use the cached name and leave the pointer
        // alone.
        if(firstRecordsFormatName != null)
        {
            return firstRecordsFormatName;
        }
        DDSRecord ddsr = read(0);
        if( ddsr == null )
        {
            return null;
        }
        firstRecordsFormatName = ddsr.getName();
        return firstRecordsFormatName;
    }

    /**
     * @see allocateDisplayRecordObjectAfter for more information
     *
     */
    public DisplayRecordObject allocateDisplayRecordObject(String recordName)
    {
        // Returns a record object through the cache, so repeated requests for one name share a
        // single instance and raise its reference count. A null name stands for the first record
        // format; null comes back when the file or record cannot be found or its statements fail
        // to convert.
        if (recordCache == null)
        {
            recordCache = new RecordCache(RECORD_CACHE_SIZE);
        }

        if (recordName == null)
        {
            recordName = this.getFirstRecordsFormatName();
            if (recordName == null)
            {
                return null;
            }
        }
        return recordCache.allocate(recordName);
    }

    /**
     * This method returns a DisplayRecordObject for the record following the one named.
     * @param recordName Must be the name of the record and not the alias value
     * @return A new DisplayRecordObject
     */
    public DisplayRecordObject allocateDisplayRecordObjectAfter(String recordName)
    {
        // Both allocation paths create and share this one cache, whichever of them runs first.
        if (recordCache == null)
        {
            recordCache = new RecordCache(RECORD_CACHE_SIZE);
        }

        if (recordName == null)
        {
            recordName = this.getFirstRecordsFormatName();
            if (recordName == null)
            {
                return null;
            }
        }
        // The read by name positions without advancing, the first readNext consumes the named
        // record, and the second returns its successor; for the last record the second readNext
        // yields null and so does this method.
        DDSRecord ddsr = read(recordName);
        if (ddsr == null)
        {
            return null;
        }
        readNext(); //to skip of record
        ddsr = readNext();
        if (ddsr == null)
        {
            return null;
        }
        else
        {
            recordName = ddsr.getName();
            // Allocation rebuilds the record by this name inside the cache when it is not already
            // cached, so the pointer moves again; a name used by two records resolves to the
            // first.
            return recordCache.allocate(recordName);
        }
    }

    /**
     * @see allocateDisplayRecordObjectAfter for more information
     *
     */
    public boolean deallocateDisplayRecordObject(DisplayRecordObject dro)
    {
        // Without a cache nothing was ever allocated through it, so false is returned and the
        // object is left alone; otherwise the cache decides between releasing a reference and
        // freeing the object.
        if (recordCache != null)
        {
            return recordCache.deallocate(dro);
        }

        return false;
    }


    /**
     * This method returns a DisplayRecordObject based on the name of the record one after the one being passed
     * @param formatName Must be the name of the record and not the alias value
     * @return A new DisplayRecordObject
     */
    public DisplayRecordObject getDisplayRecordObjectAfter(String formatName)
    {
        // Builds a fresh object on every call without going through the cache, so two calls give
        // two separate objects.
        return getDisplayRecordObject(formatName, true);
    }

    /**
     * This method returns a DisplayRecordObject based on the name of the record passed
     * @param formatName Must be the name of the record and not the alias value
     * @return A new DisplayRecordObject
     */
    public DisplayRecordObject getDisplayRecordObject(String formatName)
    {
        return getDisplayRecordObject(formatName, false);
    }

    /**
     * Builds a complete record object: locate the record (the first one for a null name),
     * optionally step to its successor, convert the record-level statements, then wrap and convert
     * each field in the order DDSRecord.readNext returns them. Any conversion failure discards the
     * whole object and returns null.
     */
    private DisplayRecordObject getDisplayRecordObject(String formatName, boolean determineNext)
    {
        DDSRecord ddsr = null;
        if (formatName == null)
        {
            ddsr = read(0);
        }
        else
        {
            ddsr = read(formatName);
        }
        if (ddsr == null)
        {
            return null;
        }

        if (determineNext)
        {
            // read left the pointer on the located record; this readNext consumes it so the next
            // call returns the record after it.
            readNext(); //to skip of record
            ddsr = readNext();
            if (ddsr == null)
            {
                return null;
            }
        }

        // getDisplayFileObject runs before any record statement is converted, so the file-level
        // object exists and is the same parent for the record and for every field.
        DisplayRecordObject rv = new DisplayRecordObject(getDisplayFileObject(), ddsr);
        if (convertStatementsToMethods(ddsr.getStatements(), rv) == false)
        {
            return null;
        }
        DDSField field = null;
        DisplayFieldObject dfo = null;
        DisplayFieldObject[] fields = null;
        Vector<DisplayFieldObject> v = new Vector<DisplayFieldObject>();
        while((field = ddsr.readNext()) != null)
        {
            dfo = new DisplayFieldObject(getDisplayFileObject(), rv, field);
            // One field whose statements fail makes the whole record unusable; fields converted
            // before it are dropped with the record.
            if (convertStatementsToMethods(field.getStatements(), dfo) == false)
            {
                return null;
            }
            v.addElement(dfo);
        }
        // A record with no fields passes null rather than an empty array.
        if(v.size() > 0)
        {
            fields = new DisplayFieldObject[v.size()];
            v.copyInto(fields);
            rv.setFieldsAndInitialize(fields);
        }
        else
        {
            rv.setFieldsAndInitialize(null);
        }

        return rv;
    }

    /**
     * Converts an array of DDSStatement objects into the methods of the DisplayObject defined by the passed in
     * DisplayFileObject, DisplayRecordObject or DisplayFieldObject parameter
     * @param statements the list of statements to be converted to method calls
     * @param displayObject the object receiving the method calls
     * @return true = converted, false = unable to convert all statements
     */
    public static boolean convertStatementsToMethods(DDSStatement[] statements, DisplayObject displayObject)
    {
        // Applies each statement in order by switching on its keyword index, with one switch per
        // kind of target chosen by the target's runtime class. Indexes a switch does not list are
        // ignored. Each handled case checks the parameter count and returns false on the first
        // count it does not accept, leaving earlier statements applied to the object. A null
        // statement array converts to true.
        if(statements != null)
        {
            DDSStatement statement;
            for(int i=0; i < statements.length;)
            {
                statement = statements[i];
                ++i;
                int kwIndex = statement.getKeywordIndex();
                int parameterCount = statement.getNumberOfParameters();
                // Parameters arrive as a Vector of String tokens; the cases cast each element, and
                // copyInto fills an array sized by parameterCount, which must be at least as long
                // as the vector.
                Vector                    parameters        = statement.getParametersAsStringTokens();
                // Conditioning indicators are passed unchanged to most setters; the few cases that
                // pass null instead say so.
                int[]                     conditionings     = statement.getConditioningAsIntTokens();
                // The file branch is tested first, so an object matching it never reaches the
                // record or field branches.
                if(displayObject instanceof DisplayFileObject)
                {
                    DisplayFileObject dfo = (DisplayFileObject)displayObject;
                    switch(kwIndex)
                    {
                        // Index 2: with no parameter setAltHelp gets 1; with one, the first two
                        // characters of the token are dropped and the rest parsed, so "XX05" gives
                        // 5. Unlike most cases, a token that does not parse after that trim fails
                        // the whole conversion.
                        case 2:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setAltHelp(1);
                            }
                            else
                            if(parameterCount == 1)
                            {
                                try
                                {
                                    dfo.setAltHelp(Integer.parseInt(((String)parameters.elementAt(0)).substring(2)));
                                }
                                catch(Exception e)
                                {
                                    return false;
                                }
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 4 follows the same pattern with setAltPageDown and a default of 8;
                        // "XX25" gives 25 and a short or non-numeric token fails.
                        case 4:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setAltPageDown(8);
                            }
                            else
                            if(parameterCount == 1)
                            {
                                try
                                {
                                    dfo.setAltPageDown(Integer.parseInt(((String)parameters.elementAt(0)).substring(2)));
                                }
                                catch(Exception e)
                                {
                                    return false;
                                }
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 5 does the same for setAltPageUp with a default of 7.
                        case 5:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setAltPageUp(7);
                            }
                            else
                            if(parameterCount == 1)
                            {
                                try
                                {
                                    dfo.setAltPageUp(Integer.parseInt(((String)parameters.elementAt(0)).substring(2)));
                                }
                                catch(Exception e)
                                {
                                    return false;
                                }
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 9 maps tokens to check codes: one parameter "RA", "RAB" or "RAZ"
                        // becomes {"ER"}, {"RB"} or {"RZ"}; two parameters must be "RA" followed
                        // by "RAB" or "RAZ", giving {"RA","RB"} or {"RA","RZ"}. Matching ignores
                        // case, and any other token or count fails.
                        case 9:
                        {
                            if(parameterCount == 1)
                            {
                                String p1 = (String)parameters.elementAt(0);
                                if("RA".equalsIgnoreCase(p1) == true)
                                {
                                    dfo.setCheckValidation(conditionings, new String[]{ "ER" });
                                }
                                else
                                if("RAB".equalsIgnoreCase(p1) == true)
                                {
                                    dfo.setCheckValidation(conditionings, new String[]{ "RB" });
                                }
                                else
                                if("RAZ".equalsIgnoreCase(p1) == true)
                                {
                                    dfo.setCheckValidation(conditionings, new String[]{ "RZ" });
                                }
                                else
                                {
                                    return false;
                                }
                            }
                            else
                            if(parameterCount == 2)
                            {
                                String p1 = (String)parameters.elementAt(0);
                                if("RA".equalsIgnoreCase(p1) == true)
                                {
                                    p1 = (String)parameters.elementAt(1);
                                    if("RAB".equalsIgnoreCase(p1) == true)
                                    {
                                        dfo.setCheckValidation(conditionings, new String[]{ "RA", "RB" });
                                    }
                                    else
                                    if("RAZ".equalsIgnoreCase(p1) == true)
                                    {
                                        dfo.setCheckValidation(conditionings, new String[]{ "RA", "RZ" });
                                    }
                                    else
                                    {
                                        return false;
                                    }
                                }
                                else
                                {
                                    return false;
                                }
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // command attention keys 1 to 24
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                        case 32:
                        case 33:
                        case 34:
                        case 35:
                        case 36:
                        {
                            // Indexes 13 to 36 map to attention keys by kwIndex - 13 + 1, so 13
                            // becomes key 1 and 36 key 24. An optional first parameter is an
                            // indicator that falls back to -1 when not numeric, and an optional
                            // second is passed as text; three or more fail.
                            if(parameterCount == 0)
                            {
                                dfo.setNotifyOnCommandAttentionKey(conditionings, (kwIndex - 13 + 1), -1, null);
                            }
                            else
                            if(parameterCount == 1)
                            {
                                int indicator = -1;
                                try
                                {
                                    indicator = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dfo.setNotifyOnCommandAttentionKey(conditionings, (kwIndex - 13 + 1), indicator, null);
                            }
                            else
                            if(parameterCount == 2)
                            {
                                int indicator = -1;
                                try
                                {
                                    indicator = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dfo.setNotifyOnCommandAttentionKey(conditionings, (kwIndex - 13 + 1), indicator, (String)parameters.elementAt(1));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // command function keys 1 to 24
                        case 38:
                        case 39:
                        case 40:
                        case 41:
                        case 42:
                        case 43:
                        case 44:
                        case 45:
                        case 46:
                        case 47:
                        case 48:
                        case 49:
                        case 50:
                        case 51:
                        case 52:
                        case 53:
                        case 54:
                        case 55:
                        case 56:
                        case 57:
                        case 58:
                        case 59:
                        case 60:
                        case 61:
                        {
                            // Indexes 38 to 61 map to function keys by kwIndex - 38 + 1: 38 is key
                            // 1, 50 is key 13 and 61 is key 24. The indicator and text rules match
                            // the attention keys.
                            if(parameterCount == 0)
                            {
                                dfo.setNotifyOnCommandFunctionKey(conditionings, (kwIndex - 38 + 1), -1, null);
                            }
                            else
                            if(parameterCount == 1)
                            {
                                int indicator = -1;
                                try
                                {
                                    indicator = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dfo.setNotifyOnCommandFunctionKey(conditionings, (kwIndex - 38 + 1), indicator, null);
                            }
                            else
                            if(parameterCount == 2)
                            {
                                int indicator = -1;
                                try
                                {
                                    indicator = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dfo.setNotifyOnCommandFunctionKey(conditionings, (kwIndex - 38 + 1), indicator, (String)parameters.elementAt(1));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 68 passes every parameter, in order, as the list of check codes;
                        // zero parameters fail.
                        case 68:
                        {
                            if(parameterCount > 0)
                            {
                                String[] needkeys = new String[parameterCount];
                                parameters.copyInto(needkeys);
                                dfo.setCheckValidation(conditionings, needkeys);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 69 never fails: any non-negative count is copied, zero yields an
                        // empty array rather than null, and no conditionings are passed on.
                        case 69:
                        {
                            String[] attributes = null;
                            if(parameterCount >= 0)
                            {
                                attributes = new String[parameterCount];
                                if(parameterCount > 0)
                                {
                                    parameters.copyInto(attributes);
                                }
                            }
                            dfo.setChangeInputDefaults(attributes);
                        }
                        break;
                        // Index 73 follows the indicator-plus-text pattern. In this file-level
                        // branch no indicator is ever registered with addResponseIndicator, unlike
                        // the record and field branches.
                        case 73:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setNotifyOnClearKey(conditionings, -1, null);
                            }
                            else
                            if(parameterCount == 1)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dfo.setNotifyOnClearKey(conditionings, ind, null);
                            }
                            else
                            if(parameterCount == 2)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dfo.setNotifyOnClearKey(conditionings, ind, (String)parameters.elementAt(1));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 79 accepts only the bare keyword, as do the other single-flag
                        // cases below; any parameter fails the conversion. This one passes
                        // conditionings, so the setting can depend on indicators.
                        case 79:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setCursorMovementToInputFieldsOnly(conditionings, true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 90 sets its flag unconditionally, since no conditionings are
                        // passed.
                        case 90:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setDisplayRightToLeft(true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 91 builds a DisplaySize from all parameter tokens; at least one is
                        // required.
                        case 91:
                        {
                            if(parameterCount > 0)
                            {
                                String[] contrib = new String[parameterCount];
                                parameters.copyInto(contrib);
                                dfo.setDisplaySizeAttributes(new DisplaySize(contrib));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 96 accepts zero to three parameters; zero gives an empty array,
                        // and four or more fail.
                        case 96:
                        {
                            if(parameterCount > -1 && parameterCount < 4)
                            {
                                String[] attributes = new String[parameterCount];
                                if(parameterCount > 0)
                                {
                                    parameters.copyInto(attributes);
                                }
                                dfo.setEntryFieldAttributes(conditionings, attributes);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 101 is another unconditional flag with no parameters allowed.
                        case 101:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setUseSystemSuppliedErrorSubfile(true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 112 uses the indicator-plus-text pattern for the help key, with -1
                        // standing for a missing or non-numeric indicator.
                        case 112:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setNotifyOnHelpKey(conditionings, -1, null);
                            }
                            else
                            if(parameterCount == 1)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dfo.setNotifyOnHelpKey(conditionings, ind, null);
                            }
                            else
                            if(parameterCount == 2)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dfo.setNotifyOnHelpKey(conditionings, ind, (String)parameters.elementAt(1));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 117 needs exactly three parameters, passed in order along with the
                        // conditionings.
                        case 117:
                        {
                            if (parameterCount == 3)
                            {
                                dfo.setHelpDocument(conditionings, (String)parameters.elementAt(0),
                                    (String)parameters.elementAt(1), (String)parameters.elementAt(2));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 119 is an unconditional flag; any parameter fails.
                        case 119:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setUseFullScreenHelpPanelGroupText(true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 122 takes one or two parameters, the second defaulting to null.
                        case 122:
                        {
                            if (parameterCount == 1)
                            {
                                dfo.setHelpRecord(conditionings, (String) parameters.elementAt(0), null);
                            }
                            else
                            {
                                if (parameterCount == 2)
                                {
                                    dfo.setHelpRecord(conditionings, (String) parameters.elementAt(0), (String) parameters.elementAt(1));
                                }
                                else
                                {
                                    return false;
                                }
                            }
                        }
                        break;
                        // Index 123 follows the indicator-plus-text pattern for help return.
                        case 123:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setHelpReturn(conditionings, -1, null);
                            }
                            else
                            if(parameterCount == 1)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dfo.setHelpReturn(conditionings, ind, null);
                            }
                            else
                            if(parameterCount == 2)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dfo.setHelpReturn(conditionings, ind, (String)parameters.elementAt(1));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 124 and the two cases after it pass exactly one token through
                        // unchanged, without conditionings.
                        case 124:
                        {
                            if (parameterCount == 1)
                            {
                                dfo.setHelpSearchIndexObject((String) parameters.elementAt(0));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        case 126:
                        {
                            if (parameterCount == 1)
                            {
                                dfo.setInfoSeekerFunctionBookshelf((String) parameters.elementAt(0));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        case 127:
                        {
                            if (parameterCount == 1)
                            {
                                dfo.setHelpTitle((String) parameters.elementAt(0));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 128 follows the indicator-plus-text pattern for the home key.
                        case 128:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setNotifyOnHomeKey(conditionings, -1, null);
                            }
                            else
                            if(parameterCount == 1)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dfo.setNotifyOnHomeKey(conditionings, ind, null);
                            }
                            else
                            if(parameterCount == 2)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dfo.setNotifyOnHomeKey(conditionings, ind, (String)parameters.elementAt(1));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 130 is an unconditional flag taking no parameters.
                        case 130:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setUseSeparateIndicatorArea(true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 131 requires an indicator and its text; a non-numeric indicator is
                        // passed on as -1 rather than failing.
                        case 131:
                        {
                            if(parameterCount == 2)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dfo.setDescriptiveTextForIndicator(ind, (String)parameters.elementAt(1));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 132 is a conditioned flag taking no parameters.
                        case 132:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setInvite(conditionings, true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 139 ignores the statement's conditionings and always passes null
                        // with the single code "LC".
                        case 139:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setCheckValidation(null, new String[]{ "LC" });
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 147 defaults the key to 10; a given token has its first two
                        // characters dropped before parsing, and a bad token quietly keeps 10, so
                        // "XX08" gives 8 while "X" gives 10.
                        case 147:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setSwitchToMenuBarKey(conditionings, 10);
                            }
                            else
                            if(parameterCount == 1)
                            {
                                int key = 10;
                                try
                                {
                                    key = Integer.parseInt(((String)parameters.elementAt(0)).substring(2));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dfo.setSwitchToMenuBarKey(conditionings, key);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 148: the first token is trimmed of two characters and parsed with
                        // default 12, the second is parsed whole with default -1; ("XX03", "45")
                        // gives key 3 and indicator 45.
                        case 148:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setMenuCancelKey(conditionings, 12, -1);
                            }
                            else
                            if(parameterCount == 1)
                            {
                                int ind = 12;
                                try
                                {
                                    ind = Integer.parseInt(((String)parameters.elementAt(0)).substring(2));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dfo.setMenuCancelKey(conditionings, ind, -1);
                            }
                            else
                            if(parameterCount == 2)
                            {
                                int ind = 12;
                                try
                                {
                                    ind = Integer.parseInt(((String)parameters.elementAt(0)).substring(2));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }

                                int ind2 = -1;
                                try
                                {
                                    ind2 = Integer.parseInt(((String)parameters.elementAt(1)));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }

                                dfo.setMenuCancelKey(conditionings, ind, ind2);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 150 is a conditioned flag taking no parameters.
                        case 150:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setEnableMessageAlarm(conditionings, true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 153 needs one numeric parameter; a non-numeric one fails the
                        // conversion instead of falling back to a default.
                        case 153:
                        {
                            if(parameterCount == 1)
                            {
                                try
                                {
                                    dfo.setMessageLineLocation(Integer.parseInt((String)parameters.elementAt(0)));
                                }
                                catch(Exception e)
                                {
                                    return false;
                                }
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 155 is an unconditional flag taking no parameters.
                        case 155:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setKeepPrinterFileOpen(true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 159 follows the indicator-plus-text pattern for the page-down
                        // setter.
                        case 159:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setNotifyOnPageDownKey(conditionings, -1, null);
                            }
                            else
                            if(parameterCount == 1)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dfo.setNotifyOnPageDownKey(conditionings, ind, null);
                            }
                            else
                            if(parameterCount == 2)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dfo.setNotifyOnPageDownKey(conditionings, ind, (String)parameters.elementAt(1));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 160 follows the same pattern for the page-up setter.
                        case 160:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setNotifyOnPageUpKey(conditionings, -1, null);
                            }
                            else
                            if(parameterCount == 1)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dfo.setNotifyOnPageUpKey(conditionings, ind, null);
                            }
                            else
                            if(parameterCount == 2)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dfo.setNotifyOnPageUpKey(conditionings, ind, (String)parameters.elementAt(1));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 161 passes exactly one record format token through unchanged.
                        case 161:
                        {
                            if(parameterCount == 1)
                            {
                                dfo.setPassedRecordFormat((String)parameters.elementAt(0));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 162 reads one token two ways: if it parses to a positive number it
                        // is the indicator, otherwise (including 0 or text) the raw token goes in
                        // the third argument with indicator -1, so "25" gives (25, null) and "ABC"
                        // gives (-1, "ABC"). With two parameters the first is always the indicator
                        // and the second the fourth argument.
                        case 162:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setNotifyOnPrintKey(conditionings, -1, null, null);
                            }
                            else
                            if(parameterCount == 1)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(ind <= 0)
                                {
                                    dfo.setNotifyOnPrintKey(conditionings, -1, (String)parameters.elementAt(0), null);
                                }
                                else
                                {
                                    dfo.setNotifyOnPrintKey(conditionings, ind, null, null);
                                }
                            }
                            else
                            if(parameterCount == 2)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dfo.setNotifyOnPrintKey(conditionings, ind, null, (String)parameters.elementAt(1));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 176 is handled exactly like 160, calling the page-up setter with
                        // the same arguments.
                        case 176:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setNotifyOnPageUpKey(conditionings, -1, null);
                            }
                            else
                            if(parameterCount == 1)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dfo.setNotifyOnPageUpKey(conditionings, ind, null);
                            }
                            else
                            if(parameterCount == 2)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dfo.setNotifyOnPageUpKey(conditionings, ind, (String)parameters.elementAt(1));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 177 is handled exactly like 159, calling the page-down setter.
                        case 177:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setNotifyOnPageDownKey(conditionings, -1, null);
                            }
                            else
                            if(parameterCount == 1)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dfo.setNotifyOnPageDownKey(conditionings, ind, null);
                            }
                            else
                            if(parameterCount == 2)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dfo.setNotifyOnPageDownKey(conditionings, ind, (String)parameters.elementAt(1));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 223 is an unconditional flag taking no parameters.
                        case 223:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setUserDisplayManagement(true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 225 is an unconditional flag taking no parameters.
                        case 225:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setValidateNumeric(true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 227 needs one or two parameters and, unlike the other key
                        // notifications, passes no conditionings.
                        case 227:
                        {
                            if(parameterCount == 1)
                            {
                                int indicator = -1;
                                try
                                {
                                    indicator = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dfo.setNotifyOnValidCommandKey(indicator, null);
                            }
                            else
                            if(parameterCount == 2)
                            {
                                int indicator = -1;
                                try
                                {
                                    indicator = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dfo.setNotifyOnValidCommandKey(indicator, (String)parameters.elementAt(1));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 228 copies one to three parameters; zero or four and more fail.
                        case 228:
                        {
                            if(parameterCount > 0 && parameterCount < 4)
                            {
                                String[] attributes = new String[parameterCount];
                                parameters.copyInto(attributes);
                                dfo.setWindowBorderAttributes(conditionings, attributes);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 231 is an unconditional flag taking no parameters.
                        case 231:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setWordWrap(true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        default:
                        break;
                    }
                }
                else
                if(displayObject instanceof DisplayRecordObject)
                {
                    // Record-level handling mirrors the file-level cases where indexes overlap,
                    // but every indicator that parses into the range 1 to 99 is also registered
                    // with addResponseIndicator before the setter runs; values outside that range
                    // still reach the setter.
                    DisplayRecordObject dro = (DisplayRecordObject)displayObject;
                    switch(kwIndex)
                    {
                        // Index 0 is a conditioned flag taking no parameters.
                        case 0:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setEnableAlarm(conditionings, true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 3 takes exactly one alternate name token.
                        case 3:
                        {
                            if(parameterCount == 1)
                            {
                                dro.setAlternateRecordName((String)parameters.elementAt(0));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Indexes 7 and 8 are unconditional flags taking no parameters.
                        case 7:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setAllowRoll(true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        case 8:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setAssumeRecordIsOnDisplay(true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 9 uses the same token-to-code table as the file-level branch.
                        case 9:
                        {
                            if(parameterCount == 1)
                            {
                                String p1 = (String)parameters.elementAt(0);
                                if("RA".equalsIgnoreCase(p1) == true)
                                {
                                    dro.setCheckValidation(conditionings, new String[]{ "ER" });
                                }
                                else
                                if("RAB".equalsIgnoreCase(p1) == true)
                                {
                                    dro.setCheckValidation(conditionings, new String[]{ "RB" });
                                }
                                else
                                if("RAZ".equalsIgnoreCase(p1) == true)
                                {
                                    dro.setCheckValidation(conditionings, new String[]{ "RZ" });
                                }
                                else
                                {
                                    return false;
                                }
                            }
                            else
                            if(parameterCount == 2)
                            {
                                String p1 = (String)parameters.elementAt(0);
                                if("RA".equalsIgnoreCase(p1) == true)
                                {
                                    p1 = (String)parameters.elementAt(1);
                                    if("RAB".equalsIgnoreCase(p1) == true)
                                    {
                                        dro.setCheckValidation(conditionings, new String[]{ "RA", "RB" });
                                    }
                                    else
                                    if("RAZ".equalsIgnoreCase(p1) == true)
                                    {
                                        dro.setCheckValidation(conditionings, new String[]{ "RA", "RZ" });
                                    }
                                    else
                                    {
                                        return false;
                                    }
                                }
                                else
                                {
                                    return false;
                                }
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 11 is a conditioned flag taking no parameters.
                        case 11:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setCursorBlink(conditionings, true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // command attention keys 1 to 24
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                        case 32:
                        case 33:
                        case 34:
                        case 35:
                        case 36:
                        {
                            // Same key numbering as at file level; an indicator such as "03"
                            // parses to 3, is in range and is registered, while "00" or a
                            // non-numeric token is not registered.
                            if(parameterCount == 0)
                            {
                                dro.setNotifyOnCommandAttentionKey(conditionings, (kwIndex - 13 + 1), -1, null);
                            }
                            else
                            if(parameterCount == 1)
                            {
                                int indicator = -1;
                                try
                                {
                                    indicator = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(indicator > 0 && indicator < 100)
                                {
                                    dro.addResponseIndicator(indicator);
                                }
                                dro.setNotifyOnCommandAttentionKey(conditionings, (kwIndex - 13 + 1), indicator, null);
                            }
                            else
                            if(parameterCount == 2)
                            {
                                int indicator = -1;
                                try
                                {
                                    indicator = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(indicator > 0 && indicator < 100)
                                {
                                    dro.addResponseIndicator(indicator);
                                }
                                dro.setNotifyOnCommandAttentionKey(conditionings, (kwIndex - 13 + 1), indicator, (String)parameters.elementAt(1));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // command function keys 1 to 24
                        case 38:
                        case 39:
                        case 40:
                        case 41:
                        case 42:
                        case 43:
                        case 44:
                        case 45:
                        case 46:
                        case 47:
                        case 48:
                        case 49:
                        case 50:
                        case 51:
                        case 52:
                        case 53:
                        case 54:
                        case 55:
                        case 56:
                        case 57:
                        case 58:
                        case 59:
                        case 60:
                        case 61:
                        {
                            // Function keys use kwIndex - 38 + 1 here as well; an indicator of 100
                            // or more is still passed to the setter but is not registered.
                            if(parameterCount == 0)
                            {
                                dro.setNotifyOnCommandFunctionKey(conditionings, (kwIndex - 38 + 1), -1, null);
                            }
                            else
                            if(parameterCount == 1)
                            {
                                int indicator = -1;
                                try
                                {
                                    indicator = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(indicator > 0 && indicator < 100)
                                {
                                    dro.addResponseIndicator(indicator);
                                }
                                dro.setNotifyOnCommandFunctionKey(conditionings, (kwIndex - 38 + 1), indicator, null);
                            }
                            else
                            if(parameterCount == 2)
                            {
                                int indicator = -1;
                                try
                                {
                                    indicator = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(indicator > 0 && indicator < 100)
                                {
                                    dro.addResponseIndicator(indicator);
                                }
                                dro.setNotifyOnCommandFunctionKey(conditionings, (kwIndex - 38 + 1), indicator, (String)parameters.elementAt(1));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 62 takes an indicator and optional text and, unlike the key
                        // notifications, has no zero-parameter form.
                        case 62:
                        {
                            if(parameterCount == 1)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(ind > 0 && ind < 100)
                                {
                                    dro.addResponseIndicator(ind);
                                }
                                dro.setChange(ind, null);
                            }
                            else
                            if(parameterCount == 2)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(ind > 0 && ind < 100)
                                {
                                    dro.addResponseIndicator(ind);
                                }
                                dro.setChange(ind, (String)parameters.elementAt(1));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 68 copies all parameters as check codes, as at file level.
                        case 68:
                        {
                            if(parameterCount > 0)
                            {
                                String[] needkeys = new String[parameterCount];
                                parameters.copyInto(needkeys);
                                dro.setCheckValidation(conditionings, needkeys);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 69 behaves as at file level: zero parameters give an empty array
                        // and the case never fails.
                        case 69:
                        {
                            String[] attributes = null;
                            if(parameterCount >= 0)
                            {
                                attributes = new String[parameterCount];
                                if(parameterCount > 0)
                                {
                                    parameters.copyInto(attributes);
                                }
                            }
                            dro.setChangeInputDefaults(attributes);
                        }
                        break;
                        // Index 73 follows the indicator-plus-text pattern and registers an
                        // in-range indicator.
                        case 73:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setNotifyOnClearKey(conditionings, -1, null);
                            }
                            else
                            if(parameterCount == 1)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(ind > 0 && ind < 100)
                                {
                                    dro.addResponseIndicator(ind);
                                }
                                dro.setNotifyOnClearKey(conditionings, ind, null);
                            }
                            else
                            if(parameterCount == 2)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(ind > 0 && ind < 100)
                                {
                                    dro.addResponseIndicator(ind);
                                }
                                dro.setNotifyOnClearKey(conditionings, ind, (String)parameters.elementAt(1));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 74 takes one parameter: a token starting with '*' is passed as
                        // text with count -1, otherwise it is parsed as a count, so "5" gives (5,
                        // null) and "*XYZ" gives (-1, "*XYZ"). A null or empty token takes the
                        // numeric path and ends up as -1.
                        case 74:
                        {
                            if(parameterCount == 1)
                            {
                                String lines = (String)parameters.elementAt(0);
                                if(lines != null && lines.length() > 0 && lines.charAt(0) == '*')
                                {
                                    dro.setClearLinesBeforeRecordIsDisplayed(-1, lines);
                                }
                                else
                                {
                                    int count = -1;
                                    try
                                    {
                                        count = Integer.parseInt((String)parameters.elementAt(0));
                                    }
                                    catch(Exception e)
                                    {
                                        ;
                                    }
                                    dro.setClearLinesBeforeRecordIsDisplayed(count, null);
                                }
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 79 is a conditioned flag taking no parameters.
                        case 79:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setCursorMovementToInputFieldsOnly(conditionings, true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 80 needs exactly two field name tokens, passed in order.
                        case 80:
                        {
                            if(parameterCount == 2)
                            {
                                dro.setCursorLocationUsingFields(conditionings, (String)parameters.elementAt(0), (String)parameters.elementAt(1));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 89 takes exactly one mode token.
                        case 89:
                        {
                            if(parameterCount == 1)
                            {
                                dro.setDisplayMode(conditionings, (String)parameters.elementAt(0));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 96 accepts zero to three parameters, zero giving an empty array.
                        case 96:
                        {
                            if(parameterCount > -1 && parameterCount < 4)
                            {
                                String[] attributes = new String[parameterCount];
                                if(parameterCount > 0)
                                {
                                    parameters.copyInto(attributes);
                                }
                                dro.setEntryFieldAttributes(conditionings, attributes);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 97 passes all parameters as record names; at least one is
                        // required.
                        case 97:
                        {
                            if(parameterCount > 0)
                            {
                                String[] contrib = new String[parameterCount];
                                parameters.copyInto(contrib);
                                dro.setEraseRecordsFromDisplay(conditionings, contrib);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 98 passes null for no parameter and the token itself for one.
                        case 98:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setEraseInputFieldsFromDisplay(conditionings, null);
                            }
                            else
                            if(parameterCount == 1)
                            {
                                dro.setEraseInputFieldsFromDisplay(conditionings, (String)parameters.elementAt(0));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 105 is a conditioned flag; 106 below is unconditional.
                        case 105:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setForceFlushAfterWrite(conditionings, true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        case 106:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setGetRetain(true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 112 follows the indicator-plus-text pattern and registers an
                        // in-range indicator.
                        case 112:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setNotifyOnHelpKey(conditionings, -1, null);
                            }
                            else
                            if(parameterCount == 1)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(ind > 0 && ind < 100)
                                {
                                    dro.addResponseIndicator(ind);
                                }
                                dro.setNotifyOnHelpKey(conditionings, ind, null);
                            }
                            else
                            if(parameterCount == 2)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(ind > 0 && ind < 100)
                                {
                                    dro.addResponseIndicator(ind);
                                }
                                dro.setNotifyOnHelpKey(conditionings, ind, (String)parameters.elementAt(1));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 115 is a conditioned flag and 116 below an unconditional one; both
                        // refuse parameters.
                        case 115:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setClearActiveHelpSpecificationsList(conditionings, true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        case 116:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setReturnControlOnCommandKeyOnHelpRecord(true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 123 follows the indicator-plus-text pattern for help return.
                        case 123:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setHelpReturn(conditionings, -1, null);
                            }
                            else
                            if(parameterCount == 1)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(ind > 0 && ind < 100)
                                {
                                    dro.addResponseIndicator(ind);
                                }
                                dro.setHelpReturn(conditionings, ind, null);
                            }
                            else
                            if(parameterCount == 2)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(ind > 0 && ind < 100)
                                {
                                    dro.addResponseIndicator(ind);
                                }
                                dro.setHelpReturn(conditionings, ind, (String)parameters.elementAt(1));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 125 takes two parameters: the first passed as text, the second
                        // parsed as a command key number with -1 for a non-numeric token; nothing
                        // is registered as a response indicator.
                        case 125:
                        {
                            if(parameterCount == 2)
                            {
                                int cmdKey = -1;
                                try
                                {
                                    cmdKey = Integer.parseInt((String)parameters.elementAt(1));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dro.setHelpSequencing((String)parameters.elementAt(0), cmdKey);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 127 takes exactly one title token.
                        case 127:
                        {
                            if (parameterCount == 1)
                            {
                                dro.setHelpTitle((String) parameters.elementAt(0));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 128 follows the indicator-plus-text pattern for the home key.
                        case 128:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setNotifyOnHomeKey(conditionings, -1, null);
                            }
                            else
                            if(parameterCount == 1)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(ind > 0 && ind < 100)
                                {
                                    dro.addResponseIndicator(ind);
                                }
                                dro.setNotifyOnHomeKey(conditionings, ind, null);
                            }
                            else
                            if(parameterCount == 2)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(ind > 0 && ind < 100)
                                {
                                    dro.addResponseIndicator(ind);
                                }
                                dro.setNotifyOnHomeKey(conditionings, ind, (String)parameters.elementAt(1));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 131 registers the indicator when in range before attaching its
                        // text.
                        case 131:
                        {
                            if(parameterCount == 2)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(ind > 0 && ind < 100)
                                {
                                    dro.addResponseIndicator(ind);
                                }
                                dro.setDescriptiveTextForIndicator(ind, (String)parameters.elementAt(1));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 132 is a conditioned flag; 133 below is conditioned as well.
                        case 132:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setInvite(conditionings, true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        case 133:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setInitializeInput(conditionings, true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Indexes 134 and 135 set unconditional flags, while 136 passes
                        // conditionings.
                        case 134:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setInitializeRecord(true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        case 135:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setKeepDisplayAfterClose(true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        case 136:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setKeepKeyboardLockedAfterOutput(conditionings, true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 137 is unconditional and 138 below is conditioned.
                        case 137:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setLogInput(true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        case 138:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setLogOutput(conditionings, true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 139 passes null conditionings with "LC", as at file level.
                        case 139:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setCheckValidation(null, new String[]{ "LC" });
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 141 defaults to "*UNPR" when no parameter is given and otherwise
                        // passes the single token.
                        case 141:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setModifiedDataTagsOffForInputFieldsOnDisplay(conditionings, "*UNPR");
                            }
                            else
                            if(parameterCount == 1)
                            {
                                dro.setModifiedDataTagsOffForInputFieldsOnDisplay(conditionings, (String)parameters.elementAt(0));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 143: with no parameter both flags are true; with one, the first
                        // flag is true only when the token starts with "*S", compared
                        // case-sensitively, while the second stays true.
                        case 143:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setMenuBar(true, true);
                            }
                            else
                            if(parameterCount == 1)
                            {
                                boolean showMenuSelections = true;
                                try
                                {
                                    showMenuSelections = ((String)parameters.elementAt(0)).startsWith("*S");
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dro.setMenuBar(showMenuSelections, true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 145 places parameters by count: one token goes to the last slot,
                        // two fill the first two slots, three fill all; ("A", "B") gives (A, B,
                        // null) while ("C") gives (null, null, C).
                        case 145:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setMenuBarDisplay(conditionings, null, null, null);
                            }
                            else
                            if(parameterCount == 1)
                            {
                                dro.setMenuBarDisplay(conditionings, null, null, (String)parameters.elementAt(0));
                            }
                            else
                            if(parameterCount == 2)
                            {
                                dro.setMenuBarDisplay(conditionings, (String)parameters.elementAt(0), (String)parameters.elementAt(1), null);
                            }
                            else
                            if(parameterCount == 3)
                            {
                                dro.setMenuBarDisplay(conditionings, (String)parameters.elementAt(0), (String)parameters.elementAt(1), (String)parameters.elementAt(2));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 147 defaults the key to 10 and trims two characters before
                        // parsing, as at file level.
                        case 147:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setSwitchToMenuBarKey(conditionings, 10);
                            }
                            else
                            if(parameterCount == 1)
                            {
                                int key = 10;
                                try
                                {
                                    key = Integer.parseInt(((String)parameters.elementAt(0)).substring(2));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dro.setSwitchToMenuBarKey(conditionings, key);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 148: the first token is a key trimmed of two characters with
                        // default 12; only the second, plain-number token can be registered as a
                        // response indicator.
                        case 148:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setMenuCancelKey(conditionings, 12, -1);
                            }
                            else
                            if(parameterCount == 1)
                            {
                                int ind = 12;
                                try
                                {
                                    ind = Integer.parseInt(((String)parameters.elementAt(0)).substring(2));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dro.setMenuCancelKey(conditionings, ind, -1);
                            }
                            else
                            if(parameterCount == 2)
                            {
                                int ind = 12;
                                try
                                {
                                    ind = Integer.parseInt(((String)parameters.elementAt(0)).substring(2));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }

                                int ind2 = -1;
                                try
                                {
                                    ind2 = Integer.parseInt(((String)parameters.elementAt(1)));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(ind2 > 0 && ind2 < 100)
                                {
                                    dro.addResponseIndicator(ind2);
                                }
                                dro.setMenuCancelKey(conditionings, ind, ind2);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 150 is a conditioned flag taking no parameters.
                        case 150:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setEnableMessageAlarm(conditionings, true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Indexes 156 to 158 are conditioned flags taking no parameters.
                        case 156:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setOverlay(conditionings, true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        case 157:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setOverrideAttribute(conditionings, true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        case 158:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setOverrideData(conditionings, true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 159 follows the indicator-plus-text pattern for the page-down
                        // setter.
                        case 159:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setNotifyOnPageDownKey(conditionings, -1, null);
                            }
                            else
                            if(parameterCount == 1)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(ind > 0 && ind < 100)
                                {
                                    dro.addResponseIndicator(ind);
                                }
                                dro.setNotifyOnPageDownKey(conditionings, ind, null);
                            }
                            else
                            if(parameterCount == 2)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(ind > 0 && ind < 100)
                                {
                                    dro.addResponseIndicator(ind);
                                }
                                dro.setNotifyOnPageDownKey(conditionings, ind, (String)parameters.elementAt(1));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 160 follows the same pattern for the page-up setter.
                        case 160:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setNotifyOnPageUpKey(conditionings, -1, null);
                            }
                            else
                            if(parameterCount == 1)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(ind > 0 && ind < 100)
                                {
                                    dro.addResponseIndicator(ind);
                                }
                                dro.setNotifyOnPageUpKey(conditionings, ind, null);
                            }
                            else
                            if(parameterCount == 2)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(ind > 0 && ind < 100)
                                {
                                    dro.addResponseIndicator(ind);
                                }
                                dro.setNotifyOnPageUpKey(conditionings, ind, (String)parameters.elementAt(1));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Same one-token rule as at file level; a number from 1 to 99 is also
                        // registered, and a number of 100 or more is still used as the indicator
                        // without being registered.
                        case 162:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setNotifyOnPrintKey(conditionings, -1, null, null);
                            }
                            else
                            if(parameterCount == 1)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(ind > 0 && ind < 100)
                                {
                                    dro.addResponseIndicator(ind);
                                }
                                if(ind <= 0)
                                {
                                    dro.setNotifyOnPrintKey(conditionings, -1, (String)parameters.elementAt(0), null);
                                }
                                else
                                {
                                    dro.setNotifyOnPrintKey(conditionings, ind, null, null);
                                }
                            }
                            else
                            if(parameterCount == 2)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(ind > 0 && ind < 100)
                                {
                                    dro.addResponseIndicator(ind);
                                }
                                dro.setNotifyOnPrintKey(conditionings, ind, null, (String)parameters.elementAt(1));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 163 is a conditioned flag taking no parameters.
                        case 163:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setProtect(conditionings, true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 166 with no parameter makes two calls, first with "*SLTIND" and
                        // then "*NORSTCSR"; with one parameter only that token is passed.
                        case 166:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setPullDownMenuForMenuBar("*SLTIND");
                                dro.setPullDownMenuForMenuBar("*NORSTCSR");
                            }
                            else
                            if(parameterCount == 1)
                            {
                                dro.setPullDownMenuForMenuBar((String)parameters.elementAt(0));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 167 and 168 are conditioned flags; 172 and 173 below are
                        // unconditional.
                        case 167:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setPutWithExplicitOverride(conditionings, true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        case 168:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setPutRetain(conditionings, true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        case 172:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setRetainCommandKeys(true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        case 173:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setRetainFunctionKeys(true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Indexes 174 and 175 are conditioned flags taking no parameters.
                        case 174:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setRetainLockStatus(conditionings, true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        case 175:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setRemoveExistingWindowsBeforeDisplay(conditionings, true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 176 repeats the page-up handling of 160.
                        case 176:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setNotifyOnPageUpKey(conditionings, -1, null);
                            }
                            else
                            if(parameterCount == 1)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(ind > 0 && ind < 100)
                                {
                                    dro.addResponseIndicator(ind);
                                }
                                dro.setNotifyOnPageUpKey(conditionings, ind, null);
                            }
                            else
                            if(parameterCount == 2)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(ind > 0 && ind < 100)
                                {
                                    dro.addResponseIndicator(ind);
                                }
                                dro.setNotifyOnPageUpKey(conditionings, ind, (String)parameters.elementAt(1));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 177 repeats the page-down handling of 159.
                        case 177:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setNotifyOnPageDownKey(conditionings, -1, null);
                            }
                            else
                            if(parameterCount == 1)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(ind > 0 && ind < 100)
                                {
                                    dro.addResponseIndicator(ind);
                                }
                                dro.setNotifyOnPageDownKey(conditionings, ind, null);
                            }
                            else
                            if(parameterCount == 2)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(ind > 0 && ind < 100)
                                {
                                    dro.addResponseIndicator(ind);
                                }
                                dro.setNotifyOnPageDownKey(conditionings, ind, (String)parameters.elementAt(1));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 178 copies two to five parameters; one or six and more fail.
                        case 178:
                        {
                            if(parameterCount > 1 && parameterCount < 6)
                            {
                                String[] contrib = new String[parameterCount];
                                parameters.copyInto(contrib);
                                dro.setReturnCursorLocation(contrib);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 179 is an unconditional flag taking no parameters.
                        case 179:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setReturnData(true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Indexes 180 and 181 share one handler, both ending in setOffIndicator
                        // with an optional text.
                        case 180:
                        case 181:
                        {
                            if(parameterCount == 1)
                            {
                                int indicator = -1;
                                try
                                {
                                    indicator = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(indicator > 0 && indicator < 100)
                                {
                                    dro.addResponseIndicator(indicator);
                                }
                                dro.setOffIndicator(indicator, null);
                            }
                            else
                            if(parameterCount == 2)
                            {
                                int indicator = -1;
                                try
                                {
                                    indicator = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(indicator > 0 && indicator < 100)
                                {
                                    dro.addResponseIndicator(indicator);
                                }
                                dro.setOffIndicator(indicator, (String)parameters.elementAt(1));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 182 is unconditional and 184 below is conditioned.
                        case 182:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setSubfileRecord(true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        case 184:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setSubfileClear(conditionings, true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Indexes 186 and 187 each pass exactly one token unchanged.
                        case 186:
                        {
                            if(parameterCount == 1)
                            {
                                dro.setSubfileReturnCursorRelativeRecordNumber((String)parameters.elementAt(0));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        case 187:
                        {
                            if(parameterCount == 1)
                            {
                                dro.setSubfileControlRecord((String)parameters.elementAt(0));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 188 is a conditioned flag taking no parameters.
                        case 188:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setSubfileDelete(conditionings, true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 189 drops the first two characters of its token before parsing,
                        // keeping -1 when that fails; the result is not registered.
                        case 189:
                        {
                            if(parameterCount == 1)
                            {
                                int indicator = -1;
                                try
                                {
                                    indicator = Integer.parseInt(((String)parameters.elementAt(0)).substring(2));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dro.setSubfileDrop(conditionings, indicator);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Indexes 190 and 191 are conditioned flags taking no parameters.
                        case 190:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setSubfileDisplay(conditionings, true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        case 191:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setSubfileDisplayControl(conditionings, true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 192 defaults the first argument to "*PLUS" and accepts up to two
                        // tokens.
                        case 192:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setSubfileEnd(conditionings, "*PLUS", null);
                            }
                            else
                            if(parameterCount == 1)
                            {
                                dro.setSubfileEnd(conditionings, (String)parameters.elementAt(0), null);
                            }
                            else
                            if(parameterCount == 2)
                            {
                                dro.setSubfileEnd(conditionings, (String)parameters.elementAt(0), (String)parameters.elementAt(1));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 193 trims two characters and parses, default -1, without
                        // conditionings.
                        case 193:
                        {
                            if(parameterCount == 1)
                            {
                                int indicator = -1;
                                try
                                {
                                    indicator = Integer.parseInt(((String)parameters.elementAt(0)).substring(2));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dro.setSubfileUseEnterAsPageUp(indicator);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 194 uses the same trimming and default as 193 but passes
                        // conditionings.
                        case 194:
                        {
                            if(parameterCount == 1)
                            {
                                int indicator = -1;
                                try
                                {
                                    indicator = Integer.parseInt(((String)parameters.elementAt(0)).substring(2));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dro.setSubfileFoldKey(conditionings, indicator);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 195 is a conditioned flag taking no parameters.
                        case 195:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setSubfileInitialize(conditionings, true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 196 falls back to 1, not -1, when its token is not numeric.
                        case 196:
                        {
                            if(parameterCount == 1)
                            {
                                int lineNumber = 1;
                                try
                                {
                                    lineNumber = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dro.setSubfileLine(lineNumber);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 197 accepts zero to three parameters; zero passes null, not the
                        // empty array that index 96 produces.
                        case 197:
                        {
                            String[] attributes = null;
                            if(parameterCount > -1 && parameterCount < 4)
                            {
                                if(parameterCount > 0)
                                {
                                    attributes = new String[parameterCount];
                                    parameters.copyInto(attributes);
                                }
                                dro.setSubfileMultipleChoiceSelectionList(attributes);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 198 takes exactly one mode token.
                        case 198:
                        {
                            if(parameterCount == 1)
                            {
                                dro.setSubfileGetMode((String)parameters.elementAt(0));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 199: one parameter is the message text with indicator -1; with
                        // two, the text comes first and the indicator second, so ("TXT", "12")
                        // registers 12 and passes (12, "TXT").
                        case 199:
                        {
                            if(parameterCount == 1)
                            {
                                dro.setSubfileMessage(conditionings, -1, (String)parameters.elementAt(0));
                            }
                            else
                            if(parameterCount == 2)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(1));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(ind > 0 && ind < 100)
                                {
                                    dro.addResponseIndicator(ind);
                                }
                                dro.setSubfileMessage(conditionings, ind, (String)parameters.elementAt(0));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 200 always passes the first two parameters in order. With three, a
                        // third starting with '&' is passed as text with indicator -1, otherwise
                        // it is parsed as the indicator; with four, the third is the indicator and
                        // the fourth the text. (A, B, "&V") gives (-1, A, B, "&V") and (A, B,
                        // "07") gives (7, A, B, null).
                        case 200:
                        {
                            int ampersandFlag = -1;
                            if(parameterCount == 2)
                            {
                                dro.setSubfileMessageID(
                                    conditionings, -1, (String)parameters.elementAt(0),
                                    (String)parameters.elementAt(1), null);
                            }
                            else
                            if(parameterCount == 3)
                            {
                                String what = (String)parameters.elementAt(2);
                                ampersandFlag = 1;
                                if(what != null)
                                {
                                    if(what.length() > 0)
                                    {
                                        if(what.charAt(0) == '&')
                                        {
                                            ampersandFlag = 0;
                                        }
                                    }
                                }
                                if(ampersandFlag == 0)
                                {
                                    dro.setSubfileMessageID(
                                        conditionings, -1,
                                        (String)parameters.elementAt(0),
                                        (String)parameters.elementAt(1),
                                        what);
                                }
                                else
                                {
                                    int indicator = -1;
                                    try
                                    {
                                        indicator = Integer.parseInt(what);
                                    }
                                    catch(Exception e)
                                    {
                                        ;
                                    }
                                    if(indicator > 0 && indicator < 100)
                                    {
                                        dro.addResponseIndicator(indicator);
                                    }
                                    dro.setSubfileMessageID(
                                        conditionings, indicator,
                                        (String)parameters.elementAt(0),
                                        (String)parameters.elementAt(1),
                                        null);
                                }
                            }
                            else
                            if(parameterCount == 4)
                            {
                                int indicator = -1;
                                try
                                {
                                    indicator = Integer.parseInt((String)parameters.elementAt(2));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(indicator > 0 && indicator < 100)
                                {
                                    dro.addResponseIndicator(indicator);
                                }
                                dro.setSubfileMessageID(
                                    conditionings, indicator,
                                    (String)parameters.elementAt(0),
                                    (String)parameters.elementAt(1),
                                    (String)parameters.elementAt(3));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 202 parses one number with -1 as the fallback.
                        case 202:
                        {
                            if(parameterCount == 1)
                            {
                                int lineNumber = -1;
                                try
                                {
                                    lineNumber = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dro.setSubfileMessageRecord(lineNumber);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 203 is a conditioned flag taking no parameters.
                        case 203:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setSubfileNextChanged(conditionings, true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 204 parses one number with -1 as the fallback.
                        case 204:
                        {
                            if(parameterCount == 1)
                            {
                                int lineNumber = -1;
                                try
                                {
                                    lineNumber = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dro.setSubfilePage(lineNumber);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Indexes 207 and 209 are unconditional flags taking no parameters.
                        case 207:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setSubfileRecordsNotActive(true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        case 209:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setSubfileReturnSelectedChoices(true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 211: a token starting with '&' is passed as text with -1,
                        // otherwise it is parsed, so "50" gives (50, null); nothing is registered.
                        case 211:
                        {
                            if(parameterCount == 1)
                            {
                                boolean foundInd = false;
                                String size = (String)parameters.elementAt(0);
                                if(size != null)
                                {
                                    if(size.length() > 0)
                                    {
                                        if(size.charAt(0) == '&')
                                        {
                                            foundInd = true;
                                        }
                                    }
                                }
                                if(foundInd == true)
                                {
                                    dro.setSubfileSize(-1, size);
                                }
                                else
                                {
                                    int indicator = -1;
                                    try
                                    {
                                        indicator = Integer.parseInt((String)parameters.elementAt(0));
                                    }
                                    catch(Exception e)
                                    {
                                        ;
                                    }
                                    dro.setSubfileSize(indicator, null);
                                }
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 212 follows the same zero-to-three rule as 197, zero passing null.
                        case 212:
                        {
                            String[] attributes = null;
                            if(parameterCount > -1 && parameterCount < 4)
                            {
                                if(parameterCount > 0)
                                {
                                    attributes = new String[parameterCount];
                                    parameters.copyInto(attributes);
                                }
                                dro.setSubfileSingleChoiceSelectionList(attributes);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 213: a token starting with '*' gives -2, otherwise it is parsed
                        // with -1 for a bad token, so "*X" gives -2 and "4" gives 4; -2 and -1
                        // therefore stay distinct.
                        case 213:
                        {
                            if(parameterCount == 1)
                            {
                                boolean lastLine = false;
                                String start = (String)parameters.elementAt(0);
                                if(start != null)
                                {
                                    if(start.length() > 0)
                                    {
                                        if(start.charAt(0) == '*')
                                        {
                                            lastLine = true;
                                        }
                                    }
                                }
                                if(lastLine == true)
                                {
                                    dro.setStartingLineNumber(-2);
                                }
                                else
                                {
                                    int startNum = -1;
                                    try
                                    {
                                        startNum = Integer.parseInt((String)parameters.elementAt(0));
                                    }
                                    catch(Exception e)
                                    {
                                        ;
                                    }
                                    dro.setStartingLineNumber(startNum);
                                }
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 216 takes exactly one text token.
                        case 216:
                        {
                            if(parameterCount == 1)
                            {
                                dro.setTextDescription((String)parameters.elementAt(0));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 220 accepts zero to two parameters, and zero becomes the single
                        // token {"*ERASE"}.
                        case 220:
                        {
                            String[] contrib = null;
                            if(parameterCount > -1 && parameterCount < 3)
                            {
                                if(parameterCount > 0)
                                {
                                    contrib = new String[parameterCount];
                                    parameters.copyInto(contrib);
                                }
                                if(parameterCount == 0)
                                {
                                    contrib = new String[]{ "*ERASE" };
                                }
                                dro.setUnlockAfterInput(contrib);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 222 is unconditional and 224 below conditioned; both refuse
                        // parameters.
                        case 222:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setUserDefinedRecord(true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        case 224:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setUserRestoreDisplay(conditionings, true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 225 is an unconditional flag taking no parameters.
                        case 225:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setValidateNumeric(true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 227 registers an in-range indicator but, as at file level, passes
                        // no conditionings.
                        case 227:
                        {
                            if(parameterCount == 1)
                            {
                                int indicator = -1;
                                try
                                {
                                    indicator = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(indicator > 0 && indicator < 100)
                                {
                                    dro.addResponseIndicator(indicator);
                                }
                                dro.setNotifyOnValidCommandKey(indicator, null);
                            }
                            else
                            if(parameterCount == 2)
                            {
                                int indicator = -1;
                                try
                                {
                                    indicator = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(indicator > 0 && indicator < 100)
                                {
                                    dro.addResponseIndicator(indicator);
                                }
                                dro.setNotifyOnValidCommandKey(indicator, (String)parameters.elementAt(1));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 228 copies one to three parameters.
                        case 228:
                        {
                            if(parameterCount > 0 && parameterCount < 4)
                            {
                                String[] attributes = new String[parameterCount];
                                parameters.copyInto(attributes);
                                dro.setWindowBorderAttributes(conditionings, attributes);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 229 accepts zero to five parameters; zero passes null.
                        case 229:
                        {
                            if(parameterCount > -1 && parameterCount < 6)
                            {
                                String[] attributes = null;
                                if(parameterCount > 0)
                                {
                                    attributes = new String[parameterCount];
                                    parameters.copyInto(attributes);
                                }
                                dro.setWindowTitle(conditionings, attributes);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 230 applies the same zero-to-five rule without conditionings.
                        case 230:
                        {
                            if(parameterCount > -1 && parameterCount < 6)
                            {
                                String[] attributes = null;
                                if(parameterCount > 0)
                                {
                                    attributes = new String[parameterCount];
                                    parameters.copyInto(attributes);
                                }
                                dro.setWindow(attributes);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 231 is an unconditional flag taking no parameters.
                        case 231:
                        {
                            if(parameterCount == 0)
                            {
                                dro.setWordWrap(true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        default:
                        break;
                    }
                }
                else
                if(displayObject instanceof DisplayFieldObject)
                {
                    // Field-level cases also register indicators in the range 1 to 99, and several
                    // pick among fixed token forms.
                    DisplayFieldObject dfo = (DisplayFieldObject)displayObject;
                    switch(kwIndex)
                    {
                        // Index 1 takes exactly one alias token.
                        case 1:
                        {
                            if(parameterCount == 1)
                            {
                                dfo.setAlias((String)parameters.elementAt(0));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 9 uses the same token-to-code table as the other two branches.
                        case 9:
                        {
                            if(parameterCount == 1)
                            {
                                String p1 = (String)parameters.elementAt(0);
                                if("RA".equalsIgnoreCase(p1) == true)
                                {
                                    dfo.setCheckValidation(conditionings, new String[]{ "ER" });
                                }
                                else
                                if("RAB".equalsIgnoreCase(p1) == true)
                                {
                                    dfo.setCheckValidation(conditionings, new String[]{ "RB" });
                                }
                                else
                                if("RAZ".equalsIgnoreCase(p1) == true)
                                {
                                    dfo.setCheckValidation(conditionings, new String[]{ "RZ" });
                                }
                                else
                                {
                                    return false;
                                }
                            }
                            else
                            if(parameterCount == 2)
                            {
                                String p1 = (String)parameters.elementAt(0);
                                if("RA".equalsIgnoreCase(p1) == true)
                                {
                                    p1 = (String)parameters.elementAt(1);
                                    if("RAB".equalsIgnoreCase(p1) == true)
                                    {
                                        dfo.setCheckValidation(conditionings, new String[]{ "RA", "RB" });
                                    }
                                    else
                                    if("RAZ".equalsIgnoreCase(p1) == true)
                                    {
                                        dfo.setCheckValidation(conditionings, new String[]{ "RA", "RZ" });
                                    }
                                    else
                                    {
                                        return false;
                                    }
                                }
                                else
                                {
                                    return false;
                                }
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 10 takes an indicator and optional text, registering the indicator
                        // when in range.
                        case 10:
                        {
                            if(parameterCount == 1)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(ind > 0 && ind < 100)
                                {
                                    dfo.addResponseIndicator(ind);
                                }
                                dfo.setBlanks(ind, null);
                            }
                            else
                            if(parameterCount == 2)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(ind > 0 && ind < 100)
                                {
                                    dfo.addResponseIndicator(ind);
                                }
                                dfo.setBlanks(ind, (String)parameters.elementAt(1));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 12 is an unconditional flag taking no parameters.
                        case 12:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setBlankFold(true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 62 takes an indicator and optional text, with no zero-parameter
                        // form.
                        case 62:
                        {
                            if(parameterCount == 1)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(ind > 0 && ind < 100)
                                {
                                    dfo.addResponseIndicator(ind);
                                }
                                dfo.setChange(ind, null);
                            }
                            else
                            if(parameterCount == 2)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(ind > 0 && ind < 100)
                                {
                                    dfo.addResponseIndicator(ind);
                                }
                                dfo.setChange(ind, (String)parameters.elementAt(1));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 63 needs an indicator and text; the indicator is passed on but not
                        // registered.
                        case 63:
                        {
                            if(parameterCount == 2)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dfo.setChoiceAcceleratorText(ind, (String)parameters.elementAt(1));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 64 copies one or two parameters.
                        case 64:
                        {
                            if(parameterCount > 0 && parameterCount < 3)
                            {
                                String[] attributes = new String[parameterCount];
                                parameters.copyInto(attributes);
                                dfo.setChoiceAttributesWhenAvailable(conditionings, attributes);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 65 accepts two or four parameters; three fails, and the indicator
                        // is not registered.
                        case 65:
                        {
                            if(parameterCount == 2)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dfo.setChoiceControl(ind, (String)parameters.elementAt(1), null, null);
                            }
                            else
                            if(parameterCount == 4)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dfo.setChoiceControl(ind, (String)parameters.elementAt(1),
                                    (String)parameters.elementAt(2),
                                    (String)parameters.elementAt(3));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 66 copies one or two parameters.
                        case 66:
                        {
                            if(parameterCount > 0 && parameterCount < 3)
                            {
                                String[] attributes = new String[parameterCount];
                                parameters.copyInto(attributes);
                                dfo.setChoiceAttributesWhenSelected(conditionings, attributes);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 67 copies one or two parameters.
                        case 67:
                        {
                            if(parameterCount > 0 && parameterCount < 3)
                            {
                                String[] attributes = new String[parameterCount];
                                parameters.copyInto(attributes);
                                dfo.setChoiceAttributesWhenUnavailable(conditionings, attributes);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 68 copies all parameters as check codes.
                        case 68:
                        {
                            if(parameterCount > 0)
                            {
                                String[] needkeys = new String[parameterCount];
                                parameters.copyInto(needkeys);
                                dfo.setCheckValidation(conditionings, needkeys);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 69 never fails, zero giving an empty array.
                        case 69:
                        {
                            String[] attributes = null;
                            if(parameterCount >= 0)
                            {
                                attributes = new String[parameterCount];
                                if(parameterCount > 0)
                                {
                                    parameters.copyInto(attributes);
                                }
                            }
                            dfo.setChangeInputDefaults(attributes);
                        }
                        break;
                        // Index 70 takes two or three tokens, the third defaulting to null.
                        case 70:
                        {
                            if(parameterCount == 2)
                            {
                                dfo.setCheckMessageID((String)parameters.elementAt(0), (String)parameters.elementAt(1), null);
                            }
                            else
                            if(parameterCount == 3)
                            {
                                dfo.setCheckMessageID((String)parameters.elementAt(0), (String)parameters.elementAt(1),
                                    (String)parameters.elementAt(2));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 71: the third parameter only turns the flag on when it equals
                        // "*SPACEB" ignoring case; any other third token is dropped.
                        case 71:
                        {
                            if(parameterCount == 2)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dfo.setSelectionFieldChoice(conditionings, ind, (String)parameters.elementAt(1), false);
                            }
                            else
                            if(parameterCount == 3)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                String check = (String)parameters.elementAt(2);
                                boolean spaceBefore = false;
                                if("*SPACEB".equalsIgnoreCase(check) == true)
                                {
                                    spaceBefore = true;
                                }
                                dfo.setSelectionFieldChoice(conditionings, ind, (String)parameters.elementAt(1), spaceBefore);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 72 is an unconditional flag taking no parameters.
                        case 72:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setTranslateOnMismatchedCharacterID(true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Indexes 75 and 78 share setCompare and both need exactly two tokens.
                        case 75:
                        case 78:
                        {
                            if(parameterCount == 2)
                            {
                                dfo.setCompare((String)parameters.elementAt(0), (String)parameters.elementAt(1));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 76 parses one number, -1 when not numeric, without registering it.
                        case 76:
                        {
                            if(parameterCount == 1)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dfo.setContinuedEntryField(ind);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 77 takes exactly one color token.
                        case 77:
                        {
                            if(parameterCount == 1)
                            {
                                dfo.setFieldColor(conditionings, (String)parameters.elementAt(0));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 81 turns tokens into (useDateValue, fourDigitYear): none or "*Y"
                        // gives (true, false), "*YY" (true, true), "*SYS" (false, false), anything
                        // else (true, false). With two tokens each is tested on its own, so
                        // ("*SYS", "*YY") gives (false, true).
                        case 81:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setDate(true, false);
                            }
                            else
                            if(parameterCount == 1)
                            {
                                String p1 = (String)parameters.elementAt(0);
                                if("*Y".equalsIgnoreCase(p1) == true)
                                {
                                    dfo.setDate(true, false);
                                }
                                else
                                if("*YY".equalsIgnoreCase(p1) == true)
                                {
                                    dfo.setDate(true, true);
                                }
                                else
                                if("*SYS".equalsIgnoreCase(p1) == true)
                                {
                                    dfo.setDate(false, false);
                                }
                                else
                                {
                                    dfo.setDate(true, false);
                                }
                            }
                            else
                            if(parameterCount == 2)
                            {
                                String p1 = (String)parameters.elementAt(0);
                                String p2 = (String)parameters.elementAt(1);

                                boolean useDateValue = true;
                                if("*SYS".equalsIgnoreCase(p1) == true)
                                {
                                    useDateValue = false;
                                }
                                boolean fourDigitYear = false;
                                if("*YY".equalsIgnoreCase(p2) == true)
                                {
                                    fourDigitYear = true;
                                }
                                dfo.setDate(useDateValue, fourDigitYear);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Indexes 82 to 85 each take exactly one token; only 85 passes
                        // conditionings.
                        case 82:
                        {
                            if(parameterCount == 1)
                            {
                                dfo.setDateFormat((String)parameters.elementAt(0));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        case 83:
                        {
                            if(parameterCount == 1)
                            {
                                dfo.setDateSeparator((String)parameters.elementAt(0));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        case 84:
                        {
                            if(parameterCount == 1)
                            {
                                dfo.setDefault((String)parameters.elementAt(0));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        case 85:
                        {
                            if(parameterCount == 1)
                            {
                                dfo.setInitialDefaultValue(conditionings, (String)parameters.elementAt(0));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Indexes 86 and 87 are unconditional flags taking no parameters.
                        case 86:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setDeleteReferenceCheckKeywords(true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        case 87:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setDeleteReferenceEditKeywords(true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 88 copies all parameters; at least one is required.
                        case 88:
                        {
                            if(parameterCount > 0)
                            {
                                String[] attributes = new String[parameterCount];
                                parameters.copyInto(attributes);
                                dfo.setDisplayAttributes(conditionings, attributes);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 92 follows the indicator-plus-text pattern, registering an
                        // in-range indicator.
                        case 92:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setActivateDupKey(conditionings, -1, null);
                            }
                            else
                            if(parameterCount == 1)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(ind > 0 && ind < 100)
                                {
                                    dfo.addResponseIndicator(ind);
                                }
                                dfo.setActivateDupKey(conditionings, ind, null);
                            }
                            else
                            if(parameterCount == 2)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(ind > 0 && ind < 100)
                                {
                                    dfo.addResponseIndicator(ind);
                                }
                                dfo.setActivateDupKey(conditionings, ind, (String)parameters.elementAt(1));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 93 takes one or two tokens, the second defaulting to null.
                        case 93:
                        {
                            if(parameterCount == 1)
                            {
                                dfo.setEditCode((String)parameters.elementAt(0), null);
                            }
                            else
                            if(parameterCount == 2)
                            {
                                dfo.setEditCode((String)parameters.elementAt(0), (String)parameters.elementAt(1));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Indexes 94 and 95 each take exactly one token.
                        case 94:
                        {
                            if(parameterCount == 1)
                            {
                                dfo.setEditMask((String)parameters.elementAt(0));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        case 95:
                        {
                            if(parameterCount == 1)
                            {
                                dfo.setEditWord((String)parameters.elementAt(0));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 96 accepts zero to three parameters, zero giving an empty array.
                        case 96:
                        {
                            if(parameterCount > -1 && parameterCount < 4)
                            {
                                String[] attributes = new String[parameterCount];
                                if(parameterCount > 0)
                                {
                                    parameters.copyInto(attributes);
                                }
                                dfo.setEntryFieldAttributes(conditionings, attributes);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 99 mirrors 199: the text comes first and an optional indicator
                        // second.
                        case 99:
                        {
                            if(parameterCount == 1)
                            {
                                dfo.setErrorMessage(conditionings, -1, (String)parameters.elementAt(0));
                            }
                            else
                            if(parameterCount == 2)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(1));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(ind > 0 && ind < 100)
                                {
                                    dfo.addResponseIndicator(ind);
                                }
                                dfo.setErrorMessage(conditionings, ind, (String)parameters.elementAt(0));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 100 mirrors 200, with '&' in the third slot choosing text over an
                        // indicator.
                        case 100:
                        {
                            int ampersandFlag = -1;
                            if(parameterCount == 2)
                            {
                                dfo.setErrorMessageID(
                                    conditionings, -1, (String)parameters.elementAt(0),
                                    (String)parameters.elementAt(1), null);
                            }
                            else
                            if(parameterCount == 3)
                            {
                                String what = (String)parameters.elementAt(2);
                                ampersandFlag = 1;
                                if(what != null)
                                {
                                    if(what.length() > 0)
                                    {
                                        if(what.charAt(0) == '&')
                                        {
                                            ampersandFlag = 0;
                                        }
                                    }
                                }
                                if(ampersandFlag == 0)
                                {
                                    dfo.setErrorMessageID(
                                        conditionings, -1,
                                        (String)parameters.elementAt(0),
                                        (String)parameters.elementAt(1),
                                        what);
                                }
                                else
                                {
                                    int indicator = -1;
                                    try
                                    {
                                        indicator = Integer.parseInt(what);
                                    }
                                    catch(Exception e)
                                    {
                                        ;
                                    }
                                    if(indicator > 0 && indicator < 100)
                                    {
                                        dfo.addResponseIndicator(indicator);
                                    }
                                    dfo.setErrorMessageID(
                                        conditionings, indicator,
                                        (String)parameters.elementAt(0),
                                        (String)parameters.elementAt(1),
                                        null);
                                }
                            }
                            else
                            if(parameterCount == 4)
                            {
                                int indicator = -1;
                                try
                                {
                                    indicator = Integer.parseInt((String)parameters.elementAt(2));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(indicator > 0 && indicator < 100)
                                {
                                    dfo.addResponseIndicator(indicator);
                                }
                                dfo.setErrorMessageID(
                                    conditionings, indicator,
                                    (String)parameters.elementAt(0),
                                    (String)parameters.elementAt(1),
                                    (String)parameters.elementAt(3));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 102 takes exactly one field token.
                        case 102:
                        {
                            if(parameterCount == 1)
                            {
                                dfo.setCursorProgressionField((String)parameters.elementAt(0));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 103 is an unconditional flag taking no parameters.
                        case 103:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setFloatingPointToFixedDecimal(true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 104: "*SINGLE" in any case gives false; every other token gives
                        // true.
                        case 104:
                        {
                            if(parameterCount == 1)
                            {
                                boolean doublePrecision = true;
                                String p1 = (String)parameters.elementAt(0);
                                if("*SINGLE".equalsIgnoreCase(p1) == true)
                                {
                                    doublePrecision = false;
                                }
                                dfo.setFloatingPointIsDoublePrecision(doublePrecision);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 113 copies all parameters; at least one is required.
                        case 113:
                        {
                            if(parameterCount > 0)
                            {
                                String[] contrib = new String[parameterCount];
                                parameters.copyInto(contrib);
                                dfo.setHelpArea(contrib);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 114 is a conditioned flag and 118 below another.
                        case 114:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setHelpBoundary(conditionings, true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 117 needs exactly three tokens, as at file level.
                        case 117:
                        {
                            if (parameterCount == 3)
                            {
                                dfo.setHelpDocument(conditionings, (String)parameters.elementAt(0),
                                    (String)parameters.elementAt(1), (String)parameters.elementAt(2));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        case 118:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setHelpExcluded(conditionings, true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 120 parses one number with -1 as the fallback.
                        case 120:
                        {
                            if (parameterCount == 1)
                            {
                                int id = -1;
                                try
                                {
                                    id = Integer.parseInt((String) parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dfo.setHelpID(id);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 122 takes one or two tokens, the second defaulting to null.
                        case 122:
                        {
                            if (parameterCount == 1)
                            {
                                dfo.setHelpRecord(conditionings, (String) parameters.elementAt(0), null);
                            }
                            else
                            {
                                if (parameterCount == 2)
                                {
                                    dfo.setHelpRecord(conditionings, (String) parameters.elementAt(0), (String) parameters.elementAt(1));
                                }
                                else
                                {
                                    return false;
                                }
                            }
                        }
                        break;
                        // Index 129 takes exactly one token.
                        case 129:
                        {
                            if (parameterCount == 1)
                            {
                                dfo.setHTML((String) parameters.elementAt(0));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 131 registers the indicator when in range before attaching its
                        // text.
                        case 131:
                        {
                            if(parameterCount == 2)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                if(ind > 0 && ind < 100)
                                {
                                    dfo.addResponseIndicator(ind);
                                }
                                dfo.setDescriptiveTextForIndicator(ind, (String)parameters.elementAt(1));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 139 passes null conditionings with "LC".
                        case 139:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setCheckValidation(null, new String[]{ "LC" });
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 140 copies all parameters; at least one is required.
                        case 140:
                        {
                            if(parameterCount > 0)
                            {
                                String[] contrib = new String[parameterCount];
                                parameters.copyInto(contrib);
                                dfo.setMapValues(contrib);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 142 never fails: zero passes null and any other count an array.
                        case 142:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setMultipleChoiceField(null);
                            }
                            else
                            {
                                String[] contribs = new String[parameterCount];
                                parameters.copyInto(contribs);
                                dfo.setMultipleChoiceField(contribs);
                            }
                        }
                        break;
                        // Index 144 takes three or four parameters, the fourth defaulting to null;
                        // the indicator is not registered.
                        case 144:
                        {
                            if(parameterCount == 3)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dfo.setMenuBarChoice(conditionings, ind, (String)parameters.elementAt(1),
                                    (String)parameters.elementAt(2), null);
                            }
                            else
                            if(parameterCount == 4)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dfo.setMenuBarChoice(conditionings, ind, (String)parameters.elementAt(1),
                                    (String)parameters.elementAt(2), (String)parameters.elementAt(3));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 146 copies all parameters; at least one is required.
                        case 146:
                        {
                            if(parameterCount > 0)
                            {
                                String[] contrib = new String[parameterCount];
                                parameters.copyInto(contrib);
                                dfo.setMenuBarSeparator(conditionings, contrib);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 151 needs exactly three parameters, the first parsed as an
                        // indicator that is not registered.
                        case 151:
                        {
                            if(parameterCount == 3)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dfo.setMessageConstant(conditionings, ind, (String)parameters.elementAt(1),
                                    (String)parameters.elementAt(2));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 152: with one parameter all three strings are null and the token
                        // itself is not passed; with two, null comes first and then both tokens;
                        // with three, all go in order.
                        case 152:
                        {
                            if(parameterCount == 1)
                            {
                                dfo.setMessageID(conditionings, null, null, null);
                            }
                            else
                            if(parameterCount == 2)
                            {
                                dfo.setMessageID(
                                    conditionings, null,
                                    (String)parameters.elementAt(0),
                                    (String)parameters.elementAt(1));
                            }
                            else
                            if(parameterCount == 3)
                            {
                                dfo.setMessageID(
                                    conditionings,
                                    (String)parameters.elementAt(0),
                                    (String)parameters.elementAt(1),
                                    (String)parameters.elementAt(2));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 154 is an unconditional flag taking no parameters.
                        case 154:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setNoCCSID(true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Indexes 157 and 158 are conditioned flags taking no parameters.
                        case 157:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setOverrideAttribute(conditionings, true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        case 158:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setOverrideData(conditionings, true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 164: two parameters give (ind, text, null, false); with three,
                        // "*SPACEB" gives null and true, any other third token is passed as text
                        // with false; with four, the third is text with true and the fourth is not
                        // passed.
                        case 164:
                        {
                            if (parameterCount == 2)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dfo.setPushButtonFieldChoice(conditionings, ind, (String)parameters.elementAt(1), null, false);
                            }
                            else
                            if (parameterCount == 3)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                String check = (String)parameters.elementAt(2);
                                if ("*SPACEB".equalsIgnoreCase(check) == true)
                                {
                                    dfo.setPushButtonFieldChoice(conditionings, ind, (String)parameters.elementAt(1), null, true);
                                }
                                else
                                {
                                    dfo.setPushButtonFieldChoice(conditionings, ind, (String)parameters.elementAt(1), check, false);
                                }
                            }
                            else
                            if(parameterCount == 4)
                            {
                                int ind = -1;
                                try
                                {
                                    ind = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dfo.setPushButtonFieldChoice(conditionings, ind, (String)parameters.elementAt(1), (String)parameters.elementAt(2), true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 165 never fails: zero passes null and any other count an array.
                        case 165:
                        {
                            if (parameterCount == 0)
                            {
                                dfo.setPushButtonField(null);
                            }
                            else
                            {
                                String[] contribs = new String[parameterCount];
                                parameters.copyInto(contribs);
                                dfo.setPushButtonField(contribs);
                            }
                        }
                        break;
                        // Index 168 is a conditioned flag taking no parameters.
                        case 168:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setPutRetain(conditionings, true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 169 needs exactly two tokens, passed in order.
                        case 169:
                        {
                            if(parameterCount == 2)
                            {
                                dfo.setRange((String)parameters.elementAt(0), (String)parameters.elementAt(1));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 183 accepts zero to two tokens, missing ones passed as null.
                        case 183:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setSubfileChoiceControl(null, null);
                            }
                            else
                            if(parameterCount == 1)
                            {
                                dfo.setSubfileChoiceControl((String)parameters.elementAt(0), null);
                            }
                            else
                            if(parameterCount == 2)
                            {
                                dfo.setSubfileChoiceControl((String)parameters.elementAt(0), (String)parameters.elementAt(1));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Indexes 185 and 201 are unconditional flags taking no parameters.
                        case 185:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setSubfileCursorProgression(true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        case 201:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setSubfileMessageKey(true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 205 uses 10 with no parameter and -1 for a non-numeric one.
                        case 205:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setSubfileProgramMessageQueue(10);
                            }
                            else
                            if(parameterCount == 1)
                            {
                                int lineNumber = -1;
                                try
                                {
                                    lineNumber = Integer.parseInt((String)parameters.elementAt(0));
                                }
                                catch(Exception e)
                                {
                                    ;
                                }
                                dfo.setSubfileProgramMessageQueue(lineNumber);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 206: no parameter gives (false, false); "*TOP" gives (false,
                        // true); any other single token (true, false); two tokens (true, true)
                        // whatever they hold.
                        case 206:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setSubfileRecordNumber(false, false);
                            }
                            else
                            if(parameterCount == 1)
                            {
                                String p1 = (String)parameters.elementAt(0);
                                if("*TOP".equalsIgnoreCase(p1) == true)
                                {
                                    dfo.setSubfileRecordNumber(false, true);
                                }
                                else
                                {
                                    dfo.setSubfileRecordNumber(true, false);
                                }
                            }
                            else
                            if(parameterCount == 2)
                            {
                                dfo.setSubfileRecordNumber(true, true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Indexes 208 and 210 are unconditional flags taking no parameters.
                        case 208:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setSubfileRollValue(true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        case 210:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setSubfileScroll(true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 214 never fails: zero passes null and any other count an array.
                        case 214:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setSingleChoiceSelectionField(null);
                            }
                            else
                            {
                                String[] attributes = new String[parameterCount];
                                parameters.copyInto(attributes);
                                dfo.setSingleChoiceSelectionField(attributes);
                            }
                        }
                        break;
                        // Index 215 is an unconditional flag taking no parameters.
                        case 215:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setSystemName(true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 216 takes exactly one text token.
                        case 216:
                        {
                            if(parameterCount == 1)
                            {
                                dfo.setTextDescription((String)parameters.elementAt(0));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 217 is an unconditional flag; 218 and 219 below each take one
                        // token.
                        case 217:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setTime(true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        case 218:
                        {
                            if(parameterCount == 1)
                            {
                                dfo.setTimeFormat((String)parameters.elementAt(0));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        case 219:
                        {
                            if(parameterCount == 1)
                            {
                                dfo.setTimeSeparator((String)parameters.elementAt(0));
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Indexes 221 and 225 are unconditional flags taking no parameters.
                        case 221:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setUser(true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        case 225:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setValidateNumeric(true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        // Index 226 copies all values; at least one is required.
                        case 226:
                        {
                            if(parameterCount > 0)
                            {
                                String[] values = new String[parameterCount];
                                parameters.copyInto(values);
                                dfo.setValues(values);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        case 231:
                        {
                            if(parameterCount == 0)
                            {
                                dfo.setWordWrap(true);
                            }
                            else
                            {
                                return false;
                            }
                        }
                        break;
                        default:
                        break;
                    }
                }
            }
        }
        // Reached only when every statement was either handled with an accepted count or ignored.
        return true;
    }

    /**
     * Keeps up to size built record objects keyed by the name they were requested under. Each
     * allocation raises the object's priority and reference count, and deallocate lowers only the
     * count. When full, the lowest-priority object with no references is freed to make room. As an
     * inner class it builds missing records with the enclosing DDSFile's getDisplayRecordObject,
     * so it moves that file's shared pointer.
     */
    class RecordCache
    {
        private int size;
        /**
         * Hashtable rejects null keys, so allocate must get a resolved name; the outer methods
         * replace a null name before calling it.
         */
        Hashtable<String, DisplayRecordObject> cache;

        RecordCache(int size)
        {
            cache = new Hashtable<String, DisplayRecordObject>(size);
            this.size = size;
        }

        final int getCacheSize()
        {
            return size;
        }

        /**
         * Frees every cached object regardless of its reference count, then empties the table, so
         * objects still held by callers are freed under them.
         */
        final void flush()
        {
            DisplayRecordObject dro = null;
            Enumeration<DisplayRecordObject> enumObjects = cache.elements();
            while (enumObjects.hasMoreElements())
            {
                dro = enumObjects.nextElement();
                if (dro != null)
                {
                    dro.free();
                }
            }
            cache.clear();
        }

        /**
         * Scans all entries for the one with no references and the lowest priority; ties go to
         * whichever Hashtable enumerates first, and an object at priority 500000 or above is never
         * chosen. Returns false when every entry is referenced, leaving the cache unchanged. The
         * entry is removed by the object's own getName, so this depends on that name matching the
         * key it was stored under.
         */
        private final boolean flushLowestPriorityNonReferencedRecords()
        {
            int mostFreePriority = 500000;
            DisplayRecordObject mostFreeObject = null;
            Enumeration<DisplayRecordObject> enumObjects = cache.elements();
            DisplayRecordObject dro = null;
            while (enumObjects.hasMoreElements())
            {
                dro = enumObjects.nextElement();
                if (dro.getReferenceCount() == 0)
                {
                    int priority = dro.getPriority();
                    if (priority < mostFreePriority)
                    {
                        mostFreePriority = priority;
                        mostFreeObject = dro;
                    }
                }
            }
            if (mostFreeObject != null)
            {
                String name = mostFreeObject.getName();
                mostFreeObject.free();
                cache.remove(name);
                return true;
            }
            return false;
        }

        /**
         * On a miss a new object is built; when the cache is full and nothing can be evicted, the
         * new object is returned uncached, so a later deallocate frees it instead of keeping it.
         * Hits and misses alike raise priority and reference count. With 12 cached objects all in
         * use, a thirteenth name yields an object that lives outside the cache.
         */
        final DisplayRecordObject allocate(String name)
        {
            boolean existedInCache = false;
            DisplayRecordObject existingObject = cache.get(name);
            if (existingObject == null)
            {
                existingObject = getDisplayRecordObject(name);
                if (existingObject == null)
                {
                    return null;
                }
            }
            else
            {
                existedInCache = true;
            }

            if(existedInCache == false)
            {
                int cacheSize = getCacheSize();
                // A size of zero or less disables storing entirely, so every object is built fresh
                // and freed on deallocate.
                if (cacheSize > 0)
                {
                    int objectsInCache = cache.size();
                    if (cacheSize == objectsInCache)
                    {
                        if(flushLowestPriorityNonReferencedRecords() == true)
                        {
                            cache.put(name, existingObject);
                        }
                    }
                    else
                    {
                        cache.put(name, existingObject);
                    }
                }
            }
            existingObject.increasePriority();
            existingObject.increaseReferenceCount();
            return existingObject;
        }

        /**
         * Only the exact cached instance is released by count: its reference count drops by one,
         * floored at zero, and it stays cached for reuse or later eviction. Anything else,
         * including uncached objects and those with no name, is freed immediately and false is
         * returned.
         */
        final boolean deallocate(DisplayRecordObject dro)
        {
            if (dro == null)
            {
                return false;
            }
            int cacheSize = getCacheSize();
            String name = dro.getName();
            if (name != null && cacheSize > 0)
            {
                DisplayRecordObject existingObject = cache.get(name);
                if(existingObject == dro)
                {
                    int refCount = existingObject.getReferenceCount();
                    --refCount;
                    if(refCount < 0)
                    {
                        refCount = 0;
                    }
                    existingObject.setReferenceCount(refCount);
                    return true;
                }
            }
            dro.free();
            return false;
        }

        public final String toString()
        {
            return "A bunch of cache values";
        }
    }

}
