/*
 * Lets the user add the COBOL data item under the editor cursor to the COBOL monitor view.
 * isEnabled does nearly all the work: it checks that the debug context is a suspended,
 * not-stepping COBOL frame whose source is the active editor's file. It then takes the selection
 * or the word at the cursor, strips any subscript and applies the frame's copy-replace text. Next
 * it resolves the item in the debuggee and queries its child count, occurs and dimensions, then
 * looks up a PIC string from SMAP data. The results sit in static fields that execute reads, so
 * execute depends on an earlier isEnabled call having returned true. updateElement stores the menu
 * element whose label isEnabled rewrites.
 */
package com.welbenex.ecd.debug.ui.handlers;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.CobolSmapProgInfo;
import com.welbenex.ecd.core.CobolVariableElement;
import com.welbenex.ecd.core.ICobolRuntime;
import com.welbenex.ecd.core.LocaleMessages;
import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.ui.views.CobolMonitorView;
import com.welbenex.ecd.debug.ui.views.ElementInfo;
import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;
import com.welbenex.ecd.internal.debug.core.model.CDIVariable;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.ui.text.CobolTextTools;
import com.welbenex.ecd.ui.text.CobolWordFinder;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.internal.debug.core.model.JDINullValue;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;

public class AddToMonitorHandler extends AbstractHandler implements IElementUpdater, ICobolRuntime {
	static String menuLabel = LocaleMessages.AddToMonitorHandler_AddToMonitorView;

	private static String monitorText;
	/**
	 * Item description built by the last isEnabled call that got far enough to resolve a variable;
	 * execute hands it to the monitor view.
	 */
	private static ElementInfo ei;
	static String picString = ""; //$NON-NLS-1$
	static String Title = "AddToMonitorHandler"; //$NON-NLS-1$
	/**
	 * Child count reported by the runtime object; it stays 0 for indexes and level 88 items.
	 */
	private static int childcount;
	/**
	 * Set in updateElement; isEnabled labels it once it has been set.
	 */
	private static UIElement uiElement;

	public AddToMonitorHandler() {
	}

