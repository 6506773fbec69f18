/*
 * Starts one in-memory UnboundID directory, shared by every test, with a plain listener that can
 * upgrade through StartTLS and an LDAPS listener that requires client certificates. Each test
 * builds a ConnectionConfig through ConnectionConfigProvider and opens a connection against that
 * directory. Together they check timeout conversion, StartTLS, failover across several URLs,
 * mutual TLS with a certificate found by id, and SSL context failure on a wrong key password.
 */
package com.mineza.am.identityprovider.ldap.common.pool;

import static org.junit.jupiter.api.Assertions.*;

import com.mineza.am.identityprovider.ldap.LdapIdentityProviderConfiguration;
import com.mineza.am.identityprovider.ldap.ldaptive.CertificateCredentialConfig;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustStoreTrustManager;

import io.gravitee.am.model.Certificate;
import io.gravitee.am.service.exception.CertificateNotFoundException;
import io.reactivex.rxjava3.core.Maybe;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.ldaptive.ActivePassiveConnectionStrategy;
import org.ldaptive.ConnectionConfig;
import org.ldaptive.DefaultConnectionFactory;
import org.ldaptive.LdapException;

class ConnectionConfigProviderTest {

    // One self-signed key (SAN localhost, 127.0.0.1) serves as server key, client key and trust store.
    static final String KEYSTORE = "src/test/resources/localhost.jks";

    /**
     * Started once in startServer and not stopped in this class. Both listen ports are picked by
     * the OS (port 0), so tests read them back with getListenPort.
     */
    static InMemoryDirectoryServer server;

    @BeforeAll
    static void startServer() throws Exception {
        // These JVM properties make the client trust the self-signed server key; the
        // DefaultTrustStoreProvider stub reads the same properties.
        System.setProperty("javax.net.ssl.trustStore", KEYSTORE);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // The server presents the "localhost" alias and trusts the same keystore, so the client
        // certificate made from that key is accepted.
        var ssl = new SSLUtil(new KeyStoreKeyManager(KEYSTORE, "changeit".toCharArray(), "JKS", "localhost"), new TrustStoreTrustManager(KEYSTORE));
        var loopback = InetAddress.getLoopbackAddress();
        var config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.setListenerConfigs(
                InMemoryListenerConfig.createLDAPConfig("ldap", loopback, 0, ssl.createSSLSocketFactory()),
                InMemoryListenerConfig.createLDAPSConfig("ldaps", loopback, 0, ssl.createSSLServerSocketFactory(), null, true, true));
        server = new InMemoryDirectoryServer(config);
        server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        // The service account whose DN configuration() sets. Tests pass "secret" to bind or
        // "wrong" to fail.
        server.add("dn: cn=service,dc=example,dc=com", "objectClass: person", "cn: service", "sn: service", "userPassword: secret");
        server.startListening();
    }

    static LdapIdentityProviderConfiguration configuration(String url, String password) {
        var configuration = new LdapIdentityProviderConfiguration();
        configuration.setContextSourceUrl(url);
        configuration.setContextSourceUsername("cn=service,dc=example,dc=com");
        configuration.setContextSourcePassword(password);
        // Given in milliseconds; the first test expects 5 s and 3 s back as Durations, so the
        // provider converts them.
        configuration.setConnectTimeout(5000);
        configuration.setResponseTimeout(3000);
        return configuration;
    }

    static Certificate certificate(String keypass) throws Exception {
        var certificate = new Certificate();
        // The keypass is spliced into the JSON unescaped, which lets the last test pass a wrong
        // one.
        certificate.setConfiguration("{\"alias\":\"localhost\",\"keypass\":\"" + keypass + "\"}");
        certificate.setMetadata(Map.of("file", Files.readAllBytes(Path.of(KEYSTORE))));
        return certificate;
    }

    static ConnectionConfig connectionConfig(LdapIdentityProviderConfiguration configuration) throws Exception {
        // "changeit" unlocks the key, so only the certificate built here yields a working SSL
        // context.
        var found = certificate("changeit");
        // Only the id "client" resolves; any other completes empty, which the provider turns into
        // CertificateNotFoundException.
        return new ConnectionConfigProvider(configuration, id -> id.equals("client") ? Maybe.just(found) : Maybe.empty())
                .getConnectionConfig().blockingGet();
    }

    // Opening binds with the service account.
    static void open(ConnectionConfig connectionConfig) throws LdapException {
        var factory = new DefaultConnectionFactory(connectionConfig);
        try (var connection = factory.getConnection()) {
            connection.open();
        } finally {
            factory.close();
        }
    }

    @Test
    void plainBindsOverStartTlsWithTheServiceAccount() throws Exception {
        // The host name localhost matches the key's SAN, so the StartTLS handshake verifies.
        var configuration = configuration("ldap://localhost:" + server.getListenPort("ldap"), "secret");
        configuration.setUseStartTLS(true);
        var connectionConfig = connectionConfig(configuration);

        assertEquals(Duration.ofSeconds(5), connectionConfig.getConnectTimeout());
        assertEquals(Duration.ofSeconds(3), connectionConfig.getResponseTimeout());
        assertTrue(connectionConfig.getUseStartTLS());
        open(connectionConfig);

        // Rebuilding with a wrong password fails only at open, which shows that the bind happens
        // when the connection opens.
        configuration.setContextSourcePassword("wrong");
        assertThrows(LdapException.class, () -> open(connectionConfig(configuration)));
    }

    @Test
    void severalUrlsFailOverToTheNext() throws Exception {
        int closedPort;
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
        // so "down" refuses connections.
        try (var socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        var down = "ldap://127.0.0.1:" + closedPort;
        var up = "ldap://127.0.0.1:" + server.getListenPort("ldap");
        var connectionConfig = connectionConfig(configuration(down + " , " + up, "secret"));

        assertInstanceOf(ActivePassiveConnectionStrategy.class, connectionConfig.getConnectionStrategy());
        assertEquals(down + " " + up, connectionConfig.getLdapUrl());
        open(connectionConfig);
    }

    @Test
    void mutualTlsPresentsTheCertificateFoundById() throws Exception {
        // This succeeds only when the provider attaches the certificate found by id, since the
        // LDAPS listener requires one.
        var configuration = configuration("ldaps://localhost:" + server.getListenPort("ldaps"), "secret");
        configuration.setUseMutualTLS(true);
        configuration.setClientAuthenticationCertificate("client");
        open(connectionConfig(configuration));

        // The unknown id fails while the config is built, before any connection is attempted, with
        // a message naming the id.
        configuration.setClientAuthenticationCertificate("unknown");
        var error = assertThrows(CertificateNotFoundException.class, () -> connectionConfig(configuration));
        assertEquals("Cert not found, id=unknown", error.getMessage());
    }

    @Test
    void aWrongKeypassFailsToMakeAnSslContext() throws Exception {
        var certificate = certificate("wrong");
        // The wrong keypass cannot unlock the key, so a GeneralSecurityException with a fixed
        // message comes out of building the SSL context.
        var error = assertThrows(GeneralSecurityException.class, () -> new CertificateCredentialConfig(certificate).createSSLContextInitializer());
        assertEquals("Failed to create SSL context from certificate", error.getMessage());
    }
}
