package com.welbenex.ecs.exec;

import com.welbenex.ecs.api.IDatatype;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A COBOL data item declared over a storage block: an alphanumeric elementary item or a group.
 * The numeric kinds are the subclasses of {@link BignumType}. Text is one byte per character
 * (ISO-8859-1), so literals holding host byte values keep them.
 */
public class Variable implements IDatatype {
	/**
	 * ISO-8859-1 maps bytes 0 to 255 one-to-one onto chars, so text round-trips every byte.
	 */
	static final Charset CHARSET = StandardCharsets.ISO_8859_1;

	static final int FLAG_FILLER = 0x80;
	static final int FLAG_REDEFINES = 0x100000;
	static final int FLAG_SIGNED = 0x400000;
	static final int FLAG_NUMERIC = 0x4000000;

	public static final Variable SPACES = figurative(new Variable(), (byte) ' ');
	public static final Variable LOW_VALUES = figurative(new Variable(), (byte) 0);
	public static final Variable ZEROES = figurative(new Display(), (byte) '0');
	public static final String LOW_VALUES_STRING = "\0";

	/**
	 * Per thread, so programs running on different threads each see their own context and
	 * arguments.
	 */
	private static final ThreadLocal<Context> currContext = new ThreadLocal<>();
	private static final ThreadLocal<parameterList> narg = new ThreadLocal<>();

	Memory memory;
	int offset;
	int length;
	/** The storage given at declaration, kept for re-addressing. */
	Memory declMemory;
	int declOffset;
	String name;
	int digits;
	int scale;
	int flags;
	Variable parent;
	Variable firstChild;
	Variable nextSibling;
	int minOccurs;
	int maxOccurs;
	Variable redefined;
	/** Fill byte of a figurative constant (SPACES, ZEROES, ...), else null. */
	Byte figurative;
	/** The condition names (level 88) on this item. */
	List<Level88> conditionals;

	public Variable() {
	}

	/** An alphanumeric literal. */
	public Variable(String text) {
		// A null text gives an empty literal of length 0.
		byte[] b = text == null ? new byte[0] : text.getBytes(CHARSET);
		memory = declMemory = new Memory(b);
		length = b.length;
	}

	private static <T extends Variable> T figurative(T v, byte fill) {
		v.figurative = fill;
		v.memory = v.declMemory = new Memory(new byte[] { fill });
		v.length = 1;
		v.digits = 1;
		return v;
	}

	// ---------------------------------------------------------------- declaration

	public Variable declare(Memory mem, int offset, int length, String name, Number digits, String initial,
			Variable parent, Variable firstChild, Variable nextSibling, int flags) {
		bind(mem, offset, length, name, digits, parent, firstChild, nextSibling, flags);
		// initialize runs after bind because move needs the storage, offset and length.
		initialize(initial);
		return this;
	}

	/** Numeric item with decimal places. */
	public Variable declare(Memory mem, int offset, int length, String name, Number digits, String initial,
			Variable parent, Variable firstChild, Variable nextSibling, int flags, int scale, int pictureFlags) {
		bind(mem, offset, length, name, digits, parent, firstChild, nextSibling, flags);
		// The scale is set before the VALUE clause is moved in, so the initial value is scaled for
		// this item.
		this.scale = scale;
		initialize(initial);
		return this;
	}

	/** Table (OCCURS minOccurs TO maxOccurs) or REDEFINES of another item. */
	public Variable declare(Memory mem, int offset, int length, String name, Number digits, String initial,
			Variable parent, Variable firstChild, Variable nextSibling, int flags, int minOccurs, int maxOccurs,
			Variable redefinedOrDependingOn) {
		bind(mem, offset, length, name, digits, parent, firstChild, nextSibling, flags);
		this.minOccurs = minOccurs;
		this.maxOccurs = maxOccurs;
		this.redefined = redefinedOrDependingOn;
		initialize(initial);
		return this;
	}

