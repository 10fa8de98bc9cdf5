/*
 * Wraps a terminal Form so that form-processing code can drive it through VFormInterface, keeping
 * a fixed-length string data buffer in step with the form's fields. Each field owns a slice of the
 * buffer, given by its data buffer position and length; the update methods copy values between
 * fields and slices, and getBuffer, setBuffer and setDataBufferItem pad or cut the buffer to
 * getBufferLength before use. Errors flow from setError through an error bitmap and count to the
 * status line and cursor, and a non-read-only readFields clears them before reading. showForm lays
 * out function-key labels, status text and error attributes, hands them to the Form, and marks the
 * status as old so the next reported error replaces it. Subclasses supply the form's layout and
 * sizes through the abstract getters.
 */
package com.welbenex.viewj.ui;

import com.welbenex.term.Form;
import com.welbenex.term.FormStatus;
import com.welbenex.term.KeyValue;
import com.welbenex.term.Text;
import com.welbenex.viewj.vform.FieldInfo;
import com.welbenex.viewj.vform.FormDataProcessor;
import com.welbenex.viewj.vform.FormInfo;
import com.welbenex.viewj.vform.VFieldInterface;
import com.welbenex.viewj.vform.VFormInterface;

import java.awt.Point;
import java.util.Vector;

/**
 * Many operations report their outcome through currentErrorCode: they first reset it to MPE_CODE_0
 * and then overwrite it with any failure they meet.
 */
public abstract class VFormPanel implements VFormInterface {
	private static final String NULL_ERR_MSG = "Null form object passed to VFormPanel";
	
	/**
	 * getFormInfo reports repeatCode 0, 1 and 2 as N, A and R, and freezeCode 0, 1 and 2 as C, A
	 * and F; setNextAppend and setNextFreeze write 1, 2 or 0 into freezeCode.
	 */
	private int repeatCode, freezeCode;
	/**
	 * Eight per-form function-key labels shared by getFormKey, getDefaultFKLabel and showForm;
	 * showForm falls back to its own label list for a null slot.
	 */
	private String[] fkLabels = new String[8];
	private int[] defaultFKColorPairs = new int[8];
	private int dataBufferLength;
	private String dataBuffer;
	private int lastKey;
	private boolean multiUsage;
	private String nextFormName;
	private String windowStatusMessage;
	private int currentErrorCode;
	/**
	 * One bit per field, in the order updateErrorBitmap walks field numbers; 32 bytes hold 256
	 * bits, and error_count tracks how many of them are set.
	 */
	private byte[] error_bitmap = new byte[32];
	private int error_count;
	/**
	 * Created lazily by addStatusMessage with 2048 null slots.
	 */
	private Vector<String> statusMessages;
	private Form displayForm;
	/**
	 * Function-key text cells built once by showForm: the top row shows the first eight characters
	 * of each label, the bottom row the rest.
	 */
	private final VFormPanelText[] topFunctionKeyText = new VFormPanelText[8];
	private final VFormPanelText[] bottomFunctionKeyText = new VFormPanelText[8];
	/**
	 * Row given to the status FormStatus in showForm; stays -1 until setStatusWindowLine is
	 * called.
	 */
	private int statusWindowLine = -1;
	/**
	 * True after showForm has displayed the status and false after setStatus, so setError replaces
	 * a status message only once it has been shown, unless forced.
	 */
	private boolean statusIsOld = true;
	
	public static boolean isTrace() {
		return VFormController.isTrace();
	}
	
	/**
	 * Writes straight to standard output; callers check isTrace first.
	 */
	public static void trace(String m) {
		System.out.println("VFormPanel: " + m);
	}
	
	/**
	 * The form is stored before the null check, but a null form still fails construction with
	 * NULL_ERR_MSG, so displayForm is non-null in every constructed panel.
	 */
	public VFormPanel(final Form sourceForm) {
		displayForm = sourceForm;
		if(sourceForm == null) throw new NullPointerException(NULL_ERR_MSG);
	}

	/**
	 * Layout data from the subclass; getNumberOfFields bounds the loops that walk fields in this
	 * class.
	 */
	public abstract String getFormName();
	public abstract int getFormNumber();
	public abstract int getNumberOfFields();
	public abstract int getMaxFieldNumber();
	public abstract int getNumberOfLines();
	public abstract int getInitCodeOffset();
	public abstract int getFieldCodeOffset();
	public abstract int getFinishCodeOffset();
	public abstract byte[] getProcessingSpecCodeBytes();

	public int getRepeatCode() {
		return repeatCode;
	}

	public void setRepeatCode(int repeatCode) {
		this.repeatCode = repeatCode;
	}

	public int getFreezeCode() {
		return freezeCode;
	}

	public void setFreezeCode(int freezeCode) {
		this.freezeCode = freezeCode;
	}

	/**
	 * Append and freeze share freezeCode, so a call with false clears either setting:
	 * setNextFreeze(true) followed by setNextAppend(false) leaves 0.
	 */
	public void setNextAppend(boolean nextAppend) {
		freezeCode = (nextAppend ? 1 : 0);
	}

	public void setNextFreeze(boolean nextFreeze) {
		freezeCode = (nextFreeze ? 2 : 0);
	}

	public int getBufferLength() {
		return dataBufferLength;
	}

	public void setBufferLength(int dataBufferLength) {
		this.dataBufferLength = dataBufferLength;
	}

	public int getLastKey() {
		return lastKey;
	}

	public void setLastKey(int lastKey) {
		this.lastKey = lastKey;
	}

	public String getNextFormName() {
		return nextFormName;
	}

	public void setNextFormName(String nextFormName) {
		this.nextFormName = nextFormName;
	}

	public boolean isMultiUsage() {
		return multiUsage;
	}

	public void setMultiUsage(boolean multiUsage) {
		this.multiUsage = multiUsage;
	}

	public int getCurrentErrorCode() {
		return currentErrorCode;
	}

	public void setCurrentErrorCode(int currentErrorCode) {
		this.currentErrorCode = currentErrorCode;
	}

