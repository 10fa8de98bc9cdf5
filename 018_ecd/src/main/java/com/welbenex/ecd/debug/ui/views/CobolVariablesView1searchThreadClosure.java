/*
 * Performs one name search for the variables view's find panel and refills its result tree. The
 * searchThread object carries the request and results (search text, kill flag, result list, tree,
 * location and add buttons), and its view supplies the translate flag, current frame and target,
 * result limit and counter. With translation on, candidate names are read from the frame's SMAP
 * program info; otherwise the debuggee is asked by invoking _debug_getCobolNames on the top
 * variable's object. Both buttons stay disabled until the rebuilt tree has an item to select, and
 * these SWT widget calls need the display thread.
 */
package com.welbenex.ecd.debug.ui.views;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.CobolSmapProgInfo;
import com.welbenex.ecd.internal.debug.core.model.CDIVariable;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;

import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.internal.debug.core.model.JDIArrayValue;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;

class CobolVariablesView1searchThreadClosure implements Runnable {
    /**
     * Shared request and result holder; its fields are read and overwritten here.
     */
    final CobolVariablesView.searchThread searchThread;

    CobolVariablesView1searchThreadClosure(CobolVariablesView.searchThread searchThread) {
        super();
        this.searchThread = searchThread;
    }

    @Override
    public void run() {
        try {
            if (searchThread.view.isTranslateOn()) {
                CobolSmapProgInfo cobSmapProgInfo = CobolCore.getSmapProgInfo(searchThread.view.currStackFrame
                        .getSMAPSourcePath());

                TreeMap tmap;
                int i;
                tmap = cobSmapProgInfo.getCobolElementMap();
                // tailMap yields every key from srch onward in map order, so with keys A, B, C a
                // search for "B" lists B and C.
                SortedMap smap = tmap.tailMap(searchThread.srch);
                Set alpha = smap.keySet();
                // The full match array is kept; only its first resultsLimit entries reach vlist.
                searchThread.cobolNames = alpha.toArray();

                searchThread.view.resultsCntr = 0;
                searchThread.vlist.clear();
                // Example: limit 50 and 120 names gives 50 entries plus the load-more marker,
                // since the counter 50 is below 120; 30 names give 30 entries and no marker.
                for (i = 0; i < searchThread.view.resultsLimit; i++) {
                    if (i >= searchThread.cobolNames.length)
                        break;
                    // Returning here skips the tree rebuild, so the tree keeps its previous
                    // contents.
                    if (searchThread.kill)
                        return;
                    String s = (String) searchThread.cobolNames[i];
                    // A name containing '@' is replaced by the qualified name from the same SMAP
                    // info.
                    if (s.indexOf('@') != -1)
                        s = cobSmapProgInfo.getCobolQualifiedName(s);
                    searchThread.vlist.add(s);
                    searchThread.view.resultsCntr++;
                }
                if (searchThread.view.resultsCntr < searchThread.cobolNames.length)
                    searchThread.vlist.add(CobolVariablesView.loadMoreResults);
            } else {
                // Cant debug object ... (or we'd get foo<cobid> ==TODO)
                IJavaObject thisObject = (IJavaObject) ((CDIVariable) searchThread.view.currStackFrame
                        .getTopVariable()).getValue();

                // Creates the search string in the target VM so it can be sent as the call's
                // argument.
                IJavaValue javaSrchStr = searchThread.view.currDebugTarget
                        .newValue(searchThread.srch);
                // The method takes one String and returns Object[], so the reply is handled as an
                // array value.
                JDIArrayValue ret = (JDIArrayValue) searchThread.view.currDebugTarget.sendMessageIDE(
                        CobolVariablesView.viewTitle, searchThread.view.currStackFrame, thisObject,
                        "_debug_getCobolNames", "(Ljava/lang/String;)[Ljava/lang/Object;",
                        new IJavaValue[] { javaSrchStr });

                searchThread.srchNamevals = ret.getValues();
                searchThread.view.resultsCntr = 0;

                searchThread.vlist.clear();
                for (int i = 0; i < searchThread.view.resultsLimit; i++) {
                    if (i >= searchThread.srchNamevals.length)
                        break;
                    if (searchThread.kill)
                        return;
                    IValue s = searchThread.srchNamevals[i];
                    // Only the value string of each element is kept, matching the plain-text names
                    // of the other branch.
                    searchThread.vlist.add(s.getValueString());
                    searchThread.view.resultsCntr++;
                }
                if (searchThread.view.resultsCntr < searchThread.srchNamevals.length)
                    searchThread.vlist.add(CobolVariablesView.loadMoreResults);
            }
        } catch (DebugException e) {
            // The dialog runs through syncExec; afterwards the tree is rebuilt from whatever vlist
            // holds at the point of failure.
            Display.getDefault().syncExec(() -> CDIDebugUIPlugin.errorDialog("Search failed", e)); //$NON-NLS-1$
        }
        // Add to tree
        searchThread.findTree.setRedraw(false);
        // Redraw is off while the tree is cleared and refilled, so it repaints once.
        searchThread.findTree.removeAll();

        // Since search is async and selection needs to be updated after its completed - disable button
        // until some search result is selected.  Everything else gets displayed quickly
        searchThread.locbutton.setEnabled(false);
        searchThread.addButton.setEnabled(false);
        Iterator it = searchThread.vlist.iterator();
        while (it.hasNext()) {
            String temp = (String) it.next();
            TreeItem titem = new TreeItem(searchThread.findTree, SWT.NONE);
            titem.setText(temp);
            // Stopping early still restores redraw and applies the selection rule below.
            if (searchThread.kill)
                break;
        }
        searchThread.findTree.setRedraw(true);
        // Selecting the first item gives both buttons a target, so they are enabled together only
        // when the tree is non-empty.
        if (searchThread.findTree.getItemCount() > 0) {
            searchThread.findTree.select(searchThread.findTree.getItem(0));
            searchThread.locbutton.setEnabled(true);
            searchThread.addButton.setEnabled(true);
        } else {
            searchThread.locbutton.setEnabled(false);
            searchThread.addButton.setEnabled(false);
        }
    }
}
