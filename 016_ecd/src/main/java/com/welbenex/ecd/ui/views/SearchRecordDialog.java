/*
 * Builds and runs a modal SWT search dialog for a record editor view, which either jumps by key or
 * record number or scans the file for a byte pattern. The constructor creates and lays out every
 * widget and wires the listeners. OpenDialog then shows the shell. Pressing Find, or Enter in the
 * key field, calls findRecord, which validates the input, turns the search text into bytes with
 * getBytes, and calls the view's doSearchAll or doSearchByKey. The srchOff field holds the offset
 * the view last returned and is passed back on the next Find. updateUI switches which controls are
 * enabled according to the selected radio button.
 */
package com.welbenex.ecd.ui.views;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.ECErrorDialog;

import java.io.UnsupportedEncodingException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SearchRecordDialog {

	/**
	 * Created in the constructor, so OpenDialog can only show a shell that construction has
	 * already built and positioned.
	 */
	protected Shell shlCobolRecordeditorSearch;
	private Text searchKeyText;
	private Text searchText;
	private Text begOffsetText;
	private Text endOffsetText;
	Button searchKeyRadio;
	Button searchAllRadio;
	Button rangeCheck;
	Button resetBttn;
	Label lblBeginOffset;
	Label lblEndOff;
	/**
	 * Only created when the view's file is indexed and stays null otherwise, which is why updateUI
	 * checks it for null and the reset listener checks dcbIsIndexed first.
	 */
	Label resultlabel;
	Button stringRadio;
	Button hexRadio;
	String searchValue;
	RecordEditorView _view;
	String msgTitle = "Record Editor Search";
	/**
	 * Starts at -1 and is set back to -1 after every key search, so the next search-all begins
	 * from the "no previous match" state.
	 */
	int srchOff = -1;

	public void OpenDialog() {
		shlCobolRecordeditorSearch.open();

	}

	/**
	 * Create contents of the window.
	 */
	public SearchRecordDialog(final RecordEditorView view) {
		_view = view;
		// Display.getCurrent() is only non-null on the UI thread, so the dialog must be built
		// there; the active shell becomes its modal parent.
		shlCobolRecordeditorSearch = new Shell(Display.getCurrent().getActiveShell(),
				SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shlCobolRecordeditorSearch.setLayout(new GridLayout(1, false));
		shlCobolRecordeditorSearch.setText("Common RecordEditor Search");
		// Empty labels act as vertical spacers in the one-column layout.
		new Label(shlCobolRecordeditorSearch, SWT.NONE);

		searchKeyRadio = new Button(shlCobolRecordeditorSearch, SWT.RADIO);
		if (view.dcbIsIndexed) {
			searchKeyRadio.setText("Search Key >=");
		} else {
			searchKeyRadio.setText("Goto Record# >=");
		}
		Group grpKey = new Group(shlCobolRecordeditorSearch, SWT.NONE);

		grpKey.setLayout(new GridLayout(1, false));
		GridData grpKeyData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		grpKey.setLayoutData(grpKeyData);
		
		searchKeyText = new Text(grpKey, SWT.BORDER);
		GridData txtkeyData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		searchKeyText.setLayoutData(txtkeyData);

		new Label(shlCobolRecordeditorSearch, SWT.NONE);

		searchAllRadio = new Button(shlCobolRecordeditorSearch, SWT.RADIO);
		searchAllRadio.setText("Search All");

		// Preselects key positioning when the file is indexed or numbered and falls back to
		// search-all otherwise; updateUI at the end of the constructor then enables the matching
		// controls.
		if (_view.dcbIsIndexed || _view.dcbIsNumbered) {
			searchKeyRadio.setSelection(true);
		} else {
			searchAllRadio.setSelection(true);
		}
		Group grpSearch = new Group(shlCobolRecordeditorSearch, SWT.NONE);
		grpSearch.setLayout(new GridLayout(2, false));
		grpSearch.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		stringRadio = new Button(grpSearch, SWT.RADIO);
		stringRadio.setText("ASCII/EBCIDIC");
		stringRadio.setSelection(true);
		hexRadio = new Button(grpSearch, SWT.RADIO);
		hexRadio.setText("HEX");
		
		searchText = new Text(grpSearch, SWT.BORDER);
		GridData txtsearchData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		searchText.setLayoutData(txtsearchData);
		
		// For non-indexed files the key field holds a record number, so it is limited to digits;
		// indexed keys accept any text.
		if (!view.dcbIsIndexed) searchKeyText.addListener(SWT.Verify, numericVerifyListener);
		
		resetBttn = new Button(grpSearch, SWT.CHECK);
		GridData resetData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		resetBttn.setLayoutData(resetData);
		resetBttn.setText("Search from begining of file");
		resetBttn.setSelection(true);
		// The match-number label is only meaningful when searching from the start of an indexed
		// file, so it is hidden whenever this box is unchecked.
		resetBttn.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (resetBttn.getSelection()) {
					if (view.dcbIsIndexed) resultlabel.setVisible(true);
				}
				else {
					if (view.dcbIsIndexed) resultlabel.setVisible(false);
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		// Added right after the reset checkbox, so in the two-column group it sits beside it on
		// the same row.
		if (view.dcbIsIndexed) {
			resultlabel = new Label(grpSearch,SWT.NONE);
			GridData reslblData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
			resultlabel.setLayoutData(reslblData);
			resultlabel.setText("Match Record#:");
		}
		rangeCheck = new Button(grpSearch, SWT.CHECK);
		GridData rangeCheckData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		rangeCheck.setLayoutData(rangeCheckData);
		rangeCheck.setText("Limit Record Search Range");
		
		Group offsetGroup = new Group(grpSearch, SWT.NONE);
		offsetGroup.setLayout(new GridLayout(4, false));
		offsetGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// The offset controls start disabled because the range checkbox starts unchecked.
		lblBeginOffset = new Label(offsetGroup, SWT.NONE);
		lblBeginOffset.setEnabled(false);
		lblBeginOffset.setText("Begin Offset:");
		begOffsetText = new Text(offsetGroup, SWT.BORDER);
		GridData begOffsetData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		begOffsetText.setLayoutData(begOffsetData);
		begOffsetText.setText("0");
		begOffsetText.setEnabled(false);
		begOffsetText.addListener(SWT.Verify, numericVerifyListener);
		
		lblEndOff = new Label(offsetGroup,SWT.NONE);
		lblEndOff.setEnabled(false);
		lblEndOff.setText("Length:");
		endOffsetText = new Text(offsetGroup, SWT.BORDER);
		GridData endOffsetData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		endOffsetText.setLayoutData(endOffsetData);
		endOffsetText.setText("1");
		endOffsetText.setEnabled(false);
		endOffsetText.addListener(SWT.Verify, numericVerifyListener);
		
		final Composite composite = new Composite(shlCobolRecordeditorSearch, SWT.NONE);
		final RowLayout rl_composite = new RowLayout(SWT.HORIZONTAL);
		composite.setLayout(rl_composite);
		composite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		
		final Button findButton = new Button(composite, SWT.NONE);
		findButton.setText("Find");
		
		final Button closeButton = new Button(composite, SWT.NONE);
		closeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				shlCobolRecordeditorSearch.close();
			}
		});
		closeButton.setText("Close");
		
		rangeCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (rangeCheck.getSelection()) {
					lblBeginOffset.setEnabled(true);
					lblEndOff.setEnabled(true);
					begOffsetText.setEnabled(true);
					endOffsetText.setEnabled(true);
				}
				else {
					lblBeginOffset.setEnabled(false);
					lblEndOff.setEnabled(false);
					begOffsetText.setEnabled(false);
					endOffsetText.setEnabled(false);
				}
			}
		});
		
		// SWT also sends a selection event to the radio button that loses selection, so this one
		// listener runs updateUI whichever of the two radios the user clicks.
		searchAllRadio.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateUI();
			}
		});
		
		findButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				findRecord();
			}
		});
		
		// Pressing Enter in the key field runs the same search as the Find button.
		searchKeyText.addTraverseListener(new TraverseListener() {
			@Override
			public void keyTraversed(TraverseEvent event) {
				if (event.detail == SWT.TRAVERSE_RETURN) {
					findRecord();
				}
			}
		});
		
		// Sets the initial enabled state before pack so the packed size matches what the user
		// first sees.
		updateUI();
		shlCobolRecordeditorSearch.pack();
		Rectangle rect = Display.getCurrent().getActiveShell().getBounds();
		Rectangle bRect = shlCobolRecordeditorSearch.getBounds();
		// Centres the dialog on the parent; for a parent 1000 wide at x=100 and a dialog 400 wide,
		// zX = (1000-400)/2+100 = 400.
		int zX = (rect.width - bRect.width) / 2 + rect.x;
		int zY = (rect.height - bRect.height) / 2 + rect.y;
		shlCobolRecordeditorSearch.setLocation(new Point(zX, zY));
	}

	 private void findRecord() {
		if (searchKeyRadio.getSelection()) {
				// The key text is not trimmed, so a value made only of spaces passes this check.
				if (searchKeyText.getText().isEmpty()){
					MessageDialog.openWarning(shlCobolRecordeditorSearch, 
							"Common Record Search",
							"Search value cannot be empty");
					return;
				}
		}
		else {
				if (searchText.getText().trim().isEmpty()) {
					MessageDialog.openWarning(shlCobolRecordeditorSearch, 
							"Common Record Search",
							"Search value cannot be empty");
					return;
				}
				// Both offset fields are required in search-all mode even when the range checkbox
				// is off, because the values are only read when it is on.
				if (begOffsetText.getText().isEmpty() || endOffsetText.getText().isEmpty()) {
					MessageDialog.openWarning(shlCobolRecordeditorSearch, 
							"Common Record Search",
							"Limit search range values cannot be empty");
					return;
				}
				// hex search values may be longer than an int, so check the digits only
				if(hexRadio.getSelection() && !searchText.getText().trim().matches("[0-9a-fA-F]+")) {
					MessageDialog.openWarning(shlCobolRecordeditorSearch, 
							"Common Record Search",
							"Invalid Hex value");
					return;
				}
		}

		if (searchAllRadio.getSelection()) {
			if (rangeCheck.getSelection()) {
				// The range is sent as {begin offset, length}, matching the "Length:" label on the
				// second field.
				srchOff = _view.doSearchAll(getBytes(searchText.getText()),
						stringRadio.getSelection(), 
						resetBttn.getSelection(), srchOff,
						new int[] {Integer.valueOf(begOffsetText.getText()),
							Integer.valueOf(endOffsetText.getText())});
			}else {
				 srchOff = _view.doSearchAll(getBytes(searchText.getText()),
						stringRadio.getSelection(), 
						resetBttn.getSelection(), srchOff, null);
			}
			
			// The match label is only updated for indexed files searched from the start, where the
			// view's srchRecNum holds the record number of the hit; -1 means nothing was found.
			if (_view.dcbIsIndexed && resetBttn.getSelection()) {
				if (srchOff != -1) 
				     resultlabel.setText("Match Record#:"+_view.srchRecNum);
				else resultlabel.setText("Match Record#:No match");
			}
		} else {
			// A key jump discards any search-all position so that a later search-all does not
			// continue from a stale offset.
			_view.doSearchByKey(searchKeyText.getText(), false);
			srchOff = -1;
		}
	}

	/**
	 * In hex mode the text is read as pairs of hex digits; otherwise it is encoded with the view's
	 * file charset. It returns null if that charset is unsupported, after reporting and logging
	 * the error.
	 */
	private byte[] getBytes(String s) {
		s = s.trim();
		if (!stringRadio.getSelection()) { 
			// Pads an odd digit count with a leading zero, so "ABC" becomes "0ABC" and yields
			// {0x0A, 0xBC}.
			if ((s.length() & 1) != 0) s = "0" + s;
			byte[] hex = new byte[s.length() / 2];
			int indx = 0;
			for (int i = 0; i < hex.length; i++) {
				// The compound assignment inside substring moves indx two characters per byte;
				// Integer.decode("0xBC") gives 188, which the cast stores as the byte -68.
				hex[i] = (byte) (Integer.decode("0x" + s.substring(indx, (indx += 2))).intValue());
			}
			return hex;
		}
		try {
			return s.getBytes(_view.loadFileCharset);
		} 
		catch (UnsupportedEncodingException e) {
			ECErrorDialog.openError(msgTitle, "getBytes(..):", e);
			CobolPlugin.log(e);
		}
		return null;
	}

	private void updateUI() {
		// Search-all enables the pattern controls and disables the key field; key mode does the
		// reverse.
		if (searchAllRadio.getSelection()) { 
			searchKeyText.setEnabled(false);
			resetBttn.setEnabled(true);
			stringRadio.setEnabled(true);
			hexRadio.setEnabled(true);
			searchText.setEnabled(true);
			rangeCheck.setEnabled(true);
			// The offset fields follow the range checkbox, so switching back to search-all
			// restores whatever state that box had.
			if (rangeCheck.getSelection()) {
				lblBeginOffset.setEnabled(true);
				lblEndOff.setEnabled(true);
				begOffsetText.setEnabled(true);
				endOffsetText.setEnabled(true);
			} else {
				lblBeginOffset.setEnabled(false);
				lblEndOff.setEnabled(false);
				begOffsetText.setEnabled(false);
				endOffsetText.setEnabled(false);
			}

			if (resultlabel != null) {
				resultlabel.setEnabled(true);
			}
		} else {
			searchKeyText.setEnabled(true);
			resetBttn.setEnabled(false);
			stringRadio.setEnabled(false);
			hexRadio.setEnabled(false);
			searchText.setEnabled(false);
			rangeCheck.setEnabled(false);
			lblBeginOffset.setEnabled(false);
			lblEndOff.setEnabled(false);
			begOffsetText.setEnabled(false);
			endOffsetText.setEnabled(false);
			if (resultlabel != null){
				resultlabel.setEnabled(false);
				// Clears any earlier match number so that it does not appear stale when search-all
				// is chosen again.
				resultlabel.setText("Match Record#:");
			}
		}
	}

	/*
	 * Verify (listener)
	 */
	final Listener numericVerifyListener = new Listener() {
		// Being a field initializer, this listener exists before the constructor body runs, so the
		// addListener calls there never receive null.
		@Override
		public void handleEvent(Event e) {
			// e.text is the text about to be inserted, which can be several characters when
			// pasting; a deletion gives an empty string, so the loop accepts it.
			String oldtxt = e.text;
			char chars[] = new char[oldtxt.length()];
			oldtxt.getChars(0, chars.length, chars, 0);
			
			for (int i = 0; i < chars.length; i++) {
				// Hex digits are only allowed in the key field while HEX is selected; the two
				// offset fields always accept decimal digits only.
				if (hexRadio.getSelection() && e.widget != begOffsetText && e.widget != endOffsetText) {
					if ((('0' > chars[i]) || (chars[i] > '9')) 
							&& (('a' > chars[i]) || (chars[i] > 'f')) 
							&& (('A' > chars[i]) || (chars[i] > 'F'))) {
						// One bad character cancels the whole insertion, not just that character.
						e.doit = false;
						return;
					}
				}
				else if (('0' > chars[i]) || (chars[i] > '9')) {
					e.doit = false;
					return;
				}
			}
		}
	};
}
