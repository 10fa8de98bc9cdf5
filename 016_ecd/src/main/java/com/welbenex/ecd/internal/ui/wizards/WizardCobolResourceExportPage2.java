/*
 * Builds one page of an export wizard: a tree and table of runtime elements to check, a combo of
 * launch configurations, a read-only main class field with a browse dialog, and output-option
 * checkboxes, all written into the shared ArchivePackage given to the constructor. createControl
 * builds the widgets, checks every runtime element, restores saved checkbox states and picks a
 * default launch configuration from the workbench selection. Checkbox clicks, tree and table
 * mouse-ups and main class text changes all go through handleEvent, which calls update to copy the
 * widgets into the model, apply the enable rules and recompute page completion. Each time the page
 * is shown, setVisible rebuilds the combo and main class, and finish saves the checkbox states.
 */
package com.welbenex.ecd.internal.ui.wizards;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.dialogs.CheckboxTreeAndListGroup;
import com.welbenex.ecd.internal.ui.util.ToolTipHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IOrdinaryClassFile;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.dialogs.ListSelectionDialog;

/**
 * One Listener instance, this page, serves every checkbox, the tree, the table and the main class
 * text, so any of those events runs the same update sequence.
 */
public class WizardCobolResourceExportPage2 extends WizardPage implements ICobolResourceWizardPage, Listener {
    /**
     * Prefix for the debug messages, which are only written when CobolCore.debugMode is set.
     */
    private static final String PGM = "WizardCobolResourceExportPage2";

    /**
     * The page name also prefixes every resource-string key below, so each label, tooltip and
     * error text is looked up as page name plus a suffix through CobolPlugin.getResourceString.
     */
    private final static String PAGE_NAME = "WizardCobolResourceExportPage2"; //$NON-NLS-1$
    private final static String TITLE = PAGE_NAME + ".title"; //$NON-NLS-1$
    private final static String DESC = PAGE_NAME + ".description"; //$NON-NLS-1$

    private static final String RUNTIME_ELEMENTS = PAGE_NAME + ".runtime_elements"; //$NON-NLS-1$

    private static final String LAUNCH_CONFIG_HEADER_LABEL = PAGE_NAME + ".launch_config_header.label"; //$NON-NLS-1$
    private static final String LAUNCH_CONFIG_LABEL = PAGE_NAME + ".launch_config.label"; //$NON-NLS-1$

    private static final String MAIN_CLASS_HEADER_LABEL = PAGE_NAME + ".main_class_header.label"; //$NON-NLS-1$
    private static final String MAIN_CLASS_LABEL = PAGE_NAME + ".main_class.label"; //$NON-NLS-1$
    private static final String MAIN_CLASS_BROWSE_BUTTON_TEXT = PAGE_NAME + ".main_class_browse_button.text"; //$NON-NLS-1$

    private static final String OTHER_OPTIONS_LABEL = PAGE_NAME + ".other_options.label"; //$NON-NLS-1$
    private static final String COPY_JARS_LABEL = PAGE_NAME + ".copy_jars.label"; //$NON-NLS-1$
    private static final String COPY_JARS_TOOLTIP = PAGE_NAME + ".copy_jars.tooltip"; //$NON-NLS-1$
    private static final String CREATE_SCRIPT_LABEL = PAGE_NAME + ".create_script.label"; //$NON-NLS-1$
    private static final String CREATE_SCRIPT_TOOLTIP = PAGE_NAME + ".create_script.tooltip"; //$NON-NLS-1$
    private static final String CREATE_HTML_LABEL = PAGE_NAME + ".create_html.label"; //$NON-NLS-1$
    private static final String CREATE_HTML_TOOLTIP = PAGE_NAME + ".create_html.tooltip"; //$NON-NLS-1$

    private static final String CREATE_WAR_LABEL = PAGE_NAME + ".create_war.label"; //$NON-NLS-1$
    private static final String CREATE_WAR_TOOLTIP = PAGE_NAME + ".create_war.tooltip"; //$NON-NLS-1$
    private static final String USE_JAVA_PLUGIN_LABEL = PAGE_NAME + ".use_java_plugin.label"; //$NON-NLS-1$
    private static final String INCLUDE_ELEMENTS_LABEL = PAGE_NAME + ".include_elements.label"; //$NON-NLS-1$
    private static final String INCLUDE_ELEMENTS_TOOLTIP = PAGE_NAME + ".include_elements.tooltip"; //$NON-NLS-1$

    private static final String NO_RESOURCES_IN_LIST_ERROR = PAGE_NAME + ".no_resources_in_list.error"; //$NON-NLS-1$
    private static final String INVALID_MAIN_CLASS_ERROR = PAGE_NAME + ".invalid_main_class.error"; //$NON-NLS-1$
    private static final String CORE_RUNTIME_RQD = PAGE_NAME + ".core_runtime_rqd.error"; //$NON-NLS-1$

    private static final String MAIN_TYPE_SELECTION_DIALOG_TITLE = PAGE_NAME
            + ".main_type_selection_dialog.title"; //$NON-NLS-1$
    private static final String MAIN_TYPE_SELECTION_DIALOG_MSG = PAGE_NAME + ".main_type_selection_dialog.msg"; //$NON-NLS-1$

    /**
     * Dialog-settings keys: saveWidgetValues writes one checkbox state under each key and
     * restoreWidgetValues reads them back into both the checkboxes and the model.
     */
    private static final String STORE_COPY_JARS = PAGE_NAME + ".COPY_JARS"; //$NON-NLS-1$
    private static final String STORE_CREATE_SCRIPT = PAGE_NAME + ".CREATE_SCRIPT"; //$NON-NLS-1$
    private static final String STORE_CREATE_HTML = PAGE_NAME + ".CREATE_HTML"; //$NON-NLS-1$
    private static final String STORE_WAR = PAGE_NAME + ".WAR"; //$NON-NLS-1$
    private static final String STORE_USE_JAVA_PLUGIN = PAGE_NAME + ".USE_JAVA_PLUGIN"; //$NON-NLS-1$
    private static final String STORE_INCLUDE_ELEMENTS = PAGE_NAME + ".INCLUDE_ELEMENTS"; //$NON-NLS-1$

    /**
     * Launch configuration type id; only configurations of this type are listed in the combo or
     * searched for a default.
     */
    public static final String LAUNCHER_ID = "com.welbenex.ecd.debug.ui.launcher.localCobolApplicationLauncher"; //$NON-NLS-1$
    /**
     * Size hints in pixels handed to CheckboxTreeAndListGroup for its tree and table.
     */
    private static final int SIZING_SELECTION_WIDGET_WIDTH = 400;
    private static final int SIZING_SELECTION_WIDGET_HEIGHT = 100;

    /**
     * Group of table tree views
     */
    private CheckboxTreeAndListGroup runtimeElementsGroup;

    /**
     * Item 0 is always the "<project defaults>" entry, and item i above 0 stands for configs.get(i
     * - 1).
     */
    private Combo launchConfigCombo;

    private Text fMainClassText;

	private Button fMainClassBrowseButton;

    private Button copyJarDependenciesCheckbox;

    private Button generateScriptStubCheckbox;

    private Button generateHtmlStubCheckbox;

    private Button generateWarCheckbox;

    private Button usePluginCheckbox;

    private Button includeElementsCheckbox;

    /**
     * Shared export model; every widget state on this page is copied into it, and the main class
     * and launch configuration choices are stored here.
     */
    private ArchivePackage fArchivePackage;

    /**
     * Cache of the types found with a main method; null means not computed yet, and setVisible
     * resets it so the next lookup scans the archive resources again.
     */
    private Set<IType> mainJavaElements;

    /**
     * Filled by initLaunchConfigCombo in the same order as the combo items, one position behind
     * them because of the "<project defaults>" entry.
     */
    private List<ILaunchConfiguration> configs;

