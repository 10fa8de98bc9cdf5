package com.welbenex.ecd.internal.ui.coboleditor;

import com.welbenex.ecd.core.CobolCore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationModelEvent;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.projection.ProjectionAnnotation;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.ide.FileStoreEditorInput;

/**
 * Code folding support for the COBOL editor.
 *
 * <p>Builds COBOL structural JFace annotations from the element entries
 * of the <code>.omap</code> file of the source and of its copy files.</p>
 */
public class CobolCodeFolding implements CobolProjectionListener {

    CobolEditor editor;
    IDocument document;

    /**
     * Format of the COBOL source. A value of 2 means free format, where comment
     * lines start with '*' in the first column.
     */
    int codeFormat;

    /**
     * Sorted map created during code folding operations.
     *
     * <ul>
     * <li>Key = Annotation start position (based on a 0-offset)</li>
     * <li>Value = Annotation length</li>
     * </ul>
     */
    SortedMap<Integer, Integer> cobolStructOffsetLenMap = new TreeMap<>();

    /**
     * Sorted map created during code folding operations.
     *
     * <ul>
     * <li>Key = Copy statement line number in the primary source
     * <li>Value = Copy element list
     * </ul>
     */
    SortedMap<Integer, ArrayList<String>> copyFileMap = new TreeMap<>();

    /**
     * Each line item is COBOL structural element currently being parsed in a copy file (recursively)
     */
    ArrayList<String> copyElementsList;

    /**
     * Nesting depth of {@code ID} elements found after an {@code ID} or {@code PD}
     * element. Reset to 0 (zero) for each such element; each nested {@code ID}
     * increments it and each {@code EP} that closes a nested level decrements it.
     */
    int copyNesting;

    /**
     * Build intermediate folder of the project, where <code>.omap</code> files are looked up.
     */
    IResource intermediateFolder;

    /**
     * The annotation model attached to the code viewer.
     */
    private ProjectionAnnotationModel annotationModel;

    /**
     * File name and fullpath extracted from the <code>editor</code> input file.
     */
    String fileKey = null;

    /**
     * Time stamp extracted from the modification time of the file referenced in <code>fileKey</code>
     */
    long timeKey;

    /**
     * Text positions within the document (key) with the current annotation whose starting
     * position is defined by the hash key.
     */
    HashMap<Integer, CobolElementAnnotation> existingAnnotPosMap = new HashMap<>();

    /**
     * Offset of the starting position of annotations that are collapsed
     */
    ArrayList<Integer> collapsedAnnotOffsets;

    /**
     * Existing annotations that are replaced in the model.
     */
    Annotation[] existingAnnotationSet;

    /**
     * New set (iteration) of annotations calculated at runtime
     */
    Map<Annotation, Position> newAnnotPosMap = new HashMap<>(0);

    /**
     * Flag that tells if this class was call for the very first time.
     */
    boolean firstPass = true;

    /**
     * Tells if {@link #partListener} has been registered.
     */
    private boolean partListenerRegistered = false;

    /**
     * Handles the hiding of the error message in the Status Bar when the COBOL source
     * editor is not in use.
     */
    private final IPartListener2 partListener = new IPartListener2() {

        @Override
        public void partActivated(IWorkbenchPartReference partRef) {
        }

        @Override
        public void partBroughtToTop(IWorkbenchPartReference partRef) {
        }

        @Override
        public void partOpened(IWorkbenchPartReference partRef) {
        }

        @Override
        public void partHidden(IWorkbenchPartReference partRef) {
        }

        @Override
        public void partVisible(IWorkbenchPartReference partRef) {
        }

        @Override
        public void partInputChanged(IWorkbenchPartReference partRef) {
        }

        @Override
        public void partDeactivated(IWorkbenchPartReference partRef) {
            // Clears only this editor's folding error, so another editor's message is left alone.
            if (partRef.getPart(false) == editor) {
                editor.getEditorSite().getActionBars().getStatusLineManager().setErrorMessage(null);
            }
        }

        @Override
        public void partClosed(IWorkbenchPartReference partRef) {
            // The listener stays registered only until this editor closes.
            if (partRef.getPart(false) == editor)
                partRef.getPage().removePartListener(partListener);
        }
    };

    /**
     * Sorted map created when annotations are created
     */
    SortedMap<Integer, Integer> annotOffset2LenMap = new TreeMap<>();

    /**
     * Sorted map created when annotations are created
     */
    SortedMap<Integer, ProjectionAnnotation> offset2AnnotMap = new TreeMap<>();

