/*
 * Parses a source map (SMAP) text file into per-stratum tables and answers line-mapping queries
 * against them. The constructor reads the header (marker, generated file name, default stratum)
 * and then the sections in order. Each section reader consumes its body lines and hands the next
 * '*' header line back to readSectionInfo, which dispatches on the header's second character.
 * File, line and vendor sections are stored in maps keyed by the current stratum name, while
 * copy/replace lines go into one list shared by all strata. Line queries sort a copy of a
 * stratum's line entries on first use, cache it per direction, and binary-search it with a probe
 * entry.
 */
package com.welbenex.ecd.internal.debug.core.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class SMAPReader {

	/**
	 * Second non-blank header line, trimmed; the next non-blank line after it becomes
	 * defaultStratum.
	 */
	private String                            generatedFile = null;
	private String                            defaultStratum = null;
	/**
	 * Set by a '-' line in a file section, which always overrides, or else by the name of the
	 * first '+' entry read while it is still null; plain entries never set it.
	 */
	private String                            sourceFileName = null;
	/**
	 * Stratum names in the order their *S headers appear; created at the start of readSectionInfo,
	 * so it is non-null once construction succeeds.
	 */
	private List<String>                      stratumNamesList = null;
	/**
	 * Each table is keyed by stratum name and created by the first section of its kind, so a
	 * getter sees null when the SMAP had no such section; a repeated section for the same stratum
	 * replaces the earlier value.
	 */
	private HashMap<String,List<SMAPFileSectionEntry> > fileSectionTable = null;
	private HashMap<String, List<SMAPLineSectionEntry> > lineSectionTable = null;
	/**
	 * Sorted copies built lazily by getLineSectionList, one cache per direction; lineSectionTable
	 * itself stays in file order.
	 */
	private HashMap<String, List<SMAPLineSectionEntry> > forwardSortedLineSectionTable = null;
	private HashMap<String, List<SMAPLineSectionEntry> > reverseSortedLineSectionTable = null;
	private HashMap<String, String>           vendorSectionTable = null;
	/**
	 * Copy/replace lines from every *R section of every stratum, in file order; read back with
	 * 1-based indexes by getCopyReplString.
	 */
	private ArrayList<String> copyReplaceList = new ArrayList<String>();
	/**
	 * File.lastModified gives 0 when the time cannot be read.
	 */
	private long lastModified = 0;

	public SMAPReader(final String filename) throws FileNotFoundException, IOException {
		File smapFile = new File(filename);
		// The stream is decoded with the platform default charset.
		BufferedReader smapReader = new BufferedReader(new InputStreamReader(new FileInputStream(filename)));
		try {
			// The header must come first because readSectionInfo expects the reader to sit just
			// after the default stratum line; the finally closes the reader even when either step
			// throws.
			readHeaderInfo(smapReader);
			readSectionInfo(smapReader);
		} finally {
			smapReader.close();
		}
		// Recorded only after both parsing steps succeed.
		lastModified = smapFile.lastModified();
	}
	
	public long getLastModified() {
		return lastModified;
	}

	public String getSourceFileName() {
		return sourceFileName;
	}
	
	/**
	 * Reads three non-blank lines: the marker, which must be SMAP or *SMAP in any letter case, the
	 * generated file name and the default stratum. Blank lines are skipped; end of input, or any
	 * other first line, throws IOException.
	 */
	private void readHeaderInfo(BufferedReader smapReader) throws IOException {
		String temp = null;
		String trimmedTemp = null;
		for ( ; ; ) {
			temp = smapReader.readLine();
			if (temp == null) {
				throw new IOException("Problem reading SMAP header");
			}
			trimmedTemp = temp.trim();
			if (trimmedTemp.length() == 0) {
				continue;
			}
			if ("SMAP".equalsIgnoreCase(trimmedTemp)
					|| "*SMAP".equalsIgnoreCase(trimmedTemp)) {
				break;
			} else {
				throw new IOException("Problem reading SMAP header");
			}
		}

		for ( ; ; ) {
			temp = smapReader.readLine();
			if (temp == null) {
				throw new IOException("Problem reading SMAP header");
			}
			trimmedTemp = temp.trim();
			if (trimmedTemp.length() == 0) {
				continue;
			}
			generatedFile = trimmedTemp;
			break;
		}

		for ( ; ; ) {
			temp = smapReader.readLine();
			if (temp == null) {
				throw new IOException("Problem reading SMAP header");
			}
			trimmedTemp = temp.trim();
			if (trimmedTemp.length() == 0) {
				continue;
			}
			defaultStratum = trimmedTemp;
			break;
		}
	}

	/**
	 * Tracks order in sectionOrderExpectedSign: *S is accepted only at 2 and resets it to 0, each
	 * *R, *F and *L adds 1, *V leaves it alone, and *E or *D end parsing only at 3. For example S,
	 * R, F, L reaches 3, so *E then returns; S, F, L stops at 2, so *E throws but another *S is
	 * accepted.
	 */
	private void readSectionInfo(BufferedReader smapReader) throws IOException {
		String temp = null;
		boolean nextLine = false;
		char letter = 0;

		int sectionOrderExpectedSign = 2;

		String stratumName = null;
		stratumNamesList = new ArrayList<String>();

		top: for ( ; ; ) {

			// When nextLine is set, temp already holds the section header returned by the previous section reader.
			if (! nextLine) {
				temp = smapReader.readLine();
				if (temp == null) {
					throw new IOException("Problem reading SMAP stratum info: line="
							+temp);
				}
				temp = temp.trim();
				if (temp.length() == 0) {
					continue top;
				}

				// Any non-header line seen here throws, including the body lines of a section
				// whose header fell to the default case below.
				if (temp.charAt(0) != '*') {
					throw new IOException("Problem reading SMAP stratum info: line="
							+temp);
				}
				nextLine = true;
			}

			if (temp.length() < 2) {
				throw new IOException("Problem reading SMAP stratum info: line="
						+temp);
			}

			// Dispatch is on the character after '*', in either case; the R, F, L and V readers
			// return the header line that ended their section, and since nextLine stays true that
			// header is dispatched on the next pass without a new read.
			letter = temp.charAt(1);
			switch (letter) {
				case 'E':
				case 'e':
					if (sectionOrderExpectedSign != 3) {
						throw new IOException("Problem reading SMAP stratum info: line="
								+temp);
					}
					return;
				case 'R':
				case 'r':
					temp = readCopyReplaceInfo(smapReader);
					sectionOrderExpectedSign += 1;
					continue top;
				case 'F':
				case 'f':
					temp = readFileSectionInfo(smapReader, stratumName);
					sectionOrderExpectedSign += 1;
					continue top;
				case 'L':
				case 'l':
					temp = readLineSectionInfo(smapReader, stratumName);
					sectionOrderExpectedSign += 1;
					continue top;
				case 'D':
				case 'd':
					// *D leaves the loop for the order check below instead of returning directly.
					break top;
				case 'V':
				case 'v':
					temp = readVendorSectionInfo(smapReader, stratumName);
					continue top;
				case 'S':
				case 's':
					if (sectionOrderExpectedSign != 2) {
						throw new IOException("Problem reading SMAP stratum info: line="
								+temp);
					}
					// The letter must be followed by a space; the name is everything after it,
					// trimmed.
					if (temp.charAt(2) != ' ') {
						throw new IOException("Problem reading SMAP stratum info: line="
								+temp);
					}
					stratumName = temp.substring(2).trim();
					stratumNamesList.add(stratumName);
					sectionOrderExpectedSign = 0;
					// The *S header has no body, so the next pass must read a fresh line.
					nextLine = false;
					continue top;
				default:
					// An unrecognised header is ignored; the line after it must itself be a header
					// or the next pass throws.
					nextLine = false;
					continue top;
			}
		}

		if (sectionOrderExpectedSign != 3) {
			throw new IOException("Problem reading SMAP stratum info: line="
					+temp);
		}
	}

	/**
	 * Collects file entries in three forms until the next '*' header, which is returned after the
	 * list is stored under stratumName: '-' gives the source name, '+ id name' is followed by a
	 * path line, and 'id name' carries no path.
	 */
	private String readFileSectionInfo(BufferedReader smapReader, String stratumName) throws IOException {
		if (fileSectionTable == null) {
			fileSectionTable = new HashMap<String,List<SMAPFileSectionEntry> > ();
		}
		List<SMAPFileSectionEntry> sectionList = new ArrayList<SMAPFileSectionEntry>();

		String temp = null;

		top: for ( ; ; ) {
			temp = smapReader.readLine();
			if (temp == null) {
				throw new IOException("Problem reading file section information: line="
						+temp);
			}
			temp = temp.trim();
			if (temp.length() == 0) {
				continue top;
			}

			char firstChar = temp.charAt(0);
			if (firstChar == '*') {
				fileSectionTable.put(stratumName,sectionList);
				return temp;
			} else if (firstChar == '-') {
				// The rest of the line is taken as is, without trimming.
				sourceFileName = temp.substring(1);
				continue top;
			} else if (firstChar == '+') {
				int spaceIndex = 0;
				String fileId = null;
				String absolutepath = null;

				// For '+ 3 A.cbl' this gives id "3" and name "A.cbl"; with no space after the id,
				// substring throws.
				temp = temp.substring(1).trim();
				spaceIndex = temp.indexOf(' ');
				fileId  = temp.substring(0,spaceIndex);
				String filename = temp.substring(spaceIndex).trim();
				if (sourceFileName == null) {
					sourceFileName = filename;
				}

				// The path must be on a following non-blank line; a '*' header there instead
				// leaves the entry incomplete and throws.
				retry: for ( ; ; ) {
					temp = smapReader.readLine();

					if (temp == null) {
						throw new IOException("Problem reading file section information: line="
								+temp);
					}
					temp = temp.trim();
					if (temp.length() == 0) {
						continue retry;
					}
					if (temp.charAt(0) == '*') {
						throw new IOException("Problem reading file section information: line="
								+temp);
					}
					break retry;
				}

				// Platform separators become '/' so getFileId can compare it with a path
				// normalised the same way.
				absolutepath = temp.replace(File.separatorChar, '/');

				// A non-numeric id throws NumberFormatException out of the constructor.
				int id = Integer.parseInt(fileId);
				SMAPFileSectionEntry e =
					new SMAPFileSectionEntry(id, filename, absolutepath);
				sectionList.add(e);

			} else {
				int spaceIndex = temp.indexOf(' ');
				String fileId  = temp.substring(0,spaceIndex);
				String filename = temp.substring(spaceIndex).trim();
				int id = Integer.parseInt(fileId);
				SMAPFileSectionEntry e =
					new SMAPFileSectionEntry(id, filename);
				sectionList.add(e);
			}
		}
	}

	/**
	 * Adds every non-blank line to the shared copyReplaceList, which is not keyed by stratum, and
	 * returns the '*' header that ends the section.
	 */
	private String readCopyReplaceInfo(BufferedReader smapReader) throws IOException {
		String temp = null;

		top: for ( ; ; ) {
			temp = smapReader.readLine();
			if (temp == null) {
				throw new IOException("Problem reading copy replace section information: line="
						+temp);
			}
			temp = temp.trim();
			if (temp.length() == 0) {
				continue top;
			}

			char firstChar = temp.charAt(0);
			if (firstChar == '*') {
				return temp;
			}

			copyReplaceList.add(temp);
		}
	}

	private String readLineSectionInfo(BufferedReader smapReader, String stratumName) throws IOException, NumberFormatException {
		if (lineSectionTable == null) {
			lineSectionTable = new HashMap<String, List<SMAPLineSectionEntry> > ();
		}
		List<SMAPLineSectionEntry> sectionList = new ArrayList<SMAPLineSectionEntry>();

		String temp = null;
		int tildeIndex = 0;
		// Starts at 0 for lines at the top of a section that give no '#'.
		int fileId = 0;

		top: for ( ; ; ) {
			temp = smapReader.readLine();
			if (temp == null) {
				throw new IOException("Problem reading line section information: line="
						+temp);
			}
			temp = temp.trim();
			if (temp.length() == 0) {
				continue top;
			}
			char firstChar = temp.charAt(0);
			if (firstChar == '*') {
				lineSectionTable.put(stratumName, sectionList);
				return temp;
			}

			String inLineCount = null;
			String outStartLine = null;
			String outLineIncrement = null;

			// Line format: inputStart[!charStart[~charEnd]][#fileId][,lineCount]:outputStart[,increment][~copyRepl[@sourceLine]]
			int colonIndex = temp.indexOf(':');
			if (colonIndex < 0) {
				throw new IOException("Problem reading line section information: line="
						+temp);
			}

			String fileCharStartStr = temp.substring(0,colonIndex).trim();
			String outputLineStr = temp.substring(colonIndex+1).trim();

 			int inputStartLine = 0;
 			int inputLineCount = 1;
			int sourceLine = 0;
			int copyRepl = 0;
			int outputStartLine = 0;
			int outputLineIncrement = 1;

			int charStart = -1;
			int charEnd = -1;
			int index = 0;

			// Suffixes are cut in the order ',' then '#' then '!', so each search sees only what
			// is left; a separator at position 0 is not treated as one because the index must be
			// above 0.
			index = fileCharStartStr.indexOf(',');
			if (index > 0) {
				inLineCount = fileCharStartStr.substring(index+1).trim();
				inputLineCount = Integer.parseInt(inLineCount);
				fileCharStartStr = fileCharStartStr.substring(0,index).trim();
			}

			// The file id carries over to following lines until a new one is given.
			index = fileCharStartStr.indexOf('#');
			if (index > 0) {
				fileId  = Integer.parseInt(fileCharStartStr.substring(index+1).trim());
				fileCharStartStr = fileCharStartStr.substring(0,index).trim();
			}

			index = fileCharStartStr.indexOf('!');
			if (index > 0) {
				String charRangeStr = fileCharStartStr.substring(index+1).trim();
				fileCharStartStr = fileCharStartStr.substring(0, index).trim();
				tildeIndex = charRangeStr.indexOf('~');
				// An unparseable end after '~' is ignored and leaves charEnd at -1, while a bad
				// start still throws.
				if (tildeIndex >= 0) {
					charStart = Integer.parseInt(charRangeStr.substring(0,tildeIndex));
					try {
						charEnd = Integer.parseInt(charRangeStr.substring(tildeIndex+1));
					} catch(Exception e) {}
				} else {
					charStart = Integer.parseInt(charRangeStr);
				}
			}
			inputStartLine = Integer.parseInt(fileCharStartStr);

			outStartLine = outputLineStr;
			// The '~' part is split off before the ',' so the increment is parsed from the start
			// text alone; for '40,2~1@7' the increment is "2", not "2~1@7".
			tildeIndex = outputLineStr.indexOf('~');
			if (tildeIndex >= 0) {
				outStartLine = outputLineStr.substring(0, tildeIndex).trim();

				temp = outputLineStr.substring(tildeIndex+1).trim();
				int atIndex = temp.indexOf('@');
				if (atIndex >= 0) {
					copyRepl  = Integer.parseInt(temp.substring(0, atIndex).trim());
					temp = temp.substring(atIndex+1).trim();
					sourceLine  = Integer.parseInt(temp);
				} else {
					copyRepl  = Integer.parseInt(temp);
				}
			}

			index = outStartLine.indexOf(',');
			if (index > 0) {
				outLineIncrement = outStartLine.substring(index+1).trim();
				outputLineIncrement = Integer.parseInt(outLineIncrement);
				outStartLine = outStartLine.substring(0, index).trim();
			}

			outputStartLine = Integer.parseInt(outStartLine);

			if (charStart < 0) {
				SMAPLineSectionEntry e =
				    new SMAPLineSectionEntry(fileId, inputStartLine, inputLineCount, outputStartLine, outputLineIncrement, copyRepl, sourceLine);
				sectionList.add(e);
			} else {
				SMAPLineSectionEntry e =
				    new SMAPLineSectionEntry(fileId, inputStartLine, inputLineCount, outputStartLine, outputLineIncrement, charStart, charEnd, copyRepl, sourceLine);
				sectionList.add(e);
			}
		}
	}


	/**
	 * Joins the trimmed lines with no separator until a '*' header and stores the result under
	 * stratumName; blank lines add nothing.
	 */
	private String readVendorSectionInfo(BufferedReader smapReader, String stratumName) throws IOException {
		if (vendorSectionTable == null) {
			vendorSectionTable = new HashMap<String, String> ();
		}

		String temp = null;
		String trimmedTemp = "";

		top: for ( ; ; ) {
			temp = smapReader.readLine();
			if (temp == null) {
				throw new IOException("Problem reading vendor information: line="
						+temp);
			}
			temp = temp.trim();
			char firstChar = 0;
			if (temp.length() > 0) {
				firstChar = temp.charAt(0);
			}

			// The vendor lines are concatenated until the next section header.
			if (firstChar == '*') {
				vendorSectionTable.put(stratumName, trimmedTemp);
				return temp;
			}

			trimmedTemp += temp;
		}
	}

	/**
	 * Sorts the given list in place and returns it, so callers pass a copy; forward order is the
	 * entries' natural compareTo, reverse order their compareTo(other, false).
	 */
	private List<SMAPLineSectionEntry> sortLineEntries(final List<SMAPLineSectionEntry> entries , final boolean isReverse) {

		if (isReverse == false) {
			Collections.sort(entries);
		} else {
			Collections.sort(entries, new Comparator<SMAPLineSectionEntry>() {
				@Override
				public int compare(SMAPLineSectionEntry le1, SMAPLineSectionEntry le2) {
					if ((le1 == null) || (le2 == null)) {
						throw new IllegalArgumentException(
								"Arguments are not allowed to be null.  ( arg1=" + le1 + ", arg2=" + le2 + " )");
					}
					try {
						return le1.compareTo(le2, false);

					} catch (ClassCastException cce) {
						throw new IllegalArgumentException(
								"One or more arguments are not of type SMAPLineSectionEntry.  ( arg1=" + le1 + ", arg2=" + le2
										+ " )");
					}
				}

				@Override
				public boolean equals(Object o) {
					return super.equals(o);
				}
			});
		}
		return entries;
	}

	/**
	 * Lazily builds and caches a sorted copy per stratum and direction, leaving the parsed list in
	 * file order for getLineSection. Returns an empty list when the stratum has no line section.
	 */
	private List<SMAPLineSectionEntry> getLineSectionList(String stratumName, boolean isReverse) {

		List<SMAPLineSectionEntry> sectionList = null;
		List<SMAPLineSectionEntry> sortedSectionList = null;

		if (lineSectionTable == null) {
			return Collections.emptyList();
		}

		if (isReverse == false) {

			// A stratum with no line section returns an empty list without caching, so later calls
			// repeat the lookup.
			if (forwardSortedLineSectionTable == null) {
				forwardSortedLineSectionTable = new HashMap<String,List<SMAPLineSectionEntry> > ();
			} else {
				sortedSectionList = forwardSortedLineSectionTable.get(stratumName);
				if (sortedSectionList != null)
					return sortedSectionList;
			}

			sectionList = lineSectionTable.get(stratumName);
			if (sectionList == null) {
				return Collections.emptyList();
			}

			// readLineSectionInfo always stores an ArrayList, so the cast holds; sorting the clone
			// keeps lineSectionTable in the file order that getLineSection returns.
			sortedSectionList = sortLineEntries((List<SMAPLineSectionEntry>)(((ArrayList<SMAPLineSectionEntry>) sectionList).clone()) , false);
			forwardSortedLineSectionTable.put(stratumName, sortedSectionList);

		} else {

			if (reverseSortedLineSectionTable == null) {
				reverseSortedLineSectionTable = new HashMap<String,List<SMAPLineSectionEntry> > ();
			} else {
				sortedSectionList = reverseSortedLineSectionTable.get(stratumName);
				if (sortedSectionList != null)
					return sortedSectionList;
			}

			sectionList = lineSectionTable.get(stratumName);
			if (sectionList == null) {
				return Collections.emptyList();
			}

			sortedSectionList = sortLineEntries((List<SMAPLineSectionEntry>)(((ArrayList<SMAPLineSectionEntry>) sectionList).clone()) , true);
			reverseSortedLineSectionTable.put(stratumName, sortedSectionList);
		}
		return sortedSectionList;
	}

	public String getGeneratedFile() { return generatedFile; }

	public String getDefaultStratum() { return defaultStratum; }

	public String[] getStratumNames() {
		String[] names = new String[stratumNamesList.size()];
		stratumNamesList.toArray(names);
		return names;
	}


	/**
	 * Returns null, not an empty array, when there is no file section at all or none for the
	 * stratum.
	 */
	public SMAPFileSectionEntry[] getFileSection(String stratumName) {
		SMAPFileSectionEntry[] fileSection = null;
		List<SMAPFileSectionEntry> sectionList = null;

		if (fileSectionTable == null) {
			return null;
		}
		sectionList = fileSectionTable.get(stratumName);
		if (sectionList == null) {
			return null;
		}

		fileSection = new SMAPFileSectionEntry[sectionList.size()];
		sectionList.toArray(fileSection);
		return fileSection;
	}

	/**
	 * Entries come back in file order, unlike the sorted lists the lookups use.
	 */
	public SMAPLineSectionEntry[] getLineSection(String stratumName) {

		SMAPLineSectionEntry[] lineSection = null;
		List<SMAPLineSectionEntry> sectionList = null;

		if (lineSectionTable == null) {
			return null;
		}

		sectionList = lineSectionTable.get(stratumName);
		if (sectionList == null) {
			return null;
		}

		lineSection = new SMAPLineSectionEntry[sectionList.size()];
		sectionList.toArray(lineSection);
		return lineSection;
	}

	public String getVendorSection(String stratumName) {

		if (vendorSectionTable == null) {
			return null;
		}

		return vendorSectionTable.get(stratumName);
	}

	/**
	 * With a path, an exact absolute-path match wins, otherwise a filename match counts only when
	 * exactly one entry has that name; with a bare name the first entry of that name wins. For
	 * '/src/x/A.cbl' with no path match and two entries named 'A.cbl', the result is -1, as it is
	 * for a missing table or stratum.
	 */
	public int getFileId(String stratumName , String path) {
		if (path == null) {
			throw new IllegalArgumentException("Path argument cannot be null");
		}

		if (fileSectionTable == null) {
			return -1;
		}
		List<SMAPFileSectionEntry> sectionList = fileSectionTable.get(stratumName);
		if (sectionList == null) {
			return -1;
		}

		String temp = null;
		boolean hasFilePath = false;
		String filename = null;

		path = path.replace(File.separatorChar, '/');
		int id = -1;

		int pathIndex = path.indexOf('/');

		// The input path may consist of a filename only or contain an absolute path including a filename at the end.
		hasFilePath = (pathIndex >= 0);
		filename = path;
		if (hasFilePath) {
			filename = path;
			int lastSlashIndex = filename.lastIndexOf('/');
			filename = filename.substring(lastSlashIndex + 1).trim();
		}

		int filenameMatchCount = 0;
		int filenameMatchId = -1;

		fileLoop: for (SMAPFileSectionEntry e : sectionList) {

			if (hasFilePath) {

				temp = e.getAbsolutePath();
				if ((temp != null) && (temp.equals(path))) {
					id = e.getFileId();
					break fileLoop;
				}
				temp = e.getFilename();
				if ((temp != null) && (temp.equals(filename))) {
					filenameMatchId = e.getFileId();
					filenameMatchCount++;
				}
			} else {

				temp = e.getFilename();
				if ((temp != null) && (temp.equals(filename))) {
					id = e.getFileId();
					break fileLoop;
				}
			}
		}

		if ((id == -1) && (filenameMatchCount == 1)) {
			id = filenameMatchId;
		}
		return id;
	}

	/**
	 * Returns the absolute path of the first entry with the id, else its filename, and null when
	 * no entry matches.
	 */
	public String getFilePath(String stratumName , int fileId) {

		List<SMAPFileSectionEntry> sectionList = fileSectionTable.get(stratumName);
		if (sectionList == null) {
			return null;
		}

		for (SMAPFileSectionEntry e : sectionList) {
			if (e.getFileId() == fileId) {
				String path = e.getAbsolutePath();
				// Return the filename if the absolute form is not available
				if (path == null) {
					path = e.getFilename();
				}
				return path;
			}
		}
		return null;
	}

	/**
	 * COPY/REPLACING expressions are indexed 1 based, not 0 based;
	 * for example, REPLACING "--LENGTH", "0" BY "00" is REPLACING #1, #2 BY #3
	 * @param index 1 based index of the expression
	 * @return the expression, or null if the index is out of range
	 */
	public String getCopyReplString(int index) {
		if ((index <= 0) || (index-1 >= copyReplaceList.size())) {
			return null;
		}
		return copyReplaceList.get(index-1);
	}

	/**
	 * Forward lookup of one input line with a span of 1; returns null when no entry matches.
	 */
	public int[] getMappedLine(String stratumName , int inputFileId , int fileLine) {
		return getMappedLine(stratumName , inputFileId , fileLine , 1, false);
	}

	/**
	 * inputFileId is not consulted; the result is true whenever the stratum has any line entries.
	 */
	public boolean hasSmapLinesEntries(String stratumName , int inputFileId) {
		List<SMAPLineSectionEntry> sectionList = getLineSectionList(stratumName, false);
		if (sectionList.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Reverse lookup keyed on an output line, with file id -1 and increment 1; same result layout
	 * as the forward lookup.
	 */
	public int[] getReverseMappedLine(String stratumName , int inputLineToReverseLookup) {
		return getMappedLine(stratumName , -1 , inputLineToReverseLookup, 1, true);
	}

	// Finds the output line ending the in-line PERFORM that starts at the given input line.
	// Should not be passed an SMAP input line that is not of type PERFORM.
	public int getCobolEndInLinePerform(String stratumName, int inputLine) {
		// Uses the reverse-sorted list, so the entries after the start are taken in that order.
		List<SMAPLineSectionEntry> sectionList = getLineSectionList(stratumName, true);

		// Find the starting input line.
		int startIndex = -1;
		for (int i=0 ; i<sectionList.size() ; i++) {
			if (sectionList.get(i).getInputStartLine() == inputLine) {
				startIndex = i;
				break;
			}
		}

		// If we found the starting input line, look for the corresponding end of in-line perform.
		// Note that we need to keep track of nested occurrences of in-line perform.
		if (startIndex != -1) {
			int inProgramLevel = 0;
			for (int i=startIndex+1 ; i<sectionList.size() ; i++) {
				SMAPLineSectionEntry smapEntry = sectionList.get(i);
				// Type 5 entries open a level and type 4 entries close one; the type 4 entry met
				// at level 0 is the answer. For the start followed by types 5, 4, 4, the level
				// goes 1 then 0, and the third entry's output start line is returned.
				if (smapEntry.getType() == 5) {
					inProgramLevel++;
				}
				if (smapEntry.getType() == 4) {
					if (inProgramLevel <= 0) {
						return smapEntry.getOutputStartLine();
					}
					inProgramLevel--;
				}
			}
		}

		// Reached when the start line is absent or no closing entry follows it.
		return -1;
	}

	/**
	 * Binary-searches the stratum's sorted list with a probe, adjusts the pick for a few neighbour
	 * cases, and returns its fields as a 10-slot array. BWZval becomes the probe's input line
	 * count in forward mode and its output increment in reverse mode.
	 */
	private int[] getMappedLine(String stratumName , int inputFileId , int fileLine , int BWZval, boolean isReverseLookup) {

		List<SMAPLineSectionEntry> sectionList = getLineSectionList(stratumName, isReverseLookup);

		// When the first two sorted entries share an input start line, the first is dropped. The
		// lookup then reads a view past it, so the cached sorted list itself keeps every entry.
		if ((isReverseLookup == false) && (sectionList.size() > 1)) {
			SMAPLineSectionEntry le1 = sectionList.get(0);
			SMAPLineSectionEntry le2 = sectionList.get(1);
			if ((le1.getInputStartLine() == le2.getInputStartLine())) {
				sectionList = sectionList.subList(1, sectionList.size());
			}
		}

		SMAPLineSectionEntry le;
		if (isReverseLookup == true) {
			// Reverse lookup uses the output line as the key
			le = new SMAPLineSectionEntry(inputFileId, 0, 1, fileLine, BWZval, 0,0);
		} else {
			// Forward lookup uses the SMAP input line as the key
			le = new SMAPLineSectionEntry(inputFileId,fileLine, BWZval, 0, 1, 0,0);
		}
		int mappingIndex = -1;

		if (isReverseLookup == false) {
			// The raw List cast lets binarySearch use the entries' natural compareTo, matching the
			// forward sort; the reverse search uses the same comparator as the reverse sort, as
			// binarySearch requires.
			mappingIndex = Collections.binarySearch((List) sectionList, le);
		} else {
			mappingIndex = Collections.binarySearch(sectionList, le, new Comparator<SMAPLineSectionEntry>() {
				@Override
				public int compare(SMAPLineSectionEntry le1, SMAPLineSectionEntry le2) {
					if ((le1 == null) || (le2 == null)) {
						throw new IllegalArgumentException(
								"Arguments are not allowed to be null.  ( arg1=" + le1 + ", arg2=" + le2 + " )");
					}
					try {
						return le1.compareTo(le2, false);

					} catch (ClassCastException cce) {
						throw new IllegalArgumentException(
								"One or more arguments are not of type SMAPLineSectionEntry.  ( arg1=" + le1 + ", arg2=" + le2
										+ " )");
					}
				}

				@Override
				public boolean equals(Object o) {
					return super.equals(o);
				}
			});
		}

		// binarySearch returns a negative insertion point when nothing compares equal to the
		// probe, so a miss returns null.
		if ((mappingIndex < 0) || (mappingIndex >= sectionList.size())) {
			return null;
		}

		// A reverse hit at index 0 is rechecked: if fileLine lies outside the first entry's output
		// start to start plus increment, the index moves to the last entry starting below
		// fileLine, then one further when the next entry shares its input line or starts after a
		// gap. For output starts 10, 20, 30 with increment 1 and distinct input lines, fileLine 25
		// lands on index 1, then moves to 2 because 21 is below 30.
		if ((mappingIndex == 0) && (isReverseLookup == true)) {
			le = sectionList.get(0);
			if ((fileLine < le.getOutputStartLine()) || (fileLine > le.getOutputStartLine() + le.getOutputLineIncrement())) {

				for (int i=0, j=0; i<sectionList.size(); ++i) {
					le = sectionList.get(i);
					if (le.getOutputStartLine() >= fileLine) {
						break;
					}
					mappingIndex = j;
					++j;
				}
				if ((mappingIndex + 1) < sectionList.size()) {
					SMAPLineSectionEntry le1 = sectionList.get(mappingIndex);
					SMAPLineSectionEntry le2 = sectionList.get(mappingIndex + 1);
					if (le1.getInputStartLine() == le2.getInputStartLine()) {
						++mappingIndex;
					} else {
						if ((le1.getOutputStartLine() + le1.getOutputLineIncrement()) < le2.getOutputStartLine()) {
							++mappingIndex;
						}
					}
				}
			}
		}

		SMAPLineSectionEntry e = sectionList.get(mappingIndex);

		int tempMappingIndex = mappingIndex;
		SMAPLineSectionEntry le1 = sectionList.get(mappingIndex);
		if (isReverseLookup == false) {
			// Use the first of the entries that compare equal to the found one
			for (int i=mappingIndex-1, j=mappingIndex-1; i>=0; --i) {
				SMAPLineSectionEntry le2 = sectionList.get(i);
				if (le2.compareTo(le1) != 0) {
					break;
				}
				tempMappingIndex = j;
				--j;
			}
			e = sectionList.get(tempMappingIndex);
		}

		// If the next entry has type 4, starts one line after fileLine, and e does not start at
		// fileLine, the next entry is used instead; for e at 40, fileLine 41 and a type 4 entry at
		// 42, the result comes from the entry at 42. fileLine is compared with output start lines
		// here in both directions.
		if ((mappingIndex + 1) < sectionList.size()) {
			le1 = sectionList.get(mappingIndex + 1);
			if ((le1.getType() == 4) &&
				(fileLine != e.getOutputStartLine()) &&
				((le1.getOutputStartLine() - 1) == fileLine)) {
				e = sectionList.get(mappingIndex + 1);
			}
		}

		// Slots: 0 file id, 1 input start, 2 input count, 3 output start, 4 increment, 5 char
		// start, 6 char end, 7 type, 8 next char start, 9 copy/replace.
		int[] mappedLine = new int[10];
		mappedLine[0] = e.getFileId();
		mappedLine[1] = e.getInputStartLine();
		mappedLine[2] = e.getInputLineCount();
		mappedLine[3] = e.getOutputStartLine();
		mappedLine[4] = e.getOutputLineIncrement();
		mappedLine[5] = e.getCharStart();
		mappedLine[6] = e.getCharEnd();
		mappedLine[7] = e.getType();
		mappedLine[8] = -1;
		mappedLine[9] = e.getCopyRepl();
		// Slot 8 takes the char start of the first later entry with the same file id, counted from
		// mappingIndex rather than from e's own position, and stays -1 when there is none.
		int index = mappingIndex + 1;
		while (index < sectionList.size()) {
			le1 = sectionList.get(index);
			if (le1.getFileId() == mappedLine[0]) {
				mappedLine[8] = le1.getCharStart();
				break;
			}
			++index;
		}
		return mappedLine;
	}
}
