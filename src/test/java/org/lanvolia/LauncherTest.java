package org.lanvolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanvolia.assistant.AssistantActivity;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private final AppHost host = new AppHost(null);

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void cleanInstallInstallsRatesStartsServiceAndHandsNewUserToOnboarding() {
        Activity top = host.launch();

        assertTrue(LinphoneService.isReady());
        assertEquals(AssistantActivity.class, top.getClass());
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(top.getDatabasePath("rate.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT nicename FROM country WHERE iso=?", new String[] {"GB"})) {
            assertTrue(cursor.moveToFirst());
            assertEquals("United Kingdom", cursor.getString(0));
        }
        assertEquals("4.7", top.getSharedPreferences("rate_version_code", 0).getString("versionCode", null));
    }
}
