/*
 * Drives NotificationsActivity under Robolectric. It checks which server entries are listed, where
 * a tap on each type leads, and what happens offline, logged out, on an unparseable answer and on
 * a rejected token. With the active network set to null, the tests seed or clear UrlFetcher's
 * cached copy under URL and expect the activity to work from it. Loading is asynchronous, so the
 * tests either poll a visibility with waitFor or let time pass with settle before asserting.
 */
package pl.pririvik.notifications;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.mm.MMOAuth;
import pl.mm.UrlFetcher;
import pl.mm.Utils;
import pl.pririvik.LoginActivity;
import pl.pririvik.PririvikTestBase;
import pl.pririvik.R;
import pl.pririvik.Views;
import pl.pririvik.offers.OffersCategoriesActivity;
import pl.pririvik.shoppinglist.ShoppingListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsTest extends PririvikTestBase {

    /**
     * Key of the notifications answer in UrlFetcher's cache; the tests seed and remove that entry
     * and check that it is cleared after a rejected request.
     */
    private static final String URL = "https://www.retailer.example/api/mobile/notifications";

    /**
     * Collects the message text of every adapter row in order, so a whole list can be compared in
     * one assertion.
     */
    private List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            texts.add(((TextView) Views.row(list, i).findViewById(R.id.tresc)).getText().toString());
        return texts;
    }

    /**
     * Clicks the row at the position, passing the position also as the id, and returns the next
     * activity the click started, or null if it started none.
     */
    private Intent tap(NotificationsActivity activity, ListView list, int position) {
        list.performItemClick(Views.row(list, position), position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void loggedInListShowsEntriesStillAheadAndTapsRouteByType() {
        login();
        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        // the server's fifth entry ended in 2020
        assertEquals(List.of("Nowa oferta tygodnia już w sklepach!", "Ostatnie dni mięsnych okazji",
                "Twoja lista zakupów czeka", "Zobacz gazetkę online"), rows(list));

        // Row 1 opens the offer categories screen with offerId 103, and row 2 opens the shopping
        // list.
        Intent offer = tap(activity, list, 1);
        assertEquals(OffersCategoriesActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("103", offer.getStringExtra("offerId"));
        assertEquals(ShoppingListActivity.class.getName(), tap(activity, list, 2).getComponent().getClassName());
        Intent web = tap(activity, list, 3); // external 1: the outside browser
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.shop.example/gazetka", web.getDataString());
    }

    @Test
    public void offlineCachedCopyIsFilteredAgainstNow() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long now = System.currentTimeMillis();
        // Entries are dated around now: one ended a minute ago, one has a null publish_to, and one
        // ends a minute ahead. Only the last is expected, so both a past end and a null end drop
        // an entry.
        String json = "{\"result\":0,\"notifications\":["
                + "{\"message\":\"minęło\",\"publish_to\":\"" + sdf.format(new Date(now - 60000)) + "\",\"type\":2,\"data\":\"\"},"
                + "{\"message\":\"bez daty\",\"publish_to\":null,\"type\":2,\"data\":\"\"},"
                + "{\"message\":\"jeszcze trwa\",\"publish_to\":\"" + sdf.format(new Date(now + 60000)) + "\",\"type\":3,\"data\":\"https://www.shop.example/a\"}]}";
        // The cache is seeded before the network is removed, so the offline activity has an answer
        // to read.
        UrlFetcher.initUrlFetcher(context).addElement(URL, json, true);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        settle(200);
        assertEquals(List.of("jeszcze trwa"), rows(list));
        assertEquals(View.VISIBLE, list.getVisibility());
        // type 3 without external: the app's own web page
        Intent web = tap(activity, list, 0);
        assertEquals("pl.pririvik.WebActivity", web.getComponent().getClassName());
        assertEquals("https://www.shop.example/a", web.getStringExtra("url"));

        // nothing cached offline: the no-internet dialog
        UrlFetcher.initUrlFetcher(context).removeElement(URL);
        NotificationsActivity empty = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        settle(200);
        assertEquals(activity.getString(R.string.brak_internetu), Views.dialogTitle(empty));
    }

    @Test
    public void anEntryWithoutAnEndIsDroppedAndOneWithoutItsMessageShowsTheError() {
        String ahead = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 60000));
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The first entry lacks the publish_to key entirely, unlike the null value above, and is
        // dropped all the same.
        UrlFetcher.initUrlFetcher(context).addElement(URL, "{\"result\":0,\"notifications\":["
                + "{\"message\":\"bez końca\",\"type\":2,\"data\":\"\"},"
                + "{\"message\":\"jeszcze trwa\",\"publish_to\":\"" + ahead + "\",\"type\":2,\"data\":\"\"}]}", true);
        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        settle(200);
        assertEquals(List.of("jeszcze trwa"), rows(activity.findViewById(R.id.list)));

        UrlFetcher.initUrlFetcher(context).removeElement(URL);
        // The second answer's only entry lacks its message. The empty-state text and the
        // parsing-error toast are expected instead of a list.
        UrlFetcher.initUrlFetcher(context).addElement(URL, "{\"result\":0,\"notifications\":["
                + "{\"publish_to\":\"" + ahead + "\",\"type\":2,\"data\":\"\"}]}", true);
        NotificationsActivity failed = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        settle(200);
        assertEquals(View.VISIBLE, failed.findViewById(R.id.tvNoNotifications).getVisibility());
        assertEquals(failed.getString(R.string.blad_analizowania_danych), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loggedOutAsksToLogInAndAFailedAnswerShowsTheError() {
        // Without login() the activity starts logged out; its dialog's red button is expected to
        // start LoginActivity.
        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        settle(200);
        assertEquals(activity.getString(R.string.login), Views.dialogTitle(activity));
        Views.dialogView(activity, R.id.dialogRedBtn).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // a token the server no longer knows: HTTP 401
        Utils.getPrefs(context).edit().putString(MMOAuth.PREF_KEY_TOKEN, "expired").commit();
        NotificationsActivity failed = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        TextView none = failed.findViewById(R.id.tvNoNotifications);
        waitFor(() -> none.getVisibility() == View.VISIBLE);
        assertEquals(failed.getString(R.string.blad_pobierania_danych), ShadowToast.getTextOfLatestToast());
        // After the failure the adapter is empty and the cached answer under URL has been removed.
        assertEquals(0, ((ListView) failed.findViewById(R.id.list)).getAdapter().getCount());
        assertNull(UrlFetcher.initUrlFetcher(context).getValueForKey(URL));
    }

}
