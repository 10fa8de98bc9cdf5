/*
 * Builds a resizable popup, owned by the hover shell, that lists compiler directives as a
 * two-level tree of section roots and directive leaves. It inserts the chosen directive as a
 * quoted string at a fixed document offset. The constructor stores the target document, offset and
 * prefix. open then builds the tree from the shared directive list, wires the search, keyboard and
 * mouse handlers, and shows the shell. Directives that take a parameter get an in-place text or
 * combo editor in the Param column, or a file or directory dialog, chosen by the directive name;
 * most insertion paths then close the popup at once.
 */
package com.welbenex.ecd.ui.contentassist;

import com.welbenex.ecd.core.CobolCore;

import java.awt.MouseInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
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
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

/**
 * Display a list of compiler directives, grouped by section, from which the programmer may choose. On opening the popup window, it sets the focus to the tree.
 * Choosing a directive inserts it into the document. Directives that take a parameter are completed with a text field, a combo box,
 * or a file or directory dialog.
 */
public final class CobolDirectivesContentAssist  {

	private Text searchTxt;
	Shell shell;
	private Shell hoverShell = null;
	Point location;
	int offset;
	/**
	 * Set when a parameter text editor loses focus after inserting; the next tree selection event
	 * then disposes the shell instead of handling the selection.
	 */
	boolean disposeShell = false;
	IDocument document;
	/**
	 * srchString holds the current search text and is lowercased by locateItem; proposalPrefix is
	 * the caller's prefix with a trailing space, or empty.
	 */
	String srchString = "", proposalPrefix;
	/**
	 * Loaded once when the class initialises and shared by all instances; open splits each entry
	 * on '^' and does nothing at all when this list is null.
	 */
	static ArrayList<String> compdirs = CobolCore.getCompilerDirectives();
	// A map of the first compiler directive of each section to the section name.
	static HashMap<String, String> dirSections = null;
	Tree                           treeCtl;
	/**
	 * Leaf where the last search stopped; null means the next search starts at the first leaf.
	 */
	TreeItem                       lastFoundItem;

	/**
	 * Position and button of the last mouse press on the tree, so the selection handler can tell a
	 * left click inside the Param cell from other selections.
	 */
	int                            xcursor     = 0;
	int                            ycursor     = 0;
	int                            mouseButton = 0;

	/**
	 * filterOptions and errOptions are shown with idxValue true, so the chosen index is inserted
	 * rather than the label: '1=EBC-to-ASC' inserts 1.
	 */
	String[]                           filterOptions  = {"0=native", "1=EBC-to-ASC", "2=ASC-to-EBC", "3=breakup large classes"};
	String[]                           yesNoOptions   = {"YES", "NO"};
	String[]                           errOptions     = {"0=All", "1=Warning", "2=Error"};

	/**
	 * Directives whose value editor accepts digits only; filled per instance in the constructor.
	 */
	ArrayList<String>                  numericParamOptions;

