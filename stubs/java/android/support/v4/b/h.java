// Stand-in: support-library WakefulBroadcastReceiver under its obfuscated name
// android.support.v4.b.h. Hands on to the real android.support.v4.content.WakefulBroadcastReceiver
// (support-v4 28.0.0).
package android.support.v4.b;

import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public abstract class h extends WakefulBroadcastReceiver {
    /** completeWakefulIntent. */
    public static boolean a(Intent intent) {
        return completeWakefulIntent(intent);
    }
}
