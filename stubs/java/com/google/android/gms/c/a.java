// Stand-in: Google Cloud Messaging registration under its obfuscated name
// com.google.android.gms.c.a. No push server exists on this host, so registering does not
// reach one: it answers a token made on the device ("device-" and a random UUID), kept for
// this instance. No push message will ever be sent to it.
package com.google.android.gms.c;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class a {
    private static a instance;

    private String token;

    private a() {
    }

    /** getInstance. */
    public static synchronized a a(Context context) {
        if (instance == null) {
            instance = new a();
        }
        return instance;
    }

    /** register. */
    public synchronized String a(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("No sender id given");
        }
        if (token == null) {
            token = "device-" + UUID.randomUUID();
        }
        return token;
    }
}
