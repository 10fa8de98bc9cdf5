package com.welbenex.ece.core.presentation.controller.bms;

/**
 * {@code BMSControllerConstants} is a collection of standard XML vocabulary and
 * constants.
 */
public class BMSControllerConstants {

	/** the {@literal <formsetbundle>} element vocabulary */
	public static final String ELEMENT_FORMSETBUNDLE = "formsetbundle";

	/** the {@literal <formsets>} element vocabulary */
	public static final String ELEMENT_FORMSETS = "formsets";

	/** the {@literal <formset>} element vocabulary */
	public static final String ELEMENT_FORMSET = "formset";

	/** the {@literal <forms>} element vocabulary */
	public static final String ELEMENT_FORMS = "forms";

	/** the {@literal <form>} element vocabulary */
	public static final String ELEMENT_FORM = "form";

	/** the {@literal <fields>} element vocabulary */
	public static final String ELEMENT_FIELDS = "fields";

	/** the {@literal <field>} element vocabulary */
	public static final String ELEMENT_FIELD = "field";

	/** the {@literal <partitionset>} element vocabulary */
	public static final String ELEMENT_PARTITIONSET = "partitionset";

	/** the {@literal <partitions>} element vocabulary */
	public static final String ELEMENT_PARTITIONS = "partitions";

	/** the {@literal <partition>} element vocabulary */
	public static final String ELEMENT_PARTITION = "partition";

	/** the {@code id} attribute vocabulary */
	public static final String ATTR_ID = "id";

	/** the {code name} attribute vocabulary */
	public static final String ATTR_NAME = "name";

	/** the {code altscrn} attribute vocabulary */
	public static final String ATTR_ALTSCRN = "altscrn";

	/** the {code attrb} attribute vocabulary */
	public static final String ATTR_ATTRB = "attrb";

	/** the {code base} attribute vocabulary */
	public static final String ATTR_BASE = "base";

	/** the {code bufsze} attribute vocabulary */
	public static final String ATTR_BUFSZE = "bufsze";

	/** the {code case} attribute vocabulary */
	public static final String ATTR_CASE = "case";

	/** the {code charsze} attribute vocabulary */
	public static final String ATTR_CHARSZE = "charsze";

	/** the {code color} attribute vocabulary */
	public static final String ATTR_COLOR = "color";

	/** the {code column} attribute vocabulary */
	public static final String ATTR_COLUMN = "column";

	/** the {code ctrl} attribute vocabulary */
	public static final String ATTR_CTRL = "ctrl";

	/** the {code cursloc} attribute vocabulary */
	public static final String ATTR_CURSLOC = "cursloc";

	/** the {code data} attribute vocabulary */
	public static final String ATTR_DATA = "data";

	/** the {code dsatts} attribute vocabulary */
	public static final String ATTR_DSATTS = "dsatts";

	/** the {code dsect} attribute vocabulary */
	public static final String ATTR_DSECT = "dsect";

	/** the {code event} attribute vocabulary */
	public static final String ATTR_EVENT = "event";

	/** the {code extatt} attribute vocabulary */
	public static final String ATTR_EXTATT = "extatt";

	/** the {code fields} attribute vocabulary */
	public static final String ATTR_FIELDS = "fields";

	/** the {code fldsep} attribute vocabulary */
	public static final String ATTR_FLDSEP = "fldsep";

	/** the {code fmask} attribute vocabulary */
	public static final String ATTR_FMASK = "fmask";

	/** the {code nmask} attribute vocabulary */
	public static final String ATTR_NMASK = "nmask";

	/** the {code fold} attribute vocabulary */
	public static final String ATTR_FOLD = "fold";

	/** the {code ginit} attribute vocabulary */
	public static final String ATTR_GINIT = "ginit";

	/** the {code grpname} attribute vocabulary */
	public static final String ATTR_GRPNAME = "grpname";

	/** the {code header} attribute vocabulary */
	public static final String ATTR_HEADER = "header";

	/** the {code hilight} attribute vocabulary */
	public static final String ATTR_HILIGHT = "hilight";

	/** the {code htmlinput} attribute vocabulary */
	public static final String ATTR_HTMLINPUT = "htmlinput";

	/** the {code htab} attribute vocabulary */
	public static final String ATTR_HTAB = "htab";

	/** the {code initial} attribute vocabulary */
	public static final String ATTR_INITIAL = "initial";

