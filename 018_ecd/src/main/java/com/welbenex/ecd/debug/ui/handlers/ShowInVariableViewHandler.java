/*
 * Shows the COBOL variable under the editor cursor in the COBOL variables view. isEnabled does
 * most of the work. It requires the debug context to be a suspended, non-stepping CDIStackFrame
 * whose source file is open in the active editor. It then takes the word at the selection, drops
 * any subscript, applies the frame's COPY REPLACING pairs, and resolves a qualified name, either
 * from SMAP info when translate is on or by calling getQualifiedName in the debuggee. The results
 * go into static fields; execute only opens the view and looks up the stored qualified name, so it
 * relies on a successful isEnabled beforehand.
 */
package com.welbenex.ecd.debug.ui.handlers;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.CobolSmapProgInfo;
import com.welbenex.ecd.core.ICobolRuntime;
import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.ui.views.CobolVariablesView;
import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;
import com.welbenex.ecd.internal.debug.core.model.CDIVariable;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.ECErrorDialog;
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
import org.eclipse.debug.core.model.IValue;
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
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;

public class ShowInVariableViewHandler extends AbstractHandler implements IElementUpdater,ICobolRuntime{
	
	/**
	 * Static, so every instance shares them: selectedVariable is the text shown in the menu label,
	 * and qualSelectedVariable is the name execute looks up.
	 */
	private static String selectedVariable;
	private static String qualSelectedVariable;
	private static UIElement uiElement;
	static String menuLabel             = "Show In VariableView";
	static String Title             = "ShowInVariableViewHandler";

