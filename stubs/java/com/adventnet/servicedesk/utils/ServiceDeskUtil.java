// Stand-in for the host application's ServiceDeskUtil: the signed-in user, time formatting and the system log.
package com.adventnet.servicedesk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

public class ServiceDeskUtil {
    private static final Logger LOGGER = Logger.getLogger(ServiceDeskUtil.class.getName());
    private static ServiceDeskUtil instance;

    public static ServiceDeskUtil getInstance() {
        if (instance == null) instance = new ServiceDeskUtil();
        return instance;
    }

    /**
     * Fixed at 1 in this stub, while the host gives the signed-in user's id.
     */
    public Long getUserId() {
        return 1L;
    }

    public String getUserName() {
        return System.getProperty("user.name");
    }

    public String getUserName(Long userId) {
        return System.getProperty("user.name");
    }

    public static String getTimeAsString(Long userId, long millis, String defaultValue) {
        return new SimpleDateFormat("dd MMM yyyy, HH:mm:ss").format(new Date(millis));
    }

    public void populateSystemLog(String module, String category, String title, String description, int severity, int type) {
        LOGGER.info(module + " / " + category + ": " + title + " - " + description + " (severity " + severity + ", type " + type + ")");
    }
}
