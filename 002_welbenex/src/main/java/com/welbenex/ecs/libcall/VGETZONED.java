package com.welbenex.ecs.libcall;

import com.welbenex.viewj.ui.VFormController;
import com.welbenex.viewj.vform.FormDataProcessor;

/**
 * VPLUS VGETZONED(comarea, fieldnum, variable, numdigits, fractdigits): a numeric field
 * as zoned decimal.
 */
public class VGETZONED extends VPlusCall {
	@Override
	int run(Comarea comarea, VFormController c, Object[] p) throws Exception {
		try {
			// Length 0: the zoned text is written up to the size of the item, the rest of it
			// unchanged.
			setText(p[2], VPlusField.toZoned(VPlusField.getNumber(c, intOf(p[1])), intOf(p[3]), intOf(p[4])), 0);
		} catch (IllegalArgumentException | ArithmeticException e) {
			return FormDataProcessor.MPE_CODE_222;
		}
		return 0;
	}
}
