/*
 * Fragment listing the signed-in account's support tickets from Firestore, most recently updated
 * first, through a live adapter that listens between onStart and onStop. Tapping a ticket,
 * creating one, or going back hands control to the main activity. Creating goes through the
 * Create_New_ticket dialog and is offered only while no ticket is open. The support agent's
 * presence comes either from the "onlineStatusChat" argument or from a background presence check.
 * While resumed, a layout listener hides the tab and top bars whenever the soft keyboard takes
 * enough of the screen.
 */
package org.lanvolia.fb_support_chat.firestore;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import session.UserSession;

import app.messaging.PresenceChecker;

import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;
import org.lanvolia.fb_support_chat.Create_New_ticket;
import org.lanvolia.fb_support_chat.models_fb.TicketIndex;

@Keep
public class FirestoreAllTickets extends Fragment implements View.OnClickListener {

    RecyclerView recyclerView;
    SpinKitView progressBar;
    FirestoreAllTicketsAdapter adapter;
    TextView back_to_dialer;
    /**
     * The Firestore handle is obtained when the fragment is constructed; chatRef is derived from
     * it in onCreateView.
     */
    FirebaseFirestore db = FirebaseFirestore.getInstance();
    CollectionReference chatRef;
    ImageView createnewChat;
    TextView statusTxt;
    ImageView adminStatusIcon;
    /**
     * Replaced in onCreateView by the fragment argument of the same name, so the arguments must
     * carry that key.
     */
    String onlineStatusChat = "Will be in touch soon..";
    private ViewTreeObserver.OnGlobalLayoutListener mKeyboardListener;


