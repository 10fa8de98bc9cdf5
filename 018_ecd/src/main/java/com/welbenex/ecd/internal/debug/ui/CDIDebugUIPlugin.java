/*
 * Activator for the COBOL debug UI bundle, kept as a singleton that the constructor stores and
 * every static helper reaches through getDefault(). start creates and starts a breakpoint event
 * handler; stop shuts it down, disposes the image registry if one was ever built, then stops the
 * bundle. addLineBreakpoint maps a COBOL source or copybook line through the generated Java units
 * and pairs JDT line breakpoints with COBOL breakpoints. The remaining static methods give the
 * display, active page and shell, and log errors or show them in a dialog.
 */
package com.welbenex.ecd.internal.debug.ui;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.CobolProjectInfo;
import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.core.ICobolBreakpoint;
import com.welbenex.ecd.debug.core.ICobolLineBreakpoint;
import com.welbenex.ecd.internal.debug.core.breakpoints.CobolBreakpointUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.internal.ui.ImageDescriptorRegistry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.osgi.framework.BundleContext;

/**
 * Activator of the com.welbenex.ecd.debug.ui bundle: the COBOL debug views, launcher and
 * breakpoint actions.
 */
public class CDIDebugUIPlugin extends AbstractUIPlugin {

	private static final String PLUGIN_ID = "com.welbenex.ecd.debug.ui"; //$NON-NLS-1$

	/**
	 * Set by the constructor. The static helpers all dereference it, so they need the activator to
	 * exist first.
	 */
	private static CDIDebugUIPlugin plugin;

	public CDIDebugUIPlugin() {
		plugin = this;
	}

