/*
 * Models one $$ LST or $$ PUN card, with its queue type, class, disposition, destination, job name
 * and priority, defaulting to CLASS=A, DISP=D and priority 0. A card is built from parsed values,
 * from a QueueCardDTO, or as a default. It is written back out as a DTO, as a parameter map or as
 * "$$ TYPE CLASS=..,DISP=.." text. The isDefaultCard and isInheritedCard flags travel through the
 * DTO but are left out of equals and hashCode. Destinations are resolved by trying each
 * JCLJobInterpreter.JCLLib folder in order, and the first readable file wins.
 */
package com.welbenex.jcl;

import com.welbenex.persistence.dto.QueueCardDTO;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The $$ JCL cards
 */
public class QueueCard {

	public static enum QueueType {
		/**
		 * LST
		 */
		LST,
		/**
		 * PUN
		 */
		PUN;

		/** The queue type of this name (any case), or null. */
		public static QueueType fromString(String name) {
			// Matching ignores case. A null name matches nothing and yields null, because
			// equalsIgnoreCase(null) is false.
			for (QueueType t : values()) if (t.name().equalsIgnoreCase(name)) return t;
			return null;
		}
	}

	public QueueCard() {
		// Default card processing
		this.queueType= QueueType.LST;
		// Stays true only until setQueueType is called, which marks the card as explicitly
		// assigned.
		this.isDefaultCard = true;
	}

	/** A card restored from its stored form. */
	public QueueCard(QueueCardDTO dto) {
		// Enum.valueOf is case-sensitive and throws for unknown names, unlike fromString. Every
		// field is taken from the DTO, replacing the field defaults.
		this.queueType = dto.type == null ? null : QueueType.valueOf(dto.type);
		this.msgClass = dto.msgClass;
		this.disposition = dto.disposition;
		this.destination = dto.destination;
		this.jnm = dto.jnm;
		this.fno = dto.fno;
		this.lst = dto.lst;
		this.priority = dto.priority;
		this.isDefaultCard = dto.isDefaultCard;
		this.isInheritedCard = dto.isInheritedCard;
	}

	/** The PUN card of a job that has none (CLASS=A,DISP=D). */
	public static QueueCard createDefaultPunQueueCard() {
		// The PUN constructor leaves isDefaultCard false, so the flag is set here afterwards.
		QueueCard qc = new QueueCard(QueueType.PUN);
		qc.isDefaultCard = true;
		return qc;
	}

	/** Whether the destination names a handler file in one of the JCL libraries. */
	public static boolean isDestLibraryFilePresent(String destination) {
		// Returns false when the destination or the library list is null; otherwise each folder is
		// tried in order.
		if (destination == null || JCLJobInterpreter.JCLLib == null) return false;
		for (String libFolder : JCLJobInterpreter.JCLLib) {
			if (new File(libFolder + File.separator + destination).canRead()) return true;
		}
		return false;
	}

	public QueueCardDTO toDTO(String stepName) {
		// The type is stored by its enum name so that the DTO constructor's valueOf can read it
		// back.
		return new QueueCardDTO(stepName, queueType == null ? null : queueType.name(), msgClass, disposition, destination,
				jnm, fno, lst, priority, isDefaultCard, isInheritedCard);
	}

	public QueueCard(QueueType queueType) {
		super();
		this.queueType = queueType;
	}

	public QueueCard(String queueType) {
		super();
		// Exact-case name only. Enum.valueOf throws IllegalArgumentException for unknown text and
		// NullPointerException for null.
		this.queueType = QueueType.valueOf(queueType);
	}

	public QueueCard(QueueType queueType, String msgClass,
			String disposition, String destination, String jnm, String fno,
			String lst, int priority) {
		super();
		this.queueType = queueType;
		this.msgClass = msgClass;
		this.disposition = disposition;
		this.destination = destination;
		this.jnm = jnm;
		this.fno = fno;
		this.lst = lst;
		this.priority = priority;
	}

		private QueueType queueType;
		/**
		 * Field initializers run before constructor bodies, so constructors that don't set these
		 * values keep A, D and 0.
		 */
		private String msgClass = "A";
		private String disposition = "D";
		private String destination;
		private String jnm;
		private String fno;
		private String lst;
		private int priority = 0;
		private boolean isDefaultCard;
		private boolean isInheritedCard;

		/** Marks a card taken over from the previous step. */
		public void setIsInheritedCard() {
			isInheritedCard = true;
		}

		public boolean isInheritedCard() {
			return isInheritedCard;
		}

		public boolean isLSTQueue() {
			return queueType == QueueType.LST;
		}

		public boolean isPUNQueue() {
			return queueType == QueueType.PUN;
		}

		public boolean hasLSTParameter() {
			return lst != null;
		}

		/** The part of the spool file names of this queue's output: SYSLST or SYSPCH. */
		public String getSpoolFilePrefix() {
			return queueType == QueueType.PUN ? "SYSPCH" : "SYSLST";
		}

