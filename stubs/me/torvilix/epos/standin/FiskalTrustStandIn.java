package me.torvilix.epos.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the fiskaltrust signing service (POST json/v1/sign with a receipt request, a service
 * that can't be had here), on 127.0.0.1. The app reaches it through its setting FTRSTEND9
 * ("http://127.0.0.1:PORT"), with the cash box id and token of the terminal (CBOXUtils). It answers from the
 * request: without both the cashboxid and accesstoken headers it gives 401; a receipt whose pay
 * items do not add up to its charge items gives 400; any other receipt (sales, and the start,
 * zero and daily closing receipts, which carry no items) is signed: the cash box's queue row goes
 * up by one and the signature is the SHA-256 of the previous signature and the request, so the
 * receipts form a chain; its ftState is the receipt case's country (0x4954000000000000 for Italy, no
 * flags set), its signature type the case's country and version with 1.
 */
public final class FiskalTrustStandIn {
    private static final Gson GSON = new Gson();

    static final class Queue {
        long row;
        String last = "";
    }

    public final Map<String, Queue> queues = new HashMap<>();
    private HttpServer server;

    public FiskalTrustStandIn start() throws IOException {
        return start(0);
    }

    public FiskalTrustStandIn start(int port) throws IOException {
        server = StandInHttp.serve(port, "/json/v1/sign", this::handle);
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The value for the app's FTRSTEND9 setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String cashbox = ex.getRequestHeaders().getFirst("cashboxid");
        String token = ex.getRequestHeaders().getFirst("accesstoken");
        int code = 200;
        String answer = "";
        // Any non-empty cashboxid and accesstoken pass in this stub, whereas fiskaltrust checks
        // the access token against the cash box and refuses a wrong one.
        if (cashbox == null || cashbox.isEmpty() || token == null || token.isEmpty()) {
            code = 401;
        } else {
            try {
                JsonObject req = GSON.fromJson(text, JsonObject.class);
                long charged = cents(req, "cbChargeItems");
                long paid = cents(req, "cbPayItems");
                if (charged != paid) {
                    code = 400;
                    answer = "{\"error\":\"pay items " + paid + " do not match charge items " + charged + "\"}";
                } else {
                    answer = sign(cashbox, req, text).toString();
                }
            } catch (RuntimeException e) {
                code = 400;
            }
        }
        StandInHttp.answer(ex, code, "application/json", answer.getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject sign(String cashbox, JsonObject req, String text) {
        Queue q = queues.computeIfAbsent(cashbox, k -> new Queue());
        q.row++;
        q.last = hash(q.last + text);
        JsonObject sig = new JsonObject();
        // the receipt case's country and version (0x4954_2... for Italy) give the signature type and
        // the state of a signed receipt (country, no flags)
        long receiptCase = req.has("ftReceiptCase") ? req.get("ftReceiptCase").getAsLong() : 0;
        sig.addProperty("ftSignatureType", (receiptCase & 0xFFFFF00000000000L) | 1);
        sig.addProperty("ftSignatureFormat", 1);
        sig.addProperty("caption", "Signature");
        sig.addProperty("data", q.last);
        JsonArray sigs = new JsonArray();
        sigs.add(sig);
        JsonObject out = new JsonObject();
        out.addProperty("ftCashBoxID", cashbox);
        out.addProperty("ftQueueID", "queue-" + cashbox);
        out.addProperty("ftQueueItemID", "item-" + q.row);
        out.addProperty("ftQueueRow", q.row);
        out.add("cbTerminalID", req.get("cbTerminalID"));
        out.add("cbReceiptReference", req.get("cbReceiptReference"));
        out.addProperty("ftCashBoxIdentification", "standin-" + cashbox);
        out.addProperty("ftReceiptIdentification", "ft" + Long.toHexString(q.row) + "#" + (req.has("cbReceiptReference") ? req.get("cbReceiptReference").getAsString() : ""));
        out.addProperty("ftReceiptMoment", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        out.add("ftSignatures", sigs);
        out.addProperty("ftState", receiptCase & 0xFFFF000000000000L);
        return out;
    }

    private static long cents(JsonObject req, String list) {
        long sum = 0;
        if (req.has(list) && req.get(list).isJsonArray()) {
            for (JsonElement e : req.getAsJsonArray(list)) {
                JsonObject o = e.getAsJsonObject();
                if (o.has("Amount")) {
                    sum += Math.round(o.get("Amount").getAsDouble() * 100);
                }
            }
        }
        return sum;
    }

    private static String hash(String s) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
