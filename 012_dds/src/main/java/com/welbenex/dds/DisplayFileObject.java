package com.welbenex.dds;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Internal representation of keywords that may occur at the display file level
 * in DDS.
 * 
 */
public class DisplayFileObject implements DisplayObject {

	/**
	 * The three alternate-key fields and messageLineLocation use -1 to mean "not set", since no
	 * setter has stored a value yet.
	 */
	protected int altHelpKey = -1;
	protected int altPageDownKey = -1;
	protected int altPageUpKey = -1;
	protected boolean displayRightToLeft = false;
	protected DisplaySize displaySize = null;
	protected boolean useSystemSuppliedErrorSubfile = false;
	protected boolean useFullScreenHelpPanelGroupText = false;
	protected String helpSearchIndexObject = null;
	protected String infoSeekerFunctionBookshelf = null;
	protected boolean useSeparateIndicatorArea = false;
	protected int messageLineLocation = -1;
	protected boolean keepPrinterFileOpen = false;
	protected String passedRecordFormatName = null;
	protected boolean userDisplayManagement = false;
	protected String helpTitle = null;
	/**
	 * -1 until setNotifyOnValidCommandKey is called.
	 */
	protected int notifyOnValidCommandKey = -1;
	protected String notifyOnValidCommandKeyText = null;
	/**
	 * Held by reference: the setter stores the caller's array and the getter hands back that same
	 * array.
	 */
	protected String[] changeInputDefaults = null;
	/**
	 * Indexes 0 through 99 are valid. The setter silently ignores any other index and the getter
	 * returns null for it.
	 */
	protected String[] descriptiveText = new String[100];
	protected boolean validateNumeric = false;
	protected boolean wordWrap = false;

	/**
	 * Keyword name to every property added under it, in the order added. Stays null until the
	 * first addConditionedProperty call, so readers must treat null as "nothing registered". Keys
	 * are exact strings, so "CF3" and "cf3" are different entries.
	 */
	Hashtable<String, Vector<ConditionedProperty>> properties = null;

	/**
	 * Add a property that is potentially conditioned by indicators.
	 * 
	 * @param name The name of the property (e.g., HLPDOC or CA03).
	 * @param p The property object itself.
	 */
	public void addConditionedProperty(String name, ConditionedProperty p) {
		// v stays null when the table was just created, which sends the code into the branch that
		// makes a fresh list for this name.
		Vector<ConditionedProperty> v = null;

		if (properties == null) {
			properties = new Hashtable<String, Vector<ConditionedProperty>>();
		} else {
			v = properties.get(name);
		}

		// Adding the same name again appends to the existing list rather than replacing it, so one
		// keyword can carry several entries with different indicator conditions.
		if (v == null) {
			v = new Vector<ConditionedProperty>();
			properties.put(name, v);
		}

		// A null p is stored as given; getConditionedProperties skips null entries when matching.
		v.addElement(p);
	}

	/**
	 * Get all ConditionedProperty objects that match the given name and have
	 * conditions matching the indicators present.
	 * 
	 * @param name The name of the property (e.g., HLPDOC or CF03).
	 * @param indicators Arrays of indicators that are currently on.
	 * @param resolutionBias What to do with negative conditions.
	 * @return The array of properties that match the given indicators
	 *                for this property, or null if none match.
	 */
	public ConditionedProperty[] getConditionedProperties(String name, boolean[] indicators, String resolutionBias) {
		// Nothing has been added to this object yet, so no keyword can match.
		if (properties == null) {
			return null;
		}

		Vector<ConditionedProperty> v = properties.get(name);

		// Unknown name: no entry was ever added under it.
		if (v == null) {
			return null;
		}

		ConditionedProperty p;
		Vector<ConditionedProperty> results = new Vector<ConditionedProperty>();

		// Every stored entry is tested, so all entries whose conditions hold are returned
		// together, in the order they were added, not just the first match.
		for (int i = 0; i < v.size(); i++) {
			p = v.elementAt(i);

			if (p != null) {
				// Whether a negative condition counts as met is decided by meetsCondition using
				// resolutionBias; this method passes both arguments through unchanged.
				if (p.meetsCondition(indicators, resolutionBias)) {
					results.addElement(p);
				}
			}
		}

		// Callers get null, never an empty array, both when the name is unknown and when no
		// entry's conditions hold, so null must be checked before indexing the result.
		if (results.size() == 0) {
			return null;
		}

		// The returned array is newly built on each call; replacing its elements does not change
		// the stored list, though the elements are the same objects.
		ConditionedProperty[] ret = new ConditionedProperty[results.size()];
		results.copyInto(ret);
		return ret;
	}

