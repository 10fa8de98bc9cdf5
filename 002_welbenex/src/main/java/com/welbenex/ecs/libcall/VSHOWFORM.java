package com.welbenex.ecs.libcall;

import com.welbenex.viewj.ui.VFormController;

/**
 * VPLUS VSHOWFORM(comarea): shows the current form with the window enhancement of the
 * comarea; showcontrol bit 0 keeps the keyboard locked.
 */
public class VSHOWFORM extends VPlusCall {
	@Override
	int run(Comarea comarea, VFormController c, Object[] p) throws Exception {
		// Only the low byte of the window enhancement word is tested for the letters H, D, B and
		// A.
		int enh = comarea.get(WINDOWENH) & 0xFF;
		int show = comarea.get(SHOWCONTROL);
		c.showForm(hasEnhancement(enh, 'H'), hasEnhancement(enh, 'D'), hasEnhancement(enh, 'B'),
				hasEnhancement(enh, 'A'), (show & 1) != 0, (show & 2) != 0);
		return c.getCurrentErrorCode();
	}
}
