package com.welbenex.dds;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
The ActiveRecord class models a record that is active on the device. It is a class because multiple record 
formats may be active on a device at once, and each format may be described by this. An ActiveRecord allows
access to the fields on the device.
**/
public class ActiveRecord {
	private static final Logger LOGGER = Logger.getLogger(ActiveRecord.class.getName());
	public final static boolean debugMode=false; // Debug.
	public static final void debug(String str) {
		System.out.println("ActiveRecord: " + str);
		return;
	}

	private DisplayRecordObject recordObject = null;
	
	private boolean recordContainsInputCapableFields = false;
	private byte[] curData = null;
	private int    curDataOffset = 0;
	private int    curDataLen = 0;
	private int    startLine = -1,
	               endLine = -1,
	               curLine = -1,
	               curColumn = -1;
	private int    type = 0; // 0 = normal; 1 = menu bar; 2 = window; 3 = pull down
	private boolean unlockErase = false;
	private boolean unlockMDTOFF = false;
	private boolean retlcksts = false;
	private boolean msgalarm = false;
	private int vldcmdkey = -1;
	private int fkIndicator[] = new int[25];
	private int clearKeyIndicator = -1;
	private int helpKeyIndicator = -1;
	private boolean returnOnHelp = false;
	private int helpReturnIndicator = -1;
	private int homeKeyIndicator = -1;
	private int menuCancelIndicator = -1;
	private int pageUpKeyIndicator = -1;
	private int pageDownKeyIndicator = -1;
	private int printKeyIndicator = -1;
	private String printKeyFilename = null;

	private Hashtable<Object, ActiveField> fields = null; // <DDSField(as key), ActiveField>
	private Vector<Object> fieldsVector = null; // The order in which the fields were allocated.
	
	private boolean isVarSLNO = false; // Is true if recordObject.getStartingLineNumber() == -2
	
	private boolean hasCLRLAndNoInputCapableFields = false;
	private boolean hlpclr = false; // Clear active help.
	private boolean hlpcmdkey = false; // Enable help as command key terminator.
	private boolean hasHelpSpecifications = false;
	
	private boolean sflnxtchg = false; // Is true if we're going to change the record and the next page of a subfile, when the subfile is written.
	
	private boolean recordHasChanged = false; // read(...) and write(...) changed the record.
	/* Keep track of what's active in the subfile records. */
	private boolean sfl_isActive = false;
	private long    sfl_recordNumber = -1L;
	private boolean sfl_indicators[] = null;
	private String  sfl_displayMode = null;
	private byte    sfl_bytes[] = null;
	private int     sfl_byteOffset = -1;
	private int     sfl_byteLen = -1;

	private boolean sfl_readIndicators[] = null;
	private byte    sfl_readBytes[] = null; // Updated by read.
	private int     sfl_readByteOffset = -1;
	private int     sfl_readByteLen = -1;

	public ActiveRecord(DisplayRecordObject recordObject, boolean indicators[], int startLine, int endLine) {
		this.recordObject = recordObject;
		this.isVarSLNO = recordObject.getStartingLineNumber() == -2; // Variable starting line number.
		this.startLine = startLine;
		this.endLine = endLine;
	}

	/** Get the name of the record. */
	public String getName() {
		return this.recordObject.getName();
	}
	/** Get the starting line number. */
	public int getStartLine() {
		return this.startLine;
	}
	/** Get the ending line number. */
	public int getEndLine() {
		return this.endLine;
	}
	/** Get the DisplayRecordObject. */
	public DisplayRecordObject getDisplayRecordObject() {
		return this.recordObject;
	}
	/** Does the record contain any input capable fields. */
	public boolean getRecordContainsInputCapableFields() {
		return this.recordContainsInputCapableFields;
	}
	/** Set whether the record has CLRL with all constant fields. */
	public void setHasCLRLAndNoInputCapableFields(boolean hasCLRLAndNoInputCapableFields) {
		this.hasCLRLAndNoInputCapableFields = hasCLRLAndNoInputCapableFields;
	}
	/** Does the record have CLRL with all constant fields. */
	public boolean getHasCLRLAndNoInputCapableFields() {
		return this.hasCLRLAndNoInputCapableFields;
	}

	/** Get whether the active record has any fields that are help specifications. */
	public boolean getHasHelpSpecifications() {
		return this.hasHelpSpecifications;
	}
	/** Called when this record has a help specification field. */
	public void setHasHelpSpecifications(boolean hasHelpSpecifications) {
		this.hasHelpSpecifications = hasHelpSpecifications;
	}
	/** Does the record occupy any of the lines from startLine to endline? */
	public boolean occupies(int startLine, int endLine) {
		// The record overlaps the range when it starts inside the range, or when the range starts
		// inside the record. Both bounds are inclusive.
		if (this.startLine >= startLine  &&  this.startLine <= endLine)
			return true;

		if (startLine >= this.startLine  &&  startLine <= this.endLine)
			return true;

		return false;
	}

	/** Return the subfile record number. */
	public long getSubfileRecordNumber() {
		return this.sfl_recordNumber;
	}

	/** Returns whether the subfile is active. */
	public boolean getSubfileActive() {
		return this.sfl_isActive;
	}
	/** Set whether we should deactivate the subfile record. */
	public void setSubfileActive(boolean active) {
		this.sfl_isActive = active;
	}
	/** Returns whether the last write or read to this record changed the record. */
	public boolean getRecordChanged() {
		return this.recordHasChanged;
	}
	/** Sets whether the record has changed, typically so the record is written back to the device. */
	public void setRecordChanged(boolean recordHasChanged) {
		this.recordHasChanged = recordHasChanged;
	}

	/** Sets whether we're going to change the record and the next page of a subfile, when the subfile is written. */
	public void setSubfileNextChanged(boolean changed) {
		this.sflnxtchg = changed;
	}
	/** Gets whether we're going to change the record and the next page of a subfile, when the subfile is written. */
	public boolean getSubfileNextChanged() {
		return this.sflnxtchg;
	}
	
	/** Sets the relative record number field, that is, a display file field that contains the relative record number on 
	the next page of a displayed subfile. 
	*/
	public void setSubfileRelativeRecordNumberInField(String name, int relNBR) {
		if (name == null)
			return;
		
		ActiveField field = getActiveFieldNamed(name);
		if (field != null)
			field.setValue(""+relNBR); // Store the value so it will be correctly returned in the subfile field.
	}


	/** Sets the subfile buffer. */
	public void setSubfile(long computedRRN, boolean indicators[], String displayMode,
												byte[] outputBuffer, int outputBufferOffset, int outputBufferLen,
				boolean overlay) {


		// An overlay write leaves the subfile record marked inactive. Any other write activates
		// it.
		this.sfl_isActive = ! overlay;
		this.sfl_recordNumber = computedRRN;

		this.sfl_indicators   = indicators == null ? null : indicators.clone();
		this.sfl_displayMode  = displayMode;
		// With no buffer, the offsets and lengths drop to -1 and the read buffers keep whatever
		// they held before.
		if (outputBuffer == null) {
			this.sfl_bytes        = null;
			this.sfl_byteOffset   = -1;
			this.sfl_byteLen      = -1;
		}
		else {
			// The whole caller buffer is copied, not just offset..offset+len, so later changes to
			// the caller's buffer do not affect the saved record.
			int numberOfBytes = outputBuffer.length;
			this.sfl_bytes        = new byte[numberOfBytes];
			System.arraycopy(outputBuffer, 0, this.sfl_bytes, 0, numberOfBytes);
			this.sfl_byteOffset   = outputBufferOffset;
			this.sfl_byteLen      = outputBufferLen;
			
			/* Initialize the read fields after setting the sfl_bytes. */
			this.sfl_readIndicators = new boolean[100];
			this.sfl_readBytes = new byte[numberOfBytes];
			this.sfl_readByteOffset = 0;
			this.sfl_readByteLen = numberOfBytes; /* Copy the whole thing. */

			/* Copy the output value of each readable field into the sfl_readBytes at its input location. */
			DisplayFieldObject fields[] = getDisplayRecordObject().getFields();
			if (fields != null) {
				for (int i = 0; i < fields.length; ++i) {
					DisplayFieldObject field = fields[i];
					DDSField ddsField = field.getDDSField();
					String  name = ddsField.getName();
					char    usage = ddsField.getUsage();
					// O, P and named blank-usage fields.
					boolean nameIsRequired = !(usage == ' ' &&  (name == null || name.trim().length() == 0)) && (usage == 'O'  ||  usage == 'P'  ||  usage == ' ');
					
					if (usage == 'B'  ||  usage == 'H'  ||  nameIsRequired) {
						// Put it in the sfl_readBytes.
						int inBufferOffset = field.getInputBufferOffset();
						int outBufferOffset = field.getOutputBufferOffset();
						try {
							// Output bytes are moved to the field's input position in the read
							// buffer, so a later readSubfile returns the written values for fields
							// the user did not change. An index outside either buffer is ignored
							// and that field is simply skipped.
							System.arraycopy(this.sfl_bytes, this.sfl_byteOffset+outBufferOffset,
										this.sfl_readBytes, this.sfl_readByteOffset+inBufferOffset,
										ddsField.getLength());
						}
						catch (Exception e) {
						}
					} // B or H
				} // for all fields on record
			}

		}
	}

