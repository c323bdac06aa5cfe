/*
 * Static helpers for the certificate import: they load a certificate or an RSA private key from a
 * file and test that a key belongs to a certificate. The key test signs a fixed sample and
 * verifies it with the certificate's public key. They also tell self-signed certificates apart and
 * look up roots, either among given certificates or in the JRE cacerts store, where both the name
 * and the signature must match. The constant sample is the only state shared between calls.
 */
package com.calvodex.servicedesk.ssl.framework.server.certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.util.io.pem.PemReader;

public class CertificateUtils {

    /**
     * The content never matters, only that signer and verifier hash the same bytes.
     */
    private static final byte[] SIGNATURE_SAMPLE = "certificate and private key match".getBytes();

    /**
     * Reads a PEM or DER certificate and checks that it is valid today.
     */
    public static X509Certificate loadX509CertificateFromFile(File certificateFile) throws IOException, CertificateException {
        X509Certificate certificate = loadX509CertificateFromFileWithoutValidation(certificateFile);
        // Throws CertificateExpiredException or CertificateNotYetValidException, both
        // CertificateExceptions, when today is outside the validity window.
        certificate.checkValidity();
        return certificate;
    }

    public static X509Certificate loadX509CertificateFromFileWithoutValidation(File certificateFile) throws IOException, CertificateException {
        try (InputStream in = new FileInputStream(certificateFile)) {
            // generateCertificate reads only the first certificate in the stream, PEM or DER, and
            // the dates are not checked.
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /**
     * The PEM content is handed to the RSA factory of Bouncy Castle, which reads PKCS#8 as well as
     * PKCS#1 content. An encrypted key fails there with ExtendedInvalidKeySpecException.
     */
    public static PrivateKey loadPrivateKeyFromFile(File keyFile) throws IOException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        byte[] keyContent;
        try (PemReader pemReader = new PemReader(new FileReader(keyFile))) {
            // Only the first PEM block is read, and its header type is not checked.
            keyContent = pemReader.readPemObject().getContent();
        }
        // The "BC" provider must already be registered, else NoSuchProviderException.
        return KeyFactory.getInstance("RSA", "BC").generatePrivate(new PKCS8EncodedKeySpec(keyContent));
    }

    public static Boolean isValidCertificateAndPrivateKey(Certificate certificate, PrivateKey privateKey) throws GeneralSecurityException {
        // SHA256withRSA limits the check to RSA keys. Another key type fails in initSign with an
        // exception that reaches the caller.
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(privateKey);
        signer.update(SIGNATURE_SAMPLE);
        byte[] signature = signer.sign();
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(certificate.getPublicKey());
        verifier.update(SIGNATURE_SAMPLE);
        try {
            return verifier.verify(signature);
        } catch (SignatureException ex) {
            // A key of another size than the certificate's signs with another length.
            return false;
        }
    }

    public static Boolean isCertificateSelfSigned(X509Certificate certificate) {
        // Equal names alone are not enough: a certificate whose issuer merely shares its subject's
        // name fails the signature check.
        return certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal()) && isSignedBy(certificate, certificate);
    }

    public static List<Certificate> getTrustedRootCACertificatesFromCACerts() throws IOException, GeneralSecurityException {
        KeyStore caCerts = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(System.getProperty("java.home") + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts")) {
            // A null password loads the entries without checking the store's integrity.
            caCerts.load(in, null);
        }
        List<Certificate> trustedRootCACertificates = new ArrayList<Certificate>();
        Enumeration<String> aliases = caCerts.aliases();
        while (aliases.hasMoreElements()) {
            // Every alias is added without filtering.
            trustedRootCACertificates.add(caCerts.getCertificate(aliases.nextElement()));
        }
        return trustedRootCACertificates;
    }

    public static Certificate getRootCACertificateFromCertificates(Certificate[] certificates) {
        for (Certificate certificate : certificates) {
            // The first self-signed certificate in array order wins, and a non-X.509 entry throws
            // ClassCastException.
            if (isCertificateSelfSigned((X509Certificate) certificate)) {
                return certificate;
            }
        }
        return null;
    }

    /**
     * The cacerts root that issued the last certificate of the chain, else null.
     */
    public static Certificate getMatchingRootCertFromCACertsFile(List<Certificate> certificateChain) throws CertificateException {
        // The last element is taken as the top of the chain, and an empty list throws
        // IndexOutOfBoundsException.
        X509Certificate topCertificate = (X509Certificate) certificateChain.get(certificateChain.size() - 1);
        List<Certificate> trustedRootCACertificates;
        try {
            trustedRootCACertificates = getTrustedRootCACertificatesFromCACerts();
        } catch (IOException | GeneralSecurityException ex) {
            // Read failures become a CertificateException, the only checked exception callers
            // handle here.
            throw new CertificateException("Unable to read the trusted root CA certificates", ex);
        }
        for (Certificate rootCACertificate : trustedRootCACertificates) {
            X509Certificate candidate = (X509Certificate) rootCACertificate;
            // Returns the first cacerts certificate whose subject is the top certificate's issuer
            // and whose key verifies its signature.
            if (candidate.getSubjectX500Principal().equals(topCertificate.getIssuerX500Principal()) && isSignedBy(topCertificate, candidate)) {
                return candidate;
            }
        }
        return null;
    }

    private static boolean isSignedBy(X509Certificate certificate, X509Certificate issuer) {
        try {
            certificate.verify(issuer.getPublicKey());
            return true;
        } catch (GeneralSecurityException ex) {
            // Any GeneralSecurityException, wrong key or unknown algorithm alike, counts as not
            // signed.
            return false;
        }
    }
}
