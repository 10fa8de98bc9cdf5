package com.welbenex.ecd.internal.ui.wizards;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.ui.CobolPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.wizard.IWizardContainer;

/**
 * What the COBOL resource export writes (settings of the two export pages): the resources, the
 * .jar/.war location and options, the main class, the launch configuration, the stubs and the
 * runtime elements to include.
 * <p>
 * The runtime elements are the classes of the COBOL runtime jar ({@code elastic_cobol/ecobol.jar}
 * under the core plug-in folder, as the record editor loads it): a category is a package right under
 * {@code com/welbenex/ecs/}, a subcategory "category.Class" a top-level class in or below it.
 */
public class ArchivePackage {

	/**
	 * This path is relative to the core plug-in folder and joined as a File, so it uses the
	 * platform separator.
	 */
	static final String RUNTIME_JAR = "elastic_cobol" + File.separator + "ecobol.jar"; //$NON-NLS-1$
	/**
	 * Jar entry names always use '/'. The trailing slash makes the prefix test match only this
	 * package and the packages below it.
	 */
	static final String RUNTIME_ROOT = "com/welbenex/ecs/"; //$NON-NLS-1$

	public boolean cloudDeploy = false;
	public String cloudDeployDNS;
	public String cloudDeployPort;
	public String cloudDeployWarLocation;
	public IPath licenseLocation = new Path(""); //$NON-NLS-1$

	private IResource[] archiveResources;
	private IPath archiveLocation;
	private String directoryName;
	private boolean compressArchive = true;
	private boolean overwriteWithoutWarning = false;
	private boolean copyJarDependencies;
	private boolean generateScriptStub;
	private boolean generateHtmlStub;
	private boolean generateWar;
	private boolean htmlStubUsesJavaPlugin;
	private boolean includeRuntimeElements;
	private List<String> selectedRuntimeElements = new ArrayList<String>();
	private IType mainClass;
	private ILaunchConfiguration launchConfiguration;
	private String runConfig;

	private final File runtimeJar;
	/** The top-level classes of the runtime jar, dotted below com.welbenex.ecs; read once. */
	private TreeSet<String> runtimeClasses;

	public ArchivePackage() {
		// With no core plug-in or no plug-in folder, runtimeJar stays null and every runtime list
		// is empty.
		String dir = CobolCore.getCobolCore() == null ? null : CobolCore.getCobolCore().getPluginDir();
		runtimeJar = dir == null ? null : new File(dir, RUNTIME_JAR);
	}

	/** An archive package whose runtime elements come from the given runtime jar. */
	ArchivePackage(File runtimeJar) {
		this.runtimeJar = runtimeJar;
	}

	public File getRuntimeJar() {
		return runtimeJar;
	}

	public IResource[] getArchiveResources() {
		return archiveResources;
	}

	public void setArchiveResources(IResource[] resources) {
		archiveResources = resources;
	}

	public IPath getArchiveLocation() {
		return archiveLocation;
	}

	public void setArchiveLocation(IPath location) {
		archiveLocation = location;
	}

	public String getDirectoryName() {
		return directoryName;
	}

	public void setDirectoryName(String name) {
		directoryName = name;
	}

	public IPath getLicenseLocation() {
		return licenseLocation;
	}

	public void setLicenseLocation(IPath location) {
		licenseLocation = location;
	}

	public boolean isCompressed() {
		return compressArchive;
	}

	public void setCompressArchive(boolean compress) {
		compressArchive = compress;
	}

	public boolean allowOverwrite() {
		return overwriteWithoutWarning;
	}

	public void setOverwriteExistingArchiveWithoutWarning(boolean overwrite) {
		overwriteWithoutWarning = overwrite;
	}

	/** The archive is a web archive when its location ends in .war. */
	public boolean isWARFile() {
		return archiveLocation != null && "war".equalsIgnoreCase(archiveLocation.getFileExtension()); //$NON-NLS-1$
	}

	public boolean getCopyJarDependencies() {
		return copyJarDependencies;
	}

	public void setCopyJarDependencies(boolean copy) {
		copyJarDependencies = copy;
	}

	public boolean getGenerateScriptStub() {
		return generateScriptStub;
	}

	public void setGenerateScriptStub(boolean generate) {
		generateScriptStub = generate;
	}

	public void setGenerateHtmlStub(boolean generate) {
		generateHtmlStub = generate;
	}

	public void setGenerateWar(boolean generate) {
		generateWar = generate;
	}

	public void setHtmlStubUsesJavaPlugin(boolean use) {
		htmlStubUsesJavaPlugin = use;
	}

	public boolean getIncludeRuntimeElementsInArchive() {
		return includeRuntimeElements;
	}

	public void setIncludeRuntimeElementsInArchive(boolean include) {
		includeRuntimeElements = include;
	}

	public List<String> getSelectedRuntimeElements() {
		return selectedRuntimeElements;
	}

	public void setSelectedRuntimeElements(List<String> elements) {
		// Null becomes an empty list, so isSelectedRuntimeEntry can call contains without a check.
		// The given list itself is kept, so later changes by the caller show here.
		selectedRuntimeElements = elements == null ? new ArrayList<String>() : elements;
	}

	public IType getMainClass() {
		return mainClass;
	}

	public void setMainClass(IType type) {
		mainClass = type;
	}

	/** The fully qualified main class name, or "" when there is none. */
	public String getMainClassName() {
		return mainClass == null ? "" : mainClass.getFullyQualifiedName(); //$NON-NLS-1$
	}

