/*
 * Application class for the player: loading the class loads the native "bridge" library, onCreate
 * sets up the process-wide image loader that the adapters use, and getTracker creates analytics
 * trackers on demand, one per key. When the playback service connects, its binder gets a state
 * listener and its current play info is copied into fields. Later listener callbacks keep those
 * fields current.
 */
package net.selrafen.mplayer;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.selrafen.mplayer.models.Track;
import net.selrafen.mplayer.services.PlaybackService;
import net.selrafen.mplayer.utils.OnPlaybackStateChangeListener;

public class MPlayer extends Application{
	public static int GENERAL_TRACKER = 0;
	private boolean mIsPlay = false;
	/**
	 * Index of the playing track in mDataList, -1 until handleArguments or onPlayNewSong looks it
	 * up by track id.
	 */
	private int mPlayingSongPosition = -1;
	private Track mPlayingTrack = null;
	private PlaybackService.MusicPlaybackLocalBinder mMusicServiceBinder = null;
	/**
	 * Arraylist to hold the playing list
	 */
	private ArrayList<Track> mDataList = new ArrayList<Track>();
	/**
	 * Playing state code: read from the service bundle (0 when absent), then set by the listener
	 * below to 2 on play, 3 on pause and 0 on stop.
	 */
	private int mPlayingState = 0;
	
    private final AtomicInteger refCount = new AtomicInteger();
    
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName,Tracker>();

    static {
        // Runs once at class initialization, before onCreate; if the library is missing,
        // loadLibrary throws UnsatisfiedLinkError.
        System.loadLibrary("bridge");
    }

	public enum TrackerName {
		APP_TRACKER, // Tracker used only in this app.
		GLOBAL_TRACKER, // Tracker used by all the apps from a company. eg:
						// roll-up tracking.
	}
	
	
	  /**
	   * Creates the tracker on the first request for a key and returns the cached one after that:
	   * APP_TRACKER from a property id string, GLOBAL_TRACKER from an XML resource, and a null key
	   * from the last branch.
	   */
	  synchronized public Tracker getTracker(TrackerName trackerId) {
		    if (!mTrackers.containsKey(trackerId)) {
		      GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		      Tracker newTracker;
		      if (trackerId ==
		          TrackerName.APP_TRACKER) {
		        newTracker =
		            analytics.newTracker("UA-XXXXXXXX-X");
		      } 
		      else if (trackerId == TrackerName.GLOBAL_TRACKER) {
		        newTracker = analytics.newTracker(R.xml.global_tracker);
		      } else {
		    	  @SuppressWarnings("deprecation")
		        Tracker t =
		            analytics.newTracker(R.id.sqllog);
		        newTracker = t;
		      }
		      mTrackers.put(trackerId, newTracker);
		    }

		    return mTrackers.get(trackerId);
		  }
	
    
    @SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void onCreate()
    {
    super.onCreate();
    // The image loader must be initialized before any adapter calls displayImage, so this runs at
    // process start.
    initImageLoader(getApplicationContext());
    }
    
    /**
     * Priority NORM_PRIORITY - 2 is 3, below the UI thread's 5; each image is held in memory at
     * one size only; disk files are named by the URI's MD5 and capped at 52,428,800 bytes; LIFO
     * loads the most recently requested images first.
     */
    public static void initImageLoader(Context context) {
        @SuppressWarnings("deprecation")
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config); }
    
	/**
	 * Get playing info
	 */
	private void handleArguments() {
		Bundle args = mMusicServiceBinder.getCurrentPlayInfo();
		mPlayingState = args.getInt("playing_state", 0);
		@SuppressWarnings("unchecked")
		List<Track> list = args.getParcelableArrayList("data_list");
		if (list != null) {
			// Appends to the existing list rather than replacing it; a missing "data_list" entry
			// leaves the list as it was.
			mDataList.addAll(list);
		}
		mPlayingTrack = args.getParcelable("playing_music_item");
		if (mPlayingTrack != null) {
			mPlayingSongPosition = PlaybackService.seekPosInListById(mDataList, mPlayingTrack.getId());
		}
	}
	
	/**
	 * Playback service connection
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.i("MPlayer Service", "onServiceConnected");
			mMusicServiceBinder = (PlaybackService.MusicPlaybackLocalBinder) service;
			// The listener is registered before the snapshot is read, so changes made after
			// registration arrive as callbacks rather than being missed.
			mMusicServiceBinder.registerOnPlaybackStateChangeListener(mOnPlaybackStateChangeListener);
			handleArguments();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.i("MPlayer Service", "onServiceDisconnected");
			if (mMusicServiceBinder != null) {
			}
		}
	};
	
	//=====Listener for playback=====
	private OnPlaybackStateChangeListener mOnPlaybackStateChangeListener = new OnPlaybackStateChangeListener() {

		@Override
		public void onPlayModeChanged(int modeId) {
		}

		@Override
		public void onPlayNewSong(Track playingSong) {
			mPlayingSongPosition = PlaybackService.seekPosInListById(mDataList,playingSong.getId());
		}

		@Override
		public void onMusicPlayed() {
			mPlayingState = 2;
		}

		@Override
		public void onMusicPrepared() {
		}

		@Override
		public void onPlayProgressUpdate(int millis) {
		}

		@Override
		public void onMusicBuffering(int percent) {
		}

		@Override
		public void onMusicPaused() {
			mPlayingState = 3;
		}

		@Override
		public void onMusicStopped() {
			mPlayingState = 0;
		}

		@Override
		public void onShuffleChanged(int shuffleMode) {
		}
	};


}
