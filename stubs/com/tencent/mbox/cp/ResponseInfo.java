/*
 * Stand-in for the QQ community SDK (com.tencent.mbox), which no registry serves: one reply of
 * the local community in MBoxClient.
 */
package com.tencent.mbox.cp;

public class ResponseInfo {
    private final int code;
    private final String message;

    public ResponseInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * 0 is success, -1 a failure.
     */
    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
