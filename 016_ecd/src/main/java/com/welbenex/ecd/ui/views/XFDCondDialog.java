/*
 * Builds one comparison condition on a record field in a modal SWT dialog. The user picks a
 * comparison from CONDITIONS, types one or two operand values, and can also edit each operand's
 * raw bytes in a 16-column hex grid. The column object and text converters are reached only by
 * reflection: open() resolves methods on the three classes given to the constructor, updateColumn
 * encodes text into bytes and snagValue decodes bytes back to text. The caller's inputArray is
 * shared state: slot 0 holds the column object, 1 and 2 the operand byte buffers, 3 the condition
 * text and 4 the field name. OK writes these slots, while Cancel and window close restore the
 * buffers saved at open. open() blocks until the shell is disposed, and retValue then holds 0 for
 * OK, 1 for cancel or close, and 2 for Delete.
 */
package com.welbenex.ecd.ui.views;

import com.welbenex.ecd.core.ICobolRuntime;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.ECErrorDialog;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ControlEditor;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

public class XFDCondDialog extends Dialog implements ICobolRuntime {

	protected Object result;
	protected Shell shell;
	private static Label label1;
	private static Combo condCombo;
	private static Combo varCombo;
	private static StyledText operandOneTxt;
	private Table hexTable;
	/**
	 * Bytes per grid row; every byte offset is computed as row*hexTableCols+column.
	 */
	int hexTableCols=16;
	/**
	 * Length reported by the column's getLength; the working buffer and both operand buffers are
	 * all allocated at this size.
	 */
	int operandHexBufLen=0;
	/**
	 * Working copy of the focused operand's bytes; the grid always shows this buffer, and it is
	 * swapped with operand1HexBuf or operand2HexBuf when focus moves between the operand fields.
	 */
	byte [] operandHexBuf;
	/**
	 * These are the same arrays placed in inputArray slots 1 and 2, so bytes copied into them
	 * reach the caller.
	 */
	byte [] operand1HexBuf;
	public byte [] operand2HexBuf;
	TableCursor hexCursor;
	/**
	 * Number of grid rows, the buffer length divided by hexTableCols and rounded up.
	 */
	int hexTableRowCount;
	Color colorBlue=Display.getCurrent().getSystemColor(SWT.COLOR_BLUE);
	Color colorWhite=Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
	Color colorBlack=Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
	Color colorFocus=Display.getCurrent().getSystemColor(SWT.COLOR_YELLOW);
	private Composite txtComposite;
	private StyledText operandTwoTxt;
	private Object sqlObject;
	private Composite ctrlComposite;
	private Button btnCancel;
	private Button btnSave;
	private Button btnDel;
   String fileCharset="";
 
	/**
	 * The operand field that currently owns operandHexBuf; it stays null until an operand first
	 * gains focus.
	 */
	StyledText currOperandFocus=null;
	static String DIALOG_TITLE="XFD Expression Builder";
	static String NUMBER_ERROR="NumberFormatException Error";
	/**
	 * Shown in place of a value when decoding through snagValue fails.
	 */
	static String errorValue="?????";
	boolean isNumeric;
	/**
	 * Read by the caller after open() returns: 0 after OK, 1 after Cancel or close, 2 after
	 * Delete.
	 */
	public int retValue=1;
	/**
	 * Filled only on OK, with the field name (in field mode), the condition and the operand texts.
	 */
	public String retString="";
	/**
	 * Last accepted text of the focused operand; it is restored when validation fails or Escape is
	 * pressed.
	 */
	private String origText;
	Object [] inputArray;
	/**
	 * Copies of the incoming operand buffers, written back on Cancel or close; a slot that came in
	 * empty gets null back.
	 */
	byte []  origBuf1=null;
	byte []  origBuf2=null;
	Object  origSqlObject=null;
	/**
	 * Set while a warning box is open, because opening the box takes focus from the operand field
	 * and its focusLost handler would otherwise run again.
	 */
	boolean ignoreFocusLoss=false;
	/**
	 * Index 2 ("IS = TO") is the default for a new condition; any entry containing BETWEEN makes
	 * the second operand field visible.
	 */
	public static String [] CONDITIONS={
			"IS < OR = TO",
			"IS < THAN",
			"IS = TO",
			"IS > OR = TO",
			"IS > THAN",
			"IS BETWEEN",
			"NOT < OR = TO",
			"NOT < THAN",
			"NOT = TO",
			"NOT > OR = TO",
			"NOT > THAN",
			"NOT BETWEEN"
	};
	/**
	 * The reflected methods below are resolved once in open() and used on the column object for
	 * the rest of the dialog's life.
	 */
	Class<?> sqlColumnClass;
	Class<?> string2Class;
	Class<?> numericClass;
	Method _String2_asciiToEbcdic;
	Method _String2_ebcdicToAscii;
	Method _SqlColumn_updateColumn;
	Method _SqlColumn_snagValue;
	Method _SqlColumn_getLength;
	Method _SqlColumn_isTypeNumeric;
	Method _Numeric_compare;
	Method _SqlColumn_createWorkingCopy;
	/**
	 * True only through the field-selecting constructor; it adds the field combo and lets the
	 * column change with the selection.
	 */
	boolean isredef;
	/**
	 * Field names in tree order; varCombo shows the same list, so a combo index is also an index
	 * into this array.
	 */
	String [] choiceList;
	TreeItem layoutItem;
	ArrayList<String> choices=new ArrayList<String>();
	/**
	 * Create the dialog.
	 * @param shell the parent shell
	 * @param style the dialog style
	 */
	public XFDCondDialog(Shell shell,int style,Class<?> sqlColumnClass,Class<?> string2Class,Class<?> numericClass) {
		// Stores the three helper classes; nothing is resolved until open() is called.
		super(shell, style);
		setText(DIALOG_TITLE);
		this.sqlColumnClass=sqlColumnClass;
		this.string2Class=string2Class;
		this.numericClass=numericClass;
	}
	
