/*
 * Runs one import from the command line: it sets the current user's workspace folder on
 * ImportSSLUtil, then builds the chain with CERorCRTCertificateChainBuilder for a .crt or .cer
 * first argument and with PFXorJKSCertificateChainBuilder for anything else. The chain object from
 * processRequest goes to bundleCertificatesIntoKeystore and then to updateServerXMLFile, in that
 * order, and addImporterDetails records the outcome. A SyMException from any of these records the
 * failure, writes a support zip into the workspace and exits with status 1, so the summary and
 * expiry lines print only after a success.
 */
package com.calvodex.servicedesk.ssl.example;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.ssl.framework.server.exception.SyMException;
import com.calvodex.servicedesk.ssl.onpremise.server.certificate.CERorCRTCertificateChainBuilder;
import com.calvodex.servicedesk.ssl.onpremise.server.certificate.CertificateChainBuilder;
import com.calvodex.servicedesk.ssl.onpremise.server.certificate.CertificateChainObject;
import com.calvodex.servicedesk.ssl.onpremise.server.certificate.PFXorJKSCertificateChainBuilder;
import com.calvodex.servicedesk.ssl.onpremise.webclient.admin.certificate.CertificateUtil;
import com.calvodex.servicedesk.ssl.util.ImportSSLUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Plays the import page: imports a certificate with its key, or a store, into the installation at
 * server.home.
 * Arguments: certificate.crt|.cer key.key|keystore.jks password [intermediate and root files...]
 * or: store.pfx|.p12|.jks|.keystore password
 */
public class ImportSSLExample {

    public static void main(String[] args) throws Exception {
        ImportSSLUtil importSSLUtil = ImportSSLUtil.getInstance();
        // Set before any builder is created, and the support zip path in the catch block is built
        // from it. No separator is added after getRootDir, so the root folder must end with one:
        // root "/sd/" and user 5 give "/sd/bin/import_ssl/workspace_user_5".
        ImportSSLUtil.importSSLWorkspaceFolderPathForCurrentUser = SDDataManager.getInstance().getRootDir() + "bin" + File.separator + "import_ssl" + File.separator + "workspace_user_" + ServiceDeskUtil.getInstance().getUserId();
        new File(ImportSSLUtil.importSSLWorkspaceFolderPathForCurrentUser, "downloaded_files").mkdirs();

        String extension = CertificateUtil.getInstance().getExtension(args[0]).toLowerCase();
        // Only .crt and .cer take the certificate-and-key form. Every other extension, including
        // "" for a name without a dot, is treated as a store.
        Boolean isCertificateUpload = ".crt".equals(extension) || ".cer".equals(extension);
        // In the certificate form args[1] is the key file, so the password moves to args[2].
        String password = isCertificateUpload ? args[2] : args[1];
        // False only for .pfx and .p12, so a certificate upload also counts as a keystore
        // container.
        Boolean isKeystoreContainer = !".pfx".equals(extension) && !".p12".equals(extension);
        Properties properties = new Properties();
        try {
            CertificateChainBuilder builder;
            if (isCertificateUpload) {
                // Every argument after the password names an intermediate or root file, and
                // exactly three arguments give an empty list.
                List<String> intermediateFiles = Arrays.asList(args).subList(3, args.length);
                properties.setProperty("isAutoDownloadIntermediateCerts", Boolean.toString(intermediateFiles.isEmpty()));
                builder = new CERorCRTCertificateChainBuilder(args[0], args[1], password, properties, intermediateFiles);
            } else {
                // PFXorJKSCertificateChainBuilder loads the store as JKS when either flag is
                // "true", so .pfx, .p12 and unknown extensions load as PKCS12.
                properties.setProperty("jksUpload", Boolean.toString(".jks".equals(extension)));
                properties.setProperty("keystoreUpload", Boolean.toString(".keystore".equals(extension)));
                builder = new PFXorJKSCertificateChainBuilder(args[0], password, properties);
            }
            CertificateChainObject certificateChainObject = builder.processRequest();
            importSSLUtil.bundleCertificatesIntoKeystore(certificateChainObject, password, isKeystoreContainer);
            importSSLUtil.updateServerXMLFile(password, isKeystoreContainer);
            importSSLUtil.addImporterDetails(true, "Imported " + args[0]);
        } catch (SyMException ex) {
            importSSLUtil.addImporterDetails(false, ex.getMessage());
            importSSLUtil.createSupportZip(ImportSSLUtil.importSSLWorkspaceFolderPathForCurrentUser + File.separator + "import_ssl_support");
            System.out.println("Import failed with error " + ex.getErrorCode() + ": " + ex.getMessage());
            System.exit(1);
        }
        System.out.println(importSSLUtil.getSummaryInformation(importSSLUtil.readServerXMLFile()).toString(2));
        System.out.println("Days to expiry: " + importSSLUtil.fetchNumberofDaysToExpiry());
    }
}
