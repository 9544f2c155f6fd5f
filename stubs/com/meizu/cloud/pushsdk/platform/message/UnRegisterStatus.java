// Stand-in for the Meizu (Flyme) push SDK's UnRegisterStatus (not on Maven Central); the app reads none of its members.
package com.meizu.cloud.pushsdk.platform.message;

public class UnRegisterStatus {
}
