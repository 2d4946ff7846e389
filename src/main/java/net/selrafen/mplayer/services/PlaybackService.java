/*
 * Plays a playlist of tracks as an Android service, sending each one to a MediaPlayer through a
 * URL on the shared local StreamProxy, and tells registered listeners about progress, buffering,
 * pauses, stops and track changes. Commands arrive as intents in onStartCommand or as calls on the
 * local binder. Both lead into processPlayRequest, processPauseRequest, processStopRequest and the
 * previous/next requests, which share mState, mRequestPlayPos, mRequestPlayId and mPlayingSongPos.
 * playSong looks the track up in an SQLCipher database to choose between a complete cached file
 * and a URL that caches while streaming, then prepares asynchronously. onPrepared then starts
 * playback, records the cache entry and a history row, and starts a 500 ms progress tick. The
 * notification, the lock-screen remote control client and audio focus handling all follow the same
 * state.
 */
package net.selrafen.mplayer.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import net.selrafen.mplayer.R;
import net.selrafen.mplayer.activities.MyActivity;
import net.selrafen.mplayer.models.Track;
import net.selrafen.mplayer.utils.AudioFocusHelper;
import net.selrafen.mplayer.utils.DatabaseHelper;
import net.selrafen.mplayer.utils.MSystem;
import net.selrafen.mplayer.utils.MediaButtonHelper;
import net.selrafen.mplayer.utils.MediaButtonReceiver;
import net.selrafen.mplayer.utils.OnPlaybackStateChangeListener;
import net.selrafen.mplayer.utils.PrefUtils;
import net.selrafen.mplayer.utils.RemoteControlClientCompat;
import net.selrafen.mplayer.utils.RemoteControlHelper;
import net.selrafen.mplayer.utils.StreamProxy;
import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Implements the player and focus callbacks itself, so this one instance receives preparation,
 * completion, error, buffering and info events from whichever MediaPlayer
 * createMediaPlayerIfNeeded built, and focus changes from AudioFocusHelper.
 */
