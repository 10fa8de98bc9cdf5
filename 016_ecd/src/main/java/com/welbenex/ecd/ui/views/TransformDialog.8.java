package com.welbenex.ecd.ui.views;
import com.welbenex.ecd.core.ICobolRuntime;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class TransformDialog extends Dialog implements ICobolRuntime {

	Object inputDCBObject = null;
	private Text logText;
	private static Text recMin;
	private static Text recMax;
	private static Text recAvg;
	private Text lenText;
	private Combo orientationCmb;
	private Combo recFormatCmb;
	private Combo charsetCombo;
	private Combo protocolCombo;

	private boolean isPathsRelative;
	private Path profilePath = null;
	TreeItem primaryItem;
	TreeItem alternateItem;
	Tree keyTree;
	String inDsnName;
	PrintWriter profFile;
	
	Method _DCB_getAltKeyOffsets;
	Method _DCB_getAltKeyLengths;
	Method _DCB_getAltKeyDuplicates;
	Method _DCB_getAltKeyGroups;		
	Method _DCB_getCharset;
	Method _DCB_getKeyOffset;
	Method _DCB_getKeyLength;
	Method _DCB_getLrecl;
	Method _DCB_getBlksize;
	Method _DCB_getLimit;
	Method _DCB_getLabel;
	Method _DCB_getExpdt;
	Method _DCB_getPath;
	Method _DCB_getReuse;
	Method _DCB_getRelate;
	Method _DCB_getAssociates;
	Method _DCB_getOrientation;
	Method _DCB_getOrganization;
	Method _DCB_getRecordMinimum;
	Method _DCB_getRecordAverage;
	Method _DCB_getRecordFormat;
	Method _DCB_getProtocol;

	/**
	 * Writes one "<inDsnName>-<attr>=<value>" line for each input DCB attribute that is not null,
	 * between header and trailer comment lines. Reflection failures are thrown to the caller.
	 */
	private void saveInputDCBToProfile() throws Exception {
		profFile.println("#Input DCB attributes follow:");
		
		// Now the DCB
		if (_DCB_getOrientation.invoke(inputDCBObject) != null)
			profFile.println(inDsnName + "-orient=" + _DCB_getOrientation.invoke(inputDCBObject).toString());
		if (_DCB_getRecordFormat.invoke(inputDCBObject) != null)
			profFile.println(inDsnName + "-recfm=" + _DCB_getRecordFormat.invoke(inputDCBObject).toString());
		if (_DCB_getOrganization.invoke(inputDCBObject) != null)
			profFile.println(inDsnName + "-dsorg=" + _DCB_getOrganization.invoke(inputDCBObject).toString());
		
		// The protocol line is also left out when the value is an empty string.
		String s = (String) _DCB_getProtocol.invoke(inputDCBObject);
		if (s != null && !s.isEmpty() )
			profFile.println(inDsnName + "-proto=" + s);
		
		if (_DCB_getRecordMinimum.invoke(inputDCBObject) != null)
			profFile.println(inDsnName + "-recmin=" + _DCB_getRecordMinimum.invoke(inputDCBObject).toString());
		if (_DCB_getRecordAverage.invoke(inputDCBObject) != null)
			profFile.println(inDsnName + "-recavg=" + _DCB_getRecordAverage.invoke(inputDCBObject).toString());
		
		if (_DCB_getLrecl.invoke(inputDCBObject) != null)
			profFile.println(inDsnName + "-lrecl=" + _DCB_getLrecl.invoke(inputDCBObject).toString());
		if (_DCB_getBlksize.invoke(inputDCBObject) != null)
			profFile.println(inDsnName + "-blksize=" + _DCB_getBlksize.invoke(inputDCBObject).toString());
		if (_DCB_getLimit.invoke(inputDCBObject) != null)
			profFile.println(inDsnName + "-limit=" + _DCB_getLimit.invoke(inputDCBObject).toString());
		
		Object keyOffs = _DCB_getKeyOffset.invoke(inputDCBObject);
		Object keyLens = _DCB_getKeyLength.invoke(inputDCBObject);
		// The offsets and lengths lines are written together, and only when both values are
		// non-null.
		if (keyOffs != null && keyLens != null) {
			profFile.println(inDsnName + "-keyoff=" + Arrays.toString((Integer[]) keyOffs));
			profFile.println(inDsnName + "-keylen=" + Arrays.toString((Integer[]) keyLens));
		}
		Object altKeyOffs = _DCB_getAltKeyOffsets.invoke(inputDCBObject);
		// A non-null but empty alt key offsets array writes no alternate key lines at all.
		if (altKeyOffs != null && ((Integer[]) altKeyOffs).length > 0) {
			profFile.println(inDsnName + "-altkeyoffs=" + Arrays.toString((Integer[]) altKeyOffs));
			// The lengths, duplicates and groups are written without null checks once alternate
			// offsets exist.
			Integer[] intRet1 = (Integer[]) _DCB_getAltKeyLengths.invoke(inputDCBObject);
			profFile.println(inDsnName + "-altkeylens=" + Arrays.toString(intRet1));
			Boolean[] boolRet1 = (Boolean[]) _DCB_getAltKeyDuplicates.invoke(inputDCBObject);
			profFile.println(inDsnName + "-altkeydups=" + Arrays.toString(boolRet1));
			intRet1 = (Integer[]) _DCB_getAltKeyGroups.invoke(inputDCBObject);
			profFile.println(inDsnName + "-altkeygroups=" + Arrays.toString(intRet1));
		}
		
		if (_DCB_getReuse.invoke(inputDCBObject) != null)
			profFile.println(inDsnName + "-reuse=" + _DCB_getReuse.invoke(inputDCBObject).toString());
		if (_DCB_getRelate.invoke(inputDCBObject) != null)
			profFile.println(inDsnName + "-relate=" + _DCB_getRelate.invoke(inputDCBObject).toString());
		if (_DCB_getAssociates.invoke(inputDCBObject) != null) 
			profFile.println(inDsnName + "-associates=" + Arrays.toString( (String[])_DCB_getAssociates.invoke(inputDCBObject)));
		if (_DCB_getCharset.invoke(inputDCBObject) != null)
			profFile.println(inDsnName + "-charset=" + (String)_DCB_getCharset.invoke(inputDCBObject));
		if (_DCB_getLabel.invoke(inputDCBObject) != null)
			profFile.println(inDsnName + "-label=" + (String)_DCB_getLabel.invoke(inputDCBObject));
		if (_DCB_getExpdt.invoke(inputDCBObject) != null)
			profFile.println(inDsnName + "-expdt=" + (String)_DCB_getExpdt.invoke(inputDCBObject));
		if (_DCB_getPath.invoke(inputDCBObject) != null)
			profFile.println(inDsnName + "-path=" + (String)_DCB_getPath.invoke(inputDCBObject));
		profFile.println("#End of Input DCB attributes");
	}

	/**
	 * Writes the OUTFILE-* lines from the dialog's current widget values, then LOGFILE if one is
	 * set. Non-numeric text in a numeric field throws NumberFormatException partway through,
	 * leaving earlier lines already written.
	 */
	private void saveOutputDCBToProfile() {
		Integer primOffs[] = null;
		Integer primLens[] = null;
		Integer altOffs[] = null;
		Integer altLens[] = null;
		Boolean altDups[] = null;
		Integer altGroups[] = null;

		profFile.println("#Outut DCB attributes follow:");

		// Only the first space-separated word of the combo text is written, so an entry like "X
		// description" is saved as "X".
		profFile.println("OUTFILE-ORIENT=" + orientationCmb.getText().split(" ")[0]);
		profFile.println("OUTFILE-FORMAT=" + recFormatCmb.getText().split(" ")[0]);
		// Primary keys come from the key tree when it is visible. Otherwise a visible length field
		// gives a single OUTFILE-RELKEY-LENGTH line.
		if (keyTree.isVisible()) {
			primOffs = new Integer[primaryItem.getItemCount()];
			primLens = new Integer[primaryItem.getItemCount()];

			int i = 0;
			// Column 1 of each row holds the offset and column 2 the length.
			for (TreeItem item : primaryItem.getItems()) {

				primOffs[i] = Integer.parseInt(item.getText(1));
				primLens[i] = Integer.parseInt(item.getText(2));
				i++;
			}
			profFile.println("OUTFILE-PRIMARY-OFFSETS=" + Arrays.toString(primOffs));
			profFile.println("OUTFILE-PRIMARY-LENGTHS=" + Arrays.toString(primLens));
		} else if (lenText.isVisible())
			profFile.println("OUTFILE-RELKEY-LENGTH=" + Integer.valueOf(lenText.getText()));
		
		// Alternate keys are written only when the key tree is shown and holds at least one entry;
		// otherwise no OUTFILE-ALTKEY lines appear.
		if (keyTree.isVisible() && alternateItem.getItemCount() > 0) {
			// First pass sizes the arrays: a childless entry counts as one key and a group counts
			// one per child. Example: one single key plus a group of three gives 4 slots.
			int i = 0;
			for (TreeItem item : alternateItem.getItems()) {
				if (item.getItemCount() > 0) {
					i += item.getItemCount();
				} else {
					i++;
				}
			}
			altOffs = new Integer[i];
			altLens = new Integer[i];
			altDups = new Boolean[i];
			altGroups = new Integer[i];
			int j = 0;
			int grpNum = 0;
			// The four arrays stay index-aligned, so element j of each describes the same key
			// segment.
			for (TreeItem item : alternateItem.getItems()) {
				if (item.getItemCount() == 0) {
					altOffs[j] = Integer.valueOf(item.getText(1));
					altLens[j] = Integer.valueOf(item.getText(2));
					altDups[j] = (item.getText(3).equals("Y")) ? true : false;
					// A group number of -1 marks a key that belongs to no group.
					altGroups[j] = -1;
					j++;
				} else {
					// The duplicates flag is read from the group row and applied to every member
					// segment.
					boolean isDups = (item.getText(3).equals("Y")) ? true : false;
					for (TreeItem subitem : item.getItems()) {
						altOffs[j] = Integer.valueOf(subitem.getText(1));
						altLens[j] = Integer.valueOf(subitem.getText(2));
						altDups[j] = isDups;
						// Group numbers count only grouped entries, starting at 0. Example:
						// single, group, single, group gives groups 0 and 1, with the singles at
						// -1.
						altGroups[j] = grpNum;
						j++;
					}
					grpNum++;
						
				}
			}
			profFile.println("OUTFILE-ALTKEY-OFFSETS=" + Arrays.toString(altOffs));
			profFile.println("OUTFILE-ALTKEY-LENGTHS=" + Arrays.toString(altLens));
			profFile.println("OUTFILE-ALTKEY-DUPS=" + Arrays.toString(altDups));
			profFile.println("OUTFILE-ALTKEY-GROUPS=" + Arrays.toString(altGroups));
		}
		if (recMin.isEnabled()) {	// VFL
			profFile.println("OUTFILE-REC-MINIMUM=" + Integer.valueOf(recMin.getText()));
		} else {// FIX
			// When recMin is disabled and the format starts with "F", the minimum is taken from
			// the maximum. Other formats write no minimum line.
			if (recFormatCmb.getText().startsWith("F")) {
				profFile.println("OUTFILE-REC-MINIMUM=" + Integer.valueOf(recMax.getText()));
			}
		}
		profFile.println("OUTFILE-REC-MAXIMUM=" + Integer.valueOf(recMax.getText()));
		// An empty average falls back to the maximum.
		if (recAvg.getText().isEmpty()) {
			profFile.println("OUTFILE-REC-AVG="	+ Integer.valueOf(recMax.getText()));
		} else {
			profFile.println("OUTFILE-REC-AVG=" + Integer.valueOf(recAvg.getText()));
		}
		if (protocolCombo.getText().isEmpty())
			profFile.println("OUTFILE-PROTOCOL=");
		else
			profFile.println("OUTFILE-PROTOCOL=" + protocolCombo.getText());
		profFile.println("OUTFILE-CHARSET=" + charsetCombo.getText());
		profFile.println("#End of Output DCB attributes.");

		if ( !logText.getText().isEmpty()) {
			if (isPathsRelative) {
				Path l = Paths.get(logText.getText());
				// Relative mode writes the log path relative to the profile path and turns
				// backslashes into forward slashes.
				profFile.println("LOGFILE=" + profilePath.relativize(l).toString().replace("\\", "/"));
			} else {
				// Absolute mode keeps the path but doubles each backslash.
				profFile.println("LOGFILE=" + logText.getText().replace("\\", "\\\\"));
			}
		}
	}
}
