package net.selrafen.mplayer.utils;

import net.selrafen.mplayer.models.Track;

/**
 * Callbacks for playback events.
 */
public interface OnPlaybackStateChangeListener {
    // Catch loading position changes
    public void onMusicBuffering(int percent);
    // Catch playing states
    public void onMusicPrepared();
    public void onMusicPlayed();
    public void onMusicPaused();
    public void onMusicStopped();
    // Playing a new song
    public void onPlayNewSong(Track song);
    // Update the Progress bar
    public void onPlayProgressUpdate(int current);
    // Will be called if the playing mode has been changed
    public void onPlayModeChanged(int newMode);
    // Will be called if the shuffle mode has been changed
    public void onShuffleChanged(int newShuffleMode);
}
