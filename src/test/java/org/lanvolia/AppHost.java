package org.lanvolia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the part of the Android host under Robolectric: it launches the launcher activity, and
 * creates each activity and service that the app starts, as the system would. It opens nothing
 * on its own; every screen comes from the app's code.
 */
public class AppHost {
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private final File screenDir;
    /** The activity that started each one, and with which intent, for results and resuming. */
    private final java.util.Map<Activity, Activity> starters = new java.util.HashMap<>();
    private final java.util.Map<Activity, Intent> startIntents = new java.util.HashMap<>();
    private final java.util.Set<Activity> paused = new java.util.HashSet<>();
    /** The state of the backend stand-in that the app talks to. */
    public final backend.Backend backend;
    /** host:port of the backend stand-in. */
    public final String backendHost;
    /** The permissions that the user allows when the app asks for them; the others are denied. */
    public final java.util.Set<String> allowed = new java.util.HashSet<>();
    private final java.util.Set<Object> answered = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private int screenCount;
    /** The other apps' screens that the app opened (browser, contacts, store), in order. */
    public final List<Intent> outside = new ArrayList<>();

    /** screenDir: where each new screen is saved as a PNG, or null for none. Starts the backend stand-in. */
    public AppHost(File screenDir) {
        this.screenDir = screenDir;
        // A real phone always has an Android id.
        Application app = RuntimeEnvironment.getApplication();
        android.provider.Settings.Secure.putString(app.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "5f3c9a0d2e4b7a61");
        // Installing grants the manifest's permissions but those that the user must allow.
        try {
            for (String permission : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions) {
                if (!RUNTIME_PERMISSIONS.contains(permission)) {
                    grant(permission);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        try {
            BackendServer server = BackendServer.start();
            backend = server.backend;
            backendHost = server.host;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Grants permissions, as the user does in the system's settings. */
    public void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** The app's permissions that the user must allow at run time. */
    private static final java.util.Set<String> RUNTIME_PERMISSIONS = java.util.Set.of(Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_SMS, Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.POST_NOTIFICATIONS);

    /** Answers the app's newest permission request as the user would, by the allowed set. */
    private boolean answerPermissionRequest() {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            Activity activity = controller.get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (activity.isDestroyed() || request == null || !answered.add(request)) {
                continue;
            }
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                String permission = request.requestedPermissions[i];
                boolean allow = !RUNTIME_PERMISSIONS.contains(permission) || allowed.contains(permission);
                if (allow) {
                    grant(permission);
                }
                results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            return true;
        }
        return false;
    }

    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LinphoneLauncherActivity.class);
        show(Robolectric.buildActivity(LinphoneLauncherActivity.class, intent).setup());
        return settle();
    }

    /**
     * Launches a clean install and signs a new UK number up through the onboarding screens, as a
     * user would: number, SMS code, register. Returns the full number.
     */
    public String signUp(String localNumber) {
        enterNumber(localNumber);
        String number = "44" + localNumber;
        enterCode(backend.lastCode(number));
        click(R.id.textView3);
        return number;
    }

    /**
     * Launches a clean install and signs a new UK number up with a Google account, as a user
     * would; its number is not verified yet, and the main screen asks for it. Returns the number.
     */
    public String googleSignUp(String localNumber, String email) {
        googleSignIn(email, "Ann Lee");
        ((android.widget.EditText) view(R.id.phoneNumEdittext)).setText(localNumber);
        click(R.id.signUpBtn);
        ((android.widget.EditText) view(R.id.etPassword)).setText(backend.lastCode(email));
        click(R.id.optBtn);
        click(R.id.textView3);
        return "44" + localNumber;
    }

    /** From the launcher on a clean install: past the welcome slides, the Google account that the user picks. */
    public Activity googleSignIn(String email, String name) {
        PlayServices.present = true;
        launch();
        click(R.id.continueBtn);
        click(R.id.gmailLayout);
        ((android.widget.EditText) view(android.R.id.input)).setText(email);
        ((android.widget.EditText) view(android.R.id.text1)).setText(name);
        return click(android.R.id.button1);
    }

    /** From the launcher on a clean install: past the welcome slides, a UK number, sign in. */
    public Activity enterNumber(String localNumber) {
        launch();
        click(R.id.continueBtn);
        ((android.widget.EditText) view(R.id.phoneNumEdittext)).setText(localNumber);
        return click(R.id.signInBtn);
    }

    /** Types a six-digit code into the code screen's boxes. */
    public Activity enterCode(String code) {
        int[] digits = {R.id.number1, R.id.number2, R.id.number3, R.id.number4, R.id.number5, R.id.number6};
        for (int i = 0; i < digits.length; i++) {
            ((android.widget.EditText) view(digits[i])).setText(code.substring(i, i + 1));
        }
        return settle();
    }

    /** The system rebuilds the screen on top from its saved state, as after a rotation. */
    public Activity recreate() {
        controllerOf(top()).recreate();
        return settle();
    }

    /** The dialogs that the screen on top shows. */
    public List<android.app.Dialog> dialogs() {
        List<android.app.Dialog> shown = new ArrayList<>();
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            android.content.Context context = dialog.getContext();
            while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) {
                context = ((android.content.ContextWrapper) context).getBaseContext();
            }
            if (dialog.isShowing() && context == top()) {
                shown.add(dialog);
            }
        }
        return shown;
    }

