/*
 * Drives CERorCRTCertificateChainBuilder and PFXorJKSCertificateChainBuilder through
 * processRequest against a fresh installation. Each test checks either the resulting
 * CertificateChainObject or the error code of the SyMException. Each test gets its own temp home,
 * an upload folder and a chain without CA Issuers URLs. Tests that need downloads replace the
 * chain with one whose URLs point at a loopback HTTP server, which is stopped after the test. Most
 * failure cases go through errorCode, which writes the intermediates to files and imports with
 * automatic download off.
 */
package com.calvodex.servicedesk.ssl.onpremise.server.certificate;

import static com.calvodex.servicedesk.ssl.TestCertificates.CN;
import static com.calvodex.servicedesk.ssl.TestCertificates.INTERMEDIATE_KEYS;
import static com.calvodex.servicedesk.ssl.TestCertificates.ROOT_KEYS;
import static com.calvodex.servicedesk.ssl.TestCertificates.SERVER_KEYS;
import static com.calvodex.servicedesk.ssl.TestCertificates.certificate;
import static com.calvodex.servicedesk.ssl.TestCertificates.pem;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.mockito.Mockito.mockStatic;

import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.servicedesk.ssl.TestCertificates;
import com.calvodex.servicedesk.ssl.framework.server.exception.SyMException;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.time.Duration;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;

class CertificateChainBuilderTest {
    /**
     * A new folder per test, so installation can copy server.xml without finding one already
     * there.
     */
    @TempDir
    Path home;
    File upload;
    TestCertificates chain;
    HttpServer server;

    @BeforeEach
    void setUp() throws Exception {
        TestCertificates.installation(home);
        upload = home.resolve("upload").toFile();
        upload.mkdirs();
        chain = new TestCertificates(null, null);
    }

    @AfterEach
    void stopServer() {
        // Only the download tests start a server, and elsewhere the field stays null.
        if (server != null) {
            server.stop(0);
        }
    }

    private String file(String name, Object object) throws Exception {
        return pem(new File(upload, name), object);
    }

    private Properties manual() {
        Properties properties = new Properties();
        // Automatic download is off, so only the given intermediate files build the chain.
        properties.setProperty("isAutoDownloadIntermediateCerts", "false");
        return properties;
    }

    private CertificateChainObject importCertificate(String certificateFile, String keyFile, Certificate... intermediates) throws Exception {
        List<String> intermediateFiles = new ArrayList<String>();
        for (Certificate intermediate : intermediates) {
            // Written in argument order as intermediate0.crt, intermediate1.crt and so on.
            intermediateFiles.add(file("intermediate" + intermediateFiles.size() + ".crt", intermediate));
        }
        return new CERorCRTCertificateChainBuilder(certificateFile, keyFile, "changeit", manual(), intermediateFiles).processRequest();
    }

    private void assertChain(CertificateChainObject result) {
        assertEquals(chain.server, result.serverCertificate);
        // The root is expected at the end of the intermediate array as well as in
        // rootCACertificate.
        assertArrayEquals(new Certificate[] {chain.intermediate, chain.root}, result.intermediateCertificate);
        assertEquals(chain.root, result.rootCACertificate);
        // Keys are compared by encoded form, not by identity.
        assertArrayEquals(SERVER_KEYS.getPrivate().getEncoded(), result.serverKey.getEncoded());
    }

    private int errorCode(Object... certificateKeyAndIntermediates) throws Exception {
        // Element 0 is the certificate path, element 1 the key path and the rest certificates.
        // copyOfRange with Certificate[].class needs those to be certificates.
        Certificate[] intermediates = Arrays.copyOfRange(certificateKeyAndIntermediates, 2, certificateKeyAndIntermediates.length, Certificate[].class);
        return assertThrows(SyMException.class, () -> importCertificate((String) certificateKeyAndIntermediates[0], (String) certificateKeyAndIntermediates[1], intermediates)).getErrorCode();
    }

