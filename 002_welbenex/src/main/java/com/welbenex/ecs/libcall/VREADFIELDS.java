package com.welbenex.ecs.libcall;

import com.welbenex.viewj.ui.VFormController;

/**
 * VPLUS VREADFIELDS(comarea): reads the fields of the current form; lastkey is 0 for
 * Enter, 1 to 8 for the function keys.
 */
public class VREADFIELDS extends VPlusCall {
	@Override
	int run(Comarea comarea, VFormController c, Object[] p) throws Exception {
		// Any nonzero lookahead word turns lookahead on; the third argument is always 0.
		c.readFields(comarea.get(LOOKAHEAD) != 0, comarea.get(SHOWCONTROL), 0, comarea.get(TERMOPTIONS));
		// Lastkey is stored even when the read ends with a nonzero error code.
		comarea.set(LASTKEY, c.getLastKey());
		return c.getCurrentErrorCode();
	}
}
