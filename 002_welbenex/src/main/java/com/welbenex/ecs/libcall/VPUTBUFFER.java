package com.welbenex.ecs.libcall;

import com.welbenex.viewj.ui.VFormController;

/**
 * VPLUS VPUTBUFFER(comarea, buffer, buflen): sets the data buffer of the current form.
 */
public class VPUTBUFFER extends VPlusCall {
	@Override
	int run(Comarea comarea, VFormController c, Object[] p) throws Exception {
		// buflen follows VPLUS length rules; 0 takes the whole item.
		c.setBuffer(false, textOf(p[1], intOf(p[2])));
		return c.getCurrentErrorCode();
	}
}
