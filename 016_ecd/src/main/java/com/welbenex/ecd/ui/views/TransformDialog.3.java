package com.welbenex.ecd.ui.views;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.ICobolRuntime;
import com.welbenex.ecd.internal.ui.CobolPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * SWT dialog that edits key definitions in a tree, writes them to a temporary profile and runs the
 * Transform utility as a separate Java process, reporting its progress in labels. The DCB object
 * and its methods are reached by reflection through dcbClass.
 */
public class TransformDialog extends Dialog implements ICobolRuntime {
  Label readLabel;
  Label writeLabel;
  Label lblDupslabel;
  Label lblDupsfailed;
  Button exitBttn;
  Button startBttn;
  RecordEditorView editorView;
  private Button btnStop;
  private Text datalocText;
  private Combo protocolCombo;
  int xcursor = 0;
  int ycursor = 0;
  TreeItem primaryItem;
  TreeItem alternateItem;
  Tree keyTree;
  int mouseButton = 0;
  String profFileLoc;
  String outDsnName;
  static String TRANSFORM_TITLE = "Record Editor Transform";
  Shell dcbShell;
  Class<?> dcbClass = null;
  Object _DCBObject;
  Method _DCB_unlockDCB;
  Method _DCB_saveDCB;
  Method _DCB_setKeyOffset;
  Method _DCB_setKeyLength;
  Method _DCB_setAltKeyOffsets;
  Method _DCB_setAltKeyLengths;
  Method _DCB_setAltKeyDuplicates;
  Method _DCB_setAltKeyGroups;
  Method _DCB_setDatasetName;
  Method _DCB_setDatasetNamePath;
  Method _DCB_setRelate;
  Method _DCB_setPath;
  Method _DCB_addAssocName;
  Shell thisShell;
  boolean killTransform = false;
  String processStreamLine;
  StringBuilder allMessgs;
  boolean erred;

  /**
   * Moves the edit cursor one column left on the same item, or to the previous legal item when no
   * left column applies. The edit is triggered by faking a mouse position plus an SWT.CR event on
   * keyTree.
   */
  private void setPrevTreeEditCol(TreeItem item, int col) {

    int idx = -1;
    if (col == 2) {
      idx = 1;
    }
    // Column 3 only holds an editable field for non-composite alternate keys. Composite rows and
    // primary children fall through to the previous item.
    if (col == 3 && item.getParentItem().equals(alternateItem) && !item.getText(0).equals("Composite")) {
      idx = 2;
    }
    if (col == 4) {
      // The primary item has no column to its left in this case, so nothing moves.
      if (item.equals(primaryItem))
          return;
      idx = 3;
    }
    if (idx != -1) {
      mouseButton = 1;
      // One pixel inside the cell bounds makes the CR listener resolve the target column from
      // xcursor and ycursor.
      xcursor = item.getBounds(idx).x + 1;
      ycursor = item.getBounds(idx).y + 1;
      Event event = new Event();
      event.detail = SWT.CR;
      event.item = item;
      keyTree.notifyListeners(SWT.CR, event);

      return;
    }

    TreeItem prevCursorItem = getPrevCursorItem(item);
    if (prevCursorItem != null) {
      keyTree.setSelection(prevCursorItem);
      mouseButton = 1;
      // The column picked on the previous item is its last editable one. That is column 4 under
      // the VDB protocol for the primary item and for alternate keys, 3 for other alternate keys,
      // and 2 otherwise.
      if (prevCursorItem.equals(primaryItem) && protocolCombo.getText().equals("VDB"))
        idx = 4;
      else if (prevCursorItem.getParentItem().equals(alternateItem))
        if (protocolCombo.getText().equals("VDB"))
          idx = 4;
        else
          idx = 3;
      else if (prevCursorItem.getParentItem().equals(primaryItem))
        idx = 2;
      else  ///  other keys use default of name editing column here
        idx = 2;

      xcursor = prevCursorItem.getBounds(idx).x + 1;
      ycursor = prevCursorItem.getBounds(idx).y + 1;
      Event event = new Event();
      event.detail = SWT.CR;
      event.item = prevCursorItem;
      keyTree.notifyListeners(SWT.CR, event);
    }
  }

