package com.welbenex.ecd.internal.core;

import java.util.Iterator;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.CobolProjectInfo;
import com.welbenex.ecd.core.CompilerOptions;
import com.welbenex.ecd.core.ExecutionOptions;
import com.welbenex.ecd.internal.compiler.CompilationResult;
import com.welbenex.ecd.internal.core.builder.impl.CobolBuilder;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceFilterDescription;
import org.eclipse.core.resources.ISaveContext;
import org.eclipse.core.resources.ISaveParticipant;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * This class manages the cobol model and is used to access it through the
 * getCobolModel() method.  We only have a single instance of this class which is 
 * accessed via the static method getCobolModelManager().
 */
public class CobolModelManager implements IResourceChangeListener, ISaveParticipant  {
	private static final String PGM = CobolModelManager.class.getSimpleName();
	/**
	 * Singleton manager
	 */
	private static CobolModelManager fgManager= null;

	
	private static void debug(String p) {
		if (CobolCore.debugMode) {
			CobolCore.debug(PGM + ": " + p);
		}
	}
	
	public static CobolModel getCobolModel(IWorkspace workspace) {
		return new CobolModel(workspace);
	}
	
	/**
	 * Returns the singleton CobolModelManager
	 */
	public synchronized static CobolModelManager getCobolModelManager() {
		if (fgManager == null) {
			fgManager = new CobolModelManager();
		}
		return fgManager;
	}
	
	protected IResourceDeltaVisitor myResourceDeltaVisitor = null;
	
