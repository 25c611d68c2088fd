// Stand-in for part of the ad SDK, which no registry serves: only the members AdActivity calls; it serves no ad.
package com.garranix.kocxd269848;

import android.util.Log;

public class AdLog {

    private static final String TAG = "AdLog";

    public static void log() {
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void log(String msg, Throwable e) {
        Log.d(TAG, msg, e);
    }

    public static void warn(String msg, Throwable e) {
        Log.w(TAG, msg, e);
    }

    public static void error(String msg, Throwable e) {
        Log.e(TAG, msg, e);
    }
}
