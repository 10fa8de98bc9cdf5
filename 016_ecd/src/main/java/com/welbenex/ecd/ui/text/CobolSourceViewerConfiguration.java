/*
 * Gives the COBOL source viewer its content types, coloring, content assist, ruler hover and
 * reconciler. Program text in the default partition is colored by the shared code scanner from
 * CobolTextTools. The ignore-area, comment and string partitions each get a rule-less scanner that
 * paints the whole partition in one color. One CobolCompletionProcessor serves content assist and
 * is also handed to the editor. When an editor is present, the reconciler passes each edited
 * region to it so folding regions there can be dropped.
 */
package com.welbenex.ecd.ui.text;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;
import org.eclipse.jface.text.reconciler.MonoReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.DefaultAnnotationHover;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;

import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;
import com.welbenex.ecd.ui.contentassist.CobolCompletionProcessor;

/**
 * Configuration of the COBOL source viewer: syntax coloring by partition, content assist for
 * compiler directives and data names, ruler hovers, and a reconciler that drops the folding
 * regions an edit touched.
 */
public class CobolSourceViewerConfiguration extends SourceViewerConfiguration {

	private final CobolTextTools textTools;
	private final CobolEditor editor;

	public CobolSourceViewerConfiguration(CobolTextTools textTools, CobolEditor editor) {
		this.textTools = textTools;
		this.editor = editor;
	}

	@Override
	public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
		// These are the default type plus the three types CobolPartitionScanner emits; each one
		// needs a damager and repairer below.
		return new String[] {IDocument.DEFAULT_CONTENT_TYPE, CobolPartitionScanner.COBOL_IGNORE_AREA,
				CobolPartitionScanner.COBOL_SINGLE_LINE_COMMENT, CobolPartitionScanner.COBOL_STRING};
	}

	/** A scanner returning one colored token for a whole partition. */
	private RuleBasedScanner singleTokenScanner(String colorKey) {
		RuleBasedScanner scanner = new RuleBasedScanner();
		// With no rules, each range handed to this scanner becomes a single token in the key's
		// color.
		scanner.setDefaultReturnToken(new Token(new TextAttribute(textTools.getColorManager().getColor(colorKey))));
		return scanner;
	}

	@Override
	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
		PresentationReconciler reconciler = new PresentationReconciler();
		// Uses the same partitioning as the document partitioner, so the content types registered
		// below match the partitions it produces.
		reconciler.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
		// getCodeScanner caches its scanner, so every viewer built from the same CobolTextTools
		// shares one code scanner.
		DefaultDamagerRepairer dr = new DefaultDamagerRepairer(textTools.getCodeScanner());
		reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
		reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);
		// Each row pairs a partition type with the color key that paints it.
		String[][] others = {{CobolPartitionScanner.COBOL_IGNORE_AREA, CobolTextTools.COLOR_IGNORE},
				{CobolPartitionScanner.COBOL_SINGLE_LINE_COMMENT, CobolTextTools.COLOR_COMMENT},
				{CobolPartitionScanner.COBOL_STRING, CobolTextTools.COLOR_STRING}};
		for (String[] o : others) {
			// Each type gets its own damager-repairer because each wraps a different single-color
			// scanner.
			dr = new DefaultDamagerRepairer(singleTokenScanner(o[1]));
			reconciler.setDamager(dr, o[0]);
			reconciler.setRepairer(dr, o[0]);
		}
		return reconciler;
	}

	@Override
	public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
		ContentAssistant assistant = new ContentAssistant();
		// The processor is created even without an editor, but it is registered with the editor
		// only when one exists.
		CobolCompletionProcessor processor = new CobolCompletionProcessor(editor);
		if (editor != null) {
			editor.setCompletionProcessor(processor);
		}
		assistant.setContentAssistProcessor(processor, IDocument.DEFAULT_CONTENT_TYPE);
		assistant.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
		// Proposals appear only on an explicit request.
		assistant.enableAutoActivation(false);
		return assistant;
	}

	@Override
	public IAnnotationHover getAnnotationHover(ISourceViewer sourceViewer) {
		return new DefaultAnnotationHover();
	}

	@Override
	public IReconciler getReconciler(ISourceViewer sourceViewer) {
		// Without an editor there are no folding regions to clear, so no reconciler is installed.
		if (editor == null) {
			return null;
		}
		// The true flag makes the reconciler incremental, so each dirty region reaches
		// reconcile(DirtyRegion, IRegion); the other two callbacks do nothing.
		MonoReconciler reconciler = new MonoReconciler(new IReconcilingStrategy() {
			public void setDocument(IDocument document) {
			}

			public void reconcile(DirtyRegion dirtyRegion, IRegion subRegion) {
				editor.clearDirtyCodeFoldRegions(dirtyRegion);
			}

			public void reconcile(IRegion partition) {
			}
		}, true);
		// Reconciling starts 500 ms after edits stop.
		reconciler.setDelay(500);
		return reconciler;
	}
}
