/*
 * Edits a deploy settings properties file in two pages that share one PreferenceStore. The first
 * page is a generated form built from the plug-in's property_definitions folder (an XML definition
 * file, a resource bundle and image files), and the second is a plain text editor on the same
 * file. init chooses batch or ETP definitions from the project nature and loads the file into the
 * store. Any store change from the form rewrites the text document with the non-default values.
 * Leaving a dirty or just-saved text page reloads the store from the text. Every save goes through
 * the text editor, and the editor closes without saving when its project is about to close.
 */
package com.welbenex.ece.ui.editors;

import com.welbenex.ecd.core.DynamicClassLoader;
import com.welbenex.ecd.internal.ui.ECErrorDialog;
import com.welbenex.ecd.ui.GenericPropertyEditorPage;
import com.welbenex.ece.ui.UIPlugin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.preference.IPreferencePageContainer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.MultiPageEditorPart;

/**
 * Acts as the preference page container for the form page; the update callbacks it must provide do
 * nothing.
 */
public class ETPDeploySettingsEditor extends MultiPageEditorPart implements IPreferencePageContainer, IResourceChangeListener {
	
	private static final String ERROR_CREATING_NESTED_TEXT_EDITOR = "createEditorPage.error.creatingNestedTextEditor"; //$NON-NLS-1$
	private static final String ERROR_CREATING_NESTED_PROPERTY_EDITOR = "createEditorPage.error.creatingNestedPropertyEditor"; //$NON-NLS-1$
	private static final String ERROR_INVALID_INPUT = "init.error.invalidInput"; //$NON-NLS-1$
	private static final String LABEL_PROPERTIES = "createGenericPropertyEditorPage.label.properties"; //$NON-NLS-1$
	/**
	 * These base names pick both the XML definition file and the resource bundle, so both exist
	 * once for each editor type.
	 */
	private static final String BATCH_PROPERTY_DEFINITIONS_FILENAME = "batch_deploy";
	private static final String ONLINE_PROPERTY_DEFINITIONS_FILENAME = "etp_deploy";
	/**
	 * Header lines like these start every regenerated text document, with one for each editor
	 * type.
	 */
	private static final String BATCH_HEADER_INFO = "#Heirloom Computing, Inc. - Deploy settings";
	private static final String ONLINE_HEADER_INFO = "#Heirloom Computing, Inc. - Elastic Transaction Platform deploy settings";
	private static final String ETP_EDITOR_TITLE = "Elastic Transaction Platform Deploy Settings Editor";
	private static final String BATCH_EDITOR_TITLE = "Elastic COBOL Deploy Settings Editor";

	/**
	 * Holds the index that addPage returns for the text page; save, save-as and marker navigation
	 * all address the text editor through it.
	 */
	private int TEXT_EDITOR_PAGE = 0;
	private GenericPropertyEditorPage genericPropertyEditorPage;

	private TextEditor _textEditor;
	
	/**
	 * Single store shared by the form page and the text page, loaded from the edited file in init.
	 */
	private PreferenceStore preferenceStore= new PreferenceStore();
	/**
	 * Stays true unless init finds the ETP project nature or cannot read the project's natures.
	 */
	private boolean isBatch = true;
	private boolean isTextEditorPage = false;
	/**
	 * Set when the text page saves dirty content, because the save clears the dirty flag and the
	 * next page switch would otherwise skip reloading the form.
	 */
	private boolean resetCompPage = false;

