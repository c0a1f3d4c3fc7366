package logging;

import android.util.Log;

/**
 * Log lines of the app, written to android.util.Log under one tag.
 */
public class Logger {
    private static final String TAG = "treo";

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void warn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }
}
