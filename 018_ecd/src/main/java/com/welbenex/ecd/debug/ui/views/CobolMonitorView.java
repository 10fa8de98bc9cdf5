/*
 * Shows chosen COBOL variables of a suspended debug session as a tree of name, value and
 * picture/usage columns, with a text pane below that holds detail for the selected row. Each
 * program gets its own page, kept in progTreeMap and stacked in basePanel. Switching frames
 * rebinds the shared varTree and varValueExp fields to that page's widgets, so every method works
 * on whichever page is on top. Values are not held locally: each read or write is a method call on
 * the debuggee object through currDebugTarget.sendMessageIDE against currStackFrame. Pages are
 * built by createProgTreeView once a COBOL frame is known, restored from and saved to a per-launch
 * settings file, and refreshed by updateData after debug events, selection changes, scrolling and
 * expansion.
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
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;
import com.welbenex.ecd.internal.debug.core.model.CDIThread;
import com.welbenex.ecd.internal.debug.core.model.CDIVariable;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;
import com.welbenex.ecd.internal.debug.ui.CobolDetailFormattersManager;
import com.welbenex.ecd.internal.debug.ui.DebugUIMessages;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.ECErrorDialog;

import java.io.File;
import java.io.IOException;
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
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.debug.core.IJavaArray;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.internal.debug.core.model.JDIArrayValue;
import org.eclipse.jdt.internal.debug.core.model.JDINullValue;
import org.eclipse.jdt.internal.debug.core.model.JDIObjectValue;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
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
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * Listens for debug events from construction until dispose. Those events, part visibility changes
 * and Debug view selections all end in updateData for the page on top.
 */
public class CobolMonitorView extends ViewPart implements IDebugEventSetListener, ICobolRuntime 
{
	/**
	 * Tree and detail text of the page currently on top. Both are reassigned whenever another
	 * program's page is brought forward, so a reference taken earlier may point at a hidden page.
	 */
	Tree varTree;
	Text varValueExp;
	SashForm sashForm;
	/**
	 * True from partOpened until partClosed. handleDebugEvents ignores every event while it is
	 * false, including events that arrive before the part control exists.
	 */
	boolean updateTree;
	boolean isCobolStack;
	IPartListener2 cobolVarViewPartListener;
	
	Composite basePanel;
	StackLayout baseLayout;
	Composite page;
	
	Map<String, Composite> progTreeMap;

	/**
	 * Maintained by partVisible and partHidden. Page switches and refreshes on suspend or
	 * selection are skipped while it is false.
	 */
	boolean viewVisible = false;
	/**
	 * The frame and target that every runtime call goes through. They are set from the Debug view
	 * selection or from the top frame of a suspended thread.
	 */
	CDIStackFrame currStackFrame;
	CDIDebugTarget currDebugTarget;
	/**
	 * Tree coordinates of the last mouse press. The selection listener opens the inline editor
	 * only if this point lies inside the value column of the selected row.
	 */
	int xcursor,ycursor;

	/**
	 * Time of the last suspend, visibility change or frame switch. updateData re-reads an
	 * elementary row only if this is not earlier than the row's lastUpdate, so rows written after
	 * the last stop are not re-read.
	 */
	private long debugTimeStamp = 0;

	DialogSettings projSettings;
	IDialogSettings launchSettings;
	/**
	 * Full path of ProjSettings.xml inside the launch's working directory. It is recomputed from
	 * the launch on every load and save.
	 */
	String filename;

	/**
	 * Resource of the editor that was active when the last page was built, used for new watchpoint
	 * markers. It keeps its old value if no editor was active.
	 */
	IResource cobolFile;
	
	/**
	 * Owned by this view. The preference listener replaces it when the font preference changes,
	 * and dispose releases it; the paint listener on each tree keeps trees in step with it.
	 */
	Font _viewFont;
	IPropertyChangeListener _fontListener;

	
	/**
	 * The two placeholders differ only in their trailing dots. treeExpanded compares a row's
	 * single child text against each one to choose between loading ordinary children and loading
	 * level-88 conditionals.
	 */
	static final String expandFiller = "<<Loading Variables..>>";
	static final String level88Expandfiller = "<<Loading Variables...>>";
	static final String viewTitle = DebugUIMessages.getString("CobolMonitorView.viewTitle"); //$NON-NLS-1$
	/**
	 * Item data keys. level88Key holds what the detail pane shows for a level-88 row. idxKey holds
	 * the comma-terminated index list, such as "2,3," for indexes 2 and 3, used when refreshing an
	 * indexed level-88 row.
	 */
	static final String level88Key = "88toText";
	static final String idxKey = "idx";
	/**
	 * Text of the pseudo row in the find dialog. Selecting a row with this text loads the next
	 * page of results instead of enabling the Monitor button.
	 */
	static final String loadMoreResults = DebugUIMessages.getString("CobolMonitorView.loadmore"); //$NON-NLS-1$
	/**
	 * Rows whose value column was painted red because the value changed. refreshData paints them
	 * black again and empties the list.
	 */
	private ArrayList<TreeItem> colorList = new ArrayList<TreeItem>();
	
	/**
	 * Set while treeExpanded builds children, so that updateData returns at once instead of
	 * walking a half-filled subtree.
	 */
	private boolean isLoading = false;
	/**
	 * Paging of find results. resultsCntr counts the results already shown, and each "load more"
	 * adds up to resultsLimit more; with 250 shown, results 250 through 499 are added.
	 */
	int resultsLimit = 250;
	int resultsCntr = 0;
	int select = 1;

	/**
	 * Name picked in the find dialog. Null means the dialog was cancelled or closed without a
	 * selection, and then nothing is added.
	 */
	String srchElement;
	/**
	 * Set on a CREATE debug event, so the next suspend switches pages even when the top frame
	 * object is unchanged.
	 */
	boolean newProgStack = false;
	/**
	 * True only while updateData runs for a model-specific event with detail 1. It makes
	 * updateData refresh every visible elementary row whatever its lastUpdate.
	 */
	boolean externalViewUpdate;

	/**
	 * Program id last handled by the selection listener, so re-selecting a frame of the same
	 * program does nothing. It is reset to "" on TERMINATE and in dispose, so the next selection
	 * is handled again.
	 */
	String currDebugProg;
	
	/**
	 * Registers for debug events before any widget exists. Until partOpened sets updateTree, these
	 * events are ignored.
	 */
	public CobolMonitorView()
	{
		super();
		DebugPlugin.getDefault().addDebugEventListener(this);
	}
	
	/**
	 * Appends a top-level row whose value column stays empty until updateData fills it. A row with
	 * children gets either occurrence slots or one placeholder child, so the tree shows an expand
	 * control before any child is fetched. The monitored list is written to the settings file
	 * after each addition, including additions made while loadSettings replays saved entries.
	 */
	public void addMonitorItem(String varText, String varValue, String varPicUsage, ElementInfo elInfo, int numChildren)
	{
		
		TreeItem treeItem = new TreeItem(varTree, SWT.NONE);
		treeItem.setText(0, varText);
		treeItem.setText(1, varValue);
		treeItem.setText(2, varPicUsage);
		treeItem.setData(elInfo);

		if(numChildren > 0)
		{
			// An occurs row gets its ranges of ten at once. doOccursSlots builds their labels from
			// elInfo.name.
			if(elInfo.isOccurs) {
				doOccursSlots(treeItem, elInfo);
			} else { 
				TreeItem childItem = new TreeItem(treeItem, SWT.NONE); 
				childItem.setText(0, expandFiller);
			}
		}

		String idxKeys = "";
		if(elInfo.is88)
		{
			// Level-88 rows are not edited inline, and the empty level88Key value leaves the
			// detail pane blank when the row is selected. For an indexed row the indexes, e.g.
			// [2,3], are stored as "2,3," for later getNameValue calls.
			elInfo.isEdit = false;
			treeItem.setData(level88Key, "");
			if(elInfo.isIndexed) {
				for(int i = 0; i < elInfo.idxVal.size(); i++) {
					idxKeys = idxKeys + elInfo.idxVal.get(i) + ",";
				}
				treeItem.setData(idxKey, idxKeys);
			}
		}
		
	    // Save settings
	    saveSettings();
		
	}
	
