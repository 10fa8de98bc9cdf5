/*
 * Opens a record editor view after a license check passes. execute calls doInitialLicenseCheck,
 * which checks the default VM's Java version and then runs HCILicensing.LicenseCheck for its
 * feature string. When the result contains HCI103E, it asks for an email and password in a modal
 * dialog, fetches a license and checks again. A modal message appears only when the check returns
 * text or a title and the body is not "License OK". Afterwards, a new view instance opens only if
 * LastLicenseCheck reports 1.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecc.HCILicensing;
import com.welbenex.ecd.internal.ui.CobolPlugin;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstall2;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

public class CobolRecordEditorHandler extends AbstractHandler {

	/**
	 * Shared by every instance of this handler; each opened view takes the next value as its
	 * secondary id.
	 */
	static int viewcntr = 0;
	/**
	 * Outcome of the credentials dialog: OK sets it true only after a license was fetched, Cancel
	 * sets it false, and it is read after the dialog's loop ends.
	 */
	boolean gLicenseReturn = false;	
	/**
	 * Raw text from the latest LicenseCheck call; null means the credentials step ended without a
	 * second check.
	 */
	String licenseCheckResult;
	/**
	 * Body and title handed to the result dialog; as fields they keep their last values after a
	 * run.
	 */
	String htmlResult= "";
	String strHeading= "";
	  
	public CobolRecordEditorHandler() {
		super();
	}

	// Method to handle user credentials in case of invalid or no license file
	public final boolean getLoginCredentialsAndWriteLicenseFile()
	{			
		// Builds a modal two-column form and blocks in a local event loop until a fetched license
		// or Cancel disposes the shell, then returns whatever gLicenseReturn holds. The title-bar
		// close button disposes the shell without touching that field.
		Display display = Display.getDefault();
		Shell shlLicenseNotFound = new Shell(display,SWT.BORDER | SWT.TITLE | SWT.CLOSE | SWT.APPLICATION_MODAL );
		shlLicenseNotFound.setSize(360, 240);
		shlLicenseNotFound.setText("Heirloom License Not Found");		
		shlLicenseNotFound.setLayout(new GridLayout(2, false));
	
		Monitor primary = display.getPrimaryMonitor ();
		Rectangle bounds = primary.getBounds ();
		Rectangle rect = shlLicenseNotFound.getBounds ();
	
		// Centres the 360x240 shell on the primary monitor; on a 1920x1080 screen this gives x =
		// 780 and y = 420.
		int x = (bounds.width - rect.width) / 2;
		int y = (bounds.height - rect.height) / 2;
	
		shlLicenseNotFound.setLocation (x, y);	
		
		Label lblLicenseNotFound = new Label(shlLicenseNotFound, SWT.WRAP);
		GridData gd_lblLicenseNotFound = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gd_lblLicenseNotFound.heightHint = 90;
		lblLicenseNotFound.setLayoutData(gd_lblLicenseNotFound);
		lblLicenseNotFound.setText("\nEnter the email address and password that you registered with\nand we will download it for you.");
	
		Label lblEmail = new Label(shlLicenseNotFound, SWT.NONE);
		lblEmail.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		lblEmail.setText("Email:");
	
		 Text textUserName = new Text(shlLicenseNotFound, SWT.BORDER);
		 GridData gd_textUserName = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		 gd_textUserName.widthHint = 200;
		 textUserName.setLayoutData(gd_textUserName);
	
		 Label lblPassword = new Label(shlLicenseNotFound, SWT.NONE);
		 lblPassword.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		 lblPassword.setText("Password:");
	
		 Text textPassword = new Text(shlLicenseNotFound, SWT.BORDER | SWT.PASSWORD);
		 GridData gd_textPassword = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		 gd_textPassword.widthHint = 200;
		 textPassword.setLayoutData(gd_textPassword);
	 
		 // Three empty cells: two fill the row after the password field and one takes the left
		 // column, so the button composite sits on the right.
		 new Label(shlLicenseNotFound, SWT.NONE);
		 new Label(shlLicenseNotFound, SWT.NONE);
		 new Label(shlLicenseNotFound, SWT.NONE);
	
		 Composite composite = new Composite(shlLicenseNotFound, SWT.NONE);
		 composite.setLayout(new GridLayout(2, false));
		 GridData gd_composite = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
		 gd_composite.heightHint = 38;
		 composite.setLayoutData(gd_composite);
		 
		 Button btnOk = new Button(composite, SWT.NONE);
		 btnOk.addSelectionListener(new SelectionAdapter() 
		 {
		    	public void widgetSelected(SelectionEvent arg0) 
		    	{			    		
		    		// Blank fields keep the dialog open with a notice and send no license request.
		    		if(textUserName.getText().isEmpty() || textPassword.getText().isEmpty())
		    		{
		    			MessageDialog.openInformation(null, "Blank Input", "Email and/or password cannot be blank");
		    		}
		    		else
		    		{
		    			boolean bLicenseFileCreated = false;
			    		// The reply is read by position: element 0 is parsed as a boolean, where
			    		// only "true" in any letter case gives true, and element 1 is the message
			    		// shown on failure.
			    		String[] licenseReturn = HCILicensing.getLicense(textUserName.getText(), textPassword.getText());
			    		bLicenseFileCreated = Boolean.parseBoolean(licenseReturn[0]);
			    		if(bLicenseFileCreated == false)
			    		{	    			
			    			// A failed fetch shows its message in a second modal dialog and leaves
			    			// this one open for another attempt.
			    			showLicenseErrorMessageBox(licenseReturn[1], "Invalid Credentials");
			    		}
			    		else
			    		{		    			
			    			// The field must be set before disposal, because disposing ends the
			    			// loop below, which then returns it.
			    			gLicenseReturn = bLicenseFileCreated; //Allow the user to continue
			    			shlLicenseNotFound.dispose();
			    		}
		    		}		    		
		    	}
		 });
	
		 GridData gd_btnOk = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		 btnOk.setLayoutData(gd_btnOk);
		 btnOk.setText("OK");
	
		 Button btnCancel = new Button(composite, SWT.NONE);
		 btnCancel.addSelectionListener(new SelectionAdapter() 
		 {
			 public void widgetSelected(SelectionEvent arg0) 
			 {
			    	gLicenseReturn = false;
			    	shlLicenseNotFound.dispose();
			 }
		 });
	
		 GridData gd_btnCancel = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		 btnCancel.setLayoutData(gd_btnCancel);
		 btnCancel.setText("Cancel");
	
		 // Pressing Enter in either text field triggers OK.
		 shlLicenseNotFound.setDefaultButton(btnOk);
	
		 shlLicenseNotFound.open();
		 shlLicenseNotFound.layout();
		 shlLicenseNotFound.getData();

		try {			
			// Dispatches events until a button or the close box disposes the shell; an exception
			// thrown out of a handler ends the loop, is printed, and the method returns false.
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

	//Method to do license check call
	@SuppressWarnings("restriction")
	private void doInitialLicenseCheck()
	{	
		// The running JVM's specification version is used when the default VM does not report its
		// own.
		String javaVer = System.getProperty("java.specification.version");	
		double javaSpecVer;
		
		//Get jre specific version
		final IVMInstall defaultVM= JavaRuntime.getDefaultVMInstall();
		if (defaultVM instanceof IVMInstall2) 
		{
		 IVMInstall2 vm = (IVMInstall2) defaultVM;
		 // Keeps only the text before the first dot, so "21.0.1" becomes "21" and is parsed as
		 // 21.0; a version with no dot is used whole.
		 javaVer = vm.getJavaVersion();
		 int dot = javaVer.indexOf('.');
		 if (dot != -1)
		 {
		  javaVer = javaVer.substring(0, dot);
		 }
		}
		
		javaSpecVer = Double.parseDouble(javaVer);
		// An unsupported version shows a message and ends the method before any license check.
		boolean supportedJDK =  HCILicensing.isJDKSupported(javaSpecVer);	
		if(supportedJDK == false)
		{
			 htmlResult = "Java version " + javaSpecVer + " is not supported. Heirloom plugin currently supports Java version 21.0 only!";
			 strHeading = "Heirloom Elastic COBOL";
			 showLicenseErrorMessageBox(htmlResult, strHeading);
			 return;
		}
		else
		{
			String licCheck = "hpaas-dmt-sdk";
		    // Message and title are read only after this first check and are not read again after
		    // the second one below.
		    licenseCheckResult = HCILicensing.LicenseCheck(licCheck, 1, true); //1st try to license check
		    String licenseMessage = HCILicensing.LastLicenseMessage();
			String licenseTitle =  HCILicensing.LastLicenseMessageTitle();
			// The result is cleared first, so a cancelled or failed credentials dialog leaves it
			// null and the method returns silently.
			if(licenseCheckResult.indexOf("HCI103E") != -1 )//license file not found
			{
				licenseCheckResult = null;
				if(getLoginCredentialsAndWriteLicenseFile() == true)//accept login credentials
				{
					licenseCheckResult = HCILicensing.LicenseCheck(licCheck, 1, true);//2nd try to license check
				}
				
				if(licenseCheckResult == null)//error from get credentials method
				{
					return;
				}
			}			
			// Nothing is shown when both the check result and the stored title are empty; for
			// example, a result of "" with title "" skips the dialog, while a result of "" with a
			// non-empty title shows the stored message under that title.
			if(licenseCheckResult.compareTo("") != 0 || licenseTitle.compareTo("") != 0 )
			{
				if(licenseCheckResult.compareTo("") == 0) //No warning from the check: use the last license message
				{
					htmlResult = licenseMessage;	
					strHeading = licenseTitle;
				}
				else
				{
					// Any non-empty check result is shown as a warning in place of the stored
					// message.
					htmlResult = licenseCheckResult;
					strHeading = "License Warning";
				}				
				// A body exactly equal to "License OK" is not shown, so a passing check stays
				// silent; the comparison is case-sensitive.
				if(!"License OK".equals(htmlResult))
				{  
					showLicenseErrorMessageBox(htmlResult, strHeading);
				}				
			}			
		}		
    }
	
	// Method to show license error in a message box
	private void showLicenseErrorMessageBox(final String msg, final String licenseCheckTitle)
	{	  
		// Shows msg in a Link, so anchor tags in it become clickable, and blocks in its own event
		// loop until OK or the close box disposes the shell.
		final Display display =  Display.getDefault();
	    final Shell shell = new Shell(display, SWT.BORDER | SWT.TITLE | SWT.CLOSE |  SWT.APPLICATION_MODAL );
	    shell.setText(licenseCheckTitle);
	    shell.setLayout(new GridLayout(3, false));
	    shell.setSize(400, 300);
	
	    Monitor primary = display.getPrimaryMonitor ();
	    Rectangle bounds = primary.getBounds ();
	    Rectangle rect = shell.getBounds ();
	
	    // Centres using the 400x300 size set above; pack later resizes the shell to fit its
	    // content without moving it.
	    int x = (bounds.width - rect.width) / 2;
	    int y = (bounds.height - rect.height) / 2;
	
	    shell.setLocation (x, y);
	
	    // Empty labels pad the three-column grid: three fill the top row, and the five after the
	    // link fill the rest of its row and a blank row, leaving OK alone on the last row.
	    new Label(shell, SWT.NONE);
	    new Label(shell, SWT.NONE);
	    new Label(shell, SWT.NONE);
	
	    final Link link0    = new Link(shell, SWT.NONE);
	    link0.setText(msg);
	
	    Rectangle clientArea = shell.getClientArea();
		link0.setBounds(clientArea.x, clientArea.y, 400, 300);
	    link0.addListener(SWT.Selection, new Listener() 
	    {		      
	    	@Override
		    public void handleEvent(Event event) 
		    {		        
		       // Program.launch opens the clicked anchor's target with the program the system
		       // associates with it.
		       Program.launch(event.text);
		    }
	    });
	
	    new Label(shell, SWT.NONE);
	    new Label(shell, SWT.NONE);
	    new Label(shell, SWT.NONE);
	    new Label(shell, SWT.NONE);
	    new Label(shell, SWT.NONE);
	    
	    final Button button = new Button(shell, SWT.PUSH);
	    button.setText("OK");
	    button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	    button.addListener(SWT.Selection, new Listener() 
	    {		    
	    	@Override
		    public void handleEvent(Event event) 
		    {
		       shell.dispose();
		    }
	    });
	
	    button.setFocus();
	    shell.setDefaultButton(button);
	    shell.pack();
	    shell.open();
	    shell.layout();
	
	    while (!shell.isDisposed()) 
	    {
		      if (!display.readAndDispatch())
		    	  {			        
			         display.sleep();
		    	  }
		}
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException 
	{
		try {			
			doInitialLicenseCheck();
			// The view opens only when LastLicenseCheck reports 1 after the check; any other value
			// opens nothing.
			if(HCILicensing.LastLicenseCheck() == 1)
			{
				viewcntr++;
				// Incrementing before use gives each run a fresh secondary id, so the second and
				// third runs open separate views suffixed 2 and 3 instead of reactivating one, and
				// VIEW_ACTIVATE brings the new view to the front.
				CobolPlugin.getActivePage().showView("com.welbenex.ecd.ui.views.RecordEditorView", "com.welbenex.ecd.ui.views.RecordEditorView" + viewcntr, IWorkbenchPage.VIEW_ACTIVATE);
			}			
		} catch (PartInitException pie) {
			// Only PartInitException from showView is caught and printed; any other exception
			// leaves execute.
			pie.printStackTrace();
		}		
		return null;
	}

}
