/*
 * Packages a project into an .ear or .war archive. run (interactive, with progress, dialogs and a
 * status) and runBatch (console output) both load the deploy properties file and collect the ear,
 * jar and war folders that sit one level below the project's top-level folders. They then resolve
 * the Java projects named in the "_projects" key, plus the projects those require, and write
 * settings, nested jars, libraries, classes and a license through one outer JarWriter. XML files
 * from those folders go through newConvertedXMLInputStream: convert finds etp/ltp elements,
 * getResolvedData repeats loop bodies once per matching property key, and getResolvedString fills
 * ${...} placeholders before the document is serialized again. Problems collect in fProblems and
 * getStatus summarizes them; fEarWarWriter must exist before any export step and is closed in the
 * finally block of run or runBatch.
 */
package com.welbenex.ece.internal.ui.wizards;

import com.welbenex.ece.ui.UIPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.launching.IRuntimeClasspathEntry;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

/**
 * Builds a .ear/.war file from settings in a ETP project's deploy settings file as well as existing
 * .xml files discovered in resources folders found in the ETP project.
 */
public class ArchiveExportOperation implements IRunnableWithProgress
{
    ////Resources
    private static final String PAGE_ID = "ArchiveExportOperation";//NON-NLS-1$
    /**
     * These are lookup keys handed to UIPlugin.getResourceString or getFormattedResourceString,
     * not the texts shown to the user; each is the class name followed by a suffix.
     */
    private static final String EXPORT_FINISHED_WITH_WARNINGS = "ArchiveExportOperation.export_finished_with_warnings"; //$NON-NLS-1$
    private static final String ARCHIVE_CREATION_FAILED = "ArchiveExportOperation.archive_creation_failed"; //$NON-NLS-1$
    private static final String EXPORTING = "ArchiveExportOperation.exporting"; //$NON-NLS-1$
    private static final String ARCHIVE_CREATION_FAILED_SEE_DETAILS = "ArchiveExportOperation.archive_creation_failed_see_details"; //$NON-NLS-1$
    private static final String UNABLE_TO_CREATE_ARCHIVE = "ArchiveExportOperation.unable_to_create_archive"; //$NON-NLS-1$
    private static final String UNABLE_TO_CLOSE_ARCHIVE = "ArchiveExportOperation.unable_to_close_archive"; //$NON-NLS-1$
    private static final String INVALID_ETP_PROJECT = "ArchiveExportOperation.invalid_etp_project"; //$NON-NLS-1$
    private static final String INVALID_ARCHIVE_LOCATION = "ArchiveExportOperation.invalid_archive_location"; //$NON-NLS-1$
    private static final String FILE_UNSAVED = "ArchiveExportOperation.file_unsaved"; //$NON-NLS-1$
    private static final String GENERATING_EAR_SETTINGS = "ArchiveExportOperation.generating_ear_settings"; //$NON-NLS-1$
    private static final String GENERATING_WAR_SETTINGS = "ArchiveExportOperation.generating_war_settings"; //$NON-NLS-1$
    private static final String GENERATING_WEB_SETTINGS = "ArchiveExportOperation.generating_web_settings"; //$NON-NLS-1$
    private static final String GENERATING_EJB_SETTINGS = "ArchiveExportOperation.generating_ejb_settings"; //$NON-NLS-1$
    private static final String MERGING_APPLICATION_LIBRARIES = "ArchiveExportOperation.merging_application_libraries"; //$NON-NLS-1$
    private static final String MERGING_APPLICATION_CLASSES = "ArchiveExportOperation.merging_application_classes"; //$NON-NLS-1$
    private static final String MERGING_APPLICATION_RESOURCES = "ArchiveExportOperation.merging_application_resources"; //$NON-NLS-1$
    private static final String DEPLOY_LICENSE_EXISTS_TITLE = "ArchiveExportOperation.deploy_license_exists.title"; //$NON-NLS-1$
    private static final String DEPLOY_LICENSE_EXISTS_MSG = "ArchiveExportOperation.deploy_license_exists.msg"; //$NON-NLS-1$

    ////Resources - End

    private static String DEPLOY_SETTINGS_FILENAME = "deploy.properties"; //$NON-NLS-1$
    /**
     * Also compared case-insensitively against entry names in exportApplicationLibraries, so a
     * copied jar's own manifest is skipped in favour of the rewritten one.
     */
    private static final String MANIFEST_FILENAME = "META-INF/MANIFEST.MF";//NON-NLS-1$
    /**
     * Loaded through the class loader afresh for every converted XML file and compiled into
     * Templates in newConvertedXMLInputStream.
     */
    private static final String JUSTIFY_XSLT_RESOURCE = "com/welbenex/ece/internal/ui/wizards/justify.xslt"; //$NON-NLS-1$
    /**
     * "<etp>" and "<ltp>" are both five characters and the end tags both six, so the offset
     * arithmetic in getResolvedData uses the ETP lengths for either kind of tag.
     */
    private static final String ETP_TAG_BEGIN = "<etp>"; //$NON-NLS-1$
    private static final String ETP_TAG_END = "</etp>"; //$NON-NLS-1$
    private static final String LTP_TAG_BEGIN = "<ltp>"; //$NON-NLS-1$
    private static final String LTP_TAG_END = "</ltp>"; //$NON-NLS-1$

    /**
     * Outer archive writer, created at the start of run or runBatch; every export step writes into
     * it directly or through a nested JarWriter built on top of it.
     */
    private JarWriter fEarWarWriter;
    private Shell fParentShell;
    private ArchivePackage fArchivePackage;
    /**
     * Starts at INFO severity; statuses added by addInfo, addWarning and addError raise it, and
     * getStatus chooses its result from that severity.
     */
    private MultiStatus fProblems;

    /**
     * Cache filled by the first getJRELibraryPaths call and returned unchanged for every later
     * project, whichever project is passed.
     */
    private java.util.List<IPath> jreLibraryPaths;
    /**
     * Separator used between manifest header lines and inside wrapped manifest lines.
     */
    private String lineSep = System.getProperty("line.separator", "\n");//NON-NLS-1$//NON-NLS-2$
    private static final int BUFFER_SIZE = 65536;
    /**
     * One buffer reused for every entry copied in exportApplicationLibraries.
     */
    private final byte[] readBuffer = new byte[BUFFER_SIZE];

    /**
     * Replaced by a new factory on each newConvertedXMLInputStream call; getXMLAsString needs it
     * set first, so convert can only run after that method has created it.
     */
    private TransformerFactory transformerFactory;
    /**
     * Built lazily from whichever factory exists on first use and then kept for the life of this
     * object.
     */
    private Transformer stringTransformer;

    /**
     * Shared by all three severities: a message text is recorded once, so the same text reported
     * later at another level is dropped.
     */
    private List<String> messagesTable = new ArrayList<>();
    /**
     * When true, failures to set parser attributes print to standard output instead of the plugin
     * log.
     */
    private boolean isBatchRun = false;

    /**
     * Create an instance of this class ready to execute the export.
     *
     * @param archivePackage
     *            - ArchivePackage (bean) instance
     * @param shell
     *            - The parent shell
     */
    public ArchiveExportOperation(ArchivePackage archivePackage, Shell shell)
    {
        // The static file name is reset because preconditionsOK may have switched it to the
        // fallback name during an earlier export.
        this(shell);
        DEPLOY_SETTINGS_FILENAME = "deploy.properties";
        fArchivePackage = archivePackage;
    }

    /**
     * This constructor is used for batch runs, without a shell.
     */
    public ArchiveExportOperation(ArchivePackage archivePackage)
    {
        // The cast picks the private Shell constructor; a bare null would match both one-argument
        // constructors. With no shell, dialogs and nested writers get no parent window.
        this((Shell) null);
        fArchivePackage = archivePackage;
    }

    private ArchiveExportOperation(Shell parentShell)
    {
        fParentShell = parentShell;
        // A MultiStatus's severity follows its children, so it stays INFO until a warning or error
        // child arrives.
        fProblems = new MultiStatus(UIPlugin.getPluginId(), IStatus.INFO,
                                    UIPlugin.getResourceString(EXPORT_FINISHED_WITH_WARNINGS), null);
    }

    /**
     * Recorded only when there is no package or its info-logging flag is on, and the text is new;
     * every status carries IStatus.INFO as its code whatever its severity.
     */
    protected void addInfo(String error, Throwable t)
    {
        if ((fArchivePackage == null || fArchivePackage.getLogInfo()) && !messagesTable.contains(error))
        {
            messagesTable.add(error);
            fProblems.add(new Status(IStatus.INFO, UIPlugin.getPluginId(), IStatus.INFO, "Info: " + error, t));
        }
    }

    /**
     * Same filter as addInfo, gated by the package's warning flag.
     */
    protected void addWarning(String error, Throwable t)
    {
        if ((fArchivePackage == null || fArchivePackage.getLogWarnings()) && !messagesTable.contains(error))
        {
            messagesTable.add(error);
            fProblems.add(new Status(IStatus.WARNING, UIPlugin.getPluginId(), IStatus.INFO, "Warning: " + error, t));
        }
    }

    /**
     * Same filter as addInfo, gated by the package's error flag; an ERROR child makes getStatus
     * report failure.
     */
    protected void addError(String error, Throwable t)
    {
        if ((fArchivePackage == null || fArchivePackage.getLogErrors()) && !messagesTable.contains(error))
        {
            messagesTable.add(error);
            fProblems.add(new Status(IStatus.ERROR, UIPlugin.getPluginId(), IStatus.INFO, "Error: " + error, t));
        }
    }

    /**
     * Answers the return value of the Run method
     */
    public IStatus getStatus()
    {
        // On errors a new MultiStatus is built from fProblems' children; its severity comes from
        // those children, so it is ERROR even though its code is OK. With only INFO children, or
        // none, the info messages are not returned.
        if (fProblems.getSeverity() == IStatus.ERROR)
        {
            Object[] args = null;
            String message = UIPlugin.getResourceString(ARCHIVE_CREATION_FAILED);
            return new MultiStatus(UIPlugin.getPluginId(), IStatus.OK, fProblems.getChildren(), message, null);
        }
        else if (fProblems.getSeverity() == IStatus.WARNING)
        {
            return fProblems;
        }
        else
        {
            return Status.OK_STATUS;
        }
    }

