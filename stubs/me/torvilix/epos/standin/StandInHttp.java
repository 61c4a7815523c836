package me.torvilix.epos.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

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
