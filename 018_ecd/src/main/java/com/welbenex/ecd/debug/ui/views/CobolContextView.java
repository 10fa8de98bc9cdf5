/*
 * Shows, for the COBOL stack frame being debugged, the data items named in the statement about to
 * run, with their values and PIC/usage text, and lets the user edit a value, send an item to the
 * monitor view or set a data watchpoint on it. Selections in the Debug view, part visibility
 * changes and debug events (suspend at step end or breakpoint, model-specific change notices,
 * terminate) all lead to refreshData. On the UI thread, refreshData calls extractContextVars to
 * parse the statement text from the active editor, resolve each name in the debuggee and add rows,
 * then calls updateData to refetch values and mark changed ones in red. Each program gets its own
 * page (a SashForm holding a Tree above a Text), kept in progTreeMap and shown through a
 * StackLayout. The fields varTree, varValueExp and currContextVars must be pointed at the page on
 * top before any refresh.
 */
package com.welbenex.ecd.debug.ui.views;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.CobolSmapProgInfo;
import com.welbenex.ecd.core.CobolVariableElement;
import com.welbenex.ecd.core.ICobolRuntime;
import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.core.ICobolDebugTarget;
import com.welbenex.ecd.debug.core.ICobolStackFrame;
import com.welbenex.ecd.debug.core.ICobolVariable;
import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;
import com.welbenex.ecd.internal.debug.core.breakpoints.CobolWatchpoint;
import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;
import com.welbenex.ecd.internal.debug.core.model.CDIThread;
import com.welbenex.ecd.internal.debug.core.model.CDIVariable;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;
import com.welbenex.ecd.internal.debug.ui.CobolDetailFormattersManager;
import com.welbenex.ecd.internal.debug.ui.DebugUIMessages;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.ECErrorDialog;
import com.welbenex.ecd.ui.text.CobolTextTools;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.internal.debug.core.model.JDIArrayValue;
import org.eclipse.jdt.internal.debug.core.model.JDINullValue;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.texteditor.ITextEditor;

public class CobolContextView extends ViewPart implements IDebugEventSetListener, ICobolRuntime {

	/**
	 * These two widgets belong to whichever program page is currently on top; each handler that
	 * switches pages re-points them by scanning the children of that page's SashForm. The Text
	 * shows the hex detail, or the level-88 literal, of the selected row.
	 */
	Tree			varTree;
	Text			varValueExp;
	SashForm		sashForm;
	/**
	 * Kept current by the part listener on visible and hidden events; the selection and suspend
	 * handlers only build or refresh pages while it is true.
	 */
	boolean			viewVisible  = false;
	/**
	 * updateTree is true from partOpened until partClosed, and handleDebugEvents ignores target
	 * and thread events while it is false.
	 */
	boolean			updateTree, isCobolStack;
	IPartListener2	cobolVarViewPartListener;
	
	Composite		basePanel;
	StackLayout		baseLayout;
	Composite		page;
	Map<String, Composite> progTreeMap;
	CDIStackFrame 	currStackFrame;
	CDIDebugTarget	currDebugTarget;
	/**
	 * Position of the last mouse-down in the tree; the selection listener opens the cell editor
	 * only when this point lies inside the value column, then resets it to 0,0.
	 */
	int				xcursor, ycursor;
	DialogSettings 	projSettings;
	IDialogSettings launchSettings;
	String 	filename;
	IResource cobolFile;
	
	/**
	 * Owned by the view: the font listener replaces it and disposes the old font, and dispose
	 * releases the last one.
	 */
	Font _viewFont;
	IPropertyChangeListener _fontListener;
	
	/**
	 * Keys for widget data: level88Key holds a level-88 item's toText result, varIndicator holds
	 * the row's aging Integer, contextKey holds the page's exprInfo map, and the three file keys
	 * hold the last parsed source position.
	 */
	private static String level88Key = "level88";
	private static String varIndicator = "varIndicator";
	private static String contextKey = "context";
	private static String fileIDKey = "FileId";
	private static String fileLineKey = "FileLine";
	private static String outLineKey = "OutLine";
	
	static final String viewTitle = DebugUIMessages.getString("CobolContextView.viewTitle");
	/**
	 * Maps the text in the name column (qualText) to its exprInfo. Each page keeps its own map in
	 * its tree's data under contextKey, and this field is reloaded from there before it is used.
	 */
	Map<String, exprInfo> currContextVars;
	/**
	 * Set when a CREATE event arrives; the next suspend then switches to, or builds, the page for
	 * the top frame even if that frame object is unchanged.
	 */
	boolean newProgStack = false;

	/**
	 * Names found again by the latest parse that already had a row; refreshData marks those rows
	 * as repeated so they are not aged out.
	 */
	ArrayList<String> repeatVars = new ArrayList<>();
	
	/**
	 * Unique program ID last taken from a Debug view selection, so reselecting a frame of the same
	 * program does nothing; terminate and dispose reset it to "".
	 */
	String 			currDebugProg;

	/**
	 * Registers for debug events before any control exists; handleDebugEvents only acts on target
	 * and thread events once updateTree has been set by partOpened.
	 */
	public CobolContextView() {
		super();
		DebugPlugin.getDefault().addDebugEventListener(this);
	}

	/**
	 * Follows selections in the Debug view. When a COBOL frame of a different program is chosen,
	 * it shows that program's page, creating the page on first use, and refreshes it.
	 */
	ISelectionListener listener = new ISelectionListener() {
		public void selectionChanged(IWorkbenchPart sourcepart, ISelection selection) {
			if (selection instanceof IStructuredSelection) {
				IStructuredSelection structSelection = (IStructuredSelection) selection;
				Object obj = structSelection.getFirstElement();
				
				// Selections from any other part are ignored, so selecting rows in this view or in
				// an editor cannot switch pages.
				if (!sourcepart.getSite().getId().equalsIgnoreCase("org.eclipse.debug.ui.DebugView")) {
					return;
				}
				
				if (obj instanceof ICobolStackFrame) {
					isCobolStack = true;
					String pName = ((CDIStackFrame)obj).getUniqueProgID();
					// IDs without ':' are ignored, and so is the program already recorded;
					// selecting another frame of the same program therefore neither switches nor
					// refreshes the page.
					if (pName.indexOf(':') == -1 || pName.equalsIgnoreCase(currDebugProg)){
						return;
					}
					// The program is recorded even when the view is hidden, so a later selection
					// of it is skipped here; partVisible rebuilds the view from the current
					// selection instead.
					currDebugProg = pName;

				if (viewVisible)  {
					long startTime = new Date().getTime();
					currStackFrame =(CDIStackFrame) obj;
					currDebugTarget = currStackFrame.getCDIDebugTarget();
					// An existing page has its Tree and Text picked out of its SashForm, and the
					// field map is taken from the tree, before the page is raised.
					Composite page = progTreeMap.get(currStackFrame.getUniqueProgID());
					if (page == null) createProgTreeView(currStackFrame.getUniqueProgID(), currStackFrame.getSMAPSourcePath());
					else
						if (!page.isDisposed()) {
							Control[] children = ((SashForm)page.getChildren()[0]).getChildren();
							for (int i = 0; i < children.length; i++) {
								if (children[i] instanceof Tree)  varTree = (Tree) children[i];
								if (children[i] instanceof Text) varValueExp = (Text) children[i];
							}
							currContextVars = (Map<String, exprInfo>) varTree.getData(contextKey);
							baseLayout.topControl = page;
							basePanel.layout();
						}
				 // Parses the frame's current statement and refreshes values; non-edit mode also
				 // ages the rows.
				 refreshData(false);
				}
				}
				else
					isCobolStack = false;
			}
		}
	};
	
