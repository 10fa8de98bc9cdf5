package com.welbenex.ecs.libcall;

import com.welbenex.viewj.ui.VFormController;

/**
 * VPLUS VGETKEYLABELS(comarea, formorglob, numoflabels, labels): 16 bytes a label; formorglob
 * 0 gives the file's labels, 1 the current form's.
 */
public class VGETKEYLABELS extends VPlusCall {
	@Override
	int run(Comarea comarea, VFormController c, Object[] p) throws Exception {
		boolean global = intOf(p[1]) == 0;
		// At most 8 labels are returned, whatever numoflabels asks for.
		int n = Math.min(8, intOf(p[2]));
		StringBuilder labels = new StringBuilder();
		for (int i = 1; i <= n; ++i) {
			// A negative key number asks for the file's label; a form label that is missing falls
			// back to the file's.
			String label = c.getFunctionKey(global ? -i : i);
			if (label == null) {
				label = c.getFunctionKey(-i);
			}
			labels.append(padText(label, 16));
		}
		// Length 0: the labels are written up to the size of the item, the rest of it stays.
		setText(p[3], labels.toString(), 0);
		return 0;
	}
}
