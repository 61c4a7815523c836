package me.torvilix.epos.ui.activity;

/** Takes the quantity typed on a number pad; next moves on to the following row. */
public interface QtySetter {
    /**
     * qty arrives as typed text; turning it into a number is up to the implementer.
     */
    void setQty(String qty, boolean next);
}
