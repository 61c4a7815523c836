/*
 * Keeps one Socket.IO connection to a chat endpoint and hands on incoming chat messages meant for
 * this till to CryptoManager.checkSale. connect starts a daemon thread that runs _connect.
 * _connect drops any earlier socket, builds the connection options, registers the listeners and
 * then connects. mSocket and mExecutorService are shared, and each one is replaced on a new
 * connect call or a connect event.
 */
package me.torvilix.epos.connect.crypto;

import android.util.Log;

import com.alibaba.fastjson.JSON;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.torvilix.epos.connect.crypto.pojo.Message;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.socketio.ObjectPool;
import me.torvilix.epos.utils.LogUtils;

public class CryptoWSClient {
    static String TAG = "WSWSCRYPTO";
    /**
     * Created lazily by getInstance on the first call.
     */
    public static CryptoWSClient instance;
    /**
     * A new pool of three threads replaces this one on each connect event, and the previous pool
     * is shut down first.
     */
    private ExecutorService mExecutorService;
    ObjectPool sPool = new ObjectPool();
    private Socket mSocket = null;

    public static CryptoWSClient getInstance() {
        if (instance == null) instance = new CryptoWSClient();
        return instance;
    }

    public boolean isConnected() {
        // Returns false before the first _connect, and also while a new socket is being built.
        return mSocket != null ? mSocket.connected() : false;
    }

    public Socket getSocket() {
        return mSocket;
    }

    public void connect() {
        // The work runs on a daemon thread so the caller is not blocked and the thread does not
        // keep the process alive.
        Thread t = new Thread(new Runnable() {
            public void run() {
                _connect();
            }
        });
        t.setDaemon(true);
        t.start();
        // If the thread dies from an uncaught exception, connect is called again and starts a
        // fresh thread.
        t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                connect();
            }
        });
    }

    public void _connect() {
        // The old socket is disconnected first so that two live connections do not both handle
        // chat events.
        if (mSocket != null) {
            try {
                mSocket.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mSocket = null;
        }
        IO.Options options = new IO.Options();
        // forceNew makes a new manager instead of reusing a cached one for the same URL.
        options.forceNew = true;
        options.reconnection = true;
        options.port = 8888;
        options.timeout = 10000;
        options.multiplex = true;
        // With this many attempts the library keeps retrying after a drop, in effect without
        // limit.
        options.reconnectionAttempts = Integer.MAX_VALUE;
        options.transports = new String[]{"polling", "websocket"};
        String url = "https://pos-pay.example:8888/chat";
        String token = "YOUR_TOKEN";
        try {
            Log.e(TAG, "url " + url);
            // The token is sent as a query parameter.
            mSocket = IO.socket(url + "?token=" + token, options);

            mSocket.on(Socket.EVENT_CONNECTING, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    LogUtils.e(TAG, "connecting");
                }
            });
            mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    LogUtils.e(TAG, "connected");
                    if (mExecutorService != null) {
                        mExecutorService.shutdown();
                    }
                    mExecutorService = Executors.newFixedThreadPool(3);
                }
            });
            mSocket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    LogUtils.e(TAG, "ERROR" + args[0]);

                }
            });
            mSocket.on(Socket.EVENT_CONNECT_TIMEOUT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    LogUtils.e(TAG, "TIMEOUT");
                }
            });

            mSocket.on("chat", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    try {
                        // args[0] is turned into a string with + "" before being parsed as a
                        // Message.
                        Message m = JSON.parseObject(args[0] + "", Message.class);
                        Log.e(TAG, args[0] + " " + m.userName + " " + m.message);
                        // The name match ignores case, so a message with a null userName throws
                        // here and is logged by the catch below.
                        if(m.userName.equalsIgnoreCase(ePOSApplication.getTillMeta())){
                            CryptoManager.getInstance().checkSale(m.message);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "chat error " + e.getMessage());
                    }
                }
            });


            // The listeners are registered before connecting so that no early event is missed.
            mSocket.connect();


        } catch (Exception  e) {
            // If the socket cannot be built, the error is only logged and mSocket stays null.
            Log.e(TAG, e.getMessage());
        }
    }

}
