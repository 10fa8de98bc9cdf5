package com.welbenex.ecs.libcall;

import com.welbenex.viewj.ui.VFormController;

/**
 * VPLUS VCHANGEFIELD(comarea, specbuf, numspecs): each 8-byte spec holds a field number,
 * an operation (1 to 6) and its 4-character operand.
 */
public class VCHANGEFIELD extends VPlusCall {
	@Override
	int run(Comarea comarea, VFormController c, Object[] p) throws Exception {
		// The sign of numspecs is dropped and each spec takes 8 bytes: 3 specs read 24 bytes; 0
		// reads the whole item.
		int n = Math.abs(intOf(p[2]));
		c.changeField(textOf(p[1], n * 8));
		return c.getCurrentErrorCode();
	}
}
