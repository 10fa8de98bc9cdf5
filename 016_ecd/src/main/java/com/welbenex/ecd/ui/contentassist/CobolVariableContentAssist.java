/*
 * Shows a resizable popup that lists COBOL data fields as a two-column tree (name, picture) with a
 * search box, for content assist at a document offset. open() builds the widgets, passes the
 * document, offset and replace length to the content provider, and wires the keyboard and focus
 * listeners. Typing in the search box or pressing Enter drives locateElement, a depth-first walk
 * whose state is held in findNext, doSearch, lastSrchText and lastSrchItem. If there is no top
 * element yet, a timer polls once a second until resetInput supplies one. colorRed comes from
 * Display.getCurrent() when the class loads, so the class must first be used on the SWT UI thread.
 */
package com.welbenex.ecd.ui.contentassist;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.CobolVariableElement;

import java.awt.MouseInfo;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

public final class CobolVariableContentAssist {
	Shell shell;
	Point location;
	CobolVariableElement topElement;
	Label statusLabel;
	TreeViewer treeview;
	Timer timer;
	static String QUAL_STR = "Hold <Shift> to toggle case, <Alt> to use qualified name during insert";
	int offset;
	/**
	 * Number of characters passed to the content provider for overwriting: 0 from the first
	 * constructor, or the length of the initial search text from the second.
	 */
	int replace;
	IDocument document;
	Text search;
	boolean findNext = false;
	boolean doSearch = false;
	String srchText = "";
	String lastSrchText = "";
	CobolVariableElement lastSrchItem = null;
	/**
	 * Set before focus is moved in code, so the FocusOut or Escape that follows does not close the
	 * popup; the next such event clears it.
	 */
	boolean ignoreFocusOut = false;
	String proposalPrefix = "";
	ITextViewer viewer;


	static Color colorRed = Display.getCurrent().getSystemColor(SWT.COLOR_RED);
	
	public CobolVariableContentAssist(ITextViewer viewer, Point location, CobolVariableElement topElement, IDocument document, int offset, String proposalPrefix) {
		super();
		this.location = location;
		this.topElement = topElement;
		this.document = document;
		this.offset = offset; 
		this.replace = 0;
		this.viewer = viewer;
		this.proposalPrefix = proposalPrefix;
	}
	
	/**
	 * With initial search text, replace becomes its length, so "cust" gives 4; open() later puts
	 * this text into the search box.
	 */
	public CobolVariableContentAssist(ITextViewer viewer, Point location, CobolVariableElement topElement, IDocument document, int offset, String srchText, String proposalPrefix) {
		super();
		this.location = location;
		this.topElement = topElement;
		this.document = document;
		this.offset = offset; 
		this.srchText = srchText; 
		this.replace = srchText.length();
		this.proposalPrefix = proposalPrefix;
		this.viewer = viewer;

	}
	
