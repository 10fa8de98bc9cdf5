/*
 * Provides a COBOL text editor on top of the workbench text editor. It turns on code folding,
 * picks a document provider by input kind, and loads a sidecar ".omap" file of copybook and
 * paragraph data on a background thread. A click greys the background of the word under the caret.
 * Folding is built lazily: the constructor marks it pending, and it is built by the part listener
 * when this editor becomes active or by buildComplete when a build of its file ends. Ctrl+. and
 * Ctrl+, chain getNextError, gotoMarker and the status line to step through problem markers, and a
 * ruler double-click runs a breakpoint command.
 */
package com.welbenex.ecd.internal.ui.coboleditor;

import com.welbenex.ecd.core.CobolBuildCompleteEvent;
import com.welbenex.ecd.core.CobolBuildCompletionListener;
import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.actions.OpenRenumberDialogAction;
import com.welbenex.ecd.ui.contentassist.CobolCompletionProcessor;
import com.welbenex.ecd.ui.outline.CobolOutlineViewPage;
import com.welbenex.ecd.ui.text.CobolSourceViewerConfiguration;
import com.welbenex.ecd.ui.text.CobolTextTools;
import com.welbenex.ecd.ui.text.CobolWordFinder;
import com.welbenex.ecd.ui.text.IColorManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewerExtension5;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationAccess;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.jface.text.source.OverviewRuler;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.jface.text.source.projection.ProjectionSupport;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.internal.editors.text.EditorsPlugin;
import org.eclipse.ui.part.EditorActionBarContributor;
import org.eclipse.ui.texteditor.AbstractMarkerAnnotationModel;
import org.eclipse.ui.texteditor.AnnotationPreference;
import org.eclipse.ui.texteditor.DefaultMarkerAnnotationAccess;
import org.eclipse.ui.texteditor.DefaultRangeIndicator;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.MarkerAnnotation;
import org.eclipse.ui.texteditor.MarkerAnnotationPreferences;
import org.eclipse.ui.texteditor.MarkerUtilities;
import org.eclipse.ui.texteditor.SourceViewerDecorationSupport;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * Registers itself as a build-completion listener and as a listener on the general text editor
 * preference store in the constructor, and removes both registrations in dispose.
 */
public class CobolEditor extends TextEditor implements IPropertyChangeListener, CobolBuildCompletionListener {
    /**
     * Style ranges of the word last highlighted, captured before grey was applied, so the next
     * click can put the word back as it was.
     */
    StyleRange[] currStyles;
    /**
     * Last range applied for highlighting; when the word had no styles of its own, this single
     * range is what the next click clears.
     */
    StyleRange newStyle = new StyleRange();
    /**
     * Fetched through Display.getCurrent() when the class is loaded, which yields a display only
     * on the UI thread; system colors are not disposed by the caller.
     */
    static Color COLOR_grey = (Display.getCurrent()).getSystemColor(SWT.COLOR_GRAY);
    static Color COLOR_white = (Display.getCurrent()).getSystemColor(SWT.COLOR_WHITE);
    MouseListener textWidgetMouseListener;

	public static final String ERROR_SAVE_DELETED_TITLE= "Editor.Error.save.deleted.title"; //$NON-NLS-1$
	public static final String ERROR_SAVE_DELETED_MSG= "Editor.Error.save.deleted.message"; //$NON-NLS-1$
	public static final String ERROR_SAVE_TITLE= "Editor.Error.save.title"; //$NON-NLS-1$
	public static final String ERROR_SAVE_MSG= "Editor.Error.save.message"; //$NON-NLS-1$

	/**
	 * Format codes stored in the format field; FORMAT_AUTO leaves the viewer's own format
	 * untouched in createSourceViewer.
	 */
	public static final int FORMAT_AUTO = 0;
	public static final int FORMAT_FIXED = 1;
	public static final int FORMAT_FREE = 2;
	public static final int FORMAT_VARIABLE = 3;
	public static final int FORMAT_DEFAULT = FORMAT_AUTO;

	/**
	 * Initial value comes from the editor preference store in initializeEditor; setFormat changes
	 * it and pushes it to the viewer.
	 */
	private int format;

    private CobolOutlineViewPage editorOutline;
    private ProjectionSupport projectionSupport;
    /**
     * Null until createPartControl has run, which is why every folding method checks it before
     * use.
     */
    private ProjectionAnnotationModel annotationModel;
    IPartListener2 cobolEditorPartListener;
    /**
     * True while folding still has to be built for the current content; cleared once
     * buildProjectionInfo has run on activation or after a build.
     */
    boolean codeFoldPending = false;
    SortedMap<Integer,Integer> annotPosMap = new TreeMap<Integer,Integer>();
    SortedMap<Integer,ArrayList<String>> copyFileMap = new TreeMap<Integer,ArrayList<String>>();
    ArrayList<String> copyElementsList;
    int copyNesting;

