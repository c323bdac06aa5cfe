/*
 * Integer status codes and a reference URL for the download code: 1 to 6 describe connectivity
 * probes, and 11 to 13 describe download results. Downloads also reuse the proxy-not-configured
 * and no-internet probe codes as results.
 */
package com.calvodex.servicedesk.ssl.framework.server.downloadmgr;

public class DownloadConstants {
    
    public static final String CHECK_URL = "https://www.google.com/";
    public static final int CONNECTED_SUCCESSFULLY = 1;
    public static final int SITE_NOT_REACHABLE = 2;
    public static final int PROXY_NOT_CONFIGURED = 3;
    public static final int NO_INTERNET_CONNECTIVITY = 4;
    public static final int CONNECTED_SUCCESSFULLY_VIA_PROXY = 5;
    public static final int SITE_NOT_REACHABLE_VIA_PROXY = 6;
    
    public static final int SUCCESS = 11;
    public static final int FAILED = 12;
    public static final int LINK_NOT_AVAILABLE = 13;
    
}
