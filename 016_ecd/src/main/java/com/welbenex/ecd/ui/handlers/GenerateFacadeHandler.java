/*
 * Handles a workbench command that turns the text selected in the active text editor into a
 * generated facade Java class and a matching properties file. execute resolves the editor's file.
 * For a COBOL editor it swaps in the first compiled target and maps the selected paragraph or
 * section text to a method name found in the class bytecode under the project's .executable
 * folder. It puts that method's variable map and the project's package fragments into one content
 * map and opens GenerateFacadeWizard on it. If the wizard finishes, it runs generateFacade as a
 * workspace-modifying operation under a progress dialog, and generateFacade reads the package,
 * class name and input/output lists back from that same map. The isCobolView field is reset at the
 * start of each execute and read later in the same call.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.LocaleMessages;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;
import com.welbenex.ecd.ui.wizards.GenerateFacadeWizard;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javassist.bytecode.BadBytecode;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyDelegatingOperation;
import org.eclipse.ui.texteditor.ITextEditor;

public class GenerateFacadeHandler extends AbstractHandler {
	
	//indicates if view is a COBOL editor
	boolean isCobolView = false;
	

	/**
	 * Every exit path returns null; any exception not handled further in is logged by the outer
	 * catch and reported in an error dialog.
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {	
		try {
			// Reset because the field outlives a single call: a stale true from an earlier COBOL
			// editor run would otherwise send a plain Java editor through the compiled-target and
			// bytecode lookup.
			isCobolView = false;
			Map<String, Object> contentMap = new HashMap<>();
			
			//get the active workbench editor part
			IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
			
			//acquire resource for active editor
			IResource resource = extractResource(editor);
			// extractResource yields null when the editor input is not a file editor input, so
			// such editors end the command here.
			if (resource == null) {
				System.err.println("Can't get IResource");
				return null;
			}
			IProject project = resource.getProject();
			// Filesystem location of the project, used below to build the path of the .executable
			// bytecode folder.
			String projectLoc = project.getLocation().toPortableString();		
			String cobolFilePath = null;
			
			//generate text selection
			if(editor instanceof ITextEditor) {			
				//check if view is a COBOL editor; if so, retrieve the compiled target file
				if(editor instanceof CobolEditor) {	
					
					isCobolView = true;
					
					//get compiled target file for active editor...
					String[] s = CobolCore.getProjectInfo(project).getSourceTargets(resource);
								
	 				// Only the first source target is used; an empty or null array is taken to
	 				// mean the COBOL source has not been compiled yet.
	 				if (s != null && s.length > 0) {
						cobolFilePath = new String(s[0]);
				              
					}else {
						//no target available, COBOL file has not been compiled
            			System.err.println("COBOL source must be compiled to perform action.");	            			
            			MessageDialog.openError(Display.getCurrent().getActiveShell(), "Error Occurred", "COBOL source must be compiled to perform action.");
            			return null;
            		}            		                           
				} 
							    
			    IFile eFile = null;
			    
			    if(isCobolView) {		    	
			    	// Maps the compiled target's filesystem path back to workspace files; if no
			    	// workspace file sits at that location, the array is empty, eFile stays null
			    	// and the editor's own file is used instead.
			    	URI cobolUri = new File(cobolFilePath).toURI();	
			    	IFile cobolFile[] = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(cobolUri);			    				    				   
				    
				    if(cobolFile != null && cobolFile.length > 0) {//get compiled target file in the workspace
				    	eFile = cobolFile[0];
				    }
			    }
						 
			    // The cast holds because this block is only entered when the editor is an
			    // ITextEditor.
			    ISelectionProvider sel = ((ITextEditor)editor).getSelectionProvider();
	            ISelection epSel = sel.getSelection();

			    // Any other kind of selection skips all work and falls through to the final return
			    // null.
			    if (epSel instanceof TextSelection) {
	                TextSelection select = (TextSelection)epSel;
	                
	                
	                //get editor input	                
	                IEditorInput editorInput= editor.getEditorInput();
	                
	                //get file from which editor input was derived, unless a compiled target file was found
	                IFile file = (eFile != null ? eFile : Platform.getAdapterManager().getAdapter(editorInput, IFile.class));
	                
	                //get selected paragraph|section text from editor
	                String mName = select.getText();
	                	                
	                //get .java compilation unit from which paragraph|section was retrieved
	                IJavaElement elt = JavaCore.create(file);
	                ICompilationUnit compUnit = null;     
	                // Only a Java compilation unit passes this check, so in a COBOL editor the
	                // compiled target must be a .java file inside the workspace.
	                if(elt instanceof ICompilationUnit)
	                	compUnit = (ICompilationUnit) elt;
	                
	                if(compUnit == null) {
	                	System.err.println("Couldn't get ICompilationUnit");
	                	return null;
	                }else {	 
	                	
	                	//extract package name and primary class name from fully qualified name
	                	String qName = compUnit.findPrimaryType().getFullyQualifiedName();	
		                String cName = compUnit.findPrimaryType().getElementName();		               	                
		                // Strips the trailing class name and any dots just before it; for example
		                // qName "a.b.Prog" with cName "Prog" gives "a.b", and a class in the
		                // default package, qName "Prog", gives "".
		                String pgmPkgName = qName.replaceAll("(\\.*" + cName + ")$", ""); 
		                // Turns the qualified name into a resource path, for example "a.b.Prog"
		                // becomes "a/b/Prog", which ByteCodeUtils looks up under the .executable
		                // folder.
		                String pgmPkgResourceName = qName.replaceAll("\\.", "/");
		                
		                //get path to bytecode executable
		                String classFilePath = projectLoc + File.separator + ".executable";		                		  
		                
		                if(isCobolView) {		                	
		                	//extract all the method names from the generated class
		                	List<String> methodList = ByteCodeUtils.getAllMethodNames(classFilePath, pgmPkgResourceName);
		                	
		                	//format selected mName as it's appended by reference call number
		                	String MNAME = mName.toLowerCase().replaceAll("-", "_").replaceAll("\\.", "") + "_OF";
		                	
		                	//iterate through list of methods and find the method whose name matches the selected text		                		                		                		                	
		                	Iterator<String> mIt = null;
		                	String curName = null;
		                	
		                	// No method names means the class could not be read or has no methods,
		                	// so the paragraph cannot be mapped and the command stops with an
		                	// error.
		                	if(methodList == null || methodList.isEmpty()) {
		                		MessageDialog.openError(Display.getCurrent().getActiveShell(), "Error Occurred", "Unable to translate COBOL paragraph|section to Java method.");
		                		return null;
		                	}
		                	mIt = methodList.iterator();
		                	// The first method whose name starts with the prefix wins; if none
		                	// matches, mName keeps the raw selected text and that text is what
		                	// gets passed to getVarListMap.
		                	while(mIt.hasNext()) {
		                		if((curName = mIt.next()).startsWith(MNAME)) {		                			
		                			mName = curName;
		                			break;
		                		}
		                	}		                	

		                }			                

		                //get local variables and respective data type(s) starting from the executed method	                
		                var varMap = (Map<String, Object>) null;
		                try {
		                	// The cast through Map<?, ?> lets whatever map type getVarListMap
		                	// returns be stored under the Map<String, Object> type the content map
		                	// expects, without a compile-time check.
		                	varMap = (Map<String, Object>) (Map<?, ?>) ByteCodeUtils.getVarListMap(classFilePath, pgmPkgResourceName, mName);
		                }catch(IOException | BadBytecode ae) {
		                	CobolPlugin.log(ae);
		                	MessageDialog.openError(null, "Generate Facade", "Failed to read class bytecode - facade cannot be generated");
		                	return null;
		                }
		                
		                // A null variable map ends the command silently, with no dialog.
		                if(varMap != null) {
		                	contentMap.put("varsMap", varMap);
		                }else { 
		                	return null;
		                }
			                
			    	    
			    	    IJavaProject javaProject = JavaCore.create(project);
			    	    //get all Java elements	
			    	    List<IPackageFragment> plist = new ArrayList<>();   
			    	    // getAllPackageFragmentRoots also returns roots from the classpath;
			    	    // archive roots such as jars are skipped so only source and folder
			    	    // packages are offered in the wizard.
			    	    IPackageFragmentRoot[] packagelist = javaProject.getJavaProject().getAllPackageFragmentRoots();
			    	    for(IPackageFragmentRoot pfr: packagelist) {
			    	    	if(!pfr.isArchive()) {		    	    		   
				       	    	IJavaElement[] jelements = pfr.getChildren();
				    	    	for(IJavaElement jelement: jelements) {
				    	    		// The default package has an empty element name, so this test
				    	    		// leaves it out of the list.
				    	    		if(jelement != null && !jelement.getElementName().isEmpty()) {
				    	    				    	    			
				    	    			if(jelement instanceof IPackageFragment) {
				    	    				if(!(jelement instanceof IFolder)) {
				    	    					plist.add((IPackageFragment) jelement);
				    	    				}
					    	    			
				    	    			}
				    	    		}
				    	    	}
			    	    	}
			    	    }
			    	    contentMap.put("pkgList", plist); 	
	                
		                if(isCobolView) {		                	
		                	// The key is only added for COBOL editors, so its absence in the map
		                	// signals a non-COBOL source.
		                	contentMap.put("cobolView", isCobolView);
		                }
		                
		                GenerateFacadeWizard wizard = new GenerateFacadeWizard(contentMap);//pass in selected variables
		            	WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell(), wizard);
		            	dialog.setBlockOnOpen(true);		            				
		            	
		            	// WizardDialog.open returns 0 (Window.OK) when the wizard finishes; any
		            	// other return code is treated as a cancel.
		            	if (dialog.open() != 0)//user has cancelled
		            	    return null;
		            	else {
		    				//launch progress monitor dialog
		            		//user filled out the form
		                	final IFile file1 = file;
		                	final IProject project1 = project;
		                	final Map<String, Object> contentMap1 = contentMap;
		                	final String mName1 = mName;
		                	final String pgmPkgName1 = pgmPkgName;
		                	final String cName1 = cName;
		                	
		                	
		                	// Wrapping the runnable in a WorkspaceModifyDelegatingOperation runs
		                	// the file creation and refreshes as one workspace operation.
		                	WorkspaceModifyDelegatingOperation action = new WorkspaceModifyDelegatingOperation(new IRunnableWithProgress() {
		    		        	public void run(IProgressMonitor monitor) {
		    		        		monitor.beginTask(LocaleMessages.Facade_Processing, 1);
		    	                	try {
		    	                		generateFacade(file1, mName1, pgmPkgName1, cName1, project1, contentMap1, monitor);		    	
		    	                	}catch(InterruptedException ae) {
		    	                		//generation aborted by the user
		    	                	}
		    		        		// Reached even after a Cancel in an overwrite prompt, so the
		    		        		// monitor is always marked done.
		    		        		monitor.worked(1);
		    	                	monitor.done();	
		    		        	}
		    		        });		    				        
		    				try {
		    					ProgressMonitorDialog dg = new ProgressMonitorDialog(Display.getCurrent().getActiveShell());
		    					// fork=false keeps the operation on the UI thread, which
		    					// generateFacade needs because it opens MessageBoxes on
		    					// Display.getCurrent(); cancelable=true enables the dialog's
		    					// cancel button.
		    					dg.run(false, true, action);
		    				}catch(InterruptedException ee){
		    					return null;
		                	}catch (InvocationTargetException ise) {
		                		// Failures thrown inside the operation arrive wrapped in
		                		// InvocationTargetException and are logged with the plugin's
		                		// internal-error message.
		                		Status status = new Status(IStatus.ERROR, CobolCore.getPluginId(), 1, CobolCore.getResourceString("GenerateFacade.internal_error"), ise);//$NON-NLS-1$
		        				CobolCore.getPlugin().getLog().log(status);
		                		return null;
		                	}
		            	}
	                }
			    }	
			}//end text editor
		}catch(Exception ex){		
			CobolPlugin.log(ex);
			MessageDialog.openError(null, "COBOL IDE", "Generate Facade failed - see Error Log");
		}		
		return null;
	}			
		
    /**
     * Generates the facade Java class for the selected method and its properties file
     * in the project's working directory.
     */	
	private void generateFacade(IFile eFile, String mNameStr, String pgmPkgName, String cName, IProject project, Map<String, Object> contentMap, IProgressMonitor monitor) throws InterruptedException {
		// check for etrans in project's classpath
		boolean etransProjectDependency = false;
		
		// Defaults to the empty string when the wizard left no String under this key.
		String facadePackage = "";
        Object facadePackageObj = contentMap.get("facadePackageNameString");
		if (facadePackageObj instanceof String s) {
			facadePackage = s;
		}
		
        // Project's Java source folder, looked up as a workspace member; the facade package is
        // created beneath it.
        String fullSrc = CobolCore.getJavaSourceFolder(project);
        IFolder pkgFolder = (IFolder) ResourcesPlugin.getWorkspace().getRoot().findMember(fullSrc);

    	IJavaProject jProject = JavaCore.create(project);
    	IPackageFragmentRoot fsRoot = jProject.getPackageFragmentRoot(pkgFolder);
    	try {
			// Creates the facade package under the source root so the facade folder lookup below
			// can resolve it; on failure the error is logged and shown, and generation continues
			// anyway.
			fsRoot.createPackageFragment(facadePackage , true, null);
		} catch (JavaModelException e) {
			CobolPlugin.log(e);
			MessageDialog.openError(null, "COBOL IDE", "Failed to create facade package - see Error Log");
		}
    	
		try {
			// Scans the raw classpath for an entry whose path contains the checked jar name; the
			// resulting flag is handed to FacadeTemplate.
			IClasspathEntry[] cp = jProject.getRawClasspath();		
			for (final IClasspathEntry cpe : cp) {				
				if (cpe.getPath().toString().contains("etrans.jar")) {
					etransProjectDependency = true;
					break;
				}
			}
		} catch (JavaModelException e) {
			// classpath unavailable; assume no etrans dependency
		}
		
		
        String facadeFolderStr = fullSrc;//init
        if (facadePackage != null) {//set to user-specific folder path
        	// For example a package "a.b.c" gives fullSrc + separator + "a/b/c".
        	facadeFolderStr += File.separator + facadePackage.replaceAll("\\.", "/");
        }
       
        IFolder facadeFolder = (IFolder) ResourcesPlugin.getWorkspace().getRoot().findMember(facadeFolderStr);
        
        String facadeClassName = "";
        Object facadeClassNameObj = contentMap.get("facadeClassNameString");
		if (facadeClassNameObj instanceof String s) {
			facadeClassName = s;
		}
		String etRANSFacade = facadeClassName + ".java";
		// Target facade file on disk, named after the class name the wizard supplied.
		File testFacade = new File(URIUtil.toPath(facadeFolder.getLocationURI()).toFile(), etRANSFacade);
		// Yes falls through and overwrites the file, No stops quietly, and Cancel aborts the whole
		// run through InterruptedException, which the runnable in execute catches.
		if (testFacade.exists()) {
			MessageBox mb = new MessageBox(new Shell(Display.getCurrent()), SWT.YES | SWT.NO | SWT.CANCEL);
			mb.setText(LocaleMessages.Facade_OverwriteTitle);
			mb.setMessage(etRANSFacade + " " + LocaleMessages.Facade_Overwrite);
			var whichCase = mb.open();
			// keep the existing file and stop
			if (whichCase == SWT.NO) {
				// Returning here also skips the properties file, so nothing new is written.
				return;
			} else if (whichCase == SWT.CANCEL) {
				//abort the whole operation
				throw new InterruptedException();
			}
		}
		String facadePath = testFacade.getAbsolutePath();
		
		// A missing key or a non-list value yields an empty list; non-String elements are dropped.
		// The output list below is built the same way.
		Object iList = contentMap.get("selectedInputList");
		List<String> inputList = new ArrayList<>();
		if (iList instanceof List<?> list) {
			for (Object elem : list) {
				if (elem instanceof String s) {
					inputList.add(s);
				}
			}
		}
		Object oList = contentMap.get("selectedOutputList");
		List<String> outputList = new ArrayList<>();
		if (oList instanceof List<?> list) {
			for (Object elem : list) {
				if (elem instanceof String s) {
					outputList.add(s);
				}
			}
		}

		// The template is written by pointing the JVM-wide System.out at the target file, so the
		// original stream is kept here to restore afterwards; any other output printed meanwhile
		// also lands in the file.
		PrintStream saveSystemOut = System.out;
		//The facade template is created in this scope
		try {
			System.setOut(outputFile(facadePath));
			FacadeTemplate ft = new FacadeTemplate(etransProjectDependency, mNameStr, facadePackage, pgmPkgName, facadeClassName, cName, inputList, outputList);		
			ft.printFacadeTemplate();

		} catch(Exception e){
			MessageBox mb = new MessageBox(new Shell(Display.getCurrent()), SWT.OK);
			mb.setText(LocaleMessages.Facade_ErrorTitle);
			mb.setMessage(LocaleMessages.Facade_ParseError + "msg='" + e.getMessage() + "'");
			mb.open();
    		Status status = new Status(IStatus.ERROR, CobolCore.getPluginId(), 1, CobolCore.getResourceString("GenerateFacadeHanlder.internal_error"), e);//$NON-NLS-1$
			CobolCore.getPlugin().getLog().log(status);
			return;
		} finally {
			// System.out is restored before the refresh so later console output goes back to the
			// console.
			System.setOut(saveSystemOut);
			//refresh the workspace so Eclipse sees the generated file
			try {
				// If the file is not found as a member here, the single-file refresh is skipped
				// and the deep refresh below is relied on.
				IResource facadeRes = pkgFolder.findMember(etRANSFacade);
				if (facadeRes != null) {
					facadeRes.refreshLocal(IResource.DEPTH_ZERO, monitor);
				}
			} catch (CoreException e) {
	    		Status status = new Status(IStatus.ERROR, CobolCore.getPluginId(), 1, CobolCore.getResourceString("GenerateFacadeHanlder.internal_error"), e);//$NON-NLS-1$
				CobolCore.getPlugin().getLog().log(status);
			}
			try {
				// Refreshing the whole source tree makes newly created package folders and the new
				// file visible to the workspace.
				pkgFolder.refreshLocal(IFolder.DEPTH_INFINITE, monitor);
			} catch (CoreException e) {
	    		Status status = new Status(IStatus.ERROR, CobolCore.getPluginId(), 1, CobolCore.getResourceString("GenerateFacadeHanlder.internal_error"), e);//$NON-NLS-1$
				CobolCore.getPlugin().getLog().log(status);
			}		
		}
		//generate the properties file for the facade
		String workingDirStr = facadeClassName + ".properties";
		String wFolderStr = CobolCore.getWorkingDirFolder(project);
        IContainer workingFolder = (IContainer) ResourcesPlugin.getWorkspace().getRoot().findMember(wFolderStr);
		testFacade = new File(URIUtil.toPath(workingFolder.getLocationURI()).toFile(), workingDirStr);
		if (testFacade.exists()) {
			MessageBox mb = new MessageBox(new Shell(Display.getCurrent()), SWT.YES | SWT.NO | SWT.CANCEL);
			mb.setText(LocaleMessages.Facade_OverwriteTitle);
			mb.setMessage(workingDirStr + " " + LocaleMessages.Facade_Overwrite);
			var whichCase = mb.open();
			// keep the existing file and stop
			if (whichCase == SWT.NO) {
				return;
			} else if (whichCase == SWT.CANCEL) {
				//abort the whole operation
				throw new InterruptedException();
			}
		}		
		facadePath = testFacade.getAbsolutePath();
		PrintStream savePropOut = System.out;
		try {
			System.setOut(outputFile(facadePath));
			// The no-argument constructor is used here, with only the class name set before the
			// properties template is printed.
			FacadeTemplate ft = new FacadeTemplate();
			ft.setFacadeClassName(facadeClassName);
			ft.printPropertiesTemplate();

		} catch (Exception e) {
			MessageBox mb = new MessageBox(new Shell(Display.getCurrent()), SWT.OK);
			mb.setText(LocaleMessages.Facade_ErrorTitle);
			mb.setMessage(LocaleMessages.Facade_ParseError + "msg='" + e.getMessage() + "'");
			mb.open();
    		Status status = new Status(IStatus.ERROR, CobolCore.getPluginId(), 1, CobolCore.getResourceString("GenerateFacadeHanlder.internal_error"), e);//$NON-NLS-1$
			CobolCore.getPlugin().getLog().log(status);
		} finally {
			// System.out is restored here too, whether or not printing the properties succeeded.
			System.setOut(savePropOut);
			//refresh the workspace so Eclipse sees the generated file
			try {
				IResource propRes = workingFolder.findMember(workingDirStr);
				if (propRes != null) {
					propRes.refreshLocal(IResource.DEPTH_ZERO, monitor);
				}
			} catch (CoreException e) {
	    		Status status = new Status(IStatus.ERROR, CobolCore.getPluginId(), 1, CobolCore.getResourceString("GenerateFacadeHanlder.internal_error"), e);//$NON-NLS-1$
				CobolCore.getPlugin().getLog().log(status);
			}
			try {
				// A deep refresh of the working folder picks up the properties file even if the
				// member lookup above found nothing.
				workingFolder.refreshLocal(IFolder.DEPTH_INFINITE, monitor);
			} catch (CoreException e) {
	    		Status status = new Status(IStatus.ERROR, CobolCore.getPluginId(), 1, CobolCore.getResourceString("GenerateFacadeHanlder.internal_error"), e);//$NON-NLS-1$
				CobolCore.getPlugin().getLog().log(status);
			}		
		}		
	}
	
	/** 
	 * Opens an auto-flushing stream to the given file, used to redirect System.out
	 */
	protected PrintStream outputFile(String filePath) throws FileNotFoundException {
		// FileOutputStream truncates any existing file, which is what the overwrite prompts allow;
		// autoflush=true makes println flush through the buffer.
		return new PrintStream(new BufferedOutputStream(new FileOutputStream(filePath)), true);
	}
	
	private IResource extractResource(IEditorPart editor) {

		// Only file-backed editor inputs map to a workspace resource; any other input returns
		// null.
		IEditorInput ei = editor.getEditorInput();
		if (!(ei instanceof IFileEditorInput))
			return null;
		IFileEditorInput fei = (IFileEditorInput) ei;
		return fei.getFile();		
	}
}
