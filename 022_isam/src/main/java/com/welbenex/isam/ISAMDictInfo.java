package com.welbenex.isam;

/**
 * File information filled by {@link ISAM#isisaminfo} and {@link ISAM#isindexinfo(int, ISAMDictInfo, int)}:
 * number of indexes (bit 0x8000 set for a variable-length file), maximum record length and
 * number of record slots.
 */
public class ISAMDictInfo {

    /**
     * Test and mask bit 0x8000 before using this as a count of indexes.
     */
    public int di_nkeys;
    public int di_recsize;
    public long di_nrecords;
}
