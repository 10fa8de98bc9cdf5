/*
 * Implements run-to-line for COBOL source that is debugged through generated Java. isEnabled()
 * stores the COBOL file and the one-based line at the end of the editor selection in fields, and
 * execute() reads those fields, so it depends on isEnabled having run first. execute() deletes the
 * breakpoints recorded by the previous run. It then maps the COBOL line into each generated
 * compilation unit and moves forward to a line where a breakpoint can stand. There it adds a Java
 * line breakpoint marked as run-to-line, records it on the debug target and resumes the frame.
 * getValidBreakpointLocation chooses that line with the JDT scanner.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.core.ICobolBreakpoint;
import com.welbenex.ecd.debug.core.ICobolStackFrame;
import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;
import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ToolFactory;
import org.eclipse.jdt.core.compiler.IScanner;
import org.eclipse.jdt.core.compiler.InvalidInputException;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;

public class RunToLineHandler extends AbstractHandler {

	/**
	 * One-based COBOL line, written by isEnabled from the editor selection.
	 */
	int cobolLineNumber = 0;
	IResource cobolFile = null;
	
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// cobolFile is whatever the last isEnabled call stored.
		ICompilationUnit[] cus = CobolCore.getJavaElements(cobolFile, false);
		int cnt = cus.length;
		
		IJavaLineBreakpoint runToLineBreakpoint = null;
		IDocument document = null;
		IEditorInput input = null;
		IDocumentProvider documentProvider = JavaUI.getDocumentProvider();
		IAdaptable adaptable = DebugUITools.getDebugContext();
		ICobolStackFrame cobolStackFrame = null;
		
		if (adaptable != null)
			cobolStackFrame = adaptable.getAdapter(ICobolStackFrame.class);

		/* If there is no Stack Frame selected (i.e. no thread suspended), 
		 * no point to continue :-)
		 */
		if (adaptable == null || cobolStackFrame == null)
			return null;
		
		/* Remove any previous run-to-line breakpoint(s) */
		for (Iterator<IJavaLineBreakpoint> it = ((ArrayList<IJavaLineBreakpoint>) (ArrayList) ((CDIDebugTarget)cobolStackFrame.getDebugTarget()).runToLine).iterator(); it.hasNext(); ) {
			try {
				it.next().delete();
			} catch (CoreException e1) {
				CobolPlugin.log(e1);
				MessageDialog.openWarning(null, "Run To Line", "Could not remove previous run-to-line breakpoint - it may trigger unexpectedly");
			}
		}
		((CDIDebugTarget)cobolStackFrame.getDebugTarget()).runToLine.clear();

		for (int i = 0; i < cnt; i++) {
			ICompilationUnit cu = cus[i];
			int[] ok = CDIDebugModel.getMappedLine(cobolFile, cu, cobolLineNumber);
			if (ok == null)
				continue;
			try {
				int javaLineNumber = ok[3] + (cobolLineNumber - ok[1]) * ok[4];
				/** create a new FileEditorInput **/
				input = new FileEditorInput((IFile) cu
						.getUnderlyingResource());
				// Each connect is matched by the disconnect in the finally block.
				documentProvider.connect(input);
				document = documentProvider.getDocument(input);
				if (document == null)
					continue;
				// The scan takes a zero-based index, hence the -1; it returns a one-based line or
				// -1 when it runs past the document.
				int lineNumber = getValidBreakpointLocation(document, javaLineNumber-1);
				if (lineNumber <= 0)
					continue;
				// getLineInformation is zero-based, so the one-based result is shifted back.
				IRegion line = document.getLineInformation(lineNumber-1);
				IType type = null;
				// The type comes from a class file if the input adapts to one; otherwise it is the
				// type enclosing the line's offset.
				IClassFile classFile = input
						.getAdapter(IClassFile.class);
				if (classFile != null) {
					type = classFile.getType();
				} else if (input instanceof IFileEditorInput) {
					// Reconciling updates the element model before getElementAt; the lock on cu
					// keeps other code that locks the same unit out during the reconcile.
					synchronized (cu) {
						cu.reconcile(ICompilationUnit.NO_AST,
								false, null, null);
					}
					IJavaElement e = cu.getElementAt(line.getOffset());
					if (e instanceof IType) {
						type = (IType) e;
					} else if (e != null && e instanceof IMember) {
						type = ((IMember) e).getDeclaringType();
					}
				}
				if (type != null) {
					// A line that already has a breakpoint for this type is left alone, so nothing
					// is added or recorded for it.
					if (JDIDebugModel.lineBreakpointExists(type.getFullyQualifiedName(), lineNumber) == null) {
						Map<String, Object> runToLabel = new HashMap<String, Object>();
						// Marks the breakpoint so that it can be told apart from the user's own
						// breakpoints.
						runToLabel.put(ICobolBreakpoint.ATTR_RUN_TO_LINE, ICobolBreakpoint.ATTR_RUN_TO_LINE);
						// Char range -1,-1 covers the whole line, the hit count is 0, and true
						// registers it with the breakpoint manager.
						runToLineBreakpoint = JDIDebugModel
							.createLineBreakpoint(cu.getResource(),
									type.getFullyQualifiedName(), lineNumber, -1, -1,
									0, true, runToLabel);
						if (runToLineBreakpoint != null) {
							((CDIDebugTarget)cobolStackFrame.getDebugTarget()).runToLine.add(runToLineBreakpoint);
						}
					}
				}
			} catch (Exception e) {
				CobolPlugin.log(e);
				MessageDialog.openError(null, "COBOL IDE", "Failed to create Run To Line breakpoint - see Error Log");
			} finally {
				if (input != null)
					documentProvider.disconnect(input);
			}
		}
		
		try {
			// Resumes even when no breakpoint was created, in which case the thread simply runs
			// on.
			cobolStackFrame.resume();
		} catch (DebugException e) {
			CobolPlugin.log(e);
			MessageDialog.openError(null, "COBOL IDE", "Failed to resume execution - see Error Log");
		}
		
		return null;
	}

	/**
	 * Also stores cobolLineNumber and cobolFile as a side effect, and execute() uses them.
	 */
	public boolean isEnabled() {
		boolean ok = false;
		/**
		 * is run-to-line available for the selected thread
		 */
		IAdaptable adaptable = DebugUITools.getDebugContext();
		if (adaptable != null && adaptable instanceof CDIStackFrame) {
			/**
			 * if from dump return false
			 */
			Object launchObj = ((CDIStackFrame)adaptable).getLaunch().getAttribute(CDIDebugPlugin.PREF_USE_SNAPSHOT);
			if (launchObj != null) {
				return false;
			}

			/* Check if we have a cobol editor */
			IEditorPart editor = PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getActivePage()
					.getActiveEditor();
			if (editor instanceof CobolEditor) {
				IEditorInput input = editor.getEditorInput();
				ITextSelection selection = (ITextSelection) editor.getSite()
						.getSelectionProvider().getSelection();
				// getEndLine is zero-based; +1 matches the one-based line that the mapping takes.
				cobolLineNumber = selection.getEndLine() + 1;
				cobolFile = input.getAdapter(IResource.class);
				if (cobolFile == null)
					return ok;
				ICompilationUnit[] cus = CobolCore.getJavaElements(cobolFile, false);
				int cnt = cus.length;
				for (int i = 0; i < cnt; i++) {
					ICompilationUnit cu = cus[i];
					// Enabled as soon as any generated unit maps the line.
					int[] result = CDIDebugModel.getMappedLine(cobolFile, cu, cobolLineNumber);
					if (result != null) {
						ok = true;
						break;						
					}
				}
			}
		}  
		return ok;
	}
	
	/*
	 * Starting at the given zero-based line index of the document, scans
	 * forward for the first line at which a breakpoint can be placed.
	 * 
	 * @param document the document
	 * @param lineNumber the zero-based line index to start from
	 * @return the one-based line number of the line found, or -1 if the
	 * 			 scan runs outside the document range
	 */
	public static int getValidBreakpointLocation(IDocument document, int lineNumber) {
		// The scanner returns no comment or whitespace tokens, so each token seen is code.
		IScanner scanner = ToolFactory.createScanner(false, false, false, false);
		boolean newValidLineFound = false;

		// Each pass examines one line; lineNumber moves forward until a line is accepted or an
		// offset falls outside the document.
		while (!newValidLineFound) {
			try {
				// retrieve the line of code
				int lineOffset = document.getLineOffset(lineNumber);
				int lineLength = document.getLineLength(lineNumber);
				scanner.setSource(document.get(lineOffset, lineLength).toCharArray());
				
				int token = scanner.getNextToken();
				// a line starting with this token is accepted as it is
				if (token == 167)
					break;

				// walk the tokens of the line, judging each one by the token before it
				int previousToken = 0;
				// Walks the line's tokens until the scanner returns the value tested here; leaving
				// without setting the flag moves on to a later line.
				while (token != 158) {
					// lineNumber is advanced here and again after the loop, because the flag stays
					// false, so the next line examined is two further on.
					if (token == 309) {
						lineNumber++;
						break;
					}
					if (token == 5) {
						// After one of these previous tokens, the token that follows is read early
						// so that its value can accept the line at once.
						if (previousToken == 5 || isPrimitiveTypeToken(previousToken) || previousToken == 166) {
							previousToken = token;
							token = scanner.getNextToken();
							if (token == 167) {
								newValidLineFound = true;
								break;
							}
						}
						if (previousToken == 8)
							break;
					} else {
						if (isNonIdentifierValidToken(token)) {
							newValidLineFound = true;
							break;
						}
						// Any token other than the one excluded here, coming straight after an
						// identifier-like token, accepts the line.
						if (previousToken == 5 && token != 15) {
							newValidLineFound = true;
							break;
						}
						if (previousToken == 15 && token == 166) {
							previousToken = token;
							token = scanner.getNextToken();
							if (token == 64)
								break;
							if (token == 167) {
								newValidLineFound = true;
								break;
							}
							continue;
						}
					}
					
					previousToken = token;
					token = scanner.getNextToken();
				}
				
				if (!newValidLineFound)
					lineNumber++;
			} catch (BadLocationException e) {
				// if we are trying to set breakpoint outside the document range
				// we do not modify the line number, it cannot be set anyway
				return -1;
			} catch (InvalidInputException e) {
				// lexical error: go on with the next line
				lineNumber++;
				continue;
			}
		}
		return lineNumber+1; // add 1 to go from line index to line number
	}

	/**
	 * Tests membership in a fixed set of token codes used by the scan above.
	 */
	private static boolean isPrimitiveTypeToken(int token) {
		switch (token) {
			case 18:
			case 19:	
			case 20:
			case 21:
			case 22:
			case 23:	
			case 24:
			case 25:
				return true;
		}
		return false;
	}
	
	/**
	 * A token in this set accepts the line at once, whatever came before it.
	 */
	private static boolean isNonIdentifierValidToken(int token) {
		switch (token) {
			case 33:
			case 34:	
			case 119:
			case 120:
			case 124:
				return true;
		}
		return false;
	}
}
