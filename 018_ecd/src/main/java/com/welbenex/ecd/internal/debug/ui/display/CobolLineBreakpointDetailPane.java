/*
 * Shows and edits the settings of one COBOL line breakpoint in a debug detail pane. createControl
 * builds a five-column SWT grid of check boxes, radio buttons and text fields. display copies the
 * selected breakpoint's hit count, trigger flag, suspend policy and condition into those controls
 * and keeps the breakpoint in clbp. The selection, focus and verify listeners then write each user
 * change straight back to that stored breakpoint, so display must have stored one before the user
 * edits anything.
 */
package com.welbenex.ecd.internal.debug.ui.display;

import com.welbenex.ecd.internal.debug.core.breakpoints.CobolLineBreakpoint;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.ui.IDetailPane2;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPartSite;

public class CobolLineBreakpointDetailPane implements IDetailPane2
{
	/**
	 * Returned unchanged by getID, getName and getDescription.
	 */
	public static final String ID = "CobolLineBreakpointDetailPane"; //$NON-NLS-1$
	public static final String NAME = "COBOL Line Breakpoint Detail Pane"; //$NON-NLS-1$
	public static final String DESCRIPTION = "Pane that displays the attributes of a COBOL Line Breakpoint"; //$NON-NLS-1$
	Composite selectionGroup;
	private Text countText, ConditionText;
	Button HitBttn, TriggBttn;
	
	Button ThreadBttn, VmBttn, ConditionBttn;
	
	/**
	 * Breakpoint last shown by display; every listener writes to it, and it keeps that breakpoint
	 * when a later selection is empty or of another type.
	 */
	CobolLineBreakpoint clbp = null;

	@Override
	public void init(IWorkbenchPartSite site) 
	{
	}

	@Override
	public Control createControl(Composite parent) {
		selectionGroup = new Composite(parent, SWT.NONE);
		selectionGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Each row must fill all five columns, which is why filler labels pad the shorter rows:
		// row one is the trigger box plus four fillers; row two is hit box, count field, filler
		// and the two radio buttons; row three is the condition box plus four fillers; row four is
		// the condition field spanning all five.
		GridLayout selectionLayout = new GridLayout(5, false);
		selectionLayout.verticalSpacing = 10;
		selectionGroup.setLayout(selectionLayout);
		
		//first
		TriggBttn = new Button(selectionGroup, SWT.CHECK);
		TriggBttn.setText("Trigger Point");
		new Label(selectionGroup, SWT.NONE);//filler
		new Label(selectionGroup, SWT.NONE);//filler
		new Label(selectionGroup, SWT.NONE);//filler
		new Label(selectionGroup, SWT.NONE);//filler
		
		//second
		HitBttn = new Button(selectionGroup, SWT.CHECK);
		HitBttn.setText("Hit count:");
		countText = new Text(selectionGroup, SWT.BORDER);
		GridData gd_countText = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_countText.widthHint = 44;
		countText.setLayoutData(gd_countText);
		countText.setEnabled(false);
		// The verify listener admits only digits, so the later parse in setHitCount fails only
		// when the number is too large for an int, which its catch reports.
		countText.addListener(SWT.Verify, numericVerifyListener);
		countText.addFocusListener(new FocusListener()
		{
			@Override
			public void focusGained(FocusEvent e) 
			{
			}

			@Override
			public void focusLost(FocusEvent e) 
			{
				// The hit count is committed only when the field loses focus, not on each
				// keystroke.
				setHitCount();
			}
		});
		new Label(selectionGroup, SWT.NONE);//filler
		ThreadBttn = new Button(selectionGroup, SWT.RADIO);
		ThreadBttn.setText("Suspend Thread");
		ThreadBttn.setSelection(true);
		VmBttn = new Button(selectionGroup, SWT.RADIO);
		VmBttn.setText("Suspend VM");
		
		//third
		ConditionBttn = new Button(selectionGroup, SWT.CHECK);
		ConditionBttn.setText("Enable Condition");
		//filler
		new Label(selectionGroup, SWT.NONE);
		new Label(selectionGroup, SWT.NONE);
		new Label(selectionGroup, SWT.NONE);
		new Label(selectionGroup, SWT.NONE);
		
		//last
		ConditionText = new Text(selectionGroup, SWT.BORDER);
		ConditionText.setEnabled(true);
		GridData gd_ConditionText = new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1);
		gd_ConditionText.widthHint = 434;
		ConditionText.setLayoutData(gd_ConditionText);
		ConditionText.addFocusListener(new FocusListener()
		{
			@Override
			public void focusGained(FocusEvent e) 
			{
			}

			@Override
			public void focusLost(FocusEvent e) 
			{
				try 
				{
					// The condition text is written on focus loss whether or not the condition
					// check box is selected.
					clbp.setCondition(ConditionText.getText());
				} catch (CoreException e1) {
					CDIDebugUIPlugin.errorDialog("Failed to update breakpoint setting", e1); //$NON-NLS-1$
				}
			}
		});
		
