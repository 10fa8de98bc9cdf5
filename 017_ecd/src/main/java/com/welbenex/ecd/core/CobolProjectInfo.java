/*
 * Keeps three tables in memory, all keyed by OS path strings: each source's copy files, each
 * source's generated files, and each copy file's including sources. The builder clears a source
 * with removeFromTables and then refills its entries from one compile through the set and add
 * methods. Lookups that answer workspace resources map the stored paths back through resource().
 * The constructor loads the tables from the project's working location, and saveTables writes all
 * three back to it as one properties file, with a key prefix per table.
 */
package com.welbenex.ecd.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * The file tables of one COBOL project, keyed by OS paths: each COBOL source with the copy files
 * it includes and the Java files generated from it, and each copy file with the sources that
 * include it. They are kept in the project's working location (cobol-tables.properties).
 */
public class CobolProjectInfo {

	/**
	 * One file per project, kept under the plugin's working location of that project.
	 */
	private static final String TABLES_FILE = "cobol-tables.properties"; //$NON-NLS-1$
	/**
	 * Prefixes that tell the three tables apart in the properties file; a key is a prefix followed
	 * by an OS path, such as copies:/p/cobol_source/PAY.cbl. Properties.store escapes the colon in
	 * keys and load restores it, so the startsWith tests in loadTables still match.
	 */
	private static final String COPIES = "copies:"; //$NON-NLS-1$
	private static final String TARGETS = "targets:"; //$NON-NLS-1$
	private static final String SOURCES = "sources:"; //$NON-NLS-1$

	private final IProject project;
	/**
	 * TreeMap keeps the keys in path order; setSourceCopyfiles removes an entry instead of storing
	 * an empty array.
	 */
	private final Map<String, String[]> sourceCopyfiles = new TreeMap<String, String[]>();
	/**
	 * A source may map to an empty array, because setSourceTargets stores one for null; that still
	 * counts as known in isSourceInProject.
	 */
	private final Map<String, String[]> sourceTargets = new TreeMap<String, String[]>();
	/**
	 * The reverse of sourceCopyfiles, kept as lists so that single sources can be added and
	 * removed in place.
	 */
	private final Map<String, List<String>> copyfileSources = new TreeMap<String, List<String>>();

	public CobolProjectInfo(IProject project) {
		this.project = project;
		loadTables();
	}

	/**
	 * Null for a null resource or for one with no local location; the OS path string is the key
	 * form every table uses.
	 */
	private static String path(IResource resource) {
		IPath location = resource == null ? null : resource.getLocation();
		return location == null ? null : location.toOSString();
	}

	private IResource resource(String osPath) {
		// getFileForLocation gives null for paths outside the workspace, and exists() drops files
		// deleted since the tables were written.
		IFile file = project.getWorkspace().getRoot().getFileForLocation(new Path(osPath));
		return file != null && file.exists() ? file : null;
	}

	public synchronized void setSourceCopyfiles(String source, String[] copyfiles) {
		// With this rule, getSourceCopyfiles answers null rather than an empty array.
		if (copyfiles == null || copyfiles.length == 0) {
			sourceCopyfiles.remove(source);
		} else {
			// Cloned so that later changes to the caller's array leave the table alone; the getter
			// clones on the way out for the same reason.
			sourceCopyfiles.put(source, copyfiles.clone());
		}
	}

	/** The copy files (OS paths) a COBOL source includes, or null. */
	public synchronized String[] getSourceCopyfiles(String source) {
		String[] copyfiles = sourceCopyfiles.get(source);
		return copyfiles == null ? null : copyfiles.clone();
	}

	public synchronized void setSourceTargets(String source, String[] targets) {
		sourceTargets.put(source, targets == null ? new String[0] : targets.clone());
	}

	public synchronized void addCopyfileSource(String copyfile, String source) {
		List<String> sources = copyfileSources.get(copyfile);
		if (sources == null) {
			sources = new ArrayList<String>();
			copyfileSources.put(copyfile, sources);
		}
		// Each source is kept at most once per copy file, since the builder adds the pair on every
		// compile of that source.
		if (!sources.contains(source)) {
			sources.add(source);
		}
	}

	/** The generated Java files (OS paths) of a COBOL source, or null. */
	public synchronized String[] getSourceTargets(IResource source) {
		String[] targets = sourceTargets.get(path(source));
		return targets == null ? null : targets.clone();
	}

	public synchronized boolean isSourceInProject(String source) {
		// A source counts as known once it has target or copy-file entries; copyfileSources is not
		// consulted.
		return sourceTargets.containsKey(source) || sourceCopyfiles.containsKey(source);
	}

	/** The COBOL source a generated Java file was made from, or null. */
	public synchronized IResource getCobolFileResource(IResource javaFile) {
		// Linear scan over every source: the first one whose target list holds this path wins, and
		// the result is also null when that source no longer exists in the workspace.
		String target = path(javaFile);
		for (Map.Entry<String, String[]> e : sourceTargets.entrySet()) {
			if (Arrays.asList(e.getValue()).contains(target)) {
				return resource(e.getKey());
			}
		}
		return null;
	}

