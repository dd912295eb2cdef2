/*
 * Handles incoming Firebase Cloud Messaging broadcasts by copying the intent extras into the
 * "fireBaseNotification" preferences and into instance fields. When the extras carry a displayable
 * message, it records a ticket through CountryNameResolver and may add a notification document to
 * Firestore for the user number stored in "SaveUserDetails". Rate-table updates arrive split
 * across numbered "rateUpdateValue" extras. Once a "finishRates" extra supplies a version,
 * onReceive joins the chunks in index order. If every index is present and the version is higher
 * than the stored one, it starts RateUpdateTask, which applies each rate row to the database and
 * then saves the new version.
 */
package org.lanvolia.firebase;

import app.rates.CountryNameResolver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.annotation.Keep;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.linphone.mediastream.Log;
import org.lanvolia.fragments.StatusFragment;

@Keep
public class FirebaseDataReceiver extends BroadcastReceiver {
    private final String TAG = "FirebaseDataReceiver";
    private CountryNameResolver mDBHelper;

    /**
     * Sentinel returned by getString when "versionCode" has never been saved; onReceive then uses
     * "4.6" as the baseline version.
     */
    public static final String DEFAULT = "N/A";
    /**
     * Holds the joined rate JSON. It is set to "yes" when a chunk arrives, reset to "" before
     * joining, and set to "no" at the end of the rate step, so only the joined value between those
     * points is real JSON.
     */
    String tempString = "";
    String tempMsg = "";
    /**
     * Stays "no" until a "finishRates" extra is seen; any other value is parsed as the pushed rate
     * version and triggers reassembly.
     */
    String tempVersion = "no";
    /**
     * Chunk indexes parsed from the last digit of each "rateUpdateValue" key; entry k belongs with
     * entry k of rateJson, in arrival order.
     */
    ArrayList<Integer> rateFromtPlace = new ArrayList<>();

    /**
     * Chunk payloads, kept in the same order as rateFromtPlace so the two lists can be matched by
     * position.
     */
    ArrayList<String> rateJson = new ArrayList<>();

    /**
     * Set to 1 when the notification title contains the support text checked in onReceive; while
     * it is 1, the ticket and Firestore step is skipped.
     */
    int insertToCustomer_chat_fb = 0;
    /**
     * Message fields gathered from the extras. These defaults are restored after a Firestore
     * commit completes, or at once in the ticket-only branch.
     */
    String fbTitle = "Acme Telecom",
            fbBody = "Acme Telecom",
            fbSubtitle = "Acme Telecom",
            fbPushID = "no_id",
            fbButtonAction = "Continue",
            icon_url_fb = "default_icon",
            imageurl = "default_image",
            fbUpdateOrNot = "yes";
    /**
     * Carries the "notificationId" extra, or "default"; only the ticket-only branch passes it to
     * insertTicket.
     */
    String notificationId = "default";
    String attchUrl = "NoLanvoliaAtt";

