package com.wbo.apk;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Stand-in for the back-office library's TrustAllManager (not served by any registry): the trust
 * manager the app gives its TLS contexts for the in-store devices (TPV terminal, Fortress,
 * socket.io between tills), which use self-signed certificates. It accepts every certificate chain.
 */
public class TrustAllManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
