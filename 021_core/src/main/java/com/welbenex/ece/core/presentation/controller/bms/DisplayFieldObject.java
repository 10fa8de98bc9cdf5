/*
 * Holds the display settings of one field, read once from a field element.
 * createDisplayFieldObject builds the object around its parent DisplayMapObject and then runs
 * initialize, which copies each attribute, converting most of them through inherited helpers.
 * After that the object is only read. Several getters answer with the parent map's value when the
 * field gave none of its own, so the parent must be present before those getters are called.
 */
package com.welbenex.ece.core.presentation.controller.bms;

import com.welbenex.ece.core.presentation.api.model.PropertyElementNode;

/**
 * {@code DisplayFieldObject}
 */
public class DisplayFieldObject extends DisplayObject {

	/** parent display map object */
	private DisplayMapObject displayMapObject;

	/** name */
	private String name;

	/** attributes */
	private int attrb = 48;

	/** case */
	private boolean mixedCase;

	/** color set */
	private boolean colorSet;

	/** color */
	private int color;

	/** event */
	private String event;

	/** fmask */
	private String fmask;

	/** ginit */
	private String ginit;

	/** group name */
	private String grpname;

	/** highlight set */
	private boolean hilightSet;

	/** highlight */
	private int hilight;

	/** HTML input */
	private String htmlInput;

	/** initial */
	private String initial;

	/** justify set */
	private boolean justifySet;

	/** justify */
	private int justify;

	/** length */
	private int length;

	/** occurs */
	private int occurs;

	/** outline */
	private int outline;

	/** PICIN */
	private String picin;

	/** PICOUT */
	private String picout;

	/** position */
	private int pos = -1;

	/** X position */
	private int posX = -1;

	/** Y position */
	private int posY = -1;

	/** program symbol set */
	private boolean psSet;

	/** program symbol set */
	private int ps;

	/** SOSI */
	private boolean sosiSet;

	/** SOSI */
	private boolean sosi;

	/** transparent */
	private boolean transpSet;

	/** transparent */
	private boolean transp = true;

	/** validation */
	private int validn;

	/** masked numeric data */
	private String nmask;

	/** hexadecimal initial data */
	private String xinit;

	/**
	 * Constructor: DisplayFieldObject
	 * 
	 */
	private DisplayFieldObject(DisplayMapSetObject displayMapSet,
			DisplayMapObject displayMapObject) {
		super();
		// The parent map is kept for the getters that fall back to it when the field's own
		// attribute was absent.
		this.displayMapObject = displayMapObject;
	}

