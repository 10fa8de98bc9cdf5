/*
 * Extends the folding viewer with three pieces of state: the source format, a renumber target
 * bound to this viewer's document, and whether Ctrl is held in its text widget. setFormat replaces
 * the document's partitioner with one built for the new format and redraws, so highlighting
 * follows the format. canRenumber reads the current format, so a switch to free format disables
 * renumbering at once.
 */
package com.welbenex.ecd.internal.ui.coboleditor;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.widgets.Composite;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.ui.text.CobolPartitionScanner;

/**
 * Source viewer of the COBOL editor: a projection (folding) viewer that knows the source format,
 * renumbers the sequence area and tracks whether the Ctrl key is down.
 */
public class CobolSourceViewer extends ProjectionViewer {

	/**
	 * Starts as automatic; the renumber check depends on this value.
	 */
	private int format = CobolEditor.FORMAT_AUTO;
	private boolean ctrlKeyDown;
	private final IRenumberTarget renumberTarget = new IRenumberTarget() {
		public boolean canRenumber() {
			IDocument document = getDocument();
			// Free format has no sequence area, so there is nothing to renumber; having no
			// document also gives false.
			return document != null && !CobolPartitionScanner.isFreeFormat(document, format);
		}

		public int renumber(int start, int increment) throws BadLocationException {
			// Works on whichever document is connected at the time of the call.
			return IRenumberTarget.renumberLines(getDocument(), start, increment);
		}
	};

	public CobolSourceViewer(Composite parent, IVerticalRuler verticalRuler, IOverviewRuler overviewRuler,
			boolean showsAnnotationOverview, int styles) {
		super(parent, verticalRuler, overviewRuler, showsAnnotationOverview, styles);
		getTextWidget().addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
				// Tracks presses of the Ctrl key itself, not Ctrl as a modifier held with another
				// key.
				if (e.keyCode == SWT.CTRL) {
					ctrlKeyDown = true;
				}
			}

			public void keyReleased(KeyEvent e) {
				if (e.keyCode == SWT.CTRL) {
					ctrlKeyDown = false;
				}
			}
		});
	}

	public int getFormat() {
		return format;
	}

	/** Sets the source format (CobolEditor.FORMAT_*) and partitions the document anew for it. */
	public void setFormat(int format) {
		this.format = format;
		IDocument document = getDocument();
		// Without a document or a running plug-in, only the field changes.
		if (document != null && CobolPlugin.getDefault() != null) {
			IDocumentPartitioner old = document.getDocumentPartitioner();
			if (old != null) {
				// Disconnected first so the old partitioner stops following the document before it
				// is replaced.
				old.disconnect();
			}
			IDocumentPartitioner partitioner = CobolPlugin.getDefault().getCobolTextTools().createDocumentPartitioner(format);
			partitioner.connect(document);
			document.setDocumentPartitioner(partitioner);
			// Makes the colouring be recomputed from the new partitions.
			invalidateTextPresentation();
		}
	}

	public IRenumberTarget getRenumberTarget() {
		return renumberTarget;
	}

	public boolean isCtrlKeyDown() {
		return ctrlKeyDown;
	}
}
