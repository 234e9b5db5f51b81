package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' map fragment: placed in a layout's &lt;fragment&gt; tag, it shows a plain
 * empty view and hands its GoogleMap to getMapAsync callbacks (posted to the main looper once the view exists).
 */
public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;
    private final List<OnMapReadyCallback> mPending = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mMap == null)
            mMap = new GoogleMap(requireContext());
        return new View(requireContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : mPending)
            post(callback);
        mPending.clear();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() == null)
            mPending.add(callback);
        else
            post(callback);
    }

    /** The map handed to getMapAsync callbacks (null until the view is created); for tests. */
    public GoogleMap getMap() {
        return mMap;
    }

    private void post(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(mMap));
    }
}
