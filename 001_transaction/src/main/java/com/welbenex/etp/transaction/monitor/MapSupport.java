package com.welbenex.etp.transaction.monitor;

import com.welbenex.ece.core.presentation.api.Form;
import com.welbenex.ece.core.presentation.api.model.FormInfo;
import com.welbenex.ece.core.presentation.api.model.FormSetBundleInfo;
import com.welbenex.ece.core.presentation.api.model.FormSetInfo;
import com.welbenex.ece.core.presentation.basic.model.BasicFormSetBundleInfoProducer;
import com.welbenex.ece.core.presentation.controller.bms.DisplayFieldObject;
import com.welbenex.ece.core.presentation.controller.bms.DisplayMapObject;
import com.welbenex.ece.core.presentation.controller.bms.DisplayMapSetObject;
import com.welbenex.ece.core.presentation.controller.bms.file.BMSFile;
import com.welbenex.ece.core.presentation.controller.bms.html.HTMLFormProducer;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;

/**
 * BMS maps of the class path mapsets ({@code NAME.bms}): the symbolic map layout (TIOAPFX, then per
 * field L, F/A, one byte per DSATTS attribute and the data), and the screen of a SEND MAP as the
 * reply lines of the terminal endpoint: status, rows, columns, map, form, terminal, then one HTML
 * element of the form per line.
 */
final class MapSupport {
    /** Map and form name of a SEND TEXT screen; its one field has the same name. */
    static final String TEXT_MAP = "DFHTEXT";

    private static final Charset DATA = StandardCharsets.ISO_8859_1;
    /**
     * Bytes before the first field when the map has TIOAPFX=YES.
     */
    private static final int TIOAPFX = 12;
    /** Attribute override for HTMLForm: attribute byte; colour, highlight and outline kept (0xFF). */
    private static final String ATTRIBUTE_SYMBOL = "___ecobol_attrb";
    /** IC in the attribute values of the map model. */
    private static final int ATTRB_IC = 0x02;

    private final String postAction;
    /**
     * Mapsets by upper-case name, shared by all tasks; guarded by the lock of this object.
     */
    private final Map<String, MapSet> mapsets = new HashMap<>();

    private static final class MapSet {
        final BasicFormSetBundleInfoProducer producer;
        final BMSFile file;
        final FormSetBundleInfo bundle;
        final FormSetInfo set;
        final DisplayMapSetObject display;
        final Map<String, DisplayMapObject> maps = new HashMap<>();

        MapSet(String name) throws IOException, ParserConfigurationException, TransformerConfigurationException {
            producer = new BasicFormSetBundleInfoProducer();
            file = new BMSFile(name);
            bundle = file.getFormSetBundleInfo(producer);
            set = file.getFormSetInfo(bundle, name);
            // A null set means the file holds no mapset of that name; mapset() rejects it before
            // caching.
            display = set == null ? null : DisplayMapSetObject.createDisplayMapSetObject(bundle, set);
        }
    }

    /** One occurrence of a named field in the symbolic map. */
    private static final class Slot {
        final String symbol;
        final DisplayFieldObject field;
        final int offset;
        final int dataOffset;
        final int length;

        Slot(String symbol, DisplayFieldObject field, int offset, int dataOffset, int length) {
            this.symbol = symbol;
            this.field = field;
            this.offset = offset;
            this.dataOffset = dataOffset;
            this.length = length;
        }
    }

    MapSupport(String postAction) {
        this.postAction = postAction;
    }

