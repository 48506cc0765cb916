/*
 * Formats invoices, order forms, daily statistics and shift reports as fixed-width text rows and
 * sends them to a Bluetooth receipt printer through a BluetoothService. Initialize must run first:
 * it hands the device address to PRTAndroidPrint, creates mService with mHandler as its event
 * receiver, connects, and writes a print-mode command. Every other print method writes through
 * mService, so calling one before Initialize throws a NullPointerException. Each report builds its
 * rows from the Align* helpers, whose column widths mostly add up to the 32-character line. The
 * rows are sent with the GBK charset name, either through PrintLine or, in PrintOrderForm, through
 * sendMessage directly. When the connection fails or drops, static state in NetCabService and
 * TaxiMeterInterface is updated.
 */
package android.taxi.printing;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.taxi.R;
import android.taxi.fiscal.FiscalRegister;
import android.taxi.fiscal.Invoice;
import android.taxi.fiscal.InvoiceItem;
import android.taxi.fiscal.InvoiceTaxItem;
import android.taxi.meterinterface.ShiftRecord;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.service.NetCabService;
import android.taxi.util.NetCabSettings;

import com.zj.btsdk.BluetoothService;

import defaultPackage.PRTAndroidPrint;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance owns one printer connection held in mService, and every print method writes through
 * that connection.
 */
public class PrintServiceBlueToothPrinter {

    private static final Logger log = LoggerFactory.getLogger(PrintService.TAG_PRINTSERVICE);


    /**
     * This is the printable width in characters. The layouts below choose column widths that sum
     * to it, for example 11+1+6+1+6+1+6 = 32 for an item row. The single-argument Align* overloads
     * use it as their default width.
     */
    private static int LINE_CHAR_COUNT = 32;
    /**
     * The field stays null until Initialize assigns it. Every write path dereferences it without a
     * check.
     */
    BluetoothService mService = null;

    /**
     * BluetoothService reports connection events to this handler. Only message codes 5 and 6 are
     * acted on, and any other code is ignored.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:    //蓝牙已断开连接
                    log.info("Connection to printer lost");
                    // A lost connection is passed on to TaxiMeterInterface. Unlike the failure
                    // branch in Initialize, this path does not clear NetCabService.printService
                    // and does not set the reconnect flag.
                    TaxiMeterInterface.bluetoothConnectionHasShutDown();
                    break;
                case 6:     //无法连接设备
                    log.info("Unable to connect");
                    break;
            }
        }
    };


    /**
     * Connects to the given device and writes an initial print-mode command. Success is judged
     * only by mService.isAvailable(). Any exception, including a NullPointerException from a null
     * device, is caught and leaves result false, so the failure branch runs.
     */
    public void Initialize(BluetoothDevice device) {

        boolean result = false;


        try {
            // Pass the printer address to PRTAndroidPrint
            PRTAndroidPrint.bluetoothAddress = device.getAddress();

            mService = new BluetoothService(null, mHandler);
            // The result is taken before connect() is called, so it reflects only whether
            // Bluetooth is available. The outcome of connect() itself is not checked here.
            result = mService.isAvailable();
            mService.connect(device);
            // ESC ! : select print mode
            byte[] send;
            send = new byte[3];
            send[0] = 0x1B;
            send[1] = 0x21;
            // New byte arrays start at zero, so the OR leaves the third byte at exactly 0x10.
            send[2] |= 0x10;
            mService.write(send);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // On failure the shared print service reference is cleared and the reconnect flag is
        // raised. TaxiMeterInterface is then told that the Bluetooth connection has shut down.
        if (result) {

            log.info("Successfully connected");

        } else {
            log.info("Connection failed");
            NetCabService.printService = null;
            TaxiMeterInterface.reconnectBlueToothPrinter = true;
            TaxiMeterInterface.bluetoothConnectionHasShutDown();
        }

    }

    /**
     * Prints a full invoice in a fixed order. The order is: issuer block, optional customer block,
     * number and date, item table, first tax item, total, payment type for document types 1 and 3,
     * issuer name, EOR and ZOI, then the QR code. Each row goes through PrintLine, so Initialize
     * must have set mService.
     */
    public void PrintInvoice(Context context, Invoice inv, FiscalRegister fiscalRegister) {

        PrintLine("\n");


        PrintLine(fiscalRegister.LegalEntityTitle);
        PrintLine(fiscalRegister.LegalEntityAddress);
        PrintLine(fiscalRegister.LegalEntityPost);
        String taxNumberPrefix = context.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend);
        String countryPrefix = "";

        // A taxable entity gets "SI" in front of its VAT number, so "12345678" prints as "<prefix>
        // SI12345678". A non-taxable entity replaces the resource prefix with "DS:" and gets no
        // country code.
        if (fiscalRegister.LegalEntityTaxableEntity) {
            countryPrefix = "SI";
        } else {
            countryPrefix = "";
            taxNumberPrefix = "DS:";
        }
        PrintLine(taxNumberPrefix + " " + countryPrefix + fiscalRegister.LegalEntityVATNumber);
        PrintLine("\n");

        // The customer block prints only when all four customer fields are non-null and non-empty.
        // If any one of them is missing, the whole block is skipped.
        if (inv.customerAddress != null && !"".equals(inv.customerAddress) &&
                inv.customerTitle != null && !"".equals(inv.customerTitle) &&
                inv.customerPost != null && !"".equals(inv.customerPost) &&
                inv.customerVATNumber != null && !"".equals(inv.customerVATNumber)) {

            PrintLine(context.getResources().getString(R.string.printing_invoice_issued_to));
            PrintLine(inv.customerTitle);
            PrintLine(inv.customerAddress);
            PrintLine(inv.customerPost);
            PrintLine(context.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend) + " " + inv.customerVATNumber);
            PrintLine("\n");

        }

