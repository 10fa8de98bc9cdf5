package com.welbenex.jcl;

import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.JobInput;

import java.io.PrintStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

/**
 * The JCL Statement to describe a JCL Job, the smallest unit of execution under JES
 * A Job consists of one or more Steps
 */
public class JobCard extends Statement
{
	/**
	 * The known flavors of JCL used to write job streams.
	 */
	public enum Flavor {
		JCL,
		JCS,
		OTHER
	};

	public Flavor jobFlavor;
	
	
	public String jobName;			/** The name of the Job */
	public String jobAcctinfo;		/** The account information */
	public String jobProgrammer;	/** The programmer information */
	public String jobNotify;		/** To send message following completion */ 
	public LinkedList<DDCard> jobDDs;/** Any DD Cards FIRST */
	public LinkedList<DDCard> jobASSGNs; /** If we detect JCS Assigns, we record them here */
	public DDCard jobLib;			/** The JOBLIB DD Card */
	public String jobClass;			/** The Job Class */
	public String jobMsgclass;		/** The Message Class */
	public int jobMsglevel1;		/** The Job Statement Msg Level */
	public int jobMsglevel2;		/** The Allocation Msg Level */
	public LinkedList<StepCard> jobSteps;	/** The Steps */
	public LinkedList<CNTLGroup> jobCntlGroups; /** Any Control Groups */
	public LinkedList<IncludeCard> jobIncludes; /** Any Includes */
	public LinkedList<IfThenElseCard> jobIfThenElses; /** Any IfThenElse */
	public LinkedList<ProcCard> jobProcs;	/** Any Procs */
	public LinkedList<OutputCard> jobOutputs; /* Any OUTPUTs */
	public LinkedList<SetCard> jobSets;	/** Any SETs */
	public List<StepConditionCheck> stepConditionChecks = new ArrayList<StepConditionCheck>();
	/** captures state of top-level job */
	public static enum TypRun {RUN, COPY, HOLD, JCLHOLD, SCAN, GENJCL, GENXML};
	public String jobJCLLibName;	/** Name of distributed JCL Library for PROCs and INCLUDEs */
	public LinkedList<String> jobJCLLib; /** JCL Library PROCLIB concatenation list */
	public String jobScheduleJobGroup; /** Name of JCL job groups for scheduling */
	public String jobScheduleWith;	/** Name of JCL jobs for scheduling */
	public Date jobScheduleDate;	/** Date for JCL scheduling */
	public Boolean jobScheduleStartBy; /** Time or After relationship */
	public JobInput.Disposition jobDisposition; /** Disposition on queue */
	private boolean hasAssignReaderToSysXXX; /**track if this job has an assign: reader to sysxxx  Format =  ASSIGN SYSXXX=::RDR:: **/
	private String stepXms = null; /** JVM memory settings */
	private String stepXmx = null;
	public TypRun jobTypRun;	/** if top-level, then reading, writing or scanning */
	public int jobID;			/** Job Number */
	public Integer jobTime;		/** converted TIME into seconds */
	public String jobRestartStepname; /** Name of step to begin at */
	public String jobRestartProcStepname; /** Name of procstep to begin at */
	public String jobRestartChkId;	/** specific checkpoint identifier */
	private String jobUser;
	private String jobPassword;
	public NameValue jobJCLSymbols; /** additional jcl symbols declared for this job */
	private String jobUPSIString;
	private String JCSDate; /** date from a JCS DATE card */
	
	public class JobCardCond {
		/**
		 * cond parameter can be either RC or EVEN
		 */
		public  StepCard.StepCardCondOperator jobCardCondOperator1;
		public  Expression.RelationalOperator jobCardCondOperator2;	
		public int jobCardCondReturnCode;		/** cond test */
		public JobCardCond next;				/** Linked List of JobCardConds */

		/**
		 * Whether a step's return code meets this test (the job then bypasses its later steps),
		 * e.g. (4,LT) holds for a return code of 8.
		 */
		public boolean jobCondIfBypass(Integer testRC) {
			if (testRC == null || testRC == -1 || jobCardCondOperator2 == null) return false;
			switch (jobCardCondOperator2) {
				case EQ: return jobCardCondReturnCode == testRC;
				case NE: return jobCardCondReturnCode != testRC;
				case GT: return jobCardCondReturnCode > testRC;
				case GE: return jobCardCondReturnCode >= testRC;
				case LT: return jobCardCondReturnCode < testRC;
				case LE: return jobCardCondReturnCode <= testRC;
				default: return false;
			}
		}
		
