/*
 * Unchecked exception that carries an OAID result code, raised by TaskSource and ResultUnwrapper
 * for failed results.
 */
package com.tapsdk.tapad.oaid;

public class OaidException extends RuntimeException {

    private int code;

    public OaidException(int code) {
        this(code, "");
    }

    public OaidException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
