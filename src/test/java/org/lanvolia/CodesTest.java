package org.lanvolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import backend.Backend;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanvolia.assistant.AssistantActivity;
import org.lanvolia.verfication_phone.PhoneVerifyDoneActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Every way that the backend's answers send a verification code, on the onboarding and in-app code screens. */
@RunWith(RobolectricTestRunner.class)
public class CodesTest {
    private final AppHost host = new AppHost(null);
    private final Backend backend = host.backend;

    @org.junit.Before
    public void setUp() {
        backend.asked.clear();
    }

    @After
    public void tearDown() {
        host.close();
        backend.codeModes.putAll(java.util.Map.of("verification", "0", "sendcall", "1", "callno", "0",
                "whatsappsupport", "1", "smsno", "2", "sendotp", "0"));
        backend.newNumberAnswer = "no";
        backend.newNumberOptions.clear();
        backend.newNumberOptions.add("sms");
        PlayServices.present = false;
    }

    private String text(int id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    /** Lets the code screen's countdown run out, as a user who waits does. */
    private void waitForTheResendLink() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        host.settle();
    }

    /** The registration is complete and the main screen shows a registered, verified account. */
    private void assertRegistered(String number) {
        host.click(R.id.textView3);
        assertEquals(LinphoneActivity.class, host.top().getClass());
        assertTrue(backend.accounts.get(number).verified);
    }

    /** From the verify row of the main screen to the code page, and the code entered. */
    private void verifyNumber(String number) {
        host.click(R.id.verify_layout);
        host.click(R.id.verifyBtn);
        host.click(android.R.id.button1);
    }

    @Test
    public void unverifiedNumberIsVerifiedInTheAppBySmsCodeAndTheAccountIsBuiltAgain() {
        String number = host.googleSignUp("7700900907", "bo@example.com");
        assertEquals(android.view.View.VISIBLE, host.view(R.id.verify_layout).getVisibility());

        verifyNumber(number);
        host.click(R.id.btnTextSendSMS);
        host.enterCode(backend.lastCode(number));
        assertEquals(PhoneVerifyDoneActivity.class, host.top().getClass());
        host.click(R.id.continueBtn);

        assertEquals(LinphoneActivity.class, host.top().getClass());
        assertTrue(backend.accounts.get(number).verified);
        assertTrue(backend.asked.containsAll(List.of("init", "adjust")));
        assertEquals(backend.accounts.get(number).pin,
                host.top().getSharedPreferences("SaveUserDetails", 0).getString("uPassword", null));
        assertEquals(android.view.View.GONE, host.view(R.id.verify_layout).getVisibility());
    }

    @Test
    public void unverifiedNumberIsVerifiedInTheAppByACallWhenTheBackendOffersOne() {
        String number = host.googleSignUp("7700900908", "cy@example.com");
        backend.codeModes.putAll(java.util.Map.of("sendcall", "0", "callno", "2"));

        verifyNumber(number);
        assertTrue(backend.asked.contains("flashcall"));
        ((EditText) host.view(R.id.getPhoneNumber)).setText("0000".equals(backend.lastCode(number)) ? "1111" : "0000");
        host.settle();
        assertEquals("a wrong code keeps the call screen", LinphoneActivity.class, host.top().getClass());
        ((EditText) host.view(R.id.getPhoneNumber)).setText(backend.lastCode(number));
        host.settle();

        assertEquals(PhoneVerifyDoneActivity.class, host.top().getClass());
        host.click(R.id.continueBtn);
        assertTrue(backend.accounts.get(number).verified);
    }

    @Test
    public void knownGoogleAccountSignsInFromTheSignInScreenAndTheLoginChoiceScreen() {
        Backend.Account account = new Backend.Account("447700900909");
        account.verified = true;
        account.pin = "16180339";
        account.email = "di@example.com";
        account.google = true;
        account.webPassword = "web12345";
        backend.accounts.put(account.number, account);
        host.googleSignIn("di@example.com", "Di Ross");
        assertTrue(backend.asked.contains("googleauth2"));
        host.click(R.id.textView3);
        assertEquals(LinphoneActivity.class, host.top().getClass());
        assertEquals("16180339", host.top().getSharedPreferences("SaveUserDetails", 0).getString("uPassword", null));
    }

    @Test
    public void signUpCodeBySmsCanBeSentAgain() {
        host.enterNumber("7700900901");
        String number = "447700900901";
        waitForTheResendLink();

        assertEquals("RE-SEND SMS", text(R.id.resendText).toUpperCase());
        host.click(R.id.resendText);
        assertTrue(backend.asked.contains("RESENDSMS"));
        host.enterCode(backend.lastCode(number));

        assertRegistered(number);
    }

