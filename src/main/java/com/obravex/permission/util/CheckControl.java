/*
 * Holds one process-wide queue of permission requests and makes sure a single
 * PermissionCheckActivity works through them in order. startCheckIfNeeded checks the permissions
 * first and either reports straight to the listener or queues a request through
 * startActivityForCheck, which launches the activity only when no check is running. The activity
 * attaches itself as the view and polls nextPermissionRequest until it gets null. On destroy it
 * calls detachView, which clears the view and the running flag so the next queued request launches
 * a fresh activity.
 */
package com.obravex.permission.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;

import com.obravex.permission.listener.PermissionListener;
import com.obravex.permission.rationale.DefaultRationaleViewFactory;
import com.obravex.permission.rationale.RationaleViewFactory;

import java.util.LinkedList;

/********************************************************
 * Description : 权限检查流程控制类。所有检查流程和检查上下文数据都由其负责。
 ********************************************************
 */
public class CheckControl {

    /**
     * Created eagerly, so get() needs no locking.
     */
    private static CheckControl mControl = new CheckControl();

    /**
     * Next request id to hand out; provideNewRequestId keeps it within 1..65534.
     */
    private int mCurRequestId = 1;

    /**
     * Lock guarding the queue, mIsChecking and mCurParentView, which the activity and calling
     * threads both touch.
     */
    private final Object mSyncObj = new Object();

    /**
     * True from the moment an activity launch is issued until polling finds the queue empty or the
     * view detaches; while true, new requests are only queued.
     */
    private boolean mIsChecking = false;

    private LinkedList<PermissionRequest> mRequestQueue = new LinkedList<>();

    private CheckParentView mCurParentView = null;

    private RationaleViewFactory mRationaleViewFactory;

    private CheckControl() {
    }

    public static CheckControl get() {
        return mControl;
    }

    /**
     * 在判断必要的情况下进行权限的检查操作。
     *
     * @param context  上下文
     * @param listener 权限检查的监听器
     * @param pers     权限列表
     */
    public void startCheckIfNeeded(@NonNull Context context, PermissionListener listener, String... pers) {
        CheckService.CheckAllResult res = CheckService.simpleCheckAll(context, pers);
        // Below API 23 there are no runtime requests, so whatever the check found is reported
        // directly.
        if (!res.deniedRes.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // 有未同意的权限且版本 >= 23 时，申请权限。
            PermissionRequest request = new PermissionRequest(pers, listener, get().provideNewRequestId());
            startActivityForCheck(context, request);
        } else {  // 权限都已经同意或系统版本 < 23 时直接回调给用户权限检查结果。
            // Both lists come from one simpleCheckAll pass; when nothing is denied, granted holds
            // every entry of pers.
            listener.onPermissionChecked(res.grantedRes, res.deniedRes);
        }
    }

    /**
     * 构建检查权限的新Activity。
     *
     * @param context 上下文
     * @param request 权限请求
     */
    public void startActivityForCheck(Context context, PermissionRequest request) {
        synchronized (mSyncObj) { //保证线程插入队尾，控制流程序列化处理权限请求。
            mRequestQueue.add(request);
            // The request is queued even when context is null; it then waits for a later launch or
            // for a running activity to poll it.
            if (context != null && !mIsChecking) {
                Intent intent = new Intent(context, PermissionCheckActivity.class);
                // NEW_TASK lets a non-activity context, such as the application, start the
                // activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                mIsChecking = true;
            }
        }
    }

    /**
     * 获取下一个权限请求
     */
    PermissionRequest nextPermissionRequest() { //PermissionCheckActivity 使用
        synchronized (mSyncObj) { // the queue is filled from other threads too
            // Setting the flag false on an empty queue lets the next startActivityForCheck launch
            // a new activity.
            mIsChecking = !mRequestQueue.isEmpty();
            return mRequestQueue.isEmpty() ? null : mRequestQueue.poll();
        }
    }

    /**
     * 是否有更多的权限请求需要处理
     */
    boolean hasMoreRequest() { //PermissionCheckActivity 使用
        synchronized (mSyncObj) {
            return !mRequestQueue.isEmpty();
        }
    }

    /**
     * 获取当前权限检查队列的View代理
     */
    public CheckParentView getCurParentView() {
        return mCurParentView;
    }

    /**
     * 关联视图代理
     */
    public void attachView(CheckParentView parentView) {
        synchronized (mSyncObj) {
            // Only the first attached view is kept until detachView clears it.
            if (mCurParentView == null) {
                mCurParentView = parentView;
            }
        }
    }

    /**
     * 分离视图代理
     */
    public void detachView() {
        synchronized (mSyncObj) {
            mCurParentView = null;
            mIsChecking = false;
        }
    }

    /**
     * 注册自定义的解释view生成工厂
     */
    public void registRationaleViewFactory(RationaleViewFactory factory) {
        mRationaleViewFactory = factory;
    }

    /**
     * 返回自定义的解释view生成工厂
     */
    public synchronized RationaleViewFactory getRationaleViewFactory() {
        if (mRationaleViewFactory == null)
            mRationaleViewFactory = new DefaultRationaleViewFactory();
        return mRationaleViewFactory;
    }

    /**
     * 申请一个新的请求id,异步访问
     */
    private synchronized int provideNewRequestId() {
        // Example: after returning 65534 the counter is 65535, so the next call resets it and
        // returns 1.
        if (mCurRequestId >= 65535) //循环使用id
            mCurRequestId = 1;
        return mCurRequestId++; // 无具体原因，只保证id不重复即可
    }

}
