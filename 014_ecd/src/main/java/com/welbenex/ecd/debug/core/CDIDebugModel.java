package com.welbenex.ecd.debug.core;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;
import com.welbenex.ecd.internal.debug.core.breakpoints.CobolLineBreakpoint;
import com.welbenex.ecd.internal.debug.core.utils.SMAPReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.ISourceLocator;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;
import org.eclipse.jdt.debug.core.IJavaStackFrame;

/**
 * <p>
 * This class contains utility functions related to the CDI Debug Model.
 * </p>
 */

public class CDIDebugModel {
	/**
	 * Prefix for debug log messages written through CobolCore.debug when debug mode is on.
	 */
	private static final String PGM = "CDIDebugModel";

	/**
	 * Size of the SMAP reader cache.
	 */
	private static final int CACHE_SIZE = 10;

	/** Cache of SMAP path for currently executing modules. */
	private static ArrayList<String> smapPathCache;

	/** Cache of SMAP readers for currently executing modules. */
	private static ArrayList<SMAPReader> smapReaderCache;

	/**
	 * A constant used to identify packages that are created by the compiled COBOL application.
	 */
	public static final String HCI_PACKAGE = "com.welbenex.";

	/*************************/
	/** Debug Model Methods **/
	/*************************/

	/**
	 * Returns the identifier for this debug model plug-in.
	 * 
	 * @return the identifier for this debug model plug-in
	 */
	public static String getPluginIdentifier() {
		return CDIDebugPlugin.getUniqueIdentifier();
	}

	/**
	 * Creates and returns a new line breakpoint for the given resource and Java line breakpoint.
	 * 
	 * @param resource the resource on which to create the corresponding marker
	 * @param breakpoint the corresponding Java line breakpoint
	 * @return a new line breakpoint
	 */
	public static ICobolLineBreakpoint createLineBreakpoint(IResource resource, IJavaLineBreakpoint breakpoint)
			throws CoreException {
		return new CobolLineBreakpoint(resource, breakpoint);
	}

	/**
	 * This method is used to determine if a COBOL breakpoint already exists for a Java line breakpoint.
	 * 
	 * @param breakpoint
	 * @return the existing COBOL breakpoint or null
	 */
	public static ICobolLineBreakpoint getExistingCobolBreakpoint(IJavaLineBreakpoint breakpoint) {
		IBreakpoint[] breakpoints = DebugPlugin.getDefault().getBreakpointManager()
				.getBreakpoints(getPluginIdentifier());
		if (breakpoints != null) {
			for (IBreakpoint breakpoint2 : breakpoints) {
				if (breakpoint2 instanceof ICobolLineBreakpoint) {
					ICobolLineBreakpoint cobolBreakpoint = (ICobolLineBreakpoint) breakpoint2;
					try {
						if (cobolBreakpoint.getJavaLineBreakpoint() == breakpoint)
							return cobolBreakpoint;
					} catch (CoreException e) {
					}
				}
			}
		}
		return null;
	}

	/*****************************/
	/** SMAP/Source File Access **/
	/*****************************/

	/**
	 * This method returns the Java Model resource corresponding to the stack frame.
	 * 
	 * @param stackFrame
	 * @return Source resource
	 */
	private static IResource getJavaResource(IJavaStackFrame stackFrame) {
		if (CobolCore.debugMode) {
			CobolCore.debug(PGM + ".getJavaResource(): Start. stackFrame=" + stackFrame + ". ");
		}
		ILaunch launch = stackFrame.getLaunch();
		if (launch == null)
			return null;
		ISourceLocator locator = launch.getSourceLocator();
		if (locator == null)
			return null;
		Object sourceElement = locator.getSourceElement(stackFrame);
		if (sourceElement instanceof ICompilationUnit) {
			try {
				ICompilationUnit cu = (ICompilationUnit) sourceElement;
				IResource resource = cu.getCorrespondingResource();
				if (CobolCore.debugMode) {
					CobolCore.debug(PGM
							+ ".getJavaResource(): (sourceElement instanceof ICompilationUnit). stackFrame="
							+ stackFrame + ". resource.getName()=" + resource.getName());
				}
				return resource;
			} catch (Exception e) {
				return null;
			}
		}
		if (sourceElement instanceof IResource) {
			return (IResource) sourceElement;
		}
		return null;
	}

