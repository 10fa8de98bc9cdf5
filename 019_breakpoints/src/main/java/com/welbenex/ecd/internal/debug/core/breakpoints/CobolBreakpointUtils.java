/*
 * Places transient Java line breakpoints and method-entry breakpoints in the Java code generated
 * from a COBOL program. The two line-breakpoint methods first resolve the project from the launch
 * configuration. They then locate the COBOL file and its main type through CobolCore and pick the
 * matching compilation unit. Next they open that unit's document through the JDT document provider
 * and move the line forward with getValidBreakpointLocation. Finally they create the breakpoint
 * with JDIDebugModel and hand it to the target. findMethod and isSameMethodSignature locate
 * perform(int, int) by name and by the simple names of its parameter types.
 */
package com.welbenex.ecd.internal.debug.core.breakpoints;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.debug.core.ICobolBreakpoint;
import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.core.ToolFactory;
import org.eclipse.jdt.core.compiler.IScanner;
import org.eclipse.jdt.core.compiler.InvalidInputException;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;
import org.eclipse.jdt.debug.core.IJavaMethodEntryBreakpoint;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;

public class CobolBreakpointUtils {

	// scans forward from the given line, stopping on the first line that
	// might hold an executable statement; returns -1 if the line is out of range
	public static int getValidBreakpointLocation(IDocument document, int lineNumber) {

		// The scanner does not return comments or whitespace as tokens, so only code tokens reach
		// the checks below.
		IScanner scanner = ToolFactory.createScanner(false, false, false, false);
		int type = 0;
		int type_prev = 0;
		boolean valid = false;
		int lineoffset = 0;

		scanLoop: while (!valid) {
			try {
				lineoffset = document.getLineOffset(lineNumber);
				int linelength = document.getLineLength(lineNumber);

				// Each pass scans the text of one line only, so a statement that spans lines is
				// judged only by the tokens on the current line.
				scanner.setSource(document.get(lineoffset, linelength).toCharArray());
				type = scanner.getNextToken();

				// If the first token of a line is 167, the outer loop ends at once with valid
				// still false, and that line is returned.
				if (type == 167) {
					break scanLoop;
				}

				// token codes are the raw values returned by the JDT scanner
				type_prev = 0;
				// Walks the line's tokens while tracking the previous one. The line is accepted as
				// soon as one of the patterns below matches. The loop ends without accepting the
				// line when token 158 is reached.
				analysisLoop: while (type != 158) {
					if (type == 309) {
						// Valid stays false, so the check after this loop adds one more. Token 309
						// therefore moves the scan two lines down.
						lineNumber++;
						break analysisLoop;
					} else if (type == 5) {
						// When token 5 follows another 5, a code from isPrimitiveTypeToken or 166,
						// the scan reads one token ahead and accepts the line if that token is
						// 167. Otherwise the step at the bottom of the loop advances again, so the
						// token that was read ahead is not examined.
						if ((type_prev == 5) || (isPrimitiveTypeToken(type_prev)) || (type_prev == 166)) {
							type_prev = type;
							type = scanner.getNextToken();

							if (type == 167) {
								valid = true;
								break scanLoop;
							}
						} else if (type_prev == 8) {
							break analysisLoop;
						}
					} else if (isNonIdentifierValidToken(type)) {
						valid = true;
						break scanLoop;
					} else if (type_prev == 5) {
						// Any token other than 15 directly after token 5 accepts the line.
						if (type != 15) {
							valid = true;
							break scanLoop;
						}
					} else if ((type_prev == 15) && (type == 166)) {
						type_prev = type;
						type = scanner.getNextToken();

						if (type == 64) {
							break analysisLoop;
						} else if (type == 167) {
							valid = true;
							break scanLoop;
						}

						continue analysisLoop;
					}

					type_prev = type;
					type = scanner.getNextToken();
				}

				if (!valid) {
					lineNumber++;
				}
			} catch (BadLocationException e) {
				return -1;
			} catch (InvalidInputException e) {
				// Text the scanner cannot read counts as not valid, so the line is skipped and
				// scanning resumes on the next one.
				valid = false;
				lineNumber++;
				continue scanLoop;
			}
		}
		return lineNumber + 1;
	}

