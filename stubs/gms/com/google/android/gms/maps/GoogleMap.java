/*
 * Stand-in for Google Play services, which is not served and needs the Google Play services app
 * of a device. Only the members that the app calls; it talks to no Google server.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws nothing: it keeps what it was given, so a run can read it.
 */
public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public final UiSettings uiSettings = new UiSettings();
    public final List<MarkerOptions> markers = new ArrayList<>();
    public CameraUpdate camera;
    private OnMapClickListener clickListener;

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public void animateCamera(CameraUpdate update) {
        camera = update;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    /**
     * A tap on the map: the listener gets the point under it, here the camera's target.
     */
    void click() {
        if (clickListener != null && camera != null) {
            clickListener.onMapClick(camera.target);
        }
    }
}
