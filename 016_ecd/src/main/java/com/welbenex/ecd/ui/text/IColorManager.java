package com.welbenex.ecd.ui.text;

import org.eclipse.jface.text.source.ISharedTextColors;
import org.eclipse.swt.graphics.Color;

/**
 * Colors of the COBOL editor, shared by its scanners and rulers.
 */
public interface IColorManager extends ISharedTextColors {

	/** The color of a syntax element (one of the <code>CobolTextTools.COLOR_*</code> keys). */
	Color getColor(String key);
}
