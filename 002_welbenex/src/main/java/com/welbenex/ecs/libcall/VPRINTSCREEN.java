/*
 * Passes readflag to the same controller print method that VPRINTFORM uses; the status is the
 * controller's current error code.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.viewj.ui.VFormController;

/**
 * VPLUS VPRINTSCREEN(comarea, readflag).
 */
public class VPRINTSCREEN extends VPlusCall {
	@Override
	int run(Comarea comarea, VFormController c, Object[] p) throws Exception {
		c.print(intOf(p[1]));
		return c.getCurrentErrorCode();
	}
}
