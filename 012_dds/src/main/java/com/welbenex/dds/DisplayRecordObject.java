package com.welbenex.dds;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Wrapper class for a DDS record object.
 *
 */
public class DisplayRecordObject implements DisplayObject
{
	public static final boolean debugMode = false;

	private static final void debug (String s)
	{
		System.out.println ("DisplayRecordObject: " + s);
	}

	public static final int DEFAULT_TYPE = 0;
	public static final int MENUBAR_TYPE = 1;
	public static final int WINDOW_TYPE = 2;
	public static final int PULLDOWN_TYPE = 3;

	protected DisplayFileObject displayFileObject = null;
	protected DDSRecord ddsRecord = null;
	protected DisplayFieldObject[] displayFieldObjects = null;
	protected Vector<Integer> responseIndicators = null;
	protected Vector<Integer> optionIndicators = null;

	protected final static int MAX_PRIORITY = 500000;
	protected int priority = 0;
	protected int referenceCount = 0;
	protected String alternateRecordName = null;
	protected boolean allowRoll = false;
	protected boolean assumeRecordIsOnDisplay = false;
	protected int clearLines = -1;
	protected String clearLinesAttribute = null;
	protected boolean getRetain = false;

	protected boolean returnControlOnCommandKeyOnHelpRecord = false;
	protected String helpSequencingGroupName = null;
	protected int helpSequencingNumber = -1;
	protected boolean initializeRecord = false;
	protected boolean keepDisplayAfterClose = false;
	protected boolean logInput = false;
	protected boolean menuBarHasSeparator = false;
	protected boolean menuBar = false;
	protected String pullDownMenuForMenuBar = null;
	protected boolean retainCommandKeys = false;
	protected boolean retainFunctionKeys = false;
	protected String[] returnCursorLocation = null;
	protected boolean returnData = false;
	/**
	 * Indexed directly by indicator number, so only 0 to 99 are valid; other values throw from the
	 * accessors below.
	 */
	protected boolean[] setOffIndicator = new boolean[100]; // needs to be all falses at constructor time
	protected String[] setOffIndicatorText = new String[100];
	protected boolean subfileRecord = false;
	protected String subfileReturnCursorRelativeRecordNumber = null;
	protected String subfileControlRecord = null;
	protected int subfileUseEnterAsPageUp = -1;
	protected int subfileLine = -1;
	protected String[] subfileMultipleChoiceSelectionList = null;
	protected String subfileGetMode = null;
	protected int subfileMessageRecord = -1;
	protected int subfilePage = -1;
	protected boolean subfileRecordsNotActive = false;
	protected boolean subfileReturnSelectedChoices = false;
	protected int subfileSize = -1;
	protected String subfileSizeField = null;
	protected String[] subfileSingleChoiceSelectionList = null;
	protected int startingLineNumber = -1;
	protected String[] unlockAfterInput = null;
	protected boolean userDefinedRecord = false;
	protected String[] window = null;
	protected int change = -1;
	protected String changeText = null;
	protected String textDescription = null;

	protected boolean setHelpTitle = false;
	protected String helpTitle = null;
	protected boolean notifyOnValidCommandKeySet = false;
	protected int notifyOnValidCommandKey = -1;
	protected String notifyOnValidCommandKeyText = null;
	protected boolean changeInputDefaultsSet = false;
	protected String[] changeInputDefaults = null;
	/**
	 * Marks which indicators have text set here; unmarked ones defer to the display file.
	 */
	protected boolean[] descriptiveTextSet = new boolean[100]; // needs to be all falses at constructor time
	protected String[] descriptiveText = new String[100];
	protected boolean setValidateNumeric = false;
	protected boolean validateNumeric = false;
	protected boolean setWordWrap = false;
	protected boolean wordWrap = false;

	/**
	 * Property name to every value added under it, in the order added; created lazily on the first
	 * add.
	 */
	Hashtable<String, Vector<ConditionedProperty>> properties = null;

	/**
	 * Construct a new display record object with a parent display file object and underlying DDS record.
	 * @param displayFileObject the parent display file object.
	 * @param ddsRecord the underlying DDS record.
	 */
	public DisplayRecordObject (DisplayFileObject displayFileObject,
								DDSRecord ddsRecord)
	{
		// Kept to fall back on for values this record does not set itself.
		this.displayFileObject = displayFileObject;
		this.ddsRecord = ddsRecord;
	}
	
	/**
	 * Appends instead of replacing, so one property name can hold several values, each under its
	 * own conditioning.
	 */
	public void addConditionedProperty
	(
		String propertyName,
		ConditionedProperty property
	)
	{
		Vector v = null;
		
		// The map is created on first use, so a fresh map needs no lookup.
		if (properties == null)
			properties = new Hashtable<String, Vector<ConditionedProperty>>();
		else
			v = properties.get (propertyName);

		if (v == null)
		{
			v = new Vector();
			properties.put (propertyName, v);
		}
		v.addElement (property);
	}
	
	public ConditionedProperty[] getConditionedProperties
	(
		String propertyName,
		boolean[] indicators,
		String libraryName
	)
	{
		return getConditionedProperties (propertyName, indicators, libraryName, false);
	}

	/**
	 * Gathers the values of a property whose conditions hold, the record's own first, then the
	 * file's when inherit is true.
	 */
	public ConditionedProperty[] getConditionedProperties
	(
		String propertyName,
		boolean[] indicators,
		String libraryName,
		boolean inherit // inherit from file
	)
	{
		Vector v1 = null;
		Vector v2 = null;
		Vector v = null;
		ConditionedProperty p = null;
		ConditionedProperty pp[];

		if (properties != null)
			v1 = properties.get (propertyName);

		// The file is consulted only when inherit is true and it has a property map.
		if (inherit && (displayFileObject != null) && (displayFileObject.properties != null))
			v2 = (Vector) displayFileObject.properties.get (propertyName);

		// Null, not an empty array, when neither the record nor the file holds the property.
		if ((v1 == null) && (v2 == null))
			return (null);

		v = new Vector();

		if (v1 != null)
		{
			for (int i = 0; i < v1.size(); ++i)
			{
				p = (ConditionedProperty) v1.elementAt (i);

				if (p.meetsCondition (indicators, libraryName))
					v.addElement (p);
			}
		}

		if (inherit && (v2 != null))
		{
			for (int i = 0; i < v2.size(); ++i)
			{
				p = (ConditionedProperty) v2.elementAt (i);

				// A file value already taken from the record is not added twice.
				if (p.meetsCondition (indicators, libraryName) && !v.contains (p))
					v.addElement (p);
			}
		}

		// Also null when values exist but none meets its condition, so callers check for null
		// only.
		if (v.size() == 0)
			return (null);
		else
		{
			pp = new ConditionedProperty [v.size()];
			v.copyInto (pp);

			return (pp);
		}
	}

	/**
	 * @return the response indicators (1-99) collected from the fields of this record, or null if none were added.
	 */
	public Vector<Integer> getResponseIndicators ()
	{
		return (responseIndicators);
	}

	/**
	 * Add a response indicator (1-99) to the vector of response indicators. Duplicate indicators will not be added
	 * to the vector.
	 * @param responseIndicator the response indicator (1-99) to add to the vector.
	 */
	public void addResponseIndicator (int responseIndicator)
	{
		if (responseIndicators == null)
		{
			responseIndicators = new Vector<Integer>();
		}

		Integer i = responseIndicator;

		if (responseIndicators.contains (i))
			// Don't add it if it's already there
			return;
		responseIndicators.addElement (i);
	}

	/**
	 * Add response indicators to the vector of response indicators. Duplicate indicators will not be added
	 * to the vector.
	 * @param indicatorData Vector consisting of Integers.
	 */
	public void addResponseIndicators (Vector<Integer> indicatorData)
	{
		if (indicatorData == null)
			return;

		try
		{
			if (responseIndicators == null)
			{
				responseIndicators = new Vector<Integer>();
			}

			for (int i = 0; i < indicatorData.size(); ++i)
			{
				Integer indicatorInteger = indicatorData.elementAt (i);

				if (!responseIndicators.contains (indicatorInteger))
					responseIndicators.addElement (indicatorInteger);
			}
		}
		catch (Exception x)
		{
			// Bad cast

		}
	}

	// STRUCTURED PDL optionIndicators METHODS

	/**
	 * @return the indicators (1-99) which are used in the conditioning of a record or any of its DDS fields.
	 */
	public Vector<Integer> getOptionIndicators()
	{
		return( optionIndicators );
	}

	/**
	 * Add an option indicator (1-99) to the vector of option indicators. Duplicate indicators will not be added
	 * to the vector.
	 * @param optionIndicator the option indicator (1-99) to add to the vector.
	 */
	public void addOptionIndicator( int optionIndicator )
	{
		if( optionIndicators == null )
		{
			optionIndicators = new Vector<Integer>();
		}

		Integer i = Integer.valueOf( optionIndicator );

		if( optionIndicators.contains( i ) )
			return;	// Don't add it if it's already there
		optionIndicators.addElement( i );
	}

