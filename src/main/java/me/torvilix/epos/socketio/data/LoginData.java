/*
 * Keeps a process-wide list of logged-in staff, holding at most one entry per staff ID for entries
 * added through getLoginedTermID.
 */
package me.torvilix.epos.socketio.data;

import android.util.Log;

import java.util.List;
import java.util.Vector;

public class LoginData {
    public static Vector<LoginInfo> logined = new Vector<LoginInfo>();
    /**
     * For staff already on terminal 1, a login from terminal 2 gets 1 back; a staff ID not yet
     * listed is added and its own termID is returned.
     */
    public static Long getLoginedTermID(LoginInfo loginInfo){
        for(LoginInfo li : logined){
            if(li.staffID == loginInfo.staffID){
                Log.e("HKHK", "lognined on "+li.termID);
                return li.termID;
            }
        }
        logined.add(loginInfo);
        return loginInfo.termID;
    }

    public static void logout(LoginInfo loginInfo){
        // Matches are collected first and removed afterwards, which clears every entry for that
        // staff ID.
        List<LoginInfo> toDelete = new Vector<>();
        for(int i=0; i<logined.size();i++){
            LoginInfo li = logined.get(i);
            if(li.staffID == loginInfo.staffID)
                toDelete.add(li);
        }
        logined.removeAll(toDelete);
    }
}