    static int cntr = 0;

    /**
     * Constructor called during the creation of the COBOL code viewer.
     *
     * @param editor The parent editor instance.
     *
     * @param document The document of the editor.
     *
     * @param codeFormat Source code format.
     *
     * @param annotationModel The projection annotation model of the viewer.
     */
    public CobolCodeFolding(CobolEditor editor, IDocument document, int codeFormat, ProjectionAnnotationModel annotationModel) {
        this.editor = editor;
        this.document = document;
        this.codeFormat = codeFormat;
        this.annotationModel = annotationModel;
        annotationModel.addAnnotationModelListener(this);
    }

    /**
     * Saves the offsets of the collapsed annotations
     */
    public void saveProjectionInfo() {
        final Iterator annotationIterator = annotationModel.getAnnotationIterator();
        // Cleared first so offsets of annotations removed since the last save are not kept.
        collapsedAnnotOffsets.clear();
        while (annotationIterator.hasNext()) {
            Annotation annot = (Annotation) annotationIterator.next();
            if (annot instanceof CobolElementAnnotation && ((CobolElementAnnotation) annot).isCollapsed() && !annot.isMarkedDeleted()) {
                // Only live, collapsed element annotations are remembered; statement annotations
                // are not restored by applyCollapsedStates.
                collapsedAnnotOffsets.add(Integer.valueOf(annotationModel.getPosition(annot).getOffset()));
            }
        }

        CobolCore.saveCollapsedAnnots(fileKey, collapsedAnnotOffsets);
    }

