/*
 * Collects the settings for exporting a workspace project as an archive, or for deploying it to a
 * running cloud instance, and writes each choice into the shared ArchivePackage that the wizard
 * later acts on. createControl builds the source, deployment and options areas inside a scrolling
 * container, restores saved dialog settings, then seeds the source from the workbench selection.
 * Every widget registered with this page as listener reaches handleEvent, which runs update:
 * updateModel copies widget state into the package, then completion is recomputed through the
 * validate methods. A stack layout switches between the destination form and a cloud instance
 * table, and choosing cloud starts background threads that fill that table. finish saves the
 * widget values so the next run can restore them.
 */
package com.welbenex.ece.internal.ui.wizards;

import com.welbenex.ecc.Services;
import com.welbenex.ece.internal.ui.util.SWTUtil;
import com.welbenex.ece.ui.UIPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.Collator;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JOptionPane;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.WizardExportResourcesPage;

/**
 * Replaces the inherited export page's source and destination widgets with its own, but still
 * relies on the inherited determinePageCompletion to call the validate methods defined here.
 */
public class WizardETPExportPage extends WizardExportResourcesPage
{

	private static final String PAGE_NAME = "WizardETPExportPage"; //$NON-NLS-1$

	/**
	 * Resource keys resolved through UIPlugin.getResourceString; the page shows the looked-up
	 * text, never these key strings.
	 */
	private static final String TITLE = "WizardETPExportPage.title"; //$NON-NLS-1$

	private static final String DESCRIPTION = "WizardETPExportPage.description"; //$NON-NLS-1$

    /**
     * Model shared with the wizard. This page writes the project, destination, option flags,
     * deploy-properties choice, license location and cloud target into it, and reads its directory
     * name and archive location back.
     */
    private ArchivePackage fArchivePackage;


    private static final String ETP_PROJECT_LOCATION_LABEL = "WizardETPExportPage.etp_project_location.label"; //$NON-NLS-1$
    private static final String WHERE_TO_EXPORT_LABEL = "WizardETPExportPage.where_to_export.label"; //$NON-NLS-1$
    private static final String WHERE_IS_LICENSE_LABEL = "WizardETPExportPage.where_is_license.label"; //$NON-NLS-1$
    private static final String OPTIONS_LABEL = "WizardETPExportPage.options.label"; //$NON-NLS-1$
    private static final String COMPRESS_TEXT = "WizardETPExportPage.compress.text"; //$NON-NLS-1$
    private static final String OVERWRITE_TEXT = "WizardETPExportPage.overwrite.text";
	private static final String INCLUDE_SMAP = "WizardETPExportPage.include.smap"; //$NON-NLS-1$
	private static final String ETP_PROJECT_LABEL = "WizardETPExportPage.etp_project.label"; //$NON-NLS-1$
    private static final String DESTINATION_LABEL = "WizardETPExportPage.destination.label"; //$NON-NLS-1$
    private static final String BROWSE_BUTTON_TEXT = "WizardETPExportPage.browse_button.text"; //$NON-NLS-1$
    private static final String BROWSE_ETP_PROJECT_DIALOG_TITLE = "WizardETPExportPage.browse_etp_project_dialog.title"; //$NON-NLS-1$
    private static final String BROWSE_DESTINATION_DIALOG_TITLE = "WizardETPExportPage.browse_destination_dialog.title"; //$NON-NLS-1$
    private static final String BROWSE_DEPLOYLICENSE_DIALOG_TITLE = "WizardETPExportPage.browse_deploylicense_dialog.title"; //$NON-NLS-1$
    private static final String DEPLOYMENT_INFO = "WizardETPExportPage.deployment_info.label"; //$NON-NLS-1$

    /**
     * Keys for validation messages passed to setErrorMessage after lookup.
     */
    private static final String DEPLOY_PROJECT_MUST_EXIST = "WizardETPExportPage.error.deploy_project_must_exist"; //$NON-NLS-1$
    private static final String DESTINATION_MUST_EXIST = "WizardETPExportPage.error.export_dest_must_exist"; //$NON-NLS-1$
    private static final String DESTINATION_MUST_NOT_BE_DIR = "WizardETPExportPage.error.export_dest_must_not_be_dir"; //$NON-NLS-1$
    private static final String DESTINATION_MUST_BE_WRITABLE = "WizardETPExportPage.error.export_dest_must_be_writable"; //$NON-NLS-1$
    /**
     * Dialog-settings keys written by saveWidgetValues and read by restoreWidgetValues; renaming
     * one makes values saved under the old key unreachable.
     */
    private static final String STORE_SOURCE_NAMES = "WizardETPExportPage.SOURCE_NAMES_ID"; //$NON-NLS-1$
    private static final String STORE_DESTINATION_NAMES = "WizardETPExportPage.DESTINATION_NAMES_ID"; //$NON-NLS-1$
	private static final String STORE_DIRECTORY_NAME = "WizardETPExportPage.DIRECTORY_NAME_ID"; //$NON-NLS-1$
	private static final String STORE_COMPRESS = "WizardETPExportPage.COMPRESS";
	private static final String STORE_OVERWRITE = "WizardETPExportPage.OVERWRITE";
	private static final String STORE_INCLUDESMAP = "WizardETPExportPage.INCLUDESMAP";
	private static final String STORE_LIC_LOCATION = "WizardETPExportPage.LICENSELOCATION"; //$NON-NLS-1$
	/**
	 * Literal labels shown as they are, without any resource lookup.
	 */
	private static final String DEPLOYMENT_OPTIONS = "Deployment Options"; //$NON-NLS-1$
	private static final String DEPLOYMENT_TRADITIONAL = "Traditional"; //$NON-NLS-1$
	private static final String DEPLOYMENT_CLOUD = "Cloud"; //$NON-NLS-1$
	private static final String DEPLOYMENT_CLOUD_REFRESH = "Refresh"; //$NON-NLS-1$
	private static final String DEPLOYMENT_CLOUD_FILTER = "Just my cloud servers"; //$NON-NLS-1$
	private static final String DEPLOYMENT_SELECTANINSTANCE = "Select an Instance:"; //$NON-NLS-1$
    
    /**
     * Set only by a successful license browse, then saved under STORE_DIRECTORY_NAME by
     * saveWidgetValues.
     */
    private String fDirectoryName = ""; //$NON-NLS-1$
    private Button fCompressCheckbox;
	private Button fOverwriteCheckbox;
	private Button fIncludeSmap;
	
    /**
     * Workbench selection from the constructor; when non-null, createControl scans it once to
     * preselect a project.
     */
    private IStructuredSelection initialSelection;
    
    private Combo fSourceNamesCombo;
    private Button fSourceBrowseButton;
    private Combo fDestinationNamesCombo;
    private Button fDestinationBrowseButton;
    private Text fDeploylicenseNameText;
    private Button fDeploylicenseBrowseButton;
    
    private Button fDeployTraditionalButton;
    private Button fDeployCloudButton;
    private Label fDeployLabel1;
    private Table fDeployInstanceTable;
    private Button fDeployCloudRefreshButton;
    /**
     * Set by the fetch thread after the instance search returns; while false, switching to cloud
     * starts a new fetch. handleCloudRefreshPressed resets it to force a refetch.
     */
    private Boolean instanceTableInit = false;
    
    //Composites
    private Composite destinationSelectionGroup;
    private Composite cloudSelectionGroup;
    /**
     * Shows either destinationSelectionGroup or cloudSelectionGroup inside deployPanel;
     * handleDeploymentOptionPressed changes topControl and lays the panel out again.
     */
    private StackLayout deployStackLayout;
    private Composite deployPanel;
    
	/**
	 * Filled from the account properties file when a fetch ends with no rows; the lookup runs
	 * again only while this is empty.
	 */
	private String fDeployEmail="";

	/**
	 * The wizard's own buttons, found by label in the shell's widget tree; each stays null when no
	 * button has that label, so every use checks for null.
	 */
	private Button theWizardFinishButton;
	private Button theWizardBackButton;

	/**
	 * Most recent search thread; handleCloudRefreshPressed interrupts it if still alive before a
	 * new fetch starts.
	 */
	private Thread getInstancesThread;

	private Button fDeployCloudFilterButton;
	/**
	 * Passed to Services.searchInstanceProducts; toggled by the filter checkbox.
	 */
	private Boolean filterOnlyOwner = false;

