/*
 * Decodes an 8-byte value with MPERealDatatype.decode, using 54 as VGETLONG does, and puts the
 * number into a field.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.viewj.api.MPERealDatatype;
import com.welbenex.viewj.ui.VFormController;
import com.welbenex.viewj.vform.FormDataProcessor;

import java.math.BigDecimal;

/**
 * VPLUS VPUTLONG(comarea, fieldnum, variable): an HP 3000 LONG into a field.
 */
public class VPUTLONG extends VPlusCall {
	@Override
	int run(Comarea comarea, VFormController c, Object[] p) throws Exception {
		try {
			long bits = 0;
			for (byte x : bytesOf(p[2])) {
				// Builds the bit pattern big-endian from every byte of the item. With more than 8
				// bytes the earlier ones shift out of the long, so only the last 8 count.
				bits = (bits << 8) | (x & 0xFF);
			}
			VPlusField.putNumber(c, intOf(p[1]), BigDecimal.valueOf(MPERealDatatype.decode(bits, 54)));
		} catch (IllegalArgumentException | ArithmeticException e) {
			return FormDataProcessor.MPE_CODE_222;
		}
		return 0;
	}
}
