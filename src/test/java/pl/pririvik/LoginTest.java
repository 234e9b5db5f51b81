/*
 * Tests of the OAuth login against the test server. The test waits until the WebView loads the
 * authorize page and fetches that page itself to get the redirect to the callback address. It
 * hands that address to the WebViewClient, then expects the screen to close with the token and
 * secret saved and usable by SettingsActivity. The other tests cover a callback with no verifier,
 * a verifier the server refuses, an unreachable server and a device with no network.
 */
package pl.pririvik;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import pl.mm.MMOAuth;
import pl.mm.Utils;
import pl.pririvik.settings.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends PririvikTestBase {

    @Test
    public void oauthLoginSavesAServerTokenAndCloses() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        // The request token is fetched off the main thread and the page is loaded only after it
        // arrives, so the test waits for the first loaded URL.
        waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
        String authorize = shadowOf(webView).getLastLoadedUrl();
        assertTrue(authorize, authorize.startsWith("https://www.retailer.example/api/oauth/authorize?oauth_token="));

        // the browser's part: the authorize page redirects to the callback with the verifier
        HttpURLConnection page = (HttpURLConnection) new URL(authorize).openConnection();
        // Redirects are not followed so that the 302 and its Location header, the callback address
        // with the verifier, can be read.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        String callback = page.getHeaderField("Location");
        assertTrue(callback, callback.startsWith(activity.getString(R.string.callback_url)) && callback.contains("oauth_verifier="));
        // Returning true means the WebView does not load the callback itself; the verifier is sent
        // to the server for the access token instead.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback));

        // The screen closes only after the tokens are saved and the listener reports it.
        waitFor(activity::isFinishing);
        SharedPreferences prefs = Utils.getPrefs(context);
        assertNotNull(prefs.getString(MMOAuth.PREF_KEY_TOKEN, null));
        assertNotNull(prefs.getString(MMOAuth.PREF_KEY_SECRET, null));

        // the saved token opens the user's calls: settings are read from the server (defaults 1, 1, 0)
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The toggle becomes enabled once the settings answer arrives; it is checked because the
        // server's default for it is 1.
        ToggleButton newOffers = settings.findViewById(R.id.tbNoweOferty);
        waitFor(newOffers::isEnabled);
        assertTrue(newOffers.isChecked());
        // The login button is disabled for a user who already holds a token.
        assertFalse(settings.findViewById(R.id.btn_zaloguj).isEnabled());
    }

    @Test
    public void deniedCallbackIsIgnoredAndRefusedTokenExchangeIsShown() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
        String callback = activity.getString(R.string.callback_url);

        // authorization denied: the callback has no verifier, so nothing is exchanged
        new MMOAuth(activity, activity).handleOAthCallbackUrl(callback + "?error=access_denied");
        settle(500);
        assertFalse(activity.isFinishing());

        // a verifier the server refuses: the failure is shown and the screen closes
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                callback + "?oauth_token=x&oauth_verifier=wrong"));
        // The refused exchange reaches the error callback, which shows a toast and closes the
        // screen.
        waitFor(activity::isFinishing);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // No access token is saved when the exchange fails.
        assertNull(Utils.getPrefs(context).getString(MMOAuth.PREF_KEY_TOKEN, null));
    }

    @Test
    public void requestTokenFailureIsShownAndNoNetworkShowsTheDialog() {
        // the request token step cannot reach the server: a dead proxy in the way
        System.setProperty("https.proxyHost", "127.0.0.1");
        // HTTPS goes through a proxy on port 9 of the loopback address, so the request token step
        // cannot connect.
        System.setProperty("https.proxyPort", "9");
        LoginActivity failed;
        try {
            failed = Robolectric.buildActivity(LoginActivity.class).setup().get();
            waitFor(failed::isFinishing);
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // Without a request token no authorize URL exists, so the WebView never loads anything.
        assertNull(shadowOf((WebView) failed.findViewById(R.id.webView)).getLastLoadedUrl());
        assertNull(Utils.getPrefs(context).getString(MMOAuth.PREF_KEY_TOKEN, null));

        // With no network, onCreate shows the no-internet dialog instead of starting OAuth, and
        // the screen stays open.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LoginActivity offline = Robolectric.buildActivity(LoginActivity.class).setup().get();
        settle(300);
        assertEquals(offline.getString(R.string.brak_internetu),
                ((TextView) Views.dialogView(offline, R.id.dialogHeaderText)).getText().toString());
        assertFalse(offline.isFinishing());
        assertNull(shadowOf((WebView) offline.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
