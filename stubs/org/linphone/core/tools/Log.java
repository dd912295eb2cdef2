/* Stand-in for org.linphone.core.tools.Log (see Factory): the SDK's logger, written to the Android log. */
package org.linphone.core.tools;

public class Log {
    public static void e(Object... objects) {
        android.util.Log.e("Linphone", join(objects));
    }

    public static void w(Object... objects) {
        android.util.Log.w("Linphone", join(objects));
    }

    static String join(Object... objects) {
        StringBuilder text = new StringBuilder();
        for (Object object : objects) {
            text.append(object instanceof Throwable ? android.util.Log.getStackTraceString((Throwable) object) : String.valueOf(object));
        }
        return text.toString();
    }
}
