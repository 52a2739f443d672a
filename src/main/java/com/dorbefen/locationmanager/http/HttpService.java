/*
 * Uploads locally stored locations to the configured URL, one record or one batch per request, and
 * deletes each record once the server accepts it. One shared instance owns a Volley queue that
 * does not follow redirects, and it listens on EventBus for config changes. flush sets the busy
 * flag, and then schedulePost or scheduleBatchPost pulls records from the location DAO; each
 * success destroys the sent records and pulls again, until an empty pull calls finish, which hands
 * every synced record to the optional callback. A failure clears the busy flag and the collected
 * records, unlocks what was sent and reports the message.
 */
package com.dorbefen.locationmanager.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.SQLiteLocationDAO;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;
import com.dorbefen.locationmanager.util.JsonUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpService {
    private static final String TAG = HttpResponse._access$100(HttpResponse.isBusy(""));

    /**
     * volatile lets the unlocked null check in getInstance see an instance published by
     * getInstanceSynchronized.
     */
    private static volatile HttpService mInstance = null;

    /**
     * Always an application context, because the only constructor call passes
     * getApplicationContext().
     */
    private Context context;
    private RequestQueue queue;
    /**
     * Callback for the flush in progress; it is set by flush(TSSyncCallback) and set to null once
     * it has been told of success or failure.
     */
    private TSSyncCallback callback;
    /**
     * Records the server accepted during the current flush; finish copies them out, and
     * onRequestError empties them.
     */
    private List<LocationModel> syncedRecords = new ArrayList<>();

    /**
     * Stops flushes from overlapping; set in flush and cleared by finish or onRequestError.
     */
    private Boolean isBusy = false;

    /**
     * Double-checked locking: this fast path skips the lock once an instance exists, and the
     * synchronized method checks again so that two racing threads create only one instance.
     */
    public static HttpService getInstance(Context context) {
        if (mInstance == null) {
            mInstance = getInstanceSynchronized(context.getApplicationContext());
        }
        return mInstance;
    }

    private static synchronized HttpService getInstanceSynchronized(Context context) {
        if (mInstance == null) {
            mInstance = new HttpService(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Copies the headers from Settings into a string map for HttpRequest.getHeaders; null keys are
     * skipped, and a JSONException ends the loop but keeps the headers already copied.
     */
    public static Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        JSONObject configHeaders = Settings.getHeaders();
        Iterator<String> iterator = configHeaders.keys();

        try {
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (key != null) {
                    headers.put(key, configHeaders.getString(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return headers;
    }

    private HttpService(Context context) {
        super();
        this.context = context;
        queue = Volley.newRequestQueue(this.context, new HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                HttpURLConnection connection = super.createConnection(url);
                // Turns off automatic redirects, so a redirect reply is not followed to another
                // URL.
                connection.setInstanceFollowRedirects(false);
                return connection;
            }
        });
        // Subscribe to config-change events
        EventBus eventBus = EventBus.getDefault();
        // EventBus throws if the same subscriber registers twice, so registration is checked
        // first.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    /**
     * ASYNC mode runs this on an EventBus background thread, not on the poster's thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        // Goes on only when Settings.changed returns true for the string it is given; every other
        // config change is ignored.
        if (!Settings.changed(HttpResponse._access$100(HttpResponse.isBusy(""))))  { return; }
        if (Settings.getUrl().isEmpty())                  { return; }   // No URL configured.  Don't do anything.
        if (!Settings.getAutoSync())                      { return; }   // <- autoSync == false.  Don't do anything.
        if (!isNetworkAvailable())                        { return; }   // No network.  Don't do anything.

        // Runs a flush with no callback, so its outcome shows only through the posted HttpResponse
        // events and the DAO.
        flush();
    }

    /**
     * When busy, the new caller fails at once and the running flush keeps its own callback.
     * Otherwise the callback is stored and flush() is called, which can take the lock again
     * because both methods lock this instance.
     */
    public synchronized void flush(TSSyncCallback callback) {
        if (isBusy) {
            callback.onFailure("HttpService is busy");
            return;
        }
        this.callback = callback;
        this.flush();
    }

    public synchronized void flush() {
        if (isBusy) {
            TSLog.logger.info(TSLog.info(HttpResponse._access$100(HttpResponse.isBusy(""))));
            return;
        }
        TSLog.logger.debug(TSLog.header(HttpResponse._access$100(HttpResponse.isBusy(""))));

        // Set before any request is queued, so calls that arrive during the upload return early.
        isBusy = true;

        // Batch mode sends up to getMaxBatchSize records per request, and the other mode sends one
        // record per request.
        if (Settings.getBatchSync()) {
            scheduleBatchPost();
        } else {
            schedulePost();
        }
    }

    private void schedulePost() {
        // An empty store ends the flush at once through finish, so a waiting callback still gets
        // an empty list.
        LocationModel model = BackgroundGeolocation.getLocationDAO(context).first();
        if (model != null) {
            queue.add(createRequest(model));
        } else {
            finish();
        }
    }
    private void scheduleBatchPost() {
        // allWithLocking returns at most getMaxBatchSize records, and a failed request releases
        // them again with unlock.
        List<LocationModel> models = BackgroundGeolocation.getLocationDAO(context).allWithLocking(Settings.getMaxBatchSize());
        if (models.size() > 0) {
            queue.add(createBatchRequest(models));
        } else {
            finish();
        }
    }

    private JsonRequest createRequest(final LocationModel model) {
        TSLog.logger.info(TSLog.notice(HttpResponse._access$100(HttpResponse.isBusy("")) + model.getUUID()));

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                onRequestComplete(true, model);
            }
        };
        // onRequestError runs first, so the busy flag and callback are reset before the model is
        // unlocked.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onRequestError(error);
                onRequestComplete(false, model);
            }
        };

        try {
            Object json = model.getJson();
            String rootProperty  = Settings.getHttpRootProperty();
            JSONObject params = Settings.getParams();
            // When the root property equals the string from HttpResponse._access$100, the record
            // JSON is sent without a wrapper. Params are merged only into a JSONObject; for any
            // other JSON type they are left out and a warning is logged.
            if (rootProperty.equalsIgnoreCase(HttpResponse._access$100(HttpResponse.isBusy(""))))  {
                if (json instanceof JSONObject) {
                    if (params != null) {
                        json = JsonUtils.merge((JSONObject)json, params); // JSONObject + JSONObject
                    }
                } else {
                    if (params != null) {
                        // Not a JSONObject: params can't be merged into it.
                        TSLog.logger.warn(HttpResponse._access$100(HttpResponse.isBusy("")));
                    }
                }
            // Otherwise, wrap the payload under the root property
            } else {
                // Otherwise the record goes under rootProperty in a new object, and any params are
                // merged into that wrapper with JsonUtils.merge.
                JSONObject root = new JSONObject();
                root.put(rootProperty, json);
                json = (params != null) ? JsonUtils.merge(root, params) : root;
            }

            HttpRequest request = new HttpRequest(Settings.getHttpMethod(), Settings.getUrl(), json.toString(), responseListener, errorListener);
            // Replaces the URL tag set in the HttpRequest constructor with this service.
            request.setTag(this);
            return request;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when building the payload throws a JSONException.
        return null;
    }

    private HttpRequest createBatchRequest(final List<LocationModel> models) {
        TSLog.logger.info(TSLog.notice(HttpResponse._access$100(HttpResponse.isBusy(""))));

        // The array keeps the order in which allWithLocking returned the records.
        JSONArray json = new JSONArray();
        for (LocationModel model : models) {
            json.put(model.getJson());
        }
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                onRequestComplete(true, models) ;
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onRequestError(error);
                onRequestComplete(false, models);
            }
        };

        try {
            Object payload;
            JSONObject params = Settings.getParams();
            String rootProperty  = Settings.getHttpRootProperty();

            // A bare array body has no place for params, so in this branch they are left out and a
            // warning is logged.
            if (rootProperty.equalsIgnoreCase(HttpResponse._access$100(HttpResponse.isBusy("")))) {
                payload = json;
                if (params != null) {
                    // <-- JSONArray: params can't be merged into it.
                    TSLog.logger.warn(HttpResponse._access$100(HttpResponse.isBusy("")));
                }
            // Otherwise, wrap the payload under the root property
            } else {
                JSONObject root = new JSONObject();
                root.put(rootProperty, json);
                payload = (params != null) ? JsonUtils.merge(root, params) : root;
            }

            HttpRequest request = new HttpRequest(Settings.getHttpMethod(), Settings.getUrl(), payload.toString(), responseListener, errorListener);
            request.setTag(this);
            return request;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void finish() {
        // The list is copied before it is cleared so the callback keeps its records. The busy flag
        // is cleared before the callback runs, so the callback can start a new flush.
        List<LocationModel> responses = new ArrayList<LocationModel>(syncedRecords);
        syncedRecords.clear();
        isBusy = false;
        if (callback != null) {
            callback.onSuccess(responses);
            callback = null;
        }
    }

    public boolean isBusy() {
        return isBusy;
    }

    public boolean isNetworkAvailable() {
        // True only when an active network exists and reports itself connected;
        // getActiveNetworkInfo gives null when there is no network.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(HttpResponse._access$100(HttpResponse.isBusy("")));
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null) && activeNetworkInfo.isConnected();
    }

    /**
     * Example: five stored records and a batch size of 2 give batches of 2, 2 and 1. Each one
     * succeeds, the next pull is empty, and finish reports all five records.
     */
    private void onRequestComplete(Boolean success, List<LocationModel> models) {
        SQLiteLocationDAO locationDAO = BackgroundGeolocation.getLocationDAO(context);
        if (success) {
            for (LocationModel model : models) {
                syncedRecords.add(model);
            }
            // Records are deleted only after the server accepted them, and the next pull keeps the
            // loop going until a pull comes back empty.
            locationDAO.destroyAll(models);
            // Recurse with next batch.
            scheduleBatchPost();
        } else {
            // On failure the records stay stored and are unlocked for a later flush; nothing more
            // is scheduled, so the loop ends here.
            locationDAO.unlock(models);
        }
    }
    private void onRequestComplete(Boolean success, LocationModel model) {
        SQLiteLocationDAO locationDAO = BackgroundGeolocation.getLocationDAO(context);
        if (success) {
            syncedRecords.add(model);
            // Deleted only after the server accepted it; schedulePost then sends the next record,
            // or calls finish when none are left.
            locationDAO.destroy(model);
            // Recurse with next request.
            schedulePost();
        } else {
            // The record stays stored and unlocked, and with nothing scheduled the flush ends.
            locationDAO.unlock(model);
        }
    }
    private void onRequestError(VolleyError error) {
        // Clearing syncedRecords means records already deleted earlier in this flush are never
        // passed to a callback.
        isBusy = false;
        syncedRecords.clear();
        // The status stays 0 when Volley has no network response, as with a timeout or no
        // connection.
        int status = 0;
        byte[] data = null;
        String msg = error.getMessage();
        if (error.networkResponse != null) {
            status = error.networkResponse.statusCode;
            data = error.networkResponse.data;
        }

        // The response body is preferred, and the error message is used when there is no body
        // data.
        String response = (data != null) ? new String(data) : msg;
        HttpResponse httpResponse = new HttpResponse(status, response);

        // Keep a brief excerpt (first 500 chars) of the error response
        if (msg == null) {
            msg = httpResponse.responseText;
            // Example: a null message and a 1200-character body give the first 500 characters as
            // the failure message.
            if (httpResponse.responseText.length() > 500) {
                msg = httpResponse.responseText.substring(0, 500);
            }
        }

        // Posted for every failure, so EventBus listeners also hear of errors that had no HTTP
        // reply, with status 0.
        EventBus.getDefault().post(httpResponse);

        if (callback != null) {
            callback.onFailure(msg);
            callback = null;
        }

        TSLog.logger.debug(TSLog.warn(HttpResponse._access$100(HttpResponse.isBusy("")) + status + HttpResponse._access$100(HttpResponse.isBusy("")) + msg));
    }

    /**
     * Unregisters from EventBus, so later config changes no longer start flushes.
     */
    public void destroy() {
        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
    }
}
