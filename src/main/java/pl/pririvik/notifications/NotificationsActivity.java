/*
 * Shows the user's current notifications in a list and opens the matching screen when one is
 * tapped. onCreate backs the ListView with an adapter that shares mEntries, then calls
 * getNotifications. getNotifications either replays the cached response for the notifications URL
 * when the device is offline, or sends an authenticated GET through the Volley queue. Both paths
 * end in parseNotificationsData, which rebuilds mEntries with only the entries whose publish_to
 * lies in the future, and caches a network response. handleError switches the screen to its
 * empty-state text and may also show a toast.
 */
package pl.pririvik.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.pririvik.AppPririvik;
import pl.pririvik.R;
import pl.pririvik.api.PririvikVolleyAPI;
import pl.pririvik.base.BaseBlankActivity;
import pl.pririvik.model.NotificationsEntry;
import pl.pririvik.offers.OffersCategoriesActivity;
import pl.pririvik.shoppinglist.ShoppingListActivity;
import pl.mm.MMBasicAuthJsonObjectRequest;
import pl.mm.MMOAuth;
import pl.mm.UrlFetcher;
import pl.mm.Utils;

public class NotificationsActivity extends BaseBlankActivity {

    /**
     * Cache of raw response strings keyed by URL; it is read when offline and written after each
     * successful network parse.
     */
    UrlFetcher urlFetcher;
    /**
     * Key under which the notifications response is cached; it is set on every getNotifications
     * call before either branch reads it.
     */
    private String mCurrentNotificationsUrl;
    private ListView mListView;
    private TextView tvNoNotifications;
    private NotificationsArrayAdapter mAdapter;
    /**
     * The adapter reads this same list, so entries are changed here and then announced with
     * notifyDataSetChanged.
     */
    private ArrayList<NotificationsEntry> mEntries = new ArrayList<NotificationsEntry>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        mListView = (ListView)findViewById(R.id.list);

        tvNoNotifications = (TextView)findViewById(R.id.tvNoNotifications);

        urlFetcher = UrlFetcher.initUrlFetcher(this);

