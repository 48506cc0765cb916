package android.taxi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.taxi.host.AppHost;
import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.util.settings.BaseSettings;
import android.taxi.util.settings.SettingsFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Rides on a meter and with iPay, the taximeter protocols, the meter interface and the status icons: a meter that the phone has paired, played by the test, drives the ride. */
@RunWith(RobolectricTestRunner.class)
public class MeterJobsTest extends OnDuty {

    private Socket meter;
    private volatile String state; // what the meter keeps reporting, twice a second
    private int companyId = -1;

    @Override
    public void start() {
        // each test starts the app once the phone is paired with its meter
    }

    /**
     * The phone, already paired with a meter of that name played by the test, starts the app; the meter keeps
     * reporting its state (first that one), as the app drops a meter that is silent for 12 s.
     */
    private void startPaired(String name, String free) throws Exception {
        try (ServerSocket device = new ServerSocket(0)) {
            new AppHost().command("pair " + name + " " + device.getLocalPort());
            meter = device.accept();
            meter.setSoTimeout(20000);
        }
        state = free;
        Thread reporting = new Thread(() -> {
            try {
                for (; ; Thread.sleep(500)) meterSends(state);
            } catch (Exception closed) {
            }
        });
        reporting.setDaemon(true);
        reporting.start();
        paced = true; // the meter reports in real time
        // the app starts in a new process, where no meter state is left from the test before
        Field meterStatus = TaxiMeterInterface.class.getDeclaredField("meterStatus");
        meterStatus.setAccessible(true);
        meterStatus.set(null, SetMeterStatus.MeterStatus.Disabled);
        super.start();
    }

    /** The settings' company, before the app starts. */
    private void company(int id) {
        SettingsFactory.getInstance(RuntimeEnvironment.getApplication());
        companyId = BaseSettings.companyId;
        BaseSettings.companyId = id;
    }

    @After
    public void unpair() throws Exception {
        if (meter != null) meter.close();
        if (companyId >= 0) BaseSettings.companyId = companyId;
    }

    private synchronized void meterSends(String bytes) throws Exception {
        meter.getOutputStream().write(bytes.getBytes(StandardCharsets.ISO_8859_1));
        meter.getOutputStream().flush();
    }

    private String sentStartingWith(String prefix) throws Exception {
        await(() -> fromApp.stream().anyMatch(m -> m.startsWith(prefix)));
        return fromApp.stream().filter(m -> m.startsWith(prefix)).findFirst().get();
    }

    private void hiredIsReported(String name, String free, String hired) throws Exception {
        startPaired(name, free);
        state = hired;
        sent("$C" + DEVICE + ",M*");
    }

    @Test
    public void theMeterStartAndStopAreReported() throws Exception {
        startPaired("BROS1", "S;0\r");
        boolean fareDialog = BaseSettings.openTaxiFareDialogOnTaximeterForHireSignal;
        BaseSettings.openTaxiFareDialogOnTaximeterForHireSignal = false; // else the fare dialog takes the $D's place
        try {
            state = "Z;1;3.00\r";
            sent("$C" + DEVICE + ",M*");
            state = "S;0\r";
            sent("$D" + DEVICE + ",M*");
        } finally {
            BaseSettings.openTaxiFareDialogOnTaximeterForHireSignal = fareDialog;
        }
    }

    @Test
    public void theMetersForHireIsNotReportedWhileTheDriversManualRideRuns() throws Exception {
        startPaired("BROS1", "T;0\r"); // the meter's test message
        boolean fareDialog = BaseSettings.openTaxiFareDialogOnTaximeterForHireSignal;
        BaseSettings.openTaxiFareDialogOnTaximeterForHireSignal = false;
        try {
            phone.command("tap btnManual");
            sent("$J{msg:\"StreetPickupRequest\", imei:\"" + DEVICE + "\"}*");
            type("$J{\"msg\":\"StreetPickupResponse\",\"RequestGranted\":true}*");
            sent("$C" + DEVICE + ",R*");
            state = "S;0\r";
            await(() -> TaxiMeterInterface.getMeterStatus() == SetMeterStatus.MeterStatus.ForHire);
            type("$TEST||9*"); // a round trip after it
            sent("$TESTCOMPLETE||9*");
            assertFalse(fromApp.toString(), fromApp.contains("$D" + DEVICE + ",M*"));
        } finally {
            BaseSettings.openTaxiFareDialogOnTaximeterForHireSignal = fareDialog;
        }
    }

