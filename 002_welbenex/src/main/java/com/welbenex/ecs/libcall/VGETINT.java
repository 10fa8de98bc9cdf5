/*
 * Reads a numeric field, rounds it half up and stores it as a 16-bit integer in the third
 * parameter.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.viewj.ui.VFormController;
import com.welbenex.viewj.vform.FormDataProcessor;

import java.math.RoundingMode;

/**
 * VPLUS VGETINT(comarea, fieldnum, variable): a numeric field as a 16-bit integer.
 */
public class VGETINT extends VPlusCall {
	@Override
	int run(Comarea comarea, VFormController c, Object[] p) throws Exception {
		try {
			// shortValueExact throws ArithmeticException outside -32768..32767, so 32767.5, which
			// rounds to 32768, returns MPE_CODE_222 instead of wrapping.
			setInt(p[2], VPlusField.getNumber(c, intOf(p[1])).setScale(0, RoundingMode.HALF_UP).shortValueExact());
		} catch (IllegalArgumentException | ArithmeticException e) {
			return FormDataProcessor.MPE_CODE_222;
		}
		return 0;
	}
}
