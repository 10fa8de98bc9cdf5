package com.welbenex.jcl;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * VSE POWER PALTER: changes class, disposition, priority or destination of the queue entries
 * that match the given name, class and disposition.
 */
public class PALTERService {

	public enum QueueType { RDR, LST, PUN }

	/** POWER dispositions: D (delete after processing), H (hold), K (keep), L (keep and hold). */
	public enum Disposition { D, H, K, L }

	/** D/K when released, H/L when held. */
	static String holdDisposition(String disp, boolean hold) {
		// Keep dispositions stay keep: K held gives L and L released gives K. Any other gives H or
		// D.
		if (hold) return "K".equals(disp) || "L".equals(disp) ? "L" : "H";
		return "K".equals(disp) || "L".equals(disp) ? "K" : "D";
	}

	/** Alters the waiting jobs of the reader queue; returns the jobs altered. */
	public List<JobInput> alterRDRQueue(Disposition currentDisp, String name, String currentClass, String newClass, Disposition newDisp) {
		List<JobInput> altered = new ArrayList<>();
		// Only waiting jobs (queued or held) are candidates. A null filter matches every job. Name
		// and class compare ignoring case.
		for (JobInput ji : EBP.getJobInputList(ji -> ji.isQueued() || ji.isHeld())) {
			if (name != null && !name.equalsIgnoreCase(ji.getJobName())) continue;
			if (currentClass != null && !currentClass.equalsIgnoreCase(ji.getClassName())) continue;
			if (currentDisp != null && !currentDisp.name().equals(ji.getJobDisposition().name())) continue;
			if (newClass != null) ji.setClassName(newClass);
			if (newDisp != null) {
				// The two enums are matched by constant name.
				JobInput.Disposition d = JobInput.Disposition.valueOf(newDisp.name());
				if (d == JobInput.Disposition.H || d == JobInput.Disposition.L) {
					ji.setJobDisposition(d);
					EBP.holdJob(ji);
				} else {
					// D and K release the job back to the queue with that disposition.
					ji.setQueued(d);
				}
			}
			// Every matching job is saved, even when no new class or disposition is given.
			ji.save();
			altered.add(ji);
		}
		return altered;
	}

	/** Alters the list or punch output entries; returns the spool entries altered. */
	public List<JobOutput.StepAssign> alterQueue(QueueType queue, String name, String currentClass, String currentDisp,
			Integer currentPriority, String newDisp, String newClass, Integer newPriority, String newDest) {
		List<JobOutput.StepAssign> altered = new ArrayList<>();
		QueueCard.QueueType type = QueueCard.QueueType.valueOf(queue.name());
		for (JobOutput jo : EBP.getJobOutputList(jo -> true)) {
			boolean changed = false;
			for (JobOutput.StepAssign sa : jo.getStepAssigns()) {
				boolean hit = false;
				for (QueueCard qc : sa.getQueueCards()) {
					if (qc.getQueueType() != type) continue;
					// A queue card's JNM is matched when present, otherwise the job's name.
					if (name != null && !name.equalsIgnoreCase(Objects.toString(qc.getJnm(), jo.getJobName()))) continue;
					if (currentClass != null && !currentClass.equalsIgnoreCase(qc.getMsgClass())) continue;
					// The disposition compares case-sensitively, unlike name and class.
					if (currentDisp != null && !currentDisp.equals(qc.getDisposition())) continue;
					if (currentPriority != null && currentPriority != qc.getPriority()) continue;
					if (newDisp != null) qc.setDisposition(newDisp);
					if (newClass != null) qc.setMsgClass(newClass);
					if (newPriority != null) qc.setPriority(newPriority);
					if (newDest != null) qc.setDestination(newDest);
					hit = true;
				}
				// An entry is listed once however many of its cards matched, and each output is
				// saved once.
				if (hit) {
					altered.add(sa);
					changed = true;
				}
			}
			if (changed) jo.save();
		}
		return altered;
	}
}
