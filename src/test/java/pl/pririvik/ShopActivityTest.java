/*
 * Robolectric tests of ShopActivity against ShopServer, with a fixed last known GPS fix,
 * fine-location permission granted and a shadowed Geocoder whose static answer each test sets. A
 * typical test starts the activity, waits until the map holds the six shops of the last load, then
 * types a city, taps rows, markers and buttons, and checks the list, map camera, dialogs, toasts
 * and started intents. Dialogs are looked up by the fragment tag "Dialog". The Geocoder's static
 * fields are shared by all instances, so placeUser resets them before each test.
 */
package pl.pririvik;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.pririvik.dialog.MapInfoDialog;
import stubserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static pl.pririvik.Views.text;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8, the shop finder: map markers, city search, the shop list and its buttons, and the dialogs. */
@Config(shadows = ShopActivityTest.ShadowCityGeocoder.class)
public class ShopActivityTest extends PririvikTestBase {

    /**
     * The device's geocoding service (the host's part). Robolectric's ShadowGeocoder keeps its result per instance and
     * answers only the listener form of getFromLocationName; the app makes its own Geocoder and asks the blocking
     * form, which on API 33+ runs through the seven-argument listener form answered here.
     */
    @Implements(Geocoder.class)
    public static class ShadowCityGeocoder {
        /**
         * Static because the app builds its own Geocoder instance; tests fill it through
         * geocoderFinds, and placeUser empties it.
         */
        static List<Address> found = new ArrayList<>();
        /**
         * When set, the listener gets onError with this text instead of the addresses, which is
         * how tests make the search fail.
         */
        static String error;

        /**
         * Replaces the seven-argument listener form. The listener is called before the method
         * returns, so the app's blocking lookup gets its answer at once.
         */
        @Implementation
        protected void getFromLocationName(String name, int max, double lowLat, double lowLng, double upLat, double upLng,
                                           Geocoder.GeocodeListener listener) {
            if (error != null) listener.onError(error);
            else listener.onGeocode(found);
        }
    }

    // the Marszałkowska shop, and a user about 500 m north of it
    private static final LatLng CENTRE_SHOP = new LatLng(52.2306, 21.0103);
    /**
     * Serves both as the geocoder's answer for "Piaseczno" and as the exact position used to find
     * that shop's marker.
     */
    private static final LatLng PIASECZNO_SHOP = new LatLng(52.0812, 21.0236);
    /**
     * Kept in a field so single tests can switch the GPS and network providers off before starting
     * the activity.
     */
    private LocationManager locationManager;

