package com.welbenex.etp.transaction.tn3270.mfs;

import com.welbenex.etp.transaction.tn3270.server.terminal.TerminalSession;

import java.util.Arrays;

/**
 * A device field of a format: its attribute position (row, column), data length, 3270 attribute,
 * extended attributes and value in terminal code.
 */
public class DField {
    /** Not a 3270 attribute bit: the BMS IC request, kept apart from the attribute. */
    private static final byte ATTR_IC = 0x02;
    private static final byte EXT_FOREGROUND = 0x42;

    private final String name;
    private int row;
    private int column;
    private int length;
    private byte attributes;
    private boolean cursorRequest;
    private byte[] extendedAttributes;
    private byte[] value;

    private DField(String name) {
        this.name = name;
    }

    public static DField createByLabel(String label) {
        return new DField(label);
    }

    public String getName() {
        return name;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public byte getAttributes() {
        return attributes;
    }

    /** Adds attribute bits; the IC bit becomes a cursor request. */
    public void addAttribute(byte attribute) {
        // IC is removed from the attribute bits and kept as a cursor request; once set, nothing
        // clears it.
        if ((attribute & ATTR_IC) != 0) {
            cursorRequest = true;
        }
        // Bits are only ever added with OR; no call removes one.
        attributes |= attribute & ~ATTR_IC;
    }

    public boolean isCursorRequest() {
        return cursorRequest;
    }

    public boolean hasExtendetAttributes() {
        return extendedAttributes != null;
    }

    /** Type/value pairs for the SFE order. */
    public byte[] getExtendetAttributes() {
        return extendedAttributes;
    }

    public void setForeground(Byte color) {
        // One type/value pair; null removes the extended attributes altogether.
        extendedAttributes = color == null ? null : new byte[] {EXT_FOREGROUND, color};
    }

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] bytes, int len) {
        // A length beyond the array pads with zero bytes; a shorter one cuts.
        value = Arrays.copyOf(bytes, len);
    }

    public void setStringValue(String s) {
        // Encoded in the terminal charset, unlike the message values.
        value = s.getBytes(BMSUtil.get3270CharsetEnvVariable());
    }

    /** Takes the value of the message field, without its trailing nulls. */
    public void setField(MField field, TerminalSession session) {
        byte[] v = field.getValue();
        int len = v.length;
        // Trailing zero bytes are dropped: C1 C2 00 00 keeps C1 C2; all zeros give an empty value.
        while (len > 0 && v[len - 1] == 0) {
            len--;
        }
        setValue(v, len);
    }

    /** Fills an empty field with its name, repeated to its length (demo screens). */
    void fill() {
        if ((value == null || value.length == 0) && name != null && !name.isEmpty()) {
            // Name "AB", length 5: "AB" three times, cut to "ABABA". The name checks keep
            // name.length() from being 0 here.
            setStringValue(name.repeat(length / name.length() + 1).substring(0, length));
        }
    }
}
