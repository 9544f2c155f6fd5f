/*
 * Receives Meizu push SDK callbacks and passes only the registration id on to the app. onRegister
 * stores the id in MainActivity's static pushToken and then posts tokenTask on MainActivity's
 * handler. Notification clicks and arrivals are only logged, and the status callbacks do nothing.
 */
package com.quatatix.yaorendanggui.crowdsourcing.Classes.PushModule.Flyme;

import android.content.Context;
import android.util.Log;

import com.quatatix.yaorendanggui.crowdsourcing.MainActivity;
import com.quatatix.yaorendanggui.crowdsourcing.R;
import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.notification.PushNotificationBuilder;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

public class FlymePushMsgReceiver extends MzPushMessageReceiver {
  /**
   *  魅族点击通知栏
   * @param context
   * @param msg
   */
  @Override
  public void onNotificationClicked(Context context, MzPushMessage msg) {
    Log.e("TAG","魅族点击了通知栏"+msg.getContent());
  }

  @Override
  public void onNotificationArrived(Context context, MzPushMessage msg) {
    Log.e("TAG","魅族onNotificationArrived"+msg.getContent());
  }

  /**
   * 通知栏的builder监听，可以定制自己的builder
   * @param builder
   */
  @Override
  public void onUpdateNotificationBuilder(PushNotificationBuilder builder) {
    // Notifications the SDK builds through this hook get the app's launcher icon in the status
    // bar.
    builder.setStatusBarIcon(R.mipmap.ic_launcher);
  }

  @Override
  public void onRegister(Context context, String pushId) {
    super.onRegister(context, pushId);
    // The id is stored before tokenTask is queued, so the task finds the new id when it runs;
    // PushModule also posts tokenTask after its own Meizu register call, so the task can run more
    // than once.
    MainActivity.pushToken = pushId;
    MainActivity.handler.post(MainActivity.tokenTask);
  }

  @Override
  public void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus) {

  }

  @Override
  public void onRegisterStatus(Context context, RegisterStatus registerStatus) {

  }

  @Override
  public void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus) {
  }

  @Override
  public void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus) {
  }

  @Override
  public void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus) {
  }
}
