/*
 * Static helpers: random alphanumeric ids, a thread label for logs, an always-on assertion, and a
 * map lookup with a default.
 */
package com.obravex.mediasdk.util;

import java.util.Map;
import java.util.Random;

public class AMRTCUtils {

    /**
     * One generator seeded with the current time serves every randomId call.
     */
    private static final Random mRandom = new Random(System.currentTimeMillis());
    private static final String ALLOW_STRING = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private static String randomId(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(ALLOW_STRING.charAt(mRandom.nextInt(ALLOW_STRING.length())));
        }
        return sb.toString();
    }

    public static String generateUUID() {
        // A plain 32-character alphanumeric string with no hyphens.
        return randomId(32);
    }

    public static String getThreadInfo() {
        return "@[name=" + Thread.currentThread().getName() + ", id=" + Thread.currentThread().getId() + "]";
    }

    public static void assertIsTrue(boolean result) {
        if (!result) {
            // Throws whether or not JVM assertions are enabled, unlike the assert keyword.
            throw new AssertionError("Expected condition to be true");
        }
    }

    public static <K, V> V getOrDefault(Map<K, V> map, K key, V defaultValue) {
        V v = map.get(key);
        // containsKey separates a key mapped to null, which yields null, from an absent key, which
        // yields defaultValue.
        return (v != null || map.containsKey(key)) ? v : defaultValue;
    }
}
