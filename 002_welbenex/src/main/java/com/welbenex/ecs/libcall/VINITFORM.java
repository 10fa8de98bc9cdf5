package com.welbenex.ecs.libcall;

import com.welbenex.viewj.ui.VFormController;

/**
 * VPLUS VINITFORM(comarea): initial values and INIT phase of the current form.
 */
public class VINITFORM extends VPlusCall {
	@Override
	int run(Comarea comarea, VFormController c, Object[] p) throws Exception {
		c.initializeForm();
		// numerrs follows the INIT phase, 0 without a current form.
		comarea.set(NUMERRS, errorCount(c));
		return c.getCurrentErrorCode();
	}
}
