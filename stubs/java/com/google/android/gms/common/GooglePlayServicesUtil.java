// Stand-in: Google Play services GooglePlayServicesUtil. No Play services app exists on this host;
// the stand-in services in this source root always work, so the availability check answers SUCCESS.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** There is no Play services app to install or update here, so no error is recoverable. */
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    /** A plain dialog naming the error; there is nothing to resolve, so requestCode is unused. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        // Builds a dialog for every code, SUCCESS included, unlike Play services, which returns
        // null for SUCCESS.
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .create();
    }
}
