/*
 * Finds the script code of a locale through the hidden libcore.icu.ICU class, reached by
 * reflection. The static initializer looks up the class and both methods once. getScript first
 * expands the locale with addLikelySubtags, then passes the result to getScript. If the lookup
 * failed, both methods stay null: addLikelySubtags then returns locale.toString() unchanged, and
 * getIcuScript returns null.
 */
package unnamed;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

@RequiresApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class IcuCompat {

    private static Method addLikelySubtagsMethod = null;
    private static Method getScriptMethod = null;

    static {
        try {
            final Class<?> cls = Class.forName("libcore.icu.ICU");
            if (cls != null) {
                getScriptMethod = cls.getMethod("getScript", String.class);
                addLikelySubtagsMethod = cls.getMethod("addLikelySubtags", String.class);
            }
        } catch (Exception e) {
            getScriptMethod = null;
            addLikelySubtagsMethod = null;
            Log.w("ICUCompatIcs", e);
        }
    }

    public static String getScript(Locale locale) {
        final String tmp = addLikelySubtags(locale);
        // tmp is null only when the reflected addLikelySubtags itself returns null.
        if (tmp != null) {
            return getIcuScript(tmp);
        } else {
            return null;
        }
    }

    private static String getIcuScript(String locale) {
        try {
            if (getScriptMethod != null) {
                return (String) getScriptMethod.invoke(null, locale);
            }
        } catch (IllegalAccessException e) {
            Log.w("ICUCompatIcs", e);
        } catch (InvocationTargetException e) {
            Log.w("ICUCompatIcs", e);
        }
        return null;
    }

    private static String addLikelySubtags(Locale locale) {
        final String localeString = locale.toString();
        try {
            if (addLikelySubtagsMethod != null) {
                return (String) addLikelySubtagsMethod.invoke(null, localeString);
            }
        } catch (IllegalAccessException e) {
            Log.w("ICUCompatIcs", e);
        } catch (InvocationTargetException e) {
            Log.w("ICUCompatIcs", e);
        }
        // Reached when the method is missing or the reflected call throws, so the caller gets the
        // plain locale string.
        return localeString;
    }


}
