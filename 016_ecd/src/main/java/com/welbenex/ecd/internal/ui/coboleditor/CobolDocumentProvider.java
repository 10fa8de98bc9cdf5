package com.welbenex.ecd.internal.ui.coboleditor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.filebuffers.IDocumentSetupParticipant;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.ui.editors.text.ForwardingDocumentProvider;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;

import com.welbenex.ecd.ui.text.CobolTextTools;

/**
 * Document provider of the COBOL editor for workspace files: text file buffers whose documents
 * get the COBOL partitioner, and marker annotation models.
 */
public class CobolDocumentProvider extends TextFileDocumentProvider {

	/** Installs the COBOL partitioner on a new document. */
	static final IDocumentSetupParticipant SETUP = new IDocumentSetupParticipant() {
		public void setup(IDocument document) {
			// An existing partitioner is kept, so running setup again does not replace it.
			if (document.getDocumentPartitioner() == null) {
				IDocumentPartitioner partitioner = new CobolTextTools().createDocumentPartitioner();
				partitioner.connect(document);
				document.setDocumentPartitioner(partitioner);
			}
		}
	};

	public CobolDocumentProvider() {
		// The forwarding provider runs SETUP under the default partitioning on each new document
		// before this provider gets it.
		super(new ForwardingDocumentProvider(IDocumentExtension3.DEFAULT_PARTITIONING, SETUP, new TextFileDocumentProvider()));
	}

	/** Releases the documents still connected, e.g. when the plug-in stops or loses its licence. */
	public void shutdown() {
		List<Object> elements = new ArrayList<Object>();
		// Copied out first because disconnecting removes elements from the set being iterated.
		for (Iterator<?> it = getConnectedElementsIterator(); it.hasNext();) {
			elements.add(it.next());
		}
		for (Object element : elements) {
			// A document connected several times stays until every connection is released, so
			// disconnect repeats until it is gone.
			while (getDocument(element) != null) {
				disconnect(element);
			}
		}
	}
}
