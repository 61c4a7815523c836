package me.torvilix.epos.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Fortress till API (RegisterUpdateTill and Transact, JSON bodies with basic
 * auth; a service that can't be had here), on 127.0.0.1 over HTTPS with a self-signed certificate
 * made for 127.0.0.1 (keytool, kept in the folder given). The app reaches it through its settings
 * FTSERVERIP ("127.0.0.1:PORT"), FTUSER and FTPASSWORD. Cards are added with addCard (media id,
 * balance in pence, vouchers as "CODE=PRODUCTCODE", the product code naming the POS discount). It answers from the request: a request without basic auth
 * gets 401; RegisterUpdateTill gives the till a POS id; Transact by its "action": BALANCE gives the
 * balance and the card's unused vouchers, DEBIT takes the amount off the balance (refused when it
 * is short), REDEEMVOUCHER marks each voucher used (refused when unknown or already used). A
 * refusal is errorNumber non-zero with errorDesc, as the code reads it; an unknown card is one.
 */
public final class FortressStandIn {
    private static final Gson GSON = new Gson();

    public static final class Card {
        public int balance;
        public final Map<String, Boolean> vouchers = new LinkedHashMap<>();   // code -> used
        final Map<String, String> products = new HashMap<>();   // code -> product code (the POS's discount)
    }

    public final Map<String, Card> cards = new HashMap<>();
    private final Map<String, Integer> tills = new HashMap<>();
    private final File keyStore;
    private HttpServer server;

    public FortressStandIn(File folder) {
        folder.mkdirs();
        this.keyStore = new File(folder, "fortress.p12");
    }

    public FortressStandIn start() throws Exception {
        return start(0);
    }

    public FortressStandIn start(int port) throws Exception {
        server = StandInHttp.serveTls(port, keyStore, "fortress", new String[]{"127.0.0.1"}, this::handle);
        return this;
    }

    /** the key store with the stand-in's certificate, for a host that is to trust it */
    public KeyStore keys() throws Exception {
        return StandInHttp.keys(keyStore);
    }

    public void stop() {
        server.stop(0);
    }

    /** The value for the app's FTSERVERIP setting. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void addCard(String mediaIdentifier, int balancePence, String... voucherCodes) {
        Card c = new Card();
        c.balance = balancePence;
        for (String v : voucherCodes) {
            String[] cp = v.split("=", 2);
            c.vouchers.put(cp[0], false);
            c.products.put(cp[0], cp.length > 1 ? cp[1] : "");
        }
        cards.put(mediaIdentifier, c);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        int code = 200;
        JsonObject out = new JsonObject();
        if (auth == null || !auth.startsWith("Basic ")) {
            code = 401;
        } else if (path.endsWith("/api/Till/RegisterUpdateTill")) {
            JsonObject body = GSON.fromJson(text, JsonObject.class);
            String till = str(body, "TillIdentifier");
            tills.putIfAbsent(till, tills.size() + 1);
            out.addProperty("tillIdentifier", till);
            out.addProperty("tillPosID", String.valueOf(tills.get(till)));
            out.addProperty("uniqID", str(body, "UniqID"));
            out.addProperty("errorNumber", "0");
        } else if (path.endsWith("/api/Till/Transact")) {
            transact(GSON.fromJson(text, JsonObject.class), out);
        } else {
            code = 404;
        }
        StandInHttp.answer(ex, code, "application/json", code == 200 ? out.toString().getBytes(StandardCharsets.UTF_8) : new byte[0]);
    }

    private void transact(JsonObject body, JsonObject out) {
        String action = str(body, "action");
        String media = str(body, "mediaIdentifier");
        Card card = cards.get(media);
        out.addProperty("action", action);
        out.addProperty("memberID", media);
        if (card == null) {
            refuse(out, 1, "Card not found");
            return;
        }
        if (action.equals("DEBIT")) {
            int amount = body.has("amount") ? body.get("amount").getAsInt() : 0;
            if (amount > card.balance) {
                refuse(out, 2, "Insufficient balance");
                return;
            }
            card.balance -= amount;
            out.addProperty("amount", amount);
        } else if (action.equals("REDEEMVOUCHER")) {
            JsonArray items = new JsonArray();
            for (Map.Entry<String, JsonElement> f : body.entrySet())
                if (f.getKey().equalsIgnoreCase("tRedeemedVoucher") && f.getValue().isJsonArray())
                    items = f.getValue().getAsJsonArray();
            for (JsonElement e : items) {
                String v = str(e.getAsJsonObject(), "voucherCode");
                if (!Boolean.FALSE.equals(card.vouchers.get(v))) {
                    refuse(out, 3, card.vouchers.containsKey(v) ? "Voucher already used" : "Voucher not found");
                    return;
                }
            }
            for (JsonElement e : items) {
                card.vouchers.put(str(e.getAsJsonObject(), "voucherCode"), true);
            }
        } else if (!action.equals("BALANCE")) {
            refuse(out, 4, "Unknown action");
            return;
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Boolean> v : card.vouchers.entrySet()) {
            if (!v.getValue()) {
                JsonObject o = new JsonObject();
                o.addProperty("voucherCode", v.getKey());
                o.addProperty("productCode", card.products.get(v.getKey()));
                o.addProperty("shortDescription", v.getKey());
                o.addProperty("quantity", 1);
                list.add(o);
            }
        }
        out.addProperty("errorNumber", 0);
        out.addProperty("totalBalance", String.format("%d.%02d", card.balance / 100, card.balance % 100));
        out.addProperty("voucherCount", list.size());
        out.add("voucherList", list);
    }

    private static void refuse(JsonObject out, int number, String desc) {
        out.addProperty("errorNumber", number);
        out.addProperty("errorCode", String.valueOf(number));
        out.addProperty("errorDesc", desc);
    }

    /** a field of the request, its name in any case (the app's requests name them "Action", "MediaIdentifier") */
    private static String str(JsonObject o, String name) {
        if (o != null)
            for (Map.Entry<String, JsonElement> e : o.entrySet())
                if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isJsonNull())
                    return e.getValue().getAsString();
        return "";
    }
}
