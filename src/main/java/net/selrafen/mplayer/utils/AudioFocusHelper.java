package net.selrafen.mplayer.utils;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

/**
 * A class that implements the correct audio focus policy for our play back player.
 *
 * If we're running on Froyo or newer, the audio focus APIs are used.
 * On older devices, we simply assume that we have focus.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    public interface MusicFocusable {
        // signal that audio focus was gained
        public void onGainedAudioFocus();
        // Signal that audio focus was lost
        public void onLostAudioFocus();

    };
    private int mAudioFocus = 0; // 0 = no focus, 1 = transient focus, 2 = focus

    AudioManager mAM;
    MusicFocusable mFocusable;

    /**
     * Constructor : Always use this constructor to create a new AudioFocusHelper
     * @param ctx the calling context
     * @param focusable object "focusable" when AudioFocus is changed
     */
    public AudioFocusHelper(Context ctx,MusicFocusable focusable) {
        // On older SDKs mAM and mFocusable stay null; every method that uses them first checks the
        // SDK level or mFocusable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            mAM = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            mFocusable = focusable;
        } else {
            // no framework support for focus; we simply have focus
            mAudioFocus = 2;
        }
    }

    /**
     * Request AudioFocusHelper's attention
     * @return boolean result
     */
    public boolean requestFocus(){
        // mAM must be non-null, which only holds on Froyo or newer; tryToGetAudioFocus checks the
        // SDK level before calling this.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM.requestAudioFocus(

                this
                //Main Listener
                ,
                //Target stream
                AudioManager.STREAM_MUSIC

                ,
                //Duration request
                AudioManager.AUDIOFOCUS_GAIN
        );
    }

    public boolean abandonFocus(){
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM.abandonAudioFocus(
                this);
    }

    // Give up audio focus
    public void giveUpAudioFocus() {
        // Releases full focus (2) and the ducked state (1) alike.
        if (mAudioFocus != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO
                && abandonFocus()) {
            mAudioFocus = 0;
        }
    }

    // Request audio focus
    public void tryToGetAudioFocus() {
        // Skipped when focus is already 2, so repeated calls send no duplicate requests.
        if (mAudioFocus != 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO
                && requestFocus()) {
            mAudioFocus = 2;
        }
    }

    /**
     * Called by AudioManager on audio focus changes. We implement this by calling our
     * MusicFocusable appropriately to relay the message.
     */
    public void onAudioFocusChange(int focusChange) {
        // Without a listener the focus state is not updated either.
        if (mFocusable == null) return;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mAudioFocus = 2;
                mFocusable.onGainedAudioFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mAudioFocus = 0;
                mFocusable.onLostAudioFocus();
                break;
            // Ducking stores 1 but still reports a loss, so the listener cannot tell it from a
            // full loss except through getAudioFocus().
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mAudioFocus = 1;
                mFocusable.onLostAudioFocus();
                break;
            default:
        }
    }

    public int getAudioFocus()
    {
        return mAudioFocus;
    }
}
