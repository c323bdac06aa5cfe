// Stand-in for the host application's HttpClientUtil: HTTP clients through the JVM's proxy settings.
package com.calvodex.servicedesk.setup.util;

import java.util.HashMap;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;

public class HttpClientUtil {
    public static HashMap<String, String> fetchProxyDetails() {
        if (!ProxySettingsUtil.getInstance().isProxyConfigured()) return null;
        HashMap<String, String> details = new HashMap<>();
        for (String key : new String[] {"http.proxyHost", "http.proxyPort", "http.proxyUser", "http.proxyPassword"}) {
            details.put(key, System.getProperty(key));
        }
        return details;
    }

    public static HttpClient getHttpClient(HashMap<String, String> proxyDetails) {
        HttpClient client = new HttpClient();
        client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
        client.getHttpConnectionManager().getParams().setSoTimeout(5000);
        if (proxyDetails != null) {
            client.getHostConfiguration().setProxy(proxyDetails.get("http.proxyHost"),
                    Integer.parseInt(proxyDetails.get("http.proxyPort")));
            String user = proxyDetails.get("http.proxyUser");
            if (user != null && !user.isEmpty()) {
                client.getState().setProxyCredentials(AuthScope.ANY,
                        new UsernamePasswordCredentials(user, proxyDetails.get("http.proxyPassword")));
            }
        }
        return client;
    }

    public static Boolean checkConnectivity(String url, HashMap<String, String> proxyDetails) {
        GetMethod get = null;
        try {
            get = new GetMethod(url);
            return getHttpClient(proxyDetails).executeMethod(get) == 200;
        } catch (Exception e) {
            return false;
        } finally {
            if (get != null) get.releaseConnection();
        }
    }
}
