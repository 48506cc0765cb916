package android.taxi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.taxi.fiscal.Invoice;
import android.taxi.fiscal.InvoiceItem;
import android.taxi.fiscal.InvoiceTaxItem;
import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.model.Model;
import android.taxi.service.NetCabService;
import android.taxi.util.settings.BaseSettings;
import android.taxi.util.settings.SettingsFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Jobs G (each print on each printer) and O (the HALE printer through the app), from the start: the driver on duty
 * pairs a printer by name and switches Bluetooth on; the Bluetooth device stand-in (stubs/device/device.py) plays
 * the printer; the driver's print requests reach the service as the invoice dialog sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintingJobsTest extends OnDuty {

    private final List<String> shown = new CopyOnWriteArrayList<String>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private Process device, register, furs;
    private volatile String reported;

    /**
     * The fiscal register and FURS stand-ins (stubs/fiscal) answer the register refresh of the driver's recovery: the
     * register and its product list, without which no invoice dialog opens.
     */
    @Override
    public void start() throws Exception {
        int registerPort = freePort(), fursPort = freePort();
        register = new ProcessBuilder("python3", "stubs/fiscal/fiscal_register.py", "" + registerPort).inheritIO().start();
        furs = new ProcessBuilder("python3", "stubs/fiscal/furs.py", "" + fursPort).inheritIO().start();
        SettingsFactory.getInstance(RuntimeEnvironment.getApplication());
        BaseSettings.fiscalRegisterHost = "http://localhost:" + registerPort + "/";
        BaseSettings.fursHost = "https://localhost:" + fursPort + "/";
        paced = true; // the devices answer in real time
        super.start();
        await(() -> Model.getFiscalRegister() != null && Model.getProductList() != null && !Model.getProductList().isEmpty());
    }


    /** The device stand-in plays the device paired with that name, on the port that it returns. */
    private int pair(String name, String... options) throws Exception {
        int port = freePort();
        plugIn(port, options);
        phone.command("pair " + name + " " + port);
        return port;
    }

    /** The device stand-in is switched on, listening on that port. */
    private void plugIn(int port, String... options) throws Exception {
        shown.clear();
        List<String> command = new ArrayList<String>(List.of("python3", "stubs/device/device.py", "--port", "" + port));
        command.addAll(List.of(options));
        device = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(device.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    shown.add(line);
                    if (line.startsWith("<< ") && line.contains(" bytes: ")) {
                        synchronized (received) {
                            for (String b : line.substring(line.indexOf(": ") + 2, line.indexOf(" | ")).split(" ")) {
                                received.write(Integer.parseInt(b, 16));
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        await(() -> shown.stream().anyMatch(l -> l.startsWith("listening")));
    }

    /** The driver switches Bluetooth on: the service looks for its device among the paired ones and connects. */
    private void switchBluetoothOn() throws Exception {
        for (int state : new int[] {BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON}) {
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        }
        await(() -> NetCabService.printService != null && NetCabService.printService.isPrinterConnected);
    }

    @After
    public void unpair() {
        if (device != null) device.destroy();
        register.destroy();
        furs.destroy();
        NetCabService.printService = null;
        Model.setFiscalRegister(null); // and with it the register of this test's fiscal stand-in
        Model.setProductList(null);
    }

    /* The order form, the day's statistics and the test page on the MPT-58 (its invoice: PrintServiceTest) */
    @Test
    public void mpt58PrintsOrderFormDailyStatisticsAndTestPage() throws Exception {
        pair("MPT58-LV");
        switchBluetoothOn();
        printsOrderFormDailyStatisticsAndTestPage("ISO-8859-2");
    }

    /* The same on the generic ESC/POS printer, its text in GBK */
    @Test
    public void escPosPrinterPrintsOrderFormDailyStatisticsAndTestPage() throws Exception {
        pair("RPP02N");
        switchBluetoothOn();
        printsOrderFormDailyStatisticsAndTestPage("GBK");
    }

    /* Through the app: the HALE MCT06 paired by name prints the order form, the day's statistics, the test page */
    @Test
    public void haleMct06PrintsOrderFormDailyStatisticsAndTestPage() throws Exception {
        pair("HALE-MCT06", "--hale");
        switchBluetoothOn();
        send(NetCabService.MSG_ORDER_FORM_PRINT, orderForm());
        await(() -> shown.contains("print| Izdal: Unit 77"));
        assertTrue(shown.contains("print| Testna ulica 1"));
        // in the charset of the firmware the printer reports (CZ0: ISO-8859-2)
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("print| Čakanje")));
        phone.command("menu action_invoice");
        shows("[btnTestPrint]");
        phone.command("tap btnTestPrint");
        await(() -> shown.contains("print| Test"));
        issueInvoice();
        await(() -> shown.contains("print| Racun st.:TAXI1-B1-1"));
        phone.command("tap ivDailyStatistics");
        shows("[btnShowDailyReportConfirm]");
        phone.command("tap btnShowDailyReportConfirm");
        await(() -> shown.contains("print| Dnevni promet st. 1"));
        phone.command("tap btnShowDailyReportCancel");
        phone.command("tap btnInvoiceCancel");
    }

    /* A ride on the HALE taximeter, its stored trip invoiced and printed */
    @Test
    public void aRideOnTheHaleTaximeterEndsWithItsInvoicePrinted() throws Exception {
        pair("HALE-MCT06", "--hale");
        switchBluetoothOn();
        haleRide("12.50");
        phone.command("tap btnInvoiceConfirm");
        await(() -> shown.stream().anyMatch(l -> l.startsWith("print| ZOI: ")));
        assertTrue(shown.contains("print| Racun st.:TAXI1-B1-1"));
        assertTrue(shown.stream().anyMatch(l -> l.matches("print\\| Za placilo +12\\.50")));
        phone.command("tap btnInvoiceCancel");
        await(() -> TaxiMeterInterface.getMeterStatus() == SetMeterStatus.MeterStatus.ForHire);
    }

    /** A ride on the HALE taximeter: the stored trip ends it, and the invoice dialog offers its fare. */
    private void haleRide(String fare) throws Exception {
        operator("status 2");
        await(() -> TaxiMeterInterface.getMeterStatus() == SetMeterStatus.MeterStatus.Hired);
        operator("status 3");
        await(() -> shown.contains("<< \\x04S (taxi status) -> 3"));
        operator("trip fare=" + fare + " km=4.2");
        operator("status 1");
        shows("[tvPreviewValue] " + fare);
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("<< \\x04T (stored trip) -> \\x01")));
    }

    /* The HALE device is switched off and on again; the phone loses the link, the toolkit finds the device
       again by itself, and the next ride's stored trip comes in */
    @Test
    public void theHaleTaximeterIsFoundAgainWhenItComesBack() throws Exception {
        int port = pair("HALE-MCT06", "--hale");
        switchBluetoothOn();
        device.destroy();
        java.time.Instant back = java.time.Instant.now().plusSeconds(10); // the device stays off a while
        await(() -> java.time.Instant.now().isAfter(back));
        plugIn(port, "--hale");
        haleRide("9.80");
    }

    /* For every printer: one paired while the driver is on duty is connected at the service's next sanity check */
    @Test
    public void aPrinterPairedOnDutyIsConnectedAtTheNextCheck() throws Exception {
        later(10);
        later(60); // the first check has found nothing paired
        pair("MPT58-LV");
        later(65);
        await(() -> NetCabService.printService != null && NetCabService.printService.isPrinterConnected);
    }

    /** The phone's clock goes on by that many seconds; the service's monitor, which looks once a real second, sees it. */
    private void later(int seconds) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Thread.sleep(1500);
        phone.step();
    }

    /* A ride on the iTaksi iPrint, a taximeter that prints; its invoice goes out as UTF-8 lines and the QR code's
       bitmap (its font commands are blank in this copy), and so does its test page */
    @Test
    public void aRideOnTheIPrintTaximeterEndsWithItsInvoicePrinted() throws Exception {
        pair("IPRINT-01");
        switchBluetoothOn();
        reports(0x31);
        await(() -> TaxiMeterInterface.getMeterStatus() == SetMeterStatus.MeterStatus.Hired);
        reports(0x32);
        // the trip: consecutive number, extras and total (cents), distance, trip number, two digits, date, start, end
        operator("\\x02\\x76\\x00\\x46" + "00000001" + "00000100" + "00001350" + "00000420" + "00000008" + "11"
                + "17122026" + "101500" + "104000" + "00000000" + "\\x00\\x00");
        await(() -> NetCabService.currentTaximeterTripRecord != null);
        reports(0x30);
        shows("[tvPreviewValue] 13.50");
        phone.command("tap btnInvoiceConfirm");
        await(() -> printed("UTF-8").contains("Izdal: Unit 77\n"));
        assertTrue(printed("UTF-8"), printed("UTF-8").contains("Racun st.:TAXI1-B1-1\n"));
        phone.command("tap btnTestPrint");
        await(() -> printed("UTF-8").endsWith("Test\n"));
        phone.command("tap btnInvoiceCancel");
        await(() -> TaxiMeterInterface.getMeterStatus() == SetMeterStatus.MeterStatus.ForHire);
    }

    /** The iPrint reports that status every second from now on, as a poll (blank in this copy) would ask it to. */
    private void reports(int status) {
        boolean first = reported == null;
        reported = "\\x02\\x77\\x00\\x01\\x" + Integer.toHexString(status) + "\\x00\\x00";
        if (!first) return;
        Thread meter = new Thread(() -> {
            try {
                for (; device.isAlive(); Thread.sleep(1000)) operator(reported);
            } catch (Exception ignored) {
            }
        });
        meter.setDaemon(true);
        meter.start();
    }

    private void printsOrderFormDailyStatisticsAndTestPage(String charset) throws Exception {
        send(NetCabService.MSG_ORDER_FORM_PRINT, orderForm());
        await(() -> printed(charset).contains("Izdal: Unit 77\n"));
        assertTrue(printed(charset), printed(charset).contains("Narocilnica st.: 7\nLjubljana, 17.12.2026 08:30\n"));
        // the driver opens the invoice dialog from the menu and prints its test page and the day's statistics
        phone.command("menu action_invoice");
        shows("[btnTestPrint]");
        phone.command("tap btnTestPrint");
        await(() -> printed(charset).endsWith("Test\n"));
        issueInvoice();
        await(() -> printed(charset).contains("Racun st.:TAXI1-B1-1\n"));
        phone.command("tap ivDailyStatistics");
        shows("[btnShowDailyReportConfirm]");
        phone.command("tap btnShowDailyReportConfirm");
        await(() -> printed(charset).contains("Dnevni promet st. 1\n") && printed(charset).contains("Skupaj                     15.00\n"));
        phone.command("tap btnShowDailyReportCancel");
        phone.command("tap btnInvoiceCancel");
    }

    /** The driver issues the day's first invoice, 15.00 for 5 km, in the invoice dialog: the day's statistics need one. */
    private void issueInvoice() throws Exception {
        phone.command("type etValue 15.00");
        phone.command("type etDistance 5");
        phone.command("tap btnInvoiceConfirm");
        shows("[tvPreviewValue] 15.00");
        phone.command("tap btnInvoiceConfirm");
    }

    /** The operator of the device stand-in types a line. */
    private synchronized void operator(String line) throws Exception {
        device.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        device.getOutputStream().flush();
    }

    private void send(int what, Bundle data) throws Exception {
        Message msg = Message.obtain(null, what);
        if (data != null) msg.setData(data);
        phone.messenger().send(msg);
    }

    private String printed(String charset) {
        synchronized (received) {
            return new String(received.toByteArray(), Charset.forName(charset));
        }
    }

    private static Bundle orderForm() {
        Bundle orderForm = new Bundle();
        orderForm.putParcelable("Invoice", invoice());
        return orderForm;
    }

    private static Invoice invoice() {
        Invoice invoice = new Invoice();
        invoice.invoiceNumber = 7;
        invoice.issueDateTime.set(2026, Calendar.DECEMBER, 17, 8, 30);
        invoice.items.add(new InvoiceItem(1, "Čakanje", BigDecimal.ONE, "", new BigDecimal("2.50"), "", new BigDecimal("2.50")));
        invoice.taxItems.add(new InvoiceTaxItem("9.5", new BigDecimal("2.28"), new BigDecimal("0.22")));
        invoice.value = new BigDecimal("2.50");
        invoice.documentType = 1;
        invoice.paymentType = 1; // an order form
        invoice.zoi = "a1b2c3";
        invoice.qrCodeString = "123456789012345678901234567890";
        return invoice;
    }
}
