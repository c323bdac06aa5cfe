/*
 * Supports the SSL certificate import workflow and reports on the certificate currently in use.
 * inputPreProcessing copies uploaded files into the workspace folder held in the static
 * importSSLWorkspaceFolderPathForCurrentUser, so that field must be set before it or
 * bundleCertificatesIntoKeystore runs. bundleCertificatesIntoKeystore writes a built chain into a
 * JKS or PKCS12 keystore in the conf directory, and updateServerXMLFile points the https Connector
 * of server.xml at that file with an AES-256 encrypted password. readServerXMLFile reads those
 * settings back for getSummaryInformation, which reloads the keystore and describes the end
 * certificate, its intermediates and the latest successful import. Progress steps, days to expiry
 * and import history go to the cache and the ImportSSL_History table.
 */
package com.calvodex.servicedesk.ssl.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.helpdesk.action.SupportZipUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.ssl.framework.server.certificate.CertificateUtils;
import com.calvodex.servicedesk.ssl.framework.server.exception.SyMException;
import com.calvodex.servicedesk.ssl.framework.server.fileaccess.FileAccessAPI;
import com.calvodex.servicedesk.ssl.onpremise.server.certificate.CertificateChainBuilder;
import com.calvodex.servicedesk.ssl.onpremise.server.certificate.CertificateChainObject;
import com.calvodex.servicedesk.ssl.onpremise.server.certificate.PFXorJKSCertificateChainBuilder;
import com.calvodex.servicedesk.ssl.onpremise.webclient.admin.certificate.CertificateUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Has no instance fields; every method works through statics, the file system, server.xml, the
 * cache or the database.
 */
public class ImportSSLUtil
{
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static ImportSSLUtil importSSLUtil = null;

	private static final Logger LOGGER = Logger.getLogger(ImportSSLUtil.class.getName());
	
	/**
	 * Sent to the client in the summary JSON as ssl_renewal_threshold_in_days, next to the
	 * computed days remaining.
	 */
	private static final int SSL_RENEWAL_THRESHOLD_IN_DAYS = 30;

	/**
	 * Base folder for one user's uploads; keystores are first written to its downloaded_files
	 * subfolder before being copied into the conf directory.
	 */
	public static String importSSLWorkspaceFolderPathForCurrentUser = null;

