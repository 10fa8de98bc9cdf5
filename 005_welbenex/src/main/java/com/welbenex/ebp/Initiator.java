package com.welbenex.ebp;

import com.welbenex.jcl.JobExecutionEngine;
import com.welbenex.jcl.Statement;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An Initiator is a thread that continually looks for JCL Jobs to run.
 */
public class Initiator extends EBPPersistent implements Runnable, Comparable<Initiator> {
    //==========================================================================================
    //  TYPEDEFS
    //==========================================================================================
    /**
     * The state of an initiator
     */
    public enum State { INITIALIZED, WAIT, IDLE, RUN, CANCEL, QUIESCE, STOP, CHECKPOINTING, STOPPING, PARSING }
    //==========================================================================================
    //  STATICS
    //==========================================================================================
    private static final Logger logger = LoggerFactory.getLogger(Initiator.class);
    //==========================================================================================
    //  MEMBERS
    //==========================================================================================
    private String initClasses ;
    private Integer initId;
    private volatile Integer initCurrentJob;
    private Date initStartAt;
    private Date initStopAt;
    private Date initTimestamp;
    private volatile State initState;
    private Boolean initRemoved;
    //==========================================================================================
    //  PUBLIC METHODS
    //==========================================================================================

    //---------------------------------------------------------------------------
    //  PUBLIC CONSTRUCTOR - uses the EBP id generator and allocates the
    //      control blocks
    //
    // Input:  job class(es) served by the initiator
    //         time to start looking for jobs
    //         time to stop looking for jobs
    //
    // Output: Initiator control structures are initialized
    //---------------------------------------------------------------------------
    public Initiator(String classname, Date startat, Date stopat) {
        initRemoved = false;
        // The id comes from the shared EBP pool and is released only when run() ends while the
        // running-initiator list still exists.
        initId        = EBP.acquireUniqueId();
        // The copies of the name and both dates keep later changes to the caller's objects out of
        // this initiator; null start or stop times throw here.
        initClasses   = new String(classname);
        initStartAt   = new Date(startat.getTime());
        initStopAt    = new Date(stopat.getTime());
        initTimestamp = new Date();
        initState     = State.INITIALIZED;
        initCurrentJob = null;
    }
    //---------------------------------------------------------------------------
    //  CLONE CONSTRUCTOR - copies the id and the control blocks of another
    //      initiator.
    //
    // Input:  source Initiator
    //
    // Output: Initiator control structures are allocated
    //---------------------------------------------------------------------------
    public Initiator(Initiator copy) {
        initRemoved = copy.initRemoved;
        // The clone keeps the source's id rather than acquiring a new one, so both objects name
        // the same initiator in the EBP maps.
        initId        = new Integer(copy.initId);
        initClasses   = new String(copy.initClasses);
        initStartAt   = new Date(copy.initStartAt.getTime());
        initStopAt    = new Date(copy.initStopAt.getTime());
        initState     = copy.initState;
        if (copy.initCurrentJob != null)
            initCurrentJob = new Integer(copy.initCurrentJob);
        else
            initCurrentJob = null;
        // A copy whose timestamp was never set (one read from XML without it) gets the current
        // time instead of a null.
        if (copy.initTimestamp == null)
            initTimestamp = new Date();
        else
            initTimestamp = new Date(copy.initTimestamp.getTime());
    }

