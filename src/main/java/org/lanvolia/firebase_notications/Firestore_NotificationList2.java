/*
 * Shows the notifications of the last 30 days from three Firestore sources: a collection shared by
 * all users, a collection under the signed-in account's username, and the top-level collection
 * filtered by push ids stored locally. onStart empties the shared notificationList and a counter,
 * then starts all three queries at once. Each successful callback appends its documents to that
 * one list and redraws the RecyclerView, newest first. Each empty or failed source adds one to
 * countEmptyLists, and the empty-state layout appears only when all three have done so.
 * onCreateView sets up the views, collection references and mDBHelper, and the queries in onStart
 * depend on them.
 */
package org.lanvolia.firebase_notications;

import app.rates.CountryNameResolver;
import app.rates.CountryRate;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import session.UserSession;
import app.account.FragmentType;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;

@Keep
public class Firestore_NotificationList2 extends Fragment implements OnClickListener {

	RecyclerView recyclerViewFb;
	TextView messages_chat,back_to_dialer;
	SpinKitView progressBar;
	FirestoreNotificationListAdapter adapterCustom;
	LinearLayout noti_empty_layout;
	ImageView gobackToDialerPad;

	/**
	 * Set in onCreateView and cleared in onDestroyView, so a non-null value means this fragment's
	 * view currently exists.
	 */
	public static Firestore_NotificationList2 mFirestore_NotificationList;
	private CountryNameResolver mDBHelper;

	// Cloud Firestore instance
	FirebaseFirestore db = FirebaseFirestore.getInstance();
	CollectionReference noficationsCustomer, noficationsAll, noficationsPushId;
	/**
	 * Number of the three sources that came back empty or failed; onStart resets it to 0.
	 */
	int countEmptyLists = 0;

	ArrayList<NotificationIndex> mNotificationList = new ArrayList<>();
	/**
	 * Shared by all three query callbacks, which may run in any order and append to it.
	 */
	final ArrayList<NotificationIndex> notificationList = new ArrayList<>();




	/**
	 * The threshold of 3 matches the three sources: when every source is empty, the third report
	 * moves the counter from 2 to 3 and shows the empty layout. If any source added items, the
	 * counter stays at 2 or less and this does nothing.
	 */
	private void checkEmptyLists() {

		if (countEmptyLists >= 3) {
			progressBar.setVisibility(View.GONE);
			recyclerViewFb.setVisibility(View.GONE);
			noti_empty_layout.setVisibility(View.VISIBLE);


		}
	}

	/**
	 * Rebuilds the whole adapter over the shared list instead of notifying changes. Callers invoke
	 * it after each added document, so five documents mean five sorts and five new adapters.
	 */
	private void createNotificationList() {

		progressBar.setVisibility(View.GONE);

		if (!notificationList.isEmpty()) {
			recyclerViewFb.setVisibility(View.VISIBLE);
			noti_empty_layout.setVisibility(View.GONE);
			sortArrayList(notificationList);
			recyclerViewFb.removeAllViews();
			// From here both fields refer to the same list object, so later appends are visible
			// through mNotificationList too.
			mNotificationList = notificationList;
			adapterCustom = new FirestoreNotificationListAdapter(getActivity(), notificationList);
			recyclerViewFb.setAdapter(adapterCustom);
			recyclerViewFb.setLayoutManager(new LinearLayoutManager(getActivity()));
		} else {
			recyclerViewFb.setVisibility(View.GONE);
			noti_empty_layout.setVisibility(View.VISIBLE);

			// The toast is shown only while the view exists and the fragment is attached to an
			// activity.
			if (mFirestore_NotificationList != null) {
				if (getActivity() != null)
					Toast.makeText(getActivity(), "No Notifications", Toast.LENGTH_LONG).show();
			}
		}
	}

