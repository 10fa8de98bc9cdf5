package com.welbenex.ecd.ui.views;
import com.welbenex.ecd.core.ICobolRuntime;
import com.welbenex.ecd.internal.ui.ECErrorDialog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Dialog that shows a DCB read from an input dataset and writes the edited settings back; every
 * DCB call goes through reflected Method handles on dcbClass, so the handles must be resolved
 * before openDialog or saveUIToDCB runs.
 */
public class TransformDialog extends Dialog implements ICobolRuntime {
    private String lastProtocol = null;
    Object inputDCBObject = null;
    RecordEditorView.DCBTYPE outDcbType;
    Text inputDcbText;
    Text outDcbLoc;
    RecordEditorView editorView;
    private Text datalocText;
    private String datanameText;
    private static Text recMin;

    private static Text recMax;
    private static Text recAvg;
    private Text lenText;
    private Combo orientationCmb;
    private Combo recFormatCmb;
    private Combo charsetCombo;
    private Combo protocolCombo;
    private Text tblNameText; 

    TreeItem primaryItem;
    TreeItem alternateItem;
    Tree keyTree;
    Tree inputKeyTree;
    private Point[] dcbEditSize; 
 
    String inDsnName;
    String inDsnPath;
    String profFileLoc;

	private final static String[] RECFORMAT_VALUES = { "F - Fixed",
			"FS - Fixed Spanned", "V - Variable", "U - Unknown",
			"FB - Fixed block", "VB - Variable block",
			"FBS - Fixed Block Spanned", "VBS - Variable Block Spanned",
			"FBA - Fixed Block ASA", "VBA - Variable Block ASA" };
    static String TRANSFORM_TITLE = "Record Editor Transform";

    Shell dcbShell;
	Class<?> dcbClass = null;
	Object _DCBObject;
	Method _DCB_unlockDCB;
	Method _DCB_getAltKeyOffsets;
	Method _DCB_getAltKeyLengths;
	Method _DCB_getAltKeyDuplicates;
	Method _DCB_getAltKeyGroups;
	Method _DCB_getCharset;
	Method _DCB_isIndexed;
	Method _DCB_isNumbered;
	Method _DCB_getKeyOffset;
	Method _DCB_getKeyLength;
	Method _DCB_getOrientation;
	Method _DCB_getRecordMinimum;
	Method _DCB_getRecordMaximum;
	Method _DCB_getRecordAverage;
	Method _DCB_getRecordFormat;
	Method _DCB_getProtocol;
	Method _DCB_setOrientation;
	Method _DCB_setRecordFormat;
	Method _DCB_setKeyOffset;
	Method _DCB_setKeyLength;
	Method _DCB_setAltKeyOffsets;
	Method _DCB_setAltKeyLengths;
	Method _DCB_setAltKeyDuplicates;
	Method _DCB_setAltKeyGroups;
	Method _DCB_setRecordMinimum;
	Method _DCB_setRecordMaximum;
	Method _DCB_setRecordAverage;
	Method _DCB_setProtocol;
	Method _DCB_setCharset;
	Method _DCB_setReuse;
	Method _DCB_setRelate;
	Method _DCB_getDcbPath;

    private void saveUIToDCB(boolean tbl) throws Exception