    public void setStartAndStopTimes(Date startAt, Date stopAt)
    {if (startAt == null || stopAt == null) return;
        // Unlike the constructors, these dates are stored as given, so later changes by the caller
        // show through here.
        initStartAt   = startAt;
        initStopAt    = stopAt;
    }
    //---------------------------------------------------------------------------
    //  COMPARE
    //---------------------------------------------------------------------------
    public int compareTo(Initiator in)
    {return(initClasses.compareTo(in.initClasses));
    }
    //---------------------------------------------------------------------------
    //  Get initiator Id
    //---------------------------------------------------------------------------
    public Integer getInitiatorId()
    {return(initId);
    }
    //---------------------------------------------------------------------------
    //  Get Initiator classes
    //---------------------------------------------------------------------------
    public String getClassName()
    {return(initClasses);
    }
    //---------------------------------------------------------------------------
    //  Get current job id
    //---------------------------------------------------------------------------
    public Integer getCurrentJob()
    {return(initCurrentJob);
    }
    //---------------------------------------------------------------------------
    //  return true if we're running
    //---------------------------------------------------------------------------
    public boolean isRunning()
    {return(initState == State.RUN);
    }
    //---------------------------------------------------------------------------
    //  return true if we're idle
    //---------------------------------------------------------------------------
    public synchronized boolean isIdling()
    {return(initState == State.IDLE);
    }
    //---------------------------------------------------------------------------
    //  set our state to please stop
    //---------------------------------------------------------------------------
    public synchronized void pleaseStop()
    {if (initState != State.STOP) {
        // STOPPING ends the outer loop of run() at its next check; an initiator already in STOP
        // keeps that state.
        initState = State.STOPPING;
        pleaseWakeup();
    }
    }
    //---------------------------------------------------------------------------
    //  Return true if we're stopped
    //---------------------------------------------------------------------------
    public boolean isStopped()
    {if (EBP.runningInitiators == null || EBP.runningThreads == null)
        return true;
        // The initiator counts as stopped only once run() has taken its id out of both running
        // maps.
        return (EBP.runningInitiators.get(initId) == null &&
                EBP.runningThreads.get(initId) == null);
    }
    //---------------------------------------------------------------------------
    //  See if we're waiting and wake us up
    //---------------------------------------------------------------------------
    public void pleaseWakeup()
    {if ((initState == State.RUN ) || (initState == State.IDLE) || (initState == State.WAIT) ||
            (initState == State.QUIESCE) || (initState == State.CHECKPOINTING) || (initState == State.CANCEL) ||
            (initState == State.STOPPING)) {
        // Only a thread sleeping with a timeout is interrupted, which is how the sleeps in run()
        // are cut short; a thread that is busy is left to see the new state on its own.
        Thread th = EBP.runningThreads.get(initId);
        if (th != null)
            if (th.getState() == Thread.State.TIMED_WAITING)
                th.interrupt();
    }
    }
    //---------------------------------------------------------------------------
    //  Cancel current initiator job
    //---------------------------------------------------------------------------
    public synchronized void pleaseCancel()
    {if (initState == State.RUN || (initState == State.QUIESCE && initCurrentJob != null)) {
        // Cancel applies only while a job is running, in RUN or QUIESCE; the run loop then sees CANCEL
        // and asks the engine to cancel the job.
        initState = State.CANCEL;
        pleaseWakeup();
    }
    }
    //---------------------------------------------------------------------------
    //  Checkpoint current initiator job
    //---------------------------------------------------------------------------
    public synchronized void pleaseCheckpoint()
    {if (initState == State.RUN || (initState == State.QUIESCE && initCurrentJob != null)) {
        initState = State.CHECKPOINTING;
        pleaseWakeup();
    }
    }
    //---------------------------------------------------------------------------
    //  Quiesce
    //---------------------------------------------------------------------------
    public synchronized void quiesce()
    {initState = State.QUIESCE;
    }
    //---------------------------------------------------------------------------
    //  Activate
    //---------------------------------------------------------------------------
    public synchronized void activate()
    {if (initState == State.QUIESCE) {
        // WAIT sends the quiesced loop back to the top of run(), where it looks for jobs again.
        initState = State.WAIT;
        pleaseWakeup();
    }
    }
    //---------------------------------------------------------------------------
    //  Convert the initiator state to a human-readable string
    //---------------------------------------------------------------------------
    public String getState()
    {String s;
        switch(initState) {
            case INITIALIZED:       s = "initialized";     break;
            case IDLE:              s = "idle";            break;
            case WAIT:              s = "wait";            break;
            case RUN:               s = "run";             break;
            case CANCEL:            s = "cancel";          break;
            case QUIESCE:           s = "quiesce";         break;
            case STOP:              s = "stop";            break;
            case CHECKPOINTING:     s = "checkpointing";   break;
            case STOPPING:          s = "stopping";        break;
            case PARSING:           s = "parsing";         break;
            // Every state has a case, so the empty string appears only if the enum grows without a
            // matching case here.
            default:                s = "";
        };
        return(s);
    }
    //---------------------------------------------------------------------------
    //  Convert the human-readable string into an initiator state
    //---------------------------------------------------------------------------
    public void setState(String stateString)
    {if (stateString.equalsIgnoreCase("initialized")) {
        initState = State.INITIALIZED;
    } else if (stateString.equalsIgnoreCase("idle")) {
        initState = State.IDLE;
    } else if (stateString.equalsIgnoreCase("wait")) {
        initState = State.WAIT;
    } else if (stateString.equalsIgnoreCase("run")) {
        initState = State.RUN;
    } else if (stateString.equalsIgnoreCase("quiesce")) {
        initState = State.QUIESCE;
    } else if (stateString.equalsIgnoreCase("stop")) {
        initState = State.STOP;
    } else if (stateString.equalsIgnoreCase("cancel")) {
        initState = State.CANCEL;
    } else if (stateString.equalsIgnoreCase("checkpointing")) {
        initState = State.CHECKPOINTING;
    } else if (stateString.equalsIgnoreCase("stopping")) {
        initState = State.STOPPING;
    } else if (stateString.equalsIgnoreCase("parsing")) {
        initState = State.PARSING;
    }
    }
    //---------------------------------------------------------------------------
    //  Change the state only if it still holds the expected value
    //---------------------------------------------------------------------------
    private synchronized boolean moveState(State from, State to)
    {if (initState != from) return false;
        initState = to;
        return true;
    }
    //---------------------------------------------------------------------------
    // Run implements the runnable interface.  At this point,
    // multi-thread processing starts up.
    //---------------------------------------------------------------------------
    public void run() {
        JobExecutionEngine runningJob;
        initState = State.WAIT; // initialize the initiator
        do    // As long as we're not stopped or cancelled, run Jobs
        {initCurrentJob = null;
            // while we're in WAIT state, sleep and check to see if we are started in case we were
            // stopped, then started.
            for (; initState==State.WAIT && initStartAt.after(new Date()) && initStopAt.after(new Date()); ) {
                try { Thread.sleep(EBP.InitiatorDelay); }
                catch (InterruptedException ie)
                {EBP.log(true, "HCI001D", new Object[]{"Initiator woken from WAIT"});
                    moveState(State.WAIT, State.IDLE);
                }
                EBP.log(true, "HCI001D", new Object[]{"Initiator '" + initId + "' class(es) '" + initClasses + "' waiting"});
            }
            // Reaching WAIT here means the start time arrived: a global quiesce parks the
            // initiator, otherwise it starts looking for jobs.
            if (initState == State.WAIT)
            {if (EBP.IsQuiesced)    moveState(State.WAIT, State.QUIESCE);
            else                    moveState(State.WAIT, State.IDLE);
            }
            // wait for the right time and jobs and process them until we get canceled or stopped
            for (; initState == State.IDLE && initStopAt.after(new Date()); ) {
                logger.trace("HCI001D Initiator {} class(es) {} idling", initId, initClasses);
                // get the next job to run.  If there is no job found,
                // then we're done.  Otherwise, we have a job so run it.
                Statement.resetCardOrder();
                JobInput currentJob;
                try {
                    // PARSING marks the time spent choosing and reading a job; with no job the
                    // state goes back to IDLE.
                    if (!moveState(State.IDLE, State.PARSING))
                        break;
                    if ((currentJob = EBP.nextReadyToRunJob(this)) == null)
                        moveState(State.PARSING, State.IDLE);
                } catch(Exception e) {
                    // Exception occurred while interpreting the JCL
                    initState = State.STOP;
                    EBP.log( true, "HCI001E", new Object[] {"Initiator failed with " + e.toString() +
                            ". Initiator stopped.  See details in server log."});
                    e.printStackTrace(System.out);
                    currentJob = null;
                }
                // if we haven't found a job to run, age the waiting jobs and
                // pause before looking again.
                if (currentJob == null && initState == State.IDLE) {
                    try{
                        // Waiting jobs are aged only on empty passes, so the ageing rate follows
                        // InitiatorDelay.
                        EBP.ageJobs();
                        Thread.sleep(EBP.InitiatorDelay);
                        // the inputQueue set to null means the scheduler has had it
                        // permanently stopped.  This initiator will stop as well.
                        if (EBP.inputQueue == null) {
                            initState = State.STOP;
                            EBP.log(true, "HCI001D", new Object[] {"Initiator stopping"});
                        }
                    } catch (InterruptedException ie2)
                    {EBP.log(true, "HCI001D", new Object[]{"Initiator woken from IDLE"});
                    }
                } else if (currentJob != null) { // otherwise, run the job.
                    initCurrentJob = currentJob.getJobId();
                    EBP.log(true, "HCI001D", new Object[]{"Initiator '" + initId + "' class(es) '" + initClasses + "' starting  job '" + initCurrentJob + "' named '" + currentJob.getJobName() + "'"});
                    moveState(State.PARSING, State.RUN);
                    // If this was a suspended job, then we already have an output queue
                    // for it.  Otherwise, we need to create the output queue.
                    JobOutput outputQueue = null;
                    // A suspended job reuses its stored output queue; otherwise, or if none is
                    // stored, a new one is made and stored under the job id.
                    if (currentJob.wasSuspended())
                        outputQueue = EBP.outputQueue.get(currentJob.getJobId());
                    if (outputQueue == null)
                    {outputQueue = new JobOutput(currentJob.getJobId(), currentJob.getJobName(), currentJob.getJobMsgClass());
                        EBP.outputQueue.put(currentJob.getJobId(), outputQueue);
                    } else
                        outputQueue.setStatus("NOT READY");
                    // create a new running job with the engine which executes the JCL, build
                    // a thread for it, and run it.  As long as the running job is going, don't
                    // bother doing anything else.  just wait for a job state change, and poll
                    // for its completion...
                    String className = currentJob.getClassName();
                    if (className == null) {
                        // With no class on the job, the first entry of the comma-separated class
                        // list is used, e.g. "A,B" gives "A".
                        className = initClasses.split(",")[0];
                    }
                    runningJob = new JobExecutionEngine(EBP.definedJobClasses.get(className), currentJob, outputQueue);
                    Thread th = new Thread(runningJob);
                    // The job thread is stored under the job id in the same map that holds
                    // initiator threads under initiator ids.
                    EBP.runningThreads.put(currentJob.getJobId(), th);
                    th.start();
                    // Each pass past the stop time logs timeout*10 seconds and lowers it, e.g. 6
                    // gives "60 seconds"; after 0 it logs "Canceling.".
                    int timeout = 6;   // countdown reported in the hung-job message
                    // Polling goes on while the job thread lives and the initiator is in RUN or
                    // QUIESCE; a cancel, checkpoint or stop request ends it.
                    while((initState == State.RUN || initState == State.QUIESCE) && th.isAlive()) {
                        try {
                            Thread.sleep(EBP.JobDelay);
                            if (initStopAt.after(new Date()))
                                EBP.log(true, "HCI001D", new Object[]{"Initiator '" + initId + "' class(es) '" + initClasses + "' running   job '" + initCurrentJob + "' named '" + currentJob.getJobName() + "'"});
                            else
                            {boolean cancelNow = (timeout == 0);
                                EBP.log(true, "HCI001D", new Object[]{"Initiator '" + initId + "' class(es) '" + initClasses + "' running   job '" + initCurrentJob + "' named '" + currentJob.getJobName()
                                    + "' is after its configured stopping time.  Job may be hung.  " +
                                    (timeout > 0 ? "Will cancel in " + (timeout-- * 10) + " seconds"  : "Canceling.")});
                                // past the stopping time: once the countdown has run out, cancel the job
                                if (cancelNow)
                                    pleaseCancel();
                            }
                        }
                        catch (InterruptedException ie3)
                        {EBP.log(true, "HCI001D", new Object[]{"Initiator woken from 'run' state, transitioning to '" + getState()});
                        }
                    }
                    // Not running anymore?  Shut 'er down...
                    if (runningJob != null)
                        switch(initState) {
                            case CANCEL:
                            // A stop request cancels the running job just as a cancel does.
                            case STOP:
                            case STOPPING:          runningJob.pleaseCancel();      break;
                            case CHECKPOINTING:     runningJob.pleaseCheckpoint();  break;
                            default:                                                break;
                        }
                    EBP.log(true, "HCI001D", new Object[]{"Initiator '" + initId + "' class(es) '" + initClasses + "' finishing job '" + initCurrentJob + "' named '" + currentJob.getJobName() + "'"});
                    // save the job output and the job, then clear the current job id
                    // so that status information makes sense once the job is gone.
                    outputQueue.save();
                    currentJob.save();
                    initCurrentJob = null;
                    // The job thread is interrupted if still alive, then joined, so the initiator
                    // waits here until the job thread ends.
                    if (th.isAlive())
                        th.interrupt();
                    try {th.join();}
                    catch (InterruptedException e)
                    {EBP.log(true, "HCI001D", new Object[]{"Initiator woken from JOIN"});
                    }
                    // if we only got here because the job finished,
                    // then it's ok to go idle, but we don't want to
                    // if we're cancelling the transition...
                    if (!moveState(State.RUN, State.IDLE) && !moveState(State.CANCEL, State.IDLE))
                        moveState(State.CHECKPOINTING, State.IDLE);
                    // The scheduler is woken after each job so it can act on the freed initiator.
                    Scheduler.wakeup();
                } // wrap around and look for another job
            }
            if (initState == State.QUIESCE) {
                try {
                    Thread.sleep(EBP.InitiatorDelay);
                    EBP.log(true, "HCI001D", new Object[]{"Initiator '" + initId + "' class(es) '" + initClasses + "' quiesced"});
                } catch (InterruptedException e)
                {
                    // if we got a wakeup call while quiesced, then flip to wait...
                    EBP.log(true, "HCI001D", new Object[]{"Initiator woken from " + getState().toUpperCase()});
                    // A wakeup while quiesced goes back to WAIT only if no other request changed
                    // the state during the sleep.
                    moveState(State.QUIESCE, State.WAIT);
                }
            }
            // if we cancelled or we should stop, then we're done, otherwise go
            // wait another round to see if we can run more jobs.
        } while (initState != State.STOP && initState != State.STOPPING && initStopAt.after(new Date()));
        EBP.log(true, "HCI001D", new Object[]{"Initiator '" + initId + "' class(es) '" + initClasses + "' stopping"});
        // STOP is set before the maps are cleared, so isStopped() can become true only after this
        // state is final.
        initState = State.STOP;
        // mark this initiator as removed and persist it
        nowRemoved();
        // remove me from the running lists, but only if they still exist
        if (EBP.runningThreads != null)
            EBP.runningThreads.remove(initId);
        if (EBP.runningInitiators != null) {
            EBP.runningInitiators.remove(initId);
            // release my id only while the initiator list still exists
            EBP.releaseUniqueId(initId);
        }
    }
    //---------------------------------------------------------------------------
    // Return an XML representation of the initiator
    //---------------------------------------------------------------------------
    public String repr() {
        StringBuilder output = new StringBuilder();
        output.append("<id>");          output.append(initId);              output.append("</id>");
        output.append("<classname>");   output.append(initClasses);         output.append("</classname>");
        output.append("<startat>");     output.append(EBP.getTimestamp(initStartAt));	    output.append("</startat>");
        output.append("<stopat>");      output.append(EBP.getTimestamp(initStopAt));	    output.append("</stopat>");
        output.append("<state>");       output.append(getState());          output.append("</state>");
        // An empty currentjob element means no job; it is read back as an integer, so the reader
        // must accept empty content.
        output.append("<currentjob>");  if (initCurrentJob != null) output.append(initCurrentJob);  output.append("</currentjob>");
        if (isRemoved()) output.append("<removed>true</removed>");
        return(output.toString());
    }
    //---------------------------------------------------------------------------
    // Return an object from XML
    //---------------------------------------------------------------------------
    public Initiator(XMLDoc xmlDoc) {
        String aTag;
        // A null document leaves every field null, including the state and the removed flag.
        if (xmlDoc == null) return;
        initRemoved = false;
        initTimestamp   = new Date();
        while (xmlDoc.hasNext()) {
            aTag = xmlDoc.nextTag();
            // The stored id is claimed again in the id pool so a new initiator is not given the
            // same id.
            if (aTag.equals("id"))              {initId        = xmlDoc.nextInteger();     EBP.reuseUniqueId(initId);   }
            else if (aTag.equals("classname"))  initClasses   = xmlDoc.nextString();
            else if (aTag.equals("startat"))	initStartAt   = xmlDoc.nextTimestamp();
            else if (aTag.equals("stopat"))		initStopAt    = xmlDoc.nextTimestamp();
            else if (aTag.equals("state"))      setState(xmlDoc.nextString());
            else if (aTag.equals("currentjob")) initCurrentJob = xmlDoc.nextInteger();
            else if (aTag.equals("removed"))    initRemoved = xmlDoc.nextBoolean();
        }
    }

    /**
     * A null flag counts as not removed.
     */
    public boolean isRemoved()           {return (initRemoved != null && initRemoved);}
    /**
     * The flag is set without saving, and nowRemoved then skips its save when run() ends.
     */
    public void dontRemoveWhenStopped()  {initRemoved = true;}
    public void nowRemoved() {
        if (!isRemoved()) {
            initRemoved = true;
            save();
        }
    }
}