	/**
	 * Notification from the Eclipse workspace indicating a resource change.
	 * 
	 * @param event
	 */
	public void resourceChanged(IResourceChangeEvent event) {
		IResource resource = event.getResource();
		int type = event.getType();

		if (CobolCore.debugMode) {
			debug("resourceChanged(IResourceChangeEvent event): event=" + event + ". resource=" + resource + ". type=" + type + ". ");
			if (resource == null) {
				debug("resourceChanged(IResourceChangeEvent event): resource is null.");
			}
			else {
				debug("resourceChanged(IResourceChangeEvent event): resource.getName()=" + resource.getName() + ". ");
			}
		}
		
		boolean canReturn = false;
		if (type == IResourceChangeEvent.PRE_CLOSE) {
			if (CobolCore.debugMode) {
				debug("resourceChanged(IResourceChangeEvent event): pre_close type.");
			}
			if (CobolCore.isCobolProject(resource)) {
				IProject p = (IProject) resource;
				CobolProjectInfo projectInfo = CobolCore.getProjectInfo(p);
				if (projectInfo != null) {
					// Save the symbol table when the project closes
					projectInfo.saveTables();
				}
			}
			else {
				if (CobolCore.debugMode) {
					debug("resourceChanged(IResourceChangeEvent event): not a cobol project, returning.");
				}
				canReturn = true;
			}
		}

		if (canReturn)
			return;

		// Both PRE_BUILD and POST_BUILD run the same delta walk; only POST_BUILD first deletes the
		// build filters and empties the last-save list, so that state lasts for exactly one build
		// cycle.
		if (type == IResourceChangeEvent.POST_BUILD || type == IResourceChangeEvent.PRE_BUILD) {
			if (type == IResourceChangeEvent.POST_BUILD) {
				//--------------------------------------------------------------
				// We no longer should need the Build Filters
				//-------------------------------------------------------------- 
				Iterator<IResourceFilterDescription> it = CobolCore.getBuildFilters().iterator();
				while (it.hasNext()) {
					IResourceFilterDescription filter = it.next();
					try {
						// A filter that fails to delete is logged and skipped, and the build
						// filter list is still cleared below, so such a filter is no longer
						// tracked here.
						filter.delete(IResource.NONE, null);
					} catch (CoreException e) {
						CobolCore.log(e);
					} 
				}
				CobolCore.getBuildFilters().clear();
				// The last-save list is filled by the CHANGED case of the visitor below. Clearing
				// it before this POST_BUILD delta is walked means the list then holds only the
				// files changed in this event.
				CobolBuilder.getLastSaveList().clear();
			} 
			
			if (CobolCore.debugMode) {
				debug("resourceChanged(IResourceChangeEvent event): post  build or pre  build.");
			}
			IResourceDelta delta = event.getDelta();
			if (CobolCore.debugMode) {
				// This debug line dereferences delta before the null check below, so debug mode
				// fails on a null delta where normal mode returns quietly.
				debug("resourceChanged(IResourceChangeEvent event): delta=" + delta + ". delta.getFullPath()=" + delta.getFullPath() + ". children.=");
				IResourceDelta[] children = delta.getAffectedChildren();
				for (int i = 0; i < children.length; i++) {
					debug("resourceChanged(IResourceChangeEvent event): child=" + children[i].getFullPath() + ", ");
				}
			}
			if (CobolCore.debugMode && delta == null) {
				debug("resourceChanged(IResourceChangeEvent event): delta is NULL, so STOP. xxxxxxxxxxxxxx   STOP  xxxxxxxxxxxxxxxxxxx");
			}
	
			// An event of these types may carry no delta; with nothing to walk there is nothing
			// more to do.
			if (delta == null) {
				return;
			} 
	
			// The visitor is created once and reused for every later event. It keeps no state of
			// its own between visits, so reuse is harmless.
			if (myResourceDeltaVisitor == null) {
				myResourceDeltaVisitor = new IResourceDeltaVisitor() {
					public boolean visit(IResourceDelta delta) {
						int kind = delta.getKind();
						int flags = delta.getFlags();
						IResource resource = delta.getResource();
						
						if (CobolCore.debugMode) {
							debug("resourceChanged() new IResourceDeltaVisitor(){visit()}: kind=" + kind + ". flags=" + flags + ". ");
						}
						
						boolean isCobolFile = false;
						boolean isCopyFile = false;
						boolean isCobolProject = false;
						if (resource instanceof IFile) {
							//------------------------------------------------------------
							// Is it a Cobol or Copyfile
							//------------------------------------------------------------
							IFile file = (IFile) resource;
							String ext = file.getFileExtension();
							if (ext != null) {
								// Files whose extension is in the system extension set are never
								// treated as COBOL or copy files. Returning true still lets the
								// walk go on into sibling and child deltas.
								if (CobolCore.systemFileExt.contains(ext)) {
									return true;
								} 
							}
							isCobolFile = CobolCore.isCobolFile(resource);
							if (!isCobolFile) {
								//------------------------------------------------------------
								// Is it a Copyfile
								//-----------------------------------------------------------
								isCopyFile  = isInCopyFileTable(resource);
							}
						}
						else if (resource instanceof IProject) {
							isCobolProject = CobolCore.isCobolProject(resource);
						}
						
						// Returning false would stop the walk from descending below this resource,
						// and COBOL files inside an uninteresting folder would then be missed.
						if (!isCobolFile && !isCobolProject && !isCopyFile) {
							//--------------------------------------------------------------------------
							// If we don't care about the resource, return TRUE (Not FALSE!)
							//--------------------------------------------------------------------------
							return true;
						}
						
						if (CobolCore.debugMode) {
							debug("resourceChanged() new IResourceDeltaVisitor(){visit()}: =we are visiting a cobol file, project, or copyfile!, kind=" + kind);
						}
					
						switch (kind) {
							case IResourceDelta.ADDED:
								if (CobolCore.debugMode) {
									debug("resourceChanged() new IResourceDeltaVisitor(){visit()}: kind is ADDED. ");
								}
								// ADDED with MOVED_FROM is the target half of a move or rename.
								// The REMOVED half with MOVED_TO comes in the same delta and
								// reaches the same helpers from the other side.
								boolean movedFrom = (flags & IResourceDelta.MOVED_FROM) == IResourceDelta.MOVED_FROM;
								if (!movedFrom) {
									if (CobolCore.debugMode) {
										debug("resourceChanged() new IResourceDeltaVisitor(){visit()}: resource is new");
									}
									if (isCobolFile || isCobolProject) {
										//----------------------------------------------------------------------
										// We can create default compiler and run options for new files or projects.
										//----------------------------------------------------------------------
										if (CobolCore.debugMode) {
											debug("resourceChanged() new IResourceDeltaVisitor(){visit()}: resource is cobol file or project, not a copy file");
										}
										// Default compiler and execution options are seeded only
										// for brand-new COBOL files and projects. Moved resources
										// and copy files get none.
										CompilerOptions.getDefault().setInitialValues(resource);
										ExecutionOptions.getDefault().setInitialValues(resource);
									}
									else {
										if (CobolCore.debugMode) {
											debug("resourceChanged() new IResourceDeltaVisitor(){visit()}: resource is copyfile. ");
										}
									}
								}
								else {
									IPath oldPath = delta.getMovedFromPath();
									//-----------------------------------------------------------------------
									// A File or project was added as the target of a move or rename
									//-----------------------------------------------------------------------
									if (isCobolFile || isCopyFile) {
										if (CobolCore.debugMode) {
											debug("resourceChanged() new IResourceDeltaVisitor(){visit()}: resource is a cobol or copy file that is a target of a move or rename. ");
										}
										IFile oldFile = resource.getWorkspace().getRoot().getFile(oldPath);
										// The old file is normally gone after a move. Whichever
										// half of the move sees both ends existing does the work.
										if (oldFile.exists()) {
											if (isCobolFile) {
												if (CobolCore.debugMode) {
													debug("resourceChanged() new IResourceDeltaVisitor(){visit()}: cobol file move. ");
												}
												// The old file's generated Java files and table
												// entries are removed. Stale markers are deleted
												// from the new location, and touching the new file
												// makes the builder compile it under its new name.
												removeAssociatedResources(oldFile);
												try {
													CompilationResult.deleteMarkers(resource);
												}
												catch (Exception e) {
												}
												if (resource.exists()) {
													try {
														resource.touch(new NullProgressMonitor());
													}
													catch (Exception e) {
													}
												}
											}
											else {
												if (CobolCore.debugMode) {
													debug("resourceChanged() new IResourceDeltaVisitor(){visit()}: copyfile move. ");
												}
												moveCopyfile(oldFile, resource);
											}
										}
									}
									else {
										// findMember returns null when nothing is at the old path,
										// so both null and existence are checked before the move
										// is handled.
										IProject oldProject = (IProject) resource.getWorkspace().getRoot().findMember(oldPath);
										if (oldProject != null && oldProject.exists()) {
											if (CobolCore.debugMode) {
												debug("resourceChanged() new IResourceDeltaVisitor(){visit()}: cobol project move. ");
											}
											moveCobolProject(oldProject, (IProject) resource);
										}
									}
								}
								break;
							case IResourceDelta.CHANGED: {
								if (isCobolFile || isCopyFile) {
									// We have to save the last resource that changed on a save.  Remember, a save
									// for an open editor has NOT occured until the delta says that the file changed.
									CobolBuilder.getLastSaveList().add(resource);
								}
								if (CobolCore.debugMode) {
									debug("resourceChanged() new IResourceDeltaVisitor(){visit()}: kind is CHANGED, flags=" + flags + ".");
								}
								break;
							}
							case IResourceDelta.REMOVED: {
								if (CobolCore.debugMode) {
									debug("resourceChanged() new IResourceDeltaVisitor(){visit()}: kind is REMOVED. ");
								}
								boolean movedTo = (flags & IResourceDelta.MOVED_TO) == IResourceDelta.MOVED_TO;
								if (!movedTo) {
									if (isCobolFile) {
										if (CobolCore.debugMode) {
											debug("resourceChanged() new IResourceDeltaVisitor(){visit()}: cobol file is being removed. ");
										}
										// The project info is looked up again inside this call, so
										// on a project that is closed or has no info the removal
										// does nothing.
										removeAssociatedResources(resource);
									}
									else if (isCopyFile) {
										if (CobolCore.debugMode) {
											debug("resourceChanged() new IResourceDeltaVisitor(){visit()}: copyfile is being removed. ");
										}
										removeCopyfile(resource);
									}	
									else {
										//----------------------------------------------------------------------
										// The Cobol Project is being removed
										//----------------------------------------------------------------------
										if (CobolCore.debugMode) {
											debug("resourceChanged() new IResourceDeltaVisitor(){visit()}: project is being removed. ");
										}
										// Any resource that reaches here is a COBOL project,
										// because files that are neither COBOL nor copy files
										// returned early, so the cast is sound.
										removeCobolProject((IProject) resource);
									}
								}
								else {
									//----------------------------------------------------------------------
									// The file was removed because it was a source of a move or rename
									//----------------------------------------------------------------------
									IPath newPath = delta.getMovedToPath();
									if (isCobolFile || isCopyFile) {
										IFile newFile = resource.getWorkspace().getRoot().getFile(newPath);
										// The same work as the ADDED branch but seen from the
										// source side. The target must already exist, or nothing
										// is done.
										if (newFile.exists()) {
											if (isCobolFile) {
												if (CobolCore.debugMode) {
													debug("resourceChanged() new IResourceDeltaVisitor(){visit()}: 1. cobol file is source of move or rename. ");
												}
												removeAssociatedResources(resource);
												try {
													CompilationResult.deleteMarkers(newFile);
												}
												catch (Exception e) {
												}
												if (newFile.exists()) {
													try {
														newFile.touch(new NullProgressMonitor());
													}
													catch (Exception e) {
													}
												}
											}
											else {
												if (CobolCore.debugMode) {
													debug("resourceChanged() new IResourceDeltaVisitor(){visit()}: 2. copyfile is source of move or rename. ");
												}
												moveCopyfile(resource, newFile);
											}
										}
									}
									else {
										// The cobol project is being moved or renamed.
										IProject newProject = (IProject) resource.getWorkspace().getRoot().findMember(newPath);
										if (newProject != null && newProject.exists()) {
											if (CobolCore.debugMode) {
												debug("resourceChanged() new IResourceDeltaVisitor(){visit()}: 3. project is source of move or rename. ");
											}
											moveCobolProject((IProject) resource, newProject);
										}
									}
								}
								break;
							}
						} 
						return true;
					} 
				};
			}
			if (CobolCore.debugMode) {
				debug("resourceChanged(IResourceChangeEvent event): Before delta.accept(myResourceDeltaVisitor): myResourceDeltaVisitor=" + myResourceDeltaVisitor);
			}
			try {
				delta.accept(myResourceDeltaVisitor);
			}
			catch (Exception e) {
				CobolCore.log(e);
			}
		}
	}
	