	public ETPDeploySettingsEditor() {
		// Only PRE_CLOSE events are requested, so resourceChanged sees only projects about to
		// close.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.PRE_CLOSE);
		this.addPageChangedListener(new IPageChangedListener() {
			@Override
			public void pageChanged(PageChangedEvent event) {
				// The selected page is the nested editor itself for the text page and a Composite
				// for the form page.
				if (event.getSelectedPage() instanceof TextEditor) {
					_textEditor = (TextEditor) event.getSelectedPage();
					isTextEditorPage = true;
				} else {
					isTextEditorPage = false;
					if (_textEditor != null) {
						if (_textEditor.isDirty() || resetCompPage) {
							resetCompPage = false;
							IDocument doc = _textEditor.getDocumentProvider().getDocument(getEditorInput());
							try {
								ByteArrayInputStream textStream = new ByteArrayInputStream(doc.get().getBytes());
								// PreferenceStore.load only adds or overwrites values, so keys
								// deleted from the text would survive in the store. The text is
								// therefore parsed again into a Properties object, and every store
								// key it lacks is reset to default. Example: the text had
								// timeout=30 and the user deleted that line, so the store still
								// holds 30, textP has no timeout, and timeout goes back to its
								// default.
								preferenceStore.load(textStream);
								Properties textP = new Properties();
								ByteArrayInputStream bis = new ByteArrayInputStream(doc.get().getBytes());
								textP.load(bis);
								for (String key : preferenceStore.preferenceNames()) {
									if (!textP.containsKey(key)) {
										preferenceStore.setToDefault(key);
									}
								}
								// Pushes the reloaded store into the form and redraws its
								// categories so the form shows the text's values.
								genericPropertyEditorPage.setPreferenceStore(preferenceStore);
								genericPropertyEditorPage.refreshCategoryInput();
								if (bis != null) {
									bis.close();
								}
								if (textStream != null) {
									textStream.close();
								}
							} catch (IOException e) {
								ECErrorDialog.openError(BATCH_EDITOR_TITLE, e.getMessage(), e);
							}
						}
					}
				}
			}
        });
	}

	public void dispose() {
		// Removes the listener registered in the constructor.
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		super.dispose();
	}
	
	/**
	 * Returns null when the plug-in root cannot be turned into a file path or no bundle is found,
	 * and the form page is built with that null.
	 */
	private ResourceBundle getPropertyDefinitionsResourceBundle() {
		
		String filePath = null;
		try {
			// The plug-in root entry is converted to a file: URL so a file-system path to
			// property_definitions can be built from it.
			filePath = FileLocator.toFileURL(FileLocator.resolve(UIPlugin.getDefault().getBundle().getEntry("/"))).getFile();
		} catch (Exception e) { filePath = null; }
		
		if (filePath == null) {
			return null;
		}

		try {
			return ResourceBundle.getBundle(isBatch ? BATCH_PROPERTY_DEFINITIONS_FILENAME : ONLINE_PROPERTY_DEFINITIONS_FILENAME, Locale.getDefault(), new DynamicClassLoader(getClass().getClassLoader(), new File(filePath + File.separator + "property_definitions")));
		} catch (Throwable t) {
			// no property definitions bundle available
		}
		
		return null;
	}

	private File getPropertyDefinitionsXMLFile() {

		String filePath = null;
		try {
			filePath = FileLocator.toFileURL(FileLocator.resolve(UIPlugin.getDefault().getBundle().getEntry("/"))).getFile();
		} catch (Exception e) { filePath = null; }
		
		if (filePath == null) {
			return null;
		}

		// For a batch project this yields root/property_definitions/batch_deploy.xml.
		return new File(filePath + File.separator + "property_definitions" + File.separator + (isBatch ? BATCH_PROPERTY_DEFINITIONS_FILENAME : ONLINE_PROPERTY_DEFINITIONS_FILENAME) + ".xml");
		
	}
	
	private File[] getImageFiles() {

		String filePath = null;
		try {
			filePath = FileLocator.toFileURL(FileLocator.resolve(UIPlugin.getDefault().getBundle().getEntry("/"))).getFile();
		} catch (Exception e) { filePath = null; }
		
		if (filePath == null) {
			return null;
		}
		
		File imgFileDir = new File(filePath + File.separator + "property_definitions");
		// The extension check is case-sensitive and needs a dot, so logo.png is kept while
		// logo.PNG and README are skipped.
		String[] fileNames = imgFileDir.list(new FilenameFilter() {
			private final List<String> types = Arrays.asList(new String[]{
			"jpeg", "jpg", "gif", "png", "ico", "bmp" }); 

			public boolean accept(File dir, String name) {
				if (name == null)
					return false;
				int n = name.lastIndexOf('.');
				if (n < 0)
					return false;
				String extension = name.substring(n + 1);
				return types.contains(extension);
			}
		});
		
		// File.list returns null when the folder is missing or cannot be read, and the method then
		// returns null.
		if (fileNames != null) {
			File[] dir = new File[fileNames.length];
			try {
				for (int i = 0; i < dir.length; i++)
					dir[i] = new File(imgFileDir, fileNames[i]);
			} catch (Exception e) {
				return null;
			}
			return dir;
		}
		
		return null;
	}

