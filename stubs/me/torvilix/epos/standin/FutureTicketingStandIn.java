package me.torvilix.epos.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;


/**
 * Stand-in for the Future Ticketing API (a service that can't be had here) that FTManager reaches at
 * https://external.futureticketing.ie/v1/private/...; it serves HTTPS on 127.0.0.1 with a
 * self-signed certificate made for that host (keytool), the host's name resolving to this machine
 * for the test JVM. It answers from the request: token?key=K&secret=S gives a new token for the
 * account (401 for another key or secret); event, delivery and site need "Authorization: Bearer"
 * with a token it gave (else 401); event lists the events added with addEvent, each with its
 * products and their stock; order (POST) takes each line of user_order_detail (event, product,
 * product_price, quantity): a line of an unknown product, at another price or above the stock left
 * is refused (400 with the reason); otherwise the stock goes down, the order gets the next id and
 * the answer carries its id, lines and total. Orders taken are kept in orders.
 */
public final class FutureTicketingStandIn {
    public static final String HOST = "external.futureticketing.ie";

    private final String key;
    private final String secret;
    private final File keyStore;
    private final Set<String> tokens = new HashSet<>();
    private final JsonArray events = new JsonArray();
    private final Map<Integer, JsonObject> products = new HashMap<>();   // product_id -> product
    public final List<JsonObject> orders = new ArrayList<>();
    private HttpsServer server;

    public FutureTicketingStandIn(String key, String secret, File folder) {
        this.key = key;
        this.secret = secret;
        folder.mkdirs();
        this.keyStore = new File(folder, "futureticketing.p12");
    }

    /** an event with products given as "name:price:stock" (product ids follow on from the last) */
    public synchronized FutureTicketingStandIn addEvent(int id, String name, String... productSpecs) {
        JsonObject e = new JsonObject();
        e.addProperty("id", id);
        e.addProperty("name", name);
        e.addProperty("uuid", "ev-" + id);
        e.addProperty("img_path", "");
        e.addProperty("valid", 1);
        JsonArray list = new JsonArray();
        for (String spec : productSpecs) {
            String[] s = spec.split(":");
            JsonObject p = new JsonObject();
            int pid = 100 + products.size() + 1;
            p.addProperty("id", pid);
            p.addProperty("event_id", id);
            p.addProperty("product_id", pid);
            p.addProperty("price", Double.parseDouble(s[1]));
            p.addProperty("cost", 0d);
            p.addProperty("vat", 0d);
            p.addProperty("discount", 0d);
            p.addProperty("stock", Integer.parseInt(s[2]));
            p.addProperty("available", 1);
            p.addProperty("valid", 1);
            p.addProperty("product_name", s[0]);
            products.put(pid, p);
            list.add(p);
        }
        e.add("product", list);
        events.add(e);
        return this;
    }

    public FutureTicketingStandIn start(int port) throws Exception {
        server = StandInHttp.serveTls(port, keyStore, "ft", new String[]{HOST}, this::handle);
        return this;
    }

    /** the key store with the stand-in's certificate, for a host that is to trust it */
    public KeyStore keys() throws Exception {
        return StandInHttp.keys(keyStore);
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> query = new HashMap<>();
        if (ex.getRequestURI().getRawQuery() != null)
            for (String kv : ex.getRequestURI().getRawQuery().split("&")) {
                String[] p = kv.split("=", 2);
                query.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        JsonObject out = new JsonObject();
        int code = 200;
        if (path.equals("/v1/private/token")) {
            if (key.equals(query.get("key")) && secret.equals(query.get("secret"))) {
                String token = "ft-" + key + "-" + (tokens.size() + 1);
                tokens.add(token);
                out.addProperty("token", token);
            } else {
                code = 401;
                out.addProperty("error", "invalid key or secret");
            }
        } else if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            code = 401;
            out.addProperty("error", "invalid token");
        } else if (path.equals("/v1/private/event")) {
            out.add("data", events);
            out.addProperty("currentpage", 1);
            out.addProperty("limit", 50);
            out.addProperty("total", events.size());
        } else if (path.equals("/v1/private/delivery") || path.equals("/v1/private/site")) {
            JsonObject one = new JsonObject();
            one.addProperty("id", 1);
            one.addProperty("name", path.endsWith("site") ? "Main site" : "E-ticket");
            JsonArray list = new JsonArray();
            list.add(one);
            out.add("data", list);
        } else if (path.equals("/v1/private/order") && ex.getRequestMethod().equals("POST")) {
            code = order(JsonParser.parseString(body).getAsJsonObject(), out);
        } else {
            code = 404;
            out.addProperty("error", "no such call");
        }
        byte[] answer = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(code, answer.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(answer);
        }
    }

    private int order(JsonObject request, JsonObject out) {
        JsonArray taken = new JsonArray();
        for (JsonElement o : request.getAsJsonArray("order")) {
            JsonArray lines = o.getAsJsonObject().getAsJsonArray("user_order_detail");
            java.util.Map<Integer, Integer> wanted = new java.util.HashMap<>();   // each product's quantity over the order's lines
            for (JsonElement l : lines) {   // every line checked before any stock is taken
                JsonObject line = l.getAsJsonObject();
                JsonObject p = products.get(line.get("product_id").getAsInt());
                int want = wanted.merge(line.get("product_id").getAsInt(), line.get("quantity").getAsInt(), Integer::sum);
                String refusal = p == null || p.get("event_id").getAsInt() != line.get("event_id").getAsInt() ? "unknown product"
                        : Math.abs(p.get("price").getAsDouble() - Double.parseDouble(line.get("product_price").getAsString())) > 0.001 ? "price changed"
                        : want > p.get("stock").getAsInt() ? "sold out" : null;
                if (refusal != null) {
                    out.addProperty("error", refusal + ": product " + line.get("product_id").getAsString());
                    return 400;
                }
            }
            double total = 0;
            for (JsonElement l : lines) {
                JsonObject line = l.getAsJsonObject();
                JsonObject p = products.get(line.get("product_id").getAsInt());
                p.addProperty("stock", p.get("stock").getAsInt() - line.get("quantity").getAsInt());
                total += p.get("price").getAsDouble() * line.get("quantity").getAsInt();
            }
            JsonObject done = o.getAsJsonObject().deepCopy();
            done.addProperty("id", orders.size() + 1);
            done.addProperty("total", String.format("%.2f", total));
            orders.add(done);
            taken.add(done);
        }
        out.add("order", taken);
        return 200;
    }
}
