// Stand-in: Google Play services availability check under its obfuscated name
// com.google.android.gms.common.f. No Play services app exists on this host; the stand-in
// services in this source root always work, so the answer is SUCCESS.
package com.google.android.gms.common;

import android.content.Context;

public class f {
    /** isGooglePlayServicesAvailable. */
    public static int a(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
