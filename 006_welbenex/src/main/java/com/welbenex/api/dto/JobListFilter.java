/*
 * Turns the query parameters of a job listing into three kinds of filter: an SQL WHERE fragment
 * with ? placeholders over the ji and jo tables, an in-memory Predicate over JobInput, and a
 * Predicate over JobOutput for return code and spool queue. Relative time values such as "30m",
 * "2h" or "7d" are matched by DATE_AND_DURATION_FILTER_PATTERN. parseDateFilter and parseDuration
 * then turn them into a cutoff Date or a Duration. The has... and get...As... pairs expose the
 * same parsed values that the SQL placeholders for those filters stand for. All filter fields are
 * final and set once by the constructor; only sortBy and sortDirection can change afterwards.
 */
package com.welbenex.api.dto;

import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;
import com.welbenex.jcl.QueueCard;
import com.welbenex.security.SqlAllowlist;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JobListFilter {
	/**
	 * An optional comparison character followed by a single digit that may be negative, so ">3",
	 * "<1" and "-2" match but "10" does not.
	 */
	public static final Pattern STATUS_CODE_PATTERN = Pattern.compile("([>|<])?(-?\\d)");
	/**
	 * A whole number followed by a lower-case unit m, h or d (minutes, hours, days). Matching is
	 * case-sensitive, so a value like "2H" fails and that filter is skipped everywhere below.
	 */
	public static final Pattern DATE_AND_DURATION_FILTER_PATTERN = Pattern.compile("(\\d+)([m|h|d])");
	public final Integer id;
	public final String name;
	public final String propertyClass;
	public final String initiator;
	public final String status;
	public final String statuscode;
	public final String statusMessage;
	public final String user;
	public final String added;
	public final String started;
	public final String finished;
	public final String duration;
	public final String queue;
	public final String disposition;
	public final Integer priority;
	public final Integer numberOfJobs;
	public final String nodeID;
	public final Integer start;
	public final Integer size;
	// optional ORDER BY of the job list: a field name of this filter and ASC or DESC
	public String sortBy = null;
	public String sortDirection = null;
	/**
	 * Maps lower-case sort keys to qualified columns of the ji and jo aliases, so the ORDER BY
	 * column comes from this fixed set of values rather than from request text.
	 */
	private static final Map<String, String> SORT_COLUMNS = Map.ofEntries(
			Map.entry("id", "ji.jobQId"), Map.entry("name", "ji.jobQName"),
			Map.entry("propertyclass", "ji.jobQClass"), Map.entry("initiator", "ji.jobQClass"),
			Map.entry("status", "ji.status"), Map.entry("statuscode", "jo.outqreturncode"),
			Map.entry("statusmessage", "ji.jobQLastMessage"), Map.entry("user", "ji.jobOwnerUser"),
			Map.entry("added", "ji.jobQSubmitTimestamp"), Map.entry("started", "ji.jobQInitiatedTimestamp"),
			Map.entry("finished", "ji.jobQCompletedTimestamp"), Map.entry("queue", "jo.outQName"),
			Map.entry("disposition", "ji.jobDisposition"), Map.entry("priority", "ji.jobPriority"),
			Map.entry("nodeid", "ji.nodeID"));


	public JobListFilter(
			Integer id,
			String name,
			String propertyClass,
			String initiator,
			String status,
			String statuscode,
			String statusmsg,
			String user,
			String added,
			String started,
			String finished,
			String duration,
			String queue,
			String disposition,
			Integer priority,
			Integer numberOfJobs,
			String nodeID,
			Integer start,
			Integer size) {
		this.id = id;
		this.name = name;
		this.propertyClass = propertyClass;
		this.initiator = initiator;
		this.status = status;
		this.statuscode = statuscode;
		this.statusMessage = statusmsg;
		this.user = user;
		this.added = added;
		this.started = started;
		this.finished = finished;
		this.duration = duration;
		this.queue = queue;
		this.disposition = disposition;
		this.priority = priority;
		this.numberOfJobs = numberOfJobs;
		this.nodeID = nodeID;
		this.start = start;
		this.size = size;
	}

	/**
	 * With every field null, getJobInputFilter accepts everything, getJobInputFilterCondition
	 * returns an empty string and getJobOutputFilters returns null.
	 */
	public static JobListFilter empty() {
		return new JobListFilter(null, null, null, null, null, null, null, null, null, null, null, null, null,
				null, null, null, null, null, null);
	}

	public String getJobInputFilterSortBy() {
		// Passes sortBy and the allowed keys to SqlAllowlist.column, then looks that result up in
		// SORT_COLUMNS to get the column text.
		return SORT_COLUMNS.get(SqlAllowlist.column(sortBy, SORT_COLUMNS.keySet()));
	}

	public Predicate<JobInput> getJobInputFilter(){
		// In-memory counterpart of the SQL fragment from getJobInputFilterCondition. It collects
		// one predicate per set field and ANDs them.
		List<Predicate<JobInput>> filters = new ArrayList<>();
		if(hasId()) {
			// hasId treats zero and negative ids as unset, so they add no predicate.
			filters.add(ji -> ji.getJobId().equals(id));
		}
		if(name != null) {
			// Case-insensitive prefix match, e.g. name "pay" keeps a job named PAYROLL1.
			filters.add(ji -> ji.getJobName().toLowerCase().startsWith(name.toLowerCase()));
		}
		if(propertyClass != null && !propertyClass.isEmpty()) {
			// Comma-separated list, compared exactly and case-sensitively with no trimming, so
			// "A,B" keeps class A or B but "A, B" looks for " B".
			var propertyClassList = Arrays.asList(propertyClass.split(","));
		    filters.add(ji -> propertyClassList.contains(ji.getClassName()));
		}
		if(this.initiator != null) {
			filters.add(ji -> initiator.equalsIgnoreCase(ji.getClassName()));
		}
		if(this.disposition != null) {
			filters.add(ji -> ji.getJobDisposition().name().equalsIgnoreCase(this.disposition));
		}
		if(this.user != null) {
			filters.add(ji -> this.user.equalsIgnoreCase(ji.getOwnerUser()));
		}
		if(this.status != null) {
			filters.add(ji -> this.status.equalsIgnoreCase(ji.getStatus()));
		}
		if(this.statuscode != null) {
			// Only the finished state is checked here; the return code itself is tested by
			// getJobOutputFilters.
			filters.add(ji -> ji.isJobFinished());
		}
		if(this.statusMessage != null) {
			filters.add(ji -> ji.badMessage() != null && ji.badMessage().contains(this.statusMessage));
		}
		if(queue != null && queue.equalsIgnoreCase("RDR")) {
			filters.add(ji -> ji.isOnLeave() || ji.isHeld() || ji.isQueued() || ji.isRunning());
		}
		if(disposition != null) {
			filters.add(ji -> disposition.equalsIgnoreCase(ji.getJobDisposition().name()));
		}
		if(added != null) {
			// A value that does not fit the pattern adds no predicate, and a digit run beyond int
			// range makes Integer.parseInt throw NumberFormatException. Example: "30m" parses to
			// 30 and M, giving a cutoff 30 minutes before now, and only jobs submitted after it
			// remain.
			Matcher matcher = DATE_AND_DURATION_FILTER_PATTERN.matcher(added);
			if(matcher.matches()) {
				Date parsedDate = parseDateFilter(Integer.parseInt(matcher.group(1)), 
						ChronoUnits.valueOf(matcher.group(2).toUpperCase()));
				filters.add(ji -> ji.getSubmitTimestamp()!= null && ji.getSubmitTimestamp().after(parsedDate));
			}
		}
		if(started != null) {
			Matcher matcher = DATE_AND_DURATION_FILTER_PATTERN.matcher(started);
			if(matcher.matches()) {
				Date parsedDate = parseDateFilter(Integer.parseInt(matcher.group(1)), 
						ChronoUnits.valueOf(matcher.group(2).toUpperCase()));
				filters.add(ji -> ji.getInitiatedTimestamp()!= null && ji.getInitiatedTimestamp().after(parsedDate));
			}
		}
		if(finished != null) {
			Matcher matcher = DATE_AND_DURATION_FILTER_PATTERN.matcher(finished);
			if(matcher.matches()) {
				Date parsedDate = parseDateFilter(Integer.parseInt(matcher.group(1)), 
						ChronoUnits.valueOf(matcher.group(2).toUpperCase()));
				filters.add(ji -> ji.getCompletedTimestamp() != null && ji.getCompletedTimestamp().after(parsedDate));
			}
		}
		if(duration != null) {
			Matcher matcher = DATE_AND_DURATION_FILTER_PATTERN.matcher(duration);
			if(matcher.matches()) {
				Duration durationFilter = parseDuration(Integer.parseInt(matcher.group(1)), 
						ChronoUnits.valueOf(matcher.group(2).toUpperCase()));
				// compareTo >= 1 means the filter duration is the larger one, so only jobs that
				// ran for strictly less than it pass: "1h" keeps a 59-minute job and drops a
				// 60-minute one.
				filters.add(ji -> ji.getDurationOfExecution()!=null && 
						durationFilter.compareTo(ji.getDurationOfExecution())>=1);
			}
		}
		if(priority != null) {
			filters.add(ji-> ji.getPriority() == priority);
		}
		if(nodeID != null) {
			filters.add(ji->Objects.equals(ji.getNodeID(), nodeID));
		}
		if(filters.isEmpty()) {
			return x -> true;
		}
		// Reducing from an always-true identity ANDs the list in order; Predicate.and
		// short-circuits, so later checks are skipped once one fails.
		return filters.stream().reduce(x -> true, Predicate::and);
	}

	public boolean hasId() {
		return id != null && id > 0;
	}
	   /**
	    * Status code keys that getJobInputFilterCondition turns into comparison text on
	    * jo.outqreturncode, e.g. GT_ZERO appends "> 0".
	    */
	   static Map<String, String> statusCodeMap = new HashMap<>();

	    static {
	    	statusCodeMap.put("GT_ZERO", "> 0");
	    	statusCodeMap.put("LT_ZERO", "< 0");
	    	statusCodeMap.put("NOT_EQ_ZERO", "!= 0");
	    	statusCodeMap.put("EQ_MIN_2", "= -2");
	    	statusCodeMap.put("EQ_ZERO", "= 0");
	    	statusCodeMap.put("LT_MIN_1", "< -1");
	    }
	public String getJobInputFilterCondition() {
		// Each condition is appended with a leading "and" and, where it binds a value, a ?
		// placeholder. The placeholders appear in the order of these if blocks, so values have to
		// be bound in that same order.
		StringBuilder builder  = new StringBuilder();
		if(hasId()) {
			builder.append("and ji.jobQId = ? ");
		}
		if(name != null) {
			builder.append("and lower(ji.jobQName) like lower(?) ");
		}
		if(propertyClass != null && !propertyClass.isEmpty()) {
			// Emits one placeholder per list entry: "A,B,C" yields "and (ji.jobQClass = ? or
			// ji.jobQClass = ? or ji.jobQClass = ? )".
			String[] propertyClasses = propertyClass.split(",");
			builder.append("and (ji.jobQClass = ? ");
			for(int i = 0; i < propertyClasses.length-1;i++) {
				builder.append("or ji.jobQClass = ? ");
			}
			builder.append(")");
		}
		if(this.initiator != null) {
			builder.append("and ji.jobQClass = ? ");
		}
		if(this.disposition != null) {
			builder.append("and ji.jobDisposition = ? ");
		}
		if(this.user != null) {
			builder.append("and lower(ji.jobOwnerUser) like lower(?) ");
		}
		if(this.status != null) {
			builder.append("and ji.status = ? ");
		}
		if(this.statuscode != null) {
			// Any status code limits rows to these states. Only the keys in statusCodeMap add a
			// return-code comparison; other codes such as ">3" add no return-code condition here.
			builder.append("and ji.status in('CANCELED','ABORTED','TERMINATED','LEAVE') ");
			if(statusCodeMap.containsKey(statuscode)) {
				builder.append("and jo.outqreturncode "+statusCodeMap.get(statuscode)+" ");
			}
		}
		if(this.statusMessage != null) {
			builder.append("and (ji.jobQLastMessage is not null and lower(ji.jobQLastMessage) like lower(?) ) ");
		}
		if(queue != null && queue.equalsIgnoreCase("RDR")) {
			builder.append("and ji.status in('LEAVE','HELD','QUEUED','RUNNING') ");
		}
		if(hasAdded()) {
			builder.append("and (ji.jobQSubmitTimestamp is not null and ji.jobQSubmitTimestamp >= ? ) ");
		}
		if(hasStarted()) {
			builder.append("and (ji.jobQInitiatedTimestamp is not null and ji.jobQInitiatedTimestamp >= ? ) ");
		}
		if(hasFinished()) {
			builder.append("and (ji.jobQCompletedTimestamp is not null and ji.jobQCompletedTimestamp >= ? ) ");
		}
		if(priority != null) {
			builder.append("and jobPriority = ? ");
		}
		if(nodeID != null) {
			builder.append("and nodeID = ? ");
		}
		if(hasDuration()) {
			// The interval is in whole minutes from Duration.toMinutes, so "2h" becomes interval
			// '120' minute and "1d" becomes '1440'.
			var durationFilter = getDurationAsDuration();
			builder.append("and (ji.jobQInitiatedTimestamp is not null and ji.jobQCompletedTimestamp is not null  and " +
			"ji.jobqcompletedtimestamp - ji.jobqinitiatedtimestamp< interval '"+durationFilter.toMinutes()+"' minute ) ");
		}
		if(!builder.toString().isEmpty()) {
			// replaceFirst removes the leading "and" of the first condition: name plus status give
			// " WHERE  lower(ji.jobQName) like lower(?) and ji.status = ? ". With no conditions
			// the empty builder text is returned and no WHERE is added.
			return " WHERE ".concat(builder.toString().replaceFirst("and", ""));
		}
		return builder.toString();
	}
	/**
	 * hasFinished, hasAdded, hasStarted and hasDuration gate both the SQL placeholders and the
	 * get...As... conversions, so a value that does not match the pattern is ignored rather than
	 * parsed.
	 */
	public boolean hasFinished() {
		return finished != null && DATE_AND_DURATION_FILTER_PATTERN.matcher(finished).matches();
	}
	
	public Date getFinishedAsDate() {
		if(hasFinished()) {
			Matcher matcher = DATE_AND_DURATION_FILTER_PATTERN.matcher(finished);
			// matches() has to run before group() can be read; its result is not needed here
			// because hasFinished already proved the match.
			matcher.matches();
			return parseDateFilter(Integer.parseInt(matcher.group(1)), 
					ChronoUnits.valueOf(matcher.group(2).toUpperCase()));
		}
		return null;
	}
	
	public boolean hasAdded() {
		return added != null && DATE_AND_DURATION_FILTER_PATTERN.matcher(added).matches();
	}
	
	public Date getAddedAsDate() {
		if(hasAdded()) {
			Matcher matcher = DATE_AND_DURATION_FILTER_PATTERN.matcher(added);
			matcher.matches();
			return parseDateFilter(Integer.parseInt(matcher.group(1)), 
					ChronoUnits.valueOf(matcher.group(2).toUpperCase()));
		}
		return null;
	}
	
	public boolean hasStarted() {
		return started!= null && DATE_AND_DURATION_FILTER_PATTERN.matcher(started).matches();
	}
	
	public Date getStartedAsDate() {
		if(hasStarted()) {
			Matcher matcher = DATE_AND_DURATION_FILTER_PATTERN.matcher(started);
			if(matcher.matches()) {
				return parseDateFilter(Integer.parseInt(matcher.group(1)), 
					ChronoUnits.valueOf(matcher.group(2).toUpperCase()));
			}
		}
		return null;
	}
	
	public boolean hasDuration() {
		return duration != null && DATE_AND_DURATION_FILTER_PATTERN.matcher(duration).matches();
	}
	public Duration getDurationAsDuration() {
		if(hasDuration()) {
			Matcher matcher = DATE_AND_DURATION_FILTER_PATTERN.matcher(duration);
			matcher.matches();
			if(matcher.matches()) {
			return parseDuration(Integer.parseInt(matcher.group(1)), 
					ChronoUnits.valueOf(matcher.group(2).toUpperCase()));
			}
		}
		return null;
	}
	/**
	 * Returns null when neither queue nor statuscode is set. It also returns null when the queue
	 * is neither LST nor PUN and no status code is given.
	 */
	public Predicate<JobOutput> getJobOutputFilters(){
		if(statuscode != null || queue != null) {
			var filters = new ArrayList<Predicate<JobOutput>>();
			if(queue != null) {
				if(queue.equalsIgnoreCase(QueueCard.QueueType.LST.name())) {
					// LST also accepts outputs that are themselves spool files.
					filters.add(jo -> jo.hasQueueSpoolFiles(QueueCard.QueueType.LST) || jo.getIsSpoolFile());
				}
				if(queue.equalsIgnoreCase(QueueCard.QueueType.PUN.name())) {
					filters.add(jo -> jo.hasQueueSpoolFiles(QueueCard.QueueType.PUN));
				}
			}
			if(statuscode == null && filters.isEmpty()) {
				return null;
			}
			// A null status code becomes an empty string, which does not match, so only the queue
			// filters apply; a code like GT_ZERO also fails to match and adds nothing here.
			Matcher matcher = STATUS_CODE_PATTERN.matcher(Objects.toString(statuscode,""));
			if(matcher.matches()) {
				var sign = matcher.group(1);
				// ">3" gives sign ">" and value 3 and keeps return codes above 3, while "-2" has
				// no sign and keeps exactly -2. Any sign other than ">" selects the less-than
				// test.
				int value = Integer.valueOf(matcher.group(2));
				if(sign != null) {
					if(sign.equals(">")) {
						filters.add(jo -> jo.getReturnCode() > value);
					}else {
						filters.add(jo -> jo.getReturnCode() < value);
					}
				}else {
					filters.add(jo -> jo.getReturnCode() ==value );
				}
			}
			return filters.stream().reduce(x -> true, Predicate::and);
		}
		return null;
	}
	/**
	 * Unit letters of the pattern, upper-cased before lookup with valueOf.
	 */
	private enum ChronoUnits{
		H,D,M
	}
	/**
	 * Every constant has a branch; only a null chronoUnit reaches the final return null.
	 */
	private Duration parseDuration(int duration, ChronoUnits chronoUnit) {
		if(chronoUnit == ChronoUnits.D) {
			return Duration.of(duration, ChronoUnit.DAYS);
		}else if (chronoUnit == ChronoUnits.H) {
			return Duration.of(duration, ChronoUnit.HOURS);
		}else if (chronoUnit == ChronoUnits.M) {
			return Duration.of(duration, ChronoUnit.MINUTES);
		}
		return null;
	}
	public Date parseDateFilter(int amountToRemove,ChronoUnits chronoUnit) {
		// Counts back from the current time in the default time zone: amountToRemove 2 with D
		// gives now minus two days. Calendar.add carries into larger fields, so 90 with M moves
		// back across an hour boundary.
		Calendar cal = Calendar.getInstance();
		int removeAmount = amountToRemove * -1;
		if(chronoUnit.equals(ChronoUnits.D)) {
			cal.add(Calendar.DAY_OF_MONTH, removeAmount);
		}
		if(chronoUnit.equals(ChronoUnits.H)) {
			cal.add(Calendar.HOUR, removeAmount);
		}
		if(chronoUnit.equals(ChronoUnits.M)) {
			cal.add(Calendar.MINUTE, removeAmount);
		}
		return cal.getTime();
	}
	public Integer getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getPropertyClass() {
		return propertyClass;
	}
	public String getInitiator() {
		return initiator;
	}
	public String getStatus() {
		return status;
	}
	public String getStatuscode() {
		return statuscode;
	}
	public String getUser() {
		return user;
	}
	public String getAdded() {
		return added;
	}
	public String getStarted() {
		return started;
	}
	public String getFinished() {
		return finished;
	}
	public String getDuration() {
		return duration;
	}
	public String getQueue() {
		return queue;
	}
	public String getDisposition() {
		return disposition;
	}
	public Integer getPriority() {
		return priority;
	}
	public String getNodeID() {
		return nodeID;
	}



}
