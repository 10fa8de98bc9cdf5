package com.welbenex.etp.transaction.tn3270.mfs;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * An MFS message: the ordered fields a format sends (output) or receives (input).
 */
public class MSG {
    public enum Type {
        input, output
    }

    private final String name;
    private final Type type;
    /**
     * The order matters: read consumes the buffer field by field in this order.
     */
    private final List<MField> fields = new ArrayList<>();
    private boolean graphic;

    public MSG(String name, Type type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    /** GRAPHIC= of the message definition. */
    public void setGraphic(boolean graphic) {
        this.graphic = graphic;
    }

    public void addField(MField field) {
        fields.add(field);
    }

    public List<MField> getMFields() {
        return fields;
    }

    /**
     * The first field with the label wins. Returns null when there is none.
     */
    public MField getMField(String label) {
        for (MField f : fields) {
            if (f.getLabel().equals(label)) {
                return f;
            }
        }
        return null;
    }

    /** The first field's value; empty without fields. */
    public String getContentOfFirstField() {
        return fields.isEmpty() ? "" : fields.get(0).getStringValue();
    }

    /** Reads the fields in order from an output message buffer. */
    public void read(ByteBuffer b) {
        // Each field reads its length from the current position, so fields must be added in
        // message layout order. A short buffer leaves the later fields empty.
        for (MField f : fields) {
            f.read(b);
        }
    }
}
