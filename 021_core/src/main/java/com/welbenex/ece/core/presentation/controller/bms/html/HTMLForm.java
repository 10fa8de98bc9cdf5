/*
 * Renders a map of positioned fields into a complete HTML page that behaves like a fixed-size
 * terminal screen, or fills "&NAME;" symbol references in a caller-supplied page. getDisplayObject
 * builds the page once and caches it in displayObject, and setSymbolValues swaps in new values and
 * clears that cache so the next call rebuilds. For a map, buildDisplayObject writes the head
 * through buildHeadingSection, then one absolutely positioned pre or input element per field
 * occurrence through buildScreenImageSection, then the function-key buttons through
 * buildFootingSection. The active flag chooses whether real symbol values or "&NAME;" placeholders
 * go into the output.
 */
package com.welbenex.ece.core.presentation.controller.bms.html;

import com.welbenex.ece.core.presentation.api.Form;
import com.welbenex.ece.core.presentation.controller.bms.DisplayFieldObject;
import com.welbenex.ece.core.presentation.controller.bms.DisplayMapObject;
import com.welbenex.ece.core.presentation.controller.bms.DisplayMapSetObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.ResourcesPlugin;

public class HTMLForm implements Form {
	private static final String DEFAULT_TITLE = "Elastic Transaction Platform";
	private static final String DEFAULT_METADATA = "Elastic Transaction Platform";
	private static final String CSS_DIR = "css/";
	private static final String SCRIPTS_DIR = "scripts/";
	
	private static final String KEYMAP_SCRIPT = "etpbms_keymap.js";
	private static final String INTERACTION_SCRIPT = "etpbms_interaction.js";
	private static final String JQUERY_SCRIPT = "jquery-2.1.3.min.js";
	public static final String JQUERY_ISLOADING_SCRIPT = "jquery.isloading.min.js";
	private static final String BOOTSTRAP_SCRIPT = "bootstrap.min.js";
	private static final String MASKED_SCRIPT = "maskedinput.js";
	private static final String AUTONUM_SCRIPT = "autonumeric.js";
	private static final String TABID_SCRIPT = "tabid.js";
	public static final String WEBSOCKET_SCRIPT = "websocket.js";
	private static final String UTILS_SCRIPT = "utils.js";
	
	private static final String BOOTSTRAP = "bootstrap.css";
	private static final String STYLESHEET = "etpbms_stylesheet.css";
	public static final String FONT_AWESOME = "font-awesome.min.css";
	public static final String PT_MONO_FONT = "PT_Mono.css";
	public static final String ISLOADING = "isloading.css";
	
	private static final int MAX_PF = 24;
	private static final int MAX_PA = 3;
	
	/**
	 * Bottom offsets indexed by 1-based screen row: row 1 sits 40.8em above the bottom and each
	 * later row 1.7em lower, down to row 24 at 1.7em and index 25 at 0em. Index 0 is never reached
	 * by the row+1 lookups. Each entry already ends with ";", so callers append the next style
	 * property directly.
	 */
	private static final String LINEPOS[] = {"00","40.8em;","39.1em;","37.4em;","35.7em;","34.0em;","32.3em;","30.6em;","28.9em;","27.2em;","25.5em;","23.8em;","22.1em;","20.4em;","18.7em;","17.0em;","15.3em;","13.6em;","11.9em;","10.2em;","8.5em;","6.8em;","5.1em;","3.4em;","1.7em;","0em;"};
	/**
	 * Left offset in em is (col0 + 2) * COLMULTIPLE - COLPOS, so a field at 0-based column 0
	 * starts at 2 * 0.6 - 0.3 = 0.9em. Wrapped continuation pieces use COLPOS alone, which is
	 * 0.3em.
	 */
	private static final double COLPOS = 0.3;
	private static final double COLMULTIPLE = 0.6;

	/**
	 * Left null by the custom-form constructor; buildDisplayObject returns before any map access
	 * in that case.
	 */
	private DisplayMapObject map;
	private String postAction;
	/**
	 * Screen size used for the script variables in the head and as the right edge when text is
	 * wrapped onto the next row.
	 */
	private int termLines = 24;
	private int termColumns = 80;
	private Map<String,String> symbolValues;
	/**
	 * Cached page; null means it must be built on the next getDisplayObject call.
	 */
	private String displayObject;
	private String customForm;
	
	/**
	 * Builds pages from the map's fields; a non-null postAction is used in place of any
	 * DFH_ACTION_URL symbol value.
	 */
	HTMLForm(DisplayMapSetObject mapSet, DisplayMapObject map, String postAction) {
		this.map = map;
		this.postAction = postAction;
	}

	/**
	 * Serves a fixed page whose "&NAME;" references are replaced by mergeSymbols when rendered in
	 * active mode.
	 */
	HTMLForm(String customForm,  String postAction) {
		this.customForm = customForm;
		this.postAction = postAction;
	}

	@Override
	public void setSymbolValues(Map<String, String> symbolValues) {
		this.symbolValues = symbolValues;
		// Clearing the cache makes the next getDisplayObject rebuild the page with the new values.
		this.displayObject = null;
	}
	