  private void doTransform() {
    // A random UUID in the name keeps concurrent transforms from sharing a profile file.
    String profName = "tprof" + UUID.randomUUID() + ".prof";
    File scratchFile = new File(System.getProperty("java.io.tmpdir"), profName);
    // syncExec makes the profile file exist before the process starts. After an IOException the
    // return only leaves the runnable, so the process is still launched.
    Display.getDefault().syncExec(new Runnable() {
      public void run() {
        try {
          profFileLoc = scratchFile.getCanonicalPath();
          saveToProfile(false);
        } catch (IOException e1) {
          MessageDialog.openError(thisShell, TRANSFORM_TITLE, e1.getMessage());
          btnStop.setEnabled(false);
          startBttn.setEnabled(true);
          exitBttn.setEnabled(true);
          return;
        }
      }
    });

    ProcessBuilder builder = new ProcessBuilder();
    builder.redirectErrorStream(true);
    StringBuilder classPath = new StringBuilder();

    // On Windows the classpath is wrapped in double quotes so that paths with spaces stay one
    // argument.
    if (File.pathSeparatorChar == ';')
      classPath.append("\"");
    classPath.append(CobolCore.getCobolCore().getPluginDir()).append(File.separatorChar).append("elastic_cobol").append(File.separatorChar)
        .append("ecobol.jar").append(File.pathSeparatorChar);
    String drivers = CobolPlugin.getDefault().getPreferenceStore().getString(SqlConnDialog.COBOLPLUGIN_SQLCONN_DRIVERS);
    if (!drivers.isEmpty()) {
      String[] driverJars = drivers.split(",");
      for (String jar : driverJars) {
        classPath.append(jar).append(File.pathSeparatorChar);
      }
    }
    if ("true".equalsIgnoreCase(System.getProperty("dcb.mode.db"))) {
      classPath.append(System.getProperty("dcb.db.driverjar")).append(File.pathSeparatorChar);
    }

    if (File.pathSeparatorChar == ';')
      classPath.append("\"");
    // When record validation is on, an empty string is still passed as an argument. The profile
    // path is therefore always the fourth program argument.
    builder.command("java", "-cp", classPath.toString(), "com.welbenex.ecs.util.Transform", "eclipsefore",
        editorView.validateRecord ? "" : "norecvalidate", profFileLoc);

    try {
      CobolCore.logInfo("AUDIT: Transform process launched: " + builder.command());
      final Process process = builder.start();

      BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      boolean capturing = false;
      erred = false;
      allMessgs = new StringBuilder();
      // processStreamLine is a field rather than a local because the syncExec runnables below read
      // it. syncExec blocks until the UI thread has run them, so the line cannot change under
      // them.
      while ((processStreamLine = reader.readLine()) != null) {
        // The stop request is only checked when the child prints a line, so a silent process is
        // not destroyed until its next output or its end.
        if (killTransform) {
          process.destroyForcibly();
          break;
        }
        // A counter line is split on ':' and fields 1 to 4 go to read, written, duplicates and
        // failed duplicates. An example is "counter:10:9:1:0". A line with fewer than five fields
        // throws an index exception in the UI thread.
        if (processStreamLine.startsWith("counter")) {
          String[] vals = processStreamLine.split(":");
          Display.getDefault().syncExec(new Runnable() {
            public void run() {
              if (!readLabel.isDisposed()) { // check disposed since there
                // can be a delay where the
                // read label has been
                // disposed
                readLabel.setText(vals[1]);
                writeLabel.setText(vals[2]);
                lblDupslabel.setText(vals[3]);
                lblDupsfailed.setText(vals[4]);
              }
            }
          });
        } else if (processStreamLine.startsWith("Records read:")) {
          Display.getDefault().syncExec(new Runnable() {
            public void run() {
              if (!readLabel.isDisposed()) { // check disposed since there
                // can be a delay where the
                // read label has been
                // disposed
                readLabel.setText(processStreamLine.substring(processStreamLine.indexOf(':') + 1));
              }
            }
          });
        } else if (processStreamLine.startsWith("Records written:")) {
          Display.getDefault().syncExec(new Runnable() {
            public void run() {
              if (!writeLabel.isDisposed()) { // check disposed since there
                // can be a delay where the
                // label has been disposed
                writeLabel.setText(processStreamLine.substring(processStreamLine.indexOf(':') + 1));
              }
            }
          });
        } else if (processStreamLine.startsWith("Duplicates written:")) {
          Display.getDefault().syncExec(new Runnable() {
            public void run() {
              if (!lblDupslabel.isDisposed()) { // check disposed since
                // there can be a delay
                // where the label has
                // been disposed
                lblDupslabel.setText(processStreamLine.substring(processStreamLine.indexOf(':') + 1));
              }
            }
          });
        } else if (processStreamLine.startsWith("Duplicate writes failed:")) {
          Display.getDefault().syncExec(new Runnable() {
            public void run() {
              if (!lblDupsfailed.isDisposed()) { // check disposed since
                // there can be a delay
                // where the label has
                // been disposed
                lblDupsfailed.setText(processStreamLine.substring(processStreamLine.indexOf(':') + 1));
              }
            }
          });
        } else if (processStreamLine.endsWith("Generating VDB views:")) {
          // Once capturing is set, every later unrecognised line is kept and shown in the final
          // dialog.
          capturing = true;
        } else if (processStreamLine.startsWith("[ERROR]")) {
          // Any [ERROR] line marks the run as failed and also starts capturing, so the lines after
          // it end up in the error report.
          allMessgs.append(processStreamLine + "\n");
          capturing = true;
          erred = true;
        } else if (capturing)
          allMessgs.append(processStreamLine + "\n");
      }
      reader.close();
    } catch (Exception e) {
      CobolPlugin.log(e);
      Display.getDefault()
          .asyncExec(() -> MessageDialog.openError(null, "Transform", "Error reading transform output - results may be incomplete"));
    }
    Display.getDefault().syncExec(new Runnable() {
      public void run() {
        if (killTransform) {
          MessageDialog.openInformation(dcbShell, TRANSFORM_TITLE, "Conversion Aborted");
        } else if (erred)
          MessageDialog.openInformation(dcbShell, TRANSFORM_TITLE, "Conversion Error\n" + allMessgs.toString());
        else
          MessageDialog.openInformation(dcbShell, TRANSFORM_TITLE, "Conversion Completed\n" + allMessgs.toString());
        // The scratch profile is removed only after the result dialog is closed. killTransform is
        // reset so that the next run starts clean.
        new File(profFileLoc).delete();
        killTransform = false;

        btnStop.setEnabled(false);
        startBttn.setEnabled(true);
        exitBttn.setEnabled(true);
      }
    });
  }

