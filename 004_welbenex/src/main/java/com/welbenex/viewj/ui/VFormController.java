package com.welbenex.viewj.ui;

import com.welbenex.term.Form;
import com.welbenex.term.GUIHandler;
import com.welbenex.term.GraphicsForm;
import com.welbenex.term.ScreenHandler;
import com.welbenex.term.ScreenProperty;
import com.welbenex.term.TextForm;
import com.welbenex.term.Utilities;
import com.welbenex.viewj.vform.FieldDescription;
import com.welbenex.viewj.vform.FieldInfo;
import com.welbenex.viewj.vform.FormDataProcessor;
import com.welbenex.viewj.vform.FormInfo;
import com.welbenex.viewj.vform.KVFormRecord;
import com.welbenex.viewj.vform.LVFormRecord;
import com.welbenex.viewj.vform.MPENativeLanguageSupport;
import com.welbenex.viewj.vform.MVFormRecord;
import com.welbenex.viewj.vform.NVFormRecord;
import com.welbenex.viewj.vform.OVFormRecord;
import com.welbenex.viewj.vform.PVFormRecord;
import com.welbenex.viewj.vform.ProcessingSpecs;
import com.welbenex.viewj.vform.SaveFieldDescription;
import com.welbenex.viewj.vform.VFormInterface;
import com.welbenex.viewj.vform.VFormReader;
import com.welbenex.viewj.vform.VFormRecord;
import com.welbenex.viewj.vform.VPlusScreen;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.UIManager;

/**
 * Main control class for the VIEWJ package.
 */
public class VFormController {
	private static final Logger LOGGER = Logger.getLogger(VFormController.class.getName());
	private static boolean isTrace;
	/**
	 * Default message text for VPLUS edit errors.
	 */
	public static final String DEFAULT_CURRENT_MSG = "VPLUS Edit Error nnn";

	static {
		String s = System.getProperty("VIEWJ_TRACE");
		if (s != null && s.length() > 0) {
			isTrace = true;
		} else {
			isTrace = false;
		}
	}

	public static void trace(final String message) {
		System.out.println("VFormController: " + message);
	}
	public static boolean isTrace() {
		return isTrace;
	}
	private static final int MODE_TEXT = 0, MODE_GFX = 1;
	private int viewjMode = MODE_TEXT;
	private String termName = null;
	private VFormPanel currentForm = null;
	private String currentFormName = null;
	private int currentErrorCode = 0;
	private Vector<String> stackOfForms = new Vector<String>();
	private String headFormName = "";
	private int language = 0;
	private int lastKey = -1;
	private int windowEnhancement = 0;
	private int errorEnhancement = 0;
	private int numSaveFields = 0;
	private int maxFields = 0;
	private int maxFieldNumber = 0;
	private int statusWindowLine = -1;
	private int largestFormLength = 0;
	private int largestDataBufferLength = 0;
	private int largestInputBufferLength = 0;
	private int saveFieldBufferLength = 0;
	private int versionCalendar = 0;
	private int versionClock = 0;
	private int numFKLabels = 0;
	private int maxLines = 0;
	private int numForms = 0;
	private int ffversion = 0;
	private String[] defaultFKLabels = new String[8];
	private int[] defaultFKColorPairs = new int[8];
	private Vector<VFormPanelField> saveFields = null;
	private FormDataProcessor p;
	private boolean isOpen = false, keyboardIsLocked = false;
	private boolean term_closed = false;
	private String forms_filename;
	private VFormReader reader;
	private boolean isIntl = false;
	private ScreenHandler screenHandler;
	private Form displayForm;

	/**
	 * Constructor for class
	 * 
	 * @param forms_filename The name of the V3K forms file to be provided by this handler's instance.
	 */
	public VFormController(final String forms_filename) {
		String fn;
		if (forms_filename != null) {
			fn = forms_filename.trim();
		}
		else {
			fn = null;
		}
		this.forms_filename = fn;
		for (int i = 0; i < 8; ++i) {
			this.defaultFKLabels[i] = "                ";
		}
	}

	/**
	 * Get the name of the configured forms file id (filename).
	 * 
	 * @return The actual name of the forms file where the form data lives.
	 */
	private String getActualFormsFilename() {
		if (this.forms_filename == null) {
			return null;
		}
		// Everything from the first dot on is dropped. Example: "ORDERS.PUB" gives "ORDERS".
		final int k = this.forms_filename.indexOf('.');
		if (k < 0) {
			return this.forms_filename;
		}
		else {
			return this.forms_filename.substring(0, k);
		}
	}

	/**
	 * Add the given form name to the internal stack of form names
	 * 
	 * @param formname The form name, truncated to 15 characters.
	 */
	private void addFormToStack(final String formname) {
		String fn;
		if (formname != null && formname.length() > 15) {
			fn = formname.substring(0, 15);
		}
		else {
			fn = formname;
		}
		// The stack holds at most 8 names; once full, each new push overwrites the top entry, not
		// the oldest.
		if (this.stackOfForms.size() == 8) {
			this.stackOfForms.setElementAt(fn, 7);
		} else {
			this.stackOfForms.addElement(fn);
		}
	}

	/**
	 * Get the name of the current head form name
	 * 
	 * @return the head value of the form name to run with
	 */
	private String getHeadFormName() {
		if (isTrace()) {
			trace("getHeadFormName() => '" + this.headFormName + "'");
		}
		return this.headFormName;
	}

	/**
	 * Set the head form name for this run
	 * 
	 * @param headFormName Name of the head form to run (used for $HEAD and $RETURN)
	 */
	private void setHeadFormName(final String headFormName) {
		String hfn;
		if (headFormName != null && headFormName.length() > 15) {
			hfn = headFormName.substring(0, 15);
		}
		else {
			hfn = headFormName;
		}
		if (isTrace()) {
			trace("setHeadFormName('" + hfn + "')");
		}
		this.headFormName = hfn;
	}

	/**
	 * Get the nth form number in the forms file.
	 * 
	 * @param form_number The one-based index of the form to be retrieved.
	 * @return A loaded VFormPanel object -- or null if the desired form is not available.
	 */
	private VFormPanel getForm(final int form_number) {
		return loadForm(getActualFormsFilename(), null, form_number);
	}

	/**
	 * Get a descriptor for the named form string.
	 * Note that if the formname is "$RETURN", this method will pop the
	 * last form name off the form stack and return it. If the form stack
	 * is empty the head form is returned.
	 * 
	 * @param formname Name of the form to load. This name is truncated to 15 characters.
	 * @return A VFormPanel descriptor for the named form.
	 */
	private VFormPanel getForm(final String formname) {
		String fn;
		if (formname != null && formname.length() > 15) {
			fn = formname.substring(0, 15);
		}
		else {
			fn = formname;
		}
		// Special names are matched by prefix. A null name throws here, which getNextForm turns
		// into error 100.
		if (fn.startsWith("$END")) {
			return null;
		} else if (fn.startsWith("$HEAD")) {
			return loadForm(getActualFormsFilename(), this.headFormName, -1);
		} else if (fn.startsWith("$REFRESH")) {
			return this.currentForm; // No change... just redisplay the current form.
		} else if (fn.startsWith("$RETURN")) {
			// Returning from the head form stays on it rather than popping the stack.
			if (this.headFormName != null
					&& this.currentForm != null
					&& this.headFormName.equals(this.currentForm.getFormName())) {
				return this.currentForm;
			}
			String fname;
			int k = this.stackOfForms.size();
			// Pops entries until one differs from the current form, so duplicates of the current
			// name are discarded. The head form is the fallback when the stack runs out.
			while (k >= 1) {
				fname = this.stackOfForms.elementAt(k - 1);
				this.stackOfForms.removeElementAt(k - 1);
				--k;
				if (this.currentForm == null
						|| !fname.equals(this.currentForm.getFormName())) {
					return loadForm(this.getActualFormsFilename(), fname, -1);
				}
			}
			// if the stack is empty, return the head form...
			return loadForm(this.getActualFormsFilename(), this.headFormName, -1);
		}
		// else return the desired newly loaded form.
		return loadForm(this.getActualFormsFilename(), fn, -1);
	}

	/**
	 * Get the handler's current form descriptor block.
	 *
	 * @return An object reference to the current VFormPanel object for this form.
	 */
	public VFormInterface getCurrentForm() {
		return this.currentForm;
	}