	public int getErrorCount() {
		return error_count;
	}
	
	public int getStatusWindowLine() {
		return statusWindowLine;
	}

	public void setStatusWindowLine(int statusWindowLine) {
		this.statusWindowLine = statusWindowLine;
	}

	/**
	 * Any index outside 0..7 is caught and yields null instead of an exception.
	 */
	public String getFormKey(int n) {
		try {
			return fkLabels[n];
		} catch(Exception ex) {
			return null;
		}
	}
	
	/**
	 * Indexes outside 0..7 are ignored.
	 */
	public void setFormKey(int n, String value) {
		try {
			fkLabels[n] = value;
		} catch(Exception e) {
			// do nothing
		}
		
	}

	public void print(int destination) {
		setCurrentErrorCode(FormDataProcessor.MPE_CODE_0);
		// this doesn't actually do anything
	}

	/**
	 * getDataBufferItem negates its argument again, so this reads the slice of the field that
	 * getField(fieldNumber) returns.
	 */
	@Override
	public String getFieldValue(int fieldNumber) {
		return getDataBufferItem(-(fieldNumber));
	}
	
	@Override
	public void setFieldValue(int fieldNumber, String value) {
		setDataBufferItem(getField(fieldNumber), value);
	}

	/**
	 * Reads opString as 8-character records: two characters forming a 16-bit field number, two
	 * forming the operation code 1 to 6, and four holding the operation letters, which are
	 * trimmed. A bad record sets an error code but later records still run, and a code set by one
	 * record is not cleared by later successful ones. Records naming an unknown field are skipped
	 * without an error.
	 */
	public void changeField(String opString) {
		setCurrentErrorCode(FormDataProcessor.MPE_CODE_0);
		
		for(int i = 0; i < opString.length(); i += 8) {
			// For example, a first character of code 0 and a second of code 3 give field 3.
			int fieldNumber = getShort(opString, i);
			int operation = getShort(opString, i + 2);
			
			if((operation < 1) || (operation > 6)) {
				setCurrentErrorCode(FormDataProcessor.MPE_CODE_856);
				// report failure but finish processing other elements
				continue;
			}
			
			String operationString = new String(opString.substring(i + 4, i + 8));
			operationString = operationString.trim();
			
			VFieldInterface fieldToChange = getField(fieldNumber);
			if(fieldToChange == null) continue;
			
			switch(operation) {
			case 1 :{ // toggle enhancement
				boolean doneSomething = false;
				// Each letter H, I, B or U present toggles that letter in the field's enhancement
				// string; with letters HB, an enhancement of HU becomes U and then UB. Digits 1 to
				// 8 and NONE count as handled without changing anything, and with none of these
				// MPE_CODE_852 is set.
				String enhancementString = fieldToChange.getEnhancementString();
				// A blank or missing enhancement is treated as NONE before toggling.
				if(enhancementString == null || enhancementString.trim().length() == 0) enhancementString = "NONE";
				
				if(operationString.indexOf('H') >= 0) {
					enhancementString = toggleEnhancementChar(enhancementString, 'H');
					fieldToChange.setEnhancementString(enhancementString);
					doneSomething = true;
				}
				if(operationString.indexOf('I') >= 0) {
					enhancementString = toggleEnhancementChar(enhancementString, 'I');
					fieldToChange.setEnhancementString(enhancementString);
					doneSomething = true;
				}
				if(operationString.indexOf('B') >= 0) {
					enhancementString = toggleEnhancementChar(enhancementString, 'B');
					fieldToChange.setEnhancementString(enhancementString);
					doneSomething = true;
				}
				if(operationString.indexOf('U') >= 0) {
					enhancementString = toggleEnhancementChar(enhancementString, 'U');
					fieldToChange.setEnhancementString(enhancementString);
					doneSomething = true;
				}
				
				// if they specify a color, we will ignore it
				if(operationString.indexOf('1') >= 0) doneSomething = true;
				if(operationString.indexOf('2') >= 0) doneSomething = true;
				if(operationString.indexOf('3') >= 0) doneSomething = true;
				if(operationString.indexOf('4') >= 0) doneSomething = true;
				if(operationString.indexOf('5') >= 0) doneSomething = true;
				if(operationString.indexOf('6') >= 0) doneSomething = true;
				if(operationString.indexOf('7') >= 0) doneSomething = true;
				if(operationString.indexOf('8') >= 0) doneSomething = true;
				
				// do not mess with the enhancement string if nothing specified
				if(operationString.indexOf("NONE") >= 0) doneSomething = true;
				
				if(!doneSomething) {
					setCurrentErrorCode(FormDataProcessor.MPE_CODE_852);
				} else {
					fieldToChange.setEnhancementString(enhancementString);
				}
				break;
			}
			case 2 :{ // toggle field type
				boolean doneSomething = false;
				// O, D, P and R flip optional, editable, processed and required in that order, and
				// any combination may be given.
				if(operationString.indexOf('O') >= 0) {
					fieldToChange.setOptional(!fieldToChange.isOptional());
					doneSomething = true;
				}
				if(operationString.indexOf('D') >= 0) {
					fieldToChange.setEditable(!fieldToChange.isEditable());
					doneSomething = true;
				}
				if(operationString.indexOf('P') >= 0) {
					fieldToChange.setProcessed(!fieldToChange.isProcessed());
					doneSomething = true;
				}
				if(operationString.indexOf('R') >= 0) {
					fieldToChange.setRequired(!fieldToChange.isRequired());
					doneSomething = true;
				}
				
				if(!doneSomething) {
					setCurrentErrorCode(FormDataProcessor.MPE_CODE_850);
				}
				break;
			}
			case 3 :{ // set datatype
				boolean doneSomething = false;
				// Maps the letters to datatype codes that getFieldInfo maps back: CHAR, DIG, DMY,
				// MDY and YMD take fixed codes, IMPn stores -n and NUMn stores n from the digit at
				// index 3, so IMP2 gives -2 and NUM3 gives 3. Anything else sets MPE_CODE_851.
				if(operationString.equals("CHAR")) {
					fieldToChange.setDatatype(65536);
					doneSomething = true;
				} else if(operationString.startsWith("DIG")) {
					fieldToChange.setDatatype(65537);
					doneSomething = true;
				} else if(operationString.startsWith("IMP")) {
					fieldToChange.setDatatype(-(operationString.charAt(3) - '0'));
					doneSomething = true;
				} else if(operationString.startsWith("NUM")) {
					fieldToChange.setDatatype(operationString.charAt(3) - '0');
					doneSomething = true;
				} else if(operationString.startsWith("DMY")) {
					fieldToChange.setDatatype(65538);
					doneSomething = true;
				} else if(operationString.startsWith("MDY")) {
					fieldToChange.setDatatype(65539);
					doneSomething = true;
				} else if(operationString.startsWith("YMD")) {
					fieldToChange.setDatatype(65540);
					doneSomething = true;
				}
				
				if(!doneSomething) {
					setCurrentErrorCode(FormDataProcessor.MPE_CODE_851);
				}
				break;
			}
			case 4 :{ // set enhancement
				boolean doneSomething = false;
				// Rebuilds the enhancement from scratch in the fixed order H, I, B, U whatever
				// order the letters arrive in, so UH becomes HU; exactly NONE stores NONE. With no
				// match MPE_CODE_852 is set and the field is left alone.
				String newEnhancement = "";
				if(operationString.equals("NONE")) {
					doneSomething = true;
					newEnhancement = "NONE";
					fieldToChange.setEnhancementString(newEnhancement);
				}
				if(operationString.indexOf('H') >= 0) {
					doneSomething = true;
					newEnhancement += 'H';
					fieldToChange.setEnhancementString(newEnhancement);
				}
				if(operationString.indexOf('I') >= 0) {
					doneSomething = true;
					newEnhancement += 'I';
					fieldToChange.setEnhancementString(newEnhancement);
				}
				if(operationString.indexOf('B') >= 0) {
					doneSomething = true;
					newEnhancement += 'B';
					fieldToChange.setEnhancementString(newEnhancement);
				}
				if(operationString.indexOf('U') >= 0) {
					doneSomething = true;
					newEnhancement += 'U';
					fieldToChange.setEnhancementString(newEnhancement);
				}
				
				if(!doneSomething) {
					setCurrentErrorCode(FormDataProcessor.MPE_CODE_852);
				} else {
					fieldToChange.setEnhancementString(newEnhancement);
				}
				break;
			}
			case 5 :{ // set field type
				boolean doneSomething = false;
				// Set-type letters force a fixed state rather than toggling: O makes the field
				// optional, D makes it not editable, P makes it processed and R makes it
				// required.
				if(operationString.indexOf('O') >= 0) {
					fieldToChange.setOptional(true);
					doneSomething = true;
				}
				if(operationString.indexOf('D') >= 0) {
					fieldToChange.setEditable(false);
					doneSomething = true;
				}
				if(operationString.indexOf('P') >= 0) {
					fieldToChange.setProcessed(true);
					doneSomething = true;
				}
				if(operationString.indexOf('R') >= 0) {
					fieldToChange.setRequired(true);
					doneSomething = true;
				}
				
				if(!doneSomething) {
					setCurrentErrorCode(FormDataProcessor.MPE_CODE_850);
				}
				break;
			}
			// Same handling as operation 3.
			case 6 :{ // set datatype
				boolean doneSomething = false;
				if(operationString.equals("CHAR")) {
					fieldToChange.setDatatype(65536);
					doneSomething = true;
				} else if(operationString.startsWith("DIG")) {
					fieldToChange.setDatatype(65537);
					doneSomething = true;
				} else if(operationString.startsWith("IMP")) {
					fieldToChange.setDatatype(-(operationString.charAt(3) - '0'));
					doneSomething = true;
				} else if(operationString.startsWith("NUM")) {
					fieldToChange.setDatatype(operationString.charAt(3) - '0');
					doneSomething = true;
				} else if(operationString.startsWith("DMY")) {
					fieldToChange.setDatatype(65538);
					doneSomething = true;
				} else if(operationString.startsWith("MDY")) {
					fieldToChange.setDatatype(65539);
					doneSomething = true;
				} else if(operationString.startsWith("YMD")) {
					fieldToChange.setDatatype(65540);
					doneSomething = true;
				}
				
				if(!doneSomething) {
					setCurrentErrorCode(FormDataProcessor.MPE_CODE_851);
				}
				break;
			}}
		}
	}
	
