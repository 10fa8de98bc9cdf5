/*
 * Holds one audit entry for a changed property key: who changed it and in which groups, the old
 * and new value, and when.
 */
package com.welbenex.persistence.dto;

import java.util.Date;

/**
 * The dto to store a change of an ebp.properties key (audit log)
 */
public class PropertyChangeLogDTO {

    public String userName;
    public String userGroups;
    public String propertyName;
    public String oldValue;
    public String newValue;
    public Date updateTimestamp;
    /**
     * Not set by the constructor; it stays 0 until assigned after the entry is created.
     */
    public long generatedID;

    public PropertyChangeLogDTO(String userName, String userGroups, String propertyName, String oldValue, String newValue, Date updateTimestamp) {
        this.userName = userName;
        this.userGroups = userGroups;
        this.propertyName = propertyName;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.updateTimestamp = updateTimestamp;
    }
}
