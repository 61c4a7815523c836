/*
 * Opens a TCP socket to a host and a port given as text, waits up to two seconds for it to
 * connect, and wraps the socket's streams in an IpChannel. On failure it logs the cause, closes
 * the socket and returns null instead of throwing.
 */
package com.valrefen.poilib.ip;

import com.valrefen.logger.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public final class IpHelper {

    private static final int SOCKET_CONNECT_TIMEOUT_MILLISECONDS = 2000;

    private IpHelper() {

    }


    /**
     * Returns null on any failure, including a port string that Integer.parseInt rejects, so
     * callers must check the result before using it.
     */
    public static IpChannel connectToDevice(String ipAddress, String port, Logger logger) {

        logger.i("Connecting..");

        Socket socket = null;

        try {
            logger.i("Host: " + ipAddress + ". Port: " + port);

            socket = new Socket();

            socket.connect(
                    new InetSocketAddress(
                            ipAddress,
                            Integer.parseInt(port)),
                    SOCKET_CONNECT_TIMEOUT_MILLISECONDS
            );

            socket.setKeepAlive(true);
            logger.i("Connection successful");
            return new IpChannel(socket.getInputStream(), socket.getOutputStream());

        } catch (Exception ex) {
            String errorMessage;
            String logMessage;
            // SocketTimeoutException is tested first because it is itself an IOException and would
            // otherwise get the generic prefix.
            if (ex instanceof SocketTimeoutException) {
                logMessage = "SocketTimeoutException " + ipAddress + ":" + port + ". ";
            } else if (ex instanceof IOException) {
                logMessage = "IOException - Unable to connect to " + ipAddress + ":" + port + ". ";
            } else {
                // Other failures, such as a malformed port, get no prefix, so only the exception's
                // own message is logged.
                logMessage = "";
            }

            errorMessage = logMessage + ex.getMessage();

            logger.e("Connection unsuccessful. " + errorMessage, ex);

            // A failure while closing is only logged, and null is still returned.
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException closeException) {
                logger.e(closeException.getMessage(), closeException);
            }
            return null;
        }
    }
}
