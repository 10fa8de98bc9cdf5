package com.welbenex.ecs.libcall;

import com.welbenex.viewj.ui.VFormController;

/**
 * VPLUS VSETERROR(comarea, fieldnum, message, msglen): flags a field in error.
 */
public class VSETERROR extends VPlusCall {
	@Override
	int run(Comarea comarea, VFormController c, Object[] p) throws Exception {
		c.setError(intOf(p[1]), textOf(p[2], intOf(p[3])));
		// Numerrs is set from the controller's count after flagging, not incremented here.
		comarea.set(NUMERRS, errorCount(c));
		return c.getCurrentErrorCode();
	}
}
