package unnamed;

import android.util.Log;

import com.evdetra.api.Setup;

/**
 * Debug logging for the WSQ helpers, written to the Android log only while Setup.debug is on.
 */
public class Logger2 {

    private static final String TAG = "Prowess SDK 1.1.9WSQ";

    public static Logger2 getLogger(String name) {
        return new Logger2();
    }

    public static boolean isDebugEnabled() {
        return Setup.debug;
    }

    /**
     * Each "{}" in the pattern takes the next argument in turn.
     */
    public static void debug(String pattern, Object... args) {
        if (!isDebugEnabled()) {
            return;
        }
        StringBuilder text = new StringBuilder();
        int start = 0;
        int argIndex = 0;
        int mark;
        while ((mark = pattern.indexOf("{}", start)) >= 0 && argIndex < args.length) {
            text.append(pattern, start, mark).append(args[argIndex++]);
            start = mark + 2;
        }
        text.append(pattern.substring(start));
        Log.d(TAG, text.toString());
    }

    public static void print(Object[] values) {
        if (!isDebugEnabled()) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (Object value : values) {
            text.append(value);
        }
        Log.d(TAG, text.toString());
    }
}
