/*
 * Tests ImportSSLUtil against a throwaway installation in a JUnit temp folder, using a certificate
 * chain built by TestCertificates. Some tests drive the upload path through a mocked servlet
 * request whose multipart items are real files. Others first call install, which writes a keystore
 * and then server.xml, and then read the result back through readServerXMLFile, the summary, the
 * expiry count or the support zip. setUp runs before every test, so each test starts with new
 * folders and a new chain.
 */
package com.calvodex.servicedesk.ssl.util;

import static com.calvodex.servicedesk.ssl.TestCertificates.CN;
import static com.calvodex.servicedesk.ssl.TestCertificates.DAY;
import static com.calvodex.servicedesk.ssl.TestCertificates.SERVER_KEYS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.ssl.TestCertificates;
import com.calvodex.servicedesk.ssl.onpremise.server.certificate.CertificateChainObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImportSSLUtilTest {
    /**
     * JUnit injects a new temporary directory for each test, and it serves as the installation
     * root; the tests read conf/server.xml and the keystores under it.
     */
    @TempDir
    Path home;
    /**
     * Folder where uploads are copied; the support zip entries show it ends in workspace_user_1.
     */
    Path workspace;
    TestCertificates chain;
    ImportSSLUtil importSSLUtil = ImportSSLUtil.getInstance();

    @BeforeEach
    void setUp() throws Exception {
        // Builds the installation folders under home and returns the workspace, so no test sees
        // files left by another.
        workspace = TestCertificates.installation(home);
        // Supplies the server, intermediate and root certificates that the assertions compare
        // against.
        chain = new TestCertificates(null, null);
    }

    /**
     * The intermediate array holds both the intermediate and the root, yet the stored chain in
     * bundleCertificatesIntoJksAndPkcs12 is server, intermediate, root, so the root appears in the
     * keystore only once.
     */
    private CertificateChainObject chainObject() {
        CertificateChainObject chainObject = new CertificateChainObject();
        chainObject.certificateAlias = CN;
        chainObject.serverKey = SERVER_KEYS.getPrivate();
        chainObject.serverCertificate = chain.server;
        chainObject.intermediateCertificate = new Certificate[] {chain.intermediate, chain.root};
        chainObject.rootCACertificate = chain.root;
        return chainObject;
    }

    /**
     * The keystore must be written before server.xml is updated. A true flag gives a JKS
     * conf/sdp.keystore and false gives a PKCS12 conf/sdp.pfx, as the later assertions show.
     */
    private void install(Boolean isKeystoreContainer) throws Exception {
        assertTrue(importSSLUtil.bundleCertificatesIntoKeystore(chainObject(), "changeit", isKeystoreContainer));
        importSSLUtil.updateServerXMLFile("changeit", isKeystoreContainer);
    }

    /**
     * The submitted password "secret" differs from the value inputPreProcessing returns. This lets
     * the test see that the password is not copied through from the request.
     */
    private HttpServletRequest request(String option, UploadedFileItem... items) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getParameter("keystorePassword")).thenReturn("secret");
        when(request.getParameter("intermediateCertificateOption")).thenReturn(option);
        // inputPreProcessing reads the uploaded items from this attribute.
        when(request.getAttribute("MULTIPART_FORM_REQUEST")).thenReturn(new ArrayList<UploadedFileItem>(Arrays.asList(items)));
        return request;
    }

    /**
     * The content of each file is its own field name, so after copying, reading a file shows which
     * upload landed under which name.
     */
    private UploadedFileItem item(String fieldName, String fileName) throws Exception {
        Path uploaded = Files.writeString(home.resolve("upload-" + fieldName), fieldName);
        return new UploadedFileItem(fieldName, fileName, uploaded.toFile(), null);
    }

    @Test
    void inputPreProcessingCopiesUploadsUnderFixedNames() throws Exception {
        // Example: "site.CRT" from field certificateEndReply becomes
        // workspace/certificateEndReply.crt, keeping the extension but in lower case. The item
        // with an empty file name is dropped.
        HashMap<String, String> inputData = importSSLUtil.inputPreProcessing(request("Automatic", item("certificateEndReply", "site.CRT"),
                item("originalKeystoreOrPrivateKey", "site.key"), item("intermediateCertificateFile1", "ca.cer"), item("intermediateCertificateFile2", "")));

        assertEquals(workspace.resolve("certificateEndReply.crt").toString(), inputData.get("certificateEndReply"));
        assertEquals("certificateEndReply", Files.readString(workspace.resolve("certificateEndReply.crt")));
        assertEquals("originalKeystoreOrPrivateKey", Files.readString(workspace.resolve("originalKeystoreOrPrivateKey.key")));
        assertEquals("intermediateCertificateFile1", Files.readString(workspace.resolve("intermediateCertificateFile1.cer")));
        // The stored password is "sdpsecured", not the submitted "secret". The option "Automatic"
        // comes back as "true".
        assertEquals("sdpsecured", inputData.get("keystorePassword"));
        assertEquals("true", inputData.get("intermediateCertificateOption"));
        assertFalse(inputData.containsKey("intermediateCertificateFile2"));
    }

    @Test
    void inputPreProcessingRejectsUnknownFieldsAndFailedUploads() throws Exception {
        // A field name outside the expected set is refused outright with "Improper file upload".
        assertEquals("Improper file upload", assertThrows(IAMSecurityException.class, () -> importSSLUtil.inputPreProcessing(request("Manual", item("otherField", "a.crt")))).getMessage());
        // An item that carries an upload exception and no file must fail. Its message starts with
        // the file name and " - " and still contains the error code.
        UploadedFileItem failed = new UploadedFileItem("certificateEndReply", "site.crt", null, new IAMSecurityException("FILE_SIZE_EXCEEDED"));
        String message = assertThrows(IAMSecurityException.class, () -> importSSLUtil.inputPreProcessing(request("Manual", failed))).getMessage();
        assertTrue(message.startsWith("site.crt - ") && message.contains("FILE_SIZE_EXCEEDED"), message);
    }

    @Test
    void bundleCertificatesIntoJksAndPkcs12() throws Exception {
        // The flag passed is true only for JKS, so one pass writes sdp.keystore and the other
        // writes sdp.pfx.
        for (String[] container : new String[][] {{"JKS", "sdp.keystore"}, {"PKCS12", "sdp.pfx"}}) {
            assertTrue(importSSLUtil.bundleCertificatesIntoKeystore(chainObject(), "changeit", container[0].equals("JKS")));
            KeyStore keyStore = KeyStore.getInstance(container[0]);
            try (InputStream in = new FileInputStream(home.resolve("conf").resolve(container[1]).toFile())) {
                keyStore.load(in, "changeit".toCharArray());
            }
            // Loading each keystore with the same password must give the full chain under the
            // alias CN, in order from server to root.
            assertArrayEquals(new Certificate[] {chain.server, chain.intermediate, chain.root}, keyStore.getCertificateChain(CN));
        }
    }

    @Test
    void serverXmlPointsAtTheKeystore() throws Exception {
        // The PKCS12 install is checked first. The JKS install then rewrites server.xml, and in
        // that case keystoreType comes back empty.
        install(false);
        HashMap<String, String> properties = importSSLUtil.readServerXMLFile();
        assertEquals("conf/sdp.pfx", properties.get("keystoreFile"));
        assertEquals("changeit", properties.get("keystorePass"));
        assertEquals("pkcs12", properties.get("keystoreType"));

        install(true);
        properties = importSSLUtil.readServerXMLFile();
        assertEquals("conf/sdp.keystore", properties.get("keystoreFile"));
        assertEquals("", properties.get("keystoreType"));
        assertEquals("true", properties.get("isHTTPS"));

        // A connector with no keystore settings must make isHTTPS "false".
        Files.writeString(home.resolve("conf/server.xml"), "<Server><Connector port=\"8080\"/></Server>");
        assertEquals("false", importSSLUtil.readServerXMLFile().get("isHTTPS"));
    }

    @Test
    void summaryOfTheInstalledCertificate() throws Exception {
        install(true);
        // Recording a success before building the summary fills import_details. imported_by equals
        // the user name the ServiceDeskUtil stub reports.
        importSSLUtil.addImporterDetails(true, "summary");

        JSONObject summary = importSSLUtil.getSummaryInformation(importSSLUtil.readServerXMLFile()).getJSONObject("summaryInformationJSON");

        JSONObject endCertificate = summary.getJSONObject("end_certificate");
        assertEquals(CN, endCertificate.getJSONObject("subject").getString("common_name"));
        assertEquals("Example", endCertificate.getJSONObject("subject").getString("organization_name"));
        assertEquals("Test Intermediate CA", endCertificate.getString("issuer_name"));
        assertEquals(CN, endCertificate.getString("subject_alternative_names"));
        assertEquals("2048 Bits", endCertificate.getString("key_size"));
        // The chain list has two entries after the end certificate, and the second one is the
        // root.
        assertEquals(2, summary.getJSONArray("certificate_chain").length());
        assertEquals("Test Root CA", summary.getJSONArray("certificate_chain").getJSONObject(1).getJSONObject("subject").getString("common_name"));
        assertEquals(ServiceDeskUtil.getInstance().getUserName(), summary.getJSONObject("import_details").getString("imported_by"));
    }

    @Test
    void daysToExpiryAreCached() throws Exception {
        install(false);
        // Integer division truncates, so 89.6 days left counts as 89, which matches what the
        // method is expected to return.
        int daysLeft = (int) ((chain.server.getNotAfter().getTime() - System.currentTimeMillis()) / DAY);

        assertEquals(daysLeft, importSSLUtil.fetchNumberofDaysToExpiry());
        // With server.xml gone, the second call can only return the same count if the first result
        // was kept rather than read again.
        Files.delete(home.resolve("conf/server.xml"));
        assertEquals(daysLeft, importSSLUtil.fetchNumberofDaysToExpiry());
    }

    @Test
    void recentImporterIsTheLatestSuccess() throws Exception {
        // before and after bracket the successful record. Times are formatted to the second, so
        // imported_on must equal one of these two strings.
        long before = System.currentTimeMillis();
        importSSLUtil.addImporterDetails(true, "imported");
        long after = System.currentTimeMillis();
        // Sleeping past one second gives the failed record a later timestamp string, so choosing
        // the failure instead of the latest success would fail the check.
        Thread.sleep(1100);
        importSSLUtil.addImporterDetails(false, "failed");

        String importedOn = importSSLUtil.getRecentImporterDetails().getString("imported_on");
        List<String> successTimes = Arrays.asList(ServiceDeskUtil.getTimeAsString(1L, before, ""), ServiceDeskUtil.getTimeAsString(1L, after, ""));
        assertTrue(successTimes.contains(importedOn), importedOn);
    }

    @Test
    void supportZipHoldsTheWorkspace() throws Exception {
        // Relies on downloaded_files already existing in the workspace created by setUp.
        Files.writeString(workspace.resolve("downloaded_files/intemediate1.crt"), "certificate");
        String zipPath = home.resolve("support").toString();

        // The path is given without an extension. The result is path + ".zip.gz", a gzip stream
        // wrapping a zip, and no bare .zip is left behind.
        importSSLUtil.createSupportZip(zipPath);

        assertFalse(Files.exists(home.resolve("support.zip")));
        List<String> entries = new ArrayList<String>();
        try (ZipInputStream zip = new ZipInputStream(new GZIPInputStream(new FileInputStream(zipPath + ".zip.gz")))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.add(entry.getName());
            }
        }
        // Entry names hold whole file paths, so the checks match on endings only.
        assertTrue(entries.stream().anyMatch(name -> name.endsWith("workspace_user_1/downloaded_files/intemediate1.crt")), entries.toString());
        assertTrue(entries.stream().anyMatch(name -> name.endsWith("conf/server.xml")), entries.toString());
    }
}
