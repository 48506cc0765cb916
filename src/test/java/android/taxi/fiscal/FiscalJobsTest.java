package android.taxi.fiscal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.taxi.model.Model;
import android.taxi.util.settings.BaseSettings;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The fiscal jobs F1-F7 as the app's callers run them, against the two stand-ins of stubs/fiscal.
 */
@RunWith(RobolectricTestRunner.class)
public class FiscalJobsTest {

    private static Process register, furs;
    private static String registerHost;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final FiscalRegisterService frs = new FiscalRegisterService();
    private FiscalRegister fr;

    @BeforeClass
    public static void startStandIns() throws Exception {
        int registerPort = freePort(), fursPort = freePort();
        register = start("stubs/fiscal/fiscal_register.py", registerPort);
        furs = start("stubs/fiscal/furs.py", fursPort);
        registerHost = "http://localhost:" + registerPort + "/";
        BaseSettings.fursHost = "https://localhost:" + fursPort + "/";
    }

    @AfterClass
    public static void stopStandIns() {
        register.destroy();
        furs.destroy();
    }

    /* F1, as NetCabService.onRefreshFiscalRegister: a new device's register and its products */
    @Before
    public void loadRegister() {
        BaseSettings.fiscalRegisterHost = registerHost;
        fr = frs.sendFRRegisterRequest(UUID.randomUUID().toString(), "100:22");
        Model.setFiscalRegister(fr);
        Model.setProductList(frs.sendFRProductListRequest(fr.IMEI));
    }

    @Test
    public void f1RegisterComesWithItsCertificateAndTheProducts() {
        assertNull(FiscalRegisterService.ErrorMessage);
        assertEquals("TAXI1", fr.BusinessPremiseID);
        assertEquals(1001, fr.RegisterCertificateSerial);
        assertNotNull(fr.RegisterPrivateKey);
        assertEquals(12, Model.getProductList().size());
        assertEquals(new BigDecimal("1.50"), Model.getProductList().get(1).price);
    }

    @Test
    public void f1UnknownRegisterSetsErrorMessage() {
        assertNull(frs.sendFRProductListRequest("unknown"));
        assertTrue(FiscalRegisterService.ErrorMessage.contains("Unknown register"));
    }

    @Test
    public void f2PremiseIsRegisteredAtFursAndValidated() throws Exception {
        assertFalse(fr.BusinessPremiseIsValidated);
        FURS f = new FURS(ctx);
        FURS.FURSBusinessPremiseRequest req = f.new FURSBusinessPremiseRequest();
        req.BusinessPremiseID = fr.BusinessPremiseID;
        req.TaxNumber = fr.LegalEntityVATNumber;
        req.ValidityDate = Calendar.getInstance();
        f.SendBusinessPremiseRequest(ctx, req, fr);

        boolean validated = false;
        for (int i = 0; i < 50 && !validated; i++, Thread.sleep(100))
            validated = frs.sendFRRegisterRequest(fr.IMEI, "100:22").BusinessPremiseIsValidated;
        assertTrue(validated);
        assertTrue(Model.getFiscalRegister().BusinessPremiseIsValidated);
    }