		/**
		 * This walks the whole chain from this node and reports whether any node uses the EVEN
		 * operator.
		 */
		public boolean anyEVEN() {
			JobCardCond cardCond = this;
			while( cardCond != null ) {
				if( cardCond.jobCardCondOperator1 == StepCard.StepCardCondOperator.EVEN ) return true;
				cardCond = cardCond.next;
			}
			return false;
		}
	}
	
	private String currentContext = null;
	
	public HashMap<String,Integer> jobGDGs;		/** The set of GDGs File managed by the job */
	public List<String> assignedStandardLabelNames = new ArrayList<String>();
	public LinkedHashMap<String,List<DDCard>> stepAssignStatements = new LinkedHashMap<String,List<DDCard>>();
    public List<String> comments = new ArrayList<String>();
	public JobCardCond jobCond;	/** if cond attribute in Job card, the parsed conditional statement */
	public List<String> ignoreList = new ArrayList<String>(); /** steps whose PROC name stays symbolic */

	public LinkedList<JES2Command> jes2Commands;	/** As needed, we have JES2 Commands */
	
	/**
	 * Constructor creates a JobCard
	 */
	public JobCard(int jobid) {
		jobID = jobid;
		jobSteps = new LinkedList<StepCard>();
		jobCntlGroups = null;
		jobIncludes = null;
		jobIfThenElses = null;
		jobProcs = null;
		jobOutputs = null;
		jobSets = null;
		jobTypRun = TypRun.RUN;
		jes2Commands = null;
		jobFlavor = Flavor.JCL;
		jobName = "";
		jobAcctinfo = "";
		jobProgrammer = "";
		jobNotify = "";
		jobClass = "";
		jobMsgclass = "A";
		jobMsglevel1 = 1;
		jobMsglevel2 = 1;
		//JCL Statements
		jobLib = null;
		jobDDs = null;
		jobASSGNs = null;
		jobJCLLibName = null;
		jobJCLLib = null;
		jobCond = null;
		jobTime = null; /** Time in seconds */
		jobRestartStepname = null;
		jobRestartProcStepname = null;
		jobRestartChkId = null;
		jobUser = null;
		jobPassword = null;
		// The JOBID symbol is "JOB" plus the id padded to five digits, so id 42 gives "JOB00042".
		jobJCLSymbols = new NameValue(NameValue.SymType.DYNAMICSYMBOL,"JOBID").set("JOB"+String.format("%05d",jobID));
		jobDisposition = JobInput.Disposition.D;
		jobScheduleJobGroup = null;
		jobScheduleWith = null;
		jobScheduleDate = null;
		jobScheduleStartBy = null;
		jobUPSIString = null;
		JCSDate = null;

	
		stepXms = null; /** JVM memory settings **/
		stepXmx = null;
		jobGDGs = new HashMap<String,Integer>();	
	}

	public String toString() {
		String sb;
		sb = "JOB Card: NAME=" + jobName + " ID=" + jobID;
		return sb;
	}
	
	/** IF DUPLICATE STEPNAME add (#) at the end of stepname iff stepname already exists*/
	public void add(StepCard sc) {
		/**
		 * Cards that modify Job Context when created need to be linked to this parent
		 */
		sc.inJob = this;
		// A duplicate step name gets "_" plus the current step count appended, so a second STEP1
		// added after 3 steps becomes STEP1_3. The name match ignores case. A null incoming name
		// is compared as "" and so never matches.
		if (jobSteps.stream()
				.anyMatch(step -> step.getStepName() != null && step.getStepName().equalsIgnoreCase(Objects.toString(sc.getStepName(),""))))
		{
			String stepName = sc.getStepName();
			sc.setStepName(stepName + "_" + jobSteps.size());
		}
		jobSteps.add(sc);
		sc.setContainedIn(this);
	}
	
	public void add(ProcCard pc) {
		if ( jobProcs == null ) jobProcs = new LinkedList<ProcCard>();
		pc.inJob = this;
		jobProcs.add( pc );
		pc.setContainedIn(this);
	}

