// Stand-in for the host application's AttachmentUtil: messages for failed uploads.
package com.adventnet.servicedesk.kbase.util;

public class AttachmentUtil {
    private static AttachmentUtil instance;

    public static AttachmentUtil getInstance() {
        if (instance == null) instance = new AttachmentUtil();
        return instance;
    }

    public String getErrorMessage(String errorCode) {
        return "Upload failed with error " + errorCode;
    }
}
