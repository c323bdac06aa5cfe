/*
 * Plain holder for one loaded certificate set: key, alias, server certificate, chain, root, and
 * folders to delete afterwards.
 */
package com.calvodex.servicedesk.ssl.onpremise.server.certificate;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.List;

public class CertificateChainObject {
	public String certificateAlias;
	public PrivateKey serverKey;
	public Certificate serverCertificate;
	public Certificate [] intermediateCertificate;
	public Certificate rootCACertificate;
	public List<String> tempFoldersListToDeleteFinally;
}
