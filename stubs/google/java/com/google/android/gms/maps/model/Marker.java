package com.google.android.gms.maps.model;

/** Stand-in for Google Play services' map marker: its position and whether its info window is open. */
public final class Marker {

    private final LatLng mPosition;
    private boolean mInfoWindowShown;

    /** Made by GoogleMap.addMarker. */
    public Marker(LatLng position) {
        mPosition = position;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void showInfoWindow() {
        mInfoWindowShown = true;
    }

    public void hideInfoWindow() {
        mInfoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }
}
