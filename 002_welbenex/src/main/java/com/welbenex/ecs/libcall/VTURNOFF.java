package com.welbenex.ecs.libcall;

import com.welbenex.viewj.ui.VFormController;

/**
 * VPLUS VTURNOFF(comarea): hides the forms (graphics mode).
 */
public class VTURNOFF extends VPlusCall {
	@Override
	int run(Comarea comarea, VFormController c, Object[] p) throws Exception {
		// Always returns 0; the comarea is neither read nor written.
		c.turnOff();
		return 0;
	}
}