    /**
     * Builds projection annotations from an omap file
     */
    public void buildProjectionInfo() {

        // Register a listener to handle the hiding of the error message in the Status Bar when the COBOL source editor is not in use.
        // See the IPartListener field for more details.
        if (!partListenerRegistered) {
            partListenerRegistered = true;

            // Runs on the UI thread; the flag is set first so repeated calls queue only one
            // registration.
            Display.getDefault().asyncExec(() -> editor.getSite().getPage().addPartListener(partListener));
        }

        newAnnotPosMap.clear();

        SortedMap<Integer, String> map = null;
        final File omapFile;
        if (editor.getEditorInput() instanceof IFileEditorInput) {
            final IFileEditorInput input = (IFileEditorInput) editor.getEditorInput();
            final IProject project = input.getFile().getProject();
            fileKey = input.getFile().getFullPath().toString();
            timeKey = input.getFile().getModificationStamp();
            intermediateFolder = CobolCore.getFolderResource(project, CobolCore.getBuildIntermediateFolder(project));
            // The omap file of a workspace file sits in the build intermediate folder under the
            // source file name plus ".omap".
            omapFile = new File(URIUtil.toPath(intermediateFolder.getLocationURI()).toOSString() + File.separator + input.getFile().getName() + ".omap");
        } else {
            final FileStoreEditorInput input = (FileStoreEditorInput) editor.getEditorInput();
            // Outside the workspace the omap file is looked up next to the source file itself.
            omapFile = new File(input.getURI().getPath() + ".omap");
            final File file = new File(input.getURI().getPath());
            if (file.isFile() && file.exists()) {
                fileKey = input.getURI().getPath();
                timeKey = file.lastModified();
            }
        }

        // Collapsed offsets saved earlier for this file are reused so folds collapsed before stay
        // collapsed after a rebuild.
        collapsedAnnotOffsets = CobolCore.getCollapsedAnnots(fileKey);
        if (collapsedAnnotOffsets == null)
            collapsedAnnotOffsets = new ArrayList<>();

        cobolStructOffsetLenMap = CobolCore.loadProjectionInfo(fileKey, timeKey);

        // An empty or missing cache, or one saved under an older time stamp, forces a full rebuild
        // from the omap file.
        if ((cobolStructOffsetLenMap == null) || (cobolStructOffsetLenMap.size() <= 0)) {
            firstPass = false;

            existingAnnotPosMap.clear();
            annotOffset2LenMap.clear();
            offset2AnnotMap.clear();

            // Get current set of annotations
            Iterator annotationIterator = annotationModel.getAnnotationIterator();
            Annotation annot;
            while (annotationIterator.hasNext()) {
                annot = (Annotation) annotationIterator.next();
                // Need to track only editor custom annotations here
                if (annot instanceof CobolElementAnnotation) {
                    // Key is the start position of the annotation.
                    existingAnnotPosMap.put(Integer.valueOf(annotationModel.getPosition(annot).getOffset()), (CobolElementAnnotation) annot);
                } else if (annot instanceof CobolStatementAnnotation) {
                    annotOffset2LenMap.put(Integer.valueOf(annotationModel.getPosition(annot).getOffset()), Integer.valueOf(annotationModel.getPosition(annot).getLength()));
                    offset2AnnotMap.put(Integer.valueOf(annotationModel.getPosition(annot).getOffset()), (ProjectionAnnotation) annot);
                }
            }

            if (omapFile.isFile() && omapFile.exists()) {
                map = new TreeMap<>();
                Display.getDefault().asyncExec(() -> editor.getEditorSite().getActionBars().getStatusLineManager().setErrorMessage(null));

                try {
                    final BufferedReader br = new BufferedReader(new FileReader(omapFile));
                    String line; // Temp variable
                    boolean endCnt = false; // The first ID element is skipped
                    while ((line = br.readLine()) != null) {
                        // Each omap line is '#'-separated: field 0 is the element code, field 2
                        // its 1-based source line and, for CP, field 3 the copy file path. A line
                        // with fewer fields throws out of the loop and lands in the catch below,
                        // so no annotations are applied for that pass.
                        final String[] items = line.split("#");
                        // We only want a subset of the possible values in the OMAP file. ID, CP, etc.
                        if (items[0].equals("PID") || items[0].equals("SC") || items[0].equals("OC") || items[0].equals("SN") || items[0].equals("ENT")) {
                            continue;
                        }

                        if (items[0].equals("ID") && !endCnt) {
                            endCnt = true;
                            continue;
                        }

                        if (items[0].equals("CP")) {
                            copyElementsList = new ArrayList<>();
                            loadCopyELements(items[3]);
                            if (!(copyElementsList.size() == 0))
                                copyFileMap.put(Integer.valueOf(items[2]), copyElementsList);
                        }
                        // Keyed by line number, so a second element on the same line replaces the
                        // first; only the last element seen for each line takes part in the range
                        // search below.
                        map.put(Integer.valueOf(items[2]), items[0]);
                    }
                    br.close();

                    cobolStructOffsetLenMap = new TreeMap<>();
                    // Keys and values are copied to parallel arrays so a range can look ahead by
                    // index j from its start i; both come out of the same TreeMap, so they stay
                    // aligned and in ascending line order.
                    Integer[] keySet = map.keySet().toArray(new Integer[0]);
                    String[] values = map.values().toArray(new String[0]);
                    for (int i = 0; i < keySet.length; i++) {
                        // result keeps the last copy file verdict (-1 means the copy file runs
                        // past the terminator) and j keeps the index where the scan stopped; both
                        // are read after the branch to decide whether the range runs to the end of
                        // the document.
                        int j, result = 0;
                        if (values[i].equals("DEC")) {
                            ArrayList<String> endList = new ArrayList<>(Arrays.asList("EDEC"));
                            for (j = i + 1; j < keySet.length; j++) {
                                if (values[j].equals("EDEC")) {
                                    createAnnotationInfo(keySet[i].intValue(), keySet[j].intValue(), true);
                                    break;
                                } else if (values[j].equals("CP")) {
                                    // A CP line whose copy file yielded no elements is absent from
                                    // copyFileMap, so the DEC scan simply steps over it.
                                    if (copyFileMap.containsKey(keySet[j])) {
                                        result = validateCopyFile(copyFileMap.get(keySet[j]), endList);
                                    }
                                }
                            }
                        } else if (values[i].equals("ID") || (values[i].equals("PD"))) {
                            ArrayList<String> endList = new ArrayList<>(Arrays.asList("EP"));
                            // Reset for every ID or PD start so that nested ID..EP pairs between
                            // the start and its own EP are skipped, e.g. ID, ID, EP, EP closes the
                            // outer range on the second EP.
                            copyNesting = 0;
                            for (j = i + 1; j < keySet.length; j++) {
                                if (values[j].equals("ID")) {
                                    copyNesting++;
                                }

                                if (values[j].equals("EP")) {
                                    if (copyNesting == 0) {
                                        createAnnotationInfo(keySet[i].intValue(), keySet[j].intValue(), true);
                                        break;
                                    }
                                    copyNesting--;
                                } else if (values[j].equals("CP")) {
                                    result = 0;
                                    if (copyFileMap.containsKey(keySet[j])) {
                                        // validateCopyFile reads copyNesting, so the copy file has
                                        // to close every open nested level plus this one to count
                                        // as the terminator.
                                        result = validateCopyFile(copyFileMap.get(keySet[j]), endList);
                                    }
                                    if (result != 0) {
                                        // A result of 1 ends the range inclusively on the CP line;
                                        // -1 or 2 stop the scan without an annotation.
                                        if (result == 1)
                                            createAnnotationInfo(keySet[i].intValue(), keySet[j].intValue(), true);
                                        break;
                                    }
                                }
                            }
                        } else if (values[i].equals("ED")) { // environment div
                            // The environment division range swallows its own subsections and copy
                            // files that start with one of them; the first other element ends it,
                            // exclusive of that element's line.
                            ArrayList<String> endList = new ArrayList<>(Arrays.asList("CS", "IO", "FC", "FCF", "IOC"));
                            for (j = i + 1; j < keySet.length; j++) {
                                if (values[j].equals("CP")) {
                                    result = 0;
                                    if (copyFileMap.containsKey(keySet[j])) {
                                        result = validateCopyFile(copyFileMap.get(keySet[j]), endList);
                                    }
                                    if (result != 0) {
                                        if (result == 1)
                                            createAnnotationInfo(keySet[i].intValue(), keySet[j].intValue(), true);
                                        // 2 means the copy file does not open with an allowed
                                        // subsection, so the range ends just before the CP line.
                                        if (result == 2)
                                            createAnnotationInfo(keySet[i].intValue(), keySet[j].intValue(), false);
                                        break;
                                    }
                                } else if (!endList.contains(values[j])) {
                                    createAnnotationInfo(keySet[i].intValue(), keySet[j].intValue(), false);
                                    break;
                                }
                            }
                        } else if (values[i].equals("IO")) {
                            ArrayList<String> endList = new ArrayList<>(Arrays.asList("FC", "FCF", "IOC"));
                            for (j = i + 1; j < keySet.length; j++) {
                                if (values[j].equals("CP")) {
                                    result = 0;
                                    if (copyFileMap.containsKey(keySet[j])) {
                                        result = validateCopyFile(copyFileMap.get(keySet[j]), endList);
                                    }
                                    if (result != 0) {
                                        if (result == 1)
                                            createAnnotationInfo(keySet[i].intValue(), keySet[j].intValue(), true);
                                        if (result == 2)
                                            createAnnotationInfo(keySet[i].intValue(), keySet[j].intValue(), false);
                                        break;
                                    }
                                } else if (!endList.contains(values[j])) {
                                    createAnnotationInfo(keySet[i].intValue(), keySet[j].intValue(), false);
                                    break;
                                }
                            }
                        } else if (values[i].equals("FC")) {
                            ArrayList<String> endList = new ArrayList<>(Arrays.asList("FCF"));
                            for (j = i + 1; j < keySet.length; j++) {
                                if (values[j].equals("CP")) {
                                    result = 0;
                                    if (copyFileMap.containsKey(keySet[j])) {
                                        result = validateCopyFile(copyFileMap.get(keySet[j]), endList);
                                    }
                                    if (result != 0) {
                                        if (result == 1)
                                            createAnnotationInfo(keySet[i].intValue(), keySet[j].intValue(), true);
                                        if (result == 2)
                                            createAnnotationInfo(keySet[i].intValue(), keySet[j].intValue(), false);
                                        break;
                                    }
                                } else if (!endList.contains(values[j])) {
                                    createAnnotationInfo(keySet[i].intValue(), keySet[j].intValue(), false);
                                    break;
                                }
                            }
                        } else if (values[i].equals("DD")) { // data div
                            ArrayList<String> endList = new ArrayList<>(Arrays.asList("FS", "FSF", "WRK", "CNS", "LNK", "LCL", "SHR", "CMN", "RPT", "SCR"));
                            for (j = i + 1; j < keySet.length; j++) {
                                if (values[j].equals("CP")) {
                                    result = 0;
                                    if (copyFileMap.containsKey(keySet[j])) {
                                        result = validateCopyFile(copyFileMap.get(keySet[j]), endList);
                                    }
                                    if (result != 0) {
                                        if (result == 1)
                                            createAnnotationInfo(keySet[i].intValue(), keySet[j].intValue(), true);
                                        if (result == 2)
                                            createAnnotationInfo(keySet[i].intValue(), keySet[j].intValue(), false);
                                        break;
                                    }
                                } else if (!endList.contains(values[j])) {
                                    createAnnotationInfo(keySet[i].intValue(), keySet[j].intValue(), false);
                                    break;
                                }
                            }
                        } else if (values[i].equals("FS")) {
                            ArrayList<String> endList = new ArrayList<>(Arrays.asList("FSF"));
                            for (j = i + 1; j < keySet.length; j++) {
                                if (values[j].equals("CP")) {
                                    result = 0;
                                    if (copyFileMap.containsKey(keySet[j])) {
                                        result = validateCopyFile(copyFileMap.get(keySet[j]), endList);
                                    }
                                    if (result != 0) {
                                        if (result == 1)
                                            createAnnotationInfo(keySet[i].intValue(), keySet[j].intValue(), true);
                                        if (result == 2)
                                            createAnnotationInfo(keySet[i].intValue(), keySet[j].intValue(), false);
                                        break;
                                    }
                                } else if (!endList.contains(values[j])) {
                                    createAnnotationInfo(keySet[i].intValue(), keySet[j].intValue(), false);
                                    break;
                                }
                            }
                        } else if (values[i].equals("SEC")) {
                            ArrayList<String> endList = new ArrayList<>(Arrays.asList("PARA"));
                            for (j = i + 1; j < keySet.length; j++) {
                                if (values[j].equals("CP")) {
                                    result = 0;
                                    if (copyFileMap.containsKey(keySet[j])) {
                                        result = validateCopyFile(copyFileMap.get(keySet[j]), endList);
                                    }
                                    if (result != 0) {
                                        if (result == 1)
                                            createAnnotationInfo(keySet[i].intValue(), keySet[j].intValue(), true);
                                        if (result == 2)
                                            createAnnotationInfo(keySet[i].intValue(), keySet[j].intValue(), false);
                                        break;
                                    }
                                } else if (!endList.contains(values[j])) {
                                    createAnnotationInfo(keySet[i].intValue(), keySet[j].intValue(), false);
                                    break;
                                }
                            }
                        } else if (!values[i].equals("CP")) {
                            // Two blanks never match an element code, so for every other element
                            // the range ends before the very next element, or at a CP whose copy
                            // file starts with anything at all (validateCopyFile returns 2).
                            ArrayList<String> endList = new ArrayList<>(Arrays.asList("  "));
                            for (j = i + 1; j < keySet.length; j++) {
                                if (values[j].equals("CP")) {
                                    result = 0;
                                    if (copyFileMap.containsKey(keySet[j])) {
                                        result = validateCopyFile(copyFileMap.get(keySet[j]), endList);
                                    }
                                    if (result != 0) {
                                        if (result == 1)
                                            createAnnotationInfo(keySet[i].intValue(), keySet[j].intValue(), true);
                                        if (result == 2)
                                            createAnnotationInfo(keySet[i].intValue(), keySet[j].intValue(), false);
                                        break;
                                    }
                                } else if (!endList.contains(values[j])) {
                                    createAnnotationInfo(keySet[i].intValue(), keySet[j].intValue(), false);
                                    break;
                                }
                            }
                        } else {
                            // A CP start never opens a range of its own and skips the
                            // end-of-document check below.
                            continue;
                        }
                        // When no terminator was found the range runs to the last line of the
                        // document; document.getNumberOfLines() serves as the 1-based end line,
                        // since createAnnotationInfo subtracts 1.
                        if (result != -1) {
                            if (j >= keySet.length)
                                createAnnotationInfo(keySet[i].intValue(), document.getNumberOfLines(), true);
                        }
                    }

                    // Any annotation left in existingAnnotPosMap was not matched by a range start
                    // this pass, so replaceAnnotations removes it.
                    existingAnnotationSet = existingAnnotPosMap.values().toArray(new Annotation[0]);

                    // Now update the annotations in the annotation model, if we have any
                    if ((existingAnnotationSet.length > 0) || (newAnnotPosMap.size() > 0))
                        annotationModel.replaceAnnotations(existingAnnotationSet, newAnnotPosMap);

                    // Reapply all remembered "collapsed" states
                    applyCollapsedStates();

                    // Save the projection information
                    CobolCore.saveProjectionInfo(fileKey, cobolStructOffsetLenMap, timeKey);
                } catch (Exception e) {
                    final Status status = new Status(Status.ERROR, CobolCore.getPluginId(), "Code folding failed", e);
                    CobolCore.getPlugin().getLog().log(status);
                    Display.getDefault().asyncExec(() -> editor.getEditorSite().getActionBars().getStatusLineManager().setErrorMessage("Code folding error - see Error Log for details"));
                }
            }
        } else {
            // With cached ranges the annotations are added only once per instance; later calls
            // with the same cache only clear the status message.
            if (firstPass) {
                firstPass = false;
                createAnnotsFromCobolStructElements();
                applyCollapsedStates();
            }

            // Saved projection information is available so any old error status messages can be cleared
            Display.getDefault().asyncExec(() -> editor.getEditorSite().getActionBars().getStatusLineManager().setErrorMessage(null));
        }
    }

