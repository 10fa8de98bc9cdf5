/*
 * Carries out the environment and every EXEC CICS service of one task in a single object, so each
 * command a program issues lands here whatever service it asked for. The terminal's input (AID,
 * cursor, map fields, raw data) is fixed at construction, and the commands read option values by
 * name through TransactionTags. Commands write their results into the package fields screen,
 * nextTransactionId, nextCommArea, immediate and inputMessage, which the server reads once the
 * task ends. Temporary storage, the map cache and the program table belong to the shared
 * TransactionServer, and SIGNOFF and ISSUE DISCONNECT change flags on the shared Terminal.
 */
package com.welbenex.etp.transaction.monitor;

import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.etp.transaction.api.BasicMappingSupport;
import com.welbenex.etp.transaction.api.DistributedProcessing;
import com.welbenex.etp.transaction.api.ProgramControl;
import com.welbenex.etp.transaction.api.Security;
import com.welbenex.etp.transaction.api.TemporaryStorageControl;
import com.welbenex.etp.transaction.api.Transaction;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.link.CommArea;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One task of the transaction server: the environment its programs run in and the EXEC CICS
 * services they call. What the task leaves for its terminal (the screen sent last, the RETURN
 * TRANSID) is read by the server when the task ends.
 */
final class Task implements TransactionEnvironment, TemporaryStorageControl, BasicMappingSupport, ProgramControl,
        Transaction, Security, DistributedProcessing {
    private static final Logger LOG = Logger.getLogger(Task.class.getName());
    private static final Charset DATA = StandardCharsets.ISO_8859_1;

    private final TransactionServer server;
    private final Terminal terminal;
    private final String transactionId;
    private final int number;
    /**
     * Taken when the Task is built, so the task start time is the moment the server creates it,
     * not when its first program runs.
     */
    private final Calendar start = Calendar.getInstance();
    private final byte aid;
    private final int cursor;
    private final Map<String, String> fields;
    private final byte[] input;
    /**
     * Handed out live by getProgramContextObjects, so programs register their contexts straight
     * into this map.
     */
    private final Map<Object, Object> contexts = new HashMap<>();
    private final Map<String, Object> objects = new HashMap<>();
    private CommArea commArea;
    private int fcn;
    private Object eib;
    private byte[] eibImage;

    /**
     * Each SEND TEXT or SEND MAP replaces it, so only the last screen reaches the terminal; it
     * stays null if the task sent nothing.
     */
    List<String> screen;
    String nextTransactionId;
    byte[] nextCommArea;
    boolean immediate;
    byte[] inputMessage;

    /**
     * @param fields the map fields of the terminal input (RECEIVE MAP)
     * @param input the terminal data (RECEIVE INTO), or null
     */
    Task(TransactionServer server, Terminal terminal, String transactionId, int number, byte aid, int cursor,
            Map<String, String> fields, byte[] input) {
        this.server = server;
        this.terminal = terminal;
        this.transactionId = transactionId;
        this.number = number;
        this.aid = aid;
        this.cursor = cursor;
        this.fields = fields;
        this.input = input;
    }

    // ------------------------------------------------------------------ environment

    @Override
    public TemporaryStorageControl obtainServiceTemporaryStorageControl(Object sysid) {
        // The sysid is ignored here and in the other obtainService methods: every command is
        // served by this task.
        return this;
    }

    @Override
    public BasicMappingSupport obtainServiceBasicMappingSupport(Object sysid) {
        return this;
    }

    @Override
    public ProgramControl obtainServiceProgramControl(Object sysid) {
        return this;
    }

    @Override
    public Transaction obtainServiceTransaction(Object sysid) {
        return this;
    }

    @Override
    public Security obtainServiceSecurity(Object sysid) {
        return this;
    }

    @Override
    public DistributedProcessing obtainServiceDistributedProcessing(Object sysid) {
        return this;
    }

    @Override
    public void setFcn(int fcn) {
        this.fcn = fcn;
    }

    @Override
    public int getFcn() {
        return fcn;
    }

    @Override
    public Object getEIBObject() {
        return eib;
    }

    @Override
    public void setEIBObject(Object eib) {
        this.eib = eib;
    }

    @Override
    public void setEIB(byte[] eib) {
        this.eibImage = eib;
    }

    @Override
    public String getTransactionId() {
        return transactionId;
    }

    @Override
    public int getTransactionNumber() {
        return number;
    }

    @Override
    public String getTerminalId() {
        return terminal.id;
    }

    @Override
    public int getCursorPosition() {
        return cursor;
    }

    @Override
    public byte[] getAID() {
        // A fresh one-byte array on each call, so a caller that changes it does not change the
        // task's AID.
        return new byte[] {aid};
    }

    @Override
    public Calendar getTaskStartTime() {
        return start;
    }

    @Override
    public CommArea getCommArea() {
        return commArea;
    }

    @Override
    public void setCommArea(CommArea commArea) {
        this.commArea = commArea;
    }

    @Override
    public Map<Object, Object> getProgramContextObjects() {
        return contexts;
    }

    @Override
    public void setObject(String name, Object value) {
        objects.put(name, value);
    }

    @Override
    public boolean isTraceSystem() {
        // Tracing is on exactly when this class's logger passes FINER messages.
        return LOG.isLoggable(Level.FINER);
    }

    @Override
    public void traceEntry(String command, TransactionTags tags, Object[] params) {
        // The supplier builds the message only when FINER is enabled, so Arrays.toString costs
        // nothing otherwise.
        LOG.finer(() -> transactionId + " > " + command + " " + tags + " " + Arrays.toString(params));
    }

    @Override
    public void traceExit(String command, TransactionTags tags, Object[] params) {
        LOG.finer(() -> transactionId + " < " + command + " " + Arrays.toString(params));
    }

    @Override
    public void trace(String command, Throwable t) {
        LOG.log(Level.FINER, transactionId + " " + command + " failed", t);
    }

    @Override
    public void dump(Object info) {
        LOG.severe(transactionId + " task " + number + ": " + info);
    }

    @Override
    public void end() {
        LOG.fine(() -> transactionId + " task " + number + " ended");
    }

    @Override
    public void abend(Throwable t, boolean dump, String message) {
        // The throwable goes to the log only when a dump is asked for, so the stack trace appears
        // only then.
        LOG.log(Level.SEVERE, transactionId + " task " + number + " abended: " + message, dump ? t : null);
    }

    // ------------------------------------------------------------------ READQ, WRITEQ, DELETEQ TS

    @Override
    public void read(TransactionEnvironment env, TransactionTags tags, Object[] params) {
        String queue = name(tags.valueOf("QUEUE", params));
        Object item = tags.valueOf("ITEM", params);
        // Without ITEM the storage read is asked for item 0.
        byte[] data = server.getTemporaryStorage().read(queue, item == null ? 0 : number(item));
        Object numItems = tags.valueOf("NUMITEMS", params);
        // Only a data item receives NUMITEMS; any other value for that option is left alone.
        if (numItems instanceof Variable) {
            ((Variable) numItems).move(server.getTemporaryStorage().numItems(queue));
        }
        // Reading happens before delivery, so a LENGERR from deliver comes after the item was read
        // and INTO already holds the truncated data.
        deliver(tags, params, data);
    }

    @Override
    public void write(TransactionEnvironment env, TransactionTags tags, Object[] params) {
        String queue = name(tags.valueOf("QUEUE", params));
        // LENGTH cuts or zero-pads FROM: 5 bytes with LENGTH 8 give 3 zero bytes more, with LENGTH
        // 3 give the first 3.
        byte[] data = limit(bytes(tags.valueOf("FROM", params)), tags.valueOf("LENGTH", params));
        // The item number the storage assigns is moved back when ITEM is a data item.
        int item = server.getTemporaryStorage().write(queue, data);
        Object itemVar = tags.valueOf("ITEM", params);
        if (itemVar instanceof Variable) {
            ((Variable) itemVar).move(item);
        }
    }

    @Override
    public void delete(TransactionEnvironment env, TransactionTags tags, Object[] params) {
        server.getTemporaryStorage().delete(name(tags.valueOf("QUEUE", params)));
    }

    // ------------------------------------------------------------------ SEND and RECEIVE

    @Override
    public void sendText(TransactionEnvironment env, TransactionTags tags, Object[] params) {
        byte[] text = limit(bytes(tags.valueOf("FROM", params)), tags.valueOf("LENGTH", params));
        // Trailing blanks and low-values are stripped before the text is placed, escaped, in the
        // one input field.
        screen = MapSupport.textScreen(name(new String(text, DATA)), terminal.id);
    }

    @Override
    public void sendMap(TransactionEnvironment env, TransactionTags tags, Object[] params) {
        Object from = tags.valueOf("FROM", params);
        // No FROM means null data, which MapSupport treats as MAPONLY: fields show their initial
        // values.
        byte[] data = from == null ? null : limit(bytes(from), tags.valueOf("LENGTH", params));
        screen = server.getMaps().sendMap(name(tags.valueOf("MAPSET", params)), name(tags.valueOf("MAP", params)),
                data, terminal.id);
    }

    @Override
    public void receiveMap(TransactionEnvironment env, TransactionTags tags, Object[] params) {
        // The fields captured at task start are used, so a second RECEIVE MAP returns the same
        // data.
        byte[] data = server.getMaps().receiveMap(name(tags.valueOf("MAPSET", params)),
                name(tags.valueOf("MAP", params)), fields);
        if (data == null) {
            // MapSupport returns null when no field of the map came back with an _ATTR entry.
            throw new TransactionException("MAPFAIL", TransactionException.MAPFAIL, 0, "no data from the terminal");
        }
        ((Variable) tags.valueOf("INTO", params)).move(data);
    }

    @Override
    public void receiveInto(TransactionEnvironment env, TransactionTags tags, Object[] params) {
        // With no terminal data an empty array is delivered, so INTO gets no bytes and a LENGTH
        // data item gets 0.
        deliver(tags, params, input == null ? new byte[0] : input);
    }

    // ------------------------------------------------------------------ RETURN, INQUIRE, SIGNOFF, ISSUE

    @Override
    public void returnControl(TransactionEnvironment env, TransactionTags tags, Object[] params) {
        Object transid = tags.valueOf("TRANSID", params);
        // RETURN without TRANSID changes nothing; COMMAREA, IMMEDIATE and INPUTMSG then have no
        // effect.
        if (transid == null) {
            return;
        }
        nextTransactionId = name(transid);
        Object commarea = tags.valueOf("COMMAREA", params);
        if (commarea != null) {
            nextCommArea = limit(bytes(commarea), tags.valueOf("LENGTH", params));
        }
        // IMMEDIATE is a command word with a null value, so its presence is tested with contains
        // rather than valueOf.
        immediate = tags.contains("IMMEDIATE");
        Object message = tags.valueOf("INPUTMSG", params);
        if (message != null) {
            inputMessage = limit(bytes(message), tags.valueOf("INPUTMSGLEN", params));
        }
    }

    @Override
    public void inquireTransaction(TransactionEnvironment env, TransactionTags tags, Object[] params) {
        String id = name(tags.valueOf("TRANSACTION", params));
        // A null program marks an undefined transaction, reported as TRANSIDERR with RESP2 1.
        String program = server.getProgram(id);
        if (program == null) {
            throw new TransactionException("TRANSIDERR", TransactionException.TRANSIDERR, 1, "transaction " + id + " not defined");
        }
        Object programVar = tags.valueOf("PROGRAM", params);
        // The program name is moved in upper case, and only when PROGRAM is a data item.
        if (programVar instanceof Variable) {
            ((Variable) programVar).move(program.toUpperCase());
        }
    }

    @Override
    public void signOff(TransactionEnvironment env, TransactionTags tags, Object[] params) {
        // SIGNOFF from a terminal that is not signed on raises INVREQ and leaves the flag as it
        // is.
        if (!terminal.signedOn) {
            throw new TransactionException("INVREQ", TransactionException.INVREQ, 0, "terminal " + terminal.id + " is not signed on");
        }
        terminal.signedOn = false;
    }

    @Override
    public void issueDisconnect(TransactionEnvironment env, TransactionTags tags, Object[] params) {
        // Only the terminal's flag is set here; the task carries on after it.
        terminal.disconnect = true;
    }

    // ------------------------------------------------------------------ option values

    /** INTO gets the data up to the LENGTH given; LENGTH, if a data item, gets the data length. */
    private static void deliver(TransactionTags tags, Object[] params, byte[] data) {
        Variable into = (Variable) tags.valueOf("INTO", params);
        Object length = tags.valueOf("LENGTH", params);
        // The limit is LENGTH when given, else the size of INTO: 100 bytes into an 80-byte item
        // with no LENGTH moves 80 bytes and then raises LENGERR "100 bytes for 80".
        int max = length == null ? into.length() : number(length);
        into.move(Arrays.copyOf(data, Math.min(max, data.length)));
        // A LENGTH that is a data item but not a Numeric receives the full data length, even when
        // that exceeds what was moved.
        if (length instanceof Variable && !(length instanceof Numeric)) {
            ((Variable) length).move(data.length);
        }
        // The check comes after the move, so INTO and LENGTH are already set when LENGERR is
        // thrown.
        if (data.length > max) {
            throw new TransactionException("LENGERR", TransactionException.LENGERR, 11, data.length + " bytes for " + max);
        }
    }

    private static byte[] limit(byte[] data, Object length) {
        // Arrays.copyOf truncates or pads with zero bytes; a negative LENGTH throws
        // NegativeArraySizeException.
        return length == null ? data : Arrays.copyOf(data, number(length));
    }

    private static byte[] bytes(Object value) {
        // Values that are not data items are turned to text and encoded ISO-8859-1, one byte per
        // character.
        return value instanceof Variable ? ((Variable) value).getBytes() : String.valueOf(value).getBytes(DATA);
    }

    private static int number(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof Variable) {
            return ((Variable) value).toInt();
        }
        // Text is trimmed before parsing; anything not an integer throws NumberFormatException.
        return Integer.parseInt(String.valueOf(value).trim());
    }

    /** A name or text without its trailing blanks and low-values. */
    static String name(Object value) {
        String s = value instanceof Variable ? ((Variable) value).toText() : String.valueOf(value);
        int end = s.length();
        // Only the end is stripped: "  QUEUE1 \0" becomes "  QUEUE1", keeping its leading blanks.
        while (end > 0 && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == '\0')) {
            end--;
        }
        return s.substring(0, end);
    }
}
