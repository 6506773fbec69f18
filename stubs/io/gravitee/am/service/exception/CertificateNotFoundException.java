// Stand-in for the host platform's certificate-not-found exception.
package io.gravitee.am.service.exception;

public class CertificateNotFoundException extends RuntimeException {

    public CertificateNotFoundException(String message) {
        super(message);
    }
}