	/**
	 * Set the key to show help.
	 * 
	 * @param key The key to show help.
	 */
	public void setAltHelp(int key) {
		altHelpKey = key;
	}

	/**
	 * Return the key to show help.
	 * 
	 * @return The key to show help.
	 */
	public int getAltHelp() {
		return altHelpKey;
	}

	/**
	 * Set the key to page down.
	 * 
	 * @param key The key to page down.
	 */
	public void setAltPageDown(int key) {
		altPageDownKey = key;
	}

	/**
	 * Return the key to page down.
	 * 
	 * @return The key to page down.
	 */
	public int getAltPageDown() {
		return altPageDownKey;
	}

	/**
	 * Set the key to page up.
	 * 
	 * @param key The key to page up.
	 */
	public void setAltPageUp(int key) {
		altPageUpKey = key;
	}

	/**
	 * Return the key to page up.
	 * 
	 * @return The key to page up.
	 */
	public int getAltPageUp() {
		return altPageUpKey;
	}

	/**
	 * Set to display the screen with right-to-left orientation.
	 * 
	 * @param b Set to display the screen with right-to-left orientation.
	 */
	public void setDisplayRightToLeft(boolean b) {
		displayRightToLeft = b;
	}

	/**
	 * Return true if the screen is to be displayed with right-to-left
	 * orientation.
	 * 
	 * @return true if the screen is to be displayed with right-to-left
	 * 			orientation.
	 */
	public boolean getDisplayRightToLeft() {
		return displayRightToLeft;
	}

	/**
	 * Set the size attributes for the display file.
	 * 
	 * @param ds The display size attributes for the display file.
	 */
	public void setDisplaySizeAttributes(DisplaySize ds) {
		displaySize = ds;
	}

	/**
	 * Return the size attributes for the display file.
	 * 
	 * @return The size attributes for the display file.
	 */
	public DisplaySize getDisplaySizeAttributes() {
		return displaySize;
	}

	/**
	 * Set to use the system-supplied error subfile instead of the one on
	 * the display file.
	 * 
	 * @param b Set to use the system-supplied error subfile instead of
	 * 		the one on the display file.
	 */
	public void setUseSystemSuppliedErrorSubfile(boolean b) {
		useSystemSuppliedErrorSubfile = b;
	}

	/**
	 * Return true if the system-supplied error subfile is to be used instead
	 * of the one on the display file.
	 * 
	 * @return true if the system-supplied error subfile is to be used.
	 */
	public boolean getUseSystemSuppliedErrorSubfile() {
		return useSystemSuppliedErrorSubfile;
	}

	/**
	 * Set to use the full screen help panel group text.
	 * 
	 * @param b Set to use the full screen help panel group text.
	 */
	public void setUseFullScreenHelpPanelGroupText(boolean b) {
		useFullScreenHelpPanelGroupText = b;
	}

	/**
	 * Return true if the full screen help panel group text is to be used.
	 * 
	 * @return true if the full screen help panel group text is to be used.
	 */
	public boolean getUseFullScreenHelpPanelGroupText() {
		return useFullScreenHelpPanelGroupText;
	}

	/**
	 * Set the help search index object.
	 * 
	 * @param s The help search index object.
	 */
	public void setHelpSearchIndexObject(String s) {
		helpSearchIndexObject = s;
	}

