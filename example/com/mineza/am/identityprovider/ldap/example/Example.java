/*
 * Reads a provider JSON file into the configuration and optionally registers one certificate under
 * an id in an in-memory certificate service. It then builds an ldaptive connection config through
 * ConnectionConfigProvider, prints it, and opens one connection to show that the settings reach
 * the server. Arguments are either one or four; the certificate lookup only succeeds when the id
 * given as args[1] matches the configured client certificate id.
 */
package com.mineza.am.identityprovider.ldap.example;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.am.identityprovider.ldap.LdapIdentityProviderConfiguration;
import com.mineza.am.identityprovider.ldap.common.pool.ConnectionConfigProvider;

import io.gravitee.am.model.Certificate;
import io.gravitee.am.service.CertificateService;
import io.reactivex.rxjava3.core.Maybe;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.ldaptive.DefaultConnectionFactory;

// Does the host platform's part. Arguments: provider.json [certificate-id keystore.jks certificate-json]
public class Example {

    public static void main(String[] args) throws Exception {
        // args[0] is required. Jackson binds JSON keys to the configuration's property names
        // through its Lombok setters.
        var configuration = new ObjectMapper().readValue(new File(args[0]), LdapIdentityProviderConfiguration.class);

        var certificates = new HashMap<String, Certificate>();
        // Only exactly four arguments register a certificate. With two or three, the map stays
        // empty, so a mutual TLS lookup finds nothing.
        if (args.length == 4) {
            var certificate = new Certificate();
            certificate.setConfiguration(args[3]);
            // The keystore file is read whole into the "file" metadata entry, next to the
            // certificate JSON from args[3].
            certificate.setMetadata(Map.of("file", Files.readAllBytes(Path.of(args[2]))));
            certificates.put(args[1], certificate);
        }
        // An id not held completes empty.
        CertificateService certificateService = id -> Maybe.fromCallable(() -> certificates.get(id));

        // Blocks until the provider emits. A failure, such as an unknown certificate id, is thrown
        // from here.
        var connectionConfig = new ConnectionConfigProvider(configuration, certificateService).getConnectionConfig().blockingGet();
        System.out.println(connectionConfig);

        var factory = new DefaultConnectionFactory(connectionConfig);
        // The connection closes before the finally block runs, and the factory is closed even when
        // open throws.
        try (var connection = factory.getConnection()) {
            // Opening runs the service account's bind.
            connection.open();
            System.out.println("Connected to " + configuration.getContextSourceUrl());
        } finally {
            factory.close();
        }
    }
}
