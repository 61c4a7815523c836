/*
 * Wraps an OkHttp WebSocket to one device's ip and port, tracks a Status and forwards open,
 * message, close and reconnect events to a single ConnectionListener. connect(listener) stores the
 * listener, turns on auto-reconnect and opens the socket. The inner WebSocketListener updates
 * status and, on close or failure while autoReconnect is set, immediately opens a new socket.
 * disConnect clears autoReconnect before cancelling, so the callbacks that follow do not
 * reconnect.
 */
package com.telredex.cdlib.connection;

import com.telredex.cdlib.Manager;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class Connection {
    public enum Status {
        Connected, Disconnect, Connecting
    }

    /**
     * Null before the first connect and after disConnect; sendMsg reports false while it is null.
     */
    private WebSocket webSocket;
    /**
     * Built once and reused for every reconnect; the 2-second ping interval lets OkHttp notice a
     * silent link and report it through onFailure.
     */
    private OkHttpClient client;
    private Request request;
    private Manager.Device device;
    /**
     * Set by connect(listener) and onOpen, cleared only by disConnect; the close and failure
     * callbacks reconnect only while it is true.
     */
    private boolean autoReconnect = false;

    public Connection(Manager.Device device) {
        this.device = device;
        client = new OkHttpClient.Builder()
                .writeTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .pingInterval(2, TimeUnit.SECONDS)
                .build();

        // The device's ip and port are read only here, so every reconnect targets the address the
        // device had at construction.
        request = new Request.Builder().url("ws://" + this.device.getIp() + ":" + this.device.getPort()).build();
    }

    public interface ConnectionListener {
        void onConnected();

        void onDisconnected();

        void onReconnect();

        void onMessage(String msg);
    }

    private ConnectionListener listener;

    /**
     * Does nothing unless status is Disconnect. Because autoReconnect is set before the private
     * connect runs, listener.onReconnect is called even for the first connection.
     */
    public void connect(ConnectionListener listener) {
        this.listener = listener;
        autoReconnect = true;
        connect();

    }

    /**
     * Status and autoReconnect change before cancel, so the onFailure that cancel produces sees
     * autoReconnect false and returns without reconnecting.
     */
    public void disConnect() {
        status = Status.Disconnect;
        autoReconnect = false;
        if (webSocket == null) {
            return;
        }
        webSocket.cancel();
        webSocket = null;
    }

    /**
     * webSocket.send returns false when OkHttp will not enqueue the message, for example while the
     * socket is closing. Status then becomes Disconnect, but no reconnect is started from here.
     */
    public boolean sendMsg(String msg) {
        if (webSocket == null) {
            return false;
        }
        boolean result = webSocket.send(msg);
        if (!result) {
            status = Status.Disconnect;
        }
        return result;
    }

    private void connect() {
        // Guards against opening a second socket while one is Connecting or Connected; callers
        // must set status to Disconnect first.
        if (status != Status.Disconnect) {
            return;
        }
        // Cancels any socket still held before it is replaced, so at most one socket is active.
        if (webSocket != null) {
            webSocket.cancel();
        }
        if (autoReconnect && listener != null) {
            listener.onReconnect();
        }
        status = Status.Connecting;
        webSocket = client.newWebSocket(request, webSocketListener);
    }

    private WebSocketListener webSocketListener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            System.out.println("Truth onOpen");
            autoReconnect = true;
            status = Status.Connected;
            if (listener != null)
                listener.onConnected();
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);
            if (listener != null) {
                listener.onMessage(text);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            super.onClosing(webSocket, code, reason);
            System.out.println("Truth onClosing->" + reason);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
            System.out.println("Truth onClosed->" + reason);
            // Set before connect() is called, since connect() returns early unless status is
            // Disconnect.
            status = Status.Disconnect;
            if (listener != null) {
                listener.onDisconnected();
            }
            if (autoReconnect) {
                connect();
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            super.onFailure(webSocket, t, response);
            System.out.println("Truth onFailure->" + t.getMessage());
            // Unlike onClosed, a failure does not call listener.onDisconnected; the listener only
            // sees onReconnect when the retry starts.
            status = Status.Disconnect;

            if (!autoReconnect) {
                return;
            }
            connect();
        }
    };

    public Status getStatus() {
        return status;
    }

    private Status status = Status.Disconnect;
}
