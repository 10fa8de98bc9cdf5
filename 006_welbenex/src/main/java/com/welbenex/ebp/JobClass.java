/*
 * Holds one job class definition: name, type, resource limits, partition, creation time, owning
 * node, and the checkpoint and restart commands looked up in configuration by class name.
 * Instances come from explicit values, from a name and type with zero limits, from a copy, from
 * the tag sequence that repr writes, or from a persistence DTO, and most constructors call
 * reconfig to load the commands. save and delete use the database store when it is enabled, with
 * persistenceID choosing insert or update, and otherwise fall back to the superclass. Classes
 * order by name alone.
 */
package com.welbenex.ebp;

import com.welbenex.persistence.dto.JobClassPersistenceDTO;

import java.sql.SQLException;
import java.util.Date;
import java.util.Optional;

/** 
 * This class manages the JobClass facility. 
 */

public class JobClass extends EBPPersistent implements Comparable<JobClass>
{
	private String		jobClass;
	private String		jobType;
	private Integer		jobMaxCPUTime;
	private Integer		jobMaxMemorySize;
	private Integer		jobMaxNetworkSize;
	private Integer		jobMaxFileSize;
	private Integer		jobMaxWallTime;
	private String 		partitionName;
	private Date 		jobCreateTimestamp;
	private String		schedulerID;
	private String      checkpointCommand, restartCommand;
	/**
	 * Set from this node's configured id at construction, or taken from the source object or DTO.
	 */
	public String      nodeID;

    /**
     * Zero means not yet stored: the first database save inserts and keeps the generated id, and
     * later saves update that row.
     */
    private transient long persistenceID = 0;

	public JobClass(String classname,
					String type,
					Integer maxcputime,
					Integer maxmemorysize,
					Integer maxnetworksize,
					Integer maxfilesize,
					Integer maxwalltime, String partitionName)
	{
		jobRemoved = false;
		jobClass = classname;
		// type must be non-null here, since new String(type) dereferences it.
		jobType = new String(type);
		jobMaxCPUTime = maxcputime;
		jobMaxMemorySize = maxmemorysize;
		jobMaxNetworkSize = maxnetworksize;
		jobMaxFileSize = maxfilesize;
		jobMaxWallTime = maxwalltime;
		jobCreateTimestamp = new Date();
		schedulerID = null;
        nodeID = EBPConfig.getNodeID();
        this.partitionName = partitionName;
		
		// Must run after jobClass is set, because the property keys are built from the class name.
		reconfig();
	}
	
	public JobClass(String classname, String type)
	{
		jobRemoved = false;
		jobClass = classname;
		jobType = type;
		jobMaxCPUTime = 0;
		jobMaxMemorySize = 0;
		jobMaxNetworkSize = 0;
		jobMaxFileSize = 0;
		jobMaxWallTime = 0;
		jobCreateTimestamp = new Date();
		schedulerID = null;
        nodeID = EBPConfig.getNodeID();
        partitionName = "";

		reconfig();
	}
	
	public JobClass(JobClass copy)
	{
		// Each limit is unboxed and reboxed, so a null limit or a null name or type in the source
		// throws NullPointerException; reconfig is not called, so the commands are copied as they
		// stand.
		jobClass = new String(copy.jobClass);
		jobType = new String(copy.jobType);
		jobMaxCPUTime = new Integer(copy.jobMaxCPUTime);
		jobMaxMemorySize = new Integer(copy.jobMaxMemorySize);
		jobMaxNetworkSize = new Integer(copy.jobMaxNetworkSize);
		jobMaxFileSize = new Integer(copy.jobMaxFileSize);
		jobMaxWallTime = new Integer(copy.jobMaxWallTime);

		if ( copy.jobCreateTimestamp == null )
			jobCreateTimestamp = new Date();
		else
			jobCreateTimestamp = new Date(copy.jobCreateTimestamp.getTime());
		jobRemoved = copy.jobRemoved;
		schedulerID = copy.schedulerID;
		checkpointCommand = copy.checkpointCommand;
		restartCommand = copy.restartCommand;
        nodeID = copy.nodeID;
        partitionName = copy.partitionName;

        // Copying persistenceID makes a save of the copy update the same database row instead of
        // inserting a new one.
        persistenceID = copy.persistenceID;
	}
	
