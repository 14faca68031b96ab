/*
 * Stand-in for Google Play services, which is not served and needs the Google Play services app
 * of a device. Only the members that the app calls; it talks to no Google server.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;
    private String token;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * A registration token, made on the first call and kept for the later ones.
     */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IOException("No sender id");
        }
        if (token == null) {
            token = "stand-in-" + UUID.randomUUID();
        }
        return token;
    }
}
