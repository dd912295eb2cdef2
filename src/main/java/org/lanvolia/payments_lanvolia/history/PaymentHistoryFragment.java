/*
 * Loads the account's fiat payment history from the server and lists it. onCreateView wires the
 * back control and RecyclerView, reads a username from UserSession with index 0, and starts
 * HistoryFetchTask straight away. The task fetches in the background into the shared response
 * field, then on the main thread it either refills historyModels for the adapter or shows the
 * no-records text. Blocked and unreachable replies go to dialogs on the LinphoneActivity
 * singleton.
 */
package org.lanvolia.payments_lanvolia.history;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import session.UserSession;

import app.styles.LoadingDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import api.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;

public class PaymentHistoryFragment extends Fragment implements View.OnClickListener {

    private ArrayList<HistoryModel> historyModels = new ArrayList<>();
    private AdapterFiatHistory historyAdapter;
    View rootView;
    LoadingDialog loadingDialog;
    public HistoryFetchTask fetchTask;
    TextView backButton, noRecordsText;
    RecyclerView historyRecycler;
    String response;

    @Override
    public void onClick(View v) {
        // The on-screen back control hides the tab bar and pops back.
        if (v.getId() == R.id.backToContact ) {
            LinphoneActivity.instance().hideTabBar();
            LinphoneActivity.instance().goBack();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.payment_history, container, false);

        backButton = view.findViewById(R.id.backToContact);
        backButton.setOnClickListener(this);

        rootView = view;
        noRecordsText = view.findViewById(R.id.noPaymentRecord);

        // This username is the only credential sent with the history request.
        String getID= UserSession.getInstance().getAccountUsername(0);

        historyRecycler = view.findViewById(R.id.historyRecycler);
        historyAdapter = new AdapterFiatHistory(getActivity(), historyModels);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        historyRecycler.setLayoutManager(linearLayoutManager);
        historyRecycler.setAdapter(historyAdapter);

        // Created before execute() because onPreExecute shows it; the fetch starts without any
        // connectivity check.
        loadingDialog = new LoadingDialog(getActivity());
       fetchTask= new HistoryFetchTask(getActivity(), getID,rootView);
        fetchTask.execute();

        return view;
    }


    public class HistoryFetchTask extends AsyncTask<Void, Void, Void> {
        Activity activity;
        String username;
        View rootView;

        public HistoryFetchTask(Activity ctx, String username, View rootView) {
            activity = ctx;
            this.username=username;
            this.rootView=rootView;
        }

        protected void onPreExecute() {
            loadingDialog.show();
        }


        protected Void doInBackground(Void... params) {
            ApiClient apiClient = new ApiClient();
            try {
                // Sends method "paymentsa" with returnformat "plain" and the username; an
                // IOException is printed and leaves response unchanged, so with no earlier value
                // onPostExecute takes the null branch.
                response = apiClient.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {{
                    put("method", "paymentsa");
                    put("returnformat", "plain");
                    put("username", username);
                }});
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            // Dismissed first, so every outcome below finds it closed.
            loadingDialog.dismiss();
            if(response!=null ) {
                try {
                    JSONObject js = new JSONObject(response);
                    // Result "0" means the Payments array is present; any other value counts as no
                    // records and hides the list.
                    if (js.getString("Result").equals("0"))
                    {
                        JSONObject paymentsObject = new JSONObject(response);
                        JSONArray paymentArray = paymentsObject.getJSONArray("Payments");
                        // Cleared in place because the adapter holds this same list; entries are
                        // then appended in server order, with description stored as the
                        // transaction id.
                        historyModels.removeAll(historyModels);
                        for (int i = 0; i < paymentArray.length(); i++) {
                            JSONObject c = paymentArray.getJSONObject(i);
                            HistoryModel historyModel = new HistoryModel(c.getString("amount"),c.getString("Date"),c.getString("description"),c.getString("type"));
                            historyModels.add(historyModel);

                        }
                        historyAdapter.notifyDataSetChanged();
                    }
                    else
                    {
                        noRecordsText.setVisibility(View.VISIBLE);
                        historyRecycler.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    // Reached on unparsable text or any missing key; only "blocked" equal to "1"
                    // raises the blocked dialog, and a reply without that key falls through to the
                    // toast, which is shown only while the fragment is attached.
                    try {
                        JSONObject js = new JSONObject(response);
                        if(js.getString("blocked").equals("1"))
                        {
                            if(LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("Paymentsa_history");
                            }

                        }
                    }catch (Exception e1)
                    {
                        if(getActivity()!=null) {
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                        }
                    }
                }


            }
            else {

                // No reply means the request failed, so the activity's network dialog is shown
                // with the "Paymentsa_history" tag.
                if (LinphoneActivity.isInstantiated()) {
                    String s = "Paymentsa_history";
                    LinphoneActivity.instance().showNetworkUnreachableDialog((String) s);
                }
            }
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the dialog if the view goes away while the fetch is still running.
        if(loadingDialog!=null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Guarded so the tab bar is touched only when the activity singleton exists.
        if (LinphoneActivity.isInstantiated()) {
            LinphoneActivity.instance().hideTabBar();
        }
    }
}