	/**
	 * Opens the monitor view, then looks it up again through the active page to obtain its
	 * CobolMonitorView adapter. Any failure is shown in an error dialog, and the result is always
	 * null.
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		try {
			CDIDebugUIPlugin.getActivePage().showView(
					"com.welbenex.ecd.debug.ui.views.CobolMonitorView"); //$NON-NLS-1$
			CobolMonitorView cmView = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getActivePage().findView("com.welbenex.ecd.debug.ui.views.CobolMonitorView")
				.getAdapter(CobolMonitorView.class);
			cmView.addMonitorItem(monitorText, "", picString, ei, childcount); //$NON-NLS-1$$
			cmView.updateData();
		} catch (Exception e) {
			CDIDebugUIPlugin.errorDialog(Title, e);
		}
		return null;
	}

	@Override
	public boolean isEnabled() {
		// The label is reset first so that a disabled state does not keep the previous item's
		// text.
		if (uiElement != null)
			uiElement.setText(menuLabel);
		IEditorPart editorPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		// Cleared before any early return, so a failed check leaves no stale item text.
		monitorText = ""; //$NON-NLS-1$
		Object context = DebugUITools.getDebugContext();
		if (context == null || !(context instanceof CDIStackFrame) ) {
			return false;
		}
		CDIStackFrame frame = ((IAdaptable)context).getAdapter(CDIStackFrame.class);
		if (frame == null) {
			return false;
		}
		IResource res = CDIDebugModel.getSourceResource(frame);
		if (editorPart == null || !(editorPart.getEditorInput() instanceof FileEditorInput)) {
			return false;
		}
		IEditorInput input = editorPart.getEditorInput();
		IFile file = ((FileEditorInput)input).getFile();
		// Only enabled when the editor shows the same workspace file as the frame's source.
		if (!res.getFullPath().equals(file.getFullPath()) ) {
			return false;
		}
		// The later queries send messages to the debug target, so the thread must be suspended,
		// not stepping, and able to receive them.
		if (frame.getCobolThread().isStepping() || !frame.getCobolThread().isSuspended() || !frame.getCDIDebugTarget().canIDESendMessage() ) {
			return false;
		}

		ISelectionProvider selectionProvider = editorPart.getSite().getSelectionProvider();
		ISelection selection = selectionProvider.getSelection();
		ITextSelection textSelection = (ITextSelection)selection;
		int start = textSelection.getOffset();
		int len = textSelection.getLength();
		IDocument document = ((ITextEditor)editorPart).getDocumentProvider().getDocument(input);
		CobolTextTools tools = CobolPlugin.getDefault().getCobolTextTools();
		IDocumentPartitioner partitioner = document.getDocumentPartitioner();
		if (partitioner == null) {
			partitioner = tools.createDocumentPartitioner();
			partitioner.connect(document);
			document.setDocumentPartitioner(partitioner);
		}
		// The content type at the cursor offset decides the case: positions in comments, strings
		// or the ignore area disable the command.
		String token = partitioner.getContentType(start);
		if (token.equals("__cobol_ignore_area") || //$NON-NLS-1$
			token.equals("__cobol_single_line_comment") || //$NON-NLS-1$
			token.equals("__cobol_multi_line_comment") || //$NON-NLS-1$
			token.equals("__cobol_string") || //$NON-NLS-1$
			token.equals("__cobol_string") ) { //$NON-NLS-1$
			return false;
		}
		// With no selection, the range is widened to the word around the cursor.
		if (len == 0) {
			IRegion region = CobolWordFinder.findWord(document, start, false);
			len = region.getLength();
			start = region.getOffset();
		}
		String varText = null;
		try {
			varText = document.get(start, len);
		} catch (BadLocationException e) {
			CDIDebugUIPlugin.log(e);
			return false;
		}
		String varSub = ""; //$NON-NLS-1$
		// Does variable have subscript?
		int startSub = varText.indexOf('(');
		int endSub = varText.indexOf(')');
		if (startSub != -1) {
			if (endSub != -1 && endSub > startSub) {
				varSub = varText.substring(startSub+1, endSub);
			}
			varText = varText.substring(0, startSub);
		}
		if (CobolPlugin.isReservedWord(varText.toUpperCase()) ) {
			return false;
		}
		varText = parseCopyReplace(varText.toLowerCase(), frame);
		// monitorText keeps the spaced form with whitespace collapsed, while varText below is
		// joined with underscores. For example, "ws-a in ws-grp" becomes "ws-a_in_ws-grp", then
		// "ws-a_OF_ws-grp", and name becomes "ws_a_OF_ws_grp".
		monitorText = varText.replaceAll("\\s+", " "); //$NON-NLS-1$ //$NON-NLS-2$
		String[] varTextArray = varText.split("\\s+"); //$NON-NLS-1$
		varText = varTextArray[0];
		for (int i = 1; i < varTextArray.length; i++) {
			varText += "_" + varTextArray[i]; //$NON-NLS-1$
		}
		varText = varText.replaceAll("_of_", "_OF_"); //$NON-NLS-1$ //$NON-NLS-2$
		varText = varText.replaceAll("_in_", "_OF_"); //$NON-NLS-1$ //$NON-NLS-2$
		String name = varText.replace('-', '_');
		if (name.isEmpty()) {
			return false;
		}
		// The frame's top variable is the object against which the hover lookup resolves the
		// hyphenated, underscore-joined text.
		CDIVariable cVar = (CDIVariable)frame.getTopVariable();
		IJavaValue javaVar = null;
		IJavaValue ijv = null;
		try {
			javaVar = (IJavaValue)cVar.getValue();
			ijv = CDIDebugPlugin.getCobolHoverVariable(varText, "", Title, frame, (IJavaObject)javaVar); //$NON-NLS-1$
		} catch (DebugException e) {
			return false;
		}
		if (ijv instanceof JDINullValue || ijv == null) {
			return false;
		}
		ei = new ElementInfo();
		ei.isVariable = ei.isCobol = true;
		ei.isInit = true;
		ei.isEdit = true;
		ei.name = name;
		ei.varData = ijv;
		int result = 0;
		boolean isIndex = false;
		IJavaObject jo = (IJavaObject)ijv;
		try {
			String vtype = jo.getReferenceTypeName();
			// Java strings are rejected, as are types whose name from the last dot onward appears
			// in fileTypeExts.
			if (vtype.equals("java.lang.String") ||  //$NON-NLS-1$
				CobolCore.fileTypeExts.contains(vtype.substring(vtype.lastIndexOf('.'))))
				return false;
			if (vtype.equals("com.welbenex.ecs.exec.Level88"))	//$NON-NLS-1$
				ei.is88 = true;
			if (vtype.equals("com.welbenex.ecs.exec.Index")) { //$NON-NLS-1$
				isIndex = true;
			}
			// Index variables have no children, occurs or dimensions
			childcount = 0;
			if (!isIndex) {
				// If level 88, we don't check for group setting
				if (!ei.is88) {
					// Each query invokes a no-argument int method on the runtime object, and its
					// value is parsed from the returned value's string form.
					IJavaValue ijv1 = frame.getCDIDebugTarget().sendMessageIDE(Title, frame, jo, 
						"getChildrenCount", "()I", null); //$NON-NLS-1$ //$NON-NLS-2$
					childcount = Integer.parseInt(ijv1.toString());
					if (childcount > 0) {
						ei.isGroup = true;
					}
					// Get occurs value
					ijv1 = frame.getCDIDebugTarget().sendMessageIDE(Title, frame, jo, 
							"occurs", "()I", null);	//$NON-NLS-1$ //$NON-NLS-2$
					ei.occursVal = Integer.parseInt(ijv1.toString());
				
				}
				IJavaValue ijv2 = frame.getCDIDebugTarget().sendMessageIDE(Title, frame, jo, 
						"dimensions", "()I", null);	//$NON-NLS-1$ //$NON-NLS-2$
				result = Integer.parseInt(ijv2.toString());
			}
			picString = ""; //$NON-NLS-1$
			// isCluster is never set in this handler, so in practice this means "not a level 88
			// item".
			if (ei.isCobol && ei.isVariable && !ei.isCluster && !ei.is88) {
				String[] picAtlString = null;
				// With translation on, the SMAP is searched by the derived name; otherwise it is
				// searched by the qualified name the runtime object reports.
				if (isTranslateOn(frame) ) {
					picAtlString = getAddtlVarInfo(name, frame);
				}
				else {
					IJavaValue cobolName = frame.getCDIDebugTarget().sendMessageIDE(Title, frame, 
							(IJavaObject)ei.varData, "getQualifiedName", "()Ljava/lang/String;", null); //$NON-NLS-1$ //$NON-NLS-2$
					picAtlString = getAddtlVarInfo(cobolName.getValueString(), frame);
				}
				if (picAtlString != null)
					picString = picAtlString[0] ;
			}
		} catch (DebugException e) {
			CDIDebugUIPlugin.log(e);
			return false;
		}
		// If variable is indexed (occurs), append on subscript
		if (result > 0) {
			ei.isIndexed = true;
			boolean found = true;
			String subDef = "";
			String[] idxStringArray = null;
			if (varSub.isEmpty()) {
				found = false;
			}
			else if (varSub.indexOf('(') == -1 && varSub.indexOf(')') == -1 && varSub.indexOf(':') == -1) {
				idxStringArray = varSub.replaceAll("\\s+", ""). //$NON-NLS-1$ //$NON-NLS-2$
					split(","); //$NON-NLS-1$
				int idxValue;
				try {
					subDef = "("; //$NON-NLS-1$
					for (String idxString: idxStringArray) {
						if (!idxString.trim().isEmpty()) {
							if (subDef.length() != 1) {
								subDef += ",";	//$NON-NLS-1$
							}
							subDef += idxString;
							idxValue = Integer.parseInt(idxString);
							ei.idxVal.add(idxValue);
						}
					}
					subDef += ")"; //$NON-NLS-1$
					if (ei.idxVal.size() != result) {
						found = false;
					}
				} catch (NumberFormatException e) {
					found = false;
				}
			}
			else {
				found = false;
			}
			if (!found) {
				// Default every subscript to 1
				subDef = "("; //$NON-NLS-1$
				ei.idxVal.clear();
				for (int i = 0; i < result; i++) {
					if (i != 0) {
						subDef += ","; //$NON-NLS-1$
					}
					subDef += "1"; //$NON-NLS-1$
					ei.idxVal.add(1);
				}
				subDef += ")"; //$NON-NLS-1$
			}
			ei.dim = result;
			monitorText = monitorText + subDef;
		}
		// The menu label shows the item that execute would add, including any subscript.
		if (uiElement != null)
			uiElement.setText(menuLabel + " [ " + monitorText + " ] "); //$NON-NLS-1$ //$NON-NLS-2$
		return true;
	}

	/**
	 * If no SMAP is found, an error dialog is shown and false is returned. If the variable stack
	 * is not built yet, this polls once a second while loading continues, and an interruption ends
	 * the wait early.
	 */
	private boolean isTranslateOn(CDIStackFrame frame) {
		String sourcePath = frame.getSMAPSourcePath();
		CobolSmapProgInfo smap = CobolCore.getSmapProgInfo(sourcePath);
		if (smap == null) {
			MessageDialog.openError(null, Title, "Unable to load SMAP for: "+sourcePath+ //$NON-NLS-1$
					"\nProgram may not have compiled correctly."); //$NON-NLS-1$
			return false;
		}
		if (smap.getVariableStack() == null ) {
			while (smap.isLoading()) {
				// wait for variable to be loaded
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					CDIDebugUIPlugin.log(e);
					MessageDialog.openError(null, Title, "Interrupted SMAP variable info loading...."); //$NON-NLS-1$
					break;
				}
			}
		}
		return smap.isTranslateOn();
	}
	
	/**
	 * Returns {PIC string, filler flag} or null. Qualifiers are split on "_of_" after lowercasing,
	 * so "ws_a_of_ws_grp" gives ["ws_a", "ws_grp"]. Translated programs use the direct
	 * Cobol-to-Java map. Otherwise each group under every top-level child is searched starting
	 * from the outermost qualifier.
	 */
	private String[] getAddtlVarInfo(String varName, CDIStackFrame frame) {
		String[] varNameArray = varName.toLowerCase().split("_of_"); //$NON-NLS-1$
		CobolSmapProgInfo smap = CobolCore.getSmapProgInfo(frame.getSMAPSourcePath());
		if (smap == null) {
			return null;
		}
		CobolVariableElement vars = smap.getVariableStack();
		if (vars == null) {
			return null;
		}
		if (smap.isTranslateOn()) {
			// Variable translated to Java, so SMAP should have variable definition
			Object cobolVar = smap.getCobol2JavaVar(varName.toLowerCase());
			if (cobolVar instanceof CobolVariableElement ) {
				return new String[] {
					String.valueOf(((CobolVariableElement)cobolVar).getPicString()),
					String.valueOf(((CobolVariableElement)cobolVar).isFiller())};
			}
			return null;
		}
		// Variable is not translated to Java
		for (CobolVariableElement var: vars.getChildren()) {
			CobolVariableElement[] groupVars = var.getChildren();
			if (groupVars == null) {
				continue;
			}
			for (CobolVariableElement groupVar : groupVars) {
				String[] ret = searchVarInGroup(groupVar, varNameArray.length-1, varNameArray);
				if (ret != null)
					return ret;
			}
		}
		return null;
	}

	/**
	 * Compares the first space-separated word of each non-filler child with
	 * varNameArray[varNameIdx]. A match at index 0 returns its info; any other match recurses into
	 * that child with the next-inner qualifier. Only the first matching child is followed, so a
	 * dead end returns null without trying its siblings.
	 */
	private String[] searchVarInGroup(CobolVariableElement groupVar, int varNameIdx, String[] varNameArray) {
		for (CobolVariableElement var: groupVar.getChildren()) {
			if (var.isFiller()) {
				continue;
			}
			String group = String.valueOf(var.getName());
			String[] names = group.split(" "); //$NON-NLS-1$
			if (names[0].equalsIgnoreCase(varNameArray[varNameIdx])) {
				if (varNameIdx == 0) {
					group = String.valueOf(var.isFiller());
					return new String[] {
						String.valueOf(var.getPicString()),
						String.valueOf(var.isFiller())};
				}
				else {
					return searchVarInGroup(var, --varNameIdx, varNameArray);
				}
			}
		}
		return null;
	}

	/**
	 * The copy-replace text after the first '|' is read as "~old~~new~" pairs; for example,
	 * "~aa~~bb~~cc~~dd~" gives aa→bb and cc→dd. A plain name, or one that ends but does not start
	 * with one of the listed special characters, gets only the first pair whose old text occurs,
	 * applied with replaceFirst (regex) before the loop stops. Any other name gets every pair
	 * applied with literal replace.
	 */
	String parseCopyReplace(String varString, CDIStackFrame frame) {
		String cr = frame.getCopyReplString();
		if (cr == null) {
			return varString;
		}
		cr = cr.substring(cr.indexOf('|')+1).toLowerCase();
		int endLead = 0;
		int endTrail = 0;
		boolean first = true;
		if (varString.indexOf('(') != -1 || varString.indexOf(')') != -1 ||
				varString.indexOf('|') != -1 || varString.indexOf('*') != -1 ||
				varString.indexOf(':') != -1 || varString.indexOf('&') != -1 ||
				varString.indexOf('#') != -1 || varString.indexOf('\'') != -1 ||
				varString.indexOf('\"') != -1 ) {
			first = false;
			endLead = 1;
		}

		if (endLead == 1) {
			String firstChar = varString.substring(0, 1);
			String lastChar = varString.substring(varString.length() - 1);
			boolean lead = firstChar.matches("[()|*:&#'\"]");	//$NON-NLS-1$
			boolean trail = lastChar.matches("[()|*:&#'\"]");	//$NON-NLS-1$
			if (!lead && trail) {
				first = true;
			}
		}

		int cursor = 0;
		String oldString = null;
		String newString = null;
		while ((cursor = cr.indexOf('~', cursor)) != -1) {
			int end = cr.indexOf('~', cursor+1);
			oldString = cr.substring(cursor+1, end);
			cursor = cr.indexOf('~', end+1);
			end = cr.indexOf('~', cursor+1);
			newString = cr.substring(cursor+1, end);
			cursor = end+1;
			if (first) {
				// match from start...........................
				if (varString.indexOf(oldString) != -1) {
					varString = varString.replaceFirst(oldString, newString);
					break;
				}
			} else {
				varString = varString.replace(oldString, newString);
			}
		}
		return varString;
	}

	/**
	 * Stored statically so that isEnabled can update this element's label.
	 */
	public void updateElement(UIElement element, @SuppressWarnings("rawtypes") Map parameters) {
		uiElement = element;
	}
}
