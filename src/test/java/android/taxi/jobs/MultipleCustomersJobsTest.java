/*
 * Tests several customers riding in one car, with enableMultipleCustomerPerVehicle forced on in
 * start and restored after each test. JOB1 and JOB2 are JSON job entries fed in JobList frames;
 * their status is edited by string replace to move a customer between ride states. The helpers
 * row, endRide and rideEnded wait on the customers' list and on the end-ride frame. With them, the
 * tests follow two street-pickup customers to separate fares, change one destination, and report a
 * customer who is missing.
 */
package android.taxi.jobs;

import static org.junit.Assert.assertFalse;

import android.taxi.R;
import android.taxi.util.settings.BaseSettings;
import android.taxi.util.settings.SettingsFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Several customers per car: the values set enable_multiple_customers_per_vehicle off, another company's build on. */
@RunWith(RobolectricTestRunner.class)
public class MultipleCustomersJobsTest extends OnDuty {

    /**
     * First customer's job, id 201, customer number 1. Tests replace "status":3 with "status":2
     * for the state before the ride starts: the first test feeds 2 before the start-ride request
     * and 3 after it.
     */
    static final String JOB1 = "{\"id_target\":201,\"address\":\"Slovenska 1\",\"lat\":46.05,\"lon\":14.5,\"status\":3,"
            + "\"targetVehicleCustomerNum\":1,\"dispatch_at\":\"2026-12-17 10:00:00\"}";
    /**
     * Second customer's job, id 202, customer number 2, dispatched one second after JOB1.
     */
    static final String JOB2 = "{\"id_target\":202,\"address\":\"Celovska 5\",\"lat\":46.05,\"lon\":14.5,\"status\":3,"
            + "\"targetVehicleCustomerNum\":2,\"dispatch_at\":\"2026-12-17 10:00:01\"}";

    /**
     * Saved value of the static flag, written back by restore.
     */
    private boolean multiple;

    @Override
    public void start() throws Exception {
        // Builds the settings instance before the flag is saved and overridden, so both act on
        // loaded settings.
        SettingsFactory.getInstance(RuntimeEnvironment.getApplication());
        multiple = BaseSettings.enableMultipleCustomerPerVehicle;
        BaseSettings.enableMultipleCustomerPerVehicle = true;
        super.start();
    }

    @After
    public void restore() {
        BaseSettings.enableMultipleCustomerPerVehicle = multiple;
    }

    /** The first row of the customers' list, once it shows that customer. */
    private View row(String customer) throws Exception {
        // Polls until the list's first child exists and its customer number equals the given one;
        // getChildAt(0) is null while no row is laid out.
        await(() -> {
            View first = ((ListView) phone.view("lvMultipleCustomers")).getChildAt(0);
            return first != null && ((TextView) first.findViewById(R.id.tvCustomerNumber)).getText().toString().equals(customer);
        });
        // The row is fetched again here because the polling lambda returns only a boolean, not the
        // view it found.
        return ((ListView) phone.view("lvMultipleCustomers")).getChildAt(0);
    }

    /** The driver ends the ride of that customer, who is aboard, from the row's details, with that fare paid in cash. */
    private void endRide(String customer, String address, String fare) throws Exception {
        // Waits for the start-ride control to be disabled, which the test takes as the customer
        // being aboard, before opening the details by long click.
        await(() -> !row(customer).findViewById(R.id.llStartRide).isEnabled());
        row(customer).performLongClick();
        shows("[tvJobAddress] " + address);
        phone.command("tap llEndRide");
        enter("etTaxiFareAmount", fare);
        // popup_taxi_fare1 is the choice that rideEnded expects to see as paymentType "2" in the
        // end-ride frame.
        phone.command("tap popup_taxi_fare1");
        phone.command("tap btnConfirm");
    }

    private void rideEnded(String id, String fare) throws Exception {
        // Matches only the frame's start, up to the fare, and its end, with payment type and id;
        // the fields in between go unchecked. The fare is compared as the app formats it: "25.40"
        // typed is sent as "25.4", and "31,50" as "31.5".
        await(() -> fromApp.stream().anyMatch(m -> m.startsWith("$J{msg:\"MultipleCustomersEndRideRequest\", imei:\"" + DEVICE
                + "\", TripRecord:{\"fare\":\"" + fare + "\",") && m.endsWith("\"paymentType\":\"2\",\"idTarget\":\"" + id + "\"}, IdTarget:\"" + id + "\"}*")));
    }