	/**
	 * Builds a page for one program: a tree with name, value and PIC/usage columns above a detail
	 * text, a popup menu for monitoring and watching, and an in-place editor for the value column.
	 * It then raises the page, stores it in progTreeMap under key and fills it by calling
	 * refreshData.
	 */
	public void createProgTreeView(String key, String filePath) {
		// Loads the SMAP variable information for the source path; getAddtlVarInfo and
		// isTranslateOn read it later through CobolCore.getSmapProgInfo.
		CobolCore.createSmapVarInfo(filePath);
		getAddtlVarInfo("xxx");
		
		// The active editor's resource is kept in cobolFile, and new watchpoints are created on
		// that resource.
		IEditorPart currEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		if (currEditor != null) cobolFile = (currEditor.getEditorInput()).getAdapter( IResource.class );
		page = new Composite(basePanel, SWT.NONE);
		page.setLayout(new FillLayout());
		sashForm = new SashForm(page, SWT.VERTICAL);
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
		sashForm.setSashWidth(2);

		varTree = new Tree(sashForm , SWT.SINGLE|SWT.RESIZE|SWT.FULL_SELECTION|SWT.BORDER|SWT.V_SCROLL|SWT.H_SCROLL);
		varTree.setHeaderVisible(true);
		
		varTree.setFont(_viewFont);
		// Reapplies the current view font when a repaint finds the tree using a different one;
		// this lets pages catch up after the font preference has changed.
		varTree.addListener(SWT.Paint, event -> {
			if (_viewFont == null || _viewFont.isDisposed()) return;
			Tree tree = (Tree) event.widget;
			if (!_viewFont.equals(tree.getFont()))
				tree.setFont(_viewFont);
		});
		
	    TreeColumn treeColumn = new TreeColumn(varTree, SWT.LEFT|SWT.FILL);
	    treeColumn.setText(DebugUIMessages.getString("CobolContextView.name"));
	    treeColumn.setWidth(200);
	    treeColumn = new TreeColumn(varTree, SWT.LEFT|SWT.FILL);
	    treeColumn.setText(DebugUIMessages.getString("CobolContextView.value"));
	    treeColumn.setWidth(400);
		treeColumn = new TreeColumn(varTree, SWT.LEFT|SWT.FILL);
		treeColumn.setText(DebugUIMessages.getString("CobolContextView.picUsage"));
		treeColumn.setWidth(400);

		// Seeds the stored source position that extractContextVars compares against; with zeros,
		// the first mapped position counts as new unless both its line and outline entries are 0.
		varTree.setData(fileIDKey, 0);
		varTree.setData(fileLineKey, 0);
		varTree.setData(outLineKey, 0);

		varValueExp = new Text(sashForm, SWT.MULTI|SWT.BORDER|SWT.V_SCROLL|SWT.H_SCROLL);
		varValueExp.setFont(_viewFont);

		// Each page gets its own map, stored in the tree so that switching back to the page brings
		// back its rows' exprInfo entries.
		currContextVars = new HashMap<>();
		varTree.setData(contextKey, currContextVars);
		
		Menu popUp = new Menu(varTree);
	    varTree.setMenu(popUp);
	    MenuItem varMenu = new MenuItem(popUp, SWT.NONE);
	    varMenu.setText(DebugUIMessages.getString("CobolContextView.addToMonitor"));
	    // Copies the selected row's exprInfo into an ElementInfo and hands it, with the row's
	    // three column texts, to the monitor view. The view is opened first if needed. Subscripts
	    // are parsed as integers here, so they must already be numeric, as extractContextVars
	    // makes them when it substitutes variable subscripts.
	    varMenu.addListener(SWT.Selection, new Listener() {
	        public void handleEvent(Event event) {
	    		
	        	TreeItem[] selection = varTree.getSelection();
	    		if (selection.length == 0) return;
	        	TreeItem item = selection[0];
	        	
	    		ElementInfo elementInfo = new ElementInfo();
				elementInfo.isVariable = true;
				elementInfo.isCobol = true;
				elementInfo.isInit = true;
				elementInfo.isEdit = true;
				exprInfo eInfo = currContextVars.get(item.getText(0));
				elementInfo.name = eInfo.qualText;
				elementInfo.varData = eInfo.varValue;
				elementInfo.isIndexed = eInfo.isIndex;
				for (String val : eInfo.IdxValues)
					elementInfo.idxVal.add(Integer.parseInt(val));
				elementInfo.isOccurs = eInfo.isOccurs;
				elementInfo.is88 = eInfo.is88;

        		IViewPart vPart = null;
	    		try {
	    			// showView makes sure the view exists before findView looks it up; a
	    			// PartInitException is reported in a dialog, and a missing view or adapter
	    			// ends the action quietly.
	    			CDIDebugUIPlugin.getActivePage().showView("com.welbenex.ecd.debug.ui.views.CobolMonitorView");
	    			vPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("com.welbenex.ecd.debug.ui.views.CobolMonitorView");
	    		} catch (PartInitException e1) {
					CDIDebugUIPlugin.errorDialog("Unable to open Monitor View", e1);
	    		}
	    		if (vPart == null) return;
	    		CobolMonitorView monitorView = vPart.getAdapter(CobolMonitorView.class);
	    		if (monitorView == null) return;
	    		monitorView.addMonitorItem(item.getText(0), item.getText(1), item.getText(2), elementInfo, 0);
	        }
	      });
	    MenuItem watchMenu = new MenuItem(popUp, SWT.NONE);
	    watchMenu.setText(DebugUIMessages.getString("CobolContextView.watchVariable"));
	    // Sets a data watchpoint on the selected item. It resolves the element for subscripted
	    // items, stops if the debuggee already watches it, and then registers the watchpoint both
	    // on the variable and in the launch's watchpoint set.
	    watchMenu.addListener(SWT.Selection, new Listener() {
	        public void handleEvent(Event event) {
		        	try {
		        		
			        	TreeItem[] selection = varTree.getSelection();
			    		if (selection.length == 0) return;
			        	TreeItem item = selection[0];
			        	
			    		ElementInfo elementInfo = new ElementInfo();
						elementInfo.isVariable = true;
						elementInfo.isCobol = true;
						elementInfo.isInit = true;
						elementInfo.isEdit = true;
						exprInfo eInfo = currContextVars.get(item.getText(0));
						elementInfo.name = eInfo.qualText;
						elementInfo.varData = eInfo.varValue;
						elementInfo.isIndexed = eInfo.isIndex;
						for (String val : eInfo.IdxValues)
							elementInfo.idxVal.add(Integer.parseInt(val));
						elementInfo.isOccurs = eInfo.isOccurs;
						elementInfo.is88 = eInfo.is88;
	
						IJavaObject javaObject = (IJavaObject) elementInfo.varData;
						String idxVals = "";
						
						// Subscripts are joined with commas, for example idxVal [2, 5] gives
						// "2,5". The debuggee's idx method returns the element Variable, and a
						// null result ends the action.
						if (elementInfo.isIndexed) {
							for (int i = 0; i < elementInfo.idxVal.size(); i++)
								if (i == 0)
									idxVals = ""+elementInfo.idxVal.get(i);
								else 
									idxVals += ","+elementInfo.idxVal.get(i);
							IJavaValue jVal = currDebugTarget.getJavaDebugTarget().newValue(idxVals);
							IJavaValue vResult = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, javaObject, "idx", "(Ljava/lang/String;)Lcom/welbenex/ecs/exec/Variable;", new IJavaValue[] {jVal});
							if (vResult instanceof JDINullValue) return;
							if (vResult == null) return;
							javaObject = (IJavaObject) vResult;
						}
						
						// The debuggee's isWatched result is parsed from its string form; an item
						// that is already watched is left alone.
						boolean isWatched = Boolean.parseBoolean(currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, javaObject, "isWatched", "()Z", null).toString());
						if (isWatched) return;
						
						// Build watchpoint
						IJavaValue wpType = currDebugTarget.newValue(0);
						IJavaValue wpCond = currDebugTarget.newValue("");
						currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, javaObject, "setWatchpointBreak", "(ILjava/lang/String;)V",
								  new IJavaValue[] {wpType, wpCond });
						
						
						// The watchpoint records the variable as shown in the view when
						// translation is on, and otherwise under the qualified name reported by
						// the debuggee.
						CobolWatchpoint wp = new CobolWatchpoint(cobolFile);
						
						if (isTranslateOn())
							wp.setVariableName(item.getText(0));
						else
							wp.setVariableName(currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, 
								  javaObject, "getQualifiedName", "()Ljava/lang/String;", null).getValueString());
						// The program name is the part of the frame's declaring type name before
						// "_Prc_"; for "PAY_Prc_Main" that is "PAY".
						wp.setProgramName(currStackFrame.getDeclaringTypeName().split("_Prc_")[0]);
						if (elementInfo.isIndexed) 
							wp.setIndexVals(idxVals);
						if (javaObject.getReferenceTypeName().contains("com.welbenex.ecs.exec.DataPointer"))
							wp.setVarType(ElementInfo.dataPointerId);
						
						// The launch's watchpoint set receives program, variable, subscripts, the
						// enabled flag "true", break type 0 and an empty condition, in the order
						// the six-argument signature gives.
						IJavaValue progJName = currDebugTarget.newValue(wp.getProgramName());
						IJavaValue wpJName = currDebugTarget.newValue(wp.getVariableName());
						IJavaValue idxJVal = currDebugTarget.newValue(wp.getIndexVals());
						IJavaValue enabledJVal = currDebugTarget.newValue("true");
						IJavaValue breakJVal = currDebugTarget.newValue(0);
						IJavaValue condJVal = currDebugTarget.newValue("");
						currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, currDebugTarget.getWatchpointSet(), "addToLaunch",
								  "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)V", 
								  new IJavaValue[] {progJName, wpJName, idxJVal, enabledJVal, breakJVal, condJVal});
						
					} catch (DebugException e) {
						// Errors from the remote calls show on the status line and go to the log;
						// they do not open a dialog.
						setStatusError("Watch variable failed: "+e.getMessage());
						CDIDebugUIPlugin.log(e);
					}
	        }
	      });
	    
	    // Recomputes the menu state each time it opens. Add to monitor needs exactly one selected
	    // row. Watch also needs a known non-88 item, the launch attribute
	    // PREF_ALLOW_DATA_WATCHPOINTS set to "1", and, for subscripted items, an element that the
	    // debuggee's idx call can resolve.
	    popUp.addMenuListener(new MenuAdapter() {
	      public void menuShown(MenuEvent e) {
	    	  varMenu.setEnabled(false);
	    	  watchMenu.setEnabled(false);
	    	  if (varTree.getSelection().length == 1) {
	    		  varMenu.setEnabled(true);
	    		  TreeItem item = varTree.getSelection()[0];
		    	  exprInfo expr = currContextVars.get(item.getText(0));
		    	  if (expr == null) return;
		    	  if (expr.is88) return;
		    	  
				  String hwEnabled = currStackFrame.getLaunch().getAttribute(CDIDebugPlugin.PREF_ALLOW_DATA_WATCHPOINTS);
				  if (hwEnabled == null || !hwEnabled.equals("1")) return;
				  
		    		ElementInfo elementInfo = new ElementInfo();
					elementInfo.isVariable = true;
					elementInfo.isCobol = true;
					elementInfo.isInit = true;
					elementInfo.isEdit = true;
					elementInfo.name = expr.qualText;
					elementInfo.varData = expr.varValue;
					elementInfo.isIndexed = expr.isIndex;
					for (String val : expr.IdxValues)
						elementInfo.idxVal.add(Integer.parseInt(val));
					elementInfo.isOccurs = expr.isOccurs;
					elementInfo.is88 = expr.is88;

					IJavaObject javaObject = (IJavaObject) elementInfo.varData;
					String idxVals = "";
					
					// Same element lookup as the watch action, so the menu item is only enabled
					// when that action can find its target.
					if (elementInfo.isIndexed) {
						for (int i = 0; i < elementInfo.idxVal.size(); i++)
							if (i == 0)
								idxVals = ""+elementInfo.idxVal.get(i);
							else 
								idxVals += ","+elementInfo.idxVal.get(i);
						IJavaValue jVal = currDebugTarget.getJavaDebugTarget().newValue(idxVals);
						IJavaValue vResult = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, javaObject, "idx", "(Ljava/lang/String;)Lcom/welbenex/ecs/exec/Variable;", new IJavaValue[] {jVal});
						if (vResult instanceof JDINullValue) return;
						if (vResult == null) return;
						javaObject = (IJavaObject) vResult;
					}
					
					watchMenu.setEnabled(true);
	    	  }
	      }
	    });
	    
		
		// Add mouse listener to Variable Tree widget to capture mouse clicks.
		varTree.addMouseListener(new MouseListener() {

			@Override
			public void mouseDoubleClick(MouseEvent event) {
			}

			@Override
			public void mouseDown(MouseEvent event) {
				// Only the mouse-down point is recorded; the selection listener uses it to tell a
				// click in the value column from other selections.
				xcursor = event.x;
				ycursor = event.y;
			}

			@Override
			public void mouseUp(MouseEvent event) {
			}
		});

		
		// One TreeEditor is shared by all edits on this tree; each edit attaches a new composite
		// to it.
		final TreeEditor editor = new TreeEditor(varTree);
		// On each selection it shows the row's detail, then opens a text editor over the value
		// cell if the click landed there and the item can be edited.
		varTree.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
			
				final TreeItem item = (TreeItem) event.item;
				if (item == null) return;

				exprInfo expr = currContextVars.get(item.getText(0));
				if (expr == null) return;

				// A level-88 row shows its stored literal, and other rows show hex detail.
				if (expr.is88) {
					Object any = item.getData(level88Key);
					varValueExp.setText(any != null ? any.toString():"");
				}
				else
					setHexDetails(expr);

				// Field change is disabled for Pointer variables. 
				try {
					// DataPointer items are never edited. If the type cannot be read, the error is
					// reported and editing goes on.
					if (expr.varValue.getReferenceTypeName().equals("com.welbenex.ecs.exec.DataPointer")) return;
				} catch (DebugException e1) {
					setStatusError("Unable to get variable type: "+e1.getMessage());
					CDIDebugUIPlugin.log(e1);
				}
				
				// The recorded position is cleared before anything else, so a later keyboard
				// selection cannot reopen the editor at the old click point.
				if (item.getBounds(1).contains(xcursor, ycursor)) {
					xcursor = 0;
					ycursor = 0;
					// Rows that are not editable, and OCCURS items shown without a subscript, keep
					// their text.
					if (!expr.isEdit || (expr.isOccurs && !expr.isIndex)) return;

					final String oldValue = item.getText(1);

					// Build text control for cell editing
					final Composite composite = new Composite(varTree, SWT.NONE);

					final Text text = new Text(composite, SWT.SINGLE);
					// Keeps the editor text one pixel inside the value cell while the column is
					// resized; the listener is removed when editing ends so it does not outlive
					// the disposed composite.
					final Listener colSizeListener = new Listener() {
						public void handleEvent(Event e) {
							text.setBounds(1, 1, item.getBounds(1).width - 2, item.getBounds(1).height - 2);
							editor.minimumWidth = item.getBounds(1).width - 2;
						} 
					};
					varTree.getColumn(1).addListener(SWT.Resize, colSizeListener);

					composite.addListener(SWT.Resize, new Listener() {
						public void handleEvent(Event e) {
							text.setBounds(1, 1, item.getBounds(1).width - 2, item.getBounds(1).height - 2);
						} 
					});

					// Register listeners with the editor
					Listener textListener = new Listener() {
						// Ends the edit and writes the value to the debuggee. FocusOut and Return
						// commit the typed text, Escape discards it, and Verify only re-lays out
						// the editor while typing.
						public void handleEvent(final Event e) {
							String newValue = null; 
							boolean doUpdate = false;
							
							switch (e.type) {
							case SWT.FocusOut:
								// Get new (edited) value
								newValue = text.getText();
								// Remove column size listener
								varTree.getColumn(1).removeListener(SWT.Resize, colSizeListener);
								composite.dispose();
								doUpdate = true;
								break;
							case SWT.Traverse:
								switch (e.detail) {
								// Return falls through into the Escape case, so both dispose the
								// editor and set doUpdate; only Return has set newValue, so Escape
								// leaves it null and nothing is written.
								case SWT.TRAVERSE_RETURN:
									// Get new (edited) value
									newValue = text.getText();
								case SWT.TRAVERSE_ESCAPE:
									// Remove column size listener
									varTree.getColumn(1).removeListener(SWT.Resize, colSizeListener);
									composite.dispose();
									// Cancelling the traversal keeps Return and Escape from moving
									// focus or reaching the tree.
									e.doit = false;
									doUpdate = true;
									break;
								}
								break;
							case SWT.Verify:
								editor.horizontalAlignment = SWT.LEFT;
								editor.minimumWidth = item.getBounds(1).width - 2;
								editor.layout();
								break;
							}
							
							// The old text is compared without its surrounding quotes, because
							// alphanumeric values are shown quoted.
							String oldVal = oldValue;
							if (oldValue.startsWith("\"")) 
								oldVal = oldVal.substring(1, oldValue.length()-1);
							
							if ((oldValue.charAt(0) != '\0' || (newValue != null && !newValue.isEmpty()))
									&& doUpdate && newValue != null && oldVal.compareTo(newValue) != 0) {
								// For a reference-modified item, the typed text is laid over the
								// full current value. Example: the value is "ABCDEFG", the
								// reference is (3:2) and "X" is typed, so bytes 2 and 3 become 'X'
								// and ' ', giving "ABX EFG", and that full string is written.
								if (expr.isRef) {
									String newVal = expr.getVarValue(true);
									if (newVal.startsWith("\"")) 
										newVal = newVal.substring(1, newVal.length()-1);
									byte[] currVal = newVal.getBytes();
									
									int refStart = 0;
									int refEnd = -1;
									for (int i = 0; i < expr.RefValues.size(); i++) {
										String vName = expr.RefValues.get(i);
										int idxVal;
										try {
											idxVal = Integer.parseInt(vName);
										} catch (NumberFormatException nfe1) {
											// A bound given as a data name is resolved through the
											// value of that name's own row in currContextVars.
											idxVal = Integer.parseInt(currContextVars.get(vName).getVarValue(false));
										}
										if (i == 0) refStart = idxVal;
										else refEnd = idxVal;
									}
									
									// The second reference value is a length, so the exclusive end
									// is start-1+length; without a length the overlay runs to the
									// end of the value.
									int idx2 = refEnd == -1 ? currVal.length : refStart-1+refEnd;
									int max = currVal.length;
									for (int idx1 = refStart-1, i = 0; idx1 < idx2 && idx1 < max; idx1++, i++) {
										if (i >= newValue.length()) 
											currVal[idx1] = ' ';
										else
											currVal[idx1] = (byte) newValue.charAt(i);
									}
									newValue = new String(currVal);
								}
								// Clearing the cached value makes getVarValue fetch it again from
								// the debuggee after the write.
								expr.currValue = "";
								try {
									int idx1 = 0;
									//handle index
									IJavaObject javaObject = expr.varValue;
									// Index items take the text through fromText; subscripted
									// items use moveIndexedValue with a comma-terminated list such
									// as "2,5,", with named subscripts replaced by their values;
									// all other items use moveNewValue.
									if (javaObject.getReferenceTypeName().equals("com.welbenex.ecs.exec.Index")) idx1 = 1;
									
									IJavaValue jVal = currDebugTarget.newValue(newValue);
									if (idx1 == 1)
										currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, javaObject, "fromText", "(Ljava/lang/String;)V", new IJavaValue[] {jVal});
									else if (expr.isIndex) {
										// Prepare comma separated list of index values
										String idxVars = "";
										for (String i : expr.IdxValues) {
											try {
												int z = Integer.parseInt(i);
											} catch (NumberFormatException nfe1) {
												i = currContextVars.get(i).getVarValue(false);
											}
											idxVars += i + ",";
										}
										IJavaValue idxVarStr = currDebugTarget.newValue(idxVars);
										currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, javaObject, "moveIndexedValue", "(Ljava/lang/String;Ljava/lang/String;)V", new IJavaValue[] {idxVarStr, jVal});
									}
									else 
										currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, javaObject, "moveNewValue", "(Ljava/lang/String;)V", new IJavaValue[] {jVal});
									// Set new value in view
									item.setText(1, expr.getVarValue(false));
									setHexDetails(expr);
									// Send event change notification
									DebugEvent newEvent = new DebugEvent((CDIDebugTarget)currStackFrame.getDebugTarget(), DebugEvent.MODEL_SPECIFIC, 1);
									DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[]{newEvent});
								} catch (DebugException e1) {
									CDIDebugUIPlugin.errorDialog("Failed to update variable value", e1);
								}
							}
						}
					};
					text.addListener(SWT.FocusOut, textListener);
					text.addListener(SWT.Traverse, textListener);
					text.addListener(SWT.Verify, textListener);
					editor.setEditor(composite, item);

					// specify location of control on screen
					editor.setColumn(1);

					// Transfer existing value to control
					String contextVal = item.getText(1);
					// Quotes are removed before editing, and a displayed "" becomes an empty
					// field.
					if (contextVal.startsWith("\"")) {
						if (contextVal.length() == 2) 
							contextVal = "";
						else
							contextVal = contextVal.substring(1, contextVal.length()-1);
					}
					text.setText(contextVal);
					text.selectAll();
					text.setFocus();	
				}
			}
		});

		// The new page is raised and registered before refreshData runs, so the refresh fills this
		// page's tree.
		baseLayout.topControl = page;
		basePanel.layout();
		
	    progTreeMap.put(key, page);
	    refreshData(false);
	}
	
	/**
	 * Fills the detail text with the hex rendering of the item from CobolDetailFormattersManager.
	 * Non-editable items leave it empty. Subscripts are passed as text such as "(2, 5)".
	 */
	private void setHexDetails(exprInfo expr) {
		if (!expr.isEdit) {
			if (!varValueExp.isDisposed())
				varValueExp.setText("");
			return;
		}
		IJavaObject currVal = expr.varValue;
		String idxValues = "";

		// Named subscripts are replaced by their row values with '-' and '+' removed, and every
		// subscript goes through Integer.parseInt, so "003" is passed as "3".
		if (expr.isIndex) {
			idxValues = "(";
			String t1 = "";
			for (int i = 0; i < expr.IdxValues.size(); i++) {
				if (i != 0) idxValues += ", ";
				t1 = expr.IdxValues.get(i);
				try {
					@SuppressWarnings("unused")
					int t2 = Integer.parseInt(t1);
				} catch (NumberFormatException nfe2) {
					t1 = currContextVars.get(t1).getVarValue(false);
				   	t1 = t1.replace("-", "");
				   	t1 = t1.replace("+", "");
				}
				idxValues += String.valueOf(Integer.parseInt(t1));
			}
			idxValues += ")";
		}
		if (!varValueExp.isDisposed())
			varValueExp.setText(CobolDetailFormattersManager.getHexDetail(currVal, idxValues, currStackFrame.getCobolThread()));
	}
	
	/**
	 * Refetches the value of every row on the current page. A changed value is painted red when
	 * the refresh comes from an edit, or when the row is not newly added. In non-edit mode it also
	 * moves each row's indicator one step toward removal.
	 */
	private void updateData(boolean isEdit) {
		if (varTree == null || varTree.isDisposed()) return;
		
		currContextVars = (Map<String, exprInfo>) varTree.getData(contextKey);
		
		for (TreeItem item : varTree.getItems()) {
			String oldVal = item.getText(1);
			// The lookup expects every row to have an entry in the map; rows and entries are added
			// together in extractContextVars and removed together in refreshData.
			String newVal = currContextVars.get(item.getText(0)).getVarValue(false);
			int indicator = ((Integer)item.getData(varIndicator)).intValue();
			item.setText(1, newVal);
			
			if (isEdit || indicator != 0) {
				if (oldVal.compareTo(newVal) != 0) {
					item.setForeground(1, item.getDisplay().getSystemColor(SWT.COLOR_RED));
					
		    		TreeItem[] selection = varTree.getSelection();
		    		// If the selected row is among those that changed, its detail text is rebuilt
		    		// so it matches the new value.
		    		if (selection.length > 0) { //if still selected, need to update textbox
		    			exprInfo expr = currContextVars.get(selection[0].getText(0));
		    			if (expr.is88) {
		    				varValueExp.setText(selection[0].getData(level88Key).toString());
		    			}
		    			else 
		    				setHexDetails(expr);
		    		}
				}
			}
			// Aging: new (0) and repeated (1) rows become 2, and rows already at 2 become -1;
			// refreshData disposes rows at -1 after the next parse, so a row stays one parsed
			// statement after it was last named.
			if (!isEdit) {
				if (indicator == 0 || indicator == 1)
					item.setData(varIndicator, Integer.valueOf(2));
				else
					if (indicator == 2)
						item.setData(varIndicator, Integer.valueOf(-1));
			}
		}
	}
	
	/**
	 * Asks the debuggee for the element named by a comma-separated subscript list; a null result
	 * gives an error message naming the subscripts, and a DebugException gives the generic
	 * extraction error.
	 */
	String getIndexedValue(IJavaObject currVal, String idxValues) {
		try {
			IJavaValue arg1 = currDebugTarget.newValue(idxValues);
			IJavaValue rVal = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, currVal, "getIndexedValue", "(Ljava/lang/String;)Ljava/lang/String;", new IJavaValue[] {arg1});
		
			if (rVal instanceof JDINullValue || rVal == null) return DebugUIMessages.getString("CobolContextView.idxValueExtractErr")+(idxValues+" !!!>");
			else
				return rVal.getValueString();
		} catch (DebugException e) {
			return DebugUIMessages.getString("CobolContextView.varValueExtractErr");
		}
	}
	
	/**
	 * Loads the view font from the preference "name::height::style" and listens for changes to it.
	 * It then builds the StackLayout panel that holds the program pages. Pages, the selection
	 * listener and the empty filler page are created later by the part listener when the view
	 * opens or becomes visible.
	 */
	public void createPartControl(Composite parent) {
		IPreferenceStore store = CobolPlugin.getDefault().getPreferenceStore();
		String fontStr = store.getString("CobolIDEFontsPrefPage.ContextViewFont");
		String fontStrs[] = fontStr.split("::");
		_viewFont = new Font(parent.getDisplay(), fontStrs[0], Integer.valueOf(fontStrs[1]), Integer.valueOf(fontStrs[2]));
		// The preference event handler defers to the UI thread, builds the new font, sets it on
		// every live child of each page's SashForm, and only then disposes the old font, so no
		// widget is left holding a disposed font.
		_fontListener = event -> {
			if ("CobolIDEFontsPrefPage.ContextViewFont".equals(event.getProperty())) {
				Display.getDefault().asyncExec(() -> {
					String fontStr1 = event.getNewValue().toString();
					String fontStrs1[] = fontStr1.split("::");
					Font font1 = new Font(Display.getCurrent(), fontStrs1[0], Integer.valueOf(fontStrs1[1]), Integer.valueOf(fontStrs1[2]));
					
					if (progTreeMap != null) {
						for (Composite comp : progTreeMap.values()) {
							if (comp == null || comp.isDisposed()) continue;
							Control[] children = comp.getChildren();
							if (children.length == 0) continue;
							if (!(children[0] instanceof SashForm)) continue;
							SashForm sashForm1 = (SashForm)children[0];
							for (Control c : sashForm1.getChildren())
								if (!c.isDisposed()) c.setFont(font1);
						}
					}
					if (_viewFont != null) _viewFont.dispose();
					_viewFont = font1;	
				});
			}
		};
		store.addPropertyChangeListener(_fontListener);
		
		updateTree = false;
		isCobolStack = false;
		
		progTreeMap = new HashMap<String, Composite>();
		basePanel = new Composite(parent, SWT.BORDER);
		baseLayout = new StackLayout();
		basePanel.setLayout(baseLayout);
	
		// Reacts only to events for this view's own ID: open adds the selection listener and
		// filler page, close removes the listener, and visible and hidden toggle viewVisible.
		cobolVarViewPartListener =  new IPartListener2() {
			public void partClosed(IWorkbenchPartReference partRef) {
				if (partRef.getId().equalsIgnoreCase("com.welbenex.ecd.debug.ui.views.CobolContextView")) {
					updateTree = false;
					getSite().getPage().removeSelectionListener(listener);
				}
			}
			public void partHidden(IWorkbenchPartReference partRef) {
				if (partRef.getId().equalsIgnoreCase("com.welbenex.ecd.debug.ui.views.CobolContextView")) {
					viewVisible = false;
				}
			}
			// When the view becomes visible, the current Debug view selection decides the page: an
			// existing page is raised and re-pointed, and a missing or disposed page is created.
			public void partVisible(IWorkbenchPartReference partRef) {
				if (partRef.getId().equalsIgnoreCase("com.welbenex.ecd.debug.ui.views.CobolContextView")) {
					viewVisible = true;
					
					ISelection sel = getSite().getPage().getSelection("org.eclipse.debug.ui.DebugView");
					if(sel instanceof IStructuredSelection) {
						Object obj = ((IStructuredSelection)sel).getFirstElement();
						if (obj instanceof ICobolStackFrame) {
							long startTime = new Date().getTime();
							currStackFrame =(CDIStackFrame) obj;
							currDebugTarget = currStackFrame.getCDIDebugTarget();
							Composite page = progTreeMap.get(currStackFrame.getUniqueProgID());
							if (page == null || page.isDisposed()) {
								createProgTreeView(currStackFrame.getUniqueProgID(), currStackFrame.getSMAPSourcePath());
							}
							else {
								Control[] children = ((SashForm)page.getChildren()[0]).getChildren();
								for (int i = 0; i < children.length; i++) {
									if (children[i] instanceof Tree)  varTree = (Tree) children[i];
									if (children[i] instanceof Text) varValueExp = (Text) children[i];
								}
								baseLayout.topControl = page;
								basePanel.layout();
							}
							refreshData(false);
						}
					}
				}
			}
			public void partInputChanged(IWorkbenchPartReference arg0) {}
			public void partActivated(IWorkbenchPartReference arg0) {}
			public void partBroughtToTop(IWorkbenchPartReference arg0) {}
			public void partDeactivated(IWorkbenchPartReference arg0) {
			}
			public void partOpened(IWorkbenchPartReference partRef) {
				if (partRef.getId().equalsIgnoreCase("com.welbenex.ecd.debug.ui.views.CobolContextView")) {
					updateTree = true;
					getSite().getPage().addSelectionListener(listener);
					
					// The empty filler page is shown until a COBOL frame is selected and is shown
					// again after a target terminates.
					page = new Composite(basePanel, SWT.NONE);
					page.setLayout(new FillLayout());
					baseLayout.topControl = page;
					basePanel.layout();
					progTreeMap.put("@FILLER@", page);
					
					ISelection sel = getSite().getPage().getSelection("org.eclipse.debug.ui.DebugView");
					if(sel instanceof IStructuredSelection) {
						Object obj = ((IStructuredSelection)sel).getFirstElement();
						if (obj instanceof ICobolStackFrame) {
							long startTime = new Date().getTime();
							currStackFrame =(CDIStackFrame) obj;
							currDebugTarget = currStackFrame.getCDIDebugTarget();
							createProgTreeView(currStackFrame.getUniqueProgID(), currStackFrame.getSMAPSourcePath());
						}
					}
				}
			}
		};
		getSite().getPage().addPartListener(cobolVarViewPartListener);
	}

	/**
	 * Adapts the current debug context to a COBOL stack frame; it returns null when there is no
	 * context or no adapter.
	 */
	protected ICobolStackFrame getFrame() {
		IAdaptable adaptable= DebugUITools.getDebugContext();
		if (adaptable != null) {
			return adaptable.getAdapter(ICobolStackFrame.class);
		}
		return null;
	}
	
	protected ICobolDebugTarget getDebugTarget() {
		IAdaptable debugContext = DebugUITools.getDebugContext();
		if (debugContext != null) {
			return debugContext.getAdapter(ICobolDebugTarget.class);
		}
		return null;
	}

	public void setFocus() {
		if (varTree != null && !varTree.isDisposed()) varTree.setFocus();
	}
	
	/**
	 * Posts the message to the status line on the UI thread, prefixed with the view title, so it
	 * can be called from debug event threads.
	 */
	private void setStatusError(final String msg) {
		Display.getDefault().asyncExec(() -> {
			if (getViewSite()!=null)
				getViewSite().getActionBars().getStatusLineManager().setErrorMessage(viewTitle+": "+msg);
		});
	}
	
	/**
	 * Only the first event of each set is examined. Target events refresh after an edit, note
	 * newly created targets, or drop the pages of a terminated target. Thread suspends at a step
	 * end or breakpoint switch to, or refresh, the page of the top frame.
	 */
	public void handleDebugEvents(DebugEvent[] events) {
		// While the debug target's smokeAndMirrors flag is set, every event is ignored;
		// refreshData checks the same flag.
		if (currDebugTarget != null && currDebugTarget.smokeAndMirrors) return;
		if (events == null || events.length == 0 || events[0] == null || events[0].getSource() == null) return;

		try {
		if (events[0].getSource() instanceof CDIDebugTarget && updateTree) {
			if (events[0].getKind() == DebugEvent.MODEL_SPECIFIC && events[0].getDetail() == 1) {
				// syncExec blocks the event thread until the UI refresh has finished; isEdit true
				// colors changed values without aging rows.
				Display.getDefault().syncExec(new Runnable() {
				    public void run() {
				    	refreshData(true);
				    }
				 });
				
				return;
			}
			else if (events[0].getKind() == DebugEvent.CREATE) {
				newProgStack = true;
			}
			else if (events[0].getKind() == DebugEvent.TERMINATE) {					
				if (currStackFrame == null) return;
				// Pages whose program ID begins with the terminated target's hash code string are
				// removed from the map at once and disposed later on the UI thread.
				String key = String.valueOf(events[0].getSource().hashCode());
				Set<Map.Entry<String, Composite>> s= progTreeMap.entrySet();
				for (Iterator<Map.Entry<String, Composite>> i= s.iterator(); i.hasNext();) {
					final Map.Entry<String, Composite> entry= i.next();
					String cKey = entry.getKey();
					if (cKey.startsWith(key)) {
						final Composite termPage = progTreeMap.get(cKey);
						if (termPage != null) {
							Display.getDefault().asyncExec(new Runnable() {
							    public void run() {
									termPage.dispose();
								}
							 });							
						}
						// Removing through the iterator avoids a ConcurrentModificationException
						// while the entry set is being traversed.
						i.remove();
					}
				}
				Display.getDefault().asyncExec(new Runnable() {
				    public void run() {
						page = progTreeMap.get("@FILLER@");
						baseLayout.topControl = page;
						basePanel.layout();
					}
				 });
				// Clearing the frame and program lets the next selection or suspend rebuild the
				// view from nothing.
				currDebugProg = "";
				currStackFrame = null;
				return;
			}
		}
		} catch (NullPointerException npe) {
			return;
		}
		
		if (events[0].getDetail() == DebugEvent.STEP_END || events[0].getDetail() == DebugEvent.BREAKPOINT) {

			if (events[0].getSource() instanceof CDIThread && updateTree  && events[0].getKind() == DebugEvent.SUSPEND) {
				final CDIThread thread = (CDIThread)events[0].getSource();
				try {
					if (thread.getStackFrames().length > 0) {	
						long startTime = new Date().getTime();

						boolean newFrame = false;
						// Frames are compared by identity, so a new frame object for the same
						// program still counts as a new frame and re-raises its page.
						if (currStackFrame != (CDIStackFrame) thread.getTopStackFrame()) {
							currStackFrame = (CDIStackFrame) thread.getTopStackFrame();
							currDebugTarget = currStackFrame.getCDIDebugTarget();
							newFrame = true;
						}
						// The page is switched only when the view is visible and the frame or
						// target is new; otherwise the same page is just refreshed.
						if (thread.getTopStackFrame() !=null && viewVisible && (newProgStack || newFrame)) {
							newProgStack = false;
							currStackFrame = (CDIStackFrame) thread.getTopStackFrame();
							currDebugTarget = currStackFrame.getCDIDebugTarget();
							startTime = new Date().getTime();

							// The field currContextVars is not re-pointed here; refreshData
							// reloads it through extractContextVars, which reads it from the
							// raised tree.
							Display.getDefault().syncExec(new Runnable() {
							    public void run() {
									Composite	page = progTreeMap.get(currStackFrame.getUniqueProgID());
									if (page !=null && !page.isDisposed()) {
										Control[] children = ((SashForm)page.getChildren()[0]).getChildren();
										for (int i = 0; i < children.length; i++) {
											if (children[i] instanceof Tree) varTree = (Tree) children[i];
											if (children[i] instanceof Text) varValueExp = (Text) children[i];
										}
										baseLayout.topControl = page;
										basePanel.layout();
										refreshData(false);
									}
									else 
										createProgTreeView(currStackFrame.getUniqueProgID(), currStackFrame.getSMAPSourcePath());
								}
							 });
						}
						else
						if (viewVisible && currStackFrame != null && currStackFrame.isSuspended()) {
							refreshData(false);
						}
					}
				} catch (DebugException e) {
					CDIDebugUIPlugin.log(e);
				}
			}
		}
	}
	
	/**
	 * Parses the current statement from the active editor and adds a row for each data name that
	 * resolves in the debuggee and is not yet listed. It returns false when the position has not
	 * changed, the editor shows another file, the offsets are invalid or any exception occurs, and
	 * true after a full parse.
	 */
	@SuppressWarnings("unchecked")
	boolean extractContextVars()  throws Exception {
		currContextVars = (Map<String, exprInfo>) varTree.getData(contextKey);
		varTree.getColumn(1).setText(DebugUIMessages.getString("CobolContextView.value"));
		repeatVars.clear();
		
		// Entries used from the reverse mapping: 0 file ID, 1 source line, 3 output line, 6 start
		// offset and 8 end offset of the statement.
		int[] fileInfo = CDIDebugModel.getReverseMappedLine(currStackFrame);
		if (fileInfo == null) return false;
		if (varTree.isDisposed()) return false;
		// Because the file ID is stored before it is read back, the unchanged-position test
		// depends only on the line and output line entries.
		varTree.setData(fileIDKey, fileInfo[0]);
		int fileId = (Integer) varTree.getData(fileIDKey);
		int fileLine = (Integer) varTree.getData(fileLineKey);
		int outLine = (Integer) varTree.getData(outLineKey);
		
		if (fileId == fileInfo[0] && fileLine == fileInfo[1] && outLine == fileInfo[3]) return false;
		
		int startOffset = fileInfo[6];
		int endOffset =  fileInfo[8];

		// The statement text comes from the active editor, so the parse stops when that editor is
		// not showing the frame's source file.
		IEditorPart currEditor = getSite().getPage().getActiveEditor();
		if (currEditor == null) return false;
		if (currStackFrame == null) return false;
		IResource currFile = CDIDebugModel.getSourceResource(currStackFrame);
		if (currFile == null) return false;
		if (!currFile.getName().equalsIgnoreCase(currEditor.getEditorInput().getName())) return false;
		
		varTree.setData(fileIDKey, fileInfo[0]);
		varTree.setData(fileLineKey, fileInfo[1]);
		varTree.setData(outLineKey, fileInfo[3]);
		
		IDocument document = ((ITextEditor)currEditor).getDocumentProvider().getDocument(currEditor.getEditorInput());
		IDocumentPartitioner partitioner = document.getDocumentPartitioner();
		IDocumentPartitioner partitioner2 = null;
		CobolTextTools tools = CobolPlugin.getDefault().getCobolTextTools();
		// A document without a partitioner gets the COBOL partitioner installed, because the
		// content-type checks below need one.
		if (partitioner == null) {
			partitioner2 = tools.createDocumentPartitioner();
			partitioner2.connect(document);
			document.setDocumentPartitioner(partitioner2);
			partitioner = partitioner2;
		}
		
		// An end offset of -1 means the statement runs to the end of the document; an end before
		// the start gives no parse.
		if (endOffset == -1)
			endOffset = document.getLength();
		if (endOffset < startOffset)
			return false;
		try {
		String statement = document.get(startOffset, (endOffset-startOffset));
		String[] vars = statement.trim().split("\\s|\\n|\\r|\\t");
		String var, region;
		ArrayList<String> vars2 = new ArrayList<>();
		int idx = 0, startIdx = 0;
		boolean skip = false;
		for (int i = 0; i < vars.length; i++) {
			var = vars[i];
			// Each word is found again in the statement text, searching from one character past
			// the previous hit, to get its absolute offset for the partition lookup.
			idx = statement.indexOf(var,startIdx);
			startIdx = idx+1;
			int pos = idx+startOffset;
			// After a word that starts with '|', words are skipped until one contains a newline.
			if (skip) {
				if (var.indexOf("\n") != -1) skip = false;
				continue;
			}
			if (var.equals(" ") || var.equals("") || var.equals("\r") || var.equals("\n") || var.equals("\t")) continue;
			// Words inside ignore areas, comments or string literals are not variable references.
			region = partitioner.getContentType(pos);
			if (region.equals("__cobol_ignore_area") || region.equals("__cobol_single_line_comment") || 
					region.equals("__cobol_multi_line_comment") || region.equals("__cobol_string") ||
					region.equals("__cobol_string")) continue;
			if (var.equals(".")) break;
			if (var.startsWith("|")) {skip = true; continue;}
			boolean period = false;
			// Trailing dots, CR, LF and tabs are peeled off in any mix; a removed dot sets period,
			// which ends the statement after this word.
			while (true) {
				//remove contiguous dots
				if (var.endsWith(".")) {
					period = true;
					var = var.substring(0, var.lastIndexOf('.'));
				}
				else
					//remove contiguous CR
				if (var.endsWith("\r"))
					var = var.substring(0, var.lastIndexOf('\r'));
				else
					//remove contiguous '\n'
				if (var.endsWith("\n"))
					var = var.substring(0, var.lastIndexOf('\n'));
				else
					//remove contiguous tabs
				if (var.endsWith("\t"))
					var = var.substring(0, var.lastIndexOf('\t'));
				else 
					break;
			}
			if (var.equals(".") || var.equals(" ") || var.equals("")) continue;
			String t1 = var.toUpperCase();
			// Reserved words are dropped except OF and IN, which are needed to join qualified
			// names.
			if (!t1.equalsIgnoreCase("OF") && !t1.equalsIgnoreCase("IN") && CobolPlugin.isReservedWord(t1)) continue;
			vars2.add(parseCopyReplace(var.toLowerCase()));
			if (period) break;
		}
        //slide thru list and place all OF and IN entries into a single string item
		String alphaNum = "abcdefghijklmnopqrstuvwxyz1234567890";
		String operators = "\\+\\*/=<>()^";
		String picText = "", myToken = "", myToken2 = "";
		// Joins the words into one string with a '^' before each new name. Example: "a", "of",
		// "b", "c(i)" gives "^a_OF_b^c(i)". A new name starts when an alphanumeric or ')' end
		// meets an alphanumeric start, or when the next word begins with '-'.
		for (int i = 0; i < vars2.size(); i++) {
			String t1 = vars2.get(i);
			if (myToken.isEmpty())
				myToken = t1;
			else {
				char c1, c2;
				c1 = myToken.charAt(myToken.length()-1);
				c2= t1.charAt(0);
			
				if (t1.equalsIgnoreCase("of") || t1.equalsIgnoreCase("in"))
					myToken += "_OF_";
				else
				if (((alphaNum.indexOf(c1) != -1) && alphaNum.indexOf(c2) != -1) || (c1==')' && alphaNum.indexOf(c2) != -1) || (t1.startsWith("-"))) {
					// A word beginning with '-' pushes the current name with a '+' separator and
					// starts the next name without the minus; a bare "-" pushes without replacing
					// the current name.
					if (t1.startsWith("-"))
						myToken2 += "+"+myToken;
					else
						myToken2 += "^"+myToken;
					if (t1.equals("-") == false)
						if (t1.startsWith("-"))
							myToken = t1.substring(1);
						else
							myToken = t1;
				}
				else {
					myToken += t1;
				}
			}
		}
		myToken2 += "^"+myToken;

		// split the expression into variable references
		boolean tokenStart = false;
		int openParenCount = 0;
		String token = "";
		ArrayList<String> exprTokens = new ArrayList<>();
		// Splits the joined string into references at operators and at commas outside parentheses.
		// Example: "^a_OF_b^c(i)" gives "a_OF_b" and "c(i)"; '_', uppercase letters, '-', ':' and
		// commas inside parentheses stay within the current name.
		for (int i = 0; i < myToken2.length(); i++) {
			char c = myToken2.charAt(i);
			boolean isOperator = false, isAlphaNum = false;

			// check whether char is an operator
			if (operators.indexOf(c) != -1)  
				isOperator = true;

			// check whether char is alphanumeric
			if (alphaNum.indexOf(c) != -1)  
				isAlphaNum = true;
			
			if (isAlphaNum) {
				if (tokenStart)
					token += c;
				else {
					if (!token.isEmpty()) {
						exprTokens.add(token);
						token = "";
					}
					tokenStart = true;
					token += c;
				}
			}
			else {
				if (!isOperator && !(c==',' && openParenCount==0)) {
					if (tokenStart)
						token += c;
					continue;
				}
				else {
					switch (c) {
					case '(':
					case ')':
						// Parentheses are kept only inside a started name, and a ')' with no
						// matching '(' is dropped.
						if (tokenStart) {
							if (c=='(') 
								openParenCount++;
							if (c==')') 
								openParenCount--;
							if (openParenCount < 0) {
								openParenCount = 0;
								break;
							}
							token += c;
						}
						break;
					default:
						if (tokenStart) {
							if (!token.isEmpty()) {
								exprTokens.add(token);
								token = "";
							}
							tokenStart = false;
						}
					}
				}
			}
		}
		if (!token.isEmpty()) exprTokens.add(token);
		
		vars2.clear();
		// skip all numeric constants - this is needed for literals that start with digits
		myToken = "";
		// Whole numbers are removed and duplicates collapsed; literals beginning with a digit,
		// such as "1000", would otherwise be looked up as names.
		for (int i = 0; i < exprTokens.size(); i++) {
			myToken = exprTokens.get(i);
			try {
				@SuppressWarnings("unused")
				int t1 = Integer.parseInt(myToken);
			} catch (NumberFormatException nfe1) {
				if (!vars2.contains(myToken)) vars2.add(myToken);
			}
		}

		IJavaValue tempVal;
		for (int j = 0; j < vars2.size(); j++) {
			String myToken1 = vars2.get(j);
			exprInfo eInfo = new exprInfo();
			
			myToken = myToken1;
			// Lookup uses the name before any '(', resolved from the frame's top variable by the
			// same routine that serves hover values.
			if (myToken1.indexOf('(') != -1) 
				myToken = myToken1.substring(0,myToken1.indexOf('('));

			CDIVariable topVar = (CDIVariable) currStackFrame.getTopVariable();
			IJavaObject currVal = null;

			IJavaValue rVal;
			try {
				//Get top Java variable object
				currVal = (IJavaObject) topVar.getValue();
		    	rVal = CDIDebugPlugin.getCobolHoverVariable(myToken, "", viewTitle, currStackFrame, currVal);
	
			} catch (DebugException e) {
				ECErrorDialog.openError("ShowInVariableViewHandler", "DebugException", e);
				return false;
			}
			
			// Variable not found
	        if (rVal instanceof JDINullValue || rVal == null) {
	        	continue;
	        }
	        
	        String qualName = myToken1;
	        eInfo.qualText = myToken1;
	        eInfo.varValue = (IJavaObject) rVal;
	        
	        // Rewrites subscripts and reference modifiers that are data names into their current
	        // numbers, adding each such name to vars2 so it gets its own row, and restarts the
	        // scan after each rewrite. Example: "c(i)" with i equal to 3 becomes "c(3)", and its
	        // qualText gets IdxValues ["3"].
	        if (qualName.indexOf('(') != -1) {
				//parse index values & add to context list
				boolean inToken = false, isNumber = false;
				int openParen = 0;
				int start = 0, subStart = 0;
				for (int i = 0; i < qualName.length(); i++) {
					char c = qualName.charAt(i);
					boolean matchPattern = false;
					if (c == '_' && qualName.indexOf("_OF_", i) != -1) matchPattern = true;
					// Any character that is not a letter, digit or '-' ends a word, except the '_'
					// that starts "_OF_"; a non-numeric word sets start, the position a later
					// rewrite will replace.
					if (!matchPattern && (c < 'a' || c > 'z') && !(c >= '0' && c <= '9') && !(c =='-') && !(c >= 'A' && c <= 'Z')) {
						if (!isNumber && inToken) {
							start = subStart;
							inToken = false;
							isNumber = false;
							openParen = 0;
						}
						else {
							inToken = false;
							isNumber = false;
						}
						if (c =='(') openParen++;
						// A top-level comma or colon after a data name rewrites that name to its
						// value, so in "x(i,j)" the subscript i is replaced first and the scan
						// starts over.
						if (c ==',' && openParen == 0) {
        		            String leftVar = qualName.substring(start,i);
        		            String lStr = qualName.substring(0,start);
        		            String rStr = qualName.substring(i);
        		            if (!vars2.contains(leftVar))
        		            	vars2.add(leftVar);
        		            qualName = lStr+getUnsignedValueOf(leftVar)+rStr;
        		            isNumber = false;
        		            inToken = false;
        		            subStart = 0;
        		            start = 0;
        		            openParen = 0;
        		            i = -1;
        				}
						if (c ==':' && openParen == 0) {
            		        String leftVar = qualName.substring(start,i);
        		            String lStr = qualName.substring(0,start);
        		            String rStr = qualName.substring(i);
        		            if (!vars2.contains(leftVar))
        		            	vars2.add(leftVar);
        		            qualName = lStr+getUnsignedValueOf(leftVar)+rStr;
        		            isNumber = false;
        		            inToken = false;
        		            subStart = 0;
        		            start = 0;
        		            openParen = 0;
        		            i = -1;
						}
						if (c ==')' && --openParen <= 0) {
							int end;
							if (openParen < 0)
								end = i;
							else
								if (i+1 < qualName.length()) {
									// A ')' directly followed by '(' continues the scan, so
									// "x(2)(1:3)" is kept whole as one subscripted,
									// reference-modified name.
									if (qualName.charAt(i+1) == '(')
										continue;  // test against optional next open paren
									end = i+1;
								}
								else
									end = i;
							// start is 0 only when no data name is left inside the parentheses, so
							// the text is final and is split into subscripts and reference bounds.
							if (start==0) {
								eInfo.qualText = qualName;
								String u1 = qualName;
								String[] tokens = u1.split("\\(");
								String[] u2 = null;
								// With two groups, the second holds the reference modifier, for
								// example "x(2)(1:3)" gives IdxValues ["2"] and RefValues ["1",
								// "3"]; with one group, a colon marks it as a reference modifier
								// and otherwise it is a subscript list.
								if (tokens.length > 2) {
									String s1 = tokens[2];
									s1 = s1.substring(0, s1.length()-1);
									u2 = s1.split(":");
								}
								if (tokens.length > 1) {
									if (tokens[1].indexOf(':') != -1) {
										String s1 = tokens[1];
										s1 = s1.substring(0, s1.length()-1);
										u2 = s1.split(":");
									}
									else {
										eInfo.isIndex = true;
										tokens[1] = tokens[1].substring(0, tokens[1].length()-1);
										if (tokens[1].indexOf(',') == -1)
											eInfo.IdxValues.add(tokens[1].trim());
										else {
											String[] idxPairs = tokens[1].split(",");
											for (int k = 0; k < idxPairs.length; k++)
												eInfo.IdxValues.add(idxPairs[k].trim());
										}
									}
								}
									
								u1 = tokens[0];
								if (u2 != null) {
									eInfo.isRef = true;
									eInfo.RefValues.add(u2[0]);
									if (u2.length == 2) eInfo.RefValues.add(u2[1]);
								}
								break;
							}
							else {
    	            				// Replaces the inner name between start and end with its
    	            				// value, via getUnsignedValueOf, and resets the scan state so
    	            				// the loop begins again at index 0.
    	            				String leftVar = qualName.substring(start,end);
	        	            		String lStr = qualName.substring(0,start);
	    	            			String rStr = qualName.substring(end);
    			       		    	if (!vars2.contains(leftVar))
    			       		    		vars2.add(leftVar);
	        	            		qualName = lStr+getUnsignedValueOf(leftVar)+rStr;
            					    isNumber = false;
            					    inToken = false;
	            				    subStart = 0;
	            					start = 0;
            					    openParen = 0;
	            				    i = -1;
							}
						}
					}
					else 
						if (inToken) {
							if (!(c >= '0' && c <= '9')) isNumber = false;
							// Adding 3 here plus the loop increment steps over the four characters
							// of "_OF_".
							if (matchPattern) i = i+3;
						}
						else {
							subStart = i;
							inToken = true;
							if ((c >= '0' && c <= '9')) isNumber = true;
							else isNumber = false;
						}
				}
			}
	        
			int isElementary = 0;
			IJavaObject javaObject = eInfo.varValue;
			// A String result is a literal: it keeps its text as a fixed value and cannot be
			// edited.
			if (javaObject.getReferenceTypeName().equalsIgnoreCase("java.lang.String")) {
				eInfo.currValue = javaObject.getValueString();
				eInfo.isConstant = true;
				eInfo.isEdit = false;
			}
			else {
				// File variables are not listed.
				if (javaObject.getReferenceTypeName().endsWith("File"))
					continue;
	
				if (javaObject.getReferenceTypeName().equals("com.welbenex.ecs.exec.DataPointer"))
					eInfo.isEdit = false;
				
				if (javaObject.getReferenceTypeName().equals("com.welbenex.ecs.exec.Level88"))
					eInfo.is88 = true;
				
				// Index items are treated as numeric and single-valued without asking the
				// debuggee; level-88 items skip both the numeric and array queries.
				if (javaObject.getReferenceTypeName().equals("com.welbenex.ecs.exec.Index"))
					isElementary = 1;
	
				tempVal = null;
				if (isElementary != 1) {
					if (!eInfo.is88) tempVal = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, javaObject, "isTypeNumeric", "()Z", null);
				}
	
				if (!eInfo.is88 && (isElementary == 1 || Boolean.parseBoolean(tempVal.getValueString()))) {	
					eInfo.type = 1;
				}
				else eInfo.type = 0;
				
				if (!eInfo.is88 && isElementary != 1)
					tempVal = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, javaObject, "isArray", "()Z", null);
		    	if (!eInfo.is88 && isElementary != 1 && Boolean.parseBoolean(tempVal.toString())) {
		    		eInfo.isOccurs = true;
		    	} else {
		    		eInfo.isOccurs = false;
		    		}
			}
			// Check if spec is already in the current context.
			if (currContextVars.containsKey(eInfo.qualText)) {
				repeatVars.add(eInfo.qualText);
				continue;
			}
			currContextVars.put(eInfo.qualText, eInfo);

			picText = "";
	    	// PIC and usage text comes from the SMAP data; a filler entry makes the row
	    	// non-editable.
	    	if (!eInfo.is88 && isElementary != 1 && !eInfo.isConstant) {
				try {
					String picStr[] = null;
					if (isTranslateOn()) picStr = getAddtlVarInfo(eInfo.qualText);
					else {
						currVal = javaObject;
						picStr = getAddtlVarInfo(currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, currVal, "getQualifiedName", "()Ljava/lang/String;", null).getValueString());
					}
		    		if (picStr != null) {
		    			picText = picStr[0];
		    			if (picStr[1].equalsIgnoreCase("true"))
		    				eInfo.isEdit = false;
		    		}
		    	} catch (DebugException e1) {
		    		CDIDebugUIPlugin.log(e1);
				}
				
			}
			TreeItem treeItem = new TreeItem(varTree, SWT.NONE);
			treeItem.setText(0, eInfo.qualText);
			treeItem.setText(2, picText);
	        // New rows start at indicator 0, and their value column stays empty until updateData
	        // fills it.
	        treeItem.setData(varIndicator, Integer.valueOf(0));
	
	        if (eInfo.is88 && eInfo.varValue != null) {
	        	// The literal a level-88 item stands for is fetched once and kept on the row for
	        	// the detail text.
	        	IJavaValue assignedLiteral = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, javaObject, "toText", "()Ljava/lang/String;", null);
	    		treeItem.setData(level88Key, assignedLiteral);
			}
		}
		return true;
	}
	catch (Exception e) {
	}
	return false;
	}
	
	/**
	 * Reads the translate flag from the SMAP data and caches it on the tree under "ISTRANSLATE". A
	 * missing SMAP gives an error dialog and false, which is not cached, so the next call tries
	 * again.
	 */
	private boolean isTranslateOn() {
		Object obj = varTree.getData("ISTRANSLATE");
		if (obj == null) {
			CobolSmapProgInfo smapProgInfo = CobolCore.getSmapProgInfo(currStackFrame.getSMAPSourcePath());
			if (smapProgInfo == null) {
				MessageDialog.openError(null, viewTitle, "Unable to load program SMAP variable info");
				return false;
			}
			if (smapProgInfo.getVariableStack() == null) {
				// While the variable stack is still loading, UI events are dispatched on the UI
				// thread so the workbench stays responsive; other threads sleep 100 ms between
				// checks.
				while (smapProgInfo.isLoading()) {
					if (Display.getCurrent() != null) { // Only when running on a UI thread
						if (!Display.getDefault().readAndDispatch()) Display.getDefault().sleep();
						continue;
					}
					
					try {Thread.sleep(100);} catch (InterruptedException e) {break;}
				}
			}
			varTree.setData("ISTRANSLATE", smapProgInfo.isTranslateOn());
			return smapProgInfo.isTranslateOn();
		}
		return ((Boolean)obj).booleanValue();
	}
	
	/**
	 * Returns the PIC string and the filler flag, as text, for a name written as "a_of_b". With
	 * translation on, the COBOL-to-Java map is used; otherwise the sections are searched by
	 * qualifiers from the outermost inward. It returns null when no frame, SMAP or match exists.
	 */
	private String[] getAddtlVarInfo(String varName) {
        if (currStackFrame == null) return null;
		varName = varName.toLowerCase();
		String[] myToken3 = varName.split("_of_");
		CobolSmapProgInfo smapProgInfo = CobolCore.getSmapProgInfo(currStackFrame.getSMAPSourcePath());
		if (smapProgInfo == null) return null;
		CobolVariableElement head = smapProgInfo.getVariableStack();
		if (head == null) return null;
		
		if (smapProgInfo.isTranslateOn()) {
			Object fNode = smapProgInfo.getCobol2JavaVar(varName.toLowerCase());
			if (fNode instanceof CobolVariableElement)
				return new String[] {String.valueOf(((CobolVariableElement)fNode).getPicString()), String.valueOf(((CobolVariableElement)fNode).isFiller())};
			return null;
		}
		
		CobolVariableElement[] children = head.getChildren();
		
		// Sections are the children of the stack head, and matching starts with the children of
		// each top-level item in a section.
		for (CobolVariableElement child : children) {  // For each section
			CobolVariableElement[] varList = child.getChildren();  // var list for given section
			if (varList == null) continue;
			for (CobolVariableElement var : varList) {  // var list search
				String[] searchVarInfo = searchVarInGroup(var, myToken3.length-1, myToken3);
				if (searchVarInfo != null) return searchVarInfo;
			} // var list
		} // sections
		return null;
	}

	/**
	 * Looks for tStr3[tIdx] among the non-filler children, then goes into the match with tIdx one
	 * lower until index 0. Example: ["a", "b"] finds "b" first, then "a" inside it. Because
	 * fillers are skipped, the returned flag is "false".
	 */
	private String[] searchVarInGroup(CobolVariableElement varElement, int tIdx, String[] tStr3 ) {
		CobolVariableElement[] children = varElement.getChildren();
		if (children == null) return null;
		for (CobolVariableElement child : children) {
			if (child.isFiller())
				continue;
			// Only the first space-separated word of an element's name is compared,
			// case-insensitively.
			if (String.valueOf(child.getName()).split(" ")[0].equalsIgnoreCase(tStr3[tIdx])) {
				if (tIdx == 0) {
					String fillerStr = String.valueOf(child.isFiller());
					return new String[] {String.valueOf(child.getPicString()), String.valueOf(child.isFiller())};
				}
				else
					return searchVarInGroup(child, --tIdx, tStr3);
			}
		}
		return null;
	}


	// Extract the unsigned value of the variable in the input string.
	// This is used to support variable offsets in references.
		int getUnsignedValueOf(String str) {
		// Gives the numeric value of a subscript or bound written as "i", "x(2)" or "x(1:3)". The
		// name is resolved in the debuggee, an element or substring is taken as needed, and the
		// result is parsed as an int. A name that is not found, and any failure, give 1.
		try {
			String u2 = "";
			String[] u5 = null;
			// For "x(2)(1:3)" the parts are "x", "2)" and "1:3)": the colon group goes to u5, and
			// the subscript becomes "(2)", so getIndexedValue later receives "2".
			String[] tokens = str.split("\\(");
			if (tokens.length > 2) {
				u5 = tokens[2].substring(0, tokens[2].length()-1).split(":");
			}
			if (tokens.length > 1) {
				if (tokens[1].indexOf(':') != -1) {
					u5 = tokens[1].substring(0, tokens[1].length()-1).split(":");
				}
				else {
					u2 = "("+tokens[1];
				}
			}
			str = tokens[0];
			CDIVariable var = (CDIVariable) currStackFrame.getTopVariable(); 
			IJavaObject currVal = (IJavaObject) var.getValue();
	    	
			IJavaValue rVal, tempVal;
		    	rVal = CDIDebugPlugin.getCobolHoverVariable(str, "", viewTitle, currStackFrame,
		    		currVal);
		    	
			// Variable not found
	        if (rVal instanceof JDINullValue || rVal == null) return 1;
	        // Index items give their text, literals give their own value, subscripted data gives
	        // the element's value, and other data uses toNumericString.
	        if (rVal.getReferenceTypeName().equalsIgnoreCase("com.welbenex.ecs.exec.Index")) {
	        	IJavaObject obj1 = (IJavaObject) rVal;
	        	tempVal = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, obj1, "toText", "()Ljava/lang/String;", null);
	        	u2 = tempVal.getValueString();
	        }
	        else if (rVal.getReferenceTypeName().equalsIgnoreCase("java.lang.String")) {
	        	u2 = rVal.getValueString();
	        }
	        else {
	        	IJavaObject obj1 = (IJavaObject) rVal;
	        	tempVal = null;
	        	if (!u2.isEmpty()) {
	        		IJavaValue idx1 = currDebugTarget.newValue(u2.substring(1,u2.length()-1));
		        	tempVal = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, obj1, "getIndexedValue", "(Ljava/lang/String;)Ljava/lang/String;", new IJavaValue[] {idx1});
	        	}
	        	else
	        		tempVal = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, obj1, "toNumericString", "()Ljava/lang/String;", null);
	        	
	        	u2 = tempVal.getValueString();
	        }

	        // Reference modification is applied to the text: "00123" with (2:3) gives substring(1,
	        // 4), which is "012", and so 12.
	        if (u5 != null && u5.length>0){
        	        	
	        	int valueStart = 0, valueLen = 0;
	        	valueStart = Integer.parseInt(u5[0]);
	        	if (u5.length == 2) {
	        		valueLen = Integer.parseInt(u5[1]);
	        		u2 =  u2.substring(valueStart-1, valueStart+valueLen-1);
	        	}
	        	else
	            	u2 =  u2.substring(valueStart-1);
	        }
	        return Integer.parseInt(u2);
		} catch (DebugException e) {
			ECErrorDialog.openError(viewTitle, "DebugException", e);
		}
		catch (Exception e) {
			CDIDebugUIPlugin.logErrorMessage(DebugUIMessages.getString("CobolContextView.unsignedExtractErr")+str);
			CDIDebugUIPlugin.log(e);
		}
		return 1;
	}	
	
	/**
	 * Applies the frame's COPY REPLACING pairs to a lowercased word. The pairs follow the first
	 * '|' and sit between '~' marks, as in "~old~~new~". When no replacement string exists, the
	 * text is returned unchanged.
	 */
	String parseCopyReplace(String text) {
		String fStr4 = currStackFrame.getCopyReplString();
		if (fStr4 == null)
			return text;
		fStr4 = fStr4.substring(fStr4.indexOf('|')+1).toLowerCase();
		String str1 = text;

		int idx1 = 0, idx2 = 0;
		boolean isWord = true, isNonAlphaNum = false, specialCharStart = false, specialCharEnd = false;
		// Text holding a parenthesis, '|', '*', ':', '&', '#' or a quote is not a plain word; it
		// is still treated as one when such a character only ends it, as in "c(i)".
		if (text.indexOf('(') != -1 || text.indexOf(')') != -1) isNonAlphaNum = true;
		if (text.indexOf('|') != -1) isNonAlphaNum = true;
		if (text.indexOf('*') != -1) isNonAlphaNum = true;
		if (text.indexOf(':') != -1) isNonAlphaNum = true;
		if (text.indexOf('&') != -1) isNonAlphaNum = true;
		if (text.indexOf('#') != -1) isNonAlphaNum = true;
		if (text.indexOf('\'') != -1) isNonAlphaNum = true;
		if (text.indexOf('"') != -1) isNonAlphaNum = true;
		if (isNonAlphaNum) {
			isWord = false;
			specialCharStart = text.substring(0,1).matches("[()|*:&#'\"]");
			specialCharEnd = text.substring(text.length()-1).matches("[()|*:&#'\"]");
			if (!specialCharStart && specialCharEnd) isWord = true;
		}

		while (true) {
			// Get next old and new string pair
			idx2 = fStr4.indexOf('~', idx1);			
			if (idx2 == -1)
				break;
			
			idx1 = fStr4.indexOf('~', idx2+1);
			String oldStr = fStr4.substring(idx2+1,idx1);
			idx2 = fStr4.indexOf('~', idx1+1);
			idx1 = fStr4.indexOf('~', idx2+1);
			String newStr = fStr4.substring(idx2+1,idx1);
			idx1 = idx1 + 1;
			
			// Non-words get every pair applied to all occurrences; a word gets only the first pair
			// that occurs in it, through replaceFirst, which reads the old text as a regular
			// expression.
			if (!isWord)
				str1 = str1.replace(oldStr, newStr);
			else
				if (str1.indexOf(oldStr) != -1) {
					str1 = str1.replaceFirst(oldStr, newStr);
					break;
				}
		}
		
	    return str1;
	}

	/**
	 * Runs a full refresh on the UI thread: parse the current statement, clear cached values, age
	 * or remove rows after a new parse, then refetch values. It does nothing while the target's
	 * smokeAndMirrors flag is set.
	 */
	void refreshData(final boolean isEdit) {
		if (currDebugTarget != null && currDebugTarget.smokeAndMirrors) return;
		
		Display.getDefault().syncExec(new Runnable() {
		    public void run() {
		    	boolean parsed = true;
		    	try {
		    		// Values are refreshed even when no new statement was parsed, so that changed
		    		// values are still shown; rows are then not aged.
		    		parsed = extractContextVars();
		    	} catch (Exception e1) {
		    		CDIDebugUIPlugin.log(e1);
		    	}
				// Clearing every non-constant cache makes getVarValue fetch values again from the
				// debuggee on this refresh.
				for (exprInfo expr : currContextVars.values())
					if (!expr.isConstant)
						expr.currValue = "";
				// Rows go back to black first. Only after a real parse are repeated rows marked 1
				// and rows already at -1 removed with their map entries.
				if (!isEdit) {
					for (TreeItem item : varTree.getItems()) {
						item.setForeground(1, item.getDisplay().getSystemColor(SWT.COLOR_BLACK));
						if (!parsed)
							continue;
						if (repeatVars.contains(item.getText(0)))
							item.setData(varIndicator, Integer.valueOf(1));
						else
							if (((Integer)item.getData(varIndicator)).intValue() == -1) {
					    		varValueExp.setText("");
					    		currContextVars.remove(item.getText(0));
					    		item.dispose();
							}
					}
				}
				// When no new statement was parsed, updateData is told to treat the refresh as an
				// edit, so changed values are still shown in red but no row ages.
				updateData(isEdit || !parsed);
		    }
		 });
	}

	@Override
	public void dispose() {
		getSite().getPage().removePartListener(cobolVarViewPartListener);
		
		CobolPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(_fontListener);
		if (_viewFont != null)
			_viewFont.dispose();
		
		DebugPlugin.getDefault().removeDebugEventListener(this);
		currDebugProg = "";
	}

	/**
	 * Renders a debuggee object for display. Index items use toText, pointer usage items show up
	 * to 100 bytes as characters followed by "...", some types use toString, and everything else
	 * goes through getObjectValue. Any exception gives "<?>".
	 */
	@SuppressWarnings("unused")
	public String getVariableValue(Object obj){
		
		try {
			if (obj instanceof IJavaObject) {
				String tempVal  = null;
				IJavaObject javaObject = (IJavaObject) obj;
				IJavaValue temp1;
				
				if (javaObject.getReferenceTypeName().equalsIgnoreCase("com.welbenex.ecs.exec.Index")) {
					temp1 = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, javaObject, "toText", "()Ljava/lang/String;", null);
					return temp1.getValueString();
				}

				int type = 0;
				IJavaValue eVal;
				
				// When an isUsagePointer or getType call fails, a Java null is shown as the raw
				// value, and other objects fall back to toString, or "????" when that returns
				// nothing.
				try {
					tempVal = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, javaObject, "isUsagePointer", "()Z", null).getValueString();
					if (Boolean.parseBoolean(tempVal)) {
						StringBuilder s = new StringBuilder();
						IJavaValue bytes = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, javaObject, "getBytes", "()[B", null);
						if (bytes instanceof JDINullValue) return null;
						IJavaValue[] chars = ((JDIArrayValue)bytes).getValues();
						for (int i = 0; i < chars.length; i++) {
							if (i == 100) { s.append("..."); break; }
							s.append((char) Integer.parseInt(chars[i].toString()));
						}
						return s.toString();
					}
					eVal = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, javaObject, "getType", "()I", null);
				} catch (DebugException f) {
					// Handle java null value
					if (((ICobolVariable) obj).getJavaVariable().getValue() instanceof JDINullValue) 
						return ((IJavaValue) javaObject).getValueString();
					else {
						temp1 = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, javaObject, "toString", "()Ljava/lang/String;", null);
						if (temp1 == null) return "????";
						return temp1.getValueString();
					}
				}
				if (eVal != null) {
					type = Integer.parseInt(eVal.getValueString());
					// When bits 0x70 of the type code equal 0x40, the object's toString is shown
					// instead of getObjectValue.
					if ((type & 0x70) == 0x40) {
						temp1 = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, javaObject, "toString", "()Ljava/lang/String;", null);
						if (temp1 == null) return "????";
						return temp1.getValueString();
					}
				}
				return getObjectValue(type, javaObject, true);
			}						
			else if (obj!=null)	return obj.toString();
			else return null;
			
		}	
		catch (Exception ex) { return "<?>"; }
	}

	/**
	 * Picks toString for numeric-edited items and toValueString for the rest, asking
	 * isTypeNumericEdited only when bit 0x10 of the type is clear. It cuts text over 1024
	 * characters to that length plus "...", and returns null on any failure.
	 */
	protected String getObjectValue(int type, IJavaObject javaObject, boolean forEdit) {
		try {
			IJavaValue temp1;
			String tempToText = null;
			boolean displayFormEdited = false;
			switch(type & 0x10){
			case 0: //display form edited
				temp1 = null;
				temp1 = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, javaObject, "isTypeNumericEdited", "()Z", null);
				if (Boolean.parseBoolean(temp1.getValueString()))
					displayFormEdited = true;
				break;
			}
			
			if (displayFormEdited)
				temp1 = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, javaObject, "toString", "()Ljava/lang/String;", null);
			else
				temp1 = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, javaObject, "toValueString", "()Ljava/lang/String;", null);
			tempToText = temp1.getValueString();
			if (tempToText.length() > 1024)
				tempToText = tempToText.substring(0, 1024)+"...";
			// NUL characters are replaced by U+2B1C so they show as visible boxes in the tree and
			// text widgets.
			return tempToText.replace('\0', '\u2B1C');
		} catch (Exception ex){}
		return null;
	}	

	/**
	 * One row's resolved reference: the debuggee object, its subscripts and reference bounds
	 * (numbers or data names), its kind flags, and a cached display value that getVarValue fills.
	 */
	class exprInfo {
		boolean	isConstant, isIndex, isRef;
		String	Text, qualText;
		ArrayList<String> IdxValues = new ArrayList<>();
		ArrayList<String> RefValues = new ArrayList<>();
		String	currValue = "";
		IJavaObject		varValue;
		int		type;
		boolean isOccurs, isEdit, is88;
		/**
		 * Returns the cached display value, fetching it first when asked for a new value or when
		 * the cache is empty. newValue true gives the whole item without reference modification,
		 * as the cell editor needs. The entry is marked editable, and marked not editable again if
		 * fetching throws, in which case an error text is returned.
		 */
		public String getVarValue(boolean newValue) {
			if (isConstant) return currValue;
			isEdit = true;
			try {
				// The cache is compared by identity with the empty literal; this matches the ""
				// assigned in refreshData and the edit listener, because Java interns string
				// literals.
				if (newValue || currValue == "") {
					String t1 = "";
					if (isIndex) {
						String subscripts = "";
						String p1 = "";
						for (String idxVal : IdxValues) {
							p1 = idxVal;
							try {
								@SuppressWarnings("unused")
								int p3 = Integer.parseInt(p1);
							} catch (NumberFormatException nfe2) {
								// Named subscripts take their row's value with signs removed, so
								// this depends on that name's entry being in currContextVars.
								p1 = currContextVars.get(p1).getVarValue(false);
							   	p1 = p1.replace("-", "");
							   	p1 = p1.replace("+", "");
							}
							if (subscripts.isEmpty()) subscripts = p1;
							else
								subscripts += "," + p1;
						}
						
						if (is88) {
							IJavaObject currVal = varValue;
							IJavaValue arg1 = currDebugTarget.newValue(subscripts);
							IJavaValue rVal = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, currVal, "getNameValue", "(Ljava/lang/String;)Ljava/lang/String;", new IJavaValue[] {arg1});
							t1 = rVal.getValueString();
							// getNameValue returns text containing ':'; the part after the first
							// ':' is shown.
							t1 = t1.split(":")[1];
						}
						else
							t1 = getIndexedValue(varValue, subscripts);
					}
					else {
						if (is88) {
							IJavaObject currVal = varValue;
							IJavaValue rVal = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, currVal, "getNameValue", "()Ljava/lang/String;", null);
							t1 = rVal.getValueString();
							t1 = t1.split(":")[1];
						}
						else
							t1 = getVariableValue(varValue);
					}

					// Reference bounds work as in COBOL: "ABCDEFG" with (3:2) gives substring(2,
					// 4), which is "CD"; a start of 0 is read as 1, and a missing or zero length
					// takes the rest.
					if (!newValue && isRef) {
						int beg = 0, end = 0;
						try {
							beg =  Integer.parseInt(RefValues.get(0));
						} catch (NumberFormatException nfe2) {
							beg = Integer.parseInt(currContextVars.get(RefValues.get(0)).getVarValue(false));
						}
						if (RefValues.size() > 1) {
							try {
								end =  Integer.parseInt(RefValues.get(1));
							} catch (NumberFormatException nfe2) {
								end = Integer.parseInt(currContextVars.get(RefValues.get(1)).getVarValue(false));
							}
						}
						if (beg == 0) beg = 1;
						if (end > 0)
							t1 = t1.substring(beg-1, beg+end-1);
						else
							t1 = t1.substring(beg-1);
					}

					// Alphanumeric values are shown in double quotes, and a null DataPointer value
					// becomes an empty string instead of "null".
					if (type == 0 && !is88) {
						if (t1 == null && varValue.getReferenceTypeName().equals("com.welbenex.ecs.exec.DataPointer"))
							t1 = "";
						else
							t1 = "\"" + t1 + "\"";
					}
					currValue = t1;
				}
				return currValue;
			} catch (Exception e) {
				isEdit = false;
				CDIDebugUIPlugin.log(e);
				return DebugUIMessages.getString("CobolContextView.varValueExtractErr2");
			}
		}
	}
}
