package com.welbenex.ece.internal.ui.wizards;

import com.welbenex.ece.ui.UIPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.widgets.Shell;

/**
 * Writes the entries of an .ear/.war (or of a jar nested in one). The top-level writer writes the
 * archive location of the ArchivePackage; a nested writer collects its entries in memory and, on
 * close, becomes one entry of its parent.
 */
public class JarWriter
{
    private static final String CONFIRM_REPLACE = "JarWriter.confirm_replace"; //$NON-NLS-1$

    private final JarOutputStream fJarOutputStream;
    private final boolean fCompress;
    /**
     * Entry names written by this writer. Each nested jar has its own set.
     */
    private final Set<String> fEntryNames = new HashSet<String>();

    private JarWriter fParent;
    private String fNameInParent;
    private ByteArrayOutputStream fBuffer;

    /**
     * Opens the archive file. An existing file is replaced only when the package allows it or the
     * user agrees; otherwise the export is cancelled.
     */
    public JarWriter(ArchivePackage archivePackage, Shell parent) throws IOException
    {
        File file = archivePackage.getArchiveLocation().toFile();
        // An existing archive is kept unless overwriting is allowed or confirmed. Otherwise the
        // whole export is cancelled.
        if (file.exists() && !archivePackage.allowOverwrite()
                && !archivePackage.queryDialog(parent, UIPlugin.getResourceString(CONFIRM_REPLACE + ".title"),
                        UIPlugin.getFormattedResourceString(CONFIRM_REPLACE + ".msg", file.getPath())))
        {
            throw new OperationCanceledException();
        }
        File dir = file.getParentFile();
        // Creates missing parent folders so the FileOutputStream below can create the file.
        if (dir != null && !dir.exists())
            dir.mkdirs();
        fCompress = archivePackage.isCompressed();
        fJarOutputStream = new JarOutputStream(new FileOutputStream(file));
    }

    /** A jar named <i>name</i> inside the archive of <i>parent</i>. */
    public JarWriter(JarWriter parent, String name, Shell shell) throws IOException
    {
        fParent = parent;
        fNameInParent = name;
        // A nested jar is compressed exactly when its parent is.
        fCompress = parent.fCompress;
        fBuffer = new ByteArrayOutputStream();
        // Nothing reaches the parent until close(); the whole nested jar is held in memory.
        fJarOutputStream = new JarOutputStream(fBuffer);
    }

    public void write(IFile file, IPath destinationPath) throws CoreException, IOException
    {
        InputStream in = file.getContents(true);
        try
        {
            // The workspace file's local timestamp becomes the entry time.
            write(destinationPath, in, file.getLocalTimeStamp());
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Writes one entry. An entry name written before is skipped, so the first content of a name
     * stays in the archive.
     */
    public void write(IPath destinationPath, InputStream contents, long lastModified) throws IOException
    {
        // Drops a leading slash, e.g. "/WEB-INF/web.xml" becomes "WEB-INF/web.xml".
        String name = destinationPath.makeRelative().toString();
        // A duplicate name returns without reading contents; the caller still closes the stream.
        if (!fEntryNames.add(name))
            return;

        // The whole entry is read first because a STORED entry needs its size and CRC set before
        // putNextEntry.
        byte[] data = contents.readAllBytes();
        JarEntry entry = new JarEntry(name);
        // A time of 0 or less leaves the entry undated, and the stream stamps it with the current
        // time.
        if (lastModified > 0)
            entry.setTime(lastModified);
        if (!fCompress)
        {
            CRC32 crc = new CRC32();
            crc.update(data);
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(data.length);
            entry.setCompressedSize(data.length);
            entry.setCrc(crc.getValue());
        }
        fJarOutputStream.putNextEntry(entry);
        fJarOutputStream.write(data);
        fJarOutputStream.closeEntry();
    }

    public void close() throws IOException
    {
        // Closing first writes the nested jar's central directory into the buffer, so the bytes
        // passed to the parent form a complete jar.
        fJarOutputStream.close();
        if (fParent != null)
        {
            // The nested jar becomes a single entry dated now. If the parent already holds that
            // name, it is skipped.
            fParent.write(new Path(fNameInParent),
                    new ByteArrayInputStream(fBuffer.toByteArray()), System.currentTimeMillis());
        }
    }
}
