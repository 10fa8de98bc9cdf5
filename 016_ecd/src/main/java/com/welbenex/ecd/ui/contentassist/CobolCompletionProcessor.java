package com.welbenex.ecd.ui.contentassist;

import java.io.File;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITextViewerExtension5;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IFileEditorInput;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.CobolSmapProgInfo;
import com.welbenex.ecd.core.CobolVariableElement;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;
import com.welbenex.ecd.ui.text.CobolPartitionScanner;
import com.welbenex.ecd.ui.text.CobolWordFinder;

/**
 * Content assist of the COBOL editor. On a <code>$SET</code> line it opens the compiler directive
 * selector; elsewhere in program text it opens the list of the program's data names, read from the
 * SMAP file the compiler wrote for the program, filtered by the part of a name already typed.
 * Both selectors are pop-ups of their own, so no proposals are returned to the content assistant.
 */
public class CobolCompletionProcessor implements IContentAssistProcessor {

	/** Kind of completion wanted at an offset. */
	public enum Kind {
		/** nothing to complete: comment, literal, sequence area */
		NONE,
		/** a compiler directive on a $SET line */
		DIRECTIVE,
		/** a data name */
		DATA_NAME
	}

	/** What {@link #analyse} found: the kind, and for data names the typed prefix and its offset. */
	public static final class Context {
		public final Kind kind;
		public final String prefix;
		public final int prefixOffset;

		Context(Kind kind, String prefix, int prefixOffset) {
			this.kind = kind;
			this.prefix = prefix;
			this.prefixOffset = prefixOffset;
		}
	}