	private void bind(Memory mem, int offset, int length, String name, Number digits, Variable parent,
			Variable firstChild, Variable nextSibling, int flags) {
		this.memory = this.declMemory = mem;
		this.offset = this.declOffset = offset;
		this.length = length;
		this.name = name;
		// Without PICTURE digits, the kind decides from the byte length. For example, packed
		// decimal turns 3 bytes into 5 digits.
		this.digits = digits != null ? digits.intValue() : defaultDigits(length);
		this.parent = parent;
		this.firstChild = firstChild;
		this.nextSibling = nextSibling;
		this.flags = flags;
		// An item without storage is not registered, so rebase never moves it.
		if (mem != null) {
			mem.register(this);
		}
	}

	/** The VALUE clause: moved in as by MOVE. */
	private void initialize(String initial) {
		if (initial != null && memory != null) {
			move(initial);
		}
	}

	int defaultDigits(int len) {
		return len;
	}

	/** Clears a reusable holder before it is declared again. */
	public Variable reset() {
		memory = declMemory = null;
		offset = declOffset = length = digits = scale = flags = minOccurs = maxOccurs = 0;
		name = null;
		parent = firstChild = nextSibling = redefined = null;
		return this;
	}

	/** Ends the declaration of a member; the parent shares the member's storage already. */
	public Variable notifyParent() {
		return this;
	}

	public static void setUnusedVarsSizes(Variable first) {
		// sizes are fixed at declaration; nothing is left to size
	}

	public static void completeInitialization() {
		// declarations initialise their storage themselves
	}

	/**
	 * The occurrences of a table element, subscript 1 to its maxOccurs; entry 0
	 * addresses the storage just before the table, as an unchecked subscript would.
	 */
	public Variable[] createArray1(boolean check) {
		// Uses its own OCCURS, else that of the group holding it (an element of an occurring
		// group).
		int count = maxOccurs > 0 ? maxOccurs : parent != null ? parent.maxOccurs : 0;
		// Inside an occurring group, each step is the group's length. Example: a 10-byte group
		// occurring 5 times, element at offset 2: occurrences at 2, 12, 22, ...
		int stride = maxOccurs == 0 && parent != null && parent.maxOccurs > 0 ? parent.length : length;
		Variable[] items = new Variable[count + 1];
		for (int i = 0; i <= count; i++) {
			// Entry 0 lies one stride before occurrence 1. When that offset is negative the entry
			// stays null.
			int off = declOffset + (i - 1) * stride;
			if (off < 0) {
				continue;
			}
			Variable v = newOfSameKind();
			// Occurrences never carry the FILLER flag.
			v.bind(declMemory, off, length, name, digits, parent, null, null, flags & ~FLAG_FILLER);
			v.scale = scale;
			items[i] = v;
		}
		return items;
	}

	Variable newOfSameKind() {
		try {
			// If the kind cannot be built reflectively, the result is a plain alphanumeric
			// Variable.
			return getClass().getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			return new Variable();
		}
	}

	// ---------------------------------------------------------------- storage access

	boolean isGroup() {
		return firstChild != null;
	}

	boolean isNumeric() {
		return false;
	}

	/** Bytes of this item that exist in its storage (a short commarea ends early). */
	int avail() {
		// Example: length 10 at offset 4 of a 6-byte block gives 2. An offset past the end gives
		// 0.
		return Math.max(0, Math.min(length, memory.size() - offset));
	}

	public byte[] getBytes() {
		byte[] b = new byte[avail()];
		System.arraycopy(memory.bytes, offset, b, 0, b.length);
		return b;
	}

	/** Left-justified store with padding and right truncation (alphanumeric MOVE). */
	void storeText(byte[] src, byte pad) {
		int n = avail();
		int copy = Math.min(n, src.length);
		System.arraycopy(src, 0, memory.bytes, offset, copy);
		for (int i = copy; i < n; i++) {
			memory.bytes[offset + i] = pad;
		}
	}

