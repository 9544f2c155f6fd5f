// Stand-in for react-native-navigation's NavigationActivity (npm source only, not on Maven Central).
// Plain: an Activity with no navigator and no React root view.
package com.reactnativenavigation;

import android.app.Activity;

public class NavigationActivity extends Activity {
}
