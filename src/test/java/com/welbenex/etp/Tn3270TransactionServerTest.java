/*
 * Starts one terminal server for all tests and drives it two ways: through a socket-level Terminal
 * that performs the TN3270E option exchange, types into the first unprotected field and parses the
 * 3270 records that come back, and through HttpHandler requests sent to the transaction endpoint.
 * Every test opens its own Terminal or HttpHandler and closes it. The server and the
 * TemporaryStorage returned by storage() are shared by all tests. Screens are checked either as 24
 * rows of 80 EBCDIC-decoded characters or as the hex of raw record bytes.
 */
package com.welbenex.etp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.etp.transaction.monitor.TemporaryStorage;
import com.welbenex.etp.transaction.tn3270.admin.ConfigurationHandler;
import com.welbenex.etp.transaction.tn3270.mfs.BMSUtil;
import com.welbenex.etp.transaction.tn3270.mfs.CursorPosition;
import com.welbenex.etp.transaction.tn3270.mfs.DField;
import com.welbenex.etp.transaction.tn3270.mfs.Format;
import com.welbenex.etp.transaction.tn3270.mfs.FormatStore;
import com.welbenex.etp.transaction.tn3270.server.terminal.HttpHandler;
import com.welbenex.etp.transaction.tn3270.server.terminal.TerminalServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The TN3270 transaction server started on loopback ports: terminals negotiate TN3270E, sign on
 * and run CLEARTRN; BUILDQ and LOADQUE run through the transaction endpoint.
 */
class Tn3270TransactionServerTest {
    /**
     * Code page used both to encode the text typed by enter() and to decode screen bytes in
     * fields().
     */
    private static final Charset EBCDIC = Charset.forName("IBM037");
    /**
     * AID byte that enter() writes right after the five header bytes; 0x7D is the 3270 Enter key.
     */
    private static final byte ENTER = 0x7D;
    /**
     * The 3270 AID value of PF3.
     */
    private static final byte PF3 = (byte) 0xF3;

    /**
     * Shared by every test; it is set once in start() and must be running before a Terminal
     * connects to its port.
     */
    private static TerminalServer server;
    private static String endpoint;

    /**
     * Runs once before any test, so every Terminal and HttpHandler talks to the same running
     * server.
     */
    @BeforeAll
    static void start() throws IOException {
        server = TerminalServer.start(ConfigurationHandler.getInstance());
        endpoint = ConfigurationHandler.getInstance().getEtpEndpoint();
    }

