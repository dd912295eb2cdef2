/*
 * First step of the notification load: handles snapshots of the shared collection filtered to the
 * user's push IDs. Each snapshot clears the shared list and maps each document to a
 * NotificationIndex, applying local overrides. It keeps only rows within a month of their
 * effective timestamp. It then attaches a customer-collection query over the same push IDs, whose
 * NotificationListListener appends to this list and displays it. The list and push IDs come from
 * the reload in setUpRecyclerForTicketView that created this instance.
 */
package org.lanvolia.firebase_notications;

import app.rates.CountryRate;

import androidx.annotation.Nullable;

import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

class NotificationQueryListener implements EventListener<QuerySnapshot> {
    final Firestore_NotificationList fragment;
    /**
     * Shared with NotificationListListener, which appends the customer rows and hands the list to
     * the adapter.
     */
    final ArrayList notificationList;
    final ArrayList pushIds;
    private ListenerRegistration customerRegistration;

    NotificationQueryListener(Firestore_NotificationList fragment, ArrayList notificationList, ArrayList pushIds) {
        this.fragment = fragment;
        this.notificationList = notificationList;
        this.pushIds = pushIds;
    }

    @Override
    public void onEvent(@Nullable QuerySnapshot value, @Nullable FirebaseFirestoreException error) {
        // value is null when Firestore reports an error, so the snapshot is skipped then.
        if (value == null) {
            if (error != null) {
                error.printStackTrace();
            }
            return;
        }
        // Cleared first so that each snapshot rebuilds the list from scratch instead of adding to
        // the previous one.
        notificationList.clear();
        for (QueryDocumentSnapshot doc : value) {
            if (doc.exists()) {
                NotificationIndex noti = doc.toObject(NotificationIndex.class);
                Date chatTimeStamp = noti.getTimeStamp();
                String notificationId = null;
                String archive = "yes";
                if (noti.getNotificationId() != null) {
                    notificationId = noti.getNotificationId();
                    // A locally stored record overrides the timestamp and archive state
                    CountryRate countryRate = fragment.mDBHelper.getTicketInfo(notificationId);
                    if (countryRate != null) {
                        DateFormat dateFormat = new SimpleDateFormat("yyyy MMM d - hh.mm.ss aa");
                        try {
                            chatTimeStamp = dateFormat.parse(countryRate.getReceiveDate());
                            archive = countryRate.getReadStatus();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Without an ID no local record is looked up, so the Firestore timestamp and
                    // archive yes stand.
                    notificationId = "no_id";

                }

                fragment.isItNotMoreThan30Days(chatTimeStamp);
                // Drops rows more than one calendar month past their effective timestamp, which
                // may be the locally stored receive date rather than the Firestore one.
                if (fragment.isItNotMoreThan30Days(chatTimeStamp)) {
                    notificationList.add(new NotificationIndex(noti.getBody(), noti.getButtonAction(), noti.getIconURL(), noti.getImageURL(),
                            noti.getPushId(), noti.getSubTitle(), noti.getTitle(), chatTimeStamp, notificationId, archive));
                }
            }
        }
        // Runs on every snapshot of this query; the previous customer listener is removed before
        // a new one is attached to the same list.
        if (customerRegistration != null) {
            customerRegistration.remove();
        }
        // The customer query is attached only after the shared rows are in the list, so its
        // listener appends to them rather than to an empty list.
        customerRegistration = fragment.chatRef_cus.whereIn("pushId", pushIds).addSnapshotListener(new NotificationListListener(this));
    }
}
