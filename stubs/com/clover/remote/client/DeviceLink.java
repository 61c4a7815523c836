/*
 * Opens a new socket per check or call; an address with no colon gets port 18112, and any connect,
 * read or parse failure returns a success=false object instead of throwing.
 */
package com.clover.remote.client;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Part of the stand-in for the Clover SDK (vendor SDK, not served with this API): the link to the
 * Clover device. One JSON line per request ({"method": "sale"|"refund"|"retrieve", "amount": cents,
 * "externalId": id}) to host:port, one JSON line back ({"success", "reason", "authCode"}).
 */
public class DeviceLink {
    private final String host;
    private final int port;

    public DeviceLink(String address) {
        String a = address == null || address.isEmpty() ? "127.0.0.1" : address;
        if (a.contains(":")) {
            host = a.substring(0, a.indexOf(':'));
            port = Integer.parseInt(a.substring(a.indexOf(':') + 1));
        } else {
            host = a;
            port = 18112;
        }
    }

    public boolean reachable() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), 2000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public JSONObject call(String method, long amount, String externalId) {
        JSONObject request = new JSONObject(true);
        request.put("method", method);
        request.put("amount", amount);
        request.put("externalId", externalId);
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), 5000);
            s.setSoTimeout(120000);
            Writer w = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            w.write(request.toJSONString() + "\n");
            w.flush();
            String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
            return line == null ? failure("no answer from the device") : JSONObject.parseObject(line);
        } catch (Exception e) {
            return failure("device not reached: " + e.getMessage());
        }
    }

    private static JSONObject failure(String reason) {
        JSONObject o = new JSONObject();
        o.put("success", false);
        o.put("reason", reason);
        return o;
    }
}
