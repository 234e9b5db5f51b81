/*
 * Immutable record of four strings and three doubles, all set once by the constructor.
 */
package pl.pririvik.model;

public class ShopEntry {
    private String
            mNazwa,
            mUlica,
            mGodziny,
            mGodzinyNiedziela;
    private double
        mOdleglosc,
            mLat,
            mLng;

    /**
     * The three doubles are positional, so passing lat and lng swapped compiles but stores them
     * crossed.
     */
    public ShopEntry(String nazwa, String ulica, String godziny, String godzinyNiedziela, double odleglosc, double lat, double lng){
        mNazwa = nazwa;
        mUlica = ulica;
        mGodziny = godziny;
        mGodzinyNiedziela = godzinyNiedziela;
        mOdleglosc = odleglosc;
        mLat = lat;
        mLng = lng;
    }

    public String getNazwa() {
        return mNazwa;
    }

    public String getUlica() {
        return mUlica;
    }

    public String getGodziny() { return mGodziny; }

    public String getGodzinyNiedziela() { return mGodzinyNiedziela; }

    public double getOdleglosc() {
        return mOdleglosc;
    }

    public double getLat() {
        return mLat;
    }

    public double getLng() { return mLng; }
}
