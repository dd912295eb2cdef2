/*
 * Shows a four-page welcome pager that advances on a timer, with a dot indicator, a legal-terms
 * line with two tappable spans, and a continue button that starts out disabled. On creation it
 * reads a saved step name; if one exists it forwards to the matching AssistantActivity screen.
 * Only on a first visit with a network does it read a base URL from the Firebase database and run
 * IpCountryTask against it. That task saves the returned country fields in two preference files
 * and shows or hides the support-chat entry. It then starts the call-log permission check, which
 * can end by saving the device's phone number.
 */
package app.welcome;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import app.login.SupportChatLauncher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import api.ApiClient;

import org.json.JSONObject;
import org.lanvolia.R;
import org.lanvolia.assistant.AssistantActivity;
import org.lanvolia.signin_signup.CustomViewPager;
import org.lanvolia.signin_signup.LanvoliaLegalTerms;
import org.lanvolia.utils.CallRate;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import ui.BlockedIpDialog;
import ui.NetworkUnreachableDialog;

public class WelcomeFragment extends Fragment implements View.OnClickListener {
  private WelcomeSlideAdapter adapter;
  CustomViewPager slideViewPager;

  TextView continueButton;
  LinearLayout dotLayout;
  LinearLayout supportChatLayout;
  /**
   * Rebuilt as a fresh array of four views on every updateDots call, so it only ever holds the
   * current indicator row.
   */
  ImageView[] dots;
  TextView legalTermsText;
  String lastActivity;
  /**
   * Base URL read from the database's initUrl child; the country task posts to it and the
   * support-chat launcher reuses it, so it stays null until the database answers.
   */
  String initUrl;
  DatabaseReference database;
  ValueEventListener dbListener;
  private LottieAnimationView loadingView;
  /**
   * Index of the selected slide, shared by updateDots, which sets it on each page selection, and
   * the timer runnable, which advances it; 4 appears only briefly before the runnable wraps it to
   * 0.
   */
  int currentPage = 0;
  Timer slideTimer;
  /**
   * Milliseconds before the first automatic slide change and between later changes.
   */
  final long initialDelay = 500;
  final long pagePeriod = 3000;

  /**
   * Raw reply from the country request, written on the background thread and parsed in
   * onPostExecute; null means no reply was received.
   */
  public String countryResponse;
  public IpCountryTask countryTask;

  public WelcomeFragment() {}

  /**
   * Keeps the dot row and currentPage in step with each page selection.
   */
  CustomViewPager.PageChangeListener pageListener =
      new CustomViewPager.PageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageScrollStateChanged(int state) {}

