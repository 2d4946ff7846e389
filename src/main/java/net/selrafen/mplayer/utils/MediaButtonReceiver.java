/*
 * Turns headset and media-key broadcasts into explicit PlaybackService intents. A becoming-noisy
 * broadcast sends the pause action; a media-button broadcast reads its KeyEvent, ignores key
 * releases and maps the key code to a play/pause, play, pause, next or previous action, which is
 * started with startService.
 */
package net.selrafen.mplayer.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;

import net.selrafen.mplayer.services.PlaybackService;

/**
 * A {@link android.content.BroadcastReceiver} to control our audio playback from media buttons
 * and to pause it when audio becomes noisy.
 */
public class MediaButtonReceiver extends BroadcastReceiver {
    private static String TAG = MediaButtonReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String intentAction = intent.getAction();
        // Sent when audio output is about to switch to the speaker, such as a headset being
        // unplugged, so playback pauses instead of continuing aloud.
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intentAction)) {
            Intent i = new Intent("net.selrafen.mplayer.services.PlaybackService.action.PAUSE", null, context, PlaybackService.class);
            context.startService(i);
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            Bundle extras = intent.getExtras();
            KeyEvent keyEvent = (KeyEvent) extras.get(Intent.EXTRA_KEY_EVENT);

            // Each press arrives as a down and an up event; acting only on ACTION_DOWN sends one
            // command per press instead of two.
            if (keyEvent.getAction() != KeyEvent.ACTION_DOWN)
                return;

            //Decode intent
            Intent i = null;
            switch (keyEvent.getKeyCode()) {
                // The single headset button toggles playback like the play/pause key.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    i = new Intent("net.selrafen.mplayer.services.PlaybackService.action.ACTION_PLAYPAUSE", null, context, PlaybackService.class);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    i = new Intent("net.selrafen.mplayer.services.PlaybackService.action.PLAY", null, context, PlaybackService.class);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    i = new Intent("net.selrafen.mplayer.services.PlaybackService.action.PAUSE", null, context, PlaybackService.class);
                    break;
                // Stop is sent as the pause action; no separate stop action is used here.
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    i = new Intent("net.selrafen.mplayer.services.PlaybackService.action.PAUSE", null, context, PlaybackService.class);
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    i = new Intent("net.selrafen.mplayer.services.PlaybackService.action.NEXT", null, context, PlaybackService.class);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    i = new Intent("net.selrafen.mplayer.services.PlaybackService.action.PREVIOUS", null, context, PlaybackService.class);
                    break;
                // Unlisted keys leave i null, so no service is started.
                default:
                    break;
            }
            if (i != null)
                context.startService(i);
        }
    }
}