    /**
     * Checks the elements of a copy file for the presence of any specified termination
     * element.
     *
     * <p><b>May be called from:</b></p>
     *
     * <ul>
     * <li>{@link #buildProjectionInfo()}
     * </ul>
     *
     * @param cptList Structural elements of the copy file.
     *
     * @param endList List of terminator constants.
     *
     * @return  0: Terminator not found
     *          1: Terminator found
     *          2: Invalid start of present line, does not start with a element in end list
     *         -1: Invalid end of copy file, exists after an expected terminator
     */
    int validateCopyFile(ArrayList<String> cptList, ArrayList<String> endList) {
        // For DEC the copy file must end exactly on EDEC: an EDEC found earlier means the copy
        // file runs past the terminator (-1).
        if (endList.get(0).equals("EDEC")) {
            if (cptList.indexOf("EDEC") == -1) {
                return 0;
            }

            if (cptList.indexOf("EDEC") == cptList.size() - 1) {
                return 1;
            }

            return -1;
        }

        if (endList.get(0).equals("EP")) {
            if (cptList.contains("EP")) {
                int idCnt = Collections.frequency(cptList, "ID");
                // The copy file needs one EP for every ID it contains, plus one for each open
                // nested level, plus one closing the range itself. E.g. with copyNesting 1 and one
                // ID in the copy file, 3 EPs give 1, 2 give 0 and 4 give -1.
                if (Collections.frequency(cptList, "EP") < (idCnt + copyNesting) + 1) {
                    return 0;
                } else if (Collections.frequency(cptList, "EP") > (idCnt + copyNesting) + 1)
                    return -1;
                else if (Collections.frequency(cptList, "EP") == (idCnt + copyNesting) + 1) {
                    // Even with the right count, the closing EP has to be the last element or the
                    // copy file runs past the range.
                    if (cptList.lastIndexOf("EP") == cptList.size() - 1) {
                        return 1;
                    } else
                        return -1;
                }
            } else {
                return 0;
            }
        } else {
            // Assumes a non-empty list; empty lists never reach here because only non-empty
            // element lists are put in copyFileMap.
            if (endList.contains(cptList.get(0)) && !cptList.get(0).equals("EP")) {
                for (int i = 0; i < cptList.size(); i++) {
                    if (cptList.get(i).equals("EP")) {
                        if (i == cptList.size() - 1) {
                            return 1;
                        } else {
                            return -1;
                        }
                    }

                    // Any element outside the end list inside the copy file ends the enclosing
                    // range past the copy, so it is reported as -1.
                    if (!endList.contains(cptList.get(i))) {
                        return -1;
                    }
                }
            } else {
                return 2;
            }
        }

        // A copy file made only of allowed subsections does not end the range; the caller keeps
        // scanning.
        return 0;
    }