	public void open() {
		this.shell = new Shell(Display.getDefault(), SWT.RESIZE);
		IWorkbenchPart part = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActivePart();
		// Cleared only after the whole build succeeds, so a failure leaves this message for the
		// status line.
		String errMsg = "Content assist: failed to open variable list - see Error Log";
		try {
			this.shell.setSize(400,200);
			// If the 200-pixel shell plus a 20-pixel margin would pass the bottom of the pointer's
			// screen, the popup moves up by 200. With height 1080 and y 900, 1120 > 1080, so y
			// becomes 700. The caller's Point object is changed in place.
			int height = MouseInfo.getPointerInfo().getDevice().getDisplayMode().getHeight();
			if(this.location.y+220 > height) {
				this.location.y-=200;
			}
			this.shell.setLocation(this.location);
			GridLayout layout = new GridLayout(1,false);
			layout.marginRight=0;
			layout.marginLeft=0;
			layout.marginHeight=0;
			layout.marginBottom=0;
			layout.verticalSpacing=2;
			this.shell.setLayout(layout);
			this.treeview = new TreeViewer(this.shell, SWT.H_SCROLL | SWT.V_SCROLL | SWT.SINGLE | SWT.RESIZE);
			this.treeview.getTree().setHeaderVisible(true);
			TreeViewerColumn varColumn = new TreeViewerColumn(this.treeview, SWT.NONE);
			TreeViewerColumn fmtColumn = new TreeViewerColumn(this.treeview, SWT.NONE);
			varColumn.setLabelProvider(new TreeViewerCellLabelProvider());
			varColumn.getColumn().setWidth(300);
			varColumn.getColumn().setResizable(true);
			varColumn.getColumn().setText("Data Fields");
			fmtColumn.setLabelProvider(new TreeViewerCellLabelProvider());
			fmtColumn.getColumn().setWidth(300);
			fmtColumn.getColumn().setResizable(true);
			fmtColumn.getColumn().setText("Picture|Usage");
			this.treeview.setContentProvider(new CobolContentAssistProvider(viewer, this.document, this.offset, this.replace, this.shell, this.proposalPrefix));
			GridData gridData = new GridData();
			gridData.horizontalAlignment = GridData.FILL;
			gridData.verticalAlignment = GridData.FILL;
			gridData.grabExcessHorizontalSpace = true;
			gridData.grabExcessVerticalSpace = true;
			this.treeview.getTree().setLayoutData(gridData);
			// Three levels open at once, so nested group items show without manual expanding.
			this.treeview.setAutoExpandLevel(3);
			this.treeview.setInput(this.topElement);
			this.statusLabel = new Label(this.shell,SWT.LEFT | SWT.BOTTOM | SWT.WRAP);
			Composite srchPanel = new Composite(shell,SWT.NONE);
			GridLayout layout2 = new GridLayout(3,false);
			layout2.marginRight=0;
			layout2.marginLeft=0;
			layout2.marginHeight=0;
			layout2.marginBottom=0;
			layout2.verticalSpacing=2;
			srchPanel.setLayout(layout2);
			GridData searchGrid = new GridData();
			searchGrid.horizontalAlignment = GridData.FILL;
			searchGrid.grabExcessHorizontalSpace = true;
			srchPanel.setLayoutData(searchGrid);
			(new Label(srchPanel,SWT.LEFT)).setText("Search:");
			this.search = new Text(srchPanel,SWT.NONE);
			GridData searchGrid2 = new GridData();
			searchGrid2.horizontalAlignment = GridData.FILL;
			searchGrid2.grabExcessHorizontalSpace = true;
			this.search.setLayoutData(searchGrid2);
			this.search.setBackground(this.shell.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
			(new Label(srchPanel,SWT.RIGHT)).setText("Press [Enter] to find next");
			// With no input yet, the status reads "loading" and search stays disabled until the
			// SetInput timer finds a top element.
			if(this.topElement == null) {
				this.statusLabel.setText("loading");
				this.timer = new Timer();
				this.timer.schedule(new SetInput(), 0,1000);
				this.search.setEnabled(false);
			}
			else {
				this.statusLabel.setText(QUAL_STR);
			}
			GridData statusGrid = new GridData();
			statusGrid.verticalAlignment = SWT.BOTTOM;
			statusGrid.horizontalAlignment = GridData.FILL;
			this.statusLabel.setLayoutData(statusGrid);
			// Bounds are read once, after the size and location are set, and are later used to
			// test where the pointer is when focus is lost.
			final Rectangle rect = this.shell.getBounds();
			Listener tListener = new Listener() {
				public void handleEvent(Event event) {
					if(event.type == SWT.Traverse) {
						switch(event.detail) {
						// Tab in either direction swaps focus between the tree and the search box.
						// doit=false stops SWT's own traversal, and the flag keeps the FocusOut
						// caused by the swap from closing the popup.
						case SWT.TRAVERSE_TAB_PREVIOUS:
						case SWT.TRAVERSE_TAB_NEXT:
							event.doit = false;
							ignoreFocusOut = true;
							if(event.widget == treeview.getTree()) {
								search.setFocus();
							}
							else {
								treeview.getTree().setFocus();
							}
							break;
						case SWT.TRAVERSE_ESCAPE:
							// If a skip is still pending, this Escape only clears it, and a second
							// Escape closes the popup.
							if(ignoreFocusOut) {
								ignoreFocusOut=false;
							}
							else {
								treeview.getTree().getShell().dispose();
							}
							break;
						case SWT.TRAVERSE_RETURN:
							if(event.widget == search) {
								// Normalizes the input the same way as the modify listener:
								// "CUST-NO " becomes "cust_no".
								srchText = search.getText().trim().replace('-', '_').toLowerCase();
								// Enter finds the next match only when the text still extends the
								// last matched text. findNext makes locateElement pass over the
								// last match and continue after it.
								if(!srchText.isEmpty() && !lastSrchText.isEmpty() && srchText.startsWith(lastSrchText)) {
									doSearch = false;
									findNext = true;
									CobolVariableElement toSelect = locateElement(topElement);
									if(toSelect != null) {
										treeview.expandToLevel(toSelect, 1);
										treeview.setSelection(new StructuredSelection(toSelect),true);
									}
								}
							}
						}
					}
					else if(event.type == SWT.FocusOut) {						
						if(ignoreFocusOut) {
							ignoreFocusOut=false;
						}
						else {
							// Focus loss closes the popup only when the pointer is outside the
							// saved bounds, so clicks inside the popup keep it open.
							if(!rect.contains(MouseInfo.getPointerInfo().getLocation().x,MouseInfo.getPointerInfo().getLocation().y)) {
								treeview.getTree().getShell().dispose();
							}
						}
					}
				}
			};

			this.treeview.getTree().addListener(SWT.FocusOut, tListener);
			this.treeview.getTree().addListener(SWT.Traverse, tListener);
			this.search.addListener(SWT.FocusOut, tListener);
			this.search.addListener(SWT.Traverse, tListener);
			this.shell.open();
			this.treeview.getTree().setFocus();
			this.search.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent event) {
					srchText = search.getText().trim().replace('-', '_').toLowerCase();
					// If the new text does not extend the last match, the search restarts at the
					// root. Otherwise it resumes at the last match, which can match again: after
					// "cust" matched CUST-REC, typing "custn" starts at CUST-REC.
					if(!srchText.isEmpty() && !srchText.equalsIgnoreCase(lastSrchText)) {
						if(lastSrchText.isEmpty() || !srchText.startsWith(lastSrchText)) {
							lastSrchItem = topElement;
						}
						doSearch = false;
						CobolVariableElement toSelect = locateElement(topElement); 
						if(toSelect != null) {
							treeview.expandToLevel(toSelect, 1);
							treeview.setSelection(new StructuredSelection(toSelect),true);
						}
								
					}
				}
			});
			// Initial text from the second constructor: the flag stops the tree's focus loss from
			// closing the popup, setText fires the modify listener to run the first search, and
			// the caret goes to the end.
			if(!srchText.isEmpty()) {
				this.ignoreFocusOut = true;
				this.search.setFocus();
				this.search.setText(srchText);
				this.search.setSelection(srchText.length());
			}
			errMsg = null;
		}
		catch(Exception e) {
			// The failure is logged as a warning, and errMsg keeps its text for the status line
			// below.
			CobolCore.getPlugin().getLog().log(new Status(Status.WARNING,CobolCore.getPluginId(),"CobolVariableContentAssist: error during variable assist",e));
		}
		// The active editor's or view's status line shows the error, or is cleared with null after
		// success.
		if(part instanceof IEditorPart) {
			((IEditorPart)part).getEditorSite().getActionBars().getStatusLineManager().setErrorMessage(errMsg);
		}
		else if(part instanceof IViewPart) {
			((IViewPart)part).getViewSite().getActionBars().getStatusLineManager().setErrorMessage(errMsg);
		}
	}
	
	// Depth-first search for the next element whose name starts with srchText,
	// starting after the last match when findNext is set
	private CobolVariableElement locateElement(CobolVariableElement current) {
		// In a normal search, matching begins at lastSrchItem itself.
		if(!this.findNext && (this.lastSrchItem == current)) {
			this.doSearch = true;
		}
		// Names are compared case-sensitively against the already lowercased search text.
		if(this.doSearch && String.valueOf(current.getName()).startsWith(this.srchText)) {
			this.lastSrchText = this.srchText;
			this.lastSrchItem = current;
			return current;
		}
		// In find-next mode, lastSrchItem is skipped and matching starts with its children and the
		// nodes after it. The walk does not wrap around, so past the last match it returns null
		// and the selection stays the same.
		if(this.findNext && (this.lastSrchItem == current)) {
			this.doSearch = true;
			this.findNext = false;
		}

		if(current.hasChildren()) {
			CobolVariableElement[] children = current.getChildren();
			for(CobolVariableElement elm : children) {
				CobolVariableElement rc = locateElement(elm);
				if(rc != null) {
					return rc;
				}
			}
		}
		return null;
	}

	/**
	 * Only stores the element; the SetInput timer applies it on its next tick, and nothing else
	 * here reads it.
	 */
	public void resetInput(CobolVariableElement topElement) {
		this.topElement = topElement;
	}
	
	class TreeViewerCellLabelProvider extends CellLabelProvider {
		public TreeViewerCellLabelProvider() {
			super();
		}

		@Override
		public void update(ViewerCell cell) {
			Object element = cell.getElement();
			if(element instanceof CobolVariableElement) {
				// FILLER items show in red. Other names are uppercased with underscores turned
				// back into hyphens, so cust_no becomes CUST-NO.
				if(cell.getColumnIndex() == 0) {
					if(((CobolVariableElement)element).isFiller()) {
						cell.setForeground(colorRed);
						cell.setText("FILLER");
					}
					else {
						cell.setText(String.valueOf(((CobolVariableElement)element).getName()).toUpperCase().replace('_', '-'));
					}
				}
				else if(cell.getColumnIndex() == 1) {
					char[] pic = ((CobolVariableElement)element).getPicString();
					// A missing picture leaves the cell blank.
					if(pic != null) {
						cell.setText(String.valueOf(pic).toUpperCase());
					}
				}
			}
		}
		
	}
	
	/**
	 * Runs on the Timer's own thread, so each tick moves to the UI thread with asyncExec before it
	 * touches widgets.
	 */
	class SetInput extends TimerTask {
		@Override
		public void run() {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					// popup was closed while still loading
					if(statusLabel.isDisposed()) {
						timer.cancel();
						return;
					}
					if(topElement==null) {
						// Each tick while waiting adds one dot: "loading", "loading.",
						// "loading..".
						statusLabel.setText(statusLabel.getText()+".");
					}
					else {
						// The timer is cancelled first so no further ticks reset the input.
						timer.cancel();
						treeview.setInput(topElement);
						statusLabel.setText(QUAL_STR);
						search.setEnabled(true);
					}
				}
			});
		}
		
	}
}