	/**
	 * Print the current form.
	 * 
	 * @param opts print options passed to the form
	 */
	public void print(final int opts) {
		if (isTrace()) {
			trace("print(options=" + opts + ")");
		}
		setCurrentErrorCode(FormDataProcessor.MPE_CODE_0);
		if (this.currentForm != null) {
			this.currentForm.print(opts);
			setCurrentErrorCode(this.currentForm.getCurrentErrorCode());
		}
	}

	/**
	 * Set label values for function keys.
	 * 
	 * @param keyIndex index into the function keys, numbered from 1-8 for the current form.
	 *  Negative index values set the default label; the negated index selects the same key
	 *  as a positive value.
	 * @param keyFormat The label value; ignored if null.
	 */
	public void setFunctionKey(final int keyIndex, final String keyFormat) {
		try {
			if (isTrace()) {
				trace("setFunctionKey(key=" + keyIndex + " value='" + keyFormat + "')");
			}
			if (keyFormat != null) {
				if (keyIndex < 0) {
					// A negative index -n selects default label n-1. Out-of-range indices are
					// swallowed by the catch.
					this.defaultFKLabels[-keyIndex - 1] = keyFormat;
				} else if (this.currentForm != null) {
					this.currentForm.setFormKey(keyIndex - 1, keyFormat);
				}
			}
		} catch (Exception ignored) {
			/* no code */
		}
	}

	/**
	 * Get the (possibly user-modified) value of a function key.
	 * 
	 * @return The label value of the key, or null
	 * @param keyIndex The (1-based) key to be displayed; negative values select the default labels.
	 */
	public String getFunctionKey(final int keyIndex) {
			try {
				if (keyIndex < 0) {
					return this.defaultFKLabels[-keyIndex - 1];
				} else if (this.currentForm == null) {
					return null;
				} else {
					return this.currentForm.getFormKey(keyIndex - 1);
				}
			} catch (Exception ignored) {
				return null;
			}
	}

	/**
	 * Place the cursor at the desired field.
	 *
	 * @param fieldPosition The field to place the cursor at.
	 * @return true on success
	 */
	public boolean placeCursor(final int fieldPosition) {
		if (isTrace()) {
			trace("Called placeCursor(" + fieldPosition + ")");
		}
		setCurrentErrorCode(FormDataProcessor.MPE_CODE_0);
		boolean rc = false;
		if (this.currentForm != null) {
			rc = this.currentForm.placeCursor(fieldPosition);
			setCurrentErrorCode(this.currentForm.getCurrentErrorCode());
		}
		return rc;
	}

	/**
	 * Get the pending next forms name, padded or truncated to 15 characters.
	 *
	 * @return A string representation of the label.
	 */
	public String getNextFormName() {
		String rc;
		if (this.currentForm != null) {
			rc = this.currentForm.getNextFormName();
		} else {
			rc = getHeadFormName();
		}
		if (rc != null) {
			// Pads with 15 spaces and then truncates, giving exactly 15 characters. Example:
			// "MAIN" becomes "MAIN" plus 11 spaces.
			if (rc.length() < 15) {
				rc += "               ";
			}
			if (rc.length() > 15) {
				rc = rc.substring(0, 15);
			}
		} else {
			rc = "               ";
		}
		if (isTrace()) {
			trace("getNextFormName() => '" + rc + "'");
		}
		return rc;
	}

	/**
	 * Get the last Key value processed for the current form's field input.
	 *
	 * @return An integer representation of the key value.
	 */
	public int getLastKey() {
		if (isTrace()) {
			trace("getLastKey() => " + this.lastKey);
		}
		return this.lastKey;
	}

	/**
	 * Set up the display and/or other elements of the form's intent.
	 * 
	 * @param diagnostic Unused.
	 */
	public void turnOn(final String diagnostic) {
		final Form form = getDisplayForm();
		if (form instanceof GraphicsForm) {
			final GraphicsForm gform = (GraphicsForm) form;
			gform.turnOn();
		}
	}

	/**
	 * Tear down (if any) the display elements of the form's intent.
	 */
	public void turnOff() {
		final Form form = getDisplayForm();
		if (form instanceof GraphicsForm) {
			final GraphicsForm gform = (GraphicsForm) form;
			gform.turnOff();
		}
	}

	/**
	 * Open up a conceptual CRT terminal device.
	 *
	 * @param termName A VPLUS/3000-style term value. If null, the default terminal name is
	 *  taken from the forms file.
	 */
	public void openTerm(final String termName) {
		// Opening only acts after a closeTerm; a fresh controller ignores this call, so termName
		// stays as found by getTermName.
		if (!this.term_closed) {
			return;
		}
		this.termName = termName;
		this.term_closed = false;
	}

	/**
	 * Close conceptual CRT terminal device.
	 */
	public void closeTerm() {
		if (!this.isOpen || this.term_closed) {
			return;
		}
		this.term_closed = true;
	}

	/**
	 * Open a form for the current terminal -- accessing the forms file as needed.
	 *
	 * @param language     Language support code -- not implemented.
	 * @param userkeylabels Not implemented.
	 */
	public void openForm(final int language, final boolean userkeylabels) {
		if (isTrace()) {
			trace("openForm(lang=" + language + ",userKeyLabels=" + userkeylabels + ")");
		}
		setCurrentErrorCode(FormDataProcessor.MPE_CODE_0);
		String actual_filename = getActualFormsFilename();
		this.isOpen = openFormsFile(actual_filename);
		if (isTrace()) {
			trace("isOpen=" + this.isOpen);
		}

		if (!this.isOpen) {
			setCurrentErrorCode(FormDataProcessor.MPE_CODE_50);
		} else {
			this.p = new ProcessingSpecs();
		}
		return;
	}

	/**
	 * Get status information
	 *
	 * @return Current open status of this form handler.
	 */
	public boolean isOpen() {
		return this.isOpen;
	}

	/**
	 * Close the current form.
	 */
	public void closeForm() {
		if (isTrace()) {
			trace("closeForm()");
		}
		setCurrentErrorCode(FormDataProcessor.MPE_CODE_0);
		// closeFormsFile returns true on success, so isOpen stays true only if closing failed.
		this.isOpen = !closeFormsFile();
		if (this.isOpen /* note polarity! */) {
			setCurrentErrorCode(FormDataProcessor.MPE_CODE_63);
		} else {
			if (this.currentForm != null) {
				this.currentForm = null;
			}
			if (this.stackOfForms != null) {
				this.stackOfForms.removeAllElements();
			}
			if (this.saveFields != null) {
				this.saveFields.removeAllElements();
				this.saveFields = null;
			}
		}
		return;
	}

	/**
	 * Set window enhancement character (VPLUS-compatible)
	 *
	 * @param c The VPLUS-compatible character used to define a default formatting mode.
	 */
	public void setWindowEnhancement(final int c) {
		this.windowEnhancement = c;
	}

	/**
	 * Get window enhancement char
	 *
	 * @return The currently defined window enhancement char.
	 */
	public int getWindowEnhancement() {
		return this.windowEnhancement;
	}

	/**
	 * Set error enhancement character
	 *
	 * @param c The VPLUS-compatible character used to define a default error formatting mode.
	 */
	public void setErrorEnhancement(final int c) {
		this.errorEnhancement = c;
	}

	/**
	 * Get error enhancement character
	 *
	 * @return The currently defined error enhancement char.
	 */
	public int getErrorEnhancement() {
		return this.errorEnhancement;
	}

	/**
	 * Set the number of save fields defined for this forms file.
	 *
	 * @param num The number to set for save fields.
	 */
	public void setNumSaveFields(final int num) {
		this.numSaveFields = num;
	}

	/**
	 * Get the number of save fields
	 *
	 * @return The current number of save fields defined.
	 */
	public int getNumSaveFields() {
		return this.numSaveFields;
	}

	/**
	 * Set the maximum number of fields for this form's forms file.
	 *
	 * @param num The number to set the maximum fields available.
	 */
	public void setMaxFields(final int num) {
		this.maxFields = num;
	}

	/**
	 * Get maximum number of fields available.
	 *
	 * @return The maximum number of fields.
	 */
	public int getMaxFields() {
		return this.maxFields;
	}

