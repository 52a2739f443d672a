/*
 * Checks that HttpRequest turns each Volley NetworkResponse into a Volley Response and also posts
 * one HttpResponse per parse on the default EventBus. It also checks that the request headers are
 * the ones stored in the settings. The test instance subscribes before each test and unsubscribes
 * after it, so responses holds only the current test's posts, in parse order.
 */
package com.dorbefen.locationmanager.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.dorbefen.locationmanager.settings.Settings;
import com.dorbefen.tslocationmanager.BuildInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private final List<HttpResponse> responses = new ArrayList<>();

    @Subscribe
    public void onHttpResponse(HttpResponse response) { responses.add(response); }

    @Before
    public void setUp() {
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Builds a POST to the loopback address with body {} and null listeners, then calls
     * parseNetworkResponse directly, so no request reaches the network.
     */
    private static Response<JSONObject> parse(int status, String body) {
        HttpRequest request = new HttpRequest(Request.Method.POST, "http://127.0.0.1/locations", "{}", null, null);
        return request.parseNetworkResponse(new NetworkResponse(status, body.getBytes(), Collections.<String, String>emptyMap(), false));
    }

    @Test
    public void parsesTheResponseAndPostsIt() throws Exception {
        Response<JSONObject> created = parse(201, "{\"id\":7}");
        assertTrue(created.isSuccess());
        assertEquals(7, created.result.getInt("id"));
        assertTrue(parse(204, "").isSuccess());
        // A 401, or a 200 whose body is not JSON, still yields a successful Volley Response, while
        // 202 and 500 yield errors.
        assertTrue(parse(401, "denied").isSuccess());
        assertTrue(parse(200, "not json").isSuccess());
        assertFalse(parse(202, "").isSuccess());
        assertFalse(parse(500, "").isSuccess());

        assertEquals(6, responses.size());
        assertEquals(201, responses.get(0).status);
        assertEquals("{\"id\":7}", responses.get(0).responseText);
        // Parse order gives indexes 0 to 5 as 201, 204, 401, 200, 202 and 500, so
        // HttpResponse.isSuccess is expected true for 204 but false for 401 and 202, unlike the
        // Volley result for 401.
        assertTrue(responses.get(1).isSuccess());
        assertFalse(responses.get(2).isSuccess());
        assertFalse(responses.get(4).isSuccess());
    }

    @Test
    public void headersComeFromTheSettings() {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the stored headers are in place before Settings.isValid
        // is called; the header assertions below rely on that call.
        context.getSharedPreferences(BuildInfo.PACKAGE_NAME, Context.MODE_PRIVATE).edit()
                .putString("headers", "{\"Authorization\":\"Bearer abc\",\"X-Device\":\"7\"}").commit();
        Settings.isValid(context);

        HttpRequest request = new HttpRequest(Request.Method.POST, "http://127.0.0.1/locations", "{}", null, null);

        assertEquals("Bearer abc", request.getHeaders().get("Authorization"));
        assertEquals(2, HttpService.getHeaders().size());
    }
}
