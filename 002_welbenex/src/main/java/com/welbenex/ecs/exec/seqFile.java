package com.welbenex.ecs.exec;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.BufferedOutputStream;

/**
 * A record-sequential file. Fixed records (recording mode 0) are written as their bytes one after
 * the other; variable records (recording mode 1) carry a 4-byte big-endian length before each.
 */
public class seqFile extends RecordFile {
	private int maxRecLen;
	private int minRecLen;
	private int recordingMode;
	private OutputStream out;

	seqFile(String name) {
		super(name);
	}

	/** FD attributes; names as the compiler passes them. */
	public void declare(boolean useIndex, String name, int access, Object desc, char fileFlags, Variable fileStatus,
			int fileType, int recordLen, boolean hasOdo, int maxRecLen, int minRecLen, Object nominalKey,
			boolean dupKeys, Object alternateKeys, int recordingMode, Object fileown, int v, Object linageCount,
			int lineCounter, Object rkIdx, int rkCnt, Object otherArgs) {
		this.name = name;
		this.fileStatus = fileStatus;
		// A maxRecLen of 0 or less falls back to the record length; when both are 0, write takes
		// each record whole.
		this.maxRecLen = maxRecLen > 0 ? maxRecLen : recordLen;
		this.minRecLen = minRecLen;
		this.recordingMode = recordingMode;
	}

	/** OPEN; true when the file is open afterwards. */
	public boolean open(int mode) {
		if (out != null) {
			setStatus(STATUS_ALREADY_OPEN);
			return false;
		}
		// This class only writes, so only OUTPUT and EXTEND are served.
		if (mode != OPEN_OUTPUT && mode != OPEN_EXTEND) {
			setStatus(STATUS_MODE_NOT_ALLOWED);
			return false;
		}
		try {
			// EXTEND appends to an existing file; OUTPUT starts it empty.
			out = new BufferedOutputStream(new FileOutputStream(resolve(), mode == OPEN_EXTEND));
			setStatus(STATUS_OK);
			return true;
		} catch (IOException | SecurityException e) {
			setStatus(STATUS_PERMANENT_ERROR);
			return false;
		}
	}

	/** WRITE record. */
	public void write(Variable record, int advancing, Object advancingItem) {
		if (out == null) {
			setStatus(STATUS_NOT_OPEN_OUTPUT);
			return;
		}
		byte[] data = record.getBytes();
		// Longer records are cut to maxRecLen: with maxRecLen 80, a 100-byte record writes 80
		// bytes.
		int len = Math.min(data.length, maxRecLen > 0 ? maxRecLen : data.length);
		try {
			if (recordingMode == 1) {
				// The prefix holds the cut length, most significant byte first: 300 is written as
				// 00 00 01 2C.
				out.write(new byte[] { (byte) (len >> 24), (byte) (len >> 16), (byte) (len >> 8), (byte) len });
			}
			out.write(data, 0, len);
			// Only fixed records are blank-padded up to minRecLen; a variable record is written
			// exactly as long as its prefix says.
			for (int i = len; recordingMode != 1 && i < minRecLen; i++) {
				out.write(' ');
			}
			setStatus(STATUS_OK);
		} catch (IOException e) {
			setStatus(STATUS_PERMANENT_ERROR);
		}
	}

	/** CLOSE. */
	public void close() {
		if (out == null) {
			setStatus(STATUS_NOT_OPEN);
			return;
		}
		try {
			out.close();
			setStatus(STATUS_OK);
		} catch (IOException e) {
			setStatus(STATUS_PERMANENT_ERROR);
		} finally {
			// Cleared even when close fails, so a later OPEN is not refused as already open.
			out = null;
		}
	}

	/** CANCEL: the file is closed without a status. */
	public void init() {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				// the program is being cancelled; nothing can report this
			}
			out = null;
		}
	}

	@Override
	boolean isOpen() {
		return out != null;
	}
}
