/*
 * Shows a modal dialog that picks where a war's deploy.properties lives outside the archive,
 * prefilled from a saved setting string. open parses that string into the fields, builds the
 * widgets, runs its own event loop until the shell is disposed, and returns whether OK was
 * pressed. Only the OK handler copies widget values back into the fields that the getters return,
 * so they are read after open returns.
 */
package com.welbenex.ece.internal.ui.wizards;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks where a war's deploy.properties is kept outside the archive: a Tomcat folder, or the
 * configuration module of an application in a WildFly home.
 */
public class DeployPropLocDialog extends Dialog
{
    /**
     * Compared by exact text: any value other than "TomCat" selects the WildFly radio button.
     */
    private String serverName = "TomCat"; //$NON-NLS-1$
    private String fileLocation = "";
    private String wildFlyHome = "";
    private String appName = "";
    private boolean copyFile = false;
    private boolean createModuleXml = false;
    /**
     * Set only by the OK handler; closing through Cancel or the window trim leaves it false.
     */
    private boolean ok = false;

    public DeployPropLocDialog(Shell parent, int style)
    {
        // The caller's style is widened with a title bar and application modality; the title set
        // here is copied to the shell in open.
        super(parent, style | SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        setText("'deploy.properties' location");
    }

    public String getServerName() { return serverName; }
    public String getFileLocation() { return fileLocation; }
    public String getWildFlyHome() { return wildFlyHome; }
    public String getAppName() { return appName; }
    public boolean isCopyFile() { return copyFile; }
    public boolean createWildFlyModuleXml() { return createModuleXml; }

    /**
     * Opens the dialog on the saved page setting ("1:server:copy:moduleXml:app:loc|wildfly|text";
     * other forms start empty) and answers whether the user pressed OK.
     */
    public boolean open(String settings)
    {
        if (settings != null && settings.startsWith("1")) {
            // The limit of 6 keeps colons inside the last field, such as a drive letter in
            // "C:\conf". Example: "1:WildFly:true:false:shop:/srv/conf|/opt/wf|x" gives server
            // WildFly, copy true, module.xml false, app shop, folder /srv/conf and WildFly home
            // /opt/wf; the third location part is not read.
            String[] data = settings.split(":", 6);
            // With fewer than six fields every value keeps its default.
            if (data.length == 6) {
                serverName = data[1];
                copyFile = Boolean.parseBoolean(data[2]);
                createModuleXml = Boolean.parseBoolean(data[3]);
                appName = data[4];
                String[] locs = data[5].split("\\|");
                // split drops trailing empty parts, so "/srv/conf|" yields one part and an empty
                // WildFly home.
                fileLocation = locs.length > 0 ? locs[0] : "";
                wildFlyHome = locs.length > 1 ? locs[1] : "";
            }
        }

        final Shell shell = new Shell(getParent(), getStyle());
        shell.setText(getText());
        // Three columns: each location row is a radio button, its text field and a browse button.
        shell.setLayout(new GridLayout(3, false));

        final Button tomcat = radio(shell, "Tomcat: folder of 'deploy.properties'", "TomCat".equals(serverName));
        final Text locText = text(shell, fileLocation);
        browse(shell, locText);
        final Button wildfly = radio(shell, "WildFly: WildFly home", !"TomCat".equals(serverName));
        final Text wfText = text(shell, wildFlyHome);
        browse(shell, wfText);
        new Label(shell, SWT.NONE).setText("Application name (WildFly module com.<name>.configuration):");
        final Text appText = text(shell, appName);
        // An empty label fills the third column of the application name row.
        new Label(shell, SWT.NONE);
        final Button copy = check(shell, "Copy the project's 'deploy.properties' there on export", copyFile);
        final Button module = check(shell, "Create the WildFly module.xml", createModuleXml);

        Button okButton = new Button(shell, SWT.PUSH);
        okButton.setText("OK");
        Button cancelButton = new Button(shell, SWT.PUSH);
        cancelButton.setText("Cancel");
        // Copies the widget values before closing, since the widgets are disposed once the shell
        // closes.
        okButton.addListener(SWT.Selection, e -> {
            serverName = tomcat.getSelection() ? "TomCat" : "WildFly";
            fileLocation = locText.getText().trim();
            wildFlyHome = wfText.getText().trim();
            appName = appText.getText().trim();
            copyFile = copy.getSelection();
            createModuleXml = module.getSelection();
            ok = true;
            shell.close();
        });
        cancelButton.addListener(SWT.Selection, e -> shell.close());
        shell.setDefaultButton(okButton);
        shell.pack();
        shell.open();

        Display display = getParent().getDisplay();
        // Blocks the caller while dispatching events until the shell is disposed by OK, Cancel or
        // the trim.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }
        return ok;
    }

    private static Button radio(Shell shell, String label, boolean selected)
    {
        Button b = new Button(shell, SWT.RADIO);
        b.setText(label);
        b.setSelection(selected);
        return b;
    }

    private static Button check(Shell shell, String label, boolean selected)
    {
        Button b = new Button(shell, SWT.CHECK);
        b.setText(label);
        b.setSelection(selected);
        // Check boxes span all three columns, so each takes a row of its own.
        b.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
        return b;
    }

    private static Text text(Shell shell, String value)
    {
        Text t = new Text(shell, SWT.BORDER);
        t.setText(value == null ? "" : value);
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gd.widthHint = 300;
        t.setLayoutData(gd);
        return t;
    }

    private static void browse(final Shell shell, final Text target)
    {
        Button b = new Button(shell, SWT.PUSH);
        b.setText("...");
        b.addListener(SWT.Selection, e -> {
            DirectoryDialog dialog = new DirectoryDialog(shell);
            // Starts in the folder typed in the field; a cancelled dialog returns null and leaves
            // the text unchanged.
            dialog.setFilterPath(target.getText());
            String dir = dialog.open();
            if (dir != null)
                target.setText(dir);
        });
    }
}
