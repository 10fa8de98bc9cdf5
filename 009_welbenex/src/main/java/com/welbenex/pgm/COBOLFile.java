package com.welbenex.pgm;

import com.welbenex.jcl.DCB;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Record I/O on a dataset described by a DCB, with the file status codes of COBOL.
 * <ul>
 * <li>line sequential: one record per line ending in LF (a CR before it is dropped on read);</li>
 * <li>sequential: fixed records back to back (padded with blanks, cut to LRECL), or variable
 * records each behind a 4-byte record descriptor word (length including the RDW, big-endian);</li>
 * <li>relative (NUMBERED): slots of 4-byte length plus the maximum record size, slot n at
 * (n-1) * slot size; length 0 marks an empty slot;</li>
 * <li>indexed: the records in primary key order, stored like a sequential file of the same
 * record format; the key is taken from each record at the DCB key offset and length.</li>
 * </ul>
 * Relative and indexed files, and sequential files opened for I-O, are held in memory while open
 * and written back on close.
 */
public class COBOLFile {

   public enum Mode { READ, WRITE, READWRITE, EXTEND, REMOVEWRITE }

   private enum Kind { SEQUENTIAL, RELATIVE, INDEXED }

   /** How records follow each other in the file. */
   private enum Format { LINE, FIXED, VARIABLE }

   /** The relative record number of the current record. */
   public static class KeyByteVar {
      private final int value;

      KeyByteVar(int value) {
         this.value = value;
      }

      public int toInt() {
         return value;
      }
   }

   private final DCB dcb;
   private final String path;
   private final Kind kind;
   private final Format format;
   private final int lrecl;
   private int keyOffset;
   private int keyLength;
   private final boolean database;

   private Mode mode = null;
   private String status = "00";
   private boolean printControl = false;
   private boolean printedLine = false;

   private InputStream in = null;
   private OutputStream out = null;

   // in memory: indexed (key -> record), relative (number -> record), sequential I-O (index -> record)
   private TreeMap<byte[], byte[]> keyed = null;
   private TreeMap<Integer, byte[]> numbered = null;
   private List<byte[]> records = null;
   private byte[] currentKey = null;
   private int current = 0;
   private boolean positioned = false;
   private boolean dirty = false;

   private static final Comparator<byte[]> UNSIGNED = Arrays::compareUnsigned;

   /**
    * Only the first key offset and length are used; a missing LRECL reads as 0.
    */
   public COBOLFile(DCB dcb) {
      this.dcb = dcb;
      this.path = withoutProtocols(dcb.getDatasetNamePath());
      Integer max = dcb.getLrecl();
      this.lrecl = max == null ? 0 : max;
      Integer[] off = dcb.getKeyOffset();
      Integer[] len = dcb.getKeyLength();
      this.keyOffset = off != null && off.length > 0 && off[0] != null ? off[0] : 0;
      this.keyLength = len != null && len.length > 0 && len[0] != null ? len[0] : 0;
      this.database = dcb.hasProtocol(DCB.Protocol.VDB) || dcb.hasProtocol(DCB.Protocol.VSQL);
      DCB.Orientation orientation = dcb.getOrientation();
      this.kind = orientation == DCB.Orientation.INDEXED ? Kind.INDEXED
            : orientation == DCB.Orientation.NUMBERED ? Kind.RELATIVE : Kind.SEQUENTIAL;
      boolean fixed = dcb.isFixed();
      // With no organisation, only a fixed format with a known LRECL gives fixed records;
      // everything else is read as lines.
      if (orientation == DCB.Orientation.LINESEQUENTIAL || (orientation == null && !(fixed && lrecl > 0))) {
         this.format = Format.LINE;
      }
      else if (DCB.isVariableLengthFormat(dcb.getRecordFormat())) {
         this.format = Format.VARIABLE;
      }
      else {
         // Fixed records need a length, so with LRECL 0 they fall back to lines.
         this.format = lrecl > 0 ? Format.FIXED : Format.LINE;
      }
   }

   /** The path without protocol prefixes such as "IBMV:" (a drive letter "C:" stays). */
   private static String withoutProtocols(String p) {
      if (p == null) {
         return null;
      }
      int i;
      // An index above 1 keeps a drive letter: "IBMV:C:/d/f" becomes "C:/d/f".
      while ((i = p.indexOf(':')) > 1) {
         p = p.substring(i + 1);
      }
      return p;
   }

   public COBOLFile(DCB.Orientation orientation, DCB.RecordFormat recordFormat, String protocol, String path,
         int recordMinimum, Integer recordMaximum, Integer[] keyOffsets, Integer[] keyLengths) {
      this(describe(orientation, recordFormat, protocol, path, recordMinimum, recordMaximum, keyOffsets, keyLengths));
   }