public class PlaybackService extends Service implements
        MediaPlayer.OnBufferingUpdateListener, // implements for buffering
        MediaPlayer.OnCompletionListener, // implements for end of song
        MediaPlayer.OnErrorListener, // implements for getting error
        MediaPlayer.OnInfoListener, // implements for buffering
        MediaPlayer.OnPreparedListener, // implements for getting ready
        AudioFocusHelper.MusicFocusable // implements for get audio focus
{

    static final String TAG = PlaybackService.class.getSimpleName();
    /**
     * Static, so one proxy is shared by every instance in the process: onCreate starts it only
     * while this is null, and onDestroy stops it and sets it back to null so the next onCreate
     * starts a fresh one.
     */
    private static StreamProxy proxy = null;
    /**
     * Last percentage from onBufferingUpdate, stored even at 100 when listeners are no longer
     * told.
     */
    private int mBufferPercent;
    // 0 stopped, 1 preparing, 2 playing, 3 paused
    private int mState = 0;
    // flag to act and when playback has been asked to stand down
    private boolean mCancel = false;
    // Play mode: 0 repeat current song, 1 loop list, 2 play list in order (default)
    private int mPlayMode = 2;
    // Shuffle mode: 0 shuffle on, 1 shuffle off (default)
    private int mShuffleMode = 1;
    /**
     * Replaced by a new map on every playSong, holding the track's derived key under access-key.
     */
    private HashMap<String, String> headersMap = new HashMap<String, String>();

    // Stores the playback state listeners
    private ArrayList<OnPlaybackStateChangeListener> mOnPlaybackStateChangeListeners = new ArrayList<OnPlaybackStateChangeListener>();

    // This is the object that receives interactions from clients
    private MusicPlaybackLocalBinder mBinder = new MusicPlaybackLocalBinder();

    // Current playlist
    private ArrayList<Track> mPlayList = new ArrayList<Track>();
    // The MediaPlayer
    private MediaPlayer mMediaPlayer = null;
    // Audio manager
    private AudioManager mAudioManager;
    // The audio focus helper
    private AudioFocusHelper mAudioFocusHelper = null;
    AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;
    /**
     * Set true by setCurrentPlayList with a list and by appendToCurrentPlayList, false by
     * ClearPlayList or a null list. The PLAY, PLAY_LAST, PREVIOUS and NEXT intents are ignored
     * while it is false, and playSong stops instead of loading.
     */
    private boolean mHasPlayList = false;
    /**
     * Index in mPlayList of the track being played; processPlayRequest copies it from
     * mRequestPlayPos just before playSong reads the track there.
     */
    private int mPlayingSongPos = 0;

    // list stored the song positions which random chooses
    private LinkedList<Integer> mPlayQueue = new LinkedList<Integer>();

    /**
     * Cleared when a track completes; the progress tick checks it on each update.
     */
    private boolean mHasLyric = false;

    /**
     * Track loaded by playSong. Stopping leaves it set, so getCurrentPlayInfo decides whether to
     * report it from mState, not from null.
     */
    private Track mPlayingSong = null;
    /**
     * Target position for the next play request, set by the intents and the previous/next
     * requests; -1 means no target, and the PLAY intent starts nothing while it is -1.
     */
    private int mRequestPlayPos = -1;
    /**
     * Id of the track at mRequestPlayPos. processPlayRequest compares it with the playing track's
     * id: equal while paused resumes the same player, different starts the requested track from
     * the beginning.
     */
    private long mRequestPlayId = -1L;

    // Whether playback streams from the network
    private boolean mIsStreaming = true;
    /**
     * Local proxy URL built by playSong and handed to setDataSource.
     */
    private String proxyUrl = null;

    /**
     * True when the last playSong found the track in mmp3_track. onPrepared adds a row only when
     * this is false, so a track already recorded is not inserted again.
     */
    private boolean localExist = false;
    /**
     * Cache file path: read from the track's row when one exists, otherwise a new path under the
     * external cache folder, or the track's own data when storage lacks room. onPrepared stores it
     * as track_location.
     */
    private String floc = null;
    /**
     * Random name from TitleGenerator for a track not yet in the database; onPrepared stores it as
     * track_fname.
     */
    private String fname = null;
    /**
     * Source of the random bits behind TitleGenerator's file names.
     */
    private SecureRandom random = new SecureRandom();
    private NotificationManager mNotificationManager;
    /**
     * Gate for notification work: setUpAsForeground and updateNotificationPlayState do nothing
     * while it is false. playSong and configAndStartMediaPlayer set it, processStopRequest clears
     * it.
     */
    private boolean mShowingNotification;
    /**
     * Custom notification layout, built only on Jelly Bean and later by setUpAsForeground; on
     * older versions it stays null and the icon and art updates are skipped.
     */
    private RemoteViews mSmallNotificationView;

    ImageLoader imageLoader;
    /**
     * Built in onCreate: caches in memory and shows the default album art while loading, for an
     * empty URI and on failure. The notification art uses it.
     */
    DisplayImageOptions ILoptions;

    // identifier for Notification
    private final int NOTIFICATION_ID = 1;
    /**
     * Last notification posted under NOTIFICATION_ID; the art callback and the Picasso icon update
     * post it again after changing its views.
     */
    private Notification mNotification = null;
    // media button receiver component
    private ComponentName mAudioBecomingNoisyReceiverName = null;
    /**
     * Picks shuffle positions in processPreviousRequest and processNextRequest.
     */
    private Random mRandom = new Random();

    private Target mLockscreenTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    /**
     * Encrypted database opened by InitializeSQLCipher and used by playSong, onPrepared and
     * ClearData.
     */
    private SQLiteDatabase db;
    private DatabaseHelper dbHelper;

    /**
     * Runs the progress tick through message 1. processPlayRequest and onPrepared post it only
     * when none is queued, so a single tick loop runs at a time.
     */
    private ServiceIncomingHandler mServiceHandler = new ServiceIncomingHandler(this);

    /**
     * Handler bound to the looper of the thread that builds the service, which for a service is
     * the main thread, so ticks run alongside the player callbacks.
     */
    private static class ServiceIncomingHandler extends Handler
    {
        WeakReference<PlaybackService> mServiceWeakReference = null;
        PlaybackService mService = null;

        public ServiceIncomingHandler(PlaybackService service)
        {
            mServiceWeakReference = new WeakReference<>(service);
            // The service is taken from the weak reference once, here, and handleMessage uses this
            // field for every message.
            mService = mServiceWeakReference.get();
        }


        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                {
                    // The tick reposts itself only while playing. Once a pause or stop changes
                    // mState, the next tick does nothing and the loop ends until a play request
                    // posts message 1 again.
                    if (mService.mState == 2)
                    {
                        int millisecond = mService.mMediaPlayer.getCurrentPosition();


                        for (int i = 0; i < mService.mOnPlaybackStateChangeListeners.size(); i++)
                        {
                            mService.mOnPlaybackStateChangeListeners.get(i).onPlayProgressUpdate(millisecond);
                        }

                        if (mService.mHasLyric)
                        {

                        }

                        // 500 ms between updates, so listeners get the position about twice a
                        // second; a 3 minute track yields about 360 updates.
                        mService.mServiceHandler.sendEmptyMessageDelayed(1, 500);
                    }

                    break;
                }

                // Messages 2 and 3 are accepted but do nothing.
                case 2:
                {
                    break;
                }

                case 3:
                {
                    break;
                }

                default:
                {
                    super.handleMessage(msg);
                    break;
                }
            }
        }
    }

    enum AudioFocus {
        NoFocusNoDuck, // don't have audio focus, and can't duck
        NoFocusCanDuck, // don't have focus, but can play at a low volume
        Focused
        // have full audio focus
    }
    /**
     * On eject, removal or bad removal of storage it force-stops anything preparing, playing or
     * paused, then marks the service as having no playlist. A mount does nothing.
     */
    private BroadcastReceiver mExternalStorageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)
                    || intent.getAction().equals(Intent.ACTION_MEDIA_REMOVED)
                    || intent.getAction().equals(Intent.ACTION_MEDIA_BAD_REMOVAL)
                    ) {
                if (mState != 0) {
                    processStopRequest(true);
                    // A null list clears mHasPlayList and the request, but the tracks themselves
                    // stay in mPlayList.
                    mBinder.setCurrentPlayList(null);
                }
            } else if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {

            }
        }
    };

    // Localized Binder class
    public class MusicPlaybackLocalBinder extends Binder {
        /**
         * Listeners are called in registration order by the service's notify loops; one registered
         * twice is called twice, and unregister removes only the first copy.
         */
        public void registerOnPlaybackStateChangeListener(
                OnPlaybackStateChangeListener listener) {
            mOnPlaybackStateChangeListeners.add(listener);
        }

        public void unregisterOnPlaybackStateChangeListener(
                OnPlaybackStateChangeListener listener) {
            mOnPlaybackStateChangeListeners.remove(listener);
        }

        /**
         * In state 0 the player may already be released and null.
         */
        public void seekToSpecifiedPosition(int milliSeconds) {
            // a preparing player (state 1) can't seek yet
            if (mState != 0 && mState != 1) {
                mMediaPlayer.seekTo(milliSeconds);
            }
        }

        /**
         * Resets the playlist and the positions without touching the player or mState.
         */
        public void ClearPlayList() {
            mHasPlayList=false;
            mPlayList.clear();
            mPlayingSong = null;
            mPlayingSongPos = 0;
            mRequestPlayPos = -1;
            mRequestPlayId = -1;
        }

        /**
         * Only checks that the file exists; it neither opens nor validates the database.
         */
        public boolean CheckDatabase() {
            return getDatabasePath("selrafen.db").exists();
        }

        /**
         * Closes the current connection, then runs the whole open sequence again, including the
         * seven-day history cleanup.
         */
        public void InitDatabaseConnection() {
            CloseAllConnection();
            InitializeSQLCipher();
        }

        /**
         * Cycles 0, 1, 2, 0: from the default 2, one call gives 0, repeat current, which sets the
         * player to loop, and modes 1 and 2 turn looping off. Without a player the mode still
         * changes and takes effect in the previous/next logic.
         */
        public void changePlayMode() {
            mPlayMode = (mPlayMode + 1) % 3;

            if (mMediaPlayer != null) {
                switch (mPlayMode) {
                    case 0: {
                        mMediaPlayer.setLooping(true);
                        break;
                    }

                    default: {
                        mMediaPlayer.setLooping(false);
                        break;
                    }
                }
            }

            for (int i = 0; i < mOnPlaybackStateChangeListeners.size(); i++) {
                mOnPlaybackStateChangeListeners.get(i).onPlayModeChanged(
                        mPlayMode);
            }
        }

        /**
         * Toggles between 0, shuffle on, and 1, off. The player is left alone; only the
         * previous/next requests read the mode.
         */
        public void changePlayShuffleMode() {
            mShuffleMode = (mShuffleMode + 1) % 2;
            if (mMediaPlayer != null) {
                switch (mShuffleMode) {
                    default: {
                        break;
                    }
                }
            }

            for (int i = 0; i < mOnPlaybackStateChangeListeners.size(); i++) {
                mOnPlaybackStateChangeListeners.get(i).onShuffleChanged(
                        mShuffleMode);
            }
        }

        /**
         * Adds the given tracks to the current playlist (up to 500 entries)
         *
         * @param list tracks to add, or null to mark that there is no playlist
         */
        public void setCurrentPlayList(ArrayList<Track> list) {
            // Additions stop once the list holds 500 tracks: with 490 present and 20 given, only
            // the first 10 are added. The list is not cleared here, so repeated calls keep
            // appending, and duplicates are not filtered.
            int total = list != null ? list.size() : 0;
            if (list != null) {
                for (int i = 0; i < total; i++) {
                    if(mPlayList.size()<500)
                    {
                        mPlayList.add(list.get(i));
                    }
                }

                // An empty list still marks a playlist. While a track plays, the request stays on
                // it, so pause, play and previous go on from there; otherwise it is position 0.
                mHasPlayList = true;
                mRequestPlayPos = mState == 2 ? mPlayingSongPos : 0;
            } else {
                mHasPlayList = false;
                mRequestPlayPos = -1;
                mRequestPlayId = -1;
            }
        }

        /**
         * Append(Add) songs to the end of list
         */
        public void appendToCurrentPlayList(List<Track> list) {
            // Unlike setCurrentPlayList there is no 500 cap and no request reset. A track equal to
            // one already present is skipped, including a repeat inside the given list, because
            // earlier entries are added first. A null list changes nothing, while an empty one
            // still sets mHasPlayList.
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    boolean existed = false;
                    for (int j = 0; j < mPlayList.size(); j++) {
                        if (mPlayList.get(j).equals(list.get(i))) {
                            existed = true;
                            break;
                        }
                    }
                    if (!existed)
                        mPlayList.add(list.get(i));
                }
                mHasPlayList = true;
            }
        }

        /**
         * Returns the current playback state in a bundle
         */
        public Bundle getCurrentPlayInfo() {
            // The track and player position are read only in states 1, 2 and 3, when a player
            // exists. When stopped, the bundle carries a null track and position 0 but still the
            // list, mode and last list position.
            Bundle bundle = new Bundle();
            Track item = null;
            int currentPlayPos = 0;

            if (mState == 2
                    || mState == 3
                    || mState == 1) {
                item = mPlayingSong;
                currentPlayPos = mMediaPlayer.getCurrentPosition();
            }

            bundle.putParcelable("playing_music_item", item);
            bundle.putInt("current_play_position", currentPlayPos);
            bundle.putInt("playing_state", mState);
            bundle.putInt("play_mode", mPlayMode);
            bundle.putInt("playing_song_position_in_list", mPlayingSongPos);
            bundle.putParcelableArrayList("data_list", mPlayList);

            return bundle;
        }
    }

    // RemoteControlClient
    RemoteControlClientCompat mRemoteControlClientCompat;
    /**
     * Component of MediaButtonReceiver, registered through MediaButtonHelper by
     * updateLockscreenControls and unregistered in onDestroy.
     */
    ComponentName mMediaButtonReceiverComponent;


    /**
     * Refreshes the lock-screen remote control on API 14 and later. The media button receiver is
     * registered on every call, the remote control client only on the first, with a broadcast
     * PendingIntent aimed at MediaButtonReceiver. Only state 2 shows as playing; paused, preparing
     * and stopped all show as stopped.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void updateLockscreenControls() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            MediaButtonHelper.registerMediaButtonEventReceiverCompat(mAudioManager, mMediaButtonReceiverComponent);
            if (mRemoteControlClientCompat == null) {
                Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                intent.setComponent(mMediaButtonReceiverComponent);
                mRemoteControlClientCompat = new RemoteControlClientCompat(PendingIntent.getBroadcast(this, 0, intent, 0));
                RemoteControlHelper.registerRemoteControlClient(mAudioManager, mRemoteControlClientCompat);
            }
            if (mState == 2) {
                mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
            } else {
                mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
            }
            // Offers play, pause, previous and next whatever the state.
            mRemoteControlClientCompat.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                    | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                    | RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
                    | RemoteControlClient.FLAG_KEY_MEDIA_NEXT);

            if (mPlayingSong != null) {
                synchronized (this) {
                    // editMetadata(true) starts from empty metadata, so fields of the previous
                    // track do not linger; the artist is written both as album artist and as
                    // artist.
                    RemoteControlClientCompat.MetadataEditorCompat editor = mRemoteControlClientCompat.editMetadata(true);
                    editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, mPlayingSong.getArtist())
                            .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, mPlayingSong.getArtist())
                            .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, mPlayingSong.getDisplayName())
                            .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, mPlayingSong.getDuration());
                    editor.apply();
                }
                // The art loads off the main thread and is added when it arrives, if the track still
                // plays. A copy is passed so the client holds a bitmap separate from the loader's
                // cached one. A target of its own keeps another load of the picture from
                // cancelling this one.
                final Track song = mPlayingSong;
                ImageLoader.getInstance().displayImage(song.getAlbumImage(), new NonViewAware(new ImageSize(0, 0),
                        ViewScaleType.CROP), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                        if (song == mPlayingSong && bitmap != null) {
                            mRemoteControlClientCompat.editMetadata(false).putBitmap(RemoteControlClientCompat
                                    .MetadataEditorCompat.METADATA_KEY_ARTWORK, bitmap.copy(bitmap.getConfig(), false)).apply();
                        }
                    }
                });
            }
        }
    }

    /**
     * Changes the lock-screen state only, not metadata. It uses the client created by
     * updateLockscreenControls, which processPlayRequest runs on every play request, and does
     * nothing while mPlayingSong is null.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void updateLockscreenPlayState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (mPlayingSong != null) {
                if (mState == 2) {
                    mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                } else {
                    mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        ServiceConnection mConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {

            }

            public void onServiceDisconnected(ComponentName className) {

            }
        };

        imageLoader = ImageLoader.getInstance();
        /*
        * Image options for album art
        * */
        ILoptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showImageOnLoading(R.drawable.album_art_default)
                .showImageForEmptyUri(R.drawable.album_art_default)
                .showImageOnFail(R.drawable.album_art_default)
                .build();

        // Full Wi-Fi lock, acquired by playSong while streaming and released by relaxResources.
        WifiManager wm = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");

        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        mAudioBecomingNoisyReceiverName = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());

        // Registered directly with AudioManager here; updateLockscreenControls registers the same
        // receiver class again through the compat helper, and onDestroy unregisters both.
        mAudioManager.registerMediaButtonEventReceiver(mAudioBecomingNoisyReceiverName);

        mMediaButtonReceiverComponent = new ComponentName(this, MediaButtonReceiver.class);
        IntentFilter storageFilter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
        storageFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        storageFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        storageFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Storage broadcasts carry a file URI, so without the file scheme the filter would match
        // none of them.
        storageFilter.addDataScheme("file");
        registerReceiver(mExternalStorageReceiver, storageFilter);
        // Focus changes come back to onGainedAudioFocus and onLostAudioFocus on this instance.
        mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);

        // Only the first instance in a process starts the proxy that all playback URLs point at.
        if (proxy == null) {
            proxy = new StreamProxy();
            proxy.init();
            proxy.start();
        }
        // Opened here so playSong, onPrepared and ClearData find db set.
        InitializeSQLCipher();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action string maps to one request. After any command, known or not, the
        // notification icon is refreshed, and START_NOT_STICKY keeps the system from restarting
        // the service after it is killed unless intents are pending.
        String action = intent.getAction();

        if (intent != null && intent.getAction() != null) {
            if (action.equals("net.selrafen.mplayer.services.PlaybackService.action.PLAY")) {
                // Click button start music choose from list
                if (mHasPlayList && mPlayList.size()>0) {
                    // A list tap looks up the given id, and an id not in the list gives -1, so
                    // nothing plays. Otherwise the stored position supplies the id; a bad position
                    // such as -1 throws and leaves the id at -1.
                    if (intent.getBooleanExtra("click_item_in_list", false)) {
                        // Click MusicItem in MainActivity
                        try {
                            mRequestPlayId = intent.getLongExtra("request_play_id", 0);
                            mRequestPlayPos = seekPosInListById(mPlayList, mRequestPlayId);
                        } catch (Exception e) {
                            mRequestPlayId = -1;
                            mRequestPlayPos = -1;
                        }
                    } else {
                        // Click PlayPause button in MainActivity
                        // In mRequestPlayPos to get song id, mRequestPlayPos
                        // means current position of playlist
                        try {
                            mRequestPlayId = mPlayList.get(mRequestPlayPos).getId();
                        } catch (Exception e) {
                            mRequestPlayId = -1;
                        }
                    }

                    if (mRequestPlayPos != -1) {
                        // Positive position
                        processPlayRequest();
                    }
                }

            } else if (action.equals("net.selrafen.mplayer.services.PlaybackService.action.PLAY_LAST")) {
                // Click button start last music
                if (mHasPlayList) {
                    // Plays the last entry directly, ignoring play mode and shuffle.
                    mRequestPlayPos = mPlayList.size() - 1;
                    // Get id of last song
                    mRequestPlayId = mPlayList.get(mRequestPlayPos).getId();
                    // Process play request
                    processPlayRequest();
                }

            } else if (action.equals("net.selrafen.mplayer.services.PlaybackService.action.ACTION_PLAYPAUSE")) {
                // Pauses when playing and resumes when paused; stopped or preparing does nothing.
                playPause();

            } else if (action.equals("net.selrafen.mplayer.services.PlaybackService.action.PAUSE")) {
                processPauseRequest();

            } else if (action.equals("net.selrafen.mplayer.services.PlaybackService.action.STOP")) {
                // Also cancels the notification, but stops the player only when it is playing or
                // paused.
                processStopRequest();

            } else if (action.equals("net.selrafen.mplayer.services.PlaybackService.action.PREVIOUS")) {
                if (mHasPlayList) {
                    // A user request, so in repeat mode it moves to another track instead of
                    // looping.
                    processPreviousRequest(true);
                }
            } else if (action.equals("net.selrafen.mplayer.services.PlaybackService.action.NEXT")) {
                if (mHasPlayList) {
                    // A user request, so at the end of the list in-order mode wraps to the first
                    // track rather than stopping.
                    processNextRequest(true);
                }
            } else if (action.equals("net.selrafen.mplayer.services.PlaybackService.action.UPDATE_PLAY_POSTION")) {
                if (mHasPlayList) {
                    // A track above the playing one was removed: both positions move back one, so
                    // they still name the same track. For example, playing at 5 becomes 4.
                    mPlayingSongPos--;
                    // Only the positions move; mPlayList itself is changed by the caller.
                    mRequestPlayPos--;
                }
            } else if (action.equals("net.selrafen.mplayer.services.PlaybackService.action.ACTION_UPDATE_SIG")) {

            }
        }

        updateNotificationPlayState();
        return START_NOT_STICKY;
    }

    /**
     * Clients cast this to MusicPlaybackLocalBinder, which works only for callers in the same
     * process.
     */
    @Override
    public IBinder onBind(Intent intent) {
        /*
		 * Implements for binded service
		 * Currently using local binding
		 */
        return mBinder;
    }

    /**
     * Releases the player first, so the later stop only changes state, gives up focus again and
     * tells listeners. Listeners and playlist are then dropped, and after super.onDestroy the
     * database is closed and the shared proxy stopped.
     */
    @Override
    public void onDestroy() {
        // Service is being killed, so make sure we release our resources
        relaxResources(true);
        // Cancel the notification
        if (mNotificationManager != null)
            mNotificationManager.cancel(NOTIFICATION_ID);

        // service destroying, give up audio focus
        mAudioFocusHelper.giveUpAudioFocus();

        // Undoes the direct registration made in onCreate.
        if (mAudioManager != null && mAudioBecomingNoisyReceiverName != null)
            mAudioManager.unregisterMediaButtonEventReceiver(mAudioBecomingNoisyReceiverName);

        unregisterReceiver(mExternalStorageReceiver);
        if (mRemoteControlClientCompat != null) {
            RemoteControlHelper.unregisterRemoteControlClient(mAudioManager, mRemoteControlClientCompat);
        }
        // unregister media button receiver
        if (mMediaButtonReceiverComponent != null) {
            MediaButtonHelper.unregisterMediaButtonEventReceiverCompat(mAudioManager, mMediaButtonReceiverComponent);
            Log.d("mmp3", "unregistering media button receiver");

        }
        if (mState != 0) {
            processStopRequest();
            mState = 0;
        }
        // Clear all listeners
        mOnPlaybackStateChangeListeners.clear();
        mOnPlaybackStateChangeListeners = null;

        mPlayList.clear();
        mPlayList = null;

        super.onDestroy();
        // Close Database connection, stop the stream proxy
        if (dbHelper != null) {
            // db is set whenever dbHelper is, since both come from InitializeSQLCipher.
            db.close();
            dbHelper.close();
        }
        if (proxy != null) {
            proxy.stop();
            proxy = null;
        }
    }

    /**
     * A finished track advances as a non-user next, so in-order mode stops after the last track
     * instead of wrapping.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        mHasLyric = false;
        processNextRequest(false);
    }

    /*
     * this method is call when buffering music.
    */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Listeners hear only partial progress; 100 is stored but not forwarded.
        mBufferPercent = percent;
        if (percent < 100) {
            for (int i = 0; i < mOnPlaybackStateChangeListeners.size(); i++) {
                mOnPlaybackStateChangeListeners.get(i).onMusicBuffering(
                        percent);
            }
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {

        // Returns false: no info event is handled here.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // The MediaPlayer has moved to the Prepared state, so we can start playing
        configAndStartMediaPlayer();
        // Starts the progress tick unless one is already queued.
        if (!mServiceHandler.hasMessages(1))
            mServiceHandler.sendEmptyMessage(1);
        for (int i = 0; i < mOnPlaybackStateChangeListeners.size(); i++) {
            mOnPlaybackStateChangeListeners.get(i).onMusicPrepared();
        }
        // A track played for the first time gets a row recording the fname and floc chosen by
        // playSong, so the next playSong finds it cached. Insert errors are swallowed.
        if (!localExist) {
            if (mPlayingSong != null) {
                ContentValues values = new ContentValues();
                values.put("track_id", mPlayingSong.getId());
                values.put("track_fname", fname);
                values.put("track_title", mPlayingSong.getTitle());
                values.put("track_mtitle", mPlayingSong.getMTitle());
                values.put("Track_length", mPlayingSong.getSize());
                values.put("Track_minutes", mPlayingSong.getDuration());
                values.put("track_artists", mPlayingSong.getArtist());
                values.put("track_martists", mPlayingSong.getMArtist());
                values.put("track_album_id", mPlayingSong.getAlbum_id());
                values.put("Track_image", mPlayingSong.getAlbumImage());
                values.put("track_location", floc);
                try {
                    db.insert("mmp3_track", null, values);
                } catch (Exception e) {
                }

            }
        }
        /* insert data into history table and also update notification on locksreen */
        if (mPlayingSong != null) {
            updateLockscreenPlayState();
            ContentValues values = new ContentValues();
            values.put("track_id", mPlayingSong.getId());
            // History dates are Unix seconds, the unit that ClearData's
            // date(history_date,'unixepoch') expects.
            values.put("history_date", System.currentTimeMillis() / 1000L);
            try {
                db.insert("mmp3_history", null, values);
            } catch (Exception e) {
            }
        }

    }

    /*
     * if fail to load media, show error message
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Shows a short toast, logs the error kind from what and the cause from extra, then forces
        // a stop. Returning true marks the error handled, so MediaPlayer does not also call
        // onCompletion, which would move to the next track.
        String errorType = "unknown media error";
        Toast.makeText(getApplicationContext(), "Sorry, there's a problem.", Toast.LENGTH_SHORT).show();
        switch (what) {
            // -38: call made in an invalid player state
            case -38:
                Log.e(TAG, "Error: what" + what + ", extra=" + extra
                        + ",see at http://blog.example/media-error-38.html");
                break;

            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.e(TAG, "Error: MEDIA_ERROR_SERVER_DIED, extra=" + String.valueOf(extra));
                break;

            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Log.e(TAG, "Error: MEDIA_ERROR_UNKNOWN, extra=" + String.valueOf(extra));
                break;

            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                Log.e(TAG, "Error: MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK, extra="
                        + String.valueOf(extra));
                break;

            default:
                Log.e(TAG, "Error: what" + what + ", extra=" + extra);
        }

        // extra holds the lower-level cause; any value not listed is logged as an unknown playback
        // error.
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                errorType = "IO media error";
                Log.e(TAG, errorType);
                break;

            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                errorType = "media error, malformed";
                Log.e(TAG, errorType);
                break;

            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                errorType = "media timeout error";
                Log.e(TAG, errorType);
                break;

            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                errorType = "unsupported media content";
                Log.e(TAG, errorType);
                break;

            default:
                errorType = "unknown playback error";
                Log.e(TAG, errorType);
        }

        // Stop and release all media player
        processStopRequest(true);

        return true;
    }

    /*
     * Called when audio focus is acquired
     */
    @Override
    public void onGainedAudioFocus() {
        Log.i(TAG, "gained audio focus.");
        // Only resumes when still meant to be playing; configAndStartMediaPlayer then sets volume
        // for the new focus.
        if (mState == 2)
            configAndStartMediaPlayer();
    }

    /*
     * Called when audio focus is lost
     */
    @Override
    public void onLostAudioFocus() {
        Log.i(TAG, "lost audio focus.");
        // Reapplies focus while the player runs: with no focus it pauses but keeps state 2 so a
        // later gain resumes, and with ducking focus it lowers the volume.
        if ((mMediaPlayer != null) && (mMediaPlayer.isPlaying()))
            configAndStartMediaPlayer();
    }

    // Wraps the Wifi Lock
    private WifiManager.WifiLock mWifiLock;

    /**
     * Builds the player and wires all five listeners only on first use. An existing player is
     * stopped and reset to idle, so playSong can give it a new data source.
     */
    private void createMediaPlayerIfNeeded() {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            // Make sure the media player will acquire a wake-lock while
            // playing.
            // If we don't do that, the CPU might go to sleep while the
            // song is playing, causing playback to stop.
            //
            // Remember that to use this, we have to declare the
            // android.permission.WAKE_LOCK permission in AndroidManifest.xml.
            mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            // we want the media player to notify us when it's ready preparing,
            // and when it's done playing:
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnInfoListener(this);
        } else {
            mMediaPlayer.stop();
        }
        mMediaPlayer.reset();
    }

    /**
     * Method process play Request ask to play current song
     */
    private void processPlayRequest() {
        // Request audio focus before playing
        mAudioFocusHelper.tryToGetAudioFocus();

        // Three cases. Preparing or playing switches to the requested track. Paused with the same
        // id as requested resumes the current player and retakes the Wi-Fi lock. Stopped, or
        // paused on another id, starts the requested track. For example, paused on id 7 with
        // mRequestPlayId 7 resumes; with 9 it plays position mRequestPlayPos from its start.
        if (mState != 0
                && mState != 3) {
            mPlayingSongPos = mRequestPlayPos;
            playSong();
        } else if (mState != 0
                && (mState == 0 || mPlayingSong.getId() == mRequestPlayId)) {
            if (mState == 3 && mPlayingSong.getId() == mRequestPlayId) {
                mState = 2;
                configAndStartMediaPlayer();
                if (mIsStreaming && !mWifiLock.isHeld()) {
                    mWifiLock.acquire();
                }
            } else if (mMediaPlayer.isLooping()) {
                mMediaPlayer.start();
            }
        } else {
            mPlayingSongPos = mRequestPlayPos;
            playSong();
        }

        // Listeners hear onMusicPlayed even while a new track is still preparing.
        for (int i = 0; i < mOnPlaybackStateChangeListeners.size(); i++) {
            mOnPlaybackStateChangeListeners.get(i).onMusicPlayed();
        }
        // Restarts the tick loop, which ended when playback left state 2.
        if (!mServiceHandler.hasMessages(1))
            mServiceHandler.sendEmptyMessage(1);
        updateLockscreenControls();
    }

    /**
     * Method process request to pause current song
     */
    private void processPauseRequest() {
        // Pausing keeps the player but releases the Wi-Fi lock. Resuming takes it again.
        if (mState == 2) {
            // State changes before the lock-screen update, so it shows stopped.
            mState = 3;
            updateLockscreenPlayState();
            mMediaPlayer.pause();
            // false keeps the player, dropping only the Wi-Fi lock.
            relaxResources(false);
            // Broadcast to update user interface on pause state
            for (int i = 0; i < mOnPlaybackStateChangeListeners.size(); i++) {
                mOnPlaybackStateChangeListeners.get(i).onMusicPaused();
            }
        }
    }

    /**
     * Method process request to play previous song
     *
     * @param fromUser true when requested by the user
     */
    private void processPreviousRequest(boolean fromUser) {
        // Ignored while preparing. Steps back from mRequestPlayPos, wrapping from 0 to the last
        // index: with 5 tracks, 0 becomes 4. In repeat mode only a user request moves; otherwise
        // the player is set to loop and the same position is requested again.
        if (mState == 2 || mState == 3 || mState == 0) {
            switch (mPlayMode) {
                // Play Repeatedly
                case 0: {
                    if (fromUser) {
                        mRequestPlayPos--;
                        if (mRequestPlayPos < 0)
                            mRequestPlayPos = mPlayList.size() - 1;
                    } else {
                        // Not from user: repeat the current song
                        mMediaPlayer.setLooping(true);
                    }
                    break;
                }

                case 1:
                case 2: {
                    mRequestPlayPos--;
                    if (mRequestPlayPos < 0) {
                        mRequestPlayPos = mPlayList.size() - 1;
                    }
                    break;
                }

                default: {
                    break;
                }
            }

            // If use shuffle play
            if (mShuffleMode == 0) {
                // mPlayQueue works as a stack, since processNextRequest pushes onto its head, so
                // shuffle goes back through positions most recent first. When it is empty, any
                // index from 0 to size-1 is chosen.
                if (mPlayQueue.size() != 0)
                    mRequestPlayPos = mPlayQueue.pop();
                else
                    // Random with upper min,exclusive max
                    mRequestPlayPos = mRandom.nextInt(mPlayList.size());
            }

            // The id goes with the position so processPlayRequest can tell a resume from a new
            // track.
            mRequestPlayId = mPlayList.get(mRequestPlayPos).getId();
            processPlayRequest();
        }
    }


    /**
     * Method process request to play next song
     *
     * @param fromUser true when requested by the user
     */
    private void processNextRequest(boolean fromUser) {
        // Ignored while preparing. Counts from mPlayingSongPos: with 5 tracks and 4 playing,
        // (4+1)%5 is 0. Loop mode then plays 0. In-order mode plays 0 only for a user request;
        // otherwise it sets the position to 4 and stops.
        if (mState == 2 || mState == 3 || mState == 0) {
            switch (mPlayMode) {
                // Play Repeatedly
                case 0:
                    if (fromUser) {
                        mRequestPlayPos = (mPlayingSongPos + 1) % mPlayList.size();
                    } else {
                        // Non-user repeat keeps mRequestPlayPos and sets the player looping.
                        mMediaPlayer.setLooping(true);
                    }

                    break;

                // Loop through the list
                case 1:
                    mRequestPlayPos = (mPlayingSongPos + 1) % mPlayList.size();
                    break;
                // Play the list in order, stop after the last song
                case 2:
                    mRequestPlayPos = (mPlayingSongPos + 1) % mPlayList.size();
                    if (mRequestPlayPos == 0) {
                        // Default first song
                        if (fromUser) {
                            mRequestPlayPos = 0;
                            break;
                        }
                        mRequestPlayPos = mPlayList.size() - 1;
                        processStopRequest();
                        return;
                    }
                    break;
                default:
                    break;
            }

            // Shuffle records the current position for previous, then picks any index, possibly
            // the same track again.
            if (mShuffleMode == 0) {
                mPlayQueue.push(mPlayingSongPos);
                mRequestPlayPos = mRandom.nextInt(mPlayList.size());
            }

            mRequestPlayId = mPlayList.get(mRequestPlayPos).getId();
            processPlayRequest();
        }
    }

    /**
     * Method process request to stop playing
     */
    private void processStopRequest() {
        // Cancels the notification even when the state check below skips the stop.
        mNotificationManager.cancel(NOTIFICATION_ID);
        processStopRequest(false);
    }

    /**
     * Method process request to stop playing
     *
     * @param force whether force to stop (true means force to stop playing)
     */
    private void processStopRequest(boolean force) {
        // Without force, only playing or paused stops. Force also stops while preparing or
        // stopped, as onError and the storage receiver use it.
        if (mState == 2 || mState == 3 || force) {
            mState = 0;
            mShowingNotification = false;
            // mPlayingSong and the positions are kept, so a later PLAY or NEXT continues from the
            // same place.
            mRequestPlayId = -1;

            relaxResources(true);
            mShowingNotification = false;
            mAudioFocusHelper.giveUpAudioFocus();

            // Broadcast to update user interface on play stop
            for (int i = 0; i < mOnPlaybackStateChangeListeners.size(); i++) {
                mOnPlaybackStateChangeListeners.get(i).onMusicStopped();
            }
        }
    }

    /**
     * Method release media player object and wifi lock
     *
     * @param releaseMediaPlayer is releasing media player (true means release)
     */
    private void relaxResources(boolean releaseMediaPlayer) {
        // stop and release the Media Player, if it's available
        if (releaseMediaPlayer && mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            // Nulled after release, so createMediaPlayerIfNeeded builds a new player and seeks
            // skip it.
            mMediaPlayer = null;
        }
        // we can also release the Wifi lock, if we're holding it
        if (mWifiLock.isHeld())
            mWifiLock.release();
    }

	/* Method section */

    /**
     * Starts, ducks or pauses the media player according to the audio focus
     */
    private void configAndStartMediaPlayer() {
        // Runs when a player is prepared, on resume and on focus changes, and needs a non-null
        // mMediaPlayer.
        if (mAudioFocusHelper.getAudioFocus() == 0) {
            // If we don't have audio focus and can't duck, we have to pause,
            // even if mState is PLAYING. But we stay in the PLAYING state so
            // that we know we have to resume playback once we get the focus back.
            if (mMediaPlayer.isPlaying())
                mMediaPlayer.pause();
            mState = 2;
            return;
        } else if (mAudioFocusHelper.getAudioFocus()
                == 1)
            mMediaPlayer.setVolume(0.1f, 0.1f); // we'll be relatively quiet
        else
            mMediaPlayer.setVolume(1.0f, 1.0f); // we can be loud
        // Starts only a player not already running, so a ducked player keeps going at the new
        // volume.
        if (!mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
            mState = 2;
        }
         // Update Notification
        mShowingNotification = true;
        // Brings the notification icon in line with isPlaying.
        updateNotificationPlayState();
    }

    private void playSong() {
        // Reads the track at mPlayingSongPos, which processPlayRequest set just before.
        mPlayingSong = mPlayList.get(mPlayingSongPos);

        mShowingNotification = true;
        MSystem.TRACK_ID = mPlayingSong.getId();
        // Show the notification
        setUpAsForeground();

        // State 0 here and 1 once the source is set and prepareAsync is called below.
        mState = 0;

        // releases the wifi lock
        relaxResources(false);

        // Key for the proxy: album id, user id and the first 14 characters of the user key joined,
        // then cut to 16 characters. USER_KEY needs at least 14 characters and the joined string
        // at least 16, or substring throws here, before the try.
        String akey = (mPlayingSong.getAlbum_id() + MSystem.USER_ID + MSystem.USER_KEY.substring(0, 14)).substring(0, 16);
        headersMap = new HashMap<String, String>();
        headersMap.put("access-key", akey);

        try {
            // Without a playlist it force-stops instead of loading.
            if (!mHasPlayList || mPlayingSong == null) {
                processStopRequest(true);
                return;
            }

            // create a new mediaplayer if it's null
            // set all the mediaplayer's listeners on it
            createMediaPlayerIfNeeded();

            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try{

                // Reopens the database before querying if its file has disappeared.
                if(!mBinder.CheckDatabase())
                {
                    InitializeSQLCipher();
                }
                String[] args = { Long.toString(mPlayingSong.getId()) };

                // A row means the track was played before and has a cache entry; no row means a
                // new cache file is named.
                Cursor cursor = db.rawQuery("SELECT  * FROM mmp3_track WHERE track_id = ?", args);
                if(cursor.getCount()>0)
                {
                    localExist=true;
                    boolean success=false;String fsize;String cachedFileName = "";
                    if (cursor.moveToFirst()) {
                        floc = cursor.getString(cursor.getColumnIndex("track_location"));
                        fsize = cursor.getString(cursor.getColumnIndex("Track_length"));
                        cachedFileName = cursor.getString(cursor.getColumnIndex("track_fname"));
                        File cachedFile = new File(floc);
                        if (cachedFile.exists())
                        {
                            // A cached file counts as complete once its length on disk reaches
                            // the recorded Track_length. For example, recorded 4000000 with
                            // 4000000 bytes on disk plays from the cache. A non-numeric
                            // Track_length throws here and is caught by the outer handler.
                            if(cachedFile.length()>=Integer.parseInt(fsize))
                            {
                                success=true;
                            }
                        }
                        else
                        {
                            success=false;
                        }
                    }
                    // A complete cache gives a URL carrying album id, key and the local file path.
                    // A partial or missing file gives album id, remote data, the word cache, key
                    // and the stored file name with .mp3.
                    if(success)
                    {
                        mPlayingSong.setData(floc);
                        proxyUrl = String.format("http://127.0.0.1:2323/%s&%s&%s",mPlayingSong.getAlbum_id(),akey,mPlayingSong.getData());
                    }
                    else
                    {
                        proxyUrl = String.format("http://127.0.0.1:2323/%s&%s&%s&%s&%s",mPlayingSong.getAlbum_id(),mPlayingSong.getData(),"cache",akey,cachedFileName+".mp3");
                    }
                }
                else
                {
                    localExist=false;
                    // A new track gets a random file name, and a cache path only if external
                    // storage has more usable bytes than the track's size; otherwise floc falls
                    // back to the track's data and a toast says caching is unavailable.
                    fname=TitleGenerator();
                    if(Environment.getExternalStorageDirectory().getUsableSpace()>mPlayingSong.getSize()) {
                        floc = Environment.getExternalStorageDirectory() + "/SelraFen.net/cache/"+fname+".mp3";
                    }
                    else
                    {
                        floc=mPlayingSong.getData();
                        Toast.makeText(getApplicationContext(), "Sorry, caching not available",
                                Toast.LENGTH_LONG).show();
                    }
                    proxyUrl = String.format("http://127.0.0.1:2323/%s&%s&%s&%s&%s",mPlayingSong.getAlbum_id(),mPlayingSong.getData(),"cache",akey,fname+".mp3");
                }
                cursor.close();
                // Preparation is asynchronous; onPrepared starts playback and onError handles a
                // failure.
                mMediaPlayer.setDataSource(proxyUrl);
                mMediaPlayer.prepareAsync();
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.getMessage(), e);
            } catch (IllegalStateException e) {
                Log.e(TAG, e.getMessage(), e);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }

            mState = 1;

            // mWifiLock will be held when streaming from server, otherwise released
            if (mIsStreaming) {
                mWifiLock.acquire();
            } else if (mWifiLock.isHeld()) {
                mWifiLock.release();
            }
        } catch (Exception ex) {
            Log.e("MusicService", "IOException playing next song: "
                    + ex.getMessage());
            ex.printStackTrace();
        }

        // Every listener hears onPlayNewSong once setup has run, including when a setup exception
        // was logged.
        for (int i = 0; i < mOnPlaybackStateChangeListeners.size(); i++) {
            mOnPlaybackStateChangeListeners.get(i).onPlayNewSong(
                    mPlayingSong);
        }

    }

    /**
     * Method update Notification play/pause icon
     */
    public void updateNotificationPlayState() {
        // Only update when the notification is showing
        if (mShowingNotification) {
            // Update Play/Pause button state
            int resId;
            // The icon follows the player, not mState, so a player paused for lost focus shows
            // play.
            if (mMediaPlayer.isPlaying()) {
                resId = R.drawable.ic_action_pause;
            } else {
                resId = R.drawable.ic_play_big;
            }

            if (mSmallNotificationView != null) {
                // The notification id here must be NOTIFICATION_ID for the icon update to reach
                // the posted notification.
                loadDrawableIntoNotification(getApplicationContext(),
                        resId,
                        mSmallNotificationView,
                        R.id.notification_base_play,
                        NOTIFICATION_ID,
                        mNotification);
            }
        }
    }

    /**
     * Picasso loads the drawable into viewId of remoteViews and then posts notification again
     * under notificationId, so the change appears.
     */
    public static void loadDrawableIntoNotification(final Context context, final int resId, final RemoteViews remoteViews, final int viewId, final int notificationId, final Notification notification) {
        Picasso.with(context)
                .load(resId)
                .into(remoteViews, viewId, notificationId, notification);
    }

    /**
     * Builds and shows the ongoing playback notification
     */
    private void setUpAsForeground() {
        // Posts the ongoing notification for mPlayingSong; playSong calls it with
        // mShowingNotification just set. Tapping it opens MyActivity, and on Jelly Bean and later
        // its button sends ACTION_PLAYPAUSE to this service.
        if (mShowingNotification) {
            Intent playIntent = new Intent("net.selrafen.mplayer.services.PlaybackService.action.ACTION_PLAYPAUSE", null, this, PlaybackService.class);
            // FLAG_UPDATE_CURRENT reuses the PendingIntent for request code 0 and updates its
            // extras.
            PendingIntent playPausePendingIntent = PendingIntent.getService(this, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            String albumName = "";
            String artistName = "";
            // A missing album or artist shows as an empty string.
            if (mPlayingSong.getAlbum() != null)
                albumName = mPlayingSong.getAlbum();
            if (mPlayingSong.getArtist() != null)
                artistName = mPlayingSong.getArtist();

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                mSmallNotificationView = new RemoteViews(getPackageName(), R.layout.small_notification_layout);

                mSmallNotificationView.setTextViewText(R.id.notification_base_line_one, mPlayingSong.getTitle());
                if (TextUtils.isEmpty(albumName)) {
                    mSmallNotificationView.setTextViewText(R.id.notification_base_line_two, artistName);
                } else {
                    mSmallNotificationView.setTextViewText(R.id.notification_base_line_two, artistName);
                }


                // Icon chosen from mState at call time; updateNotificationPlayState later sets it
                // from the player.
                if (mState == 2)
                {
                    mSmallNotificationView.setImageViewResource(R.id.notification_base_play,R.drawable.ic_action_pause);
                }
                else
                {
                    mSmallNotificationView.setImageViewResource(R.id.notification_base_play,R.drawable.ic_play_big);
                }
                mSmallNotificationView.setOnClickPendingIntent(R.id.notification_base_play,playPausePendingIntent);
            }

            Intent notificationIntent = new Intent(this, MyActivity.class);
            PendingIntent resultPendingIntent =  PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Ongoing, so it cannot be swiped away, at maximum priority. Before Jelly Bean the
            // custom view is null and the title and text are shown instead.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setContentIntent(resultPendingIntent)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(artistName)
                    .setContentText(mPlayingSong.getTitle())
                    .setOngoing(true)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setContent(mSmallNotificationView);
            mNotification = builder.build();


            // Posted under NOTIFICATION_ID, the id processStopRequest() and onDestroy cancel.
            mNotificationManager.notify(
            /*notification id*/        NOTIFICATION_ID,
            /*notification*/           mNotification
            );
            if (mSmallNotificationView != null) {
                // The album art loads off the main thread, to a target of its own, and is shown when
                // it arrives, while this notification is still the one posted.
                final RemoteViews view = mSmallNotificationView;
                imageLoader.displayImage(mPlayingSong.getAlbumImage(), new NonViewAware(new ImageSize(0, 0),
                        ViewScaleType.CROP), ILoptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View unused, Bitmap bitmap) {
                        if (view == mSmallNotificationView && mShowingNotification) {
                            view.setImageViewBitmap(R.id.notification_base_image, bitmap);
                            mNotificationManager.notify(NOTIFICATION_ID, mNotification);
                        }
                    }
                });
            }
        }
    }

    /**
     * Toggles between playing and paused
     */
    public void playPause() {
        playPause(false);
    }

    /**
     * Toggles between playing and paused
     *
     * @param dismissNotificationOnPause not used
     */
    public void playPause(boolean dismissNotificationOnPause) {
        // Only toggles between playing and paused; stopped or preparing does nothing.
        if (mState == 2) {
            processPauseRequest();

        } else if (mState == 3) {
            processPlayRequest();
        }
    }

    /**
     * Method return the index of song with the specifed id in the list
     *
     * @param list   the List from which find index(or position)
     * @param songId specified song id to find
     * @return the index of song with specified id in list
     */
    public static int seekPosInListById(List<Track> list, long songId) {
        // Linear scan where the first match wins, so with duplicate ids the earliest index is
        // returned; a null list or no match gives -1.
        int result = -1;
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (songId == list.get(i).getId()) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Loads SQLCipher's native libraries, then opens the encrypted database with a key returned by
     * the native DbGateWay for USER_UID, USER_ID and the device id joined with hyphens; UID 42, ID
     * n1 and an empty device id give 42-n1-. Without a key it deletes the file, clears the proxy
     * cache and opens anew; with an open database it prunes old history.
     */
    private void InitializeSQLCipher() {
        SQLiteDatabase.loadLibs(getApplicationContext());
        File databaseFile = getDatabasePath("selrafen.db");
        // When the file is absent, mkdirs followed by delete leaves the parent folders in place
        // but nothing named selrafen.db, so the helper can create it there.
        if (!databaseFile.exists()) {
            databaseFile.mkdirs();
            databaseFile.delete();
        }
        String deviceId = "";
        final TelephonyManager telephonyService = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            // Any failure, such as a null result or a refused permission, leaves an empty device
            // id.
            deviceId = telephonyService.getDeviceId().toString();
        } catch (Exception ee) {
            deviceId = "";
        }
        dbHelper = DatabaseHelper.getInstance(getApplicationContext());
        String dbKey = null;
        String userInfo = null;
        // In case Activity is killed
        if (MSystem.USER_UID == null) {
            // Login values come from preferences, with NA or 0 when absent.
            MSystem.USER_KEY = PrefUtils.getFromPrefs(this, "PREFS_LOGIN_KEY", "NA").trim();
            MSystem.USER_ID = PrefUtils.getFromPrefs(this, "PREFS_LOGIN_USERNAME", "NA").trim();
            MSystem.USER_UID = PrefUtils.getFromPrefs(this, "PREFS_LOGIN_USERID", "0").trim();
        }
        if (MSystem.USER_UID != null) {
            userInfo = MSystem.USER_UID + "-" + MSystem.USER_ID + "-" + deviceId;
        } else {
            MSystem.USER_STATUS = PrefUtils.getFromPrefs(this, "PREFS_LOGIN_STATUS", "NA");
            MSystem.USER_KEY = PrefUtils.getFromPrefs(this, "PREFS_LOGIN_KEY", "NA").trim();
            MSystem.USER_ID = PrefUtils.getFromPrefs(this, "PREFS_LOGIN_USERNAME", "NA").trim();
            MSystem.USER_UID = PrefUtils.getFromPrefs(this, "PREFS_LOGIN_USERID", "0").trim();
        }
        try {
            // If the native method is not linked yet, the bridge library is loaded and the call
            // retried once; a second UnsatisfiedLinkError propagates.
            dbKey = DbGateWay(userInfo);
        } catch (UnsatisfiedLinkError e) {
            System.loadLibrary("bridge");
            dbKey = DbGateWay(userInfo);
        }
        if (dbKey != null) {
            db = dbHelper.getWritableDatabase(dbKey);
        }
        // No key means no usable database, so the file is deleted and the proxy cache that its
        // rows tracked is cleared with it.
        if (db == null) {
            databaseFile.delete();
            proxy.ClearCache("cache");
            db = dbHelper.getWritableDatabase(dbKey);
        } else {
            // Each successful open drops history older than seven days.
            ClearData();
        }
    }

    /**
     * Checks only dbHelper; db must be set whenever dbHelper is.
     */
    private void CloseAllConnection() {
        if (dbHelper != null) {
            db.close();
            dbHelper.close();
        }
    }


    // Deletes history entries older than seven days
    private void ClearData() {
        // The count only decides whether to run the delete, so an empty table skips it. date()
        // compares calendar days in UTC: entries from eight or more days back are removed, and
        // exactly seven days back are kept.
        Cursor cursor = db.rawQuery("SELECT  * FROM mmp3_history", null);
        if(cursor.getCount()>0)
        {
            db.execSQL("DELETE FROM mmp3_history where date(history_date,'unixepoch') < date('now','-7 day')");
        }
        cursor.close();
    }

    /**
     * 130 random bits written in base 14 with digits 0-9 and a-d. Since 14^34 < 2^130 < 14^35,
     * names have at most 35 characters and can be shorter, with no padding.
     */
    public String TitleGenerator() {
        return new BigInteger(130, random).toString(14);
    }

    /**
     * Native method from the bridge library, which InitializeSQLCipher loads on demand; its result
     * is used as the database key, and null means none.
     */
    public static native String DbGateWay(String info);
}
