/*
 * Stand-in for com.crashlytics.android.Crashlytics: a small replacement, because the crash-report
 * library is not served here. It reports nothing; start only logs a line so the call keeps working.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {
    public static void start(Context context) {
        // Unlike the real start, no handler for uncaught exceptions is installed, so crashes reach
        // no reporter.
        Log.i("Crashlytics", "crash reporting stand-in: nothing is reported");
    }
}
