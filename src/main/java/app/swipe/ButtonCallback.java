package app.swipe;

/**
 * Runs when the user taps an underlay button of a swiped row.
 */
public interface ButtonCallback {
    void onClick(int position);
}