	/**
	 * Clears the error state, then writes each field's default value into its buffer slice,
	 * walking screen orders 1..n.
	 */
	public void initializeForm() {
		clearErrors();
		updateBufferWithFieldDefaultData();
	}
	
	/**
	 * Normalizes the stored buffer to exactly getBufferLength characters, padding with spaces in
	 * 20-character steps and then cutting; a null buffer starts out empty.
	 */
	public String getBuffer(boolean returnDefaultData) {
		if(dataBuffer == null) dataBuffer = "";
		
		final int blen = getBufferLength();
		while(dataBuffer.length() < blen) dataBuffer += "                    ";
		if(dataBuffer.length() > blen) dataBuffer = dataBuffer.substring(0, blen);

		return dataBuffer;
	}
	
	/**
	 * Incoming text replaces the start of the buffer and the rest keeps the old contents: with
	 * length 10, an old buffer ABCDEFGHIJ and input xy give xyCDEFGHIJ. Longer input is cut to the
	 * length, and null counts as empty.
	 */
	public void setBuffer(boolean initializeDefaults, String dataBuffer) {
		if(dataBuffer == null) dataBuffer = "";
		if(this.dataBuffer == null) this.dataBuffer = "";
		
		final int blen = getBufferLength();
		while(this.dataBuffer.length() < blen) this.dataBuffer += "                    ";
		if(this.dataBuffer.length() > blen) this.dataBuffer = this.dataBuffer.substring(0, blen);

		if(dataBuffer.length() > blen) 
			this.dataBuffer = dataBuffer.substring(0, blen);
		else if(dataBuffer.length() == blen)
			// optimize for simple case
			this.dataBuffer = dataBuffer;
		else {
			// pad the incoming buffer with data from current buffer
			this.dataBuffer = dataBuffer +
				this.dataBuffer.substring(dataBuffer.length());
		}
	}
	
