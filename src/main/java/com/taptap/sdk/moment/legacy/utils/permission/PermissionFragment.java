/*
 * A platform Fragment that passes its permission work to a FragmentDelegate. A request is posted
 * through a Handler and later run on the delegate. onStart binds the delegate to this fragment.
 * Activity and permission results go to the delegate after the superclass has handled them.
 */
package com.taptap.sdk.moment.legacy.utils.permission;

import android.app.Fragment;
import android.content.Intent;
import android.os.Handler;

import java.util.Set;

public class PermissionFragment extends Fragment implements FragmentLifecycle {
    public static final String TAG = "PermissionFragment";

    private FragmentDelegate mFragmentDelegate;

    public PermissionFragment() {
        // The no-argument constructor, which the platform uses when it recreates a fragment,
        // defaults to FragmentDelegateImpl.
        this(new FragmentDelegateImpl());
    }

    public PermissionFragment(FragmentDelegate mFragmentDelegate) {
        this.mFragmentDelegate = mFragmentDelegate;
    }

    /**
     * 发起权限请求
     *
     * @param permissionsWillRequest 需要请求的权限
     * @param callback               请求回调
     * @param permissionsConfig      权限配置信息
     */
    public void requestPermission(final Set<String> permissionsWillRequest, final RequestPermissionCallback callback, final PermissionConfig permissionsConfig) {
        // Posting defers the request to a later pass of the current thread's looper, so the
        // delegate runs after this method returns. new Handler() needs the calling thread to have
        // a Looper.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                mFragmentDelegate.requestPermission(permissionsWillRequest, callback, permissionsConfig);
            }
        });
    }

    @Override
    public void start() {
        mFragmentDelegate.bind(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binding runs on every start, so the delegate holds this fragment again each time it is
        // started.
        start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mFragmentDelegate.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mFragmentDelegate.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
