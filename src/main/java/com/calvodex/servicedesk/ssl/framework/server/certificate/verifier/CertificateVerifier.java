/*
 * Checks that a certificate chains up to a self-signed certificate from a given set, using the
 * JDK's PKIX path builder with revocation checking off. Success is simply the absence of an
 * exception.
 */
package com.calvodex.servicedesk.ssl.framework.server.certificate.verifier;

import com.calvodex.servicedesk.ssl.framework.server.certificate.CertificateUtils;

import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertPathBuilder;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CertificateVerifier {

    /**
     * Builds a PKIX path from the certificate, taking the self-signed certificates of the set as
     * trust anchors and the rest as intermediates. Revocation is not checked.
     */
    public static void verifyCertificate(Certificate certificate, Set<Certificate> additionalCertificates) throws CertificateVerificationException {
        try {
            Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
            List<Certificate> intermediateCertificates = new ArrayList<Certificate>();
            // The certificate itself goes into the store so that the selector below can find it.
            intermediateCertificates.add(certificate);
            for (Certificate additionalCertificate : additionalCertificates) {
                if (CertificateUtils.isCertificateSelfSigned((X509Certificate) additionalCertificate)) {
                    trustAnchors.add(new TrustAnchor((X509Certificate) additionalCertificate, null));
                } else {
                    intermediateCertificates.add(additionalCertificate);
                }
            }
            X509CertSelector selector = new X509CertSelector();
            selector.setCertificate((X509Certificate) certificate);
            // The constructor rejects an empty anchor set, so a set without a self-signed
            // certificate fails here and is reported as CertificateVerificationException.
            PKIXBuilderParameters parameters = new PKIXBuilderParameters(trustAnchors, selector);
            parameters.setRevocationEnabled(false);
            parameters.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(intermediateCertificates)));
            // The built path is discarded. PKIX also rejects certificates outside their validity
            // dates at the current time.
            CertPathBuilder.getInstance("PKIX").build(parameters);
        } catch (Exception ex) {
            // Every failure is wrapped, with the certificate's subject name in the message.
            throw new CertificateVerificationException("Unable to build the certification path of " + ((X509Certificate) certificate).getSubjectX500Principal(), ex);
        }
    }
}