    /** The screen of SEND MAP FROM(data); data null sends the map alone (MAPONLY). */
    List<String> sendMap(String mapsetName, String mapName, byte[] data, String terminalId) {
        MapSet set = mapset(mapsetName);
        DisplayMapObject map = map(set, mapName);
        Map<String, String> symbols = new HashMap<>();
        for (Slot s : layout(map)) {
            // Without FROM, or when the data ends before this field, the value counts as
            // low-values.
            byte[] value = data == null ? new byte[0] : slice(data, s.dataOffset, s.length);
            // Low-values keep the map's INITIAL text; a field without one is left empty.
            if (isLowValues(value)) {
                if (s.field.getInitial() != null) {
                    symbols.put(s.symbol, s.field.getInitial());
                }
            } else {
                // NUL bytes inside the data are shown as blanks.
                symbols.put(s.symbol, new String(value, DATA).replace('\0', ' '));
            }
            // The F/A byte follows the two length bytes; 0 means the program set no attribute.
            byte attribute = data == null || s.offset + 2 >= data.length ? 0 : data[s.offset + 2];
            if (attribute != 0) {
                // the IC of the map stays with the field whatever attribute the program sets
                int ic = s.field.getAttributes() & ATTRB_IC;
                // Precedence makes this (attribute & 0xFF) | ic: F0 with the map's IC gives F2.
                symbols.put(s.symbol + ATTRIBUTE_SYMBOL, new String(new char[] {
                    (char) (attribute & 0xFF | ic), 0xFF, 0xFF, 0xFF, 0xFF, 0xFF}));
            }
        }
        Form form = new HTMLFormProducer(set.producer, postAction).createForm(set.bundle, set.set, map.getFormInfo());
        form.setSymbolValues(symbols);
        List<String> lines = header(map.getMapLines(), map.getMapColumns(), map.getName(), terminalId);
        // The form's display object is its HTML text; only the screen image part is sent.
        lines.addAll(screenElements((String) form.getDisplayObject(true)));
        return lines;
    }

    /**
     * The symbolic map of RECEIVE MAP from the terminal's fields: a field sent back (NAME_ATTR
     * given) has its length and data, blank-padded; one erased (NAME_ATTR=2) has flag X'80'; the
     * others stay low-values. Null when the terminal sent no field (MAPFAIL).
     */
    byte[] receiveMap(String mapsetName, String mapName, Map<String, String> input) {
        DisplayMapObject map = map(mapset(mapsetName), mapName);
        List<Slot> slots = layout(map);
        Slot last = slots.isEmpty() ? null : slots.get(slots.size() - 1);
        // Sized to end after the last field's data and all zero, so untouched fields stay
        // low-values.
        byte[] data = new byte[last == null ? TIOAPFX : last.dataOffset + last.length];
        boolean received = false;
        for (Slot s : slots) {
            // Only fields the terminal reports with NAME_ATTR are received; others stay
            // low-values.
            String modified = input.get(s.symbol + "_ATTR");
            if (modified == null) {
                continue;
            }
            received = true;
            if ("2".equals(modified)) {
                // The flag goes in the F/A position; length and data stay low-values.
                data[s.offset + 2] = (byte) 0x80;
                continue;
            }
            byte[] value = input.getOrDefault(s.symbol, "").getBytes(DATA);
            int len = Math.min(value.length, s.length);
            // The length is big-endian in two bytes and capped at the field length, e.g. 300 gives
            // 01 2C.
            data[s.offset] = (byte) (len >> 8);
            data[s.offset + 1] = (byte) len;
            // Blank-padded first, so shorter input ends in blanks and longer input is cut.
            Arrays.fill(data, s.dataOffset, s.dataOffset + s.length, (byte) ' ');
            System.arraycopy(value, 0, data, s.dataOffset, len);
        }
        // Null lets the caller raise MAPFAIL; a map with no named fields always gives null.
        return received ? data : null;
    }

    /** The screen of SEND TEXT: the text in one input field on the first line, with the cursor. */
    static List<String> textScreen(String text, String terminalId) {
        // SEND TEXT always uses a 24 by 80 screen.
        List<String> lines = header(24, 80, TEXT_MAP, terminalId);
        lines.add("<input id=\"" + TEXT_MAP + "\" name=\"" + TEXT_MAP
                + "\" class=\"mapfield len79 line1 col2 defaultfg norm attrb0x02\" type=\"text\" value=\""
                + escape(text) + "\">");
        return lines;
    }

    private static List<String> header(int rows, int columns, String map, String terminalId) {
        // The first line is the status 200; a map with no size given gets 24 rows of 80 columns.
        return new ArrayList<>(Arrays.asList("200", Integer.toString(rows > 0 ? rows : 24),
                Integer.toString(columns > 0 ? columns : 80), map, map, terminalId));
    }