	/**
	 * initialize
	 * 
	 * @param objElement
	 *            -- the {code field} element from the document
	 * @return
	 */
	private boolean initialize(PropertyElementNode objElement) {
		// A name that is empty or only whitespace is stored as null, so getName gives null for
		// both absent and blank names.
		name = objElement.getAttribute(BMSControllerConstants.ATTR_NAME);
		if (name != null && name.trim().length() == 0)
			name = null;
		attrb = getATTRB(objElement
				.getAttribute(BMSControllerConstants.ATTR_ATTRB));
		// Calling equalsIgnoreCase on the literal lets a missing attribute simply give false, so
		// mixedCase is true only for "MIXED" in any letter case.
		mixedCase = "MIXED"
				.equalsIgnoreCase(objElement
						.getAttribute(BMSControllerConstants.ATTR_CASE));
		String listValuesString = objElement
				.getAttribute(BMSControllerConstants.ATTR_COLOR);
		// colorSet is raised whenever the attribute exists, whatever getCOLOR returns, and that
		// flag alone stops getColor from asking the parent map.
		if (listValuesString != null) {
			colorSet = true;
			color = getCOLOR(listValuesString);
		}
		String fmaskValue = objElement
				.getAttribute(BMSControllerConstants.ATTR_FMASK);
		// The mask, event and HTML input values are converted only when present; otherwise they
		// stay null.
		if (fmaskValue != null)
			this.fmask = getFmask(fmaskValue);
		String nmaskValue = objElement
				.getAttribute(BMSControllerConstants.ATTR_NMASK);
		if (nmaskValue != null)
			this.nmask = getNmask(nmaskValue);
		String eventString = objElement
				.getAttribute(BMSControllerConstants.ATTR_EVENT);
		if (eventString != null)
			this.event = getEvent(eventString);
		String htmlInputString = objElement
				.getAttribute(BMSControllerConstants.ATTR_HTMLINPUT);
		if (htmlInputString != null)
			this.htmlInput = getHtmlInput(htmlInputString);
		ginit = objElement.getAttribute(BMSControllerConstants.ATTR_GINIT);
		grpname = objElement.getAttribute(BMSControllerConstants.ATTR_GRPNAME);
		listValuesString = objElement
				.getAttribute(BMSControllerConstants.ATTR_HILIGHT);
		if (listValuesString != null) {
			hilightSet = true;
			hilight = getHILIGHT(listValuesString);
		}
		initial = objElement.getAttribute(BMSControllerConstants.ATTR_INITIAL);
		listValuesString = objElement
				.getAttribute(BMSControllerConstants.ATTR_JUSTIFY);
		if (listValuesString != null) {
			justifySet = true;
			justify = getJUSTIFY(listValuesString);
		}
		// Length and occurs keep no set flag, and their getters return the stored number without
		// consulting the parent map.
		length = getInteger(
				objElement.getAttribute(BMSControllerConstants.ATTR_LENGTH), 0);
		occurs = getInteger(
				objElement.getAttribute(BMSControllerConstants.ATTR_OCCURS), 0);
		// Outline and validn keep no set flag either; their getters treat a stored 0 as unset and
		// ask the parent map instead.
		outline = getOUTLINE(objElement
				.getAttribute(BMSControllerConstants.ATTR_OUTLINE));
		picin = objElement.getAttribute(BMSControllerConstants.ATTR_PICIN);
		picout = objElement.getAttribute(BMSControllerConstants.ATTR_PICOUT);
		String posString = objElement
				.getAttribute(BMSControllerConstants.ATTR_POS);
		// A value without a comma fills pos only, and one with a comma fills line and column only,
		// so whichever form was not used stays at -1.
		if (posString != null) {
			if (posString.indexOf(',') < 0)
				this.pos = getInteger(posString, 0);
			else {
				// The first entry becomes the line and the second the column, so a result of {5,
				// 10} gives getLine 5 and getColumn 10; a null result leaves both at -1.
				int[] xy = getPOS(posString);
				if (xy != null) {
					this.posY = xy[0];
					this.posX = xy[1];
				}
			}
		}
		listValuesString = objElement
				.getAttribute(BMSControllerConstants.ATTR_PS);
		if (listValuesString != null) {
			psSet = true;
			ps = getPS(listValuesString);
		}
		listValuesString = objElement
				.getAttribute(BMSControllerConstants.ATTR_SOSI);
		if (listValuesString != null) {
			sosiSet = true;
			// The defaults passed here (false for SOSI, true for transp) match the starting values
			// of the two fields.
			sosi = getBoolean(listValuesString, false);
		}
		listValuesString = objElement
				.getAttribute(BMSControllerConstants.ATTR_TRANSP);
		if (listValuesString != null) {
			transpSet = true;
			transp = getBoolean(listValuesString, true);
		}
		validn = getVALIDN(objElement
				.getAttribute(BMSControllerConstants.ATTR_VALIDN));
		xinit = objElement.getAttribute(BMSControllerConstants.ATTR_XINIT);
		return true;
	}

	/**
	 * getName
	 * 
	 * @return
	 */
	public String getName() {
		return name;
	}

	/**
	 * getAttributes
	 * 
	 * @return
	 */
	public int getAttributes() {
		return attrb;
	}

	/**
	 * isMixedCase
	 * 
	 * @return
	 */
	public boolean isMixedCase() {
		return mixedCase;
	}

	/**
	 * getColor
	 * 
	 * @return
	 */
	public int getColor() {
		// Without its own color attribute the field reports the parent map's color, so
		// displayMapObject must be non-null in that case or this throws NullPointerException.
		if (!colorSet)
			return displayMapObject.getColor();
		return color;
	}

	/**
	 * getEvent
	 * 
	 * @return
	 */
	public String getEvent() {
		return event;
	}