	private void createGenericPropertyEditorPage() {
		try {
			Composite composite= new Composite(getContainer(), SWT.NONE);
			GridLayout layout= new GridLayout();
			layout.numColumns= 1;
			layout.marginWidth= 1;
			layout.marginHeight= 1;
			composite.setLayout(layout);
			composite.setLayoutData(new GridData(GridData.FILL_BOTH));

			try {
				FileInputStream fis = new FileInputStream(getPropertyDefinitionsXMLFile());
				ResourceBundle resBundle = getPropertyDefinitionsResourceBundle();
				File[] imgFiles = getImageFiles();
				IProject proj = ((IFileEditorInput)getEditorInput()).getFile().getProject();
				genericPropertyEditorPage = new GenericPropertyEditorPage(proj, fis, resBundle, imgFiles) {
					// OK on the form saves the whole editor, which writes out the text document.
					public boolean performOk() {
						if (!super.performOk())
							return false;
						
						ETPDeploySettingsEditor.this.doSave(new NullProgressMonitor());
						return true;
					}
					// Once defaults are restored or a single property changes, the page's
					// follow-up hook runs right away, so edits reach the store without an explicit
					// OK.
					public void performDefaults() {
						super.performDefaults();
						super.performOkAfterPerformDefaults();
					}
					public void propertyChange(PropertyChangeEvent event) { 
						super.propertyChange(event);
						super.performOkAfterPropertyChangeEvent(event);
					}
				};
				genericPropertyEditorPage.setContainer(this);
				// The form edits the shared store directly, so its changes fire the
				// text-regenerating listener.
				genericPropertyEditorPage.setPreferenceStore(getPreferenceStore());
				genericPropertyEditorPage.createControl(composite);
				genericPropertyEditorPage.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
	
				// The form page is added first and therefore sits in front of the text page.
				setPageText(addPage(composite), ETPDeploySettingsEditorMessages.getString(LABEL_PROPERTIES));
			} catch (IOException e) {
				UIPlugin.log(e);			
				throw new PartInitException(ETPDeploySettingsEditorMessages.getString(ERROR_CREATING_NESTED_PROPERTY_EDITOR), e);
			}
		} catch (PartInitException e) {
			UIPlugin.log(e);
			ErrorDialog.openError(getSite().getShell(), ETPDeploySettingsEditorMessages.getString(ERROR_CREATING_NESTED_PROPERTY_EDITOR), null, e.getStatus());
		}
	}

