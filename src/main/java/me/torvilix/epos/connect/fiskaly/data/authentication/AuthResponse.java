/*
 * Plain holder for an authentication reply. It carries the access token with its claims and the
 * refresh token, each token with an expires_in and an expires_at value. All fields are reached
 * through getters and setters that store values unchecked and derive nothing.
 */
package me.torvilix.epos.connect.fiskaly.data.authentication;

public class AuthResponse {

    private String access_token;

    private Access_token_claims access_token_claims;

    /**
     * The expires_in and expires_at values are set separately; nothing here keeps them consistent
     * or works one out from the other.
     */
    private float access_token_expires_in;

    private float access_token_expires_at;

    /**
     * The refresh token has its own expiry pair, independent of the access token's.
     */
    private String refresh_token;

    private float refresh_token_expires_in;

    private float refresh_token_expires_at;

    public String getAccess_token() {
        return this.access_token;
    }

    public Access_token_claims getAccess_token_claims() {
        return this.access_token_claims;
    }

    public float getAccess_token_expires_in() {
        return this.access_token_expires_in;
    }

    public float getAccess_token_expires_at() {
        return this.access_token_expires_at;
    }

    public String getRefresh_token() {
        return this.refresh_token;
    }

    public float getRefresh_token_expires_in() {
        return this.refresh_token_expires_in;
    }

    public float getRefresh_token_expires_at() {
        return this.refresh_token_expires_at;
    }

    public void setAccess_token(String value) {
        this.access_token = value;
    }

    public void setAccess_token_claims(Access_token_claims value) {
        this.access_token_claims = value;
    }

    public void setAccess_token_expires_in(float value) {
        this.access_token_expires_in = value;
    }

    public void setAccess_token_expires_at(float value) {
        this.access_token_expires_at = value;
    }

    public void setRefresh_token(String value) {
        this.refresh_token = value;
    }

    public void setRefresh_token_expires_in(float value) {
        this.refresh_token_expires_in = value;
    }

    public void setRefresh_token_expires_at(float value) {
        this.refresh_token_expires_at = value;
    }
}