	public void add(OutputCard oc) {
		if ( jobOutputs == null ) jobOutputs = new LinkedList<OutputCard>();
		jobOutputs.add( oc );
		oc.setContainedIn(this);
	}
	
	public void add(SetCard sc) {
		if ( jobSets == null ) jobSets = new LinkedList<SetCard>();
		jobSets.add( sc );
		sc.setContainedIn(this);
	}
	
	public void add(CNTLGroup cg) {
		if ( jobCntlGroups == null ) jobCntlGroups = new LinkedList<CNTLGroup>();
		jobCntlGroups.add( cg );
		cg.setContainedIn(this);
	}

	public void add(IncludeCard ic) {
		if ( jobIncludes == null ) jobIncludes = new LinkedList<IncludeCard>();
		jobIncludes.add( ic );
		ic.setContainedIn(this);
	}
	
	public void add(IfThenElseCard itec) {
		if ( jobIfThenElses == null ) jobIfThenElses = new LinkedList<IfThenElseCard>();
		jobIfThenElses.add( itec );
		itec.setContainedIn(this);
		// An IF card added after a "*** // JOB" comment picks up the job name found in that
		// comment as its context.
		if(currentContext != null){
			itec.setCurrentContext(currentContext);
		}
	}
	
	public void add( NameValue item ) { 
		if ( item == null ) return;
		jobJCLSymbols = item.add(jobJCLSymbols); 
	}
	
	/**
	 * Special method to "merge" comments together in the same order they are encountered
	 * @param comment
	 */
	public void addComment(String comment) {
		/**
		 * Add to merged list
		 */
		comments.add(comment);

		// Only comments in the JCS multi-job header form update currentContext. Every comment is
		// still kept in order in the list.
		if(comment.startsWith("*** // JOB")) {
			Matcher jobNameM = JCSMultiJobHandler.JobNameRE.matcher(comment);
			if( jobNameM.find()) this.currentContext = jobNameM.group(1);
		}
	}

	  /**
	   * Output disposition
	   * 
	   * @param jobDisposition
	   */
	  public void setJobDisposition(String jobDisposition)
	  {
	    // valueOf throws for any name that is not a Disposition constant.
	    this.jobDisposition = JobInput.Disposition.valueOf(jobDisposition);
	  }
	  
	  public JobInput.Disposition getDisposition() {
	        // A null disposition is reported as D, the same default the constructor sets.
	        return Optional.ofNullable(jobDisposition).orElse(JobInput.Disposition.D);
	    }


	public boolean add(DDCard dd) {
		boolean RC = false;
		
		// For the JCS flavor, DDs are recorded as ASSGNs with no naming checks, and add always
		// returns false.
		if ( jobFlavor == Flavor.JCS ) {
			if ( jobASSGNs == null ) jobASSGNs = new LinkedList<DDCard>();
			jobASSGNs.add(dd);
		} else {
			// The first DD seen starts the list. RC is true when that first DD is unnamed or is
			// not JOBLIB, and the DD is still kept.
			if ( jobDDs == null ) {
				jobDDs = new LinkedList<DDCard>();
				if (dd.ddName == null) {
					RC = true; // Not a fatal error, but something fishy
				} else {
					if ( !"JOBLIB".equals(dd.ddName) ) RC = true; // Or else this is the first DD and not JOBLIB
				}

			}  else {
				// After the first DD, any named DD is flagged (RC true) but still appended. An
				// unnamed DD is chained as a concatenation onto the last DD in the list.
				if (dd.ddName != null) {
					RC = true;
				}
				else {
					 /** If we already have one then this is a concatenation */
					dd.concatenatedPrior = jobDDs.getLast();
					dd.concatenatedPrior.concatenatedNext = dd;
				}
			}
			jobDDs.add( dd );
			dd.setContainedIn(this);
			if ( "JOBLIB".equals(dd.ddName) ) jobLib = dd;
		}

		return RC;
	}
	
