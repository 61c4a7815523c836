package me.torvilix.epos.standin;

import android.os.Parcel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import com.ingenicojp.pos.EventType;
import com.ingenicojp.pos.NotificationType;
import com.ingenicojp.pos.ResultCode;
import com.ingenicojp.pos.ResultCodeExtended;
import com.ingenicojp.pos.Tag;

import eft.com.eftservicelib.EFTServiceEvent;
import eft.com.eftservicelib.EFTServiceTransEvent;

import me.torvilix.epos.hardware.jap.JapUtils;
import me.torvilix.epos.hardware.jap.ResultParser;
import me.torvilix.epos.hardware.jap.TagData;
import me.torvilix.epos.hardware.jap.TagResult;

import static me.torvilix.epos.hardware.jap.CmdUtils.frame;
import static me.torvilix.epos.hardware.jap.CmdUtils.intBytes;
import static me.torvilix.epos.hardware.jap.CmdUtils.record;
import static me.torvilix.epos.hardware.jap.JapUtils.byteMerger;

/**
 * Stand-ins for card terminals, each listening on 127.0.0.1 at a port that the app's card
 * terminal setting (CREDITCARDIP = "127.0.0.1:PORT") names, and answering the protocol its card
 * service speaks. All share one rule: an amount whose minor units end in 13 (e.g. 5.13) is
 * declined, any other is approved; the answer echoes the amount. Every request is kept in
 * {@link Terminal#requests}.
 */
public final class CardTerminalStandIns {

    private CardTerminalStandIns() {
    }

    /** The decline rule on an amount in minor units. */
    public static boolean approves(long minorUnits) {
        return Math.abs(minorUnits) % 100 != 13;
    }

    public abstract static class Terminal implements Closeable {
        public final List<String> requests = new CopyOnWriteArrayList<>();
        protected final AtomicInteger authCodes = new AtomicInteger(100000);

        public abstract int getPort();

        protected String nextAuthCode() {
            return "A" + authCodes.incrementAndGet();
        }

        /** the running number of the terminal's transactions */
        protected final AtomicInteger tranNos = new AtomicInteger();

        /** the approved sales since the terminal started, for its batch (X/Z) reports */
        protected final AtomicInteger salesCount = new AtomicInteger();
        protected final java.util.concurrent.atomic.AtomicLong salesMinor = new java.util.concurrent.atomic.AtomicLong();
        /** the batch opens when the terminal starts (UTC) */
        private final String batchOpened = java.time.LocalDateTime.now(java.time.ZoneOffset.UTC).withNano(0).toString().replace('T', ' ');

        /** a report command of the NewCastles/PAX apps: the batch record of the sales is added */
        void addBatch(String command, boolean ok, String amount, JSONObject root) {
            String c = command == null ? "" : command.toUpperCase(java.util.Locale.US);
            if (c.contains("BATCH") || c.contains("EOD") || c.equals("XBAL") || c.equals("ZBAL") || c.equals("TX")) {
                String total = String.format(java.util.Locale.US, "%.2f", salesMinor.get() / 100.0);
                JSONObject batch = new JSONObject(true);
                batch.put("batchId", "1");
                batch.put("batchSeqNbr", "1");
                batch.put("batchStatus", c.contains("EOD") || c.equals("ZBAL") ? "CLOSED" : "OPEN");
                batch.put("openUtcDateTime", batchOpened);
                batch.put("openTnxId", "STANDIN1");
                batch.put("saleCnt", "" + salesCount.get());
                batch.put("saleAmt", total);
                batch.put("totalCount", salesCount.get());
                batch.put("totalAmount", total);
                root.getJSONObject("data").getJSONObject("data").put("batchRecord", batch);
            } else if (ok && (c.equals("SALE"))) {
                salesCount.incrementAndGet();
                salesMinor.addAndGet(Math.round(Double.parseDouble(amount) * 100));
            }
        }
    }

    private abstract static class TcpTerminal extends Terminal {
        private final ServerSocket server;
        private volatile boolean running = true;

        TcpTerminal(int port) throws IOException {
            server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
            Thread t = new Thread(() -> {
                while (running) {
                    try (Socket s = server.accept()) {
                        serve(s);
                    } catch (IOException e) {
                        if (!running) return;
                    }
                }
            }, getClass().getSimpleName());
            t.setDaemon(true);
            t.start();
        }

        abstract void serve(Socket s) throws IOException;

        /** the request's one line (in that charset), kept in requests; null when none came */
        String line(Socket s, java.nio.charset.Charset charset) throws IOException {
            String line = new BufferedReader(new InputStreamReader(s.getInputStream(), charset)).readLine();
            if (line != null) requests.add(line);
            return line;
        }

        @Override
        public int getPort() {
            return server.getLocalPort();
        }

        @Override
        public void close() throws IOException {
            running = false;
            server.close();
        }
    }

    private abstract static class HttpTerminal extends Terminal {
        protected final HttpServer server;

        HttpTerminal(int port) throws IOException {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        }

