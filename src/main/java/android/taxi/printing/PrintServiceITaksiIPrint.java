/*
 * Formats fiscal invoices, order forms, daily statistics and a test line as text for a receipt
 * printer. Every line, font selection and bitmap goes out as a byte command through the protocol
 * callback that Initialize stores, so Initialize must run first. PrintInvoice, PrintOrderForm,
 * PrintDailyStatistics and TestPrint each raise the static printingInProgress flag on
 * ITaksiIPrintProtocol. Each then sends its sections in a fixed order with Thread.sleep pauses
 * between them, and lowers the flag afterwards. Columns are built by the padding helpers to fit a
 * 32-character line, and BigDecimal amounts are rounded half-up before printing.
 */
package android.taxi.printing;

import android.content.Context;
import android.graphics.Bitmap;
import android.taxi.R;
import android.taxi.fiscal.FiscalRegister;
import android.taxi.fiscal.Invoice;
import android.taxi.fiscal.InvoiceItem;
import android.taxi.fiscal.InvoiceTaxItem;
import android.taxi.meterinterface.ShiftRecord;
import android.taxi.meterinterface.protocol.BaseProtocol;
import android.taxi.meterinterface.protocol.ITaksiIPrintProtocol;
import android.taxi.util.NetCabSettings;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrintServiceITaksiIPrint {

    private static final Logger log = LoggerFactory.getLogger(PrintService.TAG_PRINTSERVICE);

    /**
     * Default width for the one-argument Align overloads; the receipt layouts pass explicit widths
     * that add up to 32 characters instead.
     */
    private static int LINE_CHAR_COUNT = 24;
    private static int SMALL_LINE_CHAR_COUNT = 32;

    /**
     * Set only by Initialize; every send goes through it, so a print method called before
     * Initialize throws NullPointerException at its first command.
     */
    private BaseProtocol.BaseProtocolInterface callback;

    public void Initialize(BaseProtocol.BaseProtocolInterface callback){
        this.callback = callback;
    }

    /**
     * Blocks the calling thread for at least 9 seconds: the fixed pauses are
     * 1000+1000+1000+1500+1500+1500+1500 ms. The customer block adds 1000 ms and a QR code 2000
     * ms, so the total can reach 12 seconds. Sections go out as issuer, customer, document number,
     * date, items, taxes, total, payment method, operator, EOR/ZOI and QR code.
     */
    public void PrintInvoice(Context context, final Invoice invoice, final FiscalRegister fiscalRegister)
    {
        // Raised before the first command and lowered at the end. An InterruptedException during
        // any pause is caught below, so the flag is still lowered, but the remaining lines of the
        // receipt are not sent.
        ITaksiIPrintProtocol.printingInProgress = true;

        //------------Fiscal register data-----------------

        try {
            SelectFontType('2');
            Thread.sleep(1000);
            SelectFontSize(0, 0);
            Thread.sleep(1000);
            PrintLine(fiscalRegister.LegalEntityTitle);
            Thread.sleep(1000);
            PrintLine(fiscalRegister.LegalEntityAddress);
            PrintLine(fiscalRegister.LegalEntityPost);
            String taxPrepend = context.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend);

            String taxPre = "";
            if(fiscalRegister.LegalEntityTaxableEntity) {
                taxPre = "";
            } else {
                taxPrepend = "";
                taxPre = "";
            }

            // For a non-taxable entity the label is emptied, so the line is a single space
            // followed by the VAT number.
            PrintLine(taxPrepend + " " + taxPre + fiscalRegister.LegalEntityVATNumber);

            // The phone line is skipped when the number is null or empty.
            if(fiscalRegister.PhoneNumber != null && fiscalRegister.PhoneNumber.length() > 0){
                PrintLine(fiscalRegister.PhoneNumber);
            }
            PrintLine(" ");

            Thread.sleep(1500);

            //------------Invoice recipient data--------------

            if(invoice.customerAddress != null && ("").compareTo(invoice.customerAddress) != 0 &&
                    invoice.customerTitle != null && ("").compareTo(invoice.customerTitle) != 0 &&
                    invoice.customerPost != null && ("").compareTo(invoice.customerPost) != 0 &&
                    invoice.customerVATNumber != null && ("").compareTo(invoice.customerVATNumber) != 0)
            {
                // The recipient block prints only when title, address, post and VAT number are all
                // non-null and non-empty; compareTo against "" is nonzero for any non-empty
                // string.
                PrintLine(context.getResources().getString(R.string.printing_invoice_issued_to));
                PrintLine(invoice.customerTitle);
                Thread.sleep(1000);
                PrintLine(invoice.customerAddress);
                PrintLine(invoice.customerPost);
                PrintLine(context.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend) + " " + invoice.customerVATNumber);
                PrintLine(" ");

            }

            //-------------Invoice document data--------------

            SelectFontSize(0, 1);

            // A normal issue builds the number from the register's current premise and device IDs.
            // A duplicate request uses the premise and register codes stored on the invoice
            // instead, so the reprint does not depend on the register's current settings.
            if(!invoice.isDuplicateRequest){
                PrintLine(context.getResources().getString(R.string.printing_invoice_invoice_number_prepend) + fiscalRegister.BusinessPremiseID +
                        "-" + fiscalRegister.ElectronicDeviceID +
                        "-" + invoice.invoiceNumber);


            } else {
                PrintLine(context.getResources().getString(R.string.printing_invoice_invoice_number_prepend) + invoice.businessPremiseCode +
                        "-" + invoice.registerCode +
                        "-" + invoice.invoiceNumber);

            }


            // The duplicate counter line appears only when the counter is positive.
            if(invoice.duplicateConsecutiveNumber > 0){
                PrintLine(context.getResources().getString(R.string.printing_invoice_duplicate_number_prepend) + " " + invoice.duplicateConsecutiveNumber);
            }
            Thread.sleep(1500);

            SelectFontSize(0, 0);

            // Formats the date and time as day.month.year hours:minutes, after a fixed place
            // prefix.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            String date = "Ljubljana, " + sdf.format(invoice.issueDateTime.getTime());
            PrintLine(date);

            PrintLine(" ");
            // Header columns are 11+7+7+7 = 32 characters, matching the 32-dash rule below.
            PrintLine(AlignLeftWithPadding("", 11) + AlignRightWithPadding("Cena", 7) + AlignRightWithPadding("", 7) + AlignRightWithPadding("Vred.", 7));
            PrintLine("--------------------------------");

            //--------------Invoice items data----------------

            for(InvoiceItem item : invoice.items){

                // Item rows are 11+1+6+1+6+1+6 = 32 characters. Type 1 prints the amount as a
                // whole number, so 2.6 becomes 3.
                if(item.invoiceItemType == 1) {

                    PrintLine( AlignLeftWithPadding(item.title, 11) + " " + AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(item.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(), 6) +  " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6));
                } else if(item.invoiceItemType == 2) {

                    // Type 2 keeps three decimals, so 12.3456 prints as 12.346.
                    // AlignRightWithPadding never truncates, so a value longer than six characters
                    // widens the row.
                    PrintLine(  AlignLeftWithPadding(item.title, 11) + " " +AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(item.amount.setScale(3, RoundingMode.HALF_UP).toPlainString(), 6) +  " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6));
                } else if(item.invoiceItemType == 4 || item.invoiceItemType == 5) {

                    // Types 4 and 5 have no price column; the title gets 18 characters, so the row
                    // still totals 18+1+6+1+6 = 32.
                    PrintLine(  AlignLeftWithPadding(item.title, 18) + " " + AlignRightWithPadding(item.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(), 6) +  " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6));
                } else {
                    // Any other type treats the amount as seconds and prints minutes:seconds.
                    // divide with rounding mode 3 (floor) keeps scale 0. For example, 125.4 rounds
                    // to 125, giving 125/60 = 2 with remainder 5, printed as 2:05.
                    String minusAmount = item.amount.setScale(0, RoundingMode.HALF_UP).divide(new BigDecimal("60"), 3).toPlainString();
                    // Formats the seconds as two digits with a leading zero under a fixed locale.
                    String minusSeconds = String.format(Locale.UK, "%02d", item.amount.setScale(0, RoundingMode.HALF_UP).remainder(new BigDecimal("60")).intValue());

                    PrintLine(  AlignLeftWithPadding(item.title, 11) + " " + AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) +  " " + AlignRightWithPadding(minusAmount + ":" + minusSeconds, 6) +  " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6));
                }
            }

            PrintLine("--------------------------------");
            PrintLine(AlignLeftWithPadding("", 10)+ AlignRightWithPadding("Osnova", 10) + AlignRightWithPadding("", 10));

            //------------------Invoice Taxes---------------

            for(InvoiceTaxItem item : invoice.taxItems){
                // Tax rows are 10+10+10 = 30 characters: rate label, taxable base and tax amount,
                // each rounded to two places.
                PrintLine( AlignLeftWithPadding(item.taxRate, 10) + AlignRightWithPadding(item.taxableAmount.setScale(2, RoundingMode.HALF_UP).toPlainString(), 10)  + AlignRightWithPadding(item.taxAmount.setScale(2, RoundingMode.HALF_UP).toPlainString(), 10));
            }

            // Non-taxable issuers get an extra notice line. AlignLeftWithPadding cuts it to
            // exactly 32 characters, so a longer notice loses its tail.
            if(!fiscalRegister.LegalEntityTaxableEntity)
            {
                PrintLine(AlignLeftWithPadding(context.getResources().getString(R.string.printing_invoice_non_taxable_entity_text), 32));
            }

            PrintLine(" ");

            //-----------------Invoice value---------------

            Thread.sleep(1500);

            // The total uses the size set by SelectFontSize(0, 1): a 20-character label and a
            // 12-character amount. The size goes back to (0, 0) afterwards.
            SelectFontSize(0, 1);
            PrintLine(AlignLeftWithPadding(context.getResources().getString(R.string.printing_invoice_value_prepend), 20) + AlignRightWithPadding(invoice.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 12));
            Thread.sleep(1500);

            //--------Invoice payment method-------------

            SelectFontSize(0, 0);
            PrintLine(" ");

            // The payment method prints only for document types 1 and 3. A paymentType other than
            // 2, 3 or 4 leaves the value column blank.
            if(invoice.documentType == 1 || invoice.documentType == 3){

                String paymentTypeString = "";

                switch(invoice.paymentType){
                    case 2:
                        paymentTypeString = context.getResources().getString(R.string.printing_invoice_payment_type_2);
                        break;
                    case 3:
                        paymentTypeString = context.getResources().getString(R.string.printing_invoice_payment_type_3);
                        break;
                    case 4:
                        paymentTypeString = context.getResources().getString(R.string.printing_invoice_payment_type_4);
                        break;
                }

                PrintLine(AlignLeftWithPadding(context.getResources().getString(R.string.printing_invoice_payment_type_prepend), 18) + AlignRightWithPadding(paymentTypeString, 10));
                PrintLine(" ");
            }

            //------------------Invoice operator info--------------

            PrintLine(context.getResources().getString(R.string.printing_invoice_issued_by_prepend) + " " + fiscalRegister.OperatorTitle);
            PrintLine(" ");

            //-----------------Invoice EOR--------------------------

            if(invoice.eor != null && !invoice.eor.equals("")) {
                // EOR prints only when non-empty. The ZOI line below always prints, and a null zoi
                // appears as the text null through string concatenation.
                PrintLine(context.getResources().getString(R.string.printing_invoice_eor_prepend) + " " + invoice.eor);
            }
            PrintLine(context.getResources().getString(R.string.printing_invoice_zoi_prepend) + " " + invoice.zoi);
            PrintLine(" ");

            //------------------Invoice QR code---------------------

            if(invoice.qrCode != null) {
                // The QR bitmap follows a 2-second pause and goes out as one packed-bit command
                // through PrintBitmap.
                Thread.sleep(2000);
                PrintBitmap(invoice.qrCode);
                PrintLine(" ");
            }
            PrintLine(" ");
            PrintLine(" ");



        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        ITaksiIPrintProtocol.printingInProgress = false;
    }

    /**
     * Uses the same issuer, customer, item, tax and total layout as PrintInvoice. It adds an
     * optional remark after the operator line and drops the payment method, EOR, ZOI and QR code.
     * The fixed pauses total 9.5 seconds, or 10.5 with the customer block.
     */
    public void PrintOrderForm(Context context, final Invoice invoice, final FiscalRegister fiscalRegister){
        ITaksiIPrintProtocol.printingInProgress = true;

        //------------Fiscal register data-----------------

        try {
            SelectFontType('2');
            Thread.sleep(1500);
            SelectFontSize(0, 0);
            Thread.sleep(1000);
            PrintLine(fiscalRegister.LegalEntityTitle);
            Thread.sleep(1000);
            PrintLine(fiscalRegister.LegalEntityAddress);
            PrintLine(fiscalRegister.LegalEntityPost);
            String taxPrepend = context.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend);

            String taxPre = "";
            if(fiscalRegister.LegalEntityTaxableEntity) {
                taxPre = "";
            } else {
                taxPrepend = "";
                taxPre = "";
            }

            PrintLine(taxPrepend + " " + taxPre + fiscalRegister.LegalEntityVATNumber);
            if(fiscalRegister.PhoneNumber != null && fiscalRegister.PhoneNumber.length() > 0){
                PrintLine(fiscalRegister.PhoneNumber);
            }
            PrintLine(" ");

            Thread.sleep(1500);

            // For one fixed company id, extra header lines print between the issuer block and the
            // customer block.
            if(NetCabSettings.getCompanyId() == 471) {
                PrintLine("");
                PrintLine("Taxi Example");
                PrintLine("");
                PrintLine("1000 Ljubljana");
                PrintLine("");
                PrintLine("\n");
            }

            //------------Invoice recipient data--------------

            if(invoice.customerAddress != null && ("").compareTo(invoice.customerAddress) != 0 &&
                    invoice.customerTitle != null && ("").compareTo(invoice.customerTitle) != 0 &&
                    invoice.customerPost != null && ("").compareTo(invoice.customerPost) != 0 &&
                    invoice.customerVATNumber != null && ("").compareTo(invoice.customerVATNumber) != 0)
            {
                PrintLine(context.getResources().getString(R.string.printing_invoice_issued_to));
                PrintLine(invoice.customerTitle);
                Thread.sleep(1000);
                PrintLine(invoice.customerAddress);
                PrintLine(invoice.customerPost);
                PrintLine(context.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend) + " " + invoice.customerVATNumber);
                PrintLine(" ");
            }

            //-------------Invoice document data--------------

            SelectFontSize(0, 1);

            // The order form number is the bare invoiceNumber, without premise or device IDs, and
            // duplicate requests print it the same way.
            PrintLine(context.getResources().getString(R.string.printing_order_form_number_prepend) + " " + invoice.invoiceNumber);

            if(invoice.duplicateConsecutiveNumber > 0){
                PrintLine(context.getResources().getString(R.string.printing_invoice_duplicate_number_prepend) + " " + invoice.duplicateConsecutiveNumber);
            }

            Thread.sleep(1500);

            SelectFontSize(0, 0);
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            String date = "Ljubljana, " + sdf.format(invoice.issueDateTime.getTime());
            PrintLine(date);

            PrintLine(" ");
            PrintLine(AlignLeftWithPadding("", 11) + AlignRightWithPadding("Cena", 7) + AlignRightWithPadding("", 7) + AlignRightWithPadding("Vred.", 7));
            PrintLine("--------------------------------");

            //--------------Invoice items data----------------

            for(InvoiceItem item : invoice.items){

                if(item.invoiceItemType == 1) {

                    PrintLine( AlignLeftWithPadding(item.title, 11) + " " + AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(item.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(), 6) +  " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6));
                } else if(item.invoiceItemType == 2) {

                    PrintLine(  AlignLeftWithPadding(item.title, 11) + " " +AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(item.amount.setScale(3, RoundingMode.HALF_UP).toPlainString(), 6) +  " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6));
                } else if(item.invoiceItemType == 4 || item.invoiceItemType == 5) {

                    PrintLine(  AlignLeftWithPadding(item.title, 18) + " " + AlignRightWithPadding(item.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(), 6) +  " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6));
                } else {
                    String minusAmount = item.amount.setScale(0, RoundingMode.HALF_UP).divide(new BigDecimal("60"), 3).toPlainString();
                    String minusSeconds = String.format(Locale.UK, "%02d", item.amount.setScale(0, RoundingMode.HALF_UP).remainder(new BigDecimal("60")).intValue());

                    PrintLine(  AlignLeftWithPadding(item.title, 11) + " " + AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) +  " " + AlignRightWithPadding(minusAmount + ":" + minusSeconds, 6) +  " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6));
                }
            }

            PrintLine("--------------------------------");
            PrintLine(AlignLeftWithPadding("", 10)+ AlignRightWithPadding("Osnova", 10) + AlignRightWithPadding("", 10));

            //------------------Invoice Taxes---------------

            for(InvoiceTaxItem item : invoice.taxItems){
                PrintLine( AlignLeftWithPadding(item.taxRate, 10) + AlignRightWithPadding(item.taxableAmount.setScale(2, RoundingMode.HALF_UP).toPlainString(), 10)  + AlignRightWithPadding(item.taxAmount.setScale(2, RoundingMode.HALF_UP).toPlainString(), 10));
            }

            if(!fiscalRegister.LegalEntityTaxableEntity)
            {
                PrintLine(AlignLeftWithPadding(context.getResources().getString(R.string.printing_invoice_non_taxable_entity_text), 32));
            }

            PrintLine(" ");

            //-----------------Invoice value---------------

            Thread.sleep(1500);

            SelectFontSize(0, 1);
            PrintLine(AlignLeftWithPadding(context.getResources().getString(R.string.printing_invoice_value_prepend), 20) + AlignRightWithPadding(invoice.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 12));
            Thread.sleep(1500);

            //------------------Invoice operator info--------------

            SelectFontSize(0, 0);
            PrintLine(" ");
            PrintLine(context.getResources().getString(R.string.printing_invoice_issued_by_prepend) + " " + fiscalRegister.OperatorTitle);
            PrintLine(" ");

            //-----------------Order form remark--------------------

            if(invoice.orderFormRemark != null)
                PrintLine(invoice.orderFormRemark);
            PrintLine(" ");
            PrintLine(" ");

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        ITaksiIPrintProtocol.printingInProgress = false;
    }

    /**
     * Prints the issuer block and a title carrying dailyStatisticNumber. For each invoice it then
     * prints the number, date, items and value, and it ends with the sum of all values. The header
     * waits 4.5 seconds and each invoice adds 1.5 seconds, so 20 invoices take at least 34.5
     * seconds. An empty list prints only the header, separators and a zero total.
     */
    public void PrintDailyStatistics(Context context, final ArrayList<Invoice> invoiceList, final FiscalRegister fiscalRegister, int dailyStatisticNumber){
        ITaksiIPrintProtocol.printingInProgress = true;

        try {
            SelectFontType('2');
            Thread.sleep(1500);
            SelectFontSize(0, 0);

            Thread.sleep(1000);

            // DecimalFormat uses the default locale's symbols, so the total's decimal separator
            // can differ from the dot that toPlainString gives the other amounts.
            DecimalFormat decimalFormat = new DecimalFormat("0.00");

            PrintLine(fiscalRegister.LegalEntityTitle);
            Thread.sleep(1000);
            PrintLine(fiscalRegister.LegalEntityAddress);
            PrintLine(fiscalRegister.LegalEntityPost);
            String taxPrepend = "";
            String taxPre = "";
            if(fiscalRegister.LegalEntityTaxableEntity) {
                taxPrepend = context.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend);
                taxPre = "";
            }
            else{
                taxPrepend = context.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend);
                taxPrepend = taxPrepend.replaceAll("", "");
                taxPre = "";
            }
            PrintLine(taxPrepend + " " + taxPre + fiscalRegister.LegalEntityVATNumber);
            if(fiscalRegister.PhoneNumber != null && fiscalRegister.PhoneNumber.length() > 0){
                PrintLine(fiscalRegister.PhoneNumber);
            }

            PrintLine(" ");

            PrintLine(context.getResources().getString(R.string.printing_daily_statistics_title) + " " + dailyStatisticNumber);

            Thread.sleep(1000);

            BigDecimal dailyTotal = BigDecimal.ZERO;

            for(Invoice invoice : invoiceList){

                PrintLine("--------------------------------");

                // The number line depends on documentType: 1 and 2 use their own labels and 3 a
                // fixed label. All three use the register's current premise and device IDs, and
                // any other type prints no number line.
                if(invoice.documentType == 1){
                    PrintLine(context.getResources().getString(R.string.printing_invoice_invoice_number_prepend) + fiscalRegister.BusinessPremiseID +
                            "-" + fiscalRegister.ElectronicDeviceID +
                            "-" + invoice.invoiceNumber);
                } else if(invoice.documentType == 2){
                    PrintLine(context.getResources().getString(R.string.printing_order_form_number_prepend) + fiscalRegister.BusinessPremiseID +
                            "-" + fiscalRegister.ElectronicDeviceID +
                            "-" + invoice.invoiceNumber);
                }else if(invoice.documentType == 3){
                    PrintLine("Moneta:" + fiscalRegister.BusinessPremiseID +
                            "-" + fiscalRegister.ElectronicDeviceID +
                            "-" + invoice.invoiceNumber);
                }


                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                String date = "Ljubljana, " + sdf.format(invoice.issueDateTime.getTime());
                PrintLine(date);


                PrintLine(AlignLeftWithPadding("", 11) + AlignRightWithPadding("Cena", 7) + AlignRightWithPadding("", 7) + AlignRightWithPadding("Vred.", 7));

                //--------------Invoice items data----------------

                for(InvoiceItem item : invoice.items){

                    if(item.invoiceItemType == 1) {

                        PrintLine( AlignLeftWithPadding(item.title, 11) + " " + AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(item.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(), 6) +  " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6));
                    } else if(item.invoiceItemType == 2) {

                        PrintLine(  AlignLeftWithPadding(item.title, 11) + " " +AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(item.amount.setScale(3, RoundingMode.HALF_UP).toPlainString(), 6) +  " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6));
                    } else if(item.invoiceItemType == 4 || item.invoiceItemType == 5) {

                        PrintLine(  AlignLeftWithPadding(item.title, 18) + " " + AlignRightWithPadding(item.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(), 6) +  " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6));
                    } else {
                        String minusAmount = item.amount.setScale(0, RoundingMode.HALF_UP).divide(new BigDecimal("60"), 3).toPlainString();
                        String minusSeconds = String.format(Locale.UK, "%02d", item.amount.setScale(0, RoundingMode.HALF_UP).remainder(new BigDecimal("60")).intValue());

                        PrintLine(  AlignLeftWithPadding(item.title, 11) + " " + AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) +  " " + AlignRightWithPadding(minusAmount + ":" + minusSeconds, 6) +  " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6));
                    }
                }

                PrintLine(AlignLeftWithPadding(context.getResources().getString(R.string.printing_invoice_value_prepend), 20) + AlignRightWithPadding(invoice.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 12));

                // Each value is rounded to two places before it is added, so the total matches the
                // printed values. For example, 12.345 and 7.5 print as 12.35 and 7.50 and sum to
                // 19.85.
                dailyTotal = dailyTotal.add(invoice.value.setScale(2, RoundingMode.HALF_UP));
                Thread.sleep(1500);

            }

            PrintLine("--------------------------------");

            PrintLine(" ");
            PrintLine(" ");
            PrintLine("--------------------------------");

            // A 22-character label and a 10-character amount fill the 32-character line.
            PrintLine(AlignLeftWithPadding(context.getResources().getString(R.string.printing_invoice_value_prepend_all), 22) + AlignRightWithPadding(String.valueOf(decimalFormat.format(dailyTotal)), 10));

            PrintLine("--------------------------------");
            PrintLine(" ");
            PrintLine(" ");


        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        ITaksiIPrintProtocol.printingInProgress = false;
    }


    public void PrintShiftReport(Context context, final ShiftRecord shiftRecord, final FiscalRegister fiscalRegister)
    {

    }

    /**
     * Encodes the line as UTF-8, appends one line-feed byte (0x0A) and sends both as a single
     * command. Padding counts characters, not bytes, so a non-ASCII letter takes more bytes than
     * the columns it fills. Every Java platform must support UTF-8, so the catch is not expected
     * to run.
     */
    private void PrintLine(String line)
    {
        try
        {
            byte[] data = line.getBytes("UTF-8");
            byte[] arrData = new byte[data.length + 1];
            System.arraycopy(data, 0, arrData, 0, data.length);
            System.arraycopy(new byte[] {0x0A}, 0, arrData, data.length, 1);
            callback.sendCommand(arrData);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the bitmap into one bit per pixel, eight pixels to a byte with the first pixel in the
     * high bit, and sends the whole image as one command.
     */
    private void PrintBitmap(Bitmap source) {

        int ufinalrem = source.getWidth()%8;
        int ufinalWidth = source.getWidth()/8;

        int urem = source.getHeight()%8;
        int uheight = source.getHeight()/8;

        // Convert the bitmap pixels to monochrome representation
        int numrows = source.getRowBytes()*source.getHeight();
        // The buffer holds getRowBytes() * height bytes. The loop below reads it as four bytes per
        // pixel with red, green and blue first, so it relies on a 32-bit pixel format.
        ByteBuffer bb = ByteBuffer.allocate(numrows);
        source.copyPixelsToBuffer(bb);
        byte[] temp2 = bb.array();

        // One entry per pixel. For example, a 200x200 bitmap with 800 row bytes gives 160000 bytes
        // and 40000 entries.
        byte[] monochromePixels = new byte[numrows/4];

        for (int i = 0; i < numrows; i += 4) {
            int r = temp2[i] & 0xFF;
            int g = temp2[i+1] & 0xFF;
            int b = temp2[i+2] & 0xFF;
            // Simple threshold: any channel above 50 counts as white
            if (r > 50 || g > 50 || b > 50){
                monochromePixels[i/4] = 0x00;
            }
            else{
                // Any nonzero value marks a dark pixel; the packing step checks only zero versus
                // nonzero.
                monochromePixels[i/4] = 0x7f;
            }
        }
        // Pixels are packed continuously across rows, so a row boundary falls inside a byte unless
        // the width is a multiple of eight. 40000 pixels give 5000 bytes.
        byte[] bal2 = new byte[monochromePixels.length/8];

        // Pack eight monochrome pixels into one byte, most significant bit first
        for (int i = 0; i < monochromePixels.length; i += 8){
            bal2[i/8] = (byte)((monochromePixels[i] != 0 ? (byte)(0x1<<7) : 0) +
                    (monochromePixels[i+1] != 0 ? (byte)(0x1<<6) : 0) +
                    (monochromePixels[i+2] != 0 ? (byte)(0x1<<5) : 0) +
                    (monochromePixels[i+3] != 0 ? (byte)(0x1<<4) : 0) +
                    (monochromePixels[i+4] != 0 ? (byte)(0x1<<3) : 0) +
                    (monochromePixels[i+5] != 0 ? (byte)(0x1<<2) : 0) +
                    (monochromePixels[i+6] != 0 ? (byte)(0x1<<1) : 0) +
                    (monochromePixels[i+7] != 0 ? (byte)(0x1<<0) : 0));
        }

        byte[] printTest = {};

        byte[] combined = new byte[printTest.length + bal2.length];

        System.arraycopy(printTest,0,combined,0         ,printTest.length);
        System.arraycopy(bal2,0,combined,printTest.length,bal2.length);

        callback.sendCommand(combined);
    }

    /**
     * A character outside '0' to '3' sends no command.
     */
    private void SelectFontType(final char fontType){
        switch(fontType) {
            case '0':
                callback.sendCommand(new byte[]{});
                break;
            case '1':
                callback.sendCommand(new byte[]{});
                break;
            case '2':
                callback.sendCommand(new byte[]{});
                break;
            case '3':
                callback.sendCommand(new byte[]{});
                break;
            default:
                break;
        }
    }

    private void SelectFontSize(final int fontW, final int fontH)
    {
        callback.sendCommand(new byte[]{});
    }

    /**
     * Centers within LINE_CHAR_COUNT, that is 24 characters.
     */
    private static String AlignCenterWithPadding(String text)
    {
        return AlignCenterWithPadding(text, LINE_CHAR_COUNT);
    }

    /**
     * Pads with spaces so the text sits in the middle, with the extra space of an odd gap on the
     * right, then cuts to lineCharCount. For "Taxi" at width 9 the gap is 5, insertBegin 2 and
     * insertEnd 3, giving two spaces before and three after. Longer text is cut from the right.
     */
    private static String AlignCenterWithPadding(String text, int lineCharCount)
    {
        int emptyCharCount = lineCharCount - text.length();
        if (emptyCharCount > 0)
        {
            int insertBegin = emptyCharCount / 2;
            int insertEnd = lineCharCount - text.length() - insertBegin;
            String result = text;
            for (int i = 0; i < insertEnd; i++)
            {
                result += " ";
                if (i < insertBegin)
                    result = " " + result;
            }

            text = result;
        }

        return text.substring(0, lineCharCount);
    }

    /**
     * Right-aligns within LINE_CHAR_COUNT, that is 24 characters.
     */
    private static String AlignRightWithPadding(String text)
    {
        return AlignRightWithPadding(text, LINE_CHAR_COUNT);
    }


    /**
     * Adds leading spaces until the text is lineCharCount long; longer text is returned whole,
     * never cut. For example, "7.50" at width 6 gains two leading spaces, and "1234.56" stays
     * seven characters.
     */
    private static String AlignRightWithPadding(String text, int lineCharCount)
    {
        int emptyCharCount = lineCharCount - text.length();
        if (emptyCharCount > 0)
        {
            String result = text;
            for (int i = 0; i < emptyCharCount; i++)
                result = " " + result;

            text = result;
        }

        return text;
    }

    /**
     * Left-aligns within LINE_CHAR_COUNT, that is 24 characters.
     */
    private static String AlignLeftWithPadding(String text)
    {
        return AlignLeftWithPadding(text, LINE_CHAR_COUNT);
    }
    /**
     * Adds trailing spaces up to lineCharCount, then cuts to exactly that width, so the result
     * always has lineCharCount characters. A 14-character title at width 11 keeps only its first
     * 11.
     */
    private static String AlignLeftWithPadding(String text, int lineCharCount)
    {
        int emptyCharCount = lineCharCount - text.length();
        if (emptyCharCount > 0)
        {
            String result = text;
            for (int i = 0; i < emptyCharCount; i++)
                result += " ";

            text = result;
        }

        return text.substring(0, lineCharCount);
    }

    /**
     * Sends the font selection, waits 1.5 seconds and prints one test line. It raises and lowers
     * the flag the same way the other print methods do.
     */
    public void TestPrint(Context context){
        ITaksiIPrintProtocol.printingInProgress = true;

        try {
            SelectFontType('2');
            Thread.sleep(1500);
            SelectFontSize(0, 0);
            PrintLine("Test");

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        ITaksiIPrintProtocol.printingInProgress = false;
    }
        

}
