// Stand-in for the host application's ResourcesUtil: the message bundle for a request's locale.
package com.adventnet.servicedesk.utils;

import java.util.ResourceBundle;
import javax.servlet.http.HttpServletRequest;

public class ResourcesUtil {
    private static ResourcesUtil instance;

    public static ResourcesUtil getInstance() {
        if (instance == null) instance = new ResourcesUtil();
        return instance;
    }

    public ResourceBundle getResourceBundle(HttpServletRequest request) {
        return ResourceBundle.getBundle("ApplicationResources", request.getLocale());
    }
}