	/**
	 * Registers BouncyCastle under the name "BC" once per class load, only if no provider of that
	 * name is already installed.
	 */
	static
	{
		if(Security.getProvider("BC") == null)
		{
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	private ImportSSLUtil() {

	}

	public static ImportSSLUtil getInstance()
	{
		if(importSSLUtil == null)
		{
			importSSLUtil = new ImportSSLUtil();
		}

		return importSSLUtil;
	}
	
	public static int getSSLRenewalThresholdInDays() {
		return SSL_RENEWAL_THRESHOLD_IN_DAYS;
	}

	/**
	 * Builds a map of inputs: keystorePassword, intermediateCertificateOption as "true" or "false"
	 * (absent for any other value), certificateEndReplyFileExtension, and each uploaded field name
	 * mapped to the path its file was copied to. For example, field certificateEndReply with file
	 * "site.CRT" yields extension ".crt" and path workspace/certificateEndReply.crt.
	 */
	public HashMap<String,String> inputPreProcessing(HttpServletRequest request) throws SyMException
	{
		HashMap<String,String> inputData=null;
		try
		{
			inputData=new HashMap<String,String>();
			String certificateEndReplyFileExtension=null;
			String originalKeyorKeystoreExtension=null;
			inputData.put("keystorePassword", request.getParameter("keystorePassword"));

			String intermediateCertificateOption = request.getParameter("intermediateCertificateOption");
			if("Automatic".equalsIgnoreCase(intermediateCertificateOption))
			{
				inputData.put("intermediateCertificateOption","true");
			}
			else if("Manual".equalsIgnoreCase(intermediateCertificateOption))
			{
				inputData.put("intermediateCertificateOption","false");
			}

			// Only multipart requests carry files; for any other request the map holds just the
			// two parameters.
			if(request.getAttribute("MULTIPART_FORM_REQUEST") != null)	
			{
				ArrayList<String> fileNames = new ArrayList<String>();
				fileNames.add("certificateEndReply");
				fileNames.add("originalKeystoreOrPrivateKey");
				fileNames.add("intermediateCertificateFile1");
				fileNames.add("intermediateCertificateFile2");
				fileNames.add("intermediateCertificateFile3");
				fileNames.add("intermediateCertificateFile4");

				ArrayList<UploadedFileItem> fileList = (ArrayList)request.getAttribute("MULTIPART_FORM_REQUEST");
				for(UploadedFileItem importSSLCertificateFormItem : fileList)
				{
					// An error recorded on any uploaded item aborts the whole parse, with the file
					// name put in front of the message.
					if(importSSLCertificateFormItem.getException() != null)
					{
						String str = AttachmentUtil.getInstance().getErrorMessage(importSSLCertificateFormItem.getException().getErrorCode());
						str = importSSLCertificateFormItem.getFileName()+" - "+str; 
						throw new IAMSecurityException(str);
					}
					String importSSLCertificateFormFieldName = importSSLCertificateFormItem.getFieldName();
					String importSSLCertificateFormFileName = importSSLCertificateFormItem.getFileName();

					// A field name outside the six listed is rejected, while a listed field with
					// no file chosen is skipped.
					if(fileNames.contains(importSSLCertificateFormFieldName)) 
					{
						if(importSSLCertificateFormFileName != null && !"".equals(importSSLCertificateFormFileName))
						{
							LOGGER.log(Level.INFO, "---###--- Import SSL Process Inputs : "+importSSLCertificateFormFieldName+", "+importSSLCertificateFormFileName+" ---###---");	

							String importSSLCertificateFormFileExtension = CertificateUtil.getInstance().getExtension(importSSLCertificateFormFileName);
							// Lowercasing makes both the destination file name and the extension
							// checks below case-insensitive.
							importSSLCertificateFormFileExtension = importSSLCertificateFormFileExtension.toLowerCase();

							if("certificateEndReply".equalsIgnoreCase(importSSLCertificateFormFieldName))
							{
								certificateEndReplyFileExtension=importSSLCertificateFormFileExtension;
								inputData.put("certificateEndReplyFileExtension",certificateEndReplyFileExtension);
							}
							if("originalKeystoreOrPrivateKey".equalsIgnoreCase(importSSLCertificateFormFieldName))
							{
								originalKeyorKeystoreExtension=importSSLCertificateFormFileExtension;
							}
							// The destination name is just field name plus extension, so a new
							// upload for the same field replaces the old one; the delete clears it
							// before copying.
							String importSSLCertificateFormFileDestinationPath = importSSLWorkspaceFolderPathForCurrentUser + File.separator + importSSLCertificateFormFieldName + importSSLCertificateFormFileExtension;
							inputData.put(importSSLCertificateFormFieldName,importSSLCertificateFormFileDestinationPath);
							File importSSLCertificateFormFile = new File(importSSLCertificateFormFileDestinationPath);
							importSSLCertificateFormFile.delete();

							try
							{
								FileUtils.copyFile(importSSLCertificateFormItem.getUploadedFile(), importSSLCertificateFormFile);
							}
							catch(Exception e)
							{
								e.printStackTrace();
								String str = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.file.notmoved");
								throw new IAMSecurityException(str);
							}

						}
					}
					else
					{
						throw new IAMSecurityException("Improper file upload");
					}
				}
			}
			// A certificate with a separate private key is bundled into a keystore with a default password
			if(( ".cer".equalsIgnoreCase(certificateEndReplyFileExtension) || ".crt".equalsIgnoreCase(certificateEndReplyFileExtension) || ".p7b".equalsIgnoreCase(certificateEndReplyFileExtension))
					&& ".key".equalsIgnoreCase(originalKeyorKeystoreExtension) )
			{
				// Overrides any password the user typed, but only for a .cer, .crt or .p7b end
				// reply paired with a .key file; e.g. ".crt" with ".key" gets the fixed value,
				// while ".pfx" keeps the user's password.
				inputData.put("keystorePassword","sdpsecured");
			} 
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred when parsing the inputs received from the client! : {0}", e.getMessage());
			// SyMException and IAMSecurityException pass through unchanged so their messages reach
			// the caller; anything else is wrapped with the form-parsing error code.
			if(e instanceof SyMException)
			{
				throw (SyMException) e;
			}
			else if(e instanceof IAMSecurityException)
			{
				throw (IAMSecurityException) e;
			}
			else
			{
				throw new SyMException(ImportSSLConstants.IMPORT_SSL_FORM_INPUT_PARSING_FAILED, e);
			}
		}

		return inputData;
	}

	/**
	 * isKeystoreContainer picks a JKS file named sdp.keystore, otherwise a PKCS12 file named
	 * sdp.pfx. The keystore is stored in the workspace downloaded_files folder, which must already
	 * exist, then copied into the conf directory; the result is that copy's outcome.
	 */
	public Boolean bundleCertificatesIntoKeystore(CertificateChainObject certificateResponseObject, String uploadedServerKeystorePassword, Boolean isKeystoreContainer) throws SyMException
	{
		Boolean keystoreCreationAndMovement = false;

		FileOutputStream outputStream = null; 
		try
		{
			KeyStore keyStore;
			String temporaryDestinationPath;
			String finalDestinationPath;

			if(isKeystoreContainer)
			{
				keyStore = KeyStore.getInstance("JKS");
				temporaryDestinationPath = importSSLWorkspaceFolderPathForCurrentUser + File.separator + "downloaded_files" + File.separator + "sdp.keystore";
				finalDestinationPath = SDDataManager.getInstance().getConfDir() + "sdp.keystore";
			}
			else
			{
				keyStore = KeyStore.getInstance("PKCS12");
				temporaryDestinationPath = importSSLWorkspaceFolderPathForCurrentUser + File.separator + "downloaded_files" + File.separator + "sdp.pfx";
				finalDestinationPath = SDDataManager.getInstance().getConfDir() + "sdp.pfx";
			}

			// Loading with null creates an empty keystore; setKeyEntry fails on a keystore that
			// was never loaded.
			keyStore.load(null, null);
			// Chain order is server certificate, intermediates as given, then root only if equals
			// finds it absent. With intermediates [I1, R] and root R the chain is [S, I1, R]; with
			// [I1] it is also [S, I1, R].
			List<Certificate> certificateChainList = new ArrayList<Certificate>();
			certificateChainList.add(certificateResponseObject.serverCertificate);
			certificateChainList.addAll(Arrays.asList(certificateResponseObject.intermediateCertificate));
			if(!certificateChainList.contains(certificateResponseObject.rootCACertificate))
			{
				certificateChainList.add(certificateResponseObject.rootCACertificate);
			}
			Certificate[] certificateChainArray = new Certificate[certificateChainList.size()];
			certificateChainArray = certificateChainList.toArray(certificateChainArray);
			// One password protects both the key entry and the keystore file, and
			// updateServerXMLFile stores that same password for the connector.
			keyStore.setKeyEntry(certificateResponseObject.certificateAlias, certificateResponseObject.serverKey, uploadedServerKeystorePassword.toCharArray(), certificateChainArray);

			outputStream = new FileOutputStream(temporaryDestinationPath);
			keyStore.store(outputStream, uploadedServerKeystorePassword.toCharArray());
			// The returned value can be false without an exception if copyFile reports a failed
			// copy.
			keystoreCreationAndMovement = FileAccessAPI.getInstance().copyFile(temporaryDestinationPath, finalDestinationPath);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred when bundling certificates into a keystore! : {0}", e.getMessage());
			if(e instanceof SyMException)
			{
				throw (SyMException) e;
			}
			else
			{
				throw new SyMException(ImportSSLConstants.BUNDLING_CERTIFICATES_INTO_KEYSTORE_FAILED, e);
			}
		}
		finally
		{
			// A failure while closing is only logged, so it does not replace the result or an
			// exception already being thrown.
			try
			{
				if(outputStream != null)
					outputStream.close();
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE, "Exception occurred when bundling certificates into a keystore! : {0}", e.getMessage());
			}
		}

		return keystoreCreationAndMovement;
	}

	/**
	 * Serialises the DOM tree under rootElement with indentation, overwriting the file; FileWriter
	 * uses the platform default charset.
	 */
	private void writeToFile(Element rootElement,String fileName) throws Exception
	{
		TransformerFactory fac = TransformerFactory.newInstance();
		Transformer trans = fac.newTransformer();
		trans.setOutputProperty(OutputKeys.INDENT, "yes");
		File file = new File(fileName);
		if(!(file.exists()))
		{
			file.createNewFile();
		}
		DOMSource domSource = new DOMSource(rootElement);
		FileWriter writer = new FileWriter(file);
		StreamResult streamResult = new StreamResult(writer);
		trans.transform(domSource, streamResult);
		if(writer != null)
		{
			writer.flush();
			writer.close();
		}
	}

	/**
	 * Points every Connector whose scheme is https at the new keystore, unlike readServerXMLFile,
	 * which stops at the first one. The path is written relative ("conf/sdp.keystore" or
	 * "conf/sdp.pfx"), while bundleCertificatesIntoKeystore writes to the absolute conf directory.
	 */
	public void updateServerXMLFile(String keystorePassword, Boolean isKeystoreContainer) throws SyMException
	{
		try
		{
			String keystorePath;

			if(isKeystoreContainer)
			{
				keystorePath = "conf" + File.separator + "sdp.keystore";
			}
			else
			{
				keystorePath = "conf" + File.separator + "sdp.pfx";
			}

			String serverXMLPath = SDDataManager.getInstance().getConfDir() + "server.xml";
			File f = new File(serverXMLPath);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = factory.newDocumentBuilder();
			Document document = docBuilder.parse(f);

			// The same AES-256 implementation is set before decrypting in readServerXMLFile, so
			// the stored keystorePass can be read back.
			CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());

			Element rootElement = document.getDocumentElement();

			// getElementsByTagName searches all descendants, so connectors nested inside Service
			// elements are found too.
			NodeList connectorList = rootElement.getElementsByTagName("Connector");

			for(int i = 0 ; i < connectorList.getLength() ; i++)
			{
				Element connectorElement = (Element)connectorList.item(i);
				if(connectorElement.getAttribute("scheme").equals("https"))
				{
					connectorElement.setAttribute("keystoreFile", keystorePath); 
					connectorElement.setAttribute("keystorePass", CryptoUtil.encrypt(keystorePassword)); 
					if(!isKeystoreContainer)
					{
						// For PKCS12 the type must be stated; for JKS the attribute is removed, so
						// a value left from an earlier PKCS12 import does not remain.
						connectorElement.setAttribute("keystoreType", "pkcs12");
					}
					else
					{
						connectorElement.removeAttribute("keystoreType");
					}
				}
			}
			writeToFile(rootElement,serverXMLPath);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred when updating server.xml file with imported SSL certificate entries! : {0}", e.getMessage());
			if(e instanceof SyMException)
			{
				throw (SyMException) e;
			}
			else
			{
				throw new SyMException(ImportSSLConstants.UPDATING_SERVER_XML_FAILED, e);
			}
		}
	}