    CobolCodeFolding codeFolding;
    /**
     * Set first in dispose so a buildComplete event that arrives later does nothing.
     */
    boolean isDisposed = false;
    /**
     * True while the background thread reads the .omap file; callers poll it through
     * isLoadingSmartDetect.
     */
    boolean loadingSmartDetect;
    /**
     * When set, the next isLoadingSmartDetect call rereads the .omap file before answering.
     */
    boolean reloadSmartDetect;
    /**
     * Copybook name, upper-cased, to the fourth '#' field of a CP line; paragraph, section or
     * entry name to the integer in the third field.
     */
    HashMap<String,String> smartDetectCopyArray = new HashMap<String,String>();
    HashMap<String,Integer> smartDetectParaArray = new HashMap<String,Integer>();
    CobolCompletionProcessor completionProcessor;
    
    /**
     * The viewer must exist before projection support can be installed, so super.createPartControl
     * runs first.
     */
    public void createPartControl(Composite parent) {
        super.createPartControl(parent);
        // The cast holds only because createSourceViewer returns a CobolSourceViewer, which the
        // cast requires to be a ProjectionViewer.
        ProjectionViewer viewer = (ProjectionViewer)getSourceViewer();
        
        projectionSupport = new ProjectionSupport(viewer,getAnnotationAccess(),getSharedColors());
        projectionSupport.install();
        
        //turn projection mode on
        viewer.doOperation(ProjectionViewer.TOGGLE);
        
        // Read only after projection has been toggled on; the folding methods use this model.
        annotationModel = viewer.getProjectionAnnotationModel();
    }
    
    /**
     * Folds the range [start, start+length) into a collapsed CobolStatementAnnotation. The
     * iterator returns annotations that start within the one character at start and may end past
     * it. If one of those is a CobolStatementAnnotation, nothing is added. A second call with
     * start 120, for example, finds the annotation added at 120 by the first call and returns, so
     * duplicates are not stacked.
     */
    public void collapseCobolStatement(int start, int length) {
    	if (annotationModel != null) {
    		Iterator<Annotation> it = annotationModel.getAnnotationIterator(start, 1, false, true);
    		while (it.hasNext()) {
        		Annotation notation = it.next();
        		if (notation instanceof CobolStatementAnnotation) {
        			//entire statement has already been collapsed
        			return;
        		}
        	}
        	CobolStatementAnnotation codeFoldingAnnotation = new CobolStatementAnnotation();
        	annotationModel.addAnnotation(codeFoldingAnnotation, new Position(start,length));
        	annotationModel.collapse(codeFoldingAnnotation);
    	}
    }
    
    /**
     * Expands every folded region from offset 0 to the end of the current document; does nothing
     * before createPartControl.
     */
    public void expandAllCode() {
    	if (annotationModel != null) {
            IDocumentProvider provider = getDocumentProvider();
            IDocument document = provider.getDocument(getEditorInput());
    		annotationModel.expandAll(0, document.getLength());
    	}
    }

    /**
     * Collapses every folding annotation over the whole document; does nothing before
     * createPartControl.
     */
    public void collapseAllCode() {
    	if (annotationModel != null) {
            IDocumentProvider provider = getDocumentProvider();
            IDocument document = provider.getDocument(getEditorInput());
    		annotationModel.collapseAll(0, document.getLength());
    	}
    }
    
    /**
     * Does nothing until the folding helper has been created on first activation.
     */
    public void clearDirtyCodeFoldRegions(DirtyRegion region) {
    	if (codeFolding != null) {
    		codeFolding.clearDirtyCodeFoldRegions(region);
    	}
    }

    public void setCompletionProcessor(CobolCompletionProcessor p) {
    	completionProcessor = p;
    } 
    
    public CobolCompletionProcessor getCompletionProcessor() {
    	return completionProcessor;
    } 
    