   private static DCB describe(DCB.Orientation orientation, DCB.RecordFormat recordFormat, String protocol, String path,
         int recordMinimum, Integer recordMaximum, Integer[] keyOffsets, Integer[] keyLengths) {
      DCB d = new DCB();
      d.setDatasetName(new File(path).getName());
      d.setDatasetNamePath(path);
      d.setOrientation(orientation);
      d.setRecordFormat(recordFormat);
      d.setRecordMinimum(recordMinimum);
      d.setLrecl(recordMaximum);
      d.setKeyOffset(keyOffsets);
      d.setKeyLength(keyLengths);
      if (protocol != null && !protocol.isEmpty()) {
         try {
            d.setProtocol(protocol);
         }
         catch (DCB.InvalidDCBException e) {
            // unknown protocol names leave the file as a plain file
         }
      }
      return d;
   }

   public DCB getDCB() {
      return dcb;
   }

   public String getStatus() {
      return status;
   }

   public boolean isOpen() {
      return mode != null;
   }

   /** Records written from now on start with an ASA control character that is turned into line feeds and form feeds. */
   public void applyPrintControl() {
      printControl = true;
   }

   public KeyByteVar getKeyByteVar() {
      // Only relative files have a record number; other kinds report 0.
      return new KeyByteVar(kind == Kind.RELATIVE ? current : 0);
   }

   public boolean open(Mode m) {
      return open(m, (Boolean) null);
   }

   public boolean open(Mode m, boolean accessRandom) {
      return open(m, Boolean.valueOf(accessRandom));
   }

   /** Opens the file; accessRandom is accepted for all organisations, as every one here allows keyed and sequential access. */
   public boolean open(Mode m, Boolean accessRandom) {
      // Opening a file that is already open gives 41 and leaves it as it was.
      if (mode != null) {
         status = "41";
         return false;
      }
      if (database) {
         // database-stored (VDB/VSQL) files need the SQL file handler, which is not part of this suite
         status = "30";
         return false;
      }
      // Indexed files need a key inside the record and relative files a slot size; otherwise the
      // status is 39.
      if ((kind == Kind.INDEXED && (keyLength <= 0 || (lrecl > 0 && keyOffset + keyLength > lrecl)))
            || ((kind == Kind.RELATIVE) && lrecl <= 0)) {
         status = "39";
         return false;
      }
      File f = new File(path);
      try {
         // Only input needs the file to exist; output and I-O create it.
         if (m == Mode.READ && !f.isFile()) {
            status = "35";
            return false;
         }
         if (f.getParentFile() != null) {
            f.getParentFile().mkdirs();
         }
         boolean empty = m == Mode.WRITE || m == Mode.REMOVEWRITE;
         // Deleting first means loadAll finds no file and starts empty.
         if (m == Mode.REMOVEWRITE) {
            f.delete();
         }
         if (kind == Kind.INDEXED || kind == Kind.RELATIVE || m == Mode.READWRITE) {
            loadAll(f, empty);
            // A file emptied or created here is written on close even when no record follows.
            dirty = empty || !f.isFile();
         }
         else if (m == Mode.READ) {
            in = new BufferedInputStream(new FileInputStream(f));
         }
         else {
            // EXTEND appends, while WRITE and REMOVEWRITE truncate.
            out = new BufferedOutputStream(new FileOutputStream(f, m == Mode.EXTEND));
         }
      }
      catch (IOException e) {
         status = "30";
         return false;
      }
      // Position and print state are reset only after a successful open.
      mode = m;
      current = 0;
      positioned = false;
      currentKey = null;
      printedLine = false;
      status = "00";
      return true;
   }