	/**
	 * Escapes a value for HTML text or attribute content and returns null for null. Each "&&" is
	 * first collapsed to one "&", which is then escaped, so "A&&B" becomes "A&amp;B". CR
	 * characters are dropped, and each LF becomes "<br>" followed by a newline.
	 */
	private String convertToHTML(String value)
	{
		if (value == null)
			return null;

		// Replace every occurrence of && with one &
		value = value.replaceAll("&&", "&");

		int length = value.length();
		StringBuffer buf = new StringBuffer(length);
		char[] valueArray = value.toCharArray();
		// last holds '-' only while the previous input character was a hyphen that was written as
		// a plain hyphen.
		char last = '\0';
		for (int i = 0; i < length; i++)
		{
			char current = valueArray[i];
			switch (current)
			{
			case '&': // HTML needs special markup for ampersand
				buf.append("&amp;");
				break;
			case '<': // HTML needs special markup for <
				buf.append("&lt;");
				break;
			case '>': // HTML needs special markup for >
				buf.append("&gt;");
				break;
			case '"': // Double quote is "&quot;"
				buf.append("&quot;");
				break;
			// A hyphen that follows a single hyphen is written as an em-dash entity, so "--" gives
			// "-&#8212;". After that the tracking resets, so "---" gives "-&#8212;-".
			case '-': // An isolated hyphen is fine but need alternate for double hyphen
			{
				if (last == '-') {
				   buf.append("&#8212;");
				   break;
				}
				buf.append("-");
				last = current;
				// continue skips the reset below, so the next character still sees the hyphen in
				// last.
				continue;
			}
			case '\r': // Skip these
				break;
			case '\n': // HTML requires <br> rather than a newline character
				buf.append("<br>\n");
				break;
			default:
				buf.append(current);
				break;
			}
			last = '\0'; // Previous character was not a single hyphen
		}
		return buf.toString();
	}
	
	/* Gets a field's symbol value, or the symbol reference when not active. */
	private String getSymbolValue(String symbol, boolean active)
	{
		// Inactive pages carry references such as "&FLD;" for symbol FLD instead of values.
		if (!active)
			return "&" + symbol + ";";
		
		// The action URL given at construction wins over any symbol value, and the name is matched
		// ignoring case.
		if ("DFH_ACTION_URL".equalsIgnoreCase(symbol) &&
			this.postAction != null)
		{
			return this.postAction;
		}
			
		// A missing map or a missing key both give an empty string; found values are HTML-escaped.
		if (this.symbolValues == null)
			return "";
		
		String value = this.symbolValues.get(symbol);
		if (value == null)
			return "";
		return convertToHTML(value);
	}
	
	/**
	 * The active flag is accepted but not read here. The inline script at the end calls $, so it
	 * has to follow the jQuery include above it.
	 */
	private void buildHeadingSection(PrintWriter p, String indent, boolean active)
	{
		p.println(indent + "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + CSS_DIR + STYLESHEET + "\">");
		p.println(indent + "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + CSS_DIR + BOOTSTRAP + "\">");
		p.println(indent + "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + CSS_DIR + FONT_AWESOME + "\">");
		p.println(indent + "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + CSS_DIR + ISLOADING + "\">");
		p.println(indent + "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + CSS_DIR + PT_MONO_FONT + "\">");
		p.println(indent + "<script type=\"text/javascript\" src=\"" + SCRIPTS_DIR + KEYMAP_SCRIPT + "\"></script>");
		p.println(indent + "<script type=\"text/javascript\" src=\"" + SCRIPTS_DIR + INTERACTION_SCRIPT + "\"></script>");
		p.println(indent + "<script type=\"text/javascript\" src=\"" + SCRIPTS_DIR + JQUERY_SCRIPT + "\"></script>");
		p.println(indent + "<script type=\"text/javascript\" src=\"" + SCRIPTS_DIR + JQUERY_ISLOADING_SCRIPT + "\"></script>");
		p.println(indent + "<script type=\"text/javascript\" src=\"" + SCRIPTS_DIR + BOOTSTRAP_SCRIPT + "\"></script>");
		p.println(indent + "<script type=\"text/javascript\" src=\"" + SCRIPTS_DIR + MASKED_SCRIPT + "\"></script>");
		p.println(indent + "<script type=\"text/javascript\" src=\"" + SCRIPTS_DIR + AUTONUM_SCRIPT + "\"></script>");
		p.println(indent + "<script type=\"text/javascript\" src=\"" + SCRIPTS_DIR + TABID_SCRIPT + "\"></script>");
		p.println(indent + "<script type=\"text/javascript\" src=\"" + SCRIPTS_DIR + UTILS_SCRIPT + "\"></script>");
		p.println(indent + "<script type=\"text/javascript\" src=\"" + SCRIPTS_DIR + WEBSOCKET_SCRIPT + "\"></script>");
		
		p.println(indent + "<script type=\"text/javascript\">");
		// Emitted script sets a hidden "_ATTR" input to "1"; each input field calls it from
		// onInput with its own NAME_ATTR id, so the posted form shows which fields were edited.
		p.println(indent + "function modifiedDataFunction(field) {");
		p.println(indent + "  var input2 = document.getElementById(field);");
		p.println(indent + "  input2.value =\"1\";");
		p.println(indent + "}");
		p.println(indent + "</script>");

		p.println(indent + "<script type=\"text/javascript\">");
		p.println(indent + "<!--");
		p.println(indent + "   var termLines=" + this.termLines + ";");
		p.println(indent + "   var termColumns=" + this.termColumns + ";");
		
		String setname = this.map.getDisplayMapSetObjectName();
		if (setname == null)
			setname = "";
		// The map set name is written after "//", so the browser treats it as a comment line.
		p.println(indent + "// var mapSetName=" + setname + ";");
		p.println(indent + "// -->");
		
		p.println(indent + "var isLoading = false;");
		// Hooks the submit of the form whose name equals the map name, which buildDisplayObject
		// also uses, so the loading overlay is shown on every submit.
		p.println(indent + "$(document).ready(function() {$( 'form[name=\"" + this.map.getName() + "\"]' ).submit( function( event ) { isloadingOverlay(); });});");
		
		p.println(indent + "</script>");
	}
	
	private static final String HEX_CODES = "0123456789ABCDEF";

