package com.welbenex.persistence.dto;

import java.util.Date;

/**
 * The dto of the properties of a GDG base (limit, EMPTY and SCRATCH flags)
 */
public class GDGPropsDTO {

    public String filename;
    /**
     * The limit is 255 unless set; every other field starts as null.
     */
    public Integer gdgLimit = 255;
    public Boolean emptyFlag;
    public Boolean scratchFlag;
    public Date createdDate;
    public Date lastModified;
    public Date expirationDate;
}
