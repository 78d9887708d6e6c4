// Stand-in: Google Play services Api, the token a GoogleApiClient is built with
// (LocationServices.API). The stand-in client needs no per-API setup, so it carries nothing.
package com.google.android.gms.common.api;

public final class Api {
}
