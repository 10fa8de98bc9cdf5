/*
 * Decodes a 4-byte value with MPERealDatatype.decode, using 22 as VGETREAL does, and puts the
 * number into a field.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.viewj.api.MPERealDatatype;
import com.welbenex.viewj.ui.VFormController;
import com.welbenex.viewj.vform.FormDataProcessor;

import java.math.BigDecimal;

/**
 * VPLUS VPUTREAL(comarea, fieldnum, variable): an HP 3000 REAL into a field.
 */
public class VPUTREAL extends VPlusCall {
	@Override
	int run(Comarea comarea, VFormController c, Object[] p) throws Exception {
		try {
			byte[] b = bytesOf(p[2]);
			// Reads the first four bytes big-endian. A shorter item throws
			// ArrayIndexOutOfBoundsException, which is not caught here and becomes MPE_CODE_500 in
			// VPlusCall.call.
			long bits = ((b[0] & 0xFFL) << 24) | ((b[1] & 0xFFL) << 16) | ((b[2] & 0xFFL) << 8) | (b[3] & 0xFFL);
			// The decoded double is narrowed to float and passed through Float.toString, so the
			// field gets the float's shortest decimal text, e.g. 0.1 rather than
			// 0.10000000149011612.
			VPlusField.putNumber(c, intOf(p[1]), new BigDecimal(Float.toString((float) MPERealDatatype.decode(bits, 22))));
		} catch (IllegalArgumentException | ArithmeticException e) {
			return FormDataProcessor.MPE_CODE_222;
		}
		return 0;
	}
}
