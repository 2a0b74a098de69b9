// Stand-in for the device OAID SDK's listener interface (a device part, not in this project).
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {

    void OnSupport(boolean isSupport, IdSupplier supplier);
}
