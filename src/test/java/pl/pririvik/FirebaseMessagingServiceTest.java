/*
 * Delivers a data push to FirebaseMessagingService and checks the posted notification: its id,
 * channel, title and text, and a tap intent that opens MainActivity with every data field copied
 * as a string extra. A second push of the same type must replace the first, with the tap now
 * opening the newer offer.
 */
package pl.pririvik;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FirebaseMessagingServiceTest extends PririvikTestBase {

    @Test
    public void pushBecomesNotificationOpeningMainActivityWithExtras() {
        Map<String, String> data = new HashMap<>();
        data.put("type", "3");
        data.put("url", "https://www.shop.example/promocja");
        data.put("external", "true");
        data.put("offerId", "101");
        data.put("pushId", "77");
        // create() runs the service's onCreate only; no start intent is sent.
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data, "Nowa oferta", "Sprawdź promocje"));

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is 3, the value of the push's "type" field.
        Notification n = shadowOf(nm).getNotification(3);
        assertNotNull(n);
        assertEquals("general", n.getChannelId());
        assertEquals("Nowa oferta", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Sprawdź promocje", n.extras.getString(Notification.EXTRA_TEXT));

        // The shadow gives access to the intent stored in the PendingIntent, together with its
        // request code.
        ShadowPendingIntent tap = shadowOf(n.contentIntent);
        assertTrue(tap.isActivityIntent());
        // The request code also equals the type, so pushes of different types get separate
        // PendingIntents.
        assertEquals(3, tap.getRequestCode());
        Intent intent = tap.getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("3", intent.getStringExtra("type"));
        assertEquals("https://www.shop.example/promocja", intent.getStringExtra("url"));
        assertEquals("true", intent.getStringExtra("external"));
        assertEquals("101", intent.getStringExtra("offerId"));
        assertEquals("77", intent.getStringExtra("pushId"));

        // a second push of the same type before the first is tapped: tapping opens the newer one
        data.put("url", "https://www.shop.example/nowa");
        // Both the url and offerId change, so the checks below can tell the two pushes apart.
        data.put("offerId", "102");
        service.onMessageReceived(new RemoteMessage(data, "Kolejna oferta", "Nowe promocje"));
        // The same id 3 means the second notification takes the place of the first. Its stored
        // intent must carry the newer extras, not the first push's.
        Intent newer = shadowOf(shadowOf(nm).getNotification(3).contentIntent).getSavedIntent();
        assertEquals("https://www.shop.example/nowa", newer.getStringExtra("url"));
        assertEquals("102", newer.getStringExtra("offerId"));
    }
}
