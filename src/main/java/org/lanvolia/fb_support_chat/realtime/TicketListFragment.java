/*
 * Shows the signed-in user's support tickets, newest first, along with the support team's
 * presence. It offers actions to open a ticket, start a new one or return to the dialer. onStart
 * attaches a realtime listener on the user's tickets node; each change rebuilds the tickets list
 * the adapter reads and toggles the empty view and new-chat button. Presence comes from the
 * onlineStatusChat argument, or from PresenceChecker on a background task when the network is up
 * and that status is not "online". Between onResume and onPause, a layout listener hides the bars
 * while the soft keyboard is up.
 */
package org.lanvolia.fb_support_chat.realtime;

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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import com.google.firebase.database.ValueEventListener;

import session.UserSession;

import app.messaging.PresenceChecker;

import java.util.ArrayList;
import java.util.Collections;

import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;
import org.lanvolia.fb_support_chat.Create_New_ticket;
import org.lanvolia.fb_support_chat.models_fb.UserTicketsModel;

public class TicketListFragment extends Fragment implements View.OnClickListener{
    /**
     * Assigned in onStart; the teardown callbacks call removeEventListener on it with
     * ticketsListener, so both are expected to be set by then.
     */
    DatabaseReference ticketsQuery;
    public ValueEventListener ticketsListener;
    RecyclerView ticketList;
    ImageView newChatButton, adminStatusIcon;
    TextView statusText, backToDialerButton;
    SpinKitView progressBar;

    String onlineStatus = "Will be in touch soon..";

    LinearLayout emptyChatLayout;