	/**
	 * This searches jobDDs and then jobASSGNs and unlinks the first match in each. RC reflects the
	 * ASSGN list whenever that list exists, even if the match was in jobDDs. getDDName() must be
	 * non-null for every card in these lists, or the comparison throws.
	 */
	public boolean remove( String ddName ) { 
	    
		boolean RC = false;
		
		if ( jobDDs != null ) {
			DDCard foundIt = null;
			for (DDCard oneDD: jobDDs) {
				if ( oneDD.getDDName().equals(ddName) ) {
					foundIt = oneDD;
					break;
				}
			}
			if ( foundIt != null ) {
				RC = jobDDs.remove(foundIt);
				foundIt.setContainedIn(null);
			}
		}
		if ( jobASSGNs != null ) {
			DDCard foundIt = null;
			for (DDCard oneDD: jobASSGNs) {
				if ( oneDD.getDDName().equals(ddName) ) {
					foundIt = oneDD;
					break;
				}
			}
			if ( foundIt != null ) {
				RC = jobASSGNs.remove(foundIt);
				foundIt.setContainedIn(null);
			}
			return RC;
		}
		return RC;
	 		
	}

	public void addStandardLabels() {
		
		Set<String> allPropNames = EBPConfig.getPropertyNames();
		List<String> standardLabelProps = allPropNames.stream()
										.filter(prop -> prop.startsWith("ebp.stdlbl."))
										.collect(Collectors.toList());						

		for (String s : standardLabelProps) {
		}
	}

	/** note we're extracting the stdlbl name from the EBP property name
	 *  note we're pulling the SYSOUT class or the DSN instead of the entire card image.
	 *  otherwise, the entire card image gets wrapped in single-quotes
	 */
	private DDCard createStandardLabelDDCard(String standardLabelPropName, int jobId) {
		// Characters before index 11 are the "ebp.stdlbl." prefix (11 characters), so the property
		// "ebp.stdlbl.sysin" yields the DD name "SYSIN".
		String stdlblName = standardLabelPropName.substring(11).toUpperCase();	//cuz we don't need ebp.STDLBL
		// Dropping the first 4 characters removes "ebp.", so the lookup key becomes "stdlbl.sysin"
		// for the example above.
		String stdlblCard = EBPConfig.getPropertyString(standardLabelPropName.substring(4)); //cuz we dont need the ebp. part
		
		/** we may get DD Names and expect to differentiate them
         *--> all we currently support are the standard label cards i.e.: STDLBL=(DSN='EPJAC24',DISP=SHR)
         */
		String stdlblDSN = null;
		String stdlblDISP = null;
		// The first comma-separated piece is always taken as the DSN, whether or not it starts
		// with "DSN=". Later pieces are only checked for DISP. A DISP that itself holds commas is
		// split across pieces, so only its first subparameter survives here.
		for(String aStdlblCardParm: stdlblCard.split(",") ) {
			if (stdlblDSN == null ) {
				stdlblDSN = aStdlblCardParm.replace("'","").replace("DSN=","");
				continue;
			} else if (aStdlblCardParm.startsWith("DISP=")) {
				stdlblDISP = aStdlblCardParm.substring(5).replace("(","").replace(")","");
			}
			
		}

		// stdlblDSN is null only when split returned no pieces. A value of "A" gives the DSN "A",
		// which is treated below as a SYSOUT class.
		if (stdlblName == null || stdlblDSN == null) return null;
		
		DDCard aDD = new DDCard(null,jobId);
		aDD.setDDName(stdlblName);
	
		/**accomodate SYSOUT classes; ala STDLBL=A or STDLBL=B */
		if(stdlblDSN.length() == 1) {
			aDD.setDDSysout(stdlblDSN,null,null);
		} 
		else if(stdlblDSN.equals("DUMMY")) {
			aDD.setDDDummy();
		} 
		else if(stdlblDSN.equals("INTRDR")) {
			aDD.setDDSysout(null,"INTRDR",null);
		}
		else {
			aDD.setDDDSN(stdlblDSN,null);
			if(stdlblDISP != null) {
				// An empty position keeps its JCL default. For example, DISP=(,CATLG) splits into
				// ["", "CATLG"], which becomes SHR, CATLG, DELETE.
				String[] stdlblDISPs = stdlblDISP.split(",");
				aDD.setDDDisp(
						(stdlblDISPs[0].isEmpty()==false ? stdlblDISPs[0]: "SHR"),
						(stdlblDISPs.length > 1 && stdlblDISPs[1].isEmpty()==false ? stdlblDISPs[1]: "KEEP"),
						(stdlblDISPs.length > 2 && stdlblDISPs[2].isEmpty()==false ? stdlblDISPs[2]: "DELETE"));
			}
		}
		
		//Creating this DD card due to a DD card stdlbl or a systemDefault should we encounter an error
		//Shall record the fact - conversion artefact - not original intent
		aDD.setDDCardAsStandardLabel();
		
		return aDD;
	}
	