	/**
	 * Turns each pair of hex digits into one char of that code. An odd length gets a leading "0",
	 * so "141" is read as "0141" and yields chars 0x01 and 0x41; lowercase digits work because of
	 * the uppercase step.
	 */
	private String fromHexString(String hexString)
	{
		if (hexString == null)
			return null;
		
	    int len = hexString.length();
	    if ((len % 2) != 0)
	    	hexString = "0" + hexString;
	    hexString = hexString.toUpperCase();
	    StringBuffer sb = new StringBuffer();
	    int offset = 0;
	    // Two hex digits per character
	    for (int i = 0; i < hexString.length() / 2; i++) {
	 	   int val = HEX_CODES.indexOf(hexString.charAt(offset++)) << 4;
	 	   val |= (HEX_CODES.indexOf(hexString.charAt(offset++)));
	 	   char ch = (char)val;
	 	   sb.append(ch);
	    }
	    return sb.toString();
	}

	private String fromDBCS(String dbcsString)
	{
		if (dbcsString == null)
			return null;

		return dbcsString;
	}

	/**
	 * Counts positions in a picture string. "X(5)" gives 1 for X plus (5-1)*1 = 5; "S9(3)V99"
	 * skips S and V and gives 3 + 2 = 5; "N(4)" gives 2 + 3*2 = 8. A count after P, S, V or a
	 * space adds nothing because onelen is 0 there.
	 */
	private int getPICLength(String pic)
	{
		if (pic == null)
			return 0;
			
		pic = pic.trim();
		int length = pic.length();
		int ix = 0;
		int je = 0;
		int len = 0;
		int onelen = 0;
		try {
			while (ix < length) {
				char ch = pic.charAt(ix);
				switch (ch) {
				case 'p':
				case 'P':
				case 's':
				case 'S':
				case 'v':
				case 'V':
				case ' ':
					onelen = 0;
					++ix;
					continue;
				case 'g':
				case 'G':
				case 'n':
				case 'N':
					onelen = 2;
					len += 2;
					++ix;
					break;
				case '(':
					je = pic.indexOf(')', ix+1);
					// Without a closing ")" the scan ends and the length counted so far is
					// returned.
					if (je < 0)
						ix = length;
					else {
						// Repeat count of the preceding symbol
						len += (Integer.parseInt(pic.substring(ix+1,je).trim()) - 1) * onelen;
						ix = je + 1;
					}
					break;
				default:
					onelen = 1;
					++ix;
					++len;
					break;
				}
			}
		} catch (Exception e) {
			// A count that is not a number makes parseInt throw, and the whole length is reported
			// as 0.
			return 0;
		}
		return len;
	}
	
	/**
	 * A positive explicit length wins. Otherwise a missing picture falls back to the other one,
	 * and with both present the smaller length is used, e.g. PICIN X(10) and PICOUT X(8) give 8.
	 * With neither the result is 0, and callers then omit the "len" class.
	 */
	private int getFieldLength(DisplayFieldObject field, boolean strict)
	{
		int undefinedLength = field.getLength();
		if (undefinedLength > 0)
			return undefinedLength;			// Explicit length takes precedence
			
		String fout = field.getPICOUT();
		String fin = field.getPICIN();
		
		int lenout = getPICLength(fout);
		int lenin = getPICLength(fin);

		// Both branches return the same smaller length; they differ only in which missing picture
		// is tested first.
		if (strict) {
		  if (fin == null)
			 return lenout;

		  if (fout == null)
		     return lenin;

		  if (lenout <= lenin)
			 return lenout;
		  
		  return lenin;
		}
		
		if (fout == null)
			return lenin;
		
		if (fin == null)
			return lenout;
		
		if (lenin <= lenout)
		    return lenin;
		
		return lenout;
	}

