package com.welbenex.ecd.debug.core;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.debug.core.IJavaVariable;

/**
 * A COBOL variable represents a variable in a running application.
 */
public interface ICobolVariable extends IJavaVariable {

	// Type codes of the field and it's attributes such as sign, trail, lead...

	int TYPE_INVALID = -1;
	// Masks
	int TYPE_SIGN_MASK = 0x07;
	/**
	 * Masks cover disjoint bits: sign 0-2, justification 3, numeric 4, class 4-6, variant 7-9.
	 */
	int TYPE_JUST_MASK = 0x08;
	int TYPE_NUMERIC_MASK = 0x10;
	/**
	 * Class values overlap bit 4 with the numeric flag, so zoned, binary, packed and float codes
	 * are all odd multiples of 0x10 and imply numeric.
	 */
	int TYPE_CLASS_MASK = 0x70; // Internal format, if NUMERIC then the field is DISPLAY, BINARY, PACKED-DECIMAL,
								// FLOAT...
	int TYPE_VARIANT_MASK = 0x380;
	// Signs
	int TYPE_SIGN_NONE = 0;
	int TYPE_SIGN_LEAD = 1;
	int TYPE_SIGN_TRAIL = 2;
	int TYPE_SIGN_LEAD_SEP = 3;
	int TYPE_SIGN_TRAIL_SEP = 4;
	// Justification
	int TYPE_JUST_LEFT = 0;
	int TYPE_JUST_RIGHT = 0x08;
	// Numeric
	int TYPE_NUMERIC = 0x10;
	int TYPE_NON_NUMERIC = 0x00;
	// Class
	int TYPE_CLASS_ZONED = 0x10;
	int TYPE_CLASS_BINARY = 0x30;
	int TYPE_CLASS_PACKED_DECIMAL = 0x50;
	int TYPE_CLASS_FLOAT = 0x70;
	int TYPE_CLASS_TEXT = 0x00;
	int TYPE_CLASS_GROUP = 0x20;
	int TYPE_CLASS_TABLE = 0x40;
	// Variant types.
	int TYPE_VARIANT_0 = 0;
	/**
	 * Variants step by 128, filling bits 7-9 of the type code; for example variant 3 with packed
	 * decimal and trailing sign is 384 | 0x50 | 2 = 466.
	 */
	int TYPE_VARIANT_1 = 128;
	int TYPE_VARIANT_2 = 256;
	int TYPE_VARIANT_3 = 384;
	int TYPE_VARIANT_4 = 512;
	int TYPE_VARIANT_5 = 640;
	int TYPE_VARIANT_6 = 768;
	int TYPE_VARIANT_7 = 896;

	IJavaVariable getJavaVariable();

	public boolean isCobolSection() throws DebugException;

	public String getCobolSectionName() throws DebugException;

	ICobolValue createCobolValue(IJavaValue javaValue);

	ICobolValue getCobolValue();

	/**
	 * Returns the COBOL stack frame containing this variable.
	 * 
	 * @return the COBOL stack frame containing this variable
	 */
	ICobolStackFrame getCobolStackFrame();

	public String getCobolValueString(boolean checkNull) throws DebugException;

	public boolean isCobolPackage() throws DebugException;

}