    /**
     * Find last JCL STEP card defined for this job
     */
    public StepCard getLastStep() {

        if (jobSteps.isEmpty()) {
            return null;
        }

        return jobSteps.getLast();
    }    	
	
	public String getJobName() {
		return jobName;
	}
	public int getJobID() {
		return jobID;
	}

	public void setJobFlavor(Flavor flavor) {
		jobFlavor = flavor;
	}

	public void setJobName( String item ) {
		if ( item == null ) return;
		// Setting the same name again returns early, which avoids rebuilding the JOBNAME symbol.
		if ( Objects.equals(item,jobName) ) return;
		jobName = item;
		NameValue jobNV = new NameValue(NameValue.SymType.DYNAMICSYMBOL,"JOBNAME");
		// The old JOBNAME symbol is removed first so the symbol list holds only one JOBNAME.
		jobJCLSymbols = jobJCLSymbols.findAndRemove(jobNV);
		jobNV.set(jobName);
		jobJCLSymbols = jobNV.add(jobJCLSymbols);
	}
	public void setJobAcctinfo( String item ) { 
	    if ( item == null ) return;	
	    
	    //Remove redundant parentheses if present
		if (item.length() > 2 && item.charAt(0) == '(' ) {
			jobAcctinfo = item.substring(1,item.length() - 1);
		} else {
			jobAcctinfo = item;
		}
	}
	public void setJobProgrammer( String item ) { 
		if ( item == null ) return;
		
		//Remove redundant quotes if present
				if (item.length() > 2 && item.charAt(0) == '\'' ) {
					jobProgrammer = item.substring(1,item.length() - 1);
				} else {
					jobProgrammer = item;
				}
	}
	public void setJobNotify( String item ) { 
		if ( item == null ) return;
		jobNotify = item;
	}
	public void setJobClass( String item ) { 
		if ( item == null ) return;
		jobClass = item;
	}
	/**
	 * The time is stored in seconds. For example, ("2", "30") gives 150, and (null, "45") gives
	 * 45. Non-numeric text throws NumberFormatException.
	 */
	public void setJobTime( String minutes, String seconds ) { 
		/** Could be just one, or no numbers */
		if ( (minutes == null || minutes.trim().isEmpty()) && (seconds == null || seconds.trim().isEmpty()) ) return;
		if ( (minutes == null || minutes.trim().isEmpty()) && seconds != null ) { minutes = "0"; }
		if ( minutes != null && (seconds == null || seconds.trim().isEmpty()) ) { seconds = "0"; }
		jobTime = Integer.parseInt(minutes)*60+Integer.parseInt(seconds);
	}
	public void setJobMsgClass( String item ) { 
		if ( item == null ) return;
		jobMsgclass = item;
	}
	
	public String getJobMsgClass() { 
		return jobMsgclass;
	}

	public void setJobUser( String item ) { 
		jobUser = item;
		// item must be non-null because it is upper-cased for the SYSUID symbol.
		NameValue nv = new NameValue(NameValue.SymType.DYNAMICSYMBOL,"SYSUID").set(jobUser.toUpperCase());
		if ( jobJCLSymbols.contains("SYSUID") ) jobJCLSymbols.findAndRemove(nv);
		jobJCLSymbols = nv.add(jobJCLSymbols);
	}
	public String getJobUser() { return jobUser; }
	public void setJobPassword( String item ) { jobPassword = item; }
	public String getJobPassword() { return jobPassword; }

	
	public void setJobMsgLevel( String statements, String messages ) { 
		if ( statements == null || messages == null ) return;
		/** Should be single characters but we take first character anyway */
		jobMsglevel1 = statements.charAt(0) - '0'; 
		jobMsglevel2 = messages.charAt(0) - '0';
	}
	public void setJCLLibName( String item ) { 
		if ( item == null ) return;
		jobJCLLibName = item;
		// Setting a library name starts a new, empty concatenation. addJCLLib throws if this has
		// not been called first.
		jobJCLLib = new LinkedList<String>();
	}
	// for conditional expressions 
	public void setJobCond(Expression.RelationalOperator item1, String item2 ) {
		// The new condition becomes the head, chained to the earlier ones.
		if ( item1 == null ) {
			return;
		}
		JobCardCond tmp = new JobCardCond();
		tmp.next = this.jobCond;
		this.jobCond = tmp;
		this.jobCond.jobCardCondOperator2 = item1;
		// item2 must be numeric text. Otherwise NumberFormatException escapes to the caller.
		this.jobCond.jobCardCondReturnCode = Integer.parseInt(item2);
		
	}
	// for case when EVEN is specified
	public void setJobCond(StepCard.StepCardCondOperator item ) {
		if ( item == null ) return;

		JobCardCond tmp = new JobCardCond();
		tmp.next = this.jobCond;
		this.jobCond = tmp;
		this.jobCond.jobCardCondOperator1 = item;
		this.jobCond.jobCardCondReturnCode = 0;
	}

