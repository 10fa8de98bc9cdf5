/*
 * Holds the attributes of one dataset (organization, record format, key layout, protocols and
 * more) and stores them as keys in a properties file shared by all datasets of a directory.
 * Loading reads that file, keeps this dataset's keys, fills only the attributes still unset and
 * then applies the organization default. A forUpdate load keeps the channel lock until saveDCB or
 * unlockDCB. Saving rereads the file under the lock, replaces this dataset's keys and rewrites the
 * whole file sorted. Catalogue errors are not thrown; they go into the static LastError.
 */
package com.welbenex.jcl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

import com.welbenex.pgm.Utils;

/**
 * The data control block of a dataset and its entry in the file-based catalogue.
 * The catalogue of a directory is the properties file ".dcb" in it, keyed
 * "&lt;DSNAME&gt;-&lt;attribute&gt;" (lrecl, recfm, dsorg, orient, proto, recmin, recavg, charset,
 * blksize, limit, keylen, keyoff, altkeyoffs, altkeylens, altkeydups, altkeygroups, label,
 * expdt, reuse, relate, associates, path). A dataset's entry lives in the catalogue of the
 * directory that holds the dataset. Updates are made under a file lock on the catalogue.
 */
public class DCB {

	public enum Organization { PS, PO, GDG, VS, TAPE }

	public enum Orientation { LINESEQUENTIAL, NONINDEXED, INDEXED, NUMBERED }

	public enum RecordFormat { F, FA, FB, FBA, FBS, FS, V, VA, VB, VBA, VBS, VS, U }

	public enum Protocol { EC, MF, MF3, MF8, ENV, REMOTE, CISAM, DISAM, EISAM, AS400, ACU, IBM, IBMV, IBMVB, IBMVBD, SYNC, VSQL, VDB, CB }