	/**
	 * True only for the eight codes 18 to 25, which are accepted as predecessors of token 5.
	 */
	private static boolean isPrimitiveTypeToken(int tokenName) {
		switch (tokenName) {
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

	private static boolean isNonIdentifierValidToken(int tokenName) {
		switch (tokenName) {
		case 33:
		case 34:
		case 119:
		case 120:
		case 124:
			return true;
		}
		return false;
	}

	/**
	 * Creates a stop-at-main line breakpoint on the first valid line of the
	 * generated perform method.
	 * @param config the launch configuration naming the project
	 * @param cobolFileName the COBOL file to look up
	 * @param programName the program whose main type is used
	 * @param target the target to set this breakpoint
	 */
	public static void stopInCallMain(ILaunchConfiguration config, String cobolFileName, String programName,
			final IJavaDebugTarget target) {
		String mainTypeName = null;
		try {
			String projectName = config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, (String) null);
			IJavaProject javaProject = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot()).getJavaProject(
					projectName);
			// The COBOL file is looked up first in the launch project, then in each required
			// project in order. The first match is used, and if no project has the file, no
			// breakpoint is set.
			IResource r = CobolCore.getCobolFileWithName(javaProject.getProject(), cobolFileName);
			if (r == null) {
				String[] projects = javaProject.getJavaProject().getRequiredProjectNames();
				for (int i = 0; i < projects.length; i++) {
					javaProject = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot()).getJavaProject(projects[i]);
					r = CobolCore.getCobolFileWithName(javaProject.getProject(), cobolFileName);
					if (r != null) {
						break;
					}
				}
				if (r == null) {
					return;
				}
			}
			IType mainType = CobolCore.getMainTypeFromCobolFilePrg(r, programName);
			boolean rematchFile = false;
			if (mainType != null) {
				mainTypeName = mainType.getFullyQualifiedName();
			}
			// A main type whose name ends in _Prc_ makes the compilation-unit lookup below match
			// units by type name instead of by file name.
			if (mainTypeName != null && mainTypeName.endsWith("_Prc_")) 
				rematchFile = true;		
			IMethod method = null;
			int lineNumber = -1;
			int charStart = -1;
			int charEnd = -1;
			String[] parms = new String[] { Signature.createTypeSignature("int", false),
					Signature.createTypeSignature("int", false) };
			// perform(int, int) is looked up first on the main type and, if it is absent there, on
			// the type from getMainTypeFromSplitCobolFile. The second route also switches to
			// type-name matching. If either the type or the method is missing, the call ends
			// silently.
			method = mainType != null ? findMethod("perform", parms, false, mainType) : null;
			// Not found, look in procedures if its there
			if (method == null) {
				mainType = CobolCore.getMainTypeFromSplitCobolFile(r);
				if (mainType == null)
					return;
				mainTypeName = mainType.getFullyQualifiedName();
				method = findMethod("perform", parms, false, mainType);
				if (method == null)
					return;
				rematchFile = true;
			}
			// charStart and charEnd cover the name of perform. If the name range is null, both
			// stay -1.
			ISourceRange range = method.getNameRange();
			if (range != null) {
				charStart = range.getOffset();
				charEnd = charStart + range.getLength();
			}
			Map attributes = new HashMap();
			attributes.put(IJavaLaunchConfigurationConstants.ATTR_STOP_IN_MAIN,
					IJavaLaunchConfigurationConstants.ATTR_STOP_IN_MAIN); //$NON-NLS-1$
			
			// Match up the right compilation unit with the type.
			ICompilationUnit[] compilationUnits = null;
			if (rematchFile)
				compilationUnits = CobolCore.getJavaElements(r, false);
			else
				compilationUnits = CobolCore.getJavaElements(r, true);
		
			// Index 0 is used when there is only one unit or when nothing matches. Type-name
			// matching takes the first unit whose name starts with the main type name plus a dot,
			// so type X_Prc_ matches unit X_Prc_.java.
			int foundit = 0;
			if (compilationUnits.length == 1) {
				foundit = 0;
			}
			else if (rematchFile) {
				foundit = 0;
				for (int i = 0; i < compilationUnits.length; i++) {
					String full = compilationUnits[i].getElementName();
					if (full.startsWith(mainTypeName + ".")) {
						foundit = i;
						break;
					}
				}
			}		
			else {
				foundit = 0;
				for (int i = 0; i < compilationUnits.length; i++) {
					String base1 = compilationUnits[i].getElementName();
					String base2 = r.getName();
					// File-name matching compares names ignoring case, and the last match wins.
					// Names are compared up to their first dot, so PAYROLL.cbl matches
					// Payroll.java. A COBOL name without a dot is compared whole, so PAYROLL also
					// matches Payroll.java.
					if (base2.indexOf('.') != -1) {
						base1 = base1.substring(0, base1.indexOf('.'));
						base2 = base2.substring(0, base2.indexOf('.'));
						if (base1.equalsIgnoreCase(base2)) {
							foundit = i;
						}
					} else {
						base1 = base1.substring(0, base1.indexOf('.'));
						if (base1.equalsIgnoreCase(base2))
							foundit = i;
					}
				}
			}
			IDocumentProvider docProvide = JavaUI.getDocumentProvider();
			FileEditorInput input = new FileEditorInput((IFile)compilationUnits[foundit].getUnderlyingResource());
			// connect must come before getDocument so that the provider holds the document.
			docProvide.connect(input);
			IDocument doc = docProvide.getDocument(input);	
			try {
				// getLineOfOffset is zero-based, so adding one makes getValidBreakpointLocation
				// start on the line after the one holding the name of perform.
				lineNumber = doc.getLineOfOffset(charStart);
				lineNumber += 1;
			} catch (BadLocationException e) {
				return;
			}			
			lineNumber = CobolBreakpointUtils.getValidBreakpointLocation(doc, lineNumber);
		
			IResource resource = compilationUnits[foundit].getResource();
			// The attributes carry both the JDT stop-in-main key and the ICobolBreakpoint
			// stop-in-main key, each mapped to itself.
			attributes.put(ICobolBreakpoint.ATTR_STOP_IN_MAIN, ICobolBreakpoint.ATTR_STOP_IN_MAIN);
			// The breakpoint is created with hit count 1 and without registering it. It is marked
			// not persisted and is given directly to this one target.
			IJavaLineBreakpoint bp = JDIDebugModel.createLineBreakpoint(resource, mainTypeName, lineNumber, charStart, charEnd, 1, false,
					attributes);
			bp.setPersisted(false);
			target.breakpointAdded(bp);

			return;
		} catch (CoreException ce) {
			CDIDebugPlugin.log(ce);
			// The error dialog is posted to the display thread with asyncExec, so this method
			// returns without waiting for it.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					MessageDialog.openError(null, "Debug", "Failed to set stop-at-main breakpoint - see Error Log");
				}
			});
		}
	}

	/**
	 * Sets a transient skip-to-line breakpoint at or after the one-based lineNum in the Java unit
	 * generated from cobolFileName. Returns the breakpoint, or null when no unit matches or
	 * creation throws.
	 */
	public static IJavaLineBreakpoint stopAtJavaLine (CDIStackFrame frame, ILaunchConfiguration config, 
			String cobolFileName, final IJavaDebugTarget target, int lineNum) {
		Map attributes = new HashMap();
		String mainTypeName = null;
		IResource resource = null;
		ICompilationUnit javaCompilationUnit = null;

		attributes.put(ICobolBreakpoint.ATTR_SKIP_TO_LINE, ICobolBreakpoint.ATTR_SKIP_TO_LINE);

		try {
			IType mainType = null;
			String projectName = config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME,
					(String) null);
			IJavaProject javaProject = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot()).getJavaProject(
					projectName);
			IResource r = CobolCore.getCobolFileWithName(javaProject.getProject(), cobolFileName);
			mainType = CobolCore.getMainTypeFromCobolFile(r);
			if (mainType != null) {
				mainTypeName = mainType.getFullyQualifiedName();
			}
			ICompilationUnit[] compilationUnits = CobolCore.getJavaElements(r, false);
			if (compilationUnits != null) {
				// When there are several units, the one whose file name equals the frame's source
				// name is used, and the type name comes from that file name, for example Foo.java
				// gives Foo.
				if (compilationUnits.length != 1) {
					for (ICompilationUnit compUnit : compilationUnits) {
						String unitFileName = compUnit.getResource().getName();
						if (unitFileName.equals(frame.getSourceName())) {
							javaCompilationUnit = compUnit;
							mainTypeName = compUnit.getResource().getName().replaceFirst(".java", "");
							break;
						}
					}
				}
				else {
					javaCompilationUnit = compilationUnits[0];
				}
			}
			if (javaCompilationUnit == null)
				return null;

			resource = javaCompilationUnit.getResource();
			IDocumentProvider docProvide = JavaUI.getDocumentProvider();
			FileEditorInput input = new FileEditorInput((IFile)javaCompilationUnit.getUnderlyingResource());
			docProvide.connect(input);
			IDocument doc = docProvide.getDocument(input);

			// lineNum is converted to a zero-based index for the scan, and the scan returns it
			// one-based again.
			lineNum = CobolBreakpointUtils.getValidBreakpointLocation(doc, lineNum - 1);
			// The breakpoint has no character range, hit count 0, and is registered, unlike the
			// stop-at-main breakpoint.
			IJavaLineBreakpoint bp = JDIDebugModel.createLineBreakpoint(resource, mainTypeName, lineNum, -1, -1, 0, true,
				attributes);
		
			bp.setPersisted(false);
			bp.setRegistered(true);
			target.breakpointAdded(bp);
			return bp;
		} catch (CoreException ce) {
			MessageDialog.openError(null, "Breakpoint Utils", ce.getMessage());
			CDIDebugPlugin.log(ce);
		}
		return null;
	}

	private static IMethod findMethod(String name, String[] parameterTypes, boolean isConstructor, IType type)
			throws JavaModelException {
		return findMethod(name, parameterTypes, isConstructor, type.getMethods());
	}

	private static IMethod findMethod(String name, String[] parameterTypes, boolean isConstructor, IMethod[] methods)
			throws JavaModelException {
		// Searches from the last method to the first, so when several methods match, the
		// last-declared one is returned.
		for (int i = methods.length - 1; i >= 0; i--) {
			if (isSameMethodSignature(name, parameterTypes, isConstructor, methods[i]))
				return methods[i];
		}
		return null;
	}

	private static boolean isSameMethodSignature(String name, String[] parameterTypes, boolean isConstructor, IMethod method)
			throws JavaModelException {
		// When isConstructor is true the name is ignored. In every case the constructor flag and
		// the parameter count must also agree.
		if (isConstructor || name.equals(method.getElementName()))
			if (isConstructor == method.isConstructor()) {
				String[] currPTypes = method.getParameterTypes();
				if (parameterTypes.length == currPTypes.length) {
					// Because only simple names are compared, a parameter of java.lang.String
					// matches one written as String.
					for (int i = 0; i < parameterTypes.length; i++) {
						// compare simple names only
						if (!Signature.getSimpleName(Signature.toString(parameterTypes[i])).equals(
								Signature.getSimpleName(Signature.toString(currPTypes[i]))))
							return false;
					}
					return true;
				}
			}
		return false;
	}

	/**
	 * Creates a method entry breakpoint on perform(int, int) of the given type.
	 * @param mainTypeName the type to put a breakpoint in
	 * @param target the target to set this breakpoint
	 */
	public static void stopInCallMain_A(String mainTypeName, final IJavaDebugTarget target) {

		// Creates a method-entry breakpoint on perform with descriptor (II)V. It is created on the
		// workspace root rather than on a particular file, with hit count 0, registered and not
		// persisted.
		Map attributes = new HashMap();

		attributes.put(ICobolBreakpoint.ATTR_STOP_IN_MAIN, ICobolBreakpoint.ATTR_STOP_IN_MAIN);

		try {
			@SuppressWarnings("restriction")
			IJavaMethodEntryBreakpoint bp = JDIDebugModel.createMethodEntryBreakpoint(
					ResourcesPlugin.getWorkspace().getRoot(), mainTypeName, "perform",
					"(II)V", 0, -1, -1, 0, true, attributes);
			bp.setPersisted(false);
			target.breakpointAdded(bp);
		} catch (CoreException ce) {
		}

	}	
}