	/**
	 * Walks screen orders 1..n, copying each field's slice into the field and then writing the
	 * field's value back, so the slice holds the value as the field reports it, padded or cut to
	 * its length. Fields of zero length are skipped. The buffer must already hold pos + len
	 * characters or substring throws.
	 */
	public void updateFieldsWithBufferData() {
		final int fieldCount = getNumberOfFields();
		
		for(int i = 1; i <= fieldCount; ++i) {
			VFieldInterface field = getField(-i);
			int pos = field.getDataBufferPosition();
			int len = field.getDataBufferLength();
			if(len > 0) {
				field.setFieldValue(dataBuffer.substring(pos, pos + len));
				setDataBufferItem(field, field.getFieldValue());
			}
		}
	}
	
	/**
	 * Writes every field's current value into its slice; setDataBufferItem ignores fields whose
	 * position lies past the buffer end.
	 */
	public void updateBufferWithFieldData() {
		final int fieldCount = getNumberOfFields();
		
		for(int i = 1; i <= fieldCount; ++i) {
			VFieldInterface field = getField(-i);
			setDataBufferItem(field, field.getFieldValue());
		}
	}

	public void updateBufferWithFieldDefaultData() {
		final int fieldCount = getNumberOfFields();
		
		for(int i = 1; i <= fieldCount; ++i) {
			VFieldInterface field = getField(-i);
			setDataBufferItem(field, field.getDefaultValue());
		}
	}

	/**
	 * Fills fieldInfo[0..num2Return-1] in place: the input in each entry selects a field, and
	 * every member of that entry is then overwritten with the field's actual values.
	 */
	public void getFieldInfo(int num2Return, int indexOfFirstEntry, String tableOfIndexes, 
			FieldInfo[] fieldInfo) {
		
		setCurrentErrorCode(FormDataProcessor.MPE_CODE_0);
		if(fieldInfo == null) {
			setCurrentErrorCode(FormDataProcessor.MPE_CODE_601);
			return;
		}
		
		try {
			int lastFieldScreenOrder = 0;
			for(int k = 0; k < num2Return; ++k) {
				VFieldInterface field = null;
				int myIndexOfFirstEntry = -1;
				int fieldLength = -1, dataBufferPosition = -1;
				int appearanceCode = -1;
				String fieldEnhancement = "", fieldDatatype = "", fieldState = "";
				
				String fname = fieldInfo[k].getFieldName();
				int screenOrder = fieldInfo[k].getScreenOrder();
				int fieldNumber = fieldInfo[k].getFieldNumber();
				
				// figure out field to identify/extract based on the passed field number
				// or screen order number
				if(fieldNumber >= 0) {
					// use field number
					field = getField(fieldNumber);
				} else if(screenOrder >= 0) {
					// use screen order
					field = getField(-screenOrder);
				} else if(fname != null) {
					// use field name
					if(fname.length() > 15) fname = fname.substring(0, 15);
					// Names are matched case-insensitively on at most 15 characters.
					field = getFieldByName(fname);
				} else {
					// With no selector, the entry takes the screen order after the previous
					// entry's field and wraps past the last field to 1; after screen order 5 of 5
					// the next is 1.
					++lastFieldScreenOrder;
					if(lastFieldScreenOrder > getNumberOfFields())
						lastFieldScreenOrder = 1;
					screenOrder = lastFieldScreenOrder;
					field = getField(-lastFieldScreenOrder);
				}
				
				// A missing field ends the whole call with MPE_CODE_606; entries already filled
				// keep their new values.
				if(field == null) {
					setCurrentErrorCode(FormDataProcessor.MPE_CODE_606);
					return;
				}
				
				fname = field.getName();
				if(fname != null) fname = fname.toUpperCase();
				fieldNumber = field.getFieldOrder();
				screenOrder = field.getScreenOrder();
				lastFieldScreenOrder = screenOrder;
				
				fieldEnhancement = field.getEnhancementString();
				if(fieldEnhancement == null || fieldEnhancement.trim().length() == 0) fieldEnhancement = "NONE";
				
				fieldState = "";
				// Only one state letter is reported, chosen by priority: R, then D for a
				// non-editable field, then O, and P otherwise.
				if(field.isRequired())
					fieldState = "R";
				else if(!field.isEditable())
					fieldState = "D";
				else if(field.isOptional())
					fieldState = "O";
				else if(field.isProcessed())
					fieldState = "P";
				else
					fieldState = "P";
				
				fieldLength = field.getDataBufferLength();
				dataBufferPosition = field.getDataBufferPosition();
				
				appearanceCode = field.getDatatype();
				// Reverse of changeField's datatype mapping: -2 gives IMP2, 3 gives NUM3 and 0
				// gives NUM, which is space-padded to four characters below.
				if(appearanceCode == 65538)
					fieldDatatype = "DMY ";
				else if(appearanceCode == 65539)
					fieldDatatype = "MDY ";
				else if(appearanceCode == 65540)
					fieldDatatype = "YMD ";
				else if(appearanceCode == 65536)
					fieldDatatype = "CHAR";
				else if(appearanceCode == 65537)
					fieldDatatype = "DIG";
				else if(appearanceCode < 0)
					fieldDatatype = "IMP" + (-appearanceCode);
				else if(appearanceCode > 0)
					fieldDatatype = "NUM" + appearanceCode;
				else if(appearanceCode == 0)
					fieldDatatype = "NUM";
				
				// since this is a string, we need to pad the contents to max lengths
				if(fname.length() < 16) fname += "                ";
				fname = fname.substring(0, 16);

				if(fieldEnhancement.length() < 4) fieldEnhancement += "    ";
				fieldEnhancement = fieldEnhancement.substring(0, 4);

				if(fieldDatatype.length() < 4) fieldDatatype += "    ";
				fieldDatatype = fieldDatatype.substring(0, 4);
				
				fieldInfo[k].setFieldName(fname);
				fieldInfo[k].setScreenOrder(screenOrder);
				fieldInfo[k].setFieldNumber(fieldNumber);
				fieldInfo[k].setFieldLength(fieldLength);
				fieldInfo[k].setDataBufferPosition(dataBufferPosition);
				fieldInfo[k].setFieldEnhancement(fieldEnhancement);
				fieldInfo[k].setDatatype(fieldDatatype);
				fieldInfo[k].setFieldType(fieldState);
			}
		} catch(Exception ex) {
			setCurrentErrorCode(FormDataProcessor.MPE_CODE_601);
		}
	}
	
