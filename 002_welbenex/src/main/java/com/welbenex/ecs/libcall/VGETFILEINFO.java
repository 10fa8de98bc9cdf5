package com.welbenex.ecs.libcall;

import com.welbenex.viewj.ui.VFormController;

/**
 * VPLUS VGETFILEINFO(comarea, infobuf, infobuflen): infobuf holds numentries and entrylen
 * (words), then the file information record.
 */
public class VGETFILEINFO extends VPlusCall {
	@Override
	int run(Comarea comarea, VFormController c, Object[] p) throws Exception {
		byte[] info = bytesOf(p[1]);
		// entrylen is in words and turned into bytes: 10 words give 20 bytes; a negative value
		// gives 0.
		int entryLength = Math.max(0, 2 * ((info[2] << 8) | (info[3] & 0xFF)));
		// numentries is read as a signed 16-bit word from the first two bytes.
		String record = c.getFileInfo((info[0] << 8) | (info[1] & 0xFF), entryLength, "");
		// The record is copied behind the 4-byte header, each character cut to one byte, and stops
		// at the end of infobuf.
		for (int i = 0; i < record.length() && 4 + i < info.length; ++i) {
			info[4 + i] = (byte) record.charAt(i);
		}
		setBytes(p[1], info);
		return c.getCurrentErrorCode();
	}
}