	/**
	 * Set the global maximum number of fields.
	 *
	 * @param fieldNum The number (index) of the highest field number
	 */
	public void setGlobalMaxFieldNumber(final int fieldNum) {
		this.maxFieldNumber = fieldNum;
	}

	/**
	 * Get the max field number "global".
	 *
	 * @return The global max field number
	 */
	public int getGlobalMaxFieldNumber() {
		return this.maxFieldNumber;
	}

	/**
	 * Set the status window line
	 *
	 * @param num The new number for the status window line
	 */
	public void setStatusWindowLine(final int num) {
		this.statusWindowLine = num;
	}

	/**
	 * Get the status window line number.
	 *
	 * @return The current status window line, or -1 if status window is undefined.
	 */
	public int getStatusWindowLine() {
		return this.statusWindowLine;
	}

	/**
	 * Set the largest form length
	 *
	 * @param num The new form length.
	 */
	public void setLargestFormLength(final int num) {
		this.largestFormLength = num;
	}

	/**
	 * Get the largest form length.
	 *
	 * @return The currently-set maximum form length.
	 */
	public int getLargestFormLength() {
		return this.largestFormLength;
	}

	/**
	 * Set the largest data buffer length.
	 *
	 * @param num The length to set this value to.
	 */
	public void setLargestDataBufferLength(final int num) {
		this.largestDataBufferLength = num;
	}

	/**
	 * Get the largest data buffer length.
	 *
	 * @return The currently-defined largest data buffer length.
	 */
	public int getLargestDataBufferLength() {
		return this.largestDataBufferLength;
	}

	/**
	 * Set the largest input buffer length.
	 *
	 * @param num The number for the next input buffer length.
	 */
	public void setLargestInputBufferLength(final int num) {
		this.largestInputBufferLength = num;
	}

	/**
	 * Get the largest input buffer length.
	 *
	 * @return The largest input buffer length as a count of chars.
	 */
	public int getLargestInputBufferLength() {
		return this.largestInputBufferLength;
	}

	/**
	 * Set the save field buffer length.
	 *
	 * @param num The number of chars to set the Save Field buffer length.
	 */
	public void setSaveFieldBufferLength(final int num) {
		this.saveFieldBufferLength = num;
	}

	/**
	 * Get the save field buffer length.
	 *
	 * @return The number of chars defined in the save field buffer.
	 */
	public int getSaveFieldBufferLength() {
		return this.saveFieldBufferLength;
	}

	/**
	 * Set the calendar version of this form.
	 *
	 * @param num The int value specifying the calendar date of the forms file.
	 */
	public void setVersionCalendar(final int num) {
		this.versionCalendar = num;
	}

	/**
	 * Get the version calendar date. 
	 *
	 * @return The version calendar date of the currently defined forms file.
	 */
	public int getVersionCalendar() {
		return this.versionCalendar;
	}

	/**
	 * Set the version clock time of this form.
	 *
	 * @param num The int value specifying the clock time of the forms file.
	 */
	public void setVersionClock(final int num) {
		this.versionClock = num;
	}

	/**
	 * Get the version clock time.
	 *
	 * @return The version clock time of the currently defined forms file.
	 */
	public int getVersionClock() {
		return this.versionClock;
	}

	/**
	 * Set the number of function key labels to be displayed.
	 *
	 * @param num The number of function key labels to set.
	 */
	public void setNumFunctionKeyLabels(final int num) {
		this.numFKLabels = num;
	}

	/**
	 * Get the number of function key labels to display.
	 *
	 * @return The number of function key labels managed for this form
	 */
	public int getNumFunctionKeyLabels() {
		return this.numFKLabels;
	}

	/**
	 * Set the maximum number of lines in any form.
	 *
	 * @param num The number of maximum lines to be allowed in this form.
	 */
	public void setMaxLines(final int num) {
		this.maxLines = num;
	}

	/**
	 * Get max number of lines to display
	 *
	 * @return The max number of lines defined.
	 */
	public int getMaxLines() {
		return this.maxLines;
	}

	/**
	 * Set the number of forms in this Forms file.
	 *
	 * @param num The number of forms to set
	 */
	public void setNumForms(final int num) {
		this.numForms = num;
	}

	/**
	 * Get a count of the currently-defined number of forms.
	 *
	 * @return The count of the current number of forms in this forms file.
	 */
	public int getNumForms() {
		return this.numForms;
	}

	/**
	 * Set the forms file version
	 *
	 * @param num An int value specifying the current version of the forms file.
	 */
	public void setFormsFileVersion(final int num) {
		this.ffversion = num;
	}

	/**
	 * Get the forms file version.
	 *
	 * @return Current version.
	 */
	public int getFormsFileVersion() {
		return this.ffversion;
	}

	/**
	 * Get the default value for a function key label.
	 *
	 * @param keyIndex The zero-based key index.
	 * @return The default label of the key.
	 */
	public String getDefaultFKLabel(final int keyIndex) {
		return this.defaultFKLabels[keyIndex];
	}

	/**
	 * Set the default function key label for a key
	 *
	 * @param keyIndex The zero-based key index.
	 * @param keyFormat The label value; ignored if null.
	 */
	public void setDefaultFKLabel(final int keyIndex, final String keyFormat) {
		if (keyFormat != null) {
			this.defaultFKLabels[keyIndex] = keyFormat;
		}
	}

	/**
	 * Get the Default Function Key Color Pair
	 *
	 * @param keyIndex - The zero-based key index.
	 * @return The current default function-key color pair.
	 */
	public int getDefaultFKColorPair(final int keyIndex) {
		return this.defaultFKColorPairs[keyIndex];
	}

	/**
	 * Set the Default Function Key Color Pair (where relevant)
	 *
	 * @param keyIndex - The zero-based key index.
	 * @param colorPair - The new color pair code for this function key.
	 */
	public void setDefaultFKColorPair(final int keyIndex, final int colorPair) {
		this.defaultFKColorPairs[keyIndex] = colorPair;
	}

	/**
	 * Check to see if the current form is marked as international
	 *
	 * @return true iff the form is marked as international.
	 */
	public boolean isInternational() {
		return this.isIntl;
	}

	/**
	 * Explicitly set the international state of the this form.
	 *
	 * @param isintl true iff the form describes an international form.
	 */
	public void setInternational(final boolean isintl) {
		this.isIntl = isintl;
	}

	/**
	 * Get language.
	 *
	 * @return An HP-compatible language code for this form.
	 */
	public int getLanguage() {
		return this.language;
	}

	/**
	 * Set the adjusted language -- usually just matches the forms file language origin
	 *
	 * @param lang The HP-compatible language code for this form.
	 */
	public void setLanguage(final int lang) {
		this.language = lang;
	}

	/**
	 * Add a new save field to this form implementation.
	 *
	 * @param formkey   The name of the save field.
	 * @param formlen   The count of chars in this save field.
	 * @param value     The current value of this save field.
	 * @param datatype  A formatting token for the data to be saved here.
	 */
	public void addSaveField(final String formkey, final int formlen, final String value, final int datatype) {
		if (this.saveFields == null) {
			this.saveFields = new Vector<VFormPanelField>();
		}
		final int order = this.saveFields.size();
		VFormPanelField sf = new VFormPanelField() {

			public String getName() {
				return formkey;
			}

			public int getDataBufferPosition() {
				return 0;
			}

			public int getDataBufferLength() {
				return formlen;
			}
			public int getScreenOrder() {
				return order;
			}

			public int getFieldOrder() {
				return order;
			}
		};
		sf.setFieldValue(value);
		sf.setDefaultValue(value);
		sf.setDatatype(datatype);
		this.saveFields.addElement(sf);
	}

	/**
	 * Clear all the current save fields.
	 */
	public void clearSaveFields() {
		this.saveFields = null;
	}

	/**
	 * Set an external error for the form.
	 * 
	 * @param errorcode The error code passed to the current form.
	 * @param errormsg The error message passed to the current form.
	 */
	public void setError(final int errorcode, final String errormsg) {
		this.setError(errorcode, errormsg, false);
	}

	/**
	 * Set an external error for the current form.
	 * 
	 * @param errorcode The error code passed to the current form.
	 * @param errormsg The error message passed to the current form.
	 * @param keep Flag passed to the current form.
	 */
	public void setError(final int errorcode, final String errormsg, final boolean keep) {
		this.currentErrorCode = FormDataProcessor.MPE_CODE_0;
		if (this.currentForm != null) {
			this.currentForm.setError(errorcode, errormsg, keep);
			this.setCurrentErrorCode(this.currentForm.getCurrentErrorCode());
		}
	}

