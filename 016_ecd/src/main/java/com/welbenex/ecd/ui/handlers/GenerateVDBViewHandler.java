package com.welbenex.ecd.ui.handlers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.ui.wizards.SelectDbmsPage;

/**
 * Command "Generate VDB View": CREATE VIEW statements that slice the binary data column of a
 * table into the columns of chosen XFD record layouts. The DBMS selection page builds the SQL in
 * its preview; on finish it is written next to the XFD as "&lt;name&gt;_view_&lt;dbms&gt;.sql"
 * and opened.
 */
public class GenerateVDBViewHandler extends AbstractGenerateHandler {

	private String createViewSql;
	/** Set by the page's "materialized" box; the page builds the SQL with it itself. */
	private boolean generateMaterialized;

	public void setCreateViewSql(String createViewSql) {
		this.createViewSql = createViewSql;
	}

	public void setGenerateMaterialized(boolean generateMaterialized) {
		this.generateMaterialized = generateMaterialized;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public Object execute(ExecutionEvent event) {
		Shell shell = HandlerUtil.getActiveShell(event);
		IFile xfd = selectedXfd(event);
		if (xfd == null) {
			MessageDialog.openInformation(shell, "Generate VDB View", "Select an XFD (.xml) file first."); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
		setInputXmlFile(xfd);
		final SelectDbmsPage page = new SelectDbmsPage("Generate VDB View", this, dbmsNames()); //$NON-NLS-1$
		Wizard wizard = new Wizard() {
			@Override
			public void addPages() {
				addPage(page);
			}

			@Override
			public boolean performFinish() {
				IFile out = outputFile("view"); //$NON-NLS-1$
				try {
					Files.write(Paths.get(GenerateDDLHandler.path(out)), createViewSql.getBytes(StandardCharsets.UTF_8));
				} catch (IOException e) {
					CobolPlugin.log(e);
					MessageDialog.openError(shell, "Generate VDB View", e.getMessage()); //$NON-NLS-1$
					return false;
				}
				show(HandlerUtil.getActiveWorkbenchWindow(event).getActivePage(), out);
				return true;
			}
		};
		wizard.setWindowTitle("Generate VDB View"); //$NON-NLS-1$
		new WizardDialog(shell, wizard).open();
		return null;
	}
}
