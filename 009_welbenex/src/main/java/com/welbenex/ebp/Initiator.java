package com.welbenex.ebp;

import com.welbenex.jcl.JobExecutionEngine;
import com.welbenex.jcl.Statement;
import com.welbenex.persistence.dto.JobInitiatorDTO;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Initiator extends EBPPersistent implements Runnable, Comparable<Initiator> {

	private static final Logger logger = LoggerFactory.getLogger(Initiator.class);

	public enum State { INITIALIZED("initialized"), WAIT("wait"),IDLE("idle"),RUN("run"),CANCEL("cancel"),QUIESCE("quiesce"),STOP("stop"),
		                CHECKPOINTING("checkpointing"),STOPPING("stopping"),PARSING("parsing"),CLEANING("cleaning"), PENDING("pending");
		
		private String label = null;

		State(String label) {
			this.label 	= label;
		}

		/**
		 * Returns null for an unknown label; setState(String) then keeps the current state.
		 */
		public static State valueOfLabel(String label) {
			for (State e : values()) {
				if (e.label.equals(label)) {
					return e;
				}
			}
			return null;
		}

		public String getLabel() {
			return this.label;
		}

	}

	private transient long persistenceID = 0;
	private String			initClasses;
	private Integer			initId;
	private Integer			initCurrentJob;
	protected Date			initStartAt;
	protected Date			initStopAt;
	private Date			initTimestamp;
	protected volatile State	initState;
	public  String			nodeID;

	
	/**
	 * Initiator constructor
	 * @param classname - string list of job classes which are eligible to run on this initiator
	 * @param startat - timestamp of when this initiator should become operational
	 * @param stopat - timestamp of when this initiator should stop operating
	 */
	public Initiator(String classname,Date startat,Date stopat) {
		initRemoved			= false; 
		initId 				= acquireInitiatorId();
		initClasses			= new String(classname );
		initStartAt			= new Date(startat.getTime());
		initStopAt			= new Date(stopat.getTime());
		initTimestamp		= new Date();
		initState			= State.INITIALIZED;
		initCurrentJob		= null;
		this.nodeID 		= EBPConfig.getNodeID();
	}

	/**
	 * Initiator constructor
	 * @param classname - string list of job classes which are eligible to run on this initiator
	 * @param startat - timestamp of when this initiator should become operational
	 * @param stopat - timestamp of when this initiator should stop operating
	 */
	public Initiator(String classname,Date startat,Date stopat, State state,String nodeID) {
		initRemoved			= false; 
		initId 				= acquireInitiatorId();
		initClasses			= new String(classname );
		initStartAt			= new Date(startat.getTime());
		initStopAt			= new Date(stopat.getTime());
		initTimestamp		= new Date();
		initState			= state;
		initCurrentJob		= null;
		this.nodeID 		= nodeID;
	}

	/**
	 * Initiator constructor
	 * This constructor defaults the start date to today and sets the stop date to 5 years 
	 * out
	 * @param classname - string list of job classes which are eligible to run on this initiator
	 */
	public Initiator(String classname, Integer initID) {

		// Start is now, stop five years from now per Calendar, in the default time zone.
		Date    startAt  = new Date();
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.YEAR, 5);
		Date    stopat = cal.getTime();

		initRemoved			= false;
		initId 				= initID;
		initClasses			= new String(classname);
		initStartAt			= new Date(startAt.getTime());
		initStopAt			= new Date(stopat.getTime());
		initTimestamp		= new Date();
		initState			= State.INITIALIZED;
		initCurrentJob		= null;
		this.nodeID 		= EBPConfig.getNodeID();

	}
	
	/**
	 * Initiator constructor
	 * This constructor defaults the start date to today and sets the stop date to 5 years 
	 * out
	 * @param classname - string list of job classes which are eligible to run on this initiator
	 */
	public Initiator(String classname) {

		Date    startAt  = new Date();
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.YEAR, 5);
		Date    stopat = cal.getTime();

		initRemoved			= false;
		initId 				= acquireInitiatorId();
		initClasses			= new String(classname);
		initStartAt			= new Date(startAt.getTime());
		initStopAt			= new Date(stopat.getTime());
		initTimestamp		= new Date();
		initState			= State.INITIALIZED;
		initCurrentJob		= null;
		this.nodeID 		= EBPConfig.getNodeID();

	}
	
	/**
	 * Copy Constructor
	 * @param copy - Initiator to copy from
	 */
	public Initiator(Initiator copy) {
		
	    initRemoved			= copy.initRemoved; 
		// The start and stop dates are copied, so changes to the copy do not affect the source.
		initId  			= copy.initId.intValue();
		initClasses			= new String(copy.initClasses);
		initStartAt			= new Date(copy.initStartAt.getTime());
		initStopAt			= new Date(copy.initStopAt.getTime());
		initState			= copy.initState;
		if (copy.initCurrentJob != null) {
			initCurrentJob = copy.initCurrentJob.intValue();
		} else {
			initCurrentJob = null;
		}
		if (copy.initTimestamp == null) {
			initTimestamp     = new Date();
		} else {
			initTimestamp 	= new Date(copy.initTimestamp.getTime());
		}
		persistenceID		= copy.persistenceID;
		this.nodeID 		= copy.nodeID;
	}

	public Initiator(JobInitiatorDTO dto) {
		initRemoved			= false;
		initTimestamp     	= new Date();
		initId = dto.initiatorId;
		persistenceID = dto.generatedID;
		// Registers the stored initiator id so new initiators do not reuse it.
		EBP.reuseUniqueId(this);
		initClasses = dto.initiatorClassName;
		initStartAt = dto.initStartAt;
		initStopAt = dto.initStopAt;
		this.setState(dto.state);
		initCurrentJob = dto.currentJobId;
		this.nodeID = dto.nodeID;
	}

	/**
	 * Initiator accessor methods and functions
	 */
	public void setStartAndStopTimes(Date startAt, Date stopAt) {
		// Both times must be given; if either is null neither is changed.
		if (startAt == null || stopAt == null) {
			return;
		}
		initStartAt = startAt;
		initStopAt  = stopAt;
	}

	/**
	 * Disabled means still waiting for a start time that lies in the future, with the stop time
	 * also still ahead.
	 */
	public boolean isInitiatorDisabled() {
		boolean isDisabled = false;
		if  (initState   == State.WAIT
				&& initStartAt.after(new Date())
				&& initStopAt.after(new Date())) {
			isDisabled = true;
		}
		return isDisabled;
	}
	
	public Integer acquireInitiatorId() {
		return EBP.acquireInitiatorUniqueId();
	}

	@Override
	public int compareTo(Initiator in) {
		// Ordered by class list only, so two initiators with equal class lists compare as equal.
		return this.initClasses.compareTo(in.initClasses);
	}

	public Integer getInitiatorId() {
		return initId;
	}

	public Long getPersistenceId() {
		return persistenceID;
	}

	public String	getClassName() {
		return initClasses;
	}

	public Integer	getCurrentJob() {
		return initCurrentJob;
	}
	
	public boolean isRunning() {
		return initState == State.RUN;
	}

	public boolean isPending(){ return initState == State.PENDING; }

	/**
	 * Idle means IDLE with no job assigned.
	 */
	public synchronized boolean  isIdling() {
		return initState == State.IDLE && initCurrentJob == null;
	}

	public void  pleaseStop() {

		// A STOP initiator is left alone; any other state, even one that is not running, is saved
		// as STOPPING.
		if (initState != State.STOP) {
			saveState(State.STOPPING);
			pleaseWakeup();
		}
	}

	/**
	 * With no registry of running initiators or threads, the initiator counts as stopped.
	 */
	public boolean  isStopped() {
		if(EBP.runningInitiators == null || EBP.runningThreads == null){
			return true;
		}
		return EBP.runningInitiators.get(initId) 	== null &&  
			   EBP.runningThreads.get(initId) 		== null;
	}

	public void pleaseWakeup() {
		if (initState == State.RUN
			|| initState == State.IDLE
			|| initState == State.WAIT
			|| initState == State.QUIESCE
			|| initState == State.CHECKPOINTING
			|| initState == State.CANCEL
			|| initState == State.STOPPING)
		{
			// Only a thread sleeping with a timeout is interrupted; a thread that is busy sees the
			// new state on its next loop test.
			Thread th = EBP.runningThreads.get(initId);
			if (th != null && th.getState() == Thread.State.TIMED_WAITING) {
				th.interrupt();
			}
		}
	}
	
	public void pleaseCancel() {
		if (    initState == State.RUN      
			|| initState == State.QUIESCE) {
			saveState(State.CANCEL);
			pleaseWakeup();
		}
	}

	public void pleaseCheckpoint() {
		if (    initState == State.RUN
			|| initState == State.QUIESCE) {
			saveState(State.CHECKPOINTING);
			pleaseWakeup();
		}
	}

	public void quiesce() {
		saveState(State.QUIESCE);
	}

	public void activate() {
		if (initState == State.QUIESCE) {
			saveState(State.WAIT);
			pleaseWakeup();
		} 
	}

	public void setInitCurrentJob(Integer currentJob) {
		this.initCurrentJob = currentJob;
	}

	public void setIdle() {
		setState(State.IDLE);
	}

	public String getState() {
		// A null state is shown as an empty label.
		return (this.initState != null) ? this.initState.label : "";
	}
	
	public State getInitState() {
		return this.initState;
	}

	public void setState(String stateString) {
		State inputState = State.valueOfLabel(stateString);
		if (inputState != null) {
			this.initState = inputState;
		}
	}

	/**
	 * Main Initiator run method. Creates a thread in which a job is run based
	 * on class criteria. Keeps going until time expires the configured stopAt
	 * time.
	 */
	@Override
	public void run() {

		JobInput currentJob;
		JobOutput outputQueue = null;
		int  timeout;

		this.saveState(State.WAIT);
	
		while(true) {

			currentJob  		= null;
			initCurrentJob 		= null;

			/*
			 * Wait until time expires for the configured startAt time
			 */
			while (initState == State.WAIT &&
				   initStartAt.after(new Date())   &&
				   initStopAt.after(new Date()))	{
				try {
					Thread.sleep(EBP.InitiatorDelay);
				}
				catch(InterruptedException e) {
					EBP.log(true,"HCI001D","Initiator woken from WAIT");
					// A state changed meanwhile (e.g. STOPPING) is kept.
					if (initState == State.WAIT) {
						this.saveState(State.IDLE);
					}
				}
				EBP.log(true,"HCI001D","Initiator '" +
									   initId +
									   "' class(es) '" +
									   initClasses +
									   "' waiting");
			}
			
			// Leaving WAIT, a global quiesce sends the initiator to QUIESCE instead of IDLE.
			if (initState == State.WAIT) {
				if (EBP.IsQuiesced) {
					this.saveState(State.QUIESCE);
				} else {
					this.saveState(State.IDLE);
				}
			}		
			
			/*
			 * While we're allowed to idle and time has not expired for the configured stopAt time,
			 * scan for something to run.  If it finds something to run, spawn a thread to run it
			 * and wait for it to finish.  Then go back and idle.
			 */
			 
			while (initState == State.IDLE  &&
				   initStopAt.after(new Date())) {
				   
				currentJob  = null;
				outputQueue = null;
				try {
				
					/*
					 * Scan the input queue for a job which could run.  If there is one,
					 * Create the output queue, and then spawn a thread
					 */

					logger.trace("HCI001D Initiator {} class(es) {} idling", initId, initClasses);
					
					Statement.resetCardOrder();
					
					try {
						
						// PARSING is set without saving, so only the in-memory state changes while
						// a job is picked and its JCL parsed.
						this.setState(State.PARSING);
						
						// Classes shared by several initiators use a separate selection from
						// single-initiator classes.
						if (EBP.classHasMoreThanOneInitiator(initClasses)) {
							currentJob = EBP.nextReadyToRunJob(this);
						} else {
							currentJob = EBP.nextReadyToRunJobSingleInit(this);
						}
						if (currentJob == null && initState == State.PARSING) {
							setState(State.IDLE);
						}
					}
	
					/*
					 * Shut down the initiator if there is a failure during job query
					 * or parsing of the JCL.  An exception in the RUN stage is dealt with below.
					 */
					 
					catch(Exception e) {
						// A failure while selecting or parsing stops the initiator for good,
						// unlike failures in the run stage, which only reset it to IDLE.
						this.saveState(State.STOP);
						EBP.logError("Initiator failed. Initiator stopped.",e);
						currentJob = null;
					}
				
					/*
					 * If there's no job ready to run, wait InitiatorDelay milliseconds before scanning again
					 */
	
					if (currentJob == null && initState == State.IDLE) {
						
						try {
							EBP.checkForInitiatorHelperThreads();
							
							Thread.sleep(EBP.InitiatorDelay);
							// With no input queue left there is nothing to scan, so the initiator
							// stops.
							if(EBP.inputQueue == null){
								this.saveState(State.STOP);
								EBP.log(true, "HCI001D", "Initiator stopping");
							}
						}
						
						catch(InterruptedException e) {
							EBP.log(true,"HCI001D","Initiator woken from IDLE");
						}
					}
	
					/*
					 * If a job is ready to run, start a thread with the JobExecutionEngine
					 */
	
					else if (currentJob != null) {
						
						initCurrentJob = currentJob.getJobId();
						EBP.log(true,"HCI001D","Initiator '" + 
											   initId + 
											   "' class(es) '" + 
											   initClasses +
											   "' starting  job '" + 
											   initCurrentJob +
											   "' named '" +
											   currentJob.getJobName()+ "'");
	
						saveState(State.RUN);
						
						if (currentJob.wasSuspended()) {
							outputQueue = EBP.outputQueue.get(currentJob.getJobId());
						}
						if (outputQueue == null) {
							outputQueue = new JobOutput(currentJob.getJobId(),
													    currentJob.getJobName(),
														currentJob.getJobMsgClass());
							EBP.outputQueue.put(currentJob.getJobId(), outputQueue);
						} else {
							outputQueue.setStatus("NOT READY");
						}
						
						String className = currentJob.getClassName();
						if (className == null) {
							// When the job names no class, the first comma-separated entry of the
							// initiator's class list is used.
							className = initClasses.split(",")[0];
						}
						JobExecutionEngine runningJob = new JobExecutionEngine(EBP.definedJobClasses.get(className),currentJob,outputQueue);
						Thread th           = new Thread(runningJob);
						

						// The job thread is stored under the job id, while isStopped and
						// pleaseWakeup look up the initiator's own thread under the initiator id;
						// a live thread of an initiator with the same number keeps its entry.
						EBP.runningThreads.compute(currentJob.getJobId(), (id, other) -> other != null && other.isAlive() ? other : th);
						th.start();
	
						/*
						 * Notes about this block:
						 * 		We are spawning a thread for the job which will try to run to completion,
						 * 		while we spin waiting on it.  Once the configured stop time has passed,
						 * 		we stop waiting.  Interrupts of this thread (Initiator) resume the wait.
						 */
	
						timeout	= 6;
						// Waits while the job thread lives and the initiator stays RUN or QUIESCE;
						// an interrupt skips the stop-time check and resumes the wait, so a state
						// change made by pleaseCancel or pleaseCheckpoint ends the loop on the
						// next test.
						while ((initState == State.RUN
							|| initState == State.QUIESCE)
							&& th.isAlive())	{
							try {
								Thread.sleep(EBP.JobDelay);
								if (initStopAt.after(new Date()) ) {
									EBP.log(true,"HCI001D","Initiator '" + 
													   initId +
													   "' class(es) '" + 
													   initClasses +
													   "' running   job '" + 
													   initCurrentJob +
													   "' named '" +
													   currentJob.getJobName()+ "'");
								} else {
									// The stop time has passed: the countdown text starts at 60
									// seconds and drops by 10 per message; at "Canceling." the job
									// is cancelled.
									if (timeout == 0) {
										pleaseCancel();
									}
									EBP.log(true,"HCI001D","Initiator '" + 
													   initId +
													   "' class(es) '" + 
													   initClasses +
													   "' running   job '" + 
													   initCurrentJob +
													   "' named '" +
													   currentJob.getJobName()+ "' is after its configured stopping time.  Job may be hung.  " +
													   ((timeout > 0) ? "Will cancel in " + (timeout--*10) + " seconds" : "Canceling."));
								}
							}
					
							catch(InterruptedException e) {
								EBP.log(true,"HCI001D","Initiator woken from 'run' state, transitioning to '" + getState());
								continue;
							}
						}
						// Hands the pending request on to the job: STOP, STOPPING and CANCEL cancel
						// it, CHECKPOINTING asks it to checkpoint, and any other state leaves it
						// running.
						if (runningJob != null) {
							switch (initState) {
							case STOP:
							case STOPPING:
							case CANCEL:
								runningJob.pleaseCancel();
								break;
							case CHECKPOINTING:
								runningJob.pleaseCheckpoint();
								break;
							default:
								break;
							}							
						}
						
						EBP.log(true,"HCI001D","Initiator '" + 
										   initId +
										   "' class(es) '" + 
										   initClasses +
										   "' finishing job '" + 
										   initCurrentJob +
										   "' named '" +
										   currentJob.getJobName()+ "'");
						
						// Output is saved before the job input; a failure in either is only
						// logged, so the initiator still joins the thread and goes back to IDLE.
						try {
							outputQueue.save();
							currentJob.save();
						} catch (Exception e) {
							EBP.log(true,"HCI001E","Issue with saving the job info " + e.getMessage());
						}
						initCurrentJob = null;
						
						// A job thread still alive here (stop time reached or a cancel) is
						// interrupted, then joined, so the job is never left running detached from
						// its initiator.
						if (th.isAlive()) {
							th.interrupt();
						}
						try {
							th.join();
						}
						catch(InterruptedException e) {
							EBP.log(true,"HCI001D","Initiator woken from JOIN");
						}
						// RUN, CANCEL and CHECKPOINTING go back to IDLE for the next scan; STOP,
						// STOPPING and QUIESCE are kept so the outer loop can act on them.
						if (initState == State.RUN
							|| initState == State.CANCEL
							|| initState == State.CHECKPOINTING) {
							this.saveState(State.IDLE);
						}
						/*
						 * This allows ready jobs to be run immediately after the job stops running.
						 */
						Scheduler.wakeup();
					}
				}
				catch(Exception e) {
					// Any other failure abends the job that was being run, with return code -2,
					// and the initiator keeps scanning.
					EBP.log(true,"HCI001E","Initiator got an exception("  + e.getLocalizedMessage() + "). It will be set to IDLE." + getCurrentJobInfo(currentJob),e);
					abendCurrentJob(currentJob,outputQueue);
					this.saveState(State.IDLE);
				}
			}
		
			/*
			 * If initiator was quiesced then just wait a configured amount of time and then scan again.
			 */
			
			if (initState == State.QUIESCE) {
	
				try {
					Thread.sleep(EBP.InitiatorDelay);
					EBP.log(true,"HCI001D","Initiator '" + 
									   initId + 
									   "' class(es) '" + 
									   initClasses +
									   "' quiesced");
				}
	
				catch(InterruptedException e) {
					EBP.log(true,"HCI001D","Initiator woken from " + getState().toUpperCase()) ;
					// Only a wakeup moves a quiesced initiator to WAIT; if the delay just runs out
					// it stays quiesced and sleeps again on the next pass.
					if (initState == State.QUIESCE) {
						this.saveState(State.WAIT);
					}
				}
			}

			/*
			 * Break out of main initiator loop to stop if it was requested to stop or if the configured
			 * stopat time has arrived
			 */
			
			 if (initState == State.STOP || initState == State.STOPPING || !initStopAt.after(new Date())) {
				break;
			}

		}
	
		/*
		 * Stop the initiator.
		 */
	
		EBP.log(true,"HCI001D","Initiator '" + 
						   initId + 
						   "' class(es) '" + 
						   initClasses +
						   "' stopping");
		// The STOP state is saved before nowRemoved deletes the record, unless
		// dontRemoveWhenStopped marked it as already removed.
		this.saveState(State.STOP);
		nowRemoved();
		
		if(EBP.runningThreads != null){
			EBP.runningThreads.remove(initId);
		}
	
		if (EBP.runningInitiators != null) {
			EBP.runningInitiators.remove(initId);
			// The id is released only when the running-initiator map exists.
			EBP.releaseInitiatorUniqueId(initId);
		}
	
	}
	

	private String getCurrentJobInfo(JobInput currentJob) {
		return "Current Job" + (currentJob != null ? " Id(" + currentJob.getJobId() + ") will be abend." : " is null.");
	}

	private static final Integer ABEND_JOB_RC = -2;
	private Boolean initRemoved;
	
	private void abendCurrentJob(JobInput currentJob,JobOutput outputJob) {

		if (currentJob != null) {
			
			try {
				String msg = EBP.log(false,"HCI112I",currentJob.getJobId(),currentJob.getJobName(),"ABEND");
				currentJob.setLastMessage(msg);
				currentJob.setCC(ABEND_JOB_RC);
				currentJob.setAborted();
				if (outputJob != null) {
					outputJob.setReturnCode(ABEND_JOB_RC);
					outputJob.cleanDatasets();
				}				
			} catch (Exception e) {
				EBP.log(true,"HCI001E","Current Job couldn't be saved",e);
			}
		}
	}


	public String repr() {

		StringBuilder output = new StringBuilder();
		output.append("<id>");
		output.append(initId);
		output.append("</id>");
		output.append("<classname>");
		output.append(initClasses);
		output.append("</classname>");
		output.append("<startat>");
		output.append(EBP.getTimestamp(initStartAt));
		output.append("</startat>");
		output.append("<stopat>");
		output.append(EBP.getTimestamp(initStopAt));
		output.append("</stopat>");
		output.append("<state>");
		output.append(getState());
		output.append("</state>");
		output.append("<currentjob>");
		if (initCurrentJob != null) {
			output.append(initCurrentJob);
		}
		output.append("</currentjob>");
		if (isRemoved()) {
			output.append("<removed>true</removed>");
		}

        return output.toString();
	}

	public JobInitiatorDTO toDTO(){
		// Missing start or stop times are stored as the current time.
		JobInitiatorDTO dto = new JobInitiatorDTO(this.initId, this.initClasses, Optional.ofNullable(this.initStartAt).orElse(new Date()), Optional.ofNullable(this.initStopAt).orElse(new Date()), this.getState(), this.initCurrentJob, this.persistenceID);
		// Falls back to this node when no node id is set.
		dto.nodeID = this.nodeID == null ? EBPConfig.getNodeID() : this.nodeID;
		return dto;
	}

	public Initiator(XMLDoc xmlDoc) {

		// A null document leaves every field null, including initId and initClasses.
		if (xmlDoc == null) {
			return;
		}

		initRemoved			= false;
		initTimestamp     	= new Date();

		while (xmlDoc.hasNext()) {

			String aTag = xmlDoc.nextTag();
			if (aTag.equals("id")) {
				initId = xmlDoc.nextInteger();
				// The id read from storage is registered as taken, so newly acquired ids do not
				// collide with it.
				EBP.reuseUniqueId(this);
			} else if (aTag.equals("classname")) {
				initClasses = xmlDoc.nextString();
			} else if (aTag.equals("startat"))  {
				initStartAt = xmlDoc.nextTimestamp();
			} else if (aTag.equals("stopat"))  {
				initStopAt = xmlDoc.nextTimestamp();
			} else if (aTag.equals("state"))  {
				this.setState(xmlDoc.nextString());
			} else if (aTag.equals("currentjob"))  {
				initCurrentJob = xmlDoc.nextInteger();
			} else 	if (aTag.equals("removed")) {
				initRemoved = xmlDoc.nextBoolean();
			}
		}
	}

	public boolean isRemoved() {
		return initRemoved != null && initRemoved;
	}

	public void dontRemoveWhenStopped() {
		// Mark the initiator as already removed so that stopping it does not delete it.
		initRemoved = Boolean.TRUE;
	}

	public Date getInitStartAt() {
		return initStartAt;
	}

	public Date getInitStopAt() {
		return initStopAt;
	}

	public void nowRemoved() {
		if (!isRemoved()) {
			this.delete();
			initRemoved = true;
		}
	}

	public synchronized void setState(State state) {
		this.initState = state;
	}

	public synchronized void saveState(State state) {
		this.initState = state;
		try {
			this.save();
		}catch(Exception e){
			logger.error("Save state exception,emit and continue ERROR:"+e.getLocalizedMessage(),e);
		}
	}

	/**
	 * Delete the entity
	 */
	private synchronized void delete(){
		if(EBPConfig.isDBObjectStoreEnabled()) {
			try {
				persistenceService.removeJobInitiator(this.persistenceID);
			} catch (SQLException e) {
				throw new RuntimeException("Delete Initiator - Error:" + e.getLocalizedMessage(), e);
			}
		}else{
			// Without the database store, the removal is persisted through the ordinary save, and
			// isRemoved then reports true.
			initRemoved = true;
			super.save();
		}
	}

	/**
	 * Save the entity
	 */
	@Override
	public synchronized boolean save(){
		if(EBPConfig.isDBObjectStoreEnabled()) {
			try {
				// A persistence id of 0 means the record was never stored; after the first insert
				// the unique id is registered again for the generated key.
				boolean isInsert = this.persistenceID == 0;
				this.persistenceID = persistenceService.storeJobInitiator(this.toDTO());
				if(isInsert){
					EBP.reuseUniqueId(this);
				}
				// In database mode this always returns false.
				return false;
			} catch (SQLException e) {
				throw new RuntimeException("Save Initiator - Error:" + e.getLocalizedMessage(), e);
			}
		}else{
			return super.save();
		}
	}
}
