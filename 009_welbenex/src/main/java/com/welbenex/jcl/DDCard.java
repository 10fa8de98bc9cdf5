package com.welbenex.jcl;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.Resource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the data of a JCL DD statement together with the dataset it
 * describes.
 */
public class DDCard extends Statement {

	/** DCB property key of the default protocol for variable-length datasets. */
	public static final String EBP_DCB_VF_DEFAULT_PROTOCOL = "DEFAULT-proto.VF";
	/** Pattern for generation group names. */
	final static Pattern GDGPattern1 = Pattern.compile("G([0-9]{4})V([0-9]{2})");
	private final static Pattern GDGPattern2 = Pattern.compile(".*\\.G[0-9]{4}V[0-9]{2}");
	private static final Pattern SymbolicPattern = Pattern.compile("&[A-Z][A-Z0-9_]*");
	private static final Pattern MULTIPLE_SYSIN_PATTERN = Pattern.compile("SYSIN\\d\\d?");
	public final static Pattern GDGGenerationNumber = Pattern.compile("\\(?G?([+-]?[0-9]+)\\)?");
	private final static Pattern CADynamDGDGAbsoluteGeneration = Pattern.compile("G=[0-9]+");
	/** DD card name. */
	public String ddName;
	/** DDDN card name for Default Proc DD cards. */
	public String dddName;
	/** DD card procedure step name. */
	public String ddProcStep;
	/** DD card dummy variable. */
	public String ddDummyVar;
	/** The DDCard object after this one, if the card is concatenated. */
	public DDCard concatenatedNext;
	/** {@link DDCard} before this one, if the card is concatenated. */
	public DDCard concatenatedPrior;
	/** Dummy DD specification. */
	public boolean ddDummy;
	/**
	 * Whether a card holds data: Whether a {@link DDCard} has data following
	 * it, or follows a DLM card.
	 */
	public boolean ddImmediate;
	/** True iff the SYSOUT writer is INTRDR. */
	public boolean ddIntrdr;
	/** Whether a DDCard is a Temporary file. */
	public boolean ddTemp;
	public boolean ddReferBack;
	/**
	 * If exists, {@link DDCard} data following this one, or before a DLM
	 * card.
	 */
	public LinkedList<String> ddImmediateData;
	/**
	 * Each entry contains a "String[]" with the PROCSTEP, STEP and DD NAME
	 * of where a DD Name is defined.
	 */
	public LinkedList<String[]> ddOutput;
	public LinkedList<OutputCard> ddOutputCards;
	/** PATHMODE permission bits. */
	public int ddPathMode;
	/** Place to put card for sysout. */
	public String ddSysout;
	/** variable parameter for SYSOUT */
	public String ddSysoutVariable;
	public String ddSysoutWriter;
	/** Sysout form name. */
	public String ddSysoutForm;
	/** True iff a SYSOUT DD statement explicitly assigns a printer (e.g. "PRINT nnn"). */
	public boolean hasSYSnnnPrinterAssigned;
	/** True iff a SYSOUT DD statement explicitly assigns a punch (e.g. "PUNCh nnn"). */
	public boolean hasSYSnnnPunchAssigned;
	/** True iff symbols are substituted in the in-stream data. */
	public boolean ddImmedSymSub;
	/** Delimiter of the in-stream data. */
	public String ddImmedDelim;
	/** Dataset name. */
	public String ddDSN;
	/** DD Unit parameter. */
	public String ddUnit;
	/** DD UnitAFF parameter. */
	public String ddUnitAff;
	/** Volume serial from the VOL parameter. */
	public String ddVolSer;
	/** Label parameter. */
	public String ddLabel;
	/** Retpd Expdt parameter. */
	public String ddRetpdExpdt;
	/** {@link DDCard} VOL=REF parameter, if any. */
	public String[] ddVolRef;
	/** Model DCB: DSN, STEP, PROCSTEP and DD Name. */
	public String[] ddModelDCB;
	/** Dataset is PDS or GDG; name of object. */
	public String ddGDGorPDS;
	/** CA DYNAM/D option. */
	public String ddCaDynamD = null;
	/** Absolute generation given through CA DYNAM/D. */
	public String ddCaDynamDAbsGeneration = null;
	/** DSN parameter as LIBRARY, PDS or PDSE. */
	public DSNType ddDSNType;
	/** Special DDCard state (e.g. for standard label tapes). */
	public SpecialDDCardState specialDDState = SpecialDDCardState.NONE;
	
	/** PATHOPTS options. */
	public EnumSet<PathOpt> ddPathOpt;
	/** Symbolic values to be resolved later, keyed by attribute. */
	public NameValue ddSymbols;
	private final static String DISPSTATUS = "dispstatus";
	private final static String DISPNORMAL = "dispnormal";
	private final static String DISPABNORMAL = "dispabnormal";
	private final static String DCBLRECL = "dcblrecl";
	private final static String DCBBLKSIZE = "dcbblksize";
	private final static String DCBBUFNO = "dcbbufno";
	private final static String DCBBUFSIZE = "dcbbufsize";
	private final static String DCBRECFM = "dcbrecfm";
	private final static String DCBORGANIZATION = "dcborganization";
	private final static String DCBPROTOCOL = "dcbprotocol";

	/** Dataset status from DD card. */
	public Disp ddDispStatus;
	/** Disposition on normal termination. */
	public Disp ddDispNormal;
	/** Disposition on abnormal termination. */
	public Disp ddDispAbnormal;
	/** Abstract DCB object defining properties of this resource. */
	public DCB ddDCB;
	
	// defaults are set in constructor
	public class DdSpace {
		// Space stuff: units and quantity
		protected boolean dsSpaceTRK;
		protected boolean dsSpaceCYL;
		protected boolean dsSpaceBLK = false;
		/** Space parameter, from DD statement. */
		public String initialextent;
		/** Space parameter, from DD statement. */
		public String nextextent;
		/** Space parameter, from DD statement. */
		public String maxextent;
		/** Space parameter, from DD statement. */
		public int dsSpaceBlkSize;

		public DdSpace() {
			dsSpaceCYL = false;
			dsSpaceTRK = false;
			maxextent = "0";
			nextextent = "0";
			initialextent = "0";
			dsSpaceBlkSize = 0;
		}

	}

	/** Space parameter from DD statement. */
	public DdSpace ddSpace;
	public String ddCntlLabel;
	public String ddCntlStep;
	public String ddCntlProc;
	public String absolutePath;
	public String failures;
	public String lastErrorMessage;
	public StepCard inStep;
	public boolean ddSticky;
	public boolean ddIsAssignCard;
	public boolean ddIsDefaultAssignCard;
	/** file name of current GDG-CA_DYNAM generated file. */
	public String currentGDGFileAbsolutePath = null;
	/** file name of incremented GDG-CA_DYNAM generated file. */
	public String nextGDGFileAbsolutePath = null;
	/**
	 * {@link DDCard} contains an extent statement. Matters for GDG in CA DYNAM
	 * utilities.
	 */
	public boolean ddHasExtentStatement = false;
	/**
	 * {@link DDCard} contains an optional blocksize. Matters for CA DYNAM
	 * utilities to be used with GDG
	 */
	public boolean hasOPTBlockSize = false;
	/** {@link DDCard} contains SDDD code . */
	public boolean hasSDDDCode = false;
	/**
	 * Rather than have it's own generation, must be the same as referring
	 * card.
	 */
	public boolean shareGen = false;
	public DDCard sharedGenRef = null;

	public int jobID;
	public String workingDirectory;
	/** Volume serial taken from an EXTENT statement. */
	public String volumeParameter;
	public String destination = null;
	public boolean dcbExists = true;
	/** Generic handler for all dataset operation requests. */
	private static final DatasetOperationHandler dispositionProcessor = new DatasetOperationHandler();

	/** Attributes explicitly set on this card. */
	public HashMap<String, Boolean> initAttribs = new HashMap<String, Boolean>(){{
		put("blksize", false);
		put("bufno", false);
		put("bufsize", false);
		put("ccsid", false);
		put("cntl", false);
		put("disp", false);
		put("dsn", false);
		put("label", false);
		put("lrecl", false);
		put("path", false);
		put("pathmode", false);
		put("pathopts", false);
		put("space", false);
		put("sysout", false);
		put("unit", false);
		put("volume", false);
		}};

