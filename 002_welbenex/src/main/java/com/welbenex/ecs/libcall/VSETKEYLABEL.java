package com.welbenex.ecs.libcall;

import com.welbenex.viewj.ui.VFormController;

/**
 * VPLUS VSETKEYLABEL(comarea, formorglob, keynum, label): formorglob 0 sets the file's label,
 * 1 the current form's.
 */
public class VSETKEYLABEL extends VPlusCall {
	@Override
	int run(Comarea comarea, VFormController c, Object[] p) throws Exception {
		boolean global = intOf(p[1]) == 0;
		int key = intOf(p[2]);
		// A file-level label goes to the negated key number; the label is padded to 16.
		c.setFunctionKey(global ? -key : key, padText(textOf(p[3], 16), 16));
		return 0;
	}
}
