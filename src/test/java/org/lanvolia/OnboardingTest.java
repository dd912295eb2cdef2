package org.lanvolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;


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
        String number = host.signUp("7700900123");

        assertEquals(LinphoneActivity.class, host.top().getClass());
        assertEquals(RegistrationState.Ok, CoreHolder.getCore().getDefaultProxyConfig().getState());
        assertTrue(host.backend.accounts.get(number).verified);
    }
}
