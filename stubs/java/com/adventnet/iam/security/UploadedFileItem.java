// Stand-in for the host application's UploadedFileItem: a file the upload filter put in request attribute MULTIPART_FORM_REQUEST.
package com.adventnet.iam.security;

import java.io.File;

public class UploadedFileItem {
    private final String fieldName;
    private final String fileName;
    private final File uploadedFile;
    private final IAMSecurityException exception;

    public UploadedFileItem(String fieldName, String fileName, File uploadedFile, IAMSecurityException exception) {
        this.fieldName = fieldName;
        this.fileName = fileName;
        this.uploadedFile = uploadedFile;
        this.exception = exception;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFileName() {
        return fileName;
    }

    public File getUploadedFile() {
        return uploadedFile;
    }

    public IAMSecurityException getException() {
        return exception;
    }
}