		/** Punch output with DISP=I goes to the reader queue (it is submitted as a job). */
		public boolean spoolFileIsForRDRQueue() {
			return queueType == QueueType.PUN && "I".equalsIgnoreCase(disposition);
		}

		/** The destination's handler file in the JCL libraries. */
		public File getDestLibraryFile() {
			// When JCLLib is null, the empty list makes the lookup below throw.
			return getDestLibraryFile(JCLJobInterpreter.JCLLib == null ? new java.util.ArrayList<>() : Arrays.asList(JCLJobInterpreter.JCLLib));
		}

		public String getMsgClass() {
			return msgClass;
		}
		public void setMsgClass(String msgClass) {
			this.msgClass = msgClass;
		}
		public String getDisposition() {
			return disposition;
		}
		public void setDisposition(String disposition) {
			this.disposition = disposition;
		}
		public String getDestination() {
			return destination;
		}
		public void setDestination(String destination) {
			this.destination = destination;
		}
		public String getJnm() {
			return jnm;
		}
		public void setJnm(String jnm) {
			this.jnm = jnm;
		}
		public String getFno() {
			return fno;
		}
		public void setFno(String fno) {
			this.fno = fno;
		}
		public String getLst() {
			return lst;
		}
		public void setLst(String lst) {
			this.lst = lst;
		}
		public int getPriority() {
			return priority;
		}
		public void setPriority(String priority) {
			// Parses decimal text. Non-numeric or null input throws NumberFormatException.
			this.priority = Integer.valueOf(priority).intValue();
		}
		public void setPriority(Integer priority) {
			// A null Integer throws NullPointerException when it is unboxed.
			this.priority = priority;
		}
		public QueueType getQueueType() {
			return queueType;
		}
		public void setQueueType(String queueType) {
			this.queueType = QueueType.valueOf(queueType);
			// Setting any type, even LST again, clears the default flag.
			this.isDefaultCard = false;
		}
		public void setQueueType(QueueType queueType) {
			this.queueType = queueType;
			this.isDefaultCard = false;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			QueueCard lstCard = (QueueCard) o;
			// Because the two flags are left out, a default card equals an explicit $$ LST
			// CLASS=A,DISP=D card.
			return priority == lstCard.priority &&
					queueType == lstCard.queueType &&
					msgClass.equals(lstCard.msgClass) &&
					disposition.equals(lstCard.disposition) &&
					Objects.equals(destination, lstCard.destination) &&
					Objects.equals(jnm, lstCard.jnm) &&
					Objects.equals(fno, lstCard.fno) &&
					Objects.equals(lst, lstCard.lst);
		}

		/**
		 * If this is the default $$ LST,,A,D card
		 * @return true if not assigned from a submitted job
		 */
		public boolean isDefaultCard() {
			return isDefaultCard;
		}

		public Map<String, String> createParameterMap() {
			Map<String, String> parameterMap = new HashMap<>();
			parameterMap.put("JNM", jnm);
			parameterMap.put("MSGCLASS", msgClass);
			// PRI holds the decimal text of the priority, and JNM may map to null. DEST, FNO and
			// LST are not included.
			parameterMap.put("PRI", String.valueOf(priority));
			parameterMap.put("DISP", disposition);
			if (queueType != null) {
				parameterMap.put("TYPE", queueType.toString());
			}
			return parameterMap;
		}

		public File getDestLibraryFile(List<String> libFolders) {
			for (String libFolder : libFolders) {
				String path = libFolder + File.separator + destination;
				File file = new File(path);
				if (file.canRead()) return file;
			}
			// Also reached when the list is empty.
			throw new IllegalArgumentException("Could not find the destination file library: " + destination);
		}

		public String getRepresentation() {
			StringBuffer sb = new StringBuffer();
			// For example, type PUN, class B, disposition I, JNM JOB1 and destination PRT1 give
			// "$$ PUN CLASS=B,DISP=I,JNM=JOB1,DEST=(,PRT1)". A null queue type throws
			// NullPointerException here.
			sb.append("$$ " + getQueueType().name() + " ");
			sb.append("CLASS="+getMsgClass());
			sb.append(",DISP="+getDisposition());
			if(getJnm() != null) {
				sb.append(",JNM="+getJnm());
			}
			if(getDestination() != null) {
				sb.append(",DEST=(,"+getDestination()+")");
			}
			return sb.toString();
		}

		@Override
		public int hashCode() {
			// Uses the same fields as equals, so equal cards always hash alike.
			return Objects.hash(queueType, msgClass, disposition, destination, jnm, fno, lst, priority);
		}

		@Override
		public String toString() {
			return "LSTCard{" +
					"queueType=" + queueType +
					", msgClass='" + msgClass + '\'' +
					", disposition='" + disposition + '\'' +
					", destination='" + destination + '\'' +
					", jnm='" + jnm + '\'' +
					", fno='" + fno + '\'' +
					", lst='" + lst + '\'' +
					", priority=" + priority +
					'}';
		}

}
