/*
 * Shows one album's detail screen. On view creation it reads login, language and location
 * preferences into MSystem globals and starts a native header task. It then downloads the album's
 * JSON by the ALBUM_ID argument on a background task and parses it into track models (dataList)
 * and artist-strip models (martistImage), which LoadUI binds to a vertical track list with a
 * horizontal artist list in its header. Playback goes through a PlaybackService binding made in
 * onStart and released in onStop; track taps, context-menu items and the play-all button turn
 * ModelTrack entries into Track objects with a stream URL and pass them to the service. Artist
 * taps replace the dynamical_fragment container with FragmentArtistProfile and add it to the back
 * stack.
 */
package net.selrafen.mplayer.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.selrafen.mplayer.R;
import net.selrafen.mplayer.activities.MyActivity;
import net.selrafen.mplayer.adapters.TacksAdapter;
import net.selrafen.mplayer.adapters.artistPortraitAdapter;
import net.selrafen.mplayer.models.ModelArtistList;
import net.selrafen.mplayer.models.ModelTrack;
import net.selrafen.mplayer.models.Track;
import net.selrafen.mplayer.services.PlaybackService;
import net.selrafen.mplayer.utils.MSystem;
import net.selrafen.mplayer.utils.NetworkUtil;
import net.selrafen.mplayer.utils.OnPlaybackStateChangeListener;
import net.selrafen.mplayer.utils.PrefUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives item clicks and long clicks from the horizontal artist list in the header, and receives
 * NetworkUtil.OnTaskCompleted results from the connection check started after a failed download.
 */
public class FragmentAlbum extends Fragment implements View.OnClickListener,AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener, NetworkUtil.OnTaskCompleted {

    private View view;

    /**
     * Horizontal artist strip, found inside headerView rather than the fragment layout.
     */
    private HListView hlistView;
    private ListView mListView;
    private View headerView;
    private artistPortraitAdapter mAdapter;
    /**
     * Now-playing bar from the host activity's layout, shown or hidden by the playlist actions
     * here.
     */
    private View mNowPlayingFrame;

    View tlayout;
    /**
     * Copy of the service playlist as last read from getCurrentPlayInfo; each read replaces it
     * rather than merging.
     */
    private ArrayList<Track> mDataList = new ArrayList<Track>();
    /**
     * Tracks built by the play-all button; cleared at the start of every click before being handed
     * to the service.
     */
    private ArrayList<Track> mTracksDataList = new ArrayList<Track>();
    /**
     * Artist-strip entries appended while the album response is parsed; backs
     * artistPortraitAdapter.
     */
    private ArrayList<ModelArtistList> martistImage = new ArrayList<ModelArtistList>();
    /**
     * Album tracks parsed from the server, backing TacksAdapter. Parsing only appends to it, which
     * is why is_loaded keeps a reused instance from downloading a second time.
     */
    List<ModelTrack> dataList = new ArrayList<ModelTrack>();

    /**
     * Set by onPlayNewSong; initCurrentPlayInfo shows the now-playing bar only when it is
     * non-null.
     */
    private Track mPlaySong = null;
    private int currentPlayPosition;

    private Bundle mCurrentPlayInfo = null;
    private MyActivity mActivity = null;

    /**
     * Adapter position captured when the context menu opens. It counts the header row, matching
     * mListView.getItemAtPosition, which also counts headers.
     */
    private int Currentposition = 0;
    private int albumID;
    /**
     * Each name is kept in two forms: the plain get* fields come from keys like "album_name" and
     * the mget* fields from the "_Mname" keys. MSystem.mlanguage picks which one is shown.
     */
    private String getAlbumName ="NA";
    private String mgetAlbumName = "NA";
    /**
     * Stays "NA" until a download fills it; onCreateView checks this value to decide whether a
     * title from an earlier download is available.
     */
    private String getAlbumImage = "NA";
    private String getArtistImage = "NA";
    /**
     * The artist strings start empty because the parser appends every album artist's name to them,
     * each followed by three spaces.
     */
    private String getAlbumArtist = "";
    private String mgetAlbumArtist = "";

    private ImageView ImgPlayAll = null;
    private ImageView ImgClearList = null;

    private String mdevID = null;
    private String mPhoneNumber = null;
    private String sysSignature = null;
    /**
     * A value of "MM" selects the alternate host for stream URLs and the ping check; any other
     * value uses the default host.
     */
    private String mlocation = "NA";
    /**
     * Size of the service playlist taken before play-all adds tracks; used to request playback
     * from the first added track.
     */
    private int mPrevPlayListSize = 0;
    /**
     * True when the service playlist was empty before play-all, in which case PLAY is sent without
     * a start track.
     */
    private boolean mListEmpty = true;

