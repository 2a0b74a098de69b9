// Stand-in for the device OAID SDK's supplier interface (a device part, not in this project).
package com.bun.miitmdid.interfaces;

public interface IdSupplier {

    String getOAID();
}
