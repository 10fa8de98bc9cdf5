package com.welbenex.etp.transaction.link;

import com.welbenex.ecs.exec.Variable;

/**
 * The COMMAREA passed to a program on LINK or at the start of a pseudo-conversational task: either
 * a COBOL item of the caller (shared by address) or a byte array.
 */
public class CommArea {
    private final Variable variable;
    private final byte[] bytes;

    /**
     * The variable, when given, decides which form every getter uses.
     */
    public CommArea(Variable variable) {
        this.variable = variable;
        this.bytes = null;
    }

    public CommArea(byte[] bytes) {
        this.variable = null;
        this.bytes = bytes;
    }

    public Variable getCommAreaVariable() {
        return variable;
    }

    /** The bytes themselves, not a copy: the program works in them. */
    public byte[] toByteArrayNoCopy() {
        return variable != null ? variable.getBytes() : bytes;
    }

    /** EIBCALEN */
    public int getLength() {
        // A variable's current length; the byte form's length is fixed when it is built.
        return variable != null ? variable.length() : bytes.length;
    }
}
