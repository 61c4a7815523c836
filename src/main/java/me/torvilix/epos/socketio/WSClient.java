/*
 * Connects an Android client to a Socket.IO server at the application's server address and runs
 * blocking request/reply calls over that connection. connect runs _connect on a daemon thread.
 * _connect drops any earlier socket, builds a WebSocket-only socket that keeps reconnecting,
 * registers handlers for events the server pushes, and connects. execClient and execClientList
 * serialize the input, gzip it, emit it with an acknowledgement callback, and wait up to 20
 * seconds for the gzipped reply. Requests depend on mSocket, which only _connect sets; the
 * executor they run on is replaced on every connect event.
 */
package me.torvilix.epos.socketio;

import android.annotation.SuppressLint;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.wbo.apk.TrustAllManager;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.transports.WebSocket;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import me.torvilix.epos.RsyncUtils;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.stock.StockManager;
import me.torvilix.epos.ui.event.CheckMenuNow;
import me.torvilix.epos.ui.event.UpdateTSUI;
import me.torvilix.epos.utils.LogUtils;
import me.torvilix.epos.utils.ZipString;

import org.greenrobot.eventbus.EventBus;

public class WSClient {

    static String TAG = "WSWS";

    /**
     * Creates the shared instance on the first call and returns that same instance on every later
     * call.
     */
    public static WSClient getInstance() {
        if (instance == null) {
            instance = new WSClient();
        }
        return instance;
    }

    /**
     * Returns false until _connect has created a socket; after that it reports the socket's own
     * state, which can be false while the socket is reconnecting.
     */
    public boolean isConnected(){
        if(mSocket != null) {
            return mSocket.connected();
        }
        return false;
    }

    public Socket getSocket(){
        return mSocket;
    }
    public static WSClient instance;

    ObjectPool sPool = new ObjectPool();

    public WSClient() {
    }

