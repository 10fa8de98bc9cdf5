package com.welbenex.pgm;

import com.welbenex.ebp.EBP;
import com.welbenex.jcl.DCB;
import com.welbenex.jcl.DCBFactory;
import com.welbenex.jcl.DDCard;
import com.welbenex.jcl.NameValue;
import com.welbenex.jcl.StepCard;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SYNCSORT  {
	
	private static final int ACCEPTED_SYSIN_LINE_LENGTH = 72;
	
	public static int utilRC = 0;  
	private static final String DMXMMSRT = "DMXMMSRT";
	private static final String DMXSYSOUT = "sysout";
	private static final String DMXSYSERR = "syserr";
	private static final String name      = "SYNCSORT";
	
	private static final Pattern DDName = Pattern.compile("\\/\\/(\\w)+\\s*DD");
	private static final Pattern INPFIL_PATTERN = Pattern.compile("^\\s*INPFIL\\s+(.*?)$");
	private static final Pattern RECORD_TYPE_PATTERN = Pattern.compile("RECORD TYPE=(\\w)");
	private static final Pattern LENGTH_PATTERN = Pattern.compile("LENGTH=(\\d+)");
	
	private static boolean debug = false;
	
	private static String tokenize(String aCard, String keyword) {
		String[] splits = null;
		String token = null;
		// When the keyword appears more than once, or not at all, the split gives a length other
		// than 2, and null is returned. For "DSN=A.B,DISP=SHR" the token is "A.B".
		splits = aCard.split(keyword + "=");
		if (splits.length==2) {
			// split on a comma
			String[] commaSeparated = splits[1].split(",");
			// String.split drops trailing empty strings, so this is empty only when the text after
			// "=" is made up of commas alone.
			if (commaSeparated.length==0) {
				// split on blank
				String[] blankSeparated = splits[1].split(" ");
				if (blankSeparated.length==0) token = splits[1];
				else token = blankSeparated[0];
			} else token = commaSeparated[0].split(" ")[0];
		}
		// Parentheses and quotes are stripped, so "(F)" becomes "F" and "'X.Y'" becomes "X.Y".
		if (token!=null) token = token.replace("(","").replace(")","").replace("'","");
		return token;
	}

	public static void main(String argv[]) 
	{
		Utils.parseArgs(argv);

		debug = true;

		Utils.SYSPRINT = Utils.setupDD("SYSTSPRT", System.out);
		Utils.welcome(name);
		
		utilRC = 0;
		String[] jclCards = null;

		HashMap<String, String> dds = Utils.getDDNames();
		if (dds == null) {
			Utils.log(false, "HCI259E");
			utilRC = 8;
		}
		
		jclCards = Utils.getJCLCards();
		if (jclCards == null) {
			Utils.log(false, "HCI250E", "SORT.JCL");
			utilRC = 16;
		} else {
			if (debug) {
				for (String aCard : jclCards) {
					Utils.log(false, "HCI001I", "JCL FILE  : " + aCard);
				}
			}
		}

		try {
			
			// There will be 3 files to prepare: sysin.dat, sort.jcl and mapfile.dat.
			// The SORT options are read from stdin.

			List<String> sortJCLDataList = readFileData(new File("sort.jcl"));
			// The INPFIL check has to run on the unfiltered list, because
			// filterUnsupportedSortOptions removes INPFIL lines.
			boolean isSYSIPTasINPUT = checkIfSYSIPTasINPUT(sortJCLDataList);

			sortJCLDataList = filterUnsupportedSortOptions(sortJCLDataList);
			sortJCLDataList = filterUnsupportedDDNames(sortJCLDataList);
			sortJCLDataList = removeIncludeStatements(sortJCLDataList);
			
			List<String> sysinDataList = readSysinData();
			

			if (isSYSIPTasINPUT) {

				// The SYSIN stream holds the sort options up to an "END" line, with the record
				// data after it. This takes the data part, and getSortOptionsLines below keeps
				// only the options part.
				List<String> sysiptData = getSYSIPTdata(sysinDataList);
				
				// Debug is switched off while the data file is written so each record is not
				// logged. It is restored afterwards.
				boolean tmpdebug = debug;
				debug = false;

				// Check record length
				String recordTypeValue = findPatternValueInLines(sortJCLDataList, RECORD_TYPE_PATTERN);
				// Fixed-length records are padded out to LENGTH. Any other record type, or a
				// missing LENGTH, is copied line by line unchanged.
				if (recordTypeValue != null && recordTypeValue.equalsIgnoreCase("F") && findPatternValueInLines(sortJCLDataList, LENGTH_PATTERN) != null) {
					// Fixed length records -> generate sysipt.txt with trailing spaces on records with less length than specified LENGTH
					String lengthValue = findPatternValueInLines(sortJCLDataList, LENGTH_PATTERN);
					storeToFixedFile(sysiptData, Integer.valueOf(lengthValue), new File("sysipt.txt"));
				} else {
					storeToFile(sysiptData, new File("sysipt.txt"));
				}

				debug = tmpdebug;

				// This makes sure the mapfile gets a SORTIN entry pointing at the generated data
				// file.
				dds.put("SORTIN", "sysipt.txt");

				sortJCLDataList = addSYSIPTSortinDD(sortJCLDataList);

				sysinDataList = getSortOptionsLines(sysinDataList);

			}

			// check to see if sort.jcl specifies an output record length
			Integer sysOutRecordLength = Optional.ofNullable(findPatternValueInLines(sortJCLDataList, LENGTH_PATTERN))
					.map(Integer::valueOf)
					.orElse(null);

			sysinDataList = filterUnsupportedSortOptions(sysinDataList);
			
			storeToFile(sysinDataList, new File("sysin.dat"));
			
			// overwriting sort.jcl
			new File("sort.jcl").delete();
			storeToFile(sortJCLDataList, new File("sort.jcl"));
			
			// With no JCL cards or no DD map, no mapfile is written, but utilRC is already nonzero
			// in either case, so the sort is never invoked.
			if (jclCards != null && dds != null) createMapFile(new File("mapfile.dat"), jclCards, dds, sysOutRecordLength);
		
		} catch (IOException e) {
			EBP.logError("main IO failed", e);
			Utils.log(false, "HCI258E");
			utilRC = 16;
		}

		if (utilRC==0) invokeSyncsort(); 
		Utils.log(false, "HCI257I", name, utilRC);

		Utils.goodBye(name, utilRC);
		System.exit(utilRC);
	}

	private static String findPatternValueInLines(List<String> lines, Pattern pattern) {
		for(String line : lines) {
			// Lines starting with "*" are comments and are never searched.
			if (line.startsWith("*")) continue;
			Matcher m = pattern.matcher(line);
			if(m.find()) return m.group(1);
		}
		return null;
	}
	
	private static void invokeSyncsort() 
	{
		String dmxmmsrt = Utils.getPropertyString(DMXMMSRT.toLowerCase() + "command");
		String library = Utils.getPropertyString(DMXMMSRT.toLowerCase() + "library");
		
		// if no properties are set, run the default command and arguments
		if(dmxmmsrt == null) dmxmmsrt = "DMXMMSRT";
		
		// break command+args into array of strings
		String[] syncSortCmd = dmxmmsrt.split(" ");
		String[] syncSortArgs = new String[] {"-m", "mapfile.dat", "-i", "sort.jcl" };
		String[] syncSortCombined = new String[syncSortCmd.length + syncSortArgs.length];
		
		System.arraycopy(syncSortCmd, 0, syncSortCombined, 0, syncSortCmd.length);
		System.arraycopy(syncSortArgs, 0, syncSortCombined, syncSortCmd.length, syncSortArgs.length);
		
		// debugging command line
		String cmd = "";
		for(String a : syncSortCombined) cmd += a + " ";
		if (debug) Utils.log(false, "HCI001I", "COMMAND   : " + cmd);
		
		Utils.log(false, "HCI256I", name);

		// The sort's exit code becomes the return code of this program.
		utilRC = Utils.system(syncSortCombined, null, DMXSYSOUT, DMXSYSERR, library, null);

	}

	private static void createMapFile(File mapFile, String[] jclCards, HashMap<String, String> dds, Integer recordLength) throws IOException
	{
		try (PrintStream ps = new PrintStream(mapFile)) {
			ps.println("SYSIN_DSN=" + "sysin.dat");
			if (debug) Utils.log(false, "HCI001I", "MAP FILE  : SYSIN_DSN=sysin.dat");
			Iterator<Map.Entry<String, String>> iter = dds.entrySet().iterator();
			while(iter.hasNext()) {
				Map.Entry<String, String> pairs = iter.next();
				String ddName = pairs.getKey();
				String path = pairs.getValue();
				// Blacklisted DD names are checked against the exact case as stored, so both
				// spellings are listed.
				if (getBlacklistedDDS().contains(ddName)) continue;  // maybe 'if startswith sort and not recognized mapfile key then skip' ?
				// drop leading prefix if it is a protocol like 'EC:' or 'MF:'.
				if (ddName.toLowerCase().startsWith("sortin") || ddName.toLowerCase().startsWith("sortout") || ddName.toLowerCase().startsWith("sortof")) {
					int idx = path.indexOf(':');
					if (idx != -1) {
						String prot = path.substring(0,idx+1);
						// known protocols that should be dropped
						final ArrayList<String> protValues = new ArrayList<String>(
							Arrays.asList("EC:", "MF:", "MF3:", "MF8:", "ENV:", "REMOTE:",
						                  "CISAM:", "DISAM:", "EISAM:", "AS400:", "ACU:", "IBM:",
						                  "IBMV:", "IBMVB:", "IBMVBD:", "SYNC:", "VSQL:", "VDB:"));
						if (protValues.contains(prot)) path = path.substring(idx+1);
					}
				}
				DCB dcb = DCBFactory.getInstance();
				DCB overrideDcb = DCBFactory.getInstance();
				dcb.setDatasetNamePath(path);	// should actually be DSN=... on the DD card where this comes from!
				dcb.loadDCB(false);
				boolean dcbChanged = false;
				// The exact match "sortout" differs from the "sortout" prefix test above, so a
				// name like "sortout1" gets its protocol stripped here but no delete and no LENGTH
				// override.
				if (ddName.equals("sortout") || ddName.startsWith("sortof")) {
					File f = new File(path);

					boolean sortInAndSortOutNotEqual = true;

					Optional<String> sortInDDName = dds.keySet().stream()
						.filter(d -> d.startsWith("sortin"))
						.findFirst();

					if (sortInDDName.isPresent()) {
						String pathToSortIn = dds.get(sortInDDName.get());
						if (pathToSortIn.equals(path) || (pathToSortIn.indexOf(':') != -1 && pathToSortIn.substring(pathToSortIn.indexOf(':') + 1).equals(path))) sortInAndSortOutNotEqual = false;
					}

					// remove a previous output file unless it is also the sort input
					if (f.exists() && sortInAndSortOutNotEqual) f.delete();

					// defined recordLength is applied to sortout
					if (recordLength != null && recordLength > 0) {
						overrideDcb.setLrecl(recordLength);
						dcbChanged = true;
					}
				}
				// locate ddName data from jclCards
				boolean lookAtIt = false;
				for (String aCard : jclCards) {
					// A DD card begins with "//NAME " and its continuations begin with "// ".
					// Scanning stops at the first card after the match that is not a continuation.
					if (aCard.startsWith("//" + ddName.toUpperCase() + " ")) {
						// grab stuff from the first card
						lookAtIt = true;
					} else if (lookAtIt && !aCard.startsWith("// ")) {
						// done with the card, break out of the jclCards iterator if the next card is not a continuation
						break;
					}
					String token = null;
					if (lookAtIt) {
						token = tokenize(aCard,"DSN");
						if (token!=null) {
							if (token.contains("&")) {
								// this is a dynamic data name; use last part of the one specified
								// via path anyway
								String[] splitPath = path.split("\\" + File.separator);
								// File.separator is escaped so that a backslash separator on
								// Windows is not read as a regex escape.
								if (splitPath.length>0) token = splitPath[splitPath.length-1];
							}
							dcb.setDatasetName(token);
							dcb.loadDCB(false);
						}
					}
					if (lookAtIt) {
						token = tokenize(aCard, "LRECL");
						if (token!=null) {
							try {
								overrideDcb.setLrecl(Integer.parseInt(token));
								dcbChanged = true;
							} catch (NumberFormatException e) {}
						}
						token = tokenize(aCard, "BLKSIZE");
						if (token != null) {
							try {
								overrideDcb.setBlksize(Integer.parseInt(token));
								dcbChanged = true;
							} catch (NumberFormatException e) {}
						}
						token = tokenize(aCard, "RECFM");
						if (token != null) {
							if ("LSEQ".equals(token) || "LN".equals(token)) {
								overrideDcb.setOrientation(DCB.Orientation.LINESEQUENTIAL);
								dcbChanged = true;
							}
							// This always runs after the LSEQ or LN branch, so a RECFM the DCB
							// accepts resets the orientation to NONINDEXED. An invalid format
							// keeps the earlier setting.
							try {
								overrideDcb.setRecordFormat(token);
								overrideDcb.setOrientation(DCB.Orientation.NONINDEXED);
								dcbChanged = true;
							} catch (DCB.InvalidDCBException e) {}	// might be 'LN'
						}
					}
				}
				// only write data to the mapfile if there's a dataset name
				if (dcb.getDatasetName() != null) {
					// merge data coming from overrideDCB (e.g. override based on the defined SORT parms)
					dcb.merge(overrideDcb);
					String ddUC = ddName.toUpperCase();
					// write an entry to the mapfile
					ps.println(ddUC + "_DSN=" + path);
					if (debug) Utils.log(false, "HCI001I", "MAP FILE  : " + ddUC + "_DSN=" + path);
					if (dcb.getOrientation()!=null && dcb.getOrientation() == DCB.Orientation.LINESEQUENTIAL) {
						ps.println(ddUC + "_RECFM=LN");
						if (debug) Utils.log(false, "HCI001I", "MAP FILE  : " + ddUC + "_RECFM=LN");
					} else {
						if (dcb.getLrecl() != null) {
							ps.println(ddUC + "_LRECL=" + dcb.getLrecl());
							if (debug) Utils.log(false, "HCI001I", "MAP FILE  : " + ddUC + "_LRECL=" + dcb.getLrecl());
						}
						if (dcb.getBlksize() != null) {
							ps.println(ddUC + "_BLKSIZE=" + dcb.getBlksize());
							if (debug) Utils.log(false, "HCI001I", "MAP FILE  : " + ddUC + "_BLKSIZE=" + dcb.getBlksize());
						}
						if (dcb.getRecordFormat() != null) {
							String prot = dcb.toString(dcb.getRecordFormat());
							if (ddUC.startsWith("SORTIN") || ddUC.startsWith("SORTOUT") || ddUC.startsWith("SORTOF")) {
								if (dcb.getProtocol() != null && !dcb.getProtocol().isEmpty()) {
									// SYNCSORT only knows 'MV' for IBM data; override any RECFM
									// with that if the IBMV dataset protocol was seen before
									if (dcb.hasProtocol(DCB.Protocol.IBMV) || dcb.hasProtocol(DCB.Protocol.IBMVB)) {
										prot = "MV";
									}
								}
							}
							ps.println(ddUC + "_RECFM=" + prot);
							// The debug log shows the DCB record format, which may differ from the
							// "MV" value actually written.
							if (debug) Utils.log(false, "HCI001I", "MAP FILE  : " + ddUC + "_RECFM=" + dcb.toString(dcb.getRecordFormat()));
						}
					}
					// if the dcb values were different from the file, save it back to disk
					if (dcbChanged) {
						dcb.saveDCB();
						// If the base DSN is a GDG and dcb data was resolved (perhaps via a DD card override expanding '&' by data from the DCB),
						// then we must update the GDG base with the new format attributes from the resolved data
						if(dcb.isOrganization(DCB.Organization.GDG)) {
							String dsNamePath = dcb.getDatasetNamePath();
							DCB gdgDCB = DCBFactory.getInstance(
									dsNamePath.substring(dsNamePath.lastIndexOf(File.separator) + 1),
									dsNamePath,
									false
							);
							gdgDCB.mergeGDG(dcb);
							gdgDCB.saveDCB();
						}
						dcbChanged = false;
					} else dcb.unlockDCB();	// we read, but did not update this
				}
            }
		}
	}
	
	private static List<String> readSysinData() throws IOException {
		List<String> result = new ArrayList<>();
		try(BufferedReader br = new BufferedReader(new InputStreamReader(System.in))) {
        	String line = null;
	        while ((line=br.readLine()) != null) {
                result.add(line);
            }
		}
		return result;
	}

	private static List<String> readFileData(File input) throws IOException {
		List<String> result = new ArrayList<>();
		try(BufferedReader br = new BufferedReader(new FileReader(input))) {
        	String line = null;
	        while ((line=br.readLine()) != null) {
                result.add(line);
            }
		}
		return result;
	}

	private static List<String> filterUnsupportedSortOptions(List<String> lines) {
		List<String> result = new ArrayList<>(lines.size());
		for(String line : lines) {
			if(!line.startsWith("//")){
				line = filterUnsupportedSortOptions(line);
			}
			if(line != null) {
				result.add(line);
			}
		}
		return result;
    }

	private static void storeToFixedFile(List<String> lines, int lineLength, File outFile) throws IOException{
		try(PrintWriter pw = new PrintWriter(new FileOutputStream(outFile))) {
			for(String line : lines) {
				if (debug) Utils.log(false, "HCI001I", outFile.getName() + ": " + line);
				// No line separator is written, so fixed records are joined end to end. Lines
				// longer than lineLength are not cut: the format pads but never truncates.
				pw.write(rightPadding(line, lineLength));
			}
		}
	}

	private static String rightPadding(String str, int num) {
		return String.format("%1$-" + num + "s", str);
	}

	private static void storeToFile(List<String> lines, File outFile) throws IOException{
		try(PrintWriter pw = new PrintWriter(new FileOutputStream(outFile))) {
			for(String line : lines) {
				if (debug) Utils.log(false, "HCI001I", outFile.getName() + ": " + line);
				pw.write(line + System.lineSeparator());
			}
		}
	}

	private static List<String> removeIncludeStatements(List<String> lines) {
		List<String> result = new ArrayList<>(lines.size());
		for(String line : lines) {
			if(!line.startsWith("+INC")) {
				result.add(line);
			}
		}
		return result;
	}

	private static List<String> filterUnsupportedDDNames(List<String> lines) {
		List<String> result = new ArrayList<>(lines.size());
		boolean skipLine = false;
		for(String line : lines) {
			Matcher DDNameMatcher = DDName.matcher(line);
			if(DDNameMatcher.find()) {
				// The skip flag changes only on DD cards, so the continuation lines of an
				// unsupported DD are dropped along with it.
				skipLine = line.startsWith("//SORTLIB") || line.startsWith("//SORTWRK") || line.startsWith("//SORTWK");
			}
			if(skipLine) {
				continue;
			}
			result.add(line);
		}
		return result;
	}

	private static boolean checkIfSYSIPTasINPUT(List<String> lines) {
		for(String line : lines) {
			Matcher inpfilMatcher = INPFIL_PATTERN.matcher(line);
			if(inpfilMatcher.matches()) {
				String inpfilArgument = inpfilMatcher.group(1).trim();
				if("SYSIPT".equalsIgnoreCase(inpfilArgument)) {
					return true;
				}
			}
		}
		return false;
	}

	private static List<String> addSYSIPTSortinDD(List<String> lines) {
		String line1 = "//SORTIN  DD DISP=(SHR,KEEP,KEEP),";
		String line2 = "//   DSN=SYSIPT.txt, ";
		String line3 = "//   DCB=(RECFM=F,LRECL=80) ";
		// Inserting at indexes 1 to 3 places the SORTIN DD right after the first line. This needs
		// at least one line, or add throws IndexOutOfBoundsException.
		lines.add(1, line1);
		lines.add(2, line2);
		lines.add(3, line3);
		return lines;
	}

	private static List<String> getSortOptionsLines(List<String> lines) {
		List<String> result = new ArrayList<>(lines.size());
		for(String line : lines) {
			result.add(line);
			// The END line itself is kept in the options. If there is no END, every line is kept.
			if("END".equalsIgnoreCase(line.trim())) {
				break;
			}
		}
		return result;
	}

	private static List<String> getSYSIPTdata(List<String> lines) {
		List<String> result = new ArrayList<>(lines.size());
		boolean skip = true;
		for(String line : lines) {
			if(!skip) {
				result.add(line);
			}
			// The END line is excluded from the data. If there is no END, the result is empty.
			if("END".equalsIgnoreCase(line.trim())) {
				skip = false;
			}
		}
		return result;
	}

	private static List<String> getBlacklistedDDS() {
		return Arrays.asList("SORTLIB", "sortlib");
	}

	/**
	 * Order matters here. The OUTFIL keyword patterns strip options first, then the trailing-comma
	 * pattern tidies what is left, and only then does a bare "OUTFIL" line match the last pattern
	 * and get removed.
	 */
	private static final Pattern[] inputPatternsToIgnore = new Pattern[] {
			Pattern.compile("^\\s*OPTION PRINT.*?$"),
			Pattern.compile(",?\\s*WORK=.*?$"),
			Pattern.compile("^\\s*INPFIL .*?$"),
			Pattern.compile("^\\s*(MERGE|SORT).*(?<remove>(ORDER=\\w+,)|(,ORDER=\\w+)|(\\sORDER=\\w+)).*$"),
		// OUTFIL blksize, buflim, bufoff, cards, close, lrecl, open, pages
		// OUTFIL disk, esds, exit, freeout, ksds, notpmk, output, print, punch, reuse, rrds, span, syslst, tape, tol

		// catching OUTFIL options that contain '=' in them
			Pattern.compile("^\\s*OUTFIL .*?(?<remove>(BLKSIZE|BUFLIM|BUFOFF|CARDS|CLOSE|LRECL|OPEN|PAGES)=\\w+,?)"),

			Pattern.compile("^\\s*OUTFIL .*?(?<remove>(DISK|ESDS|EXIT|FREEOUT|KSDS|NOTPMK|OUTPUT|PRINT|PUNCH|REUSE|RRDS|SPAN|SYSLST|TAPE|TOL),?)"),

		// 'OUTFIL', then options are no more, but ends with a ',': prune the iterating comma away
			Pattern.compile("^\\s*OUTFIL .*?(?<remove>,)\\s*$"),
		// 'OUTFIL', then no options
			Pattern.compile("^\\s*OUTFIL\\s*$")

	};

	protected static String filterUnsupportedSortOptions(String line) {
		// options cannot extend beyond 72 characters
		if (line.length() > ACCEPTED_SYSIN_LINE_LENGTH)
			line = line.substring(0, ACCEPTED_SYSIN_LINE_LENGTH);

		for (Pattern inputPattern : inputPatternsToIgnore) {
			Matcher m = inputPattern.matcher(line);

			while (m.find()) {
				String removeGroup = null;
				try {
					removeGroup = m.group("remove");
				} catch (IllegalArgumentException ignored) {
					// pattern has no 'remove' group
				}

				if (removeGroup == null || "".equals(removeGroup)) {
					// removing the entire match
					line = line.substring(0, m.start()) + line.substring(m.end(), line.length());
				} else {
					// stripping only the matched option
					line = line.substring(0, m.start("remove")) + line.substring(m.end("remove"), line.length());
				}

				if (line.trim().isEmpty()) {
					return null;
				}

				// reset matcher to line and pattern for the remove operation
				m = inputPattern.matcher(line);
			}

		}

		return line;
	}

	// iterate through the cards that are sort specific (or sort-expanded proc specific)
	public static class CardIterator implements Iterator<String> {

		Iterator<String> iter;
		String nextCard;
		CardIterator nextLevelExpansion;
		boolean lastWasEOF;

		public CardIterator(LinkedList<String> cards, String name, boolean procOrStep) {
			iter = cards.iterator();

			nextCard = null;
			nextLevelExpansion = null;
			lastWasEOF = false;

			// For a procedure, cards are skipped up to its "CATALOGED PROCEDURE" header, so the
			// step search below starts inside that procedure.
			if (procOrStep) {
				// procedure expansion -- find the procedure name within this list
				// jumping over procedure steps is okay--they are stripped out by CardIterator
				while (iter.hasNext()) {
					if (iter.next().contains("CATALOGED PROCEDURE " + name)) {
						break;
					}
				}
			}

			// Look for the step that matches desired regular expression
			String lookFor = "^//" + Pattern.quote(name) + " .*$";
			while (iter.hasNext()) {
				String ucCard = iter.next();

				// break if the step name regex matches
				if (!ucCard.matches(lookFor)) continue;

				nextCard = ucCard;

				// do not break to a second level expansion on a procedure step card
				if (!ucCard.matches("^//.* +EXEC .*$")) {
					if (ucCard.matches("^//[^ ]* +PROC.*$")) {
						lookFor = "^//.* EXEC .*PGM=[^, ]*SORT.*";  // procedure found? look for an EXEC SORT
					}
					continue;
				}

				if (!ucCard.contains("PGM=") && !ucCard.contains("PROG=")) {
					// pull out the proc name from an //xxxx EXEC procname stmt
					String procName = ucCard.split("\\s+")[2];
					if (procName.startsWith("PROC=")) {
						procName = procName.substring(5);  // trim off keyword
					}
					procName = procName.split(",")[0];     // split off any+all params specified

					// The nested iterator walks the same list with its own cursor and is drained
					// before this level continues.
					nextLevelExpansion = new CardIterator(cards, procName,true);
					if (nextLevelExpansion != null && iter.hasNext()) {
						nextCard = iter.next();	// get card after 'exec'
					}
				}
				break;
			}
		}

		public boolean hasNext() {
			return nextLevelExpansion != null || nextCard != null;
		}

		public String next() {
			if (nextLevelExpansion != null) {
				if (nextLevelExpansion.hasNext()) {
					return nextLevelExpansion.next();
				}
				nextLevelExpansion = null;
			}

			String currentCard = nextCard;
			nextCard = null;
			while (iter.hasNext()) {
				nextCard = iter.next();
				// An EXEC or PEND card ends the step, so hasNext becomes false.
				if (nextCard.matches("^//.* EXEC .*$") || nextCard.matches("^//.* PEND.*$")) {
					// return that we've got no more cards to process if we hit program exec card or PEND card
					nextCard = null;
					break;
				}
				// ignore comment lines
				if (nextCard.startsWith("//*")) continue;
				// ignore SYSOUT cards
				if (nextCard.contains("SYSOUT=")) continue;
				// ignore /* directly after a /*
				if (lastWasEOF && nextCard.startsWith("/*")) continue;
				lastWasEOF = nextCard.startsWith("/*");		// note that /* marks the end of in-stream data
				break;
			}
			return currentCard;
		}

		public void remove() {
			iter.remove();
		}
	}

	public static void createSyncSortJCLFile(StepCard step, NameValue allSymbols, String workingDirectory, LinkedList<String> jclCards) {

		File jclCardFile = new File(workingDirectory + File.separator + "sort.jcl");

		try {
			// create a 'sort.jcl' file in the working directory
			jclCardFile.createNewFile();
			PrintStream jclCardStream = new java.io.PrintStream(jclCardFile);

			// work existing only in SORTGEN 1 and 2 ...
			// do nothing for other SORTGEN values, e.g. SORTGEN 0 (which == none)

			if(!allSymbols.contains("SORTGEN") || "1".equals(allSymbols.get("SORTGEN").evaluate(null))) {

				// allSymbols contains all PROC overrides and the PROC values themselves
				step.generate(jclCardStream, true);

				// add the step's data DDs, plus SYSIN
				for (DDCard aDD : step.stepDDs) {
					// skip system generated or SYSMDUMP or intrinsic stuff (non-data DD)
					if ((aDD.ddIntrdr || aDD.isSysout() || aDD.getDDName().startsWith("SYS") || aDD.getDDName().equals("vse_sysyin_param_prefix")) && !aDD.getDDName().equals("SYSIN")) continue;

					aDD.generate(jclCardStream, true, true);
				}

				// for SORTGEN 2, find the SORT program step to recreate cards for and populate the symbols with
			} else if (allSymbols.contains("SORTGEN") && "2".equals(allSymbols.get("SORTGEN").evaluate(null))) {

				// keep only the first part of a step.substep or step.substep.substep-type name
				String stepName = step.getStepName().split("\\.")[0];

				// Find the PROC, its step
				CardIterator cardIter = new CardIterator(jclCards, stepName, false);
				while (cardIter.hasNext()) {
					String ucCard = cardIter.next();
					// allSymbols has the list of &symbols to values, which were defined by the EXEC cards
					// for the PROC name passed in.
					String[] tokens = ucCard.split("[&]+");
					for (int i = 1; i < tokens.length; i++) {
						String name = tokens[i].split("[., ]")[0];
						NameValue pair = allSymbols.get(name);
						if (pair != null) {
							String value = pair.evaluate(allSymbols);
							if (value != null) {
								// replace .sign version first
								ucCard = ucCard.replace("&" + name + ".", value);
								// replace others
								ucCard = ucCard.replace("&" + name, value);
							}
						}
					}
					jclCardStream.println(ucCard);
				}
			}

			jclCardStream.close();
		} catch (IOException | SecurityException ignored) {

		}
	}

}
