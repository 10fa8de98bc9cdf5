package com.welbenex.ecs.libcall;

import com.welbenex.viewj.ui.VFormController;
import com.welbenex.viewj.vform.VFormInterface;

/**
 * VPLUS VPUTWINDOW(comarea, message, length): the message of the status window.
 */
public class VPUTWINDOW extends VPlusCall {
	@Override
	int run(Comarea comarea, VFormController c, Object[] p) throws Exception {
		VFormInterface form = c.getCurrentForm();
		// Without a current form the message is dropped, and the status is still 0.
		if (form != null) {
			form.setStatus(textOf(p[1], intOf(p[2])));
		}
		return 0;
	}
}
