package com.welbenex.persistence.dto;

import java.util.Date;

/**
 * The dto of a console message stored in the database
 */
public class ConsoleMessageDTO {

    public long id;
    public String text;
    public String nodeId;
    public Date createdAt;

    /**
     * The Date is kept as given, not copied.
     */
    public ConsoleMessageDTO(long id, String text, String nodeId, Date createdAt) {
        this.id = id;
        this.text = text;
        this.nodeId = nodeId;
        this.createdAt = createdAt;
    }
}
