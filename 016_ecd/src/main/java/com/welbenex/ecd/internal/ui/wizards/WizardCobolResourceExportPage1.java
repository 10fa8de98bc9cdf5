/*
 * Builds the first page of an export wizard that packages workspace resources into a jar or war
 * archive, or instead targets a running cloud instance, and writes the user's choices into an
 * ArchivePackage. Widget events route through handleEvent to update, which copies the list,
 * destination, license path and checkbox states into the package through updateModel and then
 * re-runs the inherited page-completion check that calls the validate methods. The source list
 * holds entries shaped "[project]  relative/path"; the add methods write that shape and
 * getResourcesFromSourceList parses it back into resources. Choosing the cloud option swaps a
 * stacked panel and starts two background threads, one searching for instances and one polling to
 * fill the instance table on the UI thread. Destination history, license directory and checkbox
 * states persist in dialog settings, saved by finish and read back in createControl.
 */
package com.welbenex.ecd.internal.ui.wizards;

import com.welbenex.ecc.Services;
import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.util.SWTUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.Collator;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JOptionPane;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.dialogs.ResourceSelectionDialog;
import org.eclipse.ui.dialogs.WizardExportResourcesPage;

/**
 * Keeps the user's choices both in its widgets and in the ArchivePackage passed to the
 * constructor; updateModel rewrites the core archive fields on each update, while the selection
 * setup, the mode switch, the license browse handler and the table selection listener write the
 * cloud and license fields.
 */
public class WizardCobolResourceExportPage1 extends WizardExportResourcesPage implements ICobolResourceWizardPage {

	// Constants
	private static final String PGM = "WizardCobolResourceExportPage1";

	/**
	 * Page name handed to the superclass; it has the same text as PGM, which prefixes every
	 * resource key and dialog-settings key below.
	 */
	private static final String PAGE_NAME = "WizardCobolResourceExportPage1";

	/**
	 * Keys looked up through CobolPlugin.getResourceString, each formed as the page name plus a
	 * dotted suffix, so the resource bundle entries have to use the same prefix.
	 */
	private static final String TITLE = PGM + ".title";

	private static final String DESCRIPTION = PGM + ".description";

	private static final String RESOURCES_TO_EXPORT_LABEL = PGM + ".resources_to_export.label";

	private static final String WHERE_TO_EXPORT_LABEL = PGM + ".where_to_export.label";

	private static final String WHERE_IS_LICENSE_LABEL = PGM + ".where_is_license.label";

	private static final String OPTIONS_LABEL = PGM + ".options.label";

	private static final String COMPRESS_TEXT = PGM + ".compress.text";

	private static final String OVERWRITE_TEXT = PGM + ".overwrite.text";

	private static final String DESTINATION_LABEL = PGM + ".destination.label";

	private static final String BROWSE_BUTTON_TEXT = PGM + ".browse_button.text";

	private static final String ADD_BUTTON_TEXT = PGM + ".add_button.text";

	private static final String ADD_BUTTON_TOOLTIP = PGM + ".add_button.tooltip";

	private static final String REMOVE_BUTTON_TEXT = PGM + ".remove_button.text";

	private static final String REMOVE_BUTTON_TOOLTIP = PGM + ".remove_button.tooltip";

	private static final String ADD_DIALOG_TITLE = PGM + ".add_dialog.title";

	private static final String ADD_DIALOG_MSG = PGM + ".add_dialog.msg";

	private static final String BROWSE_DESTINATION_DIALOG_TITLE = PGM + ".browse_destination_dialog.title";

	private static final String BROWSE_DEPLOYLICENSE_DIALOG_TITLE = PGM + ".browse_deploylicense_dialog.title";

	private static final String DESTINATION_MUST_NOT_BE_DIR = PGM + ".error.export_dest_must_not_be_dir";

	private static final String DESTINATION_MUST_BE_WRITABLE = PGM + ".error.export_dest_must_be_writable";

	/**
	 * Dialog-settings keys; the destination history array stores each entry as project name, a
	 * bar, then destination path, which restoreWidgetValues splits apart again.
	 */
	private static final String STORE_DESTINATION_NAMES = PGM + ".DESTINATION_NAMES_ID";

	private static final String STORE_DIRECTORY_NAME = PGM + ".DIRECTORY_NAME_ID";

	private static final String STORE_COMPRESS = PGM + ".COMPRESS";

	private static final String STORE_OVERWRITE = PGM + ".OVERWRITE";

	// cloud deployment labels

	private static final String DEPLOYMENT_OPTIONS = "Deployment Options";

	/**
	 * Unlike the keyed strings above, these deployment captions are literal text shown as is, not
	 * looked up in the resource bundle.
	 */
	private static final String DEPLOYMENT_TRADITIONAL = "Traditional";

	private static final String DEPLOYMENT_CLOUD = "Cloud";

	private static final String DEPLOYMENT_CLOUD_REFRESH = "Refresh";

	private static final String DEPLOYMENT_CLOUD_FILTER = "Just my cloud servers";

	private static final String DEPLOYMENT_SELECTANINSTANCE = "Select an Instance:";

	/**
	 * Size hints in pixels for the source list width and height and for the width of the button
	 * column beside it.
	 */
	private static final int SIZING_SELECTION_WIDGET_WIDTH = 325;

	private static final int SIZING_SELECTION_WIDGET_HEIGHT = 100;

	private static final int LIST_BUTTON_WIDTH = 75;

	/**
	 * Selection the wizard was opened with; when non-null, createControl uses it to pre-fill the
	 * source list from each selected COBOL project's build output folder.
	 */
	private IStructuredSelection initialSelection;

	// widgets
	private List sourceList;

	/**
	 * Editable destination combo whose text is the archive path; its Modify and Selection events
	 * go to handleEvent, so typing re-validates the page.
	 */
	private Combo fDestinationNamesCombo;

	private Button fDestinationBrowseButton;

	/**
	 * Directory last chosen for the license file; saved under STORE_DIRECTORY_NAME and changed
	 * only when the chosen directory holds the properties file.
	 */
	private String fDirectoryName = ""; //$NON-NLS-1$

	/**
	 * Compress and overwrite checkboxes; their states reach the package on each update and are
	 * persisted on finish.
	 */
	private Button fCompressCheckbox;

	private Button fOverwriteCheckbox;

	private Text fSourceNameField;

	// cloud deployment widgets and state
	private ArchivePackage fArchivePackage;

	private Button fDeployTraditionalButton;

	private Button fDeployCloudButton;

	/**
	 * Status label on the cloud panel; the background search code rewrites it with a progress
	 * message, progress dots and the final result message.
	 */
	private Label fDeployLabel1;

	/**
	 * Email address read from the license properties file when instances are fetched; while it is
	 * empty, each fetch repeats the file lookup.
	 */
	private String fDeployEmail = ""; //$NON-NLS-1$

	/**
	 * Four-column table (DNS, Product, Owner, Port) filled from the instance search; selecting a
	 * row copies its DNS and Port cells into the package.
	 */
	private Table fDeployInstanceTable;

	private Button fDeployCloudRefreshButton;

	/**
	 * Set once a search thread finishes so that switching back to Cloud does not start another
	 * search; Refresh clears it to force a new one.
	 */
	private Boolean instanceTableInit = false;

	/**
	 * Read-only field showing the full path of the chosen license file; only the browse handler
	 * fills it.
	 */
	private Text fDeploylicenseNameText;

	private Button fDeploylicenseBrowseButton;

	/**
	 * The two panels stacked in deployPanel; deployStackLayout.topControl picks which one shows,
	 * destination for traditional export and cloud for instance selection.
	 */
	private Composite destinationSelectionGroup;

	private Composite cloudSelectionGroup;

	private StackLayout deployStackLayout;

	private Composite deployPanel;

	private GridData tableGridData;

