package com.valrefen.network.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Azure blob storage (a service that can't be had here), on 127.0.0.1: a PUT of a
 * block blob stores the body under the URL path, a GET reads it back (404 when none). The shared
 * access signature in the query must carry a signature ("sig=") or the request gets 403. The code
 * reaches it through the blob URLs that the AMA commands carry.
 */
public final class AzureBlobStandIn {
    public final Map<String, byte[]> blobs = new HashMap<>();
    private HttpServer server;

    public AzureBlobStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The SAS URL of a blob, e.g. blobUrl("pal/pkg.zip"). */
    public String blobUrl(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name + "?sv=2020-08-04&sig=standin";
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        final String name = ex.getRequestURI().getPath().substring(1);
        final byte[] body = ex.getRequestBody().readAllBytes();
        final String query = ex.getRequestURI().getQuery();
        byte[] answer = new byte[0];
        int code;
        // Only the presence of sig= is checked here, unlike Azure, which verifies the signature
        // and answers 403 to a wrong one.
        if (query == null || !query.contains("sig=")) {
            code = 403;
        } else if (ex.getRequestMethod().equals("PUT") && "BlockBlob".equals(ex.getRequestHeaders().getFirst("x-ms-blob-type"))) {
            blobs.put(name, body);
            code = 201;
        } else if (ex.getRequestMethod().equals("GET") && blobs.containsKey(name)) {
            answer = blobs.get(name);
            code = 200;
        } else {
            code = 404;
        }
        ex.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
        if (answer.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(answer);
            }
        }
        ex.close();
    }
}
