/*
 * Robolectric tests of the UrlFetcher cache. The first test lets MainActivity fetch the
 * notification counter, checks that the answer is written to the fetched_urls file, then rebuilds
 * the cache and shows the counter with the network off. The second test adds entries with
 * different lifetimes and checks, after a rebuild, which of them are dropped, which are kept and
 * which are still served.
 */
package pl.mm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;

import pl.pririvik.MainActivity;
import pl.pririvik.PririvikTestBase;
import pl.pririvik.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UrlFetcherTest extends PririvikTestBase {

    /** As after a new start of the app: the cache is read again from fetched_urls. */
    private UrlFetcher restart() {
        // Clearing the static singleton and its element list makes initUrlFetcher build a new
        // instance, which reads the file again.
        UrlFetcher.urlFetcher = null;
        UrlFetcher.urlElements = new ArrayList<>();
        return UrlFetcher.initUrlFetcher(context);
    }

    @Test
    public void fetchedAnswerIsKeptInFileAndUsedOffline() {
        login();
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView counter = first.findViewById(R.id.btn_ilosc_powiadomien);
        waitFor(() -> "5".contentEquals(counter.getText()));
        assertTrue(new File(context.getFilesDir(), "fetched_urls").exists());

        restart();
        // With no active network info, the device reports itself offline, so the counter can only
        // come from the cache.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("5", ((TextView) offline.findViewById(R.id.btn_ilosc_powiadomien)).getText().toString());
    }

    @Test
    public void lifetimeWeakEntriesAndPersistence() {
        UrlFetcher fetcher = UrlFetcher.initUrlFetcher(context);
        long now = System.currentTimeMillis() / 1000L;
        // Added with a default lifetime of 0, so by the rebuild it is past its lifetime, as the
        // null check below expects.
        fetcher.defaultLiveTimestamp = 0L;
        fetcher.addElement("weak-old", "a", true);
        fetcher.defaultLiveTimestamp = 3600L;
        fetcher.addElement("weak", "b", true);
        // Timestamps are in seconds. This entry is 7200 s old with a 60 s lifetime, so it has
        // expired; the next one is 30 s old with 60 s, so it is still valid.
        fetcher.addElement("strong-old", "c", now - 7200, 60);
        fetcher.addElement("strong", "d", now - 30, 60);
        fetcher.addElement("forever", "e", 0);
        fetcher.addElement("plain", "f");
        // While the singleton is set, initUrlFetcher returns the same instance instead of creating
        // one.
        assertSame(fetcher, UrlFetcher.initUrlFetcher(context));

        UrlFetcher again = restart();
        assertNotSame(fetcher, again);
        // a weak entry past its lifetime is dropped at start, a strong one is kept but no longer served
        assertNull(again.getValueForKey("weak-old"));
        // An expired strong entry still gives its value through getValueForKey, while containsKey
        // reports it as absent.
        assertEquals("c", again.getValueForKey("strong-old"));
        assertFalse(again.containsKey("strong-old"));
        assertTrue(again.containsKey("weak"));
        assertTrue(again.containsKey("strong"));
        assertTrue(again.containsKey("forever"));
        assertTrue(again.containsKey("plain"));
        assertEquals("d", again.getValueForKey("strong"));

        // The removal is written to the file: after one more rebuild, the key is gone.
        again.removeElement("weak");
        assertFalse(restart().containsKey("weak"));
    }
}
