// Stand-in: support-library ContextCompat under its obfuscated name android.support.v4.b.b.
// Hands on to the real android.support.v4.content.ContextCompat (support-v4 28.0.0).
package android.support.v4.b;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public class b {
    /** checkSelfPermission. */
    public static int a(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
