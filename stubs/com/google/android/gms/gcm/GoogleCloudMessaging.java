// Stand-in for Google Play services' GoogleCloudMessaging: register() hands out a registration token
// derived from the app's package and the sender ids (the same every time); messages reach the app as
// ordinary broadcasts with action com.google.android.c2dm.intent.RECEIVE, which a receiver in the app hands on.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    /**
     * Computes the token locally and returns at once with no network call, whereas the real method
     * blocks while it asks the GCM servers.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) throw new IOException("INVALID_PARAMETERS");
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest((context.getPackageName() + ":" + Arrays.toString(senderIds)).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder("APA91b");
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** Type of a received message: the "message_type" extra, or MESSAGE_TYPE_MESSAGE for a plain message. */
    public String getMessageType(Intent intent) {
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) return null;
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
