/*
 * Checks that WebActivity loads the address passed in the "url" extra into its WebView.
 */
package pl.pririvik;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class WebTest extends PririvikTestBase {

    @Test
    public void webPageShowsTheUrlExtra() {
        Intent intent = new Intent(context, WebActivity.class).putExtra("url", "https://www.shop.example/gazetka");
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // getLastLoadedUrl reports loadUrl calls, so the page is loaded by address rather than
        // through loadData.
        assertEquals("https://www.shop.example/gazetka", shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
