/*
 * Copies the bundled rate.db asset over the app's database file when no app version is recorded or
 * the recorded one differs from the installed versionName, then records the installed version. The
 * finally block calls startServiceAndLaunch on every path, including the early return and
 * swallowed exceptions.
 */
package org.lanvolia;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteOpenHelper;

import app.rates.CountryNameResolver;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

class RateDbCopier implements Runnable {
    final DbInstallTask task;

    public void run() {

        try {
            if (task.savedVersion.equals("N/A") || !task.activity.packageInfo.versionName.equals(task.savedVersion)) {
                SQLiteOpenHelper countryNameResolver = new CountryNameResolver(task.activity.getApplicationContext());
                // The CountryNameResolver database is opened and then closed before the raw file
                // write, so the file is overwritten while no connection from this helper is open.
                countryNameResolver.getReadableDatabase();
                countryNameResolver.getReadableDatabase().close();
                try {
                    InputStream myInput = task.activity.getAssets().open("rate.db");
                    OutputStream myOutput = new FileOutputStream(task.activity.getDatabasePath("rate.db"));
                    byte[] buffer = new byte[1024];
                    while (true) {
                        int length = myInput.read(buffer);
                        // read returns -1 at end of stream; a 2500-byte asset, for example, is
                        // written as chunks of 1024, 1024 and 452 bytes.
                        if (length <= 0) {
                            break;
                        }
                        myOutput.write(buffer, 0, length);
                    }
                    myOutput.flush();
                    myOutput.close();
                    myInput.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                SharedPreferences ratedb_version = task.activity.getSharedPreferences("rate_version_code", 0);
                SharedPreferences.Editor ratedb = ratedb_version.edit();
                // Both preference writes happen even when the copy above failed and only printed a
                // stack trace.
                ratedb.putString("versionCode", "4.7");
                ratedb.apply();
                SharedPreferences.Editor savePrefx = task.activity.getSharedPreferences("savePrefx", 0).edit();
                savePrefx.putString("keyOfprefx", task.activity.packageInfo.versionName);
                savePrefx.apply();
                return;
            }
        } catch (Exception e2) {
        } finally {
            task.activity.startServiceAndLaunch();
        }
    }

    RateDbCopier(DbInstallTask startupTask) {
        task = startupTask;
    }
}
