/*
 * Asks a host for a subscriber's presence and shows it in the views passed in. checkStatus stores
 * the activity, text view and icon in fields, then calls post, which sends a form-encoded POST to
 * the host's support endpoint. In its finally block post passes any non-empty body to
 * handleResponse, which pulls the "Result" string from the JSON and starts a StatusThread. That
 * thread queues a StatusRunnable on the activity's UI thread, and the runnable reads the stored
 * views back through this object, so checkStatus must set them before the request goes out.
 */
package app.messaging;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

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
 * This Class checks presence of another subscriber
 */
public class PresenceChecker {
    /**
     * Set by checkStatus and read later on the UI thread by StatusRunnable.
     */
    ImageView statusIcon;
    Activity activity;
    TextView statusText;
    private void handleResponse(String response)
    {
        // A plain substring test lets bodies without a Result field skip JSON parsing; a parse
        // failure or a missing key is only printed.
        if (response.contains("Result"))
        {
            try
            {
                JSONObject respObj = new JSONObject(response);
                String str =  respObj.getString("Result");

                // The status string goes to a new thread that posts the view update to the UI
                // thread, so this method never touches the views itself.
                StatusThread thread = new StatusThread(PresenceChecker.this,str);

                thread.start();

            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    private String buildQuery(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        // Entries come out in HashMap iteration order, not insertion order, each key and value
        // URL-encoded as UTF-8; for example {method=status} gives "method=status", and an empty
        // map gives an empty body.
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
    public void checkStatus(String domain, Activity activity, TextView status, ImageView statusDot)
    {
        this.activity = activity;
        this.statusText = status;
        this.statusIcon = statusDot;
        try {
            post(domain, new HashMap<String, String>() {{
                put("method", "status");
                put("returnformat", "json");
            }});
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void post(String param_txt, HashMap<String, String> POstData) throws IOException {
        String r = "";
        String inputPattern = "";

        // param_txt is only the host, and the trailing "?" adds no query because the parameters
        // travel in the body.
        String jsonurl =  "https://" + param_txt + "/support/support.cfc?";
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
            // getResponseCode sends the request. Only a 200 body is read, and readLine drops line
            // breaks, which JSON parsing tolerates as whitespace.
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
                handleResponse(r);
            }
            httpURLConnection.disconnect();
        }
    }
}