	/**
	 * When a copy file is detached from a COBOL source, the source is rebuilt and any copy of that
	 * copy file in the build output is removed.
	 */
	private void cobolSourceNeedsRebuild(IResource copyfileResource, IResource cobolSource) {
		//------------------------------------------------------------------------------
		// A copy file is no longer associated with a cobol file, which will then need to be recompiled.
		//-----------------------------------------------------------------------------
		if (CobolCore.debugMode) {
			debug("cobolSourceNeedsRebuild(): COBOL source file '" + cobolSource + "' needs to be rebuilt, copyfileResource=" + copyfileResource);
		}

		//------------------------------------------------------------------------------
		// If it is a copyfile under the resources folder, delete its copy from the build
		// output folder.
		//------------------------------------------------------------------------------
		IProject project = copyfileResource.getProject();
		IPath resourcesFolderPath = new Path(CobolCore.getResourcesFolder(project));

		// Only copy files under the project's resources folder are copied into the build output,
		// so only those have a copy to delete there.
		if (resourcesFolderPath.isPrefixOf(copyfileResource.getFullPath())) {
			Path buildFolderPath = new Path(CobolCore.getBuildOutputFolder(project));
			IWorkspaceRoot workspaceRoot = project.getWorkspace().getRoot();
			IResource res = workspaceRoot.findMember(buildFolderPath);
			if (CobolCore.debugMode) {
				debug("cobolSourceNeedsRebuild(): container=" + res);
			}
			if (res != null) {
				IContainer buildFolder = (IContainer) res;
				// The copy is matched by its last path segment alone, so copy files with the same
				// name in different resource subfolders share one build output entry.
				IResource copyfileInBuildFolder = buildFolder.findMember(copyfileResource.getFullPath().lastSegment());

				if (CobolCore.debugMode) {
					debug("cobolSourceNeedsRebuild(): member=" + copyfileInBuildFolder);
				}
				if (copyfileInBuildFolder != null && copyfileInBuildFolder instanceof IFile) {
					try {
						IFile file = (IFile) copyfileInBuildFolder;
						if (CobolCore.debugMode) {
							debug("cobolSourceNeedsRebuild(): Deleting file: " + file);
						}
						// With force set to true the file is deleted even if it is out of sync
						// with the file system. With keepHistory set to false no local history
						// entry is kept.
						file.delete(true, false, null);
					}
					catch (Exception e) {	
						CobolCore.log(e);
					}
				}
			}
		}
		
		//------------------------------------------------------------------------------------
		// Touch the cobol source so that it gets rebuilt.
		//-----------------------------------------------------------------------------------
		try {
			// Touching the source marks it as changed, so the next incremental build recompiles
			// it. A failed touch is ignored.
			cobolSource.touch(new NullProgressMonitor()); 
		}
		catch (Exception e) {	
		}
	}