	/** Thrown for an attribute value that is not valid (or is a symbolic still to be resolved). */
	public class InvalidDCBException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public InvalidDCBException() {
			// As an inner class it reads the enclosing DCB's datasetName, so the message names the
			// dataset when one is known.
			super("Invalid DCB attribute" + (datasetName == null ? "" : " for " + datasetName));
		}
	}

	/** Text of the last catalogue error, empty when the last load went well. */
	public static String LastError = "";

	/**
	 * Name of a disk catalogue; tape catalogues are named with "_TAPE" appended.
	 */
	public static final String CATALOG_FILE = ".dcb";

	/**
	 * Catalogue name of the dataset; qualifyDatasetName may prefix it with the parent directory's
	 * name.
	 */
	protected String datasetName;
	protected String datasetNamePath;
	protected Organization organization;
	protected Orientation orientation;
	protected RecordFormat recordFormat;
	protected EnumSet<Protocol> protocols;
	protected Integer recordMinimum;
	protected Integer recordAverage;
	protected Integer lrecl;
	protected Integer blksize;
	protected Integer bufno;
	protected Integer bufsize;
	protected Integer limit;
	protected Integer[] keyOffset;
	protected Integer[] keyLength;
	protected Integer[] altKeyOffsets;
	protected Integer[] altKeyLengths;
	protected Boolean[] altKeyDuplicates;
	protected Integer[] altKeyGroups;
	protected String dcbPath;
	protected Properties properties;
	protected Integer label;
	protected String expdt;
	protected Boolean reuse;
	protected String relate;
	protected String[] associates;
	protected String path;
	/**
	 * Set by lock() and cleared by unlockDCB(); while it is set, lock() returns at once, so nested
	 * calls reuse the same channel.
	 */
	protected FileLock fileLock;
	protected RandomAccessFile lockFile;
	/**
	 * True when the last load found at least one key for this dataset, or after a save; removeDCB
	 * clears it.
	 */
	protected boolean onDisk;
	/**
	 * Set when loadDCB meets an I/O error; from then on, loadDCB and saveDCB of this instance
	 * return at once.
	 */
	protected boolean isDamaged;
	/**
	 * Set by most setters and by merge when the stored entry differs; a forUpdate load writes the
	 * entry back when it is set.
	 */
	protected boolean changed;
	protected String charset;
	protected int notSticky;
	protected boolean tapeDCB;
	/**
	 * Set by deleteDCB so that a later saveDCB writes nothing; loadDCB clears it.
	 */
	protected boolean deleted;

	public DCB() {
	}

	/**
	 * Copies names, attributes and state, but not the lock or the loaded properties; the protocol
	 * set is copied, while the key arrays are shared.
	 */
	public DCB(DCB cpy) {
		datasetName = cpy.datasetName;
		datasetNamePath = cpy.datasetNamePath;
		tapeDCB = cpy.tapeDCB;
		copyAttributes(cpy, false);
		charset = cpy.charset;
		dcbPath = cpy.dcbPath;
		onDisk = cpy.onDisk;
		isDamaged = cpy.isDamaged;
		notSticky = cpy.notSticky;
	}

	public DCB(String dsn, String dsnPath) {
		this(dsn, dsnPath, false, false);
	}

	public DCB(String dsn, String dsnPath, boolean forUpdate) {
		this(dsn, dsnPath, forUpdate, false);
	}

	/**
	 * Loads at once; with forUpdate, the new DCB normally still holds the catalogue lock when the
	 * constructor returns.
	 */
	public DCB(String dsn, String dsnPath, boolean forUpdate, boolean isTapeCatalog) {
		datasetName = dsn;
		datasetNamePath = dsnPath;
		tapeDCB = isTapeCatalog;
		loadDCB(forUpdate);
	}

	// ===================== catalogue ========================================

	/**
	 * The catalogue file for a dataset path: ".dcb" (".dcb_TAPE" for tapes) in its directory. A
	 * directory path not named after the dataset is the directory that holds the dataset.
	 */
	protected static File catalogFile(String dsn, String dsnPath, boolean tape) {
		// a bare dataset name: the catalogue of the first data library (ebp.datalib.N) that holds it
		if (dsnPath != null && !dsnPath.isEmpty() && dsnPath.indexOf(File.separatorChar) < 0) {
			// For example, dsnPath "CUST.DAT" (no separator) is looked up in each data library in
			// turn; if none holds CUST.DAT keys, the code below resolves it against the working
			// directory.
			for (String lib : Utils.DataLib(true)) {
				File cat = new File(lib, CATALOG_FILE + (tape ? "_TAPE" : ""));
				if (holds(cat, dsn)) return cat;
			}
		}
		File f = dsnPath == null ? null : new File(dsnPath).getAbsoluteFile();
		// A directory not named after the dataset is the parent itself. For example, dsn A.B with
		// path /data gives /data/.dcb, and path /data/A.B gives /data/.dcb too.
		File parent = f == null || !f.isDirectory() || dsn == null || dsn.equalsIgnoreCase(f.getName())
				? (f == null ? null : f.getParentFile()) : f;
		// A null path falls back to the catalogue of the current directory.
		if (parent == null) parent = new File(".").getAbsoluteFile();
		return new File(parent, CATALOG_FILE + (tape ? "_TAPE" : ""));
	}

	/**
	 * The catalogue name of the dataset: a generation file G0001V00 is named after its base
	 * directory (BASE.G0001V00), as is an undotted member of a dotted directory.
	 */
	protected void qualifyDatasetName() {
		// Needs datasetNamePath non-null; every caller checks that first.
		File dsnFile = new File(datasetNamePath);
		if (datasetName == null) datasetName = dsnFile.getName();
		if (dsnFile.isDirectory()) return;
		File parent = dsnFile.getParentFile();
		if (parent == null || !parent.isDirectory()) return;
		// For example, /gdg/PAY.HIST/G0003V00 becomes PAY.HIST.G0003V00, and /lib/MY.LIB/MEMBER
		// becomes MY.LIB.MEMBER, while /data/A.B keeps its own name.
		if (datasetName.matches("G[0-9]{4}V00") || (!datasetName.contains(".") && parent.getName().contains("."))) {
			datasetName = parent.getName() + "." + datasetName;
		}
	}

	/** Whether a catalogue key is an attribute of the dataset ("&lt;dsname&gt;-"; names in any case). */
	private static boolean isEntryOf(String key, String prefix) {
		// The match ignores case and allows no further '-' after the prefix, so dataset A does not
		// pick up the keys of dataset A-B: key "A-B-lrecl" has a '-' after prefix "A-".
		return key.regionMatches(true, 0, prefix, 0, prefix.length()) && key.indexOf('-', prefix.length()) < 0;
	}

	private static Properties readCatalog(File f) throws IOException {
		Properties p = new Properties();
		// A missing catalogue reads as empty, so a dataset never catalogued simply has no keys.
		if (f.exists()) {
			try (java.io.FileInputStream in = new java.io.FileInputStream(f)) {
				p.load(in);
			}
		}
		return p;
	}

	/** Reads the catalogue file through the locked channel. */
	private Properties readLocked() throws IOException {
		// Reads through the RandomAccessFile that holds the lock, so lock() must have run first.
		byte[] data = new byte[(int) lockFile.length()];
		lockFile.seek(0);
		lockFile.readFully(data);
		Properties p = new Properties();
		p.load(new ByteArrayInputStream(data));
		return p;
	}

	private void lock() throws IOException {
		if (fileLock != null) return;
		File cat = new File(dcbPath);
		// Mode "rw" creates the catalogue file when it is missing.
		lockFile = new RandomAccessFile(cat, "rw");
		try {
			// Blocks until no other process holds the lock. A second lock from this JVM on the
			// same file throws OverlappingFileLockException, which is rethrown as an IOException
			// after the file is closed.
			fileLock = lockFile.getChannel().lock();
		} catch (IOException | OverlappingFileLockException e) {
			lockFile.close();
			lockFile = null;
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Reloads without locking and returns lockFile, which is null unless an earlier lock is still
	 * held.
	 */
	public synchronized RandomAccessFile loadDCB() {
		loadDCB(false);
		return lockFile;
	}

	/**
	 * Loads the catalogue entry and merges it into the attributes set so far (attributes
	 * already set are kept; {@link #isChanged()} tells whether they differ from the entry).
	 * Attributes still unset get their defaults. With forUpdate the catalogue stays locked until
	 * {@link #saveDCB()} or {@link #unlockDCB()}; a dataset without entry is then catalogued.
	 */
	public synchronized void loadDCB(boolean forUpdate) {
		// Once damaged, this DCB is never reloaded.
		if (isDamaged || datasetNamePath == null) return;
		properties = new Properties();
		deleted = false;
		// Device paths and NUL: have no catalogue: properties is left empty and no defaults are
		// set.
		if (datasetNamePath.startsWith("/dev") || datasetNamePath.equalsIgnoreCase("NUL:")) return;
		qualifyDatasetName();
		File cat = catalogFile(datasetName, datasetNamePath, tapeDCB);
		dcbPath = cat.getPath();
		try {
			Properties all;
			// Locking needs the catalogue's directory; without it, the read is unlocked and
			// saveDCB later writes nothing.
			if (forUpdate && cat.getParentFile().isDirectory()) {
				lock();
				all = readLocked();
			} else {
				all = readCatalog(cat);
			}
			String prefix = datasetName + "-";
			for (String key : all.stringPropertyNames()) {
				if (isEntryOf(key, prefix)) properties.put(key, all.getProperty(key));
			}
			// onDisk reflects only this dataset's keys, not whether the file exists.
			onDisk = !properties.isEmpty();
			changed = false;
			// merge compares the attributes set before the load with the stored ones and sets
			// changed; setDefaultAttributes may then set it as well when organization was missing.
			merge(properties);
			setDefaultAttributes();
			LastError = "";
			// A new dataset, or one whose preset attributes differ from the stored ones, is
			// written back at once. saveDCB releases the lock, so it is taken again to keep the
			// catalogue locked for the caller.
			if (forUpdate && (!onDisk || changed)) {
				saveDCB();
				if (cat.getParentFile().isDirectory()) lock();
			}
		} catch (IOException e) {
			// An I/O error marks the DCB damaged, which stops later loads and saves of this
			// instance.
			LastError = "DCB catalogue " + dcbPath + ": " + e.getMessage();
			isDamaged = true;
		}
	}

	/** Writes the attributes to the catalogue entry (and releases the lock). */
	public synchronized void saveDCB() {
		// Same early exits as loadDCB, so device paths are never catalogued.
		if (isDamaged || datasetNamePath == null) return;
		if (datasetNamePath.startsWith("/dev") || datasetNamePath.equalsIgnoreCase("NUL:")) return;
		qualifyDatasetName();
		File cat = catalogFile(datasetName, datasetNamePath, tapeDCB);
		dcbPath = cat.getPath();
		// A deleted entry, or a catalogue directory that does not exist, means nothing is written.
		if (deleted || !cat.getParentFile().isDirectory()) return;
		try {
			// Rereading under the lock keeps entries of other datasets written since this DCB was
			// loaded.
			lock();
			Properties all = readLocked();
			String prefix = datasetName + "-";
			// All old keys of this dataset go first, so an attribute that is now unset leaves no
			// stale key.
			all.keySet().removeIf(k -> isEntryOf((String) k, prefix));
			properties = toProperties();
			all.putAll(properties);
			writeLocked(all);
			onDisk = true;
			changed = false;
		} catch (IOException e) {
			LastError = "DCB catalogue " + dcbPath + ": " + e.getMessage();
		} finally {
			// The lock is released here even after a failed write, which ends a forUpdate session.
			unlockDCB();
		}
	}

	/**
	 * Keys are written sorted, one per line, in ISO-8859-1; the file is truncated first so a
	 * shorter catalogue leaves no old tail.
	 */
	private void writeLocked(Properties all) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (java.util.Map.Entry<String, String> e : new TreeMap<String, String>((java.util.Map) all).entrySet()) {
			out.write((escape(e.getKey(), true) + "=" + escape(e.getValue(), false) + "\n").getBytes(StandardCharsets.ISO_8859_1));
		}
		byte[] data = out.toByteArray();
		lockFile.setLength(0);
		lockFile.seek(0);
		lockFile.write(data);
	}

	/** Escapes a key or value as properties text (Latin-1 with \\u escapes). */
	private static String escape(String s, boolean isKey) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\': b.append("\\\\"); break;
				case '\t': b.append("\\t"); break;
				case '\n': b.append("\\n"); break;
				case '\r': b.append("\\r"); break;
				case '\f': b.append("\\f"); break;
				// In a key, these separators and comment signs are escaped; in a value they are
				// kept, because only the first unescaped separator on a line splits it.
				case '=': case ':': case '#': case '!': b.append(isKey ? "\\" : "").append(c); break;
				// A space is escaped in keys and at the start of a value, where Properties.load
				// would otherwise drop it.
				case ' ': b.append(i == 0 || isKey ? "\\ " : " "); break;
				default:
					if (c < 0x20 || c > 0xff) b.append(String.format("\\u%04X", (int) c));
					else b.append(c);
			}
		}
		return b.toString();
	}

	/**
	 * Both fields are cleared even when release or close fails, so the next lock() opens a fresh
	 * channel.
	 */
	public synchronized void unlockDCB() {
		try {
			if (fileLock != null) fileLock.release();
			if (lockFile != null) lockFile.close();
		} catch (IOException e) {
			LastError = e.getMessage();
		}
		fileLock = null;
		lockFile = null;
	}

	/** Removes the catalogue entry of this dataset (a later saveDCB leaves it removed). */
	public synchronized void deleteDCB() {
		// Marks the DCB deleted so that a later saveDCB does not write the entry back.
		removeDCB(datasetName);
		deleted = true;
	}

	public void removeDCB(String dsn) {
		if (dsn == null || datasetNamePath == null) return;
		File cat = catalogFile(dsn, datasetNamePath, tapeDCB);
		// Without a catalogue file there is nothing to remove; going on would make lock() create
		// one.
		if (!cat.exists()) return;
		dcbPath = cat.getPath();
		try {
			lock();
			Properties all = readLocked();
			String prefix = dsn + "-";
			// The file is rewritten only when at least one key was removed.
			if (all.keySet().removeIf(k -> isEntryOf((String) k, prefix))) {
				writeLocked(all);
			}
			onDisk = false;
		} catch (IOException e) {
			LastError = "DCB catalogue " + dcbPath + ": " + e.getMessage();
		} finally {
			unlockDCB();
		}
	}

	public static boolean exists(String dsn, String dsnPath) {
		return exists(dsn, dsnPath, false);
	}

	/** Whether the catalogue of the dataset's directory holds an entry for it. */
	public static boolean exists(String dsn, String dsnPath, boolean isTapeCatalog) {
		// In database mode, the check goes to DCBDB instead of the catalogue files.
		if (DCBFactory.isModeDcbDB()) return DCBDB.exists(dsn, dsnPath, isTapeCatalog);
		if (dsn == null) return false;
		// With no path, the name is used as the path, so a bare name is searched for in the data
		// libraries first.
		return holds(catalogFile(dsn, dsnPath == null ? dsn : dsnPath, isTapeCatalog), dsn);
	}

	/** Whether the catalogue file holds an entry for the dataset. */
	private static boolean holds(File catalog, String dsn) {
		try {
			Properties all = readCatalog(catalog);
			String prefix = dsn + "-";
			for (String key : all.stringPropertyNames()) {
				if (isEntryOf(key, prefix)) return true;
			}
		} catch (IOException e) {
			LastError = e.getMessage();
		}
		return false;
	}

	// ===================== merging ==========================================

	/** The attributes as catalogue properties ("&lt;dsname&gt;-&lt;attr&gt;"). */
	protected Properties toProperties() {
		Properties p = new Properties();
		String k = datasetName + "-";
		// A GDG organization is stored as PS for a generation name such as BASE.G0001V00, and the
		// field itself becomes PS too.
		if (organization == Organization.GDG && datasetName.matches("^.*G[0-9]{4}V00.*")) organization = Organization.PS;
		put(p, k + "dsorg", organization == null ? null : toString(organization));
		put(p, k + "orient", orientation == null ? null : toString(orientation));
		put(p, k + "recfm", recordFormat == null ? null : toString(recordFormat));
		// put drops null and empty values, so an unset attribute writes no key. For example,
		// protocols {MF, IBMV} are written "MF:IBMV:".
		put(p, k + "proto", protocols == null || protocols.isEmpty() ? null : toString(protocols));
		put(p, k + "recmin", toString(recordMinimum));
		put(p, k + "recavg", toString(recordAverage));
		put(p, k + "lrecl", toString(lrecl));
		put(p, k + "blksize", toString(blksize));
		put(p, k + "limit", toString(limit));
		put(p, k + "keylen", toString(keyLength));
		put(p, k + "keyoff", toString(keyOffset));
		put(p, k + "altkeyoffs", toString(altKeyOffsets));
		put(p, k + "altkeylens", toString(altKeyLengths));
		put(p, k + "altkeydups", toString(altKeyDuplicates));
		put(p, k + "altkeygroups", toString(altKeyGroups));
		put(p, k + "label", toString(label));
		put(p, k + "expdt", expdt);
		put(p, k + "reuse", toString(reuse));
		put(p, k + "relate", relate);
		put(p, k + "associates", associates == null || associates.length == 0 ? null : toString(associates));
		put(p, k + "path", path);
		put(p, k + "charset", charset);
		return p;
	}

	private static void put(Properties p, String key, String value) {
		if (value != null && !value.isEmpty()) p.setProperty(key, value);
	}

	/**
	 * Takes the catalogue values of this dataset ("&lt;dsname&gt;-&lt;attr&gt;") for the attributes not
	 * set yet; an attribute already set to another value marks the DCB as changed.
	 */
	public void merge(Properties props) {
		if (props == null || datasetName == null) return;
		// The stored entry is parsed into a scratch DCB, whose values only fill the gaps here.
		DCB stored = new DCB();
		stored.datasetName = datasetName;
		String k = datasetName + "-";
		for (String key : props.stringPropertyNames()) {
			if (!key.regionMatches(true, 0, k, 0, k.length())) continue;
			try {
				stored.setAttribute(key.substring(k.length()), props.getProperty(key));
			} catch (InvalidDCBException | NumberFormatException e) {
				// A bad value is recorded in LastError and skipped, while the other attributes
				// still load.
				LastError = "Invalid catalogue value " + key + " of " + dcbPath;
			}
		}
		merge2(stored);
		// For example, lrecl 80 set before the load and a stored lrecl of 100 keep 80 and set
		// changed; an unset lrecl simply takes 100 and stays unchanged.
		changed = !toProperties().equals(stored.toProperties());
	}

	/** Sets one attribute from its catalogue text. */
	protected void setAttribute(String attr, String v) {
		// Empty values are ignored and unknown names fall to default. A bad number throws
		// NumberFormatException, and an unknown enum name throws InvalidDCBException.
		if (v == null || v.isEmpty()) return;
		switch (attr) {
			case "lrecl": lrecl = Integer.valueOf(v.trim()); break;
			case "recfm": setRecordFormat(v); break;
			case "dsorg": setOrganization(v); break;
			case "orient": setOrientation(v); break;
			case "proto": setProtocol(v); break;
			case "recmin": recordMinimum = Integer.valueOf(v.trim()); break;
			case "recavg": recordAverage = Integer.valueOf(v.trim()); break;
			case "charset": charset = v; break;
			case "blksize": blksize = Integer.valueOf(v.trim()); break;
			case "limit": limit = Integer.valueOf(v.trim()); break;
			case "keylen": keyLength = toIntegers(v); break;
			case "keyoff": keyOffset = toIntegers(v); break;
			case "altkeyoffs": altKeyOffsets = toIntegers(v); break;
			case "altkeylens": altKeyLengths = toIntegers(v); break;
			case "altkeygroups": altKeyGroups = toIntegers(v); break;
			case "altkeydups": {
				// For example, "true,false" gives [TRUE, FALSE]; any word other than true, in any
				// case, becomes FALSE.
				String[] s = v.split(",");
				altKeyDuplicates = new Boolean[s.length];
				for (int i = 0; i < s.length; i++) altKeyDuplicates[i] = Boolean.valueOf(s[i].trim());
				break;
			}
			case "label": label = Integer.valueOf(v.trim()); break;
			case "expdt": expdt = v; break;
			case "reuse": reuse = Boolean.valueOf(v.trim()); break;
			case "relate": relate = v; break;
			case "associates": associates = v.split(","); break;
			case "path": path = v; break;
			default: break;
		}
	}

	private static Integer[] toIntegers(String v) {
		String[] s = v.split(",");
		Integer[] r = new Integer[s.length];
		for (int i = 0; i < s.length; i++) r[i] = Integer.valueOf(s[i].trim());
		return r;
	}

	private void copyAttributes(DCB o, boolean onlyUnset) {
		if (!onlyUnset || organization == null) organization = o.organization;
		if (!onlyUnset || orientation == null) orientation = o.orientation;
		if (!onlyUnset || recordFormat == null) recordFormat = o.recordFormat;
		// An empty protocol set counts as unset. Protocols are copied into a new set, while the
		// arrays are shared with the other DCB.
		if (!onlyUnset || protocols == null || protocols.isEmpty()) protocols = o.protocols == null ? null : EnumSet.copyOf(o.protocols);
		if (!onlyUnset || recordMinimum == null) recordMinimum = o.recordMinimum;
		if (!onlyUnset || recordAverage == null) recordAverage = o.recordAverage;
		if (!onlyUnset || lrecl == null) lrecl = o.lrecl;
		if (!onlyUnset || blksize == null) blksize = o.blksize;
		if (!onlyUnset || bufno == null) bufno = o.bufno;
		if (!onlyUnset || bufsize == null) bufsize = o.bufsize;
		if (!onlyUnset || limit == null) limit = o.limit;
		if (!onlyUnset || keyOffset == null) keyOffset = o.keyOffset;
		if (!onlyUnset || keyLength == null) keyLength = o.keyLength;
		if (!onlyUnset || altKeyOffsets == null) altKeyOffsets = o.altKeyOffsets;
		if (!onlyUnset || altKeyLengths == null) altKeyLengths = o.altKeyLengths;
		if (!onlyUnset || altKeyDuplicates == null) altKeyDuplicates = o.altKeyDuplicates;
		if (!onlyUnset || altKeyGroups == null) altKeyGroups = o.altKeyGroups;
		if (!onlyUnset || label == null) label = o.label;
		if (!onlyUnset || expdt == null) expdt = o.expdt;
		if (!onlyUnset || reuse == null) reuse = o.reuse;
		if (!onlyUnset || relate == null) relate = o.relate;
		if (!onlyUnset || associates == null) associates = o.associates;
		if (!onlyUnset || path == null) path = o.path;
		if (!onlyUnset || charset == null) charset = o.charset;
	}

	/** Takes every attribute the other DCB has set. */
	public void merge(DCB other) {
		if (other == null) return;
		// Takes all of other's attributes, then restores from the snapshot those other leaves
		// null. For example, this lrecl 80 and recfm FB with other lrecl 100 and recfm null give
		// lrecl 100 and recfm FB.
		DCB set = new DCB(this);
		copyAttributes(other, false);
		merge2(set);
	}

	/** Takes from the other DCB the attributes not set here. */
	public void merge2(DCB other) {
		if (other == null) return;
		copyAttributes(other, true);
	}

	/** A generation takes the attributes of its base (or provisional file), the GDG limit too, but stays a sequential dataset. */
	public void mergeGDG(DCB other) {
		if (other == null) return;
		Organization keep = organization;
		copyAttributes(other, true);
		// A generation with GDG or no organization becomes PS, and any other organization it had
		// is kept; changed is set in either case.
		organization = keep == null || keep == Organization.GDG ? Organization.PS : keep;
		changed = true;
	}

	/**
	 * Defaults from the configuration (keys "DEFAULT-&lt;attr&gt;") for the attributes not set yet.
	 */
	public void mergeDefaultAttributes(Properties props) {
		if (props == null) return;
		DCB defaults = new DCB();
		for (String key : props.stringPropertyNames()) {
			// Only DEFAULT- keys count; cutting the 8 characters of that prefix leaves the
			// attribute name.
			if (!key.startsWith("DEFAULT-")) continue;
			try {
				defaults.setAttribute(key.substring(8), props.getProperty(key));
			} catch (InvalidDCBException | NumberFormatException e) {
				LastError = "";
			}
		}
		// Organization never comes from the defaults; setDefaultAttributes decides it from the
		// path.
		defaults.organization = null;
		merge2(defaults);
	}

	/** A dataset without organization is sequential (a directory is a library). */
	public void setDefaultAttributes() {
		if (organization == null) {
			// For example, a path that is a directory gets PO, while a file or a missing path gets
			// PS.
			organization = datasetNamePath != null && new File(datasetNamePath).isDirectory() ? Organization.PO : Organization.PS;
			changed = true;
		}
	}

	// ===================== attributes =======================================

	public String getDatasetName() { return datasetName; }
	public void setDatasetName(String dsn) { datasetName = dsn; }
	public String getDatasetNamePath() { return datasetNamePath; }
	public void setDatasetNamePath(String p) { datasetNamePath = p; }
	public String getDcbPath() { return dcbPath; }
	public String getPath() { return path; }
	public void setPath(String p) { path = p; changed = true; }

	public Organization getOrganization() { return organization; }
	public void setOrganization(Organization o) { organization = o; changed = true; }
	public void setOrganization(String o) throws InvalidDCBException {
		// A blank name clears the organization without setting changed, and an unknown name throws
		// InvalidDCBException; setOrientation and setRecordFormat follow the same rule.
		if (o == null || o.trim().isEmpty()) { organization = null; return; }
		try {
			organization = Organization.valueOf(o.trim().toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new InvalidDCBException();
		}
		changed = true;
	}
	public boolean isOrganization(Organization o) { return organization == o; }

	public Orientation getOrientation() { return orientation; }
	public void setOrientation(Orientation o) { orientation = o; changed = true; }
	public void setOrientation(String o) throws InvalidDCBException {
		if (o == null || o.trim().isEmpty()) { orientation = null; return; }
		try {
			orientation = Orientation.valueOf(o.trim().toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new InvalidDCBException();
		}
		changed = true;
	}
	public boolean isOrientation(Orientation o) { return orientation == o; }
	public boolean isIndexed() { return orientation == Orientation.INDEXED; }
	public boolean isNumbered() { return orientation == Orientation.NUMBERED; }

	public RecordFormat getRecordFormat() { return recordFormat; }
	public void setRecordFormat(RecordFormat r) { recordFormat = r; changed = true; }
	public void setRecordFormat(String r) throws InvalidDCBException {
		if (r == null || r.trim().isEmpty()) { recordFormat = null; return; }
		try {
			recordFormat = RecordFormat.valueOf(r.trim().toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new InvalidDCBException();
		}
		changed = true;
	}
	/**
	 * Each F-prefixed format (F, FA, FB, FBA, FBS, FS) counts as fixed, each V-prefixed one as
	 * variable, and U as neither.
	 */
	public boolean isFixed() { return recordFormat != null && recordFormat.name().startsWith("F"); }
	public static boolean isVariableLengthFormat(RecordFormat r) { return r != null && r.name().startsWith("V"); }

	/** The protocols as path prefix, e.g. "IBMV:" ("" when none). */
	public String getProtocol() {
		// For example, {MF, IBMV} gives "MF:IBMV:", in enum order with a trailing colon.
		if (protocols == null) return "";
		StringBuilder b = new StringBuilder();
		for (Protocol p : protocols) b.append(p.name()).append(':');
		return b.toString();
	}
	/**
	 * With no protocols a new empty set is returned; otherwise it is the field itself, so changes
	 * to it reach this DCB.
	 */
	public EnumSet<Protocol> getProtocols() { return protocols == null ? EnumSet.noneOf(Protocol.class) : protocols; }
	public boolean hasProtocol(Protocol p) { return protocols != null && protocols.contains(p); }

	/** Replaces the protocols by the ones named (separated by ':', ',' or blanks). */
	public void setProtocol(String p) throws InvalidDCBException {
		EnumSet<Protocol> set = parseProtocols(p);
		// An empty result is stored as null, so an empty protocol text clears the protocols.
		protocols = set.isEmpty() ? null : set;
		changed = true;
	}
	public void addProtocol(String p) throws InvalidDCBException {
		EnumSet<Protocol> set = parseProtocols(p);
		if (set.isEmpty()) return;
		if (protocols == null) protocols = EnumSet.noneOf(Protocol.class);
		protocols.addAll(set);
		changed = true;
	}
	public void addProtocol(Protocol p) {
		if (protocols == null) protocols = EnumSet.noneOf(Protocol.class);
		protocols.add(p);
		changed = true;
	}
	public void removeProtocol(String p) throws InvalidDCBException {
		// A set emptied here stays non-null, and toProperties still writes no proto key for it.
		if (protocols != null) protocols.removeAll(parseProtocols(p));
		changed = true;
	}
	private EnumSet<Protocol> parseProtocols(String p) {
		EnumSet<Protocol> set = EnumSet.noneOf(Protocol.class);
		if (p == null) return set;
		// For example, "ibmv: mf" splits on colons, commas and blanks into IBMV and MF. One
		// unknown name throws InvalidDCBException before any field is touched.
		for (String s : p.split("[:,\\s]+")) {
			if (s.isEmpty()) continue;
			try {
				set.add(Protocol.valueOf(s.toUpperCase()));
			} catch (IllegalArgumentException e) {
				throw new InvalidDCBException();
			}
		}
		return set;
	}

	public Integer getLrecl() { return lrecl; }
	public void setLrecl(Integer l) { lrecl = l; changed = true; }
	/**
	 * The record maximum and lrecl are the same field.
	 */
	public Integer getRecordMaximum() { return lrecl; }
	public void setRecordMaximum(Integer l) { lrecl = l; changed = true; }
	public Integer getRecordMinimum() { return recordMinimum; }
	public void setRecordMinimum(Integer l) { recordMinimum = l; changed = true; }
	public Integer getRecordAverage() { return recordAverage; }
	public void setRecordAverage(Integer l) { recordAverage = l; changed = true; }
	public Integer getBlksize() { return blksize; }
	public void setBlksize(Integer b) { blksize = b; changed = true; }
	public Integer getBufno() { return bufno; }
	/**
	 * bufno and bufsize are never written to the catalogue, and setting them does not set changed.
	 */
	public void setBufno(Integer b) { bufno = b; }
	public Integer getBufSize() { return bufsize; }
	public void setBufSize(Integer b) { bufsize = b; }
	public Integer getLimit() { return limit; }
	public void setLimit(Integer l) { limit = l; changed = true; }
	public Integer[] getKeyOffset() { return keyOffset; }
	public void setKeyOffset(Integer[] k) { keyOffset = k; changed = true; }
	public Integer[] getKeyLength() { return keyLength; }
	public void setKeyLength(Integer[] k) { keyLength = k; changed = true; }
	public Integer[] getAltKeyOffsets() { return altKeyOffsets; }
	public void setAltKeyOffsets(Integer[] k) { altKeyOffsets = k; changed = true; }
	public Integer[] getAltKeyLengths() { return altKeyLengths; }
	public void setAltKeyLengths(Integer[] k) { altKeyLengths = k; changed = true; }
	public Boolean[] getAltKeyDuplicates() { return altKeyDuplicates; }
	public void setAltKeyDuplicates(Boolean[] k) { altKeyDuplicates = k; changed = true; }
	public Integer[] getAltKeyGroups() { return altKeyGroups; }
	public void setAltKeyGroups(Integer[] k) { altKeyGroups = k; changed = true; }
	public Integer getLabel() { return label; }
	public void setLabel(Integer l) { label = l; changed = true; }
	public String getExpdt() { return expdt; }
	public void setExpdt(String e) { expdt = e; changed = true; }
	public void setTapeExpirationDate(String e) { expdt = e; changed = true; }
	public Boolean getReuse() { return reuse; }
	public void setReuse(Boolean r) { reuse = r; changed = true; }
	public boolean isReuseable() { return Boolean.TRUE.equals(reuse); }
	public String getRelate() { return relate; }
	public void setRelate(String r) { relate = r; changed = true; }
	public String[] getAssociates() { return associates; }
	public void setAssociates(String[] a) { associates = a; changed = true; }
	public void addAssociate(String a) {
		// A duplicate is not added, but the DCB is marked changed either way.
		List<String> l = associates == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(associates));
		if (!l.contains(a)) l.add(a);
		associates = l.toArray(new String[0]);
		changed = true;
	}
	public String getCharset() { return charset; }
	public void setCharset(String c) { charset = c; changed = true; }
	public boolean isCharset(String c) { return charset != null && charset.equalsIgnoreCase(c); }

	public boolean isTapeDCB() { return tapeDCB; }
	public void setTapeDCB() { tapeDCB = true; }
	public boolean isChanged() { return changed; }
	public boolean isDamaged() { return isDamaged; }
	public boolean onDisk() { return onDisk; }
	/**
	 * True once a load has started, including for device paths.
	 */
	public boolean isOpen() { return properties != null; }

	// ===================== text forms =======================================

	public String toString(Organization o) { return o == null ? null : o.name(); }
	public String toString(Orientation o) { return o == null ? null : o.name(); }
	public String toString(RecordFormat r) { return r == null ? null : r.name(); }
	public String toString(EnumSet<Protocol> ps) {
		if (ps == null) return null;
		StringBuilder b = new StringBuilder();
		for (Protocol p : ps) b.append(p.name()).append(':');
		return b.toString();
	}
	public String toString(Integer i) { return i == null ? null : i.toString(); }
	public String toString(Boolean b) { return b == null ? null : b.toString(); }
	public String toString(Object[] a) {
		if (a == null) return null;
		StringBuilder b = new StringBuilder();
		// For example, [10, 20] gives "10,20".
		for (Object o : a) b.append(b.length() == 0 ? "" : ",").append(o);
		return b.toString();
	}

	/** The catalogue entry lines of this DCB. */
	public String[] toStringArray() {
		List<String> l = new ArrayList<>();
		// Lines are sorted by key, so for example "A.B-lrecl=80" comes before "A.B-recfm=FB".
		for (java.util.Map.Entry<String, String> e : new TreeMap<String, String>((java.util.Map) toProperties()).entrySet()) l.add(e.getKey() + "=" + e.getValue());
		return l.toArray(new String[0]);
	}

	@Override
	public String toString() {
		return "DCB " + datasetName + " " + String.join(" ", toStringArray());
	}
}
