/*
 * React Native module, exposed to JavaScript as HuaWeiModule, for two calls. deleteToken asks
 * HMSAgent to delete a Huawei push token and only logs the result code. setCanEmit raises a
 * process-wide static canEmit flag that other Java code can read.
 */
package com.quatatix.yaorendanggui.crowdsourcing.Classes.PushModule.HuaWei;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.push.handler.DeleteTokenHandler;

public class HuaWeiModule extends ReactContextBaseJavaModule {
  private ReactApplicationContext reactContext;

  private final String ClassModuleName = "HuaWeiModule";

  public HuaWeiModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    return this.ClassModuleName;
  }

  @ReactMethod
  public void deleteToken(String muid){
    HMSAgent.Push.deleteToken(muid, new DeleteTokenHandler() {
      @Override
      public void onResult(int rstCode) {
        // The result arrives asynchronously and goes only to the log; nothing is sent back to
        // JavaScript.
        Log.e("TAG", "deleteToken:end code=" + rstCode);
      }
    });

  }

  /**
   * Static and never reset here, so once JavaScript calls setCanEmit the flag stays true for the
   * life of the process.
   */
  public static boolean canEmit;
  @ReactMethod
  public void setCanEmit() {
    canEmit=true;
  }
}
