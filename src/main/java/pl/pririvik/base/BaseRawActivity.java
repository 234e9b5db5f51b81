/*
 * Base activity that sets up a shared Volley request queue and a URL-keyed response cache, shows
 * modal progress and two-button dialogs, and loads the signed-in user's data. loadUserData serves
 * a cached JSON response when offline. Otherwise it sends an authenticated GET once the network
 * and login checks pass. Both paths end in parseUserData, which copies counts and favourite recipe
 * ids into static User fields, caches fresh responses and then calls the handleParsedUserData hook
 * for subclasses. onCreate must run before loadUserData, since it assigns mContext, queue and
 * urlFetcher.
 */
package pl.pririvik.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.pririvik.LoginActivity;
import pl.pririvik.MainActivity;
import pl.pririvik.R;
import pl.pririvik.api.PririvikVolleyAPI;
import pl.pririvik.dialog.CustomDialogTwoBtns;
import pl.pririvik.model.User;
import pl.mm.MMBasicAuthJsonObjectRequest;
import pl.mm.MMOAuth;
import pl.mm.MMVolley;
import pl.mm.UrlFetcher;
import pl.mm.Utils;

public class BaseRawActivity extends AppCompatActivity {
    public Context mContext;
    public RequestQueue queue;
    public UrlFetcher urlFetcher;
    public ProgressDialog progressDialog;
    /**
     * Mirrors the last value passed to toggleProgressVisibility; showProgressDialog and
     * hideProgressDialog do not change it.
     */
    public boolean isProgressVisible;
    private Handler handler;
    /**
     * Cache key set by loadUserData and read by parseUserData when storing a fresh response, so
     * parsing relies on loadUserData having run first.
     */
    private String currentUserUrl;
    /**
     * Kept apart from progressDialog so the loader driven by showProgressDialog and
     * hideProgressDialog does not interfere with toggleProgressVisibility.
     */
    private ProgressDialog progressDialogLoader;

    public BaseRawActivity() {
        this.handler = new Handler();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext       = this;
        queue          = MMVolley.getRequestQueue();
        urlFetcher     = UrlFetcher.initUrlFetcher(this);
        isProgressVisible = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Cancels requests in the shared queue whose tag is this activity, so cancelled requests
        // deliver no callbacks after the activity stops.
        queue.cancelAll(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void finish() {
        super.finish();
        // Slides the other way from the transition used when LoginActivity is opened from
        // showLoginDialog.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public UrlFetcher getUrlFetcher(){
        // Falls back to a new fetcher when called before onCreate; that fetcher is not stored in
        // the field.
        return urlFetcher == null ? UrlFetcher.initUrlFetcher(this) : urlFetcher;
    }

    public void toggleProgressVisibility(boolean set){
        if(set) {
            // Dismisses any dialog still showing first, so repeated true calls never leave an
            // orphaned dialog on screen.
            if (null != progressDialog) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loading));
            // Back cannot dismiss it; only toggleProgressVisibility(false) or the user-data
            // callbacks close it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        else{
            // Any exception from dismiss is ignored, and the field is then left as it was.
            try {
                if (null != progressDialog) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
            catch (Exception e){}

        }
        this.isProgressVisible = set;

    }

    /**
     * The View parameter lets layouts bind this through android:onClick.
     */
    public void goToHome(View view){
        Intent intent = new Intent(mContext, MainActivity.class);
        // CLEAR_TOP finishes any activities stacked above an existing MainActivity instead of
        // adding a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void goBack(View view){
        finish();
    }


    public void showLoginDialog(){

        final CustomDialogTwoBtns cd = new CustomDialogTwoBtns(getString(R.string.login), getString(R.string.musisz_sie_zalogowac), getString(R.string.login), getString(R.string.anuluj),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(mContext, LoginActivity.class));
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
        cd.show(getSupportFragmentManager(), "Dialog");

    }

    public void showNoInternetConnectionDialog(){
        final CustomDialogTwoBtns cd = new CustomDialogTwoBtns(getString(R.string.brak_internetu), getString(R.string.brak_internetu_info), getString(R.string.zmien_ustawienia), getString(R.string.anuluj),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        BaseRawActivity.this.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));

                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
        cd.show(getSupportFragmentManager(), "Dialog");
    }

