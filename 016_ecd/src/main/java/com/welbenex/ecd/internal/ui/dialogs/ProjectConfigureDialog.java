/*
 * Shows a modal SWT dialog that collects a project's COBOL source, copyfile and Java folders and a
 * list of mapping folders. It then reads each file in those mapping folders as a line-tagged map
 * and records in the project's CobolProjectInfo which copyfiles and Java targets belong to each
 * main source. open builds the widgets through createContents and pumps events until the shell is
 * disposed. The Import button validates the fields, saves the three folders and the log path to
 * project-scoped preferences, and calls addFileMap2Project. That method reports to a named
 * console, a log file, both or neither, according to the two check boxes, and closes the shell
 * after a full run.
 */
package com.welbenex.ecd.internal.ui.dialogs;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.CobolProjectInfo;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.CobolPluginImages;
import com.welbenex.ecd.internal.ui.ECErrorDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Scanner;
import java.util.Vector;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Extends the plain SWT Dialog, so the class creates and owns its own Shell in createContents
 * instead of relying on a framework-provided one.
 */
public class ProjectConfigureDialog extends Dialog {
	
	protected Object   result;
	/**
	 * Created by createContents, so open must build contents before using it; disposing this shell
	 * is what ends the event loop in open.
	 */
	protected Shell    dlgShell;
	private Text srcDirText;
	private Text copyDirText;
	private Text javaDirText;
	/**
	 * Folders to scan for mapping files; it starts empty each time the dialog opens and is not
	 * saved to preferences.
	 */
	List mapDirList;

	private String dialogTitle ="Import COBOL File Mappings";	
	String invalidSrcMessg  = "Invalid Project source directory"; 
	String invalidCpyMessg  = "Invalid Project copy directory";
	String invalidJavaMessg = "Invalid Project java directory";
	String invalidMapDirs = "No directories specified for import";  
	/**
	 * Shown both when file logging is on with an empty path and when the path names an existing
	 * directory.
	 */
	String invalidlogFile = "Invalid log file";
	
	/**
	 * Project whose preference node, default folder locations and CobolProjectInfo the dialog
	 * reads and updates.
	 */
	protected IProject project;
	
	// Keys for persisting the project specific preferences
	// of Import COBOL Files
	String PROJCONFIG_SRCKEY  = "PROJCONFIG_SRCKEY";
	String PROJCONFIG_CPYKEY  = "PROJCONFIG_CPYKEY";
    String PROJCONFIG_JAVAKEY = "PROJCONFIG_JAVAKEY";
    /**
     * The log path is saved on every successful Import even when file logging is off, so an
     * earlier path is restored on the next open.
     */
    String PROJCONFIG_LOGKEY   = "PROJCONFIG_LOGKEY";
	
    /**
     * Hidden together with browseButton until the File check box is selected; see the fileButton
     * listener.
     */
    private Text logfileText;
    
    private Button fileButton = null;
    private Button consoleButton = null;
    private Button browseButton;
    