   private void loadAll(File f, boolean empty) throws IOException {
      // Exactly one of keyed, numbered and records is set, and that choice steers every read and
      // write.
      keyed = kind == Kind.INDEXED ? new TreeMap<byte[], byte[]>(UNSIGNED) : null;
      numbered = kind == Kind.RELATIVE ? new TreeMap<Integer, byte[]>() : null;
      records = kind != Kind.INDEXED && kind != Kind.RELATIVE ? new ArrayList<byte[]>() : null;
      if (empty || !f.isFile()) {
         return;
      }
      try (InputStream is = new BufferedInputStream(new FileInputStream(f))) {
         if (kind == Kind.RELATIVE) {
            int n = 0;
            byte[] slot;
            // The slot size is 4 + LRECL: with LRECL 80, record 3 starts at byte 168.
            while ((slot = readFully(is, 4 + lrecl)) != null) {
               n++;
               // A length above LRECL is cut to LRECL; 0 or a negative length leaves the slot
               // empty and its number unused.
               int len = ((slot[0] & 0xff) << 24) | ((slot[1] & 0xff) << 16) | ((slot[2] & 0xff) << 8) | (slot[3] & 0xff);
               if (len > 0) {
                  numbered.put(n, Arrays.copyOfRange(slot, 4, 4 + Math.min(len, lrecl)));
               }
            }
            return;
         }
         byte[] rec;
         while ((rec = readRecord(is)) != null) {
            if (keyed != null) {
               // A later record with the same key replaces the earlier one.
               keyed.put(keyOf(rec), rec);
            }
            else {
               records.add(rec);
            }
         }
      }
   }

   private void storeAll() throws IOException {
      try (OutputStream os = new BufferedOutputStream(new FileOutputStream(path))) {
         if (numbered != null) {
            // Slots 1 to the highest number are written; gaps become all-zero slots, which read
            // back as empty.
            int last = numbered.isEmpty() ? 0 : numbered.lastKey();
            for (int n = 1; n <= last; n++) {
               byte[] rec = numbered.get(n);
               byte[] slot = new byte[4 + lrecl];
               if (rec != null) {
                  int len = Math.min(rec.length, lrecl);
                  slot[0] = (byte) (len >>> 24);
                  slot[1] = (byte) (len >>> 16);
                  slot[2] = (byte) (len >>> 8);
                  slot[3] = (byte) len;
                  System.arraycopy(rec, 0, slot, 4, len);
               }
               os.write(slot);
            }
            return;
         }
         for (byte[] rec : keyed != null ? keyed.values() : records) {
            writeRecord(os, rec);
         }
      }
   }

   private static byte[] readFully(InputStream is, int n) throws IOException {
      // A short last slot is zero-filled; only a read of no bytes ends the file.
      byte[] b = is.readNBytes(n);
      if (b.length == 0) {
         return null;
      }
      return b.length == n ? b : Arrays.copyOf(b, n);
   }

   /** Reads one record of a stream in the record format of the file. */
   private byte[] readRecord(InputStream is) throws IOException {
      if (format == Format.LINE) {
         ByteArrayOutputStream line = new ByteArrayOutputStream();
         int c;
         while ((c = is.read()) >= 0 && c != '\n') {
            line.write(c);
         }
         // A last line without LF still counts, and an empty line before LF is an empty record.
         if (c < 0 && line.size() == 0) {
            return null;
         }
         byte[] b = line.toByteArray();
         if (b.length > 0 && b[b.length - 1] == '\r') {
            b = Arrays.copyOf(b, b.length - 1);
         }
         return b;
      }
      if (format == Format.VARIABLE) {
         byte[] rdw = is.readNBytes(4);
         if (rdw.length < 4) {
            return null;
         }
         // Only the first two RDW bytes give the length: a 10-byte record has 00 0E 00 00.
         int len = ((rdw[0] & 0xff) << 8 | (rdw[1] & 0xff)) - 4;
         // A length below 4 gives an empty record rather than an error, and a cut-off body is
         // returned short.
         return is.readNBytes(Math.max(len, 0));
      }
      byte[] rec = is.readNBytes(lrecl);
      if (rec.length == 0) {
         return null;
      }
      // A short last fixed record is padded to LRECL.
      return rec.length == lrecl ? rec : pad(rec);
   }

   private void writeRecord(OutputStream os, byte[] rec) throws IOException {
      if (format == Format.LINE) {
         // An empty record has no control character and is written as a plain empty line.
         if (printControl && rec.length > 0) {
            writePrintLine(os, rec);
            return;
         }
         os.write(rec);
         os.write('\n');
      }
      else if (format == Format.VARIABLE) {
         int len = rec.length + 4;
         os.write(new byte[] { (byte) (len >>> 8), (byte) len, 0, 0 });
         os.write(rec);
      }
      else {
         os.write(pad(rec));
      }
   }

   /** ASA control: blank = next line, 0 = one blank line before, - = two, 1 = new page, + = same line. */
   private void writePrintLine(OutputStream os, byte[] rec) throws IOException {
      switch (rec[0]) {
         case '0':
            os.write('\n');
            break;
         case '-':
            os.write(new byte[] { '\n', '\n' });
            break;
         case '1':
            // No form feed comes before the first line, so the output does not open with an empty
            // page.
            if (printedLine) {
               os.write('\f');
            }
            break;
         case '+':
            os.write('\r');
            break;
         default:
            break;
      }
      // The control character itself is not written.
      os.write(rec, 1, rec.length - 1);
      os.write('\n');
      printedLine = true;
   }

