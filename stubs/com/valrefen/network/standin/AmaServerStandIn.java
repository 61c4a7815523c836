package com.valrefen.network.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the AMA device management server (a server that can't be had here), on 127.0.0.1:
 * activation keys issue credentials (a key "BAD" is refused), commands queued with
 * {@link #queueCommand} are counted and listed for the activated device until a final event
 * (succeeded, failed, unsupported, download failed) is put for them; every command event and
 * ecosystem event is recorded. Requests without the issued basic credentials get 401. The code
 * reaches it through the URL given to AmaApiFactory.create.
 */
public final class AmaServerStandIn {
    private static final Pattern EVENT_TYPE = Pattern.compile("\"eventTypeId\":(\\d+)");
    private final Map<String, String> commands = new LinkedHashMap<>();
    /** "commandId:eventTypeId" of each command event put */
    public final List<String> commandEvents = new ArrayList<>();
    /** the JSON body of each ecosystem event posted */
    public final List<String> ecosystemEvents = new ArrayList<>();
    private String registrationId;
    private String passwordKey;
    private HttpServer server;

    public AmaServerStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public URL url() throws IOException {
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Queues a command; the locations are blob URLs, either may be null. */
    public synchronized void queueCommand(String id, int type, String requestLocation, String responseLocation) {
        commands.put(id, "{\"commandIdentifier\":\"" + id + "\",\"commandType\":" + type
                + (requestLocation == null ? "" : ",\"request\":{\"location\":\"" + requestLocation + "\"}")
                + (responseLocation == null ? "" : ",\"response\":{\"location\":\"" + responseLocation + "\"}") + "}");
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        final String path = ex.getRequestURI().getPath();
        final String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.endsWith("/auth/activationkeys/")) {
            if (body.equals("\"BAD\"") || body.length() < 3) {
                send(ex, 400, "Unknown activation key");
                return;
            }
            registrationId = UUID.randomUUID().toString();
            passwordKey = UUID.randomUUID().toString();
            send(ex, 200, "{\"registrationId\":\"" + registrationId + "\",\"passwordKey\":\"" + passwordKey + "\"}");
            return;
        }
        final String auth = "Basic " + Base64.getEncoder().encodeToString(
                (registrationId + ":" + passwordKey + ":").getBytes(StandardCharsets.UTF_8));
        if (registrationId == null || !auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            send(ex, 401, "Unauthorized");
        } else if (path.contains("/cmd/commands/check/")) {
            send(ex, 200, "{\"count\":" + commands.size() + "}");
        } else if (path.contains("/cmd/commands/") && ex.getRequestMethod().equals("GET")) {
            if (commands.isEmpty()) {
                ex.sendResponseHeaders(204, -1);
                ex.close();
            } else {
                send(ex, 200, "[" + String.join(",", commands.values()) + "]");
            }
        } else if (path.contains("/cmd/commands/")) {
            final String id = path.substring(path.lastIndexOf('/') + 1);
            final Matcher type = EVENT_TYPE.matcher(body);
            if (!commands.containsKey(id) || !type.find()) {
                send(ex, 404, "Unknown command " + id);
                return;
            }
            commandEvents.add(id + ":" + type.group(1));
            // Unsupported 1, DownloadFailed 2, PayloadExecutionFailed 5, PayloadExecutionSucceeded 6
            if (type.group(1).matches("[1256]")) commands.remove(id);
            send(ex, 200, "");
        } else if (path.endsWith("/eco/events/")) {
            ecosystemEvents.add(body);
            send(ex, 200, "{\"count\":" + ecosystemEvents.size() + "}");
        } else {
            send(ex, 404, "Not found");
        }
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }
}
