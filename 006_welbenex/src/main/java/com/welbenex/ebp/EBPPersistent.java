/*
 * Keeps dispatcher objects across restarts, either as tagged text packets in a pair of alternating
 * swap files or, when the DB object store is enabled, through a shared JobPersistenceService. In
 * file mode, Init picks one swap file to read and the other to write. Each save appends one packet
 * to the output, and restore reads packets back one at a time, keeping leftover text in
 * RestoredLine between calls. After more than 1000 saves, CheckSwap closes and deletes the input
 * and reopens, so the file just written becomes the new input. File state is static and guarded by
 * the class lock, and the file methods do nothing while PersistenceDisabled is true, which is its
 * starting value.
 */
package com.welbenex.ebp;

import com.welbenex.persistence.JobPersistenceService;
import com.welbenex.persistence.JobPersistenceServiceImpl;
import com.welbenex.persistence.dto.JobInputDTO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/*
  Object store of EBP.  Dispatcher objects (job classes, initiators,
  job inputs, job groups and job outputs) are written as XML packets to
  one of two swap files, or kept in the database through the
  persistence service when the DB object store is enabled.
*/

public abstract class EBPPersistent {

    /**
     * Starts true, so the file-store methods return early until TurnOn is called; the database
     * methods do not consult this flag.
     */
    private static boolean PersistenceDisabled = true;

    /**
     * Set only by Init once both streams are open, and cleared by Finish.
     */
    private static boolean StoreIsOpen = false;
	private static BufferedReader StoreFileIn  = null;
	private static PrintStream    StoreFileOut = null;
	/**
	 * Remembers the input path so Finish can delete that file after closing it.
	 */
	private static String StoreFileNameIn = null;

	/**
	 * Counts packets written since the last Swap; save increments it but never calls CheckSwap, so
	 * callers must.
	 */
	private static int ObjectCountInStore     = 0;
	/**
	 * The check is strictly greater, so the swap happens on the first CheckSwap after the 1001st
	 * save.
	 */
	private static final int MAXOBJECTCOUNTINSTORE = 1000;

    protected static JobPersistenceService persistenceService = new JobPersistenceServiceImpl();

	@Deprecated
	public static synchronized void TurnOn () {
        PersistenceDisabled = false;
    }

    @Deprecated
	public static synchronized void TurnOff () {
        PersistenceDisabled = true;
    }

	/**
	 * Opens the store lazily when the first persistent object is built; the check is repeated
	 * under the class lock because calling Init on an open store would finish it and delete its
	 * input file.
	 */
	protected EBPPersistent() {

        if (PersistenceDisabled) return;

        synchronized (EBPPersistent.class) {
            if (!StoreIsOpen) { Init(); }
        }
	}

