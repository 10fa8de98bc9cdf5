/*
 * Runs one name search for the monitor view's find panel and rebuilds its result tree. Input and
 * output travel through the shared searchThread object (search text, kill flag, result list, tree,
 * add button) and its owning view (translate flag, current frame and target, result limit and
 * counter). With translation on, names come from the frame's SMAP program info, otherwise from the
 * debuggee through a call of _debug_getCobolNames on the top variable's object. The widget updates
 * at the end use SWT objects directly, so they need the display thread.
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

class CobolMonitorView1searchThreadClosure implements Runnable {
    /**
     * Holds the search request and results; this runnable both reads and writes its fields.
     */
    final CobolMonitorView.searchThread searchThread;

    CobolMonitorView1searchThreadClosure(CobolMonitorView.searchThread searchThread) {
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
                // tailMap keeps keys from srch onward in map order, not only prefix matches: with
                // keys A, B, C and srch "B" the names are B and C.
                SortedMap smap = tmap.tailMap(searchThread.srch);
                Set alpha = smap.keySet();
                // All matching keys are stored; the loop below copies only the first resultsLimit
                // of them into vlist.
                searchThread.cobolNames = alpha.toArray();

                searchThread.view.resultsCntr = 0;
                searchThread.vlist.clear();
                // With a limit of 100 and 250 names, 100 are added and the counter stays below
                // 250, so the load-more marker is appended; with 40 names all 40 are added and no
                // marker follows.
                for (i = 0; i < searchThread.view.resultsLimit; i++) {
                    if (i >= searchThread.cobolNames.length)
                        break;
                    // Returning here leaves vlist partly filled and skips the tree update
                    // entirely.
                    if (searchThread.kill)
                        return;
                    String s = (String) searchThread.cobolNames[i];
                    // Names containing '@' are shown as the qualified name looked up in the same
                    // SMAP info.
                    if (s.indexOf('@') != -1)
                        s = cobSmapProgInfo.getCobolQualifiedName(s);
                    searchThread.vlist.add(s);
                    searchThread.view.resultsCntr++;
                }
                if (searchThread.view.resultsCntr < searchThread.cobolNames.length)
                    searchThread.vlist.add(CobolMonitorView.loadMoreResults);
            } else {
                // Cant debug object ... (or we'd get foo<cobid> ==TODO)
                IJavaObject thisObject = (IJavaObject) ((CDIVariable) searchThread.view.currStackFrame
                        .getTopVariable()).getValue();

                // The search text must exist as a string value inside the target VM before it can
                // be passed as an argument.
                IJavaValue javaSrchStr = searchThread.view.currDebugTarget
                        .newValue(searchThread.srch);
                // The signature declares one String parameter and an Object[] result, which is why
                // the reply is cast to an array value.
                JDIArrayValue ret = (JDIArrayValue) searchThread.view.currDebugTarget.sendMessageIDE(
                        CobolMonitorView.viewTitle, searchThread.view.currStackFrame, thisObject,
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
                    // Each element is listed by its value string, so the tree holds plain text in
                    // both branches.
                    searchThread.vlist.add(s.getValueString());
                    searchThread.view.resultsCntr++;
                }
                if (searchThread.view.resultsCntr < searchThread.srchNamevals.length)
                    searchThread.vlist.add(CobolMonitorView.loadMoreResults);
            }
        } catch (DebugException e) {
            // After the dialog closes, execution continues into the tree rebuild with vlist in
            // whatever state the failure left it.
            Display.getDefault().syncExec(() -> CDIDebugUIPlugin.errorDialog("Search failed", e)); //$NON-NLS-1$
        }
        // Add to tree
        searchThread.findTree.setRedraw(false);
        searchThread.findTree.removeAll();
        // Since search is async and selection needs to be updated after its completed - disable button
        // until some search result is selected.  Everything else gets displayed quickly
        searchThread.addButton.setEnabled(false);
        Iterator it = searchThread.vlist.iterator();
        while (it.hasNext()) {
            String temp = (String) it.next();
            TreeItem titem = new TreeItem(searchThread.findTree, SWT.NONE);
            titem.setText(temp);
            // A kill during the fill stops adding items, but redraw is still restored and the
            // selection step still runs.
            if (searchThread.kill)
                break;
        }
        searchThread.findTree.setRedraw(true);
        // The first item is selected and the add button enabled only when at least one item was
        // added.
        if (searchThread.findTree.getItemCount() > 0) {
            searchThread.findTree.select(searchThread.findTree.getItem(0));
            searchThread.addButton.setEnabled(true);
        } else {
            searchThread.addButton.setEnabled(false);
        }
    }
}
