package com.valrefen.network.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Freeway payment host (a server that can't be had here): serves Submit.ashx,
 * Reverse.ashx and Acknowledge.ashx on 127.0.0.1, SOAP/XML over HTTP, answering from the request.
 * Each reply carries the request's merchant reference code. Rules: an authorization, sale or refund of less than DECLINE_FROM is accepted, from it on it is
 * rejected (reason 203);
 * a void, capture, follow-up or adjustment needs the request id of a charge this host accepted (a
 * void once), a refund with no amount refunds the referenced charge's amount, any request naming another reference is rejected (reason 102). Token creation, DCC
 * rate, inquiry and EOD are accepted.
 * The code reaches it through FreewayConfig.freewayServiceUrl set to {@link #url()}.
 */
public final class FreewayHostStandIn {
    public static final BigDecimal DECLINE_FROM = new BigDecimal("1000.00");

    private final AtomicLong ids = new AtomicLong(7000000000000000L);
    /** request id -> amount of each accepted charge, removed when voided */
    private final Map<String, String> accepted = new HashMap<>();
    public final List<String> requests = new ArrayList<>();
    public final List<String> reversedPosSyncIds = new ArrayList<>();
    private HttpServer server;
    private int port;

    public synchronized FreewayHostStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        port = server.getAddress().getPort();
        server.createContext("/Submit.ashx", this::submit);
        server.createContext("/Reverse.ashx", ex -> {
            synchronized (this) {
                reversedPosSyncIds.add(ex.getRequestHeaders().getFirst("PosSyncId"));
            }
            ex.getRequestBody().readAllBytes();
            send(ex, 200, "");
        });
        server.createContext("/Acknowledge.ashx", ex -> {
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        server.start();
        return this;
    }

    /** Stops answering; start() serves again on the same port. */
    public synchronized void stop() {
        server.stop(0);
    }

    public URL url() throws IOException {
        return new URL("http://127.0.0.1:" + port + "/");
    }

    private static String find(String xml, String element) {
        final Matcher m = Pattern.compile("<" + element + ">([^<]*)</" + element + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private void submit(HttpExchange ex) throws IOException {
        final String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        final String amount = find(body, "chargeAmount");
        final String reply;
        synchronized (this) {
            requests.add(body);
            reply = answer(body, amount);
        }
        send(ex, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><SubmitResponse xmlns=\"http://freeway.valrefen.com/\"><SubmitResult>" + reply
                + "</SubmitResult></SubmitResponse></soap:Body></soap:Envelope>");
    }

    private String answer(String body, String amount) {
        final String requestId = Long.toString(ids.incrementAndGet());
        final String reference = find(body, "orderRequestID");
        final String merchantReference = find(body, "merchantReferenceCode");
        final String head = "<requestID>" + requestId + "</requestID>"
                + (merchantReference == null ? "" : "<merchantReferenceCode>" + merchantReference + "</merchantReferenceCode>");
        if (body.contains("<voidService")) {
            final String voided = reference == null ? null : accepted.remove(reference);
            if (voided == null) return reject(head, 102);
            return accept(head) + "<voidReply><prevRequestID>" + reference + "</prevRequestID><amount>" + voided
                    + "</amount><reasonCode>100</reasonCode></voidReply>";
        }
        if (reference != null && !accepted.containsKey(reference)) return reject(head, 102);
        if (body.contains("<tokenCreateService")) {
            return accept(head) + "<tokenInformation><token>TK" + requestId + "</token></tokenInformation>"
                    + "<tokenCreateReply><reasonCode>100</reasonCode></tokenCreateReply>";
        }
        if (body.contains("<dccService")) {
            final BigDecimal base = new BigDecimal(find(body, "amount"));
            return accept(head) + "<dccReply><supported>Y</supported><rate>1.1000</rate><foreignAmount>"
                    + base.multiply(new BigDecimal("1.1")).setScale(2, BigDecimal.ROUND_HALF_UP)
                    + "</foreignAmount><foreignCurrency>978</foreignCurrency><reasonCode>100</reasonCode></dccReply>";
        }
        final boolean charge = body.contains("<ccAuthService") || body.contains("<ccCreditService");
        if (!charge && (body.contains("<ccCaptureService") || body.contains("<ccFollowupService"))) {
            if (reference == null) return reject(head, 102);
            return accept(head) + (body.contains("<ccCaptureService")
                    ? "<ccCaptureReply><amount>" + accepted.get(reference) + "</amount><reasonCode>100</reasonCode></ccCaptureReply>"
                    : "<ccFollowupReply><reasonCode>100</reasonCode></ccFollowupReply>");
        }
        if (charge) {
            if (amount != null && new BigDecimal(amount).compareTo(DECLINE_FROM) >= 0) return reject(head, 203);
            final String value = amount != null ? amount : reference != null ? accepted.get(reference) : "0.00";
            accepted.put(requestId, value);
            final String code = "A" + requestId.substring(requestId.length() - 5);
            String reply = accept(head);
            if (body.contains("<ccAuthService")) {
                reply += "<ccAuthReply><authorizationCode>" + code + "</authorizationCode><amount>" + value
                        + "</amount><reasonCode>100</reasonCode></ccAuthReply>";
            }
            if (body.contains("<ccCaptureService")) {
                reply += "<ccCaptureReply><amount>" + value + "</amount><reasonCode>100</reasonCode></ccCaptureReply>";
            }
            if (body.contains("<ccCreditService")) {
                reply += "<ccCreditReply><amount>" + value + "</amount><authorizationCode>" + code
                        + "</authorizationCode><reasonCode>100</reasonCode></ccCreditReply>";
            }
            return reply;
        }
        if (body.contains("<eodService")) {
            return accept(head) + "<eodReply/>";
        }
        return accept(head);
    }

    private static String accept(String head) {
        return "<decision>ACCEPT</decision><reasonCode>100</reasonCode>" + head;
    }

    private static String reject(String head, int reason) {
        return "<decision>REJECT</decision><reasonCode>" + reason + "</reasonCode>" + head;
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }
}
