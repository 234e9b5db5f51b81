package pl.pririvik;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;

import java.util.Collections;
import java.util.Set;

import kotlinx.coroutines.Job;
import pl.mm.MMVolley;
import stubserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

public class AppPririvikTest extends PririvikTestBase {

    private SharedPreferences topicPrefs() {
        return context.getSharedPreferences("topic", Context.MODE_PRIVATE);
    }

    private Set<String> topics() {
        return FirebaseMessaging.getInstance().getSubscribedTopics();
    }

    /** True once the app's launched coroutines (the topic fetch) are done. */
    private boolean appIdle() {
        Job job = (Job) ((AppPririvik) context).getCoroutineContext().get(Job.Key);
        return !job.getChildren().iterator().hasNext();
    }

    @Test
    public void startRegistersChannelQueueAndSubscribesTopic() {
        // the app was created by Robolectric with no saved topic: the server's topic is fetched
        topics().clear();
        waitFor(() -> topicPrefs().contains("subscribed"));
        assertEquals("pririvik_all", topicPrefs().getString("subscribed", null));
        assertEquals(Collections.singleton("pririvik_all"), topics());
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("general"));
        assertNotNull(MMVolley.getRequestQueue());

        // next start with a saved topic: subscribed at once, nothing fetched over it
        topicPrefs().edit().putString("subscribed", "saved_topic").commit();
        topics().clear();
        ((AppPririvik) context).onCreate();
        assertEquals(Collections.singleton("saved_topic"), topics());
        settle(300);
        assertEquals("saved_topic", topicPrefs().getString("subscribed", null));
        assertEquals(Collections.singleton("saved_topic"), topics());
    }

    @Test
    public void failedTopicFetchSavesNothing() {
        topics().clear();
        // the host's network refuses the connection (a proxy on a closed port of the test's own address)
        System.setProperty("https.proxyHost", System.getProperty("stub.address", "127.0.0.1"));
        System.setProperty("https.proxyPort", "9");
        try {
            waitFor(this::appIdle);
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        assertFalse(topicPrefs().contains("subscribed"));
        assertEquals(0, topics().size());
    }

    @Test
    public void topicAnswerThatIsNoJsonSavesNothing() {
        topics().clear();
        ShopServer.replaceAnswer("topicfirebase", "<html><body>Service unavailable</body></html>");
        waitFor(this::appIdle);
        assertFalse(topicPrefs().contains("subscribed"));
        assertEquals(0, topics().size());

        // the next start asks again and subscribes
        ShopServer.reset();
        ((AppPririvik) context).onCreate();
        waitFor(() -> topicPrefs().contains("subscribed"));
        assertEquals(Collections.singleton("pririvik_all"), topics());
    }
}
