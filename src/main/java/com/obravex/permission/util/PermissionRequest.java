/*
 * Every value is final and set at construction. getPermissions returns the same array the
 * constructor was given, not a copy, so a change made to that array is seen by every reader of the
 * request.
 */
package com.obravex.permission.util;

import com.obravex.permission.listener.PermissionListener;

/**
 * 一次权限申请：权限列表、监听器和请求id。
 */
public class PermissionRequest {

    private final String[] mPermissions;

    private final PermissionListener mPermissionListener;

    private final int mId;

    public PermissionRequest(String[] permissions, PermissionListener listener, int id) {
        mPermissions = permissions;
        mPermissionListener = listener;
        mId = id;
    }

    public String[] getPermissions() {
        return mPermissions;
    }

    public PermissionListener getPermissionListener() {
        return mPermissionListener;
    }

    public int getId() {
        return mId;
    }
}