        // Resource id 0 is passed because getView inflates its own row layout.
        mAdapter = new NotificationsArrayAdapter(this, 0, mEntries);
        // Position indexes mEntries directly, which works because the adapter is backed by the
        // same list.
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            NotificationsEntry val = mEntries.get(position);
            handleRedirection(val.getType(), val.getData(), val.getExternal());
        });
        mListView.setAdapter(mAdapter);

        getNotifications();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Tracker tracker = ((AppPririvik)getApplication()).getDefaultTracker();
        if (tracker != null) {
            tracker.setScreenName(getString(R.string.pl_pririvik_notifications));
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }



    /***
     * Przekierowanie do odpowiedniego panelu przy kliknięciu w notyfikację:

     0 / 1 – deals, data jest id offera,
     2 – lista zakupów,
     3 – url, data jest adresem url, external – 0 / 1 – w jakiej przeglądarce.
     */
    public void handleRedirection(int type, String data, int external) {
        switch (type){
            // Type 0 has no body and falls through to case 1, so both open the offers screen with
            // data as the offer id; any type outside 0 to 3 does nothing.
            case 0:

            case 1:
                Intent intent = new Intent(this,OffersCategoriesActivity.class);
                intent.putExtra("offerId", data);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            case 2:
                startActivity(new Intent(this,ShoppingListActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            case 3:
                // Only external value 1 opens the external browser; 0, which optInt returns when
                // the key is missing, opens the in-app view.
                if(external == 1)
                    Utils.openExternalWeb(data, this);
                else
                    Utils.openWeb(data,this);
                break;
        }
    }



    public void getNotifications() {
        PririvikVolleyAPI pririvikVolleyAPI = new PririvikVolleyAPI(mContext,getString(R.string.api_serviceurl_notifications));
        mCurrentNotificationsUrl = pririvikVolleyAPI.simpleUrl;

        // The cache is used only when offline; with a connection a fresh request is always sent,
        // even if a cached copy exists.
        if(!Utils.isNetworkAvailable(mContext) && urlFetcher.containsKey(mCurrentNotificationsUrl)){
            getNotificationsSuccessFromFetchedString(urlFetcher.getValueForKey(mCurrentNotificationsUrl));
            Utils.logE("Fetched");

        }else{
            if (Utils.isNetworkAvailable(mContext)) {
                if (MMOAuth.isConnected(mContext)) {

                    MMBasicAuthJsonObjectRequest jsObjRequest = new MMBasicAuthJsonObjectRequest(
                            Request.Method.GET, pririvikVolleyAPI.url, null,
                            getNotificationsSuccessListener(), getNotificationsErrorListener(),
                            pririvikVolleyAPI.user, pririvikVolleyAPI.password,null);

                    // The spinner shown here is hidden by parseNotificationsData on success or by
                    // the error listener on failure.
                    toggleProgressVisibility(true);
                    queue.add(jsObjRequest);

                } else {
                    showLoginDialog();
                }
            } else {
                // Reached only when offline with nothing cached for this URL.
                showNoInternetConnectionDialog();
            }
        }
    }

    private void getNotificationsSuccessFromFetchedString(String json){
        try {
            // cache is false, so a replayed response is not written back to the cache.
            parseNotificationsData(new JSONObject(json), false);
        } catch (JSONException e) {
            e.printStackTrace();
            handleError(R.string.blad_analizowania_danych);
        }
    }

    private Response.Listener<JSONObject> getNotificationsSuccessListener() {

        // Network responses are parsed with cache true, so they become the offline copy.
        return response -> parseNotificationsData(response, true);
    }

    private Response.ErrorListener getNotificationsErrorListener() {
        return error -> {
            toggleProgressVisibility(false);
            error.printStackTrace();
            handleError(R.string.blad_pobierania_danych);
        };
    }

    /**
     * Any "result" other than 0 leaves the current list untouched and shows a toast. A missing key
     * throws JSONException, which ends the parse at the outer catch with an error toast.
     */
    private void parseNotificationsData(JSONObject response, boolean cache){
        try {

            Utils.logD(response.toString(4));

            if (response.getInt("result") == 0) {
                mEntries.clear();
                JSONArray jsonNotifications = response.getJSONArray("notifications");

                for(int i = 0; i < jsonNotifications.length(); i++){
                    JSONObject jsonItem = jsonNotifications.getJSONObject(i);
                    // A new formatter is made for each item; with no zone set, times are read in
                    // the device's default time zone.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    Date publishDate = null;

                    try {
                        // JSON null and the literal string "null" both leave publishDate null,
                        // which drops the entry below.
                        if(!jsonItem.isNull("publish_to") && !jsonItem.getString("publish_to").equals("null"))
                            publishDate = sdf.parse(jsonItem.getString("publish_to"));

                    } catch (ParseException e) {

                        // An unparseable date shows an error toast but only skips this item; the
                        // loop goes on.
                        Utils.logE(e.getMessage());

                        Utils.logE(e.getMessage());
                        handleError(R.string.blad_pobierania_danych);
                    }

                    Date currentTime = new Date();

                    // An entry is kept only while publish_to is later than now: one ending an hour
                    // from now is listed, one that ended an hour ago is dropped. message, type and
                    // data are required, and a missing one throws and ends the whole parse.
                    if(publishDate != null)
                        if(publishDate.after(currentTime))
                            mEntries.add(new NotificationsEntry(jsonItem.getString("message"), jsonItem.getString("publish_to"), jsonItem.getInt("type"), jsonItem.getString("data"), jsonItem.optInt("external")));
                }

                // The full raw response is cached rather than the filtered list, so an offline
                // replay filters again against the current time.
                if (cache)
                    urlFetcher.addElement(mCurrentNotificationsUrl, response.toString(), true);

                mAdapter.notifyDataSetChanged();

                if(mEntries.size() > 0){
                    tvNoNotifications.setVisibility(View.GONE);
                    Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
                    mListView.setVisibility(View.VISIBLE);
                    mListView.startAnimation(animation);
                }else{
                    // -1 shows the empty-state text with no toast, since an empty list is not
                    // treated as a failure.
                    handleError(-1);
                }

            } else {
                handleError(R.string.blad_pobierania_danych);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Entries added before the failing item stay in mEntries, so the adapter is told about
            // them.
            mAdapter.notifyDataSetChanged();
            handleError(R.string.blad_analizowania_danych);
        }
        // Runs after every outcome, including the catch, so the spinner shown in getNotifications
        // is hidden.
        toggleProgressVisibility(false);
    }

    private void handleError(int iMessageId){
        tvNoNotifications.setVisibility(View.VISIBLE);

        // Negative ids, such as -1 for an empty list, skip the toast.
        if(iMessageId > -1)
            Utils.tosterLong(getString(iMessageId), mContext);
    }
}