    /**
     * Adds one global-layout listener to the decor view. onPause removes it through
     * removeVirtualKeyboardVisiblityListener, so each resume/pause pair adds and removes exactly
     * one listener.
     */
    private void addVirtualKeyboardVisiblityListener() {
        mKeyboardListener =
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                        int screenHeight =
                                getActivity().getWindow().getDecorView().getRootView().getHeight();
                        // The keyboard height is whatever the visible frame leaves of the root
                        // height. With a 2000 px root and a visible frame from 0 to 1300,
                        // keypadHeight is 700, above the 300 threshold, so keyboard mode is
                        // entered.
                        int keypadHeight = screenHeight - (r.bottom - r.top);

                        if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                            // keyboard is opened
                            showKeyboardVisibleMode();
                        } else {
                            // keyboard is closed
                            hideKeyboardVisibleMode();
                        }
                    }
                };
        getActivity()
                .getWindow()
                .getDecorView()
                .getViewTreeObserver()
                .addOnGlobalLayoutListener(mKeyboardListener);
    }

    private void removeVirtualKeyboardVisiblityListener() {
        getActivity()
                .getWindow()
                .getDecorView()
                .getViewTreeObserver()
                .removeOnGlobalLayoutListener(mKeyboardListener);
        // Restores the tab bar, so pausing while the keyboard is up does not leave it hidden.
        hideKeyboardVisibleMode();
    }

    private void showKeyboardVisibleMode() {
        LinphoneActivity.instance().hideTabBar(Boolean.TRUE);
        LinphoneActivity.instance().hideTopBar();
    }

    private void hideKeyboardVisibleMode() {
        // Returns the tab bar to the configured visibility for second-level views.
        LinphoneActivity.instance().hideTabBar(getResources().getBoolean(R.bool.hide_bottom_bar_on_second_level_views));
    }

    private void setUpRecyclerForTicketView(View view) {

        // Sorted on lastUpdateTime in descending order, so the most recently active ticket comes
        // first.
        Query query = chatRef.orderBy("lastUpdateTime", Query.Direction.DESCENDING);

        FirestoreRecyclerOptions<TicketIndex> options = new FirestoreRecyclerOptions.Builder<TicketIndex>()
                .setQuery(query, TicketIndex.class)
                .build();

        adapter = new FirestoreAllTicketsAdapter(options);

        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // The document id is passed as the room id, together with the current status label text,
        // the ticket subject and the ticket status.
        adapter.setOnItemClickListener(new FirestoreAllTicketsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(DocumentSnapshot documentSnapshot, int position) {

                String roomId = documentSnapshot.getId();
                String subject = documentSnapshot.getString("subject");
                String status = documentSnapshot.getString("status");

                LinphoneActivity.instance().displaySupportChat(roomId, statusTxt.getText().toString(), subject, status);
            }
        });
    }

    /**
     * Runs the presence check off the main thread. PresenceChecker receives the status text and
     * icon views to update.
     */
    public class StatusUpdateTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {

            PresenceChecker sp = new PresenceChecker();

            // Skipped when the fragment has no activity, since getActivity then returns null.
            if (getActivity() != null)
                sp.checkStatus(LinphoneActivity.instance().getSupportApiUrl(), getActivity(), statusTxt, adminStatusIcon);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }

    /**
     * Returns true only when an active network exists and reports itself connected.
     */
    public boolean isNetworkAvailable(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();

    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.back_to_dialer) {
            // Resets displayNewChat to "no" before leaving for the dialer. The back-key handler
            // below does the same.
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("fireBaseNotification", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("displayNewChat", "no");
            editor.apply();
            LinphoneActivity.instance().displayDialer();
        }

        if (view.getId() == R.id.createnewChat) {
            // When offline, the dialog is not opened and a toast is shown instead.
            if(isNetworkAvailable(getActivity())) {
                Create_New_ticket dialer = new Create_New_ticket();
                dialer.customDialogMsg(getActivity(), statusTxt.getText().toString());
                dialer.buttonClick();
            }else{

                if(getActivity()!=null){
                    Toast.makeText(getActivity(), "Check your internet connection", Toast.LENGTH_LONG).show();
                }

            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.customer_firestore_list, container, false);
        onlineStatusChat = getArguments().getString("onlineStatusChat");
        createnewChat = (ImageView) view.findViewById(R.id.createnewChat);
        createnewChat.setOnClickListener(this);

        back_to_dialer = (TextView) view.findViewById(R.id.back_to_dialer);
        back_to_dialer.setOnClickListener(this);

        statusTxt = (TextView) view.findViewById(R.id.statusTxt);
        adminStatusIcon = (ImageView) view.findViewById(R.id.adminStatusIcon);

        recyclerView = view.findViewById(R.id.ticketListNew);
        progressBar = view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        // Tickets live under a per-account collection, "support-chat/<username>/tickets", using
        // the username of account index 0.
        chatRef = db.collection("support-chat/" + UserSession.getInstance().getAccountUsername(0) + "/tickets");

        // Presence is fetched in the background only when a network is available and the passed
        // status is not exactly "online". Otherwise the argument is shown as is. For example,
        // "away" with a network triggers the check, while "away" offline shows the orange dot and
        // the text "away".
        if(isNetworkAvailable(getActivity()) && !onlineStatusChat.equals("online")) {
            new StatusUpdateTask().execute();
        }else{
            if(!isNetworkAvailable(getActivity())){
                Toast.makeText(getActivity(), "Check your connectivity", Toast.LENGTH_LONG).show();
            }
            // Both lower-case and capitalised forms are matched. Any other value shows the offline
            // icon.
            if (onlineStatusChat.equals("online") || onlineStatusChat.equals("Online")) {
                adminStatusIcon.setImageResource(R.drawable.chat_online);
                adminStatusIcon.setVisibility(View.VISIBLE);
            } else if (onlineStatusChat.equals("away") || onlineStatusChat.equals("Away")) {
                adminStatusIcon.setImageResource(R.drawable.orange_dot_icon);
                adminStatusIcon.setVisibility(View.VISIBLE);
            } else {
                adminStatusIcon.setImageResource(R.drawable.chat_offline);
                adminStatusIcon.setVisibility(View.VISIBLE);
            }
            statusTxt.setText(onlineStatusChat);
        }

        // The adapter is created here, before onStart calls startListening on it.
        setUpRecyclerForTicketView(view);

        // The root view must hold focus to receive the back-key events handled below.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the key-down of back is consumed, and it acts like the back-to-dialer
                // label. Other keys fall through.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {

                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("fireBaseNotification", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("displayNewChat", "no");
                    editor.apply();
                    LinphoneActivity.instance().displayDialer();
                    return true;
                } else {
                    return false;
                }

            }
        });


        return view;
    }

    @Override
    public void onPause() {
        // Removes the keyboard listener before pausing, matching the add in onResume.
        removeVirtualKeyboardVisiblityListener();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Everything here depends on the main activity. If it does not exist, the navigation state
        // and the keyboard listener are left untouched.
        if (LinphoneActivity.isInstantiated()) {
            LinphoneActivity.instance().updateNavigationState();
            addVirtualKeyboardVisiblityListener();
            // The keyboard starts hidden, and the window resizes when it appears. That resize is
            // what the layout listener measures.
            getActivity()
                    .getWindow()
                    .setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            InputMethodManager imm =
                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Live updates start here and stop in onStop.
        adapter.startListening();

        // A one-time query for open tickets decides whether the create button shows. Any open
        // ticket hides it; zero open tickets or a failed query shows it.
        chatRef.whereEqualTo("status", "open").get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    if (task.getResult().size() > 0) {
                        createnewChat.setVisibility(View.GONE);
                    } else {
                        createnewChat.setVisibility(View.VISIBLE);
                    }
                } else {
                    createnewChat.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    @Override
    public void onStop() {
        super.onStop();
        adapter.stopListening();
    }
}
