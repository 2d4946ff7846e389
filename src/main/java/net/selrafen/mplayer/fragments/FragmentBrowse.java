/*
 * Builds the home browse screen: an image slider of new-release albums above a list of top-rated
 * and recently updated albums. On first creation it reads login, location and language preferences
 * and telephony ids. DownloadData then calls the native GetFeatureALbums off the main thread and
 * parses the JSON into url_maps for the slider and dataList for the list rows. LoadUI turns these
 * two collections into views, and runs alone when the view is recreated from the back stack. A
 * tapped slide opens its album; a failed download starts a connectivity check that reports back
 * through onTaskCompleted.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.daimajia.slider.library.Animations.BaseAnimationInterface;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.selrafen.mplayer.R;
import net.selrafen.mplayer.activities.MyActivity;
import net.selrafen.mplayer.adapters.albumAdapter;
import net.selrafen.mplayer.models.ModelAlbum;
import net.selrafen.mplayer.models.ModelAlbumList;
import net.selrafen.mplayer.models.SectionHeader;
import net.selrafen.mplayer.models.headerCheck;
import net.selrafen.mplayer.utils.MSystem;
import net.selrafen.mplayer.utils.NetworkUtil;
import net.selrafen.mplayer.utils.PrefUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentBrowse extends Fragment implements BaseSliderView.OnSliderClickListener, NetworkUtil.OnTaskCompleted {
    /**
     * Maps album id to full image URL for the slider, in JSON order. A repeated id replaces the
     * earlier image but keeps its first position.
     */
    LinkedHashMap<String, String> url_maps = new LinkedHashMap<String, String>();
    /**
     * Holds the list rows in display order: SectionHeader, ModelAlbum and ModelAlbumList items,
     * all typed as headerCheck.
     */
    List<headerCheck> dataList = new ArrayList<headerCheck>();
    List<ModelAlbum> dataListFooter = new ArrayList<ModelAlbum>();
    /**
     * Set when a download starts, not when it succeeds.
     */
    boolean is_loaded = false;
    private View view;
    private View header;
    private View footer;
    private ListView mListView;
    private SliderLayout mDemoSlider;
    private String mdevID = null;
    private String mPhoneNumber = null;
    /**
     * Overwritten in onCreateView from preferences, which default to "EN", so "NA" is only seen
     * before that point.
     */
    private String mlocation = "NA";
    List<ModelAlbumList> FeatureAlbumList = new ArrayList<ModelAlbumList>();

    public FragmentBrowse() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // These static MSystem values are read by the background download, so they must be set
        // before DownloadData runs.
        MSystem.USER_STATUS = PrefUtils.getFromPrefs(getActivity(), "PREFS_LOGIN_STATUS", "NA");
        MSystem.USER_KEY = PrefUtils.getFromPrefs(getActivity(), "PREFS_LOGIN_KEY", "NA").trim();
        MSystem.USER_ID = PrefUtils.getFromPrefs(getActivity(), "PREFS_LOGIN_USERNAME", "NA").trim();
        TelephonyManager telephonyManager = ((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE));
        mlocation = PrefUtils.getFromPrefs(getActivity(), "PREFS_LOCATION", "EN");

        String local_language = PrefUtils.getFromPrefs(getActivity(), "PREFS_LANGUAGE", "EN");
        if (local_language.equals("MY")) {
            MyActivity.setLocale("my", getActivity());
            MSystem.mlanguage = "Myanmar";
        }

        // Each lookup is guarded on its own, so a failure such as a SecurityException without the
        // phone permission empties only that value. Without the service, both values stay null and
        // reach the native call as null.
        if (telephonyManager != null) {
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

        view = inflater.inflate(R.layout.fragment_browse, container, false);
        // Header and footer are inflated without a parent because ListView attaches them itself. A
        // new header is made for each view, and LoadUI fills its slider.
        header = inflater.inflate(R.layout.left_right_card, null);
        footer = inflater.inflate(R.layout.custom_foot, null);
        mDemoSlider = (SliderLayout) header.findViewById(R.id.main_slider);
        // A view downloads until a download has been shown. Later ones rebuild from url_maps and
        // dataList, which survive on the back stack.
        if (!is_loaded) {
            new DownloadData().execute();
            is_loaded = true;
        } else {
            LoadUI();
        }
        String libPath = view.getContext().getApplicationInfo().dataDir + "/lib";
        return view;

    }

    /**
     * Receives the result of the connectivity check that starts after a failed download. Only a
     * failure shows a toast, and only while an activity is attached.
     */
    @Override
    public void onTaskCompleted(boolean isSuccess) {
        if (!isSuccess) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "No Internet connection", Toast.LENGTH_LONG).show();
            }
        }
    }


    @Override
    public void onSliderClick(BaseSliderView slider) {

        // LoadUI stores each slide's album id as a string under "extra", so it parses back to the
        // id; for example, "42" opens album 42.
        String mBundleID = slider.getBundle().get("extra").toString();
        loadFragment(Integer.parseInt(mBundleID));
    }

    /**
     * Replaces the shared content container with FragmentAlbum for the given id and pushes the
     * change onto the back stack. Back then returns here, and the screen rebuilds from the kept
     * data.
     */
    private void loadFragment(int id) {
        // Send album id to album fragment
        Bundle arg = new Bundle();
        arg.putInt("ALBUM_ID", id);
        FragmentAlbum toFragment = new FragmentAlbum();
        toFragment.setArguments(arg);
        String FRAGMENT_TAG = "MMP3_TAG";

        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();

        ft.replace(R.id.dynamical_fragment, toFragment, FRAGMENT_TAG);
        ft.addToBackStack(FRAGMENT_TAG);
        ft.commit();
    }

    /**
     * Must run on the main thread after url_maps and dataList are filled. It is called from
     * onPostExecute, or directly from onCreateView when the fragment already downloaded once.
     */
    private void LoadUI() {

        ((MyActivity) getActivity()).setTitle(getResources().getString(R.string.browse_title));

        mDemoSlider = (SliderLayout) header.findViewById(R.id.main_slider);
        mDemoSlider.setPresetTransformer(SliderLayout.Transformer.Default);
        mDemoSlider.setCustomAnimation(new DescriptionAnimation());
        // Makes one slide per url_maps entry in insertion order, so slides follow the new-release
        // order in the JSON. Each slide gets a fresh Bundle that carries its album id for
        // onSliderClick.
        for (String name : url_maps.keySet()) {
            DefaultSliderView dSliderView = new DefaultSliderView(view.getContext());
            dSliderView.image(url_maps.get(name)).setOnSliderClickListener(this);
            dSliderView.bundle(new Bundle()).getBundle().putString("extra", name);
            mDemoSlider.addSlider(dSliderView);
        }

        // Auto-cycling is stopped here and again whenever a slide appears (see
        // DescriptionAnimation), so slides change only when swiped.
        mDemoSlider.stopAutoCycle();
        mListView = (ListView) view.findViewById(R.id.browseListView);

        // ---add a headerView ---
        mListView.addHeaderView(header);
        mListView.addFooterView(footer);


        // The adapter gets the live dataList and this fragment's container id from getId().
        albumAdapter adapter = new albumAdapter(getActivity(), R.layout.card_custom, dataList, getId());
        adapter.notifyDataSetChanged();
        mListView.setAdapter(adapter);


    }

    /**
     * The body is native code. It takes the user key, user id, device id, phone number, a UTC time
     * string and the location. It returns JSON text with three album arrays, or null, which
     * onPostExecute handles as a failed download.
     */
    public native String GetFeatureALbums(String m_key, String user_id, String dev_id, String phone_number, String utc_time, String location);

    /**
     * Takes no inputs. It shows the progress view, fetches the JSON on a worker thread, then
     * parses it and builds the UI on the main thread, or hides the progress view and checks
     * connectivity when nothing came back.
     */
    private class DownloadData extends AsyncTask<Object, Void, String> {
        /**
         * This runs when the task is created in onCreateView, on the main thread. The hosting
         * activity must contain linlaHeaderProgress.
         */
        LinearLayout linlaHeaderProgress = (LinearLayout) getActivity().findViewById(R.id.linlaHeaderProgress);

        @Override
        protected void onPreExecute() {
            linlaHeaderProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Object... params) {
            // Runs on a worker thread and reads the static MSystem login values plus the fields
            // set in onCreateView.
            return GetFeatureALbums(MSystem.USER_KEY, MSystem.USER_ID, mdevID, mPhoneNumber, MyActivity.GetUTCdatetimeAsString(), mlocation);
        }

        @Override
        protected void onPostExecute(String result) {
            // isAdded covers a fragment detached while the worker ran. In that case the failure
            // branch runs, including the connectivity check.
            if (isAdded() && result != null) {
                String TAG_album_id = "album_id";
                String TAG_album_name = "album_name";
                String TAG_Mname = "album_Mname";
                String TAG_album_image = "album_image";
                String TAG_album_artists = "album_artists";
                String TAG_malbum_artists = "malbum_artists";

                try {
                    Resources res = getResources();
                    // All three arrays must be present. A missing key or field throws
                    // JSONException, which is logged, and rows already added stay in dataList.
                    JSONObject jsnobject = new JSONObject(result);
                    JSONArray NewReleaseAlbums = jsnobject.getJSONArray("new_releases_Albums");
                    JSONArray RecentUpdatedAlbums = jsnobject.getJSONArray("recent_updated_Albums");
                    JSONArray TopRatedAlbums = jsnobject.getJSONArray("top_rated_Albums");

                    int jobjectLength;
                    /* Load New release albums */
                    jobjectLength = NewReleaseAlbums.length();
                    // New releases feed only the slider: each id maps to the feature image path
                    // resource followed by the image name.
                    for (int i = 0; i < jobjectLength; i++) {
                        JSONObject albumObject = NewReleaseAlbums.getJSONObject(i);
                        String getAlbumName = albumObject.getString(TAG_album_name);
                        String getAlbumID = albumObject.getString(TAG_album_id);
                        String getAlbumImage = res.getString(R.string.album_image_feature_path) + albumObject.getString(TAG_album_image);
                        url_maps.put(getAlbumID, getAlbumImage);
                    }

                    // Load Top rated albums
                    String mtopRatedAlbums = getResources().getString(R.string.top_ratedAlbums_title);
                    // A SectionHeader row is placed before each section in dataList, with its icon
                    // and View.GONE.
                    dataList.add(new SectionHeader(mtopRatedAlbums, R.drawable.top_rated_icon,View.GONE));

                    jobjectLength = TopRatedAlbums.length();
                    for (int i = 0; i < jobjectLength; i++) {
                        JSONObject albumObject = TopRatedAlbums.getJSONObject(i);
                        String getAlbumName = albumObject.getString(TAG_album_name);
                        String mgetAlbumName = albumObject.getString(TAG_Mname);
                        String getAlbumID = albumObject.getString(TAG_album_id);
                        String getAlbumArtists = albumObject.getString(TAG_album_artists);
                        String mgetAlbumArtists = albumObject.getString(TAG_malbum_artists);
                        String getAlbumImage = res.getString(R.string.album_image_feature_path) + albumObject.getString(TAG_album_image);
                        // Myanmar names and artists are used when the shared language flag reads
                        // "Myanmar", and the default fields otherwise. Both sets are read either
                        // way, so a missing key in either set stops parsing.
                        if (MSystem.mlanguage == "Myanmar") {
                            dataList.add(new ModelAlbum(Integer.parseInt(getAlbumID), mgetAlbumName, getAlbumImage, mgetAlbumArtists));
                        } else {
                            dataList.add(new ModelAlbum(Integer.parseInt(getAlbumID), getAlbumName, getAlbumImage, getAlbumArtists));
                        }
                    }

                    // Load Recent updated albums
                    String mRecentlyUpdated = getResources().getString(R.string.recent_update_album_title);
                    dataList.add(new SectionHeader(mRecentlyUpdated, R.drawable.latest_update_black, View.GONE));

                    int recentLength = RecentUpdatedAlbums.length();
                    // Albums are added two per row; with an odd count the last row has no right
                    // album (null image, id 0)
                    for (int i = 0; i < recentLength; i += 2) {
                        JSONObject albumObject = RecentUpdatedAlbums.getJSONObject(i);
                        String getAlbumName = albumObject.getString(TAG_album_name);
                        String mgetAlbumName = albumObject.getString(TAG_Mname);
                        String getAlbumID = albumObject.getString(TAG_album_id);
                        String getAlbumImage = res.getString(R.string.album_image_feature_path) + albumObject.getString(TAG_album_image);
                        /// Second item of album //
                        String getSecondAlbumImage = null, getSecondAlbumName = "", mgetSecondAlbumName = "", getSecondAlbumID = "0";
                        // For example, with 5 albums the loop runs for i = 0, 2, 4 and makes rows
                        // (0,1), (2,3) and (4, empty). The empty side keeps id "0" and empty
                        // names.
                        if (i + 1 < recentLength) {
                            albumObject = RecentUpdatedAlbums.getJSONObject(i + 1);
                            getSecondAlbumImage = res.getString(R.string.album_image_feature_path) + albumObject.getString(TAG_album_image);
                            getSecondAlbumName = albumObject.getString(TAG_album_name);
                            mgetSecondAlbumName = albumObject.getString(TAG_Mname);
                            getSecondAlbumID = albumObject.getString(TAG_album_id);
                        }
                        if (MSystem.mlanguage == "Myanmar") {
                            dataList.add(new ModelAlbumList(getAlbumImage, getSecondAlbumImage, Integer.parseInt(getAlbumID), Integer.parseInt(getSecondAlbumID), mgetAlbumName, mgetSecondAlbumName));
                        } else {
                            dataList.add(new ModelAlbumList(getAlbumImage, getSecondAlbumImage, Integer.parseInt(getAlbumID), Integer.parseInt(getSecondAlbumID), getAlbumName, getSecondAlbumName));
                        }
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", e.toString());
                }

                // Runs even after a parse error, showing whatever rows were added before it.
                LoadUI();
                linlaHeaderProgress.setVisibility(View.GONE);
            } else {
                linlaHeaderProgress.setVisibility(View.GONE);
                // a view made again downloads again
                is_loaded = false;
                // The location preference picks the ping host: "MM" selects one host and any other
                // value the other. The check reports to this fragment's onTaskCompleted.
                String mCheckConnectionUrl;
                if (mlocation.equals("MM")) {
                    mCheckConnectionUrl = "https://sg.musicapp.example/ping";
                } else {
                    mCheckConnectionUrl = "https://api.musicapp.example/ping";
                }
                new NetworkUtil.CheckConnection(mCheckConnectionUrl, FragmentBrowse.this).execute();
            }
        }
    }

    /**
     * Slider animation hooks that do nothing except stop auto-cycling when a new slide appears. It
     * is an inner class so it can reach mDemoSlider.
     */
    public class DescriptionAnimation implements BaseAnimationInterface {

        @Override
        public void onPrepareCurrentItemLeaveScreen(View current) {
        }

        @Override
        public void onPrepareNextItemShowInScreen(View next) {
        }

        @Override
        public void onCurrentItemDisappear(View view) {

        }

        @Override
        public void onNextItemAppear(View view) {

            mDemoSlider.stopAutoCycle();
        }
    }

}
