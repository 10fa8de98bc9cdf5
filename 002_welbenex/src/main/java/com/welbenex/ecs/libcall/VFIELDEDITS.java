package com.welbenex.ecs.libcall;

import com.welbenex.viewj.ui.VFormController;

/**
 * VPLUS VFIELDEDITS(comarea): field edits (FIELD phase) of the current form; numerrs
 * counts the fields in error.
 */
public class VFIELDEDITS extends VPlusCall {
	@Override
	int run(Comarea comarea, VFormController c, Object[] p) throws Exception {
		c.editForm();
		// numerrs is refreshed after every edit; it is 0 when no form is current.
		comarea.set(NUMERRS, errorCount(c));
		return c.getCurrentErrorCode();
	}
}