	/**
	 * This method makes it possible to open and re-open the store.
	 * An open store is finished first.
	 */
    @Deprecated
	public static synchronized void Init() {

		if (PersistenceDisabled) return;

		if (StoreIsOpen) { Finish(); }

		try {
            // The store folder falls back to the EBP home when the property is unset or blank, is
            // not a writable directory, or checking it throws.
            String work = EBPConfig.getPropertyString("objectstore");
            if (work == null || work.trim().isEmpty()) {
                work = EBP.getHome();
            }
            else {
                try {
                    Path folderPath = Paths.get(work);
                    if (!Files.isDirectory(folderPath) || !Files.isWritable(folderPath)) {
                        work = EBP.getHome();
                        EBP.log(true, "HCI830W");
                    }
                }
                catch (Throwable her) {
                    work = EBP.getHome();
                    EBP.log(true, "HCI830W");
                }
            }
			// With storefilename "ebp", the swap files are ebp1.xml and ebp2.xml in the chosen
			// folder.
			String storepathname = work+ File.separator
				+EBPConfig.getPropertyString("storefilename");

            File   inFile = null;
            File   outFile = null;
			String name1 = storepathname + "1.xml";
			String name2 = storepathname + "2.xml";
			File swap1 = new File(name1);
			File swap2 = new File(name2);
			// read from the newer non-empty swap file, write to the other one
			if (swap1.exists() && swap2.exists()
                 && (swap1.length() > 0) && (swap2.length() > 0)) {
				// When both files are non-empty, the newer one is read; on equal timestamps swap2
				// is read and swap1 is written.
				if (swap1.lastModified() > swap2.lastModified()) {
                    inFile = swap1;
                    outFile = swap2;
                    StoreFileNameIn = name1;
				}
				else {
                    inFile = swap2;
                    outFile = swap1;
                    StoreFileNameIn = name2;
				}
			}
            else if (swap1.exists() && swap1.length() > 0) {
                inFile = swap1;
                outFile = swap2;
                StoreFileNameIn = name1;
                outFile.createNewFile();
                ObjectCountInStore = 0;
            }
            else if (swap2.exists() && swap2.length() > 0) {
                inFile = swap2;
                outFile = swap1;
                StoreFileNameIn = name2;
                outFile.createNewFile();
                ObjectCountInStore = 0;
            }
			else {
                inFile = swap2;
                outFile = swap1;
                StoreFileNameIn = name2;
				inFile.createNewFile();
				outFile.createNewFile();
				ObjectCountInStore = 0;
			}
			// The input is decoded as UTF-8 and the output is written as UTF-8, so non-ASCII
			// text survives a swap.
			StoreFileIn = new BufferedReader(new InputStreamReader(new FileInputStream(inFile), Charset.forName("UTF-8")));
			// A PrintStream opened on a File truncates it, so the output always starts empty even
			// when it already existed.
			StoreFileOut= new PrintStream(outFile, "UTF-8");
			StoreIsOpen = true;
            // Drops text buffered from a previous store so restore cannot join it to packets from
            // the new input.
            RestoredLine = "";
		} catch (IOException iox) {
			// On failure StoreIsOpen stays false, so save then returns true and restore returns
			// null without touching any file.
			EBP.log(true, "HCI001E", "EBPPersistent.Init() store files not opened: " + iox.getLocalizedMessage());
		}
	}

	/**
	 * Resets the text buffered for restore.
	 */
    @Deprecated
	public static synchronized void ReInit() {
        // Unlike the other file methods, this runs even while persistence is disabled.
        RestoredLine = "";
	}

	/**
	 * This method is to quit a store and not open any others (stop persistence).
	 */
    @Deprecated
	public static synchronized void Finish() {

		if (PersistenceDisabled) return;

		try {
			// Deleting the input after closing it means the next Init finds only the output file
			// non-empty and reads from it. A SecurityException from the delete is ignored.
			if (StoreFileIn != null) {
				StoreFileIn.close();
				StoreFileIn = null;
				try {
					File f = new File(StoreFileNameIn);
					f.delete(); /* we don't need the old swap file any more */
				}
				catch (SecurityException sx) {
				}
			}
			if (StoreFileOut != null) {
				StoreFileOut.close();
				StoreFileOut = null;
			}
			StoreIsOpen = false;
		}
		catch (Exception eox) {
		}
	}

    @Deprecated
	public static synchronized void Swap() {

		if (PersistenceDisabled) return;

		// Order matters: Finish must close and delete the old input before Init chooses files. The
		// counter is reset here because Init resets it only in some branches.
		Finish();
		ReInit();
		Init();
		ObjectCountInStore = 0;
	}

    @Deprecated
	public static synchronized void CheckSwap() {

		if (PersistenceDisabled) return;

		if (ObjectCountInStore > MAXOBJECTCOUNTINSTORE) {
			Swap(); }
	}