	/**
	 * Copies counts and options into formInfo; a null formInfo or any other failure sets
	 * MPE_CODE_603.
	 */
	public void getFormInfo(int length, FormInfo formInfo) {
		setCurrentErrorCode(FormDataProcessor.MPE_CODE_0);
		
		try {
			formInfo.setNumberOfFields(getNumberOfFields());
			formInfo.setDataBufferLength(getBufferLength());
			// Pads with 16 spaces, keeps 15 characters and adds one space, giving a 16-character
			// name.
			formInfo.setNextFormName((getNextFormName() + "                ").substring(0, 15) + " ");
			String repeatOpt = "N";
			String nextFormOpt = "C";
			
			final int repeatVal = getRepeatCode();
			final int freezeVal = getFreezeCode();
			
			// Codes outside 0..2 keep the defaults N and C.
			if(repeatVal == 0)
				repeatOpt = "N";
			else if(repeatVal == 1)
				repeatOpt = "A";
			else if(repeatVal == 2)
				repeatOpt = "R";
			
			if(freezeVal == 0)
				nextFormOpt = "C";
			else if(freezeVal == 1)
				nextFormOpt = "A";
			else if(freezeVal == 2)
				nextFormOpt = "F";
			
			formInfo.setRepeatOption(repeatOpt);
			formInfo.setNextFormOption(nextFormOpt);
			// Passes the bitmap array as built by updateErrorBitmap.
			formInfo.setFieldsInError(error_bitmap);
		} catch(Exception e) {
			setCurrentErrorCode(FormDataProcessor.MPE_CODE_603);
		}
	}
	
	@Override
	public String getStatus() {
		return windowStatusMessage;
	}
	
	/**
	 * Keeps only printable text: escape sequences are skipped, characters below space and DEL are
	 * dropped, and anything above 127 is kept. ESC&dBHello becomes Hello, because the sequence
	 * ends at the first space or letter from @ to Z. Storing a message marks the status as new.
	 */
	@Override
	public void setStatus(String statusMessage) {
		if(statusMessage == null) statusMessage = "";
		StringBuffer msgBuffer = new StringBuffer(statusMessage.length());
		int len = statusMessage.length();
		
		for(int i = 0; i < len; ++i) {
			char ch = statusMessage.charAt(i);
			if(ch == '\033') { // escape sequence
				i = skipEscapeSequence(statusMessage, i);
				if(i >= len) break;
				ch = statusMessage.charAt(i);
			}
			
			if((ch > 127) || (ch >= ' ' && ch < 127)) {
				msgBuffer.append(ch);
			}
		}
		
		windowStatusMessage = msgBuffer.toString();
		statusIsOld = false;
	}

	@Override
	public void setError(int fieldNumber, String errorMsg) {		
		setError(fieldNumber, errorMsg, false);		
	}
	
	/**
	 * Marks the field as in error with its own error code, or with MPE_CODE_222 when it has none.
	 * An empty errorMsg keeps the field's stored message, C: in any case clears it, and anything
	 * else replaces it. A missing field sets MPE_CODE_500 for a non-negative number and
	 * MPE_CODE_510 for a negative one.
	 */
	public void setError(int fieldNumber, String errorMsg, boolean forceIntoStatus) {
		if(isTrace())
			trace("Called setError(" + fieldNumber + ", " + errorMsg + ", " + forceIntoStatus +
				"), current status is old=" + statusIsOld);
		
		setCurrentErrorCode(FormDataProcessor.MPE_CODE_0);
		String message = "";
		
		VFieldInterface field = getField(fieldNumber);
		
		if(field == null) {
			if(fieldNumber >= 0)
				setCurrentErrorCode(FormDataProcessor.MPE_CODE_500);
			else
				setCurrentErrorCode(FormDataProcessor.MPE_CODE_510);
			return;
		}
		
		int errCode = field.getErrorCode();
		if(errCode == FormDataProcessor.MPE_CODE_0)
			errCode = FormDataProcessor.MPE_CODE_222;

		message = "";
		
		field.setError(true);
		field.setErrorCode(errCode);
		if("".equals(errorMsg)) {
			errorMsg = field.getErrorMessage();
			field.setErrorMessage(errorMsg);
		} else if("C:".equalsIgnoreCase(errorMsg)) {
			errorMsg = "";
			field.setErrorMessage("");
		} else {
			message = errorMsg;
			field.setErrorMessage(errorMsg);
		}
		
		// updateErrorBitmap is true only for the first field in error, so the status line and
		// cursor follow that field; the status changes only if forced or already shown, and the
		// cursor is not moved onto a non-editable field.
		if(updateErrorBitmap(field.getFieldOrder())) {
			// if status is old, we are reporting our first error so
			// flush new message into status window
			if(forceIntoStatus || statusIsOld)
				setStatus(errorMsg);
			// only the first field with an error receives focus
			placeCursor(field.getFieldOrder(), false);
		}
	}
	