    /**
     * Item ids for the track context menu. onCreateContextMenu adds PLAY_SELECTION and
     * PLAY_AFTER_CURRENT_TRACK, and onContextItemSelected switches on those same two.
     */
    protected final int PLAY_SELECTION = 0;
    protected final int ADD_TO_PLAYLIST = 1;
    protected final int PLAY_AFTER_CURRENT_TRACK = 2;
    protected final int GO_TO_ARTIST = 3;
    protected final int GO_TO_ALBUM = 4;
    protected int mSelectedPosition;

    /**
     * Group id put on every context item added here. onContextItemSelected is dispatched to every
     * active fragment, so it is matched against this value before handling.
     */
    protected int mFragmentGroupId = 2;

    //indicate if list has loaded from server
    boolean is_loaded =false;

    public FragmentAlbum() {
    }

    /**
     * Reads the "current_play_position" and "data_list" keys of a service info bundle.
     */
    private void initCurrentPlayInfo(Bundle info) {
        currentPlayPosition = info.getInt("current_play_position");
        mDataList = info.getParcelableArrayList("data_list");
        if (mPlaySong != null) {
            mNowPlayingFrame.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null until onServiceConnected and reset in onStop. Every playback action here checks it and
     * does nothing while it is null.
     */
    private PlaybackService.MusicPlaybackLocalBinder mMusicServiceBinder = null;
    @Override
    public void onStart() {
        super.onStart();
            // BIND_AUTO_CREATE creates the service if it is not running. The bind is paired with
            // the unbindService call in onStop.
            getActivity().bindService(new Intent(getActivity(), PlaybackService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept only when the host is MyActivity. Elsewhere the code casts getActivity() directly.
        if (activity instanceof MyActivity) {
            mActivity = (MyActivity)activity;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unbinding also drops a bind whose connection has not arrived yet; the binder is only
        // non-null after onServiceConnected.
        getActivity().unbindService(mServiceConnection);
        if(mMusicServiceBinder != null) {
            // Removes the listener so the service stops calling back into this fragment after it
            // is stopped.
            mMusicServiceBinder.unregisterOnPlaybackStateChangeListener(mOnPlaybackStateChangeListener);
            mMusicServiceBinder = null;
        }
    }

    /**
     * Built in LoadUI. onItemLongClick uses imageLoader and ILoptions, so it depends on LoadUI
     * having run first.
     */
    DisplayImageOptions ILRoptions;
    DisplayImageOptions ILoptions;
    ImageLoader imageLoader;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //auth
                MSystem.USER_STATUS = PrefUtils.getFromPrefs(getActivity(), "PREFS_LOGIN_STATUS", "NA");
                // Stored trimmed in static MSystem fields, which GetHeaders and DownloadData read
                // later on background threads.
                MSystem.USER_KEY = PrefUtils.getFromPrefs(getActivity(), "PREFS_LOGIN_KEY", "NA").trim();
                MSystem.USER_ID = PrefUtils.getFromPrefs(getActivity(), "PREFS_LOGIN_USERNAME", "NA").trim();

                TelephonyManager telephonyManager = ((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE));
                // Location defaults to "EN" when the preference is absent.
                mlocation = PrefUtils.getFromPrefs(getActivity(), "PREFS_LOCATION", "EN");
                String mlanguage = PrefUtils.getFromPrefs(getActivity(), "PREFS_LANGUAGE", "EN");
                // A "MY" preference switches the locale and sets MSystem.mlanguage to "Myanmar",
                // which later selects the mget* names for titles, artists and the artist strip.
                if (mlanguage.equals("MY")) {
                    MyActivity.setLocale("my", getActivity());
                    MSystem.mlanguage = "Myanmar";
                }
                if (telephonyManager != null) {
                    try {
                        // getDeviceId and getLine1Number can throw, for example a
                        // SecurityException without the phone permission, so each falls back to an
                        // empty string. If no TelephonyManager is returned, both fields stay null.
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

        // On a recreated view the title comes from the earlier download. On first creation the
        // image is still "NA", and DownloadData sets the title instead.
        if (getAlbumImage != "NA") {
            if(MSystem.mlanguage == "Myanmar"){
                ((MyActivity) getActivity()).setTitle(mgetAlbumName);
            }else {
                ((MyActivity) getActivity()).setTitle(getAlbumName);
            }

        }

        // Starts the header signature task, which stores its result in MSystem.USER_SIG. It is
        // started before the album download below.
        new GetHeaders().execute();

        // retrieve the album id
        albumID = this.getArguments().getInt("ALBUM_ID");
        // inflate the layout of the fragment
        view = inflater.inflate(R.layout.frag_album, container, false);

        // inflate custom header
        headerView = inflater.inflate(R.layout.album_header, null);
        // Taken from the activity, not from this fragment's view, because the bar is shared across
        // screens.
        mNowPlayingFrame = getActivity().findViewById(R.id.frame_now_playing);

        //custom toast
        tlayout = inflater.inflate(R.layout.toast_artist_detail,(ViewGroup) container.findViewById(R.id.artist_toast_linlay));

        //setup listview
        hlistView = (HListView) headerView.findViewById(R.id.list);

        //onclick/longclick listener
        hlistView.setOnItemClickListener(this);
        // A long press on an artist shows a custom toast instead of navigating.
        hlistView.setOnItemLongClickListener(this);

        mListView = (ListView)view.findViewById(R.id.listAl);

        // The header is added before LoadUI calls setAdapter, so every track row sits one position
        // below its index in dataList. Position 0 is the header, whose item is null.
        mListView.addHeaderView(headerView);
        mListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Passing true appends the track to the end of the service playlist and sends
                // PLAY_LAST.
                PlayCurrentTrack(position, true);
            }
        });
        ImgPlayAll = (ImageView)headerView.findViewById(R.id.imgPlayAll);
        ImgClearList = (ImageView)headerView.findViewById(R.id.imgClearList);

        ImgPlayAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks before the service binding completes are ignored.
                if(mMusicServiceBinder != null) {
                    mCurrentPlayInfo = mMusicServiceBinder.getCurrentPlayInfo();
                    mTracksDataList.clear();
                    // Example: with 3 tracks already queued and a list that later holds 13,
                    // playback is requested from index 3, the first added track.
                    mPrevPlayListSize = mCurrentPlayInfo.getParcelableArrayList("data_list").size();
                    if (mCurrentPlayInfo.getParcelableArrayList("data_list").size() > 0)
                        mListEmpty = false;
                    else
                        mListEmpty = true;

                    // Each album track is converted into a Track in the same way PlayCurrentTrack
                    // builds a single track.
                    for (int i = 0; i < dataList.size(); i++) {
                        Track ct = new Track();
                        ModelTrack mct = dataList.get(i);

                        ct.setMAlbum(mgetAlbumName);
                        ct.setMArtist(mgetAlbumArtist);
                        ct.setMTitle(mct.getMTrkName());
                        ct.setMDisplayName(mct.getMTrkName());

                        ct.setAlbum(getAlbumName);
                        ct.setArtist(getAlbumArtist);
                        ct.setTitle(mct.getTrkName());
                        ct.setDisplayName(mct.getTrkName());
                        ct.setId(mct.trkID);

                        String mTrkName = null;
                        try {
                            // Encodes the track name for the fname query parameter. If encoding
                            // throws, mTrkName stays null and the URL ends with "null".
                            mTrkName = URLEncoder.encode(mct.getTrkName(), "UTF-8") ;
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        if(mlocation.equals("MM")) {
                            ct.setData("https://sg.tunes.example/tracks/" + mct.trkID + "?fname=" + mTrkName);
                        }
                        else {
                            ct.setData("https://api.tunes.example/tracks/" + mct.trkID + "?fname=" + mTrkName);
                        }

                        ct.setAlbumImage(getAlbumImage);
                        // Size and duration arrive as strings; a value that does not parse throws
                        // NumberFormatException, which is not caught here.
                        ct.setSize(Integer.parseInt(mct.getfSize()));
                        ct.setDuration(Integer.parseInt(mct.getDuration()));
                        ct.setAlbum_id(mct.getAlbum_id());
                        // The size comes from the same bundle on every pass, so it is the same
                        // each time: either every track is copied, or the loop stops on the first
                        // one.
                        if (mCurrentPlayInfo.getParcelableArrayList("data_list").size() < 500) {
                            mTracksDataList.add(ct);
                        } else
                            break;
                    }

                    // Uses the same size check as the loop, so the playlist is replaced only when
                    // the tracks were copied. The toast reports dataList.size().
                    if (mCurrentPlayInfo.getParcelableArrayList("data_list").size() < 500) {

                        Toast.makeText(getActivity(), dataList.size()+" songs added into playlist.", Toast.LENGTH_SHORT).show();
                        mMusicServiceBinder.setCurrentPlayList(mTracksDataList);
                    }
                    else
                    {
                        Toast.makeText(getActivity(), "Sorry,can't add more into playlist.", Toast.LENGTH_SHORT).show();
                    }
                    if (mNowPlayingFrame.getVisibility() != View.VISIBLE)
                        mNowPlayingFrame.setVisibility(View.VISIBLE);

                    currentPlayPosition = mCurrentPlayInfo.getInt("playing_song_position_in_list");
                    mDataList =  mCurrentPlayInfo.getParcelableArrayList("data_list");

                    // 2 = currently playing
                    if(mCurrentPlayInfo.getInt("playing_state") != 2 && !mDataList.isEmpty()) {
                        Intent intent;

                        // Both branches send the same PLAY action; only the non-empty case adds a
                        // start track.
                        if(mListEmpty) {
                            intent = buildIntent("net.selrafen.mplayer.services.PlaybackService.action.PLAY");
                        }
                        else {
                            intent = buildIntent("net.selrafen.mplayer.services.PlaybackService.action.PLAY");
                            // start from the first newly added track
                            if (mDataList.size() > mPrevPlayListSize) {
                                // request_play_id carries the Track id, not the list index,
                                // together with the click_item_in_list flag.
                                intent.putExtra("request_play_id", mDataList.get(mPrevPlayListSize).getId());
                                intent.putExtra("click_item_in_list", true);
                            }
                        }

                        // startService delivers the action to the service; the bound connection
                        // alone does not.
                        getActivity().startService(intent);
                    }
                }
            }
        });

        ImgClearList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mMusicServiceBinder != null) {
                    // The playlist is cleared first, and the playing state is read afterwards.
                    mMusicServiceBinder.ClearPlayList();
                    // The playing state is fetched now, and state 2 means a song is playing, so it
                    // is stopped before the bar is hidden.
                    mCurrentPlayInfo = mMusicServiceBinder.getCurrentPlayInfo();
                    if(mCurrentPlayInfo.getInt("playing_state") == 2)
                    {
                        Intent intent = buildIntent("net.selrafen.mplayer.services.PlaybackService.action.STOP");
                        getActivity().startService(intent);
                    }
                    // Hides the now-playing bar, since the playlist is now empty.
                    if (mNowPlayingFrame.getVisibility() == View.VISIBLE)
                        mNowPlayingFrame.setVisibility(View.GONE);

                    Toast.makeText(getActivity(), "Playlist has been cleared", Toast.LENGTH_SHORT).show();

                }
            }
        });

        //used to check if has been loaded from server
        //to prevent duplication
        if(!is_loaded){
            // The flag is set before the download finishes; onPostExecute resets it to false on
            // failure so that the next view creation retries.
            new DownloadData().execute(albumID);
            is_loaded = true;
        }else{
            // A recreated view reuses dataList and martistImage already held by this instance
            // instead of downloading again.
            LoadUI();
        }


        // Null on first creation. It is filled by onServiceConnected, so this branch only runs
        // when the binding connected during an earlier view.
        if (mCurrentPlayInfo != null) {
            initCurrentPlayInfo(mCurrentPlayInfo);
        }

        // return the view
        return view;
    }

    /**
     * Builds an explicit intent to PlaybackService carrying one of its action strings.
     */
    private Intent buildIntent(String CMD) {
        Intent intent = new Intent(getActivity(), PlaybackService.class);
        intent.setAction(CMD);
        return intent;
    }

    @Override
    public void onTaskCompleted(boolean success) {
        // Called by NetworkUtil.CheckConnection after a failed download. Only failure is reported,
        // and the getActivity check covers a fragment that has already detached.
        if (!success) {
            if(getActivity() != null)
                Toast.makeText(getActivity(), "No Internet connection", Toast.LENGTH_LONG).show();
        }
    }


    private ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // The local binder cast only works because PlaybackService runs in this process.
            mMusicServiceBinder = (PlaybackService.MusicPlaybackLocalBinder)service;
            mMusicServiceBinder.registerOnPlaybackStateChangeListener(mOnPlaybackStateChangeListener);
            // Takes the playlist snapshot on connect, and opens the service's database connection
            // if CheckDatabase reports none.
            mCurrentPlayInfo = mMusicServiceBinder.getCurrentPlayInfo();

            if(!mMusicServiceBinder.CheckDatabase())
                mMusicServiceBinder.InitDatabaseConnection();
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    };

    /**
     * Only the new-song callback keeps any state; the other playback events are not used here.
     */
    private OnPlaybackStateChangeListener mOnPlaybackStateChangeListener = new OnPlaybackStateChangeListener() {

        @Override
        public void onMusicPlayed() {
        }

        @Override
        public void onMusicPaused() {
        }

        @Override
        public void onMusicStopped() {
        }

        @Override
        public void onMusicBuffering(int percent) {
        }

        @Override
        public void onMusicPrepared() {
        }

        @Override
        public void onPlayProgressUpdate(int currentMillis) {
        }

        @Override
        public void onPlayModeChanged(int playMode) {
        }

        @Override
        public void onShuffleChanged(int shuffleMode) {
        }

        @Override
        public void onPlayNewSong(Track playingSong) {
            mPlaySong = playingSong;
        }

    };

    // download album's tracks from server
    public class DownloadData extends AsyncTask<Integer, Void, String> {
        // local spinner
        LinearLayout linlaHeaderProgress = (LinearLayout) getActivity()
                .findViewById(R.id.linlaHeaderProgress);

        /**
         * linlaHeaderProgress is looked up from the activity when the task is constructed on the
         * UI thread, so the activity must be attached at that point.
         */
        @Override
        protected void onPreExecute() {

            // show spinner
            linlaHeaderProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Integer... albumID) {
            // Only the first argument, the album id, is used.
            int id = albumID[0];
            // Fetches the album JSON through MyActivity with the stored credentials, device id,
            // phone number, a UTC timestamp and the location. The result is null when the fragment
            // has been detached.
            return (getActivity() != null) ? ((MyActivity) getActivity())
                    .GetAlbumTracks(id, MSystem.USER_KEY,MSystem.USER_ID,
                            mdevID,mPhoneNumber,MyActivity.GetUTCdatetimeAsString(),mlocation) : null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The non-short-circuit & still evaluates isAdded() when result is null; data is used
            // only when both the result is non-null and the fragment is attached.
            boolean haveData = ((result != null) & isAdded()) ? true
                    : false;
            if (!haveData) {
                linlaHeaderProgress.setVisibility(View.GONE);
                // a view made again downloads again
                is_loaded = false;

                // The ping target follows the same location rule as the stream URLs.
                String serverRef;
                if(mlocation.equals("MM"))
                {
                    serverRef = "https://sg.tunes.example/ping";
                }
                else {
                    serverRef = "https://api.tunes.example/ping";
                }

                new NetworkUtil.CheckConnection(serverRef,FragmentAlbum.this).execute();
                // Returning here skips LoadUI, so the list stays empty until the view is created
                // again.
                return;
            } else {

                try {

                    // json keys of the album response
                    final String TAG_artist_id = "artist_id";
                    final String TAG_artist_name = "artist_name";
                    final String TAG_artist_Mname = "artist_Mname";
                    final String TAG_artist_image = "artist_image";
                    final String TAG_artist_album_count = "artist_album_count";
                    final String TAG_album_name = "album_name";
                    final String TAG_Mname = "album_Mname";
                    final String TAG_album_image = "album_image";
                    final String TAG_track_id = "track_id";
                    final String TAG_track_name = "track_name";
                    final String TAG_track_Mname = "track_Mname";
                    final String TAG_track_trkno = "track_no";
                    final String TAG_track_duration = "track_duration";
                    final String TAG_track_size = "track_size";
                    final String TAG_track_track_data = "track_data";
                    // getting localized resources
                    final Resources res = getResources();

                    // convert json string into object
                    JSONObject jsnobject = new JSONObject(result);
                    // The top-level object must contain album_name, album_Mname, album_image,
                    // albumTracks and albumArtists. Any missing key throws JSONException, which is
                    // handled in the catch below.
                    getAlbumName = jsnobject.getString(TAG_album_name);
                    mgetAlbumName = jsnobject.getString(TAG_Mname);

                    // The server sends relative image paths, which are prefixed with the
                    // R.string.server resource.
                    getAlbumImage = res.getString(R.string.server) + jsnobject.getString(TAG_album_image);

                    // tracks and artists of the album
                    JSONArray trackArray = jsnobject.getJSONArray("albumTracks");
                    JSONArray artistArray = jsnobject.getJSONArray("albumArtists");

                    // Sets the title in the chosen language as soon as the names are parsed.
                    if(MSystem.mlanguage == "Myanmar"){
                        ((MyActivity) getActivity()).setTitle(mgetAlbumName);
                    }else {
                        ((MyActivity) getActivity()).setTitle(getAlbumName);
                    }

                    // Each track's "artists" array becomes two parallel ModelArtistList lists, one
                    // with the _Mname names and one with the plain names. Both are passed to
                    // ModelTrack in that order.
                    for (int i = 0; i < trackArray.length(); i++) {
                        JSONObject trackObject = trackArray.getJSONObject(i);

                        JSONArray trackArtists = trackObject.getJSONArray("artists");
                        // create new ModelArtistList object with values
                        ArrayList<ModelArtistList> setArtists = new ArrayList<ModelArtistList>();
                        ArrayList<ModelArtistList> msetArtists = new ArrayList<ModelArtistList>();

                        // use to init model album

                        final String getTrackTitle = trackObject.getString(TAG_track_name);
                        final String mgetTrackTitle = trackObject.getString(TAG_track_Mname);
                        final String getTrackID = trackObject.getString(TAG_track_id);
                        final String getTrackNo = trackObject.getString(TAG_track_trkno);
                        final String getDuration = trackObject.getString(TAG_track_duration);
                        final String getSize = trackObject.getString(TAG_track_size);
                        final String getData = trackObject.getString(TAG_track_track_data);
                        // each track = 1 artist(s)
                        for (int j = 0; j < trackArtists.length(); j++) {
                            JSONObject artistObject = trackArtists.getJSONObject(j);

                            final String getArtistTitle = artistObject.getString(TAG_artist_name);
                            final String mgetArtistTitle = artistObject.getString(TAG_artist_Mname);
                            final String getArtistID = artistObject.getString(TAG_artist_id);
                            final String getArtistAlbums = artistObject.getString(TAG_artist_album_count);

                            // getArtistImage is only assigned in the album-artist loop further
                            // down, so these per-track entries carry the value it held before this
                            // loop.
                            ModelArtistList myartist = new ModelArtistList(Integer.parseInt(getArtistID),getArtistImage, mgetArtistTitle, getArtistAlbums);
                            ModelArtistList martist = new ModelArtistList(Integer.parseInt(getArtistID),getArtistImage, getArtistTitle, getArtistAlbums);
                            setArtists.add(martist);
                            msetArtists.add(myartist);
                        }
                        // The model takes albumID from the fragment field and the album image
                        // already parsed above.
                        dataList.add(new ModelTrack(getTrackNo,Integer.parseInt(getTrackID), getTrackTitle, mgetTrackTitle, msetArtists, setArtists, getDuration, getSize,getData, albumID, getAlbumImage));
                    }
                    //artist image
                    for (int i = 0; i < artistArray.length(); i++) {
                        JSONObject artistObject = artistArray.getJSONObject(i);

                        // per entry
                        final String getArtistTitle = artistObject
                                .getString(TAG_artist_name);
                        final String mgetArtistTitle = artistObject
                                .getString(TAG_artist_Mname);
                        final String getArtistID = artistObject
                                .getString(TAG_artist_id);
                        // Example: artists "A" and "B" give "A   B   ". This string becomes the
                        // artist of every Track built here.
                        getAlbumArtist += getArtistTitle +"   ";
                        mgetAlbumArtist += mgetArtistTitle + "   ";
                        // Each album artist overwrites getArtistImage, so after the loop it holds
                        // the last artist's image.
                        getArtistImage = res.getString(R.string.server) + artistObject.getString(TAG_artist_image);

                        // The strip label language is fixed at parse time, and the album count is
                        // always "0" here.
                        if(MSystem.mlanguage == "Myanmar"){
                            ModelArtistList martist = new ModelArtistList(Integer.parseInt(getArtistID),getArtistImage, mgetArtistTitle, "0");
                            martistImage.add(martist);
                        }else {
                            ModelArtistList martist = new ModelArtistList(Integer.parseInt(getArtistID),getArtistImage, getArtistTitle, "0");
                            martistImage.add(martist);
                        }

                    }

                } catch (JSONException e) {
                    Log.e("ERROR", e.toString());
                    // the screen is useless without data
                    getFragmentManager().popBackStack();
                    Toast.makeText(getActivity(),
                            "Sorry, we can't locate the album",
                            Toast.LENGTH_SHORT).show();
                }
            }

            // populate list with all deserialized data
            LoadUI();
            // switch off spinner
            linlaHeaderProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the image options and both adapters on every call, from dataList, martistImage and
     * the album image already stored in fields.
     */
    private void LoadUI() {

        // Shares the ImageLoader singleton, which needs initialising before displayImage is
        // called.
        imageLoader = ImageLoader.getInstance();

        // use to load standard image
        ILoptions = new DisplayImageOptions.Builder().cacheInMemory(true).showImageOnLoading(R.drawable.ic_cmpp3_diverse).showImageForEmptyUri(R.drawable.ic_cmpp3_diverse).showImageOnFail(R.drawable.ic_cmpp3_diverse).build();

        // use to load rounded image
        ILRoptions = new DisplayImageOptions.Builder().cacheInMemory(true).showImageOnLoading(R.drawable.ic_cmpp3_diverse).showImageForEmptyUri(R.drawable.ic_cmpp3_diverse).displayer(new RoundedBitmapDisplayer(20)).showImageOnFail(R.drawable.ic_cmpp3_diverse).build();

        //artist image
        mAdapter = new artistPortraitAdapter(getActivity(),R.layout.artist_portrait,R.id.artistName,martistImage);
        hlistView.setAdapter(mAdapter);
        // header album image
        ImageView imgAlbum = (ImageView)headerView.findViewById(R.id.headAlbumIcon);

        // Uses the album image URL built from R.string.server; while it is still "NA", the
        // placeholder options apply.
        imageLoader.displayImage(getAlbumImage, imgAlbum, ILoptions);


        // The adapter receives the fragment's container id from getId().
        TacksAdapter adapter = new TacksAdapter(getActivity(), R.layout.remoteplay_queue_row, dataList,getId());
        adapter.notifyDataSetChanged();


        mListView.setAdapter(adapter);
        // Lets a long press on a track row open the menu built in onCreateContextMenu.
        registerForContextMenu(mListView);
    }

    ///
    ///onclick
    ///

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The artist strip has no header, so position maps directly to its adapter item.
        Bundle args = new Bundle();
        int artistID = ((ModelArtistList) hlistView.getAdapter().getItem(position)).artistID;
        args.putInt("ARTIST_ID", artistID);
        FragmentArtistProfile toFragment = new FragmentArtistProfile();
        toFragment.setArguments(args);

        // The same string is used as the fragment tag and the back-stack entry name.
        String FRAGMENT_TAG = "MMP3_TAG";
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.dynamical_fragment, toFragment, FRAGMENT_TAG);
        ft.addToBackStack(FRAGMENT_TAG);
        ft.commit();

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // tlayout was inflated once in onCreateView and is reused as the view of every toast.
        ImageView image = (ImageView)tlayout.findViewById(R.id.imageToastArtistDetail);
        imageLoader.displayImage(((ModelArtistList) hlistView.getAdapter().getItem(position)).getartistImage(), image, ILoptions);

        TextView text = (TextView)tlayout.findViewById(R.id.textToastArtistName);
        text.setText(((ModelArtistList) hlistView.getAdapter().getItem(position)).artistName);

        TextView text2 = (TextView)tlayout.findViewById(R.id.textToastArtistAlbumNO);
        text2.setText("Discover me!");

        Toast toast = new Toast(getActivity().getBaseContext());
        // When the now-playing bar is visible, the toast is raised 200 pixels so it sits above the
        // bar.
        if (mNowPlayingFrame.getVisibility() != View.VISIBLE) {
            toast.setGravity(Gravity.BOTTOM|Gravity.FILL_HORIZONTAL, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
        }
        else
        {
            // keep the toast above the now playing bar
            int xOffset = 0;
            int yOffset = 200;

            toast.setDuration(Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM|Gravity.FILL_HORIZONTAL, xOffset, yOffset);
        }
        toast.setView(tlayout);
        toast.show();

        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    @Override
    public void onClick(View v) {

        // The clicked view's id is used as the index into mListView's adapter to look up the
        // artist.
        final int id = v.getId();

        Bundle args = new Bundle();
        int artistID = ((ModelArtistList) mListView.getAdapter().getItem(id)).artistID;
        args.putInt("ARTIST_ID", artistID);
        FragmentArtistProfile toFragment = new FragmentArtistProfile();
        toFragment.setArguments(args);

        // The tag and back-stack name come from the fragment root view's class name.
        String FRAGMENT_TAG = view.getClass().getName();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.dynamical_fragment, toFragment, FRAGMENT_TAG);
        ft.addToBackStack(FRAGMENT_TAG);
        ft.commit();
    }

    ///
    ///end onclick
    ///

    ////
    ////context menu for ListView
    //
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The cast holds because only mListView, a ListView, is registered for the context menu.
        android.widget.AdapterView.AdapterContextMenuInfo info = (android.widget.AdapterView.AdapterContextMenuInfo)menuInfo;
        // return position of item list  - not id
        Currentposition = info.position;

        ModelTrack itemAtPosition = (ModelTrack) mListView.getItemAtPosition(Currentposition);
        super.onCreateContextMenu(menu,v,menuInfo);
        // Both items carry mFragmentGroupId so onContextItemSelected can tell them apart from
        // other fragments' menus.
        menu.add(mFragmentGroupId,PLAY_SELECTION,0,getResources().getString(R.string.play_selection));
        menu.add(mFragmentGroupId,PLAY_AFTER_CURRENT_TRACK,0,getResources().getString(R.string.play_after_current_track));

        //retrieve current position of item
        android.widget.AdapterView.AdapterContextMenuInfo mi = (android.widget.AdapterView.AdapterContextMenuInfo)menuInfo;
        // Stores the same position as Currentposition.
        mSelectedPosition = mi.position;

        //using language variable here for toast
        if(MSystem.mlanguage != "Myanmar")
            Toast.makeText(getActivity(), "Customise your listening experience",Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items from other groups return false so that other fragments can handle them.
        if (item.getGroupId() == mFragmentGroupId)
        {
            boolean handled = false;
            android.widget.AdapterView.AdapterContextMenuInfo menuInfo = (android.widget.AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

            switch(item.getItemId()) {
                case PLAY_SELECTION:
                    // Uses the position stored when the menu opened rather than the item's own
                    // menuInfo.
                    PlayCurrentTrack(Currentposition, true);
                    handled = true;
                    break;
                case PLAY_AFTER_CURRENT_TRACK:
                    // Passing false inserts the track right after the song that is currently
                    // playing.
                    PlayCurrentTrack(Currentposition, false);
                    handled = true;
                    break;
            }
            return handled;
        }
        return false;
    }

    /**
     * position is a mListView position that includes the header. The method builds one Track like
     * play-all does, and then has three cases: an empty service playlist gets a new single-track
     * list and PLAY; a list under 500 gets the track appended with PLAY_LAST or inserted after the
     * current song; a list of 500 or more only shows a toast.
     */
    private void PlayCurrentTrack(int position, boolean pnext)
    {
        ModelTrack mdTrk = null;
        try {
            // Out-of-range positions can throw and leave mdTrk null; the header row yields null
            // too. In both cases the method does nothing.
            mdTrk = (ModelTrack) mListView.getItemAtPosition(position);
        } catch (Exception e) {
        }

        if (mdTrk != null) {
            int track_id = mdTrk.trkID;

            if (mMusicServiceBinder != null) {
                Track ct = new Track();

                ct.setMAlbum(mgetAlbumName);
                ct.setMArtist(mgetAlbumArtist);
                ct.setMTitle(mdTrk.getMTrkName());
                ct.setMDisplayName(mdTrk.getMTrkName());

                ct.setAlbum(getAlbumName);
                ct.setArtist(getAlbumArtist);
                ct.setTitle(mdTrk.getTrkName());
                ct.setDisplayName(mdTrk.getTrkName());
                ct.setId(track_id);

                String mTrkName = null;
                try {
                    mTrkName = URLEncoder.encode(mdTrk.getTrkName(), "UTF-8") ;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if(mlocation.equals("MM")) {
                    ct.setData("https://sg.tunes.example/tracks/" + mdTrk.trkID + "?fname=" + mTrkName );
                }else {
                    ct.setData("https://api.tunes.example/tracks/" + mdTrk.trkID + "?fname=" + mTrkName);
                }
                ct.setSize(Integer.parseInt(mdTrk.getfSize()));
                ct.setDuration(Integer.parseInt(mdTrk.getDuration()));
                ct.setAlbum_id(mdTrk.getAlbum_id());
                ct.setAlbumImage(getAlbumImage);

                mCurrentPlayInfo = mMusicServiceBinder.getCurrentPlayInfo();
                currentPlayPosition = mCurrentPlayInfo.getInt("playing_song_position_in_list");
                mDataList =  mCurrentPlayInfo.getParcelableArrayList("data_list");

                Intent intent;
                // An empty service playlist is handled by the else branch, which starts playback
                // directly.
                if (mDataList.size() > 0)
                {
                    if (mDataList.size() < 500) {
                        currentPlayPosition = mCurrentPlayInfo.getInt("playing_song_position_in_list");

                        if (pnext)
                        {
                            // The track is added to the list taken from the info bundle, and then
                            // PLAY_LAST is sent to the service.
                            mDataList.add(ct);
                            intent = buildIntent("net.selrafen.mplayer.services.PlaybackService.action.PLAY_LAST");
                            getActivity().startService(intent);
                        }
                        else
                            mDataList.add(currentPlayPosition + 1, ct);
                    }
                    else
                    {
                        Toast.makeText(getActivity(), "Sorry,can't add more into playlist.", Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    // A fresh one-track list is handed to setCurrentPlayList, followed by PLAY.
                    mDataList = new ArrayList<Track>();
                    mDataList.clear();
                    mDataList.add(ct);
                    mMusicServiceBinder.setCurrentPlayList(mDataList);
                    //call to start service here
                    intent = buildIntent("net.selrafen.mplayer.services.PlaybackService.action.PLAY");
                    getActivity().startService(intent);
                }
            }
        }
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    //auth


    public class GetHeaders extends AsyncTask<Integer, Void, String> {
        @Override
        protected String doInBackground(Integer... params) {

            // Calls the native PrepareData off the UI thread with the stored credentials, device
            // data and a UTC timestamp.
            return PrepareData(MSystem.USER_KEY, MSystem.USER_ID, mdevID, mPhoneNumber, MyActivity.GetUTCdatetimeAsString());
        }

        @Override
        protected void onPostExecute(String result) {
            // The native result is stored globally on the UI thread for other requests to use.
            MSystem.USER_SIG = result;
        }

    }

    /**
     * Implemented through JNI, so its library must be loaded with System.loadLibrary before
     * GetHeaders runs; otherwise the call throws UnsatisfiedLinkError.
     */
    public native String PrepareData( String userKey, String userId, String devId, String phoneNumber, String utcDateTime );
    //end auth

}