	/**
	 * Return the help search index object.
	 * 
	 * @return The help search index object.
	 */
	public String getHelpSearchIndexObject() {
		return helpSearchIndexObject;
	}

	/**
	 * Set the InfoSeeker function bookshelf.
	 * 
	 * @param s The InfoSeeker function bookshelf.
	 */
	public void setInfoSeekerFunctionBookshelf(String s) {
		infoSeekerFunctionBookshelf = s;
	}

	/**
	 * Return the InfoSeeker function bookshelf.
	 * 
	 * @return The InfoSeeker function bookshelf.
	 */
	public String getInfoSeekerFunctionBookshelf() {
		return infoSeekerFunctionBookshelf;
	}

	/**
	 * Set to use the separate indicator area.
	 * 
	 * @param b Set to use the separate indicator area.
	 */
	public void setUseSeparateIndicatorArea(boolean b) {
		useSeparateIndicatorArea = b;
	}

	/**
	 * Return true if the separate indicator area is to be used.
	 * 
	 * @return true if the separate indicator area is to be used.
	 */
	public boolean getUseSeparateIndicatorArea() {
		return useSeparateIndicatorArea;
	}

	/**
	 * Specify the line number for the message line.
	 * 
	 * @param i The message line location.
	 */
	public void setMessageLineLocation(int i) {
		messageLineLocation = i;
	}

	/**
	 * Return the line number for the message line.
	 * 
	 * @return The message line location.
	 */
	public int getMessageLineLocation() {
		return messageLineLocation;
	}

	/**
	 * Set to keep printer file open.
	 * 
	 * @param b Set to keep the printer file open.
	 */
	public void setKeepPrinterFileOpen(boolean b) {
		keepPrinterFileOpen = b;
	}

	/**
	 * Return true if the printer file is to be kept open.
	 * 
	 * @return true if the printer file is to be kept open.
	 */
	public boolean getKeepPrinterFileOpen() {
		return keepPrinterFileOpen;
	}

	/**
	 * Set the name of the passed record format.
	 * 
	 * @param s The name of the passed record format.
	 */
	public void setPassedRecordFormat(String s) {
		passedRecordFormatName = s;
	}

	/**
	 * Return the name of the passed record format.
	 * 
	 * @return The name of the passed record format.
	 */
	public String getPassedRecordFormat() {
		return passedRecordFormatName;
	}

	/**
	 * Set whether user display management is being done.
	 * 
	 * @param b Set if user display management is being done.
	 */
	public void setUserDisplayManagement(boolean b) {
		userDisplayManagement = b;
	}

	/**
	 * Return true if user display management is being done.
	 * 
	 * @return true if user display management is being done.
	 */
	public boolean getUserDisplayManagement() {
		return userDisplayManagement;
	}

	/**
	 * Specify the document to use when help is invoked.
	 * 
	 * @param indicators The condition indicators that must be on for this to
	 *                match.
	 * @param library The name of the library containing the help document
	 *                member.
	 * @param documentName The name of the help document file containing the
	 *                member.
	 * @param memberName The name of the help document member to be shown
	 *                inside the document.
	 */
	public void setHelpDocument(int[] indicators, String library, String documentName, String memberName) {
		addConditionedProperty("HLPDOC", new ConditionedProperty(indicators, library, documentName, memberName));
	}

	/**
	 * Return the document to use when help is invoked.
	 * 
	 * @param indicators Array of indicator on/off values.
	 * @param resolutionBias What to do with negative conditions.
	 * @return An array of ConditionedProperty objects listing the ways to
	 * 			show help for the given indicators.
	 */
	public ConditionedProperty[] getHelpDocument(boolean[] indicators, String resolutionBias) {
		return getConditionedProperties("HLPDOC", indicators, resolutionBias);
	}

