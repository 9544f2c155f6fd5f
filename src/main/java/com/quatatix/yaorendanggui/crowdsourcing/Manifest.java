package com.quatatix.yaorendanggui.crowdsourcing;

/**
 * Collects the app's custom permission name strings as constants in a nested permission class, so
 * code refers to them as Manifest.permission.NAME instead of repeating the package-qualified
 * literals.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Being static final String constants, these values are inlined into the code that uses
         * them at compile time.
         */
        public static final String C2D_MESSAGE = "com.quatatix.yaorendanggui.crowdsourcing.permission.C2D_MESSAGE";
        public static final String MESSAGE = "com.quatatix.yaorendanggui.crowdsourcing.push.permission.MESSAGE";
        public static final String MIPUSH_RECEIVE = "com.quatatix.yaorendanggui.crowdsourcing.permission.MIPUSH_RECEIVE";
        public static final String PROCESS_PUSH_MSG = "com.quatatix.yaorendanggui.crowdsourcing.permission.PROCESS_PUSH_MSG";
        public static final String RECEIVE_MSG = "com.quatatix.yaorendanggui.crowdsourcing.permission.RECEIVE_MSG";
    }
}
