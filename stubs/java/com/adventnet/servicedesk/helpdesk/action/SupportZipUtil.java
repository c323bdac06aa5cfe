// Stand-in for the host application's SupportZipUtil: adds files and folders to a zip.
package com.adventnet.servicedesk.helpdesk.action;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SupportZipUtil {
    public static void zipRecursively(ZipOutputStream out, File[] files) throws IOException {
        for (File file : files) {
            if (file.isDirectory()) {
                zipRecursively(out, file.listFiles());
            } else if (file.isFile()) {
                out.putNextEntry(new ZipEntry(file.getPath().replace(File.separatorChar, '/').replaceFirst("^/+", "")));
                Files.copy(file.toPath(), out);
                out.closeEntry();
            }
        }
    }
}
