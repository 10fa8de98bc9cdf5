package com.welbenex.ecd.internal.debug.ui;

import com.welbenex.ecd.debug.core.ICobolThread;
import com.welbenex.ecd.debug.core.ICobolValue;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.ui.IValueDetailListener;
import org.eclipse.jdt.debug.core.IJavaArray;
import org.eclipse.jdt.debug.core.IJavaClassType;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaType;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Details of COBOL values for the detail pane and the COBOL views: the text of a data item as the
 * runtime gives it (toText), and a hex dump of its storage (getBytes).
 */
public class CobolDetailFormattersManager {

	/**
	 * Values whose class is, or extends, this runtime class are COBOL data items.
	 */
	private static final String VARIABLE_TYPE = "com.welbenex.ecs.exec.Variable"; //$NON-NLS-1$

	private static CobolDetailFormattersManager fgDefault;

	public static CobolDetailFormattersManager getDefault() {
		if (fgDefault == null) {
			fgDefault = new CobolDetailFormattersManager();
		}
		return fgDefault;
	}

	/**
	 * Computes the detail of a value in the debuggee, on the thread's evaluation queue, and hands it
	 * to the listener.
	 */
	public void computeValueDetail(final IJavaValue value, final IJavaThread thread, final IValueDetailListener listener) {
		// Evaluation goes to the underlying Java thread of a COBOL thread. The runnable is queued
		// on the thread that was given.
		final IJavaThread javaThread = thread instanceof ICobolThread ? ((ICobolThread) thread).getJavaThread() : thread;
		thread.queueRunnable(() -> {
			String detail;
			try {
				// COBOL values are unwrapped for evaluation, but the listener receives the
				// original value.
				detail = detail(value instanceof ICobolValue ? ((ICobolValue) value).getJavaValue() : value, javaThread);
			} catch (DebugException e) {
				// A failed evaluation becomes the detail text, so the listener is always called.
				detail = e.getStatus().getMessage();
			}
			listener.detailComputed(value, detail);
		});
	}

	private static String detail(IJavaValue value, IJavaThread thread) throws DebugException {
		// Only non-null, non-array objects are sent a message. Primitives, arrays and null use
		// their value string.
		if (value instanceof IJavaObject && !(value instanceof IJavaArray) && !value.isNull()) {
			String selector = isDataItem(value.getJavaType()) ? "toText" : "toString"; //$NON-NLS-1$ //$NON-NLS-2$
			return ((IJavaObject) value).sendMessage(selector, "()Ljava/lang/String;", null, thread, false).getValueString(); //$NON-NLS-1$
		}
		return value.getValueString();
	}

	private static boolean isDataItem(IJavaType type) throws DebugException {
		// Walks up the superclass chain. The loop ends at a non-class type or when the superclass
		// is null.
		for (IJavaType t = type; t instanceof IJavaClassType; t = ((IJavaClassType) t).getSuperclass()) {
			if (VARIABLE_TYPE.equals(t.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A hex dump of a data item's storage, or of the occurrence the subscripts name ("(2, 3)"),
	 * within the dump offset and length of the preferences: lines of 16 bytes with their offset,
	 * the hex values and the characters.
	 */
	public static String getHexDetail(IJavaObject item, String subscripts, ICobolThread thread) {
		if (item == null || thread == null) {
			return ""; //$NON-NLS-1$
		}
		try {
			IJavaThread javaThread = thread.getJavaThread();
			IJavaObject target = item;
			if (subscripts != null && !subscripts.isEmpty()) {
				IJavaValue arg = ((IJavaDebugTarget) item.getDebugTarget()).newValue(subscripts);
				// The subscripts string is passed to idx unchanged.
				IJavaValue occurrence = item.sendMessage("idx", "(Ljava/lang/String;)Lcom/welbenex/ecs/exec/Variable;", //$NON-NLS-1$ //$NON-NLS-2$
						new IJavaValue[] { arg }, javaThread, false);
				if (!(occurrence instanceof IJavaObject) || occurrence.isNull()) {
					return ""; //$NON-NLS-1$
				}
				target = (IJavaObject) occurrence;
			}
			IJavaValue bytes = target.sendMessage("getBytes", "()[B", null, javaThread, false); //$NON-NLS-1$ //$NON-NLS-2$
			if (!(bytes instanceof IJavaArray)) {
				return ""; //$NON-NLS-1$
			}
			IJavaValue[] values = ((IJavaArray) bytes).getValues();
			byte[] data = new byte[values.length];
			for (int i = 0; i < values.length; i++) {
				// Each element's value string is a signed decimal from -128 to 127.
				data[i] = Byte.parseByte(values[i].getValueString());
			}
			IPreferenceStore store = CDIDebugUIPlugin.getDefault() == null ? null : CDIDebugUIPlugin.getDefault().getPreferenceStore();
			int offset = store == null ? 0 : store.getInt(ICDIPreferencesConstants.PREF_HEX_DUMP_OFFSET);
			// With no store, or a length of 0 or less, the whole item is dumped.
			int max = store == null || store.getInt(ICDIPreferencesConstants.PREF_MAX_HEX_DUMP_LEN) <= 0 ? data.length
					: store.getInt(ICDIPreferencesConstants.PREF_MAX_HEX_DUMP_LEN);
			return hexDump(data, offset, max);
		} catch (DebugException e) {
			CDIDebugUIPlugin.log(e);
			return ""; //$NON-NLS-1$
		}
	}

	static String hexDump(byte[] data, int offset, int max) {
		StringBuilder sb = new StringBuilder();
		// A negative offset counts as 0. With 40 bytes, offset 16 and max 100, end = 40: lines at
		// 0010 and 0020, the second with 8 bytes and padding. An offset past the data gives an
		// empty string.
		int end = Math.min(data.length, Math.max(0, offset) + max);
		for (int line = Math.max(0, offset); line < end; line += 16) {
			StringBuilder chars = new StringBuilder();
			sb.append(String.format("%04X: ", line)); //$NON-NLS-1$
			for (int i = line; i < line + 16; i++) {
				if (i < end) {
					// Masked to 0–255 so bytes above 0x7F print as two hex digits, not as negative
					// numbers.
					int b = data[i] & 0xFF;
					sb.append(String.format("%02X ", b)); //$NON-NLS-1$
					// Anything outside printable ASCII shows as '.'.
					chars.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
				} else {
					sb.append("   "); //$NON-NLS-1$
				}
			}
			sb.append(' ').append(chars).append('\n');
		}
		return sb.toString();
	}
}
