package com.welbenex.ece.internal.ui.util;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.PixelConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;

/**
 * SWT layout helpers.
 */
public class SWTUtil {

	private SWTUtil() {
	}

	/**
	 * Gives a push button the standard dialog button width (or its own width if larger), as the
	 * width hint of its grid data.
	 */
	public static void setButtonDimensionHint(Button button) {
		Object gd = button.getLayoutData();
		// Only GridData is adjusted; other layout data is left unchanged.
		if (gd instanceof GridData) {
			PixelConverter converter = new PixelConverter(button);
			// Dialog units depend on the button's font. The larger of this and the preferred width
			// keeps long labels from being clipped.
			int widthHint = converter.convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);
			((GridData) gd).widthHint = Math.max(widthHint, button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
		}
	}
}
