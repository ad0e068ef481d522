/*
 * Runs one form POST off the main thread: doInBackground sends params[1] as UTF-8 to the URL in
 * params[0] and reads the whole reply, and onPostExecute passes that text, or null, to the
 * callback. Each instance can be executed once, as with any AsyncTask.
 */
package com.zalrotro.korea.util;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a form body to the game server and hands the response text to the callback on the main
 * thread, or null when the request fails. execute(url, formBody).
 */
@SuppressWarnings("CharsetObjectCanBeUsed")
public class JsonApiTask extends AsyncTask<String, Void, String>
{
    private final JsonCallback callback;

    public interface JsonCallback
    {
        void onResponse(String strJson);
    }

    public JsonApiTask(JsonCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            HttpURLConnection huc = (HttpURLConnection) new URL(params[0]).openConnection();
            // Timeouts are in milliseconds: 10 s to connect and 100 s between reads.
            huc.setReadTimeout(100000);
            huc.setConnectTimeout(10000);
            huc.setRequestMethod("POST");
            huc.setRequestProperty("Accept-Charset", "UTF-8");
            huc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            huc.setDoInput(true);
            huc.setDoOutput(true);

            OutputStream os = huc.getOutputStream();
            os.write(params[1].getBytes("UTF-8"));
            os.close();

            // Any status other than 200, even another 2xx status, gives null.
            if (huc.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            BufferedReader reader = new BufferedReader(new InputStreamReader(huc.getInputStream(), "UTF-8"));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are rejoined with \n, so the text always ends in a newline and any \r\n
                // line ending becomes \n.
                total.append(line).append("\n");
            }
            reader.close();
            return total.toString();
        } catch (Exception e) {
            // Any failure, including a bad URL or a missing params[1], is printed and ends in
            // null.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String str) {
        super.onPostExecute(str);
        // Runs on the main thread, so the callback may touch views; it is called with null as
        // well.
        callback.onResponse(str);
    }
}