	/**
	 * Resets the bitmap and count before asking the Form to clear its field errors; showForm reads
	 * the count to decide whether to show the error field.
	 */
	public void clearErrors() {
		if(isTrace()) trace("****** Called clearErrors() ******");
		
		// reset error count and bitmap
		error_count = 0;
		
		for(int i = 0; i < 32; ++i)
			error_bitmap[i] = 0;
		
		// now reset form displayed underlying actual forms package
		displayForm.clearFieldErrors();
	}
	
	/**
	 * The argument is a screen order, negated for getField; a missing or short buffer is first
	 * padded by setBuffer. A field at position 4 with length 3 returns characters 4 to 6.
	 */
	@Override
	public String getDataBufferItem(int fieldNumberToExamine) {
		final int blen = getBufferLength();
		if(dataBuffer == null || dataBuffer.length() < blen) setBuffer(false, "");

		int pos = 0, len = 0;
		VFieldInterface field = getField(-fieldNumberToExamine);
		pos = field.getDataBufferPosition();
		len = field.getDataBufferLength();
		
		return dataBuffer.substring(pos, pos + len);
	}
	
	/**
	 * Normalizes the buffer, then splices the value into the field's slice, padding it with spaces
	 * in 40-character steps and cutting it to the field length. Buffer AAAAAAAAAA, position 3,
	 * length 4 and value xy give AAAxy, two spaces, AAA. Returns false for a null field or a
	 * position at or past the buffer end.
	 */
	private boolean setDataBufferItem(VFieldInterface field, String value) {
		if(field == null) return false;

		if(dataBuffer == null) dataBuffer = "";
		final int blen = getBufferLength();
		while(dataBuffer.length() < blen) dataBuffer += "                    ";
		if(dataBuffer.length() > blen) dataBuffer = dataBuffer.substring(0, blen);
		
		int pos = field.getDataBufferPosition();
		// if beyond buffer, nothing to do
		if(pos >= dataBuffer.length()) return false;
		
		int len = field.getDataBufferLength();
		if(value == null) value = "";
		while(value.length() < len) value += "                                        ";
		if(value.length() > len) value = value.substring(0, len);
		
		dataBuffer = dataBuffer.substring(0, pos) + value + 
			dataBuffer.substring(pos + value.length());
		
		return true;
	}
	
	@Override
	public boolean setDataBufferItem(int fieldNumberToExamine, String value) {
		VFieldInterface field = getField(-fieldNumberToExamine);
		return setDataBufferItem(field, value);
	}

	/**
	 * Returns null before any message is added, for an index outside the vector, and for a slot
	 * never filled.
	 */
	@Override
	public String getStatusMessage(int idx) {
		if(statusMessages == null) return null;
		if(idx < 0 || idx >= statusMessages.size()) return null;
		
		return statusMessages.elementAt(idx);
	}

	/**
	 * The vector gets its 2048 empty slots on first use even if idx is then rejected; valid
	 * indexes run from 0 to 2047 and a null message is refused.
	 */
	public boolean addStatusMessage(int idx, String message) {
		if(message == null) return false;
		
		if(statusMessages == null) {
			statusMessages = new Vector<String>();
			statusMessages.setSize(2048);
		}
		
		if((idx < 0) || (idx > 2047)) return false;
		
		statusMessages.setElementAt(message, idx);
		return true;
	}
	
	@Override
	public void setDefaultValue(VFieldInterface field, String value) {
		field.setFieldValue(value);
	}
	
	@Override
	public String getDefaultValue(VFieldInterface field) {
		return field.getFieldValue();
	}

	/**
	 * Shares fkLabels with getFormKey but has no range guard, so an index outside 0..7 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getDefaultFKLabel(int n) {
		return fkLabels[n];
	}
	
	public void setDefaultFKLabel(int n, String value) {
		fkLabels[n] = value;
	}
	
	public int getDefaultFKColorPair(int n) {
		return defaultFKColorPairs[n];
	}
	
	public void setDefaultFKColorPair(int n, int value) {
		defaultFKColorPairs[n] = value;
	}
	
	public void setTextElements(VFormPanelText[] texts) {
		displayForm.setText(texts);
	}
	
	public void setFieldElements(VFormPanelField[] fields) {
		displayForm.setFields(fields);
	}
	
	/**
	 * The cast expects the Form to return VFieldInterface objects; callers here pass a negative
	 * number to select by screen order and a positive one to select by field number.
	 */
	public VFieldInterface getField(int fieldNumber) {
		return (VFieldInterface) displayForm.getField(fieldNumber);
	}
	
	/**
	 * With reportErrors false, a missing or non-editable field only returns false; with it true,
	 * the failure is also recorded as MPE_CODE_500 or MPE_CODE_800. The cursor moves to the
	 * field's location only when the field exists and is editable.
	 */
	private boolean placeCursor(int fieldNumber, boolean reportErrors) {
		if(reportErrors)
			setCurrentErrorCode(FormDataProcessor.MPE_CODE_0);
		
		VFormPanelField field = (VFormPanelField) getField(fieldNumber);
		if(field == null) {
			if(reportErrors)
				setCurrentErrorCode(FormDataProcessor.MPE_CODE_500);
			return false;
		}
		
		if(!field.isEditable()) {
			if(reportErrors)
				setCurrentErrorCode(FormDataProcessor.MPE_CODE_800);
			return false;
		}
		
		displayForm.setCursorLocation(field.getLocation());
		return true;
	}
	
	public boolean placeCursor(int fieldNumber) {
		return placeCursor(fieldNumber, true);
	}

	/**
	 * Tries screen orders 1, 2 and so on in turn and stops at the first editable field; a form
	 * with no fields counts as success.
	 */
	public boolean placeCursorAtTopOfForm() {
		// try screen order numbers from the top down
		int fieldNumber = -getNumberOfFields();
		if(fieldNumber == 0) return true;
		
		for(int i = -1; i >= fieldNumber; --i)
			if(placeCursor(i, false)) return true;
		
		return false;
	}
	