		//Set up the listener
		SelectionListener buttonClicked = new SelectionListener() 
		{
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				try
				{
					if(e.widget.equals(TriggBttn))
					{
						if(TriggBttn.getSelection())
							clbp.setTriggerPoint(true);
						else
							clbp.setTriggerPoint(false);
					}
					else if(e.widget.equals(ConditionBttn))
					{
						if(ConditionBttn.getSelection())
						{
							clbp.setConditionEnabled(true);
							ConditionText.setEnabled(true);
							ConditionText.setFocus();
						}
						else
						{
							clbp.setConditionEnabled(false);
							ConditionText.setEnabled(false);
						}
					}
					else if(e.widget.equals(ThreadBttn))
					{
						// The mapping of 2 to the thread button and 1 to the VM button must match
						// the check in display.
						clbp.setSuspendPolicy(2);
					}
					else if(e.widget.equals(VmBttn))
					{
						clbp.setSuspendPolicy(1);
					}
					else if(e.widget.equals(HitBttn))
					{
						if(HitBttn.getSelection())
						{
							countText.setEnabled(true);
							countText.setFocus();
						}
						else
						{
							// Unchecking sends -1, the same value setHitCount sends for an empty
							// or zero field; display treats any count of zero or below as no hit
							// count.
							countText.setText(""); //$NON-NLS-1$
							countText.setEnabled(false);
							try 
							{
								clbp.setHitCount(-1);
							} 
							catch (CoreException | NumberFormatException e1) 
							{
								CDIDebugUIPlugin.errorDialog("Failed to update breakpoint setting", e1); //$NON-NLS-1$
							}
						}
					}
				}
				catch(CoreException ce)
				{
					CDIDebugUIPlugin.errorDialog("Failed to update breakpoint setting", ce); //$NON-NLS-1$
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		};
		
		//set the listeners
		TriggBttn.addSelectionListener(buttonClicked);
		ConditionBttn.addSelectionListener(buttonClicked);
		ThreadBttn.addSelectionListener(buttonClicked);
		VmBttn.addSelectionListener(buttonClicked);
		HitBttn.addSelectionListener(buttonClicked);
		
		return selectionGroup;
	}
	
	/**
	 * Called when the focus is lost on the countText field
	 */
	private void setHitCount()
	{
		String hitstr = countText.getText();
		// An empty field or exactly "0" means no hit count: for "0" the box is unchecked, the
		// field blanked and -1 sent. Any other digit string is parsed as is, so "007" sends 7.
		if (hitstr.isEmpty() || hitstr.equals("0")) //$NON-NLS-1$
		{
			HitBttn.setSelection(false);
			countText.setText(""); //$NON-NLS-1$
			hitstr="-1"; //$NON-NLS-1$
		}
		try 
		{
			clbp.setHitCount(Integer.parseInt(hitstr));
		} 
		catch (CoreException | NumberFormatException e) 
		{
			CDIDebugUIPlugin.errorDialog("Failed to update breakpoint setting", e); //$NON-NLS-1$
		}
	}

	@Override
	public void dispose() 
	{
	}
	
	//verify that only numeric characters are entered into the hitcount
	Listener numericVerifyListener = new Listener() 
	{
		public void handleEvent(Event e) 
		{
			String string = e.text;
			// e.text holds the whole inserted string, such as a paste, so one non-digit anywhere
			// vetoes the entire insert. A deletion arrives with empty text, the loop does not run,
			// and it is allowed.
			char [] chars = new char [string.length()];
			string.getChars(0, chars.length, chars, 0);
			for (int i = 0; i < chars.length; i++) 
			{
				if (!('0' <= chars [i] && chars [i] <= '9'))
				{
					e.doit = false;
					return;
				}
			}
		}
	};

	@Override
	public void display(IStructuredSelection selection) 
	{
		// A non-empty selection whose first element is not a COBOL line breakpoint leaves the pane
		// and clbp unchanged.
		if(selection.getFirstElement() instanceof CobolLineBreakpoint)
		{
			//make it visible
			if(!selectionGroup.isVisible())
				selectionGroup.setVisible(true);
			
			try 
			{
				//set values
				clbp = (CobolLineBreakpoint) selection.getFirstElement();
				
				int hc = clbp.getHitCount();
				// A stored count of 0 or -1 shows as an unchecked box with a disabled, empty
				// field.
				if(hc > 0)
				{
					HitBttn.setSelection(true);
					countText.setEnabled(true);
					countText.setText(hc + ""); //$NON-NLS-1$
				}
				else
				{
					HitBttn.setSelection(false);
					countText.setEnabled(false);
					countText.setText(""); //$NON-NLS-1$
				}
				
				if(clbp.isTriggerPoint())
					TriggBttn.setSelection(true);
				else
					TriggBttn.setSelection(false);
				
				// Any policy value other than 2 shows as Suspend VM.
				if(clbp.getSuspendPolicy() == 2)
				{
					ThreadBttn.setSelection(true);
					VmBttn.setSelection(false);
				}
				else
				{
					ThreadBttn.setSelection(false);
					VmBttn.setSelection(true);
				}
				
				if(clbp.isConditionEnabled())
				{
					ConditionBttn.setSelection(true);
					ConditionText.setEnabled(true);
				}
				else
				{
					ConditionBttn.setSelection(false);
					ConditionText.setEnabled(false);
				}
				
				// A null condition is shown as an empty field.
				if(clbp.getCondition() != null)
					ConditionText.setText(clbp.getCondition());
				else
					ConditionText.setText(""); //$NON-NLS-1$
			} 
			catch (CoreException e) 
			{
				CDIDebugUIPlugin.log(e);
			}
		}
		else if(selection.isEmpty())
		{
			// Only hides the controls; clbp still refers to the previous breakpoint.
			selectionGroup.setVisible(false);
		}
	}

	@Override
	public boolean setFocus() 
	{
		return false;
	}

	@Override
	public String getID() 
	{
		return ID;
	}

	@Override
	public String getName() 
	{
		return NAME;
	}

	@Override
	public String getDescription() {
		return DESCRIPTION;
	}

	@Override
	public ISelectionProvider getSelectionProvider() {
		return null;
	}
}