	private void buildScreenImageSection(PrintWriter p, String indent, boolean active)
	{
		DisplayFieldObject[] fields = this.map.getFieldsSorted();
		if (fields == null || fields.length == 0)
			return;

		int numFields = fields.length;
		p.println(indent + "<div id=\"screenimage\">");

		// Map origin converted from 1-based to 0-based; zero or negative means the top-left
		// corner.
		int defrow0 = this.map.getLine();
		if (defrow0 <= 0)
			defrow0 = 0;
		else
			defrow0--;

		int defcol0 = this.map.getColumn();
		if (defcol0 <= 0)
			defcol0 = 0;
		else
			defcol0--;

		// Map width used to turn linear positions into rows and columns; the terminal width is the
		// fallback.
		int defcolumns = this.map.getMapColumns();
		if (defcolumns <= 0)
			defcolumns = this.termColumns;

		for (int fx = 0; fx < numFields; fx++) {
			DisplayFieldObject field = fields[fx];

			int row0 = field.getLine();
			int col0 = field.getColumn();
			int position = field.getPosition();

			// A non-negative position is an offset inside the map: with 80 columns, position 165
			// gives row 2, column 5, both then shifted by the map origin.
			if (position >= 0) {
				int calcrow0 = position / defcolumns;
				int calccol0 = position - (calcrow0 * defcolumns);
				row0 = calcrow0 + defrow0;
				col0 = calccol0 + defcol0;
			} else {
				// Otherwise line and column are 1-based relative to the map origin, and zero or
				// less means the origin itself.
				if (row0 <= 0)
					row0 = defrow0;
				else
					row0 = defrow0 + row0 - 1;
				if (col0 <= 0)
					col0 = defcol0;
				else
					col0 = defcol0 + col0 - 1;
			}

			String fieldName = field.getName();
			
			// Repeated fields get one element per occurrence, named NAME_1 to NAME_n; a single
			// occurrence keeps the plain name.
			int occurs0 = field.getOccurs();
			if (occurs0 < 1)
				occurs0 = 1;

			// savecol0 and row1 carry the running column and row between occurrences, so each
			// instance is placed after the previous one.
			int savecol0 = col0;
			int row1 = row0;
			
			for (int occurNo = 1; occurNo <= occurs0; occurNo++) {
				String cleanName = fieldName;
				if (occurs0 > 1) {
					cleanName += "_" + occurNo;
				}

				int attributes = 0;
				int color = 0;
				int highlight = 0;

				int outline = 0;
				
				String eAttribute = null;
				if (cleanName != null) {
					// A per-occurrence override can be supplied as the symbol NAME___ecobol_attrb.
					// It needs more than five chars; chars 0, 1, 3 and 5 give attributes, color,
					// highlight and outline, and 0xff in the color, highlight or outline slot
					// keeps the field's own value.
					eAttribute = (this.symbolValues == null) ? null : this.symbolValues.get(cleanName + "___ecobol_attrb");
				}
				
				if (eAttribute != null && eAttribute.length() > 5) {
					attributes = eAttribute.charAt(0) & 0xff;
					
					color = eAttribute.charAt(1) & 0xff;
					if (color == 0xff)
						color = field.getColor();
					
					highlight = eAttribute.charAt(3) & 0xff;
					if (highlight == 0xff)
						highlight = field.getHighlight();
					
					outline = eAttribute.charAt(5) & 0xff;
					if (outline == 0xff)
						outline = field.getOutline();
				} else {
					attributes = field.getAttributes();
					
					color = field.getColor();
					
					highlight = field.getHighlight();
					
					outline = field.getOutline();
				}
				
				// Protected or auto-skip; non-display when both 0x0C bits are set
				boolean isProtected = (((attributes & 0x20) == 0x20) ||
						               ((attributes & 0x30) == 0x30));
				boolean isHiddenField = ((attributes & 0x0C) == 0x0C);

				// Only a field that is both protected and non-display is dropped from the screen
				// image.
				boolean hidden = (isProtected && isHiddenField);
				
				String justifyRight = null;
				String attrIntensity = null;
				if ((field.getJustify() & 1) == 1)
					justifyRight = "right";
			
				// The intensity class is "brt" when the 0x0C bits equal 0x08, and "norm" for every
				// other combination.
				if ((attributes & 0x0C) == 0x08)
					attrIntensity = " brt";
				else
					attrIntensity = " norm";
				attrIntensity = attrIntensity.trim();
				if (attrIntensity.length() == 0)
					attrIntensity = null;
				
				String attrColor = null;
				// Color codes map to foreground CSS classes; any value not listed, including 0,
				// gets "defaultfg".
				switch (color)
				{
				case 241:
					attrColor = "bluefg";
					break;
				case 244:
					attrColor = "greenfg";
					break;
				case 252:
					attrColor = "palegreenfg";
					break;
				case 243:
					attrColor = "pinkfg";
					break;
				case 253:
					attrColor = "paleturquoisefg";
					break;
				case 242:
					attrColor = "redfg";
					break;
				case 245:
					attrColor = "turquoisefg";
					break;
				case 246:
					attrColor = "yellowfg";
					break;
				case 240:
					attrColor = "neutral1fg";
					break;
				case 247:
					attrColor = "neutral2fg";
					break;
				case 248:
					attrColor = "blackfg";
					break;
				case 249:
					attrColor = "deepbluefg";
					break;
				case 250:
					attrColor = "orangefg";
					break;
				case 251:
					attrColor = "purplefg";
					break;
				case 254:
					attrColor = "greyfg";
					break;
				default:
					attrColor = "defaultfg";
					break;
				}
				
				String attrHighlight = "";
				// At most one highlight class is added, tested in this order: 0xf3 matches blink
				// first, while 0xf2 fails the blink mask (0xf2 & 0xf1 = 0xf0) and gives reverse.
				if ((highlight & 0xf1) == 0xf1)
					attrHighlight += " blink";
				else if ((highlight & 0xf2) == 0xf2)
					attrHighlight += " reverse";
				else if ((highlight & 0xf4) == 0xf4)
					attrHighlight += " underline";
				attrHighlight = attrHighlight.trim();
				if (attrHighlight.length() == 0)
					attrHighlight = null;

				String attrOutline = "";
				
				// Each outline bit adds one side class; with all four bits set, "box" is added as
				// well.
				if ((outline & 4) == 4)
					attrOutline += " over";
				
				if ((outline & 1) == 1)
					attrOutline += " under";
				
				if ((outline & 8) == 8)
					attrOutline += " left";
				
				if ((outline & 2) == 2)
					attrOutline += " right";
				
				if ((outline & 0xf) == 0xf)
					attrOutline += " box";
				
				attrOutline = attrOutline.trim();
				if (attrOutline.length() == 0)
					attrOutline = null;
				
				// An unnamed field is constant text, taken from INITIAL, then GINIT, then the hex
				// initial, else empty.
				if (cleanName == null) {
					if (!hidden) {
						String initDefault = field.getInitial();
						if (initDefault == null) {
							initDefault = fromDBCS(field.getGINIT());
							if (initDefault == null) {
								initDefault = fromHexString(field.getHexInitial());
								if (initDefault == null)
									initDefault = "";
							}
						}

						// NUL chars become spaces so they still take up a column inside the pre
						// element.
						initDefault = initDefault.replace((char) 0, (char) 0x20);
						String patch = "line" + (row0+1) + " col" + (col0+2);
						String stylepatch = "position: absolute; ";

						stylepatch += "bottom: " + this.LINEPOS[row0+1];
						stylepatch += " left: " + new DecimalFormat("#.##").format((col0+2) * this.COLMULTIPLE - this.COLPOS) + "em;";

						int inspatch = initDefault.length();
						int uplen = getFieldLength(field, true);
						
						if (attrHighlight != null)
							patch += " " + attrHighlight;

						if (attrOutline != null)
							patch += " " + attrOutline;

						if (attrColor != null)
							patch += " " + attrColor;

						if (attrIntensity != null)
							patch += " " + attrIntensity;

						if (justifyRight != null)
							patch += " " + justifyRight;

						if (uplen > 0)
						  patch += " len" + uplen;
						
						// col0 becomes 1-based here. With 80 columns, col0 75 and 12 chars of
						// text, the first piece holds 5 chars, and the remaining 7 continue on the
						// next row at column 1; the loop runs while the rest still passes the
						// right edge.
						col0++;
						if ((col0 <= this.termColumns) && ((col0 + inspatch) > this.termColumns)) {
							int offset = 0;
							do {
							  int len = this.termColumns - col0;
								String bpatch = patch + " attrb" + String.format("0x%02x", attributes);
							  p.println(indent + "   <pre class=\"" + bpatch + "\" style=\"" + stylepatch + "\">" + convertToHTML(initDefault.substring(offset, offset+len)) + "</pre>");
							  col0 = 1;
							  row0++;
							  inspatch -= len;
							  // Rebuilds the class list with the new line and col1 and keeps every
							  // class that followed the old col token.
							  int inx1 = bpatch.indexOf(' ', bpatch.indexOf("col"));
							  if (inx1 >= 0) {
								  patch = "line" + (row0+1) + " col1" + bpatch.substring(inx1);
							  }
							  else
								  patch = "line" + (row0+1) + " col1";
							  stylepatch = "position: absolute; ";

							  stylepatch += "bottom: " + this.LINEPOS[row0+1];
							  stylepatch += " left: " + new DecimalFormat("#.##").format(this.COLPOS) + "em;";
							  
							  offset += len;
							} while ((col0 + inspatch) > this.termColumns);
							
							String bpatch = patch + " attrb" + String.format("0x%02x", attributes);
							p.println(indent + "   <pre class=\"" + bpatch + "\" style=\"" + stylepatch + "\">" + convertToHTML(initDefault.substring(offset)) + "</pre>");
						}
						else {
							String bpatch = patch + " attrb" + String.format("0x%02x", attributes);
							p.println(indent + "   <pre class=\"" + bpatch + "\"  style=\"" + stylepatch + "\">" + convertToHTML(initDefault) + "</pre>"); 
						}
					}
				} else if (isProtected) {
					if (!hidden) {
						int uplen = getFieldLength(field, true);
						String stylepatch = "position: absolute; ";
						
						String patch;
						// For repeated fields the column comes from savecol0. With savecol0 10 and
						// 80 columns, the element gets line row1+1 and class col12; afterwards
						// savecol0 becomes 10 + uplen, so a 5-long field puts the next occurrence
						// at 15. A column that reaches the map width moves to column 1 of the next
						// row.
						if (occurs0 > 1) {
							int colx = savecol0 / defcolumns;
							colx = savecol0 - (colx * defcolumns);
							row1 += savecol0 / defcolumns;
							row1++;
							colx++;
							if (colx == defcolumns) {
							    colx = 1;
							    row1++;
							}
							
							patch = "line" + row1 + " col" + (colx+1);
							stylepatch += "bottom: " + this.LINEPOS[row1];
							stylepatch += " left: " + new DecimalFormat("#.##").format((colx+1) * this.COLMULTIPLE - this.COLPOS) + "em;";
							row1--;
							colx--;
							savecol0 = colx + uplen;
						}
						else {
							patch = "line" + (row0+1) + " col" + (col0+2);
							stylepatch += "bottom: " + this.LINEPOS[row0+1];
							stylepatch += " left: " + new DecimalFormat("#.##").format((col0+2) * this.COLMULTIPLE - this.COLPOS) + "em;";
						}
						
						if (attrHighlight != null)
							patch += " " + attrHighlight;

						if (attrOutline != null)
							patch += " " + attrOutline;

						if (attrColor != null)
							patch += " " + attrColor;

						if (attrIntensity != null)
							patch += " " + attrIntensity;

						if (justifyRight != null)
							patch += " " + justifyRight;

						if (uplen > 0)
						  patch += " len" + uplen;
						
						// In active mode the raw value is read here and escaped on output; in
						// inactive mode the "&NAME;" reference is written without escaping.
						String initDefault = active ? (this.symbolValues == null ? null : this.symbolValues.get(cleanName)) : getSymbolValue(cleanName, active);
						if (initDefault == null)
							initDefault = "";
						initDefault = initDefault.replace((char)0,(char)0x20);
						
						int inspatch = initDefault.length();
						col0++;
						// Wrapping applies only in active mode. Continuation pieces get no style
						// or id, and only the last piece carries the id.
						if (active && (col0 <= this.termColumns) && ((col0 + inspatch) > this.termColumns)) {
							int offset = 0;
							do {
								int len = this.termColumns - col0;
								String bpatch = patch + " attrb" + String.format("0x%02x", attributes);
								p.println(indent + "   <pre class=\"" + bpatch + "\">" + convertToHTML(initDefault.substring(offset, offset+len)) + "</pre>");
								col0 = 1;
								row0++;
								inspatch -= len;
								int inx1 = bpatch.indexOf(' ', bpatch.indexOf("col"));
								if (inx1 >= 0)
									patch = "line" + (row0+1) + " col1" + bpatch.substring(inx1);
								else
									patch = "line" + (row0+1) + " col1";	
								offset += len;
							} while ((col0 + inspatch) > this.termColumns);
							
							String bpatch = patch + " attrb" + String.format("0x%02x", attributes);
							p.println(indent + "   <pre id=\"" + cleanName + "\" class=\"" + bpatch + "\">" + convertToHTML(initDefault.substring(offset)) + "</pre>");
						}
						else {
							String bpatch = patch + " attrb" + String.format("0x%02x", attributes);
							p.println(indent + "   <pre id=\"" + cleanName + "\" class=\"" + bpatch + "\">" + (active ? convertToHTML(initDefault) : initDefault) + "</pre>");
						}
					}
				} else {
					// Unprotected fields become inputs; a non-display field of length 2 or more is
					// rendered as a password input.
					int uplen = getFieldLength(field, true);
					 String type = "text";
					 if (hidden) {
						type = "hidden";
					} else if (isHiddenField) {
						if (uplen < 2)
							type = "text";
						else
							type = "password";
					}

					String stylepatch = "position: absolute; ";
					String patch;
					if (occurs0 > 1) {
						int colx = savecol0 / defcolumns;
						colx = savecol0 - (colx * defcolumns);
						row1 += savecol0 / defcolumns;
						row1++;
						colx++;
						if (colx == defcolumns) {
						    colx = 1;
						    row1++;
						}
						
						patch = "line" + row1 + " col" + (colx+1);
						stylepatch += "bottom: " + this.LINEPOS[row1];
						stylepatch += " left: " + new DecimalFormat("#.##").format((colx+1) * this.COLMULTIPLE - this.COLPOS) + "em;";
						row1--;
						colx--;
						// As for protected occurrences, the next instance starts uplen columns
						// after this one.
						colx += uplen;
						savecol0 = colx;
					}
					else {
						patch = "line" + (row0+1) + " col" + (col0+2);
						stylepatch += "bottom: " + this.LINEPOS[row0+1];
						stylepatch += " left: " + new DecimalFormat("#.##").format((col0+2) * this.COLMULTIPLE - this.COLPOS) + "em;";
					}

					if (attrHighlight != null)
						patch += " " + attrHighlight;

					if (attrOutline != null)
						patch += " " + attrOutline;

					if (attrColor != null)
						patch += " " + attrColor;

					if (attrIntensity != null)
						patch += " " + attrIntensity;

					if (justifyRight != null)
						patch += " " + justifyRight;
						
					// Values are trimmed and NUL chars become spaces before going into the value
					// attribute.
					String value = getSymbolValue(cleanName, active);
					if (value == null)
						value = "";
					else
						value = value.replace((char)0,(char)0x20).trim();
					
					// Field event "routine,type,message[,args...]": error dialog plus onBlur handler
					boolean isEvent = false;
					String event = field.getEvent();
					String eargs[] = null;
					int numArgs = 0;

					if (event != null) {
					    // The event needs at least three comma-separated parts; the dialog gets
					    // the id routine_NAME so scripts can open it for this field.
					    eargs = event.split(",");
					    String routine = eargs[0];
					    String message = eargs[2];
				        
					    numArgs = eargs.length;

						p.println(indent + "   <!-- BEGIN MODAL DIALOG: " + cleanName + " -->");
			            p.println(indent + "   <div class=\"modal fade\" id=\"" + routine + "_" + cleanName + "\" tabindex=\"-1\" role=\"dialog\" aria-labelledby=\"" + routine + "Label\" aria-hidden=\"true\" style \"display:none\">");
			            p.println(indent + "     <div class=\"modal-dialog\">");
			            p.println(indent + "       <div class=\"modal-content\">");
			            p.println(indent + "         <div class=\"modal-header\">");
		                p.println(indent + "           <button type=\"button\" class=\"close\" data-dismiss=\"modal\" aria-label=\"Close\"><span aria-hidden=\"true\">&times;</span></button> <h4 class=\"modal-title redfg\" id=\"" + routine + "Modal\">DATA ENTRY ERROR</h4>");
			            p.println(indent + "         </div>");
					    p.println(indent + "         <div id=\"modal-body" + "_" + cleanName + "\" class=\"modal-body blackfg\">");
			            p.println(indent + "         " + message.replace("\n"," ").replace("\r", " "));
			            p.println(indent + "         </div>");
			            p.println(indent + "         <div class=\"modal-footer\">");
			            p.println(indent + "           <button type=\"button\" class=\"btn btn-primary\" data-dismiss=\"modal\">CLOSE</button>");
			            p.println(indent + "         </div>");
			            p.println(indent + "       </div>");
			            p.println(indent + "     </div>");
			            p.println(indent + "   </div>");
						p.println(indent + "   <!-- END MODAL DIALOG: " + cleanName + " -->");

					    
						isEvent = true;
					}

			        // Starts at "0"; modifiedDataFunction sets it to "1" when the user types into
			        // the matching input.
			        p.println(indent + "   <input type=\"hidden\" id=\"" + cleanName + "_ATTR\" name=\"" + cleanName + "_ATTR\" value=\"0\">");
					p.println(indent + "   <input id=\"" + cleanName + "\" name=\"" + cleanName + "\"");
					// Extra markup from the field is placed inside the input tag unchanged.
					String html = field.getHtmlInput();
					if (html != null) {
						p.println(indent + "      " + html);
					}
					String bpatch = patch + " attrb" + String.format("0x%02x", attributes);
					p.println(indent + "      class=\"mapfield len" + uplen + " " + bpatch + "\" type=\"" + type + "\"");
					p.println(indent + "      style=\"" + stylepatch + "\" ");
					p.println(indent + "      size=\"" + uplen + "\" maxlength=\"" + uplen + "\"");
					p.println(indent + "      onFocus=\"setCurrentField(this)\"");
					String fmask = field.getFmask();            // FMASK takes precedence over NMASK
					String nmask = field.getNmask();
				    if (fmask != null) {
				       // Every comma-separated part of FMASK is passed to getFmask as a quoted
				       // argument after the field name.
				       String j2[] = fmask.split(",");
				       int js = j2.length;
				       p.println(indent + "      style=\"text-align:right\"");
				       p.print(indent + "      onFocusIn=\"getFmask('" + cleanName + "','" + j2[0]);
				       for (int ib = 1; ib < js; ++ib)
				    	  p.print("','" + j2[ib]);
				       p.println("')\"");      
				    }
				    else if (nmask != null) {
				    	String n2[] = nmask.split(",");
				    	int ns = n2.length;
				    	
				    	// NMASK parts are kind, currency flag, default value and mask. "DEC" as
				    	// the first part makes the field numerical, and "CUR" as the second adds a
				    	// "," separator with 'deny' in place of '' and 'keep'.
				    	boolean isNumerical = false;
				    	boolean isCurrency = false;
				    	if (n2[0].toUpperCase().equals("DEC"))
				    		isNumerical = true;
				    	else
				    		isNumerical = false;
				    	
				    	if ((ns > 1) && n2[1].toUpperCase().equals("CUR"))
				    	   isCurrency = true;
				    	   	
				        p.println(indent + "      style=\"text-align:right\"");
				    	p.print(indent + "      onFocusIn=\"getNmask('" + cleanName + "', ");
				    	if (isCurrency)
				    		p.print("',', 'deny', ");
				    	else
				    		p.print("'', 'keep', ");
				    	
				    	if ((ns >= 3) && !n2[2].equals(""))
				    		p.print("'" + n2[2] + "', '");
				    	else if (isNumerical)
				    		p.print("'0.00', '");
				    	else
				    		p.print("'0', '");

				    	if ((ns >= 4) && !n2[3].equals(""))
				    		p.println(n2[3] + "')\"");
				    	else if (isNumerical) {
				    	    // Without an explicit mask, a numerical field of length 10 gets seven
				    	    // nines plus ".99". With currency and length 12, uplenx is 3 - 1 +
				    	    // 12/4 = 5, giving "9999999.99", so room is kept for group separators.
				    	    int uplenx = 3;		    	    	
					    	if (isCurrency)
						  	    uplenx = uplenx - 1 + uplen / 4;
				    		for (int xx = 0; xx < uplen-uplenx; xx++)
				    	       p.print("9");
				    	    p.println(".99')\"");
				    	}
				    	else {
				    	    int uplenx = 0;		    	    	
					    	if (isCurrency)
					    	   	uplenx = uplenx - 1 + uplen / 4;
					    	for (int xx = 0; xx < uplen-uplenx; xx++)
				    	       p.print("9");
				    	    p.println("')\"");
				    	}
				    }
				    p.println(indent + "      onFocusOut=\"checkCurrentField(this)\"");
				    
					String cleanATTRName = cleanName + "_ATTR";
					p.println(indent + "      onInput=\"modifiedDataFunction('" + cleanATTRName + "')\"");
					
					if (isEvent) {
					    // onBlur calls the event routine with the field name and every part from
					    // the fourth on; numeric parts are passed unquoted and the rest as quoted
					    // strings.
					    p.print(indent + "      onBlur=\"" + eargs[0] + "('" + cleanName + "'");
					    for (int ja = 3; ja < numArgs; ++ja) 
					    	if (this.isNumeric(eargs[ja])) 
					    	   p.print("," + eargs[ja]);
					        else
					           p.print(",'" + eargs[ja] + "'");
						
					    p.println(")\"");
					}
					p.println(indent + "      value=\"" + value + "\">");
				}
			}
		}

		p.println(indent + "</div>");
	}
	
