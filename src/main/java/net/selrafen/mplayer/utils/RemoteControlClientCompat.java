/*
 * Wraps one RemoteControlClient built from a media button PendingIntent. Callers change the shown
 * track through editMetadata, which returns a MetadataEditorCompat whose put calls chain and end
 * in apply, and they set the playback state and which transport buttons appear.
 * RemoteControlHelper registers the inner client with AudioManager through
 * getActualRemoteControlClient.
 */
package net.selrafen.mplayer.utils;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;
import android.os.Build;

/**
 * The lock-screen controls: a thin wrapper over RemoteControlClient (API 14 and later).
 */
@SuppressWarnings("deprecation")
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class RemoteControlClientCompat {

    private final RemoteControlClient mActualRemoteControlClient;

    /**
     * pendingIntent is the media button broadcast the lock screen's buttons send.
     */
    public RemoteControlClientCompat(PendingIntent pendingIntent) {
        mActualRemoteControlClient = new RemoteControlClient(pendingIntent);
    }

    /**
     * Collects metadata until apply(); clearAll drops what the client showed before.
     */
    public class MetadataEditorCompat {
        /**
         * Re-exported so callers can put artwork without naming RemoteControlClient.
         */
        public static final int METADATA_KEY_ARTWORK = RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK;

        private final RemoteControlClient.MetadataEditor mActualMetadataEditor;

        /**
         * Private, so editors come only from editMetadata.
         */
        private MetadataEditorCompat(RemoteControlClient.MetadataEditor actualMetadataEditor) {
            mActualMetadataEditor = actualMetadataEditor;
        }

        /**
         * Each put returns this, so calls chain up to apply.
         */
        public MetadataEditorCompat putString(int key, String value) {
            mActualMetadataEditor.putString(key, value);
            return this;
        }

        public MetadataEditorCompat putLong(int key, long value) {
            mActualMetadataEditor.putLong(key, value);
            return this;
        }

        public MetadataEditorCompat putBitmap(int key, Bitmap bitmap) {
            mActualMetadataEditor.putBitmap(key, bitmap);
            return this;
        }

        /**
         * Nothing put into the editor reaches the client until apply.
         */
        public void apply() {
            mActualMetadataEditor.apply();
        }
    }

    public MetadataEditorCompat editMetadata(boolean clearAll) {
        return new MetadataEditorCompat(mActualRemoteControlClient.editMetadata(clearAll));
    }

    /**
     * state is one of RemoteControlClient's PLAYSTATE constants.
     */
    public void setPlaybackState(int state) {
        mActualRemoteControlClient.setPlaybackState(state);
    }

    /**
     * A bitwise OR of RemoteControlClient's FLAG_KEY_MEDIA values, choosing which buttons appear.
     */
    public void setTransportControlFlags(int transportControlFlags) {
        mActualRemoteControlClient.setTransportControlFlags(transportControlFlags);
    }

    public RemoteControlClient getActualRemoteControlClient() {
        return mActualRemoteControlClient;
    }
}