	/**
	 * Specify the record that will be used when help is invoked.
	 * 
	 * @param indicators The condition indicators that must be on for this to
	 *                match.
	 * @param recordFormat The record format name to show.
	 * @param textMemberName The text member name in the record.
	 */
	public void setHelpRecord(int[] indicators, String recordFormat, String textMemberName) {
		addConditionedProperty("HLPRCD", new ConditionedProperty(indicators, recordFormat, textMemberName));
	}

	/**
	 * Return the record to use when help is invoked.
	 * 
	 * @param indicators Array of boolean values of conditioning indicators.
	 * @param resolutionBias What to do with negative conditions.
	 * @return Array of ConditionedProperty objects of the help record
	 * 			conditioned to show on.
	 */
	public ConditionedProperty[] getHelpRecord(boolean[] indicators, String resolutionBias) {
		return getConditionedProperties("HLPRCD", indicators, resolutionBias);
	}

	/**
	 * Set the command attention key to trigger on.
	 * 
	 * @param indicators The condition indicators that must be on for this to
	 *                match.
	 * @param key The attention key number.
	 * @param lr The response indicator value.
	 * @param indp The indicator text.
	 */
	public void setNotifyOnCommandAttentionKey(int[] indicators, int key, int lr, String indp) {
		// The key number is folded into the property name, so key 3 is stored as "CA3". The getter
		// must build the same string to find it, and each key number has its own list.
		addConditionedProperty("CA" + key, new ConditionedProperty(indicators, Integer.valueOf(lr), indp));
	}

	/**
	 * Return the properties for the given command attention key number.
	 * 
	 * @param indicators Array of boolean values of conditioning indicators.
	 * @param key The attention key number.
	 * @param resolutionBias What to do with negative conditions.
	 * @return Array of ConditionedProperty objects conditioned on.
	 */
	public ConditionedProperty[] getNotifyOnCommandAttentionKey(boolean[] indicators, int key, String resolutionBias) {
		return getConditionedProperties("CA" + key, indicators, resolutionBias);
	}

	/**
	 * Set the command function key to trigger on.
	 * 
	 * @param indicators The condition indicators that must be on for this to
	 *                match.
	 * @param key The function key number.
	 * @param lr The response indicator value.
	 * @param indp The indicator text.
	 */
	public void setNotifyOnCommandFunctionKey(int[] indicators, int key, int lr, String indp) {
		// Stored under "CF" plus the key number, for example "CF12" for key 12. These never
		// collide with "CA" entries for the same number.
		addConditionedProperty("CF" + key, new ConditionedProperty(indicators, Integer.valueOf(lr), indp));
	}

	/**
	 * Return the properties for the given command function key number.
	 * 
	 * @param indicators Array of boolean values of conditioning indicators.
	 * @param key The function key number.
	 * @param resolutionBias What to do with negative conditions.
	 * @return Array of ConditionedProperty objects conditioned on.
	 */
	public ConditionedProperty[] getNotifyOnCommandFunctionKey(boolean[] indicators, int key, String resolutionBias) {
		return getConditionedProperties("CF" + key, indicators, resolutionBias);
	}

	/**
	 * Set the clear key to trigger on.
	 * 
	 * @param indicators The condition indicators that must be on for this to
	 *                match.
	 * @param lr The response indicator value.
	 * @param indp The indicator text.
	 */
	public void setNotifyOnClearKey(int[] indicators, int lr, String indp) {
		addConditionedProperty("CLEAR", new ConditionedProperty(indicators, Integer.valueOf(lr), indp));
	}

	/**
	 * Return the clear key properties that apply with the given indicator
	 * conditions.
	 * 
	 * @param indicators Array of boolean values of conditioning indicators.
	 * @param resolutionBias What to do with negative conditions.
	 * @return Array of ConditionedProperty objects conditioned on.
	 */
	public ConditionedProperty[] getNotifyOnClearKey(boolean[] indicators, String resolutionBias) {
		return getConditionedProperties("CLEAR", indicators, resolutionBias);
	}

