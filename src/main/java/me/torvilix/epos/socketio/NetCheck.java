/*
 * Decides whether this device is the server and caches the IP comparison in IS_SERVER, but a
 * SERVER_IP of "0" always means server.
 */
package me.torvilix.epos.socketio;

import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.utils.NetworkUtils;

public class NetCheck {
    public static boolean isServer(){
        if(ePOSApplication.SERVER_IP.equalsIgnoreCase("0")){
            return true;
        }
        if(ePOSApplication.IS_SERVER != null){
            return ePOSApplication.IS_SERVER;
        }
        String server = ePOSApplication.SERVER_IP;
        String current = NetworkUtils.getIPAddress(true);
        // A null address or one of ten characters or fewer leaves IS_SERVER unset, so a later call
        // compares again.
        if(current != null && current.length() > 10){
            ePOSApplication.IS_SERVER = current.equalsIgnoreCase(server);
        }
        return ePOSApplication.IS_SERVER == null?false:ePOSApplication.IS_SERVER;
    }
}