	/** A directive line: $SET first in the program text, then blank before the caret. */
	private static final Pattern SET_LINE = Pattern.compile("^\\s*\\$SET(\\s.*)?\\s$", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$

	private final CobolEditor editor;
	private CobolDirectivesContentAssist directivesAssist;
	private CobolVariableContentAssist variableAssist;
	private String errorMessage;

	public CobolCompletionProcessor(CobolEditor editor) {
		this.editor = editor;
	}

	/**
	 * Works out what to complete at the offset: the partition there (comments, literals and the
	 * ignore area get nothing), then the program text of the line up to the offset.
	 */
	public static Context analyse(IDocument document, int offset, int format) {
		try {
			IDocumentPartitioner partitioner = document.getDocumentPartitioner();
			// the caret belongs to the character before it
			String type = partitioner != null && offset > 0 ? partitioner.getContentType(offset - 1)
					: IDocument.DEFAULT_CONTENT_TYPE;
			// Only program text gets completion; comments, literals and the ignored area return
			// NONE.
			if (!IDocument.DEFAULT_CONTENT_TYPE.equals(type)) {
				return new Context(Kind.NONE, "", offset); //$NON-NLS-1$
			}
			int line = document.getLineOfOffset(offset);
			int lineOffset = document.getLineOffset(line);
			String before = document.get(lineOffset, offset - lineOffset);
			if (!CobolPartitionScanner.isFreeFormat(document, format)) {
				// In fixed format, fewer than seven characters means the caret is at most at the
				// start of column 7, so none of the text before it is program text.
				if (before.length() < 7) {
					return new Context(Kind.NONE, "", offset); //$NON-NLS-1$
				}
				before = before.substring(6); // from the indicator column, where $SET may stand
			}
			if (SET_LINE.matcher(before).matches()) {
				return new Context(Kind.DIRECTIVE, "", offset); //$NON-NLS-1$
			}
			int start = offset;
			// The scan stops at the line start. For example, "MOVE CUST" with the caret at the end
			// gives prefix "CUST" and the offset of its C.
			while (start > lineOffset && CobolWordFinder.isWordPart(document.getChar(start - 1))) {
				start--;
			}
			return new Context(Kind.DATA_NAME, document.get(start, offset - start), start);
		} catch (BadLocationException e) {
			// An offset outside the document gives no completion instead of an error.
			return new Context(Kind.NONE, "", offset); //$NON-NLS-1$
		}
	}

	/** The SMAP file of the program in the editor: next to its first generated Java file. */
	File getSmapFile() {
		// Only editors on workspace files have a project to ask for targets.
		if (editor == null || !(editor.getEditorInput() instanceof IFileEditorInput)) {
			return null;
		}
		IFile file = ((IFileEditorInput) editor.getEditorInput()).getFile();
		String[] targets = CobolCore.getProjectInfo(file.getProject()).getSourceTargets(file);
		if (targets == null) {
			return null;
		}
		// The first target that has a ".smap" file beside it wins, in the order getSourceTargets
		// returns them.
		for (String target : targets) {
			File smap = new File(target + ".smap"); //$NON-NLS-1$
			if (smap.isFile()) {
				return smap;
			}
		}
		return null;
	}

	public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
		// Reset so a message from an earlier request does not linger.
		errorMessage = null;
		IDocument document = viewer.getDocument();
		int format = editor != null ? editor.getSourceViewerFormat() : CobolPartitionScanner.FORMAT_AUTO;
		Context context = analyse(document, offset, format);
		StyledText text = viewer.getTextWidget();
		// With folded text, model and widget offsets differ. A hidden offset gives -1, which
		// Math.max clamps to 0.
		int widgetOffset = viewer instanceof ITextViewerExtension5
				? ((ITextViewerExtension5) viewer).modelOffset2WidgetOffset(offset)
				: offset;
		Point p = text.getLocationAtOffset(Math.max(widgetOffset, 0));
		// The selector opens one line below the caret, in display coordinates.
		Point location = text.toDisplay(p.x, p.y + text.getLineHeight());
		// Any selector still open is closed first, so at most one is showing.
		dispose();
		if (context.kind == Kind.DIRECTIVE) {
			directivesAssist = new CobolDirectivesContentAssist(text.getShell(), location, document, offset, ""); //$NON-NLS-1$
			directivesAssist.open();
		} else if (context.kind == Kind.DATA_NAME) {
			File smap = getSmapFile();
			if (smap == null) {
				errorMessage = "No data names: build the program first"; //$NON-NLS-1$
				// Returning null together with an error message lets the content assistant show
				// the message.
				return null;
			}
			CobolSmapProgInfo info = CobolCore.getSmapProgInfo(smap.getAbsolutePath());
			CobolVariableElement top = info.getVariableStack();
			if (top == null) {
				// An empty variable stack is told apart from one that is still being read.
				errorMessage = info.isLoading() ? "Data names are still loading" : "No data names in " + smap.getName(); //$NON-NLS-1$ //$NON-NLS-2$
				return null;
			}
			// With no prefix, text goes in at the caret. Otherwise the typed prefix from
			// prefixOffset is replaced and used as the filter.
			if (context.prefix.isEmpty()) {
				variableAssist = new CobolVariableContentAssist(viewer, location, top, document, offset, ""); //$NON-NLS-1$
			} else {
				variableAssist = new CobolVariableContentAssist(viewer, location, top, document, context.prefixOffset,
						context.prefix, ""); //$NON-NLS-1$
			}
			variableAssist.open();
		}
		// The selectors insert text themselves, so no proposals are ever returned.
		return null;
	}

	public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
		return null;
	}

	public char[] getCompletionProposalAutoActivationCharacters() {
		return null;
	}

	public char[] getContextInformationAutoActivationCharacters() {
		return null;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public IContextInformationValidator getContextInformationValidator() {
		return null;
	}

	/** Closes the selectors still open. */
	public void dispose() {
		Display display = Display.getCurrent();
		// Off the UI thread there is no current display and the shells cannot be disposed, so
		// nothing is closed and the fields keep their selectors.
		if (display == null) {
			return;
		}
		if (directivesAssist != null && directivesAssist.shell != null && !directivesAssist.shell.isDisposed()) {
			directivesAssist.shell.dispose();
		}
		if (variableAssist != null && variableAssist.shell != null && !variableAssist.shell.isDisposed()) {
			variableAssist.shell.dispose();
		}
		directivesAssist = null;
		variableAssist = null;
	}
}
