package com.welbenex.jcl;

import com.welbenex.api.dto.JobDDHistoryDTO;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.JobInput;
import com.welbenex.persistence.JobPersistenceDB;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The job control of jobs run under a scheduler: every step's datasets are recorded (DD history),
 * so a restarted job can see what its earlier run did, and the datasets a step created NEW in
 * that run are removed before the step runs again.
 */
public class JobControlSystem {

	private static boolean underControl(JobInput jobInput) {
		return jobInput != null && (jobInput.currentJobControlType == JobInput.JobControlType.JOBCONTROL
				|| jobInput.currentJobControlType == JobInput.JobControlType.JOBCONTROLRESTART);
	}

	private static List<JobDDHistoryDTO> history(JobInput jobInput) {
		try {
			List<JobDDHistoryDTO> l = JobPersistenceDB.getInstance().getJobDDHistoryEntriesByJobId(jobInput.getJobId());
			return l == null ? new ArrayList<>() : l;
		} catch (RuntimeException e) {
			EBP.logError("job DD history not readable", e);
			return new ArrayList<>();
		}
	}

	/** Lists the datasets recorded for the earlier run of a restarted job. */
	public void printPreviousJobStepHistory(PrintStream ps, JobInput jobInput) {
		if (ps == null || jobInput == null || jobInput.currentJobControlType != JobInput.JobControlType.JOBCONTROLRESTART) return;
		for (JobDDHistoryDTO h : history(jobInput)) {
			EBP.log(false, ps, "HCI001I", "PREVIOUS RUN " + h.stepName + " " + h.ddName + " " + h.ddDSN + " " + h.disposition + "," + h.catalogType + " " + h.filePath);
		}
	}

	/** Before a restarted step runs again: removes the datasets it created NEW in the earlier run. */
	public void fixFilesOfStep(PrintStream ps, JobInput jobInput, JobCard job, StepCard step) {
		if (jobInput == null || jobInput.currentJobControlType != JobInput.JobControlType.JOBCONTROLRESTART) return;
		for (JobDDHistoryDTO h : history(jobInput)) {
			// History is matched by step name, so only this step's NEW entries that have a path
			// are removed.
			if (!step.stepName.equals(h.stepName) || h.disposition != JobDDHistoryDTO.Disposition.NEW || h.filePath == null) continue;
			File f = new File(h.filePath);
			// Only regular files are deleted. The message is written only when the delete succeeds
			// and a stream was given.
			if (f.isFile() && f.delete() && ps != null) {
				EBP.log(false, ps, "HCI001I", "REMOVED " + h.ddDSN + " CREATED BY THE EARLIER RUN OF " + step.stepName);
			}
		}
	}

	/** Records the datasets of a step that has run. */
	public void saveJobDDHistory(JobInput jobInput, StepCard step) {
		if (!underControl(jobInput) || step.stepDDs == null) return;
		List<JobDDHistoryDTO> entries = new ArrayList<>();
		for (DDCard dd : step.stepDDs) {
			if (dd.ddName == null) continue;
			// The first match wins: dummy, then sysout, temporary, GDG, tape, and otherwise disk.
			JobDDHistoryDTO.FileType type = dd.ddDummy ? JobDDHistoryDTO.FileType.DUMMY
					: dd.isSysout() ? JobDDHistoryDTO.FileType.SYSOUT
					: dd.ddTemp ? JobDDHistoryDTO.FileType.TEMPORARY
					: dd.hasGDG() ? JobDDHistoryDTO.FileType.GDG
					: dd.ddDCB != null && dd.ddDCB.isTapeDCB() ? JobDDHistoryDTO.FileType.TAPE : JobDDHistoryDTO.FileType.DISK;
			// Status values up to MOD in Disp order are mapped by name, so each such name must
			// also exist in the DTO's Disposition. Null and later values are recorded as SHR.
			JobDDHistoryDTO.Disposition disp = dd.ddDispStatus == null || dd.ddDispStatus.ordinal() > Disp.MOD.ordinal()
					? JobDDHistoryDTO.Disposition.SHR : JobDDHistoryDTO.Disposition.valueOf(dd.ddDispStatus.name());
			// A null normal disposition, or one ordered before KEEP, is recorded as KEEP. Later
			// ones are mapped by name and must exist in CatalogType.
			JobDDHistoryDTO.CatalogType cat = dd.ddDispNormal == null || dd.ddDispNormal.ordinal() < Disp.KEEP.ordinal()
					? JobDDHistoryDTO.CatalogType.KEEP : JobDDHistoryDTO.CatalogType.valueOf(dd.ddDispNormal.name());
			entries.add(new JobDDHistoryDTO(jobInput.getJobId(), step.stepName, dd.ddName, dd.ddDSN, dd.getAbsolutePath(), cat, disp, type));
		}
		try {
			JobPersistenceDB.getInstance().storeJobDDHistoryEntries(entries);
		} catch (RuntimeException e) {
			EBP.logError("job DD history not stored", e);
		}
	}
}
