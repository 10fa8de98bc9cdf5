package com.welbenex.ecs.libcall;

import com.welbenex.viewj.ui.VFormController;
import com.welbenex.viewj.vform.FormDataProcessor;

/**
 * VPLUS VPUTYYMMDD(comarea, fieldnum, variable): a YYMMDD date into a date field.
 */
public class VPUTYYMMDD extends VPlusCall {
	@Override
	int run(Comarea comarea, VFormController c, Object[] p) throws Exception {
		try {
			// Only the first 6 bytes of the item are read.
			VPlusField.putYYMMDD(c, intOf(p[1]), textOf(p[2], 6));
		} catch (IllegalArgumentException | ArithmeticException e) {
			return FormDataProcessor.MPE_CODE_222;
		}
		return 0;
	}
}
