package com.welbenex.jcl;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.persistence.JobPersistenceDB;
import com.welbenex.persistence.dto.GDGPropsDTO;
import com.welbenex.persistence.dto.RetentionType;
import com.welbenex.persistence.dto.TapeDatasetDTO;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class DatasetOperationHandler {

    private static final Pattern GDGPattern1 = Pattern.compile("G([0-9]{4})V([0-9]{2})");
    private static final Pattern GDGPattern2 = Pattern.compile(".*\\.G[0-9]{4}V[0-9]{2}");

    private static final String NEXT_NEW_GDG_GEN = "+1";
    private static final String CURRENT_GDG_GEN = "0";

    /**
     * Attempt to allocate and New DSN for the DD Card.
     *
     * @return true on failure, false on success
     */
    public boolean processNew(DDCard card) {

        if (card.ddImmediate || card.ddDummy || card.ddSysout.charAt(0) != ' ' || card.ddDSN == null) {

            return false;
        }

        if ((card.ddDCB != null && (card.ddDCB.hasProtocol(DCB.Protocol.VDB) || card.ddDCB.hasProtocol(DCB.Protocol.VSQL)))) {

            return false;
        }

        boolean isMainframeGDG = EBPConfig.isMainframeGDG();
        // When mainframe GDG mode is on, a new generation needs a GDG base directory whose DCB
        // organization is GDG in one of the datalibs.
        if (isMainframeGDG && card.hasGDG() && card.ddDispStatus == Disp.NEW) {

            // Precondition for New GDG: GDG Base must exist

            boolean gdgBaseExists = false;
            String gdgBaseDSN = card.ddDSN;
            for (String oneDataLib : card.getDataLibs()) {

                if (oneDataLib.equals(".") || card.ddTemp) {

                    oneDataLib = card.workingDirectory;
                }

                String basePath = oneDataLib + File.separator + gdgBaseDSN;
                File baseDir = new File(basePath);
                if (baseDir.exists() && baseDir.isDirectory()) {

                    // This dereferences ddDCB without a null check, unlike other branches in this
                    // class.
                    boolean isTape = card.ddDCB.isTapeDCB();
                    DCB baseDCB = DCBFactory.getInstance(gdgBaseDSN, basePath, false, isTape);
                    if (baseDCB.getOrganization() == DCB.Organization.GDG) {

                        gdgBaseExists = true;
                        break;
                    }
                }
            }
            if (!gdgBaseExists) {

                card.failures = "GDG BASE " + gdgBaseDSN + " IS NOT DEFINED";
                return true;
            }
        }

        // An explicit path skips the datalib search. Parent directories are created, and only an
        // IOException from file creation counts as failure.
        if (card.absolutePath != null && card.absolutePath.length() > 0) {

            File f = new File(card.absolutePath);
            if (f.getParentFile() != null) {
                f.getParentFile().mkdirs();
            }
            try {
                createNewFile(card, card.absolutePath);
            } catch (IOException e) {
                return true;
            }
            return false;
        }

        card.failures = "";
        // A DSN that already ends in an absolute GnnnnVnn qualifier turns off the default
        // alternative paths.
        boolean nodefault = GDGPattern2.matcher(card.ddDSN).matches();

        // Datalibs whose path contains the UNIT value come first, in their configured order,
        // followed by the other writable datalibs.
        String[] preferredDataLibs = preferredDataLibs(card);
        // An empty list only records the failure message. The loops below then do nothing and the
        // method reports failure.
        if (preferredDataLibs.length == 0) {
            card.failures = "No writable datalib.1..9 directories configured";
            if (card.ddUnit != null) {
                card.failures += " containing the UNIT/STORCLAS/DATACLAS/MGMTCLAS"
                        + "='" + card.ddUnit + "' in its path";
            }
            card.failures += " or devices underlying the datalibs do not contain" +
                    " enough space as given by the SPACE parameter";
        }

        for (String alts : EBP.alternativeDSNPaths(card.ddDSN, nodefault)) {

            for (String oneDataLib : preferredDataLibs) {

                // A phantom dataset needs no file. Only VDB keeps the datalib path, and other
                // protocols address it by DSN.
                if (checkForPhantomFiles(card, card.ddDSN, oneDataLib + File.separator + card.ddDSN)) {

                    if (card.ddDCB.hasProtocol(DCB.Protocol.VDB)) {

                        card.absolutePath = oneDataLib + File.separator + card.ddDSN;
                    } else {
                        card.absolutePath = card.ddDSN;
                    }

                    return false;
                }

                // createDSN returns false on success, so the first datalib that accepts the
                // dataset wins.
                if (!createDSN(card, oneDataLib, alts)) {

                    return false;
                }

                // A tape allocation is not retried in other datalibs after its first failure.
                if (card.ddDCB.isTapeDCB()) {

                    return true;
                }
            }
        }
        return true;
    }

    /**
     * Attempt to allocate and read Old DSN for the DD Card.
     *
     * @return true on failure, false on success
     */
    public boolean processOld(DDCard card) {

        if (card.ddImmediate || card.ddDummy || card.ddSysout.charAt(0) != ' ') {

            return false;
        }

        if (card.absolutePath != null && card.absolutePath.length() > 0) {

            File f = new File(card.absolutePath);
            if (f.exists() && f.canWrite()) {

                return false;
            }

            // The datalib search runs only when the path does not start with a /X: drive prefix.
            // It relinks the relative path to the first datalib holding a writable file.
            if (card.absolutePath.length() > 2 && (card.absolutePath.charAt(0) != '/' || card.absolutePath.charAt(1) != ':')) {
                // Execute only on non-Windows file systems where the beginning is absolute
                // For example /X: in  /X:Users/user/test/input/input.txt
                for (String oneDataLib : card.getDataLibs()) {

                    if (oneDataLib.equals(".") || card.ddTemp) {

                        oneDataLib = card.workingDirectory;
                    }

                    String ap = oneDataLib + File.separator + card.absolutePath;
                    f = new File(ap);
                    if (f.exists() && f.canWrite()) {

                        card.absolutePath = ap;
                        return false;
                    }
                }
            }

            return true;
        }

        if (card.ddDSN != null && EBPConfig.getUnitTape(card.ddUnit) != null && !GDGPattern2.matcher(card.ddDSN).matches()) {

            return handleTapeRead(card, false);
        }

        boolean nodefault = GDGPattern2.matcher(card.ddDSN).matches();

        // A relative reference whose qualifier forms an absolute generation name is folded into
        // the DSN, so BASE with G0003V00 becomes BASE.G0003V00.
        if (!nodefault && card.ddGDGorPDS != null && GDGPattern2.matcher(card.ddDSN + "." + card.ddGDGorPDS).matches()) {

            nodefault = true;
            card.ddDSN = card.ddDSN + "." + card.ddGDGorPDS;
            // Reset DCB DSN path
            card.ddDCB.setDatasetName(card.ddDSN);
        }

        for (String alts : EBP.alternativeDSNPaths(card.ddDSN, nodefault)) {

            // Search for existing file from the right datalib
            for (String oneDataLib : card.getDataLibs()) {

                if (oneDataLib.equals(".") || card.ddTemp) {

                    oneDataLib = card.workingDirectory;
                }

                String path = oneDataLib + File.separator + alts;
                File f = new File(path);
                if (f.canRead() && f.canWrite()) {

                    // The record format is saved before loading, so checkDefaultForVariableLength
                    // can compare it with the format that was loaded.
                    DCB.RecordFormat recfmBeforeLoadDCB = card.ddDCB.recordFormat;

                    // Load DCB Attributes
                    card.ddDCB.setDatasetNamePath(path);
                    // When the DCB existence check is on, a dataset file without a DCB fails and
                    // marks the card with dcbExists = false.
                    if(!DCB.exists(card.ddDSN, card.ddDSN, card.ddDCB.isTapeDCB()) && EBPConfig.getDDCardDCBExistsCheck()){
                        card.dcbExists = false;
                        return true;
                    }

                    card.ddDCB.loadDCB(false);

                    if (card.ddGDGorPDS != null) {

                        if (card.ddDCB.isOrganization(DCB.Organization.PO)) {

                            // If PDS does not exist then create a new file
                            path = path + File.separator + card.ddGDGorPDS;
                            f = new File(path);
                            if (!f.exists()) {

                                try {
                                    createNewFile(card, path);
                                } catch (IOException e) {
                                    return true;
                                }
                            }
                        } else if ((card.ddDCB.isOrganization(DCB.Organization.GDG) || card.ddDCB.isOrganization(DCB.Organization.PS)) && card.hasGDG()) {

                            int ddGDG = card.toInt(card.ddGDGorPDS);
                            if (!f.isDirectory()) {

                                return true;
                            }

                            // Path to the actual GDG File
                            String mappedGDG = null;
                            if (card.hasCadynamDAbsGeneration()) {

                                path = path
                                        + File.separator
                                        + mapAbsoluteGDG(card, path, card.toInt(card.ddCaDynamDAbsGeneration));
                            } else {

                                mappedGDG = mapGDG(card, path, ddGDG);
                                // mapGDG is called a second time here. It gives the same name as
                                // mappedGDG only while the job's GDG cache is unchanged between
                                // the two calls.
                                path = path + File.separator + mapGDG(card, path, ddGDG);
                            }
                            File g = new File(path);
                            if (!g.canRead()
                                    || !g.canWrite()) {
                                // The GDG Does not exist OR the file is not R/W accessible
                                return true;
                            }

                            // An absolute CA-Dynam generation leaves mappedGDG null, so the DCB
                            // loaded for the base directory is kept.
                            if (mappedGDG != null) {

                                // Update the DCB card with the file's absolute path
                                String gdgDCBName = g.getParentFile().getName() + "." + mappedGDG;
                                card.ddDCB.setDatasetNamePath(path);
                                card.ddDCB.setDatasetName(gdgDCBName);

                                // Reload DCB Attributes
                                card.ddDCB.loadDCB();
                            }
                        }
                    }

                    card.checkDefaultForVariableLength(recfmBeforeLoadDCB);

                    // Save DCB Attributes
                    card.ddDCB.saveDCB();

                    card.absolutePath = path;
                    return false;
                }
                if (checkForPhantomFiles(card, card.ddDSN, path)) {

                    if (card.ddDCB.hasProtocol(DCB.Protocol.VDB)) {

                        card.absolutePath = path;
                    } else {
                        card.absolutePath = card.ddDSN;
                    }

                    return false;
                }
            }
        }

        // Without a stored DCB for the dataset or a DEFAULT DCB, the dataset counts as missing.
        if (!DCB.exists(card.ddDSN, card.ddDSN, card.ddDCB.isTapeDCB()) && !DCB.exists("DEFAULT", "")) {

            // Neither a DCB for the dataset nor a default DCB exists
            return true;
        }
        return false;
    }

    /**
     * Attempt to allocate and modify the DSN for the DD Card.
     *
     * @return true on failure, false on success
     */
    public boolean processMod(DDCard card) {

        if (card.ddImmediate || card.ddDummy || card.ddSysout.charAt(0) != ' ') {

            return false;
        }

        if (card.absolutePath != null && card.absolutePath.length() > 0) {

            File f = new File(card.absolutePath);
            if (f.exists() && f.canWrite()) {

                return false;
            }

            try {
                createNewFile(card, card.absolutePath);
            } catch (IOException e) {
                return true;
            }
            return false;
        }

        if (card.ddDSN != null && EBPConfig.getUnitTape(card.ddUnit) != null && !GDGPattern2.matcher(card.ddDSN).matches()) {

            return handleTapeRead(card, true);
        }

        boolean nodefault = GDGPattern2.matcher(card.ddDSN).matches();

        for (String alts : EBP.alternativeDSNPaths(card.ddDSN, nodefault)) {

            List<String> dataLibs = card.getDataLibs();
            int i = 0;
            for (String oneDataLib : dataLibs) {
                i++;

                if (oneDataLib.equals(".") || card.ddTemp) {

                    oneDataLib = card.workingDirectory;
                }

                String path = oneDataLib + File.separator + alts;
                final String dirpath = path;
                File f = new File(path);
                if (f.canWrite()) {

                    DCB.RecordFormat recfmBeforeLoadDCB = card.ddDCB.recordFormat;

                    if (card.hasPDS()) {

                        path = path + File.separator + card.ddGDGorPDS;
                        f = new File(path);
                        // SYSIN is checked only in the last datalib, where a member that cannot be
                        // read means the search has failed.
                        if ("SYSIN".equalsIgnoreCase(card.ddName) &&
                                i == dataLibs.size()) {

                            // If we reach here, we are trying to create a SYSIN Object
                            File g = new File(path);
                            if (!g.canRead()) {
                                // The SYSIN Object cannot be created
                                return true;
                            }
                        }

                        // A member that cannot be read in this datalib sends the search on to the
                        // next one.
                        if (!f.canRead()) {
                            continue;
                        }

                    } else if (card.hasGDG()) {

                        if (f.getParent() != null) {
                            //noinspection ResultOfMethodCallIgnored
                            f.mkdirs();
                        }

                        int ddGDG = card.toInt(card.ddGDGorPDS);

                        // Path to the actual GDG File
                        String mappedGDG = null;
                        String existingPath;
                        if (card.hasCadynamDAbsGeneration()) {

                            existingPath = path
                                    + File.separator
                                    + mapAbsoluteGDG(card, path, card.toInt(card.ddCaDynamDAbsGeneration));
                        } else {
                            mappedGDG = mapGDG(card, path, ddGDG);
                            existingPath = path + File.separator + mappedGDG;
                        }
                        File h = new File(existingPath);
                        if (h.exists()) {

                            path = existingPath;

                            if (mappedGDG != null) {

                                // Update the DCB card with the file's absolute path
                                String gdgDCBName = h.getParentFile().getName() + "." + mappedGDG;
                                card.ddDCB.setDatasetNamePath(path);
                                card.ddDCB.setDatasetName(gdgDCBName);

                                // Reload DCB Attributes
                                card.ddDCB.loadDCB();
                            }
                        } else {

                            // Generation not found: allocate a provisional generation as new
                            card.ddDispStatus = Disp.NEW;

                            String gdgBase = (new File(path)).getName();
                            path = path + File.separator + gdgBase + "." + String.format("P%04dV00", ddGDG);
                            try {
                                createNewFile(card, path);
                            } catch (IOException e) {
                                return true;
                            }
                        }

                        // Enforce GDG org
                        card.ddDCB.setOrganization(DCB.Organization.GDG);
                    } else {

                        if (!f.exists()) {

                            String existingPath = path + File.separator + card.ddDSN;
                            if(checkForPhantomFiles(card, card.ddDSN, existingPath)){
                                if (card.ddDCB.hasProtocol(DCB.Protocol.VDB)) {
                                    card.absolutePath = existingPath;
                                } else {
                                    card.absolutePath = card.ddDSN;
                                }
                                return false;
                            }

                            try {
                                createNewFile(card, path);
                            } catch (IOException e) {
                                return true;
                            }
                        }
                    }

                    // Load DCB Attributes
                    card.ddDCB.setDatasetNamePath(dirpath);
                    if (!card.ddDCB.isOpen()) {
                        card.ddDCB.loadDCB(true);
                        // DCB.LastError is shared state, and a non-empty value after loading
                        // counts as failure.
                        if (!DCB.LastError.isEmpty()) {
                            return true;
                        }
                    }

                    card.checkDefaultForVariableLength(recfmBeforeLoadDCB);

                    // Save DCB Attributes
                    card.ddDCB.saveDCB();

                    card.absolutePath = path;
                    return false;
                }
            }
        }

        // When no datalib holds the dataset, MOD falls back to allocating it as new.
        return processNew(card);
    }

    /**
     * Attempt to allocate and read Shared DSN for the DD Card.
     *
     * @return true on failure, false on success
     */
    public boolean processShr(DDCard card) {

        if (card.ddImmediate || card.ddDummy || card.ddSysout.charAt(0) != ' ') {

            return false;
        }

        if (card.absolutePath != null && card.absolutePath.length() > 0) {

            File f = new File(card.absolutePath);
            if (f.exists() && f.canRead()) {

                return false;
            }

            // With OCREAT a missing explicit path is created. createNewFile returning false,
            // meaning the file already exists, counts as failure.
            if (card.ddPathOpt != null && card.ddPathOpt.contains(PathOpt.OCREAT)) {

                try {
                    return !f.createNewFile();
                } catch (Exception exc) {

                    return true;
                }
            }

            return true;
        }

        if (card.ddDSN != null && EBPConfig.getUnitTape(card.ddUnit) != null && !GDGPattern2.matcher(card.ddDSN).matches()) {

            return handleTapeRead(card, false);
        }

        if (card.ddDSN != null) {

            boolean nodefault = GDGPattern2.matcher(card.ddDSN).matches();

            for (String alts : EBP.alternativeDSNPaths(card.ddDSN, nodefault)) {

                List<String> dataLibs = card.getDataLibs();
                int i = 0;
                for (String oneDataLib : dataLibs) {
                    i++;

                    if(oneDataLib.equals(".") || card.ddTemp){

                        oneDataLib = card.workingDirectory;
                    }

                    String path = oneDataLib + File.separator + alts;
                    File f = new File(path);
                    if (f.canRead()) {

                        DCB.RecordFormat recfmBeforeLoadDCB = card.ddDCB.recordFormat;

                        // Load DCB Attributes
                        card.ddDCB.setDatasetNamePath(path);
                        if(!DCB.exists(card.ddDSN, card.ddDSN, card.ddDCB != null &&  card.ddDCB.isTapeDCB()) && EBPConfig.getDDCardDCBExistsCheck()){
                            card.dcbExists = false;
                            return true;
                        }

                        card.ddDCB.loadDCB(false);

                        if (card.hasPDS()) {

                            path = path + File.separator + card.ddGDGorPDS;
                            if ("SYSIN".equalsIgnoreCase(card.ddName) &&
                                    card.ddDispStatus == Disp.SHR &&
                                    i == dataLibs.size()) {

                                // If we reach here, we are trying to create a SYSIN Object
                                File g = new File(path);
                                if (!g.canRead()) {
                                    // The SYSIN Object cannot be created
                                    return true;
                                }
                            }
                            File g = new File(path);
                            if (!g.canRead()) {

                                // A member missing from every datalib fails only once the last
                                // datalib has been tried.
                                if (i == dataLibs.size()) {

                                    return true;
                                }
                                continue;
                            }

                            if (GDGPattern2.matcher(card.ddDSN + "." + card.ddGDGorPDS).matches()) {

                                card.ddDSN = card.ddDSN + "." + card.ddGDGorPDS;
                                // Reset DCB DSN path
                                card.ddDCB.setDatasetName(card.ddDSN);
                                card.ddDCB.loadDCB(false);
                            }
                        } else if (card.hasGDG()) {

                            if (!f.isDirectory()) {
                                return true;
                            }
                            // Path to the actual GDG File
                            String mappedGDG = null;
                            if (card.hasCadynamDAbsGeneration()) {

                                path = path
                                        + File.separator
                                        + mapAbsoluteGDG(card, path, card.toInt(card.ddCaDynamDAbsGeneration));
                            } else {
                                int ddGDG = card.toInt(card.ddGDGorPDS);
                                mappedGDG = mapGDG(card, path, ddGDG);
                                path = path + File.separator + mapGDG(card, path, ddGDG);
                            }
                            File g = new File(path);
                            if (!g.canRead()) {

                                return true;
                            }

                            if (mappedGDG != null) {

                                // Update the DCB card with the file's absolute path
                                String gdgDCBName = g.getParentFile().getName() + "." + mappedGDG;
                                card.ddDCB.setDatasetNamePath(path);
                                card.ddDCB.setDatasetName(gdgDCBName);

                                // Reload DCB Attributes
                                card.ddDCB.loadDCB();
                            }
                        } else if (card.ddDCB.isOrganization(DCB.Organization.GDG) && !card.ddHasExtentStatement) {

                            // Already allocated GDG & SHR - Create a new temporary generation
                            card.ddGDGorPDS = NEXT_NEW_GDG_GEN;
                            if (createDSN(card, oneDataLib, card.ddDSN)) {
                                card.ddGDGorPDS = null;
                                return true;
                            }

                            // Create Current GDG Generation Catalog
                            if (card.isShareGen()) {

                                createGDGCtlg(card, CURRENT_GDG_GEN, true, false);
                            } else {
                                createGDGCtlg(card, NEXT_NEW_GDG_GEN, true, false);
                            }
                            card.setHasSDDDCode();
                            card.setHasOptionalBlocksize();
                            card.ddGDGorPDS = null;
                            return false;
                        }

                        card.checkDefaultForVariableLength(recfmBeforeLoadDCB);

                        // Save DCB Attributes
                        card.ddDCB.saveDCB();

                        card.absolutePath = path;
                        return false;
                    }
                }
                // Phantom datasets are checked only after no datalib held a readable file for this
                // alternative path.
                for (String oneDataLib : card.getDataLibs()) {

                    if(oneDataLib.equals(".") || card.ddTemp){

                        oneDataLib = card.workingDirectory;
                    }

                    String path = oneDataLib + File.separator + alts;
                    if(checkForPhantomFiles(card, card.ddDSN, path)){
                        if (card.ddDCB.hasProtocol(DCB.Protocol.VDB)) {
                            card.absolutePath = path;
                        } else {
                            card.absolutePath = card.ddDSN;
                        }
                        return false;
                    }
                }
            }
        }

        if (!DCB.exists(card.ddDSN, card.ddDSN, card.ddDCB != null && card.ddDCB.isTapeDCB()) && !DCB.exists("DEFAULT", "")) {

            // Neither a DCB for the dataset nor a default DCB exists
            return true;
        }
        return false;
    }

    /**
     * Attempt to delete DSN for the DD Card.
     *
     * @return true on failure, false on success
     */
    public boolean processDelete(DDCard card) {

        if (card.ddImmediate || card.ddDummy || card.ddSysout.charAt(0) != ' ') {

            return false;
        }

        // A phantom has no file to delete, so its stored DCB is kept and the delete succeeds.
        if(checkForPhantomFiles(card, card.ddDSN, card.absolutePath)){
            return false;
        }

        try {
            File f = new File(card.absolutePath);
            if (f.isDirectory()) {

                // PDS
                File[] dirFiles = f.listFiles();
                if (dirFiles != null) {

                    // Each member is deleted and, for a GDG, the member's DCB too. File deletion
                    // results are not checked.
                    for (File g : dirFiles) {

                        //noinspection ResultOfMethodCallIgnored
                        g.delete();

                        // GDG Files
                        if (card.ddDCB.organization == DCB.Organization.GDG) {

                            String gdgName = f.getName() + "." + g.getName();
                            DCB members = DCBFactory.getInstance(gdgName, g.getAbsolutePath(), false, card.ddDCB.isTapeDCB());
                            members.deleteDCB();
                        }
                    }
                }
            }

            // The GDG base directory and its DCB are kept, so the base stays defined once its
            // generations are gone.
            if (card.ddDCB.organization == DCB.Organization.GDG && f.isDirectory()) {

                return false;
            }

            //noinspection ResultOfMethodCallIgnored
            f.delete();

            // Delete DCB
            card.ddDCB.deleteDCB();
            return false;
        } catch (Exception e) {

            return true;
        }
    }

    /**
     * Attempt to keep DSN for the DD Card.
     *
     * @return true on failure, false on success
     */
    public boolean processKeep(DDCard card) {

        if (card.ddImmediate || card.ddDummy || card.ddSysout.charAt(0) != ' ') {

            return false;
        }

        // A new generation kept without CATLG is discarded. Its DCB is deleted now and the file is
        // deleted when the JVM exits.
        if (card.ddGDGorPDS != null && card.ddDispStatus == Disp.NEW && card.hasGDG()) {

            // A new generation that is only kept is discarded with its DCB
            File g = new File(card.absolutePath);
            card.ddDCB.deleteDCB();
            //noinspection ResultOfMethodCallIgnored
            g.deleteOnExit();
        }
        return false;
    }

    /**
     * Attempt to catalog DSN for the DD Card.
     *
     * @return true on failure, false on success
     */
    public boolean processCatlg(DDCard card) {

        if (card.ddImmediate || card.ddDummy || card.ddSysout.charAt(0) != ' ') {

            return false;
        }

        File g = new File(card.absolutePath);

        // check if this is a GDG newly promoted (always V00) replacing old one
        Matcher M = GDGPattern1.matcher(g.getName());

        if (card.ddDispStatus == Disp.NEW) {

            // A promoted generation keeps its generation number with a new version. The other
            // versions of that same generation are removed so only the promoted one is left.
            if ((card.ddGDGorPDS == null) && (M.matches()) && (!M.group(2).equals("00"))) {  // file was promoted in previous step,  less the non-current gen

                String thisGeneration = M.group(1);
                String thisVersion = M.group(2);

                // delete old generations replaced by this promotion
                for (File o : g.getParentFile().listFiles()) {

                    Matcher N = GDGPattern1.matcher(o.getName());
                    if (N.matches()) {
                        if (N.group(1).equals(thisGeneration) && !N.group(2).equals(thisVersion)) {

                            o.delete();
                        }
                    }
                }
            } else if (card.ddGDGorPDS != null && card.hasGDG()  && !M.matches()) {

                // Explicit Provisional GDG

                // Create/Update the Current GDG Catalog
                createGDGCtlg(card, card.ddGDGorPDS, false);
                card.setHasSDDDCode();

            }
        }

        // Check for abnormal termination and process GDG limits
        boolean checkExpirationDate = true;
        if (card.inStep != null && card.inStep.inJob != null) {

            // JCS jobs do not check the expiration date
            if (card.inStep.inJob.jobFlavor == JobCard.Flavor.JCS) {
                checkExpirationDate = false;
            }
        }

        // A step return code of -2 skips limit handling entirely. handleGDGLimit also returns
        // early unless the return code is 0.
        if (card.inStep != null && card.inStep.stepRC != -2) {
            handleGDGLimit(card, g, checkExpirationDate);
        }
        return false;
    }

    public boolean processUncatlg(DDCard card) {

        // Uncatalog is processed as a delete
        return processDelete(card);
    }

    public boolean processPass(DDCard card) {

        return processKeep(card);
    }

    /**
     * This returns true when the path is missing but a DCB marks it as backed by VDB, VSQL or CB,
     * or by MF8 or EC with a relate. The card's DCB is then merged from that DCB.
     */
    private boolean checkForPhantomFiles(DDCard card, String phantomOrZombieDSN, String phantomOrZombiePath){

        if(phantomOrZombieDSN == null || phantomOrZombiePath == null){
            return false;
        }

        File f = new File(phantomOrZombiePath);
        // An existing file is never treated as a phantom, even if a database DCB is attached to
        // it.
        if(f.exists()){
            // At this time, it's not phantom or zombie
            return false;
        }

        if(DCB.exists(phantomOrZombieDSN, phantomOrZombiePath, card.ddDCB != null ? card.ddDCB.isTapeDCB() : false)){
            // There is a HCI DCB associated with this, this may be a phantom file.

            // Load the DCB and check if it's a VDB file.
            DCB tmpDCB = DCBFactory.getInstance();
            tmpDCB.setDatasetNamePath(phantomOrZombiePath);
            tmpDCB.loadDCB(true);
            if (!DCB.LastError.isEmpty()) {

                return false;
            }

            // It's a phantom/zombie if the DCB
            // - is a VDB Protocol
            // - is a VSQL Protocol
            // - is a CB Protocol
            // - has a relate with an MF8 or EC Protocol
            if(tmpDCB.hasProtocol(DCB.Protocol.VDB)
                    || tmpDCB.hasProtocol(DCB.Protocol.VSQL)
                    || tmpDCB.hasProtocol(DCB.Protocol.CB)
                    || (tmpDCB.getRelate() != null && (tmpDCB.hasProtocol(DCB.Protocol.MF8) || tmpDCB.hasProtocol(DCB.Protocol.EC)))){

                tmpDCB.unlockDCB();
                card.ddDCB.merge2(tmpDCB);
                if (tmpDCB.getOrientation() != null) {

                    card.ddDCB.setOrientation(tmpDCB.getOrientation());
                }
                return true;
            } else{

                // This is a standard VB or FB DCB.  This is not a phantom/zombie dataset.
                tmpDCB.deleteDCB();
                tmpDCB.unlockDCB();
                tmpDCB.setDatasetNamePath(null);
                return false;
            }
        } else {

            // A VSQL card with no stored DCB is still treated as a phantom, so no file is created
            // for it.
            if (card.ddDCB.hasProtocol(DCB.Protocol.VSQL)) {

                return true;
            }

            return false;
        }
    }

    /**
     * The provisional file at absolutePath is renamed to the mapped generation name. Before that,
     * its DCB attributes are merged onto the target's DCB, and absolutePath points to the target
     * afterward.
     */
    private void createGDGCtlg(DDCard card, String generation, boolean setCurrentGDGGeneration, boolean useSharedGDG) {

        File g = new File(card.absolutePath);

        if (card.hasCadynamDAbsGeneration()) {

            card.absolutePath = g.getParent()
                    + File.separator
                    + mapAbsoluteGDG(card, g.getParent(), card.toInt(generation));
        } else {

            card.absolutePath = g.getParent()
                    + File.separator
                    + mapGDG(card, g.getParent(),
                    card.toInt(generation),
                    useSharedGDG);
        }

        boolean isTapeDCB = card.ddDCB.isTapeDCB();
        DCB provDCB = null;
        // If the provisional file has its own DCB, that DCB is merged and then deleted. Otherwise
        // the GDG base directory's DCB supplies the attributes and is kept.
        if (DCB.exists(g.getName(), g.getAbsolutePath(), isTapeDCB)) {

            provDCB = DCBFactory.getInstance(g.getName(), g.getAbsolutePath(), false, isTapeDCB);
            DCB gdgDCB = DCBFactory.getInstance(card.absolutePath.substring(card.absolutePath.lastIndexOf(File.separator) + 1),
                    card.absolutePath,
                    false,
                    isTapeDCB
            );
            gdgDCB.mergeGDG(provDCB);
            // and what the provisional file does not set from the GDG base, its limit too
            gdgDCB.mergeGDG(DCBFactory.getInstance(g.getParentFile().getName(), g.getParentFile().getAbsolutePath(), false, isTapeDCB));

            // Merge the Expiry Date Attribute from card DCB
            gdgDCB.setExpdt(card.ddRetpdExpdt);

            gdgDCB.saveDCB();
            provDCB.deleteDCB();
        } else {

            provDCB = DCBFactory.getInstance(g.getParentFile().getName(), g.getParentFile().getAbsolutePath(), false, isTapeDCB);
            DCB gdgDCB = DCBFactory.getInstance(card.absolutePath.substring(card.absolutePath.lastIndexOf(File.separator) + 1),
                    card.absolutePath,
                    false,
                    isTapeDCB
            );

            gdgDCB.mergeGDG(provDCB);

            // Merge the Expiry Date Attribute from card DCB
            gdgDCB.setExpdt(card.ddRetpdExpdt);

            gdgDCB.saveDCB();
        }

        // if the target path exist
        File h = new File(card.absolutePath);

        // Set Currently Defined GDG Generation for Subsequent Parameter Resolution
        if (setCurrentGDGGeneration) {

            if (card.isShareGen()) {

                // SHARE Performing MOD & involving +1 Generations
                card.currentGDGFileAbsolutePath = card.getSharedGenRef().getCurrentGDGFileAbsolutePath();
                card.nextGDGFileAbsolutePath = card.getSharedGenRef().getAbsolutePath();
            } else {

                // Performing Creations (+1) Generations
                card.currentGDGFileAbsolutePath = g.getParent() + File.separator + mapGDG(card, g.getParent(), card.toInt(CURRENT_GDG_GEN), useSharedGDG);
                card.nextGDGFileAbsolutePath = card.absolutePath;
            }
        }

        // delete if already exists
        if (h.exists()) {
            //noinspection ResultOfMethodCallIgnored
            h.delete();
        }

        // Rename to G0000.V00 for target after base properties copied over
        //noinspection ResultOfMethodCallIgnored
        g.renameTo(h);
        g = h;
    }

    private void createGDGCtlg(DDCard card, String generation, boolean setCurrentGDGGeneration) {

        createGDGCtlg(card, generation, setCurrentGDGGeneration, true);
    }

    private String[] preferredDataLibs(DDCard card) {

        String unit = card.ddUnit;
        if (card.ddUnit != null) {
            unit = card.ddUnit.toLowerCase();
        }

        ArrayList<String> al = new ArrayList<>();
        int preferredIdx = 0;
        for (String oneDataLib : JCLJobInterpreter.DataLib) {

            boolean writable;
            try {

                File d = new File(oneDataLib);
                writable = d.canWrite();
            } catch (Exception e) {
                writable = false;
            }

            if (writable) {

                if (unit != null && oneDataLib.toLowerCase().contains(unit))
                    // oneDataLib contains the unit string, so better candidate
                    // insert it at earlier index so it is given preference
                {
                    al.add(preferredIdx++, oneDataLib);
                } else {
                    al.add(oneDataLib);
                }
            }
        }
        return al.toArray(new String[0]);
    }

    /**
     * Map GDG (Generation Data Group) for given path
     *
     * @param path              Directory path
     * @return GDG file name
     */
    public static String mapGDG(DDCard card, String path, Integer relativeGeneration) {

        return mapGDG(card, path, relativeGeneration, true);
    }

    public static String mapGDG(DDCard card, String path, Integer relativeGeneration, boolean useSharedGDG) {

        File g = new File(path);
        // A missing or non-directory GDG base returns null. Callers that append this to a path
        // then get a file named "null".
        if (!g.isDirectory()) {
            return null;
        }

        Integer baseGenerationVersion = null;
        HashMap<String, Integer> jobGDGs = null;
        // The job-level cache is used only when useSharedGDG is true. createGDGCtlg passes false
        // from SHR so it reads the directory afresh.
        if (card.inStep != null && card.inStep.inJob != null && card.inStep.inJob.jobGDGs != null && useSharedGDG) {

            // Handling within a JOB
            jobGDGs = card.inStep.inJob.jobGDGs;

            // Check if we have already encountered this GDG
            baseGenerationVersion = jobGDGs.get(path);
        }
        boolean lookForVersion = true;
        if (baseGenerationVersion == null) {

            // Find the highest generation number considering rollover
            baseGenerationVersion = 0;
            File[] files = g.listFiles();
            if (files != null) {

                List<Integer> allGenerations = new ArrayList<>();
                Map<Integer, Integer> genVersionMap = new HashMap<>();

                // Gather all valid generations and their highest versions
                for (File h : files) {

                    if (h.isFile()) { // Only consider files

                        String fName = h.getName();
                        Matcher M = GDGPattern1.matcher(fName);
                        boolean isProvisional = fName.matches(".*P[0-9]{4}V[0-9]{2}");

                        if (M.matches() && !isProvisional) {
                            // If the filename follows the dsname.G0000V00 format,
                            // Skip provisional generations (.P0000V00)
                            try {
                                int generation = Integer.parseInt(M.group(1));
                                int version = Integer.parseInt(M.group(2));

                                allGenerations.add(generation);
                                genVersionMap.put(generation, Math.max(genVersionMap.getOrDefault(generation, 0), version));
                            } catch (NumberFormatException ignored) {
                                // Skip invalid generation/version formats
                            }
                        }
                    }
                }

                // Handle rollover logic
                if (!allGenerations.isEmpty()) {

                    Collections.sort(allGenerations);
                    int lowest = allGenerations.get(0);
                    int highest = allGenerations.get(allGenerations.size() - 1);

                    // Determine if rollover needs to be considered
                    int currentGeneration;
                    // When the highest generation is above 9000 and the lowest below 1000 the
                    // numbers have wrapped, so the newest is the largest one under 1000. Example:
                    // files G9998, G9999, G0001, G0002 give current generation 2, not 9999.
                    if (highest > 9000 && lowest < 1000) {
                        // Rollover detected, use the highest generation below 1000
                        currentGeneration = 0;
                        for (int gen : allGenerations) {
                            if (gen < 1000) {
                                currentGeneration = Math.max(currentGeneration, gen);
                            }
                        }

                        // With a spread like G0000 and G9999 only, no generation is above zero
                        // under 1000, so the highest is used instead.
                        if (currentGeneration == 0) {

                            // If no valid generation found below 1000, use the highest
                            currentGeneration = highest;
                        }
                    } else {

                        // Normal case: use the highest generation
                        currentGeneration = highest;
                    }

                    // Find the highest version corresponding to the current generation
                    int currentVersion = genVersionMap.get(currentGeneration);
                    // The base is packed as generation times 100 plus version, so G0012V03 is
                    // stored as 1203 and generation is recovered by dividing by 100.
                    baseGenerationVersion = (currentGeneration * 100) + currentVersion;

                    // Once the base was taken from the files on disk, a positive relative name is
                    // built from the base directly and the directory is not searched a second time.
                    lookForVersion = relativeGeneration <= 0;
                }
            }

            // Store the base generation in the map
            if (jobGDGs != null && !jobGDGs.containsKey(path)) {

                jobGDGs.put(path, baseGenerationVersion);
            }
        }

        // This search runs when the base came from the job cache, no generation files were found,
        // or an existing generation (zero or negative) is wanted.
        if (lookForVersion) {

            // Relative generations that fall below zero wrap through the 0001 to 9999 range.
            // Example: base 0002 with relative -3 gives -1, which becomes 10000 - 1 - 1 = 9998.
            int comparisionValue = ((baseGenerationVersion / 100) + relativeGeneration);
            if (comparisionValue < 0) {
                comparisionValue = 10000 + comparisionValue - 1;
            }
            // Generation zero is not used as a number, so a result of zero maps to 9999.
            if (comparisionValue == 0) {
                comparisionValue = 9999;
            }

            // Find an existing file of the target generation
            File[] gdgFiles = g.listFiles();
            if (gdgFiles != null) {

                for (File h : gdgFiles) {

                    if (h.isFile()) { // Only consider files

                        String fName = h.getName();
                        Matcher M = GDGPattern1.matcher(fName);
                        if (M.matches()) {
                            try {
                                int generation = Integer.parseInt(M.group(1));
                                // Version is ignored here, so the first listed file with the
                                // wanted generation is returned whatever its version.
                                if (generation != comparisionValue) {
                                    continue;
                                } else {

                                    return fName;
                                }
                            } catch (NumberFormatException ignored) {
                                // Skip invalid generation/version formats
                            }
                        }
                    }
                }
            }
        }

        // From base G9999 the next generation wraps to zero, so +1 produces G0001.
        if ((baseGenerationVersion / 100) == 9999) {

            // G9999 was found and +1 Gen - Rollover
            baseGenerationVersion = 0;
        }

        // No existing file found, return the generation name with version 00
        return String.format("G%04dV00", baseGenerationVersion / 100 + relativeGeneration);
    }

    /**
     * Map GDG (Generation Data Group) for given path
     *
     * @param path              Directory path
     * @param absoluteGeneration GDG absolute generation number
     * @return GDG file name
     */
    static String mapAbsoluteGDG(DDCard card, String path, Integer absoluteGeneration) {
        File g = new File(path);

        if (!g.isDirectory()) {
            return null;
        }

        // Find an existing file of the absolute generation
        File[] gdgFiles = g.listFiles();
        if (gdgFiles != null) {

            for (File h : gdgFiles) {

                if (h.isFile()) { // Only consider files

                    String fName = h.getName();
                    Matcher M = GDGPattern1.matcher(fName);
                    if (M.matches()) {

                        int generation = card.toInt(M.group(1));
                        if (generation == absoluteGeneration) {

                            return fName;
                        }
                    }
                }
            }
        }

        // No existing file found, return the generation name with version 00
        return String.format("G%04dV00", absoluteGeneration);
    }

    // Return true on failure
    static boolean handleTapeRead(DDCard card, boolean ismod) {

        // Check if we have to relocate the file to a tape directory
        String tapeLib = EBPConfig.getUnitTape(card.ddUnit);
        String basePath = new StringBuilder().append(tapeLib).append(File.separator).append(card.ddDSN).toString();

        // Get the GDG base dataset & PDS filename
        String targetVolSer = null;
        File gdgBase = new File(basePath);

        if ((card.hasGDG() && card.ddGDGorPDS != null) ||
                card.ddGDGorPDS != null && (DDCard.GDGPattern1.matcher(card.ddGDGorPDS).matches())) {

            if (!gdgBase.isDirectory()) {

                return true;
            }

            // Use an absolute generation directly, otherwise map the relative one
            Matcher absoluteGDGMatcher = DDCard.GDGPattern1.matcher(card.ddGDGorPDS);
            // An absolute GnnnnVnn name is used as the volser directly, and a relative generation
            // is resolved through mapGDG.
            if (absoluteGDGMatcher.matches()) {

                targetVolSer = card.ddGDGorPDS;
            } else {

                String gdgGeneration = mapGDG(card, basePath, card.toInt(card.ddGDGorPDS));
                if (gdgGeneration == null) {
                    return true;
                }
                targetVolSer = gdgGeneration;
            }
        } else if (Objects.equals(card.ddVolSer, "LATESTVOLSER") || card.ddVolSer == null) {

            boolean isGDG = false;
            JobPersistenceDB persistenceDB = JobPersistenceDB.getInstance();
            if (persistenceDB == null) {

                return true;
            }

            GDGPropsDTO gdgProps = persistenceDB.getGDGProps(gdgBase.getName());
            isGDG = gdgProps != null;
            if (isGDG) {

                card.ddDCB.setTapeDCB();
                card.ddDCB.setDatasetName(card.ddDSN);
                card.ddDCB.setDatasetNamePath(gdgBase.getAbsolutePath());
                card.ddDCB.loadDCB(false);
                card.absolutePath = gdgBase.getAbsolutePath();
                return false;
            }

            try {

                targetVolSer = getLatestTapeFileVersion(card, basePath, ismod);
            } catch (Exception e) {
                return true;
            }

            if (targetVolSer == null) {
                return true;
            }
        } else {

            targetVolSer = card.ddVolSer;
        }

        // Update the DCB card with the file's absolute path
        card.ddVolSer = targetVolSer;

        String path = new StringBuilder()
                .append(tapeLib)
                .append(File.separator)
                .append(card.ddDSN)
                .append(File.separator)
                .append(card.ddVolSer)
                .toString();

        File f = new File(path);

        if (f.canRead()) {
            card.ddDCB.setTapeDCB();
            card.ddDCB.setDatasetName(card.ddDSN + '.' + card.ddVolSer);
            card.ddDCB.setDatasetNamePath(path);

            // Reload DCB Attributes
            card.ddDCB.loadDCB(false);
            card.absolutePath = path;

            // Set expiration date from database for the existing tape file
            // isCreating = false (not creating, but reading/modifying existing file)
            setTapeExpirationFromDatabase(card, false);
            return false;
        }

        return true;
    }

    private static String getLatestTapeFileVersion(DDCard card, String directoryPath, boolean ismod) {
        File directory = new File(directoryPath);
        if (!(directory.exists() && directory.isDirectory())) {

            if (directory.exists() || !ismod) {

                throw new IllegalArgumentException("Invalid directory path: " + directoryPath);
            } else {

                int sepidx = directoryPath.lastIndexOf(File.separatorChar);
                String libpath = directoryPath.substring(0, sepidx);
                String fname = directoryPath.substring(sepidx + 1);

                if (createDSN(card, libpath, fname)) {

                    throw new IllegalArgumentException("Unable to create Tape directory: " + directoryPath);
                }
            }
        }

        File[] files = directory.listFiles();

        // Get the most recently created file
        File latestFile = Arrays.stream(files)
                .filter(File::isFile)
                .max((file1, file2) -> {
                    try {
                        // Get file creation times
                        BasicFileAttributes attr1 = Files.readAttributes(file1.toPath(), BasicFileAttributes.class);
                        BasicFileAttributes attr2 = Files.readAttributes(file2.toPath(), BasicFileAttributes.class);

                        // Compare creation times (newer files are greater)
                        return attr1.creationTime().compareTo(attr2.creationTime());
                    } catch (IOException e) {
                        // Handle unlikely exception if file attributes cannot be read
                        return 0;
                    }
                })
                .orElse(null);

        if (latestFile != null) {

            return latestFile.getName();
        }

        return null;
    }

    static void createNewFile(DDCard card, String path) throws IOException {

        // For a pipe dataset a FIFO is created with mkfifo. A non-zero exit falls back to a
        // regular file, and an interrupt leaves nothing created.
        if (card.ddDSNType == DSNType.PIPE) {

            // mkfifo
            Process p = new ProcessBuilder("mkfifo", path).inheritIO().start();
            try {
                if (p.waitFor() != 0) {

                    // Fall back in case mkfifo fails
                    (new File(path)).createNewFile();
                }
            } catch (InterruptedException e) {
                // Do nothing
            }
        } else {

            File f = new File(path);
            f.createNewFile();
        }
    }

    static boolean createDSN(DDCard card, String dataLib, String entry) {

        if(dataLib.equals(".") || card.ddTemp){

            dataLib = card.workingDirectory;
        }

        String path = dataLib + File.separator + entry;

        // Tapes are generated with open and close file attributes for
        // jobID & stepName, so we handle that here as next generated filename
        String filenameTape = card.jobID + "_" + card.inStep.stepName;

        // Get the tape library files path
        if (card.ddUnit != null && EBPConfig.getUnitTape(card.ddUnit) != null) {

            String newPath = EBPConfig.getUnitTape(card.ddUnit);
            newPath += (newPath.endsWith(File.separator) ? "" : File.separator);

            // Append DSN to parent directory
            newPath += entry;

            // Check if it's a PDS/PO organization, then return the directory path
            // $tapeLib/sampleBookEBCDIC.DSN or $tapeLib/sampleBookEBCDIC.PO
            // Do same for GDG Type of Dataset
            if (!card.ddDCB.isOrganization(DCB.Organization.PO) &&
                    !card.hasPDS() &&
                    !card.ddDCB.isOrganization(DCB.Organization.GDG) &&
                    !card.hasGDG()
            ) {

                // Generate the Tape Dataset Path
                // $tapeLib/sampleBookEBCDIC.DSN/jobID_stepName
                path = newPath + File.separator + filenameTape;
                // Overwrite filename for DCB Generation
                card.ddDCB.setDatasetName(filenameTape);

                // Save as TAPE Type DCB
                card.ddDCB.setTapeDCB();

                File tapeFile = new File(newPath);
                if (tapeFile.getParent() != null) {
                    //noinspection ResultOfMethodCallIgnored
                    tapeFile.mkdirs();
                }
            } else {

                // $tapeLib/sampleBookEBCDIC.DSN (LINKAGE STORE ONLY)
                // Do same for GDG Type of Dataset
                path = newPath;
            }
        }

        final String dirpath = path;
        File f = new File(path);
        try {

            DCB.RecordFormat recfmBeforeLoadDCB = card.ddDCB.recordFormat;

            //check PDS
            if (card.ddDCB.isOrganization(DCB.Organization.PO) || card.hasPDS()) {

                if (f.getParent() != null) {
                    //noinspection ResultOfMethodCallIgnored
                    f.mkdirs();
                }

                // PDS
                if (card.ddGDGorPDS != null) {

                    path = path + File.separator + card.ddGDGorPDS;
                    createNewFile(card, path);
                }

                // Enforce PO org
                card.ddDCB.setOrganization(DCB.Organization.PO);
            } else if (card.ddDCB.isOrganization(DCB.Organization.GDG) || card.hasGDG()) {

                int ddGDG = card.toInt(card.ddGDGorPDS);
                // Only +1 and higher can be created. Zero and negative values refer to existing
                // generations and count as failure here.
                if (ddGDG <= 0) {

                    // Only positive relative generations can be created
                    return true;
                }

                if (f.getParent() != null) {

                    //noinspection ResultOfMethodCallIgnored
                    f.mkdirs();
                }

                String gdgBase = (new File(path)).getName();
                // A new generation is first written under a provisional P name, for example
                // BASE.P0001V00. mapGDG skips these names until they are cataloged.
                String tempGDGName = gdgBase + "." + String.format("P%04dV00", ddGDG);

                path = path + File.separator + tempGDGName;

                // Initialize GDG Base
                createNewFile(card, path);
                card.ddDCB.setDatasetName(tempGDGName);
                // Enforce GDG org
                card.ddDCB.setOrganization(DCB.Organization.GDG);
            } else {

                if (f.exists()) {

                    // An existing non-partitioned tape file is never overwritten, and the call
                    // reports failure so the next datalib or caller handles it.
                    if (card.ddDCB.isTapeDCB()) {

                        // Overwrite stays with the current tape
                        return true;
                    }
                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
                }

                createNewFile(card, path);
            }

            // Setting the dataset path can reset the protocol, so the protocol is saved here and
            // put back afterward.
            String proto = card.ddDCB.getProtocol();

            // Set the updated Dataset Name Path
            card.ddDCB.setDatasetNamePath(dirpath);

            // Restore the previous protocol
            try {
                card.ddDCB.setProtocol(proto);
            } catch (DCB.InvalidDCBException ignore) {
                // this error is OK to ignore as it indicates that a protocol could not be set
            }

            // Initialize DCB Card if we have not already done so and save it
            if (!card.ddDCB.isOpen()) {

                card.ddDCB.loadDCB(true);
                if (!DCB.LastError.isEmpty()) {

                    throw new IOException(DCB.LastError);
                }
            }

            // Merge default DCB attributes from the configuration
            Properties dcbProperties = EBPConfig.getDCBProperties();
            card.ddDCB.mergeDefaultAttributes(dcbProperties);

            // Clear Expiration date for Temporary GDG file
            if (card.ddDCB.getOrganization() == DCB.Organization.GDG) {

                // A provisional GDG file gets no expiry date here. The expiry is set when the
                // generation is cataloged.
                card.ddDCB.expdt = null;
            }
            card.checkDefaultForVariableLength(recfmBeforeLoadDCB);

            // Set expiration date from database for new Tape files
            // isCreating = true (creating a new tape file)
            setTapeExpirationFromDatabase(card, true);

            // Save DCB Attributes
            card.ddDCB.saveDCB();

            card.absolutePath = path;
            card.failures = null;
            return false;
        } catch (IOException e) {
            // This appends to card.failures and assumes it is not null. Success sets it to null,
            // so a second failure after a success would throw here.
            if (!card.failures.isEmpty()) {

                card.failures += ", ";
            }
            card.failures += path;
            return true;
        }
    }

    /**
     * Set tape expiration date from database for a tape dataset
     */
    static void setTapeExpirationFromDatabase(DDCard card, boolean isCreating) {

        // Only process for tape datasets
        if (card.ddDSN == null || card.ddUnit == null || EBPConfig.getUnitTape(card.ddUnit) == null) {

            return;
        }

        // Skip when tape retention is not configured
        boolean retentionEnabled = EBPConfig.hasTapeRetention();
        if (!retentionEnabled) {

            return;
        }

        try {
            JobPersistenceDB persistenceDB = JobPersistenceDB.getInstance();
            if (persistenceDB == null) return;

            // Look up dataset in database by DSN (not full path)
            TapeDatasetDTO tapeDataset = persistenceDB.getDatasetByName(card.ddDSN);
            if (tapeDataset != null) {

                String expirationDateString = null;
                Date referenceDate = new Date(); // Always use today's date as reference

                // If we have even one match, we always use the retention values
                if (tapeDataset.getRetentionType() == RetentionType.RETPD) {

                    // Use RETPD calculation
                    expirationDateString = tapeDataset.calculateExpirationDateString();
                } else if (tapeDataset.getRetentionType() == RetentionType.LDATE) {

                    // Use LDATE calculation relative to the reference date
                    expirationDateString = tapeDataset.calculateExpirationDateString(referenceDate);

                    // LDATE also updates the file's last modified time
                    if (!isCreating && card.absolutePath != null) {
                        File tapeFile = new File(card.absolutePath);
                        if (tapeFile.exists()) {

                            tapeFile.setLastModified(referenceDate.getTime());
                        }
                    }
                } else if (tapeDataset.getRetentionType() == RetentionType.EXPDT_DATE) {

                    // Use EXPDT
                    expirationDateString = tapeDataset.calculateExpirationDateString();
                }

                // Only set the expiration date if one was calculated and it differs
                if (expirationDateString != null && card.ddDCB.getExpdt() != expirationDateString) {

                    // Set the calculated expiration date
                    card.ddDCB.setTapeExpirationDate(expirationDateString);
                    // When creating, saving is left to createDSN, which saves the DCB right after
                    // this call.
                    if (!isCreating) {
                        card.ddDCB.saveDCB();
                    }
                }
            } else {

                // No database entry found - apply default retention policy for new tape files
                if (isCreating) {

                    String defaultExpiration = TapeDatasetDTO.getExpirationDateFromToday(
                            EBPConfig.getDefaultTapeRetentionDays()
                    );
                    card.ddDCB.setTapeExpirationDate(defaultExpiration);
                }
            }

        } catch (Exception e) {

            EBP.log(true, "HCI001E", new Object[]{"Error checking tape dataset expiration: " + e.getMessage()});
        }
    }

    private static Integer getGDGLimit(DDCard card, File gdgFile) {

        // The lookup order is the card's DCB limit, then the GDG base DCB, then the persistence
        // store. Any failure returns the card limit, which may be null, and a null limit turns off
        // enforcement.
        Integer limits = card.ddDCB.getLimit();
        try {
            if (limits != null) {

                return limits;
            } else {
                final String gdgBaseName = gdgFile.getParentFile().getName();
                DCB gdgDCB = DCBFactory.getInstance(gdgBaseName, gdgFile.getParentFile().getAbsolutePath(), true, card.ddDCB.isTapeDCB());
                if (gdgDCB != null) gdgDCB.unlockDCB(); // only read here: the catalogue is not kept locked

                if (gdgDCB != null && gdgDCB.getLimit() != null) {
                    return gdgDCB.getLimit();
                } else {

                    JobPersistenceDB persistenceDB = JobPersistenceDB.getInstance();
                    if (persistenceDB == null) return limits;

                    GDGPropsDTO gdgProps = persistenceDB.getGDGProps(gdgBaseName);
                    if (gdgProps == null) return limits;

                    return gdgProps.gdgLimit;
                }
            }
        } catch (Exception e) {
            return limits;
        }
    }

    static void handleGDGLimit(DDCard card, File gdgFile, boolean checkExpiration) {

        // Check if GDG limit needs to be enforced
        Integer Limits = getGDGLimit(card, gdgFile);

        // Only process if:
        // 1.  The step ran successfully
        // 2.  the file was newly created (not DISP=OLD)
        // 3.  the disposition is CATLG or none defined (indicating intent to add to catalog)
        if (!(card.inStep != null && card.inStep.stepRC == 0)
                || card.ddDispStatus != Disp.NEW
                || (card.ddDispNormal != null && card.ddDispNormal != Disp.CATLG)) {
            return;  // do not process further as it was unsuccessful
        }

        // Only Enforce limits if GDG limit can be found
        if (Limits != null) {

            String gdgBaseName = null;
            boolean gdgEmpty = false;
            try {

                // Check whether the GDG is defined with EMPTY
                JobPersistenceDB persistenceDB = JobPersistenceDB.getInstance();
                if (persistenceDB != null) {
                    gdgBaseName = gdgFile.getParentFile().getName();
                    GDGPropsDTO gdgProps = persistenceDB.getGDGProps(gdgBaseName);
                    if (gdgProps != null) {

                        gdgEmpty = gdgProps.emptyFlag;
                    }
                }
            } catch (Exception e) {
                // If lookup fails, default to NOEMPTY
                gdgEmpty = false;
            }

            // Get the current GDG files, filename without root directory path
            File[] files = gdgFile.getParentFile().listFiles();

            // Order the GDG generations, newest first
            Deque<String> orderedFileNames = orderGDGVersions(card, files);

            // Create a map out of the files
            Map<String, File> tm = Arrays.stream(files).filter(pred ->
                            GDGPattern1.matcher(pred.getName()).matches())
                    .collect(Collectors.toMap(File::getName, Function.identity()));

            // Check how many generations need to be removed
            int generationsToRemove;
            // With EMPTY, exceeding the limit removes every generation except the newest. Example:
            // limit 3 with 4 files removes 3.
            if (gdgEmpty && tm.size() > (Limits)) {

                // When the EMPTY keyword is used, all generations but the newest are deleted once the limit is exceeded
                generationsToRemove = tm.size() - 1;
            } else if (!gdgEmpty && tm.size() > (Limits)) {

                // When the NOEMPTY keyword is used, only the oldest GDS is deleted after limit is exceeded
                generationsToRemove = tm.size() - Limits;
            } else {
                generationsToRemove = 0;
            }

            // Remove the oldest generations first
            for (int i = 0; i < generationsToRemove; i++) {

                // Get the file to remove starting from the back of the stack
                String fileName = orderedFileNames.pollLast();
                if (fileName != null) {

                    // Get the file object and delete if it exists
                    File j = tm.get(fileName);
                    if (j != null && j.exists()) {

                        try {

                            // For GDG Members, first get the GDGBase directory name E.g. DEV.PIPELINE.DATA
                            // Append the generation then the version number to this base directory name, then fetch the DCB
                            // E.g. GDSBASE.Gxxx
                            String dcbfileName = j.getName();
                            if (gdgBaseName != null)
                                dcbfileName = gdgBaseName + "." + fileName;

                            // Check for expiration date.  This is not required for JCS.  For JES, we need to check for expiry date
                            // and skip if less than time now.
                            DCB limitDCB = DCBFactory.getInstance(dcbfileName, j.getAbsolutePath(), false, card.ddDCB.isTapeDCB());
                            // For non-JCS jobs, a generation whose expiry date is still in the
                            // future is kept even though it counts against the limit.
                            if (!checkExpiration || (limitDCB.getExpdt() == null || isGDGExpired(limitDCB.getExpdt()))) {

                                // Delete the File & DCB
                                if (j.exists()) {
                                    j.delete();
                                }
                                limitDCB.deleteDCB();
                            }
                        } catch (Exception e) {

                            EBP.log(false, "HCI001E", new Object[]{"Failed to delete GDG generation " + fileName + ": " + e.getMessage()});
                        }
                    }
                }
            }
        }
    }

    private static boolean isGDGExpired(String expirationDate) {

        // Define the expected format
        LocalDate expiration = LocalDate.parse(expirationDate, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

        // check LocalDate
        return expiration.isBefore(LocalDate.now());
    }

    static Deque<String> orderGDGVersions(DDCard card, File[] files) {

        // Sorting by path puts G0000 before G9999, so a wrapped group is out of order after the
        // sort. The two passes below rebuild the newest-first order.
        Arrays.sort(files);
        boolean startWith9 = Arrays.asList(files).stream().anyMatch(pred -> pred.getName().startsWith("G9"));
        boolean startWith0 = Arrays.asList(files).stream().anyMatch(pred -> pred.getName().startsWith("G0"));
        // Wrap-around is assumed when both G9 and G0 prefixes are present. The check looks at the
        // file name only, so other files in the directory could also trip it.
        boolean isRotating = startWith9 && startWith0;

        Deque<String> gdgOrderedStack = new LinkedList<>();
        // Perform forward traversal from the left
        int prev = 0;
        for (File file : files) {

            Matcher N = GDGPattern1.matcher(file.getName());
            if (N.matches()) {

                int generation = card.toInt(N.group(1));
                // A previous value of zero means no generation has been taken yet, so an actual
                // G0000 resets the chain instead of being linked to it.
                if (prev == 0) {
                    prev = generation;
                    // Each consecutive generation is pushed to the front, so the head of the deque
                    // is always the newest entry of the run that was read.
                    gdgOrderedStack.addFirst(file.getName());
                } else if (prev == generation - 1) {

                    prev = generation;
                    gdgOrderedStack.addFirst(file.getName());
                } else {

                    // The GDG generation order is broken, we can assume that the rightmost generation
                    // is the one to keep before being pushed with a '+1' placeholder

                    // Or if rotating is TRUE is another G9999.V0x followed by G0000.Vxx
                    // Files[] From G9998, G9999, G0000, G0001......, G9997,
                    // Output: G0001<==G0000<==G9999<=G9998
                    break;
                }
            }
        }

        // Loop from right to left and consider it as a new base if rotating is true and
        // only if the previouslyOrdered numbers are NOT sequentially consecutive to new '+1' generations
        // dataset.G9999V00
        //          G0000V00
        //          G0001V00
        if (isRotating) {

            prev = 0;
            // Walking backward from the end collects the older generations above the gap,
            // appending them at the tail so pollLast removes the oldest first.
            for (int i = files.length - 1; i >= 0; i--) {
                File file = files[i];

                Matcher N = GDGPattern1.matcher(file.getName());
                if (N.matches()) {

                    int generation = card.toInt(N.group(1));
                    if (prev == 0) {
                        prev = generation;
                        gdgOrderedStack.addLast(file.getName());
                    } else if (prev == generation + 1) {

                        prev = generation;
                        gdgOrderedStack.addLast(file.getName());
                    } else {

                        // The GDG generation order is broken, we can assume that the rightmost generation
                        // is the one to keep before being pushed with a '+1' placeholder
                        break;
                    }
                }
            }
        }

        return gdgOrderedStack;
    }
}