	/**
	 * Fills every attribute the override card did not set explicitly (flag still false in
	 * initAttribs) from the card it overrides. Most cases copy only when the field is still empty,
	 * but disp, dsn and label are copied unconditionally. The DCB attributes are merged afterwards
	 * in every case.
	 */
	public void filterOverrides(DDCard oldCard) {
		// copy from old card if not defined in override
		boolean named = ddDSN != null; // before the path case fills the DSN from the old card's file name
		for (Map.Entry<String, Boolean> keyVal: initAttribs.entrySet()){
			if (!keyVal.getValue()) {
				switch(keyVal.getKey()) {
				// Attributes without a case here, such as lrecl or blksize, are covered by the DCB
				// merge below.
				case "cntl" : if(ddCntlProc == null && ddCntlStep == null && ddCntlLabel == null) {
							ddCntlLabel = oldCard.ddCntlLabel;
							ddCntlStep = oldCard.ddCntlStep;
							ddCntlProc = oldCard.ddCntlProc;
						  }; break;
				case "disp" : ddDispStatus = oldCard.ddDispStatus;
							ddDispNormal = oldCard.ddDispNormal;
							ddDispAbnormal = oldCard.ddDispAbnormal;
							break;
				// a dummy named before the merge is fixUpDSN's temporary dataset (DUMMY leaves no name): it takes the old card's
				case "dsn" : if (named) ddDummy &= oldCard.ddDummy;
							ddDSN = oldCard.ddDSN;
							ddDCB.setDatasetName(oldCard.ddDCB.getDatasetName());
							ddDCB.setDatasetNamePath(oldCard.ddDCB.getDatasetNamePath());
							break;
				case "label" : ddLabel = oldCard.ddLabel;
							 ddRetpdExpdt = oldCard.ddRetpdExpdt; 
							 break;
				case "path" : if(oldCard.absolutePath!=null && !oldCard.absolutePath.isEmpty()) setDDPath(oldCard.absolutePath); break;
				case "pathmode" : if(ddPathMode==0) ddPathMode = oldCard.ddPathMode; break;
				case "pathopts" : if(ddPathOpt == null) ddPathOpt = oldCard.ddPathOpt; break;
				case "space" : if (ddSpace == null) ddSpace = oldCard.ddSpace; break;
				case "sysout" : if(ddDSN == null) {
								ddSysout=oldCard.ddSysout;
								ddSysoutVariable = oldCard.ddSysoutVariable;
								ddSysoutWriter = oldCard.ddSysoutWriter;
								ddIntrdr = oldCard.ddIntrdr;
								ddSysoutForm = oldCard.ddSysoutForm;
							  }; 
							  break;
				case "unit" : if(ddUnitAff==null && ddUnit==null) {
							 	ddUnitAff = oldCard.ddUnitAff;
								ddUnit = oldCard.ddUnit;
							 }; 
							 break;
				case "volume" : if(ddVolSer==null) {
								ddVolSer=oldCard.ddVolSer; 
								ddVolRef=oldCard.ddVolRef; 
								};
								break;
				}
			}
		}
		ddDCB.merge2(oldCard.ddDCB);
		if (this.destination == null && oldCard.destination != null) {
			this.destination = oldCard.destination;
		}
	}
	
	// ===================== Initialization ========================================
	public DDCard(IfThenElseCard in, int jobid) {
		super(in);
		DDCardInitializer.initializeNew(this, jobid);
	}
	
	public DDCard(DDCard cpy) {
		super(cpy);
		DDCardInitializer.copy(this, cpy);
	}

	// Create a DD statement based on an existing one, with substitution of
	// symbolics.
	public DDCard(DDCard oldDD, NameValue pd) {
		super(oldDD);
		
		DDCardInitializer.copyWithParameterSubstitution(this, oldDD, pd);
		
		// Same deferred-symbol resolution as in doOverridesSymbolicRepl, done here against the
		// parameter table of the procedure being copied.
		if (oldDD.ddSymbols != null) {
			for (NameValue special : oldDD.ddSymbols) {
				String val = null;
				if (special.idValue != null) {
					val = pd.replace("&" + special.idValue);
				}
				
				if (val == null || val.isEmpty()) {
					continue;
				}
				
				try {
					if (special.name.equals(DISPSTATUS) ) {
						this.setDDDispStatus(val);
					} else if (special.name.equals(DISPNORMAL)) {
						this.setDDDispNormal(val);
					} else if (special.name.equals(DISPABNORMAL)) {
						this.setDDDispAbnormal(val);
					} else if ( special.name.equals(DCBLRECL) ) {
						this.ddDCB.setLrecl( toInt(val) );
					} else if ( special.name.equals(DCBBLKSIZE) ) {
						this.ddDCB.setBlksize( toInt(val) );
					} else if ( special.name.equals(DCBBUFNO) ) {
						this.ddDCB.setBufno( toInt(val) );
					} else if ( special.name.equals(DCBBUFSIZE) ) {
						this.ddDCB.setBufSize( toInt(val) );
					} else if ( special.name.equals(DCBRECFM) ) {
						this.ddDCB.setRecordFormat(val);
					} else if ( special.name.equals(DCBORGANIZATION) ) {
						this.ddDCB.setOrganization(val);
					} else if ( special.name.equals(DCBPROTOCOL) ) {
						this.ddDCB.setProtocol(val);
			}
				} catch (DCB.InvalidDCBException e) {}
				
			}
		}
	}
	
	/**
	 * Handles the replacement of symbolic parameters in a DCB value string
	 * within a DD card. If the DCB value contains an equal sign ("="), this
	 * finds the first known attribute the value starts with and calls the
	 * corresponding setter with the part after the equal sign.
	 * @param dcbValue  {@link String} containing the DCB parameter value 
	 */
	public void handleDCBSymbolicsReplacement(String dcbValue) {
		if (dcbValue == null || !dcbValue.contains("=")) {
			return;
		}
		String foundAttribute = null;
		// This iterates the HashMap keys in no fixed order and matches by prefix, so a value whose
		// text starts with two keys could match either. Only the four numeric DCB keys are acted
		// on.
		for (String attribute : initAttribs.keySet()) {
			if (dcbValue.toLowerCase().startsWith(attribute.toLowerCase())) {
				foundAttribute = attribute;
				break;
			}
		}
		if (foundAttribute != null) {
			String value = dcbValue.substring(dcbValue.indexOf("=")+1);
			if (foundAttribute.equalsIgnoreCase("lrecl")) {
				setDDDCBLrecl(value);
			} else if (foundAttribute.equalsIgnoreCase("blksize")) {
				setDDDCBBlksize(value);
			} else if (foundAttribute.equalsIgnoreCase("bufno")) {
				setDDDCBBufno(value);
			} else if (foundAttribute.equalsIgnoreCase("bufsize")) {
				setDDDCBBufSize(value);
			}
		}
	}

	/**
	 * Replaces symbolic parameters in the dsn, disp, DCB, unit, volume and
	 * label values of the DD card.
	 * 
	 * @param pd
	 *            the symbol table to use to find replacements
	 */
	public void doOverridesSymbolicRepl(NameValue pd) {
		if (pd == null) {
			String nullStr = null;
			pd = new NameValue(nullStr);
		}
		if (initAttribs.get("dsn")) {
			// Handles a DSN that begins with a single '&' or with "&&" (a temporary name), but not
			// one whose third character is also '&'. For a single '&' the symbol must stay
			// unresolved by pd; "&&" is always taken here.
			if (ddDSN != null && ddDSN.length() > 2 && ddDSN.charAt(0) == '&' && ddDSN.charAt(2) != '&'
					&& (ddDSN.charAt(1) != '&' && ddDSN.endsWith(pd.replace(ddDSN)) || ddDSN.charAt(1) == '&')) {
				String tmp;

				if (ddDSN.charAt(1) == '&') {
					tmp = ddDSN.substring(1);
				} else {
					tmp = ddDSN;
				}
				// Only when pd still cannot resolve the name is a system temporary name generated
				// and added to pd, so the replace below resolves it and later cards using the same
				// symbol get the same name.
				if (tmp.endsWith(pd.replace(tmp))) {
					String name = tmp.substring(1);
					int dotIndex = name.indexOf('.');
					if (dotIndex > 0) {
						// The symbol name stops at the first dot, so "&TEMP.X" registers the
						// symbol "TEMP".
						name = name.substring(0, dotIndex);
					}
					// The generated name has the shape "SYS00042.T123456.RA000.TEMP.H01";
					// isTempDSN recognises the same shape.
					String value = String.format("SYS%05d.T%06d.RA000.%s.H01", this.inStep.inJob.getJobID(), Rand.nextInt(999999), name);
					pd.append(new NameValue(name).set(value));

					// Spoof the DISP to set up temp files.
					this.ddDispStatus = Disp.NEW;
					this.ddDispNormal = Disp.PASS;
					this.ddDispAbnormal = Disp.DELETE;
				}
				ddDSN = pd.replace(tmp);
			} else {
				ddDSN = pd.replace(ddDSN);
			}
			if (!ddTemp && isTempDSN(ddDSN))
				ddTemp = true;

			// A trailing "(...)" is moved into ddGDGorPDS, e.g. "A.B(+1)" leaves DSN "A.B" and
			// "+1". The code assumes an opening parenthesis is present.
			if (ddDSN != null && ddDSN.endsWith(")")) {
				int openParen = ddDSN.indexOf('(');
				ddGDGorPDS = ddDSN.substring(openParen + 1, ddDSN.length() - 1);
				ddDSN = ddDSN.substring(0, openParen);
			} else {
				ddGDGorPDS = pd.replace(ddGDGorPDS);
			}
			// The DCB is rebuilt through the factory before the resolved name is stored, so the
			// name is set on the returned instance.
			ddDCB = DCBFactory.getInstance(ddDCB);
			
			ddDCB.setDatasetName(ddDSN);
		}
		// Values that could not be parsed when the card was read were kept as symbols; each is now
		// resolved through pd and applied. Unresolved or empty values are skipped and invalid ones
		// are silently ignored, leaving the earlier setting in place.
		if (ddSymbols != null) {
			for (NameValue special : ddSymbols) {
				String val = null;
				if (special.idValue != null) {
					val = pd.replace("&" + special.idValue);
				}
				
				if (val == null || val.isEmpty()) {
					continue;
				}
				
				try {
					if (special.name.equals(DISPSTATUS) ) {
						this.setDDDispStatus(val);
					} else if (special.name.equals(DISPNORMAL)) {
						this.setDDDispNormal(val);
					} else if (special.name.equals(DISPABNORMAL)) {
						this.setDDDispAbnormal(val);
					} else if ( special.name.equals(DCBLRECL) ) {
						this.ddDCB.setLrecl( toInt(val) );
					} else if ( special.name.equals(DCBBLKSIZE) ) {
						this.ddDCB.setBlksize( toInt(val) );
					} else if ( special.name.equals(DCBBUFNO) ) {
						this.ddDCB.setBufno( toInt(val) );
					} else if ( special.name.equals(DCBBUFSIZE) ) {
						this.ddDCB.setBufSize( toInt(val) );
					} else if ( special.name.equals(DCBRECFM) ) {
						this.ddDCB.setRecordFormat(val);
					} else if ( special.name.equals(DCBORGANIZATION) ) {
						this.ddDCB.setOrganization(val);
					} else if ( special.name.equals(DCBPROTOCOL) ) {
						this.ddDCB.setProtocol(val);
			}
				} catch (DCB.InvalidDCBException e) {}
				
			}
		}
		if (initAttribs.get("unit")) {
			ddUnit = pd.replace(ddUnit);
			ddUnitAff = pd.replace(ddUnitAff);
		}

		if (initAttribs.get("volume")) {
			ddVolSer = pd.replace(ddVolSer);

			if (ddVolRef != null) {
				String[] oldVolRef = ddVolRef;
				ddVolRef = new String[oldVolRef.length];
				int cnt = 0;
				for (String volRef : oldVolRef) {
					ddVolRef[cnt++] = pd.replace(volRef);
				}
			}
		}
		if (initAttribs.get("label")) {
			ddLabel = pd.replace(ddLabel);
			ddRetpdExpdt = pd.replace(ddRetpdExpdt);
		}
	}

