/*
 * Passes the language number to the controller, then reports 0 both through the errorcode
 * parameter and as the result.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.viewj.ui.VFormController;

/**
 * VPLUS VSETLANG(comarea, langnum, errorcode).
 */
public class VSETLANG extends VPlusCall {
	@Override
	int run(Comarea comarea, VFormController c, Object[] p) throws Exception {
		c.setLanguage(intOf(p[1]));
		setInt(p[2], 0);
		return 0;
	}
}