        // A normal invoice takes premise and device IDs from the current fiscal register. A
        // duplicate request uses the codes stored on the invoice itself, so a reprint shows the
        // numbering it was first issued with.
        if (!inv.isDuplicateRequest) {
            PrintLine(context.getResources().getString(R.string.printing_invoice_invoice_number_prepend) + fiscalRegister.BusinessPremiseID + "-" + fiscalRegister.ElectronicDeviceID + "-" + inv.invoiceNumber);
        } else {
            PrintLine(context.getResources().getString(R.string.printing_invoice_invoice_number_prepend) + inv.businessPremiseCode + "-" + inv.registerCode + "-" + inv.invoiceNumber);
        }


        // The duplicate line appears only for a positive count. A value of 0 or below prints
        // nothing.
        if (inv.duplicateConsecutiveNumber > 0) {
            PrintLine(context.getResources().getString(R.string.printing_invoice_duplicate_number_prepend) + " " + inv.duplicateConsecutiveNumber);
        }


        // Locale.UK pins the format, for example "05.03.2024 14:07", so the date does not depend
        // on the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.UK);
        PrintLine("Ljubljana, " + dateFormat.format(inv.issueDateTime.getTime()));

        PrintLine("\n");

        // Header widths are 14 + 6 + 4 + 8 = 32. The last column takes whatever the first three
        // leave.
        String lineString = "";
        lineString += AlignLeftWithPadding(
                context.getResources().getString(R.string.printing_invoice_title),
                14
        );
        lineString += AlignLeftWithPadding(
                context.getResources().getString(R.string.printing_invoice_price),
                6
        );
        lineString += AlignCenterWithPadding(
                context.getResources().getString(R.string.printing_invoice_ammount),
                4
        );
        // 32 - 20 - 4 = 8, which completes the 32-character header row.
        lineString += AlignRightWithPadding(
                context.getResources().getString(R.string.printing_invoice_value),
                LINE_CHAR_COUNT - 20 - 4
        );
        PrintLine(lineString);
        PrintLine("--------------------------------");


        // Each item becomes exactly one row. The row layout is chosen by invoiceItemType.
        for (InvoiceItem item : inv.items) {

            lineString = "";

            // Types 1 and 2 each have their own layout, types 4 and 5 share one. Any other type is
            // printed as a time amount.
            if (item.invoiceItemType == 1) {

                // Titles longer than 11 characters are cut, because AlignLeftWithPadding
                // truncates. Numeric columns are only padded, never cut, so a value wider than 6
                // characters pushes the row past 32.
                lineString += AlignLeftWithPadding(
                        item.title,
                        11
                );

                lineString += " " + AlignRightWithPadding(
                        item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                        6
                );

                // For type 1 the amount is rounded to a whole number with HALF_UP, so 2.5 prints
                // as "3".
                lineString += " " + AlignRightWithPadding(
                        item.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(),
                        6
                );

                lineString += " " + AlignRightWithPadding(
                        item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                        6
                );

                PrintLine(lineString);

            } else if (item.invoiceItemType == 2) {

                lineString += AlignLeftWithPadding(
                        item.title,
                        11
                );

                lineString += " " + AlignRightWithPadding(
                        item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                        6
                );

                // Dividing by 1 leaves the value unchanged. setScale then shows three decimals
                // with HALF_UP, so 1.2345 prints as "1.235".
                lineString += " " + AlignRightWithPadding(
                        item.amount.divide(new BigDecimal("1")).setScale(3, RoundingMode.HALF_UP).toPlainString(),
                        6
                );

                lineString += " " + AlignRightWithPadding(
                        item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                        6
                );

                PrintLine(lineString);

            } else if (item.invoiceItemType == 4 || item.invoiceItemType == 5) {

                // Types 4 and 5 have no price column. The wider title takes its place:
                // 18+1+6+1+6 = 32.
                lineString += AlignLeftWithPadding(
                        item.title,
                        18
                );

                lineString += " " + AlignRightWithPadding(
                        item.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(),
                        6
                );

                lineString += " " + AlignRightWithPadding(
                        item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                        6
                );

                PrintLine(lineString);

            } else {

                String amountString = "";
                // The 3 passed to divide is a rounding mode (floor), not a scale, so the quotient
                // keeps the dividend's scale of 0. An amount of 125 gives "2" and remainder "05",
                // printed as "2:05". The remainder is zero-padded, so 65 prints as "1:05".
                String totalMinutes = item.amount.setScale(0, RoundingMode.HALF_UP).divide(new BigDecimal("60"), 3).toPlainString();
                String extraSecond = String.format(Locale.UK, "%02d", item.amount.setScale(0, RoundingMode.HALF_UP).remainder(new BigDecimal("60")).intValue());

                amountString = totalMinutes + ":" + extraSecond;

                lineString += AlignLeftWithPadding(
                        item.title,
                        11
                );

                lineString += " " + AlignRightWithPadding(
                        item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                        6
                );

                lineString += " " + AlignRightWithPadding(
                        amountString,
                        6
                );

                lineString += " " + AlignRightWithPadding(
                        item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                        6
                );

                PrintLine(lineString);

            }

        }

