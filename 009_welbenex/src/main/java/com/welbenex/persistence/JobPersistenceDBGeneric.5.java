package com.welbenex.persistence;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.persistence.dto.JobInputDTO;
import com.welbenex.persistence.dto.JobOutputDTO;
import com.welbenex.persistence.dto.OperatorMessageDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public abstract class JobPersistenceDBGeneric extends JobPersistenceDB {

	/**
	 * This initializer runs while the superclass constructor chain is still in progress, before
	 * any subclass fields are assigned. The table-name getter must therefore not depend on
	 * subclass instance state.
	 */
	private final String INSERT_CONSOLE_MESSAGE_SQL = "INSERT INTO " + this.getConsoleLogMessagesTable() + " ("
			+ "text_column" + ", " + "nodeid" + ") VALUES (?, ?)";

	static final int CONSOLE_MESSAGE_MAX_LEN = 1000;

	@Override
	public void insertMessage(String message) {
		checkAndUpdateDatabase();
		// In read-only mode, console messages are silently dropped rather than reported as
		// failures.
		if (isDatabaseReadOnly) {
			return;
		}
		if (message != null && message.length() > CONSOLE_MESSAGE_MAX_LEN) {
			// This keeps the first 996 characters and appends "...", so a 1500-character message
			// is stored as 999 characters. A null message is not truncated and is bound as null.
			message = message.substring(0, CONSOLE_MESSAGE_MAX_LEN - 4) + "...";
		}
		try (Connection conn = this.getConnection(); PreparedStatement pstmt = conn.prepareStatement(INSERT_CONSOLE_MESSAGE_SQL);) {
			pstmt.setString(1, message);
			pstmt.setString(2, EBPConfig.getNodeID());
			pstmt.executeUpdate();

			// Commit only when the pool hands out non-autocommit connections. With autocommit on,
			// calling commit would be redundant.
			if (conn.getAutoCommit() == false) {
				conn.commit();
			}
		} catch (Exception e) {
			// Failures are logged and swallowed, so a logging insert never breaks the caller.
			EBP.log(true, "HCI001E", new Object[] { "Could not insert the console message values " + e.getMessage() });
		}
	}

	private final String INSERT_OPERATOR_MESSAGE_SQL = "INSERT INTO " + this.getOperatorMessageTable()
			+ "(jobId,messageContent,operatorResponse,messageTimestamp,responseTimestamp,descriptorCode,routingCode,shouldReply)" + "VALUES" + "(?,?,?,?,?,?,?,?)";

	@Override
	public synchronized long insertOperatorMessage(OperatorMessageDTO dto) throws SQLException {
		checkAndUpdateDatabase();
		try (Connection conn = this.getConnection(); PreparedStatement pstmt = conn.prepareStatement(INSERT_OPERATOR_MESSAGE_SQL, Statement.RETURN_GENERATED_KEYS);) {
			pstmt.setLong(1, dto.jobId);
			pstmt.setString(2, dto.messageContent);
			pstmt.setString(3, dto.operatorResponse);
			pstmt.setTimestamp(4, this.getTimeStamp(dto.messageTimestamp));
			pstmt.setTimestamp(5, this.getTimeStamp(dto.responseTimestamp));
			pstmt.setString(6, dto.descriptorCode);
			pstmt.setString(7, dto.routingCode);
			this.setBoolean(pstmt, 8, dto.shouldReply);
			int affectedRows = pstmt.executeUpdate();
			if (affectedRows <= 0) {
				EBP.log(true, "HCI001E", new Object[] { "Issue with inserting operator message. It could not be inserted" });
				return 0;
			} else {
				// extract the first generated ID and return; there should only be one in this
				// case
				if (this.isOracle()) {
					long generatedID = this.getTableNameAndRowIDFromOracle(pstmt);
					if (conn.getAutoCommit() == false) {
						conn.commit();
					}
					return generatedID;
				} else {
					ResultSet rs = pstmt.getGeneratedKeys();
					if (rs.next()) {
						long generatedID = rs.getLong(1);
						if (conn.getAutoCommit() == false) {
							conn.commit();
						}
						return generatedID;
					}
					return 0;
				}
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] { "Could not insert the operator message values " + e.getMessage() });
			// Unlike the console insert, this logs the failure and then rethrows it, so callers
			// see it.
			throw e;
		}

	}

	protected final String UPDATE_OPERATOR_MESSAGE_SQL = "UPDATE " + this.getOperatorMessageTable()
			+ " SET jobId = ?, " + " messageContent = ?, " + " operatorResponse = ?, " + " messageTimestamp = ?, " + " responseTimestamp = ?, "
			+ " descriptorCode = ?, " + " routingCode = ?, " + " shouldReply = ?" + " WHERE id = ?";

	@Override
	public synchronized void updateOperatorMessage(OperatorMessageDTO dto) throws SQLException {
		checkAndUpdateDatabase();
		try (Connection conn = this.getConnection(); PreparedStatement pstmt = conn.prepareStatement(UPDATE_OPERATOR_MESSAGE_SQL);) {
			pstmt.setLong(1, dto.jobId);
			pstmt.setString(2, dto.messageContent);
			pstmt.setString(3, dto.operatorResponse);
			// Null timestamps are bound explicitly as SQL NULL.
			if (dto.messageTimestamp == null) {
				pstmt.setNull(4, java.sql.Types.NULL);
			} else {
				pstmt.setTimestamp(4, this.getTimeStamp(dto.messageTimestamp));
			}
			if (dto.responseTimestamp == null) {
				pstmt.setNull(5, java.sql.Types.NULL);
			} else {
				pstmt.setTimestamp(5, this.getTimeStamp(dto.responseTimestamp));
			}
			pstmt.setString(6, dto.descriptorCode);
			pstmt.setString(7, dto.routingCode);
			this.setBoolean(pstmt, 8, dto.shouldReply);
			// The row is matched by generatedID, so the DTO must carry the id returned by
			// insertOperatorMessage or loaded by a select.
			pstmt.setLong(9, dto.generatedID);
			int rowsAffected = pstmt.executeUpdate();
			// Zero or several matched rows are only logged. The commit still happens and no
			// exception is raised.
			if (rowsAffected != 1) {
				EBP.log(true, "HCI001E", new Object[] { "Could not update operator message entry" });
			}
			if (conn.getAutoCommit() == false) {
				conn.commit();
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] { "Could not insert the operator message values " + e.getMessage() });
			throw e;
		}
	}

	private final String SELECT_OPERATOR_MESSAGE_BY_ID_QUERY = "select * from " + this.getOperatorMessageTable() + " where id = ?";

	@Override
	public OperatorMessageDTO getOperatorMessage(Integer operatorMessageId) throws SQLException {
		checkAndUpdateDatabase();
		List<OperatorMessageDTO> operatorMessages = new ArrayList<OperatorMessageDTO>();
		try (Connection conn = this.getConnection(); PreparedStatement stmt = conn.prepareStatement(SELECT_OPERATOR_MESSAGE_BY_ID_QUERY);) {
			stmt.setLong(1, operatorMessageId);
			operatorMessages = this.mapOperatorMessageResultSet(stmt);
			if (conn.getAutoCommit() == false) {
				conn.commit();
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E",
					new Object[] { "Could not restore the operator message values " + e.getMessage() });
			throw e;
		}
		// Returns null when no row has that id. Since id is the key, at most the first mapped row
		// is used.
		return operatorMessages.size() > 0 ? operatorMessages.get(0) : null;
	}

	private final String SELECT_OPERATOR_MESSAGES_QUERY = "select * from " + this.getOperatorMessageTable()
			+ " order by id asc";

	@Override
	public List<OperatorMessageDTO> getAllOperatorMessages() throws SQLException {
		checkAndUpdateDatabase();
		List<OperatorMessageDTO> operatorMessages = new ArrayList<OperatorMessageDTO>();
		try (Connection conn = this.getConnection(); PreparedStatement stmt = conn.prepareStatement(SELECT_OPERATOR_MESSAGES_QUERY);) {
			operatorMessages = this.mapOperatorMessageResultSet(stmt);
			if (conn.getAutoCommit() == false) {
				conn.commit();
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E",
					new Object[] { "Could not restore the operator message values " + e.getMessage() });
			throw e;
		}
		return operatorMessages;
	}

	/**
	 * Columns are read by position from "select *". The table's column order must be id, jobId,
	 * messageContent, operatorResponse, messageTimestamp, responseTimestamp, descriptorCode,
	 * routingCode, shouldReply. Reordering the columns breaks this mapping.
	 */
	private List<OperatorMessageDTO> mapOperatorMessageResultSet(PreparedStatement pstmt) throws SQLException {
		List<OperatorMessageDTO> operatorMessages = new ArrayList<OperatorMessageDTO>();
		ResultSet rs = pstmt.executeQuery();
		while (rs.next()) {
			long generatedID = rs.getLong(1);
			int jobId = rs.getInt(2);
			String messageContent = rs.getString(3);
			String operatorResponse = rs.getString(4);
			Date messageTimestamp = rs.getTimestamp(5);
			Date responseTimestamp = rs.getTimestamp(6);
			String descriptorCode = rs.getString(7);
			String routingCode = rs.getString(8);
			Boolean shouldReply = this.getBoolean(rs, 9);
			OperatorMessageDTO dto = new OperatorMessageDTO(jobId, messageContent, operatorResponse,
					messageTimestamp, responseTimestamp, descriptorCode, routingCode, shouldReply);
			dto.generatedID = generatedID;
			operatorMessages.add(dto);
		}
		return operatorMessages;
	}

	private final String DELETE_JOBINPUT_QUERY = "delete from " + this.getJobInputTable() + " WHERE id = ?";

	@Override
	public synchronized void deleteJobInput(long jobId) throws SQLException {
		// Errors here are logged and not rethrown, despite the throws clause. A missing row is
		// also only logged.
		try (Connection conn = this.getConnection(); PreparedStatement pstmt = conn.prepareStatement(DELETE_JOBINPUT_QUERY);) {
			pstmt.setLong(1, jobId);
			int affectedRows = pstmt.executeUpdate();
			if (affectedRows != 1) {
				EBP.log(true, "HCI001E", new Object[] { "Could not delete job input entry with id " + jobId });
			}
			if (conn.getAutoCommit() == false) {
				conn.commit();
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] { "Could not delete job input values " + e.getMessage() });
		}
	}

	private final String DELETE_JOBOUTPUT_QUERY = "delete from " + this.getJobOutputTable() + " WHERE id = ?";

	@Override
	public synchronized void deleteJobOutput(long jobId) throws SQLException {
		// The id bound here is the output row's own id, whatever the parameter name suggests.
		try (Connection conn = this.getConnection(); PreparedStatement pstmt = conn.prepareStatement(DELETE_JOBOUTPUT_QUERY);) {
			pstmt.setLong(1, jobId);
			int affectedRows = pstmt.executeUpdate();
			if (affectedRows != 1) {
				EBP.log(true, "HCI001E", new Object[] { "Could not delete job output" });
			}
			if (conn.getAutoCommit() == false) {
				conn.commit();
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] { "Could not delete job output values " + e.getMessage() });
		}
	}

	private final String SELECT_JOBINPUTS_FOR_COMPLETED_QUERY = "select * from " + this.getJobInputTable()
			+ " WHERE jobQCompletedTimestamp <= ? " + " and status in('TERMINATED','ABORTED','CANCELED','ERROR')";

	@Override
	public List<JobInputDTO> findJobInputsForCompletedTimestamp(long completedTimestamp) throws SQLException {
		try (Connection conn = this.getConnection(); PreparedStatement pstmt = conn.prepareStatement(SELECT_JOBINPUTS_FOR_COMPLETED_QUERY);) {
			// completedTimestamp is epoch milliseconds. Only rows completed at or before it and in
			// a terminal status are returned.
			pstmt.setTimestamp(1, new Timestamp(completedTimestamp));
			List<JobInputDTO> result = this.mapJobInputResultSet(pstmt);
			if (conn.getAutoCommit() == false) {
				conn.commit();
			}
			return result;
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] { "Could not filter job input values " + e.getMessage() });
		}
		// Callers get an empty list both when nothing matches and when the query failed.
		return Collections.emptyList();
	}

	private final String SELECT_JOBINPUTS_QUERY = "select * from " + this.getJobInputTable()
			+ "  where " + "nodeid" + " = ?" + " order by id asc";

	@Override
	public List<JobInputDTO> restoreJobInputs() throws SQLException {
		// Only inputs tagged with this node's id are restored, so untagged rows must first be
		// claimed by updateJobInputNodeIds.
		String nodeID = EBPConfig.getNodeID();
		checkAndUpdateDatabase();
		List<JobInputDTO> jobInputs = new ArrayList<JobInputDTO>();
		try (Connection conn = this.getConnection(); PreparedStatement stmt = conn.prepareStatement(SELECT_JOBINPUTS_QUERY);) {
			stmt.setString(1, nodeID);
			jobInputs = this.mapJobInputResultSet(stmt);
			if (conn.getAutoCommit() == false) {
				conn.commit();
			}
		} catch (Exception e) {
			EBP.log(false, "HCI001E", new Object[] { "Could not restore the job input values " + e.getMessage() });
		}
		return jobInputs;
	}

	/**
	 * Claims every job input without a node id for the current node. Rows already owned by another
	 * node are left alone.
	 */
	protected final String SET_JOB_INPUT_NODEID_SQL = "UPDATE " + this.getJobInputTable() + " SET "
			+ "nodeid" + " = ?" + " WHERE " + "nodeid" + " is null";

	@Override
	public synchronized void updateJobInputNodeIds() throws SQLException {
		this.checkAndUpdateDatabase();
		if (this.isDatabaseReadOnly) {
			return;
		}
		try (Connection conn = this.getConnection(); PreparedStatement pstmt = conn.prepareStatement(SET_JOB_INPUT_NODEID_SQL);) {
			String nodeId = EBPConfig.getNodeID();
			pstmt.setString(1, nodeId);
			pstmt.executeUpdate();
			if (conn.getAutoCommit() == false) {
				conn.commit();
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] { "Could not update the job node ids values " + e.getMessage() });
			throw e;
		}
	}

	protected final String UPDATE_JOB_INPUT_NODEID_SQL = "UPDATE " + this.getJobInputTable() + " SET "
			+ "nodeid" + " = ?" + " WHERE " + "nodeid" + " = ?";

	@Override
	public synchronized void updateJobInputNodeIds(String oldNodeId, String newNodeId) throws SQLException {
		checkAndUpdateDatabase();
		try (Connection conn = this.getConnection(); PreparedStatement pstmt = conn.prepareStatement(UPDATE_JOB_INPUT_NODEID_SQL);) {
			pstmt.setString(1, newNodeId);
			pstmt.setString(2, oldNodeId);
			pstmt.executeUpdate();
			if (conn.getAutoCommit() == false) {
				conn.commit();
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] { "Could not update the job input values " + e.getMessage() });
			throw e;
		}
	}

	// fetches job outputs matching a job queue filter, excluding the SYSIN, SYSERR and SYSOUT steps

	private final String SELECT_JOBOUTPUT_BY_JOBQUEUE_FILTER_QUERY = "select DISTINCT joboutput.* from "
			+ this.getJobOutputTable() + " joboutput left join "
			+ this.getJobQueueTable()
			+ " jobqueue on joboutput.id  = jobqueue.refjoboutputid left join "
			+ this.getJobStepAssignTable()
			+ " jobstepassign on joboutput.id = jobstepassign.refjoboutputid "
			+ " where jobqueue.jnm = ? "
			+ " and jobqueue.msgclass = ? "
			+ " and jobqueue.[type] = ? "
			+ " and jobqueue.isInheritedCard = ?"
			+ " and jobqueue.isDefaultCard  = ? "
			+ " and jobstepassign.stepname not in ('SYSIN','SYSERR','SYSOUT')"
			+ " order by joboutput.outqcreatetimestamp desc ";

	/**
	 * The WHERE conditions on jobqueue and jobstepassign discard unmatched rows, so both left
	 * joins act as inner joins. Outputs whose step name is null are also excluded, because NOT IN
	 * with a null value is not true. DISTINCT collapses the duplicates produced by several
	 * matching steps.
	 */
	@Override
	public List<JobOutputDTO> filterJobOutputByJobQueueFilter(String jobName, String messageClass, String type, boolean isInheritedCard,
		boolean isDefaultCard) throws SQLException {
		String filterQuery = SELECT_JOBOUTPUT_BY_JOBQUEUE_FILTER_QUERY;
		List<JobOutputDTO> jobOutputs = new ArrayList<>();
		try (Connection conn = this.getConnection();) {
			try (PreparedStatement preparedStatement = conn.prepareStatement(filterQuery);) {
				preparedStatement.setString(1, jobName);
				preparedStatement.setString(2, messageClass);
				preparedStatement.setString(3, type);
				this.setBoolean(preparedStatement, 4, isInheritedCard);
				this.setBoolean(preparedStatement, 5, isDefaultCard);
				ResultSet rs = preparedStatement.executeQuery();
				// The column order must match the joboutput table: id, jobqid, refId, name, return
				// code, message class, last message, status, spool flag, last completed step,
				// create timestamp.
				while (rs.next()) {
					long generatedID = rs.getLong(1);
					int outQId = rs.getInt(2);
					long refId = rs.getLong(3);
					String outQName = rs.getString(4);
					int outQReturnCode = rs.getInt(5);
					String outQMessageClass = rs.getString(6);
					String outQLastMessage = rs.getString(7);
					String status = rs.getString(8);
					boolean isSpoolFile = this.getBoolean(rs, 9);
					String outQlastCompletedStep = rs.getString(10);
					Date outQCreateTimestamp = rs.getTimestamp(11);
					JobOutputDTO dto = new JobOutputDTO(outQId, outQName, outQReturnCode, outQMessageClass,
							outQLastMessage, status, isSpoolFile, outQlastCompletedStep, outQCreateTimestamp);
					dto.generatedID = generatedID;
					dto.jobInputGeneratedID = refId;
					jobOutputs.add(dto);
				}
				if (conn.getAutoCommit() == false) {
					conn.commit();
				}
			}
		} catch (Exception e) {
			// Failures are logged and yield an empty or partial list, not an exception.
			EBP.log(true, "HCI001E", new Object[] { "Could not filter job outputs values " + e.getMessage() });
		}
		return jobOutputs;
	}

	// fetches job outputs by job ids

	private final String SELECT_JOBOUTPUT_BY_JOB_ID_LIST_QUERY = "select DISTINCT joboutput.* from "
			+ this.getJobOutputTable() + " joboutput"
			+ " where joboutput.jobqid in (%s)";

	@Override
	public List<JobOutputDTO> filterJobOutputByJobIdList(List<Integer> jobIdList) {
		// One placeholder is generated per id; for example, [3, 7, 9] gives "in (?, ?, ?)". An
		// empty list produces "in ()", and the resulting failure is logged and an empty list
		// returned.
		String filterQuery = String.format(SELECT_JOBOUTPUT_BY_JOB_ID_LIST_QUERY, jobIdList.stream().map(v -> "?").collect(Collectors.joining(", ")));
		List<JobOutputDTO> jobOutputs = new ArrayList<>();
		try (Connection conn = this.getConnection();) {
			try (PreparedStatement preparedStatement = conn.prepareStatement(filterQuery);) {
				int index = 1;
				for (Integer jobId: jobIdList) {
					// The binding order follows the list order, matching the placeholders
					// one-to-one. Duplicate ids are harmless because the query uses DISTINCT.
					preparedStatement.setObject(index++, jobId);
				}

				ResultSet rs = preparedStatement.executeQuery();
				while (rs.next()) {
					long generatedID = rs.getLong(1);
					int outQId = rs.getInt(2);
					long refId = rs.getLong(3);
					String outQName = rs.getString(4);
					int outQReturnCode = rs.getInt(5);
					String outQMessageClass = rs.getString(6);
					String outQLastMessage = rs.getString(7);
					String status = rs.getString(8);
					boolean isSpoolFile = this.getBoolean(rs, 9);
					String outQlastCompletedStep = rs.getString(10);
					Date outQCreateTimestamp = rs.getTimestamp(11);
					JobOutputDTO dto = new JobOutputDTO(outQId, outQName, outQReturnCode, outQMessageClass,
							outQLastMessage, status, isSpoolFile, outQlastCompletedStep, outQCreateTimestamp);
					dto.generatedID = generatedID;
					dto.jobInputGeneratedID = refId;
					jobOutputs.add(dto);
				}
				if (conn.getAutoCommit() == false) {
					conn.commit();
				}
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] { "Could not filter job outputs values " + e.getMessage() });
		}
		return jobOutputs;
	}

	// fetches job inputs by job ids

	private final String SELECT_JOBINPUT_BY_JOB_ID_LIST_QUERY = "select DISTINCT jobinput.* from "
			+ this.getJobInputTable() + " jobinput"
			+ " where jobinput.jobqid in (%s)";

	@Override
	public List<JobInputDTO> filterJobInputByJobIdList(List<Integer> jobIdList) {
		// This builds its placeholders the same way as filterJobOutputByJobIdList, with the same
		// behaviour for an empty list.
		String filterQuery = String.format(SELECT_JOBINPUT_BY_JOB_ID_LIST_QUERY, jobIdList.stream().map(v -> "?").collect(Collectors.joining(", ")));
		List<JobInputDTO> jobInputs = new ArrayList<>();
		try (Connection conn = this.getConnection();) {
			try (PreparedStatement preparedStatement = conn.prepareStatement(filterQuery);) {
				int index = 1;
				for (Integer jobId: jobIdList) {
					preparedStatement.setObject(index++, jobId);
				}

				jobInputs = this.mapJobInputResultSet(preparedStatement);
				if (conn.getAutoCommit() == false) {
					conn.commit();
				}
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] { "Could not filter job inputs values " + e.getMessage() });
		}
		return jobInputs;
	}

	// query fragments for filtered job input searches

	private final String SELECT_JOBINPUTS_FILTER_QUERY = "select ji.* from " + this.getJobInputTable() + " ji ";
	/**
	 * This counts the same rows as the select fragment, so both must take identical filter clauses
	 * appended after the "ji" alias.
	 */
	private final String COUNT_JOBINPUTS_FILTER_QUERY = "select count (ji.id) from " + this.getJobInputTable() + " ji ";
	/**
	 * Newest submissions come first. This fragment must be appended after any filter clauses.
	 */
	private final String ORDER_JOBINPUTS_SUBMIT = " order by jobQSubmitTimestamp desc";

}
