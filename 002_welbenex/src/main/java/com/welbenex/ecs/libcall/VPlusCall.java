package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.ui.VFormController;
import com.welbenex.viewj.ui.VFormPanel;
import com.welbenex.viewj.vform.FormDataProcessor;
import com.welbenex.viewj.vform.VFieldInterface;
import com.welbenex.viewj.vform.VFormInterface;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Common part of the VPLUS intrinsics (VOPENFORMF, VGETNEXTFORM, ...): the communication area
 * (comarea) and the forms file open on it. Each intrinsic takes the comarea as its first parameter;
 * the other parameters follow in the VPLUS order. VOPENFORMF puts the number of its
 * {@link VFormController} into the last reserved comarea word, so the comarea finds its forms file
 * again in later calls (also when it travels over the forms protocol).
 */
public abstract class VPlusCall implements ICallTarget {
	// comarea words, as byte offsets
	static final int CSTATUS = 0;
	/**
	 * VPLUS word n is at byte 2n: CFNAME, word 10, is byte 20, and its 16-byte name puts NFNAME at
	 * 36.
	 */
	static final int LANGUAGE = 2;
	static final int COMAREALEN = 4;
	static final int LASTKEY = 10;
	static final int NUMERRS = 12;
	static final int WINDOWENH = 14;
	static final int LABELOPTION = 18;
	static final int CFNAME = 20;
	static final int NFNAME = 36;
	static final int REPEATAPP = 52;
	static final int FREEZAPP = 54;
	static final int CFNUMLINES = 56;
	static final int DBUFLEN = 58;
	static final int LOOKAHEAD = 62;
	static final int SHOWCONTROL = 66;
	static final int TERMOPTIONS = 110;
	/** Word 60 (reserved): number of the open forms file. */
	static final int HANDLE = 118;
	static final int NAME_LENGTH = 16;

	/**
	 * Shared by all threads and touched only under its own lock; the keys are the handles stored
	 * in comareas.
	 */
	private static final Map<Integer, VFormController> OPEN_FILES = new HashMap<Integer, VFormController>();
	/**
	 * Changed only under the OPEN_FILES lock.
	 */
	private static int lastHandle = 0;

	/**
	 * The comarea of one call: its bytes are read at the start and written back by
	 * {@link #store()}.
	 */
	static final class Comarea {
		private final IDatatype item;
		private final byte[] b;

		/**
		 * The item must be an IDatatype, or a ClassCastException is thrown; changes reach the item
		 * only through store().
		 */
		Comarea(Object item) {
			this.item = (IDatatype) item;
			this.b = this.item.toByteArray();
		}

		int get(int offset) {
			// A word beyond a short comarea reads as 0, which is never a handle, since handles
			// start at 1.
			if (offset + 2 > b.length) {
				return 0;
			}
			// Signed: the bytes FF FF read as -1.
			return (short) (((b[offset] & 0xFF) << 8) | (b[offset + 1] & 0xFF));
		}

		void set(int offset, int value) {
			// Writes past the end of a short comarea are dropped.
			if (offset + 2 <= b.length) {
				b[offset] = (byte) (value >> 8);
				b[offset + 1] = (byte) value;
			}
		}

		/**
		 * @return the 16 bytes of a form name as they stand (names in a forms file are padded with
		 *         blanks).
		 */
		String getName(int offset) {
			if (offset + NAME_LENGTH > b.length) {
				return "";
			}
			return new String(b, offset, NAME_LENGTH, StandardCharsets.ISO_8859_1);
		}

		void setName(int offset, String name) {
			// Trimmed, then blank-padded or cut to exactly 16 bytes; null writes 16 blanks.
			byte[] n = pad(name == null ? "" : name.trim(), NAME_LENGTH);
			if (offset + NAME_LENGTH <= b.length) {
				System.arraycopy(n, 0, b, offset, NAME_LENGTH);
			}
		}

		int handleOffset() {
			// HANDLE, or else the last word of a comarea shorter than 120 bytes: a 60-byte comarea
			// gives offset 58; a tiny one gives 0.
			return Math.max(0, Math.min(HANDLE, b.length - 2));
		}

		void store() {
			item.fromByteArray(b, 0, b.length);
		}
	}

	@Override
	public Object call(boolean[] byRef, Object[] params) throws Throwable {
		// params[0] is always the comarea.
		Comarea comarea = new Comarea(params[0]);
		int status;
		// VOPENFORMF creates its own controller, so it runs without one.
		if (this instanceof VOPENFORMF) {
			status = run(comarea, null, params);
		} else {
			VFormController controller;
			synchronized (OPEN_FILES) {
				controller = OPEN_FILES.get(comarea.get(comarea.handleOffset()));
			}
			if (controller == null) {
				// No forms file is open on this comarea.
				status = FormDataProcessor.MPE_CODE_50;
			} else {
				try {
					status = run(comarea, controller, params);
				} catch (RuntimeException e) {
					status = FormDataProcessor.MPE_CODE_500;
				}
			}
		}
		// Every path that gets here writes the status and stores the comarea, including the one
		// without an open file.
		comarea.set(CSTATUS, status);
		comarea.store();
		return Integer.valueOf(status);
	}