	public void reconfig() {
		String tmp = EBPConfig.getPropertyString("checkpointcommand." + jobClass);
		// A value that is null, empty or starts with a space counts as unset; for example a
		// checkpointcommand property of " run" gives a null command.
		if (tmp == null || tmp.isEmpty() || tmp.startsWith(" ")) {
			checkpointCommand = null;
		}
		else {
			checkpointCommand = tmp;
		}
		
		tmp = EBPConfig.getPropertyString("restartcommand." + jobClass);
		if (tmp == null || tmp.isEmpty() || tmp.startsWith(" ")) {
			restartCommand = null;
		}
		else {
			restartCommand = tmp;
		}
	}
	
	@Override
	public int compareTo(JobClass jc)
	{
		// Case-sensitive comparison of class names only, so two classes with the same name compare
		// as equal whatever their limits.
		return jobClass.compareTo(jc.jobClass);
	}

	public String getClassName()
	{
		return jobClass;
	}
	public String getJobType()
	{
		return jobType;
	}
	public Integer getMaxCPUTime()
	{
		return jobMaxCPUTime;
	}
	public Integer getMaxMemorySize()
	{
		return jobMaxMemorySize;
	}
	public Integer getMaxNetworkSize()
	{
		return jobMaxNetworkSize;
	}
	public Integer getMaxFileSize()
	{
		return jobMaxFileSize;
	}
	public Integer getMaxWallTime()
	{
		return jobMaxWallTime;
	}
	public String getSchedulerID()
	{
		return schedulerID;
	}
	public String getCheckpointCommand()
	{
		return checkpointCommand;
	}
	public String getRestartCommand()
	{
		return restartCommand;
	}

    public String getPartitionName() {
        return partitionName;
    }

    public void setPartitionName(String value) {
        this.partitionName = value;
    }

    public void setJobType(String value) {
        this.jobType = value;
    }

	public void setMaxCPUTime(Integer value) { jobMaxCPUTime = value; }

	public void setMaxMemorySize(Integer value) { jobMaxMemorySize = value; }

	public void setMaxNetworkSize(Integer value) { jobMaxNetworkSize = value; }

	public void setMaxFileSize(Integer value) { jobMaxFileSize = value; }

	public void setMaxWallTime(Integer value) { jobMaxWallTime = value; }
	
	public void setSchedulerID(String sid)
	{
		schedulerID = sid;
	}

	/**
	 * Builds the tag sequence that the XMLDoc constructor reads back; null limits print as "null",
	 * the removed tag appears only when removed, and scheduler id, node id and commands are not
	 * written.
	 */
	public String repr()
	{
		StringBuilder output = new StringBuilder();

		output.append("<classname>");
		output.append(jobClass);
		output.append("</classname>");

		output.append("<type>");
		output.append(jobType);
		output.append("</type>");

		output.append("<maxcputime>");
		output.append(jobMaxCPUTime);
		output.append("</maxcputime>");

		output.append("<maxmemorysize>");
		output.append(jobMaxMemorySize);
		output.append("</maxmemorysize>");

		output.append("<maxnetworksize>");
		output.append(jobMaxNetworkSize);
		output.append("</maxnetworksize>");

		output.append("<maxfilesize>");
		output.append(jobMaxFileSize);
		output.append("</maxfilesize>");

		output.append("<maxwalltime>");
		output.append(jobMaxWallTime);
		output.append("</maxwalltime>");

        output.append("<partitionname>");
        output.append(partitionName);
        output.append("</partitionname>");

		output.append("<created>");
		output.append(EBP.getTimestamp(jobCreateTimestamp));
		output.append("</created>");
		
		if ( isRemoved() )
		{
			output.append("<removed>true</removed>");
		}

		return output.toString();
	}
	
