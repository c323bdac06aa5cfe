/*
 * Holds static final integer error codes, keystore container file names and a default password
 * string for SSL certificate import, with no methods or state of its own.
 */
package com.calvodex.servicedesk.ssl.util;

/*
 * Common constants for the SSL certificate import feature.
 */
public class ImportSSLConstants {
	//error code 81001-81008 for general exceptions
	public static final int IMPORT_SSL_FORM_INPUT_PARSING_FAILED = 81001;
	public static final int BUNDLING_CERTIFICATES_INTO_KEYSTORE_FAILED = 81002;
	public static final int EXTRACTING_P7B_FILE_FAILED = 81003;
	public static final int WRITING_CERTIFICATES_FROM_P7B_ONTO_DISK_FAILED = 81004;
	public static final int UPDATING_SERVER_XML_FAILED = 81005;
	public static final int UPDATING_IMPORT_STATUS_FAILED = 81006;
	public static final int UPDATING_IMPORTER_DETAILS_FAILED = 81007;
	/**
	 * Closes the general range, and the download codes continue from 81009 with no gap between the
	 * two ranges.
	 */
	public static final int UNKNOWN_GENERIC_EXCEPTION = 81008;

	//error code 81009-81012 for download exceptions
	public static final int LINK_NOT_AVAILABLE = 81009;
	/**
	 * Because these are compile-time constants, Java copies their values into calling classes, so
	 * renumbering one needs those classes recompiled.
	 */
	public static final int PROXY_CONFIGURATION_NEEDED = 81010;
	public static final int NO_INTERNET_CONNECTIVITY = 81011;
	public static final int INTERMEDIATE_DOWNLOAD_FAILED = 81012;

	/**
	 * The three container names share the sdp base name and differ only by extension.
	 */
	public static final String JKS_CONTAINER_NAME = "sdp.jks";
	public static final String PFX_CONTAINER_NAME = "sdp.pfx";
    public static final String KEYSTORE_CONTAINER_NAME = "sdp.keystore";

	public static final String KEYSTORE_DEFAULT_PASSWORD = "<KEYSTORE_PASSWORD>";
	
}
