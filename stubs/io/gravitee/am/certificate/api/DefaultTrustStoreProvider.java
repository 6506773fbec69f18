// Stand-in for the host platform's default trust-store provider: the JVM's standard properties, null where unset.
package io.gravitee.am.certificate.api;

public class DefaultTrustStoreProvider {

    public static String getDefaultTrustStorePath() {
        return System.getProperty("javax.net.ssl.trustStore");
    }

    public static String getDefaultTrustStorePassword() {
        return System.getProperty("javax.net.ssl.trustStorePassword");
    }
}
