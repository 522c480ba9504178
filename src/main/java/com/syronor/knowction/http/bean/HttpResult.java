package com.syronor.knowction.http.bean;

/**
 * The server's reply envelope: a result code (200 success, -999 session expired), a message and the data.
 */
public class HttpResult<D> {

    private int code;

    private String msg;

    private D data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public D getData() {
        return data;
    }

    @Override
    public String toString() {
        return "HttpResult{code=" + code + ", msg=" + msg + ", data=" + data + "}";
    }
}