    public void loadUserData(){
        Utils.logE("---------loadUserData");
        // Becomes true only when the network is available and MMOAuth reports a connected user.
        boolean allOK = false;
        PririvikVolleyAPI bapi = new PririvikVolleyAPI(mContext,getString(R.string.api_serviceurl_user));

        currentUserUrl = bapi.simpleUrl;

        // offline: fall back to the cached response
        if(urlFetcher.containsKey(currentUserUrl) && ! Utils.isNetworkAvailable(mContext)){
            Utils.logE("z fetcha");
            getUserSuccessFromFetchedString(urlFetcher.getValueForKey(currentUserUrl));
        }
        else {
            if (Utils.isNetworkAvailable(mContext)) {
                if (MMOAuth.isConnected(mContext)) {
                    allOK = true;
                } else {
                    // Without a login no request is sent; the dialog offers the way to
                    // LoginActivity.
                    showLoginDialog();
                }
            } else {
                allOK = false;
                showNoInternetConnectionDialog();
            }

            if (allOK) {

                MMBasicAuthJsonObjectRequest jsonRequest = new MMBasicAuthJsonObjectRequest(MMBasicAuthJsonObjectRequest.Method.GET, bapi.url, null, getUserSuccessListener(), getUserErrorListener(), bapi.user, bapi.password, null);
                // Progress is shown before enqueueing; parseUserData hides it on success and the
                // error listener hides it on failure.
                toggleProgressVisibility(true);
                queue.add(jsonRequest);
            }
        }
    }

    private void getUserSuccessFromFetchedString(String jsonString){
        try {
            // useAPI is false so cached data is not written back to the cache.
            parseUserData(new JSONObject(jsonString),false);
        } catch (JSONException e) {
            toggleProgressVisibility(false);
            e.printStackTrace();
        }
    }

    private Response.Listener<JSONObject> getUserSuccessListener(){
        return new Response.Listener<JSONObject>(){
            @Override
            public void onResponse(JSONObject response){
                parseUserData(response, true);
            }
        };
    }

    private Response.ErrorListener getUserErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                toggleProgressVisibility(false);
                error.printStackTrace();
            }
        };
    }

    /**
     * A "result" of 0 counts as success; any other value is logged and toasted. A null "user"
     * skips the User update, caching and the hook, but progress is still hidden.
     */
    private void parseUserData(JSONObject jsonObject, boolean useAPI){
        try {
            if (0 == jsonObject.getInt("result")) {
                Utils.logD(jsonObject.toString(2));
                if (!jsonObject.isNull("user")) {
                    JSONObject userJson = jsonObject.getJSONObject("user");
                    if(!userJson.isNull("notifications")) {
                        // Static fields, so the values are visible to every activity after a load.
                        User.notifications = userJson.getInt("notifications");
                    }
                    if(!userJson.isNull("list_items_count")) {
                        User.list_items_count = userJson.getInt("list_items_count");
                    }
                    if(!userJson.isNull("recipes")){
                        JSONArray recipes = userJson.getJSONArray("recipes");
                        for (int i = 0; i < recipes.length(); i++) {
                            try {
                                // Ids are appended without clearing the collection first; an entry
                                // that is not an int is logged and the loop moves on to the next
                                // one.
                                User.favouriteRecipes.add(recipes.getInt(i));
                            }
                            catch (JSONException e){
                                Utils.logE("Błąd "+e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }
                    // cache only fresh responses from the API
                    if(useAPI){
                        Utils.logD("Add USer to UrlFetcher "+currentUserUrl);
                        // Stores the whole response string under the user URL;
                        // getUserSuccessFromFetchedString re-parses it when offline.
                        urlFetcher.addElement(currentUserUrl, jsonObject.toString());
                    }
                    handleParsedUserData();
                }
            } else {
                Utils.logE("Błąd "+jsonObject.toString());
                Utils.tosterLong(getString(R.string.blad_pobierania_danych), mContext);
            }
            // Reached on every non-throwing path, so the progress dialog never stays open after a
            // parse.
            toggleProgressVisibility(false);

        } catch (JSONException e) {
            toggleProgressVisibility(false);
            e.printStackTrace();
        }

    }
    /**
     * Empty hook for subclasses; runs only after a successful parse that has a user object, and
     * before progress is hidden.
     */
    public void handleParsedUserData(){

    }

    /**
     * The first button's listener does nothing; the second finishes the activity.
     */
    public void showCancelDialog(String alertMessage){
        final CustomDialogTwoBtns cd = new CustomDialogTwoBtns(getString(R.string.informacja), alertMessage, getString(R.string.ok), getString(R.string.anuluj),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        cd.show(getSupportFragmentManager(), "Dialog");
    }

    public void showProgressDialog(String message){
        // Replaces any open loader so only one is tracked.
        if(null != progressDialogLoader){
            progressDialogLoader.dismiss();
        }
        progressDialogLoader = new ProgressDialog(this);
        progressDialogLoader.setMessage(message);
        progressDialogLoader.setCancelable(false);
        progressDialogLoader.show();
    }
    public void hideProgressDialog(){
        if(null != progressDialogLoader){
            // If dismiss throws, the exception is swallowed and the reference is kept.
            try {
                progressDialogLoader.dismiss();
                progressDialogLoader = null;
            }
            catch (Exception e){}
        }
    }
}