    @Test
    public void theMetersBillIsSentAsTheTripRecord() throws Exception {
        startPaired("BROS1", "S;0\r");
        state = "Z;1;3.00\r";
        sent("$C" + DEVICE + ",M*");
        meterSends("R;1;42;5.2;1.00;0.50;12.30;1.00;13.80\r");
        String trip = sentStartingWith("$TR" + DEVICE + "||13.80||");
        assertTrue(trip, trip.endsWith("||BROS1*"));
    }

    @Test
    public void theMetersDayTotalIsSentAsTheShiftRecord() throws Exception {
        startPaired("BROS1", "S;0\r");
        meterSends("U;120.50;300;150;12\r");
        sent("$SR" + DEVICE + "||-||-||-||-||-||12||-||300||150||-||-||-||-||-||-||120.50||-||-||-||-||BROS1*");
    }

    @Test
    public void theDriverEntersTheFareAndPaymentMethod() throws Exception {
        startPaired("BROS1", "S;0\r");
        state = "Z;1;3.00\r";
        sent("$C" + DEVICE + ",M*");
        state = "P;1;12.30\r";
        shows("[btnConfirm]");
        state = "S;0\r";
        phone.command("type etTaxiFareAmount 12.30");
        phone.command("tap popup_taxi_fare1");
        phone.command("tap btnConfirm");
        String trip = sentStartingWith("$TR" + DEVICE + "||12.3||");
        assertEquals(trip, "2", trip.split("\\|\\|")[3]); // cash
    }

    @Test
    public void aFarePopupThatTheMeterAsksForAgainClosesWithItsConfirmation() throws Exception {
        startPaired("BROS1", "S;0\r");
        boolean dataWhenDriving = BaseSettings.dataWhenDriving;
        BaseSettings.dataWhenDriving = false; // the popup is not opened twice
        try {
            type("$J{\"msg\":\"JobList\",\"jobs\":[{\"id_target\":123,\"address\":\"Slovenska 1\",\"lat\":46.05,\"lon\":14.5}]}*"
                    + "$J{\"msg\":\"State\",\"status\":3,\"requested_status\":0}*");
            state = "Z;1;3.00\r";
            sent("$C" + DEVICE + ",M*");
            state = "P;1;12.30\r";
            shows("[btnConfirm]");
            state = "S;0\r"; // for hire, which asks for the fare again in the meter's next report
            for (int i = 0; i < 40; i++, Thread.sleep(50)) phone.step();
            phone.command("type etTaxiFareAmount 12.30");
            phone.command("tap popup_taxi_fare1");
            phone.command("tap btnConfirm");
            shows("Payment finished?");
            phone.command("tap button1");
            await(() -> !phone.screen().contains("[btnConfirm]"));
        } finally {
            BaseSettings.dataWhenDriving = dataWhenDriving;
        }
    }