        PrintLine("--------------------------------");

        // tax details

        lineString = "";

        // Tax header widths are 17 + 6 + 9 = 32.
        lineString += AlignLeftWithPadding(
                context.getResources().getString(R.string.printing_invoice_tax_rate),
                17
        );

        lineString += AlignRightWithPadding(
                context.getResources().getString(R.string.printing_invoice_taxable_amount),
                6
        );
        lineString += AlignRightWithPadding(
                context.getResources().getString(R.string.printing_invoice_tax_amount),
                LINE_CHAR_COUNT - 20 - 3
        );
        PrintLine(lineString);


        // Only the first tax item is printed. An empty taxItems list throws
        // IndexOutOfBoundsException, and a taxRate string that is not numeric throws
        // NumberFormatException. A rate of "22" prints as "22.00".
        BigDecimal taxRate = BigDecimal.valueOf(
                Double.parseDouble(inv.taxItems.get(0).taxRate)
        );
        BigDecimal taxAbleAmount = inv.taxItems.get(0).taxableAmount;
        BigDecimal taxAmount = inv.taxItems.get(0).taxAmount;


        lineString = "";

        // The "0.00" pattern always gives two decimals, so 9.5 prints as "9.50".
        lineString += AlignLeftWithPadding(
                new DecimalFormat("0.00").format(taxRate),
                17
        );

        lineString += AlignRightWithPadding(
                new DecimalFormat("0.00").format(taxAbleAmount),
                6
        );
        lineString += AlignRightWithPadding(
                new DecimalFormat("0.00").format(taxAmount),
                LINE_CHAR_COUNT - 20 - 3
        );
        PrintLine(lineString);

        // The non-taxable notice is printed on its own line, unpadded. Long text is wrapped by the
        // printer rather than cut here.
        if (fiscalRegister.LegalEntityTaxableEntity != true) {
            lineString = context.getResources().getString(R.string.printing_invoice_non_taxable_entity_text);
            PrintLine(lineString);
        }

        PrintLine("--------------------------------");


        // - total value
        lineString = "";

        lineString += AlignLeftWithPadding(
                context.getResources().getString(R.string.printing_invoice_value_prepend),
                20
        );


        lineString += AlignRightWithPadding(
                "EUR",
                3
        );

          // The value column is 32 - 20 - 3 = 9 wide, after the 20-character label and the
          // 3-character currency.
          lineString += AlignRightWithPadding(
                  new DecimalFormat("0.00").format(inv.value),
                LINE_CHAR_COUNT - 20 - 3
         );
        PrintLine(lineString);
        PrintLine("--------------------------------");
        PrintLine("\n");

        // payment type
        if (inv.documentType == 1 || inv.documentType == 3) {

            // The payment row is printed only for document types 1 and 3.
            String paymentTypeString = "";

            // Only payment types 2, 3 and 4 have a label. Any other value leaves the string empty,
            // so the row shows the prompt followed by 10 spaces.
            switch (inv.paymentType) {
                case 3:
                    paymentTypeString = context.getResources().getString(R.string.printing_invoice_payment_type_3);
                    break;
                case 2:
                    paymentTypeString = context.getResources().getString(R.string.printing_invoice_payment_type_2);
                    break;
                case 4:
                    paymentTypeString = context.getResources().getString(R.string.printing_invoice_payment_type_4);
                    break;
            }

            lineString = "";

            lineString += AlignLeftWithPadding(
                    context.getResources().getString(R.string.printing_invoice_payment_type_prepend),
                    18
            );

            lineString += AlignRightWithPadding(
                    paymentTypeString,
                    10
            );

            PrintLine(lineString);
            PrintLine("\n");

        }

        // issuer name
        PrintLine(context.getResources().getString(R.string.printing_invoice_issued_by_prepend) + fiscalRegister.OperatorTitle);


        PrintLine("\n");


        // The EOR line is skipped when eor is null. ZOI is always printed, and a null zoi is
        // printed as the text "null" by string concatenation.
        if (inv.eor != null) {
            PrintLine(context.getResources().getString(R.string.printing_invoice_eor_prepend) + inv.eor);
        }
        PrintLine(context.getResources().getString(R.string.printing_invoice_zoi_prepend) + inv.zoi);


        PrintLine("\n");

        // The QR code is written after the text rows. The command format used depends on the
        // printer-type preference.
        printQRCode(context, inv.qrCodeString);