    /**
     * Appends the structural elements of a copy file to <code>copyElementsList</code>.
     *
     * <ul>
     * <li>Searches for the OMAP file in the intermediate folder. If not found then uses
     * the OMAP file next to the copy file path.
     * <li>The element of each non-blank line of the OMAP file is appended to the list;
     * nested copy files are loaded recursively
     * </ul>
     *
     * @param cptpth Copy file name
     */
    void loadCopyELements(String cptpth) {
        final File omapFile = new File(cptpth + ".omap");
        // Only the file name part is used to look in the intermediate folder; that location takes
        // precedence over the omap next to the copy file.
        final String cptName = cptpth.substring(cptpth.lastIndexOf(File.separatorChar) + 1);
        final File omapFile2 = new File(URIUtil.toPath(intermediateFolder.getLocationURI()).toOSString() + File.separator + cptName + ".omap");

        final File importantFile;
        if (omapFile2.isFile() && omapFile2.exists()) {
            importantFile = omapFile2;
        } else if (omapFile.isFile() && omapFile.exists()) {
            importantFile = omapFile;
        } else {
            return;
        }

        String line; // Temp variable
        try {
            final BufferedReader br = new BufferedReader(new FileReader(importantFile));
            while ((line = br.readLine()) != null) {
                // Blank lines are skipped here, unlike in the main omap loop where they would fail
                // the field lookup.
                if (line.trim().isEmpty())
                    continue;
                final String[] items = line.split("#");
                if (items[0].equalsIgnoreCase("CP")) {
                    // Nested copy files are flattened in place, so their elements appear in source
                    // order within copyElementsList. A copy file that includes itself recurses
                    // without limit.
                    loadCopyELements(items[3]);
                    continue;
                }
                // Only the element code is kept; line numbers inside a copy file do not matter
                // because the fold ends on the CP line.
                copyElementsList.add(items[0]);
            }
            br.close();
        } catch (final Exception e) {
            CobolCore.getPlugin().getLog().log(new Status(Status.WARNING, CobolCore.getPluginId(), "CobolCodeFolding: error loading copy elements", e));
            Display.getDefault().asyncExec(() -> editor.getEditorSite().getActionBars().getStatusLineManager().setErrorMessage("Code folding: failed to load copy elements - see Error Log"));
        }
    }

