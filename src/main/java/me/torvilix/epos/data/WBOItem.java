/*
 * Contract for items that expose a string tag and a debug hook.
 */
package me.torvilix.epos.data;

public interface WBOItem {
    public  void debug();
    public  String getTag();
}
