// Stand-in for the HMS Agent kit's GetTokenHandler (not on Maven Central).
package com.huawei.android.hms.agent.push.handler;

public interface GetTokenHandler {
    void onResult(int rst);
}
