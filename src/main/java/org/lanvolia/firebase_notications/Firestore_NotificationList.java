/*
 * Shows the user's Firestore notifications in a list, merging rows from a shared notification
 * collection with rows from the user's own customer subcollection. onStart attaches listeners on
 * both whole collections, and any change calls setUpRecyclerForTicketView. That method queries the
 * shared collection by locally stored push IDs and hands the results to NotificationQueryListener,
 * which then chains NotificationListListener for the customer subcollection; that second listener
 * finally installs the adapter. onStop removes these listeners, and the static
 * mFirestore_NotificationList is set while the view exists and cleared in onDestroyView.
 */
package org.lanvolia.firebase_notications;

import app.rates.CountryNameResolver;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import app.styles.LoadingDialog;
import session.UserSession;
import app.swipe.ButtonCallback;
import app.swipe.SwipeHelper;

import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;

import app.account.FragmentType;

@Keep
public class Firestore_NotificationList extends Fragment implements View.OnClickListener {
    /**
     * Set to the live instance in onCreateView and reset to null in onDestroyView;
     * NotificationListListener only shows its empty-list toast while this is non-null.
     */
    public static Firestore_NotificationList mFirestore_NotificationList;
    /**
     * Registrations for the whole-collection listeners added in onStart and removed in onStop.
     */
    private ListenerRegistration chatListener, customerListener;
    /**
     * Registration of the pushId-filtered query; each reload removes the previous one before
     * attaching a new one.
     */
    private ListenerRegistration ticketListener;
    TextView messages_chat, back_to_dialer;
    ImageView gobackToDialerPad;
    FirebaseFirestore db = FirebaseFirestore.getInstance();
    /**
     * chatRef is the shared notification collection and chatRef_cus the per-user subcollection;
     * both stay null until onCreateView builds them, and onStart and the reload depend on them.
     */
    CollectionReference chatRef, chatRef_cus;
    /**
     * Local store queried for the user's push IDs and for a stored receive date and read status
     * per notification ID.
     */
    CountryNameResolver mDBHelper;
    LoadingDialog progressHelper;
    RecyclerView recyclerViewFb;
    FirestoreNotificationListAdapter adapterCustom;
    /**
     * The swipe delete callback indexes into this list by row position, so it must be the list the
     * adapter shows; NotificationListListener replaces it after each load.
     */
    ArrayList<NotificationIndex> mNotificationList = new ArrayList<>();

