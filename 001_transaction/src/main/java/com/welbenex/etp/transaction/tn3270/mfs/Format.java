package com.welbenex.etp.transaction.tn3270.mfs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An MFS format: the device fields of one screen and the messages it reads and writes.
 */
public class Format {
    /** The device field that takes system messages. */
    public static final String SYSMSG = "SYSMSG";

    private final String name;
    private final List<DField> fields = new ArrayList<>();
    private final Map<String, MSG> messages = new LinkedHashMap<>();
    /**
     * Top left until setCursor.
     */
    private CursorPosition cursor = CursorPosition.fromFMT(1, 1);
    private byte key;
    private boolean demoMode;

    public Format(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addField(DField field) {
        fields.add(field);
    }

    /** Adds a field at its attribute position with a 3270 attribute and an initial value. */
    public DField addField(String name, int row, int column, int length, int attributes, String value) {
        DField f = DField.createByLabel(name);
        f.setRow(row);
        f.setColumn(column);
        f.setLength(length);
        // Only the low 8 bits of the int are kept.
        f.addAttribute((byte) attributes);
        f.setStringValue(value);
        addField(f);
        return f;
    }

    public Iterator<DField> getDFields() {
        return fields.iterator();
    }

    /** The field whose data starts at this position (its attribute is the cell before). */
    public DField getFieldAt(int row, int column) {
        int address = CursorPosition.fromFMT(row, column).getAddress();
        for (DField f : fields) {
            // Data starts one cell after the attribute and wraps at the row end: a field at row 3
            // column 80 has its data at row 4 column 1.
            if (CursorPosition.fromFMT(f.getRow(), f.getColumn() + 1).getAddress() == address) {
                return f;
            }
        }
        return null;
    }

    public DField getFieldSysMsg() {
        for (DField f : fields) {
            // The first field named SYSMSG wins.
            if (SYSMSG.equals(f.getName())) {
                return f;
            }
        }
        return null;
    }

    public void addMessage(MSG msg) {
        // Keyed by name: a message of the same name replaces the earlier one in its place.
        // Insertion order decides which message getInputMsg and getOutputMsg find first.
        messages.put(msg.getName(), msg);
    }

    public MSG getInputMsg() {
        for (MSG m : messages.values()) {
            if (m.getType() == MSG.Type.input) {
                return m;
            }
        }
        return null;
    }

    public MSG getOutputMsg() {
        for (MSG m : messages.values()) {
            if (m.getType() == MSG.Type.output) {
                return m;
            }
        }
        return null;
    }

    /** The output message of that name, or null when this format has none. */
    public MSG getOutputMsg(String name) {
        MSG m = messages.get(name);
        // A message of that name that is not an output message also gives null.
        return m != null && m.getType() == MSG.Type.output ? m : null;
    }

    /** The attention key of the last input. */
    public void setKey(byte key) {
        this.key = key;
    }

    public CursorPosition getCursorPosition() {
        return cursor;
    }

    public void setCursor(CursorPosition cursor) {
        this.cursor = cursor;
    }

    /** Fills the empty fields with sample text, to show the layout of the format. */
    public void fill() {
        for (DField f : fields) {
            // Only fields with no value get the sample text.
            f.fill();
        }
    }

    public boolean isDemoMode() {
        return demoMode;
    }

    public void setDemoMode(boolean demoMode) {
        this.demoMode = demoMode;
    }
}
