package org.lanvolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import backend.Backend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.RegistrationState;
import org.lanvolia.assistant.AssistantActivity;
import org.lanvolia.signin_signup.support.FirebaseTicketChatRealDB;
import session.UserSession;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    private final AppHost host = new AppHost(null);

    @After
    public void tearDown() {
        host.close();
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
    }
}