	private void setVolumeParameter(String volumeParameter) {
		this.volumeParameter = volumeParameter.trim().toUpperCase();
	}

	/** Return {@link String} identifying the SYSOUT destination. */
	public String getSysout() {
		return ddSysout;
	}

	/** Return true iff the DD statement identifies a SYSOUT destination. */
	public boolean isSysout() {
		// Assumes ddSysout is non-null and non-empty; a leading blank means no SYSOUT was given.
		return ddSysout.charAt(0) != ' ';
	}

	@Override
	public String toString() {
		return "DD Card: NAME=" + (ddName == null ? "" : ddName) + (ddDSN == null ? " SYSOUT=" + ddSysout : " DSN=" + ddDSN) + (ddDummy ? " DUMMY" : "") + (ddImmediate ? " *" : "") + "\nDISP=(" + ddDispStatus.toString() + "," + ddDispNormal.toString() + "," + ddDispAbnormal.toString() + ")" + (ddDCB ==null ? "" : "\n" + ddDCB.toString());
	}

	public String getDDName() {
		if (this.ddName != null) {
			return this.ddName;
		} else {
			DDCard prior = this;
			// Concatenated cards after the first usually carry no name, so the name of the nearest
			// earlier card in the chain is used.
			while (prior.ddName == null && prior.concatenatedPrior != null)
				prior = prior.concatenatedPrior;
			if (prior.ddName == null) {
				return "(MISSING)";
			} else {
				return prior.ddName;
			}
		}
	}

	public NameValue add(NameValue item) {
		ddSymbols = item.add(ddSymbols);
		return item;
	}

	/**
	 * Always returns false, even when the dummy dataset is set up.
	 */
	public boolean createDummyDataset() {
		if (this.ddDummy) {
			this.ddDSN = "DUMMY";
			if (File.separator.charAt(0) == '\\') {
				this.absolutePath = "NUL"; // windows null file
			} else {
				this.absolutePath = "/dev/null";
			}
		}
		return false;
	}

	/**
	 * Lock the dataset named by this DD card.
	 * 
	 * @param locktype
	 *            the lock type to request for locking.
	 * @return true if there is a dataset and the lock was obtained.
	 */
	public boolean lock(Resource.LockType locktype) {
		// Locking applies only to real named datasets: not dummy, not in-stream, and not SYSOUT
		// (ddSysout starting with a blank). ddSysout must not be null here.
		if (!ddDummy && !ddImmediate && ddSysout.charAt(0) == ' ' && ddDSN != null) {
			if (!Resource.lockResource(this.ddDSN, locktype, this.jobID)) {
				return false;
			} else {
				return true;
			}
		} 
		return false;
	}

	private static Random Rand = new Random();

	final static String TAPE_USE_LATEST_VOLSER = "LATESTVOLSER";

	/** perform any and all needed fix-ups. */
	public void fixUpDSN() {
		String dsn = ddDSN;

		// Try to figure out what's being processed
		if (dsn == null || dsn.isEmpty()) {
			// With a model DCB or VOL=REF the DSN is left empty, to be taken from the referenced
			// dataset.
			if (ddModelDCB != null || ddVolRef != null) {
			} else if (ddVolSer != null) {
				// Scratch and private volumes get a random "SCnnnn" base name. The label number is
				// appended, defaulting to 1, e.g. volume "ABC" with no label gives "ABC.L0001".
				if (ddVolSer.equals("SCRATCH") || ddVolSer.equals("PRIVATE")) { // Mostly
																					// used
																					// with
																					// tapes
					dsn = String.format("SC%04d", Rand.nextInt(9999));
				} else {
					dsn = ddVolSer;
				}
				if (ddLabel == null) {
					ddLabel = "1";
				}
				dsn += String.format(".L%04d", toInt(ddLabel));
				ddDCB.setOrganization(DCB.Organization.TAPE);
				ddDCB.setLabel(toInt(ddLabel));
			} else { // System-provided temporary dataset
				dsn = String.format("SYSEBP.TEMP%04d.T%07d.DAT", Rand.nextInt(9999), Rand.nextInt(9999999));
				ddDummy = true;
				ddDCB.setOrganization(DCB.Organization.PS);
			}
			ddDCB.setDatasetName(dsn);
		} else if ("TAPE".equals(ddUnit)) {
			ddDCB.setOrganization(DCB.Organization.TAPE);
		}

		ddDCB.setExpdt(ddRetpdExpdt);
		this.ddDSN = dsn;
	}

	/**
	 * Handle DISP=NEW through the dataset operation handler.
	 * 
	 * @return the handler's result.
	 */
	public boolean newDSN() {
		return dispositionProcessor.processNew(this);
	}

	/**
	 * Handle DISP=OLD through the dataset operation handler.
	 * 
	 * @return the handler's result.
	 */
	public boolean oldDSN() {
		return dispositionProcessor.processOld(this);
	}

	/**
	 * Handle DISP=MOD through the dataset operation handler.
	 * 
	 * @return the handler's result.
	 */
	public boolean modDSN() {
		return dispositionProcessor.processMod(this);
	}

	/**
	 * Handle DISP=SHR through the dataset operation handler.
	 * 
	 * @return the handler's result.
	 */
	public boolean shrDSN() {
		return dispositionProcessor.processShr(this);
	}

	/**
	 * invoke the default handler to assign a protocol, if needed, for sets
	 * having variable length records.
	 * 
	 * @param recfm
	 *            the record format to be checked for having variable length
	 *            records.
	 */
	void checkDefaultForVariableLength(DCB.RecordFormat recfm) {
		Properties dcbProperties = EBPConfig.getDCBProperties();
		// Variable length GDG/PS datasets without a protocol get the default one
		if (this.ddDCB.isVariableLengthFormat(recfm) && (this.ddDCB.getOrganization() == DCB.Organization.GDG || this.ddDCB.getOrganization() == DCB.Organization.PS)
				&& (this.ddDCB.getProtocol() == null || this.ddDCB.getProtocol().isEmpty()) && dcbProperties.containsKey(DDCard.EBP_DCB_VF_DEFAULT_PROTOCOL)) {
			String varLengthDefaultProto = (String) dcbProperties.get(DDCard.EBP_DCB_VF_DEFAULT_PROTOCOL);
			try {
				this.ddDCB.setRecordFormat(DCB.RecordFormat.V);
				this.ddDCB.setProtocol(varLengthDefaultProto);
			} catch (DCB.InvalidDCBException e) {
				EBP.logError("setVarLengthDefaultProtocol failed", e);
			}
		}
	}

	public List<String> getDataLibs() {
		List<String> dataLibs = new ArrayList<String>();
		if (this.ddUnit != null && EBPConfig.getUnitTape(this.ddUnit) != null) {
			dataLibs.add(EBPConfig.getUnitTape(this.ddUnit));
		}
		dataLibs.addAll(Arrays.asList(JCLJobInterpreter.DataLib));
		return dataLibs;
	}

	public boolean isDDCardWithGDGCaDynam() {
		return hasOPTBlockSize && !ddHasExtentStatement && hasSDDDCode && currentGDGFileAbsolutePath != null;
	}
	
	public void disconnectDDCardWithGDGCaDynam() {
		disconnectDDCardWithGDGCaDynam(true);
	}
	
