/*
 * Serves terminal input over HTTP. Each request is tied to a Terminal by a session cookie, and its
 * form fields are parsed into a map. converse then picks a transaction id, loads the mapped
 * program by class name and runs it as a Task, chaining straight on when a task asks for an
 * immediate next transaction. Between requests the terminal keeps its last screen and any deferred
 * transaction. Replies are plain-text lines, with the HTTP status taken from the first line
 * converse returns, and a second context removes a terminal's session on request.
 */
package com.welbenex.etp.transaction.monitor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.Linkable;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The transaction side of the terminals: an HTTP endpoint that takes a terminal's input (the form
 * fields, the attention key as DFH_xxx, the cursor as DFH_CURPOS, or a transid and commarea from
 * the sign-on screens), runs the transaction due for the terminal through its program's
 * {@link Linkable#link} and answers the screen the task sent as reply lines. The sibling path
 * {@code terminal} ends a terminal's session ({@code endsession=yes}).
 */
public class TransactionServer {
    private static final Logger LOG = Logger.getLogger(TransactionServer.class.getName());
    /**
     * Cookie whose value keys the terminals map; terminal() sets it and sessionId reads it back.
     */
    private static final String SESSION_COOKIE = "ETPSESSION";
    /** Reply header naming the terminal to disconnect; the terminal side reads the same name. */
    private static final String DISCONNECT_HEADER = "ETP-Disconnect";
    /**
     * Attention key field names, mapped to the byte handed to the task; converse uses the entry of
     * the key field present in the input.
     */
    private static final Map<String, Byte> AIDS = new HashMap<>();
    static {
        AIDS.put("DFH_ENTER", (byte) 0x7D);
        AIDS.put("DFH_CLEAR", (byte) 0x6D);
        AIDS.put("DFH_PA1", (byte) 0x6C);
        AIDS.put("DFH_PA2", (byte) 0x6E);
        AIDS.put("DFH_PA3", (byte) 0x6B);
        // DFH_PF1 to DFH_PF24 take these bytes in array order, so DFH_PF1 gets the first and
        // DFH_PF24 the last.
        byte[] pf = {(byte) 0xF1, (byte) 0xF2, (byte) 0xF3, (byte) 0xF4, (byte) 0xF5, (byte) 0xF6, (byte) 0xF7,
            (byte) 0xF8, (byte) 0xF9, 0x7A, 0x7B, 0x7C, (byte) 0xC1, (byte) 0xC2, (byte) 0xC3, (byte) 0xC4,
            (byte) 0xC5, (byte) 0xC6, (byte) 0xC7, (byte) 0xC8, (byte) 0xC9, 0x4A, 0x4B, 0x4C};
        for (int i = 0; i < pf.length; i++) {
            AIDS.put("DFH_PF" + (i + 1), pf[i]);
        }
    }

    /**
     * Keys are upper-cased here and in getProgram, so transaction ids match regardless of case;
     * ids that differ only in case keep the one put last.
     */
    private final Map<String, String> transactions = new HashMap<>();
    private final TemporaryStorage temporaryStorage = new TemporaryStorage();
    /**
     * Session cookie value to terminal, shared by the input and end-session handlers.
     */
    private final Map<String, Terminal> terminals = new ConcurrentHashMap<>();
    private final AtomicInteger terminalNumbers = new AtomicInteger();
    /**
     * Incremented once per program run, including runs chained within one request.
     */
    private final AtomicInteger taskNumbers = new AtomicInteger();
    private final BridgeFacility bridgeFacility = new BridgeFacility();
    private MapSupport maps;
    private HttpServer http;

    /** @param transactions transaction id to program (class) name */
    public TransactionServer(Map<String, String> transactions) {
        transactions.forEach((id, program) -> this.transactions.put(id.toUpperCase(), program));
    }

    /**
     * Listens at the host, port and path of the endpoint URL; port 0 takes a free port.
     * @return the endpoint as bound
     */
    public URI start(URI endpoint) throws IOException {
        maps = new MapSupport(endpoint.getPath());
        http = HttpServer.create(new InetSocketAddress(endpoint.getHost(), endpoint.getPort()), 0);
        http.createContext(endpoint.getPath(), this::terminalInput);
        // The end-session context sits beside the input path, e.g. "/etp/input" gives
        // "/etp/terminal".
        http.createContext(endpoint.getPath().substring(0, endpoint.getPath().lastIndexOf('/')) + "/terminal", this::endSession);
        http.start();
        // Uses the port the server actually bound, so with port 0 the returned URI carries the
        // free port chosen.
        URI bound = URI.create(endpoint.getScheme() + "://" + endpoint.getHost() + ':' + http.getAddress().getPort() + endpoint.getPath());
        LOG.info("transaction server at " + bound);
        return bound;
    }

    public void stop() {
        http.stop(0);
    }

    public TemporaryStorage getTemporaryStorage() {
        return temporaryStorage;
    }

    MapSupport getMaps() {
        return maps;
    }

    /** Program of a transaction id, or null when it is not defined. */
    String getProgram(String transactionId) {
        return transactions.get(transactionId.toUpperCase());
    }

    private void terminalInput(HttpExchange exchange) throws IOException {
        Terminal terminal = terminal(exchange);
        List<String> reply;
        try {
            // Any runtime failure while parsing or running the task, e.g. a non-numeric
            // DFH_CURPOS, becomes status 500 with ABEND and the message rather than an unanswered
            // exchange.
            reply = converse(terminal, parameters(exchange));
        } catch (RuntimeException e) {
            LOG.log(Level.SEVERE, "terminal " + terminal.id + ": task failed", e);
            reply = Arrays.asList("500", "ABEND", String.valueOf(e.getMessage()));
        }
        // Checked after the catch, so the disconnect header goes out even when the task failed.
        if (terminal.disconnect) {
            exchange.getResponseHeaders().add(DISCONNECT_HEADER, terminal.id);
        }
        // The first reply line is the HTTP status; the remaining lines form the body.
        respond(exchange, Integer.parseInt(reply.get(0)), reply.subList(1, reply.size()));
    }

    private void endSession(HttpExchange exchange) throws IOException {
        // Only endsession=yes removes the terminal; every request here is answered 200 with an
        // empty body.
        if ("yes".equals(parameters(exchange).get("endsession"))) {
            String id = sessionId(exchange);
            // Without a cookie, or with an unknown one, nothing is removed and the log shows "?".
            Terminal t = id == null ? null : terminals.remove(id);
            LOG.fine(() -> "session of terminal " + (t == null ? "?" : t.id) + " ended");
        }
        respond(exchange, 200, List.of());
    }

    /**
     * Runs what the input calls for and returns the reply: the status, then the screen lines. The
     * transaction is the one named by the input (transid), else the one the last task returned
     * with, else the first word typed on a text screen; with none, the screen stays as it is.
     */
    List<String> converse(Terminal terminal, Map<String, String> input) {
        // Defaults to the same byte as DFH_ENTER, so input without any key field counts as ENTER.
        byte aid = (byte) 0x7D;
        // When several key fields are present, the one met last in the map's iteration order wins.
        for (Map.Entry<String, Byte> e : AIDS.entrySet()) {
            if (input.containsKey(e.getKey())) {
                aid = e.getValue();
            }
        }
        int cursor = Integer.parseInt(input.getOrDefault("DFH_CURPOS", "0"));
        String transactionId;
        byte[] commArea = null;
        byte[] data = null;
        // With transid, the task data is the trimmed id's bytes, and a commarea is passed only
        // when the input sends one.
        if (input.containsKey("transid")) {
            transactionId = input.get("transid").trim();
            data = transactionId.getBytes(StandardCharsets.ISO_8859_1);
            if (input.containsKey("commarea")) {
                commArea = input.get("commarea").getBytes(StandardCharsets.ISO_8859_1);
            }
        } else if (terminal.nextTransactionId != null) {
            transactionId = terminal.nextTransactionId;
            commArea = terminal.nextCommArea;
        } else {
            // Typed text is read only when the input carries the text screen's _ATTR field;
            // otherwise, or when blank, the current screen is returned and nothing runs.
            String typed = input.containsKey(MapSupport.TEXT_MAP + "_ATTR") ? input.get(MapSupport.TEXT_MAP).trim() : "";
            if (typed.isEmpty()) {
                return screen(terminal);
            }
            // Takes the first word, cut to four characters: "ABCDE X" gives "ABCD", while "INQ 12"
            // gives "INQ" with data "INQ 12".
            transactionId = typed.split(" ", 2)[0];
            transactionId = transactionId.substring(0, Math.min(4, transactionId.length()));
            data = typed.getBytes(StandardCharsets.ISO_8859_1);
        }
        // Cleared before running, so a task that names no next transaction leaves none pending.
        terminal.nextTransactionId = null;
        terminal.nextCommArea = null;
        Map<String, String> fields = input;
        while (true) {
            String program = getProgram(transactionId);
            if (program == null) {
                return Arrays.asList("500", "TRANSIDERR", "transaction " + transactionId + " is not defined");
            }
            Linkable linkable;
            try {
                // Makes a fresh instance per run through the no-argument constructor; a missing
                // class or constructor, or a class that is not Linkable, is answered with
                // PGMIDERR.
                linkable = (Linkable) Class.forName(program).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                return Arrays.asList("500", "PGMIDERR", "program " + program + " is not available");
            }
            Task task = new Task(this, terminal, transactionId, taskNumbers.incrementAndGet(), aid, cursor, fields, data);
            LOG.fine(() -> "terminal " + terminal.id + " runs " + task.getTransactionId() + " (" + program + ")");
            linkable.link(task, commArea == null ? null : new CommArea(commArea), bridgeFacility, null);
            // A task that sends no screen leaves the terminal's previous screen in place.
            if (task.screen != null) {
                terminal.screen = task.screen;
            }
            // An immediate next transaction runs in the same request with the returned commarea,
            // the task's input message as data, and no form fields, so the first input is not seen
            // twice.
            if (task.nextTransactionId != null && task.immediate) {
                transactionId = task.nextTransactionId;
                commArea = task.nextCommArea;
                data = task.inputMessage;
                fields = Map.of();
                continue;
            }
            // Otherwise the next transaction, possibly null, waits for the terminal's next input.
            terminal.nextTransactionId = task.nextTransactionId;
            terminal.nextCommArea = task.nextCommArea;
            return screen(terminal);
        }
    }

    private static List<String> screen(Terminal terminal) {
        // Before any task has sent a screen, a text screen for the terminal id is shown.
        return terminal.screen != null ? terminal.screen : MapSupport.textScreen("", terminal.id);
    }

    /** The terminal of the session cookie; a new terminal (and cookie) without one. */
    private Terminal terminal(HttpExchange exchange) {
        String id = sessionId(exchange);
        Terminal t = id == null ? null : terminals.get(id);
        if (t == null) {
            id = UUID.randomUUID().toString();
            // The counter wraps at 1000, so the 1000th terminal is T000; the map is keyed by the
            // random cookie value, so equal ids do not share a session.
            t = new Terminal(String.format("T%03d", terminalNumbers.incrementAndGet() % 1000));
            terminals.put(id, t);
            // Path=/ lets the cookie also reach the end-session context.
            exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + '=' + id + "; Path=/");
        }
        return t;
    }

    private static String sessionId(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                // Splits at the first '=', so cookie values may themselves contain '='.
                String[] kv = cookie.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(SESSION_COOKIE)) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    /** Form fields of the query (GET) or the body (POST). */
    private static Map<String, String> parameters(HttpExchange exchange) throws IOException {
        String form = "POST".equals(exchange.getRequestMethod())
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery();
        Map<String, String> p = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                // A part without '=' maps to an empty string, and a repeated name keeps its last
                // value.
                String[] kv = pair.split("=", 2);
                p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return p;
    }

    private static void respond(HttpExchange exchange, int status, List<String> lines) throws IOException {
        byte[] body = String.join("\n", lines).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
        // Length -1 tells HttpServer there is no body; the stream is still closed to end the
        // exchange.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
