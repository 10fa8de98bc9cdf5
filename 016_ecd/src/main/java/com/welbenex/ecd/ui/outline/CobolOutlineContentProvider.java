/*
 * Supplies tree content for COBOL outlines, both in a resource tree where COBOL files expand into
 * their structure and in a dedicated outline view chosen by isCobolOutlineView. A file's children
 * come from a model built from the file and a ".omap" map found in the project's build
 * intermediate folder or next to the source; a file with no map shows nothing and is queued until
 * its build completes. Workspace changes pass through visit to queue changed COBOL files, and
 * buildComplete drops stale models and schedules a viewer refresh. inputChanged attaches listeners
 * that open the COBOL editor at an element's line and restores the expansion state that dispose
 * saves to a preference.
 */
package com.welbenex.ecd.ui.outline;

import com.welbenex.ecd.core.CobolBuildCompleteEvent;
import com.welbenex.ecd.core.CobolBuildCompletionListener;
import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.internal.resources.Folder;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.core.JarPackageFragmentRoot;
import org.eclipse.jdt.internal.core.PackageFragment;
import org.eclipse.jdt.internal.core.PackageFragmentRoot;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.progress.UIJob;

public class CobolOutlineContentProvider implements ITreeContentProvider, IResourceChangeListener, IResourceDeltaVisitor,
		CobolBuildCompletionListener {
	/**
	 * Suffix joined by string concatenation onto a source name or path to locate its outline map.
	 */
	private static final Object OMAP_EXT = ".omap";
	/**
	 * Shared empty result for any element with no outline children.
	 */
	private static final Object[] NO_CHILDREN = new Object[0];
	private StructuredViewer viewer;
	/**
	 * Files this instance waits to see built; getChildren and visit add to it, and buildComplete
	 * removes each file once handled.
	 */
	private Set<IFile> buildlist;
	/**
	 * Static, so shared by all instances: files whose cached model must be dropped when their next
	 * build completes.
	 */
	private static Set<IFile> isBuiltList = new HashSet<IFile>();
	private MouseListener mouseListener;
	private ISelectionChangedListener selectionChangeListener;
	private IDoubleClickListener doubleClickListener;
	/**
	 * Static keys of the form "projectName::absoluteFolderPath" for folders holding over 100
	 * files; files under them report no children, and builds inside them trigger no refresh.
	 */
	private static ArrayList<String> exclusionList = new ArrayList<String>();
	/**
	 * True for the dedicated outline view; it changes how "CP" elements expand, what getChildren
	 * returns for a file and how a build refreshes the viewer.
	 */
	private boolean isCobolOutlineView = false;

	/**
	 * Returns the static list itself, so changes made by callers affect every instance.
	 */
	public static ArrayList<String> getExclusionList() {
		return exclusionList;
	}

	/**
	 * Kept so dispose removes the part listener from the same page it was added to.
	 */
	private IWorkbenchPage listenerPage;
	/**
	 * Only partDeactivated acts: it clears an error message that resourceChanged may have set on
	 * the status line of an editor being deactivated.
	 */
	private final IPartListener2 partListener = new IPartListener2() {
		public void partActivated(IWorkbenchPartReference partRef) {
		}

		public void partBroughtToTop(IWorkbenchPartReference partRef) {
		}

		public void partOpened(IWorkbenchPartReference partRef) {
		}

		public void partClosed(IWorkbenchPartReference partRef) {
		}

		public void partHidden(IWorkbenchPartReference partRef) {
		}

		public void partVisible(IWorkbenchPartReference partRef) {
		}

		public void partInputChanged(IWorkbenchPartReference partRef) {
		}

		public void partDeactivated(IWorkbenchPartReference partRef) {
			final IWorkbenchPart part = partRef.getPart(false);
			if (part instanceof IEditorPart) {
				IEditorSite editorSite = ((IEditorPart) part).getEditorSite();
				IStatusLineManager slm = editorSite.getActionBars().getStatusLineManager();
				slm.setErrorMessage(null);
			}
		}

	};
	/**
	 * Set by mouseDown for button 3 and cleared on mouseUp; while set, selection changes open no
	 * editor, so right-clicking for a context menu does not navigate.
	 */
	boolean isRightClick = false;

	/**
	 * Workspace and build listeners are registered at once and removed in dispose. The part
	 * listener is added later on the UI thread through asyncExec; if there is then no active
	 * window or page, none is added and dispose skips its removal.
	 */
	public CobolOutlineContentProvider() {
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
		CobolCore.addBuildCompletionListener(this);
		buildlist = new HashSet<IFile>();

		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {
				IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				if (window != null) {
					IWorkbenchPage page = window.getActivePage();
					if (page != null) {
						listenerPage = page;
						page.addPartListener(partListener);
					}
				}
			}
		});

	}

	/**
	 * Pass true when the provider serves the dedicated outline view; all other setup comes from
	 * the default constructor.
	 */
	public CobolOutlineContentProvider(boolean isCobolOutlineView) {
		this();
		this.isCobolOutlineView = isCobolOutlineView;
	}

	/**
	 * Unregisters the listeners added at construction, then saves the expansion state that
	 * inputChanged restores, then detaches the viewer listeners.
	 */
	@Override
	public void dispose() {
		if (listenerPage != null) {
			listenerPage.removePartListener(partListener);
			listenerPage = null;
		}
		CobolCore.removeBuildCompletionListener(this);
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		// Only expanded elements that are visible are captured, so expanded nodes hidden under a
		// collapsed parent are not saved.
		Object[] list = ((TreeViewer) viewer).getVisibleExpandedElements();
		if (list.length > 0) {
			CobolPlugin plugin = CobolPlugin.getDefault();
			IPreferenceStore store = plugin.getPreferenceStore();
			if (store != null) {
				ArrayList<String> toSaveList = new ArrayList<String>(0);
				for (int i = 0; i < list.length; i++) {
					if (list[i] instanceof IResource) {
						toSaveList.add(((IResource) list[i]).getFullPath().toString());
					} else if (list[i] instanceof PackageFragmentRoot) {
						// A leading "#" marks a Java element handle, so inputChanged rebuilds it
						// through JavaCore.create instead of looking up a workspace path.
						toSaveList.add("#" + ((PackageFragmentRoot) list[i]).getHandleIdentifier());
					} else if (list[i] instanceof PackageFragment) {
						toSaveList.add("#" + ((PackageFragment) list[i]).getHandleIdentifier());
					} else if (list[i] instanceof JarPackageFragmentRoot) {
						toSaveList.add("#" + ((JarPackageFragmentRoot) list[i]).getHandleIdentifier());
					}
				}

				// Saved in the list's toString form, e.g. "[/p/a, /p/b]"; when nothing qualifies,
				// nothing is written and earlier saved state remains.
				if (toSaveList.size() > 0)
					store.setValue("PROJECT_EXPLORER_EXPANSION", toSaveList.toString());
			}
		}
		if (viewer != null) {
			if (mouseListener != null)
				viewer.getControl().removeMouseListener(mouseListener);
			if (selectionChangeListener != null) {
				viewer.removeSelectionChangedListener(selectionChangeListener);
			}
			if (doubleClickListener != null) {
				viewer.removeDoubleClickListener(doubleClickListener);
			}
		}

	}

	/**
	 * Listeners on the previous viewer are detached only while its control exists; the new viewer
	 * then gets its expansion state restored and fresh listeners, stored in fields so the next
	 * call or dispose can remove them.
	 */
	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		if (this.viewer != null && !this.viewer.getControl().isDisposed()) {
			if (mouseListener != null)
				this.viewer.getControl().removeMouseListener(mouseListener);
			if (selectionChangeListener != null)
				this.viewer.removeSelectionChangedListener(selectionChangeListener);
			if (doubleClickListener != null)
				this.viewer.removeDoubleClickListener(doubleClickListener);
		}
		this.viewer = (StructuredViewer) viewer;

		// Restore the expansion state saved on dispose
		IPreferenceStore store = CobolPlugin.getDefault().getPreferenceStore();
		if (store != null) {
			String values = store.getString("PROJECT_EXPLORER_EXPANSION");
			if (!values.isEmpty()) {
				IContainer root = ResourcesPlugin.getWorkspace().getRoot();
				// Splitting on "[", "," or "]" turns "[/p/a, /p/b]" into "", "/p/a" and " /p/b";
				// blank pieces are skipped and the rest trimmed.
				String[] names = values.split("\\[|,|\\]");
				ArrayList<Object> list = new ArrayList<Object>();
				for (int i = 0; i < names.length; i++) {
					if (!names[i].trim().isEmpty()) {

						Object newResource = null;
						if (names[i].trim().startsWith("#")) {
							String name = names[i].trim();
							// The handle after the "#" prefix is rebuilt into a Java element; a
							// plain path that no longer exists gives null from findMember and is
							// dropped.
							IJavaElement element = JavaCore.create(name.substring(1));
							if (element != null) {
								newResource = element;
							}
						} else {
							IResource resource = root.findMember(names[i].trim());
							newResource = resource;
						}
						if (newResource != null) {
							list.add(newResource);
						}
					}
				}
				((TreeViewer) this.viewer).setExpandedElements(list.toArray());
			}
		}
		// Resets the copy elements that getChildren hands to the label provider for expanded
		// copybooks.
		if (this.viewer.getLabelProvider() instanceof CobolOutlineLabelProvider) {
			((CobolOutlineLabelProvider) this.viewer.getLabelProvider()).clearCopyElements();
		}
		viewer.getControl().addMouseListener(mouseListener = new MouseListener() {

			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}

			@Override
			public void mouseDown(MouseEvent e) {
				// SWT numbers the right mouse button as 3.
				if (e.button == 3) {
					isRightClick = true;
				} else
					isRightClick = false;
			}

			@Override
			public void mouseUp(MouseEvent e) {
				isRightClick = false;
			}

		});

		this.viewer.addDoubleClickListener(doubleClickListener = new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				// Acts only in the outline view and only on a single "CP" element, whose extra
				// info holds the copybook's file-system path.
				if (isCobolOutlineView) {
					ISelection selection = event.getSelection();
					if (!selection.isEmpty()) {
						IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
								.getActivePage();
						IStructuredSelection sSelection = (IStructuredSelection) selection;
						if (sSelection.size() == 1 && sSelection.getFirstElement() instanceof CobolOutlineElement) {
							CobolOutlineElement cobolElement = (CobolOutlineElement) sSelection.getFirstElement();
							if (cobolElement.getType().equals("CP")) {
								IPath extraInfo = Path.fromOSString(cobolElement.getExtraInfo());
								// A path inside the workspace opens as a workspace file, otherwise
								// through its local file-system URI; a failure to open is ignored.
								IFile ifile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(extraInfo);
								try {
									if (ifile != null) {
										IDE.openEditor(activePage, ifile, "com.welbenex.ecd.ui.coboleditor",
												true);
									} else {
										IDE.openEditor(activePage, EFS.getLocalFileSystem().getStore(extraInfo).toURI(),
												"com.welbenex.ecd.ui.coboleditor", true);
									}

								} catch (PartInitException e) {
								}
							}
						}
					}
				}

			}
		});

		this.viewer.addSelectionChangedListener(selectionChangeListener = new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// A set "collapse" flag suppresses this one selection event
				Object collapse = CobolOutlineContentProvider.this.viewer.getData("collapse");
				// The flag is reset to false on both branches, so only the first selection event
				// after it is set is skipped.
				if (collapse != null && (boolean) collapse) {
					CobolOutlineContentProvider.this.viewer.setData("collapse", false);
					return;
				} else
					CobolOutlineContentProvider.this.viewer.setData("collapse", false);
				ISelection selection = event.getSelection();
				// Right-click selections and empty selections do nothing.
				if (!isRightClick && !selection.isEmpty()) {

					IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
					IStructuredSelection sSelection = (IStructuredSelection) selection;
					if (sSelection.size() == 1 && sSelection.getFirstElement() instanceof CobolOutlineElement) {
						CobolOutlineElement cobolElement = (CobolOutlineElement) sSelection.getFirstElement();
						// The line is read before walking up, because it belongs to the selected
						// element while the root is what locates the file to open.
						int line = cobolElement.getLine();
						while (cobolElement.getParent() != null) {
							cobolElement = cobolElement.getParent();
						}

						// The file to open is looked up from the root of the selected element's
						// tree; with none, nothing opens.
						File compiledFile = CobolOutlineModel.getModelFile(cobolElement);
						if (compiledFile != null) {
							IPath castFilePath = Path.fromOSString(compiledFile.getAbsolutePath());
							IFile ifile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(castFilePath);
							try {
								IEditorPart openEditor = null;
								if (ifile != null) {
									openEditor = IDE.openEditor(activePage, ifile,
											"com.welbenex.ecd.ui.coboleditor", true);
								} else {
									openEditor = IDE.openEditor(activePage,
											EFS.getLocalFileSystem().getStore(castFilePath).toURI(),
											"com.welbenex.ecd.ui.coboleditor", true);

								}
								// Select the element's line in the editor
								if (openEditor != null && openEditor instanceof CobolEditor) {
									CobolEditor editor = (CobolEditor) openEditor;
									try {
										IRegion lineInfo = editor.getDocumentProvider()
												.getDocument(editor.getEditorInput())
												.getLineInformation(line - 1);
										if (lineInfo != null)
											editor.selectAndReveal(lineInfo.getOffset(), lineInfo.getLength());
									} catch (BadLocationException e) {
									}
								}
							} catch (PartInitException e) {
							}
						}
					}
				}
			}
		});
	}

	/**
	 * The input is treated as the root parent, so top-level content follows the same rules as
	 * children.
	 */
	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}

	/**
	 * In the outline view a "CP" element is swapped for a File at its extra-info path, so the
	 * copybook's own model supplies the children; copySelected records this so the model root goes
	 * to the label provider.
	 */
	public Object[] getChildren(Object parentElement) {

		CobolOutlineElement[] children = null;
		boolean copySelected = false;

		if (parentElement instanceof CobolOutlineElement) {
			children = ((CobolOutlineElement) parentElement).getChildren();
			if (isCobolOutlineView && ((CobolOutlineElement) parentElement).getType().equals("CP")) {
				String fileLocation = ((CobolOutlineElement) parentElement).getExtraInfo();
				parentElement = new File(fileLocation);
				copySelected = true;
			} else
				children = ((CobolOutlineElement) parentElement).getChildren();
		}

		// A folder with over 100 files is added to the exclusion list once per key; the
		// information dialog shows only when the PRJEXPLORER_OUTLINE_EXPAND preference is true.
		// This provider returns no children for a folder.
		if (parentElement instanceof Folder) {
			Folder folder = (Folder) parentElement;
			File file = new File(folder.getLocationURI().getPath());
			if (folder.countResources(IResource.FILE, false) > 100) {
				if (!exclusionList.contains(folder.getProject().getName() + "::" + file.getAbsolutePath())) {
					IPreferenceStore store = CobolPlugin.getDefault().getPreferenceStore();
					boolean yesToAll = store.getBoolean("PRJEXPLORER_OUTLINE_EXPAND");
					if (yesToAll)
						MessageDialog.open(MessageDialog.INFORMATION, Display.getCurrent().getActiveShell(),
								"COBOL Outline View performance",
								"You are expanding a folder that contains a large number of COBOL files.\n To help improve performance the expansion view for COBOL structures has been turned off.\n\n ",
								MessageDialog.NONE);

					exclusionList.add(folder.getProject().getName() + "::" + file.getAbsolutePath());

				}
			}
		}

		// The map is sought first in the build intermediate folder as name plus ".omap", then
		// beside the source: for /w/p/src/PAY.cbl with intermediate folder /w/p/obj it tries
		// /w/p/obj/PAY.cbl.omap, then /w/p/src/PAY.cbl.omap.
		if (parentElement instanceof File || parentElement instanceof IFile) {
			IFile ifile = null;
			File file = null, omapFile = null;
			if (parentElement instanceof IFile) {
				ifile = (IFile) parentElement;
				file = ifile.getRawLocation().makeAbsolute().toFile();
			} else {
				file = (File) parentElement;
				ifile = ResourcesPlugin.getWorkspace().getRoot()
						.getFileForLocation(Path.fromOSString(file.getAbsolutePath()));
			}
			if (ifile != null) {
				IProject project = ifile.getProject();
				IResource intermediateFolder = CobolCore.getFolderResource(project,
						CobolCore.getBuildIntermediateFolder(project));
				omapFile = new File(
						URIUtil.toPath(intermediateFolder.getLocationURI()).toOSString() + File.separatorChar
								+ ifile.getName() + OMAP_EXT);
				if (!omapFile.isFile() || !omapFile.exists()) {
					omapFile = new File(URIUtil.toPath(ifile.getLocationURI()).toOSString() + OMAP_EXT);
					if (!omapFile.isFile() || !omapFile.exists()) {
						// With no map, the file is queued so its next build completion drops any
						// cached model and refreshes the view; until then it shows no children.
						buildlist.add(ifile);
						isBuiltList.add(ifile);
						return NO_CHILDREN;
					}
				}
			} else {
				// A file outside the workspace has no project, so only the map beside it is tried
				// and nothing is queued.
				omapFile = new File(file.getAbsolutePath() + OMAP_EXT);
				if (!omapFile.isFile() || !omapFile.exists())
					return NO_CHILDREN;
			}
			// When no model is built, children keeps any value taken from an outline element, else
			// NO_CHILDREN is returned.
			CobolOutlineElement createModel = CobolOutlineModel.createModel(file, omapFile);
			if (createModel != null) {
				// In the outline view a file yields its model root as the one top element, while
				// an expanded copybook shows the root's children; elsewhere a file shows the
				// root's children directly.
				if (isCobolOutlineView) {
					if (!copySelected) {
						return new Object[] { createModel };
					} else {
						((CobolOutlineLabelProvider) viewer.getLabelProvider()).addCopyElements(createModel);
						children = createModel.getChildren();
					}

				} else
					children = createModel.getChildren();
			}
		}
		return (children != null) ? children : NO_CHILDREN;
	}

	/**
	 * Only outline elements know a parent; every other element gives null.
	 */
	public Object getParent(Object element) {
		if (element instanceof CobolOutlineElement) {
			return ((CobolOutlineElement) element).getParent();
		}
		return null;
	}

	/**
	 * A "CP" element in the outline view always reports children, leaving the real load to
	 * getChildren. A file reports children only if it lies under a "cobol_source" or "copylib"
	 * directory, ends in cbl, cob or cpy, and has a map; nothing is queued here.
	 */
	public boolean hasChildren(Object element) {
		if (element instanceof CobolOutlineElement) {
			if (isCobolOutlineView && ((CobolOutlineElement) element).getType().equals("CP")) {
				return true;
			}
			return ((CobolOutlineElement) element).hasChildren();
		}
		File file = null;
		if (element instanceof IFile || element instanceof File) {
			if (element instanceof IFile) {
				IFile ifile = (IFile) element;
				file = ifile.getRawLocation().makeAbsolute().toFile();
				// The folder path is the location up to the last separator, the same key form
				// getChildren adds for large folders.
				String folderPath = file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf(File.separatorChar));
				if (exclusionList.contains(ifile.getProject().getName() + "::" + folderPath))
					return false;
			}
			else
				file = (File) element;
			// Lowercasing makes both directory names and endings case-insensitive, so
			// /w/P/COBOL_SOURCE/PAY.CBL qualifies.
			String fileString = file.getAbsolutePath().toLowerCase();
			if ((fileString.contains(File.separatorChar + "cobol_source" + File.separatorChar)
					|| fileString.contains(File.separatorChar + "copylib" + File.separatorChar))
					&& (fileString.endsWith("cbl") || fileString.endsWith("cob") || fileString.endsWith("cpy"))) {
				return getOmap(element);
			}
		}
		return false;
	}

	/**
	 * Same two-place map search as getChildren without queuing anything; returns true at the first
	 * candidate that is a regular file.
	 */
	boolean getOmap(Object element) {
		IFile ifile = null;
		File file = null, omapFile = null;
		if (element instanceof IFile) {
			ifile = (IFile) element;
			file = ifile.getRawLocation().makeAbsolute().toFile();
		} else {
			file = (File) element;
			ifile = ResourcesPlugin.getWorkspace().getRoot()
					.getFileForLocation(Path.fromOSString(file.getAbsolutePath()));
		}
		if (ifile != null) {
			IProject project = ifile.getProject();
			IResource intermediateFolder = CobolCore.getFolderResource(project,
					CobolCore.getBuildIntermediateFolder(project));
			omapFile = new File(URIUtil.toPath(intermediateFolder.getLocationURI()).toOSString() + File.separatorChar
					+ ifile.getName() + OMAP_EXT);
			if (omapFile.isFile() && omapFile.exists())
				return true;
			omapFile = new File(URIUtil.toPath(ifile.getLocationURI()).toOSString() + OMAP_EXT);
			if (omapFile.isFile() && omapFile.exists())
				return true;
		} else {
			omapFile = new File(file.getAbsolutePath() + OMAP_EXT);
			if (omapFile.isFile() && omapFile.exists())
				return true;
		}
		return false;
	}

	/**
	 * Root, project and folder deltas return true so their children are visited. A file with an
	 * extension in CobolCore.systemFileExt is skipped; a COBOL file in an open project is queued
	 * when it already has a map or was just added.
	 */
	@Override
	public boolean visit(IResourceDelta delta) throws CoreException {
		IResource resource = delta.getResource();
		switch (resource.getType()) {
			case IResource.FOLDER:
			case IResource.ROOT:
			case IResource.PROJECT:
				return true;
			case IResource.FILE:
				String fileExt = ((IFile) resource).getFileExtension();
				if (fileExt != null && CobolCore.systemFileExt.contains(((IFile) resource).getFileExtension()))
					break;
				if (CobolCore.isCobolFile(resource)) {
					IFile ifile = (IFile) resource;
					IProject project = ifile.getProject();
					if (project != null && project.isOpen()) {
						if (getOmap(ifile) || delta.getKind() == IResourceDelta.ADDED) {
							buildlist.add(ifile);
							isBuiltList.add(ifile);
						}
					}
				}
				break;
			default:
		}
		// Returning false stops the descent below files and other resource types.
		return false;
	}

	/**
	 * Visits the whole delta on the calling thread, then posts a status-line update for the active
	 * editor or view to the UI thread: cleared on success, set to an error after a CoreException,
	 * which is also logged as a warning. The one-element array lets the runnable read the outcome.
	 */
	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		IResourceDelta delta = event.getDelta();
		final boolean[] ok = new boolean[] { false };
		try {
			delta.accept(this);
			ok[0] = true;
		} catch (CoreException e) {
			CobolCore.getPlugin().getLog().log(new Status(IStatus.WARNING, CobolCore.getPluginId(),
					"CobolOutlineContentProvider: error processing resource change", e));
		}

		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				if (window == null || window.getActivePage() == null)
					return;
				IWorkbenchPart part = window.getActivePage().getActivePart();
				if (part instanceof IEditorPart) {
					IEditorSite editorSite = ((IEditorPart) part).getEditorSite();
					IStatusLineManager slm = editorSite.getActionBars().getStatusLineManager();
					slm.setErrorMessage(ok[0] ? null : "Outline: failed to update - see Error Log");
				} else if (part instanceof IViewPart) {
					IViewSite viewSite = ((IViewPart) part).getViewSite();
					IStatusLineManager slm = viewSite.getActionBars().getStatusLineManager();
					slm.setErrorMessage(ok[0] ? null : "Outline: failed to update - see Error Log");
				}
			}
		});
	}

	/**
	 * Acts only on files this instance queued. The cached model is dropped only while the file is
	 * still in the static isBuiltList, so when several instances queued it, the first to handle
	 * the event drops it.
	 */
	@Override
	public void buildComplete(CobolBuildCompleteEvent event) {
		IResource builtResource = event.getBuiltResource();
		if (buildlist.contains(builtResource)) {
			if (isBuiltList.contains(builtResource)) {
				CobolOutlineModel.remove(builtResource.getRawLocation().makeAbsolute().toFile());
				isBuiltList.remove(builtResource);
			}
			String absolutePath = builtResource.getLocation().toOSString();
			// Strips the file name, e.g. /w/p/src/PAY.cbl becomes /w/p/src, to build the exclusion
			// key.
			absolutePath = absolutePath.substring(0, absolutePath.lastIndexOf(File.separatorChar));
			if (!exclusionList.contains(builtResource.getProject().getName() + "::" + absolutePath)) {
				// Viewer updates run in a UIJob on the UI thread and are skipped once the viewer's
				// control is disposed.
				new UIJob("Update Properties Model in CommonViewer") {
					public IStatus runInUIThread(IProgressMonitor monitor) {
						if (viewer != null && !viewer.getControl().isDisposed()) {
							if (isCobolOutlineView) {
								IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
								IEditorPart activeEditor = window == null || window.getActivePage() == null ? null
										: window.getActivePage().getActiveEditor();
								// With no active editor there is no input, so nothing is updated.
								IEditorInput editorInput = activeEditor != null ? activeEditor.getEditorInput() : null;
								// If the active editor shows the built file, the input is reset to
								// rebuild the tree and the earlier expansion is reapplied by
								// element and then by tree path; another file editor only triggers
								// a refresh.
								if (editorInput instanceof IFileEditorInput) {
									IFileEditorInput fileEditorInput = (IFileEditorInput) editorInput;
									if (fileEditorInput.getFile() == builtResource) {
										Object[] expandedElements = ((TreeViewer) viewer).getExpandedElements();
										TreePath[] expandedElementTreePaths = ((TreeViewer) viewer).getExpandedTreePaths();
										viewer.setInput(builtResource);
										((TreeViewer) viewer).setExpandedElements(expandedElements);
										((TreeViewer) viewer).setExpandedTreePaths(expandedElementTreePaths);
									} else
										viewer.refresh();
								}
							} else
								viewer.refresh(builtResource);
						}
						return Status.OK_STATUS;
					}
				}.schedule();
			}
			// Removed whether or not a refresh ran, so later builds of the file are ignored until
			// it is queued again.
			buildlist.remove(builtResource);
		}
	}
}