	/**
	 * Set the cursor movement to input fields only.
	 * 
	 * @param indicators The condition indicators that must be on for this to
	 *                match.
	 * @param b Set to constrain cursor movement to input fields only.
	 */
	public void setCursorMovementToInputFieldsOnly(int[] indicators, boolean b) {
		addConditionedProperty("CSRINPONLY", new ConditionedProperty(indicators, Boolean.valueOf(b)));
	}

	/**
	 * Return the properties restricting cursor movement to input fields.
	 * 
	 * @param indicators The indicator conditions.
	 * @param resolutionBias What to do with negative conditions.
	 * @return Array of ConditionedProperty objects conditioned on.
	 */
	public ConditionedProperty[] getCursorMovementToInputFieldsOnly(boolean[] indicators, String resolutionBias) {
		return getConditionedProperties("CSRINPONLY", indicators, resolutionBias);
	}

	/**
	 * Set the help key to trigger on.
	 * 
	 * @param indicators The condition indicators that must be on for this to
	 *                match.
	 * @param lr The response indicator value.
	 * @param indp The indicator text.
	 */
	public void setNotifyOnHelpKey(int[] indicators, int lr, String indp) {
		addConditionedProperty("HELP", new ConditionedProperty(indicators, Integer.valueOf(lr), indp));
	}

	/**
	 * Return the help key properties.
	 * 
	 * @param indicators The indicator conditions.
	 * @param resolutionBias What to do with negative conditions.
	 * @return Array of ConditionedProperty objects conditioned on.
	 */
	public ConditionedProperty[] getNotifyOnHelpKey(boolean[] indicators, String resolutionBias) {
		return getConditionedProperties("HELP", indicators, resolutionBias);
	}

	/**
	 * Set the help return key.
	 * 
	 * @param indicators The condition indicators that must be on for this to
	 *                match.
	 * @param lr The response indicator value.
	 * @param indp The indicator text.
	 */
	public void setHelpReturn(int[] indicators, int lr, String indp) {
		addConditionedProperty("HLPRTN", new ConditionedProperty(indicators, Integer.valueOf(lr), indp));
	}

	/**
	 * Return the help return key properties.
	 * 
	 * @param indicators The indicator conditions.
	 * @param resolutionBias What to do with negative conditions.
	 * @return Array of ConditionedProperty objects conditioned on.
	 */
	public ConditionedProperty[] getHelpReturn(boolean[] indicators, String resolutionBias) {
		return getConditionedProperties("HLPRTN", indicators, resolutionBias);
	}

	/**
	 * Set the help title text.
	 * 
	 * @param s The help title text.
	 */
	public void setHelpTitle(String s) {
		helpTitle = s;
	}

	/**
	 * Return the help title text.
	 * 
	 * @return The help title text.
	 */
	public String getHelpTitle() {
		return helpTitle;
	}

	/**
	 * Set the home key to trigger on.
	 * 
	 * @param indicators The condition indicators that must be on for this to
	 *                match.
	 * @param lr The response indicator value.
	 * @param indp The indicator text.
	 */
	public void setNotifyOnHomeKey(int[] indicators, int lr, String indp) {
		addConditionedProperty("HOME", new ConditionedProperty(indicators, Integer.valueOf(lr), indp));
	}

	/**
	 * Return the home key properties.
	 * 
	 * @param indicators The indicator conditions.
	 * @param resolutionBias What to do with negative conditions.
	 * @return Array of ConditionedProperty objects conditioned on.
	 */
	public ConditionedProperty[] getNotifyOnHomeKey(boolean[] indicators, String resolutionBias) {
		return getConditionedProperties("HOME", indicators, resolutionBias);
	}

	/**
	 * Set the invite function.
	 * 
	 * @param indicators The condition indicators that must be on for this to
	 *                match.
	 * @param lr Set the invite function.
	 */
	public void setInvite(int[] indicators, boolean lr) {
		addConditionedProperty("INVITE", new ConditionedProperty(indicators, Boolean.valueOf(lr)));
	}

