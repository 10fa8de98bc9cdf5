/*
 * Copies a date field of the current form, in the YYMMDD text VPlusField.getYYMMDD gives, into the
 * third parameter.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.viewj.ui.VFormController;
import com.welbenex.viewj.vform.FormDataProcessor;

/**
 * VPLUS VGETYYMMDD(comarea, fieldnum, variable): a date field as YYMMDD.
 */
public class VGETYYMMDD extends VPlusCall {
	@Override
	int run(Comarea comarea, VFormController c, Object[] p) throws Exception {
		try {
			// Length 6 caps the write: byteLength clips it to the item size, so a shorter item
			// takes only what fits.
			setText(p[2], VPlusField.getYYMMDD(c, intOf(p[1])), 6);
		} catch (IllegalArgumentException | ArithmeticException e) {
			return FormDataProcessor.MPE_CODE_222;
		}
		return 0;
	}
}
