/*
 * Declares the work a permission fragment hands off: binding to a fragment, starting a permission
 * request with a callback and config, and receiving the fragment's activity and permission
 * results.
 */
package com.taptap.sdk.moment.legacy.utils.permission;

import android.app.Fragment;
import android.content.Intent;

import java.util.Set;

interface FragmentDelegate {

    void bind(Fragment fragment);

    void requestPermission(Set<String> permissionsWillRequest, RequestPermissionCallback callback, PermissionConfig config);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode,
                                    String[] permissions, int[] grantResults);
}
