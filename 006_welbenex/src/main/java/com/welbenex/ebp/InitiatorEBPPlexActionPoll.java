package com.welbenex.ebp;

import com.welbenex.api.dto.EBPPlexActionDTO;
import com.welbenex.api.impl.JobServiceImpl;
import com.welbenex.api.impl.NodeServiceImpl;
import com.welbenex.api.services.JobService;
import com.welbenex.api.services.NodeService;
import com.welbenex.persistence.JobPersistenceDB;

import java.util.Date;
import java.util.List;

/**
 * Initiator that polls for the EBPPlex actions and executes them on this node.
 */
public class InitiatorEBPPlexActionPoll extends Initiator {
    private JobService jobService;
    private NodeService nodeService;

    /**
     * Uses the same CLEANER class name and state as the cleaner, with the default five-year
     * window.
     */
    private InitiatorEBPPlexActionPoll() {
        super("CLEANER");
        this.jobService = new JobServiceImpl();
        this.nodeService = new NodeServiceImpl();
        this.initState = State.CLEANING;
    }

    public static InitiatorEBPPlexActionPoll getInitiatorActionPoll(){
        return new InitiatorEBPPlexActionPoll();
    }

    /**
     * Polling thread that polls each action and execute it on this node.
     */
    @Override
    public void run() {
        JobPersistenceDB instance = JobPersistenceDB.getInstance();
        do {
            try {
                // Sleeps first, so an interrupt during the sleep ends the thread before any
                // actions are read.
                Thread.sleep(2000);
                if(instance != null){
                    String myNodeId = EBPConfig.getNodeID();
                    List<EBPPlexActionDTO> actions = instance.getEbpPlexActions();
                    for (EBPPlexActionDTO action: actions) {
                        // Job actions for jobs held in this node's cache
                        if(action.jobId != null && action.jobId != 0
                                && EBP.isJobInputInEBPCache(action.jobId.intValue()) ) {
                            JobInput jobInput = EBP.getJobInputById(action.jobId.intValue(),false);
                            if (action.isActionStartJob()) {
                                // Start Job as a local start does
                                jobService.applyAction(action.jobId.intValue(), "start", jobInput.getOwnerUser());
                            }
                            if (action.isActionHoldJob()) {
                                // Hold Job on the node that is executing
                                EBP.holdJob(jobInput);
                            }
                            if (action.isActionPurgeJob()) {
                                // Purge Job on the node that is executing
                                EBP.purgeJob(action.jobId.intValue());
                            }
                            if (action.isActionRestartJob()) {
                                // Restart Job
                                EBP.restartJob(jobInput);
                            }
                            if (action.isActionCancelJob()) {
                                // perform the cancel
                                EBP.cancelJob(jobInput);
                            }

                            if (action.isActionResubmitJob()) {
                                // perform the resubmit
                                jobService.resubmitJob(jobInput, jobInput.getOwnerUser(), action.jobId.intValue(), null, null);
                            }
                            if (action.isActionCheckpointJob()) {
                                //Checkpoint the job
                                EBP.checkpointJob(jobInput);
                            }
                            // Deleted after all requested operations ran; if one throws, the
                            // action stays and is retried on the next poll.
                            instance.deleteEBPPlexAction(action.id);
                        }
                        if (myNodeId != null && myNodeId.equals(action.nodeId)) {
                            if (action.isActionShutdownNode()) {
                                // The action is deleted before shutdown so it is not run again
                                // when the node restarts.
                                instance.deleteEBPPlexAction(action.id);
                                nodeService.shutdown();
                            }else if(action.isActionChangeNodeId()){
                                //Update the current node Id
                                EBPConfig.setPropertyString("nodeID",action.newNodeId);
                                //change the stored node Id to the new one
                                instance.changeEbpNodeId(myNodeId,action.newNodeId);
                                //Update the joborders with the old node ID to the new one
                                instance.updateJobInputNodeIds(action.nodeId,action.newNodeId);
                                //Delete the EBPPlexAction changeNodeAction
                                instance.deleteEBPPlexAction(action.id);
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                EBP.log(true, "HCI001E", "Initiator job action poll encountered an issue "+e.getMessage());
            }
        }while(initState != State.STOP &&
                initState != State.STOPPING &&
                initStopAt.after(new Date()) && !Thread.currentThread().isInterrupted());
        EBP.log(true, "HCI001E", "Initiator job action poll thread stopped.");
    }

    /**
     * The action poll initiator is not persisted.
     *
     * @return false
     */
    @Override
    public synchronized boolean save() {
        return false;
    }

    @Override
    public void nowRemoved() {
    }
}