    /**
     * Stops the shared server after the last test.
     */
    @AfterAll
    static void stop() throws IOException {
        server.stop();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    void terminalNegotiatesTn3270eAndGetsTheSignOnScreen() throws IOException {
        // The try-with-resources block closes the socket even when an assertion fails.
        try (Terminal t = new Terminal(server.getPort())) {
            byte[] screen = t.negotiate();
            String negotiation = hex(t.negotiation);
            // negotiation holds every byte read during negotiate(), in order, so its prefix is the
            // server's first request, IAC DO TN3270E.
            assertTrue(negotiation.startsWith("FFFD28"), negotiation);
            // DEVICE-TYPE IS IBM-3278-2-E CONNECT <LU named after the client address>
            assertTrue(negotiation.contains("FFFA280204" + hex("IBM-3278-2-E".getBytes(StandardCharsets.US_ASCII)) + "01"
                    + hex("7F0000".getBytes(StandardCharsets.US_ASCII))), negotiation);
            // The server ends with FUNCTIONS IS followed directly by IAC SE, which is an empty
            // function list.
            assertTrue(negotiation.endsWith("FFFA280304FFF0"), negotiation);
            // The first five bytes are the zero TN3270E header; two more bytes follow before the
            // orders, which is why fields() starts parsing at index 7.
            assertEquals("0000000000F503", hex(Arrays.copyOf(screen, 7)));
            assertTrue(t.text(screen).contains("User ID . . ."));
        }
    }

    @Test
    void terminalRunsCleartrnSeesItsMapAndSignsOff() throws IOException {
        try (Terminal t = new Terminal(server.getPort())) {
            signOn(t);
            byte[] screen = t.enter(ENTER, "CLRT");
            // Address 1 means the unprotected field's attribute sits at address 0 and its data
            // starts at row 1, column 2.
            assertEquals(1, t.firstInput(screen), "THETRN of TSTTRNA takes the input");
            screen = t.enter(ENTER, "ZZZZ");
            assertTrue(t.text(screen).contains("APCT -  INVALID TRANSID 'ZZZZ' OR ******** REQUESTED MODULE NOT FOUND IN PPT"));
            screen = t.enter(ENTER, "CESF");
            assertTrue(t.text(screen).contains("Logoff Successful and Disconnected"));
            // read() returns -1 only at end of stream, which proves the server closed the socket
            // after CESF.
            assertEquals(-1, t.in.read(), "the server closes the connection");
        }
    }

    @Test
    void buildqWritesItsQueueItemOnceAndSendsItsTextLine() throws Exception {
        HttpHandler terminal = new HttpHandler();
        try {
            // The GET carries only the transaction id; reply.get(5) is put in front of "BLDQ"
            // below to form the storage queue name.
            List<String> reply = terminal.messageFromTerminal(Map.of("transid", "BLDQ"), endpoint, "GET");
            assertEquals("200", reply.get(0));
            assertTrue(reply.get(6).contains("value=\"BLDQ completed successfully\""), reply.get(6));
            List<byte[]> items = storage().items(reply.get(5) + "BLDQ");
            assertEquals(1, items.size());
            // The whole item is 1524 bytes; only its first 12 bytes are compared as hex, and the
            // next 50 bytes as text.
            assertEquals(1524, items.get(0).length);
            // +212.34, -4060.65 packed, 600 binary, " *"
            assertEquals("0021234C0406065D0258202A", hex(Arrays.copyOf(items.get(0), 12)));
            assertEquals("Seagate Technology Holdings plc is an American dat",
                    new String(items.get(0), 12, 50, StandardCharsets.ISO_8859_1));

            // A second BLDQ on the same handler must report the queue as already built and leave
            // the item count at 1.
            reply = terminal.messageFromTerminal(Map.of("transid", "BLDQ"), endpoint, "GET");
            assertTrue(reply.get(6).contains("value=\"BLDQ already built\""), reply.get(6));
            assertEquals(1, storage().items(reply.get(5) + "BLDQ").size());
        } finally {
            terminal.shutdown();
        }
    }

    @Test
    void loadqueCopiesTheMapsOfTheMapsetPrefixToCmaptsq1() throws Exception {
        // Seeds CMAPTSQ with three items, each padded to 17 characters by %-17s; only the two
        // whose name starts with ABC are expected in CMAPTSQ1.
        for (String item : new String[] {"ABCSET1,MAP01", "XYZSET,MAP01", "ABCSET1,MAP02"}) {
            storage().write("CMAPTSQ", String.format("%-17s", item).getBytes(StandardCharsets.ISO_8859_1));
        }
        // The commarea is blank-filled, so only the prefix and the two length positions differ
        // from spaces.
        char[] commarea = new char[200];
        Arrays.fill(commarea, ' ');
        "ABC".getChars(0, 3, commarea, 0);
        commarea[57] = 0; // LS-CA-SEARCH-LENGTH, binary 3
        commarea[58] = 3;
        HttpHandler terminal = new HttpHandler();
        try {
            List<String> reply = terminal.messageFromTerminal(
                    Map.of("transid", "LOAD", "commarea", new String(commarea)), endpoint, "GET");
            assertEquals("200", reply.get(0));
        } finally {
            terminal.shutdown();
        }
        // Reads CMAPTSQ1 in item order; XYZSET is absent and the padding of the seeded items
        // survives the copy.
        List<String> copied = new ArrayList<>();
        for (byte[] item : storage().items("CMAPTSQ1")) {
            copied.add(new String(item, StandardCharsets.ISO_8859_1));
        }
        assertEquals(Arrays.asList("ABCSET1,MAP01    ", "ABCSET1,MAP02    "), copied);
    }

    // ------------------------------------------------------------------ rules

    @Test
    void bmsReplyBecomesTheFieldBufferAndFormatOfTheMap() throws Exception {
        HttpHandler terminal = new HttpHandler();
        List<String> reply;
        try {
            // The POST goes through the same handler instance that ran CLRT. It sends the map
            // fields as if typed, with DFH_ENTER naming the key.
            terminal.messageFromTerminal(Map.of("transid", "CLRT"), endpoint, "GET");
            reply = terminal.messageFromTerminal(Map.of("THETRN", "ZZZZ", "THETRN_ATTR", "1", "DFH_ENTER", "ENTER"),
                    endpoint, "POST");
        } finally {
            terminal.shutdown();
        }
        // Status, 24 rows and 80 columns, then TSTTRNA twice.
        assertEquals(Arrays.asList("200", "24", "80", "TSTTRNA", "TSTTRNA"), reply.subList(0, 5));

        // THETRN's 80 data bytes run from offset 6, so the next field's two leading bytes are at
        // offsets 86 and 87.
        byte[] buffer = BMSUtil.getScreenBuffer(reply);
        // per named field: marker, attribute with the high bit, then the data over the field length
        assertEquals("0000000000C3", hex(Arrays.copyOf(buffer, 6)), "THETRN: X'C1' set by the program, IC of the map");
        assertEquals("APCT -  INVALID TRANSID 'ZZZZ'", new String(buffer, 6, 30, BMSUtil.get3270CharsetEnvVariable()));
        // 0xB8 is the attribute 0x38 with the high bit 0x80 set, and 0x38 is the same value DField
        // reports for INFMSG below.
        assertEquals("00B8", hex(Arrays.copyOfRange(buffer, 6 + 80, 6 + 82)), "INFMSG: ASKIP,BRT");

        // A new FormatStore, so the format is built from this reply alone.
        Format format = BMSUtil.createBmsFormat(reply, new FormatStore());
        // The iterator gives THETRN first, then INFMSG.
        Iterator<DField> fields = format.getDFields();
        DField thetrn = fields.next();
        assertEquals(Arrays.asList("THETRN", 1, 1, 80), Arrays.asList(thetrn.getName(), thetrn.getRow(), thetrn.getColumn(), thetrn.getLength()));
        assertTrue(thetrn.isCursorRequest());
        DField infmsg = fields.next();
        assertEquals(Arrays.asList("INFMSG", 24, 1, 79, (byte) 0x38),
                Arrays.asList(infmsg.getName(), infmsg.getRow(), infmsg.getColumn(), infmsg.getLength(), infmsg.getAttributes()));
        // 82 is the 80 data bytes plus the two attribute bytes.
        assertEquals(82, format.getInputMsg().getMField("THETRN").getLength(), "message field: two attribute bytes and the data");
    }

    @Test
    void aidKeysAndCursorAddressesAreParsed() throws IOException {
        // 12-bit coded and 14-bit binary addresses; IAC ends the fields
        assertPosition(1, 1, 0x40, 0x40);
        // 12-bit form: 0xC5 & 0x3F = 5 and 0x50 & 0x3F = 16, so the address is 5 × 64 + 16 = 336,
        // which is row 336 / 80 + 1 = 5 and column 336 % 80 + 1 = 17.
        assertPosition(5, 17, 0xC5, 0x50);
        // 0x5D & 0x3F = 29 and 0x7F & 0x3F = 63, so 29 × 64 + 63 = 1919, the last cell of a 24×80
        // screen.
        assertPosition(24, 80, 0x5D, 0x7F);
        // The top two bits of 0x07 are zero, so this is the 14-bit binary form, 0x077F = 1919, the
        // same cell as above.
        assertPosition(24, 80, 0x07, 0x7F);
        // IAC EOR where an address would be gives null instead of a position.
        assertNull(CursorPosition.from3270DataStream(ByteBuffer.wrap(new byte[] {(byte) 0xFF, (byte) 0xEF})));
        // The binary address 0x0800 is 2048, past the last address 1919, and is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> CursorPosition.from3270DataStream(ByteBuffer.wrap(new byte[] {0x08, 0x00})));
        ByteBuffer b = ByteBuffer.allocate(2);
        CursorPosition.fromFMT(24, 80).to32DataStream(b);
        // Encoding row 24, column 80 yields the 12-bit form 5D7F, not the binary 077F.
        assertEquals("5D7F", hex(b.array()));

        try (Terminal t = new Terminal(server.getPort())) {
            signOn(t);
            t.enter(ENTER, "CLRT");
            byte[] screen = t.enter(ENTER, "ZZZZ");
            assertTrue(t.text(screen).contains("INVALID TRANSID"));
            // With null text, enter() sends only the AID and the cursor address.
            screen = t.enter(PF3, null);
            assertFalse(t.text(screen).contains("INVALID TRANSID"), "PF3 clears the map");
        }
    }

    @Test
    void emptyUserIdStaysOnTheSignOnScreen() throws IOException {
        try (Terminal t = new Terminal(server.getPort())) {
            t.negotiate();
            // ENTER with no text leaves the user ID empty, and the next enter() still finds the
            // same input field.
            assertTrue(t.text(t.enter(ENTER, null)).contains("Please enter your user ID"));
            assertTrue(t.text(t.enter(ENTER, "USER1")).contains("Transaction . . ."), "USER1 signs on");
        }
    }

    @Test
    void bmsAttributeByteSitsAtThePosAndTheDataAfterIt() throws IOException {
        try (Terminal t = new Terminal(server.getPort())) {
            signOn(t);
            byte[] screen = t.enter(ENTER, "CLRT");
            // fields() keys attributes by buffer address, and 23 × 80 = 1840 is row 24, column 1.
            assertEquals((byte) 0x38, Terminal.fields(screen, null).get(23 * 80), "INFMSG POS=(24,1): attribute in column 1");
            // The last four bytes are SBA 40 C1, which is address 0 × 64 + 1 = 1, followed by the
            // insert-cursor order 0x13.
            assertEquals("1140C113", hex(Arrays.copyOfRange(screen, screen.length - 4, screen.length)), "IC: cursor on THETRN's first data column");
        }
    }

    @Test
    void unknownTransactionIdIsAnError() throws Exception {
        HttpHandler terminal = new HttpHandler();
        try {
            List<String> reply = terminal.messageFromTerminal(Map.of("transid", "ZZZZ"), endpoint, "GET");
            // For an undefined transaction the whole reply is exactly these three elements.
            assertEquals(Arrays.asList("500", "TRANSIDERR", "transaction ZZZZ is not defined"), reply);
        } finally {
            terminal.shutdown();
        }
        try (Terminal t = new Terminal(server.getPort())) {
            signOn(t);
            byte[] screen = t.enter(ENTER, "QQQQ");
            // The terminal path shows the same error text inside its own screen message.
            assertTrue(t.text(screen).contains("Invalid ETP response. RespCode=transaction QQQQ is not defined"));
        }
    }

    // ------------------------------------------------------------------ helpers

    private static TemporaryStorage storage() {
        // The storage belongs to the shared server, so items written by transactions can be read
        // back here.
        return server.getTransactionServer().getTemporaryStorage();
    }

    /** Signs on as USER1; the transaction server then shows its empty text screen. */
    private static void signOn(Terminal t) throws IOException {
        t.negotiate();
        t.enter(ENTER, "USER1");
        // After USER1, the server sends a second record that enter() does not read; reading it
        // here lets the next enter() type into the transaction screen.
        byte[] screen = t.readRecord();
        assertEquals(1, t.firstInput(screen));
    }

    private static void assertPosition(int row, int column, int b1, int b2) {
        // Decodes exactly the two given address bytes and compares the row and column.
        CursorPosition p = CursorPosition.from3270DataStream(ByteBuffer.wrap(new byte[] {(byte) b1, (byte) b2}));
        assertEquals(Arrays.asList(row, column), Arrays.asList(p.getRow(), p.getColumn()));
    }

    private static String hex(byte[] b) {
        return BMSUtil.printHexBinary(b);
    }

    /** A TN3270E terminal (IBM-3278-2-E) on a socket. */
    private static final class Terminal implements Closeable {
        /**
         * pending keeps the bytes read past a marker, and the next readUntil() consumes them
         * first.
         */
        final Socket socket;
        final InputStream in;
        final OutputStream out;
        final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] negotiation;
        /**
         * enter() finds its input field in lastScreen, so negotiate() must have run before the
         * first enter().
         */
        byte[] lastScreen;

        Terminal(int port) throws IOException {
            socket = new Socket("127.0.0.1", port);
            // With the 20-second timeout, a missing reply fails the read with
            // SocketTimeoutException instead of hanging the test.
            socket.setSoTimeout(20000);
            in = socket.getInputStream();
            out = socket.getOutputStream();
        }

        /** Negotiates like a TN3270E client and returns the first screen. */
        byte[] negotiate() throws IOException {
            ByteArrayOutputStream seen = new ByteArrayOutputStream();
            seen.write(readUntil(bytes(0xFF, 0xFD, 0x28)));
            // Answers the server's IAC DO TN3270E with IAC WILL TN3270E.
            send(bytes(0xFF, 0xFB, 0x28));
            // Waits for the server's SEND DEVICE-TYPE subnegotiation.
            seen.write(readUntil(bytes(0xFF, 0xFA, 0x28, 0x08, 0x02, 0xFF, 0xF0)));
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            // Agrees to EOR and BINARY, then requests device type IBM-3278-2-E.
            request.write(bytes(0xFF, 0xFB, 0x19, 0xFF, 0xFB, 0x00, 0xFF, 0xFA, 0x28, 0x02, 0x07));
            request.write("IBM-3278-2-E".getBytes(StandardCharsets.US_ASCII));
            request.write(bytes(0xFF, 0xF0));
            send(request.toByteArray());
            // Reads through the CONNECT byte, and then through IAC SE, which takes in the name
            // that follows it.
            seen.write(readUntil(bytes(0x01)));
            seen.write(readUntil(bytes(0xFF, 0xF0)));
            // Requests the functions 00, 02 and 04; the server's reply, awaited next, lists none
            // of them.
            send(bytes(0xFF, 0xFA, 0x28, 0x03, 0x07, 0x00, 0x02, 0x04, 0xFF, 0xF0));
            seen.write(readUntil(bytes(0xFF, 0xFA, 0x28, 0x03, 0x04, 0xFF, 0xF0)));
            negotiation = seen.toByteArray();
            // The first screen follows the negotiation directly on the same stream.
            return readRecord();
        }

        /** Types the text into the first input field (if given), sends the key, returns the next screen. */
        byte[] enter(byte aid, String text) throws IOException {
            ByteArrayOutputStream r = new ByteArrayOutputStream();
            // Five zero header bytes, then the AID and the cursor address, then optionally SBA,
            // the address and the text, and finally IAC EOR.
            r.write(new byte[5]);
            r.write(aid);
            ByteBuffer address = ByteBuffer.allocate(2);
            int field = firstInput(lastScreen);
            // Converts the buffer address to 1-based row and column; for example, field 1 is row
            // 1, column 2.
            CursorPosition.fromFMT(field / 80 + 1, field % 80 + 1).to32DataStream(address);
            r.write(address.array());
            if (text != null) {
                r.write(0x11);
                r.write(address.array());
                r.write(text.getBytes(EBCDIC));
            }
            r.write(bytes(0xFF, 0xEF));
            send(r.toByteArray());
            return readRecord();
        }

        /** The next 3270 record, without IAC EOR. */
        byte[] readRecord() throws IOException {
            byte[] r = readUntil(bytes(0xFF, 0xEF));
            // Drops the two IAC EOR bytes but keeps the header, so indexes into the record match
            // what the server sent.
            lastScreen = Arrays.copyOf(r, r.length - 2);
            return lastScreen;
        }

        /** Buffer address of the first unprotected field's data. */
        int firstInput(byte[] record) {
            Map<Integer, Byte> fields = fields(record, null);
            for (Map.Entry<Integer, Byte> f : fields.entrySet()) {
                // Attribute bit 0x20 marks a protected field; since the map is a TreeMap, the
                // first clear bit is the lowest address.
                if ((f.getValue() & 0x20) == 0) {
                    // Data starts one position after the attribute and wraps, so an attribute at
                    // 1919 gives address 0.
                    return (f.getKey() + 1) % 1920;
                }
            }
            // When there is no unprotected field, the result is address 0.
            return 0;
        }

        /** The screen as 24 lines of text. */
        String text(byte[] record) {
            // 1920 cells, that is 24 × 80; cells that are never drawn stay blank.
            char[] screen = new char[1920];
            Arrays.fill(screen, ' ');
            fields(record, screen);
            StringBuilder s = new StringBuilder();
            for (int row = 0; row < 24; row++) {
                s.append(screen, row * 80, 80).append('\n');
            }
            return s.toString();
        }

        /** Field attributes by address; draws the text into screen when given. */
        private static Map<Integer, Byte> fields(byte[] record, char[] screen) {
            // A TreeMap, so firstInput() sees fields in ascending address order.
            Map<Integer, Byte> fields = new java.util.TreeMap<>();
            int pos = 0;
            // Skips the five header bytes and the two bytes that follow them.
            for (int i = 7; i < record.length; i++) {
                int b = record[i] & 0xFF;
                if (b == 0x11) {
                    // Set Buffer Address: the next two bytes give the new position, and i += 2
                    // together with the loop increment moves past them.
                    pos = CursorPosition.from3270DataStream(ByteBuffer.wrap(record, i + 1, 2)).getAddress();
                    i += 2;
                } else if (b == 0x1D) {
                    // Start Field: the attribute byte takes up one buffer position, so pos
                    // advances past it.
                    fields.put(pos, record[++i]);
                    pos = (pos + 1) % 1920;
                } else if (b == 0x29) {
                    // Start Field Extended: a count of type/value pairs follows; only type 0xC0 is
                    // stored as the attribute. For 29 02 C0 38 41 F2, it stores 0x38.
                    int pairs = record[++i];
                    for (int p = 0; p < pairs; p++, i += 2) {
                        if (record[i + 1] == (byte) 0xC0) {
                            fields.put(pos, record[i + 2]);
                        }
                    }
                    pos = (pos + 1) % 1920;
                } else if (b == 0x13) {
                    // Insert Cursor takes up no buffer position.
                    continue;
                } else {
                    if (screen != null) {
                        // Decodes one byte at a time into the current cell; the position wraps at
                        // 1920.
                        screen[pos] = new String(new byte[] {(byte) b}, EBCDIC).charAt(0);
                    }
                    pos = (pos + 1) % 1920;
                }
            }
            return fields;
        }

        private void send(byte[] b) throws IOException {
            out.write(b);
            out.flush();
        }

        /** Reads up to and including the marker. */
        private byte[] readUntil(byte[] marker) throws IOException {
            // Returns everything up to and including the first match of the marker; later bytes
            // stay in pending, and end of stream raises IOException.
            while (true) {
                byte[] have = pending.toByteArray();
                int at = indexOf(have, marker);
                if (at >= 0) {
                    pending.reset();
                    pending.write(have, at + marker.length, have.length - at - marker.length);
                    return Arrays.copyOf(have, at + marker.length);
                }
                byte[] chunk = new byte[4096];
                int n = in.read(chunk);
                if (n < 0) {
                    throw new IOException("connection closed");
                }
                pending.write(chunk, 0, n);
            }
        }

        /**
         * Scans for the first occurrence of the marker by naive comparison and returns -1 when
         * there is none, including when the data is shorter than the marker.
         */
        private static int indexOf(byte[] data, byte[] marker) {
            outer:
            for (int i = 0; i + marker.length <= data.length; i++) {
                for (int j = 0; j < marker.length; j++) {
                    if (data[i + j] != marker[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        /**
         * Taking int values lets callers write bytes above 0x7F without casting.
         */
        private static byte[] bytes(int... values) {
            byte[] b = new byte[values.length];
            for (int i = 0; i < values.length; i++) {
                b[i] = (byte) values[i];
            }
            return b;
        }

        @Override
        public void close() throws IOException {
            // Closing the socket also closes in and out.
            socket.close();
        }
    }
}