	void fill(byte b) {
		int n = avail();
		for (int i = 0; i < n; i++) {
			memory.bytes[offset + i] = b;
		}
	}

	/** The digits this item shows when used as alphanumeric. */
	byte[] displayImage() {
		return getBytes();
	}

	public Memory getMemory() {
		return memory;
	}

	public int length() {
		return length;
	}

	public int lengthForLengthOfSyntax() {
		return length;
	}

	public void flushToMemoryNow() {
		// values are kept in storage at once
	}

	// ---------------------------------------------------------------- MOVE

	public void move(Variable src) {
		// A figurative moved into a numeric item sets zero when the figurative is numeric too.
		// Otherwise every byte of the receiver is filled.
		if (src.figurative != null) {
			if (src.isNumeric() && isNumeric()) {
				setValue(BigDecimal.ZERO);
			} else {
				fill(src.figurative);
			}
		} else if (isNumeric() && !src.isGroup()) {
			setValue(src.getBigDecimal());
		} else if (src.isNumeric() && !isGroup()) {
			storeText(src.displayImage(), (byte) ' ');
		} else {
			storeText(src.getBytes(), (byte) ' ');
		}
	}

	public void move(String text) {
		storeText(text == null ? new byte[0] : text.getBytes(CHARSET), (byte) ' ');
	}

	/** Into an alphanumeric item a number is stored as a big-endian binary value (EIB codes). */
	public void move(long value) {
		int n = avail();
		// The low byte goes last. Example: 258 into 2 bytes gives 01 02. Higher bytes that do not
		// fit are dropped.
		for (int i = n - 1; i >= 0; i--) {
			memory.bytes[offset + i] = (byte) value;
			value >>= 8;
		}
	}

	public void move(BigDecimal value) {
		// longValue drops any fraction.
		move(value.longValue());
	}

	public void move(byte[] image) {
		storeText(image == null ? new byte[0] : image, (byte) ' ');
	}

	public void moveSpaces() {
		fill((byte) ' ');
	}

	public void moveAll(char c) {
		fill((byte) c);
	}

	/** Moves as many bytes of the text as fit, without padding. */
	public void moveMax(String text) {
		byte[] b = text.getBytes(CHARSET);
		// Bytes past the text keep their old contents.
		System.arraycopy(b, 0, memory.bytes, offset, Math.min(avail(), b.length));
	}

	// ---------------------------------------------------------------- arithmetic

	void setValue(BigDecimal value) {
		// In this base class the value is stored big-endian binary through move(BigDecimal).
		// Numeric kinds replace this.
		move(value);
	}

	/** The numeric value; alphanumeric content counts as an unsigned integer of its digits. */
	public BigDecimal getBigDecimal() {
		BigInteger v = BigInteger.ZERO;
		for (byte b : getBytes()) {
			// Only the low nibble of each byte counts. A space (0x20) reads as 0, so "1 2" gives
			// 102. The sign is never read.
			v = v.multiply(BigInteger.TEN).add(BigInteger.valueOf(b & 0x0F));
		}
		return new BigDecimal(v);
	}

	public void add(long value) {
		setValue(getBigDecimal().add(BigDecimal.valueOf(value)));
	}

	public void add(BigDecimal value) {
		setValue(getBigDecimal().add(value));
	}

	public void sub(Variable value) {
		setValue(getBigDecimal().subtract(value.getBigDecimal()));
	}

	// ---------------------------------------------------------------- compare

	/**
	 * Compares as COBOL does: numerically when both sides are numeric, else byte by byte with the
	 * shorter side padded with spaces (a figurative constant takes the other side's length).
	 */
	public int compare(Variable other) {
		// A group is compared as text even when both sides are numeric.
		if (isNumeric() && other.isNumeric() && !isGroup()) {
			return getBigDecimal().compareTo(other.getBigDecimal());
		}
		// A figurative stretches to the other side's length (at least 1). If both sides are
		// figurative, the second takes the first's length.
		byte[] a = figurative != null ? filled(figurative, other.length) : displayImage();
		byte[] b = other.figurative != null ? filled(other.figurative, a.length) : other.displayImage();
		return compareText(a, b);
	}

