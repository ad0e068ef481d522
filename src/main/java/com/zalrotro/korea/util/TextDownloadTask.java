/*
 * Fetches the text at the first URL given to execute with a GET request, reads it as UTF-8 in the
 * background, and passes the result to the listener on the main thread.
 */
package com.zalrotro.korea.util;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressWarnings("CharsetObjectCanBeUsed")
public class TextDownloadTask extends AsyncTask<String, Void, String>
{
    private final OnTextLoadedListener listener;

    public interface OnTextLoadedListener
    {
        void onLoaded(String strResult);
    }

    public TextDownloadTask(OnTextLoadedListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            URL myFileUrl = new URL(urls[0]);
            HttpURLConnection huc = (HttpURLConnection) myFileUrl.openConnection();
            huc.setReadTimeout(100000);
            huc.setConnectTimeout(10000);
            huc.setRequestMethod("GET");
            // These headers go out with the request, while doOutput false means a GET with no
            // request body.
            huc.setRequestProperty("Accept-Charset", "UTF-8");
            huc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            huc.setDoInput(true);
            huc.setDoOutput(false);

            // Three outcomes reach the listener: the body for a 200 response, an empty string for
            // any other status, and null when connecting or reading throws.
            int responseCode = huc.getResponseCode();
            System.out.println("[TRACE], response code : " + responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = huc.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(is, "UTF-8");
                try (BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
                    StringBuilder total = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        // Each line is re-terminated with a single newline. CRLF endings therefore
                        // become LF, and a non-empty body always ends with a newline.
                        total.append(line).append("\n");
                    }
                    return total.toString();
                }
            }
            return "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String str) {
        super.onPostExecute(str);
        listener.onLoaded(str);
    }
}