	/**
	 * Return true if the given resource is in the copy file table of its project.
	 * 
	 * @param resource
	 * @return
	 */
	private boolean isInCopyFileTable(IResource resource) {
		if (CobolCore.debugMode) {
			debug("isInCopyFileTable(IResource resource): resource=" + resource + ". resource.getName()=" + resource.getName() + ". ");
		}
		
		if (resource == null) {
			return false;
		}
		IProject project = resource.getProject();
		if (project == null || !project.exists() || !project.isOpen()) {
			return false;
		} 
		
		CobolProjectInfo projectInfo = CobolCore.getProjectInfo(project);
		if (projectInfo == null) {
			return false;
		}
		
		// A null result means the resource is not a copy file. An empty array still counts as a
		// copy file.
		IResource[] copySources = projectInfo.getCopyfileSources(resource);
		return copySources != null;
	}
	
	 
	/**
	 * The order matters: the generated targets are read from the tables before removeFromTables
	 * drops them, so the Java files can still be found.
	 */
	private  void removeAssociatedResources(IResource cobolFileToRemove)  {
		//------------------------------------------------------------------------------
		// A Cobol file is removed. What remains is to remove:
		// 1. Cobol file markers, 
		// 2. The Java intermediate module file(s) 
		// 3. The cobol resource from the project tables.
		//-----------------------------------------------------------------------------
		if (CobolCore.debugMode) {
			debug("Called removeAssociatedResources(" + cobolFileToRemove + ")");
		}

		if (cobolFileToRemove == null)
			return;
		
		IProject project = cobolFileToRemove.getProject();
		if (project == null || !project.exists() || !project.isOpen()) {
			return;
		} 
		
		CobolProjectInfo projectInfo = CobolCore.getProjectInfo(project);
		if (projectInfo == null) {
			return;
		} 

		//-----------------------------------------------------------------------------
		// Remove the markers
		//-----------------------------------------------------------------------------
		if (CobolCore.debugMode) {
			debug("Removing markers for resource");
		}
		CompilationResult.deleteMarkers(cobolFileToRemove);
		
		//-----------------------------------------------------------------------------
		// Remove any Java Intermediate File(s) for this cobol file.
		//-----------------------------------------------------------------------------
		String[] arrTargets = projectInfo.getSourceTargets(cobolFileToRemove);
		removeJavaIntermediateSource(cobolFileToRemove, arrTargets);
	
		//-----------------------------------------------------------------------------
		// The last step is to remove all references to the source module from the tables
		//-----------------------------------------------------------------------------
		projectInfo.removeFromTables(cobolFileToRemove);
		
		if (CobolCore.debugMode) {
			debug("Done");
		}
	}	
	
