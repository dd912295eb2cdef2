/*
 * Handles snapshots of the user's customer notifications, the second step of the chain that
 * NotificationQueryListener starts. Each document becomes a NotificationIndex, taking a locally
 * stored receive date and read status when one exists for its ID, and is appended to the list the
 * first step already filled. The combined list is then sorted newest first, stored on the fragment
 * as mNotificationList and shown through a new adapter. An empty result dismisses the loading
 * dialog and shows a toast.
 */
package org.lanvolia.firebase_notications;

import app.rates.CountryRate;

import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

class NotificationListListener implements EventListener<QuerySnapshot> {
    /**
     * Gives access to both the fragment and the list shared with the first step.
     */
    final NotificationQueryListener queryListener;

    NotificationListListener(NotificationQueryListener queryListener) {
        this.queryListener = queryListener;
    }

    @Override
    public void onEvent(@Nullable QuerySnapshot value, @Nullable FirebaseFirestoreException error) {
        // When Firestore reports an error, value is null; only the dialog is dismissed.
        if (value == null) {
            queryListener.fragment.progressHelper.dismiss();
            return;
        }
        // Unlike rows from the shared collection, these documents are not filtered by the
        // one-month window.
        for (QueryDocumentSnapshot doc : value) {
            if (doc.exists()) {
                NotificationIndex noti = doc.toObject(NotificationIndex.class);
                Date timeStamp = noti.getTimeStamp();
                String notificationId = null;
                String archive = "yes";

                // Documents without a notificationId get the placeholder no_id and keep their
                // Firestore timestamp and the archive value yes.
                if (noti.getNotificationId() != null) {
                    notificationId = noti.getNotificationId();
                    CountryRate countryRate = queryListener.fragment.mDBHelper.getTicketInfo(notificationId);
                    if (countryRate != null) {
                        // Stored receive dates use year, short month name, day and a 12-hour time
                        // with dots and an AM/PM marker; on a parse failure the read status is
                        // never read, so the Firestore timestamp and archive yes remain.
                        DateFormat dateFormat = new SimpleDateFormat("yyyy MMM d - hh.mm.ss aa");
                        try {
                            timeStamp = dateFormat.parse(countryRate.getReceiveDate());
                            archive = countryRate.getReadStatus();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    notificationId = "no_id";
                }

                queryListener.notificationList.add(new NotificationIndex(noti.getBody(), noti.getButtonAction(), noti.getIconURL(),
                        noti.getImageURL(), noti.getPushId(), noti.getSubTitle(), noti.getTitle(), timeStamp, notificationId, archive));
            }

        }

        // The list holds rows from both queries, so it is non-empty if either query returned a
        // row.
        if (!queryListener.notificationList.isEmpty()) {
            queryListener.fragment.sortArrayList(queryListener.notificationList);
            queryListener.fragment.mNotificationList =  queryListener.notificationList;
            // Each snapshot installs a fresh adapter and layout manager rather than updating the
            // previous adapter.
            queryListener.fragment.adapterCustom = new FirestoreNotificationListAdapter(queryListener.fragment.getActivity(), queryListener.notificationList);
            queryListener.fragment.recyclerViewFb.setAdapter(queryListener.fragment.adapterCustom);
            queryListener.fragment.recyclerViewFb.setLayoutManager(new LinearLayoutManager(queryListener.fragment.getActivity()));
            queryListener.fragment.progressHelper.dismiss();
        } else {
            queryListener.fragment.progressHelper.dismiss();
            // The toast appears only while the view exists, because onDestroyView clears the
            // static instance.
            if (Firestore_NotificationList.mFirestore_NotificationList != null) {
                if (queryListener.fragment.getActivity() != null)
                    Toast.makeText(queryListener.fragment.getActivity(), "No Notifications",
                            Toast.LENGTH_LONG).show();
            }
        }
    }

}