    @Test
    public void aClientWithAnEmailIsOfferedIPayAndTheDeclinedFareIsTakenInCash() throws Exception {
        // as on a plain start, the settings are loaded only once the activity object is built
        SettingsFactory.getInstance(RuntimeEnvironment.getApplication());
        BaseSettings.enableIPayRs = false;
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityPreCreated(Activity activity, Bundle state) { BaseSettings.enableIPayRs = true; }
            @Override public void onActivityCreated(Activity activity, Bundle state) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
        startPaired("BROS1", "S;0\r");
        type("$J{\"msg\":\"JobList\",\"jobs\":[{\"id_target\":123,\"address\":\"Slovenska 1\",\"lat\":46.05,\"lon\":14.5,"
                + "\"id_client\":5,\"customer_email\":\"client@localhost\"}]}*$J{\"msg\":\"State\",\"status\":3,\"requested_status\":0}*");
        state = "Z;1;3.00\r";
        sent("$C" + DEVICE + ",M*");
        state = "P;1;12.30\r";
        shows("[tvIPayCustomerEmail] client@localhost");
        state = "S;0\r";
        phone.command("type etIPayFare 12.30");
        phone.command("tap btnIPayPay");
        shows("[tvIPayStatus] Payment declined (05)");
        await(() -> atServer.stream().anyMatch(l -> l.startsWith("-- payment gateway log 1: ")
                && l.contains("\"IdTarget\": 123") && l.contains("\"PaymentAmount\": 12.3") && l.contains("\"ResponseCode\": \"05\"")));
        phone.command("tap btnIPayCash");
        String trip = sentStartingWith("$TR" + DEVICE + "||12.3||");
        assertEquals(trip, "2", trip.split("\\|\\|")[3]); // cash
    }

    @Test
    public void vouchersPayTheirPriceEachAndGoIntoTheTripRecordAsTheCoupon() throws Exception {
        startPaired("BROS1", "S;0\r");
        state = "Z;1;3.00\r";
        sent("$C" + DEVICE + ",M*");
        state = "P;1;12.30\r";
        shows("[btnConfirm]");
        state = "S;0\r";
        sentStartingWith("$TR" + DEVICE + "||0||"); // for hire: the software taximeter's record, the one the fare goes into
        phone.command("tap popup_taxi_fare4");
        for (String code : new String[] {"A1", "B2"}) {
            phone.command("type voucher " + code);
            phone.command("tap add_voucher");
        }
        shows("[etTaxiFareAmount] 9.2"); // a ride without a job: 4.60 a voucher
        phone.command("tap btnConfirm");
        String[] trip = sentStartingWith("$TR" + DEVICE + "||9.2||").split("\\|\\|");
        assertEquals("5", trip[3]);
        assertEquals("A1&&B2", trip[19]);
    }

    @Test
    public void netCabMeterIsAskedForItsStatus() throws Exception {
        hiredIsReported("NETCAB-1ABCDEFGHIJ", "AT12001000000 ", "AT12000000000 ");
        StringBuilder asked = new StringBuilder(); // the polls, and an OK after each status
        InputStream in = meter.getInputStream();
        for (int c; asked.indexOf("AT&1000") < 0 && (c = in.read()) >= 0; ) asked.append((char) c);
        assertTrue(asked.toString(), asked.indexOf("AT&1000") >= 0);
    }

    @Test
    public void typBT04MeterReportsHired() throws Exception {
        hiredIsReported("HC-05", "@", ">");
    }

    @Test
    public void interElektronikMeterReportsHired() throws Exception {
        hiredIsReported("TAXI1", "S", "Z");
    }

    @Test
    public void miniTaxV5EnglishMeterReportsHired() throws Exception {
        hiredIsReported("EMTAXI1", "S;0\r", "Z;1;3.00\r");
    }

    @Test
    public void miniTaxV5EnglishPlusPlusMeterReportsHired() throws Exception {
        company(680);
        hiredIsReported("EMTAXI1", "F\r\n", "O;1;3.00\r\n");
    }

    @Test
    public void iTaksiIPrintMeterReportsHired() throws Exception {
        hiredIsReported("ITAKSI1", "\u0002\u0077\u0000\u0001\u0030\u0000\u0000", "\u0002\u0077\u0000\u0001\u0031\u0000\u0000");
    }

