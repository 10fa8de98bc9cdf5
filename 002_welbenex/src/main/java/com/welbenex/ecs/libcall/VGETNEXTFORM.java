package com.welbenex.ecs.libcall;

import com.welbenex.viewj.ui.VFormController;
import com.welbenex.viewj.ui.VFormPanel;

/**
 * VPLUS VGETNEXTFORM(comarea): makes the form named in nfname (or $HEAD, $RETURN, $END,
 * $REFRESH) current; repeatapp and freezapp say whether the current form is kept.
 */
public class VGETNEXTFORM extends VPlusCall {
	@Override
	int run(Comarea comarea, VFormController c, Object[] p) throws Exception {
		// Each form left is stacked for $RETURN, except when returning.
		String name = comarea.getName(NFNAME);
		c.getNextForm(name, comarea.get(REPEATAPP), comarea.get(FREEZAPP), !name.startsWith("$RETURN"));
		VFormPanel form = currentForm(c);
		// The comarea is updated only when the form change succeeded; on error the old names and
		// counts stay.
		if (c.getCurrentErrorCode() == 0 && form != null) {
			comarea.setName(CFNAME, form.getFormName());
			// nfname now holds the new form's next form name, ready for the next call.
			comarea.setName(NFNAME, c.getNextFormName());
			comarea.set(REPEATAPP, form.getRepeatCode());
			comarea.set(FREEZAPP, form.getFreezeCode());
			comarea.set(CFNUMLINES, form.getNumberOfLines());
			comarea.set(DBUFLEN, form.getBufferLength());
			comarea.set(NUMERRS, form.getErrorCount());
		}
		return c.getCurrentErrorCode();
	}
}
