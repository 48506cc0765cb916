/*
 * Runs the fiscal invoicing flow end to end against two Python servers from stubs/fiscal, launched
 * once per class on free ports: the register over HTTP and FURS over HTTPS. Before each test,
 * BaseSettings is pointed at them, a fresh Android id is set and a new NetCabService is created,
 * so every test starts as a new device. Invoices are issued through InvoiceDialog with a Messenger
 * as printer, so each print request lands in printed; issue, dialog and printedInvoice wrap that
 * round trip. waitFor bridges background work by advancing the main looper and sleeping in turn.
 */
package android.taxi.fiscal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.taxi.R;
import android.taxi.dialog.InvoiceDialog;
import android.taxi.model.Model;
import android.taxi.service.NetCabService;
import android.taxi.util.settings.BaseSettings;
import android.taxi.util.settings.SettingsFactory;
import android.widget.EditText;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The fiscal jobs through NetCabService and InvoiceDialog, against the two stand-ins of
 * stubs/fiscal; the service's messages to the printers are caught.
 */
@RunWith(RobolectricTestRunner.class)
public class FiscalJobsTest {

    private static Process register, furs;
    private static String registerHost, fursHost;
    /**
     * Each message is copied with Message.obtain, because the looper recycles the original once
     * the handler returns.
     */
    private final List<Message> printed = new ArrayList<>();
    private final Messenger printer = new Messenger(new Handler(Looper.getMainLooper(), m -> printed.add(Message.obtain(m))));
    private Activity activity;
    private NetCabService service;
    /**
     * The InvoiceDialog currently shown, kept so that dialog() and closeDialog() can dismiss it.
     */
    private InvoiceDialog open;

    @BeforeClass
    public static void startStandIns() throws Exception {
        // Both ports are chosen before either script starts. Each script gets its port as its only
        // argument.
        int registerPort = freePort(), fursPort = freePort();
        register = start("stubs/fiscal/fiscal_register.py", registerPort);
        furs = start("stubs/fiscal/furs.py", fursPort);
        registerHost = "http://localhost:" + registerPort + "/";
        fursHost = "https://localhost:" + fursPort + "/";
    }

    @AfterClass
    public static void stopStandIns() {
        // destroy ends both python3 processes so they stop listening once the class is done.
        register.destroy();
        furs.destroy();
    }

    /* As a login starts it: a new device's register and its products */
    @Before
    public void login() {
        // A bare Activity serves as the context for the settings, the content resolver and the
        // dialogs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SettingsFactory.getInstance(activity);
        // These static fields point the service at the two local servers and enable both the
        // fiscal register and offline mode; offlineInvoiceIsPushedOnReconnect relies on offline
        // mode.
        BaseSettings.fiscalRegisterHost = registerHost;
        BaseSettings.fursHost = fursHost;
        BaseSettings.enableFiscalRegister = true;
        BaseSettings.enableFiscalOfflineMode = true;
        BaseSettings.enableImr = false; // the push-to-talk app can't be bound here
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // mkdirs returns false without throwing when the directory already exists from an earlier
        // test.
        new File(Environment.getExternalStorageDirectory(), "AndroidTaxi/log").mkdirs();
        // A random Android id per test makes each login a new device. Invoice numbers start at 1
        // in every test only because of this, as the tests expect.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
        Model.setUnitIdFiscalLogin("22");
        // The service is only created, not started. Its register and product list are fetched by
        // calling onRefreshFiscalRegister directly.
        service = Robolectric.buildService(NetCabService.class).create().get();
        service.onRefreshFiscalRegister();
    }

    @After
    public void closeDialog() {
        // Robolectric never destroys a service built with create() alone, so onDestroy is called
        // by hand before the next login builds another.
        if (open != null) open.dismiss();
        service.onDestroy();
    }

    @Test
    public void registerAndProductsAreLoaded() {
        // These asserts run without waitFor. They therefore rely on login's
        // onRefreshFiscalRegister having filled Model before it returned.
        assertEquals(service.getAndroidId(), Model.getFiscalRegister().IMEI);
        assertEquals(1001, Model.getFiscalRegister().RegisterCertificateSerial);
        assertEquals(12, Model.getProductList().size());
        assertEquals(new BigDecimal("1.50"), Model.getProductList().get(1).price);
    }

    @Test
    public void premiseIsRegisteredAtFurs() {
        // The first wait needs the validation flag in Model. The second refetches the register on
        // every poll and needs the flag to survive that refetch.
        waitFor(() -> Model.getFiscalRegister().BusinessPremiseIsValidated);
        waitFor(() -> {
            service.onRefreshFiscalRegister();
            return Model.getFiscalRegister().BusinessPremiseIsValidated;
        });
    }

    @Test
    public void invoiceIsIssuedWithEorZoiAndQrCode() {
        // Expected shapes: the EOR is 36 characters of lowercase hex and dashes, the ZOI 32
        // characters and the QR string 60. The next invoice from the same device must get number
        // 2.
        Invoice invoice = issue("20.00");
        assertEquals(1, invoice.invoiceNumber);
        assertTrue(invoice.eor.matches("[0-9a-f-]{36}"));
        assertEquals(32, invoice.zoi.length());
        assertEquals(60, invoice.qrCodeString.length());
        assertEquals(2, issue("10.00").invoiceNumber);
    }