	/**
	 * After doing operation, it is necessary to disconnect the generated gdg file from the SORTOUT/SORTIN
	 * If the file is empty and deleteEmptyFiles is true, it is deleted together with its DCB.
	 * Otherwise the GDG limit is applied to it.
	 * @param deleteEmptyFiles  if false, keep the empty file.
	 */
	public void disconnectDDCardWithGDGCaDynam(boolean deleteEmptyFiles) {
		if (nextGDGFileAbsolutePath == null) {
			return;
		}
		File newGDGGeneratedFile = new File(nextGDGFileAbsolutePath);
		// A new generation that is still empty is removed along with its DCB. Otherwise the GDG
		// limit is applied, which may remove older generations.
		if (newGDGGeneratedFile.length() == 0 && deleteEmptyFiles) {
			newGDGGeneratedFile.delete();
			DCB limitDCB = DCBFactory.getInstance(newGDGGeneratedFile.getName(), newGDGGeneratedFile.getAbsolutePath(), false);
			limitDCB.deleteDCB();
		} else {
			DatasetOperationHandler.handleGDGLimit(this, newGDGGeneratedFile, false);
		}
	}

	/**
	 * Handle DISP=DELETE through the dataset operation handler.
	 * 
	 * @return the handler's result.
	 */
	public boolean delDSN() {
		return dispositionProcessor.processDelete(this);
	}

	/**
	 * Handle DISP=KEEP through the dataset operation handler.
	 * 
	 * @return the handler's result.
	 */
	public boolean keepDSN() {
		return dispositionProcessor.processKeep(this);
	}

	/**
	 * Handle DISP=CATLG through the dataset operation handler.
	 * 
	 * @return the handler's result.
	 */
	public boolean catlgDSN() {
		return dispositionProcessor.processCatlg(this);
	}

	/**
	 * Handle DISP=UNCATLG through the dataset operation handler.
	 * 
	 * @return the handler's result.
	 */
	public boolean uncatlgDSN() {
		return dispositionProcessor.processUncatlg(this);
	}

	/**
	 * Handle DISP=PASS through the dataset operation handler.
	 * 
	 * @return the handler's result.
	 */
	public boolean passDSN() {
		return dispositionProcessor.processPass(this);
	}

	private boolean isTempDSN(String dsn) {
		return (dsn != null && dsn.matches("SYS[0-9]{5}\\.T[0-9]{6}\\.RA000\\.[A-Z][A-Z0-9_]*\\.H01.*"));
	}

	/**
	 * Pick the disposition of the DD for the given phase, falling back to
	 * defaults where none was given.
	 * 
	 * @param initial
	 *            true for the initial status
	 * @param normal
	 *            true for normal termination, false for abnormal
	 * @return the disposition to carry out
	 */
	private Disp resolveDisposition(boolean initial, boolean normal) {
		// Defaults when no disposition was given: SHR at the start, CATLG on normal end, and on
		// abnormal end DELETE for NEW datasets, otherwise KEEP.
		if (initial) {
			return ddDispStatus != null ? ddDispStatus : Disp.SHR;
		} else if (normal) {
			return ddDispNormal != null ? ddDispNormal : Disp.CATLG;
		} else if (ddDispAbnormal != null) {
			return ddDispAbnormal;
		} else {
			return ddDispStatus == Disp.NEW ? Disp.DELETE : Disp.KEEP;
		}
	}

	/**
	 * Perform the disposition directed by the DD card. If no disposition is
	 * specified, use defaults.
	 * 
	 * @param initial
	 *            true for the initial status
	 * @param normal
	 *            true for normal termination, false for abnormal
	 * @return the result of the disposition
	 */
	public boolean carryOutDisposition(boolean initial, boolean normal) {
		Disp disp = resolveDisposition(initial, normal);

		// JCS jobs treat OLD as MOD
		if (this.inStep != null && this.inStep.inJob != null && this.inStep.inJob.jobFlavor == JobCard.Flavor.JCS && disp == Disp.OLD) {
			disp = Disp.MOD;
		}

		switch (disp) {
		case NEW:
			return newDSN();
		case OLD:
			return oldDSN();
		case MOD:
			return modDSN();
		case SHR:
			return shrDSN();
		case DELETE:
			return delDSN();
		case KEEP:
			return keepDSN();
		case PASS:
			return passDSN();
		case CATLG:
			return catlgDSN();
		case UNCATLG:
			return uncatlgDSN();
		default:
			return false;
		}
	}

	/**
	 * Convenience method to handle case where card is conditionally parsed,
	 * resulting in the accidental passing of an empty card to this.
	 * 
	 * @param item
	 *            the name of the DDCard.
	 */
	public void setDDName(String item) {
		if (item == null) {
			return;
		}
		this.ddName = item;
	}

	/**
	 * Set the procedure step name for the DD card.
	 * 
	 * @param item
	 *            the procedure step name.
	 */
	public void setDDProcStep(String item) {
		ddProcStep = item;
	}

	/**
	 * Define the DD card as using dummy file storage.
	 */
	public void setDDDummy() {
		this.ddDummy = true;
	}
	
	/**
	 * Set the DUMMY variable.
	 */
	public void setDDDummyVar(String item) {
		this.ddDummyVar = item;
	}
	
	/**
	 * Empty stub; nothing is done for DYNAM.
	 */
	public void setDDDynam() {
	}

	public void setDDTemp() {
		this.ddTemp = true;
	}
	
	public void setDDReferBack() {
		this.ddReferBack = true;
	}

	/**
	 * Append a line of in-stream data; leading newlines become empty lines
	 * and the delimiter line is not stored.
	 * 
	 * @param item
	 *            the string
	 * @return always false
	 */
	public boolean setDDInlineData(String item) {
		// The list is created and the card marked in-stream on the first call, even when item is
		// null.
		if (this.ddImmediateData == null) {
			this.ddImmediate = true;
			this.ddImmediateData = new LinkedList<>();
		}
		if (item == null)
			return false;
		// Each leading newline is stored as an empty line before the rest of the text.
		while (item.length() > 0 && item.charAt(0) == '\n') {
			this.ddImmediateData.add("");
			item = item.substring(1);
		}

		// Stop at the delimiter
		if (item.startsWith(ddImmedDelim))
			return false;
		this.ddImmediateData.add(item);
		return false;
	}
	
	public void setHasOptionalBlocksize() {
		this.hasOPTBlockSize = true;
	}
	
	public void setHasSDDDCode() {
		this.hasSDDDCode = true;
	}

	public void setdddName(String dddName) {
		this.dddName = dddName;
	}

	public void setDDUnit(String unit) {
		this.ddUnit = unit;
		if (ddUnit != null && EBPConfig.getUnitTape(ddUnit) != null) {
			ddDCB.setTapeDCB();
		}
	}

	public void setDDUnitAff(String unitAff) {
		this.ddUnitAff = unitAff;
	}

	public void setDDUnitAff(String unitAff, StepCard sc) {
		this.ddUnitAff = unitAff;
		if (sc != null) {
			// The unit is copied from the same-named DD of the given step, or set to null when
			// none matches. getUnitTape then receives that possibly null unit.
			this.ddUnit = sc.stepDDs.stream()
				.filter(dd -> unitAff.equalsIgnoreCase(dd.getDDName()))
				.findFirst()
				.map(dd -> dd.ddUnit)
				.orElse(null);
		}
		if (EBPConfig.getUnitTape(ddUnit) != null) {
			ddDCB.setTapeDCB();
		}
	}

	/**
	 * Set the volume serial number.
	 * 
	 * @param volser
	 *            the volume serial number.
	 */
	public void setDDVolSer(String volser) {
		this.ddVolSer = volser;
	}
	
	public void setDDVolRef(String stepName, String procStepName, String ddName, String dsName, String pdsgdgName) {
		this.ddVolRef = new String[] {stepName, procStepName, ddName, dsName, pdsgdgName};
	}

	public void setDDModelDCB(String modelDSN, String modelStepName,
			String modelProcStepName, String modelDDName) {
		this.ddModelDCB = new String[] {modelDSN, modelStepName, modelProcStepName, modelDDName};
	}
	
	public void setDDLabel(String label, String retpdExpdt) {
		if (label != null && !label.isEmpty()) {
			this.ddLabel = label;
		}
		if (retpdExpdt != null && !retpdExpdt.isEmpty()) {
			this.ddRetpdExpdt = retpdExpdt;
		}
	}

	public void setDDSysout(String item1, String item2, String item3) {
		if (item1 == null || item1.length() == 0) {
			this.ddSysout = "DFT";
		} else if (item1.charAt(0) == '&') {
			this.ddSysoutVariable = item1;
			this.ddSysout = "*";
		} else {
			this.ddSysout = item1;
		}
		this.ddSysoutWriter = item2;
		if (ddSysoutWriter != null) {
			this.ddIntrdr = ddSysoutWriter.equalsIgnoreCase("INTRDR");
		}
		this.ddSysoutForm = item3;
	}

	/**
	 * Records an OUTPUT reference for the SYSOUT parameter
	 * 
	 * @param procstepname
	 *            the procedure step name
	 * @param stepname
	 *            the step name
	 * @param name
	 *            the OUTPUT statement name
	 */
	public void addDDOutput(String procstepname, String stepname, String name) {
		if (this.ddOutput == null)
			this.ddOutput = new LinkedList<>();
		if (procstepname != null)
			this.ddOutput.add(new String[] { procstepname, stepname, name });
		else if (stepname != null) {
			this.ddOutput.add(new String[] { stepname, name });
		} else {
			this.ddOutput.add(new String[] { name });
		}
	}

