/*
 * Launch screen that, on creation, forces the English locale, wipes app data once, sets several
 * preference flags, starts a Firebase anonymous sign-in when no user exists, and then starts a
 * DbInstallTask thread. That task's RateDbCopier calls startServiceAndLaunch from a finally block,
 * so launch follows whether or not the database copy ran. startServiceAndLaunch starts the service
 * if it isn't ready and lets ServiceWaitThread poll until it is. launchNextActivity then opens
 * either the main activity or remote provisioning after a one-second delay. mainHandler is
 * assigned in onCreate before the thread starts, because both launch paths post to it.
 */
package org.lanvolia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import session.UserSession;

import java.io.File;
import java.util.Locale;

import org.lanvolia.assistant.RemoteProvisioningActivity;

public class LinphoneLauncherActivity extends Activity {
	private ServiceWaitThread serviceWaitThread;
	private Handler mainHandler;
	int sdkVersion;
	Runnable startupTask;
	PackageInfo packageInfo = null;
	private FirebaseAuth firebaseAuth;
	private FirebaseUser currentUser;

	/**
	 * Deletes all files below the given path. Directories themselves are kept.
	 */
	public static boolean deleteRecursive(File fileOrDirectory) {
		boolean flag = true;
		if (fileOrDirectory != null) {
			if (fileOrDirectory.isDirectory()) {
				String[] files = fileOrDirectory.list();
				flag = true;
				for (int i = 0; i < files.length; i++) {
					// The recursive call comes first in the && so an earlier false never
					// short-circuits the remaining deletions; one failure still makes the whole
					// call return false.
					flag = deleteRecursive(new File(fileOrDirectory, files[i])) && flag;
				}
			} else {
				flag = fileOrDirectory.delete();
			}
		}
		return flag;
	}

	private void launchNextActivity() {
		try {
			Class<?> next;
			// RemoteProvisioningActivity is chosen only when the resource flag is on and the
			// session reports a first provisioning; every other case opens LinphoneActivity.
			if (!getResources().getBoolean(R.bool.display_sms_remote_provisioning_activity) ||
					!UserSession.getInstance().isFirstRemoteProvisioning()) {
				next = LinphoneActivity.class;
			} else {
				next = RemoteProvisioningActivity.class;
			}


			// Reuses the launcher's own intent with only its class replaced, so its action and
			// extras carry over, and starts it after a fixed 1000 ms delay on mainHandler.
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startActivity(getIntent().setClass(LinphoneLauncherActivity.this,next));
				}
			},1000);
		} catch (SecurityException e) {
		}
	}

	public void clearAppData() {
		File cache = getCacheDir();
		// The cache directory's parent is the app's data directory; every entry except lib is
		// passed to deleteRecursive, which empties files but leaves directories in place.
		File appDir = new File(cache.getParent());
		if (appDir.exists()) {
			for (String s : appDir.list()) {
				if (!s.equals("lib")) {
					deleteRecursive(new File(appDir, s));
				}

			}
		}

	}

	public void startServiceAndLaunch() {
		// When the service is already ready, the next activity is launched directly; otherwise the
		// service is started and readiness is awaited off the main thread.
		if (!LinphoneService.isReady()) {
			try {
				Intent serviceIntent = new Intent(android.content.Intent.ACTION_MAIN)
						.setClass(this, LinphoneService.class);

				startService(serviceIntent);
				// ServiceWaitThread polls readiness and then posts launchNextActivity back to
				// mainHandler.
				serviceWaitThread = new LinphoneLauncherActivity.ServiceWaitThread();
				serviceWaitThread.start();
			} catch (IllegalStateException ex) {
			}
		} else {
			launchNextActivity();
		}
	}

	public void setLocale(String lang) {
		try {
			Locale myLocale = new Locale(lang);
			Locale.setDefault(myLocale);
			android.content.res.Configuration config = new android.content.res.Configuration();
			config.locale = myLocale;
			// Updating the base context's resource configuration makes later resource lookups in
			// this activity resolve against the new locale.
			getBaseContext().getResources().updateConfiguration(config,
					getBaseContext().getResources().getDisplayMetrics());

		} catch (Exception e) {
		}
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setLocale("en");
		firebaseAuth = FirebaseAuth.getInstance();

		currentUser = firebaseAuth.getCurrentUser();

		final SharedPreferences checkNewVerison = getSharedPreferences("checkNewVerison", 0);
		// load the previous upade config if it exists.
		String newVersion = checkNewVerison.getString("newVersion", "1000");
		String saveFbDbValue = checkNewVerison.getString("saveFbDB", "no");

		// "1000" is the default when the key is absent, so clearAppData runs on the first launch;
		// storing "1001" stops later launches from wiping again.
		if (newVersion.equals("1000")) {
			clearAppData();
			SharedPreferences.Editor clearDataEditor = getSharedPreferences("checkNewVerison", 0).edit();
			clearDataEditor.putString("newVersion", "1001");
			clearDataEditor.apply();

		}

		// Written unconditionally, so the balance is marked for refresh on every launch.
		SharedPreferences.Editor checkBalance = getSharedPreferences("UpdateBalanceOk", 0).edit();
		checkBalance.putString("setToUpdate", "updateNow");
		checkBalance.apply();

		if (getResources().getBoolean(R.bool.orientation_portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.launch_screen);
		mainHandler = new Handler();
		SharedPreferences prefs = getSharedPreferences("ADJUST_PREF", Context.MODE_PRIVATE);
		// Advances FIRST_TIME_REGISTER only from secondTimeLater to secondopen; any other value,
		// including an absent key, is left unchanged.
		if (prefs.getString("FIRST_TIME_REGISTER", "").equals("secondTimeLater")) {
			SharedPreferences.Editor adjust = prefs.edit();
			adjust.putString("FIRST_TIME_REGISTER", "secondopen");
			adjust.apply();

		}
		SharedPreferences savePrefx = getSharedPreferences("savePrefx", 0);
		// "N/A" means no app version has been recorded yet, which RateDbCopier treats as needing a
		// database copy.
		String savedVersion = savePrefx.getString("keyOfprefx", "N/A");

		/*GET DEVICE INFO*/
		String codename = Build.VERSION.CODENAME;
		sdkVersion  = Build.VERSION.SDK_INT;
		/*END GET DEVICE INFO*/

		try {
			// packageInfo stays null if the lookup throws; RateDbCopier compares its versionName
			// against savedVersion.
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}

		// check to see if there is user logged in


		if (currentUser != null) {

		}else{

			// Sign in with our anonymous account
			firebaseAuth.signInAnonymously()
					.addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {

						@Override
						public void onComplete(Task<AuthResult> task) {

							if (task.isSuccessful()){
								if (saveFbDbValue.equals("no")){
								}else{
								}
							}
						}
					});
		}


		//  RATE DATABASE
		final Handler handler = new Handler();
		// The thread only posts the copy work back to handler, so RateDbCopier runs on the thread
		// that created handler, not on this new thread.
		startupTask = new DbInstallTask(this, handler, savedVersion);
		Thread thread = new Thread(startupTask);
		thread.start();
	}

	private class ServiceWaitThread extends Thread {

		@Override
		public void run() {
			// Polls every 30 ms; an interrupt is rethrown as a RuntimeException, which ends this
			// thread without launching.
			while (!LinphoneService.isReady()) {
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					throw new RuntimeException("waiting thread sleep() has been interrupted");
				}
			}

		    mainHandler.post(new Runnable() {
				@Override
				public void run() {
					launchNextActivity();
				}
			});

			// Drops the activity's reference to this thread once the launch has been posted.
			serviceWaitThread = null;
		}
	}
}
