/*
 * Stand-in for Google Play services, which is not served and needs the Google Play services app
 * of a device. Only the members that the app calls; it talks to no Google server.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
