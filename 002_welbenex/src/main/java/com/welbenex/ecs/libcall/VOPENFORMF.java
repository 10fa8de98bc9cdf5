/*
 * Opens the forms file named in formfile and registers its controller under a new handle number in
 * the comarea.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.viewj.ui.VFormController;

/**
 * VPLUS VOPENFORMF(comarea, formfile): opens the forms file named in formfile.
 */
public class VOPENFORMF extends VPlusCall {
	@Override
	int run(Comarea comarea, VFormController c, Object[] p) throws Exception {
		// VPlusCall.call passes no controller to this intrinsic, so one is built here from the
		// blank-trimmed formfile text.
		VFormController controller = new VFormController(textOf(p[1], 0).trim());
		controller.openForm(comarea.get(LANGUAGE), comarea.get(LABELOPTION) != 0);
		int status = controller.getCurrentErrorCode();
		// Only a file that opened gets a handle and reset comarea fields; on failure the handle
		// word stays as it was. Either way the controller's status is returned.
		if (controller.isOpen()) {
			comarea.set(comarea.handleOffset(), open(controller));
			comarea.set(LASTKEY, 0);
			comarea.set(NUMERRS, 0);
			comarea.setName(CFNAME, "");
		}
		return status;
	}
}
