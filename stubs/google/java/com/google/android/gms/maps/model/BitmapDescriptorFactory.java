package com.google.android.gms.maps.model;

/** Stand-in for Google Play services' marker image factory: images from drawable resources. */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
