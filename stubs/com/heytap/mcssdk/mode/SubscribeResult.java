// Stand-in for the OPPO (heytap) push SDK's SubscribeResult (not on Maven Central); the app reads none of its members.
package com.heytap.mcssdk.mode;

public class SubscribeResult {
}
