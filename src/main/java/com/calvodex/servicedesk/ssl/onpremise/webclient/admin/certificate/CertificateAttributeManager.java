/*
 * Reads the CA Issuers URL from a certificate's Authority Information Access extension with Bouncy
 * Castle. From that URL it decides whether a chain can be extended by downloading the next issuer.
 * The single instance is created lazily and holds no state.
 */
package com.calvodex.servicedesk.ssl.onpremise.webclient.admin.certificate;

import com.calvodex.servicedesk.ssl.framework.server.certificate.CertificateUtils;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;

public class CertificateAttributeManager {
    private static CertificateAttributeManager certificateAttributeManager = null;

    public static CertificateAttributeManager getInstance() {
        if (certificateAttributeManager == null) {
            certificateAttributeManager = new CertificateAttributeManager();
        }
        return certificateAttributeManager;
    }

    /**
     * A self-signed certificate, or one that names no CA Issuers URL, leaves no issuer to download.
     */
    public Boolean isCertificateChainEnd(X509Certificate certificate) {
        // A root ends the chain by its signature, and a server certificate without the extension
        // by its missing URL. An intermediate that names a URL does not end it.
        return CertificateUtils.isCertificateSelfSigned(certificate) || getCAIssuersURL(certificate) == null;
    }

    /**
     * The first CA Issuers URL of the Authority Information Access extension, else null.
     */
    public String getCAIssuersURL(X509Certificate certificate) {
        byte[] extensionValue = certificate.getExtensionValue(Extension.authorityInfoAccess.getId());
        if (extensionValue == null) {
            return null;
        }
        // getExtensionValue returns the extension wrapped in a DER OCTET STRING, which is
        // unwrapped before parsing.
        AuthorityInformationAccess authorityInformationAccess = AuthorityInformationAccess.getInstance(ASN1OctetString.getInstance(extensionValue).getOctets());
        for (AccessDescription accessDescription : authorityInformationAccess.getAccessDescriptions()) {
            GeneralName location = accessDescription.getAccessLocation();
            // OCSP entries and non-URI names are skipped.
            if (AccessDescription.id_ad_caIssuers.equals(accessDescription.getAccessMethod()) && location.getTagNo() == GeneralName.uniformResourceIdentifier) {
                return DERIA5String.getInstance(location.getName()).getString();
            }
        }
        return null;
    }
}
