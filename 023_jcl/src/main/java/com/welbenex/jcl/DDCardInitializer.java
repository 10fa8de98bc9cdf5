/*
 * Builds the field values of a DDCard in three ways: fresh defaults for a job, a near
 * field-for-field copy of another card, and a copy in which procedure symbolics are substituted
 * through a NameValue. Each method writes every field it handles directly on the target card, and
 * callers create the card first and then call one of them. The substituting copy also derives new
 * state, such as generated temporary dataset names that are appended to the job's JCL symbols,
 * dynamic-partition and volume prefixes, and a split of any trailing member or generation.
 */
package com.welbenex.jcl;

import com.welbenex.ebp.EBP;

import java.io.File;
import java.util.Optional;
import java.util.Random;

/**
 * Fills a new {@link DDCard}: empty, as a copy, or as a copy with the symbolic parameters of a
 * procedure substituted.
 */
public class DDCardInitializer {

    /**
     * One shared generator supplies the six-digit random part of every generated temporary dataset
     * name.
     */
    private static final Random RAND = new Random();

    /**
     * Only static methods are offered, so instances are never made.
     */
    private DDCardInitializer() {
    }

    public static void initializeNew(DDCard card, int jobid) {

        card.ddName = null;
        card.ddProcStep = null;
        card.ddSysout = " ";
        card.ddSysoutVariable = null;
        card.ddSysoutWriter = null;
        card.ddSysoutForm = null;
        card.ddOutput = null;
        card.ddOutputCards = null;
        card.ddIntrdr = false;
        card.ddDummyVar = null;
        card.dddName = null;
        card.ddDummy = false;
        card.ddTemp = false;
        card.ddReferBack = false;
        card.ddImmediate = false;
        card.ddDSN = null;
        card.ddGDGorPDS = null;
        card.ddUnit = null;
        card.ddUnitAff = null;
        card.ddVolSer = null;
        card.ddVolRef = null;
        card.ddModelDCB = null;
        card.ddLabel = null;
        card.ddRetpdExpdt = null;
        card.ddDispStatus = Disp.SHR;
        card.ddDispNormal = Disp.KEEP;
        card.ddDispAbnormal = Disp.KEEP;
        card.ddDCB = DCBFactory.getInstance();
        card.ddSpace = null;
        card.ddCntlLabel = null;
        card.ddCntlStep = null;
        card.ddCntlProc = null;
        card.ddImmediateData = null;
        card.ddSticky = false;
        card.absolutePath = "";
        card.failures = null;
        card.concatenatedNext = null;
        card.concatenatedPrior = null;
        card.lastErrorMessage = null;
        card.ddSymbols = null;
        card.ddCaDynamD = null;
        card.ddCaDynamDAbsGeneration = null;
        card.jobID = jobid;
        card.ddPathMode = 0x0000;
        card.ddPathOpt = null;
        card.ddDSNType = null;
        card.ddImmedSymSub = false;
        card.hasSYSnnnPrinterAssigned = false;
        card.hasSYSnnnPunchAssigned = false;
        card.ddImmedDelim = "/*";
        // The spool directory counts as absolute when it starts with '/' or has a drive letter
        // before ':'. Otherwise it is resolved under EBP.getHome(), e.g. home "/opt/ebp", spool
        // "spool", job 7 gives "/opt/ebp/spool/JOB7". A value not starting with '/' must have at
        // least two characters.
        if (JCLJobInterpreter.TempSpoolDir.charAt(0) != '/' && JCLJobInterpreter.TempSpoolDir.charAt(1) != ':') {
            card.workingDirectory = EBP.getHome() + File.separator + JCLJobInterpreter.TempSpoolDir;
        } else {
            card.workingDirectory = JCLJobInterpreter.TempSpoolDir;
        }
        // Each job gets its own directory, JOB<card.jobID>, for temporary and inline datasets.
        card.workingDirectory = card.workingDirectory + File.separator + "JOB" + card.jobID;
        card.inStep = null;
        card.volumeParameter = null;
    }

