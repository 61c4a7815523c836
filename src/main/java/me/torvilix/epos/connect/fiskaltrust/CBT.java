package me.torvilix.epos.connect.fiskaltrust;

/**
 * The fiskaltrust cash box of one terminal: its id and access token.
 */
public class CBT {
    public String termID;
    public String cbox;
    public String token;

    /**
     * The values come from FTCBOX9 already trimmed; termID stays a string.
     */
    public CBT(String termID, String cbox, String token) {
        this.termID = termID;
        this.cbox = cbox;
        this.token = token;
    }
}
