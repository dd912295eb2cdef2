package org.lanvolia.settings_new.my_offers;

/**
 * The screen behind an offer or payment list: it acts on a tapped row and runs the rows'
 * countdown ticks.
 */
public interface OffersActionListener {
    void onOfferAction(String text, String action);

    void runOnUi(Runnable task);
}
