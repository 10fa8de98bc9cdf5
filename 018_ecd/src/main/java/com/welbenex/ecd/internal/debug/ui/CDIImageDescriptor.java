/*
 * Builds a composite icon for a debug element: the base image drawn at full size, with at most one
 * out-of-synch overlay from the Java debugger's image registry in its bottom-left corner. The
 * flags passed in choose the overlay, and equality and hashing use both the base image and the
 * flags, so two requests for the same icon compare equal.
 */
package com.welbenex.ecd.internal.debug.ui;

import org.eclipse.jdt.internal.debug.ui.JavaDebugImages;
import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;

/**
 * A debug element's image with the out-of-synch overlays the model presentation computes.
 */
public class CDIImageDescriptor extends CompositeImageDescriptor {

	/** the element is out of synch with its source */
	public static final int IS_OUT_OF_SYNCH = 0x0001;
	/** the element may be out of synch with its source */
	public static final int MAY_BE_OUT_OF_SYNCH = 0x0002;

	private final ImageDescriptor fBaseImage;
	private final int fFlags;
	private Point fSize;

	public CDIImageDescriptor(ImageDescriptor baseImage, int flags) {
		fBaseImage = baseImage;
		fFlags = flags;
	}

	@Override
	protected Point getSize() {
		// The size is read once, at 100% zoom, and cached; overlay placement below uses it too.
		if (fSize == null) {
			ImageData data = fBaseImage.getImageData(100);
			fSize = new Point(data.width, data.height);
		}
		return fSize;
	}

	@Override
	protected void drawCompositeImage(int width, int height) {
		drawImage(createCachedImageDataProvider(fBaseImage), 0, 0);
		// IS_OUT_OF_SYNCH wins when both bits are set; with neither bit set only the base image is
		// drawn.
		String overlay = (fFlags & IS_OUT_OF_SYNCH) != 0 ? JavaDebugImages.IMG_OVR_OUT_OF_SYNCH
				: (fFlags & MAY_BE_OUT_OF_SYNCH) != 0 ? JavaDebugImages.IMG_OVR_MAY_BE_OUT_OF_SYNCH : null;
		if (overlay != null) {
			ImageDescriptor d = JavaDebugImages.getImageDescriptor(overlay);
			CachedImageDataProvider provider = createCachedImageDataProvider(d);
			// Places the overlay on the bottom edge: a 16-pixel-high base and a 7-pixel-high
			// overlay give y = 9.
			drawImage(provider, 0, getSize().y - provider.getHeight());
		}
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof CDIImageDescriptor)) {
			return false;
		}
		CDIImageDescriptor other = (CDIImageDescriptor) object;
		return fBaseImage.equals(other.fBaseImage) && fFlags == other.fFlags;
	}

	@Override
	public int hashCode() {
		return fBaseImage.hashCode() | fFlags;
	}
}
