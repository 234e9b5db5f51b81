/*
 * Shows shops on a map and in a sliding list, loaded from the app's "shop" API endpoint for a
 * point. onCreate wires the search field and list adapter, then asks for the map asynchronously.
 * Once the map is ready, shops are loaded around a fixed fallback point, and the first my-location
 * fix loads them again around the user. Typing an address geocodes it and loads shops around it,
 * which also opens the list. Both response handlers refill the shared mEntries, markers and
 * camera. widok tracks map (0) or list (1) for back handling, and selectedLat/selectedLong carry a
 * tapped shop into goToNav for directions.
 */
package pl.pririvik;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.pririvik.api.PririvikVolleyAPI;
import pl.pririvik.base.BaseRawActivity;
import pl.pririvik.dialog.CustomDialogTwoBtns;
import pl.pririvik.dialog.MapInfoDialog;
import pl.pririvik.model.ShopEntry;
import pl.pririvik.notifications.NotificationsActivity;
import pl.mm.AnimatingFrameLayout;
import pl.mm.MMJsonObjectRequest;
import pl.mm.Utils;

public class ShopActivity extends BaseRawActivity implements GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener {
    /**
     * Fallback position used as soon as the map is ready and whenever fine location permission is
     * not granted.
     */
    private static final LatLng DEFAULT_LAT_LNG = new LatLng(52.220608, 21.015648);
    private GoogleMap googleMap;
    /**
     * Set by a marker tap or by returnToMapAndShowShop and cleared by a map tap; goToNav treats
     * null as "no shop selected".
     */
    private Double selectedLat, selectedLong;
    /**
     * punkt holds the last geocoded search result. userPoint is the last point passed to
     * getLocationAndNearestShops and is the origin for distances in both response handlers, so it
     * can be the fallback point.
     */
    private LatLng punkt, userPoint;
    private EditText searchEditText;
    /**
     * Formats kilometre distances with one or two fraction digits in the default locale, e.g. 1234
     * m gives 1.234, shown as "1.23km" (or "1,23km" with a Polish locale).
     */
    private NumberFormat nf;

    private ShopArrayAdapter mAdapter;
    /**
     * Backing list of mAdapter; it is cleared and refilled in place so the adapter keeps seeing
     * the same list object.
     */
    private ArrayList<ShopEntry> mEntries = new ArrayList<ShopEntry>();
    private AnimatingFrameLayout shopsListView;

    /**
     * Only searchForShops sets 1, after a successful response; onBackPressed and
     * goBackBasedOnContext switch on it.
     */
    private int widok; // 0-mapa 1-lista
    /**
     * Markers in the order they were added. Only shops with readable coordinates get one, so this
     * list can be shorter than mEntries.
     */
    private ArrayList<Marker> mActualMarkers = new ArrayList<Marker>();

    /**
     * First my-location fix, null until it arrives; it decides whether directions get a start
     * point and whether goToMapShowMyPosition can reload.
     */
    private Location userLocationGlobal;