    /* F3, as InvoiceDialog.SendInvoiceData: numbered by the register, ZOI and QR, EOR from FURS */
    @Test
    public void f3InvoiceIsNumberedSignedAndConfirmedByFurs() {
        Invoice invoice = issue(2, "20.00");
        assertEquals(1, invoice.invoiceNumber);
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), invoice.invoiceYear);
        assertEquals(32, invoice.zoi.length());
        assertEquals(60, invoice.qrCodeString.length());
        assertTrue(invoice.eor.matches("[0-9a-f-]{36}"));
        assertEquals(2, issue(4, "10.00").invoiceNumber);
        assertEquals(1, issue(1, "10.00").invoiceNumber); // order forms count apart
    }

    @Test
    public void f4DuplicatesAreCountedAndFoundByNumber() {
        Invoice invoice = issue(2, "20.00");
        assertTrue(frs.sendFRInvoiceDuplicateRequest(invoice));
        assertTrue(frs.sendFRInvoiceDuplicateRequest(invoice));
        assertEquals(2, invoice.duplicateConsecutiveNumber);

        FiscalRegisterService.FRSelectedInvoiceDuplicateDataResponse res =
                frs.sendFRSelectedInvoiceDuplicateDataRequest(fr, "1", 1, invoice.invoiceYear);
        assertEquals(0, res.errorCode);
        assertEquals(invoice.eor, res.invoice.eor);
        assertEquals("TAXI1", res.invoice.businessPremiseCode);
        assertEquals(new BigDecimal("9.50"), res.invoice.items.get(0).taxRate);
        assertEquals(2, frs.sendFRSelectedInvoiceDuplicateDataRequest(fr, "x", 1, invoice.invoiceYear).errorCode);
        assertEquals(3, frs.sendFRSelectedInvoiceDuplicateDataRequest(fr, "1", 2, invoice.invoiceYear).errorCode);
    }

    @Test
    public void f5DailyStatisticsListTheDayUntilReset() {
        issue(2, "20.00");
        issue(1, "12.50");
        FiscalRegisterService.FRDailyStatisticsResponse res = frs.sendFRDailyStatisticsRequest(fr, 24);
        assertEquals(2, res.invoices.size());
        assertEquals(1, res.dailyReportConsecutiveNumber);

        assertTrue(frs.sendFRDailyStatisticsResetRequest(fr));
        res = frs.sendFRDailyStatisticsRequest(fr, 24);
        assertEquals(0, res.invoices.size());
        assertEquals(2, res.dailyReportConsecutiveNumber);
    }

    /* F6: the register can't be reached, the invoice is numbered and kept offline, then pushed */
    @Test
    public void f6OfflineInvoiceIsPushedOnReconnect() throws Exception {
        issue(2, "20.00");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(Environment.getExternalStorageDirectory(), "AndroidTaxi").mkdirs(); // as the log folder's
        OfflineFiscalHandler ofh = new OfflineFiscalHandler();
        FiscalRegisterService.FRLastInvoiceAndOrderFormResponse last = frs.sendFRLastInvoiceAndOrderFormRequest(fr.IMEI);
        ofh.saveLastServerInvoiceToStorage(last.InvoiceList.get(0));
        ofh.saveRegisterDataToStorage(last.IDLegalEntity, last.IDBusinessPremise, last.IDRegister, fr.OperatorVATNumber);

        BaseSettings.fiscalRegisterHost = "http://localhost:" + freePort() + "/";
        Invoice offline = invoice(2, "15.00");
        assertFalse(frs.sendFRInvoiceRequest(offline, fr));
        assertNotNull(FiscalRegisterService.ErrorMessage);
        assertTrue(ofh.generateOfflineInvoice(offline));
        offline.zoi = Zoi.zoiString(offline, ctx, fr);
        offline.qrCodeString = Zoi.generateQRcodeString(offline.zoi, fr, offline);
        assertTrue(ofh.saveInvoiceToStorage(offline, fr));

        BaseSettings.fiscalRegisterHost = registerHost;
        ofh.pushOfflineInvoicesToServer(OfflineFiscalHandler.FISCAL_OFFLINE_INVOICE_LIST);
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<Invoice> sent = frs.sendFRDailyStatisticsRequest(fr, 24).invoices;
        assertEquals(2, sent.size());
        assertEquals(2, sent.get(1).invoiceNumber);
        assertEquals(offline.zoi, sent.get(1).zoi);
        assertEquals(3, issue(2, "20.00").invoiceNumber);
    }

    @Test
    public void f7EchoComesBackFromFurs() {
        assertEquals("{\"EchoResponse\":\"test1\"}", new FURS(ctx).SendEcho("test1", fr));
    }

    private Invoice invoice(int paymentType, String value) {
        Invoice invoice = new Invoice();
        invoice.setPaymentType(paymentType);
        invoice.value = invoice.amount = new BigDecimal(value);
        invoice.returnsAmount = BigDecimal.ZERO;
        invoice.items.add(new InvoiceItem(4, "Dogovorjena tarifa", BigDecimal.ONE, " ", invoice.value, " ", invoice.value));
        BigDecimal net = invoice.value.divide(new BigDecimal("1.095"), 2, RoundingMode.HALF_UP);
        invoice.taxItems.add(new InvoiceTaxItem("9.50", net, invoice.value.subtract(net)));
        return invoice;
    }

    private Invoice issue(int paymentType, String value) {
        Invoice invoice = invoice(paymentType, value);
        assertTrue(frs.sendFRInvoiceRequest(invoice, fr));
        invoice.zoi = Zoi.zoiString(invoice, ctx, fr);
        invoice.qrCodeString = Zoi.generateQRcodeString(invoice.zoi, fr, invoice);
        if (paymentType == 2 || paymentType == 4) {
            FURS f = new FURS(ctx);
            invoice.eor = f.SendInvoiceRequest(ctx, f.new FURSInvoiceRequest(invoice, fr), fr).uniqueInvoiceID;
            assertTrue(frs.sendFRInvoiceValidation(invoice));
        }
        return invoice;
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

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
