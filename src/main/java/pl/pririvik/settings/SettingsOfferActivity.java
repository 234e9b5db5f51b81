/*
 * Lets a signed-in user choose which offer subcategories they want, showing one top category per
 * page. getSettings fetches the server settings, splits the categories into top and normal ones
 * and keeps the preferences object. generateSettingsView fills the list with the normal categories
 * under the top category at a given index, and the prev/next buttons page by calling it again. The
 * list adapter writes each toggle back through updatePreferences into preferencesObject, and
 * goToSettingsSend posts that whole object, clears the cached personalised offers, then finishes
 * or returns to MainActivity.
 */
package pl.pririvik.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.pririvik.AppPririvik;
import pl.pririvik.MainActivity;
import pl.pririvik.R;
import pl.pririvik.api.PririvikVolleyAPI;
import pl.pririvik.base.BaseNoCounterActivity;
import pl.pririvik.model.SettingsOfferEntry;
import pl.pririvik.offers.OffersData;
import pl.mm.MMBasicAuthJsonObjectRequest;
import pl.mm.MMOAuth;
import pl.mm.Utils;

public class SettingsOfferActivity extends BaseNoCounterActivity {
    private ImageButton btnPrev;
    private ImageButton btnNext;
    private TextView tvTitle;
    private ListView lvList;
    /**
     * Filled by getSettings: categories with is_top 1 become pages, and all others become rows
     * grouped under a page by top_category.
     */
    private JSONArray topCategories;
    private JSONArray normalCategories;
    /**
     * Maps each category id, as a string key, to its preference value. Only ids already present
     * here are listed or can be updated.
     */
    private JSONObject preferencesObject;
    private ArrayList<SettingsOfferEntry> mEntries = new ArrayList<>();
    private SettingsOfferArrayAdapter mAdapter;
    /**
     * Set when the GET is queued, so a later onResume neither fetches again nor appends the
     * categories a second time.
     */
    private boolean settingsGet = false;
    /**
     * Read from the starting Intent; when true, a successful save opens MainActivity instead of
     * only finishing.
     */
    private boolean showPass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_offer);

        btnPrev = findViewById(R.id.prev);
        btnNext = findViewById(R.id.next);
        tvTitle = findViewById(R.id.title);
        lvList = findViewById(R.id.list);
        topCategories = new JSONArray();
        normalCategories = new JSONArray();
        preferencesObject = new JSONObject();

        Intent intent = getIntent();
        showPass = intent.getBooleanExtra("showPass", false);

        // The adapter shares mEntries by reference, so generateSettingsView refills this same list
        // and then notifies the adapter.
        mAdapter = new SettingsOfferArrayAdapter(this, 0, mEntries);
        lvList.setAdapter(mAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Tracker tracker = ((AppPririvik)getApplication()).getDefaultTracker();
        tracker.setScreenName(getString(R.string.pl_pririvik_settings_offers));
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(settingsGet == false) {
            getSettings();
        }
    }

    public void goToHomeMain() {
        Intent i = new Intent(mContext, MainActivity.class);
        // CLEAR_TOP closes the activities stacked above an existing MainActivity in the task, so
        // the user lands on that instance.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    private void getSettings() {
        if(Utils.isNetworkAvailable(mContext)) {
            if (MMOAuth.isConnected(mContext)) {
                PririvikVolleyAPI params = new PririvikVolleyAPI(this, "settings");

                // Request a JSON response from the provided URL.
                MMBasicAuthJsonObjectRequest jsonObjReq = new MMBasicAuthJsonObjectRequest(
                        Request.Method.GET, params.url, null, response -> {
                    // Process the JSON
                    JSONObject settings;

                    try {
                        settings = response.getJSONObject("settings");

                        // Keys other than categories and preferences are ignored. Errors are
                        // caught per key, so a bad categories entry does not stop preferences from
                        // being read.
                        Iterator<String> iter = settings.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            try {
                                if (key.equals("categories")) {
                                    JSONArray categories = settings.getJSONArray(key);
                                    Utils.logD(categories.toString(4));

                                    for (int i = 0; i < categories.length(); i++) {
                                        JSONObject category = categories.getJSONObject(i);

                                        // A category without an is_top field throws, which ends
                                        // this loop for the remaining categories at the catch
                                        // below.
                                        if (category.getInt("is_top") == 1) {
                                            topCategories.put(category);
                                        } else {
                                            normalCategories.put(category);
                                        }
                                    }
                                }

                                if (key.equals("preferences")) {
                                    preferencesObject = settings.getJSONObject(key);
                                    Utils.logD("Preferences: " + preferencesObject.toString(4));
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // The first page is drawn only when at least one top category exists;
                        // otherwise the list stays empty.
                        if (topCategories.length() > 0) {
                            generateSettingsView(0);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    toggleProgressVisibility(false);

                }, error -> {
                    toggleProgressVisibility(false);
                    error.printStackTrace();
                }, params.user, params.password, null);

                // Add the request to the RequestQueue.
                settingsGet = true;
                toggleProgressVisibility(true);
                queue.add(jsonObjReq);
            } else {
                showLoginDialog();
            }
        } else {
            showNoInternetConnectionDialog();
        }
    }

    private void generateSettingsView(final int currentIndex) {
        try {
            // An index outside topCategories throws JSONException, which the catch at the end
            // absorbs, and the view is left unchanged.
            final JSONObject topCat = (JSONObject) topCategories.get(currentIndex);

            //NEXT
            if(topCategories.isNull(currentIndex + 1) == false) {
                if(topCategories.length() > 1) {
                    btnNext.setEnabled(true);
                }
                // A new listener capturing currentIndex + 1 replaces the previous one each time a
                // page is drawn.
                btnNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        generateSettingsView(currentIndex + 1);
                    }
                });
            }
            else {
                btnNext.setEnabled(false);
            }
            //PREV
            if(topCategories.isNull(currentIndex - 1) == false) {
                btnPrev.setEnabled(true);
                btnPrev.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        generateSettingsView(currentIndex - 1);
                    }
                });
            }
            else {
                btnPrev.setEnabled(false);
            }

            tvTitle.setText(topCat.getString("category_name").toUpperCase());

            //LISTVIEW
            mEntries.clear();
            for (int i = 0; i < normalCategories.length(); i++) {
                JSONObject normalCat = normalCategories.getJSONObject(i);

                // A normal category is listed only if it belongs to this top category and its id
                // is a key in preferences; e.g. id 12 with top_category 3 appears on the page for
                // top category 3 only when preferences has "12".
                if(normalCat.getInt("top_category") == topCat.getInt("id") &&
                   preferencesObject.has(""+normalCat.getInt("id")) == true) {
                         Integer pref = null;

                        try {
                            // A null preference leaves pref as null, which shows the row
                            // unchecked.
                            if(preferencesObject.isNull(""+normalCat.getInt("id")) == false) {
                                pref = preferencesObject.getInt("" + normalCat.getInt("id"));
                            }
                        } catch(NumberFormatException e) {
                        }

                        // Any non-zero value counts as checked, so both 1 and 2 turn the toggle
                        // on.
                        boolean checked = (pref != null && pref != 0) ? true : false;

                        SettingsOfferEntry item = new SettingsOfferEntry(normalCat.getString("category_name"),
                                normalCat.getInt("id"), checked);
                        mEntries.add(item);
                }
            }

            mAdapter.notifyDataSetChanged();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void updatePreferences(int id, int value) {
        // Ids not already in preferencesObject are ignored, so the keys posted never go beyond
        // those the server returned.
        if(preferencesObject.has(""+id) == true) {
            try {
                preferencesObject.remove("" + id);
                preferencesObject.put("" + id, value);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void goToSettingsSend(View view) {
        if(Utils.isNetworkAvailable(mContext)) {
            if(MMOAuth.isConnected(mContext)) {
                try {
                    final JSONObject jsonParam = new JSONObject();
                    // The whole preferencesObject is posted under "settings", carrying the changes
                    // made on every page.
                    jsonParam.put("settings", preferencesObject);

                    PririvikVolleyAPI params = new PririvikVolleyAPI(this, "settings");

                    // Request a JSON response from the provided URL.
                    MMBasicAuthJsonObjectRequest jsonObjReq = new MMBasicAuthJsonObjectRequest(
                            Request.Method.POST, params.url, jsonParam, response -> {
                        // Cached personalised offers are stale after the preferences change
                        OffersData.mPersonalisedOffers.clear();
                        // The cache is cleared on any reply, before result is checked. This
                        // request object is built only to get simpleUrl, the entry removed from
                        // urlFetcher.
                        PririvikVolleyAPI personalisedParams = new PririvikVolleyAPI(this, getString(R.string.api_serviceurl_personalisedoffer));
                        urlFetcher.removeElement(personalisedParams.simpleUrl);

                        try {
                            int result = response.getInt("result");

                            // A result of 0 means saved: the screen finishes, or with showPass it
                            // goes to MainActivity. Any other result keeps the screen open and
                            // shows a toast.
                            if (result == 0) {
                                if (showPass == true) {
                                    goToHomeMain();
                                } else {
                                    ((SettingsOfferActivity) mContext).finish();
                                }
                            } else {
                                Utils.tosterLong(getString(R.string.blad_pobierania_danych), mContext);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        toggleProgressVisibility(false);
                    }, error -> {
                        toggleProgressVisibility(false);
                        error.printStackTrace();
                    }, params.user, params.password, null);

                    // The progress indicator is shown before queuing, and both callbacks hide it.
                    toggleProgressVisibility(true);
                    queue.add(jsonObjReq);


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                showLoginDialog();
            }
        }
        else {
            showNoInternetConnectionDialog();
        }
    }

}
