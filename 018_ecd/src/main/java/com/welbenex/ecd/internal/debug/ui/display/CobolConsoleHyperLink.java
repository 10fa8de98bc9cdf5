package com.welbenex.ecd.internal.debug.ui.display;

import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.IHyperlink2;
import org.eclipse.ui.console.TextConsole;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * This class allows us to link from a line in the console to the
 * appropriate line in the editor
 *
 */
public class CobolConsoleHyperLink implements IHyperlink2
{
	/**
	 * The console we are examining
	 */
	private TextConsole fConsole=null;
	
	/**
	 * construct using the supplied console
	 * 
	 * @param console	the console we will operate on
	 */
	public CobolConsoleHyperLink(TextConsole console)
	{
		fConsole = console;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.console.IHyperlink2#linkEntered()
	 */
	public void linkEntered() {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.console.IHyperlink2#linkExited()
	 */
	public void linkExited() {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.console.IHyperlink#linkActivated()
	 */
	public void linkActivated() {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.console.IHyperlink2#linkActivated(org.eclipse.swt.widgets.Event)
	 */
	public void linkActivated(Event event) {
		// The link text is split on "::"; the second field is a 1-based line number and the third
		// is a file path, so at least three fields are needed.
		String [] parts=getLinkText().split("::");
		IWorkbench workbench=PlatformUI.getWorkbench();
		IWorkbenchWindow window=workbench.getActiveWorkbenchWindow();
		IWorkbenchPage page = window.getActivePage();
		IPath path=new Path(parts[2]);
		
		// Returns null when the path is not inside any workspace project, which selects the file
		// store branch below.
		IFile file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(path);
		try
		{
			//found the file in workspace, open with our editor
			IEditorPart editorPart;
			if ( file!=null)
			{
				editorPart =IDE.openEditor(page, file, "com.welbenex.ecd.ui.coboleditor"); //$NON-NLS-1$
			}
			else
			{
				//if it's not part of the workspace, use the filesystem store openner
				IFileStore fileStore = EFS.getLocalFileSystem().getStore(path);
	            editorPart = IDE.openEditor(page, fileStore.toURI(), "com.welbenex.ecd.ui.coboleditor", true); //$NON-NLS-1$
			}
			
			// A null part or one that is not a text editor gives no document to position in, so
			// the link only opens the file.
			if ( editorPart==null)
				return;
			
			if (!(editorPart instanceof ITextEditor))
				return;
			
			ITextEditor editor = (ITextEditor)editorPart;
            IDocumentProvider provider = editor.getDocumentProvider();
            IDocument document = provider.getDocument(editor.getEditorInput());
            if (document != null) 
            {
            	IRegion region = null;
                // Document lines are 0-based, so console line 12 selects document line 11. A
                // non-numeric field throws NumberFormatException, which is caught and logged.
                region = document.getLineInformation(Integer.valueOf(parts[1]).intValue()-1);
                if (region != null)
                {
                    editor.selectAndReveal(region.getOffset(), region.getLength());
                }
            }
		}
		catch( PartInitException pie)
		{
			CDIDebugUIPlugin.log(pie);
		}
		catch( NumberFormatException nfe)
		{
			CDIDebugUIPlugin.log(nfe);
		}
		catch( BadLocationException ble)
		{
			CDIDebugUIPlugin.log(ble);
		}
	}
	
	/**
	 * @return the console we are working with
	 */
	protected TextConsole getConsole() 
	{
		return fConsole;
	}
	
	/**
	 * retrieves the link text
	 * 
	 * @return	the link
	 */
	protected String getLinkText()
	{
		try
		{
			IDocument doc = getConsole().getDocument();
			IRegion region = getConsole().getRegion(this);
			int lineNum = doc.getLineOfOffset(region.getOffset());
			IRegion lineRegion = doc.getLineInformation(lineNum);
			String text = doc.get(lineRegion.getOffset(), lineRegion.getLength());
			// The first three characters of the console line are dropped, so the text from index 3
			// is what gets split on "::".
			return text.substring(3);
		}
		catch (BadLocationException e)
		{
		}
		// Reached only when the region lookup fails; an empty string then leaves parts with a
		// single element.
		return ""; //$NON-NLS-1$
	}
}
