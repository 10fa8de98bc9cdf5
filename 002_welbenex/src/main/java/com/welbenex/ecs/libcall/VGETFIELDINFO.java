package com.welbenex.ecs.libcall;

import com.welbenex.viewj.ui.VFormController;
import com.welbenex.viewj.vform.FieldInfo;
import com.welbenex.viewj.vform.VFormReader;

import java.nio.charset.StandardCharsets;

/**
 * VPLUS VGETFIELDINFO(comarea, infobuf, infobuflen): infobuf holds numentries, entrylen
 * (words) and a form name (16 bytes, blank for the current form), then one 34-byte entry a field:
 * name 16, screen order, field number, length, buffer position (words), enhancement 4, data type
 * 4, field type 2. The caller identifies each field by number, else screen order, else name.
 */
public class VGETFIELDINFO extends VPlusCall {
	private static final int ENTRY = 34;

	@Override
	int run(Comarea comarea, VFormController c, Object[] p) throws Exception {
		byte[] info = bytesOf(p[1]);
		int n = VFormReader.getInteger(info, 0);
		String formName = new String(info, 4, 16, StandardCharsets.ISO_8859_1);
		if (formName.trim().length() == 0 && currentForm(c) != null) {
			formName = currentForm(c).getFormName();
		}
		// One FieldInfo per requested entry; numentries is the word at offset 0.
		FieldInfo[] fields = new FieldInfo[n];
		for (int i = 0; i < n; ++i) {
			// Entries follow the 20-byte header (4 bytes of counts, 16 of form name): entry 2
			// starts at 20 + 2 * 34 = 88.
			int e = 20 + i * ENTRY;
			fields[i] = new FieldInfo();
			String name = new String(info, e, 16, StandardCharsets.ISO_8859_1).trim();
			// A blank name is passed as null so the controller identifies the field by number or
			// screen order instead.
			fields[i].setFieldName(name.length() == 0 ? null : name);
			int screenOrder = VFormReader.getInteger(info, e + 16);
			int number = VFormReader.getInteger(info, e + 18);
			// A value of 0 or less means not given and is passed as -1.
			fields[i].setScreenOrder(screenOrder > 0 ? screenOrder : -1);
			fields[i].setFieldNumber(number > 0 ? number : -1);
		}
		// entrylen, the word at offset 2, goes to the controller as given.
		c.getFieldInfo(n, VFormReader.getInteger(info, 2), formName, fields);
		// Entries are written back only up to the first field left unfilled, recognised by its
		// null field type; later entries keep the caller's bytes.
		for (int i = 0; i < n && fields[i].getFieldType() != null; ++i) {
			int e = 20 + i * ENTRY;
			System.arraycopy(pad(fields[i].getFieldName(), 16), 0, info, e, 16);
			putWord(info, e + 16, fields[i].getScreenOrder());
			putWord(info, e + 18, fields[i].getFieldNumber());
			putWord(info, e + 20, fields[i].getFieldLength());
			putWord(info, e + 22, fields[i].getDataBufferPosition());
			System.arraycopy(pad(fields[i].getFieldEnhancement(), 4), 0, info, e + 24, 4);
			System.arraycopy(pad(fields[i].getDatatype(), 4), 0, info, e + 28, 4);
			System.arraycopy(pad(fields[i].getFieldType(), 2), 0, info, e + 32, 2);
		}
		setBytes(p[1], info);
		return c.getCurrentErrorCode();
	}
}
