/*
 * Checked exception that carries a ResultCode alongside the usual message and cause. Each
 * constructor that takes a code first delegates to the matching message or cause constructor and
 * then stores the code.
 */
package com.syronor.knowction.http.exception;

import com.syronor.knowction.http.result.ResultCode;

public class OkHttpException extends Exception {
    /**
     * Only the no-argument constructor defaults this to DefaultError. The message-only and
     * cause-only constructors leave it null, so getResultCode can return null.
     */
    private ResultCode resultCode;

    public OkHttpException() {
        resultCode = ResultCode.DefaultError;
    }

    public OkHttpException(String message) {
        super(message);
    }

    public OkHttpException(String message, ResultCode code) {
        this(message);
        resultCode = code;
    }

    public OkHttpException(String message, Throwable cause, ResultCode code) {
        this(message, cause);
        resultCode = code;
    }

    public OkHttpException(String message, Throwable cause) {
        super(message, cause);
    }

    public OkHttpException(Throwable cause, ResultCode code) {
        this(cause);
        resultCode = code;
    }

    public OkHttpException(Throwable cause) {
        super(cause);
    }

    public ResultCode getResultCode() {
        return resultCode;
    }
}