    /**
     * Copies cpy into card; most reference fields are shared, but the DCB is rebuilt through the
     * factory and the symbols are duplicated.
     */
    public static void copy(DDCard card, DDCard cpy) {
        card.ddName = cpy.ddName;
        card.ddProcStep = cpy.ddProcStep;
        card.ddSysout = cpy.ddSysout;
        // The same card.initAttribs map object is used by both cards, so initAttrib() on either one
        // marks the attribute on both.
        card.initAttribs = cpy.initAttribs;
        card.ddSysoutVariable = cpy.ddSysoutVariable;
        card.ddSysoutWriter = cpy.ddSysoutWriter;
        card.ddSysoutForm = cpy.ddSysoutForm;
        card.ddOutput = cpy.ddOutput;
        // Output cards and the concatenation links are not copied, so the new card starts outside
        // the source card's concatenation chain.
        card.ddOutputCards = null;
        card.ddIntrdr = cpy.ddIntrdr;
        card.dddName = cpy.dddName;
        card.ddDummyVar = cpy.ddDummyVar;
        card.ddDummy = cpy.ddDummy;
        card.ddTemp = cpy.ddTemp;
        card.ddReferBack = cpy.ddReferBack;
        card.ddImmediate = cpy.ddImmediate;
        card.ddDSN = cpy.ddDSN;
        card.ddGDGorPDS = cpy.ddGDGorPDS;
        card.ddUnit = cpy.ddUnit;
        card.ddUnitAff = cpy.ddUnitAff;
        card.ddVolSer = cpy.ddVolSer;
        card.ddVolRef = cpy.ddVolRef;
        card.ddModelDCB = cpy.ddModelDCB;
        card.ddLabel = cpy.ddLabel;
        card.ddRetpdExpdt = cpy.ddRetpdExpdt;
        card.ddDispStatus = cpy.ddDispStatus;
        card.ddDispNormal = cpy.ddDispNormal;
        card.ddDispAbnormal = cpy.ddDispAbnormal;
        // The DCB is obtained from DCBFactory from the source's DCB instead of being assigned
        // directly.
        card.ddDCB = DCBFactory.getInstance(cpy.ddDCB);
        card.ddSpace = cpy.ddSpace;
        card.ddCntlLabel = cpy.ddCntlLabel;
        card.ddCntlStep = cpy.ddCntlStep;
        card.ddCntlProc = cpy.ddCntlProc;
        card.ddCaDynamD = cpy.ddCaDynamD;
        card.jclHourglass = cpy.jclHourglass;
        card.subSystemDDReference = cpy.subSystemDDReference;
        card.ddCaDynamDAbsGeneration = cpy.ddCaDynamDAbsGeneration;
        // A source without symbols leaves the copy without symbols; otherwise the copy gets
        // duplicate() of them.
        if (cpy.ddSymbols == null) {
            card.ddSymbols = null;
        } else {
            card.ddSymbols = cpy.ddSymbols.duplicate();
        }
        card.ddImmediateData = cpy.ddImmediateData;
        card.absolutePath = cpy.absolutePath;
        card.concatenatedNext = null;
        card.concatenatedPrior = null;
        card.lastErrorMessage = cpy.lastErrorMessage;
        card.jobID = cpy.jobID;
        card.ddPathMode = cpy.ddPathMode;
        card.ddDSNType = cpy.ddDSNType;
        card.ddPathOpt = cpy.ddPathOpt;
        card.ddImmedSymSub = cpy.ddImmedSymSub;
        card.ddImmedDelim = cpy.ddImmedDelim;
        card.ddSticky = cpy.ddSticky;
        card.ddIsAssignCard = cpy.ddIsAssignCard;
        card.specialDDState = cpy.specialDDState;
        card.workingDirectory = cpy.workingDirectory;
        card.inStep = cpy.inStep;
        card.volumeParameter = cpy.volumeParameter;
        card.hasSYSnnnPrinterAssigned = cpy.hasSYSnnnPrinterAssigned;
        card.hasSYSnnnPunchAssigned = cpy.hasSYSnnnPunchAssigned;
        card.hasOPTBlockSize = cpy.hasOPTBlockSize;
        card.hasSDDDCode = cpy.hasSDDDCode;
        card.ddHasExtentStatement = cpy.ddHasExtentStatement;
        card.destination = cpy.destination;
    }

