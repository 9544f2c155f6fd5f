/*
 * show records the activity and posts the dialog's creation to the UI thread. hide posts its
 * dismissal the same way, using either the activity it is given or the one recorded by show. Both
 * share one static dialog field, so a second show replaces the reference to the first dialog
 * without dismissing it.
 */
package com.quatatix.yaorendanggui.crowdsourcing.Classes.Splash;

import android.app.Activity;
import android.app.Dialog;

import com.quatatix.yaorendanggui.crowdsourcing.R;

import java.lang.ref.WeakReference;

/**
 * The launch screen, shown as a dialog over the activity until JS hides it.
 */
public class SplashScreen {
    private static Dialog mSplashDialog;
    /**
     * A weak reference, so the static field does not keep a finished activity alive; hide(null)
     * falls back on it.
     */
    private static WeakReference<Activity> mActivity;

    public static void show(final Activity activity, final boolean fullScreen) {
        mActivity = new WeakReference<>(activity);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the activity is already finishing when the runnable runs, no dialog is made
                // and mSplashDialog keeps its previous value.
                if (activity.isFinishing()) {
                    return;
                }
                mSplashDialog = new Dialog(activity, fullScreen
                        ? android.R.style.Theme_NoTitleBar_Fullscreen : android.R.style.Theme_NoTitleBar);
                mSplashDialog.setContentView(R.layout.launch_screen);
                // Not cancelable, so the back key cannot dismiss it; only hide removes it.
                mSplashDialog.setCancelable(false);
                mSplashDialog.show();
            }
        });
    }

    /** activity: null for the one show was given. */
    public static void hide(Activity activity) {
        if (activity == null && mActivity != null) {
            activity = mActivity.get();
        }
        // When no activity was passed and the recorded one has been collected, or show was never
        // called, hide returns without touching the dialog.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSplashDialog != null && mSplashDialog.isShowing()) {
                    mSplashDialog.dismiss();
                }
                // Cleared even when the dialog was not showing, so a later hide finds nothing to
                // dismiss.
                mSplashDialog = null;
            }
        });
    }
}
