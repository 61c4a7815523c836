package com.valrefen.network.freeway;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Package-private static helpers for building Freeway HTTP connections; every request carries the
 * same fixed User-Agent value.
 */
final class ApiUtils {
    private final static String ANDROID_FREEWAY_API_USER_AGENT = "FP-AndroidAppClient";

    private ApiUtils() {}

    private static URL appendPathToUrl(URL url, String concatPath) throws URISyntaxException, MalformedURLException {
        // Resolution follows URI rules, so a concatPath starting with "/" replaces the base path,
        // and a base without a trailing slash loses its last segment.
        return url.toURI().resolve(concatPath).toURL();
    }

    /**
     * Setup URL for simple GET request - only the User-Agent header is included
     */
    static HttpURLConnection setupSimpleGetRequest(URL url, int timeout) throws IOException {
        // openConnection does not connect yet, so the properties below can still be set before the
        // caller sends anything.
        HttpURLConnection urlHandler = (HttpURLConnection) url.openConnection();

        urlHandler.setRequestMethod("GET");
        urlHandler.setRequestProperty("User-Agent", ANDROID_FREEWAY_API_USER_AGENT);
        urlHandler.setConnectTimeout(timeout);
        urlHandler.setReadTimeout(timeout);
        // No request body is written for a GET.
        urlHandler.setDoOutput(false);

        return urlHandler;
    }

    /**
     * Builds a POST to the bundle URL resolved against concatPath, carrying the sync id and
     * attempt number as headers so each retry can be told apart.
     */
    static HttpURLConnection setupUrlConnectionWithHeaders(
        RequestBundle bundle, String concatPath, int timeout
    )
        throws IOException, URISyntaxException {

        // sanity check, should never throw
        if (bundle.getPosSyncId() == null) {
            // Checked before opening the connection because the PosSyncId header below needs a
            // non-null id.
            throw new IllegalArgumentException("PosSyncID cannot be null!");
        }

        // setup headers
        HttpURLConnection urlHandler =
            (HttpURLConnection) appendPathToUrl(bundle.getUrl(), concatPath).openConnection();

        urlHandler.setRequestMethod("POST");
        urlHandler.setRequestProperty("PosSyncId", bundle.getPosSyncId().toString());
        urlHandler.setRequestProperty("PosSyncAttemptNum", Integer.toString(bundle.getPosSyncAttemptNum()));
        urlHandler.setRequestProperty("User-Agent", ANDROID_FREEWAY_API_USER_AGENT);
        urlHandler.setConnectTimeout(timeout);
        urlHandler.setReadTimeout(timeout);
        // Output is enabled so the caller can write the POST body.
        urlHandler.setDoOutput(true);

        return urlHandler;
    }

    /**
     * Optionally set the given TLS socket factory on HTTPS connections.
     *
     * @param impl     HttpURLConnection implementation to set the TLS factory to
     * @param factory  TLS version control object
     */
    static void setOptionalTlsSocketFactory(HttpURLConnection impl, TlsSocketFactory factory) {
        // Plain HTTP connections and a null factory are left unchanged.
        if (impl instanceof HttpsURLConnection && factory != null) {
            // add the current transport TLS settings to the request
            HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) impl;
            httpsUrlConnection.setSSLSocketFactory(factory);
        }
    }
}
