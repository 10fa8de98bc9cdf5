/*
 * Runs one job-execution slot as a state machine on its own thread. run() waits for the start
 * time, then repeatedly asks EBP for the next ready job in its classes, starts a
 * JobExecutionEngine thread for that job, polls the thread, forwards cancel or checkpoint requests
 * to it, and finally unregisters itself. Other threads steer it through pleaseStop, pleaseCancel,
 * pleaseCheckpoint, quiesce and activate. These change initState and interrupt the sleeping
 * initiator thread found in EBP.runningThreads under initId. saveState persists a state through
 * save(), either to the database store as a JobInitiatorDTO or through the parent class, while
 * setState changes memory only. An instance can be built fresh, copied, or restored from a DTO or
 * from an XML fragment in the form repr() writes.
 */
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

    /**
     * Lifecycle states, each stored and persisted as its lowercase label; getState and toDTO emit
     * the label and setState(String) maps it back.
     */
    public static enum State {
        INITIALIZED ("initialized"),
        WAIT        ("wait"),
        IDLE        ("idle"),
        RUN         ("run"),
        CANCEL      ("cancel"),
        QUIESCE     ("quiesce"),
        STOP        ("stop"),
        CHECKPOINTING("checkpointing"),
        STOPPING    ("stopping"),
        PARSING     ("parsing"),
        CLEANING    ("cleaning");

        private String label;

        State (String label) {
            this.label = label;
        }

        /**
         * Linear search over all constants; returns null for any label not listed, including case
         * variants such as "RUN".
         */
        public static State valueOfLabel(String label) {
            for (State e : values()) {
                if (e.label.equals(label)) {
                    return e;
                }
            }
            return null;
        }

        public String getLabel() {return this.label;}
    }

    /**
     * Key of the stored record; 0 means not yet inserted, which save() uses to tell an insert from
     * an update. Being transient, it is skipped by Java serialization.
     */
    private transient long  persistenceID = 0L;

    /**
     * Comma-separated list of job class names, split on commas by the class fallback in run().
     */
    private String          initClasses;
    private Integer         initId;
    /**
     * Id of the job being run, or null between jobs; isIdling and repr depend on the null.
     */
    private Integer         initCurrentJob;

    protected Date          initStartAt;
    protected Date          initStopAt;
    private Date            initTimestamp;
    /**
     * Read by the run loop and written from other threads through the please* methods; only
     * setState and saveState are synchronized.
     */
    protected State         initState;

    /**
     * Node recorded for this initiator; toDTO writes the node from the current configuration
     * instead of this field.
     */
    public String           nodeID;


    /**
     * Null only when the XML constructor returns early on a null document; isRemoved treats null
     * as false.
     */
    private Boolean         initRemoved;

    /**
     * Takes a fresh unique id from EBP and copies both dates, so later changes to the caller's
     * Date objects do not reach this instance.
     */
    public Initiator(String classname, Date startat, Date stopat) {
        initRemoved = Boolean.FALSE;
        initId = EBP.acquireInitiatorUniqueId();
        initClasses = new String(classname);
        initStartAt = new Date(startat.getTime());
        initStopAt = new Date(stopat.getTime());
        initTimestamp = new Date();
        initState = State.INITIALIZED;
        initCurrentJob = null;
        nodeID = EBPConfig.getNodeID();
    }

    //  for ease of use, create the initiator with defaults from now to five years from now
    public Initiator(String classname) {
        // Same as the full constructor with start now and stop five calendar years later.
        Date startAt = new Date();
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.YEAR, 5);
        Date stopat = cal.getTime();
        initRemoved = Boolean.FALSE;
        initId = EBP.acquireInitiatorUniqueId();
        initClasses = new String(classname);
        initStartAt = new Date(startAt.getTime());
        initStopAt = new Date(stopat.getTime());
        initTimestamp = new Date();
        initState = State.INITIALIZED;
        initCurrentJob = null;
        nodeID = EBPConfig.getNodeID();
    }

    /**
     * Keeps the source's id and persistence id instead of acquiring new ones, so saving the copy
     * targets the same persistence id; a null timestamp becomes now.
     */
    public Initiator(Initiator copy) {
        initRemoved = copy.initRemoved;
        initId = new Integer(copy.initId.intValue());
        initClasses = new String(copy.initClasses);
        initStartAt = new Date(copy.initStartAt.getTime());
        initStopAt = new Date(copy.initStopAt.getTime());

        initState = copy.initState;
        if (copy.initCurrentJob != null) {
            initCurrentJob = new Integer(copy.initCurrentJob.intValue());
        } else {
            initCurrentJob = null;
        }
        if (copy.initTimestamp == null) {
            initTimestamp = new Date();
        } else {
            initTimestamp = new Date(copy.initTimestamp.getTime());
        }
        persistenceID = copy.persistenceID;
        nodeID = copy.nodeID;
    }

    /**
     * The id and persistence id come from the stored record and are re-registered with EBP; an
     * unknown state label leaves initState null because setState ignores it.
     */
    public Initiator(JobInitiatorDTO dto) {
        this.initRemoved = Boolean.FALSE;
        this.initTimestamp = new Date();

        this.initId = dto.initiatorId;
        this.persistenceID = dto.generatedID;
        EBP.reuseUniqueId(this);

        this.initClasses = dto.initiatorClassName;
        this.initStartAt = dto.initStartAt;
        this.initStopAt = dto.initStopAt;
        setState(dto.state);
        this.initCurrentJob = dto.currentJobId;
        this.nodeID = dto.nodeID;
    }

    /**
     * Updates both bounds only when both are non-null; a single null leaves both unchanged.
     */
    public void setStartAndStopTimes(Date startAt, Date stopAt) {
        if (startAt != null && stopAt != null) {
            this.initStartAt = startAt;
            this.initStopAt = stopAt;
        }
    }

    /**
     * True only while waiting for a start time still ahead; WAIT with start tomorrow and stop next
     * year gives true, while the same dates in IDLE give false.
     */
    public boolean isInitiatorDisabled() {
        return (initState == State.WAIT &&
                initStartAt.after(new Date()) &&
                initStopAt.after(new Date()));
    }

    /**
     * Orders by the class list string alone, so two initiators serving the same classes compare as
     * equal.
     */
    public int compareTo(Initiator in) {
        return initClasses.compareTo(in.initClasses);
    }

    public Integer getInitiatorId() {return initId;}
    public Long getPersistenceId() {return persistenceID;}
    public String getClassName() {return initClasses;}
    public Integer getCurrentJob() {return initCurrentJob;}

    public boolean isRunning() {return (initState == State.RUN);}
    /**
     * Requires no attached job as well as IDLE, since run clears initCurrentJob before setting
     * IDLE again after a job.
     */
    public synchronized boolean isIdling() {return (initState == State.IDLE && initCurrentJob == null);}

    /**
     * Persists STOPPING and interrupts the thread; run leaves its loops on STOPPING and ends by
     * saving STOP. An initiator already in STOP is left as it is.
     */
    public void pleaseStop() {
        if (initState != State.STOP) {
            saveState(State.STOPPING);
            pleaseWakeup();
        }
    }
    public boolean isStopped() {
        // Stopped means neither registry still holds initId; if either registry is null, it counts
        // as stopped.
        return (EBP.runningInitiators != null && EBP.runningThreads != null)? (EBP.runningInitiators.get(initId) == null) && (EBP.runningThreads.get(initId) == null) : true;
    }

    public void pleaseWakeup() {
        // An interrupt goes out only for these states and only when the thread under initId is in
        // a timed wait, such as the Thread.sleep calls in run, so a thread busy elsewhere is not
        // interrupted.
        if (   initState == State.RUN            ||
               initState == State.IDLE           ||
               initState == State.WAIT           ||
               initState == State.QUIESCE        ||
               initState == State.CHECKPOINTING  ||
               initState == State.CANCEL         ||
               initState == State.STOPPING ) {
            //  notify all threads that they should wake up
            //  yes, this means that threads wake up a lot.  it's the way
            //  they check when things happen, so we have a common 'interrupt'
            //  to make it possible to get threads to complete faster.
            Thread th = (Thread) EBP.runningThreads.get(initId);
            if (th != null && th.getState() == Thread.State.TIMED_WAITING) {
                th.interrupt();
            }
        }
    }

    /**
     * Applies only to a running or quiesced initiator; run then leaves its job polling loop and
     * calls pleaseCancel on the job engine.
     */
    public void pleaseCancel() {
        if (initState == State.RUN || initState == State.QUIESCE) {
            saveState(State.CANCEL);
            pleaseWakeup();
        }
    }

    /**
     * Like pleaseCancel, except that run forwards the request to the job engine as
     * pleaseCheckpoint and then returns to IDLE.
     */
    public void pleaseCheckpoint() {
        if (initState == State.RUN || initState == State.QUIESCE) {
            saveState(State.CHECKPOINTING);
            pleaseWakeup();
        }
    }

    /**
     * Persists QUIESCE in any state without waking the thread. A running job keeps running, and
     * once the job loop ends, run sleeps in QUIESCE on each pass until the state changes.
     */
    public void quiesce() {
        saveState(State.QUIESCE);
    }

    /**
     * Only a quiesced initiator is reactivated; WAIT sends run back through its start-time wait on
     * the next pass.
     */
    public void activate() {
        if (initState == State.QUIESCE) {
            saveState(State.WAIT);
            pleaseWakeup();
        }
    }

    public void setInitCurrentJob(Integer currentJob) {initCurrentJob = currentJob;}

    /**
     * In memory only, not persisted.
     */
    public void setIdle() {setState(State.IDLE);}

    /**
     * Label of the state, or an empty string when none is set.
     */
    public String getState() {return (initState != null) ? initState.label : "";}

    public State getInitState() {
        return initState;
    }

    //  sets the state from its label; unknown labels are ignored
    public void setState (String state) {
        State inputState = State.valueOfLabel(state);
        if (inputState != null) {
            initState = inputState;
        }
    }

    public void run() {
        // Every run begins in persisted WAIT, whatever state the initiator was created or restored
        // with.
        saveState(State.WAIT);
        do {
            // Cleared on each outer pass so a job id from an earlier pass does not linger.
            initCurrentJob = null;
            // Sleeps in steps of EBP.InitiatorDelay until the start time arrives, the stop time is
            // no longer ahead, or the state leaves WAIT.
            while (initState == State.WAIT &&
                   initStartAt.after(new Date()) &&
                   initStopAt.after(new Date())) {
                try {
                    Thread.sleep(EBP.InitiatorDelay);
                } catch (InterruptedException e) {
                    EBP.log(true,"HCI001D", "Initiator woken from WAIT");
                    // An interrupt ends the wait early: moving to IDLE makes the loop exit even
                    // before the start time. A state changed meanwhile (e.g. STOPPING) is kept.
                    if (initState == State.WAIT) {
                        saveState(State.IDLE);
                    }
                }
                EBP.log(true,"HCI001D", "Initiator '" + initId + "' class(es) '" + initClasses + "' waiting");
            }
            // Reaching the start time in WAIT leads to QUIESCE if the whole system is quiesced and
            // to IDLE otherwise; other states set during the wait are left for the checks below.
            if (initState == State.WAIT) {
                if (EBP.IsQuiesced) {
                    saveState(State.QUIESCE);
                } else {
                    saveState(State.IDLE);
                }
            }
            // Each pass either picks a job or sleeps; the loop ends when a state other than IDLE
            // is set or the stop time passes.
            while (initState == State.IDLE && initStopAt.after(new Date())) {
                JobInput currentJob = null;
                JobOutput outputQueue = null;
                try {
                    logger.trace("HCI001D Initiator {} class(es) {} idling", initId, initClasses);
                    Statement.resetCardOrder();
                    try {
                        // PARSING is held in memory only and is not among the states pleaseWakeup
                        // interrupts, so the job lookup is not interrupted from there.
                        setState(State.PARSING);
                        // Classes served by more than one initiator use a different selection call
                        // from classes with a single initiator.
                        if (EBP.classHasMoreThanOneInitiator(initClasses)) {
                            currentJob = EBP.nextReadyToRunJob(this);
                        } else {
                            currentJob = EBP.nextReadyToRunJobSingleInit(this);
                        }
                        // No job found: back to IDLE so the sleep branch below runs.
                        if (currentJob == null) {
                            setIdle();
                        }
                    } catch (Exception e) { // Handle exceptions created by the parsing process.
                        // A lookup failure stops the initiator for good, because STOP ends both
                        // the IDLE loop and the outer loop.
                        saveState(State.STOP);
                        EBP.log(true,"HCI001E", "Initiator failed with " + e.toString()
                                +". Initiator stopped.  See details in server log.");
                        e.printStackTrace(System.out);
                        currentJob = null;
                    }
                    // Only an empty lookup in IDLE sleeps; when a job is found the state stays
                    // PARSING and the else branch runs it.
                    if ((currentJob == null) && (initState == State.IDLE)) {
                        //  nothing to do, so let something else do something else for a while
                        try {
                            EBP.checkForInitiatorHelperThreads();
                            Thread.sleep(EBP.InitiatorDelay);
                            // A null input queue ends the initiator after the idle sleep.
                            if (EBP.inputQueue == null) {
                                saveState(State.STOP);
                                EBP.log(true, "HCI001D", "Initiator stopping");
                            }
                        } catch (InterruptedException e) {
                            // An interrupted idle sleep just loops again and re-checks the state
                            // at once.
                            EBP.log(true, "HCI001D", "Initiator woken from IDLE");
                        }
                    } else {
                        if (currentJob != null) // nextReadyToRunJob will return null if there are no ready jobs.
                        {
                            //  run the job
                            initCurrentJob = currentJob.getJobId();
                            EBP.log(true,"HCI001D", "Initiator '" + initId + "' class(es) '" + initClasses + "' starting  job '" + initCurrentJob + "' named '" + currentJob.getJobName() +"'");

                            // RUN is persisted before the output record and the engine thread are
                            // set up.
                            saveState(State.RUN);

                            if (currentJob.wasSuspended()) {
                                //  if job was interrupted (that is, the node running it went down or crashed in weird ways)
                                //  then the output record already exists and there's no reason to re-create it
                                outputQueue = EBP.outputQueue.get(currentJob.getJobId());
                            }

                            // A resumed job reuses its output record from EBP.outputQueue if one
                            // exists; otherwise a new record is registered under the job id.
                            if (outputQueue == null) {
                                //  create a new output queue record
                                outputQueue = new JobOutput(currentJob.getJobId(), currentJob.getJobName(), currentJob.getJobMsgClass());
                                EBP.outputQueue.put(currentJob.getJobId(), outputQueue);
                            } else {
                                //  the output queue already exists
                                //  reset the status to NOT READY because the job will run now
                                outputQueue.setStatus("NOT READY");
                            }

                            String className = currentJob.getClassName();
                            if(className == null){
                                // With no class on the job, the second comma-separated entry of
                                // the initiator's classes is used; a class list without a comma
                                // uses its only entry.
                                String[] initClassList = this.initClasses.split(",");
                                // For example, classes "PROD,BATCH" give "BATCH" and classes
                                // "PROD" give "PROD".
                                className = initClassList.length > 1 ? initClassList[1] : initClassList[0];
                            }

                            //  set up a new job engine
                            JobExecutionEngine runningJob = new JobExecutionEngine(EBP.definedJobClasses.get(className), currentJob, outputQueue);
                            //  get a thread and start up the job
                            Thread th = new Thread(runningJob);
                            // The job thread is stored under the job id, in the same map that
                            // holds initiator threads under initiator ids.
                            EBP.runningThreads.put(currentJob.getJobId(), th);
                            th.start();

                            //  wait the thread until it ends or until it's interrupted
                            int timeout = 6;
                            // Polls every EBP.JobDelay while the initiator is RUN or QUIESCE and
                            // the job thread lives; an interrupt from pleaseWakeup cuts the sleep
                            // short so a changed state is seen at once.
                            while ((   (initState == State.RUN)
                                    || (initState == State.QUIESCE))
                                    && th.isAlive()) {
                                try {
                                    Thread.sleep(EBP.JobDelay);
                                    // Before the stop time each poll only logs; once the stop time
                                    // has passed, the poll logs the overdue warning and leaves the
                                    // loop.
                                    if (initStopAt.after(new Date())) {
                                        EBP.log(true,"HCI001D", "Initiator '" + initId + "' class(es) '" + initClasses + "' running   job '" + initCurrentJob + "' named '" + currentJob.getJobName() + "'");
                                    } else {
                                        EBP.log(true,"HCI001D", "Initiator '" + initId + "' class(es) '" + initClasses + "' running   job '" + initCurrentJob + "' named '" + currentJob.getJobName() + "' is after its configured stopping time.  Job may be hung.  " +
                                                (timeout > 0 ? "Will cancel in " + (timeout--)*10 + " seconds"
                                                        : "Canceling."));
                                        break;
                                    }
                                } catch (InterruptedException e) {
                                    EBP.log(true,
                                            "HCI001D",
                                            "Initiator woken from 'run' state, transitioning to '" + getState());
                                }
                            }

                            if (runningJob != null) {
                                // Only STOP, STOPPING, CANCEL and CHECKPOINTING forward a request to
                                // the job engine; other states leave the job alone.
                                switch (initState) {
                                    case STOP:
                                    case STOPPING:
                                    case CANCEL:
                                        runningJob.pleaseCancel();
                                        break;
                                    case CHECKPOINTING:
                                        runningJob.pleaseCheckpoint();
                                        break;
                                }
                            }

                            //  clean up
                            EBP.log(true,"HCI001D", "Initiator '" + initId + "' class(es) '" + initClasses + "' finishing job '" + initCurrentJob + "' named '" + currentJob.getJobName() +"'");
                            // Both records are saved before the thread is interrupted and joined;
                            // a save failure is only logged, so cleanup continues.
                            try {
                                outputQueue.save();
                                currentJob.save();
                            } catch (Exception e)  {
                                EBP.log(true,"HCI001E", "Issue with saving the job info "+e.getMessage());
                            }

                            initCurrentJob = null;
                            // If the loop ended with the job still alive, an interrupt asks it to
                            // end, and join then blocks until the thread finishes.
                            if (th.isAlive()) {
                                //  job thread is still running, interrupt it to stop it.
                                th.interrupt();
                            }
                            try {
                                th.join();
                            } catch (InterruptedException e) {
                                EBP.log(true,"HCI001D", "Initiator woken from JOIN");
                            }
                            //  don't sleep any more, a job just ran
                            if (initState == State.RUN || initState == State.CANCEL || initState == State.CHECKPOINTING) {
                                saveState(State.IDLE);
                            }
                            // Called after every finished job, whatever state results.
                            Scheduler.wakeup();
                        }
                    }
                } catch (Exception e) {
                    // Any other failure in a pass marks the current job, if any, as abended and
                    // returns to IDLE, so the loop keeps serving jobs.
                    EBP.log(true,
                            "HCI001E",
                            "Initiator got an exception(" + e.getLocalizedMessage() + "). It will be set to IDLE."
                                    +getCurrentJobInfo(currentJob), e);
                    abendCurrentJob(currentJob, outputQueue);
                    saveState(State.IDLE);
                }
            }
            // QUIESCE sleeps one InitiatorDelay per outer pass; an interrupt that finds it still
            // quiesced moves it to WAIT, while activate has already set WAIT itself.
            if (initState == State.QUIESCE) {
                try {
                    Thread.sleep(EBP.InitiatorDelay);
                    EBP.log(true,"HCI001D", "Initiator '" + initId + "' class(es) '" + initClasses + "' quiesced");
                } catch (InterruptedException e) {
                    EBP.log(true,"HCI001D", "Initiator woken from " + getState().toUpperCase());
                    if (initState == State.QUIESCE) {
                        saveState(State.WAIT);
                    }
                }
            }
        } while (initState != State.STOP && initState != State.STOPPING && initStopAt.after(new Date()));

        // STOP is persisted, then the record is deleted unless dontRemoveWhenStopped set the
        // removed flag, then the initiator leaves both registries; its id is released only when
        // runningInitiators exists.
        EBP.log(true,"HCI001D", "Initiator '" + initId + "' class(es) '" + initClasses + "' stopping");
        saveState(State.STOP);
        nowRemoved();
        if (EBP.runningThreads != null) {
            EBP.runningThreads.remove(initId);
        }
        if (EBP.runningInitiators != null) {
            EBP.runningInitiators.remove(initId);
            EBP.releaseInitiatorUniqueId(initId);
        }
    }

    private String getCurrentJobInfo(JobInput currentJob)
    {
        // For job 42 this gives "Current Job Id(42) will be abend."; for null it gives "Current
        // Job is null.".
        return "Current Job" + ((currentJob!=null)?" Id("+currentJob.getJobId()+") will be abend.":" is null.");
    }
    /**
     * Return code set on both the job input and the job output when abendCurrentJob marks a job as
     * ended abnormally.
     */
    private static final Integer ABEND_JOB_RC = -2;

    /**
     * Does nothing for a null job; a failure partway through is logged and not rethrown, so the
     * caller still resets to IDLE.
     */
    private void abendCurrentJob(JobInput currentJob, JobOutput outputJob)
    {
        if(null!=currentJob)
        {
            try {
                String msg = EBP.log(false, "HCI112I", currentJob.getJobId(), currentJob.getJobName(), "ABEND");
                currentJob.setLastMessage(msg);
                currentJob.setCC(ABEND_JOB_RC);
                currentJob.setAborted();
                if(null!=outputJob) {
                    outputJob.setReturnCode(ABEND_JOB_RC);
                    outputJob.cleanDatasets();
                }

            }catch(Exception e)
            {
                EBP.log(true, "HCI001E", "Current Job couldn't be saved", e);
            }
        }
    }

    /**
     * Builds a flat XML-style fragment that the XMLDoc constructor reads back; removed is written
     * only when true, and currentjob is empty when no job runs.
     */
    public String repr() {
        StringBuilder output = new StringBuilder();

        output.append("<id>");           output.append(initId);                                      output.append("</id>");

        output.append("<classname>");    output.append(initClasses);                                 output.append("</classname>");
        output.append("<startat>");      output.append(EBP.getTimestamp(initStartAt));               output.append("</startat>");

        output.append("<stopat>");       output.append(EBP.getTimestamp(initStopAt));                output.append("</stopat>");
        output.append("<state>");        output.append(getState());                                  output.append("</state>");
        output.append("<currentjob>");   if (initCurrentJob != null) {output.append(initCurrentJob);} output.append("</currentjob>");
        if (isRemoved()) {
            output.append("<removed>true</removed>");
        }
        return output.toString();
    }

    public JobInitiatorDTO toDTO() {

        // Null dates are replaced with now, so the record always has both bounds.
        JobInitiatorDTO dto = new JobInitiatorDTO(
                initId, initClasses,
                (Date)Optional.ofNullable(initStartAt).orElse(new Date()),
                (Date)Optional.ofNullable(initStopAt).orElse(new Date()),
                getState(),initCurrentJob,persistenceID);
        dto.nodeID = EBPConfig.getNodeID();

        return dto;
    }

    /**
     * Reads tags in any order; a null document returns at once and leaves every field unset,
     * including initRemoved and initState.
     */
    public Initiator(XMLDoc xmlDoc) {
        if (xmlDoc == null) {
            return;
        }

        initRemoved = Boolean.FALSE;
        initTimestamp = new Date();
        while (xmlDoc.hasNext()) {
            String aTag = xmlDoc.nextTag();
            if (aTag.equals("id")) {
                initId = xmlDoc.nextInteger();
                // Re-registered as soon as the id is read, before later tags fill in the other
                // fields.
                EBP.reuseUniqueId(this);
            } else if (aTag.equals("classname")) {
                initClasses = xmlDoc.nextString();
            } else if (aTag.equals("startat")) {
                initStartAt = xmlDoc.nextTimestamp();
            } else if (aTag.equals("stopat")) {
                initStopAt = xmlDoc.nextTimestamp();
            } else if (aTag.equals("state")) {
                setState(xmlDoc.nextString());
            } else if (aTag.equals("currentjob")) {
                initCurrentJob = xmlDoc.nextInteger();
            } else if (aTag.equals("removed")) {
                // Tags other than these seven set nothing.
                initRemoved = xmlDoc.nextBoolean();
            }
        }
    }

    /**
     * A null flag counts as not removed.
     */
    public boolean isRemoved() {return ((initRemoved != null) && (initRemoved == true));}
    /**
     * Sets the flag so that nowRemoved skips the delete when run ends.
     */
    public void dontRemoveWhenStopped() {initRemoved  = Boolean.TRUE;}

    public Date getInitStartAt() {return initStartAt;}
    public Date getInitStopAt() {return initStopAt;}

    /**
     * Deletes at most once; the flag keeps repeated calls from deleting again.
     */
    public void nowRemoved() {
        if (!isRemoved()) {
            delete();
            initRemoved  = Boolean.TRUE;
        }
    }

    /**
     * Memory only; saveState is the persisting variant.
     */
    public synchronized void setState(State state) {
        this.initState = state;
    }

    /**
     * Sets the state, then saves it; a save failure is logged and swallowed, so the in-memory
     * state still changes.
     */
    public synchronized void saveState(State state) {
        this.initState = state;
        try {
            save();
        }
        catch(Exception e) {
            logger.error("Save state exception,emit and continue ERROR:" + e.getLocalizedMessage(), e);
        }
    }

    /**
     * With the database store, removes the record by persistence id and wraps a SQL error in an
     * unchecked exception; otherwise it calls the parent's save.
     */
    private synchronized void delete() {
        if(EBPConfig.isDBObjectStoreEnabled()) {
            try {
                persistenceService.removeJobInitiator(this.persistenceID);
            }
            catch(SQLException e) {
                throw new RuntimeException("Delete Initiator - Error:" + e.getLocalizedMessage(), e);
            }
        }
        else {
            super.save();
        }
    }

    /**
     * With the database store, a persistence id of 0 marks a first insert, after which the
     * returned id is registered through reuseUniqueId. This mode returns false and rethrows SQL
     * errors unchecked, which saveState then logs.
     */
    public synchronized boolean save() {

        if(EBPConfig.isDBObjectStoreEnabled()) {
            try {
                boolean isInsert = (this.persistenceID == 0L);
                this.persistenceID = persistenceService.storeJobInitiator(toDTO());
                if(isInsert) {
                    EBP.reuseUniqueId(this);
                }
            }
            catch(SQLException e) {
                throw new RuntimeException("Save Initiator - Error:" + e.getLocalizedMessage(), e);
            }
            return false;
        }
        else {
            return super.save();
        }
    }
}