  /**
   * Moves the edit cursor one column right on the same item, or when none is left, down to the
   * first editable column of the next legal item.
   */
  private void setNextTreeEditCol(TreeItem item, int col) {

    int idx = -1;
    if (col == 1)
      idx = 2;
    else if (col == 2 && item.getParentItem().equals(alternateItem) && !item.getText(0).equals("Composite"))
      idx = 3;
    else if (col == 3 && protocolCombo.getText().equals("VDB"))
      idx = 4;

    if (idx != -1) { // then we can go right
      mouseButton = 1;
      xcursor = item.getBounds(idx).x + 1;
      ycursor = item.getBounds(idx).y + 1;
      Event event = new Event();
      event.detail = SWT.CR;
      event.item = item;
      keyTree.notifyListeners(SWT.CR, event);

      return;
    }

    // if no match then go down instead
    TreeItem nextCursorItem = getNextCursorItem(item);
    if (nextCursorItem != null) {
      keyTree.setSelection(nextCursorItem);
      mouseButton = 1;
      // Composite rows enter at column 3, because their offset and length are given by their
      // component children.
      if (nextCursorItem.getText(0).equals("Composite")) // composite
        idx = 3;
      else
        idx = 1; // just go to component name item
      xcursor = nextCursorItem.getBounds(idx).x + 1;
      ycursor = nextCursorItem.getBounds(idx).y + 1;
      Event event = new Event();
      event.detail = SWT.CR;
      event.item = nextCursorItem;
      keyTree.notifyListeners(SWT.CR, event);
    }
  }