    /**
     * Only the keyboard's search action starts a search, but true is returned for every action, so
     * all editor actions count as handled.
     */
    private OnEditorActionListener enterCityInputListener = new OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                getShopsForCity(null);
            }
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);
        Utils.logD("ShopActivity onCreate");

        // inicjalizacja
        widok = 0;
        searchEditText = (EditText) findViewById(R.id.searchEditText);
        // Configures the field for text with a search key on the keyboard; that key sends
        // IME_ACTION_SEARCH, which enterCityInputListener reacts to.
        searchEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEditText.setOnEditorActionListener(enterCityInputListener);

        userLocationGlobal = null;

        // lista
        shopsListView = (AnimatingFrameLayout) findViewById(R.id.shopsListView);
        ListView shopsList = (ListView) findViewById(R.id.list);
        mAdapter = new ShopArrayAdapter(this, 0, mEntries);
        shopsList.setAdapter(mAdapter);

        nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(1);
        nf.setMaximumFractionDigits(2);

        // The map arrives later through a callback; until then googleMap stays null, which is why
        // onResume calls this again.
        setUpMapIfNeeded();
    }

    @Override
    public void onBackPressed() {
        // On the list view, back closes the list and returns to the map instead of leaving the
        // activity.
        switch (widok) {
            case 0:
                super.onBackPressed();
                break;
            case 1:
                widok = 0;
                shopsListView.hideBack();
                break;
        }
    }

    @Override
    public void onStop() {
        Utils.logD("ShopActivity onStop");
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        Utils.logD("ShopActivity onStart");
        // Sends a screen-view hit each time the activity starts; the cast needs the application
        // object to be AppPririvik.
        Tracker t = ((AppPririvik) this.getApplication()).getDefaultTracker();
        t.setScreenName(getString(R.string.pl_pririvik_map));
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onResume() {
        Utils.logD("ShopActivity onResume");
        // Does nothing once googleMap has been delivered, because setUpMapIfNeeded checks for null
        // first.
        setUpMapIfNeeded();
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is not checked. If the map is ready and the permission is granted, the
        // my-location layer is turned on, and its first fix later reloads shops. Otherwise shops
        // are reloaded around the fallback point.
        if (googleMap != null && Utils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            googleMap.setMyLocationEnabled(true);
        } else {
            Location loc = new Location("GPS");
            loc.setLatitude(DEFAULT_LAT_LNG.latitude);
            loc.setLongitude(DEFAULT_LAT_LNG.longitude);
            getLocationAndNearestShops(loc);
        }
    }

    /**
     * Przycisk back kontekstowy
     */
    public void goBackBasedOnContext(View v) {
        // Same switch as onBackPressed, but on the map view it finishes the activity directly.
        switch (widok) {
            case 0:
                finish();
                break;
            case 1:
                widok = 0;
                shopsListView.hideBack();
                break;
        }
    }

    /**
     * Metoda odpowiedzialna za zainicjowanie mapy
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the
        // map.
        if (googleMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            SupportMapFragment m = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
            // The callback stores the delivered map in the field, which all other methods
            // null-check or rely on.
            m.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap googleMap) {
                    ShopActivity.this.googleMap = googleMap;
                    googleMap.getUiSettings().setZoomControlsEnabled(false);

                    // Loads shops around the fallback point right away, so the map is filled
                    // before any location fix or permission answer.
                    Location loc = new Location("GPS");
                    loc.setLatitude(DEFAULT_LAT_LNG.latitude);
                    loc.setLongitude(DEFAULT_LAT_LNG.longitude);
                    getLocationAndNearestShops(loc);

                    if (Utils.hasPermission(ShopActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        googleMap.setMyLocationEnabled(true);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The answer comes back through onRequestPermissionsResult. Below Android
                        // M nothing is requested, and the map keeps showing fallback results.
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    }
                    // The listener removes itself after the first fix, so only that first position
                    // reloads shops and later movement does not.
                    googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

                        @Override
                        public void onMyLocationChange(Location location) {
                            userLocationGlobal = location;
                            getLocationAndNearestShops(location);
                            googleMap.setOnMyLocationChangeListener(null);
                        }
                    });
                }
            });
        }
    }

    public void goToNotifications(View v) {
        startActivity(new Intent(mContext, NotificationsActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void getShopsForCity(View view) {
        Utils.hideSoftKeyboard((Activity) mContext);

        // czy wprowadzono tekst?
        String txt = searchEditText.getText().toString();
        // An empty field shows an error toast and stops before geocoding.
        if (txt.length() == 0) {
            Utils.tosterLong(getString(R.string.blad_podaj_adres), mContext);
            return;
        } else {
            searchEditText.setText(txt);
        }

        // pobierz adres
        punkt = getAdres(txt);

        // szukaj po adresie
        if (punkt != null) {
            Utils.logD("searchForShops from getShopsForCity");
            searchForShops();
        }

    }

    /**
     * Returns true when either the GPS or the network provider is enabled. An exception from
     * isProviderEnabled is logged and counts as disabled. When both are off, a dialog offers the
     * location settings screen and false is returned.
     */
    private boolean checkIfLocationServicesEnabled() {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false, network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            Utils.logE(ex.getMessage());
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            Utils.logE(ex.getMessage());
        }

        if (!gps_enabled && !network_enabled) {

            // notify user
            CustomDialogTwoBtns alert = new CustomDialogTwoBtns(getString(R.string.niekatywny_gps), getString(R.string.niekatywny_gps_info), getString(R.string.zmien_ustawienia), getString(R.string.nie_pozwalaj), new View.OnClickListener() {

                public void onClick(View v) {
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    mContext.startActivity(myIntent);
                }
            }, new View.OnClickListener() {

                public void onClick(View v) {
                    // nie
                }
            });
            alert.setStyle(CustomDialogTwoBtns.STYLE_NO_FRAME, 0);
            alert.show(getSupportFragmentManager(), "Dialog");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Metoda odpowiedzialna za pobranie lokalizacji uzytkownika i wyswietlenie
     * pobliskich sklepow
     */

    private void getLocationAndNearestShops(final Location loc) {
        // Nothing happens while the map is null. The click listeners are set on each call, and the
        // load stops early if location services are off or there is no network, without touching
        // the current data.
        if (googleMap != null) {
            googleMap.setOnMarkerClickListener(this);
            googleMap.setOnMapClickListener(this);

            if (!checkIfLocationServicesEnabled())
                return;

            // czy internet?
            if (!Utils.isNetworkAvailable(mContext)) {
                showNoInternetConnectionDialog();
                return;
            }

            // Set before the request, so distances in the response are measured from loc, even
            // when loc is the fallback point.
            userPoint = new LatLng(loc.getLatitude(), loc.getLongitude());
            // pobrana lokalizacja -> wysylanie do biedronki
            final PririvikVolleyAPI bAPI = new PririvikVolleyAPI(mContext, "shop");
            // Both the response and the error listener hide this dialog.
            showProgressDialog(getString(R.string.loading));

            // bAPI.url already carries a query string, so the coordinates are appended with "&";
            // %s on a boxed double uses Double.toString, e.g. "lat=52.5&lon=21.0", independent of
            // locale.
            String url = String.format("%s&lat=%s&lon=%s", bAPI.url, loc.getLatitude(), loc.getLongitude());
            MMJsonObjectRequest req = new MMJsonObjectRequest(Method.GET, url, null, new Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    hideProgressDialog();
                    try {
                        // Only result 0 replaces the data; any other value shows an error toast
                        // and leaves the list and markers as they were.
                        int result = response.getInt("result");
                        if (result == 0) {
                            // OK
                            mEntries.clear();
                            // googleMap.clear removes every marker and overlay, so mActualMarkers
                            // is emptied with it to keep the two in step.
                            googleMap.clear(); // usuniecie markerow
                            mActualMarkers.clear();
                            JSONArray ja = response.getJSONArray("shops");
                            // BOUNDS (WSPOLRZEDN)
                            LatLngBounds.Builder builder = new LatLngBounds.Builder();

                            for (int i = 0; i < ja.length(); i++) {
                                final JSONObject jo = ja.getJSONObject(i);
                                // jo and jo2 are the same array element, read twice.
                                final JSONObject jo2 = ja.getJSONObject(i);

                                // przeksztalcanie ulica + numer ulicy
                                String ulica = "";
                                // getString returns the text "null" for a JSON null, hence the
                                // string comparison. Street "Prosta" and number "5" give "Prosta
                                // 5"; a number without a street gives " 5" with a leading space.
                                if (jo2.has("street")) {
                                    // zawiera sie w nodzie... ale sprawdzamy dla pewnosci
                                    if (!jo2.getString("street").equals("null")) {
                                        ulica += jo2.getString("street");
                                    }
                                }
                                if (jo2.has("street_number")) {
                                    // zawiera sie w nodzie... ale sprawdzamy dla pewnosci
                                    if (!jo2.getString("street_number").equals("null")) {
                                        ulica += " " + jo2.getString("street_number");
                                    }
                                }

                                // odleglosc?
                                LatLng l = null;
                                LatLng ll = null;
                                double lat = 0, lng = 0;
                                // -1 means the distance is unknown: no coordinates, unreadable
                                // coordinates or no userPoint. lat and lng then stay 0.
                                float odleglosc = -1;
                                // Only this block depends on coordinates. city, hours and
                                // hours_sunday are read below with getString, so a shop missing
                                // one of them throws JSONException, which ends the loop and shows
                                // the error toast.
                                if (jo.has("latitude") && jo.has("longitude")) {
                                    try {
                                        l = new LatLng(jo.getDouble("latitude"), jo.getDouble("longitude"));
                                        lat = jo2.getDouble("latitude");
                                        lng = jo2.getDouble("longitude");
                                        ll = new LatLng(jo2.getDouble("latitude"), jo2.getDouble("longitude"));
                                        if (userPoint != null)
                                            odleglosc = Utils.getDistanceBetweenTwoPoints(userPoint, ll);
                                    } catch (Exception e) {
                                        l = null;
                                    }

                                    if (l != null) {
                                        // Adds the shop to the bounds that frame the camera after
                                        // the loop.
                                        builder.include(l);

                                        // dodawanie markera
                                        mActualMarkers.add(googleMap.addMarker(new MarkerOptions().position(l).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker))));
                                    }
                                }

                                mEntries.add(new ShopEntry(
                                        jo2.getString("city"),
                                        ulica,
                                        jo2.getString("hours"),
                                        jo2.getString("hours_sunday"),
                                        odleglosc,
                                        lat,
                                        lng));
                            }
                            // Tells the list about the refilled entries; without this the list
                            // would keep showing old rows.
                            mAdapter.notifyDataSetChanged();

                            // The bounds only include shops whose coordinates were readable; with
                            // none the camera stays. The padding is 100 raw pixels here and 40 dp
                            // in searchForShops.
                            try {
                                // The catch also covers newLatLngBounds being called before the
                                // map view has been laid out.
                                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
                            } catch (IllegalStateException e) {
                            }

                        } else {
                            Utils.tosterLong(getString(R.string.blad_pobierania_danych), mContext);
                        }

                    } catch (JSONException e) {
                        Utils.tosterLong(getString(R.string.blad_pobierania_danych), mContext);
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network or HTTP failure the progress dialog is closed and the old data
                    // stays.
                    hideProgressDialog();
                    error.printStackTrace();
                    Utils.tosterLong(getString(R.string.blad_pobierania_danych), mContext);
                }
            });
            // queue comes from the base activity; the request runs in the background and its
            // listeners update the views when it finishes.
            queue.add(req);
        }
    }



    @Override
    public boolean onMarkerClick(Marker marker) {
        // ustalanie zmiennych globalnych w traktowaniu wspolrzednych w
        // startGoogleMapsAppForDirections()
        selectedLat = marker.getPosition().latitude;
        selectedLong = marker.getPosition().longitude;

        marker.hideInfoWindow();

        ShopEntry entry = null;
        // Finds the entry by exact coordinate equality; entries and markers take their coordinates
        // from the same JSON doubles, so they match exactly. With duplicate positions the first
        // entry wins.
        for (Iterator<ShopEntry> iterator = mEntries.iterator(); iterator.hasNext(); ) {
            ShopEntry se = iterator.next();
            if (selectedLat == se.getLat() && selectedLong == se.getLng()) {
                entry = se;
                break;
            }
        }

        if (entry != null) {
            // Distance is truncated to whole metres: 850.7 gives "850m", 1234.5 gives 1234 and
            // then "1.23km". An unknown distance of -1 first gives "-1m" and is then cleared to an
            // empty string.
            int i = (int) entry.getOdleglosc();
            String odleglosc = "";
            if (i < 1000) {
                odleglosc = i + "m";
            } else {
                odleglosc = nf.format(i / 1000.0) + "km";
            }
            if (i == -1) {
                odleglosc = "";
            }

            // The dialog's button calls goToNav, which uses the selectedLat/selectedLong stored
            // above.
            MapInfoDialog mid = new MapInfoDialog(odleglosc, "" + entry.getNazwa(), "ul. " + entry.getUlica(), getString(R.string.pon_sob) + " " + entry.getGodziny(), getString(R.string.niedziela) + " " + entry.getGodzinyNiedziela(),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            goToNav(null);
                        }
                    });
            mid.show(getSupportFragmentManager(), "Dialog");
        }

        // Returning true consumes the tap, so the map does not centre on the marker or open its
        // own info window.
        return true;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // A tap on empty map clears the selection, so goToNav then shows the "select a shop"
        // toast.
        selectedLat = null;
        selectedLong = null;
    }

    /**
     * Metoda odpowiedzialna za wyszukanie obslugiwenych sklepow w miescie/adresie
     */
    private void searchForShops() {

        // czy internet?
        if (!Utils.isNetworkAvailable(mContext)) {
            showNoInternetConnectionDialog();
            return;
        }
        showProgressDialog(getString(R.string.loading));

        final PririvikVolleyAPI bAPI = new PririvikVolleyAPI(mContext, "shop");

        // Same endpoint and query format as in getLocationAndNearestShops, but centred on the
        // geocoded point.
        String url = String.format("%s&lat=%s&lon=%s", bAPI.url, punkt.latitude, punkt.longitude);

        MMJsonObjectRequest req = new MMJsonObjectRequest(Method.GET, url, null, new Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                hideProgressDialog();
                try {
                    int result = response.getInt("result");
                    if (result == 0) {
                        // OK
                        mEntries.clear();
                        googleMap.clear(); // usuniecie markerow
                        mActualMarkers.clear();
                        JSONArray ja = response.getJSONArray("shops");
                        // BOUNDS (WSPOLRZEDN)
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jo = ja.getJSONObject(i);

                            // przeksztalcanie ulica + numer ulicy
                            String ulica = "";
                            // Same street building as in the location handler: the literal "null"
                            // is skipped, and a number alone gets a leading space.
                            if (jo.has("street")) {
                                // zawiera sie w nodzie... ale sprawdzamy dla pewnosci
                                if (!jo.getString("street").equals("null")) {
                                    ulica += jo.getString("street");
                                }
                            }
                            if (jo.has("street_number")) {
                                // zawiera sie w nodzie... ale sprawdzamy dla pewnosci
                                if (!jo.getString("street_number").equals("null")) {
                                    ulica += " " + jo.getString("street_number");
                                }
                            }

                            // odleglosc?
                            LatLng l = null;
                            double lat = 0, lng = 0;
                            float odleglosc = -1;
                            if (jo.has("latitude") && jo.has("longitude")) {
                                try {
                                    l = new LatLng(jo.getDouble("latitude"), jo.getDouble("longitude"));
                                    lat = jo.getDouble("latitude");
                                    lng = jo.getDouble("longitude");

                                    // The try also covers marker creation, so a shop whose
                                    // coordinates fail to parse keeps lat/lng at 0 and distance
                                    // -1.
                                    if (l != null) {
                                        // The bounds, the distance and the marker are only reached
                                        // when both coordinates parse.
                                        builder.include(l);
                                        if (userPoint != null)
                                            odleglosc = Utils.getDistanceBetweenTwoPoints(userPoint, l);
                                        // dodawanie markera
                                        Marker marker = googleMap.addMarker(new MarkerOptions().position(l).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker)));
                                        mActualMarkers.add(marker);
                                    }
                                } catch (Exception e) {
                                }
                            }
                            mEntries.add(new ShopEntry(jo.getString("city"), ulica, jo.getString("hours"), jo.getString("hours_sunday"), odleglosc, lat, lng));
                        }
                        mAdapter.notifyDataSetChanged();

                        // pokazywanie listy
                        try {
                            // The list is shown before the camera is moved, so it still opens when
                            // building the bounds throws because no shop had coordinates.
                            widok = 1;
                            shopsListView.show();
                            // The padding is 40 dp converted to pixels for this device.
                            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(),
                                    Utils.dipToPx(getApplicationContext(), 40));

                            googleMap.animateCamera(cu);
                        } catch (Exception e) {

                        }

                    } else {
                        Utils.tosterLong(getString(R.string.blad_pobierania_danych), mContext);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Shops parsed before the JSON error stay in mEntries, and this makes them
                    // visible in the list.
                    mAdapter.notifyDataSetChanged();
                    Utils.tosterLong(getString(R.string.blad_pobierania_danych), mContext);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();
                error.printStackTrace();
                Utils.tosterLong(getString(R.string.blad_pobierania_danych), mContext);
            }
        });
        queue.add(req);
    }

    public void goToMapShowMyPosition(View v) {
        // Closes the list, then reloads shops around the first location fix, or shows the GPS info
        // toast when no fix has arrived yet.
        widok = 0;
        shopsListView.hideBack();

        if (userLocationGlobal != null) {
            getLocationAndNearestShops(userLocationGlobal);
        } else {
            Toast.makeText(mContext, getString(R.string.niekatywny_gps_info), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * pos must be a valid index into mActualMarkers, or get throws IndexOutOfBoundsException.
     * Setting the selection lets goToNav route to this shop, and zoom 14 centres the camera on it.
     */
    public void returnToMapAndShowShop(double lat, double lng, int pos) {
        widok = 0;
        shopsListView.hideBack();

        selectedLat = lat;
        selectedLong = lng;
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 14));

        // pokaz bubblik
        mActualMarkers.get(pos).showInfoWindow();

    }

    /**
     * ", Polska" is appended so the geocoder searches in Poland, and only the first match is used.
     * Any exception is logged, shows a dialog, and yields null. The local punkt hides the field of
     * the same name.
     */
    private LatLng getAdres(String adres) {

        Geocoder geocoder = new Geocoder(this, Locale.getDefault());

        LatLng punkt = null;
        try {
            // The geocoder call blocks the calling thread, here the UI thread, until it answers.
            List<Address> addresses = geocoder.getFromLocationName(adres + ", Polska", 1);
            if (addresses.size() > 0) {
                punkt = new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
            }
        } catch (Exception e) {
            Utils.logE("Błąd przy próbie pobrania LatLng z adresu: " + e.getMessage());
            showCancelDialog(getString(R.string.blad_geolocator));
        }
        return punkt;

    }

    /**
     * Builds a maps URL with the shop as daddr, plus the first location fix as saddr when one
     * exists, e.g. "daddr=52.1,21.0&saddr=52.2,21.1". It tries the Maps app by explicit class name
     * and opens the URL through Utils.openWebURL when that activity is not installed.
     */
    public void startGoogleMapsAppForDirections(Double lat, Double lng) {
        if (userLocationGlobal != null) {
            double startLat = userLocationGlobal.getLatitude();
            double startLon = userLocationGlobal.getLongitude();

            String url = String.format("https://maps.google.com/maps?daddr=%s,%s&saddr=%s,%s", lat, lng, startLat, startLon);

            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Utils.openWebURL(url, this);
            }
        } else {
            // Without a known user position only the destination is sent, and the maps app picks
            // the start point.
            String url = String.format("http://maps.google.com/maps?daddr=%s,%s", lat, lng);

            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Utils.openWebURL(url, this);
            }
        }

    }

    public void goToNav(View v) {

        // Both coordinates must be set by a marker tap or a list selection; otherwise a toast asks
        // the user to select a shop.
        if (selectedLong != null && selectedLat != null) {
            startGoogleMapsAppForDirections(selectedLat, selectedLong);
        } else {
            Utils.tosterLong(getString(R.string.zaznacz_sklep), this);
        }
    }
}
