/*
 * A settings screen with a login button, a way into offer preferences and three on/off
 * notification switches, each mirrored as a 0/1 value in switch1Value to switch3Value. Each resume
 * disables the switches, enables them again for a signed-out user, and calls
 * getNotificationsSettings, whose callbacks set the switches from the server and enable them. A
 * switch tap disables all three, records the new value and posts all three values through
 * setNotificationsSettings, whose callbacks enable them again. Network checks, the request queue,
 * the progress indicator and the login and no-connection dialogs are inherited from
 * BaseNoCounterActivity.
 */
package pl.pririvik.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ToggleButton;

import com.android.volley.Request;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.pririvik.AppPririvik;
import pl.pririvik.LoginActivity;
import pl.pririvik.R;
import pl.pririvik.api.PririvikVolleyAPI;
import pl.pririvik.base.BaseNoCounterActivity;
import pl.pririvik.dialog.CustomAlertDialog;
import pl.mm.Button_FuturaBold;
import pl.mm.MMBasicAuthJsonObjectRequest;
import pl.mm.MMOAuth;
import pl.mm.Utils;

public class SettingsActivity extends BaseNoCounterActivity {
    private Button_FuturaBold btnZaloguj;
    private ToggleButton toggleNewOffers;
    private ToggleButton toggleEndingOffers;
    private ToggleButton toggleLists;

    /**
     * Holds the 0/1 mirrors of the three switches, in the order the fetched settings array and the
     * posted object use.
     */
    private int switch1Value;
    private int switch2Value;
    private int switch3Value;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        toggleNewOffers = findViewById(R.id.tbNoweOferty);
        toggleEndingOffers = findViewById(R.id.tbKonczaceOferty);
        toggleLists = findViewById(R.id.tbListy);
        btnZaloguj = findViewById(R.id.btn_zaloguj);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(MMOAuth.isConnected(mContext)) {
            btnZaloguj.setEnabled(false);
        }
        else {
            btnZaloguj.setEnabled(true);
        }

        // The switches start disabled. A signed-out user gets them enabled so a tap reaches
        // onToggleSwitch, which shows the login alert and unchecks the switch. A signed-in user
        // keeps them disabled until getNotificationsSettings enables them.
        setToggleState(false);
        if(!MMOAuth.isConnected(mContext)) {
            setToggleState(true);
        }

        getNotificationsSettings();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports a screen view to the application's analytics tracker each time the screen
        // starts.
        Tracker tracker = ((AppPririvik)getApplication()).getDefaultTracker();
        tracker.setScreenName(getString(R.string.pl_pririvik_settings_main));
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void goToHome(View v) {
        // Going home from here just closes this screen and returns to the one below it.
        super.finish();
    }

