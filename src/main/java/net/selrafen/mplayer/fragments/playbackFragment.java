/*
 * Drives the now-playing screen by binding to PlaybackService in onStart. When the connection
 * arrives it registers a playback listener and loads the service's current play-info Bundle into
 * the views. The listener callbacks then keep the play/pause icon, times, seek bar, title and
 * loading spinner up to date. Transport buttons send action intents through startService or call
 * binder methods directly. Tapping the album image opens an album fragment, the settings icon
 * swaps the image section for a track-list fragment, and the album art swaps it back. mPlaySong,
 * mPlayList and currentPlayPosition are shared by all these paths, and onDestroy unbinds and
 * unregisters the listener.
 */
package net.selrafen.mplayer.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.selrafen.mplayer.R;
import net.selrafen.mplayer.activities.MyActivity;
import net.selrafen.mplayer.models.Track;
import net.selrafen.mplayer.services.PlaybackService;
import net.selrafen.mplayer.ui.m_TextView;
import net.selrafen.mplayer.utils.MSystem;
import net.selrafen.mplayer.utils.OnPlaybackStateChangeListener;
import net.selrafen.mplayer.utils.PrefUtils;
import net.selrafen.mplayer.utils.TimeHelper;

public class playbackFragment extends Fragment {
    public final static String TAG=playbackFragment.class.getSimpleName();
    /**
     * Set by the listener callbacks and by initCurrentPlayInfo; the play/pause button reads it to
     * decide whether to send PAUSE or PLAY.
     */
    private boolean mIsPlay=false;
    /**
     * Snapshot of the service's play info taken once, when the connection is made.
     */
    private Bundle mCurrentPlayInfo=null;
    private Bundle mArguments=null;
    /**
     * Track the screen currently shows; null after a stop. Progress updates, seeking and the
     * album-image click all do nothing while it is null.
     */
    private Track mPlaySong=null;
    /**
     * Loading spinner, shown for a new song or when the player state is 1, and hidden again by
     * onMusicPrepared or onMusicStopped.
     */
    private ProgressBar tProgress=null;
    /**
     * currentPlayerState comes from the "playing_state" key: 1 and 2 both count as playing, 1 also
     * shows the spinner, and only 2 sets MSystem.TRACK_ID. currentPlayPosition indexes mPlayList.
     */
    private int currentPlayerState=0,currentPlayPosition=0;
    /**
     * Replaced wholesale by the list in each play-info Bundle; the list fragment receives it as
     * "data_list".
     */
    private ArrayList<Track> mPlayList=new ArrayList<>();
    /**
     * Callbacks from the service touch view fields directly, so they rely on onCreateView having
     * run; registration happens only in onServiceConnected, which follows onStart.
     */
    private OnPlaybackStateChangeListener mOnPlaybackStateChangeListener=new OnPlaybackStateChangeListener() {
        @Override
        public void onMusicPlayed()
        {
            mIsPlay=true;
            mView_ib_play_or_pause.setImageResource(R.drawable.btn_pause_selector);
        }

        @Override
        public void onMusicBuffering(int percent)
        {

        }

        @Override
        public void onMusicPaused()
        {
            mIsPlay=false;
            mView_ib_play_or_pause.setImageResource(R.drawable.btn_play_selector);
        }

        @Override
        public void onMusicStopped()
        {
            // A stop clears the spinner, times, seek bar and current track, so later progress
            // updates and seeks are ignored.
            tProgress.setVisibility(View.GONE);
            mIsPlay=false;
            mView_ib_play_or_pause.setImageResource(R.drawable.btn_play_selector);
            mView_tv_total_time.setText(TimeHelper.milliSecondsToFormatTimeString(0));
            mView_sb_song_progress.setProgress(0);
            mView_tv_current_time.setText(TimeHelper.milliSecondsToFormatTimeString(0));
            mPlaySong=null;
        }

        @Override
        public void onPlayNewSong(Track playingSong)
        {
            // The spinner stays visible until onMusicPrepared hides it.
            tProgress.setVisibility(View.VISIBLE);
            tProgress.setProgress(0);
            mPlaySong=playingSong;
            if(playingSong!=null){
                mView_tv_total_time.setText(TimeHelper.milliSecondsToFormatTimeString(playingSong.getDuration()));
                mView_tv_current_time.setText(TimeHelper.milliSecondsToFormatTimeString(0));
                if(MSystem.mlanguage=="Myanmar"){
                    mView_tv_songtitle.setText(playingSong.getMTitle());
                }else{
                    mView_tv_songtitle.setText(playingSong.getTitle());
                }
                mView_sb_song_progress.setProgress(0);
                // The callback only carries the track, so the full play info is fetched again to
                // refresh the artist, images, list and position.
                initCurrentPlayInfo(mMusicServiceBinder.getCurrentPlayInfo());
            }
        }

        @Override
        public void onPlayModeChanged(int playMode)
        {
            setPlayModeImage(playMode);
        }

        @Override
        public void onShuffleChanged(int shuffleMode)
        {
            setPlayShuffleModeImage(shuffleMode);
        }

        @Override
        public void onMusicPrepared()
        {
            tProgress.setVisibility(View.GONE);
        }

        @Override
        public void onPlayProgressUpdate(int currentMillis)
        {
            // The duration check prevents a division by zero. The multiplication comes before the
            // division so integer math does not truncate: max 100, 30000 ms of a 120000 ms song
            // gives 100*30000/120000 = 25.
            if(mPlaySong!=null&&mPlaySong.getDuration()>0){
                mView_tv_current_time.setText(TimeHelper.milliSecondsToFormatTimeString(currentMillis));
                mView_sb_song_progress.setProgress(mView_sb_song_progress.getMax()*currentMillis/(int)mPlaySong.getDuration());
            }
        }
    };
    private GestureDetector mDetector=null;
    private ImageButton mView_ib_back=null;
    private ImageButton mView_ib_more_functions=null;
    private m_TextView mView_tv_songtitle=null;
    private TextView mView_tv_current_time=null;
    private TextView mView_tv_total_time=null;
    private TextView mView_tv_songartist=null;
    private TextView mView_tv_lyric_empty=null;
    private SeekBar mView_sb_song_progress=null;