	/**
	 * Return the invite properties.
	 * 
	 * @param indicators The indicator conditions.
	 * @param resolutionBias What to do with negative conditions.
	 * @return Array of ConditionedProperty objects conditioned on.
	 */
	public ConditionedProperty[] getInvite(boolean[] indicators, String resolutionBias) {
		return getConditionedProperties("INVITE", indicators, resolutionBias);
	}

	/**
	 * Set the key to switch to the menu bar.
	 * 
	 * @param indicators The condition indicators that must be on for this to
	 *                match.
	 * @param indp The key value.
	 */
	public void setSwitchToMenuBarKey(int[] indicators, int indp) {
		addConditionedProperty("MNUBARSW", new ConditionedProperty(indicators, Integer.valueOf(indp)));
	}

	/**
	 * Return the switch-to-menu-bar key properties.
	 * 
	 * @param indicators The indicator conditions.
	 * @param resolutionBias What to do with negative conditions.
	 * @return Array of ConditionedProperty objects conditioned on.
	 */
	public ConditionedProperty[] getSwitchToMenuBarKey(boolean[] indicators, String resolutionBias) {
		return getConditionedProperties("MNUBARSW", indicators, resolutionBias);
	}

	/**
	 * Set the menu cancel key.
	 * 
	 * @param indicators The condition indicators that must be on for this to
	 *                match.
	 * @param indicatorNumber The indicator number.
	 * @param cancelLevel The menu level to cancel to.
	 */
	public void setMenuCancelKey(int[] indicators, int indicatorNumber, int cancelLevel) {
		addConditionedProperty("MNUCNL",
				new ConditionedProperty(indicators, Integer.valueOf(indicatorNumber), Integer.valueOf(cancelLevel)));
	}

	/**
	 * Return the menu cancel key properties.
	 * 
	 * @param indicators The indicator conditions.
	 * @param resolutionBias What to do with negative conditions.
	 * @return Array of ConditionedProperty objects conditioned on.
	 */
	public ConditionedProperty[] getMenuCancelKey(boolean[] indicators, String resolutionBias) {
		return getConditionedProperties("MNUCNL", indicators, resolutionBias);
	}

	/**
	 * Set to enable message alarm.
	 * 
	 * @param indicators The condition indicators that must be on for this to
	 *                match.
	 * @param b Set to enable the message alarm.
	 */
	public void setEnableMessageAlarm(int[] indicators, boolean b) {
		addConditionedProperty("MSGALARM", new ConditionedProperty(indicators, Boolean.valueOf(b)));
	}

	/**
	 * Return the message alarm properties.
	 * 
	 * @param indicators An array of indicators with their on/off values.
	 * @param resolutionBias What to do with negative conditions.
	 * @return An array of ConditionedProperty objects matching this object
	 * 			and name.
	 */
	public ConditionedProperty[] getEnableMessageAlarm(boolean[] indicators, String resolutionBias) {
		return getConditionedProperties("MSGALARM", indicators, resolutionBias);
	}

	/**
	 * Set the page down key to trigger on.
	 * 
	 * @param indicators The condition indicators that must be on for this to
	 *                match.
	 * @param lr The response indicator value.
	 * @param indp The indicator text.
	 */
	public void setNotifyOnPageDownKey(int[] indicators, int lr, String indp) {
		addConditionedProperty("PAGEDOWN", new ConditionedProperty(indicators, Integer.valueOf(lr), indp));
	}

	/**
	 * Return the page down key properties.
	 * 
	 * @param indicators The indicator conditions.
	 * @param resolutionBias What to do with negative conditions.
	 * @return Array of ConditionedProperty objects conditioned on.
	 */
	public ConditionedProperty[] getNotifyOnPageDownKey(boolean[] indicators, String resolutionBias) {
		return getConditionedProperties("PAGEDOWN", indicators, resolutionBias);
	}

