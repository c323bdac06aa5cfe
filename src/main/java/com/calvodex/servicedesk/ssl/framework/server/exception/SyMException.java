/*
 * A checked exception that carries a numeric error code, an optional message key and an arbitrary
 * info object alongside the usual message and cause. The code stays 1001 when the no-argument
 * constructor is used. The key can only be set through the four-argument constructor, while the
 * info object can be attached after construction.
 */
package com.calvodex.servicedesk.ssl.framework.server.exception;

public class SyMException extends Exception {
    
    protected int errorCode = 1001;
    private String errorKey = null;
    private Object errorInfo =null;
    public SyMException() {
        
    }

    public SyMException(int errCode, Throwable cause) {
        super(cause);
        this.errorCode = errCode;
    }

    public SyMException(int errCode,String errMessage, Throwable cause) {
        super(errMessage, cause);
        this.errorCode = errCode;
    }
    
    public SyMException(int errCode,String errMessage, String errorKey, Throwable cause) {
        super(errMessage, cause);
        this.errorCode = errCode;
        this.errorKey = errorKey;
    }

    public int getErrorCode() {
        return errorCode;
    }
    public String getErrorKey(){
        return errorKey;
    }

    public void setErrorInfo(Object errInfo) {
        this.errorInfo = errInfo;
    }

    public Object getErrorInfo() {
        return errorInfo;
    }
}
