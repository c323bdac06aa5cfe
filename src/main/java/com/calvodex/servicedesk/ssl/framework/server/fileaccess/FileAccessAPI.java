/*
 * Thin file-access layer: it opens streams, copies files with a logged boolean result and lists
 * the files below a folder recursively. getInstance returns one lazily created instance, which
 * holds no state.
 */
package com.calvodex.servicedesk.ssl.framework.server.fileaccess;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class FileAccessAPI {
    private static final Logger LOGGER = Logger.getLogger(FileAccessAPI.class.getName());
    private static FileAccessAPI fileAccessAPI = null;

    public static FileAccessAPI getInstance() {
        if (fileAccessAPI == null) {
            fileAccessAPI = new FileAccessAPI();
        }
        return fileAccessAPI;
    }

    /**
     * The missing parent folders are created.
     */
    public OutputStream writeFile(String filePath) throws IOException {
        // An existing file is truncated, and the caller owns and must close the stream.
        return FileUtils.openOutputStream(new File(filePath));
    }

    /**
     * Declares Exception: extractCertificateKeyFile catches provider errors, among others, around
     * this call.
     */
    public InputStream readFile(String filePath) throws Exception {
        // The caller owns and closes the stream, and a missing file throws FileNotFoundException.
        return new FileInputStream(filePath);
    }

    public Boolean copyFile(String sourceFilePath, String destinationFilePath) {
        try {
            FileUtils.copyFile(new File(sourceFilePath), new File(destinationFilePath));
            return true;
        } catch (IOException ex) {
            // Failures are logged and reported as false, never thrown.
            LOGGER.log(Level.SEVERE, "Unable to copy " + sourceFilePath + " to " + destinationFilePath, ex);
            return false;
        }
    }

    /**
     * The paths of all files below the folder; a null filter takes every file.
     */
    public ArrayList<String> getFilesListWithRecursion(String folderPath, FileFilter fileFilter) {
        ArrayList<String> filesList = new ArrayList<String>();
        // listFiles gives null for a path that is not a folder or cannot be read, which yields an
        // empty list.
        File[] children = new File(folderPath).listFiles();
        if (children != null) {
            for (File child : children) {
                // Folders are always descended, and the filter applies only to files. Files come
                // in listFiles order, which is unsorted.
                if (child.isDirectory()) {
                    filesList.addAll(getFilesListWithRecursion(child.getPath(), fileFilter));
                } else if (fileFilter == null || fileFilter.accept(child)) {
                    filesList.add(child.getPath());
                }
            }
        }
        return filesList;
    }
}
