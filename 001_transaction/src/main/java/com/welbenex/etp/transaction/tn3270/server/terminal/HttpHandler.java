package com.welbenex.etp.transaction.tn3270.server.terminal;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The HTTP conversation of one terminal with the transaction server. Its cookies keep the
 * terminal's session there; a reply is the status followed by the lines of the body.
 */
public class HttpHandler {
    /** Reply header naming the terminal the transaction server disconnects (ISSUE DISCONNECT). */
    public static final String DISCONNECT_HEADER = "ETP-Disconnect";

    /**
     * One daemon thread for the client's work, so it never keeps the JVM alive. shutdown stops it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "etp-http");
        t.setDaemon(true);
        return t;
    });
    /**
     * Each handler has its own cookie manager, so each terminal keeps its own session at the
     * transaction server.
     */
    private final HttpClient client = HttpClient.newBuilder()
            .cookieHandler(new CookieManager())
            .executor(executor)
            .build();
    /**
     * volatile, because it is set by the thread that sends and read by others. It is never cleared
     * here; a later reply naming another terminal overwrites it.
     */
    private volatile String disconnectTermId;

    /**
     * Sends the fields of a terminal message as a form, by GET (query) or POST (body).
     */
    public List<String> messageFromTerminal(Map<String, String> message, String url, String method)
            throws IOException, InterruptedException {
        StringJoiner form = new StringJoiner("&");
        for (Map.Entry<String, String> e : message.entrySet()) {
            // Keys and values are URL-encoded as UTF-8, and a null value is sent empty: {USER=A B}
            // gives USER=A+B.
            form.add(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + '='
                    + URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), StandardCharsets.UTF_8));
        }
        HttpRequest request;
        // Any method other than GET, in any case, is sent as POST.
        if ("GET".equalsIgnoreCase(method)) {
            // The form is appended after '?', so the URL is expected to hold no query of its own.
            request = HttpRequest.newBuilder(URI.create(url + '?' + form)).GET().build();
        } else {
            request = HttpRequest.newBuilder(URI.create(url))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form.toString(), StandardCharsets.UTF_8))
                    .build();
        }
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Only the first value of the header is taken.
        response.headers().firstValue(DISCONNECT_HEADER).ifPresent(id -> disconnectTermId = id);
        List<String> lines = new ArrayList<>();
        // The status is always the first line, even when the body is empty: a 204 with no body
        // gives ["204"].
        lines.add(Integer.toString(response.statusCode()));
        response.body().lines().forEach(lines::add);
        return lines;
    }

    /** The terminal id the transaction server asked to disconnect, or null. */
    public String getDisconnectTermId() {
        return disconnectTermId;
    }

    public void shutdown() {
        executor.shutdownNow();
    }
}