    @Test
    void crtWithKeyAndManualIntermediates() throws Exception {
        CertificateChainObject result = importCertificate(file("server.crt", chain.server), file("server.key", SERVER_KEYS.getPrivate()), chain.intermediate, chain.root);

        assertChain(result);
        assertEquals(CN, result.certificateAlias);
        // The upload folder, with a trailing separator, is the only folder listed for deletion.
        assertEquals(Collections.singletonList(upload.getPath() + File.separator), result.tempFoldersListToDeleteFinally);
        // After a success the cached step is VERIFICATION.
        assertEquals("VERIFICATION", CacheUtil.getFromCache("IMPORT_SSL_CURRENT_STEP"));
    }

    @Test
    void crtWithKeyFromJks() throws Exception {
        // The key comes from a JKS store under alias "key", with the same password as the import.
        String keystore = chain.store(new File(upload, "keystore.jks"), "JKS", "key", "changeit");

        assertChain(importCertificate(file("server.crt", chain.server), keystore, chain.intermediate, chain.root));
    }

    @Test
    void crtWithIntermediatesDownloadedFromCaIssuersUrls() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The server certificate points at /intermediate.crt and the intermediate at /root.crt,
        // and the self-signed root ends the walk.
        chain = new TestCertificates(base + "/intermediate.crt", base + "/root.crt");
        // Contexts are added after start, which HttpServer allows.
        serve("/intermediate.crt", chain.intermediate);
        serve("/root.crt", chain.root);

        // With no intermediate list and empty properties, the chain must come out the same as when
        // the files are given.
        CertificateChainObject result = new CERorCRTCertificateChainBuilder(file("server.crt", chain.server), file("server.key", SERVER_KEYS.getPrivate()), "changeit", new Properties()).processRequest();