	/**
	 * Wizard buttons found by their label text in the shell; Finish is relabelled Deploy while
	 * cloud mode is selected, and either field stays null when no button carries the expected
	 * label.
	 */
	private Button theWizardFinishButton;

	private Button theWizardBackButton;

	/**
	 * Thread running the latest instance search; Refresh interrupts it if it is still alive before
	 * starting another.
	 */
	private Thread getInstancesThread;

	private Button fDeployCloudFilterButton;

	/**
	 * Passed to the instance search to restrict results to the user's own servers; toggled by the
	 * filter checkbox.
	 */
	private Boolean filterOnlyOwner = false;

	/**
	 * Project name of the first selected resource, or empty; used as the key prefix in the
	 * destination history so each project recalls its own last destination.
	 */
	private String expProjName;

	/**
	 * Stores the package and selection and derives expProjName from the first selected element; no
	 * widgets exist yet, so nothing here can touch them.
	 */
	public WizardCobolResourceExportPage1(ArchivePackage archivePackage, IStructuredSelection initialSelection) {
		super(PAGE_NAME, initialSelection);
		if (CobolCore.debugMode) {
			CobolCore.debug(PGM + ".WizardCobolResourceExportPage1(ArchivePackage archivePackage, IStructuredSelection selection) constructor: ");
		}
		setTitle(CobolPlugin.getResourceString(TITLE));
		setDescription(CobolPlugin.getResourceString(DESCRIPTION));
		this.initialSelection = initialSelection;
		this.fArchivePackage = archivePackage;
		// When the initial selection does not resolve to a resource, extractSelection returns
		// null and an empty project name is used.
		IResource selectedResource = extractSelection(initialSelection);
		expProjName = selectedResource != null ? selectedResource.getProject().getName() : "";
	}