	public void addJCLLib( String item ) { if ( item == null ) { return; } jobJCLLib.add(item); }
	public void setJobTypRun( TypRun typRun ) {
		jobTypRun = typRun;
	}
	public void setJobRestart( String stepname, String procstepname, String chkid ) {
		jobRestartStepname = stepname;
		jobRestartProcStepname = procstepname;
		jobRestartChkId = chkid;
	}
	public void setSchedule( Boolean startByOrHoldUntil ) {
		jobScheduleStartBy = startByOrHoldUntil;
	}
	public void setSchedule( boolean jobGroupOrWith, String id ) {
		if ( jobGroupOrWith ) {
			jobScheduleJobGroup = id;
		} else {
			jobScheduleWith = id;
		}
	}
	/**
	 * HH and MM are an offset from now, not a clock time. Values out of range or unparsable fall
	 * back to 0, which leaves the current moment.
	 */
	public void setSchedule( String hh, String mm ) {
		int HH,MM;
		try {
			HH = Integer.parseInt(hh); MM = Integer.parseInt(mm);
			if ( HH < 0 || HH > 23 ) { HH = 0; }
			if ( MM < 0 || MM > 59 ) { MM = 0; }
		} catch( NumberFormatException e ) {
			HH = 0; MM = 0;
		}
		/** For now, if time used as scheduling date, we offset current time */
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		c.add(Calendar.HOUR_OF_DAY,HH); c.add(Calendar.MINUTE,MM);
		jobScheduleDate = c.getTime();
	}
	public void setSchedule( String hh, String mm, String MM, String dd, String yyyy ) {
		try {
			// Parse failures leave jobScheduleDate unchanged because the ParseException is
			// swallowed. A non-numeric hh or mm in the time-only branch throws
			// NumberFormatException instead.
			if ( MM == null && dd == null && yyyy == null ) {
				/** Today with time */
				Calendar c = Calendar.getInstance(TimeZone.getTimeZone(getTimezone()));
				c.setTime(new Date());
				c.set(Calendar.HOUR_OF_DAY,Integer.parseInt(hh)); c.set(Calendar.MINUTE,Integer.parseInt(mm));
				jobScheduleDate = c.getTime();
			} else if ( hh == null && mm == null ) {
				/** Just date, get current time */
				if ( MM == null ) {
					/** Day of the year with space */
					SimpleDateFormat f = new SimpleDateFormat("D/yyyy X");
					// The zone offset is the configured zone's offset at the current instant. A
					// date on the other side of a daylight-saving change is therefore parsed with
					// today's offset.
					jobScheduleDate = f.parse(dd+"/"+yyyy+" "+getTimezoneOffset());
				} else {
					/** Month/Day with space */
					SimpleDateFormat f = new SimpleDateFormat("M/d/yyyy X");
					jobScheduleDate = f.parse(MM+"/"+dd+"/"+yyyy+" "+getTimezoneOffset());
				}
			} else if ( MM == null ) {
				/** Day of the year with space */
				SimpleDateFormat f = new SimpleDateFormat("H:m D/yyyy X");
				jobScheduleDate = f.parse(hh+":"+mm+" "+dd+"/"+yyyy+" "+getTimezoneOffset());
			} else {
				/** Month/Day with space */
				SimpleDateFormat f = new SimpleDateFormat("H:m M/d/yyyy X");
				jobScheduleDate = f.parse(hh+":"+mm+" "+MM+"/"+dd+"/"+yyyy+" "+getTimezoneOffset());
			}
		} catch (ParseException e) { 
			
		}
	}
	private String getTimezone() {
		
		String tz = EBPConfig.getPropertyString("timezone");
		if(tz == null)
			tz = "GMT";
		return tz;	
	}
	/**
	 * ZoneId.of throws if the configured timezone property is not a valid zone ID.
	 */
	private String getTimezoneOffset() {

		   // configured time zone, GMT if none
		ZoneId z = ZoneId.of(getTimezone() );

		   // current offset of that zone
		ZoneOffset offsetOfZone = z.getRules().getOffset(Instant.now());
		
		return offsetOfZone.toString();
	}
	public void setUPSI( String string ) {
		jobUPSIString = string;
	}
	public String getUPSI() {
		return jobUPSIString;
	}
	public CNTLGroup findCntlGroup( String cntlLabel ) {
		if ( jobCntlGroups == null ) return null;
		for ( CNTLGroup oneCntl : jobCntlGroups ) {
			if ( cntlLabel.equals(oneCntl.cntlLabel) ) return oneCntl;
		}
		return null;
	}
	public StepCard findStep( String stepName ) {
		if ( jobSteps == null ) return null;
		for ( StepCard oneStep : jobSteps ) {
			if ( stepName.equals(oneStep.stepName) ) return oneStep;
		}
		return null;
	}
	public ProcCard findProc( String procLabel ) {
		if ( jobProcs == null ) return null;
		for ( ProcCard oneProc : jobProcs ) {
			if ( procLabel.equals(oneProc.procLabel) ) return oneProc;
		}
		return null;
	}
	public OutputCard findOutput( String outputName ) {
		if ( jobOutputs == null ) return null;
		for ( OutputCard oneOutput : jobOutputs ) {
			if ( outputName.equals(oneOutput.outputName) ) return oneOutput;
		}
		return null;
	}
	public OutputCard findOutput( DDCard ddCard ) {
		if ( ddCard.ddOutput == null ) return null;
		// Only the first OUTPUT reference is resolved. Its length decides which element holds the
		// name.
		for ( String[] sl : ddCard.ddOutput ) {
			if ( sl.length == 1 ) 
				return findOutput( sl[0] ); // REFERBACK OUTPUT REFERENCE
			else if ( sl.length == 2 )
				return findOutput( sl[1] ); // OUTPUT NAME REFERENCE
			else if ( sl.length == 3 )
				return findOutput( sl[2] ); // OUTPUT NAME AND COPIES REFERENCE
		}
		return null;
	}
	/**
	 * The OUTPUT statements for a sysout DD: those it names (OUTPUT=), else the job's and its
	 * step's default ones (DEFAULT=YES).
	 */
	public List<OutputCard> findOutputs( DDCard ddCard ) {
		List<OutputCard> found = new ArrayList<OutputCard>();
		if ( ddCard.ddOutput != null ) {
			for ( String[] sl : ddCard.ddOutput ) {
				String name = sl[sl.length - 1];
				OutputCard oc = ddCard.inStep != null ? ddCard.inStep.findOutput( name ) : null;
				if ( oc == null ) oc = findOutput( name );
				if ( oc != null ) found.add( oc );
			}
			return found;
		}
		if ( ddCard.inStep != null && ddCard.inStep.stepOutputs != null )
			for ( OutputCard oc : ddCard.inStep.stepOutputs ) if ( oc.isDefault ) found.add( oc );
		if ( found.isEmpty() && jobOutputs != null )
			for ( OutputCard oc : jobOutputs ) if ( oc.isDefault ) found.add( oc );
		return found;
	}

