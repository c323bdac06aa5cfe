/*
 * Builds a server certificate chain from an uploaded CRT or CER certificate plus either a PEM key
 * file or a JKS keystore. When a keystore is given, its private key is extracted to a PEM file at
 * construction. The base class drives the steps, and these overrides validate the uploads and load
 * the key, certificate and alias. Intermediates are gathered either by auto-download into a
 * temporary workspace folder or from uploaded files, and the root is taken from that chain. The
 * key path resolved in the constructor is the shared state that the later overrides read.
 */
package com.calvodex.servicedesk.ssl.onpremise.server.certificate;

import com.calvodex.servicedesk.ssl.framework.server.certificate.CertificateUtils;
import com.calvodex.servicedesk.ssl.framework.server.exception.SyMException;
import com.calvodex.servicedesk.ssl.onpremise.webclient.admin.certificate.CertificateUtil;
import com.calvodex.servicedesk.ssl.util.ImportSSLUtil;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.jcajce.provider.asymmetric.util.ExtendedInvalidKeySpecException;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

public class CERorCRTCertificateChainBuilder extends CertificateChainBuilder{
    /**
     * Path of a PEM key: either the uploaded .key file itself or the one written from a keystore.
     * It is null when extraction failed without throwing.
     */
    String uploadedCertificateKeyFile = null;
    /**
     * Read only when auto-download is disabled; the four-argument constructor leaves it null.
     */
    List<String> uploadedIntermediateCertificateFiles = null;
    
    public CERorCRTCertificateChainBuilder(String uploadedCertificateFilePath,String uploadedCertificateKeyStoreFile,String password,Properties userConfigProperties,List<String> uploadedIntermediateCertificatesFiles) throws SyMException {
        super(uploadedCertificateFilePath,userConfigProperties);
        // Runs before any validation, so a keystore has already been converted to a PEM key by the
        // time validateUploadedFiles checks for the .key extension.
        this.uploadedCertificateKeyFile = extractCertificateKeyFile(uploadedCertificateKeyStoreFile,password);
        this.uploadedIntermediateCertificateFiles = uploadedIntermediateCertificatesFiles;
    }
    
    public CERorCRTCertificateChainBuilder(String uploadedCertificateFilePath,String uploadedCertificateKeyStoreFile,String password,Properties userConfigProperties) throws SyMException {
        super(uploadedCertificateFilePath,userConfigProperties);
        this.uploadedCertificateKeyFile = extractCertificateKeyFile(uploadedCertificateKeyStoreFile,password);
        this.uploadedIntermediateCertificateFiles = null;
    }

    @Override
    protected void validateUploadedFiles() throws Exception {
        super.validateUploadedFiles(); 
        // Extensions compare case-insensitively, so server.CER passes while server.pem raises
        // 80014.
        if(!certificateUtil.getExtension(uploadedCertificateFilePath).equalsIgnoreCase(".crt") &&
                !certificateUtil.getExtension(uploadedCertificateFilePath).equalsIgnoreCase(".cer")){
            throw new SyMException(80014,"Uploaded certificate is not CRT or CER format",new Exception());
        }
        // A converted keystore yields sdp.key and passes. A directly uploaded key must itself end
        // in .key, or 80015 is raised.
        if(!certificateUtil.getExtension(uploadedCertificateKeyFile).equalsIgnoreCase(".key")){
            throw new SyMException(80015,"Uploaded key file is invalid or has an invalid extension",new Exception());
        }
        Boolean isVerified = false;
        try{
            // Loads the certificate with validation, loads the key, and checks that they match; a
            // false result becomes 80013. A key-spec exception of this extended type is treated as
            // an encrypted key and reported as 80027.
            isVerified = CertificateUtils.isValidCertificateAndPrivateKey(CertificateUtils.loadX509CertificateFromFile(new File(uploadedCertificateFilePath)),CertificateUtils.loadPrivateKeyFromFile(new File(uploadedCertificateKeyFile)));
        }catch(ExtendedInvalidKeySpecException e){
            throw new SyMException(80027,"Encrypted key file uploaded. Decrypt it and upload it again",new Exception());
        }
        if(!isVerified){
            throw new SyMException(80013,"The signature of the certificate "+uploadedCertificateFilePath+" could not be verified using the given keyFile ",new Exception());
        }
    }

    @Override
    protected PrivateKey obtainPrivateKey() throws IOException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException,Exception {
        return CertificateUtils.loadPrivateKeyFromFile(new File(uploadedCertificateKeyFile));
    }

    @Override
    protected String obtainServerCertificateAlias() throws IOException, CertificateNotYetValidException, CertificateExpiredException, CertificateException, Exception {
        // Reads the certificate without validation, so an expired or not-yet-valid certificate
        // still yields an alias. The alias is the first CN value in the subject, so CN=helpdesk
        // gives helpdesk. A subject with no CN leaves the array empty, and the index access
        // throws.
        Certificate serverCertificate = CertificateUtils.loadX509CertificateFromFileWithoutValidation(new File(uploadedCertificateFilePath));
        X500Name x500name = new JcaX509CertificateHolder((X509Certificate) serverCertificate).getSubject();
        RDN cn = x500name.getRDNs(BCStyle.CN)[0];
        return IETFUtils.valueToString(cn.getFirst().getValue());
    }

    @Override
    protected Certificate obtainServerCertificate(Boolean isValidationEnabled) throws IOException, CertificateNotYetValidException, CertificateExpiredException, CertificateException, Exception {
        // Unlike the alias lookup, this load validates the certificate; the isValidationEnabled
        // flag is not consulted.
        return CertificateUtils.loadX509CertificateFromFile(new File(uploadedCertificateFilePath));
    }

