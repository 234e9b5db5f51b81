/*
 * Volley JSON request that logs its URL at error level and swaps in a custom retry policy as soon
 * as it is built.
 */
package pl.mm;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import pl.pririvik.base.Config;

public class MMJsonObjectRequest extends JsonObjectRequest {

	public MMJsonObjectRequest(int method, String url, JSONObject jsonRequest,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(method, url, jsonRequest, listener, errorListener);
		overrideDefaultTimeout();
		Utils.logE(url);
	}
	
	/**
	 * Uses two retries with multiplier 1.0. Volley's policy adds timeout times multiplier on each
	 * retry, so a timeout T gives attempts of T, 2T and 4T.
	 */
	private void overrideDefaultTimeout() {
		setRetryPolicy(new DefaultRetryPolicy(
                Config.VOLLEY_CUSTOM_SOCKET_TIMEOUT_MS,
                2,
                1.0f));
	}

}
