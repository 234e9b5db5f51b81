package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' map: draws nothing, keeps the markers added and the last camera move, hands
 * the device's last known location to the my-location listener, and lets a test play the user's taps
 * (clickMarker, clickMap).
 */
public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final Context mContext;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private CameraUpdate mCameraUpdate;
    private boolean mMyLocationEnabled;
    private Location mMyLocation;
    private OnMarkerClickListener mMarkerClickListener;
    private OnMapClickListener mMapClickListener;
    private OnMyLocationChangeListener mMyLocationChangeListener;

    GoogleMap(Context context) {
        mContext = context;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition());
        mMarkers.add(marker);
        return marker;
    }

    public void clear() {
        mMarkers.clear();
    }

    public void animateCamera(CameraUpdate update) {
        mCameraUpdate = update;
    }

    /**
     * When enabled, the last known location of the first enabled provider that has one is handed (posted) to the
     * my-location change listener, as a first fix would be.
     */
    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
        if (enabled)
            new Handler(Looper.getMainLooper()).post(this::deliverMyLocation);
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        mMyLocationChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    private void deliverMyLocation() {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : lm.getProviders(true)) {
            Location location = lm.getLastKnownLocation(provider);
            if (location != null) {
                mMyLocation = location;
                break;
            }
        }
        if (mMyLocationEnabled && mMyLocation != null && mMyLocationChangeListener != null)
            mMyLocationChangeListener.onMyLocationChange(mMyLocation);
    }

    // For tests: what the map holds, and the user's taps.

    public List<Marker> getMarkers() {
        return mMarkers;
    }

    /** The last camera move asked for, or null. */
    public CameraUpdate getCameraUpdate() {
        return mCameraUpdate;
    }

    /** A tap on the marker; unless the listener consumes it, the marker's info window opens. */
    public void clickMarker(Marker marker) {
        if (mMarkerClickListener == null || !mMarkerClickListener.onMarkerClick(marker))
            marker.showInfoWindow();
    }

    /** A tap on the map outside any marker. */
    public void clickMap(LatLng latLng) {
        if (mMapClickListener != null)
            mMapClickListener.onMapClick(latLng);
    }
}
