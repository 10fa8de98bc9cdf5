/*
 * Keeps the COBOL editor's tab image in step with the problem markers on its file. A listener on
 * the plug-in's problem marker manager queues update() when a change set contains the edited file,
 * and setAnnotationModel calls update() for a new input. update() keeps the first title image it
 * sees as the base. It shows a cached overlay for error or warning severity, and the base for
 * anything lower. dispose() removes the listener and frees the two overlays; the base image is not
 * disposed here.
 */
package com.welbenex.ecd.internal.ui.coboleditor;

import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

import com.welbenex.ecd.internal.ui.CobolPlugin;

/**
 * Puts an error or warning overlay on the COBOL editor's tab image while the edited file has
 * problem markers of that severity.
 */
public class CobolEditorErrorTickUpdater {

	private final CobolEditor editor;
	/**
	 * Captured on the first update that gets past the checks and never refreshed; both overlays
	 * are built from it.
	 */
	private Image baseImage;
	private Image errorImage;
	private Image warningImage;
	private final Consumer<Set<IResource>> markerListener = new Consumer<Set<IResource>>() {
		public void accept(Set<IResource> changed) {
			IFile file = getFile();
			if (file != null && changed.contains(file)) {
				// asyncExec runs update on the display thread, where the title image can be
				// changed, instead of inside the listener call.
				Display.getDefault().asyncExec(() -> update());
			}
		}
	};

	public CobolEditorErrorTickUpdater(CobolEditor editor) {
		this.editor = editor;
		// Without a running plug-in no listener is registered, and dispose skips the removal the
		// same way.
		if (CobolPlugin.getDefault() != null) {
			CobolPlugin.getDefault().getProblemMarkerManager().addListener(markerListener);
		}
	}

	IFile getFile() {
		// Inputs that are not IFileEditorInput give null, so update does nothing for them.
		return editor.getEditorInput() instanceof IFileEditorInput ? ((IFileEditorInput) editor.getEditorInput()).getFile() : null;
	}

	/** Called with the annotation model of a new editor input: shows the state of that input. */
	public void setAnnotationModel(IAnnotationModel model) {
		update();
	}

	/** Sets the tab image for the highest problem severity of the file. */
	void update() {
		IFile file = getFile();
		// Returns early for a missing file or for a title image that is absent or disposed, so no
		// overlay is built from it.
		if (file == null || !file.exists() || editor.getTitleImage() == null || editor.getTitleImage().isDisposed()) {
			return;
		}
		if (baseImage == null) {
			baseImage = editor.getTitleImage();
		}
		int severity;
		try {
			// Also counts subtypes of problem markers; DEPTH_ZERO limits the search to the file
			// itself. On failure the image stays as it is.
			severity = file.findMaxProblemSeverity(IMarker.PROBLEM, true, IResource.DEPTH_ZERO);
		} catch (CoreException e) {
			return;
		}
		// Info severity, and the -1 returned when there are no markers, both fall back to the base
		// image.
		Image image = baseImage;
		if (severity == IMarker.SEVERITY_ERROR) {
			if (errorImage == null) {
				errorImage = overlay(ISharedImages.IMG_DEC_FIELD_ERROR);
			}
			image = errorImage;
		} else if (severity == IMarker.SEVERITY_WARNING) {
			if (warningImage == null) {
				warningImage = overlay(ISharedImages.IMG_DEC_FIELD_WARNING);
			}
			image = warningImage;
		}
		// Identity check, so an image that is already shown is not set again.
		if (image != editor.getTitleImage()) {
			editor.updatedTitleImage(image);
		}
	}

	private Image overlay(String decoration) {
		ImageDescriptor desc = PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(decoration);
		// Draws the decoration in the bottom-left corner; the new image belongs to this object
		// until dispose.
		return new DecorationOverlayIcon(baseImage, desc, IDecoration.BOTTOM_LEFT).createImage();
	}

	public void dispose() {
		if (CobolPlugin.getDefault() != null) {
			CobolPlugin.getDefault().getProblemMarkerManager().removeListener(markerListener);
		}
		if (errorImage != null) {
			errorImage.dispose();
		}
		if (warningImage != null) {
			warningImage.dispose();
		}
	}
}