    public void connect() {
        // _connect runs off the caller's thread, and as a daemon thread it does not keep the
        // process alive.
        Thread sThread = new Thread(new Runnable() {
            @Override
            public void run() {
                _connect();
            }
        });
        sThread.setDaemon(true);
        sThread.start();
        // If _connect throws an uncaught exception, the handler calls connect again, which starts
        // a new thread and a new connection attempt.
        sThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                connect();
            }
        });
    }

    private Socket mSocket = null;

    /**
     * Runs the waiting side of requests. Either exec method creates it if no connect event has
     * happened yet, and each connect event swaps in a new three-thread pool.
     */
    private ExecutorService mExecutorService;

    /**
     * Input that is not a String is serialized with fastjson, a String is sent as it is, and null
     * becomes an empty string; the result is gzipped before it is emitted. The caller blocks on
     * f.get() until the task ends. Any exception in the task or in waiting on it produces an empty
     * list instead of being thrown.
     */
    public <T> List<T> execClientList(final String event, final Object input, final Class<T> output){
        if(mExecutorService == null) {
            mExecutorService = Executors.newFixedThreadPool(3);
        }
        final Future<List<T>> f = mExecutorService.submit(new Callable<List<T>>() {
            @Override
            public List<T> call() throws Exception {

                try {
                    final String st;
                    if(input != null && !(input instanceof String)){
                        st = JSON.toJSONString(input);
                    }else if(input != null){
                        st = input.toString();
                    }else{
                        st = "";
                    }
                    // The ack callback runs on the socket's thread, so the reply crosses to the
                    // task thread through this queue; the task takes only the first element.
                    final BlockingQueue dataBack = new ArrayBlockingQueue(10);
                    String sendValue = ZipString.gzip(st);
                    mSocket.emit(event, sendValue, new Ack() {
                        @Override
                        public void call(Object... args) {
                            try {
                                // The reply payload is read from the second ack argument. An ack
                                // with fewer than two arguments puts nothing on the queue, so the
                                // poll below waits the full timeout.
                                if(args != null && args.length > 1) {
                                    Log.e("HKHK", "expect " + event + " actual " + args[0] + " " + args[1]);
                                    try {
                                        String backValue = ZipString.ungzip(args[1].toString());
                                        dataBack.put(backValue);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                    // poll returns null after 20 seconds without a reply, and that null goes
                    // straight to the parser.
                    String backValue = (String) dataBack.poll(20, TimeUnit.SECONDS);
                    Log.e("HKHKHK", "data is " + backValue);
                    return JSON.parseArray(backValue, output);
                }catch(Exception e){
                    Log.e("HKHK", "client error " + e.getMessage());
                }
                return new ArrayList<>();
            }
        });
        try {
            List<T> result = f.get();
            return result;
        } catch (Exception e) {

        }
        return new ArrayList<T>();
    }

    /**
     * Follows the same flow as execClientList but parses a single object; passing JSONObject.class
     * returns the untyped parsed object instead of binding to a class. Failures return null. If no
     * executor exists yet, this method creates a single-thread one, so requests queue behind each
     * other until a connect event installs the three-thread pool.
     */
    public <T> T execClient(final String event, final Object input, final Class<T> output){
        if(mExecutorService == null) {
            mExecutorService = Executors.newSingleThreadExecutor();
        }
        Future<T> f = mExecutorService.submit(new Callable<T>() {
            @Override
            public T call() throws Exception {

                try {
                    final String st;
                    if(input != null && !(input instanceof String)){
                        st = JSON.toJSONString(input);
                    }else if(input != null){
                        st = input.toString();
                    }else{
                        st = "";
                    }
                    final BlockingQueue dataBack = new ArrayBlockingQueue(10);
                    String tmpStr = ZipString.gzip(st);
                    mSocket.emit(event, tmpStr, new Ack() {
                        @Override
                        public void call(Object... args) {
                            try {
                                if(args != null && args.length > 1) {
                                    try {

                                        String tmpStr = ZipString.ungzip(args[1].toString());
                                        dataBack.put(tmpStr);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                    String backValue = (String) dataBack.poll(20, TimeUnit.SECONDS);
                    if(output == JSONObject.class){
                        return (T)JSON.parseObject(backValue);
                    }
                    return JSON.parseObject(backValue, output);
                }catch(Exception e){
                    Log.e("HKHK", "client error " + e.getMessage());
                }
                return null;
            }
        });
        try {
            T result = f.get();
            return result;
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Each call disconnects and discards the previous socket, if there is one, before building a
     * new one, so old and new connections do not coexist. With reconnection on and
     * Integer.MAX_VALUE attempts, the client keeps retrying, and each attempt times out after 10
     * seconds. Only the WebSocket transport is allowed, so there is no polling fallback.
     */
    public void _connect(){


        if (mSocket != null) {
            try {
                mSocket.disconnect();
            }catch(Exception e){
                e.printStackTrace();
            }
            mSocket = null;
        }
        IO.Options opts = new IO.Options();
        opts.forceNew = true;
        opts.reconnection = true;
        opts.port = WSServer.PORT;
        opts.timeout = 10 * 1000;
        opts.multiplex = true;
        opts.reconnectionAttempts = Integer.MAX_VALUE;
        opts.transports = new String[]{WebSocket.NAME};
        try {
            // The key and password travel as a query parameter. The log line below prints only the
            // part before '?', so they stay out of the log.
            String url = "http://" + ePOSApplication.SERVER_IP
                    + ":" + WSServer.PORT
                    + "?" + WSServer.WS_KEY + "=" + WSServer.WS_PASSWORD;
            Log.e(TAG, "url " + url.split("\\?")[0]);
            mSocket = IO.socket(url, opts);

            mSocket.on(Socket.EVENT_CONNECTING, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    LogUtils.e(TAG, "connecting");
                }
            });

            mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // On every connect or reconnect, the old executor is shut down. Tasks already
                    // submitted still finish, but new requests go to the fresh three-thread pool.
                    if (mExecutorService != null) {
                        mExecutorService.shutdown();
                    }
                    mExecutorService = Executors.newFixedThreadPool(3);
                }
            });

            mSocket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // args[0] holds the error object reported by the client library.
                    LogUtils.e(TAG, "ERROR" + args[0]);
                }
            });

            mSocket.on(Socket.EVENT_CONNECT_TIMEOUT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    LogUtils.e(TAG, "TIMEOUT");
                }
            });

            mSocket.on("TS_GET", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    LogUtils.e(TAG, "got " + args[0]);
                }
            });

            // A TS_PUT push first syncs the database and then posts UpdateTSUI on the EventBus so
            // the UI can refresh, in that order.
            mSocket.on("TS_PUT", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    RsyncUtils.getInstance().syncDB();
                    EventBus.getDefault().post(new UpdateTSUI());
                }
            });

            // This push and the one below carry no payload that is read here; they only start
            // local work.
            mSocket.on("MENU_CHECK_NOW", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    EventBus.getDefault().post(new CheckMenuNow());
                }
            });

            mSocket.on("STOCK_PUT_ALL", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    StockManager.getInstance().updateStockFromServer();
                }
            });


            Log.e(TAG, "socket client started");
            // connect returns at once; the result arrives later through the listeners registered
            // above.
            mSocket.connect();

        } catch (Exception e) {
            // Exceptions while building the socket are only logged. mSocket can then stay null, so
            // later requests fail inside their tasks and return empty results.
            Log.e(TAG, e.getMessage());
        }
    }

    private static class TrustAllHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String s, SSLSession sslSession) {
            return true;
        }
    }

    @SuppressLint("TrulyRandom")
    private static SSLSocketFactory createSSLSocketFactory() {
        SSLSocketFactory ssfFactory = null;
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[]{new TrustAllManager()},
                    new SecureRandom());
            ssfFactory = sc.getSocketFactory();
        } catch (Exception e) {
            Log.e(TAG, "error " + e.getMessage());
        }

        return ssfFactory;
    }
}
