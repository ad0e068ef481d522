/*
 * Downloads one image from the first URL passed to execute and decodes it into a Bitmap off the
 * main thread. The listener then receives it on the main thread, possibly as null.
 */
package com.zalrotro.korea.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapLoadTask extends AsyncTask<String, Integer, Bitmap>
{
    public interface OnBitmapLoadedListener
    {
        void onLoaded(Bitmap bitmap);
    }

    public OnBitmapLoadedListener listener;
    Bitmap bitmap;

    public BitmapLoadTask(OnBitmapLoadedListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try {
            // Only a 200 response is decoded. Any other status or an exception leaves the bitmap
            // field as it was, which is null for a new task, and the listener receives that.
            // Connecting may take 10 seconds and reading 100.
            URL myFileUrl = new URL(urls[0]);
            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setReadTimeout(100000);
            conn.setConnectTimeout(10000);
            conn.setDoInput(true);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (InputStream is = conn.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(is);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        listener.onLoaded(bitmap);
    }
}
