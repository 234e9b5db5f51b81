/*
 * Static helpers used across the app: opening URLs (Custom Tab, in-app WebActivity, or an external
 * app), debug-gated logging, toasts, first-run flags kept in one SharedPreferences file named
 * after TAG, a connectivity check, random nonces, SHA-1 hex digests, map distances, keyboard
 * hiding, runtime permission checks and dp-to-pixel conversion. openWebURL falls back to openWeb
 * when the Custom Tab cannot be launched.
 */
package pl.mm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import pl.pririvik.R;
import pl.pririvik.WebActivity;

public class Utils {
	
	public static String TAG = "Pririvik";
	
	/**
	 * While false, every logX method below writes nothing.
	 */
	public static boolean debug = false;

    public static void openWebURL( String inURL, Context context ) {
        try {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

            //set toolbar colors
            builder.setToolbarColor(ContextCompat.getColor(context, R.color.pririvik_red));

            //build custom tabs intent
            CustomTabsIntent customTabsIntent = builder.setStartAnimations(context, R.anim.slide_in_right, R.anim.slide_out_left)
                    .setExitAnimations(context, R.anim.slide_in_right, R.anim.slide_out_left)
                    .build();

            //launch the url
            customTabsIntent.launchUrl(context, Uri.parse(inURL));
            
        } catch (Exception e) {
            // The fallback casts the context, so callers must pass an AppCompatActivity or the
            // cast itself throws.
            e.printStackTrace();
            openWeb(inURL, (AppCompatActivity)context);
        }
    }

    public static void openWeb(String url, AppCompatActivity activity) {
        Intent in = new Intent(activity, WebActivity.class);
        // WebActivity receives the address under the extra key "url".
        in.putExtra("url", url);
        activity.startActivity(in);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public static void openExternalWeb(String url, AppCompatActivity activity) {

        try {
            Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Any exception, such as no app able to handle the URI, is silently ignored.
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(in);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } catch (Exception e) {}
    }

    
    //logs
    
    public static void logD(String msg) {
    	if (debug)
    		Log.d(TAG, msg);
    }
    
    public static void logI(String msg) {
    	if (debug)
    		Log.i(TAG, msg);
    }
    
    public static void logW(String msg) {
    	if (debug)
    		Log.w(TAG, msg);
    }
    
    public static void logE(String msg) {
    	if (debug)
    		Log.e(TAG, msg);
    }
    
    //shared prefs manager
    
    public static SharedPreferences getPrefs(Context context) {
    	// The TAG value also names the preferences file, so changing TAG would hide previously
    	// stored flags.
    	return context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }
    
    //toasers
    
    public static void toster(String msg, Context context) {
    	Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
    
    public static void tosterLong(String msg, Context context) {
    	Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    //first run reference
    
    public static boolean getFirstRun(Context context, String flag) {
    	// A flag reads true until setRunned stores false for it.
    	return getPrefs(context).getBoolean(flag, true);
    }
    
    public static void setRunned(Context context, String flag) {
    	SharedPreferences.Editor mEditor = getPrefs(context).edit();
    	mEditor.putBoolean(flag, false);
    	// commit() writes synchronously, so the flag is persisted before this method returns.
    	mEditor.commit();
    }

    //connection
    
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager 
              = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo returns null and this yields false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    
    //algorithms
    
    public static String generateNonce() {
        // Falls back to the default SecureRandom when SHA1PRNG is unavailable.
        SecureRandom sr = null;
        try {
            sr = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            sr = new SecureRandom();
        }
        // A random non-negative integer below 2^130 written in decimal, so at most 40 digits long.
        return ((new BigInteger(130, sr)).toString());
    }
    
    public static String sha1(String data) {
    	
    	MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}
    	md.reset();
    	
    	// getBytes uses the platform default charset, so non-ASCII input hashes by that encoding.
    	byte[] buffer = data.getBytes();
    	
    	md.update(buffer);
    	
    	byte[] sha1hash = md.digest();
	
    	// A SHA-1 digest is 20 bytes, so this becomes "%040X": uppercase hex zero-padded to 40
    	// characters, keeping leading zero bytes. The signum 1 keeps a digest with a high first
    	// bit from being read as negative.
    	return String.format("%0" +(sha1hash.length*2) + "X", new BigInteger(1, sha1hash));
    }
    
    // lib
    
  	public static float getDistanceBetweenTwoPoints( LatLng loc1, LatLng loc2) {
  		Location locationA = new Location("");
  		locationA.setLatitude(loc1.latitude);
  		locationA.setLongitude(loc1.longitude);

  		Location locationB = new Location("");
  		locationB.setLatitude(loc2.latitude);
  		locationB.setLongitude(loc2.longitude);

  		// Distance in meters, as computed by Location.distanceTo.
  		float distance = locationA.distanceTo(locationB);
  		
  		return distance;
  	}
  	
  	// hide soft keyboard
  	
  	public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            try {
                // Without a focused view there is no window token, so nothing is hidden.
                if(activity.getCurrentFocus() != null)
                    inputMethodManager.hideSoftInputFromWindow(
                            activity.getCurrentFocus().getWindowToken(), 0);
            } catch (Exception e){
                // Logged only when debug is true.
                Utils.logI("No need to close soft keyboard, already closed");
            }
        }
    }
  	
  //check if permission is granted
  	public static boolean hasPermission(Context context, String permissionString) {
  		// Permissions are granted at install time below API 23, so only API 23 and later check at
  		// runtime.
  		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
  			if (context.checkSelfPermission(permissionString) != PackageManager.PERMISSION_GRANTED) {
                return false;
            } else {
  	            return true;
	        }
  		} // below API 23
  		return true;
	}
  	
  	//dp to px

    public static int dipToPx(Context context, int dip) {
        Resources resources = context.getResources();
        DisplayMetrics displaymetrics = resources.getDisplayMetrics();

        // Truncates toward zero: at density 2.75, 10 dp gives 27.5, returned as 27.
        int px = (int) (dip * displaymetrics.density);
        return px;
    }

    /**
     * Index i holds the numeral for i + 1, so roman[0] is "I" and roman[11] is "XII".
     */
    public static String[] roman = { "I", "II", "III", "IV", "V", "VI",
        "VII", "VIII", "IX", "X", "XI", "XII" };
    
}
