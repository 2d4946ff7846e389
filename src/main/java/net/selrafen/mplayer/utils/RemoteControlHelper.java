/*
 * Hands the RemoteControlClient inside a RemoteControlClientCompat to AudioManager, so callers
 * never touch the deprecated API themselves.
 */
package net.selrafen.mplayer.utils;

import android.media.AudioManager;

/**
 * Registers and unregisters a lock-screen remote control client with AudioManager (API 14 and
 * later).
 */
public class RemoteControlHelper {

    @SuppressWarnings("deprecation")
    public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat client) {
        audioManager.registerRemoteControlClient(client.getActualRemoteControlClient());
    }

    @SuppressWarnings("deprecation")
    public static void unregisterRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat client) {
        // Unregister with the same wrapper that was registered; its inner client identifies the
        // registration.
        audioManager.unregisterRemoteControlClient(client.getActualRemoteControlClient());
    }
}
