/*
 * Helpers for upload file names and intermediate downloads. getExtension drives the choice of
 * upload type, and downloadIntermediateFromServerCertificate fetches, through DownloadManager, the
 * issuer named by a certificate's CA Issuers URL.
 */
package com.calvodex.servicedesk.ssl.onpremise.webclient.admin.certificate;

import com.calvodex.servicedesk.ssl.framework.server.downloadmgr.DownloadConstants;
import com.calvodex.servicedesk.ssl.framework.server.downloadmgr.DownloadManager;
import com.calvodex.servicedesk.ssl.framework.server.downloadmgr.DownloadStatus;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.HashMap;

public class CertificateUtil {
    private static CertificateUtil certificateUtil = null;

    public static CertificateUtil getInstance() {
        if (certificateUtil == null) {
            certificateUtil = new CertificateUtil();
        }
        return certificateUtil;
    }

    /**
     * The part of the file name from its last dot, dot and case kept, e.g. "site.CRT" gives ".CRT";
     * "" without a dot.
     */
    public String getExtension(String fileName) {
        // Folders are stripped first, so a dot in a folder name is ignored: "certs.v1/site" gives
        // "".
        String name = new File(fileName).getName();
        int dotIndex = name.lastIndexOf('.');
        return dotIndex == -1 ? "" : name.substring(dotIndex);
    }

    public HashMap<String, Object> downloadIntermediateFromServerCertificate(X509Certificate certificate, String downloadPath) {
        // The link is null when the certificate names no CA Issuers URL.
        String downloadLink = CertificateAttributeManager.getInstance().getCAIssuersURL(certificate);
        DownloadStatus downloadStatus = DownloadManager.getInstance().downloadFile(downloadLink, downloadPath);
        HashMap<String, Object> resultMap = new HashMap<String, Object>();
        // isSuccess is true only for DownloadConstants.SUCCESS. The status and the link stay in
        // the map for reporting.
        resultMap.put("isSuccess", downloadStatus.getStatus() == DownloadConstants.SUCCESS);
        resultMap.put("downloadStatus", downloadStatus);
        resultMap.put("downloadLink", downloadLink);
        return resultMap;
    }
}
