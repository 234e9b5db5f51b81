/*
 * Robolectric tests of the home screen. They cover which screen each home button opens and the
 * notification counter, which is fetched from the test server, fetched again on resume after a
 * failed answer, and left at 0 for a logged-out user. They also cover how the extras of a
 * notification tap choose between an offer, the in-app web screen and the outside browser.
 */
package pl.pririvik;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import pl.mm.MMOAuth;
import pl.mm.Utils;
import pl.pririvik.dialog.CustomAlertDialog;
import pl.pririvik.notifications.NotificationsActivity;
import pl.pririvik.offers.OffersCategoriesActivity;
import pl.pririvik.recipes.RecipesActivity;
import pl.pririvik.settings.SettingsActivity;
import pl.pririvik.shoppinglist.ShoppingListActivity;
import stubserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends PririvikTestBase {

    /**
     * Clicks the view that shows the label's text and returns the class of the activity it
     * started. Each call takes one intent off the shadow's queue of started activities.
     */
    private String opens(MainActivity activity, int label) {
        Views.withText(activity.getWindow().getDecorView(), activity.getString(label)).performClick();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void homeButtonsOpenScreensAndCounterIsFetched() {
        login();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView counter = activity.findViewById(R.id.btn_ilosc_powiadomien);
        // "5" is the count the test server returns for a logged-in user.
        waitFor(() -> "5".contentEquals(counter.getText()));

        assertEquals(ShopActivity.class.getName(), opens(activity, R.string.btn_sklepy));
        assertEquals(ShoppingListActivity.class.getName(), opens(activity, R.string.btn_listy_zakupow));
        assertEquals(RecipesActivity.class.getName(), opens(activity, R.string.btn_przepisy));
        assertEquals(SettingsActivity.class.getName(), opens(activity, R.string.btn_ustawienia));
        assertEquals(OffersCategoriesActivity.class.getName(), opens(activity, R.string.btn_oferty));
        assertEquals(NotificationsActivity.class.getName(), opens(activity, R.string.btn_powiadomienia));
    }

    @Test
    public void failedCounterAnswerIsAskedAgainOnNextResume() {
        login();
        // An answer with result 500 is treated as a failure, so the counter stays at "0".
        ShopServer.replaceAnswer("notificationscount", "{\"result\":500}");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TextView counter = controller.get().findViewById(R.id.btn_ilosc_powiadomien);
        settle(500);
        assertEquals("0", counter.getText().toString());

        // Passing null gives the endpoint back its normal answer.
        ShopServer.replaceAnswer("notificationscount", null);
        // The counter is fetched again on resume, so pausing and resuming is enough to get the
        // count.
        controller.pause().resume();
        waitFor(() -> "5".contentEquals(counter.getText()));
    }

    @Test
    public void loggedOutCounterIsZeroAndNotificationsAskForLogin() {
        login();
        // Removing only the token makes the user count as logged out.
        Utils.getPrefs(context).edit().remove(MMOAuth.PREF_KEY_TOKEN).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView counter = activity.findViewById(R.id.btn_ilosc_powiadomien);
        settle(300);
        assertEquals("0", counter.getText().toString());

        // A logged-out tap on the counter starts no screen and shows the login dialog, tagged
        // "Dialog".
        counter.performClick();
        settle(100);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Dialog") instanceof CustomAlertDialog);
    }

    /**
     * Starts MainActivity with the extras a notification tap carries and returns the first intent
     * it started.
     */
    private Intent pushOpens(String type, String external) {
        Intent push = new Intent(context, MainActivity.class).putExtra("type", type).putExtra("offerId", "103")
                .putExtra("url", "https://www.shop.example/gazetka").putExtra("external", external);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, push).setup().get();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void pushExtrasOpenOfferOrPage() {
        // Types 0 and 1 both open the offer categories, passing the offerId on; external is left
        // unset for them.
        for (String type : new String[]{"0", "1"}) {
            Intent offer = pushOpens(type, null);
            assertEquals(OffersCategoriesActivity.class.getName(), offer.getComponent().getClassName());
            assertEquals("103", offer.getStringExtra("offerId"));
        }

        // Type 3 with external "false" shows the page inside the app, in WebActivity.
        Intent web = pushOpens("3", "false");
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.shop.example/gazetka", web.getStringExtra("url"));

        // With external "true", the same page goes to any app that handles ACTION_VIEW for the
        // URL.
        Intent browser = pushOpens("3", "true");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://www.shop.example/gazetka"), browser.getData());
    }
}
