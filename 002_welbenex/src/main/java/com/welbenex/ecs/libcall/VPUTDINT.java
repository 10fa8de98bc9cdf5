/*
 * Puts a 32-bit integer parameter, read through toInt, into a numeric field of the current form.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.viewj.ui.VFormController;
import com.welbenex.viewj.vform.FormDataProcessor;

import java.math.BigDecimal;

/**
 * VPLUS VPUTDINT(comarea, fieldnum, variable): a 32-bit integer into a field.
 */
public class VPUTDINT extends VPlusCall {
	@Override
	int run(Comarea comarea, VFormController c, Object[] p) throws Exception {
		try {
			// An IllegalArgumentException or ArithmeticException from putNumber is returned as
			// MPE_CODE_222; otherwise the status is 0.
			VPlusField.putNumber(c, intOf(p[1]), BigDecimal.valueOf(intOf(p[2])));
		} catch (IllegalArgumentException | ArithmeticException e) {
			return FormDataProcessor.MPE_CODE_222;
		}
		return 0;
	}
}
