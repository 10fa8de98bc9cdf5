package com.welbenex.ebp;

import com.welbenex.api.dto.ResourceLockUIDTO;
import com.welbenex.persistence.JobPersistenceDB;
import com.welbenex.persistence.dto.ResourceLockDTO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A lock (ENQ) of a data set or job name by a job: shared (SHR) locks of several jobs may stand
 * together, an exclusive (EXC) lock stands alone. The table of held locks is AllResources, one
 * entry per data set and job; with plex data locking the locks are also kept in the database so
 * that the other nodes see them.
 */
public class Resource {

	public enum LockType { SHR, EXC }

	public enum Term { SHORT, LONG }

	/** The resources a job needs, by data set name. */
	public static class ResourceGroup extends ConcurrentHashMap<String, Resource> {
		private static final long serialVersionUID = 1L;
	}

	public static class ResourceList extends ArrayList<Resource> {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Keyed by dsn + "/" + jobId, so a second lock by the same job on the same data set replaces
	 * the first entry.
	 */
	public static final Map<String, Resource> AllResources = new ConcurrentHashMap<>();

	private final String dsn;
	private LockType intent;
	private final Integer jobId;
	private final Term term;

	public Resource(String dsn, LockType intent, Integer jobId, Term term) {
		this.dsn = dsn;
		this.intent = intent;
		this.jobId = jobId;
		this.term = term;
	}

	public String getDSN() {
		return dsn;
	}

	public LockType getIntent() {
		return intent;
	}

	public void setIntent(LockType intent) {
		this.intent = intent;
	}

	public Integer getJobID() {
		return jobId;
	}

	private String key() {
		return dsn + "/" + jobId;
	}

	public String repr() {
		return "<resource><dsn>" + dsn + "</dsn><intent>" + intent + "</intent><jobid>" + jobId
				+ "</jobid><term>" + term + "</term></resource>";
	}

	public ResourceLockUIDTO toUIDTO() {
		return new ResourceLockUIDTO(dsn, jobId, intent.name(), term.name(), EBPConfig.getNodeID(), 1);
	}

	public static Resource fromDTO(ResourceLockDTO dto) {
		return new Resource(dto.resourceDSN, LockType.valueOf(dto.resourceIntent), dto.resourceJobID,
				Term.valueOf(dto.resourceTerm));
	}

	/**
	 * A job never conflicts with itself, and two SHR locks never conflict. For example, SHR by job
	 * 5 and EXC by job 7 on one data set conflict, but SHR and EXC both by job 5 do not.
	 */
	private static boolean conflicts(Resource held, Resource wanted) {
		return held.dsn.equals(wanted.dsn) && !Objects.equals(held.jobId, wanted.jobId)
				&& (held.intent == LockType.EXC || wanted.intent == LockType.EXC);
	}

	private static JobPersistenceDB plexStore() {
		return EBPConfig.isEBPPlexDataLockEnabled() ? JobPersistenceDB.getInstance() : null;
	}

	/**
	 * Takes the lock when no other job holds a conflicting one.
	 * @return true when the lock is held now
	 */
	public static synchronized boolean canLockResource(Resource wanted) {
		// The local table is checked first, then the database; the database row is written before
		// the local entry.
		for (Resource held : AllResources.values()) {
			if (conflicts(held, wanted)) return false;
		}
		JobPersistenceDB db = plexStore();
		if (db != null) {
			for (ResourceLockDTO dto : db.getAllResources()) {
				if (conflicts(fromDTO(dto), wanted)) return false;
			}
			db.insertResourceLock(new ResourceLockDTO(wanted.dsn, wanted.jobId, EBPConfig.getNodeID(),
					wanted.intent.name(), 1, wanted.term.name()));
		}
		AllResources.put(wanted.key(), wanted);
		return true;
	}

	/**
	 * Takes all the locks, or none of them.
	 */
	public static synchronized boolean canLockResource(ResourceList wanted) {
		// On the first lock that cannot be taken, the locks this call already took are released,
		// locally and in the database.
		List<Resource> taken = new ArrayList<>();
		for (Resource aResource : wanted) {
			if (!canLockResource(aResource)) {
				taken.forEach(Resource::releaseResource);
				return false;
			}
			taken.add(aResource);
		}
		return true;
	}

	/**
	 * @return true when the lock could not be taken (DDCard.lock: true = failed)
	 */
	public static boolean lockResource(String dsn, LockType intent, int jobId) {
		// The result is inverted: true means the lock was not taken. Locks taken here are always
		// SHORT.
		return !canLockResource(new Resource(dsn, intent, jobId, Term.SHORT));
	}

	public static synchronized void releaseResource(Resource resource) {
		releaseResource(resource.dsn, resource.jobId);
	}

	/**
	 * The database release runs even when there is no local entry; the result tells only whether
	 * the local entry existed.
	 */
	public static synchronized boolean releaseResource(String dsn, int jobId) {
		JobPersistenceDB db = plexStore();
		if (db != null) {
			db.releaseResources(jobId, dsn);
		}
		return AllResources.remove(dsn + "/" + jobId) != null;
	}

	/**
	 * @return the released data sets, each after a "~"
	 */
	public static synchronized String releaseAllResources(Integer jobId) {
		// For example, job 7 holding A.B and C.D gives "~A.B~C.D", in map order rather than lock
		// order.
		StringBuilder released = new StringBuilder();
		Iterator<Map.Entry<String, Resource>> iter = AllResources.entrySet().iterator();
		while (iter.hasNext()) {
			Resource resource = iter.next().getValue();
			if (Objects.equals(resource.jobId, jobId)) {
				iter.remove();
				released.append('~').append(resource.dsn);
			}
		}
		JobPersistenceDB db = plexStore();
		// With a null jobId, local entries with a null job are removed but the database is left
		// untouched.
		if (db != null && jobId != null) {
			db.releaseResources(jobId);
		}
		return released.toString();
	}

	/**
	 * @return the locks held by the job, as repr() texts one after the other
	 */
	public static String listAllResources(Integer jobId) {
		StringBuilder list = new StringBuilder();
		for (Resource resource : AllResources.values()) {
			if (Objects.equals(resource.jobId, jobId)) {
				list.append(resource.repr());
			}
		}
		return list.toString();
	}

	/**
	 * The iterator of a ConcurrentHashMap does not throw when locks change while it runs; it may
	 * or may not show those changes.
	 */
	public static Iterator<Map.Entry<String, Resource>> LockedResourceIter() {
		return AllResources.entrySet().iterator();
	}

	/**
	 * Clears only the local table; database rows stay.
	 */
	public static synchronized void ReleaseAll() {
		AllResources.clear();
	}
}
