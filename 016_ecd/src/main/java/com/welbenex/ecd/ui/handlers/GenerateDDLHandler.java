package com.welbenex.ecd.ui.handlers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

import com.welbenex.ecd.core.XfdUtils;
import com.welbenex.ecd.ui.wizards.SelectDbmsPage;

/**
 * Command "Generate DDL": a CREATE TABLE statement for the selected XFD file, for the DBMS chosen
 * in a wizard, optionally with a primary key of chosen columns. The DDL is written next to the XFD
 * as "&lt;name&gt;_ddl_&lt;dbms&gt;.sql" and opened.
 */
public class GenerateDDLHandler extends AbstractGenerateHandler {

	private boolean selectingKeyColumns;

	/** Whether the wizard's second page, choosing key columns, is in use. */
	public void setSelectingKeyColumns(boolean selectingKeyColumns) {
		this.selectingKeyColumns = selectingKeyColumns;
	}

	public Object execute(ExecutionEvent event) {
		Shell shell = HandlerUtil.getActiveShell(event);
		IFile xfd = selectedXfd(event);
		if (xfd == null) {
			MessageDialog.openInformation(shell, "Generate DDL", "Select an XFD (.xml) file first."); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
		setInputXmlFile(xfd);
		final SelectDbmsPage dbmsPage = new SelectDbmsPage("Generate DDL", this, dbmsNames()); //$NON-NLS-1$
		final KeyColumnsPage keyPage = new KeyColumnsPage(XfdUtils.generateColumnList(path(xfd)));
		Wizard wizard = new Wizard() {
			@Override
			public void addPages() {
				addPage(dbmsPage);
				addPage(keyPage);
			}

			// the first page answers for the key page too (complete unless key columns are asked for)
			@Override
			public boolean canFinish() {
				return dbmsPage.isPageComplete();
			}

			@Override
			public boolean performFinish() {
				tableName = dbmsPage.getTableName();
				IFile out = outputFile("ddl"); //$NON-NLS-1$
				generateDDL(new File(path(xfd)), new File(path(out)), selectingKeyColumns ? keyPage.getKeyColumns() : new ArrayList<String>());
				show(HandlerUtil.getActiveWorkbenchWindow(event).getActivePage(), out);
				return true;
			}
		};
		wizard.setWindowTitle("Generate DDL"); //$NON-NLS-1$
		new WizardDialog(shell, wizard).open();
		return null;
	}

	static String path(IFile file) {
		return URIUtil.toPath(file.getLocationURI()).toOSString();
	}

	/** Writes the DDL of an XFD file for the chosen DBMS and options. */
	public void generateDDL(File xfd, File out, List<String> keyColumns) {
		XfdUtils.generateDDL(xfd.getAbsolutePath(), out.getAbsolutePath(), XfdUtils.Database.valueOf(getDbms()), isUseVarchar(),
				keyColumns, new ArrayList<String>(), getTableName());
	}

	/** Second page: the columns forming the primary key. */
	static class KeyColumnsPage extends WizardPage {
		private final List<String> columns;
		private CheckboxTableViewer viewer;

		KeyColumnsPage(List<String> columns) {
			super("keyColumns"); //$NON-NLS-1$
			setTitle("Key Columns"); //$NON-NLS-1$
			setDescription("Check the columns of the primary key."); //$NON-NLS-1$
			this.columns = columns;
			setPageComplete(false);
		}

		public void createControl(Composite parent) {
			Composite c = new Composite(parent, SWT.NONE);
			c.setLayout(new GridLayout(1, false));
			new Label(c, SWT.NONE).setText("Columns:"); //$NON-NLS-1$
			viewer = CheckboxTableViewer.newCheckList(c, SWT.BORDER);
			viewer.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
			viewer.setContentProvider(ArrayContentProvider.getInstance());
			viewer.setInput(columns);
			viewer.addCheckStateListener(e -> {
				setPageComplete(viewer.getCheckedElements().length > 0);
				getContainer().updateButtons();
			});
			setControl(c);
		}

		List<String> getKeyColumns() {
			List<String> keys = new ArrayList<String>();
			if (viewer != null) {
				for (Object o : viewer.getCheckedElements()) {
					keys.add((String) o);
				}
			}
			return keys;
		}
	}
}