    /**
     * Runs the main looper, lets time pass and starts what the app asked for, until nothing new
     * has come for a while. Returns the activity on top.
     */
    public Activity settle() {
        int quiet = 0;
        while (quiet < 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            if (startRequested() || answerPermissionRequest() || backgroundBusy()) {
                quiet = 0;
            } else {
                quiet++;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // Some screens set the main thread's interrupt flag when they stop; the main
                    // looper does not use it.
                }
            }
        }
        return top();
    }

    /** Opens what the app asked to start, without letting time pass (a banner that closes by itself stays). */
    public Activity openStarted() {
        while (startRequested()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return top();
    }

    /** Whether a worker thread of the app or the backend is running (not waiting or sleeping). */
    private static boolean backgroundBusy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            if ((name.startsWith("AsyncTask #") || name.startsWith("backend") || name.matches("Thread-\\d+"))
                    && (thread.getState() == Thread.State.RUNNABLE || thread.getState() == Thread.State.BLOCKED)) {
                return true;
            }
        }
        return false;
    }

    public Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (!activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    /** The view with this id on the screen on top (its dialogs first). */
    public View view(int id) {
        for (android.app.Dialog dialog : dialogs()) {
            if (dialog.findViewById(id) != null) {
                return dialog.findViewById(id);
            }
        }
        View view = top().findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + top().getResources().getResourceEntryName(id) + " on " + top());
        }
        return view;
    }

    /** Taps the view with this id, as the user would, and lets the app react. */
    public Activity click(int id) {
        View view = view(id);
        if (!view.performClick()) {
            throw new AssertionError(view.getResources().getResourceEntryName(id) + " did not take the tap");
        }
        return settle();
    }

    /** The user answers another app's screen that the app asked a result of (a picker): the result goes back. */
    public Activity answerOutside(Intent data) {
        shadowOf(top()).receiveResult(outside.get(outside.size() - 1), Activity.RESULT_OK, data);
        return settle();
    }

    /**
     * PayPal's payment page needs PayPal's servers, which can't be had here: the user pays there
     * and the page hands its confirmation back to the app, as PayPal's page does.
     */
    public Activity payOnPaypalPage(String paymentId, String amount) {
        Activity page = top();
        try {
            java.lang.reflect.Constructor<com.paypal.android.sdk.payments.ProofOfPayment> proof =
                    com.paypal.android.sdk.payments.ProofOfPayment.class.getDeclaredConstructor(String.class, String.class,
                            String.class, String.class, String.class);
            proof.setAccessible(true);
            java.lang.reflect.Constructor<com.paypal.android.sdk.payments.PaymentConfirmation> confirmation =
                    com.paypal.android.sdk.payments.PaymentConfirmation.class.getDeclaredConstructor(String.class,
                            com.paypal.android.sdk.payments.PayPalPayment.class, com.paypal.android.sdk.payments.ProofOfPayment.class);
            confirmation.setAccessible(true);
            com.paypal.android.sdk.payments.PayPalPayment payment = new com.paypal.android.sdk.payments.PayPalPayment(
                    new java.math.BigDecimal(amount), "USD", "Lanvolia credit", com.paypal.android.sdk.payments.PayPalPayment.PAYMENT_INTENT_SALE);
            page.setResult(Activity.RESULT_OK, new Intent().putExtra(com.paypal.android.sdk.payments.PaymentActivity.EXTRA_RESULT_CONFIRMATION,
                    confirmation.newInstance("live", payment, proof.newInstance("approved", paymentId, "2026-12-14T10:00:00Z", "sale", "TX-" + paymentId))));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("PayPal's page: the user pays " + amount + " USD as " + paymentId);
        page.finish();
        return settle();
    }

    /** The rows that the settings tab shows. */
    public List<String> settingsRows() {
        click(R.id.settings);
        android.widget.ListView list = (android.widget.ListView) view(R.id.settingsList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getItem(i).toString());
        }
        return rows;
    }

    /** Opens a row of the settings tab. */
    public Activity openSetting(String row) {
        int position = settingsRows().indexOf(row);
        android.widget.ListView list = (android.widget.ListView) view(R.id.settingsList);
        list.performItemClick(list, position, position);
        return settle();
    }

    /** Destroys what the app still runs, as the end of its process would. */
    public void close() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = activities.get(i);
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        for (ServiceController<? extends Service> service : services) {
            try {
                service.destroy();
            } catch (java.util.ConcurrentModificationException e) {
                // PayPal's service trips over its own requests to PayPal, which never answer here.
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean startRequested() {
        Application application = RuntimeEnvironment.getApplication();
        Intent service = shadowOf(application).getNextStartedService();
        if (service != null) {
            ServiceController<? extends Service> controller = Robolectric.buildService(classOf(service, Service.class), service);
            services.add(controller.create().startCommand(0, 1));
            // A screen that binds to the running service reaches it, as on a phone.
            shadowOf(application).setComponentNameAndServiceForBindService(service.getComponent(), controller.get().onBind(service));
            return true;
        }
        Intent next = shadowOf(application).getNextStartedActivity();
        if (next == null) {
            finishFinished();
            return false;
        }
        if (next.getComponent() == null && next.resolveActivity(application.getPackageManager()) != null
                && next.resolveActivity(application.getPackageManager()).getPackageName().equals(application.getPackageName())) {
            // An action that one of the app's own screens declares.
            next.setComponent(next.resolveActivity(application.getPackageManager()));
        }
        if (next.getComponent() == null || !next.getComponent().getPackageName().equals(application.getPackageName())) {
            // Another app's screen (browser, dialer, settings): it is not part of this app.
            System.out.println("outside the app: " + next);
            outside.add(next);
            return true;
        }
        if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && bringToFront(next)) {
            return true;
        }
        Activity previous = top();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(classOf(next, Activity.class), next);
        if (previous != null) {
            controllerOf(previous).pause();
            paused.add(previous);
            starters.put(controller.get(), previous);
            startIntents.put(controller.get(), next);
        }
        show(controller.setup());
        finishFinished();
        return true;
    }

    /**
     * CLEAR_TOP to an activity that runs: the screens above it close and it gets the intent
     * (SINGLE_TOP), as the system does. False when none of its class runs.
     */
    private boolean bringToFront(Intent intent) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = activities.get(i);
            Activity activity = controller.get();
            if (!activity.isFinishing() && activity.getClass().getName().equals(intent.getComponent().getClassName())) {
                for (ActivityController<? extends Activity> above : activities.subList(i + 1, activities.size())) {
                    above.get().finish();
                }
                finishFinished();
                if (paused.remove(activity)) {
                    controller.resume();
                }
                controller.newIntent(intent);
                return true;
            }
        }
        return false;
    }

    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        return null;
    }

    /** Takes down the activities that finished themselves, as the system does. */
    private void finishFinished() {
        for (ActivityController<? extends Activity> controller : activities) {
            Activity activity = controller.get();
            if (activity.isFinishing() && !activity.isDestroyed()) {
                controller.pause().stop().destroy();
                returnTo(starters.get(activity), activity);
            }
        }
    }

    /** Hands a finished activity's result to the one that started it for one, which comes back on top. */
    private void returnTo(Activity starter, Activity finished) {
        if (starter == null || starter.isFinishing()) {
            return;
        }
        try {
            shadowOf(starter).receiveResult(startIntents.get(finished), shadowOf(finished).getResultCode(),
                    shadowOf(finished).getResultIntent());
        } catch (RuntimeException notForResult) {
            // Started with startActivity: there is no result to hand back.
        }
        if (top() == starter && paused.remove(starter)) {
            controllerOf(starter).resume();
        }
    }

    private void show(ActivityController<? extends Activity> controller) {
        activities.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        Activity activity = controller.get();
        System.out.println("screen: " + activity.getClass().getName());
        if (screenDir != null && !activity.isFinishing()) {
            screenshot(activity, activity.getClass().getSimpleName());
        }
    }

    public void screenshot(Activity activity, String name) {
        View view = activity.getWindow().getDecorView();
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        screenDir.mkdirs();
        File file = new File(screenDir, String.format("%02d-%s.png", ++screenCount, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("  saved " + file);
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<? extends T> classOf(Intent intent, Class<T> type) {
        try {
            return (Class<? extends T>) Class.forName(intent.getComponent().getClassName()).asSubclass(type);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