    @Deprecated
	public synchronized boolean save() {
        if (PersistenceDisabled) {
            return true;
        }

        if (StoreIsOpen) {
            // The lock is on the class, which Init(), Finish() and Swap() also hold, so the
            // stream cannot be replaced while an object is written.
            synchronized (EBPPersistent.class) {
                // Checked again because Finish may have closed the store between the unlocked
                // check and taking the lock.
                if (!StoreIsOpen) {
                    return true;
                }
                // Each packet is an opening tag, the object's repr text and a closing tag ending
                // the line; restore finds the end of a packet by searching for that closing tag.
                if (this instanceof JobClass) {
                    JobClass aJobClass = (JobClass) this;
                    String aJobClassRepr = aJobClass.repr();
                    StoreFileOut.print("<jobclass>");
                    StoreFileOut.print(aJobClassRepr);
                    StoreFileOut.println("</jobclass>");
                }
                else if (this instanceof Initiator) {
                    Initiator anInitiator = (Initiator) this;
                    String    anInitRepr = anInitiator.repr();
                    StoreFileOut.print("<initiator>");
                    StoreFileOut.print(anInitRepr);
                    StoreFileOut.println("</initiator>");
                }
                else if (this instanceof JobInput) {
                    JobInput  aJobInput = (JobInput) this;
                    String    aJobInputRepr = aJobInput.repr();
                    StoreFileOut.print("<jobinput>");
                    StoreFileOut.print(aJobInputRepr);
                    StoreFileOut.println("</jobinput>");
                }
                else if (this instanceof JobGroup) {
                    JobGroup  aJobGroup = (JobGroup) this;
                    String    aJobGRepr = aJobGroup.repr(true);
                    StoreFileOut.print("<jobgroup>");
                    StoreFileOut.print(aJobGRepr);
                    StoreFileOut.println("</jobgroup>");
                }
                else if (this instanceof JobOutput) {
                    JobOutput aJobOutput = (JobOutput) this;
                    String jobOutRepr = aJobOutput.repr("");
                    StoreFileOut.print("<joboutput>");
                    StoreFileOut.print(jobOutRepr);
                    StoreFileOut.println("</joboutput>");
                }
                else {
                    EBP.log(true, "HCI001E", "EBPPersistent.save() unknown object");
                    return true;
                }
                // Flushing after each packet puts it in the file even if Finish is never reached.
                StoreFileOut.flush();
                ObjectCountInStore ++;
            }
        }
        else {
            return true;
        }

        return false;
	}

	/**
	 * Reads the next object from the open store.
	 */
    @Deprecated
	public static synchronized Object restore() {
		// Reads only from the input stream that Init opened; returns null when disabled or not
		// open.
		if (PersistenceDisabled) { return null; }

        if (StoreIsOpen) {
            return restore(StoreFileIn);
        }
        else {
            return null;
        }
    }

    /**
     * Runs only when the DB object store is enabled, whatever PersistenceDisabled says. An
     * SQLException stops the sequence, so later steps are skipped; it is printed to both standard
     * streams and rethrown as a RuntimeException.
     */
    public static synchronized void restoreAll() {
        if(EBPConfig.isDBObjectStoreEnabled()) {
            try {
                persistenceService.restoreJobClasses();
                persistenceService.restoreJobInitiators();
                persistenceService.restoreEBPPlexClassesAndInitiators();
                persistenceService.updateJobInputNodeIds();
                persistenceService.restoreJobInputs();
                persistenceService.restoreJobOutputs();

            }
            catch (SQLException x) {
                System.out.println( "EBP:  Restore Failed - Error:"+x.getLocalizedMessage() );
                System.err.println( "EBP:  Restore Failed - Error:"+x.getLocalizedMessage() );
                throw new RuntimeException("EBP:  Restore incorrect or incomplete - Error:" , x);
            }
        }
    }

    /**
     * Delegates without checking whether the DB object store is enabled.
     */
    public static synchronized void storeDTRSETP(Map<String, String> dtrSetpValues) {
         persistenceService.storeDTRSETP(dtrSetpValues);
    }

    public static synchronized void cleanOldJobInputData(long completedTimeInMillis) {
        if(EBPConfig.isDBObjectStoreEnabled()) {
            try {
                // Removes each job input whose completion time is before the cutoff. An
                // SQLException ends the loop, leaving the remaining inputs in place, and is only
                // logged.
                List<JobInputDTO> jobInputs = persistenceService.findJobInputsWithLessThanCompleteTimestamp(completedTimeInMillis);
                for (JobInputDTO jobInputDTO: jobInputs ) {
                   persistenceService.removeJobInput(jobInputDTO.persistID);
                }
            } catch (SQLException e) {
                EBP.log(true, "HCI001E", "Clean old jobInput data failed. Error:"+e.getLocalizedMessage() );
            }
        }
    }

	/**
	 * Text read from the store that restore has not consumed yet.
	 */
	public static String RestoredLine = "";

