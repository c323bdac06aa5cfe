package com.calvodex.servicedesk.ssl.onpremise.server.certificate;

import com.calvodex.servicedesk.ssl.framework.server.exception.SyMException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Builds the chain from a PFX, JKS or keystore upload that holds the private key and its chain in
 * one key entry.
 */
public class PFXorJKSCertificateChainBuilder extends CertificateChainBuilder{
    String password = null;
    KeyStore keyStore = null;

    public PFXorJKSCertificateChainBuilder(String uploadedCertificateFilePath,String password,Properties userConfigProperties) {
        super(uploadedCertificateFilePath,userConfigProperties);
        this.password = password;
    }

    /**
     * jksUpload or keystoreUpload "true" loads the store as JKS, anything else as PKCS12.
     */
    @Override
    protected Boolean initialize() throws SyMException {
        Boolean isJKS = Boolean.valueOf(userConfigProperties.getProperty("jksUpload")) || Boolean.valueOf(userConfigProperties.getProperty("keystoreUpload"));
        try {
            keyStore = KeyStore.getInstance(isJKS ? "JKS" : "PKCS12");
            try (InputStream keyStoreInputStream = fileAccessApi.readFile(uploadedCertificateFilePath)) {
                keyStore.load(keyStoreInputStream, password.toCharArray());
            }
            return true;
        }
        catch(EOFException ex){
            throw new SyMException(80023,"Given PFX or JKS or Keystore certificate is corrupted",ex);
        } catch (IOException ex) {
            throw new SyMException(80022,"PFX or JKS or Keystore Password given is wrong",ex);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE,"Key store not instantiated.. PFX or JKS or Keystore may be in a different format",ex);
        }
        return false;
    }

    /**
     * The first alias that is a key entry; if none is, the last alias.
     */
    @Override
    protected String obtainServerCertificateAlias() throws Exception {
        Enumeration<String> e = keyStore.aliases();
        String certAlias = null;
        while (e.hasMoreElements()) {
            certAlias = e.nextElement();
            if(keyStore.isKeyEntry(certAlias))
                break;
        }
        return certAlias;
    }

    @Override
    protected PrivateKey obtainPrivateKey() throws Exception {
        return (PrivateKey) keyStore.getKey(obtainServerCertificateAlias(), password.toCharArray());
    }

    /**
     * Validity is checked only while processing, so an installed certificate that has expired
     * can still be read.
     */
    @Override
    protected Certificate obtainServerCertificate(Boolean isProcessing) throws Exception {
        X509Certificate serverCertificate = (X509Certificate) keyStore.getCertificateChain(obtainServerCertificateAlias())[0];
        if (isProcessing) {
            serverCertificate.checkValidity();
        }
        return serverCertificate;
    }

    @Override
    protected Certificate[] obtainCertificateChain(Boolean isProcessing) throws Exception {
        Certificate[] certificateChain = keyStore.getCertificateChain(obtainServerCertificateAlias());
        // An empty chain is returned as null, as CERorCRTCertificateChainBuilder does.
        if (certificateChain.length < 2) {
            return null;
        }
        return Arrays.copyOfRange(certificateChain, 1, certificateChain.length);
    }

    @Override
    protected Certificate obtainRootCACertificate(Boolean isProcessing) throws Exception {
        return obtainRootCACertificateFromChain();
    }
}