	public String getDDSysoutClass(NameValue allSymbols) {
		if (this.ddSysout == null || this.ddSysout.equalsIgnoreCase("DFT")) {
			return null;
		} else {
			if (this.ddSysoutVariable == null) {
				return this.ddSysout;
			} else {
				// The leading '&' is removed before the symbol lookup.
				NameValue symbolicsValue = allSymbols.get(this.ddSysoutVariable.substring(1));
				if (symbolicsValue != null) {
					return symbolicsValue.stringValue;
				} else {
					return null;
				}
			}
		}
	}

	public String getDDSysoutWriter(NameValue allSymbols) {
		if (this.ddSysoutWriter == null) {
			return null;
		} else if (!this.ddSysoutWriter.startsWith("&")) {
			return this.ddSysoutWriter;
		} else {
			NameValue symbolicsValue = allSymbols.get(this.ddSysoutWriter.substring(1));
			if (symbolicsValue != null) {
				return symbolicsValue.stringValue;
			} else {
				return null;
			}
		}
	}

	public void setDDPath(String path) {
		if (path.startsWith("." + File.separator)) {
			// replace dot / with working directory
			absolutePath = workingDirectory + path.substring(1);
		} else if (path.startsWith("$HOME")) {
			// replace $HOME with EBP home
			absolutePath = EBP.getHome() + path.substring(5);
		} else if (path.startsWith("&")) {
			// symbolic paths are left unresolved
			absolutePath = "";
		} else {
			absolutePath = path;
		}
		// With no DSN yet, the upper-cased file name stands in for it, e.g. "/data/in.txt" gives
		// "IN.TXT".
		if (this.ddDSN == null) {
			File f = new File(this.absolutePath);
			this.ddDSN = f.getName().toUpperCase();
		}

	}

	public void setDDDSN(String dsn, String pdsOrGdg) {
		if (dsn == null) {
			return;
		}
		// If there are spaces in the dataset name, join them together using periods
		if (dsn.indexOf(' ') >= 0) {
			dsn = dsn.replaceAll(" +", ".");
		}
		// If pdsOrGdg not explicitly set, but has pattern .G[0-9]{4}V[0-9]{2} at end, move that to the pdsOrGdg field
		if ((pdsOrGdg == null || pdsOrGdg.isEmpty()) && GDGPattern2.matcher(dsn).matches() && dsn.indexOf('&')==-1) {
			int lastDot = dsn.lastIndexOf('.');
			pdsOrGdg = dsn.substring(lastDot+1);
			dsn = dsn.substring(0,lastDot);
			ddGDGorPDS = pdsOrGdg;
		}
		this.ddDSN = dsn;
		this.ddDCB.setDatasetName(ddDSN);
		if (pdsOrGdg != null && !pdsOrGdg.isEmpty()) {
			if (pdsOrGdg.charAt(0) == '(') {
				// A parenthesised generation is ignored when ddGDGorPDS was already set, including
				// by the GDG split above, so the first value found wins.
				if (ddGDGorPDS != null) {
					return;
				}
				Matcher matcher = GDGGenerationNumber.matcher(pdsOrGdg);
				// "(+1)", "(-2)" and "(0)" yield the signed number without the parentheses;
				// anything else in parentheses, such as a member name, has only its outer
				// characters removed.
				if (matcher.matches()) {
					this.ddGDGorPDS = matcher.group(1);
				} else {
					this.ddGDGorPDS = pdsOrGdg.substring(1, pdsOrGdg.length() - 1);
				}
			} else {
				// could be a PDS dataset containing a member DSN(MBR)
				this.ddGDGorPDS = pdsOrGdg;
			}
		}
	}
	
	/**
	 * Return true if VSAM catalog operations are set to be ignored
	 */
	public boolean ignoreVSAMCatalogs() {
		return EBPConfig.ignoreVSAMCatalog();	
	}

	public void setDdCaDynamD(String ddCaDynamD) {
		this.ddCaDynamD = ddCaDynamD;
	}
	
	public void setDdCaDynamDAbsGeneration(String ddCaDynamDAbsGeneration) {
		if (ddCaDynamDAbsGeneration == null) {
			return;
		}
		if (CADynamDGDGAbsoluteGeneration.matcher(ddCaDynamDAbsGeneration).matches()) {
			// Strips the leading "G=", so "G=12" stores absolute generation "12" and sets
			// ddGDGorPDS to "+12"; any value not matching G=digits is ignored and leaves both
			// fields unchanged.
			this.ddCaDynamDAbsGeneration = ddCaDynamDAbsGeneration.substring(2);
			this.ddGDGorPDS = "+" + ddCaDynamDAbsGeneration.substring(2);
		}
	}
	

	public String getDDDSN() {
		return this.ddDSN;
	}

	public void setDDDispStatus(String status) throws DCB.InvalidDCBException {
		this.ddDispStatus = Disp.fromStringForStatus(status);
	}

	public void setDDDispNormal(String normal) throws DCB.InvalidDCBException {
		this.ddDispNormal = Disp.fromStringForNormal(normal);
	}

	public void setDDDispAbnormal(String abnormal) throws DCB.InvalidDCBException {
		if (abnormal == null) {
			// A missing abnormal disposition defaults to DELETE when the dataset is NEW or the
			// previous abnormal value was DELETE or UNCATLG, otherwise KEEP. An empty value means
			// DELETE.
			if (this.ddDispStatus == Disp.NEW || this.ddDispAbnormal == Disp.DELETE || this.ddDispAbnormal == Disp.UNCATLG) {
				this.ddDispAbnormal = Disp.DELETE;
			} else {
				this.ddDispAbnormal = Disp.KEEP;
			}
		} else if (abnormal.isEmpty()) {
			this.ddDispAbnormal = Disp.DELETE;
		} else {
			this.ddDispAbnormal = Disp.fromString(abnormal);
			// Only DELETE, KEEP, CATLG and UNCATLG are valid abnormal dispositions. Any other
			// value throws, and setDDDisp then keeps the raw text as a symbol.
			if (this.ddDispAbnormal != Disp.DELETE && this.ddDispAbnormal != Disp.KEEP &&
					this.ddDispAbnormal != Disp.CATLG && this.ddDispAbnormal != Disp.UNCATLG) {
				throw DCBFactory.getInstance().new InvalidDCBException();
			}
		}
	}

	/**
	 * Each of the three parts is parsed on its own. A part that fails to parse is stored as a
	 * symbol for later resolution, so one bad part does not block the others.
	 */
	public void setDDDisp(String status, String normal, String abnormal) {
		try {
			this.setDDDispStatus(status);
		} catch (DCB.InvalidDCBException e) {
			// keep as symbolic, resolved later
			this.add(new NameValue(DISPSTATUS).setID(status));
		}
		try {
			this.setDDDispNormal(normal);
		} catch (DCB.InvalidDCBException e) {
			this.add(new NameValue(DISPNORMAL).setID(normal));
		}
		try {
			this.setDDDispAbnormal(abnormal);
		} catch (DCB.InvalidDCBException e) {
			this.add(new NameValue(DISPABNORMAL).setID(abnormal));
		}
	}

	public void setDDDCBLrecl(String lrecl) {
		if (lrecl != null) {
			// A value starting with '&' is deferred as a symbol. Any other value goes through
			// toInt, so non-numeric text becomes 0, which DCB takes as the default.
			if (!lrecl.isEmpty() && lrecl.charAt(0) == '&') {
				this.add(new NameValue(DCBLRECL).setID(lrecl));
			} else {
				this.ddDCB.setLrecl(toInt(lrecl));
			}
		}
	}

	public void setDDDCBBlksize(String blksize) {
		if (blksize != null) {
			if (!blksize.isEmpty() && blksize.charAt(0) == '&') {
				this.add(new NameValue(DCBBLKSIZE).setID(blksize));
			} else {
				this.ddDCB.setBlksize(toInt(blksize));
			}
		}
	}

	public void setDDDCBBufno(String bufno) {
		if (bufno != null) {
			if (!bufno.isEmpty() && bufno.charAt(0) == '&') {
				this.add(new NameValue(DCBBUFNO).setID(bufno));
			} else {
				this.ddDCB.setBufno(toInt(bufno));
			}
		}
	}

	public void setDDDCBBufSize(String bufsize) {
		if (bufsize != null) {
			if (!bufsize.isEmpty() && bufsize.charAt(0) == '&') {
				this.add(new NameValue(DCBBUFSIZE).setID(bufsize));
			} else {
				// Leading zeros are dropped and K/M/G are expanded by decimal powers, e.g. "064K"
				// gives "64000" and "2G" gives "2000000000". After the zeros are stripped, an
				// all-zero or other non-numeric value makes Long.valueOf throw.
				bufsize = bufsize.replaceFirst("^[0]*", "");
				if (bufsize.endsWith("K")) {
					bufsize = bufsize.replace("K", "000");
				} else if (bufsize.endsWith("M")) {
					bufsize = bufsize.replace("M", "000000");
				} else if (bufsize.endsWith("G")) {
					bufsize = bufsize.replace("G", "000000000");
				}
				// Out of range for Integer--limit to maximum Integer value and
				// warn user
				if (Long.valueOf(bufsize) > 2147483647L) {
					EBP.log(true, "HCI915W", new Object[] {});
					bufsize = "2147483647";
				}
				this.ddDCB.setBufSize(toInt(bufsize));
			}
		}
	}