	/**
	 * Set the page up key to trigger on.
	 * 
	 * @param indicators The condition indicators that must be on for this to
	 *                match.
	 * @param lr The response indicator value.
	 * @param indp The indicator text.
	 */
	public void setNotifyOnPageUpKey(int[] indicators, int lr, String indp) {
		addConditionedProperty("PAGEUP", new ConditionedProperty(indicators, Integer.valueOf(lr), indp));
	}

	/**
	 * Return the page up key properties.
	 * 
	 * @param indicators The indicator conditions.
	 * @param resolutionBias What to do with negative conditions.
	 * @return Array of ConditionedProperty objects conditioned on.
	 */
	public ConditionedProperty[] getNotifyOnPageUpKey(boolean[] indicators, String resolutionBias) {
		return getConditionedProperties("PAGEUP", indicators, resolutionBias);
	}

	/**
	 * Set the print key to trigger on and the file to print to.
	 * 
	 * @param indicators The condition indicators that must be on for this to
	 *                match.
	 * @param lr The response indicator value.
	 * @param filename The file name that will be used.
	 * @param format The record format that is used.
	 */
	public void setNotifyOnPrintKey(int[] indicators, int lr, String filename, String format) {
		addConditionedProperty("PRINT", new ConditionedProperty(indicators, Integer.valueOf(lr), filename, format));
	}

	/**
	 * Return the print key properties.
	 * 
	 * @param indicators The indicator conditions.
	 * @param resolutionBias What to do with negative conditions.
	 * @return Array of ConditionedProperty objects conditioned on.
	 */
	public ConditionedProperty[] getNotifyOnPrintKey(boolean[] indicators, String resolutionBias) {
		return getConditionedProperties("PRINT", indicators, resolutionBias);
	}

	/**
	 * Set the key to trigger on valid command and the text to show.
	 * 
	 * @param key The key to use for valid command.
	 * @param text The text to display showing the command keys.
	 */
	public void setNotifyOnValidCommandKey(int key, String text) {
		// Sets the key and then the text. Each of the two setters can also be used on its own, so
		// one can change without the other.
		setNotifyOnValidCommandKey(key);
		setNotifyOnValidCommandKeyText(text);
	}

	/**
	 * Set the key to trigger on valid command.
	 * 
	 * @param key The key to use for valid command.
	 */
	public void setNotifyOnValidCommandKey(int key) {
		notifyOnValidCommandKey = key;
	}

	/**
	 * Return the notify on valid command key number.
	 * 
	 * @return The key code for notify on valid command.
	 */
	public int getNotifyOnValidCommandKey() {
		return notifyOnValidCommandKey;
	}

	/**
	 * Specify the command keys descriptive text to list.
	 * 
	 * @param text The text to display showing the command keys.
	 */
	public void setNotifyOnValidCommandKeyText(String text) {
		notifyOnValidCommandKeyText = text;
	}

	/**
	 * Return the command keys descriptive text to list.
	 * 
	 * @return The notify on valid command key text.
	 */
	public String getNotifyOnValidCommandKeyText() {
		return notifyOnValidCommandKeyText;
	}

	/**
	 * Set the window border attributes.
	 * 
	 * @param indicators The condition indicators that must be on for this to
	 *                match.
	 * @param tokens The tokens after WDWBORDER (e.g., '*COLOR GRN').
	 */
	public void setWindowBorderAttributes(int[] indicators, String[] tokens) {
		addConditionedProperty("WDWBORDER", new ConditionedProperty(indicators, tokens));
	}

	/**
	 * Return the window border attributes.
	 * 
	 * @param indicators The indicator conditions.
	 * @param resolutionBias What to do with negative conditions.
	 * @return Array of ConditionedProperty objects conditioned on.
	 */
	public ConditionedProperty[] getWindowBorderAttributes(boolean[] indicators, String resolutionBias) {
		return getConditionedProperties("WDWBORDER", indicators, resolutionBias);
	}

