/*
 * Test fixture that builds a root, intermediate and server RSA chain signed with SHA256withRSA.
 * The key pairs are held in static fields, so certificates made by any instance, or by
 * certificate() directly, match the same keys. Helpers write objects as PEM and put the server key
 * and full chain into a JKS or PKCS12 store. They also prepare an installation folder by setting
 * server.home and ImportSSLUtil's static workspace field, which every test in the JVM shares.
 */
package com.calvodex.servicedesk.ssl;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.ssl.util.ImportSSLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * A root, an intermediate and a server certificate for the tests, and an installation at
 * server.home to import them into.
 */
public class TestCertificates {
    public static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Used as both the server subject's CN and its DNS subject alternative name, and the tests
     * expect it as the alias of a .crt import.
     */
    public static final String CN = "helpdesk.example.com";
    /**
     * Generated once per class load at 2048 bits, so tests can make extra certificates with the
     * same keys, such as a self-signed server certificate.
     */
    public static final KeyPair ROOT_KEYS = keyPair(), INTERMEDIATE_KEYS = keyPair(), SERVER_KEYS = keyPair();
    /**
     * Starts at the current time and only increments, so every certificate in a run gets its own
     * serial.
     */
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    public final X509Certificate root, intermediate, server;

    /** The URLs are the CA Issuers URLs of the server and the intermediate certificate, or null. */
    public TestCertificates(String serverCaIssuersUrl, String intermediateCaIssuersUrl) throws Exception {
        // The root is self-signed and never gets a CA Issuers URL. Validity falls from 3650 to
        // 1825 to 365 days down the chain.
        root = certificate("CN=Test Root CA", ROOT_KEYS.getPublic(), null, ROOT_KEYS.getPrivate(), true, null, 3650);
        intermediate = certificate("CN=Test Intermediate CA", INTERMEDIATE_KEYS.getPublic(), root, ROOT_KEYS.getPrivate(), true, intermediateCaIssuersUrl, 1825);
        server = certificate("CN=" + CN + ",O=Example,C=US", SERVER_KEYS.getPublic(), intermediate, INTERMEDIATE_KEYS.getPrivate(), false, serverCaIssuersUrl, 365);
    }

    public static KeyPair keyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception ex) {
            // Checked exceptions become unchecked so that the method can initialise static fields.
            throw new IllegalStateException(ex);
        }
    }

    /** A null issuer makes the certificate self-signed; negative days make it expired. */
    public static X509Certificate certificate(String subject, PublicKey key, X509Certificate issuer, PrivateKey issuerKey, boolean ca, String caIssuersUrl, int days) throws Exception {
        long now = System.currentTimeMillis();
        // Positive days start the window a day ago. Days -1 give notBefore two days ago and
        // notAfter one day ago, a window wholly in the past.
        Date notBefore = new Date(now - (days < 0 ? 2 * -days : 1) * DAY);
        // The issuer name is copied from the issuer's encoded subject so that it matches exactly
        // during path building.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer == null ? new X500Name(subject) : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded()),
                BigInteger.valueOf(SERIAL.incrementAndGet()), notBefore, new Date(now + days * DAY), new X500Name(subject), key);
        if (ca) {
            // CA certificates get critical basic constraints, while others get the DNS name
            // instead and no basic constraints.
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        } else {
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, CN)));
        }
        if (caIssuersUrl != null) {
            // One CA Issuers entry with a URI name, the form CertificateAttributeManager reads.
            builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(AccessDescription.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier, caIssuersUrl)));
        }
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    /** Writes a certificate, key or PEM generator to the file as PEM. */
    public static String pem(File file, Object object) throws Exception {
        try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(file))) {
            writer.writeObject(object);
        }
        return file.getPath();
    }

    public String store(File file, String type, String alias, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(type);
        // Loading with null creates an empty store.
        keyStore.load(null, null);
        // One key entry whose chain runs server, intermediate, root, with the store password also
        // on the key.
        keyStore.setKeyEntry(alias, SERVER_KEYS.getPrivate(), password.toCharArray(), new Certificate[] {server, intermediate, root});
        try (FileOutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, password.toCharArray());
        }
        return file.getPath();
    }

    /**
     * Points server.home at the folder, with the stand-in server.xml in conf and the user's
     * workspace as the import page's caller sets it.
     */
    public static Path installation(Path home) throws Exception {
        System.setProperty("server.home", home.toString());
        Files.createDirectories(home.resolve("conf"));
        // Copied from a path relative to the working directory. Files.copy fails if
        // conf/server.xml already exists, so home must be a fresh folder.
        Files.copy(Paths.get("stubs/server/conf/server.xml"), home.resolve("conf/server.xml"));
        // Same path shape that ImportSSLExample builds from the root folder.
        Path workspace = home.resolve("bin/import_ssl/workspace_user_" + ServiceDeskUtil.getInstance().getUserId());
        Files.createDirectories(workspace.resolve("downloaded_files"));
        ImportSSLUtil.importSSLWorkspaceFolderPathForCurrentUser = workspace.toString();
        return workspace;
    }
}