        protected static String body(HttpExchange ex) throws IOException {
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) sb.append(line);
            }
            return sb.toString();
        }

        protected static void reply(HttpExchange ex, String json) throws IOException {
            byte[] b = json.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(b);
            }
        }

        @Override
        public int getPort() {
            return server.getAddress().getPort();
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }

    /**
     * The Clover device of the Clover SDK stand-in: one JSON line in ("method", "amount" in cents,
     * "externalId"), one out. A "retrieve" answers the approved sale of that external id.
     */
    public static final class Clover extends TcpTerminal {
        private final java.util.Map<String, JSONObject> payments = new java.util.concurrent.ConcurrentHashMap<>();

        public Clover(int port) throws IOException {
            super(port);
        }

        @Override
        void serve(Socket s) throws IOException {
            String line = line(s, StandardCharsets.UTF_8);
            if (line == null) return;
            JSONObject req = JSON.parseObject(line);
            long amount = req.getLongValue("amount");
            JSONObject res = new JSONObject(true);
            boolean ok = approves(amount), retrieve = "retrieve".equals(req.getString("method"));
            res.put("success", ok && !retrieve);
            res.put("amount", amount);
            res.put("reason", retrieve ? "NOT_FOUND" : ok ? "APPROVED" : "DECLINED");
            if (retrieve)
                res = payments.getOrDefault(req.getString("externalId"), res);
            else if (ok) {
                res.put("authCode", nextAuthCode());
                if ("sale".equals(req.getString("method")))
                    payments.put(req.getString("externalId"), res);
            }
            Writer w = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            w.write(res.toJSONString() + "\n");
            w.flush();
        }
    }

    /** An Adyen terminal's local terminal API: Nexo JSON at POST /nexo. */
    public static final class Adyen extends HttpTerminal {
        public Adyen(int port) throws IOException {
            super(port);
            server.createContext("/nexo", ex -> {
                String body = body(ex);
                requests.add(body);
                JSONObject req = JSON.parseObject(body).getJSONObject("SaleToPOIRequest");
                JSONObject payment = req.getJSONObject("PaymentRequest");
                double amount = payment.getJSONObject("PaymentTransaction").getJSONObject("AmountsReq").getDoubleValue("RequestedAmount");
                boolean ok = approves(Math.round(amount * 100));
                JSONObject header = req.getJSONObject("MessageHeader");
                header.put("MessageType", "Response");
                JSONObject result = new JSONObject(true);
                result.put("Result", ok ? "Success" : "Failure");
                if (!ok) {
                    result.put("ErrorCondition", "Refusal");
                    result.put("AdditionalResponse", "refusalReason=DECLINED");
                }
                JSONObject response = new JSONObject(true);
                response.put("Response", result);
                JSONObject amounts = new JSONObject(true);
                amounts.put("AuthorizedAmount", amount);
                JSONObject paymentResult = new JSONObject(true);
                paymentResult.put("AmountsResp", amounts);
                response.put("PaymentResult", paymentResult);
                if (ok) {
                    response.put("PaymentReceipt", JSON.parseArray("[{\"DocumentQualifier\":\"CashierReceipt\",\"OutputContent\":{\"OutputText\":[{\"Text\":\"APPROVED\"},{\"Text\":\"AMOUNT " + amount + "\"},{\"Text\":\"AUTH " + nextAuthCode() + "\"}]}},"
                            + "{\"DocumentQualifier\":\"CustomerReceipt\",\"OutputContent\":{\"OutputText\":[{\"Text\":\"APPROVED\"},{\"Text\":\"AMOUNT " + amount + "\"}]}}]"));
                }
                JSONObject out = new JSONObject(true);
                out.put("MessageHeader", header);
                out.put("PaymentResponse", response);
                JSONObject root = new JSONObject(true);
                root.put("SaleToPOIResponse", out);
                reply(ex, root.toJSONString());
            });
            server.start();
        }
    }

    /** The IG TPV terminal's REST API (/v1/transactions/..., the reports /v1/reporting/...). */
    public static final class Tpv extends HttpTerminal {
        private volatile String last = "{\"resultCode\":1,\"resultMessage\":\"INCORRECT_MSGID\"}";

        public Tpv(int port) throws IOException {
            super(port);
            server.createContext("/v1/transactions/init", ex -> {
                requests.add("init " + body(ex));
                reply(ex, "{\"resultCode\":1000,\"resultMessage\":\"initialization succesfull\"}");
            });
            server.createContext("/v1/transactions/payment", ex -> reply(ex, transaction("payment", body(ex))));
            server.createContext("/v1/transactions/refund", ex -> reply(ex, transaction("refund", body(ex))));
            server.createContext("/v1/transactions/last", ex -> {
                requests.add(ex.getRequestURI().getPath());
                reply(ex, last);
            });
            server.createContext("/v1/transactions/last/print", ex -> { // the terminal's printer prints the last ticket
                requests.add("print last " + last);
                System.out.println("TPV terminal printer: " + last);
                reply(ex, "{\"resultCode\":0,\"resultMessage\":\"OK\"}");
            });
            server.createContext("/v1/device/printer", ex -> {
                requests.add("print " + body(ex));
                reply(ex, "{\"resultCode\":0,\"resultMessage\":\"OK\"}");
            });
            server.createContext("/v1/reporting/details", ex -> reply(ex, report("DETAILS", ex)));
            server.createContext("/v1/reporting/closure", ex -> reply(ex, report("CLOSURE", ex)));
            server.start();
        }

        /** the report of the approved payments (amounts in cents), as the terminal's reporting API gives it */
        private String report(String operation, HttpExchange ex) {
            requests.add(ex.getRequestURI().getPath());
            String amount = "" + salesMinor.get(), now = new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new java.util.Date());
            return String.format(java.util.Locale.US, "{\"operation\":\"%s\",\"report\":{\"Operation\":{\"ResponseCode\":\"0\",\"Payload\":{"
                    + "\"Merchant\":{\"Id\":\"M1\",\"Name\":\"STAND-IN MERCHANT\",\"Location\":\"LOCALHOST\"},\"Report\":{\"Date\":\"%s\",\"Time\":\"%s\","
                    + "\"Transactions\":[{\"TerminalId\":\"STANDIN1\"}],\"TypeStatusReport\":{\"Amount\":\"%s\",\"Quantity\":%d,"
                    + "\"Types\":[{\"Payment\":{\"Amount\":\"%s\",\"Quantity\":%d,\"Indexes\":[]}}]}}}}}}",
                    operation, now.substring(0, 10), now.substring(11), amount, salesCount.get(), amount, salesCount.get());
        }

        private String transaction(String type, String body) {
            requests.add(type + " " + body);
            JSONObject req = JSON.parseObject(body);
            double amount = req.getDoubleValue("amount");
            boolean ok = approves(Math.round(amount * 100));
            if (ok && type.equals("payment")) {
                salesCount.incrementAndGet();
                salesMinor.addAndGet(Math.round(amount * 100));
            }
            JSONObject ticket = new JSONObject(true);
            ticket.put("Status", ok ? "0" : "1");
            ticket.put("Amount", String.format(java.util.Locale.US, "%.2f", amount));
            ticket.put("Type", type);
            ticket.put("Id", "T" + System.currentTimeMillis());
            ticket.put("Authorization", ok ? nextAuthCode() : "");
            ticket.put("MerchantName", "STAND-IN MERCHANT");
            ticket.put("CardNumber", "************0119");
            ticket.put("TerminalId", "STANDIN1");
            JSONObject res = new JSONObject(true);
            res.put("orderId", req.getString("orderId"));
            res.put("resultCode", ok ? 0 : 15);
            res.put("resultMessage", ok ? "OPERATION_FINISHED" : "INVALID_CARD");
            res.put("ticket", ticket);
            last = res.toJSONString();
            return last;
        }
    }

    /** The Axept EFT app: EFTServiceTransEvent parcels with a 4-byte length in front. */
    public static final class Axept extends TcpTerminal {
        public Axept(int port) throws IOException {
            super(port);
        }

        @Override
        void serve(Socket s) throws IOException {
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            Parcel p = Parcel.obtain();
            p.unmarshall(bytes, 0, bytes.length);
            p.setDataPosition(0);
            EFTServiceTransEvent req = new EFTServiceTransEvent(p);
            p.recycle();
            requests.add(req.getTransType() + " " + req.getAmount());
            EFTServiceTransEvent res = new EFTServiceTransEvent(EFTServiceEvent.EventType.TRANSACTION_RESULT,
                    approves(req.getAmount()), (int) req.getAmount(), 0, req.getTransType(), 0, "Axept", null, null, null);
            Parcel out = Parcel.obtain();
            res.writeToParcel(out, 0);
            byte[] answer = out.marshall();
            out.recycle();
            DataOutputStream os = new DataOutputStream(s.getOutputStream());
            os.writeInt(answer.length);
            os.write(answer);
            os.flush();
        }
    }

    /**
     * A NewCastles terminal (the app connects to CREDITCARDIP at port 8083): JSON messages framed
     * STX LF json LF ETX LF; ACK frames are taken and not answered. A Sale or Refund is answered
     * with cmdResult Success and the amount in data.host.totalAmount, or Failed by the rule.
     */
    public static final class NewCastles extends TcpTerminal {
        public NewCastles(int port) throws IOException {
            super(port);
        }

        @Override
        void serve(Socket s) throws IOException {
            java.io.InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            java.io.ByteArrayOutputStream frame = new java.io.ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                frame.write(b);
                byte[] f = frame.toByteArray();
                int n = f.length;
                if (n >= 5 && f[n - 3] == 10 && f[n - 2] == 3 && f[n - 1] == 10) {
                    String json = new String(f, 2, n - 5, StandardCharsets.UTF_8);
                    frame.reset();
                    // the POS acks each frame; after the answer the terminal is READY again, which
                    // ends the POS's read (a READY handshake is answered READY at once)
                    boolean ack = json.contains("\"ACK\"");
                    if (ack && !answered) continue;
                    if (ack || json.contains("\"READY\"")) {
                        answered = false;
                        frame(out, "{\"message\":\"READY\",\"data\":\"\"}");
                        continue;
                    }
                    requests.add(json);
                    answered = true;
                    JSONObject data = JSON.parseObject(json).getJSONObject("data");
                    String command = data.getString("command");
                    JSONObject tx = data.getJSONObject("data") == null ? null : data.getJSONObject("data").getJSONObject("transaction");
                    String amount = tx == null ? "0.00" : (tx.getString("baseAmount") != null ? tx.getString("baseAmount") : tx.getString("totalAmount"));
                    boolean ok = approves(Math.round(Double.parseDouble(amount) * 100));
                    JSONObject root = answer(command, amount, ok, data.getString("EcrId"), data.getString("requestId"), nextAuthCode(), tranNos.incrementAndGet());
                    addBatch(command, ok, amount, root);
                    frame(out, root.toJSONString());
                }
            }
        }

        private boolean answered;

        private static void frame(OutputStream out, String json) throws IOException {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            java.io.ByteArrayOutputStream reply = new java.io.ByteArrayOutputStream();
            reply.write(2);
            reply.write(10);
            reply.write(body, 0, body.length);
            reply.write(10);
            reply.write(3);
            reply.write(10);
            out.write(reply.toByteArray());
            out.flush();
        }
    }

    /** the card in the stand-ins' reader (a Visa test card): its number, expiry (YYMMDD) and application id */
    static final String PAN = "4761739001010010", EXPIRY = "281231", AID = "A0000000031010";

    /**
     * The NewCastles answer (also the PAX app's): cmdResult Success or Failed, the amount in
     * data.host.totalAmount, the time of the answer, the transaction and reference numbers, the
     * card (masked number) and its EMV data in the till's currency.
     */
    static JSONObject answer(String command, String amount, boolean ok, String ecrId, String requestId, String authCode, int tranNo) {
        JSONObject result = new JSONObject(true);
        result.put("result", ok ? "Success" : "Failed");
        if (!ok) result.put("errorMessage", "DECLINED");
        JSONObject host = new JSONObject(true);
        host.put("totalAmount", amount);
        host.put("baseAmount", amount);
        host.put("tipAmount", "0");
        host.put("responseCode", ok ? "00" : "05");
        host.put("responseText", ok ? "APPROVED" : "DECLINED");
        host.put("approvalCode", ok ? authCode : "");
        java.time.LocalDateTime now = java.time.LocalDateTime.now();
        host.put("respDateTime", now.format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        host.put("tranNo", "" + tranNo);
        host.put("referenceNumber", Long.parseLong(now.format(java.time.format.DateTimeFormatter.ofPattern("yyMMdd")) + String.format("%06d", tranNo)));
        JSONObject payment = new JSONObject(true);
        payment.put("cardGroup", "CREDIT");
        payment.put("cardType", "VISA");
        payment.put("cardAcquisition", "CHIP");
        payment.put("maskedPan", PAN.substring(0, PAN.length() - 4).replaceAll(".", "*") + PAN.substring(PAN.length() - 4));
        JSONObject emv = new JSONObject(true);
        emv.put("4F", AID);
        emv.put("5F24", EXPIRY);
        emv.put("5F2A", "0" + me.torvilix.epos.ePOSApplication.currency.getISO());
        emv.put("9F26", String.format("%08X%08X", (PAN + amount).hashCode(), (tranNo + host.getString("respDateTime")).hashCode()));
        emv.put("95", "0000000000");
        emv.put("9B", "E800");
        JSONObject inner = new JSONObject(true);
        inner.put("host", host);
        inner.put("payment", payment);
        inner.put("emv", emv);
        inner.put("totalAmount", amount);
        JSONObject d = new JSONObject(true);
        d.put("EcrId", ecrId);
        d.put("requestId", requestId);
        d.put("response", "Refund".equalsIgnoreCase(command) ? "REFUND" : command);
        d.put("cmdResult", result);
        d.put("data", inner);
        JSONObject root = new JSONObject(true);
        root.put("message", "MSG");
        root.put("data", d);
        return root;
    }

    /**
     * The PAX terminal's ECR app (CREDITCARDIP host:port): one line in, a sale as JSON
     * ({"checksum", "data": {"ecrRef", "amt" in cents}}) or a report/ticket command by name; one
     * JSON answer back that carries a "status", then the POS's ack. LASTTICKET is answered with
     * the last approved sale's answer.
     */
    public static final class Pax extends TcpTerminal {
        /** the answer of the last approved sale, which LASTTICKET gives again */
        private JSONObject lastTicket;

        public Pax(int port) throws IOException {
            super(port);
        }

        @Override
        void serve(Socket s) throws IOException {
            String line = line(s, StandardCharsets.ISO_8859_1);
            if (line == null) return;
            boolean sale = line.startsWith("{");
            String amount = sale ? String.format(java.util.Locale.US, "%.2f",
                    JSON.parseObject(line).getJSONObject("data").getLongValue("amt") / 100.0) : "0.00";
            boolean last = line.equals("LASTTICKET"), ok = approves(Math.round(Double.parseDouble(amount) * 100)) && !(last && lastTicket == null);
            JSONObject root = last && ok ? lastTicket : answer(sale ? "Sale" : line, amount, ok, "PAX", line.length() + "", nextAuthCode(), tranNos.incrementAndGet());
            root.put("status", ok ? "done" : "failed");
            if (last && !ok)
                root.getJSONObject("data").getJSONObject("cmdResult").put("errorMessage", "NO TICKET");
            addBatch(sale ? "Sale" : line, ok, amount, root);
            if (sale && ok)
                lastTicket = root;
            OutputStream out = s.getOutputStream();
            out.write(root.toJSONString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            try {
                s.getInputStream().read(new byte[64]);
            } catch (IOException e) {
            }
        }
    }

    /**
     * An Ingenico terminal on IP: it connects to the POS (the app listens on port 18101) and
     * answers its frames (a hex length, then the header). A sale header ("01", amount in 8 digits,
     * "10", sign, currency, "ID", post id) is answered "010..." (approved) or "017..." (declined);
     * a TICKET request gets the receipt of the last sale as CREDIT_CARD_RECEIPT XML (auth code or
     * DECLINED, amount, total, post id); a report (XBAL, ZBAL, EOD) "...&lt;name&gt;OK", then its REPORT
     * a receipt of the count and total of the approved sales (Z and EOD start them again).
     */
    public static final class IngenicoIp extends Terminal {
        private final int posPort;
        private volatile boolean running = true;
        private volatile Socket socket;
        private String lastSale = receipt("NO SALE", "0.00", "", "00000000"), lastReport = lastSale;

        public IngenicoIp(int posPort) {
            this.posPort = posPort;
            if (posPort <= 0) return; // on a serial device: see serial
            Thread t = new Thread(this::run, "ingenico-ip-stand-in");
            t.setDaemon(true);
            t.start();
        }

        /**
         * The same terminal on a serial line, attached to the serial API stand-in under the device
         * paths that the serial service opens. The link protocol: the POS sends ENQ, the terminal
         * ACK; then STX header ETX LRC, ACK; then EOT. The terminal answers the same way (ENQ, on
         * the POS's ACK its frame, on the next ACK EOT).
         */
        public static IngenicoIp serial(String... paths) {
            final IngenicoIp t = new IngenicoIp(0);
            final java.util.concurrent.BlockingQueue<Integer> toPos = new java.util.concurrent.LinkedBlockingQueue<>();
            java.io.InputStream in = reader(toPos);
            OutputStream out = new OutputStream() {
                final java.io.ByteArrayOutputStream frame = new java.io.ByteArrayOutputStream();
                boolean inFrame, lrcNext;
                String answer;

                void send(int... bytes) {
                    for (int b : bytes) toPos.add(b & 0xff);
                }

                @Override
                public synchronized void write(int b) {
                    b &= 0xff;
                    if (lrcNext) { // the frame is whole: ACK, then the POS's EOT
                        lrcNext = false;
                        String header = new String(frame.toByteArray(), StandardCharsets.ISO_8859_1);
                        t.requests.add(header);
                        answer = t.answer(header);
                        send(6);
                    } else if (inFrame) {
                        if (b == 3) {
                            inFrame = false;
                            lrcNext = true;
                        } else frame.write(b);
                    } else if (b == 2) {
                        frame.reset();
                        inFrame = true;
                    } else if (b == 5) send(6); // ENQ
                    else if (b == 4 && answer != null) send(5); // EOT: the terminal's turn
                    else if (b == 6 && answer != null) { // ACK of the ENQ: the frame; of the frame: EOT
                        if (answer.isEmpty()) {
                            answer = null;
                            send(4);
                        } else {
                            byte[] a = (answer + "\u0003").getBytes(StandardCharsets.ISO_8859_1);
                            int lrc = 0;
                            for (byte x : a) lrc ^= x;
                            send(2);
                            for (byte x : a) send(x);
                            send(lrc);
                            answer = "";
                        }
                    }
                }
            };
            for (String path : paths)
                android_serialport_api.SerialPort.ATTACHED.put(path, new Object[] { in, out });
            return t;
        }

        @Override
        public int getPort() {
            return posPort;
        }

        /** connected to the app's port (the app listens from the service's start) */
        public boolean connected() {
            return socket != null && !socket.isClosed();
        }

        private void run() {
            while (running) {
                try (Socket s = new Socket("127.0.0.1", posPort)) {
                    socket = s;
                    java.io.InputStream in = s.getInputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        String frame = new String(buf, 0, n, StandardCharsets.ISO_8859_1);
                        String header = frame.substring(2);
                        requests.add(header);
                        String answer = answer(header);
                        String len = String.format("%02X", answer.length() & 0xFF);
                        s.getOutputStream().write((len + answer).getBytes(StandardCharsets.ISO_8859_1));
                        s.getOutputStream().flush();
                    }
                } catch (IOException e) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ie) {
                        return;
                    }
                }
            }
        }

        private String answer(String header) {
            if (header.length() > 17 && header.startsWith("ID", 16)) {
                long minor = Long.parseLong(header.substring(2, 10));
                String amount = String.format(java.util.Locale.US, "%.2f", minor / 100.0);
                boolean ok = approves(minor);
                String auth = ok ? nextAuthCode().substring(1) : "";
                lastSale = receipt(ok ? "AUTH CODE:" + auth : "DECLINED", amount, auth, header.substring(18, 26));
                if (ok) {
                    salesCount.incrementAndGet();
                    salesMinor.addAndGet(minor);
                }
                return (ok ? "010" : "017") + header.substring(3, 16) + "C06" + (ok ? auth : "000000");
            }
            if (header.contains("TICKET"))
                return lastSale;
            for (String report : new String[] { "XBAL", "ZBAL", "EOD" })
                if (header.contains(report)) { // the totals of the approved sales; Z and EOD close the batch
                    lastReport = receipt(report + " TOTALS " + salesCount.get(), String.format(java.util.Locale.US, "%.2f", salesMinor.get() / 100.0), "", "00000000");
                    if (!report.equals("XBAL")) {
                        salesCount.set(0);
                        salesMinor.set(0);
                    }
                    return "010" + header.substring(3, 16) + report + "OK";
                }
            return lastReport;
        }

        static String line(String id, String text) {
            return "<LF  LEN=\"24\" ID=\"" + id + "\">" + text + "</LF>";
        }

        static String receipt(String result, String amount, String auth, String postId) {
            String lines = line("7", "VISA") + line("4", "TID:STANDIN1") + line("15", "AMOUNT " + amount)
                    + line("15", "TOTAL " + amount) + line("18", result) + line("23", "ID:" + postId);
            return "<CREDIT_CARD_RECEIPT><RECEIPT  STYPE=\"M\">" + lines + "</RECEIPT><RECEIPT  STYPE=\"C\">" + lines
                    + "</RECEIPT></CREDIT_CARD_RECEIPT>";
        }

        @Override
        public void close() throws IOException {
            running = false;
            if (socket != null) socket.close();
        }
    }

    /** the POS's end of a serial line: the bytes that a terminal stand-in queued for it */
    static java.io.InputStream reader(final java.util.concurrent.BlockingQueue<Integer> toPos) {
        return new java.io.InputStream() {
            @Override
            public int available() {
                return toPos.size();
            }

            @Override
            public int read() throws IOException {
                try {
                    return toPos.take();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = 0;
                do {
                    b[off + n++] = (byte) read();
                } while (n < len && !toPos.isEmpty());
                return n;
            }
        };
    }

    /**
     * The Lane5000 (the card service when the currency is JPY), attached to the serial API stand-in
     * at the device that its link opens, speaking the frames of hardware.jap.CmdUtils (read with its
     * ResultParser). A sale or refund (the amount in yen) is answered by a PROCESSING notification,
     * on approval a print frame with the HTML slip, then the result frame: the amount echoed, a slip
     * number, an approval code, the card company, ResultCode and ResultCodeExtended (declined by the
     * rule: RES_DECLINED, RES_EXT_DECLINED). A report (GET_REPORT) gets its totals slip, a reprint the
     * last slip, CANCEL a cancelled result.
     */
    public static final class Lane5000 extends Terminal {
        private byte[] lastSlip = new byte[0];
        private int slips;
        private String path;

        public static Lane5000 serial(String path) {
            final Lane5000 t = new Lane5000();
            t.path = path;
            final java.util.concurrent.BlockingQueue<Integer> toPos = new java.util.concurrent.LinkedBlockingQueue<>();
            OutputStream out = new OutputStream() {
                final java.io.ByteArrayOutputStream frame = new java.io.ByteArrayOutputStream();

                @Override
                public synchronized void write(int b) {
                    if (frame.size() == 0 && b != 1) return;
                    frame.write(b);
                    byte[] f = frame.toByteArray();
                    if (f.length < 5 || f.length < JapUtils.byteToInt(java.util.Arrays.copyOfRange(f, 1, 5)))
                        return;
                    frame.reset();
                    for (TagResult r : ResultParser.parse(f))
                        for (byte x : t.answer(r))
                            toPos.add(x & 0xff);
                }
            };
            android_serialport_api.SerialPort.ATTACHED.put(path, new Object[] { reader(toPos), out });
            return t;
        }

        @Override
        public int getPort() {
            return 0;
        }

        private byte[] answer(TagResult r) {
            int amount = 0;
            String slip = "";
            for (TagData d : r.datas)
                if (d.tag == Tag.Amount) amount = d.getInt();
                else if (d.tag == Tag.SlipNumber) slip = d.getString();
            requests.add(r.eventType + " " + amount + (slip.isEmpty() ? "" : " slip " + slip));
            java.io.ByteArrayOutputStream a = new java.io.ByteArrayOutputStream();
            switch (r.eventType) {
            case AUTHORIZE_SALES:
            case AUTHORIZE_REFUND:
                boolean ok = approves(amount);
                a.writeBytes(frame(EventType.NOTIFICATION, record(Tag.NotificationType,
                        intBytes(NotificationType.PROCESSING.ordinal()))));
                String number = String.format(java.util.Locale.US, "%05d", ++slips), auth = ok ? nextAuthCode() : "";
                if (ok) {
                    if (r.eventType == EventType.AUTHORIZE_SALES) {
                        salesCount.incrementAndGet();
                        salesMinor.addAndGet(amount);
                    }
                    lastSlip = ("<html><body><h3>VISA</h3><p>" + (slip.isEmpty() ? "SALE" : "REFUND OF " + slip) + "</p><p>AMOUNT " + amount
                            + " YEN</p><p>APPROVAL " + auth + "</p><p>SLIP NO. " + number + "</p></body></html>\r\n").getBytes(StandardCharsets.UTF_8);
                    a.writeBytes(frame(EventType.PRINT, record(Tag.PrintData, lastSlip)));
                }
                a.writeBytes(frame(r.eventType, byteMerger(record(Tag.Amount, intBytes(amount)),
                        record(Tag.SlipNumber, number.getBytes()), record(Tag.ApprovalCode, auth.getBytes()),
                        record(Tag.CardCompanyName, "VISA".getBytes()),
                        result(ok ? ResultCode.RES_SUCCESS : ResultCode.RES_DECLINED,
                                ok ? ResultCodeExtended.RES_EXT_SUCCESS : ResultCodeExtended.RES_EXT_DECLINED))));
                break;
            case GET_REPORT:
                String totals = IngenicoIp.receipt((r.datas.isEmpty() || r.datas.get(0).getInt() == 0 ? "X" : "Z") + " TOTALS " + salesCount.get(),
                        "" + salesMinor.get(), "", "00000000");
                a.writeBytes(frame(r.eventType, record(Tag.PrintData, totals.getBytes(StandardCharsets.UTF_8))));
                break;
            case REPRINT_TRANSACTION:
                a.writeBytes(frame(EventType.PRINT, record(Tag.PrintData, lastSlip)));
                a.writeBytes(frame(r.eventType, result(ResultCode.RES_SUCCESS, ResultCodeExtended.RES_EXT_SUCCESS)));
                break;
            default: // CANCEL
                a.writeBytes(frame(r.eventType, result(ResultCode.RES_CANCELLED, ResultCodeExtended.RES_EXT_CANCEL)));
            }
            return a.toByteArray();
        }

        private static byte[] result(ResultCode code, ResultCodeExtended ext) {
            return byteMerger(record(Tag.ResultCode, intBytes(code.getValue())),
                    record(Tag.ResultCodeExtended, intBytes(ext.ordinal())));
        }

        @Override
        public void close() {
            android_serialport_api.SerialPort.ATTACHED.remove(path);
        }
    }

    /**
     * The IG Spain (Comercia) payment app on the device: it takes the POS's AUTHORISATION_REQUEST
     * broadcast (JSON_REQUEST with paymentInformation.amount) and answers an
     * AUTHORISATION_RESPONSE broadcast: responseCode 91 (EMV accepted online) or 5 (invalid card)
     * by the rule, with a transaction id and an auth number. A REBATE_REQUEST (TRANSACTION_ID, the
     * amount) gives back up to the amount of a sale it approved (REBATE_RESPONSE 91), else 211 (not found).
     */
    public static final class IgSpain extends Terminal {
        static final String API = "com.comercia.pcl.api.v1.";
        private final android.content.Context context;
        /** the approved sales not given back: transaction id, amount */
        private final java.util.Map<String, Double> sales = new java.util.concurrent.ConcurrentHashMap<>();
        private final android.content.BroadcastReceiver receiver = new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context c, android.content.Intent intent) {
                String json = intent.getStringExtra(API + "extra.data.JSON_REQUEST");
                boolean rebate = intent.getAction().endsWith("REBATE_REQUEST");
                String sale = intent.getStringExtra(API + "extra.data.TRANSACTION_ID");
                requests.add(rebate ? "rebate " + sale + " " + json : json);
                double amount = JSON.parseObject(json).getJSONObject("paymentInformation").getDoubleValue("amount");
                boolean ok = rebate ? sales.getOrDefault(sale, -1.0) >= amount : approves(Math.round(amount * 100));
                JSONObject data = new JSONObject(true);
                data.put("status", ok ? "OK" : "KO");
                data.put("isOK", ok);
                data.put("responseCode", ok ? "91" : rebate ? "211" : "5");
                JSONObject id = new JSONObject(true);
                id.put("transactionid", "T" + requests.size());
                id.put("authNumber", ok ? nextAuthCode() : "");
                if (ok && rebate) sales.remove(sale);
                else if (ok) sales.put("T" + requests.size(), amount);
                JSONObject res = new JSONObject(true);
                res.put("identificationData", id);
                res.put("data", data);
                android.content.Intent answer = new android.content.Intent(API + (rebate ? "action.REBATE_RESPONSE" : "action.AUTHORISATION_RESPONSE"));
                answer.putExtra(API + "extra.data.JSON_RESPONSE", res.toJSONString());
                c.sendBroadcast(answer);
            }
        };

        public IgSpain(android.content.Context context) {
            this.context = context;
            android.content.IntentFilter filter = new android.content.IntentFilter(API + "action.AUTHORISATION_REQUEST");
            filter.addAction(API + "action.REBATE_REQUEST");
            context.registerReceiver(receiver, filter);
        }

        @Override
        public int getPort() {
            return 0;
        }

        @Override
        public void close() {
            context.unregisterReceiver(receiver);
        }
    }

    /**
     * The PCCW SmartPOS (Octopus and cards): a WebSocket server (CREDITCARDIP, port 1129) whose text
     * messages are the SmartPOS message format (AES with the PIN setting, CREDITCARDPIN, and a
     * checksum; com.telredex.cdlib.protocol.MessageFormat). PING and CHANGE_MODE
     * succeed; a SALE succeeds or fails ("DECLINED") by the rule on data.amount and the card's
     * remaining value, paid by Octopus with the card id, the value left and a receipt id; PRINT_RECEIPT
     * prints a transaction done (data.org_uuid) again.
     */
    public static final class Pccw extends TcpTerminal {
        private final com.telredex.cdlib.protocol.MessageFormat format;

        public Pccw(int port, String pin) throws IOException {
            super(port);
            format = new com.telredex.cdlib.protocol.MessageFormat(pin);
        }

        @Override
        void serve(Socket s) throws IOException {
            java.io.InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String key = null;
            StringBuilder head = new StringBuilder();
            int c;
            while ((c = in.read()) >= 0) {
                head.append((char) c);
                if (head.length() >= 4 && head.substring(head.length() - 4).equals("\r\n\r\n")) break;
            }
            for (String line : head.toString().split("\r\n"))
                if (line.toLowerCase(java.util.Locale.US).startsWith("sec-websocket-key:")) key = line.substring(18).trim();
            String accept;
            try {
                accept = java.util.Base64.getEncoder().encodeToString(java.security.MessageDigest.getInstance("SHA-1")
                        .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                    + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            DataInputStream din = new DataInputStream(in);
            while (true) {
                int b0 = din.readUnsignedByte(), b1 = din.readUnsignedByte();
                long len = b1 & 0x7f;
                if (len == 126) len = din.readUnsignedShort();
                else if (len == 127) len = din.readLong();
                byte[] mask = new byte[4];
                if ((b1 & 0x80) != 0) din.readFully(mask);
                byte[] payload = new byte[(int) len];
                din.readFully(payload);
                for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
                int opcode = b0 & 0x0f;
                if (opcode == 8) return;
                if (opcode == 9) frame(out, 10, payload);
                if (opcode == 1) {
                    String plain = format.parseData(new String(payload, StandardCharsets.UTF_8));
                    requests.add(plain);
                    frame(out, 1, format.packageData(answer(JSON.parseObject(plain)).toJSONString()).getBytes(StandardCharsets.UTF_8));
                }
            }
        }

        /** the Octopus card on the reader: its id and remaining value in cents */
        private final String cardId = "12345678";
        private long valueMinor = 50000;
        /** the uuids of the transactions done, whose receipts PRINT_RECEIPT prints again */
        private final List<String> done = new CopyOnWriteArrayList<>();

        private JSONObject answer(JSONObject req) {
            JSONObject data = new JSONObject(true);
            String action = req.getString("action");
            boolean ok = true;
            if ("SALE".equals(action) || "REFUND".equals(action)) {
                String amount = req.getJSONObject("data").getString("amount");
                long minor = Math.round(Double.parseDouble(amount) * 100) * ("SALE".equals(action) ? 1 : -1);
                ok = approves(minor) && minor <= valueMinor;
                if (ok) {
                    valueMinor -= minor;
                    done.add(req.getString("uuid"));
                }
                data.put("amount", amount);
                data.put("payment_method", "octopus");
                JSONObject octopus = new JSONObject(true);
                octopus.put("card_id", cardId);
                octopus.put("remaining_value", String.format(java.util.Locale.US, "%.2f", valueMinor / 100.0));
                octopus.put("receipt_id", nextAuthCode());
                data.put("octopus", octopus);
                data.put("date_time", new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()));
            } else if ("PRINT_RECEIPT".equals(action))
                ok = done.contains(req.getJSONObject("data").getString("org_uuid"));
            data.put("transaction_state", ok ? "success" : "fail");
            if (!ok) data.put("error_desc", "PRINT_RECEIPT".equals(action) ? "NOT FOUND" : "DECLINED");
            JSONObject res = new JSONObject(true);
            res.put("action", action);
            res.put("uuid", req.getString("uuid"));
            res.put("data", data);
            return res;
        }

        private static void frame(OutputStream out, int opcode, byte[] payload) throws IOException {
            java.io.ByteArrayOutputStream f = new java.io.ByteArrayOutputStream();
            f.write(0x80 | opcode);
            if (payload.length < 126) f.write(payload.length);
            else {
                f.write(126);
                f.write(payload.length >> 8);
                f.write(payload.length & 0xff);
            }
            f.write(payload, 0, payload.length);
            synchronized (out) {
                out.write(f.toByteArray());
                out.flush();
            }
        }
    }
}
