package com.welbenex.api.impl;

import com.welbenex.api.dto.JobDetails;
import com.welbenex.api.dto.JobInList;
import com.welbenex.api.dto.JobListFilter;
import com.welbenex.api.dto.Queue;
import com.welbenex.api.dto.Step;
import com.welbenex.api.enums.PurgeJobEnum;
import com.welbenex.api.services.JobService;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.JCLPreProcessor;
import com.welbenex.ebp.JCSPreProcessor;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;
import com.welbenex.ebp.SUBMIT;
import com.welbenex.ebp.SingleJCLJob;
import com.welbenex.jcl.QueueCard;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class JobServiceImpl implements JobService {
    
    @Override
    public String submitJob(String[] lineArray, String username) { 
        
         List<String> jobLines = Arrays.asList(lineArray);
         // Long lines are truncated as per the traditional JCL rules. 
         jobLines = jobLines.stream()
        		 .map(line1 -> line1.length() > 80? line1.substring(0,80) : line1)
                 .collect(Collectors.toList());
         // Detect JCS, JCL, Python, Script or COBOL Interactive job
          List<SingleJCLJob> standaloneJobs =  new ArrayList<>();
         try {
         com.welbenex.ebp.SUBMIT.JobType jobType 
        	= findJobType(jobLines);
         if(jobType == SUBMIT.JobType.JCS) {
             JCSPreProcessor jobParser = new JCSPreProcessor();
             standaloneJobs = jobParser.parse(jobLines  , EBPConfig.getDefaultJobCharset().name(),
            		 new EBP.ParmsDict());
         } else if(jobType == SUBMIT.JobType.JCL) {
             JCLPreProcessor jclPreProcessor = new JCLPreProcessor();
             standaloneJobs = jclPreProcessor.parse(jobLines  , EBPConfig.getDefaultJobCharset().name(),
            		 new EBP.ParmsDict());
         } else {
        	 standaloneJobs.add(
        			   new SingleJCLJob(jobLines, null, EBPConfig.getDefaultJobCharset().name())
        	       );
         }
         } catch(Exception e) {
        	 return  "Failiure "+e.getMessage();
         }
         String jobResult = null;
         for(SingleJCLJob job: standaloneJobs) {
             String result = submitJob(job, 
            		 EBPConfig.getDefaultJobCharset(), 
            		 username);
             jobResult = jobResult == null ? result : jobResult + System.lineSeparator() + result;
         }

         return jobResult == null ? "Failure" : jobResult;
    }

    
    /**
     * Submits a single job.
     * @param job    SingleJCLJob 
     * @param charset  job charset
     * @param username  submitting user, "EBP" if null
     * @return a message describing the outcome of the submission
     */
    private String submitJob(SingleJCLJob job, Charset charset, String username) {
    	
        EBP.ParmsDict values = job.values;
        values.put("SYSUID", Objects.toString(username, "EBP"));
       
        switch (EBP.submitJobWithCharset(
        		job.getInputStream(charset), 
                    values,
                    charset)
           ) {
            case 206: return "Failure";
            case 201: return "No class "+values.get("class")+ " defined";
            case 202: return "Job type "+values.get("jobtype")+
                             " inconsistent with class "+values.get("class");
            case 203: return "Class "+values.get("class")+" type "+values.get("jobtype")+
                             " inconsistent with job deck "+values.get("decktype");
            case 204: return "No class defined of type "+values.get("jobtype")+
                             " matching the submitted job deck";
            case 205: return "Submitted  job has errors:"+values.get("message")+
                             "  not queued to class "+values.get("class");
            // 0 => Success, 
            case 0: 
            	return "Worked. Job "+values.getOrDefault("jobname","")+
            	" with id "+values.getOrDefault("job","")+
            	" was created";
            default: return "Failure";
        }
    }
    
    /**
     * Finds the type of the job based on the first line that identifies it.
     * @param lines job lines
     * @return the detected job type
     */
    private SUBMIT.JobType findJobType(List<String> lines) {
    	for(String aLine: lines) {
        
            if(aLine.startsWith("// ") ||
                 aLine.startsWith("*")
            ) {
               return SUBMIT.JobType.JCS;
            }
            
            if(aLine.startsWith("//")) {
                return SUBMIT.JobType.JCL;              
            }
            if(aLine.length()>1 && aLine.charAt(0)=='\u0005') { //Interactive Job
            		return SUBMIT.JobType.COBOL;
            }
            if(aLine.startsWith("#!/usr/bin/python")) {
                return SUBMIT.JobType.PYTHON;              
            }
            if(aLine.startsWith("#!/bin/sh") ||
                aLine.startsWith("#!/bin/bash") ||
                aLine.startsWith("#!/bin/csh")) {
                return SUBMIT.JobType.SCRIPT;              
            }
        }
        throw new IllegalArgumentException("Could not find Job Type");
    }




	@Override
	public PurgeJobEnum purgeJob(Integer jobId) {
		Predicate<JobInput> filter = job -> job.getJobId().equals(jobId);
		List<JobInput> jobList = EBP.getJobInputList(filter);
		if(jobList.isEmpty()) 
			return PurgeJobEnum.NO_JOBS_FOUND;
		
		EBP.cancelAndPurgeListOfJobs(jobList);
		return PurgeJobEnum.JOBS_PURGED;

	}
    
	@Override
	public String getFilePreview(int jobId, String stepName, String fileName) {
		File fileToPreview 
			= getFile(jobId, stepName, fileName);
		
		if(fileToPreview==null) {
			return "No file found";
		}
		if(fileToPreview.length() > 0 && 
        		(fileToPreview.length()/(long)1024) < EBPConfig.getPreviewFileSize()) {
        	try {
        		List<String> filePreview = 
        				Files.readAllLines(fileToPreview.toPath(),
							EBPConfig.getDefaultJobCharset());
				return String.join(System.lineSeparator(), filePreview );
			} catch (IOException e) {
				return "Preview was unsuccessful due to error "+e.getMessage();
			}
        } else {
        	return "File too large to be displayed in the browser, please use the Download button";
        }
		
	}
	
	@Override
	public boolean releaseAllJobsWithName(String jobName) {
		if(jobName==null || jobName.isEmpty()) 
			return false;
		 Predicate<JobInput> filter = job ->  
		 job.isHeld() 
		 && job.getJobName().equalsIgnoreCase(jobName);
		List<JobInput> jobList = EBP.getJobInputList(filter);
		if(jobList.isEmpty()) 
			return false;
		
		jobList.forEach(ji -> EBP.restartJob(ji));
		return true;
		
	}
	
	@Override
	public PurgeJobEnum purgeAllAllJobsWithName(String jobName) {
		if(jobName==null || jobName.isEmpty())
			return PurgeJobEnum.JOB_NAME_NOTSPECIFIED;
		Predicate<JobInput> filter = job ->  
		     job.getJobName().equalsIgnoreCase(jobName);
		List<JobInput> jobList = EBP.getJobInputList(filter);
		if(jobList.isEmpty()) 
			return PurgeJobEnum.NO_JOBS_FOUND;
		
		EBP.cancelAndPurgeListOfJobs(jobList);
		return PurgeJobEnum.JOBS_PURGED;
		
	}
	
	@Override
	public boolean applyAction(int jobId, String action) {
		JobInput ji = EBP.getJobInputById(jobId, false) ;
		if(ji==null||
		   action==null ||
		   ! (action.equalsIgnoreCase("start")
				   ||action.equalsIgnoreCase("hold")
				   ||action.equalsIgnoreCase("purge")
				   ||action.equalsIgnoreCase("cancel")
				   )
		  )
			return false;
		
		if(action.equalsIgnoreCase("purge") &&
			(!ji.isRunning()) 
			) {
			return ! EBP.purgeJob(jobId);
			}
		if(action.equalsIgnoreCase("cancel"))
			return ! EBP.cancelJob(ji);
		if(action.equalsIgnoreCase("start")
			) {
			return ! EBP.restartJob(ji);
		}
		if(action.equalsIgnoreCase("hold") &&
				(ji.isQueued())
				) {
			ji.setHeld();
			return true;
		}
		return false;
	}

	@Override
	public String updateDestination(int jobId, String stepName, String newDestination) {
		JobOutput jo = EBP.getJobOutputById(jobId, false);
		if(jo==null || newDestination == null)
			return null;
		try {
			QueueCard.getDestLibraryFile(newDestination);
		}catch(IllegalArgumentException e) {
			throw e;
		}
		
		boolean wasSuccesful
		  = jo.updateDest(newDestination.toUpperCase(),
				          stepName);
		if(!wasSuccesful)
			return null;
		
		return newDestination;
	}

	@Override
	public boolean updateJob(int jobId, String classname, String disposition, int priority) {
		JobInput ji = EBP.getJobInputById(jobId, false);
		if(ji==null || 
		  ! (ji.isQueued() || 
			 ji.isHeld() || 
				ji.isOnLeave()))
			return false;
		JobInput.Disposition newDisposition = disposition == null ? null
				: JobInput.Disposition.valueOf(disposition.toUpperCase());
		ji.setPriority(priority);
		
		EBP.setJobInputNewClass(jobId, classname);
		
		JobInput.Disposition currentDisposition = ji.getJobDisposition();
		
		if(newDisposition != null && newDisposition != currentDisposition) {
			boolean holdJob 
				= (currentDisposition==JobInput.Disposition.D ||
				   currentDisposition==JobInput.Disposition.K) &&
				   newDisposition==JobInput.Disposition.H;
			boolean restartHeldJob
				= currentDisposition==JobInput.Disposition.H && 
				 (newDisposition==JobInput.Disposition.K ||
				  newDisposition==JobInput.Disposition.D);
			boolean restartJobOnLeave
			    = currentDisposition==JobInput.Disposition.L && 
				  (newDisposition==JobInput.Disposition.K ||
				   newDisposition==JobInput.Disposition.D);
			
			if(holdJob)
				EBP.holdJob(ji);
			if(restartHeldJob||restartJobOnLeave) {
				ji.setJobDisposition(newDisposition);
				EBP.restartJob(ji);
				}
		}
		
		return true;
	}

	@Override
	public File getFile(int jobId, String stepName, String fileName) {
		JobOutput jobOutput 
		 = EBP.getJobOutputById(jobId, true);
		if (jobOutput == null) {
			return null;
		}
		
		for(JobOutput.StepAssign sa : jobOutput.getStepAssignsByStepName(stepName)) {
		
		  if(sa.getStepAssignDDName().equalsIgnoreCase(fileName)) {
  	          return new File(sa.getAbsolutePath());
		  } 
		}
		return null;
	}
	
	@Override
	public JobDetails getJobById(int jobId) {
		JobInput jobInput = EBP.getJobInputById(jobId, true);
		JobOutput jobOutput 
		 = EBP.getJobOutputById(jobId, true);
		if (jobInput == null || jobOutput ==null) {
			return null;
		}
			return transform(jobOutput);		  
	}


	private JobDetails transform(JobOutput jobOutput) {
	JobDetails jobDetail = new JobDetails();
		jobDetail.setMsgErr("");
		jobDetail.setMsgOut("");
		File msgFile = jobOutput.getMSGFile();
		if(msgFile!=null) {
			try {
				List<String> msgLines = Files.readAllLines(msgFile.toPath(), EBPConfig.getDefaultJobCharset());
				jobDetail.setMsgOut(String.join(System.lineSeparator(), msgLines));
			} catch (IOException e) {
				jobDetail.setMsgOut("There was an issue reading the MSGOUT file "+e.getMessage());
			} 
		}
		jobDetail.setId(jobOutput.getJobId());
		jobDetail.setName(jobOutput.getJobName());
		List<String> stepNames = jobOutput.getStepNames();
			for(String stepName: stepNames) {
				jobDetail.addStepsItem(
						transform(jobOutput.getStepAssignsByStepName(stepName) )
						);
				for(Queue queueDTO: 
					transformQueue(jobOutput.getStepAssignsByStepName(stepName))) {
					jobDetail.addQueuesItem(queueDTO);
				}
			}
	return jobDetail;
}


	private Step transform(List<JobOutput.StepAssign> stepAssign) {
		  Step step = new Step();
		  step.setName(stepAssign.get(0).getStepName());
		  step.setDisplayname(stepAssign.get(0).getStepCommentName());
		  for(JobOutput.StepAssign sa: stepAssign) {
			  if(sa.allDatasetsAreEmpty()) {
				  continue;
			  }
			  step.addFilesItem(sa.getStepAssignDDName());
		  }
		  return step;
	}
	
	private List<Queue> transformQueue(List<JobOutput.StepAssign> stepAssignList){
		Set<Queue> qcDtos = new LinkedHashSet<>();
		List<JobOutput.StepAssign> listWithQueueCards
		  = stepAssignList.stream()
			   .filter(sa -> !sa.getQueueCards().isEmpty() && sa.isAssignSpoolFilePresent())
			   .collect(Collectors.toList());
		for(JobOutput.StepAssign stepAssign: listWithQueueCards) {
			for(QueueCard qc: stepAssign.getQueueCards()) {
				Queue queue = new Queue();
				queue.setStepname(stepAssign.getStepName());
				queue.setName(qc.getQueueType().name());
				queue.setProperties(qc.getRepresentation());
				qcDtos.add(queue);
			}
		}
		return new ArrayList<>(qcDtos);
	}

	@Override
	public List<JobInList> getJobs(JobListFilter jobListFilter) {
		List<JobInput> jobInputList 
		  = EBP.getJobInputList(jobListFilter.getJobInputFilter());
		Comparator<JobInput> jobInputSubmit 
		  = Comparator.comparing(JobInput::getSubmitTimestamp)
		              .reversed();
		
		jobInputList = jobInputList.stream()
				.sorted(jobInputSubmit)
				.limit(200).collect(Collectors.toList());
		if(jobListFilter.getJobOutputFilters()!=null) {
		List<Integer> jobIdsOfFilteredJO 
		   = EBP.getJobOutputList(jobListFilter.getJobOutputFilters()).stream()
				   .map(jo -> jo.getJobId())
				   .collect(Collectors.toList());
		
		 jobInputList = jobInputList.stream()
				 .filter(ji -> jobIdsOfFilteredJO.contains(ji.getJobId())).sorted(jobInputSubmit)
				.limit(200).collect(Collectors.toList());
		}
		
		List<JobInList> jobDTOList = new ArrayList<>();
		for(JobInput ji: jobInputList) {
			jobDTOList.add(transform(ji, EBP.getJobOutputById(ji.getJobId(), true)));
		}
		return jobDTOList;	
		
	}

	private JobInList transform(JobInput jobInput, JobOutput jobOutput) {
		JobInList jobDto = new JobInList();
		jobDto.setId(jobInput.getJobId());
		jobDto.setName(jobInput.getJobName());
		jobDto.setPropertyClass(jobInput.getClassName());
		jobDto.setInitiator(jobInput.getClassName());
		jobDto.setUser(jobInput.getOwnerUser());
		jobDto.setAdded(jobInput.getSubmitTimestamp());
		jobDto.setStarted(jobInput.getInitiatedTimestamp());
		jobDto.setFinished(jobInput.getCompletedTimestamp());
		jobDto.setDisposition(jobInput.getJobDisposition().name());
		jobDto.setPriority(jobInput.getPriority());
		
		if(jobInput.getDurationOfExecution()!=null) {
			jobDto.setDuration(jobInput.getDurationOfExecution().toString());
		}
		
		Set<String> queueNames = new HashSet<>();
		if(jobOutput!=null) {
			if(jobOutput.hasQueueSpoolFiles(QueueCard.QueueType.LST)) {
				queueNames.add(QueueCard.QueueType.LST.name());
			}
			if(jobOutput.hasQueueSpoolFiles(QueueCard.QueueType.PUN)) {
				queueNames.add(QueueCard.QueueType.PUN.name());
			}
			
			if(!queueNames.isEmpty()) {
			  jobDto.setQueue(String.join(",", queueNames));
			}
		}
		if(jobInput.isSpoolFile()) {
			queueNames.add(QueueCard.QueueType.LST.name());
		}
		if(jobInput.isOnLeave() || jobInput.isHeld() ||
		   jobInput.isQueued() || jobInput.isRunning()) {
			queueNames.add("RDR");
		}
		
		if(!queueNames.isEmpty()) {
		  jobDto.setQueue(String.join(",", queueNames));
		}
		
		jobDto.setStatus(getStatus(jobInput.getStatusX()));
		if(jobInput.getStatusX()!=JobInput.Status.TERMINATED &&
		   jobInput.getLastMessage()!=null &&
		   !jobInput.getLastMessage().trim().isEmpty()) {
			jobDto.setStatusmessage(jobInput.getLastMessage());
		}
		
		if(jobOutput != null) {
			jobDto.setStatuscode(jobOutput.getReturnCode());
			if(jobOutput.getReturnCode() != 0) {
				jobDto.setStatusmessage(jobInput.badMessage());
			}
		}
		if(jobInput.getStatusX() == JobInput.Status.RUNNING) {
			jobDto.setStatusmessage(
					jobInput.getCurrentJobStep());
		}
		
		return jobDto;
	}

	private JobInList.StatusEnum getStatus(JobInput.Status status) {
		switch(status) {
		case ERROR : return JobInList.StatusEnum.ERROR;
		case QUEUED: return JobInList.StatusEnum.QUEUED;
		case RUNNING: return JobInList.StatusEnum.RUNNING;
		case TERMINATED : return JobInList.StatusEnum.TERMINATED;
		case FLUSHED: return JobInList.StatusEnum.FLUSHED;
		case CANCELED: return JobInList.StatusEnum.CANCELLED;
		case ABORTED : return JobInList.StatusEnum.ABORTED;
		case HELD: return JobInList.StatusEnum.HELD;
		case SUSPENDED: return JobInList.StatusEnum.SUSPENDED;
		case LEAVE: return JobInList.StatusEnum.LEAVE;
		default: return JobInList.StatusEnum.UNKNOWN;
			    
		}
	}

   


}