  // get previous legal TreeItem, based on provided current item
  private TreeItem getPrevCursorItem(TreeItem item) {

    // Every branch returns, so the loop never repeats. Passing an item that is neither primary nor
    // under primary, alternate or a composite row gives an endless loop.
    while (true) {
      int idx = -1;
      if (item.equals(primaryItem))
        return null; // can go no lower
      else if (item.getParentItem().equals(primaryItem)) {
        // then go to previous child of primary OR primary if is first
        // child
        idx = primaryItem.indexOf(item) - 1;
        if (idx >= 0)
          return primaryItem.getItem(idx);
        else if (protocolCombo.getText().equals("VDB"))
          return primaryItem;
        else
          return null; // end of line
      } else if (item.getParentItem().equals(alternateItem)) {
        // then go back one child, or to primary/alternate if none
        // left
        idx = alternateItem.indexOf(item) - 1;
        if (idx >= 0) {
          // then find if alt index has children
          if (alternateItem.getItem(idx).getItemCount() > 0) {
            // then go into last component of composite key
            int lastChild = alternateItem.getItem(idx).getItemCount() - 1;
            return alternateItem.getItem(idx).getItem(lastChild);
          } else
            return alternateItem.getItem(idx);
        } else if (primaryItem.getItemCount() > 0)
          // return last component in primary
          return primaryItem.getItem(primaryItem.getItemCount() - 1);
        else if (protocolCombo.getText().equals("VDB"))
          return primaryItem;
        else
          return null; // end of line
      } else if (item.getParentItem().getText(0).equals("Composite")) {
        // then go up one level to parent
        idx = item.getParentItem().indexOf(item) - 1;
        if (idx >= 0)
          return item.getParentItem().getItem(idx);
        else
          return item.getParentItem();
      }
    }

  }

