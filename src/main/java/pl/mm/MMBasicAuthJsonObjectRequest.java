/*
 * Volley JSON request that adds HTTP Basic credentials to every request. It hands Volley the form
 * parameters given at construction. The timeout and retry behaviour come from MMJsonObjectRequest.
 */
package pl.mm;

import android.util.Base64;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MMBasicAuthJsonObjectRequest extends MMJsonObjectRequest {

    private String mUserName;
    private String mPass;
    private Map<String, String> mParamsMap;

    public MMBasicAuthJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,
            String userName, String pass, Map<String, String> paramsMap) {
        super(method, url, jsonRequest, listener, errorListener);
        mUserName = userName;
        mPass = pass;
        mParamsMap = paramsMap;
    }

    @Override
    public Map<String, String> getHeaders() {
        // A fresh map holds only this header, so any default headers from the superclass are
        // dropped.
        Map<String, String> headers = new HashMap<String, String>();
        String creds = String.format("%s:%s", mUserName, mPass);
        // NO_WRAP keeps Base64 from adding a line break that would corrupt the header. For
        // example, user "a" and password "b" give "a:b", then "YTpi", then "Basic YTpi".
        String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
        headers.put("Authorization", auth);
        return headers;
    }

    @Override
    public Map<String, String> getParams() {
        // A null paramsMap throws here at toString.
        Utils.logD("Params" + mParamsMap.toString());
        return mParamsMap;
    }
}
