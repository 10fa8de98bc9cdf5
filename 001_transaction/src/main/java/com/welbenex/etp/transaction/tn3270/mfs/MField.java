package com.welbenex.etp.transaction.tn3270.mfs;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A message field: its length in the message includes the two attribute bytes when ATTR=YES.
 */
public class MField {
    private final String label;
    private int length;
    private boolean attrYes;
    private byte attributes;
    /**
     * Empty, never null, so getStringValue and toString work before any value is set.
     */
    private byte[] value = new byte[0];

    private MField(String label) {
        this.label = label;
    }

    public static MField createByLabel(String label) {
        return new MField(label);
    }

    public String getLabel() {
        return label;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setAttrYes(boolean attrYes) {
        this.attrYes = attrYes;
    }

    public byte getAttributes() {
        return attributes;
    }

    public String getStringValue() {
        return new String(value, BMSUtil.get3270CharsetEnvVariable());
    }

    byte[] getValue() {
        return value;
    }

    /** Takes value and attributes of the device field. */
    public void setField(DField field) {
        // A copy, so later changes to the device field's array do not reach this field. A null
        // device value becomes empty.
        value = field.getValue() == null ? new byte[0] : field.getValue().clone();
        attributes = field.getAttributes();
    }

    /** Reads this field from an output message: attribute bytes (ATTR=YES), then the data. */
    void read(ByteBuffer b) {
        int dataLength = length;
        if (attrYes) {
            // With fewer than two bytes left, this reads short instead of throwing
            // BufferUnderflowException, and the attributes become 0.
            byte[] attr = new byte[Math.min(2, b.remaining())];
            b.get(attr);
            // Only the second attribute byte is kept, with its high bit cleared: 0xC8 gives 0x48.
            attributes = attr.length == 2 ? (byte) (attr[1] & 0x7F) : 0;
            // The data takes what is left of the length after the attribute bytes: a length of 10
            // leaves 8.
            dataLength -= 2;
        }
        // Clamped to the bytes left and to zero. A short buffer, or a length under 2 with
        // ATTR=YES, yields fewer bytes instead of an exception.
        value = new byte[Math.max(0, Math.min(dataLength, b.remaining()))];
        b.get(value);
    }

    @Override
    public String toString() {
        return label + "=" + Arrays.toString(value);
    }
}
