package com.welbenex.persistence;

import com.welbenex.api.dto.JobListFilter;
import com.welbenex.ebp.EBP;
import com.welbenex.persistence.dto.JobInputDTO;
import com.welbenex.persistence.dto.JobOutputDTO;
import com.welbenex.persistence.dto.QueueCardDTO;
import com.welbenex.persistence.dto.StepAssignDTO;
import com.welbenex.persistence.dto.StepConditionCheckDTO;
import com.welbenex.security.SqlAllowlist;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class JobPersistenceDBGeneric extends JobPersistenceDB {

	// ------------------------------------------------------------------------
	// Filter requests

	private final String SELECT_JOBINPUTS_FILTER_QUERY = "select ji.* from " + getJobInputTable() + " ji ";
	private final String COUNT_JOBINPUTS_FILTER_QUERY = "select count (ji.id) from " + getJobInputTable() + " ji ";
	
	/** Method filterJobInputs
	 * 
	 * Use the JobListFilter to select the JobInputs
	 * 
	 * @return list of JobInputs selected
	 * @throws SQLException Unable to select JobInputs
	 */
	@Override
	public List<JobInputDTO> filterJobInputs(JobListFilter filter) throws SQLException {
		String joinClause = "";

		// The job output table is joined when filtering by statuscode or sorting by queue or
		// statuscode, because those columns come from jo and not from ji. The filter condition and
		// sort expression may refer to the jo alias.
		if (filter.statuscode != null || (filter.sortBy != null && ("queue".equals(filter.sortBy) || "statuscode".equals(filter.sortBy)))) { 
			joinClause += " left join " + getJobOutputTable() + " jo on ji.id = jo.refjobinputid ";
		}
		
		// The condition string is appended as it comes from the filter, so it must begin with its
		// own " where " when non-empty and be empty when no criteria are set.
		String filterQuery = SELECT_JOBINPUTS_FILTER_QUERY + joinClause + filter.getJobInputFilterCondition();
		
		if (filter.sortBy != null && filter.sortDirection != null) {
			// Only the direction goes through SqlAllowlist here, while the sort column comes from
			// filter.getJobInputFilterSortBy(). Both parts must be set for the custom order to
			// apply; otherwise the default ordering below is used.
			filterQuery += " order by " + filter.getJobInputFilterSortBy() + " " + SqlAllowlist.direction(filter.sortDirection);
		} else {
			// The default ordering is newest submission first, which keeps pagination stable when
			// the caller gives no sort.
			filterQuery += " order by jobQSubmitTimestamp desc";
		}

		JobPersistenceDB instance = JobPersistenceDB.getInstance();
		if (filter.start != null && filter.size != null) {
			// The pagination fragment holds two placeholders, bound last as start and then size.
			// It is appended only when both are non-null, and the same condition guards the
			// binding below so the placeholder count always matches.
			filterQuery += instance.getPaginationFilter();
		}
		
		List<JobInputDTO> list = new ArrayList<>();
		
		try (Connection conn = getConnection();
				PreparedStatement stmt = conn.prepareStatement(filterQuery);) {
			// Parameters are bound in the same order that filter.getJobInputFilterCondition()
			// emits its placeholders, and each block binds only when its clause is present. A new
			// filter field must be added in the same position here, in countJobInputs, and in the
			// condition builder, or every later parameter shifts onto the wrong placeholder.
			int indexOfFilter = 1;

			if (filter.hasId()) {
				stmt.setInt(indexOfFilter++, filter.id);
			}

			if (filter.name != null) {
				// Name, user and status message are wrapped in % for a contains match, so "abc"
				// becomes "%abc%". Initiator, disposition, status and nodeID are bound for an
				// exact match.
				stmt.setString(indexOfFilter++, '%' + filter.name + '%');
			}
            if (filter.propertyClass != null && !filter.propertyClass.isEmpty()) {
                // A comma-separated propertyClass binds one parameter per element, so "A,B" binds
                // two values. The condition builder must produce the same number of placeholders,
                // for example an IN list. Elements are not trimmed, so "A, B" binds " B".
                String[] propertyClasses = filter.propertyClass.split(",");
                for (String propertyClass : propertyClasses) {
                    stmt.setString(indexOfFilter++, propertyClass);
                }
            }

			if (filter.initiator != null) {
				stmt.setString(indexOfFilter++, filter.initiator);
			}
			
			if (filter.disposition != null) {
				stmt.setString(indexOfFilter++, filter.disposition);
			}
			
			if (filter.user != null) {
				stmt.setString(indexOfFilter++, '%' + filter.user + '%');
			}
			
			if (filter.status != null) {
				stmt.setString(indexOfFilter++, filter.status);
			}
			
			if (filter.statusMessage != null) {
				stmt.setString(indexOfFilter++, '%' + filter.statusMessage + '%');
			}
			
			if (filter.hasAdded()) {
				// The filter dates are converted to java.sql.Timestamp, so the full millisecond
				// value is bound and not just a date.
				stmt.setTimestamp(indexOfFilter++, new Timestamp(filter.getAddedAsDate().getTime()));
			}

			if (filter.hasStarted()) {
				stmt.setTimestamp(indexOfFilter++, new Timestamp(filter.getStartedAsDate().getTime()));
			}
			
			if (filter.hasFinished()) {
				stmt.setTimestamp(indexOfFilter++, new Timestamp(filter.getFinishedAsDate().getTime()));
			}

			if (filter.priority != null) {
				stmt.setInt(indexOfFilter++, filter.priority);
			}
			
            if (filter.nodeID != null) {
                stmt.setString(indexOfFilter++, filter.nodeID);
            }
            
            if (filter.start != null && filter.size != null) {
                stmt.setInt(indexOfFilter++, filter.start);
                stmt.setInt(indexOfFilter++, filter.size);
            }

            // The result columns are read by position, so this depends on "ji.*" returning the job
            // input table's columns in the order mapJobInputResultSet expects.
            list = mapJobInputResultSet(stmt);
			
			// The commit runs only when the pool hands out connections with auto-commit off, so
			// that the read transaction does not stay open on the pooled connection.
			if (!conn.getAutoCommit()) {
				conn.commit();
			}

		} catch (Exception e) {
			// Errors are logged and not rethrown, so a failed query returns an empty list and
			// callers cannot tell it apart from no matches.
			EBP.log(true, "HCI001E", new Object[] { "Could not filter jobinputs values " + e.getMessage() });
		}
		
		return list;
	}
	
    /** Method countJobInputs
     * 
     * Use the JobListFilter to select the count of JobInputs
     * 
     * @return count of JobInputs selected
     * @throws SQLException Unable to select JobInputs
     */
    @Override
    public Long countJobInputs(JobListFilter filter) throws SQLException {
        Long count = 0L;

        String joinClause = "";
        // Unlike filterJobInputs, the join is added only for statuscode, because the count has no
        // ordering and so never needs the jo columns for sorting.
        if (filter.statuscode != null) {
            joinClause += " left join " + getJobOutputTable() + " jo on ji.id = jo.refjobinputid ";
        }

        // The count must use the same condition and the same binding order as filterJobInputs so
        // that the total matches the unpaged result.
        String filterQuery = COUNT_JOBINPUTS_FILTER_QUERY + joinClause + filter.getJobInputFilterCondition();
        try (Connection conn = getConnection(); PreparedStatement stmt = conn.prepareStatement(filterQuery);) {
            int indexOfFilter = 1;

            if (filter.hasId())
                stmt.setInt(indexOfFilter++, filter.id);
            if (filter.name != null) {
                stmt.setString(indexOfFilter++, '%' + filter.name + '%');
            }
            if (filter.propertyClass != null && !filter.propertyClass.isEmpty()) {
                String[] propertyClasses = filter.propertyClass.split(",");
                for (String propertyClass : propertyClasses) {
                    stmt.setString(indexOfFilter++, propertyClass);
                }
            }
            if (filter.initiator != null) {
                stmt.setString(indexOfFilter++, filter.initiator);
            }
            if (filter.disposition != null) {
                stmt.setString(indexOfFilter++, filter.disposition);
            }
            if (filter.user != null) {
                stmt.setString(indexOfFilter++, '%' + filter.user + '%');
            }
            if (filter.status != null) {
                stmt.setString(indexOfFilter++, filter.status);
            }
            if (filter.statusMessage != null) {
                stmt.setString(indexOfFilter++, '%' + filter.statusMessage + '%');
            }
            if (filter.hasAdded()) {
                stmt.setTimestamp(indexOfFilter++, new Timestamp(filter.getAddedAsDate().getTime()));
            }
            if (filter.hasStarted()) {
                stmt.setTimestamp(indexOfFilter++, new Timestamp(filter.getStartedAsDate().getTime()));
            }
            if (filter.hasFinished()) {
                stmt.setTimestamp(indexOfFilter++, new Timestamp(filter.getFinishedAsDate().getTime()));
            }
            if (filter.priority != null) {
                stmt.setInt(indexOfFilter++, filter.priority);
            }
            if (filter.nodeID != null) {
                stmt.setString(indexOfFilter++, filter.nodeID);
            }
            // the count query has no pagination, so start and size are not bound here

            try (ResultSet rs = stmt.executeQuery()) {
                // A plain count returns a single row; the loop keeps the last value, and count
                // stays 0 if there are no rows.
                while (rs.next()) {
                    count = rs.getLong(1);
                }
            } catch (SQLException ex) {
                // A failure while reading the count is printed to stdout rather than logged, and
                // the method then returns 0.
                System.out.println(ex.getMessage());
            }

            if (!conn.getAutoCommit()) {
                conn.commit();
            }

        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[] { "Could not filter jobinputs values " + e.getMessage() });
        }
        return count;
    }

	/** Method mapJobInputResultSet
	 * 
	 * Execute the prepared statement and map each row to a JobInput
	 *
	 * @return List of JobInputs
	 * @throws SQLException Unable to read the JobInputs
	 */
	private List<JobInputDTO> mapJobInputResultSet(PreparedStatement pstmt) throws SQLException {
		List<JobInputDTO> jobInputs = new ArrayList<>();

		// The ResultSet is not in try-with-resources. It is closed when the caller closes the
		// statement.
		ResultSet rs = pstmt.executeQuery();

		while (rs.next()) {
			long generatedID = rs.getLong(1);
			int jobQId = rs.getInt(2);
			String jobQName = rs.getString(3);
			String jobQClass = rs.getString(4);
			String jobQType = rs.getString(5);
			String jobQMsgClass = rs.getString(6);
			Integer jobQTime = rs.getInt(7);
			// getInt returns 0 for SQL NULL, so 0 is mapped back to null here. A stored time of 0
			// also becomes null.
			if (jobQTime.intValue() == 0) {
				jobQTime = null;
			}
			String jobQDataset = rs.getString(8);
			String status = rs.getString(9);
			String jobfileName = rs.getString(10);
			boolean isSpoolFileJob = getBoolean(rs,11);
			String jobDisposition = rs.getString(12);
			Integer jobDebugPort = rs.getInt(13);
			// A debug port of 0 or NULL becomes null, which means no debug port.
			if (jobDebugPort.intValue() == 0) {
				jobDebugPort = null;
			}
			String jobOwnerUser = rs.getString(14);
			String jobOwnerGroups = rs.getString(15);
			Date jobQSubmitTimestamp = rs.getTimestamp(16);
			Date jobQInitiatedTimestamp = rs.getTimestamp(17);
			Date jobQCompletedTimestamp = rs.getTimestamp(18);
			String jobQLastMessage = rs.getString(19);
			String resources = rs.getString(20);
			// Unlike time and port, a NULL priority stays 0 and is not mapped to null.
			Integer jobPriority = rs.getInt(21);
			String nodeID = rs.getString(22);

			JobInputDTO dto = new JobInputDTO(jobQId, jobQName, jobQClass, jobQType, jobQMsgClass, jobQTime,
					jobQDataset, status, isSpoolFileJob, jobDisposition, jobDebugPort, jobOwnerUser, jobOwnerGroups,
					jobQSubmitTimestamp, jobQInitiatedTimestamp, jobQCompletedTimestamp, jobQLastMessage, resources,
					jobfileName, jobPriority, nodeID);
			// The database row id is kept apart from jobQId, which is the job number; updates by
			// row use persistID.
			dto.persistID = generatedID;

			jobInputs.add(dto);
		}
		return jobInputs;
	}

	// ------------------------------------------------------------------------
	// Restore JobOutput

	private final String SELECT_JOBOUTPUT_QUERY = "select * from " + getJobOutputTable() + " order by id asc";

	/** Method restoreJobOutputs
	 * 
	 * Restore the JobOutputs from the DB into the ArrayList
	 *
	 * @return List of JobOutputs
	 * @throws SQLException Unable to restore the JobOutputs
	 */
	@Override
	public List<JobOutputDTO> restoreJobOutputs() throws SQLException {

		// Each restore first calls checkAndUpdateDatabase so that the tables exist in their
		// current shape before they are read by position.
		checkAndUpdateDatabase();

		List<JobOutputDTO> jobOutputs = new ArrayList<>();
		
		try (Connection conn = getConnection();
				Statement stmt = conn.createStatement();) {

			ResultSet rs = stmt.executeQuery(SELECT_JOBOUTPUT_QUERY);

			// Rows come in ascending id order, so outputs are restored in insertion order. The
			// columns are read by position, so a schema change must keep this layout.
			while (rs.next()) {
				long generatedID = rs.getLong(1);
				int outQId = rs.getInt(2);
				long refId = rs.getLong(3);
				String outQName = rs.getString(4);
				int outQReturnCode = rs.getInt(5);
				String outQMessageClass = rs.getString(6);
				String outQLastMessage = rs.getString(7);
				String status = rs.getString(8);
				boolean isSpoolFile = getBoolean(rs,9);
				String outQlastCompletedStep = rs.getString(10);
	            Date outQCreateTimestamp = rs.getTimestamp(11);
				
				JobOutputDTO dto = new JobOutputDTO(outQId, outQName, outQReturnCode,
						outQMessageClass, outQLastMessage, status, isSpoolFile, outQlastCompletedStep, outQCreateTimestamp);
				dto.generatedID = generatedID;
				// refId links the output to the job input row's persistID.
				dto.jobInputGeneratedID = refId;

				jobOutputs.add(dto);
			}

			if (!conn.getAutoCommit()) {
				conn.commit();
			}

		} catch (Exception e) {
			EBP.log(false, "HCI001E", new Object[] { "Could not restore the job output values " + e.getMessage() });
		}
		return jobOutputs;
	}

	// ------------------------------------------------------------------------
	// Restore StepConditionChecks


	private final String SELECT_STEPASCC_QUERY = "select * from " + getJobSCCTable() + " order by id asc";

	/** Method restoreStepConditionChecks
	 * 
	 * Restore the StepConditionChecks from the DB into the ArrayList
	 *
	 * @return List of StepConditionChecks
	 * @throws SQLException Unable to restore the StepConditionChecks
	 */
	@Override
	public List<StepConditionCheckDTO> restoreStepConditionChecks() throws SQLException {

		checkAndUpdateDatabase();

		List<StepConditionCheckDTO> stepConditionChecks = new ArrayList<>();
		
		try (Connection conn = getConnection();
				Statement stmt = conn.createStatement();) {

			try (ResultSet rs = stmt.executeQuery(SELECT_STEPASCC_QUERY);) {

				while (rs.next()) {
					long generatedID = rs.getLong(1);
					// This is the id of the job output row that the condition check belongs to;
					// restoreStepConditionCheckByRefJobOutputId filters on it.
					long refId = rs.getLong(2);
					String stepName = rs.getString(3);
					String stepConditionCheck = rs.getString(4);

					StepConditionCheckDTO dto = new StepConditionCheckDTO(refId, stepName, stepConditionCheck);
					dto.generatedID = generatedID;
					stepConditionChecks.add(dto);
				}
			}

			if (!conn.getAutoCommit()) {
				conn.commit();
			}

		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] { "Could not restore the step assign values " + e.getMessage() });
		}

		return stepConditionChecks;
	}

	private final String SELECT_STEPASCC_BY_REFJOBOUTPUTID_QUERY =
            "SELECT * FROM " + getJobSCCTable() + " WHERE refjoboutputid = ? ORDER BY id ASC";

    /**
     * Method restoreStepConditionCheckByRefJobOutputId
     * 
     * Restore the StepConditionChecks from the DB into an ArrayList by RefJobOutputId
     * 
     * @param refJobOutputId The RefJobOutputId to search for
     * @return List of StepConditionChecks for the given RefJobOutputId
     */
    @Override
    public List<StepConditionCheckDTO> restoreStepConditionCheckByRefJobOutputId(long refJobOutputId) {
        checkAndUpdateDatabase();

        List<StepConditionCheckDTO> stepConditionChecks = new ArrayList<>();

        try (Connection conn = getConnection();
                PreparedStatement pstmt = conn.prepareStatement(SELECT_STEPASCC_BY_REFJOBOUTPUTID_QUERY);) {

            // This method declares no SQLException; all failures are logged and give an empty
            // list.
            pstmt.setLong(1, refJobOutputId);

            try (ResultSet rs = pstmt.executeQuery();) {
                while (rs.next()) {
                    long generatedID = rs.getLong(1);
                    long refId = rs.getLong(2);
                    String stepName = rs.getString(3);
                    String stepConditionCheck = rs.getString(4);

                    StepConditionCheckDTO dto = new StepConditionCheckDTO(refId, stepName, stepConditionCheck);
                    dto.generatedID = generatedID;
                    stepConditionChecks.add(dto);
                }
            }

            if (!conn.getAutoCommit()) {
                conn.commit();
            }

		} catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[] { "Could not restore the step condition checks by refJobOutputId: " + e.getMessage() });
        }

        return stepConditionChecks;
    }

	private final String SELECT_STEPASSIGN_QUERY = "select * from " + getJobStepAssignTable() + " order by id asc";

	/** Method restoreStepAssigns
	 * 
	 * Restore the StepAssigns from the DB into the ArrayList
	 *
	 * @return List of StepAssigns
	 * @throws SQLException Unable to restore the StepAssigns
	 */
	@Override
	public List<StepAssignDTO> restoreStepAssigns() throws SQLException {

		checkAndUpdateDatabase();

		List<StepAssignDTO> stepAssigns = new ArrayList<>();
		
		try (Connection conn = getConnection();
				Statement stmt = conn.createStatement();) {

			try (ResultSet rs = stmt.executeQuery(SELECT_STEPASSIGN_QUERY);) {

				while (rs.next()) {
					long generatedID = rs.getLong(1);
					long refId = rs.getLong(2);
					boolean failure = getBoolean(rs,3);
					boolean stepinput = getBoolean(rs,4);
					boolean stepappend = getBoolean(rs,5);
				    boolean stepclean = getBoolean(rs,6);
				    String stepName = rs.getString(7);
				    String stepddName = rs.getString(8);
				    String stepmsgclass = rs.getString(9);
				    String stepWriter = rs.getString(10);
				    int steprc = rs.getInt(11);
				    String stepdatasetname = rs.getString(12);
				    String stepForm = rs.getString(13);
				    String stepCommentName = rs.getString(14);
				    Date stepstartdate = rs.getTimestamp(15);            
				    Date stependdate = rs.getTimestamp(16);


				    StepAssignDTO dto = new StepAssignDTO(failure, stepinput, stepappend, stepclean, stepName, stepddName,
				    		stepmsgclass, stepWriter, steprc, stepdatasetname, stepForm, stepCommentName);
				        dto.setStepStartDate(stepstartdate);
				        dto.setStepEndDate(stependdate);
						dto.generatedID = generatedID;
						// Step assigns hang off the job output row through refId, as condition
						// checks and queue cards do.
						dto.jobOutputGeneratedID = refId;
						stepAssigns.add(dto);
				}
			}

			if (!conn.getAutoCommit()) {
				conn.commit();
			}

		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] { "Could not restore the step assign values " + e.getMessage() });
		}
		return stepAssigns;
	}

	// ------------------------------------------------------------------------
	// Restore QueueCards

	private final String SELECT_QUEUECARD_QUERY = "select * from " + getJobQueueTable() + " order by id asc";

	/** Method restoreQueueCards
	 * 
	 * Restore the Queue Cards from the DB into the ArrayList
	 *
	 * @return List of JobQueueCards
	 * @throws SQLException Unable to restore the QueueCards
	 */
	@Override
	public List<QueueCardDTO> restoreQueueCards() throws SQLException {

		checkAndUpdateDatabase();

		List<QueueCardDTO> queueCards = new ArrayList<>();
		
		try (Connection conn = getConnection();
				Statement stmt = conn.createStatement();) {

			ResultSet rs = stmt.executeQuery(SELECT_QUEUECARD_QUERY);

			while (rs.next()) {
				long generatedID = rs.getLong(1);
				long refId = rs.getLong(2);
				int jobQId = rs.getInt(3);
			    String type = rs.getString(4);
			    String msgclass = rs.getString(5);
			    String disposition = rs.getString(6);
			    String destination = rs.getString(7);
			    String jnm = rs.getString(8);
			    String fno = rs.getString(9);
			    String lst = rs.getString(10);
			    int priority = rs.getInt(11);
			    String stepName = rs.getString(12);
			    boolean isDefaultCard = getBoolean(rs,13);
			    boolean isInheritedCard = getBoolean(rs,14);

				QueueCardDTO dto = new QueueCardDTO(stepName, type, msgclass,
						disposition, destination, jnm, fno, lst, priority, isDefaultCard, isInheritedCard);
				dto.generatedID = generatedID;
				dto.jobOutputGeneratedID = refId;
				// The queue card keeps both the output row link and the job number from column 3.
				dto.jobId = jobQId;
				
				queueCards.add(dto);
			}

			if (!conn.getAutoCommit()) {
				conn.commit();
			}

		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] { "Could not restore the queue cards values " + e.getMessage() });
		}
		return queueCards;
	}

	// ------------------------------------------------------------------------
	// Restore DTRSETP

	private final String SELECT_ALL_DTRSETP_QUERY = "select * from " + getDTRSETPTable();

	/** Method restoreDTSETP
	 * 
	 * Restore the DTR SYSVAL/SETP values from the DB into the Map
	 *
	 * @return Map of the DTRSETP keys and values
	 * @throws SQLException Unable to restore the DTRSETP values
	 */
	@Override
	public Map<String, String> restoreDTSETP() throws SQLException {
		
		checkAndUpdateDatabase();

		Map<String, String> dtrsetp = new HashMap<>();
		
		try (Connection conn = getConnection();
				Statement stmt = conn.createStatement();) {

			// The DTRSETP select has no ordering. Duplicate keys collapse in the map, and the last
			// row read wins.
			ResultSet rs = stmt.executeQuery(SELECT_ALL_DTRSETP_QUERY);

			while (rs.next()) {
				String key = rs.getString(1);
				String value = rs.getString(2);

				dtrsetp.put(key, value);
			}
			
			if (!conn.getAutoCommit()) {
				conn.commit();
			}

		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] { "Could not restore the DTRSETP values " + e.getMessage() });
		}
		return dtrsetp;
	}


    private final String INSERT_DTRSETP_SQL = "INSERT INTO " + getDTRSETPTable() + "(keyval,value) VALUES(?,?)";

	/**
	 * Method storeDTRSETP
	 * 
	 * Store the DTR SYSVAL/SETP values in the DB
	 * 
	 * @param dtrsetpValues keys and values to insert
	 */
	@Override
	public synchronized void storeDTRSETP(Map<String,String> dtrsetpValues) {

	    try (Connection conn = getConnection(); PreparedStatement pstmt = conn.prepareStatement(INSERT_DTRSETP_SQL);) {

	        for (Map.Entry<String, String> entry : dtrsetpValues.entrySet()) {
	            pstmt.setString(1, entry.getKey());
	            pstmt.setString(2, entry.getValue());
	            pstmt.addBatch();
	        }

	        // All entries go in one batch. With auto-commit off, a failure before commit leaves
	        // nothing committed here; with auto-commit on, the effect depends on the driver.
	        pstmt.executeBatch();

	        if (!conn.getAutoCommit()) {
	            conn.commit();
	        }
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] { "Could not store the DTRSETP values " + e.getMessage() });
		}
	}

	private final String DELETE_ALL_DTRSETP_QUERY = "delete from " + getDTRSETPTable();

	/** Method deleteDTRSETP
	 * 
	 * Delete the DTR SYSVAL/SETP values from the DB
	 */
	@Override
	public synchronized void deleteDTRSETP() {

		try (Connection conn = getConnection();
				Statement stmt = conn.createStatement();) {

			stmt.executeUpdate(DELETE_ALL_DTRSETP_QUERY);

			if (!conn.getAutoCommit()) {
				conn.commit();
			}

		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] { "Could not delete the DTRSETP values " + e.getMessage() });
		}
	}
	
	private final String DELETE_JOBCLASS_QUERY = "delete from " + getJobClassTable() + " WHERE id = ?";
	
	/** Method deleteJobClass
	 * 
	 * Delete the JobClass from the database
	 *
	 * @param classID ID of the JobClass entry to delete
	 */
	@Override
	public synchronized void deleteJobClass(long classID) {

		try (Connection conn = getConnection();
				PreparedStatement pstmt = conn.prepareStatement(DELETE_JOBCLASS_QUERY);) {

			pstmt.setLong(1, classID);

            int affectedRows = pstmt.executeUpdate();
            // A count of 0 (no such id) is logged as an error, but the method still commits and
            // returns normally.
            if (affectedRows != 1)
            	EBP.log(true, "HCI001E", new Object[] { "Could not delete job class" });
			
			if (!conn.getAutoCommit()) {
				conn.commit();
			}

		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] { "Could not delete the job class values " + e.getMessage() });
		}
	}

	private final String DELETE_JOBINIT_QUERY = "delete from " + getJobInitTable() + " WHERE id = ?";
	
	/** Method deleteJobInit
	 * 
	 * Delete the JobInitiator from the database
	 *
	 * @param initID ID of the JobInitiator entry to delete
	 */
	@Override
	public synchronized void deleteJobInit(long initID) {
		
		try (Connection conn = getConnection();
				PreparedStatement pstmt = conn.prepareStatement(DELETE_JOBINIT_QUERY);) {

			pstmt.setLong(1, initID);

            int affectedRows = pstmt.executeUpdate();
            // A missing initiator id is only logged, the same as deleteJobClass.
            if (affectedRows != 1)
            	EBP.log(true, "HCI001E", new Object[] { "Could not delete job input" });
			
			if (!conn.getAutoCommit()) {
				conn.commit();
			}

		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] { "Could not delete the job initiator values " + e.getMessage() });
		}
	}
    
	
}
