/*
 * Runs on a background thread only to post a RateDbCopier to the given handler, so the
 * rate-database check executes on that handler's thread.
 */
package org.lanvolia;

import android.os.Handler;

class DbInstallTask implements Runnable {
    final LinphoneLauncherActivity activity;
    final Handler handler;
    final String savedVersion;

    DbInstallTask(LinphoneLauncherActivity LinphoneLauncherActivity, Handler handler, String savedVersion) {
        this.activity = LinphoneLauncherActivity;
        this.handler = handler;
        this.savedVersion = savedVersion;
    }

    public void run() {
        this.handler.post(new RateDbCopier(this));
    }
}
