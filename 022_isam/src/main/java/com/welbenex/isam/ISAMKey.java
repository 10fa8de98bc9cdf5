package com.welbenex.isam;

/**
 * Description of one index of an ISAM file: its flags ({@code ISDUPS}/{@code ISNODUPS}) and up to
 * {@code NPARTS} parts, each a start offset, a length and a type in the record. A key with no
 * parts stands for record-number order.
 */
public class ISAMKey implements ISAMConstants {

    public int k_flags;
    public int k_nparts;
    /**
     * Always NPARTS long; only the first k_nparts entries are used.
     */
    public final int[] kp_start = new int[NPARTS];
    public final int[] kp_leng = new int[NPARTS];
    public final int[] kp_type = new int[NPARTS];

    public ISAMKey() {
    }

    public ISAMKey(final int flags) {
        // For example, new ISAMKey(ISNODUPS).addPart(0, 8, CHARTYPE) is an 8-byte character key at
        // offset 0.
        k_flags = flags;
    }

    /**
     * Append a key part.
     *
     * @return this key, so parts can be chained
     */
    public ISAMKey addPart(final int start, final int leng, final int type) {
        // A part beyond NPARTS throws ArrayIndexOutOfBoundsException.
        kp_start[k_nparts] = start;
        kp_leng[k_nparts] = leng;
        kp_type[k_nparts] = type;
        k_nparts++;
        return this;
    }
}
