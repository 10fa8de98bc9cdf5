package com.welbenex.isam;

/**
 * Values shared by {@link ISAM} and the native library <b>isamj</b>: open and lock modes, read
 * modes, key flags and types, audit modes and the error numbers of {@link ISAM#is_errlist}
 * (entry n is error n + 100).
 */
public interface ISAMConstants {

    // open modes and the exclusive file lock
    int ISINPUT = 0x00;
    int ISOUTPUT = 0x01;
    int ISINOUT = 0x02;
    /**
     * A bit to combine with an open mode, e.g. ISINOUT | ISEXCLLOCK = 0x802.
     */
    int ISEXCLLOCK = 0x800;

    // read and start modes
    int ISFIRST = 0;
    int ISLAST = 1;
    int ISNEXT = 2;
    int ISPREV = 3;
    int ISCURR = 4;
    int ISEQUAL = 5;
    int ISGREAT = 6;
    int ISGTEQ = 7;

    // key flags and key part types
    int ISNODUPS = 0x00;
    int ISDUPS = 0x01;
    /**
     * Maximum number of parts in one key; ISAMKey sizes its part arrays with it.
     */
    int NPARTS = 8;
    int CHARTYPE = 0;
    int INTTYPE = 1;
    int LONGTYPE = 2;
    /**
     * A bit apart from the type values 0 to 2, so it can be combined with a part type, e.g.
     * CHARTYPE | ISDESC = 0x80.
     */
    int ISDESC = 0x80;

    // isaudit flags
    int AUDSETNAME = 0;
    int AUDGETNAME = 1;
    int AUDSTART = 2;
    int AUDSTOP = 3;
    int AUDINFO = 4;

    // iserrno values
    int EDUPL = 100;
    int ENOTOPEN = 101;
    int EBADARG = 102;
    int EBADKEY = 103;
    int EBADFILE = 105;
    int EKEXISTS = 108;
    int EPRIMKEY = 109;
    int EENDFILE = 110;
    int ENOREC = 111;
    int ENOCURR = 112;
    int ENOBEGIN = 124;
    int ENOPRIM = 127;
    int ENOLOG = 128;
}
