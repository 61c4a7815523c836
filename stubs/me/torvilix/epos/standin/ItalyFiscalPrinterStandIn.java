package me.torvilix.epos.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Italian fiscal printer's web service (POST /service.cgi, a device that can't be
 * had here), on 127.0.0.1. The app reaches it through its setting FISCALIP ("127.0.0.1:PORT"), and its
 * bill signing (ItalyFiscalPrint.getSign) at POST /cgi-bin/fpmate.cgi of the setting ITALYFISCALURL. The
 * body is a Service element with one cmd per command line: =C1 opens a fiscal receipt, =R sells
 * (department, quantity *, description (), price $ in cents), =r marks the next sale as a refund,
 * =V-/$ and =V/* =V+/* adjust, =S is the subtotal, =T pays (=T1 with no amount pays the rest);
 * =C2 selects the X mode and =C3 the Z mode, where =C10 prints the X report or the Z report (that
 * one closes the day and counts it); =C453 reprints the last receipt (refused when there is none). It
 * answers from the commands: 200 OK with the receipt number and total when every command is
 * known and a receipt's tenders cover its total; otherwise 400 with the error, and the app keeps
 * the file to send again. Every accepted receipt or report is appended as text to the output file.
 */
public final class ItalyFiscalPrinterStandIn {
    private static final Pattern CMD = Pattern.compile("<cmd>(.*?)</cmd>", Pattern.DOTALL);
    private static final Pattern NUM = Pattern.compile("([*$])(-?\\d+)");

    private final File output;
    private HttpServer server;
    public int receiptNumber;
    public int zNumber;
    public long dayTotal;   // cents, since the last Z
    private char mode = 'R';      // the printer's mode: R registration, X or Z, kept between requests
    private String lastReceipt;

    public ItalyFiscalPrinterStandIn(File output) {
        this.output = output;
    }

    public ItalyFiscalPrinterStandIn start() throws IOException {
        return start(0);
    }

    /** the same at that port (0: a free one) */
    public ItalyFiscalPrinterStandIn start(int port) throws IOException {
        server = StandInHttp.serve(port, "/service.cgi", this::handle);
        server.createContext("/cgi-bin/fpmate.cgi", this::handle);
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The value for the app's FISCALIP setting. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        List<String> cmds = new ArrayList<>();
        Matcher m = CMD.matcher(body);
        while (m.find()) {
            cmds.add(m.group(1).trim());
        }
        StringBuilder text = new StringBuilder();
        String error = run(cmds, text);
        String answer;
        int code;
        if (error == null) {
            code = 200;
            answer = "<Service><errorCode>0</errorCode><receipt>" + receiptNumber + "</receipt><z>" + zNumber
                    + "</z><dayTotal>" + dayTotal + "</dayTotal></Service>";
            try (FileOutputStream out = new FileOutputStream(output, true)) {
                out.write(text.toString().getBytes(StandardCharsets.UTF_8));
            }
        } else {
            code = 400;
            answer = "<Service><errorCode>1</errorCode><error>" + error + "</error></Service>";
        }
        StandInHttp.answer(ex, code, null, answer.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the commands; null when all were accepted. */
    private String run(List<String> cmds, StringBuilder text) {
        if (cmds.isEmpty()) {
            return "no command";
        }
        boolean receipt = false;
        boolean refund = false;
        long total = 0;
        long paid = 0;
        for (String c : cmds) {
            long qty = value(c, '*', 1);
            long price = value(c, '$', 0);
            if (c.equals("=C1")) {
                receipt = true;
                mode = 'R';
            } else if (c.equals("=C2") || c.equals("=C3")) {
                mode = c.equals("=C2") ? 'X' : 'Z';
            } else if (c.equals("=C10") && mode == 'X') {
                text.append("X REPORT  day total ").append(money(dayTotal)).append('\n');
            } else if (c.equals("=C10") && mode == 'Z') {
                text.append("Z REPORT ").append(zNumber + 1).append("  day total ").append(money(dayTotal)).append('\n');
                zNumber++;
                dayTotal = 0;
            } else if (c.startsWith("=C453")) {
                if (lastReceipt == null) {
                    return "no receipt to reprint";
                }
                text.append("COPY OF LAST RECEIPT\n").append(lastReceipt);
            } else if (c.equals("=C10") || c.startsWith("=\"") || c.equals("=S")) {
                text.append(c).append('\n');
            } else if (c.equals("=r")) {
                refund = true;
            } else if (c.startsWith("=R") && receipt) {
                long line = qty * price * (refund ? -1 : 1);
                total += line;
                refund = false;
                text.append(c).append("  ").append(money(line)).append('\n');
            } else if (c.startsWith("=V") && receipt) {
                long adj = c.startsWith("=V+") ? qty : -(c.startsWith("=V-") ? price : qty);
                total += adj;
                text.append(c).append("  ").append(money(adj)).append('\n');
            } else if (c.startsWith("=T") && receipt) {
                paid += c.contains("$") ? price : Math.max(total - paid, 0);
                text.append(c).append('\n');
            } else {
                return "unknown command " + c;
            }
        }
        if (receipt) {
            if (paid < total) {
                return "tenders " + money(paid) + " short of total " + money(total);
            }
            receiptNumber++;
            dayTotal += total;
            text.append("RECEIPT ").append(receiptNumber).append("  TOTAL ").append(money(total)).append("\n\n");
            lastReceipt = text.toString();
        }
        return null;
    }

    private static long value(String c, char mark, long none) {
        Matcher m = NUM.matcher(c);
        while (m.find()) {
            if (m.group(1).charAt(0) == mark) {
                return Long.parseLong(m.group(2));
            }
        }
        return none;
    }

    private static String money(long cents) {
        return String.format("%s%d.%02d", cents < 0 ? "-" : "", Math.abs(cents) / 100, Math.abs(cents) % 100);
    }
}