	private void removeCopyfile(IResource copyfileResourceToRemove) {
		//------------------------------------------------------------------------------
		// A copy file is removed. To accomplish this, we free the copy file from the cobol
		// source file(s) that referenced it, mark the Cobol file changed, and clear the copy file resource from each cobol source
		// file's list of copy files.  This will cause the Cobol file to be rebuilt, though it might not
		// have to be.
		//-----------------------------------------------------------------------------
		if (CobolCore.debugMode) {
			debug("removeCopyfile(IResource copyfileResource): copyfileResource=" + copyfileResourceToRemove);
		}

		if (copyfileResourceToRemove == null)
			return;
		
		IProject project = copyfileResourceToRemove.getProject();
		if (project == null || !project.exists() || !project.isOpen()) {
			return;
		} 
		
		CobolProjectInfo projectInfo = CobolCore.getProjectInfo(project);
		if (projectInfo == null) {
			return;
		} 

		//-----------------------------------------------------------------------------
		// Mark each cobol source as "needing build", remove the copy file resource from the list of copy files
		// in the cobol source file, and remove the cobol source file from the list of cobol source
		// files associated with this copy file resource.
		//-----------------------------------------------------------------------------
		IResource[] cobolSources = projectInfo.getCopyfileSources(copyfileResourceToRemove);
		if (cobolSources != null) {
			for (IResource cobolSource : cobolSources) {
				projectInfo.removeCopyfileSource(copyfileResourceToRemove, cobolSource);
				projectInfo.removeSourceCopyfile(cobolSource, copyfileResourceToRemove);
				cobolSourceNeedsRebuild(copyfileResourceToRemove, cobolSource);
			}
		}
	}	
	
