package app.sip.contact;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the screens that show contacts when the contact data changed.
 */
public class EventDispatcher {
    private static final EventDispatcher instance = new EventDispatcher();
    private final List<Refreshable> listeners = new ArrayList<>();

    public static EventDispatcher getInstance() {
        return instance;
    }

    public synchronized void addListener(Refreshable listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(Refreshable listener) {
        listeners.remove(listener);
    }

    public void notifyContactsChanged() {
        List<Refreshable> current;
        synchronized (this) {
            current = new ArrayList<>(listeners);
        }
        for (Refreshable listener : current) {
            listener.refresh();
        }
    }
}