	/**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	public ProjectConfigureDialog(Shell parent, int style, IProject project) {
		super(parent, style);
		this.project = project;
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		// createContents must run first because it creates dlgShell; the loop then dispatches
		// events on the parent's display until the shell is closed by Cancel or at the end of a
		// mapping run.
		createContents();
		dlgShell.open();
		dlgShell.layout();
		Display display = getParent().getDisplay();
		while (!dlgShell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		
		// Project-scoped node keyed by the plugin id; values stored by an earlier Import override
		// the folder defaults computed below.
		IEclipsePreferences prefs = new ProjectScope(project).getNode(CobolPlugin.getPluginId());

		// APPLICATION_MODAL blocks input to the rest of the application while the dialog is open.
		dlgShell = new Shell(getParent(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);
		dlgShell.setSize(511, 484);
		dlgShell.setText(dialogTitle); 
		dlgShell.setLayout(new GridLayout(1, false));
		
		Group grpProjectSourceFolders = new Group(dlgShell, SWT.NONE);
		grpProjectSourceFolders.setText("Project Folder Locations-");
		grpProjectSourceFolders.setLayout(new GridLayout(3, false));
		GridData gd_grpProjectSourceFolders = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_grpProjectSourceFolders.heightHint = 101;
		grpProjectSourceFolders.setLayoutData(gd_grpProjectSourceFolders);
		
		Label lblNewLabel = new Label(grpProjectSourceFolders, SWT.NONE);
		lblNewLabel.setText("COBOL Source Folder:");
		
		srcDirText = new Text(grpProjectSourceFolders, SWT.BORDER);
		srcDirText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// The default is the OS path of the project folder named by the cobol_srcfolder_name
		// setting; prefs.get returns the saved value instead when one exists.
		String srcdir = CobolCore.getCobolFolderName(project, "cobol_srcfolder_name");
		IFolder srcfolder = project.getFolder(srcdir);
		IPath srcpath = URIUtil.toPath(srcfolder.getLocationURI());
		srcDirText.setText(prefs.get(PROJCONFIG_SRCKEY, srcpath.toOSString()));
		
		Button srcBrowseButton = new Button(grpProjectSourceFolders, SWT.NONE);
		srcBrowseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				// The directory chooser returns null on cancel, and the null or empty check leaves
				// the field unchanged; the copy and Java buttons below follow the same rule.
				DirectoryDialog folderDlg = new DirectoryDialog(Display.getCurrent().getActiveShell(),SWT.OPEN);
				folderDlg.setText("Select location of Source files");

				String selectedDir = folderDlg.open();
				if ((selectedDir != null) && (!selectedDir.isEmpty())) {
					srcDirText.setText(selectedDir);
				}
			}
		});
		srcBrowseButton.setText("...");
		
		Label lblCobolCopyfileFolder = new Label(grpProjectSourceFolders, SWT.NONE);
		lblCobolCopyfileFolder.setText("COBOL Copyfile Folder:");
	
		copyDirText = new Text(grpProjectSourceFolders, SWT.BORDER);
		copyDirText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		String cpydir = CobolCore.getCobolFolderName(project, "cobol_copyfolder_name");
		IFolder cpyfolder = project.getFolder(cpydir);
		IPath cpypath = URIUtil.toPath(cpyfolder.getLocationURI());
		copyDirText.setText(prefs.get(PROJCONFIG_CPYKEY, cpypath.toOSString()));
		
		Button copyBrowseButton = new Button(grpProjectSourceFolders, SWT.NONE);
		copyBrowseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				DirectoryDialog folderDlg = new DirectoryDialog(Display.getCurrent().getActiveShell(),SWT.OPEN);
				folderDlg.setText("Select location of copy files");

				String selectedDir = folderDlg.open();
				if ((selectedDir != null) && (!selectedDir.isEmpty())) {
					copyDirText.setText(selectedDir);
				}
			}
		});
		copyBrowseButton.setText("...");
		
		Label lblCopbolJavaFolder = new Label(grpProjectSourceFolders, SWT.NONE);
		lblCopbolJavaFolder.setText("COBOL Java Folder:");
		
		javaDirText = new Text(grpProjectSourceFolders, SWT.BORDER);
		javaDirText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		String javadir = CobolCore.getCobolFolderName(project, "cobol_interfolder_name");
		IFolder javafolder = project.getFolder(javadir);
		IPath javapath = URIUtil.toPath(javafolder.getLocationURI());
		javaDirText.setText(prefs.get(PROJCONFIG_JAVAKEY, javapath.toOSString()));
		
		Button javaBrowseButton = new Button(grpProjectSourceFolders, SWT.NONE);
		javaBrowseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				DirectoryDialog folderDlg = new DirectoryDialog(Display.getCurrent().getActiveShell(),SWT.OPEN);
				folderDlg.setText("Select location of java files");

				String selectedDir = folderDlg.open();
				if ((selectedDir != null)  && (!selectedDir.isEmpty())) {
					javaDirText.setText(selectedDir);
				}
			}
		});
		javaBrowseButton.setText("...");
		
		Group grpcobolFileMappingFolder = new Group(dlgShell, SWT.NONE);
		grpcobolFileMappingFolder.setText("COBOL File Mapping Folder Locations-");
		grpcobolFileMappingFolder.setLayout(new GridLayout(2, false));
		GridData gd_grpcobolFileMappingFolder = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
		gd_grpcobolFileMappingFolder.heightHint = 105;
		grpcobolFileMappingFolder.setLayoutData(gd_grpcobolFileMappingFolder);

		mapDirList = new List(grpcobolFileMappingFolder, SWT.BORDER);
		mapDirList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		Composite fileButtonsComposite = new Composite(grpcobolFileMappingFolder, SWT.NONE);
		
		RowLayout rowLayout = new RowLayout(SWT.VERTICAL);
		fileButtonsComposite.setLayout(rowLayout);
		GridData gd_fileButtonsComposite = new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1);
		gd_fileButtonsComposite.widthHint = 35;
		fileButtonsComposite.setLayoutData(gd_fileButtonsComposite);
		
		Button addFile = new Button(fileButtonsComposite, SWT.NONE);
		addFile.setImage(CobolPluginImages.ADD_9X9.createImage());
		addFile.setToolTipText("Add Folder...");
		addFile.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				DirectoryDialog folderDlg = new DirectoryDialog(Display.getCurrent().getActiveShell(),SWT.OPEN);
				folderDlg.setText("Select Folder");

				String selectedDir = folderDlg.open();
				if ((selectedDir != null)  && (!selectedDir.isEmpty())) {
					// A folder already in the list, by exact string match, is not added again.
					if(!Arrays.asList(mapDirList.getItems()).contains(selectedDir)) {
						mapDirList.add(selectedDir);
					}
				}		
			}
		});
		
		Button remFile = new Button(fileButtonsComposite, SWT.NONE);
		remFile.setImage(CobolPluginImages.DEL_9X9.createImage());
		remFile.setToolTipText("Delete Folder");
		remFile.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// getSelectionIndex is -1 when nothing is selected; with neither SINGLE nor MULTI
				// given, SWT treats the list as single-select, so only one item is removed.
				if(mapDirList.getSelectionIndex()!=-1) {
					mapDirList.remove(mapDirList.getSelectionIndex());
				}
			}
		});
		
		Button delFile = new Button(fileButtonsComposite, SWT.NONE);
		delFile.setToolTipText("Delete All");
		delFile.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				mapDirList.removeAll();
			}
		});
		delFile.setImage(CobolPluginImages.DEL_ALL_9X9.createImage());
		
		
		Group grpOutputLog = new Group(dlgShell, SWT.NONE);
		grpOutputLog.setLayout(new GridLayout(3, false));
		GridData gd_grpOutputLog = new GridData(SWT.FILL, SWT.BOTTOM, true, false, 1, 1);
		gd_grpOutputLog.heightHint = 54;
		grpOutputLog.setLayoutData(gd_grpOutputLog);
		grpOutputLog.setText("Output Log-");
		
		// Both output check boxes start unchecked; with neither selected, mapping still runs and
		// only the project info is updated.
		consoleButton = new Button(grpOutputLog, SWT.CHECK);
		consoleButton.setText("Console");
		
		// Two empty labels fill the second and third columns of the three-column grid, so the File
		// box and its field start a new row.
		Label label = new Label(grpOutputLog, SWT.NONE);
		
		Label label_1 = new Label(grpOutputLog, SWT.NONE);
		
		fileButton = new Button(grpOutputLog, SWT.CHECK);
		fileButton.setText("File");
		
		logfileText = new Text(grpOutputLog, SWT.BORDER);
		logfileText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// The field is hidden but still filled from preferences, so the Import checks below can
		// see its text even when File is unchecked.
		logfileText.setVisible(false);
		logfileText.setText(prefs.get(PROJCONFIG_LOGKEY, ""));
		
		browseButton = new Button(grpOutputLog, SWT.NONE);
		browseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				// The chosen path is later opened with PrintWriter, which creates the file or
				// truncates an existing one.
				FileDialog tempDir = new FileDialog(Display.getCurrent().getActiveShell(),SWT.OPEN);
				tempDir.setText("Create Log File");

				String selectedDir = tempDir.open();
				if ((selectedDir != null) && (!selectedDir.isEmpty())) {
					logfileText.setText(selectedDir);
				}
			}		
		});
		browseButton.setText("...");
		browseButton.setVisible(false);
		
		fileButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Shows or hides the log path field and its browse button to match the check box.
				if (fileButton.getSelection()) {
					// Show Options for file logging
					logfileText.setVisible(true);
					browseButton.setVisible(true);
				} else {
					// Hide Options for file logging
					logfileText.setVisible(false);
					browseButton.setVisible(false);
				}
			}		
		});
		
		// Four columns: help, Import, a spacer label and Cancel.
		Composite buttonsComposite = new Composite(dlgShell, SWT.NONE);
		buttonsComposite.setLayout(new GridLayout(4, false));
		GridData gd_buttonsComposite = new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1);
		gd_buttonsComposite.heightHint = 35;
		gd_buttonsComposite.widthHint = 183;
		buttonsComposite.setLayoutData(gd_buttonsComposite);
		
		Button genericHelpButton  = new Button(buttonsComposite, SWT.NONE);
		genericHelpButton.addSelectionListener(new SelectionAdapter() {			
			@Override
			public void widgetSelected(SelectionEvent e) {
				String urlName = "https://help.vendor.example/articles/project-configure";
				// When the desktop API is unsupported nothing is shown at all; only an IOException
				// from browse falls back to an embedded Browser in a separate modal shell.
				try {
					if (Desktop.isDesktopSupported()) {
						Desktop.getDesktop().browse(new URI(urlName));
					}
				} catch (IOException exception) {
					// The system browser could not be used, fall back to an embedded one
					Shell helpShell = new Shell(Display.getCurrent(), SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
		    		helpShell.setSize(750, 500);
		    		helpShell.setText("Project Configure Help");
		    		helpShell.setLayout(new GridLayout(1, false));
		    		
		    		try{
		    			// Browser construction throws SWTError when no native engine is available;
		    			// that error is reported with setup hints instead of opening the help
		    			// shell.
		    			Browser browser = new Browser(helpShell, SWT.NONE);
		    			browser.setUrl( urlName);
		    			browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		    			
		    			helpShell.open();
		    		} 
		    		catch(SWTError swte) {
		    			MessageDialog.openError(Display.getCurrent().getActiveShell(), "Project Configure Help", "A supported native browser must be installed.\n" + 
		    					"If a supported WebKitGTK and/or XULRunner is installed then it should be found automatically at runtime with no additional effort. For other native Mozilla-based browsers:\n" +
		    					"1)Set the environment variable MOZILLA_FIVE_HOME to the native browser's installation folder.\n" +
		    					"  e.g. setenv MOZILLA_FIVE_HOME /usr/lib/mozilla\n" +
		    					"2)Set the environmnent variable LD_LIBRARY_PATH to include MOZILLA_FIVE_HOME.\n" +
		    					"  e.g. setenv LD_LIBRARY_PATH ${MOZILLA_FIVE_HOME}:${LD_LIBRARY_PATH}"); 
		    		}
				} catch (URISyntaxException e1) {
					// Reached only if the fixed URL string cannot be parsed as a URI.
					MessageDialog.openError(Display.getCurrent().getActiveShell(), "Project Configure Help", e1.getMessage() + "\n" + urlName); 
				}
			}			
		});
		genericHelpButton.setToolTipText("Help...");
		genericHelpButton.setImage(CobolPluginImages.HELP_9X9.createImage());
		
		Button importButton = new Button(buttonsComposite, SWT.NONE);
		importButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				// Validate input on Import
				if (srcDirText.getText().isEmpty()) {
					MessageDialog.openInformation(dlgShell, dialogTitle, invalidSrcMessg);
					
				}  else if (copyDirText.getText().isEmpty() ) {
					MessageDialog.openInformation(dlgShell, dialogTitle, invalidCpyMessg);
					
				} else if (javaDirText.getText().isEmpty() ) {
					MessageDialog.openInformation(dlgShell, dialogTitle, invalidJavaMessg);
					
				}else if (mapDirList.getItemCount()==0){
					MessageDialog.openInformation(dlgShell, dialogTitle, invalidMapDirs);
					
				}else if (fileButton.getSelection() && logfileText.getText().isEmpty()) {
					MessageDialog.openInformation(dlgShell, dialogTitle, invalidlogFile);
					
				}else {
					
					// Handle invalid paths
					File srcpath = new File(srcDirText.getText());
					if(srcpath.exists() && srcpath.isDirectory()) {
					
						File cpypath = new File(copyDirText.getText());
						if(cpypath.exists() && cpypath.isDirectory()) {
							
							File javapath = new File(javaDirText.getText());
							if(javapath.exists() && javapath.isDirectory()){
							
								// Handle invalid log file
								File logfile = new File(logfileText.getText());
								// Only a path that names an existing directory is rejected here; a
								// file that does not exist yet is accepted because the log writer
								// creates it.
								if(logfile.exists() && logfile.isDirectory()){
									MessageDialog.openInformation(dlgShell, dialogTitle, invalidlogFile);
									
								}
								else
								{
					    		    // All four values are saved before mapping starts, so they
					    		    // persist even if the mapping run later fails.
					    		    IEclipsePreferences prefs = new ProjectScope(project).getNode(CobolPlugin.getPluginId());
					    		    prefs.put(PROJCONFIG_SRCKEY, srcDirText.getText());
					    		    prefs.put(PROJCONFIG_CPYKEY, copyDirText.getText());
					    		    prefs.put(PROJCONFIG_JAVAKEY, javaDirText.getText());
					    		    prefs.put(PROJCONFIG_LOGKEY, logfileText.getText());
					    		    
					    		    try { //Save the preferences.
					    				// flush writes the node to its backing store; a failure is
					    				// logged and shown, but the import still goes ahead.
					    				prefs.flush();
					    			} catch(BackingStoreException ex) {
					    				CobolPlugin.log(ex);
					    				MessageDialog.openError(null, "COBOL IDE", "Failed to save project preferences - see Error Log");
					    			}
									
									// Runs synchronously on the UI thread, so the dialog does not
									// respond until mapping finishes.
									addFileMap2Project();
								}
							}
							else
							{
								MessageDialog.openInformation(dlgShell, dialogTitle, invalidJavaMessg);
							}
						}
						else
						{
							MessageDialog.openInformation(dlgShell, dialogTitle, invalidCpyMessg);
						}
			    			
					}
					else
					{
						MessageDialog.openInformation(dlgShell, dialogTitle, invalidSrcMessg);
					}
				}
			}
		});
		GridData gd_importButton = new GridData(SWT.RIGHT, SWT.BOTTOM, true, false, 1, 1);
		gd_importButton.widthHint = 60;
		importButton.setLayoutData(gd_importButton);
		importButton.setText("Import");
		
		Label lblNewLabel_1 = new Label(buttonsComposite, SWT.NONE);
		
		Button cancelButton = new Button(buttonsComposite, SWT.NONE);
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				dlgShell.close();
			}
		});
		GridData gd_cancelButton = new GridData(SWT.LEFT, SWT.BOTTOM, false, false, 1, 1);
		gd_cancelButton.widthHint = 60;
		cancelButton.setLayoutData(gd_cancelButton);
		cancelButton.setText("Cancel");
	}

	/**
	 * Returns the first registered console whose name matches exactly, otherwise creates and
	 * registers a new MessageConsole; repeated imports therefore reuse one console. The cast
	 * assumes that any console with this name is a MessageConsole.
	 */
	private MessageConsole findConsole(String name) {
	    ConsolePlugin plugin = ConsolePlugin.getDefault();
	    IConsoleManager conMan = plugin.getConsoleManager();
	    IConsole[] existing = conMan.getConsoles();
	    for (int i = 0; i < existing.length; i++)
	       if (name.equals(existing[i].getName()))
	          return (MessageConsole) existing[i];
	    //no console found, so create a new one
	    MessageConsole myConsole = new MessageConsole(name, null);
	    conMan.addConsoles(new IConsole[]{myConsole});
	    return myConsole;
	 }
	
