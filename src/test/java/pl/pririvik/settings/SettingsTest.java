/*
 * Robolectric tests for the notification settings screen and the paged offer-category settings.
 * Toggles are read from the server on opening and sent on each tap, so reopening a screen shows
 * the stored states. The offer screen pages through categories. Saving it empties the static
 * OffersData.mPersonalisedOffers list, then either finishes or, with the "showPass" extra, starts
 * MainActivity. The remaining tests cover being logged out, a rejected token and having no
 * network.
 */
package pl.pririvik.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import pl.mm.MMOAuth;
import pl.mm.Utils;
import pl.pririvik.LoginActivity;
import pl.pririvik.MainActivity;
import pl.pririvik.PririvikTestBase;
import pl.pririvik.R;
import pl.pririvik.Views;
import pl.pririvik.dialog.CustomAlertDialog;
import pl.pririvik.model.ProductListEntry;
import pl.pririvik.offers.OffersData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends PririvikTestBase {

    /**
     * Waits until tbListy is enabled, which the tests take as the point at which the toggle states
     * have been read.
     */
    private SettingsActivity openSettings() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.tbListy).isEnabled());
        return activity;
    }

    private static boolean checked(Activity activity, int id) {
        return ((ToggleButton) activity.findViewById(id)).isChecked();
    }

    /** Each row's label and toggle state, as "LABEL=true". */
    private static List<String> rows(SettingsOfferActivity activity) {
        ListView list = activity.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = Views.row(list, i);
            rows.add(((TextView) row.findViewById(R.id.label)).getText() + "=" + ((ToggleButton) row.findViewById(R.id.toggle)).isChecked());
        }
        return rows;
    }

    /**
     * Clicks the row's toggle, not the row itself.
     */
    private static void tapRow(SettingsOfferActivity activity, int position) {
        ListView list = activity.findViewById(R.id.list);
        Views.row(list, position).findViewById(R.id.toggle).performClick();
    }

    /**
     * The title is filled when the first category page arrives, so an empty title means loading
     * has not finished.
     */
    private SettingsOfferActivity openOfferSettings(Intent intent) {
        SettingsOfferActivity activity = Robolectric.buildActivity(SettingsOfferActivity.class, intent).setup().get();
        TextView title = activity.findViewById(R.id.title);
        waitFor(() -> title.getText().length() > 0);
        return activity;
    }

    @Test
    public void notificationTogglesAreReadAndSentToTheServer() {
        login();
        SettingsActivity activity = openSettings();
        assertFalse(activity.findViewById(R.id.btn_zaloguj).isEnabled());
        assertTrue(checked(activity, R.id.tbNoweOferty));
        assertTrue(checked(activity, R.id.tbKonczaceOferty));
        assertFalse(checked(activity, R.id.tbListy));

        // A toggle is disabled while its change is being sent, so the test waits for it before the
        // next tap. Reopening then reads both changed states back.
        activity.findViewById(R.id.tbListy).performClick();
        waitFor(() -> activity.findViewById(R.id.tbListy).isEnabled());
        activity.findViewById(R.id.tbKonczaceOferty).performClick();
        waitFor(() -> activity.findViewById(R.id.tbKonczaceOferty).isEnabled());
        SettingsActivity again = openSettings();
        assertTrue(checked(again, R.id.tbNoweOferty));
        assertFalse(checked(again, R.id.tbKonczaceOferty));
        assertTrue(checked(again, R.id.tbListy));

        // Registration opens a web page with ACTION_VIEW, and the offer-settings button starts
        // SettingsOfferActivity.
        Views.click(again, R.string.btn_rejestracja);
        Intent web = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.store.example/front/user/registration", web.getDataString());
        Views.click(again, R.string.btn_ustawienia_ofert);
        assertEquals(SettingsOfferActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offerSettingsPagesAreSentAndDropThePersonalisedOffers() {
        login();
        // A seeded personalised offer lets the test see that saving empties the list.
        OffersData.mPersonalisedOffers.add(new ProductListEntry(1, "Mleko 3,2%", "3.49", "1 l", "x.png"));
        SettingsOfferActivity activity = openOfferSettings(new Intent());
        assertEquals("ŻYWNOŚĆ", Views.text(activity, R.id.title));
        assertEquals(List.of("NABIAŁ=true", "PIECZYWO=false", "MIĘSO I RYBY=true", "OWOCE I WARZYWA=false",
                "MAKARONY I RYŻ=false"), rows(activity));
        // There are two pages, so prev is disabled on the first and next on the second.
        assertFalse(activity.findViewById(R.id.prev).isEnabled());
        // These taps flip NABIAŁ from true to false and PIECZYWO from false to true. KOSMETYKI is
        // flipped from false to true below, and reopening the screen shows all three changes.
        tapRow(activity, 0);
        tapRow(activity, 1);
        activity.findViewById(R.id.next).performClick();
        assertEquals("DOM I CHEMIA", Views.text(activity, R.id.title));
        assertEquals(List.of("ŚRODKI CZYSTOŚCI=false", "KOSMETYKI=false"), rows(activity));
        assertFalse(activity.findViewById(R.id.next).isEnabled());
        tapRow(activity, 1);

        Views.click(activity, R.string.btn_zapisz);
        waitFor(activity::isFinishing);
        assertTrue(OffersData.mPersonalisedOffers.isEmpty());

        // With showPass set, saving starts MainActivity, and the test waits until a started
        // activity appears.
        SettingsOfferActivity again = openOfferSettings(new Intent().putExtra("showPass", true));
        assertEquals(List.of("NABIAŁ=false", "PIECZYWO=true", "MIĘSO I RYBY=true", "OWOCE I WARZYWA=false",
                "MAKARONY I RYŻ=false"), rows(again));
        again.findViewById(R.id.next).performClick();
        assertEquals(List.of("ŚRODKI CZYSTOŚCI=false", "KOSMETYKI=true"), rows(again));
        Views.click(again, R.string.btn_zapisz);
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggedOutToggleAsksToLogIn() {
        // While logged out, a toggle tap shows the dialog and leaves the toggle unchecked. The
        // offer-settings button shows a dialog titled with the login string.
        SettingsActivity activity = openSettings();
        activity.findViewById(R.id.tbNoweOferty).performClick();
        settle(100);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Dialog") instanceof CustomAlertDialog);
        assertFalse(checked(activity, R.id.tbNoweOferty));

        activity.findViewById(R.id.btn_zaloguj).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        SettingsActivity other = openSettings();
        Views.click(other, R.string.btn_ustawienia_ofert);
        settle(100);
        assertEquals(other.getString(R.string.login), Views.dialogTitle(other));
    }

    @Test
    public void failedAnswerKeepsOfferSettingsOpenAndOfflineShowsTheDialog() {
        // a token the server no longer knows: HTTP 401 for the read and the send
        Utils.getPrefs(context).edit().putString(MMOAuth.PREF_KEY_TOKEN, "expired").commit();
        // After a rejected read the list is empty. Saving shows progress and then hides it, the
        // activity stays open and the seeded offer remains.
        OffersData.mPersonalisedOffers.add(new ProductListEntry(1, "Mleko 3,2%", "3.49", "1 l", "x.png"));
        SettingsOfferActivity offers = Robolectric.buildActivity(SettingsOfferActivity.class).setup().get();
        waitFor(() -> !offers.isProgressVisible);
        assertEquals(0, ((ListView) offers.findViewById(R.id.list)).getAdapter().getCount());
        Views.click(offers, R.string.btn_zapisz);
        assertTrue(offers.isProgressVisible);
        waitFor(() -> !offers.isProgressVisible);
        assertFalse(offers.isFinishing());
        assertEquals(1, OffersData.mPersonalisedOffers.size());

        // With no network, the settings screen shows the no-internet dialog and leaves tbListy
        // enabled rather than stuck waiting.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settle(100);
        assertEquals(settings.getString(R.string.brak_internetu), Views.dialogTitle(settings));
        assertTrue(settings.findViewById(R.id.tbListy).isEnabled());
    }
}
