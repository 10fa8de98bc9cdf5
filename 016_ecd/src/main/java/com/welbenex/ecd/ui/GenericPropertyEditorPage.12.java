package com.welbenex.ecd.ui;

import java.io.File;
import java.util.List;
import java.util.ResourceBundle;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferencePageContainer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.w3c.dom.Element;

public class GenericPropertyEditorPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

    private IProject project;

    private ResourceBundle resourceBundle;

    private List<File> imageFiles;

    //Preference dialog that hosts a generic property editor page and keeps its OK button
    //in step with the page's validity.
    class GenericPreferenceDialog extends Dialog
            implements IPreferencePageContainer {

        private GenericPropertyEditorPage genericPropertyEditorPage;

        private PreferenceStore preferenceStore;

        private Element rootNode;

        private String title;

        private Point initialSize;

        protected boolean isResizable() {
            return true;
        }

        public GenericPreferenceDialog(Shell parentShell, PreferenceStore preferenceStore, GenericPropertyEditorPage parentGenericPropertyEditorPage, Element rootNode, int width, int height) {
            super(parentShell);
            this.preferenceStore = preferenceStore;
            this.rootNode = rootNode;
            this.initialSize = new Point(width, height);
        }

        @Override
        protected void okPressed() {
            // performOk may refuse, e.g. when a field is invalid; returning early keeps the dialog
            // open instead of closing with unsaved or bad values.
            if (!genericPropertyEditorPage.performOk())
                return;

            super.okPressed();
        }

        protected Point getInitialSize() {
            return initialSize;
        }

        protected Control createDialogArea(Composite parent) {
            Composite composite = parent;
            // The inner page is built here rather than in the constructor, so
            // genericPropertyEditorPage stays null until the dialog area exists; updateButtons and
            // okPressed depend on this having run first.
            genericPropertyEditorPage = new GenericPropertyEditorPage(project, rootNode, resourceBundle, imageFiles) {

                @Override
                public void createControl(Composite parent) {
                    // Must come before super.createControl, since the base page adds its Defaults
                    // and Apply buttons while building its controls.
                    noDefaultAndApplyButton();
                    super.createControl(parent);
                }

                @Override
                public void propertyChange(PropertyChangeEvent event) {
                    super.propertyChange(event);
                    // Each field change is committed straight away, so the store reflects edits
                    // before OK is pressed.
                    super.performOkAfterPropertyChangeEvent(event);
                }

            };
            // The page reports validity changes through this container, which calls updateButtons
            // to refresh the OK button.
            genericPropertyEditorPage.setContainer(this);
            genericPropertyEditorPage.setPreferenceStore(getPreferenceStore());
            genericPropertyEditorPage.setParentGenericPropertyEditorPage(GenericPropertyEditorPage.this);
            genericPropertyEditorPage.createControl(composite);

            Control pageControl = genericPropertyEditorPage.getControl();
            GridData data = new GridData(GridData.FILL_BOTH);
            pageControl.setLayoutData(data);

            if (title != null) {
                Shell shell = getShell();
                if (shell != null) {
                    shell.setText(title);
                }
            }

            // Returns the parent itself, not a new composite, so the page control sits directly in
            // the dialog area and needs the FILL_BOTH data to stretch with resizing.
            return composite;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        protected Control createButtonBar(Composite parent) {
            Control control = super.createButtonBar(parent);
            // The OK button exists only after the button bar is built, so its enabled state is
            // first set here.
            updateButtons();
            return control;
        }

        public void updateTitle() {
        }

        public void updateMessage() {
        }

        public void updateButtons() {
            Button okButton = getButton(IDialogConstants.OK_ID);
            // Before the button bar is built there is no OK button, so there is nothing to update.
            if (okButton != null) {
                okButton.setEnabled(genericPropertyEditorPage.isValid());
            }
        }

        @Override
        public IPreferenceStore getPreferenceStore() {
            return preferenceStore;
        }
    }
}
