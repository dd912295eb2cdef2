package org.lanvolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import backend.Backend;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import app.account.FragmentType;
import org.lanvolia.assistant.AssistantActivity;
import org.lanvolia.settings_new.add_cli.CliChangedDoneActivity;
import org.lanvolia.verfication_phone.PhoneVerifyDoneActivity;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The settings tab of a registered account and the screens that its rows open. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final AppHost host = new AppHost(null);
    private final Backend backend = host.backend;

    @Before
    public void setUp() {
        backend.asked.clear();
    }

    @After
    public void tearDown() {
        host.close();
        backend.callerIdOffered = true;
        backend.referralOffered = true;
        backend.sipDomain = null;
        PlayServices.present = false;
    }

    private String text(int id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    private LinphoneActivity main() {
        return (LinphoneActivity) host.top();
    }

    @Test
    public void moreOptionsFetchesTheSettingsSetsAManualAccountAndTheChargesToggle() {
        host.signUp("7700901001");
        host.openSetting("More options");

        backend.sipDomain = "sip5.lanvolia.test";
        host.click(R.id.fetchSettingLayout);
        assertTrue(backend.asked.contains("init"));
        assertEquals("sip5.lanvolia.test", CoreHolder.getCore().getDefaultProxyConfig().getDomain());

        host.openSetting("More options");
        ((EditText) host.view(R.id.domainBox)).setText("sip6.lanvolia.test");
        ((EditText) host.view(R.id.proxyBox)).setText("sip6.lanvolia.test");
        host.click(R.id.newAccount);
        ProxyConfig account = CoreHolder.getCore().getDefaultProxyConfig();
        assertEquals("sip6.lanvolia.test", account.getDomain());
        assertEquals(RegistrationState.Ok, account.getState());
        assertEquals(FragmentType.NEW_SETTINGS, main().getCurrentFragment());

        host.openSetting("More options");
        host.click(R.id.checkbox1);
        assertEquals("display call chargers", host.top().getSharedPreferences("Display_call_cahrgers", 0)
                .getString("displayChargers", null));
    }

    @Test
    public void resetDataSignsOutToTheOnboarding() {
        String number = host.signUp("7700901002");
        host.openSetting("More options");

        host.click(R.id.resetDataLayout);
        host.click(R.id.dialog_delete_button);

        assertEquals(AssistantActivity.class, host.top().getClass());
        assertEquals(null, CoreHolder.getCore().getDefaultProxyConfig());
        assertTrue(backend.accounts.containsKey(number));
    }

    @Test
    public void aboutOpensTheLegalPagesAndGoesBackToSettingsAsAudioTuningAndSupportDo() {
        host.signUp("7700901003");
        host.openSetting("About");
        ((EditText) host.view(R.id.enterpassword)).setText("guess");
        host.click(R.id.enterButton);
        assertFalse("a wrong password opens nothing", host.view(R.id.oldsettingsPasswrod).isShown());
        ((EditText) host.view(R.id.enterpassword)).setText("old");
        host.click(R.id.enterButton);
        assertTrue(main().getFragmentManager().findFragmentById(R.id.fragmentContainer)
                instanceof org.lanvolia.settings_new.MoreOptionFragment);
        main().getFragmentManager().popBackStackImmediate();
        host.click(R.id.privacy_policy);
        assertEquals("Privacy Policy", text(R.id.dialog_title));
        host.click(R.id.dialog_ok_button);
        host.click(R.id.textView6);
        assertEquals(FragmentType.NEW_SETTINGS, main().getCurrentFragment());

        host.openSetting("Audio");
        host.click(R.id.echoAudioSetting);
        assertEquals("the measured echo delay is kept", 0, CoreHolder.getCore().getConfig().getInt("sound", "ec_delay", -1));
        host.click(R.id.backToContact);
        assertEquals(FragmentType.NEW_SETTINGS, main().getCurrentFragment());
        assertEquals(0, main().getFragmentManager().getBackStackEntryCount());

        host.openSetting("Support");
        ((EditText) host.view(R.id.email_body)).setText("My calls drop");
        host.click(R.id.sendNow);
        Intent mail = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
    }

    @Test
    public void becomeATesterTurnsTheTestsOnAndOff() {
        String number = host.signUp("7700901004");
        host.openSetting("Become a tester");

        host.click(R.id.call_tester_toggle);
        host.click(R.id.dialog_delete_button);
        assertEquals("1", backend.accounts.get(number).testers.get("calls"));
        assertTrue(((ToggleButton) host.view(R.id.call_tester_toggle)).isChecked());

        host.click(R.id.call_tester_toggle);
        host.click(R.id.dialog_delete_button);
        assertEquals("0", backend.accounts.get(number).testers.get("calls"));

        host.click(R.id.backBtn);
        assertEquals(FragmentType.NEW_SETTINGS, main().getCurrentFragment());
    }

    @Test
    public void inviteFriendsShowsTheRewardAndALinkToCopyAndShareOnlyWhileOffered() {
        host.signUp("7700901005");
        host.openSetting("Invite friends");

        assertEquals("1.00", text(R.id.amountTxt));
        String link = text(R.id.lanvoliaShareLink);
        assertTrue(link.startsWith("https://"));
        host.click(R.id.copyIcon);
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        host.click(R.id.shareNow);
        assertEquals(Intent.ACTION_CHOOSER, host.outside.get(host.outside.size() - 1).getAction());

        // The status bar learns at start whether the backend offers the reward.
        backend.referralOffered = false;
        backend.callerIdOffered = false;
        host.close();
        host.launch();
        assertFalse(host.settingsRows().contains("Invite friends"));
        assertFalse(host.settingsRows().contains("Caller ID"));
        // My offers shows once the account has an offer (see myOffers...).
        assertFalse(host.settingsRows().contains("My offers"));
    }

    @Test
    public void changePhoneNumberMovesTheAccountToTheNewNumberOnceItIsVerified() {
        String old = host.signUp("7700901011");
        // The main screen asks for permissions; the user closes that.
        host.dialogs().forEach(android.app.Dialog::dismiss);
        host.openSetting("Change phone number");
        ((EditText) host.view(R.id.editText1)).setText("7700901012");
        host.click(R.id.textView7);
        host.click(R.id.continue_btn);
        assertEquals("Change Number", text(R.id.verifyTxt));
        // The account signed up by SMS keeps no web password on the phone: only its own device may move it.
        android.content.ContentResolver resolver = host.top().getContentResolver();
        String device = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "another-device");
        host.click(R.id.verifyBtn);
        assertEquals("Please Contact Example Support", ShadowToast.getTextOfLatestToast());
        assertTrue(backend.accounts.containsKey(old));
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, device);
        host.click(R.id.verifyBtn);
        assertTrue(backend.accounts.containsKey("447700901012"));
        assertFalse(backend.accounts.containsKey(old));

        host.click(R.id.verifyBtn);
        host.click(android.R.id.button1);
        host.click(R.id.btnTextSendSMS);
        host.enterCode(backend.lastCode("447700901012"));
        assertEquals(PhoneVerifyDoneActivity.class, host.top().getClass());
        host.click(R.id.continueBtn);

        assertEquals(LinphoneActivity.class, host.top().getClass());
        assertEquals("447700901012", CoreHolder.getCore().getDefaultProxyConfig().getIdentityAddress().getUsername());
        assertTrue(backend.accounts.get("447700901012").verified);
    }

    @Test
    public void callerIdIsAddedByItsCodeAndMadeActive() {
        String number = host.signUp("7700901006");
        host.openSetting("Caller ID");
        RecyclerView clis = (RecyclerView) host.view(R.id.allClisRecycler);
        assertEquals(1, clis.getAdapter().getItemCount());

        host.click(R.id.add_cli_layout);
        ((com.hbb20.CountryCodePicker) host.view(R.id.countryCodePicker)).setCountryForNameCode("GB");
        ((EditText) host.view(R.id.getPhoneNumber)).setText("7700901007");
        host.click(R.id.continueBtn);
        host.click(android.R.id.button1);
        assertTrue(backend.asked.contains("addcli"));
        String code = backend.lastCode("447700901007");
        host.enterCode(code.equals("000000") ? "111111" : "000000");
        assertTrue("a wrong code adds nothing", !backend.accounts.get(number).callerIds.contains("447700901007"));
        host.enterCode(code);
        assertEquals(FragmentType.NEW_SETTINGS, main().getCurrentFragment());

        host.openSetting("Caller ID");
        clis = (RecyclerView) host.view(R.id.allClisRecycler);
        assertEquals(2, clis.getAdapter().getItemCount());
        clis.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cardViewRoot).performClick();
        host.settle();
        host.click(android.R.id.button1);
        assertEquals(CliChangedDoneActivity.class, host.top().getClass());
        host.click(R.id.continueBtn);

        assertEquals(LinphoneActivity.class, host.top().getClass());
        assertEquals("447700901007", backend.accounts.get(number).activeCallerId);
        assertEquals("447700901007", host.top().getSharedPreferences("SaveUserDetails", 0).getString("activeCliNum", null));
    }

    @Test
    public void profileShowsTheAccountUpdatesTheNameTheEmailByCodeAndThePicture() throws Exception {
        String number = host.signUp("7700901008");
        Backend.Account account = backend.accounts.get(number);
        account.email = "eve@example.com";
        host.openSetting("Profile");

        assertEquals("eve@example.com", text(R.id.txtUserEmail));
        ((EditText) host.view(R.id.firstnameTxt)).setText("Eve");
        ((EditText) host.view(R.id.lastnameTxt)).setText("Stone");
        host.click(R.id.updateText);
        assertEquals("Eve Stone", account.firstName + " " + account.lastName);

        host.click(R.id.txtTabEmail);
        ((EditText) host.view(R.id.txt_email)).setText("eve.stone@example.com");
        host.click(R.id.btn_updateEmail);
        host.click(R.id.txt_btn_send_otp_manually);
        ((EditText) host.view(R.id.enterOtp)).setText(backend.lastCode("email:" + number));
        host.click(R.id.btn_confim_update_email);
        assertEquals("eve.stone@example.com", account.email);

        // A picture from the gallery, once the user allows the camera and the storage.
        host.allowed.addAll(List.of(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE));
        host.click(R.id.img_plus);
        for (android.app.Dialog dialog : host.dialogs()) {
            if (dialog instanceof android.app.AlertDialog) {
                ListView choices = ((android.app.AlertDialog) dialog).getListView();
                choices.performItemClick(choices, 1, 1);
            }
        }
        host.settle();
        File picture = File.createTempFile("picture", ".jpg");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        host.answerOutside(new Intent().setData(Uri.fromFile(picture)));
        String url = host.top().getSharedPreferences("fireBaseNotification", 0).getString("fbProfilePic", "");
        assertTrue(url.startsWith("https://" + host.backendHost + "/storage/o/"));
    }

    @Test
    public void webLoginByQrWritesTheSessionShowsThePlatformAndLogsOut() throws Exception {
        String number = host.signUp("7700901009");
        host.openSetting("Web login");

        host.click(R.id.scan_now);
        Activity scanner = host.top();
        scanner.setResult(Activity.RESULT_OK, new Intent("com.google.zxing.client.android.SCAN")
                .putExtra("SCAN_RESULT", "web-session-42").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        scanner.finish();
        host.settle();

        com.google.firebase.firestore.Query sessions = com.google.firebase.firestore.FirebaseFirestore.getInstance()
                .collection("my-lanvolia").whereEqualTo("username", number);
        com.google.firebase.firestore.QueryDocumentSnapshot session = sessions.get().getResult().iterator().next();
        assertEquals("web-session-42", session.getId());
        assertEquals(backend.accounts.get(number).webPassword, session.getString("webPassword"));
        assertTrue(text(R.id.txt_logged_platform).startsWith("Android-"));

        host.click(R.id.logout_now);
        host.click(R.id.dialog_delete_button);
        assertTrue(sessions.get().getResult().isEmpty());
        assertEquals(View.VISIBLE, host.view(R.id.layout_scan_with_button).getVisibility());
    }

    @Test
    public void myOffersListsTheOffersAndAppliesAVoucher() {
        backend.offers.add(Map.of("countdown", "1", "owned", "0", "discount", "0", "validtill", "December, 31 2030",
                "Credit", "2", "Voucher", "FREE2", "dvalid", "0"));
        String number = host.signUp("7700901010");
        backend.vouchers.put("FREE2", Map.of("Type", "credit", "Amount", "2"));
        host.openSetting("My offers");

        RecyclerView offers = (RecyclerView) host.view(R.id.offersRecycler);
        assertEquals(1, offers.getAdapter().getItemCount());
        RecyclerView.ViewHolder row = offers.findViewHolderForAdapterPosition(0);
        assertEquals("$2 FREE", ((TextView) row.itemView.findViewById(R.id.amountTxt1)).getText().toString());
        row.itemView.findViewById(R.id.applyTxt1).performClick();
        host.settle();
        host.click(android.R.id.button1);

        assertTrue(backend.accounts.get(number).vouchersUsed.contains("FREE2"));
        assertEquals(new java.math.BigDecimal("2"), backend.accounts.get(number).balance);
        backend.offers.clear();
    }
}