    /**
     * Set by getConfigDefaults from the selected resource's project; matched against each
     * configuration's project attribute and used as the "project:" prefix of stored run config
     * names.
     */
    private String projName = ""; //$NON-NLSproj-1$
    /**
     * Full name of the selected file, extension included, set only when that file is a COBOL
     * program; compared without case against each configuration's main type name.
     */
    private String fileName = ""; //$NON-NLSfile-2$
    /**
     * Combo index that initLaunchConfigCombo selects next time it runs; loadConfig sets it and
     * leaves -1 when the wanted name is not in the combo.
     */
    private int runConfigIndex = 0;
    

    /**
     * Only stores the model and sets title and description; no widget exists until createControl
     * runs.
     */
    public WizardCobolResourceExportPage2(ArchivePackage fArchivePackage) {
        super(PAGE_NAME);
        setTitle(CobolPlugin.getResourceString(TITLE));
        setDescription(CobolPlugin.getResourceString(DESC));
        this.fArchivePackage = fArchivePackage;
    }

    /**
     * Creates an empty spacer label.
     */
    protected void createSpacer(Composite parent) {
        // Create the spacer label
        Label spacer = new Label(parent, SWT.NONE);

        // Set the layout data for this spacer
        GridData data = new GridData();
        // Fills the grid cell horizontally, so an empty label adds one row of vertical space
        // between groups.
        data.horizontalAlignment = GridData.FILL;
        data.verticalAlignment = GridData.BEGINNING;
        spacer.setLayoutData(data);
    }