	/**
	 * This method is used to show the selected variable in Variables view
	 * 
	 * @param ExecutionEvent event
	 * @return Object result   
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		try {
			IViewPart debugPart = null;
			// showView opens or activates the view, and findView then returns that instance so it
			// can be adapted.
			CDIDebugUIPlugin.getActivePage().showView("com.welbenex.ecd.debug.ui.views.CobolVariablesView");
			debugPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("com.welbenex.ecd.debug.ui.views.CobolVariablesView");
			CobolVariablesView debugView = debugPart.getAdapter(CobolVariablesView.class);
			// Uses the name resolved by the most recent successful isEnabled call.
			debugView.doFindElement(qualSelectedVariable);
		   	  
		  }
		 catch (Exception e) {
			  // Exception Dialog
			  CDIDebugUIPlugin.errorDialog(Title, e);
		  }
		return null;
	}

	/**
	 * This method is used to enable or disable the Menu
	 * 
	 * @return Boolean result   
	 */
	public boolean isEnabled() {
		 // Resets the label first, so any early false return leaves no stale variable name in the
		 // menu.
		 if (uiElement != null)
			 uiElement.setText(menuLabel);
		 IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		 selectedVariable = "";
		 
		 Object selectObj = DebugUITools.getDebugContext();
				 
		 if ((selectObj == null) || !(selectObj instanceof CDIStackFrame)){
			 return false;
		 }
		 
		 CDIStackFrame stackFrame = ((IAdaptable)selectObj).getAdapter(CDIStackFrame.class);
		 if (stackFrame == null) {
			 return false;
		 }
		 
		 // The frame's source resource must be the same workspace file as the active editor's
		 // input, checked below.
		 IResource location = CDIDebugModel.getSourceResource(stackFrame);
		 if (editor == null || !(editor.getEditorInput() instanceof FileEditorInput)) {
			 return false;
		 }
		 IEditorInput input = editor.getEditorInput();
		 IFile file = ((FileEditorInput)input).getFile();
		 
		 if (!location.getFullPath().equals(file.getFullPath())) {
			 return false;
		 }
		 
		 // The thread must be suspended and not stepping, and the target must accept IDE messages,
		 // because resolving the name may call into the debuggee.
		 if (stackFrame.getCobolThread().isStepping() || !stackFrame.getCobolThread().isSuspended() ||!stackFrame.getCDIDebugTarget().canIDESendMessage()) {
			 return false;
		 };
		  
		 ITextSelection textSelection = (ITextSelection)editor.getSite().getSelectionProvider().getSelection();
		 int offset = textSelection.getOffset();
		 int length = textSelection.getLength();
		
		 IDocument doc = ((ITextEditor) editor).getDocumentProvider().getDocument(input);

		 CobolTextTools textTools= CobolPlugin.getDefault().getCobolTextTools();
		 IDocumentPartitioner partitioner = doc.getDocumentPartitioner();
		 // If the document has no partitioner, a COBOL partitioner is created and attached so the
		 // content type at the cursor can be queried.
		 if (partitioner == null) {
			 partitioner = textTools.createDocumentPartitioner();
			 partitioner.connect(doc);
			 doc.setDocumentPartitioner(partitioner);
		 }
		 
		 String type = partitioner.getContentType(offset);
		 // A cursor in a comment, a string or the ignore area never enables the command.
		 if (type.equals("__cobol_ignore_area") || type.equals("__cobol_single_line_comment")  || type.equals("__cobol_multi_line_comment")  || type.equals("__cobol_string")  || type.equals("__cobol_string")) {
			 return false;
		 }
		  
		 IRegion reg = null;
		  
		 String selectedVar = "";
		 // With an empty selection, the word around the caret found by CobolWordFinder is used
		 // instead.
		 if ( length == 0) {
			 reg = CobolWordFinder.findWord(doc, offset, false);
			 length = reg.getLength();
			 offset = reg.getOffset();
		 }

		 try {
			 selectedVar = doc.get(offset, length);
		 }
		 catch (BadLocationException e) {
			 CDIDebugUIPlugin.log(e);
			 return false;
		 }
		
		 String subscript="";
		 String variable = "";
	  	 // Everything from the first '(' on is cut off, so "ws-tab(3)" becomes "ws-tab".
	  	 int subBegin = selectedVar.indexOf('(');
		 int subEnd   = selectedVar.indexOf(')');
			  
		 if ( subBegin != -1) {
			 if (subEnd != -1 && subEnd > subBegin) {
				 subscript = selectedVar.substring(subBegin + 1, subEnd);
			 }
				
			 selectedVar = selectedVar.substring(0, subBegin);
		 }
			  
		 // COBOL reserved words are not variables, so they disable the command.
		 if (CobolPlugin.isReservedWord(selectedVar.toUpperCase())) {
			 return false;
		 }
			 
		 // The text is lowercased first because parseCopyReplace lowercases the replacement pairs
		 // too.
		 selectedVar = parseCopyReplace(selectedVar.toLowerCase(), stackFrame);
		 selectedVariable = selectedVar.replaceAll("\\s+", " ");
		 // Words are joined with '_' and the qualifiers OF and IN both become _OF_, so "ws-name of
		 // ws-rec" becomes "ws-name_OF_ws-rec".
		 String[] names = selectedVar.split("\\s+");
		 variable =names[0];
		
		 for(int i=1; i<names.length; i++) {
			 variable += "_" + names[i];
		 }
		 			  
		// Now, convert the variable to the qualified name 
		 variable =  variable.replaceAll("_of_", "_OF_");
		 variable =  variable.replaceAll("_in_", "_OF_");
		
		// With translate off, the name is resolved from the frame's runtime objects; otherwise the
		// SMAP data is used.
		if (!isTranslateOn(stackFrame)) {
			CDIVariable selected_obj = (CDIVariable)stackFrame.getTopVariable();
			IJavaValue value = null;
			try {
				IJavaObject selected_java_obj = (IJavaObject) selected_obj.getValue();  
				// Looks up the variable starting from the Java object of the frame's top variable.
				value = CDIDebugPlugin.getCobolHoverVariable(variable, "", Title, stackFrame, selected_java_obj);  
			} catch (DebugException e) {
				ECErrorDialog.openError(Title, "DebugException", e);
				CDIDebugUIPlugin.log(e);
			}
				
	  		// A variable that cannot be found, or has a null value, disables the command.
	  		if((value instanceof JDINullValue) || (value == null)) {
	  			return false;
	  		}
	  		IJavaObject java_object  = (IJavaObject)value;
			try {
				String type_name = java_object.getReferenceTypeName();
				// Strings, and objects whose type-name suffix from the last '.' is in
				// CobolCore.fileTypeExts, are not offered.
				if (type_name.equals("java.lang.String") || CobolCore.fileTypeExts.contains(type_name.substring(type_name.lastIndexOf('.')))) {
					return false;
				}
				
				// Invokes getQualifiedName() on the object in the debug target and keeps the
				// returned string for execute.
				IValue qualVariable = stackFrame.getCDIDebugTarget().sendMessageIDE(Title, stackFrame, java_object, "getQualifiedName", "()Ljava/lang/String;", null);
				qualSelectedVariable = qualVariable.getValueString();  
			} catch (DebugException e) {
				CDIDebugUIPlugin.log(e);
				return false;
			}
		} else {
			// With translate on, the SMAP data maps the underscore form to a qualified name; null
			// means it is unknown, and the command is disabled.
			CobolSmapProgInfo smap = CobolCore.getSmapProgInfo(stackFrame.getSMAPSourcePath());
			qualSelectedVariable = smap.getCobolQualifiedName (variable);
			
			if ( qualSelectedVariable == null )
				return false;
		}
	
		// For example the label becomes "Show In VariableView [ ws-name of ws-rec ] ".
		if (uiElement != null)
			uiElement.setText(menuLabel + " [ " + selectedVariable +" ] ");
		return true;
	}
	
