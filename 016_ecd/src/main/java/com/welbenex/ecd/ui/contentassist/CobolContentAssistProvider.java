/*
 * Feeds a tree of CobolVariableElement nodes to the TreeViewer of a content-assist popup and
 * writes the chosen name into the document. The constructor records where to write (offset and
 * replace length), the prefix, the text viewer and the popup shell. inputChanged adds one mouse
 * listener and one key listener to the tree, and dispose removes them. A double-click or Return
 * calls getElementName, which builds the name from the selected label and may qualify it. It
 * replaces the range, moves the caret and closes the shell. Shift selects lower case and Alt
 * selects qualification with parent names.
 */
package com.welbenex.ecd.ui.contentassist;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.CobolVariableElement;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

public class CobolContentAssistProvider  implements ITreeContentProvider {

	/**
	 * replace is the count of characters overwritten from offset. A non-empty proposalPrefix is
	 * written before the name, followed by a space.
	 */
	public CobolContentAssistProvider(ITextViewer viewer, IDocument document, int offset, int replace, Shell shell, String proposalPrefix) {
		// Store the offset of the beginning of the current word, so we can use it to fill in the 
		// picked item.
		this.document = document;
		this.offset = offset;
		this.shell = shell;
		this.replace = replace;
		this.proposalPrefix = proposalPrefix;
		this.viewer = viewer; 
		}
	public void dispose() {
		// remove the listeners when the inner widget gets disposed
		if(treeViewer != null) {
			treeViewer.getTree().removeMouseListener(mouseListener);
			treeViewer.getTree().removeKeyListener(keyListener);
			}
		}
   /**
    * The viewer must be a TreeViewer, or the cast fails. The null checks add each listener only
    * once, so later input changes keep the first tree's listeners.
    */
   public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	  	this.treeViewer = (TreeViewer) viewer;
	  	// add listeners to the tree
	  	if(mouseListener == null) {
	  		treeViewer.getTree().addMouseListener(mouseListener = new MouseListener() {

				public void mouseDoubleClick(MouseEvent evt) {
					// replace variable with current selection.
					isShift = false;
					isAlt = false;

					// Both flags are reset before the modifiers are read, so an earlier event's
					// state does not carry over.
					if((evt.stateMask & SWT.SHIFT) == SWT.SHIFT) {
						isShift = true;
						}
					if((evt.stateMask & SWT.ALT) == SWT.ALT) {
						isAlt = true;
						}
					
					getElementName((Tree) evt.getSource(),
							 isShift, // lowercase if shift is down
							 isAlt // qualify with parent names if alt is down
							 );
				}
				
	  			public void mouseDown(MouseEvent arg0) {
				}

				public void mouseUp(MouseEvent arg0) {
				}

			});
	  		}
		
