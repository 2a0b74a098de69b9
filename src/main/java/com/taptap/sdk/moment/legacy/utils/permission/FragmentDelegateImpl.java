/*
 * Implements the permission step through an attached android.app.Fragment. requestPermission
 * answers at once when everything is already granted. Otherwise it records the request under a
 * fresh code and asks Android for only the missing permissions. The fragment must forward
 * onRequestPermissionsResult here, where the pending entry is matched, removed and answered with
 * combined granted and denied lists.
 */
package com.taptap.sdk.moment.legacy.utils.permission;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Asks Android, through the bound fragment, for those of the permissions that are not granted
 * yet, and hands the answer, matched by request code, to the request's callback.
 */
class FragmentDelegateImpl implements FragmentDelegate {

    /**
     * bind must be called with an attached fragment before requestPermission, which uses the
     * fragment's activity.
     */
    private Fragment fragment;

    /**
     * Codes start at 1 and grow by one per request that needs Android, so concurrent requests
     * never share a code.
     */
    private int nextRequestCode = 1;

    private final SparseArray<Request> pending = new SparseArray<>();

    private static class Request {
        /**
         * The permissions that were already granted when asked, merged into the final answer.
         */
        final List<String> granted;
        final RequestPermissionCallback callback;

        Request(List<String> granted, RequestPermissionCallback callback) {
            this.granted = granted;
            this.callback = callback;
        }
    }

    @Override
    public void bind(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void requestPermission(Set<String> permissionsWillRequest, RequestPermissionCallback callback, PermissionConfig config) {
        List<String> granted = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        for (String permission : permissionsWillRequest) {
            if (fragment.getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            } else {
                missing.add(permission);
            }
        }
        // If nothing is missing, the callback runs synchronously with no dialog; an empty set
        // gives two empty lists.
        if (missing.isEmpty()) {
            callback.onResult(granted, new ArrayList<String>());
            return;
        }
        int requestCode = nextRequestCode++;
        pending.put(requestCode, new Request(granted, callback));
        fragment.requestPermissions(missing.toArray(new String[0]), requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An unknown or already-answered code is ignored.
        Request request = pending.get(requestCode);
        if (request == null) {
            return;
        }
        // Removing the entry first means each request is answered exactly once.
        pending.remove(requestCode);
        List<String> granted = new ArrayList<>(request.granted);
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // A permission without a matching result, as when Android returns empty arrays after
            // an interrupted request, counts as denied. For example, asking CAMERA and STORAGE
            // with CAMERA already granted and STORAGE refused gives granted [CAMERA] and denied
            // [STORAGE].
            boolean ok = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
            (ok ? granted : denied).add(permissions[i]);
        }
        request.callback.onResult(granted, denied);
    }
}
