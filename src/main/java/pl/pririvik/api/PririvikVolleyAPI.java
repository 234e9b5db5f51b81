/*
 * Builds per-request credentials for the mobile API from the stored OAuth token and secret. A
 * fresh nonce and millisecond timestamp go into the query of url. The password is the lower-cased
 * SHA-1 of "nonce_timestamp_secret", so each instance serves one signed request. simpleUrl omits
 * the query and stays the same across instances.
 */
package pl.pririvik.api;

import android.content.Context;
import android.content.SharedPreferences;

import pl.mm.MMOAuth;
import pl.mm.Utils;

public class PririvikVolleyAPI {

    public String user;
    public String password;
    public String url;
    public String simpleUrl;

    public PririvikVolleyAPI(Context context, String path) {
        SharedPreferences preferences = Utils.getPrefs(context);
        String nonce = Utils.generateNonce();
        String timestamp = String.valueOf(System.currentTimeMillis());
        String pre = String.format("%s_%s_%s", nonce, timestamp, preferences.getString(MMOAuth.PREF_KEY_SECRET, ""));
        String passPath = String.format("%s?nonce=%s&timestamp=%s", path, nonce, timestamp);
        url = "https://www.retailer.example/api/mobile/" + passPath;
        simpleUrl = "https://www.retailer.example/api/mobile/" + String.format("%s", path);
        user = preferences.getString(MMOAuth.PREF_KEY_TOKEN, "");
        password = Utils.sha1(pre).toLowerCase();
    }
}
