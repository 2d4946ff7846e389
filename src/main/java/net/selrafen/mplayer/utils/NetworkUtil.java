/*
 * getConnectivityStatusString sorts the active network into a short code, and CheckConnection runs
 * FragmentLogin.ping on a background thread, then hands the boolean to an OnTaskCompleted listener
 * on the main thread. An AsyncTask runs only once, so each check needs a new CheckConnection and
 * its execute call.
 */
package net.selrafen.mplayer.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import net.selrafen.mplayer.fragments.FragmentLogin;

/**
 * Connection checks: whether the device has a network, and whether a server answers.
 */
public class NetworkUtil {

    /**
     * Callback for CheckConnection; it runs on the main thread, so it may touch views.
     */
    public interface OnTaskCompleted {
        void onTaskCompleted(boolean result);
    }

    /**
     * "NCI" when there is no active connection, else "WIFI", "MOBILE" or "OTHER".
     */
    public static String getConnectivityStatusString(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that exists but is still connecting counts as no connection.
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
     * Pings url off the main thread (FragmentLogin.ping) and reports whether it answered.
     */
    public static class CheckConnection extends AsyncTask<Void, Void, Boolean> {
        /**
         * Passed straight to ping as its time limit.
         */
        private static final int TIMEOUT = 9000;
        private final String url;
        private final OnTaskCompleted listener;

        public CheckConnection(String url, OnTaskCompleted listener) {
            this.url = url;
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return FragmentLogin.ping(url, TIMEOUT);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Called on the main thread once doInBackground returns, unless the task was
            // cancelled.
            listener.onTaskCompleted(result);
        }
    }
}