        @Override
        public void onPageSelected(int position) {
          // Page Changed Listener
          updateDots(position);
        }
      };

  /**
   * Request code sent with every permission request made by askForPermissions.
   */
  private static final int PERMISSIONS_REQUEST = 1;
  private String callLogPermission = Manifest.permission.READ_CALL_LOG;

  /**
   * This method is for identifying the right permissions for smooth access of call log details.
   */
  private boolean askForPermissions(boolean includeNotifications) {
    // Collects only the permissions not yet granted; if any are missing it requests them all in
    // one dialog and returns false, otherwise it returns true, so the user's answer is not known
    // when it returns.
    int readPhoneStatePermission =
            ContextCompat.checkSelfPermission(
                    getActivity(), android.Manifest.permission.READ_PHONE_STATE);
    int readCallLogPermission =
            ContextCompat.checkSelfPermission(
                    getActivity(), android.Manifest.permission.READ_CALL_LOG);

    List<String> listPermissionsNeeded = new ArrayList<String>();

    if (readPhoneStatePermission != PackageManager.PERMISSION_GRANTED) {
        listPermissionsNeeded.add(android.Manifest.permission.READ_PHONE_STATE);
    }
    if (readCallLogPermission != PackageManager.PERMISSION_GRANTED) {
        listPermissionsNeeded.add(android.Manifest.permission.READ_CALL_LOG);
    }
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so requestPermission passes
    // true only on those versions.
    if (includeNotifications) {
      int notificationPerm =
              ContextCompat.checkSelfPermission(
                      getActivity(), Manifest.permission.POST_NOTIFICATIONS);
      if (notificationPerm != PackageManager.PERMISSION_GRANTED) {
          listPermissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS);
      }
    }

    if (!listPermissionsNeeded.isEmpty()) {
      // request for the relevant permissions
        ActivityCompat.requestPermissions(
              getActivity(),
              listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
              PERMISSIONS_REQUEST);
      return false;
    }

    return true;
  }

  /**
   * Before API 23 (M) permissions are granted at install time, so any permission counts as held
   * there.
   */
  private boolean hasPermission(String permission, Context currentContext) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return ContextCompat.checkSelfPermission(currentContext, permission)
          == PackageManager.PERMISSION_GRANTED;
    }

    return true;
  }

  /**
   * Saves the SIM's own number under mNumber in SaveUserDetails as calling code plus national
   * digits; any failure, such as a missing permission, no number on the SIM or a number shorter
   * than the code, is swallowed and nothing is saved.
   */
  private void readPhoneNumber() {

    try {
      TelephonyManager telephonyManager =
          (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
      String mPhoneNumberCall = telephonyManager.getLine1Number();
      String countryName = telephonyManager.getSimCountryIso().toUpperCase();
      PhoneNumberUtil countryCodes = PhoneNumberUtil.getInstance();
      // An unrecognised region gives 0 here.
      int mCodes = countryCodes.getCountryCodeForRegion(countryName);
      mPhoneNumberCall = mPhoneNumberCall.replaceAll("\\D+", "");
      String finalnum;
      // Example: a GB SIM gives code 44, so '+44 1234 567890' becomes '441234567890', its first
      // two digits match and finalnum is '1234567890'; a number without the prefix is kept whole
      // and the code is still prepended when saving.
      String number = mPhoneNumberCall.substring(0, String.valueOf(mCodes).length());
      if (number.equals(String.valueOf(mCodes))) {
        finalnum = mPhoneNumberCall.substring(String.valueOf(mCodes).length());
      } else {
        finalnum = mPhoneNumberCall;
      }
      SharedPreferences sharedPreferences =
          getActivity().getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
      SharedPreferences.Editor sharedpreferenceEditor = sharedPreferences.edit();
      // Saved with its country code, as every other screen keeps mNumber; sign-in strips it.
      sharedpreferenceEditor.putString("mNumber", mCodes + finalnum);
      sharedpreferenceEditor.apply();
    } catch (Exception e) {
    }
  }

  private void requestPermission(String permission) {
    ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission);
    // On API 33 and above the notification permission is requested together with the phone
    // permissions; below API 23 or when detached nothing is requested.
    if (Build.VERSION.SDK_INT >= 33 && getActivity() != null) {
      askForPermissions(true);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity() != null) {
      askForPermissions(false);
    }
  }

  /**
   * Rebuilds the four dots from scratch, marks the one at position as filled and records it in
   * currentPage; position must be 0 to 3 or the array access throws.
   */
  public void updateDots(int position) {

    dots = new ImageView[4];
    dotLayout.removeAllViews();
    for (int i = 0; i < dots.length; i++) {
      // The 25 by 25 size is in raw pixels and so shrinks on denser screens, while the 4 dp margin
      // keeps a constant physical gap.
      RelativeLayout.LayoutParams imageView = new RelativeLayout.LayoutParams(25, 25);
      dots[i] = new ImageView(getActivity());
      dots[i].setImageResource(R.drawable.dot_pending);
      int maring = (int) CallRate.convertDpToPixel(getActivity(), 4);
      imageView.setMargins(maring, maring, maring, maring);
      dots[i].setLayoutParams(imageView);
      dotLayout.addView(dots[i]);
    }

    if (dots.length > 0) {
      dots[position].setImageResource(R.drawable.dot_full);
    }
      currentPage = position;
  }



  /**
   * Shows the loader and attaches a listener to the database root; when data arrives it reads
   * initUrl and starts the country task, otherwise it hides the loader and points the user to
   * email support. The listener stays attached, so each later change of the data starts another
   * task until onDestroy removes it.
   */
  public void loadCountryInfo() {
    loadingView.setVisibility(View.VISIBLE);
    database =
        FirebaseDatabase.getInstance("https://app-database.example")
            .getReference();
    ValueEventListener listener =
        new ValueEventListener() {
          @Override
          public void onCancelled(DatabaseError error) {
            loadingView.setVisibility(View.GONE);
            Toast.makeText(getActivity(), "Please contact email support.", Toast.LENGTH_SHORT)
                .show();
          }

          @Override
          public void onDataChange(DataSnapshot snapshot) {
            if (snapshot.exists()) {
              initUrl = snapshot.child("initUrl").getValue().toString();
              countryTask = new IpCountryTask(getActivity(), initUrl);
              countryTask.execute();
            } else {
              loadingView.setVisibility(View.GONE);
              Toast.makeText(getActivity(), "Please contact email support", Toast.LENGTH_SHORT)
                  .show();
            }
          }
        };
    database.addValueEventListener(listener);
    // Kept so onDestroy can detach it.
    dbListener = listener;
  }

  /**
   * Runs the country lookup: it disables continue before starting, posts the request off the main
   * thread, then saves the result and updates the UI back on the main thread.
   */
  public class IpCountryTask extends AsyncTask<Void, Void, Void> {

    Context context;

    String url;

    public IpCountryTask(Context context, String url) {
      this.context = context;
      this.url = url;
    }

    protected void onPreExecute() {
      // Continue stays unclickable until a successful parse re-enables it.
      continueButton.setClickable(false);
    }

    protected Void doInBackground(Void... voids) {



      ApiClient httpClient = new ApiClient();

      // Double-brace initialisation creates an anonymous HashMap subclass holding the two request
      // parameters.
      HashMap<String, String> param = new HashMap<String, String>() {
        {
          put("method", "iptocountrydir");
          put("returnformat", "json");
        }
      };

      try {
        // On IOException the field keeps its earlier value, which is null on a first run and leads
        // to the network dialog.
        countryResponse = httpClient.sendRequest(url, param);
      } catch (IOException e) {
        e.printStackTrace();
      }

      return null;
    }

    protected void onPostExecute(Void result) {

      if (countryResponse != null) {
        try {

          // All nine keys are required: a missing one throws JSONException and falls into the
          // catch below, skipping every preference write and leaving continue disabled.
          JSONObject jObject = new JSONObject(countryResponse);

          String country = jObject.getString("country");
          String name = jObject.getString("name");
          String prefix = jObject.getString("prefix");
          String checkSupport = jObject.getString("support");
          String apiDomainName = jObject.getString("webservice");
          String imageurl = jObject.getString("imageurl");
          String popupmessage = jObject.getString("popupmessage");
          String buttonAction = jObject.getString("buttonAction");
          String currency = jObject.getString("currency");

          // Country data goes to two preference files, SaveUserDetails with the service fields and
          // get_contry_name with the display and currency fields; both use apply, so the writes
          // finish asynchronously.
          SharedPreferences sharedPreferences =
              context.getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
          SharedPreferences.Editor sharedpreferenceEditor = sharedPreferences.edit();
          sharedpreferenceEditor.putString("country", country);
          sharedpreferenceEditor.putString("comName", name); // Country name
          sharedpreferenceEditor.putString("conNum", prefix); // Country Code
          sharedpreferenceEditor.putString("checkSupport", checkSupport); // Country check support
          // chat
          sharedpreferenceEditor.putString("apiDomainName", apiDomainName);
          sharedpreferenceEditor.putString("imageurl", imageurl);
          sharedpreferenceEditor.putString("popupmessage", popupmessage);
          sharedpreferenceEditor.putString("buttonAction", buttonAction);
          sharedpreferenceEditor.apply();
          SharedPreferences get_contry_name =
              getActivity().getSharedPreferences("get_contry_name", Context.MODE_PRIVATE);
          SharedPreferences.Editor get_contry_nameEditor = get_contry_name.edit();
          get_contry_nameEditor.putString("country", country);
          get_contry_nameEditor.putString("countryName", name); // Country name
          get_contry_nameEditor.putString("country_code", prefix); // Country Code
          get_contry_nameEditor.putString("currency", currency);
          get_contry_nameEditor.apply();

          // The permission check starts only after the country fields are saved.
          checkCallLogAccess(context);

          // A support value of 0 shows the support-chat entry; any other value hides it.
          if (checkSupport.equals("0")) {
            supportChatLayout.setVisibility(View.VISIBLE);
          } else {
            supportChatLayout.setVisibility(View.GONE);
          }

          continueButton.setClickable(true);
          loadingView.setVisibility(View.GONE);

        } catch (Exception e) {

          // A reply that parses as JSON but lacks the expected fields is checked for a blocked
          // value of 1, which shows the blocked dialog, and a blocked key with another value shows
          // nothing; if the reply cannot be parsed or has no blocked key, a toast appears while
          // the fragment is still attached.
          loadingView.setVisibility(View.GONE);

          try {
            JSONObject jObject = new JSONObject(countryResponse);
            if (jObject.getString("blocked").equals("1")) {

              BlockedIpDialog blockedIpDialog = new BlockedIpDialog();
              blockedIpDialog.create(getActivity(),"Iptocountrydir 03 - Welcome GIF");
              blockedIpDialog.show();
            }
          } catch (Exception ex) {
            if (getActivity() != null) {
              Toast.makeText(getActivity(), "IP BLOCKED service temporarily down", 0).show();
            }
          }
        }
      } else {
        // A null reply means the request failed, so the unreachable-network dialog is shown
        // instead.
        loadingView.setVisibility(View.GONE);

        NetworkUnreachableDialog netDiag = new NetworkUnreachableDialog();
        netDiag.create(getActivity(),"Iptocountrydir 03 - Welcome GIF");
        netDiag.show();
      }
    }
  }

  /**
   * Reads the phone number right away if READ_CALL_LOG is held; otherwise it only asks for
   * permissions.
   */
  public void checkCallLogAccess(Context context) {
    // check the current permission value and request as necessary
    if (!hasPermission(callLogPermission, context)) {
      requestPermission(callLogPermission);
    } else {
      readPhoneNumber();
    }
  }

  /**
   * True only when an active network exists and reports itself connected; a null active network
   * counts as offline.
   */
  public boolean isNetworkAvailable(Context context) {

    ConnectivityManager cm =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
  }

  /**
   * Continue stops the slide timer before handing over to the first-login screen; the support
   * entry passes initUrl, which is set by then because the entry becomes visible only after a
   * successful country task.
   */
  public void onClick(View view) {
    if (view.getId() == R.id.continueBtn) {
      if (slideTimer != null) {
        slideTimer.cancel();
      }
      AssistantActivity.getInstance().showFirstLogin();
    } else if (view.getId() == R.id.supportChatReg) {
      new SupportChatLauncher(getActivity(), initUrl).startCheck();
    }
  }

  /**
   * Restores the last saved signup step, builds the slides, dots, buttons and legal text, starts
   * the slide timer and, on a first visit with a network, starts the country lookup.
   */
  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.ss_welcom_gift2, container, false);

    SharedPreferences currentActivityStatus =
        getActivity().getSharedPreferences("X", Context.MODE_PRIVATE);
    // Preference file X holds the step name; the default N/A marks a first visit.
    lastActivity = currentActivityStatus.getString("lastActivity", "N/A");

    if (currentActivityStatus.getString("lastActivity", "N/A").equals("N/A")) {
      lastActivity = "first time";
    } else {

      // Each known step forwards to its AssistantActivity screen; unknown names fall through, and
      // the welcome view is built and returned in every case.
      switch (lastActivity) {
        case "incomingCall":
          AssistantActivity.getInstance().showIncomingCall();
          break;
        case "signupGoogle":
          AssistantActivity.getInstance().showGoogleSignup("1", 0);
          break;
        case "userRegComplete":
          AssistantActivity.getInstance().showRegistrationComplete();
          break;
        case "otpEmail":
          AssistantActivity.getInstance().showEmailOtp();
          break;
        case "enterCode":
          AssistantActivity.getInstance().showEnterCode();
          break;
        case "accDetails":
          AssistantActivity.getInstance().showAccountDetails();
          break;
        case "firstlogin":
          AssistantActivity.getInstance().showFirstLogin();
          break;
        case "smsRegUser":
          AssistantActivity.getInstance().displaySmsOtpLogin();
          break;
        case "googleAuthO2":
          AssistantActivity.getInstance().showGoogleAuth();
          break;
      }
    }

    // Four slides, matching the adapter's fixed count and the four dots.
    ArrayList<WelcomeSlide> slides = new ArrayList<>();
    slides.add(new WelcomeSlide("WELCOME GIFT", "file:///android_asset/welcome_1.html"));
    slides.add(
        new WelcomeSlide(
            "CRYSTAL CLEAR INTERNATIONAL CALLS", "file:///android_asset/welcome_2.html"));
    slides.add(new WelcomeSlide("NO SUBSCRIPTION OR SIM", "file:///android_asset/welcome_3.html"));
    slides.add(new WelcomeSlide("NO INTERNET NEEDED", "file:///android_asset/welcome_4.html"));

    adapter = new WelcomeSlideAdapter(getActivity(), slides);
    slideViewPager = (CustomViewPager) rootView.findViewById(R.id.slideViewPager);
    slideViewPager.setAdapter(adapter);
    dotLayout = (LinearLayout) rootView.findViewById(R.id.dotLayout);
    updateDots(0);
    slideViewPager.setOnPageChangeListener(pageListener);

    continueButton = (TextView) rootView.findViewById(R.id.continueBtn);
    continueButton.setOnClickListener(this);
    continueButton.setClickable(false);

    supportChatLayout = (LinearLayout) rootView.findViewById(R.id.supportChatReg);
    supportChatLayout.setOnClickListener(this);
    supportChatLayout.setVisibility(View.GONE);

    legalTermsText = (TextView) rootView.findViewById(R.id.legal_terms);

    loadingView = (LottieAnimationView) rootView.findViewById(R.id.loadingProgress);
    loadingView.setVisibility(View.GONE);

    // Created on the main thread during onCreateView, so runnables posted from the timer thread
    // run on the main thread, where pager changes must happen.
    final Handler handler = new Handler();
    // Auto-advance the slides, wrapping back to the first one after the last
    final Runnable pagerRunnable =
        new Runnable() {
          @Override
          public void run() {
            // Example: with currentPage 3 the pager goes to slide 3 and currentPage becomes 4; the
            // next tick wraps it to 0 and shows the first slide.
            if (currentPage == 4) {
              currentPage = 0;
            }
            slideViewPager.setCurrentItem(currentPage++, true);
          }
        };

    // Fires first after initialDelay and then every pagePeriod on its own thread; it is cancelled
    // on continue and in onDestroy.
    slideTimer = new Timer();
    slideTimer.schedule(
        new TimerTask() {
          @Override
          public void run() {
            handler.post(pagerRunnable);
          }
        },
        initialDelay,
        pagePeriod);

    // Html.fromHtml turns the br tag into a line break before the spans are applied.
    SpannableString ss =
        new SpannableString(
            Html.fromHtml(
                "Tap \"Accept & Continue\" to accept Terms of service. To learn more about how we"
                    + " can handle and protect personal data, read our <br/>Privacy Policy"));

    ClickableSpan clickableSpan1 =
        new ClickableSpan() {
          @Override
          public void onClick(View textView) {
            LanvoliaLegalTerms lanvoliaLegalTerms = new LanvoliaLegalTerms();
            lanvoliaLegalTerms.customDialogMsg(
                getActivity(),
                "Terms of service",
                "https://legal.app.example/legal-information/#!/terms-&-conditions");
            lanvoliaLegalTerms.buttonClick();
          }
        };

    ClickableSpan clickableSpan2 =
        new ClickableSpan() {
          @Override
          public void onClick(View textView) {

            LanvoliaLegalTerms lanvoliaLegalTerms = new LanvoliaLegalTerms();
            lanvoliaLegalTerms.customDialogMsg(
                getActivity(), "Privacy Policy", "https://legal.app.example/legal-information/#!/");
            lanvoliaLegalTerms.buttonClick();
          }
        };

    // Offsets are fixed positions in the rendered text: 34 to 50 is exactly 'Terms of service',
    // and 126 to 141 lies at the end after the line break, so any wording change means recomputing
    // both.
    ss.setSpan(clickableSpan1, 34, 50, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
    ss.setSpan(clickableSpan2, 126, 141, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

    // LinkMovementMethod routes taps to the ClickableSpans; the transparent highlight hides the
    // pressed-state background.
    legalTermsText.setMovementMethod(LinkMovementMethod.getInstance());
    legalTermsText.setText(ss);
    legalTermsText.setHighlightColor(Color.TRANSPARENT);

    // Only a first visit triggers the lookup or the offline toast; on other visits nothing here
    // re-enables continue.
    if (isNetworkAvailable(getActivity()) && lastActivity.equals("first time")) {

      loadCountryInfo();

    } else if (lastActivity.equals("first time")) {
      Toast.makeText(getActivity(), "Check Your Connectivity", Toast.LENGTH_SHORT).show();
    }

    return rootView;
  }

  /**
   * Stops the timer and detaches the database listener so neither calls back into this fragment
   * after it is destroyed; database is always set whenever dbListener is.
   */
  public void onDestroy() {
    super.onDestroy();
    if (slideTimer != null) {
      slideTimer.cancel();
    }
    if (dbListener != null) {
      database.removeEventListener(dbListener);
    }
  }

  /**
   * Reads the phone number after any permission answer, whatever the request code or result; a
   * refusal just makes readPhoneNumber fail silently.
   */
  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {

    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    readPhoneNumber();
  }
}
