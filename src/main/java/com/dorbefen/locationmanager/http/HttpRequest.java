/*
 * Builds the Volley request that carries stored locations, with its timeout from Settings and its
 * headers from HttpService. Each response that gets parsed is wrapped in an HttpResponse and
 * posted on the default EventBus before the listeners run. A failure, as judged by
 * HttpResponse.isSuccess and not a 401, becomes a VolleyError. Successes and 401 replies become a
 * JSONObject for the response listener.
 */
package com.dorbefen.locationmanager.http;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.net.HttpURLConnection;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest extends JsonRequest {

    private static final String TAG = HttpResponse._access$100(HttpResponse.isBusy(""));

    public HttpRequest(int method, String url, String requestBody,  Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
        // Only the timeout comes from Settings; the retry count and backoff multiplier keep
        // Volley's defaults.
        setRetryPolicy(new DefaultRetryPolicy(Settings.getHttpTimeout(), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag is the URL by default, but HttpService overwrites it with itself after
        // construction.
        setTag(url);
    }

    /**
     * Posts the HttpResponse on the EventBus so that client code can listen for it.
     */
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        TSLog.logger.info(TSLog.notice(HttpResponse._access$100(HttpResponse.isBusy("")) + response.statusCode));
        // Body bytes are decoded with the platform default charset, and a null body becomes an
        // empty string.
        String body = (response.data != null) ? new String(response.data) : "";
        HttpResponse httpResponse = new HttpResponse(response.statusCode, body);

        // Posted for every parsed status, failures included, so subscribers see each reply before
        // the listeners are called.
        EventBus.getDefault().post(httpResponse);

        // A 401 reply takes the success branch, so the listener gets an object rather than an
        // error.
        if (!httpResponse.isSuccess() && (response.statusCode != HttpURLConnection.HTTP_UNAUTHORIZED)) {
            // Failed request: return an error.
            if (httpResponse.responseText != null) {
                TSLog.logger.warn(TSLog.warn(HttpResponse._access$100(HttpResponse.isBusy("")) + httpResponse.responseText));
                return Response.error(new VolleyError(HttpResponse._access$100(HttpResponse.isBusy("")) + response.statusCode));
            } else {
                // No response text
                return Response.error(new VolleyError(HttpResponse._access$100(HttpResponse.isBusy(""))));
            }
        } else {
            // Success (or 401)
            JSONObject result = new JSONObject();
            // An empty or non-JSON body gives an empty JSONObject and does not fail the request.
            if (httpResponse.responseText != null && httpResponse.responseText.length() > 0) {
                try {
                    result = new JSONObject(httpResponse.responseText);
                } catch (JSONException e) {
                    // Response body is not JSON
                    TSLog.logger.debug(TSLog.info(HttpResponse._access$100(HttpResponse.isBusy(""))));
                }
            }
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        // Headers are rebuilt from Settings on each call, so a header change applies to requests
        // built later.
        return HttpService.getHeaders();
    }
}
