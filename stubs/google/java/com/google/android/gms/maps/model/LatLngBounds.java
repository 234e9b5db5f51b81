package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' map bounds: the smallest box holding the points given to its Builder
 * (on longitude it grows on the side that keeps it narrowest, so it may cross the 180th meridian).
 */
public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static final class Builder {

        private double mSouth = Double.POSITIVE_INFINITY;
        private double mNorth = Double.NEGATIVE_INFINITY;
        private double mWest = Double.NaN;
        private double mEast = Double.NaN;

        public Builder include(LatLng point) {
            mSouth = Math.min(mSouth, point.latitude);
            mNorth = Math.max(mNorth, point.latitude);
            double lng = point.longitude;
            if (Double.isNaN(mWest)) {
                mWest = lng;
                mEast = lng;
            } else if (!(mWest <= mEast ? mWest <= lng && lng <= mEast : mWest <= lng || lng <= mEast)) {
                if ((mWest - lng + 360) % 360 < (lng - mEast + 360) % 360)
                    mWest = lng;
                else
                    mEast = lng;
            }
            return this;
        }

        /** Like the real one, fails when no point was included. */
        public LatLngBounds build() {
            if (Double.isNaN(mWest))
                throw new IllegalStateException("no points included");
            return new LatLngBounds(new LatLng(mSouth, mWest), new LatLng(mNorth, mEast));
        }
    }
}