    @Test
    public void signUpCodeByWhatsAppAfterTheAccountDetails() {
        backend.newNumberAnswer = "2";
        backend.newNumberOptions.set(0, "whatsapp");
        host.enterNumber("7700900902");
        String number = "447700900902";

        host.click(R.id.continueBtn);
        assertFalse("only the way that the backend offers", host.view(R.id.btnTextSendSMS).isShown());
        host.click(R.id.btnSendToWhatsapp);
        assertTrue(backend.asked.contains("whatsappverify"));
        host.enterCode(backend.lastCode(number));

        assertRegistered(number);
    }

    @Test
    public void signUpCodeByFirebasePhoneSignInIsCheckedWithTheFirebaseUser() {
        backend.codeModes.put("verification", "1");
        host.enterNumber("7700900903");
        String number = "447700900903";

        assertTrue(backend.asked.contains("vsms"));
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("SMS");
        String message = sms.get(sms.size() - 1).msg;
        assertTrue(message.startsWith("+" + number + ": "));
        host.enterCode(message.substring(message.indexOf(' ') + 1, message.indexOf(' ') + 7));

        assertTrue(backend.asked.contains("fbverify"));
        assertRegistered(number);
    }

    @Test
    public void signInCodeBySmsAndItsResend() {
        Backend.Account account = new Backend.Account("447700900904");
        account.verified = true;
        account.pin = "27182818";
        backend.accounts.put(account.number, account);
        host.enterNumber("7700900904");

        host.click(R.id.btnTextSendSMS);
        assertTrue(backend.asked.contains("login"));
        waitForTheResendLink();
        host.click(R.id.resendText);
        host.enterCode(backend.lastCode(account.number));

        assertTrue(backend.asked.contains("Loginconfirm"));
        host.click(R.id.textView3);
        assertEquals(LinphoneActivity.class, host.top().getClass());
        assertEquals("27182818", host.top().getSharedPreferences("SaveUserDetails", 0).getString("uPassword", null));
    }

    @Test
    public void signInCodeByFirebasePhoneSignInIsConfirmedWithTheFirebaseUser() {
        Backend.Account account = new Backend.Account("447700900911");
        account.verified = true;
        account.pin = "14142135";
        backend.accounts.put(account.number, account);
        backend.codeModes.put("verification", "2");
        host.enterNumber("7700900911");

        host.click(R.id.btnTextSendSMS);
        assertTrue(backend.asked.contains("vsms"));
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("SMS");
        String message = sms.get(sms.size() - 1).msg;
        host.enterCode(message.substring(message.indexOf(' ') + 1, message.indexOf(' ') + 7));

        assertTrue(backend.asked.containsAll(List.of("fbverify", "Loginconfirm")));
        host.click(R.id.textView3);
        assertEquals("14142135", host.top().getSharedPreferences("SaveUserDetails", 0).getString("uPassword", null));
    }

    @Test
    public void flashCallCodeIsTheCallersLastFourDigits() {
        backend.codeModes.putAll(java.util.Map.of("sendcall", "0", "callno", "2"));
        host.enterNumber("7700900905");
        String number = "447700900905";

        host.click(R.id.continue_btn);
        assertTrue(backend.asked.contains("flashcall"));
        ((EditText) host.view(R.id.getPhoneNumber)).setText(backend.lastCode(number));
        host.settle();

        assertRegistered(number);
    }

    @Test
    public void flashCallWithAWrongCodeFallsBackToAnSmsCode() {
        backend.codeModes.putAll(java.util.Map.of("sendcall", "0", "callno", "1"));
        host.enterNumber("7700900910");
        String number = "447700900910";
        host.click(R.id.continue_btn);

        ((EditText) host.view(R.id.getPhoneNumber)).setText("0000".equals(backend.lastCode(number)) ? "1111" : "0000");
        host.settle();
        assertTrue("a wrong code creates no account", !backend.accounts.containsKey(number));
        waitForTheResendLink();
        assertEquals("Send OTP via SMS", text(R.id.resendText));
        host.click(R.id.resendText);
        host.click(R.id.resendText);
        assertTrue(backend.asked.contains("RESENDSMS"));
        host.enterCode(backend.lastCode(number));

        assertRegistered(number);
    }

    @Test
    public void smsConsentFillsTheCodeFromTheMessage() {
        PlayServices.present = true;
        host.enterNumber("7700900906");
        String number = "447700900906";
        String code = backend.lastCode(number);

        Intent consent = new Intent("com.google.android.gms.auth.api.phone.USER_CONSENT");
        Intent retrieved = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent);
        // Play services sends it, and holds the permission that the receiver asks of its sender.
        host.grant(SmsRetriever.SEND_PERMISSION);
        RuntimeEnvironment.getApplication().sendBroadcast(retrieved);
        host.settle();
        host.answerOutside(new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, code + " is your Lanvolia code"));

        assertRegistered(number);
    }
}