	/**
	 * Walks up from the given item to the root of its tree and collects the names of all
	 * selectable fields under it.
	 */
	public XFDCondDialog(Shell shell,int style,Class<?> sqlColumnClass,Class<?> string2Class,Class<?> numericClass,TreeItem item) {
		this(shell,style,sqlColumnClass,string2Class,numericClass);
		isredef=true;
		TreeItem rootItem=item;
		while(rootItem.getParentItem()!=null) {
			rootItem=rootItem.getParentItem();			
		}
		layoutItem=rootItem;
		loadchoices(layoutItem);
		choiceList=choices.toArray(new String[0]);
	}
	/**
	 * Strips text from the first '[' if there is one, otherwise from the first space; for example
	 * "CUST-ID PIC X(8)" gives "CUST-ID", and text with neither character is returned whole.
	 */
	private String getFieldName(TreeItem ti) {
		if(ti.getText().indexOf('[')!=-1) {
			return ti.getText().substring(0,ti.getText().indexOf('['));			
		} else if(ti.getText().indexOf(' ')!=-1) {
			return ti.getText().substring(0,ti.getText().indexOf(' '));	
		}
		return ti.getText();
	}
	/**
	 * Adds a non-root node's name when it carries data, and adds leaves directly when their parent
	 * carries data; a leaf under a parent without data is reached by the recursive call, which
	 * adds it only if its own data is set.
	 */
	private void loadchoices(TreeItem child) {
		if(child!=layoutItem&&child.getData()!=null) choices.add(getFieldName(child));
		for(TreeItem record:child.getItems()) {
			if((record.getItemCount()==0)&&child.getData()!=null) {
				choices.add(getFieldName(record));
			} else {
				loadchoices(record);
			}
		}
	}
	/**
	 * Must be called before open(), because the group title shows the charset and byte results
	 * from snagValue are decoded with it.
	 */
	public void setCharset(String charSet) {
		fileCharset=charSet; 
	}
	/**
	 * Open the dialog.
	 * @return the result
	 */
	public boolean open(Object []inputArray) {
		// Any method that cannot be resolved aborts with an error box and false, before any shell
		// is created.
		this.inputArray=inputArray;
		try {
			/*
			 * Get the methods required during the life of this dialog.
			 */
			_String2_asciiToEbcdic=string2Class.getMethod("asciiToEbcdic", String.class);
			_String2_ebcdicToAscii=string2Class.getMethod("ebcdicToAscii", String.class);
			_SqlColumn_updateColumn=sqlColumnClass.getMethod("updateColumn", byte[].class,int.class,Object.class);
			_SqlColumn_snagValue=sqlColumnClass.getMethod("snagValue", byte[].class,int.class);
			_SqlColumn_getLength=sqlColumnClass.getMethod("getLength");
			_SqlColumn_isTypeNumeric=sqlColumnClass.getMethod("isTypeNumeric");
			_SqlColumn_createWorkingCopy=sqlColumnClass.getMethod("createWorkingCopy");
			
			_Numeric_compare=numericClass.getMethod("compare", numericClass);
		} catch(Exception e) {
			ECErrorDialog.openError(DIALOG_TITLE, "Initialization Failure:", e);	
			return false;
		}
		// origSqlObject keeps the incoming column so that Cancel can restore slot 0 in field mode.
		sqlObject=inputArray[0];
		origSqlObject=sqlObject;
		createContents();
		// In field mode with no incoming column, the first field is selected and its working copy
		// becomes the column; if none can be found the dialog gives up.
		if(isredef&&sqlObject==null) {
			/*
			 * If this is a multi-redefine
			 * then we need to set the sqlColumn 
			 * so the remaining code can perform.
			 */
			if(varCombo.getItemCount()>0) {
				varCombo.select(0);
			}
			if(choiceList!=null&&choiceList.length>0) {
				getSqlColumnOffield(choiceList[0]);
			}
			if(sqlObject==null) {
				MessageDialog.openInformation(shell, DIALOG_TITLE, "No fields available:");
				return false;
			}
		}
		if(sqlObject!=null) {
			try {
				// isNumeric decides how typed text is validated and how hex edits are applied.
				isNumeric=((Boolean)_SqlColumn_isTypeNumeric.invoke(sqlObject)).booleanValue();
				operandHexBufLen=((Integer)_SqlColumn_getLength.invoke(sqlObject)).intValue();			
			} catch(InvocationTargetException ite) {
				ECErrorDialog.openError(DIALOG_TITLE, "Open()", ite.getTargetException());
				return false;
			} catch(Exception e) {
				ECErrorDialog.openError(DIALOG_TITLE, "Open()", e);
				CobolPlugin.log(e);
				return false;
			}
			operandHexBuf=new byte[operandHexBufLen];
			// For example, a length of 20 gives 20/16 = 1 plus 1 for the remainder, so 2 rows; a
			// length of 32 gives exactly 2.
			hexTableRowCount=(operandHexBufLen/hexTableCols) + ( (operandHexBufLen%hexTableCols) >0?1:0);
			/*
			 * Check for previous operand data and restore if necessary
			 */
			if(inputArray[1]==null) {
				operand1HexBuf=new byte[operandHexBufLen];
				inputArray[1]=operand1HexBuf;
			} else {
				operand1HexBuf=(byte [])inputArray[1];			
				origBuf1=Arrays.copyOf(operand1HexBuf, operand1HexBuf.length);
			}
			
			if(inputArray[2]==null) {
				operand2HexBuf=new byte[operandHexBufLen];
				inputArray[2]=operand2HexBuf;
			} else {	
				operand2HexBuf=(byte [])inputArray[2];
				origBuf2=Arrays.copyOf(operand2HexBuf, operand2HexBuf.length);
			}			
		}
		shell.open();
		shell.layout();
		/*
		 * Check for a previous condition
		 */
		if(inputArray[3]==null) {
			/*
			 * None set; default to "IS = TO"
			 */
			condCombo.select(2);
			// Delete is enabled only when a previous condition was passed in.
			btnDel.setEnabled(false);
		} else {
			condCombo.setText((String)inputArray[3]);
			btnDel.setEnabled(true);
		}
		// Programmatic select and setText do not send Selection events, so one is sent by hand to
		// set the second operand's visibility and focus operand one, whose focusGained loads
		// operand one into the grid.
		condCombo.notifyListeners(SWT.Selection, new Event());
		if(inputArray[2]!=null) {
			// Shows the stored second operand decoded through the column.
			operandTwoTxt.setText(getSqlObjectStringValue(operand2HexBuf));
		}
		// The stored field name is chosen with setText, which sends no Selection event, so
		// reinitializeFields does not run and the restored buffers are kept.
		if(isredef) {
			if(inputArray[4]==null) {
				varCombo.select(0);
			} else {
				varCombo.setText((String)inputArray[4]);
			}
		}
		Display display = getParent().getDisplay();
		// Standard SWT modal loop; open() returns only after a button or the close box disposes
		// the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// Returns true for every way the dialog closed; the caller must read retValue to tell them
		// apart.
		return true;
	}
	/**
	 * Runs when another field is chosen: it fetches that field's column by combo index, reads its
	 * type and length, and replaces both operand buffers with zeroed ones, discarding values typed
	 * for the previous field.
	 */
	private void reinitializeFields() { 
		getSqlColumnOffield(choiceList[varCombo.getSelectionIndex()]);
		try {
			isNumeric=((Boolean)_SqlColumn_isTypeNumeric.invoke(sqlObject)).booleanValue();
			operandHexBufLen=((Integer)_SqlColumn_getLength.invoke(sqlObject)).intValue();			
		} catch(InvocationTargetException ite) {
			ECErrorDialog.openError(DIALOG_TITLE, "reinitializeFields():", ite.getTargetException());
			return;
		} catch(Exception e) {
			ECErrorDialog.openError(DIALOG_TITLE, "reinitializeFields():", e);
			return;
		}
		operandHexBuf=new byte[operandHexBufLen];
		hexTableRowCount=(operandHexBufLen/hexTableCols) + ( (operandHexBufLen%hexTableCols) >0?1:0);
		// Clearing the virtual table and resetting its item count makes the SetData listener
		// refill rows from the new buffer.
		hexTable.removeAll();
		hexTable.setItemCount(hexTableRowCount);
		operand1HexBuf=new byte[operandHexBufLen];
		inputArray[1]=operand1HexBuf;
		operandOneTxt.setText(getSqlObjectStringValue(operand1HexBuf));
		operand2HexBuf=new byte[operandHexBufLen];
		inputArray[2]=operand2HexBuf;
		operandTwoTxt.setText(getSqlObjectStringValue(operand2HexBuf));
    }
    
