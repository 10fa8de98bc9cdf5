/*
 * Closes the comarea's forms file; the status returned is the controller's current error code.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.viewj.ui.VFormController;

/**
 * VPLUS VCLOSEFORMF(comarea): closes the forms file.
 */
public class VCLOSEFORMF extends VPlusCall {
	@Override
	int run(Comarea comarea, VFormController c, Object[] p) throws Exception {
		c.closeForm();
		// The handle is released only when the controller reports the file closed. Zeroing the
		// word makes later calls on this comarea get MPE_CODE_50, because open never hands out 0.
		if (!c.isOpen()) {
			close(comarea.get(comarea.handleOffset()));
			comarea.set(comarea.handleOffset(), 0);
		}
		return c.getCurrentErrorCode();
	}
}
