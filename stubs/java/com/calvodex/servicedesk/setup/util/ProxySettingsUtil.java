// Stand-in for the host application's ProxySettingsUtil: a proxy is configured when http.proxyHost is set.
package com.calvodex.servicedesk.setup.util;

public class ProxySettingsUtil {
    private static ProxySettingsUtil instance;

    public static ProxySettingsUtil getInstance() {
        if (instance == null) instance = new ProxySettingsUtil();
        return instance;
    }

    public Boolean isProxyConfigured() {
        String host = System.getProperty("http.proxyHost");
        return host != null && !host.isEmpty();
    }
}
