/*
 * Plain holder for the claims attached to an access token: the env and organization_id strings,
 * each with a getter and setter that apply no checks.
 */
package me.torvilix.epos.connect.fiskaly.data.authentication;

public class Access_token_claims {

    private String env;

    private String organization_id;

    public String getEnv() {
        return env;
    }

    public String getOrganization_id() {
        return organization_id;
    }

    public void setEnv(String value) {
        this.env = value;
    }

    public void setOrganization_id(String value) {
        this.organization_id = value;
    }
}