	/**
	 * Builds the sixteen function-key cells on the first call only, then refreshes their labels,
	 * the padded status line and the error attributes on every call before showing the form.
	 */
	public void showForm(final boolean statusLowIntensity, final boolean statusUnderlined, 
			final boolean statusReverseVideo, final boolean statusBlinkOn,
			final boolean errorLowIntensity, final boolean errorUnderlined, 
			final boolean errorReverseVideo, final boolean errorBlinkOn,
			final boolean color, final boolean showColumnSeparators, 
			final String[] appendFunctionKeyLabels) {
		
		// build function key display units
		if(topFunctionKeyText[0] == null) {
			int line = getStartFunctionKeyLine();
			
			int left = 2; // left margin
			int xCol;
			int iterationCount = 0;
			
			// Cells sit 9 columns apart from a left margin of 2, with 5 extra columns after the
			// fourth key, so column 4 starts at 2 + 36 + 5 = 43. The first eight cells go on the
			// line from getStartFunctionKeyLine and the next eight on the line below.
			for(int i = 0; i < 16; ++i) {
				int col = i % 8;
				xCol = left + (col * (8 + 1));
				// add gap between FK #4 and FK #5
				if(col > 3) xCol += 4 + 1;
				VFormPanelText t = new VFormPanelText("        ",
						new Point(xCol, line));
				// set to FK enhancement
				t.setEnhancementString("I");
				
				if(i < 8)
					topFunctionKeyText[i] = t;
				else
					bottomFunctionKeyText[i - 8] = t;
				
				++iterationCount;
				if(iterationCount == 8) ++line;
			}
		}
		
		// A panel label wins over the appended label, and a missing one becomes 16 spaces; its
		// first eight characters go to the top cell and the rest to the bottom cell, so each label
		// needs at least eight characters.
		for(int i = 0; i < 8; ++i) {
			String label = fkLabels[i];
			if(label == null) label = appendFunctionKeyLabels[i];
			if(label == null) label = "                ";
			
			topFunctionKeyText[i].setValue(label.substring(0, 8));
			bottomFunctionKeyText[i].setValue(label.substring(8));
		}

		// Pads the status message in 40-space steps and cuts it to the display width.
		final int displayWidth = displayForm.getDisplaySize().width;
		String status = windowStatusMessage;
		if(status == null) status = "";
		while(status.length() < displayWidth) status += "                                        ";
		if(status.length() > displayWidth) status = status.substring(0, displayWidth);

		// show status window during status display time
		FormStatus fs = new FormStatus(status, new Point(0, statusWindowLine)) {
			@Override
			public boolean isLowIntensity() {
				return statusLowIntensity;
			}

			@Override
			public boolean isUnderlined() {
				return statusUnderlined;
			}

			@Override
			public boolean isReversedImage() {
				return statusReverseVideo;
			}

			@Override
			public boolean isBlink() {
				return statusBlinkOn;
			}
		};
		
		
		displayForm.setStatus(fs);
		
		// Carries only the display attributes for error messages, with no colour, location or
		// value and zero length; the Form is told to show it only while error_count is non-zero.
		Text errorField = new Text() {
			
			@Override
			public boolean isWhiteColor() { return false; }

			@Override
			public boolean isTurquoiseColor() { return false;}
			
			@Override
			public boolean isYellowColor() { return false; }
			
			@Override
			public boolean isPinkColor() { return false; }
			
			@Override
			public boolean isBlueColor() { return false; }

			@Override
			public boolean isGreenColor() { return false; }

			@Override
			public boolean isRedColor() { return false; }

			@Override
			public boolean isReversedImage() {
				return errorReverseVideo;
			}

			@Override
			public boolean isNonDisplay() { return false; }

			@Override
			public boolean isLowIntensity() {
				return errorLowIntensity;
			}

			@Override
			public boolean isHighIntensity() { return false; }

			@Override
			public boolean isUnderlined() {
				return errorUnderlined;
			}

			@Override
			public boolean isBlink() {
				return errorBlinkOn;
			}
			
			@Override
			public Point getLocation() { return null; };
			
			@Override
			public String getDisplayValue() { return null; };

			@Override
			public boolean isColumnSeparator() { return false; }

			@Override
			public int getDisplayLength() { return 0; }
		};
		
		
		// hook function keys and error message fields directly into form
		displayForm.showForm(true, (error_count > 0), topFunctionKeyText, bottomFunctionKeyText, errorField);
		
		// Marks the displayed status as old so the next setError can replace it with an error
		// message.
		statusIsOld = true;
	}
	
	/**
	 * control_mask bits 0x6 equal to 0x2 mean read-only: 0x2 skips the terminal read, while 0x4 or
	 * 0x6 reads. A read clears errors, places the cursor and records the terminating key;
	 * afterwards the buffer is refreshed from the fields when lastKey is 0 or in read-only mode.
	 */
	public boolean readFields(boolean compatabilityMode, int inquire_accept_mask, 
			int menu_accept_mask, int control_mask) {
		if(isTrace())
			trace("Called readFields, displayForm=" + displayForm);
		
		boolean readOnly = (control_mask & 0x06) == 0x2;
		
		if(!readOnly) {
			if(isTrace())
				trace("reading fields from displayForm...");

			// The first error field is taken before clearErrors so the cursor can still be placed
			// from it afterwards.
			int firstErrorField = displayForm.getFirstFieldWithError();
			// clear errors prior to field read
			clearErrors();
			
			if(firstErrorField < 0)
				placeCursor(firstErrorField, false);
			else
				placeCursorAtTopOfForm();

			// The read ends on one of the keys from getTerminators; updateLastKey leaves lastKey
			// unchanged for any other result.
			final Object keyTerm = displayForm.readFields(getTerminators());
			updateLastKey(keyTerm);
		}
		
		int lastKey = getLastKey();
		if(isTrace())
			trace("lastKey=" + lastKey);
		
		// update buffers with new contents
		if(lastKey == 0 || readOnly) updateBufferWithFieldData();
		
		// always report that no data is available
		boolean result = false;
		
		if(isTrace())
			trace("Returning: " + result);
		
		return result;
	}
	