    /**
     * Updates the <code>cobolStructOffsetLenMap</code> map and adds a new annotation.
     *
     * <p><b>May be called from:</b></p>
     *
     * <ul>
     * <li>{@link #buildProjectionInfo()}
     * </ul>
     *
     * @param sttpos 1-based source line number.
     *
     * @param endpos 1-based source line number.
     *
     * @param isInclusive Whether the end line belongs to the folded range.
     */
    void createAnnotationInfo(int sttpos, int endpos, boolean isInclusive) {

        // Since the line numbers passed in are 1-based we have to decrement them by 1
        sttpos--;
        // Ranges of zero or negative length are dropped, e.g. start line 10 and end line 10. The
        // check runs before the exclusive adjustment, so an exclusive end one line after the start
        // still reaches the trailing line walk, which then returns.
        if (--endpos <= sttpos)
            return;
        if (!isInclusive)
            endpos--; // exclude the end line

        try {
            // Walk up from the end of the range to the last line that is neither
            // blank nor a comment.
            int i;
            // Line 0 is never examined, so a range is never shortened to end on the first line.
            for (i = endpos; i > 0; i--) {
                /* Ignore blank & comment lines */
                final IRegion ir = document.getLineInformation(i); // 0-based
                final String line = document.get(ir.getOffset(), ir.getLength()); // 0-based
                if (line.trim().isEmpty())
                    continue;

                // Fixed format puts the indicator in column 7 (index 6); a line shorter than 8
                // characters or with nothing after column 7 carries no code and is passed over.
                if (codeFormat == 2) { // FreeFormat
                    /* Comment line */
                    if (line.charAt(0) == '*')
                        continue;
                } else { // Anything else
                    /* Need at least 8 characters - check for comment */
                    if (line.length() < 8 || line.charAt(6) == '*' || line.substring(7).trim().isEmpty())
                        continue;
                }

                /* Found last non-comment line to summarize */
                break;
            }

            /* Need to summarize at least one line */
            if (i <= 0 || i <= sttpos)
                return;

            final int nu_start = document.getLineOffset(sttpos);
            // Length covers the first line through the end of the last code line, including its
            // delimiter; e.g. offsets 100 and 180 with a last line of 20 characters give 100.
            final int nu_length = document.getLineOffset(i) + document.getLineLength(i) - nu_start;
            if (nu_length != -1) {
                // Matching on start offset keeps an existing annotation, and thus its collapsed
                // state, when the same range start recurs.
                if (existingAnnotPosMap.containsKey(Integer.valueOf(nu_start))) {
                    // Existing annotation found - update the length field in the
                    // custom code folding structure and modify the position of the
                    // existing annotation

                    // We've matched with existing annotation - if the ranges do not equal then update it
                    final CobolElementAnnotation ca = existingAnnotPosMap.get(Integer.valueOf(nu_start));
                    cobolStructOffsetLenMap.put(Integer.valueOf(nu_start), Integer.valueOf(nu_length));
                    if (annotationModel.getPosition(ca).getLength() != nu_length) {
                        // Annotation in model length != length from source
                        annotationModel.modifyAnnotationPosition(existingAnnotPosMap.get(Integer.valueOf(nu_start)), new Position(nu_start, nu_length));
                    }
                    // Removed from the map so the annotation is not deleted by replaceAnnotations
                    // after the loop.
                    existingAnnotPosMap.remove(Integer.valueOf(nu_start));
                } else {
                    // No current annotation found - add the annotation and update the
                    // custom code folding structure
                    newAnnotPosMap.put(new CobolElementAnnotation(), new Position(nu_start, nu_length));
                    cobolStructOffsetLenMap.put(Integer.valueOf(nu_start), Integer.valueOf(nu_length));
                }
            }
        } catch (BadLocationException e) {
            CobolCore.getPlugin().getLog().log(new Status(Status.WARNING, CobolCore.getPluginId(), "CobolCodeFolding: error calculating annotation position", e));
            Display.getDefault().asyncExec(() -> editor.getEditorSite().getActionBars().getStatusLineManager().setErrorMessage("Code folding: annotation error - see Error Log"));
        }
    }