	public void generate( PrintStream ps, boolean asJCL ) {
		ps.println("// JOB");
		/** TODO: add JOB Card parameters */
		if ( jobSets != null )
			for( SetCard aSet : jobSets ) 
				aSet.generate( ps , asJCL);
		if ( jobDDs != null )
			for( DDCard aDD : jobDDs ) 
				aDD.generate( ps , asJCL, false);
		for( StepCard aStep : jobSteps ) 
			aStep.generate( ps,asJCL );
	}
	
	public List<QueueCard> getPreviousStepQueueCards() {
		  if (jobSteps != null && !jobSteps.isEmpty() ) {
		     // The copies from the last step are marked as inherited. With no steps yet, a single
		     // card named after the job is returned instead.
		     List<QueueCard> inheritedQueueCards = jobSteps.getLast().getQueueCardsCopy();
		     inheritedQueueCards.forEach(qc -> qc.setIsInheritedCard());
		     return inheritedQueueCards;
		  }
		  //No Steps yet - use JOBNAME
		  List<QueueCard> lst = new ArrayList<QueueCard>();
		  QueueCard defaultQueueCard = new QueueCard();
		  defaultQueueCard.setJnm(jobName);
		  lst.add(defaultQueueCard);
		  return lst;
		}	

	/**
	 * Set xms and/or xms given as supported strings values
	 * @param xms A string to parse and determine min heap size
	 * @param xmx A string to parse and determine max heap size
	 */
	public void setStepMemory(String xms, String xmx) {
		// The last character is taken to be the unit and the rest must be an integer, so "512M"
		// gives 512. A value with no unit letter, or an empty value, throws.
		int xmsVal = Integer.parseInt(xms.substring(0,xms.length()-1));
		/** Sizes in kilobytes, or below 1024 megabytes, are raised to 1024M */
		if (xms.toLowerCase().indexOf('k') != -1) stepXms = "1024M";
		else if (xms.toLowerCase().indexOf('m') != -1 ) {
			if (xmsVal < 1024) stepXms = "1024M";
			else stepXms = xms;
		} else stepXms =  xms;

		if (xmx != null) {
			int xmxVal = Integer.parseInt(xmx.substring(0,xmx.length()-1));
			if (xmx.toLowerCase().indexOf('k') != -1) stepXmx = "1024M";
			else if (xmx.toLowerCase().indexOf('m') != -1 ) {
				if (xmxVal < 1024) stepXmx = "1024M";
				else stepXmx = xmx;
			} else stepXmx =  xmx;
		} else  stepXmx = xmx;
	}
	
