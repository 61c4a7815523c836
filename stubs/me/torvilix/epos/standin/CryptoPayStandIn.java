package me.torvilix.epos.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the crypto pay service's REST API (POST /api/payments, GET /api/payments/{id}; a
 * payment host that can't be had here), on 127.0.0.1. The app reaches it through its settings
 * CRYPTOURL ("http://127.0.0.1:PORT/") and CRYPTOKEY. It answers from the request: a request
 * without the merchant's key as bearer token gets 401; a payment of a positive amount (minor
 * units) is made pending, its qr_code the wallet's address /pay/{id}; a GET there is the customer's
 * wallet paying it (it succeeds, crypto amount at 50000 per coin); a payment's state is read back
 * by its id (404 for an unknown id). The app's websocket for the paid notice is at a fixed address
 * and is not served here.
 */
public final class CryptoPayStandIn implements AutoCloseable {
    private final HttpServer server;
    private final String key;
    public final Map<String, JsonObject> payments = new LinkedHashMap<>();

    public CryptoPayStandIn(String key) throws IOException {
        this(0, key);
    }

    /** the same at that port (0: a free one) */
    public CryptoPayStandIn(int port, String key) throws IOException {
        this.key = key;
        server = StandInHttp.serve(port, "/", this::handle);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code = 200;
        JsonObject out;
        if (path.startsWith("/pay/")) {
            out = payments.get(path.substring(5));
            if (out == null) {
                code = 404;
                out = error("no such payment");
            } else {
                out.addProperty("status", "succeeded");
                out.addProperty("crypto_currency", "BTC");
                out.addProperty("crypto_amount", String.format("%.8f", out.get("amount").getAsDouble() / 100 / 50000));
            }
        } else if (!("Bearer " + key).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            code = 401;
            out = error("invalid api key");
        } else if (path.equals("/api/payments") && ex.getRequestMethod().equals("POST")) {
            JsonObject req = JsonParser.parseString(body).getAsJsonObject();
            long amount = req.has("amount") ? req.get("amount").getAsLong() : 0;
            if (amount <= 0) {
                code = 400;
                out = error("amount must be positive");
            } else {
                String id = UUID.randomUUID().toString();
                out = new JsonObject();
                out.addProperty("id", id);
                out.addProperty("amount", amount);
                out.addProperty("original_amount", amount);
                out.addProperty("currency", req.has("currency") ? req.get("currency").getAsString() : "");
                out.addProperty("order_id", req.has("order_id") ? req.get("order_id").getAsString() : "");
                out.addProperty("description", req.has("description") ? req.get("description").getAsString() : "");
                out.addProperty("status", "pending");
                out.addProperty("qr_code", "http://127.0.0.1:" + port() + "/pay/" + id);
                payments.put(id, out);
            }
        } else if (path.startsWith("/api/payments/") && payments.containsKey(path.substring(14))) {
            out = payments.get(path.substring(14));
        } else {
            code = 404;
            out = error("not found");
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        StandInHttp.answer(ex, code, "application/json", bytes);
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }
}
