/*
 * Polls the shared job database once a second for pending cluster configuration actions and
 * applies only those whose node id matches this node. Create-class and create-initiator actions
 * build and save a new object and register it in EBP's shared maps. Delete-class hands off to EBP,
 * and delete-initiator marks matching running initiators removed, suspends them and drops them
 * from the map. Each action row is deleted once it has been applied, and the loop ends on
 * interrupt, on a STOP or STOPPING state, or once the stop time has passed.
 */
package com.welbenex.ebp;

import com.welbenex.api.dto.EBPPlexConfigActionDTO;
import com.welbenex.persistence.JobPersistenceDB;

import java.util.Date;
import java.util.List;

import java.util.Objects;

public class InitiatorEBPPlexConfigPoll extends Initiator {

    public InitiatorEBPPlexConfigPoll() {
        super("CONFIG");
    }

    public static InitiatorEBPPlexConfigPoll getEBPPlexConfigPoll() {
        return new InitiatorEBPPlexConfigPoll();
    }

    /*
     * This runs every 1 second
     */
    @Override
    public void run() {
        // With plex mode off, run returns at once and no polling happens at all.
        if ( !EBPConfig.isEBPPlexEnabled() ) return;

        while (true) {
            try {
                // The sleep comes before the poll, so the first poll runs one second after start;
                // an interrupt here is handled by the InterruptedException branch below.
                Thread.sleep(1 * 1000); // every 1 second
                // fetch the pending config actions
                JobPersistenceDB instance = JobPersistenceDB.getInstance();
                List<EBPPlexConfigActionDTO> configActions = instance.getAllEBPPlexConfigActions();
                for ( EBPPlexConfigActionDTO dto : configActions ) {
                    // Actions for other nodes are left in the table untouched for their own node
                    // to apply and delete.
                    if ( Objects.equals(dto.nodeId, EBPConfig.getNodeID())){
                        // Execute the action
                        if ( dto.action == EBPPlexConfigActionDTO.Action.CREATE_CLASS ){
                            // actionID is used as the class name and the type is fixed to "JCL";
                            // this constructor sets all limits to 0 and loads checkpoint and
                            // restart commands.
                            JobClass jc = new JobClass(dto.actionID, "JCL");
                            jc.save();
                            EBP.definedJobClasses.put(jc.getClassName(), jc);
                        }
                        if ( dto.action == EBPPlexConfigActionDTO.Action.CREATE_INITIATOR ){
                            Initiator initObj = new Initiator(dto.actionID);
                            initObj.save();
                            EBP.runningInitiators.put(initObj.getInitiatorId(), initObj);
                        }
                        if ( dto.action == EBPPlexConfigActionDTO.Action.DELETE_CLASS ){
                            EBP.undefineJobClass(dto.actionID);
                        }
                        if ( dto.action == EBPPlexConfigActionDTO.Action.DELETE_INITIATOR ){
                            try { // Stop initiator
                                for ( Initiator anInitiator : EBP.runningInitiators.values() ) {
                                    // actionID must parse as an integer; a non-numeric id throws,
                                    // is swallowed below, and the row is still deleted at the end
                                    // of this branch.
                                    if (anInitiator.getInitiatorId().equals(Integer.parseInt(dto.actionID))) {
                                        anInitiator.nowRemoved();
                                        EBP.suspendExecution(anInitiator);
                                    }
                                }
                                // Remove from the running initiators
                                EBP.runningInitiators.remove(Integer.parseInt(dto.actionID));
                            } catch (Exception e) { } // ignore if number format exception
                        }
                        // Reached only if applying the action did not throw; an exception jumps to
                        // the outer catch, so that row stays and is retried next second, and the
                        // remaining actions in this batch are skipped.
                        instance.deleteEBPPlexConfigAction(dto.id); // delete after done
                    }
                }
            } catch ( InterruptedException ie )
            {
                Thread.currentThread().interrupt(); // Restore interrupted state...
                break;
            } catch ( Exception e ) {
                EBP.log(false, "HCI001E", new Object[]{"Initiator node health check encountered an issue " + e.getMessage()});
            }
            // Checked after every poll, including one that failed, so a passed initStopAt ends the
            // loop within about a second.
            if ((initState == State.STOP) || (initState == State.STOPPING) || !initStopAt.after(new Date()) || Thread.currentThread().isInterrupted())
                break;
        }
        EBP.log(false, "HCI001E", new Object[]{"Initiator config check thread stopped."});
    }
}
