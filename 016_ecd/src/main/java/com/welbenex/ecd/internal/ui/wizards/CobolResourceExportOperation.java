/*
 * Builds one jar or war from the export settings held in an ArchivePackage and runs as a
 * progress-reporting job. run picks the target file and whether a war layout applies, asks before
 * replacing an existing file, then streams the resource files, the licence file and the selected
 * runtime classes through write, which records names in fEntryNames so the first entry of each
 * name wins. After the archive is closed, a plain jar may get the runtime jar copied beside it and
 * a shell start script; a cloud deploy sends the written war to the instance and then deletes it.
 * I/O and workspace errors come out as InvocationTargetException, while cancelling or refusing to
 * overwrite comes out as InterruptedException.
 */
package com.welbenex.ecd.internal.ui.wizards;

import com.welbenex.ecc.Services;
import com.welbenex.ecd.internal.ui.CobolPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

/**
 * Writes the archive of the COBOL resource export: the chosen resources (under their build output
 * path, as the first page lists them), the deploy licence and the chosen runtime classes; in a .war
 * under WEB-INF/classes. A .jar gets the main class in its manifest and, as chosen, the runtime jar
 * beside it and a start script. A cloud deploy writes the .war and sends it to the chosen instance.
 */
public class CobolResourceExportOperation implements IRunnableWithProgress {

	/**
	 * Resource key prefix; ".title" and ".msg" are appended to get the dialog title and message.
	 */
	private static final String CONFIRM_REPLACE = "CobolResourceExportOperation.confirm_replace"; //$NON-NLS-1$

	private final ArchivePackage fArchivePackage;
	private final Shell fParentShell;
	/**
	 * Names already written to the archive of this operation; write consults it to drop duplicate
	 * entries.
	 */
	private final Set<String> fEntryNames = new HashSet<String>();