    // True while the current time is not later than one month after the given date
    public boolean isItNotMoreThan30Days(Date showInboxDate) {
        // Formatting to whole seconds and parsing back drops milliseconds from both times before
        // they are compared.
        DateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss");
        Calendar c = Calendar.getInstance();
        String formattedTimestamp = dateFormat.format(new Date());
        Date msgDate = new Date();
        Date fp = null;
        try {
            c.setTime(showInboxDate);
            // Adds one calendar month, not a fixed 30 days: a stamp on the 15th at 10:00 stays in
            // range until the 15th of the next month at 10:00, and Calendar clamps a stamp on the
            // 31st to the last day of a shorter next month.
            c.add(Calendar.MONTH, 1);
            msgDate = dateFormat.parse(dateFormat.format(c.getTime()));
            fp = dateFormat.parse(formattedTimestamp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A cutoff earlier than now means the month has passed, so the result is false; a cutoff
        // equal to or later than now gives true.
        if (msgDate.compareTo(fp) < 0) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when an active network exists and reports itself connected.
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    @Override
    public void onClick(View v) {
        // Every branch dismisses the loading dialog before switching screens; the chat label leads
        // to the chat list, while the arrow icon and the back label both lead to the dialer.
        if (v.getId() == R.id.messages_chat) {
            progressHelper.dismiss();
            LinphoneActivity.instance().displayChats();
        } else if (v.getId() == R.id.gobackToDialerPad) {
            progressHelper.dismiss();
            LinphoneActivity.instance().updateNavigationState();
            LinphoneActivity.instance().displayDialer();
            LinphoneActivity.instance().selectMenu(FragmentType.DIALER);
        } else if (v.getId() == R.id.back_to_dialer) {
            progressHelper.dismiss();
            LinphoneActivity.instance().updateNavigationState();
            LinphoneActivity.instance().displayDialer();
            LinphoneActivity.instance().selectMenu(FragmentType.DIALER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.firestore_notification, container, false);
        mFirestore_NotificationList = Firestore_NotificationList.this;

        // Any countdown pending in the activity is cancelled when this screen opens.
        if (LinphoneActivity.countDownTimer != null) {
            LinphoneActivity.countDownTimer.cancel();
        }

        // Both flags are written as no and applied before the activity redraws its notification
        // views, so that redraw reads the new values.
        SharedPreferences fireBaseNotificationPreferences = getActivity().getSharedPreferences("fireBaseNotification", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit_fireBaseNotificationPreferences = fireBaseNotificationPreferences.edit();
        edit_fireBaseNotificationPreferences.putString("displayMsgDialog", "no");
        edit_fireBaseNotificationPreferences.putString("showNewChat", "no");
        edit_fireBaseNotificationPreferences.apply();

        LinphoneActivity.instance().refreshNotificationViews();

        recyclerViewFb = view.findViewById(R.id.recyclerViewFb);
        messages_chat = view.findViewById(R.id.messages_chat);
        messages_chat.setOnClickListener(this);
        gobackToDialerPad = view.findViewById(R.id.gobackToDialerPad);
        gobackToDialerPad.setOnClickListener(this);
        back_to_dialer = view.findViewById(R.id.back_to_dialer);
        back_to_dialer.setOnClickListener(this);

        // The customer path nests the per-user subcollection under the first account username.
        chatRef = db.collection("lanvolia-notifications");
        chatRef_cus = db.collection("lanvolia-notifications-customer/" + UserSession.getInstance().getAccountUsername(0)
                + "/customerNotifications");
        mDBHelper = new CountryNameResolver(getActivity());
        progressHelper = new LoadingDialog(getActivity());

        // The root view takes focus so that the key listener below receives the back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the down event of the back key is consumed, sending the user to the chat
                // list; every other key falls through to default handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            progressHelper.dismiss();
                            LinphoneActivity.instance().displayChats();
                            return true;

                        default:
                            break;
                    }
                }

                return false;
            }

        });

        // Attaches swipe-to-reveal handling to the list, giving each row a single Delete button.
        new SwipeHelper(getActivity(), recyclerViewFb, 300) {
            @Override
            public void instantiateUnderlayButtons(RecyclerView.ViewHolder viewHolder, List<SwipeButton> underlayButtons) {
                underlayButtons.add(new SwipeButton(getActivity(), "Delete", 0, 45, Color.parseColor("#FF3C30"), (ButtonCallback) position -> {
                    // Only the user's own notifications may be deleted
                    if (mNotificationList.get(position).getPushId().equals(UserSession.getInstance().getAccountUsername(0))) {
                        // Deletes every document in the user's subcollection whose notificationId
                        // matches the swiped row, one request per document, and reloads the list
                        // after each successful delete.
                        chatRef_cus.whereEqualTo("notificationId", mNotificationList.get(position).getNotificationId()).get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                            @Override
                            public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                                for (QueryDocumentSnapshot doc : queryDocumentSnapshots) {
                                    chatRef_cus.document(doc.getId()).delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            if (task.isSuccessful()) {
                                                // Each delete completes asynchronously, so the
                                                // activity is checked in case the fragment has been
                                                // detached by then.
                                                if (getActivity() != null) {
                                                    Toast.makeText(getActivity(),
                                                            "Notification Deleted successfully!", Toast.LENGTH_SHORT).show();
                                                    setUpRecyclerForTicketView();
                                                }
                                            } else {
                                                if (getActivity() != null)
                                                    Toast.makeText(getActivity(), "Failed", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        // Rows whose push ID is not the user's account name only get a refusal
                        // message.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(),
                                    "You can not delete this notification", Toast.LENGTH_SHORT).show();
                        }
                    }
                }));
            }
        };

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mFirestore_NotificationList != null) {
            mFirestore_NotificationList = null;
        }
        // Dismissing here keeps the dialog from outliving the view.
        if (progressHelper != null) {
            progressHelper.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Guarded because the activity singleton may not exist yet; it marks the chat list menu as
        // selected.
        if (LinphoneActivity.isInstantiated()) {
            LinphoneActivity.instance().selectMenu(FragmentType.CHAT_LIST);
            LinphoneActivity.instance().updateNavigationState();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // Any change to either whole collection triggers a full reload. onStop removes the
            // pair, so one pair listens while the screen shows.
            chatListener = chatRef.addSnapshotListener(new EventListener<QuerySnapshot>() {
                @Override
                public void onEvent(@Nullable QuerySnapshot value, @Nullable FirebaseFirestoreException error) {
                    setUpRecyclerForTicketView();
                }
            });

            customerListener = chatRef_cus.addSnapshotListener(new EventListener<QuerySnapshot>() {
                @Override
                public void onEvent(@Nullable QuerySnapshot value, @Nullable FirebaseFirestoreException error) {
                    setUpRecyclerForTicketView();
                }
            });
        } catch (Exception e) {

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        progressHelper.dismiss();
        // The pair is created together in onStart, so only the chat registration is tested.
        if (chatListener != null) {
            chatListener.remove();
            customerListener.remove();
        }
        // Removed and cleared so that the next reload starts without a registration left over from
        // this screen.
        if (ticketListener != null) {
            ticketListener.remove();
            ticketListener = null;
        }
    }

    public void setUpRecyclerForTicketView() {
        // Clears the rows on screen at once; the list is rebuilt asynchronously by the listener
        // chain.
        recyclerViewFb.removeAllViews();
        // Push IDs come from the local store for the first account username; when it returns null,
        // no query runs.
        ArrayList<String> pushIds = mDBHelper.getTicketIds(UserSession.getInstance().getAccountUsername(0));
        ArrayList<NotificationIndex> mNotifications = new ArrayList<>();
        mNotifications.removeAll(mNotifications);
        if (pushIds != null) {
            // Each reload attaches a fresh snapshot listener chain with a new accumulator list;
            // the previous listener is removed first.
            if (ticketListener != null) {
                ticketListener.remove();
            }
            // Matching shared notifications go to NotificationQueryListener, which fills
            // mNotifications and then chains the customer query.
            ticketListener = chatRef.whereIn("pushId", pushIds)
                    .addSnapshotListener(new NotificationQueryListener(this, mNotifications, pushIds));
        }
    }

    /**
     * Sorts in place, newest first, by comparing the second timestamp to the first; given stamps
     * at 09:00 and 10:00, the 10:00 row comes first.
     */
    final void sortArrayList(ArrayList<NotificationIndex> arrayList) {
        Collections.sort(arrayList, new Comparator<NotificationIndex>() {
            @Override
            public int compare(NotificationIndex o1, NotificationIndex o2) {
                return o2.getTimeStamp().compareTo(o1.getTimeStamp());
            }
        });
    }
}