	public void setDDDCBRecfm(String recfm) {
		try {
			this.ddDCB.setRecordFormat(recfm);
		} catch (DCB.InvalidDCBException e) {
			this.add(new NameValue(DCBRECFM).setID(recfm));
		}
	}

	public void setDDDCBDsorg(String dsorg) {
		try {
			this.ddDCB.setOrganization(dsorg);
		} catch (DCB.InvalidDCBException e) {
			this.add(new NameValue(DCBORGANIZATION).setID(dsorg));
		}
	}

	public void addDDDCBProtocol(String protocol) {
		try {
			this.ddDCB.addProtocol(protocol);
		} catch (DCB.InvalidDCBException e) {
			this.add(new NameValue(DCBPROTOCOL).setID(protocol));
		}
	}
	
	public void setDDSpace(String alloc, String init, String next, String max) {
		if (alloc == null || init == null) {
			return;
		}
		ddSpace = new DdSpace();
		if ("TRK".equals(alloc)) {
			ddSpace.dsSpaceTRK = true;
		} else if ("CYL".equals(alloc)) {
			ddSpace.dsSpaceCYL = true;
		} else {
			ddSpace.dsSpaceBLK = true;
			ddSpace.dsSpaceBlkSize = toInt(alloc);
		}
		ddSpace.initialextent = init;
		ddSpace.nextextent = next;
		ddSpace.maxextent = max;
	}
	
	/**
	 * Set the character set for this dataset using an integer code.
	 *
	 * @param ccsid the integer identifier of the character set.
	 * @return true if the resulting charset is not supported
	 * 
	 * Note: this will be an IBM character set named "IBMnnn".
	 */
	public boolean setDDCCSID(int ccsid) {
		String charSet;
		
		// Codes below 100 get a zero after "IBM", e.g. 37 gives "IBM037"; 1047 gives "IBM1047".
		if (ccsid < 100) {
			charSet = "IBM0" + ccsid;
		} else {
			charSet = "IBM" + ccsid;
		}
		
		return setDDCCSID(charSet);
	}
	
	/**
	 * Set the character set for this dataset using a {@link String} code.
	 *
	 * @param charset string identifying the character set.
	 * @return true (has error) if charset is empty or not supported,
	 *               false otherwise; symbolic ('&') charsets are accepted
	 * 
	 */
	public boolean setDDCCSID(String charset) {
		// Returns true to mean failure. A quoted name loses its quotes, and a name starting with
		// '&' is kept unchecked for later resolution. An empty string throws instead.
		if (charset.length() == 0) {
			return true;
		}
		
		if (charset.charAt(0) == '\'') {
			charset = charset.substring(1, charset.length() - 1);
		}
		
		if (charset.charAt(0) != '&' && !Charset.isSupported(charset) ) {
			return true;
		}
		
		ddDCB.setCharset(charset);
		
		return false;
	}

	public void setDDCntl(String label, String stepname, String procstepname) {
		this.ddCntlLabel = label;
		this.ddCntlStep = stepname;
		this.ddCntlProc = procstepname;
	}

	public void add(OutputCard oc) {
		if (this.ddOutputCards == null) {
			this.ddOutputCards = new LinkedList<>();
		}
		this.ddOutputCards.add(oc);
		oc.setContainedIn(this);
	}
	
	public boolean setDDPathMode(String mode) {
		// Flags are OR-ed in, so repeated calls add up, e.g. SIRWXU then SIRGRP gives 0740 octal.
		// An unknown name returns true without changing the mode.
		if(mode.equalsIgnoreCase("SIRUSR")) this.ddPathMode |= 0400; // Define the file's owner read permission.
		else if(mode.equalsIgnoreCase("SIWUSR")) this.ddPathMode |= 0200; // Define the file's owner write permission.
		else if(mode.equalsIgnoreCase("SIXUSR")) this.ddPathMode |= 0100; // Define the file's owner execute or search permission.
		else if(mode.equalsIgnoreCase("SIRWXU")) this.ddPathMode |= 0700; // Define the file owner's read, write, and execute or search permission.
		else if(mode.equalsIgnoreCase("SIRGRP")) this.ddPathMode |= 040; // Define the file's group permission.
		else if(mode.equalsIgnoreCase("SIWGRP")) this.ddPathMode |= 020; // Define the file's group write permission.
		else if(mode.equalsIgnoreCase("SIXGRP")) this.ddPathMode |= 010; // Define the file's group execute or search permission.
		else if(mode.equalsIgnoreCase("SIRWXG")) this.ddPathMode |= 070; // Define the file group's read, write, and execute or search permission.
		else if(mode.equalsIgnoreCase("SIROTH")) this.ddPathMode |= 04; // Define the file others read permission.
		else if(mode.equalsIgnoreCase("SIWOTH")) this.ddPathMode |= 02; // Define the file others write permission.
		else if(mode.equalsIgnoreCase("SIXOTH")) this.ddPathMode |= 01; // Define the file others execute or search permission.
		else if(mode.equalsIgnoreCase("SIRWXO")) this.ddPathMode |= 07; // Define the file other's read, write, and execute or search permission.
		else if(mode.equalsIgnoreCase("SISUID")) this.ddPathMode |= 01000; // Set user-id on execution.
		else if(mode.equalsIgnoreCase("SISGID")) this.ddPathMode |= 02000; // Set group-id on execution.
		else return true;
		return false;
	}
	
	public boolean setDDPathOpt(String mode) {
		// The set is created on the first call, even when the option turns out unknown and true is
		// returned.
		if(this.ddPathOpt == null) this.ddPathOpt = EnumSet.noneOf(PathOpt.class);
		if(mode.equalsIgnoreCase("ORDONLY")) this.ddPathOpt.add(PathOpt.ORDONLY);
		else if(mode.equalsIgnoreCase("OWRONLY")) this.ddPathOpt.add(PathOpt.OWRONLY);
		else if(mode.equalsIgnoreCase("ORDWR")) this.ddPathOpt.add(PathOpt.ORDWR);
		else if(mode.equalsIgnoreCase("OAPPEND")) this.ddPathOpt.add(PathOpt.OAPPEND);
		else if(mode.equalsIgnoreCase("OCREAT")) this.ddPathOpt.add(PathOpt.OCREAT);
		else if(mode.equalsIgnoreCase("OEXCL")) this.ddPathOpt.add(PathOpt.OEXCL);
		else if(mode.equalsIgnoreCase("ONOCTTY")) this.ddPathOpt.add(PathOpt.ONOCTTY);
		else if(mode.equalsIgnoreCase("ONONBLOCK")) this.ddPathOpt.add(PathOpt.ONONBLOCK);
		else if(mode.equalsIgnoreCase("OSYNC")) this.ddPathOpt.add(PathOpt.OSYNC);
		else if(mode.equalsIgnoreCase("OTRUNC")) this.ddPathOpt.add(PathOpt.OTRUNC);
		else return true;
		return false;
	}
	
	public void setDDDSNType(String type){
		ddDSNType = DSNType.fromString(type);
		if(ddDSNType == DSNType.LIBRARY){
			ddDCB.setOrganization(DCB.Organization.PO);
		}
	}

	public DSNType getDDDSNType() {
		return ddDSNType;
	}
	
	public void setDDImmedSymSub(String sym) {
		this.ddImmedSymSub = sym != null;
	}

	public void setDDImmediateDelimeter(String delimeter) {
		if (delimeter.charAt(0) == '\'') {
			this.ddImmedDelim = delimeter.substring(1, delimeter.length() - 1);
		} else {
			this.ddImmedDelim = delimeter;
		}
	}
	
	/**
	 * Sets extent information
	 * 
	 * Note: The java parameter names are vestigal and have no direct mapping
	 * EXTENT=(LU,:SN,TYPE,SEQNO,BLKNO,TRACKS)
	 * EXTENT=(LU,=SN,TYPE,SEQNO,BLKNO,TRACKS)
	 * @param extlu {@link String} value for extent LU
	 * @param extsn {@link String} identifier
	 * @param exttype extent type
	 * @param extseqno extent sequence number
	 * @param extblkno extent block offset
	 * @param exttracks number of tracks
	 */
	public void setDDExtent(String extlu, String extsn, String exttype, String extseqno, String extblkno, String exttracks) {
		this.ddHasExtentStatement = true;
		if (extsn != null && !extsn.isEmpty() && this.ddDSN != null) {
			// extsn is kept as the volume parameter
			setVolumeParameter(extsn);
		}
		// Giving tracks implies a new allocation unless DISP=MOD already says the dataset exists.
		if (ddDispStatus != Disp.MOD && exttracks != null && !exttracks.isEmpty()) { // If MOD is set, the dataset already allocated
			try {
				// tracks given: allocate as NEW
				this.setDDDispStatus("NEW");
			} catch (DCB.InvalidDCBException e) {}
		}
	}

	/** set the DD status to be "sticky"(for use by a subsequent step.) */
	public void setDDSticky() {
		this.ddSticky = true;
		this.ddIsAssignCard = true;
	}

