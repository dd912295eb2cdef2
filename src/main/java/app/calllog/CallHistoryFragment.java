/*
 * Shows the core's call history as one row per remote SIP address, with per-row call counts, and
 * lets the user open a call's details, call back, or delete history in an edit mode. onResume and
 * reloadCallLogs read the core logs and keep the first log for each remote URI in uniqueLogs,
 * while allAddresses keeps one entry per log for the counts. updateEmptyState then switches
 * between the empty views and the list, and CallLogAdapter binds rows from callLogs. In edit mode,
 * row checkboxes mirror the ListView's checked state, and deleting removes every core log whose
 * address matches a checked row, then reloads. The fragment listens for EventDispatcher refreshes
 * only between onResume and onPause.
 */
package app.calllog;

import android.Manifest;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.account.FragmentType;
import session.UserSession;
import app.sip.contact.ContactLookup;
import app.sip.contact.EventDispatcher;
import app.sip.contact.Refreshable;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.linphone.core.Address;
import org.linphone.core.Call.Dir;
import org.linphone.core.Call.Status;
import org.linphone.core.CallLog;
import org.lanvolia.CoreHolder;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;
import org.lanvolia.RoundedImageView;
import org.lanvolia.utils.StringUtils;

/**
 * Screen listing one row per remote address, with a count of all calls with that address, plus an
 * edit mode for multi-select deletion. It re-reads the list on refresh events only while it is the
 * current fragment.
 */