	/**
	 * Builds the shared section map only on first use, so later instances reuse it; the location
	 * point is kept as given and may be shifted upward by open.
	 */
	public CobolDirectivesContentAssist(Shell hoverShell, Point location, IDocument document, int offset, String proposalPrefix) {

		// Create the map of compiler directives to section names ("dirSections").
		if(dirSections == null) {
			dirSections = new HashMap<String, String>(15);
			// Keys must match the directive text exactly as it first appears in each section of
			// the directive list, because the tree builder looks each directive up here to decide
			// where a new root starts.
			dirSections.put("-help",                              "Help");
			dirSections.put("-main",                              "Miscellaneous");
			dirSections.put("-debug:nodeletejpp",                 "Debugging");
			dirSections.put("-dt",                                "Datatype");
			dirSections.put("-source:auto",                       "Source");
			dirSections.put("-out:ecoboldir",                     "Out");
			dirSections.put("-err:file",                          "Err");
			dirSections.put("-script:execute",                    "Script");
			dirSections.put("-run:debug",                         "Run");
			dirSections.put("-file:shareallothers",               "File");
			dirSections.put("-cache:enable",                      "Cache");
			dirSections.put("-sql:off",                           "SQL");
			dirSections.put("-listing:xml",                       "Listing");
			dirSections.put("-opt:large",                         "Optimize");
			dirSections.put("-a",                                 "AcuCOBOL");
		}
		this.hoverShell = hoverShell;
		this.location   = location;
		this.document   = document;
		this.offset     = offset;
		// Directives whose parameter is numeric
		numericParamOptions = new ArrayList<String>(Arrays.asList(new String[] {"-ddt", "-source:dbcsso", "-source:dbcssi",
		"-out:javaversion", "-out:cicsmsg", "-out:transactionmsg", "-err:max", "-opt:break", "-S"}));
		// A non-empty prefix gets one trailing space, so inserted text reads prefix, space, quoted
		// directive: "p" becomes "p ", and an empty prefix stays empty.
		this.proposalPrefix = proposalPrefix.isEmpty() ? "" : proposalPrefix + " ";
	}
	public void open() {

		if(compdirs == null) {
			return;
		}
		shell = new Shell(hoverShell, SWT.RESIZE);
		try {
			shell.setSize(700, 350);
			// Uses the screen height of the pointer's device. If the popup's top plus 220 pixels
			// would pass the bottom, it moves up 200; with height 1080 and y 900, 1120 exceeds
			// 1080, so y becomes 700.
			int maxYLocation = MouseInfo.getPointerInfo().getDevice().getDisplayMode().getHeight();
			if(location.y + 220 > maxYLocation) {
				location.y -= 200;
			}
			shell.setLocation(location);
			GridLayout layout = new GridLayout(1, false);
			layout.marginWidth = 0;

			shell.setLayout(layout);
			// Column 0 holds the directive, column 1 the '<param>' marker for directives that take
			// a value, and column 2 the description; every handler below reads these indexes.
			treeCtl = new Tree(shell, SWT.BORDER | SWT.FULL_SELECTION);
			treeCtl.setHeaderVisible(true);
			GridData gd_tree = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
			treeCtl.setLayoutData(gd_tree);

			TreeColumn                  keywordColumn = new TreeColumn(treeCtl, SWT.NONE);
			keywordColumn.setWidth(200);
			keywordColumn.setText("Option");

			TreeColumn                  paramColumn = new TreeColumn(treeCtl, SWT.NONE);
			paramColumn.setWidth(100);
			paramColumn.setText("Param");
			TreeColumn                  descColumn    = new TreeColumn(treeCtl, SWT.NONE);
			descColumn.setWidth(500);

			descColumn.setText("Description");

			// Each context menu entry applies setTreeState to every root that has children.
			Menu menu = new Menu(treeCtl);
			treeCtl.setMenu(menu);
			MenuItem mntmNewItem = new MenuItem(menu, SWT.NONE);

			mntmNewItem.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {

					for (TreeItem treeItem : treeCtl.getItems()) {
						if(treeItem.getItemCount() > 0) {
							setTreeState(treeItem, true);
						}
					}
				}
			});
			mntmNewItem.setText("Expand All");

