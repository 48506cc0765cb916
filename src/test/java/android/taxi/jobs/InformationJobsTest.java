/*
 * Robolectric tests of the menu's information screens. They cover trip history, the drivers
 * online, the driver map, fuel refills, recent orders, and the help and about dialogs. Each test
 * opens a menu item, checks the request the app sends, types the server's answer, and then reads
 * the screen dump, a view, or the list of lines the app sent. No test calls fix(), so these
 * screens work from the plain on-duty start.
 */
package android.taxi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.robolectric.RobolectricTestRunner;

/** The information screens, from the start. */
@RunWith(RobolectricTestRunner.class)
public class InformationJobsTest extends OnDuty {

    @Test
    public void tripHistoryListsTheShiftsTripsAndSumsTheirFares() throws Exception {
        phone.command("menu action_trip_info");
        sent("$TS" + DEVICE + "*");
        // Trips are split by "||" and fields by "&&", and the fares use decimal commas. The total
        // is 14,30 + 22,70 + 8,00 = 45.00, shown with a point.
        type("$TS2026-12-17 09:10&&14,30&&1&&T1||2026-12-17 09:40&&22,70&&2&&T2||2026-12-17 10:05&&8,00&&3&&T3*");
        shows("[tvTripFare] 22,70");
        assertTrue(phone.screen().contains("[tvTripFare] 14,30"));
        // The trailing "\n" pins the whole value, so a longer number cannot match.
        assertTrue(phone.screen().contains("[tvTotalFare] 45.00\n"));
    }

    @Test
    public void driverListShowsTheUnitsOnline() throws Exception {
        phone.command("menu action_driver_info");
        sent("$BA" + DEVICE + "*");
        // Two drivers are listed and both count as active. The second one's unit "-" is shown as
        // -1.
        type("$BA12&&Ana&&Novak&&0&&1&&2026-12-17 08:00||-&&Bor&&Kos&&1&&-&&2026-12-17 07:00*");
        shows("[tvDriverActive] 2");
        assertTrue(phone.screen().contains("[tvDriverListUnitId] 12\n[tvDriverListUnitId] -1\n"));
    }

    @Test
    public void driverMapShowsTheUnitsWhereTheServerPutsThem() throws Exception {
        phone.command("menu action_map_driver_info");
        sent("$J{msg:\"DriverMapDataRequest\",imei:\"" + DEVICE + "\"}*");
        type("$J{\"msg\":\"DriverMapDataResponse\",\"units\":[{\"UnitCode\":\"12\",\"Lat\":46.05,\"Lon\":14.5,\"Status\":\"1\",\"Position\":false}]}*");
        MapView map = (MapView) phone.view("mapView");
        // The markers are only added once the response has been handled, so the test waits for the
        // first overlay before casting it.
        await(() -> !map.getOverlays().isEmpty());
        ItemizedOverlayWithFocus<?> taxis = (ItemizedOverlayWithFocus<?>) map.getOverlays().get(0);
        assertEquals("12", taxis.getItem(0).getTitle());
        assertEquals(46.05, taxis.getItem(0).getPoint().getLatitude(), 1e-6);
    }

    @Test
    public void aFuelRefillIsReportedWithTheTypeTheServerListed() throws Exception {
        phone.command("menu action_fuel_report");
        sent("$FP*");
        type("$J{\"msg\":\"FuelTypeList\",\"types\":[{\"id\":2,\"title\":\"Diesel\",\"price\":1.45}]}*");
        shows("Diesel");
        phone.command("type etAmount 40");
        phone.command("type etTotalDistance 12345");
        phone.command("tap btnConfirm");
        sent("$J{\"imei\":\"" + DEVICE + "\",\"msg\":\"FuelRefill\",\"fuel_type\":2,\"fuel_amount\":40,\"total_distance\":12345}*");
    }

    @Test
    public void aRefillIsPricedByItsTypeAndGoesOutOnlyWithTheMileage() throws Exception {
        phone.command("menu action_fuel_report");
        type("$J{\"msg\":\"FuelTypeList\",\"types\":[{\"id\":2,\"title\":\"Diesel\",\"price\":1.45}]}*");
        shows("Diesel");
        phone.command("type etAmount 40");
        // The value is price times amount: 1.45 × 40 = 58.00.
        assertTrue(phone.screen().contains("[tvPrice] 1.45\n") && phone.screen().contains("[tvValue] 58.00\n"));
        // Without a mileage the confirm tap must keep the dialog open and send nothing.
        phone.command("tap btnConfirm"); // no mileage: the dialog stays and nothing goes out
        phone.command("type etTotalDistance 12345");
        phone.command("tap btnConfirm");
        await(() -> fromApp.stream().anyMatch(m -> m.contains("\"total_distance\":12345")));
        // Exactly one FuelRefill line proves that the first tap sent nothing.
        assertEquals(1, fromApp.stream().filter(m -> m.contains("FuelRefill")).count());
    }

    @Test
    public void lastOrdersListTheServersOrders() throws Exception {
        phone.command("menu action_last_orders_list");
        sent("$RO*");
        type("$RO10:15&&1001&&Slovenska cesta 1&&Ana&&2026-12-17 10:00:00&&2&&Remark*");
        shows("Slovenska cesta 1");
        phone.command("tap btnClose"); // an open list asks again after 15 s, a closed one no more
        // 400 steps at the 50 ms per step implied in AuctionJobsTest are 20 s, more than the 15 s
        // repeat time.
        for (int i = 0; i < 400; i++) phone.step();
        phone.command("menu action_zone_info");
        // The zone request shows that the app has handled input after the wait, before the "$RO*"
        // requests are counted.
        sent("$J{msg:\"ZoneInfoRequest\", imei:\"" + DEVICE + "\"}*");
        assertEquals(1, fromApp.stream().filter("$RO*"::equals).count());
    }

    @Test
    public void helpAndAboutShow() throws Exception {
        phone.command("menu action_help");
        shows("Close");
        phone.command("tap llHelpPopupClose");
        await(() -> !phone.screen().contains("Close"));
        phone.command("menu action_about");
        shows("[tvAboutCompany] " + DEVICE);
        assertTrue(phone.screen().contains("[aboutDialogVersion] 1.3.496;update"));
    }
}