    {
    	Object nil = null;
        String fixedFormat = "F";
        // Only the first space-separated token of each combo entry is stored, so "FB - Fixed
        // block" is saved as "FB"; loadDCBToUI reverses this by prefix matching.
        _DCB_setOrientation.invoke(_DCBObject, orientationCmb.getText().split(" ")[0]);
        _DCB_setRecordFormat.invoke(_DCBObject, recFormatCmb.getText().split(" ")[0]);

        if (!tbl)
        {	
        	if (keyTree.isVisible())
        	{
	            int ix = 0;
	            // Arrays are sized from the primary item's children, so each child row must hold
	            // integer text in columns 1 and 2 or parseInt throws and nothing after this point
	            // is saved.
	            Integer[] offsets = new Integer[primaryItem.getItemCount()];
	            Integer[] lengths = new Integer[primaryItem.getItemCount()];
	            for (TreeItem ti : primaryItem.getItems())
	            {
	            	offsets[ix] = Integer.parseInt(ti.getText(1));
	            	lengths[ix++] = Integer.parseInt(ti.getText(2));
	            }
	            _DCB_setKeyOffset.invoke(_DCBObject, (Object)offsets);
	            _DCB_setKeyLength.invoke(_DCBObject, (Object)lengths);
        	}
        	else if (lenText.isVisible())
        	{
        		// A relative key has no offset, so only the length from lenText is stored, as a
        		// one-element array.
        		_DCB_setKeyOffset.invoke(_DCBObject, nil);
        		_DCB_setKeyLength.invoke(_DCBObject, (Object)new Integer[] {Integer.valueOf(lenText.getText())});
        	}
        	else
        	{
        		_DCB_setKeyOffset.invoke(_DCBObject, nil);
        		_DCB_setKeyLength.invoke(_DCBObject, nil);
        	}

            // First pass counts the flat entries: a composite node adds one slot per child, a
            // plain node adds one, so nodes A, Composite(B,C), D give 4 slots.
            if (keyTree.isVisible() && alternateItem.getItemCount() > 0)
            {
            	int ix = 0;
            	for (TreeItem ti : alternateItem.getItems())
            		if (ti.getItemCount() > 0)
            			ix += ti.getItemCount();
            		else
            			ix++;
            	Integer[] offsets = new Integer[ix];
            	Integer[] lengths = new Integer[ix];
            	Boolean[] duplicates = new Boolean[ix];
            	Integer[] groups = new Integer[ix];
            	ix = 0;
            	int grp = 0;
            	// Plain keys get group -1; each composite's children share the next group number
            	// (0, 1, 2...) and take the duplicates flag from the composite row, matching how
            	// loadDCBToUI rebuilds the tree.
            	for (TreeItem ti : alternateItem.getItems())
            		if (ti.getItemCount() == 0)
            		{
            			offsets[ix] = Integer.valueOf(ti.getText(1));
            			lengths[ix] = Integer.valueOf(ti.getText(2));
            			duplicates[ix] = ti.getText(3).equals("Y");
            			groups[ix++] = -1;
            		}
            		else
            		{
            			boolean dups = ti.getText(3).equals("Y");
            			for (TreeItem tic : ti.getItems())
            			{
            				offsets[ix] = Integer.valueOf(tic.getText(1));
                			lengths[ix] = Integer.valueOf(tic.getText(2));
                			duplicates[ix] = dups;
                			groups[ix++] = grp;
            			}
            			grp++;
            		}
        		_DCB_setAltKeyOffsets.invoke(_DCBObject, (Object)offsets);
        		_DCB_setAltKeyLengths.invoke(_DCBObject, (Object)lengths);
        		_DCB_setAltKeyDuplicates.invoke(_DCBObject, (Object)duplicates);
        		_DCB_setAltKeyGroups.invoke(_DCBObject, (Object)groups);
            }
            else
            {
        		_DCB_setAltKeyOffsets.invoke(_DCBObject, nil);
        		_DCB_setAltKeyLengths.invoke(_DCBObject, nil);
        		_DCB_setAltKeyDuplicates.invoke(_DCBObject, nil);
        		_DCB_setAltKeyGroups.invoke(_DCBObject, nil);
            }
            
       	}
        
        // With minimum disabled, a fixed format ("F", "FB", "FBS" and so on, all starting with
        // "F") records a minimum equal to the maximum; other formats store no minimum.
        if (recMin.isEnabled())
        {
            _DCB_setRecordMinimum.invoke(_DCBObject, Integer.valueOf(recMin.getText()));
        }
        else if (recFormatCmb.getText().startsWith(fixedFormat))
        {
            _DCB_setRecordMinimum.invoke(_DCBObject, Integer.valueOf(recMax.getText()));
        }
        else
        {
            _DCB_setRecordMinimum.invoke(_DCBObject, nil);
        }
        // recMax must always hold an integer here, otherwise valueOf throws and the later settings
        // are not written.
        _DCB_setRecordMaximum.invoke(_DCBObject, Integer.valueOf(recMax.getText()));
        if (recAvg.isEnabled())
        {
            // An empty average falls back to the maximum record length.
            if (recAvg.getText().isEmpty())
            {
                _DCB_setRecordAverage.invoke(_DCBObject, Integer.valueOf(recMax.getText()));
            }
            else
            {
                _DCB_setRecordAverage.invoke(_DCBObject, Integer.valueOf(recAvg.getText()));
            }
        }
        if (!protocolCombo.getText().isEmpty())
        {
            _DCB_setProtocol.invoke(_DCBObject, protocolCombo.getText());
        }
        else 
        {
            _DCB_setProtocol.invoke(_DCBObject, nil);
        }
        _DCB_setCharset.invoke(_DCBObject, charsetCombo.getText());
        // For VDB, reuse is always turned off, and in table mode the relate target is set from the
        // table name field.
        if (protocolCombo.getText().equals("VDB"))
        {
            _DCB_setReuse.invoke(_DCBObject, false);
            if (tbl)
                _DCB_setRelate.invoke(_DCBObject, tblNameText.getText());
        }
    }

