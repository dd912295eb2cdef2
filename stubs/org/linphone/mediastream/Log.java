/* Stand-in for org.linphone.mediastream.Log (see org.linphone.core.Factory): written to the Android log. */
package org.linphone.mediastream;

public class Log {
    public static void e(Object... objects) {
        org.linphone.core.tools.Log.e(objects);
    }

    public static void w(Object... objects) {
        org.linphone.core.tools.Log.w(objects);
    }
}
