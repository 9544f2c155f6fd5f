/*
 * Callbacks for a permission check: onShouldShowRationale runs on the main thread with the
 * permissions and a RationaleCallBack, and onPermissionChecked delivers the granted and denied
 * results.
 */
package com.obravex.permission.listener;

import androidx.annotation.MainThread;

import com.obravex.permission.PermissonResult;
import com.obravex.permission.RationaleCallBack;

import java.util.List;

public interface PermissionListener {

    @MainThread
    void onShouldShowRationale(String[] permissions, RationaleCallBack callBack);

    void onPermissionChecked(List<PermissonResult> granted, List<PermissonResult> denied);

}