	/** the {code justify} attribute vocabulary */
	public static final String ATTR_JUSTIFY = "justify";

	/** the {code lang} attribute vocabulary */
	public static final String ATTR_LANG = "lang";

	/** the {code ldc} attribute vocabulary */
	public static final String ATTR_LDC = "ldc";

	/** the {code length} attribute vocabulary */
	public static final String ATTR_LENGTH = "length";

	/** the {code line} attribute vocabulary */
	public static final String ATTR_LINE = "line";

	/** the {code mapatts} attribute vocabulary */
	public static final String ATTR_MAPATTS = "mapatts";

	/** the {code mapsfx} attribute vocabulary */
	public static final String ATTR_MAPSFX = "mapsfx";

	/** the {code mode} attribute vocabulary */
	public static final String ATTR_MODE = "mode";

	/** the {code obfmt} attribute vocabulary */
	public static final String ATTR_OBFMT = "obfmt";

	/** the {code occurs} attribute vocabulary */
	public static final String ATTR_OCCURS = "occurs";

	/** the {code outline} attribute vocabulary */
	public static final String ATTR_OUTLINE = "outline";

	/** the {code partn} attribute vocabulary */
	public static final String ATTR_PARTN = "partn";

	/** the {code picin} attribute vocabulary */
	public static final String ATTR_PICIN = "picin";

	/** the {code picout} attribute vocabulary */
	public static final String ATTR_PICOUT = "picout";

	/** the {code pos} attribute vocabulary */
	public static final String ATTR_POS = "pos";

	/** the {code ps} attribute vocabulary */
	public static final String ATTR_PS = "ps";

	/** the {code size} attribute vocabulary */
	public static final String ATTR_SIZE = "size";

	/** the {code sosi} attribute vocabulary */
	public static final String ATTR_SOSI = "sosi";

	/** the {code storage} attribute vocabulary */
	public static final String ATTR_STORAGE = "storage";

	/** the {code suffix} attribute vocabulary */
	public static final String ATTR_SUFFIX = "suffix";

	/** the {code term} attribute vocabulary */
	public static final String ATTR_TERM = "term";

	/** the {code tioapfx} attribute vocabulary */
	public static final String ATTR_TIOAPFX = "tioapfx";

	/** the {code trailer} attribute vocabulary */
	public static final String ATTR_TRAILER = "trailer";

	/** the {code transp} attribute vocabulary */
	public static final String ATTR_TRANSP = "transp";

	/** the {code trigraph} attribute vocabulary */
	public static final String ATTR_TRIGRAPH = "trigraph";

	/** the {code type} attribute vocabulary */
	public static final String ATTR_TYPE = "type";

	/** the {code validn} attribute vocabulary */
	public static final String ATTR_VALIDN = "validn";

	/** the {code viewpos} attribute vocabulary */
	public static final String ATTR_VIEWPOS = "viewpos";

	/** the {code viewsze} attribute vocabulary */
	public static final String ATTR_VIEWSZE = "viewsze";

	/** the {code vtab} attribute vocabulary */
	public static final String ATTR_VTAB = "vtab";

	/** the {code xinit} attribute vocabulary */
	public static final String ATTR_XINIT = "xinit";

	/** the {@code DFH_CURSOR} symbol vocabulary */
	public static final String SYMBOL_DFH_CURSOR = "DFH_CURSOR";

	/** the {@code DFH_ACTION_URL} symbol vocabulary */
	public static final String SYMBOL_DFH_ACTION_URL = "DFH_ACTION_URL";

	/** the {@code DFH_PF} symbol vocabulary */
	public static final String SYMBOL_DFH_PF = "DFH_PF";

	/** the {@code DFH_PA1} symbol vocabulary */
	public static final String SYMBOL_DFH_PA1 = "DFH_PA1";

	/** the {@code DFH_PA2} symbol vocabulary */
	public static final String SYMBOL_DFH_PA2 = "DFH_PA2";

	/** the {@code DFH_PA3} symbol vocabulary */
	public static final String SYMBOL_DFH_PA3 = "DFH_PA3";

	/** the {@code DFH_CLEAR} symbol vocabulary */
	public static final String SYMBOL_DFH_CLEAR = "DFH_CLEAR";

	/** the {@code DFH_ENTER} symbol vocabulary */
	public static final String SYMBOL_DFH_ENTER = "DFH_ENTER";
}