			MenuItem mntmNewItem_1 = new MenuItem(menu, SWT.NONE);
			mntmNewItem_1.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {

					for (TreeItem treeItem : treeCtl.getItems()) {
						if(treeItem.getItemCount() > 0) {
							setTreeState(treeItem, false);
						}
					}
				}
			});
			mntmNewItem_1.setText("Collapse All");

			// The search row uses fixed pixel bounds rather than a layout; heightHint 23 keeps it
			// one row tall below the tree.
			Composite composite = new Composite(shell, SWT.NONE);
			GridData gd_composite = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
			gd_composite.heightHint = 23;
			composite.setLayoutData(gd_composite);
			Label lblNewLabel = new Label(composite, SWT.NONE);
			lblNewLabel.setBounds(0, 4, 38, 15);
			lblNewLabel.setText("Search:");

			searchTxt = new Text(composite, SWT.BORDER);
			searchTxt.setBounds(42, 1, 135, 21);

			Label lblfindNext = new Label(composite, SWT.NONE);
			lblfindNext.setBounds(199, 4, 81, 15);
			lblfindNext.setText("[F3] - Find Next");
			// Double-click inserts a bare directive only for a leaf with no '<param>' marker;
			// section roots have children and are ignored, and parameterised directives go through
			// the Param cell instead.
			treeCtl.addMouseListener(new MouseListener() {
				@Override
				public void mouseDoubleClick(MouseEvent e) {
					if(!treeCtl.getSelection()[0].getText(1).equals("<param>")) {
						if(treeCtl.getSelection()[0].getItemCount() == 0) {
							try {
								// Inserts without replacing anything: prefix "p " and directive
								// -main put p "-main" at the offset.
								document.replace(offset , 0, proposalPrefix + "\""+ treeCtl.getSelection()[0].getText(0) + "\"");
							} catch (BadLocationException ex) {
								CobolCore.getPlugin().getLog().log(new Status(IStatus.WARNING, CobolCore.getPluginId(), "CobolDirectivesContentAssist: error inserting directive into document", ex));
							}
							setStatusError();
							shell.dispose();
						}
					}
				}

				@Override
				public void mouseDown(MouseEvent e) {
					/* no op */
				}

				@Override
				public void mouseUp(MouseEvent e) {
					/* no op */
				}
			});
			// used to prevent the shell closing if user clicks inside it
			final Rectangle rect = shell.getBounds ();
			// Return does two things: in the search field it starts a fresh search from the first
			// leaf, and in the tree it inserts the selected bare directive just as a double-click
			// does.
			TraverseListener tListener = new TraverseListener() {
				@Override
				public void keyTraversed(TraverseEvent e) {
					if(e.detail == SWT.TRAVERSE_RETURN) {
						if(e.widget == searchTxt) {
							srchString = searchTxt.getText().trim();
							if(!srchString.isEmpty()) {
								// Clearing lastFoundItem makes locateItem start at the top instead
								// of continuing after the previous hit.
								lastFoundItem = null;
								if (locateItem()) {
									// Focus moves to the tree only when a match was selected, so a
									// failed search leaves the text field ready for editing.
									treeCtl.setFocus();
								}
							}
						}
						else if(treeCtl.getSelectionCount() > 0) {
							if(!treeCtl.getSelection()[0].getText(1).equals("<param>")) {
								if(treeCtl.getSelection()[0].getItemCount() == 0) {
									try {
										document.replace(offset , 0, proposalPrefix + "\""+ treeCtl.getSelection()[0].getText(0) + "\"");
									} catch (BadLocationException ex) {
										CobolCore.getPlugin().getLog().log(new Status(IStatus.WARNING, CobolCore.getPluginId(), "CobolDirectivesContentAssist: error inserting directive into document", ex));
									}
									setStatusError();
									shell.dispose();
								}
							}
						}
					}
				}
			};
			searchTxt.addTraverseListener(tListener);
			treeCtl.addTraverseListener(tListener);
			// Losing focus closes the popup unless the pointer lies inside the bounds captured
			// above, so clicks that move focus between the popup's own controls keep it open.
			FocusListener fListener = new FocusListener() {
				@Override
				public void focusGained(FocusEvent e) { /* no op */ }
				@Override
				public void focusLost(FocusEvent e) {
					if (!rect.contains(MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y)) {
						treeCtl.getShell().dispose();
					}
				}
			};
			searchTxt.addFocusListener(fListener);
			treeCtl.addFocusListener(fListener);
			// F3 continues from the last match with the stored search string, from either the
			// field or the tree.
			KeyListener listener = new KeyListener() {
				@Override
				public void keyReleased(KeyEvent e) { /* no op */ }
				@Override
				public void keyPressed(KeyEvent e) {
					if (e.keyCode == SWT.F3) {
						if (locateItem()) {
							treeCtl.setFocus();
						}
					}
				}
			};
			searchTxt.addKeyListener(listener);
			treeCtl.addKeyListener(listener);
			// Remember where and with which button the tree was clicked
			treeCtl.addMouseListener(new MouseListener() {
				@Override
				public void mouseUp(MouseEvent e) {  /* no op */ }
				@Override
				public void mouseDown(MouseEvent e) {
					xcursor     = e.x;
					ycursor     = e.y;
					mouseButton = e.button;
				}
				@Override
				public void mouseDoubleClick(MouseEvent e) { /* no op */ }
			});
			// Opens a value editor only for a left-button selection that lands inside the Param
			// cell of an item marked '<param>'; any other selection just selects.
			treeCtl.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event event) {
					// After a text editor lost focus and inserted its value, the next selection
					// closes the popup rather than opening another editor.
					if(disposeShell) {
						shell.dispose();
						return;
					}
					if(mouseButton != 1) {
						return;
					}
					TreeItem item = (TreeItem) event.item;
					if(item != null) {
						if(!item.getText(1).equals("<param>")) {
							return;
						}
						// The press position recorded in mouseDown is tested against column 1's
						// bounds to decide whether the Param cell was hit.
						if(!item.getBounds(1).contains(xcursor, ycursor)) {
							return;
						}
						// Routing is by exact directive text: numeric directives get a digits-only
						// text field, listed ones a combo, path ones a directory or file dialog,
						// and anything else a free text field.
						if(numericParamOptions.contains(item.getText(0))) {
							showTextEditor(item, true);
						} else if (item.getText(0).equals("-dt")) {
							// With idxValue false the shown text is inserted, so choosing acu
							// inserts "-dt acu".
							showComboEditor(item,new String[] {"ec", "acu", "mpe", "mf", "rm", "ibma", "ibm", "aix"}, false);
						} else if (item.getText(0).equals("-out:filter")) {
							// With idxValue true the selection index is inserted, so
							// '2=ASC-to-EBC' inserts "-out:filter 2".
							showComboEditor(item,filterOptions, true);
						} else if(item.getText(0).equals("-out:indexsize")){
							showComboEditor(item,new String[] {"0","1","2","3","4","5","6","7","8" }, false);
						} else if(item.getText(0).equals("-out:linkage")) {
							showComboEditor(item,yesNoOptions, false);
						} else if(item.getText(0).equals("-err:level")) {
							showComboEditor(item,errOptions, true);
						} else if(item.getText(0).equals("-sql:jdbc")) {
							showComboEditor(item,new String[] {"1","2","3","4"}, false);
						} else if(item.getText(0).equals("-sql:logmode")) {
							showComboEditor(item,yesNoOptions, false);
						} else if(item.getText(0).equals("-sql:mode")) {
							showComboEditor(item,new String[] {"ANSI","ORACLE","DB2"}, false);
						} else if(item.getText(0).equals("-sql:cc")) {
							showComboEditor(item,yesNoOptions, false);
						} else if(item.getText(0).equals("-sql:cc")) {
							showComboEditor(item,yesNoOptions, false);
						} else if(item.getText(0).equals("-sql:eof")) {
							showComboEditor(item,new String[] {"100","1403"}, false);
						} else if(item.getText(0).equals("-sql:unsafenull")) {
							showComboEditor(item,yesNoOptions, false);
						} else if(item.getText(0).equals("-sql:picx")) {
							showComboEditor(item,new String[] {"CHARF","VARCHAR2"}, false);
						} else if(item.getText(0).equals("-sql:sp")) {
							showComboEditor(item,new String[] {"db2","derby", "splice"}, false);
						} else if(item.getText(0).equals("-source:copypath") || item.getText(0).equals("-out:ecoboldir") ||
								item.getText(0).equals("-out:dir") || item.getText(0).equals("-listing:dir") || item.getText(0).equals("-Sp")) {
							// true opens a directory chooser for path-valued directives; the next
							// branch opens a save-style file chooser instead.
							showFileSystemDialog(item, true);
						} else if(item.getText(0).equals("-err:file") || item.getText(0).equals("-e") || item.getText(0).equals("-Mo")) {
							showFileSystemDialog(item, false);
						} else {
							showTextEditor(item, false);
						}

					}
				}
			});

			TreeItem root = null;
			// Each entry needs at least three '^'-separated fields: directive, description, and a
			// flag where "1" marks a parameter. For example, "-x^text^1" adds leaf -x with
			// description text and '<param>'.
			for(int i  = 0; i < compdirs.size(); i++) {
				String[] option = compdirs.get(i).split("\\^");
				String section = dirSections.get(option[0]);
				// A directive that starts a section opens a new root item.
				if(section != null) {
					root = new TreeItem (treeCtl, SWT.NONE);
					root.setText(section);
				}
				// Directives listed before the first section key fall under a 'General' root;
				// later ones join the most recent section.
				if(root == null) {
					root = new TreeItem (treeCtl, SWT.NONE);
					root.setText("General");
				}
				TreeItem item = new TreeItem (root, SWT.NONE);
				item.setText(0, option[0]);
				item.setText(2, option[1]);
				if(option[2].equals("1")) {
					item.setText(1, "<param>");
				}
			}
			shell.open();
			treeCtl.setFocus();
			//Clear error if not posted
			setStatusClear();
		} catch(Exception e) {
			// Display error and write log
			Status status = new Status(IStatus.ERROR, CobolCore.getPluginId(), "Directive selector failed to open", e);
			CobolCore.getPlugin().getLog().log(status);

			// A failure while building the popup goes to the plug-in log, and also to the status
			// line when the active part is an editor or view; other part types get only the log
			// entry.
			IWorkbenchPart  part = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActivePart();
			if(part instanceof IEditorPart) {
				(((IEditorPart)part).getEditorSite()).getActionBars().getStatusLineManager().setErrorMessage("Directive selector failed to open - see Error Log");
			} else if(part instanceof IViewPart) {
				(((IViewPart)part).getViewSite()).getActionBars().getStatusLineManager().setErrorMessage("Directive selector failed to open - see Error Log");
			}
		}
	}
	/**
	 * A cancelled dialog returns null and leaves the document and popup untouched. Otherwise the
	 * path follows the directive inside the quotes, as in "-out:dir /tmp/out", and the popup
	 * closes.
	 */
	private void showFileSystemDialog(TreeItem item, boolean isDirectory) {
		Object unused = null;
		String path;
		
		if(isDirectory) {
			path = new DirectoryDialog(shell).open();
		} else {
			path = new FileDialog(shell, SWT.SAVE).open();
		}
		if(path == null) {
			return;
		}

		try {
			document.replace(offset , 0, proposalPrefix + "\""+ item.getText(0) + " " + path +"\"");
		} catch (BadLocationException ex) {
			CobolCore.getPlugin().getLog().log(new Status(IStatus.WARNING, CobolCore.getPluginId(), "CobolDirectivesContentAssist: error inserting directive path", ex));
		}
		setStatusError();
		shell.dispose();
	}
	/**
	 * Places a read-only drop-down over the item's Param cell and opens its list at once. Picking
	 * an entry inserts immediately and closes the popup. Focus loss or Return inserts the current
	 * text if there is any, and closes the popup only then. Escape or an empty combo removes just
	 * the editor and leaves the tree open.
	 */
	private void showComboEditor(final TreeItem item, String[] options, final boolean idxValue) {
		final TreeEditor 	editor = new TreeEditor(treeCtl);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal 		= true;
		final    Combo     editorCombo   = new Combo(treeCtl, SWT.DROP_DOWN | SWT.READ_ONLY);
		editorCombo.setItems(options);
		Listener cntllistener = new Listener () {
			@Override
			public void handleEvent(Event cntlevent) {
				switch (cntlevent.type) {
				case SWT.FocusOut:
					if(!editorCombo.getText().isEmpty()) {
						try {
							// idxValue chooses between the option's index and its label as the
							// inserted value.
							if(idxValue) {
								document.replace(offset , 0, proposalPrefix + "\""+ item.getText(0) +" "+editorCombo.getSelectionIndex()+"\"");
							} else {
								document.replace(offset , 0, proposalPrefix + "\""+ item.getText(0) + " " + editorCombo.getText()+"\"");
							}
						} catch (BadLocationException ex) {
							CobolCore.getPlugin().getLog().log(new Status(IStatus.WARNING, CobolCore.getPluginId(), "CobolDirectivesContentAssist: error inserting directive value", ex));
						}
						setStatusError();
					}
					if(editorCombo.getText().isEmpty()){
						editorCombo.dispose();
						editor.dispose();
					} else {
						editorCombo.dispose();
						editor.dispose();
						shell.dispose();
					}
					break;
				case SWT.Traverse:
					switch (cntlevent.detail) {
					
					case SWT.TRAVERSE_RETURN:
						if(!editorCombo.getText().isEmpty()) {
							try {
								if(idxValue) {
									document.replace(offset , 0, proposalPrefix + "\""+ item.getText(0) +" "+editorCombo.getSelectionIndex()+"\"");
								} else {
									document.replace(offset , 0, proposalPrefix + "\""+ item.getText(0) + " " + editorCombo.getText()+"\"");
								}
							} catch (BadLocationException ex) {
								CobolCore.getPlugin().getLog().log(new Status(IStatus.WARNING, CobolCore.getPluginId(), "CobolDirectivesContentAssist: error inserting directive value", ex));
							}
							setStatusError();
						}
						if(editorCombo.getText().isEmpty()){
							editorCombo.dispose();
							editor.dispose();
						} else {
							editorCombo.dispose();
							editor.dispose();
							shell.dispose();
						}
						break;
					case SWT.TRAVERSE_ESCAPE:
						// doit false cancels the Escape traversal, so only the in-place editor
						// goes away, not the popup.
						cntlevent.doit = false;
						editorCombo.dispose();
						editor.dispose();
						break;
					}
					break;
				}
			}
		};
		editorCombo.addListener(SWT.FocusOut, cntllistener);
		editorCombo.addListener(SWT.Traverse, cntllistener);
		// Escape is also handled as a plain key press, removing the editor without inserting.
		editorCombo.addKeyListener(new KeyListener() {
			@Override
			public void keyReleased(KeyEvent e) { /* no op */ }
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.ESC) {
					editorCombo.dispose();
					editor.dispose();
				}
			}
		});
		editorCombo.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					if(idxValue) {
						document.replace(offset , 0, proposalPrefix + "\""+ item.getText(0) +" "+editorCombo.getSelectionIndex()+"\"");
					} else {
						document.replace(offset , 0, proposalPrefix + "\""+ item.getText(0) + " " + editorCombo.getText()+"\"");
					}
				} catch (BadLocationException ex) {
					CobolCore.getPlugin().getLog().log(new Status(IStatus.WARNING, CobolCore.getPluginId(), "CobolDirectivesContentAssist: error inserting directive value", ex));
				}
				setStatusError();
				editorCombo.dispose();
				editor.dispose();
				shell.dispose();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) { /* no op */ }

		});
		// Column 1 is the Param cell; grabHorizontal stretches the editor across it.
		editor.setEditor(editorCombo, item, 1);
		editorCombo.setFocus();
		editorCombo.setListVisible(true);
	}
	/**
	 * Places an empty text field over the item's Param cell. Return inserts the typed value and
	 * closes the popup. Focus loss also inserts, even an empty value, but only flags disposeShell,
	 * so the popup closes on the next tree selection. Escape removes the field without inserting.
	 */
	private void showTextEditor(final TreeItem item, boolean numeric) {
		final TreeEditor 	editor = new TreeEditor(treeCtl);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal 		= true;
		final    Text     editorText   = new Text(treeCtl, SWT.NONE);
		Listener cntllistener = new Listener () {
			@Override
			public void handleEvent(Event cntlevent) {
				switch (cntlevent.type) {
				case SWT.FocusOut:
					try {
						document.replace(offset , 0, proposalPrefix + "\"" + item.getText(0) +" "+editorText.getText() + "\"");
					} catch (BadLocationException ex) {
						CobolCore.getPlugin().getLog().log(new Status(IStatus.WARNING, CobolCore.getPluginId(), "CobolDirectivesContentAssist: error inserting directive value", ex));
					}
					setStatusError();
					editorText.dispose();
					editor.dispose();
					// The shell is not disposed here; the tree's selection handler does that when
					// it next fires.
					disposeShell = true;
					break;
				case SWT.Traverse:
					switch (cntlevent.detail) {
					case SWT.TRAVERSE_RETURN:
						try {
							document.replace(offset , 0, proposalPrefix + "\""+ item.getText(0) +" "+editorText.getText() + "\"");
						} catch (BadLocationException ex) {
							CobolCore.getPlugin().getLog().log(new Status(IStatus.WARNING, CobolCore.getPluginId(), "CobolDirectivesContentAssist: error inserting directive value", ex));
						}
						setStatusError();
						editorText.dispose();
						editor.dispose();
						shell.dispose();
						break;
					case SWT.TRAVERSE_ESCAPE:
						cntlevent.doit = false;
						editorText.dispose();
						editor.dispose();
						break;
					}
					break;
				}
			}
		};
		editorText.addListener(SWT.FocusOut, cntllistener);
		editorText.addListener(SWT.Traverse, cntllistener);
		// Numeric directives refuse any non-digit input through numericVerifyListener.
		if(numeric) {
			editorText.addListener (SWT.Verify, numericVerifyListener);
		}
		editor.setEditor(editorText, item, 1);
		editorText.setText("");
		editorText.selectAll();
		editorText.setFocus();
	}
	/**
	 * Searches only second-level items, by case-insensitive substring of the directive column, and
	 * selects and reveals the first match. With no previous hit it scans from the first leaf and
	 * returns false if nothing matches. Otherwise it skips leaves up to and including
	 * lastFoundItem, then wraps to the first root; since the previous hit matches too, a wrapped
	 * search always ends. With matches A and B, successive calls select A, B, then A.
	 */
	private boolean locateItem() {
		TreeItem[] rootItems = treeCtl.getItems();
		boolean seenLastFoundItem = (lastFoundItem == null) ? true : false;
		srchString = srchString.toLowerCase();
		for (int j = 0; j < rootItems.length; j++) { // start with root items
			TreeItem[] treeItems = rootItems[j].getItems();
			for (int i = 0; i < treeItems.length; i++) {
				if (seenLastFoundItem) {
					if (treeItems[i].getText(0).toLowerCase().indexOf(srchString) != -1) { // lower case for case insensitive matching
						treeCtl.setSelection(treeItems[i]);
						treeCtl.showSelection();
						lastFoundItem = treeItems[i];
						return true;
					}
				} else {
					if (lastFoundItem == treeItems[i]) {
						seenLastFoundItem = true;
					}
				}
			}
			// wrap around to the first root item when continuing a search
			if (j+1 >= rootItems.length && lastFoundItem != null) {
				// -1 so that the loop increment restarts at root 0.
				j = -1;
			}
		}
		return false;
	}
	/**
	 * Recurses depth first, so every descendant with children gets the same state before the item
	 * itself is expanded or collapsed.
	 */
	private void setTreeState (TreeItem treeItem, boolean state) {
		for (TreeItem treeItem2 : treeItem.getItems()) {
			if(treeItem2.getItemCount() > 0) {
				setTreeState(treeItem2, state);
			}
		}
		treeItem.setExpanded(state);
	}
	/**
	 * Verify events carry the text about to be inserted, and any non-digit cancels the whole
	 * insertion: pasting "12a" is refused. Deletions carry empty text and pass.
	 */
	final Listener numericVerifyListener = new Listener () {
		// Input must be all digits.
		@Override
		public void handleEvent(Event e) {
			String string = e.text;
			char [] chars = new char [string.length ()];
			string.getChars (0, chars.length, chars, 0);
			for (int i = 0; i < chars.length; i++) {
				if (!('0' <= chars [i] && chars [i] <= '9')) {
					e.doit = false;
					return;
				}
			}
		}
	};
	/**
	 * Sets a fixed error message on the status line of the active editor or view; other part types
	 * are left unchanged.
	 */
	private void setStatusError() {
		IWorkbenchPart  part = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActivePart();
		if(part instanceof IEditorPart) {
			(((IEditorPart)part).getEditorSite()).getActionBars().getStatusLineManager().setErrorMessage("Directives content assist: error - see Error Log");
		} else if(part instanceof IViewPart) {
			(((IViewPart)part).getViewSite()).getActionBars().getStatusLineManager().setErrorMessage("Directives content assist: error - see Error Log");
		}
	}
	/**
	 * Clears any error message on the active editor's or view's status line; open calls it once
	 * the popup is shown.
	 */
	private void setStatusClear() {
		IWorkbenchPart  part = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActivePart();
		if(part instanceof IEditorPart) {
			(((IEditorPart)part).getEditorSite()).getActionBars().getStatusLineManager().setErrorMessage(null);
		} else if(part instanceof IViewPart) {
			(((IViewPart)part).getViewSite()).getActionBars().getStatusLineManager().setErrorMessage(null);
		}
	}
}
