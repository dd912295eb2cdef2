package app.messaging;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import api.ApiClient;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * This Class checks presence of another subscriber
 */
public class PresenceChecker {
    ImageView statusIcon;
    Activity activity;
    TextView statusText;
    /**
     * Only a response containing "Result" is parsed. The value is passed to StatusThread, which
     * applies it to the views on the UI thread.
     */
    private void handleResponse(String response)
    {
        if (response.contains("Result"))
        {
            try
            {
                JSONObject respObj = new JSONObject(response);
                String str =  respObj.getString("Result");

                // The views stored by checkStatus are read later from this thread, so they must be
                // set before post runs.
                StatusThread thread = new StatusThread(PresenceChecker.this,str);

                thread.start();

            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    /**
     * Stores the views that StatusRunnable will update, then asks the server for status. The
     * request blocks the calling thread.
     */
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
        // This uses the support.cfc endpoint, unlike the SMS sender.
        String r = new ApiClient().sendRequest("https://" + param_txt + "/support/support.cfc?", POstData);
        if (r != null) {
            handleResponse(r);
        }
    }
}
