/*
 * Parses a JSON reply whose "d" array holds driver dispatch type entries into the DispatchTypes
 * request's list. It checks that the opt-out flag is read and that the nested DispatchType object
 * is filled.
 */
package android.taxi.service.webservice.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DispatchTypesTest {

    @Test
    public void eachDriverDispatchTypeCarriesItsDispatchType() throws Exception {
        DispatchTypes request = new DispatchTypes();
        request.parseResponseFromJson(new JSONObject("{\"d\":[{\"IdDriverDispatchType\":7,\"IdDispatchType\":3,\"OptedOut\":true,"
                + "\"DriverMayOptOut\":true,\"DispatchType\":{\"Title\":\"Airport\"}}]}"));

        assertEquals(1, request.DriverDispatchTypes.size());
        assertTrue(request.DriverDispatchTypes.get(0).OptedOut);
        assertEquals("Airport", request.DriverDispatchTypes.get(0).DispatchType.Title);
        // DriverMayOptOut sits at the entry's level in the JSON but is read here from the nested
        // DispatchType, so the parser must carry it across.
        assertTrue(request.DriverDispatchTypes.get(0).DispatchType.DriverMayOptOut);
    }
}
