package com.obravex.permission.rationale;

import com.obravex.permission.RationaleCallBack;
import com.obravex.permission.util.CheckParentView;

/**
 * 解释view生成工厂：为当前检查的请求展示权限解释。
 */
public interface RationaleViewFactory {

    /**
     * 在 parentView 的 FragmentManager 上展示当前请求的解释，用户的选择交给 callBack。
     */
    void showRationale(CheckParentView parentView, RationaleCallBack callBack);
}