    /**
     * Streams the bundled "rate.db" asset into the database path in 1024-byte reads. It returns
     * true after the output is flushed and closed, or false if any step throws; the exception is
     * printed and not rethrown.
     */
    private boolean copyDatabase(Context context) {
        InputStream inputStream = null;
        OutputStream outputStream;
        String dbFilePath = "/data/data/org.lanvolia/databases/rate.db";
        try {
            inputStream = context.getAssets().open("rate.db");
            outputStream = new FileOutputStream(dbFilePath);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, so the loop stops there; a 0-byte read also ends
            // it.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }

            outputStream.flush();
            outputStream.close();
            Log.w("MainActivity", "DB copied");
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Applies one reassembled rate payload to the database, then stores the pushed version under
     * "versionCode" in "rate_version_code".
     */
    public class RateUpdateTask extends AsyncTask<Void, Void, Void> {

        Context context;
        String version;
        String ratesJson;

        public RateUpdateTask(Context context, String version, String ratesJson) {
            this.context = context;
            this.version = version;
            this.ratesJson = ratesJson;
        }

        /**
         * Does nothing; all parsing and database writes happen in onPostExecute, which AsyncTask
         * runs on the main thread.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Requires ratesJson to be a JSON object whose "Result" is the string "0" and whose
         * "rates" array holds objects with "prefix", "rate", "type", "tab", "ISO2" and
         * "Description" strings. Any missing key or bad JSON is swallowed, and the version is then
         * not saved.
         */
        @Override
        protected void onPostExecute(Void feed) {
            if (ratesJson != null) {
                mDBHelper = new CountryNameResolver(context);
                ArrayList<String> prefix = new ArrayList<>();
                ArrayList<String> rate = new ArrayList<>();
                ArrayList<String> type = new ArrayList<>();
                ArrayList<String> tab = new ArrayList<>();
                ArrayList<String> ISO = new ArrayList<>();
                ArrayList<String> description = new ArrayList<>();

                // Stays false if "Result" is missing, is not "0", or the JSON does not parse, so
                // such payloads change nothing.
                boolean response = false;

                try {
                    JSONObject jsonObject = new JSONObject(ratesJson);
                    String result = jsonObject.getString("Result");
                    response = result.equals("0");
                } catch (Exception ignored) {
                }

                if (response) {
                    try {
                        JSONObject jsonObjectData = new JSONObject(ratesJson);
                        JSONArray registerations_array = jsonObjectData.getJSONArray("rates");

                        // Parses every entry before any database write. A single entry missing a
                        // key therefore throws here, and no row is changed.
                        for (int i = 0; i < registerations_array.length(); i++) {
                            JSONObject register = registerations_array.getJSONObject(i);

                            prefix.add(register.getString("prefix"));
                            rate.add(register.getString("rate"));
                            type.add(register.getString("type"));
                            tab.add(register.getString("tab"));
                            ISO.add(register.getString("ISO2"));
                            description.add(register.getString("Description"));
                        }

                        // The six lists are filled together above, so index j refers to the same
                        // rate entry in each.
                        for (int j = 0; j < prefix.size(); j++) {

                            String prefixValue = prefix.get(j);
                            String rateValue = rate.get(j);
                            String typeValue = type.get(j);
                            String tabValue = tab.get(j);
                            String ISOValue = ISO.get(j);
                            String descriptionValue = description.get(j);


                            // Checked on every entry; once the asset copy succeeds the file
                            // exists, and later entries skip the copy.
                            File file = context.getDatabasePath("rate.db");
                            if (!file.exists()) {
                                mDBHelper.getReadableDatabase();
                                copyDatabase(context);
                            }

                            // Type "C" changes an existing row's rate and type "N" inserts a new
                            // row; any other type is ignored. "tab" picks the table: "0"
                            // country/voice_rate, "1" country_rate/rate, "2" sms_prices/msg_rate.
                            // Other tab values do nothing.
                            if (typeValue.equals("C")) {
                                // The value "0" marks a field as not given. When both prefix and
                                // description are "0", the row is matched by iso with the trailing
                                // flag "yes". When only prefix is "0" it is matched by the name
                                // column, and when only description is "0" by the code column,
                                // both with flag "no". When neither is "0", nothing is updated.
                                if (prefixValue.equals("0") && descriptionValue.equals("0")) {
                                    // update the existing rate row
                                    if (tabValue.equals("0")) {
                                        mDBHelper.updateField("country", "voice_rate", rateValue, "iso", ISOValue, "iso", ISOValue, "yes");
                                    } else if (tabValue.equals("1")) {
                                        mDBHelper.updateField("country_rate", "rate", rateValue, "iso", ISOValue, "iso", ISOValue, "yes");
                                    } else if (tabValue.equals("2")) {
                                        mDBHelper.updateField("sms_prices", "msg_rate", rateValue, "iso", ISOValue, "iso", ISOValue, "yes");
                                    }
                                } else if (prefixValue.equals("0")) {
                                    // update the existing rate row
                                    if (tabValue.equals("0")) {
                                        mDBHelper.updateField("country", "voice_rate", rateValue, "iso", ISOValue, "nicename", descriptionValue, "no");
                                    } else if (tabValue.equals("1")) {
                                        mDBHelper.updateField("country_rate", "rate", rateValue, "iso", ISOValue, "country_name", descriptionValue, "no");
                                    } else if (tabValue.equals("2")) {
                                        mDBHelper.updateField("sms_prices", "msg_rate", rateValue, "iso", ISOValue, "description", descriptionValue, "no");
                                    }
                                } else if (descriptionValue.equals("0")) {
                                    // update the existing rate row
                                    if (tabValue.equals("0")) {
                                        mDBHelper.updateField("country", "voice_rate", rateValue, "iso", ISOValue, "phonecode", prefixValue, "no");
                                    } else if (tabValue.equals("1")) {
                                        mDBHelper.updateField("country_rate", "rate", rateValue, "iso", ISOValue, "country_code", prefixValue, "no");
                                    } else if (tabValue.equals("2")) {
                                        mDBHelper.updateField("sms_prices", "msg_rate", rateValue, "iso", ISOValue, "country_code", prefixValue, "no");
                                    }
                                }

                            } else if (typeValue.equals("N")) {
                                if (tabValue.equals("0")) {
                                    mDBHelper.insertCountry("iso", "nicename", "phonecode", "voice_rate", ISOValue, descriptionValue, prefixValue, rateValue);
                                    //insert to voice_rate
                                } else if (tabValue.equals("1")) {
                                    //insert to country_rate
                                    mDBHelper.insertCountryRate("country_code", "country_name", "rate", "iso", prefixValue, descriptionValue, rateValue, ISOValue);
                                } else if (tabValue.equals("2")) {
                                    mDBHelper.insertSmsPrice("iso", "description", "country_code", "msg_rate", ISOValue, descriptionValue, prefixValue, rateValue);
                                    //insert to sms_rate
                                }
                            }
                        }

                        // The stored version is the version that was pushed, e.g. "5.0".
                        double updateVersion = Double.parseDouble(version);

                        // Rounds to one decimal place and forces a dot separator. For example
                        // "5.37" becomes "5.4" (or "5,4" in a comma locale, then "5.4"), and "5"
                        // becomes "5" and then "5.0" through Double. The stored string thus always
                        // parses in onReceive's comparison.
                        DecimalFormat df = new DecimalFormat("#.#");
                        String tempFormated = df.format(updateVersion);
                        String formated = tempFormated.replaceAll(",", ".");
                        double formatedDouble = Double.valueOf(formated);
                        String final_version_code = String.valueOf(formatedDouble);

                        // Saved only after all rows are written; a failure earlier leaves the old
                        // version, so a later push with the same version can be applied again.
                        SharedPreferences ratePrefs = context.getSharedPreferences("rate_version_code", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = ratePrefs.edit();
                        edit.putString("versionCode", final_version_code);
                        edit.apply();

                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * Holds the last rate task started by this receiver instance.
     */
    RateUpdateTask task2;

    /**
     * Stores defaults for absent keys first, so the loop's values for present keys replace them.
     * It then handles the message branch, then the rate branch. Both branches check fields that
     * earlier broadcasts to this same instance may have set.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        android.util.Log.d(TAG, "I'm in!!!");

        // With no extras, the loop is skipped, but the message and rate branches below still run
        // on the current field values.
        if (intent.getExtras() != null) {

            // Each absent key gets a placeholder in preferences, and most also set
            // "displayMsgDialog" to "yes"; an absent "notificationId" does not set that flag.
            if (!intent.getExtras().keySet().contains("imageid")) {
                SharedPreferences prefs = context.getSharedPreferences("fireBaseNotification", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("messsageImgId", "no_id");
                editor.putString("displayMsgDialog", "yes");
                editor.apply();
            }
            if (!intent.getExtras().keySet().contains("imageurl")) {
                imageurl = "default";
                SharedPreferences prefs = context.getSharedPreferences("fireBaseNotification", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("messsageImgUrl", "default");
                editor.putString("displayMsgDialog", "yes");
                editor.apply();
            }
            if (!intent.getExtras().keySet().contains("fb_button_action")) {
                fbButtonAction = "default";
                SharedPreferences prefs = context.getSharedPreferences("fireBaseNotification", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("messsageBtnAction", "default");
                editor.putString("displayMsgDialog", "yes");
                editor.apply();
            }
            if (!intent.getExtras().keySet().contains("view_msg_name")) {
                SharedPreferences prefs = context.getSharedPreferences("fireBaseNotification", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("view_msg_name", "View Message");
                editor.putString("displayMsgDialog", "yes");
                editor.apply();
            }
            if (!intent.getExtras().keySet().contains("notificationId")) {
                notificationId = "default";
                SharedPreferences prefs = context.getSharedPreferences("fireBaseNotification", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("notificationId", "default");
                editor.apply();
            }

            // Some checks use equals and others use contains. A key such as "x_imageurl" therefore
            // matches the imageurl case, and one key can hit several cases.
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);

                // Any title, body, subtitle or "google.c.a.c_l" key sets tempMsg to "yes", which
                // enables the ticket and Firestore step after the loop.
                if (key.equals("gcm.notification.title")) {
                    tempMsg = "yes";

                    String p = value.toString();
                    fbTitle = p;
                    if (p.contains("Lanvolia Support")) {
                        insertToCustomer_chat_fb = 1;
                    }

                    SharedPreferences prefs = context.getSharedPreferences("fireBaseNotification", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("messsageTitle", value.toString());
                    editor.putString("displayMsgDialog", "yes");
                    editor.apply();
                }
                if (key.equals("gcm.notification.body")) {
                    tempMsg = "yes";
                    fbBody = value.toString();

                    SharedPreferences prefs = context.getSharedPreferences("fireBaseNotification", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("messsage", value.toString());
                    editor.putString("displayMsgDialog", "yes");
                    editor.apply();

                    // Refreshes the balance only when StatusFragment has a live instance;
                    // otherwise the text has no effect here.
                    if (fbBody.contains("Payment successfully applied")) {
                        if (StatusFragment.instance != null)
                            StatusFragment.instance.refreshBalance();
                    }

                }

                // Fills the same subtitle preference as "gcm.notification.subtitle". It also sets
                // fbUpdateOrNot to "no", which blocks the Firestore write when the push id is
                // "no_id".
                if (key.equals("google.c.a.c_l")) {
                    tempMsg = "yes";

                    String date_lanvolia = value.toString();
                    fbSubtitle = date_lanvolia;
                    fbUpdateOrNot = "no";

                    SharedPreferences prefs = context.getSharedPreferences("fireBaseNotification", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("messsageLable", value.toString());
                    editor.putString("displayMsgDialog", "yes");
                    editor.apply();
                }

                if (key.equals("gcm.notification.subtitle")) {
                    tempMsg = "yes";

                    String date_lanvolia = value.toString();
                    fbSubtitle = date_lanvolia;

                    SharedPreferences prefs = context.getSharedPreferences("fireBaseNotification", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("messsageLable", value.toString());
                    editor.putString("displayMsgDialog", "yes");
                    editor.apply();
                }
                if (key.equals("key_tid")) {
                    SharedPreferences prefs = context.getSharedPreferences("fireBaseNotification", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("key_tid", value.toString());
                    editor.putString("displayMsgDialog", "yes");
                    editor.apply();
                }
                if (key.equals("key_att")) {
                    SharedPreferences prefs = context.getSharedPreferences("fireBaseNotification", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("key_att", value.toString());
                    editor.putString("displayMsgDialog", "yes");
                    editor.apply();
                }
                if (key.equals("key_status")) {
                    SharedPreferences prefs = context.getSharedPreferences("fireBaseNotification", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("key_status", value.toString());
                    editor.putString("displayMsgDialog", "yes");
                    editor.apply();
                }

                if (key.contains("rateUpdateValue")) {
                    // the last character of the key is the index of this rate chunk
                    char place = key.charAt(key.length() - 1);
                    // Keys whose last character is not a digit are ignored, so at most ten chunk
                    // indexes (0–9) can be told apart. For example, "rateUpdateValue3" stores
                    // index 3 with its value.
                    if (place >= '0' && place <= '9') {
                        tempString = "yes";

                        int number = Integer.parseInt(String.valueOf(place));
                        rateFromtPlace.add(number);

                        rateJson.add(value.toString());
                    }
                }

                // Any push id other than "no_id" or "update_fb" sends the message to the
                // ticket-only branch below.
                if (key.contains("pushid")) {
                    fbPushID = value.toString();
                }
                if (key.contains("icon_url_fb")) {
                    icon_url_fb = value.toString();
                }
                if (key.contains("imageurl")) {
                    imageurl = value.toString();

                    SharedPreferences prefs = context.getSharedPreferences("fireBaseNotification", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("messsageImgUrl", value.toString());
                    editor.putString("displayMsgDialog", "yes");
                    editor.apply();
                }
                if (key.contains("imageid")) {
                    SharedPreferences prefs = context.getSharedPreferences("fireBaseNotification", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("messsageImgId", value.toString());
                    editor.putString("displayMsgDialog", "yes");
                    editor.apply();
                }
                // Replaces the "default" that was written before the loop when the key was absent.
                if (key.contains("notificationId")) {
                    notificationId = value.toString();

                    SharedPreferences prefs = context.getSharedPreferences("fireBaseNotification", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("notificationId", value.toString());
                    editor.apply();
                }
                if (key.equals("fb_button_action")) {
                    fbButtonAction = value.toString();

                    SharedPreferences prefs = context.getSharedPreferences("fireBaseNotification", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("messsageBtnAction", value.toString());
                    editor.putString("displayMsgDialog", "yes");
                    editor.apply();
                }

                if (key.equals("view_msg_name")) {
                    SharedPreferences prefs = context.getSharedPreferences("fireBaseNotification", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("view_msg_name", value.toString());
                    editor.putString("displayMsgDialog", "yes");
                    editor.apply();
                }
                //finishing update
                if (key.equals("finishRates")) {
                    // Taken as the rate version as-is; it is parsed as a double only in the rate
                    // branch after the loop.
                    tempVersion = value.toString();
                }
            }

        }
        // A support-titled message skips this whole block, and tempMsg then stays "yes" until it
        // is cleared later.
        if (tempMsg.equals("yes") && insertToCustomer_chat_fb != 1) {
            // "no_id" and "update_fb" lead to the Firestore write. Every other push id only
            // records a ticket keyed by notificationId.
            if (fbPushID.equals("no_id") || fbPushID.equals("update_fb")) {
                // A "google.c.a.c_l" key sets fbUpdateOrNot to "no", so with push id "no_id"
                // nothing is written; "update_fb" writes regardless.
                if (fbUpdateOrNot.equals("yes") || fbPushID.equals("update_fb")) {
                    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy MMM d - hh.mm.ss aa");
                    String currentDateandTime = sdf.format(new Date());
                    // Bodies with the one-time-code text and the transfer subtitle get no ticket,
                    // no popup flag and no notificationId. They are still written to Firestore
                    // below.
                    if (!fbBody.toLowerCase().contains("your lanvolia one time code is") && !fbSubtitle.toLowerCase(Locale.ROOT).equals("transfer conformation")) {
                        mDBHelper = new CountryNameResolver(context);
                        mDBHelper.insertTicket(fbPushID, currentDateandTime, "no", currentDateandTime);

                        SharedPreferences prefs3 = context.getSharedPreferences("NextPopupDateAndTime", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor3 = prefs3.edit();
                        editor3.putString("runNowPopUp", "yes");
                        editor3.apply();

                        SharedPreferences prefs4 = context.getSharedPreferences("fireBaseNotification", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor4 = prefs4.edit();
                        editor4.putString("notificationId", currentDateandTime);
                        editor4.apply();
                    }

                    // The batch holds a single set, on a new auto-id document under the user's
                    // "customerNotifications" subcollection.
                    FirebaseFirestore db = FirebaseFirestore.getInstance();
                    // Create a new write batch
                    WriteBatch firebaseBatch = db.batch();

                    Map<String, Object> user = new HashMap<>();
                    user.put("body", fbBody);
                    user.put("buttonAction", fbButtonAction);
                    user.put("iconURL", icon_url_fb);
                    user.put("imageURL", imageurl);
                    // The user number from "SaveUserDetails" is stored as "pushId" and also forms
                    // the collection path. Without it, "no_Id" is used in both places.
                    user.put("pushId", context.getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE).getString("mNumber", "no_Id"));
                    user.put("subTitle", fbSubtitle);
                    user.put("timeStamp", new Date());
                    user.put("title", fbTitle);
                    // Uses the same timestamp string that was saved as "notificationId" in
                    // preferences above, so the two values match.
                    user.put("notificationId", currentDateandTime);


                    // a new document reference to be filled in by the write batch.
                    DocumentReference mySubscriptoinDocRef = db.collection("lanvolia-notifications-customer/" +
                            context.getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE).getString("mNumber", "no_Id") +
                            "/customerNotifications").document();
                    firebaseBatch.set(mySubscriptoinDocRef, user);
                    // Commit the batch
                    firebaseBatch.commit().addOnCompleteListener(new OnCompleteListener<Void>() {
                        // Runs on success or failure, resetting the message fields to their
                        // defaults; notificationId and fbUpdateOrNot are not reset here.
                        @Override
                        public void onComplete(Task<Void> task) {
                            fbTitle = "Acme Telecom";
                            fbBody = "Acme Telecom";
                            fbSubtitle = "Acme Telecom";
                            fbPushID = "no_id";
                            fbButtonAction = "Continue";
                            icon_url_fb = "default_icon";
                            imageurl = "default_image";
                        }
                    });
                }
            } else {
                // Reached for any other push id; it records the ticket and sets the popup flag
                // without checking the one-time-code or transfer filters.
                mDBHelper = new CountryNameResolver(context);
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy MMM d - hh.mm.ss aa");
                String currentDateandTime = sdf.format(new Date());
                mDBHelper.insertTicket(fbPushID, notificationId, "no", currentDateandTime);

                fbTitle = "Acme Telecom";
                fbBody = "Acme Telecom";
                fbSubtitle = "Acme Telecom";
                fbPushID = "no_id";
                fbButtonAction = "Continue";
                icon_url_fb = "default_icon";
                imageurl = "default_image";
                notificationId = "default";

                SharedPreferences prefs3 = context.getSharedPreferences("NextPopupDateAndTime", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor3 = prefs3.edit();
                editor3.putString("runNowPopUp", "yes");
                editor3.apply();
            }

            // Cleared so a later broadcast to this instance does not repeat the message step
            // without new message extras.
            tempMsg = "";
        }

        // Runs even if no rate chunks arrived. With empty lists the joined string is "", and
        // RateUpdateTask then fails to parse it and changes nothing.
        if (!tempVersion.equals("no")) {
            tempString = "";
            boolean complete = true;
            // Looks up chunk i's position for each i from 0 to size−1. Arrival [1,0] with payloads
            // [B,A] joins to "AB". Indexes [0,2] fail at i=1 because indexOf returns −1, and
            // complete becomes false.
            for (int i = 0; i < rateFromtPlace.size(); i++) {
                int datPlace = rateFromtPlace.indexOf(i);
                if (datPlace < 0) {
                    complete = false;
                    break;
                }
                String part = rateJson.get(datPlace);
                tempString += part;
            }

            // Cleared even when incomplete, so chunks must all be resent with the next
            // "finishRates".
            rateJson.clear();
            rateFromtPlace.clear();

            SharedPreferences prefs2 = context.getSharedPreferences("rate_version_code", Context.MODE_PRIVATE);
            String final_version_code = prefs2.getString("versionCode", DEFAULT);
            // With no stored version, "4.6" is the baseline; a pushed "5.0" passes the check and
            // "4.6" or lower does not.
            if (final_version_code.equals(DEFAULT)) {
                final_version_code = "4.6";
            }

            try {
                double tempTest = Double.parseDouble(tempVersion);
                double foundedVersion = Double.parseDouble(final_version_code);
                // Starts the task only for a complete set of chunks and a strictly higher version,
                // so an equal version is never applied twice through this path.
                if (complete && tempTest > foundedVersion) {
                    task2 = new RateUpdateTask(context, tempVersion, tempString);
                    task2.execute();
                }
            } catch (NumberFormatException e) {
                Log.w(TAG, "Invalid rate version: " + tempVersion);
            }
            // Resets the shared string after the task has been given its own copy of the joined
            // JSON.
            tempString = "no";
        }
    }

}