    /**
     * Builds the manifest text in memory. A null classPath means "application.jar resources.jar";
     * an empty one leaves only the lib/ entries. Example: libraries a/x.jar and b/y.jar with
     * skipIndex 1 and null classPath give "Class-Path: application.jar resources.jar lib/x.jar".
     */
    private InputStream newManifestInputStream(IPath[] appLibraries, int skipIndex, String classPath) throws UnsupportedEncodingException
    {
        String s = "Manifest-Version: 1.0" + lineSep + "Created-By: Elastic Transaction Platform" + lineSep; //$NON-NLS-1$ //$NON-NLS-2$
        if (classPath == null) {
            classPath = "application.jar resources.jar";
        }
        String cp = "Class-Path: " + classPath;

        // skipIndex lets a library's generated manifest leave itself out of its own Class-Path; -1
        // keeps every library.
        if (appLibraries != null)
        {
            int length = appLibraries.length;
            for (int i=0; i<length; i++)
                if (i != skipIndex)
                    cp += " lib/" + appLibraries[i].lastSegment();
        }
        s += wrapManifestLine(cp) + lineSep;
        // The caller owns the returned stream and closes it.
        return new ByteArrayInputStream(s.getBytes("UTF-8")); //$NON-NLS-1$
    }

    /**
     * Splits a manifest header into lines of at most 72 characters; continuation lines start with
     * a space.
     */
    private String wrapManifestLine(String line)
    {
        // Example: a 100-character header gives its first 72 characters, a line break, then a
        // space and the remaining 28. Continuation chunks take 71 characters so that, with the
        // leading space, they also stay at 72.
        StringBuilder sb = new StringBuilder();
        int max = 72;
        while (line.length() > max) {
            // A break just after a high surrogate would split a surrogate pair, so the cut moves
            // one character earlier.
            int end = Character.isHighSurrogate(line.charAt(max - 1)) ? max - 1 : max;
            sb.append(line, 0, end).append(lineSep).append(' ');
            line = line.substring(end);
            max = 71;
        }
        return sb.append(line).toString();
    }

    private void exportManifest(JarWriter writer, IPath[] appLibraries) throws CoreException, IOException
    {
        // Used for the EAR and nested settings jars: the default class path, with every library
        // listed.
        exportManifest(writer, appLibraries, -1, null);
    }

    /**
     * Every manifest entry gets the current time as its modification time, and the stream is
     * closed in finally even when the write fails.
     */
    private void exportManifest(JarWriter writer, IPath[] appLibraries, int skipIndex, String classPath) throws CoreException, IOException
    {
        InputStream stream = null;
        try
        {
            stream = newManifestInputStream(appLibraries, skipIndex, classPath);
            long modtime = System.currentTimeMillis();
            writer.write(new Path(MANIFEST_FILENAME), stream, modtime);
        }
        finally
        {
            if (stream != null) stream.close();
        }
    }

    /**
     * Appends the <i>replacementValue</i> to the end of the <i>prefix</i> if the <i>prefix</i> ends with an at sign '@'
     * Pattern Matching occurs as follows: 1. If the <i>prefix</i> is null then the <i>prefix</i> is returned 2. If the
     * <i>prefix</i> does not contain an at sign then the <i>prefix</i> is returned 3. If the <i>prefix</i> ends with an
     * at sign than the at sign will be stripped off and replaced with the replacement value. ie: MY-XXX,XXX-NUM-@ MY-XXX,XXX-NUM-
     * 4. if the <i>prefix</i> does not end with an at sign but contains an at sign than the replacement value will be
     * placed in place MY-XXX,XXX-NUM-@Z MY-XXX,XXX-NUM-CZ
     *
     * @param prefix
     *            - the good ol' prefix
     * @param replacementValue
     *            - that nice little value you need to put in.
     * @return return the <i>prefix</i> WITH the <i>replacementValue</i>
     */
    private String getResolvedTemplate(String prefix, String replacementValue)
    {
        if (prefix == null) { return prefix; }

        // Only the first '@' is replaced. Example: "DB-@-URL" with "3" gives "DB-3-URL" and "DB-@"
        // with "3" gives "DB-3"; a prefix without '@' comes back unchanged.
        int index = prefix.indexOf('@');

        if (index < 0)
        {
            /*
             * No at sign found
             */
        }
        else if (index == prefix.length() - 1)
        {
            /*
             * ending ON the at sign with nothing after it
             */
            prefix = prefix.substring(0, index) + replacementValue;
        }
        else
        {
            /*
             * ending ON the at sign with something after it
             */
            prefix = prefix.substring(0, index) + replacementValue + prefix.substring(index + 1);
        }

        return prefix;
    }

    /**
     * Returns the part of fullString that stands where '@' is in prefix, or null if the text
     * before or after '@' does not match. Example: prefix "DB-@-URL" and "DB-12-URL" give "12";
     * prefix "DB-@" and "DB-7" give "7"; "DB-12-PORT" gives null.
     */
    private String getTag(String prefix, String fullString)
    {
        int index = prefix.indexOf('@');
        if (index < 0) { return null; }

        int length = index - 0;
        if ((length > 0) && !fullString.startsWith(prefix.substring(0, length)))
        { return null; }

        if (index == prefix.length() - 1)
        { return fullString.substring(index); }

        String s = prefix.substring(index + 1);
        length = fullString.length() - s.length();
        if (!fullString.endsWith(s))
        { return null; }
        else
        {
            return fullString.substring(index, length);
        }
    }

    /**
     * tagsList must be sorted: binary search finds where keys starting with the text before '@'
     * begin, and collection stops at the first key that does not start with that text; keys in
     * between that do not fit the pattern are skipped.
     */
    private String[] getTags(String prefix,List<String> tagsList)
    {
        // Example with sorted keys [DB-1-URL, DB-2-URL, DB-X, OTHER] and prefix "DB-@-URL": the
        // search for "DB-" gives insertion point 0, DB-1-URL yields "1", DB-2-URL yields "2", DB-X
        // fails the "-URL" suffix and is skipped, and OTHER stops the loop. Result: ["1", "2"];
        // null when nothing matches.
        int index = prefix.indexOf('@');
        if (index < 0) { return null; }


        String s = prefix.substring(0,index);
        int pos = Collections.binarySearch(tagsList, s);
        // A miss returns -(insertion point) - 1, so this turns either result into the first index
        // whose key sorts at or after the text before '@'.
        int location = pos < 0 ? -pos - 1 : pos;

        ArrayList<String> list = new ArrayList<String>();
        String tag = null;
        for (int i = location, max = tagsList.size(); i < max; i++)
        {
            tag = tagsList.get(i);
            if (!tag.startsWith(s))
                break;
            tag = getTag(prefix, tag);
            if (tag != null)
                list.add(tag);
        }

        int size = list.size();
        if (size == 0)
            return null;
        else
            return list.toArray(new String[size]);
    }

    /**
     * Replaces each ${key} in s from left to right. Inside a loop (prefix set), "name:..." keys
     * become the current tag and "value" reads the property named by prefix with '@' replaced by
     * tag. With a tag but no prefix the key itself is a template, and otherwise a plain property
     * lookup is made. An unresolved placeholder reports its optional message and uses its
     * alternative, or stays in the text.
     */
    private String getResolvedString(String s, String prefix, String tag, Properties properties)
    {
        // Null or empty input gives "", so callers always get a string back.
        if (s == null || s.length() == 0) {return "";}


        int offset = 0;
        while (true)
        {
            int beginIndex = s.indexOf("${", offset); // a variable
            if (beginIndex < 0) break;
            int endIndex = s.indexOf('}', beginIndex + 2);
            // A "${" with no closing '}' ends the scan, and the rest of the string is returned as
            // it stands.
            if (endIndex < 0) break;
            String key = s.substring(beginIndex + 2, endIndex);
            String alt = null;
            String errLevel = null, errMsg = null;
            // optional suffix: key[level:message;alternative]
            int index = key.indexOf('[');
            // The suffix is parsed only when both ':' and ']' follow the '['; otherwise the whole
            // text, bracket included, is used as the key. Example: "HOST[warn:no host;localhost]"
            // gives key "HOST", level "warn", message "no host" and alternative "localhost".
            if (index >= 0) {
                int colonIndex = key.indexOf(':', index + 1);
                if (colonIndex >= 0) {
                    errLevel = key.substring(index + 1, colonIndex);
                    int closeIndex = key.indexOf(']', colonIndex + 1);
                    if (closeIndex >= 0) {
                        errMsg = key.substring(colonIndex + 1, closeIndex);
                        int altIndex;
                        if ((altIndex = errMsg.indexOf(';')) >= 0) {
                            alt = errMsg.substring(altIndex + 1);
                            errMsg = errMsg.substring(0, altIndex);
                        }
                        key = key.substring(0, index);
                    }
                }
            }
            // Empty rather than null, so the startsWith checks below need no null test; without a
            // suffix no message is reported.
            if (errLevel == null) errLevel = "";
            if (prefix != null && key.startsWith("name:")) {
                // the loop variable is already known, so plain text replacement is enough
                if (tag != null) {
                    // A tag starting with "_" keeps the placeholder text; getResolvedData then
                    // drops that loop iteration because "${" remains in it.
                    if (!tag.startsWith("_")) {
                        key = tag;
                    } else {
                        key = s.substring(beginIndex, endIndex + 1);
                    }
                }
                else if (errLevel.startsWith("info")) {
                    addInfo(errMsg, null);
                    if ((key = alt) == null) {
                        key = s.substring(beginIndex, endIndex + 1);
                    }
                }
                else if (errLevel.startsWith("warn")) {
                    addWarning(errMsg, null);
                    if ((key = alt) == null) {
                        key = s.substring(beginIndex, endIndex + 1);
                    }
                }
                else if (errLevel.startsWith("err")) {
                    addError(errMsg, null);
                    if ((key = alt) == null) {
                        key = s.substring(beginIndex, endIndex + 1);
                    }
                }
                else {
                    key = s.substring(beginIndex, endIndex + 1);
                }
            }
            else if (prefix != null && "value".equalsIgnoreCase(key)) {
                // Example: prefix "DB-@-URL" and tag "2" read property "DB-2-URL".
                key = (String)properties.get(getResolvedTemplate(prefix, tag));
                if ((key) == null) {
                    if (errLevel.startsWith("info")) {
                        addInfo(errMsg, null);
                        if ((key = alt) == null) {
                            key = s.substring(beginIndex, endIndex + 1);
                        }
                    }
                    else if (errLevel.startsWith("warn")) {
                        addWarning(errMsg, null);
                        if ((key = alt) == null) {
                            key = s.substring(beginIndex, endIndex + 1);
                        }
                    }
                    else if (errLevel.startsWith("err")) {
                        addError(errMsg, null);
                        if ((key = alt) == null) {
                            key = s.substring(beginIndex, endIndex + 1);
                        }
                    }
                    else {
                        key = s.substring(beginIndex, endIndex + 1);
                    }
                }
            }
            else if (tag != null) {
                // Example: key "PORT-@" with tag "2" reads "PORT-2". When that lookup fails with
                // no alternative, the whole input comes back unchanged with its "${" still inside,
                // which makes the loop caller discard the result.
                key = (String)properties.get(getResolvedTemplate(key, tag));
                if (key == null) {
                    if (errLevel.startsWith("info")) {
                        addInfo(errMsg, null);
                        if ((key = alt) == null) {
                            return s;
                        }
                    }
                    else if (errLevel.startsWith("warn")) {
                        addWarning(errMsg, null);
                        if ((key = alt) == null) {
                            return s;
                        }
                    }
                    else if (errLevel.startsWith("err")) {
                        addError(errMsg, null);
                        if ((key = alt) == null) {
                            return s;
                        }
                    }
                    else {
                        return s;
                    }
                }
            }
            else if ((key = (String)properties.get(key)) == null) {
                if (errLevel.startsWith("info")) {
                    addInfo(errMsg, null);
                    if ((key = alt) == null) {
                        key = s.substring(beginIndex, endIndex + 1);
                    }
                }
                else if (errLevel.startsWith("warn")) {
                    addWarning(errMsg, null);
                    if ((key = alt) == null) {
                        key = s.substring(beginIndex, endIndex + 1);
                    }
                }
                else if (errLevel.startsWith("err")) {
                    addError(errMsg, null);
                    if ((key = alt) == null) {
                        key = s.substring(beginIndex, endIndex + 1);
                    }
                }
                else {
                    key = s.substring(beginIndex, endIndex + 1);
                }
            }
            // The search resumes two characters past the start of the replacement, or at its end
            // when it is shorter, so a value that itself contains "${" is scanned and resolved again.
            s = s.substring(0, beginIndex) + key + s.substring(endIndex + 1);
            // A kept placeholder is assigned to key, so stepping two characters moves past its
            // "${" and the same placeholder is not matched again; an empty value leaves offset at
            // beginIndex, where the following text now begins.
            offset = beginIndex + Math.min(2, key.length());
        }
        return s;
    }