    /**
     * Creates annotations from the calculated <code>cobolStructOffsetLenMap</code>.
     *
     * <p><i>Adds annotation to the model itself.</i></p>
     *
     * <p><b>May be called from:</b></p>
     *
     * <ul>
     * <li>{@link #buildProjectionInfo()}
     * </ul>
     *
     * @see #cobolStructOffsetLenMap
     */
    void createAnnotsFromCobolStructElements() {
        // Add one annotation per offset/length pair to the annotation model
        for (Map.Entry<Integer, Integer> entry : cobolStructOffsetLenMap.entrySet()) {
            final CobolElementAnnotation annotation = new CobolElementAnnotation();
            annotationModel.addAnnotation(annotation, new Position(entry.getKey().intValue(), entry.getValue().intValue()));
        }
    }

    /**
     * Reapplies a collapsed state (which is remembered between invocations of this method)
     */
    void applyCollapsedStates() {
        Annotation currentAnnot;
        boolean match;
        int collapseStatePosition;
        Iterator collapsedAnnotIterator;

        // Iterate over all remembered collapsed annotations (positions)
        for (collapseStatePosition = 0, collapsedAnnotIterator = collapsedAnnotOffsets.iterator(); collapsedAnnotIterator.hasNext();) {
            collapseStatePosition = ((Integer) collapsedAnnotIterator.next()).intValue();
            // Collapse the first element annotation starting at that position
            match = true;
            // Looks at annotations overlapping the one character at the saved offset; only the
            // first element annotation there is collapsed.
            for (Iterator ai = annotationModel.getAnnotationIterator(collapseStatePosition, 1, false, true); ai.hasNext();) {
                currentAnnot = (Annotation) ai.next();
                if (currentAnnot instanceof CobolElementAnnotation) {
                    match = false;
                    annotationModel.collapse(currentAnnot);
                    break;
                }
            }
            // If no match was found, remove the entry
            if (match)
                collapsedAnnotIterator.remove();
        }
    }

