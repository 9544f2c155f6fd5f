/*
 * React Native module that chooses one vendor push service for the device and registers with it.
 * Devices are checked in a fixed order: Huawei (EMUI API level above 5), Meizu brand, OPPO push
 * support, vivo brand, then Xiaomi manufacturer. initPushSDk, getBrand and checkIsSystemPush all
 * use this order, so a device matching several checks is treated as the first match. Except on
 * Huawei, the push id is stored in MainActivity's static pushToken and tokenTask is posted on
 * MainActivity's handler. On Huawei only a connect and a token request are made, and their codes
 * are logged.
 */
package com.quatatix.yaorendanggui.crowdsourcing.Classes.PushModule;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.quatatix.yaorendanggui.crowdsourcing.MainActivity;
import com.heytap.mcssdk.callback.PushCallback;
import com.heytap.mcssdk.mode.SubscribeResult;
import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.meizu.cloud.pushsdk.PushManager;
import com.vivo.push.PushClient;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.lang.reflect.Method;
import java.util.List;

public class PushModule extends ReactContextBaseJavaModule {

  private ReactApplicationContext reactContext;

  private final String ClassModuleName = "PushModule";

  /**
   * Xiaomi credentials, used both by initPushSDk and by the static reInitPush.
   */
  private static final String APP_ID = "YOUR_XIAOMI_APP_ID";//id
  private static final String APP_KEY = "YOUR_XIAOMI_APP_KEY";//key

  private static final String  Oppo_APP_KEY="YOUR_OPPO_APP_KEY";
  private static final String Oppo_APP_Secret="YOUR_OPPO_APP_SECRET";

  public static final String Flyme_APP_ID = "YOUR_FLYME_APP_ID";
  public static final String Flyme_APP_KEY = "YOUR_FLYME_APP_KEY";
  public static String flyme_pushid="";

