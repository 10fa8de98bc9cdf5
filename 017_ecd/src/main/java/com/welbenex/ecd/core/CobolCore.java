package com.welbenex.ecd.core;

import com.welbenex.ecd.internal.core.CobolModelManager;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceFilterDescription;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.BundleContext;

/**
 * Activator of the com.welbenex.ecd.core bundle: compiler settings, COBOL project conventions
 * (nature, folders, file tables), SMAP program info and the mapping from COBOL files to the Java
 * the compiler generated.
 */
public class CobolCore extends Plugin {

	public static final String PLUGIN_ID = "com.welbenex.ecd.core"; //$NON-NLS-1$
	public static final String NATURE_ID = PLUGIN_ID + ".cobolnature"; //$NON-NLS-1$
	public static final String BUILDER_ID = PLUGIN_ID + ".cobolbuilder"; //$NON-NLS-1$
	/** problem marker type of the compiler diagnostics */
	public static final String PROBLEM_MARKER = PLUGIN_ID + ".problem"; //$NON-NLS-1$

	/** instance preferences of the compiler install */
	public static final String PREF_COBOL_COMMAND = "cobol_command"; //$NON-NLS-1$
	public static final String PREF_COBOL_HOME = "cobol_home"; //$NON-NLS-1$

	/** project preferences naming the COBOL project folders */
	public static final String SRC_FOLDER = "cobol_srcfolder_name"; //$NON-NLS-1$
	public static final String COPY_FOLDER = "cobol_copyfolder_name"; //$NON-NLS-1$
	public static final String INTER_FOLDER = "cobol_interfolder_name"; //$NON-NLS-1$
	public static final String OUT_FOLDER = "cobol_outfolder_name"; //$NON-NLS-1$
	public static final String RES_FOLDER = "cobol_resfolder_name"; //$NON-NLS-1$
	public static final String JAVA_FOLDER = "cobol_javafolder_name"; //$NON-NLS-1$
	public static final String LIST_FOLDER = "cobol_listfolder_name"; //$NON-NLS-1$
	public static final String WORK_FOLDER = "cobol_workfolder_name"; //$NON-NLS-1$
	/**
	 * Folder names used when the project preference is unset.
	 */
	private static final Map<String, String> FOLDER_DEFAULTS = new HashMap<String, String>();
	static {
		FOLDER_DEFAULTS.put(SRC_FOLDER, "cobol_source"); //$NON-NLS-1$
		FOLDER_DEFAULTS.put(COPY_FOLDER, "copylib"); //$NON-NLS-1$
		FOLDER_DEFAULTS.put(INTER_FOLDER, "cobol_java"); //$NON-NLS-1$
		FOLDER_DEFAULTS.put(OUT_FOLDER, ".executable"); //$NON-NLS-1$
		FOLDER_DEFAULTS.put(RES_FOLDER, "resources"); //$NON-NLS-1$
		FOLDER_DEFAULTS.put(JAVA_FOLDER, "src"); //$NON-NLS-1$
		FOLDER_DEFAULTS.put(LIST_FOLDER, "listing"); //$NON-NLS-1$
		FOLDER_DEFAULTS.put(WORK_FOLDER, ""); //$NON-NLS-1$
	}

	public static boolean debugMode = false;
	/**
	 * Auto-flush, so debug lines show up at once.
	 */
	public static PrintWriter debugPrintWriter = new PrintWriter(System.out, true);

	/** extensions (with the dot) of COBOL program sources */
	public static Set<String> fileTypeExts = new HashSet<String>(Arrays.asList(".cbl", ".CBL", ".cob", ".COB")); //$NON-NLS-1$
	/** extensions of files the build writes, never taken for COBOL or copy files */
	public static Set<String> systemFileExt = new HashSet<String>(Arrays.asList("java", "class", "smap", "omap", "lst", "jar")); //$NON-NLS-1$

	private static CobolCore plugin;
	private static ResourceBundle resourceBundle;
	/**
	 * Caches keyed by project or file. Entries are added here and never removed by this class.
	 */
	private static final Map<IProject, CobolProjectInfo> projectInfos = new HashMap<IProject, CobolProjectInfo>();
	private static final Map<String, CobolSmapProgInfo> smapInfos = new HashMap<String, CobolSmapProgInfo>();
	private static final List<IResourceFilterDescription> buildFilters = new ArrayList<IResourceFilterDescription>();
	private static final List<CobolBuildCompletionListener> buildListeners = new ArrayList<CobolBuildCompletionListener>();
	private static final Map<String, SortedMap<Integer, Integer>> projectionInfos = new HashMap<String, SortedMap<Integer, Integer>>();
	private static final Map<String, Long> projectionTimes = new HashMap<String, Long>();
	private static final Map<String, ArrayList<Integer>> collapsedAnnots = new HashMap<String, ArrayList<Integer>>();
	private static String cmdID;

