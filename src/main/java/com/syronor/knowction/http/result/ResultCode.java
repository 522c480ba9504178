/*
 * Result codes, each holding an int that code() returns. getDefault and getDefaultResultCode both
 * give DefaultError, whichever constant they are called on, and getDefault types the result as
 * Object.
 */
package com.syronor.knowction.http.result;

public  enum     ResultCode {
    Failure(-1),
    Notnull(-2),
    ConnectError(-99),
    NotLogin(-999),
    Other_Error(900),
    Success(200),
    /**
     * Integer.MAX_VALUE lies far from every other code here, so it cannot be mistaken for one of
     * them.
     */
    DefaultError(Integer.MAX_VALUE);
    private int code;

    public Object getDefault() {
        return getDefaultResultCode();
    }

    ResultCode(int code) {
        this.code = code;
    }

    public int code() {
        return                 code;
    }

    public ResultCode getDefaultResultCode() {
        return DefaultError;
    }
}