	public CobolResourceExportOperation(ArchivePackage archivePackage, Shell parent) {
		fArchivePackage = archivePackage;
		fParentShell = parent;
	}

	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		boolean cloud = fArchivePackage.cloudDeploy;
		// A cloud deploy always writes a war, to the configured war location, whatever the archive
		// location says.
		File target = cloud ? new File(fArchivePackage.cloudDeployWarLocation) : fArchivePackage.getArchiveLocation().toFile();
		boolean war = cloud || fArchivePackage.isWARFile();
		// No question is asked for a cloud deploy; a "no" ends the run as an InterruptedException,
		// which the wizard treats as a cancel.
		if (target.exists() && !cloud && !fArchivePackage.allowOverwrite() && !confirmReplace(target)) {
			throw new InterruptedException();
		}
		IResource[] resources = fArchivePackage.getArchiveResources();
		// One unit per resource plus one for the steps after the archive, e.g. 4 resources give 5
		// units.
		monitor.beginTask(target.getName(), resources == null ? 1 : resources.length + 1);
		File runtimeJar = fArchivePackage.getRuntimeJar();
		boolean haveRuntime = runtimeJar != null && runtimeJar.isFile();
		// In a war, every entry goes below WEB-INF/classes/, e.g. "prog/Main.class" becomes
		// "WEB-INF/classes/prog/Main.class".
		String prefix = war ? "WEB-INF/classes/" : ""; //$NON-NLS-1$ //$NON-NLS-2$
		try {
			if (target.getParentFile() != null) {
				// Creates missing folders so that opening the FileOutputStream does not fail on
				// them.
				target.getParentFile().mkdirs();
			}
			// The manifest given to the stream is written as its first entry, ahead of every
			// resource.
			try (JarOutputStream out = new JarOutputStream(new FileOutputStream(target), manifest(war, haveRuntime))) {
				for (IResource resource : resources == null ? new IResource[0] : resources) {
					// Cancellation is checked before each resource; the stream is still closed by
					// the try-with-resources.
					if (monitor.isCanceled()) {
						throw new InterruptedException();
					}
					// Folders and projects write nothing but still count one unit of work.
					if (resource instanceof IFile) {
						try (InputStream in = ((IFile) resource).getContents(true)) {
							write(out, prefix + entryName(resource), in.readAllBytes());
						}
					}
					monitor.worked(1);
				}
				IPath licence = fArchivePackage.getLicenseLocation();
				// The default licence location is an empty path whose lastSegment is null, so no
				// licence entry is written unless a real file is chosen.
				if (licence != null && licence.lastSegment() != null && licence.toFile().isFile()) {
					write(out, prefix + licence.lastSegment(), Files.readAllBytes(licence.toFile().toPath()));
				}
				// Only jar entries that map to a selected category or class are copied, nested
				// classes included.
				if (fArchivePackage.getIncludeRuntimeElementsInArchive() && haveRuntime) {
					try (JarFile jar = new JarFile(runtimeJar)) {
						for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements();) {
							JarEntry e = en.nextElement();
							if (fArchivePackage.isSelectedRuntimeEntry(e.getName())) {
								try (InputStream in = jar.getInputStream(e)) {
									write(out, prefix + e.getName(), in.readAllBytes());
								}
							}
						}
					}
				}
			}
			// Runs after the archive stream is closed; the copy keeps the runtime jar's own file
			// name, which is the name the manifest's Class-Path gives.
			if (!war && fArchivePackage.getCopyJarDependencies() && haveRuntime) {
				Files.copy(runtimeJar.toPath(), new File(target.getParentFile(), runtimeJar.getName()).toPath(),
						StandardCopyOption.REPLACE_EXISTING);
			}
			// The script lists the runtime jar only when it was copied beside the archive.
			if (!war && fArchivePackage.getGenerateScriptStub() && fArchivePackage.getMainClass() != null) {
				writeScript(target, haveRuntime && fArchivePackage.getCopyJarDependencies() ? runtimeJar.getName() : null);
			}
			monitor.worked(1);
			// The war is sent after it is fully written and closed, and the local file is removed
			// afterwards.
			if (cloud) {
				Services.deployToInstance(fArchivePackage.cloudDeployDNS, fArchivePackage.cloudDeployPort,
						fArchivePackage.cloudDeployWarLocation, monitor);
				target.delete();
			}
		} catch (IOException | CoreException e) {
			// Wrapped so the wizard container reports the failure; the wizard logs and shows the
			// cause.
			throw new InvocationTargetException(e);
		} finally {
			monitor.done();
		}
	}

	/** The path of a resource in the archive: below the Java output folder, else below its project. */
	private static String entryName(IResource resource) throws CoreException {
		// For project P with output /P/bin, /P/bin/a/B.class becomes "a/B.class", while
		// /P/src/x.cbl, outside the output folder, becomes "src/x.cbl".
		IProject project = resource.getProject();
		IPath path = resource.getFullPath();
		if (project.hasNature(JavaCore.NATURE_ID)) {
			// The output location is a full workspace path, so it can be compared as a prefix of
			// the resource's full path.
			IPath output = JavaCore.create(project).getOutputLocation();
			if (output.isPrefixOf(path)) {
				return path.removeFirstSegments(output.segmentCount()).toString();
			}
		}
		return path.removeFirstSegments(1).toString();
	}

	/**
	 * Main-Class and Class-Path are set only for a jar; Class-Path holds the bare runtime jar
	 * name, resolved beside the archive.
	 */
	private Manifest manifest(boolean war, boolean haveRuntime) {
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0"); //$NON-NLS-1$
		if (!war && fArchivePackage.getMainClass() != null) {
			main.put(Attributes.Name.MAIN_CLASS, fArchivePackage.getMainClassName());
		}
		if (!war && haveRuntime && fArchivePackage.getCopyJarDependencies()) {
			main.put(Attributes.Name.CLASS_PATH, fArchivePackage.getRuntimeJar().getName());
		}
		return manifest;
	}

	/** Writes one entry; a name written before is skipped, so its first content stays. */
	private void write(JarOutputStream out, String name, byte[] data) throws IOException {
		// Set.add returns false for a name already present, so the later content is dropped.
		if (!fEntryNames.add(name)) {
			return;
		}
		JarEntry entry = new JarEntry(name);
		// A STORED entry must carry its size, compressed size and CRC before putNextEntry, as the
		// zip stream does not compute them for uncompressed data.
		if (!fArchivePackage.isCompressed()) {
			CRC32 crc = new CRC32();
			crc.update(data);
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(data.length);
			entry.setCompressedSize(data.length);
			entry.setCrc(crc.getValue());
		}
		out.putNextEntry(entry);
		out.write(data);
		out.closeEntry();
	}

	/** A start script beside the archive: java with the launch configuration's arguments. */
	private void writeScript(File archive, String runtimeJarName) throws IOException, CoreException {
		// Both argument strings stay empty when there is no launch configuration or it lacks the
		// attribute.
		String vmArgs = ""; //$NON-NLS-1$
		String programArgs = ""; //$NON-NLS-1$
		ILaunchConfiguration config = fArchivePackage.getLaunchConfiguration();
		if (config != null) {
			vmArgs = config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, ""); //$NON-NLS-1$
			programArgs = config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, ""); //$NON-NLS-1$
		}
		String name = archive.getName();
		// For app.jar with ecobol.jar copied this yields "$dir/app.jar":"$dir/ecobol.jar"; the
		// quotes keep folders with spaces intact.
		String classpath = "\"$dir/" + name + "\"" + (runtimeJarName == null ? "" : ":\"$dir/" + runtimeJarName + "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// exec replaces the shell with java, and "$@" appends the script's own arguments after the
		// configured program arguments.
		String script = "#!/bin/sh\ndir=$(dirname \"$0\")\nexec java " + (vmArgs.isEmpty() ? "" : vmArgs + " ") + "-cp " + classpath + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				+ fArchivePackage.getMainClassName() + (programArgs.isEmpty() ? "" : " " + programArgs) + " \"$@\"\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The script takes the archive name without its extension, e.g. app.jar gives app.sh in
		// the same folder.
		File file = new File(archive.getParentFile(), name.substring(0, name.lastIndexOf('.')) + ".sh"); //$NON-NLS-1$
		Files.write(file.toPath(), script.getBytes(StandardCharsets.UTF_8));
		file.setExecutable(true);
	}

	/**
	 * run executes outside the UI thread, so the question is asked through syncExec on the display
	 * thread, and the one-element array carries the answer out of the lambda.
	 */
	private boolean confirmReplace(File target) {
		final boolean[] answer = new boolean[1];
		fParentShell.getDisplay().syncExec(() -> answer[0] = MessageDialog.openQuestion(fParentShell,
				CobolPlugin.getResourceString(CONFIRM_REPLACE + ".title"), //$NON-NLS-1$
				CobolPlugin.getFormattedResourceString(CONFIRM_REPLACE + ".msg", target.getPath()))); //$NON-NLS-1$
		return answer[0];
	}
}