	/**
	 * Built lazily by getImageDescriptorRegistry and null until that first call, which is why stop
	 * checks it before disposing.
	 */
	private ImageDescriptorRegistry imageDescriptorRegistry;
	private CDIBreakpointEventHandler breakpointEventHandler;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The handler lives from start to stop. stop calls shutdown on it without a null check, so
		// stop relies on start having run.
		breakpointEventHandler = new CDIBreakpointEventHandler();
		breakpointEventHandler.startup();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		breakpointEventHandler.shutdown();
		if (imageDescriptorRegistry != null) {
			imageDescriptorRegistry.dispose();
		}
		super.stop(context);
	}

	public static ImageDescriptorRegistry getImageDescriptorRegistry() {
		// Built on the first request for the standard display. Later calls get the same instance
		// until stop disposes it.
		if (getDefault().imageDescriptorRegistry == null) {
			getDefault().imageDescriptorRegistry = new ImageDescriptorRegistry(getStandardDisplay());
		}
		return getDefault().imageDescriptorRegistry;
	}

	/**
	 * Sets a breakpoint on a line of a COBOL source or copybook: the line is mapped through the SMAP
	 * of each program generated from it (for a copybook, of each source that copies it) to the
	 * first executable Java line there, where a Java line breakpoint is made. Each Java breakpoint
	 * not yet paired gets a new COBOL breakpoint of its own; a COBOL breakpoint given (one being
	 * reinstalled after a build) is paired with the first such one instead, and no more are made.
	 * False when no generated line could take the breakpoint.
	 */
	public boolean addLineBreakpoint(IResource cobolFile, int cobolLine, ICobolLineBreakpoint cobolBreakpoint)
			throws CoreException, BadLocationException {
		List<ICompilationUnit> units = new ArrayList<ICompilationUnit>();
		// A null result makes the file count as a copybook, and the units of every source that
		// copies it are gathered instead. An empty array adds nothing and does not trigger that
		// lookup.
		ICompilationUnit[] own = CobolCore.getJavaElements(cobolFile, false);
		if (own != null) {
			units.addAll(Arrays.asList(own));
		} else {
			CobolProjectInfo info = CobolCore.getProjectInfo(cobolFile.getProject());
			// With no project info or no copying sources the list stays empty, the loop does
			// nothing, and the method returns false.
			IResource[] sources = info == null ? null : info.getCopyfileSources(cobolFile);
			for (int i = 0; sources != null && i < sources.length; i++) {
				ICompilationUnit[] cus = CobolCore.getJavaElements(sources[i], false);
				if (cus != null) {
					units.addAll(Arrays.asList(cus));
				}
			}
		}
		boolean added = false;
		IDocumentProvider documentProvider = JavaUI.getDocumentProvider();
		for (ICompilationUnit cu : units) {
			int[] mapped = CDIDebugModel.getMappedLine(cobolFile, cu, cobolLine);
			// Units whose SMAP gives no mapping for this line are skipped.
			if (mapped == null) {
				continue;
			}
			int javaLine = mapped[3] + (cobolLine - mapped[1]) * mapped[4];
			FileEditorInput input = new FileEditorInput((IFile) cu.getUnderlyingResource());
			// Connected before getDocument. The finally block disconnects on every exit, including
			// continue and break.
			documentProvider.connect(input);
			try {
				IDocument document = documentProvider.getDocument(input);
				// The result is used as a 1-based line below (line - 1 for the document lookup). A
				// value of zero or less skips this unit.
				int line = CobolBreakpointUtils.getValidBreakpointLocation(document, javaLine - 1);
				if (line <= 0) {
					continue;
				}
				IType type = null;
				// Reconciled under the unit's monitor so getElementAt sees the current source.
				synchronized (cu) {
					cu.reconcile(ICompilationUnit.NO_AST, false, null, null);
				}
				// The element at the start of the breakpoint line yields the enclosing type,
				// either the element itself or a member's declaring type. That type's fully
				// qualified name is what the JDT breakpoint needs.
				IJavaElement e = cu.getElementAt(document.getLineInformation(line - 1).getOffset());
				if (e instanceof IType) {
					type = (IType) e;
				} else if (e instanceof IMember) {
					type = ((IMember) e).getDeclaringType();
				}
				if (type == null) {
					continue;
				}
				Map<String, Object> attributes = new HashMap<String, Object>();
				attributes.put(ICobolBreakpoint.ATTR_COBOL, ICobolBreakpoint.ATTR_COBOL);
				// An existing Java breakpoint on that line is reused. A new one carries
				// ATTR_COBOL, has no character range (-1, -1), hit count 0 and is registered with
				// the breakpoint manager.
				IJavaLineBreakpoint javaBreakpoint = JDIDebugModel.lineBreakpointExists(cu.getResource(),
						type.getFullyQualifiedName(), line);
				if (javaBreakpoint == null) {
					javaBreakpoint = JDIDebugModel.createLineBreakpoint(cu.getResource(), type.getFullyQualifiedName(), line,
							-1, -1, 0, true, attributes);
				}
				// Counts as success even when the Java breakpoint already has a COBOL partner.
				added = true;
				// Without a given breakpoint, the loop goes on so every unit gets its own pair. A
				// given breakpoint is bound to the first free Java breakpoint only, and the loop
				// stops there.
				if (CDIDebugModel.getExistingCobolBreakpoint(javaBreakpoint) != null) {
					continue;
				} else if (cobolBreakpoint == null) {
					CDIDebugModel.createLineBreakpoint(cobolFile, javaBreakpoint);
				} else {
					cobolBreakpoint.setJavaLineBreakpoint(javaBreakpoint);
					break;
				}
			} finally {
				documentProvider.disconnect(input);
			}
		}
		return added;
	}

	public static CDIDebugUIPlugin getDefault() {
		return plugin;
	}

	public static String getPluginId() {
		return PLUGIN_ID;
	}

	public static Display getStandardDisplay() {
		// The current display when called on a UI thread, otherwise the default one.
		Display display = Display.getCurrent();
		return display != null ? display : Display.getDefault();
	}

	public static IWorkbenchPage getActivePage() {
		IWorkbenchWindow window = getDefault().getWorkbench().getActiveWorkbenchWindow();
		// Null when the workbench has no active window.
		return window == null ? null : window.getActivePage();
	}

	public static Shell getActiveWorkbenchShell() {
		IWorkbenchWindow window = getDefault().getWorkbench().getActiveWorkbenchWindow();
		return window == null ? null : window.getShell();
	}

	public static void log(IStatus status) {
		getDefault().getLog().log(status);
	}

	public static void log(Throwable t) {
		log(new Status(IStatus.ERROR, PLUGIN_ID, IStatus.ERROR, "Internal error in the COBOL debugger", t)); //$NON-NLS-1$
	}

	public static void logErrorMessage(String message) {
		log(new Status(IStatus.ERROR, PLUGIN_ID, IStatus.ERROR, message, null));
	}

	/** Logs the failure and shows it in an error dialog on the UI thread. */
	public static void errorDialog(String message, Throwable t) {
		log(t);
		// A CoreException keeps its own status. Other throwables are wrapped, and String.valueOf
		// turns a null message into "null".
		IStatus status = t instanceof CoreException ? ((CoreException) t).getStatus()
				: new Status(IStatus.ERROR, PLUGIN_ID, IStatus.ERROR, String.valueOf(t.getMessage()), t);
		// asyncExec lets this be called from any thread. The shell is looked up only when the
		// dialog runs.
		getStandardDisplay().asyncExec(() -> ErrorDialog.openError(getActiveWorkbenchShell(), "COBOL Debug", message, status)); //$NON-NLS-1$
	}
}