    private ImageButton mView_ib_play_shuffle=null;
    private ImageButton mView_ib_play_previous=null;
    private ImageButton mView_ib_play_or_pause=null;
    private ImageButton mView_ib_play_next=null;
    private ImageButton mView_ib_play_repeat=null;
    private ImageButton mView_ib_playqueue=null;
    private ImageView mView_ib_img=null;

    private RelativeLayout
            mRLimgsection=null;

    private ListView mView_lv_lyricshow=null;

    private PopupMenu mOverflowPopupMenu=null;
    /**
     * Null until onServiceConnected; the shuffle, repeat and seek handlers check it before use.
     */
    private PlaybackService.MusicPlaybackLocalBinder mMusicServiceBinder=null;

    private ImageView imgAlbum=null,nplist=null;

    private String mlocation=null;

    /**
     * Assigned on every initCurrentPlayInfo call, together with the display options below.
     */
    ImageLoader imageLoader;
    DisplayImageOptions ILoptions;

    private ServiceConnection mServiceConnection=new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName className,IBinder service)
        {
            // The cast only works when the service returns its local binder in the same process.
            mMusicServiceBinder=(PlaybackService.MusicPlaybackLocalBinder)service;
            mMusicServiceBinder.registerOnPlaybackStateChangeListener(mOnPlaybackStateChangeListener);
            // Fetches and draws the current state right away, so the screen is correct without
            // waiting for the next callback.
            mCurrentPlayInfo=mMusicServiceBinder.getCurrentPlayInfo();
            initCurrentPlayInfo(mCurrentPlayInfo);
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // The binder reference is kept after disconnection, so onDestroy will still try to
            // unbind and unregister through it.
            if(mMusicServiceBinder!=null){
                mMusicServiceBinder.unregisterOnPlaybackStateChangeListener(mOnPlaybackStateChangeListener);
            }
        }
    };

    View view;
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
        // The default "EN" applies when the preference is absent.
        mlocation=PrefUtils.getFromPrefs(getActivity(),"PREFS_LOCATION","EN");
        String appLanguage = PrefUtils.getFromPrefs(getActivity(), "PREFS_LANGUAGE","EN");
        // Only "MY" changes anything: it switches the locale and sets the MSystem.mlanguage value
        // that the title and artist selection compares against; nothing here sets it back.
        if (appLanguage.equals("MY")) {
            MyActivity.setLocale("my",getActivity());
            MSystem.mlanguage= "Myanmar";
        }


        // Stored in the field before findViews, which looks everything up through it.
        view=inflater.inflate(R.layout.fragment_playback,container,false);
        findViews();
        initViewsSetting();
        // Copies the login preferences into MSystem globals, with "NA" when a value is missing;
        // the key and user name are trimmed.
        MSystem.USER_STATUS=PrefUtils.getFromPrefs(getActivity(),"PREFS_LOGIN_STATUS","NA");
        MSystem.USER_KEY=PrefUtils.getFromPrefs(getActivity(),"PREFS_LOGIN_KEY","NA").trim();
        MSystem.USER_ID=PrefUtils.getFromPrefs(getActivity(),"PREFS_LOGIN_USERNAME","NA").trim();
        ((MyActivity)getActivity()).setTitle(R.string.nplayer_title);

        tProgress=(ProgressBar)view.findViewById(R.id.tpprogress);

        mArguments=getArguments();

        View npheader=view.findViewById(R.id.npheader);
        LinearLayout npLayout=(LinearLayout)npheader.findViewById(R.id.back);

        // When MSystem.SYS_STATUS is "D" only a toast appears. Otherwise, if a track is loaded,
        // FragmentAlbum replaces the main container with the track's album id and is pushed onto
        // the back stack so Back returns here.
        mView_ib_img.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
            if(MSystem.SYS_STATUS.equals("D")){
                Toast.makeText(getActivity(),"No Internet Connection",Toast.LENGTH_LONG).show();
            }else{
                Bundle args=new Bundle();
                if(mPlaySong!=null){
                    args.putInt("ALBUM_ID",mPlaySong.getAlbum_id());
                    FragmentAlbum toFragment=new FragmentAlbum();
                    toFragment.setArguments(args);

                    final String FRAGMENT_TAG="MMP3_TAG";
                    FragmentManager fragmentManager=getActivity().getSupportFragmentManager();
                    FragmentTransaction ft=fragmentManager.beginTransaction();
                    ft.replace(R.id.dynamical_fragment,toFragment,FRAGMENT_TAG);
                    ft.addToBackStack(FRAGMENT_TAG);
                    ft.commit();
                }
            }
            }
        });


        imgAlbum=(ImageView)view.findViewById(R.id.album_art);
        nplist=(ImageView)npheader.findViewById(R.id.settings);

        nplist.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){

                // The height is read before the section is hidden, and then used as the frame's
                // minimum height so the area does not collapse when the list appears.
                final int sectionHeight=mRLimgsection.getHeight();

                mRLimgsection.setVisibility(RelativeLayout.GONE);
                nplist.setVisibility(RelativeLayout.GONE);

                imgAlbum.setVisibility(RelativeLayout.VISIBLE);

                FrameLayout mplistFrame=(FrameLayout)view.findViewById(R.id.mPlayListFrame);

                mplistFrame.setMinimumHeight(sectionHeight);
                mplistFrame.setVisibility(FrameLayout.VISIBLE);

                Bundle args=new Bundle();
                // The track id is published only when the player state is 2.
                if(mPlaySong!=null&&currentPlayerState==2){
                    MSystem.TRACK_ID=mPlaySong.getId();
                }
                // The list fragment gets the same list and playing index that the service last
                // reported.
                args.putParcelableArrayList("data_list",mPlayList);
                args.putInt("playing_song_position_in_list",currentPlayPosition);

                FragmentTracks toFragment=new FragmentTracks();
                toFragment.setArguments(args);

                final String FRAGMENT_TAG=FragmentTracks.class.getName();

                FragmentManager fragmentManager=getActivity().getSupportFragmentManager();
                FragmentTransaction ft=fragmentManager.beginTransaction();
                // Slides the list in from the bottom on entry; 0 means no exit animation.
                ft.setCustomAnimations(R.anim.abc_slide_in_bottom,0);
                ft.replace(R.id.mPlayListFrame,toFragment,FRAGMENT_TAG);
                ft.commit();

            }
        });

        // Every touch-down on the header's back area pops the back stack; onDown returns true so
        // the detector treats the event as handled.
        GestureDetector gesture=new GestureDetector(getActivity(),new GestureDetector.SimpleOnGestureListener(){
                    @Override
                    public boolean onDown(MotionEvent e) {
                        getActivity().getSupportFragmentManager().popBackStack();
                        return true;
                    }
                });

        npLayout.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v,MotionEvent event){
                return gesture.onTouchEvent(event);
            }
        });
        // Reverses the list toggle: the image section and settings icon return, and the frame is
        // emptied and hidden.
        imgAlbum.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                mRLimgsection.setVisibility(RelativeLayout.VISIBLE);
                nplist.setVisibility(RelativeLayout.VISIBLE);

                imgAlbum.setVisibility(RelativeLayout.GONE);

                FrameLayout mplistFrame=(FrameLayout)view.findViewById(R.id.mPlayListFrame);
                mplistFrame.removeAllViews();
                mplistFrame.setVisibility(FrameLayout.GONE);
            }
        });
        // Handles a view rebuilt while still bound; on a first creation the binder is null and
        // onServiceConnected fills the views instead.
        if(mMusicServiceBinder!=null){
            initCurrentPlayInfo(mMusicServiceBinder.getCurrentPlayInfo());
        }

        return view;
    }
    @Override
    public void onStart(){
        super.onStart();
        // Binding on every onStart with BIND_AUTO_CREATE creates the service if it is not running
        // and triggers onServiceConnected once the connection is made.
        getActivity().bindService(new Intent(getActivity(),PlaybackService.class),mServiceConnection,Context.BIND_AUTO_CREATE);
    }
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onStop(){
        super.onStop();
    }
    @Override
    public void onDestroy(){
        super.onDestroy();

        // Unbinding happens only if a connection was made; the listener is also unregistered so
        // the service no longer calls into this fragment's views.
        if(mMusicServiceBinder!=null){
            getActivity().unbindService(mServiceConnection);
            mMusicServiceBinder.unregisterOnPlaybackStateChangeListener(mOnPlaybackStateChangeListener);
        }
        System.gc();
    }

    /**
     * Must run after findViews, because it dereferences the view fields that method fills in.
     */
    private void initViewsSetting()
    {
        mView_tv_current_time.setText(TimeHelper.milliSecondsToFormatTimeString(0));
        mView_tv_total_time.setText(TimeHelper.milliSecondsToFormatTimeString(0));

        // Shuffle and repeat change through the binder; their icons are updated later by
        // onShuffleChanged and onPlayModeChanged, not here.
        mView_ib_play_shuffle.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                if(mMusicServiceBinder!=null){
                    mMusicServiceBinder.changePlayShuffleMode();
                }
            }
        });
        mView_ib_play_repeat.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                if(mMusicServiceBinder!=null){
                    mMusicServiceBinder.changePlayMode();
                }
            }
        });

        mView_ib_play_previous.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                // Previous, play, pause and next go through startService with an action string, so
                // they work even before the binding completes.
                Intent intent=buildIntent("net.selrafen.mplayer.services.PlaybackService.action.PREVIOUS");
                getActivity().startService(intent);
            }
        });

        mView_ib_play_or_pause.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                // Sends PAUSE or PLAY according to the last state the service reported.
                if(mIsPlay){
                    Intent intent=buildIntent("net.selrafen.mplayer.services.PlaybackService.action.PAUSE");
                    getActivity().startService(intent);
                }else{
                    Intent intent=buildIntent("net.selrafen.mplayer.services.PlaybackService.action.PLAY");
                    getActivity().startService(intent);
                }
            }
        });

        mView_ib_play_next.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                Intent intent=buildIntent("net.selrafen.mplayer.services.PlaybackService.action.NEXT");
                getActivity().startService(intent);
            }
        });

        mView_sb_song_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser)
            {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                if(mMusicServiceBinder!=null&&mPlaySong!=null){
                    // Converts seek-bar units back to milliseconds: progress 50 of max 100 on a
                    // 200000 ms song gives 50*200000/100 = 100000 ms. Multiplying first avoids
                    // truncating to zero.
                    int seekto=seekBar.getProgress()*(int)mPlaySong.getDuration()/seekBar.getMax();
                    mMusicServiceBinder.seekToSpecifiedPosition(seekto);
                }
            }
        });
    }

    /**
     * Builds an explicit intent to PlaybackService carrying only the action, which the service
     * interprets.
     */
    private Intent buildIntent(String CMD)
    {
        Intent intent=new Intent(getActivity(),PlaybackService.class);
        intent.setAction(CMD);
        return intent;
    }

    /**
     * find resource id view
     */
    private void findViews()
    {
        // Needs the view field already inflated. tProgress, imgAlbum and nplist are looked up
        // separately in onCreateView.
        mView_ib_play_repeat=(ImageButton)view.findViewById(R.id.ib_play_repeat);
        mView_ib_play_shuffle=(ImageButton)view.findViewById(R.id.ib_play_shuffle);
        mView_ib_play_next=(ImageButton)view.findViewById(R.id.ib_play_next);
        mView_ib_play_previous=(ImageButton)view.findViewById(R.id.ib_play_previous);
        mView_ib_play_or_pause=(ImageButton)view.findViewById(R.id.ib_play_or_pause);
        mView_sb_song_progress=(SeekBar)view.findViewById(R.id.sb_song_progress);
        mView_tv_current_time=(TextView)view.findViewById(R.id.tv_current_time);
        mView_tv_total_time=(TextView)view.findViewById(R.id.tv_total_time);
        mView_tv_songtitle=(m_TextView)view.findViewById(R.id.tv_songtitle);
        mView_tv_songartist=(TextView)view.findViewById(R.id.tv_songartist);
        mView_ib_img=(ImageView)view.findViewById(R.id.ib_img);
        mRLimgsection=(RelativeLayout)view.findViewById(R.id.rlimgsection);
    }

    /**
     * 0 selects the repeat drawable, 1 repeat-off and 2 repeat-once; any other value leaves the
     * icon unchanged.
     */
    private void setPlayModeImage(int mode)
    {
        switch(mode){
            case 0:
                mView_ib_play_repeat.setImageResource(R.drawable.btn_playback_repeat_selector);
                break;
            case 1:
                mView_ib_play_repeat.setImageResource(R.drawable.btn_playback_repeat_off_selector);
                break;
            case 2:
                mView_ib_play_repeat.setImageResource(R.drawable.btn_playback_repeat_once_selector);
                break;
        }
    }

    /**
     * 0 selects the shuffle drawable and 1 shuffle-off; other values leave the icon unchanged.
     */
    private void setPlayShuffleModeImage(int smode)
    {
        switch(smode){
            case 0:
                mView_ib_play_shuffle.setImageResource(R.drawable.btn_playback_shuffle_selector);
                break;
            case 1:
                mView_ib_play_shuffle.setImageResource(R.drawable.btn_playback_shuffle_off_selector);
                break;
        }
    }

    /**
     * Expects a non-null "data_list" in the Bundle and a "playing_song_position_in_list" inside
     * that list. Missing int keys read as 0.
     */
    private void initCurrentPlayInfo(Bundle bundle)
    {

        imageLoader=ImageLoader.getInstance();
        // The default image is shown while loading, for an empty URI and on failure; results are
        // cached in memory.
        ILoptions=new DisplayImageOptions.Builder().cacheInMemory(true).showImageOnLoading(R.drawable.default_img).showImageForEmptyUri(R.drawable.default_img).showImageOnFail(R.drawable.default_img).build();

        int play_mode=bundle.getInt("play_mode");
        currentPlayerState=bundle.getInt("playing_state");
        currentPlayPosition=bundle.getInt("playing_song_position_in_list");
        Track playingMusicItem=bundle.getParcelable("playing_music_item");
        mPlayList=bundle.getParcelableArrayList("data_list");
        // An empty list pops this screen off the back stack. The method still continues, but the
        // size check below skips all track-specific updates.
        if(mPlayList.isEmpty()){
            getActivity().getSupportFragmentManager().popBackStack();
        }
        // State 1 also gets the spinner, while states 1 and 2 both show the pause icon.
        if(currentPlayerState==1){
            tProgress.setVisibility(View.VISIBLE);
        }
        if(currentPlayerState==2||currentPlayerState==1){
            mIsPlay=true;
            mView_ib_play_or_pause.setImageResource(R.drawable.btn_pause_selector);
        }else{
            mIsPlay=false;
            mView_ib_play_or_pause.setImageResource(R.drawable.btn_play_selector);
        }
        if(mPlayList.size()>0){
            // The shown track is taken from the list at the reported position, and its image loads
            // into both the small and the large image views.
            mPlaySong=mPlayList.get(currentPlayPosition);
            if(mPlaySong!=null){
                imageLoader.displayImage(mPlaySong.getAlbumImage(),mView_ib_img,ILoptions);
                imageLoader.displayImage(mPlaySong.getAlbumImage(),imgAlbum,ILoptions);
                mView_tv_total_time.setText(TimeHelper.milliSecondsToFormatTimeString(mPlaySong.getDuration()));
                if(MSystem.mlanguage=="Myanmar"){
                    mView_tv_songtitle.setText(mPlaySong.getMTitle());
                    mView_tv_songartist.setText(mPlaySong.getMArtist());
                }else{
                    mView_tv_songtitle.setText(mPlaySong.getTitle());
                    mView_tv_songartist.setText(mPlaySong.getArtist());
                }
                if(mPlaySong.getDuration()>0){
                    // Restores the seek position: 60000 ms into a 240000 ms song with max 100
                    // gives 60000*100/240000 = 25.
                    mView_tv_current_time.setText(TimeHelper.milliSecondsToFormatTimeString(bundle.getInt("current_play_position")));
                    mView_sb_song_progress.setProgress(bundle.getInt("current_play_position")*mView_sb_song_progress.getMax()/(int)mPlaySong.getDuration());
                }
            }
        }
        // Runs even for an empty list; the shuffle icon is not set here, only through
        // onShuffleChanged.
        setPlayModeImage(play_mode);
    }
}
