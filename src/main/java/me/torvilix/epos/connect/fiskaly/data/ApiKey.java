package me.torvilix.epos.connect.fiskaly.data;

/**
 * The body of the fiskaly authentication request.
 */
public class ApiKey {
    /**
     * The field names are the JSON keys, so they keep their snake case.
     */
    public String api_key;
    public String api_secret;

    public ApiKey(String api_key, String api_secret) {
        this.api_key = api_key;
        this.api_secret = api_secret;
    }
}
