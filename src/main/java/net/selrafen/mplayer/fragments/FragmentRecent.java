/*
 * Lists recent albums returned by a native method and opens the chosen one in FragmentAlbum.
 * onCreateView copies login values from preferences into MSystem statics, switches the locale when
 * MY is chosen and reads device identifiers. It then either starts a DownloadData task or rebuilds
 * the list from the data already held. DownloadData calls GetRecentAlbums in the background,
 * parses the JSON array into dataList and calls LoadUI. If the result is null or the fragment is
 * detached, it resets the load flag and pings a server, and NetworkUtil reports back through
 * onTaskCompleted.
 */
package net.selrafen.mplayer.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.selrafen.mplayer.R;
import net.selrafen.mplayer.activities.MyActivity;
import net.selrafen.mplayer.adapters.AlbumListAdapter;
import net.selrafen.mplayer.models.ModelAlbum;
import net.selrafen.mplayer.utils.MSystem;
import net.selrafen.mplayer.utils.NetworkUtil;
import net.selrafen.mplayer.utils.PrefUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentRecent extends Fragment implements
        NetworkUtil.OnTaskCompleted {

    /**
     * Assigned in LoadUI from the view inflated in onCreateView.
     */
    private ListView mListView;
    // this view
    private View view;

    // set true when data loaded to UI
    private boolean is_loaded = false;

    /**
     * Device id and line number stay null without a TelephonyManager, or become empty if the call
     * throws; both go to the native call as they are.
     */
    private String mdevID = null;
    private String mPhoneNumber = null;
    /**
     * Overwritten from preferences in onCreateView with a default of EN; the value MM selects the
     * other ping host.
     */
    private String mlocation = "NA";

    /**
     * A field of the fragment, so it survives view recreation; each download appends to it and
     * nothing here clears it.
     */
    List<ModelAlbum> dataList = new ArrayList<ModelAlbum>();

    public FragmentRecent() {

    }

    // Method for initializing this fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ((MyActivity) getActivity()).setTitle(getResources().getString(R.string.album_recent));
        // These statics are read later by DownloadData on its background thread.
        MSystem.USER_STATUS = PrefUtils.getFromPrefs(getActivity(), "PREFS_LOGIN_STATUS", "NA");
        MSystem.USER_KEY = PrefUtils.getFromPrefs(getActivity(), "PREFS_LOGIN_KEY", "NA").trim();
        MSystem.USER_ID = PrefUtils.getFromPrefs(getActivity(), "PREFS_LOGIN_USERNAME", "NA").trim();

        TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        mlocation = PrefUtils.getFromPrefs(getActivity(), "PREFS_LOCATION", "EN");

        String setlang = PrefUtils.getFromPrefs(getActivity(), "PREFS_LANGUAGE", "EN");
        // Only MY changes the locale and sets the language flag; any other value leaves
        // MSystem.mlanguage unchanged.
        if (setlang.equals("MY")) {
            // Setting Local locale (change)
            MyActivity.setLocale("my", getActivity());
            MSystem.mlanguage = "Myanmar";
        }

        if (telephonyManager != null) {

            // getDeviceId and getLine1Number require the
            // READ_PHONE_STATE permission.
            try {
                mdevID = telephonyManager.getDeviceId();
            } catch (Exception e) {
                mdevID = "";
            }

            try {
                mPhoneNumber = telephonyManager.getLine1Number();
            } catch (Exception e) {
                mPhoneNumber = "";
            }


        }

        // Its return value is not used.
        NetworkUtil.getConnectivityStatusString(getActivity());

        view = inflater.inflate(R.layout.rcv_main, container,
                false);
        // Set when the download starts, not when it finishes, and cleared when it fails. A view
        // recreated meanwhile shows whatever dataList holds at that moment.
        if (!is_loaded) {
            new DownloadData().execute();
            is_loaded = true;
        } else {
            // Rebuilds the list from dataList without downloading again.
            LoadUI();
        }

        return view;
    }

    private void LoadUI() {
        ((MyActivity) getActivity()).setTitle(getResources().getString(R.string.album_recent));
        // Reads from the view field, so LoadUI must run after onCreateView has assigned it.
        mListView = (ListView) view.findViewById(R.id.my_recycler_view);
        // Open the album screen for the selected row
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // The adapter is built over dataList, so the ID comes from the entry at the
                // clicked position.
                int albumID = ((ModelAlbum) mListView.getAdapter().getItem(position)).getalbumID();
                Bundle args = new Bundle();
                args.putInt("ALBUM_ID", albumID);

                Fragment ToFragment = new FragmentAlbum();
                // set argument for Fragment
                ToFragment.setArguments(args);

                String FRAGMENT_TAG = "MMP3_TAG";
                FragmentManager manager = getActivity()
                        .getSupportFragmentManager();
                FragmentTransaction ft = manager.beginTransaction();
                // Swaps the album screen into the activity's container and adds it to the back
                // stack, so the back key returns to this list.
                ft.replace(R.id.dynamical_fragment, ToFragment, FRAGMENT_TAG);
                ft.addToBackStack(FRAGMENT_TAG);
                ft.commit();
            }
        });


        // A new adapter is built over the same dataList on every call, with this fragment's
        // container id passed in.
        AlbumListAdapter adapter = new AlbumListAdapter(getActivity(), R.layout.albumlistview_row, dataList, getId());
        adapter.notifyDataSetChanged();
        mListView.setAdapter(adapter);
    }

    @Override
    public void onTaskCompleted(boolean isSuccess) {
        // Only a failed check shows a toast, and only while the fragment still has an activity;
        // success does nothing.
        if (!isSuccess){
            if(getActivity() != null){
                Toast.makeText(getActivity(), "No Internet connection", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Implemented in native code. DownloadData treats a null return as a failure and otherwise
     * parses it as a JSON array of album objects.
     */
    public native String GetRecentAlbums(String jStrUserKey,
                                         String jStrUserName, String jStrIMEI, String jStrPhoneNumber,
                                         String jStrUTCTime, String jStrLocation);

    @Override
    public void onDestroy() {
        System.gc();
        super.onDestroy();
    }

    // Class for downloading data from server
    private class DownloadData extends AsyncTask<Object, Void, String> {
        // initial progress bar
        LinearLayout linlaHeaderProgress = (LinearLayout) getActivity()
                .findViewById(R.id.linlaHeaderProgress);

        /**
         * The progress layout was looked up in the activity when the task was built, so that
         * object is shown here and hidden in onPostExecute.
         */
        @Override
        protected void onPreExecute() {
            linlaHeaderProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Object... params) {
            // Runs off the main thread, using the MSystem statics and identifiers set in
            // onCreateView together with the current UTC time.
            return GetRecentAlbums(MSystem.USER_KEY, MSystem.USER_ID, mdevID, mPhoneNumber, MyActivity.GetUTCdatetimeAsString(), mlocation);
        }

        @Override
        protected void onPostExecute(String result) {

            // first check data loaded
            if (isAdded() && result != null) {
                // Reached only while the fragment is attached and the result is non-null; being
                // attached is what getResources and LoadUI need.
                String TAG_album_id = "album_id";
                String TAG_album_name = "album_name";
                String TAG_Mname = "album_Mname";

                String TAG_album_image = "album_image";
                String TAG_album_artists = "album_artists";
                String TAG_malbum_artists = "malbum_artists";

                try {

                    Resources res = getResources();
                    JSONArray json = new JSONArray(result);
                    int jobjectLength = json.length();
                    // Every element must carry all six keys. getString throws on a missing key,
                    // which ends the loop but keeps the entries already added.
                    for (int i = 0; i < jobjectLength; i++) {
                        JSONObject albumObject = json.getJSONObject(i);

                        String getAlbumName = albumObject
                                .getString(TAG_album_name);
                        String mgetAlbumName = albumObject
                                .getString(TAG_Mname);
                        String getAlbumID = albumObject
                                .getString(TAG_album_id);
                        // The server base URL from resources is prefixed to the relative image
                        // path.
                        String getAlbumImage = res.getString(R.string.url_server)
                                + albumObject.getString(TAG_album_image);

                        String getAlbumArtists = albumObject
                                .getString(TAG_album_artists);
                        String mgetAlbumArtists = albumObject
                                .getString(TAG_malbum_artists);

                        // Compares by reference. The "Myanmar" literal assigned in onCreateView is
                        // the same interned String, so that case matches.
                        if (MSystem.mlanguage == "Myanmar") {
                            dataList.add(new ModelAlbum(Integer.parseInt(getAlbumID), mgetAlbumName, getAlbumImage, mgetAlbumArtists));
                        } else {
                            dataList.add(new ModelAlbum(Integer.parseInt(getAlbumID), getAlbumName, getAlbumImage, getAlbumArtists));
                        }

                    }
                } catch (JSONException e) {
                    // A parse error is only logged, and LoadUI still shows whatever entries were
                    // added.
                    Log.e("ERROR", e.toString());
                }

                LoadUI();
                // removed progress bar
                linlaHeaderProgress.setVisibility(View.GONE);

            } else {
                // removed progress bar
                linlaHeaderProgress.setVisibility(View.GONE);
                // a view made again downloads again
                is_loaded = false;
                // check network connection
                String mPingURL = "";
                // The location decides which host is pinged.
                if (mlocation.equals("MM")) {
                    mPingURL = "https://SG.music-app.example/ping";
                } else {
                    mPingURL = "https://API.music-app.example/ping";
                }
                // The result of the check comes back through onTaskCompleted.
                new NetworkUtil.CheckConnection(mPingURL, FragmentRecent.this).execute();
            }
        }

    }

}