    /**
     * An <etp> anywhere after off takes precedence; <ltp> is searched for only when no <etp>
     * remains.
     */
    private int indexOfBeginTag(String s, int off)
    {
        int pos = s.indexOf(ETP_TAG_BEGIN, off);
        if (pos >= 0) { return pos; }
        return s.indexOf(LTP_TAG_BEGIN, off);
    }

    /**
     * Same precedence as indexOfBeginTag, for end tags.
     */
    private int indexOfEndTag(String s, int off)
    {
        int pos = s.indexOf(ETP_TAG_END, off);
        if (pos >= 0) { return pos; }
        return s.indexOf(LTP_TAG_END, off);
    }

    /**
     * Works on the serialized text of one element. It finds the first begin tag and its matching
     * end tag, skipping over nested tag pairs, and looks at the first "${" inside. A "${name:...}"
     * key there, outside a loop, turns the body into a loop repeated once per matching property
     * key. Any other content just has its tags stripped and front, body and back resolved
     * separately. Text with no begin tag goes straight to getResolvedString.
     */
    private String getResolvedData(String s, Properties properties, String tag, String namePrefix,List<String> tagsList)
    {
        // Null or blank text is returned as is, so convert's blank check then drops the element.
        if (s == null || s.trim().isEmpty()) {return s;}


        int offset = indexOfBeginTag(s, 0);
        if (offset >= 0) {
            // The start is set one character before the begin tag so that adding the six-character
            // end-tag length lands just past the five-character begin tag; at offset 0 the search
            // starts one character later.
            for (int beginOffset = offset == 0 ? 0 : offset - 1; beginOffset >= 0;) {
                beginOffset += ETP_TAG_END.length();
                int endOffset = indexOfEndTag(s, beginOffset);
                // With no end tag at all, the text is returned unresolved.
                if (endOffset < 0) break;
                int beginOffset2 = indexOfBeginTag(s, beginOffset);

                // A begin tag before the end tag means a nested pair; the search jumps to that
                // pair's end tag and the loop adds six to move past it. If no end tag follows, the
                // offset is -1 and the loop stops.
                if ((beginOffset2 >= 0) && (beginOffset2 <= endOffset)) {
                    // nested tag: continue after its end tag
                    beginOffset = indexOfEndTag(s, beginOffset2 + ETP_TAG_BEGIN.length());
                }
                else {
                    int beginOffset3 = offset + ETP_TAG_BEGIN.length();
                    int endOffset3 = endOffset;
                    int index1 = s.indexOf("${", beginOffset3);
                    // Only a "${" that starts before the matching end tag counts as belonging to
                    // this element's body.
                    if ((index1 >= 0) && (index1 <= endOffset3)) {
                        int endOffset4 = s.indexOf('}', index1+2);
                        if (endOffset4 < 0) {
                            String front = s.substring(0, beginOffset3-ETP_TAG_BEGIN.length());
                            String back = s.substring(endOffset3+ETP_TAG_END.length());
                            String mid = s.substring(beginOffset3, endOffset3);

                            return getResolvedData(front, properties, tag, null, tagsList) +
                                   getResolvedData(mid, properties, tag, null, tagsList) +
                                   getResolvedData(back, properties, tag, null, tagsList);

                        }
                        String key = s.substring(index1 + 2, endOffset4);

                        // A body whose first key is not "name:", or any body met while a loop
                        // prefix is already set, loses its tags and has its three parts resolved
                        // with no prefix.
                        if (namePrefix == null) {
                            if (!key.startsWith("name:")) {
                                String front = s.substring(0, beginOffset3-ETP_TAG_BEGIN.length());
                                String back = s.substring(endOffset3+ETP_TAG_END.length());
                                String mid = s.substring(beginOffset3, endOffset3);

                                return getResolvedData(front, properties, tag, null, tagsList) +
                                       getResolvedData(mid, properties, tag, null, tagsList) +
                                       getResolvedData(back, properties, tag, null, tagsList);
                            }
                        }
                        else {
                            String front = s.substring(0, beginOffset3-ETP_TAG_BEGIN.length());
                            String back = s.substring(endOffset3+ETP_TAG_END.length());
                            String mid = s.substring(beginOffset3, endOffset3);

                            return getResolvedData(front, properties, tag, null, tagsList) +
                                   getResolvedData(mid, properties, tag, null, tagsList) +
                                   getResolvedData(back, properties, tag, null, tagsList);
                        }
                        // loop element, e.g. <etp>${name:PREFIX-@[info:message;alternative]}...</etp>:
                        // the body is repeated for every matching property key
                        namePrefix = key.substring("name:".length()).trim();
                        index1 = namePrefix.indexOf('[');
                        if (index1 >= 0) {
                            namePrefix = namePrefix.substring(0, index1);
                        }
                        String mid = s.substring(beginOffset3, endOffset3);

                        // Tags come in the sorted key order of tagsList, so string order applies:
                        // "10" comes before "2".
                        String[] numbers = getTags(namePrefix,tagsList);
                        StringBuffer sb = new StringBuffer();
                        if (numbers != null) {
                            for (int i=0, length=numbers.length; i<length; i++) {
                                tag = numbers[i];
                                String temp = getResolvedData(mid, properties, tag, namePrefix, tagsList);
                                // An iteration that resolves to blank text or still holds "${" is
                                // left out of the output.
                                if (temp != null && temp.trim().length() != 0 && temp.indexOf("${") < 0)
                                    sb.append(temp);
                            }
                        }
                        String frontString = s.substring(0, beginOffset3-ETP_TAG_BEGIN.length());
                        String loopString = sb.toString();
                        String backString = s.substring(endOffset3+ETP_TAG_END.length());
                        // Example: properties DB-1-URL=a and DB-2-URL=b with
                        // "<etp>${name:DB-@-URL}<u>${value}</u></etp>" give "1<u>a</u>2<u>b</u>",
                        // because the name placeholder becomes each tag and ${value} reads that
                        // tag's property.
                        return printOrNot(getResolvedData(frontString, properties, tag, null, tagsList)) +
                               printOrNot(loopString) +
                               printOrNot(getResolvedData(backString, properties, tag, null, tagsList));
                    }
                    else {
                        // No placeholder in the body: the tags are removed and the body is kept as
                        // resolved text.
                        beginOffset3 = offset + ETP_TAG_BEGIN.length();
                        endOffset3 = endOffset;
                        String front = s.substring(0, beginOffset3-ETP_TAG_BEGIN.length());
                        String back = s.substring(endOffset3+ETP_TAG_END.length());
                        String mid = s.substring(beginOffset3, endOffset3);

                        return getResolvedData(front, properties, tag, null, tagsList) +
                               getResolvedData(mid, properties, tag, null, tagsList) +
                               getResolvedData(back, properties, tag, null, tagsList);

                    }
                }
            }
        }
        else {
            return getResolvedString(s, namePrefix, tag, properties);
        }

        return s;
    }

    /**
     * Returns its argument unchanged.
     */
    private String printOrNot(String s) {
        return s;
    }

    /**
     * The XML declaration is omitted so that the string starts with the element's own tag, which
     * getResolvedData expects at offset 0.
     */
    private String getXMLAsString(Node node) throws Exception
    {
        if (stringTransformer == null) {
            stringTransformer = transformerFactory.newTransformer();
            stringTransformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        }

        StringWriter sw = null;
        try {
            sw = new StringWriter();
            stringTransformer.transform(new DOMSource(node), new StreamResult(sw));
            sw.flush();
            return sw.toString();
        }
        finally {
            if (sw != null) {
                sw.close();
            }
        }
    }