	public void setInStep(StepCard stepCard) {
		this.inStep = stepCard;
	}

	public StepCard getInStep() {
		return this.inStep;
	}

	/** {@link OutputCard}s may need to be pruned in the DD statement. */
	@Override
	public boolean isExecutable(NameValue localVars) {
		// OutputCards whose conditions fail are removed from this card for good before the card's
		// own check.
		if (ddOutputCards != null) {
			Iterator<OutputCard> oci = ddOutputCards.iterator();
			while (oci.hasNext()) {
				OutputCard oc = oci.next();
				if (!oc.isExecutable(localVars)) {
					oci.remove();
				}
			}
		}
		return super.isExecutable(localVars);
	}

	/** return true if the dataset appears to be a GDG. */
	public boolean hasGDG() {
		if (ddGDGorPDS != null && !ddGDGorPDS.isEmpty()) {
			// Should only conform to one of: Gnnnn* or nnn
			return GDGGenerationNumber.matcher(ddGDGorPDS).matches();
		} else {
			return false;
		}
	}

	/**
	 * Return true iff the dataset appears to be a Partition Dataset
	 * (essentially, whatever isn't a GDG).
	 */
	public boolean hasPDS() {
		// CA DYNAM/D delete or extra options exclude the PDS reading even when a member-like name
		// is present.
		if (ddGDGorPDS == null || ddGDGorPDS.isEmpty() || isCA_DYNAM_DDeleteFile()) {
			return false;
		} else {
			return !GDGGenerationNumber.matcher(ddGDGorPDS).matches();
		}
	}

	/**
	 * @return true iff the CA DYNAM/D option is D or X.
	 */
	public boolean isCA_DYNAM_DDeleteFile() {
		return ("D".equals(ddCaDynamD) || "X".equals(ddCaDynamD));
	}
	