	private void removeCobolProject(IProject projToRemove) {
	}
	
	/**
	 * Only the old links are dropped here. New links are made when the rebuilt sources include the
	 * copy file from its new place.
	 */
	private void moveCopyfile(IResource oldCopyfile, IResource newCopyfile) {
		//------------------------------------------------------------------------------
		// A copy file was moved or renamed.  This copy file is in one or more cobol files as an "include", which means we
		// will need to mark the Cobol file changed, so that it must be rebuilt.
		//-----------------------------------------------------------------------------
		if (CobolCore.debugMode) {
			debug("Called moveCopyfile, copyfileSource=" + oldCopyfile + ", copyfileDest=" + newCopyfile);
		}
		
		if (oldCopyfile == null || newCopyfile == null) {
			return;
		}
		IProject project = oldCopyfile.getProject();
		if (project == null || !project.exists() || !project.isOpen()) {
			return;
		} 
		
		CobolProjectInfo projectInfo = CobolCore.getProjectInfo(project);
		if (projectInfo == null) {
			return;
		}
		
		//------------------------------------------------------------------------------------------
		// Ensure that the destination project is open and has project info
		//------------------------------------------------------------------------------------
		IProject newProject = newCopyfile.getProject();
		// The destination project is checked but its info is not used further. Even so, a move
		// into a closed project or one without info leaves the old table entries in place.
		if (newProject == null || !newProject.exists() || !newProject.isOpen()) {
			return;
		} 
		
		CobolProjectInfo newProjectInfo = CobolCore.getProjectInfo(newProject);
		if (newProjectInfo == null) {
			return;
		}
		
    	//---------------------------------------------------------------------------
		// Detach the old copy file from each cobol source that includes it and have
		// those sources rebuilt.
		//----------------------------------------------------------------------------
		IResource[] cobolSources = projectInfo.getCopyfileSources(oldCopyfile);

		if (cobolSources != null) {
			//-----------------------------------------------------------------------------------------------
			// The copyfile does exist in the tables!
			//-----------------------------------------------------------------------------------------------
			if (CobolCore.debugMode) {
				debug("copyfile does exist in the tables");
			}
			
			int length = cobolSources.length;
			for (int i = 0; i < length; i++) {
				IResource cobolSource = cobolSources[i];
				if (CobolCore.debugMode) {
					debug("i=" + i + ", cobolSource=" + cobolSource);
				}
				projectInfo.removeCopyfileSource(oldCopyfile, cobolSource);
				projectInfo.removeSourceCopyfile(cobolSource, oldCopyfile);
				cobolSourceNeedsRebuild(oldCopyfile, cobolSource);
			}
		}
	}
	

