/*
 * A two-button confirmation dialog built on DialogFragment. Callers set the title, message, button
 * texts, listeners and cancelability through setters before it is shown. onCreateView reads those
 * fields once while building the layout. It hides empty text views and uses string resources for
 * null button labels. Each button dismisses the dialog and then runs its listener; a cancel runs
 * the cancel listener with a null view.
 */
package com.obravex.permission.rationale;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.obravex.permission.R;

public class ConfirmDialogFragment extends DialogFragment {

    /**
     * The left listener belongs to the negative button and the right one to the positive button.
     */
    private View.OnClickListener mLeftClickListener;
    private View.OnClickListener mRightClickListener;
    private CharSequence mTitle;
    private CharSequence mMessage;
    private String mLeftBtnText;
    private String mRightBtnText;
    /**
     * Kept by the setCancelable override so onCreateView can also apply it to touches outside the
     * dialog.
     */
    private boolean mCancelable;
    private Activity mActivity;
    /**
     * Called from onCancel with a null view, since no button was clicked.
     */
    private View.OnClickListener mOnCancelListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this.getActivity();
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Permission_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.view_permission_dialog, container, false);

        TextView titleTv = rootView.findViewById(R.id.title);
        TextView messageTv = rootView.findViewById(R.id.message);
        Button positiveBtn = rootView.findViewById(R.id.btn_positive);
        Button negativeBtn = rootView.findViewById(R.id.btn_negative);

        // A null or empty title hides its view instead of leaving a blank row.
        if (TextUtils.isEmpty(mTitle)) {
            titleTv.setVisibility(View.GONE);
        } else {
            titleTv.setText(mTitle);
        }

        if (TextUtils.isEmpty(mMessage)) {
            messageTv.setVisibility(View.GONE);
        } else {
            messageTv.setText(mMessage);
        }

        positiveBtn.setVisibility(View.VISIBLE);
        // Only null falls back to the resource text; an empty string is shown as set.
        positiveBtn.setText(mRightBtnText == null ? getString(R.string.permission_confirm) : mRightBtnText);
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismissAllowingStateLoss does not throw if the activity state was already saved;
                // the dialog is gone before the listener runs.
                dismissAllowingStateLoss();
                if (mRightClickListener != null) {
                    mRightClickListener.onClick(v);
                }
            }
        });

        // setElevation exists from API 21; zero removes the button shadow.
        if (isLollipop()) {
            positiveBtn.setElevation(0f);
        }

        negativeBtn.setVisibility(View.VISIBLE);
        negativeBtn.setText(mLeftBtnText == null ? getString(R.string.permission_cancel) : mLeftBtnText);
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
                if (mLeftClickListener != null) {
                    mLeftClickListener.onClick(v);
                }
            }
        });

        if (isLollipop()) {
            negativeBtn.setElevation(0f);
        }

        // Re-applies the stored flag, and setDialogCancelable extends it to touches outside the
        // dialog.
        super.setCancelable(mCancelable);
        setDialogCancelable(mCancelable);

        return rootView;
    }

    private static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
    }

    public void setMessage(CharSequence message) {
        mMessage = message;
    }

    public void setLeftBtnText(String leftBtnText) {
        mLeftBtnText = leftBtnText;
    }

    public void setRightBtnText(String rightBtnText) {
        mRightBtnText = rightBtnText;
    }

    public void setLeftClickListener(View.OnClickListener leftClickListener) {
        mLeftClickListener = leftClickListener;
    }

    public void setRightClickListener(View.OnClickListener rightClickListener) {
        mRightClickListener = rightClickListener;
    }

    public void setOnCancelListener(View.OnClickListener onCancelListener) {
        mOnCancelListener = onCancelListener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (mOnCancelListener != null) {
            mOnCancelListener.onClick(null);
        }
    }

    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        mCancelable = cancelable;
    }

    /**
     * 限制点击触摸外面是否消失
     */
    private void setDialogCancelable(boolean cancelable) {
        // Does nothing when there is no dialog yet. On API 19 and up it also clears
        // FLAG_TRANSLUCENT_STATUS from the dialog window.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(cancelable);
            Window window = dialog.getWindow();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
    }
}
