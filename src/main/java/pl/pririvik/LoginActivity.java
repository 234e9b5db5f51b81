package pl.pririvik;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import pl.pririvik.base.BaseBlankActivity;
import pl.mm.MMOAuth;
import pl.mm.Utils;

/**
 * Logowanie OAuth: token żądania, strona autoryzacji w WebView, a po przekierowaniu na
 * callback_url wymiana weryfikatora na token dostępu. MMOAuth calls the listener methods on
 * background threads, so every UI change goes through runOnUiThread.
 */
public class LoginActivity extends BaseBlankActivity implements MMOAuth.PririvikListener {

    private WebView mWebView;
    private MMOAuth mOAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        final String callbackUrl = getString(R.string.callback_url);
        mWebView = (WebView) findViewById(R.id.webView);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The callback address is not loaded; its oauth_verifier is exchanged for the
                // access token instead.
                if (url.startsWith(callbackUrl)) {
                    mOAuth.HandleOAthCallback(Uri.parse(url));
                    return true;
                }
                return false;
            }
        });

        mOAuth = new MMOAuth(this, this);
        if (Utils.isNetworkAvailable(mContext)) {
            mOAuth.askOAuth();
        } else {
            showNoInternetConnectionDialog();
        }
    }

    @Override
    public void pririvikSent() {
    }

    @Override
    public void pririvikRequestTokenReady() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On failure askOAuthGoToWebbrowser reports through pririvikError and url stays
                // null.
                mOAuth.askOAuthGoToWebbrowser();
                if (mOAuth.url != null) {
                    mWebView.loadUrl(mOAuth.url);
                }
            }
        });
    }

    @Override
    public void pririvikError(final String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utils.tosterLong(error, mContext);
                finish();
            }
        });
    }

    /*
     * tokeny zapisane - wracamy do poprzedniego ekranu
     */
    @Override
    public void sendPririvik() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }
}