	/**
	 * Builds and shows the page for one program. It loads SMAP variable info for the source path,
	 * creates the tree and detail pane with their menus and listeners, registers the page under
	 * progId, then restores saved monitors and fills the visible rows. currStackFrame and
	 * currDebugTarget must already point at a frame of this program, since loadSettings and
	 * updateData use them.
	 */
	public void createProgTreeView(String progId, String smapSrcPath)
	{

		CobolCore.createSmapVarInfo(smapSrcPath);
		getAddtlVarInfo("xxx"); //$NON-NLS-1$

		// When no editor is active, cobolFile keeps the resource captured for an earlier page.
		IEditorPart editorPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		if(editorPart != null)
			cobolFile = editorPart.getEditorInput().getAdapter(IResource.class);

		// The page becomes one layer of basePanel's StackLayout. Only topControl is visible, so
		// other programs' pages stay alive but hidden.
		page = new Composite(basePanel, SWT.NONE);
		page.setLayout(new FillLayout());

		sashForm = new SashForm(page, SWT.VERTICAL);
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
		sashForm.setSashWidth(2);
		// The tree takes the upper part of the sash, and varValueExp, created later, the lower
		// part. The font listener and page switching both find these two widgets as the SashForm's
		// children.
		varTree = new Tree(sashForm, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL | SWT.SINGLE | SWT.RADIO);
		varTree.setHeaderVisible(true);

		varTree.setFont(_viewFont);
		// Re-applies the shared font on each paint, so the tree follows _viewFont even after the
		// field is replaced. Nothing happens when the font is null or disposed.
		varTree.addListener(SWT.Paint,event -> {
				if (_viewFont==null || _viewFont.isDisposed()) return;
				Tree tree = (Tree) event.widget;
				if (!_viewFont.equals(tree.getFont())) tree.setFont(_viewFont);
			});
			
		// COLUMN 1 (varName)
		TreeColumn varNameCol = new TreeColumn(varTree, SWT.LEFT | SWT.SINGLE);
		varNameCol.setText(DebugUIMessages.getString("CobolMonitorView.name")); //$NON-NLS-1$
		varNameCol.setWidth(200);
		// COLUMN 2 (value)
		TreeColumn varResultCol = new TreeColumn(varTree, SWT.LEFT | SWT.SINGLE);
		varResultCol.setText(DebugUIMessages.getString("CobolMonitorView.value")); //$NON-NLS-1$
		varResultCol.setWidth(400);
		TreeColumn varPicCol = new TreeColumn(varTree, SWT.LEFT | SWT.SINGLE);
		varPicCol.setText(DebugUIMessages.getString("CobolMonitorView.picUsage")); //$NON-NLS-1$
		varPicCol.setWidth(400);
		Menu varTreePopupMenu = new Menu(varTree);
		varTree.setMenu(varTreePopupMenu);
		
		// popup menu on column (those items that are on top) 
		final MenuItem removeVarMonitor = new MenuItem(varTreePopupMenu, SWT.NONE);
		removeVarMonitor.setText(DebugUIMessages.getString("CobolMonitorView.removeMonitor")); //$NON-NLS-1$
		// Disposes the first selected row together with its subtree, clears the detail pane when
		// the tree becomes empty, and persists the remaining top-level rows.
		removeVarMonitor.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event arg0) {
				TreeItem topItems[] = varTree.getSelection();
				if (topItems.length == 0) {
					return;
				}
				topItems[0].dispose();
				if(varTree.getItemCount() == 0)
					varValueExp.setText(""); //$NON-NLS-1$
			    // Save settings
			    saveSettings();				

			}
		});
		
		// Removes every row of this page only; other programs' pages keep their monitors.
		final MenuItem clearAllMonitors = new MenuItem(varTreePopupMenu, SWT.NONE);
		clearAllMonitors.setText(DebugUIMessages.getString("CobolMonitorView.clearAll")); //$NON-NLS-1$
		clearAllMonitors.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event arg0) {
				varTree.removeAll();
				varValueExp.setText(""); //$NON-NLS-1$
			    // Save settings
			    saveSettings();				
			}
		});

		final MenuItem watchVariable = new MenuItem(varTreePopupMenu, SWT.NONE);
		watchVariable.setText(DebugUIMessages.getString("CobolMonitorView.watchVariable")); //$NON-NLS-1$
		// Sets a data watchpoint on the selected row. An indexed row is first narrowed to its
		// occurrence by calling "idx" with the indexes joined by commas, without a trailing comma:
		// [2,3] gives "2,3", and a null reply abandons the action. If isWatched does not already
		// report it, the variable is marked on the runtime side, a watchpoint marker is created,
		// and the same details are registered through addToLaunch on the target's watchpoint set.
		watchVariable.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event arg0) {
				try {

					TreeItem topItems[] = varTree.getSelection();
					if (topItems.length == 0) 
						return;

					TreeItem selectedItem = topItems[0];
					ElementInfo elInfo = (ElementInfo) selectedItem.getData();
					IJavaObject actualAddr = (IJavaObject) elInfo.varData;

					String idxKeyStr = "";
					if(elInfo.isIndexed) {
						// get proper index
						for(int i = 0; i < elInfo.idxVal.size(); i++) {
							if(i == 0)
								idxKeyStr = elInfo.idxVal.get(i)+"";
							else
								idxKeyStr = idxKeyStr + "," + elInfo.idxVal.get(i);
						}
						IJavaValue iJV_startStr = currDebugTarget.newValue(idxKeyStr);
						//getIndexedVariable
						IJavaValue indexedJV =  currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, actualAddr, "idx", //$NON-NLS-1$
								"(Ljava/lang/String;)Lcom/welbenex/ecs/exec/Variable;", //$NON-NLS-1$
								new IJavaValue[] {iJV_startStr});
						if(indexedJV instanceof JDINullValue || indexedJV == null) {
							return;
						}
						actualAddr = (IJavaObject) indexedJV;
					}

					// make sure it isnt already being watched
					IJavaValue iVal =  currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, actualAddr, "isWatched", "()Z", null); //$NON-NLS-1$ //$NON-NLS-2$
					// The reply is read through its string form, so only text equal to "true", in
					// any case, counts as already watched.
					boolean isWatched = Boolean.parseBoolean(iVal.toString());
					if(isWatched == true)
						return;

					// set var as being watched 
					IJavaValue int_Zero = currDebugTarget.newValue(0);
					IJavaValue emptyStr = currDebugTarget.newValue(""); //$NON-NLS-1$
					currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, actualAddr, "setWatchpointBreak", "(ILjava/lang/String;)V", new IJavaValue[] {int_Zero, emptyStr}); //$NON-NLS-1$ //$NON-NLS-2$

					// add watchpoint marker
					CobolWatchpoint wp = new CobolWatchpoint(cobolFile);
					// With translation on, the row label becomes the watched name; otherwise the
					// runtime qualified name is used.
					if(isTranslateOn()) {
						wp.setVariableName(selectedItem.getText(0));
					} else {
						iVal =  currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, actualAddr, "getQualifiedName", "()Ljava/lang/String;", null);  //$NON-NLS-1$ //$NON-NLS-2$
						String varNameToAdd = iVal.getValueString();
						wp.setVariableName(varNameToAdd);
					}
					// The program name is the declaring type name up to the first "_Prc_":
					// "PAYROLL_Prc_Main" gives "PAYROLL". A name without that marker is used
					// whole.
					wp.setProgramName(currStackFrame.getDeclaringTypeName().split("_Prc_")[0]); //$NON-NLS-1$
					if(elInfo.isIndexed) {
						wp.setIndexVals(idxKeyStr);
					}
					if(actualAddr.getReferenceTypeName().contains("com.welbenex.ecs.exec.DataPointer")) { //$NON-NLS-1$
						wp.setVarType(ElementInfo.dataPointerId);
					}

					IJavaValue programName = currDebugTarget.newValue(wp.getProgramName());
					IJavaValue varName = currDebugTarget.newValue(wp.getVariableName());
					IJavaValue indexProperty = currDebugTarget.newValue(wp.getIndexVals());
					IJavaValue watchBoolean = currDebugTarget.newValue("true"); //$NON-NLS-1$
					IJavaValue int_type = currDebugTarget.newValue(0);
					IJavaValue emptyStr2 = currDebugTarget.newValue(""); //$NON-NLS-1$
					currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, currDebugTarget.getWatchpointSet(), 
							"addToLaunch", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)V", new IJavaValue[] {programName, varName, indexProperty, watchBoolean, int_type, emptyStr2}); //$NON-NLS-1$ //$NON-NLS-2$


				} catch (DebugException e) {
					CDIDebugUIPlugin.errorDialog("Failed to set watchpoint on variable", e); //$NON-NLS-1$
				}
			}
		});

		varTreePopupMenu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {
				// All items start disabled. With a row selected, remove and clear are enabled, and
				// watch only when the launch attribute for data watchpoints equals "1". The Add
				// item is not touched here and stays enabled.
				removeVarMonitor.setEnabled(false);
				clearAllMonitors.setEnabled(false);
				watchVariable.setEnabled(false);
				if(varTree.getSelection().length > 0) {
					removeVarMonitor.setEnabled(true);
					clearAllMonitors.setEnabled(true);
					String launchProperty = currStackFrame.getLaunch().getAttribute(CDIDebugPlugin.PREF_ALLOW_DATA_WATCHPOINTS);
					if(launchProperty != null && launchProperty.equals("1")) //$NON-NLS-1$
						watchVariable.setEnabled(true);
				}
			}
		});

		final MenuItem findNewVar = new MenuItem(varTreePopupMenu, SWT.NONE);
		findNewVar.setText(DebugUIMessages.getString("CobolMonitorView.add")); //$NON-NLS-1$
		findNewVar.addListener(SWT.Selection, new Listener() {
			// srchElement is cleared first because doFindDialog blocks until its shell closes and
			// leaves the field null on cancel. Only a chosen name leads to doMonitorElement.
			public void handleEvent(Event arg0) {
				srchElement = null;
				doFindDialog();
				if(srchElement != null) {
					doMonitorElement();
				}
			}
		});

		varValueExp = new Text(sashForm, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		varValueExp.setFont(_viewFont);
		
		// updateData only walks visible rows, so scrolling can bring in rows it has not visited
		// yet. Resizing and the navigation keys below trigger it for the same reason.
		varTree.getVerticalBar().addListener(SWT.Selection, new Listener() {
		    @Override
		    public void handleEvent(Event arg0) {
		    	updateData();
		    }
		});

		varTree.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseUp(MouseEvent arg0) {
			}
			
			@Override
			public void mouseDown(MouseEvent arg0) {
				xcursor = arg0.x;
				ycursor = arg0.y;				
			}
			
			@Override
			public void mouseDoubleClick(MouseEvent arg0) {
			}
		});
		
		// For when the viewable area of the tree widget changes, like when it is resized
		varTree.addControlListener(new ControlListener() {
			
			@Override
			public void controlResized(ControlEvent arg0) {
				updateData();
			}
			
			@Override
			public void controlMoved(ControlEvent arg0) {
			}
		});



		//// Keyboard listeners
		varTree.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e)
			{
				// Only the listed key codes trigger a refresh; other keys leave the visible rows
				// as they are.
				if(e.keyCode == 16777217 || e.keyCode == 16777218 || e.keyCode == 16777221 || e.keyCode == 16777222 || e.keyCode == 16777223 || e.keyCode == 16777224)
					updateData();
			}
			
		});


		// Loads children when a row is expanded for the first time, which is recognised by its
		// single placeholder child. Occurrence slots get one child per index in their range.
		// Ordinary rows get children from the SMAP tree when translation is on, or from
		// getDirectChildren when it is off, and a level-88 placeholder is replaced by the
		// variable's conditionals. Rows already loaded are left alone, and updateData runs after
		// the handler returns.
		varTree.addTreeListener(new TreeListener() {
			
			@Override
			public void treeExpanded(TreeEvent arg0) {
				isLoading = true;
				TreeItem currParentItem;
				Date now = new Date();
				
				
				currParentItem = (TreeItem) arg0.item;
				ElementInfo elInfo = (ElementInfo) currParentItem.getData();
				// The placeholder is removed before any lookup, so a failed lookup leaves the row
				// without children.
				if(currParentItem.getItemCount() == 1 && currParentItem.getItem(0).getText().equalsIgnoreCase(expandFiller))
				{
					
					currParentItem.removeAll();
					
					Object actualObj = elInfo.varData;
					
					if(elInfo.isCluster)
					{    
						// Each index in the slot's range becomes one row: slot [11-20] gives
						// name[11] to name[20]. The copied info's last index, which updateData
						// appended as 0 when it found the table, is set to the row's index, so [0]
						// becomes [11] for a one-dimensional table.
						for(int i = elInfo.start; i <= elInfo.end; i++)
						{
							TreeItem newClusTreeItem			= new TreeItem(currParentItem, SWT.NONE);
							newClusTreeItem.setText(0, elInfo.name + "[" + i + "]"); //$NON-NLS-1$ //$NON-NLS-2$
							ElementInfo childElInfo				= new ElementInfo(elInfo);
							childElInfo.isIndexed				= true;
							childElInfo.idxVal.set(childElInfo.dim-1, i);
							childElInfo.isVariable				= true;
							childElInfo.isCobol					= true;
							childElInfo.dim						= elInfo.dim;
			
							newClusTreeItem.setData(childElInfo);
						}
					}
					else if(actualObj instanceof JDIObjectValue)
					{
						try {
							// The qualified name is built from the expanded row upward. Labels are
							// joined with "_of_", and everything from the first '[' is cut after
							// each step; slot rows and unindexed occurs headers are skipped. For
							// example, "ADDR" under "REC[3]" under "CUSTOMER" gives
							// "ADDR_of_REC_of_CUSTOMER", looked up in lower case. The walk stops
							// at a row that is neither a variable nor a slot, or at the top.
							if (isTranslateOn()) {
								// Build the qualified name from this item up through its parents
								String parentName			= ""; //$NON-NLS-1$
								TreeItem treeItm			= currParentItem;
								ElementInfo elInfoX 		= (ElementInfo) treeItm.getData();
								while (elInfoX.isVariable || elInfoX.isCluster){
										if(!elInfoX.isCluster && (!elInfoX.isOccurs || elInfoX.isIndexed)) {
											if(parentName.isEmpty())
												parentName = parentName + treeItm.getText(0);
											else
												parentName	= parentName + "_of_" + treeItm.getText(0); //$NON-NLS-1$
											int indxIdx = parentName.indexOf('[');
											if(indxIdx != -1) {
												parentName	= parentName.substring(0, parentName.indexOf('['));
											}
										}
										treeItm			= treeItm.getParentItem();
										if(treeItm == null)
											break;
										elInfoX = (ElementInfo) treeItm.getData();
								}
								CobolVariableElement smapChildren[] = CobolCore.getSmapProgInfo(currStackFrame.getSMAPSourcePath()).getChildren(parentName.toLowerCase());

								// Without SMAP children the row stays empty, since its placeholder
								// is already gone. isLoading is cleared before returning so later
								// refreshes still run.
								if(smapChildren == null) {
									isLoading = false;
									return;
								}
								ElementInfo childElInfo = null;

								// Each child is resolved by name through
								// _debug_getCobolHoverVariable on the frame's top variable. The
								// text after the first '.' of the Java name is passed, or the
								// whole name if it has no '.'.
								CDIVariable currVar			= (CDIVariable) currStackFrame.getTopVariable();
								IJavaObject currObj				= (IJavaObject) currVar.getValue();
								for(int i = 0; i < smapChildren.length; i++)
								{
									IJavaValue hoverJV;
									String uniqueName = String.valueOf(smapChildren[i].getjavaName());
									TreeItem newSubVarTreeItem	= new TreeItem(currParentItem, SWT.NONE);
									IJavaValue mJV_uniqueName = currStackFrame.getCDIDebugTarget().newValue(uniqueName.substring(uniqueName.indexOf('.')+1));
									IJavaValue mJV_fileName = currStackFrame.getCDIDebugTarget().newValue("");
									hoverJV =  currStackFrame.getCDIDebugTarget().sendMessageIDE(viewTitle, currStackFrame, currObj, "_debug_getCobolHoverVariable", 
											"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;", new IJavaValue[] {mJV_uniqueName, mJV_fileName});   //$NON-NLS-1$ 
									
									newSubVarTreeItem.setText(0, String.valueOf(smapChildren[i].getName()));
									childElInfo = new ElementInfo((IJavaObject) hoverJV);
									childElInfo.fileName = elInfo.fileName;
									childElInfo.isVariable = true;
									childElInfo.isCobol = true;
									childElInfo.lastUpdate = now.getTime();
									// Children of an indexed row take its index list and dimension
									// count, so each reads the same occurrence as its parent.
									if(elInfo.isIndexed) {
										childElInfo.isIndexed = true;
										childElInfo.idxVal = ElementInfo.cloneObject(elInfo.idxVal);
										childElInfo.dim = elInfo.dim;
									}
									newSubVarTreeItem.setData(childElInfo);
								
								}
							} else {
								IJavaObject object = (IJavaObject) elInfo.varData;  
								

								IJavaValue resultJV;
								
								// With translation off, the runtime variable lists its own
								// children; a null reply leaves the row empty.
								resultJV =  currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, object, "getDirectChildren", "()[Ljava/lang/Object;", null);  //$NON-NLS-1$ //$NON-NLS-2$

								if(resultJV instanceof JDINullValue || resultJV == null)
								{
									isLoading = false;
									return;
								}
								JDIArrayValue arrVal = (JDIArrayValue)resultJV;
								IJavaValue childrenVals[] = arrVal.getValues();
								IJavaValue slotJV;

								ElementInfo childElInfo = null;
								
								for(int i = 0; i < childrenVals.length; i++)
								{
									// Only object entries become rows. A child whose name starts
									// with the runtime's package prefix is shown as <FILLER>.
									if(childrenVals[i] instanceof IJavaObject) {
										TreeItem newSubVarTreeItem = new TreeItem(currParentItem, SWT.NONE);
										slotJV =  currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, (IJavaObject)childrenVals[i], "getName", "()Ljava/lang/String;", null);  //$NON-NLS-1$ //$NON-NLS-2$
										if(slotJV.getValueString().startsWith("com.welbenex")) { //$NON-NLS-1$
											newSubVarTreeItem.setText(0, "<FILLER>"); //$NON-NLS-1$
										} else {
											newSubVarTreeItem.setText(0, slotJV.getValueString());
										}
										childElInfo = new ElementInfo((IJavaObject) childrenVals[i]);
										childElInfo.fileName = elInfo.fileName;
										childElInfo.isVariable = true;
										childElInfo.isCobol = true;
										childElInfo.lastUpdate = now.getTime();
										if(elInfo.isIndexed) {
											childElInfo.isIndexed = true;
											childElInfo.idxVal = ElementInfo.cloneObject(elInfo.idxVal);
											childElInfo.dim = elInfo.dim;
										}
										newSubVarTreeItem.setData(childElInfo);
									}

								}
							}
						} catch (Exception e) {
							CDIDebugUIPlugin.log(e);
						}
					}
				} else if(currParentItem.getItemCount() == 1 && currParentItem.getItem(0).getText().equalsIgnoreCase(level88Expandfiller)) {
					// Each conditional of the variable becomes a row labelled "[88] " plus its
					// name, with its current truth value in the value column. For an indexed
					// parent the value is read for the parent's occurrence, passed as the
					// comma-terminated index string.
					currParentItem.removeAll();
					
					try {
						
						IJavaObject object = (IJavaObject) elInfo.varData;  

						IJavaValue resultJV;
						
						resultJV =  currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, object, "getConditionals", "()[Ljava/lang/Object;", null);  //$NON-NLS-1$ //$NON-NLS-2$

						JDIArrayValue arrVal = (JDIArrayValue)resultJV;
						IJavaValue childrenVals[] = arrVal.getValues();

						TreeItem newSubVarTreeItem	= null;
						
						String idxKeyStr = "";
						if(elInfo.isIndexed) {
							// get proper index
							for(int i = 0; i < elInfo.idxVal.size(); i++) {
								idxKeyStr = idxKeyStr + elInfo.idxVal.get(i) + ",";
							}					
						}
						
						for(int i = 0; i < childrenVals.length; i++)
						{
							newSubVarTreeItem 			= new TreeItem(currParentItem, SWT.NONE);
							IJavaObject actualJObj		= (IJavaObject)childrenVals[i];
							ElementInfo elInfoX			= new ElementInfo(actualJObj);
							IJavaValue toTextJV			= null;

							if(elInfo.isIndexed) {
								IJavaValue iJV_startStr = currDebugTarget.newValue(idxKeyStr);
								resultJV =  currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, actualJObj, "getNameValue", "(Ljava/lang/String;)Ljava/lang/String;", new IJavaValue[] {iJV_startStr});  //$NON-NLS-1$ //$NON-NLS-2$
								elInfoX.isIndexed = true;
								newSubVarTreeItem.setData(idxKey, idxKeyStr);
								toTextJV =  currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, actualJObj, "toText", "()Ljava/lang/String;", null);  //$NON-NLS-1$ //$NON-NLS-2$
							
							} else {
								resultJV =  currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, actualJObj, "getNameValue", "()Ljava/lang/String;", null);  //$NON-NLS-1$ //$NON-NLS-2$
								toTextJV =  currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, actualJObj, "toText", "()Ljava/lang/String;", null);  //$NON-NLS-1$ //$NON-NLS-2$
							}
							
							String nameVal = resultJV.getValueString();
							// getNameValue replies "name:value". The text before the first ':' is
							// the label and the text after it, up to any next ':', is the value:
							// "IS-VALID:true" gives "[88] IS-VALID" and "true".
							newSubVarTreeItem.setText(0, "[88] " + nameVal.split(":")[0]); //$NON-NLS-1$ //$NON-NLS-2$
							newSubVarTreeItem.setText(1, nameVal.split(":")[1]); //$NON-NLS-1$
							// The toText reply is kept under level88Key, and selecting the row
							// shows its string form in the detail pane.
							newSubVarTreeItem.setData(level88Key, toTextJV);
							
							elInfoX.fileName = elInfo.fileName;
							elInfoX.isInit = true;
							elInfoX.is88 = true;
							elInfoX.isVariable = true;
							elInfoX.isCobol = true;
							elInfoX.isEdit = false;
							elInfoX.lastUpdate = now.getTime();
							newSubVarTreeItem.setData(elInfoX);
						}
					} catch (DebugException e) {
						CDIDebugUIPlugin.log(e);
					}
				}
				isLoading = false;
				// syncExec from a separate thread can only run once the display thread is free
				// again. updateData therefore executes after this expand handler has returned and
				// isLoading is false.
				Thread delay = new Thread(new Runnable() {
	
					@Override
					public void run() {
						Display.getDefault().syncExec(new Runnable() {

							@Override
							public void run() {
								updateData();
							}
							
						});
					}
					
				});
				delay.start();
			}
			
			// Collapsing moves later rows up into view, and they may still need to be filled.
			@Override
			public void treeCollapsed(TreeEvent arg0) {
				updateData();
			}
		});

		// One TreeEditor serves the whole tree; each edit session attaches a new composite to it.
		final TreeEditor editor = new TreeEditor(varTree);

		// Fills the detail pane for the selected row: stored text for level-88 rows, hex detail
		// for COBOL variables, and the value column otherwise. Inline editing starts only when the
		// last mouse press was inside this row's value column and the row is editable.
		varTree.addListener(SWT.Selection, new Listener() 
		{
		      public void handleEvent(Event event) 
		      {
		          final TreeItem item = (TreeItem) event.item;
		          if (item != null)
		          {
					  ElementInfo elementInfo = (ElementInfo)item.getData(); 
					  if(elementInfo != null && elementInfo.is88) {
						  Object selectionName = item.getData(level88Key);
						  varValueExp.setText(selectionName != null ? selectionName.toString() : ""); //$NON-NLS-1$
					  } else if(elementInfo != null && elementInfo.isCobol && elementInfo.isVariable) {
						  setHexDetails(elementInfo);
					  } else {
						  varValueExp.setText(item.getText(1));
					  }

					  if(item.getBounds(1).contains(xcursor,ycursor)) 
		      		  {
						  if(elementInfo != null && elementInfo.isEdit) {
							  final String itemText = item.getText(1);
							  final Composite subControl= new Composite(varTree, SWT.NONE);
							  final Text text = new Text(subControl, SWT.SINGLE);
							  // Keeps the text field and the editor's minimum width matched to the
							  // value column while the column is resized. The listener is removed
							  // again when the editor closes.
							  final Listener columnResizer = new Listener() {
							    public void handleEvent(final Event e) {
							      text.setBounds(1, 1, item.getBounds(1).width - 2, item.getBounds(1).height - 2);
							      editor.minimumWidth = item.getBounds(1).width - 2;
							    }
							  };
									  
							  varTree.getColumn(1).addListener(SWT.Resize, columnResizer);
		
							  subControl.addListener(SWT.Resize, new Listener() {
							    public void handleEvent(final Event e) {
							      text.setBounds(1, 1, item.getBounds(1).width - 2, item.getBounds(1).height - 2);
							    }
							  });
								  
							  // FocusOut and Return commit the typed text, Escape closes without
							  // committing, and Verify re-lays out the editor. Return stores the
							  // text and falls through into the Escape case, so both close the
							  // editor the same way and only Return leaves txtOutput set.
							  Listener textListener = new Listener() 
							  {
								  public void handleEvent(final Event e) 
								  {
								    String txtOutput = null;
								    boolean raiseEvent = false;
								    
								    switch (e.type) 
								    {
								    case SWT.FocusOut:
								      txtOutput = text.getText();
								      varTree.getColumn(1).removeListener(SWT.Resize, columnResizer);
								      subControl.dispose();
								      raiseEvent = true;
								      break;
								    case SWT.Traverse:
								      switch (e.detail) 
								      {
								        case SWT.TRAVERSE_RETURN:
								        	txtOutput = text.getText();
								        case SWT.TRAVERSE_ESCAPE:
								          varTree.getColumn(1).removeListener(SWT.Resize, columnResizer);
								          subControl.dispose();
								          e.doit = false;
								          raiseEvent = true;
								          break;
								      }
								      break;
								    case SWT.Verify:
								    	editor.horizontalAlignment = SWT.LEFT;
								    	editor.minimumWidth = item.getBounds(1).width - 2;
								        editor.layout();
								        break;
								    }
								    
								    // The value column shows type-0 values in double quotes, so
								    // the quotes are stripped before comparing. A shown "ABC" with
								    // its quotes compares as ABC, a bare pair of quotes compares
								    // as empty, and unchanged text is not written back.
								    String compareValue = itemText;
								    
								    if(itemText.startsWith("\"")) {
								    	if(itemText.length() == 2) {
								    		compareValue = "";
								    	} else {
											compareValue = itemText.substring(1,itemText.length()-1);
								    	}
								    }

								    if (raiseEvent == true && txtOutput != null && compareValue.compareTo(txtOutput) != 0)
								    {
										ElementInfo elInfo 			= (ElementInfo)item.getData(); 
										IJavaObject curObj			= (IJavaObject)elInfo.varData; 
										int varType					= 0; // 0 = CDIVariable; 1 = Index
										
										try {
											// Index objects take the text through fromText. Other
											// variables take it through moveIndexedValue with the
											// comma-terminated index list, or through moveNewValue
											// when not indexed.
											if(curObj.getReferenceTypeName().equals("com.welbenex.ecs.exec.Index")) {
												varType = 1;
											}
											
											IJavaValue valToAssign 		= currDebugTarget.newValue(txtOutput);
											
											if(varType != 0) {
												currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, curObj, "fromText", "(Ljava/lang/String;)V", new IJavaValue[] {valToAssign});  //$NON-NLS-1$ //$NON-NLS-2$
											} else {
												if(elInfo.isIndexed) {
								
													String idxKeyStr = "";
													// get proper index
													for(int i = 0; i < elInfo.idxVal.size(); i++) {
														idxKeyStr = idxKeyStr + elInfo.idxVal.get(i) + ",";
													}
													IJavaValue iJV_startStr = currDebugTarget.newValue(idxKeyStr);
													currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, curObj, "moveIndexedValue", //$NON-NLS-1$
															"(Ljava/lang/String;Ljava/lang/String;)V", //$NON-NLS-1$
															new IJavaValue[] {iJV_startStr, valToAssign});

												} else {
													currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, curObj, "moveNewValue", "(Ljava/lang/String;)V", new IJavaValue[] {valToAssign});  //$NON-NLS-1$ //$NON-NLS-2$
												}
											}
											
											// The value and hex detail are read back from the
											// runtime rather than taken from the typed text.
											// lastUpdate is set so that timestamp-based refreshes
											// skip this row until the next stop.
											if(elInfo.isIndexed) {
												item.setText(1,getIndexedValue(elInfo));
											} else {
												item.setText(1,getVariableValue(curObj));
											}
											setHexDetails(elInfo);
										    elInfo.lastUpdate = new Date().getTime();
										    
											// handleDebugEvents picks up this model-specific event
											// with detail 1 and then refreshes all visible
											// elementary rows regardless of their timestamps.
											DebugEvent debugEvent  = new DebugEvent(currDebugTarget, DebugEvent.MODEL_SPECIFIC, 1);
											DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[]{debugEvent}); 
										} catch (DebugException e1) {
											CDIDebugUIPlugin.errorDialog("Failed to update variable value", e1); //$NON-NLS-1$
										}

								    }
								  }
								};
							  
							  text.addListener(SWT.FocusOut, textListener);
							  text.addListener(SWT.Traverse, textListener);
							  text.addListener(SWT.Verify, textListener);
							  editor.setEditor(subControl, item);
							  editor.setColumn(1);

							  // The editor opens on the unquoted value with all of its text
							  // selected.
							  String copy = item.getText(1);
							  if(copy.startsWith("\"")) {
								  if(copy.length() == 2) {
									  copy = "";
								  } else {
									  copy = copy.substring(1,copy.length()-1);
								  }
							  }
							  text.setText(copy);
							  text.selectAll();
							  text.setFocus();

		      		  }
		      		}
		          }
		      }
		});
		
	    
		// The new page is shown and registered before loadSettings runs. updateData runs last so
		// that restored rows are filled.
		baseLayout.topControl = page;
		basePanel.layout();
		
		progTreeMap.put(progId, page);
				
	    // Load settings
	    loadSettings();				

	    updateData();
	}
	
	/**
	 * Reads, once per tree, whether the program's SMAP info uses translation, and caches the
	 * answer under the tree's "ISTRANSLATE" data. If the SMAP info has no variable stack yet and
	 * is still loading, it waits: on the display thread it keeps dispatching events, elsewhere it
	 * sleeps 100 ms per round and stops waiting if interrupted. When there is no SMAP info it
	 * reports an error and returns false without caching, so the next call looks again.
	 */
	final boolean isTranslateOn() {
		Object isTranslateOn	= varTree.getData("ISTRANSLATE"); //$NON-NLS-1$
		if(isTranslateOn == null) {
			CobolSmapProgInfo sVI = CobolCore.getSmapProgInfo(currStackFrame.getSMAPSourcePath());
			if(sVI == null) {
				MessageDialog.openError(null, viewTitle, "Unable to load program SMAP variable info"); //$NON-NLS-1$
				return false;
			}
			if(sVI.getVariableStack() == null) {
				while (sVI.isLoading()) {
				    if (Display.getCurrent() != null) {
				        if (!Display.getDefault().readAndDispatch()) {
				            Display.getDefault().sleep();
				        }
				    } else {
				        try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							break;
						}
				    }
				}
			}
			varTree.setData("ISTRANSLATE", sVI.isTranslateOn()); //$NON-NLS-1$
			return sVI.isTranslateOn();
		} else {
			return (Boolean)isTranslateOn;
		}
	}

	/**
	 * Open a dialog to find a variable to add to the monitor view
	 * 
	 */
	void doFindDialog() {

		// Runs its own event loop until the shell closes, so the caller resumes with srchElement
		// already set. Each change of the search text starts a new searchThread and flags the
		// previous one to stop. Results are listed in pages of resultsLimit rows with a trailing
		// "load more" row.
		final Shell shell = new Shell(Display.getDefault().getActiveShell(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.setSize(400, 340);
		shell.setText(DebugUIMessages.getString("CobolMonitorView.findDialogAdd")); //$NON-NLS-1$
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		shell.setLayout(gridLayout);

		Label label = new Label(shell, SWT.NONE);
		label.setText(DebugUIMessages.getString("CobolMonitorView.findDialogTitle")); //$NON-NLS-1$
		GridData labelLayoutEx = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		labelLayoutEx.horizontalSpan = 3;
		label.setLayoutData(labelLayoutEx);

		final Text regexStr = new Text(shell, SWT.BORDER);
		regexStr.setFont(_viewFont);
		GridData textLayoutEx = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		textLayoutEx.horizontalSpan = 3;
		regexStr.setLayoutData(textLayoutEx);
		final Tree findTree = new Tree(shell, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL
				| SWT.H_SCROLL | SWT.SINGLE | SWT.RADIO);
		GridData findTreeLayoutEx = new GridData(SWT.FILL, SWT.FILL, true, true);
		findTreeLayoutEx.horizontalSpan = 3;
		findTree.setLayoutData(findTreeLayoutEx);

		findTree.setHeaderVisible(true);
		TreeColumn varNameCol = new TreeColumn(findTree, SWT.LEFT | SWT.SINGLE);
		varNameCol.setWidth(350);
		varNameCol.setText(DebugUIMessages.getString("CobolMonitorView.name")); //$NON-NLS-1$
		findTree.setFont(_viewFont);
		
		final Button btnOk = new Button(shell, SWT.PUSH);
		btnOk.setText(DebugUIMessages.getString("CobolMonitorView.monitor")); //$NON-NLS-1$
		btnOk.setLayoutData(new GridData(SWT.LEFT, SWT.BEGINNING, true, false));
		// With translation on, the selected label is mapped to its COBOL qualified name in lower
		// case, the form that doMonitorElement resolves.
		btnOk.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				select = 1;
				if(findTree.getSelectionCount() == 0) {
					srchElement = null;
				} else {
					srchElement = findTree.getSelection()[0].getText();
					if (isTranslateOn()) {
						CobolSmapProgInfo sVI = CobolCore.getSmapProgInfo(currStackFrame.getSMAPSourcePath());
						srchElement = sVI.getCobolQualifiedName(srchElement).toLowerCase();
					}
				}
				shell.close();
			} 
		});

		// Creates another Button
		Button btnCancel = new Button(shell, SWT.PUSH);
		btnCancel.setText(DebugUIMessages.getString("CobolMonitorView.cancel")); //$NON-NLS-1$
		btnCancel.setLayoutData(new GridData(SWT.RIGHT, SWT.BEGINNING, true, false));
		btnCancel.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			} 
		});

		shell.open();

		// Labels currently listed, shared with each searchThread and extended when more results
		// are loaded.
		final List<String> vlist = new ArrayList<String>();
	    
		// Holds the latest search so a new keystroke can flag it with kill while it is still
		// alive. The load-more handler reads its result arrays from this same latest search.
		class modifyListener implements ModifyListener {
			modifyListener() { super(); }
			searchThread search;
			public void modifyText(ModifyEvent e) {
				String srch = regexStr.getText().trim().toLowerCase();
				if(search != null && search.isAlive()) {
					search.kill = true;
				}
				search = new searchThread(CobolMonitorView.this, vlist, findTree, btnOk);
				search.kill = false;
				search.srch = srch;
				search.start();
			}				
		}
		
		final modifyListener mListener = new modifyListener();
		
		// Selection listener for Find Tree
		findTree.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				// Selecting the "load more" row removes it, adds the next results from the latest
				// search, and selects the last row added; a new "load more" row follows if results
				// remain. With 600 results and 250 shown, results 250 to 499 are added with a new
				// "load more" row; the next time, 500 to 599 are added and none follows.
				TreeItem item = (TreeItem)event.item;
				if(item != null) {
					String itemText = item.getText();
					if(!itemText.equalsIgnoreCase(loadMoreResults)) {
						btnOk.setEnabled(true);
					} else { // load more results
						btnOk.setEnabled(false);
						item.dispose();
						try {
							TreeItem addedItem = null;
							findTree.setRedraw(false);
							int endPnt = resultsCntr + resultsLimit;
							if (isTranslateOn()) {
								for(int i = resultsCntr; i < endPnt && i < mListener.search.cobolNames.length; i++, resultsCntr++) {
									vlist.add((String) mListener.search.cobolNames[i]);
									addedItem = new TreeItem(findTree, SWT.NONE);
									addedItem.setText((String) mListener.search.cobolNames[i]);
								}
							} else {
								for(int i = resultsCntr; i < endPnt && i < mListener.search.srchNamevals.length; i++, resultsCntr++) {
									vlist.add(mListener.search.srchNamevals[i].getValueString());
									addedItem = new TreeItem(findTree, SWT.NONE);
									addedItem.setText(mListener.search.srchNamevals[i].getValueString());
								}
							}
								if(addedItem != null)
									findTree.setSelection(addedItem);
						} catch (DebugException e) {
							setStatusError("Failed to load more results: " + e.getMessage()); //$NON-NLS-1$
							CDIDebugUIPlugin.log(e);
						}
						if((isTranslateOn() && resultsCntr < mListener.search.cobolNames.length) || resultsCntr < mListener.search.srchNamevals.length) {
							vlist.add(loadMoreResults);
							TreeItem addedItem = new TreeItem(findTree, SWT.NONE);
							addedItem.setText(loadMoreResults);
						}
						findTree.setRedraw(true);
					}
				}
			}
			
		});

		regexStr.addModifyListener(mListener);
		
		regexStr.setText(""); //$NON-NLS-1$
		
		Display display = Display.getDefault();
		// Blocks the caller until the shell is disposed by OK, Cancel or the window's close
		// button.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	
	}

	/**
	 * Adds srchElement as a monitored row. The name is resolved to a runtime object on the frame's
	 * top variable, and the object's type decides the rest. A Level88 becomes a level-88 row, an
	 * Index skips the child, occurs and dimension queries, and anything else records its child
	 * count, occurs count and dimensions, with each dimension starting at index 1 (two dimensions
	 * give [1,1]). The row is added to the view instance found through the workbench and filled by
	 * that instance's updateData.
	 */
	private void doMonitorElement() {
		ElementInfo elControl = new ElementInfo();
		elControl.isVariable = true;
		elControl.isCobol = true;
		elControl.isInit = true;
		elControl.isEdit = true;
		elControl.name = srchElement;

		CDIVariable currVar			= (CDIVariable) currStackFrame.getTopVariable();
		IJavaObject currObj			= null;
		IJavaValue hoverJV			= null;
		try {
			currObj					= (IJavaObject) currVar.getValue();
			hoverJV					= CDIDebugPlugin.getCobolHoverVariable(srchElement, "", viewTitle, currStackFrame, currObj); //$NON-NLS-1$
		} catch (DebugException e) {
			ECErrorDialog.openError(viewTitle, "DebugException", e); //$NON-NLS-1$
			CDIDebugUIPlugin.log(e);
		}
		// After a failed lookup hoverJV is still null, so the type check below throws and the
		// outer handler reports that the variable could not be added.
		elControl.varData = hoverJV;
		
		try {

			int isIndexedType = 0;
			IJavaObject object = (IJavaObject) elControl.varData;  

			if(object.getReferenceTypeName().equals("com.welbenex.ecs.exec.Level88")) {
				elControl.is88	= true;
			}
			if(object.getReferenceTypeName().equals("com.welbenex.ecs.exec.Index")) {
				isIndexedType	= 1;
			}

			IJavaValue resultJV = null;
			int numChildren		= 0;
			
			if(isIndexedType == 0) {
				if(!elControl.is88) {
					resultJV 			=  currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, object, "getChildrenCount", "()I", null);  //$NON-NLS-1$ //$NON-NLS-2$
					numChildren			= Integer.parseInt(resultJV.toString());
					if(numChildren > 0)
						elControl.isGroup = true;
					
					resultJV 			=  currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, object, "occurs", "()I", null);  //$NON-NLS-1$ //$NON-NLS-2$
					elControl.occursVal	= Integer.parseInt(resultJV.toString());
				}
				
				resultJV 			=  currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, object, "dimensions", "()I", null);  //$NON-NLS-1$ //$NON-NLS-2$
				int dimensions 		= Integer.parseInt(resultJV.toString());
			
				if(dimensions > 0) {
					elControl.isIndexed = true;
					elControl.idxVal.clear();
					
					for(int i = 0; i < dimensions; i++) {
						elControl.idxVal.add(1);
					}
					
					elControl.dim = dimensions;
				}
			}
			
			// show the monitor view
			IWorkbenchPage workbenchPage = CDIDebugUIPlugin.getActivePage();
			String id = "com.welbenex.ecd.debug.ui.views.CobolMonitorView"; //$NON-NLS-1$
			// showView brings the view forward before it is looked up. The row goes to whatever
			// instance findView returns.
			workbenchPage.showView(id);
			IViewPart viewPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("com.welbenex.ecd.debug.ui.views.CobolMonitorView"); //$NON-NLS-1$
			final CobolMonitorView cMV = viewPart.getAdapter(CobolMonitorView.class);

			if(elControl.is88) {
				// The label is "[88] " plus the text before the first upper-case "_OF_":
				// "VALID_OF_REC" gives "[88] VALID".
				cMV.addMonitorItem("[88] " + srchElement.split("_OF_")[0], "", "", elControl, numChildren); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			} else {
				String picUsageString = ""; //$NON-NLS-1$
				if(elControl.isCobol && elControl.isVariable) {
					if(!elControl.isCluster && !elControl.is88) {
						try {
							String[] addtlVarInfo = null;
							// Picture/usage comes from the SMAP info, looked up by srchElement
							// with translation on and by the runtime qualified name otherwise. A
							// FILLER entry is relabelled and made read-only.
							if(isTranslateOn())
								addtlVarInfo = getAddtlVarInfo(srchElement);
							else {
								resultJV 	= currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, (IJavaObject) elControl.varData, "getQualifiedName", "()Ljava/lang/String;", null);  //$NON-NLS-1$ //$NON-NLS-2$
								addtlVarInfo = getAddtlVarInfo(resultJV.getValueString());
							}
							
							if(addtlVarInfo != null) {
								picUsageString = addtlVarInfo[0];
								if(addtlVarInfo[1].equalsIgnoreCase("true")) { //$NON-NLS-1$ 
									srchElement = "FILLER"; //$NON-NLS-1$
									elControl.isEdit = false;
								}
							}
						} catch (DebugException e) {
							setStatusError("Variable added but info incomplete: " + e.getMessage()); //$NON-NLS-1$
							CDIDebugUIPlugin.log(e);
						}
					}
				}
				cMV.addMonitorItem(srchElement, "", picUsageString, elControl, numChildren); //$NON-NLS-1$ //$NON-NLS-1$
			}
			cMV.updateData();
		} catch (Exception e) {
			CDIDebugUIPlugin.errorDialog("Failed to add variable to monitor", e); //$NON-NLS-1$
		}
		
	}


	/**
	 * Returns the picture/usage string and the FILLER flag as text. It returns null when there is
	 * no frame, no SMAP info, no variable stack or no match. With translation on it is a direct
	 * lookup by lower-cased name. Otherwise the name is split on "_of_":
	 * "amount_of_rec_of_customer" becomes ["amount","rec","customer"], and searchVarInGroup looks
	 * for "customer" first, among the children of each node two levels below the stack root, then
	 * moves inward.
	 */
	private String[] getAddtlVarInfo(String varName) {
		
		if(currStackFrame == null)
			return null;
		
		String pathToVar[] = varName.toLowerCase().split("_of_"); //$NON-NLS-1$
		CobolSmapProgInfo sVI = CobolCore.getSmapProgInfo(currStackFrame.getSMAPSourcePath());
		if(sVI == null)
			return null;
		
		CobolVariableElement ceStack = sVI.getVariableStack();
		
		if(ceStack == null)
			return null;
		
		if (sVI.isTranslateOn()) {
			Object d = sVI.getCobol2JavaVar(varName.toLowerCase());
			if(d instanceof CobolVariableElement) {
				return new String[] { String.valueOf(((CobolVariableElement) d).getPicString()), String.valueOf(((CobolVariableElement) d).isFiller()) };
			}
		} else {		
			for(CobolVariableElement ce : ceStack.getChildren()) {

				CobolVariableElement ceArray[] = ce.getChildren();
				if(ceArray != null) {
					for(CobolVariableElement ce2 : ceArray) {
						String[] result = searchVarInGroup(ce2, pathToVar.length-1, pathToVar);
						if(result != null) {
							return result;
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Finds pathToVar[idx] among the node's children, comparing the part of each name before its
	 * first space, ignoring case and skipping FILLER entries. At idx 0 it returns the match's
	 * picture string; otherwise it recurses into the match with idx minus one. Only the first
	 * matching child is followed, and since FILLER children are skipped, the returned flag here is
	 * always "false".
	 */
	private String[] searchVarInGroup(CobolVariableElement ceNode, int idx, String pathToVar[]) {
		String result[] = null;
		CobolVariableElement ceArray[] = ceNode.getChildren();
		if(ceArray != null) {
			for(CobolVariableElement ce3 : ceArray) {
				if(!ce3.isFiller() && String.valueOf(ce3.getName()).split(" ")[0].equalsIgnoreCase(pathToVar[idx])) { //$NON-NLS-1$
					if(idx == 0) {
						return new String[] { String.valueOf(ce3.getPicString()), String.valueOf(ce3.isFiller()) };
					} else {
						idx--;
						return searchVarInGroup(ce3, idx, pathToVar);

					}
				}
			}
		}
		return result;
	}
	
	private void loadSettings()
	{
		// Load settings
		projSettings = new DialogSettings("Project"); //$NON-NLS-1$
		filename = currDebugTarget.getLaunch().getAttribute(IJavaLaunchConfigurationConstants.ATTR_WORKING_DIRECTORY) + File.separatorChar + "ProjSettings.xml"; //$NON-NLS-1$
		String projName = currDebugTarget.getLaunch().getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME);
		String progName;

		try {
		progName = this.currStackFrame.getDeclaringTypeName().split("_Prc_")[0]; //$NON-NLS-1$
		
		projSettings.load(filename);

		launchSettings = projSettings.getSection(projName + "@" + progName); //$NON-NLS-1$
		String[] s = null;

		if(launchSettings != null)
			s = launchSettings.getArray("Monitors"); //$NON-NLS-1$

		if(s != null)
		{
			// grab the top variable of the current stack frame
			IJavaObject dataPList = (IJavaObject) ((CDIVariable) currStackFrame.getTopVariable()).getValue();
			
			for(int i = 0; i < s.length; i++) {
				String[] parts = s[i].split("@@"); //$NON-NLS-1$
				String picUsageString = ""; //$NON-NLS-1$
				ElementInfo relateInfo = new ElementInfo();

				if(isTranslateOn()) {
					relateInfo.deserialize(parts[2]);
					IJavaValue varJV = null;
					// With translation on, the stored label is the lookup name, with " of " turned
					// into "_of_". deserialize restores the flags from the third part.
					varJV = CDIDebugPlugin.getCobolHoverVariable(parts[0].replaceAll(" of ", "_of_"), "", viewTitle, currStackFrame, dataPList); //$NON-NLS-1$ //$NON-NLS-2$
					relateInfo.varData = varJV;

					// An entry that no longer resolves is skipped. Later entries are still
					// restored.
					if(relateInfo.varData instanceof JDINullValue || relateInfo.varData == null) {
						continue;
					}
					if(parts.length == 3 && relateInfo.varData != null)
					{
						if(relateInfo.isCobol && relateInfo.isVariable) {
							if(!relateInfo.isCluster && !relateInfo.is88) {
								String[] addtlVarInfo = getAddtlVarInfo(parts[0].replaceAll(" of ", "_of_")); //$NON-NLS-1$
								if(addtlVarInfo != null) {
									picUsageString = addtlVarInfo[0];
									if(addtlVarInfo[1].equalsIgnoreCase("true")) { //$NON-NLS-1$
										parts[0] = "FILLER"; //$NON-NLS-1$
										relateInfo.isEdit = false;
									}
								}
							}
						}
						// parts[1], the saved child count, decides whether the row gets a
						// placeholder or occurrence slots.
						addMonitorItem(parts[0], "", picUsageString, relateInfo, Integer.parseInt(parts[1])); //$NON-NLS-1$
					} 
				
				} else {
					IJavaValue varJV = null;
					// With translation off, deserialize both restores the flags and returns the
					// runtime name that saveSettings stored, and that name is looked up instead of
					// the label.
					varJV = CDIDebugPlugin.getCobolHoverVariable(relateInfo.deserialize(parts[2]), "", viewTitle, currStackFrame, dataPList); //$NON-NLS-1$
					relateInfo.varData = varJV;

					if(relateInfo.varData instanceof JDINullValue || relateInfo.varData == null) {
						continue;
					}
					if(parts.length == 3 && relateInfo.varData != null)
					{
						if(relateInfo.isCobol && relateInfo.isVariable) {
							if(!relateInfo.isCluster && !relateInfo.is88) {
								try {
									IJavaValue resultJV 	= currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, (IJavaObject) relateInfo.varData, "getQualifiedName", "()Ljava/lang/String;", null);  //$NON-NLS-1$ //$NON-NLS-2$

									String[] addtlVarInfo	= getAddtlVarInfo(resultJV.getValueString());
									if(addtlVarInfo != null) {
										picUsageString = addtlVarInfo[0];
										if(addtlVarInfo[1].equalsIgnoreCase("true")) { //$NON-NLS-1$
											parts[0] = "FILLER"; //$NON-NLS-1$
											relateInfo.isEdit = false;
										}
									}
								} catch (DebugException e) {
									CDIDebugUIPlugin.log(e);
								}
							}
						}
						addMonitorItem(parts[0], "", picUsageString, relateInfo, Integer.parseInt(parts[1])); //$NON-NLS-1$
					}
				}
			}
		}
		} catch(Exception e) {
			// Nothing.
		}

	}
	
	/**
	 * Save the monitored items
	 */
	private void saveSettings() {
		// Writes one entry per top-level row as "label@@childCount@@info". info is
		// ElementInfo.serialize of the row's name: the label itself with translation on, otherwise
		// the runtime name (getName for level-88 objects, getQualifiedName for others). The child
		// count is the row's current item count, so a placeholder counts as one. If building any
		// entry fails, nothing is written.
		String rslts[] = null; 
		try {
			TreeItem items[] = varTree.getItems();
			String monElementInfo = null;
			String monElements = null;
			ElementInfo relateInfo;
			rslts = new String[items.length];
			if(items != null) {
				for(int i = 0; i < items.length; i++) {
					relateInfo = (ElementInfo) items[i].getData();					
					if(isTranslateOn()) {
						monElementInfo = relateInfo.serialize(items[i].getText(0));
						monElements = items[i].getText(0) + "@@" + items[i].getItemCount() + "@@" + monElementInfo; //$NON-NLS-1$ //$NON-NLS-2$
					} else {
						IJavaObject object = (IJavaObject)relateInfo.varData;
						IJavaValue elNameJV;
						if(object.getReferenceTypeName().equals("com.welbenex.ecs.exec.Level88")) {
							elNameJV =  currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, object, "getName", "()Ljava/lang/String;", null);  //$NON-NLS-1$ //$NON-NLS-2$
						} else {
							elNameJV =  currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, object, "getQualifiedName", "()Ljava/lang/String;", null);  //$NON-NLS-1$ //$NON-NLS-2$
						}
						monElementInfo = relateInfo.serialize(elNameJV.getValueString());
						monElements = items[i].getText(0) + "@@" + items[i].getItemCount() + "@@" + monElementInfo; //$NON-NLS-1$ //$NON-NLS-2$

					}
					rslts[i] = monElements;
				}
			}
		} catch(Exception e) {
			return;
		}
		try {
			projSettings = new DialogSettings("Project"); //$NON-NLS-1$
			filename = currDebugTarget.getLaunch().getAttribute(IJavaLaunchConfigurationConstants.ATTR_WORKING_DIRECTORY) + File.separatorChar + "ProjSettings.xml"; //$NON-NLS-1$
			
			String projName = currDebugTarget.getLaunch().getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME);
			String progName  = currStackFrame.getDeclaringTypeName().split("_Prc_")[0]; //$NON-NLS-1$
			// An existing file is loaded first so other programs' sections survive. addNewSection
			// then puts a fresh section under this key, which replaces the old list. A missing or
			// unreadable file starts from empty settings.
			try {
				projSettings.load(filename);
				launchSettings = projSettings.addNewSection(projName + "@" + progName); //$NON-NLS-1$
			} catch(IOException e) {
	            launchSettings = projSettings.addNewSection(projName + "@" + progName); //$NON-NLS-1$
			}
            launchSettings.put("Monitors", rslts); //$NON-NLS-1$
            projSettings.save(filename);				
		} catch(Exception e) {
			CDIDebugUIPlugin.errorDialog("Failed to save monitor settings", e); //$NON-NLS-1$
		}
			
	}

	/**
	 * Passes the indexes in the form "(2, 3)" for [2,3], or an empty key when the row is not
	 * indexed. Nothing is written once the pane is disposed.
	 */
	private void setHexDetails(ElementInfo elementInfo) {
			String extHexKey = ""; //$NON-NLS-1$
			IJavaObject object = (IJavaObject)elementInfo.varData;
			if(elementInfo.isIndexed) {
				String idxKeyStr = "("; //$NON-NLS-1$
				for(int i = 0; i < elementInfo.idxVal.size(); i++) {
					if(i != 0)
						idxKeyStr = idxKeyStr + ", "; //$NON-NLS-1$
					idxKeyStr = idxKeyStr + elementInfo.idxVal.get(i);
				}
				extHexKey = idxKeyStr + ")"; //$NON-NLS-1$
			}
			if(!varValueExp.isDisposed())
				varValueExp.setText(CobolDetailFormattersManager.getHexDetail(object, extHexKey, currStackFrame.getCobolThread()));
	}
	
	/**
	 * Update all viewable items
	 */
	public void updateData()
	{	
		// Walks the visible rows only. Starting at the top row's value cell, it probes one item
		// height lower each time until no row is hit. A row seen for the first time is classified
		// and filled. An already filled elementary row is re-read when externalViewUpdate is set
		// or its lastUpdate is not after debugTimeStamp, and turns red when its value changed.
		// Finally the detail pane follows the selection.
		if(isLoading)
			return;

		if(varTree == null || varTree.isDisposed())
			return;
		
		if(varTree.getItemCount() == 0)
			return;

		TreeItem currItem;
		int xAxis = varTree.getTopItem().getBounds(1).x;
		int yAxis = varTree.getTopItem().getBounds(1).y;
		int itemHeight = varTree.getItemHeight();
		
		ElementInfo elInfo 	= null;
		while(true){
					currItem = varTree.getItem(new Point(xAxis, yAxis));
					if(currItem == null) {
						break;
					}
					elInfo = (ElementInfo) currItem.getData();

					// isInit is set before any runtime call, so a row whose first fill fails is
					// not retried on later walks.
					if(elInfo != null && elInfo.isInit == false)
					{
						elInfo.isInit = true;
						IJavaValue resultJV;
						IJavaObject object = (IJavaObject) elInfo.varData;
						boolean occursFound = false;
							// true when the variable is an Index
							boolean isIndexed = false;
							try{
								int numChildren = 0;
								// Index objects have no children, so the child count query is
								// skipped and the value is later read through toText.
								if(object.getReferenceTypeName().equals("com.welbenex.ecs.exec.Index")) {
									isIndexed = true;
									resultJV  = null;
								} else {
									resultJV 			=  currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, object, "getChildrenCount", "()I", null);  //$NON-NLS-1$ //$NON-NLS-2$
									numChildren			= Integer.parseInt(resultJV.toString());
								}
								if(numChildren > 0)
								{
									elInfo.isGroup = true;
									int numCDICDIVariableDimensions = Integer.parseInt(currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, object, "dimensions", "()I", null).toString());  //$NON-NLS-1$ //$NON-NLS-2$
									boolean isArray = Boolean.parseBoolean(currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, object, "isArray", "()Z", null).toString());  //$NON-NLS-1$ //$NON-NLS-2$
									// An array whose dimension count differs from the row's dim is
									// a table not yet split, e.g. dimensions 1 against dim 0. Rows
									// made from its slots carry dim 1 and so are read as values.
									if(isArray && numCDICDIVariableDimensions != elInfo.dim) {
										occursFound	= true;
										elInfo.isOccurs = true;
									} else {
										TreeItem childItem = new TreeItem(currItem, SWT.NONE); 
										childItem.setText(0, expandFiller);
									}
								}
								else
								{
									// An indexed elementary row reads the value of its own
									// occurrence. It gets a level-88 placeholder when the variable
									// has conditionals.
									if(elInfo.isIndexed) {
										int numCDICDIVariableDimensions = Integer.parseInt(currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, object, "dimensions", "()I", null).toString());  //$NON-NLS-1$ //$NON-NLS-2$
										boolean isArray = Boolean.parseBoolean(currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, object, "isArray", "()Z", null).toString());  //$NON-NLS-1$ //$NON-NLS-2$
										if(isArray && numCDICDIVariableDimensions != elInfo.dim) {
											occursFound	= true;
											elInfo.isOccurs = true;
										} else {
											currItem.setText(1, getIndexedValue(elInfo));
											boolean isCond88 =  Boolean.parseBoolean(currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, object, "isConditional", "()Z", null).toString());  //$NON-NLS-1$ //$NON-NLS-2$
											if(isCond88) {
												TreeItem childTreeItem			= new TreeItem(currItem, SWT.NONE);
												childTreeItem.setText(0, level88Expandfiller);
											}
										}
									} else {
										if(!isIndexed)
											resultJV =  currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, object, "isArray", "()Z", null);  //$NON-NLS-1$ //$NON-NLS-2$
										// resultJV holds the isArray reply here; for an Index it
										// is null, and the isIndexed test keeps it from being
										// read.
										if(!isIndexed && Boolean.parseBoolean(resultJV.toString()) ) {
											occursFound	= true;
											elInfo.isOccurs = true;
										} else {
											if(isIndexed) {
												currItem.setText(1,getVariableValue(currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, object, "toText", "()Ljava/lang/String;", null).getValueString()));  //$NON-NLS-1$ //$NON-NLS-2$
											} else {
												currItem.setText(1,getVariableValue(object));
												String resultJVS = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, object, "isConditional", "()Z", null).toString();  //$NON-NLS-1$ //$NON-NLS-2$
												boolean isCond88 =  Boolean.parseBoolean(resultJVS);
												if(isCond88) {
													TreeItem childTreeItem = new TreeItem(currItem, SWT.NONE);
													childTreeItem.setText(0, level88Expandfiller);
												}
											}
										}
									}
								}

								// A table gains one dimension with a placeholder index 0, its
								// label becomes e.g. "ITEM occurs 25 times", and its ranges of ten
								// are added as children. name keeps the label without that suffix,
								// for the slot labels.
								if(occursFound)
								{
									if(elInfo.isVariable && !elInfo.isGroup && !elInfo.isOccurs)
										currItem.setText(1,getVariableValue(object));

									elInfo.dim++;
									elInfo.idxVal.add(0);
									resultJV 			=  currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, object, "occurs", "()I", null);  //$NON-NLS-1$ //$NON-NLS-2$
									int numOCC 			= Integer.parseInt(resultJV.toString());
									elInfo.occursVal 	= numOCC;
									elInfo.name			= currItem.getText(0);
									
									String tmpText = currItem.getText(0) + " occurs " + numOCC + " times";    //$NON-NLS-1$ //$NON-NLS-2$
									currItem.setText(0, tmpText);
									
									doOccursSlots(currItem, elInfo);
								}
							} catch(DebugException e) {
								setStatusError("Unable to show variable: " + e.getMessage()); //$NON-NLS-1$
								CDIDebugUIPlugin.log(e);
							}
						
						
						// Pointer-usage variables are never made editable, whatever the checks
						// above found.
						resultJV  = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, object, "isUsagePointer", "()Z", null);  //$NON-NLS-1$ //$NON-NLS-2$
						boolean isPrc = false;
						if( resultJV != null) {
							try {
								isPrc = Boolean.parseBoolean(resultJV.getValueString());
							} catch (DebugException e) {
								setStatusError("Unable to check variable type: " + e.getMessage()); //$NON-NLS-1$
								CDIDebugUIPlugin.log(e);
							}
						}
						
						if(!isPrc && elInfo.isCobol && elInfo.isVariable && !elInfo.isGroup && !elInfo.isOccurs) {
							elInfo.isEdit = true;
						}
						

						// Picture/usage is filled on the first visit. A FILLER row is relabelled
						// "FILLER" and made read-only.
						if(elInfo.isCobol && elInfo.isVariable) {
							if(!elInfo.isCluster && !elInfo.is88) {
								try {
									String[] addtlVarInfo = null;
									if(isTranslateOn()) {
										addtlVarInfo = getAddtlVarInfo(currItem.getText(0));
									} else {
										resultJV 	= currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, object, "getQualifiedName", "()Ljava/lang/String;", null);  //$NON-NLS-1$ //$NON-NLS-2$
										addtlVarInfo = getAddtlVarInfo(resultJV.getValueString());
									}
									if(addtlVarInfo != null) {
										currItem.setText(2, addtlVarInfo[0]);
										if(addtlVarInfo[1].equalsIgnoreCase("true")) { //$NON-NLS-1$
											currItem.setText(0, "FILLER"); //$NON-NLS-1$
											elInfo.isEdit = false;
										}
								    }
								} catch (DebugException e) {
									setStatusError("Unable to get variable info: " + e.getMessage()); //$NON-NLS-1$
									CDIDebugUIPlugin.log(e);
								}
							}
						}
						
					} else if(elInfo != null && elInfo.isVariable && elInfo.isGroup == false && elInfo.isOccurs == false && (externalViewUpdate || debugTimeStamp >= elInfo.lastUpdate)) {
						
						// Refresh the value of an already initialized elementary item
						IJavaObject object = (IJavaObject) elInfo.varData;	
						
						// Only elementary, non-occurs rows reach this refresh. A level-88 value is
						// the text after the first ':' of the "name:value" reply.
						String currValue = null;
						
						IJavaValue resultJV = null;
						if(elInfo.is88) {
							try {
								if(elInfo.isIndexed) {

									// For an indexed level-88 row, the index list stored under
									// idxKey selects the occurrence.
									String extIdxKeyStr = currItem.getData(idxKey).toString();
									IJavaValue iJV_startStr = currDebugTarget.newValue(extIdxKeyStr);
									resultJV =  currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, object, "getNameValue", "(Ljava/lang/String;)Ljava/lang/String;", new IJavaValue[] {iJV_startStr});  //$NON-NLS-1$ //$NON-NLS-2$
								} else {
									resultJV =  currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, object, "getNameValue", "()Ljava/lang/String;", null);  //$NON-NLS-1$ //$NON-NLS-2$
								}
								currValue = resultJV.getValueString().split(":")[1];  //$NON-NLS-1$
							} catch (DebugException e) {
								setStatusError("Unable to show level-88 value: " + e.getMessage()); //$NON-NLS-1$
								CDIDebugUIPlugin.log(e);
								currValue = null;
							}
						} else {
							if(elInfo.isIndexed) {
								currValue = getIndexedValue(elInfo);
							} else {
								currValue = getVariableValue(object);
							}
						}
						
						// Assuming currItem is not null.
						String itemValue = currItem.getText(1);
						if(currValue != null && itemValue.compareTo(currValue) != 0)
						{
							// A row whose lastUpdate is still zero gets its first value without
							// being marked. Later changes turn red and stay in colorList until
							// refreshData resets them.
							if(elInfo.lastUpdate != 0) { 
								currItem.setForeground(1, currItem.getDisplay().getSystemColor(SWT.COLOR_RED));
							    colorList.add(currItem);
							}
							currItem.setText(1, currValue);
						    elInfo.lastUpdate = new Date().getTime();
						}
					}
					
					yAxis = yAxis + itemHeight;
				}
					
		// The detail pane follows the selected row by the same rules as the selection listener, so
		// it shows values read in this walk.
		TreeItem listItems[] = varTree.getSelection();
			
		if(listItems.length > 0)
		{
			elInfo = (ElementInfo) listItems[0].getData();
			if(elInfo != null && elInfo.is88) {
				Object selectionName = listItems[0].getData(level88Key);
				varValueExp.setText(selectionName != null ? selectionName.toString() : ""); //$NON-NLS-1$
			} else if(elInfo != null && elInfo.isCobol && elInfo.isVariable) {
				setHexDetails(elInfo);
			} else {
				varValueExp.setText(listItems[0].getText(1));
			}
		}
			
	}

	/**
	 * Adds one child per group of ten occurrences, labelled name[first-last] and given a
	 * placeholder; any remainder gets a shorter final group. occursVal 25 gives [1-10], [11-20]
	 * and [21-25], 10 gives only [1-10], and 0 or less adds nothing. Slot infos are marked
	 * initialized, so updateData does not classify them.
	 */
	void doOccursSlots(TreeItem currItem, ElementInfo elInfo) {
		int startIdx = 0;
		int dim = elInfo.occursVal / 10;
		if(dim > 0) {
			for (int i = 1; i <= dim; i++) {
				TreeItem newOccItem1			= new TreeItem(currItem, SWT.NONE);
				TreeItem newOccItem1A			= new TreeItem(newOccItem1, SWT.NONE);
				newOccItem1A.setText(0, expandFiller);
				startIdx = i * 10;
				startIdx = startIdx - 9;
				newOccItem1.setText(0, elInfo.name + "[" + startIdx + "-" + (i*10)+"]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				ElementInfo childElInfo2			= new ElementInfo(elInfo);
				childElInfo2.start				= startIdx;
				childElInfo2.end				= (i*10);
				childElInfo2.isInit				= true;
				childElInfo2.isCluster			= true;
				childElInfo2.name				= elInfo.name;
				newOccItem1.setData(childElInfo2);
			}
		}
		
		int remainder = elInfo.occursVal % 10;
		if(remainder > 0) {
			TreeItem newOccItem1			= new TreeItem(currItem, SWT.NONE);
			TreeItem newOccItem1A			= new TreeItem(newOccItem1, SWT.NONE);
			newOccItem1A.setText(0, expandFiller);
			ElementInfo childElInfo2		= new ElementInfo(elInfo);
			childElInfo2.start				= ((dim * 10) + 1);
			childElInfo2.end				= ((dim * 10) + remainder);
			newOccItem1.setText(0, elInfo.name + "[" + childElInfo2.start + "-" + childElInfo2.end + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			childElInfo2.isInit				= true;
			childElInfo2.isCluster			= true;
			childElInfo2.name				= elInfo.name;
			newOccItem1.setData(childElInfo2);		
		}
		
	}
	
	/**
	 * Asks the runtime for the value at the row's indexes, passed as "2,3," for [2,3]. A null
	 * reply yields the localized error prefix followed by that index text and " !!!>".
	 */
	String getIndexedValue(ElementInfo elInfo) {
		
		IJavaObject object = (IJavaObject) elInfo.varData;	
		String idxKeyStr = "";
		for(int i = 0; i < elInfo.idxVal.size(); i++) {
			idxKeyStr = idxKeyStr + elInfo.idxVal.get(i) + ",";
		}
		IJavaValue iJV_startStr = currDebugTarget.newValue(idxKeyStr);
	
		IJavaValue resultJV = 	currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, object, "getIndexedValue", //$NON-NLS-1$
				"(Ljava/lang/String;)Ljava/lang/String;", //$NON-NLS-1$
				new IJavaValue[] {iJV_startStr});
		
		if(resultJV instanceof JDINullValue || resultJV == null) {
			return DebugUIMessages.getString("CobolMonitorView.idxValueExtractErr") + idxKeyStr + " !!!>";
		} else {
			return resultJV.toString();
		}
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPart#createPartControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createPartControl(Composite parent) {
		// The font preference is read as "name::height::style" and turned into the view font. Only
		// the stacked base panel and the part listener are set up here; program pages appear once
		// a COBOL frame is selected.
		IPreferenceStore preferenceStore = CobolPlugin.getDefault().getPreferenceStore();
		String[] fontInfo = preferenceStore.getString("CobolIDEFontsPrefPage.MonitorViewFont").split("::"); //$NON-NLS-1$ //$NON-NLS-2$
		_viewFont = new Font(parent.getDisplay(), fontInfo[0], Integer.valueOf(fontInfo[1]), Integer.valueOf(fontInfo[2]));

		// On a change of the font preference, a new font is built on the display thread and set on
		// every child of each live page's sash, and then the old font is disposed. Pages without a
		// sash, such as the empty filler page, are skipped.
		_fontListener = (event) -> {
			if ("CobolIDEFontsPrefPage.MonitorViewFont".equals(event.getProperty())) { //$NON-NLS-1$
				Display.getDefault().asyncExec(() -> {
					String[] fontInfo2 = event.getNewValue().toString().split("::"); //$NON-NLS-1$
					Font font = new Font(Display.getCurrent(), fontInfo2[0], Integer.valueOf(fontInfo2[1]), Integer.valueOf(fontInfo2[2])); 
					if(progTreeMap != null) {
						for (Composite c : progTreeMap.values()) {
							if(c != null && !c.isDisposed()) {
								Control[] children2 = c.getChildren();
								if(children2.length == 0 || !(children2[0] instanceof SashForm))
									continue;
								Control[] sChildren = ((SashForm)children2[0]).getChildren();
								for(Control c2 : sChildren) {
									if(!c2.isDisposed())
										c2.setFont(font);
								}
							}
						}
					}
					
					if (_viewFont!=null) _viewFont.dispose();
					_viewFont = font;
				});
			}
		};
		preferenceStore.addPropertyChangeListener(_fontListener);
		
	    updateTree = false;
		isCobolStack = false;
		progTreeMap = new HashMap<String, Composite>();

		this.basePanel = new Composite(parent, SWT.BORDER);
		baseLayout = new StackLayout();
		this.basePanel.setLayout(baseLayout);
		
		// Reacts only to this view's id. partOpened starts selection tracking, creates the empty
		// "@FILLER@" page and, if the Debug view has a COBOL frame selected, builds that frame's
		// page. partVisible rebinds to the selected frame's page, building it if missing.
		// partHidden and partClosed stop updates.
		cobolVarViewPartListener = new IPartListener2() {
			
			@Override
			public void partVisible(IWorkbenchPartReference partRef) {
				// Becoming visible resets debugTimeStamp, so every visible elementary row is
				// re-read against the Debug view's current frame.
				if(partRef.getId().equalsIgnoreCase("com.welbenex.ecd.debug.ui.views.CobolMonitorView")) { //$NON-NLS-1$
					viewVisible = true;
					IWorkbenchPage workbenchPage = getSite().getPage();
					ISelection sel = workbenchPage.getSelection("org.eclipse.debug.ui.DebugView"); //$NON-NLS-1$
					if(sel instanceof IStructuredSelection)
					{
						IStructuredSelection ssel = (IStructuredSelection)sel;
						Object obj = ssel.getFirstElement();
						if(obj instanceof ICobolStackFrame) {
							Date now = new Date();
							debugTimeStamp = now.getTime();
							currStackFrame = (CDIStackFrame) obj;
							currDebugTarget = currStackFrame.getCDIDebugTarget();
							Composite varContext = progTreeMap.get(currStackFrame.getUniqueProgID());
							if(varContext == null || varContext.isDisposed()) {
								createProgTreeView(currStackFrame.getUniqueProgID(), currStackFrame.getSMAPSourcePath());
							} else {
								// A page's first child is its SashForm, whose Tree and Text become
								// varTree and varValueExp.
								Control children[] = ((SashForm)varContext.getChildren()[0]).getChildren();
								for(int i = 0; i < children.length; i++) {
									if(children[i] instanceof Tree)
										varTree = (Tree)children[i];
									if(children[i] instanceof Text)
										varValueExp = (Text)children[i];
								}
								baseLayout.topControl = varContext;
								basePanel.layout();
							}
							updateData();
						}
					}
				}
			}
			
			@Override
			public void partOpened(IWorkbenchPartReference partRef) {
				if(partRef.getId().equalsIgnoreCase("com.welbenex.ecd.debug.ui.views.CobolMonitorView")) { //$NON-NLS-1$
					updateTree = true;
					getSite().getPage().addSelectionListener(listener);
					page = new Composite(basePanel, SWT.NONE);
					page.setLayout(new FillLayout());
					baseLayout.topControl = page;
					basePanel.layout();
					// This empty page is the one TERMINATE brings back to the top.
					progTreeMap.put("@FILLER@", page); //$NON-NLS-1$

					IWorkbenchPage workbenchPage = getSite().getPage();
					Object sel = workbenchPage.getSelection("org.eclipse.debug.ui.DebugView"); //$NON-NLS-1$
					if(sel instanceof IStructuredSelection)
					{
						IStructuredSelection ssel = (IStructuredSelection)sel;
						Object obj = ssel.getFirstElement();
						if(obj instanceof ICobolStackFrame) {
							Date now = new Date();
							debugTimeStamp = now.getTime();
							currStackFrame = (CDIStackFrame) obj;
							currDebugTarget = currStackFrame.getCDIDebugTarget();
							createProgTreeView(currStackFrame.getUniqueProgID(), currStackFrame.getSMAPSourcePath());
						}
					}	
				}
			}
			
			@Override
			public void partInputChanged(IWorkbenchPartReference partRef) {
			}
			
			@Override
			public void partHidden(IWorkbenchPartReference partRef) {
				if(partRef.getId().equalsIgnoreCase("com.welbenex.ecd.debug.ui.views.CobolMonitorView")) { //$NON-NLS-1$
					viewVisible = false;
				}
			}
			
			@Override
			public void partDeactivated(IWorkbenchPartReference partRef) {
			}
			
			@Override
			public void partClosed(IWorkbenchPartReference partRef) {
				if(partRef.getId().equalsIgnoreCase("com.welbenex.ecd.debug.ui.views.CobolMonitorView")) { //$NON-NLS-1$
					updateTree = false;
					getSite().getPage().removeSelectionListener(listener);
				}
			}
			
			@Override
			public void partBroughtToTop(IWorkbenchPartReference partRef) {
			}
			
			@Override
			public void partActivated(IWorkbenchPartReference partRef) {
			}
		};
		
		getSite().getPage().addPartListener(cobolVarViewPartListener);
	}

	/**
	 * Follows Debug view selections. Only COBOL frames count; a frame of the program last handled,
	 * or one whose program id has no ':', is ignored. While the view is hidden the program is only
	 * remembered; otherwise the page is switched or built, and then refreshed.
	 */
	ISelectionListener listener = new ISelectionListener() {
		public void selectionChanged(IWorkbenchPart p, ISelection sel) {

			if(!(sel instanceof IStructuredSelection)) {
				return;
			}
			
			IStructuredSelection ssel = (IStructuredSelection)sel;
			Object obj = ssel.getFirstElement();
			
			if(!p.getSite().getId().equalsIgnoreCase("org.eclipse.debug.ui.DebugView")) { //$NON-NLS-1$
				return;
			}
			
			if(obj instanceof ICobolStackFrame)
			{
				isCobolStack = true;
				String currProgId = ((CDIStackFrame)obj).getUniqueProgID();
				if(currProgId.indexOf(':') == -1 || currProgId.equalsIgnoreCase(currDebugProg)) {
					return;
				} else {
					currDebugProg = currProgId;
				}
			}
			else
			{
				isCobolStack = false;
				return;
			}
			
			if(viewVisible) {
				Date now = new Date();
				debugTimeStamp = now.getTime();
				currStackFrame = (CDIStackFrame) obj;
				currDebugTarget = currStackFrame.getCDIDebugTarget();
				Composite varContext = progTreeMap.get(currStackFrame.getUniqueProgID());
				// A disposed page is neither rebuilt nor shown; the page already on top is
				// refreshed instead.
				if(varContext == null) {
					createProgTreeView(currStackFrame.getUniqueProgID(), currStackFrame.getSMAPSourcePath());
				} else if(!varContext.isDisposed()) {
					Control children[] = ((SashForm)varContext.getChildren()[0]).getChildren();
					for(int i = 0; i < children.length; i++) {
						if(children[i] instanceof Tree)
							varTree = (Tree)children[i];
						if(children[i] instanceof Text)
							varValueExp = (Text)children[i];
					}
					baseLayout.topControl = varContext;
					basePanel.layout();
				}
				updateData();
			}
		}
	};

	/**
	 * Returns the current debug context adapted to a COBOL frame, or null when there is no context
	 * or it does not adapt.
	 */
	protected ICobolStackFrame getFrame() {
		IAdaptable context= DebugUITools.getDebugContext();
		if (context != null) {
			return context.getAdapter(ICobolStackFrame.class);
		}
		return null;
	}
	
	protected ICobolDebugTarget getDebugTarget() {
		IAdaptable context= DebugUITools.getDebugContext();
		if (context != null) {
			return context.getAdapter(ICobolDebugTarget.class);
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPart#setFocus()
	 */
	@Override
	public void setFocus() {
		if(varTree != null && !varTree.isDisposed())
			varTree.setFocus();
	}
	
	/**
	 * Posts the message asynchronously so it can be called from any thread, and prefixes the view
	 * title.
	 */
	private void setStatusError(final String message)
	{
		Display.getDefault().asyncExec(  
				new Runnable()  
				{  
					public void run()  
					{ 
						if(getViewSite() != null)
							getViewSite().getActionBars().getStatusLineManager().setErrorMessage(viewTitle + ": " + message);
				    }  
				});
	}

	/**
	 * Looks only at the first event of each set. A model-specific event with detail 1 refreshes
	 * every visible elementary row, CREATE flags a new program stack, and TERMINATE drops that
	 * target's pages and shows the filler page. A suspend at a step end or breakpoint updates
	 * debugTimeStamp and either switches to the top frame's page or refreshes the current one. A
	 * NullPointerException in the target branch ends handling of the set.
	 */
	@Override
	public void handleDebugEvents(DebugEvent[] events) {
		if(events == null || events.length == 0)
			return;
		
		if(events[0] == null || events[0].getSource() == null)
			return;

		try {
			if(events[0].getSource() instanceof CDIDebugTarget && updateTree) {
				if(events[0].getKind() == DebugEvent.MODEL_SPECIFIC && events[0].getDetail() == 1) {
					Display.getDefault().syncExec(new Runnable() {
		
						@Override
						public void run() {
							externalViewUpdate = true;
							updateData();
							externalViewUpdate = false;
						}
						
					});
					return;
				} else if (events[0].getKind() == DebugEvent.CREATE) {
					newProgStack = true;
				} else if (events[0].getKind() == DebugEvent.TERMINATE) {
					if(currStackFrame == null)
						return;
					// Pages of the terminated target are found by key prefix, the target's hash
					// code in decimal. Disposal and the switch to the filler page are posted to
					// the display thread.
					String compIdx = String.valueOf(events[0].getSource().hashCode());
					Iterator<Map.Entry<String, Composite>> it = progTreeMap.entrySet().iterator();
					while(it.hasNext()) {
						Map.Entry<String, Composite> currProgTree = it.next();
						String currId = currProgTree.getKey();
						if(currId.startsWith(compIdx)) {
							final Composite termPage = progTreeMap.get(currId);
							if(termPage != null) {
								Display.getDefault().asyncExec(new Runnable() {
									
									@Override
									public void run() {
										termPage.dispose();	
									}
								});
							}
							it.remove();
						}
					}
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
		} catch(NullPointerException e) {
			return;
		}
				
		if((events[0].getDetail() == DebugEvent.STEP_END || events[0].getDetail() == DebugEvent.BREAKPOINT)
				&& events[0].getSource() instanceof CDIThread && updateTree && events[0].getKind() == DebugEvent.SUSPEND) {

			CDIThread runningThread = (CDIThread) events[0].getSource();			
			try{
				if(runningThread.getStackFrames().length > 0) {
					
					Date now = new Date();
					debugTimeStamp = now.getTime();
					
					boolean stackFrameChange = false;
					
					// Frames are compared by identity. A different top frame object counts as a
					// change and replaces the current frame and target.
					if(currStackFrame != runningThread.getTopStackFrame()) {
						stackFrameChange = true;
						currStackFrame = (CDIStackFrame) runningThread.getTopStackFrame();
						currDebugTarget = currStackFrame.getCDIDebugTarget();
					}
					
					// Only a visible view switches pages. A hidden one keeps the new frame and
					// refreshes nothing.
					if(runningThread.getTopStackFrame() != null && viewVisible && (newProgStack || stackFrameChange)) {
						newProgStack = false;
						currStackFrame = (CDIStackFrame) runningThread.getTopStackFrame();
						currDebugTarget = currStackFrame.getCDIDebugTarget();
						debugTimeStamp = new Date().getTime();
						Display.getDefault().syncExec(  
								new Runnable()  
								{  
									public void run()  
									{ 
										Composite varContext = progTreeMap.get(currStackFrame.getUniqueProgID());
										if(varContext == null || varContext.isDisposed()) {
											createProgTreeView(currStackFrame.getUniqueProgID(), currStackFrame.getSMAPSourcePath());
										} else {
											Control children[] = ((SashForm)varContext.getChildren()[0]).getChildren();
											for(int i = 0; i < children.length; i++) {
												if(children[i] instanceof Tree)
													varTree = (Tree)children[i];
												if(children[i] instanceof Text)
													varValueExp = (Text)children[i];
											}
											baseLayout.topControl = varContext;
											basePanel.layout();
											refreshData();
										}
								    }  
								});
					} else if (viewVisible && currStackFrame != null && currStackFrame.isSuspended()) {
						refreshData();
					}
				}
				
			} catch (DebugException e) {
				CDIDebugUIPlugin.log(e);
			}
			
		}
		
	}

	/**
	 * Clears the red marks left from the previous stop, then runs updateData so values changed by
	 * this stop turn red, and 10 seconds later clears those marks too. The first part waits for
	 * the display thread; the timer is posted without waiting.
	 */
	void refreshData() {
		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {
				for(int i = 0; i < colorList.size(); i++) {
					final TreeItem ti = colorList.get(i);
					if(!ti.isDisposed())
						ti.setForeground(1, ti.getDisplay().getSystemColor(SWT.COLOR_BLACK));
				}
				colorList.clear();
				updateData();						
			}
		});
		Display.getDefault().asyncExec(new Runnable() {
			
			@Override
			public void run() {
				Display.getDefault().timerExec(10000, new Runnable() {
					@Override
					public void run() {
						for(int i = 0; i < colorList.size(); i++) {
							final TreeItem ti = colorList.get(i);
							if(!ti.isDisposed())
									ti.setForeground(1, ti.getDisplay().getSystemColor(SWT.COLOR_BLACK));
						}
						colorList.clear();
					}
				});
			}
		});
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.WorkbenchPart#dispose()
	 */
	@Override
	public void dispose() {
		// Unregisters the part, font and debug listeners and disposes the view font.
		getSite().getPage().removePartListener(cobolVarViewPartListener);
		// Cleanup Font resources
		CobolPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(_fontListener);
		if (_viewFont!=null) _viewFont.dispose();
		DebugPlugin.getDefault().removeDebugEventListener(this);
		currDebugProg = "";
	}

	/**
	 * Return the string value of a CobolVariable
	 * @param variable CobolVariable
	 * @return A string value of the variable, or null.
	 */
	public String getVariableValue(Object variable)
	{
		// Pointer-usage variables show their bytes as characters, at most 100 followed by "...":
		// 150 bytes give 100 characters and "...", and byte 65 becomes 'A'. Other variables are
		// read by getType. When the type bits under mask 0x70 equal 0x40, the elements are listed
		// through getArrayValues; otherwise toValueString is used, and type 0 is quoted. A
		// DebugException falls back to the runtime toString, and any other failure gives "<?>".
		try
		{
			if(variable instanceof IJavaObject)
			{
				IJavaValue resultJV;
				IJavaValue buffer = null;
				IJavaObject object = (IJavaObject) variable;  
				IJavaValue iType = null;
				
				try {

					resultJV  = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, object, "isUsagePointer", "()Z", null);  //$NON-NLS-1$ //$NON-NLS-2$
 			    	boolean isPrc = Boolean.parseBoolean(resultJV.getValueString());
					
					if(isPrc){
						StringBuilder value = new StringBuilder();
						buffer =  currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, object, "getBytes", "()[B", null);  //$NON-NLS-1$ //$NON-NLS-2$
						if((buffer instanceof JDINullValue))
							return ""; //$NON-NLS-1$
						JDIArrayValue jarr = (JDIArrayValue) buffer;
						IJavaValue[] array = jarr.getValues();

						for (int i = 0; i < array.length; i++) {
							if(i == 100) {
								value.append("..."); //$NON-NLS-1$
								break;
							}
							char ch = (char)Integer.parseInt(array[i].toString());
							value.append(ch);
						}

						return value.toString();
					} else {
						iType =  currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, object, "getType", "()I", null);  //$NON-NLS-1$ //$NON-NLS-2$
					}					
				} catch (DebugException e) {
					// fall back to the underlying Java variable
					if(((ICobolVariable)variable).getJavaVariable().getValue() instanceof JDINullValue) {
						return ((IJavaValue)object).getValueString();
					}
					buffer  =  currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, object, "toString", "()Ljava/lang/String;", null);  //$NON-NLS-1$ //$NON-NLS-2$
					if(buffer == null) {
						return "????"; //$NON-NLS-1$
					} else {
						return buffer.getValueString();
					}
				}
								
				int sv = 0;
				if(iType != null)
				{
					
					String typeStr = iType.getValueString();
					
					// get the type
					sv = Integer.parseInt(typeStr);
					if((sv & 0x70) == 0x40) {
							ICobolObject plObject = (ICobolObject) object;
							resultJV =  currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, object, "getElements", "()[Ljava/lang/Object;", null);  //$NON-NLS-1$ //$NON-NLS-2$
							if(resultJV != null)
							{
								IJavaArray jArray = (IJavaArray) plObject.getCobolVariable().createCobolValue(resultJV);
								return "[" + getArrayValues(sv, jArray); //$NON-NLS-1$
							}
						}
				} 
				String value = getObjectValue(sv, object, true);

				// Quote values of type 0
				if(sv == 0)
					value = '"' + value + '"';
				return value;
			}
			else if(variable != null)
				return variable.toString();
			return null;
		}
		catch(Exception egv)
		{
		}
		return "<?>";  //$NON-NLS-1$
	}
	
	/**
	 * Lists the entries from index 1 onward, separated by commas and closed with "]"; the caller
	 * writes the opening "[". Nested arrays recurse, and non-object entries show as ".". At most
	 * entries 1 to 99 appear, and a longer array ends in "...]". Entries [x,a,b] give "a,b]". Any
	 * failure returns null.
	 */
	protected String getArrayValues(int form, IJavaArray pArray)
	{
		String buffer = "";  //$NON-NLS-1$
		IJavaValue[] array;
		try {
			array = pArray.getValues();
			for (int i = 1; i < array.length; i++) {
				
				if(i == 100) {
					break;
				}
				IJavaValue currentArray = array[i];
				
				if(i != 1) 
					buffer += ","; //$NON-NLS-1$
				
				if (currentArray instanceof IJavaArray) 
					buffer += "[" + getArrayValues(form, (IJavaArray) currentArray);  //$NON-NLS-1$
				else if (currentArray instanceof IJavaObject) 
					buffer += getObjectValue(form, (IJavaObject) currentArray, false);
				else
					buffer += "."; //$NON-NLS-1$

			}
			if(array.length > 100)
				buffer += "...]"; //$NON-NLS-1$
			else
				buffer += "]"; //$NON-NLS-1$

		} catch (Exception e) {
			return null;
		}

		return buffer;
	}
	
	/**
	 * Returns the runtime's toValueString, cut to 1024 characters plus "..." when longer. NUL
	 * characters are replaced by a visible square so they show in the tree. Returns null on
	 * failure.
	 */
	protected String getObjectValue(int form, IJavaObject plObject, boolean freeXML)
	{
		try {
			IJavaValue buffer =  currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, plObject, "toValueString", "()Ljava/lang/String;", null);  //$NON-NLS-1$ //$NON-NLS-2$
			int len = 1024;
			
			String rslt = buffer.getValueString();
			if (rslt.length() > len)
				rslt = rslt.substring(0, len) + "..."; //$NON-NLS-1$
			return rslt.replace('\0', '\u2B1C');
		}
		catch(Exception egv)
		{
		}

		return null;
	}
	

	/**
	 * One name search of the find dialog, started for each change of the search text; the search
	 * and the update of the result tree run on the display thread.
	 */
	static class searchThread extends Thread {
		final CobolMonitorView view;
		final List<String> vlist;
		final Tree findTree;
		final Button addButton;
		/**
		 * Set by the dialog's modify listener when a newer search starts. It is volatile, so a
		 * write from another thread is seen here.
		 */
		volatile boolean kill;
		String srch;
		/**
		 * Result arrays read by the dialog's load-more handler: cobolNames when translation is on,
		 * srchNamevals otherwise.
		 */
		Object[] cobolNames;
		IJavaValue[] srchNamevals;

		searchThread(CobolMonitorView view, List<String> vlist, Tree findTree, Button addButton) {
			this.view = view;
			this.vlist = vlist;
			this.findTree = findTree;
			this.addButton = addButton;
		}

		@Override
		public void run() {
			// The thread only hands the work to the display thread through asyncExec and then
			// ends.
			Display.getDefault().asyncExec(new CobolMonitorView1searchThreadClosure(this));
		}
	}
}
