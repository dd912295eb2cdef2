package org.lanvolia.settings_new;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import api.ApiClient;
import session.UserSession;

import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;
import org.lanvolia.firebase_notications.Firestore_NotificationList2;
import org.lanvolia.payments_lanvolia.history.PaymentHistoryFragment;
import org.lanvolia.qr_scanner.QR_Scanner_for_myLanvolia;
import org.lanvolia.settings_new.add_cli.CliSettingsFragment;
import org.lanvolia.settings_new.my_offers.MyOffersActivity;

/**
 * The settings tab: one row for each of the account's screens.
 */
public class SettingsFragment extends Fragment {
    private static final String[] ENTRIES = {"Profile", "Caller ID", "My offers", "Payment history", "Crypto payments", "Saved cards", "Notifications",
            "Web login", "Invite friends", "Call rates", "Become a tester", "Audio", "Change phone number", "Support",
            "About", "More options"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings, container, false);
        ListView list = view.findViewById(R.id.settingsList);
        // Caller IDs and the invitation reward show while the backend offers them to the account.
        List<String> entries = new ArrayList<>(Arrays.asList(ENTRIES));
        if (LinphoneActivity.cliStatus != 0) {
            entries.remove("Caller ID");
        }
        if (LinphoneActivity.referralStatus != 0) {
            entries.remove("Invite friends");
        }
        if (LinphoneActivity.offersStatus != 0 && LinphoneActivity.voucherStatus != 0 && LinphoneActivity.creditRefreshState != 0) {
            entries.remove("My offers");
        }
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, entries));
        list.setOnItemClickListener((parent, row, position, id) -> open(entries.get(position)));
        return view;
    }

    private void open(String entry) {
        LinphoneActivity main = LinphoneActivity.instance();
        switch (entry) {
            case "Profile":
                main.displayProfile();
                break;
            case "Caller ID":
                main.showOnTop(new CliSettingsFragment());
                break;
            case "My offers":
                startActivity(new Intent(getActivity(), MyOffersActivity.class));
                break;
            case "Payment history":
                main.showOnTop(new PaymentHistoryFragment());
                break;
            case "Crypto payments":
                main.showOnTop(new org.lanvolia.payments_lanvolia.crypto.PaymentHistoryFragment());
                break;
            case "Saved cards":
                String username = UserSession.getInstance().getAccountUsername(0);
                new Thread(() -> {
                    String cards = null;
                    try {
                        cards = new ApiClient().sendRequest(main.getApiUrl(), new HashMap<String, String>() {{
                            put("method", "viewfp");
                            put("returnformat", "text");
                            put("username", username);
                        }});
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    String reply = cards;
                    main.runOnUiThread(() -> {
                        if (reply == null) {
                            main.showNetworkUnreachableDialog("Viewfp 03");
                            return;
                        }
                        Bundle args = new Bundle();
                        args.putString("SAVED_CARD_LIST", reply);
                        main.showOnTop(new SavedCardsFragment(args));
                    });
                }).start();
                break;
            case "Notifications":
                main.showOnTop(new Firestore_NotificationList2());
                break;
            case "Web login":
                main.showOnTop(new QR_Scanner_for_myLanvolia());
                break;
            case "Invite friends":
                main.displayInviteFriends();
                break;
            case "Call rates":
                main.displayCallRates();
                break;
            case "Become a tester":
                main.showOnTop(new BecomeTesterFragment());
                break;
            case "Audio":
                main.displayAudioTuning();
                break;
            case "Change phone number":
                main.displayChangePhoneNumber();
                break;
            case "Support":
                main.showOnTop(new SupportFragment());
                break;
            case "About":
                main.showOnTop(new AboutFragment());
                break;
            default:
                main.displayAdvancedSettings();
        }
    }
}
