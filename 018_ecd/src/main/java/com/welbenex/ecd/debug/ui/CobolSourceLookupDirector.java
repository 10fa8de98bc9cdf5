/*
 * Resolves what a debugger element should show as source. A COBOL frame whose source is a file in
 * an open project is returned as that workspace resource, after making sure its file extension
 * opens in the COBOL editor. Otherwise the extracted external source is returned, and non-COBOL
 * frames and other elements go to the inherited Java lookup. The editor association goes through
 * the workbench's internal editor registry: reflection finds whichever setDefaultEditor signature
 * the running platform offers, then the new mapping is added and the full list is installed on the
 * UI thread.
 */
package com.welbenex.ecd.debug.ui;

import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.core.ICobolStackFrame;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;

import java.lang.reflect.Method;

import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.internal.launching.JavaSourceLookupDirector;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IFileEditorMapping;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.registry.EditorDescriptor;
import org.eclipse.ui.internal.registry.EditorRegistry;
import org.eclipse.ui.internal.registry.FileEditorMapping;

public class CobolSourceLookupDirector extends JavaSourceLookupDirector {
	/**
	 * Static, so it is shared by every director. It is set only after the warning dialog has
	 * actually been shown from the invocation-failure path, so later failures there are only
	 * logged.
	 */
	private static boolean mappingWarningShown = false;

	public CobolSourceLookupDirector() {
		super();
	}

	@Override
	public Object getSourceElement(Object element) {
		if (element instanceof ICobolStackFrame) {
			if (!((ICobolStackFrame)element).isCobolSource()) {
				// Not Cobol source, defer to standard source director
				return super.getSourceElement(element);
			}
			IResource res = CDIDebugModel.getSourceResource((ICobolStackFrame)element);
			if (res != null && res.getProject().isOpen()) {
				// Make sure the file type opens in the cobol editor
				IEditorDescriptor editor = PlatformUI.getWorkbench().getEditorRegistry().getDefaultEditor(res.getName());
				// Association runs when there is no default editor or it is not the COBOL editor.
				// Files without an extension are skipped because a mapping is keyed by extension;
				// for example, "PAYROLL.cbl" with another default editor gets a mapping for "cbl".
				if ((editor == null || !editor.getId().equalsIgnoreCase("com.welbenex.ecd.ui.coboleditor")) && res.getFileExtension() != null) {
					associateFileToEditor(res.getFileExtension());
				}
				return res;
			} else {
				// No local source file found, use extracted source
				return CDIDebugModel.getExternalSourceResource((ICobolStackFrame)element);
			}
		} else {
			// Object is not type ICobolStackFrame
			return super.getSourceElement(element);
		}
	}

	private void associateFileToEditor(String ext) {
		EditorRegistry editorReg = (EditorRegistry)PlatformUI.getWorkbench().getEditorRegistry();
		EditorDescriptor editor = (EditorDescriptor)editorReg.findEditor("com.welbenex.ecd.ui.coboleditor");
		FileEditorMapping mapping = new FileEditorMapping(ext);
		mapping.addEditor(editor);
		// Select editor as the default for this file type
		boolean is41 = true;
		try {
			Method method = null;
			try {
				// Tries the IEditorDescriptor signature first, then EditorDescriptor. If neither
				// exists, it warns when a shell is active, logs, and returns without touching the
				// registry.
				method = mapping.getClass().getMethod("setDefaultEditor", IEditorDescriptor.class); //$NON-NLS-1$
			} catch (NoSuchMethodException eclipse31) {
				is41 = false;
				try {
					method = mapping.getClass().getMethod("setDefaultEditor", EditorDescriptor.class); //$NON-NLS-1$
				} catch (NoSuchMethodException eclipse33) {
					if (Display.getDefault().getActiveShell() != null)
						MessageDialog.openWarning(Display.getDefault().getActiveShell(), "File Mapping",
							"Unable to map file extension :" + ext);
					CDIDebugUIPlugin.log(eclipse33);
					return;
				}
			}
			if (is41) {
				method.invoke(mapping, new Object[] {editor});
			} else {
				method.invoke(mapping, new Object[] { editor });
			}
		} catch (Exception e) {
			CDIDebugUIPlugin.log(e);
			if (!mappingWarningShown) {
				Shell shell = Display.getDefault().getActiveShell();
				if (shell != null) {
					mappingWarningShown = true;
					MessageDialog.openWarning(Display.getDefault().getActiveShell(), "File Mapping",
						"Unable to map file extension :" + ext);
				}
			}
			return;
		}

		// The new mapping goes after copies of all existing mappings; an existing mapping for the
		// same extension is not removed here.
		IFileEditorMapping[] mappings = editorReg.getFileEditorMappings();
		FileEditorMapping[] newMappings = new FileEditorMapping[mappings.length + 1];
		for (int i = 0; i < mappings.length; i++) {
			newMappings[i] = (FileEditorMapping)mappings[i];
		}
		newMappings[mappings.length] = mapping;
		final EditorRegistry finalEditorReg = editorReg;
		final FileEditorMapping[] finalNewMapping = newMappings;

		// syncExec runs the registry update on the UI thread and waits for it to finish before
		// this method returns.
		Display.getDefault().syncExec(new Runnable(){
			public void run() {
				finalEditorReg.setFileEditorMappings(finalNewMapping);
			}
		});
	}
}
