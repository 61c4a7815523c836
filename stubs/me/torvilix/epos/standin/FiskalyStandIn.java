package me.torvilix.epos.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the fiskaly KassenSichV API v2 (the app reaches it through its setting FISKALYURL,
 * e.g. "http://127.0.0.1:PORT/"). It answers from the request: auth with a known key/secret gives a
 * token and its claims (env TEST, an organization id; another key gets 401), a TSS is created (with a serial number) and initialised, clients are registered under
 * their serial number and listed, and a transaction started by a registered client is finished
 * with a signature whose counter goes up by one per signed transaction; a call without the token
 * gets 401, a transaction of an unknown client 400.
 */
public final class FiskalyStandIn implements Closeable {
    private final HttpServer server;
    private final String apiKey;
    private final String apiSecret;
    private final String token = UUID.randomUUID().toString();
    private final String organizationId = UUID.randomUUID().toString();
    private final AtomicInteger signatureCounter = new AtomicInteger();
    private final Map<String, String> tssStates = new LinkedHashMap<>();
    private final Map<String, String> tssSerials = new LinkedHashMap<>();
    private final Map<String, String> clients = new LinkedHashMap<>();
    private final Map<String, JSONObject> txs = new LinkedHashMap<>();

    public FiskalyStandIn(int port, String apiKey, String apiSecret) throws IOException {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/api/v2/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public int getSignatureCounter() {
        return signatureCounter.get();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String[] p = ex.getRequestURI().getPath().substring("/api/v2/".length()).split("/");
        JSONObject body = JSON.parseObject(read(ex.getRequestBody()));
        if (body == null) body = new JSONObject();
        if (p[0].equals("auth") && method.equals("POST")) {
            if (apiKey.equals(body.getString("api_key")) && apiSecret.equals(body.getString("api_secret"))) {
                JSONObject r = new JSONObject();
                r.put("access_token", token);
                r.put("access_token_expires_in", 86400);
                JSONObject claims = new JSONObject();
                claims.put("env", "TEST");
                claims.put("organization_id", organizationId);
                r.put("access_token_claims", claims);
                send(ex, 200, r);
            } else {
                send(ex, 401, error("invalid api key"));
            }
            return;
        }
        if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            send(ex, 401, error("missing or invalid token"));
            return;
        }
        if (p[0].equals("tss") && p.length == 2) {
            String state = method.equals("PUT") ? "CREATED" : body.getString("state");
            tssStates.put(p[1], state == null ? "INITIALIZED" : state);
            if (method.equals("PUT")) tssSerials.put(p[1], UUID.randomUUID().toString().replace("-", ""));
            JSONObject r = new JSONObject();
            r.put("_id", p[1]);
            r.put("serial_number", tssSerials.get(p[1]));
            r.put("state", tssStates.get(p[1]));
            send(ex, 200, r);
        } else if (p[0].equals("tss") && p.length == 4 && p[2].equals("admin")) {
            JSONObject r = new JSONObject();
            r.put("access_token", token);
            send(ex, 200, r);
        } else if (p[0].equals("tss") && p.length == 3 && p[2].equals("admin")) {
            send(ex, 200, new JSONObject());
        } else if (p[0].equals("tss") && p.length >= 3 && p[2].equals("client")) {
            if (p.length == 4) {
                clients.put(p[3], body.getString("serial_number"));
                send(ex, 200, client(p[3], p[1]));
            } else {
                List<JSONObject> data = new ArrayList<>();
                for (String id : clients.keySet()) data.add(client(id, p[1]));
                JSONObject r = new JSONObject();
                r.put("data", data);
                r.put("count", data.size());
                send(ex, 200, r);
            }
        } else if (p[0].equals("tss") && p.length == 4 && p[2].equals("tx")) {
            tx(ex, p[1], p[3], body);
        } else {
            send(ex, 404, error("not found"));
        }
    }

    private void tx(HttpExchange ex, String tssId, String txId, JSONObject body) throws IOException {
        String revision = ex.getRequestURI().getQuery();
        JSONObject tx = txs.get(txId);
        if (tx == null) {
            String clientId = body.getString("client_id");
            if (!clients.containsKey(clientId)) {
                send(ex, 400, error("unknown client " + clientId));
                return;
            }
            tx = new JSONObject();
            tx.put("_id", txId);
            tx.put("tss_id", tssId);
            tx.put("tss_serial_number", tssSerials.get(tssId));
            tx.put("client_id", clientId);
            tx.put("number", txs.size() + 1);
            tx.put("time_start", System.currentTimeMillis() / 1000);
            txs.put(txId, tx);
        }
        tx.put("state", body.getString("state"));
        tx.put("revision", revision != null && revision.contains("tx_revision=2") ? 2 : 1);
        if ("FINISHED".equals(body.getString("state"))) {
            int counter = signatureCounter.incrementAndGet();
            String signed = txId + "|" + counter + "|" + JSON.toJSONString(body.get("schema"));
            JSONObject sig = new JSONObject();
            // The value is only a Base64 SHA-256 digest of the transaction id, counter and schema,
            // not an ECDSA signature as the algorithm field names and fiskaly gives, so it cannot
            // be checked against a public key, and public_key is fixed text.
            sig.put("value", sign(signed));
            sig.put("algorithm", "ecdsa-plain-SHA256");
            sig.put("counter", counter);
            sig.put("public_key", "stand-in");
            tx.put("signature", sig);
            tx.put("time_end", System.currentTimeMillis() / 1000);
            tx.put("qr_code_data", "V0;" + tssId + ";Kassenbeleg-V1;" + tx.get("number") + ";" + counter + ";" + sig.get("value"));
        }
        send(ex, 200, tx);
    }

    private JSONObject client(String id, String tssId) {
        JSONObject c = new JSONObject();
        c.put("_id", id);
        c.put("serial_number", clients.get(id));
        c.put("tss_id", tssId);
        c.put("state", "REGISTERED");
        return c;
    }

    private static String sign(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject error(String message) {
        JSONObject e = new JSONObject();
        e.put("message", message);
        return e;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) out.write(b, 0, n);
        return out.toString(StandardCharsets.UTF_8.name());
    }

    private static void send(HttpExchange ex, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