	/**
	 * This method returns the source path for the SMAP file using a file resource.
	 * 
	 * @param resource
	 * @return
	 */
	public static String getSMAPSourcePath(IResource resource) {
		if (resource == null)
			return null;
		try {
			Path path = new Path(resource.getFullPath().toString() + ".smap");
			IResource smap = resource.getProject().getWorkspace().getRoot().getFile(path);
			if (!smap.exists())
				return null;
			return URIUtil.toPath(smap.getLocationURI()).toOSString();
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * This method returns the source path for the SMAP file using a Cu.
	 * 
	 * @param compilationUnit
	 * @return
	 */
	public static String getSMAPSourcePath(ICompilationUnit compilationUnit) {
		if (compilationUnit == null)
			return null;
		try {
			IResource resource = compilationUnit.getCorrespondingResource();
			return CDIDebugModel.getSMAPSourcePath(resource);
		} catch (JavaModelException e) {
			return null;
		}
	}

	/**
	 * This method returns the source path for the SMAP file.
	 * 
	 * @param stackFrame
	 * @return
	 */
	public static String getSMAPSourcePath(IJavaStackFrame stackFrame) {
		if (stackFrame == null)
			return null;
		IResource resource = getJavaResource(stackFrame);
		return CDIDebugModel.getSMAPSourcePath(resource);
	}

	/**
	 * This method retrieves a SMAP reader from a cached list or creates the reader and adds it to the cache.
	 * When the limit is a reached, the reader at the end of the cache is removed.
	 * 
	 * @param smapPath
	 * @return SMAP reader or null
	 */
	private static SMAPReader getSMAPReader(String smapPath) {
		if (smapPath == null)
			return null;
		// Lazy load the SMAP reader or get the existing one.
		int size = 0;
		// The two cache lists are parallel: index i of smapPathCache names the file read into
		// index i of smapReaderCache, so every add and remove must touch both lists at the same
		// index.
		if (smapPathCache == null) {
			smapPathCache = new ArrayList<String>(); // Initialize the array
														// lists.
			smapReaderCache = new ArrayList<SMAPReader>();
			size = 0;
		} else {
			size = smapPathCache.size();
			if (size > 0) {
				// Determine if the list contains the cached SMAP readers.
				int x = smapPathCache.indexOf(smapPath);
				if (x >= 0) {
					SMAPReader smapReader = smapReaderCache.get(x);
					// Determine if cache is still valid.
					File file = new File(smapPath);
					// A reader is reused only while the file's modification time still equals the
					// one it recorded; any change, earlier or later, forces a fresh parse.
					if (file.lastModified() != smapReader.getLastModified()) {
						// Remove and reload from cache/disk.
						smapPathCache.remove(x);
						smapReaderCache.remove(x);
						try {
							smapReader = new SMAPReader(smapPath);
							// With CACHE_SIZE 10 the threshold is 5: a reader found at index 6 or
							// later is moved to the front, while one at 0 to 5 keeps its slot, so
							// eviction from the tail hits rarely used readers first.
							if (x > (CACHE_SIZE / 2)) {
								smapPathCache.add(0, smapPath);
								smapReaderCache.add(0, smapReader);
							} else {
								smapPathCache.add(x, smapPath); // Add back in
																// same position
								smapReaderCache.add(x, smapReader);
							}
						} catch (FileNotFoundException exception) {
							// The stale entry has already been removed, so a failed reload leaves
							// the cache one entry shorter rather than holding an outdated reader.
							return null;
						} catch (IOException exception) {
							return null;
						}
					} else if (x > (CACHE_SIZE / 2)) {
						// Change the order in the cache, so the SMAP reader
						// moves closer to the front.
						smapPathCache.remove(x);
						smapReaderCache.remove(x);
						smapPathCache.add(0, smapPath);
						smapReaderCache.add(0, smapReader);
					}
					return smapReader;
				}
			}
		}
		// Limit the size of the cache lists.
		if (size == CACHE_SIZE) {
			smapPathCache.remove(CACHE_SIZE - 1);
			smapReaderCache.remove(CACHE_SIZE - 1);
		}
		// Create the reader and add it to the cache list.
		SMAPReader smapReader = null;
		try {
			smapReader = new SMAPReader(smapPath);
			// New readers are appended only after they parse without error, so a missing or
			// unreadable SMAP is never cached and is retried on the next call.
			smapPathCache.add(smapPath);
			smapReaderCache.add(smapReader);
		} catch (FileNotFoundException exception) {
			return null;
		} catch (IOException exception) {
			return null;
		}
		return smapReader;
	}

	/**
	 * This method returns the mapped line for a line in the module.
	 * 
	 * @param smapReader
	 * @param line     executable line in module
	 * @return int array with the line and file index.
	 */
	private static int[] getReverseMappedLine(SMAPReader smapReader, int line) {
		// Get the mapping.
		if (smapReader == null)
			return null;
		// Get the mapped line position.
		return smapReader.getReverseMappedLine("COBOL", line);
	}

	/**
	 * This method returns the mapped line for a position in the module.
	 * 
	 * @param smapReader
	 * @param fileId     index for file in the SMAP file.
	 * @param line       line for the position.
	 * @return int array with the mapped line and file index.
	 */
	private static int[] getMappedLine(SMAPReader smapReader, int fileId, int line) {
		if (smapReader == null)
			return null;
		// All lookups use the "COBOL" stratum of the SMAP.
		return smapReader.getMappedLine("COBOL", fileId, line);
	}

	/**
	 * This method returns the mapped line for a position in the module.
	 * 
	 * @param resource       resource to get the smap for.
	 * @param compilationUnit
	 * @param line           line for the position.
	 * @return int array with the mapped line and file index.
	 */
	public static int[] getMappedLine(IResource resource, ICompilationUnit compilationUnit, int line) {
		if (compilationUnit == null || resource == null)
			return null;
		String smapPath = getSMAPSourcePath(compilationUnit);
		SMAPReader smapReader = getSMAPReader(smapPath);
		if (smapReader == null)
			return null;
		// The file id is looked up by the resource's operating-system path, so the resource must
		// have a local location.
		int fileId = smapReader.getFileId("COBOL", URIUtil.toPath(resource.getLocationURI()).toOSString());
		return getMappedLine(smapReader, fileId, line);
	}

	/**
	 * This method determines if the SMAP has line entries for the resource.
	 * 
	 * @param resource       resource to get the smap for.
	 * @param compilationUnit
	 * @return true if line entries exist.
	 */
	public static boolean hasSmapLinesEntries(IResource resource, ICompilationUnit compilationUnit) {
		if (compilationUnit == null || resource == null)
			return false;
		String smapPath = CDIDebugModel.getSMAPSourcePath(compilationUnit);
		SMAPReader smapReader = CDIDebugModel.getSMAPReader(smapPath);
		if (smapReader == null)
			return false;
		int fileId = smapReader.getFileId("COBOL", URIUtil.toPath(resource.getLocationURI()).toOSString());
		return smapReader.hasSmapLinesEntries("COBOL", fileId);
	}

	/**
	 * This method returns the mapped line for a position in the module.
	 * 
	 * @param resource resource to get the smap for.
	 * @param line     executable line in module
	 * @return int array with the line and file index.
	 */
	public static int[] getReverseMappedLine(IResource resource, int line) {
		if (resource == null)
			return null;
		String smapPath = getSMAPSourcePath(resource);
		SMAPReader smapReader = getSMAPReader(smapPath);
		if (smapReader == null)
			return null;
		return getReverseMappedLine(smapReader, line);
	}

	/**
	 * This method return the mapped line for a stack frame.
	 * 
	 * @param stackFrame
	 * @return int array with the mapped line and file index or null
	 */
	public static int[] getReverseMappedLine(ICobolStackFrame stackFrame) {
		if (stackFrame == null)
			return null;
		return getReverseMappedLine(stackFrame.getJavaStackFrame(), stackFrame.getSMAPSourcePath());
	}

	/**
	 * This method return the mapped line for a stack frame.
	 * 
	 * @param stackFrame
	 * @return int array with the mapped line and file index or null
	 */
	public static int[] getReverseMappedLine(IJavaStackFrame stackFrame) {
		if (stackFrame == null)
			return null;
		return getReverseMappedLine(stackFrame, getSMAPSourcePath(stackFrame));
	}

	/**
	 * This method returns the mapped line for a stack frame.
	 * 
	 * @param stackFrame
	 * @param smapPath
	 * @return int array with the mapped line and file index or null
	 */
	public static int[] getReverseMappedLine(ICobolStackFrame stackFrame, String smapPath) {
		if (stackFrame == null)
			return null;
		return getReverseMappedLine(stackFrame.getJavaStackFrame(), smapPath);
	}

	/**
	 * This method returns the name of the source file for the SMAP.
	 * 
	 * @param smapPath path to SMAP file
	 * @return The source file name
	 */
	public static String getSourceFileName(String smapPath) {
		if (smapPath == null)
			return null;
		SMAPReader smapReader = getSMAPReader(smapPath);
		// Get the mapping.
		if (smapReader == null)
			return null;
		return smapReader.getSourceFileName();
	}

	/**
	 * This method can return multiple mapped lines that are calculated from the cursor position with the
	 * "smoke" command.
	 * 
	 * @param smapPath source path for the SMAP
	 * @param line     cursor line
	 * @return int array with the mapped line and file index or null
	 */
	public static int[] getSmokedReverseMappedLine(String smapPath, int line) {
		if (smapPath == null)
			return null;
		SMAPReader smapReader = getSMAPReader(smapPath);
		// Get the mapping.
		if (smapReader == null)
			return null;
		return getReverseMappedLine(smapReader, line);
	}

	/**
	 * This method returns the mapped line for the current line of a stack frame.
	 * 
	 * @param stackFrame
	 * @param smapPath   source path for the SMAP
	 * @return int array with the mapped line and file index or null
	 */
	public static int[] getReverseMappedLine(IJavaStackFrame stackFrame, String smapPath) {
		if (smapPath == null)
			return null;
		SMAPReader smapReader = getSMAPReader(smapPath);
		// Get the mapping.
		if (smapReader == null)
			return null;
		// The Java line of the frame is the input; the result maps it back to the COBOL line and
		// file index.
		int line = 0;
		try {
			line = stackFrame.getLineNumber();
		} catch (DebugException e) {
			return null;
		}
		return getReverseMappedLine(smapReader, line);
	}

	/**
	 * This method returns the copy replace information.
	 * 
	 * @param stackFrame
	 * @param smapPath   source path for the SMAP
	 * @param line       line to retrieve the replace info
	 * @return The replace information or null
	 */
	public static String getCopyReplaceInfo(IJavaStackFrame stackFrame, String smapPath, int line) {
		if (smapPath == null)
			return null;
		SMAPReader smapReader = getSMAPReader(smapPath);
		// Get the mapping.
		if (smapReader == null)
			return null;
		// The stack frame argument is not used; only the line and SMAP path affect the result.
		return smapReader.getCopyReplString(line);
	}

	/**
	 * This method return the mapped line for a stack frame.
	 * 
	 * @param stackFrame
	 * @param smapPath   source path for the SMAP
	 * @param line       line where the exception occurred
	 * @return int array with the mapped line and file index or null
	 */
	public static int[] getReverseMappedExceptionLine(IJavaStackFrame stackFrame, String smapPath, int line) {
		if (smapPath == null)
			return null;
		SMAPReader smapReader = getSMAPReader(smapPath);
		// Get the mapping.
		if (smapReader == null)
			return null;
		return getReverseMappedLine(smapReader, line);
	}

	/**
	 * This method returns an IResource for a file index in the SMAP.
	 * 
	 * @param smapReader
	 * @param launch
	 * @param fileId
	 * @return resource
	 */
	private static IResource getSourceResource(SMAPReader smapReader, ILaunch launch, int fileId) {
		if (smapReader == null)
			return null;
		String fileName = smapReader.getFilePath("COBOL", fileId); // Get the
																	// name from
																	// the SMAP.
																	// This
																	// could be
																	// at
																	// linux.path
																	// or
																	// c:\\windows\\path.
		if (fileName == null)
			return null;
		// DEBUG_SRC_FOLDERS holds a semicolon-separated list of folders; when set, the first
		// folder holding a file with the SMAP entry's bare name wins, otherwise the SMAP path is
		// kept.
		String path = launch.getAttribute("DEBUG_SRC_FOLDERS");
		if (path != null) {
			// Check if the SMAP contains a default entry with a Linux path.
			int slashType = '/';
			// A name without any forward slash is treated as using backslashes, and that separator
			// is also used to join the folder and name.
			if (fileName.indexOf(slashType) == -1) // Does the SMAP use woncky
													// windows
													// path?
				slashType = '\\';
			String tempName = null;
			int x = fileName.lastIndexOf(slashType);
			if (x != -1) {
				tempName = fileName.substring(x + 1); // File name only
			} else
				tempName = fileName;
			// Check the source folders from the launch for the file.
			String[] paths = path.split(";");
			for (String path2 : paths) {
				// Does the file exist in the location
				File file = new File(path2 + (char) slashType + tempName);
				if (file.isFile() && file.exists()) {
					// This is good.
					fileName = path2 + (char) slashType + tempName;
					break;
				}
			}
		}
		IFile sourceFile = null;
		// First option use the SMAP file name.
		IPath sourcePath = new Path(fileName);
		// Relative SMAP paths are not resolved; they always yield null.
		if (sourcePath.isAbsolute()) { // still don't know how a relative path
										// is set.
			sourceFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(sourcePath);
			if (sourceFile == null) { // The path is not inside the workspace.
				// Search for files linked to the location.
				IFile files[] = ResourcesPlugin.getWorkspace().getRoot()
						.findFilesForLocationURI(URIUtil.toURI(sourcePath));
				if (files.length == 0) {
					// With no match, the absolute path is tried as a workspace-relative path and
					// accepted only if such a file exists.
					sourceFile = ResourcesPlugin.getWorkspace().getRoot().getFile(sourcePath);
					// This is bad, the file could have undefined location or
					// be deleted or don't exist.
					if (!sourceFile.exists()) {
						return null;
					}
				} else
					sourceFile = files[0];
			}
			return sourceFile;
		}
		return null;
	}

	/**
	 * This method returns an IResource associated with a stack frame
	 * 
	 * @param stackFrame
	 * @param fileId
	 * @return resource path
	 */
	private static IResource getSourceResource(ICobolStackFrame stackFrame, int fileId) {
		if (stackFrame == null)
			return null;
		String smapPath = stackFrame.getSMAPSourcePath();
		SMAPReader smapReader = getSMAPReader(smapPath);
		if (smapReader == null)
			return null;
		ILaunch launch = stackFrame.getLaunch();
		return getSourceResource(smapReader, launch, fileId);
	}

	/**
	 * This method returns an IResource associated with a stack frame. It uses the fileId from the stack frame.
	 * 
	 * @param stackFrame
	 * @return
	 */
	public static IResource getSourceResource(ICobolStackFrame stackFrame) {
		if (stackFrame == null)
			return null;
		int fileId = 0;
		try {
			fileId = stackFrame.getFileId();
		} catch (DebugException e) {
			return null;
		}
		return getSourceResource(stackFrame, fileId);
	}

	/**
	 * This method returns a source object for the external file.
	 * 
	 * @param stackFrame
	 * @return
	 */
	public static Object getExternalSourceResource(ICobolStackFrame stackFrame) {
		if (stackFrame == null)
			return null;
		int fileId = 0;
		try {
			fileId = stackFrame.getFileId();
		} catch (DebugException e) {
			return null;
		}
		String smapPath = stackFrame.getSMAPSourcePath();
		SMAPReader smapReader = getSMAPReader(smapPath);
		if (smapReader == null)
			return null;
		String fileName = smapReader.getFilePath("COBOL", fileId);
		if (fileName == null) {
			return null;
		}
		Path path = new Path(fileName);
		// Returns a file store on the local file system without checking that the file exists, for
		// sources outside the workspace.
		return EFS.getLocalFileSystem().getStore(path);
	}

	/*
	 * This method returns the location of the SMAP end in-line perform line.
	 * @param line line for the location
	 * @param smapPath source path of the SMAP.
	 * @return The COBOL line where the program steps to resume the debugger.
	 */
	public static int getCobolEndInLinePerform(int line, String smapPath) {
		// -1 means no SMAP or no reader is available.
		if (smapPath == null)
			return -1;
		// Open and read the SMAP for the file.
		SMAPReader smapReader = getSMAPReader(smapPath);
		if (smapReader == null)
			return -1;
		return smapReader.getCobolEndInLinePerform("COBOL", line);
	}
}