	public CobolCore() {
		// The framework creates the activator. Until then getPlugin() returns null and log()
		// writes to stderr.
		plugin = this;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Debugging is on with the platform debug flag or with the option PLUGIN_ID/debug set to
		// "true".
		debugMode = isDebugging() || "true".equalsIgnoreCase(Platform.getDebugOption(PLUGIN_ID + "/debug")); //$NON-NLS-1$ //$NON-NLS-2$
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		CobolModelManager manager = CobolModelManager.getCobolModelManager();
		// Only pre-close, pre-build and post-build events reach the manager.
		workspace.addResourceChangeListener(manager,
				IResourceChangeEvent.PRE_CLOSE | IResourceChangeEvent.PRE_BUILD | IResourceChangeEvent.POST_BUILD);
		workspace.addSaveParticipant(PLUGIN_ID, manager);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Undoes start(): the listener and save participant are removed before the manager shuts
		// down, and super.stop() runs last.
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		CobolModelManager manager = CobolModelManager.getCobolModelManager();
		workspace.removeResourceChangeListener(manager);
		workspace.removeSaveParticipant(PLUGIN_ID);
		manager.shutdown(workspace);
		super.stop(context);
	}

	public static CobolCore getPlugin() {
		return plugin;
	}

	public static CobolCore getCobolCore() {
		return plugin;
	}

	public static String getPluginId() {
		return PLUGIN_ID;
	}

	/** The compiler command: preference cobol_command, else <COBOL home>/bin/ecobol, else ecobol on the PATH. */
	public String getElasticCobolCommand() {
		String home = getElasticCobolHome();
		// A set cobol_command always wins. Otherwise, with a home of "/opt/cobol" on Linux the
		// command is "/opt/cobol/bin/ecobol"; without a home it is plain "ecobol".
		String def = home == null || home.isEmpty() ? "ecobol" : home + File.separator + "bin" + File.separator + "ecobol"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return Platform.getPreferencesService().getString(PLUGIN_ID, PREF_COBOL_COMMAND, def, null);
	}

	/** The compiler install folder: preference cobol_home, else the COBOL_HOME environment variable. */
	public String getElasticCobolHome() {
		// Null when neither the preference nor COBOL_HOME is set.
		return Platform.getPreferencesService().getString(PLUGIN_ID, PREF_COBOL_HOME, System.getenv("COBOL_HOME"), null); //$NON-NLS-1$
	}

	/** The bundle root as an OS path without a trailing separator, or null. */
	public String getPluginDir() {
		try {
			// toFileURL may unpack the bundle to disk. Any failure, including a null entry, yields
			// null.
			String s = new File(FileLocator.toFileURL(getBundle().getEntry("/")).getFile()).getCanonicalPath(); //$NON-NLS-1$
			return s.endsWith(File.separator) ? s.substring(0, s.length() - 1) : s;
		} catch (Exception e) {
			return null;
		}
	}

	// ---------------------------------------------------------------- logging

	public static void debug(String message) {
		debugPrintWriter.println(message);
	}

	public static void log(IStatus status) {
		if (plugin != null) {
			plugin.getLog().log(status);
		} else {
			System.err.println(status);
			if (status.getException() != null) {
				status.getException().printStackTrace();
			}
		}
	}

	public static void log(Throwable e) {
		// Message from the resource bundle, or the key itself when it is missing.
		log(new Status(IStatus.ERROR, PLUGIN_ID, 1, getResourceString("CobolCore.internal_error"), e)); //$NON-NLS-1$
	}

	public static void logInfo(String message) {
		log(new Status(IStatus.INFO, PLUGIN_ID, message));
	}

