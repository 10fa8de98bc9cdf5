package com.welbenex.ecd.ui.wizards;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.JavaConventions;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard of the "Generate Java Facade" command: the facade's package and class name, and which
 * data items the paragraph reads are inputs (setters) and outputs (getters).
 * <p>
 * Reads from the content map "varsMap" (the "wrk" and "lnk" field lists of the paragraph) and
 * "pkgList" (the project's packages); writes "facadePackageNameString", "facadeClassNameString",
 * "selectedInputList" and "selectedOutputList" (items "wrk.&lt;field&gt;" / "lnk.&lt;field&gt;").
 */
public class GenerateFacadeWizard extends Wizard {

	private final Map<String, Object> contentMap;
	private FacadePage page;

	public GenerateFacadeWizard(Map<String, Object> contentMap) {
		this.contentMap = contentMap;
		setWindowTitle("Generate Java Facade"); //$NON-NLS-1$
	}

	/** The data items of the paragraph: "wrk.x" for working storage, "lnk.x" for linkage. */
	@SuppressWarnings("unchecked")
	List<String> dataItems() {
		// Items of "wrk" come before those of "lnk". A missing or non-map varsMap, or a section
		// that is not a list, adds nothing, so the lists may be empty. Each field is turned into
		// text by concatenation, so field X of "wrk" gives "wrk.X".
		List<String> items = new ArrayList<String>();
		Object vars = contentMap.get("varsMap"); //$NON-NLS-1$
		if (vars instanceof Map) {
			for (String section : new String[] {"wrk", "lnk"}) { //$NON-NLS-1$ //$NON-NLS-2$
				Object list = ((Map<String, Object>) vars).get(section);
				if (list instanceof List) {
					for (Object field : (List<Object>) list) {
						items.add(section + '.' + field);
					}
				}
			}
		}
		return items;
	}

	/**
	 * Package names in pkgList order, each name once, because several package fragments can share
	 * a name. Entries that are not package fragments are skipped.
	 */
	List<String> packageNames() {
		List<String> names = new ArrayList<String>();
		Object list = contentMap.get("pkgList"); //$NON-NLS-1$
		if (list instanceof List) {
			for (Object p : (List<?>) list) {
				if (p instanceof IPackageFragment && !names.contains(((IPackageFragment) p).getElementName())) {
					names.add(((IPackageFragment) p).getElementName());
				}
			}
		}
		return names;
	}

	@Override
	public void addPages() {
		page = new FacadePage();
		addPage(page);
	}

	@Override
	public boolean performFinish() {
		// Finish is only enabled once validate() has passed. The texts are trimmed here the same
		// way validate() trims them.
		contentMap.put("facadePackageNameString", page.packageCombo.getText().trim()); //$NON-NLS-1$
		contentMap.put("facadeClassNameString", page.classText.getText().trim()); //$NON-NLS-1$
		contentMap.put("selectedInputList", checked(page.inputs)); //$NON-NLS-1$
		contentMap.put("selectedOutputList", checked(page.outputs)); //$NON-NLS-1$
		return true;
	}

	private static List<String> checked(CheckboxTableViewer viewer) {
		List<String> result = new ArrayList<String>();
		for (Object o : viewer.getCheckedElements()) {
			result.add((String) o);
		}
		return result;
	}

	/** The one page of the wizard. */
	class FacadePage extends WizardPage {
		Combo packageCombo;
		Text classText;
		CheckboxTableViewer inputs;
		CheckboxTableViewer outputs;

		FacadePage() {
			super("facade"); //$NON-NLS-1$
			setTitle("Java Facade"); //$NON-NLS-1$
			setDescription("A class that sets the inputs, runs the paragraph and returns the outputs."); //$NON-NLS-1$
		}

		public void createControl(Composite parent) {
			Composite c = new Composite(parent, SWT.NONE);
			// Two equal columns, filled row by row. The two heading labels must be created before
			// the two lists so that each list sits under its heading.
			c.setLayout(new GridLayout(2, true));
			new Label(c, SWT.NONE).setText("Package:"); //$NON-NLS-1$
			packageCombo = new Combo(c, SWT.DROP_DOWN);
			packageCombo.setItems(packageNames().toArray(new String[0]));
			packageCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			new Label(c, SWT.NONE).setText("Class name:"); //$NON-NLS-1$
			classText = new Text(c, SWT.BORDER);
			classText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			new Label(c, SWT.NONE).setText("Inputs (setters):"); //$NON-NLS-1$
			new Label(c, SWT.NONE).setText("Outputs (getters):"); //$NON-NLS-1$
			inputs = list(c);
			outputs = list(c);
			// The page is checked on every edit. The direct call below starts the page incomplete,
			// since the class name is still empty.
			packageCombo.addModifyListener(e -> validate());
			classText.addModifyListener(e -> validate());
			validate();
			setControl(c);
		}

		private CheckboxTableViewer list(Composite c) {
			CheckboxTableViewer v = CheckboxTableViewer.newCheckList(c, SWT.BORDER | SWT.V_SCROLL);
			GridData gd = new GridData(GridData.FILL_BOTH);
			gd.heightHint = 200;
			v.getTable().setLayoutData(gd);
			v.setContentProvider(ArrayContentProvider.getInstance());
			// Each viewer gets its own list of the same items, so checking an item as input does
			// not check it as output.
			v.setInput(dataItems());
			return v;
		}

		/** The class name must be a Java type name, the package empty or a package name. */
		void validate() {
			String pkg = packageCombo.getText().trim();
			String cls = classText.getText().trim();
			String error = null;
			if (cls.isEmpty()) {
				error = "Enter the facade class name"; //$NON-NLS-1$
			} else if (!JavaConventions.validateJavaTypeName(cls, JavaCore.VERSION_17, JavaCore.VERSION_17).isOK()) {
				error = "The class name is not a Java type name"; //$NON-NLS-1$
			} else if (!pkg.isEmpty() && !JavaConventions.validatePackageName(pkg, JavaCore.VERSION_17, JavaCore.VERSION_17).isOK()) {
				error = "The package name is not valid"; //$NON-NLS-1$
			}
			setErrorMessage(error);
			setPageComplete(error == null);
		}
	}
}