	/**
	 * Return true iff there's an absolute generation from CA DYNAM D
	 */
	public boolean hasCadynamDAbsGeneration() {
		if (ddCaDynamDAbsGeneration == null || ddCaDynamDAbsGeneration.trim().isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Writes the card back as JCL. Inline lines starting with "* " are left out, and deferred
	 * symbolics are written as extra keywords.
	 */
	public void generate(PrintStream ps, boolean asJCL, boolean isSyncSort) {
		ps.print("//");
		ps.print(ddName != null ? ddName : "       ");
		ps.print("  DD");
		if (ddDummy) {
			ps.print(" DUMMY");
		} else if (ddImmediate) {
			ps.println(" *");
			for (String aLine : ddImmediateData) {
				if (!aLine.startsWith("* ")) ps.println(aLine);    // skip comments
			}
			ps.print("/*");
		} else if (ddDSN != null) {
			ps.print(" DISP=(" + (ddDispStatus != null ? ddDispStatus.toString() : "") + ",");
			if (ddDispNormal != null) {
				ps.print(ddDispNormal.toString());
			}
			ps.print(",");
			if (ddDispAbnormal != null) ps.print(ddDispAbnormal.toString());
			ps.println("),");
			ps.print("//   DSN=" + ddDSN);
			// Do not write empty DCB
			if (ddDCB != null && (ddDCB.getOrganization() != DCB.Organization.VS || ddDCB.getRecordFormat() != null
					|| ddDCB.getLrecl() != null || ddDCB.getBlksize() != null
					|| (ddDCB.getProtocol() != null && !ddDCB.getProtocol().isEmpty()))) {
				// no DCB for IBMV/IBMVB datasets of a sort card
				if (!isSyncSort || ddDCB.getProtocol() == null || ddDCB.getProtocol().isEmpty()
						|| (!ddDCB.hasProtocol(DCB.Protocol.IBMV) && !ddDCB.hasProtocol(DCB.Protocol.IBMVB))) {
					String comma = "";
					ps.println(",");
					ps.print("//   DCB=(");
					if (ddDCB.getRecordFormat() != null) {
						ps.print("RECFM=" + ddDCB.getRecordFormat());
						comma = ",";
					}
					if (ddDCB.getLrecl() != null) {
						ps.print(comma + "LRECL=" + ddDCB.getLrecl());
						comma = ",";
					}
					if (ddDCB.getBlksize() != null) {
						ps.print(comma + "BLKSIZE=" + ddDCB.getBlksize());
						comma = ",";
					}
					if (!isSyncSort && ddDCB.getProtocol() != null && !ddDCB.getProtocol().isEmpty()) {
						ps.print(comma + "PROTOCOL=" + ddDCB.getProtocol());
					}
					ps.print(")");
				}
			}
			if (ddSymbols != null) {
				for (NameValue aNV : ddSymbols) {
					ps.println(",");
					ps.print("//   " + aNV.name + "=" + aNV.evaluate(ddSymbols));
				}
			}
		}
		ps.println("");
	}

	public int toInt(String str) {
		if (str == null || str.isEmpty()) {
			return 0; // 0 = "use default" in DCB
		} else {
			try {
				return Integer.parseInt(str);
			} catch (NumberFormatException e) {
				return 0; // default
			}
		}
	}
	
	/** Set the DD card as a standard label DD card. */
	public void setDDCardAsStandardLabel(){
		this.specialDDState = SpecialDDCardState.STANDARD_LABEL;
	}
	
	/** Check if DD card is a standard label. */
	public boolean isStandardLabelDDCard(){
		return SpecialDDCardState.STANDARD_LABEL == this.specialDDState;
	}
	
	public void setHasSYSnnnPrinterAssigned(boolean value) {
		this.hasSYSnnnPrinterAssigned = value;
	}
	
	public void setHasSYSnnnPunchAssigned(boolean value) {
		this.hasSYSnnnPunchAssigned = value;
	}
	
	public boolean isSYSnnnPrinterOrPunchDDCard() {
		// SYSERR and SYSOUT names are most commonly used but user can use 'PRINT nnn' to assign any SYSnnn name
		if (ddName != null && !ddName.equalsIgnoreCase("SYSERR") && !ddName.equalsIgnoreCase("SYSOUT")) {
			return hasSYSnnnPrinterAssigned || hasSYSnnnPunchAssigned;
		}
		return false;
	}
	
	/**
	 * Returns true if the DD Card refers to a SYSnnn indicating a punch
	 * @return true if the DD card has this SYSnnn, false otherwise
	 */
	public boolean isSYSnnnPunchCard() {
		// SYSERR and SYSOUT names are most commonly used but user can use 'PUNCh nnn' to assign any SYSnnn name
		if (ddName != null && !ddName.equalsIgnoreCase("SYSERR") && !ddName.equalsIgnoreCase("SYSOUT")) {
			return hasSYSnnnPunchAssigned;
		}
		return false;
	}
	
	public boolean isSYSnnnPrinterCard() {
		// SYSERR and SYSOUT names are most commonly used but user can use 'PRINT nnn' to assign any SYSnnn name
		if (ddName != null && !ddName.equalsIgnoreCase("SYSERR") && !ddName.equalsIgnoreCase("SYSOUT")) {
			return hasSYSnnnPrinterAssigned;
		}
		return false;
	}
	
	/**
	 * Return the DSN, with ==x substitution for JCS jobs
	 * @return String of the DSN
	 */
	public String getDSNWithDynamPartition() {
		try {
			// Only JCS jobs rewrite a DSN beginning with "==". On any failure the unmodified DSN
			// is returned and an error is logged.
			if (ddDSN != null && inStep != null && inStep.inJob != null && inStep.inJob.jobFlavor == JobCard.Flavor.JCS && ddDSN.startsWith("==")) {
				return EBP.replaceDynam(ddDSN, inStep.inJob.jobClass);
			} else {
				return ddDSN;
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] {"An error occured when trying to get ddDSN with dynamic partition. Returning default ddDSN: "+ e.getMessage()});
			return ddDSN;
		}
	}
	
	public void initAttrib(String attribName) {
		this.initAttribs.put(attribName, true);
	}
	
	public void handleSortCADynam(final boolean isInBothList, String inputFileName, String outputFileName) {
		handleSortINCADynam(isInBothList, inputFileName);
		// The output side is always handled without applying the GDG limit.
		handleSortOUTCADynam(false, outputFileName);
	}
	
	private void handleSortINCADynam(final boolean isInBothList, final String inputFileName) {
		// Input file
		if (this.isDDCardWithGDGCaDynam() && this.getDDName().trim().toUpperCase().startsWith(inputFileName)) {
			// IF the SORTIN is in the input and output list can't disconnect before copy the current generation file to sort out file
			this.absolutePath = this.currentGDGFileAbsolutePath;
			if (!isInBothList) {
				this.disconnectDDCardWithGDGCaDynam();
			}
			// Cleared so this card no longer counts as a connected CA DYNAM GDG card.
			this.currentGDGFileAbsolutePath = null;
		}
	}
	
	public boolean isDdIsAssignCard() {
		return ddIsAssignCard;
	}

	public void setDdIsAssignCard(boolean ddIsAssignCard) {
		this.ddIsAssignCard = ddIsAssignCard;
	}
	
	public void handleSortOUTCADynam(final boolean deleteLimit) {
		handleSortOUTCADynam(deleteLimit, "SORTOUT");
	}
	
	public void handleSortOUTCADynam(final boolean deleteLimit, String outputFileName) {
		// Output file
		if (isDDCardWithGDGCaDynam() && this.getDDName().trim().toUpperCase().startsWith(outputFileName)) {
			this.absolutePath = this.nextGDGFileAbsolutePath;
			if (deleteLimit) {
				DatasetOperationHandler.handleGDGLimit(this, new File(this.nextGDGFileAbsolutePath), false);
			}
		}
	}
	
	public boolean isShareGen() {
		return this.shareGen;
	}

	public void setShareGen(boolean shareGen) {
		this.shareGen = shareGen;
	}

	public DDCard getSharedGenRef() {
		return this.sharedGenRef;
	}

	public void setSharedGenRef(DDCard sharedGenRef) {
		this.sharedGenRef = sharedGenRef;
	}
	
	public String getCurrentGDGFileAbsolutePath() {
		return this.currentGDGFileAbsolutePath;
	}
	
	public String getNextGDGFileAbsolutePath() {
		return this.nextGDGFileAbsolutePath;
	}
	
	/**
	 * Note: Shall be called before disconnect of the dd card with the gdg file included
	 * @return true if there is no next generation file or it is empty
	 */
	public boolean isNextGDGFileEmpty() {
		if (nextGDGFileAbsolutePath == null) {
			return true;
		}
		File next = new File(nextGDGFileAbsolutePath);
		return next.length() == 0;
	}
	
	public String getAbsolutePath() {
		return this.absolutePath;
	}
	
	public boolean ddCardHasExtentStatement() {
		return this.ddHasExtentStatement;
	}
	
	/**
	 * Gets the 'DEST' from SYSOUT parameter presumed to be valid node name
	 * @return the destination, or null
	 */
	public String getDestination() {
		return destination;
	}
	
	/**
	 * Retrieves 'DEST' from SYSOUT parameter presumed to be valid node name,
	 * looking it up in the job's OUTPUT statements if not yet known
	 * @param jobCard  {@link JobCard} corresponding to the job
	 * @return the destination, or null if SYSOUT was not set on this card
	 */
	public String getDestination(JobCard jobCard) {
		// The OUTPUT lookup result is cached in destination, so later calls skip the search.
		if (initAttribs.get("sysout")) {
			if (destination == null) {
				OutputCard output = jobCard.findOutput(this);
				if (output != null) {
					destination = output.getDEST();
				}
			}
			return destination;
		} else {
			return null;
		}
	}
	
	/**
	 * Sets the 'DEST' from SYSOUT parameter presumed to be valid node name
	 * @param destination the destination node name
	 */
	public void setDestination(String destination) {
		this.destination = destination;
	}
	
	/**
	 * If hourglass pattern is defined and instrumentation is active, it is set for this datacard 
	 * @param hourglassPattern as an String coming from JCL
	 */
	public void setHourglass(final String hourglassPattern) {
		if (EBPConfig.isHourglassActive() && EBPConfig.getHourglassPrefix() != null) {
			jclHourglass = JCLHourglass.parseHourglass(hourglassPattern, EBPConfig.getHourglassPrefix());
		}
	}

	public JCLHourglass jclHourglass;
	
	/**
	 * When subsystem-ddnames are used in DD definition, then this is the name of the subsystem-ddname
	 */
	public String subSystemDDReference;
	
	public void setSubSYSDDReference(final String name) {
		this.subSystemDDReference = name;
	}
	
	public String getSubSYSDDReference() {
		return this.subSystemDDReference;
	}

	/** Writes the in-stream data to a new file (see the two-argument form). */
	public boolean createImmediateDataset(NameValue symbolics) {
		return createImmediateDataset(symbolics, false);
	}

    /**
     * Writes the inline (DD *) data to a new file in the job's working directory, replacing symbolics when enabled.
     *
     * @param symbolics   the symbols available for replacement
     * @param isSortSysin true if symbolics must not be replaced
     * @return true on failure
     */
    public boolean createImmediateDataset(NameValue symbolics, boolean isSortSysin) {
        try {
            // The name is appended to the working directory path with "_", so the file sits beside
            // the JOB<n> directory rather than inside it. The UUID keeps inline files of repeated
            // DD names apart.
            File f = new File(workingDirectory + "_" + ddName + "_INLINE" + UUID.randomUUID());
            f.createNewFile();
            ddDSN = "INLINE";
            absolutePath = f.getCanonicalPath();
            ddDispStatus = Disp.OLD;
            ddDispNormal = Disp.DELETE;
            ddDispAbnormal = Disp.DELETE;
            PrintStream fdos = new PrintStream(f);
            boolean immediatesymbolreplacement = ("yes").equalsIgnoreCase(EBPConfig.getPropertyString("immediatesymbolreplacement"));
            for (int i = 0; i < ddImmediateData.size(); i++) {
                String line = ddImmediateData.get(i);
                if (immediatesymbolreplacement || ddImmedSymSub) {
                    int lookForIdx = 0;
                    if (!isSortSysin) {
                        Matcher m = SymbolicPattern.matcher(line);
                        // Scanning restarts after each substitution, starting past the inserted
                        // value. Text that was just inserted is therefore never rescanned, and
                        // symbols that are not found are skipped over.
                        while (m.find(lookForIdx)) {
                            String name = line.substring(m.start() + 1, m.end());
                            NameValue found = symbolics.get(name);
                            if (found != null) {
                                String value = found.evaluate(symbolics);
		                        /* Corner case: if & is enclosed within the limits of a symbol part (eg. &AB.&JOBNAME.),
		                           should replace "&AB.&JOBNAME.|" with "&AB.SORTJOB.|", so that symbols found within,
		                           are also replaced */
                                int trimTo = m.end();
                                // Consumes the '.' that ends a symbol, but only when at least one
                                // character follows it. Example: with AB=X, "&AB.&JOBNAME."
                                // becomes "X&JOBNAME.", and then &JOBNAME is replaced in turn.
                                if (line.length() > trimTo + 1 && line.charAt(trimTo) == '.') {
                                    trimTo++;
                                }//end if
                                line = line.substring(0, m.start()) + value + line.substring(trimTo);
                                lookForIdx = m.start() + value.length();
                                m = SymbolicPattern.matcher(line); // reset and search from the index specified
                            } else // if the symbol is not found in the NameValue object
                            {
                                lookForIdx = m.end(); // set lookForIdx to where the symbol ends
                            }//end else
                        }//end while
                    }//end if (sortKey)
                }//end if ImmediateSymbolReplacement or ddImmedSymSub
                if (line.startsWith("+INC ") && inStep != null && inStep.inJob != null
                        && inStep.inJob.jobFlavor == JobCard.Flavor.JCS) {
                    // "+INC dataset" copies another dataset's lines into place; the characters
                    // after the first five are taken as the dataset name. Failing to find or read
                    // that dataset aborts the whole inline file with an IOException.
                    if (includeImmediateDataset(line.substring(5), fdos)) // line == "+INC dataset"
                    {
                        throw new IOException(EBP.log(false, "HCI187E",
                                new Object[]{line}));
                    }//end if
                } else {
                    if (inStep != null && inStep.inJob != null && inStep.inJob.jobFlavor == JobCard.Flavor.JCS) {
                        // For JCS, SYSIN followed by one or two digits is written as fixed
                        // 80-column records with no line separators.
                        if (MULTIPLE_SYSIN_PATTERN.matcher(ddName).matches()) {
                            line = rightPadding(line, 80);
                            fdos.print(line);
                        } else {
                            // The last line is written without a trailing newline.
                            if (i == ddImmediateData.size() - 1) {
                                fdos.print(line);
                            } else {
                                fdos.println(line);
                            }//end else
                        }//end else
                    } else {
                        if (i == ddImmediateData.size() - 1) {
                            fdos.print(line);
                        } else {
                            fdos.println(line);
                        }//end else
                    }//end else
                }//end else
            }//end for i
            fdos.flush();
            fdos.close();
        } catch (IOException e) {
            // On failure the inline file may already exist and be partly written, and ddDSN and
            // the DISP fields may already be changed.
            return true;
        }//end catch
        return false;
    }//end createImmediateDataset()

    private String rightPadding(String str, int num) {
        return String.format("%1$-" + num + "s", str);
    }

    private boolean includeImmediateDataset(String includeDatasetName, PrintStream immediateFOS) {
        boolean found = false;
        // The first readable and writable copy is included and ends the search. A read error also
        // ends the search, with failure.
        l1:
        for (String alts : EBP.alternativeDSNPaths(includeDatasetName, false)) {
            for (String oneDataLib : JCLJobInterpreter.DataLib) {
                if (oneDataLib.equals(".")) {
                    oneDataLib = workingDirectory; // current directory means OK.
                }
                String path = oneDataLib + File.separator + alts;
                File f = new File(path);
                if (!f.canRead() || !f.canWrite()) {
                    continue; // failure
                }
                try {
                    BufferedReader brf = new BufferedReader(new FileReader(f));
                    String item;
                    while (true) {
                        item = brf.readLine();
                        if (item != null) {
                            immediateFOS.println(item);
                        } else {
                            break;
                        }
                    }
                    brf.close();
                    found = true;
                    break l1;
                } catch (IOException e) {
                    found = false;
                    break l1;
                }
            }
        }
        return !found;
    }

}
