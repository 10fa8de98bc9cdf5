package com.welbenex.ecs.libcall;

import com.welbenex.viewj.ui.VFormController;

/**
 * VPLUS VGETBUFFER(comarea, buffer, buflen): copies the data buffer of the current form.
 */
public class VGETBUFFER extends VPlusCall {
	@Override
	int run(Comarea comarea, VFormController c, Object[] p) throws Exception {
		String data = c.getBuffer(false);
		// buflen follows VPLUS length rules: a negative value counts words, 0 takes the whole
		// item.
		setText(p[1], data, intOf(p[2]));
		return c.getCurrentErrorCode();
	}
}
