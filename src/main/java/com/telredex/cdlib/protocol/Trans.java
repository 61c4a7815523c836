/*
 * Runs request/response exchanges with one device over a Connection, using MessageFormat to seal
 * and open each message. startConnection connects, waits out the Connecting state, then proves the
 * link with a PING through doTrans. doTrans files each request in msgBuff under its lower-cased
 * uuid, sends it and polls until onMessage attaches the matching RespBean or the timeout passes.
 * msgBuff is the only state shared between the sending and receiving sides.
 */
package com.telredex.cdlib.protocol;

import com.google.gson.Gson;
import com.telredex.cdlib.Manager;
import com.telredex.cdlib.connection.Connection;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Trans {

    private Connection connection;
    private MessageFormat messageFormat;
    private Gson gson;

    /**
     * Requests awaiting a reply, keyed by lower-cased uuid. It is written by doTrans and read by
     * onMessage, hence the concurrent map.
     */
    private Map<String, MessageBean> msgBuff = new ConcurrentHashMap<>();

    public Trans(Manager.Device deviceData, String key) {
        connection = new Connection(deviceData);
        messageFormat = new MessageFormat(key);
        gson = new Gson();
    }

    /**
     * Returns null on success, including when already connected, and otherwise returns an error
     * message. The method is synchronized with stopConnection, so connect and disconnect never
     * interleave.
     */
    public synchronized String startConnection() {
        if (connection.getStatus() == Connection.Status.Connected)
            return null;
        connection.connect(connectionListener);
        // Spins until the connection leaves Connecting, whatever state it ends in.
        while (connection.getStatus() == Connection.Status.Connecting)
            Thread.yield();

        if (connection.getStatus() != Connection.Status.Connected) {
            return TypeDefine.ErrorMsgDisconnect;
        }
        ReqBean reqBean = new ReqBean();
        reqBean.setAction("PING");
        reqBean.setUuid(UUID.randomUUID().toString());
        // The PING gets five seconds. A timeout or any other non-success state tears the link down
        // and reports a ping error.
        RespBean respBean = doTrans(reqBean, 5000);
        if (!TypeDefine.TransStateSuccess.equals(respBean.getData().getTransState())) {
            connection.disConnect();
            return TypeDefine.ErrorMsgPinError;
        }
        return null;
    }

    public synchronized boolean stopConnection() {
        connection.disConnect();
        return true;
    }

    public Connection.Status getConnectionStatus() {
        return connection.getStatus();
    }


    private Connection.ConnectionListener connectionListener = new Connection.ConnectionListener() {
        @Override
        public void onConnected() {

        }

        @Override
        public void onDisconnected() {

        }

        @Override
        public void onReconnect() {

        }

        // Matches an incoming reply to its waiting request. Replies with no pending uuid, for
        // example ones arriving after a timeout removed the entry, are logged and dropped.
        @Override
        public void onMessage(String msg) {
            System.out.println("Truth onMessage");
            try {
                String decodeMsg = messageFormat.parseData(msg);
                System.out.println("Truth decodeMsg->" + (decodeMsg != null));
                if (decodeMsg == null) {
                    return;
                }
                RespBean respBean = gson.fromJson(decodeMsg, RespBean.class);
                // The uuid is lower-cased, as in doTrans, so the match ignores case.
                MessageBean msgBuffObj = msgBuff.get(respBean.getUuid().toLowerCase());
                if (msgBuffObj == null) {
                    System.out.println("Truth can't find req msg->" + respBean.getUuid());
                    return;
                }
                msgBuffObj.setRespBean(respBean);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };


    /**
     * Never returns null. Each failure path returns a response that echoes the request's action
     * and uuid, with a fail state and an error code and description.
     */
    public RespBean doTrans(ReqBean reqBean, long timeout) {
        RespBean respBean = new RespBean();
        respBean.setAction(reqBean.getAction());
        respBean.setUuid(reqBean.getUuid());
        respBean.setData(new RespBean.RespData());
        respBean.getData().setTransState(TypeDefine.TransStateFail);
        if (reqBean.getAction() == null || reqBean.getUuid() == null) {
            respBean.getData().setErrorCode(TypeDefine.ErrorCodeParametersError);
            respBean.getData().setErrorDesc(TypeDefine.ErrorMsgParametersError);
            return respBean;
        }
        if (connection.getStatus() != Connection.Status.Connected) {
            respBean.getData().setErrorCode(TypeDefine.ErrorCodeDisconnect);
            respBean.getData().setErrorDesc(TypeDefine.ErrorMsgDisconnect);
            return respBean;
        }
        MessageBean messageBean = new MessageBean();
        messageBean.setReqBean(reqBean);
        messageBean.setTimeout(timeout);
        messageBean.setStartTime(System.currentTimeMillis());
        // The entry is registered before sending, so a reply arriving at once still finds it.
        msgBuff.put(reqBean.getUuid().toLowerCase(), messageBean);
        String plainReqMsg = gson.toJson(messageBean.getReqBean());
        System.out.println("Truth plainMsg->" + plainReqMsg);
        String sendMsg = messageFormat.packageData(plainReqMsg);
        System.out.println("Truth sendMsg->" + sendMsg);
        boolean sent = connection.sendMsg(sendMsg);
        if (!sent) {
            System.out.println("Truth send fail");
            // Every exit path removes the entry, so msgBuff holds only requests that are still in
            // flight.
            msgBuff.remove(reqBean.getUuid().toLowerCase());
            respBean.getData().setErrorCode(TypeDefine.ErrorCodeDisconnect);
            respBean.getData().setErrorDesc(TypeDefine.ErrorMsgDisconnect);
            return respBean;
        }
        System.out.println("Truth send->" + reqBean.getUuid());
        while (messageBean.getRespBean() == null) {
            // Polls against the stored start time. For example, with a start of 1000 ms and a
            // timeout of 5000, the call gives up once the clock passes 6000.
            if (System.currentTimeMillis() - messageBean.getStartTime() > messageBean.getTimeout()) {
                msgBuff.remove(reqBean.getUuid().toLowerCase());
                respBean.getData().setErrorCode(TypeDefine.ErrorCodeTimeout);
                respBean.getData().setErrorDesc(TypeDefine.ErrorMsgTimeOut);
                return respBean;
            }
            Thread.yield();
        }
        System.out.println("Truth get result");
        msgBuff.remove(reqBean.getUuid().toLowerCase());
        // On success the server's RespBean is returned as-is, in place of the prefilled failure
        // response.
        return messageBean.getRespBean();
    }

}
