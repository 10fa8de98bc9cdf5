/*
 * Shows the COBOL data of the suspended debug frame as a lazily filled SWT tree, with a detail
 * text pane below it, inside an Eclipse view. One page (a Composite wrapping a SashForm that holds
 * the tree and the text) is built per program ID, kept in progTreeMap and brought forward through
 * a StackLayout, with "@FILLER@" as the empty page. Every value is read or written by invoking
 * methods on runtime objects in the debuggee through sendMessageIDE, always with currStackFrame
 * and currDebugTarget. updateData walks the on-screen rows and hands each to updateVisibleData,
 * which classifies a row once, plants a placeholder child, and later refreshes stale leaf values;
 * expanding a placeholder runs doTreeExpanded to build the real children. Debug events, Debug view
 * selections and part visibility choose the frame and switch or create its page; the context menu
 * and the find dialog feed the Monitor view, data watchpoints and locate-by-name.
 */
package com.welbenex.ecd.debug.ui.views;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.CobolSmapProgInfo;
import com.welbenex.ecd.core.CobolVariableElement;
import com.welbenex.ecd.core.ICobolRuntime;
import com.welbenex.ecd.debug.core.ICobolDebugTarget;
import com.welbenex.ecd.debug.core.ICobolObject;
import com.welbenex.ecd.debug.core.ICobolStackFrame;
import com.welbenex.ecd.debug.core.ICobolVariable;
import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;
import com.welbenex.ecd.internal.debug.core.breakpoints.CobolWatchpoint;
import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;
import com.welbenex.ecd.internal.debug.core.model.CDIFieldVariable;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;
import com.welbenex.ecd.internal.debug.core.model.CDIThread;
import com.welbenex.ecd.internal.debug.core.model.CDIVariable;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;
import com.welbenex.ecd.internal.debug.ui.CobolDetailFormattersManager;
import com.welbenex.ecd.internal.debug.ui.DebugUIMessages;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.ECErrorDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdateListener;
import org.eclipse.debug.internal.ui.views.breakpoints.BreakpointsView;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.debug.core.IJavaArray;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.internal.debug.core.model.JDIArrayValue;
import org.eclipse.jdt.internal.debug.core.model.JDIFieldVariable;
import org.eclipse.jdt.internal.debug.core.model.JDINullValue;
import org.eclipse.jdt.internal.debug.core.model.JDIObjectValue;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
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

/**
 * Registered as a debug event listener from the constructor and removed again in dispose;
 * createPartControl must run before any page is built because it creates basePanel, baseLayout and
 * progTreeMap.
 */
@SuppressWarnings("restriction")
public class CobolVariablesView extends ViewPart implements IDebugEventSetListener, ICobolRuntime {

	/**
	 * Tree of the page now on top; the page-switch code reassigns it, so every listener that reads
	 * this field works on whichever page is current.
	 */
	Tree varTree;
	Text varValueExp;
	SashForm sashForm;
	/**
	 * Set true by partOpened and false by partClosed; handleDebugEvents ignores target and thread
	 * events while it is false.
	 */
	boolean updateTree;
	/**
	 * Records whether the last Debug view selection was a COBOL frame.
	 */
	boolean isCobolStack;
	IPartListener2 cobolVarViewPartListener;
	Composite basePanel;
	StackLayout baseLayout;
	Composite page;
	Map<String, Composite> progTreeMap;
	/**
	 * Tracked by partVisible and partHidden; pages are only switched or built for a new frame
	 * while the view is visible.
	 */
	boolean viewVisible = false;
	/**
	 * The frame whose runtime objects every remote call in this class targets; replaced on
	 * suspend, on Debug view selection and when the part opens or becomes visible.
	 */
	CDIStackFrame currStackFrame;
	CDIDebugTarget currDebugTarget;
	/**
	 * Position of the last mouse-down in the tree; the selection listener opens an in-place editor
	 * only when this point lies in the value column of the selected row.
	 */
	int xcursor, ycursor;
	/**
	 * Time of the latest suspension or frame switch; a leaf row whose lastUpdate is not newer than
	 * this is read again when it scrolls into view.
	 */
	private long debugTimeStamp = 0L;
	IResource cobolFile;
	Font _viewFont;
	IPropertyChangeListener _fontListener;
	/**
	 * Breakpoints-view viewer listener that selects a freshly created watchpoint; it stays
	 * registered only until that selection has been made.
	 */
	IViewerUpdateListener breakViewListener;
	/**
	 * Watchpoint waiting to be selected in the Breakpoints view once its viewer finishes updating;
	 * cleared after the selection.
	 */
	CobolWatchpoint _cbw;

	/**
	 * Text of the placeholder child that makes a row expandable; doTreeExpanded compares the sole
	 * child's text to this to decide whether children still need loading.
	 */
	final static String expandFiller = "<<Loading Variables..>>";
	/**
	 * Placeholder for rows whose children are level-88 conditions; it differs from expandFiller
	 * only in its trailing dots, and that difference selects the level-88 branch of
	 * doTreeExpanded.
	 */
	final static String level88ExpandFiller = "<<Loading Variables...>>";
	final static String viewTitle = DebugUIMessages.getString("CobolVariablesView.viewTitle");
	/**
	 * Serves twice: as the name of the runtime method that returns one element of a table, and as
	 * the TreeItem data key under which a level-88 row keeps its subscript string.
	 */
	final static String idxKey = "idx";
	/**
	 * TreeItem data key holding the level-88 condition's toText result, which the detail pane
	 * shows when such a row is selected.
	 */
	final static String level88Key = "88toText";
	/**
	 * True while an expansion is building children, so scroll, resize and key events do not start
	 * updateData against a half-filled tree.
	 */
	private boolean isLoading = false;
	String srchElement;
	/**
	 * Number of find results added per click on the "load more" row.
	 */
	int resultsLimit = 250;
	/**
	 * Count of find results already listed; "load more" continues from this position.
	 */
	int resultsCntr = 0;
	static String loadMoreResults = DebugUIMessages.getString("CobolVariablesView.loadmore");
	/**
	 * Set by the find dialog's buttons: 0 for Locate, 1 for Monitor.
	 */
	int select = 0;
	/**
	 * Set when a debug target is created so the next suspension re-checks which page should be
	 * shown even if the frame object did not change.
	 */
	boolean newProgStack = false;
	/**
	 * True only while handleDebugEvents refreshes the rows, forcing updateVisibleData to re-read
	 * every visible leaf whatever its timestamp.
	 */
	boolean externalViewUpdate;
	/**
	 * Program ID last handled by the Debug view selection listener; repeated selections of the
	 * same program are ignored.
	 */
	String currDebugProg;

	/**
	 * Registers for debug events at construction, before any widget exists; handleDebugEvents
	 * stays idle until partOpened sets updateTree.
	 */
	public CobolVariablesView() {
		super();
		viewVisible = false;
		DebugPlugin.getDefault().addDebugEventListener(this);
	}