	public static String getResourceString(String key) {
		try {
			// The bundle is loaded on first use. A missing key returns the key, so callers always
			// get text.
			if (resourceBundle == null) {
				resourceBundle = ResourceBundle.getBundle("com.welbenex.ecd.core.CobolCoreResources"); //$NON-NLS-1$
			}
			return resourceBundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	public static String arrayToString(String[] a) {
		return a == null ? "null" : Arrays.toString(a); //$NON-NLS-1$
	}

	/** Paths holding spaces are passed quoted on the platforms whose shells split them. */
	public static boolean spacesAllowedInPath() {
		// False only on Windows.
		return !Platform.OS_WIN32.equals(Platform.getOS());
	}

	public static void setCmdID(String id) {
		cmdID = id;
		if (debugMode) {
			debug("CobolCore.setCmdID(): " + cmdID); //$NON-NLS-1$
		}
	}

	// ---------------------------------------------------------------- projects and folders

	public static boolean isCobolProject(IProject project) {
		try {
			// Closed projects, and projects whose nature cannot be read, count as non-COBOL.
			return project != null && project.isOpen() && project.hasNature(NATURE_ID);
		} catch (CoreException e) {
			return false;
		}
	}

	public static boolean isCobolProject(IResource resource) {
		return resource != null && isCobolProject(resource.getProject());
	}

	/** A COBOL program source: a file of a COBOL project with a COBOL source extension. */
	public static boolean isCobolFile(IResource resource) {
		if (!(resource instanceof IFile) || resource.getFileExtension() == null) {
			return false;
		}
		// The extension is compared with the dot and by exact case: ".cbl" and ".CBL" match,
		// ".Cbl" does not.
		return fileTypeExts.contains("." + resource.getFileExtension()) && isCobolProject(resource); //$NON-NLS-1$
	}

	/** The tables of a COBOL project, loaded once; null for other projects. */
	public static CobolProjectInfo getProjectInfo(IProject project) {
		if (!isCobolProject(project)) {
			return null;
		}
		// The lock makes each project's tables load once. The constructor reads the tables file
		// while holding it.
		synchronized (projectInfos) {
			CobolProjectInfo info = projectInfos.get(project);
			if (info == null) {
				info = new CobolProjectInfo(project);
				projectInfos.put(project, info);
			}
			return info;
		}
	}

	/** The project-relative name of a COBOL folder, from the project preference key. */
	public static String getCobolFolderName(IProject project, String key) {
		// Falls back to FOLDER_DEFAULTS; a key not in that table falls back to null.
		return new ProjectScope(project).getNode(PLUGIN_ID).get(key, FOLDER_DEFAULTS.get(key));
	}

	private static String folderPath(IProject project, String key) {
		// A workspace path: project "proj" with default settings gives "/proj/cobol_source".
		return project.getFullPath().append(getCobolFolderName(project, key)).toString();
	}

	public static String getCobolSourceFolder(IProject project) {
		return folderPath(project, SRC_FOLDER);
	}

	public static String getCobolCopyFolder(IProject project) {
		return folderPath(project, COPY_FOLDER);
	}

	/**
	 * The same folder as getCobolCopyFolder().
	 */
	public static String getCopylibFolder(IProject project) {
		return folderPath(project, COPY_FOLDER);
	}

	public static String getBuildIntermediateFolder(IProject project) {
		return folderPath(project, INTER_FOLDER);
	}

	public static String getBuildOutputFolder(IProject project) {
		return folderPath(project, OUT_FOLDER);
	}

	public static String getResourcesFolder(IProject project) {
		return folderPath(project, RES_FOLDER);
	}

	public static String getJavaSourceFolder(IProject project) {
		return folderPath(project, JAVA_FOLDER);
	}

	public static String getListingFolder(IProject project) {
		return folderPath(project, LIST_FOLDER);
	}

	public static String getWorkingDirFolder(IProject project) {
		return folderPath(project, WORK_FOLDER);
	}

	/** The resource at a workspace path, or at a path relative to the project. */
	public static IResource getFolderResource(IProject project, String path) {
		IPath p = new Path(path);
		// An absolute path is taken from the workspace root. Null when nothing is there.
		return p.isAbsolute() ? project.getWorkspace().getRoot().findMember(p) : project.findMember(p);
	}

	/**
	 * The COBOL source of the project named by its file name, with or without extension (a
	 * launch names the program, a SMAP names the file); null when there is none.
	 */
	public static IResource getCobolFileWithName(IProject project, String name) {
		if (project == null || name == null || !project.isAccessible()) {
			return null;
		}
		// Only the last extension is stripped, and a leading dot does not count as one:
		// "PAYROLL.cbl" gives "PAYROLL".
		String base = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
		final IResource[] found = new IResource[1];
		try {
			project.accept((IResourceProxy proxy) -> {
				// Once a file is found, no further folders are entered; the first match in visit
				// order wins.
				if (found[0] != null) {
					return false;
				}
				if (proxy.getType() == IResource.FILE) {
					String n = proxy.getName();
					int dot = n.lastIndexOf('.');
					// An exact name, or the base name ignoring case: "payroll" finds
					// "PAYROLL.cob". Only files with a COBOL extension qualify.
					if (dot > 0 && fileTypeExts.contains(n.substring(dot))
							&& (n.equals(name) || n.substring(0, dot).equalsIgnoreCase(base))) {
						found[0] = proxy.requestResource();
					}
				}
				return true;
			}, IResource.NONE);
		} catch (CoreException e) {
			log(e);
		}
		return found[0];
	}

	public static List<IResourceFilterDescription> getBuildFilters() {
		return buildFilters;
	}

	// ---------------------------------------------------------------- generated Java

	/**
	 * The compilation units generated from a COBOL file (its targets in the project tables). With
	 * mainOnly, the units named after the COBOL file when there are such; null when the file has no
	 * generated Java.
	 */
	public static ICompilationUnit[] getJavaElements(IResource cobolFile, boolean mainOnly) {
		if (cobolFile == null) {
			return null;
		}
		CobolProjectInfo info = getProjectInfo(cobolFile.getProject());
		String[] targets = info == null ? null : info.getSourceTargets(cobolFile);
		if (targets == null || targets.length == 0) {
			return null;
		}
		String base = cobolFile.getName();
		if (base.lastIndexOf('.') > 0) {
			base = base.substring(0, base.lastIndexOf('.'));
		}
		List<ICompilationUnit> all = new ArrayList<ICompilationUnit>();
		List<ICompilationUnit> named = new ArrayList<ICompilationUnit>();
		for (String target : targets) {
			// Targets are OS paths. A path outside the workspace has no file and is skipped.
			IFile file = cobolFile.getWorkspace().getRoot().getFileForLocation(new Path(target));
			ICompilationUnit cu = file == null ? null : JavaCore.createCompilationUnitFrom(file);
			if (cu != null && cu.exists()) {
				all.add(cu);
				String n = cu.getElementName();
				// The unit name without its extension is compared to the COBOL base name, ignoring
				// case.
				if (n.substring(0, n.lastIndexOf('.')).equalsIgnoreCase(base)) {
					named.add(cu);
				}
			}
		}
		// If mainOnly is set but no unit carries the file's name, all units are returned.
		List<ICompilationUnit> result = mainOnly && !named.isEmpty() ? named : all;
		return result.isEmpty() ? null : result.toArray(new ICompilationUnit[result.size()]);
	}

	/** The type declaring public static void main(String[]), or null. */
	public static IType getMainMethodType(IType[] types) {
		if (types == null) {
			return null;
		}
		for (IType type : types) {
			try {
				// JDT source methods use unresolved signatures, so String[] is written
				// "[QString;".
				IMethod main = type.getMethod("main", new String[] { "[QString;" }); //$NON-NLS-1$ //$NON-NLS-2$
				if (main.exists() && Flags.isStatic(main.getFlags()) && Flags.isPublic(main.getFlags())) {
					return type;
				}
			} catch (JavaModelException e) {
				log(e);
			}
		}
		return null;
	}

	/** The main type of the Java generated from a COBOL file, or null. */
	public static IType getMainTypeFromCobolFile(IResource cobolFile) {
		ICompilationUnit[] units = getJavaElements(cobolFile, true);
		if (units == null) {
			return null;
		}
		// Fallback: the first type of the first unit that has types, used when no type declares
		// main.
		IType first = null;
		for (ICompilationUnit cu : units) {
			try {
				IType main = getMainMethodType(cu.getTypes());
				if (main != null) {
					return main;
				}
				if (first == null && cu.getTypes().length > 0) {
					first = cu.getTypes()[0];
				}
			} catch (JavaModelException e) {
				log(e);
			}
		}
		return first;
	}

	/** The type generated for a program (PROGRAM-ID) of a COBOL file, else its main type. */
	public static IType getMainTypeFromCobolFilePrg(IResource cobolFile, String programName) {
		ICompilationUnit[] units = getJavaElements(cobolFile, false);
		if (units != null && programName != null) {
			// Hyphens become underscores and case is ignored, so "PAY-CALC" finds type "Pay_Calc".
			String javaName = programName.replace('-', '_');
			for (ICompilationUnit cu : units) {
				try {
					for (IType type : cu.getTypes()) {
						if (type.getElementName().equalsIgnoreCase(javaName)) {
							return type;
						}
					}
				} catch (JavaModelException e) {
					log(e);
				}
			}
		}
		// Also reached when programName is null or no type matches.
		return getMainTypeFromCobolFile(cobolFile);
	}

	/** The procedure type ("..._Prc_") of a COBOL file whose procedure division was split out, or null. */
	public static IType getMainTypeFromSplitCobolFile(IResource cobolFile) {
		ICompilationUnit[] units = getJavaElements(cobolFile, false);
		if (units == null) {
			return null;
		}
		for (ICompilationUnit cu : units) {
			try {
				for (IType type : cu.getTypes()) {
					if (type.getElementName().endsWith("_Prc_")) { //$NON-NLS-1$
						return type;
					}
				}
			} catch (JavaModelException e) {
				log(e);
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- SMAP program info

	public static CobolSmapProgInfo getSmapProgInfo(String smapFile) {
		synchronized (smapInfos) {
			CobolSmapProgInfo info = smapInfos.get(smapFile);
			if (info == null) {
				// Creates the info without raising its use count. createSmapVarInfo raises the
				// count of an existing info.
				info = new CobolSmapProgInfo(smapFile);
				smapInfos.put(smapFile, info);
			}
			return info;
		}
	}

	public static void createSmapVarInfo(String smapFile) {
		synchronized (smapInfos) {
			CobolSmapProgInfo info = smapInfos.get(smapFile);
			if (info == null) {
				smapInfos.put(smapFile, new CobolSmapProgInfo(smapFile));
			} else {
				info.incrementUseCount();
			}
		}
	}

	/**
	 * The compiler directives offered by content assist, one "name^..." entry a line of
	 * etc/directives.txt in the COBOL home; null when the compiler install has none.
	 */
	public static ArrayList<String> getCompilerDirectives() {
		try {
			String home = plugin == null ? null : plugin.getElasticCobolHome();
			File f = home == null ? null : new File(home, "etc" + File.separator + "directives.txt"); //$NON-NLS-1$ //$NON-NLS-2$
			if (f == null || !f.isFile()) {
				return null;
			}
			// One entry per line of the file.
			return new ArrayList<String>(java.nio.file.Files.readAllLines(f.toPath()));
		} catch (Exception e) {
			log(e);
			return null;
		}
	}

	// ---------------------------------------------------------------- build notification

	public static void addBuildCompletionListener(CobolBuildCompletionListener listener) {
		synchronized (buildListeners) {
			if (!buildListeners.contains(listener)) {
				buildListeners.add(listener);
			}
		}
	}

	public static void removeBuildCompletionListener(CobolBuildCompletionListener listener) {
		synchronized (buildListeners) {
			buildListeners.remove(listener);
		}
	}

	/** Tells the listeners that a COBOL file has been built. */
	public static void fireBuildComplete(IResource resource) {
		CobolBuildCompletionListener[] listeners;
		synchronized (buildListeners) {
			// Listeners are copied first, so they can add or remove themselves during the call and
			// are called outside the lock.
			listeners = buildListeners.toArray(new CobolBuildCompletionListener[buildListeners.size()]);
		}
		CobolBuildCompleteEvent event = new CobolBuildCompleteEvent(resource);
		for (CobolBuildCompletionListener l : listeners) {
			l.buildComplete(event);
		}
	}

	// ---------------------------------------------------------------- folding state of the editor

	public static void saveProjectionInfo(String fileKey, SortedMap<Integer, Integer> offsetLenMap, long timeKey) {
		synchronized (projectionInfos) {
			// The regions are copied, so later changes by the caller are not seen. Both maps are
			// guarded by the projectionInfos lock.
			projectionInfos.put(fileKey, new TreeMap<Integer, Integer>(offsetLenMap));
			projectionTimes.put(fileKey, timeKey);
		}
	}

	/** The folding regions saved for the file at that time stamp, or null. */
	public static SortedMap<Integer, Integer> loadProjectionInfo(String fileKey, long timeKey) {
		synchronized (projectionInfos) {
			Long time = projectionTimes.get(fileKey);
			// Regions saved at another time stamp count as stale. The stored map itself is
			// returned, not a copy.
			return time != null && time.longValue() == timeKey ? projectionInfos.get(fileKey) : null;
		}
	}

	public static void saveCollapsedAnnots(String fileKey, ArrayList<Integer> offsets) {
		synchronized (collapsedAnnots) {
			// The list is stored as given, not copied.
			collapsedAnnots.put(fileKey, offsets);
		}
	}

	public static ArrayList<Integer> getCollapsedAnnots(String fileKey) {
		synchronized (collapsedAnnots) {
			return collapsedAnnots.get(fileKey);
		}
	}

	/** Brings the COBOL Variables view to the top of the active page. */
	public static void bringCobolViewToTop() {
		try {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			IWorkbenchPage page = window == null ? null : window.getActivePage();
			if (page != null) {
				// The view is shown without taking focus. Failures such as no running workbench
				// are only logged.
				page.showView("com.welbenex.ecd.debug.ui.views.CobolVariablesView", null, IWorkbenchPage.VIEW_VISIBLE); //$NON-NLS-1$
			}
		} catch (Exception e) {
			log(e);
		}
	}
}