	/**
	 * Tags may come in any order and unrecognised ones are not stored; fields with no tag stay
	 * null, and a null document or a null tag returns before reconfig, leaving both commands null.
	 */
	public JobClass(XMLDoc xmlDoc)
	{
		if ( xmlDoc == null ) return;

		jobRemoved = false;
		schedulerID = null;

		while ( xmlDoc.hasNext() )
		{
			String aTag = xmlDoc.nextTag();
			if ( aTag == null ) return;

			if ( aTag.equals("classname") ) {
				jobClass = xmlDoc.nextString();
				continue;
			}
			if ( aTag.equals("type") ) {
				jobType = xmlDoc.nextString();
				continue;
			}
			if ( aTag.equals("maxcputime") ) {
				jobMaxCPUTime = xmlDoc.nextInteger();
				continue;
			}
			if ( aTag.equals("maxmemorysize") ) {
				jobMaxMemorySize = xmlDoc.nextInteger();
				continue;
			}
			if ( aTag.equals("maxnetworksize") ) {
				jobMaxNetworkSize = xmlDoc.nextInteger();
				continue;
			}
			if ( aTag.equals("maxfilesize") ) {
				jobMaxFileSize = xmlDoc.nextInteger();
				continue;
			}
			if ( aTag.equals("maxwalltime") ) {
				jobMaxWallTime = xmlDoc.nextInteger();
				continue;
			}
			if ( aTag.equals("partitionname") ) {
				partitionName = xmlDoc.nextString();
				continue;
			}

			if ( aTag.equals("created") )
			{
				jobCreateTimestamp = xmlDoc.nextTimestamp();
				continue;
			}
			if ( aTag.equals("removed") )
			{
				jobRemoved = xmlDoc.nextBoolean();				
				continue;
			}
		}
		reconfig();
	}

	/**
	 * Transient, so it is not carried by Java serialization; isRemoved reports it and repr writes
	 * it.
	 */
	private transient boolean jobRemoved = false;
	public boolean isRemoved() { return jobRemoved; }
	public void nowRemoved() 
	{ 
		// Guarded so that only the first call marks the class removed and deletes it, and repeated
		// calls do nothing.
		if ( ! isRemoved() )
		{
			jobRemoved = true; 
			delete();
		}
	}

    public JobClassPersistenceDTO toDTO() {
        // A missing creation time is replaced by the current time, and the DTO's node id comes
        // from the current configuration rather than the nodeID field.
        JobClassPersistenceDTO dto = new JobClassPersistenceDTO(jobClass, jobType, jobMaxCPUTime, jobMaxMemorySize, jobMaxNetworkSize, jobMaxFileSize, jobMaxWallTime, partitionName, Optional.ofNullable(jobCreateTimestamp).orElse(new Date()));
        dto.generatedID = persistenceID;
        dto.nodeID = EBPConfig.getNodeID();
        return dto;
    }
    public JobClass(JobClassPersistenceDTO dto) {
        this.jobClass = dto.jobClass;
        this.jobType = dto.jobType;
        this.persistenceID = dto.generatedID;
        this.jobMaxCPUTime =dto.jobMaxCPUTime;
        this.jobMaxMemorySize= dto.jobMaxMemorySize;
        this.jobMaxNetworkSize = dto.jobMaxNetworkSize;
        this.jobMaxFileSize = dto.jobMaxFileSize;
        this.jobMaxWallTime= dto.jobMaxWallTime;
        this.partitionName = dto.partitionname;
        this.jobCreateTimestamp = dto.jobCreate;
        this.nodeID = dto.nodeID;

        reconfig();
    }

    /**
     * With the database store on, the row is removed by persistenceID and an SQLException becomes
     * a RuntimeException; otherwise the superclass save runs.
     */
    private synchronized void delete() {
        if (EBPConfig.isDBObjectStoreEnabled()) {
            try {
                persistenceService.removeJobClass(persistenceID);
            } catch (SQLException e) {
                throw new RuntimeException("Delete JobClass - Error:" + e.getLocalizedMessage(), e);
            }
        } else super.save();
    }

	@Override
	public synchronized boolean save() {
        if (EBPConfig.isDBObjectStoreEnabled()) {
            // Zero means never inserted, so storeJobClass is called and its generated id is kept
            // for later updates.
            if ( persistenceID == 0 ) {
                try {
                    persistenceID = persistenceService.storeJobClass(toDTO());
                } catch (SQLException e) {
                    throw new RuntimeException("Save JobClass - Error:" + e.getLocalizedMessage(), e);
                }
            } else {
                try {
                    persistenceService.updateJobClass(toDTO());
                } catch (SQLException e) {
                    throw new RuntimeException("Save JobClass - Error:" + e.getLocalizedMessage(), e);
                }
            }
            // The database branch returns false after a successful insert or update, and failures
            // throw instead of returning.
            return false;
        } else return super.save();
	}

}
