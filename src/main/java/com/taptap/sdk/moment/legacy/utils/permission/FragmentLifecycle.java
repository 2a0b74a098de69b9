/*
 * Contract with a single start() step for implementers to provide.
 */
package com.taptap.sdk.moment.legacy.utils.permission;

interface FragmentLifecycle {

    void start();
}
