package com.welbenex.ecd.ui.handlers;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.ide.IDE;

import com.welbenex.ecd.core.XfdUtils;
import com.welbenex.ecd.internal.ui.CobolPlugin;

/**
 * Common part of the SQL generating commands: the selected XFD file, the DBMS and the options
 * the DBMS selection page sets, and showing the generated file.
 */
abstract class AbstractGenerateHandler extends AbstractHandler implements IGenerateHandler {

	private IFile inputXmlFile;
	private String dbms;
	private boolean useVarchar;
	String tableName;

	public String getDbms() {
		return dbms;
	}

	public void setDbms(String dbms) {
		this.dbms = dbms;
	}

	public IFile getInputXmlFile() {
		return inputXmlFile;
	}

	void setInputXmlFile(IFile inputXmlFile) {
		this.inputXmlFile = inputXmlFile;
	}

	public String getTableName() {
		return tableName;
	}

	public boolean isUseVarchar() {
		return useVarchar;
	}

	public void setUseVarchar(boolean useVarchar) {
		this.useVarchar = useVarchar;
	}

	/** The DBMS names offered: those of XfdUtils.Database. */
	static List<String> dbmsNames() {
		List<String> names = new ArrayList<String>();
		for (XfdUtils.Database d : XfdUtils.Database.values()) {
			names.add(d.name());
		}
		return names;
	}

	/** The XFD (.xml) file selected when the command runs, or null. */
	static IFile selectedXfd(ExecutionEvent event) {
		ISelection selection = HandlerUtil.getCurrentSelection(event);
		if (selection instanceof IStructuredSelection) {
			Object o = ((IStructuredSelection) selection).getFirstElement();
			IFile file = o instanceof IFile ? (IFile) o : o instanceof org.eclipse.core.runtime.IAdaptable
					? ((org.eclipse.core.runtime.IAdaptable) o).getAdapter(IFile.class) : null;
			if (file != null && "xml".equalsIgnoreCase(file.getFileExtension())) { //$NON-NLS-1$
				return file;
			}
		}
		return null;
	}

	/** The file next to the XFD that the SQL is written to: "&lt;xfd name&gt;_&lt;suffix&gt;_&lt;dbms&gt;.sql". */
	IFile outputFile(String suffix) {
		String base = inputXmlFile.getName().substring(0, inputXmlFile.getName().length() - 4);
		return inputXmlFile.getParent().getFile(new org.eclipse.core.runtime.Path(base + "_" + suffix + "_" + dbms.toLowerCase() + ".sql")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** Refreshes the written file and opens it. */
	static void show(IWorkbenchPage page, IFile file) {
		try {
			file.refreshLocal(IResource.DEPTH_ZERO, null);
			if (page != null) {
				IDE.openEditor(page, file, "org.eclipse.ui.DefaultTextEditor"); //$NON-NLS-1$
			}
		} catch (CoreException e) {
			CobolPlugin.log(e);
		}
	}
}
