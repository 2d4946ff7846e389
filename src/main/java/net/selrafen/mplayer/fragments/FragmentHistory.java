/*
 * Shows listening-history rows for one day filter ("Today", "Yesterday" or "Week") taken from the
 * fragment arguments, and lets the user queue a row in the playback service, remove it from
 * history, or open its album. onCreateView reads login and phone values into MSystem, inflates the
 * list and starts RetrieveData. That task runs the join query off the UI thread, stores the result
 * in mycursor and hands it to LoadUI, which builds a new HistoryCursorAdapter. onStart binds
 * PlaybackService and onStop unbinds it; between them the connection callback sets
 * mMusicServiceBinder, which PlayCurrentTrack needs before it queues anything. The mycursor,
 * dbHelper and db fields are shared by the task, the tap handler and the context menu.
 */
package net.selrafen.mplayer.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import net.selrafen.mplayer.R;
import net.selrafen.mplayer.activities.MyActivity;
import net.selrafen.mplayer.adapters.HistoryCursorAdapter;
import net.selrafen.mplayer.models.Track;
import net.selrafen.mplayer.services.PlaybackService;
import net.selrafen.mplayer.utils.DatabaseHelper;
import net.selrafen.mplayer.utils.MSystem;
import net.selrafen.mplayer.utils.NetworkUtil;
import net.selrafen.mplayer.utils.OnPlaybackStateChangeListener;
import net.selrafen.mplayer.utils.PrefUtils;
import net.sqlcipher.database.SQLiteDatabase;

public class FragmentHistory extends Fragment implements NetworkUtil.OnTaskCompleted  {

