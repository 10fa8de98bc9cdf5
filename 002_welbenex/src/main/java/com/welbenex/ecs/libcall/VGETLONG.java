/*
 * Reads a numeric field as a double, encodes it with MPERealDatatype.encode using 54 as its second
 * argument, and stores the result as 8 bytes.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.viewj.api.MPERealDatatype;
import com.welbenex.viewj.ui.VFormController;
import com.welbenex.viewj.vform.FormDataProcessor;

/**
 * VPLUS VGETLONG(comarea, fieldnum, variable): a numeric field as an HP 3000 LONG.
 */
public class VGETLONG extends VPlusCall {
	@Override
	int run(Comarea comarea, VFormController c, Object[] p) throws Exception {
		try {
			long bits = MPERealDatatype.encode(VPlusField.getNumber(c, intOf(p[1])).doubleValue(), 54);
			byte[] b = new byte[8];
			// Fills b from the last index to the first, shifting bits right 8 each step, so b[0]
			// gets the most significant byte (big-endian order).
			for (int i = 7; i >= 0; --i, bits >>= 8) {
				b[i] = (byte) bits;
			}
			setBytes(p[2], b);
		} catch (IllegalArgumentException | ArithmeticException e) {
			return FormDataProcessor.MPE_CODE_222;
		}
		return 0;
	}
}
