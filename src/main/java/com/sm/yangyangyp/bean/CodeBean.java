package com.sm.yangyangyp.bean;

/**
 * Answer of request_code_login: status 0 means the code was sent; msg is shown as-is.
 */
public class CodeBean {

    private int status;
    private String msg;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }
}