	/**
	 * Add option indicators to the vector of option indicators. Duplicate indicators will not be added
	 * to the vector.
	 * @param indicatorData Vector consisting of Integers.
	 */
	public void addOptionIndicators( Vector<Integer> indicatorData )
	{
		if( indicatorData == null )
			return;

		try
		{
			if( optionIndicators == null )
			{
				optionIndicators = new Vector<Integer>();
			}
			for( int i=0; i<indicatorData.size(); ++i )
			{
				Integer indicatorInteger = indicatorData.elementAt( i );

				if( !optionIndicators.contains( indicatorInteger ) )
					optionIndicators.addElement( indicatorInteger );
			}
		}
		catch( Exception x )
		{
			// This would be thrown if the vector did not contain only indicator values
		}
	}


	/**
	 * Add the option indicators used in the conditioning of each of the given statements.
	 */
	
	private void setOptionIndicatorsFromStatements (DDSStatement[] statements)
	{
		int conditionIntTokens[];
		Vector<Integer> tIndicators1;
		Vector<Integer> tIndicators2;
		DDSStatement statement;
		
		if (statements == null)
			return;
		
		tIndicators1 = null;
		tIndicators2 = null;
		
		for (int i = 0; i < statements.length; ++i)
		{
			statement = statements [i];

			conditionIntTokens = statement.getConditioningAsIntTokens();
			
			// The result is passed on unchecked, since the merge ignores null.
			tIndicators1 = DDSStatement.getOptionIndicators (conditionIntTokens);
			
			addOptionIndicators (tIndicators1);
		}
	}
	
	/**
	 * Covers both the field's own conditioning and the conditioning of each of its statements.
	 */
	private void setOptionIndicatorsUsingField (DDSField ddsf)
	{
		Vector<Integer> tIndicators;
		
		if (ddsf == null)
			return;
		
		// Get indicators used by the field's conditioning
		
		tIndicators = DDSStatement.getOptionIndicators (ddsf.getConditioningAsIntTokens());
		
		addOptionIndicators (tIndicators);
		
		setOptionIndicatorsFromStatements (ddsf.getStatements());
	}


	/**
	 * Set the DisplayFieldObjects of this record. Once this is set, the properties of the fields cannot be changed
	 * because the buffer locations of the fields are calculated within this method.
	 * @param displayFieldObjects the DisplayFieldObjects of this record to be set.
	 */
	public void setFieldsAndInitialize (DisplayFieldObject[] displayFieldObjects)
	{
		// STRUCTURED PDL
		
		setOptionIndicatorsFromStatements (getDDSRecord().getStatements());

		// END STRUCTURED PDL
		
		boolean keyboardLocked = getSubfileRecord();
		DisplayFieldObject displayFieldObject;
		DDSField ddsField;
		String fieldName;
		String itemDateFormat;
		char fieldUsage;
		String defaultStr;
		boolean inputCapable = false;
		boolean inputOnly = false;
		boolean blankUnnamed = false;
		boolean messageField = false;
		int inputBufferOffset;
		int outputBufferOffset;

		// Offsets and derived lengths are fixed in this one pass; fields changed afterwards would
		// leave the buffer positions stale.
		this.displayFieldObjects = displayFieldObjects;
		if (displayFieldObjects != null)
		{
			inputBufferOffset = 0;
			outputBufferOffset = 0;

			for (int i = 0; i < displayFieldObjects.length; i++)
			{
				displayFieldObject = displayFieldObjects[i];
				ddsField = displayFieldObject.getDDSField();
				// A negative length means unset; it is replaced here before any offset uses it, so
				// every field ends with a length of zero or more.
				if (ddsField.getLength() < 0)
				{
					// If the length is not set, then it is derived from
					// the date format for date fields, or from the default
					// of the field otherwise
					if (ddsField.getDatatype() == 'L')
					{
						itemDateFormat = displayFieldObject.getDateFormat();
						// With no date format the length falls back to 10, the same as for a
						// format that is neither month-based nor *JUL.
						if (itemDateFormat == null)
						{
							ddsField.setLength (10);
						}
						else if (itemDateFormat.indexOf ('M') >= 0)
						{
							ddsField.setLength (8);
						}
						else if ("*JUL".equalsIgnoreCase(itemDateFormat))
						{
							ddsField.setLength (6);
						}
						else
						{
							ddsField.setLength (10);
						}
					}
					else
					{
						defaultStr = displayFieldObject.getDefault();
						// A non-date field with neither length nor default gets length 0, so it
						// takes no room in either buffer.
						if (defaultStr != null)
						{
							ddsField.setLength (defaultStr.length());
						}
						else
						{
							ddsField.setLength (0);
						}
					}
				}

				// Calculate buffer offsets
				fieldName = ddsField.getName();
				fieldUsage = ddsField.getUsage();
				// Usages 'I', 'B' and 'H' always take input buffer space, whatever the record
				// type.
				inputCapable = fieldUsage == 'I' || fieldUsage == 'B' || fieldUsage == 'H';
				inputOnly = fieldUsage == 'I';
				// A blank-usage field with a null or blank name is kept out of both buffers.
				blankUnnamed = fieldUsage == ' '
					&& (fieldName == null || fieldName.trim().length() == 0);
				// Message fields are left out of the output buffer only; they may still take input
				// space.
				messageField = (displayFieldObject.getMessageID(null,null) != null);
				// Subfile records also take output, protected and blank-usage named fields into the input buffer
				if (inputCapable
					|| (keyboardLocked
					&& !blankUnnamed
					&& (fieldUsage == 'O' || fieldUsage == 'P' || fieldUsage == ' ')))
				{
					// Each offset is the running sum of the lengths before it, e.g. input fields
					// of length 5 and 3 get offsets 0 and 5, and the next one 8.
					displayFieldObject.setInputBufferOffset (inputBufferOffset);
					inputBufferOffset += ddsField.getLength();
				}
				// Only input-only, blank unnamed and message fields are left out of the output
				// buffer.
				if (!inputOnly && !blankUnnamed && !messageField)
				{
					displayFieldObject.setOutputBufferOffset(outputBufferOffset);
					outputBufferOffset += ddsField.getLength();
				}

				// Add in the indicators of the field
				addResponseIndicators( displayFieldObject.getResponseIndicators() );
				
				// STRUCTURED PDL
				
				setOptionIndicatorsUsingField (ddsField);
			}
		}
	}

	/**
	 * @return the display field objects of this record.
	 */
	public DisplayFieldObject[] getFields ()
	{
		return (displayFieldObjects);
	}

	/**
	 * Free the display object by resetting the priority and reference count to 0.
	 */
	public void free()
	{
		setPriority( 0 );
		setReferenceCount( 0 );
		return;
	}

	/**
	 * @return the priority.
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * Set the priority of the display object.
	 * @param priority the priority of the display object.
	 */
	public void setPriority (int priority) {
		this.priority = priority;
	}

	/**
	 * Increase the priority of the display object by 1, up to MAX_PRIORITY.
	 */
	public void increasePriority() {
		if (priority < MAX_PRIORITY) {
			++priority;
		}
		return;
	}

	/**
	 * Decrease the priority of the display object.
	 * @return true if priority is at 0 (where you can get no lower).
	 */
	public boolean decreasePriority() {
		// Never goes below 0; a call at 0 leaves priority at 0 and reports true.
		boolean atBottom = false;

		if (priority == 0) {
			atBottom = true;
		}
		else {
			atBottom = --priority <= 0;
		}
		return (atBottom);
	}

	/**
	 * @return the reference count.
	 */
	public int getReferenceCount() {
		return referenceCount;
	}

	/**
	 * Set the reference count of the display object.
	 * @param referenceCount the reference count.
	 */
	public void setReferenceCount (int referenceCount) {
		this.referenceCount = referenceCount;
	}

	/**
	 * Increase the reference count of the display object.
	 */
	public void increaseReferenceCount() {
		++referenceCount;
		return;
	}

	/**
	 * Decrease the reference count of the display object.
	 * @return true if reference count is 0 (if attempt is made to decrement below 0).
	 */
	public boolean decreaseReferenceCount() {
		// Never goes below 0; returns true when the count is, or just became, 0.
		boolean atBottom = false;

		if (referenceCount == 0) {
			atBottom = true;
		}
		else {
			atBottom = --referenceCount <= 0;
		}
		return (atBottom);
	}


	// START NEW PUBLIC METHODS ----------------------------------------

	/**
	 * @return the parsed DDS data for this record.
	 */
	public DDSRecord getDDSRecord() {
		return(ddsRecord);
	}

	/**
	 * Get the name of the DDS record.
	 * @return the name of the DDS record as specified by DDS record's getName method.
	 */
	public String getName() {
		// Needs a non-null DDS record, which the constructor takes as given.
		return(ddsRecord.getName());
	}

	/**
	 * Set whether or not to enable alarm when presenting this record.
	 * @param indics indicators describing the conditions under which alarm should be enabled or disabled for this
	 * 			display record.
	 * @param enableAlarm whether or not alarm should be enabled when presenting this display record.
	 */
	public void setEnableAlarm (int[] indics, boolean enableAlarm)
	{
		addConditionedProperty ("ALARM", new ConditionedProperty (indics, Boolean.valueOf (enableAlarm)));
	}