    /**
     * Attempts to create the control for the wizard page.
     * 
     * @param parent
     *            the parent composite
     */
    public void createControl(Composite parent) {
        // Widget creation must precede the state calls at the end, because they write into the
        // checkboxes and read the combo items.
        if (CobolCore.debugMode)
            CobolCore.debug(PGM + ".createControl(Composite parent): "); //$NON-NLSdebug-1$

        // create the top level composite for the page
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 4;
        layout.verticalSpacing = 2;
        composite.setLayout(layout);

        composite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));

        // The groups are placed in a vertically scrolling composite so the page can be taller than
        // the wizard dialog.
        ScrolledComposite scrolled = new ScrolledComposite(composite, SWT.V_SCROLL);
        scrolled.setLayout(new GridLayout(1, false));

        scrolled.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Composite cbComp = new Composite(scrolled, SWT.NONE);
        cbComp.setLayout(new GridLayout());

        cbComp.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));

            // Order matters: createOptionsGroup calls initializeDialogUnits, which the later
            // groups need to convert character widths, and the launch config combo must exist
            // before createMainClassGroup fills the main class text from it.
            createOptionsGroup(cbComp);
            createSpacer(cbComp);
            
            String headerLabel = CobolPlugin.getResourceString(LAUNCH_CONFIG_HEADER_LABEL) + ":"; //$NON-NLS-1$
            createLabel(cbComp, headerLabel, false);
            createLaunchConfigGroup(cbComp);

            createSpacer(cbComp);
            headerLabel = CobolPlugin.getResourceString(MAIN_CLASS_HEADER_LABEL) + ":"; //$NON-NLS-1$
            createLabel(cbComp, headerLabel, false);
            createMainClassGroup(cbComp);

            createSpacer(cbComp);

        headerLabel = CobolPlugin.getResourceString(OTHER_OPTIONS_LABEL) + ":"; //$NON-NLS-1$
        createLabel(cbComp, headerLabel, false);
        createOtherOptionsGroup(cbComp);

        // Without setContent the scrolled composite shows nothing; the minimum size below is the
        // content's preferred size, so a scroll bar appears only when the page is shorter than
        // that.
        scrolled.setContent(cbComp); // make it scrollable

        scrolled.setExpandHorizontal(true);
        scrolled.setExpandVertical(true);
        scrolled.setMinSize(cbComp.computeSize(SWT.DEFAULT, SWT.DEFAULT)); // set
                                                                               // minimum
                                                                               // size

        setupBasedOnInitialSelections();
        // restoreWidgetValues overwrites the checkbox defaults set while building;
        // getConfigDefaults then searches the combo items already filled by
        // createLaunchConfigGroup, and the index it chooses is applied when setVisible next runs
        // initLaunchConfigCombo.
        restoreWidgetValues();
        getConfigDefaults();

        // setControl has to come before update: updateModel returns at once while getControl() is
        // null, and isPageComplete calls getControl().isVisible().
        setControl(composite);
        update();
    }
    
    /**
     * Chooses runConfigIndex from the workbench selection: a single COBOL file prefers the stored
     * config of its project, then one for that program, then any of the project; anything else
     * prefers the stored config, then any of the project.
     */
    private void getConfigDefaults()
    {
    	// Reset to -1 so that with no window, a non-structured selection or no matching config,
    	// initLaunchConfigCombo finds no positive index and sets no launch configuration.
    	runConfigIndex = -1;
        boolean isProj = true;
    	String defResource = ""; //$NON-NLSdefResource-1$
    	
    	IWorkbenchWindow window = CobolPlugin.getActiveWorkbenchWindow();
        if (window != null)
	    {
	        ISelectionService selectionService = window.getSelectionService();
	        ISelection selection = selectionService.getSelection();
	
	        if (selection instanceof IStructuredSelection)
	        {
	            IStructuredSelection structuredSelection = (IStructuredSelection) selection;
	            // extractSelection takes only the first element; the size check below requires the
	            // selection to hold exactly one item before project and file names are taken.
	            IResource selected = extractSelection(selection);
	            if(structuredSelection.size() == 1 && selected != null)
	            {
	            	IResource cobolFile = null;
	            	defResource = selected.getName();
	            	projName = selected.getProject().getName();
	                if(selected instanceof IFile)
	                {
	            	    // Only a file can count as a COBOL program; a non-null result from
	            	    // CobolCore.getCobolFileWithName is what switches the search to
	            	    // program-specific configs.
	            	    cobolFile = CobolCore.getCobolFileWithName(selected.getProject(), selected.getName());
	                }
	            	if(cobolFile != null)
	            	{
	            		fileName = defResource;
	            		isProj = false;
	            	}
	            }
	            
	            // isProj stays true when the selection has several items, in which case projName
	            // keeps its previous value, initially empty.
	            if(isProj) //No COBOL file selected: use the stored config, else one of the project
	            {
	               IDialogSettings settings = getDialogSettings();
		           if(settings != null)
		           {
		               // get previous config info from dialog settings.
		        	   String tmpCfg = settings.get(projName + "_expWzd");
		        	   // The stored value has the form "project:config", the same form the combo
		        	   // listener passes to setRunConfig; for projName "Pay" and stored
		        	   // "Pay:RunPay", loadConfig receives "RunPay", and a value for another
		        	   // project is ignored.
		        	   if(tmpCfg != null)
		        	   {
		        		   if(tmpCfg.startsWith(projName + ":")) //$NON-NLSprojName+-1$
		        		   {
		        			   if(loadConfig(tmpCfg.replaceFirst(projName + ":",""))==true) //$NON-NLSprojName+-2$
		        				   return; //loaded previous run config
		        		   }
		        	   }
		               // Falls back to the first launch configuration whose project attribute is
		               // projName, in the order the launch manager returns them.
		               if(loadConfig(getProjectRunConfig())==true)
		               {
		            	  return;
		               }
		            } 
	            }
	            else
	            { //A COBOL file is selected: use the stored config, else one for this program,
	              //else one of the project
	            	  IDialogSettings settings = getDialogSettings();
			          if(settings != null)
			          {
			        	  // Same stored-config check as the project branch, but a miss tries a
			        	  // config for this program before any config of the project.
			        	  String tmpCfg = settings.get(projName + "_expWzd");
			        	  if(tmpCfg != null)
			        	  {
			        		  if(tmpCfg.startsWith(projName + ":")) //$NON-NLSprojName+-1$
			        		  {
			        			  if(loadConfig(tmpCfg.replaceFirst(projName + ":","")) == true) //$NON-NLSprojName+-2$
			        				  return; //loaded previous run config
			        		  }
			        	  }
			        	  //check the run configs for one that's for this proj & prog
			        	  if(loadConfig(getProjectProgramRunConfig()) == true)
			        	  {
			        		  return;
			        	  }
			        	  else
			        	    loadConfig(getProjectRunConfig()); //fall back to a config of the project
			          }
	               } 
	         }
	    }
    }
    /**
     * Return any run config defined for the selected project and program.
     * @return the config name, or an empty string.
     */
    private String getProjectProgramRunConfig()
    {
    	// Scans the COBOL launch configurations and returns the name of the first whose project is
    	// projName and whose main type equals fileName ignoring case, so a main type "payroll.cbl"
    	// matches a selected "PAYROLL.cbl"; a CoreException is logged and leaves the empty result.
    	String config="";
    	try {
		      ILaunchManager manager = getLaunchManager();
		      ILaunchConfigurationType type = getCobolLaunchConfigType();
		      ILaunchConfiguration[] configs = manager.getLaunchConfigurations(type);
	        	for(int i=0,cnt=configs.length;i<cnt;++i)
	        	{
	        	   ILaunchConfiguration config1 = configs[i];  
	        	 
	        	   String mainType = config1.getAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, (String) null);
	       		   // A configuration without a main type attribute is skipped, as in the other
	       		   // config scans.
	       		   if(mainType != null) //Make sure it's a cobol program
	       		   {
		        	   mainType = config1.getAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, (String) null);
		        	   String tmpProj = config1.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, (String) null);
		        	   if(tmpProj!=null && tmpProj.equals(projName))
		        	   {
		        		   if(mainType.equalsIgnoreCase(fileName))
		        		   {
		        			   config = config1.getName();
		        			   break;
		        		  }
		        	   }
	       		   }
	        	}
			} catch (CoreException e) {
			    CobolPlugin.log(e);
			}
    	
    	return config;
    }
    /**
     * Return any run config defined which belongs to the selected project.
     * @return the config name, or an empty string.
     */
    private String getProjectRunConfig()
    {
    	// Like getProjectProgramRunConfig but accepts the first configuration of projName
    	// regardless of its main type name.
    	String config="";
    	try {
		      ILaunchManager manager = getLaunchManager();
		      ILaunchConfigurationType type = getCobolLaunchConfigType();
		      ILaunchConfiguration[] configs = manager.getLaunchConfigurations(type);
	        	for(int i=0,cnt=configs.length;i<cnt;++i)
	        	{
	        	   ILaunchConfiguration config1 = configs[i];  
	        	 
	        	   String mainType = config1.getAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, (String) null);
	       		   if(mainType != null) //Make sure it's a cobol program
	       		   {
		        	   String tmpProj = config1.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, (String) null);
		        	   if(tmpProj!=null && tmpProj.equals(projName))
		        	   {
		        		       config = config1.getName();
		        			   break;
		        	   }
	       		   }
	        	}
			} catch (CoreException e) {
			    CobolPlugin.log(e);
			}
    	
    	return config;
    }
    /**
     * Succeeds only when the combo already holds an item with exactly this name; since the combo
     * lists only configs that passed initLaunchConfigCombo's filter, a name found by the scans
     * above can still fail here.
     */
    private boolean loadConfig(String cfgLabel)
    {//The load fails when the referenced config isn't
     //found in the combo list (indexOf returns -1)
      runConfigIndex=0;
      // The index includes the "<project defaults>" entry, so a loaded config gets an index of 1
      // or more, which later maps to configs.get(index - 1).
      runConfigIndex = launchConfigCombo.indexOf(cfgLabel);
      if(runConfigIndex==-1)
    	  return false;
      return true;
    }
   
    /*
     * Find the selected element
     */
    private IResource extractSelection(ISelection selection)
    {

        // Returns the first selected element as a resource, directly or through its IResource
        // adapter; null when it is neither, or when the adapter gives none.
        if (!(selection instanceof IStructuredSelection))
        {
            return null;
        }
        IStructuredSelection ss = (IStructuredSelection) selection;
        Object element = ss.getFirstElement();

        if (element instanceof IResource)
        {
            return (IResource) element;
        }

        if (!(element instanceof IAdaptable))
        {
            return null;
        }
        IAdaptable adaptable = (IAdaptable) element;

        Object adapter = adaptable.getAdapter(IResource.class);
        return (IResource) adapter;
    }

    /**
     * Called after createOptionsGroup has built the group; passes the same "__root" handle the
     * content providers recognise and asks the group to select everything.
     */
    private void setupBasedOnInitialSelections()
    {
        runtimeElementsGroup.aboutToOpen();
        runtimeElementsGroup.initialCheckTreeItem("__root"); //$NON-NLS-1$
        runtimeElementsGroup.setAllSelections(true);
    }

    /**
     * Elements are strings: "__root", a top-level category from getAllCategories, or
     * "category.sub" for a second-level element. With forTree the provider stops at categories, so
     * the tree shows two levels; the table's provider returns a category's qualified
     * subcategories.
     */
    private ITreeContentProvider getRuntimeElementsContentProvider(
            boolean forTree)
    {
        return new ITreeContentProvider()
        {
            /*
             * (non-Javadoc) Method declared on IStructuredContentProvider.
             */
            @Override
            public Object[] getChildren(Object element)
            {
                // A null element, like a null category or subcategory array below, yields an empty
                // array rather than null.
                if (element == null)
                {
                    return new Object[0];
                }
                String namespace = (String) element;

                if (namespace.equals("__root")) //$NON-NLS-1$
                {
                    String[] topLevelElements = fArchivePackage
                            .getAllCategories();
                    if (topLevelElements == null)
                    {
                        return new Object[0];
                    }
                    else
                    {
                        return topLevelElements;
                    }
                }
                // For the tree, categories have no children, so subcategories appear only in the
                // table.
                if (forTree)
                {
                    // the tree only goes down two levels;
                    // the rest goes into the table
                    return new Object[0];
                }
                // A name containing a dot is already a second-level element and is a leaf.
                if (namespace.indexOf('.') >= 0)
                {
                    return new Object[0];
                }
                if (namespace.equals("__root")) //$NON-NLS-1$
                {
                    String[] topLevelElements = fArchivePackage
                            .getAllCategories();
                    if (topLevelElements == null)
                    {
                        return new Object[0];
                    }
                    else
                    {
                        return topLevelElements;
                    }
                }
                String[] secondLevelElements = fArchivePackage
                        .getAllSubcategories(namespace);
                if (secondLevelElements == null)
                {
                    return new Object[0];
                }
                int how_many = secondLevelElements.length;
                // Copies the subcategory names and qualifies each with its category: category
                // "core" with subcategories "a" and "b" gives "core.a" and "core.b"; an empty
                // array is returned as an empty result.
                String[] result = new String[how_many];
                if (how_many > 0)
                {
                    System.arraycopy(secondLevelElements, 0, result, 0,
                            how_many);
                    for (int i = 0; i < how_many; i++)
                    {
                        result[i] = namespace + '.' + result[i];
                    }
                }
                return result;
            }

            /*
             * (non-Javadoc) Method declared on IStructuredContentProvider.
             */
            @Override
            public Object[] getElements(Object element)
            {
                // Called with the viewer input "__root", so the top-level elements are the
                // categories.
                return getChildren(element);
            }

            /*
             * (non-Javadoc) Method declared on ITreeContentProvider.
             */
            @Override
            public Object getParent(Object element)
            {
                // Inverts getChildren: "core.a" gives "core", "core" gives "__root", and "__root"
                // has no parent; the cut is at the first dot, which for two-level names is the
                // only one.
                if (element == null)
                {
                    return null;
                }
                String namespace = (String) element;
                if (namespace.equals("__root")) //$NON-NLS-1$
                {
                    return null;
                }
                int lastdot = namespace.indexOf('.');
                if (lastdot < 0)
                {
                    return "__root"; //$NON-NLS-1$
                }
                return namespace.substring(0, lastdot);

            }

            /*
             * (non-Javadoc) Method declared on ITreeContentProvider.
             */
            @Override
            public boolean hasChildren(Object element)
            {
                // "__root" always reports children even when there are no categories; in the tree
                // no category does, while in the table a category does and a qualified name does
                // not.
                if (element == null)
                {
                    return false;
                }
                String namespace = (String) element;
                if (namespace.equals("__root")) //$NON-NLS-1$
                {
                    return true;
                }
                if (forTree)
                {
                    return false;
                }
                if (namespace.indexOf('.') >= 0)
                {
                    return false;
                }
                return true;
            }

            /*
             * (non-Javadoc) Method declared on IContentProvider.
             */
            @Override
            public void dispose()
            {
            }

            /*
             * (non-Javadoc) Method declared on IContentProvider.
             */
            @Override
            public void inputChanged(Viewer viewer, Object oldInput,
                    Object newInput)
            {
            }
        };
    }

    /**
     * Labels show the model's short description looked up by the element's string key.
     */
    private ILabelProvider getRuntimeElementsLabelProvider()
    {
        return new LabelProvider()
        {
            @Override
            public String getText(Object element)
            {
                if (element == null)
                {
                    return null;
                }

                String namespace = (String) element;
                return fArchivePackage.getShortDescription(namespace);
            }
        };
    }

    /**
     * Creates the runtime elements group controls for the receiver.
     * 
     * @param parent
     *            the parent composite
     */
    protected void createOptionsGroup(Composite parent)
    {
        // Must run before convertWidthInCharsToPixels is used in createLaunchConfigGroup and
        // createMainClassGroup, which createControl calls after this group.
        initializeDialogUnits(parent);

        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        composite.setLayout(layout);

        String headerLabel = CobolPlugin.getResourceString(RUNTIME_ELEMENTS)
                + ":"; //$NON-NLS-1$
        createLabel(composite, headerLabel, false);

        // create the tree and list viewers for the runtime elements
        String rootHandle = "__root"; //$NON-NLS-1$
        ITreeContentProvider treeContentProvider = getRuntimeElementsContentProvider(true);
        ILabelProvider treeLabelProvider = getRuntimeElementsLabelProvider();
        ITreeContentProvider tableContentProvider = getRuntimeElementsContentProvider(false);
        ILabelProvider tableLabelProvider = getRuntimeElementsLabelProvider();
        // Each view gets its own content provider instance, the tree one limited to two levels and
        // the table one listing qualified subcategories.
        runtimeElementsGroup = new CheckboxTreeAndListGroup(composite,
                rootHandle, treeContentProvider, treeLabelProvider,
                tableContentProvider, tableLabelProvider, SWT.NONE,
                SIZING_SELECTION_WIDGET_WIDTH, SIZING_SELECTION_WIDGET_HEIGHT);

        Tree tree = runtimeElementsGroup.getTree();
        // Mouse-up rather than a check event is listened for, so clicking the tree or table runs
        // update and isPageComplete sees the current checked-element count.
        tree.addListener(SWT.MouseUp, this);
        Table list = runtimeElementsGroup.getTable();
        list.addListener(SWT.MouseUp, this);

        // add hover help
        ToolTipHandler h = new ToolTipHandler(list.getShell());
        // Hover help shows the long description keyed by each item's data string; tree items whose
        // data is null get no tooltip.
        h.setLabelProvider(new LabelProvider()
        {
            @Override
            public String getText(Object element)
            {
                if (element instanceof TableItem)
                {
                    String key = (String) (((TableItem) element).getData());
                    return fArchivePackage.getLongDescription(key);
                }
                if (element instanceof TreeItem)
                {
                    String key = (String) (((TreeItem) element).getData());
                    if (key == null)
                    {
                        return null;
                    }
                    return fArchivePackage.getLongDescription(key);
                }
                return null;
            }
        });
        h.activateHoverHelp(list);
        h.activateHoverHelp(tree);
        
        Composite subComposite = new Composite(composite, SWT.NONE);
        layout = new GridLayout();
        layout.numColumns = 1;
        layout.verticalSpacing = 0;
        layout.marginWidth = 20;
        layout.marginHeight = 0;
        subComposite.setLayout(layout);
        subComposite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));

        includeElementsCheckbox = new Button(subComposite, SWT.CHECK);
        includeElementsCheckbox
                .setText(CobolPlugin.getResourceString(INCLUDE_ELEMENTS_LABEL));
        includeElementsCheckbox
                .setToolTipText(CobolPlugin
                        .getResourceString(INCLUDE_ELEMENTS_TOOLTIP));
        // Checked by default; restoreWidgetValues overwrites this whenever dialog settings exist,
        // and updateEnableState forces it on for a WAR file.
        includeElementsCheckbox.setSelection(true);
        includeElementsCheckbox.addListener(SWT.Selection, this);
    }

    /**
     * Creates the launch configuration for the receiver.
     * 
     * @param parent
     *            the parent composite
     */
    protected void createLaunchConfigGroup(Composite parent)
    {
        // launch configuration group
        Composite projectGroup = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;

        projectGroup.setLayout(layout);
        projectGroup.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));

        // launch configuration label
        Label mainClassLabel = new Label(projectGroup, SWT.NONE);
        mainClassLabel.setText(CobolPlugin
                .getResourceString(LAUNCH_CONFIG_LABEL) + ":"); //$NON-NLS-1$

        // Read-only, so only listed configurations can be chosen, never typed names.
        launchConfigCombo = new Combo(projectGroup, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.BORDER);

        // Fills the items and, from runConfigIndex, sets the model's launch configuration before
        // the listener below is attached.
        initLaunchConfigCombo();
        GridData data = new GridData(GridData.BEGINNING);
        data.widthHint = convertWidthInCharsToPixels(40);
        launchConfigCombo.setLayoutData(data);
        launchConfigCombo.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent event)
            {
                // initMainClassText reads the combo's selection index itself, which already
                // reflects the new choice.
                initMainClassText();
                int index = launchConfigCombo.getSelectionIndex();
                runConfigIndex = index;
                // Index 0 is "<project defaults>": the model gets no launch configuration and its
                // run config string is left as it was.
                if(index == 0)
                	fArchivePackage.setLaunchConfiguration(null);
                else
                {
                   fArchivePackage.setLaunchConfiguration(configs.get(index-1));
                   // Stored as "project:config", the form getConfigDefaults later looks for under
                   // the project's settings key.
                   fArchivePackage.setRunConfig(projName +":" + launchConfigCombo.getText()); //$NON-NLSproj+-1$
                }
            }
        });
    }

    private ILaunchManager getLaunchManager()
    {
        return DebugPlugin.getDefault().getLaunchManager();
    }

    private ILaunchConfigurationType getCobolLaunchConfigType()
    {
        ILaunchManager manager = getLaunchManager();
        // Looked up by LAUNCHER_ID; the scans and the combo fill use it to fetch only COBOL launch
        // configurations.
        return manager.getLaunchConfigurationType(LAUNCHER_ID);
    }

    /**
     * Rebuilds configs and the combo items in parallel: "<project defaults>" first, then every
     * config with a main type, a non-blank project and a main type that getMainTypeUsingConfig
     * resolves. It then selects runConfigIndex and stores the matching config, or null, in the
     * model.
     */
    private void initLaunchConfigCombo()
    {
        ILaunchConfigurationType type = getCobolLaunchConfigType();
        // Empty defaults so that if getLaunchConfigurations throws, the combo gets no items and
        // configs stays empty; an exception inside the loop keeps the entries added so far.
        configs = Collections.emptyList();
        List<String> names = Collections.emptyList();
        try
        {
            ILaunchConfiguration[] launchConfigs = getLaunchManager()
                    .getLaunchConfigurations(type);
            int size = launchConfigs.length;
            configs = new ArrayList<ILaunchConfiguration>(size);
            names = new ArrayList<String>(size);
            names.add("<project defaults>"); //$NON-NLS-1$
            for (int i = 0; i < size; i++)
            {
                ILaunchConfiguration launchConfig = launchConfigs[i];
                String runmainType = launchConfig.getAttribute(
                		IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, (String) null);
                if(runmainType != null) //Make sure it's a cobol program
                {
                    String name = launchConfig.getAttribute(
		            		IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, (String) null);
                    // getMainTypeUsingConfig consults getMainJavaElements, so filling the combo
                    // also fills the main type cache when it was reset.
                    if (name != null && !name.trim().isEmpty() &&
                    		getMainTypeUsingConfig(launchConfig)!=null)
                    {
                        configs.add(launchConfig);
                        names.add(launchConfig.getName());
                    }
                }
            }
        }
        catch (CoreException e)
        {
            CobolPlugin.log(e);
        }
        String[] namesArray = new String[names.size()];
        names.toArray(namesArray);
        launchConfigCombo.setItems(namesArray);
       launchConfigCombo.select(runConfigIndex);
       int index = launchConfigCombo.getSelectionIndex();
       // A selection index of 0 or below, including -1 when nothing is selected, means no launch
       // configuration.
       if(index<=0)
       {
    	   fArchivePackage.setLaunchConfiguration(null);
       }
        else
        {
        	// Any exception while fetching the config at index - 1 leaves the model with no launch
        	// configuration instead of failing the page.
        	try {
        	    fArchivePackage.setLaunchConfiguration(configs.get(index-1));    
        	}catch(Exception e){
        		fArchivePackage.setLaunchConfiguration(null);
        	}
        }

    }

    /**
     * Creates the main class group for the receiver.
     * 
     * @param parent
     *            the parent composite
     */
    protected void createMainClassGroup(Composite parent)
    {
        // The text field is filled from the current combo selection, so launchConfigCombo must
        // already exist when this runs.
        if (CobolCore.debugMode)
            CobolCore
                    .debug(PGM + ".createMainClassGroup(Composite parent): "); //$NON-NLSdebug-1$

        // main class group
        Composite mainClassGroup = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 3;

        mainClassGroup.setLayout(layout);
        mainClassGroup.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));

        // label widget
        Label mainClassLabel = new Label(mainClassGroup, SWT.NONE);
        mainClassLabel.setText(CobolPlugin
                .getResourceString(MAIN_CLASS_LABEL) + ":"); //$NON-NLS-1$

        // text field
        fMainClassText = new Text(mainClassGroup, SWT.SINGLE | SWT.READ_ONLY | SWT.BORDER);
        
        initMainClassText();
        // Added after the first fill, so later changes to the text run update and the page
        // completion check.
        fMainClassText.addListener(SWT.Modify, this);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.widthHint = convertWidthInCharsToPixels(40);
        fMainClassText.setLayoutData(data);

        fMainClassBrowseButton = new Button(mainClassGroup, SWT.PUSH);
        fMainClassBrowseButton.setText(CobolPlugin.getResourceString(MAIN_CLASS_BROWSE_BUTTON_TEXT));
        data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        fMainClassBrowseButton.setLayoutData(data);
        fMainClassBrowseButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent event)
            {
                handleMainClassBrowseButtonPressed();
            }
        });
    }

    /**
     * Add Java elements to the Set using the provided IResource array.
     * 
     * @param javaElements
     * @param resources
     */
    private void addJavaElements(Set<IType> javaElements, IResource[] resources)
    {
        if (CobolCore.debugMode)
            CobolCore
                    .debug(PGM
                            + ".addJavaElements(Set javaElements, IResource[] resources): "); //$NON-NLSdebug-1$
        // Each resource is handled on its own; one that yields no class file adds nothing.
        for (int i = 0; i < resources.length; i++)
            addJavaElements(javaElements, resources[i]);
    }

    /**
     * Add Java elements to the Set using the provided IResource.
     * 
     * @param javaElements
     * @param resource
     */
    private void addJavaElements(Set<IType> javaElements, IResource resource)
    {
        if (CobolCore.debugMode)
            CobolCore
                    .debug(PGM
                            + ".addJavaElements(Set javaElements, IResource resource): resource: getFullPath()=" //$NON-NLSdebug-1$
                            + resource.getFullPath()
                            + ". getProjectRelativePath()=" //$NON-NLSdebug-2$
                            + resource.getProjectRelativePath()); 
        // JavaCore.create returns null for a resource with no Java element, in which case nothing
        // is added.
        IJavaElement javaElement = JavaCore.create(resource);
        if (CobolCore.debugMode)
            CobolCore
                    .debug(PGM
                            + ".addJavaElements(Set javaElements, IResource resource): getPath().toString()=" //$NON-NLSdebug-1$
                            + (javaElement == null ? "NULL" : javaElement.getPath().toString()) //$NON-NLSdebug-2$
                            + ". "); //$NON-NLSdebug-3$
        if (javaElement == null)
            return;
        addJavaElements(javaElements, javaElement);
    }
    /**
     * Get compilation unit 
     * @param cf the class file
     * @return the compilation unit
     */
    private ICompilationUnit getCompilationUnit(IClassFile cf) {
    	// Finds the source unit for a class file by deriving the source name and package from its
    	// path and searching the project's source roots; null when the parent is not a package
    	// fragment, no unit exists or the Java model throws.
    	ICompilationUnit cu=null;
    	try
    	{
			//get the package fragment from the cf
			  
			IJavaElement tmp = cf.getParent();
			int type = tmp.getElementType();
			if(type==IJavaElement.PACKAGE_FRAGMENT)
			{
				//Got the package fragment
				//Get package fragment root from java project using the class file path
				IPath path = cf.getResource().getFullPath();
				if(path!=null)
				{
				   // For path /Proj/bin/com/x/Foo.class the source name is "Foo.java"; dropping
				   // two leading segments and the file gives "com/x", turned into package "com.x",
				   // so the class file is assumed to sit one folder below the project.
				   String classSourceFile = path.removeFileExtension().lastSegment() + ".java"; //$NON-NLS-1$
				   String projectRelativePkgFragPath =
                              path.removeFirstSegments(2).removeLastSegments(1).toString().replace('/', '.');
				   IJavaProject javaProj =  cf.getJavaProject();
				   IPackageFragmentRoot[] packageRoots = javaProj.getPackageFragmentRoots();
				   if(packageRoots!=null)
				   {
					  for(IPackageFragmentRoot packageRoot : packageRoots)
					  {
						 // Only source roots are searched; the first with an existing unit of that
						 // name in that package wins.
						 if(packageRoot.getKind()==IPackageFragmentRoot.K_SOURCE)
						 {	
							 //Get package fragment
							 IPackageFragment pkgFrag = packageRoot.getPackageFragment(projectRelativePkgFragPath);
							 if(pkgFrag != null)
							 {
							     //Use package fragment to get compilation unit
								 ICompilationUnit unit = pkgFrag.getCompilationUnit(classSourceFile);
								 if(unit!=null && unit.exists())
								 {
									 cu = unit;
									 break; //Exit FOR loop
								 }
							 }
						 }//end IF sourceroot					 	
					  }//end FOR Loop for all package roots
				   }//end IF pkgroot !=null
				 }//end path !=null
				}//end IF got pkg fragment 
    	}//end TRY
    	catch(JavaModelException jme)
    	{
    		cu = null;
    	}
    	  	
		return cu; //is null if none found
	}
    /**
     * Adds the main type of a class-file element and ignores every other element kind. An existing
     * class file counts when one of its type's methods passes ArchivePackage.isMainMethod; for one
     * that does not exist, CobolCore.getMainMethodType picks the type from its matching source
     * unit.
     */
    private void addJavaElements(Set<IType> javaElements, IJavaElement javaElement)
    {

        if (CobolCore.debugMode)
            CobolCore
                    .debug(PGM
                            + ".addJavaElements(Set javaElements, IJavaElement javaElement): javaElement: getElementName()=" //$NON-NLSdebug-1$
                            + javaElement.getElementName()
                            + ". getElementType()=" //$NON-NLSdebug-2$
                            + javaElement.getElementType() + ". "); //$NON-NLSdebug-3$
        int type = javaElement.getElementType();
        IType itype = null;
        switch (type)
        {
            case IJavaElement.CLASS_FILE:

                try
                {
                	IClassFile classFile = (IClassFile) javaElement;
                	itype = classFile.getType();
                	IJavaElement ijelm = null;
                	// A class file in the output folder (no package fragment root) or not built yet
                	// is no existing element: the main type is taken from the matching source file.
                	if(!javaElement.exists())
                	{
                		// class file in the output folder or not built yet: look in the matching source file
                		ICompilationUnit cu = getCompilationUnit(classFile);
                		if(cu!=null)
                		{
                		   IType javaType = CobolCore.getMainMethodType(cu.getTypes());
                		   if(javaType!=null)
                			   javaElements.add(javaType);
                    	}
                	}
                	else
                	{
                		//This return types, methods, and static fields
                    	IMethod [] methods = itype.getMethods();
                    	if(methods!=null)
                    	{
                    		for(IMethod method : methods)
                    		{
                    		  // One qualifying method is enough; the type is added once and the
                    		  // remaining methods are not checked.
                    		  if(ArchivePackage.isMainMethod(method))	
                    		  {
                    			  javaElements.add(itype);
                    			  break;
                    		  }
                    		}
                    	}
                	}

                }
                catch (Exception e)
                {
                	// Any failure is logged and the element skipped, so one bad class file does
                	// not stop the scan of the others.
                	CobolPlugin.log(e);
                }
                break;
            default:
                return;
        }
           
    }

    /**
     * Add the type of the provided class file element to the Set.
     * 
     * @param javaElements
     * @param javaElement
     */
    private void addJavaElementsForBrowse(Set<IType> javaElements,
            IJavaElement javaElement)
    {
        // Unlike addJavaElements this does no main method check, so the browse dialog lists every
        // class file's primary type.
        int type = javaElement.getElementType();
        switch (type)
        {
            case IJavaElement.CLASS_FILE:

                try
                {
                    IType primaryType = ((IClassFile) javaElement).getType();
                    javaElements.add(primaryType);
                }
                catch (Exception ex)
                {
                    CobolPlugin.log(ex);
                }
                break;

            default:
                return;
        }
    }

    @Override
    public void setVisible(boolean visible)
    {
        // On every show the main type cache is cleared before the combo is rebuilt, so the combo
        // filter and the main class both use freshly scanned types; this is also where the index
        // chosen by getConfigDefaults is first selected.
        super.setVisible(visible);
        // if page becomes visible, let's set things straight on
        // Main-Class page
        if (visible && fMainClassText != null && fArchivePackage != null)
        {
            // not forcing, but since the extensions might have changed, do full
            // reinitialization of javaElements
            mainJavaElements = null;
            initLaunchConfigCombo();
            initMainClassText();
        }
    }

    /**
     * Finds and returns the type containing the main method for the specified
     * Launch configuration
     * 
     * @param config
     *            the launch configuration
     * @return type
     */
    private IType getMainTypeUsingConfig(ILaunchConfiguration config)
    {
        // Resolves a config's main type by treating its main type attribute as the name of a COBOL
        // file in the config's project, then checks the result against getMainJavaElements; a
        // CoreException is logged and leaves the result null.
        IType mainType = null;
        String runmainType = null;
        // get what user specfied in the config
        try
        {
            runmainType = config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME,
                            (String) null);
            String proj = config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME,
                            (String) null);
            IResource prgrm = ResourcesPlugin.getWorkspace().getRoot().findMember(proj);
            prgrm = ResourcesPlugin.getWorkspace().getRoot().getProject(proj);
            if( prgrm != null)
            { 
                // The project handle is cast to IProject and searched for a COBOL file with the
                // main type name; the found file is mapped to its generated type.
                IResource cobol = CobolCore.getCobolFileWithName((IProject)prgrm, runmainType);
                if(cobol != null)
                    mainType = CobolCore.getMainTypeFromCobolFile(cobol);
            }
        }
        catch (CoreException e)
        {
            CobolPlugin.log(e);
        }
        // Look from the list of main types and see if an equal is found for
        // correctness
        // Users could have changed something elsewhere in the configuration,
        // like renamed the project
        Set<IType> mainTypes = getMainJavaElements();
        // Validation applies only when main types are known; with a null or empty set the resolved
        // type, or null, is returned unchecked.
        if (mainTypes != null)
        {
            int size = mainTypes.size();
            if (size > 0)
            {
                if (mainType != null)
                {
                    int i = 0;
                    // A resolved type absent from the set is dropped; with no resolved type, the
                    // attribute may instead match a known type by simple or fully qualified name,
                    // so "com.x.Pay" and "Pay" both match type com.x.Pay.
                    for (; i < size; ++i)
                    {
                        if (mainType.equals((IType) mainTypes.toArray()[i]))
                            break; // match is found
                    }
                    // no match is found, hence, non-valid launch configuration,
                    // determine default from the list
                    if (i == size)
                        mainType = null;
                }
                else if (runmainType != null)
                { // type was not found..

                    int i = 0;
                    for (; i < size; ++i)
                    {
                        IType tmp = (IType) mainTypes.toArray()[i];
                        if (runmainType.equals(tmp.getElementName())
                                || runmainType.equals(tmp
                                        .getFullyQualifiedName()))
                        {
                            mainType = tmp;
                            break; // match is found
                        }
                    }
                    // no match is found, hence, non-valid launch configuration
                    if (i == size)
                        mainType = null;
                }
            }
        }
        return mainType;
    }

    /**
     * Initializes the main class text control. Modified to initialize it from
     * the launch configuration.
     */
    protected void initMainClassText()
    {
        // Uses the selected config's main type when a real config is selected; otherwise, or when
        // that gives none, takes the first known main type.
        if (CobolCore.debugMode)
            CobolCore.debug(PGM + ".initMainClassText(): "); //$NON-NLSdebug-1$

        IType type = null;
        int index = launchConfigCombo.getSelectionIndex();
        if(index>0)
        {
        	type = getMainTypeUsingConfig(configs.get(index-1));
        }
        // if the configuration gave no type, use the first main type found
        if (type == null)
        {
            Set<IType> mainTypes = getMainJavaElements();
            if (mainTypes != null)
            {
                int size = mainTypes.size();
                if (size > 0)
                {
                      // With several candidates, which type comes first depends on the HashSet's
                      // iteration order.
                      type = (IType) mainTypes.toArray()[0];
                }
            }
        }
        
        // The text is read back from the model, so it shows the model's own name for the type,
        // including when the type is null.
        fArchivePackage.setMainClass(type);
        fMainClassText.setText(fArchivePackage.getMainClassName());
    }

    /**
     * Computes the main types once and returns the cached set until setVisible clears it; when the
     * model has no archive resources it returns null without caching, so the next call tries
     * again.
     */
    protected Set<IType> getMainJavaElements()
    {
    	if (CobolCore.debugMode)
        	CobolCore.debug(PGM+".getMainJavaElements(): "); //$NON-NLSdebug-1$
        if (mainJavaElements != null)
            return mainJavaElements;
        IResource[] resources = fArchivePackage
                .getArchiveResources();
        if (resources == null)
            return null;

        mainJavaElements = new HashSet<IType>(resources.length);
        addJavaElements(mainJavaElements, resources);

        if (CobolCore.debugMode)
            CobolCore
                    .debug(PGM
                            + ".getMainJavaElements(): 2: "); //$NON-NLSdebug-1$
        // The rest only gathers paths for the debug message; the returned set is the same either
        // way.
        Object[] javaElements2 = mainJavaElements.toArray();

        if (CobolCore.debugMode)
            CobolCore
                    .debug(PGM
                            + ".getMainJavaElements(): 3: javaElements2.length=" //$NON-NLSdebug-1$
                            + (javaElements2 == null ? "NULL" : javaElements2.length + ". ")); //$NON-NLSdebug-2$
        String[] paths = new String[javaElements2.length];
        if (CobolCore.debugMode)
        {
            for (int i = 0; i < javaElements2.length; ++i)
            {
                paths[i] = ((IJavaElement) javaElements2[i]).getPath()
                        .toString();
            }
            CobolCore
                    .debug(PGM
                            + ".getMainJavaElements(): 4: " + CobolCore.arrayToString(paths) + ". "); //$NON-NLSdebug-1$
        }
        return mainJavaElements;
    }
    /**
     * Opens a selection dialog that allows to select a main class.
     */
    protected void handleMainClassBrowseButtonPressed()
    {
        // Lets the user pick the main class from every class-file type among the archive
        // resources, sorted by fully qualified name; any exception is logged and reported in an
        // error dialog.
        try
        {

            IResource[] resources = fArchivePackage.getArchiveResources();
            // Without resources there is nothing to choose from, so the page shows an error and
            // the dialog never opens.
            if (resources == null)
            {
                setErrorMessage(CobolPlugin
                        .getResourceString(NO_RESOURCES_IN_LIST_ERROR));
                return;
            }

            // Collect the java elements
            Set<IType> mainTypes = new HashSet<IType>(resources.length);
            for (int i = 0; i < resources.length; i++)
            {
                IJavaElement javaElement = JavaCore.create(resources[i]);
                if (javaElement == null)
                    continue;
                addJavaElementsForBrowse(mainTypes, javaElement);
            }

            final IType[] javaElements = mainTypes
                    .toArray(new IType[mainTypes.size()]);
            // Sorted ascending by fully qualified name, so "a.B" lists before "a.C".
            Arrays.sort(javaElements, new Comparator<IType>()
            {
                @Override
                public int compare(IType a, IType b)
                {
                    return a.getFullyQualifiedName().compareTo(
                            b.getFullyQualifiedName());
                }
            });
            ListSelectionDialog dialog = new ListSelectionDialog(getContainer()
                    .getShell(), "__root", new IStructuredContentProvider() //$NON-NLS-1$
            {
                @Override
                public Object[] getElements(Object root)
                {
                    // Compared by identity: the dialog input is the same "__root" literal, and
                    // string literals are interned, so only that input yields the types.
                    return (root == "__root") ? javaElements : new Object[0]; //$NON-NLS-1$
                }

                @Override
                public void dispose()
                {
                }

                @Override
                public void inputChanged(Viewer viewer, Object oldRoot,
                        Object newRoot)
                {
                }
            }, new LabelProvider()
            {
                @Override
                public String getText(Object element)
                {
                    if (element instanceof IType)
                    {
                        IType type = (IType) element;
                        // Types from a class file are labelled with their project in brackets
                        // before the qualified name.
                        IOrdinaryClassFile typeRoot = type.getClassFile();
                        if (typeRoot == null)
                            return ((IType)element).getFullyQualifiedName();
                        else
                        {
                        	return "["+typeRoot.getJavaProject().getProject().getName()+"]  "+ type.getFullyQualifiedName(); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                    }
                    return ""; //$NON-NLS-1$
                }
            }, CobolPlugin.getResourceString(MAIN_TYPE_SELECTION_DIALOG_MSG));
            dialog
                    .setTitle(CobolPlugin
                            .getResourceString(MAIN_TYPE_SELECTION_DIALOG_TITLE));

            if (fArchivePackage.getMainClass() != null) // already has it
            {
                dialog.setInitialSelections(new Object[]
                { fArchivePackage.getMainClassName() });
            }

            // OK with nothing chosen clears the main class; otherwise only the first chosen type
            // is used.
            if (dialog.open() == IDialogConstants.OK_ID)
            {
                Object[] result = dialog.getResult();
                if (result == null || result.length == 0)
                {
                    fArchivePackage.setMainClass(null);
                    fMainClassText.setText(fArchivePackage.getMainClassName());
                }
                else
                {
                    fArchivePackage.setMainClass((IType) result[0]);
                    fMainClassText.setText(((IType) result[0])
                            .getFullyQualifiedName());
                }
            }
            else
            {
                // check if class selected in the class selection dialog
                // belongs to one of the projects selected. If not, then
                // set it nothing.
                if (!fArchivePackage.isMainClassValid(getContainer()))
                {
                    // On cancel the current main class is kept only while the model still reports
                    // it valid.
                    fArchivePackage.setMainClass(null);
                    fMainClassText.setText(fArchivePackage.getMainClassName());
                }
            }

        }
        catch (Exception e)
        {
            System.out.println("The error message =>" + e.toString()); //$NON-NLS-1$
            CobolPlugin.log(e);
            MessageDialog
                    .openError(
                            getShell(),
                            "Export Archive", "Failed to validate main class - export may use an incorrect entry point"); //$NON-NLS-1$ //$NON-NLS-2$

        }
    }

    /**
     * Creates the other options group controls for the receiver.
     * 
     * @param parent
     *            the parent composite
     */
    protected void createOtherOptionsGroup(Composite parent)
    {
        // Builds the output options; the WAR and Java plugin checkboxes sit in a two-column grid
        // behind 25-pixel blank labels to look indented, and start disabled until
        // updateEnableState finds the HTML option checked.
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.verticalSpacing = 1;
        layout.marginWidth = 20;
        layout.marginHeight = 0;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));

        copyJarDependenciesCheckbox = new Button(composite, SWT.CHECK);
        copyJarDependenciesCheckbox
                .setText(CobolPlugin.getResourceString(COPY_JARS_LABEL));
        copyJarDependenciesCheckbox
                .setToolTipText(CobolPlugin.getResourceString(COPY_JARS_TOOLTIP));
        // These initial selections are overwritten by restoreWidgetValues whenever dialog settings
        // exist.
        copyJarDependenciesCheckbox.setSelection(true);
        copyJarDependenciesCheckbox.addListener(SWT.Selection, this);

        generateScriptStubCheckbox = new Button(composite, SWT.CHECK);
        generateScriptStubCheckbox
                .setText(CobolPlugin.getResourceString(CREATE_SCRIPT_LABEL));
        generateScriptStubCheckbox
                .setToolTipText(CobolPlugin.getResourceString(CREATE_SCRIPT_TOOLTIP));
        generateScriptStubCheckbox.setSelection(true);
        generateScriptStubCheckbox.addListener(SWT.Selection, this);

        generateHtmlStubCheckbox = new Button(composite, SWT.CHECK);
        generateHtmlStubCheckbox
                .setText(CobolPlugin.getResourceString(CREATE_HTML_LABEL));
        generateHtmlStubCheckbox
                .setToolTipText(CobolPlugin.getResourceString(CREATE_HTML_TOOLTIP));
        generateHtmlStubCheckbox.addListener(SWT.Selection, this);

        // indented "WAR" and "Use Java Plugin" check-boxes

        Composite warComposite = new Composite(composite, SWT.NONE);
        layout = new GridLayout();
        layout.numColumns = 2;
        layout.marginHeight = 1;
        warComposite.setLayout(layout);
        warComposite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));

        Label usePluginBlank = new Label(warComposite, SWT.NONE);

        GridData data = new GridData();
        data.horizontalAlignment = GridData.BEGINNING;
        data.widthHint = 25;
        usePluginBlank.setLayoutData(data);

        generateWarCheckbox = new Button(warComposite, SWT.CHECK);
        generateWarCheckbox
                .setText(CobolPlugin.getResourceString(CREATE_WAR_LABEL));
        generateWarCheckbox
                .setToolTipText(CobolPlugin.getResourceString(CREATE_WAR_TOOLTIP));
        data = new GridData();
        data.horizontalAlignment = GridData.BEGINNING;
        generateWarCheckbox.setLayoutData(data);
        generateWarCheckbox.setSelection(true);
        generateWarCheckbox.setEnabled(false);
        generateWarCheckbox.addListener(SWT.Selection, this);

        usePluginBlank = new Label(warComposite, SWT.NONE);
        data = new GridData();
        data.horizontalAlignment = GridData.BEGINNING;
        data.widthHint = 25;
        usePluginBlank.setLayoutData(data);

        usePluginCheckbox = new Button(warComposite, SWT.CHECK);
        usePluginCheckbox
                .setText(CobolPlugin.getResourceString(USE_JAVA_PLUGIN_LABEL));
        data = new GridData();
        data.horizontalAlignment = GridData.BEGINNING;
        usePluginCheckbox.setLayoutData(data);
        usePluginCheckbox.setSelection(true);
        usePluginCheckbox.setEnabled(false);
        usePluginCheckbox.addListener(SWT.Selection, this);
    }

    /*
     * (non-Javadoc) Method declared on IListener. Sent a selection event.
     */
    @Override
    public void handleEvent(Event event)
    {
        // Events arriving before setControl are ignored, because update needs the page control.
        if (getControl() == null)
            return;
        update();
    }

    /**
     * With shorten set the label uses the banner font; every call on this page passes false.
     */
    protected Label createLabel(Composite parent, String text, boolean shorten)
    {
        Label l = new Label(parent, SWT.NONE);
        if (shorten)
        {
            l.setFont(JFaceResources.getBannerFont());
        }
        l.setText(text);
        GridData data = new GridData();
        data.verticalAlignment = GridData.FILL;
        data.horizontalAlignment = GridData.FILL;
        l.setLayoutData(data);
        return l;
    }

    /**
     * Save widget values
     */

    public final void saveWidgetValues()
    {
        // Called from finish, so checkbox states are stored only when the wizard finishes; without
        // dialog settings nothing is stored.
        IDialogSettings settings = getDialogSettings();
        if (settings != null)
        {
            settings.put(STORE_COPY_JARS, copyJarDependenciesCheckbox
                    .getSelection());
            settings.put(STORE_CREATE_SCRIPT, generateScriptStubCheckbox
                    .getSelection());
            settings.put(STORE_CREATE_HTML, generateHtmlStubCheckbox
                    .getSelection());
            settings.put(STORE_USE_JAVA_PLUGIN, usePluginCheckbox.getSelection());
            settings.put(STORE_WAR, generateWarCheckbox.getSelection());
            settings.put(STORE_INCLUDE_ELEMENTS, includeElementsCheckbox
                    .getSelection());

        }
    }

    /**
     * Restore widget values
     */
    protected void restoreWidgetValues()
    {
        // Writes each stored state into both the checkbox and the model, since no event fires to
        // run update while the page is being built.
        IDialogSettings settings = getDialogSettings();
        if (settings != null)
        {

            boolean value = settings.getBoolean(STORE_COPY_JARS);
            copyJarDependenciesCheckbox.setSelection(value);
            fArchivePackage.setCopyJarDependencies(value);
            value = settings.getBoolean(STORE_CREATE_SCRIPT);
            generateScriptStubCheckbox.setSelection(value);
            fArchivePackage.setGenerateScriptStub(value);
            value = settings.getBoolean(STORE_CREATE_HTML);
            generateHtmlStubCheckbox.setSelection(value);
            fArchivePackage.setGenerateHtmlStub(value);
            value = settings.getBoolean(STORE_WAR);
            generateWarCheckbox.setSelection(value);
            fArchivePackage.setGenerateWar(value);
            value = settings.getBoolean(STORE_USE_JAVA_PLUGIN);
            usePluginCheckbox.setSelection(value);
            fArchivePackage.setHtmlStubUsesJavaPlugin(value);
            value = settings.getBoolean(STORE_INCLUDE_ELEMENTS);
            includeElementsCheckbox.setSelection(value);
            fArchivePackage.setIncludeRuntimeElementsInArchive(value);

        }
    }

    /*
     * Copies the current state of the page's widgets into the model.
     */
    protected void updateModel()
    {
        // Copies the checked table items and every checkbox into the model; does nothing before
        // the page control exists.
        if (CobolCore.debugMode)
            CobolCore
                    .debug(PGM + ".updateModel(): "); //$NON-NLSdebug-1$
        if (getControl() == null)
        {
            return;
        }
        List<String> list = runtimeElementsGroup
                .getAllCheckedListItemsAsList();
        fArchivePackage.setSelectedRuntimeElements(list);
        fArchivePackage.setCopyJarDependencies(copyJarDependenciesCheckbox
                .getSelection());
        fArchivePackage.setGenerateScriptStub(generateScriptStubCheckbox
                .getSelection());
        fArchivePackage.setGenerateHtmlStub(generateHtmlStubCheckbox
                .getSelection());
        fArchivePackage.setGenerateWar(generateWarCheckbox.getSelection());
        fArchivePackage.setHtmlStubUsesJavaPlugin(usePluginCheckbox
                .getSelection());
        fArchivePackage.setIncludeRuntimeElementsInArchive(includeElementsCheckbox.getSelection());

    }

    /**
     * The order matters. The model is updated first, so the enable rules see the current choices,
     * and again after them, since they may clear checkboxes, before the completion checks.
     */
    private void update()
    {
        updateModel();
        updateEnableState();
        updateModel();
        updatePageCompletion();
    }

    protected void updateEnableState()
    {
        // For a WAR file every output option is cleared and disabled and runtime elements are
        // forced on and locked.
        if (fArchivePackage.isWARFile())
        {
            generateHtmlStubCheckbox.setSelection(false);
            generateHtmlStubCheckbox.setEnabled(false);
            generateWarCheckbox.setSelection(false);
            generateWarCheckbox.setEnabled(false);
            copyJarDependenciesCheckbox.setSelection(false);
            copyJarDependenciesCheckbox.setEnabled(false);
            generateScriptStubCheckbox.setSelection(false);
            generateScriptStubCheckbox.setEnabled(false);
            usePluginCheckbox.setSelection(false);
            usePluginCheckbox.setEnabled(false);
            includeElementsCheckbox.setSelection(true);
            includeElementsCheckbox.setEnabled(false);
        }
        else
        {
            generateHtmlStubCheckbox.setEnabled(true);
            includeElementsCheckbox.setEnabled(true);
            generateScriptStubCheckbox.setEnabled(true);
            copyJarDependenciesCheckbox.setEnabled(true);
        }
        // The HTML option gates the Java plugin and WAR options; unchecked, both are cleared and
        // disabled, which also happens in the WAR-file case because HTML is cleared there.
        if (generateHtmlStubCheckbox.getSelection())
        {
            usePluginCheckbox.setEnabled(true);
            generateWarCheckbox.setEnabled(true);
        }
        else
        {
            usePluginCheckbox.setEnabled(false);
            usePluginCheckbox.setSelection(false);
            generateWarCheckbox.setEnabled(false);
            generateWarCheckbox.setSelection(false);
        }
    }

    /*
     * (non-Javadoc) Method declared on IWizardPage.
     */
    @Override
    public boolean isPageComplete()
    {
        // Sets an error message and returns false when the model reports an invalid main class, or
        // when it is a WAR file and exactly one element is checked; otherwise clears the message
        // and reports complete only while the page control is visible.
        if (!fArchivePackage.isMainClassValid(getContainer()))
        {
            setErrorMessage(CobolPlugin
                    .getResourceString(INVALID_MAIN_CLASS_ERROR));
            return false;
        }

        if (fArchivePackage.isWARFile()
                && runtimeElementsGroup.getCheckedElementCount() == 1)
        {
            setErrorMessage(CobolPlugin.getResourceString(CORE_RUNTIME_RQD));
            return false;
        }
        setErrorMessage(null);
        return getControl().isVisible();
    }

    /*
     * (non-Javadoc) Method declared on IWizardPage.
     */
    @Override
    public boolean canFlipToNextPage()
    {
        return super.canFlipToNextPage();
    }

    /*
     * (non-Javadoc) Method declared on IWizardPage.
     */
    @Override
    public void setPreviousPage(IWizardPage page)
    {
        // Completion is rechecked only once the page control exists, because isPageComplete calls
        // getControl().isVisible().
        super.setPreviousPage(page);
        // only necessary to update enablement if the page has
        // already been created
        if (getControl() != null)
        {
            updatePageCompletion();
        }
    }

    @Override
    public void finish()
    {
        // Saving widget values is the page's only finish step.
        saveWidgetValues();
    }

    /**
     * Update the completion state of this page in the wizard. Appropriate
     * messages are shown and the Next & Finish buttons enabled/disabled.
     */
    protected void updatePageCompletion()
    {
        // isPageComplete sets its own error message on failure; a complete page clears it again
        // here.
        boolean pageComplete = isPageComplete();
        setPageComplete(pageComplete);
        if (pageComplete)
        {
            setErrorMessage(null);
        }
    }
}
