/*
 * Runs the permission checks that CheckControl queues, one request at a time, in a window that
 * lets touches pass through. startNextCheck polls the next request and finishes the activity when
 * none is left. checkNewRequest either lets the request's listener handle a rationale first or
 * asks the system directly. A matching onRequestPermissionsResult re-checks the permissions and
 * hands the lists to onCheckComplete. That method posts the listener callback to the main handler
 * and then moves on to the next request.
 */
package com.obravex.permission.util;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.obravex.permission.PermissonResult;
import com.obravex.permission.R;
import com.obravex.permission.RationaleCallBack;

import java.util.List;

/********************************************************
 * Description : 权限检查的实际操作Activity
 ********************************************************
 */
public class PermissionCheckActivity extends FragmentActivity implements CheckParentView {

    /**
     * Bound to the thread that creates the activity, the main thread, so onCheckComplete's
     * runnable runs there.
     */
    private Handler mMsgHandler = new Handler();

    private PermissionRequest mCurPermissionRequest;

    /**
     * Local busy flag, separate from CheckControl's. Together with mCurPermissionRequest it stops
     * a second request from starting while one is pending.
     */
    boolean mIsChecking = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CheckControl.get().attachView(this);
        Window window = getWindow();
        // FLAG_NOT_TOUCHABLE lets touches fall through to whatever is behind this window.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        setContentView(R.layout.permission_check_activity);

        startNextCheck();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent delivered to a running instance may mean more requests are queued.
        startNextCheck();
    }


    private void startNextCheck() {
        if (mIsChecking && mCurPermissionRequest != null)// 当前已经在权限检查中，直接返回。
            return;
        mIsChecking = true;
        mCurPermissionRequest = CheckControl.get().nextPermissionRequest();
        // Null means the queue was empty, and nextPermissionRequest has already cleared
        // CheckControl's flag.
        if (mCurPermissionRequest == null) {
            mIsChecking = false;
            finish();
        } else
            checkNewRequest(this, mCurPermissionRequest);
    }

    public static String getPermission(String[] permissions) {
        String names = "";
        for (String per : permissions) {
            // Keeps each name from its last dot onward, so "android.permission.CAMERA" becomes
            // ".CAMERA,  ".
            names += per.substring(per.lastIndexOf('.'), per.length()) + ",  ";
        }
        return names;
    }

    private void checkNewRequest(final FragmentActivity activity, final PermissionRequest request) {
        final String[] permissions = request.getPermissions();
        boolean needShowRationale = false;
        for (String permission : permissions) {
            // If any single permission needs a rationale, the whole array goes through the
            // listener's rationale path.
            if (CheckService.shouldShowRationale(activity, permission)) {
                needShowRationale = true;
            }
        }

        if (needShowRationale) {
            request.getPermissionListener().onShouldShowRationale(permissions, new RationaleCallBack() {
                @Override
                public void continueCheck() {
                    // The request id doubles as the request code, which onRequestPermissionsResult
                    // matches against.
                    CheckService.requestPermissions(activity, permissions, request.getId());
                    PermissionCheckActivity.this.onAskForPermission(request);
                }

                @Override
                public void interruptCheck() {
                    // Stopping reports the current state without asking the system.
                    CheckService.CheckAllResult checkAllResult = CheckService.simpleCheckAll(activity, permissions);
                    PermissionCheckActivity.this.onCheckComplete(checkAllResult.grantedRes, checkAllResult.deniedRes);
                }
            });
        } else {
            CheckService.requestPermissions(activity, permissions, request.getId());
            onAskForPermission(request);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are ignored. The lists are rebuilt from the current
        // state rather than from grantResults.
        if (mCurPermissionRequest != null && mCurPermissionRequest.getId() == requestCode) {
            CheckService.CheckAllResult checkAllResult = CheckService.simpleCheckAll(this, permissions);
            onCheckComplete(checkAllResult.grantedRes, checkAllResult.deniedRes);

        }
    }

    public void onCheckComplete(final List<PermissonResult> granted, final List<PermissonResult> denied) {
        // Posting defers the callback and the next check until after the current callback returns.
        mMsgHandler.post(new Runnable() {
            public void run() {
                PermissionRequest request = mCurPermissionRequest;
                if (null != request) {
                    if (granted == null || granted.isEmpty()) {
                        // Both lists are empty when, for example, an interrupted request returns
                        // an empty permissions array. The request's own permissions are then
                        // re-checked so the listener still gets a result.
                        if (denied == null || denied.isEmpty()) {
                            CheckService.CheckAllResult checkAllResult = CheckService.simpleCheckAll(PermissionCheckActivity.this, request.getPermissions());
                            request.getPermissionListener().onPermissionChecked(checkAllResult.grantedRes, checkAllResult.deniedRes);
                        } else {
                            request.getPermissionListener().onPermissionChecked(granted, denied);
                        }

                    } else {
                        request.getPermissionListener().onPermissionChecked(granted, denied);
                    }
                }
                // Cleared even when no request is current, so the next one can start unless the
                // activity is finishing.
                mIsChecking = false;
                if (!isFinishing())
                    startNextCheck();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the next startActivityForCheck launch a new activity.
        CheckControl.get().detachView();
    }

    @Override
    public void finish() {
        super.finish();
        // Passing zero for both suppresses the closing animation.
        overridePendingTransition(0, 0);
    }

    public void onAskForPermission(PermissionRequest request) {
        mCurPermissionRequest = request;
    }

    @Override
    public FragmentManager getCurFragmentManager() {
        return getSupportFragmentManager();
    }

    @Override
    public PermissionRequest getCurRequest() {
        return mCurPermissionRequest;
    }

    @Override
    public FragmentActivity getActivityContext() {
        return this;
    }

}
