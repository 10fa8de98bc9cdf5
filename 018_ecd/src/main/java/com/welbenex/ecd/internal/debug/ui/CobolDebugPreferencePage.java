/*
 * Builds a workbench preference page that edits debugger display settings: four bounded integers
 * for hex dump and array display, plus two boolean switches. The integer editors are bound to the
 * plugin's preference store and re-check their text on each keystroke. Each editor's validity
 * event recomputes the page's validity. When OK is pressed, the values are written to the store
 * first. A listener registered on that store in the constructor records whether any integer key
 * changed, which decides whether the expression and variable views are refreshed before the
 * instance-scope node is flushed.
 */
package com.welbenex.ecd.internal.debug.ui;

import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.ui.IDebugView;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.IWorkbenchWindow;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The page owns one store listener for its whole life: the constructor adds it and dispose removes
 * it, so the store must not be swapped after construction.
 */
public class CobolDebugPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	private IntegerFieldEditor fMaxHexDumpLenText;
	private IntegerFieldEditor fHexDumpOffsetText;
	private IntegerFieldEditor fMaxArrayIndexText;
	private IntegerFieldEditor fArrayOffsetText;

	private Button fAllowDataWatchpointCheck;
	private Button fContextViewOnTopCheck;

	/**
	 * Created lazily by getPropertyChangeListener, so the constructor and dispose both reach the
	 * same instance.
	 */
	private PropertyChangeListener fPropertyChangeListener;

	public CobolDebugPreferencePage() {
		super();
		// The store must be set before the next line, because getPreferenceStore would otherwise
		// return the container's store or null.
		setPreferenceStore(CDIDebugUIPlugin.getDefault().getPreferenceStore());
		// Listening starts at construction, so a change to one of the watched keys made elsewhere
		// while the page exists also counts toward the refresh decision in performOk.
		getPreferenceStore().addPropertyChangeListener(getPropertyChangeListener());
		setDescription(DebugUIMessages.getString("CobolDebugPreferencePage.description"));
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createContents(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		container.setLayout(layout);
		GridData data = new GridData();
		data.verticalAlignment = GridData.FILL;
		data.horizontalAlignment = GridData.FILL;
		container.setLayoutData(data);

		// details
		Composite detailsComposite = createGroupComposite(container, 1, DebugUIMessages.getString("CobolDebugPreferencePage.details_view_label")); //$NON-NLS-1$
		
		// Each integer editor follows the same order: bind to the store, attach to the page, set
		// keystroke validation and a range, then load the stored value, and only then hook
		// validity changes.
		fMaxHexDumpLenText = new IntegerFieldEditor(ICDIPreferencesConstants.PREF_MAX_HEX_DUMP_LEN, DebugUIMessages.getString("CobolDebugPreferencePage.max_hex_dump_len"), detailsComposite); //$NON-NLS-1$
		fMaxHexDumpLenText.setPreferenceStore(CDIDebugUIPlugin.getDefault().getPreferenceStore());
		fMaxHexDumpLenText.setPage(this);
		fMaxHexDumpLenText.setValidateStrategy(StringFieldEditor.VALIDATE_ON_KEY_STROKE);
		// A lower bound of 1 means typing "0" makes this editor invalid; the IS_VALID event then
		// reaches setValid(false) and the page reports an error.
		fMaxHexDumpLenText.setValidRange(1, Integer.MAX_VALUE);
		fMaxHexDumpLenText.setErrorMessage(DebugUIMessages.getString("CobolDebugPreferencePage.Value_must_be_a_valid_integer_greater_than_0")); //$NON-NLS-1$
		fMaxHexDumpLenText.load();
		fMaxHexDumpLenText.setPropertyChangeListener(new IPropertyChangeListener() {
		    public void propertyChange(PropertyChangeEvent event) {
		        // Only validity flips matter here; value-change events from the editor are
		        // ignored, since values reach the store only in storeValues.
		        if (event.getProperty().equals( FieldEditor.IS_VALID)) {
		            setValid(areFieldsValid());
		        }
		    }
		});
		
		fHexDumpOffsetText = new IntegerFieldEditor(ICDIPreferencesConstants.PREF_HEX_DUMP_OFFSET, DebugUIMessages.getString("CobolDebugPreferencePage.hex_dump_offset"), detailsComposite); //$NON-NLS-1$
		fHexDumpOffsetText.setPreferenceStore(CDIDebugUIPlugin.getDefault().getPreferenceStore());
		fHexDumpOffsetText.setPage(this);
		fHexDumpOffsetText.setValidateStrategy(StringFieldEditor.VALIDATE_ON_KEY_STROKE);
		// This is the one editor whose range starts at 0, matching its default of 0 in
		// initDefaults; the other three start at 1.
		fHexDumpOffsetText.setValidRange(0, Integer.MAX_VALUE);
		fHexDumpOffsetText.setErrorMessage(DebugUIMessages.getString("CobolDebugPreferencePage.Value_must_be_a_valid_non_negative_integer")); //$NON-NLS-1$
		fHexDumpOffsetText.load();
		fHexDumpOffsetText.setPropertyChangeListener(new IPropertyChangeListener() {
		    public void propertyChange(PropertyChangeEvent event) {
		        if (event.getProperty().equals( FieldEditor.IS_VALID)) {
		            setValid(areFieldsValid());
		        }
		    }
		});

		fMaxArrayIndexText = new IntegerFieldEditor(ICDIPreferencesConstants.PREF_MAX_ARRAY_INDEX, DebugUIMessages.getString("CobolDebugPreferencePage.max_array_index"), detailsComposite); //$NON-NLS-1$
		fMaxArrayIndexText.setPreferenceStore(CDIDebugUIPlugin.getDefault().getPreferenceStore());
		fMaxArrayIndexText.setPage(this);
		fMaxArrayIndexText.setValidateStrategy(StringFieldEditor.VALIDATE_ON_KEY_STROKE);
		fMaxArrayIndexText.setValidRange(1, Integer.MAX_VALUE);
		fMaxArrayIndexText.setErrorMessage(DebugUIMessages.getString("CobolDebugPreferencePage.Value_must_be_a_valid_integer_greater_than_0")); //$NON-NLS-1$
		fMaxArrayIndexText.load();
		fMaxArrayIndexText.setPropertyChangeListener(new IPropertyChangeListener() {
		    public void propertyChange(PropertyChangeEvent event) {
		        if (event.getProperty().equals( FieldEditor.IS_VALID)) {
		            setValid(areFieldsValid());
		        }
		    }
		});
		
		fArrayOffsetText = new IntegerFieldEditor(ICDIPreferencesConstants.PREF_ARRAY_OFFSET, DebugUIMessages.getString("CobolDebugPreferencePage.array_offset"), detailsComposite); //$NON-NLS-1$
		fArrayOffsetText.setPreferenceStore(CDIDebugUIPlugin.getDefault().getPreferenceStore());
		fArrayOffsetText.setPage(this);
		fArrayOffsetText.setValidateStrategy(StringFieldEditor.VALIDATE_ON_KEY_STROKE);
		// The range starts at 1, so the default of 1 from initDefaults is the smallest accepted
		// value.
		fArrayOffsetText.setValidRange(1, Integer.MAX_VALUE);
		fArrayOffsetText.setErrorMessage(DebugUIMessages.getString("CobolDebugPreferencePage.Value_must_be_a_valid_integer_greater_than_0")); //$NON-NLS-1$
		fArrayOffsetText.load();
		fArrayOffsetText.setPropertyChangeListener(new IPropertyChangeListener() {
		    public void propertyChange(PropertyChangeEvent event) {
		        if (event.getProperty().equals( FieldEditor.IS_VALID)) {
		            setValid(areFieldsValid());
		        }
		    }
		});
		
		IPreferenceStore preferenceStore = getPreferenceStore();
		
		// Watchpoint check box
		fAllowDataWatchpointCheck = new Button(container, SWT.CHECK);
		fAllowDataWatchpointCheck.setText(DebugUIMessages.getString("CobolDebugPreferencePage.allow_data_watchpoint")); //$NON-NLS-1$
		fAllowDataWatchpointCheck.setSelection(preferenceStore.getBoolean(CDIDebugPlugin.PREF_ALLOW_DATA_WATCHPOINTS));
		
		// Context view on top check box
		fContextViewOnTopCheck = new Button(container, SWT.CHECK);
		fContextViewOnTopCheck.setText(DebugUIMessages.getString("CobolDebugPreferencePage.forceContextViewOnDebug")); //$NON-NLS-1$
		fContextViewOnTopCheck.setSelection(preferenceStore.getBoolean(CDIDebugPlugin.PREF_CONTEXTVIEW_ON_TOP));

		return container;
	}		
	
	/**
	 * The page is valid only while all four numeric editors hold valid values.
	 */
	private boolean areFieldsValid() {
		// Every editor is checked on each event, so fixing one field cannot re-enable the page
		// while another is still out of range.
		return fMaxHexDumpLenText.isValid() && fHexDumpOffsetText.isValid()
				&& fMaxArrayIndexText.isValid() && fArrayOffsetText.isValid();
	}

	/**
	 * Lays out an outer titled Group that holds an inner composite with the requested column
	 * count, and returns the inner one; callers place their controls in it, never directly in the
	 * group.
	 */
	private Composite createGroupComposite(Composite parent, int numColumns, String text) {
		Group group = new Group(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 20;
		layout.marginHeight = 5;
		group.setLayout(layout);
		Composite innerComposite = new Composite(group, SWT.NONE);
		GridLayout innerLayout = new GridLayout();
		innerLayout.numColumns = numColumns;
		innerComposite.setLayout(innerLayout);
		GridData data = new GridData();
		data.verticalAlignment = GridData.FILL;
		data.horizontalAlignment = GridData.FILL;
		// Both the group and the inner composite grab horizontal space, so the number fields
		// stretch with the page width.
		data.grabExcessHorizontalSpace = true;
		group.setLayoutData(data);
		group.setText(text);
		GridData innerData = new GridData();
		innerData.verticalAlignment = GridData.FILL;
		innerData.horizontalAlignment = GridData.FILL;
		innerData.grabExcessHorizontalSpace = true;
		innerComposite.setLayoutData(innerData);
		return innerComposite;
	}
	
	/**
	 * Registers the defaults that setDefaultValues reads back: hex dump length 256, offset 0,
	 * array index limit 25, array offset 1, watchpoints off, context view on top on.
	 */
	public static void initDefaults(IPreferenceStore store) {
		store.setDefault(ICDIPreferencesConstants.PREF_MAX_HEX_DUMP_LEN, 256);
		store.setDefault(ICDIPreferencesConstants.PREF_HEX_DUMP_OFFSET, 0);
		store.setDefault(ICDIPreferencesConstants.PREF_MAX_ARRAY_INDEX, 25);
		store.setDefault(ICDIPreferencesConstants.PREF_ARRAY_OFFSET, 1);
		store.setDefault(CDIDebugPlugin.PREF_ALLOW_DATA_WATCHPOINTS, false);
		store.setDefault(CDIDebugPlugin.PREF_CONTEXTVIEW_ON_TOP, true);
	}
	
	/**
	 * @see org.eclipse.jface.preference.PreferencePage#performDefaults()
	 */
	@Override
	protected void performDefaults() {
		// The widgets are reset first; the superclass call then only updates the page's own state
		// and writes nothing to the store.
		setDefaultValues();
		super.performDefaults();
	}
	
	/**
	 * Sets the default values of the preferences.
	 */
	private void setDefaultValues() {
		IPreferenceStore preferenceStore = getPreferenceStore();
		// Converts each stored default int to text, so for example 256 becomes "256", and the
		// editor revalidates that text like typed input.
		fMaxHexDumpLenText.setStringValue(preferenceStore.getDefaultInt(ICDIPreferencesConstants.PREF_MAX_HEX_DUMP_LEN) + ""); //$NON-NLS-1$
		
		fHexDumpOffsetText.setStringValue(preferenceStore.getDefaultInt(ICDIPreferencesConstants.PREF_HEX_DUMP_OFFSET) + ""); //$NON-NLS-1$
		
		fMaxArrayIndexText.setStringValue(preferenceStore.getDefaultInt(ICDIPreferencesConstants.PREF_MAX_ARRAY_INDEX) + ""); //$NON-NLS-1$
		
		fArrayOffsetText.setStringValue(preferenceStore.getDefaultInt(ICDIPreferencesConstants.PREF_ARRAY_OFFSET) + ""); //$NON-NLS-1$
		
		fAllowDataWatchpointCheck.setSelection(preferenceStore.getDefaultBoolean(CDIDebugPlugin.PREF_ALLOW_DATA_WATCHPOINTS));
		
		// Set directly to true rather than read from the store; this is the same value
		// initDefaults registers for this key.
		fContextViewOnTopCheck.setSelection(true);
	}

	/**
	 * Nothing is needed from the workbench, because the store is already set up in the
	 * constructor.
	 */
	public void init(IWorkbench workbench) {
	}
	

	/**
	 * Walks every workbench window and refreshes the two views on its active page; windows without
	 * an active page are skipped.
	 */
	private void refreshViews() {
		// refresh for the updated format
		BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
            public void run() {
    			IWorkbench wb = CDIDebugUIPlugin.getDefault().getWorkbench();
        		IWorkbenchWindow win = null;
        		IWorkbenchPage pg = null;
        		IWorkbenchWindow[] wins = wb.getWorkbenchWindows();
        		for (int x = 0; x < wins.length; x++) {
        			win = wins[x];
        			pg = win.getActivePage();
        			if (pg != null) {
            			// expression view
            			refreshViews(pg, "org.eclipse.debug.ui.ExpressionView"); //$NON-NLS-1$
           			// variable view
                    refreshViews(pg, "org.eclipse.debug.ui.VariableView"); //$NON-NLS-1$
         			}
        		}
            }
		});
	}
	
	/**
	 * A view is refreshed only if it is open on the page, adapts to IDebugView and has a
	 * StructuredViewer; any other case does nothing.
	 */
	private void refreshViews(IWorkbenchPage page, String id) {
		IViewPart exprView = page.findView(id);
		if (exprView != null) {
			IDebugView view = exprView.getAdapter(IDebugView.class);
			if (view != null) {
				Viewer viewer = view.getViewer();
				if (viewer instanceof StructuredViewer) {
					((StructuredViewer)viewer).refresh();
				}
			}
		}		
	}
		
    /**
     * The order matters: storeValues fires the store's change events that set the listener flag,
     * so the flag must be checked after it. The views then re-read the new values during refresh.
     */
    @Override
	public boolean performOk() {
        // Save the values before pinging the views
        // so that the views can get the right info.
        storeValues();
        // Refresh the expression and variable views if the display settings changed.
        if (getPropertyChangeListener().hasStateChanged()) {
            // The flag is only ever set, never reset, so after one integer change every later OK
            // also refreshes the views. Toggling only the check boxes does not trigger a refresh.
            refreshViews();
        }
        try {
            // Flushing persists the instance-scope node right away instead of waiting for the
            // workbench to save preferences on shutdown.
            InstanceScope.INSTANCE.getNode(CDIDebugUIPlugin.getPluginId()).flush();
        } catch (BackingStoreException e) {
        	CDIDebugUIPlugin.errorDialog("Failed to save debug preferences", e); //$NON-NLS-1$
        }
        // The page closes even if the flush failed; the values stay in the in-memory store and the
        // user sees the error dialog.
        return true;
    }
	
    protected PropertyChangeListener getPropertyChangeListener() {
        if (fPropertyChangeListener == null) {
            fPropertyChangeListener = new PropertyChangeListener();
        }
        return fPropertyChangeListener;
    }

	private void storeValues() {
		IPreferenceStore preferenceStore = getPreferenceStore();
		// getIntValue parses the editor text; the page allows OK while areFieldsValid holds, so
		// the text is an in-range integer at this point.
		preferenceStore.setValue(ICDIPreferencesConstants.PREF_MAX_HEX_DUMP_LEN, fMaxHexDumpLenText.getIntValue());
		preferenceStore.setValue(ICDIPreferencesConstants.PREF_HEX_DUMP_OFFSET, fHexDumpOffsetText.getIntValue());
		preferenceStore.setValue(ICDIPreferencesConstants.PREF_MAX_ARRAY_INDEX, fMaxArrayIndexText.getIntValue());
		preferenceStore.setValue(ICDIPreferencesConstants.PREF_ARRAY_OFFSET, fArrayOffsetText.getIntValue());	

		// The boolean keys are written here too, but the listener ignores them, so they never mark
		// the state as changed.
		preferenceStore.setValue(CDIDebugPlugin.PREF_ALLOW_DATA_WATCHPOINTS, fAllowDataWatchpointCheck.getSelection());
		preferenceStore.setValue(CDIDebugPlugin.PREF_CONTEXTVIEW_ON_TOP, fContextViewOnTopCheck.getSelection());
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.DialogPage#dispose()
	 */
	@Override
	public void dispose() {
		super.dispose();
		// Removing the listener through getPropertyChangeListener returns the same cached instance
		// that was added, so the removal matches the registration.
		getPreferenceStore().removePropertyChangeListener(getPropertyChangeListener());
	}
	
    /**
     * Watches the store for the four integer display keys and latches a flag when any of them
     * changes; other keys are ignored.
     */
    protected class PropertyChangeListener implements IPropertyChangeListener {
        
        private boolean fHasStateChanged = false;
        
        public void propertyChange(PropertyChangeEvent event) {
            // JFace stores send this event for a key when setValue changes its value, so saving an
            // unchanged number leaves the flag false.
            if (event.getProperty().equals(ICDIPreferencesConstants.PREF_MAX_HEX_DUMP_LEN)) {
                fHasStateChanged =  true;
            } else if (event.getProperty().equals(ICDIPreferencesConstants.PREF_HEX_DUMP_OFFSET)) {
                fHasStateChanged =  true;
            } else if (event.getProperty().equals(ICDIPreferencesConstants.PREF_MAX_ARRAY_INDEX)) {
                fHasStateChanged =  true;
            } else if (event.getProperty().equals(ICDIPreferencesConstants.PREF_ARRAY_OFFSET)) {
                fHasStateChanged =  true;
            }
       }

        /**
         * Read by performOk after storeValues has run, so the result covers both the values just
         * saved and any earlier changes to the watched keys.
         */
        protected boolean hasStateChanged() {
            return fHasStateChanged;
        }
    }
}
