package com.welbenex.ecs.libcall;

import com.welbenex.viewj.ui.VFormController;

/**
 * VPLUS VFINISHFORM(comarea): FINISH phase of the current form.
 */
public class VFINISHFORM extends VPlusCall {
	@Override
	int run(Comarea comarea, VFormController c, Object[] p) throws Exception {
		c.finishForm();
		// As after field edits, numerrs is set from the current form, 0 without one.
		comarea.set(NUMERRS, errorCount(c));
		return c.getCurrentErrorCode();
	}
}