   /** A fixed record is cut to LRECL or filled with blanks of the dataset's character set. */
   private byte[] pad(byte[] rec) {
      if (rec.length == lrecl) {
         return rec;
      }
      byte[] b = Arrays.copyOf(rec, lrecl);
      if (rec.length < lrecl) {
         byte blank = ' ';
         // The blank is the first byte of a space in the DCB charset; a missing or unsupported
         // charset keeps the ASCII space.
         if (dcb.getCharset() != null && Charset.isSupported(dcb.getCharset())) {
            blank = " ".getBytes(Charset.forName(dcb.getCharset()))[0];
         }
         Arrays.fill(b, rec.length, lrecl, blank);
      }
      return b;
   }

   private byte[] keyOf(byte[] rec) {
      // Keys are always keyLength bytes, and a record too short for the key leaves the missing
      // bytes zero.
      byte[] k = new byte[keyLength];
      if (keyOffset < rec.length) {
         System.arraycopy(rec, keyOffset, k, 0, Math.min(keyLength, rec.length - keyOffset));
      }
      return k;
   }

   private boolean readable() {
      if (mode == null) {
         status = "47";
         return false;
      }
      if (mode != Mode.READ && mode != Mode.READWRITE) {
         status = "47";
         return false;
      }
      return true;
   }

   /** The next record, or null at the end of the file (status 10) or on an error. */
   public byte[] read() {
      if (!readable()) {
         return null;
      }
      byte[] rec = null;
      try {
         if (keyed != null) {
            // Without a current key, the first record comes next; otherwise the next key above it.
            Map.Entry<byte[], byte[]> e = currentKey == null ? keyed.firstEntry()
                  : (positioned ? keyed.ceilingEntry(currentKey) : keyed.higherEntry(currentKey));
            if (e != null) {
               currentKey = e.getKey();
               rec = e.getValue();
            }
         }
         else if (numbered != null) {
            // When current is 0, the first record comes next.
            Map.Entry<Integer, byte[]> e = positioned ? numbered.ceilingEntry(current) : numbered.higherEntry(current);
            if (e != null) {
               current = e.getKey();
               rec = e.getValue();
            }
         }
         else if (records != null) {
            if (current < records.size()) {
               rec = records.get(current++);
            }
         }
         else {
            rec = readRecord(in);
         }
      }
      catch (IOException e) {
         status = "30";
         return null;
      }
      positioned = false;
      status = rec == null ? "10" : "00";
      // A copy is returned so the caller cannot change the record held in memory.
      return rec == null ? null : rec.clone();
   }

   /** The next record (sequential read). */
   public byte[] read(boolean next) {
      return read();
   }

   /** Reads the first record whose key is equal to or (approximate) greater than the given key. */
   public byte[] read(byte[] key, boolean approximate) {
      if (!readable()) {
         return null;
      }
      if (keyed != null) {
         // The key is cut or zero-filled to the key length before the lookup.
         byte[] k = Arrays.copyOf(key, keyLength);
         // An exact read takes the floor entry and accepts it only when its key is equal.
         Map.Entry<byte[], byte[]> e = approximate ? keyed.ceilingEntry(k) : keyed.floorEntry(k);
         if (e == null || (!approximate && UNSIGNED.compare(e.getKey(), k) != 0)) {
            status = "23";
            return null;
         }
         currentKey = e.getKey();
         positioned = false;
         status = "00";
         return e.getValue().clone();
      }
      if (numbered != null) {
         return read(key, approximate ? 1 : 0);
      }
      status = "47";
      return null;
   }

   /**
    * Keyed read with a key of reference: for a relative file the key is the 4-byte big-endian
    * record number; mode 0 reads that record, any other mode the first one at or after it.
    */
   public byte[] read(byte[] key, int mode) {
      if (!readable()) {
         return null;
      }
      if (numbered == null) {
         return read(key, mode != 0);
      }
      int n = 0;
      // The number is big-endian: bytes 00 00 01 02 give record 258.
      for (byte b : key) {
         n = (n << 8) | (b & 0xff);
      }
      Map.Entry<Integer, byte[]> e = mode == 0 ? (numbered.containsKey(n) ? numbered.floorEntry(n) : null) : numbered.ceilingEntry(n);
      if (e == null) {
         status = "23";
         return null;
      }
      current = e.getKey();
      positioned = false;
      status = "00";
      return e.getValue().clone();
   }

