/*
 * Shows the call history for one SIP address: onCreateView collects the positions of the core's
 * call logs whose destination matches the "SipUri" argument and keeps the last match's address.
 * That address drives everything else: the header (contact name, photo or a coloured initial), the
 * single control row with call and chat actions, and the list. The list adapter turns each stored
 * position back into a log to show its date and duration. Call and dial actions check the
 * record-audio permission first and request it instead of calling when it is missing.
 */
package app.calllog;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.linphone.core.Address;
import org.linphone.core.CallLog;
import org.lanvolia.CoreHolder;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;
import org.lanvolia.RoundedImageView;
import org.lanvolia.utils.StringUtils;

import app.rates.CountryNameResolver;
import app.sip.contact.ContactLookup;
import session.UserSession;

public class CallDetailFragment extends Fragment implements View.OnClickListener{
	private TextView backLabel,contactNameView, contactInitialView;
	ViewGroup contactContainer;
	/**
	 * Replaced in onCreateView by a fixed-size view of the core's log array; the adapter reads it
	 * through the positions stored in callLogIndexes, so both must come from the same onCreateView
	 * call.
	 */
	List<CallLog> callLogs = new ArrayList<CallLog>();
	/**
	 * Positions in callLogs, kept as decimal strings and parsed back to int by the adapter.
	 */
	ArrayList<String> callLogIndexes  = new ArrayList<String>();
	ListView callDetailList;
	Address address;
	String[] positions;
	private View contentView;
	CountryNameResolver countryResolver ;
	Runnable phoneCheckTask;
	private RoundedImageView contactPicture;
	String sipUri;
	String userName;
	View rootView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {	
		
		sipUri = getArguments().getString("SipUri");
		userName = getArguments().getString("userNameOrNum");
		contentView = inflater.inflate(R.layout.history_detail, container, false);
		callLogs = Arrays.asList(CoreHolder.getCore().getCallLogs());

	
		// At least one log must match sipUri, because address is used without a null check from
		// the contact lookup onward; with several matches the last one's address is kept.
		for (int i = 0; i < callLogs.size(); i++) {
			CallLog callLog = callLogs.get(i);
			if (callLog.getToAddress().asStringUriOnly().equals (sipUri)) {
				callLogIndexes.add(String.valueOf(i));
				address = callLog.getToAddress();
			}
		}

		ContactLookup contactLookup = new ContactLookup();
		
		backLabel = (TextView) contentView.findViewById(R.id.backToContact);
		backLabel.setOnClickListener(this);
		callDetailList= (ListView) contentView.findViewById(R.id.call_detail_list);
		contactNameView =(TextView) contentView.findViewById(R.id.contactName);
		contactContainer = (ViewGroup) contentView.findViewById(R.id.getToContact);
		contactContainer.setOnClickListener(this);
		contactInitialView = (TextView) contentView.findViewById(R.id.contact_pic_noName);
		contactPicture = (RoundedImageView) contentView.findViewById(R.id.conPic2);
		// The returned string is null when no contact is found; otherwise it holds the name, the
		// "picUrl" marker and the picture URI, split apart in the else branch.
		String  callInfo = contactLookup.findContactPhoto(address.getUsername(), getActivity());
		
		userName = callInfo;
		if (userName == null) {

			// With a non-empty sipUri the header shows the address's user part; otherwise it falls
			// back to the raw sipUri.
			if (StringUtils.hasText(sipUri)) {
				contactNameView.setText(address.getUsername());
			} else {
				contactNameView.setText(sipUri);
			}

			contactPicture.setVisibility(View.GONE);
			contactInitialView.setVisibility(View.VISIBLE);
		
			
			// userName is always null on this branch, so the initial shown is the first character
			// of this placeholder, upper-cased.
			String initials = userName == null ? "IIII" : "";
			ShapeDrawable shap = new ShapeDrawable();
			shap.setShape(new OvalShape());
			String args = contactLookup.getAvatarColor(31);

			shap.getPaint().setColor(Color.parseColor(args));

			contactInitialView.setBackgroundDrawable(shap);
			contactInitialView.setText(String.valueOf(initials.charAt(0)).toUpperCase());
			contactContainer.setVisibility(View.VISIBLE);

		} else {
			
			// The contact info holds the name followed by "picUrl" and the picture URI
			String picUrlArg = userName.substring(userName.indexOf("picUrl")+6);
			// For example, "AnnpicUrlno_pic" gives the name "Ann" and the picture argument
			// "no_pic".
			userName = userName.substring(0,userName.indexOf("picUrl"));
			
			// The contact name is shown only when the logged address carries a display name;
			// otherwise the header shows sipUri.
			if (StringUtils.hasText(address.getDisplayName())) {
				contactNameView.setText(userName);
			} else {
				contactNameView.setText(sipUri);
			}
			
			if (!picUrlArg.equals("no_pic")) {
				contactPicture.setVisibility(View.VISIBLE);
				contactInitialView.setVisibility(View.GONE);
				Bitmap bitmap = null;
		
				try {
					// A failed load is ignored: the picture view stays visible with no bitmap set
					// and the initial view stays hidden.
					bitmap  = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), Uri.parse(picUrlArg));
				} catch (IOException e) {
				}
				if (bitmap!=null) {
					contactPicture.setImageBitmap(bitmap);
				}
			} else {
				contactPicture.setVisibility(View.GONE);
				contactInitialView.setVisibility(View.VISIBLE);
				
				if (userName==null) {
					userName = "VV";
				}
				ShapeDrawable shap = new ShapeDrawable();
				shap.setShape(new OvalShape());
				// The avatar colour depends only on the name's length, so names of the same length
				// share a colour.
				String args =contactLookup.getAvatarColor(userName.length());
				
				shap.getPaint().setColor(Color.parseColor(args));

				contactInitialView.setBackgroundDrawable(shap);
				contactInitialView.setText(String.valueOf(userName.charAt(0)).toUpperCase());
			}
			
		}
		// positions holds the same strings in the same order as callLogIndexes, so a list position
		// indexes both alike.
		positions = new String[callLogIndexes.size()];
		positions = callLogIndexes.toArray(positions);
		CallDetailAdapter callDetailAdapter = new CallDetailAdapter(getActivity(), android.R.layout.simple_list_item_1, R.id.custTxtView, positions);
		callDetailList.setAdapter(callDetailAdapter);
		
		// The root view must be focusable and focused to receive key events, so the back key
		// reaches the listener below.
		contentView.setFocusableInTouchMode(true);
	    contentView.requestFocus();
	    contentView.setOnKeyListener(new View.OnKeyListener() {	        
	        @Override
	        public boolean onKey( View v, int keyCode, KeyEvent event )
	        {
	            if( keyCode == KeyEvent.KEYCODE_BACK )
	            {
	                // Only the key-down event pops the back stack and is consumed; key-up and
	                // other keys return false and pass on.
	                if(event.getAction() == KeyEvent.ACTION_DOWN){
	                	getFragmentManager().popBackStackImmediate();		
	                	return true;
	                }
	            }
	            return false;
	        }
	    });
		
		rootView = contentView;
		TableLayout controls = (TableLayout) rootView.findViewById(R.id.controls);
		// The table is emptied first so it ends up holding only the one row added at the end of
		// this method.
		controls.removeAllViews();
		LayoutInflater layoutInflater  = (LayoutInflater) inflater;
		View view = layoutInflater.inflate(R.layout.contact_control_row2, null);
		
		TextView numView = (TextView) view.findViewById(R.id.numeroOrAddress);
		ImageView dial = (ImageView) view.findViewById(R.id.dialIcon);
		TextView rateNum = (TextView) view.findViewById(R.id.rate_number);
		TextView flagCon = (TextView) view.findViewById(R.id.conFlagDefault);
		ViewGroup ll = (ViewGroup) view.findViewById(R.id.contryLinearLayout);
		ll.setVisibility(view.GONE);
		TextView rateSms = (TextView) view.findViewById(R.id.smsRateForNum);
		ImageView chat = (ImageView) view.findViewById(R.id.start_chat);
		TextView boder = (TextView) view.findViewById(R.id.boder1);
		boder.setVisibility(view.GONE);
		
		numView.setText(address.getUsername());
		numView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					// Without the record-audio permission the tap asks for it and places no call;
					// the user must tap again once it is granted.
					if (getActivity().getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, getActivity().getPackageName()) != PackageManager.PERMISSION_GRANTED) {
						LinphoneActivity.instance().requestRecordAudioPermission();
					} else {
						LinphoneActivity.instance().callAddress(address.getUsername(), address.getDisplayName());
					}

			}
		});
		
		dial.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    if (getActivity().getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO,getActivity().getPackageName()) != PackageManager.PERMISSION_GRANTED) {
			    	LinphoneActivity.instance().requestRecordAudioPermission();
			    	
			    } else {
			    	LinphoneActivity.instance().callAddress(address.getUsername(), address.getDisplayName());
			    }
			}
		});
		
		chat.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UserSession session = UserSession.getInstance();
				// Both URIs use the first account's domain, in the form "sip:user@domain": the
				// sender is the first account's username, the peer is the logged address's user
				// part.
				LinphoneActivity.instance().startChat("sip:"+session.getAccountUsername(0)+"@"+session.getAccountDomain(0), "sip:"+address.getUsername()+"@"+session.getAccountDomain(0), null);
				
			}
		});

		final Handler handler = new Handler();
		// The runnable is started on a new thread, but its body is posted to a Handler created in
		// onCreateView on the main thread, so the lookup itself runs there.
		phoneCheckTask = new Runnable() {
			private long startTime = System.currentTimeMillis();
			public void run() {
				handler.post(new Runnable() {

					@Override
					public void run() {

						countryResolver = new CountryNameResolver(getActivity());

						// Every non-digit is removed, so "+44 20" becomes "4420".
						String num = address.getUsername().replaceAll("\\D+","");
						SharedPreferences settings = getActivity().getSharedPreferences("get_contry_name", 0);
						String userAppConId = settings.getString("country_code", "N/A");

						num = num.replaceAll("[^+\\d]","");
						// Nothing is done when no country code was saved, or when the saved value
						// is "N/A" or empty.
						if (!userAppConId.equals("N/A") && !userAppConId.equals("")) {
							if (num.length() > 3) {

								// For an "011" prefix with saved code 1, 44 or 61, the prefix is
								// dropped and the saved code is prepended unless the rest already
								// starts with it; for example "01144207" with "44" gives "44207".
								if (num.substring(0, 3).equals("011")) {
									String countryCode = num.replace(num.substring(0, 3), "");
									if (userAppConId.equals("1") || userAppConId.equals("44") || userAppConId.equals("61")) {
										countryCode = countryCode.startsWith(userAppConId) ? countryCode : userAppConId + countryCode;
									} else countryCode = num.replace(num.substring(0, 1), userAppConId);

								} else if (num.length() > 2 && num.substring(0, 2).equals("00")) {
									// For a "00" prefix the prefix is dropped and the saved code
									// is prepended unless already present.
									String countryCode = num.replace(num.substring(0, 2), "");
									countryCode = countryCode.startsWith(userAppConId) ? countryCode : userAppConId + countryCode;
								} else if (num.length() > 2 && num.substring(0, 1).equals("+")) {
									num = num.replaceAll("\\D+", "");
									String countryCode = num.substring(0, userAppConId.length()).equals(userAppConId) ? num : userAppConId + num;

								} else if (num.length() > 2 && num.substring(0, 1).equals("0")) {
									num = num.replaceAll("\\D+", "");
									String countryCode = num.replace(num.substring(0, 1), userAppConId);
								}

							}
						}
					}
				});
			}
		};
		new Thread(phoneCheckTask).start();

		controls.addView(view);

		int flPosition = Collections.frequency(callLogIndexes, "");

		return contentView;
	}
	
	@Override
	public void onClick(View v) {
		// Views are told apart by id; the header back label and the contact container register
		// this listener in onCreateView.
		if (v.getId() == R.id.backToContact) {
			getFragmentManager().popBackStackImmediate();

		} else if (v.getId() == R.id.getToContact) {
			LinphoneActivity.instance().showContact(address.getUsername());
		} else if (v.getId() == R.id.dialIcon ) {
			
		    if (getActivity().getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO,getActivity().getPackageName()) != PackageManager.PERMISSION_GRANTED) {
		    	LinphoneActivity.instance().requestRecordAudioPermission();
		    	// This branch also calls the activity's follow-up hook right after asking for the
		    	// permission.
		    	LinphoneActivity.instance().afterRecordAudioPermissionRequest();
		    	
		    } else {
		    	LinphoneActivity.instance().callAddress(address.getUsername(), address.getDisplayName());
		    }
		}
	}
	
	/**
	 * startDate is a decimal string of epoch milliseconds; the pattern comes from a string
	 * resource and is formatted with an English locale.
	 */
	private String formatDate(String startDate) {

		Calendar current = Calendar.getInstance();
		current.setTimeInMillis(Long.parseLong(startDate));
		SimpleDateFormat formatter = new SimpleDateFormat(getResources().getString(R.string.history_detail_date_format), new Locale("en"));
		String formattedPickedDate = formatter.format(current.getTime());
		return formattedPickedDate;
	}
	
	private String formatDuration(int duration) {
		SimpleDateFormat formatter = new SimpleDateFormat("mm:ss", new Locale("en"));
		Calendar c = Calendar.getInstance();
		// The calendar is lenient, so extra seconds carry into minutes, and the "mm:ss" pattern
		// shows only minutes within the hour: 125 seconds gives "02:05", 3700 seconds gives
		// "01:40".
		c.set(0, 0, 0, 0, 0, duration);
		String formattedPickedDate = formatter.format(c.getTime());
		return formattedPickedDate;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the activity's navigation state each time the fragment becomes visible again.
		LinphoneActivity.instance().updateNavigationState();
	}
	
	/**
	 * Each item is a position string from callLogIndexes; the string values themselves are not
	 * displayed.
	 */
	private class CallDetailAdapter extends ArrayAdapter<String>{

		public CallDetailAdapter(Context context, int resource,
				int textViewResourceId, String[] positions) {
			super(context, resource, textViewResourceId, positions);
			
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
		
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call and the recycled convertView is not reused.
			convertView = inflater.inflate(R.layout.call_hishory_details, parent, false);
			TextView dateTime = (TextView) convertView.findViewById(R.id.call_date_time);
			TextView duration = (TextView) convertView.findViewById(R.id.duration);
			ImageView callType = (ImageView) convertView.findViewById(R.id.icon);

			
			CallLog log = callLogs.get(Integer.parseInt(callLogIndexes.get(position)));
			String formattedDuration = formatDuration(log.getDuration());
			// getStartDate is scaled by 1000 into milliseconds and passed as a string, for example
			// 1700000000 becomes "1700000000000", which formatDate parses back into a long.
			String date = String.valueOf(log.getStartDate() * 1000L);
			dateTime.setText(formatDate(date));
			duration.setText(formattedDuration);
			
			return convertView;
		}

	}

}
