package com.welbenex.ecs.libcall;

import com.welbenex.viewj.ui.VFormController;
import com.welbenex.viewj.vform.FormInfo;
import com.welbenex.viewj.vform.VFormReader;

import java.nio.charset.StandardCharsets;

/**
 * VPLUS VGETFORMINFO(comarea, infobuf, infobuflen): infobuf holds numentries and entrylen
 * (words), then one 74-byte entry a form: name 16, number, number of fields, data buffer length
 * (words), next form name 16, repeat option 2, next form option 2, fields in error 32. The caller
 * identifies each form by name, else number (0 = the form after the previous entry's).
 */
public class VGETFORMINFO extends VPlusCall {
	private static final int ENTRY = 74;

	@Override
	int run(Comarea comarea, VFormController c, Object[] p) throws Exception {
		byte[] info = bytesOf(p[1]);
		int n = VFormReader.getInteger(info, 0);
		FormInfo[] forms = new FormInfo[n];
		for (int i = 0; i < n; ++i) {
			// Entries follow the 4-byte header: entry 1 starts at 4 + 74 = 78.
			int e = 4 + i * ENTRY;
			forms[i] = new FormInfo();
			String name = new String(info, e, 16, StandardCharsets.ISO_8859_1);
			// A blank name is passed as empty so the form is identified by number; a non-blank
			// name is passed untrimmed.
			forms[i].setFormName(name.trim().length() == 0 ? "" : name);
			int number = VFormReader.getInteger(info, e + 16);
			// A number of 0 or less is passed as -1.
			forms[i].setFormNumber(number > 0 ? number : -1);
		}
		c.getFormInfo(n, VFormReader.getInteger(info, 2), forms);
		// Forms are written back only up to the first one left unfilled, recognised by its null
		// repeat option.
		for (int i = 0; i < n && forms[i].getRepeatOption() != null; ++i) {
			int e = 4 + i * ENTRY;
			System.arraycopy(pad(forms[i].getFormName(), 16), 0, info, e, 16);
			putWord(info, e + 16, forms[i].getFormNumber());
			putWord(info, e + 18, forms[i].getNumberOfFields());
			putWord(info, e + 20, forms[i].getDataBufferLength());
			System.arraycopy(pad(forms[i].getNextFormName(), 16), 0, info, e + 22, 16);
			System.arraycopy(pad(forms[i].getRepeatOption(), 2), 0, info, e + 38, 2);
			System.arraycopy(pad(forms[i].getNextFormOption(), 2), 0, info, e + 40, 2);
			// The fields-in-error bytes are copied as they are, exactly 32 of them.
			System.arraycopy(forms[i].getFieldsInError(), 0, info, e + 42, 32);
		}
		setBytes(p[1], info);
		return c.getCurrentErrorCode();
	}
}
