package api;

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

/**
 * The app's one form client: it posts the parameters as an HTML form and hands back the reply.
 */
public class ApiClient {

    /**
     * Joins the parameters as key=value pairs separated by "&", with both sides URL-encoded as
     * UTF-8.
     */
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

    /**
     * Blocks the calling thread for the whole round trip. A full URL is posted as given; a bare
     * host goes to the lanvolia.cfc endpoint on that host over HTTPS. Returns the body of a 200
     * reply, or null when nothing came back.
     */
    public String sendRequest(String url, HashMap<String, String> params) throws IOException {
        String r = "";
        String inputPattern = "";
        String jsonurl = url.startsWith("http://") || url.startsWith("https://")
                ? url : "https://" + url + "/lanvolia.cfc?";
        HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(jsonurl).openConnection();
        try {
            httpURLConnection.setReadTimeout(35000 /* milliseconds */);
            httpURLConnection.setConnectTimeout(35000 /* milliseconds */);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            OutputStream os = httpURLConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(buildQuery(params));
            writer.flush();
            writer.close();
            os.close();
            if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader input = new BufferedReader(
                        new InputStreamReader(httpURLConnection.getInputStream(), "UTF-8"));
                while ((inputPattern = input.readLine()) != null) {
                    r += inputPattern;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            httpURLConnection.disconnect();
        }
        return r.equals("") ? null : r;
    }
}
