// Stand-in: Google Play services LocationListener, fed by FusedLocationProviderApi from the
// platform LocationManager.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