    /**
     * Copies a procedure's DD card into card, replacing symbolic parameters with the values in pd.
     * It also turns "&name" temporary datasets into generated names, adds JCS prefixes, and splits
     * a member or generation suffix.
     */
    public static void copyWithParameterSubstitution(DDCard card, DDCard oldDD, NameValue pd) {
        // A null parameter list becomes a placeholder NameValue, so later replace and get calls
        // need no null checks.
        if (pd == null) {
            pd = new NameValue("$$UNDEFINED$$");
        }
        // card.inStep is set first because the temporary-name branch below reads
        // card.inStep.inJob; that branch needs both to be non-null.
        card.inStep = oldDD.inStep;
        card.ddName = pd.replace(oldDD.ddName);
        card.ddProcStep = pd.replace(oldDD.ddProcStep);

        card.ddSysoutVariable = oldDD.ddSysoutVariable;
        if (card.ddSysoutVariable == null) {
            card.ddSysout = oldDD.ddSysout;
        } else {
            String x = pd.replace(card.ddSysoutVariable);
            // A SYSOUT symbolic that substitutes to null or empty text falls back to the same
            // blank class that initializeNew uses.
            if (x != null && x.length() > 0) {
                card.ddSysout = x;
            } else {
                card.ddSysout = " ";
            }
        }
        card.ddSysoutWriter = pd.replace(oldDD.ddSysoutWriter);
        card.ddSysoutForm = pd.replace(oldDD.ddSysoutForm);
        card.ddOutput = pd.replace(oldDD.ddOutput);
        card.ddOutputCards = null;
        card.ddIntrdr = oldDD.ddIntrdr;
        card.ddDummy = oldDD.ddDummy;
        card.jclHourglass = oldDD.jclHourglass;
        card.subSystemDDReference = oldDD.subSystemDDReference;
        card.dddName = oldDD.dddName;
        // A DUMMY symbolic whose value contains "DUMMY" makes the card dummy. This can only set
        // the flag copied above, never clear it.
        if (oldDD.ddDummyVar != null && pd.get(oldDD.ddDummyVar) != null && pd.get(oldDD.ddDummyVar).stringValue.contains("DUMMY")) {
            card.ddDummy = true;
        }
        card.ddReferBack = oldDD.ddReferBack;
        card.ddImmediate = oldDD.ddImmediate;
        card.ddSticky = oldDD.ddSticky;
        card.ddIsAssignCard = oldDD.ddIsAssignCard;
        card.inStep = oldDD.inStep;
        card.volumeParameter = oldDD.volumeParameter;
        card.specialDDState = oldDD.specialDDState;
        card.hasSYSnnnPrinterAssigned = oldDD.hasSYSnnnPrinterAssigned;
        card.hasSYSnnnPunchAssigned = oldDD.hasSYSnnnPunchAssigned;
        card.ddCaDynamD = oldDD.ddCaDynamD;
        card.ddCaDynamDAbsGeneration = oldDD.ddCaDynamDAbsGeneration;
        card.hasOPTBlockSize = oldDD.hasOPTBlockSize;
        card.initAttribs = oldDD.initAttribs;
        card.hasSDDDCode = oldDD.hasSDDDCode;
        card.ddHasExtentStatement = oldDD.ddHasExtentStatement;
        card.destination = oldDD.destination;

        // The symbolic-temporary path is taken for "&&X…", or for "&X…" where the substituted text
        // is a suffix of the original. For example, "&&TEMP1" qualifies, and "&&&" does not,
        // because its third character is '&'.
        if (oldDD.ddDSN != null && oldDD.ddDSN.length() > 2
                && oldDD.ddDSN.charAt(0) == '&' && oldDD.ddDSN.charAt(2) != '&'
                && ((oldDD.ddDSN.charAt(1) != '&' && (oldDD.ddDSN.endsWith(pd.replace(oldDD.ddDSN))))
                || (oldDD.ddDSN.charAt(1) == '&'))) {
            // Dataset is preceeded by ampersand
            String tmp;
            // "&&TEMP1" becomes "&TEMP1" so both forms are handled alike below.
            if (oldDD.ddDSN.charAt(1) == '&') {
                tmp = oldDD.ddDSN.substring(1); // remove extra ampersand
            } else {
                tmp = oldDD.ddDSN;
            }
            //old temp file that is passed to next step
            if (tmp.endsWith(pd.replace(tmp))) {
                // The symbol name runs from after the '&' up to the first dot, e.g. "&TEMP1.DATA"
                // gives "TEMP1"; a leading dot keeps the whole text.
                String name = tmp.substring(1);
                int j = name.indexOf('.');
                if (j > 0) {
                    name = name.substring(0, j);
                }
                // Example: job 42, random 123, name TEMP1 gives
                // "SYS00042.T000123.RA000.TEMP1.H01"; that name is recorded in the job's JCL
                // symbols under TEMP1.
                String value = String.format("SYS%05d.T%06d.RA000.%s.H01", card.inStep.inJob.getJobID(), RAND.nextInt(999999), name);
                card.inStep.inJob.jobJCLSymbols.append(new NameValue(name).set(value));
                // A generated temporary is created in this step and passed on, and it is deleted
                // on abnormal end.
                card.ddDispStatus = Disp.NEW;
                card.ddDispNormal = Disp.PASS;
                card.ddDispAbnormal = Disp.DELETE;
            } else {
                //new temp dataset not passed to next step
                card.ddDispStatus = oldDD.ddDispStatus;
                card.ddDispNormal = oldDD.ddDispNormal;
                card.ddDispAbnormal = oldDD.ddDispAbnormal;
            }
            card.ddDSN = pd.replace(tmp);
        } else {
            card.ddDSN = pd.replace(oldDD.ddDSN);
            card.ddDispStatus = oldDD.ddDispStatus;
            card.ddDispNormal = oldDD.ddDispNormal;
            card.ddDispAbnormal = oldDD.ddDispAbnormal;
        }
        // For JCS-flavored jobs the name is rewritten for the job class's dynamic partition. On
        // IllegalArgumentException the step and job are marked with -2, HCI721I is logged, and the
        // name is left as it was.
        if (card.ddDSN != null && card.inStep != null && card.inStep.inJob != null) {
            if (card.inStep.inJob.jobFlavor == JobCard.Flavor.JCS) {
                try {
                    card.ddDSN = EBP.replaceDynam(card.ddDSN, card.inStep.inJob.jobClass);
                } catch (IllegalArgumentException e) {
                    card.inStep.stepRC = -2;
                    card.inStep.inJob.jobMsglevel2 = -2;
                    EBP.log(true, "HCI721I", new Object[]{"Dynamic partition not found for class " + Optional.ofNullable(card.inStep.inJob.jobClass).orElse("") + ", please check the configured classes"});
                }
            }
        }
        // The volume prefix is forced to end with a dot before it is prepended, e.g. "VOL1" and
        // "A.B" give "VOL1.A.B". It is applied before the member split below.
        if (card.volumeParameter != null && card.ddDSN != null && card.inStep != null && card.inStep.inJob != null) {
            if (card.inStep.inJob.jobFlavor == JobCard.Flavor.JCS) {
                if (!card.volumeParameter.endsWith(".")) {
                    card.volumeParameter += ".";
                }
                card.ddDSN = card.volumeParameter + card.ddDSN;
            }
        }
        // card.ddTemp is read as it was before this call. A name matching the generated pattern
        // marks a card as temporary when it was not already; otherwise the flag comes from oldDD.
        if (!card.ddTemp && card.ddDSN != null && card.ddDSN.matches("SYS[0-9]{5}\\.T[0-9]{6}\\.RA000\\.[A-Z][A-Z0-9_]*\\.H01.*")) {
            card.ddTemp = true;
        } else {
            card.ddTemp = oldDD.ddTemp;
        }
        int a;
        // Splits a trailing "(member)" or "(generation)" from the name. Example: "A.B(+1)" gives
        // card.ddDSN "A.B" and card.ddGDGorPDS "+1". The name must also contain a '('.
        if (card.ddDSN != null && card.ddDSN.endsWith(")")) {
            a = card.ddDSN.indexOf('(');
            card.ddGDGorPDS = card.ddDSN.substring(a + 1, card.ddDSN.length() - 1);
            card.ddDSN = card.ddDSN.substring(0, a);
        } else {
            // With no parenthesized suffix in the substituted name, the member or generation comes
            // from oldDD's own value after substitution.
            card.ddGDGorPDS = pd.replace(oldDD.ddGDGorPDS);
        }
        card.ddUnit = pd.replace(oldDD.ddUnit);
        card.ddUnitAff = pd.replace(oldDD.ddUnitAff);
        card.ddVolSer = pd.replace(oldDD.ddVolSer);
        if (oldDD.ddVolRef != null) {
            // The new array has five slots, so oldDD.ddVolRef may hold at most five entries.
            card.ddVolRef = new String[5];
            int cnt = 0;
            for (String aDDVolRef : oldDD.ddVolRef) {
                card.ddVolRef[cnt++] = pd.replace(aDDVolRef);
            }
        } else {
            card.ddVolRef = null;
        }
        card.ddLabel = pd.replace(oldDD.ddLabel);
        card.ddRetpdExpdt = pd.replace(oldDD.ddRetpdExpdt);
        card.ddDCB = DCBFactory.getInstance(oldDD.ddDCB);
        // The DCB gets the final dataset name, after prefixing and after any member or generation
        // has been removed.
        card.ddDCB.setDatasetName(card.ddDSN);
        if (oldDD.ddModelDCB != null) {
            card.ddModelDCB = new String[5];
            int cnt = 0;
            for (String aDDModelRef : oldDD.ddModelDCB) {
                card.ddModelDCB[cnt] = pd.replace(aDDModelRef);
                // Only entries that began with '&' and substituted to non-null text are passed to
                // handleDCBSymbolicsReplacement. cnt advances for every entry, so positions are
                // kept.
                if (aDDModelRef != null && aDDModelRef.startsWith("&")) {
                    if (card.ddModelDCB[cnt] != null) {
                        card.handleDCBSymbolicsReplacement(card.ddModelDCB[cnt]);
                    }
                }
                cnt++;
            }
        } else {
            card.ddModelDCB = null;
        }
        // Deferred symbolic attributes are applied by the DDCard constructor after this copy and
        // are not carried over, so the copy starts with no symbols.
        card.ddSymbols = null;
        card.ddSpace = oldDD.ddSpace;
        // The character set is substituted onto the new DCB, not the source's.
        if (oldDD.ddDCB.getCharset() != null) {
            card.ddDCB.setCharset(pd.replace(oldDD.ddDCB.getCharset()));
        }
        card.ddCntlLabel = oldDD.ddCntlLabel;
        card.ddCntlStep = oldDD.ddCntlStep;
        card.ddCntlProc = oldDD.ddCntlProc;
        card.ddImmediateData = oldDD.ddImmediateData;
        // Unlike most path fields, absolutePath is also substituted.
        card.absolutePath = pd.replace(oldDD.absolutePath);
        card.concatenatedNext = null;
        card.concatenatedPrior = null;
        card.lastErrorMessage = oldDD.lastErrorMessage;
        card.jobID = oldDD.jobID;
        card.ddPathMode = oldDD.ddPathMode;
        card.ddPathOpt = oldDD.ddPathOpt;
        card.ddDSNType = oldDD.ddDSNType;
        card.ddImmedSymSub = oldDD.ddImmedSymSub;
        card.ddImmedDelim = oldDD.ddImmedDelim;
        card.workingDirectory = oldDD.workingDirectory;
    }
}
