package com.welbenex.isam;

/**
 * Record buffer passed to and filled by the ISAM calls. For a read, the record is copied into
 * {@link #data}; for a write, {@link #data} is the record (the length of a variable-length
 * record is {@link ISAM#isreclen}).
 */
public class ISAMRecord {

    public final byte[] data;

    public ISAMRecord(final byte[] data) {
        // The array is kept as given, so reads fill the caller's array, and it must be long enough
        // for the record.
        this.data = data;
    }
}
