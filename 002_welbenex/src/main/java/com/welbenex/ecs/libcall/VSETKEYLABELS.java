/*
 * Sets up to eight function key labels from one text cut into 16-character slices. Formorglob 0
 * hands the controller negative key numbers.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.viewj.ui.VFormController;

/**
 * VPLUS VSETKEYLABELS(comarea, formorglob, numoflabels, labels): 16 bytes a label.
 */
public class VSETKEYLABELS extends VPlusCall {
	@Override
	int run(Comarea comarea, VFormController c, Object[] p) throws Exception {
		boolean global = intOf(p[1]) == 0;
		int n = Math.min(8, intOf(p[2]));
		String labels = textOf(p[3], 0);
		for (int i = 1; i <= n; ++i) {
			// A slice the text does not fully cover becomes blank: 20 characters label key 1 and
			// blank key 2.
			String label = labels.length() >= 16 * i ? labels.substring(16 * (i - 1), 16 * i) : "";
			c.setFunctionKey(global ? -i : i, padText(label, 16));
		}
		return 0;
	}
}