	public ILaunchConfiguration getLaunchConfiguration() {
		return launchConfiguration;
	}

	public void setLaunchConfiguration(ILaunchConfiguration configuration) {
		launchConfiguration = configuration;
	}

	/** The chosen run configuration as "project:configuration", or null. */
	public String getRunConfig() {
		return runConfig;
	}

	public void setRunConfig(String config) {
		runConfig = config;
	}

	/**
	 * No main class is valid (the archive gets no Main-Class). A main class must exist, have a
	 * main method and belong to a project whose resources are exported.
	 */
	public boolean isMainClassValid(IWizardContainer container) {
		if (mainClass == null) {
			return true;
		}
		try {
			if (!mainClass.exists()) {
				return false;
			}
			boolean hasMain = false;
			for (IMethod method : mainClass.getMethods()) {
				hasMain |= isMainMethod(method);
			}
			// Without any exported resources, no project can match, so a main class is invalid.
			if (!hasMain || archiveResources == null) {
				return false;
			}
			IProject project = mainClass.getJavaProject().getProject();
			for (IResource resource : archiveResources) {
				// Null entries are skipped. One resource from the main class's project is enough.
				if (resource != null && project.equals(resource.getProject())) {
					return true;
				}
			}
		} catch (JavaModelException e) {
			// A Java model error is logged and the main class counts as invalid.
			CobolPlugin.log(e);
		}
		return false;
	}

	/** public static void main(String[]) */
	public static boolean isMainMethod(IMethod method) throws JavaModelException {
		return method.isMainMethod();
	}

	/** The runtime packages right under com.welbenex.ecs, or null when there is no runtime jar. */
	public String[] getAllCategories() {
		TreeSet<String> categories = new TreeSet<String>();
		for (String c : getRuntimeClasses()) {
			// Every name from runtimeClassOf holds a dot, so this cut is the first package, e.g.
			// "exec.sub.Cls" gives "exec".
			categories.add(c.substring(0, c.indexOf('.')));
		}
		// This returns null, not an empty array, both without a jar and when the jar has no
		// classes under the root.
		return categories.isEmpty() ? null : categories.toArray(new String[0]);
	}

	/** The classes of the category, named below it ("Variable", "sub.Cls"), or null when none. */
	public String[] getAllSubcategories(String category) {
		List<String> subcategories = new ArrayList<String>();
		for (String c : getRuntimeClasses()) {
			// The appended dot keeps category "exec" from matching "execx.Foo". For example,
			// "exec.sub.Cls" yields "sub.Cls".
			if (c.startsWith(category + '.')) {
				subcategories.add(c.substring(category.length() + 1));
			}
		}
		return subcategories.isEmpty() ? null : subcategories.toArray(new String[0]);
	}

	/** The last name of the element: "exec" for "exec", "Variable" for "exec.Variable". */
	public String getShortDescription(String element) {
		// A name without a dot gives lastIndexOf -1, so the whole name is returned.
		return element.substring(element.lastIndexOf('.') + 1);
	}

	/** The full name of a class element; for a category its package and number of classes. */
	public String getLongDescription(String element) {
		// For example, "exec.Variable" gives "com.welbenex.ecs.exec.Variable", and "exec" with 12
		// classes gives "com.welbenex.ecs.exec: 12 runtime classes".
		String name = RUNTIME_ROOT.replace('/', '.') + element;
		if (element.indexOf('.') >= 0) {
			return name;
		}
		String[] classes = getAllSubcategories(element);
		return name + ": " + (classes == null ? 0 : classes.length) + " runtime classes"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Whether a runtime jar entry belongs to a selected element: a class element takes its class
	 * file and those of its nested classes.
	 */
	boolean isSelectedRuntimeEntry(String entryName) {
		String c = runtimeClassOf(entryName);
		// An entry matches only when its whole top-level class name is in the selection.
		return c != null && selectedRuntimeElements.contains(c);
	}

	/** "exec.Variable" for com/welbenex/ecs/exec/Variable$1.class; null outside the runtime packages. */
	private static String runtimeClassOf(String entryName) {
		if (!entryName.startsWith(RUNTIME_ROOT) || !entryName.endsWith(".class") //$NON-NLS-1$
				|| entryName.lastIndexOf('/') <= RUNTIME_ROOT.length()) {
			return null;
		}
		String c = entryName.substring(RUNTIME_ROOT.length(), entryName.length() - ".class".length()); //$NON-NLS-1$
		// Nested and anonymous classes fold into their top-level class, e.g. "exec/Variable$1"
		// becomes "exec/Variable".
		if (c.indexOf('$') >= 0) {
			c = c.substring(0, c.indexOf('$'));
		}
		return c.replace('/', '.');
	}

	private TreeSet<String> getRuntimeClasses() {
		// The set is read lazily once per instance. A missing jar leaves an empty set, and a read
		// error leaves what was read so far; either is kept and not retried.
		if (runtimeClasses == null) {
			runtimeClasses = new TreeSet<String>();
			if (runtimeJar != null && runtimeJar.isFile()) {
				try (JarFile jar = new JarFile(runtimeJar)) {
					for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements();) {
						String c = runtimeClassOf(en.nextElement().getName());
						if (c != null) {
							runtimeClasses.add(c);
						}
					}
				} catch (IOException e) {
					CobolPlugin.log(e);
				}
			}
		}
		return runtimeClasses;
	}
}