    @Before
    public void placeUser() {
        ShadowCityGeocoder.found.clear();
        ShadowCityGeocoder.error = null;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location user = new Location(LocationManager.GPS_PROVIDER);
        // Same longitude as CENTRE_SHOP and 0.0045° further north; at about 111.2 km per degree of
        // latitude that is 0.0045 × 111.2 ≈ 0.50 km, the 500 m the distance assertions expect.
        user.setLatitude(52.2351);
        user.setLongitude(21.0103);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, user);
        // Granted up front, so the activity can read the last known location without a permission
        // prompt.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private ShopActivity start() {
        // setup() runs create, start, postCreate, resume and visible, so the map requests made in
        // onCreate and onResume have both been sent.
        return Robolectric.buildActivity(ShopActivity.class).setup().get();
    }

    private GoogleMap map(ShopActivity a) {
        return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private void geocoderFinds(LatLng point) {
        // Only the coordinates are set, since the tests check results by position.
        Address address = new Address(Locale.getDefault());
        address.setLatitude(point.latitude);
        address.setLongitude(point.longitude);
        ShadowCityGeocoder.found.add(address);
    }

    /** Types the city and presses the keyboard's search key. */
    private void search(ShopActivity a, String city) {
        EditText field = a.findViewById(R.id.searchEditText);
        field.setText(city);
        // Calls the field's editor-action listener as the keyboard's search key would, with no IME
        // involved.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** The default point twice (the map is asked for in onCreate and again in onResume), then the user's location: each load shows its shops in place of the last. */
    private void shopsLoaded(GoogleMap map) {
        // Six markers may show before the last load ends; the extra settle lets any later answer
        // land, and the second assertion catches a load that changes the count.
        waitFor(() -> map.getMarkers().size() == 6);
        settle(500);
        assertEquals(6, map.getMarkers().size());
    }

    private View row(ShopActivity a, int position) {
        // Asks the adapter for the row instead of reading on-screen children, so rows outside the
        // visible area can also be checked.
        return Views.row(a.findViewById(R.id.list), position);
    }

    private Marker marker(GoogleMap map, LatLng position) {
        // LatLng equality is exact, so positions must match the server's coordinates to the last
        // digit.
        for (Marker m : map.getMarkers())
            if (m.getPosition().equals(position)) return m;
        // Fails the test naming the missing position instead of returning null.
        throw new AssertionError("no marker at " + position);
    }

    private View dialogView(ShopActivity a) {
        // The dialog fragment is added by a transaction that needs the main looper to run before
        // it can be found; without a shown dialog the next lines throw.
        settle(100);
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("Dialog");
        return dialog.getDialog().getWindow().getDecorView();
    }

    @Test
    public void mapShowsShopsAroundDefaultPointAndUserAndMarkerDialogNavigates() {
        ShopActivity a = start();
        GoogleMap map = map(a);
        shopsLoaded(map);
        assertEquals(CENTRE_SHOP, marker(map, CENTRE_SHOP).getPosition());
        assertEquals(new LatLng(52.4015, 20.9263), marker(map, new LatLng(52.4015, 20.9263)).getPosition());

        map.clickMarker(marker(map, CENTRE_SHOP));
        View dialog = dialogView(a);
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("Dialog") instanceof MapInfoDialog);
        // Three digits and "m": the user is about 500 m from this shop.
        assertTrue(text(dialog, R.id.textViewDistance).matches("\\d{3}m"));
        assertEquals("Warszawa", text(dialog, R.id.textViewName));
        assertEquals("ul. Marszałkowska 104", text(dialog, R.id.textViewStreet));
        assertEquals("Pon.–sob. 6:00-22:00", text(dialog, R.id.textViewHours));
        assertEquals("Niedziela 10:00-18:00", text(dialog, R.id.textViewSundayHours));

        dialog.findViewById(R.id.buttonNav).performClick();
        Intent nav = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, nav.getAction());
        assertEquals("com.google.android.apps.maps", nav.getComponent().getPackageName());
        // daddr is the chosen shop, saddr the user's fix set in placeUser, both as written in the
        // coordinates.
        assertEquals("https://maps.google.com/maps?daddr=52.2306,21.0103&saddr=52.2351,21.0103", nav.getDataString());
    }

    @Test
    public void citySearchListsShopsWithHoursAndRowButtonsBackAndMyPosition() {
        ShopActivity a = start();
        GoogleMap map = map(a);
        shopsLoaded(map);
        View list = a.findViewById(R.id.shopsListView);
        geocoderFinds(PIASECZNO_SHOP);
        search(a, "Piaseczno");
        // Waiting on visibility alone could see the list before its six rows arrive.
        waitFor(() -> list.getVisibility() == View.VISIBLE && ((ListView) a.findViewById(R.id.list)).getCount() == 6);

        View first = row(a, 0);
        // Nearest to the geocoded point comes first, which is the Piaseczno shop itself.
        assertEquals("Piaseczno", text(first, R.id.nazwa));
        assertEquals("ul. Puławska 12", text(first, R.id.ulica));
        assertEquals("Pon.–sob. 7:00-21:00", text(first, R.id.godziny));
        assertEquals("Niedziela 10:00-16:00", text(first, R.id.godziny_niedziela));
        // About 17 km from the user, so shown in kilometres.
        assertTrue(text(first, R.id.odleglosc).endsWith("km"));
        // The found shops take the place of the earlier ones on the map instead of adding to them.
        assertEquals(6, map.getMarkers().size());

        first.findViewById(R.id.btn_nav).performClick();
        assertEquals("https://maps.google.com/maps?daddr=52.0812,21.0236&saddr=52.2351,21.0103",
                shadowOf(a).getNextStartedActivity().getDataString());

        // Showing a row on the map hides the list, moves the camera to the shop at zoom 14 and
        // opens the first marker's info window.
        first.findViewById(R.id.btn_map).performClick();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(PIASECZNO_SHOP, map.getCameraUpdate().target);
        assertEquals(14f, map.getCameraUpdate().zoom, 0f);
        assertTrue(map.getMarkers().get(0).isInfoWindowShown());

        // the shops around the user take the place of the found ones
        a.goToMapShowMyPosition(null);
        // A closed info window is the sign that the reload has replaced the markers.
        waitFor(() -> !map.getMarkers().get(0).isInfoWindowShown());
        assertEquals(6, map.getMarkers().size());

        search(a, "Piaseczno");
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        // The first back press only closes the open list; a second one is needed to finish the
        // activity.
        a.onBackPressed();
        assertEquals(View.GONE, list.getVisibility());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void distanceShowsMetresUnderOneKilometreElseKilometres() {
        ShopActivity a = start();
        GoogleMap map = map(a);
        shopsLoaded(map);
        geocoderFinds(CENTRE_SHOP);
        search(a, "Warszawa");
        waitFor(() -> ((ListView) a.findViewById(R.id.list)).getCount() == 6);

        // nearest to the centre: the shop 500 m from the user, then the one at Grójecka, ~3 km away
        assertEquals("ul. Marszałkowska 104", text(row(a, 0), R.id.ulica));
        // The range allows for rounding of the computed distance around the 500 m set in
        // placeUser.
        assertTrue(text(row(a, 0), R.id.odleglosc).matches("(499|500|501)m"));
        // One or two decimals; the second shop is between 2 and 4 km from the user.
        assertTrue(text(row(a, 1), R.id.odleglosc).matches("[23]\\.\\d{1,2}km"));
        // a shop without Sunday hours (JSON null) shows none
        View pruszkow = null;
        // Rows are sorted by distance, so Pruszków is found by name rather than by a fixed
        // position.
        for (int i = 0; i < 6; i++)
            if (text(row(a, i), R.id.nazwa).equals("Pruszków")) pruszkow = row(a, i);
        assertEquals("", text(pruszkow, R.id.godziny_niedziela));

        map.clickMarker(marker(map, PIASECZNO_SHOP));
        // Piaseczno is 0.1539° south and 0.0133° east of the user, about 17.1 km and 0.9 km, so
        // roughly 17 km, hence the 16 or 17.
        assertTrue(text(dialogView(a), R.id.textViewDistance).matches("1[67]\\.\\d{1,2}km"));
    }

    @Test
    public void emptySearchOnlyWarnsAndUnknownOrFailedCityShowsNoList() {
        ShopActivity a = start();
        GoogleMap map = map(a);
        shopsLoaded(map);
        View list = a.findViewById(R.id.shopsListView);

        geocoderFinds(PIASECZNO_SHOP);
        // A result is waiting in the geocoder, yet an empty field must stop before any lookup:
        // only the toast appears and the map keeps its six markers.
        search(a, "");
        assertEquals("Podaj miasto lub adres", ShadowToast.getTextOfLatestToast());
        settle(300);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(6, map.getMarkers().size());

        ShadowCityGeocoder.found.clear();
        search(a, "Nibylandia");  // the geocoder finds nothing
        settle(300);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(6, map.getMarkers().size());
        assertNull(a.getSupportFragmentManager().findFragmentByTag("Dialog"));

        // A geocoder error, unlike an empty result, shows the error dialog.
        ShadowCityGeocoder.error = "service not available";
        search(a, "Kraków");
        assertEquals("Nie udało się odnaleźć podanego adresu", text(dialogView(a), R.id.dialogContentText));
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void locationServicesOffShowDialogAndDistancesStayUnknown() {
        // With both providers off there is no fix, so the activity shows the location dialog and
        // loads no shops.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ShopActivity a = start();
        GoogleMap map = map(a);
        View dialog = dialogView(a);
        assertEquals("Lokalizacja wyłączona", text(dialog, R.id.dialogHeaderText));
        settle(300);
        assertEquals(0, map.getMarkers().size());
        // The dialog's red button opens the system location settings.
        dialog.findViewById(R.id.dialogRedBtn).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        // the city search still works, without distances, and no marker is chosen yet
        geocoderFinds(PIASECZNO_SHOP);
        search(a, "Piaseczno");
        waitFor(() -> ((ListView) a.findViewById(R.id.list)).getCount() == 6);
        // Without a user position the distance fields stay empty rather than showing a number.
        assertEquals("", text(row(a, 0), R.id.odleglosc));
        map.clickMarker(marker(map, PIASECZNO_SHOP));
        assertEquals("", text(dialogView(a), R.id.textViewDistance));
        // After a plain map click, goToNav finds no shop chosen and only warns with a toast.
        map.clickMap(CENTRE_SHOP);
        a.goToNav(null);
        assertEquals("Najpierw zaznacz sklep", ShadowToast.getTextOfLatestToast());
        a.goToMapShowMyPosition(null);
        assertEquals("Włącz usługi lokalizacji, aby znaleźć najbliższe sklepy.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dialogsRecreatedByTheSystemCloseInsteadOfFailing() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // The controller is kept so the same activity can be recreated as after a configuration
        // change.
        ActivityController<ShopActivity> controller = Robolectric.buildActivity(ShopActivity.class).setup();
        assertEquals("Lokalizacja wyłączona", text(dialogView(controller.get()), R.id.dialogHeaderText));
        // GPS is enabled before recreating, so the new activity has no reason to show the location
        // dialog; a "Dialog" fragment afterwards could only be the restored old one.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controller.recreate();
        settle(100);
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("Dialog"));

        GoogleMap map = map(controller.get());
        // Any marker will do: the check is that its info dialog is also dropped on recreation.
        waitFor(() -> map.getMarkers().size() > 0);
        map.clickMarker(map.getMarkers().get(0));
        dialogView(controller.get());
        controller.recreate();
        settle(100);
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("Dialog"));
    }

    @Test
    public void noShopsAroundLeaveTheMapEmpty() {
        // The shop endpoint answers with result 0 and an empty list for the whole test.
        ShopServer.replaceAnswer("shop", "{\"result\":0,\"shops\":[]}");
        ShopActivity a = start();
        settle(500);
        assertEquals(0, map(a).getMarkers().size());
        // An empty answer must neither add markers nor close the screen.
        assertFalse(a.isFinishing());
    }

    @Test
    public void noInternetShowsDialogInsteadOfShops() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how ConnectivityManager reports no connection, so the activity
        // shows the dialog and sends no shop request.
        shadowOf(cm).setActiveNetworkInfo(null);
        ShopActivity a = start();
        View dialog = dialogView(a);
        assertEquals("Brak internetu", text(dialog, R.id.dialogHeaderText));
        assertEquals(0, map(a).getMarkers().size());
        dialog.findViewById(R.id.dialogRedBtn).performClick();
        // Here the red button opens the Wi-Fi settings instead of the location settings.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }
}
