package com.google.android.gms.maps.model;

/** Stand-in for Google Play services' marker options: the position of a marker to add (the icon is not drawn). */
public final class MarkerOptions {

    private LatLng mPosition;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }
}