	private void addFileMap2Project() {
		
		MessageConsoleStream outStream = null;
        PrintWriter logWriter = null;
        // These flags record whether each output was actually opened, not just whether its box was
        // checked; every later write is guarded by them.
        Boolean useFile = false;
        Boolean useConsole = false;
        
		if(consoleButton.getSelection()) {
			//Console Writer 
			MessageConsole console = findConsole("Project Config Console-(COBOL File Mapping)");
			// Clears output from an earlier run before this one writes.
			console.clearConsole();
            IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
            String id = IConsoleConstants.ID_CONSOLE_VIEW; 
            IConsoleView view;
			try {
				// showView opens or brings forward the Console view; if this fails, the run
				// continues without console output.
				view = (IConsoleView) page.showView(id);
				view.display(console);
				outStream = console.newMessageStream();
				useConsole = true;
			} catch (PartInitException e) {
				ECErrorDialog.openError(dialogTitle, "Output Console Initialization failure:", e);
			}
		}
		
		if (fileButton.getSelection()) {
	        // Open the log file
			try {
				// Writes in ISO-8859-1. Any failure aborts the whole import before anything is
				// mapped and returns without closing the dialog.
				logWriter = new PrintWriter(logfileText.getText(), "ISO-8859-1");
				useFile = true;
			} catch (Exception e) {
				ECErrorDialog.openError(dialogTitle, "Log File Open failure:", e);
				return; 
			}
		}
		
		CobolProjectInfo projectInfo = CobolCore.getProjectInfo(project);
		
		// With no project info nothing can be recorded: the error goes to the open outputs and the
		// method returns with the dialog still open.
		if(projectInfo==null) {
			if (useFile) {
				logWriter.println("Error opening project Info-" +project.getName());
				logWriter.close();
			}
			if (useConsole) {
				outStream.println("Error opening project Info-" +project.getName());
			}
			return;
		}
		
		int mapcount=0;
		
		// Each folder is scanned one level deep; subfolders are skipped by the isFile test below.
		String[] items = mapDirList.getItems();
		
		// Map every file found in each mapping directory
		for(String filePath : items) {
			
			File[] listOfFiles = new File(filePath).listFiles();
			// listFiles returns null when the path is not a readable directory; such folders are
			// skipped without any message.
			if (listOfFiles == null) {
				continue;
			}
			for(File fid : listOfFiles) {
 
				if(fid.isFile()) {
					
					java.util.List lines = new Vector();				
					Scanner scan=null;
					
					try {
						// The whole file is read into memory as lines first, using Scanner's
						// default charset; an unreadable file is reported and skipped.
						scan = new Scanner(fid);
					} catch (FileNotFoundException e) {
			            if (useFile) {
			            	logWriter.println("" + e.getMessage());
			            }
			            if (useConsole) {
			            	outStream.println("" + e.getMessage());
			            }
			            continue;
					}
					
					while(scan.hasNextLine()) {
						lines.add(scan.nextLine());
					}
					scan.close();
					scan=null;

					int linesize = lines.size();
					String line=null;
					String value=null;
					String mainsource = null;
					
					char keychar;
					
					boolean istaglist = true;
					boolean haveJavaTarget = false;
					
					Vector cpyfilelist = new Vector();
					Vector targetlist = new Vector();
					
					// '<' lines before the '*' line name the main source, '<' lines
					// after it name copyfiles, '>' lines name generated outputs
					for(int i=0; i<linesize; ++i) {
						
						Object obj = lines.get(i);
						
						if(obj instanceof String) {
							line = (String)obj;
						}
						else if(obj instanceof byte[]) {
							line = new String((byte[])obj);
						}
						else if(obj instanceof char[]) {
							line = new String((char[])obj);
						}
						else {
							line = obj.toString();
						}
						
						// Lines shorter than two characters have no value after the tag and are
						// skipped.
						if((line==null)||(line.length()<=1)) {
							continue;
						}
						// The first character is the tag and the rest is a path; for example,
						// "<src/PROG1.cbl" gives tag '<' and value "src/PROG1.cbl".
						keychar = line.charAt(0);
						value = line.substring(1);
	
						switch(keychar) {
						
						// A '*' line switches later '<' lines from main-source mode to copyfile
						// mode; nothing switches them back within the same file.
						case '*': istaglist=false; continue; 					 
						case '<':
							
							// Only the file name is kept: the text after the last '/' if there is
							// one, otherwise after the last backslash, or the whole value when
							// neither occurs, since lastIndexOf returns -1. For example,
							// "a/b/PROG1.cbl" with source folder C:\src gives C:\src\PROG1.cbl on
							// Windows. A later '<' line before '*' replaces the earlier main
							// source.
							if(istaglist)
							{
								if(value.indexOf('/')!=-1)
								{
									mainsource = srcDirText.getText() + File.separatorChar + value.substring(value.lastIndexOf('/')+1);
								}
								else 
								{
									mainsource = srcDirText.getText() + File.separatorChar + value.substring(value.lastIndexOf('\\')+1);
								}
							}
							else
							{					
								// DDSCPY files are not mapped as copyfiles
								if(!value.endsWith(".ddscpy") && !value.endsWith(".DDSCPY")) {
									
									// Uses the same name-only rule as the main source, but rebased
									// on the copy folder.
									if(value.indexOf('/')!=-1)
									{
										value = copyDirText.getText() + File.separatorChar + value.substring(value.lastIndexOf('/')+1);
									}
									else 
									{
										value = copyDirText.getText() + File.separatorChar + value.substring(value.lastIndexOf('\\')+1);
									}
									
									// Duplicates are dropped while first-seen order is kept.
									if(!cpyfilelist.contains(value)) {							
										cpyfilelist.addElement(value);
									}
								}
							}
						
							continue;
					
						case '>':
							
							// Only names ending in ".java" (case-sensitive) count as targets.
							// Other '>' lines are ignored, and lines with any other tag fall
							// through the switch to the next line.
							if(value.endsWith(".java")) {
								haveJavaTarget = true;

								if(value.indexOf('/')!=-1)
								{
									value = javaDirText.getText() + File.separatorChar + value.substring(value.lastIndexOf('/')+1);
								}
								else 
								{
									value = javaDirText.getText() + File.separatorChar + value.substring(value.lastIndexOf('\\')+1);
								}
								// Unlike copyfiles, targets are not checked for duplicates.
								targetlist.addElement(value);
							}
							
							continue;
						}
	
					}
				
					// A missing Java target is checked before a missing main source, so a file
					// lacking both reports only the first. A non-map file in a scanned folder
					// usually ends up here.
					if (!haveJavaTarget) {
						if (useFile) {
							logWriter.println(fid.getAbsolutePath() + " - Missing java output files");
						}
						if (useConsole) {
							outStream.println(fid.getAbsolutePath() + " - Missing java output files");
						}
					}
					else if (mainsource == null) {
						if (useFile) {
							logWriter.println(fid.getAbsolutePath() + " - Missing main source info. Possible corrupt file");
						}
						if (useConsole) {
							outStream.println(fid.getAbsolutePath() + " - Missing main source info. Possible corrupt file");
						}
					}
					else {
						// An empty copyfile list is passed as null rather than as a zero-length
						// array. The target array always has at least one entry, because
						// haveJavaTarget is set only when a target is added.
						String[] s = cpyfilelist.size() == 0 ? null : (String[]) cpyfilelist.toArray(new String[cpyfilelist.size()]);
						
						projectInfo.setSourceCopyfiles(mainsource, s);
						projectInfo.setSourceTargets(mainsource, (String[]) targetlist.toArray(new String[targetlist.size()]));
							
						for(Object cpyfile : cpyfilelist) {
							// Records the reverse link from each copyfile to the main source that
							// uses it.
							projectInfo.addCopyfileSource((String) cpyfile, mainsource);
						}
						// Counts only files that reached this branch; reported and skipped files
						// are not included.
						mapcount++;
					}
				}
			}
		}
		
    	// The total is written last, and the file is closed only on this path or the
    	// missing-project-info path.
    	if (useFile) {
            logWriter.println("Total programs mapped:" + mapcount);
    		logWriter.close();
    	}

		if (useConsole) {
			outStream.println("Total programs mapped:" + mapcount);
			try {
				// Closing the console stream can throw IOException, which is shown in an error
				// dialog.
				outStream.close();
			} catch (IOException e) {
				ECErrorDialog.openError(dialogTitle, "Close Console", e);
			}
		}
		// Closing the shell ends the event loop in open; this is reached only after a full run,
		// not after the early returns above.
		this.dlgShell.close();
	}
	
}