    AdapterAllTickets ticketsAdapter;
    ArrayList<UserTicketsModel> tickets ;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.customer_firestore_list, container, false);


        // getArguments() must be non-null and carry this key, because the equals checks below call
        // methods on the string.
        onlineStatus = getArguments().getString("onlineStatusChat");

        newChatButton = (ImageView)v.findViewById(R.id.createnewChat);
        newChatButton.setOnClickListener(this);

        backToDialerButton = (TextView)v.findViewById(R.id.back_to_dialer);
        backToDialerButton.setOnClickListener(this);
        statusText = (TextView)v.findViewById(R.id.statusTxt);
        adminStatusIcon = (ImageView)v.findViewById(R.id.adminStatusIcon);
        progressBar = (SpinKitView) v.findViewById(R.id.progressBar);
        emptyChatLayout = (LinearLayout)v.findViewById(R.id.empty_chat_layout);
        tickets = new ArrayList<>();

        ticketList = (RecyclerView)v.findViewById(R.id.ticketListNew);



        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        ticketList.setLayoutManager(linearLayoutManager);
        ticketList.setHasFixedSize(true);


        // The adapter keeps this same list instance, so populateTickets has to change it in place
        // rather than replace it.
        ticketsAdapter = new AdapterAllTickets(getActivity(), tickets);
        ticketList.setAdapter(ticketsAdapter);

        ticketsAdapter.setOnItemClickListener(new AdapterAllTickets.OnItemClickListener() {
            @Override
            public void onItemClick(UserTicketsModel ticket) {

                // Passes the current presence label, along with the ticket id, subject and status,
                // to the host activity's chat screen.
                LinphoneActivity.instance().displaySupportChat(ticket.getTicketId(),statusText.getText().toString(), ticket.getSubject(), ticket.getStatus());

            }
        });


        // The check is case-sensitive. With network, "online" sets the icon straight from the
        // argument, while "Online" or "away" starts ChatLoadTask. Without network the argument is
        // used after a toast.
        if(isNetworkAvailable(getActivity()) && !onlineStatus.equals("online")){
            new ChatLoadTask().execute();
        }else{
            if (!isNetworkAvailable(getActivity())) {

                Toast.makeText(getActivity(), "Check your connectivity", Toast.LENGTH_LONG).show();
            }

            // Both capitalisations map to the same icon, and any other value falls back to the
            // offline icon.
            if (onlineStatus.equals("online") || onlineStatus.equals("Online")) {
                adminStatusIcon.setImageResource(R.drawable.chat_online);
                adminStatusIcon.setVisibility(View.VISIBLE);
            } else if (onlineStatus.equals("away") || onlineStatus.equals("Away")) {
                adminStatusIcon.setImageResource(R.drawable.orange_dot_icon);
                adminStatusIcon.setVisibility(View.VISIBLE);
            } else {
                adminStatusIcon.setImageResource(R.drawable.chat_offline);
                adminStatusIcon.setVisibility(View.VISIBLE);
            }
            statusText.setText(onlineStatus);
        }

        v.setFocusableInTouchMode(true);
        v.requestFocus();
        // Back is handled at key-down the same way as the back-to-dialer button: the
        // displayNewChat flag is set to "no" before the dialer is shown.
        v.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("fireBaseNotification", 0);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("displayNewChat", "no");
                            editor.apply();
                            LinphoneActivity.instance().displayDialer();
                            return true;

                        default:
                            break;
                    }
                }
                return false;
            }
        });
        return v;
    }


    private void addKeyboardListener() {
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                int screenHeight = getActivity().getWindow().getDecorView().getRootView().getHeight();

                // The keypad height is the screen height minus the visible frame. For example, a
                // 2000 px screen with a 1200 px visible frame gives 800, which is above the 300 px
                // threshold, so the keyboard counts as open.
                int keypadHeight = screenHeight - (r.bottom - r.top);

                if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                    // keyboard is opened
                    onKeyboardOpened();
                } else {
                    updateBottomBar();
                    // keyboard is closed
                }
            }
        };
        // Kept in layoutListener so removeKeyboardListener removes the same instance from the
        // decor view.
        getActivity().getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    private void removeKeyboardListener() {
        getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        // Restores the bottom bar after removal in case the keyboard was open when the fragment
        // paused.
        updateBottomBar();
    }

    private void onKeyboardOpened() {
        LinphoneActivity.instance().hideTabBar(true);
        LinphoneActivity.instance().hideTopBar();
    }

    private void updateBottomBar() {
        // The bar's visibility comes from a boolean resource rather than always being shown.
        LinphoneActivity.instance().hideTabBar(getResources().getBoolean(R.bool.hide_bottom_bar_on_second_level_views));
    }

    @Override
    public void onStart() {
        super.onStart();
        attachTicketsListener();
    }

    private void attachTicketsListener() {
        // The node is keyed by the account username at index 0 in UserSession.
        ticketsQuery = FirebaseDatabase.getInstance("https://YOUR_PROJECT_ID.firebaseio.com").getReference().child("user-tickets").child(UserSession.getInstance().getAccountUsername(0)) ;
        // orderByChild sorts children by lastUpdateTime ascending. The listener fires once with
        // the current data and again on every change below this node.
        ticketsQuery.orderByChild("lastUpdateTime").addValueEventListener(ticketsListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // A missing node means no tickets: the spinner stops, and the empty layout and
                // new-chat button show.
                if(dataSnapshot.exists()){
                    populateTickets(dataSnapshot);
                }
                else {
                    progressBar.setVisibility(View.GONE);
                    newChatButton.setVisibility(View.VISIBLE);
                    emptyChatLayout.setVisibility(View.VISIBLE);
                    ticketList.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled listener only shows a toast; the list keeps its last contents.
                Toast.makeText(getActivity(), "Failed Login", Toast.LENGTH_SHORT).show();
            }
        });

    }

    private void populateTickets(DataSnapshot dataSnapshot) {

        try {

            // Clearing first makes each snapshot a full rebuild, so removed tickets disappear and
            // none are listed twice.
            tickets.clear();
            String checkStatus = "checkStatus";
            Iterable<DataSnapshot> keys = dataSnapshot.getChildren();

            for (DataSnapshot key: keys) {
                // Children with this key are not listed and are deleted from the database. Tickets
                // whose subject is exactly "New user chat" are skipped but left in place.
                if(!key.getKey().equals("mbg34sdg")){
                    UserTicketsModel userTicketsModel = key.getValue(UserTicketsModel.class);

                    if (!userTicketsModel.getSubject().equals("New user chat")) {

                        if (userTicketsModel.getStatus().equals("open")) {
                            checkStatus = "open";

                        } else {
                            checkStatus = "close";

                        }
                        tickets.add(userTicketsModel);

                    }
                }else{
                    ticketsQuery.child(key.getKey()).removeValue();
                }

            }

            progressBar.setVisibility(View.GONE);
            emptyChatLayout.setVisibility(View.GONE);
            ticketList.setVisibility(View.VISIBLE);

            // checkStatus keeps the status of the last listed ticket in lastUpdateTime order;
            // "checkStatus" remains only when nothing was listed. A newest open ticket hides the
            // new-chat button.
            if (checkStatus.equals("open")) {

                newChatButton.setVisibility(View.GONE);

            } else if (checkStatus.equals("checkStatus")) {

                newChatButton.setVisibility(View.VISIBLE);
                emptyChatLayout.setVisibility(View.VISIBLE);

            } else {

                newChatButton.setVisibility(View.VISIBLE);

            }


            // Children arrive oldest first, so reversing puts the latest update on top; update
            // times 10, 20, 30 become rows 30, 20, 10. The notify must follow because the adapter
            // reads this list directly.
            Collections.reverse(tickets);
            ticketsAdapter.notifyDataSetChanged();
        }
        catch (Exception e){
            return;
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        ticketsQuery.removeEventListener(ticketsListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ticketsQuery.removeEventListener(ticketsListener);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ticketsQuery.removeEventListener(ticketsListener);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        ticketsQuery.removeEventListener(ticketsListener);
    }

    public boolean isNetworkAvailable(Context context) {
        boolean al = false;
        Context ct = context;
        ConnectivityManager connectivityManager = (ConnectivityManager) ct.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The device counts as online only when an active network exists and reports connected.
        if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected()) {
            al = true;
        } else {
            al = false;
        }
        return al;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keyboard tracking and the input mode are set only when the host activity exists, since
        // the bar callbacks go through LinphoneActivity.instance().
        if (LinphoneActivity.isInstantiated()) {
            LinphoneActivity.instance().updateNavigationState();
            addKeyboardListener();
            // ALWAYS_HIDDEN keeps the keyboard closed on entry, and ADJUST_RESIZE shrinks the
            // window when it opens, which is what the visible-frame measurement detects.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        }
    }

    @Override
    public void onPause() {
        // Removes the keyboard listener added in onResume, keeping the add and remove paired.
        removeKeyboardListener();
        ticketsQuery.removeEventListener(ticketsListener);
        super.onPause();
    }

    public class ChatLoadTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            PresenceChecker presenceChecker = new PresenceChecker();

            // The fragment may be detached by the time the background work runs, so the activity
            // is checked before the status text and icon views are handed to the checker.
            if (getActivity() != null) {
                presenceChecker.checkStatus(LinphoneActivity.instance().getSupportApiUrl(), getActivity(), statusText, adminStatusIcon);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.createnewChat) {

            // The new-ticket dialog opens only when a network is available, and it receives the
            // current presence label.
            if(isNetworkAvailable(getActivity())) {

                Create_New_ticket createNewChat = new Create_New_ticket();
                createNewChat.customDialogMsg(getActivity(), statusText.getText().toString());
                createNewChat.buttonClick();

            }else {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Check your internet connection", Toast.LENGTH_LONG).show();

                }
            }

        } else if (v.getId() == R.id.back_to_dialer) {

            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("fireBaseNotification", 0);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("displayNewChat", "no");
            editor.apply();
            LinphoneActivity.instance().displayDialer();

        }
    }

}
