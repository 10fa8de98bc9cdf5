/*
 * Puts text from fieldbuf into a field, then reports the length taken and the next field number in
 * screen order.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.viewj.ui.VFormController;

/**
 * VPLUS VPUTFIELD(comarea, fieldnum, fieldbuf, numchars, actualbuflen, nextfldnum).
 */
public class VPUTFIELD extends VPlusCall {
	@Override
	int run(Comarea comarea, VFormController c, Object[] p) throws Exception {
		int field = intOf(p[1]);
		String value = textOf(p[2], intOf(p[3]));
		VPlusField.putText(c, field, value);
		// The length is numchars bytes (words if negative), or the whole item when numchars is 0
		// or too large.
		setInt(p[4], value.length());
		setInt(p[5], nextFieldNumber(c.getCurrentForm(), field));
		return 0;
	}
}