        assertChain(result);
    }

    private void serve(String path, X509Certificate certificate) throws Exception {
        // Served as DER bytes.
        byte[] body = certificate.getEncoded();
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @Test
    void pfxUpload() throws Exception {
        String pfx = chain.store(new File(upload, "site.pfx"), "PKCS12", "site-entry", "changeit");

        // Empty properties load the store as PKCS12, matching the .pfx written above.
        CertificateChainObject result = new PFXorJKSCertificateChainBuilder(pfx, "changeit", new Properties()).processRequest();

        assertChain(result);
        // The alias comes from the store entry, not from the certificate's CN.
        assertEquals("site-entry", result.certificateAlias);
    }

    @Test
    void uploadedFilesAreRejectedBeforeProcessing() throws Exception {
        String certificate = file("server.crt", chain.server);
        String key = file("server.key", SERVER_KEYS.getPrivate());

        // A certificate file named .pem is rejected with 80014 even though its content is valid.
        assertEquals(80014, errorCode(file("server.pem", chain.server), key));
        // Another 2048-bit key and a 3072-bit key both fail the key match with 80013.
        assertEquals(80013, errorCode(certificate, file("other.key", INTERMEDIATE_KEYS.getPrivate())));
        KeyPairGenerator largerKeys = KeyPairGenerator.getInstance("RSA");
        largerKeys.initialize(3072);
        assertEquals(80013, errorCode(certificate, file("larger.key", largerKeys.generateKeyPair().getPrivate())));
        JceOpenSSLPKCS8EncryptorBuilder encryptor = new JceOpenSSLPKCS8EncryptorBuilder(JcaPKCS8Generator.AES_256_CBC).setPassword("secret".toCharArray());
        // A PKCS#8 key encrypted with AES-256-CBC gives 80027.
        assertEquals(80027, errorCode(certificate, file("encrypted.key", new JcaPKCS8Generator(SERVER_KEYS.getPrivate(), encryptor.build()))));
        // Days -1 make the certificate expired a day ago, giving 80001.
        X509Certificate expired = certificate("CN=" + CN, SERVER_KEYS.getPublic(), chain.intermediate, INTERMEDIATE_KEYS.getPrivate(), false, null, -1);
        assertEquals(80001, errorCode(file("expired.crt", expired), key));
        // A key file that isn't .key is read as a JKS keystore holding the key.
        assertEquals(80022, assertThrows(SyMException.class, () -> new CERorCRTCertificateChainBuilder(certificate, chain.store(new File(upload, "k.jks"), "JKS", "key", "changeit"), "wrong", manual(), List.of())).getErrorCode());
        // Only a key file named otherwise after extraction reaches the extension check.
        SyMException keyExtension = assertThrows(SyMException.class, () -> new CERorCRTCertificateChainBuilder(certificate, key, "changeit", manual(), List.of()) {
            @Override
            protected String extractCertificateKeyFile(String keyFile, String password) {
                // For example, ".../server.key" becomes ".../server.key.txt", whose extension is
                // ".txt".
                return keyFile + ".txt";
            }
        }.processRequest());
        assertEquals(80015, keyExtension.getErrorCode());
    }

    @Test
    void chainsThatFailVerification() throws Exception {
        String key = file("server.key", SERVER_KEYS.getPrivate());
        String certificate = file("server.crt", chain.server);

        // A self-signed server certificate with the root supplied gives 80024.
        X509Certificate selfSigned = certificate("CN=" + CN, SERVER_KEYS.getPublic(), null, SERVER_KEYS.getPrivate(), false, null, 365);
        assertEquals(80024, errorCode(file("self.crt", selfSigned), key, chain.root));
        // No intermediates and download off give 80010.
        assertEquals(80010, errorCode(certificate, key));
        // A root and intermediate of their own, with the key pairs swapped, that did not issue the
        // server certificate give 80021.
        X509Certificate otherRoot = certificate("CN=Other Root CA", INTERMEDIATE_KEYS.getPublic(), null, INTERMEDIATE_KEYS.getPrivate(), true, null, 3650);
        X509Certificate otherIntermediate = certificate("CN=Other Intermediate CA", ROOT_KEYS.getPublic(), otherRoot, INTERMEDIATE_KEYS.getPrivate(), true, null, 3650);
        assertEquals(80021, errorCode(certificate, key, otherIntermediate, otherRoot));
        // Importing the intermediate CA certificate itself, with its own key and the root, gives
        // 80012.
        assertEquals(80012, errorCode(file("ca.crt", chain.intermediate), file("ca.key", INTERMEDIATE_KEYS.getPrivate()), chain.root));
    }

    @Test
    void storeWithWrongPassword() throws Exception {
        String pfx = chain.store(new File(upload, "site.pfx"), "PKCS12", "site-entry", "changeit");

        // A wrong password makes the PKCS12 load throw IOException, which initialize reports as
        // 80022.
        assertEquals(80022, assertThrows(SyMException.class, () -> new PFXorJKSCertificateChainBuilder(pfx, "wrong", new Properties()).processRequest()).getErrorCode());
    }

    @Test
    void failedIntermediateDownload() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        // No context is registered, so the server certificate's URL answers 404.
        chain = new TestCertificates("http://127.0.0.1:" + server.getAddress().getPort() + "/missing.crt", null);
        CERorCRTCertificateChainBuilder builder = new CERorCRTCertificateChainBuilder(file("server.crt", chain.server), file("server.key", SERVER_KEYS.getPrivate()), "changeit", new Properties());

        // The link answers 404, the probe site can't be reached and no proxy is set.
        assertEquals(81010, assertThrows(SyMException.class, builder::processRequest).getErrorCode());

        // A proxy lookup that throws leaves the download's status unset: the import still ends.
        assertEquals(81012, assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
            // Mockito's static mock holds only on the thread that opened it, so it is opened
            // inside the lambda that assertTimeoutPreemptively runs on another thread. The 60
            // seconds bound the import, and the same builder runs a second time.
            try (MockedStatic<ProxySettingsUtil> proxySettings = mockStatic(ProxySettingsUtil.class)) {
                proxySettings.when(ProxySettingsUtil::getInstance).thenThrow(new IllegalStateException("proxy settings unreadable"));
                return assertThrows(SyMException.class, builder::processRequest).getErrorCode();
            }
        }));
    }
}
