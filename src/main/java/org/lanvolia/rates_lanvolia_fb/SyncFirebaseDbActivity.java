/*
 * Shows the updating screen and waits until the "saveFbDB" preference reads "yes", then finishes.
 * If the flag is already something other than "no", it finishes at once. The wait is a chain of
 * DbSyncTask instances, each with an empty background step, whose onPostExecute checks the flag
 * and starts the next one.
 */
package org.lanvolia.rates_lanvolia_fb;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.Keep;

import org.lanvolia.R;

@Keep
public class SyncFirebaseDbActivity extends Activity {

    DbSyncTask syncTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.updating_rates);
        SharedPreferences prefs = getSharedPreferences("checkNewVerison", 0);
        String saveDB = prefs.getString("saveFbDB", "no");
        if (saveDB.equals("no")) {
            syncTask = new DbSyncTask(SyncFirebaseDbActivity.this, prefs);
            syncTask.execute();

        } else {
            finish();
        }
    }

    /**
     * Left empty so the back button cannot close the screen during the wait.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onDestroy() {
        if (syncTask != null) {
            // syncTask always points to the latest task in the chain; cancelling it keeps its
            // onPostExecute from running, which ends the polling.
            syncTask.cancel(false);
        }
        super.onDestroy();
    }

    public class DbSyncTask extends AsyncTask<Void, Void, Void> {
        Activity activity;
        SharedPreferences prefs;

        public DbSyncTask(Activity act, SharedPreferences preference) {
            activity = act;
            prefs = preference;
        }

        @Override
        protected Void doInBackground(Void... params) {

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // keep polling until the database has been saved
            String saveDB = prefs.getString("saveFbDB", "no");
            if (saveDB.equals("yes")) {
                activity.finish();
            } else {
                // Stores the new task in the activity field so that onDestroy cancels the current
                // link of the chain.
                syncTask = new DbSyncTask(activity, prefs);
                syncTask.execute();
            }
        }
    }

}
