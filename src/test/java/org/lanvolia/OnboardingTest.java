package org.lanvolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import backend.BackendServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.RegistrationState;
import org.lanvolia.assistant.AssistantActivity;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    private final AppHost host = new AppHost(null);

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void newNumberSignsUpWithTheSmsCodeAndReachesTheMainScreenRegistered() throws Exception {
        Activity top = host.launch();
        assertEquals(AssistantActivity.class, top.getClass());
        host.click(R.id.continueBtn);

        ((EditText) host.view(R.id.phoneNumEdittext)).setText("7700900123");
        host.click(R.id.signInBtn);
        String code = BackendServer.start().backend.lastCode("447700900123");
        assertNotNull(code);
        for (int i = 0; i < 6; i++) {
            ((EditText) host.view(new int[] {R.id.number1, R.id.number2, R.id.number3, R.id.number4, R.id.number5,
                    R.id.number6}[i])).setText(code.substring(i, i + 1));
        }
        host.settle();
        host.click(R.id.textView3);

        assertEquals(LinphoneActivity.class, host.top().getClass());
        assertEquals(RegistrationState.Ok, CoreHolder.getCore().getDefaultProxyConfig().getState());
        assertTrue(BackendServer.start().backend.accounts.get("447700900123").verified);
    }
}