	/**
	 * Set the current MPE error code, also on the current form.
	 *
	 * @param merr MPE CM error code.
	 */
	public void setCurrentErrorCode(final int merr) {
		this.currentErrorCode = merr;
		if (this.currentForm != null) {
			this.currentForm.setCurrentErrorCode(merr);
		}
	}

	/**
	 * Return the current (last-set) MPE error code.
	 *
	 * @return Internal VIEWJ error code.
	 */
	public int getCurrentErrorCode() {
		return this.currentErrorCode;
	}

	/**
	 * Initialize this form to its default starting values.
	 */
	public void initializeForm() {
		if (isTrace()) {
			trace("initializeForm()");
		}
		setCurrentErrorCode(FormDataProcessor.MPE_CODE_0);
		if (this.currentForm != null) {
			this.currentForm.initializeForm();
			if (this.p != null) {
				this.p.processINIT(this.currentForm, this.saveFields, this.language);
				setCurrentErrorCode(this.currentForm.getCurrentErrorCode());
			}
		}
	}

	/**
	 * Process "edit" code on the form.
	 */
	public void editForm() {
		if (isTrace()) {
			trace("editForm()");
		}
		setCurrentErrorCode(FormDataProcessor.MPE_CODE_0);
		if (this.currentForm != null && this.p != null) {
			this.p.processFIELD(this.currentForm, this.saveFields, this.language);
			setCurrentErrorCode(this.currentForm.getCurrentErrorCode());
		}
	}

	/**
	 * Process "finish" code on the form.
	 */
	public void finishForm() {
		if (isTrace()) {
			trace("finishForm()");
		}
		setCurrentErrorCode(FormDataProcessor.MPE_CODE_0);
		if (this.currentForm != null && this.p != null) {
			this.p.processFINISH(this.currentForm, this.saveFields, this.language);
			setCurrentErrorCode(this.currentForm.getCurrentErrorCode());
		}
	}

	/**
	 * Get (load and preprocess) the next named form
	 *
	 * @param formname The name of the next form to load, truncated to 15 characters. Special names recognized include:
	 *  <ul>
	 *  <li>"$END" -- no form is loaded.</li>
	 *  <li>"$HEAD" -- load the head form.</li>
	 *  <li>"$RETURN" -- pop the form stack and load the popped form -- otherwise, load the head form.</li>
	 *  <li>"$REFRESH" -- keep the current form.</li>
	 *  <li>Any other string -- a normal form name.</li>
	 *  </ul>
	 * @param data0 If non-zero, the current form is kept.
	 * @param data1 Only used for tracing.
	 * @param blankForm If set, the current form name is pushed onto the form stack.
	 * @return this controller
	 */
	public VFormController getNextForm(String formname, int data0, int data1, boolean blankForm) {
		if (formname != null && formname.length() > 15) {
			formname = formname.substring(0, 15);
		}
		if (isTrace()) {
			trace("Called getNextForm(" + formname + ", " + data0 + ", " + data1 + ", " + blankForm + ")");
		}
		setCurrentErrorCode(FormDataProcessor.MPE_CODE_0);
		// A non-zero data0, or a request for the already current name, reuses the loaded form with
		// no reload and no stack push.
		boolean sameForm = data0 != 0
				|| (this.currentFormName != null && this.currentFormName.equals(formname));
		if (isTrace()) {
			trace("sameForm=" + sameForm);
		}
		try {
			VFormPanel fcomp;
			if (sameForm && this.currentForm instanceof VFormPanel) {
				fcomp = this.currentForm;
			} else {
				fcomp = getForm(formname);
			}
			if (isTrace()) {
				trace("getNextForm() => form component='" + fcomp + "'");
			}

			if (fcomp != null) {
				// preprocess the form:
				if (!sameForm) {
					// The outgoing form is pushed only when blankForm is set, so a later "$RETURN"
					// can come back to it.
					if (blankForm && this.currentForm != null) {
						addFormToStack(this.currentFormName);
					}
					if (this.currentForm != null) {
						// Preserve the status from the current form...
						fcomp.setStatus(this.currentForm.getStatus());
					}
					if (isTrace()) {
						trace("Updating currentForm");
					}
					this.currentForm = fcomp;
					this.currentFormName = fcomp.getFormName();
				}
				// Errors are cleared only when the load set no error; the call just before reset
				// the code, so this currently always runs.
				if (getCurrentErrorCode() == FormDataProcessor.MPE_CODE_0) {
					setCurrentErrorCode(FormDataProcessor.MPE_CODE_0);
					this.currentForm.clearErrors();
					setCurrentErrorCode(this.currentForm.getCurrentErrorCode());
				}
			} else {
				setCurrentErrorCode(FormDataProcessor.MPE_CODE_100);
			}
		} catch (Exception e) {
			if (isTrace()) {
				LOGGER.log(Level.WARNING, e.getMessage(), e);
			}
			setCurrentErrorCode(FormDataProcessor.MPE_CODE_100);
		}
		if (isTrace()) {
			trace("getNextForm(formname='" + formname + "',seq=" + data0 + ",next=" + data1 + ") => " + this.currentForm);
		}
		return this;
	}

	/**
	 * Change fields of the current form.
	 *
	 * @param spec_buffer A field specification string passed to the current form.
	 */
	public void changeField(String spec_buffer) {
		if (isTrace()) {
			trace("changeField(specbuffer='" + spec_buffer + "')");
		}
		setCurrentErrorCode(FormDataProcessor.MPE_CODE_0);
		if (this.currentForm != null) {
			this.currentForm.changeField(spec_buffer);
			setCurrentErrorCode(this.currentForm.getCurrentErrorCode());
		}
	}

	/**
	 * Display the current form with selected attributes (where relevant).
	 * The error enhancements are taken from the error enhancement character.
	 *
	 * @param halfBright
	 *            Half-bright flag passed to the form
	 * @param underline
	 *            Underline flag passed to the form
	 * @param inverseVideo
	 *            Inverse video flag passed to the form
	 * @param blinking
	 *            Blinking flag passed to the form
	 * @param disableKeyboard
	 *            If not set, the keyboard lock flag is reset
	 * @param extra
	 *            Flag passed to the form
	 */
	public void showForm(boolean halfBright, boolean underline, boolean inverseVideo, boolean blinking,
			boolean disableKeyboard, boolean extra) {
		if (isTrace()) {
			trace("showForm(halfBright=" + halfBright + ",underline=" + underline + ",inverseVideo=" + inverseVideo
					+ ",blinking=" + blinking + ",disableKeyboard=" + disableKeyboard + ")");
		}
		setCurrentErrorCode(FormDataProcessor.MPE_CODE_0);
		if (this.currentForm != null) {
			final char c = (char) getErrorEnhancement();
			final boolean hb_errors = isHalfBright(c);
			final boolean ul_errors = isUnderline(c);
			final boolean iv_errors = isInverse(c);
			final boolean bl_errors = isBlinking(c);
			this.currentForm.showForm(
					halfBright, underline, inverseVideo, blinking,
					hb_errors, ul_errors, iv_errors, bl_errors,
					disableKeyboard, extra, this.defaultFKLabels);
			setCurrentErrorCode(this.currentForm.getCurrentErrorCode());
			if (!disableKeyboard) {
				/* Reset the lock flag for repeat performances */
				this.keyboardIsLocked = false;
			}
		}
	}

	/**
	 * process cursor placement for top-of-form entry.
	 *
	 * @return true iff the cursor was successfully placed...
	 */
	public boolean placeCursorAtTopOfForm() {
		if (this.currentForm != null) {
			return this.currentForm.placeCursorAtTopOfForm();
		}
		return false;
	}

