/*
 * Entry activity opened from a push deep link. If the launching intent has a goType extra, it
 * copies goType, title and goId into a new PushModel in MainActivity's static pushModel and posts
 * pushTask on MainActivity's handler. It then either starts MainActivity with the same intent or
 * simply finishes when MainActivity is already in the stack. An intent without goType just
 * finishes.
 */
package com.quatatix.yaorendanggui.crowdsourcing.Classes.PushModule.HuaWei;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

import com.quatatix.yaorendanggui.crowdsourcing.Classes.PushModule.Model.PushModel;
import com.quatatix.yaorendanggui.crowdsourcing.MainActivity;

public class DeeplinkActivity extends Activity {
  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d("TAG", "deepLink=>>>");
    // 获取Intent
    Intent intent = getIntent();
    if (intent != null) {
      if (intent.hasExtra("goType")){//是有效的
        // A fresh model replaces any earlier one, so a title or goId from a previous push is not
        // carried over when this intent lacks it.
        MainActivity.pushModel= new PushModel();
        if (intent.hasExtra("goType")) {
          MainActivity.pushModel.goType = intent.getStringExtra("goType");
        }
        if (intent.hasExtra("title")){
          MainActivity.pushModel.title = intent.getStringExtra("title");
        }
        if (intent.hasExtra("goId")){
          MainActivity.pushModel.goId = intent.getStringExtra("goId");
        }
        MainActivity.handler.post(MainActivity.pushTask);
        if (!MainActivity.mainInStack) {
          // 重新启动了app
          intent.setClass(this, MainActivity.class);
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(intent);
          finish();
        } else {
          // app活着
          finish();
        }
      }else {
        finish();
      }
    }
  }
}