    /** The elements of the form's screen image, each joined onto one line. */
    static List<String> screenElements(String html) {
        List<String> elements = new ArrayList<>();
        boolean inScreen = false;
        // Lines before the screenimage div are skipped, and the first line starting with </div>
        // ends the image.
        for (String line : html.split("\r?\n")) {
            String t = line.trim();
            if (!inScreen) {
                inScreen = t.startsWith("<div id=\"screenimage\"");
            } else if (t.startsWith("</div>")) {
                break;
            } else if (t.startsWith("<") || elements.isEmpty()) {
                // A line that does not start a tag continues the element before it, joined by one
                // blank.
                elements.add(t);
            } else {
                elements.set(elements.size() - 1, elements.get(elements.size() - 1) + ' ' + t);
            }
        }
        return elements;
    }

    private List<Slot> layout(DisplayMapObject map) {
        // One byte per DSATTS attribute, counted as the bits set in the map's mask.
        int extended = Integer.bitCount(map.getDataStructureAttributes());
        int offset = map.isTIOAPrefix() ? TIOAPFX : 0;
        List<Slot> slots = new ArrayList<>();
        for (DisplayFieldObject f : map.getFields()) {
            // Unnamed fields have no place in the symbolic map.
            if (f.getName() == null) {
                continue;
            }
            // OCCURS of 0 or less counts as one field.
            int occurs = Math.max(1, f.getOccurs());
            for (int i = 1; i <= occurs; i++) {
                // Repeated fields are named NAME_1, NAME_2 and so on, each with its own slot.
                String symbol = occurs > 1 ? f.getName() + "_" + i : f.getName();
                slots.add(new Slot(symbol, f, offset, offset + 3 + extended, f.getLength()));
                // Each slot takes L (2), F/A (1), the extended bytes and the data: with TIOAPFX,
                // two DSATTS and length 5, the slot is at 12, its data at 17 and the next slot at
                // 22.
                offset += 3 + extended + f.getLength();
            }
        }
        return slots;
    }

    /**
     * A failed load is not cached, so the next call tries the file again.
     */
    private synchronized MapSet mapset(String name) {
        // Names are trimmed and upper-cased, so "map1 " and "MAP1" share one entry.
        String key = name.trim().toUpperCase();
        MapSet set = mapsets.get(key);
        if (set == null) {
            try {
                set = new MapSet(key);
            } catch (IOException | ParserConfigurationException | TransformerConfigurationException e) {
                throw new TransactionException("INVREQ", TransactionException.INVREQ, 0, "mapset " + key + ": " + e.getMessage());
            }
            if (set.set == null) {
                throw new TransactionException("INVREQ", TransactionException.INVREQ, 0, "no mapset " + key + " in " + key + ".bms");
            }
            mapsets.put(key, set);
        }
        return set;
    }

    /**
     * Holds the same lock as mapset(), which guards each set's map cache as well.
     */
    private synchronized DisplayMapObject map(MapSet set, String name) {
        String key = name.trim().toUpperCase();
        DisplayMapObject map = set.maps.get(key);
        if (map == null) {
            FormInfo form = set.file.getFormInfo(set.bundle, set.set, key);
            map = form == null ? null : DisplayMapObject.createDisplayMapObject(set.display, form);
            if (map == null) {
                throw new TransactionException("INVREQ", TransactionException.INVREQ, 0, "map " + key + " not in mapset " + set.set.getName());
            }
            set.maps.put(key, map);
        }
        return map;
    }

    private static byte[] slice(byte[] data, int from, int length) {
        // A field past the end of data gives an empty slice; one cut by the end gives the bytes
        // left.
        return from >= data.length ? new byte[0] : Arrays.copyOfRange(data, from, Math.min(data.length, from + length));
    }

    private static boolean isLowValues(byte[] value) {
        for (byte b : value) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    private static String escape(String s) {
        // The ampersand goes first so that the entities added after it are not escaped again.
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
