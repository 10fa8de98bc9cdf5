/*
 * Turns keyword values from screen-map definitions into integer codes and strings. Each value is
 * either a single word or a parenthesised comma list. It also defines the bit and code constants
 * those values map to. Multi-option parsers go through getParams and getParamsAsList to split the
 * list, then OR or assign a constant for each recognised keyword and skip unknown ones. Hex
 * literals for PS pass through convertFromHexIfNecessary and fromHexString. No instance state is
 * kept, and a null argument returns a fixed default rather than failing.
 */
package com.welbenex.ece.core.presentation.controller.bms;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Declares only constants and stateless helpers, so a subclass can call the parsers in any order
 * and repeat calls with the same input for the same result.
 */
abstract class DisplayObject {
	// Display Attributes
	public static final int ATTRB_NORM    = 0b00000000;
	/**
	 * UNPROT and NORM are both zero, so naming either of them in an ATTRB list adds no bits; an
	 * unprotected, normal-intensity field is simply the absence of PROT and BRT/DRK.
	 */
	public static final int ATTRB_UNPROT  = 0b00000000;
	public static final int ATTRB_MDT     = 0b00000001;
	/**
	 * FSET shares bit 0 with MDT, so the keyword FSET sets the same flag that MDT names.
	 */
	public static final int ATTRB_FSET    = 0b00000001;
	public static final int ATTRB_IC      = 0b00000010;
	public static final int ATTRB_DET     = 0b00000100;
	public static final int ATTRB_BRT     = 0b00001000;
	/**
	 * DRK covers both intensity bits, so BRT|DRK equals DRK (0b1000 | 0b1100 = 0b1100);
	 * ATTRB_INTEN_MASK isolates exactly these two bits.
	 */
	public static final int ATTRB_DRK     = 0b00001100;
	public static final int ATTRB_NUM     = 0b00010000;
	/**
	 * ASKIP is PROT plus NUM (0b100000 | 0b010000 = 0b110000), so an ATTRB list of PROT,NUM yields
	 * the same value as ASKIP.
	 */
	public static final int ATTRB_ASKIP   = 0b00110000;
	public static final int ATTRB_PROT    = 0b00100000;
	/**
	 * ERASURE sits in bit 7, outside ATTRB_CHAR_MASK, which keeps only the low six bits; masking
	 * with it drops this flag.
	 */
	public static final int ATTRB_ERASURE = 0b10000000;	
	// Display Attributes Masks
	public static final int ATTRB_CHAR_MASK  = 0b00111111;	
	/**
	 * Masks out everything but the two intensity bits, giving 0 for normal, 0b1000 for BRT and
	 * 0b1100 for DRK.
	 */
	public static final int ATTRB_INTEN_MASK = 0b00001100;	
	// Display Colors
	public static final int COLOR_NEUTRAL1     = 0b11110000;
	/**
	 * Every color code carries the high nibble 0b1111 and differs only in the low four bits, which
	 * number the sixteen colors 0 to 15.
	 */
	public static final int COLOR_BLUE         = 0b11110001;
	public static final int COLOR_RED          = 0b11110010;
	public static final int COLOR_PINK         = 0b11110011;
	public static final int COLOR_GREEN        = 0b11110100;
	public static final int COLOR_TURQUOISE    = 0b11110101;
	public static final int COLOR_YELLOW       = 0b11110110;
	public static final int COLOR_NEUTRAL2     = 0b11110111;
	public static final int COLOR_BLACK        = 0b11111000;
	public static final int COLOR_DEEP_BLUE    = 0b11111001;
	public static final int COLOR_ORANGE       = 0b11111010;
	public static final int COLOR_PURPLE       = 0b11111011;
	public static final int COLOR_PALE_GREEN   = 0b11111100;
	public static final int COLOR_PALE_TURQUOISE = 0b11111101;
	public static final int COLOR_GREY         = 0b11111110;
	public static final int COLOR_WHITE        = 0b11111111;
	/**
	 * DEFAULT is the same value as WHITE, so the two cannot be told apart once parsed.
	 */
	public static final int COLOR_DEFAULT      = 0b11111111;
	// Column/Line values
	public static final int COLUMN_NEXT = -1;	
	/**
	 * Negative sentinels returned by getCOLUMN/getLINE for the keywords NEXT and SAME; any real
	 * position parsed from digits is non-negative.
	 */
	public static final int COLUMN_SAME = -2;
	public static final int LINE_NEXT = -1;	
	public static final int LINE_SAME = -2;
	// CTRL Values
	public static final int CTRL_LENGTH_HONEOM = 0b00000000;
	/**
	 * The two low bits encode the line length: HONEOM is 00, L40 01, L64 10 and L80 11, so ORing
	 * L40 and L64 gives the L80 code.
	 */
	public static final int CTRL_LENGTH_L40    = 0b00000001;
	public static final int CTRL_LENGTH_L64    = 0b00000010;
	public static final int CTRL_LENGTH_L80    = 0b00000011;
	public static final int CTRL_PRINT         = 0b00000100;
	public static final int CTRL_FREEKB        = 0b00001000;
	public static final int CTRL_ALARM         = 0b00010000;
	public static final int CTRL_FRESET        = 0b00100000;
	// Data Types
	public static final int DATA_FIELD = 0;
	public static final int DATA_BLOCK = 1;
	// Attribute Characters
	public static final int ATTS_HILIGHT = 0b00000001;
	/**
	 * ATTS_COLOR_FG and ATTS_COLOR share bit 1; getATTS sets it for the keyword COLOR.
	 */
	public static final int ATTS_COLOR_FG= 0b00000010;
	public static final int ATTS_PS      = 0b00000100;
	public static final int ATTS_SOSI    = 0b00001000;
	public static final int ATTS_COLOR_BG= 0b00010000;
	public static final int ATTS_TRANSP  = 0b00100000;
	public static final int ATTS_VALIDN  = 0b01000000;
	public static final int ATTS_OUTLINE = 0b10000000;
	public static final int ATTS_COLOR   = 0b00000010;
	// Dsect referencing
	public static final int DSECT_ADS  = 0;
	public static final int DSECT_ADSL = 1;
	// EXTATT Values
	public static final int EXTATT_NO      = 0;
	public static final int EXTATT_MAPONLY = 1;
	public static final int EXTATT_YES     = 2;
	// Case Folding
	public static final int FOLD_LOWER = 0;
	public static final int FOLD_UPPER = 1;
	// Highlighting
	public static final int HILIGHT_BLINK     = 0b11110001;
	/**
	 * Highlight codes share the high nibble 0b1111, so ORing two of them keeps that nibble and
	 * merges the low bits, as getHILIGHT does.
	 */
	public static final int HILIGHT_REVERSE   = 0b11110010;
	public static final int HILIGHT_UNDERLINE = 0b11110100;
	public static final int HILIGHT_OFF       = 0b00000000;	
	// Justify Types
	public static final int JUSTIFY_LEFT   = 0b00000000;
	public static final int JUSTIFY_RIGHT  = 0b00000001;
	public static final int JUSTIFY_BOTTOM = 0b00000010;
	public static final int JUSTIFY_FIRST  = 0b00000100;
	public static final int JUSTIFY_LAST   = 0b00001000;
	// Source Language
	public static final int LANG_ASM    = 0;
	public static final int LANG_COBOL  = 1;
	public static final int LANG_COBOL2 = 2;
	public static final int LANG_PLI    = 3;
	public static final int LANG_C      = 4;
	// MODEs
	public static final int MODE_OUT   = 0;
	public static final int MODE_IN    = 1;
	public static final int MODE_INOUT = 2;
	// OUTLINEs Values
	public static final int OUTLINE_UNDER = 0b00000001;
	public static final int OUTLINE_RIGHT = 0b00000010;
	public static final int OUTLINE_OVER  = 0b00000100;
	public static final int OUTLINE_LEFT  = 0b00001000;
	/**
	 * BOX is all four side bits ORed together (0001 | 0010 | 0100 | 1000).
	 */
	public static final int OUTLINE_BOX   = 0b00001111;
	// Programmed Symbol base
	public static final int PS_BASE = -1;
	// TERMINAL Values
	public static final int TERM_3270    =  0;
	public static final int TERM_CRLP    =  1;
	public static final int TERM_TAPE    =  2;
	public static final int TERM_DISK    =  3;
	public static final int TERM_TWX     =  4;
	public static final int TERM_1050    =  5;
	public static final int TERM_2740    =  6;
	public static final int TERM_2741    =  7;
	public static final int TERM_2770    =  8;
	public static final int TERM_2780    =  9;
	public static final int TERM_3780    = 10;
	public static final int TERM_3270_1  = 11;
	public static final int TERM_3270_2  = 12;
	public static final int TERM_INTLU   = 13;
	public static final int TERM_2980    = 14;
	public static final int TERM_2980_4  = 15;
	public static final int TERM_3601    = 16;
	public static final int TERM_3653    = 17;
	public static final int TERM_3650UP  = 18;
	public static final int TERM_3650_3270=19;
	public static final int TERM_BCHLU_3770B = 20;	
	/**
	 * ALL lies outside the 0 to 20 range of the single terminal codes, so it cannot collide with
	 * any of them.
	 */
	public static final int TERM_ALL     = 255;	
	// Transparent Colors
	public static final int TRANSP_OR     = 0b11110001;
	/**
	 * Transparency codes reuse the 0b1111 high-nibble pattern of the colors, with OPAQUE equal to
	 * the all-ones byte.
	 */
	public static final int TRANSP_XOR    = 0b11110010;
	public static final int TRANSP_OPAQUE = 0b11111111;
	// TYPE values
	public static final int TYPE_DSECT = 1;
	public static final int TYPE_MAP   = 2;
	public static final int TYPE_FINAL = 3;
	// VALIDN values
	public static final int VALIDN_TRIGGER	  = 0b00000001;
	public static final int VALIDN_MUSTENTER  = 0b00000010;
	public static final int VALIDN_MUSTFILL	  = 0b00000100;
	public static final int VALIDN_USEREXIT	  = 0b00001000;
	// AID KEYS (AID types)
	public static final char AID_ENTER = 0x7D;
	public static final char AID_PF1   = 0xF1;
	public static final char AID_PF2   = 0xF2;
	public static final char AID_PF3   = 0xF3;
	public static final char AID_PF4   = 0xF4;
	public static final char AID_PF5   = 0xF5;
	public static final char AID_PF6   = 0xF6;
	public static final char AID_PF7   = 0xF7;
	public static final char AID_PF8   = 0xF8;
	public static final char AID_PF9   = 0xF9;
	public static final char AID_PF10  = 0x7A;
	public static final char AID_PF11  = 0x7B;
	public static final char AID_PF12  = 0x7C;
	public static final char AID_PF13  = 0xC1;
	public static final char AID_PF14  = 0xC2;
	public static final char AID_PF15  = 0xC3;
	public static final char AID_PF16  = 0xC4;
	public static final char AID_PF17  = 0xC5;
	public static final char AID_PF18  = 0xC6;
	public static final char AID_PF19  = 0xC7;
	public static final char AID_PF20  = 0xC8;
	public static final char AID_PF21  = 0xC9;	
	public static final char AID_PF22  = 0x4A;	
	public static final char AID_PF23  = 0x4B;	
	public static final char AID_PF24  = 0x4C;	
	public static final char AID_CLEAR = 0x6D;
	public static final char AID_PA1   = 0x6C;
	public static final char AID_PA2   = 0x6E;
	public static final char AID_PA3   = 0x6B;
	public static final char AID_NULL  = 0x00;	
	public static final char AID_CLRP  = 0x6A;
	public static final char AID_PEN   = 0x7E;
	public static final char AID_OPID  = 0xE6;
	public static final char AID_MSRE  = 0xE7;
	public static final char AID_STRF  = 0x88;
	public static final char AID_TRIG  = 0x7F;	
	private static final String HEX_CODES = "0123456789ABCDEF";
	/**
	 * Decodes a string of hex digits into one char per digit pair, with the high digit shifted
	 * left four bits and ORed with the low digit. An odd-length input is padded with a leading 0
	 * first, so "A" becomes "0A" and yields a single char of value 10. Lower-case digits are
	 * accepted because the text is upper-cased before lookup in HEX_CODES.
	 */
	protected String fromHexString(String string) {
		if (string == null) {
			return null;
		}
		int len = string.length();
		if (len%2 != 0) {
			string = "0" + string;
		}
		string = string.toUpperCase();
		int idx = 0;
		StringBuffer sb = new StringBuffer();
		// each output char consumes two hex digits
		for (int i = 0; i < string.length() / 2; i++ ) {
			char c = (char)((HEX_CODES.indexOf(string.charAt(idx++)) << 4) | HEX_CODES.indexOf(string.charAt(idx++)));
			sb.append(c);
		}
		return sb.toString();
	}
	/**
	 * Extracts and decodes a hex literal written as X'..' or x'..'. For "X'C1'", xpos ends at 2
	 * and the last quote is at 4, so "C1" is decoded to one char of value 0xC1. Without a closing
	 * quote beyond the opening one, or without an X' prefix at all, the value is returned
	 * unchanged.
	 */
	private String convertFromHexIfNecessary(String paramVal) {
		if (paramVal == null) {
			return null;
		}
		int xpos = paramVal.indexOf("X'");
		if (xpos < 0) {
			xpos = paramVal.indexOf("x'");
		}
		if (xpos >= 0) {
			xpos += 2;
			int paren = paramVal.lastIndexOf((int)'\'');
			// The closing quote is found with lastIndexOf, so the hex text runs up to the final
			// quote in the string.
			if (paren > xpos) {
				paramVal = fromHexString(paramVal.substring(xpos, paren));
			}
		}
		return paramVal;
	}
	/**
	 * Splits a parameter into its items. A value with no '(' or no ')' becomes a one-element list
	 * holding the whole value. Otherwise the text between the first '(' and the last ')' is split
	 * on every comma, and each piece is trimmed. For "(ASKIP, BRT)" the result is ["ASKIP",
	 * "BRT"], and "()" gives a list with one empty string. A non-null input never gives an empty
	 * list.
	 */
	private List<String> getParamsAsList(String value) {
		if (value == null) {
			return null;
		} else {
			int openParen = value.indexOf('(');
			if (openParen < 0) {
				ArrayList<String> list = new ArrayList<String>();
				list.add(value);
				return list;
			} else {
				int closeParen = value.lastIndexOf(')');
				if (closeParen < 0) {
					ArrayList<String> list = new ArrayList<String>();
					list.add(value);
					return list;
				} else {
					value = value.substring(openParen+1, closeParen).trim();
					int quotes = 0;
					int pos = 0;
					ArrayList<String> list = new ArrayList<String>();
					while (true) {
						int comma = value.indexOf(',',pos);
						// No comma left means the rest of the string is the final item; this is
						// the loop's only exit.
						if (comma < 0) {
							try {
								list.add(value.substring(pos).trim());
							} catch (Exception e) {
							}
							return list;
						}
						list.add(value.substring(pos, comma).trim());
						pos = comma+1;
					}
				}
			}
		}
	}
	/**
	 * Returns null only for a null value, since getParamsAsList returns a list for every non-null
	 * input.
	 */
	private Iterator<String> getParams(String value) {
		List<String> list = getParamsAsList(value);
		if (list == null) {
			return null;
		}
		return list.iterator();
	}
	/**
	 * Accepts only YES or NO, ignoring case but not surrounding spaces; anything else, including "
	 * YES", returns defVal.
	 */
	protected boolean getBoolean(String paramVal, boolean defaultVal) {
		if (paramVal == null) {
			return defaultVal;
		}
		if ("YES".equalsIgnoreCase(paramVal)) {
			return true;
		}
		if ("NO".equalsIgnoreCase(paramVal)) {
			return false;
		}
		return defaultVal;
	}
	/**
	 * Trims the value, skips leading zeros, then parses the rest as a decimal int. "007" parses as
	 * 7, and "000" short-circuits to 0. Blank text, or text that Integer.parseInt rejects (letters
	 * or a value beyond int range), returns defVal.
	 */
	protected int getInteger(String paramVal, int defVal) {
		if (paramVal == null) {
			return defVal;
		}
		paramVal = paramVal.trim();
		int start = 0;
		int end = paramVal.length();		
		if (end == 0) {
			return defVal;
		}
		while (start < end && paramVal.charAt(start) == '0') {
			start++;
		}
		if (start == end) {
			return 0;
		}
		try {
			return Integer.parseInt(paramVal.substring(start));
		} catch (NumberFormatException nfe) {
			return defVal;
		}
	}
	/**
	 * Builds the field attribute byte by ORing the bit of each recognised option. For
	 * "(ASKIP,BRT,FSET)" the result is 0b110000 | 0b001000 | 0b000001 = 57. A null value yields
	 * ASKIP. An option list with no recognised keyword, or only NORM/UNPROT, yields 0.
	 */
	protected int getATTRB(String attrb) {
		if (attrb == null) {
			return ATTRB_ASKIP;
		}
		int retval = 0;
		Iterator<String> iter = getParams(attrb);
		if (iter == null) {
			return ATTRB_ASKIP;
		}
		while (iter.hasNext()) {
			String opt = iter.next();
			if ("ASKIP".equalsIgnoreCase(opt)) {
				retval |= ATTRB_ASKIP;
			} else if ("BRT".equalsIgnoreCase(opt)) {
				retval |= ATTRB_BRT;
			} else if ("DET".equalsIgnoreCase(opt)) {
				retval |= ATTRB_DET;
			} else if ("DRK".equalsIgnoreCase(opt)) {
				retval |= ATTRB_DRK;
			} else if ("FSET".equalsIgnoreCase(opt)) {
				retval |= ATTRB_FSET;
			} else if ("IC".equalsIgnoreCase(opt)) {
				retval |= ATTRB_IC;
			} else if ("NORM".equalsIgnoreCase(opt)) {
				retval |= ATTRB_NORM;
			} else if ("NUM".equalsIgnoreCase(opt)) {
				retval |= ATTRB_NUM;
			} else if ("PROT".equalsIgnoreCase(opt)) {
				retval |= ATTRB_PROT;
			} else if ("UNPROT".equalsIgnoreCase(opt)) {
				retval |= ATTRB_UNPROT;
			}
		}
		return retval;
	}	
	/**
	 * Maps a single color name to its code; only the eight names tested here are recognised, and
	 * NEUTRAL maps to COLOR_NEUTRAL2. A null or unrecognised name gives 0, which matches no COLOR_
	 * constant.
	 */
	protected int getCOLOR(String color) {
		if (color == null) {
			return 0;
		}
		int retval = 0;
		if ("DEFAULT".equalsIgnoreCase(color)) {
			retval = COLOR_DEFAULT;
		} else if ("BLUE".equalsIgnoreCase(color)) {
			retval = COLOR_BLUE;
		} else if ("RED".equalsIgnoreCase(color)) {
			retval = COLOR_RED;
		} else if ("PINK".equalsIgnoreCase(color)) {
			retval = COLOR_PINK;
		} else if ("GREEN".equalsIgnoreCase(color)) {
			retval = COLOR_GREEN;
		} else if ("TURQUOISE".equalsIgnoreCase(color)) {
			retval = COLOR_TURQUOISE;
		} else if ("YELLOW".equalsIgnoreCase(color)) {
			retval = COLOR_YELLOW;
		} else if ("NEUTRAL".equalsIgnoreCase(color)) {
			retval = COLOR_NEUTRAL2;
		}
		return retval;
	}
	/**
	 * NEXT and SAME map to their negative sentinels; any other text goes through getInteger with
	 * default 0, so "05" gives 5 and "X" gives 0.
	 */
	protected int getCOLUMN(String value) {
		if (value == null) {
			return 0;
		}
		if ("NEXT".equalsIgnoreCase(value)) {
			return COLUMN_NEXT;
		} else if ("SAME".equalsIgnoreCase(value)) {
			return COLUMN_SAME;
		}
		return getInteger(value,0);
	}
	/**
	 * ORs the control bits of each option. HONEOM adds nothing, because its code is 0. The length
	 * keywords share the two low bits, so "(L40,L64)" produces 0b11, the L80 code. For example,
	 * "(FREEKB,ALARM)" gives 0b11000 = 24.
	 */
	protected int getCTRL(String ctrl) {
		if (ctrl == null) {
			return 0;
		}
		int retval = 0;
		Iterator<String> iter = getParams(ctrl);
		if (iter == null) {
			return 0;
		}
		while (iter.hasNext()) {
			String opt = iter.next();
			if ("PRINT".equalsIgnoreCase(opt)) {
				retval |= CTRL_PRINT;
			} else if ("L40".equalsIgnoreCase(opt)) {
				retval |= CTRL_LENGTH_L40;
			} else if ("L64".equalsIgnoreCase(opt)) {
				retval |= CTRL_LENGTH_L64;
			} else if ("L80".equalsIgnoreCase(opt)) {
				retval |= CTRL_LENGTH_L80;
			} else if ("HONEOM".equalsIgnoreCase(opt)) {
				retval |= CTRL_LENGTH_HONEOM;
			} else if ("FREEKB".equalsIgnoreCase(opt)) {
				retval |= CTRL_FREEKB;
			} else if ("ALARM".equalsIgnoreCase(opt)) {
				retval |= CTRL_ALARM;
			} else if ("FRESET".equalsIgnoreCase(opt)) {
				retval |= CTRL_FRESET;
			}
		}
		return retval;
	}
	/**
	 * Unrecognised values return 0, which is the same as DATA_FIELD, so only BLOCK changes the
	 * result.
	 */
	protected int getDATA(String value) {
		if (value == null) {
			return 0;
		}
		int retval = 0;
		if ("FIELD".equalsIgnoreCase(value)) {
			retval = DATA_FIELD;
		} else if ("BLOCK".equalsIgnoreCase(value)) {
			retval = DATA_BLOCK;
		}
		return retval;
	}
	/**
	 * ORs one ATTS_ bit for each recognised option; "(COLOR,HILIGHT)" gives 0b10 | 0b01 = 3.
	 */
	protected int getATTS(String paramVal) {
		if (paramVal == null) {
			return 0;
		}
		int retval = 0;
		Iterator<String> iter = getParams(paramVal);
		if (iter == null) {
			return 0;
		}
		while (iter.hasNext()) {
			String opt = iter.next();
			if ("COLOR".equalsIgnoreCase(opt)) {
				retval |= ATTS_COLOR;
			} else if ("HILIGHT".equalsIgnoreCase(opt)) {
				retval |= ATTS_HILIGHT;
			} else if ("OUTLINE".equalsIgnoreCase(opt)) {
				retval |= ATTS_OUTLINE;
			} else if ("PS".equalsIgnoreCase(opt)) {
				retval |= ATTS_PS;
			} else if ("SOSI".equalsIgnoreCase(opt)) {
				retval |= ATTS_SOSI;
			} else if ("TRANSP".equalsIgnoreCase(opt)) {
				retval |= ATTS_TRANSP;
			} else if ("VALIDN".equalsIgnoreCase(opt)) {
				retval |= ATTS_VALIDN;
			}
		}
		return retval;
	}		
	/**
	 * An unrecognised value falls back to 0, which equals DSECT_ADS.
	 */
	protected int getDSECT(String dsect) {
		if (dsect == null) {
			return 0;
		}
		int retval = 0;
		if ("ADS".equalsIgnoreCase(dsect)) {
			retval = DSECT_ADS;
		} else if ("ADSL".equalsIgnoreCase(dsect)) {
			retval = DSECT_ADSL;
		}
		return retval;
	}
	/**
	 * A null or unknown value returns 0, the same as EXTATT_NO.
	 */
	protected int getEXTATT(String value) {
		if (value == null) {
			return 0;
		}
		int retval = 0;
		if ("NO".equalsIgnoreCase(value)) {
			retval = EXTATT_NO;
		} else if ("MAPONLY".equalsIgnoreCase(value)) {
			retval = EXTATT_MAPONLY;
		} else if ("YES".equalsIgnoreCase(value)) {
			retval = EXTATT_YES;
		}
		return retval;
	}
	/**
	 * A null or unknown value returns 0, the same as FOLD_LOWER, so only UPPER yields 1.
	 */
	protected int getFOLD(String value) {
		if (value == null) {
			return 0;
		}
		int retval = 0;
		if ("LOWER".equalsIgnoreCase(value)) {
			retval = FOLD_LOWER;
		} else if ("UPPER".equalsIgnoreCase(value)) {
			retval = FOLD_UPPER;
		}
		return retval;
	}
	/**
	 * Options are processed left to right. OFF resets the result to 0, and the others OR in their
	 * code. "(BLINK,REVERSE)" gives 0b11110001 | 0b11110010 = 0b11110011. "(BLINK,OFF)" gives 0,
	 * while "(OFF,BLINK)" gives BLINK.
	 */
	protected int getHILIGHT(String hilight) {
		if (hilight == null) {
			return 0;
		}
		int retval = 0;
		Iterator<String> iter = getParams(hilight);
		if (iter == null) {
			return 0;
		}
		while (iter.hasNext()) {
			String value = iter.next();
			if ("OFF".equalsIgnoreCase(value)) {
				retval = HILIGHT_OFF;
			} else if ("BLINK".equalsIgnoreCase(value)) {
				retval |= HILIGHT_BLINK;
			} else if ("REVERSE".equalsIgnoreCase(value)) {
				retval |= HILIGHT_REVERSE;
			} else if ("UNDERLINE".equalsIgnoreCase(value)) {
				retval |= HILIGHT_UNDERLINE;
			}
		}
		return retval;
	}
	/**
	 * Converts each list item to an int with Integer.parseInt, so "(10,20,30)" yields {10, 20,
	 * 30}. An item that fails to parse keeps the array's initial 0. A value without parentheses
	 * gives a one-element array.
	 */
	protected int[] getTAB(String tab) {
		if (tab == null) {
			return null;
		}
		List<String> list = getParamsAsList(tab);
		if (list == null) {
			return null;
		}
		int size = list.size();
		int[] ret = new int[size];
		for (int i = 0; i < size; i++) {
			String item = list.get(i);
			try {
				ret[i] = Integer.parseInt(item);
			} catch (Exception e) {
			}
		}
		return ret;
	}	
	/**
	 * LEFT has code 0 and so adds nothing; "(RIGHT,LAST)" gives 0b0001 | 0b1000 = 9.
	 */
	protected int getJUSTIFY(String justify) {
		if (justify == null) {
			return 0;
		}
		int retval = 0;
		Iterator<String> iter = getParams(justify);
		if (iter == null) {
			return 0;
		}
		while (iter.hasNext()) {
			String opt = iter.next();
			if ("LEFT".equalsIgnoreCase(opt)) {
				retval |= JUSTIFY_LEFT;
			} else if ("RIGHT".equalsIgnoreCase(opt)) {
				retval |= JUSTIFY_RIGHT;
			} else if ("BOTTOM".equalsIgnoreCase(opt)) {
				retval |= JUSTIFY_BOTTOM;
			} else if ("FIRST".equalsIgnoreCase(opt)) {
				retval |= JUSTIFY_FIRST;
			} else if ("LAST".equalsIgnoreCase(opt)) {
				retval |= JUSTIFY_LAST;
			}
		}
		return retval;
	}	
	/**
	 * A null or unknown language returns 0, the same as LANG_ASM.
	 */
	protected int getLANG(String value) {
		if (value == null) {
			return 0;
		}
		int retval = 0;
		if ("ASM".equalsIgnoreCase(value)) {
			retval = LANG_ASM;
		} else if ("COBOL".equalsIgnoreCase(value)) {
			retval = LANG_COBOL;
		} else if ("COBOL2".equalsIgnoreCase(value)) {
			retval = LANG_COBOL2;
		} else if ("PLI".equalsIgnoreCase(value)) {
			retval = LANG_PLI;
		} else if ("C".equalsIgnoreCase(value)) {
			retval = LANG_C;
		}
		return retval;
	}	
	/**
	 * Same rules as getCOLUMN: NEXT gives -1, SAME gives -2, and any other text is parsed by
	 * getInteger with default 0.
	 */
	protected int getLINE(String value) {
		if (value == null) {
			return 0;
		}
		if ("NEXT".equalsIgnoreCase(value)) {
			return LINE_NEXT;
		} else if ("SAME".equalsIgnoreCase(value)) {
			return LINE_SAME;
		}
		return getInteger(value,0);
	}
	/**
	 * A null or unknown mode returns 0, the same as MODE_OUT.
	 */
	protected int getMODE(String value) {
		if (value == null) {
			return 0;
		}
		int retval = 0;
		if ("OUT".equalsIgnoreCase(value)) {
			retval = MODE_OUT;
		} else if ("IN".equalsIgnoreCase(value)) {
			retval = MODE_IN;
		} else if ("INOUT".equalsIgnoreCase(value)) {
			retval = MODE_INOUT;
		}
		return retval;
	}	
	/**
	 * BOX assigns all four side bits outright, and the other sides OR in one bit each.
	 * "(LEFT,OVER)" gives 0b1000 | 0b0100 = 12, and any list containing BOX ends with 0b1111.
	 */
	protected int getOUTLINE(String outline) {
		if (outline == null) {
			return 0;
		}
		int retval = 0;
		Iterator<String> iter = getParams(outline);
		if (iter == null) {
			return 0;
		}
		while (iter.hasNext()) {
			String opt = iter.next();
			if ("BOX".equalsIgnoreCase(opt)) {
				retval = OUTLINE_BOX;
			} else if ("LEFT".equalsIgnoreCase(opt)) {
				retval |= OUTLINE_LEFT;
			} else if ("RIGHT".equalsIgnoreCase(opt)) {
				retval |= OUTLINE_RIGHT;
			} else if ("OVER".equalsIgnoreCase(opt)) {
				retval |= OUTLINE_OVER;
			} else if ("UNDER".equalsIgnoreCase(opt)) {
				retval |= OUTLINE_UNDER;
			}
		}
		return retval;
	}				
	/**
	 * Returns the last option in the list, unless an earlier one was ACTIVATE, in which case
	 * ACTIVATE is kept. The loop stops reassigning mode once it holds ACTIVATE. So
	 * "(P1,ACTIVATE,P2)" returns "ACTIVATE" and "(P1,P2)" returns "P2".
	 */
	protected String getPARTN(String partn) {
		if (partn == null) {
			return null;
		}
		Iterator<String> iter = getParams(partn);
		if (iter == null) {
			return null;
		}
		String mode = null;
		while (iter.hasNext()) {
			String opt = iter.next();
			if (!"ACTIVATE".equalsIgnoreCase(mode)) {
				mode = opt;
			}
		}
		return mode;
	}
	/**
	 * Returns the raw value with its first and last characters removed, so "(ABC)" gives "ABC";
	 * the text inside is not split or trimmed.
	 */
	protected String getFmask(String paramVal) {
		if (paramVal == null) {
			return null;
		}
		List<String> list = getParamsAsList(paramVal);
		if (list == null) {
			return null;
		}
		return paramVal.substring(1, paramVal.length()-1);
	}
	/**
	 * Same stripping as getFmask: the outer first and last characters are dropped and the rest is
	 * returned as is.
	 */
	protected String getNmask(String paramVal) {
		if (paramVal == null) {
			return null;
		}
		List<String> list = getParamsAsList(paramVal);
		if (list == null) {
			return null;
		}
		return paramVal.substring(1, paramVal.length()-1);
	}
	/**
	 * Drops the first and last characters of the value, so a parenthesised event such as "(X)"
	 * becomes "X".
	 */
	protected String getEvent(String paramVal) {
		if (paramVal == null) {
			return null;
		}
		List<String> list = getParamsAsList(paramVal);
		if (list == null) {
			return null;
		}
		return paramVal.substring(1, paramVal.length()-1);
	}
	/**
	 * Returns any non-null value unchanged, with parentheses and commas kept.
	 */
	protected String getHtmlInput(String paramVal) {
		if (paramVal == null) {
			return null;
		}
		List<String> list = getParamsAsList(paramVal);
		if (list == null) {
			return null;
		}
		return paramVal;
	}
	/**
	 * Requires exactly two items and parses each with getInteger, default 0. "(5,10)" gives {5,
	 * 10}, while "7" or "(1,2,3)" gives null.
	 */
	protected int[] getPOS(String paramVal) {
		if (paramVal == null) {
			return null;
		}
		List<String> list = getParamsAsList(paramVal);
		if (list == null) {
			return null;
		}
		if (list.size()!=2) {
			return null;
		}
		int[] pos = new int[2];
		pos[0] = getInteger(list.get(0),0);
		pos[1] = getInteger(list.get(1),0);
		return pos;
	}
	/**
	 * BASE maps to PS_BASE (-1). Otherwise any X'..' literal is decoded, and the low byte of the
	 * first char becomes the code. "X'41'" and "A" both yield 65. An empty result yields 0.
	 */
	protected int getPS(String value) {
		if (value == null) {
			return 0;
		}
		int retval = 0;
		if ("BASE".equalsIgnoreCase(value)) {
			retval = PS_BASE;
		} else {
			value = convertFromHexIfNecessary(value);
			if (value != null && value.length() > 0) {
				retval = value.charAt(0) & 0xFF;
			}
		}
		return retval;
	}
	/**
	 * Same two-item rule as getPOS: "(24,80)" yields {24, 80}, and any other item count yields
	 * null.
	 */
	protected int[] getSIZE(String paramVal) {
		if (paramVal == null) {
			return null;
		}
		List<String> list = getParamsAsList(paramVal);
		if (list == null) {
			return null;
		}
		if (list.size()!=2) {
			return null;
		}
		int[] size = new int[2];
		size[0] = getInteger(list.get(0),0);
		size[1] = getInteger(list.get(1),0);
		return size;
	}
	/**
	 * Several aliases map to one code. INTLU, 3767, 3770I and SCS all give TERM_INTLU, and 3650
	 * and 3650/3270 give TERM_3650_3270. A null or unlisted terminal returns 0, the same as
	 * TERM_3270.
	 */
	protected int getTERM(String term) {
		if (term == null) {
			return 0;
		}
		int retval = 0;
		if ("3270".equalsIgnoreCase(term)) {
			retval = TERM_3270;
		} else if ("CRLP".equalsIgnoreCase(term)) {
			retval = TERM_CRLP;
		} else if ("TAPE".equalsIgnoreCase(term)) {
			retval = TERM_TAPE;
		} else if ("DISK".equalsIgnoreCase(term)) {
			retval = TERM_DISK;
		} else if ("TWX".equalsIgnoreCase(term)) {
			retval = TERM_TWX;
		} else if ("1050".equalsIgnoreCase(term)) {
			retval = TERM_1050;
		} else if ("2740".equalsIgnoreCase(term)) {
			retval = TERM_2740;
		} else if ("2741".equalsIgnoreCase(term)) {
			retval = TERM_2741;
		} else if ("2770".equalsIgnoreCase(term)) {
			retval = TERM_2770;
		} else if ("2780".equalsIgnoreCase(term)) {
			retval = TERM_2780;
		} else if ("3780".equalsIgnoreCase(term)) {
			retval = TERM_3780;
		} else if ("3270-1".equalsIgnoreCase(term)) {
			retval = TERM_3270_1;
		} else if ("3270-2".equalsIgnoreCase(term)) {
			retval = TERM_3270_2;
		} else if ("INTLU".equalsIgnoreCase(term)) {
			retval = TERM_INTLU;
		} else if ("3767".equalsIgnoreCase(term)) {
			retval = TERM_INTLU;
		} else if ("3770I".equalsIgnoreCase(term)) {
			retval = TERM_INTLU;
		} else if ("SCS".equalsIgnoreCase(term)) {
			retval = TERM_INTLU;
		} else if ("INTLU/3767/3770I/SCS".equalsIgnoreCase(term)) {
			retval = TERM_INTLU;
		} else if ("2980".equalsIgnoreCase(term)) {
			retval = TERM_2980;
		} else if ("2980-4".equalsIgnoreCase(term)) {
			retval = TERM_2980_4;
		} else if ("3601".equalsIgnoreCase(term)) {
			retval = TERM_3601;
		} else if ("3653".equalsIgnoreCase(term)) {
			retval = TERM_3653;
		} else if ("3650UP".equalsIgnoreCase(term)) {
			retval = TERM_3650UP;
		} else if ("3650".equalsIgnoreCase(term)) {
			retval = TERM_3650_3270;
		} else if ("3650/3270".equalsIgnoreCase(term)) {
			retval = TERM_3650_3270;
		} else if ("BCHLU".equalsIgnoreCase(term)) {
			retval = TERM_BCHLU_3770B;
		} else if ("3770B".equalsIgnoreCase(term)) {
			retval = TERM_BCHLU_3770B;
		} else if ("BCHLU/3770B".equalsIgnoreCase(term)) {
			retval = TERM_BCHLU_3770B;
		} else if ("ALL".equalsIgnoreCase(term)) {
			retval = TERM_ALL;
		}		
		return retval;
	}
	/**
	 * Unlike most single-value parsers here, the fallback 0 matches none of the TYPE_ constants (1
	 * to 3), so callers can tell "not given" apart from a real type.
	 */
	protected int getTYPE(String value) {
		if (value == null) {
			return 0;
		}
		int retval = 0;
		if ("DSECT".equalsIgnoreCase(value)) {
			retval = TYPE_DSECT;
		} else if ("MAP".equalsIgnoreCase(value)) {
			retval = TYPE_MAP;
		} else if ("FINAL".equalsIgnoreCase(value)) {
			retval = TYPE_FINAL;
		}
		return retval;
	}
	/**
	 * A null value, or a list of only unknown options, gives 0; "(MUSTFILL,TRIGGER)" gives 0b100 |
	 * 0b001 = 5.
	 */
	protected int getVALIDN(String validation) {
		if (validation == null) {
			return 0;
		}
		int retval = 0;
		Iterator<String> iter = getParams(validation);
		if (iter == null) {
			return 0;
		}
		while (iter.hasNext()) {
			String opt = iter.next();
			// Options are ORed together, so MUSTFILL and MUSTENTER are both kept in any order.
			if ("MUSTFILL".equalsIgnoreCase(opt)) {
				retval |= VALIDN_MUSTFILL;
			} else if ("MUSTENTER".equalsIgnoreCase(opt)) {
				retval |= VALIDN_MUSTENTER;
			} else if ("TRIGGER".equalsIgnoreCase(opt)) {
				retval |= VALIDN_TRIGGER;
			} else if ("USEREXIT".equalsIgnoreCase(opt)) {
				retval |= VALIDN_USEREXIT;
			}
		}
		return retval;
	}	
}