    /**
     * Depth-first search in document order for the first etp or ltp element below parent; it
     * returns on a match before looking inside it, so the outermost such element is found.
     */
    private Node getNextETPNode(Node parent)
    {
        NodeList children = parent.getChildNodes();
        if (children == null) {
            return null;
        }

        int i = 0;
        for (int length=children.getLength(); i<length; i++) {
            Node child = children.item(i);
            if ("etp".equals(child.getNodeName()) || "ltp".equals(child.getNodeName())) {
                return child;
            }
            else if (child.hasChildNodes()) {
                child = getNextETPNode(child);
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Repeats until no etp/ltp element is left. Each one is serialized, resolved against
     * properties and replaced by the nodes parsed from the result.
     */
    private void convert(Document doc, DocumentBuilder docBuilder, Properties properties) throws Exception
    {
        if (doc == null) {
            return;
        }

        // Sorted once per document because getTags relies on binary search; the raw Set cast is
        // needed because the keySet of Properties holds Objects.
        ArrayList<String> tagsList = new ArrayList<String>((Set) properties.keySet());

        Collections.sort(tagsList);

        Node root = doc.getDocumentElement(), node;
        Node parent, nextSibling;
        InputStream is = null;
        Node item;
        Document doc2;
        while ((node = getNextETPNode(root)) != null) {
            parent = node.getParentNode();
            nextSibling = node.getNextSibling();
            // Removing the element first keeps getNextETPNode from finding it again, so the loop
            // ends even when the element is dropped.
            parent.removeChild(node);

            try {
                String s = getXMLAsString(node);
                s = getResolvedData(s, properties, null, null, tagsList);
                if (s == null || s.trim().length() == 0 || s.indexOf("${") >= 0)
                    continue; // unresolved ${...} left: the element is dropped
                // The wrapper turns several top-level nodes or plain text into one well-formed
                // document; only its children are moved into place.
                s = "<fragment>" + s + "</fragment>";
                is = new ByteArrayInputStream(s.getBytes("UTF-8")); //$NON-NLS-1$
                doc2 = docBuilder.parse(is);
                item = doc2.getDocumentElement();
                // Nodes from another document must be imported before they can be inserted into
                // this one.
                item = parent.getOwnerDocument().importNode(item, true);
                // Each child goes before the removed element's old next sibling, or to the end of
                // the parent when it was the last child, so document order is kept.
                while (item.hasChildNodes()) {
                    if (nextSibling != null)
                        parent.insertBefore(item.removeChild(item.getFirstChild()), nextSibling);
                    else
                        parent.appendChild(item.removeChild(item.getFirstChild()));
                }
            }
            finally {
                if (is != null) {
                    is.close();
                }
            }
        }
    }

    /**
     * Parses the workspace file, replaces its etp/ltp elements through convert and serializes it
     * to an in-memory stream that the caller closes. The DOCTYPE is copied to the output so the
     * written descriptor keeps it.
     */
    private InputStream newConvertedXMLInputStream(Properties properties, IFile xmlFile) throws Exception
    {
        ByteArrayOutputStream out = null;
        FileInputStream fis = null;
        InputStream xsltInStream = null;
        StringWriter sw = null;
        try {
            DocumentBuilder docBuilder;
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Coalescing merges CDATA into neighbouring text, so template text reaches
            // getXMLAsString as ordinary text nodes.
            factory.setCoalescing(true);
            factory.setValidating(false);
            factory.setIgnoringElementContentWhitespace(false);
            // don't load external DTDs; not every parser supports these attributes
            try {
                // Stops the parser from fetching external DTDs; parsers that reject the attribute
                // only log the failure, and parsing continues.
                factory.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd", Boolean.FALSE);
            }
            catch (Exception e) {
                if (isBatchRun) {
                    System.out.println(e.getMessage());
                }
                else {
                    UIPlugin.log(e);
                }
            }
            try {
                factory.setAttribute("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", Boolean.FALSE);
            }
            catch (Exception e) {
                if (isBatchRun) {
                    System.out.println(e.getMessage());
                }
                else {
                    UIPlugin.log(e);
                }
            }

            docBuilder = factory.newDocumentBuilder();

            // A fresh factory on every call; getXMLAsString, called from convert below, depends on
            // it.
            transformerFactory = TransformerFactory.newInstance();

            xsltInStream = getClass().getClassLoader().getResourceAsStream(JUSTIFY_XSLT_RESOURCE);
            Templates templates = transformerFactory.newTemplates(new StreamSource(xsltInStream));
            Transformer transformer = templates.newTransformer();
            transformer.setOutputProperty(OutputKeys.METHOD, "xml"); //$NON-NLS-1$
            transformer.setOutputProperty(OutputKeys.MEDIA_TYPE, "text/xml"); //$NON-NLS-1$
            transformer.setOutputProperty(OutputKeys.INDENT, "no"); //$NON-NLS-1$
            transformer.setOutputProperty(OutputKeys.VERSION, "1.0"); //$NON-NLS-1$
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$

            fis = new FileInputStream(xmlFile.getLocation().toFile());
            Document doc = docBuilder.parse(fis);

            DocumentType docType = doc.getDoctype();
            if (docType != null) {
                String publicId = docType.getPublicId();
                String systemId = docType.getSystemId();
                if (publicId != null)
                    transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, publicId);
                transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, systemId);
            }

            // Runs after the DOCTYPE is read and before serialization, so the output holds the
            // resolved nodes.
            convert(doc, docBuilder, properties);

            String xmlData = doc.getTextContent();
// Geronimo descriptors are written with a plain transformer instead of the justify stylesheet
if (xmlFile.getName().contains("geronimo")) {
    Transformer transformer1 = TransformerFactory.newInstance().newTransformer();
    transformer1.setOutputProperty(OutputKeys.INDENT, "no"); //$NON-NLS-1$
    transformer1.setOutputProperty(OutputKeys.METHOD, "xml"); //$NON-NLS-1$
    transformer1.setOutputProperty(OutputKeys.MEDIA_TYPE, "text/xml"); //$NON-NLS-1$
    transformer1.setOutputProperty(OutputKeys.VERSION, "1.0"); //$NON-NLS-1$
    transformer1.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$
    
    if (docType != null) {
        String publicId = docType.getPublicId();
        String systemId = docType.getSystemId();
        if (publicId != null)
            transformer1.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, publicId);
        transformer1.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, systemId);
    }
    
    try {
        out = new ByteArrayOutputStream();
        transformer1.transform(new DOMSource(doc), new StreamResult(out));
        // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the whole
        // document.
        try {
            out.close();
        }
        catch (Exception e) {
            // ignored
        }
        return new ByteArrayInputStream(out.toByteArray());
    }
    finally {
        if (out != null) {
            out.close();
        }
    }
}

            // All other files are serialized through the justify stylesheet set up above.
            try {
                out = new ByteArrayOutputStream();
                transformer.transform(new DOMSource(doc), new StreamResult(out));
                try {
                    out.close();
                }
                catch (Exception e) {
                    // ignored
                }
                return new ByteArrayInputStream(out.toByteArray());
            }
            finally {
                if (out != null) {
                    out.close();
                }
            }
        }
        finally {
            // Closed in this order whether serialization succeeded or threw.
            if (xsltInStream != null) {
                xsltInStream.close();
            }
            if (sw != null) {
                sw.close();
            }
            if (fis != null) {
                fis.close();
            }
        }
    }

    /**
     * Flattens a container into its non-folder members, descending into every folder whatever its
     * name.
     */
    private List<IResource> getAllResources(IContainer parent) throws CoreException
    {
        ArrayList<IResource> list = new ArrayList<IResource>();

        IResource[] resources = parent.members();
        int length = resources == null ? 0 : resources.length;

        for (int i = 0; i < length; i++) {
            IResource resource = resources[i];
            if (resource.getType() == IResource.FOLDER) {
                list.addAll(getAllResources((IFolder) resource));
            }
            else {
                list.add(resource);
            }
        }

        return list;
    }

    /**
     * Collects files under each root folder; folders named "cvs" in any case are skipped when they
     * sit directly under a root, while deeper ones go through the other overload.
     */
    private List<IResource> getAllResources(List<IFolder> folders) throws CoreException
    {
        ArrayList<IResource> list = new ArrayList<IResource>();
        IResource[] resources;
        int i, length;

        for (int j=0, max=folders.size(); j<max; j++) {
            resources = folders.get(j).members();
            length = resources == null ? 0 : resources.length;

            for (i = 0; i < length; i++) {
                IResource resource = resources[i];
                if (resource.getType() == IResource.FOLDER) {
                    if (!"cvs".equalsIgnoreCase(resource.getName()))
                    {
                        list.addAll(getAllResources((IFolder) resource));
                    }
                }
                else {
                    list.add(resource);
                }
            }
        }

        return list;
    }

    /**
     * Writes the EAR's top-level manifest, listing every library, and then the files of all ear
     * folders at the archive root.
     */
    private void exportEARSettings(Properties properties, List<IFolder> earFolderList, IPath[] appLibraries, IProgressMonitor pm) throws Exception
    {
        if (pm != null) {
            pm.subTask(UIPlugin.getResourceString(GENERATING_EAR_SETTINGS));
        }

        exportManifest(fEarWarWriter, appLibraries);

        InputStream stream = null;
        List<IResource> resources = getAllResources(earFolderList);
        long modtime = System.currentTimeMillis();
        for (Iterator<IResource> iter = resources.iterator(); iter.hasNext();)
        {
            IResource resource = iter.next();
            // removeFirstSegments(2) drops the top-level folder and the "ear" folder:
            // "conf/ear/META-INF/application.xml" becomes "META-INF/application.xml". XML files
            // are templated; others are copied unchanged.
            if (resource.getType() == IResource.FILE)
            {
                if ("xml".equalsIgnoreCase(resource.getFileExtension()))
                {
                    if (pm != null) {
                        pm.subTask(resource.getName());
                    }
                    try
                    {
                        stream = newConvertedXMLInputStream(properties, (IFile) resource);
                        fEarWarWriter.write(resource.getProjectRelativePath().removeFirstSegments(2), stream, modtime);
                    }
                    finally
                    {
                        if (stream != null) stream.close();
                    }
                } else
                {
                    fEarWarWriter.write((IFile) resource, resource.getProjectRelativePath().removeFirstSegments(2));
                }
            }
        }
    }

    /**
     * The WAR manifest gets an empty class path and no library entries, since WAR libraries go to
     * WEB-INF/lib.
     */
    private void exportWARSettings(Properties properties, List<IFolder> warFolderList, IPath[] appLibraries, IProgressMonitor pm) throws Exception {
        if (pm != null) {
            pm.subTask(UIPlugin.getResourceString(GENERATING_WAR_SETTINGS));
        }

        exportManifest(fEarWarWriter, null, -1, "");

        InputStream stream = null;
        List<IResource> resources = getAllResources(warFolderList);
        long modtime = System.currentTimeMillis();

        for (Iterator<IResource> iter = resources.iterator(); iter.hasNext();) {
            IResource resource = iter.next();
            if (resource.getType() == IResource.FILE)
            {
                if ("xml".equalsIgnoreCase(resource.getFileExtension())) {
                    if (pm != null) {
                        pm.subTask(resource.getName());
                    }

                    try {
                        // With deploy.properties kept outside the archive, context.xml (TomCat)
                        // and jboss-deployment-structure.xml (WildFly) are resolved against a
                        // one-key Properties holding only the external location; other files in
                        // them resolve nothing else.
                        if (fArchivePackage.cloudDeploy == false && fArchivePackage.deployPropLoc() == 1) {
                            // deploy.properties is placed outside the archive

                            if (fArchivePackage.getDeployPropServer().equals("TomCat") && resource.getName().equals("context.xml")) {
                                // Backslashes become forward slashes so the path written into
                                // context.xml has one separator style.
                                Properties extPropPath = new Properties();
                                extPropPath.put("external_properties_path", fArchivePackage.getDeployPropLoc().replace('\\','/'));
                                stream = newConvertedXMLInputStream(extPropPath, (IFile) resource);
                            } else if (fArchivePackage.getDeployPropServer().equals("WildFly") && resource.getName().equals("jboss-deployment-structure.xml")) {
                                Properties extPropPath = new Properties();
                                // Example: app name "shop" gives "com.shop.configuration", the
                                // module name that run writes into module.xml.
                                extPropPath.put("external_config_path", "com." + fArchivePackage.getDeployPropAppName() + ".configuration");
                                stream = newConvertedXMLInputStream(extPropPath, (IFile) resource);
                            } else {
                                stream = newConvertedXMLInputStream(properties, (IFile) resource);
                            }
                        } else if (fArchivePackage.cloudDeploy == false && fArchivePackage.deployPropLoc() == 2) {
                            // make the deploy.properties location available to the descriptors
                            properties.put("deploy_prop_location", fArchivePackage.getDeployPropLoc());
                            // The key is added to the shared deployProperties, so every XML file
                            // converted after this one also sees it.
                            stream = newConvertedXMLInputStream(properties, (IFile) resource);
                        } else {
                            stream = newConvertedXMLInputStream(properties, (IFile) resource);
                        }
                        // Paths drop the top-level folder and "war", as in exportEARSettings.
                        fEarWarWriter.write(resource.getProjectRelativePath().removeFirstSegments(2), stream, modtime);
                    } finally {
                        if (stream != null) {
                            stream.close();
                        }
                    }

                } else {
                    fEarWarWriter.write((IFile) resource, resource.getProjectRelativePath().removeFirstSegments(2));
                }
            }
        }
    }

    /**
     * Builds ejb_settings.jar inside the outer archive from the files of every jar folder, with a
     * manifest that lists all libraries.
     */
    private void exportEJBSettings(Properties properties, List<IFolder> jarFolderList, IPath[] appLibraries, IProgressMonitor pm) throws Exception
    {
        if (pm != null) {
            pm.subTask(UIPlugin.getResourceString(GENERATING_EJB_SETTINGS));
        }

        InputStream stream = null;
        List<IResource> resources = getAllResources(jarFolderList);
        long modtime = System.currentTimeMillis();
        JarWriter writer = null;
        try
        {
            // The nested writer is closed in finally, also on failure, before the next step writes
            // to the outer archive.
            writer = new JarWriter(fEarWarWriter, "ejb_settings.jar",fParentShell);

            exportManifest(writer, appLibraries);

            for (Iterator<IResource> iter = resources.iterator(); iter.hasNext();)
            {
                IResource resource = iter.next();
                if (resource.getType() == IResource.FILE)
                {
                    if ("xml".equalsIgnoreCase(resource.getFileExtension()))
                    {
                        if (pm != null) pm.subTask(resource.getName());
                        try
                        {
                            stream = newConvertedXMLInputStream(properties, (IFile) resource);
                            writer.write(resource.getProjectRelativePath().removeFirstSegments(2), stream, modtime);
                        }
                        finally
                        {
                            if (stream != null) stream.close();
                        }
                    }
                    else
                    {
                        writer.write((IFile) resource, resource.getProjectRelativePath().removeFirstSegments(2));
                    }
                }
            }
        }
        finally
        {
            if (writer != null) writer.close();
        }
    }
    /**
     * Builds web_settings.war inside the EAR from the war folders, in the same way
     * exportEJBSettings builds ejb_settings.jar.
     */
    private void exportWebSettings(Properties properties, List<IFolder> warFolderList, IPath[] appLibraries, IProgressMonitor pm) throws Exception
    {
        if (pm != null) {
            pm.subTask(UIPlugin.getResourceString(GENERATING_WEB_SETTINGS));
        }

        InputStream stream = null;
        List<IResource> resources = getAllResources(warFolderList);
        long modtime = System.currentTimeMillis();
        JarWriter writer = null;
        try
        {
            writer = new JarWriter(fEarWarWriter, "web_settings.war",fParentShell);

            exportManifest(writer, appLibraries);

            for (Iterator<IResource> iter = resources.iterator(); iter.hasNext();)
            {
                IResource resource = iter.next();
                if (resource.getType() == IResource.FILE)
                {
                    if ("xml".equalsIgnoreCase(resource.getFileExtension()))
                    {
                        if (pm != null) pm.subTask(resource.getName());
                        try
                        {
                            stream = newConvertedXMLInputStream(properties, (IFile) resource);
                            writer.write(resource.getProjectRelativePath().removeFirstSegments(2), stream, modtime);
                        }
                        finally
                        {
                            if (stream != null) stream.close();
                        }
                    }
                    else
                    {
                        writer.write((IFile) resource, resource.getProjectRelativePath().removeFirstSegments(2));
                    }
                }
            }
        }
        finally
        {
            if (writer != null) writer.close();
        }
    }

    /**
     * Resolves every non-user entry of the project's unresolved runtime class path, which covers
     * the JRE container. An entry that resolves to nothing adds its own path. The list is cached
     * in jreLibraryPaths, already set before the null check, so a null class path still leaves an
     * empty cache for later calls.
     */
    private java.util.List<IPath> getJRELibraryPaths(IJavaProject javaProject) throws CoreException
    {
        if (jreLibraryPaths != null) {
            return jreLibraryPaths;
        }

        jreLibraryPaths = new ArrayList<IPath>();
        IRuntimeClasspathEntry[] cleanClasspaths;
        IRuntimeClasspathEntry[] runtimeClasspaths = JavaRuntime.computeUnresolvedRuntimeClasspath(javaProject);
        if (runtimeClasspaths == null) { return null; }
        for (IRuntimeClasspathEntry runtimeClasspath : runtimeClasspaths) {
            if (runtimeClasspath.getClasspathProperty() != IRuntimeClasspathEntry.USER_CLASSES) {
                cleanClasspaths = JavaRuntime.resolveRuntimeClasspathEntry(runtimeClasspath, javaProject);
                if (cleanClasspaths == null || cleanClasspaths.length == 0) {
                    jreLibraryPaths.add(runtimeClasspath.getPath());
                }

                int i = 0;
                for (int length=cleanClasspaths.length; i<length; i++) {
                    jreLibraryPaths.add(cleanClasspaths[i].getPath());
                }
            }
        }

        return jreLibraryPaths;
    }

    /**
     * Matches by exact path equality, so the same jar reached by another path is not treated as
     * part of the JRE.
     */
    private boolean isJRELibrary(IJavaProject project, IClasspathEntry entry) throws CoreException
    {
        java.util.List<IPath> paths = getJRELibraryPaths(project);
        return paths.contains(entry.getPath());
    }

    /**
     * Adds each named project and, recursively, the projects it requires. Each project appears
     * once, however many routes reach it. Returns null when nothing is found.
     */
    private IJavaProject[] getJavaProjects(String[] projectNames) throws JavaModelException
    {
        // Null input returns null, and so does a list that finds no projects; the recursion, not
        // this method, stops repeats.
        if (projectNames == null) {return null;}

        List<IJavaProject> javaProjects = new ArrayList<IJavaProject>();
        IJavaModel javaModel = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot());
        addRequiredJavaProjects(javaModel, projectNames, javaProjects);

        int length = javaProjects.size();
        if (length == 0) {
            return null;
        }
        else {
            return javaProjects.toArray(new IJavaProject[length]);
        }
    }

    private void addRequiredJavaProjects(IJavaModel javaModel, String[] projectNames, List<IJavaProject> javaProjects) throws JavaModelException
    {
        for (String projectName : projectNames) {
            IJavaProject javaProject = javaModel.getJavaProject(projectName);
            // The contains check stops the recursion from revisiting a project and ends cycles in
            // required-project chains.
            if (javaProject != null && !javaProjects.contains(javaProject)) {
                javaProjects.add(javaProject);
                String[] levels = javaProject.getRequiredProjectNames();
                if (levels != null && levels.length > 0) {
                    addRequiredJavaProjects(javaModel, levels, javaProjects);
                }
            }
        }
    }

    /**
     * Gathers library entries from each project's resolved class path, leaving out JRE libraries.
     * A project whose class path cannot be resolved is skipped. The HashSet removes duplicates, so
     * the array order is not fixed; it sets the order of Class-Path entries and the indexes used
     * for skipIndex.
     */
    private IPath[] getApplicationLibraries(IJavaProject[] javaProjects) throws CoreException
    {
        if (javaProjects == null) return null;

        Set<IPath> libraries = new HashSet<IPath>();
        IClasspathEntry[] classpathEntries;
        int i, length;
        IClasspathEntry entry;
        for (IJavaProject javaProject : javaProjects)
        {
            classpathEntries = null;
            try
            {
                // true ignores entries that cannot be resolved instead of failing the whole call.
                classpathEntries = javaProject.getResolvedClasspath(true);
            }
            catch (JavaModelException e)
            {
            }

            if (classpathEntries == null)
                continue;

            for (i = 0, length = classpathEntries.length; i < length; i++)
            {
                entry = classpathEntries[i];
                if (entry != null && entry.getEntryKind() == IClasspathEntry.CPE_LIBRARY && !isJRELibrary(javaProject, entry))
                {
                    libraries.add(new Path(entry.getPath().makeAbsolute().toOSString()));
                }
            }
        }

        // Returns an empty array, not null, when the projects have no libraries.
        return libraries.toArray(new IPath[libraries.size()]);
    }

    /**
     * Copies each library into the archive. Jars are rewritten with a new manifest; other files
     * are copied as they are, and directories are skipped. A library that cannot be found on disk
     * throws IOException, which ends the export.
     */
    private void exportApplicationLibraries(IPath[] appLibraries, IProgressMonitor pm) throws CoreException, IOException
    {
        if (appLibraries == null) return;

        if (pm != null)
            pm.subTask(UIPlugin.getResourceString(MERGING_APPLICATION_LIBRARIES));

        Manifest manifest = null;
        InputStream stream = null;

        for (int j = 0, length = appLibraries.length; j < length; j++)
        {
            IPath libPath = appLibraries[j];
            String fileName = libPath.lastSegment();
            long modtime = System.currentTimeMillis();

            try
            {
                String location = libPath.makeAbsolute().toOSString();
                File file = new File(location);
                if (file == null || !file.exists()) {
                    // Second try: the path is taken as relative to the workspace root, e.g.
                    // "/libproj/x.jar" becomes "<workspace>/libproj/x.jar".
                    location = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString() + File.separator +libPath.makeRelative().toOSString();
                    file = new File(location);
                }
                if ((file == null || !file.exists())) {
                    // Third try: the first segment names a project whose location may lie outside
                    // the workspace, and the rest of the path is resolved against that location.
                    String projectName = libPath.segment(0);
                    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
                    if (project != null && project.getLocation() != null) {
                        location = project.getLocation().toOSString() + File.separator + libPath.removeFirstSegments(1).toOSString();
                        file = new File(location);
                    }
                }
                if (file == null || !file.exists())
                    throw new IOException("Can't find"+" " + fileName + " " + "in current workspace or imported project location. (Looking for "+libPath.makeAbsolute().toOSString());

                if ("jar".equals(libPath.getFileExtension())) //$NON-NLS-1$
                {
                    if (pm != null) pm.subTask(libPath.lastSegment());
                    JarFile jarLibrary = new JarFile(location, false); // no signature verification
                    Manifest tmpManifest = jarLibrary.getManifest();
                    if (tmpManifest != null)
                    {
                        // An existing Class-Path keeps its entries and gains the two archive jars:
                        // "a.jar" becomes "a.jar application.jar resources.jar".
                        String origCP = tmpManifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
                        manifest = new Manifest(tmpManifest);
                        //Add our CP reference to manifest
                        String classpath =  (origCP == null || origCP.trim().length() == 0) ? "application.jar resources.jar" : origCP + " " + "application.jar resources.jar";
                        manifest.getMainAttributes().putValue(Attributes.Name.CLASS_PATH.toString(), classpath);
                    }
                    else
                    {
                        try
                        {
                            // A jar without a manifest gets a generated one that lists every other
                            // library; index j keeps it from listing itself.
                            manifest = new Manifest(stream = newManifestInputStream(appLibraries, j, null));
                        }
                        finally
                        {
                            if (stream != null) stream.close();
                        }
                    }
                    ByteArrayOutputStream tmpOut = new ByteArrayOutputStream();
                    JarOutputStream jarOut = new JarOutputStream(tmpOut, manifest);
                    for (Enumeration<JarEntry> entries = jarLibrary.entries(); entries.hasMoreElements();)
                    {
                        ZipEntry entry = entries.nextElement();
                        //Skip the manifest for this as already set it.
                        if (MANIFEST_FILENAME.equalsIgnoreCase(entry.getName())) continue;
                        JarEntry outEntry = new JarEntry(entry);
                        jarOut.putNextEntry(outEntry);
                        InputStream in = jarLibrary.getInputStream(entry);
                        int len;
                        while ((len = in.read(readBuffer, 0, BUFFER_SIZE)) > 0)
                        {
                            jarOut.write(readBuffer, 0, len);
                        }
                    }
                    jarOut.close();
                    try
                    {
                        tmpOut.close();
                    }
                    catch (Exception e)
                    { // ignored
                    }
                    jarLibrary.close();
                    stream = new ByteArrayInputStream(tmpOut.toByteArray());
                    String archiveLibraryName = fileName;
                    // EAR libraries go to lib/, WAR libraries to WEB-INF/lib/, and any other
                    // archive keeps the file name at the root.
                    if (fArchivePackage.generateEAR()) {
                        archiveLibraryName = "lib" + File.separator + archiveLibraryName;
                    } else if (fArchivePackage.generateWAR()) {
                        archiveLibraryName = "WEB-INF" + File.separator + "lib" + File.separator + archiveLibraryName;
                    }
                    fEarWarWriter.write(new Path(archiveLibraryName), stream, modtime);
                }
                else if (file.isFile())
                {
                    stream = new FileInputStream(location);
                    // Non-jar files go to lib/ in both EAR and WAR archives.
                    fEarWarWriter.write(new Path("lib" + File.separator + fileName), stream, modtime);
                }
                else if (file.isDirectory())
                {
                    //Do NOT attempt to embed-in a directory
                    stream = null; // skip this item
                }
            }
            finally
            {
                if (stream != null) stream.close();
            }
        }
    }

    /**
     * Builds application.jar inside the EAR. Its manifest points to resources.jar and every
     * library, and it holds the class files found directly in each project's output folder.
     */
    private void exportApplication(IJavaProject[] javaProjects, IPath[] appLibraries, IProgressMonitor pm) throws CoreException, IOException, InterruptedException
    {
        JarWriter writer = null;
        if (pm != null) pm.subTask(UIPlugin.getResourceString(MERGING_APPLICATION_CLASSES));
        try
        {
            writer = new JarWriter(fEarWarWriter, "application.jar",fParentShell);

            // Written before the null check, so application.jar holds a manifest even when no
            // projects were found.
            exportManifest(writer, appLibraries, -1, "resources.jar");

            if (javaProjects == null) return;

            IWorkspaceRoot workspace = ResourcesPlugin.getWorkspace().getRoot();
            IResource[] cData;
            for (IJavaProject javaProject : javaProjects)
            {
                // members() returns direct children only; class files in package subfolders are
                // not entered here.
                cData = workspace.getFolder(javaProject.getOutputLocation()).members();
                if (cData == null) continue;
                for (IResource classFile : cData)
                {
                    if (classFile.getType() == IResource.FILE && "class".equals(classFile.getFileExtension())) //$NON-NLS-1$
                    {
                        if (pm != null) pm.subTask(classFile.getName());
                        // One segment is removed, so "bin/Foo.class" becomes "Foo.class".
                        writer.write((IFile) classFile, classFile.getProjectRelativePath().removeFirstSegments(1));
                    }
                }
            }
        }
        finally
        {
            if (writer != null) writer.close();
        }
    }

    /**
     * For WAR archives the output folders are copied recursively under WEB-INF/classes rather than
     * into a nested jar.
     */
    private void exportApplicationInWar(IJavaProject[] javaProjects, IPath[] appLibraries, IProgressMonitor pm) throws
            CoreException, IOException, InterruptedException {
        if (pm != null) pm.subTask(UIPlugin.getResourceString(MERGING_APPLICATION_CLASSES));

        if (javaProjects == null) return;

        IWorkspaceRoot workspace = ResourcesPlugin.getWorkspace().getRoot();
        IFolder folder;
        for (IJavaProject javaProject : javaProjects) {
            folder = workspace.getFolder(javaProject.getOutputLocation());
            if (folder.members() != null) {
                processContainer(pm, folder, 0);
            }
        }
    }

    // Process the contents of all members in the container in question
    private int processContainer(IProgressMonitor pm, IContainer packageFolder, int depth)
            throws IOException, CoreException {
        // Walks the container recursively. Files starting with "." and .omap files are skipped,
        // and .smap files are skipped unless the package includes them. The return value is the
        // number of direct members.
        IResource[] packageFiles = packageFolder.members();
        for (IResource packageFile : packageFiles) {
            if (packageFile instanceof IFile) {
                IFile file = (IFile) packageFile;
                if(file.getName().startsWith("."))
                {
                    continue;
                }

                if (!fArchivePackage.getIncludeSmap() && "smap".equals(file.getFileExtension())) {
                    continue;
                }

                if ("omap".equals(file.getFileExtension())) {
                    continue;
                }

                if (pm != null) pm.subTask(file.getName());
                IPath p = file.getProjectRelativePath().removeFirstSegments(1); // e.g. bin/com/foo/foo.class ==> com/foo/foo.class
                Path relPath = null; // relPath will be assigned in both remaining if clauses.
                // Files directly in the output folder (depth 0) keep only their name. Deeper files
                // keep their project-relative path minus its first segment, so only a one-segment
                // output folder name is stripped from it.
                if (depth > 0) {
                    relPath = new Path("WEB-INF" + File.separator + "classes" + File.separator + p.toString());
                } else {
                    relPath = new Path("WEB-INF" + File.separator + "classes" + File.separator + p.lastSegment());
                }
                fEarWarWriter.write(file, relPath);
            } else if (packageFile instanceof IContainer) {
                processContainer(pm, (IContainer) packageFile, depth+1);
            }
        }
        return packageFiles.length;
    }

    /**
     * Builds resources.jar inside the EAR from the non-class files directly in each output folder;
     * no manifest is written to it.
     */
    private void exportResources(IJavaProject[] javaProjects, IProgressMonitor pm) throws CoreException,
            IOException, InterruptedException
    {
        JarWriter writer = null;
        if (pm != null) pm.subTask(UIPlugin.getResourceString(MERGING_APPLICATION_RESOURCES));
        try
        {
            writer = new JarWriter(fEarWarWriter, "resources.jar",fParentShell);

            // Returning inside try still runs finally, so an empty resources.jar is closed
            // properly.
            if (javaProjects == null) return;

            IWorkspaceRoot workspace = ResourcesPlugin.getWorkspace().getRoot();
            IResource[] resourceData;
            for (IJavaProject javaProject : javaProjects)
            {
                resourceData = workspace.getFolder(javaProject.getOutputLocation()).members();
                if (resourceData == null) continue;
                String ext;
                for (IResource resource : resourceData)
                {
                    ext = resource.getFileExtension();
                    if (resource.getType() == IResource.FILE)
                    {
                        // smap files are only included if the smap option is on
                        if ("smap".equals(ext)) {
                            if (fArchivePackage.getIncludeSmap()) {
                                if (pm != null) {
                                    pm.subTask(resource.getName());
                                }
                                // smap files are stored under their bare name at the jar root.
                                writer.write((IFile) resource, new Path(resource.getName()));

                            }
                        }
                        else if (!"class".equals(ext) && !"omap".equals(ext)) {
                            if (pm != null) pm.subTask(resource.getName());
                            writer.write((IFile) resource, resource.getProjectRelativePath().removeFirstSegments(1));
                        }
                    }
                }
            }
        }
        finally
        {
            if (writer != null) writer.close();
        }
    }

    private void exportDeployLicense(IProgressMonitor pm) throws CoreException, IOException, InterruptedException {
        // lastSegment() is null for a path with no segments, which means no license was chosen.
        if (fArchivePackage.licenseLocation.lastSegment() != null) {

            IProject project = fArchivePackage.getArchiveETPProject();
            IFile linkedFile = project.getFile(fArchivePackage.licenseLocation.lastSegment());

            try {
                // A link named after the license file is created in the project root, so the file
                // outside the workspace can be written as an IFile. A failure is logged and shown,
                // and the export continues.
                linkedFile.createLink(
                            fArchivePackage.licenseLocation,
                            4352,
                            null);
            } catch (CoreException ex) {
                UIPlugin.log(ex);
                MessageDialog.openError(fParentShell, "Export Archive", "Failed to include deploy license in archive - see Error Log");
            }

            IResource resource = project.findMember(fArchivePackage.licenseLocation.lastSegment());
            // "/proj/license.properties" becomes "license.properties", so the first copy sits at
            // the archive root.
            IPath p = resource.getFullPath().removeFirstSegments(1);
            fEarWarWriter.write((IFile)resource, p);

            // Write the deploy license to WEB-INF/classes too
            String archiveLibraryPath = "WEB-INF" + File.separator + "classes" + File.separator + p;
            fEarWarWriter.write((IFile)resource, new Path(archiveLibraryPath));
        }
    }

    /**
     * Splits on commas without trimming: "a, b" gives ["a", " b"], and the space then becomes part
     * of the project name looked up. Null or blank input gives null.
     */
    private String[] getArrayFromCommaSeparatedList(String str) {
        if (str == null || str.trim().length() == 0) {return null;}


        StringTokenizer st = new StringTokenizer(str, ",");//NON-NLS-1$
        List<String> list = new ArrayList<String>();
        while (st.hasMoreElements()) {
            list.add((String) st.nextElement());
        }

        int length = list.size();
        // Input made only of commas, such as ",,", yields no tokens, so the original string is
        // returned as the single element.
        if (length == 0) {
            return new String[] {str};
        }
        else {
            String[] array = new String[length];
            list.toArray(array);
            return array;
        }
    }

    /**
     * Completes the export process, converting the deploy properties file and packaging the .ear/.war File.
     *
     * @param pm
     *            the progress monitor for displaying the progress on the user interface.
     * @throws InvocationTargetException
     *             a <code>InvocationTargetException</code> if the archive cannot be created or closed
     * @throws InterruptedException
     *             a <code>InterruptedException</code> if the process is canceled by the user
     */
    public void run(IProgressMonitor pm) throws InvocationTargetException, InterruptedException
    {
        // Order: cloud settings, preconditions, opening the archive, reading properties and
        // folders, then the EAR or WAR steps. Cleanup happens in finally, and any failure becomes
        // an InvocationTargetException whose message also goes into fProblems.
        if (pm == null) pm = new NullProgressMonitor();

        // set the pre-specified location for cloud deploy to
        // work out of - each time
        if (fArchivePackage.cloudDeploy) {
            // Cloud deploys always write to the configured cloud location and overwrite without
            // asking, whatever location was chosen before.
            fArchivePackage.setArchiveLocation(new Path(fArchivePackage.cloudDeployWarLocation).makeAbsolute());
            fArchivePackage.setOverwriteExistingArchiveWithoutWarning(true);
        }


        FileInputStream in = null;
        pm.beginTask(UIPlugin.getResourceString(EXPORTING), 7);
        int status = preconditionsOK();
        // -1 means an error is already in fProblems for getStatus to show; 0 means the user
        // declined to save the settings file, so the export stops quietly.
        if (status == -1)
        {
            throw new InvocationTargetException(null, UIPlugin.getResourceString(ARCHIVE_CREATION_FAILED_SEE_DETAILS));
        }
        else if (status == 0) {
            if (pm != null) pm.done();
            return;
        }

        ClassLoader cloader = null;
        Thread currentThread = null;
        try
        {
            fEarWarWriter = new JarWriter(fArchivePackage, fParentShell);
            if (fEarWarWriter == null) return;

            IProject project = fArchivePackage.getArchiveETPProject();

            // Read contents of deployment settings file.
            IResource deploySettings = project.findMember(DEPLOY_SETTINGS_FILENAME);
            Properties deployProperties = new Properties();
            in = new FileInputStream(deploySettings.getLocation().toFile());
            deployProperties.load(in);

            // find all folders that contain 'ear', 'jar', and 'war' resource folders
            IResource[] allMembers = project.members();
            IJavaProject[] javaProjects = getJavaProjects(getArrayFromCommaSeparatedList((String)deployProperties.get("_projects")));
            IPath[] appLibraries = getApplicationLibraries(javaProjects);
            List<IFolder> earFolderList = new ArrayList<IFolder>();
            List<IFolder> jarFolderList = new ArrayList<IFolder>();
            List<IFolder> warFolderList = new ArrayList<IFolder>();
            // Example: a project with "res/ear" and "cfg/war" gives earFolderList [res/ear], an
            // empty jarFolderList and warFolderList [cfg/war]; folders deeper than that are not
            // considered.
            for (IResource m : allMembers) {
                if (m.getType() == IResource.FOLDER) {
                    IFolder f = (IFolder)m;
                    IFolder ear = f.getFolder("ear");
                    IFolder jar = f.getFolder("jar");
                    IFolder war = f.getFolder("war");

                    if ((ear != null) && ear.exists()) {
                        earFolderList.add(ear);
                    }

                    if ((jar != null) && jar.exists()) {
                        jarFolderList.add(jar);
                    }

                    if ((war != null) && war.exists()) {
                        warFolderList.add(war);
                    }
                }
            }
            pm.worked(1);

            //Don't let ETP use our eclipse classloader
            currentThread = Thread.currentThread();
            cloader = currentThread.getContextClassLoader();
            // The previous context loader is kept in cloader and put back in finally, even when a
            // step throws.
            currentThread.setContextClassLoader(this.getClass().getClassLoader());

            // EAR order: top-level settings, ejb_settings.jar, web_settings.war, libraries,
            // application.jar, resources.jar, then the license; each step reports one unit of
            // work.
            if (fArchivePackage.generateEAR()) {
               exportEARSettings(deployProperties, earFolderList, appLibraries, pm);
               pm.worked(1);
               exportEJBSettings(deployProperties, jarFolderList, appLibraries, pm);
               pm.worked(1);
               exportWebSettings(deployProperties, warFolderList, appLibraries, pm);
               pm.worked(1);
               exportApplicationLibraries(appLibraries, pm);
               pm.worked(1);
               exportApplication(javaProjects, appLibraries, pm);
               pm.worked(1);
               exportResources(javaProjects, pm);
               pm.worked(1);
               exportDeployLicense(pm);
               pm.worked(1);

            } else if (fArchivePackage.generateWAR()) {
                // place deploy.properties outside the archive where the server expects it
                if (fArchivePackage.cloudDeploy == false && fArchivePackage.deployPropLoc() == 1) {
                    if (fArchivePackage.getDeployPropServer().equals("TomCat") && fArchivePackage.getCopyDeployProp()) {
                        java.nio.file.Files.copy(deploySettings.getLocation().toFile().toPath(), new File(fArchivePackage.getDeployPropLoc().replace('\\', '/') + "/deploy.properties").toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } else if (fArchivePackage.getDeployPropServer().equals("WildFly")) {
                        // Example: WildFly home W and app name A give
                        // W/modules/com/A/configuration/main, created if it is missing.
                        String configLoc = fArchivePackage.getDeployPropWildFly().replace('\\','/') + "/modules/com/" + fArchivePackage.getDeployPropAppName() + "/configuration/main";
                        if (!java.nio.file.Files.isDirectory((new File(configLoc)).toPath())) {
                            java.nio.file.Files.createDirectories((new File(configLoc)).toPath());
                        }
                        if (fArchivePackage.getCopyDeployProp())
                            java.nio.file.Files.copy(deploySettings.getLocation().toFile().toPath(), new File(configLoc + "/deploy.properties").toPath(), StandardCopyOption.REPLACE_EXISTING);
						if (fArchivePackage.createWildFlyModuleXml()) {
							// The module name com.A.configuration matches the external_config_path
							// written into jboss-deployment-structure.xml.
							PrintWriter out = new PrintWriter(configLoc + "/module.xml");
							out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
							out.print("<module xmlns=\"urn:jboss:module:1.1\" name=\"com.");
							out.print(fArchivePackage.getDeployPropAppName());
							out.println(".configuration\">");
							out.println("    <resources>");
							out.println("        <resource-root path=\".\"/>");
							out.println("    </resources> ");
							out.println("</module>");
							out.close();
						}
                    }
                } else if (fArchivePackage.cloudDeploy == false && fArchivePackage.deployPropLoc() == 0) {
                    fEarWarWriter.write((IFile) deploySettings, new Path("WEB-INF" + File.separator + "classes" + File.separator + "deploy.properties"));
                }

                exportWARSettings(deployProperties, warFolderList, appLibraries, pm);
                pm.worked(1);
                exportApplicationInWar(javaProjects, appLibraries, pm);
                pm.worked(1);
                exportApplicationLibraries(appLibraries, pm);
                pm.worked(1);
                exportDeployLicense(pm);
                pm.worked(1);
            }
        }
        catch (SAXParseException e)
        {
            // The parser's position and identifiers are put in front of the localized message so
            // the failing descriptor can be found.
            String message = "SAXParseException: line="
                + e.getLineNumber() + ", column=" + e.getColumnNumber()
                + ", system id=" + e.getSystemId()
                + ", public id=" + e.getPublicId() + lineSep;

            message += UIPlugin.getFormattedResourceString(UNABLE_TO_CREATE_ARCHIVE, e.getMessage());
            addError(message, e);
            UIPlugin.log(e);
            throw new InvocationTargetException(e, message);
        }
        catch (OperationCanceledException oce)
        {
            // Cancelling through the monitor surfaces as InterruptedException, the signal for a
            // cancelled IRunnableWithProgress.
            throw new InterruptedException();
        }
        catch (InterruptedException ie)
        {
            throw new InterruptedException();
        }
        catch (Exception e)
        {
            String message = UIPlugin.getFormattedResourceString(UNABLE_TO_CREATE_ARCHIVE, e.getMessage());
            addError(message, e);
            UIPlugin.log(e);
            throw new InvocationTargetException(e, message);
        }
        finally
        {
            try
            {
                if (in != null) in.close();
            }
            catch (Exception e)
            {
                UIPlugin.log(e);
            }

            if (currentThread != null && cloader != null)
            {
                currentThread.setContextClassLoader(cloader);
            }
            try
            {
                // An IOException here is thrown from finally, so it replaces any exception already
                // on its way out of run.
                if (fEarWarWriter != null) fEarWarWriter.close();
            }
            catch (IOException e)
            {
                String message = UIPlugin.getFormattedResourceString(UNABLE_TO_CLOSE_ARCHIVE, e.getMessage());
                addError(message, e);
                UIPlugin.log(e);
                throw new InvocationTargetException(e, message);
            }

            // If no deploy license was given for this archive but one is left
            // next to it from a previous run, offer to remove it.
            IPath license = fArchivePackage.getArchiveLocation().removeLastSegments(1).append("/"+"elasticcobol.properties");
            // The file is looked for in the archive's own folder and is deleted after the user
            // confirms through queryDialog.
            if ((new File(license.toString())).exists() && fArchivePackage.getLicenseLocation().lastSegment() == null) {
                String title = UIPlugin.getResourceString(DEPLOY_LICENSE_EXISTS_TITLE);
                if (fArchivePackage.queryDialog(fParentShell, title, UIPlugin.getResourceString(DEPLOY_LICENSE_EXISTS_MSG)))
                    (new File(license.toString())).delete();
            }

            if (pm != null) pm.done();
        }
    }

    /**
     * Completes the export process, converting the deploy properties file and packaging the .ear/.war File.
     *
     * @param deploySettingFileName - deploy property file name.
     */
    public void runBatch(String deploySettingFileName)
    {
        // Unlike run, batch mode checks no preconditions, reports no progress, and prints failures
        // instead of throwing them.
        isBatchRun = true;
        FileInputStream in = null;

        ClassLoader cloader = null;
        Thread currentThread = null;
        try
        {
            fEarWarWriter = new JarWriter(fArchivePackage, null);
            if (fEarWarWriter == null) return;

            IProject project = fArchivePackage.getArchiveETPProject();

            // Read contents of deployment settings file.
        	IResource deploySettings = project.findMember(deploySettingFileName);
            Properties deployProperties = new Properties();
            in = new FileInputStream(deploySettings.getLocation().toFile());
            deployProperties.load(in);

            // find all folders that contain 'ear', 'jar', and 'war' resource folders
            IResource[] allMembers = project.members();
            IJavaProject[] javaProjects = getJavaProjects(getArrayFromCommaSeparatedList((String)deployProperties.get("_projects")));
            IPath[] appLibraries = getApplicationLibraries(javaProjects);
            List<IFolder> earFolderList = new ArrayList<IFolder>();
            List<IFolder> jarFolderList = new ArrayList<IFolder>();
            List<IFolder> warFolderList = new ArrayList<IFolder>();
            for (IResource m : allMembers) {
                if (m.getType() == IResource.FOLDER) {
                    IFolder f = (IFolder)m;
                    IFolder ear = f.getFolder("ear");
                    IFolder jar = f.getFolder("jar");
                    IFolder war = f.getFolder("war");

                    if ((ear != null) && ear.exists()) {
                        earFolderList.add(ear);
                    }

                    if ((jar != null) && jar.exists()) {
                        jarFolderList.add(jar);
                    }

                    if ((war != null) && war.exists()) {
                        warFolderList.add(war);
                    }
                }
            }

            //Don't let ETP use our eclipse classloader
            currentThread = Thread.currentThread();
            cloader = currentThread.getContextClassLoader();
            currentThread.setContextClassLoader(this.getClass().getClassLoader());

            if (fArchivePackage.generateEAR()) {
               // Same step order as run, with a null monitor, so every pm check in the steps is
               // skipped.
               exportEARSettings(deployProperties, earFolderList, appLibraries, null);
               exportEJBSettings(deployProperties, jarFolderList, appLibraries, null);
               exportWebSettings(deployProperties, warFolderList, appLibraries, null);
               exportApplicationLibraries(appLibraries, null);
               exportApplication(javaProjects, appLibraries, null);
               exportResources(javaProjects, null);
               exportDeployLicense(null);

            } else if (fArchivePackage.generateWAR()) {
                // In batch mode a WAR always holds deploy.properties in WEB-INF/classes, whatever
                // deploy location the package names.
                fEarWarWriter.write((IFile) deploySettings, new Path("WEB-INF" + File.separator + "classes" + File.separator + "deploy.properties"));

                exportWARSettings(deployProperties, warFolderList, appLibraries, null);
                exportApplicationInWar(javaProjects, appLibraries, null);
                exportApplicationLibraries(appLibraries, null);
                exportDeployLicense(null);
            }
        }
        catch (SAXParseException e)
        {
            String message = "SAXParseException: line="
                + e.getLineNumber() + ", column=" + e.getColumnNumber()
                + ", system id=" + e.getSystemId()
                + ", public id=" + e.getPublicId() + lineSep;

            message += UIPlugin.getFormattedResourceString(UNABLE_TO_CREATE_ARCHIVE, e.getMessage());
            System.out.println(message);
            System.out.println(e.getMessage());
        }
        catch (OperationCanceledException oce)
        {
            System.out.println(oce.getMessage());
        }
        catch (InterruptedException ie)
        {
            System.out.println(ie.getMessage());
        }
        catch (Exception e)
        {
            // Exceptions are printed, not rethrown, so the caller gets no failure signal beyond
            // the console text.
            String message = UIPlugin.getFormattedResourceString(UNABLE_TO_CREATE_ARCHIVE, e.getMessage());
            System.out.println(message);
            System.out.println(e.getMessage());
        }
        finally
        {
            if (currentThread != null && cloader != null)
            {
                currentThread.setContextClassLoader(cloader);
            }
            try
            {
                if (in != null) in.close();
                if (fEarWarWriter != null) fEarWarWriter.close();
            }
            catch (IOException e)
            {
                String message = UIPlugin.getFormattedResourceString(UNABLE_TO_CLOSE_ARCHIVE, e.getMessage());
                System.out.println(message);
                System.out.println(e.getMessage());
            }
            // Printed after cleanup, whether or not the export succeeded.
            System.out.println("Batch Run Complete");
        }

        return;
    }

    /**
     * Static and written from inside the UI Runnable below; an anonymous class cannot assign a
     * local variable, so the answer and the editor pass through fields.
     */
    private static boolean saveDirty = false;
    private IEditorPart dirtyEditor;

    ////Internals
    protected int preconditionsOK()
    {
        // Returns -1 when the project, settings file or archive location is missing, 0 when the
        // user declines to save an open, unsaved settings file, and 1 otherwise.
        if (fArchivePackage.getArchiveETPProject() == null)
        {
            addError(UIPlugin.getResourceString(INVALID_ETP_PROJECT), null);
            return -1;
        }

        // see if deploy.properties or project.etp_deploy_settings exists
        if (fArchivePackage.getArchiveETPProject().findMember(DEPLOY_SETTINGS_FILENAME) == null)
        {
        	// The fallback name stays in the static field for run to read, and also for later
        	// instances until the shell constructor resets it.
        	DEPLOY_SETTINGS_FILENAME = "project.etp_deploy_settings";
            if (fArchivePackage.getArchiveETPProject().findMember(DEPLOY_SETTINGS_FILENAME) == null) {
                addError(UIPlugin.getResourceString(INVALID_ETP_PROJECT), null);
                return -1;
            }
        }

        if (fArchivePackage.getArchiveLocation() == null)
        {
            addError(UIPlugin.getResourceString(INVALID_ARCHIVE_LOCATION), null);
            return -1;
        }

        // is the deploy properties file dirty?
        final IResource settingsFile = fArchivePackage.getArchiveETPProject().findMember(DEPLOY_SETTINGS_FILENAME);
        IEditorPart[] editors = UIPlugin.getDirtyEditors();
        if (editors.length > 0) {
            List<IEditorPart> editorList = new ArrayList<IEditorPart>(editors.length);

            for (int i=0; i<editors.length; i++) {
                if (editors[i].getEditorInput() instanceof IFileEditorInput) {
                    IFile f = ((IFileEditorInput)editors[i].getEditorInput()).getFile();
                    if ((f != null) && f.equals(settingsFile)) {
                        saveDirty = false;
                        dirtyEditor = editors[i];

                        // syncExec runs the question on the UI thread and blocks until it is
                        // answered, so saveDirty is set before it is read below.
                        Display.getDefault().syncExec(new Runnable() {
                            @Override
                            public void run() {
                                if (MessageDialog.openQuestion(null, "ArchiveExportOperation",settingsFile.getName() + UIPlugin.getResourceString("ArchiveExportOperation.savePrompt"))) {
                                    dirtyEditor.doSave(new NullProgressMonitor());
                                    saveDirty = true;
                                }
                            }
                        });

                        // A declined save ends the export without an error status.
                        if (!saveDirty) {
                            return 0;
                        }
                    }
                }
            }

            if (!editorList.isEmpty()) {
                return -1;
            }
        }

        return 1;
    }


}
