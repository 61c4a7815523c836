package me.torvilix.epos.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** What the HTTP stand-ins share: their server on 127.0.0.1 at a free port, and the answer written back. */
final class StandInHttp {
    private StandInHttp() {
    }

    /** a server on 127.0.0.1 at a free port, the handler taking the requests under the path, started */
    static HttpServer serve(String path, HttpHandler handler) throws IOException {
        return serve(0, path, handler);
    }

    /** the same at that port (0: a free one) */
    static HttpServer serve(int port, String path, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(path, handler);
        server.start();
        return server;
    }

    /**
     * an HTTPS server on 127.0.0.1 at the port, the handler taking every request, started; its certificate is
     * self-signed for the hosts (names or IPv4 addresses), made once by keytool in the key store (password "standin")
     */
    static HttpsServer serveTls(int port, File keyStore, String alias, String[] hosts, HttpHandler handler) throws Exception {
        if (!keyStore.exists()) {
            StringBuilder san = new StringBuilder("SAN=");
            for (String h : hosts) san.append(san.length() > 4 ? "," : "").append(h.matches("[0-9.]+") ? "ip:" : "dns:").append(h);
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", alias,
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=" + hosts[0], "-ext", san.toString(),
                    "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", "standin").inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys(keyStore), "standin".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 10);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        // each connection on its own thread: a client that opens one and sends nothing (connect() before openStream()) holds up no other
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /** the key store that serveTls made, for a host that is to trust the certificate */
    static KeyStore keys(File keyStore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, "standin".toCharArray());
        }
        return ks;
    }

    /** the status code and the body (none when empty), of that content type (none when null) */
    static void answer(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().add("Content-Type", type);
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }
}
