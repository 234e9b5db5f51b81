package com.google.android.gms.maps;

/** Stand-in for Google Play services' map-ready callback of SupportMapFragment.getMapAsync. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
