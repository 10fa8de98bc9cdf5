package com.welbenex.dds;

import com.welbenex.term.GUIHandler;
import com.welbenex.term.ScreenHandler;

import java.awt.Component;
import java.awt.Container;
import java.math.BigDecimal;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DDSController
{
	private static final Logger LOGGER = Logger.getLogger(DDSController.class
			.getName());

	protected static final String FORCE_TRACE_PROPERTY = "DDSTRACE";

	public static final int DISPLAY_TYPE_CHARACTER = 1;

	public static final int DISPLAY_TYPE_DEFAULT = DISPLAY_TYPE_CHARACTER;

	public static final int ERROR_OK = 0;
	/**
	 * Error codes sit at the bottom of the int range, apart from the small positive warning codes
	 * and 0 for OK.
	 */
	public static final int ERROR_MISC = -2147483648;

	public static final int ERROR_READ_SUBFILE_RECORD_DOES_NOT_EXIST = -2147483647;
	public static final int ERROR_READ_NEXT_SUBFILE_RECORD_DOES_NOT_EXIST = -2147483646;
	public static final int ERROR_WRITE_SUBFILE_RECORD_ALREADY_EXISTS = -2147483645;
	public static final int ERROR_REWRITE_SUBFILE_RECORD_DOES_NOT_EXIST = -2147483644;

	public static final int WARNING_WRITE_SUBFILE_MAX_RECORDS_REACHED = 1;
	public static final int WARNING_WRITE_SUBFILE_MAX_RECORDS_OVERFLOW = 2;

	protected String filename = null;
	protected int displayType = DISPLAY_TYPE_DEFAULT;
	protected Object system = null;

	protected boolean isOpen = false;

	protected DDSFile file = null;
	protected DisplayFileObject fileObject = null;
	protected AS400TransactionDevice device = null;
	protected ScreenHandler term = null;
	protected String[] recordNames = null;
	protected boolean[] indicators = null;
	protected Object[] fieldValues = null;
	protected String currentRecord = null;
	protected DisplayRecordObject currentRecordObject = null;
	protected DisplayRecordObject currentControlRecordObject = null;
	protected DisplayFieldObject[] currentRecordObjectFields = null;
	/**
	 * The value is -1 when no subfile record position is known.
	 */
	protected int currentRecordNumber = -1; // subfile only
	protected boolean currentRecordChanged = true;
	protected boolean initializedDevice = false;
	protected int lastSavedFieldIndex = -1;
	protected boolean traceMode = false;
	protected boolean forceTrace = false;

	// Construct the controller with a known filename
	// The display type will be set to "character" by default.
	public DDSController(final String filename)
	{
		this(filename, DISPLAY_TYPE_DEFAULT);

	} // public DDSController(String filename)

	// Construct the controller with a known filename and a known display type
	// Only the Character display type is supported at the current time.
	public DDSController(final String filename, final int displayType)
	{
		this(filename, displayType, null);

	} // public DDSController(String filename, int displayType)

	public DDSController(final String filename, final int displayType,
			final Object system)
	{
		this.filename = filename;
		this.displayType = displayType;
		this.system = system;

		try
		{
			// Tracing can be forced on through a system property
			this.forceTrace = System.getProperty(FORCE_TRACE_PROPERTY) != null;

		} // try
		catch (final Exception ignore)
		{
			// The system property could not be read
		}

	} // public DDSController(String filename, int displayType, Object
		// system)

	public void setTraceMode(boolean mode)
	{
		if (isTrace())
		{
			trace("Called setTraceMode(" + mode + ")");
		}

		traceMode = mode;

		if (!traceMode && forceTrace)
		{
			trace("NOTE:  Trace mode is still active because it was forced on by "
					+ FORCE_TRACE_PROPERTY + " property");
		}

	} // public void setTraceMode(boolean mode)

	public boolean getTraceMode()
	{
		return isTrace();

	} // public boolean getTraceMode()

	public boolean isTraceMode()
	{
		return isTrace();

	} // public boolean isTraceMode()

	private boolean isTrace()
	{
		return (traceMode || forceTrace);

	} // private boolean isTrace()

	private void trace(final String out)
	{
		System.out.println("DDSController: " + out);

	} // private void trace(String out)

	private void trace(final Throwable e)
	{
		trace("---- Start of stack trace ----");

		if (e != null)
		{
			// The stack trace goes to the logger at WARNING, while the start and end markers go to
			// standard output.
			LOGGER.log(Level.WARNING, e.getMessage(), e);

		} // if

		trace("---- End of stack trace ----");

	} // private void trace(Throwable e)

	private ScreenHandler createScreenHandler()
	{
		ScreenHandler term = null;

		try
		{
			if (displayType == DISPLAY_TYPE_CHARACTER)
			{
				if (isTrace())
				{
					trace("Creating character display");
				}

				term = new GUIHandler();

			} // if (displayType = DISPLAY_TYPE_CHARACTER)
			else
			{
				if (isTrace())
				{
					trace("Unknown display type was given, unable to create display");
				}

			} // else

		} // try
		catch (final Throwable t)
		{
			if (isTrace())
			{
				trace(t);
			}

		} // catch(Throwable t)

		return term;

	} // private ScreenHandler createScreenHandler()

	public String getFilename()
	{
		return filename;

	} // public String getFilename()

	public int getDisplayType()
	{
		return displayType;

	} // public int getDisplayType()

	public boolean open()
	{
		if (isTrace())
		{
			trace("Called open()");
		}

		if (isOpen)
		{
			if (isTrace())
			{
				trace("File is already open, returning false");
			}

			return false;

		} // if (isOpen)

		if (filename == null)
		{
			if (isTrace())
			{
				trace("Filename is null, returning false");
			}

			return false;

		} // if (filename == null)

		try
		{
			file = new DDSFile(filename);

			if (!file.exists())
			{
				if (isTrace())
				{
					trace("The file '" + filename
							+ "' does not exist or is not in the classpath, returning false");
				}

				return false;

			} // if (!file.exists())

		} // try
		catch (final Exception e)
		{
			if (isTrace())
			{
				trace("An exception occurred opening file: '" + filename + "'.");
				trace(e);
			}

			return false;

		} // catch(Exception e)

		fileObject = file.getDisplayFileObject();

		isOpen = true;

		if (isTrace())
		{
			trace("Open operation successful, returning true");
		}

		return true;

	} // public boolean open()

	// You should call close once the DDS Controller is done being used.
	public boolean close()
	{
		if (isTrace())
		{
			trace("Called close()");
		}

		if (!isOpen)
		{
			if (isTrace())
			{
				trace("The file is not open, returning true");
			}

			return true;

		} // if (!isOpen)

		if (currentRecordObject != null)
		{
			if (isTrace())
			{
				trace("Deallocating the last current record display object");
			}

			// The control record is released only together with the data record, matching the way
			// it is allocated in initCurrentRecord.
			file.deallocateDisplayRecordObject(currentRecordObject);

			if (currentControlRecordObject != null)
			{
				file.deallocateDisplayRecordObject(currentControlRecordObject);

				currentControlRecordObject = null;

			} // if (currentControlRecordObject != null)

			currentRecordObject = null;
			currentRecordObjectFields = null;
			currentRecordChanged = true;
			currentRecordNumber = -1;
			lastSavedFieldIndex = -1;

			if (isTrace())
			{
				trace("Done");
			}

		} // if (currentRecordObject != null)

		if (isTrace())
		{
			trace("Closing display device");
		}

		if (term != null)
		{
			term.end();
			term = null;

		} // if (term != null)

		if (device != null)
		{
			device.close();
			device = null;

		} // if (device != null)

		initializedDevice = false;

		if (isTrace())
		{
			trace("Closing DDS file");
		}

		// Releases the terminal and the device before the file. The device reference is cleared
		// and initializedDevice is reset, so the next use creates them again.
		file.close();
		file = null;
		fileObject = null;
		recordNames = null;
		isOpen = false;

		if (isTrace())
		{
			trace("Close operation successful, returning true");
		}

		return true;

	} // public boolean close()

	public Component getDisplayComponent()
	{
		if (isTrace())
		{
			trace("Called getDisplayComponent()");
		}

		if (!initializedDevice)
		{
			if (!initializeDevice())
			{
				return null;

			} // if (!initializeDevice())

		} // if (!initializedDevice)

		if (term != null)
		{
			final Container cont = term.getPanelForWindow();

			if (isTrace())
			{
				if (cont == null)
				{
					trace("No display component exists, returning null");
				}
				else
				{
					trace("Display component exists, returning the component");
				}

			} // if (isTrace())

			return cont;

		} // if (term != null)

		if (isTrace())
		{
			trace("No display component exists, returning null");
		}

		return null;

	} // public Component getDisplayComponent()

	public String[] getRecordNames()
	{
		if (isTrace())
		{
			trace("Called getRecordNames()");
		}

		if (!isOpen)
		{
			if (isTrace())
			{
				trace("A DDS file has not been opened, returning null");
			}

			return null;

		} // if (!isOpen)

		if (recordNames != null)
		{
			if (isTrace())
			{
				trace("Returning same list of record names as before");
			}

			return recordNames;

		} // if (recordNames != null)

		if (isTrace())
		{
			trace("Building list of record names");
		}

		final Vector vec = new Vector();

		// The record list is built once per open and cached. A file with no records yields null,
		// not an empty array, and it will be scanned again on the next call.
		if (file.seek(0))
		{
			while (true)
			{
				final DDSRecord rec = file.readNext();

				if (rec == null)
				{
					break;

				} // if (rec == null)

				final String name = rec.getName();

				if (isTrace())
				{
					trace("Adding record name '" + name + "' to the list");

				} // if (isTrace())

				vec.addElement(name);

			} // while (true)

		} // if (file.seek(0))

		if (isTrace())
		{
			trace("Returning list of record names");

		} // if (isTrace())

		final int size = vec.size();

		if (size == 0)
		{
			return null;

		} // if (size == 0)

		recordNames = new String[size];
		vec.copyInto(recordNames);

		return recordNames;

	} // public String[] getRecordNames()

	public boolean isSeparateIndicatorArea()
	{
		if (isTrace())
		{
			trace("Called getUseSeparateIndicatorArea()");

		} // if (isTrace())

		// Returns true when no file is open.
		final boolean b = ((fileObject == null) || fileObject
				.getUseSeparateIndicatorArea());

		if (isTrace())
		{
			trace("Returning " + b);

		} // if (isTrace())

		return b;

	} // public boolean isSeparateIndicatorArea()

	public String getCurrentRecord()
	{
		return currentRecord;

	} // public String getCurrentRecord()

	public void setCurrentRecord(final String record)
	{
		if (isTrace())
		{
			trace("Called setCurrentRecord(" + record + ")");
		}

		// Record names are compared case-insensitively. Re-selecting the same record keeps its
		// allocated objects, indicators and field values.
		if (((record == null) && (currentRecord == null))
				|| ((record != null) && (record.equalsIgnoreCase(currentRecord))))
		{
			if (isTrace())
			{
				trace("The record is already the current record, returning");
			}

			return;

		} // if (((record == null) && (currentRecord == null)) || ((record !=
			// null) && (record.equalsIgnoreCase(currentRecord))))

		if (currentRecordObject != null)
		{
			if (isTrace())
			{
				trace("Deallocating the last current record display object");
			}

			file.deallocateDisplayRecordObject(currentRecordObject);

			if (currentControlRecordObject != null)
			{
				file.deallocateDisplayRecordObject(currentControlRecordObject);
				currentControlRecordObject = null;

			} // if (currentControlRecordObject != null)

			currentRecordObject = null;
			currentRecordObjectFields = null;
			// Indicators and field values are tied to the old record's layout and indexes, so they
			// are dropped when the record changes.
			indicators = null;
			fieldValues = null;
			currentRecordNumber = -1;
			lastSavedFieldIndex = -1;

			if (isTrace())
			{
				trace("Done");
			}

		} // if (currentRecordObject != null)

		// The record is allocated lazily on the next access that checks currentRecordChanged.
		// Nothing is validated here.
		currentRecord = record;
		currentRecordChanged = true;

		if (isTrace())
		{
			trace("Current record is now set to '" + currentRecord
					+ "', returning");
		}

	} // public void setCurrentRecord(String record)

	private boolean initCurrentRecord()
	{
		if (isTrace())
		{
			trace("Initializing the current record, '" + currentRecord + "'");
		}

		if ((currentRecord != null) && (currentRecordChanged))
		{
			if (isTrace())
			{
				trace("Allocating the current record display object");
			}

			currentRecordObject = file
					.allocateDisplayRecordObject(currentRecord);

			if (currentRecordObject == null)
			{
				if (isTrace())
				{
					trace("Could not allocate the current record display object, returning");
				}

				return false;

			} // if (currentRecordObject == null)

			if (isTrace())
			{
				trace("Done");
			}

			if (currentRecordObject.getSubfileRecord())
			{
				if (isTrace())
				{
					trace("The record is a subfile record, allocating its control record display object");
				}

				currentControlRecordObject = file
						.allocateDisplayRecordObjectAfter(currentRecord);

				if (currentControlRecordObject == null)
				{
					file
							.deallocateDisplayRecordObject(currentRecordObject);
					currentRecordObject = null;
					lastSavedFieldIndex = -1;

					if (isTrace())
					{
						trace("Could not allocate its control record, returning");
					}

					return false;

				} // if (currentControlRecordObject == null)

				if (isTrace())
				{
					trace("Done");
				}

			} // if (currentRecordObject.getSubfileRecord())

			// A new record starts with no subfile position, so readNextModifiedSubfile begins
			// again at record 1.
			currentRecordNumber = -1;

			final DisplayFieldObject[] fields = currentRecordObject
					.getFields();

			if (isTrace())
			{
				trace("Creating list of record fields");

			} // if (isTrace())

			final Vector vec = new Vector();

			if (fields != null)
			{
				for (int i = 0; i < fields.length; i++)
				{
					final DisplayFieldObject field = fields[i];
					final DDSField ddsf = field.getDDSField();
					final char usage = ddsf.getUsage();
					final String name = ddsf.getName();

					// Skips unnamed constants (usage blank and no name). This array defines the
					// field indexes used everywhere else, so changing this filter shifts every
					// index and every buffer mapping.
					if (!((usage == ' ') && ((name == null) || (name.trim()
							.length() == 0))))
					{
						if (isTrace())
						{
							trace("Adding field '" + name + "' to the list");

						} // if (isTrace())

						vec.addElement(field);

					} // if
					// (!((usage == ' ') && ((name == null) ||
					// (name.trim().length() == 0))))

				} // for (int i = 0; i < fields.length; i++)

			} // if (fields != null)

			final int size = vec.size();

			if (size != 0)
			{
				currentRecordObjectFields = new DisplayFieldObject[size];
				vec.copyInto(currentRecordObjectFields);

			} // if (size != 0)

			// Cleared only on success. After any failure the next access tries to initialise
			// again.
			currentRecordChanged = false;

			if (isTrace())
			{
				trace("Record initialization successful, returning");
			}

			return true;

		} // if ((currentRecord != null) && (currentRecordChanged))
		else
		{
			if (isTrace())
			{
				trace("The current record is already initialized or is null, returning");
			}

			// Also returns false when the record is already initialised. Callers only invoke this
			// method while currentRecordChanged is true, so in that path false always means
			// failure.
			return false;

		} // else

	} // private boolean initCurrentRecord()

	public boolean isSubfileRecord()
	{
		if (currentRecordChanged)
		{
			if (!initCurrentRecord())
			{
				return false;

			} // if (!initCurrentRecord())

		} // if (currentRecordChanged)

		if (currentRecordObject == null)
		{
			return false;

		} // if (currentRecordObject == null)

		return currentRecordObject.getSubfileRecord();

	} // public boolean isSubfileRecord()

	public int getCurrentSubfileRecordNumber()
	{
		return currentRecordNumber;

	} // public int getCurrentSubfileRecordNumber()

	public int[] getOptionIndicators()
	{
		final Vector vec = getOptionIndicatorsAsVector();

		if (vec == null)
		{
			return null;

		} // if (vec == null)

		final int size = vec.size();

		if (size == 0)
		{
			return null;

		} // if (size == 0)

		final int[] ar = new int[size];

		for (int i = 0; i < size; i++)
		{
			ar[i] = ((Integer) vec.elementAt(i)).intValue();

		} // for (int i = 0; i < size; i++)

		return ar;

	} // public int[] getOptionIndicators()

	public Vector<Integer> getOptionIndicatorsAsVector()
	{
		if (currentRecordChanged)
		{
			if (!initCurrentRecord())
			{
				return null;

			} // if (!initCurrentRecord())

		} // if (currentRecordChanged)

		if (currentRecordObject == null)
		{
			return null;

		} // if (currentRecordObject == null)

		return currentRecordObject.getOptionIndicators();

	} // public Vector<Integer> getOptionIndicatorsAsVector()

	public int[] getResponseIndicators()
	{
		final Vector vec = getResponseIndicatorsAsVector();

		if (vec == null)
		{
			return null;

		} // if (vec == null)

		final int size = vec.size();

		if (size == 0)
		{
			return null;

		} // if (size == 0)

		final int[] ar = new int[size];

		for (int i = 0; i < size; i++)
		{
			ar[i] = ((Integer) vec.elementAt(i)).intValue();

		} // for (int i = 0; i < size; i++)

		return ar;

	} // public int[] getResponseIndicators()

	public Vector<Integer> getResponseIndicatorsAsVector()
	{
		if (currentRecordChanged)
		{
			if (!initCurrentRecord())
			{
				return null;

			} // if (!initCurrentRecord())

		} // if (currentRecordChanged)

		if (currentRecordObject == null)
		{
			return null;

		} // if (currentRecordObject == null)

		return currentRecordObject.getResponseIndicators();

	} // public Vector<Integer> getResponseIndicatorsAsVector()

	public void clearAll()
	{
		if (isTrace())
		{
			trace("Called clearAll()");

		} // if (isTrace())

		clearAllIndicatorValues();
		clearAllFieldValues();

		if (isTrace())
		{
			trace("Returning");

		} // if (isTrace())

	} // public void clearAll()

	public void clearAllIndicatorValues()
	{
		if (isTrace())
		{
			trace("Called clearAllIndicatorValues()");

		} // if (isTrace())

		if (indicators == null)
		{
			indicators = new boolean[100];

			return;

		} // if (indicators == null)

		for (int i = 0; i < 100; i++)
		{
			indicators[i] = false;

		} // for (int i = 0; i < 100; i++)

		if (isTrace())
		{
			trace("Done");

		} // if (isTrace())

	} // public void clearAllIndicatorValues()

	public boolean getIndicatorValue(final int ind)
	{
		// Indicators are numbered 1 to 99, and slot 0 of the 100-element array is never used by
		// this accessor. Out-of-range numbers and an unset array read as false.
		if ((indicators == null) || (ind < 1) || (ind > 99))
		{
			return false;

		} // if ((indicators == null) || (ind < 1) || (ind > 99))

		return (indicators[ind]);

	} // public boolean getIndicatorValue(int ind)

	public boolean setIndicatorValue(final int ind, final boolean value)
	{
		if (isTrace())
		{
			trace("Called setIndicatorValue(" + ind + ", " + value + ")");

		} // if (isTrace())

		if ((ind < 1) || (ind > 99))
		{
			if (isTrace())
			{
				trace("Indicator must be between 1 and 99, returning false");

			} // if (isTrace())

			return false;

		} // if ((ind < 1) || (ind > 99))

		if (indicators == null)
		{
			indicators = new boolean[100];

		} // if (indicators == null)

		indicators[ind] = value;

		if (isTrace())
		{
			trace("Indicator value was set to " + value + ", returning true");

		} // if (isTrace())

		return true;

	} // public boolean setIndicatorValue(int ind, boolean value)

	public boolean[] getIndicatorValues()
	{
		if (indicators == null)
		{
			indicators = new boolean[100];

		} // if (indicators == null)

		// Returns the live array, so a caller's changes to it affect what is sent on the next
		// write.
		return indicators;

	} // public boolean[] getIndicatorValues()

	public boolean setIndicatorValues(final boolean[] inds)
	{
		if (isTrace())
		{
			trace("Called setIndicatorValues(boolean[])");

		} // if (isTrace())

		if (inds == null)
		{
			if (isTrace())
			{
				trace("Cannot set indicator values using null, returning false");

			} // if (isTrace())

			return false;

		} // if (inds == null)

		if (indicators == null)
		{
			indicators = new boolean[100];

		} // if (indicators == null)

		// Copies by array position, including slot 0. Input longer than 100 entries is truncated,
		// and a shorter array leaves the higher indicators unchanged.
		int length = inds.length;

		if (length > 100)
		{
			length = 100;

		} // if (length > 100)

		for (int i = 0; i < length; i++)
		{
			indicators[i] = inds[i];

		} // for (int i = 0; i < length; i++)

		if (isTrace())
		{
			trace("Indicator values were set successfully, returning true");

		} // if (isTrace())

		return true;

	} // public boolean setIndicatorValues(boolean[] inds)

	public int getNumberOfFields()
	{
		if (currentRecordChanged)
		{
			if (!initCurrentRecord())
			{
				return 0;

			} // if (!initCurrentRecord())

		} // if (currentRecordChanged)

		if (currentRecordObject == null)
		{
			return 0;

		} // if (currentRecordObject == null)

		if (currentRecordObjectFields == null)
		{
			return 0;

		} // if (currentRecordObjectFields == null)

		return currentRecordObjectFields.length;

	} // public int getNumberOfFields()

	public String getFieldName(final int index)
	{
		final int numberOfFields = this.getNumberOfFields();

		if ((index < 0) || (index >= numberOfFields))
		{
			return null;

		} // if ((index < 0) || (index >= numberOfFields))

		return currentRecordObjectFields[index].getDDSField().getName();

	} // public String getFieldName(int index)

	public int getFieldLength(final int index)
	{
		final int numberOfFields = this.getNumberOfFields();

		if ((index < 0) || (index >= numberOfFields))
		{
			return -1;

		} // if ((index < 0) || (index >= numberOfFields))

		return currentRecordObjectFields[index].getDDSField().getLength();

	} // public int getFieldLength(int index)

	public char getFieldDatatype(final int index)
	{
		final int numberOfFields = this.getNumberOfFields();

		if ((index < 0) || (index >= numberOfFields))
		{
			return ' ';

		} // if ((index < 0) || (index >= numberOfFields))

		return currentRecordObjectFields[index].getDDSField().getDatatype();

	} // public char getFieldDatatype(int index)

	public int getFieldDecimalPositions(final int index)
	{
		final int numberOfFields = this.getNumberOfFields();

		if ((index < 0) || (index >= numberOfFields))
		{
			return -1;

		} // if ((index < 0) || (index >= numberOfFields))

		return currentRecordObjectFields[index].getDDSField()
				.getDecimalPositions();

	} // public int getFieldDecimalPositions(int index)

	public char getFieldUsage(final int index)
	{
		final int numberOfFields = this.getNumberOfFields();

		if ((index < 0) || (index >= numberOfFields))
		{
			return ' ';

		} // if ((index < 0) || (index >= numberOfFields))

		return currentRecordObjectFields[index].getDDSField().getUsage();

	} // public char getFieldUsage(int index)

	public void clearAllFieldValues()
	{
		if (isTrace())
		{
			trace("Called clearAllFieldValues()");

		} // if (isTrace())

		// Discard all field values; they are reallocated on the next set
		fieldValues = null;

		if (isTrace())
		{
			trace("Done");

		} // if (isTrace())

	} // public void clearAllFieldValues()

	public int getIndexOfField(final String name)
	{
		if (name == null)
		{
			return -1;

		} // if (name == null)

		// First, check last result
		if ((lastSavedFieldIndex >= 0) && (currentRecordObjectFields != null)
				&& (lastSavedFieldIndex < currentRecordObjectFields.length))
		{
			try
			{
				if (name.equalsIgnoreCase(currentRecordObjectFields[lastSavedFieldIndex]
						.getDDSField().getName()))
				{
					return lastSavedFieldIndex;

				} // if
				// (name.equalsIgnoreCase(currentRecordObjectFields[lastSavedFieldIndex].getDDSField().getName()))

			} // try
			catch (final Exception ignore)
			{
				// Fall back to the full search below
			}

		} // if ((lastSavedFieldIndex >= 0) && (currentRecordObjectFields !=
			// null) && (lastSavedFieldIndex < currentRecordObjectFields.length))

		final int numberOfFields = this.getNumberOfFields();

		for (int i = 0; i < numberOfFields; i++)
		{
			if (name.equalsIgnoreCase(currentRecordObjectFields[i]
					.getDDSField().getName()))
			{
				lastSavedFieldIndex = i;
				return i;

			} // if

		} // for

		return -1;

	} // public int getIndexOfField(String name)

	public String getFieldValueAsString(final String fieldName)
	{
		final Object obj = this.getFieldValue(fieldName);

		if (obj == null)
		{
			return null;

		} // if (obj == null)

		return obj.toString();

	} // public String getFieldValueAsString(String fieldName)

	public String getFieldValueAsString(final int index)
	{
		final Object obj = this.getFieldValue(index);

		if (obj == null)
		{
			return null;

		} // if (obj == null)

		return obj.toString();

	} // public String getFieldValueAsString(int index)

	public Object getFieldValue(final String fieldName)
	{
		return this.getFieldValue(this.getIndexOfField(fieldName));

	} // public Object getFieldValue(String fieldName)

	public Object getFieldValue(final int index)
	{
		final int numberOfFields = this.getNumberOfFields();

		if ((index < 0) || (index >= numberOfFields))
		{
			return null;

		} // if ((index < 0) || (index >= numberOfFields))

		if (fieldValues == null)
		{
			return null;

		} // if (fieldValues == null)

		return this.fieldValues[index];

	} // public Object getFieldValue(int index)

	public boolean setFieldValue(final String fieldName, final Object value)
	{
		if (isTrace())
		{
			trace("Called setFieldValue('" + fieldName + "', " + value + ")");

		} // if (isTrace())

		return this.setFieldValue(this.getIndexOfField(fieldName), value);

	} // public boolean setFieldValue(String fieldName, Object value)

	public boolean setFieldValue(final int index, final Object value)
	{
		if (isTrace())
		{
			trace("Called setFieldValue(" + index + ", " + value + ")");

		} // if (isTrace())

		final int numberOfFields = this.getNumberOfFields();

		if ((index < 0) || (index >= numberOfFields))
		{
			if (isTrace())
			{
				trace("The field does not exist, returning false");

			} // if (isTrace())

			return false;

		} // if ((index < 0) || (index >= numberOfFields))

		// Sized to the current record's field count. clearAllFieldValues or a record change
		// discards the array, and the next set reallocates it.
		if (fieldValues == null)
		{
			fieldValues = new Object[numberOfFields];

		} // if (fieldValues == null)

		this.fieldValues[index] = value;

		if (isTrace())
		{
			trace("Field value set successfully, returning true");

		} // if (isTrace())

		return true;

	} // public boolean setFieldValue(int index, Object value)

	private byte[] allocateOutputBuffer()
	{
		return this.allocateBuffer(true);

	} // private byte[] allocateOutputBuffer()

	private byte[] allocateInputBuffer()
	{
		return this.allocateBuffer(false);

	} // private byte[] allocateInputBuffer()

	private byte[] allocateBuffer(final boolean isOutputBuffer)
	{
		final int fields = this.getNumberOfFields();
		int size = 0;

		for (int i = 0; i < fields; i++)
		{
			final DisplayFieldObject field = currentRecordObjectFields[i];
			final DDSField ddsField = field.getDDSField();
			final char usage = ddsField.getUsage();
			int offset = 0;

			if (isOutputBuffer)
			{
				// Input-only fields have no place in the output buffer. Every other usage is
				// written out.
				if (usage == 'I')
				{
					continue;

				} // if (usage == 'I')

				offset = field.getOutputBufferOffset();

			} // if (isOutputBuffer)

			else
			{
				// Only fields that can be entered take part in the input buffer. Output-only
				// ('O'), unnamed constants (' '), 'M' and 'P' fields are left out here and in the
				// matching conversions, so both sides must use the same usage set.
				if ((usage == 'O') || (usage == ' ') || (usage == 'M')
						|| (usage == 'P'))
				{
					continue;

				} // if ((usage == 'O') || (usage == ' ') || (usage == 'M') ||
					// (usage == 'P'))

				offset = field.getInputBufferOffset();

			} // else

			// The buffer must reach the end of the field that lies farthest out, not the sum of
			// all lengths, because fields are placed at their own offsets and can leave gaps.
			// Fields at 0 (length 5) and 10 (length 3) give a 13-byte buffer.
			final int end = offset + ddsField.getLength();

			if (end > size)
			{
				size = end;

			} // if (end > size)

		} // for (int i = 0; i < fields; i++)

		return new byte[size];

	} // private byte[] allocateBuffer(boolean isOutputBuffer)

	private String convertToInternalForm(final DisplayFieldObject field,
			final String inputValue)
	{
		if (inputValue == null)
		{
			return inputValue;

		} // if (inputValue == null)

		final DDSField ddsField = field.getDDSField();

		if (ddsField == null)
		{
			return inputValue;

		} // if (ddsField == null)

		int decimalPositions = ddsField.getDecimalPositions();
		final char datatype = ddsField.getDatatype();

		if ((datatype == 'F') || (decimalPositions < 0))
		{
			return inputValue;

		} // if ((datatype == 'F') || (decimalPositions < 0))

		// Datatype 'D' is treated as a number with no decimal places, so "7.9" becomes "7".
		// Datatype 'F' and negative decimal positions pass the text through unchanged.
		if (datatype == 'D')
		{
			decimalPositions = 0;

		} // if (datatype == 'D')

		final String inputTrimmed = inputValue.trim();

		if (inputTrimmed.length() == 0)
		{
			return inputTrimmed;

		} // if (inputTrimmed.length() == 0)

		BigDecimal dec = null;

		try
		{
			dec = new BigDecimal(inputTrimmed);
			// ROUND_DOWN truncates the extra digits rather than rounding. For example, "12.349"
			// with 2 decimal positions becomes "12.34". A value that does not parse is passed
			// through trimmed.
			dec = dec.setScale(decimalPositions, BigDecimal.ROUND_DOWN);

		} // try
		catch (final Exception e)
		{
			// inputTrimmed might not be a number

		} // catch(Exception e)

		if (dec == null)
		{
			return inputTrimmed;

		} // if (dec == null)

		return dec.toString();

	} // private String convertToInternalForm(DisplayFieldObject field, String
		// inputValue)

	private String convertToExternalForm(final DisplayFieldObject field,
			final String inputValue)
	{
		final DDSField ddsField = field.getDDSField();

		if (ddsField == null)
		{
			return inputValue;

		} // if (ddsField == null)

		final int length = ddsField.getLength();
		int decimalPositions = ddsField.getDecimalPositions();
		final char datatype = ddsField.getDatatype();

		if ((datatype == 'F') || (decimalPositions < 0))
		{
			return inputValue;

		} // if ((datatype == 'F') || (decimalPositions < 0))

		if (datatype == 'D')
		{
			decimalPositions = 0;

		} // if (datatype == 'D')

		// First runs the raw buffer text through the AS400Field editor with edit code "P". The
		// edited text is then normalised to a plain BigDecimal string with the field's scale.
		final String s = AS400Field.getEditedValue(inputValue, length,
				decimalPositions, "P", null, null);

		if (s == null)
		{
			return null;

		} // if (s == null)

		final String st = s.trim();

		if (st.length() == 0)
		{
			return st;

		} // if (st.length() == 0)

		BigDecimal dec = null;

		try
		{
			dec = new BigDecimal(st);
			dec = dec.setScale(decimalPositions, BigDecimal.ROUND_DOWN);

		} // try
		catch (final Exception e)
		{
			// inputValue might not be a number

		} // catch(Exception e)

		if (dec == null)
		{
			return st;

		} // if (dec == null)

		return dec.toString();

	} // private String convertToExternalForm(DisplayFieldObject field, String
		// inputValue)

	private boolean fieldValuesFromByteArray(final byte[] b, final int offset,
			final int length)
	{
		return this.fieldValuesFromByteArray(b, offset, length, false);

	} // private boolean fieldValuesFromByteArray(byte b[], int offset, int
		// length)

	private boolean fieldValuesFromByteArray(final byte[] b, final int offset,
			final int length, final boolean fromOutputBuffer)
	{
		final int fields = this.getNumberOfFields();

		for (int i = 0; i < fields; i++)
		{
			final DisplayFieldObject field = currentRecordObjectFields[i];
			final DDSField ddsField = field.getDDSField();
			final char usage = ddsField.getUsage();
			String value = null;

			if (fromOutputBuffer)
			{
				if (usage == 'I')
				{
					continue;

				} // if (usage == 'I')

				value = convertToExternalForm(field, field
						.getValueFromOutputBuffer(b, offset, length));

				if (isTrace())
				{
					trace("Getting field '" + ddsField.getName()
							+ "' from output buffer, its value is now equal to '"
							+ value + "'");

				} // if (isTrace())

			} // if (fromOutputBuffer)

			else
			{
				if ((usage == 'O') || (usage == ' ') || (usage == 'M')
						|| (usage == 'P'))
				{
					continue;

				} // if ((usage == 'O') || (usage == ' ') || (usage == 'M') ||
					// (usage == 'P'))

				value = convertToExternalForm(field, field
						.getValueFromInputBuffer(b, offset, length));

				if (isTrace())
				{
					trace("Getting field '" + ddsField.getName()
							+ "' from input buffer, its value is now equal to '"
							+ value + "'");

				} // if (isTrace())

			} // else

			// Fields skipped by usage keep their previous value. Only the fields read from this
			// buffer are overwritten.
			setFieldValue(i, value);

		} // for (int i = 0; i < fields; i++)

		return true;

	} // private boolean fieldValuesFromByteArray(byte b[], int offset, int
		// length, boolean fromOutputBuffer)

	private boolean fieldValuesToByteArray(final byte[] b, final int offset,
			final int length)
	{
		return this.fieldValuesToByteArray(b, offset, length, true);

	} // private boolean fieldValuesToByteArray(byte b[], int offset, int
		// length)

	private boolean fieldValuesToByteArray(final byte[] b, final int offset,
			final int length, final boolean toOutputBuffer)
	{
		final int fields = this.getNumberOfFields();
		boolean valueSet = true;

		for (int i = 0; i < fields; i++)
		{
			final DisplayFieldObject field = currentRecordObjectFields[i];
			final DDSField ddsField = field.getDDSField();
			final char usage = ddsField.getUsage();

			if (toOutputBuffer)
			{
				if (usage == 'I')
				{
					continue;

				} // if (usage == 'I')

				Object obj = this.getFieldValue(i);

				if (obj != null)
				{
					obj = obj.toString();

				} // if (obj != null)

				// Values are stored as Object but sent as toString() text. A null value is handed
				// on as null.
				final String value = (String) obj;

				if (isTrace())
				{
					trace("Writing field '" + ddsField.getName()
							+ "' to output buffer, its current value is '"
							+ value + "'");

				} // if (isTrace())

				if (!field.setOutputBufferUsingValue(
						convertToInternalForm(field, value), b, offset, length))
				{
					valueSet = false;

				} // if (!field.setOutputBufferUsingValue(convertToInternalForm(field,
					// value), b, offset, length))

			} // if (toOutputBuffer)

			else
			{
				if ((usage == 'O') || (usage == ' ') || (usage == 'M')
						|| (usage == 'P'))
				{
					continue;

				} // if ((usage == 'O') || (usage == ' ') || (usage == 'M') ||
					// (usage == 'P'))

				Object obj = this.getFieldValue(i);

				if (obj != null)
				{
					obj = obj.toString();

				} // if (obj != null)

				final String value = (String) obj;

				if (isTrace())
				{
					trace("Writing field '" + ddsField.getName()
							+ "' to input buffer, its current value is '"
							+ value + "'");

				} // if (isTrace())

				if (!field.setInputBufferUsingValue(
						convertToInternalForm(field, value), b, offset, length))
				{
					valueSet = false;

				} // if (!field.setInputBufferUsingValue(convertToInternalForm(field,
					// value), b, offset, length))

			} // else

		} // for (int i = 0; i < fields; i++)

		return valueSet;

	} // private boolean fieldValuesToByteArray(byte b[], int offset, int
		// length, boolean toOutputBuffer)

	private boolean initializeDevice()
	{
		term = createScreenHandler();

		if (term == null)
		{
			return false;

		} // if (term == null)

		// The device is bound to the terminal just created. If the device fails to open, the
		// terminal is ended so no display is left behind.
		device = new AS400Console(filename, term, system);

		if (!device.open())
		{
			term.end();
			term = null;

			return false;

		} // if (!device.open())

		// Set only after both the terminal and the device open. On failure a later call will retry
		// from scratch.
		initializedDevice = true;

		return true;

	} // private boolean initializeDevice()

	public static boolean isOK(final int errCode)
	{
		return AS400TransactionDevice.isOK(errCode);

	} // public static boolean isOK(int errCode)

	public static boolean isError(final int errCode)
	{
		return AS400TransactionDevice.isError(errCode);

	} // public static boolean isError(int errCode)

	public static String getStatusDescription(final int errCode)
	{
		return AS400TransactionDevice.getStatusDescription(errCode);

	} // public static String getStatusDescription(int errCode)

	private void traceIndicators(final boolean[] inds)
	{
		if (inds == null)
		{
			trace("Indicators are null");

			return;

		} // if (inds == null)

		String s = "";
		boolean found = false;

		// Lists the indicators that are on, from 1 to 99. Slot 0 is not reported.
		for (int i = 1; i < 100; i++)
		{
			if (inds[i])
			{
				if (found)
				{
					s = s + ", " + i;

				} // if (found)

				else
				{
					s = s + i;
					found = true;

				} // else

			} // if (inds[i])

		} // for (int i = 1; i < 100; i++)

		trace("List of indicators that are turned on:");
		trace("{ " + s + " }");

	} // private void traceIndicators(boolean[] inds)

	private static boolean isPrint(final char c)
	{
		return ((c >= ' ') && (c <= '~'));

	} // private static boolean isPrint(char c)

	// Formats the bytes as lines of hex values with an offset column and an
	// ASCII column
	private static String getHexDump(final byte[] b, final int offset_,
			final int len, final int bytesPerLine)
	{
		if (b == null)
		{
			return null;
		}

		int counter = 0;
		String hexVal, address, ret = null;
		char c;
		String ascii = "";
		int i;
		final int offset = offset_;
		int j;

		String separator;
		try
		{
			separator = System.getProperty("line.separator");
		}
		catch (final Exception ignore)
		{
			separator = "\n";
		}

		// The loop stops when counter reaches len. The bound i <= b.length does not guard the
		// final index, so offset + len must not exceed b.length or b[i] throws
		// ArrayIndexOutOfBoundsException.
		for (i = offset; (i <= b.length) && (counter < len); i++, counter++)
		{
			j = b[i] & 0xff;

			hexVal = "00";

			try
			{
				hexVal = Integer.toHexString(j);
			}
			catch (final Exception ignore)
			{
			}

			while (hexVal.length() < 2)
			{
				hexVal = "0" + hexVal;
			}

			c = (char) j;

			// The first byte of each line carries the hex offset, zero-padded to 5 digits. For
			// example, offset 0x20 prints as "00020: ".
			if ((counter % (bytesPerLine)) == 0)
			{
				address = "00";
				try
				{
					address = Integer.toHexString(i);
				}
				catch (final Exception ignore)
				{
				}

				while (address.length() < 5)
				{
					address = "0" + address;
				}

				if (ret == null)
				{
					ret = address.toUpperCase() + ": ";
				}
				else
				{
					ret += address.toUpperCase() + ": ";
				}

				ret += hexVal.toUpperCase();

				if (isPrint(c))
				{
					ascii += c;
				}
				else
				{
					ascii += ".";
				}
			}
			else
			{
				if (ret == null)
				{
					ret = hexVal.toUpperCase();
				}
				else
				{
					ret += hexVal.toUpperCase();
				}

				if (isPrint(c))
				{
					ascii += c;
				}
				else
				{
					ascii += ".";
				}

				if ((counter % (bytesPerLine)) == (bytesPerLine - 1))
				{
					if (ret == null)
					{
						ret = "  " + ascii;
					}
					else
					{
						ret += "  " + ascii;
					}

					ascii = "";

					ret += separator;
				}
				else if ((counter % 4) == 3)
				{
					if (ret == null)
					{
						ret = " ";
					}
					else
					{
						ret += " ";
					}
				}
			}
		}

		hexVal = "--";

		// Pads a partial last line with "--" cells and "-" ASCII cells so every line has
		// bytesPerLine columns. With 16 per line and 20 bytes, 12 padding cells follow the 4 real
		// ones on the second line.
		while ((counter % (bytesPerLine)) != 0)
		{
			if (ret == null)
			{
				ret = hexVal.toUpperCase();
			}
			else
			{
				ret += hexVal.toUpperCase();
			}

			ascii += "-";

			if ((counter % (bytesPerLine)) == (bytesPerLine - 1))
			{
				if (ret == null)
				{
					ret = "  " + ascii;
				}
				else
				{
					ret += "  " + ascii;
				}

				ret += separator;

				break;
			}

			if ((counter % 4) == 3)
			{
				if (ret == null)
				{
					ret = " ";
				}
				else
				{
					ret += " ";
				}
			}
			counter++;
		}

		return ret;
	}

	private void traceDataBuffer(final byte[] b, final int offset,
			final int length)
	{
		if (b == null)
		{
			trace("Data buffer is null");

			return;

		} // if (b == null)

		String separator;
		try
		{
			separator = System.getProperty("line.separator");
		}
		catch (final Exception ignore)
		{
			separator = "\n";
		}

		trace("Data buffer hex dump (buffer length=" + length + "):"
				+ separator + getHexDump(b, offset, length, 16));

	} // private void traceDataBuffer(byte b[], int offset, int length)

	public int write()
	{
		return this.write(-1);

	} // public int write()

	public int write(final int optionIndicator)
	{
		if (isTrace())
		{
			trace("Called write(" + optionIndicator + ")");

		} // if (isTrace())

		if (currentRecordChanged)
		{
			if (!initCurrentRecord())
			{
				if (isTrace())
				{
					trace("The current record could not be initialized, returning");

				} // if (isTrace())

				return ERROR_MISC;

			} // if (!initCurrentRecord())

		} // if (currentRecordChanged)

		if (!initializedDevice)
		{
			if (!initializeDevice())
			{
				if (isTrace())
				{
					trace("The display device could not be initialized, returning");

				} // if (isTrace())

				return ERROR_MISC;

			} // if (!initializeDevice())

		} // if (!initializedDevice)

		if ((device == null) || (currentRecordObject == null))
		{
			if (isTrace())
			{
				trace("The display device or the current record is not initialized, returning");

			} // if (isTrace())

			return ERROR_MISC;

		} // if ((device == null) || (currentRecordObject == null))

		final boolean[] indicators = getIndicatorValues();

		final byte[] b = this.allocateOutputBuffer();

		int len = 0;

		if (b != null)
		{
			len = b.length;

		} // if (b != null)

		this.fieldValuesToByteArray(b, 0, len);

		if (isTrace())
		{
			trace("Writing record '" + currentRecord
					+ "' to the display subsystem");
			this.traceIndicators(indicators);
			this.traceDataBuffer(b, 0, len);

		} // if (isTrace())

		final int errCode = device.writeRecord(file, currentRecordObject,
				indicators, optionIndicator, b, 0, len);

		// A plain record write ends any subfile walk, so the next readNextModifiedSubfile starts
		// at 1.
		currentRecordNumber = -1;

		if (isTrace())
		{
			trace("Finished writing record to display subsystem, returning");

		} // if (isTrace())

		return errCode;

	} // public int write(int optionIndicator)

	public int writeSubfile(final int recordNumber)
	{
		if (isTrace())
		{
			trace("Called writeSubfile(" + recordNumber + ")");

		} // if (isTrace())

		if (currentRecordChanged)
		{
			if (!initCurrentRecord())
			{
				if (isTrace())
				{
					trace("The current record could not be initialized, returning");

				} // if (isTrace())

				return ERROR_MISC;

			} // if (!initCurrentRecord())

		} // if (currentRecordChanged)

		if (!initializedDevice)
		{
			if (!initializeDevice())
			{
				if (isTrace())
				{
					trace("The display device could not be initialized, returning");

				} // if (isTrace())

				return ERROR_MISC;

			} // if (!initializeDevice())

		} // if (!initializedDevice)

		if ((device == null) || (currentRecordObject == null)
				|| (currentControlRecordObject == null))
		{
			if (isTrace())
			{
				trace("The display device or the current record is not initialized, returning");

			} // if (isTrace())

			return ERROR_MISC;

		} // if ((device == null) || (currentRecordObject == null) ||
			// (currentControlRecordObject == null))

		final boolean[] indicators = getIndicatorValues();

		final byte[] b = this.allocateOutputBuffer();

		int len = 0;

		if (b != null)
		{
			len = b.length;

		} // if (b != null)

		this.fieldValuesToByteArray(b, 0, len);

		if (isTrace())
		{
			trace("Writing subfile record '" + currentRecord
					+ "' to the display subsystem");
			this.traceIndicators(indicators);
			this.traceDataBuffer(b, 0, len);

		} // if (isTrace())

		final int errCode = device.writeSubfileRecord(file,
				currentRecordObject, currentControlRecordObject, indicators,
				recordNumber, b, 0, len);

		// The subfile position is recorded on success and also when the maximum-records warnings
		// are returned.
		if ((errCode == ERROR_OK)
				|| (errCode == WARNING_WRITE_SUBFILE_MAX_RECORDS_REACHED)
				|| (errCode == WARNING_WRITE_SUBFILE_MAX_RECORDS_OVERFLOW))
		{
			currentRecordNumber = recordNumber;

		} // if ((errCode == ERROR_OK) || (errCode ==
			// WARNING_WRITE_SUBFILE_MAX_RECORDS_REACHED) || (errCode ==
			// WARNING_WRITE_SUBFILE_MAX_RECORDS_OVERFLOW))

		if (isTrace())
		{
			trace("Finished writing subfile record to display subsystem, returning");

		} // if (isTrace())

		return errCode;

	} // public int writeSubfile(int recordNumber)

	public int rewriteSubfile(final int recordNumber)
	{
		if (isTrace())
		{
			trace("Called rewriteSubfile(" + recordNumber + ")");

		} // if (isTrace())

		if (currentRecordChanged)
		{
			if (!initCurrentRecord())
			{
				if (isTrace())
				{
					trace("The current record could not be initialized, returning");

				} // if (isTrace())

				return ERROR_MISC;

			} // if (!initCurrentRecord())

		} // if (currentRecordChanged)

		if (!initializedDevice)
		{
			if (!initializeDevice())
			{
				if (isTrace())
				{
					trace("The display device could not be initialized, returning");

				} // if (isTrace())

				return ERROR_MISC;

			} // if (!initializeDevice())

		} // if (!initializedDevice)

		if ((device == null) || (currentRecordObject == null)
				|| (currentControlRecordObject == null))
		{
			if (isTrace())
			{
				trace("The display device or the current record is not initialized, returning");

			} // if (isTrace())

			return ERROR_MISC;

		} // if ((device == null) || (currentRecordObject == null) ||
			// (currentControlRecordObject == null))

		final boolean[] indicators = getIndicatorValues();

		final byte[] b = this.allocateOutputBuffer();

		int len = 0;

		if (b != null)
		{
			len = b.length;

		} // if (b != null)

		this.fieldValuesToByteArray(b, 0, len);

		if (isTrace())
		{
			trace("Rewriting subfile record '" + currentRecord
					+ "' to the display subsystem");
			this.traceIndicators(indicators);
			this.traceDataBuffer(b, 0, len);

		} // if (isTrace())

		final int errCode = device.rewriteSubfileRecord(file,
				currentRecordObject, indicators, recordNumber, b, 0, len);

		if (errCode == ERROR_OK)
		{
			currentRecordNumber = recordNumber;
		}

		if (isTrace())
		{
			trace("Finished rewriting subfile record to display subsystem, returning");

		} // if (isTrace())

		return errCode;

	} // public int rewriteSubfile(int recordNumber)

	public int read()
	{
		if (isTrace())
		{
			trace("Called read()");

		} // if (isTrace())

		if (currentRecordChanged)
		{
			if (!initCurrentRecord())
			{
				if (isTrace())
				{
					trace("The current record could not be initialized, returning");

				} // if (isTrace())

				return ERROR_MISC;

			} // if (!initCurrentRecord())

		} // if (currentRecordChanged)

		if (!initializedDevice)
		{
			if (!initializeDevice())
			{
				if (isTrace())
				{
					trace("The display device could not be initialized, returning");

				} // if (isTrace())

				return ERROR_MISC;

			} // if (!initializeDevice())

		} // if (!initializedDevice)

		if ((device == null) || (currentRecordObject == null))
		{
			if (isTrace())
			{
				trace("The display device or the current record is not initialized, returning");

			} // if (isTrace())

			return ERROR_MISC;

		} // if ((device == null) || (currentRecordObject == null))

		// Each read starts from fresh, all-false indicators. The device fills in the returned
		// states, and they replace whatever the caller set before.
		indicators = new boolean[100];

		final byte[] b = this.allocateInputBuffer();

		int len = 0;

		if (b != null)
		{
			len = b.length;

		} // if (b != null)

		final int errCode = device.readRecord(file, currentRecord, indicators,
				b, 0, len);

		currentRecordNumber = -1;

		if (errCode == ERROR_OK)
		{
			this.fieldValuesFromByteArray(b, 0, len);

			if (isTrace())
			{
				trace("Successfully finished reading record '" + currentRecord
						+ "' from the display subsystem");
				this.traceIndicators(indicators);
				this.traceDataBuffer(b, 0, len);
				trace("Returning");

			} // if (isTrace())

		} // if (errCode == ERROR_OK)

		else if (isTrace())
		{
			trace("Finished reading record '" + currentRecord
					+ "' from the display subsystem, returning with error or warning");

		} // else if (isTrace())

		return errCode;

	} // public int read()

	public int readSubfile(final int recordNumber)
	{
		if (isTrace())
		{
			trace("Called readSubfile(" + recordNumber + ")");

		} // if (isTrace())

		if (currentRecordChanged)
		{
			if (!initCurrentRecord())
			{
				if (isTrace())
				{
					trace("The current record could not be initialized, returning");

				} // if (isTrace())

				return ERROR_MISC;

			} // if (!initCurrentRecord())

		} // if (currentRecordChanged)

		if (!initializedDevice)
		{
			if (!initializeDevice())
			{
				if (isTrace())
				{
					trace("The display device could not be initialized, returning");

				} // if (isTrace())

				return ERROR_MISC;

			} // if (!initializeDevice())

		} // if (!initializedDevice)

		if ((device == null) || (currentRecordObject == null)
				|| (currentControlRecordObject == null))
		{
			if (isTrace())
			{
				trace("The display device or the current record is not initialized, returning");

			} // if (isTrace())

			return ERROR_MISC;

		} // if ((device == null) || (currentRecordObject == null) ||
			// (currentControlRecordObject == null))

		indicators = new boolean[100];

		final byte[] b = this.allocateInputBuffer();

		int len = 0;

		if (b != null)
		{
			len = b.length;

		} // if (b != null)

		final int errCode = device.readSubfileRecord(file, currentRecord,
				indicators, recordNumber, b, 0, len, false);

		if (errCode == ERROR_OK)
		{
			currentRecordNumber = recordNumber;

			this.fieldValuesFromByteArray(b, 0, len);

			if (isTrace())
			{
				trace("Successfully finished reading subfile record '"
						+ currentRecord + "' from the display subsystem");
				this.traceIndicators(indicators);
				this.traceDataBuffer(b, 0, len);
				trace("Returning");

			} // if (isTrace())

		} // if (errCode == ERROR_OK)

		else if (isTrace())
		{
			trace("Finished reading subfile record '" + currentRecord
					+ "' from the display subsystem, returning with error or warning");

		} // else if (isTrace())

		return errCode;

	} // public int readSubfile(int recordNumber)

	public int readNextModifiedSubfile()
	{
		if (isTrace())
		{
			trace("Called readNextModifiedSubfile()");

		} // if (isTrace())

		if (currentRecordChanged)
		{
			if (!initCurrentRecord())
			{
				if (isTrace())
				{
					trace("The current record could not be initialized, returning");

				} // if (isTrace())

				return ERROR_MISC;

			} // if (!initCurrentRecord())

		} // if (currentRecordChanged)

		if (!initializedDevice)
		{
			if (!initializeDevice())
			{
				if (isTrace())
				{
					trace("The display device could not be initialized, returning");

				} // if (isTrace())

				return ERROR_MISC;

			} // if (!initializeDevice())

		} // if (!initializedDevice)

		if ((device == null) || (currentRecordObject == null)
				|| (currentControlRecordObject == null))
		{
			if (isTrace())
			{
				trace("The display device or the current record is not initialized, returning");

			} // if (isTrace())

			return ERROR_MISC;

		} // if ((device == null) || (currentRecordObject == null) ||
			// (currentControlRecordObject == null))

		indicators = new boolean[100];

		final byte[] b = this.allocateInputBuffer();

		int len = 0;

		if (b != null)
		{
			len = b.length;

		} // if (b != null)

		// Walks forward from the last subfile record handled; -1 (nothing read yet, or reset by a
		// record change or a plain write/read) restarts the walk at record 1. The device may skip
		// unmodified records, so the number actually read is taken back from the device on
		// success.
		if (currentRecordNumber < 0)
		{
			currentRecordNumber = 1;

		} // if (currentRecordNumber < 0)

		else
		{
			currentRecordNumber++;

		} // else

		final int errCode = device.readSubfileRecord(file, currentRecord,
				indicators, currentRecordNumber, b, 0, len, true);

		if (errCode == ERROR_OK)
		{
			// Replaces the guessed number with the record the device really returned, so the next
			// call continues after it rather than after the requested number.
			currentRecordNumber = (int) device.getLastSubfileRecordRead();

			this.fieldValuesFromByteArray(b, 0, len);

			if (isTrace())
			{
				trace("Successfully finished reading next modified subfile record '"
						+ currentRecord + "' from the display subsystem");
				this.traceIndicators(indicators);
				this.traceDataBuffer(b, 0, len);
				trace("Returning");

			} // if (isTrace())

		} // if (errCode == ERROR_OK)

		else if (isTrace())
		{
			trace("Finished reading next modified subfile record '"
					+ currentRecord
					+ "' from the display subsystem, returning with error or warning");

		} // else if (isTrace())

		return errCode;

	} // public int readNextModifiedSubfile()

} // public class DDSController