	public String getStepMemory() {
		//If we need a Java Step Requests Memory specified get the values
		//in a format ready for use
		String memString = "";
		// If no minimum is set, no flags are produced at all, even when a maximum exists.
		if (stepXms == null) return memString;
		else if (stepXmx == null) return "-Xms" + stepXms;
		return "-Xms" + stepXms + " -Xmx" + stepXmx; 		
	}

	public boolean setDateCardValue(String date) {
		/**Condition - valid date */
		try {
			// The DATE card must be day/month/year with two-digit day and month, for example
			// "05/11/2024". If it fails to parse, the stored date is not changed.
			LocalDate.parse(date, DateTimeFormatter.ofPattern("dd/MM/yyyy"));
            JCSDate = date;
			return true;
		} catch (Exception e) { return false; }
	}
	
    public String getJCSDate() {
            if (JCSDate == null || JCSDate.trim().isEmpty()) return null;
            return JCSDate;
    }

	public void add(JES2Command jes2Command) {
		if ( jes2Commands == null) {
			jes2Commands = new LinkedList<JES2Command>();
		}
		jes2Commands.add( jes2Command );
	}

	public boolean hasAssignReaderToSysXXX() {
		return hasAssignReaderToSysXXX;
	}

	public void setHasAssignReaderToSysXXX(boolean hasAssignReaderToSysXXX) {
		this.hasAssignReaderToSysXXX = hasAssignReaderToSysXXX;
	}	

	public void addSCC(String stepName, String relOper, String checkCode) {
		try {
			if (checkCode.contains("-")) {
				// A value like "4-8" becomes a range check from 4 to 8. Any parse failure,
				// including a leading minus sign, silently drops the check.
				String[] range = checkCode.split("-");
				stepConditionChecks.add(
						StepConditionCheck.createRangeSCC(stepName, relOper,
								Integer.parseInt(range[0].trim()),
								Integer.parseInt(range[1].trim())));
			} else {
				stepConditionChecks.add(
						StepConditionCheck.createDirectSCC(stepName, relOper,
								Integer.parseInt(checkCode)));
			}
		} catch (Exception e) {
			/** noop - we don't care */
		}
	}

	public void addAssignsPerStep(String stepCardName, DDCard assignCard) {
		assignCard.ddIsAssignCard = true; 	// This is an ASSGN
		// Assign cards are grouped per step name, and steps keep their insertion order.
		stepAssignStatements.computeIfAbsent(stepCardName, l -> new ArrayList<DDCard>()).add(assignCard);
	}
}
