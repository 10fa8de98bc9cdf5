/*
 * Answers two questions asked through the Eclipse expressions framework: whether the receiver
 * resolves to a file under a COBOL project's source or copy folder, and whether any COBOL debug
 * thread is stopped. The first property reduces several receiver kinds to one IFile, then compares
 * its project-relative path against the two folders named by CobolCore for that project. The
 * second property ignores the receiver and scans every debug target known to the launch manager.
 */
package com.welbenex.ecd.debug.ui.testers;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;
import com.welbenex.ecd.internal.debug.core.model.CDIThread;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.internal.resources.File;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;

public class CobolDebugExtensionsTester extends PropertyTester {
    /**
     * Both property names are matched case-insensitively in test, so "iscobolsourcelocation" also
     * selects the first branch.
     */
    public final static String PROPERTY_IS_COBOLSOURCE_LOC = "isCobolSourceLocation"; //$NON-NLS-1$
    public final static String PROPERTY_IS_COBOLSUSPENDED = "isCobolThreadSuspended"; //$NON-NLS-1$

    @Override
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {

        // Every receiver kind is reduced to a single IFile; a receiver that yields no file ends in
        // false at the null check below.
        if (property.equalsIgnoreCase(PROPERTY_IS_COBOLSOURCE_LOC)) {

            // Getting IFile: needed for cobol element lookup/translation
            IFile instFile = null;

            if (receiver instanceof FileEditorInput) {
                instFile = ((FileEditorInput) receiver).getFile();
            } else if (receiver instanceof File) {
                // This relies on the internal resources File class implementing IFile.
                instFile = (File) receiver;
            } else if (receiver instanceof java.util.Collection && !((java.util.Collection) receiver).isEmpty()
                    && ((java.util.Collection) receiver).iterator().next() instanceof TextSelection) {
                // Fetch the file from the active editor: take editor input ... ask for IFile
                IWorkbenchWindow win = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                // getActiveWorkbenchWindow returns null when no window is active or when called
                // off the UI thread, so each step is null-guarded.
                IWorkbenchPage page = win == null ? null : win.getActivePage();
                IEditorPart editor = page == null ? null : page.getActiveEditor();
                // Only a FileEditorInput yields a file; any other input type leaves instFile null.
                if (editor != null && editor.getEditorInput() instanceof FileEditorInput) {
                    FileEditorInput fe = (FileEditorInput) editor.getEditorInput();
                    instFile = fe.getFile();
                }
            } else if (receiver.getClass().toString().contains("java.util.Arrays$ArrayList")) {
                if ((((java.util.List) receiver).size() == 1)) {
                    if (((java.util.List) receiver).get(0) instanceof IFile)
                        instFile = (IFile) ((java.util.List) receiver).get(0);
                } else if (!((java.util.List) receiver).isEmpty())
                    return true;    // only a single file is checked
            }
            // Reached with null for unmatched receivers, editors whose input is not a
            // FileEditorInput, a single non-IFile list element, or an empty list.
            if (instFile == null)
                return false;

            try {
                // Projects without the nature skip this block and end with false at the method's
                // last return.
                if (instFile.getProject().hasNature("com.welbenex.ecd.core.cobolnature")) { //$NON-NLS-1$
                    IFolder copyFolder;
                    // getFolder only builds a handle, so the folder need not exist for the prefix
                    // test to run.
                    IFolder cobFolder = instFile.getProject().getFolder(
                            CobolCore.getCobolFolderName(instFile.getProject(), "cobol_srcfolder_name")); //$NON-NLS-1$

                    // from eclipse doc:
                    // Returns the path of this resource relative to its parent project.
                    // Returns path of that resource from the project down, ignoring device.
                    IPath dummy = instFile.getProjectRelativePath();
                    IPath dummy2 = cobFolder.getProjectRelativePath();
                    // isPrefixOf compares whole segments: "cobol" is a prefix of "cobol/prog.cbl"
                    // but not of "cobolx/prog.cbl".
                    if (dummy2.isPrefixOf(dummy))
                        return true;

                    // The copy folder is checked only after the file was found not to be under the
                    // source folder.
                    copyFolder = instFile.getProject().getFolder(
                            CobolCore.getCobolFolderName(instFile.getProject(), "cobol_copyfolder_name"));

                    dummy2 = copyFolder.getProjectRelativePath();
                    if (dummy2.isPrefixOf(dummy))
                        return true;

                    return false;
                }
            } catch (CoreException e) {
                // hasNature throws when the project does not exist or is closed; such a file is
                // treated as not a COBOL location.
                CDIDebugUIPlugin.log(e);
                return false;
            }
        } else if (property.equalsIgnoreCase(PROPERTY_IS_COBOLSUSPENDED)) {
            // Receiver and args play no part here; any qualifying thread in any launched target
            // makes the result true.
            IDebugTarget[] dt = DebugPlugin.getDefault().getLaunchManager().getDebugTargets();
            for (int i = 0; i < dt.length; i++) {
                if (dt[i] instanceof CDIDebugTarget) {
                    IThread[] ret = ((CDIDebugTarget) dt[i]).getThreads();
                    for (int j = 0; j < ret.length; j++) {
                        if (ret[j] instanceof CDIThread) {
                            // Exception hit
                            if (((CDIThread) ret[j]).isException())
                                return true;

                            // IThread<== cdt thread, check cdi* isSuspended() as well
                            if (ret[j].isSuspended()) {
                                try {
                                    // A suspended thread counts only when its top frame is a
                                    // CDIStackFrame rather than another frame type.
                                    if (((CDIThread) ret[j]).getTopStackFrame() instanceof CDIStackFrame)
                                        return true;
                                } catch (DebugException e) {
                                    // only worried about instanceof
                                    CDIDebugUIPlugin.log(e);
                                    // A failure on one thread ends the whole test with false,
                                    // without looking at the remaining threads or targets.
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Also reached for unknown properties and when no thread qualifies.
        return false;
    }
}
