package com.welbenex.jcl;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;

/**
 * VSE POWER PHOLD/PRELEASE: holds or releases the queue entries of a job by name. In the RDR
 * queue these are the submitted jobs waiting to run (a held job is released with D, one on leave
 * with K); in the LST and PUN queues the job's list and punch output (its queue cards'
 * disposition D/K becomes H/L and back).
 */
public class VSEPWRService {

	public enum QueueType { RDR, LST, PUN }

	public void holdJob(QueueType queue, String jobName) {
		change(queue, jobName, true);
	}

	public void releaseJob(QueueType queue, String jobName) {
		change(queue, jobName, false);
	}

	private void change(QueueType queue, String jobName, boolean hold) {
		if (jobName == null) return;
		if (queue == QueueType.RDR) {
			for (JobInput ji : EBP.getJobInputList(ji -> jobName.equalsIgnoreCase(ji.getJobName()))) {
				if (hold && ji.isQueued()) {
					EBP.holdJob(ji);
					ji.save();
				} else if (!hold && (ji.isHeld() || ji.isOnLeave())) {
					ji.setQueued(ji.isOnLeave() ? JobInput.Disposition.K : JobInput.Disposition.D);
					ji.save();
				}
			}
			return;
		}
		QueueCard.QueueType type = QueueCard.QueueType.valueOf(queue.name());
		for (JobOutput jo : EBP.getJobOutputList(jo -> jobName.equalsIgnoreCase(jo.getJobName()))) {
			for (JobOutput.StepAssign sa : jo.getStepAssigns()) {
				for (QueueCard qc : sa.getQueueCards()) {
					if (qc.getQueueType() != type) continue;
					qc.setDisposition(PALTERService.holdDisposition(qc.getDisposition(), hold));
				}
			}
			jo.save();
		}
	}
}
