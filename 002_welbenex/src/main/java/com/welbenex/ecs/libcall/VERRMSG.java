package com.welbenex.ecs.libcall;

import com.welbenex.viewj.ui.VFormController;
import com.welbenex.viewj.ui.VFormPanel;
import com.welbenex.viewj.vform.VFieldInterface;

/**
 * VPLUS VERRMSG(comarea, buffer, buflen, actualbuflen): the message for the comarea status,
 * or, when the status is 0 and fields are in error, the message of the first field in error.
 */
public class VERRMSG extends VPlusCall {
	@Override
	int run(Comarea comarea, VFormController c, Object[] p) throws Exception {
		int status = comarea.get(CSTATUS);
		String message = null;
		VFormPanel form = currentForm(c);
		if (status == 0 && comarea.get(NUMERRS) > 0 && form != null) {
			// A negative index selects by screen order, so fields are searched in screen order;
			// the loop stops at the first field giving a message.
			for (int i = 1; i <= form.getNumberOfFields() && message == null; ++i) {
				VFieldInterface field = form.getField(-i);
				if (field != null && field.getError()) {
					message = field.getErrorMessage();
					if (message == null || message.length() == 0) {
						// A field in error without its own text falls back to the file's message
						// for that field's error code.
						status = field.getErrorCode();
					}
				}
			}
		}
		if ((message == null || message.length() == 0) && form != null) {
			message = form.getStatusMessage(status);
		}
		if (message == null || message.length() == 0) {
			// Last resort: the default text with nnn replaced by the status number, e.g. status 42
			// puts 42 in place of nnn.
			message = VFormController.DEFAULT_CURRENT_MSG.replace("nnn", Integer.toString(status));
		}
		setInt(p[3], setText(p[1], message, intOf(p[2])));
		// The result is the comarea status, not the field error code used only to find the
		// message.
		return comarea.get(CSTATUS);
	}
}
