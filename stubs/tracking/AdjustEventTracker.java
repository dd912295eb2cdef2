/*
 * Stand-in for the app-event logger that the app reports its events to (tracking.AdjustEventTracker,
 * with a newLogger/logEvent/flush shape; which SDK it was is not known). It sends nothing: logged
 * events wait until flush, which records them as sent.
 */
package tracking;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AdjustEventTracker {
    static final List<String> flushedEvents = new ArrayList<>();
    private final List<String> pending = new ArrayList<>();

    public static AdjustEventTracker getInstance(Context context) {
        return new AdjustEventTracker();
    }

    public void logEvent(String eventName) {
        pending.add(eventName);
    }

    public void flush() {
        synchronized (flushedEvents) {
            flushedEvents.addAll(pending);
        }
        pending.clear();
    }
}
