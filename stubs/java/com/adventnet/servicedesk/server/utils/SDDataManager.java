// Stand-in for the host application's SDDataManager: folders of the installation, rooted at system property server.home.
package com.adventnet.servicedesk.server.utils;

import java.io.File;

public class SDDataManager {
    private static SDDataManager instance;

    public static SDDataManager getInstance() {
        if (instance == null) instance = new SDDataManager();
        return instance;
    }

    public String getRootDir() {
        String root = System.getProperty("server.home", System.getProperty("user.dir"));
        return root.endsWith(File.separator) ? root : root + File.separator;
    }

    public String getConfDir() {
        return getRootDir() + "conf" + File.separator;
    }

    public String getLogDir() {
        return getRootDir() + "logs" + File.separator;
    }
}
