package com.taptap.sdk.moment.legacy.utils.permission;

import java.util.List;

/**
 * Hears which of the asked permissions are granted and which are denied.
 */
public interface RequestPermissionCallback {

    void onResult(List<String> granted, List<String> denied);
}
