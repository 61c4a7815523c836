/*
 * Holds a terminal's site, store and terminal id plus removed and online flags, built from three
 * strings or from one dash-separated string.
 */
package me.torvilix.epos.db;

import java.io.Serializable;

public class Terminal implements Serializable {
    public String site = "";
    public String store ="";
    public String termID="";
    public boolean removed= false;
    public boolean online = true;

    /**
     * Splits on a dash into site, store and termID, as in A-B-3; with fewer than three parts the
     * exception is printed and the fields not reached keep their empty defaults.
     */
    public Terminal(String s){
        try {
            String strs[] = s.split ("-");
            site = strs[0];
            store = strs[1];
            termID = strs[2];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Terminal(String site, String store, String termID){
        this.site = site;
        this.store = store;
        this.termID = termID;
    }
}
