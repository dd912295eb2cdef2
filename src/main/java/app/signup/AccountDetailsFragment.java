package app.signup;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;

import api.ApiClient;

import org.lanvolia.R;
import org.lanvolia.assistant.AssistantActivity;

import ui.WhatsAppVerifyDialog;

/**
 * Shown to a number that the backend does not know yet: it says which number will be
 * registered and lets the user choose how the code comes (SMS or WhatsApp), then opens the
 * sign-up code screen.
 */
public class AccountDetailsFragment extends Fragment {
    public static AccountDetailsFragment currentInstance;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account_details, container, false);
        currentInstance = this;
        Context context = getActivity();
        String number = context.getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE).getString("mNumber", "");
        ((TextView) view.findViewById(R.id.mobileNmber)).setText("+" + number);
        view.findViewById(R.id.continueBtn).setOnClickListener(v -> {
            WhatsAppVerifyDialog dialog = new WhatsAppVerifyDialog();
            dialog.create(context, true, number);
            dialog.show(context.getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE).getString("sendOptions", "sms"));
        });
        view.findViewById(R.id.changeNumber).setOnClickListener(v -> AssistantActivity.getInstance().showFirstLogin());
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (currentInstance == this) {
            currentInstance = null;
        }
    }

    /**
     * Records how the code is to come (SMS "1", WhatsApp "2"), asks the backend to send it that
     * way and opens the code screen.
     */
    public void startSmsCheck(Context context, boolean overWhatsApp) {
        SharedPreferences prefs = context.getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
        prefs.edit().putString("verification", overWhatsApp ? "2" : "1").apply();
        String number = prefs.getString("mNumber", "");
        HashMap<String, String> params = new HashMap<>();
        params.put("method", overWhatsApp ? "whatsappverify" : "RESENDSMS");
        params.put(overWhatsApp ? "username" : "username_lanvolia", number);
        params.put("os", "Android");
        params.put("returnformat", "json");
        String api = AssistantActivity.getInstance().getApiUrl();
        new Thread(() -> {
            try {
                new ApiClient().sendRequest(api, params);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
        AssistantActivity.getInstance().showEnterCode();
    }
}
