/*
 * Turns incoming Firebase data messages into notifications that open MainActivity.
 * onMessageReceived hands only messages with a data payload to handlePush. handlePush copies the
 * routing fields into the launch intent and builds a notification on the "general" channel, with
 * the title and body taken from the message's notification part. The "type" value is both the
 * PendingIntent request code and the notification id, so a newer push of the same type replaces
 * the one already shown.
 */
package pl.pririvik

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import androidx.collection.ArrayMap
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage

class FirebaseMessagingService : com.google.firebase.messaging.FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        super.onMessageReceived(remoteMessage)

        // Messages without data are not shown, even if they carry a notification part.
        if (remoteMessage!!.data.isNotEmpty())
            handlePush(remoteMessage.data as ArrayMap<String, String>, remoteMessage.notification)
    }

    private fun handlePush(data: ArrayMap<String, String>, notificationData: RemoteMessage.Notification?) {
        // Defaults to "0" and is parsed as a number for the request code and notification id.
        val type = data["type"] ?: "0"

        val contentIntent = Intent(this, MainActivity::class.java)
        contentIntent.putExtra("type", type)
        contentIntent.putExtra("url", data["url"])
        contentIntent.putExtra("external", data["external"])
        contentIntent.putExtra("offerId", data["offerId"])
        contentIntent.putExtra("pushId", data["pushId"])
        // NEW_TASK together with CLEAR_TASK replaces any existing task, so MainActivity starts
        // fresh with these extras.
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // One-shot: the intent can be sent only once and is then cancelled. A newer push of the
        // same type puts its own extras in the intent still pending.
        val contentIntentPending = PendingIntent.getActivity(this, type.toInt(), contentIntent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)

        // Title and body are null when the message has no notification part.
        val builder = NotificationCompat.Builder(this, "general")
                .setSmallIcon(R.drawable.push_icon)
                .setContentTitle(notificationData?.title)
                .setContentText(notificationData?.body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(notificationData?.body))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentIntent(contentIntentPending)

        // The large launcher icon is added only on Lollipop and later. The notification is then
        // posted under id type.toInt(), for example 3 for type "3".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder.setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_launcher))

        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .notify(type.toInt(), builder.build())
    }
}
