/*
 * Serves as the Eclipse UI plugin singleton for the COBOL editor. The constructor registers an
 * editor association for deploy.properties on the UI thread, schedules a one-time offer to switch
 * to the Project Explorer when the COBOL perspective is activated, and loads the resource bundle.
 * The document-provider getters are gated by checkLicense, which on first use runs
 * doInitialLicenseCheck; that check can open a credentials dialog and message boxes, each with its
 * own nested event loop. Static helpers reach the instance through getDefault, so they depend on
 * the constructor having stored it, and stop releases the same cached services that a failed
 * license check tears down.
 */
package com.welbenex.ecd.internal.ui;

import com.welbenex.ecc.HCILicensing;
import com.welbenex.ecd.internal.ui.coboleditor.CobolDocumentProvider;
import com.welbenex.ecd.internal.ui.coboleditor.CobolDocumentProviderExt;
import com.welbenex.ecd.internal.ui.preferences.CobolEditorPreferencePage;
import com.welbenex.ecd.internal.ui.preferences.CobolIDEFontsPrefPage;
import com.welbenex.ecd.internal.ui.preferences.JESServerPrefsPage;
import com.welbenex.ecd.internal.ui.preferences.MiscPrefsPage;
import com.welbenex.ecd.internal.ui.viewsupport.ProblemMarkerManager;
import com.welbenex.ecd.ui.text.CobolTextTools;
import com.welbenex.ecd.ui.text.ICobolReservedWords;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.launching.IVMInstall2;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorMapping;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.registry.EditorRegistry;
import org.eclipse.ui.internal.registry.FileEditorMapping;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class CobolPlugin extends AbstractUIPlugin {
  /** plugin id */
  public static final String PLUGIN_ID = "com.welbenex.ecd.ui"; // $NON-NLS-1$
  private static final String PAGE_ID = "CobolPlugin"; // $NON-NLS-1$
  /** internal error message tag */
  private static final String INTERNAL_ERROR = "CobolPlugin.internal_error";
  /** JES console tag */
  public static final String JES_CONSOLE = "EBP Server Console";
  /** project config console tag */
  public static final String PRJ_CFG_CONSOLE = "Project Config Console-(COBOL File Mapping)";
  /** internal error status constant */
  public static final int STATUS_INTERNAL_ERROR = 1;
  /** singleton plugin instance */
  private static CobolPlugin plugin;
  /** resource bundle */
  private ResourceBundle resourceBundle;
  /** text tools */
  private CobolTextTools myCobolTextTools;
  /** document provider */
  private CobolDocumentProvider myCobolDocumentProvider;
  /** document provider */
  private CobolDocumentProviderExt myCobolDocumentProviderExt;
  /**
   * Created lazily by getProblemMarkerManager and, unlike the providers and text tools, released
   * neither by checkLicense nor by stop.
   */
  private ProblemMarkerManager fProblemMarkerManager;
  /** result of the license login dialog */
  boolean gLicenseReturn = false;

  /**
   * Result string of the most recent HCILicensing.LicenseCheck call; it is set to null while the
   * credentials dialog decides whether a second check runs.
   */
  String licenseCheckResult;

  /**
   * Body of the last license message shown; it is handed to an SWT Link, so anchor tags in it
   * become clickable.
   */
  String htmlResult = "";

  /**
   * Title that goes with htmlResult for the license message box.
   */
  String strHeading = "";

  /**
   * Preference key set to true once the Project Explorer offer has been handled, so the offer is
   * made only once per preference store.
   */
  private static final String PREF_STORE_PROJ_EXPLORER_DEFAULT = "setProjectExplorerView";

  /**
   * Looks for a mapping labelled deploy.properties and adds one only when none exists, so repeated
   * plugin starts do not stack duplicates. The default editor is then set and all mappings are
   * written back and saved on every call, even when the mapping was already present.
   */
  private void setDeployPropertiesFileAssoc() {
    // Set up the "Deploy.properties" editor if it has not been set yet
    // This changes the default editor association. We need to save it again if it's
    // different than what it was
    EditorRegistry editorRegistry =
        (EditorRegistry) WorkbenchPlugin.getDefault().getEditorRegistry();
    IFileEditorMapping[] mappings = editorRegistry.getFileEditorMappings();
    // Is it set?
    boolean editorAlreadySet = false;
    String deployPropStr = "deploy.properties";
    for (IFileEditorMapping mapping : mappings) {
      if (deployPropStr.equals(mapping.getLabel())) {
        editorAlreadySet = true;
        break;
      }
    }
    // Set the assoc
    if (!editorAlreadySet) {
      // A null extension makes this mapping match the whole file name, and its label is that name,
      // which is what the loop above compares against.
      IFileEditorMapping foundMapping = new FileEditorMapping(deployPropStr, null);
      List<IFileEditorMapping> mappingList = new ArrayList<IFileEditorMapping>();
      mappingList.addAll(Arrays.asList(mappings));
      mappingList.add(foundMapping);
      // The array is typed FileEditorMapping because the registry setter takes that concrete type;
      // toArray would throw ArrayStoreException if an element were some other IFileEditorMapping
      // implementation.
      editorRegistry.setFileEditorMappings(
          mappingList.toArray(new FileEditorMapping[mappingList.size()]));
    }
    // Applied unconditionally, so any other default editor chosen for deploy.properties is
    // replaced each time the plugin is constructed.
    editorRegistry.setDefaultEditor(
        "deploy.properties",
        "com.welbenex.ece.ui.editors.cobolDeployPropertiesEditor");
    // Saves the new settings
    List<IFileEditorMapping> mappingList = new ArrayList<IFileEditorMapping>();
    // The mappings are read again after setDefaultEditor so that the list written back and saved
    // carries the updated default.
    mappingList.addAll(Arrays.asList(editorRegistry.getFileEditorMappings()));
    editorRegistry.setFileEditorMappings(
        mappingList.toArray(new FileEditorMapping[mappingList.size()]));
    // Save the associations
    editorRegistry.saveAssociations();
  }

  /** Creates a new plugin instance. */
  public CobolPlugin() {
    super();
    // Set the .properties association
    Display.getDefault()
        .syncExec(
            new java.lang.Runnable() {
              @Override
              public void run() {
                // The enclosing syncExec makes the constructor wait for this registry update on
                // the UI thread before the singleton is published below.
                setDeployPropertiesFileAssoc();
              }
            });

    // Set before the asynchronous runnable below can run, so getDefault inside the perspective
    // listener returns this instance.
    plugin = this;

    // Offer the Project Explorer as default view the first time the COBOL perspective is activated
    Display.getDefault()
        .asyncExec(
            new java.lang.Runnable() {
              @Override
              public void run() {

                // Acts only on the COBOL perspective id; once the preference flag is true, every
                // later activation does nothing.
                IPerspectiveListener listener =
                    new IPerspectiveListener() {

                      public void perspectiveActivated(
                          IWorkbenchPage page, IPerspectiveDescriptor perspectiveDescriptor) {
                        String perspectiveName = perspectiveDescriptor.getId();

                        if (perspectiveName.equals(
                            "com.welbenex.ecd.ui.CobolPerspective")) {
                          IPreferenceStore store = getDefault().getPreferenceStore();

                          // The flag is tested and set inside this block, so the offer and the
                          // flag update are both skipped when no store is available.
                          if (store != null
                              && !store.getBoolean(PREF_STORE_PROJ_EXPLORER_DEFAULT)) {

                            // The three lookups are taken before any dialog is shown; findView
                            // returns null for a view that is not open in the page.
                            IViewPart resourceView =
                                PlatformUI.getWorkbench()
                                    .getActiveWorkbenchWindow()
                                    .getActivePage()
                                    .findView("org.eclipse.ui.views.ResourceNavigator");
                            IViewPart projView =
                                PlatformUI.getWorkbench()
                                    .getActiveWorkbenchWindow()
                                    .getActivePage()
                                    .findView("org.eclipse.ui.navigator.ProjectExplorer");
                            IViewPart packView =
                                PlatformUI.getWorkbench()
                                    .getActiveWorkbenchWindow()
                                    .getActivePage()
                                    .findView("org.eclipse.jdt.ui.PackageExplorer");

                            // The dialog appears only when the Project Explorer is not already
                            // open. Whether the user accepts, declines, or the explorer was
                            // already showing, the flag is still written below, so the question is
                            // never asked again.
                            if (projView == null) {
                              if (MessageDialog.openConfirm(
                                  null,
                                  "Set Default View",
                                  "The Project Explorer View is recommended for source"
                                      + " navigation. \nSwitch to Project Explorer View?")) {

                                if (resourceView != null) {
                                  PlatformUI.getWorkbench()
                                      .getActiveWorkbenchWindow()
                                      .getActivePage()
                                      .hideView(resourceView);
                                }

                                if (packView != null) {
                                  PlatformUI.getWorkbench()
                                      .getActiveWorkbenchWindow()
                                      .getActivePage()
                                      .hideView(packView);
                                }
                                // The explorer is shown before the perspective is reset. A
                                // PartInitException from showView skips the reset and is only
                                // printed.
                                try {
                                  PlatformUI.getWorkbench()
                                      .getActiveWorkbenchWindow()
                                      .getActivePage()
                                      .showView("org.eclipse.ui.navigator.ProjectExplorer");
                                  PlatformUI.getWorkbench()
                                      .getActiveWorkbenchWindow()
                                      .getActivePage()
                                      .resetPerspective();
                                } catch (PartInitException e) {
                                  e.printStackTrace();
                                }
                              }
                            }

                            // Persisting true here is what limits the whole offer to a single
                            // occurrence.
                            store.setValue(PREF_STORE_PROJ_EXPLORER_DEFAULT, true);
                          }
                        }
                      }

                      public void perspectiveChanged(
                          IWorkbenchPage page,
                          IPerspectiveDescriptor perspectiveDescriptor,
                          String changeId) {}
                    };

                // The listener is attached only to the window that is active at this moment;
                // windows opened later do not receive it.
                PlatformUI.getWorkbench().getActiveWorkbenchWindow().addPerspectiveListener(listener);

                // invoke the listener directly if the COBOL perspective is already active

                if (PlatformUI.getWorkbench()
                    .getActiveWorkbenchWindow()
                    .getActivePage()
                    .getPerspective()
                    .getId()
                    .equals("com.welbenex.ecd.ui.CobolPerspective")) {
                  // Adding a listener does not replay an activation that has already happened, so
                  // without this direct call the offer would wait until the user left the COBOL
                  // perspective and came back.
                  listener.perspectiveActivated(
                      CobolPlugin.getActivePage(),
                      PlatformUI.getWorkbench()
                          .getActiveWorkbenchWindow()
                          .getActivePage()
                          .getPerspective());
                }
              }
            });

    // get plugin resources
    try {
      resourceBundle =
          ResourceBundle.getBundle("com.welbenex.ecd.internal.ui.CobolPluginResources");
    } catch (MissingResourceException x) {
      // A null bundle makes getResourceString return the key itself and getResourceStringArray
      // return null.
      resourceBundle = null;
    }
  }

  /**
   * Resolves the bundle root to a file URL (FileLocator.toFileURL extracts a jarred bundle when
   * needed), canonicalizes it and trims one trailing separator. For example, a path ending in a
   * slash loses only that last character. Any failure along the way yields null.
   */
  public String getPluginDir() {
    String s = null;
    try {
      IPath path =
          new Path(
              new File(FileLocator.toFileURL(FileLocator.resolve(getBundle().getEntry("/")))
                      .getFile())
                  .getCanonicalPath());
      s = path.toOSString();
      if (s.endsWith(File.separator)) {
        s = s.substring(0, s.length() - File.separator.length());
      }
    } catch (Exception e) {
      s = null;
    }
    return s;
  }

  /**
   * A LastLicenseCheck value of 0 triggers doInitialLicenseCheck first. Only a value of 1 lets
   * callers through; any other value clears the cached editor services and returns false, so each
   * later getter call repeats this check instead of handing out a cached provider.
   */
  private boolean checkLicense() {
    if (HCILicensing.LastLicenseCheck() == 0) doInitialLicenseCheck();
    if (HCILicensing.LastLicenseCheck() == 1) {
      return true;
    }
    //
    // Null out variables so that we go through this logic on each file
    //
    if (myCobolDocumentProvider != null) {
      myCobolDocumentProvider.shutdown();
      myCobolDocumentProvider = null;
    }

    myCobolDocumentProviderExt = null;

    if (myCobolTextTools != null) {
      myCobolTextTools.dispose();
      myCobolTextTools = null;
    }

    // With the bundle cleared, getResourceString falls back to returning keys.
    resourceBundle = null;
    return false;
  }

  /** get document provider object */
  public synchronized CobolDocumentProvider getCobolDocumentProvider() {
    // Returns null when the license check fails, so callers must handle a null provider.
    if (!checkLicense()) return null;

    if (myCobolDocumentProvider == null) myCobolDocumentProvider = new CobolDocumentProvider();
    return myCobolDocumentProvider;
  }

  /** get document provider object */
  public synchronized CobolDocumentProviderExt getCobolDocumentProviderExt() {
    // Same gating as getCobolDocumentProvider: null when unlicensed, otherwise a lazily created
    // shared instance.
    if (!checkLicense()) return null;

    if (myCobolDocumentProviderExt == null)
      myCobolDocumentProviderExt = new CobolDocumentProviderExt();
    return myCobolDocumentProviderExt;
  }

  /** get text tools */
  public synchronized CobolTextTools getCobolTextTools() {
    // Not license-gated, but checkLicense may dispose the cached instance, in which case the next
    // call builds a fresh one.
    if (myCobolTextTools == null) myCobolTextTools = new CobolTextTools();

    return myCobolTextTools;
  }

  /** get problem marker manager */
  public synchronized ProblemMarkerManager getProblemMarkerManager() {
    if (fProblemMarkerManager == null) fProblemMarkerManager = new ProblemMarkerManager();

    return fProblemMarkerManager;
  }

  protected ImageRegistry createImageRegistry() {
    return super.createImageRegistry();
  }

  /** get the singleton plugin instance */
  public static CobolPlugin getDefault() {
    // Null until the constructor has run; every static helper below dereferences this value.
    return plugin;
  }

  /** get the shared workspace */
  public static IWorkspace getWorkspace() {
    return ResourcesPlugin.getWorkspace();
  }

  /** performs a beep */
  public static void beep() {
    try {
      // When there is no active window, the resulting exception is swallowed and the beep is
      // silently skipped.
      getActiveWorkbenchShell().getDisplay().beep();
    } catch (Exception e) {
      /* */
    }
  }

  /** Returns the plugin version */
  public static String getVersion() {
    // Platform.getBundle returns null when no bundle with this symbolic name (the same value as
    // PLUGIN_ID) is resolved.
    return Platform.getBundle("com.welbenex.ecd.ui").getVersion().toString();
  }

  /** get a resource string */
  public static String getResourceString(String key) {
    // A missing bundle or key returns the key unchanged, so callers always get a displayable
    // string; a missing key "X" gives "X".
    ResourceBundle bundle = getDefault().getResourceBundle();
    if (bundle == null) {
      return key;
    } else {
      try {
        return bundle.getString(key);
      } catch (MissingResourceException e) {
        return key;
      }
    }
  }

  /** get formatted resource string */
  public static String getFormattedResourceString(String key, Object arg) {
    // The looked-up text is used as a MessageFormat pattern with one argument. For example, a
    // pattern "Saved {0}" with argument "a.cbl" gives "Saved a.cbl". Single quotes in the pattern
    // act as quoting characters.
    return MessageFormat.format(getResourceString(key), arg);
  }

  /** get resource string array */
  public static String[] getResourceStringArray(String key) {
    // Unlike getResourceString, this returns null rather than a fallback when the bundle or key is
    // missing.
    ResourceBundle bundle = getDefault().getResourceBundle();
    if (bundle == null) return null;
    try {
      return bundle.getStringArray(key);
    } catch (MissingResourceException e) {
      return null;
    }
  }

  /** get resource bundle */
  public ResourceBundle getResourceBundle() {
    return resourceBundle;
  }

  /** sets the default preferences */
  protected void initializeDefaultPreferences(IPreferenceStore store) {
    CobolEditorPreferencePage.initDefaults(store);
    CobolIDEFontsPrefPage.initDefaults(store);
    JESServerPrefsPage.initDefaults(store);
    MiscPrefsPage.initDefaults(store);
  }

  /** get active page of active workbench */
  private IWorkbenchPage internalGetActivePage() {
    // getActiveWorkbenchWindow returns null off the UI thread or with no active window, so this
    // call can throw in those cases.
    return getWorkbench().getActiveWorkbenchWindow().getActivePage();
  }

  /** get active page */
  public static IWorkbenchPage getActivePage() {
    return getDefault().internalGetActivePage();
  }

  /** get active shell */
  public static Shell getActiveWorkbenchShell() {
    try {
      // Converts any failure, such as no active window, into a null shell.
      return getActiveWorkbenchWindow().getShell();
    } catch (Exception e) {
      return null;
    }
  }

  public static IWorkbenchWindow getActiveWorkbenchWindow() {
    return getDefault().getWorkbench().getActiveWorkbenchWindow();
  }

  /** Called when plugin is shutting down */
  @Override
  public final void stop(BundleContext context) throws Exception {
    // Releases the same services that checkLicense releases when unlicensed; fProblemMarkerManager
    // is left in place.
    if (myCobolDocumentProvider != null) {
      myCobolDocumentProvider.shutdown();
      myCobolDocumentProvider = null;
    }

    myCobolDocumentProviderExt = null;

    if (myCobolTextTools != null) {
      myCobolTextTools.dispose();
      myCobolTextTools = null;
    }

    super.stop(context);
  }

  /**
   * Builds a modal two-column dialog and blocks in a nested event loop until the shell is
   * disposed. It returns gLicenseReturn, which OK sets to true only after a successful download
   * and Cancel sets to false; closing via the title bar returns whatever value the field already
   * holds.
   */
  public final boolean getLoginCredentialsAndWriteLicenseFile() {
    Display display = Display.getDefault();
    final Shell shlLicenseNotFound = new Shell(display, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    shlLicenseNotFound.setSize(400, 250);
    shlLicenseNotFound.setText("Heirloom License Not Found");
    shlLicenseNotFound.setLayout(new GridLayout(2, false));

    Rectangle screenSize = display.getPrimaryMonitor().getBounds();

    // Centers the dialog on the primary monitor. For example, a 1920-pixel-wide screen and a
    // 400-pixel-wide shell give x = 760.
    int x = (screenSize.width - shlLicenseNotFound.getBounds().width) / 2;
    int y = (screenSize.height - shlLicenseNotFound.getBounds().height) / 2;

    shlLicenseNotFound.setLocation(x, y);

    Label lblUserID;
    Label lblPassword;
    Label lblProductInfo;
    Button btnLogin;
    Button btnCancel;

    lblProductInfo = new Label(shlLicenseNotFound, SWT.WRAP);
    GridData gd_lblProductInfo = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
    gd_lblProductInfo.heightHint = 90;
    lblProductInfo.setLayoutData(gd_lblProductInfo);
    lblProductInfo.setText(
        "\nEnter the email address and password that you registered with\n"
            + "and we will download it for you.");

    lblUserID = new Label(shlLicenseNotFound, SWT.NONE);
    lblUserID.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
    lblUserID.setText("User ID:");

    final Text loginText = new Text(shlLicenseNotFound, SWT.BORDER);
    GridData gd_canSupportLoginText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
    gd_canSupportLoginText.widthHint = 200;
    loginText.setLayoutData(gd_canSupportLoginText);

    lblPassword = new Label(shlLicenseNotFound, SWT.NONE);
    lblPassword.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
    lblPassword.setText("Password:");

    final Text passText = new Text(shlLicenseNotFound, SWT.BORDER | SWT.PASSWORD);
    GridData gd_canSupportPassText = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
    gd_canSupportPassText.widthHint = 200;
    passText.setLayoutData(gd_canSupportPassText);

    // The info label spans both columns and the next two rows hold the fields. These three spacers
    // fill the fourth row and the left cell of the fifth, so the button composite lands under the
    // password field.
    new Label(shlLicenseNotFound, SWT.NONE); // spacer
    new Label(shlLicenseNotFound, SWT.NONE); // spacer
    new Label(shlLicenseNotFound, SWT.NONE); // spacer

    Composite composite = new Composite(shlLicenseNotFound, SWT.NONE);
    composite.setLayout(new GridLayout(2, false));
    GridData gd_composite = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
    gd_composite.heightHint = 38;
    composite.setLayoutData(gd_composite);

    btnLogin = new Button(composite, SWT.NONE);
    btnLogin.addSelectionListener(
        new SelectionAdapter() {
          @Override
          public void widgetSelected(SelectionEvent e) {
            // Empty fields are rejected locally, before any license request is made.
            if (loginText.getText().isEmpty() || passText.getText().isEmpty()) {
              MessageDialog.openInformation(null, "Login/Password Error", "Login/Password cannot be blank");
            } else {
              // Boolean.parseBoolean treats anything other than "true" (ignoring case) as false.
              // The second element is read only on failure, as the message to display.
              String[] sts = HCILicensing.getLicense(loginText.getText(), passText.getText());
              boolean valid = Boolean.parseBoolean(sts[0]);
              if (!valid) {
                String msg = sts[1];
                showLicenseErrorMessageBox(msg, "License Error");
              } else {
                // Disposing the shell ends the nested loop below, which then returns true.
                gLicenseReturn = valid;
                shlLicenseNotFound.dispose();
              }
            }
          }
        });
    btnLogin.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    btnLogin.setText("OK");

    btnCancel = new Button(composite, SWT.NONE);
    btnCancel.addSelectionListener(
        new SelectionAdapter() {
          @Override
          public void widgetSelected(SelectionEvent e) {
            gLicenseReturn = false;
            shlLicenseNotFound.dispose();
          }
        });
    btnCancel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    btnCancel.setText("Cancel");

    // Makes Enter in either text field trigger the OK handler.
    shlLicenseNotFound.setDefaultButton(btnLogin);
    shlLicenseNotFound.open();
    shlLicenseNotFound.layout();
    shlLicenseNotFound.getData();

    try {
      // Must run on the UI thread; it dispatches events until the OK or Cancel handler, or the
      // window close, disposes the shell.
      while (!shlLicenseNotFound.isDisposed()) {
        if (!display.readAndDispatch()) {
          display.sleep();
        }
      }
      return gLicenseReturn;
    } catch (Exception e) {
      System.out.println(e.getMessage());
    }
    return false;
  }

  /** Called when plugin is first initialized */
  @Override
  public final void start(BundleContext context)
    throws Exception {

    super.start(context);
  }

  /**
   * Starts from the running JVM's specification version. When the default VM install reports a
   * version, that value replaces it and is cut to its major part: "21.0.1" becomes "21", parsed as
   * 21.0. That cut happens only in this branch.
   */
  private void doInitialLicenseCheck() {
    String jdkVersion = System.getProperty("java.specification.version");
    Object javaObject = JavaRuntime.getDefaultVMInstall();
    if (javaObject instanceof IVMInstall2) {
      IVMInstall2 java2 = (IVMInstall2) javaObject;
      String ver = java2.getJavaVersion();
      if (ver != null) jdkVersion = ver;
      if (jdkVersion.indexOf('.') != -1)
        jdkVersion = jdkVersion.substring(0, jdkVersion.indexOf('.'));
    }
    double jdk = Double.parseDouble(jdkVersion);

    // An unsupported JDK shows a message and returns without calling LicenseCheck.
    if (!HCILicensing.isJDKSupported(jdk)) {
      htmlResult =
          "Java version "
              + jdk
              + " is not supported. Heirloom plugin currently supports Java version 17 or later!";
      strHeading = "Heirloom Elastic COBOL";
      showLicenseErrorMessageBox(htmlResult, strHeading);
      return;
    }

    licenseCheckResult = HCILicensing.LicenseCheck("hpaas-cbl-sdk", 1, true);
    // Message and title are read after the first check only, so they still describe it even if a
    // second check runs after the dialog.
    String lastMsg = HCILicensing.LastLicenseMessage();
    String msgTitle = HCILicensing.LastLicenseMessageTitle();
    // license file not found: ask for credentials and download it
    if (licenseCheckResult.indexOf("HCI103E") != -1) {
      licenseCheckResult = null;
      if (getLoginCredentialsAndWriteLicenseFile()) {
        licenseCheckResult = HCILicensing.LicenseCheck("hpaas-cbl-sdk", 1, true);
      }
      if (licenseCheckResult == null) return;
    }
    // A non-empty check result takes priority under the heading "License Warning"; otherwise the
    // last message and its title are used. An empty result, a title "T" and the message "License
    // OK" show nothing.
    if ((licenseCheckResult.compareTo("") != 0) || (msgTitle.compareTo("") != 0)) {
      if (licenseCheckResult.compareTo("") != 0) {
        htmlResult = licenseCheckResult;
        strHeading = "License Warning";
      } else {
        htmlResult = lastMsg;
        strHeading = msgTitle;
      }
      if (!"License OK".equals(htmlResult)) {
        showLicenseErrorMessageBox(htmlResult, strHeading);
      }
    }
  }

  /**
   * Shows a modal three-column message box. The message is placed in an SWT Link, and the call
   * blocks in a nested event loop until OK or close disposes the shell; it can run nested inside
   * the login dialog's loop.
   */
  private void showLicenseErrorMessageBox(String msg, String licenseMsg) {
    final Display display = Display.getDefault();

    final Shell shell = new Shell(display, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    shell.setText(licenseMsg);
    shell.setLayout(new GridLayout(3, false));
    shell.setSize(400, 300);
    Rectangle screenSize = display.getPrimaryMonitor().getBounds();

    int x = (screenSize.width - shell.getBounds().width) / 2;
    int y = (screenSize.height - shell.getBounds().height) / 2;

    shell.setLocation(x, y);

    new Label(shell, SWT.NONE);
    new Label(shell, SWT.NONE);
    new Label(shell, SWT.NONE);

    Link link = new Link(shell, SWT.NONE);
    link.setText(msg);
    // Align link
    Rectangle clientArea = shell.getClientArea();
    // The pack call below lets the grid layout recompute these bounds.
    link.setBounds(clientArea.x, clientArea.y, 400, 300);

    // Add listener to open URL in a browser if
    // the users selects this link
    link.addListener(
        SWT.Selection,
        new Listener() {
          public void handleEvent(Event e) {
            // For a Link selection, e.text carries the anchor's href (or its text when there is
            // none), which Program.launch opens with the system's default handler.
            Program.launch(e.text);
          }
        });

    // These five empty labels fill the rest of the link's row and the next row of the three-column
    // grid, so the OK button starts a new row.
    new Label(shell, SWT.NONE);
    new Label(shell, SWT.NONE);
    new Label(shell, SWT.NONE);
    new Label(shell, SWT.NONE);
    new Label(shell, SWT.NONE);

    Button bOK = new Button(shell, SWT.PUSH);
    bOK.setText("OK");
    bOK.setLayoutData(new GridData(768));
    bOK.addListener(
        SWT.Selection,
        new Listener() {
          @Override
          public void handleEvent(Event event) {
            // Close the message
            shell.dispose();
          }
        });
    bOK.setFocus();

    shell.setDefaultButton(bOK);
    shell.pack();
    shell.open();
    shell.layout();

    while (!shell.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
  }

  /** Returns all dirty editors in the workbench. */
  public static IEditorPart[] getDirtyEditors() {
    // Collects editors that report isDirty across every window and page. Inputs are deduplicated,
    // so the same input open in several pages is returned once, keeping the first editor found;
    // the seven is only the initial set capacity.
    Set<IEditorInput> inputs = new HashSet<IEditorInput>(7);
    List<IEditorPart> result = new ArrayList<IEditorPart>(0);
    IWorkbench workbench = getDefault().getWorkbench();
    IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
    for (int i = 0; i < windows.length; i++) {
      IWorkbenchPage[] pages = windows[i].getPages();
      for (int x = 0; x < pages.length; x++) {
        IEditorPart[] editors = pages[x].getDirtyEditors();
        for (int z = 0; z < editors.length; z++) {
          IEditorPart ep = editors[z];
          IEditorInput input = ep.getEditorInput();
          if (ep.isDirty() && !inputs.contains(input)) {
            inputs.add(input);
            result.add(ep);
          }
        }
      }
    }

    return result.toArray(new IEditorPart[result.size()]);
  }

  /** Logs the specified status. */
  public static void log(IStatus status) {
    getDefault().getLog().log(status);
  }

  public static String getPluginId() {
    // Reads the symbolic name from the running bundle instead of using the PLUGIN_ID constant.
    return getDefault().getBundle().getSymbolicName();
  }

  /** Logs a throwable. */
  public static void log(Throwable e) {
    // The status message comes from the resource key INTERNAL_ERROR, or is the key itself when the
    // bundle or entry is missing.
    log(new Status(Status.ERROR, getPluginId(), STATUS_INTERNAL_ERROR, getResourceString(INTERNAL_ERROR), e));
  }

  /** Logs an error message. */
  public static void log(String message) {
    log(new Status(Status.ERROR, getPluginId(), STATUS_INTERNAL_ERROR, message, null));
  }

  /** change // to File.separator */
  private String convertFileSeparators(String s) {
    // change double file separators to single file separators
    if (s == null) return null;
    int i = 0;
    while ((i = s.indexOf("//", i)) >= 0) {
      if ((i + 2) == s.length()) {
        // since only two characters at end use File.separator
        // instead of double separators
        s = s.substring(0, i) + File.separator;
        break;
      } else {
        // use only one File.separator instead of double separators
        s = s.substring(0, i) + File.separator + s.substring(i + 2);
        i += 2;
      }
    }
    return s;
  }

  /** change :: to File.pathSeparator */
  private String convertPathSeparators(String s) {
    // change double colons to single path separators
    if (s == null) return null;
    // Same scan as convertFileSeparators but for "::" and File.pathSeparator; on Windows, "a::b"
    // becomes "a;b".
    int i = 0;
    while ((i = s.indexOf("::", i)) >= 0) {
      if ((i + 2) == s.length()) {
        // since only two characters at end use File.pathSeparator
        // instead of double separators
        s = s.substring(0, i) + File.pathSeparator;
        break;
      } else {
        // use only one File.pathSeparator instead of double separators
        s = s.substring(0, i) + File.pathSeparator + s.substring(i + 2);
        i += 2;
      }
    }
    return s;
  }

  /** returns <code>true</code> if value is a COBOL reserved word */
  public static boolean isReservedWord(String value) {
    // Returns true as soon as any of the eight word lists contains the value, checking them in the
    // order shown; false only if none does.
    if (ICobolReservedWords.CobolStandardWords.contains(value)) return true;

    if (ICobolReservedWords.Cobol85Words.contains(value)) return true;

    if (ICobolReservedWords.DGWords.contains(value)) return true;

    if (ICobolReservedWords.HPWords.contains(value)) return true;

    if (ICobolReservedWords.IBMWords.contains(value)) return true;

    if (ICobolReservedWords.RMWords.contains(value)) return true;

    if (ICobolReservedWords.VaxWords.contains(value)) return true;

    if (ICobolReservedWords.ACUGTWords.contains(value)) return true;
    return false;
  }

  /** disablesCSS */
  public static void disableCSS(Control c) {
    // The Eclipse e4 CSS engine checks this data key and skips styling for a control that carries
    // it.
    c.setData("org.eclipse.e4.ui.css.disabled", Boolean.TRUE);
  }

  /** disablesCSS embedded controls in a hierarchal structure via recursion */
  public static void disableCSSRecursive(Control c) {
    // Marks the control first, then walks depth-first into Composite children; a non-Composite
    // control ends that branch of the recursion.
    disableCSS(c);
    if (c instanceof Composite) {
      Composite cmp = (Composite) c;
      Control[] arr = cmp.getChildren();
      for (Control ac : arr) {
        disableCSSRecursive(ac);
      }
    }
  }
}
