/*
 * DefaultRationaleViewFactory reads getCurRequest for the permissions it lists, and
 * getCurFragmentManager to show its dialog.
 */
package com.obravex.permission.util;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * 权限检查队列的View代理，由 PermissionCheckActivity 实现。
 */
public interface CheckParentView {

    FragmentManager getCurFragmentManager();

    PermissionRequest getCurRequest();

    FragmentActivity getActivityContext();
}
