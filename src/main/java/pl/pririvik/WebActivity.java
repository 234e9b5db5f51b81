package pl.pririvik;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import pl.pririvik.base.BaseBlankActivity;

/**
 * Pokazuje w WebView stronę z extra "url" (zob. Utils.openWeb).
 */
public class WebActivity extends BaseBlankActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        WebView webView = (WebView) findViewById(R.id.webView);
        // Links and redirects stay in this screen instead of opening the browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