    @Override
    public void modelChanged(IAnnotationModel model) {
    }

    @Override
    public void modelChanged(AnnotationModelEvent event) {

        // New annotations allocated
        final Annotation[] annotations = event.getAddedAnnotations();

        if (null != annotations) {

            for (int cntr = 0; cntr < annotations.length; cntr++) {
                if (annotations[cntr] instanceof ProjectionAnnotation) {
                    // Tracks every added projection annotation by start offset so
                    // clearDirtyCodeFoldRegions can find and remove it; a later annotation at the
                    // same offset replaces the earlier entry.
                    annotOffset2LenMap.put(Integer.valueOf(annotationModel.getPosition(annotations[cntr]).getOffset()), Integer.valueOf(annotationModel.getPosition(annotations[cntr]).getLength()));
                    offset2AnnotMap.put(Integer.valueOf(annotationModel.getPosition(annotations[cntr]).getOffset()), (ProjectionAnnotation) annotations[cntr]);
                }
            }
        }
    }

    /**
     * Method used to remove annotations that exist with the affected range of a
     * document modification.
     *
     * @param dirtyRegion The location where and how much of the document was affected.
     */
    public void clearDirtyCodeFoldRegions(DirtyRegion dirtyRegion) {

        final int minimum = dirtyRegion.getOffset();
        final int maximum = dirtyRegion.getOffset() + dirtyRegion.getLength();

        final Iterator<Map.Entry<Integer, Integer>> iterator = annotOffset2LenMap.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<Integer, Integer> pair = iterator.next();
            // The stored value is a length, so the end offset is start plus length; any fold
            // overlapping the dirty range is removed.
            if ((pair.getKey().intValue() <= maximum) && (pair.getKey().intValue() + pair.getValue().intValue() >= minimum)) {
                // Removed from the model and from both offset maps together to keep them
                // consistent.
                annotationModel.removeAnnotation(offset2AnnotMap.get(pair.getKey()));

                offset2AnnotMap.remove(pair.getKey());
                iterator.remove();
            }
        }
    }
}