	private void moveCobolProject(IProject oldProject, IProject newProject) {
	}

	
	/**
	 * Remove Temporary Java files generated by the build.  We do this when a Cobol source file is moved or deleted.
	 * 
	 * @param oldIResource
	 * @param arrTargets
	 */
	@SuppressWarnings("boxing")
	public static void removeJavaIntermediateSource(IResource oldIResource, String[] arrTargets) {
		//-----------------------------------------------------------------------------------------
		// NOTE: arrTargets are canonical paths, not Eclipse resource paths so we will retrieve
		// the file using a canonical path which returns the IFile object for it.
		// There may be multiple entries in arrTargets, so we loop through all of them and delete.
		//------------------------------------------------------------------------------------
		if (oldIResource == null || arrTargets == null) {
			return;
		}
		
		int count = arrTargets.length;
		if (count == 0) {
			return;
		}
		
		IWorkspaceRoot workspaceRoot = oldIResource.getWorkspace().getRoot();
		for (int index = 0; index < count; index++) {
			try {
				String canonicalPath = arrTargets[index];
				IPath canonicalToPath = new Path(canonicalPath);
				IResource intermediateFileIResourceToDelete = workspaceRoot.getFileForLocation(canonicalToPath);
				if (intermediateFileIResourceToDelete != null) {
					// The matching .smap file is only looked for after its Java file is found and
					// deleted. A failure on the .smap file is ignored, while a failure on the Java
					// file is logged.
					IFile javaIntermediateSourceFile = (IFile) intermediateFileIResourceToDelete; 
					javaIntermediateSourceFile.delete(true, false, null);
					try {
						//------------------------------------------------------------------------------
						// Delete the SMAP file as well!
						//-----------------------------------------------------------------------------
						String symbolTableFile = canonicalPath + ".smap";
						IPath symbolTablePath = new Path(symbolTableFile);
						IResource symbolTableIResource = workspaceRoot.getFileForLocation(symbolTablePath);
						if (symbolTableIResource != null) {
							IFile symbolTableFileIResource = (IFile) symbolTableIResource;
							symbolTableFileIResource.delete(true, false, null);
						}
					} 
					catch (Exception ee) {}
				}
			} 
			catch (Exception e) {
				CobolCore.log(e);
			}
		}
		return;
	}	
	
	/**
	 * Called at the end of the save.  Currently this does nothing.
	 */
	public void doneSaving(ISaveContext context) {	}

	/**
	 * Called at the beginning of the save.  Currently this does nothing.
	 * 
	 */
	public void prepareToSave(ISaveContext context) throws CoreException { }

	public void rollback(ISaveContext context) {
	}

	public void saving(ISaveContext context) throws CoreException {
		if (context == null) {
			return;
		}
	
		// Tables are written only on a full workspace save. needDelta asks the workspace to keep a
		// resource delta for this participant for its next session.
		if (context.getKind() == ISaveContext.FULL_SAVE) {
			saveTables(ResourcesPlugin.getWorkspace());
			context.needDelta();
		}
	}
	
	private void saveTables(IWorkspace w) {
		if (w == null) {
			return;
		}
		IProject projects[] = w.getRoot().getProjects();
	
		if (projects == null) {
			return;
		}
		
		int len = projects.length;
		for (int i = 0; i < len; i++) {
			IProject cobolProject = projects[i]; 
			if (cobolProject == null || !cobolProject.exists() || !cobolProject.isOpen()) {
				continue;
			}
			if (CobolCore.isCobolProject(cobolProject)) {
				CobolProjectInfo cpi = CobolCore.getProjectInfo(cobolProject);
				if (cpi != null) {
					cpi.saveTables();
				}
			}
		}
	}
	
    /**
     * Saves the tables of every open Cobol project in the workspace.
     */
	public void shutdown(IWorkspace workspace) {
		saveTables(workspace);
	}
	
}