	  	// add key listener for return key
	  	if(keyListener == null) {
	  		treeViewer.getTree().addKeyListener(keyListener = new KeyListener()
			{

				public void keyPressed(KeyEvent arg0) {
					isShift = false;
					isAlt = false;
					
					if((arg0.stateMask & SWT.SHIFT) == SWT.SHIFT) {
						isShift = true;
						}
					if((arg0.stateMask & SWT.ALT) == SWT.ALT) {
						isAlt = true;
						}
					// Only Return inserts a name; other keys just update the flags.
					if (arg0.keyCode == SWT.CR){

						getElementName((Tree) arg0.getSource(),
								 isShift, // lowercase if shift is down
								 isAlt // qualify with parent names if alt is down
								 );
					
						}
					} 
				public void keyReleased(KeyEvent arg0) {
					
				}
	  		});
		}	
   	}
	
	public void getElementName(Tree tree, boolean lowerCase, boolean includeParents)
	{
		// With nothing selected, the popup closes and nothing is inserted.
		if(tree.getSelection().length == 0) {
			shell.dispose();
			return;
			}
		
		// Underscores become hyphens and the text is cut at the first whitespace. For example,
		// "WS_TOTAL PIC 9(5)" gives "WS-TOTAL".
		String s = tree.getSelection()[0].getText().replace('_','-').split("\\s", 2)[0];
		// Labels starting with '<' or '[' and FILLER are not inserted, and the popup stays open.
		if ((!s.startsWith("<") && !s.startsWith("[")) && !s.equals("FILLER"))
		{
			// Walks up the ancestors, adding " OF parent" for each until a label starting with
			// '['. For example, AMOUNT under REC-A under a '[' label gives "AMOUNT OF REC-A".
			if(includeParents) {
   			    TreeItem theItem = tree.getSelection()[0].getParentItem();
    			String theText = theItem.getText().replace('_','-').split("\\s", 2)[0];

    			// continue appending  parents until we get to the top level parent.
    			while(theText.charAt(0) != '[') {
    				s = s + " OF " + theText;
    				theItem = theItem.getParentItem();
    				theText = theItem.getText().replace('_', '-').split("\\s", 2)[0];
    				}
    			}

			// The case change covers the whole text, including the OF parts.
			if (lowerCase)
				s = s.toLowerCase();
			else
				s = s.toUpperCase();

			IEditorPart editor = null;
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			IWorkbenchPart part = page.getActivePart();
			if (part instanceof IEditorPart) {
				editor = (IEditorPart) part;
			}
			// The status line comes from the active editor, or else from the active view, and
			// reports insertion failures.
			IStatusLineManager statuslinemanager = null;
			if (editor != null) {
				statuslinemanager = editor.getEditorSite().getActionBars().getStatusLineManager();
			} else if (part instanceof IViewPart) {
				statuslinemanager = ((IViewPart) part).getViewSite().getActionBars().getStatusLineManager();
			}
			// error is cleared only after a successful replace, so the status line shows the
			// message on failure and is cleared on success.
			String error = "Content assist: failed to insert completion - see Error Log";
			try {
				// For example, prefix "MOVE", name "WS-TOTAL" and offset 100 write "MOVE WS-TOTAL"
				// (13 characters) and put the caret at 113.
				document.replace(offset, replace, proposalPrefix + (proposalPrefix.isEmpty() ? "" : " ") + s); 
				viewer.getTextWidget().setCaretOffset(offset+(proposalPrefix + (proposalPrefix.isEmpty() ? "" : " ") + s).length());
				error = null;
				// The shell closes only on success; a BadLocationException leaves the popup open.
				shell.dispose();
			} catch (BadLocationException e) {
				CobolCore.getPlugin().getLog().log(new Status(IStatus.WARNING, CobolCore.getPluginId(), "CobolContentAssistProvider: error inserting completion text", e));
			}
			if (statuslinemanager != null)
				statuslinemanager.setErrorMessage(error);
		}
	}
	

	/**
	 * The top-level elements are the input's children, so the input must be a
	 * CobolVariableElement.
	 */
	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}

	public Object[] getChildren(Object parentElement) {
		CobolVariableElement element = (CobolVariableElement)parentElement;
		CobolVariableElement[] children =  element.getChildren();
		// A null child array becomes the shared empty array.
		return (children != null)?children:NO_CHILDREN;
	}
	public Object getParent(Object element) {
		// Elements that are not CobolVariableElement report no parent.
		return (element instanceof CobolVariableElement)?((CobolVariableElement)element).getParent():null;
	}
	public boolean hasChildren(Object element) {
		return ((CobolVariableElement)element).hasChildren();
	}
	private static final Object[] NO_CHILDREN = new Object[0];
	TreeViewer treeViewer;
	private MouseListener mouseListener;
   	private KeyListener keyListener;
   	IDocument document;
   	int offset;
   	int replace;
	Shell shell;
	/**
	 * These modifier flags are shared by both listeners and set again on each event.
	 */
	boolean isShift = false;
	boolean isAlt = false;
	String proposalPrefix;
	ITextViewer viewer;
	
}