    public void goToLogin(View view) {
        Intent i = new Intent(mContext, LoginActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void goToSettingsOffer(View view) {
        // Offer settings need both a connection and a signed-in user; if either is missing, the
        // matching dialog is shown instead.
        if(Utils.isNetworkAvailable(mContext)) {
            if(MMOAuth.isConnected(mContext)) {
                Intent i = new Intent(mContext, SettingsOfferActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
            else {
                showLoginDialog();
            }
        }
        else {
            showNoInternetConnectionDialog();
        }
    }

    public void register(View view) {
        Utils.openWebURL("https://www.store.example/front/user/registration", this);
    }

    public void onToggleSwitch(View v) {
        // For a signed-out user the alert is shown and the tap is undone by unchecking the switch.
        if(!MMOAuth.isConnected(mContext)) {
            showLoginAlert();
            ((ToggleButton)v).setChecked(false);
            return;
        }

        if(!v.isEnabled()) {
            showLoginAlert();
            return;
        } else {
            // The checked state is read before the switches are disabled, and all three stay
            // disabled until the POST callbacks enable them again.
            boolean checked = ((ToggleButton) v).isChecked();
            setToggleState(false);

            // The tapped view is matched by identity to decide which value changes; e.g. turning
            // off toggleLists sets switch3Value to 0, and the other two keep their last fetched or
            // set values.
            if(v == toggleNewOffers) {
                if (checked) switch1Value = 1;
                else switch1Value = 0;
            }

            if(v == toggleEndingOffers) {
                if (checked) switch2Value = 1;
                else switch2Value = 0;
            }

            if(v == toggleLists) {
                if (checked) switch3Value = 1;
                else switch3Value = 0;
            }

            setNotificationsSettings();
        }
    }

    private void setToggleState(boolean state) {
        toggleNewOffers.setEnabled(state);
        toggleEndingOffers.setEnabled(state);
        toggleLists.setEnabled(state);
    }

    // API section methods
    private void getNotificationsSettings() {
        // When signed in, this GETs the current values. With a network but no login, nothing is
        // sent and the switches keep the state onResume gave them. With no network, the switches
        // are enabled and the no-connection dialog is shown.
        if(Utils.isNetworkAvailable(mContext)) {
            if(MMOAuth.isConnected(mContext)) {
                PririvikVolleyAPI params = new PririvikVolleyAPI(mContext, "notificationssettings");

                // Request a JSON response from the provided URL.
                MMBasicAuthJsonObjectRequest jsonObjReq = new MMBasicAuthJsonObjectRequest(
                        Request.Method.GET, params.url, null, response -> {
                    // Process the JSON
                    Utils.logE(response.toString());

                    try {

                        // A result of 0 counts as success; any other value shows a load-error
                        // toast, and the code below still enables the switches.
                        if (response.getInt("result") == 0) {

                            JSONArray settings = response.getJSONArray("settings");

                            // Positions 0, 1 and 2 map to toggleNewOffers, toggleEndingOffers and
                            // toggleLists. Extra entries are ignored, and a shorter array leaves
                            // the remaining switches unchanged.
                            for(int i=0; i < settings.length(); i++) {
                                switch (i) {
                                    case 0:
                                        toggleNewOffers.setChecked(getBoolFromInt(settings.getInt(i)));
                                        switch1Value = settings.getInt(i);
                                        break;
                                    case 1:
                                        toggleEndingOffers.setChecked(getBoolFromInt(settings.getInt(i)));
                                        switch2Value = settings.getInt(i);
                                        break;
                                    case 2:
                                        toggleLists.setChecked(getBoolFromInt(settings.getInt(i)));
                                        switch3Value = settings.getInt(i);
                                        break;
                                }
                            }
                        }
                        else {
                            Utils.tosterLong(getString(R.string.blad_pobierania_danych), mContext);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // This runs after success and after a JSON error alike, so a malformed
                    // response still leaves the switches usable.
                    setToggleState(true);
                    toggleProgressVisibility(false);
                }, error -> {
                    // On a request error the switches are enabled again with their previous
                    // checked state.
                    setToggleState(true);
                    toggleProgressVisibility(false);
                    error.printStackTrace();
                }, params.user, params.password, null);

                // Add the request to the RequestQueue.
                toggleProgressVisibility(true);
                // The progress indicator is shown before queuing, and each callback hides it.
                queue.add(jsonObjReq);
            }
        }
        else {
            setToggleState(true);
            showNoInternetConnectionDialog();
        }
    }

    private void setNotificationsSettings() {
        if(Utils.isNetworkAvailable(mContext)) {
            if(MMOAuth.isConnected(mContext)) {
                try {
                    final JSONObject jsonParam = new JSONObject();
                    // The keys are string positions matching the order of the fetched settings
                    // array, with values taken from the 0/1 mirrors.
                    jsonParam.put("0", switch1Value);
                    jsonParam.put("1", switch2Value);
                    jsonParam.put("2", switch3Value);
                    jsonParam.put("3", switch1Value);

                    PririvikVolleyAPI params = new PririvikVolleyAPI(mContext, "notificationssettings");

                    // Request a JSON response from the provided URL.
                    MMBasicAuthJsonObjectRequest jsonObjReq = new MMBasicAuthJsonObjectRequest(
                            Request.Method.POST, params.url, jsonParam, response -> {
                        // Process the JSON
                        try {
                            // The response is only logged, since the switches already show what
                            // was sent.
                            Utils.logD(response.toString(4));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        setToggleState(true);
                        toggleProgressVisibility(false);
                    }, error -> {
                        setToggleState(true);
                        toggleProgressVisibility(false);
                        error.printStackTrace();
                    }, params.user, params.password, null);

                    toggleProgressVisibility(true);
                    queue.add(jsonObjReq);

                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
            else {
                // For a signed-out user the dialog is shown and the switches are left as they are.
                showLoginDialog();
            }
        }
        else {
            setToggleState(true);
            showNoInternetConnectionDialog();
        }
    }

    void showLoginAlert()
    {
        CustomAlertDialog newFragment = new CustomAlertDialog();
        newFragment.show(getSupportFragmentManager(), "Dialog");
    }

    /**
     * Only exactly 1 maps to true; 0, 2 or -1 all give false.
     */
    private boolean getBoolFromInt(int value) {
        return (value == 1) ? true : false;
    }
}