    @Test
    public void halePrinterReportsHired() throws Exception {
        int port = freePort();
        Process hale = new ProcessBuilder("python3", "stubs/device/device.py", "--hale", "--port", "" + port).redirectErrorStream(true).start();
        try {
            for (long end = System.nanoTime() + 20_000_000_000L; ; Thread.sleep(100)) { // the stand-in opens its port
                try (Socket probe = new Socket("localhost", port)) {
                    break;
                } catch (java.net.ConnectException notYet) {
                    if (System.nanoTime() > end) throw notYet;
                }
            }
            new AppHost().command("pair HALE-MCT06 " + port);
            super.start();
            hale.getOutputStream().write("status 2\n".getBytes(StandardCharsets.US_ASCII));
            hale.getOutputStream().flush();
            sent("$C" + DEVICE + ",M*");
        } finally {
            hale.destroy();
        }
    }

    @Test
    public void theTripFareIsShownWithTheDiscount() throws Exception {
        SettingsFactory.getInstance(RuntimeEnvironment.getApplication());
        boolean fareReport = BaseSettings.enableTaxiFareReport;
        int discount = BaseSettings.tripFareDiscount;
        BaseSettings.enableTaxiFareReport = false; // the driver enters no fare: the meter's is shown
        BaseSettings.tripFareDiscount = 10;
        try {
            startPaired("BROS1", "S;0\r");
            state = "Z;1;3.00\r";
            sent("$C" + DEVICE + ",M*");
            meterSends("R;1;42;5.2;1.00;0.50;18.00;2.00;20.00\r");
            state = "P;1;20.00\r";
            shows("[finalPrice] 18.00 EUR");
            assertTrue(phone.screen(), phone.screen().contains("[discount] -10%\n[totalPrice] 20.00 EUR"));
            sentStartingWith("$TR" + DEVICE + "||18.0||");
        } finally {
            BaseSettings.enableTaxiFareReport = fareReport;
            BaseSettings.tripFareDiscount = discount;
        }
    }

    @Test
    public void theSoftwareMeterMeasuresTheHiredRide() throws Exception {
        startPaired("BROS1", "S;0\r");
        await(() -> { // the phone has a fix, once the service listens for one
            phone.command("gps 46.05 14.5");
            return fromApp.stream().anyMatch(m -> m.startsWith("$I"));
        });
        state = "Z;1;3.00\r";
        sent("$C" + DEVICE + ",M*");
        int hired = fromApp.size();
        for (int i = 1; i <= 10; i++) { // a kilometre to the north at 36 km/h
            phone.command("gps " + (46.05 + i * 0.0009) + " 14.5 36");
            phone.step();
        }
        state = "S;0\r";
        await(() -> fromApp.stream().skip(hired).anyMatch(m -> m.startsWith("$TR")));
        String[] trip = fromApp.stream().skip(hired).filter(m -> m.startsWith("$TR")).findFirst().get().split("\\|\\|");
        assertEquals("36.0", trip[6]); // the top speed
        assertEquals(1000, Integer.parseInt(trip[10]), 10); // the hired distance in metres
    }

    @Test
    public void theChargerTellsTheMeterStateInUsbMode() throws Exception {
        SettingsFactory.getInstance(RuntimeEnvironment.getApplication());
        int mode = BaseSettings.connectionMode;
        BaseSettings.connectionMode = 0; // the meter's hired and for-hire lines feed the phone's USB and AC charging
        try {
            super.start(); // the phone's battery is unplugged from its start
            phone.command("power usb");
            sent("$C" + DEVICE + ",M*");
            phone.command("power ac");
            await(() -> TaxiMeterInterface.getMeterStatus() == SetMeterStatus.MeterStatus.ForHire);
            phone.command("power none");
            await(() -> TaxiMeterInterface.getMeterStatus() == SetMeterStatus.MeterStatus.Disconnected); // after a minute unplugged
        } finally {
            BaseSettings.connectionMode = mode;
        }
    }

    @Test
    public void theStatusIconsShowTheConnectionAndTheHiredMeter() throws Exception {
        startPaired("BROS1", "S;0\r");
        state = "Z;1;3.00\r";
        await(() -> "Taximeter: hired".equals(String.valueOf(phone.view("status_taximeter").getContentDescription())));
        assertEquals("Connected", String.valueOf(phone.view("status_connection").getContentDescription()));
    }
}
