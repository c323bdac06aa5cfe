package com.calvodex.servicedesk.ssl.framework.server.downloadmgr;

/**
 * Outcome of DownloadManager.downloadFile: one of the DownloadConstants codes, 0 while unset.
 */
public class DownloadStatus {
    private int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