	/**
	 * Accept user input on the current form.
	 * 
	 * @param lookahead Lookahead flag passed to the form.
	 * @param showControl Show control value passed to the form.
	 * @param userTime User time value passed to the form.
	 * @param termOptions Terminal options passed to the form.
	 * @return The result of the form's read, or false if there is no current form.
	 */
	public boolean readFields(boolean lookahead, int showControl, int userTime, int termOptions) {
		this.lastKey = 0;
		if (isTrace()) {
			trace("readFields(lookahead=" + lookahead + ", showcontrol=" + showControl
					+ ", usertime=" + userTime + ", termoptions=" + termOptions + "), currentForm=" + this.currentForm);
		}
		setCurrentErrorCode(FormDataProcessor.MPE_CODE_0);
		if (this.currentForm != null) {
			boolean rc = this.currentForm.readFields(lookahead, showControl, userTime, termOptions);
			setCurrentErrorCode(this.currentForm.getCurrentErrorCode());
			this.lastKey = this.currentForm.getLastKey();
			// The first read locks the keyboard; showForm unlocks it unless disableKeyboard is
			// set.
			if (!this.keyboardIsLocked) {
				/* Lock the keyboard for the first time */
				this.keyboardIsLocked = true;
			}
			return rc;
		} else {
			return false;
		}
	}

	/**
	 * Get a formatted buffer ready for return to the caller.
	 *
	 * @param obey_arb ARB flag passed to the current form.
	 * @return The buffer data of the current form, or an empty string.
	 */
	public String getBuffer(boolean obey_arb) {
		String rc;
		setCurrentErrorCode(FormDataProcessor.MPE_CODE_0);
		if (this.currentForm != null) {
			rc = this.currentForm.getBuffer(obey_arb);
		} else {
			rc = "";
		}
		if (isTrace()) {
			trace("getBuffer(arb=" + obey_arb + ") => '" + rc + "'");
		}
		return rc;
	}

	/**
	 * Set the data content of this form and update its fields from it.
	 *
	 * @param obey_arb
	 *            ARB flag passed to the current form
	 * @param buffer
	 *            The buffer data for the current form.
	 */
	public void setBuffer(boolean obey_arb, String buffer) {
		if (isTrace()) {
			trace("setBuffer(arb=" + obey_arb + ",data='" + buffer + "')");
		}
		if (this.currentForm != null) {
			setCurrentErrorCode(FormDataProcessor.MPE_CODE_0);
			this.currentForm.setBuffer(obey_arb, buffer);
			this.currentForm.updateFieldsWithBufferData();
			setCurrentErrorCode(this.currentForm.getCurrentErrorCode());
		}
	}

	/**
	 * Get field information from the named form.
	 * The FieldInfo array is expected to be
	 * pre-allocated by the calling application.
	 *
	 * @param numentries
	 *            Number of entries, passed to the form.
	 * @param entrylen
	 *            Entry length, passed to the form.
	 * @param formname
	 *            The form to return data from, truncated to 15 characters.
	 * @param field_info
	 *            The objects to be filled in by this call.
	 */
	public void getFieldInfo(int numentries, int entrylen, String formname, FieldInfo[] field_info) {
		setCurrentErrorCode(FormDataProcessor.MPE_CODE_0);
		String fname;
		if (formname != null && formname.length() > 15) {
			fname = formname.substring(0, 15);
		}
		else {
			fname = formname;
		}
		final VFormPanel fcomp = getForm(fname);
		if (fcomp == null) {
			setCurrentErrorCode(FormDataProcessor.MPE_CODE_602);
			return;
		} else {
			fcomp.getFieldInfo(numentries, entrylen, fname, field_info);
			setCurrentErrorCode(fcomp.getCurrentErrorCode());
			if (isTrace()) {
				trace("getFieldInfo(numEntries=" + numentries + ",entryLength=" + entrylen+ ",formName='" + fname + "',fieldInfos)");
			}
		}
	}

	/**
	 * Get "form" information from the forms file.
	 *
	 * @param numentries
	 *            Number of entries to fill in.
	 * @param entrylen
	 *            Entry length, passed to each form.
	 * @param field_info
	 *            Used to look up forms by name or number and to return their details.
	 */
	public void getFormInfo(int numentries, int entrylen, FormInfo[] field_info) {
		int ix = 0;
		setCurrentErrorCode(FormDataProcessor.MPE_CODE_0);
		for (int i = 0; i < numentries; ++i) {
			VFormPanel fcomp;
			String fname = field_info[i].getFormName();
			// An empty name falls back to lookup by number; a number of -1 means "the form after
			// the previous entry's", wrapping to 1.
			if (fname.length() > 0) {
				fcomp = getForm(fname);
			} else {
				fcomp = null;
			}
			int k = field_info[i].getFormNumber();
			if (fcomp != null) {
				/* we succeeded in matching by fname index... . */
				ix = fcomp.getFormNumber();
			} else {
				/* Try to fall back to searching by index number: */
				if (k != -1) {
					if (k < 1 || k > this.getNumForms()) {
						/* Bad search request */
						setCurrentErrorCode(FormDataProcessor.MPE_CODE_607);
						return;
					} else {
						ix = k;
					}
				} else {
					/* Advance to the next form, wrapping around to the first one */
					ix += 1;
					if (ix > this.getNumForms()) {
						ix = 1;
					}
				}
				fcomp = getForm(ix);
				if (fcomp == null) {
					/* Bad argument value */
					setCurrentErrorCode(FormDataProcessor.MPE_CODE_602);
					return;
				}
			}
			// Pad with spaces to 16 chars...
			fname = (fname + "                ").substring(0, 16);
			field_info[i].setFormName(fname);
			field_info[i].setFormNumber(ix);
			fcomp.getFormInfo(entrylen, field_info[i]);
			setCurrentErrorCode(fcomp.getCurrentErrorCode());
		}
	}

	/**
	 * Get "forms file" information from the forms file.
	 *
	 * @param numentries
	 *            Only used for tracing
	 * @param entrylen
	 *            Count of chars in the returned file data
	 * @param formname Only used for tracing.
	 * @return A string containing all the interesting file info for this forms
	 *         file
	 */
	public String getFileInfo(int numentries, int entrylen, String formname) {
		String fname;
		setCurrentErrorCode(FormDataProcessor.MPE_CODE_0);
		if (formname != null && formname.length() > 15) {
			fname = formname.substring(0, 15);
		}
		else {
			fname = formname;
		}
		// Record layout: version at 0-3, counts at 4-11, head form name space-padded to 16 chars
		// at 12-27, enhancements at 28-35, and status line + 1 at 36-37 (0 when there is none). An
		// entrylen under 38 throws and sets error 603, leaving a partly filled buffer.
		char[] buf = new char[entrylen];
		try {
			setInt(buf, 0, this.getFormsFileVersion());
			setShort(buf, 4, (short) this.getNumForms());
			setShort(buf, 6, (short) this.getGlobalMaxFieldNumber());
			setShort(buf, 8, (short) this.getLargestDataBufferLength());
			setShort(buf, 10, (short) this.getNumSaveFields());
			String formname_string = getHeadFormName();
			int z = formname_string.length();
			if (z > 15) {
				z = 15;
			}
			int i;
			for (i = 0; i < z && i < 15; ++i) {
				// Only the low byte of each name character is kept, matching the byte-wide layout.
				buf[12 + i] = (char) (formname_string.charAt(i) & 0x00FF);
			}
			for (i = z; i < 16; ++i) {
				buf[12 + i] = ' ';
			}
			setInt(buf, 28, this.getErrorEnhancement());
			setInt(buf, 32, this.getWindowEnhancement());
			int s = this.getStatusWindowLine() + 1;
			if (s < 0) {
				s = 0;
			}
			setShort(buf, 36, (short) s);
		} catch (Exception e) {
			setCurrentErrorCode(FormDataProcessor.MPE_CODE_603);
		}
		String rc = new String(buf);
		if (isTrace()) {
			trace("getFileInfo(numEntries=" + numentries + ",entryLength=" + entrylen + ",formName='" + fname + "') => '" + rc + "'");
		}
		return rc;
	}

	/**
	 * Writes the low 16 bits big-endian as two byte-valued chars. Example: 300 gives {0x01, 0x2C}.
	 */
	private void setShort(char[] buf, int index, short i) {
		buf[index + 0] = (char) ((i >> 8) & 0x00FF);
		buf[index + 1] = (char) ((i >> 0) & 0x00FF);
	}

	/**
	 * Writes 32 bits big-endian as four byte-valued chars at index..index+3.
	 */
	private void setInt(char[] buf, int index, int i) {
		buf[index + 0] = (char) ((i >> 24) & 0x00FF);
		buf[index + 1] = (char) ((i >> 16) & 0x00FF);
		buf[index + 2] = (char) ((i >> 8) & 0x00FF);
		buf[index + 3] = (char) ((i >> 0) & 0x00FF);
	}

