/*
 * Checks that TemplateRenderer puts data values in place of each <%=key%> and leaves other text
 * alone, and that an unknown key throws IllegalArgumentException. It also checks that
 * JsonUtils.merge keeps the keys of both objects, with the second object's value winning.
 */
package com.dorbefen.locationmanager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;

public class UtilTest {

    @Test
    public void rendersEachKeyOfTheTemplate() throws Exception {
        HashMap<String, String> data = new HashMap<>();
        data.put("latitude", "45.5");
        data.put("longitude", "-73.6");
        data.put("a%b", "X");

        assertEquals("{\"lat\":45.5,\"lng\":-73.6} <b>", new TemplateRenderer("{\"lat\":<%=latitude%>,\"lng\":<%=longitude%>} <b>").render(data));
        // The key a%b holds a percent sign and is still matched whole, up to the closing %>.
        assertEquals("[X]", new TemplateRenderer("[<%=a%b%>]").render(data));
        assertThrows(IllegalArgumentException.class, () -> new TemplateRenderer("<%=speed%>").render(data));
    }

    @Test
    public void mergeKeepsBothObjectsTheSecondWinning() throws Exception {
        JSONObject merged = JsonUtils.merge(new JSONObject("{\"a\":1,\"b\":2}"), new JSONObject("{\"b\":3,\"c\":4}"));

        assertEquals("{\"a\":1,\"b\":3,\"c\":4}", merged.toString());
    }
}
