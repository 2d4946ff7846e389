/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging: a small replacement, because the
 * GCM client library is not served here. Google's push service is not rebuilt: it answers as a
 * device without Google's services would. register always fails with SERVICE_NOT_AVAILABLE;
 * getMessageType reads a received intent's "message_type" extra (absent means a plain message).
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static GoogleCloudMessaging sInstance;

    /**
     * The context is not kept, so this instance never reaches Google Play services, which the real
     * class uses it for.
     */
    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging();
        }
        return sInstance;
    }

    public String register(String... senderIds) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
