/*
 * Builds a ConfirmDialogFragment whose message is PermissionCheckActivity.getPermission applied to
 * the current request's permissions. The dialog is shown on the parent's FragmentManager, and its
 * buttons hand the user's choice back to the RationaleCallBack.
 */
package com.obravex.permission.rationale;

import android.view.View;

import com.obravex.permission.RationaleCallBack;
import com.obravex.permission.util.CheckParentView;
import com.obravex.permission.util.PermissionCheckActivity;

/**
 * 默认的解释view生成工厂：以 ConfirmDialogFragment 列出申请的权限，右键继续，左键或取消中断。
 */
public class DefaultRationaleViewFactory implements RationaleViewFactory {

    private static final String TAG = "PermissionRationale";

    @Override
    public void showRationale(CheckParentView parentView, final RationaleCallBack callBack) {
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setMessage(PermissionCheckActivity.getPermission(parentView.getCurRequest().getPermissions()));
        dialog.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBack.continueCheck();
            }
        });
        // A single listener instance serves both the left button and cancelling, so both end the
        // check the same way.
        View.OnClickListener interrupt = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBack.interruptCheck();
            }
        };
        dialog.setLeftClickListener(interrupt);
        dialog.setOnCancelListener(interrupt);
        dialog.setCancelable(true);
        // TAG is the fragment tag the dialog is added under in the parent's FragmentManager.
        dialog.show(parentView.getCurFragmentManager(), TAG);
    }
}
