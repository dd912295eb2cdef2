package app.sip.contact;

/**
 * A screen that shows contacts and redraws itself when they change.
 */
public interface Refreshable {
    void refresh();
}
