package android.taxi.printing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.taxi.fiscal.FiscalRegister;
import android.taxi.fiscal.Invoice;
import android.taxi.fiscal.InvoiceItem;
import android.taxi.fiscal.InvoiceTaxItem;
import android.taxi.model.Model;
import android.taxi.service.NetCabService;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Printing on the MPT-58 and on the ESC/POS "BLUETOOTH PRINTER": an invoice from the app's print service to the bytes
 * that the paired printer receives over RFCOMM; Robolectric's Bluetooth shadows play the printer.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintServiceTest {
    private static final String QR = "123456789012345678901234567890";
    private final Context context = RuntimeEnvironment.getApplication();
    private BluetoothDevice printer;
    private PipedInputStream received;

    @Before
    public void pairPrinterAndRegister() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        received = new PipedInputStream(1 << 16);
        shadowOf(printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")))
                .setOutputStream(new PipedOutputStream(received));

        FiscalRegister register = new FiscalRegister();
        register.LegalEntityTitle = "Taxi Center d.o.o.";
        register.LegalEntityAddress = "Celovška 1";
        register.LegalEntityPost = "1000 Ljubljana";
        register.LegalEntityVATNumber = "12345678";
        register.LegalEntityTaxableEntity = true;
        register.BusinessPremiseID = "PP1";
        register.ElectronicDeviceID = "N1";
        register.OperatorTitle = "Janez Novak";
        Model.setFiscalRegister(register);
    }

    private Invoice invoice() {
        Invoice invoice = new Invoice();
        invoice.invoiceNumber = 7;
        invoice.issueDateTime.set(2026, Calendar.DECEMBER, 17, 8, 30);
        invoice.items.add(new InvoiceItem(1, "Start", BigDecimal.ONE, "", new BigDecimal("2.50"), "", new BigDecimal("2.50")));
        invoice.taxItems.add(new InvoiceTaxItem("9.5", new BigDecimal("2.28"), new BigDecimal("0.22")));
        invoice.value = new BigDecimal("2.50");
        invoice.documentType = 1;
        invoice.paymentType = 2;
        invoice.zoi = "a1b2c3";
        invoice.qrCodeString = QR;
        return invoice;
    }

    private String received(String charset) throws IOException {
        byte[] bytes = new byte[received.available()];
        received.read(bytes);
        return new String(bytes, charset);
    }

    @Test
    public void mpt58PrintsInvoiceInIso88592WithQrCode() throws Exception {
        NetCabService.initializePrintingService(1, null, printer, null);
        PrintServiceMPT58 mpt58 = NetCabService.printService.psMPT58;
        for (int i = 0; i < 250 && !mpt58.hasConnected; i++)
            Thread.sleep(20);

        NetCabService.printService.PrintInvoice(context, invoice());

        String printed = received("ISO-8859-2");
        assertTrue(printed, printed.startsWith("\u001b@\u001b!\u0000\u001bt$\n\nTaxi Center d.o.o.\nCelovška 1\n1000 Ljubljana\nID za DDV: SI12345678\n\n"));
        assertTrue(printed, printed.contains("Racun st.:PP1-N1-7\nLjubljana, 17.12.2026 08:30\n"));
        assertTrue(printed, printed.contains("ZOI:a1b2c3\n\n\n"));
        assertTrue(printed, printed.contains("\u001d(k!\u00001P0" + QR + "\u001d(k\u0003\u00001Q0"));
    }

    @Test
    public void blueToothPrinterPrintsInvoiceLinesInGbkWithQrCode() throws Exception {
        NetCabService.initializePrintingService(3, null, printer, null);

        NetCabService.printService.PrintInvoice(context, invoice());

        String printed = received("GBK");
        assertTrue(printed, printed.startsWith("\u001b!\u0010\n\nTaxi Center d.o.o.\n"));
        assertTrue(printed, printed.contains("Racun st.:PP1-N1-7\nLjubljana, 17.12.2026 08:30\n"));
        assertTrue(printed, printed.contains("ZOI:a1b2c3\n\n\n\u001bZ\u0004\u0001\u0006\u001e\u0000" + QR + "\n\n"));
    }
}