	/**
	 * Set the value of the CHECK keyword.
	 * 
	 * @param indicators The condition indicators that must be on for this to
	 *                match.
	 * @param parms Array of parameters to the CHECK keyword.
	 */
	public void setCheckValidation(int[] indicators, String[] parms) {
		// The CHECK parameters are turned into one int by DisplayFieldObject and stored through
		// the int overload. Both overloads therefore share the "CHECK" list.
		int check = DisplayFieldObject.convertCheckParams(parms);
		setCheckValidation(indicators, check);
	}

	/**
	 * Set the value of the CHECK keyword (using the numeric value as an
	 * int)
	 * 
	 * @param indicators The condition indicators that must be on for this to
	 *                match.
	 * @param checkValue The numeric value of the check keyword.
	 */
	public void setCheckValidation(int[] indicators, int checkValue) {
		addConditionedProperty("CHECK", new ConditionedProperty(indicators, Integer.valueOf(checkValue)));
	}

	/**
	 * Return the value of the CHECK keyword.
	 * 
	 * @param indicators The indicator conditions.
	 * @param resolutionBias What to do with negative conditions.
	 * @return Array of ConditionedProperty objects conditioned on.
	 */
	public ConditionedProperty[] getCheckValidation(boolean[] indicators, String resolutionBias) {
		return getConditionedProperties("CHECK", indicators, resolutionBias);
	}

	/**
	 * Set the change input defaults.
	 * 
	 * @param lr The change input defaults.
	 */
	public void setChangeInputDefaults(String[] lr) {
		changeInputDefaults = lr;
	}

	/**
	 * Return the change input defaults.
	 * 
	 * @return The change input defaults.
	 */
	public String[] getChangeInputDefaults() {
		return changeInputDefaults;
	}

	/**
	 * Set the entry field attributes.
	 * 
	 * @param indicators The condition indicators that must be on for this to
	 *                match.
	 * @param lr The entry field attributes.
	 */
	public void setEntryFieldAttributes(int[] indicators, String[] lr) {
		addConditionedProperty("ENTFLDATR", new ConditionedProperty(indicators, lr));
	}

	/**
	 * Return the entry field attributes.
	 * 
	 * @param indicators The indicator conditions.
	 * @param resolutionBias What to do with negative conditions.
	 * @return Array of ConditionedProperty objects conditioned on.
	 */
	public ConditionedProperty[] getEntryFieldAttributes(boolean[] indicators, String resolutionBias) {
		return getConditionedProperties("ENTFLDATR", indicators, resolutionBias);
	}

	/**
	 * Set the descriptive text for the given indicator number. Out of range
	 * indicator numbers are ignored.
	 * 
	 * @param indicator The indicator number for the text.
	 * @param s The text itself.
	 */
	public void setDescriptiveTextForIndicator(int indicator, String s) {
		// The catch swallows the out-of-range error, so a bad indicator number leaves the array
		// unchanged and gives no signal to the caller.
		try {
			descriptiveText[indicator] = s;
		} catch (Exception e) {
		}
	}

	/**
	 * Return the descriptive text for the indicator.
	 * 
	 * @param indicator The indicator number to check.
	 * @return The text for the indicator, or null if out of range.
	 */
	public String getDescriptiveTextForIndicator(int indicator) {
		// An index outside 0 through 99 gives null, the same result as a valid indicator that
		// never had text set.
		try {
			return descriptiveText[indicator];
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Set whether numeric-only fields are validated.
	 * 
	 * @param lr Set to check numeric-only fields for invalid data.
	 */
	public void setValidateNumeric(boolean lr) {
		validateNumeric = lr;
	}

	/**
	 * Return true if numeric-only fields are validated.
	 * 
	 * @return true if numeric-only fields are validated.
	 */
	public boolean getValidateNumeric() {
		return validateNumeric;
	}

	/**
	 * Set the display to wrap words.
	 * 
	 * @param lr Set to wrap words.
	 */
	public void setWordWrap(boolean lr) {
		wordWrap = lr;
	}

	/**
	 * Return true if the display wraps words.
	 * 
	 * @return true if the display wraps words.
	 */
	public boolean getWordWrap() {
		return wordWrap;
	}
}
