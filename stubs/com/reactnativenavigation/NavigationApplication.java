// Stand-in for react-native-navigation's NavigationApplication (npm source only, not on Maven Central).
// Plain: an Application that is a ReactApplication; it starts no native React instance.
package com.reactnativenavigation;

import android.app.Application;

import com.facebook.react.ReactApplication;

public abstract class NavigationApplication extends Application implements ReactApplication {
}