	/**
	 * Settings key for the deploy-properties choice, stored as a prefixed string whose format is
	 * noted where createDeployPropertiesGroup restores it.
	 */
	private static String WAR_LOCATION = "WAR_LOCATION";
	/**
	 * Raw saved value read in createDeployPropertiesGroup, defaulting to the internal choice; it
	 * is also passed to the location dialog's open.
	 */
	private String warLocationSettings;

	/**
	 * Controls for the deploy-properties choice; the group is visible only for a traditional
	 * export whose destination ends in .war.
	 */
	Composite deploypropSelGroup;
	Button pckgInternalBttn;
	Button pckgExternalBttn;
	Button pckgExtBrowseBttn;
	Text pckgExternalText;
	Button cloudBttn;
	Text cloudURLText;
             
    /**
     * Title and description come from plugin resources; the selection is kept so createControl can
     * preselect a project once the widgets exist.
     */
    public WizardETPExportPage(ArchivePackage pPackage,IStructuredSelection selection) {
    	super(PAGE_NAME,selection);
    	setTitle(UIPlugin.getResourceString(TITLE));
    	setDescription(UIPlugin.getResourceString(DESCRIPTION));
    	initialSelection = selection;
    	fArchivePackage = pPackage;
    }
    
	@Override
	public void createControl(Composite pParent) 
	{ 	
		// Computes font metrics for dialog-unit conversions before any child control is built.
		initializeDialogUnits(pParent);
		
		// The whole page sits in a vertically scrolling container so its tall content stays
		// reachable in a small wizard window.
		ScrolledComposite scrolLComposite = new ScrolledComposite(pParent, SWT.V_SCROLL);
		scrolLComposite.setLayout(new GridLayout(1,false));
		scrolLComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Composite topLevel = new Composite(scrolLComposite,SWT.NONE);
        topLevel.setLayout(new GridLayout());
        topLevel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL));
        
    	createPlainLabel(topLevel, UIPlugin.getResourceString(ETP_PROJECT_LOCATION_LABEL));
        createSourceGroup(topLevel);
        
    	// Empty label used as a vertical spacer between the source row and the deployment group.
    	new Label(topLevel, SWT.NONE);
    	createDeploymentGroup(topLevel);

    	createPlainLabel(topLevel, UIPlugin.getResourceString(OPTIONS_LABEL));
        createOptionsGroup(topLevel);

        // setMinSize uses the content's preferred size, so the scroll bar appears once the
        // viewport is smaller; it must run after every group is created or the minimum would be
        // too small.
        scrolLComposite.setContent(topLevel);
        scrolLComposite.setExpandHorizontal(true);
        scrolLComposite.setExpandVertical(true);
        scrolLComposite.setMinSize(topLevel.computeSize(SWT.DEFAULT, SWT.DEFAULT));        


        // Restoring runs before the selection scan, so a qualifying project in the current
        // selection replaces the source name restored from settings.
        restoreResourceSpecificationWidgetValues();
        restoreWidgetValues();
        if (initialSelection != null) {
			// Shows a busy cursor while the selection is scanned on the UI thread.
			BusyIndicator.showWhile(pParent.getDisplay(), new Runnable() {
				public void run() {
					setupBasedOnInitialSelections();
				}
			});
		}
		// setControl must precede update, because updateModel and handleEvent return early while
		// getControl is null.
		setControl(scrolLComposite);
		update();
		// Focus goes to the destination when a source is already filled from settings or
		// selection, otherwise to the source field.
		String sourceString = fSourceNamesCombo.getText();
		if (sourceString != null && sourceString.trim().length() != 0) {
			giveFocusToDestination();
		} else {
			giveFocusToSource();
		}
	}
	
	/**
	 * Takes the first selected element that resolves to an open, existing project with the
	 * required nature: projects directly, other resources through getProject, adaptables through
	 * their IResource adapter. It fills the source combo, sets the cloud WAR path to the project
	 * location plus the project name and .war, and stops. Example: project demo at /ws/demo gives
	 * /ws/demo/demo.war.
	 */
	protected void setupBasedOnInitialSelections() {
		for (Iterator it = initialSelection.iterator(); it.hasNext();) {
			Object selected = it.next();
			IProject project = null;
			if (selected instanceof IProject) {
				project = (IProject) selected;
			}
			else if (selected instanceof IResource) {
				project = ((IResource)selected).getProject();
			}
			else if (selected instanceof IAdaptable) {
				IResource resource = ((IAdaptable)selected).getAdapter(IResource.class);
				if (resource != null) {
					project = resource.getProject();
				}
			}
			// isOpen is checked before hasNature, and any exception from these checks skips the
			// element instead of ending the scan.
			try {
				if (project == null || !project.isOpen() || !project.exists() || !project.hasNature("com.welbenex.ece.core.etpnature")) {
					continue;
				}
			}
			catch (Exception ex) {
				continue;
			}
			this.fSourceNamesCombo.setText(project.getName());
			String projLocation = project.getLocation().toString();
			this.fArchivePackage.cloudDeployWarLocation = projLocation + "/" + project.getName() + ".war";
			break;
		}
	}
	
	/**
	 * Each checkbox routes to handleEvent, so a toggle runs update and pushes the flag into the
	 * package. Compress starts checked; restoreWidgetValues may override it when settings exist.
	 */
	protected void createOptionsGroup(Composite pParent) {
        Composite optionsGroup = new Composite(pParent, SWT.NONE);
        GridLayout vlayout = new GridLayout();
        vlayout.marginHeight=0;
        optionsGroup.setLayout(vlayout);
        fCompressCheckbox = new Button(optionsGroup, SWT.CHECK | SWT.LEFT);
        fCompressCheckbox.setText(UIPlugin.getResourceString(COMPRESS_TEXT));
        fCompressCheckbox.addListener(SWT.Selection, this);
        fCompressCheckbox.setSelection(true);
        
        fOverwriteCheckbox = new Button(optionsGroup, SWT.CHECK | SWT.LEFT);
        fOverwriteCheckbox.setText(UIPlugin.getResourceString(OVERWRITE_TEXT));
        fOverwriteCheckbox.addListener(SWT.Selection, this);

        fIncludeSmap = new Button(optionsGroup, SWT.CHECK | SWT.LEFT);
        fIncludeSmap.setText(UIPlugin.getResourceString(INCLUDE_SMAP));
        fIncludeSmap.addListener(SWT.Selection, this);

    }
    
    /**
     * Three-column row: label, editable project-name combo and browse button. Both Modify and
     * Selection on the combo route to handleEvent, so typing and picking from history both update
     * the model.
     */
    protected void createSourceGroup(Composite pParent) 
    {
    	// group pane
        Composite sourceGroup = new Composite(pParent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 3;
        sourceGroup.setLayout(layout);
        sourceGroup.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL));

        // source specification group
		Label sourceLabel = new Label(sourceGroup, SWT.NONE);
		sourceLabel.setText(getSourceLabel());

        // source name entry field
        fSourceNamesCombo = new Combo(sourceGroup, SWT.SINGLE | SWT.BORDER);
        fSourceNamesCombo.addListener(SWT.Modify, this);
        fSourceNamesCombo.addListener(SWT.Selection, this);
        GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL);
        data.widthHint = 250;
        fSourceNamesCombo.setLayoutData(data);

        // source browse button
		fSourceBrowseButton = new Button(sourceGroup, SWT.PUSH);
		fSourceBrowseButton.setText(UIPlugin.getResourceString(BROWSE_BUTTON_TEXT));
		fSourceBrowseButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
        SWTUtil.setButtonDimensionHint(fSourceBrowseButton);
        fSourceBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleSourceBrowseButtonPressed();
			}
		});
    }

    /**
     * Opens a project chooser preselected with the current source when that names an existing
     * project. The first result loses a leading slash before going into the combo, e.g. /demo
     * becomes demo; setting the text fires Modify and so the update cycle.
     */
    protected void handleSourceBrowseButtonPressed() 
    {
   	 	String oldVal = this.getSourceValue();
   	 	IProject project = null;
   	 	try
   	 	{
   	 		// Any exception from the lookup leaves project null, so the chooser opens without a
   	 		// preselection.
   	 		project = ResourcesPlugin.getWorkspace().getRoot().getProject(oldVal);
   	 	}
   	 	catch (Exception e)
   	 	{
   	 		
   	 	}
   	 	
   	 	// getProject returns a handle even for a name with no project behind it, so existence is
   	 	// checked separately.
   	 	if (project != null && !project.exists())
   	 	{
   	 		project = null;
   	 	}
   	 	    	 
    	ProjectSelectionDialog dialog = new ProjectSelectionDialog(getContainer().getShell(),project,UIPlugin.getResourceString(BROWSE_ETP_PROJECT_DIALOG_TITLE));
    	
    	dialog.showOnlyCobolProjects(false);
    	dialog.showOnlyETPProjects(true);
    	dialog.showClosedProjects(false);
    	int rc = dialog.open();
    	
    	// A cancelled chooser leaves the current source untouched.
    	if (rc == SWT.CANCEL)
    		return;
 
    	Object [] selection = dialog.getResult();
    	String choice = null;
    	// An empty result also leaves the source unchanged.
    	if (selection == null || selection.length == 0)
    	{
    		return;
    	}
    	// Only the first result is used, and it is treated as a path string.
    	choice = (String)selection[0];

    	if (choice != null && choice.length() > 0)
    	{
    		if (choice.charAt(0) == '/')
    			choice = choice.substring(1);
    		fSourceNamesCombo.setText(choice);
    	}
    	
    }
    
    /**
     * Trimmed source text; all-blank input yields the empty literal.
     */
    protected String getSourceValue()
    {
        String sourceString = fSourceNamesCombo.getText().trim();
        if (sourceString.length() == 0)
            return "";
        return sourceString;
    }
    
	protected String getSourceLabel() 
	{
        return UIPlugin.getResourceString(ETP_PROJECT_LABEL); 
	}

    protected void giveFocusToSource() 
    {
        fSourceNamesCombo.setFocus();
    }

	/**
	 * Builds the Deployment Options group: two radios for traditional export or cloud deployment,
	 * a stacked panel holding both the destination form and the instance table, then the
	 * deploy-properties and license groups. Only the traditional radio has a listener; SWT radios
	 * in one parent fire selection on both the newly chosen and the cleared button, so switching
	 * either way reaches handleDeploymentOptionPressed.
	 */
	protected void createDeploymentGroup(Composite pParent) 
	{
		initializeDialogUnits(pParent);
		Group deployGroup = new Group(pParent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		deployGroup.setLayout(layout);
		deployGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		
		deployGroup.setText(DEPLOYMENT_OPTIONS);
		
		Composite deployoptionSelGroup = new Composite(deployGroup, SWT.NONE);
        GridLayout deploylayout = new GridLayout();
        deploylayout.numColumns = 2;
        deployoptionSelGroup.setLayout(deploylayout);
        deployoptionSelGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
	    fDeployTraditionalButton = new Button(deployoptionSelGroup, SWT.RADIO);
	    fDeployTraditionalButton.setText(DEPLOYMENT_TRADITIONAL);
	    fDeployTraditionalButton.setSelection(true);
		fDeployTraditionalButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleDeploymentOptionPressed();
			}
		});
	    
	    fDeployCloudButton = new Button(deployoptionSelGroup, SWT.RADIO);
	    fDeployCloudButton.setText(DEPLOYMENT_CLOUD);
		
	     deployPanel = new Composite(deployGroup,SWT.BORDER);
	     deployStackLayout = new StackLayout();
	     deployPanel.setLayout(deployStackLayout);
	     deployPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));   

		// Destination and cloud groups are children of deployPanel so the stack layout can switch
		// them; the properties and license groups hang off deployGroup and stay below the panel.
		createDestinationGroup(deployPanel);	
		createDeployPropertiesGroup(deployGroup);
		createDeploylicenseGroup(deployGroup);
		createCloudDeploymentGroup(deployPanel);
		 
	     // Traditional is the initial choice, so the destination form starts on top.
	     deployStackLayout.topControl = destinationSelectionGroup;
	     deployPanel.layout();
         
         // grab a reference to widgets on the wizard
         Shell mainWindow = ((Wizard)super.getWizard()).getShell();
         Control[] kids = mainWindow.getChildren();
         theWizardFinishButton = findTheWizardButton(kids, "&Finish"); //$NON-NLS-1$
         theWizardBackButton = findTheWizardButton(kids, "< &Back"); //$NON-NLS-1$
         // Going back resets the primary button to Finish, since this page may have relabelled it
         // Deploy.
         if (theWizardBackButton != null)
         {
			theWizardBackButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					if (theWizardFinishButton != null)
						theWizardFinishButton.setText("&Finish"); //$NON-NLS-1$
				}
			});

         }
	}
	
	/**
	 * Depth-first search: each Composite is searched recursively before its later siblings, and
	 * the first Button whose text equals buttonName, ignoring case, is returned; null when nothing
	 * matches. Button is not a Composite, so the second branch sees only leaf controls.
	 */
	protected Button findTheWizardButton(Control [] kids, String buttonName)
	{
        for (int i = 0 ; i < kids.length; i++)
        {
        	Control k = kids[i];
        	
        	if (k instanceof Composite)
        	{
        		Button toReturn = findTheWizardButton(((Composite)k).getChildren(), buttonName);
        		if (toReturn != null)
        			return toReturn;
        	}
        	else if ((k instanceof Button))
        	{ 
        		String text = ((Button)k).getText();
        		if (text.equalsIgnoreCase(buttonName))
        			return ((Button)k);
        	}
        }
        
        return null;
	}
	
	/**
	 * Aligns the panel and package with the radios. Traditional shows the destination form, clears
	 * the table selection, sets cloudDeploy false, labels the button Finish and shows deploy
	 * properties only for a .war destination. Cloud hides those properties, labels the button
	 * Deploy, shows the table, sets cloudDeploy true and starts a fetch if none has completed.
	 */
	protected void handleDeploymentOptionPressed()
	{	
		if (fDeployTraditionalButton.getSelection()) {
			deployStackLayout.topControl = destinationSelectionGroup;
		    deployPanel.layout(); 
		    
		    // Index -1 selects no row, so returning to cloud requires picking an instance again
		    // before the page can complete.
		    fDeployInstanceTable.setSelection(-1);
		    fArchivePackage.cloudDeploy = false;

			if (this.theWizardFinishButton != null)
				this.theWizardFinishButton.setText("&Finish"); //$NON-NLS-1$
			
			// The .war check ignores case: App.WAR shows the group, app.ear hides it.
			if(fDestinationNamesCombo.getText().toLowerCase().endsWith(".war")){
				deploypropSelGroup.setVisible(true);
			}
			else
			{
				deploypropSelGroup.setVisible(false);
			}
		}
		else {
			deploypropSelGroup.setVisible(false);
			if (this.theWizardFinishButton != null)
				this.theWizardFinishButton.setText("&Deploy"); //$NON-NLS-1$
			deployStackLayout.topControl = cloudSelectionGroup;
		    deployPanel.layout();
		    fArchivePackage.cloudDeploy = true;
		    
		    // Skipped once a fetch has completed; refresh clears instanceTableInit and the rows so
		    // this branch runs again.
		    if (!instanceTableInit) {
				// The first fetch runs off the UI thread; its label update goes through syncExec
				// because only the display thread may touch widgets. searchDone is set only after
				// searchInstanceProducts returns, and that is the signal the poller of this fetch
				// waits for.
				final AtomicBoolean searchDone = new AtomicBoolean(false);
				getInstancesThread = new Thread() {
					public void run() {
						Display.getDefault().syncExec(new Runnable() {
							public void run() {
								fDeployLabel1.setText("Retrieving Instances.");
							}});
						Services.searchInstanceProducts("application", filterOnlyOwner);
						searchDone.set(true);
						// Set only after the search returns, so later switches to cloud reuse the
						// filled table instead of searching again.
						instanceTableInit = true;
					}
				};
		    	getInstancesThread.start();	
				// Poller: while the search runs each round appends a dot to the status label and
				// sleeps 500 ms, then posts a pass that appends rows. After searchDone turns true
				// one last row pass runs, so instances found at the end still reach the table.
				new Thread() {
				public void run() {
					boolean doLabel = true;
					while (doLabel) {
						if (!searchDone.get()) {
							Display.getDefault().asyncExec(new Runnable() {
					            public void run() {
					                fDeployLabel1.setText(fDeployLabel1.getText() + ".");
					            }
					        });
							
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								// An interrupt during the sleep skips this round's row pass and
								// loops again; the poller ends only once searchDone is true.
								continue;
							}
						}
						else {
							doLabel = false;
						}
						
						// add the instances found so far to the table
						Display.getDefault().asyncExec(new Runnable() {
				            public void run() {
				            	// Runs on the UI thread, where reading the row count is allowed.
				            	// The count is passed to getFoundInstances, the returned rows are
				            	// appended after the existing ones, and the first four strings of
				            	// each fill the DNS, Product, Owner and Port columns in order.
				            	Vector<String[]> instances = Services.getFoundInstances(fDeployInstanceTable.getItemCount());
				            	if (instances != null)
				            	for (int i = 0; i < instances.size(); i++) {
									TableItem item = new TableItem( fDeployInstanceTable, SWT.NONE );
								    for (int idx = 0; idx < 4; idx++) {
								    	item.setText(idx,  instances.elementAt(i)[idx]);
								    }
				            	}
				            }
				        });
					}
					// Final UI task: with rows present, restore the selection prompt; with none,
					// load the account's email address once if not yet known, then report that no
					// instances are running.
					Display.getDefault().asyncExec(new Runnable() {
	    	            public void run() {
	    	            	if (fDeployInstanceTable.getItemCount() > 0) {
	    	            		fDeployLabel1.setText("Select an Instance:");
	    	            	}
	    	            	else {
								if (fDeployEmail.isEmpty()) {
									// The properties file is searched in the working directory,
									// then the user's home, then a directory derived from where
									// the Services class was loaded.
									String userHome = System.getProperty("user.home");
									// The code-source path has the class path, jar name and
									// WEB-INF/lib segments replaced by a slash, and %20 turned
									// into spaces, so it can serve as a directory prefix; e.g.
									// /my%20dir/ reads as /my dir/.
									String servicesPath = Services.class.getProtectionDomain().getCodeSource().getLocation().getPath();
									servicesPath = servicesPath.replaceFirst("com/welbenex/ecc/Services.class", "/");
									servicesPath = servicesPath.replaceFirst("/ecobol.jar", "/");
									servicesPath = servicesPath.replaceFirst("/WEB-INF/lib", "/");
									servicesPath = servicesPath.replaceAll("%20", " ");
									Properties prop = null;
									try {
										prop = new java.util.Properties();
									}
									catch (Exception ex) {
										JOptionPane.showMessageDialog(null, "Licensing issue - unable to read properties file ");
									}
					    			FileInputStream in = null;
					    			// Each failed load closes any stream it opened before trying
					    			// the next location; only when all three fail is a message box
					    			// shown.
					    			try {
					    				in = new FileInputStream("elasticcobol.properties");
					    				prop.load(in);
					    			}
					    			catch (IOException e) {
										try {
											if (in != null) in.close();
											in = new FileInputStream(userHome + File.separator + "elasticcobol.properties");
											prop.load(in);
										} catch (IOException e1) {
											try {
												if (in != null) in.close();
												in = new FileInputStream(servicesPath + "elasticcobol.properties");
												prop.load(in);
											} catch (IOException e2) {
												JOptionPane.showMessageDialog(null, "Unable to locate elasticcobol.properties file containing your subscription information.\n");
											}
										}
					    			}
					    			fDeployEmail = prop.getProperty("elasticcobol.email_address");
	
									// Closes whichever stream was opened last; a failure to close
									// is logged, not shown.
									try {
										if (in != null) {
											in.close();
										}
									} catch (IOException e) {
										UIPlugin.log(e);
									}
								}
	    	            		
	    	            		fDeployLabel1.setText("You do not have any running instances.");
	    	            	}
	    	            }
	    	        });
				}
			}.start();			


	        }
	    	
		}
	    // Runs for both choices so the button state reflects the new mode at once; for cloud it
	    // stays incomplete until a row is selected.
	    updatePageCompletion();
	}
	
	/**
	 * Two-column grid whose blank labels indent the status label, instance table and options in
	 * the second column. fDeployLabel1 is the status label the fetch threads rewrite.
	 */
	protected void createCloudDeploymentGroup(Composite pParent) 
	{
		initializeDialogUnits(pParent);
		cloudSelectionGroup = new Composite(pParent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		cloudSelectionGroup.setLayout(layout);
		cloudSelectionGroup.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL));

		createPlainLabel(cloudSelectionGroup, "    ");
		fDeployLabel1 = createPlainLabel(cloudSelectionGroup, DEPLOYMENT_SELECTANINSTANCE);
		createPlainLabel(cloudSelectionGroup, "    ");
		
		createDeployInstanceTable(cloudSelectionGroup);
		createPlainLabel(cloudSelectionGroup, "    ");
		createCloudOptions(cloudSelectionGroup);
	}
	
	/**
	 * Refresh button and the owner-filter checkbox, which is created hidden; toggling that
	 * checkbox sets filterOnlyOwner and refetches.
	 */
	protected void createCloudOptions(Composite pParent) 
	{
		Composite opts = new Composite(pParent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 3;
        opts.setLayout(layout);
        opts.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL));

        fDeployCloudRefreshButton = new Button(opts, SWT.NONE);
        fDeployCloudRefreshButton.setText(DEPLOYMENT_CLOUD_REFRESH);
        fDeployCloudRefreshButton.setSelection(true);
        fDeployCloudRefreshButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleCloudRefreshPressed();
			}
		});
        createPlainLabel(opts, "       ");
        
        fDeployCloudFilterButton = new Button(opts, SWT.CHECK);
	    fDeployCloudFilterButton.setText(DEPLOYMENT_CLOUD_FILTER);
	    fDeployCloudFilterButton.setSelection(false);
	    fDeployCloudFilterButton.setVisible(false);
	    fDeployCloudFilterButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (fDeployCloudFilterButton.getSelection())
					filterOnlyOwner = true;
				else
					filterOnlyOwner = false;
				handleCloudRefreshPressed();
			}
		});

	}
	
	/**
	 * Interrupts a running search, clears the fetched flag and the rows, then reruns the option
	 * handler, which with cloud selected starts a fresh fetch. A poller already running is not
	 * stopped; it ends when its own search thread sets its flag.
	 */
	protected void handleCloudRefreshPressed() {
		if (getInstancesThread.isAlive())
			getInstancesThread.interrupt();
		this.instanceTableInit = false;
		fDeployInstanceTable.removeAll();
		handleDeploymentOptionPressed();
	}
	
    /**
     * Single-selection table with DNS, Product, Owner and Port columns. Clicking a header re-sorts
     * the rows; selecting a row copies DNS and port into the package and, through handleEvent,
     * reruns update so cloud completion is re-evaluated.
     */
    protected void createDeployInstanceTable(Composite parent) {
    	fDeployInstanceTable = new Table( parent, SWT.FULL_SELECTION | SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.LEFT );
    	fDeployInstanceTable.setHeaderVisible(true);
    	fDeployInstanceTable.setLinesVisible(true);
    	GridData gridData = new GridData();
        gridData.verticalAlignment = GridData.FILL;
        gridData.horizontalAlignment = GridData.FILL;
        gridData.heightHint = 63;
        fDeployInstanceTable.setLayoutData(gridData);
        
        // sorts the table rows by the clicked column
	    Listener tblListener = new Listener() {
            public void handleEvent(Event e) {
          	// Clicking the current sort column flips direction; any other column becomes the sort
          	// column and sorts ascending.
          	TableItem[] items = fDeployInstanceTable.getItems();
            Collator collator = Collator.getInstance(Locale.getDefault());
            TableColumn tCol = fDeployInstanceTable.getSortColumn();
            TableColumn col = (TableColumn)e.widget;
            int dir = fDeployInstanceTable.getSortDirection();
            if (tCol == col) {
              dir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
            } else {
              fDeployInstanceTable.setSortColumn(col);
              dir = SWT.UP;
            }

            // The column index comes from the header text, so these four names must match the
            // labels given to the columns below.
            int columnIndex = 0;
            if (col.getText().equalsIgnoreCase("DNS"))
            	columnIndex = 0;
            if (col.getText().equalsIgnoreCase("Product"))
            	columnIndex = 1;
            if (col.getText().equalsIgnoreCase("Owner"))
            	columnIndex = 2;
            if (col.getText().equalsIgnoreCase("Port"))
            	columnIndex = 3;
            // Insertion sort by rebuilding items: for each row i, the first earlier row j it
            // belongs before gets a new item at j holding row i's four texts, the old item is
            // disposed, and the array is reread because indices shifted. Example, ascending on DNS
            // with rows b, a: at i=1 a sorts before b, so a is recreated at index 0, giving a, b.
            for (int i = 1; i < items.length; i++) {
              String value1 = items[i].getText(columnIndex);
              for (int j = 0; j < i; j++) {
                String value2 = items[j].getText(columnIndex);
                if (dir == SWT.UP) {
                  if (collator.compare(value1, value2) < 0) {
            	    // Texts are copied before dispose, because a disposed item can no longer be
            	    // read.
            	    String[] values = {items[i].getText(0), items[i].getText(1), items[i].getText(2), items[i].getText(3)};
                    items[i].dispose();
                    TableItem item = new TableItem( fDeployInstanceTable, SWT.NONE, j );
                    item.setText(values);
                    items = fDeployInstanceTable.getItems();
                    break;
                  }
                } else {
                  if (collator.compare(value1, value2) > 0) {
                      String[] values = {items[i].getText(0), items[i].getText(1), items[i].getText(2), items[i].getText(3)};
                    items[i].dispose();
                    TableItem item = new TableItem( fDeployInstanceTable, SWT.NONE, j );
                    item.setText(values);
                    items = fDeployInstanceTable.getItems();
                    break;
                  }
                }
              }
            }
          // The header indicator is set after sorting so it shows the direction just applied.
          fDeployInstanceTable.setSortColumn(col);
          fDeployInstanceTable.setSortDirection(dir);
            }
          };
          
    	// Rows arrive unsorted; this only sets the header indicator, so the first click on DNS
    	// flips it and sorts descending.
    	TableColumn tc = new TableColumn( fDeployInstanceTable, SWT.NONE );
    	tc.setText( "DNS" );
        tc.setWidth( 100 );
        tc.addListener(SWT.Selection, tblListener);
        fDeployInstanceTable.setSortColumn(tc);
        fDeployInstanceTable.setSortDirection(SWT.UP);
        
    	tc = new TableColumn( fDeployInstanceTable, SWT.NONE );
        tc.setText( "Product" );
        tc.setWidth( 240 );
        tc.addListener(SWT.Selection, tblListener);
        
    	tc = new TableColumn( fDeployInstanceTable, SWT.NONE );
        tc.setText( "Owner" );
        tc.setWidth( 60 );
        tc.addListener(SWT.Selection, tblListener);
        
    	tc = new TableColumn( fDeployInstanceTable, SWT.NONE );
        tc.setText( "Port" );
        tc.setWidth( 80 );
        tc.addListener(SWT.Selection, tblListener);
        
        fDeployInstanceTable.pack();
        
	    // Registered twice: the page listener runs update for completion, and the adapter records
	    // the chosen instance.
	    fDeployInstanceTable.addListener(SWT.Selection, this);
	    fDeployInstanceTable.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
	    		TableItem[] selection = fDeployInstanceTable.getSelection();
	            // DNS is column 0 and port column 3, matching the order in which the columns were
	            // created.
	            fArchivePackage.cloudDeployDNS = selection[0].getText(0);	
	            fArchivePackage.cloudDeployPort = selection[0].getText(3);	
			}
		});
    }

	/**
	 * Two-column grid with blank labels as indent, holding a heading, the destination row and an
	 * info label; this composite is the stack layout's traditional page.
	 */
	protected void createDestinationGroup(Composite parent) 
	{	
		destinationSelectionGroup = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		destinationSelectionGroup.setLayout(layout);
		destinationSelectionGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		createPlainLabel(destinationSelectionGroup, "    ");
		createPlainLabel(destinationSelectionGroup, UIPlugin.getResourceString(WHERE_TO_EXPORT_LABEL));
		createPlainLabel(destinationSelectionGroup, "    ");
		
		createSubDestinationGroup(destinationSelectionGroup);
		createPlainLabel(destinationSelectionGroup, "    ");
		createPlainLabel(destinationSelectionGroup, UIPlugin.getResourceString(DEPLOYMENT_INFO));
	}
	
	/**
	 * Same shape as the source row. Modify events run update, which also shows or hides the
	 * deploy-properties group as the text gains or loses a .war ending.
	 */
	protected void createSubDestinationGroup(Composite parent) 
	{
        // group pane
        Composite destinationGroup = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 3;
        destinationGroup.setLayout(layout);
        destinationGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // destination specification group
		Label destinationLabel = new Label(destinationGroup, SWT.NONE);
		destinationLabel.setText(getDestinationLabel());

        // destination name entry field
        fDestinationNamesCombo = new Combo(destinationGroup, SWT.SINGLE | SWT.BORDER);
        fDestinationNamesCombo.addListener(SWT.Modify, this);
        fDestinationNamesCombo.addListener(SWT.Selection, this);
        GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL);
        data.widthHint = 250;
        fDestinationNamesCombo.setLayoutData(data);

        // destination browse button
		fDestinationBrowseButton = new Button(destinationGroup, SWT.PUSH);
		fDestinationBrowseButton.setText(UIPlugin.getResourceString(BROWSE_BUTTON_TEXT));
		fDestinationBrowseButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
        SWTUtil.setButtonDimensionHint(fDestinationBrowseButton);
        fDestinationBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleDestinationBrowseButtonPressed();
			}
		});
    }
    
    /**
     * Save dialog starting in the current destination's folder: when text after the last separator
     * contains a dot, that part is treated as a file name and cut off; otherwise the whole text is
     * the folder. Example with / as separator: /out/app.war starts in /out.
     */
    protected void handleDestinationBrowseButtonPressed() 
    {
    	 FileDialog dialog = new FileDialog(getContainer().getShell(),SWT.SAVE);
    	 dialog.setText(UIPlugin.getResourceString(BROWSE_DESTINATION_DIALOG_TITLE));
         
         String currentSourceString = getDestinationValue();
         int lastSeparatorIndex = currentSourceString.lastIndexOf(File.separator);
         if (lastSeparatorIndex != -1 && currentSourceString.indexOf('.',lastSeparatorIndex) >= 0) {
             dialog.setFilterPath(currentSourceString.substring(0, lastSeparatorIndex));
         } else {
             dialog.setFilterPath(currentSourceString);
         }
         
		 // One filter entry covering both archive types, separated by a semicolon as FileDialog
		 // expects.
		 String[] filterExtensions = { "*.war;*.ear" }; //$NON-NLS-1$
		 dialog.setFilterExtensions(filterExtensions);

         String selectedFileName = dialog.open();
         
         
         // Null means cancelled; setting the text fires Modify and so the update cycle.
         if (selectedFileName != null) {
             fDestinationNamesCombo.setText(selectedFileName);
         }
    }
    
    /**
     * Trimmed destination, empty when blank. When the package generates neither EAR nor WAR, .ear
     * is appended to whatever text is there, e.g. /out/app becomes /out/app.ear.
     */
    protected String getDestinationValue() 
    {
        String destinationString = fDestinationNamesCombo.getText().trim();

        if (destinationString.length() == 0)
            return "";
        
	    if ( (!fArchivePackage.generateEAR()) &&
		         (!fArchivePackage.generateWAR()) )
	    {
			destinationString+=".ear";
	    }            

        return destinationString;
    }
    
	protected String getDestinationLabel() 
	{
        return UIPlugin.getResourceString(DESTINATION_LABEL);
    }

    protected void giveFocusToDestination() 
    {
        fDestinationNamesCombo.setFocus();
    }
	
	/**
	 * Builds the choice of where the deployed WAR finds deploy.properties: packaged inside, at an
	 * external location set through a dialog, or at a cloud URL. The saved choice is read first,
	 * defaulting to internal, then restored into both the radios and the package.
	 */
	protected void createDeployPropertiesGroup(Composite pParent)
	{
		initializeDialogUnits(pParent);
	
		IDialogSettings settings = getDialogSettings();
		if (settings != null) 
			warLocationSettings = settings.get(WAR_LOCATION);
		// A missing or empty saved value falls back to the internal choice.
		if (warLocationSettings == null || warLocationSettings.isEmpty()) 
			warLocationSettings = "0:";
		
		deploypropSelGroup = new Composite(pParent, SWT.BORDER);
        GridLayout layout = new GridLayout();
        layout.numColumns = 4;
        deploypropSelGroup.setLayout(layout);
        deploypropSelGroup.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL));

	    Label deployPropLabel = new Label(deploypropSelGroup, SWT.NONE);
	    deployPropLabel.setText("'deploy.properties' file location (WAR only):");
	    deployPropLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 4, 1));

		// default
	    pckgInternalBttn = new Button(deploypropSelGroup, SWT.RADIO);
	    pckgInternalBttn.setText("Package internal");
	    pckgInternalBttn.setToolTipText("'deploy.properties' will be packaged internally inside the war");
	    pckgInternalBttn.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 4, 1));
	    // Each radio notifies the page, which runs update and validation, and also calls
	    // deployPropSelection to adjust the other inputs.
	    pckgInternalBttn.addListener(SWT.Selection, this);
		pckgInternalBttn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				deployPropSelection();
			}
		});

	    pckgExternalBttn = new Button(deploypropSelGroup, SWT.RADIO);
	    pckgExternalBttn.setText("Package external");
	    pckgExternalBttn.setToolTipText("'deploy.properties' will be used from a drive location external to the war");
	    pckgExternalBttn.setSelection(false);
	    pckgExternalBttn.addListener(SWT.Selection, this);
		pckgExternalBttn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				deployPropSelection();
			}
		});

	    pckgExternalText = new Text(deploypropSelGroup, SWT.BORDER);

	    pckgExternalText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
	    // Read-only; the external location changes only through the browse dialog.
	    pckgExternalText.setEditable(false);
	    pckgExternalText.setToolTipText("Use the [...] button to specify the location");

	    pckgExtBrowseBttn = new Button(deploypropSelGroup, SWT.PUSH);
	    pckgExtBrowseBttn.setText("...");
	    pckgExtBrowseBttn.setEnabled(false);
		pckgExtBrowseBttn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// launch dialog with server location options, file location (and wildfly)
				DeployPropLocDialog deployPropLocDialog = new DeployPropLocDialog(
						getShell(), SWT.NONE);
				// On confirm, the text shows the chosen file location for the server name tested
				// here; for any other server it shows a module configuration path under the home
				// directory with backslashes turned to slashes, e.g. home C:\srv and app demo give
				// C:/srv/modules/com/demo/configuration/main. Every dialog value is then copied
				// into the package.
				if (deployPropLocDialog.open(warLocationSettings)) {
					if (deployPropLocDialog.getServerName().equals("TomCat")) {
						pckgExternalText.setText(deployPropLocDialog.getFileLocation());
					} else {
						pckgExternalText.setText(deployPropLocDialog.getWildFlyHome().replace('\\', '/') + 
								"/modules/com/" + deployPropLocDialog.getAppName() + "/configuration/main");
					}
					fArchivePackage.setDeployPropServer(deployPropLocDialog.getServerName());
					fArchivePackage.setDeployPropLoc(deployPropLocDialog.getFileLocation());
					fArchivePackage.setDeployPropWildFly(deployPropLocDialog.getWildFlyHome());
					fArchivePackage.setDeployPropAppName(deployPropLocDialog.getAppName());
					fArchivePackage.setCopyDeployProp(deployPropLocDialog.isCopyFile());
					fArchivePackage.setCreateWildFlyModuleXml(deployPropLocDialog.createWildFlyModuleXml());
				}
			}
		});

		// Modify on the external text runs update, so completion tracks whether it is blank.
		pckgExternalText.addListener(SWT.Modify, this);

	    cloudBttn = new Button(deploypropSelGroup, SWT.RADIO);
	    cloudBttn.setText("Cloud");
	    cloudBttn.setToolTipText("Specify cloud URL location of existing 'deploy.properties'");
	    cloudBttn.setSelection(false);
	    cloudBttn.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
	    cloudBttn.addListener(SWT.Selection, this);
		cloudBttn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				deployPropSelection();
			}
		});

	    cloudURLText = new Text(deploypropSelGroup, SWT.BORDER);
	    cloudURLText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
	    cloudURLText.setToolTipText("Specify cloud URL location of 'deploy.properties'");
	    cloudURLText.setEnabled(false);
	    cloudURLText.addListener(SWT.Modify, this);
	    // The URL reaches the package only on focus loss, while Modify still reruns validation on
	    // every keystroke.
	    cloudURLText.addFocusListener(new FocusListener() {
			
			@Override
			public void focusLost(FocusEvent fe) {
				fArchivePackage.setDeployPropLoc(cloudURLText.getText().trim());
			}
			
			@Override
			public void focusGained(FocusEvent fe) {
			}
		});

	    pckgExtBrowseBttn.setEnabled(false);

	    // restore the saved choice: "0:" internal, "1:server:copy:moduleXml:app:loc|wildfly|text" external, "2:url" cloud
	    if (warLocationSettings.startsWith("0"))
	    {
	    	pckgInternalBttn.setSelection(true);
			fArchivePackage.setDeployLocation(0);		
	    }
	    else if (warLocationSettings.startsWith("1"))
	    {
	    	pckgExternalBttn.setSelection(true);
			fArchivePackage.setDeployLocation(1);
			// Limit 6 keeps any colons of the last field, such as a drive letter, inside that
			// field. With fewer than six fields the external radio is still selected but no
			// details are restored.
			String [] data = warLocationSettings.split(":",6);
			if (data.length == 6)
			{
				fArchivePackage.setDeployPropServer(data[1]);
				fArchivePackage.setCopyDeployProp(Boolean.valueOf(data[2]));
				fArchivePackage.setCreateWildFlyModuleXml(Boolean.valueOf(data[3]));
				fArchivePackage.setDeployPropAppName(data[4]);
				// Limit -1 keeps trailing empty parts, so loc|| still yields three entries: file
				// location, home directory and displayed text.
				String [] locs = data[5].split("\\|", -1);
				fArchivePackage.setDeployPropLoc(locs[0]);
				fArchivePackage.setDeployPropWildFly(locs[1]);
				pckgExternalText.setText(locs[2]);
				pckgExtBrowseBttn.setEnabled(true);				
			}
    	}
	    else
	    {
	    	// Anything not starting with 0 or 1 is treated as cloud; substring(2) drops the
	    	// two-character prefix, e.g. 2:abc gives abc.
	    	fArchivePackage.setDeployLocation(2);
	    	cloudBttn.setSelection(true);
	    	cloudURLText.setText(warLocationSettings.substring(2));
	    	cloudURLText.setEnabled(true);
	    }
	}

	/**
	 * The first selected radio, in the order checked here, decides: the other choices' inputs are
	 * cleared and disabled and 0, 1 or 2 is stored as the deploy location. Choosing external keeps
	 * any text already in its field.
	 */
	protected void deployPropSelection()
	{
			// enforce mutually exclusive selections access via controls
		if (pckgInternalBttn.getSelection()) {
			pckgExternalText.setText("");
			pckgExtBrowseBttn.setEnabled(false);
			cloudURLText.setText("");
			cloudURLText.setEnabled(false);
			fArchivePackage.setDeployLocation(0);		
		} else if (pckgExternalBttn.getSelection()) {
			pckgExtBrowseBttn.setEnabled(true);
			cloudURLText.setText("");
			cloudURLText.setEnabled(false);
			fArchivePackage.setDeployLocation(1);
		} else if (cloudBttn.getSelection()) {
			cloudURLText.setEnabled(true);
			pckgExternalText.setText("");
			pckgExtBrowseBttn.setEnabled(false);
			fArchivePackage.setDeployLocation(2);
		}			
	}
	
	/**
	 * Four-column grid: a heading row padded with blank labels, then the license path field and
	 * its browse button.
	 */
	protected void createDeploylicenseGroup(Composite pParent) 
	{
		initializeDialogUnits(pParent);
		Composite deploylicenseSelGroup = new Composite(pParent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 4;
        deploylicenseSelGroup.setLayout(layout);
        deploylicenseSelGroup.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL));

	    createPlainLabel(deploylicenseSelGroup, "    ");
		createPlainLabel(deploylicenseSelGroup, UIPlugin.getResourceString(WHERE_IS_LICENSE_LABEL));
		createPlainLabel(deploylicenseSelGroup, "    ");
		createPlainLabel(deploylicenseSelGroup, "    ");
		createPlainLabel(deploylicenseSelGroup, "    ");
        // license location entry field
        fDeploylicenseNameText = new Text(deploylicenseSelGroup, SWT.BORDER);
        // On leaving the field, a non-blank path gets a separator and the properties file name
        // appended unless it already ends with them, so a folder entry becomes a file path. If
        // that file is missing a message box appears and both field and package location are
        // cleared; otherwise the absolute path is stored. A blank field clears the package
        // location.
        fDeploylicenseNameText.addFocusListener(new FocusListener() {
			
			@Override
			public void focusLost(FocusEvent fe) {
				  String licenseValue = fDeploylicenseNameText.getText().trim();
            	  if ( (licenseValue != null) && (!licenseValue.isEmpty()) )
            	  {
            		  if (!licenseValue.endsWith(File.separatorChar + "elasticcobol.properties"))
            		  {
            			  licenseValue+=File.separatorChar+"elasticcobol.properties";
            			  fDeploylicenseNameText.setText(licenseValue);
            		  }
            		  
            		  // Converted to an absolute path before the existence check.
            		  IPath licenseLocation = getPathFromString(licenseValue);
            		  File f = new File(licenseLocation.toString());
            		  if (!f.exists())
                	  {
            			  JOptionPane.showMessageDialog(null,"Deployment license, elasticcobol.properties, not found at specified location.");
            			  fDeploylicenseNameText.setText("");
            			  fArchivePackage.licenseLocation = new Path("");
                		
                	  }
                	  else 
                	  {
                		  fArchivePackage.licenseLocation = licenseLocation;
                	  }
            	  }
            	  else
            	  {
                	  fArchivePackage.licenseLocation = new Path("");
            	  }
			}
			
			@Override
			public void focusGained(FocusEvent fe) {
			}
		});
        fDeploylicenseNameText.setText("");
        GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL);
        data.widthHint = 250;
        fDeploylicenseNameText.setLayoutData(data);

        // license browse button
		fDeploylicenseBrowseButton = new Button(deploylicenseSelGroup, SWT.PUSH);
		fDeploylicenseBrowseButton.setText(UIPlugin.getResourceString(BROWSE_BUTTON_TEXT));
		fDeploylicenseBrowseButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
        SWTUtil.setButtonDimensionHint(fDeploylicenseBrowseButton);
        fDeploylicenseBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleDeploylicenseBrowseButtonPressed();
			}
		});
    }
	
	/**
	 * Clears the field unless its last path segment is the properties file name, compared ignoring
	 * case.
	 */
	protected void handleDeploylicenseNameEntered()
	{
		String str = fDeploylicenseNameText.getText();
		
		if (str != null)
		{
			IPath en = getPathFromString(str);
			if (!en.lastSegment().equalsIgnoreCase("elasticcobol.properties"))
				fDeploylicenseNameText.setText("");
		}		
	}

    /**
     * Open dialog starting in the package's directory name. An existing chosen file fills the
     * field, becomes the package license location and is kept in fDirectoryName for saving; a
     * missing file only clears the field and leaves the package location as it was.
     */
    protected void handleDeploylicenseBrowseButtonPressed() 
    {
   	 FileDialog dialog = new FileDialog(getContainer().getShell(),SWT.OPEN);
   	 dialog.setText(UIPlugin.getResourceString(BROWSE_DEPLOYLICENSE_DIALOG_TITLE));
   	 dialog.setFilterPath(getDirectoryValue());

     String[] filterExtensions = {"*.properties"}; //$NON-NLS-1$
     dialog.setFilterExtensions(filterExtensions);

     String selectedFileName = dialog.open();
     
     if (selectedFileName != null) 
     {
    	 IPath licenseLocation = getPathFromString(selectedFileName);
    	 File f = new File(licenseLocation.toString());
    	 if (!f.exists())
    	 {
			 JOptionPane.showMessageDialog(null,"Deployment license, elasticcobol.properties, not found at specified location.");
    		 fDeploylicenseNameText.setText("");
    	 }
    	 else {
    		 fDeploylicenseNameText.setText(licenseLocation.toString());
        	 fArchivePackage.licenseLocation = licenseLocation;
        	 fDirectoryName = selectedFileName;
    	 }
     }
    }
    
    /**
     * Trimmed text with .properties appended when it lacks that ending in any case; e.g. lic
     * becomes lic.properties, while A.PROPERTIES stays unchanged.
     */
    protected String getDeploylicenseValue() 
    {
        String deploylicenseString = fDeploylicenseNameText.getText().trim();
        if (deploylicenseString.length() == 0)
            return "";
        
        if (!deploylicenseString.toLowerCase().endsWith(".properties"))
        	deploylicenseString+=".properties";

        return deploylicenseString;
    }
    
	/**
	 * A null directory name from the package becomes empty so it can seed the dialog's filter
	 * path.
	 */
	protected String getDirectoryValue() 
	{
    	String dirString = fArchivePackage.getDirectoryName();
    	if (dirString == null)
    		return ""; //$NON-NLS-1$
    	
    	return dirString;    	
	}
	
	/**
	 * Entry point for every listener registered with this page. Modify events fired while
	 * createControl restores text arrive before setControl and are ignored; createControl calls
	 * update itself afterwards.
	 */
	public void handleEvent(Event event) 
	{
        if (getControl() == null)
            return;
        
        update();
	}
	
	/**
	 * Recomputes completion when navigated to after the control exists, so the button label and
	 * enabled state match the current mode.
	 */
	@Override
	public void setPreviousPage(IWizardPage page) 
	{
        super.setPreviousPage(page);
        if (getControl() != null) {
	        updatePageCompletion();
        }
    }
	
	protected void updateWidgetEnablements()
	{}
    
	/**
	 * Model first, so validation reads the archive location that updateModel has just stored.
	 */
	protected void update() 
	{
        updateModel();
        updateWidgetEnablements();
        updatePageCompletion();
	}

    /**
     * Adds source and destination to their histories through the inherited addToHistory, which
     * puts the newest value first, and stores the license text, directory, checkboxes and
     * deploy-properties choice. The external choice is written as
     * 1:server:copy:moduleXml:app:loc|wildfly|text, with null parts written empty, matching the
     * parser in createDeployPropertiesGroup; booleans print as true or false, which
     * Boolean.valueOf reads back.
     */
    public final void saveWidgetValues() 
    {
        IDialogSettings settings = getDialogSettings();
        if (settings != null) 
        {
            String[] directoryNames = settings.getArray(STORE_SOURCE_NAMES);
            if (directoryNames == null)
                directoryNames = new String[0];
            
            directoryNames = addToHistory(directoryNames,getSourceValue());
            settings.put(STORE_SOURCE_NAMES, directoryNames);
            
            directoryNames = settings.getArray(STORE_DESTINATION_NAMES);
            if (directoryNames == null)
                directoryNames = new String[0];
            
            directoryNames = addToHistory(directoryNames,getDestinationValue());
            settings.put(STORE_DESTINATION_NAMES, directoryNames);
            
            settings.put(STORE_LIC_LOCATION, fDeploylicenseNameText.getText().trim());
			settings.put(STORE_DIRECTORY_NAME, fDirectoryName);
			settings.put(STORE_COMPRESS, fCompressCheckbox.getSelection());
			settings.put(STORE_OVERWRITE, fOverwriteCheckbox.getSelection());
			settings.put(STORE_INCLUDESMAP, fIncludeSmap.getSelection());
			if (pckgInternalBttn.getSelection())
				settings.put(WAR_LOCATION, "0:");
			else if (pckgExternalBttn.getSelection())				
				settings.put(WAR_LOCATION, "1:" + 
						fArchivePackage.getDeployPropServer() + ":" +
						fArchivePackage.getCopyDeployProp() + ":" +
						fArchivePackage.createWildFlyModuleXml() + ":" +
						(fArchivePackage.getDeployPropAppName()==null?"":fArchivePackage.getDeployPropAppName()) + ":" +
						(fArchivePackage.getDeployPropLoc()==null?"":fArchivePackage.getDeployPropLoc()) + "|" +
						(fArchivePackage.getDeployPropWildFly()==null?"":fArchivePackage.getDeployPropWildFly()) + "|" +
						pckgExternalText.getText());
			else
				settings.put(WAR_LOCATION, "2:" + cloudURLText.getText());				
        }
    }

	/**
	 * Restores in stages and stops at the first missing history: without source history every
	 * widget keeps its default; without destination history the source is kept but destination,
	 * checkboxes and license are skipped. The first entry of each history becomes the current text
	 * and all entries fill the drop-down. Values also go straight into the package, which
	 * otherwise changes only when update runs.
	 */
	protected void restoreWidgetValues() 
	{
        IDialogSettings settings = getDialogSettings();
        if (settings != null) 
        {
            String[] directoryNames = settings.getArray(STORE_SOURCE_NAMES);
            if (directoryNames == null)
                return; // ie.- no values stored, so stop
            
            // source
            fSourceNamesCombo.setText(directoryNames[0]);
            for (int i = 0; i < directoryNames.length; i++) 
            {
                fSourceNamesCombo.add(directoryNames[i]);
            }
            
            IProject pr = null;            
     	 	try
     	 	{
     	 		// An exception from the lookup leaves the package project null.
     	 		pr = ResourcesPlugin.getWorkspace().getRoot().getProject(directoryNames[0]);
     	 	}
     	 	catch (Exception e)
     	 	{
     	 		
     	 	}
     	 	
            this.fArchivePackage.setArchiveETPProject(pr);
            directoryNames = settings.getArray(STORE_DESTINATION_NAMES);
            
            if (directoryNames == null)
            	return;
            
            fDestinationNamesCombo.setText(directoryNames[0]);
            for (int i = 0; i < directoryNames.length; i++) {
                fDestinationNamesCombo.add(directoryNames[i]);
            }
            IPath dest = getPathFromString(directoryNames[0]);
            this.fArchivePackage.setArchiveLocation(dest);
            
            String dir = settings.get(STORE_DIRECTORY_NAME);
			this.fArchivePackage.setDirectoryName(dir);
			
			// A key never saved reads as false, so compress would then start unchecked.
			boolean flag = settings.getBoolean(STORE_COMPRESS);
			this.fCompressCheckbox.setSelection(flag);
			this.fArchivePackage.setCompressArchive(flag);

			flag = settings.getBoolean(STORE_OVERWRITE);
			this.fOverwriteCheckbox.setSelection(flag);
			this.fArchivePackage.setOverwriteExistingArchiveWithoutWarning(flag);

			flag = settings.getBoolean(STORE_INCLUDESMAP);
			this.fIncludeSmap.setSelection(flag);
			this.fArchivePackage.setIncludeSmap(flag);

			// The license location is restored only when one was saved.
			String licenseLocationStr = settings.get(STORE_LIC_LOCATION);
			if (licenseLocationStr != null)
			{
				fDeploylicenseNameText.setText(licenseLocationStr);
			    IPath licenseLocation = getPathFromString(licenseLocationStr);
			    fArchivePackage.licenseLocation = licenseLocation;
			}                
        }
    }

	/**
	 * Copies the source project handle, destination path and three option flags into the package
	 * and toggles the deploy-properties group; returns early before setControl. A blank or unknown
	 * source still becomes a handle here, and validateSourceGroup reports those cases.
	 */
	protected void updateModel()
	{
		if (this.getControl() == null)
			return;
		
		IProject pr = null;            
 	 	try
 	 	{
 	 		pr = ResourcesPlugin.getWorkspace().getRoot().getProject(fSourceNamesCombo.getText());
 	 	}
 	 	catch (Exception e)
 	 	{
 	 		
 	 	}
        this.fArchivePackage.setArchiveETPProject(pr);
        // The destination text is made absolute, e.g. out/app.war becomes /out/app.war; a trailing
        // slash survives for validateDestinationGroup to catch.
        IPath dest = getPathFromString(fDestinationNamesCombo.getText());
        this.fArchivePackage.setArchiveLocation(dest);          
	    this.fArchivePackage.setCompressArchive(fCompressCheckbox.getSelection());
	    this.fArchivePackage.setOverwriteExistingArchiveWithoutWarning(fOverwriteCheckbox.getSelection());
	    this.fArchivePackage.setIncludeSmap(fIncludeSmap.getSelection());
	    if (fDeployTraditionalButton.getSelection() && 
	    		fDestinationNamesCombo.getText().toLowerCase().endsWith(".war")){
			deploypropSelGroup.setVisible(true);
		} else {
			deploypropSelGroup.setVisible(false);
		}
	}
	
    /**
     * Only persists widget values; the export itself runs elsewhere from the package this page
     * filled.
     */
    public void finish() 
    {
        saveWidgetValues();
    }
    
    /**
     * Labels the wizard's primary button for the current mode, clears any message, then delegates
     * to the inherited completion check, which runs validateSourceGroup, validateDestinationGroup
     * and validateOptionsGroup in turn and stops at the first failure.
     */
    public boolean isPageComplete() 
    {
    	if (fDeployTraditionalButton.getSelection())
    	{
    		if (this.theWizardFinishButton != null)
    			this.theWizardFinishButton.setText("&Finish"); //$NON-NLS-1$
    	}
    	else
    	{
    		if (this.theWizardFinishButton != null)
    			this.theWizardFinishButton.setText("&Deploy"); //$NON-NLS-1$
    	}
        
        // Cleared first so a message from an earlier failure does not linger once validation
        // passes.
        setErrorMessage(null);
        
        return super.determinePageCompletion();
    }

    /**
     * A target that does not exist passes; an existing one must be a writable file, and a failure
     * shows its message and focuses the destination field.
     */
    protected boolean ensureTargetFileIsValid(File targetFile) 
    {
        if (targetFile.exists() && targetFile.isDirectory()) 
        {
        	String errStr = UIPlugin.getResourceString(DESTINATION_MUST_NOT_BE_DIR);
        	setErrorMessage(errStr);
            fDestinationNamesCombo.setFocus();
            return false;
        }

        if (targetFile.exists() && !targetFile.canWrite()) 
        {
       		String errStr = UIPlugin.getResourceString(DESTINATION_MUST_BE_WRITABLE);
    		setErrorMessage(errStr);
            fDestinationNamesCombo.setFocus();
            return false;
        } 
        else 
            return true;
    }
    
    /**
     * Passes only for a non-blank name of an existing, open project; every failure shows the same
     * message, and the project's nature is not checked here.
     */
    protected boolean validateSourceGroup()
    {
   	 	String source = fSourceNamesCombo.getText();
   	 	String errMsg = UIPlugin.getResourceString(DEPLOY_PROJECT_MUST_EXIST);
   	 	if (source == null)
   	 	{
   	 		setErrorMessage(errMsg);
   	 		return false;
   	 	}
   	 	
   	 	source = source.trim();
   	 	
   	 	if (source.length() == 0)
   	 	{
   	 		setErrorMessage(errMsg);
   	 		return false;
   	 	}
   	 	
   	 	IProject pr = null;
   	 	try
   	 	{
   	 		pr = ResourcesPlugin.getWorkspace().getRoot().getProject(source);
   	 	}
   	 	catch (Exception e)
   	 	{
   	 		
   	 	}
    	
    	
   	 	if (pr == null || !pr.exists() || !pr.isOpen())
   	 	{
   	 		setErrorMessage(errMsg);
   	 		return false;
   	 	}

   	 	return true;    	
    }
    
    /**
     * For a traditional .war export, the chosen external location or cloud URL must be non-blank.
     * Then traditional mode needs a non-blank destination that is not a folder path and, when it
     * exists, is a writable file; cloud mode needs a selected instance row.
     */
    protected boolean validateDestinationGroup()
    {
    	if (fDeployTraditionalButton.getSelection() && 
    			fDestinationNamesCombo.getText().toLowerCase().endsWith(".war")){
    		if (pckgExternalBttn.getSelection() && pckgExternalText.getText().trim().isEmpty()) 
    		{
    			String msg = "External location for 'deploy.properties' cannot be blank";
    			setErrorMessage(msg);
    			return false;
    		} else if (cloudBttn.getSelection() && cloudURLText.getText().trim().isEmpty())
    		{
    			String msg = "Cloud URL location for 'deploy.properties' cannot be blank";
    			setErrorMessage(msg);
    			return false;
    		}
    	}

		boolean traditionalSelected = fDeployTraditionalButton.getSelection();
			
			if (traditionalSelected)
			{
		    	String destination = fDestinationNamesCombo.getText();
			   	 
		    	String errMsg = UIPlugin.getResourceString(DESTINATION_MUST_EXIST);

		       	 if (destination == null)
		       	 {
		       		 setErrorMessage(errMsg);
		       		 return false;
		       	 }

		       	 if (destination.trim().length() == 0)
		       	 {
		       		 setErrorMessage(errMsg);
		       		 return false;
		       	 }
		       	 
		       	 // Checks the path updateModel stored, so update must run first; a trailing slash,
		       	 // as in /out/, marks a folder even if none exists yet.
		       	 if (this.fArchivePackage.getArchiveLocation().toString().endsWith("/"))
		       	 {
		       		errMsg = UIPlugin.getResourceString(DESTINATION_MUST_NOT_BE_DIR);
		       		setErrorMessage(errMsg);
		            fDestinationNamesCombo.setFocus();
		            return false;
		       	 }
		       	 
		       	 return ensureTargetFileIsValid(this.fArchivePackage.getArchiveLocation().toFile());
		    }
			else
			{
				// Cloud mode fails without a selected row and sets no message, so the page simply
				// stays incomplete.
				if (this.fDeployInstanceTable.getSelectionIndex() == -1)
					return false;
				return true;
			}
    }
    
    /**
     * The options are plain checkboxes, so every combination is accepted.
     */
    protected boolean validateOptionsGroup()
    {
    	return true;
    }
    
	/**
	 * Builds a Path and makes it absolute, adding a leading separator to relative input; e.g.
	 * dir/x becomes /dir/x.
	 */
	protected IPath getPathFromString(String path)
	{
		IPath sourcePath = new Path(path);
		sourcePath = sourcePath.makeAbsolute();
		return sourcePath;
	}

}
