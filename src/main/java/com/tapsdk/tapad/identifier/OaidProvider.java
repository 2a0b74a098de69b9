package com.tapsdk.tapad.identifier;

/**
 * The caller's own source of the OAID; it answers through the callback.
 */
public interface OaidProvider {

    void requestOaid(OaidCallback callback);
}
