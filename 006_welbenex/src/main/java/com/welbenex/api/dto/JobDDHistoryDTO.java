package com.welbenex.api.dto;

/**
 * One DD statement a job step used: the data set, its file, how it was catalogued and its
 * disposition. generatedID is set once the row is stored.
 */
public class JobDDHistoryDTO {
    /**
     * 0 until setGeneratedID is called after the row is stored; the only mutable field.
     */
    public long generatedID;
    /**
     * An Integer that may be null.
     */
    public final Integer jobId;
    public final String stepName;
    public final String ddName;
    public final String ddDSN;
    public final String filePath;
    public final CatalogType catalogType;
    public final Disposition disposition;
    public final FileType fileType;
    public enum CatalogType { CATLG, UNCATLG, KEEP, DELETE, PASS };
    public enum Disposition { NEW, OLD, SHR, MOD };
    public enum FileType { DISK, TAPE, GDG, TEMPORARY, SYSOUT, DUMMY };

    public JobDDHistoryDTO(Integer jobId, String stepName, String ddName, String ddDSN, String filePath,
            CatalogType catalogType, Disposition disposition, FileType fileType) {
        this.jobId = jobId;
        this.stepName = stepName;
        this.ddName = ddName;
        this.ddDSN = ddDSN;
        this.filePath = filePath;
        this.catalogType = catalogType;
        this.disposition = disposition;
        this.fileType = fileType;
    }

    public void setGeneratedID(long generatedID) {
        this.generatedID = generatedID;
    }
}