    @Test
    public void duplicateOfAnInvoiceByItsNumber() {
        // A dialog with value 0 is opened only to reach the duplicate search for invoice 1.
        Invoice invoice = issue("20.00");
        InvoiceDialog dialog = dialog("0");
        ((EditText) dialog.findViewById(R.id.etInvoiceId)).setText("1");
        dialog.findViewById(R.id.llConfirmDuplicate).performClick();
        ViewGroup found = dialog.findViewById(R.id.llDuplicateData);
        // Search results arrive asynchronously as rows in llDuplicateData. The second child of the
        // first row is clicked to print that invoice again.
        waitFor(() -> found.getChildCount() > 0);
        ((ViewGroup) found.getChildAt(0)).getChildAt(1).performClick();
        Invoice duplicate = printedInvoice(NetCabService.MSG_INVOICING_PRINT);
        // The duplicate keeps the original EOR and carries duplicate number 1.
        assertEquals(invoice.eor, duplicate.eor);
        assertEquals(1, duplicate.duplicateConsecutiveNumber);
    }

    @Test
    public void dailyStatisticsArePrintedAndReset() {
        issue("20.00");
        issue("12.50");
        InvoiceDialog dialog = dialog("0");
        dialog.findViewById(R.id.ivDailyStatistics).performClick();
        RecyclerView list = dialog.findViewById(R.id.rvDuplicates);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getItemCount());
        // The first report printed for this device has ConsecutiveNumber 1.
        dialog.findViewById(R.id.btnShowDailyReportConfirm).performClick();
        waitFor(() -> !printed.isEmpty());
        assertEquals(1, printed.get(0).getData().getInt("ConsecutiveNumber"));

        // Ending the day goes through a confirmation dialog, and its toast shows that the answer
        // arrived. The report printed afterwards has ConsecutiveNumber 2 and an empty Invoices
        // list, so closing the day both advanced the counter and cleared the day's invoices.
        dialog.findViewById(R.id.btnShowDailyReportEnd).performClick();
        dialog.findViewById(R.id.btnConfirmDialogConfirm).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        dialog.findViewById(R.id.btnShowDailyReportConfirm).performClick();
        waitFor(() -> printed.size() > 1);
        assertEquals(2, printed.get(1).getData().getInt("ConsecutiveNumber"));
        assertEquals(0, printed.get(1).getData().getParcelableArrayList("Invoices").size());
    }

    /* The register can't be reached, the invoice is printed from the offline numbering, then pushed */
    @Test
    public void offlineInvoiceIsPushedOnReconnect() throws Exception {
        issue("20.00");
        // A freshly freed port has nothing listening, so the register cannot be reached. The
        // invoice is still numbered 2 from offline numbering, but it has no EOR and an error
        // message is set.
        BaseSettings.fiscalRegisterHost = "http://localhost:" + freePort() + "/";
        Invoice offline = issue("15.00");
        assertEquals(2, offline.invoiceNumber);
        assertNull(offline.eor);
        assertNotNull(FiscalRegisterService.ErrorMessage);

        BaseSettings.fiscalRegisterHost = registerHost;
        // After the host is restored and the register refreshed, the next invoice gets 3, so the
        // offline number 2 is not handed out again.
        service.onRefreshFiscalRegister();
        assertEquals(3, issue("10.00").invoiceNumber);
    }

    @Test
    public void echoFromFursIsShown() {
        // A long click on the test print button asks FURS for an echo. The toast shows the JSON
        // answer exactly as received.
        dialog("0").findViewById(R.id.btnTestPrint).performLongClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("{\"EchoResponse\":\"test1\"}", ShadowToast.getTextOfLatestToast());
    }

    /* The invoice as a meter's trip opens it: an agreed price paid in cash (payment type 2) */
    private Invoice issue(String value) {
        // Confirming in the dialog sends the print message. printed is then cleared, so the next
        // printedInvoice reads that call's own message at index 0.
        dialog(value).findViewById(R.id.btnInvoiceConfirm).performClick();
        Invoice invoice = printedInvoice(NetCabService.MSG_INVOICING_PRINT);
        printed.clear();
        return invoice;
    }

    private InvoiceDialog dialog(String value) {
        Invoice invoice = new Invoice();
        // value and amount share one BigDecimal. The single item has quantity 1, with the same
        // value as price and total.
        invoice.value = invoice.amount = new BigDecimal(value);
        invoice.items.add(new InvoiceItem(4, "Dogovorjena tarifa", BigDecimal.ONE, " ", invoice.value, " ", invoice.value));
        if (open != null) open.dismiss(); // one invoice dialog at a time
        open = new InvoiceDialog(activity, 0, false, invoice, null, printer, null, false);
        // Idling runs the work posted by the dialog, so its views exist before findViewById.
        shadowOf(Looper.getMainLooper()).idle();
        return open;
    }

    private Invoice printedInvoice(int what) {
        // Waits for the first print message, checks its what code and returns the Invoice
        // parcelable from its data bundle.
        waitFor(() -> !printed.isEmpty());
        assertEquals(what, printed.get(0).what);
        return printed.get(0).getData().getParcelable("Invoice");
    }

    /**
     * Polls up to 100 times. Each round advances the main looper clock by 100 ms, running delayed
     * posts, and sleeps 100 ms of real time for the network threads, which adds up to about 10 s
     * of sleep. The final assert fails the test if the condition was never met.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Port 0 lets the OS pick an unused port. try-with-resources closes the socket before the port
     * is used, so the script can bind it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Starts python3 with the script path, which is relative to the working directory, and the
     * port, sharing this console. It then tries a TCP connect every 100 ms; the first success
     * means the server is listening. After 100 failures, about 10 s, it throws.
     */
    private static Process start(String script, int port) throws Exception {
        Process p = new ProcessBuilder("python3", script, String.valueOf(port)).inheritIO().start();
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("localhost", port)) {
                return p;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException(script + " did not start");
    }
}
