/*
 * Downloads a URL to a file after first probing whether it can be reached. connectToTheLink tries
 * the link directly, then tries a reference URL to tell an unreachable site from lost
 * connectivity. Only after both fail, and only when a proxy is configured, does it hand off to
 * connectToTheLinkViaProxy, which repeats the same two probes through the proxy. downloadFile maps
 * the resulting probe code to a DownloadStatus. It performs an HTTP GET, with proxy details only
 * when the proxy route succeeded, and streams a 200 response body through writeFile. The instance
 * is created lazily through a shared static field.
 */
package com.calvodex.servicedesk.ssl.framework.server.downloadmgr;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;
import com.calvodex.servicedesk.ssl.framework.server.fileaccess.FileAccessAPI;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

public class DownloadManager {
    private static final Logger LOGGER = Logger.getLogger(DownloadManager.class.getName());
    public static DownloadManager dwnmgr=null;
    /**
     * Creates the instance on the first call. If construction throws, the error is logged and null
     * is returned, and a later call tries again.
     */
    public static DownloadManager getInstance(){
        if(dwnmgr==null){
            try {
                dwnmgr = new DownloadManager();
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
        }
      return dwnmgr;
    }
    
    /**
     * Copies the stream to the destination in 8 KB chunks until read returns -1. A null
     * destination skips writing entirely and leaves the input unread. The output stream is closed
     * in finally, and a failure on close is only logged, so it cannot replace an exception from
     * the copy.
     */
    private void writeFile(InputStream in,String destinationFile) throws IOException, FileNotFoundException,Exception{
        OutputStream outFile = null;
        try{
            if(destinationFile!=null){
                outFile= FileAccessAPI.getInstance().writeFile(destinationFile);
                byte[]buf=new byte[8192];
                int len;
                while((len=in.read(buf))!=-1){
                    outFile.write(buf, 0, len);
                }
                // Backslashes are doubled in the logged path, so C:\a is logged as C:\\a.
                LOGGER.log(Level.INFO, "Writing completed for the file : {0}", destinationFile.replace("\\", "\\\\"));
            }
        } finally{
            try{
                if(outFile != null) outFile.close();
            }catch(Exception ex){
                LOGGER.log(Level.INFO, "Error occurred while closing output stream  {0}", ex);
            }
        }
    }
    
    /**
     * Returns a probe code by checking in order. The link reached directly gives 1. Failing that,
     * the reference URL reached directly gives 2, meaning only the link is down. After that, if a
     * proxy is configured, the proxy probe's result (5, 6 or 4) is returned; without a proxy the
     * result is 3. If reading the proxy setting throws, the error is logged and 0 is returned, a
     * code that none of the constants use.
     */
    public static int connectToTheLink(String theLink) {
        int operationStatus = 0;
        Boolean connectivityStatus = HttpClientUtil.checkConnectivity(theLink,null);
        if( connectivityStatus ) {
            operationStatus = DownloadConstants.CONNECTED_SUCCESSFULLY;
        }
        else{
            connectivityStatus = HttpClientUtil.checkConnectivity(DownloadConstants.CHECK_URL,null);
            if( connectivityStatus ) {
                operationStatus = DownloadConstants.SITE_NOT_REACHABLE;
            }
            else {
                    Boolean proxyConfiguredStatus = false;
                    try {
                        proxyConfiguredStatus = ProxySettingsUtil.getInstance().isProxyConfigured();
                        if( proxyConfiguredStatus ) {
                            operationStatus = connectToTheLinkViaProxy ( theLink );
                        }
                        else {
                            operationStatus = DownloadConstants.PROXY_NOT_CONFIGURED;
                        }
                    }
                    catch( Exception e ) {
                        LOGGER.log( Level.SEVERE, "Exception thrown in the method connectToTheLink: {0}", e.getMessage() );
                    }
            }
        }
        return operationStatus;
    }
    
    /**
     * Repeats the two probes using the fetched proxy details. The link reached through the proxy
     * gives 5, only the reference URL reached gives 6, and neither gives 4 plus a system-log
     * entry. A failure while writing that entry is logged and does not change the returned code.
     */
    public static int connectToTheLinkViaProxy( String theLink ) {
        int operationStatus = 0;
        HashMap< String, String > httpProxy = HttpClientUtil.fetchProxyDetails();
        Boolean connectivityStatus = HttpClientUtil.checkConnectivity( theLink, httpProxy );
        if( connectivityStatus ) {
            operationStatus = DownloadConstants.CONNECTED_SUCCESSFULLY_VIA_PROXY;
        }
        else {
            connectivityStatus =  HttpClientUtil.checkConnectivity(DownloadConstants.CHECK_URL,httpProxy);
            if( connectivityStatus ) {
                operationStatus = DownloadConstants.SITE_NOT_REACHABLE_VIA_PROXY;
            }
            else {
                operationStatus = DownloadConstants. NO_INTERNET_CONNECTIVITY;

                try {
                    ServiceDeskUtil.getInstance().populateSystemLog( "Admin", "Connection", "Unable to establish connection to " + theLink,
                    "Not able to connect to "+theLink+". Please check the proxy settings.", 2, 1 );
                }
                catch( Exception e ) {
                    LOGGER.log( Level.SEVERE, "Exception in trying to populate System Log within the method connectToTheLinkViaProxy: {0}", e.getMessage() );
                }
            }
        }
        return operationStatus;
    }

    /**
     * Turns the probe outcome into a DownloadStatus. A result of 1 or 5 leads to a GET, giving 11
     * on HTTP 200 and 12 otherwise. A result of 2 or 6 becomes 13, and 3 and 4 pass through
     * unchanged. A probe result of 0 matches no branch, so no status is set here. Any exception,
     * including one from the GET or the file write, yields 12.
     */
    public DownloadStatus downloadFile( String theLink, String downloadFilePath ) {
        InputStream in = null;
        DownloadStatus status = new DownloadStatus();
        
        try {
            HashMap< String, String > proxyDetails = null;
            int connectivityStatus = connectToTheLink(theLink);
            
            // Proxy details are fetched again only when the proxy route succeeded. A direct
            // success therefore builds the client with null details and without the authentication
            // flag.
            if( connectivityStatus == DownloadConstants.CONNECTED_SUCCESSFULLY_VIA_PROXY ) {
                proxyDetails = HttpClientUtil.fetchProxyDetails();
            }
            
            if( connectivityStatus  == DownloadConstants.CONNECTED_SUCCESSFULLY || connectivityStatus  == DownloadConstants.CONNECTED_SUCCESSFULLY_VIA_PROXY ) {
                HttpClient client = HttpClientUtil.getHttpClient(proxyDetails);
                
                GetMethod method = new GetMethod(theLink);
                if( proxyDetails != null ) {
                    method.setDoAuthentication(true);
                }
                
                int statusCode = client.executeMethod(method);
                // Only 200 counts as success; any other status, such as 404, is reported as
                // FAILED.
                if (statusCode == HttpStatus.SC_OK) {
                    in = method.getResponseBodyAsStream();
                    writeFile( in, downloadFilePath );
                    status.setStatus(DownloadConstants.SUCCESS);
                } else {
                    status.setStatus(DownloadConstants.FAILED);
                }
            } else if( connectivityStatus  == DownloadConstants.SITE_NOT_REACHABLE ||  connectivityStatus  == DownloadConstants.SITE_NOT_REACHABLE_VIA_PROXY ) {
                status.setStatus(DownloadConstants.LINK_NOT_AVAILABLE);
            } else if( connectivityStatus == DownloadConstants.PROXY_NOT_CONFIGURED ) {
                status.setStatus(DownloadConstants.PROXY_NOT_CONFIGURED);
            } else if( connectivityStatus == DownloadConstants.NO_INTERNET_CONNECTIVITY ) {
                status.setStatus(DownloadConstants.NO_INTERNET_CONNECTIVITY);
            }
        }
        catch(Exception e){
            status.setStatus(DownloadConstants.FAILED);
            LOGGER.log(Level.SEVERE, "Exception occurred when trying to download intermediate certificate files: {0}", e.getMessage());
        }
        return status;
    }    
}