public class CallHistoryFragment extends Fragment implements OnClickListener, OnItemClickListener, Refreshable {
	private LinearLayout noCallHistoryLayout,editBar,topBar;
	private ListView historyList;
	private TextView noMissedCallText,editButton,cancelButton,selectAllButton,deselectAllButton,recordingsButton;
	private ImageView deleteButton,backButton;
	/**
	 * Rows the adapter reads; after a reload this is the same object as uniqueLogs, so clearing
	 * either one empties both.
	 */
	private List<CallLog> callLogs;
	private boolean editMode,missedOnly;
	private LayoutInflater inflater;
	private UserSession account;
	/**
	 * Remote URIs that already have a row during a scan; a row is added only for a URI not yet in
	 * this list.
	 */
	ArrayList<String> seenAddresses;
	/**
	 * One remote URI per core log, in core order with duplicates kept, so Collections.frequency
	 * over it gives a row's call count.
	 */
	ArrayList<String> allAddresses = new ArrayList<String>();
	ContactLookup contactHelper;
	List<CallLog> uniqueLogs = new ArrayList<CallLog>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept for CallLogAdapter.getView, which inflates row layouts with it.
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.history_2,container, false);
		account = UserSession.getInstance();
		seenAddresses = new ArrayList<String>();
		seenAddresses.add("");
		contactHelper = new ContactLookup();

		noCallHistoryLayout = (LinearLayout) view.findViewById(R.id.no_call_history);
		noMissedCallText = (TextView) view.findViewById(R.id.no_missed_call_history);
		historyList = (ListView) view.findViewById(R.id.history_list);
		// Row taps reach onItemClick, which only acts in edit mode.
		historyList.setOnItemClickListener(this);

		deleteButton = (ImageView) view.findViewById(R.id.delete);
		deleteButton.setOnClickListener(this);
		editBar = (LinearLayout)view.findViewById(R.id.edit_list_call_histroy);

		topBar = (LinearLayout)view.findViewById(R.id.top_bar);
		cancelButton = (TextView) view.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(this);

		backButton = (ImageView) view.findViewById(R.id.gobackToDialerPad);
		backButton.setOnClickListener(this);

		selectAllButton = (TextView) view.findViewById(R.id.select_all);
		selectAllButton.setOnClickListener(this);

		deselectAllButton = (TextView) view.findViewById(R.id.deselect_all);
		deselectAllButton.setOnClickListener(this);

		missedOnly = false;

		editButton = (TextView) view.findViewById(R.id.edit);
		editButton.setOnClickListener(this);
		
		recordingsButton = (TextView) view.findViewById(R.id.txt_recordings);
		recordingsButton.setOnClickListener(this);

		return view;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getView sets each checkbox from historyList.isItemChecked, so redrawing after the
		// ListView toggles a row keeps the boxes in step with the checked state.
		if (editMode) {
			((BaseAdapter) historyList.getAdapter()).notifyDataSetChanged();
		}
	}
	/**
	 * Runs on each updateEmptyState, so when missedOnly is set the list is cut to missed calls
	 * before emptiness is tested.
	 */
	private void filterMissedLogs() {
		if (missedOnly) {
			List<CallLog> missedCalls = new ArrayList<CallLog>();
			for (CallLog log : callLogs) {
				if (log.getStatus() == Status.Missed) {
					missedCalls.add(log);
				}
			}
			callLogs = missedCalls;
		}
	}
	/**
	 * Incoming calls are keyed by the caller and outgoing ones by the callee, using the URI only,
	 * so logs that differ only in display name share one row.
	 */
	private String remoteAddress(CallLog log) {
		Address address = log.getDir() == Dir.Incoming ? log.getFromAddress() : log.getToAddress();
		return address.asStringUriOnly();
	}
	/**
	 * Checks or unchecks every adapter position in the ListView; rows redraw their checkboxes from
	 * this state.
	 */
	private void setAllChecked(boolean value) {
		for (int i = 0; i < historyList.getAdapter().getCount(); i++) {
			historyList.setItemChecked(i, value);
		}
	}

	
	@Override
	public void onClick(View v) {
		// Select-all, deselect-all and cancel return early, as does delete; back-to-dialer,
		// recordings and edit fall through to the list rebuild below.
		int id = v.getId();
		if (id == R.id.select_all) {
			deselectAllButton.setVisibility(View.VISIBLE);
			selectAllButton.setVisibility(View.GONE);
			// Enables delete before the rows are checked, because updateDeleteButton(true) does
			// not count checked rows.
			updateDeleteButton(true);
			setAllChecked(true);
			return;
		}else if (id == R.id.deselect_all) {
			deselectAllButton.setVisibility(View.GONE);
			selectAllButton.setVisibility(View.VISIBLE);
			// Passing false disables delete only once getCheckedCount is zero, so it runs after
			// the visibility swap but relies on the checks being cleared.
			updateDeleteButton(false);
			setAllChecked(false);
			return;
		}
		else if (id == R.id.cancel) {
			exitEditMode();
			// Cancel rebuilds the adapter so rows redraw without checkboxes now that editMode is
			// false.
			if (!updateEmptyState()) {
				historyList.setAdapter(new CallLogAdapter(getActivity()));
			}
			return;
		}
		else if (id == R.id.gobackToDialerPad) {
			LinphoneActivity.instance().displayDialer();
		}

		if (id == R.id.delete) {
			// Pressing delete with nothing checked just leaves edit mode without a dialog.
			if (historyList.getCheckedItemCount() == 0) {
				exitEditMode();
				return;
			}
			final Dialog dialog = LinphoneActivity.instance().createConfirmDialog(getString(R.string.delete_text));
			Button delete = (Button) dialog.findViewById(R.id.dialog_delete_button);
			Button cancel = (Button) dialog.findViewById(R.id.dialog_cancel_button);
			delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteSelectedLogs();
					dialog.dismiss();
					exitEditMode();
					// Reloads after deletion, so rows and counts come from what the core still
					// holds.
					reloadCallLogs();
				}
			});
			cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					exitEditMode();
				}
			});
			dialog.show();
			return;
		}
		else if (id == R.id.txt_recordings) {
            LinphoneActivity.instance().displayRecordings();
        }

		if (id == R.id.edit) {
			topBar.setVisibility(View.GONE);
			editBar.setVisibility(View.VISIBLE);
			updateDeleteButton(false);
			// editMode must be set before the adapter below is built so getView shows checkboxes
			// instead of detail buttons.
			editMode = true;
		}
		if (!updateEmptyState()) {
			// A new adapter in multiple-choice mode clears old checks; this branch is skipped when
			// updateEmptyState finds no logs.
			historyList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			historyList.setAdapter(new CallLogAdapter(getActivity()));
		}
		if (editMode) {
			deselectAllButton.setVisibility(View.GONE);
			selectAllButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * true always enables delete; false disables it only when no row is checked, and otherwise
	 * leaves it as it was.
	 */
	public void updateDeleteButton(Boolean status) {
		if (status) {
			deleteButton.setEnabled(true);
		} else if (getCheckedCount() == 0) {
			deleteButton.setEnabled(false);
		}
	}

	/**
	 * Changes only the bars and the flag; the list is redrawn without checkboxes only when the
	 * caller sets a new adapter.
	 */
	public void exitEditMode() {
		editMode = false;
		editBar.setVisibility(View.GONE);
		topBar.setVisibility(View.VISIBLE);
	}
	@Override
	public void onPause() {
		// Unregisters so refresh events stop while the fragment is not shown; onResume registers
		// again.
		EventDispatcher.getInstance().removeListener(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		EventDispatcher.getInstance().addListener(this);
		if (LinphoneActivity.isInstantiated()) {
			LinphoneActivity.instance().selectMenu(FragmentType.HISTORY_LIST);
			LinphoneActivity.instance().updateNavigationState();
			// Shows a missed-call count of zero once history is open.
			LinphoneActivity.instance().displayMissedCalls(0);

		}
		// Keeps only the first log seen for each remote address in uniqueLogs, while allAddresses
		// keeps every remote address so rows can show a total. For example, logs with A, B, A give
		// rows [A, B], and A's count is 2.
		allAddresses.removeAll(allAddresses);
		seenAddresses.removeAll(seenAddresses);
		uniqueLogs.removeAll(uniqueLogs);
		// Takes a fresh snapshot of the core's call logs on each resume.
		callLogs = Arrays.asList(CoreHolder.getCore().getCallLogs());

		for (int i = 0; i < callLogs.size();i++){
			CallLog log = callLogs.get(i);
			String thisAddress = remoteAddress(log);
			allAddresses.add(thisAddress);
			if(!seenAddresses.contains(thisAddress)){
				uniqueLogs.add(log);
				seenAddresses.add(thisAddress);
			}
		}
		// From here on the adapter's rows and uniqueLogs are the same list object.
		callLogs = uniqueLogs;
		if (!updateEmptyState()) {
			historyList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			historyList.setAdapter(new CallLogAdapter(getActivity()));
		}

	}
	/**
	 * Returns true when the list is empty, with the empty layout shown and edit disabled; callers
	 * build a new adapter only on false.
	 */
	private boolean updateEmptyState() {
		filterMissedLogs();
		if (callLogs.isEmpty()) {
			// The missed-only hint shows only when filtering; noCallHistoryLayout shows for any
			// empty list.
			if (missedOnly) {
				noMissedCallText.setVisibility(View.VISIBLE);
			}
			noCallHistoryLayout.setVisibility(View.VISIBLE);
			historyList.setVisibility(View.GONE);
			editButton.setEnabled(false);
			return true;
		} else {
			noCallHistoryLayout.setVisibility(View.GONE);
			noMissedCallText.setVisibility(View.GONE);
			historyList.setVisibility(View.VISIBLE);
			editButton.setEnabled(true);
		}
		return false;
	}
	
	/**
	 * Repeats the grouping done in onResume, used after deletion so rows and counts match the
	 * core.
	 */
	public void reloadCallLogs(){
		// Empties the current row list before it is replaced by a fresh core snapshot.
		callLogs.removeAll(callLogs);
		allAddresses.removeAll(allAddresses);
		seenAddresses.removeAll(seenAddresses);
		uniqueLogs.removeAll(uniqueLogs);
		callLogs = Arrays.asList(CoreHolder.getCore().getCallLogs());

	     
		for (int i = 0; i < callLogs.size();i++){
			CallLog log = callLogs.get(i);
			String thisAddress = remoteAddress(log);
			allAddresses.add(thisAddress);
			if(!seenAddresses.contains(thisAddress)){
				uniqueLogs.add(log);
				seenAddresses.add(thisAddress);
			}
		}
		callLogs = uniqueLogs;
		if (!updateEmptyState()) {
			historyList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			historyList.setAdapter(new CallLogAdapter(getActivity()));
		}
	}

	/**
	 * Deletes from the core directly, and the caller reloads afterwards to rebuild the rows.
	 */
	private void deleteSelectedLogs() {
		// Holds the adapter's row count, not the checked count; row i maps to callLogs index i.
		int checked = historyList.getAdapter().getCount();
		ArrayList<Integer> deletedIDs = new ArrayList<>();
		List<CallLog> logs = Arrays.asList(CoreHolder.getCore().getCallLogs());

		// A checked row stands for every call with its remote address, so this collects the index of
		// each matching core log. Checking rows for A and B, when the core holds A, B, A, collects
		// 0, 2, 1.
		for (int i = 0; i < checked; i++) {
			if (historyList.isItemChecked(i)) {
				String checkedTelAdd = remoteAddress(callLogs.get(i));
				for (int a = 0; a<logs.size(); a++){
					if (remoteAddress(logs.get(a)).equals(checkedTelAdd)){
						deletedIDs.add(a);
					}
				}
			}
		}
		
		// Walks the collected indices from last to first and removes each matching log object from
		// the snapshot taken above; with 0, 2, 1 collected it removes logs 1, 2, then 0.
		for (int i = 0; i < deletedIDs.size(); i++) {
			CoreHolder.getCore().removeCallLog(logs.get(deletedIDs.get(deletedIDs.size() - (i+1))));
		}
	}
	/**
	 * Counts checked positions over all adapter rows; returns 0 for an empty list.
	 */
	public int getCheckedCount() {
		int count = 0;
		int all = historyList.getAdapter().getCount();
		for (int i = 0; i< all; i++) {
			if (historyList.isItemChecked(i)) {
				count++;
			}
		}
		return count;
	}
	/**
	 * Opens the first entry in callLogs, keyed by the caller for incoming calls and the callee for
	 * outgoing ones, or an empty fragment when there are no rows.
	 */
	public void openLatestCall() {
		if (callLogs != null && callLogs.size() > 0) {
			if ((callLogs.get(0)).getDir() == Dir.Incoming) {
					LinphoneActivity.instance().displayHistoryDetail((callLogs.get(0)).getFromAddress().toString(), callLogs.get((0)));
			}else{
					LinphoneActivity.instance().displayHistoryDetail((callLogs.get(0)).getToAddress().toString(), callLogs.get((0)));
			}
		} else {
			LinphoneActivity.instance().displayEmptyFragment();
		}
	}

	@Override
	public void refresh() {
		
		// Ignores refresh events unless history is the current fragment.
		if (!LinphoneActivity.isInstantiated() || LinphoneActivity.instance().getCurrentFragment() != FragmentType.HISTORY_LIST) {
			return;
		}
		
		CallLogAdapter adapter = (CallLogAdapter) historyList.getAdapter();
		if (adapter != null) {
		    // Only redraws the existing rows; it does not re-read the core logs, so new calls
		    // appear after onResume or reloadCallLogs.
		    adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Reads the fragment's callLogs, allAddresses and editMode on each bind, so changing them and
	 * notifying or replacing the adapter updates the rows.
	 */
	class CallLogAdapter extends BaseAdapter {
		public CallLogAdapter(Context context) {
		}

		@Override
		public int getCount() {
			return callLogs.size();
		}

		@Override
		public Object getItem(int position) {
			return callLogs.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the row position as its id, matching the ListView checked positions used for
			// deletion.
			return position;
		}
		/**
		 * Takes a millisecond timestamp as a string and formats it with the pattern from
		 * history_detail_date_format in an English locale.
		 */
		private String formatDate(String date) {
			final Locale mLocale = new Locale("en");
			Calendar mCalendar = Calendar.getInstance();
			mCalendar.setTimeInMillis(Long.parseLong(date));
			final SimpleDateFormat dateFormat = new SimpleDateFormat(getResources().getString(R.string.history_detail_date_format), mLocale);
			return dateFormat.format(mCalendar.getTime());
		}


		/**
		 * Caches a row's child views in the view tag so recycled rows skip findViewById.
		 */
		private class ViewHolder {
			public TextView sipUriText;
			public ImageView detailButton;
			public CheckBox checkBox;
			public RoundedImageView contactPictureView;
			public ImageView iconView;
			public TextView callDirectionText;
			public TextView noNameInitialText;
			public LinearLayout historyClickLayout;


			public ViewHolder(View view) {
				sipUriText = view.findViewById(R.id.sip_uri);
				detailButton = view.findViewById(R.id.detail);
				checkBox = view.findViewById(R.id.delete);
				iconView = view.findViewById(R.id.icon);
				contactPictureView = view.findViewById(R.id.contact_picture);
				noNameInitialText = view.findViewById(R.id.contact_pic_noName);
				callDirectionText = view.findViewById(R.id.callDirectionText);
				historyClickLayout = view.findViewById(R.id.history_click);
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.history_cell_2, parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}


			// Returns the recycled or new view unbound when there is no list to read.
			if ((callLogs == null) || (callLogs.size() < position)) return convertView;


			try{
				final CallLog log = callLogs.get(position);
				Address address = null;
				holder.sipUriText.setSelected(true);

				if (log.getDir() == Dir.Incoming) {
					address = log.getFromAddress();
					if (log.getStatus() == Status.Missed) {
						holder.iconView.setImageResource(R.drawable.call_status_missed);
					} else {
						holder.iconView.setImageResource(R.drawable.call_status_incoming);
					}
				} else {
					address = log.getToAddress();
					holder.iconView.setImageResource(R.drawable.call_status_outgoing);
				}

				// Used both as the grouping key for the count and as the address opened by the
				// detail button.
				String sipUri = address.asStringUriOnly();
				// Without contact permission the row shows the user part of the URI and a
				// placeholder initial; with it, the contact list is searched by username.
				if (getActivity().getPackageManager().checkPermission(Manifest.permission.READ_CONTACTS, getActivity().getPackageName()) != PackageManager.PERMISSION_GRANTED) {
					//show just the sip addresses
					String cleanID;
					String name = "IIII";
					//in case the user does not accept reading contacts permission

					if (!sipUri.contains("sip:") && !sipUri.contains("@")) {
						cleanID = sipUri;
					} else {
						cleanID = sipUri.substring(sipUri.indexOf(":") + 1, sipUri.indexOf("@"));
						if (cleanID.contains("%20")) {
							cleanID = cleanID.replace("%20","");
						}

					}
					holder.sipUriText.setText(cleanID);

					holder.contactPictureView.setVisibility(View.GONE);
					holder.noNameInitialText.setVisibility(View.VISIBLE);

					String newColor = new ContactLookup().getAvatarColor(31);
					ShapeDrawable oval = new ShapeDrawable();
					oval.setShape(new OvalShape());
					oval.getPaint().setColor(Color.parseColor(newColor));
					holder.noNameInitialText.setBackgroundDrawable(oval);
					holder.noNameInitialText.setText(String.valueOf(name.charAt(0)).toUpperCase());

					// Counts the calls with the row's remote address URI.
					String currentTelAdd = sipUri;
					int all = Collections.frequency(allAddresses, currentTelAdd);
					// The start date is treated as seconds and scaled to milliseconds for
					// formatDate, so 1 becomes "1000".
					String date = String.valueOf(log.getStartDate() * 1000);
					String callDirectionValue = formatDate(date);

					// Prefixes the row's call count and turns every hyphen in the formatted date
					// into "at", giving "(2) " followed by the date.
					holder.callDirectionText.setText(("(" + all + ") " +callDirectionValue).replace("-","at"));

					String myDomain = account.getAccountDomain(0);
				} else {
					// A null result means no matching contact; otherwise the string holds the
					// name, the marker "picUrl", then a photo URI or "no_pic".
					String contactInfo = contactHelper.findContactPhoto(address.getUsername(), getActivity());
					String contactPhoto;
					String contactName;
					if (contactInfo == null) {
						if (StringUtils.hasText(sipUri)) {
							String shortenedName = address.getUsername();
							holder.sipUriText.setText(shortenedName);
						} else {
							holder.sipUriText.setText(sipUri);
						}
						String name = "IIII";
						holder.contactPictureView.setVisibility(View.GONE);
						holder.noNameInitialText.setVisibility(View.VISIBLE);
						if (contactInfo == null) {
							name = "IIII";
						} else {
							name = "";
						}

						String newColor = contactHelper.getAvatarColor(31);

						ShapeDrawable oval = new ShapeDrawable();
						oval.setShape(new OvalShape());
						oval.getPaint().setColor(Color.parseColor(newColor));
						holder.noNameInitialText.setBackgroundDrawable(oval);
						holder.noNameInitialText.setText(String.valueOf(name.charAt(0)).toUpperCase());

					}else {

						contactPhoto = contactInfo.substring(contactInfo.indexOf("picUrl") + 6);
						contactName = contactInfo.substring(0, contactInfo.indexOf("picUrl"));

						if (StringUtils.hasText(contactName)) {
							String shortenedName = contactName;
							holder.sipUriText.setText(shortenedName);
						} else {
							holder.sipUriText.setText(sipUri);
						}

						if (!contactPhoto.equals("no_pic")) {

							holder.contactPictureView.setVisibility(View.VISIBLE);
							holder.noNameInitialText.setVisibility(View.GONE);

							Bitmap contactMap = null;
							try {
								// If the image cannot be read, contactMap stays null and the view
								// keeps whatever image it held before.
								contactMap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), Uri.parse(contactPhoto));
							} catch (IOException e) {
							}
							if (contactMap != null) {
								holder.contactPictureView.setImageBitmap(contactMap);
							}
						} else {

							holder.contactPictureView.setVisibility(View.GONE);
							holder.noNameInitialText.setVisibility(View.VISIBLE);

							String name = contactName;
							if (name == null) {
								name = "VV";
							}

							// The avatar colour is picked from the name's length and the initial
							// is the name's first character, upper-cased.
							String newColor = contactHelper.getAvatarColor(name.length());

							ShapeDrawable oval2 = new ShapeDrawable();
							oval2.setShape(new OvalShape());
							oval2.getPaint().setColor(Color.parseColor(newColor));
							holder.noNameInitialText.setBackgroundDrawable(oval2);
							holder.noNameInitialText.setText(String.valueOf(name.charAt(0)).toUpperCase());
						}
					}
						// Counts the full address URI against allAddresses, which holds
						// the remote address of each log.
						int all = Collections.frequency(allAddresses, sipUri);
						String date = String.valueOf(log.getStartDate() * 1000);
						String callDirectionValue = formatDate(date);

						holder.callDirectionText.setText(("(" + all + ") " +callDirectionValue).replace("-","at"));
				}
				if (editMode) {

					// Removes the call-on-tap listener so tapping a row in edit mode does not
					// place a call.
					holder.historyClickLayout.setOnClickListener(null);
					holder.checkBox.setVisibility(View.VISIBLE);
					// The listener is set before setChecked below, so restoring a recycled box
					// calls this listener and writes the same state back to the ListView.
					holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							historyList.setItemChecked(position, isChecked);
							// Each change updates the select/deselect toggle and the delete
							// button: all rows checked shows deselect-all, none shows select-all,
							// and anything between shows select-all with delete enabled.
							if (getCheckedCount() == getCount()) {
								deselectAllButton.setVisibility(View.VISIBLE);
								selectAllButton.setVisibility(View.GONE);
								updateDeleteButton(true);
							} else if (getCheckedCount() == 0) {
								deselectAllButton.setVisibility(View.GONE);
								selectAllButton.setVisibility(View.VISIBLE);
								updateDeleteButton(false);
							} else {
								deselectAllButton.setVisibility(View.GONE);
								selectAllButton.setVisibility(View.VISIBLE);
								updateDeleteButton(true);
							}
						}
					});
					holder.detailButton.setVisibility(View.INVISIBLE);

					if (historyList.isItemChecked(position)) {
						holder.checkBox.setChecked(true);
					} else {
						holder.checkBox.setChecked(false);
					}
				}
				else { // Not edit mode
					holder.checkBox.setVisibility(View.GONE);
					holder.detailButton.setVisibility(View.VISIBLE);
					final String finalSipUri = sipUri;
					final CallLog finalCallLog = log;
					holder.detailButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (LinphoneActivity.isInstantiated()) {
								// Clears the shared lists before leaving for the detail screen;
								// onResume rebuilds them on return.
								callLogs.removeAll(callLogs);
								allAddresses.removeAll(allAddresses);
								seenAddresses.removeAll(seenAddresses);
								uniqueLogs.removeAll(uniqueLogs);
								LinphoneActivity.instance().displayHistoryDetail(finalSipUri, finalCallLog);
							}
						}
					});

					holder.historyClickLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (LinphoneActivity.isInstantiated()) {
								try {
									// Reads the log at this row's position at tap time, from the
									// list as it is then.
									CallLog callLog = (CallLog) callLogs.get(position);
									Address address1;
									if (callLog.getDir() == Dir.Incoming) {
										address1 = callLog.getFromAddress();
									} else {
										address1 = callLog.getToAddress();

									}
									
									// Check permission here
									if (getActivity().getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, getActivity().getPackageName()) != PackageManager.PERMISSION_GRANTED) {
										// Without microphone permission it asks for it and shows
										// the dialer instead of calling.
										LinphoneActivity.instance().requestRecordAudioPermission();
										LinphoneActivity.instance().displayDialer();
										
									} else {
										if (address1 != null) {
											String sipUri = address1.asStringUriOnly().replace("sip:", "");
											String myDomain = account.getAccountDomain(0);
											sipUri = sipUri.replace("@"+ myDomain, "");
											// start the phone call
											LinphoneActivity.instance().callAddress(sipUri, address1.getDisplayName());
											// Clears the shared lists after starting the call;
											// onResume rebuilds them.
											callLogs.removeAll(callLogs);
											allAddresses.removeAll(allAddresses);
											seenAddresses.removeAll(seenAddresses);
											uniqueLogs.removeAll(uniqueLogs);
										}
									}

								} catch (Exception e) {
								}
							}
						}
					});
				}
			}catch(Exception e){
			}
			
			// Exceptions while binding are discarded, so the view is returned with whatever was
			// bound before the failure.
			return convertView;
		}
	}
}
