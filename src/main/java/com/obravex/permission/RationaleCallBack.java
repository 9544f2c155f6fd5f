/*
 * The two outcomes of a rationale: go on requesting the permissions, or stop the check.
 */
package com.obravex.permission;

/**
 * 解释界面的回调：继续申请权限或中断检查。
 */
public interface RationaleCallBack {

    void continueCheck();

    void interruptCheck();
}
