/*
 * Runs a parallel COBOL-to-Java build for the project of the current workbench selection, then
 * compiles the generated Java. execute resolves the project, clears its markers, derives the
 * folder paths from CobolCore settings, requires an ecobol.dir file, and builds one compiler
 * command per .cbl file. buildAll runs inside a cancelable progress dialog; it splits the commands
 * across a fixed thread pool, echoes each task's output lines to a named console, and turns lines
 * carrying an EC code into markers. The project and the task futures sit in fields shared by both
 * methods.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.LocaleMessages;
import com.welbenex.ecd.core.ResourceOptions;
import com.welbenex.ecd.internal.compiler.CompilationResult;
import com.welbenex.ecd.internal.compiler.DefaultProblemFactory;
import com.welbenex.ecd.internal.compiler.IProblem;
import com.welbenex.ecd.internal.ui.CobolPlugin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyDelegatingOperation;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

public class BuildAllMultiProcessHandler extends AbstractHandler {

	/**
	 * Set by execute and read by buildAll and the finally block. It is not cleared at the start of
	 * execute, so a selection that yields no project keeps the value from an earlier run.
	 */
	private IProject project;
	/**
	 * Holds the futures returned by invokeAll so buildAll can read each task's output lines after
	 * the pool finishes.
	 */
	private List<Future<List<String>>> resultList;
	/**
	 * Name used by findConsole to reuse one console across builds instead of adding a new one each
	 * time.
	 */
	private static String CONSOLE_NAME = "MultiProcessBuildConsole";
	
	public Object execute(ExecutionEvent event) throws ExecutionException {
		try {

			ISelection selection = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getSelectionService()
					.getSelection();

			if (selection instanceof IStructuredSelection) {
				Object firstElement = ((IStructuredSelection) selection).getFirstElement();
				if (firstElement instanceof IResource) {
					// A project is itself an IResource, and getProject on it returns the same
					// project.
					setProject(((IResource) firstElement).getProject());
				} else if (firstElement instanceof IProject) {
					setProject((IProject) firstElement);
				} else if (firstElement instanceof IJavaElement) {
					setProject(((IJavaElement) firstElement).getJavaProject().getProject());
				}
			}

			if (getProject() == null) {
				MessageBox messageBox = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR);
				messageBox.setText("Can't get IProject");
				messageBox.setMessage("Cannot obtain handle for COBOL project during BuildMultiProcess."
						+ System.lineSeparator() + "Contact Northwind support.");
				messageBox.open();
				return null;
			}

			try {
				// A null marker type removes markers of every type on the project and all
				// descendants, so problems from earlier builds do not linger.
				getProject().deleteMarkers(null, true, IResource.DEPTH_INFINITE);
				getProject().refreshLocal(IProject.DEPTH_INFINITE, new NullProgressMonitor());
			} catch (CoreException e) {
				Status status = new Status(Status.ERROR, CobolCore.getPluginId(), 1,
						CobolCore.getResourceString("BuildMultiProcessHanlder.internal_error"), e); //$NON-NLS-1$
				CobolCore.getPlugin().getLog().log(status);
				return null;
			}

			final String projectPath = getProject().getLocation().toPortableString();
			final String elasticCobolCommand = CobolCore.getPlugin().getElasticCobolCommand();
			// Add the quotes around elastic cobol command if not already there
			String elasticCobolCmd = elasticCobolCommand;
			// The command is wrapped in quotes only when it is non-empty, does not already start
			// with a quote, and contains a space. For example, C:\Program Files\ec\cobol.exe
			// becomes "C:\Program Files\ec\cobol.exe", so the shell keeps it as one token.
			if (elasticCobolCmd != null && elasticCobolCmd.length() > 0 && elasticCobolCmd.charAt(0) != '\"'
					&& elasticCobolCmd.indexOf(' ') >= 0)
				elasticCobolCmd = '\"' + elasticCobolCmd + '\"';

			// The regex removes the leading segment of the workspace-relative path up to the next
			// slash. For example, /MyProj/bin becomes /bin, and that is appended to the project's
			// file-system location.
			final String buildOutFolder = projectPath
					+ CobolCore.getBuildOutputFolder(getProject()).replaceFirst("^(/.+?)(?=/)", "");
			final String resourcesPath = projectPath
					+ CobolCore.getResourcesFolder(getProject()).replaceFirst("^(/.+?)(?=/)", "");

			final String copyPath;
			IFolder copylibLink = getProject().getFolder("copylib");
			// A linked copylib folder may live outside the project, so its own location is used
			// rather than a path built from the project root.
			if (copylibLink.isLinked()) {
				copyPath = copylibLink.getLocation().toOSString();
			} else {
				copyPath = projectPath
						+ CobolCore.getCobolCopyFolder(getProject()).replaceFirst("^(/.+?)(?=/)", "");
			}

			final String cobolFolderPath;
			IFolder cobolsrcLink = getProject().getFolder("cobol_source");
			// The same linked-folder rule applies to the source folder, which decides where the
			// .cbl scan below starts.
			if (cobolsrcLink.isLinked()) {
				cobolFolderPath = cobolsrcLink.getLocation().toOSString();
			} else {
				cobolFolderPath = projectPath
						+ CobolCore.getCobolSourceFolder(getProject()).replaceFirst("^(/.+?)(?=/)", "");
			}

			final String intermediateFolderPath = projectPath
					+ CobolCore.getBuildIntermediateFolder(getProject()).replaceFirst("^(/.+?)(?=/)", "");

			String[] envVars = ResourceOptions.getEclipseEnv(project);
			String[] envVals;
			for (String entry : envVars) {
				// Only the text before the first and second '=' is used. For example, A=b=c sets A
				// to b, and an entry with no '=' is skipped.
				envVals = entry.split("=");
				if (envVals.length > 1)
					System.setProperty(envVals[0], envVals[1]);
			}

			String compilerClasspath = "";

			// make sure ecobol.dir exists
			if (!(new File(resourcesPath + File.separator + "ecobol.dir")).exists()) {
				MessageBox messageBox = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR);
				messageBox.setText("Missing ecobol.dir file");
				messageBox.setMessage("Multiprocessor build requires using an ecobol.dir file."
						+ System.lineSeparator()
						+ "Please include directives in ecobol.dir file to project resources folder.");
				messageBox.open();
				return null;
			}
			// Shared by every command line, so each compile reads directives from the same
			// resources folder.
			final String ecoboldirOption = "-out:ecoboldir \"" + resourcesPath + "\"";
			// Here is the logic to get each input source file
			// find all .cbl files
			List<String> cobolList2 = null;
			// Files.walk descends into subfolders. The suffix match is case-sensitive, so only
			// .cbl and .CBL are picked up, not mixed case.
			try (Stream<Path> walk = Files.walk(Paths.get(cobolFolderPath))) {
				cobolList2 = walk.map(x -> x.toString())
						.filter(f -> f.endsWith(".cbl") || f.endsWith(".CBL"))
						.collect(Collectors.toList());
			} catch (IOException ex) {
				CobolPlugin.log(ex);
				MessageDialog.openError(Display.getCurrent().getActiveShell(), 
						"COBOL IDE", "Failed to scan COBOL folder - see Error Log");
			}
			// A null list means the scan failed and was already reported; an empty list still goes
			// on to the build.
			if (cobolList2 == null)
				return null;

			final List<String> finalCobolList = cobolList2;
			
			List<String> allCmds = new ArrayList<String>();
			// create compile commands array, one command per source file
			for (String cobolName : finalCobolList) {
				// <compiler> -source:copypath copypath -out:ecoboldir resourcespath
				// -out:java -out:dir intermediatetree cobolname
				allCmds.add(elasticCobolCmd + " -source:copypath \"" + copyPath + "\" " + ecoboldirOption
						+ " -out:java " + "-out:dir \"" + intermediateFolderPath + "\" \"" + cobolName + "\"");
			}
			
			final List<String> finalAllCmds = allCmds;
			// The console is looked up before the background run so the runnable and buildAll
			// write to the same instance.
			final MessageConsole myConsole = findConsole(CONSOLE_NAME);
			
			// Start job and display progress
			IRunnableWithProgress op = new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) {
					monitor.setTaskName("Compiling COBOL sources...");
					
					// The task total is 6 units: buildAll reports 2 and then 1, and run adds 1
					// after buildAll returns.
					monitor.beginTask(LocaleMessages.BuildAllMultiProcess_Building, 6);			

					try {
						buildAll(finalAllCmds,cobolFolderPath,buildOutFolder,intermediateFolderPath, myConsole, monitor);
					} catch (InterruptedException e) {
					} catch (java.util.concurrent.ExecutionException e) {
						Status status = new Status(Status.ERROR, CobolCore.getPluginId(), 1,
								CobolCore.getResourceString("BuildMultiProcessHanlder.internal_error"), e); //$NON-NLS-1$
						CobolCore.getPlugin().getLog().log(status);
					} catch (CoreException e) {
						Status status = new Status(Status.ERROR, CobolCore.getPluginId(), 1,
								CobolCore.getResourceString("BuildMultiProcessHanlder.internal_error"), e); //$NON-NLS-1$
						CobolCore.getPlugin().getLog().log(status);
					}
					monitor.worked(1);
					monitor.done();
				}
			};
			
			// Wrapping the runnable makes it run as a workspace modify operation, so the file
			// deletions, marker updates and build happen as one workspace operation.
			WorkspaceModifyDelegatingOperation wrapperOp = new WorkspaceModifyDelegatingOperation(op);
			
			ProgressMonitorDialog monitorDlg = new ProgressMonitorDialog(Display.getCurrent().getActiveShell());
			
			try {
				 // The first argument forks the runnable onto a non-UI thread; the second makes
				 // the dialog show a cancel button.
				 monitorDlg.run(true, true, wrapperOp);
 			} catch (InterruptedException e) {
			} catch (InvocationTargetException e) {
				Status status = new Status(Status.ERROR, CobolCore.getPluginId(), 1,
						CobolCore.getResourceString("GenerateFacade.internal_error"), e); //$NON-NLS-1$
				CobolCore.getPlugin().getLog().log(status);
			}			

			final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			final IWorkbenchPage page = window.getActivePage();
			final String id = IConsoleConstants.ID_CONSOLE_VIEW;
			// showView opens or activates the console view, and display then brings the build
			// console to the front.
			final IConsoleView view = (IConsoleView) page.showView(id);
			view.display(myConsole);
		} catch (final Exception e) {
				CobolPlugin.log(e);
				MessageDialog.openError(Display.getCurrent().getActiveShell(), 
						"COBOL IDE", "Build All failed - see Error Log");
		}
		finally {
			// findMember takes the workspace-relative folder path and returns null when no
			// resource exists there, hence the null check.
			final String intermediatefolder = CobolCore.getBuildIntermediateFolder(getProject());
			IFolder buildifolder = (IFolder) ResourcesPlugin.getWorkspace().getRoot().findMember(intermediatefolder);
			try {
				if(buildifolder != null) buildifolder.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
			} catch (CoreException e) {
				Status status = new Status(Status.ERROR, CobolCore.getPluginId(), 1,
						CobolCore.getResourceString("BuildMultiProcessHanlder.internal_error"), e); //$NON-NLS-1$
				CobolCore.getPlugin().getLog().log(status);
			}			
		}
		return null;
	}
	
	/** fork/join on list of commands, do Eclipse marker put-ups, and kick off Java compile */
	private void buildAll(List<String> allCmds, String cobolFolderPath, String buildOutFolder,
			String intermediateFolderPath, MessageConsole myConsole, IProgressMonitor monitor) throws InterruptedException, java.util.concurrent.ExecutionException, CoreException {
		
		// File.delete removes only direct children of each folder, and non-empty subdirectories
		// are left in place.
		monitor.worked(2);

		// delete all output and intermediate files
	    File[] outFiles = new File(buildOutFolder).listFiles();
	    if (outFiles != null) Arrays.stream(outFiles).forEach(File::delete);
	    File[] intermediateFiles = new File(intermediateFolderPath).listFiles();
	    if (intermediateFiles != null) Arrays.stream(intermediateFiles).forEach(File::delete);

		// Get the number of CPU cores
		int nCores = Runtime.getRuntime().availableProcessors();

		// Assign the file list to thread list. Divide equally
		int partition = allCmds.size() / nCores + nCores;

		AtomicInteger counter = new AtomicInteger();
		// The counter gives each command its index, and integer division by partition maps
		// consecutive indexes to the same group key.
		Collection<List<String>> groups = allCmds.stream()
		        .collect(Collectors.groupingBy(x -> counter.getAndIncrement()/partition))
		        .values();
		
		final List<ProcessTask> tasks = new ArrayList<>();
		for (List<String> subList : groups) {
			ProcessTask t = new ProcessTask(subList);
			tasks.add(t);
		}
		
		// Excute the ProcessTask's concurrently
    	ExecutorService executor = Executors.newFixedThreadPool(nCores);
		List<Future<List<String>>> futureList = null;
	    try
	    {
	    	// invokeAll blocks until every task has finished and returns one future per task, in
	    	// task order.
	    	futureList = executor.invokeAll(tasks);
	    	setResultList(futureList);
	    } catch (InterruptedException iEX) {
			CobolPlugin.log(iEX);
			MessageDialog.openError(Display.getCurrent().getActiveShell(), 
					"COBOL IDE", "Build was interrupted - results may be incomplete");
	    }
	    finally
	    {
	    	// shutdown releases the pool threads; all tasks are already complete by this point.
	    	executor.shutdown();
		}

		monitor.worked(1);

		// Display output logs and add markers
		List<Future<List<String>>> resultListThreads = getResultList();
		final MessageConsoleStream errorStream = myConsole.newMessageStream();
		Map<String,List<String>> errorMap = new HashMap<String,List<String>>();
		// Matches an EC code of four digits followed by E, W or S, with a space on each side.
		final Pattern pattern = Pattern.compile(" EC[0-9]{4}(E|W|S) ");
		for (int i = 0; i < resultListThreads.size(); i++) {
			// get does not wait here, since invokeAll has already completed, but it rethrows a
			// task's failure as ExecutionException.
			List<String> resultList = resultListThreads.get(i).get();
			for (String l : resultList) {
				errorStream.println(l);
				final Matcher m = pattern.matcher(l);
				if (m.find()) {
					// The greedy match keeps everything up to the last .cbl or .CBL in the line.
					// For example, /src/a.cbl(12) EC1001E text becomes /src/a.cbl. A line without
					// that suffix is kept whole as its own key.
					final String filename = l.replaceFirst("^(.*\\.(cbl|CBL)).*", "$1");
					List<String> errorMsg = errorMap.get(filename);
					if (errorMsg == null) {
						errorMsg = new ArrayList<String>();
						errorMap.put(filename, errorMsg);
					}
					errorMsg.add(l);
				}
			}
		}
		// Slots are filled only for files whose problem array is not null, so trailing entries may
		// stay null.
		CompilationResult[] results =  new CompilationResult[errorMap.size()]; 
		int errFileCnt = 0;
		int recordNo = 0;
		int probCnt = 0;
		for (Map.Entry<String, List<String>> entry : errorMap.entrySet()) {
			final String filename = entry.getKey();
			// recordNo counts every map entry, including ones skipped below.
			recordNo++;
			probCnt = entry.getValue().size();
			IFile ifile = null;
			final URI fileUri = new File(filename).toURI();
			// The first workspace file mapped to this location is used. If the file lies outside
			// the workspace, ifile stays null.
			IFile[] candidates = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(fileUri);
			if (candidates != null && candidates.length > 0) {
				ifile = candidates[0];
			}
			final CompilationResult result = new CompilationResult(ifile, recordNo, probCnt);
			final DefaultProblemFactory problemFactory = new DefaultProblemFactory();
			final String[] errMsgs = entry.getValue().toArray(new String[entry.getValue().size()]);
			final IProblem[] errs = problemFactory.createProblemArray(errMsgs);
			if (errs == null) {
				continue;
			}
			result.record(errs);
			// Marker refresh happens per file right after recording, so each source shows only the
			// problems parsed from this build's output.
			result.refreshMarkers();
			results[errFileCnt] = result;
			errFileCnt++;
		}
		
		// Start running java compiler 
		monitor.setTaskName("Compiling Java sources...");
		// The refresh lets the workspace see the Java files the COBOL compiler wrote before the
		// Java builder runs.
		getProject().refreshLocal(IResource.DEPTH_INFINITE, monitor);
		// Runs only the JDT Java builder as a full build, not every builder configured on the
		// project.
		getProject().build(IncrementalProjectBuilder.FULL_BUILD, "org.eclipse.jdt.core.javabuilder", null, monitor);
		
	}

	private MessageConsole findConsole(String name) {
		final ConsolePlugin plugin = ConsolePlugin.getDefault();
		final IConsoleManager conMan = plugin.getConsoleManager();
		final IConsole[] existing = conMan.getConsoles();
		// The first console with an equal name is reused and cast to MessageConsole. Otherwise a
		// new one is created and registered with the console manager.
		for (int i = 0; i < existing.length; i++)
			if (name.equals(existing[i].getName()))
				return (MessageConsole) existing[i];
		// no console found, create a new one
		final MessageConsole myConsole = new MessageConsole(name, null);
		conMan.addConsoles(new IConsole[] { myConsole });
		return myConsole;
	}

	private IProject getProject() {
		return project;
	}

	private void setProject(IProject project) {
		this.project = project;
	}

	public List<Future<List<String>>> getResultList() {
		return resultList;
	}

	public void setResultList(List<Future<List<String>>> resultList) {
		this.resultList = resultList;
	}

}