	/**
	 * Accepts an optional sign, digits and an optional point, ending in at least one digit: "12",
	 * "-3.5" and ".5" match, "5." does not. str must not be null.
	 */
	public boolean isNumeric(String str)  {  
	   return str.matches("[-+]?\\d*\\.?\\d+");  
	}  

	/**
	 * Each key is a submit button, so the posted button name (DFH_PF1 to DFH_PF24, DFH_PA1 to
	 * DFH_PA3, DFH_CLEAR, DFH_ENTER) tells the server which key was pressed.
	 */
	private void buildFootingSection(PrintWriter p, String indent, boolean active)
	{
		 p.println(indent + "<div id=\"buttonpanel\">");
		 for (int ist = 1; ist <= MAX_PF; ++ist)
		    p.println(indent + "   <input class=\"pkey f" + ist + "\" type=\"submit\" name=\"DFH_PF" + ist + "\" value=\"PF" + ist + "\">");
		 for (int ist = 1; ist <= MAX_PA; ++ist)
			p.println(indent + "   <input class=\"pkey a" + ist + "\" type=\"submit\" name=\"DFH_PA" + ist + "\" value=\"PA" + ist + "\">");
		 p.println(indent + "   <input class=\"clearkey\" type=\"submit\" name=\"DFH_CLEAR\" value=\"Clear\">");
		 p.println(indent + "   <input class=\"resetkey\" type=\"reset\" value=\"Reset\">");
		 p.println(indent + "   <input class=\"enterkey\" type=\"submit\" name=\"DFH_ENTER\" value=\"Enter\">");
		 p.println(indent + "</div>");
	}
	