	/**
	 * Does nothing without a tree root or with an empty name, leaving sqlObject unchanged.
	 */
	private void getSqlColumnOffield(String fieldname) {
		if(layoutItem==null||fieldname.isEmpty()) return;
		getSqlColumnOffield(layoutItem,fieldname);
	}
	/**
	 * Depth-first search from the given node; the first name match in tree order wins, so a
	 * duplicate name always resolves to its first occurrence. The match's createWorkingCopy result
	 * is stored in both slot 0 and sqlObject.
	 */
	private boolean getSqlColumnOffield(TreeItem child,String fieldname) {  
		try {
			if(fieldname.equals(getFieldName(child))) {
				inputArray[0]=_SqlColumn_createWorkingCopy.invoke(child.getData());	
				sqlObject=inputArray[0];
				return true;				
			}
			for(TreeItem record:child.getItems()) {
				if(record.getItemCount()==0) {
					if(fieldname.equals(getFieldName(record))) {
						inputArray[0]=_SqlColumn_createWorkingCopy.invoke(record.getData());
						sqlObject=inputArray[0];
						return true;
					}
				} else {
					if(getSqlColumnOffield(record,fieldname)) 
						return true;
					
				}
			}
			return false;
		} catch(InvocationTargetException ite) {
			ECErrorDialog.openError(DIALOG_TITLE, "getSqlColumnOffield(..):", ite.getTargetException());
			return false;
		} catch(Exception e) {
			ECErrorDialog.openError(DIALOG_TITLE, "getSqlColumnOffield(..):", e);
			return false;
		}
	}
	/**
	 * snagValue reads the value from the start of the buffer; a byte array result is decoded with
	 * fileCharset and any other result through toString().
	 */
	private String getSqlObjectStringValue(byte[] inBuf) {
		try {
			Object	retObj=_SqlColumn_snagValue.invoke(sqlObject,inBuf,0);
			if(retObj instanceof byte []) {
				return new String((byte [])retObj,fileCharset);
			} else if(retObj instanceof String) {
				return retObj.toString();
			} 
			return retObj.toString();
		} catch(InvocationTargetException ite) {
			ECErrorDialog.openError(DIALOG_TITLE, "getSqlObjectStringValue(..):", ite.getTargetException());
			return errorValue;
		} catch (UnsupportedEncodingException e) {
			ECErrorDialog.openError(DIALOG_TITLE, "getSqlObjectStringValue(..):", e);
		} catch(Exception e) {
			ECErrorDialog.openError(DIALOG_TITLE, "getSqlObjectStringValue(..):", e);
			return errorValue;
		}
		return errorValue;
	}
	/**
	 * Validates typed text, encodes it into a zeroed buffer, shows the decoded form when it
	 * differs from what was typed, then copies changed bytes into the working buffer and the grid.
	 */
	private boolean updateTexttoHex(String txt) {
		/*
		 * Check input to ensure proper syntax
		 */
		if(isNumeric) {
			try {
				// For example, "12" passes as an integer, "12.5" fails Integer but passes Double,
				// and "12a" fails both and raises the warning.
				Integer.valueOf(txt);
			} catch(Exception e) {
				/*
				 * Not an integer
				 * See if it's a decimal
				 */
				try {
					Double.valueOf(txt);
				} catch(Exception ee) {
					/*
					 * post error for non-numeric
					 */
					ignoreFocusLoss=true;
					MessageDialog.openWarning(shell, DIALOG_TITLE, NUMBER_ERROR);
					ignoreFocusLoss=false;
					return false;
				}
			}
		}
		// A fresh zeroed buffer, so any bytes that updateColumn does not write stay zero.
		byte [] workBuf=new byte[operandHexBufLen];
		try {
			_SqlColumn_updateColumn.invoke(sqlObject, workBuf,0,txt);
       		String str=getSqlObjectStringValue(workBuf);
       		if(isNumeric){
       			Constructor ncst=numericClass.getConstructor(String.class);
       			Object s1=ncst.newInstance(txt);
       			Object s2=ncst.newInstance(str);
       			// The typed text and its round-trip form are compared as numeric values; the field
       			// shows the decoded form when the typed text is blank or the values differ.
       			int ret=((Integer)_Numeric_compare.invoke(s1, s2)).intValue();
       			if(txt.trim().isEmpty()||ret!=0) currOperandFocus.setText(str);       			
       		}
       		if(!isNumeric){
       			// Text values are compared trimmed, so padding added by the column alone does not
       			// replace what was typed.
       			if(!str.trim().equals(txt.trim())) currOperandFocus.setText(str);
       		}		
	    } catch(NumberFormatException nfe) {
			MessageDialog.openWarning(shell, DIALOG_TITLE, NUMBER_ERROR);
			return false;
		} catch(InvocationTargetException ite) {
			ECErrorDialog.openError(DIALOG_TITLE, "updateTexttoHex(..):", ite.getTargetException());
			return false;
		} catch(Exception e) {
			ECErrorDialog.openError(DIALOG_TITLE, "updateTexttoHex(..):", e);
			
			return false;
		}
		/*
		 * Update values
		 */
		int row=0;
		int col=0;
		// Only changed bytes are written to the grid; the index maps to a cell, for example i=17
		// is row 1, column 1.
		for(int i=0;i<workBuf.length;i++) {
			if(workBuf[i]!= operandHexBuf[i]) {
				String hex;
               			
				operandHexBuf[i]=workBuf[i];
				// toHexString of a negative byte yields eight digits, so negative bytes are built
				// from their two nibbles instead; for example -16 gives "f" + "0" = "f0", and 5
				// gives "5", padded to "05".
				if(workBuf[i]>=0) {
					hex=Integer.toHexString((int)workBuf[i]);
					if(hex.length()==1) hex="0" + hex;
				} else {
					hex=Integer.toHexString(workBuf[i]>>4&0x0f) + Integer.toHexString(workBuf[i]&0x0f);
				}
				hexTable.getItem(row).setText(col,hex);
			}
			col++;
			if(col==hexTableCols) {
				row++;
				col=0;
			} 
		}
		return true;

	}
	
	
	/**
	 * Builds all widgets and handlers. It must run before the widget fields are used, and isredef,
	 * choiceList and fileCharset must already be set.
	 */
	private void createContents() {
		// The dialog is parented to the currently active shell, not to getParent(), and is
		// application-modal.
		shell = new Shell(Display.getCurrent().getActiveShell(), SWT.DIALOG_TRIM | SWT.TITLE | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.setSize(564, 350);
		shell.setText(getText());
		shell.setLayout(new GridLayout(1, false));
		
		Group grp = new Group(shell, SWT.NONE);
		grp.setText("Condition- Charset("+fileCharset+")");
		grp.setLayout(new GridLayout(2,false));
		grp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		label1 = new Label(grp, SWT.NONE);
		label1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label1.setText("IF");
		
		Composite cmboscmp = new Composite(grp, SWT.NONE);
		cmboscmp.setLayout(new FillLayout(SWT.HORIZONTAL));
		cmboscmp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// The field combo exists only in field mode; choosing an entry rebuilds the operands for
		// that field and returns focus to operand one.
		if(isredef) {
			varCombo = new Combo(cmboscmp, SWT.READ_ONLY);
			varCombo.setItems(choiceList);
			varCombo.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent arg0) {
					reinitializeFields();
					operandOneTxt.setFocus();
				}
			});
		}
		condCombo = new Combo(cmboscmp, SWT.READ_ONLY);
		condCombo.setItems(CONDITIONS);
		cmboscmp.pack();
		/*
		 * Filler
		 */
		new Label(grp,SWT.NONE);
		txtComposite = new Composite(grp, SWT.NONE);
		txtComposite.setLayout(new FillLayout(SWT.HORIZONTAL));
		GridData gd_txtComposite = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_txtComposite.heightHint = 37;
		txtComposite.setLayoutData(gd_txtComposite);
		operandOneTxt = new StyledText(txtComposite, SWT.BORDER | SWT.H_SCROLL);
		operandOneTxt.addFocusListener(new FocusListener() {
			
			@Override
			public void focusLost(FocusEvent arg0) {
				// Nothing runs while a warning box holds focus or no column exists; otherwise the
				// text is encoded only if it differs from the last accepted text, and on failure
				// the field reverts.
				if(ignoreFocusLoss||sqlObject==null) return;
				if(origText==null||!origText.equals(operandOneTxt.getText())) {
					if(updateTexttoHex(operandOneTxt.getText())) {
						origText=currOperandFocus.getText();
					} else {
						currOperandFocus.setText(origText);
					}
				}
			}
			@Override
			public void focusGained(FocusEvent arg0) {
				if(sqlObject==null) return;
				// On a switch between operands, the working buffer is first saved into the other
				// operand's buffer and this operand's bytes are then loaded. On the very first
				// focus nothing is saved, because the working buffer is not yet owned by either
				// operand.
				if(currOperandFocus!= operandOneTxt) {
					if(currOperandFocus!=null) {
						currOperandFocus.setBackground(colorWhite);
						operandOneTxt.setBackground(colorFocus);
						/*
						 * Save current hexTable
						 */
						System.arraycopy(operandHexBuf,0,operand2HexBuf,0,operandHexBufLen);
					}
					currOperandFocus=operandOneTxt;
					System.arraycopy(operand1HexBuf, 0, operandHexBuf, 0, operandHexBufLen);
					hexTable.removeAll();
					// Resetting the virtual table triggers SetData, which redraws the rows and
					// also resets origText and this field's text from the loaded bytes.
					hexTable.setItemCount(hexTableRowCount);
				}				
			}
		});
		
		operandTwoTxt = new StyledText(txtComposite, SWT.BORDER | SWT.H_SCROLL);
		operandTwoTxt.addFocusListener(new FocusListener() {
			
			@Override
			public void focusLost(FocusEvent arg0) {
				if(ignoreFocusLoss||sqlObject==null) return;
				if(origText==null||!origText.equals(operandTwoTxt.getText())) {
					if(updateTexttoHex(operandTwoTxt.getText())) {
						origText=currOperandFocus.getText();
					} else {
						currOperandFocus.setText(origText);
					}
				}
			}
			@Override
			public void focusGained(FocusEvent arg0) {
				if(sqlObject==null) return;
				if(currOperandFocus!= operandTwoTxt) {
					if(currOperandFocus!=null) {
						currOperandFocus.setBackground(colorWhite);
						operandTwoTxt.setBackground(colorFocus);
						/*
						 * Save the hex table
						 */
						System.arraycopy(operandHexBuf,0,operand1HexBuf,0,operandHexBufLen);
					}
					currOperandFocus=operandTwoTxt;
					System.arraycopy(operand2HexBuf, 0, operandHexBuf, 0, operandHexBufLen);
					hexTable.removeAll();
					hexTable.setItemCount(hexTableRowCount);
				}				
			}
		});
		
		// Escape in an operand field discards unaccepted typing by restoring origText.
		Listener keyListen=new Listener() {
			@Override
			public void handleEvent(Event event) {
				switch(event.type) {
				case SWT.Traverse:
				{
					switch(event.detail) {
					case SWT.TRAVERSE_ESCAPE:
						{
							currOperandFocus.setText(origText);
						}
						break;
					}
				}
				}
			}
		};
		operandOneTxt.addListener(SWT.Traverse, keyListen);
		operandTwoTxt.addListener(SWT.Traverse, keyListen);
		
		VerifyListener verifyListen=new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent event) {
				// Enter arrives as an inserted "\r\n"; it commits the text instead, and doit=false
				// keeps the field single-line.
				if(event.text.equals("\r\n")) {
					if(updateTexttoHex(currOperandFocus.getText())) {
						origText=currOperandFocus.getText();
					} else {
						currOperandFocus.setText(origText);
					}
					event.doit=false;
				}
			}
		};
		operandOneTxt.addVerifyListener(verifyListen);
		operandTwoTxt.addVerifyListener(verifyListen);
		
		/*
		 * Filler
		 */
		new Label(grp,SWT.NONE);
		
		condCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The second operand field is shown only for the BETWEEN conditions.
				if(condCombo.getText().indexOf("BETWEEN")!=-1) {
					operandTwoTxt.setVisible(true);
				} else {
					operandTwoTxt.setVisible(false);
				}
				txtComposite.redraw();
				operandOneTxt.setFocus();
			}
		});
		
		// Virtual table, so rows are filled on demand by the SetData listener below.
		hexTable = new Table(grp, SWT.BORDER | SWT.VIRTUAL);
		hexTable.setLinesVisible(true);
		hexTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		for(int i=0;i<hexTableCols;i++) {
			final TableColumn column = new TableColumn (hexTable, SWT.NONE);
			column.setResizable(false);
			column.setAlignment(SWT.LEFT);
			column.setWidth(30);
		}
		// Fills one row from the working buffer; the last row may be shorter. For example, with a
		// length of 20, row 1 starts at 16 and holds 4 bytes. The whole buffer is also decoded
		// into the focused operand field, which therefore must be set before rows are drawn.
		hexTable.addListener(SWT.SetData, new Listener() {
			   public void handleEvent(Event event) {
					final TableItem item = (TableItem) event.item;
					final int index = hexTable.indexOf(item);
					int startCol=index*hexTableCols;
					int length=operandHexBufLen-startCol;
					if(length>hexTableCols) length=hexTableCols;
					byte [] workBuf=Arrays.copyOfRange(operandHexBuf,startCol ,startCol+length);
					String [] content=new String[workBuf.length];
					for(int i=0;i<workBuf.length;i++) {
						if(workBuf[i]>=0) {
							content[i]=Integer.toHexString((int)workBuf[i]);
							if(content[i].length()==1) content[i]="0" + content[i];
						} else {
							content[i]=Integer.toHexString(workBuf[i]>>4&0x0f) + Integer.toHexString(workBuf[i]&0x0f);
						}
					}
					item.setText(content);	
					origText=getSqlObjectStringValue(operandHexBuf);
					currOperandFocus.setText(origText);
			   }
			  });
		/*
		 * Hex editor
		 * 
		 */
		hexCursor = new TableCursor (hexTable, SWT.NONE);
		hexCursor.setBackground(colorBlue);
		hexCursor.setForeground(colorWhite);
		final ControlEditor hexEditor = new ControlEditor (hexCursor);
		hexEditor.grabHorizontal = true;
		hexEditor.grabVertical = true;
		hexCursor.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Cells past the end of the buffer in the last row cannot be edited; with a length
				// of 20, row 1 column 5 is offset 21, which is not below 20.
				int opOffset=hexTable.indexOf(hexCursor.getRow())*hexTableCols + hexCursor.getColumn();
				if(opOffset>=operandHexBufLen) {
					return;
				}
				Text text = hexEditorText();
				if(text!=null) {
					hexEditor.setEditor (text);
					text.setFocus ();					
				}
			}
			
			@Override
			public void widgetSelected(SelectionEvent e) {
			}
		});
		hexCursor.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				int opOffset=hexTable.indexOf(hexCursor.getRow())*hexTableCols + hexCursor.getColumn();
				if(opOffset>=operandHexBufLen) {
					return;
				}
				Text text = hexEditorText();
				if(text!=null) {
					hexEditor.setEditor (text);
					text.setFocus ();	
				}
			}
		});
		// Arrow keys wrap between rows: Right at the last column moves to column 0 of the next
		// row, and Left at column 0 moves to the last column of the previous row.
		hexCursor.addTraverseListener(new TraverseListener() {
			@Override
			public void keyTraversed(TraverseEvent e) {
				switch(e.keyCode) {
				case SWT.ARROW_RIGHT:
				{
					if(hexCursor.getColumn()!=hexTableCols-1) break;
					int i=hexTable.indexOf(hexCursor.getRow())+1;
					if(i<hexTable.getItemCount()) {
						e.doit=true;
						e.detail=SWT.TRAVERSE_NONE;
						hexCursor.setSelection(i, 0);
					}					
				}
				break;
				case SWT.ARROW_LEFT:
				{
					if(hexCursor.getColumn()!=0) break;
					int i=hexTable.indexOf(hexCursor.getRow())-1;
					if(i>=0) {
						e.doit=true;
						e.detail=SWT.TRAVERSE_NONE;
						hexCursor.setSelection(i, hexTableCols-1);
					}					
				}
				}
			}
		});
		
		ctrlComposite = new Composite(shell, SWT.NONE);
		ctrlComposite.setLayout(null);
		GridData gd_ctrlComposite = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1);
		gd_ctrlComposite.heightHint = 33;
		ctrlComposite.setLayoutData(gd_ctrlComposite);
		
		btnCancel = new Button(ctrlComposite, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Restores the buffers captured at open and, in field mode, the incoming column,
				// so edits made in place are dropped from inputArray.
				inputArray[1]=origBuf1;
				inputArray[2]=origBuf2;
				if(isredef) inputArray[0]=origSqlObject;
				retValue=1;
				shell.dispose();
			}
		});
		btnCancel.setBounds(463, 0, 75, 25);
		btnCancel.setText("Cancel");
		// Closing through the window frame applies the same restore as Cancel.
		shell.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent arg0) {
				inputArray[1]=origBuf1;
				inputArray[2]=origBuf2;
				if(isredef) inputArray[0]=origSqlObject;
				retValue=1;
			}
		});
		
		btnSave = new Button(ctrlComposite, SWT.NONE);
		btnSave.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				/*
				 * Save the buffer of the operand in focus
				 */
				if(currOperandFocus==operandOneTxt) {
					System.arraycopy(operandHexBuf, 0, operand1HexBuf, 0, operandHexBufLen);
				} else {
					System.arraycopy(operandHexBuf, 0, operand2HexBuf, 0, operandHexBufLen);
				}
				inputArray[3]=condCombo.getText();
				if(isredef) {
					inputArray[0]=sqlObject;
					inputArray[4]=varCombo.getText();
					retString+=varCombo.getText();
				}
				retValue=0;
				// For example, field AMT, condition "IS BETWEEN" and operands 1 and 9 build "AMT
				// IS BETWEEN  [1]  AND [9] ".
				retString+=" " + condCombo.getText() + "  ["+operandOneTxt.getText() + "] ";
				if(condCombo.getText().contains("BETWEEN")) {
					retString+=" AND [" + operandTwoTxt.getText() + "] ";					
				} else {
					// Conditions without BETWEEN drop the second operand, leaving slot 2 empty for
					// the caller.
					operand2HexBuf=null;
					inputArray[2]=null;
				}
				shell.dispose();
			}
		});
		btnSave.setBounds(382, 0, 75, 25);
		btnSave.setText("OK");
		btnDel = new Button(ctrlComposite, SWT.NONE);
		btnDel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Delete leaves inputArray as it was and only reports code 2.
				retValue=2;
				shell.dispose();
			}
		});
		btnDel.setBounds(300, 0, 75, 25);
		btnDel.setText("Delete");
		
		}
	/**
	 * Passes the edited bytes themselves as the value to updateColumn, decodes the result and
	 * shows it, then encodes that text back into the buffer so the bytes match the displayed
	 * value. It returns false on any failure, and callers then leave the grid unchanged.
	 */
	private boolean updateNumValue(byte [] newOpBuf) {
		/*
		 * Calculate the buffer string and update the range
		 */
		try {
			_SqlColumn_updateColumn.invoke(sqlObject, newOpBuf,0,newOpBuf);	       		
			String str=getSqlObjectStringValue(newOpBuf);
       		currOperandFocus.setText(str);
 			_SqlColumn_updateColumn.invoke(sqlObject, newOpBuf,0,str);
       		return true;
	    } catch(NumberFormatException nfe) {
			MessageDialog.openWarning(shell, DIALOG_TITLE, NUMBER_ERROR);
			return false;
		} catch(InvocationTargetException ite) {
			ECErrorDialog.openError(DIALOG_TITLE, "updateNumValue(..):", ite.getTargetException());
			return false;
		} catch(Exception e) {
			ECErrorDialog.openError(DIALOG_TITLE, "updateNumValue(..):", e);
			return false;
		}
	}

	/**
	 * Creates the cell editor: Tab traversal is blocked, typed characters must be hex digits and
	 * are upper-cased, Enter or loss of focus commits the value, and Escape discards it.
	 */
	private Text hexEditorText() {
		/*
		 * A text box for editing hex.
		 */
		final  Text text = new Text(hexCursor, SWT.NONE);
		text.setFont(hexTable.getFont());
		text.setTextLimit(2);
		TableItem row = hexCursor.getRow();
		int column = hexCursor.getColumn();
		int rw=hexTable.indexOf(row);
		text.setText(row.getText(column));
		final String oldValue=row.getText(column).toUpperCase();
		final int aColumn=column;
		final TableItem aRow=row;
		final int row_col=rw;
		text.addListener (SWT.Traverse, new Listener () {
			public void handleEvent(Event event) {
				if(event.detail==SWT.TRAVERSE_TAB_NEXT) event.doit=false;
				if(event.detail==SWT.TRAVERSE_TAB_PREVIOUS) event.doit=false;						
			}
		});
		text.addListener (SWT.Verify, new Listener () {
			public void handleEvent(Event e) {
				String string = e.text.toUpperCase();
				char [] aChar=new char[string.length()];
				string.getChars(0, aChar.length, aChar, 0);
				for(char x:aChar) {
					if(('0'<=x&&x<='9')||('A'<=x&&x<='F'));
					else {
						e.doit=false;
						return;
					}
				}
				e.text=string;
			}
		});			
		text.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.character == SWT.CR) {
					String nuc= text.getText();
					// Short input is left-padded, so "" becomes "00" and "A" becomes "0A";
					// decoding "0x0A" gives 10.
					if(nuc.length()==0) nuc="00";
					if(nuc.length()==1) nuc="0"+nuc;
					int x=Integer.decode("0x" + nuc);
					// An unchanged value does not touch the buffer; the old text was upper-cased
					// for this comparison.
					if(!oldValue.equalsIgnoreCase(nuc)) {
						if(isNumeric){
		       				byte [] newOpBuf=Arrays.copyOf(operandHexBuf,operandHexBufLen);
		       				// The text limit keeps x within 0..0xFF; for example "F0" gives 240,
		       				// stored as byte -16.
		       				newOpBuf[row_col*hexTableCols+aColumn]=(byte)(0x0FF & x); 
		       				// A numeric column may rewrite other bytes when it normalises the
		       				// value, so the whole buffer is compared and every changed cell is
		       				// redrawn.
		       				if(updateNumValue(newOpBuf)) {
		       					/*
		       					 * Update the hextable with the change
		       					 */
		       					String hex;
		       					int rowx=0;
		       					int colx=0;
		       					for(int i=0;i<newOpBuf.length;i++) {
		       						if(newOpBuf[i]!= operandHexBuf[i]) {	        			
		       							operandHexBuf[i]=newOpBuf[i];
		       							if(newOpBuf[i]>=0) {
		               						hex=Integer.toHexString((int)newOpBuf[i]);
		               						if(hex.length()==1) hex="0" + hex;
		               					} else {
		               						hex=Integer.toHexString(newOpBuf[i]>>4&0x0f) + Integer.toHexString(newOpBuf[i]&0x0f);
		               					}
		               					hexTable.getItem(rowx).setText(colx,hex);
		               				}
		               				colx++;
		               				if(colx==hexTableCols) {
		               					rowx++;
		               					colx=0;
		               				} 
		       					}		       					
		       				}
		       			} else {
							// Text columns take the byte as entered; the buffer is then pushed
							// into the column and the field shows its decoded form.
							operandHexBuf[row_col*hexTableCols +aColumn]=(byte) x;		
							aRow.setText(aColumn, nuc);
							try {
								_SqlColumn_updateColumn.invoke(sqlObject, operandHexBuf,0,operandHexBuf);							
							} catch(InvocationTargetException ite) {
								ECErrorDialog.openError(DIALOG_TITLE, "keyPressed(..):", ite.getTargetException());
							} catch(Exception exc) {
								ECErrorDialog.openError(DIALOG_TITLE, "keyPressed(..):", exc);
							}				
							String str=getSqlObjectStringValue(operandHexBuf);
							currOperandFocus.setText(str);
						}
					}
					text.dispose();
				}
				if (e.character == SWT.ESC) {
					text.dispose();
				}
			}
		});
		// Losing focus commits the edit the same way Enter does, then removes the editor.
		text.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent arg0) {
				String nuc= text.getText();
				if(nuc.length()==0) nuc="00";
				if(nuc.length()==1) nuc="0"+nuc;
				int x=Integer.decode("0x" + nuc);
				if(!oldValue.equalsIgnoreCase(nuc)) {
					if(isNumeric){
	       				byte [] newOpBuf=Arrays.copyOf(operandHexBuf,operandHexBufLen);
	       				newOpBuf[row_col*hexTableCols+aColumn]=(byte)(0x0FF & x); 
	       				if(updateNumValue(newOpBuf)) {
	       					/*
	       					 * Update the hextable with the change
	       					 */
	       					String hex;
	       					int rowx=0;
	       					int colx=0;
	       					for(int i=0;i<newOpBuf.length;i++) {
	       						if(newOpBuf[i]!= operandHexBuf[i]) {	        			
	       							operandHexBuf[i]=newOpBuf[i];
	       							if(newOpBuf[i]>=0) {
	               						hex=Integer.toHexString((int)newOpBuf[i]);
	               						if(hex.length()==1) hex="0" + hex;
	               					} else {
	               						hex=Integer.toHexString(newOpBuf[i]>>4&0x0f) + Integer.toHexString(newOpBuf[i]&0x0f);
	               					}
	               					hexTable.getItem(rowx).setText(colx,hex);
	               				}
	               				colx++;
	               				if(colx==hexTableCols) {
	               					rowx++;
	               					colx=0;
	               				} 
	       					}		       					
	       				}
	       			} else {
						operandHexBuf[row_col*hexTableCols +aColumn]=(byte) x;		
						aRow.setText(aColumn, nuc);
						try {
							_SqlColumn_updateColumn.invoke(sqlObject, operandHexBuf,0,operandHexBuf);							
						} catch(InvocationTargetException ite) {
							ECErrorDialog.openError(DIALOG_TITLE, "focusLost(..):", ite.getTargetException());
						} catch(Exception exc) {
							ECErrorDialog.openError(DIALOG_TITLE, "focusLost(..):", exc);
						}				
						String str=getSqlObjectStringValue(operandHexBuf);
						currOperandFocus.setText(str);
					}
				}
				text.dispose();
			}
		});	
		// All text is selected so that typing replaces the cell's current value.
		text.selectAll();
		return text;
	}
}
