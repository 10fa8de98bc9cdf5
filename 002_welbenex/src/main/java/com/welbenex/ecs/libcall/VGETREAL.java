/*
 * Reads a numeric field as a double, encodes it with MPERealDatatype.encode using 22 as its second
 * argument, and stores 4 bytes.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.viewj.api.MPERealDatatype;
import com.welbenex.viewj.ui.VFormController;
import com.welbenex.viewj.vform.FormDataProcessor;

/**
 * VPLUS VGETREAL(comarea, fieldnum, variable): a numeric field as an HP 3000 REAL.
 */
public class VGETREAL extends VPlusCall {
	@Override
	int run(Comarea comarea, VFormController c, Object[] p) throws Exception {
		try {
			long bits = MPERealDatatype.encode(VPlusField.getNumber(c, intOf(p[1])).doubleValue(), 22);
			// Only the low 32 bits of the encoding are written, most significant byte first.
			setBytes(p[2], new byte[] { (byte) (bits >> 24), (byte) (bits >> 16), (byte) (bits >> 8), (byte) bits });
		} catch (IllegalArgumentException | ArithmeticException e) {
			return FormDataProcessor.MPE_CODE_222;
		}
		return 0;
	}
}
