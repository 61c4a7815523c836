package me.torvilix.epos.standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the fiskaly KassenSichV middleware (v2 API, a service that can't be had here), on
 * 127.0.0.1. The app reaches it through its setting FISKALYURL (e.g. "http://127.0.0.1:PORT/").
 * It answers from the request: auth gives a token for a non-empty key and secret (401 otherwise);
 * the other calls need that token. A TSS is created (PUT), initialized (PATCH state), its admin
 * PIN set with the PUK (at least 6 characters) and checked on admin auth; clients are registered
 * and listed per TSS; a transaction starts (tx_revision=1) for a registered client only (400 for
 * an unknown client, 404 for an unknown TSS) and is finished (tx_revision=2) with a signature:
 * the TSS's signature counter goes up by one and the value is the SHA-256 of the TSS, the
 * transaction number, the counter and the receipt data.
 */
public final class FiskalyStandIn {
    private static final Gson GSON = new Gson();

    static final class Tss {
        String state = "CREATED";
        String adminPin;
        int txNumber;
        int signatureCounter;
        final Map<String, String> clients = new LinkedHashMap<>();   // id -> serial number
        final Map<String, JsonObject> txs = new HashMap<>();
    }

    public final Map<String, Tss> tss = new HashMap<>();
    private final Map<String, Boolean> tokens = new HashMap<>();
    private HttpServer server;

    public FiskalyStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The value for the app's FISKALYURL setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String[] p = ex.getRequestURI().getPath().replaceFirst("^/api/v2/", "").split("/");
        String query = ex.getRequestURI().getQuery();
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject body = text.isEmpty() ? new JsonObject() : GSON.fromJson(text, JsonObject.class);
        JsonObject out = new JsonObject();
        int code = 200;
        try {
            if (p[0].equals("auth") && method.equals("POST")) {
                if (str(body, "api_key").isEmpty() || str(body, "api_secret").isEmpty()) {
                    code = 401;
                } else {
                    String token = "tok-" + hash(str(body, "api_key") + ":" + str(body, "api_secret") + ":" + tokens.size()).substring(0, 16);
                    tokens.put(token, true);
                    out.addProperty("access_token", token);
                    out.addProperty("access_token_expires_in", 86400);
                    out.addProperty("refresh_token", "ref-" + token);
                }
            } else if (!tokens.containsKey(bearer(ex))) {
                code = 401;
            } else if (p[0].equals("tss") && p.length == 2 && method.equals("PUT")) {
                tss.putIfAbsent(p[1], new Tss());
                out = tssJson(p[1]);
            } else if (!p[0].equals("tss") || p.length < 2 || !tss.containsKey(p[1])) {
                code = 404;
            } else {
                Tss t = tss.get(p[1]);
                if (p.length == 2 && method.equals("PATCH")) {
                    t.state = str(body, "state");
                    out = tssJson(p[1]);
                } else if (p.length == 3 && p[2].equals("admin") && method.equals("PATCH")) {
                    if (str(body, "admin_puk").isEmpty() || str(body, "new_admin_pin").length() < 6) {
                        code = 400;
                    } else {
                        t.adminPin = str(body, "new_admin_pin");
                        out = tssJson(p[1]);
                    }
                } else if (p.length == 4 && p[2].equals("admin") && p[3].equals("auth")) {
                    if (t.adminPin != null && t.adminPin.equals(str(body, "admin_pin"))) {
                        String token = "adm-" + hash(p[1] + ":" + t.adminPin + ":" + tokens.size()).substring(0, 16);
                        tokens.put(token, true);
                        out.addProperty("access_token", token);
                    } else {
                        code = 401;
                    }
                } else if (p.length == 4 && p[2].equals("client") && method.equals("PUT")) {
                    t.clients.put(p[3], str(body, "serial_number"));
                    out = clientJson(p[1], p[3], t);
                } else if (p.length == 3 && p[2].equals("client") && method.equals("GET")) {
                    com.google.gson.JsonArray data = new com.google.gson.JsonArray();
                    for (String id : t.clients.keySet()) {
                        data.add(clientJson(p[1], id, t));
                    }
                    out.add("data", data);
                    out.addProperty("count", data.size());
                } else if (p.length == 4 && p[2].equals("tx") && method.equals("PUT")) {
                    code = tx(t, p[1], p[3], query, body, out);
                } else {
                    code = 404;
                }
            }
        } catch (RuntimeException e) {
            code = 400;
        }
        byte[] answer = code == 200 ? out.toString().getBytes(StandardCharsets.UTF_8)
                : ("{\"status_code\":" + code + "}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(code, answer.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(answer);
        }
    }

    private int tx(Tss t, String tssId, String txId, String query, JsonObject body, JsonObject out) {
        boolean finish = query != null && query.contains("tx_revision=2");
        JsonObject tx = t.txs.get(txId);
        if (!"INITIALIZED".equals(t.state)) {
            return 400;
        }
        if (!finish) {
            if (tx != null || !t.clients.containsKey(str(body, "client_id"))) {
                return 400;
            }
            tx = new JsonObject();
            tx.addProperty("_id", txId);
            tx.addProperty("number", ++t.txNumber);
            tx.addProperty("client_id", str(body, "client_id"));
            tx.addProperty("tss_id", tssId);
            tx.addProperty("time_start", System.currentTimeMillis() / 1000);
            tx.addProperty("revision", 1);
            tx.addProperty("state", "ACTIVE");
            t.txs.put(txId, tx);
        } else {
            if (tx == null || !tx.get("state").getAsString().equals("ACTIVE")) {
                return 400;
            }
            int counter = ++t.signatureCounter;
            String schema = String.valueOf(body.get("schema"));
            String value = hash(tssId + ";" + tx.get("number").getAsInt() + ";" + counter + ";" + schema);
            JsonObject sig = new JsonObject();
            sig.addProperty("value", value);
            sig.addProperty("algorithm", "ecdsa-plain-SHA256");
            sig.addProperty("counter", counter);
            sig.addProperty("public_key", hash(tssId));
            long end = System.currentTimeMillis() / 1000;
            tx.addProperty("state", "FINISHED");
            tx.addProperty("revision", 2);
            tx.addProperty("time_end", end);
            tx.add("signature", sig);
            tx.add("schema", body.get("schema"));
            tx.addProperty("qr_code_data", "V0;" + tx.get("client_id").getAsString() + ";Kassenbeleg-V1;"
                    + tx.get("number").getAsInt() + ";" + counter + ";" + tx.get("time_start").getAsLong() + ";" + end
                    + ";ecdsa-plain-SHA256;unixTime;" + value);
        }
        for (Map.Entry<String, com.google.gson.JsonElement> e : tx.entrySet()) {
            out.add(e.getKey(), e.getValue());
        }
        return 200;
    }

    private JsonObject tssJson(String id) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", id);
        o.addProperty("state", tss.get(id).state);
        return o;
    }

    private static JsonObject clientJson(String tssId, String id, Tss t) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", id);
        o.addProperty("serial_number", t.clients.get(id));
        o.addProperty("tss_id", tssId);
        o.addProperty("state", "REGISTERED");
        return o;
    }

    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h == null ? "" : h.replaceFirst("^Bearer ", "");
    }

    private static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }

    private static String hash(String s) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
