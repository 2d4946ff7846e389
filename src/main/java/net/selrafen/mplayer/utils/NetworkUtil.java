package net.selrafen.mplayer.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Connection checks: whether the device has a network, and whether a server answers.
 */
public class NetworkUtil {

    public interface OnTaskCompleted {
        void onTaskCompleted(boolean result);
    }

    /**
     * "NCI" when there is no active connection, else "WIFI", "MOBILE" or "OTHER".
     */
    public static String getConnectivityStatusString(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return "NCI";
        }
        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
            return "MOBILE";
        }
        return "OTHER";
    }

    /**
     * Sends a GET to url off the main thread and reports true to the listener when the answer
     * is a 2xx or 3xx status, false on any other status or failure.
     */
    public static class CheckConnection extends AsyncTask<Void, Void, Boolean> {
        private static final int TIMEOUT = 9000;
        private final String url;
        private final OnTaskCompleted listener;

        public CheckConnection(String url, OnTaskCompleted listener) {
            this.url = url;
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                connection.setRequestProperty("Accept-Encoding", "");
                connection.setRequestMethod("GET");
                int responseCode = connection.getResponseCode();
                connection.disconnect();
                return 200 <= responseCode && responseCode <= 399;
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            listener.onTaskCompleted(result);
        }
    }
}