    private ListView mListView;
    private TextView mTotal;
    private View view;
    /**
     * Stays null when no TelephonyManager is available; it becomes "" when reading the ID throws.
     */
    private String mdevID = null;
    private String mPhoneNumber = null;
    private String mlocation = "NA";
    /**
     * Result of the last RetrieveData run; it is replaced on each reload and read by every click
     * and menu handler through its row position.
     */
    private Cursor mycursor = null;
    /**
     * Snapshot of the service's play info, holding the queue under "data_list"; it is set on
     * connect and again on each queued track.
     */
    private Bundle mCurrentPlayInfo = null;
    DatabaseHelper dbHelper = null;
    SQLiteDatabase db = null;
    private Track mPlaySong = null;
    private int currentPlayPosition;
    private View mNowPlayingFrame;
    private MyActivity mActivity = null;
    private String mfilter = null;
    private HistoryCursorAdapter mcadapter = null;
    private ArrayList<Track> mDataList = new ArrayList<Track>();
    private PlaybackService.MusicPlaybackLocalBinder mMusicServiceBinder = null;
    /**
     * Item ids for the context menu; they are matched in onContextItemSelected.
     */
    protected final int PLAY_SELECTION = 0;
    protected final int GO_TO_ARTIST = 1;
    protected final int GO_TO_ALBUM = 2;
    protected final int DELETE_THIS = 3;
    protected int mSelectedPosition;
    /**
     * Row chosen by the last long press; the context item handlers read it to reposition mycursor.
     */
    private int Currentposition = 0;
    /**
     * Group id of the three menu items; onContextItemSelected ignores items from any other group.
     */
    protected int mFragmentGroupId = 0;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // This is called to ask the fragment to save its current dynamic
        // state, so it can later be reconstructed in a new instance if its
        // process is restarted. If a new instance of the fragment later needs
        // to be created, the data you place in the Bundle here will be
        // available in the Bundle given to onCreate(Bundle),
        // onCreateView(LayoutInflater, ViewGroup, Bundle), and
        // onActivityCreated(Bundle).
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onStop calls mActivity.unbindService, so the host must be a MyActivity for that call to
        // have a target.
        if (activity instanceof MyActivity)
            mActivity = (MyActivity) activity;
    }

    /**
     * Undoes the bind made in onStart, also one whose connection has not arrived yet. Clearing the
     * binder makes PlayCurrentTrack do nothing until onServiceConnected runs again.
     */
    @Override
    public void onStop() {
        super.onStop();
        mActivity.unbindService(mServiceConnection);
        if (mMusicServiceBinder != null) {
            mMusicServiceBinder.unregisterOnPlaybackStateChangeListener(mOnPlaybackStateChangeListener);
            mMusicServiceBinder = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MyActivity) getActivity()).setTitle(getResources().getString(R.string.navigation_music_diary));
        // The arguments must carry "Filter"; FragmentMusicDiary supplies it for each tab.
        mfilter = getArguments().getString("Filter");
        MSystem.USER_STATUS = PrefUtils.getFromPrefs(getActivity(), "PREFS_LOGIN_STATUS", "NA");
        MSystem.USER_KEY = PrefUtils.getFromPrefs(getActivity(), "PREFS_LOGIN_KEY", "NA").trim();
        MSystem.USER_ID = PrefUtils.getFromPrefs(getActivity(), "PREFS_LOGIN_USERNAME", "NA").trim();
        // Set Phone Properties
        TelephonyManager telephonyManager = (TelephonyManager) getActivity()
                .getSystemService(Context.TELEPHONY_SERVICE);
        mlocation = PrefUtils.getFromPrefs(getActivity(), "PREFS_LOCATION", "EN");
        // Choosing Myanmar also sets MSystem.mlanguage, which onCreateContextMenu checks before
        // showing its toast.
        if (PrefUtils.getFromPrefs(getActivity(), "PREFS_LANGUAGE", "EN").equals("MY")) {
            MyActivity.setLocale("my", getActivity());
            MSystem.mlanguage = "Myanmar";
        }
        mNowPlayingFrame = getActivity().findViewById(R.id.frame_now_playing);
        // Each identifier is read separately, so a failure on one does not clear the other; a
        // thrown exception becomes an empty string.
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
        FragmentAlbum mFragmentAlbum = new FragmentAlbum();
        // A FragmentAlbum is created here only to call PrepareData, which takes the user key, user
        // id, device id, phone number and current UTC time.
        MSystem.USER_SIG = mFragmentAlbum.PrepareData(MSystem.USER_KEY, MSystem.USER_ID, mdevID, mPhoneNumber,
                MyActivity.GetUTCdatetimeAsString());
        NetworkUtil.getConnectivityStatusString(getActivity());

        view = inflater.inflate(R.layout.fragment_history, container, false);
        mTotal = (TextView) view.findViewById(R.id.txtTotals);

        // Load UI
        mListView = (ListView) view.findViewById(R.id.lsHistory);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A plain tap queues the row at once, with pnext true.
                PlayCurrentTrack(position, true);
            }
        });

        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(mListView);
        // load data
        if (mycursor != null) {
            // Closes a cursor left from an earlier view of this same instance before the task
            // replaces it.
            mycursor.close();
        }
        // Runs asynchronously, so mycursor is set only when the task finishes; the list stays
        // empty until onPostExecute.
        new RetrieveData(mfilter).execute();
        // Non-null only if the service already connected or a track was queued, so a recreated
        // view restores the queue fields.
        if (mCurrentPlayInfo != null) {
            initCurrentPlayInfo(mCurrentPlayInfo);
        }
        return view;
    }

    // Task Completed

    @Override
    public void onTaskCompleted(boolean isSuccess) {
        // Only a failure is reported, and only while the fragment still has an activity to show
        // the toast in.
        if (!isSuccess) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "No Internet connection", Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Runs on the UI thread from onPostExecute, after mycursor already points to the new result.
     */
    private void LoadUI() {
        // the cursor that the list showed until now is replaced, so it is closed
        if (mcadapter != null && mcadapter.getCursor() != mycursor) {
            mcadapter.getCursor().close();
        }
        mcadapter = new HistoryCursorAdapter(getActivity(), mycursor,
                false);
        mListView.setAdapter(mcadapter);
    }

    @Override
    public void onDestroy() {
        if (mycursor != null) {
            mycursor.close();
        }
        // Closes the last result; the adapter's cursor is that same object after LoadUI.
        System.gc();
        super.onDestroy();
    }

    /**
     * Turns the row at position into a Track and queues it. A local file passes when its size on
     * disk reaches Track_length. For example, Track_length "5000000" needs at least 5,000,000
     * bytes. Otherwise the location must be a valid URL. A row that fails is removed from
     * mmp3_track.
     */
    private void PlayCurrentTrack(int position, boolean pnext) {
        // With zero rows the cursor is not moved.
        if (mycursor.getCount() > 0) {
            mycursor.moveToPosition(position);
        }
        Log.d("MMP3", "Image loc" + mycursor.getString(mycursor.getColumnIndex("track_location")));
        String floc = mycursor.getString(mycursor.getColumnIndex("track_location"));
        String mfsize = mycursor.getString(mycursor.getColumnIndex("Track_length"));

        File mfile = new File(floc);
        boolean msuccess = true;

        if (mfile.exists()) {
            // Track_length must be decimal text that fits an int, or parseInt throws.
            if (mfile.length() >= Integer.parseInt(mfsize)) {
                msuccess = true;
            } else {
                msuccess = false;
            }

        } else {
            if (URLUtil.isValidUrl(floc)) {
                msuccess = true;
            } else {
                msuccess = false;
            }
        }
        // Read before the branch because both the queue path and the delete path need it.
        int track_id = mycursor.getInt(mycursor.getColumnIndex("track_id"));
        if (msuccess) {
            // While the service is unbound, a row that passes the check is not queued.
            if (mMusicServiceBinder != null) {
                Track ct = new Track();
                ct.setMAlbum("ALBUM NAME IN MYANMAR HERE");
                ct.setMArtist(mycursor.getString(mycursor.getColumnIndex("track_martists")));
                ct.setMTitle(mycursor.getString(mycursor.getColumnIndex("track_mtitle")));
                ct.setMDisplayName(mycursor.getString(mycursor.getColumnIndex("track_mtitle")));
                ct.setAlbum("ALBUM NAME IN ENGLISH HERE");
                ct.setArtist(mycursor.getString(mycursor.getColumnIndex("track_artists")));
                ct.setTitle(mycursor.getString(mycursor.getColumnIndex("track_title")));
                ct.setDisplayName(mycursor.getString(mycursor.getColumnIndex("track_title")));
                ct.setId(track_id);
                ct.setData(mycursor.getString(mycursor.getColumnIndex("track_location")));
                ct.setSize(mycursor.getInt(mycursor.getColumnIndex("Track_length")));
                ct.setDuration(mycursor.getInt(mycursor.getColumnIndex("Track_minutes")));
                ct.setAlbum_id(mycursor.getInt(mycursor.getColumnIndex("track_album_id")));
                ct.setAlbumImage(mycursor.getString(mycursor.getColumnIndex("Track_image")));
                // The queue is fetched again each time, so the append works on the service's
                // current list rather than an old copy.
                mCurrentPlayInfo = mMusicServiceBinder.getCurrentPlayInfo();
                currentPlayPosition = mCurrentPlayInfo.getInt("playing_song_position_in_list");
                // A non-empty queue gets the row at its end; for example, three queued tracks
                // become four, and with pnext the service is sent PLAY_LAST.
                if (mCurrentPlayInfo.getParcelableArrayList("data_list").size() > 0) {
                    mDataList = mCurrentPlayInfo.getParcelableArrayList("data_list");
                    mDataList.add(ct);
                    mMusicServiceBinder.appendToCurrentPlayList(mDataList);

                    if (pnext) {
                        Intent intent = buildIntent("net.selrafen.mplayer.services.PlaybackService.action.PLAY_LAST");
                        getActivity().startService(intent);

                    }
                } else {
                    // An empty queue is replaced by a one-track list, and PLAY is sent.
                    mDataList = new ArrayList<Track>();
                    mDataList.clear();
                    mDataList.add(ct);
                    mMusicServiceBinder.setCurrentPlayList(mDataList);
                    Intent intent = buildIntent("net.selrafen.mplayer.services.PlaybackService.action.PLAY");
                    getActivity().startService(intent);
                }

            }

        } else {
            Toast.makeText(getActivity(), "Sorry, can't locate the cache file.", Toast.LENGTH_SHORT)
                    .show();

            // Removes the row from mmp3_track through the db handle opened last, either by
            // RetrieveData or by the delete menu item.
            db.delete("mmp3_track", "track_id=" + track_id, null);


        }
    }

    private Intent buildIntent(final String CMD) {
        // Explicit intent, so startService delivers the action to PlaybackService itself.
        Intent intent = new Intent(getActivity(), PlaybackService.class);
        intent.setAction(CMD);
        return intent;
    }

    private void initCurrentPlayInfo(Bundle bundle) {
        currentPlayPosition = bundle.getInt("current_play_position");
        mDataList = bundle.getParcelableArrayList("data_list");
        // The now-playing frame is shown only after onPlayNewSong has reported a song.
        if (mPlaySong != null) {
            mNowPlayingFrame.setVisibility(View.VISIBLE);
        }

    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Registers for playback events and takes a first play-info snapshot as soon as the
            // bind completes.
            mMusicServiceBinder = (PlaybackService.MusicPlaybackLocalBinder) service;
            mMusicServiceBinder.registerOnPlaybackStateChangeListener(mOnPlaybackStateChangeListener);
            mCurrentPlayInfo = mMusicServiceBinder.getCurrentPlayInfo();

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not running; this bind is paired with the
        // unbind in onStop.
        getActivity().bindService(new Intent(getActivity(), PlaybackService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * Of all these callbacks, only onPlayNewSong keeps state; the others ignore their events.
     */
    private OnPlaybackStateChangeListener mOnPlaybackStateChangeListener = new OnPlaybackStateChangeListener() {
        @Override
        public void onPlayNewSong(Track playingSong) {
            mPlaySong = playingSong;
        }

        @Override
        public void onMusicStopped() {

        }

        @Override
        public void onMusicPrepared() {

        }

        @Override
        public void onMusicPlayed() {

        }

        @Override
        public void onMusicPaused() {

        }

        @Override
        public void onPlayProgressUpdate(int currentMillis) {

        }

        @Override
        public void onPlayModeChanged(int playModeVal) {

        }

        @Override
        public void onMusicBuffering(int percentage) {

        }

        @Override
        public void onShuffleChanged(int shuffleModeVal) {
        }
    };

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The cast holds because the menu is registered only on the ListView.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Currentposition = info.position;
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(mFragmentGroupId, PLAY_SELECTION, 0, getResources().getString(R.string.play_selection));
        menu.add(mFragmentGroupId, GO_TO_ALBUM, 0, getResources().getString(R.string.go_to_album));
        menu.add(mFragmentGroupId, DELETE_THIS, 0, getResources().getString(R.string.delete_it));
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        mSelectedPosition = mi.position;

        // The toast is skipped only when the language preference set mlanguage to Myanmar.
        if (MSystem.mlanguage != "Myanmar") {
            Toast.makeText(getActivity(), "Customise your listening experience", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == mFragmentGroupId) {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            switch (item.getItemId()) {
                case PLAY_SELECTION:
                    // Uses the row saved when the menu opened, not the menu item's own info.
                    PlayCurrentTrack(Currentposition, true);
                    return true;
                case DELETE_THIS:
                    mycursor.moveToPosition(Currentposition);
                    int track_id = mycursor.getInt(mycursor.getColumnIndex("track_id"));
                    // Refuses the delete when this row's track_id equals MSystem.TRACK_ID.
                    if (MSystem.TRACK_ID != track_id) {
                        // Delete the cached file, then the history entry.
                        String flocation = mycursor.getString(mycursor.getColumnIndex("track_location"));

                        File mfile = new File(flocation);

                        if (mfile.exists()) {
                            // Only the file on disk is removed here; the mmp3_track row is left in
                            // place.
                            mfile.delete();
                        }

                        dbHelper = DatabaseHelper.getInstance(getActivity());

                        // usinfo joins UID, user id and device id with hyphens; the native
                        // DbGateWay turns it into the key passed to getReadableDatabase.
                        String usinfo = MSystem.USER_UID + "-" + MSystem.USER_ID + "-" + mdevID;

                        String mginfo = null;
                        try {
                            mginfo = PlaybackService.DbGateWay(usinfo);
                        } catch (UnsatisfiedLinkError ule) {
                            System.loadLibrary("bridge");
                        }
                        db = dbHelper.getReadableDatabase(
                                mginfo);
                        // DELETE QUERY
                        String MY_QUERY = "DELETE FROM mmp3_history WHERE track_id= " + track_id;
                        // Deletes only the history entry for this track.
                        db.execSQL(MY_QUERY);
                        // load data
                        new RetrieveData(mfilter).execute();
                        Toast.makeText(getActivity(), "Requested song has been removed", Toast.LENGTH_LONG)
                                .show();
                        return true;
                    } else {
                        Toast.makeText(getActivity(), "Sorry, can't delete the song yet.", Toast.LENGTH_LONG)
                                .show();
                        return true;
                    }

                case GO_TO_ALBUM:
                    // When SYS_STATUS is "D", a toast is shown instead of the album.
                    if (!MSystem.SYS_STATUS.equals("D")) {
                        Bundle args = new Bundle();
                        // Load Tracks based on Album ID.
                        mycursor.moveToPosition(Currentposition);
                        int album_id = mycursor.getInt(mycursor.getColumnIndex("track_album_id"));
                        args.putInt("ALBUM_ID", album_id);
                        FragmentAlbum toFragment = new FragmentAlbum();
                        toFragment.setArguments(args);
                        String FRAGMENT_TAG = "MMP3_TAG";
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        // Replaces the content area with the album and adds the change to the back
                        // stack, so Back returns to this list.
                        ft.replace(R.id.dynamical_fragment, toFragment, FRAGMENT_TAG);
                        ft.addToBackStack(FRAGMENT_TAG);
                        ft.commit();
                    } else {
                        Toast.makeText(getActivity(), "No Internet Connection",
                                Toast.LENGTH_LONG).show();
                    }
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Its own mfilter field hides the fragment's field of the same name.
     */
    private class RetrieveData extends AsyncTask<Object, Void, Boolean> {
        LinearLayout linlaHeaderProgress;
        String mfilter = null;

        public RetrieveData(String filterType) {
            // The constructor runs on the UI thread and needs the inflated view, so it must be
            // created after onCreateView inflates the layout.
            linlaHeaderProgress = (LinearLayout) view.findViewById(R.id.loadingPanel);
            mfilter = filterType;
            dbHelper = DatabaseHelper.getInstance(getActivity()
                    .getApplicationContext());

            // Stores the handle in the shared db field, which PlayCurrentTrack later uses for its
            // delete.
            db = dbHelper.getReadableDatabase("");
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(Object... params) {
            String MY_QUERY = "";
            if ("Week".equals(mfilter)) {
                // history_date holds Unix seconds; "Week" selects entries dated two or more days
                // before today, newest first. a.track_id is aliased _id because CursorAdapter
                // needs a column with that name.
                MY_QUERY = "SELECT  a.*,b.*, a.track_id as _id FROM mmp3_history a INNER JOIN mmp3_track b ON a.track_id=b.track_id where date(a.history_date,'unixepoch') <= date('now','-2 day') ORDER BY a.history_date DESC";

            }
            if ("Today".equals(mfilter)) {
                // Selects entries whose day equals today's day, using SQLite's UTC date for both
                // sides.
                MY_QUERY = "SELECT  a.*,b.*, a.track_id as _id  FROM mmp3_history a INNER JOIN mmp3_track b ON a.track_id=b.track_id where date(a.history_date,'unixepoch') = date('now') ORDER BY a.history_date DESC";

            }
            if ("Yesterday".equals(mfilter)) {
                MY_QUERY = "SELECT  a.*,b.*, a.track_id as _id FROM mmp3_history a INNER JOIN mmp3_track b ON a.track_id=b.track_id where date(a.history_date,'unixepoch') = date('now','-1 day') ORDER BY a.history_date DESC";
            }
            // Written on the background thread and read in onPostExecute on the UI thread.
            mycursor = dbHelper.query(db, MY_QUERY);
            if (mycursor.getCount() > 0) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // If the fragment was detached before the task finished, its views are not touched.
            if (isAdded()) {
                linlaHeaderProgress.setVisibility(View.GONE);
                LoadUI();
                // After GONE, isShown() is false, so this test always passes. With no rows mTotal
                // shows 0.
                if (linlaHeaderProgress.isShown() == false) {
                    int TotalCount = mycursor.getCount();
                    // Formats with the device locale; for example, 1234 rows show as "1,234" in an
                    // English locale.
                    NumberFormat nf_my = NumberFormat.getInstance(Locale.getDefault());
                    mTotal.setText(nf_my.format(TotalCount));
                }
            }
        }

    }

}
