/*
 * Parses mapset-level display attributes from a FormSetInfo's document element and registers
 * itself on that FormSetInfo. Every attribute is resolved once in initialize through the inherited
 * parse helpers, and each getter then returns the stored value. DisplayMapObject getters call
 * these getters as defaults whenever a map leaves a setting unspecified, so these values are the
 * final fallback. Instances come only from createDisplayMapSetObject.
 */
package com.welbenex.ece.core.presentation.controller.bms;

import com.welbenex.ece.core.presentation.api.model.FormSetBundleInfo;
import com.welbenex.ece.core.presentation.api.model.FormSetInfo;
import com.welbenex.ece.core.presentation.api.model.PropertyElementNode;

public class DisplayMapSetObject extends DisplayObject {
	private FormSetBundleInfo formSetBundleInfo;
	private FormSetInfo formSetInfo;
	private String name;
	private boolean storage;
	private String baseName;
	private int color;
	private int ctrl;
	private boolean cursloc;
	private int data;
	private int dsatts;
	private int dsect;
	private int extatt;
	private String fldsep;
	private int fold;
	private int hilight;
	private int[] htab;
	private int lang;
	private String ldc;
	private int mapatts;
	private int mode;
	private boolean obfmt;
	private int outline;
	private String partn;
	private boolean partnActivate;
	private int ps;
	private boolean sosi;
	private int suffix;
	private int term;
	private boolean tioapfx;
	private boolean transp = true;
	private boolean trigraph;
	private int type;
	private int validn;
	private int[] vtab;
	
	/**
	 * Private so that the only way to get an instance is createDisplayMapSetObject, which runs
	 * initialize.
	 */
	private DisplayMapSetObject() {
		super();
	}

	private boolean initialize(FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo) {
		this.formSetBundleInfo = formSetBundleInfo;
		this.formSetInfo = formSetInfo;
		// Links the FormSetInfo back to this object, so code holding the FormSetInfo can reach the
		// parsed mapset.
		formSetInfo.setControllerSpecificObject(this);
		
		PropertyElementNode element = formSetInfo.getDocumentElement();
		// mapset
		name = element.getAttribute("name");
		// A blank or all-space name becomes null, the same rule the maps apply.
		if (name != null && name.trim().length() == 0) {
			name = null;
		}
		baseName = element.getAttribute("base");
		// Unlike a map, the mapset keeps no ...Set flags: each parsed value is stored as is and is
		// the default the maps fall back to.
		color = getCOLOR(element.getAttribute("color"));
		ctrl = getCTRL(element.getAttribute("ctrl"));
		cursloc = getBoolean(element.getAttribute("cursloc"), false);
		data = getDATA(element.getAttribute("data"));
		dsatts = getATTS(element.getAttribute("dsatts"));
		dsect = getDSECT(element.getAttribute("dsect"));
		extatt = getEXTATT(element.getAttribute("extatt"));
		// Stored without parsing; when the attribute is absent, maps that inherit the separator
		// get the same result.
		fldsep = element.getAttribute("fldsep");
		fold = getFOLD(element.getAttribute("fold"));
		hilight = getHILIGHT(element.getAttribute("hilight"));
		htab = getTAB(element.getAttribute("htab"));
		lang = getLANG(element.getAttribute("lang"));
		ldc = element.getAttribute("ldc");
		mapatts = getATTS(element.getAttribute("mapatts"));
		mode = getMODE(element.getAttribute("mode"));
		obfmt = getBoolean(element.getAttribute("obfmt"), false);
		outline = getOUTLINE(element.getAttribute("outline"));
		String value = element.getAttribute("partn");
		if (value != null) {
			partn = getPARTN(value);
			// The flag is set if "ACTIVATE" appears anywhere in the raw text, independently of
			// what getPARTN extracts.
			partnActivate = (value.indexOf("ACTIVATE") >= 0);
		}
		ps = getPS(element.getAttribute("ps"));
		sosi = getBoolean(element.getAttribute("sosi"), false);
		value = element.getAttribute("storage");
		// Only the text AUTO in any case sets the flag, for example "auto"; any other value or a
		// missing attribute leaves it false.
		if ("AUTO".equalsIgnoreCase(value)) {
			storage = true;
		}
		value = element.getAttribute("suffix");
		if (value != null && value.length() > 0) {
            // Uses the low eight bits of the first character only, for example "A" gives 65; a
            // missing or empty value leaves 0.
            suffix = value.charAt(0) & 0xFF;
		}
		term = getTERM(element.getAttribute("term"));
		tioapfx = getBoolean(element.getAttribute("tioapfx"), false);
		// Passes true as the default, matching the field's initial value.
		transp = getBoolean(element.getAttribute("transp"), true);
		trigraph = getBoolean(element.getAttribute("trigraph"), false);
		type = getTYPE(element.getAttribute("type"));
		validn = getVALIDN(element.getAttribute("validn"));
		vtab = getTAB(element.getAttribute("vtab"));

		return true;
	}
	
