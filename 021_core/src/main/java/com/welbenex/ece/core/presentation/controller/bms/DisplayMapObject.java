/*
 * Builds one map's display settings from its form description element, registers itself on that
 * FormInfo, and creates a DisplayFieldObject for each child of the element's fields element. Most
 * getters resolve a setting in layers: the map's own parsed value if the map specified it,
 * otherwise the value from the owning DisplayMapSetObject. Whether the map specified a setting is
 * tracked either by a matching ...Set flag or by a zero or null sentinel. Line, column, size,
 * justify, header, trailer and fields are never inherited. Instances come only from
 * createDisplayMapObject, which needs the already built mapset because getters delegate to it.
 */
package com.welbenex.ece.core.presentation.controller.bms;

import com.welbenex.ece.core.presentation.api.model.FormInfo;
import com.welbenex.ece.core.presentation.api.model.PropertyElementNode;
import com.welbenex.ece.core.presentation.api.model.PropertyNodeList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DisplayMapObject extends DisplayObject {
	private DisplayMapSetObject displayMapSetObject;
	private FormInfo formInfo;
	private String name;
	/**
	 * Each ...Set flag records that the attribute was present on the map element, so the getter
	 * returns the map's own value even when it is zero or false rather than deferring to the
	 * mapset.
	 */
	private boolean colorSet;
	private int color;
	private int column = -1;
	private int ctrl;
	private boolean curslocSet;
	private boolean cursloc;
	private boolean dataSet;
	private int data;
	private int dsatts;
	private boolean extattSet;
	private int extatt;
	private boolean fields = true;
	private String fldsep;
	private boolean header;
	private boolean hilightSet;
	private int hilight;
	private int justify;
	private int line = -1;
	private int mapatts;
	private boolean obfmtSet;
	private boolean obfmt;
	private int outline;
	private String partn;
	private boolean partnActivate;
	private boolean psSet;
	private int ps;
	/**
	 * sizeX and sizeY keep -1 when getSIZE yields no array, so getMapColumns and getMapLines
	 * report -1 for a map without a size.
	 */
	private int sizeX = -1;
	private int sizeY = -1;
	private boolean sosiSet;
	private boolean sosi;
	private boolean termSet;
	private int term;
	private boolean tioapfxSet;
	private boolean tioapfx;
	private boolean trailer;
	private boolean transpSet;
	/**
	 * Starts true to match the true default passed to getBoolean when the attribute is parsed.
	 */
	private boolean transp = true;
	private int validn;
	
	/**
	 * Kept in the order the children appear under the fields element; getFields preserves it and
	 * getFieldsSorted sorts only a copy.
	 */
	private List<DisplayFieldObject> displayFieldObjects = new ArrayList<DisplayFieldObject>();
	
	/**
	 * Private so that instances are only made by createDisplayMapObject, which always runs
	 * initialize.
	 */
	private DisplayMapObject(DisplayMapSetObject displayMapSetObject) {
		super();
		this.displayMapSetObject = displayMapSetObject;
	}
	
	private boolean initialize(FormInfo formInfo) {
		this.formInfo = formInfo;
		// Links the FormInfo back to this object, so code holding only the FormInfo can reach the
		// parsed map.
		formInfo.setControllerSpecificObject(this);
		
		PropertyElementNode element = formInfo.getDocumentElement();

		name = element.getAttribute("name");
		// A blank or all-space name becomes null, so getName returns null for both a missing and
		// an empty name.
		if (name != null && name.trim().length() == 0) {
			name = null;
		}
		String value = element.getAttribute("color");
		if (value != null) {
			colorSet = true;
			color = getCOLOR(value);
		}
		column = getCOLUMN(element.getAttribute("column"));
		// Read unconditionally; a result of 0 later means "not specified" and getControl then uses
		// the mapset value.
		ctrl = getCTRL(element.getAttribute("ctrl"));
		value = element.getAttribute("cursloc");
		if (value != null) {
			curslocSet = true;
			cursloc = getBoolean(value, false);
		}
		value = element.getAttribute("data");
		if (value != null) {
			dataSet = true;
			data = getDATA(value);
		}
		dsatts = getATTS(element.getAttribute("dsatts"));
		value = element.getAttribute("extatt");
		if (value != null) {
			extattSet = true;
			extatt = getEXTATT(value);
		}
		fields = getBoolean(element.getAttribute("fields"), true);
		fldsep = element.getAttribute("fldsep");
		header = getBoolean(element.getAttribute("header"), false);
		value = element.getAttribute("hilight");
		if (value != null) {
			hilightSet = true;
			hilight = getHILIGHT(value);
		}
		justify = getJUSTIFY(element.getAttribute("justify"));
		line = getLINE(element.getAttribute("line"));
		mapatts = getATTS(element.getAttribute("mapatts"));
		value = element.getAttribute("obfmt");
		if (value != null) {
			obfmtSet = true;
			obfmt = getBoolean(value, false);
		}
		outline = getOUTLINE(element.getAttribute("outline"));
		value = element.getAttribute("partn");
		if (value != null) {
			partn = getPARTN(value);
			// Tested on the raw attribute text, not on the getPARTN result, so "ACTIVATE" anywhere
			// in the value sets the flag.
			partnActivate = value.indexOf("ACTIVATE") >= 0;
		}
		value = element.getAttribute("ps");
		if (value != null) {
			psSet = true;
			ps = getPS(value);
		}
		int[] size = getSIZE(element.getAttribute("size"));
		if (size != null) {
			// The first element is taken as the line count and the second as the column count.
			sizeY = size[0];
			sizeX = size[1];
		}
		value = element.getAttribute("sosi");
		if (value != null) {
			sosiSet = true;
			sosi = getBoolean(value, false);
		}
		value = element.getAttribute("term");
		if (value != null) {
			termSet = true;
			term = getTERM(value);
		}
		value = element.getAttribute("tioapfx");
		if (value != null) {
			tioapfxSet = true;
			tioapfx = getBoolean(value, false);
		}
		trailer = getBoolean(element.getAttribute("trailer"), false);
		value = element.getAttribute("transp");
		if (value != null) {
			transpSet = true;
			transp = getBoolean(value, true);
		}
		validn = getVALIDN(element.getAttribute("validn"));
		
		// The attributes are parsed before any field is created, so a field that consults this map
		// while being built sees the map's values.
		PropertyNodeList list = element.getElementByTagName("fields").getChildNodes();
		for (int i = 0, n = list.getLength(); i < n; i++) {
			PropertyElementNode child = (PropertyElementNode)list.item(i);
			addField(DisplayFieldObject.createDisplayFieldObject(displayMapSetObject, this, child));
		}
		
		return true;
	}
	
	private void addField(DisplayFieldObject field) {
		displayFieldObjects.add(field);
	}
	
	public FormInfo getFormInfo() {
		return formInfo;
	}
	
	public String getName() {
		return name;
	}
	
	// defaults
	
	public int getColor() {
		if (!colorSet) return displayMapSetObject.getColor();
		return color;
	}
	
	public int getColumn() {
		return column;
	}
	
	public int getControl() {
		// ctrl, dsatts, mapatts, outline and validn have no Set flag: 0 means inherit, so a map
		// cannot replace a nonzero mapset value with 0.
		if (ctrl == 0) return displayMapSetObject.getControl();
		return ctrl;
	}
	
	public boolean isCursorLocation() {
		if (!curslocSet) return displayMapSetObject.isCursorLocation();
		return cursloc;
	}
	
	public int getDataFormat() {
		if (!dataSet) return displayMapSetObject.getDataFormat();
		return data;
	}
	
	public int getDataStructureAttributes() {
		if (dsatts == 0) return displayMapSetObject.getDataStructureAttributes();
		return dsatts;
	}
	
	public int getExtendedAttributes() {
		if (!extattSet) return displayMapSetObject.getExtendedAttributes();
		return extatt;
	}
	
	public boolean isFields() {
		return fields;
	}
	
	public String getFieldSeparator() {
		// Only a missing attribute (null) inherits; an empty string is kept as the map's own
		// separator.
		if (fldsep == null) return displayMapSetObject.getFieldSeparator();
		return fldsep;
	}
	
	public boolean isHeader() {
		return header;
	}
	
	public int getHighlight() {
		if (!hilightSet) return displayMapSetObject.getHighlight();
		return hilight;
	}
	
	public int getJustify() {
		return justify;
	}
	
	public int getLine() {
		return line;
	}
	
	public int getMapAttributes() {
		if (mapatts == 0) return displayMapSetObject.getMapAttributes();
		return mapatts;
	}
	
	public boolean isOutboardFormatting() {
		if (!obfmtSet) return displayMapSetObject.isOutboardFormatting();
		return obfmt;
	}
	
	public int getOutline() {
		if (outline == 0) return displayMapSetObject.getOutline();
		return outline;
	}
	
	public String getPartitionName() {
		if (partn == null) return displayMapSetObject.getPartitionName();
		return partn;
	}
	
	public boolean isPartitionActivate() {
		// The activate flag follows the partition name: if the map gave no partn, both come from
		// the mapset together.
		if (partn == null) return displayMapSetObject.isPartitionActivate();
		return partnActivate;
	}
	
	public int getProgrammedSymbolSet() {
		if (!psSet) return displayMapSetObject.getProgrammedSymbolSet();
		return ps;
	}
	
	public int getMapColumns() {
		return sizeX;
	}
	
	public int getMapLines() {
		return sizeY;
	}
	
	public boolean isSOSI() {
		if (!sosiSet) return displayMapSetObject.isSOSI();
		return sosi;
	}
	
	public int getTerm() {
		if (!termSet) return displayMapSetObject.getTerm();
		return term;
	}
	
	public boolean isTIOAPrefix() {
		if (!tioapfxSet) return displayMapSetObject.isTIOAPrefix();
		return tioapfx;
	}
	
	public boolean isTrailer() {
		return trailer;
	}
	
	public boolean isTransparent() {
		if (!transpSet) return displayMapSetObject.isTransparent();
		return transp;
	}
	
	public int getValidation() {
		if (validn == 0) return displayMapSetObject.getValidation();
		return validn;
	}
	
	public DisplayFieldObject[] getFields() {
		// Returns a new array on each call, so resizing it never touches the stored list.
		DisplayFieldObject[] newarray = new DisplayFieldObject[displayFieldObjects.size()];
		displayFieldObjects.toArray(newarray);
		return newarray;
	}
	
	public DisplayFieldObject[] getFieldsSorted() {
		List<DisplayFieldObject> list = new ArrayList<DisplayFieldObject>(displayFieldObjects);
		Collections.sort(list, new Comparator<DisplayFieldObject>() {

			@Override
			public int compare(DisplayFieldObject o1, DisplayFieldObject o2) {
				int line0 = o1.getLine();
				int column0 = o1.getColumn();
				int line1 = o2.getLine();
				int column1 = o2.getColumn();
				// order by line, then by column
				if (line1 < line0) return 1;
				if (line1 == line0 && column1 < column0) return 1;
				return -1;
			}
			
		});
		return list.toArray(new DisplayFieldObject[list.size()]);
	}

	/**
	 * Returns null only if initialize reports failure; the mapset must already be initialized
	 * because the getters fall back to it.
	 */
	public static final DisplayMapObject createDisplayMapObject(DisplayMapSetObject displayMapSetObject, FormInfo formInfo) {
		DisplayMapObject displayMapObject = new DisplayMapObject(displayMapSetObject);
		if (!displayMapObject.initialize(formInfo)) return null;
		return displayMapObject;
	}
	
	/**
	 * Delegates to the owning mapset, so the result is null when the mapset name was missing or
	 * blank.
	 */
	public String getDisplayMapSetObjectName() {
		return displayMapSetObject.getName();
	}

}
