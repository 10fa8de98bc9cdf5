package com.welbenex.ecc;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers for the license file.
 */
class HCILicensingFileIO {

	/**
	 * Moves a temporary file over the target, atomically where the file system allows it.
	 *
	 * @param tmp    The temporary file holding the new content.
	 * @param target The file to replace.
	 *
	 * @return true if the target now holds the new content; the temporary file is removed otherwise.
	 */
	static boolean atomicRename(final File tmp, final File target) {
		try {
			try {
				Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.ATOMIC_MOVE);
			} catch (final AtomicMoveNotSupportedException amnse) {
				Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			return true;
		} catch (final IOException | SecurityException e) {
			// On failure the temporary file is deleted so no .tmp files pile up next to the
			// license file.
			tmp.delete();
			return false;
		}
	}
}