	private void getAllNotifications() {
		Log.d("Run Firestore", "Get All Notifications");
		// Only documents newer than 30 days ago are fetched, in newest-first order.
		noficationsAll.orderBy("timeStamp", Query.Direction.DESCENDING)
				.whereGreaterThan("timeStamp", getLastMonthDate())
				.get()
				.addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
					@Override
					public void onComplete(Task<QuerySnapshot> task) {
						if (task.isSuccessful()) {
							if (task.getResult().size() == 0) {
								countEmptyLists += 1;
								checkEmptyLists();
							} else {
								for (QueryDocumentSnapshot document : task.getResult()) {
									NotificationIndex e = document.toObject(NotificationIndex.class);
									Date oldDate = e.getTimeStamp();
									String readStatus = "yes";
									String id;
									// With an id, a matching local record replaces the Firestore
									// timestamp with its stored receive date and supplies the read
									// status. Without a record, the item keeps the server time and
									// counts as read ("yes").
									if (e.getNotificationId() != null) {
										id = e.getNotificationId();
										CountryRate result = mDBHelper.getTicketInfo(id);
										if(result != null) {
											DateFormat format = new SimpleDateFormat("yyyy MMM d - hh.mm.ss aa");
											try {
												// If parsing throws, the read-status line is
												// skipped, so both the date and "yes" keep their
												// defaults.
												oldDate = format.parse(result.getReceiveDate());
												readStatus = result.getReadStatus();
											} catch (ParseException ex) {
												ex.printStackTrace();
											}

										}
									} else
									{
										// Documents without an id are tagged "no_id" and never
										// looked up locally.
										id = "no_id";
									}
									// A new object is built so that the possibly replaced date,
									// the id and the read status are stored; the other fields are
									// copied unchanged.
									notificationList.add(new NotificationIndex(e.getBody(), e.getButtonAction(), e.getIconURL(), e.getImageURL(), e.getPushId(), e.getSubTitle(), e.getTitle(), oldDate, id, readStatus));
									createNotificationList();
								}
							}
						} else {

							// A failed query counts the same as an empty one, so the empty layout
							// can still appear.
							countEmptyLists += 1;
							checkEmptyLists();

						}
					}
				});


	}

	/**
	 * Same flow as getAllNotifications, over the per-account collection whose path was built from
	 * the username in onCreateView.
	 */
	private void getCustomerSpecificNotifications() {

		noficationsCustomer.orderBy("timeStamp", Query.Direction.DESCENDING)
				.whereGreaterThan("timeStamp", getLastMonthDate())
				.get()
				.addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
					@Override
					public void onComplete(Task<QuerySnapshot> task) {
						if (task.isSuccessful()) {
							if (task.getResult().size() == 0) {
								countEmptyLists += 1;
								checkEmptyLists();

							} else {
								for (QueryDocumentSnapshot document : task.getResult()) {
									NotificationIndex e = document.toObject(NotificationIndex.class);
									Date oldDate = e.getTimeStamp();
									String readStatus = "yes";
									String id;
									if (e.getNotificationId() != null) {
										id = e.getNotificationId();
										CountryRate result = mDBHelper.getTicketInfo(id);
										if(result != null) {
											DateFormat format = new SimpleDateFormat("yyyy MMM d - hh.mm.ss aa");
											try {
												oldDate = format.parse(result.getReceiveDate());
												readStatus = result.getReadStatus();
											} catch (ParseException ex) {
												ex.printStackTrace();
											}

										}
									} else
									{
										id = "no_id";
									}
									notificationList.add(new NotificationIndex(e.getBody(), e.getButtonAction(), e.getIconURL(), e.getImageURL(), e.getPushId(), e.getSubTitle(), e.getTitle(), oldDate, id, readStatus));

									createNotificationList();
								}
							}
						} else {
							countEmptyLists += 1;
							checkEmptyLists();

						}
					}
				});


	}

	private void getPushIdNotifications() {

		// Ids are read from the local store for the username at account index 0.
		ArrayList<String> pushId = mDBHelper.getTicketIds((UserSession.getInstance().getAccountUsername(0)));
		try {
			if (pushId != null) {
				// A null or empty id list skips the query but still counts as an empty source, so
				// the count can reach 3.
				if (pushId.size() > 0) {
					// Top-level documents whose pushId is in that list are fetched with no date
					// bound or ordering, so sortArrayList alone sets their order.
					noficationsPushId
							.whereIn("pushId", pushId)
							.get()
							.addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
								@Override
								public void onComplete(Task<QuerySnapshot> task) {
									if (task.isSuccessful()) {
										if (task.getResult().size() == 0) {
											countEmptyLists += 1;
											checkEmptyLists();
										} else {
											for (QueryDocumentSnapshot document : task.getResult()) {
												NotificationIndex e = document.toObject(NotificationIndex.class);
												Date oldDate = e.getTimeStamp();
												String readStatus = "yes";
												String id;
												if (e.getNotificationId() != null) {
													id = e.getNotificationId();
													CountryRate result = mDBHelper.getTicketInfo(id);
													if(result != null) {
														DateFormat format = new SimpleDateFormat("yyyy MMM d - hh.mm.ss aa");
														try {
															oldDate = format.parse(result.getReceiveDate());
															readStatus = result.getReadStatus();
														} catch (ParseException ex) {
															ex.printStackTrace();
														}

													}
												} else
												{
													id = "no_id";
												}
												notificationList.add(new NotificationIndex(e.getBody(), e.getButtonAction(), e.getIconURL(), e.getImageURL(), e.getPushId(), e.getSubTitle(), e.getTitle(), oldDate, id, readStatus));
												createNotificationList();

											}
										}
									} else {

										countEmptyLists += 1;
										checkEmptyLists();

									}
								}
							});


				} else {
					countEmptyLists += 1;
					checkEmptyLists();
				}

			} else {
				countEmptyLists += 1;
				checkEmptyLists();
			}
		} catch (NullPointerException ex) {
			countEmptyLists += 1;
			checkEmptyLists();
		} catch (Exception ex)
		{
			countEmptyLists += 1;
			checkEmptyLists();
		}

	}

    /**
     * Returns the current moment minus 30 calendar days, used as the lower bound for both
     * timestamp queries. Called at 10:00 on day 31 of a month, it returns 10:00 on day 1.
     */
    public Date getLastMonthDate() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DATE, -30);
        Date lastDate = cal.getTime();
        return lastDate;
    }

	public boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Returns true only when an active network exists and reports itself connected.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Called when the fragment is visible to the user and actively running. This is generally tied to Activity.onResume() of the containing Activity's lifecycle.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// When the activity has a pending chat-list request, the fragment switches straight to the
		// chat list on resume.
		if (LinphoneActivity.isChatListRequested()) {
			LinphoneActivity.instance().selectMenu(FragmentType.CHAT_LIST);
			LinphoneActivity.instance().displayChats();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.messages_chat) {
			LinphoneActivity.instance().displayChats();
		}
		else if (v.getId() == R.id.gobackToDialerPad)
		{
			LinphoneActivity.instance().updateNavigationState();
			LinphoneActivity.instance().displayDialer();
			LinphoneActivity.instance().selectMenu(FragmentType.DIALER);
		}
		else if(v.getId() == R.id.back_to_dialer)
		{
			LinphoneActivity.instance().updateNavigationState();
			LinphoneActivity.instance().displayDialer();
			LinphoneActivity.instance().selectMenu(FragmentType.DIALER);
		}
	}


	/**
	 * Called to have the fragment instantiate its
	 * user interface view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {


		View view = inflater.inflate(R.layout.firestore_notification, container, false);

		// Lets createNotificationList tell whether the view is alive before it shows a toast.
		mFirestore_NotificationList = this;


		// Cancels the activity's shared timer if one is running.
		CountDownTimer countDownTimer = LinphoneActivity.countDownTimer;
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}

		// Reset the chat notification flags
		SharedPreferences preferences = getActivity().getSharedPreferences("fireBaseNotification", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor2 = preferences.edit();
		editor2.putString("displayMsgDialog", "no");
		editor2.putString("showNewChat", "no");
		editor2.apply();

		LinphoneActivity.instance().refreshNotificationViews();


		recyclerViewFb = (RecyclerView) view.findViewById(R.id.recyclerViewFb);
		messages_chat = (TextView) view.findViewById(R.id.messages_chat);
		noti_empty_layout = (LinearLayout) view.findViewById(R.id.noti_empty_layout);
		progressBar = (SpinKitView) view.findViewById(R.id.progressBar);


		messages_chat.setOnClickListener(this);



		gobackToDialerPad = (ImageView) view.findViewById(R.id.gobackToDialerPad);
		gobackToDialerPad.setOnClickListener(this);
		back_to_dialer = (TextView) view.findViewById(R.id.back_to_dialer);
		back_to_dialer.setOnClickListener(this);



		// Three sources are set up: the top-level collection (filtered by pushId later), the
		// shared ALL subcollection, and a per-user subcollection whose path contains the username
		// of account 0.
		noficationsPushId = db.collection("lanvolia-notifications");

		noficationsAll = db.collection("lanvolia-notifications/ALL/AllNotifications");

		noficationsCustomer = db.collection(("lanvolia-notifications-customer/" + (UserSession.getInstance().getAccountUsername(0)) + "/customerNotifications"));

		// The three callbacks and getPushIdNotifications need this helper. It is created here, and
		// onCreateView runs before onStart starts the queries.
		mDBHelper = new CountryNameResolver(getActivity());


		// Set focus to fragment because back press will not work without it
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		// A back key-down returns to the chat list and consumes the event; every other key falls
		// through with false.
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {

					if (keyCode == KeyEvent.KEYCODE_BACK) {
						LinphoneActivity.instance().displayChats();
						return true;
					}
				}
				return false;
			}
		});

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mFirestore_NotificationList != null) {
			mFirestore_NotificationList = null;
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Removing the list from itself empties it. With the counter reset, each start begins
		// fresh instead of appending duplicates from earlier starts.
		notificationList.removeAll(notificationList);
		countEmptyLists = 0;

		// All three requests run at the same time; whichever reports first is drawn first.
		getAllNotifications();
		getCustomerSpecificNotifications();
		getPushIdNotifications();

	}

	@Override
	public void onStop() {
		super.onStop();

	}

	/**
	 * Sorts newest first. Comparing o2 to o1 reverses the natural order: when o1 is earlier than
	 * o2 the result is positive, so o1 moves after o2.
	 */
	private void sortArrayList(ArrayList<NotificationIndex> list) {
		Collections.sort(list, new Comparator<NotificationIndex>() {

			public int compare(NotificationIndex o1,
							   NotificationIndex o2) {
				Date org1 = o1.getTimeStamp();
				Date org2 = o2.getTimeStamp();
				return org2.compareTo(org1);
			}
		});
	}

}
