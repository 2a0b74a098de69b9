package com.taptap.sdk.moment.legacy.utils.permission;

/**
 * How a permission request is made; the default delegate asks Android directly and needs no
 * setting of its own.
 */
public class PermissionConfig {
}
