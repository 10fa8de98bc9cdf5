package com.welbenex.jcl;

import java.io.File;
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
		PUN
	}

	public QueueCard() {
		// Default card processing
		this.queueType= QueueType.LST;
		// Only this constructor marks the card as default; setQueueType clears the flag.
		this.isDefaultCard = true;
	}

	public QueueCard(QueueType queueType) {
		super();
		this.queueType = queueType;
	}

	public QueueCard(String queueType) {
		super();
		// Throws IllegalArgumentException unless the text is exactly LST or PUN; null throws
		// NullPointerException.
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
		 * Defaults give the card CLASS=A,DISP=D when no values are set.
		 */
		private String msgClass = "A";
		private String disposition = "D";
		private String destination;
		private String jnm;
		private String fno;
		private String lst;
		private int priority = 0;
		private boolean isDefaultCard;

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
			// Throws NumberFormatException on non-numeric text.
			this.priority = Integer.valueOf(priority).intValue();
		}
		public void setPriority(Integer priority) {
			// Unboxing throws NullPointerException on a null argument.
			this.priority = priority;
		}
		public QueueType getQueueType() {
			return queueType;
		}
		public void setQueueType(String queueType) {
			this.queueType = QueueType.valueOf(queueType);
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
			// msgClass and disposition are compared with equals directly, so they must be non-null
			// here; isDefaultCard is not part of equality.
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
			parameterMap.put("PRI", String.valueOf(priority));
			parameterMap.put("DISP", disposition);
			// JNM may map to null; TYPE is left out entirely when no queue type is set.
			if (queueType != null) {
				parameterMap.put("TYPE", queueType.toString());
			}
			return parameterMap;
		}

		public File getDestLibraryFile(List<String> libFolders) {
			// Folders are tried in list order and the first readable match wins.
			for (String libFolder : libFolders) {
				String path = libFolder + File.separator + destination;
				File file = new File(path);
				if (file.canRead()) return file;
			}
			throw new IllegalArgumentException("Could not find the destination file library: " + destination);
		}

		public String getRepresentation() {
			StringBuffer sb = new StringBuffer();
			// Example: LST card with job PAY and destination PRT1 gives "$$ LST
			// CLASS=A,DISP=D,JNM=PAY,DEST=(,PRT1)". Requires a non-null queue type.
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
			// Uses the same fields as equals, keeping equal cards with equal hashes.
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