	/**
	 * Returns isHTTPS as "true" or "false"; when an https connector exists it also holds that
	 * first connector's keystoreFile, decrypted keystorePass and keystoreType, with an empty
	 * string for a missing attribute. Any exception gives null, so callers must check.
	 */
	public HashMap<String, String> readServerXMLFile()
	{
		HashMap<String, String> serverXMLProperties = new HashMap<String, String>();
		try
		{
			Boolean isHTTPS = false;
			String serverXMLPath = SDDataManager.getInstance().getConfDir() + "server.xml";
			File f = new File(serverXMLPath);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = factory.newDocumentBuilder();
			Document document = docBuilder.parse(f);

			CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());

			Element rootElement = document.getDocumentElement();

			NodeList connectorList = rootElement.getElementsByTagName("Connector");

			for(int i = 0; i < connectorList.getLength(); i++)
			{
				Element connectorElement = (Element)connectorList.item(i);
				if(connectorElement.getAttribute("scheme").equals("https"))
				{
					isHTTPS = true;
					serverXMLProperties.put("keystoreFile", connectorElement.getAttribute("keystoreFile"));
					serverXMLProperties.put("keystorePass", CryptoUtil.decrypt(connectorElement.getAttribute("keystorePass")));
					serverXMLProperties.put("keystoreType", connectorElement.getAttribute("keystoreType"));
					break;
				}
			}
			serverXMLProperties.put("isHTTPS", String.valueOf(isHTTPS));
		}
		catch(Exception exception)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred when reading server.xml file for SSL certificate entries! : {0}", exception.getMessage());
			return null;
		}
		return serverXMLProperties;
	}

	/**
	 * Fills six fixed keys from the subject DN, using "" for a missing attribute. If reading fails
	 * part way, the partly filled object is returned rather than null.
	 */
	public JSONObject getCertificateSubjectJSON(X509Certificate certificate)
	{
		JSONObject certificateSubjectJSON = null;
		try
		{
			certificateSubjectJSON = new JSONObject();
			X500Name x500name = new JcaX509CertificateHolder(certificate).getSubject();
			// When a DN repeats an attribute, such as two OU values, only the first RDN is used,
			// and getFirst takes the first value of a multi-valued RDN.
			RDN commonName = ((x500name.getRDNs(BCStyle.CN) != null) && (x500name.getRDNs(BCStyle.CN).length > 0)) ? x500name.getRDNs(BCStyle.CN)[0] : null;
			RDN organizationalUnit = ((x500name.getRDNs(BCStyle.OU) != null) && (x500name.getRDNs(BCStyle.OU).length > 0)) ? x500name.getRDNs(BCStyle.OU)[0] : null;
			RDN organization = ((x500name.getRDNs(BCStyle.O) != null) && (x500name.getRDNs(BCStyle.O).length > 0)) ? x500name.getRDNs(BCStyle.O)[0] : null;
			RDN localityOrCity = ((x500name.getRDNs(BCStyle.L) != null) && (x500name.getRDNs(BCStyle.L).length > 0)) ? x500name.getRDNs(BCStyle.L)[0] : null;
			RDN stateOrProvince = ((x500name.getRDNs(BCStyle.ST) != null) && (x500name.getRDNs(BCStyle.ST).length > 0)) ? x500name.getRDNs(BCStyle.ST)[0] : null;
			RDN countryCode = ((x500name.getRDNs(BCStyle.C) != null) && (x500name.getRDNs(BCStyle.C).length > 0)) ? x500name.getRDNs(BCStyle.C)[0] : null;

			certificateSubjectJSON.put("common_name", commonName != null ? IETFUtils.valueToString(commonName.getFirst().getValue()) : "");
			certificateSubjectJSON.put("organizational_unit", organizationalUnit!=null ? IETFUtils.valueToString(organizationalUnit.getFirst().getValue()) : "");
			certificateSubjectJSON.put("organization_name", organization != null ? IETFUtils.valueToString(organization.getFirst().getValue()) : "");
			certificateSubjectJSON.put("locality_city", localityOrCity != null ? IETFUtils.valueToString(localityOrCity.getFirst().getValue()) : "");
			certificateSubjectJSON.put("state_province", stateOrProvince != null ? IETFUtils.valueToString(stateOrProvince.getFirst().getValue()) : "");
			certificateSubjectJSON.put("country_code", countryCode != null ? IETFUtils.valueToString(countryCode.getFirst().getValue()) : "");
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred when reading certificate details from the certificate file! : {0}", e.getMessage());
		}

		return certificateSubjectJSON;
	}

	/**
	 * Returns the issuer CN, "" when the issuer has no CN, and null only when reading the
	 * certificate fails.
	 */
	public String getIssuerName(X509Certificate certificate)
	{
		try
		{
			X500Name x500name = new JcaX509CertificateHolder(certificate).getIssuer();
			RDN commonName = ((x500name.getRDNs(BCStyle.CN) != null) && (x500name.getRDNs(BCStyle.CN).length > 0)) ? x500name.getRDNs(BCStyle.CN)[0] : null;

			return commonName != null ? IETFUtils.valueToString(commonName.getFirst().getValue()) : "";
		}
		catch(Exception exception)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred when reading certificate details from the certificate file! : {0}", exception.getMessage());
			return null;
		}

	}
	
	/**
	 * Returns only DNS-type alternative names, or null when the extension is absent, cannot be
	 * parsed or holds no DNS names; an empty array is never returned.
	 */
	public String[] getDNSSubjectAlts(X509Certificate cert)
	{
		LinkedList subjectAltList = new LinkedList();
		String[] subjectAlts = null;
		Collection c = null;
		try
		{
			c = cert.getSubjectAlternativeNames();
		}	
		catch(CertificateParsingException cpe)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred when reading Subject Alternative Name (SAN) from the certificate file! : {0}", cpe.getMessage());
		}

		if (c != null)
		{
			Iterator it = c.iterator();
			while(it.hasNext())
			{
				// Each entry is a two-item list of an Integer type tag and the value; only the
				// dNSName tag (2) is kept, so IP and email entries are dropped.
				List list = (List) it.next();
				int type = ((Integer)list.get(0)).intValue();
				if(type == GeneralName.dNSName)
				{
					subjectAltList.add(list.get(1));
				}
			
			}
		}
		if(!subjectAltList.isEmpty())
		{
			subjectAlts = new String[subjectAltList.size()];
			subjectAltList.toArray(subjectAlts);
			return subjectAlts;
		}
		else
			return null;
	}

	/**
	 * Produces end_certificate, certificate_chain and import_details. The chain lists only the
	 * intermediate array, so a root kept separately in rootCACertificate is not shown. Any
	 * exception is logged and the partly built object is returned.
	 */
	public JSONObject constructSummaryJSON(CertificateChainObject certificateResponseObject) throws SyMException
	{
		JSONObject summaryInformationJSON = null;
		try
		{
			summaryInformationJSON = new JSONObject();

			JSONObject endCertificateJSON = new JSONObject();
			X509Certificate endCertificate = (X509Certificate) certificateResponseObject.serverCertificate;
			JSONObject endCertificateSubjectJSON = getCertificateSubjectJSON(endCertificate);
			endCertificateJSON.put("subject", endCertificateSubjectJSON);
			endCertificateJSON.put("issuer_name", getIssuerName(endCertificate));
			endCertificateJSON.put("valid_from", ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), endCertificate.getNotBefore().getTime(), ""));
			endCertificateJSON.put("valid_to", ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), endCertificate.getNotAfter().getTime(), ""));
			Long expiryInMillis = endCertificate.getNotAfter().getTime();
			// Integer division truncates toward zero: an expiry 36 hours ahead gives 129600000 /
			// 86400000 = 1, while 12 hours past expiry gives 0 rather than -1.
			int noOfDaysRemaining = (int) ((expiryInMillis - System.currentTimeMillis()) / (60 * 60 * 24 * 1000));
			endCertificateJSON.put("no_of_days_remaining", noOfDaysRemaining);
			endCertificateJSON.put("ssl_renewal_threshold_in_days", SSL_RENEWAL_THRESHOLD_IN_DAYS);
			endCertificateJSON.put("signature_algorithm", endCertificate.getSigAlgName());
			// Key algorithm and size are reported only for RSA keys, as the modulus length (e.g.
			// "2048 Bits"); other key types leave both keys out.
			if(endCertificate.getPublicKey() instanceof RSAPublicKey)
			{
				endCertificateJSON.put("key_algorithm", "RSA");
				RSAPublicKey publicKey = (RSAPublicKey) endCertificate.getPublicKey();
				endCertificateJSON.put("key_size", publicKey.getModulus().bitLength() + " Bits");
			}
			String[] subjectAlternativeNames = getDNSSubjectAlts(endCertificate);
			StringBuilder sanBuilder = new StringBuilder();
			if (subjectAlternativeNames != null)
				for (String sanItem : subjectAlternativeNames)
					sanBuilder.append(sanItem).append(",").append(" ");
			// Each name is followed by ", " and the last two characters are trimmed, so ["a.com",
			// "b.com"] becomes "a.com, b.com", and no names gives "".
			endCertificateJSON.put("subject_alternative_names", sanBuilder.length() >= 2 ? sanBuilder.toString().substring(0, sanBuilder.length()-2) : "");

			summaryInformationJSON.put("end_certificate", endCertificateJSON);

			JSONArray intermediateCertificatesJSON = new JSONArray();
			for(int i = 0; i < certificateResponseObject.intermediateCertificate.length; i++)
			{
				JSONObject intermediateCertificateJSON = new JSONObject();
				X509Certificate intermediateCertificate = (X509Certificate) certificateResponseObject.intermediateCertificate[i];
				JSONObject intermediateCertificateSubjectJSON = getCertificateSubjectJSON(intermediateCertificate);
				intermediateCertificateJSON.put("subject", intermediateCertificateSubjectJSON);
				intermediateCertificateJSON.put("issuer_name", getIssuerName(intermediateCertificate));
				intermediateCertificateJSON.put("valid_to", ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), intermediateCertificate.getNotAfter().getTime(), ""));

				intermediateCertificatesJSON.put(intermediateCertificateJSON);
			}
			summaryInformationJSON.put("certificate_chain", intermediateCertificatesJSON);

			
			// Null when no successful import is recorded or the lookup fails.
			JSONObject recentImporterData = getRecentImporterDetails();
			summaryInformationJSON.put("import_details", recentImporterData);
		}

		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred when constructing certificate details JSON of imported SSL certificate! : {0}", e.getMessage());
		}

		return summaryInformationJSON;
	}

	/**
	 * If startTime is already more than two seconds in the past, the wait ends at once. startTime
	 * must be non-null because it is unboxed. The step is then stored under
	 * IMPORT_SSL_CURRENT_STEP, and a cache failure is thrown as a SyMException.
	 */
	public void waitAndUpdateStatus(String step, Long startTime) throws SyMException
	{
		// Busy-wait until at least two seconds have passed since startTime
		while(System.currentTimeMillis()-startTime<2000)
		{
		}
		try
		{
			CacheUtil.addToCache("IMPORT_SSL_CURRENT_STEP",step,null);
			LOGGER.log(Level.INFO, "---###--- Import SSL Step : "+step+" Completed ---###---");
		}
		catch(Exception exception)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred when updating current status of import process into cache! : {0}", exception.getMessage());
			if(exception instanceof SyMException)
			{
				throw (SyMException) exception;
			}
			else
			{
				throw new SyMException(ImportSSLConstants.UPDATING_IMPORT_STATUS_FAILED, exception);
			}
		}
	}

	/**
	 * Recursively collects the current user's workspace under bin/import_ssl, plus fixed log and
	 * conf files, into filePath.zip. It gzips that into filePath.zip.gz and deletes the .zip even
	 * on failure. Errors are only logged, so the caller gets no sign of a missing archive.
	 */
	public void createSupportZip(String filePath)
	{
		GZIPOutputStream gzipOutputStream = null;
		FileInputStream in = null;
		try
		{
			// The workspace path is rebuilt here from the root directory and user id, not taken
			// from importSSLWorkspaceFolderPathForCurrentUser.
			ArrayList<String> fileArrayList = FileAccessAPI.getInstance().getFilesListWithRecursion(SDDataManager.getInstance().getRootDir() + "bin" + File.separator + "import_ssl" + File.separator+"workspace_user_"+ServiceDeskUtil.getInstance().getUserId(), null);
			fileArrayList.add(SDDataManager.getInstance().getLogDir() + "importssl0.txt");
			fileArrayList.add(SDDataManager.getInstance().getLogDir() + "importssl1.txt");
			fileArrayList.add(SDDataManager.getInstance().getLogDir() + "serverout0.txt");
			fileArrayList.add(SDDataManager.getInstance().getLogDir() + "serverout1.txt");
			fileArrayList.add(SDDataManager.getInstance().getLogDir() + "boot.log");
			fileArrayList.add(SDDataManager.getInstance().getConfDir() + "buildInfo.xml");
			fileArrayList.add(SDDataManager.getInstance().getConfDir() + "sdpArchitecture.xml");
			fileArrayList.add(SDDataManager.getInstance().getConfDir() + "server.xml");
			File[] fileList = new File[fileArrayList.size()];
			for (int i = 0; i < fileArrayList.size(); i++)
			{
				fileList[i] = new File(fileArrayList.get(i));
			}
		
			// The zip stream is closed before gzipping starts, so the .zip is complete when it is
			// read back.
			try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(filePath + ".zip")))
			{
				SupportZipUtil.zipRecursively(out, fileList);
			}
			gzipOutputStream = new GZIPOutputStream(new FileOutputStream(filePath + ".zip.gz"));
			in = new FileInputStream(filePath + ".zip");

			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of file, so the loop copies 1024-byte chunks until the source
			// is exhausted.
			while((len = in.read(buf)) > 0)
			{
				gzipOutputStream.write(buf, 0, len);
			}
		}
		catch(Exception exception)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred when creating support zip for failure of import SSL certificate! : {0}", exception.getMessage());
		}
		finally
		{
			try
			{
				if(in != null)
				{
					in.close();
				}
				if(gzipOutputStream != null)
				{
					// finish writes the gzip trailer; the archive is unreadable without it.
					gzipOutputStream.finish();
					gzipOutputStream.close();
				}
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE, "Exception occurred when creating support zip for failure of import SSL certificate! : {0}", e.getMessage());
			}

			new File(filePath + ".zip").delete();
		}
	}

	/**
	 * Inserts one ImportSSL_History row, setting columns 2 to 5 by position: user id, current time
	 * in milliseconds, description and success flag. A failure is logged and recorded in the
	 * system log but never thrown.
	 */
	public void addImporterDetails(Boolean isImportSuccess, String description)
	{
		try
		{
			Row row = new Row("ImportSSL_History");

			row.set(2, ServiceDeskUtil.getInstance().getUserId());
			row.set(3, new Date().getTime());
			row.set(4, description);
			row.set(5, isImportSuccess);

			DataObject dataObject = new WritableDataObject();

			dataObject.addRow(row);

			DataAccessUtil.getInstance().add(dataObject);
		}
		catch(Exception exception)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred when updating importer details into database! : {0}", exception.getMessage());
			try
			{
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Import SSL Certificates", "Error occurred while adding the importer details into the DB during the process of importing the SSL certificate by the user : "+ServiceDeskUtil.getInstance().getUserName(), exception.getMessage(), 2, 1);	
			}
			catch(Exception ex)
			{
				LOGGER.log(Level.SEVERE, "Exception in trying to populate System Log when unable to add importer details during the SSL certificate Import process! : {0}", ex.getMessage());
			}
		}
	}

	/**
	 * Filters on IS_IMPORT_SUCCESS against true and sorts IMPORT_TIME descending, so the first row
	 * is the latest successful import. Returns null when no row matches or the query fails.
	 */
	public JSONObject getRecentImporterDetails()
	{
		JSONObject recentImporterData = null;
		try
		{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ImportSSL_History"));
			sq.addSelectColumn(Column.getColumn("ImportSSL_History","*"));
			Criteria criteria = new Criteria(Column.getColumn("ImportSSL_History", "IS_IMPORT_SUCCESS"),true,0);
			sq.setCriteria(criteria);
			SortColumn sc = new SortColumn(Column.getColumn("ImportSSL_History", "IMPORT_TIME"),false);
			sq.addSortColumn(sc);

			DataObject dataObject = DataAccessUtil.getInstance().get(sq);
			// containsTable is false when the query returned no rows, which leaves
			// recentImporterData null.
			if(dataObject.containsTable("ImportSSL_History"))
			{
				recentImporterData = new JSONObject();
				Row row = dataObject.getFirstRow("ImportSSL_History");
				recentImporterData.put("imported_by", ServiceDeskUtil.getInstance().getUserName(Long.valueOf(row.get("IMPORT_USER_ID").toString())));
				recentImporterData.put("imported_on", ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), Long.valueOf(row.get("IMPORT_TIME").toString()), "N/A"));
				
			}
		}
		catch(Exception exception)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred when reading importer details from database! : {0}", exception.getMessage());
		}

		return recentImporterData;
	}

	/**
	 * Chooses a fixed file in the conf directory from the extension of the configured
	 * keystoreFile: .jks gives sdp.jks with the jksUpload flag, .keystore gives sdp.keystore with
	 * keystoreUpload, and anything else gives sdp.pfx with no flag. The configured path itself is
	 * not opened, and exceptions propagate.
	 */
	public JSONObject getSummaryInformation(HashMap<String, String> serverXMLProperties) throws Exception
	{
		JSONObject summaryInformationJSON = new JSONObject();

		Boolean isHTTPS = Boolean.valueOf(serverXMLProperties.get("isHTTPS"));
		if(isHTTPS)
		{
			summaryInformationJSON.put("isHTTPS", true);
			Properties importConfigurationProperties = new Properties();
			String certificateEndReply;
			String keystoreExtension = CertificateUtil.getInstance().getExtension(serverXMLProperties.get("keystoreFile"));

			if(keystoreExtension.equalsIgnoreCase(".jks"))
			{
				importConfigurationProperties.setProperty("jksUpload",Boolean.toString(true));
				certificateEndReply = SDDataManager.getInstance().getConfDir() + "sdp.jks";
			}
			else if(keystoreExtension.equalsIgnoreCase(".keystore"))
			{
				importConfigurationProperties.setProperty("keystoreUpload",Boolean.toString(true));
				certificateEndReply = SDDataManager.getInstance().getConfDir() + "sdp.keystore";
			}
			else
			{
				certificateEndReply = SDDataManager.getInstance().getConfDir() + "sdp.pfx";
			}

			CertificateChainBuilder certificateImportHandler = new PFXorJKSCertificateChainBuilder(certificateEndReply, serverXMLProperties.get("keystorePass"), importConfigurationProperties);
			CertificateChainObject certificateResponseObject = certificateImportHandler.loadRequest();
			// A self-signed certificate gets only the flag; otherwise the full summary is nested
			// under the key "summaryInformationJSON", which fetchNumberofDaysToExpiry reads.
			if(CertificateUtils.isCertificateSelfSigned((X509Certificate)certificateResponseObject.serverCertificate))
			{
				summaryInformationJSON.put("isSelfSigned", true);
			}
			else
			{
				summaryInformationJSON.put("isSelfSigned", false);
				summaryInformationJSON.put("summaryInformationJSON",ImportSSLUtil.getInstance().constructSummaryJSON(certificateResponseObject));
			}
		}
		else
		{
			summaryInformationJSON.put("isHTTPS", false);
		}

		return summaryInformationJSON;
	}

	/**
	 * Returns the cached days-to-expiry when present. Otherwise it computes the value from
	 * server.xml and caches it, but only for an https, non-self-signed certificate. Every other
	 * case, including errors, returns 999 without caching, so it is computed again on the next
	 * call. This method never refreshes a value already in the cache.
	 */
	public int fetchNumberofDaysToExpiry()
	{
		int noOfDaysRemaining=999;
		try
		{
			if(CacheUtil.getFromCache("NO_OF_DAYS_TO_SSL_CERT_EXPIRY")!=null)
			{
				noOfDaysRemaining = Integer.valueOf(CacheUtil.getFromCache("NO_OF_DAYS_TO_SSL_CERT_EXPIRY").toString());
			}
			else
			{
				HashMap<String,String> serverXMLProperties= ImportSSLUtil.getInstance().readServerXMLFile();
				if(serverXMLProperties!=null)
				{
					JSONObject summaryJSON = getSummaryInformation(serverXMLProperties);
					if(summaryJSON.getBoolean("isHTTPS") && !(summaryJSON.getBoolean("isSelfSigned")))
					{
						noOfDaysRemaining = summaryJSON.getJSONObject("summaryInformationJSON").getJSONObject("end_certificate").getInt("no_of_days_remaining");
						CacheUtil.addToCache("NO_OF_DAYS_TO_SSL_CERT_EXPIRY",noOfDaysRemaining,null);
					}
				}
			}
		}
		catch(Exception exception)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred when estimating expiry date of SSL certificate! : {0}", exception.getMessage());
		}
		return noOfDaysRemaining;
	}
}
