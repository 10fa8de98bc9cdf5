package com.welbenex.ece.core.presentation.controller.bms.file;

import com.welbenex.ece.core.presentation.api.io.PresentationFile;
import com.welbenex.ece.core.presentation.api.model.FormInfo;
import com.welbenex.ece.core.presentation.api.model.FormSetBundleInfo;
import com.welbenex.ece.core.presentation.api.model.FormSetBundleInfoProducer;
import com.welbenex.ece.core.presentation.api.model.FormSetInfo;
import com.welbenex.ece.core.presentation.api.model.PartitionSetInfo;
import com.welbenex.ece.core.presentation.api.model.PartitionSetInfoProducer;
import com.welbenex.ece.core.presentation.api.model.PropertyElementNode;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A class representing an IBM Basic Mapping Support (BMS) file.
 */
public class BMSFile implements
		PresentationFile
{
    private static final Logger LOGGER = Logger.getLogger(BMSFile.class.getName());
	/**
	 * This is the max size of an assembler label for a map, field, or constant.
	 */
	private final static int NAME_MAX_SIZE1 = 8;
	/**
	 * This is the max size of an assembler label for a comment.
	 */
	private final static int NAME_MAX_SIZE2 = 29;
	/**
	 * Index at which the content of a continuation row starts.
	 */
	private final static int CONTINUE_COLUMN = 15;
	/**
	 * Index of the continuation column (column 72). A non-space character here
	 * means the row continues on the next one; the content ends before it.
	 */
	private final static int LAST_COLUMN = 71;
	/**
	 * The map set entry. Its key is the name of the set.
	 */
	private HashMap<String, BMSMapSet> mapSets;
	/**
	 * The partition set entry. Its key is the name of the set.
	 */
	private HashMap<String, BMSPartitionSet> partitionSets;
	/**
	 * The file being represented.
	 */
	private String filename;
	/**
	 * Whether trace output is written.
	 */
	private boolean isTrace;
	/**
	 * If we're tracing, this is where we send the trace data.
	 */
	private PrintWriter tracePrintWriter;

	/**
	 * This method creates an instance of a BMS file that is not tracing.
	 */
	public BMSFile(String filename) throws IOException
	{
		this(filename, false);
	}

	/**
	 * This constructor takes the given input and creates a BMS file object out
	 * of it.
	 */
	public BMSFile(String filename, boolean trace) throws IOException
	{
		this(filename, trace, null);
	}

	/**
	 * This constructor takes the given input and creates a BMS file object out
	 * of it. If a trace PrintWriter is sent then the tracing goes there.
	 */
	public BMSFile(String filename, boolean trace, PrintWriter tracePrintWriter) throws IOException
	{
		this.filename = filename;
		this.isTrace = trace;
		this.tracePrintWriter = tracePrintWriter;
		// Tracing without a writer given sends its output to standard error.
		if (isTrace && tracePrintWriter == null)
		{
			this.tracePrintWriter = new PrintWriter(System.err);
		}
		// The file is read in full during construction, and the reader is closed in the finally
		// block even if parsing fails. If the content is not accepted, the object is left without
		// sets, and the getters then return null or zero.
		BufferedReader in = getBufferedReader(filename); 
		if (in == null)
		{
			throw new IOException("BMS file '" + filename + "' not found");
		}
		if (isTrace)
			trace("Found file, now getting contents...");
		try
		{
			if (readMapAndPartitionSets(in) == false)
			{
				return;
			}
		} finally
		{
			if (isTrace)
				trace("Done.");
			in.close();
		}
	}

	/**
	 * Writes a trace line and logs the exception.
	 */
	@SuppressWarnings("unused")
	private final void trace(Exception e)
	{
		trace("An exception occurred, e=");
		LOGGER.log(Level.WARNING, e.getMessage(), e);
	}

	/**
	 * Prints the given string to the trace writer.
	 */
	private final void trace(String s)
	{
		tracePrintWriter.println("BMSFile: " + s);
	}
	
	/**
	 * Tries the path as a plain file first, then as a class path resource. If the name does not
	 * contain .bms, it is upper-cased and .bms is appended. Then the resource is looked up with
	 * that name, in lower case, and in upper case. A missing resource returns a null stream, which
	 * makes InputStreamReader throw, and that moves the lookup to the next case. Returns null only
	 * when every lookup fails, or when the name is null.
	 */
	private BufferedReader getBufferedReader(String filename)
	{
		if (isTrace)
			trace("Called getBufferedReader(" + filename + ")");
		if (filename == null)
		{
			return null;
		}
		try
		{
			if (isTrace)
				trace("Searching for filename as regular file...");
			return new BufferedReader(new FileReader(filename));
		}
		catch (Exception e)
		{
			// Nope, normal file lookup did not work
			// Is the filename upper case?
			String s = filename.trim();
			if (s.toLowerCase().indexOf(".bms") < 0)
			{
				s = s.toUpperCase() + ".bms";
				if (isTrace)
					this.trace("filename is now: '" + s + "'");
			}
			try
			{
				if (isTrace)
					this.trace("Searching for filename in possible mixed case...");
				return new BufferedReader(
						new InputStreamReader(
							getClass().getClassLoader()
								.getResourceAsStream(s)
						)
					);
			}
			catch (Exception e2)
			{
				try
				{
					if (isTrace)
						this.trace("Searching for filename in all lowercase...");
					return new BufferedReader(
							new InputStreamReader(
								getClass().getClassLoader()
									.getResourceAsStream(s.toLowerCase())
							)
						);
				}
				catch (Exception e3)
				{
					try
					{
						if (isTrace)
							this.trace("Searching for filename in all uppercase...");
						InputStream in = getClass().getClassLoader()
								.getResourceAsStream(s.toUpperCase());
						return new BufferedReader(new InputStreamReader(in));
					}
					catch (Exception e4)
					{
						if (isTrace)
							this.trace("Could not find file, is it in the classpath?");
						return null;
					}
				}
			}
		}
	}

	/**
	 * This causes the class to read in the entire bms file and extracts out the
	 * macro entries from it. It assumes that it is at position 0 in the bms
	 * file. Returns null if no entries were found.
	 */
	private ArrayList<BMSMacro> getMacroEntries(BufferedReader reader) throws IOException
	{
		ArrayList<BMSMacro> macroEntries = new ArrayList<BMSMacro>();
		String s;
		BMSMacro macro = null;
		long lineNumber = 0;
		int rowNumber = 1;
		String macroText = "";
		String macroAlias = null;
		String prevMacroAlias = null;
		int occurs = 1;
		Map<String, Integer> macroOccurs = new HashMap<String, Integer>();
		List<String> tmpMacros = new ArrayList<String>();
		boolean inQuote = false;
		// First, read in all of the lines
		// This way, checking for line continuance characters will be easier
		while ((s = reader.readLine()) != null)
		{
			tmpMacros.add(s);
		}
		if (isTrace)
			trace("End of file");
		ListIterator<String> ltmp = tmpMacros.listIterator();
		while (ltmp.hasNext())
		{
			s = ltmp.next();
			lineNumber++;
			// Check for tab characters
			int tabAt = s.indexOf('\t');
			if (tabAt >= 0)
			{
				throw new IOException("Encountered tab characters in the bms file '" + this.filename + "' on line " + lineNumber + ", please remove all tab characters from the file.");
			}
			// The input file's format will either be
			// finished or unfinished
			// A line is considered unfinished if the character
			// at column 72 is not a space
			int len = s.length();
			if (isTrace)
				this.trace("line='" + s + "', len=" + len);
			if (len == 0)
			{
				continue;
			}
			// A non-space in column 72 marks a continued row. The content runs up to column 71; on
			// rows after the first it starts at column 16.
			if ((len > LAST_COLUMN) && (s.charAt(LAST_COLUMN) != ' '))
			{
				// If we're in here it means that the line
				// hasn't been finished calculate the
				// substring.
				// if this is the first line then the
				// substring is columns 1 thru 71.
				// if this is not the first line then the
				// substring is columns 16 thru 71.
				String realLine;
				if (rowNumber == 1)
				{
					realLine = s.substring(0, LAST_COLUMN);
				} else
				{
					realLine = s.substring(CONTINUE_COLUMN, LAST_COLUMN);
				}
				if (isTrace)
					this.trace("Line is now = '" + realLine + "', length=" + realLine.length() + ", inQuote? " + inQuote);
				boolean inQuoteSave = inQuote;
				// Tracks whether the end of this row is inside a quoted string. A doubled quote is
				// skipped. For example, x''y gives no toggle, while A 'B toggles once. Each quote
				// that is not doubled changes the state, so a row holding a whole literal such as
				// 'ABC' ends outside it.
				int at = realLine.indexOf('\'');
				if (at >= 0)
				{
					int start = -1;
					while (true)
					{
						at++;
						start = at;
						at = realLine.indexOf('\'', start);
						if (at != start)
						{
							// A quote that is not doubled toggles the quoted state
							inQuote = !inQuote;
							if (at < 0)
							{
								break;
							}
							continue;
						}
						at++;
						at = realLine.indexOf('\'', at);
						if (at < 0)
						{
							break;
						}
					}
				}
				// The row is kept untrimmed if the string was open at its start or is still open
				// at its end, because trimming would drop spaces that belong to the quoted text.
				if (inQuoteSave || inQuote)
				{
					// Not finished with the quoted text yet
					macroText += realLine;
					rowNumber++;
					continue;
				}
				// Keep the name portion as is and trim the operands
				if (rowNumber == 1)
				{
					// On the first row, columns 1 to 30 hold the label and the macro name, so they
					// keep their exact spacing. Only the operand text after column 30 is trimmed.
					// This row is always 71 characters here, so substring(30) cannot fail.
					macroText += (realLine.substring(0, 30) + realLine.substring(30).trim() + "\n");
				} else
				{
					macroText += (realLine.trim() + "\n");
				}
				rowNumber++;
				continue;
			}
			// Since the inquote portion is at the start of the line
			// anyway, you can just trim the line up here
			if (len > LAST_COLUMN)
			{
				// A finished row longer than 72 columns is cut so nothing past the continuation
				// column is kept. len is set to 71, so the later length checks ignore column 72.
				s = s.substring(0, LAST_COLUMN + 1);
				len = LAST_COLUMN;
			}
			if (isTrace)
				this.trace("line is either less than or equal to 72 columns or has a space at column 72");
			// Check for comment
			if (s.charAt(0) == '*')
			{
				// The line is a comment; it may name the following macro
				if (isTrace)
					this.trace("Line is a comment line, skipping...");
				// A comment of the form "* NAME NAME" supplies an alias for the macro that
				// follows. Consecutive comments with the same alias are counted in occurs. The
				// count is stored in macroOccurs when a different alias appears. Any other comment
				// clears the alias.
				macroAlias = null;
				String[] tmp = s.split("[ ]{1,}");

				if (tmp.length == 3 && tmp[1].equals(tmp[2])) // looks like "* MAPNAME MAPNAME"
					{
						macroAlias = tmp[1];
					}
				if (macroAlias != null && prevMacroAlias != null)
				{
					if (macroAlias.equals(prevMacroAlias))
					{
						occurs++;
					} else
					{
						macroOccurs.put(prevMacroAlias, occurs);
						occurs = 1;
						prevMacroAlias = macroAlias;
					}
				} else
				{
					prevMacroAlias = macroAlias;
				}
				continue;
			}
			String trim = s.trim();
			if (trim.length() == 0)
				continue;
			if (rowNumber == 1)
			{
				// It's possible that the name and operand
				// tags are on different lines
				// Check for "name operand"
				int spaceAt;
				spaceAt = s.indexOf(' ');
				// A leading space means there is no label in column 1. The name portion is then
				// capped at NAME_MAX_SIZE1 + 1 characters. If the row is longer than
				// NAME_MAX_SIZE2, a wider split at column 29 is also tried. The row is kept only
				// when the operand starts with DFH (either case) or a quoted string is open;
				// otherwise it is dropped and the text buffer is cleared.
				if (spaceAt == 0)
				{
					// The line has no name in column 1
					for (spaceAt = 0; (spaceAt < len) && (s.charAt(spaceAt) == ' '); spaceAt++);
					String namePortion;
					String operandPortion;
					if (spaceAt > NAME_MAX_SIZE1)
					{
						namePortion = s.substring(0, (NAME_MAX_SIZE1 + 1));
						operandPortion = s.substring(NAME_MAX_SIZE1 + 1).trim();
					} else
					{
						namePortion = s.substring(0, spaceAt);
						operandPortion = s.substring(spaceAt).trim();
					}
					String longNamePortion = namePortion;
					String longOperandPortion = operandPortion;
					// See if the line might have a
					// comment field
					if (len > NAME_MAX_SIZE2)
					{
						longNamePortion = s.substring(0, NAME_MAX_SIZE2);
						longOperandPortion = s.substring(NAME_MAX_SIZE2).trim();
					}
					if (inQuote || operandPortion.startsWith("DFH") || operandPortion.startsWith("dfh") || longOperandPortion.startsWith("DFH") || longOperandPortion.startsWith("dfh"))
					{
						trim = longNamePortion + longOperandPortion;
					} else
					{
						// This is an unrecognized
						// line. Just throw it away
						if (isTrace)
							this.trace("Line is unrecognized, skipping...");
						macroText = "";
						continue;
					}
				}
				macroText = trim;
			} else
			{
				// We're on a continuation line so get the content
				// Lines that are continuations should have their
				// contents start in column 16.
				if (len > CONTINUE_COLUMN)
				{
					// Inside a quoted string, the continuation text is kept untrimmed so that
					// spaces in the literal are preserved.
					if (inQuote)
					{
						macroText += s.substring(CONTINUE_COLUMN);
					} else
					{
						macroText += s.substring(CONTINUE_COLUMN).trim();
					}
				} else
				{
					continue;
				}
			}
			if (isTrace)
			{
				this.trace("Complete macro has been read, macro text=");
				this.trace(macroText);
			}
			// The comment alias seen before this statement is passed to the macro. A null result
			// is treated as a parse error of the whole file and reports the current line number.
			macro = BMSMacro.createBMSMacro(macroText, macroAlias);
			if (macro == null)
			{
				if (isTrace)
					this.trace("Could not parse bms macro.  Macro text='" + macroText + "'");
				throw new IOException("Error parsing bms file '" + this.filename + "' line " + lineNumber + " (macro text = '" + macroText + "')");
			}
			if (isTrace)
			{
				this.trace("After parsing:");
				this.trace(macro.toString());
			}
			if (macro.isFinal())
			{
				break;
			}
			macroEntries.add(macro);
			// Reset the macro text buffer and row number
			macro = null;
			macroAlias = null;
			rowNumber = 1;
			macroText = "";
			inQuote = false;
		}
		if (macroEntries.size() == 0)
		{
			return null;
		} else if (macroAlias != null && prevMacroAlias != null)
		{
			if (macroAlias.equals(prevMacroAlias))
			{
				if (macroOccurs.containsKey(prevMacroAlias) == false)
				{
					macroOccurs.put(prevMacroAlias, occurs);
				}
			}
		}
		ListIterator<BMSMacro> it = macroEntries.listIterator();
		BMSMacro aMacro;
		Integer occ;
		while (it.hasNext())
		{
			aMacro = it.next();
			occ = macroOccurs.get(aMacro.getMacroAlias());
			// A macro whose alias occurred exactly once, and which has a name, is renamed to its
			// alias. Macros with repeated aliases keep their own names.
			if (occ != null)
			{
				aMacro.setMacroOccurs(occ);
				if (occ.intValue() == 1 && aMacro.getMacroName() != null)
				{
					aMacro.setMacroName(aMacro.getMacroAlias());
				}
			}
		}
		return macroEntries;
	}

	/**
	 * This causes the class to read in the entire bms file from its start and
	 * extract out all the map and partition sets in it. This method will return
	 * true if it was able to extract all of the sets from the input stream. If
	 * it was not able to get the sets from the stream (because of something to
	 * do with the content) it will return false. It may throw an
	 * IOException if something occurred that was not ordinary (such as trying to
	 * read the stream).
	 */
	private boolean readMapAndPartitionSets(BufferedReader reader) throws IOException
	{
		// Get all of the entries from the bms file
		ArrayList<BMSMacro> macros = getMacroEntries(reader);
		// If the entries did not come out right then end this
		if (macros == null)
		{
			if (isTrace)
				trace("No macro entries were obtained");
			return false;
		}
		// Get the entries as an array so they can be processed by tokens
		BMSMacro macro = null;
		int macroId;
		int numMacros = macros.size();
		BMSMacro[] bmsmacros = new BMSMacro[numMacros];
		macros.toArray(bmsmacros);
		// Check if the current entry is supposed to go into a map
		mapSets = new HashMap<String, BMSMapSet>();
		partitionSets = new HashMap<String, BMSPartitionSet>();
		HashMap<String, BMSMap> currentMapSetMaps = null;
		HashMap<String, BMSPartition> currentPartitionSetPartitions = null;
		ArrayList<BMSField> currentMapFields = null;
		for (int i = 0; i < numMacros; i++)
		{
			macro = bmsmacros[i];
			macroId = macro.getMacroId();
			// A second DFHMSD with an existing name is accepted only if it has TYPE=FINAL, and it
			// is then skipped. Any other repeat throws an error. A TYPE=FINAL whose name was never
			// defined also throws an error.
			if (macroId == 2)
			{
				// map set
				currentMapSetMaps = new HashMap<String, BMSMap>();
				if (mapSets.get(macro.getMacroName()) != null)
				{
					if ("FINAL".equalsIgnoreCase(macro.getOperandValue("TYPE")))
					{
						continue; // we do nothing at the FINAL so we can move on
					} else
					{
						// duplicate map set
						if (isTrace)
							trace("Duplicate map set name: '" + macro.getMacroName() + "'");
						throw new IOException("Error parsing bms file '" + this.filename + "' duplicate map set name '" + macro.getMacroName() + "' defined in file");
					}
				} else if ("FINAL".equalsIgnoreCase(macro.getOperandValue("TYPE")))
				{
					if (isTrace)
						trace("Map set name not defined: '" + macro.getMacroName() + "'");
					throw new IOException("Error parsing bms file '" + this.filename + "' Map set name '" + macro.getMacroName() + "' with TYPE=FINAL is not the same as the first DFHMSD definition");
				}
				// The new set owns currentMapSetMaps, so maps added later in the loop become part
				// of this set.
				mapSets.put(macro.getMacroName(), new BMSMapSet(macro, currentMapSetMaps));
				if (isTrace)
					trace("Added map set: '" + macro.getMacroName() + "'");
			} else if (macroId == 1)
			{
				// map
				if (currentMapSetMaps == null)
				{
					// There is no map set
					return false;
				}
				currentMapFields = new ArrayList<BMSField>();
				// A map with the same name as an earlier map in the set replaces that earlier map.
				currentMapSetMaps.put(macro.getMacroName(), new BMSMap(macro, currentMapFields));
				if (isTrace)
					trace("Added map: '" + macro.getMacroName() + "'");
			} else if (macroId == 0)
			{
				// field
				currentMapFields.add(new BMSField(macro));
			} else if (macroId == 4)
			{
				// partition set
				currentPartitionSetPartitions = new HashMap<String, BMSPartition>();
				partitionSets.put(macro.getMacroName(), new BMSPartitionSet(macro, currentPartitionSetPartitions));
			} else if (macroId == 3)
			{
				// partition
				if (currentPartitionSetPartitions == null)
				{
					return false;
				} else
				{
					currentPartitionSetPartitions.put(macro.getMacroName(), new BMSPartition(macro));
				}
			}
		}
		if (isTrace)
			trace("Macro entries were succesfully obtained");
		return true;
	}

	/**
	 * This method returns the number of map sets that are in this bms file.
	 */
	public int getNumberOfBMSMapSets()
	{
		if (mapSets == null)
		{
			return 0;
		}
		return mapSets.size();
	}

	/**
	 * This method returns the number of partition sets that are in this bms
	 * file.
	 */
	public int getNumberOfBMSPartitionSets()
	{
		if (partitionSets == null)
		{
			return 0;
		}
		return partitionSets.size();
	}

	/**
	 * This method returns the map set whose name is the name parameter. If
	 * there is no such map set, or if no map set with the given name can be
	 * found, then it returns null.
	 */
	public BMSMapSet getBMSMapSet(String name)
	{
		if (mapSets == null)
		{
			return null;
		}
		if (name == null)
		{
			return getBMSMapSet(0);
		}
		// The given name is trimmed and upper-cased before lookup, so it matches only names that
		// are stored in upper case. A null name means the set at index 0.
		return mapSets.get(name.trim().toUpperCase());
	}

	/**
	 * This method returns the partition set whose name is the name parameter.
	 * If there is no such partition set, or if no partition set with the given
	 * name can be found, then it returns null.
	 */
	public BMSPartitionSet getBMSPartitionSet(String name)
	{
		if (partitionSets == null)
		{
			return null;
		}
		if (name == null)
		{
			return getBMSPartitionSet(0);
		}
		return partitionSets.get(name.trim().toUpperCase());
	}

	/**
	 * This method returns the map set of the given index position. If there is
	 * no such map set, or if no map set exists with the given index item, then
	 * it returns null.
	 */
	public BMSMapSet getBMSMapSet(int arrayIndex)
	{
		if (mapSets == null)
		{
			return null;
		}
		if ((arrayIndex < 0) || (arrayIndex >= mapSets.size()))
		{
			return null;
		}
		// The index follows HashMap iteration order, not the order of the sets in the file.
		return (BMSMapSet) mapSets.values().toArray()[arrayIndex];
	}

	/**
	 * This method returns the partitions set of the given index position. If
	 * there is no such array position, or if no partition set exists with the
	 * given index item, then it returns null.
	 */
	public BMSPartitionSet getBMSPartitionSet(int arrayIndex)
	{
		if (partitionSets == null)
		{
			return null;
		}
		if ((arrayIndex < 0) || (arrayIndex >= partitionSets.size()))
		{
			return null;
		}
		// The index follows HashMap iteration order, not the order of the sets in the file.
		return (BMSPartitionSet) partitionSets.values().toArray()[arrayIndex];
	}

	/**
	 * This method returns the map that has a name of "mapName" and is inside of
	 * the map set that has a name of "setName". If there is no such map or set,
	 * or such a map does not exist in such a set, then it returns null.
	 */
	public BMSMap getBMSMap(String setName, String mapName)
	{
		BMSMapSet mapSet = getBMSMapSet(setName);
		if (mapSet == null)
		{
			return null;
		}
		return mapSet.getBMSMap(mapName);
	}

	/**
	 * This method returns the partition that has a name of "partitionName" and
	 * is inside of the partition set that has a name of "setName". If there is
	 * no such partition or set, or such a partition does not exist in such a
	 * set, then it returns null.
	 */
	public BMSPartition getBMSPartition(String setName, String partitionName)
	{
		BMSPartitionSet partitionSet = getBMSPartitionSet(setName);
		if (partitionSet == null)
		{
			return null;
		}
		return partitionSet.getBMSPartition(partitionName);
	}

	/**
	 * This method returns the map that is in the same position as "index" in
	 * the map set named "setName". If there is no such map (for example if the
	 * position exceeds the number of maps in the set) or there is no such set,
	 * or the given array position does not exist in such a set then it returns
	 * null.
	 */
	public BMSMap getBMSMap(String setName, int index)
	{
		BMSMapSet mapSet = getBMSMapSet(setName);
		if (mapSet == null)
		{
			return null;
		}
		return mapSet.getBMSMap(index);
	}

	/**
	 * This method returns the partition that is in the same position as "index"
	 * in the partition set named "setName". If there is no such partition (for
	 * example if the position exceeds the number of partitions in the set) or
	 * there is no such set, or the given array position does not exist in such
	 * a set then it returns null.
	 */
	public BMSPartition getBMSPartition(String setName, int index)
	{
		BMSPartitionSet partitionSet = getBMSPartitionSet(setName);
		if (partitionSet == null)
		{
			return null;
		}
		return partitionSet.getBMSPartition(index);
	}

	/**
	 * This method returns the map named "mapName" in the first map set. If
	 * there is no such map set, or if the first map set does not have such a
	 * map then it returns null.
	 */
	public BMSMap getBMSMap(String mapName)
	{
		BMSMapSet mapSet = getBMSMapSet(null);
		if (mapSet == null)
		{
			return null;
		}
		return mapSet.getBMSMap(mapName);
	}

	/**
	 * This method returns the partition named "partitionName" in the first
	 * partition set. If there is no such partition set, or if the first
	 * partition set does not have such a partition then it returns null.
	 */
	public BMSPartition getBMSPartition(String partitionName)
	{
		BMSPartitionSet partitionSet = getBMSPartitionSet(null);
		if (partitionSet == null)
		{
			return null;
		}
		return partitionSet.getBMSPartition(partitionName);
	}

	/**
	 * This method returns the map that is at the position indicated by "index"
	 * in the first map set. If there is no such map set, or if the first map
	 * set does not have an entry that is located at "index" then it returns
	 * null.
	 */
	public BMSMap getBMSMap(int index)
	{
		BMSMapSet mapSet = getBMSMapSet(null);
		if (mapSet == null)
		{
			return null;
		}
		return mapSet.getBMSMap(index);
	}

	/**
	 * This method returns the partition that is at the position indicated by
	 * "index" in the first partition set. If there is no such partition set, or
	 * if the first partition set does not have an entry that is located at
	 * "index" then it returns null.
	 */
	public BMSPartition getBMSPartition(int index)
	{
		BMSPartitionSet partitionSet = getBMSPartitionSet(null);
		if (partitionSet == null)
		{
			return null;
		}
		return partitionSet.getBMSPartition(index);
	}

	/**
	 * This method returns an iterator of all the map sets defined. If the map
	 * sets were never read, then it returns null.
	 */
	public Iterator<BMSMapSet> getBMSMapSets()
	{
		if (mapSets == null)
		{
			return null;
		}
		return mapSets.values().iterator();
	}

	/**
	 * This method returns an iterator of all the partition sets defined. If
	 * the partition sets were never read, then it returns null.
	 */
	public Iterator<BMSPartitionSet> getBMSPartitionSets()
	{
		if (partitionSets == null)
		{
			return null;
		}
		return partitionSets.values().iterator();
	}

	/**
	 * Reads the form set bundle for this file through the producer, or creates
	 * a new one if it cannot be read.
	 */
	@Override
	public FormSetBundleInfo getFormSetBundleInfo(FormSetBundleInfoProducer producer)
	{
		// A bundle that cannot be read, because of an IOException or a null result, is replaced by
		// a new bundle from the producer.
		FormSetBundleInfo bundle = null;
		try
		{
			bundle = producer.readFormSetBundleInfo(this.filename);
		} catch (IOException io)
		{
			bundle = null;
		}
		if (bundle != null)
			return bundle;
		return producer.createFormSetBundleInfo(this.filename);
	}

	/**
	 * Creates a form set named after the map set and copies each DFHMSD operand into a lower-case
	 * attribute. Returns null if the bundle does not create the set.
	 */
	private FormSetInfo createFormSet(FormSetBundleInfo bundle, BMSMapSet mapset)
	{
		String formSetName = mapset.getName();
		if (isTrace)
			trace("Called createFormSet, formSetName=" + formSetName);
		FormSetInfo formSet = bundle.createFormSetInfo(formSetName);
		if (formSet == null)
		{
			return null;
		}
		PropertyElementNode elem = formSet.getDocumentElement();
		elem.setAttribute("base", mapset.getOperandValue("BASE"));
		elem.setAttribute("color", mapset.getOperandValue("COLOR"));
		elem.setAttribute("ctrl", mapset.getOperandValue("CTRL"));
		elem.setAttribute("cursloc", mapset.getOperandValue("CURSLOC"));
		elem.setAttribute("data", mapset.getOperandValue("DATA"));
		elem.setAttribute("dsatts", mapset.getOperandValue("DSATTS"));
		elem.setAttribute("dsect", mapset.getOperandValue("DSECT"));
		elem.setAttribute("extatt", mapset.getOperandValue("EXTATT"));
		elem.setAttribute("fldsep", mapset.getOperandValue("FLDSEP"));
		elem.setAttribute("fold", mapset.getOperandValue("FOLD"));
		elem.setAttribute("hilight", mapset.getOperandValue("HILIGHT"));
		elem.setAttribute("htab", mapset.getOperandValue("HTAB"));
		elem.setAttribute("lang", mapset.getOperandValue("LANG"));
		elem.setAttribute("ldc", mapset.getOperandValue("LDC"));
		elem.setAttribute("mapatts", mapset.getOperandValue("MAPATTS"));
		elem.setAttribute("mode", mapset.getOperandValue("MODE"));
		elem.setAttribute("obfmt", mapset.getOperandValue("OBFMT"));
		elem.setAttribute("outline", mapset.getOperandValue("OUTLINE"));
		elem.setAttribute("partn", mapset.getOperandValue("PARTN"));
		elem.setAttribute("ps", mapset.getOperandValue("PS"));
		elem.setAttribute("sosi", mapset.getOperandValue("SOSI"));
		elem.setAttribute("storage", mapset.getOperandValue("STORAGE"));
		elem.setAttribute("suffix", mapset.getOperandValue("SUFFIX"));
		elem.setAttribute("term", mapset.getOperandValue("TERM"));
		elem.setAttribute("tioapfx", mapset.getOperandValue("TIOAPFX"));
		elem.setAttribute("transp", mapset.getOperandValue("TRANSP"));
		elem.setAttribute("trigraph", mapset.getOperandValue("TRIGRAPH"));
		elem.setAttribute("type", mapset.getOperandValue("TYPE"));
		elem.setAttribute("validn", mapset.getOperandValue("VALIDN"));
		elem.setAttribute("vtab", mapset.getOperandValue("VTAB"));
		return formSet;
	}

	/**
	 * This method returns the form set in the given bundle whose index is the
	 * position specified by the parameter "index". If there is no such form set
	 * then it returns null.
	 */
	@Override
	public FormSetInfo getFormSetInfo(FormSetBundleInfo bundle, int index)
	{
		// A form set already present in the bundle is returned as is. Only a missing form set is
		// built from the parsed map set.
		FormSetInfo set = bundle.getFormSetInfo(index);
		if (set != null)
			return set;
		BMSMapSet mapset = getBMSMapSet(index);
		if (mapset == null)
		{
			if (isTrace)
				trace("Could not load bms map set at index: " + index);
			return null;
		}
		return createFormSet(bundle, mapset);
	}

	/**
	 * This method returns the form set in the given bundle whose name is
	 * specified by the parameter "name". If there is no such form set then it
	 * returns null.
	 */
	@Override
	public FormSetInfo getFormSetInfo(FormSetBundleInfo bundle, String name)
	{
		if (name == null)
			return null;
		FormSetInfo set = bundle.getFormSetInfo(name);
		if (set != null)
			return set;
		BMSMapSet mapset = getBMSMapSet(name);
		if (mapset == null)
		{
			if (isTrace)
				trace("Could not load bms map set: " + name);
			return null;
		}
		return createFormSet(bundle, mapset);
	}
	
	/**
	 * Creates a form from the map's DFHMDI operands and adds one field node per DFHMDF. The ids
	 * are numbered from 1 in iteration order.
	 */
	private FormInfo createForm(FormSetBundleInfo bundle, FormSetInfo set, BMSMap map)
	{
		String formName = map.getName();
		if (isTrace)
			trace("Called createForm, formName=" + formName);
		FormInfo form = set.createFormInfo(formName);
		if (form == null)
		{
			return null;
		}
		PropertyElementNode elem = form.getDocumentElement();
		elem.setAttribute("color", map.getOperandValue("COLOR"));
		elem.setAttribute("column", map.getOperandValue("COLUMN"));
		elem.setAttribute("ctrl", map.getOperandValue("CTRL"));
		elem.setAttribute("cursloc", map.getOperandValue("CURSLOC"));
		elem.setAttribute("data", map.getOperandValue("DATA"));
		elem.setAttribute("dsatts", map.getOperandValue("DSATTS"));
		elem.setAttribute("extatt", map.getOperandValue("EXTATT"));
		elem.setAttribute("fields", map.getOperandValue("FIELDS"));
		elem.setAttribute("fldsep", map.getOperandValue("FLDSEP"));
		elem.setAttribute("header", map.getOperandValue("HEADER"));
		elem.setAttribute("hilight", map.getOperandValue("HILIGHT"));
		elem.setAttribute("justify", map.getOperandValue("JUSTIFY"));
		elem.setAttribute("line", map.getOperandValue("LINE"));
		elem.setAttribute("mapatts", map.getOperandValue("MAPATTS"));
		elem.setAttribute("obfmt", map.getOperandValue("OBFMT"));
		elem.setAttribute("outline", map.getOperandValue("OUTLINE"));
		elem.setAttribute("partn", map.getOperandValue("PARTN"));
		elem.setAttribute("ps", map.getOperandValue("PS"));
		elem.setAttribute("size", map.getOperandValue("SIZE"));
		elem.setAttribute("sosi", map.getOperandValue("SOSI"));
		elem.setAttribute("term", map.getOperandValue("TERM"));
		elem.setAttribute("tioapfx", map.getOperandValue("TIOAPFX"));
		elem.setAttribute("trailer", map.getOperandValue("TRAILER"));
		elem.setAttribute("transp", map.getOperandValue("TRANSP"));
		elem.setAttribute("validn", map.getOperandValue("VALIDN"));
		PropertyElementNode fields = form.createElement("fields");
		elem.appendChild(fields);
		Iterator<BMSField> fit = map.getBMSFields();
		BMSField field;
		PropertyElementNode fieldNode;
		int fid = 1;
		while (fit.hasNext())
		{
			field = fit.next();
			fieldNode = form.createElement("field");
			fieldNode.setAttribute("id", "" + fid++);
			
			fieldNode.setAttribute("name", field.getName());
			fieldNode.setAttribute("attrb", field.getOperandValue("ATTRB"));
			fieldNode.setAttribute("case", field.getOperandValue("CASE"));
			fieldNode.setAttribute("color", field.getOperandValue("COLOR"));
			fieldNode.setAttribute("event", field.getOperandValue("EVENT"));
			fieldNode.setAttribute("fmask", field.getOperandValue("FMASK"));
			fieldNode.setAttribute("nmask", field.getOperandValue("NMASK"));
			fieldNode.setAttribute("ginit", field.getOperandValue("GINIT"));
			fieldNode.setAttribute("grpname", field.getOperandValue("GRPNAME"));
			fieldNode.setAttribute("hilight", field.getOperandValue("HILIGHT"));
			fieldNode.setAttribute("htmlinput", field.getOperandValue("HTMLINPUT"));
			fieldNode.setAttribute("initial", field.getOperandValue("INITIAL"));
			fieldNode.setAttribute("justify", field.getOperandValue("JUSTIFY"));
			fieldNode.setAttribute("length", field.getOperandValue("LENGTH"));
			fieldNode.setAttribute("occurs", field.getOperandValue("OCCURS"));
			fieldNode.setAttribute("outline", field.getOperandValue("OUTLINE"));
			fieldNode.setAttribute("picin", field.getOperandValue("PICIN"));
			fieldNode.setAttribute("picout", field.getOperandValue("PICOUT"));
			fieldNode.setAttribute("pos", field.getOperandValue("POS"));
			fieldNode.setAttribute("ps", field.getOperandValue("PS"));
			fieldNode.setAttribute("sosi", field.getOperandValue("SOSI"));
			fieldNode.setAttribute("transp", field.getOperandValue("TRANSP"));
			fieldNode.setAttribute("validn", field.getOperandValue("VALIDN"));
			fieldNode.setAttribute("xinit", field.getOperandValue("XINIT"));
            
			fields.appendChild(fieldNode);
		}
		return form;
	}

	/**
	 * This method returns the form in the given set whose index is the
	 * position specified by the parameter "index". If there is no such form
	 * then it returns null.
	 */
	@Override
	public FormInfo getFormInfo(FormSetBundleInfo bundle, FormSetInfo set, int index)
	{
		// An existing form is reused. Otherwise the map is looked up by index within the map set
		// that has the form set's name.
		FormInfo form = set.getFormInfo(index);
		if (form != null)
			return form;
		BMSMap map = getBMSMap(set.getName(), index);
		if (map == null)
		{
			if (isTrace)
				trace("Could not load bms map at index: " + index);
			return null;
		}
		return createForm(bundle, set, map);
	}

	/**
	 * This method returns the form in the given set whose name is specified by
	 * the parameter "name". If there is no such form then it returns null.
	 */
	@Override
	public FormInfo getFormInfo(FormSetBundleInfo bundle, FormSetInfo set, String name)
	{
		if (name == null)
			return null;
		FormInfo form = set.getFormInfo(name);
		if (form != null)
			return form;
		BMSMap map = getBMSMap(set.getName(), name);
		if (map == null)
		{
			if (isTrace)
				trace("Could not load bms map: " + name);
			return null;
		}
		return createForm(bundle, set, map);
	}
	
	/**
	 * This method returns the partition set named after this file. If there is
	 * no such partition set then it returns null.
	 */
	@Override
	public PartitionSetInfo getPartitionSetInfo(PartitionSetInfoProducer producer)
	{
		// The partition set is looked up by the file name, not by a macro name. If the producer
		// has no partition set, it is built from the parsed BMS partition set of that name.
		PartitionSetInfo partition = producer.getPartitionSetInfo(this.filename);
		if (partition != null)
			return partition;
		BMSPartitionSet bmsPartition = getBMSPartitionSet(this.filename);
		if (bmsPartition == null)
		{
			if (isTrace)
				trace("Could not load bms parition set: " + this.filename);
			return null;
		}
		partition = producer.createPartitionSetInfo(this.filename);
		PropertyElementNode elem = partition.getDocumentElement();
		elem.setAttribute("altscrn", bmsPartition.getOperandValue("ALTSCRN"));
		elem.setAttribute("charsze", bmsPartition.getOperandValue("CHARSZE"));
		elem.setAttribute("suffix", bmsPartition.getOperandValue("SUFFIX"));

		PropertyElementNode partitions = partition.createElement("partitions");
		elem.appendChild(partitions);
		Iterator<BMSPartition> fit = bmsPartition.getBMSPartitions();
		BMSPartition bmsParts;
		PropertyElementNode partitionNode;
		while (fit.hasNext())
		{
			bmsParts = fit.next();
			partitionNode = partition.createElement("partition");
			partitionNode.setAttribute("attrb", bmsParts.getOperandValue("ATTRB"));
			partitionNode.setAttribute("bufsze", bmsParts.getOperandValue("BUFSZE"));
			partitionNode.setAttribute("charsze", bmsParts.getOperandValue("CHARSZE"));
			partitionNode.setAttribute("mapsfx", bmsParts.getOperandValue("MAPSFX"));
			partitionNode.setAttribute("viewpos", bmsParts.getOperandValue("VIEWPOS"));
			partitionNode.setAttribute("viewsze", bmsParts.getOperandValue("VIEWSZE"));
            
			partitions.appendChild(partitionNode);
		}
		return partition;
	}
	
	/**
	 * This frees up any resources that were used with the file. BMS files
	 * hold no resources, so there is nothing to free.
	 */
	@Override
	public void close()
	{
		// Nothing is held open after construction, because the reader was already closed by the
		// constructor.
		return;
	}

}