	/** Sets the cursor on the first input capable field in the subfile record. */
	public boolean setSubfileCursor(AS400TransactionDevice device) {
		if (this.fieldsVector != null) {
			for (int i = 0; i < this.fieldsVector.size(); ++i) {
				Object index = this.fieldsVector.elementAt(i);
				if (index == null)
					break;
				ActiveField field = this.fields.get(index);
				String  name = field.getName();
				char    usage = field.getUsage();
				// O, P and named blank-usage fields.
				boolean nameIsRequired = !(usage == ' ' &&  (name == null || name.trim().length() == 0)) && (usage == 'O'  ||  usage == 'P'  ||  usage == ' ');
				
				if (field.isInputCapable()  ||  nameIsRequired) {
					// The field holds 1-relative positions and the device uses 0-relative ones,
					// hence the -1 on both.
					device.setCursorLocation(field.getLine()-1, field.getColumn()-1);
					return true;
				}
			}
		}
		
		return false;
	}
	
	/** Return the number of lines occupied by the subfile record. */
	public int getSubfileLinesOccupied(int screenFormatConstantSizeDefaultIndicator) {
		int result[] = this.recordObject.getLinesOccupied(this.sfl_indicators, this.sfl_displayMode, screenFormatConstantSizeDefaultIndicator);
		if (result != null) {
			// The lines are inclusive: a first and last line of 7 and 9 give 3 lines. A null
			// result counts as 0 lines.
			return result[1]-result[0]+1;
		}
		return 0;
	}
	
	/** Write the subfile record to the device starting at startLine. */
	public void writeSubfile(AS400TransactionDevice device, int startLine) {
		// Compute the new endLine.
		int deltaLine = startLine - this.startLine;
		// A subfile record is moved to the given line, so field lines are treated as relative to
		// it. For example, moving from line 4 to line 10 gives a delta of 6, and an end line of 5
		// becomes 11.
		this.isVarSLNO = true; // Field lines are relative to the record's start line.
		this.startLine = startLine; // Adjust
		this.endLine += deltaLine;
		write(device, this.sfl_indicators, this.sfl_displayMode, 
				false, false, 
				this.sfl_bytes, this.sfl_byteOffset, this.sfl_byteLen,
				true); // isSubfileRecord=true
	}

