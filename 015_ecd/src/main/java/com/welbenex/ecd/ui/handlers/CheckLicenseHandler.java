/*
 * Runs a license check when the command executes and reports the outcome in a modal dialog.
 * execute calls doInitialLicenseCheck, which first reads the Java version of the default VM and
 * stops with a message if HCILicensing rejects it. Otherwise it asks HCILicensing for a check.
 * When the result contains HCI103E, it opens the credentials dialog, which fetches a license with
 * the entered email and password, and then checks again. Both dialogs run their own event loop, so
 * each call blocks until its shell is disposed, and the steps pass results through the instance
 * fields.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecc.HCILicensing;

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

public class CheckLicenseHandler extends AbstractHandler {

	static int viewcntr = 0;
	/**
	 * Outcome of the credentials dialog: OK sets it true only after a license was fetched, Cancel
	 * sets it false, and it is read after the dialog's event loop ends.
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

	  
	public CheckLicenseHandler() {
		super();
	}

	// Method to handle user credentials in case of invalid or no license file
	public final boolean getLoginCredentialsAndWriteLicenseFile()
	{			
		// Builds a modal two-column form and blocks in a local event loop until a fetched license
		// or Cancel disposes the shell, then returns whatever gLicenseReturn holds. Closing with
		// the title-bar button disposes the shell without touching that field.
		Display display = Display.getDefault();
		Shell shlLicenseNotFound = new Shell(display,SWT.BORDER | SWT.TITLE | SWT.CLOSE | SWT.APPLICATION_MODAL);
		shlLicenseNotFound.setSize(360, 240);
		shlLicenseNotFound.setText("Heirloom License Not Found");		
		shlLicenseNotFound.setLayout(new GridLayout(2, false));
	
		Monitor primary = display.getPrimaryMonitor ();
		Rectangle bounds = primary.getBounds ();
		Rectangle rect = shlLicenseNotFound.getBounds ();
	
		// Centres the 360x240 shell on the primary monitor; on a 1920x1080 screen x = (1920 - 360)
		// / 2 = 780 and y = (1080 - 240) / 2 = 420.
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
		 // column, so the button composite lands in the right column.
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
		    		// Blank fields keep the dialog open with a notice and make no license request.
		    		if(textUserName.getText().isEmpty() || textPassword.getText().isEmpty())
		    		{
		    			MessageDialog.openInformation(null, "Blank Input", "Email and/or password cannot be blank.");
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
			    			// this one open, so the user can try again.
			    			showLicenseErrorMessageBox(licenseReturn[1], "Invalid Credentials");
			    		}
			    		else
			    		{		    			
			    			// The field must be set before disposal, because disposing ends the
			    			// loop below, which then returns the field.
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
			// thrown out of a dispatched handler ends the loop, is printed, and the method returns
			// false.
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
		 // Keeps only the text before the first dot, so "17.0.2" becomes "17" and is parsed below
		 // as 17.0; a version with no dot is used whole.
		 javaVer = vm.getJavaVersion();
		 int dot = javaVer.indexOf('.');
		 if (dot != -1)
		 {
		  javaVer = javaVer.substring(0, dot);
		 }
		}
		
		javaSpecVer = Double.parseDouble(javaVer);
		// An unsupported version shows a message and ends the method without calling LicenseCheck.
		boolean supportedJDK =  HCILicensing.isJDKSupported(javaSpecVer);	
		if(supportedJDK == false)
		{
			 htmlResult = "Java version " + javaSpecVer + " is not supported. This plugin currently supports Java version 17 or later!";
			 strHeading = "Heirloom Elastic COBOL";
			 showLicenseErrorMessageBox(htmlResult, strHeading);
			 return;
		}
		else
		{
			String licCheck = "hpaas-cbl-sdk";
		    licenseCheckResult = HCILicensing.LicenseCheck(licCheck, 0, true); //1st try to license check
		    String licenseMessage = HCILicensing.LastLicenseMessage();
			String licenseTitle =  HCILicensing.LastLicenseMessageTitle();
			// The result is cleared first, so a cancelled or failed credentials dialog leaves it
			// null and the method returns without showing anything.
			if(licenseCheckResult.indexOf("HCI103E") != -1 )//license file not found
			{
				licenseCheckResult = null;
				if(getLoginCredentialsAndWriteLicenseFile() == true)//accept login credentials
				{
					licenseCheckResult = HCILicensing.LicenseCheck(licCheck, 0, true);//2nd try to license check
				}
				// Message and title are read again here, so they describe the second check rather
				// than the first.
				licenseMessage = HCILicensing.LastLicenseMessage();
				licenseTitle =  HCILicensing.LastLicenseMessageTitle();
				
				if(licenseCheckResult == null)//error from get credentials method
				{
					return;
				}
			}			
			if(licenseCheckResult.compareTo("") == 0) //No warning from the check: use the last license message
			{
				htmlResult = licenseMessage;	
				strHeading = licenseTitle;
				if(strHeading.compareTo("") == 0 )
				{
					strHeading = "License Status";
				}				
			}
			else
			{
				// Any non-empty check result is shown as a warning in place of the stored message.
				htmlResult = licenseCheckResult;
				strHeading = "License Warning";
			}
			
			// An empty body from either branch becomes a fixed text, so the dialog below always
			// has content; for example, a result of "" with an empty stored message shows "License
			// is good" under the stored or default title.
			if(htmlResult.compareTo("") == 0)
			{
				htmlResult  = "License is good";
			}

			showLicenseErrorMessageBox(htmlResult, strHeading);			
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
			// Any exception from the check is swallowed, and the command always returns null.
			doInitialLicenseCheck();
			if(HCILicensing.LastLicenseCheck() == 1)
			{

			}			
		} catch(Exception e) {		
		}		
		return null;
	}

}
