package com.tapsdk.tapad.identifier.request;

import com.tapsdk.tapad.identifier.OaidProvider;

/**
 * A caller's request for the OAID: the OAID it already has, if any, the provider to ask, and
 * where the answer goes.
 */
public interface OaidRequest {

    OaidProvider getProvider();

    String getOaid();

    void onOaid(String oaid);

    void onError(Exception e);
}