	/**
	 * Searches field numbers 1..n case-insensitively and returns the first match, or null.
	 */
	private VFieldInterface getFieldByName(String fname) {
		if(fname == null) return null;
		final int numberOfFields = getNumberOfFields();
		
		for(int i = 1; i <= numberOfFields; ++i) {
			VFieldInterface field = getField(i);
			if(fname.equalsIgnoreCase(field.getName())) return field;
		}
		
		return null;
	}

	/**
	 * Returns the index just past an escape sequence that starts at pos: a character other than &
	 * after the escape is skipped as one character, while & starts a sequence that runs to the
	 * first space or character from @ to Z inclusive. The result may equal the string length when
	 * the text ends inside the sequence.
	 */
	private int skipEscapeSequence(String str, int pos) {
		final int len = str.length();
		++pos;
		if(pos >= len) return pos;

		if(str.charAt(pos) != '&') {
			// if not '&', skip that character and stop
			pos++;
			return pos;
		}
		
		// skip until terminator (' ' or '@'-'Z')
		do {
			++pos;
			if(pos >= len) return pos;
		} while(str.charAt(pos) != ' ' && 
				(str.charAt(pos) < '@' || str.charAt(pos) > 'Z'));
		
		return ++pos;
	}

	/**
	 * Returns false when the field's screen order is past the field count or when any field with a
	 * lower screen order is in error.
	 */
	private boolean isFirstWithError(VFieldInterface field) {
		// check to see if this is the first field with error by screen_order
		// note this also implies that previous fields were processed by this
		// logic so they must have no error
		int screen_order = field.getScreenOrder();
		final int numberOfFields = getNumberOfFields();
		
		if(numberOfFields < screen_order) return false;
		
		for(int i = 1; i < screen_order; ++i) {
			VFieldInterface f = getField(-i);
			if(f.getError()) return false;
		}
		return true;
	}

	/**
	 * With field_number zero or below, the whole bitmap and count are rebuilt from every field's
	 * error flag and true is returned. With a positive number, only that field's bit is set or
	 * cleared with error_count kept in step, and true is returned when the field is in error and
	 * is either the only error or the first by screen order.
	 */
	private boolean updateErrorBitmap(int field_number) {
		if(field_number <= 0) error_count = 0;
		
		int error_field_number = -1;
		final int numberOfFields = getNumberOfFields();
		
		for(int i = 1; i <= numberOfFields; ++i) {
			VFieldInterface field = getField(i);
			if(field != null) {
				++error_field_number;
				if(field_number <= 0 || field.getFieldOrder() == field_number) {

					// The bit index counts the non-null fields visited, not the field number: the
					// eleventh such field has index 10, so byte 1 and mask 1 << 2 = 4.
					int index = error_field_number >> 3;
					int m = error_field_number & 7;
					int mask = 1; 
					if(m != 0) mask = 1 << m;
					
					boolean onError = ((error_bitmap[index] & mask) != 0);
					if(field.getError()) {
						// found field in error
						if(field_number <= 0 || !onError) {
							++error_count;
							error_bitmap[index] |= mask;
						}
						
						if(field_number > 0) {
							// return true if this is the first field with an error
							if(error_count == 1) return true;
							return isFirstWithError(field);
						}
					} else {
						if((field_number <= 0) || onError) {
							// Subtracting the mask from 0xFF clears only this bit within the byte.
							error_bitmap[index] = (byte) (error_bitmap[index] & (0xFF - mask));
							if(field_number > 0)
								--error_count;
						}
					}
				}
			}
		}
		return (field_number <= 0);
	}
	
	/**
	 * Combines two characters into one value, high character first: codes 1 and 2 give 258.
	 */
	private int getShort(String str, int pos) {
		return (str.charAt(pos) << 8) | str.charAt(pos + 1);
	}

	/**
	 * Removes ch from the trimmed string when it is present and appends it otherwise: toggling B
	 * in HBU gives HU, and in HU gives HUB.
	 */
	private String toggleEnhancementChar(String original, char ch) {
		if(original == null) return "" + ch;
		original = original.trim();
		
		int pos = original.indexOf(ch);
		if(pos < 0)
			return original + ch;
		
		if((pos + 1) != original.length())
			return original.substring(0, pos) + original.substring(pos + 1);
		else
			return original.substring(0, pos);
	}
	
	/**
	 * A key equal to the (char, 10, 0) triple tested below sets lastKey to 0, and key codes 112 to
	 * 119 set 1 to 8, so 114 gives 3; any other result leaves lastKey unchanged.
	 */
	private void updateLastKey(Object resultCode) {
		int lastKey;
		if(resultCode instanceof KeyValue) {
			int keyCode = ( (KeyValue) resultCode).getKeyCode();
			
			if(((KeyValue) resultCode).equals('\uffff', 10, 0)) {
				setLastKey(0);
			} else {
			    switch(keyCode) {
			    case 112 :
			    case 113 :
			    case 114 :
			    case 115 :
			    case 116 :
			    case 117 :
			    case 118 :
			    case 119 :
				lastKey = (1 + keyCode - 112);
				setLastKey(lastKey);
				break;
			    }
			}
		}
	}

	/**
	 * Nine terminators: key (10, 0) first, then codes 112 through 119 with 0, matching the cases
	 * updateLastKey decodes.
	 */
	private Object[] getTerminators() {
		KeyValue[] retValue = new KeyValue[1 + 8];
		retValue[0] = new KeyValue(10, 0);
		int f = 112;

		for(int i = 1; i <= 8; ++i) {
			retValue[i] = new KeyValue(f++, 0);
		}
		return retValue;
	}
	
	/**
	 * Fixed line for the top row of function-key cells; the bottom row uses the line after it.
	 */
	private int getStartFunctionKeyLine() {
		return 24;
	}
}
