/*
 * Pairs an integer status code with its text; failure callbacks get one, such as 401 "empty
 * token".
 */
package com.renvaza;

public class Code {

    public Code(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    private int code;
    private String desc;
}
