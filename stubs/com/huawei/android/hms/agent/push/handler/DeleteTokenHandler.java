// Stand-in for the HMS Agent kit's DeleteTokenHandler (not on Maven Central).
package com.huawei.android.hms.agent.push.handler;

public interface DeleteTokenHandler {
    void onResult(int rst);
}
