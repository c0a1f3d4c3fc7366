package util;

import android.util.Log;

/**
 * Hex dumps of frames and the log lines that go with them.
 */
public class HexUtil {
    private static final String TAG = "treo.hex";

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void logInfo(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void print(String msg) {
        Log.v(TAG, String.valueOf(msg));
    }

    /** Upper-case hex, one space between bytes: {0x5A, 0x46} gives "5A 46". Null gives "". */
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(Character.toUpperCase(Character.forDigit((bytes[i] >> 4) & 0x0F, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(bytes[i] & 0x0F, 16)));
        }
        return sb.toString();
    }

    public static String toHexString(byte[] bytes) {
        return toHex(bytes);
    }
}