	/** Compares with an integer literal (as the debugger's translated breakpoint conditions do). */
	public int compare(long value) {
		return getBigDecimal().compareTo(BigDecimal.valueOf(value));
	}

	public int compare(String text) {
		if (isNumeric()) {
			try {
				// Text that is not a number falls through to the text comparison.
				return getBigDecimal().compareTo(new BigDecimal(text.trim()));
			} catch (NumberFormatException e) {
				// compared as text below
			}
		}
		return compareText(displayImage(), text.getBytes(CHARSET));
	}

	private static byte[] filled(byte fill, int len) {
		byte[] b = new byte[Math.max(1, len)];
		java.util.Arrays.fill(b, fill);
		return b;
	}

	static int compareText(byte[] a, byte[] b) {
		int n = Math.max(a.length, b.length);
		for (int i = 0; i < n; i++) {
			// The shorter side is padded with spaces. Bytes compare unsigned, so 0xC1 sorts after
			// 'A'.
			int x = i < a.length ? a[i] & 0xFF : ' ';
			int y = i < b.length ? b[i] & 0xFF : ' ';
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	// ---------------------------------------------------------------- reference modification

	/** (start:) — from the 1-based start to the end of the item. */
	public Variable ref(int start) {
		// Example: ref(3) on a 10-byte item gives 8 bytes starting at its third byte.
		return ref(start, length - start + 1);
	}

	/** (start:len) — an alphanumeric view of len bytes from the 1-based start. */
	public Variable ref(int start, int len) {
		// The view is not registered, so re-addressing the item does not move it.
		Variable v = new Variable();
		v.memory = v.declMemory = memory;
		// The start is not checked against the item; only avail limits access at the end of the
		// block.
		v.offset = v.declOffset = offset + start - 1;
		v.length = len;
		v.digits = len;
		return v;
	}

	// ---------------------------------------------------------------- addressing and CALL parameters

	/** Points this item, and the items declared inside it, at the storage of another item. */
	public void setAddressToAddress(Variable target) {
		rebase(target.memory, target.offset);
	}

	/** Points this item, and the items inside it, at a byte array (null: no storage). */
	public void setPointerToBytes(byte[] bytes) {
		rebase(bytes == null ? null : new Memory(bytes), 0);
	}

	void rebase(Memory newMemory, int newOffset) {
		if (declMemory != null) {
			for (Variable v : declMemory.declared) {
				// Items lying wholly inside this item's declared range move with it and keep their
				// relative offset. Example: group at 100, child at 108: the child moves to
				// newOffset + 8.
				if (v != this && v.declMemory == declMemory && v.declOffset >= declOffset
						&& v.declOffset + v.length <= declOffset + length) {
					v.memory = newMemory;
					v.offset = newOffset + v.declOffset - declOffset;
				}
			}
		}
		memory = newMemory;
		offset = newOffset;
	}

	/** Binds this linkage item to argument i: BY REFERENCE shares its storage, else a copy. */
	public void ipc_init(parameterList args, int i) {
		Variable arg = args.getVariable(i);
		if (args.isByReference(i)) {
			setAddressToAddress(arg);
		} else {
			// Returns to its own storage before copying, so an earlier BY REFERENCE binding is not
			// written through.
			rebase(declMemory, declOffset);
			storeText(arg.getBytes(), (byte) ' ');
		}
	}

	public static void ipc_ready(Variable[] vars) {
		// the linkage items already address the arguments
	}

	public static void ipc_finish(Variable[] vars, parameterList args, String programId) {
		// BY REFERENCE arguments share storage, so the caller sees every change already
	}

	/** After the call the linkage items no longer address the caller's storage. */
	public static void ipc_final(Variable[] vars, parameterList args) {
		for (Variable v : vars) {
			// Each item goes back to its declared storage and offset, and so do the items inside
			// it.
			v.rebase(v.declMemory, v.declOffset);
		}
	}

	/** Makes ctx the current context of this thread and returns the previous one. */
	public static Context setCurrContext(Context ctx) {
		Context previous = currContext.get();
		currContext.set(ctx);
		return previous;
	}

	/** Records the arguments of the current call (NUMBER-OF-ARGS). */
	public static void setNarg(parameterList args) {
		narg.set(args);
	}

	public static void initializeInternalArray() {
		// table occurrences are views over shared storage; nothing to build per call
	}

	public static void finalizeInternalArray() {
		// see initializeInternalArray
	}

	/** Parses compiler text such as {@code new byte[]{-63}} into its bytes. */
	public static byte[] byteArrayOf(String javaLiteral) {
		// Example: "new byte[]{-63, 64}" gives the bytes -63 and 64. The cast wraps values outside
		// byte range.
		String inner = javaLiteral.substring(javaLiteral.indexOf('{') + 1, javaLiteral.lastIndexOf('}')).trim();
		if (inner.isEmpty()) {
			return new byte[0];
		}
		String[] parts = inner.split(",");
		byte[] b = new byte[parts.length];
		for (int i = 0; i < parts.length; i++) {
			b[i] = (byte) Integer.parseInt(parts[i].trim());
		}
		return b;
	}

	// ---------------------------------------------------------------- debugger support
	// Called by the IDE's debugger inside the running program (JDI method invocation).

	/** Type codes of getType: alphanumeric, numeric, group. */
	static final int TYPE_ALPHANUMERIC = 0;
	static final int TYPE_NUMERIC = 1;
	static final int TYPE_GROUP = 2;

	public String getName() {
		return name == null ? "FILLER" : name;
	}

	/** The name qualified by the names of the groups holding it: "A of B of C". */
	public String getQualifiedName() {
		StringBuilder sb = new StringBuilder(getName());
		for (Variable p = parent; p != null; p = p.parent) {
			// Groups without a name are left out of the qualification.
			if (p.name != null) {
				sb.append(" of ").append(p.name);
			}
		}
		return sb.toString();
	}

	public int getType() {
		return isGroup() ? TYPE_GROUP : isNumeric() ? TYPE_NUMERIC : TYPE_ALPHANUMERIC;
	}

	public int getChildrenCount() {
		int n = 0;
		for (Variable v = firstChild; v != null; v = v.nextSibling) {
			n++;
		}
		return n;
	}

	/** The items declared directly inside this group. */
	public Object[] getDirectChildren() {
		return getElements();
	}

	/** Whether the item has an OCCURS clause. */
	public boolean isArray() {
		return maxOccurs > 0;
	}

	public int occurs() {
		return maxOccurs;
	}

	/** The number of subscripts the item takes: its own OCCURS and those of the groups holding it. */
	public int dimensions() {
		int n = 0;
		for (Variable v = this; v != null; v = v.parent) {
			if (v.maxOccurs > 0) {
				n++;
			}
		}
		return n;
	}

	/**
	 * The occurrence the subscripts name ("2", "(2, 3)" or "2,3,", outermost first): a view of the
	 * item's storage at that occurrence.
	 */
	public Variable idx(String subscripts) {
		// Strips parentheses and whitespace. "(2, 3)" gives "2" and "3"; split drops a trailing
		// empty part.
		String[] parts = subscripts.replaceAll("[()\\s]", "").split(",");
		List<Variable> tables = new ArrayList<>();
		for (Variable v = this; v != null; v = v.parent) {
			if (v.maxOccurs > 0) {
				// Inserting at the front lists the tables outermost first, matching the subscript
				// order.
				tables.add(0, v);
			}
		}
		int off = declOffset;
		for (int i = 0; i < tables.size() && i < parts.length; i++) {
			if (!parts[i].isEmpty()) {
				// Each subscript steps by its table's length. Example: a 10-byte table with
				// subscript 3 adds 20. An empty subscript stays at occurrence 1, and extra
				// subscripts are ignored.
				off += (Integer.parseInt(parts[i]) - 1) * tables.get(i).length;
			}
		}
		// a view over the same storage, not registered with it (it is never re-addressed)
		Variable v = newOfSameKind();
		v.memory = memory;
		// Keeps any displacement the item has from rebasing.
		v.offset = offset + off - declOffset;
		v.declMemory = declMemory;
		v.declOffset = off;
		v.length = length;
		v.name = name;
		v.digits = digits;
		v.scale = scale;
		v.flags = flags & ~FLAG_FILLER;
		v.parent = parent;
		v.firstChild = firstChild;
		v.nextSibling = nextSibling;
		return v;
	}

	public String getIndexedValue(String subscripts) {
		return idx(subscripts).toValueString();
	}

	/** The value as the debugger shows it: the number of a numeric item, else its text. */
	public String toValueString() {
		return isNumeric() ? toNumericString() : toText();
	}

	public String toNumericString() {
		return getBigDecimal().toPlainString();
	}

	public boolean isTypeNumeric() {
		return isNumeric();
	}

	/** Numeric-edited items are not kept apart by this runtime; they are alphanumeric. */
	public boolean isTypeNumericEdited() {
		return false;
	}

	public boolean isUsagePointer() {
		return false;
	}

	/** Whether this is a condition name; data items are not (see Level88). */
	public boolean isConditional() {
		return false;
	}

	public Object[] getConditionals() {
		return conditionals == null ? new Object[0] : conditionals.toArray();
	}

	void addConditional(Level88 condition) {
		if (conditionals == null) {
			conditionals = new ArrayList<>();
		}
		conditionals.add(condition);
	}

	public String getNameValue() {
		return getName() + ":" + toValueString();
	}

	public String getNameValue(String subscripts) {
		return getName() + ":" + getIndexedValue(subscripts);
	}

	/** A value typed in the debugger: a number for a numeric item, else text. */
	public void moveNewValue(String value) {
		if (isNumeric()) {
			// Text that is not a number throws NumberFormatException for a numeric item.
			setValue(new BigDecimal(value.trim()));
		} else {
			move(value);
		}
	}

	public void moveIndexedValue(String subscripts, String value) {
		idx(subscripts).moveNewValue(value);
	}

	public boolean isWatched() {
		return com.welbenex.debug.DataWatchPoint.getInstance().isWatched(this);
	}

	/** Watches the item: kind 0 breaks on any change, 1 when it holds the value. */
	public void setWatchpointBreak(int kind, String value) {
		com.welbenex.debug.DataWatchPoint.getInstance().setWatch(this, kind, value);
	}

	public void removeWatchpointBreak() {
		com.welbenex.debug.DataWatchPoint.getInstance().removeWatch(this);
	}

	// ---------------------------------------------------------------- IDatatype

	public int toInt() {
		// intValue drops the fraction and wraps values outside int range.
		return getBigDecimal().intValue();
	}

	public void fromInt(int value) {
		move((long) value);
	}

	public String toText() {
		return new String(getBytes(), CHARSET);
	}

	public void fromText(String text) {
		move(text);
	}

	public byte[] toByteArray() {
		return getBytes();
	}

	public void toByteArray(byte[] dst, int off, int len) {
		// Copies at most the bytes present in the storage block.
		System.arraycopy(memory.bytes, offset, dst, off, Math.min(len, avail()));
	}

	public void fromByteArray(byte[] src, int off, int len) {
		System.arraycopy(src, off, memory.bytes, offset, Math.min(len, avail()));
	}

	public int getLength() {
		return length;
	}

	public Object[] getElements() {
		List<Variable> items = new ArrayList<>();
		for (Variable v = firstChild; v != null; v = v.nextSibling) {
			items.add(v);
		}
		return items.toArray();
	}

	@Override
	public String toString() {
		return (name == null ? "FILLER" : name) + "(" + length + ")";
	}
}