  /**
   * Writes one DCB for a key row's dataset. The name comes from column 5 for primary and column 4
   * for alternates, and an empty name skips the row. The dataset path is the directory part of
   * datalocText plus that name.
   */
  private void createIndexDCBEntry(Constructor<?> constructor, boolean primary, TreeItem item)
      throws InvocationTargetException, Exception {

    String datasetName;
    if (primary) {
      if (item.getText(5).trim().isEmpty())
        return;
      datasetName = item.getText(5).trim();
    } else {
      if (item.getText(4).trim().isEmpty())
        return;
      datasetName = item.getText(4).trim();
    }

    int lastIndexOf = datalocText.getText().lastIndexOf(File.separatorChar);

    Object noAltKeys = null;

    // The DCB previously held is unlocked before being replaced, so only one remains locked at a
    // time.
    if (_DCBObject != null) {
      _DCB_unlockDCB.invoke(_DCBObject);
    }
    _DCBObject = dcbClass.getConstructor(String.class, String.class, boolean.class).newInstance(datasetName,
        datalocText.getText().substring(0, lastIndexOf + 1) + datasetName, true);
    _DCB_setDatasetName.invoke(_DCBObject, datasetName);
    _DCB_setDatasetNamePath.invoke(_DCBObject, datalocText.getText().substring(0, lastIndexOf + 1) + datasetName);
    if (item.getText(0).equals("Composite")) {
      // A composite key gets one offset and length pair per child, in tree order. Non-numeric text
      // throws NumberFormatException.
      Integer[] keyOffsets = new Integer[item.getItemCount()];
      Integer[] keyLengths = new Integer[item.getItemCount()];
      int i = 0;
      for (TreeItem child : item.getItems()) {
        keyOffsets[i] = Integer.valueOf(child.getText(1));
        keyLengths[i] = Integer.valueOf(child.getText(2));
        i++;
      }
      _DCB_setKeyOffset.invoke(_DCBObject, new Object[] { keyOffsets });
      _DCB_setKeyLength.invoke(_DCBObject, new Object[] { keyLengths });
    } else {
      Integer[] keyOffsets = new Integer[] { Integer.valueOf(item.getText(1)) };
      Integer[] keyLengths = new Integer[] { Integer.valueOf(item.getText(2)) };
      _DCB_setKeyOffset.invoke(_DCBObject, new Object[] { keyOffsets });
      _DCB_setKeyLength.invoke(_DCBObject, new Object[] { keyLengths });
    }
    // A null varargs array passes no arguments, so this resolves to a zero-argument form of the
    // alternate key setters.
    _DCB_setAltKeyOffsets.invoke(_DCBObject, noAltKeys);
    _DCB_setAltKeyLengths.invoke(_DCBObject, noAltKeys);
    _DCB_setAltKeyDuplicates.invoke(_DCBObject, noAltKeys);
    _DCB_setAltKeyGroups.invoke(_DCBObject, noAltKeys);

    // save the remaining UI fields to the dcb
    saveUIToDCB(true);
    if (primary && !item.getText(5).trim().isEmpty())
      _DCB_setRelate.invoke(_DCBObject, outDsnName);
    if (!primary && !item.getText(5).trim().isEmpty()) {
      _DCB_setPath.invoke(_DCBObject, item.getText(5).trim());
      // Wrapping null in an array passes a single null argument rather than no arguments.
      _DCB_addAssocName.invoke(_DCBObject, new Object[] { null });
      _DCB_addAssocName.invoke(_DCBObject, item.getText(5).trim());
    }

    // The DCB is saved before it is unlocked.
    _DCB_saveDCB.invoke(_DCBObject);
    _DCB_unlockDCB.invoke(_DCBObject);

  }

  // get next legal TreeItem, based on provided current item
  private TreeItem getNextCursorItem(TreeItem item) {

    while (true) {
      int idx = -1;
      if (item.equals(primaryItem)) {
        if (item.getItemCount() > 0)
          return item.getItem(0); // drop down to first item
        else {
          item = alternateItem; // if no items then go to alternate
          // and continue
          continue;
        }
      } else if (item.equals(alternateItem)) {
        if (item.getItemCount() > 0)
          return item.getItem(0); // drop down to first item
        else
          return null; // end of line
      } else if (item.getText(0).equals("Composite")) {
        if (item.getItemCount() > 0)
          return item.getItem(0); // drop down to first item
        else
          return null; // end of line
      }

      // The item is a key component here, so its position within its parent decides the next stop.
      idx = item.getParentItem().indexOf(item) + 1;
      if (item.getParentItem().equals(primaryItem)) {
        if (idx < primaryItem.getItemCount())
          return primaryItem.getItem(idx);
        else
          item = alternateItem; // just continue at alternate level
      } else if (item.getParentItem().equals(alternateItem)) {
        if (idx < alternateItem.getItemCount())
          return alternateItem.getItem(idx);
        else
          return null; // end of line
      } else if (idx < item.getParentItem().getItemCount()) // composite
        return item.getParentItem().getItem(idx);
      else {
        TreeItem parentItem = item.getParentItem();
        // at end of components of composite key, so
        // find the key after the parent, if any
        int grandIdx = parentItem.getParentItem().indexOf(parentItem) + 1;
        if (grandIdx < parentItem.getParentItem().getItemCount())
          return parentItem.getParentItem().getItem(grandIdx);
        else
          return null; // end of line
      }
    }
  }

}
