/*
 * Runs a settings screen that binds to PlaybackService while started and attaches click handlers
 * to preferences declared in R.xml.preferences. onStart binds to the service. The connection
 * callback stores the local binder, registers a playback listener and takes a play-info snapshot;
 * onStop unbinds and drops them. onSharedPreferenceChanged runs once from onCreate and again on
 * each preference change while resumed, and each run reads the version name again, rewrites
 * summaries and reattaches listeners. The clear-playlist and delete-data actions do their service
 * work only once the binder is set: they clear the playlist, may send a STOP action and hide the
 * now-playing frame.
 */
package net.selrafen.mplayer.fragments;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.Preference;
import android.support.v4.preference.PreferenceFragment;
import android.view.View;
import android.widget.Toast;

import java.io.File;

import net.selrafen.mplayer.R;
import net.selrafen.mplayer.models.Track;
import net.selrafen.mplayer.services.PlaybackService;
import net.selrafen.mplayer.utils.DatabaseHelper;
import net.selrafen.mplayer.utils.OnPlaybackStateChangeListener;

public class FragmentPreferences extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Assigned only inside the delete dialog, from getInstance, and closed straight away.
     */
    private DatabaseHelper dbHelper;
    /**
     * Belongs to the hosting activity's layout; it is hidden after the playlist is cleared.
     */
    private View mNowPlayingFrame;
    /**
     * Bundle from the service whose "playing_state" int decides whether a STOP action is sent.
     */
    private Bundle mCurrentPlayInfo = null;
    // 媒体服务的bind对象
    private PlaybackService.MusicPlaybackLocalBinder mMusicServiceBinder = null;
    // 媒体服务连接关联类
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // 媒体服务bind对象赋值
            mMusicServiceBinder = (PlaybackService.MusicPlaybackLocalBinder) service;
            // 更新媒体服务监听的值
            mMusicServiceBinder.registerOnPlaybackStateChangeListener(mOnPlaybackStateChangeListener);
            // Snapshot taken at connect time; clearing the playlist fetches it again.
            mCurrentPlayInfo = mMusicServiceBinder.getCurrentPlayInfo();
        }

        // Leaves the binder field set; only onStop clears it.
        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    /**
     * Registered with the service on connect and unregistered in onStop. Every callback is empty,
     * so playback events change nothing on this screen.
     */
    private OnPlaybackStateChangeListener mOnPlaybackStateChangeListener = new OnPlaybackStateChangeListener() {
        @Override
        public void onMusicPlayed() {
        }

        @Override
        public void onMusicBuffering(int percent) {
        }

        @Override
        public void onMusicPrepared() {
        }

        @Override
        public void onMusicPaused() {
        }

        @Override
        public void onPlayModeChanged(int playMode) {
        }

        @Override
        public void onShuffleChanged(int shuffleMode) {
        }

        @Override
        public void onMusicStopped() {
        }

        @Override
        public void onPlayNewSong(Track playingSong) {
        }

        @Override
        public void onPlayProgressUpdate(int currentMillis) {
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if needed. The binder arrives later in
        // onServiceConnected, so the click handlers check it for null until then.
        getActivity().bindService(new Intent(getActivity(), PlaybackService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Setting the binder to null makes the click handlers skip their service work until the
        // next connection.
        getActivity().unbindService(mServiceConnection);
        if (mMusicServiceBinder != null) {
            // 销毁播放状态的监听
            mMusicServiceBinder.unregisterOnPlaybackStateChangeListener(mOnPlaybackStateChangeListener);
            mMusicServiceBinder = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences must be inflated first, because onSharedPreferenceChanged looks each one up
        // by key.
        addPreferencesFromResource(R.xml.preferences);
        // Called directly with a null SharedPreferences and an empty key to set up summaries and
        // listeners once; the method never reads either argument.
        onSharedPreferenceChanged(null, "");
        // Searched in the activity's view tree, not this fragment's, because the frame belongs to
        // the activity.
        mNowPlayingFrame = getActivity().findViewById(R.id.frame_now_playing);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister the listener whenever a key changes
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Stays empty if the package lookup throws, which leaves the version summary blank.
        String app_version = "";
        try {
            app_version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Each key must exist in R.xml.preferences, because findPreference returns null for an
        // unknown key and the setter calls below would then throw.
        Preference btnDelete = findPreference("del_cache_database");
        Preference btnTerms = findPreference("app_terms");
        Preference btnVersion = findPreference("app_version");
        Preference btnPolicy = findPreference("app_policy");
        Preference btnContact = findPreference("app_contact");
        Preference btnClearList = findPreference("clear_playlist");

        // setOnPreferenceClickListener replaces the previous handler, so repeated runs still leave
        // one handler per preference.
        btnClearList.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (mMusicServiceBinder != null) {
                    // 清理列表
                    mMusicServiceBinder.ClearPlayList();
                    // The state check below reads this newly fetched bundle; a playing_state of 2
                    // or 3 sends a STOP command through startService.
                    mCurrentPlayInfo = mMusicServiceBinder.getCurrentPlayInfo();
                    if (mCurrentPlayInfo.getInt("playing_state") == 2 ||
                            mCurrentPlayInfo.getInt("playing_state") == 3) {
                        // 停止播放
                        Intent intent = buildIntent("net.selrafen.mplayer.services.PlaybackService.action.STOP");
                        getActivity().startService(intent);
                    }
                    if (mNowPlayingFrame.getVisibility()==View.VISIBLE){
                        mNowPlayingFrame.setVisibility(View.GONE);
                    }
                    Toast.makeText(getActivity(), "Playlist has been cleared", Toast.LENGTH_SHORT).show();
                }

                // Returning true marks the click as handled, even when the binder is not yet
                // connected and nothing was done.
                return true;
            }
        });

        btnTerms.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Starts whatever activity handles ACTION_VIEW for this web address.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.music-app.example/legal/termsmobile"));
                startActivity(browserIntent);
                return true;
            }
        });


        btnPolicy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.music-app.example/legal/privacymobile"));
                startActivity(browserIntent);
                return true;
            }
        });

        btnContact.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.music-app.example/en/helpme/index"));
                startActivity(browserIntent);
                return true;
            }
        });

        // Shows the version name found above, or an empty string if the lookup failed.
        btnVersion.setSummary(app_version);

        // Appends to the summary that the screen declares, so every run of this method shows one
        // free-space line.
        String mcdesc = getString(R.string.pref_del_cache_summary);
        // The usable byte count is divided by 1,048,576 with integer division, which truncates:
        // 5,500,000,000 bytes shows as 5245 MB.
        mcdesc = mcdesc + "\nAvailable free space : " + Environment.getExternalStorageDirectory().getUsableSpace() / (1024 * 1024) + " MB";
        btnDelete.setSummary(mcdesc);

        btnDelete
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Deletion happens only after Yes is pressed. setCancelable(false) stops
                        // the back key or an outside tap from closing the dialog without a choice.
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                getActivity());
                        builder.setMessage(
                                "Are you absolutely sure?")
                                .setCancelable(false)
                                .setPositiveButton("Yes",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int id) {

                                                // The shared helper is closed before its file is
                                                // deleted.
                                                dbHelper = dbHelper.getInstance(getActivity());
                                                dbHelper.close();
                                                File db = getActivity().getDatabasePath("selrafen.db");
                                                if (db.exists()) {
                                                    db.delete();
                                                    // deleteDatabase also removes the journal and other
                                                    // companion files that the framework keeps beside
                                                    // the database file.
                                                    getActivity().deleteDatabase("selrafen.db");
                                                }
                                                // Removes the "cache" folder under SelraFen.net on
                                                // external storage.
                                                ClearCache("cache");

                                                if (mMusicServiceBinder != null) {
                                                    // 清理列表
                                                    mMusicServiceBinder.ClearPlayList();
                                                    // Unlike the clear-playlist handler, this reads the
                                                    // bundle held since the last connect or the last
                                                    // clear, not a newly fetched one.
                                                    if (mCurrentPlayInfo.getInt("playing_state") == 2 ||
                                                            mCurrentPlayInfo.getInt("playing_state") == 3) {
                                                        // 停止播放
                                                        Intent intent = buildIntent("net.selrafen.mplayer.services.PlaybackService.action.STOP");
                                                        getActivity().startService(intent);
                                                    }
                                                    if (mNowPlayingFrame.getVisibility() == View.VISIBLE) {
                                                        mNowPlayingFrame.setVisibility(View.GONE);
                                                    }
                                                    Toast.makeText(getActivity(), "Removing data files, done.", Toast.LENGTH_SHORT).show();
                                                }
                                                // Asks the service to set up its database connection
                                                // again once the file has been removed.
                                                if (mMusicServiceBinder != null) {
                                                    mMusicServiceBinder.InitDatabaseConnection();
                                                }

                                            }
                                        })
                                .setNegativeButton("No",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int id) {
                                                // Closes the dialog without touching any data.
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                        return true;
                    }
                });

    }

    /**
     * Builds the path from the external storage root plus the folder name; if the folder is
     * missing, nothing happens.
     */
    private void ClearCache(String fname) {
        File folder = new File(
                Environment.getExternalStorageDirectory()
                        + "/SelraFen.net/" + fname);
        if (folder.exists()) {
            DeleteRecursive(folder);
        }
    }

    /**
     * Deletes depth-first, children before their directory, because File.delete does not remove a
     * directory that still has entries. Each delete result is ignored.
     */
    private void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);

        fileOrDirectory.delete();

    }

    /**
     * Targets PlaybackService by class; the action string names the command that the service
     * receives through startService.
     */
    private Intent buildIntent(String command) {

        final Intent intent = new Intent(getActivity(), PlaybackService.class);

        // 设置命令
        intent.setAction(command);
        return intent;
    }

}