	/**
	 * Carries out the intrinsic.
	 *
	 * @return the status for the comarea.
	 */
	abstract int run(Comarea comarea, VFormController controller, Object[] params) throws Exception;

	static int open(VFormController controller) {
		synchronized (OPEN_FILES) {
			// Handles run from 1 to 32767 and then wrap back to 1, so they always fit the signed
			// comarea word.
			++lastHandle;
			if (lastHandle > Short.MAX_VALUE) {
				lastHandle = 1;
			}
			OPEN_FILES.put(lastHandle, controller);
			return lastHandle;
		}
	}

	static void close(int handle) {
		synchronized (OPEN_FILES) {
			OPEN_FILES.remove(handle);
		}
	}

	/**
	 * @return the forms file open on a comarea (its bytes), or null.
	 */
	public static VFormController getController(byte[] comarea) {
		if (comarea == null || comarea.length < 2) {
			return null;
		}
		// Same offset rule as Comarea.handleOffset, so both read the same word.
		int offset = Math.max(0, Math.min(HANDLE, comarea.length - 2));
		int handle = (short) (((comarea[offset] & 0xFF) << 8) | (comarea[offset + 1] & 0xFF));
		synchronized (OPEN_FILES) {
			return OPEN_FILES.get(handle);
		}
	}

	// ---- parameters

	static int intOf(Object p) {
		// Every parameter must be an IDatatype; anything else throws ClassCastException.
		return ((IDatatype) p).toInt();
	}

	static void setInt(Object p, int value) {
		((IDatatype) p).fromInt(value);
	}

	static byte[] bytesOf(Object p) {
		return ((IDatatype) p).toByteArray();
	}

	static void setBytes(Object p, byte[] b) {
		((IDatatype) p).fromByteArray(b, 0, b.length);
	}

	/**
	 * @param length a VPLUS length: bytes if positive, words if negative; 0 or more than the item
	 *               holds means the whole item.
	 * @return the text of the first length bytes of the item.
	 */
	static String textOf(Object p, int length) {
		byte[] b = bytesOf(p);
		// Applies VPLUS length rules: words are doubled, and 0 or too large takes the whole item.
		int n = byteLength(length, b.length);
		return new String(b, 0, n, StandardCharsets.ISO_8859_1);
	}

	/**
	 * Writes text into the first bytes of the item (at most length bytes, VPLUS length as for
	 * {@link #textOf}); the rest of the item stays.
	 *
	 * @return the number of bytes written.
	 */
	static int setText(Object p, String text, int length) {
		byte[] b = bytesOf(p);
		int n = Math.min(byteLength(length, b.length), text.length());
		for (int i = 0; i < n; ++i) {
			// Each character is cut to its low byte, which is ISO 8859-1 for characters up to 255.
			b[i] = (byte) text.charAt(i);
		}
		// The whole item is rewritten, with the bytes after n as they were read.
		setBytes(p, b);
		return n;
	}

	static int byteLength(int length, int max) {
		// Negative lengths are words: -5 gives 10 bytes; a result of 0 or more than max gives max.
		int n = length < 0 ? -2 * length : length;
		return (n == 0 || n > max) ? max : n;
	}

	static void putWord(byte[] b, int offset, int value) {
		// Big-endian, like the comarea words; offset + 1 must lie inside b.
		b[offset] = (byte) (value >> 8);
		b[offset + 1] = (byte) value;
	}

	static byte[] pad(String s, int length) {
		if (s == null) {
			s = "";
		}
		byte[] b = new byte[length];
		for (int i = 0; i < length; ++i) {
			// Exactly length bytes: text is cut or blank-padded, and null gives all blanks.
			b[i] = (i < s.length()) ? (byte) s.charAt(i) : (byte) ' ';
		}
		return b;
	}

	static String padText(String s, int length) {
		StringBuilder sb = new StringBuilder(s == null ? "" : s);
		while (sb.length() < length) {
			sb.append(' ');
		}
		// Longer text is cut: padText("ABC", 2) gives "AB".
		return sb.substring(0, length);
	}

	// ---- forms

	static VFormPanel currentForm(VFormController controller) {
		// The cast requires the current form to be a VFormPanel; a null form passes through as
		// null.
		return (VFormPanel) controller.getCurrentForm();
	}

	static int errorCount(VFormController controller) {
		VFormPanel form = currentForm(controller);
		return form == null ? 0 : form.getErrorCount();
	}

	/**
	 * @return the number of the field after the given one in screen order, 0 after the last one.
	 */
	static int nextFieldNumber(VFormInterface form, int fieldNumber) {
		VFieldInterface field = form.getField(fieldNumber);
		if (field == null) {
			return 0;
		}
		// Negative numbers select by screen order: the field at screen order 3 is followed by
		// getField(-4).
		VFieldInterface next = form.getField(-(field.getScreenOrder() + 1));
		return next == null ? 0 : next.getFieldOrder();
	}

	/**
	 * VPLUS enhancement letter bits: H half-bright, D underline, B inverse, A blink; 'S' is none.
	 */
	static boolean hasEnhancement(int c, char bit) {
		// c is an enhancement letter whose bits each stand for one enhancement; 'S' means none and
		// is ruled out first.
		return c != 'S' && (c & bit) == bit;
	}
}
