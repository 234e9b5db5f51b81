/*
 * Sets up app-wide services when the process starts. It registers a high-importance "general"
 * notification channel, subscribes to a Firebase messaging topic, and initialises Volley, the
 * image loader and Analytics. The topic name is kept in the "topic" preferences under
 * "subscribed". If it is absent, a coroutine fetches it over HTTP on the IO dispatcher, then
 * subscribes and stores it on the main thread, so later starts reuse it. The tracker getter
 * depends on init having set analytics, so it must be called only after onCreate.
 */
package pl.pririvik

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import com.android.volley.VolleyLog
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker
import com.google.firebase.messaging.FirebaseMessaging
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import pl.mm.MMVolley
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.CoroutineContext

class AppPririvik : Application(), CoroutineScope {

    /**
     * Parent job for coroutines launched from this scope. It is combined with Main, so initTopic's
     * coroutine resumes on the main thread after its IO block.
     */
    private var job: Job = Job()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job


    /**
     * Synchronized so that concurrent first calls create only one tracker, which is then cached in
     * the companion object.
     */
    @get:Synchronized
    val defaultTracker: Tracker?
        get() {
            if (tracker == null) {
                tracker = analytics!!.newTracker(R.xml.global_tracker)
            }
            return tracker
        }

    override fun onCreate() {
        super.onCreate()
        VolleyLog.DEBUG = false

        // "general" is the channel id that FirebaseMessagingService posts its notifications to.
        registerChannel()

        val sharedPreferences = getSharedPreferences("topic", Context.MODE_PRIVATE)
        // A stored topic means an earlier fetch succeeded, so the app resubscribes without any
        // network request.
        if (sharedPreferences.contains("subscribed")) {

            val topic = sharedPreferences.getString("subscribed", "")
            Log.e("subscribed", topic!!)
            FirebaseMessaging.getInstance().subscribeToTopic(topic)
        } else
            initTopic()

        // launch returns at once, so init does not wait for the topic fetch.
        init()
    }

    private fun initTopic() : Job
     = launch {
        // Stays empty if the request fails, which skips the subscription below.
        var result = ""
        // Fetch the topic name off the main thread, then subscribe on the main thread
        withContext(Dispatchers.IO) {
            val sb = StringBuilder()
            var urlConnection: HttpURLConnection? = null
            try {
                urlConnection = URL("https://www.shop.example/api/mobile/topicfirebase").openConnection() as HttpURLConnection
                val bis = BufferedInputStream(urlConnection!!.inputStream)
                val br = BufferedReader(InputStreamReader(bis))
                // Lines are joined without separators, which a JSON body tolerates.
                val inputStr = br.readLines()
                for (str in inputStr)
                    sb.append(str)

                result = sb.toString()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                urlConnection?.disconnect()
            }
        }
        // For example, a body of {"topic":{"name":"news"}} subscribes to "news" and saves it.
        if (result.length > 0) {
            // A body that is not JSON, such as an error page, is ignored like an empty one
            val jsonData = try { JSONObject(result) } catch (e: JSONException) { JSONObject() }
            if (jsonData.has("topic")) {
                val topicJson = jsonData.optJSONObject("topic")
                // optString yields an empty string when "name" is missing.
                val getTopicFromServer = topicJson.optString("name")
                Log.e("NEW TOPIC", getTopicFromServer)
                FirebaseMessaging.getInstance().subscribeToTopic(getTopicFromServer)
                val sharedPreferences = getSharedPreferences("topic", Context.MODE_PRIVATE)
                val editor = sharedPreferences.edit()
                Log.e("subscribed", getTopicFromServer)
                editor.putString("subscribed", getTopicFromServer)
                // apply writes asynchronously. The saved key makes later onCreate calls take the
                // stored-topic branch.
                editor.apply()
            }
        }
    }

    private fun registerChannel() {
        // Notification channels exist only from API 26; older versions need no registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.app_name)
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel("general", name, importance)
            val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mNotificationManager.createNotificationChannel(mChannel)
        }

    }
    private fun init() {
        MMVolley.init(this)

        val options = DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build()
        val configuration = ImageLoaderConfiguration.Builder(applicationContext)
                .defaultDisplayImageOptions(options)
                .build()
        // The singleton must be initialised before any image is displayed. Every display defaults
        // to memory and disk caching.
        ImageLoader.getInstance().init(configuration)

        // Sets the instance that the defaultTracker getter needs before it can create a tracker.
        analytics = GoogleAnalytics.getInstance(this)
    }

    companion object {
        /**
         * Held in the companion so that one analytics instance and one tracker are shared across
         * the process.
         */
        private var analytics: GoogleAnalytics? = null
        private var tracker: Tracker? = null
    }
}
