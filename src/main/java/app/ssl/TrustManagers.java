/*
 * Finds the platform's default X509 trust manager by setting up the default-algorithm factory with
 * a null key store, which loads the system certificates.
 */
package app.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Gives the platform's default X509 trust manager (the system certificate store).
 */
public class TrustManagers {

    public static X509TrustManager getTrustManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        // The factory can return several managers; the first X509 one is returned, and if there is
        // none an exception goes to the caller.
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        throw new GeneralSecurityException("No X509TrustManager");
    }
}
