/*
 * Holds one name/value property of a job input as an immutable record: the four fields are final,
 * set once by the constructor and read only through getters.
 */
package com.welbenex.persistence.dto;

/**
 * The dto of a name/value property of a job input
 */
public class JobPropertyDTO {

    private final long id;
    private final long refJobInputId;
    /**
     * Nothing checks the name or value, so null strings pass through unchanged.
     */
    private final String propName;
    private final String propValue;

    public JobPropertyDTO(long id, long refJobInputId, String propName, String propValue) {
        this.id = id;
        this.refJobInputId = refJobInputId;
        this.propName = propName;
        this.propValue = propValue;
    }

    public long getId() {
        return id;
    }

    public long getRefJobInputId() {
        return refJobInputId;
    }

    public String getPropName() {
        return propName;
    }

    public String getPropValue() {
        return propValue;
    }
}