    @Test
    public void twoCustomersPickedUpOnTheStreetEachPayTheirOwnRide() throws Exception {
        fix();
        phone.command("tap btnManual");
        shows("[rb2] 2");
        phone.command("tap rb2");
        phone.command("tap button1");
        // With no destination chosen, the request carries "null" and 0.0 coordinates.
        sent("$J{msg:\"StreetPickupMultipleCustomersRequest\", imei:\"" + DEVICE
                + "\", NumberOfCustomers:\"2\", DestinationAddress:\"null\", DestinationLat:\"0.0\", DestinationLon:\"0.0\"}*");
        // The response and the JobList go in one type call as two concatenated frames; JOB1 keeps
        // status 2 until the start-ride response.
        type("$J{\"msg\":\"StreetPickupMultipleCustomersResponse\",\"RequestGranted\":true}*"
                + "$J{\"msg\":\"JobList\",\"jobs\":[" + JOB1.replace("\"status\":3", "\"status\":2") + "," + JOB2 + "]}*");
        row("1").findViewById(R.id.llStartRide).performClick();
        sent("$J{msg:\"MultipleCustomersStartRideRequest\", imei:\"" + DEVICE + "\", IdTarget:\"201\"}*");
        shows("[tvDistanceToCustomer] 0.00 km"); // the phone is at the customer
        type("$J{\"msg\":\"MultipleCustomersStartRideResponse\",\"RequestGranted\":true}*"
                + "$J{\"msg\":\"JobList\",\"jobs\":[" + JOB1 + "," + JOB2 + "]}*");

        endRide("1", "Slovenska 1", "12");
        // The fare of 12 is refused with a toast that mentions 20, and the next line checks that
        // no end-ride request went out; 25.40 is then accepted.
        await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("20")); // the lowest fare
        assertFalse(fromApp.toString(), fromApp.stream().anyMatch(m -> m.contains("MultipleCustomersEndRideRequest")));
        enter("etTaxiFareAmount", "25.40");
        phone.command("tap btnConfirm");
        rideEnded("201", "25.4");
        type("$J{\"msg\":\"MultipleCustomersEndRideResponse\",\"RequestGranted\":true}*$J{\"msg\":\"JobList\",\"jobs\":[" + JOB2 + "]}*");

        row("2").performLongClick(); // the second customer goes elsewhere
        shows("[tvJobAddress] Celovska 5");
        phone.command("tap llChangeDestination");
        enter("actvAddress", "dunajska");
        shows("Dunajska cesta 18, Ljubljana");
        ((ViewGroup) phone.view("listView1")).getChildAt(0).findViewById(1000).performClick();
        phone.command("tap btnConfirm");
        sent("$J{msg:\"MultipleCustomersChangeDestinationRequest\", imei:\"" + DEVICE + "\", IdTarget:\"202\", "
                + "DestinationAddress:\"Dunajska cesta 18, Ljubljana\", DestinationLat:\"46.0619\", DestinationLon:\"14.5087\"}*");
        // The fare is typed with a decimal comma and is sent with a point, as rideEnded checks.
        endRide("2", "Celovska 5", "31,50");
        rideEnded("202", "31.5");
    }

    @Test
    public void aDriverReportsACustomerWhoIsNotThere() throws Exception {
        long delay = BaseSettings.cancelCustomerButtonDelay;
        BaseSettings.cancelCustomerButtonDelay = 0; // else the report opens a minute past the arrival estimate
        try {
            type("$J{\"msg\":\"JobList\",\"jobs\":[" + JOB1.replace("\"status\":3", "\"status\":2") + "]}*");
            View row = row("1");
            // Opens the details and, if llNoCustomer is not yet enabled, closes them and tries
            // again, so the button's state is checked afresh on each opening.
            await(() -> {
                row.performLongClick();
                shows("[tvJobAddress] Slovenska 1");
                if (phone.view("llNoCustomer").isEnabled()) return true;
                phone.command("tap btnClose");
                return false;
            });
            phone.command("tap llNoCustomer");
            shows("[button1]");
            phone.command("tap button1");
            sent("$J{msg:\"MultipleCustomersNoCustomerRequest\", imei:\"" + DEVICE + "\", IdTarget:\"201\"}*");
        } finally {
            // Restored in finally, so a failing test does not leave the delay at zero for later
            // tests.
            BaseSettings.cancelCustomerButtonDelay = delay;
        }
    }
}
