/*
 * Carries one queue card of a step. The constructor fills the card's own values, while
 * generatedID, jobOutputGeneratedID and jobId stay 0 until assigned afterwards. The two flags tell
 * a default card and an inherited card apart from one given for the step.
 */
package com.welbenex.persistence.dto;

/**
 * The dto to store a POWER queue card (LST/PUN) of a step assignment
 */
public class QueueCardDTO {

    public String stepName;
    public String type;
    public String msgClass;
    public String disposition;
    public String destination;
    public String jnm;
    public String fno;
    public String lst;
    public int priority;
    public boolean isDefaultCard;
    public boolean isInheritedCard;
    /**
     * The three id fields are not constructor arguments, so a fresh card has 0 in each.
     */
    public long generatedID;
    public long jobOutputGeneratedID;
    public int jobId;

    public QueueCardDTO(String stepName, String type, String msgClass, String disposition, String destination, String jnm, String fno, String lst, int priority, boolean isDefaultCard, boolean isInheritedCard) {
        this.stepName = stepName;
        this.type = type;
        this.msgClass = msgClass;
        this.disposition = disposition;
        this.destination = destination;
        this.jnm = jnm;
        this.fno = fno;
        this.lst = lst;
        this.priority = priority;
        this.isDefaultCard = isDefaultCard;
        this.isInheritedCard = isInheritedCard;
    }

    /**
     * Plain accessor over the public field, for code that needs a getter.
     */
    public long getJobOutputGeneratedID() {
        return jobOutputGeneratedID;
    }
}