	/* Builds the Display Object */
	private void buildDisplayObject(boolean active)
	{
		// A custom page is returned as-is when inactive, or with its symbol references filled when
		// active.
		if (this.customForm != null) {
			if (!active)
				this.displayObject = this.customForm;
			else
				this.displayObject = mergeSymbols(this.customForm);

			return;
		}
		// The cursor value is used twice: for the onLoad focus call and for the hidden DFH_CURSOR
		// input.
		String cursor = getSymbolValue("DFH_CURSOR", active);
		StringWriter html = new StringWriter();
		PrintWriter p = new PrintWriter(html);

		p.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0//EN\" \"http://www.w3.org/TR/REC-html40/strict.dtd\">");
		p.println("<html>");
		p.println("   <head>");
		p.println("      <title>" + DEFAULT_TITLE + "</title>");
		p.println("      <meta http-equiv=\"Content-Type\"");
		p.println("         content=\"text/html; charset=" + getWorkspaceCharset() + "\">");
		p.println("      <meta http-equiv=\"PRAGMA\" content=\"NO-CACHE\">");
		p.println("      <meta name=\"generator\" content=\"" + DEFAULT_METADATA + "\">");
		
		buildHeadingSection(p,"      ",active);
		
		p.println("   </head>");
		p.println("   <body onLoad=\"focusOnEditableField('" + cursor + "');\">");

		DisplayFieldObject[] fields = this.map.getFieldsSorted();
		String[] eargs = null;
		int numArgs = 0;
		String first = null;
		String firstName = null;
		
		// Looks for the first field whose event has "FORM" as its second part, in any case; i set
		// to -1 marks that one was found, since a finished loop leaves i equal to len.
		int i = 0;
		int len = fields.length;
	    while (i < len) {
	    	DisplayFieldObject field = fields[i++];
	        String event = field.getEvent();
			if (event == null)
				continue;
	
	    	eargs = event.split(",");
	    	first = eargs[1];
	    	if (!first.toUpperCase().equals("FORM"))
	    		continue;
	    	else {
			    first = eargs[0];
			    numArgs = eargs.length;
			    firstName = field.getName();
	    		i = -1;
	    		break;
	    	}
	    }

		// A form-level event makes the submit return routine('NAME', args...) and sets the action
		// from DFH_ACTION_URL. Without one, submit returns allowSubmit() and, having no action
		// attribute, posts back to the page's own URL.
		if (i == -1)  {
		    p.print("      <form name=\"" + this.map.getName() + "\" method=\"POST\" ");
		    p.print("onsubmit=\"return " + first + "('" + firstName + "'");

		    for (int ja = 3; ja < numArgs; ++ja) 
		    	if (this.isNumeric(eargs[ja])) 
		    	   p.print("," + eargs[ja]);
		        else
		           p.print(",'" + eargs[ja] + "'");
		    p.println(")\" action=\"" + getSymbolValue("DFH_ACTION_URL", active) + "\">");
		}
		else
		    p.println("      <form name=\"" + this.map.getName() + "\" method=\"POST\" onsubmit=\"return allowSubmit()\">");
		    
		p.println("         <input type=\"hidden\" name=\"DFH_CURSOR\" value=\"" + cursor + "\">");
		p.println("         <div id=\"screen\">");
		p.println("            <div id=\"floatfix\">");
		
		buildScreenImageSection(p,"               ",active);
		
		p.println("            </div>");
		p.println("            <div id=\"floatfix\">");
		
		buildFootingSection(p,"               ",active);

		p.println("            </div>");
		p.println("         </div>");
		p.println("      </form>");
		p.println("   </body>");
		p.println("</html>");
		this.displayObject = html.toString();
	}

