/*
 * Static pass-throughs to AudioManager so callers register and unregister the media button
 * receiver in one place, with the deprecation warnings suppressed here.
 */
package net.selrafen.mplayer.utils;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Routes the media buttons to a receiver, through AudioManager (API 8 and later).
 */
public class MediaButtonHelper {

    @SuppressWarnings("deprecation")
    public static void registerMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
        audioManager.registerMediaButtonEventReceiver(receiver);
    }

    @SuppressWarnings("deprecation")
    public static void unregisterMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
        // Removes the receiver registered under the same ComponentName.
        audioManager.unregisterMediaButtonEventReceiver(receiver);
    }
}
