/*
 * Stand-in for the maker's common library (stone common), which is not available here.
 */
package com.gitee.telrolor.stone.commmon.base;

/**
 * Response body with a code and a message, written out as JSON.
 */
public class ResultVO {
    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