	private void createTextEditorPage() {
		try {
			// Local text editor whose save marks the form for reload when dirty text is saved from
			// the text page.
			class MyTextEditor extends TextEditor {
				public boolean isEditable() {
					return true;
				}
				public void doSave(IProgressMonitor progressMonitor) {
					if (isTextEditorPage) {
						if (_textEditor.isDirty()) {
							resetCompPage = true;
						}
					}
					super.doSave(progressMonitor);
				}
			}
			MyTextEditor textEditor = new MyTextEditor();
			// Every store change regenerates the whole text document from the store, so hand-made
			// comments and key order in the text are not kept.
			preferenceStore.addPropertyChangeListener(new IPropertyChangeListener() {
			    public void propertyChange(PropertyChangeEvent event) {
			    	StringWriter sw = new StringWriter();
			    	PrintWriter out = new PrintWriter(sw);
				    try {
					    if (isBatch) {
					    	out.println(BATCH_HEADER_INFO);
					    } else {
					    	out.println(ONLINE_HEADER_INFO);
					    }

				    	out.println("#" + new Date().toString());
						PreferenceStore store = preferenceStore;
						
						String[] pNames = store.preferenceNames();
						if (pNames != null) {
							// Sorting keeps the key order stable between regenerations.
							Arrays.sort(pNames);
							for (String s : pNames) {
								String val = store.getString(s);
								// Only values that differ from their defaults are written, so a
								// key reset to default drops out of the text.
								if (val != null && !val.equals(store.getDefaultString(s))) {
									// Backslashes are escaped before colons so that the added
									// escape is not doubled; for example C:\dir becomes C\:\\dir.
									out.println(s + "=" + store.getString(s).replace("\\", "\\\\").replace(":", "\\:"));
								}
							}
						}
						IDocument doc = textEditor.getDocumentProvider().getDocument(getEditorInput());
						String textContent = sw.toString();
						if (textContent == null) {
							textContent = "";
						}
						// Replacing the document content marks the text editor dirty, and the
						// change is written when the editor is saved.
						doc.set(textContent);
				    } finally {
						try {
							out.close();
						} catch (Exception e) { }
						
						try {
							sw.close();
						} catch (Exception e) { }
				    }
			    }
			});
		    // The text page opens the same editor input as this editor, so saving it writes the
		    // edited file.
		    TEXT_EDITOR_PAGE = addPage(textEditor, getEditorInput());
			setPageText(TEXT_EDITOR_PAGE, textEditor.getTitle());
		} catch (PartInitException e) {
			UIPlugin.log(e);
			ErrorDialog.openError(getSite().getShell(), ETPDeploySettingsEditorMessages.getString(ERROR_CREATING_NESTED_TEXT_EDITOR), null, e.getStatus());
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * Method declared on MultiPageEditorPart.
	 */
	protected void createPages() {
		createGenericPropertyEditorPage();
		createTextEditorPage();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * Method declared on ISaveablePart.
	 */
	public void doSave(IProgressMonitor monitor) {
		// The file is always written from the text document, which already holds whatever the form
		// changed.
		getEditor(TEXT_EDITOR_PAGE).doSave(monitor);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * Method declared on ISaveablePart
	 */
	public void doSaveAs() {
		IEditorPart editor = getEditor(TEXT_EDITOR_PAGE);
		editor.doSaveAs();
		// After save-as the page title and this editor's input follow the new file.
		setPageText(TEXT_EDITOR_PAGE, editor.getTitle());
		setInput(editor.getEditorInput());
	}

	public void gotoMarker(IMarker marker) {
		setActivePage(TEXT_EDITOR_PAGE);
		IDE.gotoMarker(getEditor(TEXT_EDITOR_PAGE), marker);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * Method declared on IEditorPart.
	 */
	public void init(IEditorSite site, IEditorInput editorInput) throws PartInitException {
		// Any input that is not a workspace file is rejected before the store is set up.
		if (!(editorInput instanceof IFileEditorInput))
			throw new PartInitException(ERROR_INVALID_INPUT);

		IFile file = Platform.getAdapterManager().getAdapter(editorInput, IFile.class);
		
		try {
			IProject proj = file.getProject();
			// Projects with the ETP nature use the etp_deploy definitions; all other projects use
			// batch_deploy.
			if (proj.hasNature("com.welbenex.ece.core.etpnature")) {
				isBatch = false;
			}
		} catch (CoreException e) {
			// If the natures cannot be read, the editor falls back to ETP definitions and warns
			// the user.
			isBatch = false;
			UIPlugin.log(e);
			MessageDialog.openWarning(getSite().getShell(), "ETP Deploy Settings", "Could not determine project type - editor may not be configured correctly");
		}
		
		if (isBatch) {
			setPartName(BATCH_EDITOR_TITLE);
		} else {
			setPartName(ETP_EDITOR_TITLE);
		}

		// The store reads the file through its operating-system path, and it is filled here so the
		// pages start with the file's values.
		preferenceStore.setFilename(((IFileEditorInput) editorInput).getFile().getLocation().toOSString());
		try {
			preferenceStore.load();
		} catch (IOException e) {
			throw new PartInitException(e.toString());
		}

		super.init(site, editorInput);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * Method declared on ISaveablePart.
	 */
	public boolean isSaveAsAllowed() {
		return true;
	}

	public void updateButtons() {
	}

	public IPreferenceStore getPreferenceStore() {
		return preferenceStore;
	}
		
	public void updateMessage() {
	}

	public void updateTitle() {
	}

	public void resourceChanged(final IResourceChangeEvent event) {
		// For PRE_CLOSE events the resource is the project that is about to close.
		IResource deletedFile = event.getResource();
		switch (event.getType()) {
		case IResourceChangeEvent.PRE_CLOSE:

			final IFileEditorInput editorInput = (IFileEditorInput) getEditorInput();
			final IWorkbenchPage activePage = getSite().getPage();
			final IFile file = editorInput.getFile();

			// The editor closes without saving when the project that owns the edited file is about
			// to close. The event may come from a thread other than the UI thread, so the close runs
			// on the display thread.
			if (file.getProject().equals(deletedFile)) {
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						IEditorPart pageEditor = activePage.findEditor(editorInput);
						// Passing false closes the editor and discards unsaved changes.
						activePage.closeEditor(pageEditor, false);
					}
				});
			}
		}
	}

}
