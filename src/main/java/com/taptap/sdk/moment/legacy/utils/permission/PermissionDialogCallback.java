/*
 * Callback pair for a permission dialog, one for confirming and one for closing.
 */
package com.taptap.sdk.moment.legacy.utils.permission;

interface PermissionDialogCallback {
    void onConfirm();

    void onClose();
}
