/*
 * Stores the controller's language number in the second parameter; run itself always returns
 * status 0.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.viewj.ui.VFormController;

/**
 * VPLUS VGETLANG(comarea, langnum).
 */
public class VGETLANG extends VPlusCall {
	@Override
	int run(Comarea comarea, VFormController c, Object[] p) throws Exception {
		setInt(p[1], c.getLanguage());
		return 0;
	}
}