	/**
	 * Reads the next tagged packet from the reader and rebuilds the object it describes.
	 */
    @Deprecated
	public static synchronized Object restore(BufferedReader XMLFileReader) {
		// Also locks the reader, so restore calls with the same reader, including the one passed
		// here by restore(), cannot interleave their reads.
		synchronized (XMLFileReader) {
			try {
				StringBuilder restoredPacket = new StringBuilder();
				// A new line is read only when the buffer holds no '<'; text left after the
				// previous packet's closing tag may already start the next packet.
				if (RestoredLine.indexOf("<") < 0) {
                    // --- do we have still to read a line ?
					String newLine = XMLFileReader.readLine();
					if (newLine == null) {
                        return null; }
					RestoredLine = newLine + "\n";
				}
				int startTagStart = RestoredLine.indexOf("<");
				if (startTagStart < 0) {
                    return null; }
                // Text before the first '<' is discarded.
                if (startTagStart > 0) {
                    RestoredLine = RestoredLine.substring(startTagStart);
                    startTagStart = 0;
                }
				int startTagEnd   = RestoredLine.indexOf(">", startTagStart);
				// The tag is the text between '<' and the first '>', so "<jobinput>..." gives
				// "jobinput" and the end tag "</jobinput>".
				if (startTagEnd > 0) {
					String tagOfPacket = RestoredLine.substring(startTagStart + 1, startTagEnd);
					String endTag      = "</" + tagOfPacket + ">";
					String newLine;
					do {
						int endTagStart = RestoredLine.indexOf(endTag);
						// The start tag sits at index 0, so a match above 0 is the closing tag.
						// Lines, each with a restored newline, are appended until it appears, and
						// text after it stays buffered for the next call. At end of file the
						// partial packet is still parsed.
						if (endTagStart > 0) {
							int endTagEnd = endTagStart + endTag.length();
							restoredPacket.append(RestoredLine.substring(0, endTagEnd)); // grab line in buffer
							RestoredLine = RestoredLine.substring(endTagEnd);
							break;
                        }
						else {
							restoredPacket.append(RestoredLine); // grab line in buffer
                            newLine = XMLFileReader.readLine();
							if (newLine != null) {
                                RestoredLine = newLine + "\n"; }
						}
					} while (newLine != null);
				}
				if (restoredPacket.length() == 0) {
                    return null; }
				XMLDoc something = new XMLDoc(restoredPacket.toString());
				if (something == null) {
                    return null; }
				if (something.hasNext()) {
                    String aClassName = something.nextTag();
                    // A packet without a readable tag returns a String, not null, so callers must
                    // check the result type; the buffer is cleared so the next call reads fresh
                    // text.
                    if (aClassName == null) {
                        String brokenObjectLine = RestoredLine;
                        RestoredLine = "";
                        return new String("broken object: "+brokenObjectLine); }
                    // The tag chooses which class rebuilds itself from the inner document; an
                    // unknown tag yields null.
                    if (aClassName.equals("jobinput")) {
                        return new JobInput(something.nextXMLDoc()); }
                    if (aClassName.equals("joboutput")) {
                        return new JobOutput(something.nextXMLDoc()); }
                    if (aClassName.equals("jobgroup")) {
                        return new JobGroup(something.nextXMLDoc()); }
                    if (aClassName.equals("initiator")) {
                        return new Initiator(something.nextXMLDoc()); }
                    if (aClassName.equals("jobclass")) {
                        return new JobClass(something.nextXMLDoc()); }
                    return null; /* this object is not persistence capable */
                }
			}
			catch (Exception e) {
				// Any exception is logged and yields null, the same result as end of file.
				EBP.log(true, "HCI001E", "EBPPersistent.restore() unknown object");
				return null; /* returns null if object can not be restored */
			}
		}
		return null;
	}

    /**
     * Returns 0 when the DB object store is disabled.
     */
    public static synchronized int acquireJobUniqueId() {
       if(EBPConfig.isDBObjectStoreEnabled() ) {
           return persistenceService.acquireJobUniqueId();
       }
       return 0;
    }

    /**
     * Delegates without checking whether the DB object store is enabled.
     */
    public static synchronized Integer acquireJobUniqueIdFromSequence() {
        return persistenceService.acquireJobUniqueIdFromSequence();
    }

    /**
     * Returns 0 without updating anything when the DB object store is disabled.
     */
    public static synchronized long updateJobUniqueId(Integer uniqueId, String  state, String usedBy, long currentJobId, Boolean isAvailable) {
        if(EBPConfig.isDBObjectStoreEnabled() ) {
            return persistenceService.updateJobUniqueId(uniqueId, state, usedBy, currentJobId ,isAvailable);
        }
        return 0;
    }

}
