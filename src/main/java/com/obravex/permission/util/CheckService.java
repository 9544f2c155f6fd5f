/*
 * Static helpers around the ContextCompat and ActivityCompat permission calls, plus
 * simpleCheckAll, which sorts a permission array into granted and denied PermissonResult lists for
 * the listener callbacks.
 */
package com.obravex.permission.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obravex.permission.PermissonResult;

import java.util.ArrayList;
import java.util.List;

public class CheckService {

    /**
     * 检查权限
     *
     * @param context    上下文
     * @param permission 权限
     * @return {@link PackageManager#PERMISSION_GRANTED}PERMISSION_GRANTED and
     * {@link PackageManager#PERMISSION_DENIED}PERMISSION_DENIED
     */
    public static int checkSelfPermission(@NonNull Context context, @NonNull String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    /**
     * True only for PERMISSION_GRANTED; any other status counts as not granted.
     */
    public static boolean simpleCheck(Context context, String pers) {
        return checkSelfPermission(context, pers) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request permissions.
     */
    public static void requestPermissions(@NonNull Activity activity, @NonNull String[] permissions, int requestCode) {
        // Results arrive later in the activity's onRequestPermissionsResult, carrying the same
        // requestCode.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static boolean shouldShowRationale(@NonNull Activity activity, @NonNull String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public static CheckAllResult simpleCheckAll(Context context, String[] pers) {
        List<PermissonResult> grantedRes = new ArrayList<PermissonResult>();
        List<PermissonResult> deniedRes = new ArrayList<PermissonResult>();
        // Each list keeps the order of pers. An empty array gives two empty lists, and a repeated
        // permission appears once per occurrence.
        for (int i = 0; i < pers.length; i++) {
            String per = pers[i];
            if (checkSelfPermission(context, per) == PackageManager.PERMISSION_GRANTED) {
                grantedRes.add(new PermissonResult(per, true));
            } else {
                deniedRes.add(new PermissonResult(per, false));
            }
        }
        return new CheckAllResult(grantedRes, deniedRes);
    }

    /**
     * Pairs the two lists so a single check can return both.
     */
    public static class CheckAllResult {
        public List<PermissonResult> grantedRes;
        public List<PermissonResult> deniedRes;

        public CheckAllResult(List<PermissonResult> granted, List<PermissonResult> denied) {
            // Null arguments become empty lists, so callers read both fields without null checks.
            grantedRes = granted == null ? new ArrayList<PermissonResult>() : granted;
            deniedRes = denied == null ? new ArrayList<PermissonResult>() : denied;
        }
    }

}
