package com.welbenex.ecs.libcall;

import com.welbenex.viewj.ui.VFormController;

/**
 * VPLUS VTURNON(comarea, diagnostic): shows the forms again (graphics mode).
 */
public class VTURNON extends VPlusCall {
	@Override
	int run(Comarea comarea, VFormController c, Object[] p) throws Exception {
		// The diagnostic text goes to turnOn; the call always returns 0 and leaves the comarea
		// alone.
		c.turnOn(textOf(p[1], 0));
		return 0;
	}
}
