// Stand-in: Google Play services ConnectionResult. No Play services app exists on this host;
// the stand-in only answers SUCCESS, the one status code the app compares against.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
