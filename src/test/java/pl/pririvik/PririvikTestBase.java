package pl.pririvik;

import android.content.Context;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import pl.mm.MMOAuth;
import pl.mm.MMVolley;
import pl.mm.UrlFetcher;
import pl.mm.Utils;
import pl.pririvik.offers.OffersData;
import stubserver.ShopServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in server once, clears the app's process-wide caches, and waits on the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class PririvikTestBase {

    protected Context context;

    @Before
    public void resetHostAndServer() throws Exception {
        ShopServer.ensureStarted();
        ShopServer.reset();
        context = ApplicationProvider.getApplicationContext();
        Field instance = UrlFetcher.class.getDeclaredField("urlFetcher");
        instance.setAccessible(true);
        instance.set(null, null);
        Field elements = UrlFetcher.class.getDeclaredField("urlElements");
        elements.setAccessible(true);
        ((ArrayList<?>) elements.get(null)).clear();
        OffersData.mOffersCategoryEntries.clear();
        OffersData.mPersonalisedOffers.clear();
        OffersData.mUnreadOffersIDs.clear();
        OffersData.mOffersToCheck.clear();
        OffersData.mUnreadOffersToRemove.clear();
    }

    /** Answers still under way for this test's screens reach no screen of a later test. */
    @After
    public void cancelRequests() {
        MMVolley.getRequestQueue().cancelAll(request -> true);
    }

    /** Signs a new user in on the server and stores the access token as LoginActivity would. */
    protected String login() {
        String token = ShopServer.newUser();
        Utils.getPrefs(context).edit().putString(MMOAuth.PREF_KEY_TOKEN, token)
                .putString(MMOAuth.PREF_KEY_SECRET, "secret").commit();
        return token;
    }

    /** Runs the main looper, with short sleeps for network answers, until the condition holds. */
    protected void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Lets pending network answers arrive when there is nothing specific to wait for. */
    protected void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }
}