	public ConditionedProperty[] getEnableAlarm (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("ALARM", booleans, libraryName));
	}

	/**
	 * Set the name of the alternate record.
	 * @param alternateRecordName the name of the alternate record.
	 */
	public void setAlternateRecordName (String alternateRecordName) {
		this.alternateRecordName = alternateRecordName;
	}

	/**
	 * Get the name of the alternate record.
	 * @return the name of the alternate record.
	 */
	public String getAlternateRecordName () {
		return (alternateRecordName);
	}

	/**
	 * Set the allow roll of the display object.
	 * @param allowRoll the allow roll of the display object.
	 */
	public void setAllowRoll (boolean allowRoll) {
		this.allowRoll = allowRoll;
	}

	/**
	 * @return the allow roll of the display object.
	 */
	public boolean getAllowRoll () {
		return (allowRoll);
	}

	/**
	 * Set the assume record is on display of the display object.
	 * @param assumeRecordIsOnDisplay the assume record is on display of the display object.
	 */
	public void setAssumeRecordIsOnDisplay (boolean assumeRecordIsOnDisplay) {
		this.assumeRecordIsOnDisplay = assumeRecordIsOnDisplay;
	}

	/**
	 * @return the assume record is on display of the display object.
	 */
	public boolean getAssumeRecordIsOnDisplay () {
		return (assumeRecordIsOnDisplay);
	}

	public void setCursorBlink (int[] indics, boolean cursorBlink)
	{
		addConditionedProperty ("BLINK", new ConditionedProperty (indics, Boolean.valueOf (cursorBlink)));
	}
	
	public ConditionedProperty[] getCursorBlink (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("BLINK", booleans, libraryName));
	}
	
	/**
	 * Set the number of lines to clear before the record is displayed, and the clear lines attribute.
	 * @param clearLines the number of lines to clear before the record is displayed.
	 * @param clearLinesAttribute the clear lines attribute of the display object.
	 */
	public void setClearLinesBeforeRecordIsDisplayed (int clearLines, String clearLinesAttribute)
	{
		setClearLinesNumber (clearLines);
		setClearLinesAttribute (clearLinesAttribute);
	}

	/**
	 * Set the number of lines to clear before the record is displayed.
	 * @param clearLines the number of lines to clear before the record is displayed.
	 */
	public void setClearLinesNumber (int clearLines) {
		this.clearLines = clearLines;
	}

	/**
	 * Get the number of lines to clear before the record is displayed.
	 * @return the number of lines to clear before the record is displayed, -1 if not set.
	 */
	public int getClearLinesNumber () {
		return (clearLines);
	}

	/**
	 * Set the clear lines attribute.
	 * @param clearLinesAttribute the clear lines attribute of the display object.
	 */
	public void setClearLinesAttribute (String clearLinesAttribute) {
		this.clearLinesAttribute = clearLinesAttribute;
	}

	/**
	 * @return the clear lines attribute.
	 */
	public String getClearLinesAttribute () {
		return (clearLinesAttribute);
	}

	public void setCursorLocationUsingFields (int[] indics, String rowFieldName, String colFieldName)
	{
		addConditionedProperty ("CSRLOC", new ConditionedProperty (indics, rowFieldName, colFieldName));
	}
	
	public ConditionedProperty[] getCursorLocationUsingFields (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("CSRLOC", booleans, libraryName));
	}
	
	public void setDisplayMode (int[] indics, String displayMode)
	{
		addConditionedProperty ("DSPMOD", new ConditionedProperty (indics, displayMode));
	}
	
	public ConditionedProperty[] getDisplayMode (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("DSPMOD", booleans, libraryName));
	}
	
	/**
	 * Set whether or not to erase the specified records from the display.
	 * @param indics indicators describing the conditions under which the record is erased.
	 * @param recordOrFormatNamesToErase an array of strings of the names of records to be erased.
	 */
	public void setEraseRecordsFromDisplay (int[] indics, String[] recordOrFormatNamesToErase)
	{
		addConditionedProperty ("ERASE", new ConditionedProperty (indics, recordOrFormatNamesToErase));
	}
	
	public ConditionedProperty[] getEraseRecordsFromDisplay (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("ERASE", booleans, libraryName));
	}

	/**
	 * Set the erase input fields value for the specified indicators.
	 * @param indics indicators describing the conditions under which the value is set.
	 * @param textFieldName the erase input fields value.
	 */
	public void setEraseInputFieldsFromDisplay (int[] indics, String textFieldName)
	{
		addConditionedProperty ("ERASEINP", new ConditionedProperty (indics, textFieldName));
	}
	
	public ConditionedProperty[] getEraseInputFieldsFromDisplay (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("ERASEINP", booleans, libraryName));
	}

	/**
	 * Set the force flush after write flag for the specified indicators.
	 * @param indics indicators describing the conditions under which the flag is set.
	 * @param forceFlushAfterWrite the force flush after write flag for the specified indicators.
	 */
	public void setForceFlushAfterWrite (int[] indics, boolean forceFlushAfterWrite)
	{
		addConditionedProperty ("FRCDTA", new ConditionedProperty (indics, Boolean.valueOf (forceFlushAfterWrite)));
	}

	public ConditionedProperty[] getForceFlushAfterWrite (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("FRCDTA", booleans, libraryName));
	}
	
	/**
	 * Set the get retain of the display object.
	 * @param getRetain the get retain of the display object.
	 */
	public void setGetRetain (boolean getRetain) {
		this.getRetain = getRetain;
	}

	/**
	 * @return the get retain of the display object.
	 */
	public boolean getGetRetain () {
		return (getRetain);
	}

	/**
	 * Set the clear active help specifications list flag for the specified indicators.
	 * @param indics indicators describing the conditions under which the flag is set.
	 * @param clearActiveHelpSpecificationsList the clear active help specifications list flag.
	 */
	public void setClearActiveHelpSpecificationsList (int[] indics, boolean clearActiveHelpSpecificationsList)
	{
		addConditionedProperty ("HLPCLR", new ConditionedProperty (indics, Boolean.valueOf (clearActiveHelpSpecificationsList)));
	}

	public ConditionedProperty[] getClearActiveHelpSpecificationsList (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("HLPCLR", booleans, libraryName));
	}

	/**
	 * Set the return control on command key on help record flag of the display object.
	 * @param returnControlOnCommandKeyOnHelpRecord the return control on command key on help record flag of the display object.
	 */
	public void setReturnControlOnCommandKeyOnHelpRecord (boolean returnControlOnCommandKeyOnHelpRecord)
	{
		this.returnControlOnCommandKeyOnHelpRecord = returnControlOnCommandKeyOnHelpRecord;
	}

	/**
	 * @return the return control on command key on help record flag of the display object.
	 */
	public boolean getReturnControlOnCommandKeyOnHelpRecord()
	{
		return (returnControlOnCommandKeyOnHelpRecord);
	}

	/**
	 * Set the help sequencing name and number of the display object.
	 * @param helpSequencingGroupName the help sequencing group name of the display object.
	 * @param helpSequencingNumber the help sequencing number of the display object.
	 */
	public void setHelpSequencing (String helpSequencingGroupName, int helpSequencingNumber)
	{
		setHelpSequencingGroupName (helpSequencingGroupName);
		setHelpSequencingNumber (helpSequencingNumber);
	}

	/**
	 * Set the help sequencing group name of the display object.
	 * @param helpSequencingGroupName the help sequencing group name of the display object.
	 */
	public void setHelpSequencingGroupName (String helpSequencingGroupName)
	{
		this.helpSequencingGroupName = helpSequencingGroupName;
	}

	/**
	 * @return the help sequencing group name of the display object.
	 */
	public String getHelpSequencingGroupName () {
		return (helpSequencingGroupName);
	}

	/**
	 * Set the help sequencing number of the display object.
	 * @param helpSequencingNumber the help sequencing number of the display object.
	 */
	public void setHelpSequencingNumber (int helpSequencingNumber)
	{
		this.helpSequencingNumber = helpSequencingNumber;
	}

	/**
	 * @return the help sequencing number of the display object.
	 */
	public int getHelpSequencingNumber ()
	{
		return (helpSequencingNumber);
	}

	/**
	 * Set the initialize input flag for the specified indicators.
	 * @param indics indicators describing the conditions under which the flag is set.
	 * @param initializeInput the initialize input flag.
	 */
	public void setInitializeInput (int[] indics, boolean initializeInput)
	{
		addConditionedProperty ("INZINP", new ConditionedProperty (indics, Boolean.valueOf (initializeInput)));
	}

	public ConditionedProperty[] getInitializeInput (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("INZINP", booleans, libraryName));
	}

	/**
	 * Set the initialize record of the display object.
	 * @param initializeRecord the initialize record of the display object.
	 */
	public void setInitializeRecord (boolean initializeRecord) {
		this.initializeRecord = initializeRecord;
	}

	/**
	 * @return the initialize record of the display object.
	 */
	public boolean getInitializeRecord () {
		return (initializeRecord);
	}

	/**
	 * Set the keep display after close of the display object.
	 * @param keepDisplayAfterClose the keep display after close of the display object.
	 */
	public void setKeepDisplayAfterClose (boolean keepDisplayAfterClose) {
		this.keepDisplayAfterClose = keepDisplayAfterClose;
	}

	/**
	 * @return the keep display after close of the display object.
	 */
	public boolean getKeepDisplayAfterClose () {
		return (keepDisplayAfterClose);
	}

	/**
	 * Set the keep keyboard locked after output flag for the specified indicators.
	 * @param indics indicators describing the conditions under which the flag is set.
	 * @param keepKeyboardLockedAfterOutput the keep keyboard locked after output flag.
	 */
	public void setKeepKeyboardLockedAfterOutput (int[] indics, boolean keepKeyboardLockedAfterOutput)
	{
		addConditionedProperty ("LOCK", new ConditionedProperty (indics, Boolean.valueOf (keepKeyboardLockedAfterOutput)));
	}

	public ConditionedProperty[] getKeepKeyboardLockedAfterOutput (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("LOCK", booleans, libraryName));
	}

	/**
	 * Set the log input of the display object.
	 * @param logInput the log input flag of the display object.
	 */
	public void setLogInput (boolean logInput) {
		this.logInput = logInput;
	}

	/**
	 * @return the log input of the display object.
	 */
	public boolean getLogInput () {
		return (logInput);
	}
	
	public void setLogOutput (int[] indics, boolean logOutput)
	{
		addConditionedProperty ("LOGOUT", new ConditionedProperty (indics, Boolean.valueOf (logOutput)));
	}
	
	public ConditionedProperty[] getLogOutput (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("LOGOUT", booleans, libraryName));
	}

	/**
	 * Set the modified data tags off for input fields on display for the specified indicators.
	 * @param indics indicators describing the conditions under which the switch is turned off.
	 * @param resetModifiedDataTagsFieldName the modified data tags off value.
	 */
	public void setModifiedDataTagsOffForInputFieldsOnDisplay (int[] indics, String resetModifiedDataTagsFieldName)
	{
		addConditionedProperty ("MDTOFF", new ConditionedProperty (indics, resetModifiedDataTagsFieldName));
	}

	public ConditionedProperty[] getModifiedDataTagsOffForInputFieldsOnDisplay (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("MDTOFF", booleans, libraryName));
	}
	
	public void setMenuBar (boolean menuBarHasSeparator, boolean menuBar)
	{
		setMenuBarHasSeparator (menuBarHasSeparator);
		setMenuBar (menuBar);
	}
	
	public void setMenuBarHasSeparator (boolean menuBarHasSeparator) {
		this.menuBarHasSeparator = menuBarHasSeparator;
	}

	/**
	 * @return the menu bar has separator flag of the display object.
	 */
	public boolean getMenuBarHasSeparator () {
		return (menuBarHasSeparator);
	}

	public void setMenuBar (boolean menuBar) {
		this.menuBar = menuBar;
	}
	
	/**
	 * @return the menu bar flag of the display object.
	 */
	public boolean getMenuBar () {
		return (menuBar);
	}

	/**
	 * Set the menu bar display values for the specified indicators.
	 * @param indics indicators describing the conditions under which the values are set.
	 * @param startingAttributeNumber the first menu bar display value.
	 * @param startingMessageNumber the second menu bar display value.
	 * @param numberOfFilledArrayEntries the third menu bar display value.
	 */
	public void setMenuBarDisplay (
		int[] indics,
		String startingAttributeNumber,
		String startingMessageNumber,
		String numberOfFilledArrayEntries
	)
	{
		addConditionedProperty ("MNUBARDSP", new ConditionedProperty (indics, startingAttributeNumber,
																				startingMessageNumber, numberOfFilledArrayEntries));
	}

	public ConditionedProperty[] getMenuBarDisplay (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("MNUBARDSP", booleans, libraryName));
	}

	/**
	 * Set the overlay of the display object.
	 * @param indics indicators describing the conditions under which the flag is set.
	 * @param overlay the overlay flag.
	 */
	public void setOverlay (int[] indics, boolean overlay)
	{
		addConditionedProperty ("OVERLAY", new ConditionedProperty (indics, Boolean.valueOf (overlay)));
	}

	public ConditionedProperty[] getOverlay (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("OVERLAY", booleans, libraryName));
	}

	public void setProtect (int[] indics, boolean protect)
	{
		addConditionedProperty ("PROTECT", new ConditionedProperty (indics, Boolean.valueOf (protect)));
	}

	public ConditionedProperty[] getProtect (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("PROTECT", booleans, libraryName));
	}

	/**
	 * Set the pull down menu record of the display object.
	 * @param pullDownMenuForMenuBar the pull down menu record of the display object.
	 */
	public void setPullDownMenuForMenuBar (String pullDownMenuForMenuBar) {
		this.pullDownMenuForMenuBar = pullDownMenuForMenuBar;
	}

	/**
	 * @return the pull down menu record of the display object.
	 */
	public String getPullDownMenuForMenuBar () {
		return (pullDownMenuForMenuBar);
	}

	public void setPutWithExplicitOverride (int[] indics, boolean putWithExplicitOverride)
	{
		addConditionedProperty ("PUTOVR", new ConditionedProperty (indics, Boolean.valueOf (putWithExplicitOverride)));
	}
	
	public ConditionedProperty[] getPutWithExplicitOverride (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("PUTOVR", booleans, libraryName));
	}

	/**
	 * Set the retain command keys of the display object.
	 * @param retainCommandKeys the retain command keys flag.
	 */
	public void setRetainCommandKeys (boolean retainCommandKeys) {
		this.retainCommandKeys = retainCommandKeys;
	}

	/**
	 * @return the retain command keys of the display object.
	 */
	public boolean getRetainCommandKeys () {
		return (retainCommandKeys);
	}

	/**
	 * Set the retain function keys of the display object.
	 * @param retainFunctionKeys the retain function keys flag.
	 */
	public void setRetainFunctionKeys (boolean retainFunctionKeys) {
		this.retainFunctionKeys = retainFunctionKeys;
	}

	/**
	 * @return the retain function keys of the display object.
	 */
	public boolean getRetainFunctionKeys () {
		return (retainFunctionKeys);
	}

	/**
	 * Set the retain lock status flag for the specified indicators.
	 * @param indics indicators describing the conditions under which the flag is set.
	 * @param retainLockStatus retain lock status
	 */
	public void setRetainLockStatus (int[] indics, boolean retainLockStatus)
	{
		addConditionedProperty ("RETLCKSTS", new ConditionedProperty (indics, Boolean.valueOf (retainLockStatus)));
	}

	public ConditionedProperty[] getRetainLockStatus (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("RETLCKSTS", booleans, libraryName));
	}

	/**
	 * Set the remove existing windows before display flag for the specified indicators.
	 * @param indics indicators describing the conditions under which the flag is set.
	 * @param removeExistingWindowsBeforeDisplay remove existing windows before display for the specified indicators.
	 */
	public void setRemoveExistingWindowsBeforeDisplay (int[] indics, boolean removeExistingWindowsBeforeDisplay)
	{
		addConditionedProperty ("RMVWDW", new ConditionedProperty (indics, Boolean.valueOf (removeExistingWindowsBeforeDisplay)));
	}

	public ConditionedProperty[] getRemoveExistingWindowsBeforeDisplay (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("RMVWDW", booleans, libraryName));
	}

	/**
	 * Set the return cursor location of the display object.
	 * @param returnCursorLocation the return cursor location values.
	 */
	public void setReturnCursorLocation (String[] returnCursorLocation)
	{
		this.returnCursorLocation = returnCursorLocation;
	}

	/**
	 * @return the return cursor location values.
	 */
	public String[] getReturnCursorLocation ()
	{
		return (returnCursorLocation);
	}

	/**
	 * Set the return data of the display object.
	 * @param returnData the return data flag.
	 */
	public void setReturnData (boolean returnData) {
		this.returnData = returnData;
	}

	/**
	 * @return the return data of the display object.
	 */
	public boolean getReturnData () {
		return (returnData);
	}

	/**
	 * Mark an indicator as set off and store its text.
	 * @param indicator the indicator.
	 * @param name the text for the indicator.
	 */
	public void setOffIndicator (int indicator, String name)
	{
		setSetOffIndicator( indicator, true );
		setSetOffIndicatorText( indicator, name );
	}

	/**
	 * Set whether an indicator is set off.
	 * @param indicator the indicator.
	 * @param setIt true if the indicator is set off.
	 */
	public void setSetOffIndicator( int indicator, boolean setIt )
	{
		// Indicators outside 0 to 99 throw ArrayIndexOutOfBoundsException; nothing catches it
		// here.
		setOffIndicator[indicator] = setIt;
	}

	public boolean getSetOffIndicator( int indicator )
	{
		return( setOffIndicator[indicator] );
	}

	/**
	 * Set the text of a set off indicator.
	 * @param indicator the indicator.
	 * @param value the text for the indicator.
	 */
	public void setSetOffIndicatorText( int indicator, String value )
	{
		// Same 0 to 99 range as the flag array; the flag and the text are stored apart.
		setOffIndicatorText[indicator] = value;
	}

	public String getSetOffIndicatorText( int indicator )
	{
		return( setOffIndicatorText[indicator] );
	}

	/**
	 * Set the subfile flag of the display object.
	 * @param subfileRecord true if this is a subfile record.
	 */
	public void setSubfileRecord (boolean subfileRecord) {
		this.subfileRecord = subfileRecord;
	}

	/**
	 * @return the subfile flag of the display object.
	 */
	public boolean getSubfileRecord () {
		return (subfileRecord);
	}

	/**
	 * Set the subfile clear flag for the specified indicators.
	 * @param indics indicators describing the conditions under which the flag is set.
	 * @param subfileClear subfile clear flag for the specified indicators.
	 */
	public void setSubfileClear (int[] indics, boolean subfileClear)
	{
		addConditionedProperty ("SFLCLR", new ConditionedProperty (indics, Boolean.valueOf (subfileClear)));
	}

	public ConditionedProperty[] getSubfileClear (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("SFLCLR", booleans, libraryName));
	}

	/**
	 * Set the subfile return cursor relative record number of the display object.
	 * @param subfileReturnCursorRelativeRecordNumber subfile return cursor relative record number of the display object.
	 */
	public void setSubfileReturnCursorRelativeRecordNumber (String subfileReturnCursorRelativeRecordNumber)
	{
		this.subfileReturnCursorRelativeRecordNumber = subfileReturnCursorRelativeRecordNumber;
	}

	/**
	 * Get the subfile return cursor relative record number of the display object.
	 * @return subfile return cursor relative record number of the display object.
	 */
	public String getSubfileReturnCursorRelativeRecordNumber () {
		return (subfileReturnCursorRelativeRecordNumber);
	}

	/**
	 * Set the subfile control record of the display object.
	 * @param subfileControlRecord subfile control record of the display object.
	 */
	public void setSubfileControlRecord (String subfileControlRecord) {
		this.subfileControlRecord = subfileControlRecord;
	}

	/**
	 * Get the subfile control record of the display object.
	 * @return subfile control record of the display object.
	 */
	public String getSubfileControlRecord () {
		return (subfileControlRecord);
	}

	/**
	 * Set the subfile delete indicators flag for the specified indicators.
	 * @param indics indicators describing the conditions under which the flag is set.
	 * @param subfileDelete subfile delete indicators flag for the specified indicators.
	 */
	public void setSubfileDelete (int[] indics, boolean subfileDelete)
	{
		addConditionedProperty ("SFLDLT", new ConditionedProperty (indics, Boolean.valueOf (subfileDelete)));
	}
	
	public ConditionedProperty[] getSubfileDelete (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("SFLDLT", booleans, libraryName));
	}
	
	/**
	 * Set the subfile drop key for the specified indicators.
	 * @param indics indicators describing the conditions under which the flag is set.
	 * @param index integer index into keys
	 */
	public void setSubfileDrop (int[] indics, int index)
	{
		addConditionedProperty ("SFLDROP", new ConditionedProperty (indics, Integer.valueOf (index)));
	}

	public ConditionedProperty[] getSubfileDrop (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("SFLDROP", booleans, libraryName));
	}

	/**
	 * Set the subfile display indicators flag for the specified indicators.
	 * @param indics indicators describing the conditions under which the flag is set.
	 * @param subfileDisplay subfile display indicators flag for the specified indicators.
	 */
	public void setSubfileDisplay (int[] indics, boolean subfileDisplay)
	{
		addConditionedProperty ("SFLDSP", new ConditionedProperty (indics, Boolean.valueOf (subfileDisplay)));
	}
	
	public ConditionedProperty[] getSubfileDisplay (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("SFLDSP", booleans, libraryName));
	}
	
	/**
	 * Set the subfile display control indicators flag for the specified indicators.
	 * @param indics indicators describing the conditions under which the flag is set.
	 * @param subfileDisplayControl subfile display control indicators flag for the specified indicators.
	 */
	public void setSubfileDisplayControl (int[] indics, boolean subfileDisplayControl)
	{
		addConditionedProperty ("SFLDSPCTL", new ConditionedProperty (indics, Boolean.valueOf (subfileDisplayControl)));
	}
	
	public ConditionedProperty[] getSubfileDisplayControl (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("SFLDSPCTL", booleans, libraryName));
	}
	
	/**
	 * Set the subfile end indicators for the specified indicators.
	 * @param indics indicators describing the conditions under which the flag is set.
	 * @param moreIndicator the more indicator.
	 * @param presentIndicator the present indicator.
	 */
	public void setSubfileEnd (int[] indics, String moreIndicator, String presentIndicator)
	{
		addConditionedProperty ("SFLEND", new ConditionedProperty (indics, moreIndicator, presentIndicator));
	}
	
	public ConditionedProperty[] getSubfileEnd (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("SFLEND", booleans, libraryName));
	}
	
	/**
	 * Set the use enter as page up value of the display object.
	 * @param subfileUseEnterAsPageUp the use enter as page up value, -1 if not set.
	 */
	public void setSubfileUseEnterAsPageUp (int subfileUseEnterAsPageUp) {
		this.subfileUseEnterAsPageUp = subfileUseEnterAsPageUp;
	}

	/**
	 * @return the use enter as page up value of the display object.
	 */
	public int getSubfileUseEnterAsPageUp () {
		return (subfileUseEnterAsPageUp);
	}

	/**
	 * Set the subfile fold key for the specified indicators.
	 * @param indics indicators describing the conditions under which the flag is set.
	 * @param index integer index into keys
	 */
	public void setSubfileFoldKey (int[] indics, int index)
	{
		addConditionedProperty ("SFLFOLD", new ConditionedProperty (indics, Integer.valueOf (index)));
	}

	public ConditionedProperty[] getSubfileFoldKey (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("SFLFOLD", booleans, libraryName));
	}

	/**
	 * Set the subfile initialize indicators flag for the specified indicators.
	 * @param indics indicators describing the conditions under which the flag is set.
	 * @param subfileInitialize subfile initialize indicators flag for the specified indicators.
	 */
	public void setSubfileInitialize (int[] indics, boolean subfileInitialize)
	{
		addConditionedProperty ("SFLINZ", new ConditionedProperty (indics, Boolean.valueOf (subfileInitialize)));
	}
	
	public ConditionedProperty[] getSubfileInitialize (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("SFLINZ", booleans, libraryName));
	}
	
	/**
	 * Set the subfile record line number in the subfile page.
	 * @param subfileLine subfile record line number in the subfile page of the display object.
	 */
	public void setSubfileLine (int subfileLine) {
		this.subfileLine = subfileLine;
	}

	/**
	 * @return the subfile record line number in the subfile page of the display object.
	 */
	public int getSubfileLine () {
		return (subfileLine);
	}

	/**
	 * Set the subfile multiple choice selection list of the display object.
	 * @param subfileMultipleChoiceSelectionList subfile multiple choice selection list of the display object.
	 */
	public void setSubfileMultipleChoiceSelectionList (String[] subfileMultipleChoiceSelectionList)
	{
		this.subfileMultipleChoiceSelectionList = subfileMultipleChoiceSelectionList;
	}

	/**
	 * Get the subfile multiple choice selection list of the display object.
	 * @return subfile multiple choice selection list of the display object.
	 */
	public String[] getSubfileMultipleChoiceSelectionList ()
	{
		return (subfileMultipleChoiceSelectionList);
	}

	/**
	 * Set the subfile get mode of the display object.
	 * @param subfileGetMode subfile get mode of the display object.
	 */
	public void setSubfileGetMode (String subfileGetMode)
	{
		this.subfileGetMode = subfileGetMode;
	}

	/**
	 * Get the subfile get mode of the display object.
	 * @return subfile get mode of the display object.
	 */
	public String getSubfileGetMode ()
	{
		return (subfileGetMode);
	}

	
	/**
	 * Set the subfile message information for the specified indicators.
	 * @param indics indicators describing the conditions under which the information will be set.
	 * @param messageNumber the message number
	 * @param subfileMessage extra information about the message if needed
	 */
	public void setSubfileMessage (int[] indics, int messageNumber, String subfileMessage)
	{
		addConditionedProperty ("SFLMSG", new ConditionedProperty (indics, Integer.valueOf (messageNumber), subfileMessage));
	}

	public ConditionedProperty[] getSubfileMessage (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("SFLMSG", booleans, libraryName));
	}

	/**
	 * Set the subfile message ID information for the specified indicators.
	 * @param indics indicators describing the conditions under which the information will be set.
	 * @param messageNumber the message number 
	 * @param messageID the message id
	 * @param countFieldName the count field name if needed
	 * @param idField1And2Value the third message ID value
	 */
	public void setSubfileMessageID
	(
		int[] indics,
		int messageNumber, 
		String messageID,
		String countFieldName,
		String idField1And2Value
	)
	{
		addConditionedProperty ("SFLMSGID", new ConditionedProperty (indics, Integer.valueOf (messageNumber),
																				messageID, countFieldName, idField1And2Value));
	}
	
	public ConditionedProperty[] getSubfileMessageID (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("SFLMSGID", booleans, libraryName));
	}

	/**
	 * Set the subfile message record of the display object.
	 * @param subfileMessageRecord subfile message record of the display object.
	 */
	public void setSubfileMessageRecord (int subfileMessageRecord)
	{
		this.subfileMessageRecord = subfileMessageRecord;
	}

	/**
	 * Get the subfile message record of the display object.
	 * @return subfile message record of the display object.
	 */
	public int getSubfileMessageRecord ()
	{
		return (subfileMessageRecord);
	}

	/**
	 * Set the subfile next changed indicator flag for the specified indicators.
	 * @param indics indicators describing the conditions under which the flag is set.
	 * @param subfileNextChanged subfile next changed flag for the specified indicators.
	 */
	public void setSubfileNextChanged (int[] indics, boolean subfileNextChanged)
	{
		addConditionedProperty ("SFLNXTCHG", new ConditionedProperty (indics, Boolean.valueOf (subfileNextChanged)));
	}

	public ConditionedProperty[] getSubfileNextChanged (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("SFLNXTCHG", booleans, libraryName));
	}
	
	/**
	 * Set the subfile page of the display object.
	 * @param subfilePage the subfile page of the display object.
	 */
	public void setSubfilePage (int subfilePage) {
		this.subfilePage = subfilePage;
	}

	/**
	 * @return the subfile page of the display object.
	 */
	public int getSubfilePage () {
		return (subfilePage);
	}

	/**
	 * Set the subfile records not active of the display object.
	 * @param subfileRecordsNotActive subfile records not active for the subfile of the display object.
	 */
	public void setSubfileRecordsNotActive (boolean subfileRecordsNotActive)
	{
		this.subfileRecordsNotActive = subfileRecordsNotActive;
	}

	/**
	 * Get the subfile records not active of the display object.
	 * @return subfile records not active of the display object.
	 */
	public boolean getSubfileRecordsNotActive ()
	{
		return (subfileRecordsNotActive);
	}

	
	/**
	 * Set the subfile return selected choices of the display object.
	 * @param subfileReturnSelectedChoices the subfile return selected choices flag.
	 */
	public void setSubfileReturnSelectedChoices (boolean subfileReturnSelectedChoices)
	{
		this.subfileReturnSelectedChoices = subfileReturnSelectedChoices;
	}

	/**
	 * Get the subfile return selected choices of the display object.
	 * @return subfile return selected choices of the display object.
	 */
	public boolean getSubfileReturnSelectedChoices ()
	{
		return (subfileReturnSelectedChoices);
	}

	
	/**
	 * Set the subfile size of the display object.
	 * @param subfileSize subfile size of the display object.
	 * @param subfileSizeField the record level field which contains size.
	 */
	public void setSubfileSize (int subfileSize, String subfileSizeField)
	{
		setSubfileSize (subfileSize);
		setSubfileSizeField (subfileSizeField);
	}

	/**
	 * Set the subfile size of the display object.
	 * @param subfileSize subfile size of the display object.
	 */
	public void setSubfileSize (int subfileSize)
	{
		this.subfileSize = subfileSize;
	}

	/**
	 * Get the subfile size of the display object.
	 * @return subfile size of the display object.
	 */
	public int getSubfileSize ()
	{
		return (subfileSize);
	}

	/**
	 * Set the subfile size field of the display object.
	 * @param subfileSizeField the record level field which contains size.
	 */
	public void setSubfileSizeField (String subfileSizeField)
	{
		this.subfileSizeField = subfileSizeField;
	}

	/**
	 * Get the subfile size field of the display object.
	 * @return the record level field which contains size.
	 */
	public String getSubfileSizeField ()
	{
		return (subfileSizeField);
	}

	
	/**
	 * Set the subfile single choice selection list of the display object.
	 * @param subfileSingleChoiceSelectionList subfile single choice selection list of the display object.
	 */
	public void setSubfileSingleChoiceSelectionList (String[] subfileSingleChoiceSelectionList)
	{
		this.subfileSingleChoiceSelectionList = subfileSingleChoiceSelectionList;
	}

	/**
	 * Get the subfile single choice selection list of the display object.
	 * @return subfile single choice selection list of the display object.
	 */
	public String[] getSubfileSingleChoiceSelectionList ()
	{
		return (subfileSingleChoiceSelectionList);
	}

	/**
	 * Set the starting line number of the display object.
	 * @param startingLineNumber starting line number of the display object.
	 */
	public void setStartingLineNumber (int startingLineNumber)
	{
		this.startingLineNumber = startingLineNumber;
	}

	/**
	 * @return the starting line number of the display object.
	 */
	public int getStartingLineNumber ()
	{
		return (startingLineNumber);
	}

	/**
	 * Set the override attribute for the specified indicators.
	 * @param indics indicators describing the conditions under which the flag is set.
	 * @param overrideAttribute override attribute flag for the specified indicators.
	 */
	public void setOverrideAttribute (int[] indics, boolean overrideAttribute)
	{
		addConditionedProperty ("OVRATR", new ConditionedProperty (indics, Boolean.valueOf (overrideAttribute)));
	}
	
	public ConditionedProperty[] getOverrideAttribute (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("OVRATR", booleans, libraryName));
	}
	
	/**
	 * Set the override data for the specified indicators.
	 * @param indics indicators describing the conditions under which the flag is set.
	 * @param overrideData override data flag for the specified indicators.
	 */
	public void setOverrideData (int[] indics, boolean overrideData)
	{
		addConditionedProperty ("OVRDTA", new ConditionedProperty (indics, Boolean.valueOf (overrideData)));
	}
	
	public ConditionedProperty[] getOverrideData (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("OVRDTA", booleans, libraryName));
	}

	/**
	 * Set the unlock after input of the display object.
	 * @param unlockAfterInput unlock after input indicators of the display object.
	 */
	public void setUnlockAfterInput (String[] unlockAfterInput) {
		this.unlockAfterInput = unlockAfterInput;
	}

	/**
	 * @return the unlock after input of the display object.
	 */
	public String[] getUnlockAfterInput () {
		return (unlockAfterInput);
	}

	/**
	 * Set the user defined record of the display object.
	 * @param userDefinedRecord true if this is a user defined record, or false otherwise.
	 */
	public void setUserDefinedRecord (boolean userDefinedRecord) {
		this.userDefinedRecord = userDefinedRecord;
	}

	/**
	 * @return the user defined record of the display object.
	 */
	public boolean getUserDefinedRecord () {
		return (userDefinedRecord);
	}

	/**
	 * Set the user restore display indicators flag for the specified indicators.
	 * @param indics indicators describing the conditions under which the flag is set.
	 * @param userRestoreDisplay user restore display indicators flag for the specified indicators.
	 */
	public void setUserRestoreDisplay (int[] indics, boolean userRestoreDisplay)
	{
		addConditionedProperty ("USRRSTDSP", new ConditionedProperty (indics, Boolean.valueOf (userRestoreDisplay)));
	}

	public ConditionedProperty[] getUserRestoreDisplay (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("USRRSTDSP", booleans, libraryName));
	}

	/**
	 * Set the window title strings for the specified indicators.
	 * @param indics indicators describing the conditions under which the flag is set.
	 * @param winTitle the array containing the window title values in order.
	 */
	public void setWindowTitle (int[] indics, String[] winTitle)
	{
		addConditionedProperty ("WDWTITLE", new ConditionedProperty (indics, winTitle));
	}

	public ConditionedProperty[] getWindowTitle (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("WDWTITLE", booleans, libraryName));
	}

	/**
	 * Set the window of the display object.
	 * @param window the window of the display object.
	 */
	public void setWindow (String[] window) {
		this.window = window;
	}

	/**
	 * @return the window of the display object.
	 */
	public String[] getWindow () {
		return (window);
	}

	/**
	 * Set the change of the display object.
	 * @param change the message change.
	 * @param messageID the change text.
	 */
	public void setChange (int change, String messageID)
	{
		setChange (change);
		setChangeText ( messageID );
	}

	/**
	 * Set the change of the display object.
	 * @param change the message change.
	 */
	public void setChange (int change) {
		this.change = change;
	}

	/**
	 * Get the change of the display object.
	 * @return the message change.
	 */
	public int getChange()
	{
		return( this.change );
	}

	/**
	 * Set the change text of the display object.
	 * @param changeText the text associated with the change.
	 */
	public void setChangeText( String changeText )
	{
		this.changeText = changeText;
	}

	public String getChangeText()
	{
		return( this.changeText );
	}

	/**
	 * Set the put retain flag for the specified indicators.
	 * @param indics indicators describing the conditions under which the flag is set.
	 * @param putRetain put retain flag for the specified indicators.
	 */
	public void setPutRetain (int[] indics, boolean putRetain)
	{
		addConditionedProperty ("PUTRETAIN", new ConditionedProperty (indics, Boolean.valueOf (putRetain)));
	}
	
	public ConditionedProperty[] getPutRetain (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("PUTRETAIN", booleans, libraryName));
	}
	
	/**
	 * Set the textDescription of the display object.
	 * @param textDescription the textDescription of the display object.
	 */
	public void setTextDescription (String textDescription)
	{
		this.textDescription = textDescription;
	}

	/**
	 * @return the textDescription of the display object.
	 */
	public String getTextDescription ()
	{
		return (textDescription);
	}

	/**
	 * Set the notify on command attention key for the specified indicators.
	 * @param indics indicators describing the conditions under which the flag is set.
	 * @param key the key being set
	 * @param index integer index into keys
	 * @param notifyCommandAttentionKeyText the command attention key text.
	 */
	public void setNotifyOnCommandAttentionKey (int[] indics, int key, int index, String notifyCommandAttentionKeyText)
	{
		// Each key number gets its own property name, e.g. key 3 is stored under "CA3".
		addConditionedProperty ("CA" + key, new ConditionedProperty (indics, Integer.valueOf (index),
																			notifyCommandAttentionKeyText));
	}

	public ConditionedProperty[] getNotifyOnCommandAttentionKey (boolean[] booleans, int key, String libraryName)
	{
		// Inherits, so a key set on the display file applies to this record too.
		return (getConditionedProperties ("CA" + key, booleans, libraryName, true));
	}
	
	/**
	 * Set the notify on command function key for the specified indicators.
	 * @param indics indicators describing the conditions under which the flag is set.
	 * @param key the key being set
	 * @param index integer index into keys
	 * @param notifyCommandFunctionKeyText the command function key text.
	 */
	public void setNotifyOnCommandFunctionKey (int[] indics, int key, int index, String notifyCommandFunctionKeyText)
	{
		// Stored under "CF" plus the key number, e.g. "CF12" for key 12.
		addConditionedProperty ("CF" + key, new ConditionedProperty (indics, Integer.valueOf (index),
																			notifyCommandFunctionKeyText));
	}

	public ConditionedProperty[] getNotifyOnCommandFunctionKey (boolean[] booleans, int key, String libraryName)
	{
		return (getConditionedProperties ("CF" + key, booleans, libraryName, true));
	}
	
	/**
	 * Set the notify on clear key for the specified indicators.
	 * @param indics indicators describing the conditions under which the flag is set.
	 * @param index integer index into keys
	 * @param notifyClearKeyText the clear key text.
	 */
	public void setNotifyOnClearKey (int[] indics, int index, String notifyClearKeyText)
	{
		addConditionedProperty ("CLEAR", new ConditionedProperty (indics, Integer.valueOf (index),
																		notifyClearKeyText));
	}

	public ConditionedProperty[] getNotifyOnClearKey (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("CLEAR", booleans, libraryName, true));
	}
	
	/**
	 * Set the cursor movement to input fields only flag for the specified indicators.
	 * @param indics indicators describing the conditions under which the flag is set.
	 * @param value the cursor movement to input fields only flag.
	 */
	public void setCursorMovementToInputFieldsOnly (int[] indics, boolean value)
	{
		addConditionedProperty ("CSRINPONLY", new ConditionedProperty (indics, Boolean.valueOf (value)));
	}

	public ConditionedProperty[] getCursorMovementToInputFieldsOnly (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("CSRINPONLY", booleans, libraryName, true));
	}
	
	/**
	 * Set the notify on help key for the specified indicators.
	 * @param indics indicators describing the conditions under which the flag is set.
	 * @param index integer index into keys
	 * @param notifyHelpKeyText the help key text.
	 */
	public void setNotifyOnHelpKey (int[] indics, int index, String notifyHelpKeyText)
	{
		addConditionedProperty ("HELP", new ConditionedProperty (indics, Integer.valueOf (index),
																		notifyHelpKeyText));
	}
	
	public ConditionedProperty[] getNotifyOnHelpKey (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("HELP", booleans, libraryName, true));
	}

	/**
	 * Set the help return for the specified indicators.
	 * @param indics indicators describing the conditions under which the flag is set.
	 * @param index integer index into keys
	 * @param helpReturnKeyText the help return key text.
	 */
	public void setHelpReturn (int[] indics, int index, String helpReturnKeyText)
	{
		addConditionedProperty ("HLPRTN", new ConditionedProperty (indics, Integer.valueOf (index),
																		helpReturnKeyText));
	}

	public ConditionedProperty[] getHelpReturn (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("HLPRTN", booleans, libraryName, true));
	}

	/**
	 * Set the help title of the display object.
	 * @param helpTitle the help title of the display object.
	 */
	public void setHelpTitle (String helpTitle)
	{
		// The flag, not a null check, decides the fallback, so setting null here hides the file's
		// title.
		setHelpTitle = true;
		this.helpTitle = helpTitle;
	}

	/**
	 * @return the help title of the display object, or the display file's help title if not set here.
	 */
	public String getHelpTitle () {
		if( setHelpTitle )
		{
			return (helpTitle);
		}
		else
		{
			// Falls back to the parent file; this needs a non-null display file object.
			return( displayFileObject.getHelpTitle() );
		}
	}

	/**
	 * Set the notify on home key for the specified indicators.
	 * @param indics indicators describing the conditions under which the flag is set.
	 * @param index integer index into keys
	 * @param notifyHomeKeyText the home key text.
	 */
	public void setNotifyOnHomeKey (int[] indics, int index, String notifyHomeKeyText)
	{
		addConditionedProperty ("HOME", new ConditionedProperty (indics, Integer.valueOf (index),
																		notifyHomeKeyText));
	}

	public ConditionedProperty[] getNotifyOnHomeKey (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("HOME", booleans, libraryName, true));
	}
	
	/**
	 * Set the invite flag for the specified indicators.
	 * @param indics indicators describing the conditions under which the flag is set.
	 * @param value the invite flag.
	 */
	public void setInvite (int[] indics, boolean value)
	{
		addConditionedProperty ("INVITE", new ConditionedProperty (indics, Boolean.valueOf (value)));
	}
	
	public ConditionedProperty[] getInvite (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("INVITE", booleans, libraryName, true));
	}

	/**
	 * Set the switch to menu bar key for the specified indicators.
	 * @param indics indicators describing the conditions under which the flag is set.
	 * @param index integer index into keys
	 */
	public void setSwitchToMenuBarKey (int[] indics, int index)
	{
		addConditionedProperty ("MNUBARSW", new ConditionedProperty (indics, Integer.valueOf (index)));
	}

	public ConditionedProperty[] getSwitchToMenuBarKey (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("MNUBARSW", booleans, libraryName, true));
	}

	/**
	 * Set the menu cancel key for the specified indicators.
	 * @param indics indicators describing the conditions under which the flag is set.
	 * @param index integer index into keys
	 * @param value the menu cancel key value.
	 */
	public void setMenuCancelKey (int[] indics, int index, int value)
	{
		addConditionedProperty ("MNUCNL", new ConditionedProperty (indics, Integer.valueOf (index), Integer.valueOf (value)));
	}
	
	public ConditionedProperty[] getMenuCancelKey (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("MNUCNL", booleans, libraryName, true));
	}
	
	/**
	 * Set the enable message alarm indicators flag for the specified indicators.
	 * @param indics indicators describing the conditions under which the flag is set.
	 * @param messageAlarm enable message alarm indicators flag for the specified indicators.
	 */
	public void setEnableMessageAlarm (int[] indics, boolean messageAlarm)
	{
		addConditionedProperty ("MSGALARM", new ConditionedProperty (indics, Boolean.valueOf (messageAlarm)));
	}
	
	public ConditionedProperty[] getEnableMessageAlarm (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("MSGALARM", booleans, libraryName, true));
	}
	
	/**
	 * Set the notify on page down key for the specified indicators.
	 * @param indics indicators describing the conditions under which the flag is set.
	 * @param index integer index into keys
	 * @param notifyPageDownKeyText the page down key text.
	 */
	public void setNotifyOnPageDownKey (int[] indics, int index, String notifyPageDownKeyText)
	{
		addConditionedProperty ("PAGEDOWN", new ConditionedProperty (indics, Integer.valueOf (index),
																			notifyPageDownKeyText));
	}
	
	public ConditionedProperty[] getNotifyOnPageDownKey (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("PAGEDOWN", booleans, libraryName, true));
	}
	
	/**
	 * Set the notify on page up key for the specified indicators.
	 * @param indics indicators describing the conditions under which the flag is set.
	 * @param index integer index into keys
	 * @param notifyPageUpKeyText the page up key text.
	 */
	public void setNotifyOnPageUpKey (int[] indics, int index, String notifyPageUpKeyText)
	{
		addConditionedProperty ("PAGEUP", new ConditionedProperty (indics, Integer.valueOf (index),
																		notifyPageUpKeyText));
	}
	
	public ConditionedProperty[] getNotifyOnPageUpKey (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("PAGEUP", booleans, libraryName, true));
	}
	
	/**
	 * Set the notify on print key for the specified indicators.
	 * @param indics indicators describing the conditions under which the flag is set.
	 * @param index integer index into keys
	 * @param notifyPrintKeyValue the print key value.
	 * @param notifyPrintKeyText the print key text.
	 */
	public void setNotifyOnPrintKey (int[] indics, int index, String notifyPrintKeyValue, String notifyPrintKeyText)
	{
		addConditionedProperty ("PRINT", new ConditionedProperty (indics, Integer.valueOf (index),
																			notifyPrintKeyValue, notifyPrintKeyText));
	}
	
	public ConditionedProperty[] getNotifyOnPrintKey (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("PRINT", booleans, libraryName, true));
	}
	
	/**
	 * Set the notify on valid command key and its text.
	 * @param notifyValidCommandKey the valid command key value.
	 * @param notifyValidCommandKeyText the valid command key text.
	 */
	public void setNotifyOnValidCommandKey( int notifyValidCommandKey, String notifyValidCommandKeyText ) {
		setNotifyOnValidCommandKey( notifyValidCommandKey );
		setNotifyOnValidCommandKeyText( notifyValidCommandKeyText );
	}


	/**
	 * Set the notify on valid command key.
	 * @param notifyValidCommandKey the valid command key value.
	 */
		public void setNotifyOnValidCommandKey( int notifyValidCommandKey ) {
			// Setting the key also marks the key text as set here, so its text no longer comes
			// from the file even if never set.
			notifyOnValidCommandKeySet = true;
			this.notifyOnValidCommandKey = notifyValidCommandKey;
		}

		public int getNotifyOnValidCommandKey () {
		// Only a key set on this record overrides the file's value.
		if( notifyOnValidCommandKeySet )
		{
			return (notifyOnValidCommandKey);
		}
		else
		{
			return( displayFileObject.getNotifyOnValidCommandKey() );
		}
	}

	/**
	 * Set the notify on valid command key text.
	 * @param notifyValidCommandKeyText the valid command key text.
	 */
	public void setNotifyOnValidCommandKeyText( String notifyValidCommandKeyText )
	{
		this.notifyOnValidCommandKeyText = notifyValidCommandKeyText;
	}

	public String getNotifyOnValidCommandKeyText()
	{
		// Depends on the key flag, since setting only the text does not raise it.
		if( notifyOnValidCommandKeySet )
		{
			return( notifyOnValidCommandKeyText );
		}
		else
		{
			return( displayFileObject.getNotifyOnValidCommandKeyText() );
		}
	}

	/**
	 * Set the window border attributes for the specified indicators.
	 * @param indics indicators describing the conditions under which the flag is set.
	 * @param border the window border attributes.
	 */
	public void setWindowBorderAttributes (int[] indics, String[] border)
	{
		addConditionedProperty ("WDWBORDER", new ConditionedProperty (indics, border));
	}
	
	public ConditionedProperty[] getWindowBorderAttributes (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("WDWBORDER", booleans, libraryName, true));
	}
	
	/**
	 * Set the check for the specified indicators.
	 * @param indics indicators describing the conditions under which the flag is set.
	 * @param values values for check
	 */
	public void setCheckValidation (int[] indics, String[] values)
	{
		// The strings are turned into a single int before storing, so only that value is kept.
		setCheckValidation (indics, DisplayFieldObject.convertCheckParams (values));
	}

	/**
	 * Set the check for the specified indicators.
	 * @param indics indicators describing the conditions under which the flag is set.
	 * @param value the check for the specified indicators.
	 */
	public void setCheckValidation (int[] indics, int value)
	{
		addConditionedProperty ("CHECK", new ConditionedProperty (indics, Integer.valueOf (value)));
	}
	
	public ConditionedProperty[] getCheckValidation (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("CHECK", booleans, libraryName, true));
	}
	
	/**
	 * Set the change input defaults list.
	 * @param changeInputDefaults the indicator list.
	 */
	public void setChangeInputDefaults( String[] changeInputDefaults )
	{
		// Once set, a null list here still overrides the file's list.
		changeInputDefaultsSet = true;
		this.changeInputDefaults = changeInputDefaults;
	}

	/**
	 * Get the change input defaults list, or the display file's list if not set here.
	 * @return the indicator list.
	 */
	public String[] getChangeInputDefaults()
	{
		if( changeInputDefaultsSet )
		{
			return( changeInputDefaults );
		}
		else
		{
			return( displayFileObject.getChangeInputDefaults() );
		}
	}

	/**
	 * Set the entry field attributes for the specified indicators.
	 * @param indics indicators describing the conditions under which the flag is set.
	 * @param entryField the entry field attributes.
	 */
	public void setEntryFieldAttributes (int[] indics, String[] entryField)
	{
		addConditionedProperty ("ENTFLDATR", new ConditionedProperty (indics, entryField));
	}
	
	public ConditionedProperty[] getEntryFieldAttributes (boolean[] booleans, String libraryName)
	{
		return (getConditionedProperties ("ENTFLDATR", booleans, libraryName, true));
	}
	
	/**
	 * Set the descriptive text for an indicator.
	 * @param indicator the specified indicator (1-99).
	 * @param text the descriptive text.
	 */
	public void setDescriptiveTextForIndicator( int indicator, String text )
	{
		// An out-of-range indicator is dropped without notice; the set flag is written first, so
		// at an index that fits only the flag array it could be set with no text.
		try
		{
			descriptiveTextSet[indicator] = true;
			descriptiveText[indicator] = text;
		}
		catch( Exception x )
		{
			// These should only be 1-99
		}
	}

	/**
	 * Get the descriptive text for an indicator.
	 * @param indicator the specified indicator (1-99).
	 */
	public String getDescriptiveTextForIndicator( int indicator )
	{
		try
		{
			// Text never set here comes from the display file.
			if( descriptiveTextSet[indicator] )
			{
				return( descriptiveText[indicator] );
			}
			else
			{
				return( displayFileObject.getDescriptiveTextForIndicator( indicator ) );
			}
		}
		catch( Exception x )
		{
			// These should only be 1-99
			return( null );
		}
	}

	/**
	 * Set if the data fields for this record should be validated to be numeric.
	 * @param value boolean value.
	 */
	public void setValidateNumeric( boolean value )
	{
		// The set flag lets false here override a true value from the display file.
		setValidateNumeric = true;
		validateNumeric = value;
	}

	/**
	 * @return if the data fields for this record should be validated to be numeric.
	 */
	public boolean getValidateNumeric()
	{
		// Without a local setting the display file's value is used.
		if( setValidateNumeric )
		{
			return( validateNumeric );
		}
		else
		{
			return( displayFileObject.getValidateNumeric() );
		}
	}

	/**
	 * Set whether text should be word wrapped within lines.
	 * @param b boolean value.
	 */
	public void setWordWrap( boolean b )
	{
		// The set flag lets a local false override the file.
		setWordWrap = true;
		wordWrap = b;
	}

	/**
	 * @return true if text should be word wrapped within lines.
	 */
	public boolean getWordWrap()
	{
		if( setWordWrap )
		{
			return( wordWrap );
		}
		else
		{
			return( displayFileObject.getWordWrap() );
		}
	}

	/**
	 * @return true if this record contains input capable fields.
	 */
	public boolean hasInputCapableFields()
	{
		// Null means fields were never set; no fields means no input capability.
		if( displayFieldObjects == null )
			return( false );
		for( int i=0; i<displayFieldObjects.length; ++i )
		{
			if( displayFieldObjects[i].getDDSField().isInputCapable() )
				return( true );
		}
		return( false );
	}

	/**
	 * @param indics the indicator values used to decide which fields are conditioned in.
	 * @param libraryName passed on to the condition check of each field.
	 * @param numberOfColumns the number of columns in the result screen
	 * @returns an integer array with the first position being the start line
	 *		and the second position being the end line, or null if the record has no fields.
	 */
	public int[] getLinesOccupied( boolean[] indics, String libraryName, int numberOfColumns )
	{
		DDSField field;
		int result[] = null;
		int maxLine = 0;
		// Starts far above any real line so the first counted field always lowers it.
		int minLine = 3000;
		int x;
		int line;
		int column;
		int length;
		int maxLineForField;
		
		// Null is returned only when fields were never set; a record whose fields are all
		// conditioned out still gets an array.
		if( displayFieldObjects == null )
			return( result );

		for( int i=0; i<displayFieldObjects.length; ++i )
		{
			field = displayFieldObjects [i].getDDSField();
			// Only fields whose own conditioning holds for these indicators count toward the
			// occupied lines.
			if( ConditionedProperty.meetsCondition( field.getConditioningAsIntTokens(), indics, libraryName ) )
			{
				line = field.getLine();
				// Fields with a negative line are skipped, so they never affect either bound.
				if( line >= 0 )
				{
					column = field.getColumn();
					length = field.getLength();

					// Determine the maximum line used by fields used by this record

					x = line;
					// A field that runs past the last column spills onto later lines; e.g. with 80
					// columns, a field at column 70 of length 20 adds 90 / 80 = 1 line, so it ends
					// one line below its start.
					x += ( column + length ) / numberOfColumns;
					if( maxLine < x )
						maxLine = x;

					// The minimum line is the lowest starting line of any field

					maxLineForField = line;
					if( minLine > maxLineForField )
						minLine = maxLineForField;
				}
			}
		}
		// If no field was counted, minLine is still 3000 and maxLine is 0; clamping makes the
		// result {0, 0} instead of an inverted range.
		if( minLine > maxLine )
			minLine = maxLine;
		result = new int[2];
		result[0] = minLine;
		result[1] = maxLine;
		return( result );
	}
}
