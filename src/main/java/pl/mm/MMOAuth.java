/*
 * Runs a three-legged OAuth 1 login through the Scribe library. askOAuth fetches a request token
 * on a worker thread and reports pririvikRequestTokenReady. askOAuthGoToWebbrowser then builds the
 * authorization address into the url field. One of the two callback handlers extracts the verifier
 * and, on another thread, trades it with the stored request token for an access token. That token
 * and its secret are saved in shared preferences, and sendPririvik is called once isConnected sees
 * them.
 */
package pl.mm;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;

import org.scribe.builder.ServiceBuilder;
import org.scribe.exceptions.OAuthConnectionException;
import org.scribe.model.SignatureType;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

import pl.pririvik.R;
import pl.pririvik.api.PririvikApi;

public class MMOAuth {

    public static final String PREF_KEY_SECRET = "pririvik_oauth_token_secret";
    public static final String PREF_KEY_TOKEN = "pririvik_oauth_token";

    private Context mContext;
    private OAuthService pririvikService;
    /**
     * Static, so a request token fetched by one instance is still there for a new instance that
     * handles the callback.
     */
    private static Token pririvikRequestToken;
    /**
     * Set to true once an authorization address has been built. It stays true for the whole
     * process because nothing shown clears it.
     */
    public static boolean pririvikOAuth;

    private PririvikListener pririvikListener;
    /**
     * Written by askOAuthGoToWebbrowser; the caller reads it to open the browser.
     */
    public String url;

    public MMOAuth(Context context, PririvikListener listener) {
        mContext = context;
        pririvikListener = listener;
    }

    /**
     * Checks only that an access token is stored; the secret is not checked.
     */
    public static boolean isConnected(Context context) {
        String pririvikToken = Utils.getPrefs(context).getString(PREF_KEY_TOKEN, null);
        return (pririvikToken != null);
    }

    /**
     * After this, any method that uses the context or listener throws NullPointerException. A
     * request still running then tells no listener.
     */
    public void release() {
        mContext = null;
        pririvikListener = null;
    }

    /*
     * Sprawdzenie czy w preferencjach jest zapisany token dostępu.
     */
    public boolean isConnected() {
        String pririvikToken = Utils.getPrefs(mContext).getString(PREF_KEY_TOKEN, null);
        return (pririvikToken != null);
    }

    /**
     * Builds a new service on each call. The listener hears the result from the worker thread, not
     * the caller's thread.
     */
    public void askOAuth() {
        pririvikService = createPririvikService();
        
        new Thread() {
            public void run() {
                try {
                    pririvikRequestToken = pririvikService.getRequestToken();
                    if (pririvikListener != null)
                        pririvikListener.pririvikRequestTokenReady();
                } catch (OAuthConnectionException e) {
                    if (pririvikListener != null)
                        pririvikListener.pririvikError(e.getMessage());
                } catch (Exception e) {
                    if (pririvikListener != null)
                        pririvikListener.pririvikError(e.getMessage());
                }
                super.run();
            }
        }.start();
    }
    
    /**
     * Requires askOAuth's thread to have stored a request token first. Without one, the error is
     * reported on the caller's thread, the listener must not be null, and url is left unchanged.
     */
    public void askOAuthGoToWebbrowser() {
        if (pririvikService == null)
            pririvikService = createPririvikService();
        
        if (pririvikRequestToken == null)
            pririvikListener.pririvikError(mContext.getString(R.string.blad_autoryzacji));
        else {
            pririvikOAuth = true;
            url = pririvikService.getAuthorizationUrl(pririvikRequestToken);
        }
    }

    /**
     * Signs with query-string parameters, turns on Scribe debug output, and takes the callback
     * address from a string resource.
     */
    private OAuthService createPririvikService() {
        return new ServiceBuilder().provider(PririvikApi.class).apiKey("YOUR_API_KEY").apiSecret("YOUR_API_SECRET")
                .callback(mContext.getString(R.string.callback_url)).signatureType(SignatureType.QueryString).debug().build();
    }

    /*
     * po połączeniu powiadamia listenera
     */
    private void reopenPririvik() {
        Utils.logD("Connected " + this.isConnected());
        // A saved token leads to sendPririvik; otherwise the listener hears nothing.
        if (this.isConnected()) {
            pririvikListener.sendPririvik();
        }
    }