	/**
	 * Builds the page for one program and makes it the top control. It needs basePanel, baseLayout
	 * and progTreeMap from createPartControl, currStackFrame set to the program's frame, and a
	 * uniqueProgName containing a colon, because the root label is the text after the first colon,
	 * e.g. "7:PAYROLL" gives "PAYROLL".
	 */
	public void createProgTreeView(String uniqueProgName, String smapName) {
		
		//this call loads and parses program/include specific SMAP files if not already in memory
		CobolCore.createSmapVarInfo(smapName);
		
		//this call touches the SMAP variable info of the current frame
		getAddtlVarInfo("xxx");
		
		// The active editor's resource becomes the resource for watchpoints created on this page;
		// without an active editor the previous cobolFile is kept.
		IEditorPart eP =  PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		if (eP!=null)
			cobolFile = eP.getEditorInput().getAdapter(IResource.class);
		
		page = new Composite(basePanel, SWT.NONE);
		page.setLayout(new FillLayout());

		sashForm = new SashForm(page, SWT.VERTICAL);
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
		sashForm.setSashWidth(2);

		varTree = new Tree(sashForm, 68372);
		varTree.setHeaderVisible(true);
		varTree.setFont(_viewFont);
		// The font preference listener can replace and dispose _viewFont, so every paint puts the
		// current font back on the tree if it differs.
		varTree.addListener(SWT.Paint, event->{
		      if (_viewFont!=null && !_viewFont.isDisposed()) {
	                Tree tree = (Tree)event.widget;
	                if (!_viewFont.equals(tree.getFont()))
	                    tree.setFont(_viewFont);
	            }
		});

		TreeColumn column_1 = new TreeColumn(varTree, 16388);
		column_1.setText(DebugUIMessages.getString("CobolVariablesView.name"));
		column_1.setWidth(200);

		TreeColumn column_2 = new TreeColumn(varTree, 16388);
		column_2.setText(DebugUIMessages.getString("CobolVariablesView.value"));
		column_2.setWidth(400);

		TreeColumn column_3 = new TreeColumn(varTree, 16388);
		column_3.setText(DebugUIMessages.getString("CobolVariablesView.picUsage"));
		column_3.setWidth(400);
		
		// Root row: the program name in the name column and "Program" in the value column.
		TreeItem wt1 = new TreeItem(varTree, SWT.NONE);
        wt1.setText(new String[] {uniqueProgName.split(":")[1], "Program"});
        // The root's data wraps the frame's top variable and is marked initialized so
        // updateVisibleData never loads it as a variable; its placeholder child leads
        // doTreeExpanded to build the section rows.
        ElementInfo ei = new ElementInfo(currStackFrame.getTopVariable());
        ei.isInit = true;
        wt1.setData(ei);
        TreeItem wt2 = new TreeItem(wt1, SWT.NONE);
        wt2.setText(0, expandFiller);

		// Context menu with three actions: add to the Monitor view, find, and set a data
		// watchpoint; menuShown enables them per selection.
		Menu treeMenu = new Menu(varTree);
		varTree.setMenu(treeMenu);
		final MenuItem varMenu = new MenuItem(treeMenu, SWT.NONE);
		varMenu.setText(DebugUIMessages.getString("CobolVariablesView.addToMonitor"));
		// Sends the selected row to the Monitor view, opening that view first; nothing happens if
		// the view cannot be opened or adapted.
		varMenu.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				TreeItem[] sel = varTree.getSelection();
				if (sel.length == 0)
					return;
				TreeItem wt = sel[0];
		        ElementInfo ei = (ElementInfo) wt.getData();
				IViewPart mon = null;
				try {
					CDIDebugUIPlugin.getActivePage().showView("com.welbenex.ecd.debug.ui.views.CobolMonitorView");
				    mon = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("com.welbenex.ecd.debug.ui.views.CobolMonitorView");
				} catch (PartInitException e) {
					CDIDebugUIPlugin.errorDialog("Unable to open Monitor View", e);
					return;
				}
				if (mon == null)
					return;
				CobolMonitorView monitor = mon.getAdapter(CobolMonitorView.class);
				if (monitor == null)
					return;
				// With SMAP translation on, the name is qualified by appending "_of_" and each
				// ancestor name until a row that is not a variable is reached, e.g. AMOUNT under
				// TOTALS under the Working-Storage row gives "AMOUNT_of_TOTALS", which
				// getCobolQualifiedName then maps; otherwise the displayed name is sent as is.
				if (isTranslateOn()) {
					String vName = wt.getText(0);
					TreeItem tem = wt.getParentItem();
					ElementInfo einfo = (ElementInfo) tem.getData();
					TreeItem root = tem;
					//qualify the name with its enclosing variables
					while (root != null) {
						if (!einfo.isVariable) 
							break;
						vName += "_of_"+tem.getText(0);
						root = tem.getParentItem();
						tem = root;
						einfo = (ElementInfo) tem.getData();
					}
					CobolSmapProgInfo pinfo = CobolCore.getSmapProgInfo(currStackFrame.getSMAPSourcePath());
					vName = pinfo.getCobolQualifiedName(vName);
					monitor.addMonitorItem(vName, wt.getText(1), wt.getText(2), ei.returnMonitor(), wt.getItemCount());
				}
				else {
					monitor.addMonitorItem(wt.getText(0), wt.getText(1), wt.getText(2), ei.returnMonitor(), wt.getItemCount());
				}
			}
			
		});
		
		final MenuItem findMenu = new MenuItem(treeMenu, SWT.NONE);
		findMenu.setText(DebugUIMessages.getString("CobolVariablesView.find"));
		// doFindDialog blocks in its own event loop until the dialog closes; only a Locate or
		// Monitor click leaves srchElement non-null, so resetting it first makes Cancel a no-op.
		findMenu.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				srchElement = null;
				doFindDialog();
				if (srchElement != null) {
					if (select == 0)//find from tree
					   doFindElement();
					else //monitor selected variable(s)
						doMonitorElement();
				}
			}
		});
		
		final MenuItem watchMenu = new MenuItem(treeMenu, SWT.NONE);
		watchMenu.setText(DebugUIMessages.getString("CobolVariablesView.watchVariable"));
        // Sets a data watchpoint on the selected variable: flags the runtime object, registers the
        // watchpoint with the launch, then shows and selects it in the Breakpoints view.
        watchMenu.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) 
			{
				try {
					TreeItem[] sel = varTree.getSelection();
				    if (sel.length == 0)
					   return;
				    TreeItem wt = sel[0];
				    ElementInfo ei = (ElementInfo) wt.getData();
				    IJavaObject obj = (IJavaObject)ei.varData;
				    String idxString = "";
				    // For a table element the subscripts are joined with commas, e.g. idxVal [2,
				    // 5] gives "2,5", and the runtime's "idx" method returns the element object
				    // that is watched instead of the whole table.
				    if (ei.isIndexed) {
				    	for (int j=0; j<ei.idxVal.size(); j++) {
				    		if (j==0)
				    		   idxString += ei.idxVal.get(j);
				    		else
				    		   idxString += ","+ei.idxVal.get(j);
				    	}
				    	IJavaValue indexVal = currDebugTarget.newValue(idxString);
				        IJavaValue idx = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, obj, idxKey, "(Ljava/lang/String;)Lcom/welbenex/ecs/exec/Variable;", new IJavaValue[]{indexVal});
				        if (idx instanceof JDINullValue || idx == null)
				           return;
				        else obj = (IJavaObject)idx;
				    }
				    
				    IJavaValue boo = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, obj,
				    		"isWatched", "()Z", null);
			    	
				    // An object that reports isWatched true is left alone, so the same variable is
				    // not registered twice.
				    if (Boolean.parseBoolean(boo.toString())) //already being watched
						return;
					// Arms the watch on the runtime object with code 0 and an empty expression
					// string.
					IJavaValue codeVal = currDebugTarget.newValue(0);
					IJavaValue exprVal = currDebugTarget.newValue("");
			    	currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, obj,
				    		"setWatchpointBreak", "(ILjava/lang/String;)V",
				    		new IJavaValue[] {codeVal, exprVal});
				    
				    // With translation on the displayed name is used; otherwise the runtime's own
				    // qualified name is stored on the watchpoint.
				    CobolWatchpoint cbw = new CobolWatchpoint(cobolFile);
				    if (isTranslateOn()) {
				    	cbw.setVariableName(wt.getText(0));
				    }
				    else {
				    	boo = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, obj,
				    		"getQualifiedName", "()Ljava/lang/String;", null);
				    	cbw.setVariableName(boo.getValueString());
				    }
				    
				    String qprogName = currStackFrame.getDeclaringTypeName();
				    // The program name is the declaring type name up to the first "_Prc_", e.g.
				    // "PAYROLL_Prc_Main" gives "PAYROLL".
				    cbw.setProgramName(qprogName.split("_Prc_")[0]);
				    if (ei.isIndexed)
				       cbw.setIndexVals(idxString);
				    
				    // Runtime objects whose class name contains DataPointer are marked with the
				    // pointer variable type.
				    if(obj.getReferenceTypeName().contains("com.welbenex.ecs.exec.DataPointer")) {
				    	cbw.setVarType(ElementInfo.dataPointerId);
				    }

					IJavaValue nameVal = currDebugTarget.newValue(cbw.getProgramName());
				    IJavaValue valr1 = currDebugTarget.newValue(cbw.getVariableName());
				    IJavaValue valr2 = currDebugTarget.newValue(cbw.getIndexVals());
				    IJavaValue valr3 = currDebugTarget.newValue("true");
				    IJavaValue valr4 = currDebugTarget.newValue(0);
				    IJavaValue valr5 = currDebugTarget.newValue("");
				    // Registers the watchpoint in the target's watchpoint set with program,
				    // variable, subscripts, "true", 0 and an empty string, in that order, matching
				    // the six-parameter signature.
				    currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, currDebugTarget.getWatchpointSet(),
				    		"addToLaunch", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)V",
				    		new IJavaValue[] {nameVal, valr1, valr2, valr3, valr4, valr5});
				    
					// The Breakpoints view may not have the new watchpoint yet, so its selection
					// is deferred to the viewer's next completed update.
					BreakpointsView bkView = (BreakpointsView) CDIDebugUIPlugin.getActivePage().showView("org.eclipse.debug.ui.BreakpointView");
					// The listener is created and added only once; when updates complete it
					// selects _cbw, then clears _cbw and removes and forgets itself, so the next
					// watch registers a fresh one.
					if (breakViewListener==null) {
					   breakViewListener = new IViewerUpdateListener() {

                         @Override
                         public void viewerUpdatesBegin() {
                         }

                         @Override
                         public void viewerUpdatesComplete() {
                            if (_cbw != null) {
			                   bkView.getTreeModelViewer().setSelection(new StructuredSelection(_cbw));
			                   _cbw = null;
			                   bkView.getTreeModelViewer().removeViewerUpdateListener(breakViewListener);
			                   breakViewListener = null;
                            }
                         }

                         @Override
                         public void updateStarted(IViewerUpdate update) {
                         }

                         @Override
                         public void updateComplete(IViewerUpdate update) {
                         }
					   };
					   bkView.getTreeModelViewer().addViewerUpdateListener(breakViewListener);
					}
					// Set after the listener is in place; the selection happens when the viewer
					// next reports that its updates are complete.
					_cbw = cbw;
				} catch (DebugException de) {
					setStatusError("Watch variable failed: "+de.getMessage());
					CDIDebugUIPlugin.log(de);
				} catch (PartInitException pe) {
					CDIDebugUIPlugin.errorDialog("Failed to set watchpoint on variable", pe);
				}
			}
        	
        });
		
		// Each time the menu opens, Add-to-monitor and Watch start disabled and are enabled from
		// the selected row's flags; Find is always enabled.
		treeMenu.addMenuListener(new MenuAdapter() {
			   public void menuShown(MenuEvent e) {
				   varMenu.setEnabled(false);
				   watchMenu.setEnabled(false);
				   TreeItem[] sel = varTree.getSelection();
	               if (sel.length == 0) {
	            	   return;
	               }
				   
	               TreeItem wt = sel[0];
			       ElementInfo ei = (ElementInfo) wt.getData();
			       if (ei.isVariable) {
					   if (!ei.isObject) {
					      varMenu.setEnabled(true);
					   }
					   
					   //if allow watchpoints is true AND we aren't dealing with a level 88 OR a level object ref variable, allow watches.
					   if (!ei.is88) {
						   // Watching needs the launch attribute for data watchpoints to equal "1"
						   // and the row to be a variable that is neither level-88 nor an object
						   // reference.
						   String allowWatches = currStackFrame.getLaunch().getAttribute(CDIDebugPlugin.PREF_ALLOW_DATA_WATCHPOINTS);
						   if (allowWatches != null && allowWatches.equals("1")) {
							   if (!ei.isObject)
							      watchMenu.setEnabled(true);
						   }
					   }
			       }
				   findMenu.setText(DebugUIMessages.getString("CobolVariablesView.find"));
				   findMenu.setEnabled(true);
			   }			
			
		});
		
		
		// Detail pane under the tree showing the hex detail, level-88 text or plain value of the
		// selected row.
		varValueExp = new Text(sashForm, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		varValueExp.setFont(_viewFont);

		// Rows are only loaded once they are on screen, so scrolling, resizing and navigation keys
		// all trigger updateData to fill newly visible rows.
		varTree.getVerticalBar().addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				updateData();
			}

		});
		
		varTree.addMouseListener(new MouseListener() {

			@Override
			public void mouseDoubleClick(MouseEvent arg0) {
			}

			@Override
			public void mouseDown(MouseEvent event) {
				// Stored for the selection listener, which fires after mouse-down and tests this
				// point against the value column.
				xcursor = event.x;
				ycursor = event.y;
			}

			@Override
			public void mouseUp(MouseEvent arg0) {

			}

		});

		varTree.addControlListener(new ControlListener() {

			@Override
			public void controlMoved(ControlEvent arg0) {

			}

			@Override
			public void controlResized(ControlEvent arg0) {
				updateData();
			}

		});

		varTree.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.ARROW_DOWN || e.keyCode == SWT.ARROW_UP || e.keyCode == SWT.PAGE_UP
						|| e.keyCode == SWT.PAGE_DOWN || e.keyCode == SWT.HOME || e.keyCode == SWT.END) {
					updateData();
				}
				else if (e.keyCode == 'f' && e.stateMask == SWT.CTRL) {
					// Ctrl+F runs the same find flow as the menu entry; stateMask must equal CTRL
					// exactly, so Ctrl+Shift+F does not open it.
					srchElement = null;
					doFindDialog();
					if (srchElement != null) {
						//find the reference based on regex
						if (select == 0)//find from tree
							doFindElement();
						else //monitor selected variable(s)
							doMonitorElement();
					}
				}
			}
		});
		
		// Expansions marked with data true come from expandItem and are handled at once, so
		// doFindElement can read the new children straight away; user expansions go to a
		// minimum-priority thread that only posts the load back to the display thread, so it runs
		// after the expand event has returned.
		varTree.addTreeListener(new TreeListener() {
			
			@Override
			public void treeExpanded(TreeEvent evt) {
				if (evt.data!=null && (boolean)evt.data)//internally expanded
					doTreeExpanded(evt);
				else {
					Thread expand = new Thread(new Runnable() {
						
						@Override
						public void run() {
							try {
							   Display.getDefault().asyncExec(new Runnable() {
								
								@Override
								public void run() {
							        try {
								       // Blocks updateData while doTreeExpanded builds children;
								       // doTreeExpanded clears the flag on every exit.
								       isLoading = true;
					                   doTreeExpanded(evt);
							       } catch (Exception e) {
							    	   CDIDebugUIPlugin.log(e);
							       }							    
							    }
							});
							} catch (Exception e) {
								CDIDebugUIPlugin.log(e);
							}
						}
					});
					expand.setPriority(Thread.MIN_PRIORITY);
					expand.start();
				}
			}
			
			@Override
			public void treeCollapsed(TreeEvent evt) {
				// Collapsing changes which rows are visible, so the visible rows are loaded again.
				updateData();
			}
			
			// Builds the children of a row whose only child is a placeholder, replacing the
			// placeholder; rows that already have real children are left as they are. The branch
			// depends on the placeholder text and on the class of the row's varData.
			public void doTreeExpanded(TreeEvent evt) {
				Date date = new Date();
				// The tree's first item is the program root, whose data wraps the frame's top
				// variable; the constants branch calls the runtime through it.
				CDIVariable compositeVariable = (CDIVariable) ((ElementInfo) ((Tree) evt.getSource()).getItem(0)
						.getData()).varData;

				TreeItem ti = (TreeItem) evt.item;
				ElementInfo ei = (ElementInfo) ti.getData();
				if (ti.getItemCount() == 1 && ti.getItem(0).getText().equalsIgnoreCase(expandFiller)) {
					ti.removeAll();
					IJavaObject obj;
					Object value = ei.varData;
					// A cluster row such as NAME[11-20] gets one row per occurrence, NAME[11]
					// through NAME[20]; each copies the cluster's info and sets the last
					// subscript, idxVal at dim-1, to its occurrence number.
					if (ei.isCluster) {
						for (int i = ei.start; i <= ei.end; i++) {
							TreeItem ti2 = new TreeItem(ti, SWT.NONE);
							String n2 = ei.name + "[" + i + "]";
							ti2.setText(0, n2);
							ElementInfo ei2 = new ElementInfo(ei);
							ei2.isIndexed = true;
							ei2.idxVal.set(ei2.dim-1, i);
							ei2.isVariable = true;
							ei2.isCobol = true;
							ei2.dim = ei.dim;
							ti2.setData(ei2);
						}
					} else if (value instanceof String && value.toString().equals("Constants")) {
						// Constants come from _debug_getConstantsInfo as "name:value" strings,
						// each split at the first colon into an upper-cased name and a value;
						// these rows are initialized and not editable, so they are never read
						// again.
						try {
							obj = (IJavaObject) compositeVariable.getValue();
							IJavaValue constants = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, obj,
									"_debug_getConstantsInfo", "()[Ljava/lang/String;", null);
							if (constants instanceof JDINullValue || constants == null) {
								isLoading = false;
								return;
							}

							JDIArrayValue consts = (JDIArrayValue) constants;
							IJavaValue[] strs = consts.getValues();
							for (int i = 0; i < strs.length; i++) {
								String[] sval = strs[i].getValueString().split(":");
								TreeItem ti2 = new TreeItem(ti, SWT.LEFT);
								ti2.setText(0, sval[0].toUpperCase());
								ti2.setText(1, sval[1]);
								ElementInfo elinfo = new ElementInfo();
								elinfo.isCobol = true;
								elinfo.isInit = true;
								elinfo.lastUpdate = date.getTime();
								elinfo.isEdit = false;
								ti2.setData(elinfo);
							}
						} catch (DebugException e) {
							CDIDebugUIPlugin.log(e);
						}
					} else if (value instanceof JDIFieldVariable || value instanceof CDIFieldVariable) {
						try {
							// Section rows carry field variables; only the six known section
							// labels load 01-level entries, any other label yields no children.
							String section = ti.getText(0);
							if (section.equalsIgnoreCase("Working-Storage Variables")
									|| section.equalsIgnoreCase("Shared-Storage Variables")
									|| section.equalsIgnoreCase("Linkage Variables")
									|| section.equalsIgnoreCase("File Section")
									|| section.equalsIgnoreCase("Local Storage Variables")
									|| section.equalsIgnoreCase("Screen Section")) {
								obj = (IJavaObject) ((CDIVariable) currStackFrame.getTopVariable()).getValue();
								IJavaValue sectionVal = currDebugTarget.newValue(section);
								//the section's 01 levels: descriptive names first, then the matching variable objects
								IJavaValue namesMode = currDebugTarget.newValue(0);
								// The same call is made twice, with mode 0 for display names and
								// mode 1 for the runtime objects; the loop pairs them by index, so
								// both arrays must list the same entries in the same order.
								IJavaValue[] names = ((JDIArrayValue) currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, obj,
										"_debug_getCobolSection01s", "(Ljava/lang/String;I)[Ljava/lang/Object;",
										new IJavaValue[] {sectionVal, namesMode})).getValues();
								IJavaValue objectsMode = currDebugTarget.newValue(1);
								IJavaValue[] objects = ((JDIArrayValue) currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, obj,
										"_debug_getCobolSection01s", "(Ljava/lang/String;I)[Ljava/lang/Object;",
										new IJavaValue[] {sectionVal, objectsMode})).getValues();
								for (int i = 0; i < names.length; i++) {
									if (section.equalsIgnoreCase("File Section")) {
										TreeItem fileItem = null;
										// A File Section name splits on "$" into parts, with part
										// 1 the file and part 2 the record, e.g.
										// "x$CUSTFILE$CUST-REC" puts record CUST-REC under file
										// CUSTFILE.
										String[] parts = names[i].getValueString().split("\\$");
										// A file row is reused when one with the same name,
										// ignoring case, was already made, so all records of a
										// file hang under one file row fetched once with
										// _debug_getFileObject.
										for (TreeItem existing : ti.getItems()) {
											if (existing.getText().equalsIgnoreCase(parts[1])) {
												fileItem = existing;
												break;
											}
										}
										if (fileItem == null) {
											fileItem = new TreeItem(ti, SWT.NONE);
											fileItem.setText(0, parts[1]);
											IJavaValue fileNameVal = currDebugTarget.newValue(parts[1]);
											IJavaValue fileObj = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, obj,
													"_debug_getFileObject", "(Ljava/lang/String;)Ljava/lang/Object;",
													new IJavaValue[] {fileNameVal});
											ElementInfo fileInfo = new ElementInfo((IJavaObject) fileObj);
											fileInfo.isFile = true;
											fileInfo.isVariable = true;
											fileInfo.isCobol = true;
											fileInfo.isInit = true;
											fileInfo.lastUpdate = date.getTime();
											fileItem.setData(fileInfo);
										}
										TreeItem recItem = new TreeItem(fileItem, SWT.NONE);
										recItem.setText(0, names[i].getValueString().split("\\$")[2]);
										ElementInfo elinfo = new ElementInfo((IJavaObject) objects[i]);
										elinfo.isVariable = true;
										elinfo.isCobol = true;
										elinfo.lastUpdate = date.getTime();
										recItem.setData(elinfo);
									} else {
										TreeItem ti2 = new TreeItem(ti, SWT.NONE);
										// Outside the File Section the label is part 1 of the name
										// with underscores turned into hyphens, e.g. "x$WS_TOTAL"
										// becomes "WS-TOTAL".
										ti2.setText(0, names[i].getValueString().split("\\$")[1].replace('_', '-'));
										ElementInfo elinfo = new ElementInfo((IJavaObject) objects[i]);
										elinfo.isVariable = true;
										elinfo.isCobol = true;
										elinfo.lastUpdate = date.getTime();
										// Names ending in "(Object)" are object references:
										// updateVisibleData reads them through
										// getObjectReferenceValue and they cannot be edited.
										if (names[i].getValueString().endsWith("(Object)")) {
											elinfo.isObject = true;
											elinfo.isEdit = false;
										}
										ti2.setData(elinfo);
									}
								}
							}
						} catch (DebugException e) {
							CDIDebugUIPlugin.log(e);
						}
					} else if (value instanceof JDIObjectValue) {
						// Group item: with translation on the children come from the SMAP info,
						// otherwise from the runtime object's getDirectChildren.
						try {
							if (isTranslateOn()) {
								String t = "";
								TreeItem ti2 = ti;
							    ElementInfo eio = (ElementInfo) ti2.getData();
							    // Builds the SMAP key by walking up the rows, skipping clusters
							    // and unsubscripted OCCURS headers, joining names innermost first
							    // with "_of_"; e.g. ADDR[3] under CUST gives "ADDR_of_CUST", which
							    // becomes "addr_of_cust" for the lookup.
							    while (eio.isVariable || eio.isCluster) {
							    	if (eio.isCluster || (eio.isOccurs && !eio.isIndexed)) {
							    		ti2 = ti2.getParentItem();
							    	    eio = (ElementInfo) ti2.getData();
							    		continue;
							    	}
							    	else if (t.isEmpty())
							    	   t = ti2.getText(0).replace('_', '-');
							    	else
								       t = t+"_of_"+ti2.getText(0).replace('_', '-');
							    	
							    	// Text from the first "[" on is cut, which drops the subscript
							    	// that table element rows carry in their labels.
							    	int lastIdx;
							    	if ((lastIdx = t.indexOf('['))!=-1)//drop a subscript trailing the variable name
							    		t = t.substring(0, lastIdx);
							    	
							    	ti2 = ti2.getParentItem();
							    	eio = (ElementInfo) ti2.getData();
							    }
							    
							    // An unknown key ends the expansion without adding children.
							    CobolSmapProgInfo pinfo = CobolCore.getSmapProgInfo(currStackFrame.getSMAPSourcePath());
							    CobolVariableElement[] subElements = pinfo.getChildren(t.toLowerCase());
							    if (subElements == null) {
							    	isLoading = false;
							    	return;
							    }

								compositeVariable = (CDIVariable) currStackFrame.getTopVariable();
								obj = (IJavaObject) compositeVariable.getValue();
								
								for (int i = 0; i < subElements.length; i++) {
									String jname = String.valueOf(subElements[i].getjavaName());
									TreeItem prop = new TreeItem(ti, SWT.NONE);
									// The runtime object of each child is found by its Java name
									// with everything up to and including the first dot removed,
									// passed to _debug_getCobolHoverVariable with an empty second
									// argument.
									IJavaValue jjname = currStackFrame.getCDIDebugTarget().newValue(jname.substring(jname.indexOf('.')+1));
									IJavaValue jjaccess = currStackFrame.getCDIDebugTarget().newValue("");
									IJavaValue vg = currStackFrame.getCDIDebugTarget().sendMessageIDE(viewTitle, currStackFrame, obj, "_debug_getCobolHoverVariable","(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;", new IJavaValue[] {jjname,jjaccess});
									prop.setText(0, String.valueOf(subElements[i].getName()).replace('_', '-'));
									ElementInfo elinfo = new ElementInfo((IJavaObject)vg);
									elinfo.fileName = ei.fileName;
									elinfo.isVariable = true;
									elinfo.isCobol = true;
									elinfo.lastUpdate = date.getTime();
									// Children inherit the parent's subscripts and dimension
									// count, so a field inside table occurrence 3 reads its value
									// at occurrence 3.
									if (ei.isIndexed) {
										elinfo.isIndexed = true;
										elinfo.idxVal = ElementInfo.cloneObject(ei.idxVal);
										elinfo.dim = ei.dim;
									}
									prop.setData(elinfo);
								}
							}
							else {
								// Without translation the runtime object lists its direct
								// children; entries that are not objects get no row.
								obj = (IJavaObject) ei.varData;
								IJavaValue jo2 = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, obj, "getDirectChildren", "()[Ljava/lang/Object;", null);
								if (jo2 instanceof JDINullValue || jo2 == null) {
									isLoading = false;
									return;
								}
								for (int i = 0; i < ((JDIArrayValue) jo2).getValues().length; i++) {
									if (((JDIArrayValue) jo2).getValues()[i] instanceof IJavaObject) {
										TreeItem ti2 = new TreeItem(ti, SWT.NONE);
										IJavaValue vn = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, (IJavaObject) ((JDIArrayValue) jo2).getValues()[i], "getName", "()Ljava/lang/String;", null);
										// Names starting with the runtime package prefix stand in
										// for unnamed fields and are shown as <FILLER>.
										if (vn.getValueString().startsWith("com.welbenex"))//just a placeholder value;
											ti2.setText(0, "<FILLER>");
										else
											ti2.setText(0, vn.getValueString());
										ElementInfo ei2 = new ElementInfo((IJavaObject) ((JDIArrayValue) jo2).getValues()[i]);
										ei2.fileName = ei.fileName;
										ei2.isVariable = true;
										ei2.isCobol = true;
										ei2.lastUpdate = date.getTime();
										if (ei.isIndexed) {
											ei2.isIndexed = true;
											ei2.idxVal = ElementInfo.cloneObject(ei.idxVal);
											ei2.dim = ei.dim;
										}
										ti2.setData(ei2);
									}
								}
							}
						}
						catch(Exception e) {
							CDIDebugUIPlugin.log(e);
						}
					} else if (value instanceof CDIVariable) {
						// The program root: a Constants/Switches row first, then one row per
						// recognised storage section field of the top variable.
						try {
							IVariable[] sections = compositeVariable.getValue().getVariables();
							String vn;
							TreeItem ti2;
							ti2 = new TreeItem(ti, SWT.NONE);
							ti2.setText(0, "Constants/Switches");
							// The string "Constants" as varData is what later routes this row's
							// expansion to the constants branch.
							ElementInfo elinfo = new ElementInfo("Constants");
							elinfo.isInit = true;
							elinfo.lastUpdate = date.getTime();
							ti2.setData(elinfo);
							
							TreeItem tc = new TreeItem(ti2, SWT.NONE);
		                    tc.setText(0, expandFiller);
							// Fields are visited from last to first, and only the names wrk, fil,
							// lnk, lcl, shr and scr get a section row, each with a placeholder so
							// the section branch loads its 01 levels on expansion.
							for (int i = sections.length - 1; i >= 0; i--) {
							    vn = sections[i].getName().toLowerCase();
								
								if (vn.equalsIgnoreCase("wrk") || vn.equalsIgnoreCase("fil")
										|| vn.equalsIgnoreCase("lnk") || vn.equalsIgnoreCase("lcl")
										|| vn.equalsIgnoreCase("shr") || vn.equalsIgnoreCase("scr")) {
									ti2 = new TreeItem(ti, SWT.NONE);
									tc = new TreeItem(ti2, SWT.NONE);
									tc.setText(0, expandFiller);
									if (vn.equalsIgnoreCase("wrk")) {
										ti2.setText(0, "Working-Storage Variables");
									}

									if (vn.equalsIgnoreCase("lnk")) {
										ti2.setText(0, "Linkage Variables");
									}

									if (vn.equalsIgnoreCase("fil")) {
										ti2.setText(0, "File Section");
									}

									if (vn.equalsIgnoreCase("lcl")) {
										ti2.setText(0, "Local Storage Variables");
									}

									if (vn.equalsIgnoreCase("scr")) {
										ti2.setText(0, "Screen Section");
									}

									if (vn.equalsIgnoreCase("shr")) {
										ti2.setText(0, "Shared-Storage Variables");
									}

									elinfo = new ElementInfo(sections[i]);
									elinfo.isInit = true;
									elinfo.lastUpdate = date.getTime();
									ti2.setData(elinfo);
								}
							}
						} catch(Exception e2) {
							CDIDebugUIPlugin.log(e2);
						}
					}
				} else if (ti.getItemCount() == 1 && ti.getItem(0).getText().equalsIgnoreCase(level88ExpandFiller)) {
					// Level-88 conditions of the row's variable come from getConditionals; each
					// child shows "[88] name" and the condition value.
					ti.removeAll();
					TreeItem ti2;
					try {
						IJavaObject obj = (IJavaObject) ei.varData;
						IJavaValue jv1 = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, obj, "getConditionals", "()[Ljava/lang/Object;",
								null);
						// Subscripts are joined with a trailing comma, e.g. idxVal [2, 1] gives
						// "2,1,"; the same string is passed to getNameValue and stored under
						// idxKey so the row can be refreshed later.
						String iv = "";
						if (ei.isIndexed) {//no point processing the result without indexes
							for (int i = 0; i < ei.idxVal.size(); i++) {
								iv += ei.idxVal.get(i) + ",";
							}
						}
						IJavaValue nval = null;

						for (int i = 0; i < ((JDIArrayValue) jv1).getValues().length; i++) {
							ti2 = new TreeItem(ti, SWT.NONE);
							IJavaObject elem88 = (IJavaObject) ((JDIArrayValue) jv1).getValues()[i];
							ElementInfo elinfo = new ElementInfo(elem88);
							if (ei.isIndexed) {
								IJavaValue ivm = currDebugTarget.newValue(iv);
								nval = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, elem88,
										"getNameValue", "(Ljava/lang/String;)Ljava/lang/String;",
										new IJavaValue[] { ivm });
								elinfo.isIndexed = true;
								elinfo.idxVal = ElementInfo.cloneObject(ei.idxVal);
								ti2.setData(idxKey, iv);
							} else {
								nval = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, elem88,
										"getNameValue", "()Ljava/lang/String;", null);
							}

							IJavaValue nt = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, elem88,
									"toText", "()Ljava/lang/String;", null);
							// getNameValue returns "name:value"; the part before the first colon
							// becomes the label and the part after it the value column.
							String ilevel88 = "[88] " + nval.getValueString().split(":")[0];
							elinfo.name = nval.getValueString().split(":")[0];
							ti2.setText(0, ilevel88);
							ti2.setText(1, nval.getValueString().split(":")[1]);
							ti2.setData(level88Key, nt);
							elinfo.fileName = ei.fileName;
							elinfo.isInit = true;
							elinfo.is88 = true;
							elinfo.isVariable = true;
							elinfo.isCobol = true;
							elinfo.isEdit = false;
							elinfo.lastUpdate = date.getTime();
							ti2.setData(elinfo);
						}
					} catch (DebugException e) {
						CDIDebugUIPlugin.log(e);
					}
				}
				// The placeholder is gone and the children exist, so loading is cleared and a
				// refresh is queued through another thread with syncExec, running it after the
				// current event has finished.
				isLoading = false;
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						 Display.getDefault().syncExec(new Runnable() {
							
							@Override
							public void run() {
					             updateData();
							}
						 });
					}
				}).start();
			}
		});
		
		TreeEditor editor = new TreeEditor(varTree);
		// Selecting a row fills the detail pane: level-88 text, hex detail for COBOL variables
		// that are not objects, or the value text otherwise. A click whose mouse-down fell in the
		// value column of an editable row also opens an in-place text editor there.
		varTree.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				final TreeItem item = (TreeItem) event.item;
				if (item != null) {
					final ElementInfo e = (ElementInfo) item.getData();
					if (e.is88) {
						varValueExp.setText(item.getData(level88Key).toString());
					} else if (e.isCobol && e.isVariable && !e.isObject) {
						setHexDetails(e);
					} else {
						varValueExp.setText(item.getText(1));
					}
					if(item.getBounds(1).contains(xcursor,ycursor)) {
						if (e.isEdit) {
						   // The stored click point is reset so a later keyboard selection does
						   // not reopen the editor.
						   xcursor = ycursor = 0;
						   final String oldValue = item.getText(1);
						   final Composite composite = new Composite(varTree, SWT.NONE);
						   final Text text = new Text(composite, SWT.SINGLE);
						   // Keeps the editor text the size of the value cell while the column is
						   // resized.
						   final Listener colSizeListener = new Listener() {
							   public void handleEvent(final Event event1) {
								   text.setBounds(1, 1, item.getBounds(1).width - 2, item.getBounds(1).height - 2);
								   editor.minimumWidth = item.getBounds(1).width - 2;
							   }
						   };
						   varTree.getColumn(1).addListener(SWT.Resize, colSizeListener);
						   composite.addListener(SWT.Resize, new Listener() {
							   public void handleEvent(final Event event1) {
								   text.setBounds(1, 1, item.getBounds(1).width - 2, item.getBounds(1).height - 2);
							   }
						   });
						   // One handler for the editor: focus loss commits, Return commits,
						   // Escape closes without a value, and each Verify re-lays the editor to
						   // the cell width.
						   final Listener o2 = new Listener() {
							   public void handleEvent(final Event event1) {
								   boolean doit = false;
								   String textValue = null;
								   switch (event1.type) {
										case SWT.FocusOut: {
											textValue = text.getText();
											varTree.getColumn(1).removeListener(SWT.Resize, colSizeListener);
											composite.dispose();
											doit = true;
											break;
										}
										case SWT.Verify: {
											editor.horizontalAlignment = 16384;
											editor.minimumWidth = item.getBounds(1).width - 2;
											editor.layout();
											break;
										}
										case SWT.Traverse: {
											switch (event1.detail) {
												// Return takes the typed text and then falls through
												// to the Escape case to remove the editor; Escape
												// alone leaves textValue null, so nothing is
												// written.
												case SWT.TRAVERSE_RETURN: {
													textValue = text.getText();
													//$FALL-THROUGH$
												}
												case SWT.TRAVERSE_ESCAPE: {
													varTree.getColumn(1).removeListener(SWT.Resize, colSizeListener);
													composite.dispose();
													event1.doit = false;
													break;
												}
											}
											doit = true;
											break;
										}
									}
									
								   // Quoted display values are compared without their quotes, e.g.
								   // "\"ABC\"" compares as ABC and "\"\"" as an empty string, so
								   // an unchanged edit writes nothing.
								   String cmpValue = oldValue;
								   if (oldValue.startsWith("\""))//this would be a picU String
									   if (oldValue.length()==2) //an empty string
										   cmpValue = oldValue.replace("\"", "");
									   else
								           cmpValue = oldValue.substring(1, oldValue.length()-1);
									   
								   if (doit && textValue != null && cmpValue.compareTo(textValue)!=0) {
									   ElementInfo ei1 = (ElementInfo)item.getData();
									   IJavaObject iobj = (IJavaObject) ei1.varData;
									   try {
										   // Index objects take the text through fromText, table
										   // elements through moveIndexedValue with the "i,j,"
										   // subscript string, other variables through
										   // moveNewValue; the value is then read back so the row
										   // shows what the runtime stored.
										   boolean forIndex = false;
										   if (iobj.getReferenceTypeName().equals("com.welbenex.ecs.exec.Index")) 
											   forIndex = true;
										   
										   IJavaValue jval = currDebugTarget.newValue(textValue);
										   if (forIndex)
											   currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, iobj, "fromText", "(Ljava/lang/String;)V", new IJavaValue[] {jval});
										   else if (ei1.isIndexed) {
											   String iv = "";
											   for (int i = 0; i < ei1.idxVal.size(); i++) {
												   iv += ei1.idxVal.get(i) + ",";
											   }
											   IJavaValue ivm = currDebugTarget.newValue(iv);
											   currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, iobj,"moveIndexedValue", 
													   "(Ljava/lang/String;Ljava/lang/String;)V",
													   new IJavaValue[] {ivm, jval});
										   }
										   else
									         currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, iobj, "moveNewValue", "(Ljava/lang/String;)V", new IJavaValue[] {jval});
										   
										   if(forIndex) {
											   IJavaValue res = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, iobj,
													   "toText", "()Ljava/lang/String;", null);
											   item.setText(1, getVariableValue(res.getValueString()));
										   }
										   else if(ei1.isIndexed)
											   item.setText(1, getIndexedValue(ei1));
										   else
										       item.setText(1, getVariableValue(iobj));
										   // The row's timestamp is renewed so the refresh
										   // triggered by the following event does not read it a
										   // second time unless forced.
										   setHexDetails(ei1);
										   ei1.lastUpdate = (new Date()).getTime();
										   // A MODEL_SPECIFIC event with detail 1 makes
										   // handleDebugEvents (here and in the Monitor and Context
										   // views) refresh every visible row with externalViewUpdate
										   // set, so dependent fields show the new value too.
										   DebugEvent debugEvent = new DebugEvent(currDebugTarget, DebugEvent.MODEL_SPECIFIC, 1);
										   DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[] { debugEvent });
									   } catch (DebugException e) {
										   CDIDebugUIPlugin.errorDialog("Failed to update variable value", e);
									   }
								   }
							   }
						   };
						   text.addListener(SWT.FocusOut, o2);
						   text.addListener(SWT.Traverse, o2);
						   text.addListener(SWT.Verify, o2);
						   editor.setEditor(composite, item);
						   editor.setColumn(1);
						   // The editor starts with the quotes removed, the same way the
						   // comparison above removes them.
						   String v = item.getText(1);
						   if (v.startsWith("\""))//this would be a picU String
							   if (v.length()==2) //an empty string
								   v = "";
						       else
						    	   v = v.substring(1, v.length()-1);
						   text.setText(v);
						   text.selectAll();
						   text.setFocus();
					   }
				}
				}
			}
		});
		// The new page is shown and recorded under its program ID, so later switches to this
		// program reuse it instead of rebuilding.
		baseLayout.topControl = page;
		basePanel.layout();
		progTreeMap.put(uniqueProgName, page);
	}

	/**
	 * Runs a modal find dialog with its own event loop and returns only after the dialog closes.
	 * Locate and Monitor store the selected name in srchElement and set select; Cancel leaves
	 * srchElement unchanged. Each change of the search text starts a new searchThread and tells
	 * the previous one to stop through its kill flag.
	 */
	void doFindDialog() {
		final Shell aShell = new Shell(Display.getDefault().getActiveShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		aShell.setSize(400, 340);
		aShell.setText(DebugUIMessages.getString("CobolVariablesView.findElements"));

		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		aShell.setLayout(layout);
		
		Label label = new Label(aShell, SWT.NONE);
		label.setText(DebugUIMessages.getString("CobolVariablesView.findDialogTitle"));
		GridData dT = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		dT.horizontalSpan = 3;
		label.setLayoutData(dT);

		final Text regexStr = new Text(aShell, SWT.BORDER);
		regexStr.setFont(_viewFont);
		GridData regT = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		regT.horizontalSpan = 3;
		regexStr.setLayoutData(regT);

		final Tree findTree = new Tree(aShell, 68372);
		GridData treeGrid = new GridData(SWT.FILL, SWT.FILL, true, true);
		treeGrid.horizontalSpan = 3;
		findTree.setLayoutData(treeGrid);
		findTree.setHeaderVisible(true);
		TreeColumn column_1 = new TreeColumn(findTree, 16388);
		column_1.setWidth(350);
		column_1.setText(DebugUIMessages.getString("CobolVariablesView.name"));
		findTree.setFont(_viewFont);
		
		final Button locbutton = new Button(aShell, SWT.PUSH);
		locbutton.setText(DebugUIMessages.getString("CobolVariablesView.locate"));
		GridData okGrid = new GridData(SWT.RIGHT, SWT.BEGINNING, true, false);
		locbutton.setLayoutData(okGrid);
		locbutton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				select = 0;//locate option is selected
				if (findTree.getSelectionCount() == 0)
					srchElement = null;
				else {
				   srchElement = findTree.getSelection()[0].getText();
				   if(isTranslateOn()) {
				      // With translation on, the chosen name is normalised to the lower-case
				      // qualified SMAP name, giving doFindElement and doMonitorElement one key
				      // form whatever was picked.
				      CobolSmapProgInfo pinfo = CobolCore.getSmapProgInfo(currStackFrame.getSMAPSourcePath());
				      //as we may be selecting subscripts and the like, we need a consistent key for smap search
				      srchElement = pinfo.getCobolQualifiedName(srchElement).toLowerCase();
				   }
				}
				aShell.close();
			}
			
		});
		Button addButton = new Button(aShell, SWT.PUSH);
		addButton.setText(DebugUIMessages.getString("CobolVariablesView.monitor"));
		GridData monGrid = new GridData(SWT.LEFT, SWT.BEGINNING, true, false);
		addButton.setLayoutData(monGrid);
		addButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				select = 1;//monitor option is selected
				if (findTree.getSelectionCount() == 0)
					srchElement = null;
				else {
				   srchElement = findTree.getSelection()[0].getText();
				   if(isTranslateOn()) {
				      CobolSmapProgInfo pinfo = CobolCore.getSmapProgInfo(currStackFrame.getSMAPSourcePath());
				      //as we may be selecting subscripts and the like, we need a consistent key for smap search
				      srchElement = pinfo.getCobolQualifiedName(srchElement).toLowerCase();
				   }
				}
				aShell.close();
			}
			
		});
		
		Button closeButton = new Button(aShell, SWT.PUSH);
		closeButton.setText(DebugUIMessages.getString("CobolVariablesView.cancel"));
		GridData quitGrid = new GridData(SWT.RIGHT, SWT.BEGINNING, true, false);
		closeButton.setLayoutData(quitGrid);
		closeButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				aShell.close();
			}
			
		});
		
		aShell.open();
		// Names listed in the result tree; shared between the search threads and the "load more"
		// handler.
		final List<String> vlist = new ArrayList<String>();
		// Holds the most recent search so "load more" can read its result arrays.
		class modifyListener implements ModifyListener 
		{
			public searchThread search;

			@Override
			public void modifyText(ModifyEvent evt)
			{
				String regexExp = regexStr.getText().trim().toLowerCase();
				// A search still running for older text is flagged to stop before the next one
				// starts.
				if (search != null && search.isAlive()) {
					search.kill = true;
				}
				search = new searchThread(CobolVariablesView.this, vlist,
						findTree, locbutton, addButton);
				search.kill = false;
				search.srch = regexExp;
				search.start();

			}

		}
		modifyListener ml = new modifyListener();
		

		// Selecting a name asks the runtime, through _debug_isObjectRefVariable, whether it is an
		// object reference; such names can be neither located nor monitored, so both buttons are
		// disabled for them.
		findTree.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				TreeItem ti = (TreeItem) event.item;
				if (ti != null) {
					if (!ti.getText().equalsIgnoreCase(loadMoreResults)) {
						CDIVariable compositeVariable = (CDIVariable) currStackFrame.getTopVariable();
						try {
							IJavaObject obj = (IJavaObject) compositeVariable.getValue();

							IJavaValue jo2 = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, obj, "_debug_isObjectRefVariable", "(Ljava/lang/String;)Z",
									new IJavaValue[] {currDebugTarget.newValue(findTree.getSelection()[0].getText())});
							if (Boolean.parseBoolean(jo2.toString())) {
								locbutton.setEnabled(false);
								addButton.setEnabled(false);
							} else {
								locbutton.setEnabled(true);
								addButton.setEnabled(true);
							}
						} catch (DebugException e) {
							setStatusError("Unable to check variable type: "+e.getMessage());
							CDIDebugUIPlugin.log(e);
							locbutton.setEnabled(false);
							addButton.setEnabled(false);
						}
					} else {
						// The "load more" row is removed, the next batch of names is appended, and
						// the row is added back at the end when names remain.
						locbutton.setEnabled(false);
						addButton.setEnabled(false);
						ti.dispose();
						try {
						TreeItem treeItem1 = null;
						findTree.setRedraw(false);
						// Each click adds up to resultsLimit names starting at resultsCntr, e.g.
						// 600 results with 250 listed adds entries 250 to 499, and the next click
						// adds 500 to 599 without another "load more" row.
						int txtCntr = resultsCntr+resultsLimit;
						if (isTranslateOn()) {
							for (int i = resultsCntr; i < txtCntr && i < ml.search.cobolNames.length; i++, resultsCntr++) {
								vlist.add((String)ml.search.cobolNames[i]);
								treeItem1 = new TreeItem(findTree, SWT.NONE);
								treeItem1.setText((String)ml.search.cobolNames[i]);
							}
						}
						else {
							for (int i = resultsCntr; i < txtCntr && i < ml.search.srchNamevals.length; i++, resultsCntr++) {
								vlist.add(ml.search.srchNamevals[i].getValueString());
								treeItem1 = new TreeItem(findTree, SWT.NONE);
								treeItem1.setText(ml.search.srchNamevals[i].getValueString());
							}
						}
						findTree.setSelection(treeItem1);
						} catch (DebugException de) {
							setStatusError("Failed to load more results: "+de.getMessage());
							CDIDebugUIPlugin.log(de);
						}
						if ((isTranslateOn() && resultsCntr < ml.search.cobolNames.length) || resultsCntr < ml.search.srchNamevals.length) {
							vlist.add(loadMoreResults);
							ti = new TreeItem(findTree, SWT.NONE);
							ti.setText(loadMoreResults);
						}
						findTree.setRedraw(true);
					}
				}
			}

		});
		
		regexStr.addModifyListener((ModifyListener)ml);
		// Setting the text fires the modify listener, so a search with empty text runs as soon as
		// the dialog opens.
		regexStr.setText("");
		
		// Set up the event loop.
		   
		   Display display = Display.getDefault();
		   // Dispatches events until the shell is disposed, which is what makes doFindDialog
		   // return only after the dialog is closed.
		   while (!aShell.isDisposed()) {
		    	if (!display.readAndDispatch()) {
		    		// If no more entries in event queue
		    		display.sleep();
		    	}
		    }
		
	}

	/**
	 * Adds the variable named by srchElement to the Monitor view without it needing a row in the
	 * tree: the runtime object is resolved by name, its kind (level-88, Index, group, table) is
	 * read from the runtime, and PIC text comes from the SMAP info.
	 */
	private void doMonitorElement() {
		ElementInfo variableElementInfo = new ElementInfo();
		variableElementInfo.isVariable = true;
		variableElementInfo.isCobol = true;
		variableElementInfo.isInit = true;
		variableElementInfo.isEdit = true;
		variableElementInfo.name = srchElement;
		CDIVariable compositeVariable = (CDIVariable) currStackFrame.getTopVariable();
		IJavaObject compositeObj;
		Object v = null;
		try {
			compositeObj = (IJavaObject) compositeVariable.getValue();
			// Resolves the name to its runtime object through the top variable of the current
			// frame.
			v = CDIDebugPlugin.getCobolHoverVariable(srchElement,"",viewTitle,currStackFrame,compositeObj);
		} catch (DebugException de) {
			ECErrorDialog.openError(viewTitle, "DebugException", de);
			CDIDebugUIPlugin.log(de);
		}
		variableElementInfo.varData = v;
		try {
			boolean isIndex = false;
			IJavaObject jobvar = (IJavaObject) variableElementInfo.varData;
			// Level-88 and Index objects are recognised by their runtime class name; neither is
			// asked for children or OCCURS counts, and Index objects are not asked for dimensions.
			if (jobvar.getReferenceTypeName().equals("com.welbenex.ecs.exec.Level88"))
				variableElementInfo.is88 = true;

			if (jobvar.getReferenceTypeName().equals("com.welbenex.ecs.exec.Index"))
				isIndex = true;

			int childContentCount = 0;
			int dims = 0;

			if (!isIndex) {
				if (!variableElementInfo.is88) {
					IJavaValue jo2 = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, jobvar,
							"getChildrenCount", "()I", null);
					childContentCount = Integer.parseInt(jo2.toString());
					if (childContentCount > 0)
						variableElementInfo.isGroup = true;
					
					jo2 = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, jobvar,
							"occurs", "()I", null);
					variableElementInfo.occursVal = Integer.parseInt(jo2.toString());
				}
				
				IJavaValue jo2 = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, jobvar,
						"dimensions", "()I", null);
				dims = Integer.parseInt(jo2.toString());
			}

			// A table variable starts at the first occurrence in every dimension, e.g. 2
			// dimensions give idxVal [1, 1].
			if (dims > 0) {
				variableElementInfo.isIndexed = true;
				variableElementInfo.idxVal.clear();
				for (int i = 0; i < dims; i++)
					variableElementInfo.idxVal.add(1);
				variableElementInfo.dim = dims;
			}
			
			String qual = "";
			if (variableElementInfo.isCobol && variableElementInfo.isVariable && !variableElementInfo.isCluster && !variableElementInfo.is88) {
				try {
					String[] vars;
					if (isTranslateOn())
					    vars = getAddtlVarInfo(srchElement);
					else {
						IJavaValue qvar = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, jobvar, "getQualifiedName",
							"()Ljava/lang/String;", null);
					    vars = getAddtlVarInfo(qvar.getValueString());
					}					
					if (vars!=null) {
						qual = vars[0];
						// SMAP entries flagged as filler are monitored under the name FILLER and
						// are not editable.
						if (vars[1].equalsIgnoreCase("true")) {
							srchElement = "FILLER";
							variableElementInfo.isEdit = false;
						}
					}
				}
				catch(DebugException de) {
					setStatusError("Variable added but info incomplete: "+de.getMessage());
					CDIDebugUIPlugin.log(de);
				}
			}
			IViewPart mon = null;
			CDIDebugUIPlugin.getActivePage().showView("com.welbenex.ecd.debug.ui.views.CobolMonitorView");
			mon = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("com.welbenex.ecd.debug.ui.views.CobolMonitorView");
			CobolMonitorView cvtv = mon.getAdapter(CobolMonitorView.class);
			// A level-88 is listed as "[88] " plus the part of its name before the first "_OF_",
			// e.g. "IS-VALID_OF_FLAGS" gives "[88] IS-VALID".
			if (variableElementInfo.is88)
				cvtv.addMonitorItem("[88] "+srchElement.split("_OF_")[0], "", qual, variableElementInfo, childContentCount);
			else
			    cvtv.addMonitorItem(srchElement, "", qual, variableElementInfo, childContentCount);
			cvtv.updateData();
		} catch (Exception e) {
			CDIDebugUIPlugin.errorDialog("Failed to add variable to monitor", e);
		}

	}

	/**
	 * Turns a COBOL reference like "Amount of Totals" into "amount_OF_totals", the form
	 * doFindElement takes apart.
	 */
	public void doFindElement(String ref) {
		srchElement = ref.toLowerCase().replaceAll(" of ", "_OF_");
		doFindElement();
	}
	
	/**
	 * Locates srchElement in the tree, expanding rows along the way, and selects it; a failed step
	 * shows an information dialog.
	 */
	public void doFindElement() {
		if (!varTree.getItem(0).getExpanded())
		    expandItem(varTree.getItem(0), true);
		// The qualified reference is split into names, innermost first. The search starts from the
		// last one, the outermost, and steps inward.
		// the tree shows COBOL names with hyphens; a name from the SMAP info carries underscores
		String[] refList = srchElement.toLowerCase().replace("_of_", " of ").replace('_', '-').split(" of ");
		// Splitting puts the innermost name first, e.g. "amount_of_totals" gives ["amount",
		// "totals"], so the search starts at index 1 with TOTALS; underscores become hyphens to
		// match the labels shown in the tree.
		int idx = refList.length-1;
		String refName;
		CDIVariable compositeVariable = (CDIVariable) currStackFrame.getTopVariable();
		IJavaObject compositeObj = null;

		try {
			compositeObj = (IJavaObject) compositeVariable.getValue();
		} catch (DebugException de) {
			setStatusError("Unable to access program variable: "+de.getMessage());
			CDIDebugUIPlugin.log(de);
		}
		refName = refList[idx];
		IJavaValue qname = currDebugTarget.newValue(refName);
		String sname = "";
		try {
		    // The runtime reports which section holds the outermost name; the section row is then
		    // picked by a substring of that answer such as "Wrk" or "Lnk".
		    sname = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, compositeObj, "_debug_getCobolSection","(Ljava/lang/String;)Ljava/lang/String;", new IJavaValue[]{qname}).getValueString();
		} catch (DebugException de) {
			ECErrorDialog.openError(viewTitle, "DebugException", de);
			CDIDebugUIPlugin.log(de);
		}
		TreeItem titem = null;
		//Are we looking through the top-level entries for the section i.e WRK, LNK, FIL etc?
		for (TreeItem tree1 : varTree.getItem(0).getItems()) {
			if ((sname.contains("Wrk") && tree1.getText().equalsIgnoreCase("Working-Storage Variables"))
					|| (sname.contains("Lnk") && tree1.getText().equalsIgnoreCase("Linkage Variables"))
					|| (sname.contains("Fil") && tree1.getText().equalsIgnoreCase("File Section")) 
					|| (sname.contains("Lcl") && tree1.getText().equalsIgnoreCase("Local Storage Variables"))
					|| (sname.contains("Shr") && tree1.getText().equalsIgnoreCase("Shared-Storage Variables")) 
					|| (sname.contains("Scr") && tree1.getText().equalsIgnoreCase("Screen Section"))) {
				titem = tree1;
				break;
			}
		}
		if (titem == null)
			return;
		// expandItem runs the expansion at once, so the section's 01 rows exist before they are
		// scanned.
		if (!titem.getExpanded())
		    expandItem(titem, true);
		TreeItem currItem = titem;
		//File Section records sit under their file entries; startCheck marks that a record was matched
		if (titem.getText().equalsIgnoreCase("File Section")) {
			// In the File Section the outermost name may be a file row, which is selected at once,
			// or a record under a file; every file row is expanded until a record matches, and the
			// descent then continues from that record.
			boolean startCheck = false;
			for (TreeItem fti1 : titem.getItems()) {
				if (fti1.getText().equalsIgnoreCase(refList[idx])) {
					varTree.setSelection(fti1);
					return;
				}
				if (!fti1.getExpanded())
					expandItem(fti1, true);
				for (TreeItem fti2 : fti1.getItems()) {
					if (fti2.getText().equalsIgnoreCase(refList[idx])) {
						idx--;
						if (idx < 0) {
							varTree.setSelection(fti2);
							return;
						}
						currItem = fti2;
						if (!currItem.getExpanded())
							expandItem(currItem, true);
						startCheck = true;
						break;
					}
				}
				if (startCheck)
					break;
			}
			if (!startCheck) {
				MessageDialog.openInformation(null, "Find...", "Failed to locate element:-" + refList[idx]);
				return;
			}
		}
		//decrement hierarchy level looking for the variable or its level-88
		refName = refList[idx];
		TreeItem finalRef;
		varTree.setRedraw(false);
		// Walks one level per pass; a row matches when its label equals the name or starts with
		// the name and a space, which also catches OCCURS headers such as "ITEM occurs 25 times".
		while (true) {
			finalRef = null;
			for (TreeItem tree1 : currItem.getItems()) {
				if (tree1.getText().equalsIgnoreCase(refName)
						|| tree1.getText().toLowerCase().startsWith(refName+" ")) {
					finalRef = tree1;
					break;
				}
			}
			
			//we may be looking for a level 88
			if (idx==0 && finalRef==null) {
				// At the innermost level a missing name is retried as a level-88 row label.
				refName = "[88] "+refName;
				for (TreeItem tree1 : currItem.getItems()) {
					if (tree1.getText().equalsIgnoreCase(refName)
							|| tree1.getText().toLowerCase().startsWith(refName+" ")) {
						finalRef = tree1;
						break;
					}
				}
			}
			
			if (finalRef == null) {
				MessageDialog.openInformation(null, "Find...", "Failed to locate element:-" + srchElement);
				break;
			}
			//if this is an occurs element expand to show the first occurence
			if (((ElementInfo) finalRef.getData()).isOccurs) {
				// For a table the search descends into the first cluster and then its first
				// occurrence, so the path continues at element 1.
				if (!finalRef.getExpanded())
					expandItem(finalRef, true);
				TreeItem occ = finalRef.getItems()[0];
				if (!occ.getExpanded())
				    expandItem(occ, true);
				finalRef = occ.getItems()[0];
			}
			
			// Index 0 is the innermost name, so the match found there is the target.
			if (idx==0)
				break;
			else {
				currItem = finalRef;
				idx--;
				refName = refList[idx];
				varTree.setSelection(currItem);
				varTree.showSelection();
				
				//if this is a group item with no children, add a "load variable placeholder"
				if (currItem.getItemCount() == 0) {
					// A row with no children yet gets a placeholder, chosen by the runtime's
					// isConditional answer, so expanding it loads either level-88 rows or
					// sub-fields.
					TreeItem ti = new TreeItem(currItem, SWT.NONE);
					ElementInfo ei = (ElementInfo) currItem.getData();
					IJavaObject ijv = (IJavaObject)ei.varData;
					IJavaValue ijvv = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, ijv, "isConditional",
							"()Z", null);
					if (Boolean.parseBoolean(ijvv.toString()))
						ti.setText(0, level88ExpandFiller);
					else
					   ti.setText(0, expandFiller);
				}
				
				if (!currItem.getExpanded()) {
					expandItem(currItem, true);
					//drop a placeholder left over after the expansion
					if (currItem.getItem(currItem.getItemCount()-1).getText().equals(expandFiller))
						currItem.getItem(currItem.getItemCount()-1).dispose();
				}
			}
		} 
		
		varTree.setRedraw(true);

		if (finalRef != null) {
			varTree.setSelection(finalRef);
		}
	}

	/**
	 * Expands a row as though the user had done it, but with event data true so the tree listener
	 * builds the children synchronously. The row is then marked expanded and initialized, so
	 * updateVisibleData does not classify it again, and visible rows are refreshed.
	 */
	private void expandItem(TreeItem ti, boolean forEvent) {
		Event e = new Event();
		e.item = ti;
		if (forEvent)
		   e.data = true;
		varTree.notifyListeners(SWT.Expand, e);
		ti.setExpanded(true);
		((ElementInfo)ti.getData()).isInit = true;
		updateData();
	}
	
	//used to show detail when selection changes in variables view
	private void setHexDetails(ElementInfo ei1) {
		// The subscripts are passed in bracket form, e.g. idxVal [2, 5] gives "(2, 5)", and the
		// detail text is produced from the object, that string and the frame's thread.
		IJavaObject iobj = (IJavaObject) ei1.varData;
		String iv = "";
		if (ei1.isIndexed) { 
			String candidate = "(";
			for (int i = 0; i < ei1.idxVal.size(); i++) {
				if (i!=0)
					candidate += ", ";
				candidate += ei1.idxVal.get(i);
			}
			iv = candidate+")";
		}
		if(!varValueExp.isDisposed())
		   varValueExp.setText(CobolDetailFormattersManager.getHexDetail(iobj, iv, currStackFrame.getCobolThread()));
	}

	/**
	 * Probes rows top to bottom at the value column's x, one item height apart, e.g. a 20-pixel
	 * height probes y, y+20, y+40 and so on, loading or refreshing each row it hits. At the first
	 * point with no row it fills the detail pane from the selection and stops; with no selection
	 * it returns without touching the pane.
	 */
	public void updateData() {
		if (isLoading)
			return;
		TreeItem t;

		if(varTree!=null && !varTree.isDisposed() && varTree.getItemCount() != 0) {
			// Only the first column's x matters for hit-testing; reading it from the value column
			// keeps probes inside a row.
			int x1 = varTree.getTopItem().getBounds(1).x;
			int y = varTree.getTopItem().getBounds(1).y;
			int height = varTree.getItemHeight();
			TreeItem[] selItems;

			while (true) {
				t = varTree.getItem(new Point(x1, y));
				if (t == null) {
					// check for any selection
					selItems = varTree.getSelection();
					// The walk always ends at the first empty point, which is where the
					// selection's detail is shown.
					if (selItems.length > 0 && !selItems[0].isDisposed())
						t = selItems[0];
					else
						return;
					ElementInfo einfo = (ElementInfo) t.getData();
					if (einfo.is88) {
						varValueExp.setText(t.getData(level88Key).toString());
					} else if (einfo.isCobol && einfo.isVariable && !einfo.isObject) {
						setHexDetails(einfo);
					} else {
						varValueExp.setText(t.getText(1));
					}
					break;
				} else {
					updateVisibleData(t);
				}
				y += height;
			}
		}
	}
	
	/**
	 * Reads an object reference's text through _debug_getCobolObjectReference. The key is the
	 * label up to its first "(" prefixed by the parent section's short name, e.g. "MYOBJ(Object)"
	 * under the Working-Storage row gives "wrk.MYOBJ"; a parent that is not a section row leaves
	 * the name unprefixed.
	 */
	private void getObjectReferenceValue(TreeItem t, ElementInfo elinfo) {
		String varn = t.getText(0).substring(0, t.getText(0).indexOf('('));
		TreeItem pt = t.getParentItem();
		String section = pt.getText(0);
		switch (section) {
		case "Working-Storage Variables":
			varn = "wrk."+varn;
			break;
		case "Linkage Variables":
			varn = "lnk."+varn;
			break;
		case "File Section":
			varn = "fil."+varn;
			break;
		case "Local Storage Variables":
			varn = "lcl."+varn;
			break;
		case "Screen Section":
			varn = "scr."+varn;
			break;
		case "Shared-Storage Variables":
			varn = "shr."+varn;
	        break;
		}
		try {
			CDIVariable compositeVariable = (CDIVariable) currStackFrame.getTopVariable();
			IJavaObject compositeObj;
			compositeObj = (IJavaObject) compositeVariable.getValue();
			IJavaValue name = currDebugTarget.newValue(varn);
			IJavaValue dim = currDebugTarget.newValue("");
			IJavaValue obj = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, compositeObj, "_debug_getCobolObjectReference", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", new IJavaValue[] {name, dim});
			if (obj != null && !(obj instanceof JDINullValue))
			   t.setText(1, obj.getValueString());
			else
				t.setText(1, "[!!!Unable to map object reference!!!]");
		} catch(DebugException de) {
			t.setText(1, de.getMessage());
		}
		elinfo.lastUpdate = (new Date()).getTime();	
	}

	/**
	 * Handles one on-screen row in two modes. A row not yet initialized is classified once: value
	 * text, placeholder child, OCCURS clusters, editability and PIC column. An initialized leaf
	 * variable is read again only when forced or when its lastUpdate is not newer than
	 * debugTimeStamp.
	 */
	private void updateVisibleData(TreeItem t) {
		ElementInfo elinfo = (ElementInfo) t.getData();
		// Marking the row initialized first means a failure below is not retried on every scroll.
		if (elinfo != null && !elinfo.isInit) {
			elinfo.isInit = true;
			IJavaObject ijv = (IJavaObject) elinfo.varData;
			int childCount = 0, dims = 0;
			boolean foundOccursVariable = false, isIndex = false;
			IJavaValue ijvv = null;
			if (ijv == null)
				return;
			if (elinfo.isObject) {
				getObjectReferenceValue(t, elinfo);
				return;
			}
			try {
				// Index objects are read through toText and never counted for children.
				if (ijv.getReferenceTypeName().equals("com.welbenex.ecs.exec.Index")) {
					isIndex = true;
				}
				if (!isIndex) {
				    ijvv = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, ijv, "getChildrenCount", "()I", null);
				    childCount = Integer.parseInt(ijvv.toString());
				}
				// A group that reports an array with more dimensions than elinfo.dim, the number
				// of subscripts its ancestors already fix, starts a new OCCURS level; otherwise a
				// placeholder is planted for lazy loading.
				if (childCount > 0) {//group-item
					elinfo.isGroup = true;
					IJavaValue jo2 = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, ijv, "dimensions", "()I", null);
					dims = Integer.parseInt(jo2.toString());
					jo2 = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, ijv, "isArray",	"()Z", null);
					if (Boolean.parseBoolean(jo2.toString())) {
						if (dims != elinfo.dim) {
							foundOccursVariable = true;
							elinfo.isOccurs = true;
						} else {
							TreeItem tc = new TreeItem(t, SWT.NONE);
							tc.setText(0, expandFiller);
						}
					} else {
						TreeItem tc = new TreeItem(t, SWT.NONE);
						tc.setText(0, expandFiller);
					}
				} else if (elinfo.isIndexed) {// indexed item
					// A subscripted leaf: a further OCCURS level is detected the same way;
					// otherwise its value is read with the row's subscripts and a level-88
					// placeholder is added when the runtime says it has conditions.
					IJavaValue ijvv1 = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, ijv, "dimensions", "()I", null);
					dims = Integer.parseInt(ijvv1.toString());

					ijvv1 = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, ijv, "isArray", "()Z", null);
					if (Boolean.parseBoolean(ijvv1.toString())) {
						// since we are here, we are declared as an array.
						if (dims != elinfo.dim) {
							foundOccursVariable = true;
							elinfo.isOccurs = true;
						} else {
							t.setText(1, getIndexedValue(elinfo));

							ijvv1 = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, ijv, "isConditional", "()Z", null);
							if (Boolean.parseBoolean(ijvv1.toString())) {
								TreeItem tc = new TreeItem(t, SWT.NONE);
								tc.setText(0, level88ExpandFiller);
							}
						}
					} else {
						t.setText(1, getIndexedValue(elinfo));
						ijvv1 = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, ijv, "isConditional", "()Z", null);
						if (Boolean.parseBoolean(ijvv1.toString())) {
							TreeItem tc = new TreeItem(t, SWT.NONE);
							tc.setText(0, level88ExpandFiller);
						}
					}
				} else {
					// A plain leaf that reports an array is an OCCURS table; otherwise its value
					// is shown and conditional variables get a level-88 placeholder.
					if (!isIndex)
						ijvv = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, ijv, "isArray", "()Z", null);
					if (!isIndex && Boolean.parseBoolean(ijvv.toString())) {
						foundOccursVariable = true;
						elinfo.isOccurs = true;
					} else if (isIndex) {
						IJavaValue ijvv1 = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, ijv, "toText", "()Ljava/lang/String;", null);
						t.setText(1, getVariableValue(ijvv1.getValueString()));
					} else {
						t.setText(1, getVariableValue(ijv));
						IJavaValue ijvv1 = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, ijv, "isConditional", "()Z", null);
						if (Boolean.parseBoolean(ijvv1.toString())) {
							TreeItem tc = new TreeItem(t, SWT.NONE);
							tc.setText(0, level88ExpandFiller);
						}
					}
				}

				// An OCCURS row gains one dimension with a 0 placeholder subscript, which each
				// occurrence row later overwrites, and is relabeled "NAME occurs N times".
				if (foundOccursVariable) {
					if (elinfo.isVariable && !elinfo.isGroup && !elinfo.isOccurs)
						t.setText(1, getVariableValue(ijv));
					elinfo.dim++;
					elinfo.idxVal.add(0);
					IJavaValue occursCount = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, ijv, "occurs",
							"()I", null);
					int occurs = Integer.parseInt(occursCount.toString());
					elinfo.occursVal = occurs;
					String name_ = t.getText(0);
					elinfo.name = name_;
					t.setText(0, name_ + " occurs " + occurs + " times");
					// Occurrences are grouped by ten with a remainder cluster, e.g. 25 gives
					// [1-10], [11-20] and [21-25], and 10 gives only [1-10]; each cluster is
					// initialized and carries a placeholder so its elements load on expansion.
					int clusters = occurs / 10;
					if (clusters > 0) {
						for (int i = 1; i <= clusters; i++) {
							TreeItem ti2 = new TreeItem(t, SWT.NONE);
							TreeItem tc = new TreeItem(ti2, SWT.NONE);
							tc.setText(0, expandFiller);
							int end = i * 10;
							int start = end - 9;
							String cluster_name = name_ + "[" + start + "-" + end + "]";
							ti2.setText(0, cluster_name);
							ElementInfo clustered_element = new ElementInfo(elinfo);
							clustered_element.start = start;
							clustered_element.end = end;
							clustered_element.isInit = true;
							clustered_element.isCluster = true;
							clustered_element.name = name_;
							ti2.setData(clustered_element);
						}
					}
					clusters = occurs % 10;
					if (clusters > 0) {
						TreeItem ti2 = new TreeItem(t, SWT.NONE);
						TreeItem tc = new TreeItem(ti2, SWT.NONE);
						tc.setText(0, expandFiller);
						ElementInfo clustered_element = new ElementInfo(elinfo);
						clustered_element.start = (occurs - clusters) + 1;
						clustered_element.end = occurs;
						ti2.setText(0,
								name_ + "[" + clustered_element.start + "-" + clustered_element.end + "]");
						clustered_element.isInit = true;
						clustered_element.isCluster = true;
						clustered_element.name = name_;
						ti2.setData(clustered_element);
					}

				}
			} catch (DebugException de) {
				setStatusError("Unable to show variable: "+de.getMessage());
				CDIDebugUIPlugin.log(de);
			}

			// Pointer-usage variables are shown as bytes and are never made editable.
			IJavaValue jo = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, ijv, "isUsagePointer", "()Z",
					null);
			boolean isPtr = false;
			try {
				if (Boolean.parseBoolean(jo.getValueString()))
					isPtr = true;
			} catch (DebugException de) {
				setStatusError("Unable to check variable type: "+de.getMessage());
				CDIDebugUIPlugin.log(de);
			}

			// Only COBOL leaf variables that are not groups, tables or pointers become editable.
			if (!isPtr && elinfo.isCobol && elinfo.isVariable && !elinfo.isGroup && !elinfo.isOccurs) {
				elinfo.isEdit = true;
			}

			// Fills the PIC column from the SMAP info and relabels filler entries FILLER with
			// editing off; clusters and level-88 rows are skipped.
			if (elinfo.isCobol && elinfo.isVariable) {
				if(!elinfo.isCluster && !elinfo.is88) {
					try {
						String[] vars;
						if (isTranslateOn()) {
							// With translation on the lookup key is the label qualified by "_of_"
							// and each enclosing variable label, e.g. "AMOUNT_of_TOTALS";
							// otherwise the runtime's qualified name is used.
							String t1 = t.getText(0);
							TreeItem tem = t.getParentItem();
							ElementInfo einfo = (ElementInfo) tem.getData();
							TreeItem root = tem;
							while (root !=null) {
								if (!einfo.isVariable)
									break;
									t1 += "_of_"+tem.getText(0);
									root = tem.getParentItem();
									tem = root;
									einfo = (ElementInfo) tem.getData();
							}
						    vars = getAddtlVarInfo(t1);
						}
						else {
							IJavaValue qvar = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, ijv, "getQualifiedName",
								"()Ljava/lang/String;", null);
							vars = getAddtlVarInfo(qvar.getValueString());
						}					
						if (vars!=null) {
							t.setText(2, vars[0]);
							if (vars[1].equalsIgnoreCase("true")) {
								t.setText(0, "FILLER");
								elinfo.isEdit = false;
							}
						}
					} catch (DebugException de) {
						setStatusError("Unable to get variable info: "+de.getMessage());
						CDIDebugUIPlugin.log(de);
					}
				}

			}

		} else if (elinfo != null && elinfo.isVariable && !elinfo.isGroup && !elinfo.isOccurs
				&& (externalViewUpdate || debugTimeStamp >= elinfo.lastUpdate)) {
			// Refresh mode: only leaf variables are read again, and only when a debug event forces
			// it or the row was last read no later than the latest suspension, e.g. read at time
			// 1000, suspended at 1500, read again now; the new lastUpdate then stops further
			// scrolling from re-reading it.
			if (elinfo.isObject) {
				getObjectReferenceValue(t, elinfo);
				return;
			}
			
			IJavaObject ij = (IJavaObject) elinfo.varData;
			if (elinfo.is88) {
				try {
					IJavaValue val = null;
					if (elinfo.isIndexed) {
						// A subscripted level-88 reuses the subscript string stored under idxKey
						// when the row was built.
						IJavaValue idx = currDebugTarget.newValue(t.getData(idxKey).toString());
						val = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, ij, "getNameValue",
								"(Ljava/lang/String;)Ljava/lang/String;", new IJavaValue[] { idx });
					} else {
						val = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, ij, "getNameValue",
								"()Ljava/lang/String;", null);
					}
					t.setText(1, val.getValueString().split(":")[1]);
					elinfo.lastUpdate = (new Date()).getTime();
				} catch (DebugException de) {
					setStatusError("Unable to show level-88 value: "+de.getMessage());
					CDIDebugUIPlugin.log(de);
				}
			} else if (elinfo.isFile) {
				// File rows show no value; only their timestamp is renewed.
				elinfo.lastUpdate = (new Date()).getTime();
			} else {
				if (elinfo.isIndexed) {
					t.setText(1, getIndexedValue(elinfo));
				} else {
					t.setText(1, getVariableValue(ij));
				}
				elinfo.lastUpdate = (new Date()).getTime();
			}
		}
	}

	/**
	 * Reads one table element by passing the subscripts as a comma-terminated string, e.g. idxVal
	 * [2, 5] gives "2,5,"; when the runtime returns null the result is an error marker that
	 * includes that string.
	 */
	String getIndexedValue(ElementInfo elinfo) {
		IJavaObject ij = (IJavaObject) elinfo.varData;
		String iv = "";
		for (int i = 0; i < elinfo.idxVal.size(); i++) {
			iv += elinfo.idxVal.get(i) + ",";
		}
		IJavaValue ivm = currDebugTarget.newValue(iv);
		IJavaValue nval = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, ij, "getIndexedValue",
				"(Ljava/lang/String;)Ljava/lang/String;", new IJavaValue[] { ivm });
		if (nval instanceof JDINullValue || nval == null)
			return DebugUIMessages.getString("CobolVariablesView.idxValueExtractErr") + iv + " !!!>";
		else
			return nval.toString();
	}
	
	/**
	 * Sets up the view's fixed parts: the font from preferences, the font preference listener, the
	 * stacked page container, the page map and the part listener that does the frame-dependent
	 * work.
	 */
	public void createPartControl(Composite parent) {
		IPreferenceStore ps = CobolPlugin.getDefault().getPreferenceStore();
		String val = ps.getString("CobolIDEFontsPrefPage.VariableViewFont");
		// The preference holds "name::height::style", e.g. "Courier New::10::0" creates a font of
		// that name at height 10 with style 0.
		String[] vals = val.split("::");
		_viewFont = new Font(parent.getDisplay(), vals[0], Integer.valueOf(vals[1]), Integer.valueOf(vals[2]));
		// On a font change a new font is built on the display thread, set on every control inside
		// each page's SashForm, and the old font is disposed only after it has been replaced.
		_fontListener = (event) -> {
			if ("CobolIDEFontsPrefPage.VariableViewFont".equals(event.getProperty())) {
				Display.getDefault().asyncExec(()->{
					String[] newVals = event.getNewValue().toString().split("::");
				    Font newFont = new Font (Display.getCurrent(), newVals[0], Integer.valueOf(newVals[1]), Integer.valueOf(newVals[2]));
				    if (progTreeMap!=null) {
				       for (Composite c : progTreeMap.values()) {
				    	   if (c!=null && !c.isDisposed()) {
				    		  Control[] cts = c.getChildren();
				    		  if (cts.length != 0 && cts[0] instanceof SashForm) {
				    			  for (Control c2 : ((SashForm)cts[0]).getChildren()) {
				    				  if (!c2.isDisposed())
				    				     c2.setFont(newFont);
				    			  }
				    		  }
				    	   }
				       }
				    }
				    if (_viewFont!=null)
				        _viewFont.dispose();
				    _viewFont = newFont;
				});
		   }
		};
		ps.addPropertyChangeListener(_fontListener);
		
		updateTree = false;
		isCobolStack = false;
		progTreeMap = new HashMap<String, Composite>();
		// basePanel holds one page per program; baseLayout.topControl decides which page shows.
		basePanel = new Composite(parent, SWT.BORDER);
		baseLayout = new StackLayout();
	    basePanel.setLayout(baseLayout);
		// Reacts only to this view's own part events: open and close add and remove the selection
		// listener, and visibility toggles viewVisible and brings the current frame's page
		// forward.
		cobolVarViewPartListener = new IPartListener2() {

			@Override
			public void partActivated(IWorkbenchPartReference partRef) {

			}

			@Override
			public void partBroughtToTop(IWorkbenchPartReference partRef) {

			}

			@Override
			public void partClosed(IWorkbenchPartReference partRef) {
				if (partRef.getId().equalsIgnoreCase("com.welbenex.ecd.debug.ui.views.CobolVariablesView")) {
					updateTree = false;
					getSite().getPage().removeSelectionListener(listener);
				}
			}

			@Override
			public void partDeactivated(IWorkbenchPartReference partRef) {

			}

			@Override
			public void partOpened(IWorkbenchPartReference partRef) {
				// On open, an empty page is shown and kept under "@FILLER@" for the no-program
				// state, and a page is built at once when the Debug view already has a COBOL frame
				// selected.
				if (partRef.getId().equalsIgnoreCase("com.welbenex.ecd.debug.ui.views.CobolVariablesView")) {
					updateTree = true;
					getSite().getPage().addSelectionListener(listener);
					page = new Composite(basePanel, SWT.NONE);
					page.setLayout(new FillLayout());
						
					baseLayout.topControl = page;
					basePanel.layout();
					
					progTreeMap.put("@FILLER@", page);
					IStructuredSelection treeSelection;
					if (getSite().getPage().getSelection("org.eclipse.debug.ui.DebugView") instanceof IStructuredSelection) {
					   treeSelection = (IStructuredSelection)(getSite().getPage().getSelection("org.eclipse.debug.ui.DebugView"));
					}
					else return;
					Object o = treeSelection.getFirstElement();
					if (o instanceof ICobolStackFrame) {
						Date date = new Date();
						debugTimeStamp = date.getTime();
						currStackFrame = (CDIStackFrame) o;
						currDebugTarget = currStackFrame.getCDIDebugTarget();
						createProgTreeView(currStackFrame.getUniqueProgID(), currStackFrame.getSMAPSourcePath());
					}
				}
			}

			@Override
			public void partHidden(IWorkbenchPartReference partRef) {
				if (partRef.getId().equalsIgnoreCase("com.welbenex.ecd.debug.ui.views.CobolVariablesView"))
					viewVisible = false;
			}

			// On becoming visible, the current frame's page is reused or created and updateData
			// reloads whatever changed while the view was hidden.
			@Override
			public void partVisible(IWorkbenchPartReference partRef) {
				if (partRef.getId().equalsIgnoreCase("com.welbenex.ecd.debug.ui.views.CobolVariablesView")) {
					viewVisible = true;
					IStructuredSelection treeSelection;
					if (getSite().getPage().getSelection("org.eclipse.debug.ui.DebugView") instanceof IStructuredSelection) {
					   treeSelection = (IStructuredSelection)(getSite().getPage().getSelection("org.eclipse.debug.ui.DebugView"));
					}
					else return;
					Object o = treeSelection.getFirstElement();
					if (o instanceof ICobolStackFrame) {
						Date date = new Date();
						debugTimeStamp = date.getTime();
						currStackFrame = (CDIStackFrame) o;
						currDebugTarget = currStackFrame.getCDIDebugTarget();
						Composite progPage = progTreeMap.get(currStackFrame.getUniqueProgID());
						if (progPage==null || progPage.isDisposed()) {
							createProgTreeView(currStackFrame.getUniqueProgID(), currStackFrame.getSMAPSourcePath());
						}
						else {
						    // The page's SashForm children are the tree and the detail text; the
						    // fields are pointed at them because every handler works through
						    // varTree and varValueExp.
						    Control[] cTrol = ((SashForm)progPage.getChildren()[0]).getChildren();
						    for (int i=0; i<cTrol.length; i++) {
						    	if (cTrol[i] instanceof Tree)
						    		varTree = (Tree)cTrol[i];
						    	if (cTrol[i] instanceof Text)
						    		varValueExp = (Text)cTrol[i];
						    }
						    baseLayout.topControl = progPage;
							basePanel.layout();
						}
						updateData();
					}
				}
			}

			@Override
			public void partInputChanged(IWorkbenchPartReference partRef) {

			}

		};
		getSite().getPage().addPartListener(cobolVarViewPartListener);
	}

	/**
	 * Adapts the current debug context to a COBOL stack frame, or returns null when there is no
	 * context.
	 */
	protected ICobolStackFrame getFrame() {
		IAdaptable adaptable = DebugUITools.getDebugContext();
		if (adaptable != null) {
			return adaptable.getAdapter(ICobolStackFrame.class);
		}
		return null;

	}

	/**
	 * Adapts the current debug context to a COBOL debug target, or returns null when there is no
	 * context.
	 */
	protected ICobolDebugTarget getDebugTarget() {
		IAdaptable adaptable = DebugUITools.getDebugContext();
		if (adaptable != null) {
			return adaptable.getAdapter(ICobolDebugTarget.class);
		}
		return null;
	}

	//returns the PIC string and filler flag of a variable whose qualified name has the form A_of_B_of_C
	private String[] getAddtlVarInfo(String pName) {
		// Result is {PIC string, filler flag as "true"/"false"}, or null when there is no frame,
		// no SMAP info, no variable stack or no match.
		String[] retName = null;
		if (currStackFrame == null)
			return retName;

		// Splitting puts the innermost name first, e.g. "amount_of_totals" gives ["amount",
		// "totals"], and searchVarInGroup starts from the last entry, the outermost.
		String[] splits_ = pName.toLowerCase().split("_of_");

		CobolSmapProgInfo smapInfo = CobolCore.getSmapProgInfo(currStackFrame.getSMAPSourcePath());
		if (smapInfo == null)
			return retName;

		CobolVariableElement elemStack = smapInfo.getVariableStack();
		if (elemStack == null)
			return retName;

		// With translation on, the whole lower-cased qualified name is looked up directly.
		if (smapInfo.isTranslateOn()) {
			Object varSrch = smapInfo.getCobol2JavaVar(pName.toLowerCase());
			if (varSrch instanceof CobolVariableElement) {
				CobolVariableElement cobVar = (CobolVariableElement) varSrch;
				retName = new String[] { String.valueOf(cobVar.getPicString()), String.valueOf(cobVar.isFiller()) };
			}
			return retName;
		} else {
			// Otherwise each record of the variable stack is searched through its elements; the
			// first non-null result ends the search.
			CobolVariableElement[] children = elemStack.getChildren();
			for (CobolVariableElement recStackElem : children) {
				CobolVariableElement[] globalInfoElements = recStackElem.getChildren();
				if (globalInfoElements != null) {
					for (CobolVariableElement globVar : globalInfoElements) {
						retName = searchVarInGroup(globVar, splits_.length - 1, splits_);
						if (retName != null) {
							return retName;
						}
					}
				}
			}
			return retName;
		}
	}

	/**
	 * Matches vars[n] against the first word of each non-filler child's name; a match at n 0
	 * returns that child's PIC and filler flag, any other match descends with n-1. The first
	 * matching child decides the result: a miss below it is returned as null without trying later
	 * siblings.
	 */
	private String[] searchVarInGroup(CobolVariableElement groupElement, int n, String[] vars) {
		String[] num = null;

		CobolVariableElement[] vars2 = groupElement.getChildren();
		if (vars2 == null)
			return num;
		for (CobolVariableElement chlVar : vars2) {
			// pick PIC information only from Variables
			if (chlVar.isFiller()) // ignore filler
				continue;
			else {
				if (String.valueOf(chlVar.getName()).split(" ")[0].equalsIgnoreCase(vars[n])) {
					if (n == 0) {
						num = new String[] { String.valueOf(chlVar.getPicString()),
								String.valueOf(chlVar.isFiller()) };
						return num;
					}
					n--;
					num = searchVarInGroup(chlVar, n, vars);
					return num;
				}
			}
		}
		return num;
	}
	
	/**
	 * Reports whether the program's SMAP info translates names, caching the answer on the tree
	 * under "ISTRANSLATE" so each page decides once. While the variable stack is still loading it
	 * waits, pumping display events on the UI thread or sleeping 100 ms per check elsewhere.
	 * Missing SMAP info shows an error and returns false without caching, so the next call looks
	 * again.
	 */
	final boolean isTranslateOn() {
		Object issetd = varTree.getData("ISTRANSLATE");
		if (issetd==null) {
			CobolSmapProgInfo pinfo = CobolCore.getSmapProgInfo(currStackFrame.getSMAPSourcePath());
			if (pinfo==null) {
				MessageDialog.openError((Shell)null, viewTitle, "Unable to load program SMAP variable info");
				return false;
			}
			if (pinfo.getVariableStack()==null) {
			    while (pinfo.isLoading()) {
			    	if(Display.getCurrent() != null) {
					    if (!Display.getDefault().readAndDispatch())
						     Display.getDefault().sleep();
					 }
					 else {
					     try {
					    	  Thread.sleep(100);
					      } catch (InterruptedException ie){
					    	  break;
					      }
				     }
			    }
			}
			varTree.setData("ISTRANSLATE", pinfo.isTranslateOn());
			return pinfo.isTranslateOn();
		} else
		   return (Boolean) issetd;
	}

	@Override
	public void setFocus() {
		if (varTree != null && !varTree.isDisposed())
			varTree.setFocus();
	}
	
	/**
	 * Posts to the display thread so it can be called from background threads; it does nothing if
	 * the view site is gone.
	 */
	private void setStatusError(String msg) {
		Display.getDefault().asyncExec(()->{
			if (this.getViewSite()!=null)
			    this.getViewSite().getActionBars().getStatusLineManager().setErrorMessage(viewTitle+": "+msg);
		});
	}

	/**
	 * Only the first event of each set is examined. Target events while the view is open refresh
	 * the rows on a state change or a MODEL_SPECIFIC event with detail 1, note a new target on
	 * CREATE, and drop that target's pages on TERMINATE. A thread suspended at a step end or
	 * breakpoint updates the current frame and shows or refreshes its page.
	 */
	public void handleDebugEvents(final DebugEvent[] events) {
		if (events==null || events.length==0 || events[0]==null || events[0].getSource()==null)
			return;

		try {
			if ((events[0].getSource() instanceof CDIDebugTarget && updateTree)) {
				if ((events[0].getKind() == DebugEvent.CHANGE
						&& events[0].getDetail() == DebugEvent.STATE)
						|| (events[0].getKind() == DebugEvent.MODEL_SPECIFIC && events[0].getDetail() == 1)) {
					Display.getDefault().syncExec(new Runnable() {

						@Override
						public void run() {
							// Forces updateVisibleData to re-read every visible leaf, then clears
							// the flag so ordinary scrolling goes back to timestamp checks.
							externalViewUpdate = true;
							updateData();
							externalViewUpdate = false;
						}

					});
					return;
				} else if ((events[0].getKind() == DebugEvent.CREATE)) {
					newProgStack = true;
				} else if ((events[0].getKind() == DebugEvent.TERMINATE)) {
					if (currStackFrame == null)
						return;
					// Pages are dropped when their key starts with the terminated target's hash
					// code as a decimal string; disposal is posted to the display thread, while
					// removal through the iterator keeps the map walk valid.
					String key = String.valueOf(events[0].getSource().hashCode());
					for (Iterator<Map.Entry<String, Composite>> it = progTreeMap.entrySet().iterator(); it
							.hasNext();) {
						Map.Entry<String, Composite> next = it.next();
						String name = next.getKey();
						if (name.startsWith(key)) {
							Composite progPage = progTreeMap.get(name);
							if (progPage != null)
								Display.getDefault().asyncExec(new Runnable() {

									@Override
									public void run() {
										progPage.dispose();
									}
								});
							it.remove();
						}
					}

					// After termination the empty "@FILLER@" page is shown again and currDebugProg
					// is reset, so the next selected program is handled even if its ID matches the
					// last one.
					Display.getDefault().asyncExec(new Runnable() {

						@Override
						public void run() {
							 page = progTreeMap.get("@FILLER@");					
							 baseLayout.topControl = page;
							 basePanel.layout();
						}
					});
					currDebugProg = "";
				}
			}
		}
		catch (NullPointerException ne) {
			return;
		}

		if ((events[0].getDetail() == DebugEvent.STEP_END || events[0].getDetail() == DebugEvent.BREAKPOINT)
				&& events[0].getSource() instanceof CDIThread) {
			if ((updateTree) && events[0].getKind() == DebugEvent.SUSPEND) {
				CDIThread cty = (CDIThread) events[0].getSource();
				try {
					if (cty.getStackFrames().length > 0) {
						Date date = new Date();
						debugTimeStamp = date.getTime();
						boolean pStackChange = false;
						// Frames are compared by identity; a different top frame object counts as
						// a stack change.
						if (currStackFrame != (CDIStackFrame) cty.getTopStackFrame()) {
							currStackFrame = (CDIStackFrame) cty.getTopStackFrame();
							currDebugTarget = currStackFrame.getCDIDebugTarget();
							pStackChange = true;
						}
						
						// A visible view switches to or builds the page of the new program when
						// the stack or target changed; otherwise it only refreshes the current
						// page.
						if (cty.getTopStackFrame() != null && viewVisible && (newProgStack || pStackChange)) {
							newProgStack = false;
							currStackFrame = (CDIStackFrame) cty.getTopStackFrame();
							currDebugTarget = currStackFrame.getCDIDebugTarget();
							Date date0 = new Date();
							debugTimeStamp = date0.getTime();
							Display.getDefault().syncExec(new Runnable() {

								@Override
								public void run() {
									Composite progPage = progTreeMap.get(currStackFrame.getUniqueProgID());
									if (progPage==null || progPage.isDisposed()) {
										createProgTreeView(currStackFrame.getUniqueProgID(), currStackFrame.getSMAPSourcePath());
							      	}
									else {
									   Control[] cTrol = ((SashForm)progPage.getChildren()[0]).getChildren();
									   for (int i=0; i<cTrol.length; i++) {
										   if (cTrol[i] instanceof Tree) {
											   varTree = (Tree)cTrol[i];
										   }
									       if (cTrol[i] instanceof Text)
								    		varValueExp = (Text)cTrol[i];
									   }
									   baseLayout.topControl = progPage;
									   basePanel.layout();
									   updateData();
								    }
							    }
						    });
						} else if (viewVisible && currStackFrame!=null) {
							// Nothing is read while the frame is not suspended.
							if (currStackFrame.isSuspended()) {
							   Display.getDefault().syncExec(new Runnable() {

								      @Override
								      public void run() {
									     updateData();
								      }
							       });
							}
						}
					}
				} catch (DebugException de) {
					CDIDebugUIPlugin.log(de);
				}
			}
		}
	}

	/**
	 * Removes the part, selection, preference and debug event listeners that were added by this
	 * view.
	 */
	public void dispose() {
		getSite().getPage().removePartListener(cobolVarViewPartListener);
		getSite().getPage().removeSelectionListener(listener);
		CobolPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(_fontListener);
		DebugPlugin.getDefault().removeDebugEventListener(this);
		currDebugProg = "";
	}
	
	/**
	 * Follows selections in the Debug view: a COBOL frame of a different program switches pages
	 * when the view is visible, and selections from other parts are ignored.
	 */
	ISelectionListener listener = new ISelectionListener() {
		@Override
		public void selectionChanged(IWorkbenchPart part, ISelection sel) {
			if (!(sel instanceof IStructuredSelection))
				return;
			IStructuredSelection ss = (IStructuredSelection) sel;
			Object o = ss.getFirstElement();
			//only selections made in the Debug view are of interest
			if (!(part.getSite().getId().equalsIgnoreCase("org.eclipse.debug.ui.DebugView")))
				return;
			if (o instanceof ICobolStackFrame) {
				isCobolStack = true;
				String uniqueProgName = ((CDIStackFrame) o).getUniqueProgID();
				// IDs without a colon are skipped, since page building takes the program name from
				// after the colon; currDebugProg is updated even while the view is hidden, and
				// partVisible then picks up the frame.
				if(uniqueProgName.indexOf(':')!=-1 && !uniqueProgName.equalsIgnoreCase(currDebugProg)) {
					currDebugProg = uniqueProgName;
					if (viewVisible) {
						Date date = new Date();
						debugTimeStamp = date.getTime();
						currStackFrame = (CDIStackFrame) o;
						currDebugTarget = currStackFrame.getCDIDebugTarget();
						Composite progPage = progTreeMap.get(currStackFrame.getUniqueProgID());
						if (progPage==null) {
						   createProgTreeView(currStackFrame.getUniqueProgID(), currStackFrame.getSMAPSourcePath());
						} else {
							if (!progPage.isDisposed()) {
							   Control[] cTrol = ((SashForm)progPage.getChildren()[0]).getChildren();
							   for (int i=0; i<cTrol.length; i++) {
								   if (cTrol[i] instanceof Tree)
						    				varTree = (Tree)cTrol[i];
								   if (cTrol[i] instanceof Text)
						    				varValueExp = (Text)cTrol[i];
							   }
							   baseLayout.topControl = progPage;
							   basePanel.layout();
							}
						}
						updateData();
					}
				}
			} else
				isCobolStack = false;
		}
	};
	
	/**
	 * Renders a runtime object's value for the value column. Pointer-usage data is shown as its
	 * bytes turned into characters, at most 100 followed by "...". Otherwise getType decides: the
	 * table case lists elements through getArrayValues, the rest use toValueString, and type 0 is
	 * wrapped in double quotes, which is why the editor strips quotes. A JDI null gives "null",
	 * non-Java objects their toString, and any failure "<?>".
	 */
	public String getVariableValue(Object jobj) {
	    try {
		   if (jobj instanceof JDINullValue)
			   return "null";
		   else if (jobj instanceof IJavaObject) {
			   IJavaValue ijv = null;
			   IJavaObject ivar = (IJavaObject)jobj;
			   StringBuilder buff;
			   try {
			       ijv = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, ivar, "isUsagePointer", "()Z", null);
				   if (Boolean.parseBoolean(ijv.getValueString())) {
					   buff = new StringBuilder();
					   IJavaValue ijvv = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, ivar, "getBytes", "()[B", null);
					   if(!(ijvv instanceof JDINullValue)) {
						   IJavaValue[] vals = ((JDIArrayValue)ijvv).getValues();
						   for (int i=0; i<vals.length; i++) {
							   if (i == 100) {
								   buff.append("...");
								   break;
							   }
							   buff.append((char)Integer.parseInt(vals[i].toString()));
						   }
						   return buff.toString();
					   }
				       return "";
				   }
				   ijv = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, ivar, "getType", "()I", null);
			   } catch (DebugException de) {
				   // When the runtime calls fail, the value falls back to the Java variable's own
				   // string or the object's remote toString, and "????" when that returns nothing.
				   if (((ICobolVariable)jobj).getJavaVariable().getValue() instanceof JDINullValue)
					   return ((IJavaValue)ivar).getValueString();
				   IJavaValue tVal = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, ivar, "toString", "()Ljava/lang/String;", null);
				   if (tVal == null)
					   return "????";
			       return tVal.getValueString();
			   }
		       int typ = 0;
		       if (ijv!=null) {
		           typ = Integer.parseInt(ijv.getValueString());
			       // When getType masked with 0x70 equals 64, the runtime's getElements result is
			       // listed in brackets instead of a single value.
			       if ((typ & 0x70) == 64) {
			    	   ICobolObject cobObj = (ICobolObject)ivar;
			    	   ijv = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, ivar, "getElements",
					    		"()[Ljava/lang/Object;", null);
			    	   if (ijv != null)
			    	       return "["+getArrayValues(typ, (IJavaArray)cobObj.getCobolVariable().createCobolValue(ijv));
			       }
		       }
		       String res = getObjectValue(typ, ivar, true);
		       if (typ==0)
		    	  return "\""+res+"\"";
		       else
		    	  return res;
		   }
		   else if (jobj != null)
			   return jobj.toString();
		   
		   return null;
	   } catch (Exception e) {
		   return "<?>";
	   }
	}
	
    /**
     * Lists array elements from index 1 up to index 99, comma-separated, skipping element 0.
     * Nested arrays recurse with their own brackets, objects use getObjectValue, and other values
     * show as "."; the closing "]" becomes "...]" when there are more than 100 elements. E.g.
     * three elements [x, a, b] give "a,b]", and the caller's leading "[" makes "[a,b]". Any
     * failure returns null.
     */
    protected String getArrayValues(int typ, IJavaArray array) {
    	IJavaValue[] elements;
    	String v = "";
		try {
			elements = array.getValues();
		
		for (int i=1; i < elements.length && i < 100; i++) {
			IJavaValue e = elements[i];
			if (i !=1) {
				v += ",";
			}
			if (e instanceof IJavaArray) {
				v += "["+getArrayValues(typ, (IJavaArray)e);
			} else if (e instanceof IJavaObject) {
				v += getObjectValue(typ, (IJavaObject)e, false);
			} else {
				v += ".";
			}
		}
		if (elements.length > 100) {
			v += "...]";
		} else {
			v += "]";
		}  
		return v;
		}
		catch (Exception e) {
			return null;
		}
	}

    
	/**
	 * Asks the runtime object for toValueString. Text longer than 1024 characters is cut and ends
	 * in "...", and NUL characters are replaced with U+2B1C so they stay visible in the tree; any
	 * failure returns null.
	 */
	protected String getObjectValue(int typ, IJavaObject object, boolean persist) {
		try {	
	     	IJavaValue toString = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, object, "toValueString", "()Ljava/lang/String;", null);
			String v = toString.getValueString();
			if (v!=null) {
				if (v.length()>1024)
					v = v.substring(0, 1024)+"...";
				if (v.indexOf('\0')!=-1)
				   v = v.replace('\0', '\u2B1C');
			}
			return v;
		} catch (Exception e) {
			return null;
		}
	}


	/**
	 * One name search of the find dialog, started for each change of the search text; the search
	 * and the update of the result tree run on the display thread.
	 */
	static class searchThread extends Thread {
		final CobolVariablesView view;
		final List<String> vlist;
		final Tree findTree;
		final Button locbutton;
		final Button addButton;
		/**
		 * Set by the find dialog's modify listener when newer text starts another search; volatile
		 * so the flag is seen by whichever thread checks it.
		 */
		volatile boolean kill;
		String srch;
		/**
		 * Result arrays read by the find dialog's "load more" handler: cobolNames when translation
		 * is on, srchNamevals otherwise.
		 */
		Object[] cobolNames;
		IJavaValue[] srchNamevals;

		searchThread(CobolVariablesView view, List<String> vlist, Tree findTree, Button locbutton, Button addButton) {
			this.view = view;
			this.vlist = vlist;
			this.findTree = findTree;
			this.locbutton = locbutton;
			this.addButton = addButton;
		}

		@Override
		public void run() {
			// The thread itself only posts the search closure to the display thread and then ends.
			Display.getDefault().asyncExec(new CobolVariablesView1searchThreadClosure(this));
		}
	}
}