	/**
	 * @see IDialogPage
	 */
	@Override
	public void createControl(Composite parent) {
		// Builds the page inside a vertically scrolling composite, restores saved values,
		// pre-fills from the selection and only then calls setControl; update has to come after
		// setControl because updateModel and handleEvent return early while getControl is null.
		initializeDialogUnits(parent);

		// outer composite for the page
		Composite cmp = new Composite(parent, SWT.NONE);
		cmp.setLayout(new GridLayout());
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
		cmp.setLayoutData(gd);

		// get a scrolledcomposite container
		ScrolledComposite sc = new ScrolledComposite(cmp, SWT.V_SCROLL);
		sc.setLayout(new GridLayout(1, false));
		sc.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

		// create a composite to add widgets to
		Composite composite = new Composite(sc, SWT.NONE);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));

		createPlainLabel(composite, CobolPlugin.getResourceString(RESOURCES_TO_EXPORT_LABEL));
		createInputGroup(composite);
		// spacer
		new Label(composite, SWT.NONE);
		createDeploymentGroup(composite);
		createPlainLabel(composite, CobolPlugin.getResourceString(OPTIONS_LABEL));
		createOptionsGroup(composite);

		sc.setContent(composite);
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);
		// The minimum size equals the content's preferred size, so a shorter dialog shows a
		// vertical scroll bar instead of squeezing the widgets.
		sc.setMinSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		// get previous settings
		restoreResourceSpecificationWidgetValues();
		// Restore runs after all widgets exist because it writes into the combo and checkboxes; it
		// also pushes the current source list into the package.
		restoreWidgetValues();

		if (initialSelection != null) {
			// Pre-filling walks project build folders recursively, so it runs under a busy cursor.
			BusyIndicator.showWhile(parent.getDisplay(), new Runnable() {
				public void run() {
					setupBasedOnInitialSelections();
				}
			});
		}
		setControl(cmp);
		update();
		giveFocusToDestination();
	}

	/**
	 * Builds the two-column source area: a multi-select list of export entries and a button column
	 * for add, remove, move up and move down, all served by one listener that dispatches on the
	 * event's widget.
	 */
	protected void createInputGroup(Composite parent) {
		// input group
		Composite inputGroup = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginWidth = 5;
		layout.marginHeight = 5;
		layout.horizontalSpacing = 5;
		layout.makeColumnsEqualWidth = false;
		inputGroup.setLayout(layout);

		// the source list widget and label
		sourceList = new List(inputGroup, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
		GridData gdata = new GridData();
		gdata.verticalAlignment = GridData.FILL;
		gdata.horizontalAlignment = GridData.FILL;
		gdata.widthHint = SIZING_SELECTION_WIDGET_WIDTH;
		gdata.heightHint = SIZING_SELECTION_WIDGET_HEIGHT;
		sourceList.setLayoutData(gdata);

		// button group
		Composite manipulationButtonGroup = new Composite(inputGroup, SWT.NONE);
		gdata = new GridData();
		gdata.verticalAlignment = GridData.FILL;
		gdata.horizontalAlignment = GridData.FILL;
		gdata.widthHint = LIST_BUTTON_WIDTH;
		manipulationButtonGroup.setLayoutData(gdata);

		layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 3;
		layout.makeColumnsEqualWidth = true;
		manipulationButtonGroup.setLayout(layout);

		// the buttons to manipulate the list
		final Button addButton = new Button(manipulationButtonGroup, SWT.PUSH);
		addButton.setText(CobolPlugin.getResourceString(ADD_BUTTON_TEXT));
		addButton.setToolTipText(CobolPlugin.getResourceString(ADD_BUTTON_TOOLTIP));
		gdata = new GridData();
		gdata.verticalAlignment = GridData.CENTER;
		gdata.horizontalAlignment = GridData.FILL;
		addButton.setLayoutData(gdata);

		final Button removeButton = new Button(manipulationButtonGroup, SWT.PUSH);
		removeButton.setText(CobolPlugin.getResourceString(REMOVE_BUTTON_TEXT));
		removeButton.setToolTipText(CobolPlugin.getResourceString(REMOVE_BUTTON_TOOLTIP));
		gdata = new GridData();
		gdata.verticalAlignment = GridData.CENTER;
		gdata.horizontalAlignment = GridData.FILL;
		removeButton.setLayoutData(gdata);

		final Button upButton = new Button(manipulationButtonGroup, SWT.ARROW | SWT.UP);
		gdata = new GridData();
		gdata.verticalAlignment = GridData.CENTER;
		gdata.horizontalAlignment = GridData.FILL;
		upButton.setLayoutData(gdata);

		final Button downButton = new Button(manipulationButtonGroup, SWT.ARROW | SWT.DOWN);
		gdata = new GridData();
		gdata.verticalAlignment = GridData.CENTER;
		gdata.horizontalAlignment = GridData.FILL;
		downButton.setLayoutData(gdata);

		// listener to handle the manipulation of the source list
		SelectionListener listener = new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent event) {
				// no default selection behavior
			}

			public void widgetSelected(SelectionEvent event) {
				Widget source = event.widget;
				if (source == addButton) {
					String msg = CobolPlugin.getResourceString(ADD_DIALOG_MSG);
					String dialogTitle = CobolPlugin.getResourceString(ADD_DIALOG_TITLE);
					// The picker is rooted at the workspace root; a cancelled dialog leaves
					// getResult null, which addResourcesToSourceList treats as nothing to add.
					ResourceSelectionDialog dlg = new ResourceSelectionDialog(getShell(), ResourcesPlugin.getWorkspace().getRoot(), msg);
					dlg.setTitle(dialogTitle);
					dlg.open();
					Object[] elements = dlg.getResult();
					addResourcesToSourceList(elements);
					update();
				} else if (source == removeButton) {
					// Removing all selected indices in one call keeps them valid; removing one at
					// a time would shift the later positions.
					int[] selection = sourceList.getSelectionIndices();
					if (selection == null)
						return;
					sourceList.remove(selection);
					update();
				} else if (source == upButton) {
					// Up is refused when the list has one item, when every item is selected, or
					// when any selected item is already at the top, so the selected block moves as
					// a unit or not at all.
					int max = sourceList.getItemCount();
					if (max == 1)
						return;
					int[] selection = sourceList.getSelectionIndices();
					if (selection == null)
						return;

					// catch an attempt to move the top first item up and do nothing
					java.util.Vector v = new java.util.Vector();
					int num = selection.length;
					if (num == max)
						return;
					// Texts are copied before any move because the loop below changes positions as
					// it removes and reinserts items.
					for (int i = 0; i < num; i++) {
						int pos = selection[i];
						if (pos == 0)
							return;

						v.addElement(sourceList.getItem(pos));
					}
					// Moves each selected item one slot up in ascending index order; for example,
					// list a,b,c,d with selection [2,3] becomes a,c,d,b with selection [1,2].
					for (int i = 0; i < num; i++) {
						int pos = selection[i];
						String item = (String) v.elementAt(i);

						sourceList.remove(pos--);
						sourceList.add(item, pos);
						selection[i] = pos;
					}
					sourceList.select(selection);
					sourceList.showSelection();
				} else if (source == downButton) {
					// Same guards as Up, mirrored: nothing moves if any selected item is already
					// last.
					int max = sourceList.getItemCount();
					if (max == 1)
						return;
					int[] selection = sourceList.getSelectionIndices();
					if (selection == null)
						return;

					// catch an attempt to move the last item down and do nothing
					java.util.Vector v = new java.util.Vector();
					int num = selection.length;
					if (num == max)
						return;
					for (int i = 0; i < num; i++) {
						int pos = selection[i];
						if (pos == max - 1)
							return;

						v.addElement(sourceList.getItem(pos));
					}
					// Walks the selection from the end so lower items move after those below them
					// have shifted; when the new position is the last slot the item is appended.
					// Example: a,b,c,d with selection [0,1] becomes c,a,b,d with selection [1,2].
					for (int i = num - 1; i >= 0; i--) {
						int pos = selection[i];
						String item = (String) v.elementAt(i);

						sourceList.remove(pos++);
						if (pos < max - 1)
							sourceList.add(item, pos);
						else
							sourceList.add(item);
						selection[i] = pos;
					}
					sourceList.select(selection);
					sourceList.showSelection();
				}
			}
		};
		addButton.addSelectionListener(listener);
		removeButton.addSelectionListener(listener);
		upButton.addSelectionListener(listener);
		downButton.addSelectionListener(listener);
	}

	/*
	 * Gets resources based on the JAR package selections made.
	 */
	private IResource[] getResourcesFromSourceList() {
		if (CobolCore.debugMode) {
			CobolCore.debug(PGM + ".getResourcesFromSourceList(): ");
		}
		// Parses each list entry back into a workspace resource; the result array runs parallel to
		// the list, so an entry that cannot be resolved leaves null at its index.
		String[] entries = sourceList.getItems();
		if (entries == null)
			return null;
		String item, segmentString;
		int i, num;

		num = entries.length;
		IResource[] resources = new IResource[num];
		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		IProject lastProject = null;
		IJavaProject javaProj = null;
		IPath projectBuildPath = null;
		for (i = 0; i < num; i++) {
			item = entries[i];
			// Bracketed entries carry the project name: "[Demo]  com/x/A.class" gives project Demo
			// and, after trimming the two-space gap, the relative path com/x/A.class.
			if (item.length() > 0 && item.charAt(0) == '[') {
				int rightBracket = item.indexOf(']');
				IProject project = workspaceRoot.getProject(item.substring(1, rightBracket));
				if (project != null) {
					boolean transform = true;
					segmentString = item.substring(rightBracket + 1).trim();
					try {
						// Projects without the Java nature resolve relative to the project root;
						// if reading the nature fails, the entry is skipped and stays null.
						if (!project.hasNature("org.eclipse.jdt.core.javanature")) {
							transform = false;
						}
					} catch (Exception e) {
						continue;
					}
					if (!transform) {
						resources[i] = workspaceRoot.findMember(project.getFullPath().append("/" + segmentString));
						javaProj = null;
						continue;
					}
					// The output location is fetched again only when the project differs from the
					// previous entry's, so consecutive entries of one project share one lookup.
					if (javaProj == null || project != lastProject) {
						// Only get this stuff for a new project of the project changes
						lastProject = project;
						javaProj = JavaCore.create(project);
						if (javaProj == null) {
							// path assumed to be at top level of the project
							resources[i] = workspaceRoot.findMember(project.getFullPath().append("/" + segmentString));
						}
						try {
							projectBuildPath = javaProj.getOutputLocation();
						} catch (Exception e) {
							CobolPlugin.log(e);
							continue;
						}
					}

					if (javaProj != null) {
						// First tries the path under the build output folder, such as /Demo/bin
						// plus com/x/A.class; if nothing is there it falls back to the project
						// root, which matches the root-level entries the add methods write.
						resources[i] = workspaceRoot.findMember(projectBuildPath.append("/" + segmentString));
						if (resources[i] == null) {
							// Try with the project name on front
							resources[i] = workspaceRoot.findMember(project.getFullPath().append("/" + segmentString));
						}
					}
				}
			} else {
				// Entries without a bracket are treated as full workspace paths.
				resources[i] = workspaceRoot.findMember(item);
			}
		}
		return resources;
	}

	/**
	 * Turns picked resources into list entries, skipping text already in the list, and selects
	 * what was added; result holds an entry only at the indices where something new was added.
	 */
	private void addResourcesToSourceList(Object[] resources) {
		if (CobolCore.debugMode) {
			CobolCore.debug(PGM + ".addResourcesToSourceList(Object[] resources): ");
		}
		if (resources == null)
			return;
		int i, num;
		num = resources.length;
		String[] result = new String[num];
		try {
			IResource r;
			IPath p, projectBuildPath = null;
			IProject lastProject = null, project;
			String item;
			IJavaProject javaProj = null;

			for (i = 0; i < num; i++) {
				item = null;
				r = (IResource) resources[i];
				p = r.getFullPath();
				project = r.getProject();
				if (project == null)
					continue;
				try {
					if (!project.hasNature("org.eclipse.jdt.core.javanature")) {
						// Not a Java project, place in root
						javaProj = null;
						// Non-Java projects list the path minus its project segment, so
						// /Demo/src/a.cbl becomes "[Demo]  src/a.cbl".
						item = "[" + p.segment(0) + "]  " + p.removeFirstSegments(1).toString();
						if (sourceList.indexOf(item) < 0) {
							result[i] = item;
							sourceList.add(item);
						}
						continue;
					}
				} catch (Exception e) {
					continue;
				}
				// The output location is looked up once per run of resources from the same
				// project, and a failure throws to the outer catch, keeping the entries added so
				// far. A path sharing more than the project segment with it, like
				// /Demo/bin/com/A.class against /Demo/bin, drops two segments to "[Demo]
				// com/A.class"; any other path, like /Demo/props/x.properties, drops one to
				// "[Demo]  props/x.properties".
				if (javaProj == null || project != lastProject) {
					lastProject = project;
					javaProj = JavaCore.create(project);
					if (javaProj == null)
						continue; // Not sure of where it would go, ignore
					projectBuildPath = javaProj.getOutputLocation();
				}
				// We have root level files ([project]/foo), resources (like properties files => [project]/properties/foo)
				// and files below the build output location
				if (p.matchingFirstSegments(projectBuildPath) > 1)
					item = "[" + p.segment(0) + "]  " + p.removeFirstSegments(2).toString(); // Below build output path
				else
					item = "[" + p.segment(0) + "]  " + p.removeFirstSegments(1).toString(); // Put in root
				// Duplicates are found by exact text, so the two-space gap after the bracket has
				// to match the format used by the other list writers.
				if (sourceList.indexOf(item) < 0) {
					result[i] = item;
					sourceList.add(item);
				}
			}
			sourceList.setSelection(result);
			sourceList.showSelection();
		} catch (Exception e) {
			// Continue, we have what we found so far
			CobolPlugin.log(e);
		}
	}

	/**
	 * Recursively adds the files found below the container, never the folders themselves, without
	 * selecting them; with addBasedOnBuildPath the first two segments are dropped, so
	 * /Demo/bin/com/A.class gives "[Demo]  com/A.class", otherwise only the project segment goes.
	 * A container whose members cannot be read is skipped silently.
	 */
	private void addContainerMembersToSourceList(IContainer container, boolean addBasedOnBuildPath) {
		if (CobolCore.debugMode) {
			CobolCore.debug(PGM + ".addContainerMembersToSourceList(IContainer container, boolean isBuildOutputFolder: ");
		}
		if (container == null)
			return;

		String item;
		IPath p;
		IResource[] resources = null;
		try {
			resources = container.members();
		} catch (Exception e) {
			return;
		}
		if (resources == null)
			return;
		for (IResource resource : resources) {
			if (resource instanceof IContainer) {
				addContainerMembersToSourceList((IContainer) resource, addBasedOnBuildPath);
				continue;
			} else {
				p = resource.getFullPath();
				if (addBasedOnBuildPath)
					item = "[" + p.segment(0) + "]  " + p.removeFirstSegments(2).toString();
				else
					// Assume project directory
					item = "[" + p.segment(0) + "]  " + p.removeFirstSegments(1).toString();
			}
			if (sourceList.indexOf(item) < 0)
				sourceList.add(item);
		}
	}

	/**
	 * For each selected element that resolves to an open, existing project with the COBOL nature,
	 * lists the files in its build output folder and records where that project's war file is
	 * expected.
	 */
	protected void setupBasedOnInitialSelections() {
		for (Object element : initialSelection) {
			IProject project = null;
			if (element instanceof IProject) {
				project = (IProject) element;
			} else if (element instanceof IResource) {
				project = ((IResource) element).getProject();
			} else if (element instanceof IAdaptable) {
				IResource rsrc = ((IAdaptable) element).getAdapter(IResource.class);
				if (rsrc != null)
					project = rsrc.getProject();
			}

			try {
				// Elements that resolve to no project, or whose nature check throws, are skipped
				// without stopping the rest of the selection.
				if (project == null || !project.isOpen() || !project.exists() || !project.hasNature("com.welbenex.ecd.core.cobolnature"))
					continue;
			} catch (Exception e) {
				continue;
			}
			// A build folder missing from the workspace skips the project, including the war
			// location step below.
			String buildDir = CobolCore.getBuildOutputFolder(project);
			IContainer buildOutputFolder = (IContainer) project.getWorkspace().getRoot().findMember(new Path(buildDir));
			if (buildOutputFolder == null)
				continue;
			addContainerMembersToSourceList(buildOutputFolder, true);
			// get war location
			String workingDir = CobolCore.getWorkingDirFolder(project);
			String prjDir = URIUtil.toPath(project.getLocationURI()).toOSString();
			// The war path is the project's file-system location, then the last segment of the
			// working directory, then the project name plus .war: location /ws/Demo with working
			// dir cfg/work gives /ws/Demo/work/Demo.war. With several projects selected, the last
			// one processed sets the value.
			fArchivePackage.cloudDeployWarLocation = prjDir + workingDir.substring(workingDir.lastIndexOf('/')) + "/" + project.getName()
					+ ".war";
		}
	}

	/**
	 * Both checkboxes send selection events to handleEvent, so each toggle updates the package;
	 * compress starts checked, and restoreWidgetValues overrides both states when a saved
	 * destination history exists.
	 */
	protected void createOptionsGroup(Composite parent) {
		// options group
		Composite optionsGroup = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		optionsGroup.setLayout(layout);

		// option to compress the archive
		fCompressCheckbox = new Button(optionsGroup, SWT.CHECK | SWT.LEFT);
		fCompressCheckbox.setText(CobolPlugin.getResourceString(COMPRESS_TEXT));
		fCompressCheckbox.addListener(SWT.Selection, this);
		fCompressCheckbox.setSelection(true);

		// option to overwrite an existing archive
		fOverwriteCheckbox = new Button(optionsGroup, SWT.CHECK | SWT.LEFT);
		fOverwriteCheckbox.setText(CobolPlugin.getResourceString(OVERWRITE_TEXT));
		fOverwriteCheckbox.addListener(SWT.Selection, this);
	}

	/**
	 * Builds the traditional/cloud radio pair above a stacked panel, puts the license row outside
	 * the stack so it stays visible in both modes, then finds the wizard's Finish and Back buttons
	 * so their labels can follow the mode.
	 */
	protected void createDeploymentGroup(Composite parent) {
		initializeDialogUnits(parent);

		Group deployOptions = new Group(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		deployOptions.setLayout(layout);
		deployOptions.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
		deployOptions.setText(DEPLOYMENT_OPTIONS);

		// options are traditional or cloud deployment
		Composite deployControlGroup = new Composite(deployOptions, SWT.NONE);
		layout = new GridLayout();
		layout.numColumns = 2;
		deployControlGroup.setLayout(layout);
		deployControlGroup.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));

		fDeployTraditionalButton = new Button(deployControlGroup, SWT.RADIO);
		fDeployTraditionalButton.setText(DEPLOYMENT_TRADITIONAL);
		fDeployTraditionalButton.setSelection(true);
		// Only the traditional radio has a listener; SWT also sends a selection event to the radio
		// that loses its selection, so choosing Cloud still reaches handleDeploymentOptionPressed,
		// which reads the radio state.
		fDeployTraditionalButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				handleDeploymentOptionPressed();
			}
		});

		fDeployCloudButton = new Button(deployControlGroup, SWT.RADIO);
		fDeployCloudButton.setText(DEPLOYMENT_CLOUD);

		// create a container
		deployPanel = new Composite(deployOptions, SWT.BORDER);
		deployStackLayout = new StackLayout();
		deployPanel.setLayout(deployStackLayout);

		// put the panels in the deployment group, in this order

		// first create the destination panel
		createDestinationGroup(deployPanel);
		// Its parent is deployOptions, not deployPanel, so the license row sits below the stack
		// instead of becoming a third stacked panel.
		createDeploylicenseGroup(deployOptions);

		// second, create the cloud panel
		createCloudDeploymentGroup(deployPanel);

		// Traditional mode shows first, matching the radio preselected above.
		deployStackLayout.topControl = destinationSelectionGroup;
		deployPanel.layout();

		// The button search compares visible labels ignoring case, mnemonic ampersand included, so
		// a button bar with other labels leaves the fields null and the relabelling steps are
		// skipped.
		Wizard theWizard = (Wizard) super.getWizard();
		Shell wizardShell = theWizard.getShell();
		Control[] wizardShellControls = wizardShell.getChildren();

		String findThis = "&Finish";
		theWizardFinishButton = findTheWizardButton(wizardShellControls, findThis);

		findThis = "< &Back";
		theWizardBackButton = findTheWizardButton(wizardShellControls, findThis);

		// if the user hits "back" on this page, make sure finish is labelled &Finish (and not &Deploy)
		if (theWizardBackButton != null) {
			// Leaving the page with Back resets the label, because the wizard's Finish button
			// serves every page.
			theWizardBackButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent evt) {
					if (theWizardFinishButton != null) {
						theWizardFinishButton.setText("&Finish");
					}
				}
			});
		}
	}

	/**
	 * Depth-first search through nested composites for a button whose text equals findThis
	 * ignoring case; returns the first match or null when none is found.
	 */
	protected Button findTheWizardButton(Control[] wizardShellControls, String findThis) {
		// look for children that are composites, and drill down to get the button
		for (int i = 0; i < wizardShellControls.length; i++) {
			if (wizardShellControls[i] instanceof Composite) {
				Composite composite = (Composite) wizardShellControls[i];
				Control[] composite1Children = composite.getChildren();
				Button foundThisButton = findTheWizardButton(composite1Children, findThis);
				if (foundThisButton != null) {
					return foundThisButton;
				}
			}
			// when we find the button, return it
			if (wizardShellControls[i] instanceof Button) {
				Button finishButton = (Button) wizardShellControls[i];
				if (finishButton.getText().equalsIgnoreCase(findThis)) {
					return finishButton;
				}
			}
		} // end for loop through shell children
		return null;
	}

	/**
	 * Switches the stacked panel and the package's cloudDeploy flag to match the radios. In cloud
	 * mode, on first use or after a Refresh, it starts one thread that runs the instance search
	 * and another that shows progress and loads results into the table; updatePageCompletion runs
	 * at the end in both modes.
	 */
	protected void handleDeploymentOptionPressed() {

		// traditional deployment
		if (fDeployTraditionalButton.getSelection()) {
			deployStackLayout.topControl = destinationSelectionGroup;
			deployPanel.layout();
			// Clearing the table selection means a later switch back to Cloud needs a fresh pick,
			// since validateDestinationGroup checks the selection index.
			fDeployInstanceTable.setSelection(-1);
			fArchivePackage.cloudDeploy = false;
			if (theWizardFinishButton != null)
				theWizardFinishButton.setText("&Finish");

			// cloud deployment
		} else {

			if (theWizardFinishButton != null)
				theWizardFinishButton.setText("&Deploy");

			// show the panel
			deployStackLayout.topControl = cloudSelectionGroup;
			deployPanel.layout();
			fArchivePackage.cloudDeploy = true;

			// instanceTableInit keeps repeated flips between the radios from starting a second
			// search.
			if (!this.instanceTableInit) {

				// Flag shared by the two threads: the search thread sets it when done, the polling
				// thread reads it to stop.
				final AtomicBoolean searchDone = new AtomicBoolean(false);
				getInstancesThread = new Thread() {
					public void run() {
						// update label
						Display.getDefault().syncExec(new Runnable() {
							public void run() {
								// syncExec holds the search thread until this text is set, so the
								// progress dots are appended after it.
								fDeployLabel1.setText("Retrieving Instances.");
							}
						});

						// The search runs on this background thread so the dialog stays
						// responsive; results are read later on the UI thread through
						// getFoundInstances.
						Services.searchInstanceProducts("servlet", filterOnlyOwner);

						Display.getDefault().asyncExec(new Runnable() {
							public void run() {
								// Runs on the UI thread because it reads the table and sets the
								// label; the table's current row count is passed to
								// getFoundInstances.
								Vector resultVector = Services.getFoundInstances(fDeployInstanceTable.getItemCount());

								// get the email address from the properties
								if (fDeployEmail.isEmpty()) {
									// The lookup tries a properties file in the working directory,
									// then in the user's home directory, then in a directory
									// derived from the Services class location, reading from the
									// first one that opens.
									String userHome = System.getProperty("user.home");
									// Turns the code source path of the Services class into a
									// directory by replacing the class file path, a jar name and a
									// WEB-INF/lib part with slashes, and turns each %20 back into
									// a space.
									String pathName = Services.class.getProtectionDomain().getCodeSource().getLocation().getPath()
											.replaceFirst("com/welbenex/ecc/Services.class", "/")
											.replaceFirst("/ecobol.jar", "/").replaceFirst("/WEB-INF/lib", "/").replaceAll("%20", " ");

									Properties applicationProps = null;
									try {
										applicationProps = new Properties();
									} catch (Exception e) {
										JOptionPane.showMessageDialog(null, "Licensing issue - unable to read properties file ");
									}

									FileInputStream reader = null;

									try {
										reader = new FileInputStream("elasticcobol.properties");
										applicationProps.load(reader);
									} catch (IOException e) {

										// swallow up the exception, and try again

										try {
											if (reader != null)
												reader.close();
											reader = new FileInputStream(userHome + File.separator + "elasticcobol.properties");
											applicationProps.load(reader);

										} catch (IOException e1) {

											// swallow up the exception, and try again

											try {
												if (reader != null)
													reader.close();
												reader = new FileInputStream(pathName + "elasticcobol.properties");
												applicationProps.load(reader);
											} catch (IOException e2) {
												JOptionPane.showMessageDialog(null,
														"Unable to locate elasticcobol.properties file containing your subscription information.\n");
											}

										}
									}

									// A missing key yields an empty string, so the next fetch
									// repeats the lookup.
									fDeployEmail = applicationProps.getProperty("elasticcobol.email_address", "");

									try {
										if (reader != null) {
											reader.close();
										}
									} catch (Exception e) {
										CobolCore.getPlugin().getLog().log(
												new Status(IStatus.WARNING, CobolCore.getPluginId(), "WizardCobolResourceExportPage1: error closing input stream", e));
									}

								}

								// A null result means the search found no running instances and
								// the label says so; otherwise it prompts for a choice.
								if (resultVector != null) {
									// update label
									fDeployLabel1.setText(DEPLOYMENT_SELECTANINSTANCE);
								} else {
									// no instances found
									fDeployLabel1.setText("You do not have any running instances.");
								}
							}
						});
						// The flags are set right after the asyncExec is queued, possibly before
						// that runnable has run. The polling thread of this search reads
						// searchDone to stop adding dots.
						searchDone.set(true);
						instanceTableInit = true;
					}
				};
				getInstancesThread.start();

				// polls until the instance search is done, appending a dot to the label as progress,
				// and adds the found instances to the table
				new Thread() {
					// Every half second while the search is running, appends a dot to the label;
					// each pass, plus one final pass after the flag is set, also queues a UI task
					// that fetches found instances and adds one table row per result.
					public void run() {
						boolean notDone = true;
						while (notDone) {
							if (searchDone.get()) {
								notDone = false;
							} else {
								Display.getDefault().asyncExec(new Runnable() {
									public void run() {
										fDeployLabel1.setText(fDeployLabel1.getText() + ".");
									}
								});
								try {
									Thread.sleep(500);
								} catch (InterruptedException ex) {
									continue;
								}
							}
							Display.getDefault().asyncExec(new Runnable() {
								public void run() {
									Vector resultVector = Services.getFoundInstances(fDeployInstanceTable.getItemCount());
									if (resultVector != null) {
										for (int outer = 0; outer < resultVector.size(); outer++) {
											TableItem item = new TableItem(fDeployInstanceTable, SWT.NONE);
											// Each result element is a String array whose first
											// four entries fill the columns in order DNS, Product,
											// Owner, Port.
											for (int inner = 0; inner < 4; inner++) {
												item.setText(inner, ((String[]) resultVector.elementAt(outer))[inner]);
											}
										}
									}
								}
							});
						}
					}
				}.start();
			}
		}
		updatePageCompletion();
	}

	/**
	 * Two-column grid with a blank label in the first column of each row as an indent: status
	 * label, instance table, then the refresh and filter row.
	 */
	protected void createCloudDeploymentGroup(Composite parent) {
		initializeDialogUnits(parent);

		cloudSelectionGroup = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		cloudSelectionGroup.setLayout(layout);
		cloudSelectionGroup.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
		createPlainLabel(cloudSelectionGroup, "    ");
		fDeployLabel1 = createPlainLabel(cloudSelectionGroup, DEPLOYMENT_SELECTANINSTANCE);
		createPlainLabel(cloudSelectionGroup, "    ");
		createDeployInstanceTable(cloudSelectionGroup);
		createPlainLabel(cloudSelectionGroup, "    ");
		createCloudOptions(cloudSelectionGroup);
	}

	/**
	 * Refresh and the owner filter both restart the search through handleCloudRefreshPressed; the
	 * filter checkbox starts unchecked and hidden.
	 */
	protected void createCloudOptions(Composite parent) {
		Composite optionsGroup = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		optionsGroup.setLayout(layout);
		optionsGroup.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));

		fDeployCloudRefreshButton = new Button(optionsGroup, SWT.NONE);
		fDeployCloudRefreshButton.setText(DEPLOYMENT_CLOUD_REFRESH);
		fDeployCloudRefreshButton.setSelection(true);
		fDeployCloudRefreshButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				handleCloudRefreshPressed();
			}
		});

		// add a dummy spot between them
		createPlainLabel(optionsGroup, "       ");

		fDeployCloudFilterButton = new Button(optionsGroup, SWT.CHECK);
		fDeployCloudFilterButton.setText(DEPLOYMENT_CLOUD_FILTER);
		fDeployCloudFilterButton.setSelection(false);
		fDeployCloudFilterButton.setVisible(false);

		fDeployCloudFilterButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				// The filter state is stored before refreshing because the new search thread
				// passes filterOnlyOwner to the search.
				if (fDeployCloudFilterButton.getSelection())
					filterOnlyOwner = true;
				else
					filterOnlyOwner = false;
				handleCloudRefreshPressed();
			}
		});
	}

	/**
	 * Interrupts a running search thread, clears the init flag and the table, then reruns
	 * handleDeploymentOptionPressed, which starts a fresh search when cloud mode is selected.
	 */
	protected void handleCloudRefreshPressed() {

		if (getInstancesThread.isAlive())
			getInstancesThread.interrupt();

		instanceTableInit = false;
		fDeployInstanceTable.removeAll();
		handleDeploymentOptionPressed();

	}

	/**
	 * Creates the single-selection instance table with four sortable columns, initially marked as
	 * sorted ascending by DNS. A row pick both re-runs update through handleEvent and copies the
	 * DNS and Port cells into the package.
	 */
	protected void createDeployInstanceTable(Composite parent) {
		final String[] titles = {
			"DNS",
			"Product",
			"Owner",
			"Port"
		};

		fDeployInstanceTable = new Table(parent, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL | SWT.LEFT);

		fDeployInstanceTable.setHeaderVisible(true);
		fDeployInstanceTable.setLinesVisible(true);

		tableGridData = new GridData();
		tableGridData.verticalAlignment = GridData.FILL;
		tableGridData.horizontalAlignment = GridData.FILL;
		tableGridData.heightHint = 63;

		fDeployInstanceTable.setLayoutData(tableGridData);

		// sorts the table rows by the clicked column, toggling the direction on repeated clicks
		Listener sortListener = new Listener() {
			public void handleEvent(Event e) {
				// Clicking the current sort column flips the direction; clicking another column
				// selects it and sorts ascending. The column index comes from matching the header
				// text against titles.
				TableItem[] items = fDeployInstanceTable.getItems();
				Collator collator = Collator.getInstance(Locale.getDefault());
				TableColumn column = fDeployInstanceTable.getSortColumn();
				TableColumn currentColumn = (TableColumn) e.widget;
				int dir = fDeployInstanceTable.getSortDirection();
				int newDir = 0;
				if (column == currentColumn) {
					newDir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
				} else {
					fDeployInstanceTable.setSortColumn(currentColumn);
					newDir = SWT.UP;
				}
				final int direction = newDir;
				final String current = currentColumn.getText();
				int index = 0;
				if (current.equalsIgnoreCase(titles[0])) {
					index = 0;
				}
				if (current.equalsIgnoreCase(titles[1])) {
					index = 1;
				}
				if (current.equalsIgnoreCase(titles[2])) {
					index = 2;
				}
				if (current.equalsIgnoreCase(titles[3])) {
					index = 3;
				}
				// Insertion sort on the live table: each row i is compared with the rows before it
				// and, at the first row j it should precede, is recreated at index j. Example
				// ascending by DNS with rows b, a: row 1 ("a") precedes row 0 ("b"), so it moves
				// to index 0, giving a, b.
				for (int i = 1; i < items.length; i++) {
					String value1 = items[i].getText(index);
					for (int j = 0; j < i; j++) {
						String value2 = items[j].getText(index);
						if (direction
								== SWT.UP && collator.compare(value1, value2) < 0 || direction == SWT.DOWN && collator.compare(value1, value2) > 0) {
							// move
							String[] values =
								{
									items[i].getText(0),
									items[i].getText(1),
									items[i].getText(2),
									items[i].getText(3)
								};
							// Rows cannot be moved in place, so the old item is disposed and a new
							// one inserted with the four texts; the items array is reread because
							// the indices shifted.
							items[i].dispose();
							TableItem item = new TableItem(fDeployInstanceTable, SWT.NONE, j);
							item.setText(values);
							items = fDeployInstanceTable.getItems();
							break;
						}
					}
				}
				// change the direction
				fDeployInstanceTable.setSortColumn(currentColumn);
				fDeployInstanceTable.setSortDirection(newDir);
			}
		};

		// Create a bunch of columns as specified by the titles parameter
		TableColumn tblColumn = new TableColumn(fDeployInstanceTable, SWT.NONE);
		tblColumn.setText(titles[0]);
		tblColumn.setWidth(100);
		tblColumn.addListener(SWT.Selection, sortListener);
		fDeployInstanceTable.setSortColumn(tblColumn);
		fDeployInstanceTable.setSortDirection(SWT.UP);

		tblColumn = new TableColumn(fDeployInstanceTable, SWT.NONE);
		tblColumn.setText(titles[1]);
		tblColumn.setWidth(240);
		tblColumn.addListener(SWT.Selection, sortListener);

		tblColumn = new TableColumn(fDeployInstanceTable, SWT.NONE);
		tblColumn.setText(titles[2]);
		tblColumn.setWidth(60);
		tblColumn.addListener(SWT.Selection, sortListener);

		tblColumn = new TableColumn(fDeployInstanceTable, SWT.NONE);
		tblColumn.setText(titles[3]);
		tblColumn.setWidth(80);
		tblColumn.addListener(SWT.Selection, sortListener);

		fDeployInstanceTable.pack();
		// handleEvent makes a row pick re-run validation; the adapter below records the chosen
		// row's DNS and Port cells.
		fDeployInstanceTable.addListener(SWT.Selection, this);
		fDeployInstanceTable.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				TableItem[] items = fDeployInstanceTable.getSelection();
				// With SINGLE selection, items[0] is the row just chosen.
				fArchivePackage.cloudDeployDNS = items[0].getText(0);
				fArchivePackage.cloudDeployPort = items[0].getText(3);
			}
		});
	}

	// setup group consisting of the destination combo and its browse button
	protected void createDestinationGroup(Composite parent) {
		// Destination panel for traditional export: a heading label, then the combo and browse
		// row, each indented by a blank label in the first column.
		initializeDialogUnits(parent);

		// create a destination selection composite
		destinationSelectionGroup = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		destinationSelectionGroup.setLayout(layout);
		destinationSelectionGroup.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
		createPlainLabel(destinationSelectionGroup, "    ");
		createPlainLabel(destinationSelectionGroup, CobolPlugin.getResourceString(WHERE_TO_EXPORT_LABEL));
		// throw in a spacer
		createPlainLabel(destinationSelectionGroup, "    ");
		createSubDestinationGroup(destinationSelectionGroup);

	}

	protected void createSubDestinationGroup(Composite parent) {
		Composite destinationGroup = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		destinationGroup.setLayout(layout);

		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
		destinationGroup.setLayoutData(data);

		Label nameLabel = new Label(destinationGroup, SWT.NONE);
		nameLabel.setText(getDestinationLabel());

		fDestinationNamesCombo = new Combo(destinationGroup, SWT.SINGLE | SWT.BORDER);
		fDestinationNamesCombo.addListener(SWT.Modify, this);
		fDestinationNamesCombo.addListener(SWT.Selection, this);

		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 250;
		fDestinationNamesCombo.setLayoutData(data);

		fDestinationBrowseButton = new Button(destinationGroup, SWT.PUSH);
		fDestinationBrowseButton.setText(CobolPlugin.getResourceString(BROWSE_BUTTON_TEXT));
		fDestinationBrowseButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		SWTUtil.setButtonDimensionHint(fDestinationBrowseButton);
		fDestinationBrowseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				handleDestinationBrowseButtonPressed();
			}
		});
	}

	/**
	 * Opens a save dialog filtered to jar and war files, preloaded by splitting the normalized
	 * destination at its last separator; with '/' as separator, /out/app gives filter path /out
	 * and name app.jar.
	 */
	protected void handleDestinationBrowseButtonPressed() {
		FileDialog dialog = new FileDialog(getContainer().getShell(), SWT.SAVE);
		dialog.setFilterExtensions(new String[] {"*.jar",
			"*.war"
		});
		dialog.setText(CobolPlugin.getResourceString(BROWSE_DESTINATION_DIALOG_TITLE));

		String currentSourceString = getDestinationValue();
		int lastSeparatorIndex = currentSourceString.lastIndexOf(File.separator);
		if (lastSeparatorIndex != -1) {
			dialog.setFilterPath(currentSourceString.substring(0, lastSeparatorIndex));
			dialog.setFileName(currentSourceString.substring(lastSeparatorIndex + 1, currentSourceString.length()));
		} else {
			dialog.setFileName(currentSourceString);
		}

		String selectedFileName = dialog.open();
		if (selectedFileName != null) {
			IPath path = getPathFromString(selectedFileName);
			String filename = path.lastSegment();
			// A chosen name that is only an extension, such as ".jar", clears the destination
			// instead; setting the combo text fires its Modify listener, which re-validates the
			// page.
			if (filename.equalsIgnoreCase(".jar") || filename.equalsIgnoreCase(".war")) {
				selectedFileName = "";
			}
			fDestinationNamesCombo.setText(selectedFileName);
		}
	}

	/**
	 * Trimmed combo text with .jar appended unless it already ends in .jar or .war, compared
	 * ignoring case: "out/app" gives "out/app.jar" and "APP.WAR" stays. Blank text gives an empty
	 * string. This form goes into the saved history, while updateModel uses the raw combo text.
	 */
	protected String getDestinationValue() {
		String destinationText = fDestinationNamesCombo.getText().trim();
		if (destinationText.length() == 0) {
			return ""; //$NON-NLS-1$
		}
		String tempValue = destinationText.toLowerCase();
		// if doesn't end with either .jar or .war, then add .jar to it
		if ((!tempValue.endsWith(".jar")) && (!tempValue.endsWith(".war"))) {
			destinationText += ".jar";
		}
		return destinationText;
	}

	protected String getDestinationLabel() {
		return CobolPlugin.getResourceString(DESTINATION_LABEL);
	}

	protected void giveFocusToDestination() {
		fDestinationNamesCombo.setFocus();
	}

	// setup group to locate the license properties file
	protected void createDeploylicenseGroup(Composite parent) {
		// Four-column grid: a spacer, the heading and two spacers fill the first row, and the
		// fifth label indents the second row, which holds the read-only path field and the browse
		// button.
		initializeDialogUnits(parent);

		Composite licenseGroup = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 4;
		licenseGroup.setLayout(layout);
		licenseGroup.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));

		// throw in a spacer
		createPlainLabel(licenseGroup, "    ");
		createPlainLabel(licenseGroup, CobolPlugin.getResourceString(WHERE_IS_LICENSE_LABEL));
		// throw in 3 spacers
		createPlainLabel(licenseGroup, "    ");
		createPlainLabel(licenseGroup, "    ");
		createPlainLabel(licenseGroup, "    ");

		fDeploylicenseNameText = new Text(licenseGroup, SWT.BORDER);
		fDeploylicenseNameText.addListener(SWT.Selection, this);
		fDeploylicenseNameText.setText("");
		fDeploylicenseNameText.setEditable(false);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 250;
		fDeploylicenseNameText.setLayoutData(data);

		fDeploylicenseBrowseButton = new Button(licenseGroup, SWT.PUSH);
		fDeploylicenseBrowseButton.setText(CobolPlugin.getResourceString(BROWSE_BUTTON_TEXT));
		fDeploylicenseBrowseButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		SWTUtil.setButtonDimensionHint(fDeploylicenseBrowseButton);
		fDeploylicenseBrowseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				handleDeploylicenseBrowseButtonPressed();
			}
		});
	}

	/**
	 * Clears the license field unless its last path segment names the expected properties file,
	 * compared ignoring case.
	 */
	protected void handleDeploylicenseNameEntered() {
		String delN = fDeploylicenseNameText.getText();
		IPath path;
		if (delN != null) {
			path = getPathFromString(delN);
			String filename = path.lastSegment();
			if (!filename.equalsIgnoreCase("elasticcobol.properties")) {
				fDeploylicenseNameText.setText("");
			}
		}
	}

	/**
	 * Asks for a directory, starting at the package's stored directory name, and accepts it only
	 * when the properties file exists inside; on success it fills the field, sets the package's
	 * license location and remembers the directory for saving, otherwise it shows a message box
	 * and clears the field.
	 */
	protected void handleDeploylicenseBrowseButtonPressed() {
		DirectoryDialog dialog = new DirectoryDialog(getContainer().getShell(), SWT.SAVE);
		dialog.setText(CobolPlugin.getResourceString(BROWSE_DEPLOYLICENSE_DIALOG_TITLE));

		String currentSourceString = getDirectoryValue();
		dialog.setFilterPath(currentSourceString);

		String selectedDirectoryName = dialog.open();
		if (selectedDirectoryName != null) {
			IPath path = getPathFromString(selectedDirectoryName + "/elasticcobol.properties");
			File testFile = new File(path.toString());
			if (!testFile.exists()) {
				JOptionPane.showMessageDialog(null, "Deployment license, elasticcobol.properties, not found at specified location.");
				fDeploylicenseNameText.setText("");
			} else {
				fDeploylicenseNameText.setText(path.toString());
				fArchivePackage.licenseLocation = path;
				fDirectoryName = selectedDirectoryName;
			}
		}
	}

	/**
	 * Appends .properties when the trimmed field text lacks it, ignoring case; blank text yields
	 * an empty string.
	 */
	protected String getDeploylicenseValue() {
		String dirName = fDeploylicenseNameText.getText().trim();
		if (dirName.length() == 0) {
			return "";
		}
		String tempValuePath = dirName.toLowerCase();
		// add the properties suffix if needed
		if (!tempValuePath.endsWith(".properties")) {
			dirName += ".properties";
		}
		return dirName;
	}

	/**
	 * Directory name the package holds, as restored from settings, or empty when it has none; used
	 * as the directory dialog's starting folder.
	 */
	protected String getDirectoryValue() {
		String dirName = fArchivePackage.getDirectoryName();
		if (dirName == null) {
			return ""; //$NON-NLS-1$
		}
		return dirName;
	}

	/*
	 * @see Listener.handleEvent(Event)
	 */
	@Override
	public void handleEvent(Event event) {
		// Events fired while createControl is still building, such as the Modify event from
		// restoring the combo text, are ignored until setControl runs.
		if (getControl() == null)
			return;

		update();
	}

	/**
	 * Re-evaluates completion when the wizard links this page, but only once the controls exist,
	 * since validation reads the widgets.
	 */
	@Override
	public void setPreviousPage(IWizardPage page) {
		super.setPreviousPage(page);
		if (getControl() != null)
			updatePageCompletion();
	}

	protected void updateWidgetEnablements() {
	}

	/*
	 * Update the receiver from the input field values.
	 */
	protected void update() {
		// Order matters: the model is refreshed before validation because validateDestinationGroup
		// reads the archive location from the package.
		updateModel();
		updateWidgetEnablements();
		updatePageCompletion();
	}

	/**
	 * Hook method for saving widget values for restoration by the next instance of this page.
	 * Subclasses may extend.
	 */
	public final void saveWidgetValues() {
		// Adds the current destination to the history through the inherited addToHistory as
		// project name, a bar and the normalized destination, so "out/app" for project Demo is
		// stored as "Demo|out/app.jar"; also stores the license directory and both checkbox
		// states.
		IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			String[] directoryNames = settings.getArray(STORE_DESTINATION_NAMES);
			if (directoryNames == null) {
				directoryNames = new String[0];
			}

			// destination name
			directoryNames = addToHistory(directoryNames, expProjName + "|" + getDestinationValue()); //$NON-NLS-1$

			settings.put(STORE_DESTINATION_NAMES, directoryNames);
			settings.put(STORE_DIRECTORY_NAME, fDirectoryName);
			settings.put(STORE_COMPRESS, fCompressCheckbox.getSelection());
			settings.put(STORE_OVERWRITE, fOverwriteCheckbox.getSelection());
		}
	}

	/**
	 * Returns the first element as a resource, directly or through its adapter, or null; a null
	 * selection also returns null because instanceof fails on null.
	 */
	private IResource extractSelection(IStructuredSelection selection) {
		if (!(selection instanceof IStructuredSelection))
			return null;
		Object o = selection.getFirstElement();
		if (o instanceof IResource)
			return (IResource) o;
		if (!(o instanceof IAdaptable))
			return null;
		IAdaptable adaptable = (IAdaptable) o;
		return adaptable.getAdapter(IResource.class);
	}

	/**
	 * Hook method for restoring widget values to the values that they held last time this page was shown. 
	 * Subclasses may extend
	 */
	protected void restoreWidgetValues() {
		// Pushes the current list into the package, fills the combo history with the destination
		// part of each entry, and sets the combo text to the first entry saved for the current
		// project. Example: entries "Demo|/out/a.jar" and "/old/b.jar" with expProjName Demo give
		// text /out/a.jar and history /out/a.jar, /old/b.jar. With no saved history it returns
		// before the directory and checkbox settings are read.
		IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			fArchivePackage.setArchiveResources(getResourcesFromSourceList());
			String[] directoryNames = settings.getArray(STORE_DESTINATION_NAMES);
			String path;
			if (directoryNames == null) {
				return; // ie.- no settings stored
			}
			// update directory names history; entries are stored as "project|destination"
			String[] tmpDirectoryNames = new String[directoryNames.length];
			boolean firstTime = true;

			for (int i = 0; i < directoryNames.length; i++) {
				if (directoryNames[i].indexOf('|') != -1) {
					path = directoryNames[i].substring(directoryNames[i].indexOf('|') + 1);
					tmpDirectoryNames[i] = directoryNames[i].substring(directoryNames[i].indexOf('|') + 1);
					if (firstTime == true) {
						// Matching on the name plus the bar keeps project Demo from picking up an
						// entry saved for Demo2.
						boolean matchingProj = directoryNames[i].startsWith(expProjName + "|");
						if (matchingProj == true) {
							fDestinationNamesCombo.setText(path);
							fArchivePackage.setArchiveLocation(getPathFromString(path));
							firstTime = false;
						}
					}
				} else {
					tmpDirectoryNames[i] = directoryNames[i];
				}
			}
			directoryNames = tmpDirectoryNames;
			for (int i = 0; i < directoryNames.length; i++) {
				fDestinationNamesCombo.add(directoryNames[i]);
			}
			path = settings.get(STORE_DIRECTORY_NAME);
			fArchivePackage.setDirectoryName(path);

			// A key that was never saved reads as false, leaving that checkbox unchecked.
			boolean compress = settings.getBoolean(STORE_COMPRESS);
			fCompressCheckbox.setSelection(compress);
			fArchivePackage.setCompressArchive(compress);

			boolean overwrite = settings.getBoolean(STORE_OVERWRITE);
			fOverwriteCheckbox.setSelection(overwrite);
			fArchivePackage.setOverwriteExistingArchiveWithoutWarning(overwrite);
		}
	}

	/**
	 * Copies all widget values into the package; both paths pass through getPathFromString, so
	 * combo text "out/app.jar" is stored as /out/app.jar.
	 */
	protected void updateModel() {
		if (getControl() == null)
			return;
		fArchivePackage.setArchiveResources(getResourcesFromSourceList());
		fArchivePackage.setArchiveLocation(getPathFromString(fDestinationNamesCombo.getText()));
		fArchivePackage.setLicenseLocation(getPathFromString(fDeploylicenseNameText.getText()));
		fArchivePackage.setCompressArchive(fCompressCheckbox.getSelection());
		fArchivePackage.setOverwriteExistingArchiveWithoutWarning(fOverwriteCheckbox.getSelection());
	}

	@Override
	public void finish() {
		// Persisting the widget values is the only work done on finish.
		saveWidgetValues();
	}

	/**
	 * The wizard calls this to set its button states, so it also keeps the Finish label in step
	 * with the mode, then clears any earlier error and returns the inherited
	 * determinePageCompletion result, which runs the validate methods below.
	 */
	@Override
	public boolean isPageComplete() {
		// keep the finish button label in line with the chosen deployment option
		if (fDeployTraditionalButton.getSelection()) {
			if (theWizardFinishButton != null) {
				theWizardFinishButton.setText("&Finish");
			}
		} else if (theWizardFinishButton != null) {
			theWizardFinishButton.setText("&Deploy");
		}
		setErrorMessage(null);
		return super.determinePageCompletion();
	}

	/**
	 * Returns whether the given target file can be written to.
	 */
	protected boolean ensureTargetFileIsValid(File targetFile) {
		// A target that does not exist yet passes; an existing directory or an existing read-only
		// file sets the matching error, focuses the combo and fails.
		if (targetFile.exists() && targetFile.isDirectory()) {
			setErrorMessage(CobolPlugin.getResourceString(DESTINATION_MUST_NOT_BE_DIR));
			fDestinationNamesCombo.setFocus();
			return false;
		}
		if (targetFile.exists() && !targetFile.canWrite()) {
			setErrorMessage(CobolPlugin.getResourceString(DESTINATION_MUST_BE_WRITABLE));
			fDestinationNamesCombo.setFocus();
			return false;
		}
		return true;
	}

	/**
	 * Returns whether the entered target file name is valid.
	 */
	protected boolean validateDestinationGroup() {

		// Traditional mode needs non-blank combo text and an archive location from updateModel
		// that is not a directory: a trailing slash, as in /out/, fails at once, and the path then
		// goes through ensureTargetFileIsValid. Cloud mode only needs a selected instance row.
		if (fDeployTraditionalButton.getSelection() == true) {
			String destinationText = fDestinationNamesCombo.getText();

			if (destinationText == null) {
				return false;
			} else if (destinationText.trim().length() == 0) {
				return false;
			}

			IPath path = fArchivePackage.getArchiveLocation();
			if (path.toString().endsWith("/")) {
				setErrorMessage(CobolPlugin.getResourceString(DESTINATION_MUST_NOT_BE_DIR));
				fDestinationNamesCombo.setFocus();
				return false;
			}
			File targetFile = path.toFile();
			// error check the feasibility of the target file
			if (!ensureTargetFileIsValid(targetFile)) {
				return false;
			}
		} else {

			// an instance must be selected for a cloud deployment
			if (fDeployInstanceTable.getSelectionIndex() != -1) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns whether this page's options group only contains valid values values.
	 */
	protected boolean validateOptionsGroup() {
		return true;
	}

	/**
	 * Returns whether this page's source group only contains valid values.
	 */
	protected boolean validateSourceGroup() {
		// at least one file/folder must be specified
		if (sourceList.getItemCount() == 0) {
			return false;
		}
		return true;
	}

	protected IPath getResourcePath() {
		return getPathFromText(fSourceNameField);
	}

	/**
	 * Answers the absolute path for the given string.
	 */
	protected IPath getPathFromString(String pathString) {
		// Wraps the text in a Path and forces a leading separator, so out/app.jar becomes
		// /out/app.jar.
		return new Path(pathString).makeAbsolute();
	}
}