	/** Copy the subfile record's read indicators and read bytes into the passed arrays.
	@param indicators ref/out
	@param outBytes   ref/out
	@param outOffset
	@param numberOfBytes
	@return 0, or Integer.MIN_VALUE on error.
	*/
	public int readSubfile(boolean indicators[],
								byte[] outBytes, int outOffset, int numberOfBytes) {
		/* Copy the sfl_readIndicators to the passed indicators. */
		/* Copy the sfl_readBytes to the passed outBytes. */
		try {
			// Exactly 100 indicators are copied, so the caller's array needs at least 100 slots.
			// If setSubfile or readSubfile(device) has not yet created the read arrays, the copy
			// fails and MIN_VALUE is returned.
			System.arraycopy(this.sfl_readIndicators, 0, indicators, 0, 100);
			
			/* sfl_byteLen was originally copied from the passed buffer. */
			int copyLen = numberOfBytes;
			// A request larger than the saved output length is replaced by the full read buffer
			// length. A smaller or equal request is copied as asked, starting at the read buffer's
			// offset.
			if (numberOfBytes > this.sfl_byteLen) {
				copyLen = sfl_readByteLen; /* Use the whole thing. */
			}
			
			System.arraycopy(this.sfl_readBytes, this.sfl_readByteOffset, outBytes, outOffset, copyLen);
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, e.getMessage(), e);
			return Integer.MIN_VALUE;
		}
		return 0;
	}

	/** Read from the device changed subfile fields. This is used when we're staying on the same page without updating
	anything else, and bypasses a call to ActiveRecord.read(...). */
	public int readSubfile(AS400TransactionDevice device) {

		// With SFLNXTCHG in effect the record counts as changed even if the user alters nothing.
		if (this.sflnxtchg) // Look at the setting.
			setRecordChanged(true);

		byte[] origBytes = this.curData;
		int    origOffset = this.curDataOffset;
		int    origLen = this.curDataLen;

		/* Clear the sfl_readIndicators, whenever read is called. */
		if (this.sfl_readBytes != null) {
			for (int i = 0; i < 100; ++i)
				this.sfl_readIndicators[i] = false;
		}
		else {
			int numberOfBytes = 512; // Reasonable default.
			if (this.curData != null)
				numberOfBytes = this.curData.length;
			this.sfl_readIndicators = new boolean[100];
			this.sfl_readBytes = new byte[numberOfBytes];
			this.sfl_readByteOffset = 0;
			this.sfl_readByteLen = numberOfBytes;
		}

							// While the fields are read, the record's current data points at the
							// subfile read buffer, so getData() returns that buffer during the
							// loop. The caller's buffer is restored once the loop ends.
							this.curData = this.sfl_readBytes;
							this.curDataOffset = this.sfl_readByteOffset;
							this.curDataLen = this.sfl_readByteLen;

		/* Read the fields. */
		if (this.fieldsVector != null) {
			for (int i = 0; i < this.fieldsVector.size(); ++i) {
				Object index = this.fieldsVector.elementAt(i);
				// A null entry in the order vector ends the scan.
				if (index == null)
					break;
				ActiveField field = this.fields.get(index);

				/* Only read input capable fields, or O, P and named blank-usage fields. */
				String  name = field.getName();
				char    usage = field.getUsage();
				boolean nameIsRequired = !(usage == ' ' &&  (name == null || name.trim().length() == 0)) && (usage == 'O'  ||  usage == 'P'  ||  usage == ' ');
				
				if (field.isInputCapable()  ||  nameIsRequired) {
					boolean fieldWasRead = field.readActiveField(device, this.sfl_readIndicators, false);
					if (fieldWasRead) {
						this.setRecordChanged(true);
						// Read values are copied back from input positions to output positions, so
						// the next writeSubfile shows what the user typed. Input-only fields have
						// no output slot and are skipped, and any copy that runs off a buffer is
						// ignored for that field.
						if (usage != 'I') {
							/* Copy the updated value into the subfile output bytes. */
							int inBufferOffset = field.getInputBufferOffset();
							int outBufferOffset = field.getOutputBufferOffset();
							try {
								System.arraycopy(this.curData, this.curDataOffset+inBufferOffset,
										this.sfl_bytes, this.sfl_byteOffset+outBufferOffset,
										field.getLength());
							}
							catch (Exception e) {
							}
						}
					}
				}
			}
		}

				this.curData = origBytes;
				this.curDataOffset = origOffset;
				this.curDataLen = origLen;

		return 0;
	}

	/** Read the indicators and input-capable fields.
	@param retInds An array of booleans to fill in, having at least 100 positions.
	@return The AID value of the key that terminated the processing of the display record.
	*/
	public int read(int aid, AS400TransactionDevice device, boolean[] retInds, byte[] outputStream, int out_offset, int len) {


		this.curData = outputStream;
		this.curDataOffset = out_offset;
		this.curDataLen = len;

		for (int i = 0; i < 100; ++i) {
			// Set off indicators.
			if (this.recordObject.getSetOffIndicator(i))
				retInds[i] = false;
		}

		// Read the fields.
		boolean readAllFields = false; // Determined by the aid.
		// F1 to F24 map to bit aid-1 of the terminator mask built in write(), so F3 tests 1 << 2 =
		// 4. Only when that key was defined as a command attention terminator are all fields read
		// rather than just changed ones.
		if (aid >= 1  &&  aid <= 24) // F1-F24
			readAllFields = device.isCommandAttentionTerminator( 1 << (aid-1) );
		else if (aid == 26  ||  aid == 27  ||  aid == 25
				||  aid == 30	) // Help, Home, Clear, Print
			readAllFields = true; // Always all fields.
		
		if (this.fieldsVector != null) {
			for (int i = 0; i < this.fieldsVector.size(); ++i) {
				Object index = this.fieldsVector.elementAt(i);
				if (index == null)
					break;
				ActiveField field = this.fields.get(index);
				if (field.isInputCapable()) {
					boolean fieldWasRead = field.readActiveField(device, retInds, readAllFields);
					if (fieldWasRead)
						setRecordChanged(true);
				}
			}
		}

		/* Turn on the appropriate aid indicator and any other indicators that
		   are connected with AID keys. */
		boolean recognizedCMDKEY = false;
		// "99" is reported for aid 0 and for any aid not handled in the switch.
		String AIDString = "99";
		if (aid != 0) {
			int aidIndicator = -1;
			
			if (aid <= 24) {
				recognizedCMDKEY = true;
				aidIndicator = getFunctionKeyIndicator(aid);
				AIDString = ""+aid;
			}
			else {
				switch (aid) {
					case 25:	// Clear
												recognizedCMDKEY = true;
												aidIndicator = getClearKeyIndicator();
												AIDString = "94";
												break;
					case 26:	// Help
												recognizedCMDKEY = true;
												aidIndicator = getHelpKeyIndicator();
												AIDString = "93";
												break;
					case 27:	// Home
												recognizedCMDKEY = true;
												aidIndicator = getHomeKeyIndicator();
												AIDString = "95";
												break;
					case 31:	// Menu cancel
												aidIndicator = getMenuCancelIndicator();
												break;
					case 28:	// Page up
												recognizedCMDKEY = true;
												aidIndicator = getPageUpKeyIndicator();
												AIDString = "91";
												break;
					case 29:	// Page down
												recognizedCMDKEY = true;
												aidIndicator = getPageDownKeyIndicator();
												AIDString = "90";
												break;
					case 30:	// Print
												recognizedCMDKEY = true;
												aidIndicator = getPrintKeyIndicator();
												AIDString = "92";
												break;
					// Aid 32 only changes the key string to "00" and turns on no indicator.
					case 32:	AIDString = "00";
				}
			} // Not an FN key.
			// Only indicators above zero are set, so -1 (none) and 0 are never written into
			// retInds. Indicator numbers must stay below the length of retInds, which is at least
			// 100.
			if (aidIndicator > 0)
				retInds[aidIndicator] = true;
			// Special check for help --- the set on indicator.
			if (aid == 26) {
				int helpReturnIndicator = getHelpReturnIndicator();
				if (helpReturnIndicator > 0)
					retInds[helpReturnIndicator] = true;
			}

			// Check the valid command indicator.
			if (recognizedCMDKEY) {
				int vCMDkeyIndicator = getNotifyOnValidCommandKeyIndicator();
				if (vCMDkeyIndicator > 0) {
					retInds[vCMDkeyIndicator] = true;
				}
			}
		}

		/* Return the coordinates of the cursor, 1-relative. */
		int cmdX = device.getCursorX() + 1;
		int cmdY = device.getCursorY() + 1;
				String returnCursorLocation[] = this.recordObject.getReturnCursorLocation();
				if (returnCursorLocation != null) {
					handleReturnCursorLocation(device, returnCursorLocation, cmdY, cmdX);
				}

		// The keyboard is unlocked when either the erase or the MDT-off unlock option was set by
		// the last write.
		if (this.unlockErase | this.unlockMDTOFF) {
			device.unlockKeyboard();
		}
		
		device.setKeyPressedString(AIDString);

		
		return aid;
	} // read

	private void handleReturnCursorLocation(AS400TransactionDevice device, String[] returnCursorLocation, int cmdY, int cmdX) {
		try {
			String rclOp = returnCursorLocation[0];
			if (rclOp != null) {
				if (rclOp.length() > 1) {
					char rclOpCode = rclOp.charAt(0);
					char rclOpCodeExtension = rclOp.charAt(1);
					// && binds tighter than ||, so this matches '&' with any second character, or
					// '*' followed by 'R'.
					if (rclOpCode == '&'  ||  rclOpCode == '*' && rclOpCodeExtension == 'R') {
						// Return the record name, the field name and the cursor position within the field.
						int index = 0;
						// With the '*R' form, the name list starts one slot later because slot 0
						// holds the operation.
						if (rclOpCode != '&')
							index = 1;
							// Create the result string...
							String recordName = this.recordObject.getName();
							String fieldName = device.getFieldName(cmdY, cmdX);
							String fn = returnCursorLocation[index];
							if (fn != null && fn.length() > 1  &&  fn.charAt(0) == '&') {
								fn = fn.substring(1);
								ActiveField af = getActiveFieldNamed(fn);
								if (af != null) {
									// Names are padded with blanks and cut to exactly 10
									// characters, so "REC1" becomes "REC1" plus six blanks.
									af.setValue( (recordName+"          ").substring(0, 10) );
								}
							}
							++index;
							fn = returnCursorLocation[index];
							if (fn != null && fn.length() > 1  &&  fn.charAt(0) == '&') {
								fn = fn.substring(1);
								ActiveField af = getActiveFieldNamed(fn);
								if (af != null) {
									af.setValue( (fieldName+"          ").substring(0, 10) );
								}
							}
							if (returnCursorLocation.length > index+1) {
								++index;
								fn = returnCursorLocation[index];
								if (fn != null && fn.length() > 1  &&  fn.charAt(0) == '&') {
									fn = fn.substring(1);
									ActiveField af = getActiveFieldNamed(fn);
									if (af != null) {
										ActiveField fapos = getActiveFieldNamed(fieldName);
										if (fapos != null) {
											// The position within the field is 1-based: cursor
											// column 15 in a field starting at column 10 gives 6,
											// which is stored as "0006".
											int pos = (cmdX - fapos.getColumn())+1;
											String str = "0000"+pos;
											str = str.substring(str.length()-4);
											af.setValue( str );
										}
									}
								}
							}
							
					} // &
					else if (rclOpCode == '*') {
						// Return the cursor line and column.
						String fn = returnCursorLocation[1];
						if (fn != null && fn.length() > 1  &&  fn.charAt(0) == '&') {
							fn = fn.substring(1);
							ActiveField af = getActiveFieldNamed(fn);
							if (af != null) {
								// Padding and then keeping the last three characters gives a fixed
								// width of 3: line 7 becomes "0007" and then "007". Values of 1000
								// or more are cut to their last three digits.
								String str = "000"+cmdY;
								if (str != null)
									str = str.substring(str.length()-3);
								af.setValue( str );
							}
						}
						fn = returnCursorLocation[2];
						if (fn != null && fn.length() > 1  &&  fn.charAt(0) == '&') {
							fn = fn.substring(1);
							ActiveField af = getActiveFieldNamed(fn);
							if (af != null) {
								String str = "000"+cmdX;
								if (str != null)
									str = str.substring(str.length()-3);
								af.setValue( str );
							}							
						}
						if (returnCursorLocation.length > 3) {
							fn = returnCursorLocation[3];
							if (fn != null && fn.length() > 1  &&  fn.charAt(0) == '&') {
								fn = fn.substring(1);
								ActiveField af = getActiveFieldNamed(fn);
								if (af != null) {
									// The optional fourth and fifth targets always receive "000".
									String str = "000";
									if (str != null)
										str = str.substring(str.length()-3);
									af.setValue( str );
								}							
							}
						}
						if (returnCursorLocation.length > 4) {
							fn = returnCursorLocation[4];
							if (fn != null && fn.length() > 1  &&  fn.charAt(0) == '&') {
								fn = fn.substring(1);
								ActiveField af = getActiveFieldNamed(fn);
								if (af != null) {
									String str = "000";
									if (str != null)
										str = str.substring(str.length()-3);
									af.setValue( str );
								}							
							}
						}
					} // *
				} // length of rcl
			}
		} catch (Exception e) {}
	} // handleReturnCursorLocation

	/** Check to see if any of the active fields have ERRMSG or ERRMSGID keywords, thus 
	requiring a rewrite of the record before performing an input operation. */
	public boolean checkForERRMSG(boolean indicators[], String displayMode) {
		// Only ERRMSG and ERRMSGID conditions met under the given indicators and mode count here.
		DisplayRecordObject recordObject = getDisplayRecordObject();
		DisplayFieldObject fields[] = recordObject.getFields();
		if (fields != null) {
			for (int i = 0; i < fields.length; ++i) {
				DisplayFieldObject field = fields[i];
				
				// See if field has ERRMSG.
				if (field.getErrorMessage(indicators, displayMode) != null)
					return true;
				// Or ERRMSGID
				if (field.getErrorMessageID(indicators, displayMode) != null)
					return true;

			} // For all fields.
		}
		
		return false;
	}

	/** Write the current record. 
	@param indicators Boolean array having at least 100 positions.
	@param displayMode the mode for the write.
	@param doClearWrite If false, any prior field is removed before it is set again.
	@param isFirstWriteInBatch
	@param outBuffer
	@param buffOffset                                                                                                                                                                                                                             
	@param buffLen                                                                                                                                                                                                                                
	*/
	public void write(AS400TransactionDevice device, boolean indicators[], String displayMode, 
					boolean doClearWrite, boolean isFirstWriteInBatch, 	byte[] outBuffer, int buffOffset, int buffLen) {

		this.write(device, indicators, displayMode, 
				doClearWrite, isFirstWriteInBatch, 
				outBuffer, buffOffset, buffLen, false);
	}

	/** Write the current record. 
	@param indicators Boolean array having at least 100 positions.
	@param displayMode the mode for the write.
	@param doClearWrite If false, any prior field is removed before it is set again.
	@param isFirstWriteInBatch
	@param outputStream
	@param outOffset 
	@param len 	
	@param isSubfileRecord Is true when writing a subfile record; the device settings are then left unchanged.
	*/
	public void write(AS400TransactionDevice device, boolean[] indicators, String displayMode, 
			boolean doClearWrite, boolean isFirstWriteInBatch, 						
			byte[] outputStream, int outOffset, int len,
			boolean isSubfileRecord) {

		// Reset the recordHasChanged flag.
		setRecordChanged(false);
			
		DisplayRecordObject recordObject = getDisplayRecordObject();
		
		/* Is a SFLNXTCHG gonna happen in this record? */
		setSubfileNextChanged( recordObject.getSubfileNextChanged(indicators, displayMode) != null );		

		/* ********************************************************************************* */
		/* Command attention and command function keys F1-F24. */
		if (! recordObject.getRetainCommandKeys()) {
						int cmdKeysMDTOFF = 0;
						int cmdKeysNOMDTOFF = 0;

						// Bit i-1 stands for Fi, so F1 is 1 and F24 is 1 << 23. A key that has a
						// command attention definition goes only into the attention mask, even if
						// it also has a command function definition.
						int bit = 1;
						for (int i = 1; i < 24+1; ++i) {
							// Is the key one of the terminator keys?
							ConditionedProperty commandKeyAtn[] = recordObject.getNotifyOnCommandAttentionKey(indicators, i,displayMode); 
							ConditionedProperty commandKey[] = null;
							if (commandKeyAtn != null) {
								cmdKeysMDTOFF |= bit; // Command attention key.
								commandKey = commandKeyAtn;
							}
							else {
								commandKey = recordObject.getNotifyOnCommandFunctionKey(indicators, i,displayMode);
								if (commandKey != null) {
									cmdKeysNOMDTOFF |= bit; // Command function key.
								}
							}
							bit = bit << 1;
							
							if (commandKey != null) {
								// Only the first keyword's indicator is used. A key with no
								// definition resets its indicator to -1, while a definition whose
								// indicator is null leaves the earlier value in place.
								ConditionedProperty cp = commandKey[0]; // Take the first keyword on the line.
								Integer indicator = (Integer)(cp.getProperty(0));
								if (indicator != null)
									setFunctionKeyIndicator(i, indicator.intValue());
							}
							else
								setFunctionKeyIndicator(i, -1);
						} // for 1-24
						// Subfile record writes update this record's indicators but leave the
						// device's key settings as the controlling record set them.
						if (!isSubfileRecord) {
							device.setFunctionKeyTerminators(cmdKeysMDTOFF, cmdKeysNOMDTOFF);
						}
		}

		/* ********************************************************************************* */
		/* CLEAR, HELP, HLPRTN and HOME. */
		boolean retainFunctionKeys = recordObject.getRetainFunctionKeys();
		if (! retainFunctionKeys) {
				ConditionedProperty commandKeyDefinition[];
					int cko;
					commandKeyDefinition = recordObject.getNotifyOnClearKey(indicators, displayMode);
					if (!isSubfileRecord)
						device.setEnableClearKeyAsTerminator(commandKeyDefinition != null);
					
					cko = -1;
					if (commandKeyDefinition != null) {
						ConditionedProperty cp = commandKeyDefinition[0]; // Take the first keyword on the line.
						Integer indicator = (Integer)(cp.getProperty(0));
						if (indicator != null)
							cko = indicator.intValue();
					}
					setClearKeyIndicator( cko );

					commandKeyDefinition = recordObject.getNotifyOnHelpKey(indicators, displayMode);
					if (!isSubfileRecord)
						device.setEnableHelpKeyAsTerminator(commandKeyDefinition != null);

					cko = -1;
					if (commandKeyDefinition != null) {
						ConditionedProperty cp = commandKeyDefinition[0]; // Take the first keyword on the line.
						Integer indicator = (Integer)(cp.getProperty(0));
						if (indicator != null)
							cko = indicator.intValue();
					}
					setHelpKeyIndicator(cko);

					commandKeyDefinition = recordObject.getHelpReturn(indicators, displayMode);
					cko = -1;
					setReturnOnHelp(commandKeyDefinition != null);
					if (commandKeyDefinition != null) {
						ConditionedProperty cp = commandKeyDefinition[0]; // Take the first keyword on the line.
						Integer indicator = (Integer)(cp.getProperty(0));
						if (indicator != null)
							cko = indicator.intValue();
					}
					setHelpReturnIndicator(cko);
					
					commandKeyDefinition = recordObject.getNotifyOnHomeKey(indicators, displayMode);
					if (!isSubfileRecord)
						device.setEnableHomeKeyAsTerminator(commandKeyDefinition != null);

					cko = -1;
					if (commandKeyDefinition != null) {
						ConditionedProperty cp = commandKeyDefinition[0]; // Take the first keyword on the line.
						Integer indicator = (Integer)(cp.getProperty(0));
						if (indicator != null)
							cko = indicator.intValue();
					}
					setHomeKeyIndicator(cko);

		}

		int cko = -1;
		ConditionedProperty commandKeyDefinition[] = recordObject.getSwitchToMenuBarKey(indicators, displayMode);
		if (commandKeyDefinition != null) {
			ConditionedProperty cp = commandKeyDefinition[0]; // Take the first keyword on the line.
			Integer indicator = (Integer)(cp.getProperty(0));
			if (indicator != null)
				cko = indicator.intValue();
		}
		if (!isSubfileRecord)
			device.setSwitchToMenuBarKey(cko);

		cko = -1;
		{ // The menu cancel key and its indicator.
			int menuCancelIndicator = -1;
			commandKeyDefinition = recordObject.getMenuCancelKey(indicators, displayMode);
			if (commandKeyDefinition != null) {
				ConditionedProperty cp = commandKeyDefinition[0]; // Take the first keyword on the line.
				Integer indicator = (Integer)(cp.getProperty(0));
				if (indicator != null)
					cko = indicator.intValue();
				// The second property holds the indicator set when the menu is cancelled, separate
				// from the key itself.
				indicator = (Integer)(cp.getProperty(1));
				if (indicator != null)
					menuCancelIndicator = indicator.intValue();
			}
			if (!isSubfileRecord)
				device.setMenuCancelKey(cko);
			setMenuCancelIndicator(menuCancelIndicator);
		}

		/* Message alarm. */
		ConditionedProperty cp[] = recordObject.getEnableMessageAlarm(indicators, displayMode);
		setMessageAlarm(cp != null);

		/* ********************************************************************************* */
		/* Page up, page down and print keys. */
		if (! retainFunctionKeys) {	
					cko = -1;
					commandKeyDefinition = recordObject.getNotifyOnPageUpKey(indicators, displayMode);
					if (!isSubfileRecord)
						device.setEnablePageUpKeyAsTerminator(commandKeyDefinition != null);

					if (commandKeyDefinition != null) {
						ConditionedProperty cp2 = commandKeyDefinition[0]; // Take the first keyword on the line.
						Integer indicator = (Integer)(cp2.getProperty(0));
						if (indicator != null)
							cko = indicator.intValue();
					}
					setPageUpKeyIndicator(cko);
					
					cko = -1;
					commandKeyDefinition = recordObject.getNotifyOnPageDownKey(indicators, displayMode);
					if (!isSubfileRecord)
						device.setEnablePageDownKeyAsTerminator(commandKeyDefinition != null);

					if (commandKeyDefinition != null) {
						ConditionedProperty cp2 = commandKeyDefinition[0]; // Take the first keyword on the line.
						Integer indicator = (Integer)(cp2.getProperty(0));
						if (indicator != null)
							cko = indicator.intValue();
					}
					setPageDownKeyIndicator(cko);

					cko = -1;
					String printKeyFilename = null;
					boolean printKeyIsTerminator = false;
					commandKeyDefinition = recordObject.getNotifyOnPrintKey(indicators, displayMode);
					if (commandKeyDefinition != null) {
						ConditionedProperty cp2 = commandKeyDefinition[0]; // Take the first keyword on the line.
						Integer indicator = (Integer)(cp2.getProperty(0));
						if (indicator != null)
							cko = indicator.intValue();
						// A print key counts as a terminator when it has an indicator above zero,
						// or when its file name starts with '*'. A name starting with '*' is
						// passed on as null, and with no name and no indicator the file name
						// "QSYSPRT" is used.
						printKeyIsTerminator = cko > 0;
						printKeyFilename = (String)(cp2.getProperty(1));
						if (printKeyFilename != null) {
							if (printKeyFilename.length() > 0  &&  printKeyFilename.charAt(0) == '*') { // *JOB etc.
								printKeyFilename = null;
								printKeyIsTerminator = true;
							}
							else {
								// The stored print file name is only replaced when a new one is
								// given, so an earlier name can remain when this write supplies
								// none.
								setPrintKeyFilename(printKeyFilename);
							}
						}
						else { // Default print file.
							if (cko <= 0) {
								printKeyFilename = "QSYSPRT"; // Special name.
								setPrintKeyFilename(printKeyFilename);
							}
						}
					}

					if (!isSubfileRecord) {
						device.setEnablePrintKeyAsTerminator(printKeyIsTerminator);
						device.setPrintKeyFilename(printKeyFilename);
					}
					setPrintKeyIndicator(cko);
		}

				/* ********************************************************************************* */
				{ /* VLDCMDKEY(indicator) Indicates validation of any valid AID key. */
					setNotifyOnValidCommandKeyIndicator( recordObject.getNotifyOnValidCommandKey() );
				}
				/* ********************************************************************************* */
				{ /* ALARM keyword. */
					cp = recordObject.getEnableAlarm(indicators, displayMode);
					if (!isSubfileRecord  &&  cp != null)
						device.setAlarmOnWrite(  true );
				}
				/* ********************************************************************************* */
				String rowLocationField = null;
				String colLocationField = null;
				{
					cp = recordObject.getCursorBlink(indicators, displayMode); /* BLINK */
					if (!isSubfileRecord)
						device.setCursorBlink(cp !=  null);
					
					{
						cp = recordObject.getCursorLocationUsingFields(indicators, displayMode);
						if (cp != null) {
							try {
							rowLocationField = (String)cp[0].getProperty(0);
							colLocationField = (String)cp[0].getProperty(1);
							}
							catch (Exception e) {}
						}
					}

					setClearActiveHelpSpecifications(recordObject.getClearActiveHelpSpecificationsList(indicators, displayMode) != null);
					setHelpCommandKey(recordObject.getReturnControlOnCommandKeyOnHelpRecord());
					
					setHelpSequence(recordObject.getHelpSequencingGroupName(), recordObject.getHelpSequencingNumber());

					cp = recordObject.getKeepKeyboardLockedAfterOutput(indicators, displayMode);
					if (!isSubfileRecord)
						device.setKeepLockedAfterWrite(cp != null);
				}
				/* ********************************************************************************* */

				setMenuBar(recordObject.getMenuBar());

				{ /* Menu bar display. */
					String displayedMenuBarName = null;
					String menuBarColor = null;
					String showSeparators = null;
					cp = recordObject.getMenuBarDisplay(indicators, displayMode);
					if (cp != null) {
						try {
							displayedMenuBarName = (String)cp[0].getProperty(0);
							menuBarColor = (String)cp[0].getProperty(1);
							showSeparators = (String)cp[0].getProperty(2);
						}
						catch (Exception e) {}
					}
					setDisplayMenuBar(displayedMenuBarName, menuBarColor, showSeparators);
				}
		
				/* ********************************************************************************* */
						/* Set-able options for User output and input. */
						{
							ConditionedProperty cpList[];
							
							cpList = recordObject.getProtect(indicators, displayMode);
							setProtect(cpList != null);

							setPulldown( recordObject.getPullDownMenuForMenuBar() );
							
							cpList = recordObject.getRetainLockStatus(indicators, displayMode);
							setRetainLockStatus( cpList != null );
							
							String unlockRequested[] = recordObject.getUnlockAfterInput();
							boolean unlockB = false;
							boolean mdtoff = false;
							if (unlockRequested != null) {
								// A single "*ERASE" value asks for erase-unlock, and any other
								// single value asks for MDT-off. Two values ask for both.
								if (unlockRequested.length == 1) {
									if ("*ERASE".equalsIgnoreCase(unlockRequested[0]))
										unlockB = true;
									else
										mdtoff = true;
								}
								else if (unlockRequested.length == 2) {
									unlockB = true;
									mdtoff = true;
								}
							}
							setUnlock( unlockB, mdtoff );

							if (recordObject.getGetRetain()  &&  unlockB  &&  !mdtoff) {
								int control = 0;
								int update = 1;
							}
							
							cpList = recordObject.getWindowBorderAttributes(indicators, displayMode);
							if (cpList != null) {
								String rAtt[] = null; 
								try {
										rAtt = (String[])cpList[0].getProperty(0);
								}
								catch (Exception e) {
								}
								setWindowBorder( rAtt );
							}
							else
								setWindowBorder( null );
							
							cpList = recordObject.getWindowTitle(indicators, displayMode);
							if (cpList != null) {
								String rAtt[] = null; 
								try {
										rAtt = (String[])cpList[0].getProperty(0);
								}
								catch (Exception e) {
								}
								setWindowTitle( rAtt );
							}
							else
								setWindowTitle( null );
						
							/* ********************************************************************************* */
							// WINDOW()
							this.setWindow( recordObject.getWindow() );
						}
				/* ********************************************************************************* */

		
		DisplayFieldObject fields[] = recordObject.getFields();
		if (fields != null) {
			// Fields placed relative to others start from the record's first line and column 0.
			this.curLine = this.startLine;
			this.curColumn = 0;
			for (int i = 0; i < fields.length; ++i) {
				DisplayFieldObject field = fields[i];
				setActiveField(field, device, indicators, displayMode, doClearWrite, isFirstWriteInBatch);
			} // for all fields
		}		

		if (recordObject.getInitializeInput(indicators, displayMode) != null) {
			initializeInputFields();
		}
		
	// Field values are written only for normal records (type 0). Menu bar, window and pulldown
	// records are laid out but not written here. The writing must follow the field setup loop,
	// because that loop is what creates the active fields.
	if (type == 0) { // Must come after setActiveField...
		this.curData = outputStream;
		this.curDataOffset = outOffset;
		this.curDataLen = len;
		writeActiveFields(device);
	}
	
	// The cursor is placed after the fields are written, because the row and column come from
	// field values.
	setCursorLocation(device, rowLocationField, colLocationField);
	}
	 /* write routine */


	private boolean setCursorLocation(AS400TransactionDevice device, String rowLocationField, String colLocationField) {
		if (rowLocationField == null  ||  colLocationField == null)
			return false;
		
		ActiveField rowField = getActiveFieldNamed(rowLocationField);
		if (rowField == null)
			return false;
		
		ActiveField colField = getActiveFieldNamed(colLocationField);
		if (colField == null)
			return false;
		
		// The field values are 1-relative, and the device takes 0-relative positions.
		device.setCursorLocation(rowField.getIntValue()-1, colField.getIntValue()-1);
		return true;
	}
	public boolean isVariableStartingLineNumber() {
		return this.isVarSLNO;
	}
	public void setVariableStartingLineNumber(boolean isVarSLNO) {
		this.isVarSLNO = isVarSLNO;
	}

	/** Set the menubar display status. 
	@param displayMenuBar Is true if the menubar is to be displayed at the next write operation.
	*/
	public void setDisplayMenuBar(boolean displayMenuBar) {
	}

	/** Set the protect from key strokes status. 
	@param protect Is true if the protect is to be set at the next write operation.
	*/
	public void setProtect(boolean protect) {
	}

	
			public void setUnlock(boolean unlockErase, boolean unlockMDTOff) {
				this.unlockErase = unlockErase;
				this.unlockMDTOFF = unlockMDTOff;
			}
			public void setRetainLockStatus(boolean retain) {
				this.retlcksts = retain;
			}
			/** Is true if the keyboard lock status is retained. */
			public boolean getRetainLockStatus() {
				return this.retlcksts;
			}

			/* Set whether an alarm is sounded for messages. */
			public void setMessageAlarm(boolean messageAlarm) {
				this.msgalarm = messageAlarm;
			}
			public boolean getMessageAlarm() {
				return this.msgalarm;
			}
			
			/** Set the valid command key indicator. Set it to -1 to clear it. */
			public void setNotifyOnValidCommandKeyIndicator(int indicatorNumber) {
				this.vldcmdkey = indicatorNumber;
			}
			public int getNotifyOnValidCommandKeyIndicator() {
				return this.vldcmdkey;
			}
			

	
	/** Set the indicator turned on by the selected function key.
	@param fnKeyNumber 1-24
	@param indicatorNumber -1 for no indicator.
	*/
	public void setFunctionKeyIndicator(int fnKeyNumber, int indicatorNumber) {
		// The array has 25 slots, so keys 1 to 24 are valid and slot 0 is never used. Any number
		// outside 0 to 24 throws.
		this.fkIndicator[fnKeyNumber] = indicatorNumber;
	}
	/* Get the function key indicator. */
	public int getFunctionKeyIndicator(int fnKeyNumber) {
		return this.fkIndicator[fnKeyNumber];
	}

	/* If not -1, the CLEAR key indicator. */
	public void setClearKeyIndicator(int indicator) {
		this.clearKeyIndicator = indicator;
	}
	public int getClearKeyIndicator() {
		return this.clearKeyIndicator;
	}

	
	
		/* If not -1, the help key indicator. */
		public void setHelpKeyIndicator(int indicator) {
			this.helpKeyIndicator = indicator;
		}

		public int getHelpKeyIndicator() {
			return this.helpKeyIndicator;
		}
	
		/* Set whether the help key returns control to the program. */
		public void setReturnOnHelp(boolean returnControl) {
			this.returnOnHelp = returnControl;
		}
		public boolean getReturnOnHelp() {
			return this.returnOnHelp;
		}
		
		/* If not -1, the help return indicator. */
		public void setHelpReturnIndicator(int indicator) {
			this.helpReturnIndicator = indicator;
		}
		public int getHelpReturnIndicator() {
			return this.helpReturnIndicator;
		}
	
		/* If not -1, the HOME key indicator. */
		public void setHomeKeyIndicator(int indicator) {
			this.homeKeyIndicator = indicator;
		}
		public int getHomeKeyIndicator() {
			return this.homeKeyIndicator;
		}
		
		/* If not -1, the menu cancel indicator. */
		public void setMenuCancelIndicator(int indicator) {
			this.menuCancelIndicator = indicator;
		}
		public int getMenuCancelIndicator() {
			return this.menuCancelIndicator;
		}
		/* If not -1, the page up key indicator. */
		public void setPageUpKeyIndicator(int indicator) {
			this.pageUpKeyIndicator = indicator;
		}
		public int getPageUpKeyIndicator() {
			return this.pageUpKeyIndicator;
		}
		/* If not -1, the page down key indicator. */
		public void setPageDownKeyIndicator(int indicator) {
			this.pageDownKeyIndicator = indicator;
		}
		public int getPageDownKeyIndicator() {
			return this.pageDownKeyIndicator;
		}
		/* If not -1, the print key indicator. */
		public void setPrintKeyIndicator(int indicator) {
			this.printKeyIndicator = indicator;
		}
		public int getPrintKeyIndicator() {
			return this.printKeyIndicator;
		}
		public void setPrintKeyFilename(String filename) {
			this.printKeyFilename = filename;
		}
			public String getPrintKeyFilename() {
				return this.printKeyFilename;
			}


	/** Set the menubar display status.
	@param displayedMenuBarName Is null if a menu bar is not to be displayed at next write. 
	*/
	public void setDisplayMenuBar(String displayedMenuBarName, String menuBarColor, String showSeparators) {
		// Only the boolean form is called. The name, color and separator options are not kept.
		setDisplayMenuBar(true);
	}

	/** Put a window border around a record format. */
	public void setWindowBorder(String[] borderAttributes) {
	}
	public void setWindowTitle(String[] titleAttributes) {
	}

	/* Whether the active help specifications are cleared. */
	public boolean getClearActiveHelpSpecifications() {
		return this.hlpclr;
	}
	public void setClearActiveHelpSpecifications(boolean clear) {
		this.hlpclr = clear;
	}
	
	/** Set whether control is returned on a command key from a help record. */
	public void setHelpCommandKey(boolean v) {
		this.hlpcmdkey = v;
	}
	/** Is true if control is returned on a command key from a help record. */
	public boolean getHelpCommandKey() {
		return this.hlpcmdkey;
	}
	
		public void setHelpSequence(String sequenceGroupName, int sequenceNumber) {
		}

	public void setMenuBar(boolean isMenuBar) {
		// Clearing only resets the type when it is currently the menu bar, so it does not undo a
		// window or pulldown type.
		if (isMenuBar)
			this.type = 1;
		else 
		if (this.type == 1)
			this.type = 0;
	}
	public void setPulldown(String pdString) {
		if (pdString != null)
			this.type = 3;
		else 
		if (this.type == 3)
			this.type = 0;
	}
	public void setWindow(String[] quantity) {
		if (quantity != null)
			this.type = 2;
		else 
		if (this.type == 2)
			this.type = 0;
	}
	
	/** Initialize the input fields. */
	public void initializeInputFields() {
	}

	/** Turns off the MDT for input capable fields. */
	public void turnOffMDTForInputCapableFields(boolean currencySymbolIsForEditCodeOption1) {
	}

	/** Erase unprotected input capable fields. */
	public void eraseUnprotectedInputCapableFields(boolean currencySymbolIsForEditCodeOption1) {
	}
	
	

	
	
	private void setActiveField(DisplayFieldObject field,
					AS400TransactionDevice device, boolean indicators[], String displayMode, 
					boolean doClearWrite, boolean isFirstWriteInBatch) {

				DDSField ddsField = field.getDDSField();
				String  name = ddsField.getName();
				
				/* Check the conditioning indicator (allow named indicators). */
				{
					// A field whose conditioning is not met is removed and cleared on the device,
					// so it does not take part in this write.
					if (!ConditionedProperty.meetsCondition(ddsField.getConditioningAsIntTokens(), indicators,displayMode)) {
						// Deallocate the field keeping it from participating in the write.
						deallocateActiveField(ddsField, device);
						return;
					}
				}


				/* If not kept, remove it. */
				if (! doClearWrite) {
					deallocateActiveField(ddsField, device);
				}

					
				ActiveField activeField = allocateActiveField(ddsField, name, this, field);
				
				// Layout and type are worked out only when the field is first allocated. Reused
				// fields keep their line, column and buffer offsets.
				if (activeField.isInitialized() == false) {
					{
						char specification = ddsField.getSpecification();
						if (specification == 'H')
							setHasHelpSpecifications(true);
						activeField.setSpecification(specification);
						int len = ddsField.getLength();
						activeField.setLength( len );
						
						activeField.setOutputBufferOffset( field.getOutputBufferOffset() );
						
						activeField.setInputBufferOffset( field.getInputBufferOffset() );
						

						int decimalPositions = ddsField.getDecimalPositions();
						activeField.setDecimalPositions(decimalPositions);

						char datatype = ddsField.getDatatype();
						// With no data type given, a field with decimal positions becomes 'Y' when
						// it has an edit code or edit word and 'S' otherwise. A field without
						// decimal positions becomes 'A'.
						if (datatype == ' ') { // No datatype given.
							if (decimalPositions >= 0) {
								// is it a numeric with an edit code?
								String editCode = field.getEditCode();
								String editWord = field.getEditWord();
								if (editCode != null  ||  editWord != null)
									datatype = 'Y';
								else
									datatype = 'S';
							}
							else
								datatype = 'A';
						}						
						activeField.setDatatype( datatype );

						activeField.setUsage( ddsField.getUsage() );		
						
						if (activeField.isInputCapable())
							recordContainsInputCapableFields = true;
					}

					int line   = ddsField.getLine();
					
					// A negative line means the field stays on the line of the previous field. A
					// relative line adds to it, and an absolute line is shifted by startLine-1
					// when the start line is variable. For example, start line 5 and field line 2
					// give line 6.
					if (line < 0)
						line = this.curLine;
					else {
						if (! ddsField.isLineAbsolute())
							line += this.curLine;

						else if (this.isVarSLNO) { 

							line += this.startLine-1;

						}
					}

					int column = ddsField.getColumn();
					if (column < 0)
						column = this.curColumn;
					else {
						if (! ddsField.isColumnAbsolute())
							column += this.curColumn;
					}


					activeField.setLine( line );
					activeField.setColumn( column );
					
					// Relative positions of the next field are taken from here.
					this.curLine = line;
					// The next relatively placed field starts right after this one: column 10 with
					// length 8 gives 18.
					this.curColumn = column+ddsField.getLength();
					
					activeField.setInitialized(true);
				}

				/* Display attributes; input capable fields start with 4. */
				int userOpt = 0;

				/* Check options. */
				int opt = 0;
				if (activeField.isInputCapable()) {
							// Input-capable fields start with display attribute 4.
							userOpt = 4;

							// ##### CHGINPDFT
							String opts[]= field.getChangeInputDefaults();
									
							if (opts != null) {
								// An empty CHGINPDFT list removes the default attribute
								// altogether.
								if (opts.length == 0) {
									userOpt = 0;
								}
								else {
								opt = DisplayFieldObject.convertCheckParams(opts);
								userOpt = field.convertDisplayAttributes(opts);
								}
							}

								// #### CHECK
									ConditionedProperty cp[]= field.getCheckValidation(indicators, displayMode);
									// The CHECK keywords in effect replace the check bits taken
									// from CHGINPDFT.
									if (cp != null) { // check
										opt = 0;
										for (int kk = 0; kk < cp.length; ++kk) {
											Integer val = (Integer)(cp[kk].getProperty(0));
											if (val != null)
												opt |= val.intValue();
										}
									} // cp !=null
									else 
									{
										// Turn off the check options of the unmet CHECK keywords.
										if (opt != 0) {
											ConditionedProperty cp2[]= field.getCheckValidation(null, displayMode);
											if (cp2 != null) { // check
												for (int kk = 0; kk < cp2.length; ++kk) {
													Integer val = (Integer)(cp2[kk].getProperty(0));
													if (val != null) {
														opt &= ~val.intValue();
													}
												}
											}
										} // opt != 0
									}
				}
				activeField.setCheck( opt );  

				/* DATE keyword. */
				if (field.getDateKeywordSet()) {
					boolean dateIsJob = field.getDateIsJob();
					boolean dateIs4Digits = field.getDateIs4Digits();
					activeField.setDate( dateIsJob, dateIs4Digits );
				}
				
				activeField.setDateFormat(field.getDateFormat());
				activeField.setDateSeparator( field.getDateSeparator());

				String windowBorderStyle = null;
				{
					/* Set the display attributes. */
					ConditionedProperty cp[] = field.getDisplayAttributes(indicators, displayMode);
					
					if (cp != null) {
						for (int kk = 0; kk < cp.length; ++kk) {
							Object cpx = cp[kk].getProperty(0);
							// A string entry names a field holding the attribute, with any leading
							// '&' removed. Integer entries are ORed into the attribute bits.
							if (cpx instanceof String) {
								// The name of the field holding the attribute.
								windowBorderStyle = (String)cpx;
								if (windowBorderStyle != null  &&  windowBorderStyle.length() > 0  &&  windowBorderStyle.charAt(0) == '&')
									windowBorderStyle=windowBorderStyle.substring(1);
							}
							else {
								Integer val = (Integer)cpx;
								if (val != null) {
									userOpt |= val.intValue();
								}
							}
						}
					} // display()
					else {
						// When no DSPATR applies, the bits of the unconditioned entries are
						// removed. Field-name entries are skipped here.
						if (userOpt != 0) {
							ConditionedProperty cp2[]= field.getDisplayAttributes(null, displayMode);
							if (cp2 != null) {
								for (int kk = 0; kk < cp2.length; ++kk) {
									Object cpx = cp2[kk].getProperty(0);
									if (cpx instanceof String)
										continue;
									Integer val = (Integer)cpx;
									if (val != null) {
										// Turn off the attributes of the unmet DSPATR keywords.
										userOpt &= ~val.intValue();
									}
								}
							}
						}
					}
				}
				activeField.setDisplayAttributes( userOpt, windowBorderStyle );


				/* Entry field attribute */
				{
					int displayAttributes = 0;
					int recordCursorAttributes = 0;
					boolean cursorEnabled = true;
					ConditionedProperty cp[] = field.getEntryFieldAttributes(indicators, displayMode);
					if (cp != null) {
						Object cpx = cp[0].getProperty(0);
						String[]  cpa = (String[])(cpx);
						if (cpa != null) {
							for (int j = 0; j < cpa.length; ++j) { // For each entry field attribute.
								String attr = cpa[j];
										if (attr != null ) {
											if (attr.length() > 3) {
												// Only entries longer than three characters are
												// looked at. An entry whose second character is 'N'
												// after '*' disables the cursor, and a parenthesised
												// entry is split into tokens whose first token
												// chooses color ('C') or display attributes ('D').
												if (attr.charAt(0) == '*') {
													if (attr.charAt(1)=='N')
														cursorEnabled = false;
												}
												else
												if (attr.charAt(0) == '(') {
													String properties[] = DDSStatement.parseStringIntoTokens(attr);
													if (properties != null && properties.length > 1) {
														attr = properties[0];
														if (attr.charAt(0) == '*') {
														char k = attr.charAt(1);
															if (k == 'C') {
																recordCursorAttributes |= field.convertColorParams(properties, 1);
															}
															
															else if (k == 'D') {
																displayAttributes |= field.convertDisplayAttributes(properties, 1);
															}
														}
													}
												}
											}
										}
							}
						}

						// A zero means no *DSPATR or *COLOR entry was parsed, so both fall back to
						// 2. The test on the next branch is therefore always true after these
						// defaults.
						if (displayAttributes == 0)
							displayAttributes = 2; // Default display attribute.
						if (recordCursorAttributes == 0)
							recordCursorAttributes = 2; // Default color.
						if (recordCursorAttributes >= 0) {
							// Replace the color bits of the display attributes by the color.
							int combined = displayAttributes & ~0x1a | recordCursorAttributes;
							// When the merged value has all three low bits set but the display
							// attributes alone did not, the 4 bit is dropped again. The color then
							// cannot add the third bit on its own.
							if ((combined & 7) == 7) {
								if ((displayAttributes & 7) != 7)
									combined &= ~4;
							}
							else if (recordCursorAttributes == 8) {
								if ((displayAttributes & 13) == 13)
									combined &= ~4;
							}
							displayAttributes = combined;
						}
					}
					activeField.setEntryFieldAttributes(displayAttributes, cursorEnabled);
				}
				/* Set whether to perform numeric-only validation. */
				activeField.setValidateNumeric( field.getValidateNumeric() );
					
					// #### CHANGE
					{
						int indicator = field.getChange();
			
						activeField.setChangeIndicator(indicator);
					}
					
					// ######### BLANKS
					{
						int indicator = field.getBlanks();
						activeField.setBlanksIndicator(indicator);
					}

					// ###### CHKMSGID
					{
						String msgId, msgFile, msgData;
						
						msgId = field.getCheckMessageID();
						msgFile = field.getCheckMessageIDMsgFile();
						msgData = field.getCheckMessageIDMsgDataField();

						if (msgId != null) {
							if (msgData != null && msgData.length() > 0 && msgData.charAt(0) == '&')
								msgData = msgData.substring(1);
							activeField.setCheckMessageID(msgId, msgFile, msgData);
						}
					}

					// ###### CONTINUED
					activeField.setContinuedEntryField( field.getContinuedEntryField() );
					
					// ##### COLOR
					{
						int color=-1;
						ConditionedProperty cp[] = field.getFieldColor(indicators, displayMode);
						if (cp != null) {
							Integer i = (Integer)(cp[0].getProperty(0));
							if (i != null)
								color = i.intValue();
						}
						// A negative value means no COLOR applied, so the field keeps its existing
						// color.
						if (color >= 0)
							activeField.setColor( color );
					}

					{ /* COMP */
						activeField.setCompare( field.getCompareOp(), field.getCompareValue() );
					}
					// #### DFT/DUP
				{
						String value=field.getDefault();
						activeField.setDefault( value );
						
					{ String fieldValue=null;
						ConditionedProperty cpDft[] = field.getInitialDefaultValue(indicators, displayMode);
						if (cpDft != null) {
							Object obj = cpDft[0].getProperty(0);
							fieldValue = (String)obj;
						}
						activeField.setInitialDefaultValue(fieldValue);
					}
				}
					
					// ##### EDIT
				{
					activeField.setEdit(field.getEditCode(), field.getEditCodeOption(), field.getEditMask(), field.getEditWord());
				}

					// ###### ERRMSG
					{
						int id=-1;
						String msgFile=null;
						ConditionedProperty cpList[] = field.getErrorMessage(indicators, displayMode);
						if (cpList != null) { 
								{
									Integer messageID = (Integer)cpList[0].getProperty(0);
									if (messageID != null)
										id = messageID.intValue();
									msgFile = (String)cpList[0].getProperty(1);
								}
							}
						activeField.setErrorMessage(id, msgFile);
					}

					// ###### ERRMSGID
					{
						int id=-1;
						String msgFile=null;
						String msgData=null;
						String msgDataVar=null;
						ConditionedProperty cpList[] = field.getErrorMessageID(indicators, displayMode);
						if (cpList != null) {
							Integer messageID = (Integer)cpList[0].getProperty(0);
							if (messageID != null)
								id = messageID.intValue();
							msgFile = (String)cpList[0].getProperty(1);
							msgData = (String)cpList[0].getProperty(2);

							msgDataVar = (String)cpList[0].getProperty(3);
							if (msgDataVar != null && msgDataVar.length() > 0 && msgDataVar.charAt(0) == '&')
								msgDataVar = msgDataVar.substring(1);
						}

						activeField.setErrorMessageID(id, msgFile, msgData, msgDataVar);
					} /* ERRMSGID */
				
					// ###### Cursor progression
					{
						activeField.setCursorProgressionField( field.getCursorProgressionField() );
					}
					
					// ##### FLTFIXDEC
					{
						activeField.setFloatingPointToFixedDecimal( field.getFloatingPointToFixedDecimal() );
					}
					
					// ##### FLTPCN
					activeField.setFloatingPointIsDoublePrecision( field.getFloatingPointIsDoublePrecision() );
					
					// ##### HLPARA
					{
						String values[] = field.getHelpArea();
						if (values != null) {
							// The help area takes four forms: four values give a row/column box,
							// where unparsable parts stay -1; three values give a field and start
							// position; two values with *FLD give a field; and one value with *RCD
							// covers the record's lines across the full display width.
							if (values.length == 4) {
								int startRow=-1;
								int startColumn=-1;
								int endRow=-1;
								int endColumn=-1;
								
								try { startRow = Integer.valueOf(values[0]);} catch (Exception e) {}
								try { startColumn = Integer.valueOf(values[1]);} catch (Exception e) {}
								try { endRow = Integer.valueOf(values[2]);} catch (Exception e) {}
								try { endColumn = Integer.valueOf(values[3]);} catch (Exception e) {}
								
								activeField.setHelpArea(startRow, startColumn, endRow, endColumn);
							}
							else if (values.length == 3) {
								int startPosition=-1;
								startPosition = -1;
								try { startPosition = Integer.valueOf(values[2]); } catch (Exception e) {}
								activeField.setHelpAreaField(values[1], startPosition);
							}
							else if (values.length == 2) { // *FLD
								int startPosition=-1;
								if ("*FLD".equalsIgnoreCase(values[0]))
									activeField.setHelpAreaField(values[1], startPosition);
							}
							else if (values.length == 1) { // *RCD
								if ("*RCD".equalsIgnoreCase(values[0])) {
									int startRow=-1;
									int startColumn=-1;
									int endRow=-1;
									int endColumn=-1;
									activeField.setHelpArea(getStartLine(), 0, getEndLine(), device.getDisplayColumns());
								}
							}
						} // values
					}

					// ##### HLPBDY
					{
						ConditionedProperty cpList[];
						cpList = field.getHelpBoundary(indicators, displayMode);
						
						activeField.setHelpBoundary(cpList != null);
					}
					// ##### HLPRCD
					{
						ConditionedProperty cpList[];
						cpList = field.getHelpRecord(indicators, displayMode);
						
						String recordName=null;
						String fileName=null;
						if (cpList != null) {
							recordName = (String)cpList[0].getProperty(0);
							try {
								fileName = (String)cpList[0].getProperty(1);
							}
							catch (Exception e) {}
						}
						activeField.setHelpRecord(recordName, fileName);
					}
					// ##### HLPID
					activeField.setHelpID( field.getHelpID() );  
					
					// ### HTML
					activeField.setHTML(field.getHTML());
					
					activeField.setMapValues(field.getMapValues());
							

					// ### MSGCON
					{
						int id=-1;
						String file=null;
						String data=null;
						ConditionedProperty cpList[] = field.getMessageConstant(indicators, displayMode);
						if (cpList != null) {
								{
									Integer messageID = (Integer)cpList[0].getProperty(0);
									if (messageID != null)
										id = messageID.intValue();
									file = (String)cpList[0].getProperty(1);
									data = (String)cpList[0].getProperty(2);
								}
						}
						activeField.setMessageConstant(id, file, data);
					}

					// ### MSGID
					{
						String msgID = null;
						String file = null;
						String data=null;
						ConditionedProperty cpList[] = field.getMessageID(indicators, displayMode);
						if (cpList != null) {
							msgID = (String)cpList[0].getProperty(0);
							file = (String)cpList[0].getProperty(1);
							data = (String)cpList[0].getProperty(2); // Can be null.
						}
						activeField.setMessageID(msgID, file, data);
					}

					// ### NOCCSID
					activeField.setNoCCSID( field.getNoCCSID() );
				
					// ### RANGE
					{
						activeField.setRange( field.getRangeLowValue(), field.getRangeHighValue() );
					}

					// ### SYSNAME
					activeField.setSystemName( field.getSystemName() );

					{
						activeField.setTime( field.getTime() );
						activeField.setTimeFormat( field.getTimeFormat() );
						activeField.setTimeSeparator(field.getTimeSeparator() );
					}

					// ### USER
					activeField.setUser( field.getUser() );

					// ### VALUES
					{
						activeField.setValues( field.getValues() );
					}

					// The actual writing is deferred until writeActiveFields.

	} // setActiveField

	/* Update the active fields from the current data, then write them to the device. */
	private void writeActiveFields(AS400TransactionDevice device) {
		// The first check tests the field table, and the local array declared next hides it.
		// Writing is skipped when nothing is allocated or the format has no fields.
		if (fields == null)
			return;
		
		DisplayFieldObject fields[] = getDisplayRecordObject().getFields();
		if (fields == null)
			return;
		
		if (fields != null) {
			int i;

			// Every field's value is refreshed from the buffer before any field is written, in DDS
			// order. Fields not allocated in this write are skipped.
			for (i = 0; i < fields.length; ++i) {
				DDSField ddsField = fields[i].getDDSField();
				ActiveField activeField = this.fields.get(ddsField);
				if (activeField != null) {
					if (curData != null)
					if (activeField.hasOutputBufferAllocation())
						activeField.updateValueFromBytes( curData, curDataOffset, curDataLen );
				}
			}


			for (i = 0; i < fields.length; ++i) {
				DDSField ddsField = fields[i].getDDSField();
				ActiveField activeField = this.fields.get(ddsField);
				if (activeField != null) {
					activeField.write(device, curData, curDataOffset, curDataLen);
				}
			}
		}
	}

	/* *******************************************************************************************
	Active Fields
	******************************************************************************************* */
	
	/** Get a field that may already exist. 
	Creates the entry if it does not exist.
	@param field The DDSField, used as the key.
	@param name The name of the DDS field.
	@param activeRecord The record of a newly created ActiveField.
	@param fieldObject The field object of a newly created ActiveField.
	*/
	private ActiveField allocateActiveField(Object field, String name, ActiveRecord activeRecord, DisplayFieldObject fieldObject) {
		// A null key returns null.
		if (field == null)
			return null;

		ActiveField activeField = null;
		if (this.fields == null) {
			this.fields = new Hashtable<Object, ActiveField>();
			this.fieldsVector = new Vector<Object>();
		}
		else 
			activeField = this.fields.get(field);
		
		if (activeField == null) {
			// New fields are added to the end of the order vector, which keeps allocation order
			// for the reads and cursor search. A field that already exists is returned unchanged.
			activeField = new ActiveField(name, activeRecord, fieldObject);
			this.fields.put(field, activeField);
			this.fieldsVector.addElement(field);
		}
		
		return activeField;
	}
	
	/** Remove a field from the active fields and clear it on the device. */
	private void deallocateActiveField(Object field, AS400TransactionDevice device) {
		if (this.fields == null)
			return;

		ActiveField activeField = this.fields.remove(field);
		
		if (activeField != null) {
			activeField.clear(device);
		}
		// The order vector is trimmed as well, so it never names a field that is gone from the
		// table.
		this.fieldsVector.removeElement(field);
	}
	
	/** Remove all active fields, clearing them on the device. */
	private void deallocateAllActiveFields(AS400TransactionDevice device) {
		if (this.fields == null)
			return;

		Enumeration elements = this.fields.elements();
		while (elements.hasMoreElements()) {
			ActiveField field = (ActiveField)(elements.nextElement());
			if (field != null)
				field.clear(device);
		}
		this.fields.clear();
		this.fieldsVector.removeAllElements();
	}

	
	/** Get a field by its name. Return null if not found. */
	public ActiveField getActiveFieldNamed(String fieldName) {
		// The name match ignores case. When several fields share a name, which one is returned
		// depends on the table's order.
		if (this.fields == null  ||  fieldName == null)
			return null;
		
		Enumeration elements = this.fields.elements();
		while (elements.hasMoreElements()) {
			ActiveField field = (ActiveField)(elements.nextElement());
			if (field != null) {
				String name = field.getName();
				if ( fieldName.equalsIgnoreCase(name) ) {
					return field;
				}
			}
		}
		return null;
		
	}
	
	/** Get a field on the display. Return null if not found. */
	public ActiveField getActiveFieldAt(int line, int column) {
		if (this.fields == null)
			return null;

		Enumeration elements = this.fields.elements();
		while (elements.hasMoreElements()) {
			ActiveField field = (ActiveField)(elements.nextElement());
			if (field != null) {
				// The column range is half-open: a field at column 10 with length 5 covers columns
				// 10 to 14.
				if ( line == field.getLine()  &&  column >= field.getColumn()  &&  column < field.getColumn() + field.getLength() ) {
					return field;
				}
			}
		}
		return null;
		
	}


	public void clear(AS400TransactionDevice device) {
		deallocateAllActiveFields(device);
	}

	/** Clear from the passed line number to the end of the record. */
	public void clearToEnd(AS400TransactionDevice device, int pageRow) {
		if (this.fields == null)
			return;

		Enumeration elements = this.fields.elements();
		while (elements.hasMoreElements()) {
			ActiveField field = (ActiveField)(elements.nextElement());
			if (field != null) {
				if ( field.getLine() >= pageRow ) {
					field.clear(device);
				}
			}
		}
		// Only fields at or below pageRow are cleared on the device, but all fields are dropped
		// from the record.
		this.fields.clear();
		this.fieldsVector.removeAllElements();
	}

	public void clearSubfile(AS400TransactionDevice device) {
		clear(device);
	}

	/** Clear from the passed startLine, and to the endLine. */
	public void clear(AS400TransactionDevice device, int firstLine, int lastLine) {
		if (this.fields == null)
			return;

		Enumeration elements = this.fields.elements();
		while (elements.hasMoreElements()) {
			ActiveField field = (ActiveField)(elements.nextElement());
			if (field != null) {
				int fieldLine = field.getLine();
				if (fieldLine >= firstLine  &&  fieldLine <= lastLine) {
					field.clear(device);
				}
			}
		}
		// Only fields between the two lines (inclusive) are cleared on the device, but all fields
		// are dropped from the record.
		this.fields.clear();
		this.fieldsVector.removeAllElements();
	}



	/** Get the list of the current help records whose help area the cursor at row and column is not after. 
	@return true if a help boundary was reached. 
	*/
	public boolean getListOfCurrentHelpRecordsStartingAt(Vector<String[]> helpRecords, int row, int column) {
		return getListOfCurrentHelpRecords(helpRecords, 1, row, column);
	}
	
	public boolean getListOfCurrentHelpRecordsEndingBefore(Vector<String[]> helpRecords, int row, int column) {
		return getListOfCurrentHelpRecords(helpRecords, -1, row, column);		
	}
	
	public boolean getListOfCurrentHelpRecords(Vector<String[]> helpRecords) {
		return getListOfCurrentHelpRecords(helpRecords, 0, -1, -1);		
	}

	/** Get the list of the current help records.
	@param mode -1 for help areas the cursor is after, 1 for help areas the cursor is not after, 0 ignore row/col
	@return true if a help boundary was reached. 
	*/
	private boolean getListOfCurrentHelpRecords(Vector<String[]> helpRecords, int mode, int row, int column) {
		if (helpRecords == null  || this.fields == null)
			return false;

		/* OK, only if there are H-specs in the record. */
		if (! getHasHelpSpecifications()) {
			return false;
		}
		
		if (this.fieldsVector == null) {
			return false;
		}
		
		// The help records are collected in allocation order. The search stops at the first H
		// field that has a help record and a help boundary, and true is returned then.
		for (int idx = 0; idx < this.fieldsVector.size(); ++idx) {
			Object index = this.fieldsVector.elementAt(idx);
			ActiveField field = this.fields.get(index);
			if (field != null) {
				if (field.getSpecification() == 'H') {	
					/* Compare the row, column against the help area. */
					if (mode < 0) { // Cursor after the help area
						if (! field.isCursorAfterActiveHelpArea(row, column))
							continue;
					}
					else
					if (mode > 0) { // Cursor not after the help area
						if (field.isCursorAfterActiveHelpArea(row, column))
							continue;
					}
						
					String hRecName = field.getHelpRecord();
					if (hRecName != null) {
						String hRecFile = field.getHelpRecordFilename();
						String temp[] = new String[2];
						temp[0] = hRecName;
						temp[1] = hRecFile;
						helpRecords.addElement(temp);
						if (field.getHelpBoundary()) {
							return true;
						}
					}

				}
			}
		}
	return false;
	} // getListOfCurrentHelpRecords


	public boolean isCursorInActiveHelpArea(int row, int column) {
		if (this.fields == null)
			return false;

		/* OK, only if there are H-specs in the record. */
		if (! getHasHelpSpecifications()) {
			return false;
		}
		
		if (this.fieldsVector == null) {
			return false;
		}
		
		for (int idx = 0; idx < this.fieldsVector.size(); ++idx) {
			Object index = this.fieldsVector.elementAt(idx);
			ActiveField field = this.fields.get(index);
			if (field != null) {
				if (field.getSpecification() == 'H') {	
					if (field.isCursorInActiveHelpArea(row, column)) {
						return true;

					}
				}
			}
		}
		return false;
	} // Which help record for cursor.

	
	/** Return the outputBuffer for the last write that took place, or an input buffer for the last read. */
	public byte[] getData() {
		return this.curData;
	}
	public int getDataOffset() {
		return this.curDataOffset;
	}
	public int getDataLength() {
		return this.curDataLen;
	}
	
}