	/**
	 * getGINIT
	 * 
	 * @return
	 */
	public String getGINIT() {
		return this.ginit;
	}

	/**
	 * getGroupName
	 * 
	 * @return
	 */
	public String getGroupName() {
		return this.grpname;
	}

	/**
	 * getHighlight
	 * 
	 * @return
	 */
	public int getHighlight() {
		if (!hilightSet)
			return displayMapObject.getHighlight();
		return hilight;
	}

	/**
	 * getHtmlInput
	 * 
	 * @return
	 */
	public String getHtmlInput() {
		return this.htmlInput;
	}

	/**
	 * getInitial
	 * 
	 * @return
	 */
	public String getInitial() {
		return this.initial;
	}

	/**
	 * getJustify
	 * 
	 * @return
	 */
	public int getJustify() {
		if (!justifySet)
			return displayMapObject.getJustify();
		return justify;
	}

	/**
	 * getLength
	 * 
	 * @return
	 */
	public int getLength() {
		return length;
	}

	/**
	 * getFmask
	 * 
	 * @return
	 */
	public String getFmask() {
		return this.fmask;
	}

	/**
	 * getNmask
	 * 
	 * @return
	 */
	public String getNmask() {
		return this.nmask;
	}

	/**
	 * getOccurs
	 * 
	 * @return
	 */
	public int getOccurs() {
		return this.occurs;
	}

	/**
	 * getOutline
	 * 
	 * @return
	 */
	public int getOutline() {
		// Because 0 doubles as not set, a field whose outline resolves to 0 reports the parent
		// map's outline instead.
		if (outline == 0)
			return displayMapObject.getOutline();
		return outline;
	}

	/**
	 * getPICIN
	 * 
	 * @return
	 */
	public String getPICIN() {
		return this.picin;
	}

	/**
	 * getPICOUT
	 * 
	 * @return
	 */
	public String getPICOUT() {
		return this.picout;
	}

	/**
	 * getPosition
	 * 
	 * @return position
	 */
	public int getPosition() {
		// This is -1 when the pos attribute was absent or was written in the line,column form.
		return pos;
	}

	/**
	 * getLine
	 * 
	 * @return line
	 */
	public int getLine() {
		return posY;
	}

	/**
	 * getColumn
	 * 
	 * @return column
	 */
	public int getColumn() {
		return posX;
	}

	/**
	 * getProgrammedSymbolSet
	 * 
	 * @return
	 */
	public int getProgrammedSymbolSet() {
		if (!psSet)
			return displayMapObject.getProgrammedSymbolSet();
		return ps;
	}

	/**
	 * isSOSI
	 * 
	 * @return
	 */
	public boolean isSOSI() {
		if (!sosiSet)
			return displayMapObject.isSOSI();
		return sosi;
	}

	/**
	 * isTransparent
	 * 
	 * @return
	 */
	public boolean isTransparent() {
		if (!transpSet)
			return displayMapObject.isTransparent();
		return transp;
	}

	/**
	 * getValidation
	 * 
	 * @return
	 */
	public int getValidation() {
		if (validn == 0)
			return displayMapObject.getValidation();
		return validn;
	}

	/**
	 * getHexInitial
	 * 
	 * @return
	 */
	public String getHexInitial() {
		return this.xinit;
	}

	/**
	 * createDisplayFieldObject
	 * 
	 * @param displayMapSet
	 *            -- the DisplayMapSetObject to which this
	 *            DisplayFieldObject belongs
	 * @param displayMapObject
	 *            -- the DisplayMapObject to which this DisplayFieldObject
	 *            belongs
	 * @param fieldElement
	 *            -- the XML document <field> element to convert
	 * @return the created DisplayFieldObject or null
	 */
	final static DisplayFieldObject createDisplayFieldObject(
			DisplayMapSetObject displayMapSet,
			DisplayMapObject displayMapObject, PropertyElementNode fieldElement) {
		// The field is returned only after initialize has read all its attributes; null comes back
		// when initialize reports false.
		DisplayFieldObject displayFieldObject = new DisplayFieldObject(
				displayMapSet, displayMapObject);
		if (!displayFieldObject.initialize(fieldElement))
			return null;
		return displayFieldObject;
	}
}