	private String fromNL(final String s) {
		final int lang = getLanguage();
		// A negative language code is replaced by 1 before conversion.
		return MPENativeLanguageSupport.fromNativeLanguage((lang < 0 ? 1: lang), s);
	}

	private boolean initFormsFileGlobals(final VFormReader reader) {
		final KVFormRecord keyRec = reader.loadKRecord();
		if (keyRec == null) {
			return false;
		}
		setErrorEnhancement(keyRec.getErrorEnhancementChar());
		setNumSaveFields(keyRec.getNumSaveFields());
		setMaxFields(keyRec.getMaxFields());
		setGlobalMaxFieldNumber(keyRec.getMaxFieldNumber());
		// A window line of 255 is stored as -1, which callers treat as "no status window".
		int lnum = keyRec.getWindowLineNumber();
		if (lnum == 255) {
			lnum = -1;
		}
		setStatusWindowLine(lnum);
		setHeadFormName(keyRec.getHeadFormName());
		setLargestFormLength(keyRec.getLargestFormLength());
		setLargestDataBufferLength(keyRec.getLargestDataBufferLength());
		setLargestInputBufferLength(keyRec.getLargestInputBufferLength());
		setSaveFieldBufferLength(keyRec.getSaveFieldBufferLength());
		setVersionCalendar(keyRec.getVersionCalendar());
		setVersionClock(keyRec.getVersionClock());
		setWindowEnhancement(keyRec.getWindowEnhancementChar());
		setNumFunctionKeyLabels(keyRec.getNumberOfFunctionKeyLabels());
		setMaxLines(keyRec.getMaxLinesInAnyForm());
		setNumForms(keyRec.getNumberOfForms());
		setLanguage(keyRec.getFormsFileLanguageID());
		setFormsFileVersion(keyRec.getFormsFileVersion());

		// Extract save field descriptions and add as save fields...
		final SaveFieldDescription[] sfd = keyRec.getSaveFieldDescriptions();
		final NVFormRecord nRec = reader.loadNRecord();
		if (sfd != null && nRec != null) {
			String[] sfnames = nRec.getSaveFieldNames();
			byte[] saveFieldBuffer = keyRec.getSaveFieldBuffer();
			// Save field names are matched to descriptions by index, so the N record must list at
			// least as many names as there are descriptions.
			for (int i = 0; i < sfd.length; ++i) {
				sfd[i].setName(sfnames[i]);
				addSaveFieldInteraction(sfd[i], saveFieldBuffer);
			}
		}

		// The P record loaded with an empty name supplies the file-wide default function key
		// labels.
		final PVFormRecord pRec = reader.loadPRecord("");
		if (pRec != null) {
			String[][] tmp = pRec.getFunctionKeyLabels();
			if (tmp != null) {
				// Each label is two 8-character halves joined to 16; missing halves become blanks.
				// All-blank labels keep the constructor's 16-space default.
				for (int i = 0; i < 8; ++i) {
					String s1 = tmp[0][i];
					String s2 = tmp[1][i];
					if (s1 == null) {
						s1 = "        ";
					}
					if (s2 == null) {
						s2 = "        ";
					}
					s1 += s2;
					if (s1.trim().length() > 0) {
						this.setDefaultFKLabel(i, fromNL(s1));
					}
				}
			}
			int[] iArr = pRec.getColorPairSelections();
			if (iArr != null) {
				for (int i = 0; i < 8; ++i) {
					setDefaultFKColorPair(i, iArr[i]);
				}
			}
		}
		return true;
	}

