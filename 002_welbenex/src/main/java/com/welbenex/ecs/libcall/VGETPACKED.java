package com.welbenex.ecs.libcall;

import com.welbenex.viewj.ui.VFormController;
import com.welbenex.viewj.vform.FormDataProcessor;

/**
 * VPLUS VGETPACKED(comarea, fieldnum, variable, numdigits, fractdigits): a numeric field
 * as packed decimal.
 */
public class VGETPACKED extends VPlusCall {
	@Override
	int run(Comarea comarea, VFormController c, Object[] p) throws Exception {
		try {
			// Any IllegalArgumentException or ArithmeticException from reading or converting the
			// field gives code 222.
			setBytes(p[2], VPlusField.toPacked(VPlusField.getNumber(c, intOf(p[1])), intOf(p[3]), intOf(p[4])));
		} catch (IllegalArgumentException | ArithmeticException e) {
			return FormDataProcessor.MPE_CODE_222;
		}
		return 0;
	}
}
