/*
 * Copies a field's text into fieldbuf and reports the bytes written and the number of the next
 * field in screen order.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.viewj.ui.VFormController;

/**
 * VPLUS VGETFIELD(comarea, fieldnum, fieldbuf, buflen, actualbuflen, nextfldnum).
 */
public class VGETFIELD extends VPlusCall {
	@Override
	int run(Comarea comarea, VFormController c, Object[] p) throws Exception {
		int field = intOf(p[1]);
		String value = c.getCurrentForm().getFieldValue(field);
		// setText writes at most buflen bytes (words if negative) and leaves the rest of fieldbuf
		// untouched. Its count goes to actualbuflen.
		setInt(p[4], setText(p[2], value, intOf(p[3])));
		setInt(p[5], nextFieldNumber(c.getCurrentForm(), field));
		return 0;
	}
}