    public void HandleOAthCallback(Uri uri) {
        Utils.logD("Handle OAuth Callback: " + uri.toString());
        // getQueryParameter returns the decoded value, or null if the parameter is absent. Either
        // null or an empty value returns early.
        String verifier = uri.getQueryParameter(mContext.getString(R.string.pririvik_iextra_oauth_verifier));
        if (verifier == null || verifier.length() == 0)
            return;
        Utils.logD("Pririvik verifier: " + verifier);
        final Verifier verifierObj = new Verifier(verifier);
        // A new instance has no service yet; the static request token still carries over.
        if (pririvikService == null)
            pririvikService = createPririvikService();
        new Thread() {
            public void run() {
                try {
                    // Blocking network call, so it runs off the caller's thread.
                    Token token = pririvikService.getAccessToken(pririvikRequestToken, verifierObj);
                    SharedPreferences.Editor editor = Utils.getPrefs(mContext).edit();
                    editor.putString(PREF_KEY_TOKEN, token.getToken());
                    editor.putString(PREF_KEY_SECRET, token.getSecret());
                    // commit writes synchronously, so the isConnected check in reopenPririvik
                    // sees the new token.
                    editor.commit();
                    reopenPririvik();
                } catch (OAuthConnectionException e) {
                    if (pririvikListener != null)
                        pririvikListener.pririvikError(e.getMessage());
                } catch (Exception e) {
                    Utils.logE("Pririvik getAccessToken error: " + e.getMessage());
                    if (pririvikListener != null)
                        pririvikListener.pririvikError(e.getMessage());
                }
            };
        }.start();
    }

    public void handleOAthCallbackUrl(String uri) {
        Utils.logD("Handle OAuth Callback: " + uri);
        // The verifier is everything after the last occurrence of the parameter name plus '=', so
        // it must be the last value in the URL. The result is then percent-encoded. A URL without
        // the parameter (authorization denied) returns silently.
        String pririvikExtra = mContext.getString(R.string.pririvik_iextra_oauth_verifier);
        if (uri.lastIndexOf(pririvikExtra + "=") < 0)
            return;
        
        // +1 pomija znak '=' po nazwie parametru
        String verifier = Uri.encode(uri.substring(uri.lastIndexOf(pririvikExtra + "=") + pririvikExtra.length() + 1));
        
        // Only a URL that ends right after the '=' gets this far with an empty verifier. For a
        // parameter named p, "cb?x=1&p=" leaves an empty tail, while "cb?x=1&p=ab" yields "ab".
        if (verifier == null || verifier.length() == 0)
            return;

        final Verifier verifierObj = new Verifier(verifier);
        if (pririvikService == null)
            pririvikService = createPririvikService();
        new Thread() {
            public void run() {
                try {
                    Token token = pririvikService.getAccessToken(pririvikRequestToken, verifierObj);
                    SharedPreferences.Editor editor = Utils.getPrefs(mContext).edit();
                    editor.putString(PREF_KEY_TOKEN, token.getToken());
                    editor.putString(PREF_KEY_SECRET, token.getSecret());
                    // commit finishes before reopenPririvik, so its token check sees the value
                    // just saved.
                    editor.commit();
                    reopenPririvik();
                } catch (OAuthConnectionException e) {
                    if (pririvikListener != null)
                        pririvikListener.pririvikError(e.getMessage());
                } catch (Exception e) {
                    Utils.logE("Pririvik getAccessToken error: " + e.getMessage());
                    if (pririvikListener != null)
                        pririvikListener.pririvikError(e.getMessage());
                }
            };
        }.start();
    }

    public void sendPririvikPost(String message, File picture) {
        Utils.logI("sendPririvikMessage");

        new Thread() {
            public void run() {
                try {
                    MMOAuth.this.isConnected();
                } catch (Exception e) {
                    pririvikListener.pririvikError(e.toString());
                    Utils.logE("Pririvik error: " + e.toString());
                }
                super.run();
            };
        }.start();
    }

    /**
     * pririvikRequestTokenReady, sendPririvik, and the errors from askOAuth and both callback
     * handlers arrive on worker threads, so any UI work must be posted to the main thread.
     */
    public static interface PririvikListener {

        void pririvikSent();

        /*
         * token żądania został pobrany
         */
        void pririvikRequestTokenReady();

        /*
         * błąd autoryzacji z opisem
         */
        void pririvikError(String error);

        /*
         * wywoływane po zapisaniu tokenów dostępu
         */
        void sendPririvik();
    }
}
