/*
 * Turns an uploaded certificate file into a CertificateChainObject that holds the private key,
 * alias, server certificate, intermediate chain and root CA. Subclasses supply each piece through
 * the abstract obtain methods. processRequest runs prevalidation, initialize, processCertificate
 * and validateCertificates in that order and reports each phase's start time to ImportSSLUtil,
 * while loadRequest runs only initialize and readCertificate. Both methods store their result in
 * the shared certificateResponseObject field, which obtainRootCACertificateFromChain and
 * validateCertificates read afterwards. Failures surface as SyMException carrying a numeric error
 * code.
 */
package com.calvodex.servicedesk.ssl.onpremise.server.certificate;

import com.calvodex.servicedesk.ssl.framework.server.certificate.CertificateUtils;
import com.calvodex.servicedesk.ssl.framework.server.certificate.verifier.CertificateVerificationException;
import com.calvodex.servicedesk.ssl.framework.server.certificate.verifier.CertificateVerifier;
import com.calvodex.servicedesk.ssl.framework.server.downloadmgr.DownloadConstants;
import com.calvodex.servicedesk.ssl.framework.server.downloadmgr.DownloadStatus;
import com.calvodex.servicedesk.ssl.framework.server.exception.SyMException;
import com.calvodex.servicedesk.ssl.framework.server.fileaccess.FileAccessAPI;
import com.calvodex.servicedesk.ssl.onpremise.webclient.admin.certificate.CertificateAttributeManager;
import com.calvodex.servicedesk.ssl.onpremise.webclient.admin.certificate.CertificateUtil;
import com.calvodex.servicedesk.ssl.util.ImportSSLConstants;
import com.calvodex.servicedesk.ssl.util.ImportSSLUtil;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class CertificateChainBuilder {

	static final Logger LOGGER = Logger.getLogger(CertificateChainBuilder.class.getName());
	CertificateUtil certificateUtil = null;
	FileAccessAPI fileAccessApi = null;
	/**
	 * uploadFolder is the directory part of the uploaded path, and processCertificate queues it
	 * for deletion.
	 */
	String uploadedCertificateFilePath = null, uploadFolder = null;
	Properties userConfigProperties = null;

	/**
	 * Result under construction: each processCertificate or readCertificate call replaces it with
	 * a fresh object, and it is null until one of them runs.
	 */
	CertificateChainObject certificateResponseObject = null;

	public CertificateChainBuilder(String uploadedCertificateFilePath, Properties userConfigProperties) {
		certificateUtil = CertificateUtil.getInstance();
		fileAccessApi = FileAccessAPI.getInstance();

		// Keeps everything up to and including the last File.separator, for example /tmp/up/a.pfx
		// gives /tmp/up/.
		uploadFolder = uploadedCertificateFilePath.substring(0, uploadedCertificateFilePath.lastIndexOf(File.separator) + 1);
		this.uploadedCertificateFilePath = uploadedCertificateFilePath;
		this.userConfigProperties = userConfigProperties;
	}

	/**
	 * Each waitAndUpdateStatus call gets the phase name and the time that phase started, so it is
	 * reported after the phase's work has finished.
	 */
	public CertificateChainObject processRequest() throws SyMException {
		try {
			Long prevalidationStartTime = System.currentTimeMillis();
			validateUploadedFiles();
			ImportSSLUtil.getInstance().waitAndUpdateStatus("PREVALIDATION", prevalidationStartTime);

			Long extractionStartTime = System.currentTimeMillis();
			Boolean isInitialized = initialize();
			// A false result from initialize aborts with 80000 before any certificate is read.
			if (!isInitialized) {
				throw new SyMException(80000, "Initialize Failed", new Exception());
			}
			ImportSSLUtil.getInstance().waitAndUpdateStatus("EXTRACTION", extractionStartTime);

			Long buildingStartTime = System.currentTimeMillis();
			processCertificate();
			ImportSSLUtil.getInstance().waitAndUpdateStatus("BUILDING", buildingStartTime);

			Long verificationStartTime = System.currentTimeMillis();
			validateCertificates();
			ImportSSLUtil.getInstance().waitAndUpdateStatus("VERIFICATION", verificationStartTime);

		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in import certificate ", ex);
			// 80025 is the fallback code, replaced by 80001 for date-validity failures or 80002
			// for a missing algorithm or provider; a SyMException is rethrown as is, so it keeps
			// its own code.
			int errorCode = 80025;
			if (ex instanceof CertificateNotYetValidException || ex instanceof CertificateExpiredException) {
				errorCode = 80001;
			}
			if (ex instanceof NoSuchAlgorithmException || ex instanceof NoSuchProviderException) {
				errorCode = 80002;
			}
			if (ex instanceof SyMException) {
				throw (SyMException) ex;
			}
			throw new SyMException(errorCode, ex);
		}

		return certificateResponseObject;
	}

	/**
	 * Reads an existing keystore without prevalidation or validation and maps errors the same way
	 * as processRequest.
	 */
	public CertificateChainObject loadRequest() throws SyMException {
		try {
			Boolean isInitialized = initialize();
			if (!isInitialized) {
				throw new SyMException(80000, "Initialize Failed", new Exception());
			}
			readCertificate();
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in reading keystore ", ex);
			int errorCode = 80025;
			if (ex instanceof CertificateNotYetValidException || ex instanceof CertificateExpiredException) {
				errorCode = 80001;
			}
			if (ex instanceof NoSuchAlgorithmException || ex instanceof NoSuchProviderException) {
				errorCode = 80002;
			}
			if (ex instanceof SyMException) {
				throw (SyMException) ex;
			}
			throw new SyMException(errorCode, ex);
		}
		return certificateResponseObject;
	}

	/**
	 * Only a null path is rejected here, with 80004; subclasses can override this to check more.
	 */
	protected void validateUploadedFiles() throws Exception {
		if (uploadedCertificateFilePath == null) {
			throw new SyMException(80004, "UploadedCertificateFilePath is null", new Exception());
		}
	}

	protected abstract PrivateKey obtainPrivateKey() throws Exception;

	/**
	 * isProcessing is true when called from processCertificate or autoDownloadIntermediateCerts
	 * and false when called from readCertificate.
	 */
	protected abstract Certificate obtainServerCertificate(Boolean isProcessing) throws Exception;

	protected abstract Certificate[] obtainCertificateChain(Boolean isProcessing) throws Exception;

	protected abstract Certificate obtainRootCACertificate(Boolean isProcessing) throws Exception;

	protected abstract String obtainServerCertificateAlias() throws Exception;

	/**
	 * Default hook that always succeeds; if an override returns false, both request methods fail
	 * with 80000.
	 */
	protected Boolean initialize() throws SyMException {
		return true;
	}

	/**
	 * Fills a new result in a fixed order (key, alias, server certificate, chain, root), so root
	 * lookup can rely on the chain already being stored, as obtainRootCACertificateFromChain does.
	 */
	protected void processCertificate() throws Exception {
		certificateResponseObject = new CertificateChainObject();
		certificateResponseObject.tempFoldersListToDeleteFinally = new ArrayList<String>();
		try {
			certificateResponseObject.serverKey = obtainPrivateKey();
		} catch (UnrecoverableKeyException e) {
			throw new SyMException(80029, "Keystore password does not match with the private key password", e);
		}
		certificateResponseObject.certificateAlias = obtainServerCertificateAlias();
		certificateResponseObject.serverCertificate = obtainServerCertificate(true);
		certificateResponseObject.intermediateCertificate = obtainCertificateChain(true);
		certificateResponseObject.rootCACertificate = obtainRootCACertificate(true);
		// The upload folder is recorded only after every piece has been obtained, so an exception
		// earlier in this method leaves it off the list.
		certificateResponseObject.tempFoldersListToDeleteFinally.add(uploadFolder);
	}

	protected void readCertificate() throws Exception {
		certificateResponseObject = new CertificateChainObject();
		// Set to null rather than an empty list, because loading an existing keystore leaves no
		// upload folder to clean up.
		certificateResponseObject.tempFoldersListToDeleteFinally = null;
		try {
			certificateResponseObject.serverKey = obtainPrivateKey();
		} catch (UnrecoverableKeyException e) {
			throw new SyMException(80029, "Keystore password does not match with the private key password", e);
		}
		certificateResponseObject.certificateAlias = obtainServerCertificateAlias();
		certificateResponseObject.serverCertificate = obtainServerCertificate(false);
		certificateResponseObject.intermediateCertificate = obtainCertificateChain(false);
		certificateResponseObject.rootCACertificate = obtainRootCACertificate(false);
	}

	/**
	 * Walks issuers upward from the server certificate and saves each downloaded issuer as
	 * intemediate1.crt, intemediate2.crt and so on under baseDownloadFolder, until
	 * isCertificateChainEnd accepts the current certificate. The list holds the downloaded
	 * certificates in order, without the server certificate, and is empty if the server
	 * certificate already ends the chain.
	 */
	protected List<Certificate> autoDownloadIntermediateCerts(String baseDownloadFolder)
			throws IOException, CertificateNotYetValidException, CertificateExpiredException, CertificateException, Exception {
		List<Certificate> certificateChainList = new ArrayList<Certificate>();
		X509Certificate tempCertObject = (X509Certificate) obtainServerCertificate(true);
		int i = 0;
		// Keep downloading issuer certificates until the end of the chain is reached
		while (!CertificateAttributeManager.getInstance().isCertificateChainEnd(tempCertObject)) {
			String downloadPath = baseDownloadFolder + File.separator + "intemediate" + (i + 1) + ".crt";
			HashMap resultMap = certificateUtil.downloadIntermediateFromServerCertificate(tempCertObject, downloadPath);
			if ((Boolean) resultMap.get("isSuccess")) {
				// The loaded issuer becomes the next certificate to test and to download an issuer
				// for.
				tempCertObject = CertificateUtils.loadX509CertificateFromFile(new File(downloadPath));
				certificateChainList.add(tempCertObject);
				// i advances only on success, so the file intemediateN.crt holds list element N-1.
				i++;
			} else {
				DownloadStatus downloadStatus = (DownloadStatus) resultMap.get("downloadStatus");
				String downloadLink = resultMap.get("downloadLink").toString();
				// LINK_NOT_AVAILABLE, PROXY_NOT_CONFIGURED and NO_INTERNET_CONNECTIVITY get their own
				// codes, any other failure INTERMEDIATE_DOWNLOAD_FAILED; only the first carries the link.
				int downloadStatusCode = downloadStatus.getStatus();
				if (downloadStatusCode == DownloadConstants.LINK_NOT_AVAILABLE) {
					throw new SyMException(ImportSSLConstants.LINK_NOT_AVAILABLE, "Link not available", downloadLink, new Exception());
				}
				if (downloadStatusCode == DownloadConstants.PROXY_NOT_CONFIGURED) {
					throw new SyMException(ImportSSLConstants.PROXY_CONFIGURATION_NEEDED,
							"Internet Connection Needed for AutoDownload. Please configure proxy settings.", new Exception());
				}
				if (downloadStatusCode == DownloadConstants.NO_INTERNET_CONNECTIVITY) {
					throw new SyMException(ImportSSLConstants.NO_INTERNET_CONNECTIVITY,
							"Internet Connection Needed for AutoDownload. Unable to connect to the internet.", new Exception());
				}
				throw new SyMException(ImportSSLConstants.INTERMEDIATE_DOWNLOAD_FAILED,
						"Unable to download the intermediate certificates due to some internal error.", new Exception());
			}
		}
		return certificateChainList;
	}

	/**
	 * The self-signed certificate of the chain, else the matching cacerts root, which is then
	 * appended to the chain.
	 */
	protected Certificate obtainRootCACertificateFromChain() throws CertificateParsingException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException {
		Certificate rootCACert = null;
		// With no chain stored, no root is looked up and null is returned.
		if(certificateResponseObject.intermediateCertificate != null) {
			rootCACert = CertificateUtils.getRootCACertificateFromCertificates(certificateResponseObject.intermediateCertificate);
			if (rootCACert == null){
				// When the chain contains no self-signed certificate, a matching root from the
				// cacerts file is looked up instead.
				rootCACert = CertificateUtils.getMatchingRootCertFromCACertsFile(Arrays.asList(certificateResponseObject.intermediateCertificate));

				if (rootCACert != null){

					// The chain array is rebuilt with the found root appended at the end, so later
					// path verification sees it as part of the chain.
					ArrayList<Certificate> newCertList = new ArrayList<Certificate>(Arrays.asList(certificateResponseObject.intermediateCertificate));
					newCertList.add(rootCACert);

					Certificate[] newCertArray = new Certificate[newCertList.size()];
					newCertList.toArray(newCertArray);

					certificateResponseObject.intermediateCertificate = newCertArray;

				}
			}
		}
		if(rootCACert != null) {
			// Throws CertificateExpiredException or CertificateNotYetValidException for the root
			// whatever the caller's isValidationEnabled or isProcessing says.
			((X509Certificate) rootCACert).checkValidity();
		}
		return rootCACert;
	}

	/**
	 * The checks run in a fixed order and the first failure wins: no server certificate 80008, no
	 * key 80009, self-signed server certificate 80024, empty chain 80010, path failure 80021 or
	 * 80025, no root 80011, CA certificate 80012, key mismatch 80013.
	 */
	protected void validateCertificates() throws Exception {
		// Takes the text after the last '/' for the 80013 message only; with no '/' the whole path
		// is kept.
		String certificateFileName = uploadedCertificateFilePath.substring(uploadedCertificateFilePath.lastIndexOf("/") + 1);

		if (certificateResponseObject.serverCertificate == null) {
			throw new SyMException(80008, "Certificate processed but ServerCertificateObject is null", new Exception());
		}
		if (certificateResponseObject.serverKey == null) {
			throw new SyMException(80009, "Certificate processed but ServerKeyObject is null", new Exception());
		}
		if (CertificateUtils.isCertificateSelfSigned((X509Certificate) certificateResponseObject.serverCertificate)) {
			throw new SyMException(80024, "Self signed certificate cannot be imported from UI", new Exception());
		}
		// A null or zero-length chain is rejected before verifyCertificatePath builds its set from
		// the array.
		if (certificateResponseObject.intermediateCertificate == null || certificateResponseObject.intermediateCertificate.length == 0) {
			throw new SyMException(80010, "Certificate processed but intermediate chain is null", new Exception());
		}
		if (!CertificateUtils.isCertificateSelfSigned((X509Certificate) certificateResponseObject.serverCertificate)) {
			verifyCertificatePath();
		}
		if (certificateResponseObject.rootCACertificate == null) {
			throw new SyMException(80011, "Certificate processed but RootCA is null", new Exception());
		}
		// getBasicConstraints returns -1 only for a non-CA certificate, so any other value means a
		// CA certificate was given as the server certificate.
		if (((X509Certificate) certificateResponseObject.serverCertificate).getBasicConstraints() != -1) {
			throw new SyMException(80012, "Given " + uploadedCertificateFilePath + "  is not a End entity Certificate", new Exception());
		}
		// Checks that the stored private key belongs to the server certificate's public key.
		Boolean isVerified = CertificateUtils.isValidCertificateAndPrivateKey(certificateResponseObject.serverCertificate, certificateResponseObject.serverKey);
		if (!isVerified) {
			throw new SyMException(80013,
					"The signature of the certificate " + certificateFileName + " could not be verified using the given keyFile ", new Exception());
		}
	}

	/**
	 * Because a set is used, duplicates between the chain and cacerts collapse into one entry.
	 */
	private void verifyCertificatePath() throws SyMException {
		try {
			Set<Certificate> intermediateChain = new HashSet<Certificate>(Arrays.asList(certificateResponseObject.intermediateCertificate));
			// Adding every trusted cacerts root lets path building end at a root the chain itself
			// lacks.
			intermediateChain.addAll(CertificateUtils.getTrustedRootCACertificatesFromCACerts());
			CertificateVerifier.verifyCertificate(certificateResponseObject.serverCertificate, intermediateChain);
		} catch (CertificateVerificationException ex) {
			// Only a failed path build gets 80021; any other exception, such as a failure reading
			// cacerts, becomes 80025.
			throw new SyMException(80021, "Path build failed.", ex);
		} catch (Exception ex) {
			throw new SyMException(80025, "Exception in reading trusted root CA certificates from JKS", ex);
		}
	}
}