	/**
	 * Uses the workspace encoding when this JVM supports it. An illegal or null name makes
	 * isSupported throw IllegalArgumentException, and UTF-8 is used in that case too.
	 */
	private String getWorkspaceCharset()
	{
		String encoding = StandardCharsets.UTF_8.name();
		try {
			encoding = ResourcesPlugin.getEncoding();
			if (!Charset.isSupported(encoding))
				encoding = StandardCharsets.UTF_8.name();
		} catch (IllegalArgumentException e) {
			encoding = StandardCharsets.UTF_8.name();
		}
		return encoding;
	}

	/* Performs the merge of symbol values in Display Objects which 
	 * already exist. 
	 */
	private String mergeSymbols(String displayObject)
	{
		// The action URL is substituted first, so postAction wins over a DFH_ACTION_URL symbol
		// value. symbolValues must already be set, because its keys drive the loop.
		if (this.postAction != null) {
			displayObject = displayObject.replaceAll("&DFH_ACTION_URL;", this.postAction);
		}
		
		Set<String> keys = this.symbolValues.keySet();
		for (String name : keys) {
			String value = this.symbolValues.get(name);
			if (value == null)
				value = "";
			value = convertToHTML(value);
			String name2 = "&" + name + ";";
			// Each "&NAME;" is replaced literally with the escaped value; a null value removes the
			// reference.
			displayObject = displayObject.replace(name2, value);
		}

		return displayObject;
	}

	@Override
	public Object getDisplayObject(boolean active) 
	{
		// The cached page is returned whatever active is now, so the first call fixes the mode
		// until setSymbolValues clears the cache.
		if (this.displayObject != null) {
			return this.displayObject;
		}

		buildDisplayObject(active);
		return this.displayObject;
	}
	
	private static final char[] hexCode = "0123456789ABCDEF".toCharArray();

	/**
	 * Writes two uppercase hex digits per byte: {0x0A, (byte)0xFF} gives "0AFF". Masking after the
	 * shift keeps negative bytes in the 0 to 15 range.
	 */
	public static String printHexBinary(byte[] data) {
	    StringBuilder r = new StringBuilder(data.length*2);
	    for ( byte b : data) {
	        r.append(hexCode[(b >> 4) & 0xF]);
	        r.append(hexCode[(b & 0xF)]);
	    }
	    return r.toString();
	}
}