    /**
     * Expands or collapses the subtree depth first; leaf items are left alone because they have
     * nothing to expand.
     */
    private void setTreeState(TreeItem item, boolean expand)
    {
        for (TreeItem ti : item.getItems())
        {
            if (ti.getItemCount() > 0)
            {
                setTreeState(ti, expand);
            }
        }
        item.setExpanded(expand);
    }
         
    /**
     * Reopens the already built shell and runs the SWT event loop until the shell is disposed, so
     * this call blocks the caller.
     */
    public void openDialog2()
    {
        dcbShell.open();
		dcbShell.pack();

		Display display = getParent().getDisplay();
		while (!dcbShell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

    }

	/**
	 * Open the dialog.
	 * 
	 * @param editorView
	 */
	public void openDialog(RecordEditorView editorView, String inDsnName, String inDsnPath,
             Point[] dcbEditSize)
	{
        this.inDsnName = inDsnName;
        this.inDsnPath = inDsnPath;
		this.editorView = editorView;
		
		outDcbLoc.setText(this.editorView.getDcbLocationLbl().getText());
	    outDcbType = this.editorView.dcbtype;
		
		// A blank name or path stops before the shell is opened and before any DCB object is
		// built.
		if (inDsnName == null || inDsnPath == null ||
            inDsnName.isEmpty() || inDsnPath.isEmpty())
        {
			MessageDialog.openError(dcbShell, TRANSFORM_TITLE,
					"Dataset name/path cannot be blank");
			return;
		}

        dcbShell.open();
        this.dcbEditSize = dcbEditSize;
		
		try
		{
			Class<?>[] cl = new Class[3];
			cl[0] = String.class;
			cl[1] = String.class;
			cl[2] = boolean.class;
			// Looks up the (String, String, boolean) constructor of dcbClass; the input DCB then
			// also becomes the current DCB the UI reads from.
			Constructor<?> cl2 = dcbClass.getConstructor(cl);
			inputDCBObject = cl2.newInstance(inDsnName, inDsnPath, true);
			_DCBObject = inputDCBObject;
			
	        datanameText = inDsnName;

	        datalocText.setText(inDsnPath);
			
	        loadDCBToUI(true);
		}
		catch(Exception e)
		{
			ECErrorDialog.openError(TRANSFORM_TITLE, "openDialog:", e);
		}
		
        setSqlConn();

		if ( this.editorView.getProfileFile() != null &&
			!this.editorView.getProfileFile().isEmpty())
        {
            profFileLoc = this.editorView.getProfileFile();
            loadProfile(profFileLoc);
        }

		// Blocks until the shell is disposed, as in openDialog2.
		Display display = getParent().getDisplay();
		while (!dcbShell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
	
	/**
	 * Fills the form from _DCBObject; when inputDCB is true it also mirrors every value into the
	 * read-only input text and key tree. Existing primary and alternate children are cleared
	 * first, so repeated loads do not pile up rows.
	 */
	private void loadDCBToUI(boolean inputDCB) throws Exception
	{
        TreeItem inPTreeItem = null;
        TreeItem inATreeItem = null;

        primaryItem.removeAll();
        alternateItem.removeAll();

        String protocol = (String)_DCB_getProtocol.invoke(_DCBObject);
        lastProtocol = "";
        // The stored protocol is matched against combo entries by the "name:" prefix it contains;
        // when none matches, lastProtocol stays "" and the combo is left as it was.
        if (protocol == null || protocol.isEmpty())
        {
            protocolCombo.setText(lastProtocol);
            if (inputDCB)
                inputDcbText.append("Protocol:" + lastProtocol + "\n");
        }
        else
            for (String prot : protocolCombo.getItems())
                if (!prot.isEmpty() && protocol.contains(prot + ":"))
                {
                    lastProtocol = prot;
                    protocolCombo.setText(lastProtocol);
                    if (inputDCB)
                        inputDcbText.append("Protocol:" + lastProtocol + "\n");
                    break;
                }

        if (_DCB_getOrientation.invoke(_DCBObject) != null)
        {
            orientationCmb.setText(_DCB_getOrientation.invoke(_DCBObject).toString());
            if (inputDCB)
            	inputDcbText.append("Orientation:" + orientationCmb.getText() + "\n");
        }

        // Indexed files show primary and alternate keys as trees; numbered (relative) files show
        // only a key length, which comes from element 0 of the key length array.
        if ((Boolean)_DCB_isIndexed.invoke(_DCBObject) )
        {
            if(inputDCB)
            {
	            inputKeyTree.setVisible(true);
	            inPTreeItem = new TreeItem(inputKeyTree, 0);
	            inPTreeItem.setText("Primary");
	            inATreeItem = new TreeItem(inputKeyTree, 0);
	            inATreeItem.setText("Alternate");
            }
            Object obj = _DCB_getKeyOffset.invoke(_DCBObject);
            Object obj1 = _DCB_getKeyLength.invoke(_DCBObject);
            if (obj != null && obj1 != null)
            {
            	Integer[] offsets = (Integer[])obj;
            	Integer[] lengths = (Integer[])obj1;
                for (int pos = 0; pos < offsets.length; ++pos)
                {
                    TreeItem ti = new TreeItem(primaryItem, 0);
                    String[] items = new String[] {"[" + offsets[pos] + "," + lengths[pos] + "]",
                        offsets[pos].toString(), lengths[pos].toString()};
                    ti.setText(items);
                    if(inputDCB)
                    {
                    	TreeItem tic = new TreeItem(inPTreeItem, 0);
                        tic.setText(items);
                    }
                }
            }
            obj = _DCB_getAltKeyOffsets.invoke(_DCBObject);
            Integer[] offsets = null;
            if (obj != null)
            	offsets = (Integer[])obj;
            if (obj != null && offsets.length > 0)
            {
            	Integer[] lengths = (Integer[])_DCB_getAltKeyLengths.invoke(_DCBObject);
            	Boolean[] duplicates = (Boolean[])_DCB_getAltKeyDuplicates.invoke(_DCBObject);
            	Integer[] groups = (Integer[])_DCB_getAltKeyGroups.invoke(_DCBObject);

                TreeItem curItem = alternateItem;
                TreeItem curIItem = inATreeItem;
            	int lastGrp = -1;
                for (int pos = 0; pos < offsets.length; ++pos)
                {
                    // Entries that share a group number in a row become children of one
                    // "Composite" node; group -1 entries go straight under Alternate. The
                    // composite's duplicates flag comes from its first member.
                    if (groups[pos] != lastGrp || groups[pos] == -1)
                    {
                    	if (groups[pos] == -1)
                    	{
                    		curItem = alternateItem;
                    		curIItem = inATreeItem;
                    	}
                    	else
                    	{
                    		curItem = new TreeItem(alternateItem, 0);
                    		curItem.setText("Composite");
                    		curItem.setText(3, duplicates[pos] ? "Y" : "N");
                    		if(inputDCB)
                    		{
	                    		curIItem = new TreeItem(inATreeItem, 0);
	                    		curIItem.setText("Composite");
	                    		curIItem.setText(3, duplicates[pos] ? "Y" : "N");
                    		}
                    	}
                        lastGrp = groups[pos];
                    }
                    TreeItem ti = new TreeItem(curItem, 0);
                    String[] items;
                    // Only plain alternates carry a duplicates column, since for composites it
                    // sits on the parent node.
                    if (curItem == alternateItem)
                    	items = new String[] {"[" + offsets[pos] + "," + lengths[pos] + "," + 
                    		(duplicates[pos] ? "Y" : "N") + "]",
                    	offsets[pos].toString(), lengths[pos].toString(), duplicates[pos] ? "Y" : "N"};
                    else
                    	items = new String[] {"[" + offsets[pos] + "," + lengths[pos] + "]",
                            offsets[pos].toString(), lengths[pos].toString()};
                    ti.setText(items);
                    if(inputDCB)
                    {
                    	TreeItem tic = new TreeItem(curIItem, 0);
                        tic.setText(items);
                    }
                }
            }
            // Expands every populated branch so loaded keys are visible at once.
            for (TreeItem ti : keyTree.getItems())
                if (ti.getItemCount() > 0)
                    setTreeState(ti, true);
            
            if(inputDCB)
            {
	            for (TreeItem ti : inputKeyTree.getItems())
	                if (ti.getItemCount() > 0)
	                    setTreeState(ti, true);
            }
        }
        else if ((Boolean)_DCB_isNumbered.invoke(_DCBObject))
        {
        	Object obj = _DCB_getKeyLength.invoke(_DCBObject);
        	if (obj != null)
        	{
	            lenText.setText(((Integer[])obj)[0].toString());
	            if (inputDCB)
	            	inputDcbText.append("Relative Key Length:" + lenText.getText() + "\n");
        	}
        }

        if (_DCB_getRecordMinimum.invoke(_DCBObject) != null)
        {
            // With no stored minimum the field is disabled, which makes saveUIToDCB derive the
            // minimum from the format.
            recMin.setText(_DCB_getRecordMinimum.invoke(_DCBObject).toString());
            if (inputDCB)
            	inputDcbText.append("Rec Min:" + recMin.getText() + "  ");
        }
        else
            recMin.setEnabled(false);
        if (_DCB_getRecordMaximum.invoke(_DCBObject) != null)
        {
            recMax.setText(_DCB_getRecordMaximum.invoke(_DCBObject).toString());
            if (inputDCB)
            	inputDcbText.append("Rec Max:" + recMax.getText() + "  ");
        }
        if (_DCB_getRecordAverage.invoke(_DCBObject) != null)
        {
            recAvg.setText(_DCB_getRecordAverage.invoke(_DCBObject).toString());
            if (inputDCB)
            	inputDcbText.append("Rec Avg:" + recAvg.getText() + "  ");
        }
        if (inputDCB)
        	inputDcbText.append("\n");

        String fbk = null;
        if (_DCB_getRecordFormat.invoke(_DCBObject) != null)
        {
            // The trailing space keeps "F" from matching "FB - ..." entries when the prefix is
            // tested.
            fbk = _DCB_getRecordFormat.invoke(_DCBObject).toString() + " ";
            for (String recf : RECFORMAT_VALUES)
                if (recf.startsWith(fbk))
                {
                    recFormatCmb.setText(recf);
                    if (inputDCB)
                    	inputDcbText.append("Format:" + recFormatCmb.getText() + "\n");
                    break;
                }   
        }
        String cs = (String)_DCB_getCharset.invoke(_DCBObject);
        // The charset is assumed non-null; it is trimmed and upper-cased to match the combo
        // entries.
        charsetCombo.setText(cs.trim().toUpperCase());
        if (inputDCB)
        	inputDcbText.append("Charset:" + charsetCombo.getText() + "\n");

        _DCB_unlockDCB.invoke(_DCBObject);
        
        // For indexed VDB files the DCB file is scanned for lines ending in "-relate=<dataset
        // name>"; the text before that marker is the related path. Lines holding key options are
        // kept so each alternate key can be matched to its path.
        if (protocolCombo.getText().equals("VDB") && orientationCmb.getText().equals("INDEXED"))
        {
            String rpn = "-relate=" + datanameText;
            ArrayList<String> relbpaths = new ArrayList<String>();
            ArrayList<String> keys = new ArrayList<String>();
            String dcbPath = (String)_DCB_getDcbPath.invoke(_DCBObject);
            if (dcbPath != null)
            {
	            BufferedReader br = new BufferedReader(new FileReader(dcbPath));
	
	            String line;
	            while ((line = br.readLine()) != null)
	                if (line.endsWith(rpn))
	                    relbpaths.add(line.split("-relate=")[0]);
	                else if(line.contains("-keylen=") || line.contains("-keyoff="))
	                    keys.add(line);
            br.close();
            }

            for (TreeItem ti : alternateItem.getItems())
            {
                // Builds the options the way they appear in the file, e.g. composite children at
                // offsets 0 and 10 give "-keyoff=0,10"; a plain key gives "-keyoff=<offset>".
                String keyoffs = "";
                String keylens = "";
                if (ti.getText(0).equals("Composite"))
                    for (TreeItem tic : ti.getItems())
                    {
                        keyoffs += (keyoffs.isEmpty() ? "-keyoff=" + tic.getText(1) : "," + tic.getText(1));
                        keylens += (keylens.isEmpty() ? "-keylen=" + tic.getText(2) : "," + tic.getText(2));
                    }
                else
                {
                    keyoffs = "-keyoff=" + ti.getText(1);
                    keylens = "-keylen=" + ti.getText(2);
                }
                for (String path : relbpaths)
                {
                    if (keys.contains(path + keyoffs) && keys.contains(path + keylens))
                    {
                        // The first matching path goes into column 4, any later one into column 5;
                        // only the first matching path per key is used.
                        if (ti.getText(4).isEmpty())
                            ti.setText(4, path);
                        else
                            ti.setText(5, path);
                        break;
                    }
                }
            }
            if(inputDCB)
            {
                for (TreeItem ti : inATreeItem.getItems())
                {
                    String keyoffs = "";
                    String keylens = "";
                    if (ti.getText(0).equals("Composite"))
                        for (TreeItem tic : ti.getItems())
                        {
                            keyoffs += (keyoffs.isEmpty() ? "-keyoff=" + tic.getText(1) : "," + tic.getText(1));
                            keylens += (keylens.isEmpty() ? "-keylen=" + tic.getText(2) : "," + tic.getText(2));
                        }
                    else
                    {
                        keyoffs = "-keyoff=" + ti.getText(1);
                        keylens = "-keylen=" + ti.getText(2);
                    }
                    for (String path : relbpaths)
                    {
                        if (keys.contains(path + keyoffs) && keys.contains(path + keylens))
                        {
                            ti.setText(4, path);
                            break;
                        }
                    }
                }
                // inPTreeItem is only created for indexed files, which this branch guarantees
                // through the INDEXED orientation check.
                inputKeyTree.getColumn(4).setResizable(true);            
                inputKeyTree.getColumn(4).setWidth(150); 
                // Add default table names when undefined
                if (inPTreeItem.getText(4).isEmpty())
                	inPTreeItem.setText(4, datanameText);
                // Unnamed alternate tables get the dataset name plus their position, e.g.
                // "<name>_0", "<name>_1".
                for (int ti = 0; ti < inATreeItem.getItemCount(); ++ti)
                    if (inATreeItem.getItem(ti).getText(4).isEmpty())
                        inATreeItem.getItem(ti).setText(4, datanameText + "_" + ti);
            }
        }
	}

}
