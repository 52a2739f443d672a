/*
 * Checks that LocationModel turns its stored text into a JSONObject, a JSONArray or null, and that
 * unlock and destroy are passed on to the LocationDAO given to its constructor.
 */
package com.dorbefen.locationmanager.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationModelTest {

    @Test
    public void parsesTheStoredJson() throws Exception {
        // No DAO is given, since parsing the stored text does not need the store.
        LocationModel object = new LocationModel(null, 1, "a", "2026-01-01T00:00:00.000Z", "{\"coords\":{\"latitude\":45.5}}");
        LocationModel array = new LocationModel(null, 2, "b", "2026-01-01T00:00:00.000Z", "[1,2]");
        LocationModel broken = new LocationModel(null, 3, "c", "2026-01-01T00:00:00.000Z", "latitude=45.5");

        assertEquals(45.5, ((JSONObject) object.getJson()).getJSONObject("coords").getDouble("latitude"), 0);
        assertEquals(2, ((JSONArray) array.getJson()).length());
        // Text that is neither an object nor an array gives null rather than throwing.
        assertNull(broken.getJson());
    }

    @Test
    public void unlockAndDestroyGoThroughTheStore() {
        final List<String> calls = new ArrayList<>();
        // The proxy answers every LocationDAO call with true and records the method name with the
        // UUID of the model passed first, so the order of calls shows up in calls.
        LocationDAO dao = (LocationDAO) Proxy.newProxyInstance(LocationDAO.class.getClassLoader(), new Class<?>[] {LocationDAO.class},
                (proxy, method, args) -> {
                    calls.add(method.getName() + " " + ((LocationModel) args[0]).getUUID());
                    return true;
                });
        LocationModel model = new LocationModel(dao, 1, "a", "2026-01-01T00:00:00.000Z", "{}");

        assertTrue(model.unlock());
        assertTrue(model.destroy());

        // After destroy returns, the model's destroyed field is true.
        assertTrue(model.destroyed);
        assertEquals("[unlock a, destroy a]", calls.toString());
    }
}
