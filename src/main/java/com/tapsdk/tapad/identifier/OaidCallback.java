/*
 * Receives the OAID on success, or the exception on failure.
 */
package com.tapsdk.tapad.identifier;

public interface OaidCallback {

    void onOaid(String oaid);

    void onError(Exception e);
}
