package org.lanvolia.payments_lanvolia;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;

import api.ApiClient;
import app.styles.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;

import session.UserSession;
import ui.SuccessFailDialog;

/**
 * Pays with a new card: the amount that the payment screen stored under creditCardBalance, the
 * card with its billing address, and, where saveoption allows it, whether to keep the card for
 * later payments. The backend's answer shows as for a stored card: paid, or its error.
 */
public class AddCardFragment extends Fragment implements View.OnClickListener {
    EditText cardNumberInput, cvcInput, firstNameInput, lastNameInput, address1Input, cityInput, postcodeInput;
    Spinner monthSpinner, yearSpinner;
    CheckBox saveCardBox;
    String amountLabel, discountText, countryCode, response;
    LoadingDialog loadingDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_card, container, false);
        SharedPreferences preferences = getActivity().getSharedPreferences("creditCardBalance", 0);
        amountLabel = preferences.getString("amount", "N/A");
        discountText = preferences.getString("discountText", "no");
        countryCode = getActivity().getSharedPreferences("get_contry_name", 0).getString("country", "N/A");

        ((TextView) view.findViewById(R.id.selectedAmount)).setText(discountText.equals("no") ? "AMOUNT " + amountLabel : discountText);
        ((TextView) view.findViewById(R.id.CountryName2)).setText(countryCode);
        cardNumberInput = view.findViewById(R.id.card_num_txt1);
        cvcInput = view.findViewById(R.id.cvcTxt);
        firstNameInput = view.findViewById(R.id.card_name_txt1);
        lastNameInput = view.findViewById(R.id.card_name_txt2);
        address1Input = view.findViewById(R.id.address_txt1);
        cityInput = view.findViewById(R.id.address_city);
        postcodeInput = view.findViewById(R.id.postalcode_txt);
        monthSpinner = view.findViewById(R.id.snipperMon);
        monthSpinner.setAdapter(ArrayAdapter.createFromResource(getActivity(), R.array.months_array, R.layout.spinner_item_credit));
        yearSpinner = view.findViewById(R.id.snipperYear);
        yearSpinner.setAdapter(ArrayAdapter.createFromResource(getActivity(), R.array.year_array, R.layout.spinner_item_credit));
        saveCardBox = view.findViewById(R.id.saveCardBox);
        saveCardBox.setVisibility(preferences.getString("saveoption", "no").equals("yes") ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.creditNxtBtn).setOnClickListener(this);
        view.findViewById(R.id.backToContact).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.backToContact) {
            BackMessageDialog back = new BackMessageDialog();
            back.initDialog(getActivity());
            back.showDialog();
        } else if (cardNumberInput.getText().toString().replaceAll(" ", "").length() < 12) {
            Toast.makeText(getActivity(), "Invalid card number", Toast.LENGTH_LONG).show();
        } else if (monthSpinner.getSelectedItemPosition() == 0 || yearSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(getActivity(), "Please enter the expiry date", Toast.LENGTH_LONG).show();
        } else if (cvcInput.getText().toString().trim().isEmpty()) {
            Toast.makeText(getActivity(), "Please enter the cvc number", Toast.LENGTH_LONG).show();
        } else if (firstNameInput.getText().toString().trim().isEmpty() || address1Input.getText().toString().trim().isEmpty()
                || cityInput.getText().toString().trim().isEmpty()) {
            Toast.makeText(getActivity(), "Please enter the card holder's name and address", Toast.LENGTH_LONG).show();
        } else {
            String message = discountText.equals("no") ? amountLabel + " will be added to your balance"
                    : discountText + " to your Lanvolia account balance";
            Dialog dialog = LinphoneActivity.instance().createConfirmDialog(message);
            Button confirm = dialog.findViewById(R.id.dialog_delete_button);
            confirm.setText("Confirm");
            confirm.setOnClickListener(v1 -> {
                dialog.dismiss();
                loadingDialog = new LoadingDialog(getActivity());
                new CardPaymentTask(getActivity(), card()).execute();
            });
            dialog.findViewById(R.id.dialog_cancel_button).setOnClickListener(v1 -> dialog.dismiss());
            dialog.show();
        }
    }

    /** The card as the backend takes it, with the amount and whether to keep the card. */
    private HashMap<String, String> card() {
        HashMap<String, String> card = new HashMap<>();
        card.put("method", "cardpay");
        card.put("returnformat", "json");
        card.put("username", UserSession.getInstance().getAccountUsername(0));
        card.put("number", cardNumberInput.getText().toString().replaceAll(" ", ""));
        card.put("expiry_month", monthSpinner.getSelectedItem().toString());
        card.put("expiry_year", yearSpinner.getSelectedItem().toString());
        card.put("cvc", cvcInput.getText().toString());
        card.put("name", (firstNameInput.getText().toString().trim() + " " + lastNameInput.getText().toString().trim()).trim());
        card.put("address_line1", address1Input.getText().toString());
        card.put("address_city", cityInput.getText().toString());
        card.put("address_postcode", postcodeInput.getText().toString().replaceAll(" ", ""));
        card.put("address_country", countryCode.toLowerCase());
        card.put("amount", amountLabel.substring(4));
        card.put("save", saveCardBox.isShown() && saveCardBox.isChecked() ? "yes" : "no");
        return card;
    }

    public class CardPaymentTask extends AsyncTask<Void, Void, Void> {
        Context context;
        HashMap<String, String> card;
        String amount;

        public CardPaymentTask(Context context, HashMap<String, String> card) {
            this.context = context;
            this.card = card;
            this.amount = card.get("amount");
        }

        @Override
        protected void onPreExecute() {
            loadingDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                response = new ApiClient().sendRequest(LinphoneActivity.instance().getApiUrl(), card);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            loadingDialog.dismiss();
            if (response == null) {
                LinphoneActivity.instance().showNetworkUnreachableDialog("Cardpay");
                return;
            }
            try {
                JSONObject reply = new JSONObject(response);
                String code = reply.getString("Result");
                LinphoneActivity.instance().reportTopup(amount);
                SuccessFailDialog dialog = new SuccessFailDialog();
                if (code.equals("0")) {
                    String message = reply.getString("Message");
                    dialog.create(context, "Payment Completed", message, "GO BACK TO DIALER",
                            message.contains("Your payment is being verified") ? "#FFCC22" : "#3FC244", 8);
                } else {
                    dialog.create(context, "Topup Error", reply.getString("Error"), "TRY AGAIN", "#E62E34", 0);
                }
                dialog.show();
            } catch (JSONException e) {
                try {
                    if (new JSONObject(response).getString("blocked").equals("1")) {
                        LinphoneActivity.instance().showBlockedIpDialog("Cardpay");
                    }
                } catch (JSONException e1) {
                    Toast.makeText(context, "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
