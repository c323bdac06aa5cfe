// Stand-in for the host application's security exception: carries an error code.
package com.adventnet.iam.security;

public class IAMSecurityException extends RuntimeException {
    private final String errorCode;

    public IAMSecurityException(String errorCode) {
        super(errorCode);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