	// accessors

	public FormSetBundleInfo getFormSetBundleInfo() {
		return formSetBundleInfo;
	}
	
	public FormSetInfo getFormSetInfo() {
		return formSetInfo;
	}
	
	public String getName() {
		return name;
	}
	
	public String getBaseName() {
		return baseName;
	}
	
	public int getColor() {
		return color;
	}
	
	public int getControl() {
		return ctrl;
	}
	
	public boolean isCursorLocation() {
		return cursloc;
	}
	
	public int getDataFormat() {
		return data;
	}
	
	public int getDataStructureAttributes() {
		return dsatts;
	}
	
	public boolean isDataSectionADSL() {
		// True only when getDSECT produced 1; any other result reads as false.
		return (dsect == 1);
	}
	
	public int getExtendedAttributes() {
		return extatt;
	}
	
	public String getFieldSeparator() {
		return fldsep;
	}
	
	public boolean isFoldUpper() {
		return (fold == 1);
	}
	
	public int getHighlight() {
		return hilight;
	}
	
	public int[] getHorizontalTabs() {
		// Returns the stored array itself, so a caller that changes its elements changes what
		// later callers see.
		return htab;
	}
	
	public int getLanguage() {
		return lang;
	}
	
	public String getLDC() {
		return ldc;
	}
	
	public int getMapAttributes() {
		return mapatts;
	}
	
	public int getMode() {
		return mode;
	}
	
	public boolean isOutboardFormatting() {
		return obfmt;
	}
	
	public int getOutline() {
		return outline;
	}
	
	public String getPartitionName() {
		return partn;
	}
	
	public boolean isPartitionActivate() {
		return partnActivate;
	}
	
	public int getProgrammedSymbolSet() {
		return ps;
	}
	
	public boolean isSOSI() {
		return sosi;
	}
	
	public boolean isAutoStorage() {
		return storage;
	}
	
	public int getSuffix() {
		return suffix;
	}
	
	public int getTerm() {
		return term;
	}
	
	public boolean isTIOAPrefix() {
		return tioapfx;
	}
	
	public boolean isTransparent() {
		return transp;
	}
	
	public boolean isTrigraph() {
		return trigraph;
	}
	
	public int getType() {
		return type;
	}
	
	public int getValidation() {
		return validn;
	}
	
	public int[] getVerticalTabs() {
		return vtab;
	}
	
	/**
	 * Returns null only if initialize reports failure; the result must exist before any
	 * DisplayMapObject is created for this mapset.
	 */
	public static final DisplayMapSetObject createDisplayMapSetObject(FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo) {
		DisplayMapSetObject displayMapSetObject = new DisplayMapSetObject();
		if (!displayMapSetObject.initialize(formSetBundleInfo, formSetInfo)) return null;
		return displayMapSetObject;
	}

}