   private boolean writable() {
      if (mode == null || mode == Mode.READ) {
         status = "48";
         return false;
      }
      return true;
   }

   /** Writes a record; an indexed file refuses a key that is already there (status 22). */
   public boolean write(byte[] record) {
      if (!writable()) {
         return false;
      }
      if (numbered != null) {
         // A write without a number goes after the highest record number, or to 1 when the file is
         // empty.
         return write(record, numbered.isEmpty() ? 1 : numbered.lastKey() + 1);
      }
      try {
         if (keyed != null) {
            // Padding comes first, so the key is taken from the stored form of the record.
            byte[] rec = fixedLength(record);
            byte[] k = keyOf(rec);
            if (keyed.containsKey(k)) {
               status = "22";
               return false;
            }
            keyed.put(k, rec);
            dirty = true;
         }
         else if (records != null) {
            // Cloned, so later changes to the caller's array do not reach the file.
            records.add(record.clone());
            dirty = true;
         }
         else {
            writeRecord(out, record);
         }
      }
      catch (IOException e) {
         status = "30";
         return false;
      }
      status = "00";
      return true;
   }

   /** Writes the record with the given relative record number (status 22 when it is taken). */
   public boolean write(byte[] record, int recordNumber) {
      if (numbered == null) {
         return write(record);
      }
      if (!writable()) {
         return false;
      }
      // Relative record numbers start at 1; 0 and below give status 24.
      if (recordNumber < 1) {
         status = "24";
         return false;
      }
      if (numbered.containsKey(recordNumber)) {
         status = "22";
         return false;
      }
      // Longer records are cut to LRECL.
      numbered.put(recordNumber, Arrays.copyOf(record, Math.min(record.length, lrecl)));
      current = recordNumber;
      dirty = true;
      status = "00";
      return true;
   }

   /** Writes a record of single-precision numbers (4 bytes each, big-endian). */
   public boolean write(float[] values) {
      byte[] b = new byte[values.length * 4];
      for (int i = 0; i < values.length; i++) {
         // For example, 1.0f becomes 3F 80 00 00.
         int v = Float.floatToIntBits(values[i]);
         b[i * 4] = (byte) (v >>> 24);
         b[i * 4 + 1] = (byte) (v >>> 16);
         b[i * 4 + 2] = (byte) (v >>> 8);
         b[i * 4 + 3] = (byte) v;
      }
      return write(b);
   }

   /** Replaces the record with the same key (indexed), the current record (relative, sequential I-O). */
   public boolean rewrite(byte[] record) {
      // I-O mode allows a rewrite for every kind, and indexed files allow it in any output mode
      // too.
      if (mode != Mode.READWRITE && !(keyed != null && mode != Mode.READ)) {
         status = "49";
         return false;
      }
      if (keyed != null) {
         byte[] rec = fixedLength(record);
         byte[] k = keyOf(rec);
         if (!keyed.containsKey(k)) {
            status = "23";
            return false;
         }
         keyed.put(k, rec);
      }
      else if (numbered != null) {
         if (!numbered.containsKey(current)) {
            status = "43";
            return false;
         }
         numbered.put(current, Arrays.copyOf(record, Math.min(record.length, lrecl)));
      }
      else {
         if (current == 0) {
            status = "43";
            return false;
         }
         // After a read, current points past that record, so current - 1 is it; before any read
         // current is 0 (status 43).
         records.set(current - 1, record.clone());
      }
      dirty = true;
      status = "00";
      return true;
   }

   private byte[] fixedLength(byte[] record) {
      // Only fixed records are padded; others are stored as a copy of what was given.
      return format == Format.FIXED ? pad(record) : record.clone();
   }

   public void close() {
      if (mode == null) {
         status = "42";
         return;
      }
      try {
         // The streams are closed before storeAll rewrites the file from memory.
         if (in != null) {
            in.close();
         }
         if (out != null) {
            out.close();
         }
         if (dirty) {
            storeAll();
         }
         status = "00";
      }
      catch (IOException e) {
         status = "30";
      }
      in = null;
      // State is cleared even when closing fails, so the file counts as closed, with status 30.
      out = null;
      keyed = null;
      numbered = null;
      records = null;
      dirty = false;
      mode = null;
   }

   /** Closes the file if needed and deletes it. */
   public boolean deleteFile() {
      if (mode != null) {
         // Pending changes are dropped so that close does not write a file that is deleted next.
         dirty = false;
         close();
      }
      File f = new File(path);
      if (f.exists() && !f.delete()) {
         status = "30";
         return false;
      }
      status = "00";
      return true;
   }
}
