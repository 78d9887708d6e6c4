// Stand-in: Google Cloud Messaging registration. No push server exists on this host, so
// registering does not reach one: it answers a token made on the device ("device-" and a random
// UUID), kept for this instance. No push message will ever be sent to it.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;

    private String token;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * Main-thread calls are not refused, unlike GCM, whose blocking register throws IOException
     * with MAIN_THREAD on the main thread.
     */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("No sender id given");
        }
        if (token == null) {
            token = "device-" + UUID.randomUUID();
        }
        return token;
    }
}
