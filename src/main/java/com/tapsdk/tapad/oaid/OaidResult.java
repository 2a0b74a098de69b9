/*
 * Holds the status code and message of one OAID init or fetch outcome, where code 0 means success.
 * Instances are made through Builder, whose defaults are code -1 and a generic unknown-error
 * message, so a builder given no code reports a failure.
 */
package com.tapsdk.tapad.oaid;

public class OaidResult {

    private String message;
    private int code;

    private OaidResult(Builder builder) {
        this.code = builder.code;
        this.message = builder.message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static class Builder {

        int code = -1;
        String message = "未知错误";

        public Builder withCode(int code) {
            this.code = code;
            return this;
        }

        public Builder withMessage(String message) {
            this.message = message;
            return this;
        }

        public OaidResult build() {
            return new OaidResult(this);
        }
    }
}