  public PushModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    return this.ClassModuleName;
  }

  @ReactMethod
  public void initPushSDk(){
    if (canHuaWeiPush()){
      // HMSAgent init and connect are given the current foreground Activity rather than the
      // application context.
      HMSAgent.init(reactContext.getCurrentActivity());
      HUAWEIConnect(reactContext .getCurrentActivity());

    }else if (Build.BRAND.contains("Meizu")){
      //魅族推送
      PushManager.register(reactContext, Flyme_APP_ID,
        Flyme_APP_KEY);
      // The id is read right after register, without waiting for a callback;
      // FlymePushMsgReceiver.onRegister stores and posts the id again when the SDK reports
      // registration.
      MainActivity.pushToken = PushManager.getPushId(reactContext.getApplicationContext());
      MainActivity.handler.post(MainActivity.tokenTask);
    }else if(com.heytap.mcssdk.PushManager.isSupportPush(reactContext)) {
      //初始化oppo推送
      com.heytap.mcssdk.PushManager.getInstance().register(reactContext, Oppo_APP_KEY, Oppo_APP_Secret, new PushCallback() {
        @Override
        public void onRegister(int responseCode, String registerId) {
          // The token arrives asynchronously; only a successful registration (code 0) posts it.
          Log.e("oppo", responseCode + " " + registerId);
          if (responseCode == 0) {
            MainActivity.pushToken = registerId;
            MainActivity.handler.post(MainActivity.tokenTask);
          }
        }

        @Override
        public void onUnRegister(int i) {

        }

        @Override
        public void onGetPushStatus(int i, int i1) {

        }

        @Override
        public void onSetPushTime(int i, String s) {

        }

        @Override
        public void onGetNotificationStatus(int i, int i1) {

        }

        @Override
        public void onSetUserAccounts(int i, List<SubscribeResult> list) {

        }

        @Override
        public void onUnsetUserAccounts(int i, List<SubscribeResult> list) {

        }

        @Override
        public void onGetUserAccounts(int i, List<SubscribeResult> list) {

        }

        @Override
        public void onSetTags(int i, List<SubscribeResult> list) {

        }

        @Override
        public void onUnsetTags(int i, List<SubscribeResult> list) {

        }

        @Override
        public void onGetTags(int i, List<SubscribeResult> list) {

        }

        @Override
        public void onSetAliases(int i, List<SubscribeResult> list) {

        }

        @Override
        public void onUnsetAliases(int i, List<SubscribeResult> list) {

        }

        @Override
        public void onGetAliases(int i, List<SubscribeResult> list) {

        }
      });
      // The notification permission request is made right after registration starts, without
      // waiting for onRegister.
      com.heytap.mcssdk.PushManager.getInstance().requestNotificationPermission();
    }else if (Build.BRAND.contains("vivo")){
      //初始化vivo推送
      initVivoPush(reactContext.getApplicationContext());
    }else if (isMIUI()){//小米推送
      Log.e("TAG", "初始化小米推送");
      MiPushClient.registerPush(reactContext, APP_ID, APP_KEY);
      // As with Meizu, the reg id is read synchronously right after registerPush, so tokenTask
      // gets whatever id the client holds at that moment.
      MainActivity.pushToken = MiPushClient.getRegId(reactContext.getApplicationContext());
      MainActivity.handler.post(MainActivity.tokenTask);
    }
  }

  //获取手机品牌
  @ReactMethod
  public void getBrand(Callback callback){
    // Same checks in the same order as initPushSDk, so the reported name matches the service that
    // was initialized; an unmatched device reports its raw Build.BRAND value.
    if (canHuaWeiPush()){
      callback.invoke("huawei");
    }else if (Build.BRAND.contains("Meizu")){
      callback.invoke("meizu");
    }else if(com.heytap.mcssdk.PushManager.isSupportPush(reactContext)) {
      callback.invoke("oppo");
    }else if (Build.BRAND.contains("vivo")){
      callback.invoke("vivo");
    }else if (isMIUI()){
      callback.invoke("xiaomi");
    }else {
      callback.invoke(Build.BRAND);
    }
  }

  //返回是否是归属手机系统的推送 如果是需要维护推送id
  @ReactMethod
  public void checkIsSystemPush(Callback callback){
    // True exactly when initPushSDk would take one of its branches; an unmatched device gets false
    // and initPushSDk registers nothing for it.
    if (canHuaWeiPush()||Build.BRAND.contains("Meizu")||com.heytap.mcssdk.PushManager.isSupportPush(reactContext) || Build.BRAND.contains("vivo")||isMIUI()){
      callback.invoke(true);
    }else {
      callback.invoke(false);
    }
  }

  private void initVivoPush(Context context){
    // Initialization is followed by an immediate synchronous getRegId, so the posted token is
    // whatever the client holds right then.
    PushClient.getInstance(context).initialize();
    MainActivity.pushToken = PushClient.getInstance(context).getRegId();
    Log.e("TAG","pushToken"+MainActivity.pushToken);
    MainActivity.handler.post(MainActivity.tokenTask);
  }

  /**
   * 判断是否是小米手机
   */
  private boolean isMIUI(){
    String manufacturer = Build.MANUFACTURER;
    // Case-insensitive exact match on the manufacturer, unlike the Meizu and vivo checks, which
    // are case-sensitive substring matches on Build.BRAND.
    if ("xiaomi".equalsIgnoreCase(manufacturer)) {
      return true;
    }
    return false;
  }

  private void HUAWEIConnect(Activity currentActivity) { //连接华为服务
    HMSAgent.connect(currentActivity, new ConnectHandler() {
      @Override
      public void onConnect(int rst) {
        // getToken runs whatever rst is, because rst is only logged and never checked.
        getToken();
        Log.e("TAG","connect result" + rst);
      }
    });
  }
  //获取华为pushtoken
  private void getToken() {
    Log.e("TAG", "get token: begin");
    // get token
    HMSAgent.Push.getToken(new GetTokenHandler() {
      @Override
      public void onResult(int rtnCode) {
        // Only the return code is logged; the token itself is not read here.
        Log.e("TAG",""+rtnCode);
      }
    });
  }

  //判断是否是 EMUI API 级别大于 5 的华为手机
  private Boolean canHuaWeiPush() {
    Class<?> cls;
    boolean rst = false;
    try {
      // SystemProperties is a hidden platform class, so it is reached by reflection; get is
      // static, so the cls passed as receiver to invoke is ignored.
      cls = Class.forName("android.os.SystemProperties");
      Method method = cls.getDeclaredMethod("get", String.class);
      String emuiApiLevel = (String) method.invoke(cls, "ro.build.hw_emui_api_level");
      // A level of "9" gives true and "5" gives false; an absent or non-numeric value makes
      // parseInt throw, and the catch turns that, like any reflection failure, into false.
      rst = Integer.parseInt(emuiApiLevel) > 5;

    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    return rst;
  }

  /**
   * 重新注册小米推送
   */
  public static void reInitPush(Context context) {
      // Static so it can run without a module instance; it registers again with the application
      // context and the same credentials but neither reads nor posts the reg id.
      MiPushClient.registerPush(context.getApplicationContext(), APP_ID, APP_KEY);
  }
}
