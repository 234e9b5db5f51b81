/*
 * Base activity for screens with a notification-count badge and a notifications button. Each
 * resume resets the badge and count to zero. It then fills them from a cached JSON response that
 * UrlFetcher keeps under the query-free endpoint address. When nothing is cached and the device is
 * online and logged in, it sends an authenticated Volley GET instead and caches the response for
 * later resumes. goToNotifications and getNotificationCount both check the login state, so a
 * logged-out user gets the login dialog and a count of zero.
 */
package pl.pririvik.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import pl.pririvik.R;
import pl.pririvik.api.PririvikVolleyAPI;
import pl.pririvik.dialog.CustomAlertDialog;
import pl.pririvik.notifications.NotificationsActivity;
import pl.mm.MMBasicAuthJsonObjectRequest;
import pl.mm.MMOAuth;
import pl.mm.MMVolley;
import pl.mm.UrlFetcher;
import pl.mm.Utils;

public class BaseActivity extends BaseRawActivity {

    /**
     * Shared Volley queue from MMVolley, set in onCreate; onResume relies on it already being set.
     */
    public RequestQueue queue;
    public Context mContext;
    private TextView notCount;
    private int notificationCount = 0;
    private String currentUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        queue = MMVolley.getRequestQueue();
    }

    @Override
    protected void onResume() {
        // The layout must contain btn_ilosc_powiadomien; otherwise findViewById returns null and
        // setText throws.
        notCount = (TextView) findViewById(R.id.btn_ilosc_powiadomien);
        notCount.setText("0");
        notificationCount = 0;

        PririvikVolleyAPI api = new PririvikVolleyAPI(mContext, getString(R.string.api_serviceurl_notifications_count));
        // The cache key is the address without nonce and timestamp, since those change with every
        // PririvikVolleyAPI instance and would never match a stored entry.
        currentUrl = api.simpleUrl;

        final UrlFetcher urlFetcher = UrlFetcher.initUrlFetcher(this);

        if(urlFetcher.containsKey(currentUrl)) {
            try {
                JSONObject object = new JSONObject(urlFetcher.getValueForKey(currentUrl));
                // The badge text changes only when result is 0, but the count field is parsed
                // either way.
                if(object.getInt("result") == 0)
                    notCount.setText(object.getString("notifications_count"));
                try {
                    notificationCount = Integer.parseInt(object.getString("notifications_count"));
                } catch (Exception e) {
                    // non-numeric count is ignored
                }

            } catch (JSONException e) {
                notCount.setText("0");
                e.printStackTrace();
            }
            Utils.logE("z fetcha");
        } else if(Utils.isNetworkAvailable(mContext) && MMOAuth.isConnected(mContext)) {

            // The request goes to api.url, which carries the nonce and timestamp, and sends
            // api.user and api.password as basic-auth credentials.
            MMBasicAuthJsonObjectRequest jsObjRequest = new MMBasicAuthJsonObjectRequest(Request.Method.GET,
                api.url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if(response.getInt("result") == 0)
                                notCount.setText(response.getString("notifications_count"));
                            try {
                                notificationCount = Integer.parseInt(response.getString("notifications_count"));
                            } catch (NumberFormatException e) {
                                // non-numeric count is ignored
                            }
                            // Reads the currentUrl field when the response arrives, not when the
                            // request was made.
                            urlFetcher.addElement(currentUrl, response.toString(), true);
                        } catch (JSONException e) {
                            notCount.setText("0");
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        notCount.setText("0");
                        error.printStackTrace();
                    }
                },
                api.user,
                api.password,
                null);

            // The request runs asynchronously, so getNotificationCount returns 0 until a response
            // arrives.
            queue.add(jsObjRequest);
        }

        super.onResume();
    }

    public void goToNotifications(View view)
    {
        if(!MMOAuth.isConnected(mContext)) {
            showLoginAlert();
            return;
        }
        Intent intent = new Intent(this, NotificationsActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void showLoginAlert() {
        new CustomAlertDialog().show(getSupportFragmentManager(), "Dialog");
    }

    /**
     * Also resets the stored count while logged out, so a later login reports 0 until the next
     * resume fills it again.
     */
    public int getNotificationCount() {
        if(!MMOAuth.isConnected(mContext)) {
            notificationCount = 0;
        }
        return notificationCount;
    }
}