    @Override
    protected Certificate[] obtainCertificateChain(Boolean isValidationEnabled) throws IOException, CertificateNotYetValidException, CertificateExpiredException, CertificateException, Exception {
        List<Certificate> certificateChainList = new ArrayList<Certificate>();
        
        // A missing property defaults to true. Any value other than "true", ignoring case, turns
        // auto-download off.
        Boolean isAutoDownloadIntermediateCerts = Boolean.valueOf(userConfigProperties.getProperty("isAutoDownloadIntermediateCerts", Boolean.TRUE.toString()));
        if (isAutoDownloadIntermediateCerts){
            // The download folder is added to the deletion list before downloading, so it is
            // listed even if the download throws.
            certificateResponseObject.tempFoldersListToDeleteFinally.add(ImportSSLUtil.importSSLWorkspaceFolderPathForCurrentUser + File.separator + "downloaded_files");
            certificateChainList = autoDownloadIntermediateCerts(ImportSSLUtil.importSSLWorkspaceFolderPathForCurrentUser + File.separator + "downloaded_files");
        }
        else{
            // When auto-download is off, each uploaded intermediate file is loaded with validation
            // in the given order.
            for(String currentIntermediateFileName:uploadedIntermediateCertificateFiles){
                certificateChainList.add(CertificateUtils.loadX509CertificateFromFile(new File(currentIntermediateFileName)));
            }
        }
        // An empty chain is returned as null rather than as an empty array, for example when no
        // intermediates were downloaded or the uploaded list was empty.
        if (certificateChainList.isEmpty()) {
            return null;
        }
         return certificateChainList.toArray(new Certificate[certificateChainList.size()]);
    }

    @Override
    protected Certificate obtainRootCACertificate(Boolean isValidationEnabled) throws CertificateParsingException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException {
        // Delegates to the base class's chain-based lookup and ignores the flag.
        return obtainRootCACertificateFromChain();
    }
    
    /**
     * Returns a path ending in .key unchanged. Any other extension is treated as a JKS keystore,
     * whose private key is written as PEM to sdp.key in the current user's workspace, replacing an
     * earlier file of that name. Returns null if no private key is found under the chosen alias,
     * or if one of the logged exceptions occurs.
     */
    protected String extractCertificateKeyFile(String uploadedCertificateKeyStoreFile, String password) throws SyMException {

        String fileExtension   = CertificateUtil.getInstance().getExtension(uploadedCertificateKeyStoreFile);
        if(!".key".equalsIgnoreCase(fileExtension)) {
            String privateKeyFilePath = null;

            try {

                KeyStore keyStore = KeyStore.getInstance("JKS");
                try (InputStream keyStoreInputStream = fileAccessApi.readFile(uploadedCertificateKeyStoreFile)) {
                    keyStore.load(keyStoreInputStream, password.toCharArray());
                }

                // Picks the first alias that is a key entry. If no alias is a key entry, the loop
                // ends on the last alias, and with no aliases at all the alias stays null.
                Enumeration<String> e = keyStore.aliases();
                String certAlias = null;
                while (e.hasMoreElements()) {
                    certAlias = e.nextElement();
                    if(keyStore.isKeyEntry(certAlias))
                        break;
                }
                // The same password unlocks both the store and the key entry.
                PrivateKey privateKey = (PrivateKey)keyStore.getKey(certAlias,password.toCharArray());

                if(privateKey != null) {

                    privateKeyFilePath = ImportSSLUtil.importSSLWorkspaceFolderPathForCurrentUser+File.separator+"sdp.key";

                    PemObject pemObject = new PemObject("RSA PRIVATE KEY", privateKey.getEncoded());
                    // The writer is closed in finally, which also flushes and closes the file
                    // stream beneath it.
                    PemWriter pemWriter = new PemWriter(new OutputStreamWriter(new FileOutputStream(privateKeyFilePath)));
                    try {
                        pemWriter.writeObject(pemObject);
                    } finally {
                        pemWriter.close();
                    }
                }
                return privateKeyFilePath;

            }
            catch(EOFException ex){
                // EOFException is a subclass of IOException, so this clause must stay before the
                // IOException one; a truncated store becomes 80023.
                throw new SyMException(80023,"Given PFX or JKS or Keystore certificate is corrupted",ex);
            } catch (KeyStoreException ex) {
                // Failures caught from here on are only logged, and execution falls through to
                // return the still-null path.
                LOGGER.log(Level.SEVERE,"Key store not instantiated.. PFX or JKS or Keystore may be in a different format",ex);
            } catch (NoSuchProviderException ex) {
                LOGGER.log(Level.SEVERE,"BC Provider not supported..send the logs..",ex);
            } catch (IOException ex) {
                // Any other IOException from loading the store is reported as a wrong password,
                // 80022.
                throw new SyMException(80022,"PFX or JKS or Keystore Password given is wrong",ex);
            } catch (NoSuchAlgorithmException ex) {
                LOGGER.log(Level.SEVERE,"Algorithm used was not supported by the tool.. send the logs",ex);
            } catch (CertificateException ex) {
                LOGGER.log(Level.SEVERE,"Certificate failed to initialize..send the logs",ex);
            }catch(Exception ex){
                LOGGER.log(Level.SEVERE,"Exception in handling the file",ex);
            }
            return privateKeyFilePath;
        }
        return uploadedCertificateKeyStoreFile;
    }
    
}
