package com.google.android.gms.maps.model;

/** Stand-in for Google Play services' marker image: only the drawable resource id it was made from. */
public final class BitmapDescriptor {

    final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }
}
