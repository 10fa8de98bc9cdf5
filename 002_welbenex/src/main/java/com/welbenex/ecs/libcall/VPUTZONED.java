package com.welbenex.ecs.libcall;

import com.welbenex.viewj.ui.VFormController;
import com.welbenex.viewj.vform.FormDataProcessor;

/**
 * VPLUS VPUTZONED(comarea, fieldnum, variable, numdigits, fractdigits): a zoned decimal
 * into a field.
 */
public class VPUTZONED extends VPlusCall {
	@Override
	int run(Comarea comarea, VFormController c, Object[] p) throws Exception {
		try {
			// numdigits limits the text read under VPLUS length rules; fractdigits goes to
			// fromZoned.
			VPlusField.putNumber(c, intOf(p[1]), VPlusField.fromZoned(textOf(p[2], intOf(p[3])), intOf(p[4])));
		} catch (IllegalArgumentException | ArithmeticException e) {
			return FormDataProcessor.MPE_CODE_222;
		}
		return 0;
	}
}
