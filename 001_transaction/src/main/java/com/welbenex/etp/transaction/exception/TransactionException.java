package com.welbenex.etp.transaction.exception;

/**
 * A condition raised by an EXEC CICS command (RESP/RESP2). The program records it in its EIB and
 * either tests the response or hands the condition to its HANDLE CONDITION table.
 */
public class TransactionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /** EIBRCODE of a command that ended normally. */
    public static final byte[] DEFAULT_RCODE = new byte[6];

    /**
     * The EIBRESP values of the conditions this monitor raises.
     */
    public static final int INVREQ = 16;
    public static final int LENGERR = 22;
    public static final int ITEMERR = 26;
    public static final int TRANSIDERR = 28;
    public static final int MAPFAIL = 36;
    public static final int QIDERR = 44;

    private final String condition;
    private final int responseCode;
    private final int responseCode2;

    public TransactionException(String condition, int responseCode, int responseCode2, String text) {
        super(text);
        this.condition = condition;
        this.responseCode = responseCode;
        this.responseCode2 = responseCode2;
    }

    /** EIBRESP */
    public int getResponseCode() {
        return responseCode;
    }

    /** EIBRESP2 */
    public int getResponseCode2() {
        return responseCode2;
    }

    /** EIBRCODE: the response code in the first of six bytes. */
    public byte[] getResponseArray() {
        // A fresh array each call; only the low byte of the code is kept, e.g. LENGERR 22 gives
        // 22,0,0,0,0,0.
        byte[] rcode = new byte[6];
        rcode[0] = (byte) responseCode;
        return rcode;
    }

    public String getExceptionText() {
        // For example "MAPFAIL: no data from the terminal".
        return condition + ": " + getMessage();
    }

    /** The condition name, which names the abend when the condition is not handled. */
    public String getAbendCode() {
        return condition;
    }

    /** Conditions raised here abend the task unless the program handles them. */
    public boolean isIgnoreByDefault() {
        return false;
    }

    /** The EIBFN of the failed command, as the program stores it in its EIB. */
    public int setFcn(int fcn) {
        return fcn;
    }
}
