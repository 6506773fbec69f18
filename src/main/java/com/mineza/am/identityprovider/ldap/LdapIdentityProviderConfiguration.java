/*
 * Holds the LDAP provider's settings, which Jackson binds through the Lombok accessors and
 * ConnectionConfigProvider reads to build an ldaptive connection config.
 */
package com.mineza.am.identityprovider.ldap;

import lombok.Getter;
import lombok.Setter;

/**
 * The provider's configuration, filled from its JSON. Timeouts are in milliseconds.
 */
@Getter
@Setter
public class LdapIdentityProviderConfiguration {

    /**
     * May list several URLs separated by commas; the provider joins them with single spaces and
     * fails over between them.
     */
    private String contextSourceUrl;

    private String contextSourceUsername;

    private String contextSourcePassword;

    private boolean useStartTLS;

    private boolean useMutualTLS;

    /**
     * An id looked up through CertificateService when useMutualTLS is set.
     */
    private String clientAuthenticationCertificate;

    private long connectTimeout;

    private long responseTimeout;
}
