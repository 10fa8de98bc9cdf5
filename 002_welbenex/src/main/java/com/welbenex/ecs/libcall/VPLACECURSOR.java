/*
 * Asks the controller to place the cursor on the given field; the status is the controller's
 * current error code.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.viewj.ui.VFormController;

/**
 * VPLUS VPLACECURSOR(comarea, fieldnum).
 */
public class VPLACECURSOR extends VPlusCall {
	@Override
	int run(Comarea comarea, VFormController c, Object[] p) throws Exception {
		c.placeCursor(intOf(p[1]));
		return c.getCurrentErrorCode();
	}
}
