/*
 * Launches the app the way the launcher would under Robolectric, using the application from the
 * manifest and then the launch intent. It follows each activity that the previous one starts at
 * once until none is started, then picks the screen the user would see. That screen is written to
 * a PNG under target/screenshots, and a few lines are printed to standard output.
 */
package com.quatatix.yaorendanggui.crowdsourcing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as Android would: the manifest's application, then the launcher activity.
 * Run: mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // Each pass builds and resumes one activity. The loop ends when an activity starts no
        // further activity, so activity ends up holding the last screen in the chain.
        while (intent != null) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, intent).setup().get();
            // Runs any work the activity posted to the main looper, for example a delayed
            // startActivity, so that the next started intent can be read.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        System.out.println("APP-START application: " + app.getClass().getName());
        System.out.println("APP-START activity shown: " + activity.getClass().getName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that is showing sits on top of the activity, so its window is drawn instead of
        // the activity's.
        View view = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        System.out.println("APP-START first screen: " + (view == activity.getWindow().getDecorView() ? "activity" : "splash dialog"));
        // Uses the laid-out size. A full-screen view at the configured 360x640dp and xhdpi (2 px
        // per dp) gives 720x1280 px. A view with zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The FileOutputStream fails if the folder is missing. If the folder already exists,
        // mkdirs returns false and that result is ignored.
        new File("target/screenshots").mkdirs();
        try (OutputStream os = new FileOutputStream("target/screenshots/app-start.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("APP-START screenshot: target/screenshots/app-start.png");
    }
}