	/** The sources including a copy file (OS paths), or null when it is no known copy file. */
	public synchronized String[] getCopyfileSourcesAsStrings(String copyfile) {
		List<String> sources = copyfileSources.get(copyfile);
		// toArray builds a new array, so callers cannot change the stored list.
		return sources == null ? null : sources.toArray(new String[sources.size()]);
	}

	public String[] getCopyfileSourcesAsStrings(IResource copyfile) {
		return getCopyfileSourcesAsStrings(path(copyfile));
	}

	/** The sources including a copy file that are in the workspace, or null when it is no known copy file. */
	public IResource[] getCopyfileSources(IResource copyfile) {
		String[] sources = getCopyfileSourcesAsStrings(copyfile);
		if (sources == null) {
			return null;
		}
		// Paths that no longer resolve to an existing file are dropped, so the result may be
		// shorter than the stored list, or empty, but it is not null.
		List<IResource> result = new ArrayList<IResource>();
		for (String s : sources) {
			IResource r = resource(s);
			if (r != null) {
				result.add(r);
			}
		}
		return result.toArray(new IResource[result.size()]);
	}

	public synchronized void removeCopyfileSource(IResource copyfile, IResource source) {
		String copy = path(copyfile);
		List<String> sources = copyfileSources.get(copy);
		if (sources != null) {
			sources.remove(path(source));
			if (sources.isEmpty()) {
				// Drops the key with its last source, so a later getCopyfileSources answers null
				// for it.
				copyfileSources.remove(copy);
			}
		}
	}

	public synchronized void removeSourceCopyfile(IResource source, IResource copyfile) {
		String src = path(source);
		String[] copies = sourceCopyfiles.get(src);
		if (copies != null) {
			// Copied into an ArrayList because the list from Arrays.asList cannot remove;
			// setSourceCopyfiles then deletes the entry once no copy file is left.
			List<String> rest = new ArrayList<String>(Arrays.asList(copies));
			rest.remove(path(copyfile));
			setSourceCopyfiles(src, rest.toArray(new String[rest.size()]));
		}
	}

	/** Drops a COBOL source from all tables. */
	public synchronized void removeFromTables(IResource source) {
		String src = path(source);
		sourceTargets.remove(src);
		String[] copies = sourceCopyfiles.remove(src);
		// For each copy file the source had, the source is taken out of that copy file's list. For
		// example, PAY.cbl with copies A and B, where only PAY.cbl uses B, leaves A's list without
		// PAY.cbl and removes B's key.
		if (copies != null) {
			for (String copy : copies) {
				List<String> sources = copyfileSources.get(copy);
				if (sources != null) {
					sources.remove(src);
					if (sources.isEmpty()) {
						copyfileSources.remove(copy);
					}
				}
			}
		}
	}

	private File tablesFile() {
		IPath location = project.getWorkingLocation(CobolCore.PLUGIN_ID);
		// With no working location, saving and loading do nothing.
		return location == null ? null : location.append(TABLES_FILE).toFile();
	}

	private static String join(String[] values) {
		// Values are joined with the platform path separator (';' on Windows, ':' elsewhere).
		return String.join(File.pathSeparator, values);
	}

	private static String[] split(String value) {
		// An empty value gives an empty array rather than one empty path, and the limit -1 keeps
		// any empty entries in between.
		return value.isEmpty() ? new String[0] : value.split(File.pathSeparator, -1);
	}

	public synchronized void saveTables() {
		File file = tablesFile();
		if (file == null) {
			return;
		}
		Properties p = new Properties();
		for (Map.Entry<String, String[]> e : sourceCopyfiles.entrySet()) {
			p.setProperty(COPIES + e.getKey(), join(e.getValue()));
		}
		for (Map.Entry<String, String[]> e : sourceTargets.entrySet()) {
			p.setProperty(TARGETS + e.getKey(), join(e.getValue()));
		}
		for (Map.Entry<String, List<String>> e : copyfileSources.entrySet()) {
			p.setProperty(SOURCES + e.getKey(), join(e.getValue().toArray(new String[0])));
		}
		// Overwrites the whole file; an IOException is logged, and the in-memory tables are
		// unchanged.
		try (OutputStream out = new FileOutputStream(file)) {
			p.store(out, "COBOL project tables"); //$NON-NLS-1$
		} catch (IOException e) {
			CobolCore.log(e);
		}
	}

	private void loadTables() {
		File file = tablesFile();
		// A missing file leaves all three tables empty.
		if (file == null || !file.isFile()) {
			return;
		}
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
		} catch (IOException e) {
			CobolCore.log(e);
			// The maps are filled only after a complete load, so a read failure leaves them empty
			// rather than half filled.
			return;
		}
		for (String key : p.stringPropertyNames()) {
			String[] values = split(p.getProperty(key));
			if (key.startsWith(COPIES)) {
				sourceCopyfiles.put(key.substring(COPIES.length()), values);
			} else if (key.startsWith(TARGETS)) {
				sourceTargets.put(key.substring(TARGETS.length()), values);
			} else if (key.startsWith(SOURCES)) {
				// Wrapped in an ArrayList because addCopyfileSource and the remove methods change
				// these lists in place; keys without a known prefix are ignored.
				copyfileSources.put(key.substring(SOURCES.length()), new ArrayList<String>(Arrays.asList(values)));
			}
		}
	}
}
