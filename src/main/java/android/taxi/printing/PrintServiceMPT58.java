/*
 * Formats fiscal invoices, order forms and a daily list of invoices as 32-character text lines and
 * sends them to a Bluetooth receipt printer through one shared static PRTAndroidPrint instance.
 * Initialize connects on a background thread and stores the result in hasConnected. Each method
 * that prints checks that flag first and prints nothing when it is false, so Initialize must have
 * finished successfully before any job runs. A job resets the printer, encodes each text piece as
 * ISO-8859-2 bytes, sends them with PRTSendBuffer and ends lines with PRTFeedLines. Column layouts
 * come from the Align helpers, whose widths add up to LINE_CHAR_COUNT.
 */
package android.taxi.printing;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.taxi.R;
import android.taxi.fiscal.FiscalRegister;
import android.taxi.fiscal.Invoice;
import android.taxi.fiscal.InvoiceItem;
import android.taxi.fiscal.InvoiceTaxItem;
import android.taxi.meterinterface.ShiftRecord;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.service.NetCabService;
import android.taxi.util.NetCabSettings;

import defaultPackage.PRTAndroidPrint;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrintServiceMPT58 {

	/**
	 * Static, so every instance of this class shares one printer connection. Initialize writes the
	 * library's static bluetoothAddress before it connects.
	 */
	public static PRTAndroidPrint printer = new PRTAndroidPrint();
	private static final Logger log = LoggerFactory.getLogger(PrintService.TAG_PRINTSERVICE);
	
	/**
	 * The number of printable characters per line. Each layout below picks column widths that sum
	 * to this value, for example 11+1+6+1+6+1+6 = 32 for an item row. It is also the width the
	 * one-argument Align helpers use.
	 */
	private static int LINE_CHAR_COUNT = 32;
	
	/**
	 * Written by the connection thread and read by print calls on other threads. Volatile makes
	 * the written value visible to those readers. Unlike printer, this flag belongs to each
	 * instance.
	 */
	volatile boolean hasConnected = false;
	
	/**
	 * Returns at once, and the result arrives later. A print call made before the thread finishes
	 * still sees hasConnected as false and prints nothing.
	 */
	public void Initialize(final BluetoothDevice device) {
		
		Thread th = new Thread() {
			public void run() 
			{
				// Both flags are cleared before the attempt, so during a reconnect the printer
				// counts as disconnected until the attempt succeeds.
				NetCabService.printService.isPrinterConnected=false;
				hasConnected=false;
				
				try
				{
					try {
						printer.PRTInitLib();
						// The device address is stored on the library's static field just before
						// the connect call. The boolean that the connect call returns becomes
						// hasConnected.
						PRTAndroidPrint.bluetoothAddress = device.getAddress();
						hasConnected = printer.PRTConnectDevices();
				    } 
				    catch (Exception e) { 
				    	// An exception from init or connect is only printed. hasConnected stays
				    	// false, so control falls into the failure branch below.
				    	e.printStackTrace();
				    }
				}
				finally
				{}
				
				if(hasConnected){
					log.info("Successfully connected");
					// NetCabService.printService may have been set to null in the meantime, so it
					// is checked before the connected flag is set.
					if (NetCabService.printService != null) {
						NetCabService.printService.isPrinterConnected=true;
					}
				} else {
					log.info("Connection failed");
					// On failure, the service's printer reference is dropped and
					// TaxiMeterInterface is asked to reconnect through its reconnectMPT58 flag and
					// bluetoothConnectionHasShutDown.
					NetCabService.printService = null;
					TaxiMeterInterface.reconnectMPT58 = true;
					TaxiMeterInterface.bluetoothConnectionHasShutDown();
				}								
			}
		};
		th.start();
	}	

	/**
	 * Prints nothing when not connected. The sections come in this order: issuer, optional
	 * customer, document number, optional duplicate number, place and time, item table, first tax
	 * line, total, payment type, operator, EOR, ZOI and a QR code. Only
	 * UnsupportedEncodingException is caught, so a null field or a tax rate that is not a number
	 * ends the method with an exception partway through the receipt.
	 */
	public void PrintInvoice(Context context, Invoice invoice, FiscalRegister register)
	{
		try {
			if(hasConnected) 
			{
				// PRTReset followed by PRTFormatString with all five flags false starts every job
				// from the same printer state.
				printer.PRTReset();
				printer.PRTFormatString(false, false, false, false, false);
				
				// Bytes 27 and 't' form the ESC t command, which in the ESC/POS command set
				// selects the character code table, here with the value '$'. Of the jobs in this
				// class, only the invoice sends it.
				byte []sendBuffer = new byte[]{27, 0x74, '$'};
	          	printer.PRTSendBuffer(sendBuffer, sendBuffer.length);
				
				printer.PRTSendString("\n");
				
				printer.PRTSendString("\n");
				
				
				// The issuer block prints the register's title, address and postal line, each on
				// its own line.
				byte[] initBuffer = register.LegalEntityTitle.getBytes("ISO-8859-2");				
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				printer.PRTFeedLines(1);								
				
				initBuffer = register.LegalEntityAddress.getBytes("ISO-8859-2");			
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				printer.PRTFeedLines(1);

				
				initBuffer = register.LegalEntityPost.getBytes("ISO-8859-2");		
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				printer.PRTFeedLines(1);

				String str = context.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend);
				
				String postfix = "";
				
				// A taxable issuer keeps the resource label and gets "SI" in front of the number.
				// A non-taxable issuer gets the label "DS:" and no prefix.
				if (register.LegalEntityTaxableEntity)	
					postfix = "SI";
				else {
					str = "DS:";
				}
				
				// The line is the label, a space, the prefix and the number. For example, VAT
				// number 98765432 prints as "<label> SI98765432" when taxable and "DS: 98765432"
				// when not.
				initBuffer = (str + " " + postfix + register.LegalEntityVATNumber).getBytes("ISO-8859-2");				
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				printer.PRTFeedLines(1);
				printer.PRTSendString("\n");


				
				// The customer block prints only when title, address, postal line and VAT number
				// are all non-null and non-empty. "".compareTo(x) == 0 holds only for the empty
				// string, so one missing field suppresses the whole block.
				if ((invoice.customerAddress == null) ||
						("".compareTo(invoice.customerAddress) == 0) ||
						(invoice.customerTitle == null) ||
						("".compareTo(invoice.customerTitle) == 0) ||
						(invoice.customerPost == null) ||
						("".compareTo(invoice.customerPost) == 0) ||
						(invoice.customerVATNumber == null) ||
						("".compareTo(invoice.customerVATNumber) == 0))
				{
					//Ne bo tiskal odjemalca
				}
				else
				{
				 		
										
					initBuffer = context.getResources().getString(R.string.printing_invoice_issued_to).getBytes("ISO-8859-2");				
					printer.PRTSendBuffer(initBuffer, initBuffer.length);
					printer.PRTFeedLines(1);								
					
					initBuffer = invoice.customerTitle.getBytes("ISO-8859-2");				
					printer.PRTSendBuffer(initBuffer, initBuffer.length);
					printer.PRTFeedLines(1);								
					
					initBuffer = invoice.customerAddress.getBytes("ISO-8859-2");		
					printer.PRTSendBuffer(initBuffer, initBuffer.length);
					printer.PRTFeedLines(1);
	
					
					initBuffer = invoice.customerPost.getBytes("ISO-8859-2");			
					printer.PRTSendBuffer(initBuffer, initBuffer.length);
					printer.PRTFeedLines(1);
	
					
					// The customer's tax line reuses the issuer label but never adds the "SI"
					// prefix, so the VAT number prints exactly as stored.
					initBuffer = (context.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend) + " " + invoice.customerVATNumber).getBytes("ISO-8859-2");			
					printer.PRTSendBuffer(initBuffer, initBuffer.length);
					printer.PRTFeedLines(1);	
					
					printer.PRTSendString("\n");
					
				}				
				
				// A first print builds the number from the register's current premise and device
				// IDs. A duplicate request uses the codes stored on the invoice instead, so a
				// reprint shows the codes saved with the invoice.
				if (!invoice.isDuplicateRequest)
				{
					initBuffer = (context.getResources().getString(R.string.printing_invoice_invoice_number_prepend) + 
							register.BusinessPremiseID  + "-" + 
							register.ElectronicDeviceID + "-" + 
							invoice.invoiceNumber).getBytes("ISO-8859-2");		
					printer.PRTSendBuffer(initBuffer, initBuffer.length);
					printer.PRTFeedLines(1);
				}
				else
				{
					initBuffer = (context.getResources().getString(R.string.printing_invoice_invoice_number_prepend) + 
							invoice.businessPremiseCode + "-" + 
							invoice.registerCode + "-" + 
							invoice.invoiceNumber).getBytes("ISO-8859-2");		
					printer.PRTSendBuffer(initBuffer, initBuffer.length);
					printer.PRTFeedLines(1);
				}
				
				// The duplicate counter line is printed only for positive values, so zero or a
				// negative value prints nothing.
				if (invoice.duplicateConsecutiveNumber > 0){
				
					initBuffer = (context.getResources().getString(R.string.printing_invoice_duplicate_number_prepend) + " " + 
							invoice.duplicateConsecutiveNumber).getBytes("ISO-8859-2");
					printer.PRTSendBuffer(initBuffer, initBuffer.length);
					printer.PRTFeedLines(1);
				}

				
				
				// Locale.UK fixes the text to a two-digit day and month, a four-digit year and
				// 24-hour time.
				Format clockFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.UK);
									
		
				// The place name and the time go out as two buffers on one line, and only the
				// second is followed by a line feed.
				initBuffer = "Ljubljana, ".getBytes("ISO-8859-2");			
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				
				initBuffer = clockFormat.format(invoice.issueDateTime.getTime()).getBytes("ISO-8859-2");			
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				printer.PRTFeedLines(1);
				
				printer.PRTSendString("\n");
						
	
				// The header widths are 14 + 6 + 4 + the remainder. LINE_CHAR_COUNT - 14 - 6 - 4
				// leaves 8 for the value heading, so the four headings fill exactly 32 characters.
				initBuffer = AlignLeftWithPadding(context.getResources().getString(R.string.printing_invoice_title), 14).getBytes("ISO-8859-2");	
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				
				initBuffer = AlignLeftWithPadding(context.getResources().getString(R.string.printing_invoice_price), 6).getBytes("ISO-8859-2");	
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				
				// In a 4-wide column, a longer heading is cut to 4 characters and a shorter one is
				// padded, as traced in AlignCenterWithPadding.
				initBuffer = AlignCenterWithPadding(context.getResources().getString(R.string.printing_invoice_ammount), 4).getBytes("ISO-8859-2");	
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				
				initBuffer = AlignRightWithPadding(context.getResources().getString(R.string.printing_invoice_value), LINE_CHAR_COUNT - 14 - 6 - 4).getBytes("ISO-8859-2");	
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				printer.PRTFeedLines(1);	
										
				initBuffer = "--------------------------------".getBytes("ISO-8859-2");	
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				
				printer.PRTFeedLines(1);
				
				// Each item becomes one row, chosen by invoiceItemType. Types 1, 2 and the default
				// rows are 11 + 1 + 6 + 1 + 6 + 1 + 6 = 32 characters, and titles longer than 11
				// characters are cut.
				for (int i=0; i < invoice.items.size(); i++){
					InvoiceItem item = invoice.items.get(i);
					
					// Type 1 rounds the amount HALF_UP to a whole number, so 2.5 prints as "3".
					if (item.invoiceItemType == 1) {
						initBuffer = (AlignLeftWithPadding(item.title,11) + " " + 
								AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6)  + " " + 
								AlignRightWithPadding(item.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(), 6)  + " " +
								AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6)).getBytes("ISO-8859-2");	
						printer.PRTSendBuffer(initBuffer, initBuffer.length);
						
						printer.PRTFeedLines(1);
					} else if (item.invoiceItemType == 2) {
						initBuffer = (AlignLeftWithPadding(item.title,11) + " " + 
								AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6)  + " " +  
								AlignRightWithPadding(item.amount.divide(new BigDecimal("1")).setScale(3, RoundingMode.HALF_UP).toPlainString(), 6) + " " +
								AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(),6)).getBytes("ISO-8859-2");	
						printer.PRTSendBuffer(initBuffer, initBuffer.length);					
						printer.PRTFeedLines(1);
					} else if (item.invoiceItemType == 4 || item.invoiceItemType == 5) {
						// Type 4 and 5 rows have no price column, so the title gets 18
						// characters: 18 + 1 + 6 + 1 + 6 = 32.
						initBuffer = (AlignLeftWithPadding(item.title,18) + " " + 								
								AlignRightWithPadding(item.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(), 6) + " " +
								AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(),6)).getBytes("ISO-8859-2");	
						printer.PRTSendBuffer(initBuffer, initBuffer.length);					
						printer.PRTFeedLines(1);
					} else {
					
						// Amount split by 60 into the whole part and the remainder
						
						String s2 = new String(""+item.amount.setScale(0, RoundingMode.HALF_UP).divide(new BigDecimal(60),3).toPlainString());
						// Worked example: an amount of 125 prints as "2:05". divide(60, 3) keeps
						// the scale 0 of the rounded amount and rounds down (rounding mode 3),
						// giving 2, and the remainder is 5. The remainder is zero-padded, so
						// 65 prints "1:05" and 120 prints "2:00".
						String s3 = String.format(Locale.UK, "%02d", item.amount.setScale(0, RoundingMode.HALF_UP).remainder(new BigDecimal(60)).intValue());
						
						// Any type other than 1, 2, 4 and 5 prints the amount as
						// whole-part:remainder in the quantity column, using s2 and s3 from above.
						initBuffer = (AlignLeftWithPadding(item.title,11) + " " + 
								AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6)  + " " + 
								AlignRightWithPadding(s2 + ":" + s3, 6)  + " " +
								AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6)).getBytes("ISO-8859-2");	
						printer.PRTSendBuffer(initBuffer, initBuffer.length);																
						printer.PRTFeedLines(1);
					}
				}
		
				
				initBuffer = "--------------------------------".getBytes("ISO-8859-2");	
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				
				printer.PRTFeedLines(1);
				
				printer.PRTSendString("\n");
				
				// The tax header is 17 + 6 + the remainder. LINE_CHAR_COUNT - 17 - 6 leaves 9, so
				// the tax-amount heading is right-aligned inside 9 characters.
				initBuffer = AlignLeftWithPadding(context.getResources().getString(R.string.printing_invoice_tax_rate), 17).getBytes("ISO-8859-2");
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				
				initBuffer = AlignRightWithPadding(context.getResources().getString(R.string.printing_invoice_taxable_amount), 6).getBytes("ISO-8859-2");
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				
				initBuffer = AlignRightWithPadding(context.getResources().getString(R.string.printing_invoice_tax_amount), LINE_CHAR_COUNT - 17 - 6).getBytes("ISO-8859-2");
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
										
				printer.PRTFeedLines(1);
				
				// Only the first tax entry is printed on the invoice, while the order form prints
				// them all. taxRate is a string parsed as a double, so a value that is not a
				// number throws NumberFormatException, which is not caught here.
				BigDecimal taxRate = BigDecimal.valueOf(Double.parseDouble((invoice.taxItems.get(0).taxRate))); 
				BigDecimal taxableAmount = invoice.taxItems.get(0).taxableAmount;
				BigDecimal taxAmount = invoice.taxItems.get(0).taxAmount;
				
				// A DecimalFormat built from a pattern uses the default locale's decimal separator
				// and rounds HALF_EVEN. A rate of 22 prints as "22.00" or "22,00" depending on the
				// device locale.
				initBuffer = AlignLeftWithPadding(new DecimalFormat("0.00").format(taxRate), 17).getBytes("ISO-8859-2");
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				
				initBuffer = AlignRightWithPadding(new DecimalFormat("0.00").format(taxableAmount), 6).getBytes("ISO-8859-2");
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				
				initBuffer = AlignRightWithPadding(new DecimalFormat("0.00").format(taxAmount), LINE_CHAR_COUNT - 17 - 6).getBytes("ISO-8859-2");
				printer.PRTSendBuffer(initBuffer, initBuffer.length);

				printer.PRTFeedLines(1);
				
				// Non-taxable issuers get an extra note line, sent as is without padding or
				// cutting.
				if (!register.LegalEntityTaxableEntity){
					initBuffer = (context.getResources().getString(R.string.printing_invoice_non_taxable_entity_text)).getBytes("ISO-8859-2");		
					printer.PRTSendBuffer(initBuffer, initBuffer.length);
					printer.PRTFeedLines(1);
				}
										
				initBuffer = "--------------------------------".getBytes("ISO-8859-2");	
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				
				printer.PRTFeedLines(1);
										
				// The total line is a 20-wide label, "EUR" in 3 characters and the amount
				// right-aligned in LINE_CHAR_COUNT - 20 - 3 = 9 characters.
				initBuffer = AlignLeftWithPadding(context.getResources().getString(R.string.printing_invoice_value_prepend), 20).getBytes("ISO-8859-2");	
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				
				initBuffer = AlignRightWithPadding("EUR", 3).getBytes("ISO-8859-2");
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				
				initBuffer = AlignRightWithPadding(new DecimalFormat("0.00").format(invoice.value), LINE_CHAR_COUNT - 20 - 3).getBytes("ISO-8859-2");
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				
				printer.PRTFeedLines(1);
				
				initBuffer = "--------------------------------".getBytes("ISO-8859-2");	
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
						
				printer.PRTFeedLines(1);
					
				printer.PRTSendString("\n");

				// The payment line is printed only for document types 1 and 3. A paymentType other
				// than 2, 3 or 4 leaves the text empty, so the label is followed by ten spaces.
				if (invoice.documentType == 1 || invoice.documentType == 3){
				String paymentType = "";
				switch (invoice.paymentType) {
					case 2:
						paymentType = context.getResources().getString(R.string.printing_invoice_payment_type_2);
						break;
					case 3:
						paymentType = context.getResources().getString(R.string.printing_invoice_payment_type_3);
						break;
					case 4:
						paymentType = context.getResources().getString(R.string.printing_invoice_payment_type_4);
						break;
				}
				
				
					// The label is cut or padded to 18 characters and the payment text is padded
					// to 10, giving 28 characters. A payment text longer than 10 characters is
					// printed in full.
					initBuffer = (AlignLeftWithPadding(context.getResources().getString(R.string.printing_invoice_payment_type_prepend),18) + 								
							(AlignRightWithPadding(paymentType,10))).getBytes("ISO-8859-2");	
					printer.PRTSendBuffer(initBuffer, initBuffer.length);					
					printer.PRTFeedLines(1);
					printer.PRTSendString("\n");								
				}
				
				// The label and the operator name share one line, and the feed comes after the
				// name.
				initBuffer = context.getResources().getString(R.string.printing_invoice_issued_by_prepend).getBytes("ISO-8859-2");
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				
				initBuffer = register.OperatorTitle.getBytes("ISO-8859-2");	
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				printer.PRTFeedLines(1);
				
				printer.PRTSendString("\n");
				
				// The EOR line is printed only when eor is set. The ZOI line below is printed on
				// every invoice.
				if (invoice.eor != null) {
					initBuffer = context.getResources().getString(R.string.printing_invoice_eor_prepend).getBytes("ISO-8859-2");
					printer.PRTSendBuffer(initBuffer, initBuffer.length);;

					initBuffer = invoice.eor.getBytes("ISO-8859-2");
					printer.PRTSendBuffer(initBuffer, initBuffer.length);
					printer.PRTFeedLines(1);
				}

				initBuffer = context.getResources().getString(R.string.printing_invoice_zoi_prepend).getBytes("ISO-8859-2");
				printer.PRTSendBuffer(initBuffer, initBuffer.length);;

				initBuffer = invoice.zoi.getBytes("ISO-8859-2");
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				printer.PRTFeedLines(1);
				
				printer.PRTSendString("\n");
				printer.PRTSendString("\n");
				
				// The QR code carries invoice.qrCodeString. The numeric arguments are passed to
				// the library unchanged.
				printer.PRTPrintBarcode2(0,4,5,1,0, invoice.qrCodeString);	
				
				// Right-aligning a single space to the default width gives a line of 32 spaces.
				// Two such lines plus feeds leave room below the code.
				initBuffer = AlignRightWithPadding(" ").getBytes("ISO-8859-2");
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				
				printer.PRTFeedLines(1);

				initBuffer = AlignRightWithPadding(" ").getBytes("ISO-8859-2");
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				
				printer.PRTFeedLines(1);
				
				// A final reset closes the invoice job, as the first reset opened it.
				printer.PRTReset();
			}
		}
		
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the same issuer and customer layout as the invoice, but without the code-table command.
	 * The number is the invoice number alone, the column headings are fixed strings, every tax
	 * entry is listed, and an optional remark replaces the payment, EOR, ZOI and QR sections. The
	 * same rule applies to the connection flag and the caught exception.
	 */
	public void PrintOrderForm(Context context, Invoice invoice, FiscalRegister register)
	{
		
		try {
			if(hasConnected) 
			{
				printer.PRTReset();
				printer.PRTFormatString(false, false, false, false, false);
	
				byte[] initBuffer;
				
				
				initBuffer = register.LegalEntityTitle.getBytes("ISO-8859-2");				
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				printer.PRTFeedLines(1);								
				
				initBuffer = register.LegalEntityAddress.getBytes("ISO-8859-2");			
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				printer.PRTFeedLines(1);
								
				initBuffer = register.LegalEntityPost.getBytes("ISO-8859-2");		
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				printer.PRTFeedLines(1);

				String str = context.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend);
				
				String postfix = "";
				
				// The VAT line logic is the same as on the invoice: "SI" prefix when taxable,
				// otherwise the label "DS:" with no prefix.
				if (register.LegalEntityTaxableEntity)	
					postfix = "SI";
				else {
					str = "DS:";
					postfix = "";
				}
				
				initBuffer = (str + " " + postfix + register.LegalEntityVATNumber).getBytes("ISO-8859-2");				
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				printer.PRTFeedLines(1);
				
				// A single space followed by a feed produces an empty-looking line. This pattern
				// is repeated for spacing below.
				initBuffer = (" ").getBytes("ISO-8859-2");				
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				printer.PRTFeedLines(1);
				
				printer.PRTSendString("\n");
				
				// Only when the company id setting equals 471 is a fixed five-line block printed
				// ahead of the customer block: a heading, name, street, postal line and tax line.
				// Any other id skips it.
				if(NetCabSettings.getCompanyId() == 471) {
					initBuffer = ("Za").getBytes("ISO-8859-2");				
					printer.PRTSendBuffer(initBuffer, initBuffer.length);
					printer.PRTFeedLines(1);
				
					initBuffer = ("Example Company").getBytes("ISO-8859-2");				
					printer.PRTSendBuffer(initBuffer, initBuffer.length);
					printer.PRTFeedLines(1);
				
					initBuffer = ("Primerna ulica 1").getBytes("ISO-8859-2");				
					printer.PRTSendBuffer(initBuffer, initBuffer.length);
					printer.PRTFeedLines(1);
									
					initBuffer = ("1000 Ljubljana").getBytes("ISO-8859-2");				
					printer.PRTSendBuffer(initBuffer, initBuffer.length);
					printer.PRTFeedLines(1);
				
					initBuffer = ("ID za DDV: 12345678").getBytes("ISO-8859-2");				
					printer.PRTSendBuffer(initBuffer, initBuffer.length);
					printer.PRTFeedLines(1);
				
					// A newline byte plus a feed leaves extra vertical space after the fixed
					// block.
					initBuffer = ("\n").getBytes("ISO-8859-2");				
					printer.PRTSendBuffer(initBuffer, initBuffer.length);
					printer.PRTFeedLines(1);
				}
				
				if ((invoice.customerAddress == null) ||
						("".compareTo(invoice.customerAddress) == 0) ||
						(invoice.customerTitle == null) ||
						("".compareTo(invoice.customerTitle) == 0) ||
						(invoice.customerPost == null) ||
						("".compareTo(invoice.customerPost) == 0) ||
						(invoice.customerVATNumber == null) ||
						("".compareTo(invoice.customerVATNumber) == 0))
				{
					//Ne bo tiskal odjemalca
				}
				else
				{
				 				
					initBuffer = context.getResources().getString(R.string.printing_invoice_issued_to).getBytes("ISO-8859-2");				
					printer.PRTSendBuffer(initBuffer, initBuffer.length);
					printer.PRTFeedLines(1);								
					
					initBuffer = invoice.customerTitle.getBytes("ISO-8859-2");				
					printer.PRTSendBuffer(initBuffer, initBuffer.length);
					printer.PRTFeedLines(1);								
					
					initBuffer = invoice.customerAddress.getBytes("ISO-8859-2");		
					printer.PRTSendBuffer(initBuffer, initBuffer.length);
					printer.PRTFeedLines(1);
	
					
					initBuffer = invoice.customerPost.getBytes("ISO-8859-2");			
					printer.PRTSendBuffer(initBuffer, initBuffer.length);
					printer.PRTFeedLines(1);
	
					
					initBuffer = (context.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend) + " " + invoice.customerVATNumber).getBytes("ISO-8859-2");			
					printer.PRTSendBuffer(initBuffer, initBuffer.length);
					printer.PRTFeedLines(1);	
					
					printer.PRTSendString("\n");
				}

	
				// The order form number is the resource prefix, a space and the invoice number,
				// with no premise or device codes.
				initBuffer = (context.getResources().getString(R.string.printing_order_form_number_prepend) + " " + invoice.invoiceNumber).getBytes("ISO-8859-2");
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				printer.PRTFeedLines(1);
				
	
				if (invoice.duplicateConsecutiveNumber > 0){
					initBuffer = (context.getResources().getString(R.string.printing_invoice_duplicate_number_prepend) + " " + 
							invoice.duplicateConsecutiveNumber).getBytes("ISO-8859-2");
					
					printer.PRTSendBuffer(initBuffer, initBuffer.length);
					printer.PRTFeedLines(1);
				}

								
				// The pattern HH counts hours 0 to 23, so the midnight hour prints as 00. No
				// locale is given, so the device default locale applies. The invoice also uses HH,
				// with Locale.UK.
				Format clockFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");					
				
				// Here the place name and the time go out as one buffer, followed by a single
				// feed.
				initBuffer = ("Ljubljana, " + clockFormat.format(invoice.issueDateTime.getTime())).getBytes("ISO-8859-2");			
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				printer.PRTFeedLines(1);
				
				initBuffer = (" ").getBytes("ISO-8859-2");				
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				printer.PRTFeedLines(1);
										
				// The headings use widths 11 + 7 + 7 + 7 = 32 with no separator spaces, so they
				// line up with the item rows' 11 + 1 + 6 + 1 + 6 + 1 + 6 layout.
				initBuffer = (AlignLeftWithPadding("Naziv", 11) +									
						AlignRightWithPadding("Cena", 7)  +
						AlignRightWithPadding("Kol.", 7)  +
						AlignRightWithPadding("Vred.", 7)).getBytes("ISO-8859-2");												
				
				printer.PRTSendBuffer(initBuffer, initBuffer.length);					
				printer.PRTFeedLines(1);				
								
				initBuffer = "--------------------------------".getBytes("ISO-8859-2");	
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				printer.PRTFeedLines(1);
				
				for (int i=0; i < invoice.items.size(); i++){
					InvoiceItem item = invoice.items.get(i);
					
					if (item.invoiceItemType == 1) {
						initBuffer = (AlignLeftWithPadding(item.title,11) + " " + 
								AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6)  + " " + 
								AlignRightWithPadding(item.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(), 6)  + " " +
								AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6)).getBytes("ISO-8859-2");	
						printer.PRTSendBuffer(initBuffer, initBuffer.length);
						printer.PRTFeedLines(1);										
					} else if (item.invoiceItemType == 2) {
						// On the order form, the type 2 amount goes straight to three decimals,
						// which gives the same text as the invoice's divide-by-one form.
						initBuffer = (AlignLeftWithPadding(item.title,11) + " " + 
								AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6)  + " " +  
								AlignRightWithPadding(item.amount.setScale(3, RoundingMode.HALF_UP).toPlainString(), 6) + " " +
								AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6)).getBytes("ISO-8859-2");	
						printer.PRTSendBuffer(initBuffer, initBuffer.length);					
						printer.PRTFeedLines(1);					
					} else if (item.invoiceItemType == 4 || item.invoiceItemType == 5) {
						initBuffer = (AlignLeftWithPadding(item.title,18) + " " + 								
								AlignRightWithPadding(item.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(), 6) + " " +
								AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6)).getBytes("ISO-8859-2");	
						printer.PRTSendBuffer(initBuffer, initBuffer.length);					
						printer.PRTFeedLines(1);					
					} else {
					
						// Amount split by 60 into the whole part and the remainder
						
						String s2 = new String(""+item.amount.setScale(0, RoundingMode.HALF_UP).divide(new BigDecimal(60),3).toPlainString());
						String s3 = String.format(Locale.UK, "%02d", item.amount.setScale(0, RoundingMode.HALF_UP).remainder(new BigDecimal(60)).intValue());
						
						initBuffer = (AlignLeftWithPadding(item.title,11) + " " + 
								AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6)  + " " + 
								AlignRightWithPadding(s2 + ":" + s3, 6)  + " " +
								AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6)).getBytes("ISO-8859-2");	
						printer.PRTSendBuffer(initBuffer, initBuffer.length);																
						printer.PRTFeedLines(1);
					}					
				}
				
				initBuffer = "--------------------------------".getBytes("ISO-8859-2");	
				printer.PRTSendBuffer(initBuffer, initBuffer.length);;
				printer.PRTFeedLines(1);
				
				// The tax heading has three 10-wide columns, which use 30 of the 32 characters.
				initBuffer = (AlignLeftWithPadding("DDV %", 10) +									
						AlignRightWithPadding("Osnova", 10)  +
						AlignRightWithPadding("Zn. DDV", 10)
						).getBytes("ISO-8859-2");	
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				printer.PRTFeedLines(1);
				
				// Unlike the invoice, every tax entry prints. The rate string is shown as stored
				// and cut to 10 characters, and the amounts are rounded HALF_UP to two decimals.
				for (int i=0; i < invoice.taxItems.size(); i++){
					InvoiceTaxItem item = invoice.taxItems.get(i);
					
					initBuffer = (AlignLeftWithPadding(item.taxRate, 10) +									
						AlignRightWithPadding(item.taxableAmount.setScale(2, RoundingMode.HALF_UP).toPlainString(), 10)  +
						AlignRightWithPadding(item.taxAmount.setScale(2, RoundingMode.HALF_UP).toPlainString(), 10)
						).getBytes("ISO-8859-2");	
					printer.PRTSendBuffer(initBuffer, initBuffer.length);
					
					printer.PRTFeedLines(1);
				}
				
				if (!register.LegalEntityTaxableEntity){
					// 0x20 is 32, so the note is padded or cut to exactly one line.
					initBuffer = AlignLeftWithPadding(context.getResources().getString(R.string.printing_invoice_non_taxable_entity_text),0x20).getBytes("ISO-8859-2");
					printer.PRTSendBuffer(initBuffer, initBuffer.length);								
					printer.PRTFeedLines(1);
				}
				
				initBuffer = (" ").getBytes("ISO-8859-2");				
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				printer.PRTFeedLines(1);
								
				// toPlainString after setScale(2, HALF_UP) always uses a dot and never grouping,
				// whatever the locale, unlike the invoice's DecimalFormat total. The layout is 20
				// + 12 = 32 characters.
				initBuffer = (AlignLeftWithPadding(context.getResources().getString(R.string.printing_invoice_value_prepend), 20) +
						AlignRightWithPadding(invoice.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 12)).getBytes("ISO-8859-2");							
					
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				
				printer.PRTFeedLines(1);
									
				initBuffer = (" ").getBytes("ISO-8859-2");				
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				printer.PRTFeedLines(1);
				
				initBuffer = (context.getResources().getString(R.string.printing_invoice_issued_by_prepend) + " " + register.OperatorTitle).getBytes("ISO-8859-2");
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				printer.PRTFeedLines(1);
				
				initBuffer = (" ").getBytes("ISO-8859-2");				
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				printer.PRTFeedLines(1);
			
				// The remark prints only when it is non-null. An empty remark still sends an empty
				// buffer and a feed.
				if (invoice.orderFormRemark != null) {
					initBuffer = invoice.orderFormRemark.getBytes("ISO-8859-2");				
					printer.PRTSendBuffer(initBuffer, initBuffer.length);
					printer.PRTFeedLines(1);
					
					
				}
		
				initBuffer = (" ").getBytes("ISO-8859-2");				
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				printer.PRTFeedLines(1);
				
				initBuffer = (" ").getBytes("ISO-8859-2");				
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				printer.PRTFeedLines(1);
							
			}
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Prints the issuer block and a title with dayNumber. Then, for each invoice in list order, it
	 * prints a separator, a number line, the time, a heading, the item rows and the invoice value,
	 * and at the end the sum of those values. An empty list prints only the frame and a total of
	 * zero formatted by formatter.
	 */
	public void PrintDailyStatistics(Context context, ArrayList<Invoice> listOtInvoices, FiscalRegister register, int dayNumber)
	{
		try {
			if(hasConnected) 
			{				
				printer.PRTReset();
				printer.PRTFormatString(false, false, false, false, false);
	
				
				// This formatter is used only for the final daily total, so that total follows the
				// default locale's decimal separator.
				DecimalFormat formatter = new DecimalFormat("0.00");
				
				
				byte[] initBuffer;
				
				initBuffer = register.LegalEntityTitle.getBytes("ISO-8859-2");				
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				printer.PRTFeedLines(1);								
				
				initBuffer = register.LegalEntityAddress.getBytes("ISO-8859-2");			
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				printer.PRTFeedLines(1);
								
				initBuffer = register.LegalEntityPost.getBytes("ISO-8859-2");		
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				printer.PRTFeedLines(1);

				String postfix = "";
				String prepend = context.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend);
			
				if (register.LegalEntityTaxableEntity) {
					postfix = "SI";
				}
				else {
					// replaceAll takes a regular expression and replaces every "ID" in the label,
					// not just the first one.
					prepend = prepend.replaceAll("ID", "DS");
				}
				
				initBuffer = (prepend + " " + postfix + register.LegalEntityVATNumber).getBytes("ISO-8859-2");				
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				printer.PRTFeedLines(1);
				
				initBuffer = (" ").getBytes("ISO-8859-2");				
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				printer.PRTFeedLines(1);
				
				initBuffer = (context.getResources().getString(R.string.printing_daily_statistics_title) + " " + dayNumber).getBytes("ISO-8859-2");			
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				printer.PRTFeedLines(1);
				
				// The sum starts at exactly zero in BigDecimal, so the total picks up no binary
				// floating-point error.
				BigDecimal dailyTotal = BigDecimal.ZERO;
				
				for (Invoice invoice : listOtInvoices)
				{
					initBuffer = "--------------------------------".getBytes("ISO-8859-2");	
					printer.PRTSendBuffer(initBuffer, initBuffer.length);						
					printer.PRTFeedLines(1);
	
					
					// Only types 1, 2 and 3 get a number line. Other types print the date and items
					// without a number.
					if (invoice.documentType == 1)
					{
						initBuffer = (context.getResources().getString(R.string.printing_invoice_invoice_number_prepend) +
						register.BusinessPremiseID  + "-" + 
						register.ElectronicDeviceID + "-" + 
						invoice.invoiceNumber).getBytes("ISO-8859-2");		
						printer.PRTSendBuffer(initBuffer, initBuffer.length);
						printer.PRTFeedLines(1);
						
					}
					else if (invoice.documentType == 2)
					{
						// Order forms here get the premise and device codes, which the order form
						// printout itself leaves out.
						initBuffer = (context.getResources().getString(R.string.printing_order_form_number_prepend) +
								register.BusinessPremiseID  + "-" + 
								register.ElectronicDeviceID + "-" + 
								invoice.invoiceNumber).getBytes("ISO-8859-2");		
						printer.PRTSendBuffer(initBuffer, initBuffer.length);
						printer.PRTFeedLines(1);
					}
					else if (invoice.documentType == 3)
					{
						// Type 3 uses the literal prefix "Moneta:" with no space before the codes.
						initBuffer = ("Moneta:" +
								register.BusinessPremiseID  + "-" + 
								register.ElectronicDeviceID + "-" + 
								invoice.invoiceNumber).getBytes("ISO-8859-2");		
						printer.PRTSendBuffer(initBuffer, initBuffer.length);
						printer.PRTFeedLines(1);
					}
								
					
					// A new formatter is built for each invoice and uses the device default
					// locale, unlike the invoice's Locale.UK.
					Format clockFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
					
					initBuffer = ("Ljubljana, " + clockFormat.format(invoice.issueDateTime.getTime())).getBytes("ISO-8859-2");			
					printer.PRTSendBuffer(initBuffer, initBuffer.length);
					printer.PRTFeedLines(1);
					
													
					
							
					initBuffer = (AlignLeftWithPadding("Naziv",11) +									
							AlignRightWithPadding("Cena", 7)  +
							AlignRightWithPadding("Kol.", 7)  +
							AlignRightWithPadding("Vred.",7)
							).getBytes("ISO-8859-2");
					
					printer.PRTSendBuffer(initBuffer, initBuffer.length);
					printer.PRTFeedLines(1);
						
				
						
					for (int i=0; i < invoice.items.size(); i++){
						InvoiceItem item = invoice.items.get(i);
						
						// In this list, type 1 and type 2 amounts both show two decimals, so an
						// amount of 3 prints "3.00", where the invoice would print "3" for type 1.
						if (item.invoiceItemType == 1) {
							initBuffer = (AlignLeftWithPadding(item.title, 11) + " " + 
									AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6)  + " " + 
									AlignRightWithPadding(item.amount.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6)  + " " +
									AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6)).getBytes("ISO-8859-2");	
							printer.PRTSendBuffer(initBuffer, initBuffer.length);
							printer.PRTFeedLines(1);
						} else if (item.invoiceItemType == 2) {
							initBuffer = (AlignLeftWithPadding(item.title,11) + " " + 
									AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6)  + " " +  
									AlignRightWithPadding(item.amount.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) + " " +
									AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6)).getBytes("ISO-8859-2");	
							printer.PRTSendBuffer(initBuffer, initBuffer.length);						
							printer.PRTFeedLines(1);
						} else if (item.invoiceItemType == 4 || item.invoiceItemType == 5) {
							initBuffer = (AlignLeftWithPadding(item.title,18) + " " +  
									AlignRightWithPadding(item.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(), 6) + " " +
									AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6)).getBytes("ISO-8859-2");	
							printer.PRTSendBuffer(initBuffer, initBuffer.length);						
							printer.PRTFeedLines(1);
						}else {
						
							// Amount split by 60 into the whole part and the remainder
							
							String s2 = new String(""+item.amount.setScale(0, RoundingMode.HALF_UP).divide(new BigDecimal(60),3).toPlainString());
							String s3 = String.format(Locale.UK, "%02d", item.amount.setScale(0, RoundingMode.HALF_UP).remainder(new BigDecimal(60)).intValue());
							
							initBuffer = (AlignLeftWithPadding(item.title, 11) + " " + 
									AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6)  + " " + 
									AlignRightWithPadding(s2 + ":" + s3, 6)  + " " +
									AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6)).getBytes("ISO-8859-2");	
							printer.PRTSendBuffer(initBuffer, initBuffer.length);															
							printer.PRTFeedLines(1);
						}											
					}
					

					// Each invoice ends with its value on a 20 + 12 line, rounded HALF_UP and
					// printed with a dot separator.
					initBuffer = (AlignLeftWithPadding(context.getResources().getString(R.string.printing_invoice_value_prepend), 20) +
							AlignRightWithPadding(invoice.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 12)).getBytes("ISO-8859-2");
					
					// The daily total sums each invoice after rounding it to 2 decimals, in a
					// BigDecimal, and is formatted as "0.00" at the end.
					dailyTotal = dailyTotal.add(invoice.value.setScale(2, RoundingMode.HALF_UP));
					printer.PRTSendBuffer(initBuffer, initBuffer.length);
					printer.PRTFeedLines(1);					
				}
		
				
				initBuffer = "--------------------------------".getBytes("ISO-8859-2");	
				printer.PRTSendBuffer(initBuffer, initBuffer.length);						
				
				printer.PRTFeedLines(1);
				
				initBuffer = (" ").getBytes("ISO-8859-2");				
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				printer.PRTFeedLines(1);
				
				initBuffer = (" ").getBytes("ISO-8859-2");				
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				printer.PRTFeedLines(1);
				
				initBuffer = "--------------------------------".getBytes("ISO-8859-2");	
				printer.PRTSendBuffer(initBuffer, initBuffer.length);						
				
				printer.PRTFeedLines(1);
				
				
				// The total line is a 22-wide label plus a 10-wide right-aligned amount, 32 in
				// all. A total longer than 10 characters widens the line.
				initBuffer = (AlignLeftWithPadding(context.getResources().getString(R.string.printing_invoice_value_prepend_all),22) +
						AlignRightWithPadding(String.valueOf(formatter.format(dailyTotal)), 10)).getBytes("ISO-8859-2");
									
					
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				
				printer.PRTFeedLines(1);
				
				initBuffer = "--------------------------------".getBytes("ISO-8859-2");	
				printer.PRTSendBuffer(initBuffer, initBuffer.length);						
						
				printer.PRTFeedLines(1);
					
				initBuffer = (" ").getBytes("ISO-8859-2");				
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				printer.PRTFeedLines(1);
				
				initBuffer = (" ").getBytes("ISO-8859-2");				
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				printer.PRTFeedLines(1);
				
		
			}	
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public void PrintShiftReport(Context context, ShiftRecord shiftRecord, FiscalRegister fiscalRegister){
		
	}
	
	/**
	 * When connected, prints a line of lowercase letters, the same letters in upper case, a line
	 * of digits with Cyrillic letters and dashes, and a QR code of a fixed string.
	 */
	public void PrinterSelfTest(Context context, ArrayList<Invoice> listOtInvoices, FiscalRegister register, int dayNumber)
	{
		try {
			if(hasConnected) 
			{				
				printer.PRTReset();
				printer.PRTFormatString(false, false, false, false, false);
	
				String str = "abcdefghijklmnoprsttuvzxyq";
				
				byte[] initBuffer = str.getBytes("ISO-8859-2");				
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				printer.PRTFeedLines(1);
				
				
				str = "abcdefghijklmnoprsttuvzxyq";
				
				// toUpperCase without a locale uses the default locale's case rules.
				initBuffer = str.toUpperCase().getBytes("ISO-8859-2");				
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				printer.PRTFeedLines(1);
				
				
				// The Cyrillic letters have no ISO-8859-2 mapping. String.getBytes with a charset
				// name replaces such characters with the charset's replacement byte instead of
				// throwing.
				str = "0123456789\u0438\u045b\u0459\u0440\u0436\u0418\u040b\u0409\u0420\u0416------------";
				
				initBuffer = str.getBytes("ISO-8859-2");				
				printer.PRTSendBuffer(initBuffer, initBuffer.length);
				printer.PRTFeedLines(1);
				
				printer.PRTSendString("\n");
				printer.PRTSendString("\n");
				
				// The arguments match the invoice's QR call, so this shows the same code layout
				// without needing an invoice.
				printer.PRTPrintBarcode2(0,4,5,1,0, "12345abcdef12345abcdef");				
		
			}	
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Centres within the full 32-character line.
	 */
	private static String AlignCenterWithPadding(String str){
		return AlignCenterWithPadding(str, LINE_CHAR_COUNT);
	}
	
	/**
	 * Puts predpadding = padding / 2 spaces on the left and appends spaces on the right, then cuts
	 * the result to maxSize. For "Kol" in width 4: padding 1, predpadding 0, and the result is
	 * "Kol ". A string of exactly maxSize characters is returned unchanged, and a longer one is
	 * cut.
	 */
	private static String AlignCenterWithPadding(String str, int maxSize){
		
		String newstr = str;
		
		int padding = maxSize - str.length();
		
		if (padding > 0) {			
			
			int predpadding = padding / 2;
			int postpadding = LINE_CHAR_COUNT - newstr.length() - predpadding;
			
			for (int i=0; i < postpadding; i++) {
				newstr = newstr + " ";
				
				if (i < predpadding)
					newstr = " " + newstr;	
			}			
		}
		
		newstr = newstr.substring(0, maxSize);
		
		return (newstr);
	}
	
	/**
	 * Right-aligns within the full 32-character line. A single space becomes 32 spaces, which the
	 * invoice uses as blank lines.
	 */
	private static String AlignRightWithPadding(String str){
		return AlignRightWithPadding(str, LINE_CHAR_COUNT);
	}
	
	/**
	 * Adds maxSize - length spaces on the left and never cuts. For example, "12.50" in width 6
	 * becomes " 12.50".
	 */
	private static String AlignRightWithPadding(String str, int maxSize){
		
		String newstr = str;
		
		
		int padding = maxSize - str.length();
		
		if (padding > 0) {
			for (int i=0; i < padding; i++) {
				newstr = " " + newstr;
			}			
		}
		
		// Right alignment pads on the left. A value longer than the column is printed whole, so
		// it widens the line instead of losing digits. For example, "1234.50" in a 6-wide column
		// prints "1234.50".
		
		return (newstr);
	}

	/**
	 * Left-aligns within the full 32-character line.
	 */
	private static String AlignLeftWithPadding(String str){	
		return AlignLeftWithPadding(str,LINE_CHAR_COUNT);
	}
	
	/**
	 * Pads with spaces on the right, then cuts to exactly maxSize, so the result always has
	 * maxSize characters. For example, "Airport transfer" at width 11 becomes "Airport tra". str
	 * must not be null.
	 */
	private static String AlignLeftWithPadding(String str, int maxSize){
		
		String newstr = str;
		int padding = maxSize - str.length();
		
		if (padding > 0) {
			for (int i=0; i < padding; i++) {
				newstr = newstr + " ";
			}			
		}
		
		newstr = newstr.substring(0, maxSize);
		
		return (newstr);
	}


	/**
	 * When connected, prints a single line "Test", using the same reset, format and ISO-8859-2
	 * encoding as the other jobs.
	 */
	public void TestPrint(Context context)
	{
		try
		{
		if(hasConnected)
		{
			printer.PRTReset();
			printer.PRTFormatString(false, false, false, false, false);
			DecimalFormat formatter = new DecimalFormat("0.00");

			byte[] initBuffer;

			initBuffer = "Test".getBytes("ISO-8859-2");
			printer.PRTSendBuffer(initBuffer, initBuffer.length);
			printer.PRTFeedLines(1);
		}
		}

		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}	
}