	private boolean addSaveFieldInteraction(final SaveFieldDescription sf, final byte[] saveFieldBuffer) {
		try {
			String s = "";
			// Bit 0 of the edit flags suppresses loading the stored initial value, leaving an
			// empty string. A decode failure also leaves it empty.
			if ((sf.getEditFlags() & 0x01) == 0) {
				try {
					s = fromNL(VFormReader.getStringFromByteArray(saveFieldBuffer, sf.getBufferPosition(), sf.getLength()));
				} catch (Exception e) {
					/* no code*/
				}
			}
			// Same type-code mapping as getDatatype; the two must be kept in step.
			int datatype = 0;
			switch (sf.getDataType()) {
				case 0:
					datatype = 65536;
					break;
				case 1:
					datatype = 65538;
					break;
				case 2:
					datatype = 65539;
					break;
				case 3:
					datatype = 65540;
					break;
				case 4:
					datatype = 65537;
					break;
				case 5:
					datatype = 0;
					break;
				case 6:
					datatype = sf.getNumberOfDecimalPlaces();
					break;
				case 7:
					datatype = -sf.getNumberOfDecimalPlaces();
					break;
				default:
					break;
			}
			addSaveField(sf.getName(), sf.getLength(), s, datatype);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private boolean closeFormsFile() {
		if (this.reader != null) {
			try {
				this.reader.close();
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	private boolean openFormsFile(String filename) {
		try {
			this.reader = new VFormReader(filename);
			if (initFormsFileGlobals(this.reader)) {
				return true;
			} else {
				if (isTrace()) {
					trace("Unable to initialize forms file globals");
				}
			}
			return false;
		} catch (Exception e) {
			if (isTrace()) {
				LOGGER.log(Level.WARNING, e.getMessage(), e);
			}
			if (this.reader != null) {
				try {
					this.reader.close();
				} catch (Exception e2) {
					/* No code */
				}
			}
			return false;
		}
	}

	private String getTermName() {
		if (this.termName != null) {
			return this.termName;
		}
		try {
			this.termName = Utilities.getParameter("VIEWJ_TERM");
			return this.termName;
		} catch (Exception e) {
			return null;
		}
	}

	private void setTermName(final String name) {
		this.termName = name;
	}

	private VFormPanel loadForm(final String filename, final String formname, final int formnumber) {
		if (isTrace()) {
			trace("Called loadForm(" + filename + ", " + formname + ", " + formnumber + ")");
		}
		VFormPanel form = null;
		try {
			// A lookup needs an open reader and either a name or a non-negative number.
			// getForm(String) passes -1 so that the name is used.
			if (this.reader != null && (formname != null || formnumber >= 0)) {
				String termname = getTermName();
				if (isTrace()) {
					trace("termName=" + termname);
				}
				if (termname != null) {
					termname = termname.trim();
				}
				LVFormRecord lRec = this.reader.loadLRecord(termname);
				if (lRec == null) {
					return null;
				}
				// With no terminal name configured, the first L record's terminal name becomes the
				// remembered one and is reused by later loads.
				if (termname == null) {
					// Default the terminal name and use it...
					String s = lRec.getTerminalName();
					if (s != null) {
						termname = s.trim();
						setTermName(termname);
					} else {
						termname = "";
					}
					if (isTrace()) {
						trace("termName is now=" + termname);
					}
				}
				// Scans L records sequentially from the reader's current position, skipping
				// records for other terminals. It returns null when a non-L record or the end of
				// records is reached, so the forms for one terminal must be contiguous.
				while (true) {
					if (formname != null) {
						String s = lRec.getFormName();
						if (formname.equalsIgnoreCase(s)) {
							// We found a match -- load it!
							return loadForm(this.reader, lRec, s);
						}
					} else {
						// loading by form number ...
						if (formnumber == lRec.getFormNumber()) {
							// We did it -- load it up
							String s = lRec.getFormName();
							return loadForm(this.reader, lRec, s);
						}
					}
					// Skip to the next form record of the same terminal
					String trec;
					do {
						VFormRecord vRec = null;
						try {
							vRec = this.reader.getNextVFormRecordBlock();
						} catch (Exception e) { /* no code -- returning null is expected */ }
						if (!(vRec instanceof LVFormRecord)) {
							return null;
						}
						lRec = (LVFormRecord) vRec;
						trec = lRec.getTerminalName();
						if (trec == null) {
							trec = "";
						} else {
							trec = trec.trim();
						}
					} while (!termname.equalsIgnoreCase(trec));
				}
			}
		} catch (Exception e) {
			// Any failure during the scan yields null, which callers report as form-not-found.
			form = null;
		}
		return form;
	}

	/**
	 * Sets the location of the given window in the center of the screen.
	 */
	private static void centerWindow(final Window win) {
		Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension panel = win.getSize();
		if (panel.height > screenDim.height) {
			panel.height = screenDim.height;
		}
		if (panel.width > screenDim.width) {
			panel.width = screenDim.width;
		}
		// The size is clamped to the screen first, so an oversized window is placed at 0,0 and
		// never off screen.
		win.setLocation((screenDim.width - panel.width) / 2, (screenDim.height - panel.height) / 2);
	}
	
	public void setScreenHandler(ScreenHandler screenHandler) {
		this.screenHandler = screenHandler;
	}
	
	private ScreenHandler getScreenHandler() {
		if (this.screenHandler == null) {
			Container panel;
			try {
				Color fgColor = ScreenProperty.getColorObject(0);
				Color bgColor = ScreenProperty.getColorObject(15);
				// Falls back to a 26x80 GUI window colored with palette entries 0 and 15. Any
				// failure here returns null, and the callers then fail on the null.
				screenHandler = new GUIHandler(getActualFormsFilename(), fgColor, bgColor, 26, 80);
				screenHandler.setDefaultColors(fgColor, bgColor);
				panel = screenHandler.getPanelForWindow();
			} catch (Throwable t) {
				return null;
			}
			try {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception ignored) { /* keep the default L-and-F */ }

			/* construct the GUI: */
			final JFrame win = new JFrame();
			win.setTitle(getActualFormsFilename());
			win.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			final Container contentPane = win.getContentPane();
			contentPane.setLayout(new BorderLayout());
			contentPane.add(panel, BorderLayout.CENTER);
			win.pack();
			centerWindow(win);
			win.setResizable(false);
			win.setVisible(true);
		}
		return screenHandler;
	}

	protected Form getDisplayForm() {
		if (this.displayForm != null) {
			return displayForm;
		}
		ScreenHandler sh = getScreenHandler();
		// Anything other than "GFX" (case-insensitive), or a failed graphics setup, gives the text
		// display form. The choice is cached for the controller's lifetime.
		String s = Utilities.getParameter("VIEWJ_MODE");
		if (s == null) { s = "TEXT"; } else { s = s.toUpperCase(); }
		if (s.equals("GFX")) {
			try {
				JComponent comp = (JComponent) sh.getPanelForWindow();
				this.displayForm = new GraphicsForm(comp, sh.getFont(), sh.getLines(), sh.getColumns());
				this.viewjMode = MODE_GFX;
			} catch (Exception ignored) { }
		}
		if (this.displayForm == null) {
			this.displayForm = new TextForm(sh, sh.getDefaultFG(), sh.getDefaultBG());
			this.viewjMode = MODE_TEXT;
		}
		return this.displayForm;
	}

	private VFormPanel loadForm(
			final VFormReader reader,
			final LVFormRecord lRec,
			final String forml_name) {
		if (lRec == null) {
			return null;
		}
		final Form df = getDisplayForm();
		final VFormPanel p = new VFormPanel(df) {
			public String getFormName() {
				return forml_name;
			}
			public int getFormNumber() {
				return lRec.getFormNumber();
			}
			public int getNumberOfFields() {
				return lRec.getNumberOfFields();
			}
			public int getMaxFieldNumber() {
				return lRec.getHighestFieldNumber();
			}
			public int getNumberOfLines() {
				return lRec.getNumberOfLines();
			}
			public int getInitCodeOffset() {
				return lRec.getIndexIntoINITPhaseCodeRecord();
			}
			public int getFieldCodeOffset() {
				return lRec.getIndexIntoFIELDPhaseCodeRecord();
			}
			public int getFinishCodeOffset() {
				return lRec.getIndexIntoFINISHPhaseCodeRecord();
			}
			public byte[] getProcessingSpecCodeBytes() {
				return lRec.getCode();
			}		
		};

		p.setStatusWindowLine(getStatusWindowLine());
		p.setNextFormName(lRec.getNextFormName());
		p.setRepeatCode(lRec.getCurrentFormOptionNumber());
		p.setFreezeCode(lRec.getNextFormOptionNumber());
		p.setBufferLength(lRec.getDataBufferLength());

		FieldDescription[] fd = lRec.getFieldDescriptions();

		MVFormRecord mRec = reader.loadMRecord(forml_name);
		String[] fieldNames = (mRec != null ? mRec.getFieldNames() : null);

		// Extract initial field values for all contained fields...
		final byte[] initializationValues = lRec.getInitialValuesBuffer();

		// Extract the screen order of each field
		final int[] screenOrdinals = lRec.getFieldScreenOrders();

		if (fd != null) {
			for (int i = 0; i < fd.length; ++i) {
				if (fieldNames != null && fieldNames.length > i) {
					fd[i].setName(fieldNames[i]);
				}
				int p0 = fd[i].getInitBufferPos();
				int p1 = fd[i].getInitBufferLength();
				String iv ;
				if (p1 > 0) {
					iv = VFormReader.getStringFromByteArray(initializationValues, p0, p1);
					fd[i].setInitialValue(iv);
				} else {
					fd[i].setInitialValue("");
				}
				// Field numbers are one-based; out-of-range numbers keep the description's
				// existing screen order.
				p0 = fd[i].getFieldNumber() - 1;
				if (p0 >= 0 && p0 < screenOrdinals.length) {
					// Record the actual screen position for this field.
					fd[i].setScreenOrder(screenOrdinals[p0]);
				}
			}
		}

		// Put the static labels onto the panel map...
		if (!addLabelsAndFieldsToForm(p, lRec.getScreen(), fd)) {
			return null;
		}

		// Preprocess function keys here!
		final PVFormRecord pRec = reader.loadPRecord(forml_name);
		if (pRec != null) {
			String[][] tmp = pRec.getFunctionKeyLabels();
			if (tmp != null) {
				for (int i = 0; i < 8; ++i) {
					String s1 = tmp[0][i];
					String s2 = tmp[1][i];
					if (s1 == null) {
						s1 = "        ";
					}
					if (s2 == null) {
						s2 = "        ";
					}
					// Unlike the file-wide defaults, per-form labels are set even when blank.
					p.setDefaultFKLabel(i, fromNL(s1 + s2));
				}
			}
			int[] iArr = pRec.getColorPairSelections();
			if (iArr != null) {
				for (int i = 0; i < 8; ++i) {
					p.setDefaultFKColorPair(i, iArr[i]);
				}
			}
		}

		OVFormRecord[] oRecs = reader.loadORecords(forml_name);
		if (oRecs != null) {
			for (int i = 0; i < oRecs.length; ++i) {
				p.addStatusMessage(oRecs[i].getMessageNumber(), oRecs[i].getMessage());
			}
		}
		return p;
	}

	private VFormPanelText[][] getFormPanelElements(
			final byte[] screenBytes,
			final FieldDescription[] fd,
			final boolean addLabels) {

		final VPlusScreen vs = new VPlusScreen();
		// Screen parsing uses the display's size, so a display form is created here if none exists
		// yet.
		final int lines = getDisplayForm().getDisplaySize().height;
		final int cols = getDisplayForm().getDisplaySize().width;
		vs.parse(VFormReader.getStringFromByteArray(screenBytes), cols, lines, this.viewjMode == MODE_GFX);
		char[][] cBuf = vs.getScreenData();
		char[][] eBuf = vs.getScreenEnhancements();

		final Vector<VFormPanelText> vlabels = new Vector<VFormPanelText>();
		final Vector<VFormPanelField> vfields = new Vector<VFormPanelField>();

		// Now scan the screen and simultaneously build/adjust labels/fields...
		char c, lastEnh, enh = 0;
		String s = "";
		int x = 0, y = 0;
		int i, j, k;
		final int LABEL = 1, FIELD = 2, UNKNOWN = 0;
		int lastType = UNKNOWN;
		// one-based number of the next field description to look for
		int fcount = 1;
		// running position of the current cell on the screen
		int spos = 0;

		final int PREVIOUS_FIELD = 2, THIS_FIELD = 1;
		int fpos = 0;
		int flen = 0, lastFlen = 0;
		int fcol = 0;

		for (j = 0; j < lines; ++j) {
			for (i = 0; i < cols; ++i) {
				lastEnh = enh;
				c = ' ';
				try {
					c = cBuf[j][i];
				} catch (Exception e) { /* leaves char alone... */ }
				enh = '\0';
				try {
					enh = eBuf[j][i];
				} catch (Exception e) { /* leaves char alone... */ }
				if (enh == '\0') {
					// Continue with existing formatting...
					enh = lastEnh;
				}
				if (enh == '@') {
					enh = '\0';
				}

				// Any non-blank character is treated as label text, even inside a field's span, so
				// initial screen content over a field ends that field early.
				if (c != ' ') {
					k = LABEL;
				}
				else if (lastType == FIELD && fpos <= spos && spos < fpos + flen) {
					k = FIELD;
					// Continue previous field processing...
				}
				else {

					// scan to detect end of string-of-blanks condition...
					k = UNKNOWN;
					if (fd != null && (fcount - 1) < fd.length) {
						int z = (fcount - 1);
						FieldDescription d = fd[z];
						if (d != null && z < fd.length) {
							fcol = d.getColumnOffset();
							// Linear screen position of the field start; spos counts the same way
							// because it is incremented once per cell across all rows.
							fpos = d.getRowOffset() * cols + fcol;
							if (spos == fpos) {
								lastFlen = flen;
								flen = d.getLength();
								// fcount now points one past the field just started, which is why
								// the flush below subtracts 1 or 2 to find the description.
								++fcount;
								k = FIELD;
							}
						}
					}
				}

				boolean forceBreak = false;
				// Within one label run, characters are appended directly so blanks between words
				// stay in the same label; only a change of enhancement, a new row or the start of
				// a field splits it.
				if (i != 0 && addLabels && lastType == LABEL && k != FIELD) {
					if (enh != lastEnh) {
						forceBreak = true;
					}
					else {
						s += c;
						++spos;
						continue;
					}
				}
				// A flush happens on a type change, at the start of each row, when a new field
				// begins right after another, or on an enhancement change inside a label.
				if (lastType != k || i == 0 || (k == FIELD && spos == fpos) || forceBreak) {
					if (lastType != UNKNOWN) {
						// End of field -- flush data...
						if (lastType == LABEL) {
							Point lLoc = new Point(x, y);
							int statBar = getStatusWindowLine();
							// Rows at or below the status window line move down one row, because
							// the status bar takes that line on the display.
							if (statBar >= 0 && y >= statBar) {
								++lLoc.y;	// push as the status bar takes up one line
							}
							final VFormPanelText l = new VFormPanelText(fromNL(s), lLoc);
							l.setEnhancementString(getEnhancementString(lastEnh));
							if (isTrace()) {
								trace("Added label '" + s + "' at " + lLoc);
							}
							vlabels.addElement(l);
						} else if (lastType == FIELD) {
							// When a field is followed directly by another field, fcount has
							// already advanced past the new one, so the finished field is two back
							// and its length is the saved lastFlen. Otherwise it is one back and
							// flen is still its length.
							int z = PREVIOUS_FIELD;
							if (isTrace()) {
								trace("lastFlen=" + lastFlen + ", flen=" + flen);
							}
							if (k != lastType) {
								lastFlen = flen;
								z = THIS_FIELD;
							}
							// Clamped so the index stays at least 1 even before any description
							// has been consumed.
							if ((z = fcount - z) < 1) {
								z = 1;
							}
							FieldDescription d = fd[z - 1];
							final int fieldIndex = z;
							final int fieldNumber = d.getFieldNumber();
							final String fname = d.getName();
							final int dataBufferPos = d.getDataBufferPos();
							// Data buffer length is taken from the on-screen span, not from the
							// description.
							final int dataBufferLen = lastFlen;
							VFormPanelField f = new VFormPanelField() {
								public String getName() {
									return fname;
								}
								public int getScreenOrder() {
									return fieldIndex;
								}
								public int getFieldOrder() {
									return fieldNumber;
								}
								public int getDataBufferPosition() {
									return dataBufferPos;
								}
								public int getDataBufferLength() {
									return dataBufferLen;
								}
							};
							Point pLoc = new Point(x, y);
							int statBar = getStatusWindowLine();
							if (statBar >= 0 && y >= statBar) {
								++pLoc.y;	// push as the status bar takes up one line
							}
							f.setLocation(pLoc);
							f.setDisplayLength(lastFlen);
							f.setEnhancementString(getEnhancementString(lastEnh));
							String iv = fd[z - 1].getInitialValue();
							iv = fromNL(iv);
							f.setValue(iv);
							f.setDefaultValue(iv);
							f.setDatatype(getDatatype(fd[z - 1]));
							// Field behavior...
							int ft = fd[z - 1].getFieldType();
							// Field type codes: 1 is display-only, 2 required, 0 optional, 3
							// processed; any other value leaves the defaults.
							if (ft == 1) {
								f.setEditable(false);
							}
							else if (ft == 2) {
								f.setRequired(true);
							}
							else if (ft == 0) {
								f.setOptional(true);
							}
							else if (ft == 3) {
								f.setProcessed(true);
							}
							if (isTrace()) {
								trace("Added field: " + f);
							}
							vfields.addElement(f);
						}
					}

					// Record start of field data...
					if (k != UNKNOWN) {
						x = i;
						y = j;
					}

					lastType = k;
					s = "";
				}
				// Now add the next character to the active buffer...
				s += c;
				++spos;
			}
		}

		VFormPanelText[] labels = new VFormPanelText[vlabels.size()];
		vlabels.copyInto(labels);

		VFormPanelField[] fields = new VFormPanelField[vfields.size()];
		vfields.copyInto(fields);

		// Fields are collected in screen order but returned ordered by field number.
		fields = sortByFieldOrder(fields);
		return new VFormPanelText[][] { labels, fields, };
	}

	/**
	 * Simple in-place sort by field order. Not efficient for large lists.
	 */
	private static VFormPanelField[] sortByFieldOrder(VFormPanelField[] fields) {
		if (fields == null) { return null; }
		int c = fields.length;
		if (c <= 1) { return fields; }
		for (int i = 1; i < c ;++i) {
			VFormPanelField key = fields[i];
			int k = key.getFieldOrder();
			for (int j = 0; j < i; ++j) {
				VFormPanelField fj = fields[j];
				int r = fj.getFieldOrder();
				if (k < r) {
					// swap...
					fields[i] = fj;
					fields[j] = key;
					k = r;
					key = fj;
				}
			}
		}
		return fields;
	}

	private static boolean isHalfBright(final char c) {
		return (c == 'S') ? false : ((c & 'H') == 'H');
	}
	private static boolean isUnderline(final char c) {
		return (c == 'S') ? false : ((c & 'D') == 'D');
	}
	private static boolean isInverse(final char c) {
		return (c == 'S') ? false : ((c & 'B') == 'B');
	}
	private static boolean isBlinking(final char c) {
		return (c == 'S') ? false : ((c & 'A') == 'A');
	}

	/**
	 * Letters are always emitted in the order I, B, H, U; "NONE" is used when no flag is set.
	 */
	private static String getEnhancementString(final char c) {
		String enh = "";
		if (isInverse(c)) {
			enh += "I";
		}
		if (isBlinking(c)) {
			enh += "B";
		}
		if (isHalfBright(c)) {
			enh += "H";
		}
		if (isUnderline(c)) {
			enh += "U";
		}
		if (enh.length() == 0) {
			enh = "NONE";
		}
		return enh;
	}

	private static int getDatatype(final FieldDescription fd) {
		int datatype = 0;
		switch (fd.getDataType()) {
			case 0:
				datatype = 65536;
				break;
			case 1:
				datatype = 65538;
				break;
			case 2:
				datatype = 65539;
				break;
			case 3:
				datatype = 65540;
				break;
			case 4:
				datatype = 65537;
				break;
			case 5:
				datatype = 0;
				break;
			case 6:
				datatype = fd.getNumberOfDecimalPlaces();
				break;
			case 7:
				datatype = -fd.getNumberOfDecimalPlaces();
				break;
		}
		return datatype;
	}

	private boolean addLabelsAndFieldsToForm(
			final VFormPanel p,
			final byte[] screenBuf,
			final FieldDescription[] fd) {

		VFormPanelText[][] comps = getFormPanelElements(screenBuf, fd, true);
		if (comps == null) {
			return false;
		} else if (p != null && comps != null && fd != null) {
			try {
				p.setTextElements(comps[0]);
				p.setFieldElements((VFormPanelField[])comps[1]);
			} catch (Exception e) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

}