    /**
     * Order matters here: fAnnotationPreferences must exist before createSourceViewer reads it,
     * and the error tick updater must exist before doSetInput points it at an annotation model.
     */
    public CobolEditor() {
        super();
        // get notified when a build completes so code folding can be refreshed
        CobolCore.addBuildCompletionListener(this);
        fAnnotationPreferences = new MarkerAnnotationPreferences();

        // aware of changes in the /org.eclipse.ui.editors/Text Editors preference page
        IPreferenceStore store = getPreferenceStore();
        IPreferenceStore generalTextStore = EditorsPlugin.getDefault().getPreferenceStore();
        String[] keys = new String[] {
                "currentLine", //$NON-NLS-1$
                "currentLineColor", //$NON-NLS-1$
                "printMargin", //$NON-NLS-1$
                "printMarginColor", //$NON-NLS-1$
                "printMarginColumn", //$NON-NLS-1$
                "overviewRuler", //$NON-NLS-1$
                "lineNumberRuler", //$NON-NLS-1$
                "lineNumberColor"}; //$NON-NLS-1$
        // Copies each listed key's string value from the general text editor store into this
        // editor's store, so these settings start out the same; later changes arrive through
        // propertyChange.
        int length = 0;
        if (keys != null) 
            length = keys.length;
        for (int i = 0; i < length; i++) {
            String p = keys[i];
            store.putValue(p, generalTextStore.getString(p));
        }
        generalTextStore.addPropertyChangeListener(this);
        fCobolEditorErrorTickUpdater= new CobolEditorErrorTickUpdater(this);
        //find the vertical ruler info and add a double-click listener so that users can toggle breakpoints
		final CobolEditor editor = this;
		// Deferred to a later turn of the UI loop because the vertical ruler is created with the
		// part control, not in the constructor; rulerMouseListener is a field initializer and is
		// already set when this runs.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				vrulerInfo = (IVerticalRulerInfo) editor.getAdapter(IVerticalRulerInfo.class);
				if (vrulerInfo != null) {
					vRulerControl = vrulerInfo.getControl();
					vRulerControl.addMouseListener(rulerMouseListener);
				}
			}
		});
		// Folding cannot be built here because neither the document nor the projection model
		// exists yet; the part listener builds it on first activation.
		codeFoldPending = true;
		cobolEditorPartListener = new IPartListener2() {

			// The listener sees every part on the page, so it matches the editor id
			// case-insensitively and then checks that the active editor is this instance, which
			// leaves other COBOL editors alone. The folding helper is created once with the
			// document, format and projection model. It is rebuilt only while codeFoldPending is
			// set, which buildComplete can set again.
			public void partActivated(IWorkbenchPartReference partRef) {
				if (partRef.getId().equalsIgnoreCase("com.welbenex.ecd.ui.coboleditor")) { //$NON-NLS-1$
					IEditorPart ePart = PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getActivePage()
					.getActiveEditor();
					if (ePart == editor) {
						if (codeFoldPending) {
		                	if (codeFolding == null)
		                		codeFolding = new CobolCodeFolding(editor, getDocumentProvider().getDocument(getEditorInput()), getFormat(), annotationModel);
		                	codeFolding.buildProjectionInfo();
		                	codeFoldPending = false;
		                }
					}
				}

			}

			public void partBroughtToTop(IWorkbenchPartReference partRef) {
			}

			public void partClosed(IWorkbenchPartReference partRef) {
			}

			public void partDeactivated(IWorkbenchPartReference partRef) {
			}

			public void partOpened(IWorkbenchPartReference partRef) {
			}

			public void partHidden(IWorkbenchPartReference partRef) {
			}

			public void partVisible(IWorkbenchPartReference partRef) {
			}

			public void partInputChanged(IWorkbenchPartReference partRef) {
			}
			
		};
		// Added to the page that is active at construction time; dispose removes it from the page
		// active at that moment.
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().addPartListener(cobolEditorPartListener);
    }

    /**
     * Resolves the .omap path and, if it names an existing file, fills both lookup maps on a new
     * thread. For a workspace file the path is the project's build intermediate folder plus the
     * file name plus ".omap", so PROG.cbl maps to PROG.cbl.omap there. Any other input is handled
     * as a FileStoreEditorInput, and ".omap" is appended to its URI path. Both maps are cleared
     * first so entries from a previous load do not linger.
     */
    void populateSmartDetect() {
    	smartDetectCopyArray.clear();
    	smartDetectParaArray.clear();
    	String fileName = null;
        if (getEditorInput() instanceof IFileEditorInput) {
        	IFileEditorInput input = (IFileEditorInput)getEditorInput();

            IProject project = input.getFile().getProject();
            IResource buildFolderResource = CobolCore.getFolderResource(project, CobolCore.getBuildIntermediateFolder(project));
        	fileName = URIUtil.toPath(buildFolderResource.getLocationURI()).toOSString() + java.io.File.separator
        	+ input.getFile().getName() + ".omap";
        } else {
        	FileStoreEditorInput input = (FileStoreEditorInput)getEditorInput();
        	fileName = input.getURI().getPath() + ".omap"; //$NON-NLS-1$
			}
        File infile = new File(fileName);
    	// When no .omap file exists the maps stay empty and loadingSmartDetect keeps its current
    	// value.
    	if (infile.isFile() && infile.exists()) {
    		this.loadingSmartDetect = true;
    		new Thread() {
    			public void run() {
    				String str = null;
    				try {
    					BufferedReader inputFile = new BufferedReader(new FileReader(infile));
    					while ((str = inputFile.readLine()) != null) {
    						// Each line is split on '#'. A line "PARA#MAIN-LOGIC#42" puts
    						// MAIN-LOGIC -> 42 into the paragraph map. A line with too few fields
    						// throws, and the catch below ends the read.
    						String[] s = str.split("#"); //$NON-NLS-1$
    						if (s[0].equals("CP")) //$NON-NLS-1$
    							smartDetectCopyArray.put(s[1].toUpperCase(), s[3]);
    						else if (s[0].equals("SEC") || s[0].equals("PARA") || s[0].equals("ENT")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    							smartDetectParaArray.put(s[1], Integer.valueOf(s[2]));
    					}
    					inputFile.close();
    					// Cleared only after the whole file has been read, so callers polling
    					// isLoadingSmartDetect see the maps only once they are complete.
    					loadingSmartDetect = false;
    				} catch (Exception e) {
    					Status status = new Status(IStatus.WARNING, CobolCore.getPluginId(), "CobolEditor: error loading smart detect data", e); //$NON-NLS-1$
    					CobolCore.getPlugin().getLog().log(status);
    					// The status line is a UI object, so the message is posted to the UI
    					// thread rather than set from this worker thread.
    					Display.getDefault().asyncExec(() ->	
    						getEditorSite().getActionBars().getStatusLineManager().setErrorMessage("COBOL Editor: failed to load smart detect data - see Error Log") //$NON-NLS-1$
    					);
    				}
    			}
    		}.start();
    	}
    }
    
    /**
     * Triggers a pending reload before answering, so a caller that polls this sees loading start
     * again.
     */
    public boolean isLoadingSmartDetect() {
    	if (reloadSmartDetect) {
    		populateSmartDetect();
    		reloadSmartDetect = false;
    	}
    	return loadingSmartDetect;
    }
    
    /**
     * Keys are stored upper-cased, so the caller must pass an upper-case name; returns null when
     * the copybook is unknown.
     */
    public String checkCopyFile(String copybook) {
    	return smartDetectCopyArray.get(copybook);
    }
    
    /**
     * Returns -1 for a name absent from the map, otherwise the integer read from the .omap line.
     */
    public Integer checkParaLine(String para) {
    	if (smartDetectParaArray.get(para) == null)
    		return -1;
    	else
    		return smartDetectParaArray.get(para);
    }
    
    /**
     * Saves the contents of this editor.
     */
    public void doSave(IProgressMonitor progressMonitor) {
		super.doSave(progressMonitor);
	}
        
    /*
     * @see IWorkbenchPart#dispose()
     */
    public void dispose() {
        // Set before anything is torn down so a concurrent buildComplete returns early.
        isDisposed = true;
        if (codeFolding != null) {
        	// Saved while the helper still holds its document and projection model, before
        	// super.dispose releases them.
        	codeFolding.saveProjectionInfo();
        }
    	PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().removePartListener(cobolEditorPartListener);
        if (fCobolEditorErrorTickUpdater != null) {
            fCobolEditorErrorTickUpdater.dispose();
            fCobolEditorErrorTickUpdater= null;
        }
        EditorsPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(this);
        CobolCore.removeBuildCompletionListener(this);
        fAnnotationPreferences = null;
        if (completionProcessor != null) 
           completionProcessor.dispose();
        // Runs last, after this class has released its own listeners and helpers.
        super.dispose();
    }
    
    
    protected void initializeEditor() {
    		IPreferenceStore store = CobolPlugin.getDefault().getPreferenceStore();
    		setPreferenceStore(store);
    		// The starting format is the stored default; a non-auto value is applied to the viewer
    		// when it is created.
    		format = store.getInt("CobolEditorPreferencePage.defaultEditorFormat"); //$NON-NLS-1$
    		CobolTextTools textTools = CobolPlugin.getDefault().getCobolTextTools();
    		SourceViewerConfiguration sourceViewerConfiguration = new CobolSourceViewerConfiguration(textTools, this);
    		setSourceViewerConfiguration(sourceViewerConfiguration);
    		// Supplies the annotation used to mark the highlight range in the ruler.
    		Annotation rangeIndicator = new DefaultRangeIndicator();
    		setRangeIndicator(rangeIndicator);
            setRulerContextMenuId("#CobolEditorRulerContext"); //$NON-NLS-1$
    }
    
    
    protected void createActions() {
        super.createActions();
    }
    
    
    protected void adjustHighlightRange(int offset, int length) {
        super.adjustHighlightRange(offset, length);
    }
    
    /**
     * External files opened from the file system use a separate document provider from workspace
     * files. The provider must be set before super.doSetInput, which connects the input through
     * it. The error tick updater is pointed at the new input's annotation model afterwards, once
     * that model exists.
     */
    protected void doSetInput(IEditorInput input) throws CoreException {
        if (input instanceof FileStoreEditorInput) {
    		setDocumentProvider(CobolPlugin.getDefault().getCobolDocumentProviderExt());
    	} else {
    		setDocumentProvider(CobolPlugin.getDefault().getCobolDocumentProvider());
        }
        super.doSetInput(input);
        //point the error tick updater at the new annotation model
        fCobolEditorErrorTickUpdater.setAnnotationModel(getDocumentProvider().getAnnotationModel(input));
    }
    

    protected void editorContextMenuAboutToShow(IMenuManager menu) {
        super.editorContextMenuAboutToShow(menu);
        // Puts the renumber action at the front of the find group of the text context menu.
        menu.prependToGroup("group.find", new OpenRenumberDialogAction(this)); //$NON-NLS-1$
    }
    
    /**
     * The outline page is created once and reused. Its input is reset on every request to the file
     * on disk: the absolute raw location for workspace files, or the URI path for external ones.
     * An IRenumberTarget comes only from a CobolSourceViewer, and the result is null before the
     * viewer exists.
     */
    public Object getAdapter(Class required) {
        if (IContentOutlinePage.class.equals(required)) {
        	if (editorOutline == null) {
        		editorOutline = new CobolOutlineViewPage(this);
        	}
            if (getEditorInput() instanceof IFileEditorInput) {
            	IFileEditorInput input = (IFileEditorInput)getEditorInput();
              	editorOutline.setInput(input.getFile().getRawLocation().makeAbsolute().toFile());
            	} else {
            	FileStoreEditorInput input = (FileStoreEditorInput)getEditorInput();
              	editorOutline.setInput(new File(input.getURI().getPath()));
            }
            return editorOutline;
        }
        else if (IRenumberTarget.class.equals(required)) {
			ISourceViewer viewer= getSourceViewer();
			if (viewer != null) {
				if (viewer instanceof CobolSourceViewer) {
					return ((CobolSourceViewer)viewer).getRenumberTarget();
				}
			}
			return null;
        }        
        return super.getAdapter(required);
    }
    
    protected String getResourceString(String s) {
    	return CobolPlugin.getResourceString(s);
    }
    
    /*
     * @see AbstractTextEditor#rulerContextMenuAboutToShow(IMenuManager)
     */
    protected void rulerContextMenuAboutToShow(IMenuManager menu) {
        super.rulerContextMenuAboutToShow(menu);
	}

	public int getFormat() {
		return format;
	}

	public void setFormat(int format) {
		// Equal values return early, so the viewer is not told about a format it already has.
		if (this.format == format)
			return;
		this.format = format;
		updateViewerFormat();
	}
	
	/**
	 * Does nothing before the viewer exists; createSourceViewer applies the format to a new viewer
	 * instead.
	 */
	private void updateViewerFormat() {
		ISourceViewer viewer= getSourceViewer();
		if (viewer == null)
			return;
			
		if (viewer instanceof CobolSourceViewer)
			((CobolSourceViewer)viewer).setFormat(format);
	}

	/**
	 * Prefers the viewer's own format. Any exception, such as a null viewer or a viewer of another
	 * type, falls back to the format field.
	 */
	public int getSourceViewerFormat() {
		int formatToUse = getFormat();
		try { 
			formatToUse = ((CobolSourceViewer)getSourceViewer()).getFormat();
		} catch (Exception e) {}
		return formatToUse;
	}
	/**
	 * Returns the caret offset in document coordinates by adding the visible
	 * region offset to the widget caret offset, or <code>0</code> if it cannot be determined.
	 * 
	 * @return the caret offset
	 */
	public int getActualCaretOffset() {
		int offset = 0;
		try { 
			ISourceViewer viewer = getSourceViewer();
			// A visible region starting at document offset 500 with the caret at widget offset 20
			// gives 520.
			offset = viewer.getVisibleRegion().getOffset() + viewer.getTextWidget().getCaretOffset();
		} catch (Exception e) { 
			// nothing
		}
		return offset;
	}
	/**
	 * Returns the widget offset under the mouse cursor, or <code>-1</code> if there is none.
	 * 
	 * @return the widget offset under the mouse
	 */
	public int getMouseOffset() {
        StyledText textWidget = getSourceViewer().getTextWidget();
		// The cursor position is in display coordinates and is converted to widget coordinates.
		// getOffsetAtLocation throws IllegalArgumentException when the point is not over a
		// character, which leaves the result at -1.
		Point point = textWidget.toControl(textWidget.getDisplay().getCursorLocation());
		int offset = -1;
		try {
			offset = textWidget.getOffsetAtLocation(point);
		} catch (IllegalArgumentException e) {}
		return offset;
	}
	/* 
	 * @see IGotoMarker#gotoMarker(IMarker)
	 */
	public void gotoMarker(IMarker marker) {
		ISourceViewer viewer= getSourceViewer();
		if (viewer == null)
			return;
			
		int start= MarkerUtilities.getCharStart(marker);
		int end= MarkerUtilities.getCharEnd(marker);
		
		if (start >= 0 && end >= 0) {
			
			String type= null;
			try {
				type= marker.getType();
			} catch (CoreException e) {
				// do nothing
			}
				
			if (!"org.eclipse.debug.ui.instructionPointer".equals(type)) { //$NON-NLS-1$
				IDocumentProvider provider = getDocumentProvider();
				IAnnotationModel model= provider.getAnnotationModel(getEditorInput());
				if (model instanceof AbstractMarkerAnnotationModel) {
					AbstractMarkerAnnotationModel markerModel= (AbstractMarkerAnnotationModel) model;
					Position p= markerModel.getMarkerPosition(marker);
					if (p == null || p.isDeleted())
						return;
					start= p.getOffset();
					end= p.getOffset() + p.getLength();
				}
			}
			
			int length = getDocumentProvider().getDocument(getEditorInput()).getLength();
			// With a document length of 100, a range 95..101 gives end-1 = 100, so it is rejected
			// rather than passed to selectAndReveal.
			if ((end - 1 >= length) || start >= length) {
				return;
			}
			
			selectAndReveal(start, end - start);
		} else {
			int line= MarkerUtilities.getLineNumber(marker);
			if (line > -1) {
				--line; // marker is one based
				try {
					IDocument doc = getDocumentProvider().getDocument(getEditorInput());
					selectAndReveal(doc.getLineOffset(line), doc.getLineLength(line));
				} catch (BadLocationException e) {
					// can't do anything if we don't know the line
				}
			}
		}
	}
	
	
    /**
     * Creates the annotation access for this editor.
     * Creates and returns a new <code>DefaultMarkerAnnotationAccess</code>.
     *
     * @return the created annotation access
     */
    protected IAnnotationAccess createAnnotationAccess() {
    	return new DefaultMarkerAnnotationAccess();
    }
    
    /**
     * Creates the source viewer to be used by this editor.
     */
    protected ISourceViewer createSourceViewer(Composite parent, IVerticalRuler verticalRuler, int styles) {
		
    	// The overview ruler shows in its header every annotation type whose preference asks for
    	// it.
    	fAnnotationAccess= createAnnotationAccess();
    	IColorManager colorManager = CobolPlugin.getDefault().getCobolTextTools().getColorManager();
		fOverviewRuler= new OverviewRuler(fAnnotationAccess, VERTICAL_RULER_WIDTH, colorManager);
		Iterator e= fAnnotationPreferences.getAnnotationPreferences().iterator();

	    while (e.hasNext()) {
			AnnotationPreference p= (AnnotationPreference) e.next();
			if (p.contributesToHeader()) {
				fOverviewRuler.addHeaderAnnotationType(p.getAnnotationType());
			}
		}

		CobolSourceViewer viewer= new CobolSourceViewer(parent, verticalRuler, getOverviewRuler(), isOverviewRulerVisible(), styles);
        // FORMAT_AUTO leaves the viewer's own default in place.
        if (format != FORMAT_AUTO)
            viewer.setFormat(format);
        
		// ensure decoration support has been created and configured.
		fSourceViewerDecorationSupport= new SourceViewerDecorationSupport(viewer, getOverviewRuler(), getAnnotationAccess(), colorManager);
        // Configures decoration support from the annotation preferences before the viewer is
        // returned and used.
        configureSourceViewerDecorationSupport(fSourceViewerDecorationSupport);
        
        // Needs getEditorInput, which is available during part creation but not in the
        // constructor.
        populateSmartDetect();
        
        viewer.getTextWidget().addMouseListener(textWidgetMouseListener = new MouseListener() {

			public void mouseDoubleClick(MouseEvent e) {
			}

			// A right click without Ctrl moves the caret to the mouse offset. If the mouse is
			// inside the current selection, the method returns instead so the selection survives
			// for the context menu. A single left click without Ctrl, or a caret that was just
			// moved by a right click, then restores the previous word's styles and greys the word
			// now under the caret.
			public void mouseDown(MouseEvent e) {
				boolean updateBackgroundColor = false;
				if (e.button == 3 && !viewer.isCtrlKeyDown()) {
					//use the current mouse offset
					int offset = getMouseOffset();
					if (offset != -1 && offset != viewer.getTextWidget().getCaretOffset()) {
						if (viewer.getTextWidget().getSelectionCount() <= 0 || 
						  (offset < viewer.getTextWidget().getSelection().x || offset > viewer.getTextWidget().getSelection().y))
						  {
							viewer.getTextWidget().setCaretOffset(offset);
							updateBackgroundColor = true;
						  } else {
							//the cursor is on top of the selection so do nothing
							return;
						  }
					}
				}
				if (updateBackgroundColor || (e.button == 1 && e.count == 1 && !viewer.isCtrlKeyDown())) {
					// restore the styles of the previously highlighted word, shifted by any change in its widget offset
					int refreshOffset = ((ITextViewerExtension5)viewer).modelOffset2WidgetOffset(selectWordOffset) - selectWordWidgetOffset;
					// A word that had style ranges gets each of them back. A word that had none
					// gets its single grey range cleared of both colors.
					if (currStyles != null && currStyles.length != 0) {
						for (int i = 0; i < currStyles.length; i++) {
							newStyle = (StyleRange)currStyles[i].clone();
							newStyle.start += refreshOffset;
							try {
								viewer.getTextWidget().setStyleRange(newStyle);
							} catch (IllegalArgumentException e1) {}
						}
					} else {
						if (newStyle != null) {
							newStyle.foreground = null;
							newStyle.background = null;
							newStyle.start += refreshOffset;
							try {
								viewer.getTextWidget().setStyleRange(newStyle);
							} catch (IllegalArgumentException e2) {}
						}
					}
					int offset = ((ITextViewerExtension5)viewer).widgetOffset2ModelOffset(viewer.getTextWidget().getCaretOffset());
					// The word is looked up in model coordinates, and its offset is converted back
					// to widget coordinates for styling, because folding makes the two differ.
					IRegion region = CobolWordFinder.findWord(viewer.getDocument(), offset, true);
					if (region != null) {
						selectWordOffset = region.getOffset();
						selectWordWidgetOffset = ((ITextViewerExtension5)viewer).modelOffset2WidgetOffset(selectWordOffset);
						// Captured before grey is applied, so the next click can restore the
						// original colors.
						currStyles = viewer.getTextWidget().getStyleRanges(selectWordWidgetOffset,region.getLength());
						newStyle = null;
						if (currStyles.length != 0) {
							for (int i = 0; i < currStyles.length; i++) {
								newStyle = (StyleRange)currStyles[i].clone();
								newStyle.background = COLOR_grey;
								try {
									viewer.getTextWidget().setStyleRange(newStyle);
								} catch (IllegalArgumentException e1) {}
							}
						} else {
							// Text with no style ranges gets one plain range covering the word,
							// and the next click clears exactly that range.
							newStyle = new StyleRange();
							newStyle.start = selectWordWidgetOffset;
							newStyle.length = region.getLength();
							newStyle.background = COLOR_grey;
							try {
								viewer.getTextWidget().setStyleRange(newStyle);
							} catch (IllegalArgumentException e2) {}
						}
						
					}
					
				}
			}

			public void mouseUp(MouseEvent e) {
			}
        	
        });
        
        viewer.getTextWidget().addVerifyKeyListener(new VerifyKeyListener() {

			public void verifyKey(VerifyEvent e) {
				// Ctrl+. goes to the next error, Ctrl+, to the previous one
				if ((e.stateMask & SWT.CTRL) == SWT.CTRL) {
					if (e.keyCode == '.')
						gotoError(true);
					else if (e.keyCode == ',')
						gotoError(false);
				}
				
			}
        	
        });

        return viewer;
	}
    
    /*
	 * @see org.eclipse.jface.util.IPropertyChangeListener#propertyChange(org.eclipse.jface.util.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent event) {
		try {
    		String p = event.getProperty();
    		Object o = event.getNewValue();
    		if (o instanceof String)
        		getPreferenceStore().setValue(p, (String)o);
    		else if (o instanceof Boolean)
        		getPreferenceStore().setValue(p, ((Boolean)o).booleanValue());
    		else if (o instanceof Short)
        		getPreferenceStore().setValue(p, ((Short)o).shortValue());
    		else if (o instanceof Integer)
        		getPreferenceStore().setValue(p, ((Integer)o).intValue());
    		else if (o instanceof Long)
        		getPreferenceStore().setValue(p, ((Long)o).longValue());
    		else if (o instanceof Float)
        		getPreferenceStore().setValue(p, ((Float)o).floatValue());
    		else if (o instanceof Double)
        		getPreferenceStore().setValue(p, ((Double)o).doubleValue());
		} catch (Exception e) {}
    }
    
    /**
	 * Finds and returns the next <code>IMarker</code> from the position indicated by the given offset.
	 * If no next marker can be found <code>null</code> is returned.
	 *
	 * @param offset the offset
	 * @param forward <code>true</code> for forwards, <code>false</code> for backward
	 * @return the nearest marker or <code>null</code> if there is none
	 */
	private IMarker getNextError(int offset, boolean forward) {
		IMarker marker= null;
		int nearestOffset= 0;
		
		IDocumentProvider provider = getDocumentProvider();
        IDocument document = provider.getDocument(getEditorInput());
		int docLength= document.getLength();
		
		IAnnotationModel model= getDocumentProvider().getAnnotationModel(getEditorInput());
		// Scans every annotation and keeps the nearest problem marker, measuring distance with
		// wraparound at the document end.
		Iterator iterator= model.getAnnotationIterator();
		
		while (iterator.hasNext()) {
			Object next= iterator.next();
			
			if (next instanceof MarkerAnnotation) {
				MarkerAnnotation annotation= (MarkerAnnotation) next;
				IMarker m= annotation.getMarker();
				if (MarkerUtilities.isMarkerType(m, IMarker.PROBLEM)) {
					Position position= model.getPosition(annotation);
					// A marker that already covers the offset is skipped, so a repeated call moves
					// past the marker at the caret.
					if (position.includes(offset))
						continue;
					int distance = 0;
					if (forward) {
						distance= position.getOffset() - offset;
						// Forward from offset 80 in a 100-character document, a marker at 10 gives
						// 10-80 = -70, which wraps to 100-80+10 = 30.
						if (distance < 0)
							distance= docLength - offset + position.getOffset();
					} else {
						distance= offset - position.getOffset();
						if (distance < 0)
							distance= offset + docLength - position.getOffset();
					}
					
					// The first problem marker is always taken; later ones win only when strictly
					// closer and not at distance zero.
					if (marker == null || (distance < nearestOffset && distance != 0)) {
						marker= m;
						nearestOffset= distance;
						// A zero distance comes from an empty position exactly at the offset.
						// Raising it to the document length lets any other marker replace it.
						if (nearestOffset == 0)
							nearestOffset = docLength;
					}
				}
			}
		}
		
		return marker;
	}

    /**
	 * Moves to the nearest problem marker in the given direction and shows its message in the status line.
	 * 
	 * @param forward <code>true</code> for forwards, <code>false</code> for backward
	 */
	public void gotoError(boolean forward) {
		// A clearer left over from an earlier jump is removed first, so it cannot clear the
		// message about to be shown.
		ISelectionProvider provider= getSelectionProvider();
		
		if (fStatusLineClearer != null) {
			provider.removeSelectionChangedListener(fStatusLineClearer);
			fStatusLineClearer= null;
		}
		
		// The search starts at the start of the current selection.
		ITextSelection textSelection= (ITextSelection) provider.getSelection();
		IMarker nextError= getNextError(textSelection.getOffset(), forward);
		
		if (nextError != null) {
			
			gotoMarker(nextError);
			getStatusLineManager().setErrorMessage(nextError.getAttribute(IMarker.MESSAGE, "")); //$NON-NLS-1$ 
			
			// Added only after gotoMarker has moved the selection, so the message stays up until
			// the user's next selection change. It then clears the message and removes itself.
			fStatusLineClearer= new ISelectionChangedListener() {
				public void selectionChanged(SelectionChangedEvent event) {
					getSelectionProvider().removeSelectionChangedListener(fStatusLineClearer);
					fStatusLineClearer= null;
					getStatusLineManager().setErrorMessage(""); //$NON-NLS-1$ 
				}
			};
			provider.addSelectionChangedListener(fStatusLineClearer);
		} else {
			// With no problem markers, any earlier message is cleared.
			getStatusLineManager().setErrorMessage(""); //$NON-NLS-1$
		}
	}

	/**
		 * Return the status line manager used to display error messages.
		 *
		 * @return the status line manager or <code>null</code> if there is none
		 */
		protected IStatusLineManager getStatusLineManager() {
			IStatusLineManager manager= null;
			Object editor = getEditorSite().getActionBarContributor();
			if (editor instanceof EditorActionBarContributor) {
				EditorActionBarContributor contributor= (EditorActionBarContributor) editor; 
				manager= contributor.getActionBars().getStatusLineManager();
			}
			return manager;
		}
	public void updatedTitleImage(Image image) {
		setTitleImage(image);
	}
	/**
	 * Rebuilds folding when a build finishes for this editor's workspace file, comparing full
	 * paths case-insensitively. Only workspace file inputs are checked, and nothing happens before
	 * folding exists or after dispose. If another editor is active, folding is marked pending, and
	 * the part listener rebuilds it when this editor is next activated.
	 */
	public void buildComplete(CobolBuildCompleteEvent event) {
		if (this.isDisposed) return;
		if (codeFolding != null) {
    		IResource resource = event.getBuiltResource();
        	IEditorInput editorInput = this.getEditorInput();
        	if (editorInput instanceof IFileEditorInput) {
        		IFileEditorInput fileInput = (IFileEditorInput)editorInput;
        		if (fileInput.getFile().getFullPath().toString().equalsIgnoreCase(resource.getFullPath().toString())) {
        			if (editorInput == getSite().getPage().getActiveEditor().getEditorInput()) {
            			//refresh folding
            			codeFoldPending = false;
                    	codeFolding.buildProjectionInfo();
            		} else {
            			codeFoldPending = true;
            		}
        		}
        	}
    	}
	}
    
    private MarkerAnnotationPreferences fAnnotationPreferences;
	/**
	 * One-shot listener that clears the status line message on the next selection change after
	 * gotoError.
	 */
	private ISelectionChangedListener fStatusLineClearer;
	private CobolEditorErrorTickUpdater fCobolEditorErrorTickUpdater;
	
    /**
     * Set by the deferred runnable in the constructor; null if the editor does not adapt to
     * IVerticalRulerInfo.
     */
    IVerticalRulerInfo vrulerInfo;
    Control vRulerControl;
    /**
     * Model offset of the highlighted word, and its widget offset when it was highlighted;
     * mouseDown uses their difference to realign saved styles.
     */
    int selectWordOffset;
    int selectWordWidgetOffset;
	
    /**
     * On a double-click in the vertical ruler, runs the breakpoint management command. The command
     * is built through the site's handler and command services, and activePartId is set in its
     * evaluation context so the handler sees the COBOL editor as the active part. A disabled
     * command is ignored, and any other failure is logged and shown in an error dialog.
     */
    MouseListener rulerMouseListener = new MouseListener()
    {
        public void mouseDoubleClick(MouseEvent e)
        {
            IWorkbenchPartSite site= getSite();
            IHandlerService service = site.getService(IHandlerService.class);
                ICommandService commandService = site.getService(ICommandService.class);
                Command command =  commandService.getCommand("com.welbenex.ecd.debug.ui.commands.ManageBreakpoint"); //$NON-NLS-1$
                ExecutionEvent executionEvent = service.createExecutionEvent(command, new Event());
                
                // mark the COBOL editor as the active part for the command's evaluation
        		IEvaluationContext ec = (IEvaluationContext)executionEvent.getApplicationContext();
        		ec.addVariable("activePartId", "com.welbenex.ecd.ui.coboleditor"); //$NON-NLS-1$ //$NON-NLS-2$

                try {
                    command.executeWithChecks(executionEvent);
                }
                catch (NotEnabledException ex) {
                    // Command not enabled -- ignore
                }
                catch (Exception ee) {
                    Status status = new Status(IStatus.ERROR, CobolCore.getPluginId(),
                            "Failed to execute editor command", ee); //$NON-NLS-1$
                    CobolCore.getPlugin().getLog().log(status);
                    ErrorDialog.openError(e.widget.getDisplay().getActiveShell(), "Command Error", //$NON-NLS-1$
                            null, status);
                }
            
        }

        public void mouseDown(MouseEvent e)
        {
        }

        public void mouseUp(MouseEvent e)
        {
        }
    };
}
