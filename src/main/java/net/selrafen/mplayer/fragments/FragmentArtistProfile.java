/*
 * Shows one artist's profile: a list header with the name, image and album counts, followed by the
 * albums grouped into solo, duet and various sections. On the first view creation it starts
 * DownloadData with the "ARTIST_ID" argument. The task calls MyActivity.GetArtistProfile off the
 * main thread, parses the JSON into fields and dataList on the main thread, then calls LoadUI to
 * bind them. Later view creations call LoadUI directly from the kept fields. A null result or a
 * detached fragment resets is_loaded and starts a connectivity check against a server chosen by
 * location; its result comes back through onTaskCompleted.
 */
package net.selrafen.mplayer.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.selrafen.mplayer.R;
import net.selrafen.mplayer.activities.MyActivity;
import net.selrafen.mplayer.adapters.albumAdapter;
import net.selrafen.mplayer.models.ModelAlbumList;
import net.selrafen.mplayer.models.SectionHeader;
import net.selrafen.mplayer.models.headerCheck;
import net.selrafen.mplayer.ui.m_TextView;
import net.selrafen.mplayer.utils.MSystem;
import net.selrafen.mplayer.utils.NetworkUtil;
import net.selrafen.mplayer.utils.PrefUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentArtistProfile extends Fragment implements NetworkUtil.OnTaskCompleted {

    private View view;
    private View header;
    private ListView mListView;
    ImageLoader imageLoader;
    DisplayImageOptions ILoptions;
    boolean is_loaded = false;
    public static String ARTIST_ID="0";
    String getArtistName="NA";
    String getArtistImage="NA";
    /**
     * Album counts per section, set by the download and shown in the header by LoadUI.
     */
    int SoloCount=0;
    int DuetCount=0;
    int VACount=0;
    private String mdevID=null;
    private String mPhoneNumber=null;
    /**
     * Holds section headers and two-album rows in display order; the list is filled once by the
     * download and reused by LoadUI.
     */
    List<headerCheck> dataList = new ArrayList<headerCheck>();
    private String mgetArtistName="NA";
    private String mlocation="NA";

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The login values go into the shared static MSystem fields; a missing preference gives
        // "NA".
        MSystem.USER_STATUS = PrefUtils.getFromPrefs(getActivity(), "PREFS_LOGIN_STATUS", "NA");
        MSystem.USER_KEY = PrefUtils.getFromPrefs(getActivity(), "PREFS_LOGIN_KEY", "NA").trim();
        MSystem.USER_ID = PrefUtils.getFromPrefs(getActivity(), "PREFS_LOGIN_USERNAME", "NA").trim();

        //device info
        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        mlocation=PrefUtils.getFromPrefs(getActivity(), "PREFS_LOCATION", "EN");

        String getLanguageStatus = PrefUtils.getFromPrefs(getActivity(), "PREFS_LANGUAGE", "EN");
        if(getLanguageStatus.equals("MY")){
            MyActivity.setLocale("my", getActivity());
            MSystem.mlanguage="Myanmar";
        }

        if (tm != null) {
            // Each read is guarded separately, so a failure in one gives "" only for that value;
            // if tm is null, both stay null.
            try{mdevID = tm.getDeviceId();}catch (Exception e){mdevID="";}
            try{mPhoneNumber = tm.getLine1Number();}catch (Exception e){mPhoneNumber="";}
        }

        imageLoader = ImageLoader.getInstance();

        // One placeholder drawable covers loading, an empty URI and a failed load, and loaded
        // images are cached in memory.
        ILoptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showImageOnLoading(R.drawable.no_middle_image)
                .showImageForEmptyUri(R.drawable.no_middle_image)
                .showImageOnFail(R.drawable.no_middle_image)
                .build();

        // Before a download fills the name, the field still holds "NA" and the title is left
        // alone; after a download, the kept name is shown again, the Myanmar name when
        // MSystem.mlanguage is "Myanmar".
        if(getArtistName!="NA"){
            if(MSystem.mlanguage=="Myanmar"){
                ((MyActivity) getActivity()).setTitle(mgetArtistName);}
            else{
                ((MyActivity) getActivity()).setTitle(getArtistName);
            }
        }

        Bundle bundle = this.getArguments();
        // getInt gives 0 when the key is missing; a null arguments Bundle throws here.
        int artistID = bundle.getInt("ARTIST_ID");

        NetworkUtil.getConnectivityStatusString(getActivity());

        view = inflater.inflate(R.layout.fragment_artist_profile, container, false);
        header = inflater.inflate(R.layout.artist_profile_header, null);

        mListView = (ListView) view.findViewById(R.id.list);
        // The header goes in before any adapter is set; a new header is inflated on every view
        // creation, and LoadUI reads from it.
        mListView.addHeaderView(header);

        // The download runs on creation until one has been shown. After that, LoadUI rebuilds the
        // header and the list from the fields kept in this instance.
        if(is_loaded==false){
            new DownloadData().execute(artistID);
            is_loaded=true;
        }
        else{
            LoadUI();
        }

        return view;
    }

    @Override
    public void onTaskCompleted(boolean result) {
        if(result==false && getActivity()!=null){
            Toast.makeText(getActivity(), "No Internet connection", Toast.LENGTH_LONG).show();
        }
    }

    private void LoadUI(){

        // Formats counts in the default locale; for example, 1234 becomes "1,234" under an English
        // locale.
        NumberFormat nf_my = NumberFormat.getInstance(Locale.getDefault());

        // Requires header to be inflated and the fields to be filled, either by the download or
        // from an earlier load.
        TextView txtTitle = (TextView) header.findViewById(R.id.txtTitle);
        if(MSystem.mlanguage=="Myanmar"){txtTitle.setText(mgetArtistName);}
        else{txtTitle.setText(getArtistName);}

        ImageView imgArtist = (ImageView) header.findViewById(R.id.imgArtist);
        imageLoader.displayImage(getArtistImage, imgArtist, ILoptions);

        m_TextView txtSolo = (m_TextView) header.findViewById(R.id.txtSolo);
        // append adds to the text the layout already gives the view; the header is freshly
        // inflated before each LoadUI call, so the numbers do not pile up.
        txtSolo.append(nf_my.format(SoloCount));

        m_TextView txtDuet = (m_TextView) header.findViewById(R.id.txtDuet);
        txtDuet.append(nf_my.format(DuetCount));

        m_TextView txtVA = (m_TextView) header.findViewById(R.id.txtVA);
        txtVA.append(nf_my.format(VACount));

        // A new adapter is built over the same dataList each time; getId() passes this fragment's
        // ID to it.
        albumAdapter adapter = new albumAdapter(getActivity(), R.layout.grid_t_item, dataList, getId());
        adapter.notifyDataSetChanged();
        mListView.setAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        System.gc();
        super.onDestroy();
    }

    /**
     * Fetches the profile on a background thread and updates fields, dataList and the UI in
     * onPostExecute on the main thread.
     */
    private class DownloadData extends AsyncTask<Integer, Void, String> {

        /**
         * Runs when the task is constructed on the main thread; the progress layout is looked up
         * in the activity, not in this fragment's view, so an attached activity is required.
         */
        LinearLayout linlaHeaderProgress = (LinearLayout) getActivity().findViewById(R.id.linlaHeaderProgress);

        @Override
        protected void onPreExecute() {
            linlaHeaderProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Integer... params) {
            // The only parameter is the artist ID passed to execute.
            int artID = params[0];
            // Returns null when the fragment is detached; onPostExecute sends a null result to the
            // connectivity-check branch.
            return (getActivity() != null) ? ((MyActivity)getActivity()).GetArtistProfile(artID,
                    MSystem.USER_KEY, MSystem.USER_ID, mdevID, mPhoneNumber, MyActivity.GetUTCdatetimeAsString(), mlocation) : null;
        }

        @Override
        protected void onPostExecute(String result) {

            // Parsing runs only with a response and an attached fragment; if either is missing,
            // the else branch runs.
            if (isAdded() && result != null) {

                String TAG_artist_name = "artist_name",
                        TAG_artist_Mname = "artist_Mname",
                        TAG_artist_image = "artist_image",
                        TAG_album_id = "album_id",
                        TAG_album_name = "album_name",
                        TAG_Mname = "album_Mname",
                        TAG_album_image = "album_image";

                try {

                    Resources res = getActivity().getResources();
                    // A response that is not a JSON object throws JSONException and goes straight
                    // to the catch.
                    JSONObject jsnobject = new JSONObject(result);

                    getArtistName = jsnobject.getString(TAG_artist_name);
                    mgetArtistName = jsnobject.getString(TAG_artist_Mname);
                    // The image URL is the url_artist string resource followed by the relative
                    // path from the response.
                    getArtistImage = res.getString(R.string.url_artist) + jsnobject.getString(TAG_artist_image);

                    if (MSystem.mlanguage == "Myanmar") {
                        ((MyActivity) getActivity()).setTitle(mgetArtistName);
                    } else {
                        ((MyActivity) getActivity()).setTitle(getArtistName);
                    }

                    // All three arrays must be present; a missing key throws and skips the rest,
                    // after the names and title are already set.
                    JSONArray jArraySolo = jsnobject
                            .getJSONArray("solo_Albums");
                    JSONArray jArrayDuet = jsnobject
                            .getJSONArray("duet_Albums");
                    JSONArray jArrayVA = jsnobject
                            .getJSONArray("various_Albums");

                    // These counts are albums, not rows; for example, 5 solo albums give SoloCount
                    // 5 but 3 rows.
                    SoloCount = jArraySolo.length();
                    DuetCount = jArrayDuet.length();
                    VACount = jArrayVA.length();

                    // A section header is added only when its section has albums.
                    if (jArraySolo.length() > 0) {
                        dataList.add(new SectionHeader(getResources().getString(R.string.profile_solo_album), R.drawable.photo, View.GONE));
                    }

                    // each row holds two albums, so the index advances by two
                    for (int i = 0, jobjectLength = jArraySolo.length(); i < jobjectLength; i++) {

                        // Trace for 3 albums: at i=0 albums 0 and 1 form a row; the loop then
                        // reaches i=2, where album 2 has no partner.
                        String getAlbumName = "";
                        String mgetAlbumName = "";
                        String getAlbumImage = "";
                        int getAlbumID = 0;

                        // When the row has no second album, its image stays null, its ID 0 and its
                        // names empty, and ModelAlbumList gets those values.
                        String getSecondAlbumImage = null;
                        int getSecondAlbumID = 0;
                        String getSecondAlbumName = "";
                        String mgetSecondAlbumName = "";

                        JSONObject iObject = jArraySolo.getJSONObject(i);

                        getAlbumName = iObject.getString(TAG_album_name);
                        mgetAlbumName = iObject.getString(TAG_Mname);
                        // album_id is read as a string and parsed; a non-numeric value throws
                        // NumberFormatException, which the JSONException catch below does not
                        // handle.
                        getAlbumID = Integer.parseInt(iObject.getString(TAG_album_id));
                        getAlbumImage = res.getString(R.string.url_artist) + iObject.getString(TAG_album_image);

                        // Reads the next album into the same row only if one exists.
                        if ((i + 1) < jArraySolo.length()) {
                            iObject = jArraySolo.getJSONObject(i + 1);

                            getSecondAlbumName = iObject.getString(TAG_album_name);
                            mgetSecondAlbumName = iObject.getString(TAG_Mname);
                            getSecondAlbumImage = res.getString(R.string.url_artist) + iObject.getString(TAG_album_image);
                            getSecondAlbumID = Integer.parseInt(iObject.getString(TAG_album_id));
                        }

                        // The displayed names depend on MSystem.mlanguage; image URLs and IDs are
                        // the same either way.
                        if (MSystem.mlanguage == "Myanmar") {

                            dataList.add(new ModelAlbumList(getAlbumImage,
                                    getSecondAlbumImage, getAlbumID,
                                    getSecondAlbumID, mgetAlbumName,
                                    mgetSecondAlbumName));

                        } else {

                            dataList.add(new ModelAlbumList(getAlbumImage,
                                    getSecondAlbumImage, getAlbumID,
                                    getSecondAlbumID, getAlbumName,
                                    getSecondAlbumName));
                        }

                        i++;
                    }

                    // Duet albums follow the same two-per-row pairing, with their own header
                    // drawable.
                    if (jArrayDuet.length() > 0) {
                        dataList.add(new SectionHeader(getResources().getString(
                                R.string.profile_duet_album), R.drawable.photo_2, View.GONE));
                    }
                    for (int i = 0, jobjectLength = jArrayDuet.length(); i < jobjectLength; i++) {

                        String getAlbumName = "";
                        String mgetAlbumName = "";
                        String getAlbumImage = "";
                        int getAlbumID = 0;

                        String getSecondAlbumImage = null;
                        int getSecondAlbumID = 0;
                        String getSecondAlbumName = "";
                        String mgetSecondAlbumName = "";

                        JSONObject iObject = jArrayDuet.getJSONObject(i);

                        getAlbumName = iObject.getString(TAG_album_name);
                        mgetAlbumName = iObject.getString(TAG_Mname);
                        getAlbumID = Integer.parseInt(iObject.getString(TAG_album_id));
                        getAlbumImage = res.getString(R.string.url_artist) + iObject.getString(TAG_album_image);

                        // An odd last duet album gets a row with an empty second slot, as in the
                        // solo section.
                        if ((i + 1) < jArrayDuet.length()) {
                            iObject = jArrayDuet.getJSONObject(i + 1);
                            getSecondAlbumImage = res.getString(R.string.url_artist) + iObject.getString(TAG_album_image);

                            mgetSecondAlbumName = iObject.getString(TAG_Mname);
                            getSecondAlbumName = iObject.getString(TAG_album_name);
                            getSecondAlbumID = Integer.parseInt(iObject.getString(TAG_album_id));
                        }

                        if (MSystem.mlanguage == "Myanmar") {

                            dataList.add(new ModelAlbumList(getAlbumImage,
                                    getSecondAlbumImage, getAlbumID,
                                    getSecondAlbumID, mgetAlbumName,
                                    mgetSecondAlbumName));

                        } else {

                            dataList.add(new ModelAlbumList(getAlbumImage,
                                    getSecondAlbumImage, getAlbumID,
                                    getSecondAlbumID, getAlbumName,
                                    getSecondAlbumName));
                        }

                        i++;
                    }

                    // Various-artist albums come last, again two per row.
                    if (jArrayVA.length() > 0) {
                        dataList.add(new SectionHeader(getResources().getString(
                                R.string.profile_various_album), R.drawable.photo_3, View.GONE));
                    }
                    for (int i = 0, jobjectLength = jArrayVA.length(); i < jobjectLength; i++) {

                        String getAlbumName = "";
                        String mgetAlbumName = "";
                        String getAlbumImage = "";
                        int getAlbumID = 0;

                        String getSecondAlbumImage = null;
                        int getSecondAlbumID = 0;
                        String getSecondAlbumName = "";
                        String mgetSecondAlbumName = "";

                        JSONObject iObject = jArrayVA.getJSONObject(i);

                        getAlbumName = iObject.getString(TAG_album_name);
                        mgetAlbumName = iObject.getString(TAG_Mname);
                        getAlbumID = Integer.parseInt(iObject.getString(TAG_album_id));
                        getAlbumImage = res.getString(R.string.url_artist) + iObject.getString(TAG_album_image);

                        // Pairs with the next album only when it exists.
                        if ((i + 1) < jArrayVA.length()) {
                            iObject =  jArrayVA.getJSONObject(i + 1);
                            getSecondAlbumImage = res.getString(R.string.url_artist) + iObject.getString(TAG_album_image);

                            mgetSecondAlbumName = iObject.getString(TAG_Mname);
                            getSecondAlbumName = iObject.getString(TAG_album_name);
                            getSecondAlbumID = Integer.parseInt(iObject.getString(TAG_album_id));
                        }

                        if (MSystem.mlanguage == "Myanmar") {

                            dataList.add(new ModelAlbumList(getAlbumImage,
                                    getSecondAlbumImage, getAlbumID,
                                    getSecondAlbumID, mgetAlbumName,
                                    mgetSecondAlbumName));

                        } else {

                            dataList.add(new ModelAlbumList(getAlbumImage,
                                    getSecondAlbumImage, getAlbumID,
                                    getSecondAlbumID, getAlbumName,
                                    getSecondAlbumName));
                        }

                        i++;
                    }

                } catch (JSONException e) {
                    Log.e("ERROR", e.toString());
                    // Leaves this screen, but execution still reaches LoadUI below with whatever
                    // was parsed before the failure.
                    getFragmentManager().popBackStack();
                    Toast.makeText(getActivity(), "Sorry, we can't retrieve the data.",
                            Toast.LENGTH_SHORT).show();
                }

                // Binds the parsed fields and dataList to the header and the list.
                LoadUI();

                linlaHeaderProgress.setVisibility(View.GONE);
            }
            else{
                // Reached when the result is null or the fragment is no longer added.
                linlaHeaderProgress.setVisibility(View.GONE);
                // a view made again downloads again
                is_loaded=false;
                String serverRef;
                // Picks the ping server from the location preference; only "MM" selects the first
                // one.
                if(mlocation.equals("MM")){
                    serverRef="https://SG.audio-portal.example/ping";
                }else{
                    serverRef="https://API.audio-portal.example/ping";
                }
                // This fragment is the listener, so the outcome arrives in onTaskCompleted, which
                // shows a toast when the check fails.
                new NetworkUtil.CheckConnection(serverRef, FragmentArtistProfile.this).execute();
            }

        }
    }
}
