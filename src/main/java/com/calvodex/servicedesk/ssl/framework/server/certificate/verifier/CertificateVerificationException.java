/*
 * Checked exception CertificateVerifier throws when no certification path can be built.
 */
package com.calvodex.servicedesk.ssl.framework.server.certificate.verifier;

public class CertificateVerificationException extends Exception {

    public CertificateVerificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
