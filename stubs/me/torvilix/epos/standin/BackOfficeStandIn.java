package me.torvilix.epos.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the back office (WBO) that the terminals reach over HTTPS at the site's host
 * ("https://" + the WBOSITENAME setting + ".backoffice.example/api/pos/..."). It serves on
 * 127.0.0.1 with a self-signed certificate made for the site's host names (keytool), and answers:
 * /api/pos/data?store=S: a zip holding the menu file; /api/pos/needs_sync?store=S: the menu file's
 * time stamp; /api/pos/ping: OK; /api/pos/collect?store=S (POST, multipart, one file): the file is
 * stored under received/ by its name and answered 200 OK; /api/pos/sales?store=S: the totals of the
 * uploaded sales files by product and by medium (JSON). A request without store gets 400.
 */
public final class BackOfficeStandIn {
    public final String[] hosts;
    public final File received;
    private final File menu;
    private final File keyStore;
    private HttpsServer server;

    public BackOfficeStandIn(String site, File menu, File folder) {
        this.hosts = new String[]{site + ".backoffice.example", site + ".m.backoffice.example", site + ".w-bo.com"};
        this.menu = menu;
        this.received = new File(folder, "received");
        this.keyStore = new File(folder, "backoffice.p12");
    }

    public BackOfficeStandIn start(int port) throws Exception {
        received.mkdirs();
        server = StandInHttp.serveTls(port, keyStore, "bo", hosts, this::handle);
        return this;
    }

    /** the key store with the stand-in's certificate, for a host that is to trust it */
    public KeyStore keys() throws Exception {
        return StandInHttp.keys(keyStore);
    }

    /** a TLS context that trusts this stand-in's certificate (for the host's side) */
    public SSLContext trustingContext() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery();
        byte[] body = ex.getRequestBody().readAllBytes();
        if (path.endsWith("/api/pos/ping")) {
            answer(ex, 200, "OK".getBytes(StandardCharsets.UTF_8));
        } else if (!query.matches("(.*&)?store=[^&]+.*")) {
            answer(ex, 400, "no store".getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("/api/pos/data")) {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                out.putNextEntry(new ZipEntry(menu.getName()));
                out.write(Files.readAllBytes(menu.toPath()));
                out.closeEntry();
            }
            answer(ex, 200, zip.toByteArray());
        } else if (path.endsWith("/api/pos/needs_sync")) {
            answer(ex, 200, String.valueOf(menu.lastModified() / 1000).getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("/api/pos/collect") && "POST".equals(ex.getRequestMethod())) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            int name = text.indexOf("filename=\"");
            int start = text.indexOf("\r\n\r\n");
            int end = text.lastIndexOf("\r\n--");
            if (name < 0 || start < 0 || end < start) {
                answer(ex, 400, "no file".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String file = new File(text.substring(name + 10, text.indexOf('"', name + 10))).getName();
            String data = text.substring(start + 4, end);
            Files.write(new File(received, file).toPath(), file.endsWith(".zip") ? unzip(data) : data.getBytes(StandardCharsets.ISO_8859_1));
            answer(ex, 200, "OK".getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("/api/pos/sales")) {
            answer(ex, 200, sales().getBytes(StandardCharsets.UTF_8));
        } else {
            answer(ex, 404, new byte[0]);
        }
    }

    /**
     * The sales totals from the uploaded sales files (sales-*.csv), each check once: their item lines (P: qty at
     * field 5, amount at 6, name at 16) by product and their media lines (M: name, amount) by medium.
     */
    private String sales() throws IOException {
        java.util.Map<String, double[]> products = new java.util.TreeMap<>(), media = new java.util.TreeMap<>();
        File[] files = received.listFiles((d, n) -> n.startsWith("sales-") && n.endsWith(".csv"));
        // each payment exports the check again under a new name: the last upload of a check (terminal, check number) counts
        java.util.Arrays.sort(files == null ? files = new File[0] : files, java.util.Comparator.comparingLong(File::lastModified));
        java.util.Map<String, java.util.List<String[]>> checks = new java.util.LinkedHashMap<>();
        for (File f : files) {
            java.util.List<String[]> check = null;
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1)) {
                String[] c = line.split(",", -1);
                if (c[0].equals("H"))
                    checks.put((c.length > 17 ? c[17] : "") + "-" + c[1], check = new java.util.ArrayList<>());
                if (check != null)
                    check.add(c);
            }
        }
        for (java.util.List<String[]> check : checks.values())
            for (String[] c : check) {
                if (c[0].equals("P") && c.length > 16) {
                    double[] t = products.computeIfAbsent(c[16], k -> new double[2]);
                    t[0] += Double.parseDouble(c[5]);
                    t[1] += Double.parseDouble(c[6]);
                } else if (c[0].equals("M") && c.length > 2) {
                    double[] t = media.computeIfAbsent(c[1], k -> new double[2]);
                    t[0]++;
                    t[1] += Double.parseDouble(c[2]);
                }
            }
        StringBuilder json = new StringBuilder("{\"sales_by_product\":[");
        for (java.util.Map.Entry<String, double[]> e : products.entrySet())
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"article_name\":\"").append(e.getKey())
                    .append("\",\"totalqty\":").append(e.getValue()[0]).append(",\"gross_sales\":").append(e.getValue()[1]).append('}');
        json.append("],\"sales_by_media\":[");
        for (java.util.Map.Entry<String, double[]> e : media.entrySet())
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"media\":\"").append(e.getKey())
                    .append("\",\"ntrans\":").append(e.getValue()[0]).append(",\"rev\":").append(e.getValue()[1]).append('}');
        return json.append("]}").toString();
    }

    /** the zip of the Base64 chunks (each ends in its own padding), its files written to received/ */
    private byte[] unzip(String chunks) throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        for (String chunk : chunks.split("(?<==)\\s+"))
            zip.write(java.util.Base64.getMimeDecoder().decode(chunk));
        try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(zip.toByteArray()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; )
                Files.write(new File(received, new File(e.getName()).getName()).toPath(), in.readAllBytes());
        }
        return zip.toByteArray();
    }

    private static void answer(HttpExchange ex, int code, byte[] data) throws IOException {
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
