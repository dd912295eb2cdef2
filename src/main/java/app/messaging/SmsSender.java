/*
 * Sends an SMS request to a host and shows the server's reply as a toast. sendSms stores the
 * activity and text, normalizes the destination into toNumber using a country code saved in shared
 * preferences, then calls post with the credentials, number and text as form fields. post blocks
 * the calling thread for the HTTPS round trip and, in its finally block, hands any non-empty body
 * to showToast. showToast parses the body on a new thread and shows its "message" field on the UI
 * thread, so the activity field must already be set, which sendSms does first.
 */
package app.messaging;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * This Class is used to send SMS to the server
 */
public class SmsSender {
    Activity activity;
    /**
     * Placeholder until sendSms overwrites it; the anonymous map in sendSms reads this field, not
     * the local parameter.
     */
    String toNumber ="0";
    String messageText ="0";

    private String buildQuery(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }
    public void post(String param_txt, HashMap<String, String> POstData) throws IOException {
        String r = "";
        String inputPattern = "";
        // param_txt is only the host part. The request always goes over HTTPS to the lanvolia.cfc
        // endpoint on that host.
        String jsonurl =  "https://" + param_txt + "/lanvolia.cfc?";
        // A malformed host makes the URL constructor throw before the try, so that IOException
        // reaches sendSms and is only printed there.
        URL testUrl = new URL(jsonurl);
        HttpURLConnection httpURLConnection = (HttpURLConnection) testUrl.openConnection();
        try{
            httpURLConnection.setReadTimeout(35000 /* milliseconds */);
            httpURLConnection.setConnectTimeout(35000 /* milliseconds */);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            OutputStream os = httpURLConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(buildQuery(POstData));
            writer.flush();
            writer.close();
            os.close();
            // The request is sent here. A non-200 code leaves r empty, so error responses never
            // produce a toast.
            int responseCode = httpURLConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader input = new BufferedReader(
                        new InputStreamReader(httpURLConnection.getInputStream()));
                while ((inputPattern = input.readLine()) != null) {
                    r += inputPattern;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }finally{
            // Whatever was read so far is still handed on before disconnecting
            if (!r.equals("")) {
                showToast(r);
            }
            httpURLConnection.disconnect();
        }
    }
    public void showToast(final String message)
    {
        // "N/A" is skipped without parsing. Any other body is parsed off the calling thread, while
        // the toast itself is created on the UI thread.
        if (!message.equals("N/A")) {
            Thread thread = new Thread() {
                public void run() {

                    try {
                        JSONObject respObj = new JSONObject(message);
                        final String shownMessage =  respObj.getString("message");
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                try
                                {
                                    Toast.makeText(activity, shownMessage, Toast.LENGTH_LONG).show();
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e)
                    {
                        // Responses without a "message" field are ignored
                    }
                }
            };
            thread.start();
        }
    }

    public void sendSms(String domain, Activity activity, final String username , final String password, String numberto, String messageBody)
    {


        this.activity = activity;
        this.messageText = messageBody;
        // Mode 0 opens a private preferences file. With no stored code the default "N/A" turns off
        // the prefix rewriting below.
        SharedPreferences prefs = activity.getSharedPreferences("get_contry_name", 0);
        String defaultcountrycode = prefs.getString("country_code", "N/A");

        // Extracts the user part of a SIP-style address. In "sip:+1 555 0100@host", end is the @
        // and start follows the first colon, giving "+1 555 0100". With no @ the end is the
        // string's length. With no colon, indexOf returns -1, so start is 0. A colon that appears
        // only after the @, as in "123@host:5060", makes start greater than end, so start resets
        // to 0 and the result is "123".
        if (numberto.contains("sip:")||numberto.contains("@")) {
            int end = numberto.indexOf("@");
            if (end < 0) end = numberto.length();
            int start = numberto.indexOf(":") + 1;
            if (start > end) start = 0;
            numberto = numberto.substring(start, end);
            if (numberto.contains("%20")) {
                numberto = numberto.replace("%20", "");
            }
        }
        // Keeps only digits and plus signs, so "(555) 010-0100" becomes "5550100100".
        this.toNumber = numberto.replaceAll("[^+\\d]", "");

        if (!defaultcountrycode.equals("N/A") && !defaultcountrycode.equals("")) {
            // The length guard keeps substring(0, 3) in range. The next line strips the first
            // three characters, so "01144207" gives "44207".
            if (this.toNumber.length() > 2 && this.toNumber.substring(0, 3).equals("011")) {
                String toPhoneNumberText1 = this.toNumber.replaceFirst(this.toNumber.substring(0, 3), "");
                if (defaultcountrycode.equals("1") || defaultcountrycode.equals("44") || defaultcountrycode.equals("61")) {
                    if (toPhoneNumberText1.substring(0, defaultcountrycode.length()).equals(defaultcountrycode)) {
                        this.toNumber = toPhoneNumberText1;
                    } else {
                        this.toNumber = toPhoneNumberText1;
                    }
                } else {
                    this.toNumber = this.toNumber.replaceFirst(this.toNumber.substring(0, 1), defaultcountrycode);
                }
            } else if (this.toNumber.length() > 2 && this.toNumber.substring(0, 2).equals("00")) {
                // The leading 00 is dropped only when what follows does not already start with the
                // saved code. With code "1", "0044207" becomes "44207"; with code "44" it stays
                // "0044207".
                String to_PhoneNumberTextTest = this.toNumber.replaceFirst(this.toNumber.substring(0, 2), "");
                if (!to_PhoneNumberTextTest.substring(0, defaultcountrycode.length()).equals(defaultcountrycode)) {
                    this.toNumber = to_PhoneNumberTextTest;
                }
            } else if (this.toNumber.length() > 2 && this.toNumber.substring(0, 1).equals("+")) {
                // With code "1", "+447700" becomes "447700" because its digits do not start with
                // 1, while "+15550100" keeps its plus sign.
                String digitsOnly = this.toNumber.replaceAll("\\D+", "");
                if (!digitsOnly.substring(0, defaultcountrycode.length()).equals(defaultcountrycode)) {
                    this.toNumber = digitsOnly;
                }
            } else if (this.toNumber.length() > 2 && this.toNumber.substring(0, 1).equals("0")) {
                // The leading 0 is replaced by the saved code, so with code "49", "0301234"
                // becomes "49301234".
                this.toNumber = this.toNumber.replaceAll("\\D+", "");
                this.toNumber = this.toNumber.replaceFirst(this.toNumber.substring(0, 1), defaultcountrycode);
            }
        }
        try {
            // The map initializer runs here and reads toNumber and messageText after
            // normalization; the credentials come from the final parameters.
            post(domain, new HashMap<String, String>() {{
                put("method", "sendsms");
                put("returnformat", "json");
                put("username_lanvolia", username);
                put("password_lanvolia", password);
                put("to_lanvolia", toNumber);
                put("text_lanvolia", messageText);
            }});
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