        PrintLine("\n");

    }


    /**
     * Sends qrData as a QR code using one of two byte command formats. The format is chosen by the
     * "bluetooth_printer_old_type" preference, which defaults to true when it was never set.
     */
    private void printQRCode(Context context, String qrData) {

        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isOldType = mySharedPreferences.getBoolean("bluetooth_printer_old_type", true);

        if (isOldType) {

            byte[] send;
            // The sixth header byte holds qrData.length() cast to byte, which keeps only the low 8
            // bits. A length of 300 therefore becomes 44.
            send = new byte[]{0x1B, 0x5A, (byte) 4, (byte) 1, (byte) 6, (byte) qrData.length(), (byte) 0};
            // getBytes() uses the platform default charset. The byte count can differ from the
            // character count put in the header when the text is not single-byte.
            byte[] qrBytes = qrData.getBytes();

            byte[] combined = new byte[send.length + qrBytes.length];

            System.arraycopy(send, 0, combined, 0, send.length);
            System.arraycopy(qrBytes, 0, combined, send.length, qrBytes.length);

            // In the old format the header and data are joined and written in one call. Exceptions
            // on this path are not caught here.
            mService.write(combined);

        } else {


            try {

                // data length (plus 3 header bytes) as low / high byte
                int dlen = qrData.length() + 3;
                // For 300 characters, dlen is 303, so b = 303 % 256 = 47 and b2 = 303 / 256 = 1.
                byte b = (byte) (dlen % 256);
                byte b2 = (byte) (dlen / 256);

                byte[] bcas = new byte[]{29, 40, 107, 4, 0, 49, 65, 50, 0};
                byte[] bchun = new byte[]{29, 40, 107, 3, 0, 49, 67, 3};//qr code大小
                byte[] bchu15 = new byte[]{29, 40, 107, 3, 0, 49, 69, 49};//质量
                byte[] bchu16 = new byte[]{29, 40, 107, b, b2, 49, 80, 48};
                byte[] bsdfsdf = new byte[]{29, 40, 107, 3, 0, 49, 81, 48};

                // These writes must stay in this order. The data bytes follow bchu16, which
                // carries their length in b and b2, and bsdfsdf is written last.
                mService.write(bcas);
                mService.write(bchun);
                mService.write(bchu15);
                mService.write(bchu16);
                mService.write(qrData.getBytes());
                mService.write(bsdfsdf);

            } catch (Exception ex) {

                // Only the newer format catches exceptions. Here they are logged and the invoice
                // continues without the QR code.
                log.error("New print failed", ex);

            }

        }


    }

    /**
     * Prints an order form and writes each row with mService.sendMessage directly instead of
     * PrintLine. It differs from PrintInvoice in several ways: the number has no premise or device
     * prefix, every tax item is listed, the date uses the default locale, and an optional remark
     * is added at the end.
     */
    public void PrintOrderForm(Context context, Invoice inv, FiscalRegister fiscalRegister) {
        String legalEntityTitle = fiscalRegister.LegalEntityTitle;
        mService.sendMessage(legalEntityTitle, "GBK");
        String legalEntityAddress = fiscalRegister.LegalEntityAddress;
        mService.sendMessage(legalEntityAddress, "GBK");
        String legalEntityPost = fiscalRegister.LegalEntityPost;
        mService.sendMessage(legalEntityPost, "GBK");
        String str = context.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend);
        String sc = "";
        if (fiscalRegister.LegalEntityTaxableEntity) {
            sc = "SI";
        } else {
            sc = "";
            str = "DS:";
        }
        String legalEntityVAT = fiscalRegister.LegalEntityVATNumber;
        mService.sendMessage(str + " " + sc + legalEntityVAT, "GBK");
        mService.sendMessage(" ", "GBK");
        // When NetCabSettings.getCompanyId() returns 471, a fixed recipient block of five lines
        // plus a blank line is sent. This happens before any customer block.
        if (NetCabSettings.getCompanyId() == 471) {
            mService.sendMessage("Za", "GBK");
            mService.sendMessage("Example Transport", "GBK");
            mService.sendMessage("Vzorcna cesta 1", "GBK");
            mService.sendMessage("1000 Ljubljana", "GBK");
            mService.sendMessage("ID za DDV: 00000000", "GBK");
            mService.sendMessage("\n", "GBK");
        }
        // 客户信息
        if (inv.customerAddress != null && !"".equals(inv.customerAddress) &&
                inv.customerTitle != null && !"".equals(inv.customerTitle) &&
                inv.customerPost != null && !"".equals(inv.customerPost) &&
                inv.customerVATNumber != null && !"".equals(inv.customerVATNumber)) {

            String customer = context.getResources().getString(R.string.printing_invoice_issued_to);
            mService.sendMessage(customer, "GBK");
            String customerTitle = inv.customerTitle;
            mService.sendMessage(customerTitle, "GBK");
            String customerAddress = inv.customerAddress;
            mService.sendMessage(customerAddress, "GBK");
            String customerPost = inv.customerPost;
            mService.sendMessage(customerPost, "GBK");
            String customerVAT = context.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend) + " " + inv.customerVATNumber;
            mService.sendMessage(customerVAT, "GBK");
            mService.sendMessage("\n", "GBK");

        }
        // 文档类型
        String orderFormType = context.getResources().getString(R.string.printing_order_form_number_prepend) + " " + inv.invoiceNumber;
        // Only inv.invoiceNumber follows the prefix. Unlike the invoice number, no premise or
        // device codes are added.
        mService.sendMessage(orderFormType, "GBK");

        // 重复出票数字
        if (inv.duplicateConsecutiveNumber > 0) {
            String pleasePrintAgainForm = context.getResources().getString(R.string.printing_invoice_duplicate_number_prepend) + " " + inv.duplicateConsecutiveNumber;
            mService.sendMessage(pleasePrintAgainForm, "GBK");
        }
        // 日期时间
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        // This formatter has no explicit locale, so it follows the device default, unlike the
        // Locale.UK formatter in PrintInvoice.
        mService.sendMessage("Ljubljana, " + dateFormat.format(inv.issueDateTime.getTime()), "GBK");
        mService.sendMessage(" ", "GBK");

        // -- 标题
        String lStr = "";

        // Header widths are 11 + 7 + 7 + 7 = 32.
        lStr += AlignLeftWithPadding(
                "Naziv",
                11
        );

        lStr += AlignRightWithPadding(
                "Cena",
                7
        );

        lStr += AlignRightWithPadding(
                "Kol.",
                7
        );

        lStr += AlignRightWithPadding(
                "Vred.",
                7
        );

        mService.sendMessage(lStr, "GBK");


        mService.sendMessage("--------------------------------", "GBK");

        // -- 项目
        for (InvoiceItem item : inv.items) {

            lStr = "";

            // The item layouts match PrintInvoice with one exception. For type 2, the amount is
            // rounded straight to three decimals without the divide by 1.
            if (item.invoiceItemType == 1) {

                // 项目标题
                lStr += AlignLeftWithPadding(
                        item.title,
                        11
                );

                // price
                lStr += " " + AlignRightWithPadding(
                        item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                        6
                );

                // amount
                lStr += " " + AlignRightWithPadding(
                        item.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(),
                        6
                );

                // item value
                lStr += " " + AlignRightWithPadding(
                        item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                        6
                );

                mService.sendMessage(lStr, "GBK");

            } else if (item.invoiceItemType == 2) {

                // 项目标题
                lStr += AlignLeftWithPadding(
                        item.title,
                        11
                );

                // price
                lStr += " " + AlignRightWithPadding(
                        item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                        6
                );

                // amount
                lStr += " " + AlignRightWithPadding(
                        item.amount.setScale(3, RoundingMode.HALF_UP).toPlainString(),
                        6
                );

                // item value
                lStr += " " + AlignRightWithPadding(
                        item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                        6
                );

                mService.sendMessage(lStr, "GBK");

            } else if (item.invoiceItemType == 4 || item.invoiceItemType == 5) {

                // 项目标题
                lStr += AlignLeftWithPadding(
                        item.title,
                        18
                );

                // amount
                lStr += " " + AlignRightWithPadding(
                        item.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(),
                        6
                );

                // item value
                lStr += " " + AlignRightWithPadding(
                        item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                        6
                );

                mService.sendMessage(lStr, "GBK");

            } else {

                String amountString = "";
                // Same split as in PrintInvoice: the 3 is the floor rounding mode, so 125 prints
                // as "2:05".
                String totalMinutes = item.amount.setScale(0, RoundingMode.HALF_UP).divide(new BigDecimal("60"), 3).toPlainString();
                String extraSecond = String.format(Locale.UK, "%02d", item.amount.setScale(0, RoundingMode.HALF_UP).remainder(new BigDecimal("60")).intValue());

                amountString = totalMinutes + ":" + extraSecond;

                // 项目标题
                lStr += AlignLeftWithPadding(
                        item.title,
                        11
                );

                // price
                lStr += " " + AlignRightWithPadding(
                        item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                        6
                );

                // amount
                lStr += " " + AlignRightWithPadding(
                        amountString,
                        6
                );

                // item value
                lStr += " " + AlignRightWithPadding(
                        item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                        6
                );

                mService.sendMessage(lStr, "GBK");

            }

        }

        mService.sendMessage("--------------------------------", "GBK");
        // 税金 %
        String subTotal = "";

        // Tax columns are 10 + 10 + 10 = 30 characters, two short of the full line.
        subTotal += AlignLeftWithPadding(
                "DDV %",
                10
        );

        subTotal += AlignRightWithPadding(
                "Osnova",
                10
        );

        subTotal += AlignRightWithPadding(
                "Zn. DDV",
                10
        );


        mService.sendMessage(subTotal, "GBK");

        // Unlike PrintInvoice, every tax item is listed. The rate string is printed as stored,
        // without parsing or formatting.
        for (InvoiceTaxItem item : inv.taxItems) {

            lStr = "";

            // tax rate
            lStr += AlignLeftWithPadding(
                    item.taxRate,
                    10
            );

            // taxable ammount
            lStr += AlignRightWithPadding(
                    item.taxableAmount.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                    10
            );

            // tax ammount
            lStr += AlignRightWithPadding(
                    item.taxAmount.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                    10
            );

            mService.sendMessage(lStr, "GBK");

        }

        // 非税企业
        if (fiscalRegister.LegalEntityTaxableEntity != true) {
            lStr = "";
            // The notice is padded or cut to exactly 32 characters, so text beyond the line width
            // is dropped.
            lStr += AlignLeftWithPadding(
                    context.getResources().getString(R.string.printing_invoice_non_taxable_entity_text),
                    32
            );
            mService.sendMessage(lStr, "GBK");
        }


        // 总计 value
        mService.sendMessage(" ", "GBK");
        lStr = "";
        lStr += AlignLeftWithPadding(
                context.getResources().getString(R.string.printing_invoice_value_prepend),
                20
        );

        // Total row widths are 20 + 12 = 32. The value is rounded with HALF_UP to two decimals.
        lStr += AlignRightWithPadding(
                inv.value.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                12
        );

        mService.sendMessage(lStr, "GBK");
        // 发行公司
        mService.sendMessage(" ", "GBK");

        mService.sendMessage(context.getResources().getString(R.string.printing_invoice_issued_by_prepend) + " " + fiscalRegister.OperatorTitle, "GBK");


        // The remark line is sent only when orderFormRemark is non-null. An empty string still
        // sends an empty line.
        if (inv.orderFormRemark != null) {
            String orderFormRemark = inv.orderFormRemark;
            mService.sendMessage(orderFormRemark, "GBK");
        }

        mService.sendMessage(" ", "GBK");


    }

    /**
     * dsn appears after the statistics title.
     */
    public void PrintDailyStatistics(Context context, ArrayList<Invoice> invoices, FiscalRegister fiscalRegister, int dsn) {
        // This formatter is used only for the grand total at the end.
        DecimalFormat myFormatter = new DecimalFormat("0.00");

        PrintLine(fiscalRegister.LegalEntityTitle);
        PrintLine(fiscalRegister.LegalEntityAddress);
        PrintLine(fiscalRegister.LegalEntityPost);
        String taxNumberPrefix = context.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend);
        String countryPrefix = "";

        if (fiscalRegister.LegalEntityTaxableEntity) {
            countryPrefix = "SI";
        } else {
            countryPrefix = "";
            // replaceAll treats "ID" as a regular expression and replaces every occurrence in the
            // prefix. This differs from PrintInvoice, which swaps in "DS:" instead.
            taxNumberPrefix = taxNumberPrefix.replaceAll("ID", "DS");
        }
        PrintLine(taxNumberPrefix + " " + countryPrefix + fiscalRegister.LegalEntityVATNumber);
        PrintLine(" ");

        String lineStr = context.getResources().getString(R.string.printing_daily_statistics_title) + " " + dsn;
        PrintLine(lineStr);

        // The running sum starts at zero, so an empty invoice list prints a total of "0.00".
        BigDecimal dailyTotal = BigDecimal.ZERO;

        for (Invoice inv : invoices) {

            PrintLine("--------------------------------");

            // Types 1, 2 and 3 each get their own number prefix. Any other document type prints no
            // number line but still prints its date, items and value.
            if (inv.documentType == 1) {

                // invoice number
                PrintLine(context.getResources().getString(R.string.printing_invoice_invoice_number_prepend) + fiscalRegister.BusinessPremiseID + "-" + fiscalRegister.ElectronicDeviceID + "-" + inv.invoiceNumber);


            } else if (inv.documentType == 2) {

                // order form number
                PrintLine(context.getResources().getString(R.string.printing_order_form_number_prepend) + fiscalRegister.BusinessPremiseID + "-" + fiscalRegister.ElectronicDeviceID + "-" + inv.invoiceNumber);

            } else if (inv.documentType == 3) {

                // money document number
                PrintLine("Moneta:" + fiscalRegister.BusinessPremiseID + "-" + fiscalRegister.ElectronicDeviceID + "-" + inv.invoiceNumber);

            }

            // The formatter has no explicit locale and is rebuilt on each loop pass.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            PrintLine("Ljubljana, " + dateFormat.format(inv.issueDateTime.getTime()));

            // -- header
            lineStr = "";

            // Each invoice repeats the same 11 + 7 + 7 + 7 = 32 header.
            lineStr += AlignLeftWithPadding(
                    "Naziv",
                    11
            );

            lineStr += AlignRightWithPadding(
                    "Cena",
                    7
            );

            lineStr += AlignRightWithPadding(
                    "Kol.",
                    7
            );

            lineStr += AlignRightWithPadding(
                    "Vred.",
                    7
            );

            PrintLine(lineStr);

            // -- items
            for (InvoiceItem item : inv.items) {

                lineStr = "";

                // Here types 1 and 2 both show the amount with two decimals, so 2 prints as
                // "2.00". This differs from the whole-number and three-decimal forms used in
                // PrintInvoice.
                if (item.invoiceItemType == 1) {

                    // item title
                    lineStr += AlignLeftWithPadding(
                            item.title,
                            11
                    );

                    // price
                    lineStr += " " + AlignRightWithPadding(
                            item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                            6
                    );

                    // amount
                    lineStr += " " + AlignRightWithPadding(
                            item.amount.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                            6
                    );

                    // item value
                    lineStr += " " + AlignRightWithPadding(
                            item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                            6
                    );

                    PrintLine(lineStr);
                } else if (item.invoiceItemType == 2) {

                    // item title
                    lineStr += AlignLeftWithPadding(
                            item.title,
                            11
                    );

                    // price
                    lineStr += " " + AlignRightWithPadding(
                            item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                            6
                    );

                    // amount
                    lineStr += " " + AlignRightWithPadding(
                            item.amount.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                            6
                    );

                    // item value
                    lineStr += " " + AlignRightWithPadding(
                            item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                            6
                    );

                    PrintLine(lineStr);
                } else if (item.invoiceItemType == 4 || item.invoiceItemType == 5) {
                    // item title
                    lineStr += AlignLeftWithPadding(
                            item.title,
                            18
                    );

                    // amount
                    lineStr += " " + AlignRightWithPadding(
                            item.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(),
                            6
                    );

                    // item value
                    lineStr += " " + AlignRightWithPadding(
                            item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                            6
                    );

                    PrintLine(lineStr);
                } else {
                    // calculate total minutes and extra seconds

                    String amountString = "";
                    // Same split as in PrintInvoice: the 3 is the floor rounding mode, so 125
                    // prints as "2:05".
                    String totalMinutes = item.amount.setScale(0, RoundingMode.HALF_UP).divide(new BigDecimal("60"), 3).toPlainString();
                    String extraSecond = String.format(Locale.UK, "%02d", item.amount.setScale(0, RoundingMode.HALF_UP).remainder(new BigDecimal("60")).intValue());

                    amountString = totalMinutes + ":" + extraSecond;

                    // item title
                    lineStr += AlignLeftWithPadding(
                            item.title,
                            11
                    );

                    // price
                    lineStr += " " + AlignRightWithPadding(
                            item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                            6
                    );

                    // amount
                    lineStr += " " + AlignRightWithPadding(
                            amountString,
                            6
                    );

                    // item value
                    lineStr += " " + AlignRightWithPadding(
                            item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                            6
                    );

                    PrintLine(lineStr);
                }
            }

            // -- value
            lineStr = AlignLeftWithPadding(
                    context.getResources().getString(R.string.printing_invoice_value_prepend),
                    20
            );

            // The per-invoice value row is 20 + 12 = 32 characters.
            lineStr += AlignRightWithPadding(
                    inv.value.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                    12
            );

            PrintLine(lineStr);

            // Each invoice value is rounded to cents before it is added to the BigDecimal total.
            dailyTotal = dailyTotal.add(inv.value.setScale(2, RoundingMode.HALF_UP));
        }

        PrintLine("--------------------------------");
        PrintLine(" ");
        PrintLine(" ");

        // -- total value
        PrintLine("--------------------------------");

        // The grand-total row is 22 + 10 = 32. For example, invoices of 12.345 and 7.5 are rounded
        // to 12.35 and 7.50 before summing, giving "19.85".
        lineStr = AlignLeftWithPadding(
                context.getResources().getString(R.string.printing_invoice_value_prepend_all),
                22
        );

        // The total is formatted to two decimals only at this point.
        lineStr += AlignRightWithPadding(
                String.valueOf(myFormatter.format(dailyTotal)),
                10
        );

        PrintLine(lineStr);
        PrintLine("--------------------------------");
        PrintLine(" ");

    }

    /**
     * Prints a shift summary from ShiftRecord. Distances are divided by 10 and money amounts by
     * 100. The currency comes from NetCabSettings.
     */
    public void PrintShiftReport(Context context, ShiftRecord shiftRecord, FiscalRegister fiscalRegister) {

        PrintLine(fiscalRegister.LegalEntityTitle);
        PrintLine(fiscalRegister.LegalEntityAddress);
        PrintLine(fiscalRegister.LegalEntityPost);
        String countryPrefix = "";

        // Only the country code depends on taxable status. The tax-number prefix is always the
        // resource string, with no "DS" substitution.
        if (fiscalRegister.LegalEntityTaxableEntity) {
            countryPrefix = "SI";
        } else {
            countryPrefix = "";
        }
        PrintLine(context.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend) + " " + countryPrefix + fiscalRegister.LegalEntityVATNumber);
        PrintLine(" ");

        String lineStr = "";
        lineStr += context.getResources().getString(R.string.printing_shift_report_title);

        PrintLine(lineStr);
        PrintLine(" ");

        BigDecimal distDiv10 = new BigDecimal("10");
        BigDecimal hundred = new BigDecimal("100");

        //
        // Total distance
        //
        BigDecimal totalDistance = new BigDecimal(shiftRecord.totalDist).divide(distDiv10, 1, RoundingMode.HALF_UP);
        // The raw distance is divided by 10 to one decimal with HALF_UP, so 1234 gives "123.4".
        totalDistance = totalDistance.setScale(1, RoundingMode.HALF_UP);
        lineStr = context.getResources().getString(R.string.printing_shift_total_distance) + " " + totalDistance.toPlainString();
        lineStr += " " + context.getResources().getString(R.string.invoice_distance_uom);
        PrintLine(lineStr);

        // Hired distance
        BigDecimal hiredDistance = new BigDecimal(shiftRecord.hiredDist).divide(distDiv10, 1, RoundingMode.HALF_UP);
        // Hired distance uses the same divide-by-10 scaling as the total distance.
        hiredDistance = hiredDistance.setScale(1, RoundingMode.HALF_UP);
        lineStr = context.getResources().getString(R.string.printing_shift_hired_distance) + " " + hiredDistance.toPlainString();
        lineStr += " " + context.getResources().getString(R.string.invoice_distance_uom);
        PrintLine(lineStr);

        // Total fare amount
        BigDecimal fareAmount = new BigDecimal(shiftRecord.fareAmount).setScale(4).divide(hundred, RoundingMode.HALF_UP);
        // setScale(4) without a rounding mode throws ArithmeticException if the raw value has more
        // than four decimals. The divide by 100 keeps scale 4, then this step rounds to cents, so
        // 1550 becomes 15.5000 and then "15.50".
        fareAmount = fareAmount.setScale(2, RoundingMode.HALF_UP);
        lineStr = context.getResources().getString(R.string.printing_shift_sum_fare) + " " + fareAmount.toPlainString();
        lineStr += " " + NetCabSettings.getCurrency();
        PrintLine(lineStr);

        // Total extra amount
        BigDecimal extraAmout = new BigDecimal(shiftRecord.extraCharges).setScale(4).divide(hundred, RoundingMode.HALF_UP);
        // Extra charges use the same four-decimal, divide-by-100 path as the fare.
        extraAmout = extraAmout.setScale(2, RoundingMode.HALF_UP);
        lineStr = context.getResources().getString(R.string.printing_shift_sum_extras) + " " + extraAmout.toPlainString();
        lineStr += " " + NetCabSettings.getCurrency();
        PrintLine(lineStr);

        // Total trips
        int totalTrips = Integer.parseInt(shiftRecord.tripsQty);
        // tripsQty is parsed with Integer.parseInt, so a non-integer string throws
        // NumberFormatException and stops the report at this row.
        lineStr = context.getResources().getString(R.string.printing_shift_total_trips) + " " + totalTrips;
        PrintLine(lineStr);

        PrintLine(" ");
        PrintLine(" ");

    }

    /**
     * Every PrintInvoice, statistics and shift-report row goes through this method, which passes
     * the "GBK" charset name with the text.
     */
    private void PrintLine(String lineStr) {
        mService.sendMessage(lineStr, "GBK");
    }

    /**
     * Centers the text across the full 32-character line.
     */
    private static String AlignCenterWithPadding(String str) {
        return AlignCenterWithPadding(
                str,
                LINE_CHAR_COUNT
        );
    }

    /**
     * Pads the text with spaces on both sides and returns exactly alignCharCount characters. For
     * "ab" at width 6, the front padding is (6-2)/2 = 2 and the loop runs 32-2-2 = 28 times. It
     * adds 28 trailing and 2 leading spaces, and substring(0, 6) then gives "  ab  ".
     */
    private static String AlignCenterWithPadding(String str, int alignCharCount) {

        String returnString = str;

        int charsToBeAdded = alignCharCount - str.length();

        if (charsToBeAdded > 0) {

            int paddingNeeded1 = (alignCharCount - returnString.length()) / 2;
            // The loop count comes from LINE_CHAR_COUNT rather than alignCharCount. The extra
            // trailing spaces are cut off by the final substring.
            int paddingNeeded2 = LINE_CHAR_COUNT - returnString.length() - paddingNeeded1;

            // PADD SPACE TO END
            for (int i = 0; i < paddingNeeded2; i++) {

                returnString += " ";

                // PADD SPACE TO BEGINNING
                if (i < paddingNeeded1) {

                    returnString = " " + returnString;

                }

            }
        }

        // A string longer than the width is cut on the right. When the text fits, the substring
        // removes the surplus trailing spaces.
        return returnString.substring(0, alignCharCount);
    }

    /**
     * Right-aligns the text within the full 32-character line.
     */
    private static String AlignRightWithPadding(String str) {
        return AlignRightWithPadding(
                str,
                LINE_CHAR_COUNT
        );
    }

    private static String AlignRightWithPadding(String str, int alignCharCount) {
        String returnString = str;
        int charsToBeAdded = alignCharCount - returnString.length();

        if (charsToBeAdded > 0) {

            for (int i = 0; i < charsToBeAdded; i++) {

                returnString = " " + returnString;

            }

        }

        // Shorter values are padded on the left, so "3.50" at width 6 gives "  3.50". Longer
        // values are kept whole, so "1234.56" at 6 gives "1234.56". A null str throws.
        return returnString;
    }

    /**
     * Left-aligns the text within the full 32-character line.
     */
    private static String AlignLeftWithPadding(String str) {
        return AlignLeftWithPadding(
                str,
                LINE_CHAR_COUNT
        );
    }

    /**
     * Appends spaces up to alignCharCount and then cuts to exactly that width. For example, "Taxi
     * service fee" at width 11 gives "Taxi servic". A null str throws NullPointerException.
     */
    private static String AlignLeftWithPadding(String str, int alignCharCount) {

        String returnString = str;

        int charsToBeAdded = alignCharCount - str.length();

        if (charsToBeAdded > 0) {
            for (int i = 0; i < charsToBeAdded; i++) {
                returnString += " ";
            }

        }

        return returnString.substring(0, alignCharCount);

    }

    /**
     * Sends the single line "Test" through PrintLine, so it also needs Initialize to have run.
     */
    public void TestPrint(Context context) {
        PrintLine("Test");

    }


}
