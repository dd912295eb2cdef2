package org.lanvolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import backend.Backend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.RegistrationState;
import org.lanvolia.assistant.AssistantActivity;
import org.lanvolia.signin_signup.support.FirebaseTicketChatRealDB;
import session.UserSession;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    private final AppHost host = new AppHost(null);

    @After
    public void tearDown() {
        host.close();
        PlayServices.present = false;
        host.backend.signInPopup = null;
        host.backend.sipDomain = null;
    }

    @Test
    public void newNumberSignsUpWithTheSmsCodeAndReachesTheMainScreenRegistered() throws Exception {
        String number = host.signUp("7700900123");

        assertEquals(LinphoneActivity.class, host.top().getClass());
        assertEquals(RegistrationState.Ok, CoreHolder.getCore().getDefaultProxyConfig().getState());
        assertTrue(host.backend.accounts.get(number).verified);
    }

    @Test
    public void knownNumberOnANewDeviceSignsInWithTheCodeSentByWhatsApp() {
        Backend.Account account = new Backend.Account("447700900302");
        account.verified = true;
        account.pin = "31415926";
        host.backend.accounts.put(account.number, account);

        host.enterNumber("7700900302");
        host.click(R.id.btnSendToWhatsapp);
        // The countdown runs out: the link sends the code over WhatsApp again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(45));
        host.settle();
        int sent = java.util.Collections.frequency(host.backend.asked, "whatsappverify");
        host.click(R.id.resendText);
        assertEquals(sent + 1, java.util.Collections.frequency(host.backend.asked, "whatsappverify"));
        host.enterCode(host.backend.lastCode(account.number));
        host.click(R.id.textView3);

        assertEquals(LinphoneActivity.class, host.top().getClass());
        assertEquals("447700900302", UserSession.getInstance().getAccountUsername(0));
        assertEquals("31415926", host.top().getSharedPreferences("SaveUserDetails", 0).getString("uPassword", null));
    }

    @Test
    public void wrongSmsCodeKeepsTheUserOnTheCodeScreen() {
        host.enterNumber("7700900303");
        String code = host.backend.lastCode("447700900303");
        host.enterCode(code.equals("000000") ? "111111" : "000000");

        assertEquals(AssistantActivity.class, host.top().getClass());
        assertEquals("Wrong Verification Code", ShadowToast.getTextOfLatestToast());
        assertFalse(host.backend.accounts.containsKey("447700900303"));
    }

    @Test
    public void firstRunLooksUpTheCountryAndAnInterruptedSignUpResumesAtTheCodeScreen() {
        Activity welcome = host.enterNumber("7700900304");
        assertEquals("GB", welcome.getSharedPreferences("SaveUserDetails", 0).getString("country", null));
        assertEquals(host.backendHost, welcome.getSharedPreferences("SaveUserDetails", 0).getString("apiDomainName", null));

        host.close();
        host.launch();
        host.enterCode(host.backend.lastCode("447700900304"));

        assertTrue(host.backend.accounts.get("447700900304").verified);
    }

    @Test
    public void supportChatOpensFromTheRegistrationScreen() {
        host.enterNumber("7700900305");
        host.enterCode(host.backend.lastCode("447700900305"));

        host.click(R.id.supportChatReg);

        assertEquals(FirebaseTicketChatRealDB.class, host.top().getClass());
        ((EditText) host.view(R.id.customerMessage)).setText("The register button does nothing");
        host.click(R.id.send_message);
        backend.SupportDesk desk = backend.SupportDesk.get();
        desk.reply(desk.lastTicketId(), "Maya", "Please try once more");
        host.settle();
        androidx.recyclerview.widget.RecyclerView chat = (androidx.recyclerview.widget.RecyclerView) host.view(R.id.ticketCharListNew);
        assertEquals(2, chat.getAdapter().getItemCount());
        java.util.Map<String, String> post = host.backend.supportPosts.get(host.backend.supportPosts.size() - 1);
        assertEquals("447700900305", post.get("username"));
        assertEquals("New user chat", post.get("sub"));
    }

    @Test
    public void supportChatBeforeANumberIsKnownAsksForTheNumberFirst() {
        host.launch();
        host.click(R.id.supportChatReg);

        ((EditText) host.view(R.id.phoneNumEdittext)).setText("447700900309");
        host.click(R.id.continue_btn);

        assertEquals(FirebaseTicketChatRealDB.class, host.top().getClass());
        assertEquals("447700900309", host.top().getSharedPreferences("SaveUserDetails", 0).getString("mNumber", null));
    }

    @Test
    public void googleAccountSignsUpWithANumberAndTheMailedCode() {
        host.googleSignIn("ann@example.com", "Ann Lee");

        // A number without digits is refused, and the button stays on for the real one.
        ((EditText) host.view(R.id.phoneNumEdittext)).setText("- -");
        host.click(R.id.signUpBtn);
        assertTrue(host.view(R.id.signUpBtn).isEnabled());
        ((EditText) host.view(R.id.phoneNumEdittext)).setText("7700900306");
        host.click(R.id.signUpBtn);
        assertEquals("ann@example.com", host.backend.accounts.get("447700900306").email);
        ((EditText) host.view(R.id.etPassword)).setText(host.backend.lastCode("ann@example.com"));
        host.click(R.id.optBtn);
        host.click(R.id.textView3);

        // The number is not verified yet: the main screen asks for it in place of the balance.
        assertEquals(LinphoneActivity.class, host.top().getClass());
        assertEquals(android.view.View.VISIBLE, host.view(R.id.verify_layout).getVisibility());
    }

    @Test
    public void simNumberIsOfferedAtSignInOnceThePhonePermissionsAreGranted() {
        Application app = RuntimeEnvironment.getApplication();
        host.grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.POST_NOTIFICATIONS);
        ShadowTelephonyManager sim = shadowOf(app.getSystemService(TelephonyManager.class));
        sim.setLine1Number("+44 7700 900307");
        sim.setSimCountryIso("gb");

        host.launch();
        host.click(R.id.continueBtn);

        assertEquals("7700900307", ((EditText) host.view(R.id.phoneNumEdittext)).getText().toString());
    }

    @Test
    public void signInScreenShowsTheServersPopup() {
        host.backend.signInPopup = java.util.Map.of("imageurl", "", "popupmessage", "Calls to India at half price",
                "buttonAction", "Continue");

        host.launch();
        host.click(R.id.continueBtn);

        assertEquals("Calls to India at half price", ((TextView) host.view(R.id.message)).getText().toString());
        assertEquals(android.view.View.GONE, host.view(R.id.continueBtn).getVisibility());
    }

    @Test
    public void provisionedConfigAsksForTheRemoteProvisioningLogin() {
        String number = host.signUp("7700900308");
        CoreHolder.getCore().getConfig().setBool("app", "show_remote_provisioning_login", true);
        host.close();

        host.backend.sipDomain = "sip3.lanvolia.test";
        host.launch();
        ((EditText) host.view(R.id.assistant_username)).setText(number);
        ((EditText) host.view(R.id.assistant_password)).setText(host.backend.accounts.get(number).pin);
        ((EditText) host.view(R.id.assistant_domain)).setText("127.0.0.1");
        host.click(R.id.assistant_connect);

        assertEquals(LinphoneActivity.class, host.top().getClass());
        assertEquals("https://" + host.backendHost + "/provisioning/" + number + ".xml",
                UserSession.getInstance().getRemoteProvisioningUrl());
        assertFalse(UserSession.getInstance().isProvisioningLoginViewEnabled());
        // The restarted core fetched the document at that address and registers its account.
        assertEquals("sip3.lanvolia.test", CoreHolder.getCore().getDefaultProxyConfig().getDomain());
        assertEquals(RegistrationState.Ok, CoreHolder.getCore().getDefaultProxyConfig().getState());
    }
}