	/**
	 * This method is used to check if the TRANSLATE option is on for the frame's program
	 * 
	 * @param CDIStackFrame thread_tos
	 * 
	 * @return boolean result   
	 */
	private boolean isTranslateOn(CDIStackFrame thread_tos) {
		// If no SMAP info can be loaded, an error dialog is shown and false is returned, which
		// makes the caller take the runtime-object path.
		CobolSmapProgInfo smap = CobolCore.getSmapProgInfo(thread_tos.getSMAPSourcePath());
		if ( smap == null ) {
			MessageDialog.openError(null, Title,  "Unable to load program SMAP variable info");
			return false;
		}
		// If the variable data is not loaded yet, this polls once a second while loading
		// continues; an interrupt stops the wait with a message.
		if (smap.getVariableStack() == null) {
			while (smap.isLoading()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					MessageDialog.openError(null, Title,  "Interrupted SMAP variable info loading....");
					break;
				}
			}
		}
		return smap.isTranslateOn();
	}
	
	/**
	 * This method is used to check if any text to be replaced during copy and replace
	 * 
	 * @param String selectedVar
	 * @param CDIStackFrame thread_tos
	 * 
	 * @return String result   
	 */
	String parseCopyReplace(String selectedVar, CDIStackFrame thread_tos) {
		// Uses the part after the first '|' (the whole string if there is none), holding pairs
		// such as "~:pfx:~~ws~", which replaces ":pfx:" with "ws".
		String cpy = thread_tos.getCopyReplString();
		if (cpy != null) {
			String copybooks = cpy.substring(cpy.indexOf('|') + 1).toLowerCase();
			 
			boolean test_entire_phrase = false;
			boolean token = true;
			boolean test = false;
			boolean test1 = false;
			// Text with brackets, '|', '*', ':', '&', '#' or quotes switches to whole-phrase mode,
			// in which every pair is applied with replace.
			if (selectedVar.indexOf('(') != -1 || 
					selectedVar.indexOf(')') != -1 ||
					selectedVar.indexOf('|') != -1) {
				test_entire_phrase = true;
				token = false;
			} else if (selectedVar.indexOf('*') != -1 ||
					selectedVar.indexOf(':') != -1	 ||
					selectedVar.indexOf('&') != -1 	 ||
					selectedVar.indexOf('#') != -1 	 ||
					selectedVar.indexOf('\'') != -1  ||
					selectedVar.indexOf('\"') != -1) {
				test_entire_phrase = true;
				token = false;
			}
			
			// Even in whole-phrase mode, text that starts with a plain character and ends with one
			// of those marks, such as "ws-x:", goes back to token mode.
			if (test_entire_phrase) {
				String first_char = selectedVar.substring(0, 1);
				test1 = first_char.matches("[()|*:&#'\"]");
				String last_char = selectedVar.substring(selectedVar.length() - 1);
				test = last_char.matches("[()|*:&#'\"]");
				if (!test1 && test) {
					token = true;
				}
			}
			
			int count = 0;
			// Replacement pairs are stored as ~from~...~to~
			while (true) {
				// Each pass reads a from-part between one pair of tildes and a to-part between the
				// next pair, then continues after the closing tilde; the loop ends when no tilde
				// remains.
				count = copybooks.indexOf('~', count);
				if (count == -1) {
					break;
				}
				
				int end_count = copybooks.indexOf('~', count + 1);
				String from = copybooks.substring(count + 1, end_count);
				
				count = copybooks.indexOf('~', end_count + 1);
				end_count = copybooks.indexOf('~', count + 1);
				String to = copybooks.substring(count + 1, end_count);
				count = end_count + 1;
				
				if (!token) {
					selectedVar = selectedVar.replace(from, to);
				} else {
					// In token mode, only the first pair found in the text is applied, once, and
					// then the loop stops.
					if (selectedVar.indexOf(from) != -1)
					{
						selectedVar = selectedVar.replaceFirst(from, to);
						break;
					}
				}
			}
		}
		
		return selectedVar;
	}

	/**
	 * This method is used to assign the UI element
	 * 
	 * @param UIElement uiElement
	 * @param Map parameters
	 */
	public void updateElement(UIElement uiElement, Map parameters) {
		// Stored in a static field, so isEnabled in every instance labels this latest element.
		ShowInVariableViewHandler.uiElement = uiElement;
		
	}


}
